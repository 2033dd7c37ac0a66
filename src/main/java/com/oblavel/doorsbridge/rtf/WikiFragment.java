package com.oblavel.doorsbridge.rtf;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A wiki markup fragment with its attachments.
 */
public class WikiFragment {
	private String markup;
	private Map<String, String> attachments;

	/**
	 * Constructor with markup and attachments.
	 * 
	 * @param markup fragment text with no encoded data
	 * @param attachments files with encoded data
	 */
	public WikiFragment(String markup, Map<String, String> attachments) {
		this.markup = removeTrailingNewlineMarkup(markup);
		this.attachments = attachments;
	}

	/**
	 * @return fragment text with file hyperlinks (no encoded data)
	 */
	public String getMarkup() {
		return markup;
	}

	/**
	 * @return files with encoded data
	 */
	public Map<String, String> getAttachments() {
		return attachments;
	}

	@Override
	public String toString() {
		return markup;
	}

	/**
	 * Strips trailing whitespace and line-break markup; multi-line markup keeps a single closing CRLF.
	 */
	public static String removeTrailingNewlineMarkup(String markup) {
		// Only text ending in LF or a line-break keyword is touched; then every trailing space,
		// tab, backslash, CR and LF is removed.
		if (markup != null && StringUtils.endsWithAny(markup, "\n", "\\\\")) {
			markup = StringUtils.stripEnd(markup, " \t\\\r\n");
			// Multi-line text keeps one closing CRLF: "a\nb\n\n" becomes "a\nb\r\n"; single-line
			// text keeps none.
			if (markup.indexOf('\n') != -1)
				markup += "\r\n";
		}
		return markup;
	}
}
