package com.oblavel.codebeamer.utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DurationFormat extends NumberFormat {
	private static final long serialVersionUID = -8072077523561834867L;
	
	private static final String[] field = new String[] { "hours", "minutes", "seconds" };
	private static final long[] factor = new long[] { 60 * 60 * 1000L, 60 * 1000L, 1000L };
	
	private NumberFormat decimalFormat;
	
	public DurationFormat(Locale locale) {
		decimalFormat = NumberFormat.getNumberInstance(locale);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMinimumFractionDigits(0);
		decimalFormat.setMaximumFractionDigits(3);
	}

	/** 
	 * Formats a duration given in hours into a human-readable string.
	 *  
	 * @param duration  the duration in hours
	 * @param toAppendTo  the buffer to append to
	 * @param pos always ignored
	 * @return the formatted duration: H:MM[:SS.FFF] or M[:SS.FFF]min or S[.FFF]s
	 */
	@Override
	public StringBuffer format(double duration, StringBuffer toAppendTo, FieldPosition pos) {
		return format(Math.round(duration * 60 * 60 * 1000L), toAppendTo, pos);
	}
	
	/** 
	 * Formats a duration (diff of 2 java.util.Date values, for example) of duration
	 * provides milliseconds into a human-readable string.
	 *  
	 * @param duration  the duration in milliseconds
	 * @param buf  the buffer to append to
	 * @param pos always ignored
	 * @return the formatted duration: H:MM[:SS.FFF] or M[:SS.FFF]min or S[.FFF]s
	 */
	@Override
	public StringBuffer format(long duration, StringBuffer buf, FieldPosition pos) {
		int hrs = (int)(duration / (60 * 60 * 1000L));
		duration = duration % (60 * 60 * 1000L);
		
		int min = (int)(duration / (60 * 1000L));
		duration = duration % (60 * 1000L);
		
		int ms = (int)duration;
		
		if (hrs > 0) {
			buf.append(hrs).append(":");
			if (min < 10) {
				buf.append("0");
			}
			buf.append(min);

			if (ms > 0) {
				buf.append(":");
				if (ms < 10 * 1000) {
					buf.append("0");
				}
				buf.append(decimalFormat.format(ms / 1000D));
			}
			buf.append("");
		}
		else if (min > 0) {
			buf.append(min);
			if (ms > 0) {
				buf.append(":");
				if (ms < 10 * 1000) {
					buf.append("0");
				}
				buf.append(decimalFormat.format(ms / 1000D));
			}
			buf.append("min");
		}
		else {
			buf.append(decimalFormat.format(ms / 1000D));
			buf.append("s");
		}
		
		return buf;
	}
	
	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		if (parsePosition != null) {
			source = source.substring(parsePosition.getIndex());
		}

		try {
			return parse(source);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Parses HH:MM:SS.FFF or NHR or NNMIN or S[.FFF]S to milliseconds.
	 * 
	 * @param source The string to be parsed
	 * @return duration in milliseconds
	 */
	@Override
	public Number parse(String source) throws ParseException {
		Long result = null;
		if ((source = StringUtils.trimToNull(source)) != null) {
			String[] parts = source.split(":");
			int last = parts.length - 1;

			if (parts.length > field.length) {
				throw new ParseException("Invalid duration: " + source, 1);
			}

			// figure out unit from the last element 
			int unit = 0;
			String lastVal = StringUtils.trimToNull(parts[last]);
			if (lastVal != null) {
				for (int i = 0; i < lastVal.length(); ++i) {
					char ch = lastVal.charAt(i);
					if (! Character.isWhitespace(ch) && ! Character.isDigit(ch) && (ch != '.') && (ch != ',')) {
						boolean found = false;
						ch = Character.toLowerCase(ch);
						
						// keep only the numeric part in front of the unit
						parts[parts.length - 1] = StringUtils.trimToNull(lastVal.substring(0, i));
						
						// find the unit based on its first character
						for (int j = 0; j < field.length; ++j) {
							if (ch == field[j].charAt(0)) {
								found = true;
								unit = j;
								break;
							}
						}
						if (! found) {
							throw new ParseException("Invalid duration unit (" + lastVal.substring(i) + "): " + source, 1);
						}
						if (parts.length > (field.length - unit)) {
							throw new ParseException("Too many fields (" + parts.length + ") for a duration with unit (" + lastVal.substring(i) + "): " + source, 1);
						} 
						break;
					}
				}
			}
			
			long millis = 0;
			for (int i = 0; i <= last; ++i, ++unit) {
				String val = StringUtils.trimToNull(parts[i]);
				if (val != null) {
					try {
						if (i == last) { // last value, may be a decimal
							Number decimal = decimalFormat.parse(val); 
							if (decimal != null) {
								final double dbl = decimal.doubleValue();
								if ((0 > dbl) || ((0 != i) && (dbl >= 60))) { 
									throw new ParseException("Invalid " + field[unit] + ": " + val, 0);
								}
								millis += Math.round(dbl * factor[unit]);
							}
						}
						else {
							final long num = Long.parseLong(val);
							if ((0 > num) || ((0 != unit) && (num >= 60))) {
								throw new ParseException("Invalid " + field[unit] + ": " + val, 0);
							}
							millis += num * factor[unit];
						}
					} catch (NumberFormatException ex) {
						throw new ParseException(ex.toString() + ": " + field[unit] + ": " + val, 0);
					}
				}
			}
			
			result = millis;
		}
		
		return result;		
	}

}
