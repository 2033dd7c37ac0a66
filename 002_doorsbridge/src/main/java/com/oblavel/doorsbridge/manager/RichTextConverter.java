/*
 * Converts an RTF file, whose path is the text value of a JSON field, into wiki markup or plain
 * text, and writes the result back into that field. The static get method checks the field and
 * builds a converter that runs later through call. The static convert methods do the work at once.
 * When the field is "text" and preview or attachments is set, a picture link is added after the
 * converted markup, and in attachments mode the picture's OLE content is added as an attachment.
 * Both convert and get accept either a readable RTF file or, with no RTF at all, a picture that
 * qualifies this way.
 */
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
import org.apache.log4j.Logger;

/**
 * Helper class to convert RTF formatted text to wiki markup or plain text
 */
public class RichTextConverter extends RTFConverter {
	
	public static final Logger logger = Logger.getLogger(RichTextConverter.class);
	
	private ObjectNode object;
	private String field;
	private JsonNode picture;
	private int format;
	private boolean preview;
	private boolean attachments;
	
	protected RichTextConverter(ObjectNode object, String field, File rtf, JsonNode picture, int format, boolean preview, boolean attachments) {
		// The second argument is true unless debug logging is enabled for this class.
		super(rtf, !logger.isDebugEnabled());
		this.object = object;
		this.field = field;
		// The picture is kept only when the field is "text" and preview or attachments is set;
		// otherwise it is null, so convert skips the picture step.
		this.picture = (!preview && !attachments || !"text".equals(field)) ? null : picture;
		this.format = format;
		this.preview = preview;
		this.attachments = attachments;
	}

	@Override
	public WikiFragment call() throws Exception {
		return convert(this.object, this.field, this.rtf, this.picture, this.format, this.preview, this.attachments);
	}
	
	public static RichTextConverter get(ObjectNode object, String field, JsonNode picture, int format, boolean preview, boolean attachments) {
		File rtf = null;
		if (object != null && field != null) {
			JsonNode value = object.get(field);
			if (value != null && value.isTextual()) {
				String text = value.asText();
				if (StringUtils.endsWith(text, ".rtf")) {
					rtf = new File(text);
				}
			}
			// && binds tighter than ||, so a picture that qualifies is enough even when rtf is
			// null. For example, field "text" with the value "notes.txt", a picture and preview
			// true gives rtf null and still builds a converter.
			if (rtf != null && rtf.isFile() && rtf.canRead() || (picture != null && (preview || attachments) && "text".equals(field))) {
				return new RichTextConverter(object, field, rtf, picture, format, preview, attachments);
			} else if (rtf != null) {
				// Reached only when the value ended in ".rtf" but is not a readable file; the
				// caller then gets null.
				logger.warn(rtf + " is not a readable file");
			}
		}
		return null;
	}
	
	public static WikiFragment convert(ObjectNode object, String field, File rtf, JsonNode picture, int format, boolean preview, boolean attachments) throws Exception {
		// unique is true when the object's "type" integer is 5; it goes to both the wiki
		// conversion and the picture lookup.
		boolean unique = (AbstractJsonController.getInt(object, "type") == 5);
		boolean debug = logger.isDebugEnabled();
		if (debug) {
			logger.debug(new StringBuilder("convert(").append(rtf != null ? rtf.getAbsolutePath() : null)
					.append("): picture='").append((picture != null && (preview || attachments) && "text".equals(field)) ?
					picture.get("file") : null).append("', preview=").append(preview)
					.append(", attachments=").append(attachments)
					.append(", unique=").append(unique)
					.toString());
		}
		// A format of 10 selects wiki conversion; any other value selects plain text.
		WikiFragment result = (format == 10 ?
				RTF2WikiConverter.convert(rtf, preview, attachments, unique, !debug) :
				RTF2TextConverter.convert(rtf, !debug));
		
		// The same picture test as the constructor; when it fails, image stays null and the result
		// is left as converted.
		RTFImageInfo image = ((picture != null && (preview || attachments) && "text".equals(field)) ?
				RTF2WikiConverter.getPictureInfo(picture, preview, unique) : null);
				
		if (image != null) {
			String markup = null;
			Map<String, String> attached = null;
			if (result != null) {
				markup = result.getMarkup();
				attached = result.getAttachments();
			} else {
				JsonNode value = object.get(field);
				if (value != null && value.isTextual()) {
					markup = value.asText();
				}
			}
			if (StringUtils.isBlank(markup)) {
				// Blank markup gives the picture link alone; otherwise the link follows the markup
				// after a line holding two backslashes.
				markup = image.getOriginalLink();
			} else {
				markup += "\n\\\\\n" + image.getOriginalLink();
			}
			if (attachments) {
				OleObject attachment = image.getObject();
				if (attachment != null) {
					if (attached == null) {
						// LinkedHashMap keeps the attachments in insertion order.
						attached = new LinkedHashMap<>();
					}
					// The key is the image name; the value is the content file's URI, the folder
					// name and file name joined by "/".
					attached.put(image.getName(), attachment.getURI(attachment.getContent()));
				}
			}
			result = new WikiFragment(markup, attached);
		}
		// The field is overwritten with the markup, or removed when there is no result or the
		// markup is blank, so the RTF path does not stay in the object.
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
	 * Runs the conversion at once, with the same checks on the field as get; it returns null when
	 * neither a readable RTF file nor a qualifying picture is present.
	 */
	public static WikiFragment convert(ObjectNode object, String field, JsonNode picture, int format, boolean preview, boolean attachments) throws Exception {
		File rtf = null;
		if (object != null && field != null) {
			JsonNode value = object.get(field);
			if (value != null && value.isTextual()) {
				String text = value.asText();
				if (StringUtils.endsWith(text, ".rtf")) {
					rtf = new File(text);
				}
			}
			if (rtf != null && rtf.isFile() && rtf.canRead() || (picture != null && (preview || attachments) && "text".equals(field))) {
				return convert(object, field, rtf, picture, format, preview, attachments);
			} else if (rtf != null) {
				logger.warn("Cannot read " + rtf);
			}
		}
		return null;
	}
}
