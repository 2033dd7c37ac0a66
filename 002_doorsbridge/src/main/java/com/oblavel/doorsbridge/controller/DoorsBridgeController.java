/*
 * Exposes the bridge as Spring MVC endpoints whose paths match the URLs DoorsBridgeRestClient
 * requests. Most handlers first call getService, which builds a RemoteConnection from the
 * request's Basic Authorization header and asks DoorsBridgeManager for a connected DoorsBridge.
 * They then turn optional parameters into plain values and forward them. Build data is loaded once
 * from "db-build.properties" in a static block, logged at startup and reported by "/server"
 * together with the current time, which the REST client uses to derive its clock shift.
 * Attachments are copied straight into the HTTP response.
 */
package com.oblavel.doorsbridge.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.security.AuthenticationRequiredException;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;
import com.oblavel.doorsbridge.util.Encoder;

import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.HandlerMapping;

@Controller
public class DoorsBridgeController extends AbstractJsonController {

	public static final Logger logger = Logger.getLogger(DoorsBridgeController.class);
	/**
	 * Filled by the static block below; if loading fails it stays empty and every getProperty
	 * default ("unknown", "0") applies.
	 */
	public static final Properties buildInfo = new Properties();

	public static final String RECURSIVELY = "recursively";
	public static final String LIMIT = "limit";
	public static final String MODIFIED_AFTER = "modifiedAfter";

	static {
		try {
			// A missing resource gives a null stream, so load fails; the catch below logs this
			// without stopping class initialization.
			InputStream in = DoorsBridgeController.class.getResourceAsStream("/db-build.properties");
			try {
				buildInfo.load(in);
			}
			finally {
				IOUtils.closeQuietly(in);
			}
		}
		catch (Throwable ex) {
			logger.error("Could not load \"db-build.properties\"", ex);
		}
	}


	@Autowired
	private DoorsBridgeManager doorsBridgeManager;


	protected Logger getLogger() {
		return logger;
	}

	@PostConstruct
	public void startup() {
		// Logs version, build number and build date from buildInfo, plus the OS user running the
		// JVM.
		logger.info("DoorsBridge " + buildInfo.getProperty("version", "unknown") + 
				", build #" + buildInfo.getProperty("build.no", "unknown") +
				", build date: " + buildInfo.getProperty("build.date", "unknown") +
				", started by " + System.getProperty("user.name"));
	}


	/**
	 * Reads the Authorization header on every call, so each handler that calls this needs Basic
	 * credentials. A LoginException from the manager is rethrown as
	 * AuthenticationRequiredException, with the original kept as cause.
	 */
	public DoorsBridge getService(HttpServletRequest request) throws Exception {
		try {
			return doorsBridgeManager.connect(
					RemoteConnection.fromBasicAuthentication(request.getHeader("Authorization")));
		}
		catch (LoginException ex) {
			// initCause returns Throwable, hence the cast back before throwing.
			throw (AuthenticationRequiredException) new AuthenticationRequiredException(ex.getMessage()).initCause(ex);
		}
	}

	@RequestMapping(value = "/server", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getServer(
			HttpServletRequest request) throws Exception {
		// LinkedHashMap keeps the JSON keys in the order version, build, time.
		Map<String, Object> result = new LinkedHashMap<>(4);
		result.put("version", buildInfo.getProperty("version", "unknown"));
		// "build.no" must be integer text; any other value makes Integer.valueOf throw and fails
		// this request.
		result.put("build", Integer.valueOf(buildInfo.getProperty("build.no", "0")));
		// Local milliseconds; no getService call is made here, so no bridge connection is opened.
		// The client compares this value with its own clock to set its time shift.
		result.put("time", System.currentTimeMillis());

		return result;
	}

	@RequestMapping(value = "/projects", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getProjects(
			HttpServletRequest request,
			@RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
			@RequestParam(value = DoorsBridge.BASELINE_SETS, required = false) Boolean baselineSets) throws Exception {
		// Boolean.TRUE.equals maps an absent (null) or false parameter to false; only an explicit
		// true enables a flag. The following handlers use the same pattern.
		return getService(request).getProjects(Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
	}

	@RequestMapping(value = "/hierarchy", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getHierarchy(
			HttpServletRequest request,
			@RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
			@RequestParam(value = DoorsBridge.BASELINE_SETS, required = false) Boolean baselineSets) throws Exception {
		return getService(request).getHierarchy(Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
	}

	@RequestMapping(value = "/node/{parent}/children", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getChildren(
			HttpServletRequest request,
			@PathVariable("parent") String parent,
			@RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
			@RequestParam(value = DoorsBridge.BASELINE_SETS, required = false) Boolean baselineSets) throws Exception {
		return getService(request).getChildren(parent, Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
	}

	@RequestMapping(value = "/node/{nodeId}", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getNode(
			HttpServletRequest request,
			@PathVariable("nodeId") String nodeId,
			@RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
			@RequestParam(value = DoorsBridge.BASELINE_SETS, required = false) Boolean baselineSets) throws Exception {
		return getService(request).getNode(nodeId, Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
	}

	@RequestMapping(value = "/folder/{folderId}/baselineSets", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getBaselineSets(
			HttpServletRequest request,
			@PathVariable("folderId") String folderId,
			@RequestParam(value = DoorsBridge.BASELINES, required = false) Boolean baselines) throws Exception {
		return getService(request).getBaselineSets(folderId, Boolean.TRUE.equals(baselines));
	}

	@RequestMapping(value = "/folder/{folderId}/baselineSet/{name}", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getBaselineSetDefinition(
			HttpServletRequest request,
			@PathVariable("folderId") String folderId, 
			@PathVariable("name") String name,
			@RequestParam(value = DoorsBridge.BASELINES, required = false) Boolean baselines) throws Exception {
		// Passes a null version, so the baseline set's current state is read; baselines defaults
		// to false here.
		return getService(request).getBaselineSet(folderId, name, null, Boolean.TRUE.equals(baselines));
	}

	@RequestMapping(value = "/folder/{folderId}/baselineSet/{name}/{id}", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getBaselineSet(
			HttpServletRequest request,
			@PathVariable("folderId") String folderId, 
			@PathVariable("name") String name,
			@PathVariable("id") String id,
			@RequestParam(value = DoorsBridge.BASELINES, required = false) Boolean baselines) throws Exception {
		// Here baselines defaults to true: only an explicit false turns it off, since
		// !Boolean.FALSE.equals(null) is true.
		return getService(request).getBaselineSet(folderId, name, id, !Boolean.FALSE.equals(baselines));
	}

	@RequestMapping(value = "/module/{module}/attributes", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getAttributes(
			HttpServletRequest request,
			@PathVariable("module") String module,
			@RequestParam(value = DoorsBridge.BASELINE, required = false) String baseline) throws Exception {
		return getService(request).getAttributes(module, baseline);
	}

	@RequestMapping(value = "/module/{module}/baselines", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getBaselines(
			HttpServletRequest request,
			@PathVariable("module") String module) throws Exception {
		return getService(request).getBaselines(module);
	}

	@RequestMapping(value = "/module/{module}/objects", method = RequestMethod.GET)
	@ResponseView
	public JsonNode getObjects(
			HttpServletRequest request,
			@PathVariable("module") String module,
			@RequestParam(value = DoorsBridge.BASELINE, required = false) String baseline,
			@RequestParam(value = DoorsBridge.ATTRIBUTES, required = false) String attributes,
			@RequestParam(value = DoorsBridge.LINKS, required = false) String links,
			@RequestParam(value = LIMIT, required = false) Integer limit,
			@RequestParam(value = MODIFIED_AFTER, required = false)
			@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date modifiedAfter) throws Exception {
		// Attributes and links arrive as encoded query strings that Encoder turns into the
		// collection and map the bridge expects. modifiedAfter must match the year-month-day
		// hour:minute:second pattern.
		return getService(request).getObjects(
				module,
				baseline,
				Encoder.decodeNames(attributes),
				Encoder.decodeLinks(links),
				limit,
				modifiedAfter);
	}

	@RequestMapping(value = "/module/{module}/objects", method = RequestMethod.POST)
	@ResponseView
	public JsonNode getObjects(
			HttpServletRequest request,
			@PathVariable("module") String module,
			@RequestBody JsonNode body) throws Exception {
		// Same inputs as the GET handler, read from the JSON body by field name; for a missing
		// field, body.get gives null to Encoder and castJSON.
		return getService(request).getObjects(
				module,
				getString(body, DoorsBridge.BASELINE),
				Encoder.decodeNames(body.get(DoorsBridge.ATTRIBUTES)),
				Encoder.decodeLinks(body.get(DoorsBridge.LINKS)),
				getInteger(body, LIMIT),
				castJSON(body.get(MODIFIED_AFTER), Date.class));
	}

	@RequestMapping(value = "/attachment/**", method = RequestMethod.GET)
	@ResponseView
	public void getAttachment(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Called only for its credential check; the result is unused because the stream comes from
		// the manager.
		getService(request);
		
		String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE); 
		String reqPath = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		String path = new AntPathMatcher().extractPathWithinPattern(pattern, reqPath);
		InputStream is = doorsBridgeManager.getFileInputStream(path);
		try {
			// The last segment, "42" in that example, is the download file name and the key for
			// the MIME lookup; getMimeType returns null for an unknown extension.
			String filename = StringUtils.substringAfterLast(path, "/");
			
			response.setHeader("Content-type", request.getServletContext().getMimeType(filename));
			response.setHeader("Content-disposition", "attachment; filename=" + filename);
	
			// Streams in chunks rather than loading the whole file; the finally block closes the
			// input even when copying fails.
			IOUtils.copyLarge(is, response.getOutputStream());
		}
		finally {
			IOUtils.closeQuietly(is);
		}
	}

}
