package com.oblavel.doorsbridge.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functions for encoding/decoding Doors attribute values
 *
 */
public abstract class Encoder
{
    /**
     * Convert a Date object to a bridge format Date value.
     *
     * @param date date to encode; may be null
     *
     * @return the encoded value; -1 if the input value is null
     */
    public static int encodeDate(final Date date)
    {
        return (date != null) ? (int)(date.getTime() / 1000) : -1;
    }

    /**
     * Convert a bridge format Date value to a Date object.
     *
     * @param encoded encoded date value to decode; may be zero or negative
     *
     * @return the Date object; null if the input value is <= 0
     */
    public static Date decodeDate(final int encoded)
    {
        return (encoded > 0) ? new Date(encoded * 1000L) : null;
    }

    /**
     * Convert a collection of name strings to a bridge format String.
     * <p>
     * This format is suitable for all values that are a comma-separated list of names.
     *
     * @param names the collection of names to encode; may be null
     *
     * @return the encoded value; null if the input collection is null or empty
     */
    public static String encodeNames(final Collection<String> names)
    {
        String result = null;
        if ((names != null) && (names.size() > 0))
        {
            StringBuilder buf = null;
            for (String name: names)
            {
                name = StringUtils.trimToNull(name);
                if (name != null)
                {
                    if (buf == null)
                    {
                        buf = new StringBuilder(80);
                    }
                    else
                    {
                        buf.append(',');
                    }
                    buf.append(name);
                }
            }
            if (buf != null)
            {
                result = buf.toString();
            }
        }
        return result;
    }

    /**
     * Convert a bridge format String to a Set of name values.
     *
     * @param encoded the encoded value to decode; may be null
     *
     * @return the Set of name values; null if encoded is null or empty
     */
    public static Set<String> decodeNames(String encoded)
    {
        Set<String> result = null;
        encoded = StringUtils.trimToNull(encoded);
        if (encoded != null)
        {
            StringTokenizer parser = new StringTokenizer(encoded, ",");
            while (parser.hasMoreTokens())
            {
                final String name = StringUtils.trimToNull(parser.nextToken());
                if (name != null)
                {
                    if (result == null)
                    {
                        result = new LinkedHashSet<>();
                    }
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Convert a JSON node containing name attribute values to a Set of String names.
     *
     * @param names the JSON node to decode; may be null
     *
     * @return the Set of name values; null if names is null or empty
     */
    public static Set<String> decodeNames(final JsonNode names)
    {
        Set<String> result = null;
        if ((names != null) && names.isArray() && (names.size() > 0))
        {
            final Iterator<JsonNode> it = names.elements();
            while (it.hasNext())
            {
                final JsonNode elem = it.next();
                if ((elem != null) && elem.isTextual())
                {
                    final String name = StringUtils.trimToNull(elem.asText());
                    if (name != null)
                    {
                        if (result == null)
                        {
                            result = new LinkedHashSet<>();
                        }
                        result.add(name);
                    }
                }
            }
        }
        else if ((names != null) && names.isTextual())
        {
            final String name = StringUtils.trimToNull(names.asText());
            if (name != null)
            {
                result = Collections.singleton(name);
            }
        }
        return result;
    }

    /**
     * Convert a Map of link name attributes to a bridge format String.
     *
     * @param links the links and their attribute names to encode; may be null
     *
     * @return the encoded value; null if the input Map is null or empty
     */
    public static String encodeLinks(final Map<String, ? extends Collection<String>> links)
    {
        String result = null;
        if ((links != null) && (links.size() > 0))
        {
            final StringBuilder buf = new StringBuilder(128);
            boolean firstLink = true;
            for (final Map.Entry<String, ? extends Collection<String>> link: links.entrySet())
            {
                if (StringUtils.isNotBlank(link.getKey()))
                {
                    if (firstLink)
                    {
                        firstLink = false;
                    }
                    else
                    {
                        buf.append(';');
                    }
                    buf.append(StringUtils.trim(link.getKey()));
                    final Collection<String> attribs = link.getValue();
                    if ((attribs != null) && (attribs.size() > 0))
                    {
                        boolean firstAttrib = true;
                        for (String attrib : attribs)
                        {
                            attrib = StringUtils.trimToNull(attrib);
                            if (attrib != null)
                            {
                                if (firstAttrib)
                                {
                                    firstAttrib = false;
                                    buf.append(':');
                                }
                                else
                                {
                                    buf.append(',');
                                }
                                buf.append(attrib);
                            }
                        }
                    }
                }
            }
            if (!firstLink)
            {
                result = buf.toString();
            }
        }
        return result;
    }

    /**
     * Convert a bridge format String to a Map of link names and sets of link attributes.
     *
     * @param encoded the encoded value to decode; may be null
     *
     * @return a map of link names to sets of link attribute names; null if encoded is null or empty
     */
    public static Map<String, Set<String>> decodeLinks(String encoded)
    {
        Map<String, Set<String>> result = null;
        encoded = StringUtils.trimToNull(encoded);
        if (encoded != null)
        {
            final StringTokenizer linkParser = new StringTokenizer(encoded, ";");
            while (linkParser.hasMoreTokens())
            {
                String linkDef = StringUtils.trimToNull(linkParser.nextToken());
                if (linkDef != null)
                {
                    String linkType = linkDef;
                    Set<String> linkAtts = null;
                    final int sepIdx = linkDef.indexOf(':');
                    if (sepIdx > 0)
                    {
                        linkType = StringUtils.trimToNull(linkDef.substring(0, sepIdx));
                        if (linkType != null)
                        {
                            linkAtts = decodeNames(linkDef.substring(sepIdx + 1));
                        }
                    }
                    if (linkType != null)
                    {
                        if (result == null)
                        {
                            result = new LinkedHashMap<>();
                        }
                        result.put(linkType, linkAtts);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Convert a JSON node containing link attribute values to a Map of link names and sets of name values.
     *
     * @param links the JSON node to decode; may be null
     *
     * @return a map of link names to sets of link attribute names; null if links is null or empty
     */
    public static Map<String, Set<String>> decodeLinks(final JsonNode links)
    {
        Map<String, Set<String>> result = null;
        if ((links != null) && links.isObject() && (links.size() > 0))
        {
            result = new LinkedHashMap<>(links.size());
            final Iterator<Map.Entry<String, JsonNode>> it = links.fields();
            while (it.hasNext())
            {
                final Map.Entry<String, JsonNode> link = it.next();
                result.put(link.getKey(), decodeNames(link.getValue()));
            }
        }
        return result;
    }
}
