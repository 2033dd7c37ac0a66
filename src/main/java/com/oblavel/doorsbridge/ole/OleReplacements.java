/*
 * Turns each "[{ObjectN}]" match into codeBeamer wiki markup for the OLE object registered under
 * the captured name. The object's preview is used when showPreview() allows it, otherwise its
 * content; images and Excel files get a block named by the reference plus the file's extension.
 */
package com.oblavel.doorsbridge.ole;

import com.oblavel.codebeamer.utils.RegexpUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {Object####} blocks in document text (BEFORE upload to codeBeamer Server)
 */
public class OleReplacements implements RegexpUtils.IReplacementLogic {
	
	/** expression match such " [{Object0}] "  */
	public static final Pattern PATTERN = Pattern.compile("\\[\\{(Object\\d+)\\}\\]");
	
	private Map<String, OleObject> oleObjects;
	
	/**
	 * @param oleObjects known OLE objects
	 */
	public OleReplacements(Map<String, OleObject> oleObjects) {
		this.oleObjects = oleObjects;
	}

	@Override
	public String getReplacement(Matcher matcher) {
		String ref = matcher.group(1);
		// Unknown names, missing files and other types all remove the block.
		String replacement = "";
		OleObject oleObject = oleObjects.get(ref);
		if (oleObject != null) {
			MediaFile mediaFile = oleObject.showPreview() ? oleObject.getPreview() : oleObject.getContent();
			if (mediaFile != null) {
				if (mediaFile.isImage()) {
					// For example, ref "Object3" with "obj3.png" yields "Object3.png".
					replacement = "[{Image wiki='[!" + mediaFile.getFileName(ref) + "!]' }]";
				} else if (mediaFile.isExcel()) {
					replacement = "[{Excel src='" + mediaFile.getFileName(ref) + "' }]";
				}
			}
		}
		return replacement;
	}
}
