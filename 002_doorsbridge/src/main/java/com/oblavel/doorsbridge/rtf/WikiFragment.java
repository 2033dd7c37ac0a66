/*
 * Pairs the markup text for one converted section with a string-to-string attachments map;
 * toString yields only the markup, and the map reference is kept as passed.
 */
package com.oblavel.doorsbridge.rtf;

import java.util.Map;

/**
 * Class WikiFragment describes a RTF section transformed into wiki fragment.
 */
public class WikiFragment {

	private String markup;
	
	private Map<String, String> attachments;
	
	public WikiFragment(String markup, Map<String, String> attachments) {
		this.markup = markup;
		this.attachments = attachments;
	}
	
	public String getMarkup() {
		return markup;
	}
	
	public Map<String, String> getAttachments() {
		return attachments;
	}
	
	@Override
	public String toString() {
		return this.markup;
	}
	
}
