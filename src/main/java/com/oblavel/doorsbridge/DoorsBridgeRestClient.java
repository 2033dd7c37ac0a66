/*
 * Implements the DOORS bridge interface as REST calls on the inherited RestHttpClient helpers
 * (getForObject, postForObject, execute, delete), mapping each operation to one server path. The
 * constructor asks the server once for its clock and stores the offset in timeShift. Outgoing
 * dates are moved onto the DOORS clock by getServerDate, and incoming second-based timestamps are
 * moved back by getDate. Read methods return null for a blank module, node or folder id without
 * sending a request, while lock, unlock and status lookups reject blank ids with
 * IllegalArgumentException. Async requests with a callback are refused; async without a callback
 * is passed on as a plain flag.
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
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

/**
 * Default HTTP REST client bridge to a DOORS bridge server
 */
public class DoorsBridgeRestClient extends RestHttpClient implements DoorsBridge {

	/**
	 * Milliseconds by which the DOORS clock runs ahead of the local clock. It is set only in the
	 * constructor and stays zero if the server reports no numeric time or the gap is under 100 ms.
	 */
	private long timeShift;

	/**
	 * Constructing a client performs a network request. Example: a server time of 1000500 against
	 * a local 1000000 gives a shift of 500, while a gap of 80 is reset to 0.
	 */
	public DoorsBridgeRestClient(RemoteConnection server) {
		super(server);

		// query the current time of the DOORS server and figure out the clock difference (ignored if below 100 ms)
		JsonNode bridge = getForObject("/server", JsonNode.class);
		if (bridge != null && bridge.isObject()) {
			JsonNode time = bridge.get("time");
			if (time != null && time.isNumber()) {
				timeShift = time.asLong() - System.currentTimeMillis();
				if (Math.abs(timeShift) < 100L) {
					timeShift = 0L;
				}
			}
		}
	}

	/**
	 * Returns (DOORS server time - Codebeamer server time) time difference.
	 */
	public long getTimeShift() {
		return timeShift;
	}

	/**
	 * Converts a local timestamp to DOORS clock time, so with a shift of 500 the value 10000
	 * becomes 10500. The date must not be null.
	 */
	public long getServerTime(Date date) {
		return date.getTime() + timeShift;
	}

	/**
	 * Returns the same instance when the date is null or no shift is known, so only a real offset
	 * allocates a new Date.
	 */
	public Date getServerDate(Date date) {
		if (date != null && timeShift != 0) {
			date = new Date(getServerTime(date));
		}
		return date;
	}

	/**
	 * Reads only one level deep: a non-numeric node with a field recurses with a null field. A
	 * missing field, or a non-numeric node without a field, yields null.
	 */
	@Override
	public Date getDate(JsonNode node, String field) {
		Date result = null;
		if (node != null) {
			if (node.isNumber()) {
				// date is in seconds!!
				result = new Date(node.asLong() * 1000 - timeShift);
			} else if (field != null) {
				result = getDate(node.get(field), null);
			}
		}
		return result;
	}

	@Override
	public JsonNode getProjects(final boolean recursively, final boolean baselineSets) throws Exception {
		return getForObject("/projects?recursively={recursively}&baselineSets={baselineSets}", JsonNode.class, recursively, baselineSets);
	}

	@Override
	public JsonNode getHierarchy(boolean recursively, boolean baselineSets) {
		return getForObject("/hierarchy?recursively={recursively}&baselineSets={baselineSets}", JsonNode.class, recursively, baselineSets);
	}

	@Override
	public JsonNode getChildren(String parent, boolean recursively, boolean baselineSets) throws Exception {
		JsonNode result = null;
		// A blank parent returns null without contacting the server.
		if(StringUtils.isNotBlank(parent)) {
			result = getForObject("/node/{parent}/children?recursively={recursively}&baselineSets={baselineSets}", JsonNode.class, parent, recursively, baselineSets);
		}
		return result;
	}

	@Override
	public JsonNode getNode(String node, boolean recursively, boolean baselineSets) throws Exception {
		JsonNode result = null;
		if(StringUtils.isNotBlank(node)) {
			result = getForObject("/node/{node}?recursively={recursively}&baselineSets={baselineSets}", JsonNode.class, node, recursively, baselineSets);
		}
		return result;
	}

	@Override
	public JsonNode getBaselineSets(String folderId, boolean baselines) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(folderId)) {
			result = getForObject("/folder/{folderId}/baselineSets?baselines={baselines}", JsonNode.class, folderId, baselines);
		}
		return result;
	}

	@Override
	public JsonNode getBaselineSet(String folderId, String name, String id, boolean baselines) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(folderId) && StringUtils.isNotBlank(name)) {
			// A given id selects the more specific path; otherwise the set is looked up by name
			// alone.
			if (StringUtils.isNotBlank(id)) {
				result = getForObject("/folder/{folderId}/baselineSet/{name}/{id}?baselines={baselines}", JsonNode.class, folderId, name, id, baselines);
			} else {
				result = getForObject("/folder/{folderId}/baselineSet/{name}?baselines={baselines}", JsonNode.class, folderId, name, baselines);
			}
		}
		return result;
	}

	@Override
	public JsonNode getAttributes(String module, String baseline, boolean async, final Consumer<JsonNode> callback) throws Exception {
		JsonNode result = null;
		// Rejected before any request is sent; async without a callback is forwarded as a query
		// flag.
		if (async && callback != null) {
			throw new UnsupportedOperationException("This default DoorsBridgeClient implementation does not support asynchronous callbacks");
		}
		if (StringUtils.isNotBlank(module)) {
			if(StringUtils.isNotBlank(baseline)) {
				result = getForObject("/module/{module}/attributes?baseline={baseline}&async={async}", JsonNode.class, module, baseline, async);
			} else {
				result = getForObject("/module/{module}/attributes?async={async}", JsonNode.class, module, async);
			}
		}
		return result;
	}

	@Override
	public JsonNode getBaselines(String module, boolean async, final Consumer<JsonNode> callback) throws Exception {
		JsonNode result = null;
		if (async && callback != null) {
			throw new UnsupportedOperationException("This default DoorsBridgeClient implementation does not support asynchronous callbacks");
		}
		if (StringUtils.isNotBlank(module)) {
			result = getForObject("/module/{module}/baselines?async={async}", JsonNode.class, module, async);
		}
		return result;
	}

	@Override
	public JsonNode getObjects(
			String module, String baseline,
			Collection<String> attributes, Map<String, ? extends Collection<String>> links,
			Integer limit, Date modifiedAfter,
			boolean async,
			final Consumer<JsonNode> callback) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(module)) {
			// The map keys become the JSON field names of the POST body that the server receives.
			Map<String, Object> body = new HashMap<>(8);

			body.put("baseline", baseline);
			body.put("attributes", attributes);
			body.put("links", links);

			body.put("limit", limit);
			// Shifted onto the DOORS clock so the server compares modification times against its
			// own time.
			body.put("modifiedAfter", getServerDate(modifiedAfter));
			body.put("async", async);

			// Checked after the body is built but before the POST, so a rejected call never
			// reaches the server.
			if (async && callback != null) {
				throw new UnsupportedOperationException("This default DoorsBridgeClient implementation does not support asynchronous callbacks");
			}

			result = postForObject("/module/{module}/objects", body, JsonNode.class, module);
		}
		return result;
	}

	@Override
	public InputStream getAttachment(String path) throws Exception {
		// The path must have a '/' after its first character, as in "12/a.png" (pos 2); a null
		// path yields -1 and falls through to the IllegalArgumentException.
		int pos = StringUtils.lastIndexOf(path, '/');
		if (pos > 0) {
			File file = execute("/attachment/" + path, HttpMethod.GET, null, new RestFileExtractor());
			if (file != null) {
				// The downloaded file is wrapped with the DeleteOnClose close action, so callers
				// must close the returned stream.
				return new AutoClosingInputStream(file).setOnClose(AutoClosingInputStream.DeleteOnClose);
			} else {
				throw new FileNotFoundException(path);
			}
		}
		throw new IllegalArgumentException("\"" + path + "\" is not a valid attachment path");
	}

	@Override
	public JsonNode lockModule(
			String module, Collection<String> attributes, Map<String, ? extends Collection<String>> outlinks,
			Date modifiedAfter, String linkUrl, List<Integer> itemIds,
			boolean async, final Consumer<JsonNode> callback) throws Exception {
		JsonNode result = null;
		if (StringUtils.isNotBlank(module)) {
			Map<String, Object> body = new HashMap<>(8);
			body.put("attributes", attributes);
			body.put("links", outlinks);
			body.put("modifiedAfter", getServerDate(modifiedAfter));
			body.put("async", async);
			if (async && callback != null) {
				throw new UnsupportedOperationException("This default DoorsBridgeClient implementation does not support asynchronous callbacks");
			}
			// we have to transfer the object list to DOORS
			if(itemIds != null && itemIds.size() > 0) {
				if(StringUtils.isBlank(linkUrl)) {
					throw new IllegalArgumentException("Invalid link URL: " + linkUrl);
				}
				body.put("linkUrl", linkUrl);
				body.put("itemIds", itemIds);
			}
			result = postForObject("/module/{module}/lock", body, JsonNode.class, module);
		}
		return result;
	}

	@Override
	public void unlockModule(String module) throws Exception {
		// Unlike the read methods, a blank id throws here instead of returning quietly.
		if (StringUtils.isBlank(module)) {
			throw new IllegalArgumentException("Invalid module id: " + module);
		}
		delete("/module/{module}/lock", module);
	}

	@Override
	public JsonNode getRequestStatus(String request) throws Exception {
		if (StringUtils.isBlank(request)) {
			// The id is the request identifier returned by an earlier async call.
			throw new IllegalArgumentException("Invalid requrest id: " + request);
		}
		return getForObject("/request/{id}/status", JsonNode.class, request);
	}

}
