package com.oblavel.doorsbridge.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.ole.OleObject;
import com.oblavel.doorsbridge.rtf.RTF2TextConverter;
import com.oblavel.doorsbridge.rtf.RTF2WikiConverter;
import com.oblavel.doorsbridge.rtf.RTFConverter;
import com.oblavel.doorsbridge.rtf.RTFImageInfo;
import com.oblavel.doorsbridge.rtf.WikiFragment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convert rich text from RTF to WIKI or text format
 */
public class RichTextConverter extends RTFConverter {

	public static final Logger logger = LogManager.getLogger(RichTextConverter.class);
    private ObjectNode object;
    private String 		field;
    private JsonNode 	picture;
    private int			format;
    private boolean preview;
    private boolean multiline;
    private boolean attachments;

    protected RichTextConverter(ObjectNode object, String field, File rtf, boolean removeRTF, JsonNode picture, int format, boolean multiline, boolean preview, boolean attachments) {
        super(rtf, removeRTF || !logger.isDebugEnabled());
        this.object = object;
        this.field = field;
        this.picture = preview || attachments ? "text".equals(field) ? picture : null : null;
        this.format = format;
        this.multiline = multiline;
        this.preview = preview;
        this.attachments = attachments;
    }

    @Override
    public WikiFragment call() throws Exception {
        try {
            return convert(object, field, rtf, picture, format, multiline, preview, attachments);
        } finally {
            close();
        }
    }

	/**
	 * Get a new rich text converter object
	 *
	 * @param object a mandatory JSON container object to modify
	 * @param field a text field name in the object
	 * @param picture an optional picture JSON node
	 * @param format a target format of the conversion
	 * @param multiline whether to keep the text field multi-line
	 * @param preview whether to create previews for the content
	 * @param attachments whether to extract attachments for uploading
	 * @return a converter object or null
	 */
	public static RichTextConverter get(ObjectNode object, String field, JsonNode picture, int format, boolean multiline, boolean preview, boolean attachments) {
        if (object != null && field != null) {
            Pair<File,Boolean> rtf = RTFConverter.getRTFFile(object, field, logger);

            if ((rtf != null && rtf.getLeft().isFile() && rtf.getLeft().canRead()) || (picture != null && (preview || attachments) && "text".equals(field))) {
                return new RichTextConverter(object, field, rtf != null ? rtf.getLeft() : null, rtf != null && rtf.getRight().booleanValue(), picture, format, multiline, preview, attachments);
            } else
            if (rtf != null) {
                logger.warn(rtf.getLeft() + " is not a readable file");
                if (rtf.getRight().booleanValue()) {
                    FileUtils.deleteQuietly(rtf.getLeft());
                }
            }
        }
        return null;
	}

    /**
     * Convert RTF file to target format and update the json object
     *
     * @param object a mandatory JSON container object to modify
     * @param field a text field name in the object
     * @param rtf text file path
     * @param picture an optional picture JSON node
     * @param format a target format of the conversion
     * @param multiline whether to keep the text field multi-line
     * @param preview whether to create previews for the content
     * @param attachments whether to extract attachments for uploading
     * @return a text fragment and optional attachments
     * @throws an exception on fatal errors
     */
    public static WikiFragment convert(ObjectNode object, String field, File rtf, JsonNode picture, int format, boolean multiline, boolean preview, boolean attachments) throws Exception {
        WikiFragment result;
        boolean unique = AbstractJsonController.getInt(object, DoorsBridge.TYPE) == DoorsBridge.CELL;
        boolean debug = logger.isDebugEnabled();

        if (debug) {
            logger.debug(new StringBuilder("convert(").append(rtf != null ? rtf.getAbsolutePath() : null).append("): picture='").append(picture != null && (preview || attachments) && "text".equals(field) ? picture.get("file") : null).append("', preview=").append(preview).append(", attachments=").append(attachments).append(", unique=").append(unique).toString());
        }

        // convert the RTF file
        result = format == DoorsBridge.ATTR_TEXT ? RTF2WikiConverter.convert(rtf, preview, attachments, unique, !debug) : RTF2TextConverter.convert(rtf, !debug, multiline);
        OleObject pictureOle = null;
        //Add picture
        if (picture != null && (preview || attachments) && "text".equals(field)) {
			pictureOle = RTF2WikiConverter.getPictureOLE(picture, preview, unique);
		}
        if (pictureOle != null) {
        	RTFImageInfo image = pictureOle.getImageInfo();
            String markup = null;
            Map<String, String> attached = null;

            if (result != null) {
            	markup = result.getMarkup();
            	attached = result.getAttachments();
            } else {
            	// Original field content
            	JsonNode value = object.get(field);

            	if (value != null && value.isTextual()) {
            		markup = value.asText();
            	}
            }

            if (StringUtils.isBlank(markup)) {
            	markup = image.getOriginalLink();
            } else {
            	markup = new StringBuilder(markup).append("\n\\\\\n").append(image.getOriginalLink()).toString();
            }

            if (attachments) {
            	if (attached == null) {
                	attached = new LinkedHashMap<String, String>();
            	}

            	attached.put(image.getName(), pictureOle.getURI(pictureOle.getContent()));
            }
            result = new WikiFragment(markup, attached);
        }
        // set the converted value to the object field
        if (object != null && field != null) {
        	if (result != null && StringUtils.isNotBlank(result.getMarkup())) {
        		object.set(field, TextNode.valueOf(result.getMarkup()));
        	} else {
        		object.remove(field);
        	}
        }

        return result;
    }

    /**
     * Convert RTF file to target format with updating the json object
     *
     * @param object a mandatory JSON container object to modify
     * @param field a text field name in the object
     * @param picture an optional picture JSON node
     * @param format a target format of the conversion
     * @param multiline whether to keep the text field multi-line
     * @param preview whether to create previews for the content
     * @param attachments whether to extract attachments for uploading
     * @return a text fragment and optional attachments
     * @throws an exception on fatal errors
     */
    public static WikiFragment convert(ObjectNode object, String field, JsonNode picture, int format, boolean multiline, boolean preview, boolean attachments) throws Exception {
    	RichTextConverter converter = RichTextConverter.get(object, field, picture, format, multiline, preview, attachments);

    	if (converter != null) {
        	try {
        		return converter.call();
        	} finally {
        		converter.close();
        	}
    	}

    	return null;
	}
}
