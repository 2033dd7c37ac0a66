/*
 * Supplies the replacement text for each "[{ObjectN}]" placeholder, using the OLE object of that
 * name from a shared map.
 */
package com.oblavel.doorsbridge.ole;

import com.oblavel.codebeamer.utils.RegexpUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OleReplacements implements RegexpUtils.IReplacementLogic {
	
	/**
	 * Group 1 captures "Object" plus digits, so "[{Object3}]" looks up "Object3".
	 */
	public static final Pattern PATTERN = Pattern.compile("\\[\\{(Object\\d+)\\}\\]");

	private Map<String, OleObject> oleObjects;
	
	public OleReplacements(Map<String, OleObject> oleObjects) {
		this.oleObjects = oleObjects;
	}

	@Override
	public String getReplacement(Matcher matcher) {
		String basename = matcher.group(1);
		// An unknown name, or a part that is neither an image nor a spreadsheet, gives an empty
		// string and so removes the placeholder.
		String result = "";
		OleObject oleObject = this.oleObjects.get(basename);
		if (oleObject != null) {
			MediaFile replacement = (oleObject.showPreview() ?
					oleObject.getPreview() : oleObject.getContent());
			if (replacement != null) {
				if (replacement.isImage()) {
					// The file name uses the placeholder's name, so Object3 with a PNG preview
					// becomes an Image plugin for "Object3.png".
					result = "[{Image wiki='[!" + replacement.getFileName(basename) + "!]' }]";
				} else if (replacement.isExcel()) {
					result = "[{Excel src='" + replacement.getFileName(basename) + "' }]";
				}
			}
		}
		return result;
	}

}
