/*
 * Maps RTF control words onto Swing attribute keys. Each entry of the attributes array pairs a
 * domain, a Swing key and a control word with a function that turns the word's optional parameter
 * into a value, plus a default. The static block indexes the array by control word for get, and
 * callers pick the character or paragraph set by domain before calling set or setDefault.
 */
package com.oblavel.doorsbridge.rtf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The RTF control words that map onto Swing text attributes.
 */
class RTFAttributes {

	/**
	 * A control word whose parameter is converted into the attribute value.
	 */
	static class Attribute implements RTFAttribute {
		private final int domain;
		private final Object swingName;
		private final String rtfName;
		private final Function<Integer, Object> value;
		private final Object defaultValue;

		Attribute(int domain, Object swingName, String rtfName, Function<Integer, Object> value, Object defaultValue) {
			this.domain = domain;
			this.swingName = swingName;
			this.rtfName = rtfName;
			this.value = value;
			this.defaultValue = defaultValue;
		}

		@Override
		public int domain() {
			return domain;
		}

		@Override
		public Object swingName() {
			return swingName;
		}

		@Override
		public String rtfName() {
			return rtfName;
		}

		@Override
		public void set(MutableAttributeSet target, Integer parameter) {
			// The function is applied even when the parameter is null, so every function in the
			// array handles null itself.
			target.addAttribute(swingName, value.apply(parameter));
		}

		@Override
		public void setDefault(MutableAttributeSet target) {
			// A null default, as for ilvl, means the key is removed rather than set to a value.
			if (defaultValue != null) {
				target.addAttribute(swingName, defaultValue);
			} else {
				target.removeAttribute(swingName);
			}
		}
	}

	/** On without a parameter or with a non-zero one, e.g. \b and \b0 */
	private static Attribute toggle(int domain, Object swingName, String rtfName) {
		// For example, \b gives a null parameter and so TRUE, \b0 gives FALSE, and \b2 gives TRUE.
		return new Attribute(domain, swingName, rtfName, p -> Boolean.valueOf(p == null || p.intValue() != 0), Boolean.FALSE);
	}

	/** A length in twips, as points */
	private static Attribute twips(int domain, Object swingName, String rtfName) {
		// A twip is a twentieth of a point, so \li720 yields 36.0f; with no parameter the length
		// is 0.
		return new Attribute(domain, swingName, rtfName, p -> Float.valueOf(p != null ? p.intValue() / 20f : 0f), Float.valueOf(0f));
	}

	/**
	 * This array must be declared before byName, because static initializers run in text order and
	 * the static block below reads it. The fs parameter counts half-points, so \fs24 yields 12,
	 * and 12 is also used without a parameter.
	 */
	static final RTFAttribute[] attributes = {
		toggle(RTFAttribute.D_CHARACTER, StyleConstants.Bold, "b"),
		toggle(RTFAttribute.D_CHARACTER, StyleConstants.Italic, "i"),
		toggle(RTFAttribute.D_CHARACTER, StyleConstants.Underline, "ul"),
		toggle(RTFAttribute.D_CHARACTER, StyleConstants.StrikeThrough, "strike"),
		toggle(RTFAttribute.D_CHARACTER, StyleConstants.Subscript, "sub"),
		toggle(RTFAttribute.D_CHARACTER, StyleConstants.Superscript, "super"),
		new Attribute(RTFAttribute.D_CHARACTER, StyleConstants.FontSize, "fs", p -> Integer.valueOf(p != null ? p.intValue() / 2 : 12), Integer.valueOf(12)),
		twips(RTFAttribute.D_PARAGRAPH, StyleConstants.LeftIndent, "li"),
		twips(RTFAttribute.D_PARAGRAPH, StyleConstants.RightIndent, "ri"),
		twips(RTFAttribute.D_PARAGRAPH, StyleConstants.FirstLineIndent, "fi"),
		twips(RTFAttribute.D_PARAGRAPH, StyleConstants.SpaceAbove, "sb"),
		twips(RTFAttribute.D_PARAGRAPH, StyleConstants.SpaceBelow, "sa"),
		new Attribute(RTFAttribute.D_PARAGRAPH, Constants.ListLevel, "ilvl", p -> Integer.valueOf(p != null ? p.intValue() : 0), null),
	};

	private static final Map<String, RTFAttribute> byName = new HashMap<String, RTFAttribute>();
	static {
		for (RTFAttribute attribute : attributes) {
			// If two entries shared a control word, the later one would replace the earlier.
			byName.put(attribute.rtfName(), attribute);
		}
	}

	/**
	 * @param word an RTF control word
	 * @return the attribute that the control word sets, or null
	 */
	static RTFAttribute get(String word) {
		// An unknown control word returns null, and keyword then tries its other handlers.
		return byName.get(word);
	}
}
