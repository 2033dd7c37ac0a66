package com.oblavel.doorsbridge.ole;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.io.TikaInputStream;

/**
 * Unwraps embedded OLE/RTF documents using Tika
 */
public class OleUnwrapper implements Callable<Void> {
	
	public static final Logger logger = LogManager.getLogger(OleUnwrapper.class);
	
	/** .ole */
	public static final String OLE_SUFFIX = ".ole";
	
	private ObjectNode object;
	private List<String> attributes;
	private Map<String, OleObject> oleObjects; 
	
	/**
	 * @param object codeBeamer item with embedded OLE objects 
	 * @param attributes String attributes in item to check/replace
	 * @param oleObjects known/extracted OleObjects (fetched/saved before call)
	 */
	public OleUnwrapper(ObjectNode object, List<String> attributes, Map<String, OleObject> oleObjects) {
		this.object = object;
		this.attributes = attributes;
		this.oleObjects = oleObjects;
	}

	/**
	 * Analyzes embedded OLE Objects and extracts content manually,
	 * then registers the extracted parts as attachments and replaces the object references in the attributes.
	 * 
	 * @param object codeBeamer item with embedded OLE objects 
	 * @param attributes String attributes in item to check/replace
	 * @param oleObjects known/extracted OleObjects (fetched/saved before call)
	 */
	public static void unwrap(ObjectNode object, List<String> attributes, Map<String, OleObject> oleObjects) throws Exception {
		// A null or empty map leaves the item completely unchanged.
		if (oleObjects != null && oleObjects.size() > 0) {
			for (OleObject oleObject : oleObjects.values()) {
				File oleFile = oleObject.getFile();
				TikaInputStream inputStream = TikaInputStream.get(oleFile);
				try {
					OleObjectExtractor.extractor.extract(inputStream,null,oleObject);
				} finally {
					IOUtils.closeQuietly(inputStream);
					// The raw .ole file is deleted even when extraction fails, so this cannot be
					// rerun for the same objects.
					FileUtils.deleteQuietly(oleFile);
				}
			}
			if (object != null && object.isObject()) {
				JsonNode attachments = object.get("attachments");
				// Attachments are registered only when the item already has an "attachments"
				// object; text replacement still happens without one.
				if (attachments instanceof ObjectNode) { //add extracted parts as attachments
					ObjectNode attachmentsObject = (ObjectNode)attachments;
					for (Entry<String, OleObject> entry : oleObjects.entrySet()) {
						OleObject oleObject = entry.getValue();
						if (oleObject.showPreview()) {
							// The key is the map key plus the file extension, matching the names
							// OleReplacements writes; the value is the folder-relative URI.
							attachmentsObject.set(oleObject.getPreview().getFileName(entry.getKey()), TextNode.valueOf(oleObject.getURI(oleObject.getPreview())));
						} else if (oleObject.getPreview() != null) {
							// Previews that will not be shown are removed from disk.
							FileUtils.deleteQuietly(oleObject.getPreview().getFile()); //not needed anymore
						}
						if (oleObject.getContent() != null) {
							attachmentsObject.set(oleObject.getContent().getFileName(entry.getKey()), TextNode.valueOf(oleObject.getURI(oleObject.getContent())));
						}
					}
				}
				if (attributes != null && attributes.size() > 0) {//replace {Object####} in Texts
					OleReplacements logic = new OleReplacements(oleObjects);
					for (String attr : attributes) {
						JsonNode value = object.get(attr);
						if (value != null && value.isTextual()) {
							String originalText = value.asText();
							String replacedText = RegexpUtils.replaceAllRegexpMatches(originalText, OleReplacements.PATTERN, logic);
							// This is an identity comparison, so the node is rewritten only when a
							// different String instance comes back.
							if (replacedText != originalText) {
								object.set(attr, TextNode.valueOf(replacedText));
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public Void call() throws Exception {
		unwrap(object, attributes, oleObjects);
		return null;
	}
}
