package com.oblavel.codebeamer.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexpUtils {

	/**
	 * Replaces the regular expression matches to alternate value based on the implementation by the given
	 * {@link IReplacementLogic @IReplacementLogic}.
	 * @param inputText input text
	 * @param pattern regular expression
	 * @param logic logic to determine the replacement of the input text
	 * @return String the replaced text if there is at least one replacement, otherwise the original input text
	 */
	public static String replaceAllRegexpMatches(final String inputText,final Pattern pattern, final IReplacementLogic logic) {
		String text = inputText;
		if (StringUtils.isNotBlank(text) && logic != null) {
			Matcher matcher = pattern.matcher(text);
			StringBuffer result = null;
			while (matcher.find()) {
				final String replaceText = logic.getReplacement(matcher);
				if (replaceText != null) {
					if (result == null) {
						result = new StringBuffer(text.length());
					}
					
					matcher.appendReplacement(result, replaceText);
				}
			}
			
			if (result != null) {
				matcher.appendTail(result);
				text = result.toString();
			}								
		}

		return text;		
	}

	public static String replaceAll(final String source , final String pattern, final String replacements) {
		String replaced = replaceAllRegexpMatches(source, Pattern.compile(pattern), new RegexpUtils.IReplacementLogic() {					
			@Override
			public String getReplacement(Matcher intermediate) {		
				return replacements;
			}
		});
		return replaced;
	}

	/**
	 * Interface for regular expression based replacements. 
	 */
	public interface IReplacementLogic {
		/**
		 * Gives the replacement text for the current regular expression match.
		 * @param matcher current matcher 
		 * @return String if null is returned, the original text is not modified between the positions of the match, otherwise the return value is added to the updated text 
		 */
		String getReplacement(final Matcher matcher);
	}
}
