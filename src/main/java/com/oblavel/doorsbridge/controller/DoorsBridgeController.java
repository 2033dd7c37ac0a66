/*
 * Exposes a DOORS bridge as JSON endpoints in Spring MVC. Every handler except GET /server first
 * calls getService, which turns the request's basic authentication header into a DoorsBridge
 * session through the injected manager, then hands the parsed parameters to that session and
 * returns its result. When a request asks for async work with an http(s) callback, a WebHook is
 * passed along as the consumer that later posts the JSON result to that URL. Build properties are
 * loaded once when the class is initialised and are shared by the startup log line and GET
 * /server. Attachments are read through the manager and streamed back, but only after the path
 * passes a check for ".." segments.
 */
package com.oblavel.doorsbridge.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.security.AuthenticationRequiredException;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.manager.DoorsBridgeManager;
import com.oblavel.doorsbridge.util.Encoder;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

   /**
    * An object that posts a JSON object to a web hook URL.
    */
   public static class WebHook extends RestHttpClient implements Consumer<JsonNode> {

      /**
       * Module and baseline serve only to build the log text in toString(JsonNode); callback is
       * the only value used to send the result.
       */
      private String module;
      private String baseline;
      private URI callback;

      /**
       * No RemoteConnection is given to the base client, so the post is built from the callback
       * URI alone; a malformed callback string throws URISyntaxException here.
       */
      public WebHook(String module, String baseline, String callback) throws URISyntaxException {
         super((RemoteConnection) null);
         this.module = module;
         this.baseline = baseline;
         this.callback = new URI(callback);
      }

      /**
       * Create an instance of the web hook, or null if the request is not async or has no http callback.
       */
      public static WebHook of(String module, String baseline, Boolean async, String callback) throws URISyntaxException {
         if (Boolean.TRUE.equals(async) && StringUtils.startsWith(callback, "http")) {
            return new WebHook(module, baseline, callback);
         }
         return null;
      }

      @Override
      public String toString() {
         return toString(null);
      }

      public String toString(JsonNode result) {
         StringBuilder buf = new StringBuilder(128);
         buf.append("Post objects from ");
         if (StringUtils.isBlank(baseline)) {
            buf.append("current revision");
         } else {
            buf.append("baseline \"").append(baseline).append("\"");
         }
         buf.append(" of module \"").append(module).append("\"");
         String request = DoorsBridgeController.getString(result, "request");
         if (request != null) {
            buf.append(" for request ").append(request);
         }
         buf.append(" to web hook: ").append(callback);
         return buf.toString();
      }

      @Override
      public void accept(JsonNode result) {
         // The action text is logged before the post, so an attempt shows in the log even when the
         // post itself hangs or fails.
         String action = toString(result);
         logger.info(action);
         // Every Throwable is caught and logged, so a failing callback never throws back into
         // whatever invokes this consumer. The reply body is only formatted when debug logging is
         // on.
         try {
            JsonNode response = postForObject(callback, result, JsonNode.class);
            if (logger.isDebugEnabled()) {
               logger.debug(new StringBuilder("Response to ").append(action).append(": ").append(response).toString());
            }
         } catch (Throwable ex) {
            logger.error(new StringBuilder(action).append(" failed").toString(), ex);
         }
      }
   }

   /**
    * Application logger.
    */
   public static final Logger logger = LogManager.getLogger(DoorsBridgeController.class);

   /**
    * Build properties for GET /server.
    */
   public static final Properties buildInfo = new Properties();

   /**
    * Load the build properties for GET /server.
    */
   static {
      // If the resource is missing, getResourceAsStream returns null and Properties.load throws.
      // The catch logs that failure and leaves buildInfo empty, so readers fall back to their
      // defaults, such as "unknown" and "0".
      try {
         InputStream in = DoorsBridgeController.class.getResourceAsStream("/db-build.properties");
         try {
            buildInfo.load(in);
         } finally {
            IOUtils.closeQuietly(in);
         }
      } catch (Throwable ex) {
         logger.error("Could not load \"db-build.properties\"", ex);
      }
   }

   /* request parameter names */
   public static final String RECURSIVELY = "recursively";

   public static final String LIMIT = "limit";

   public static final String MODIFIED_AFTER = "modifiedAfter";

   /**
    * Used both to open authenticated DoorsBridge sessions and to read attachment files directly.
    */
   @Autowired
   private DoorsBridgeManager doorsBridgeManager;

   @Override
   protected Logger getLogger() {
      return logger;
   }

   /**
    * Runs once after injection and only logs build info and the OS user; nothing else depends on
    * it.
    */
   @PostConstruct
   public void startup() {
      logger.info(new StringBuilder("DoorsBridge").append(' ').append(buildInfo.getProperty("version", "unknown"))
            .append(", build #").append(buildInfo.getProperty("build.no", "unknown")).append(", build date: ")
            .append(buildInfo.getProperty("build.date", "unknown")).append(", started by ")
            .append(System.getProperty("user.name")).toString());
   }

   /**
    * Connect to DOORS with the basic authentication credentials of the request.
    */
   public DoorsBridge getService(HttpServletRequest request) throws Exception {
      // The header may be absent. A LoginException is rethrown as AuthenticationRequiredException
      // with the original kept as cause, and the cast is needed because initCause returns
      // Throwable. Any other exception propagates unchanged.
      try {
         return doorsBridgeManager.connect(RemoteConnection.fromBasicAuthentication(request.getHeader("Authorization")));
      } catch (LoginException ex) {
         throw (AuthenticationRequiredException) new AuthenticationRequiredException(ex.getMessage()).initCause(ex);
      }
   }

   @RequestMapping(value = "/server", method = RequestMethod.GET)
   @ResponseView
   public Map<String, Object> getServer(HttpServletRequest request) throws Exception {
      // The LinkedHashMap keeps the JSON key order as version, build, time.
      Map<String, Object> result = new LinkedHashMap<String, Object>(4);
      result.put("version", buildInfo.getProperty("version", "unknown"));
      // The default "0" covers a missing property, but a non-numeric build.no makes
      // Integer.valueOf throw NumberFormatException.
      result.put("build", Integer.valueOf(buildInfo.getProperty("build.no", "0")));
      result.put("time", Long.valueOf(System.currentTimeMillis()));
      return result;
   }

   @RequestMapping(value = "/projects", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getProjects(HttpServletRequest request, @RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
   @RequestParam(value = "baselineSets", required = false) Boolean baselineSets) throws Exception {
      // Boolean.TRUE.equals maps an absent or null flag to false, and the other handlers do the
      // same.
      return getService(request).getProjects(Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
   }

   @RequestMapping(value = "/hierarchy", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getHierarchy(HttpServletRequest request, @RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
   @RequestParam(value = "baselineSets", required = false) Boolean baselineSets) throws Exception {
      return getService(request).getHierarchy(Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
   }

   @RequestMapping(value = "/node/{parent}/children", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getChildren(HttpServletRequest request, @PathVariable("parent") String parent,
         @RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
         @RequestParam(value = "baselineSets", required = false) Boolean baselineSets) throws Exception {
      return getService(request).getChildren(parent, Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
   }

   @RequestMapping(value = "/node/{nodeId}", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getNode(HttpServletRequest request, @PathVariable("nodeId") String nodeId,
         @RequestParam(value = RECURSIVELY, required = false) Boolean recursively,
         @RequestParam(value = "baselineSets", required = false) Boolean baselineSets) throws Exception {
      return getService(request).getNode(nodeId, Boolean.TRUE.equals(recursively), Boolean.TRUE.equals(baselineSets));
   }

   @RequestMapping(value = "/folder/{folderId}/baselineSets", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getBaselineSets(HttpServletRequest request, @PathVariable("folderId") String folderId,
         @RequestParam(value = "baselines", required = false) Boolean baselines) throws Exception {
      return getService(request).getBaselineSets(folderId, Boolean.TRUE.equals(baselines));
   }

   @RequestMapping(value = "/folder/{folderId}/baselineSet/{name}", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getBaselineSetDefinition(HttpServletRequest request, @PathVariable("folderId") String folderId,
         @PathVariable("name") String name, @RequestParam(value = "baselines", required = false) Boolean baselines) throws Exception {
      // A null id is passed to ask for the set definition rather than a specific instance. Here an
      // absent baselines flag means false.
      return getService(request).getBaselineSet(folderId, name, null, Boolean.TRUE.equals(baselines));
   }

   @RequestMapping(value = "/folder/{folderId}/baselineSet/{name}/{id}", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getBaselineSet(HttpServletRequest request, @PathVariable("folderId") String folderId,
         @PathVariable("name") String name, @PathVariable("id") String id,
         @RequestParam(value = "baselines", required = false) Boolean baselines) throws Exception {
      // Unlike the definition endpoint, an absent baselines flag means true, and only an explicit
      // false turns it off: null gives true, false gives false.
      return getService(request).getBaselineSet(folderId, name, id, !Boolean.FALSE.equals(baselines));
   }

   @RequestMapping(value = "/module/{module}/attributes", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getAttributes(HttpServletRequest request, @PathVariable("module") String module,
         @RequestParam(value = "baseline", required = false) String baseline,
         @RequestParam(value = "async", required = false) Boolean async,
         @RequestParam(value = "callback", required = false) String callback) throws Exception {
      // The session is obtained before the arguments are evaluated, so a malformed callback URI is
      // only rejected after authentication succeeds. With async=true and no http callback, async
      // is still passed as true but the consumer is null.
      return getService(request).getAttributes(module, baseline, Boolean.TRUE.equals(async),
            WebHook.of(module, baseline, async, callback));
   }

   @RequestMapping(value = "/module/{module}/baselines", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getBaselines(HttpServletRequest request, @PathVariable("module") String module,
         @RequestParam(value = "async", required = false) Boolean async,
         @RequestParam(value = "callback", required = false) String callback) throws Exception {
      // Baselines belong to the module rather than to a baseline, so the webhook gets a null
      // baseline and its log text reads "current revision".
      return getService(request).getBaselines(module, Boolean.TRUE.equals(async), WebHook.of(module, null, async, callback));
   }

   @RequestMapping(value = "/module/{module}/objects", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getObjects(HttpServletRequest request, @PathVariable("module") String module,
         @RequestParam(value = "baseline", required = false) String baseline,
         @RequestParam(value = "attributes", required = false) String attributes,
         @RequestParam(value = "links", required = false) String links,
         @RequestParam(value = LIMIT, required = false) Integer limit, @RequestParam(value = "async", required = false) Boolean async,
         @RequestParam(value = "callback", required = false) String callback, @RequestParam(value = MODIFIED_AFTER, required = false)
         @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date modifiedAfter) throws Exception {
      // The attribute and link parameters are strings decoded by Encoder. modifiedAfter must match
      // "yyyy-MM-dd HH:mm:ss", and a value that does not match fails binding before this method
      // runs.
      return getService(request).getObjects(module, baseline, Encoder.decodeNames(attributes), Encoder.decodeLinks(links), limit,
            modifiedAfter, Boolean.TRUE.equals(async), WebHook.of(module, baseline, async, callback));
   }

   @RequestMapping(value = "/module/{module}/objects", method = RequestMethod.POST)
   @ResponseView
   public JsonNode getObjects(HttpServletRequest request, @PathVariable("module") String module, @RequestBody JsonNode body)
         throws Exception {
      // Each option keeps its default when the body is null or not a JSON object, so such a body
      // asks for the current revision with no filters, synchronously.
      String baseline = null;
      Set<String> attributes = null;
      Map<String, ? extends Collection<String>> links = null;
      Date modifiedAfter = null;
      boolean async = false;
      WebHook callback = null;
      if (body != null && body.isObject()) {
         baseline = getString(body, "baseline", false);
         attributes = Encoder.decodeNames(body.get("attributes"));
         links = Encoder.decodeLinks(body.get("links"));
         modifiedAfter = castJSON(body.get(MODIFIED_AFTER), Date.class);
         async = getBoolean(body, "async");
         String url = getString(body, "callback");
         // Builds the webhook directly, using the same async plus http prefix rule as WebHook.of.
         if (async && StringUtils.startsWith(url, "http")) {
            callback = new WebHook(module, baseline, url);
         }
      }
      // limit is read from the body even outside the object branch, so any null or non-object
      // handling is left to getInteger.
      return getService(request).getObjects(module, baseline, attributes, links, getInteger(body, LIMIT), modifiedAfter, async, callback);
   }

   @RequestMapping(value = "/attachment/**", method = RequestMethod.GET)
   @ResponseView
   public void getAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The session is discarded. The call only forces credential checking before any file is
      // served.
      getService(request);
      String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
      String reqPath = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
      String path = new AntPathMatcher().extractPathWithinPattern(pattern, reqPath);
      // Rejected paths get a 400 response and the manager is never asked for the file.
      if (!staysWithinBase(path)) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }
      InputStream is = doorsBridgeManager.getFileInputStream(path);
      try {
         // The filename is the text after the last "/". A path with no "/", such as "b.png", gives
         // an empty name, because substringAfterLast returns "" when the separator is absent.
         String filename = StringUtils.substringAfterLast(path, "/");
         response.setHeader("Content-type", request.getServletContext().getMimeType(filename));
         response.setHeader("Content-disposition", new StringBuilder("attachment; filename=\"").append(filename).append('"').toString());
         // copyLarge streams in chunks, so large attachments are not held fully in memory. The
         // finally block closes the input even if the client disconnects mid-copy.
         IOUtils.copyLarge(is, response.getOutputStream());
      } finally {
         IOUtils.closeQuietly(is);
      }
   }

   /**
    * Check that a relative attachment path does not step out of its base folder.
    */
   private static boolean staysWithinBase(String path) {
      // Splits on either separator character and drops empty segments: "a/../b" gives [a, .., b]
      // and returns false, "a\\..\\b" is also rejected, and "a/..b" passes. Trimming also catches
      // " .. ". A null path makes split return null, which counts as staying within the base.
      String[] segments = StringUtils.split(path, "/\\");
      if (segments != null) {
         for (String segment : segments) {
            if ("..".equals(segment.trim())) {
               return false;
            }
         }
      }
      return true;
   }

   @RequestMapping(value = "/module/{module}/lock", method = RequestMethod.POST)
   @ResponseView
   public JsonNode lockModule(HttpServletRequest request, @PathVariable("module") String module, @RequestBody JsonNode body)
         throws Exception {
      Set<String> attributes = null;
      Map<String, ? extends Collection<String>> links = null;
      Date modifiedAfter = null;
      String linkUrl = null;
      List<Integer> itemIds = null;
      boolean async = false;
      WebHook callback = null;
      // A missing or non-object body leaves every option null or false, which still results in a
      // lock request with no filters and no item links.
      if (body != null && body.isObject()) {
         attributes = Encoder.decodeNames(body.get("attributes"));
         links = Encoder.decodeLinks(body.get("links"));
         modifiedAfter = castJSON(body.get(MODIFIED_AFTER), Date.class);
         async = getBoolean(body, "async");
         String url = getString(body, "callback");
         if (async && StringUtils.startsWith(url, "http")) {
            callback = new WebHook(module, null, url);
         }
         JsonNode itemIdsNode = body.get("itemIds");
         // linkUrl and itemIds are read only for a non-empty array. An empty array, a missing
         // field or a non-array value leaves both null.
         if (itemIdsNode != null && itemIdsNode.isArray() && itemIdsNode.size() > 0) {
            linkUrl = getString(body, "linkUrl");
            itemIds = new ArrayList<Integer>(itemIdsNode.size());
            for (JsonNode itemIdNode : itemIdsNode) {
               // Each element is converted on its own through getInteger with no field name, so
               // the list keeps the array's order and length.
               itemIds.add(getInteger(itemIdNode, null));
            }
         }
      }
      return getService(request).lockModule(module, attributes, links, modifiedAfter, linkUrl, itemIds, async, callback);
   }

   @RequestMapping(value = "/module/{module}/lock", method = RequestMethod.DELETE)
   @ResponseView
   public void unlockModule(HttpServletRequest request, @PathVariable("module") String module) throws Exception {
      // Returns no body. Success is signalled only by the absence of an exception.
      getService(request).unlockModule(module);
   }

   @RequestMapping(value = "/request/{id}/status", method = RequestMethod.GET)
   @ResponseView
   public JsonNode getRequestStatus(HttpServletRequest request, @PathVariable("id") String id) throws Exception {
      // The id is passed through unchanged, and the session decides how unknown ids are reported.
      return getService(request).getRequestStatus(id);
   }

}
