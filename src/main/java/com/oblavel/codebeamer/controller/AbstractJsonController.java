package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * JSON serving controllers can be derived from this base class.
 * 
 */
public abstract class AbstractJsonController
{
	/**
	 * Jackson mapper used for JSON conversion.
	 */
	public static ObjectMapper jsonMapper = new ObjectMapper();

	protected abstract Logger getLogger();

	/**
	 * Stringify the Object.
	 * 
	 * @param data
	 * @return JSON string
	 */
	public String toJSONString(Object data) {
		// Serialization failures are logged and yield an empty string, never null, so callers
		// cannot tell a failure apart from real output by a null check.
		String configJSON = "";

		try {
			configJSON = jsonMapper.writeValueAsString(data);
		} catch (Exception ex) {
			getLogger().error("toJSONString() failed", ex);
		}

		return configJSON;
	}

	/**
	 * Pretty stringify the Object.
	 * 
	 * @param data
	 * @return Pretty JSON string
	 */
	public String toPrettyJSONString(Object data) {
		// Same failure contract as toJSONString: the error is logged and an empty string is
		// returned.
		String configJSON = "";

		try {
			configJSON = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
		} catch (Exception ex) {
			getLogger().error("toPrettyJSONString() failed", ex);
		}

		return configJSON;
	}

	/**
	 * Convert string to JSON object.
	 * 
	 * @param jsonString
	 * @return JsonNode object
	 */
	public JsonNode parseJSON(String jsonString) {
		JsonNode result = null;
		// Null or whitespace-only input returns null without parsing or logging. Only non-blank
		// input that fails to parse is logged.
		jsonString = StringUtils.trimToNull(jsonString);
		if (jsonString != null) {
			try {
				result = jsonMapper.readTree(jsonString);
			} catch (Exception ex) {
				getLogger().error(new StringBuilder("decodingJSON(").append(jsonString).append(") failed").toString(), ex);
			}
		}
		return result;
	}

	/**
	 * Convert stream to JSON object.
	 *
	 * @param stream
	 * @return JsonNode object
	 */
	public JsonNode parseJSON(InputStream stream) throws JsonProcessingException, IOException {
		JsonNode result = null;
		// Unlike the String overload, parse errors propagate to the caller here. A null stream
		// yields null.
		if (stream != null) {
			try {
				result = jsonMapper.readTree(stream);
			} finally {
				// The stream is closed even when parsing throws, so callers must not read from it
				// afterwards.
				IOUtils.closeQuietly(stream);
			}
		}
		return result;
	}

	/**
	 * Cast the object as the given type.
	 * 
	 * @param node
	 * @param valueType
	 * @return <code>node</code> object converted into <code>valueType</code> object.
	 */
	public <T> T castJSON(JsonNode node, Class<T> valueType) {
		T result = null;
		if (node != null) {
			try {
				// Conversion failures are logged and return null, the same result as a null node.
				result = jsonMapper.treeToValue(node, valueType);
			} catch (Exception ex) {
				getLogger().error(new StringBuilder("castJSON(").append(node).append(") to ").append(valueType).append(" failed").toString(), ex);
			}
		}
		return result;
	}

	/**
	 * Get a Java int attribute from the JSON object "attr".
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be an "int" or there must be an int field in it.
	 * @return value, or <code>0</code>
	 */
	public static int getInt(JsonNode node, String attr) {
		int result = 0;
		if (node != null) {
			if (node.isInt()) {
				result = node.asInt();
			} else if (attr != null) {
				// Recursing with a null attr limits lookup to one level: {"id":5} with "id" gives
				// 5, but {"id":"5"} gives 0 because a text node is not an int. A number outside
				// int range also fails isInt and gives 0.
				result = getInt(node.get(attr), null);
			}
		}
		return result;
	}

	/**
	 * Get a Java Integer attribute from the JSON object "attr".
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be an "int" or there must be an int field in it.
	 * @return value, or <code>null</code>
	 */
	public static Integer getInteger(JsonNode node, String attr) {
		Integer result = null;
		if (node != null) {
			if (node.isInt()) {
				result = node.asInt();
			} else if (attr != null) {
				result = getInteger(node.get(attr), null);
			}
		}
		return result;
	}

	/**
	 * Get a Java a Long attribute from the JSON object "attr".
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be a "long" or there must be a Long field in it.
	 * @return value, or <code>null</code>
	 */
	public static Long getLong(JsonNode node, String attr) {
		Long result = null;
		if (node != null) {
			// Any integral node qualifies here, so values too large for int still read as a Long.
			if (node.isIntegralNumber()) {
				result = node.asLong();
			} else if (attr != null) {
				result = getLong(node.get(attr), null);
			}
		}
		return result;
	}

	/**
	 * Get a Java double attribute from the JSON object "attr".
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be a "double" or there must be a double field in it.
	 * @return value, or <code>null</code>
	 */
	public static Double getDouble(JsonNode node, String attr) {
		Double result = null;
		if (node != null) {
			// Any numeric node converts, integral or not: {"x":3} with "x" gives 3.0.
			if (node.isNumber()) {
				result = node.asDouble();
			} else if (attr != null) {
				result = getDouble(node.get(attr), null);
			}
		}
		return result;
	}

	/**
	 * Get a String attribute from the JSON object "attr"
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be a "string" or there must be a string field in it.
	 * @param trimmed Should the value be trimmed
	 * @return value, maybe an empty string if not trimmed, or <code>null</code>
	 */
	public static String getString(JsonNode node, String attr, boolean trimmed) {
		String result = null;
		if (node != null) {
			if (node.isTextual()) {
				// With trimming, a blank string becomes null. Without it, "" and surrounding
				// spaces are kept.
				result = trimmed ? StringUtils.trimToNull(node.asText()) : node.asText();
			} else if (attr != null) {
				result = getString(node.get(attr), null, trimmed);
			}
		}
		return result;
	}

	/**
	 * Get a trimmed String attribute from the JSON object "attr"
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be a "string" or there must be a string field in it.
	 * @return value, or <code>null</code>
	 */
	public static String getString(JsonNode node, String attr) {
		return getString(node, attr, true);
	}

	/**
	 * Get a boolean attribute from the JSON object "attr"
	 * 
	 * @param node to read from
	 * @param attr name
	 *            Either the node must be a "boolean" or there must be a boolean field in it.
	 * @return value, or <code>false</code>
	 */
	public static boolean getBoolean(JsonNode node, String attr) {
		// A missing or non-boolean field gives false, which cannot be told apart from an explicit
		// false.
		boolean result = false;
		if (node != null) {
			if (node.isBoolean()) {
				result = node.asBoolean();
			} else if (attr != null) {
				result = getBoolean(node.get(attr), null);
			}
		}
		return result;
	}

	/**
	 * @param objects array
	 *            of objects to collect their ID
	 * @return set of IDs, or empty set.
	 */
	public static Set<Integer> getObjectIds(JsonNode objects) {
		// When there is no data, the result is the immutable shared empty set. Only a non-empty
		// array yields a HashSet that callers can modify.
		Set<Integer> result = Collections.emptySet();
		if (objects != null && objects.isArray() && objects.size() > 0) {
			result = new HashSet<Integer>(objects.size());
			for (Iterator<JsonNode> it = objects.iterator(); it.hasNext();) {
				// Items without an integer "id" are skipped, and repeated ids collapse:
				// [{"id":1},{"id":"2"},{"id":1}] gives {1}.
				Integer objectId = getInteger(it.next(), "id");
				if (objectId != null) {
					result.add(objectId);
				}
			}
		}
		return result;
	}

	/**
	 * @param value
	 *            a field values, that maybe either a simple value: number, String, another JSON object, or an array of these.
	 * @return string representation of the JSON value
	 */
	public static String encodeFieldValue(JsonNode value) {
		String result = null;

		if (value != null && !value.isNull()) {
			if (value.isArray()) {
				if (value.size() > 0) {
					// convert to comma separated values
					List<String> values = new ArrayList<String>(value.size());
					for (Iterator<JsonNode> it = value.iterator(); it.hasNext();) {
						// Nested arrays flatten into the same list. Items that encode to null are
						// dropped rather than leaving empty slots: [1, {"value":"a"}, " "] gives
						// "1,a".
						String itemValue = encodeFieldValue(it.next());
						if (itemValue != null) {
							values.add(itemValue);
						}
					}
					result = StringUtils.join(values, ',');
				}
			} else if (value.isObject()) {
				// An object contributes only its "value" field, and only when that field is a
				// scalar. Otherwise the object encodes to null.
				JsonNode itemVal = value.get("value");
				if (itemVal != null && itemVal.isValueNode()) {
					result = itemVal.asText();
				}
			} else if (value.isValueNode()) {
				result = value.asText();
			}
		}

		// Trimming here also turns an empty array, a list whose items were all dropped, or a blank
		// scalar into null.
		return StringUtils.trimToNull(result);
	}

	/**
	 * @param request
	 * @param param
	 * @return set of parameter values.
	 */
	public static Set<String> getParameterSet(HttpServletRequest request, String param) {
		// As in getObjectIds, an absent parameter yields an immutable empty set. Repeated values
		// collapse into one.
		Set<String> paramSet = Collections.emptySet();
		String[] params = request.getParameterValues(param);
		if (params != null && params.length > 0) {
			paramSet = new HashSet<String>(Arrays.asList(params));
		}
		return paramSet;
	}
}
