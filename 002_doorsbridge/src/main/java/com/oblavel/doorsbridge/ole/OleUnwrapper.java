/*
 * For one JSON object, extracts the parts of each OLE file into its OleObject and deletes the
 * ".ole" file. It then lists the shown parts under the object's "attachments" entry and replaces
 * "[{ObjectN}]" placeholders in the given text attributes with wiki markup. Extraction must come
 * first, because previews and contents are set only while the OLE objects handle their parts.
 */
package com.oblavel.doorsbridge.ole;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tika.io.TikaInputStream;

public class OleUnwrapper implements Callable<Void> {

	public static final Logger logger = Logger.getLogger(OleUnwrapper.class);
	public static final String OLE_SUFFIX = ".ole";

	private ObjectNode object;
	private List<String> attributes;
	private Map<String, OleObject> oleObjects;
	
	public OleUnwrapper(ObjectNode object, List<String> attributes, Map<String, OleObject> oleObjects) {
		this.object = object;
		this.attributes = attributes;
		this.oleObjects = oleObjects;
	}

	@Override
	public Void call() throws Exception {
		unwrap(this.object, this.attributes, this.oleObjects);
		return null;
	}

	public static void unwrap(ObjectNode object, List<String> attributes, Map<String, OleObject> oleObjects) throws Exception {
		if (oleObjects != null && oleObjects.size() > 0) {
			for (OleObject oleObject : oleObjects.values()) {
				File file = oleObject.getFile();
				TikaInputStream stream = TikaInputStream.get(file);
				try {
					OleObjectExtractor.extractor.extract(stream, null, oleObject);
				} finally {
					IOUtils.closeQuietly(stream);
					// The ".ole" file is deleted even when extraction fails; parts already written
					// stay.
					FileUtils.deleteQuietly(file);
				}
			}
			if (object != null && object.isObject()) {
				JsonNode attachments = object.get("attachments");
				// Attachments are added only when "attachments" already exists as a JSON object;
				// otherwise the parts are extracted but not listed.
				if (attachments instanceof ObjectNode) {
					ObjectNode target = (ObjectNode) attachments;
					for (Map.Entry<String, OleObject> entry : oleObjects.entrySet()) {
						OleObject ole = entry.getValue();
						if (ole.showPreview()) {
							target.set(ole.getPreview().getFileName(entry.getKey()),
									TextNode.valueOf(ole.getURI(ole.getPreview())));
						} else if (ole.getPreview() != null) {
							// A preview that will not be shown is deleted, so only listed parts
							// stay in the folder.
							FileUtils.deleteQuietly(ole.getPreview().getFile());
						}
						if (ole.getContent() != null) {
							// The map key is the basename, so key "Object1" and content
							// "file_x.xlsx" give "Object1.xlsx" mapped to the folder name plus
							// "/Object1.xlsx".
							target.set(ole.getContent().getFileName(entry.getKey()),
									TextNode.valueOf(ole.getURI(ole.getContent())));
						}
					}
				}
				if (attributes != null && attributes.size() > 0) {
					OleReplacements replacements = new OleReplacements(oleObjects);
					for (String attribute : attributes) {
						JsonNode attrValue = object.get(attribute);
						// Missing or non-text attributes are left as they are.
						if (attrValue != null && attrValue.isTextual()) {
							String original = attrValue.asText();
							String rewritten = RegexpUtils.replaceAllRegexpMatches(original, OleReplacements.PATTERN, replacements);
							if (rewritten != original) {
								object.set(attribute, TextNode.valueOf(rewritten));
							}
						}
					}
				}
			}
		}	
	}
}
