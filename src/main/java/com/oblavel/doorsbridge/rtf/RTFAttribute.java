package com.oblavel.doorsbridge.rtf;

import javax.swing.text.MutableAttributeSet;

/**
 * An RTF control word that sets a text attribute: the domain it belongs to,
 * the Swing attribute key it sets and the default value of that key.
 */
public interface RTFAttribute {

	/** Character attributes */
	public static final int D_CHARACTER = 0;
	/** Paragraph attributes */
	public static final int D_PARAGRAPH = 1;

	/**
	 * @return {@link #D_CHARACTER} or {@link #D_PARAGRAPH}
	 */
	public int domain();

	/**
	 * @return the key of the attribute in a Swing attribute set
	 */
	public Object swingName();

	/**
	 * @return the RTF control word, without the backslash
	 */
	public String rtfName();

	/**
	 * Set the attribute as the control word says
	 *
	 * @param target the attributes to modify
	 * @param parameter the parameter of the control word, or null if it has none
	 */
	public void set(MutableAttributeSet target, Integer parameter);

	/**
	 * Set the attribute to its default value
	 *
	 * @param target the attributes to modify
	 */
	public void setDefault(MutableAttributeSet target);
}
