/*
 * Implements the bridge interface as an HTTP client. Each query method builds a relative URL from
 * its arguments and passes it to the inherited getForObject or postForObject, returning the parsed
 * JSON, or null without any request when a required id is blank. The constructor reads "/server"
 * once and keeps the gap between the server's "time" and the local clock. getDate takes that gap
 * off when turning server seconds into local dates, and getServerDate adds it to the date sent by
 * getObjects. Attachments are downloaded to a file and handed back as a stream over it.
 */
package com.oblavel.doorsbridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestFileExtractor;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

public class DoorsBridgeRestClient extends RestHttpClient implements DoorsBridge {

	/**
	 * Milliseconds to add to a local time to get server time; stays 0 when "/server" gives no
	 * numeric "time" or the clocks differ by less than 100 ms.
	 */
	private long timeShift;


	public DoorsBridgeRestClient(RemoteConnection gateway) {
		super(gateway);

		JsonNode bridge = getForObject("/server", JsonNode.class);
		if (bridge != null && bridge.isObject()) {
			JsonNode time = bridge.get("time");
			if (time != null && time.isNumber()) {
				// Example: server time 1,000,500 and local time 1,000,000 give a shift of 500; a
				// result of 60 or -99 is treated as jitter and reset to 0 below.
				timeShift = time.asLong() - System.currentTimeMillis();
				if (Math.abs(timeShift) < 100) {
					timeShift = 0L;
				}
			}
		}
	}

	public long getTimeShift() {
		return timeShift;
	}

	/**
	 * Local date to server milliseconds; date must not be null here, unlike getServerDate.
	 */
	public long getServerTime(Date date) {
		return date.getTime() + timeShift;
	}

	/**
	 * Returns the same instance for null or a zero shift, otherwise a new shifted Date.
	 */
	public Date getServerDate(Date date) {
		if (date != null && timeShift != 0) {
			date = new Date(getServerTime(date));
		}
		return date;
	}

	@Override
	public Date getDate(JsonNode parent, String name) {
		Date result = null;
		if (parent != null) {
			if (parent.isNumber()) {
				// Server seconds scaled to milliseconds, with the shift taken off as the inverse
				// of getServerTime: 100 s with a shift of 500 gives 99,500 ms.
				result = new Date(parent.asLong() * 1000 - timeShift);
			}
			else {
				if (name != null) {
					// Recurses with a null name, so the field itself must be numeric; a missing,
					// textual or object field yields null.
					result = getDate(parent.get(name), null);
				}
			}
		}

		return result;
	}

	@Override
	public JsonNode getProjects(boolean recursively, boolean baselineSets) throws Exception {
		return getForObject("/projects?recursively=" + recursively + "&baselineSets=" + baselineSets, JsonNode.class);
	}

	@Override
	public JsonNode getHierarchy(boolean recursively, boolean baselineSets) {
		return getForObject("/hierarchy?recursively=" + recursively + "&baselineSets=" + baselineSets, JsonNode.class);
	}

	@Override
	public JsonNode getChildren(String id, boolean recursively, boolean baselineSets) throws Exception {
		JsonNode result = null;
		// A blank id returns null instead of requesting "/node//children"; the other id-based
		// methods follow the same rule.
		if (StringUtils.isNotBlank(id)) {
			result = getForObject("/node/" + id + "/children?recursively=" + recursively + "&baselineSets=" + baselineSets, JsonNode.class);
		}
		return result;
	}

	@Override
	public JsonNode getNode(String id, boolean recursively, boolean baselineSets) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(id)) {
			result = getForObject("/node/" + id + "?recursively=" + recursively + "&baselineSets=" + baselineSets, JsonNode.class);
		}
		return result;
	}

	@Override
	public JsonNode getBaselineSets(String id, boolean baselines) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(id)) {
			result = getForObject("/folder/" + id + "/baselineSets?baselines=" + baselines, JsonNode.class);
		}

		return result;
	}

	@Override
	public JsonNode getBaselineSet(String id, String name, String version, boolean baselines) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {
			// A blank version drops the last path segment, which reads the baseline set's current
			// state.
			if (StringUtils.isNotBlank(version)) {
				result = getForObject("/folder/" + id + "/baselineSet/" + name + "/" + version + "?baselines=" + baselines, JsonNode.class);
			}
			else {
				result = getForObject("/folder/" + id + "/baselineSet/" + name + "?baselines=" + baselines, JsonNode.class);
			}
		}
		return result;
	}

	@Override
	public JsonNode getAttributes(String id, String baseline) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(id)) {
			// The baseline query parameter is added only when non-blank; otherwise the current
			// module state is read.
			String params = StringUtils.isNotBlank(baseline) ? "?baseline=" + baseline : "";
			result = getForObject("/module/" + id + "/attributes" + params, JsonNode.class);
		}
		return result;
	}

	@Override
	public JsonNode getBaselines(String id) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(id)) {
			result = getForObject("/module/" + id + "/baselines", JsonNode.class);
		}
		return result;
	}

	@Override
	public JsonNode getObjects(
			String id,
			String baseline,
			Collection<String> attributes,
			Map<String, ? extends Collection<String>> links,
			Integer limit,
			Date modifiedAfter) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(id)) {
			// Filters go in a JSON POST body; null arguments are put as null values, not left out.
			Map<String, Object> body = new HashMap<>(8);
			body.put("baseline", baseline);
			body.put("attributes", attributes);
			body.put("links", links);
			body.put("limit", limit);
			// Moved onto the server clock so the server compares it with its own modification
			// times.
			body.put("modifiedAfter", getServerDate(modifiedAfter));

			result = postForObject("/module/" + id + "/objects", body, JsonNode.class);
		}
		return result;
	}

	@Override
	public InputStream getAttachment(String path) throws Exception {
		// The path needs a slash after its first character, such as "f1/42"; "42", "/42" and null
		// are rejected.
		if (StringUtils.lastIndexOf(path, '/') > 0) {
			File file = execute("/attachment/" + path, HttpMethod.GET, null, new RestFileExtractor());
			// A download that gives no file is reported as FileNotFoundException naming the path.
			if (file != null) {
				return new AutoClosingInputStream(file, true);
			}
			throw new FileNotFoundException(path);
		}
		throw new IllegalArgumentException("\"" + path + "\" is not a valid attachment path");
	}
}
