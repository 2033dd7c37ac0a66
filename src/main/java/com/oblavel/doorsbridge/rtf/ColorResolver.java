package com.oblavel.doorsbridge.rtf;

import java.awt.Color;
import java.util.Hashtable;

public class ColorResolver {

	/**
	 * CSS named colors.
	 */
	private static Hashtable<String, Color>	namedColors = new Hashtable<String, Color>();
	static {
		namedColors.put("black",	new Color(0, 		0, 	0));
		namedColors.put("green",	new Color(0, 		128, 0));
		namedColors.put("silver",	new Color(192, 		192, 192));
		namedColors.put("lime",		new Color(0, 		255, 0));
		namedColors.put("gray",		new Color(128, 		128, 128));
		namedColors.put("olive",	new Color(128, 		128, 0));
		namedColors.put("white",	new Color(255, 		255, 255));
		namedColors.put("yellow",	new Color(255, 		255, 0));
		namedColors.put("maroon",	new Color(128, 		0,	 0));
		namedColors.put("navy",		new Color(0, 		0,	 128));
		namedColors.put("red",		new Color(255, 		0,	 0));
		namedColors.put("blue",		new Color(0, 		0,	 255));
		namedColors.put("purple",	new Color(128, 		0,	 128));
		namedColors.put("teal",		new Color(0, 		128, 128));
		namedColors.put("magenta",	new Color(255, 		0,	 255));
		namedColors.put("cyan",		new Color(0, 		255, 255));


		// Mentioned in CSS specification, but not included in the CSS2 colorset.
		namedColors.put("orange",	new Color(255, 		102, 0));
		namedColors.put("pink",		new Color(255, 		204, 204));
	}

        /**
         * Returns the named color, or null if there is no color with that name.
         * @param name
         * @return
         */
        public static Color getNamedColor(String name) {
            // Lookup ignores case, so "Navy" finds navy; an unknown name gives null, and a null
            // name throws NullPointerException.
            return namedColors.get(name.toLowerCase());
        }
	
	/**
	 * Converts provided color to its CSS representation.
	 * 
	 * @param color Color object to convert.
	 * @return CSS representation of provided color.
	 */
	public static String colorToCSSString(Color color) {
		if (color == null)
			return null;
		Integer red = color.getRed();
		Integer green = color.getGreen();
		Integer blue = color.getBlue();
			
		// Each component becomes two zero-padded lowercase hex digits, e.g. Color(255, 102, 0)
		// gives "#ff6600".
		String hexColor = String.format("#%1$02x%2$02x%3$02x", red, green, blue);
		
		return hexColor;
	}
	
	/**
	 * Returns Color object corresponding to the color named in the CSS way or in the #RRGGBB way.
	 * 
	 * @param str CSS way color description.
	 * @return Color [#rrggbb] or a color from the CSS color set [@see http://www.w3.org/TR/CSS21/syndata.html#color-units] or
	 *  			null, if the given string could not be interpreted as any of the above mentioned.
	 */
	public static Color cssStringToColor(String str) {
		if (str == null)
			return null;
		// Lowercasing first lets "#FF6600" pass the lowercase-only pattern below and makes named
		// lookup case-insensitive.
		str = str.toLowerCase();
		if (namedColors.get(str.toLowerCase()) != null)
			return namedColors.get(str.toLowerCase());
		// Only the full six-digit form is read; "#f60", "rgb(...)" or names outside the table give
		// null.
		if ((str.matches("#[0-9a-f]{6}") && str.length() == 7)) {
			String redStr = str.substring(1, 3);
			String greenStr = str.substring(3, 5);
			String blueStr = str.substring(5, 7);
			
			// The pattern guarantees hexCharVal never returns -1 here; e.g. "ff" gives 16 * 15 +
			// 15 = 255.
			int red = 16 * hexCharVal(redStr.charAt(0)) + hexCharVal(redStr.charAt(1)); 
			int green = 16 * hexCharVal(greenStr.charAt(0)) + hexCharVal(greenStr.charAt(1));
			int blue = 16 * hexCharVal(blueStr.charAt(0)) + hexCharVal(blueStr.charAt(1));
			
			return new Color(red, green, blue);
		}
		return null;
	}
	
	/**
	 * 
	 * @param ch A-F.
	 * @return 10-15, if a char between a and f is provided; a number otherwise.
	 * 		-1 in case of any other character.
	 * 
	 */
	private static int hexCharVal(char ch) {
		int res = -1;
		// Only lowercase a-f are mapped; uppercase letters reach the default branch and give -1,
		// so callers must lowercase first.
		switch (ch) {
			case 'a':
				res = 10;
				break;
			case 'b':
				res = 11;
				break;
			case 'c':
				res = 12;
				break;
			case 'd':
				res = 13;
				break;
			case 'e':
				res = 14;
				break;
			case 'f':
				res = 15;
				break;
			default:
				try {
					res = Integer.parseInt(new StringBuilder()
							.append(ch).toString());
				} catch (NumberFormatException nfe) {
					return -1;
				}
			break;
		}
		return res;
	}
}
