package com.oblavel.doorsbridge.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/** Helpers to transfer complex DOORS attributes to classic formats. **/
public abstract class Encoder {
	/** Comma (',') CSV separator char. */
	public static final String COMMA = ",";
	/** Comma replacement in CSV names list. */
	public static final String COMMA_REPLACEMENT = "~|";

	/**
	 * Encode DOORS DXL date (moment as msecs from 1970).
	 * @param date DOORS date-time
	 * @return DXL date value (number of secs from 1970, -1 = null)
	 */
	public static int encodeDate( Date date ) {
		// Milliseconds are truncated toward zero (1500 ms gives 1). The int cast keeps only up to
		// 2147483647 s; later moments wrap. The epoch and earlier moments come back null from
		// decodeDate.
		return date != null ? (int) (date.getTime() / 1000) : -1;
	}
	/**
	 * Decode DOORS DXL date (moment as secs from 1970, 0 or less = null) to Java Date.
	 * @param secs DXL date attribute value (number of secs from 1970)
	 * @return Java Date object or null
	 */
	public static Date decodeDate( int secs ) {
		// Widen to long before multiplying: 2000000000 * 1000 would overflow int.
		return secs > 0 ? new Date(((long)secs) * 1000) : null;
	}

	/**
	 * Encode names list to CSV (paste DOORS UserMap items comma-separated).
	 * @param names emails or logins to paste: may be null/empty
	 * @return encoded CSV string of names separated by comma
	 * 		or null if names is null/empty
	 */
	public static String encodeNames( Collection<String> names ) {
		String result = null;
		if (names != null  &&  names.size() > 0) {
			StringBuilder buf = null;
			for (String name : names) {
				if (StringUtils.isNotBlank(name)) {
					if (buf == null)
						buf = new StringBuilder(80);
					else
						buf.append(',');
					// Commas inside a name become "~|" so the name survives the split in
					// decodeNames: "a,b" is written as "a~|b". Blank names are skipped; all blank
					// gives null.
					buf.append( name.contains(COMMA) ? name.replace(COMMA, COMMA_REPLACEMENT) : name );
				}
			}
			if (buf != null)
				result = buf.toString();
		}
		return result;
	}
	/**
	 * Decode names list from CSV (paste DOORS UserMap items comma-separated).
	 * @param csv encoded CSV string of names separated by comma:
	 * 		may be null/empty
	 * @return set of names or null if csv is null/empty
	 */
	public static Set<String> decodeNames( String csv ) {
		Set<String> result = null;
		if (StringUtils.isNotBlank(csv)) {
			// StringTokenizer drops empty tokens, so ",,a" gives {a}. Tokens are not trimmed; the
			// set keeps first-seen order and drops duplicates.
			StringTokenizer parser = new StringTokenizer(csv, COMMA);
			while (parser.hasMoreTokens()) {
				String name = parser.nextToken();
				if (StringUtils.isNotBlank(name)) {
					if (result == null)
						result = new LinkedHashSet<String>();
					result.add( name.contains(COMMA_REPLACEMENT) ? name.replace(COMMA_REPLACEMENT, COMMA) : name );
				}
			}
		}
		return result;
	}
	/**
	 * Decode text of JSON array of user names/emails.
	 * @param names JSON array of user names/emails, or CSV text
	 * @return set of names or null if names is null/empty
	 */
	public static Set<String> decodeNames( JsonNode names ) {
		Set<String> result = null;
		if (names != null  &&  names.isArray()  &&  names.size() > 0) {
			for (JsonNode elem : names) {
				// Non-text elements such as numbers are skipped; a node that is neither an array
				// nor text gives null.
				if (elem != null  &&  elem.isTextual()) {
					String name = elem.asText();
					if (StringUtils.isNotBlank(name)) {
						if (result == null)
							result = new LinkedHashSet<String>();
						result.add( name );
					}
				}
			}
		}
		else if (names != null  &&  names.isTextual()) {
			// Plain CSV text
			result = decodeNames( names.asText() );
		}
		return result;
	}

	/**
	 * Encode links list to CSV (paste DOORS LinksMap object).
	 * @param links link types list to paste ("PRODRL" or "SYADRL:#449981"): may be null/empty
	 * @return encoded CSV string of linkTypes separated by semicolon (e.g. PRODRL;SYSADRL:#449981,#404549)
	 * 		or null if links is null/empty
	 */
	public static String encodeLinks( Map<String, ? extends Collection<String>> links ) {
		String result = null;
		if (links != null  &&  links.size() > 0) {
			StringBuilder buf = new StringBuilder(128);
			boolean firstLink = true;
			for (Map.Entry<String, ? extends Collection<String>> link : links.entrySet()) {
				if (StringUtils.isNotBlank(link.getKey())) {
					if (firstLink)
						firstLink = false;
					else
						buf.append(';');
					buf.append( link.getKey() );
					Collection<String> attribs = link.getValue();
					// A type with no non-blank attributes is written without a colon: {A:[x,y],
					// B:[]} gives "A:x,y;B".
					if (attribs != null  &&  attribs.size() > 0) {
						boolean firstAttrib = true;
						for (String attrib : attribs) {
							if (StringUtils.isNotBlank(attrib)) {
								if (firstAttrib) {
									firstAttrib = false;
									buf.append(':');
								}
								else
									buf.append(',');
								buf.append( attrib.contains(COMMA) ? attrib.replace(COMMA, COMMA_REPLACEMENT) : attrib );
							}
						}
					}
				}
			}
			if (!firstLink)
				result = buf.toString();	// Any link pasted
		}
		return result;
	}
	/**
	 * Decode links list from CSV (paste DOORS LinksMap object).
	 * @param encoded encoded CSV string of linkTypes separated by semicolon (e.g. "PRODRL;SYSADRL:#449981,#404549"):
	 * 		may be null/empty
	 * @return map of link types to attributes or null if encoded is null/empty
	 */
	public static Map<String, Set<String>> decodeLinks( String encoded ) {
		Map<String, Set<String>> result = null;
		if (StringUtils.isNotBlank(encoded)) {
			StringTokenizer linkParser = new StringTokenizer( encoded, ";");
			while (linkParser.hasMoreTokens()) {
				String linkDef = linkParser.nextToken();
				if (StringUtils.isNotBlank(linkDef)) {
					String linkType = linkDef;
					Set<String> linkAtts = null;
					int sepIdx = linkDef.indexOf( ':' );
					// sepIdx > 0 keeps a definition starting with ':' whole as its type. A type
					// without attributes, or written as "A:", maps to null, not an empty set.
					if (sepIdx > 0) {
						linkType = linkDef.substring( 0, sepIdx );
						linkAtts = decodeNames( linkDef.substring(sepIdx+1) );
					}
					if (StringUtils.isNotBlank(linkType)) {
						if (result == null)
							result = new LinkedHashMap<String, Set<String>>();
						// A repeated type replaces the earlier entry's value but keeps its first
						// position.
						result.put( linkType, linkAtts );
					}
				}
			}
		}
		return result;
	}
	/**
	 * Decode json map of linked objects.
	 * @param links json map of linked types, e.g.
	 * 	{"PRODRL":["KTESTAU"], "DDSADRL":["MFn1","PAD058"], "CRORL":["CR018"]} or different
	 * @return map of link types to names or null if links is null/empty
	 */
	public static Map<String, Set<String>> decodeLinks( JsonNode links ) {
		Map<String, Set<String>> result = null;
		if (links != null  &&  links.isObject()  &&  links.size() > 0) {
			result = new LinkedHashMap<String, Set<String>>(links.size());
			for (Iterator<Map.Entry<String, JsonNode>> it = links.fields();  it.hasNext();) {
				Map.Entry<String, JsonNode> link = it.next();
				// Every key is kept, blank ones too; values that are neither array nor text map to
				// null.
				result.put( link.getKey(), decodeNames(link.getValue()) );
			}
		}
		return result;
	}
}
