package com.oblavel.doorsbridge.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.doorsbridge.ole.OleObject;
import com.oblavel.doorsbridge.rtf.RTF2TextConverter;
import com.oblavel.doorsbridge.rtf.RTF2WikiConverter;
import com.oblavel.doorsbridge.rtf.RTFConverter;
import com.oblavel.doorsbridge.rtf.RTFImageInfo;
import com.oblavel.doorsbridge.rtf.WikiFragment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rich-Text to Wiki or PlainText converter which
 * <ul>
 *   <li>searches and prepares RTF Files or RichText OLE objects to be converted</li>
 *   <li>converts the RTF File or RichText OLE objects as Wiki or PlainText and stores the wiki markup back into the JSON object</li>
 *   <li>the separately converted 'text' OLE object result is appended to the field value</li>
 * </ul>
 */
public class RichTextConverter extends RTFConverter {

    public static final Logger logger = LogManager.getLogger(RichTextConverter.class);

    private ObjectNode object;
    private String field;
    private JsonNode picture;
    private int format;
    private boolean multiline;
    private boolean preview;
    private boolean attachments;

    protected RichTextConverter(final ObjectNode object, final String field, final File rtf, final JsonNode picture,
            final int format, final boolean multiline, final boolean preview, final boolean attachments) {
        super(rtf, !logger.isDebugEnabled());
        this.object = object;
        this.field = field;
        // The picture is kept only for the "text" field, and only when previewing or collecting
        // attachments. With && binding tighter than ||, every other case clears it.
        this.picture = !preview && !attachments || !"text".equals(field) ? null : picture; // only convert if needed
        this.format = format;
        this.multiline = multiline;
        this.preview = preview;
        this.attachments = attachments;
    }

    @Override
    public WikiFragment call() throws Exception {
        return RichTextConverter.convert(object, field, rtf, picture, format, multiline, preview, attachments);
    }

    /**
     * Creates a converter for the specified field.
     *
     * @see {@link RichTextConverter#convert(ObjectNode, String, JsonNode, int, boolean, boolean, boolean)}
     */
    public static RichTextConverter get(final ObjectNode object, final String field, final JsonNode picture, int format,
            final boolean multiline, final boolean preview, final boolean attachments) {
        // Returns a converter if the field holds a path ending in ".rtf" that is a readable file,
        // or if a picture applies. The RTF may be null in the picture-only case. Otherwise it
        // returns null.
        if (object != null && field != null) {
            File rtf = null;
            // path to the RTF file, whose contents replaced the field value
            JsonNode value = object.get(field);
            if (value != null && value.isTextual()) {
                String text = value.asText();
                if (StringUtils.endsWith(text, ".rtf")) {
                    rtf = new File(text);
                }
            }
            if ((rtf != null && rtf.isFile() && rtf.canRead()) ||
                    (picture != null && (preview || attachments) && "text".equals(field))) {
                return new RichTextConverter(object, field, rtf, picture, format, multiline, preview, attachments);
            } else if (rtf != null) {
                logger.warn(rtf + " is not a readable file");
            }
        }
        return null;
    }

    /**
     * Converts a PlainText/RTF where the RTF as specified by the <code>value</code> path
     * or the <code>picture</code> is an OLEobject as RichText. The result is stored into the object as "<code>field</code>",
     * overwriting <code>value</code>.
     * If no PlainText available, only the RTF specified in picture is converted.
     *
     * @param picture OLE object is RichText, otherwise null
     * @param format 10 converts the RTF to Wiki, any other value to PlainText
     * @param multiline if PlainText should be multiline or singleline
     * @param preview do not upload any pictures
     * @param attachments collect the pictures as attachments
     * @throws Exception on error
     * @see {@link com.oblavel.doorsbridge.rtf.RTF2TextConverter#convert(File, boolean, boolean)}
     */
    public static WikiFragment convert(ObjectNode object, String field, File rtf, JsonNode picture, int format,
            final boolean multiline, final boolean preview, final boolean attachments) throws Exception {
        // The unique flag is passed on to both the RTF and the picture conversion.
        boolean unique = AbstractJsonController.getInt(object, "type") == 5;
        boolean debug = logger.isDebugEnabled();
        if (debug) {
            logger.debug("convert("+(rtf != null ?rtf.getAbsolutePath() : null)+"): picture='"+(picture != null && (preview || attachments) && "text".equals(field)? picture.get("file") : null)+"', preview="+preview+", attachments="+attachments+", unique="+unique);
        }
        // Format 10 gives Wiki markup, and any other value gives plain text.
        WikiFragment result = format == 10 ? RTF2WikiConverter.convert(rtf, preview, attachments, unique, !debug) : RTF2TextConverter.convert(rtf, !debug, multiline);
        OleObject pictureOle = picture != null && (preview || attachments) && "text".equals(field) ? RTF2WikiConverter.getPictureOLE(picture, preview, unique) : null;
        if (pictureOle != null) {
            RTFImageInfo image = pictureOle.getImageInfo();
            String markup = null;
            Map<String,String> attached = null;
            if (result != null) {
                markup = result.getMarkup();
                attached = result.getAttachments();
            } else {
                // Without a conversion result, the existing field text is used as the markup the
                // picture link is appended to.
                JsonNode value = object.get(field);
                if (value != null && value.isTextual()) {
                    markup = value.asText();
                }
            }
            if (StringUtils.isBlank(markup)) {
                markup = image.getOriginalLink();
            } else {
                // The picture link is placed after the text, separated by a line holding a double
                // backslash.
                markup += "\n\\\\\n" + image.getOriginalLink();
            }
            if (attachments) {
                if (attached == null) {
                    attached = new LinkedHashMap<String,String>();
                }
                // The attachment is keyed by image name, so a picture with the same name as an RTF
                // image replaces that image.
                attached.put(image.getName(), pictureOle.getURI(pictureOle.getContent()));
            }
            result = new WikiFragment(markup, attached); // combines RTF and picture attachments
        }
        // The field never keeps its original path value: it is replaced by the markup, or removed
        // if the markup is blank or missing.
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
     * Same as conversion {@link #convert(ObjectNode, String, File, JsonNode, int, boolean, boolean, boolean)}, but takes the RTF/PlainText path from
     * the <code>object</code> JSON field.
     */
    public static WikiFragment convert(ObjectNode object, String field, JsonNode picture, int format,
            final boolean multiline, final boolean preview, final boolean attachments) throws Exception {
        // Uses the same readability checks as get(), but converts at once on the calling thread
        // instead of returning a converter.
        if (object != null && field != null) {
            File rtf = null;
            // path to the RTF file, whose contents will replace the field value in this method (original field value will be overwritten anyway)
            JsonNode value = object.get(field);
            if (value != null && value.isTextual()) {
                String text = value.asText();
                if (StringUtils.endsWith(text, ".rtf")) {
                    rtf = new File(text);
                }
            }
            if ((rtf != null && rtf.isFile() && rtf.canRead()) ||
                    (picture != null && (preview || attachments) && "text".equals(field))) {
                return RichTextConverter.convert(object, field, rtf, picture, format, multiline, preview, attachments);
            } else if (rtf != null) {
                logger.warn("Cannot read " + rtf);
            }
        }
        return null;
    }
}
