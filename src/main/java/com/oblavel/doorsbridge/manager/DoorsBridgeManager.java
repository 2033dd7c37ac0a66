/*
 * Opens bridges to DOORS and manages the temporary folders that hold the results of DXL queries. A
 * server address starting with "http" gets a REST client; any other gets an inner DXL wrapper that
 * formats DXL function calls, runs each one on a connection borrowed from the injected pool, and
 * parses the JSON reply. Large queries write their JSON to a file inside a per-query folder.
 * processFile reads that file, inlines the users file, converts rich text attributes in parallel
 * on an 8-thread pool, and then registers the folder in tempDirCache so that attachments can later
 * be served by a "folder/file" path. Asynchronous requests run on a cached pool, and their status
 * is kept in the requests map under a random UUID. A daemon evictor thread deletes folders unused
 * for tempDirUnusedTimeout and drops request statuses that finished longer ago than the same
 * timeout.
 */
package com.oblavel.doorsbridge.manager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.doorsbridge.DoorsBridge;
import com.oblavel.doorsbridge.DoorsBridgeRestClient;
import com.oblavel.doorsbridge.dxl.DXLConnection;
import com.oblavel.doorsbridge.dxl.DXLConnectionPool;
import com.oblavel.doorsbridge.rtf.WikiFragment;
import com.oblavel.doorsbridge.util.Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.ServiceUnavailableException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Connects to DOORS and manages the temporary folders holding DXL query results.
 */
public class DoorsBridgeManager extends AbstractJsonController {

	/** The Log4j instance */
	public static final Logger logger = Logger.getLogger(DoorsBridgeManager.class);

	/**
	 * Holds metadata about the folder for the result of a DXL script.
	 */
	public static class TempDir {
		/**
		 * Set to null after a successful delete, so later remove calls do nothing.
		 */
		private File dir;
		/**
		 * Epoch milliseconds of the last touch; the evictor compares this against
		 * tempDirUnusedTimeout.
		 */
		private long lastAccess;

		public TempDir(File dir) {
			this.dir = dir;
			// Touching on creation gives a newly added folder a full timeout before it can be
			// evicted.
			touch();
		}

		public TempDir touch() {
			lastAccess = System.currentTimeMillis();
			return this;
		}

		public long getLastAccess() { return lastAccess; }

		/**
		 * Each lookup through getTempDir touches the folder, which extends its life. getLastAccess
		 * does not touch, so the evictor's checks do not keep a folder alive.
		 */
		public File getDir() {
			touch();
			return dir;
		}

		/**
		 * Returns true when there is nothing to delete (null or not a directory) as well as after
		 * a successful delete, so the evictor drops the cache entry. Returns false only when
		 * deletion throws; that entry then stays for another try on the next cycle.
		 */
		public boolean remove() {
			if (dir != null && dir.isDirectory()) {
				try {
					FileUtils.deleteDirectory(dir);

					if (logger.isInfoEnabled())
						logger.info("Deleted temporary module query folder: " + dir);

					dir = null;
				} catch (Throwable ex) {
					logger.warn("Could not delete temporary module query folder: " + dir, ex);
					return false;
				}
			}

			return true;
		}

		/**
		 * Deletes the folder, if it still exists, when the garbage collector finalizes the holder.
		 */
		@Override
		protected void finalize() throws Throwable {
			remove();
			super.finalize();
		}

		@Override
		public String toString() {
			return String.valueOf(dir);
		}
	}

	/**
	 * Thread pool for processing rich text fields from all connections
	 */
	private final ExecutorService backgroundTaskExecutor = Executors.newFixedThreadPool(8, new ThreadFactory() {

		// Numbers the worker threads RichTextConverter-1, RichTextConverter-2, and so on.
		private final AtomicLong threadNo = new AtomicLong(0);

		public Thread newThread(Runnable r) {
			Thread worker = new Thread(r, "RichTextConverter-" + threadNo.incrementAndGet());
			return worker;
		}
	});

	/** Time after which an unused working folder is deleted */
	private long tempDirUnusedTimeout = 5l * 60l * 1000l;
	/** Time interval at which working folders are checked for deletion */
	private long tempDirEvictorInterval = 1l * 60l * 1000l;

	/** Transient cache for working folders holding query results */
	private final HashMap<String, TempDir> tempDirCache = new HashMap<String, TempDir>();

	/** Thread responsible for deleting working folders */
	private Thread tempDirEvictor;

	/** JavaBean for connecting to DOORS via DXL using the file-based interface */
	private DXLConnectionPool dxlConnectionPool;

	/** Thread pool for the asynchronous requests */
	private final ExecutorService requestExecutor = Executors.newCachedThreadPool(new ThreadFactory() {

		// Numbers the request threads DoorsRequest-1, DoorsRequest-2, and so on.
		private final AtomicLong threadNo = new AtomicLong(0);

		public Thread newThread(Runnable r) {
			return new Thread(r, "DoorsRequest-" + threadNo.incrementAndGet());
		}
	});

	/** The status of each asynchronous request by its id, with the time it ended (0 while running) */
	private final Map<String, Pair<ObjectNode, Long>> requests = new ConcurrentHashMap<String, Pair<ObjectNode, Long>>();

	/**
	 * Wraps a connection to DOORS with the appropriate converters for dates and flags.
	 */
	public class DoorsBridgeDXLConnection implements DoorsBridge, DXLConnection {

		/** The user login information for connecting to DOORS */
		private RemoteConnection connection;

		/**
		 * The connection is also the key used to borrow and return pooled DXL connections.
		 */
		public DoorsBridgeDXLConnection(RemoteConnection connection) {
			this.connection = connection;
		}

		/**
		 * An int node is decoded directly. Otherwise the named child is read and passed back in
		 * with a null field, so only one level of nesting is followed. For example, {"modified":
		 * 123} with field "modified" decodes 123. A missing or non-int value gives null.
		 */
		public Date getDate(JsonNode node, String field) {
			Date result = null;

			if (node != null) {
				if (node.isInt())
					result = Encoder.decodeDate(node.asInt());
				else if (field != null)
					result = getDate(node.get(field), null);
			}

			return result;
		}

		/**
		 * The action text is only logged; the DXL call gets a 30-second timeout and both flags are
		 * formatted with %b.
		 */
		public JsonNode getProjects(boolean recursively, boolean baselineSets) throws Exception {
			StringBuilder action = new StringBuilder();

			action.append("Get projects");
			if (recursively)
				action.append(" recursively");

			return getJson(action.toString(), 30000, "jsonProjects(%b, %b)", recursively, baselineSets);
		}

		public JsonNode getHierarchy(boolean recursively, boolean baselineSets) throws Exception {
			StringBuilder action = new StringBuilder();

			action.append("Get ");
			action.append(recursively ? "full hierarchy (recursively)" : "top-level hierarchy nodes");

			return getJson(action.toString(), 30000, "jsonHierarchy(%b, %b)", recursively, baselineSets);
		}

		public JsonNode getChildren(String folder, boolean recursively, boolean baselineSets) throws Exception {
			StringBuilder action = new StringBuilder();

			action.append("Get ");
			action.append(recursively ? "descendants (recursively)" : "direct children");
			action.append(" of hierarchy node \"").append(folder).append("\"");

			// The folder name is placed as is inside a quoted DXL string literal.
			return getJson(action.toString(), 30000, "jsonItemsInFolder(\"%s\", %b, %b)", folder, recursively, baselineSets);
		}

		public JsonNode getNode(String folder, boolean recursively, boolean baselineSets) throws Exception {
			StringBuilder action = new StringBuilder();

			action.append("Get hierarchy node \"").append(folder).append("\"");
			if (recursively)
				action.append(" recursively");

			return getJson(action.toString(), 30000, "jsonItem(\"%s\", %b, %b)", folder, recursively, baselineSets);
		}

		public JsonNode getBaselineSets(String folder, boolean baselines) throws Exception {
			return getJson("Get baseline sets defined in project/folder \"" + folder + "\"", 30000, "jsonBaselineSets(\"%s\", %b)", folder,
										 baselines);
		}

		/**
		 * A blank id is passed as a bare DXL null instead of a quoted string. For example, folder
		 * "f", name "n", id "" gives jsonBaselineSet("f", "n", null, true).
		 */
		public JsonNode getBaselineSet(String folder, String name, String id, boolean baselines) throws Exception {
			return getJson("Get baseline set \"" + name + " - " + id + "\" in folder \"" + folder + "\"",
										 30000,
										 "jsonBaselineSet(\"%s\", \"%s\", %s, %b)",
										 folder,
										 name,
										 StringUtils.isBlank(id) ? "null" : "\"" + id + "\"",
										 baselines);
		}

		/**
		 * Synchronous calls run the overload that takes no async flag and return its result; async
		 * calls return a status node at once.
		 */
		public JsonNode getAttributes(String id, String timestamp, boolean async, Consumer<JsonNode> callback) throws Exception {
			return request(async, callback, () -> getAttributes(id, timestamp));
		}

		public JsonNode getBaselines(String id, boolean async, Consumer<JsonNode> callback) throws Exception {
			return request(async, callback, () -> getBaselines(id));
		}

		public JsonNode getObjects(String id, String timestamp, Collection<String> attributes, Map<String, ? extends Collection<String>> links, Integer limit, Date modifiedAfter,
				boolean async, Consumer<JsonNode> callback) throws Exception {
			return request(async, callback, () -> getObjects(id, timestamp, attributes, links, limit, modifiedAfter));
		}

		public JsonNode lockModule(String id, Collection<String> attributes, Map<String, ? extends Collection<String>> links, Date modifiedAfter, String linkUrl, List<Integer> itemIds,
				boolean async, Consumer<JsonNode> callback) throws Exception {
			// Item ids need a link URL to go with them, so this rejects a non-empty id list with a
			// blank URL before any DXL runs.
			if ((itemIds != null) && (itemIds.size() > 0) && StringUtils.isBlank(linkUrl))
				throw new IllegalArgumentException("Invalid link URL: " + linkUrl);

			// The DXL call returns the path of a result JSON file, which processFile then reads.
			// The timeout is two hours, and null lists or names are sent as empty strings.
			return request(async, callback, () -> processFile(
				new File(
				execute(
					"Lock module \"" + id + "\"",
					2 * 60 * 60 * 1000,
					"jsonLockModule(\"%s\", \"%s\", \"%s\", %d, \"%s\", \"%s\")",
					id,
					StringUtils.defaultString(Encoder.encodeNames(attributes)),
					StringUtils.defaultString(Encoder.encodeLinks(links)),
					Encoder.encodeDate(modifiedAfter),
					StringUtils.defaultString(linkUrl),
					itemIds != null ? StringUtils.join(itemIds, ',') : "")),
				attributes));
		}

		public void unlockModule(String id) throws Exception {
			getJson("Unlock module \"" + id + "\"", 30000, "jsonUnlockModule(\"%s\")", id);
		}

		/**
		 * Throws for ids that were never issued and also for ids that the evictor has already
		 * dropped.
		 */
		public JsonNode getRequestStatus(String request) throws Exception {
			Pair<ObjectNode, Long> status = requests.get(request);

			if (status == null)
				throw new IllegalArgumentException("Unknown request: " + request);

			return status.getLeft();
		}

		/**
		 * Run the task now, or if async, in the background and answer its request status at once
		 */
		protected JsonNode request(boolean async, Consumer<JsonNode> callback, Callable<JsonNode> task) throws Exception {
			// In synchronous mode exceptions propagate to the caller and the callback is never
			// invoked.
			if (!async)
				return task.call();

			String id = UUID.randomUUID().toString();
			ObjectNode running = jsonMapper.createObjectNode().put(REQUEST, id).put(STATUS, RUNNING);

			// An end time of 0 marks the request as running, and the evictor never removes entries
			// with that value.
			requests.put(id, Pair.of(running, 0l));
			requestExecutor.submit(() -> {
				long start = System.currentTimeMillis();
				ObjectNode status;

				try {
					JsonNode result = task.call();

					// An object result gets the status fields added to that same node. Any other
					// result, such as an array or null, is replaced by an empty object, so only
					// the status is reported.
					status = (result instanceof ObjectNode) ? (ObjectNode) result : jsonMapper.createObjectNode();
					status.put(STATUS, FINISHED);
				} catch (Throwable ex) {
					logger.warn("Request " + id + " failed", ex);

					status = jsonMapper.createObjectNode().put(STATUS, FAILED).put(EXCEPTION, ex.toString());
				}
				// The duration is measured from when the worker starts the task, not from when it
				// was submitted.
				status.put(REQUEST, id).put(DURATION, System.currentTimeMillis() - start);
				// Stamping the end time lets the evictor drop this status once
				// tempDirUnusedTimeout has passed.
				requests.put(id, Pair.of(status, System.currentTimeMillis()));

				// The callback runs on the worker thread, after the map already holds the final
				// status.
				if (callback != null)
					callback.accept(status);
			});

			// The map entry is later replaced by a new node, so this returned node keeps reporting
			// RUNNING.
			return running;
		}

		/**
		 * A blank timestamp means the current revision and is sent as an empty string.
		 */
		public JsonNode getAttributes(String id, String timestamp) throws Exception {
			return getJson("Get attributes of " + (StringUtils.isBlank(timestamp) ? "current revision" : "baseline \"" + timestamp + "\"") +
										 " of module \"" + id + "\"",
										 30000,
										 "jsonAttributes(\"%s\", \"%s\")",
										 id,
										 StringUtils.defaultString(timestamp));
		}

		public JsonNode getBaselines(String id) throws Exception {
			return getJson("Get baselines of module \"" + id + "\"",
										 60000,
										 "jsonBaselines(\"%s\")",
										 id);
		}

		/**
		 * A blank id returns null without contacting DOORS.
		 */
		public JsonNode getObjects(String id, String timestamp, Collection<String> attributes, Map<String, ? extends Collection<String>> links, Integer limit, Date modifiedAfter)
				throws Exception {
			JsonNode result = null;

			if (StringUtils.isNotBlank(id)) {
				String action = "Get " + (((limit != null) && (limit.intValue() > 0)) ? "first " + limit : "all") + " objects in " +
												(StringUtils.isBlank(timestamp) ? "current revision" : "baseline \"" + timestamp + "\"") +
												" of module \"" + id + "\"";
				// Two hours is the default and the cap for the limited cases below.
				int timeout = 2 * 60 * 60 * 1000;

				if (modifiedAfter != null)
					action += ", modified after " + modifiedAfter;

				/* Increase the timeout if high-volume fields are included */
				if ((attributes != null) && attributes.contains(ATTACHMENTS)) {
					if ((limit != null) && (limit.intValue() > 0))
						timeout = Math.min(5 * 60 * 1000 + (limit.intValue() * 5000), timeout);
				} else if ((attributes != null) && attributes.contains(PREVIEW)) {
					if ((limit != null) && (limit.intValue() > 0))
						timeout = Math.min(5 * 60 * 1000 + (limit.intValue() * 1000), timeout);
					else
						timeout = 10 * 60 * 1000;
				} else if ((limit != null) && (limit.intValue() > 0)) {
					timeout = Math.min(5 * 60 * 1000 + (limit.intValue() * 2000), timeout);
				}

				result = processFile(
					new File(
					execute(
						action,
						timeout,
						"jsonObjects(\"%s\", \"%s\", \"%s\", \"%s\", %d, %d)",
						id,
						StringUtils.defaultString(timestamp),
						StringUtils.defaultString(Encoder.encodeNames(attributes)),
						StringUtils.defaultString(Encoder.encodeLinks(links)),
						limit != null ? limit : -1,
						Encoder.encodeDate(modifiedAfter))),
					attributes);
			}

			return result;
		}

		/**
		 * The path has the form "folder/file" and is resolved through the manager's cached
		 * folders.
		 */
		public InputStream getAttachment(String relativePath) throws Exception {
			return getFileInputStream(relativePath);
		}

		/**
		 * The map always starts with NAME as a string attribute and TEXT as a text attribute. It
		 * then adds every attribute whose TYPE equals ATTR_TEXT, without overwriting either
		 * default. The LinkedHashMap keeps this order, so NAME and TEXT are converted first.
		 */
		protected Map<String, Integer> getTextAttributes(JsonNode attributes) {
			Map<String, Integer> result = new LinkedHashMap<String, Integer>(8);

			result.put(NAME, ATTR_STRING);
			result.put(TEXT, ATTR_TEXT);

			if ((attributes != null) && attributes.isObject() && (attributes.size() > 0)) {
				Iterator<Map.Entry<String, JsonNode>> it = attributes.fields();
				Map.Entry<String, JsonNode> attribute;
				int type;

				while (it.hasNext()) {
					attribute = it.next();
					type = getInt(attribute.getValue(), TYPE);

					if ((type == ATTR_TEXT) && !result.containsKey(attribute.getKey()))
						result.put(attribute.getKey(), type);
				}

				return result;
			}

			return result;
		}

		/**
		 * The result file's parent is the per-query folder. A missing or unreadable file returns
		 * null and leaves the folder unregistered.
		 */
		protected JsonNode processFile(File jsonFile, Collection<String> attributes) throws Exception {
			JsonNode result = null;

			if (jsonFile.isFile() && jsonFile.canRead()) {
				File tempDir = jsonFile.getParentFile();

				try {
					Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile)));

					try {
						// An "error" key becomes an IllegalArgumentException. That exception
						// reaches the outer catch, which deletes the whole folder and rethrows.
						if (((result = jsonMapper.readTree(reader)) != null) && result.isObject()) {
							if (result.has("error"))
								throw new IllegalArgumentException(result.get("error").asText());

							processUsers((ObjectNode) result, result.get(USERS));

							processObjects(tempDir, result.get(OBJECTS), result.get(ATTRIBUTES), attributes);
						}
					} catch (JsonParseException ex) {
						// handleJsonParseException always throws, so the folder is deleted and
						// never registered.
						handleJsonParseException(jsonFile, ex);
					} finally {

						IOUtils.closeQuietly(reader);

						// The JSON file is deleted whether or not parsing succeeded; other files
						// in the folder, such as extracted attachments, remain.
						FileUtils.deleteQuietly(jsonFile);
					}

					// The folder is registered only after successful processing, so
					// getFileInputStream can serve its attachments.
					addTempDir(tempDir);
				} catch (Throwable ex) {
					logger.warn("Processing " + jsonFile + " failed", ex);

					FileUtils.deleteDirectory(tempDir);

					throw ex;
				}
			}

			return result;
		}

		/**
		 * USERS holds the path of a separate JSON file when it is text. Its parsed content
		 * replaces the path and the file is then deleted. A missing or unreadable file removes the
		 * field, and a non-text USERS is left unchanged.
		 */
		protected void processUsers(ObjectNode result, JsonNode users) throws Exception {
			if ((users != null) && users.isTextual()) {
				File userFile = new File(users.asText());

				if (userFile.isFile() && userFile.canRead()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(userFile)));

					try {
						if ((users = jsonMapper.readTree(reader)) != null)
							result.set(USERS, users);
						else
							result.remove(USERS);
					} finally {
						IOUtils.closeQuietly(reader);

						FileUtils.deleteQuietly(userFile);
					}
				} else {
					result.remove(USERS);
				}
			}
		}

		/**
		 * Unless OUTLINE is requested, objects flagged as outline are removed from the array.
		 * Conversions for every object are submitted before any builder is called, so they overlap
		 * on the 8-thread pool.
		 */
		protected void processObjects(File tempDir, JsonNode objects, JsonNode textAttributes, Collection<String> attributes) throws Exception {
			if ((objects != null) && objects.isArray() && (objects.size() > 0)) {
				boolean outline = (attributes != null) && attributes.contains(OUTLINE);
				boolean preview = (attributes != null) && attributes.contains(PREVIEW);
				boolean attachments = (attributes != null) && attributes.contains(ATTACHMENTS);
				Map<String, Integer> texts = getTextAttributes(textAttributes);

				if (outline && (texts == null || texts.size() <= 0))
					return;

				List<AttachmentsBuilder> tasks = new ArrayList<AttachmentsBuilder>();

				for (Iterator<JsonNode> it = objects.elements(); it.hasNext();) {
					JsonNode object = it.next();

					if (object instanceof ObjectNode) {
						if (!outline) {
							JsonNode outln = object.get(OUTLINE);

							if (outln != null && outln.isBoolean() && outln.asBoolean()) {
								// The iterator removes the object from the result array itself.
								it.remove();
								continue;
							}
						}

						// Elements that are not objects are neither converted nor removed.
						AttachmentsBuilder task = processRichText(
								(ObjectNode) object, texts, preview, attachments);
						if (task != null)
							tasks.add(task);
					}
				}

				// Builders are called one after another on the calling thread, in object order.
				for (AttachmentsBuilder task : tasks) {
					task.call();
				}
			}
		}

		/**
		 * The picture node is removed from the object and handed to every converter for the
		 * object's own attributes, but not to history entries. Every attribute except NAME passes
		 * true as the fifth argument. A null converter is skipped.
		 */
		protected AttachmentsBuilder processRichText(ObjectNode object, Map<String, Integer> texts, boolean preview, boolean attachments) throws Exception {
			JsonNode picture = object.remove("picture");
			List<Future<WikiFragment>> fragments = null;

			if ((texts != null) && (texts.size() > 0)) {
				RichTextConverter task;
				Future<WikiFragment> builder;

				for (Map.Entry<String, Integer> attribute: texts.entrySet()) {
					task = RichTextConverter.get(object, attribute.getKey(), picture, attribute.getValue().intValue(), !NAME.equals(attribute.getKey()), preview, attachments);

					if (task != null) {
						builder = backgroundTaskExecutor.submit(task);

						if (fragments == null)
							fragments = new ArrayList<Future<WikiFragment>>();

						fragments.add(builder);
					}
				}

				/* Convert the rich text values in history as well */
				JsonNode history  =object.get(HISTORY);

				if ((history != null) && history.isArray() && (history.size() > 0)) {
					JsonNode attribute;
					Integer type;

					// A history entry is converted only when its ATTRIBUTE names one of the text
					// attributes. Each of its HISTORY_VALUES fields is converted with that
					// attribute's type, and with preview and attachments turned off.
					for (JsonNode using  : history) {
						if (using instanceof ObjectNode) {
							attribute = using.get(ATTRIBUTE);

							if ((attribute != null) && attribute.isTextual() &&
									((type = texts.get(attribute.asText())) != null)) {
								ObjectNode node = (ObjectNode) using;

								for (String attrib: HISTORY_VALUES) {
									task = RichTextConverter.get(node, attrib, null, type.intValue(), !NAME.equals(attribute.asText()), false, false);

									if (task != null) {
										builder = backgroundTaskExecutor.submit(task);

										if (fragments == null)
											fragments = new ArrayList<Future<WikiFragment>>();

										fragments.add(builder);
									}
								}
							}
						}
					}
				}
			}

			// Null means nothing was submitted, and processObjects then queues no builder for this
			// object.
			return ((fragments != null) && (fragments.size() > 0)) ?
					new AttachmentsBuilder(object, fragments, attachments) : null;
		}

		/**
		 * A JSON object containing an "error" key becomes an IllegalArgumentException that carries
		 * that text.
		 */
		protected JsonNode getJson(String action, int timeout, String command, Object... args) throws Exception {
			JsonNode result = parseJSON(execute(action, timeout, command, args));

			if ((result != null) && result.isObject() && result.has("error"))
				throw new IllegalArgumentException(result.get("error").asText());

			return result;
		}

		/**
		 * Logs the action at info level. A socket timeout becomes a TimeoutException that names
		 * the action and the timeout, formatted as a US-locale duration.
		 */
		public String execute(String action, int timeout, String command, Object... args) throws Exception {
			logger.info(action);

			try {
				return execute(timeout, command, args);
			} catch (SocketTimeoutException ex) {
				throw new TimeoutException(action + ": timed out after " + new DurationFormat(Locale.US).format(timeout));
			}
		}

		/**
		 * A pooled connection is borrowed for each call and returned in finally, even when
		 * execution throws.
		 */
		public String execute(int timeout, String command, Object... args) throws Exception {
			DXLConnection dxlServer = dxlConnectionPool.borrowObject(connection);

			try {
				return dxlServer.execute(timeout, command, args);
			} finally {
				dxlConnectionPool.returnObject(connection, dxlServer);
			}
		}

		/**
		 * Always throws. Up to 256 characters ending at the error offset are attached to a
		 * RuntimeException. For offset 1000 it skips 745 characters, reads 256 and adds a "..."
		 * prefix. For offset 10 it reads 11 characters from the start. With no offset, or if
		 * reading fails, the original exception is rethrown.
		 */
		protected void handleJsonParseException(File jsonFile, JsonParseException ex) throws Exception {
			StringBuilder stack = null;
			long pos = -1;

			if (ex.getLocation() != null && (pos = ex.getLocation().getCharOffset()) >= 0) {
				Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile)));

				try {
					char[] chars;

					if (pos > 256) {
						reader.skip(pos - 255l);
						reader.read(chars = new char[256]);
					} else {
						reader.read(chars = new char[(int) pos + 1]);
					}

					stack = new StringBuilder(new String(chars));
					if (pos > 256)
						stack.insert(0, "...\n");
				} catch (Throwable iex) {
					logger.warn("Could not seek position " + pos + " in " + jsonFile, iex);
				} finally {
					IOUtils.closeQuietly(reader);
				}
			}

			throw (stack != null) ?
						new RuntimeException(ex.getMessage() + ":\n\n" + stack + "\n...", ex) :
							ex;
		}

	}

	/**
	 * A server address starting with "http" gets the REST client. Everything else, including a
	 * null connection, needs the DXL pool; a ServiceUnavailableException is thrown if no pool was
	 * injected. The pool's validated key is the one stored in the wrapper.
	 */
	public DoorsBridge connect(RemoteConnection connection) throws Exception {
		DoorsBridge result = null;

		if ((connection != null) && StringUtils.startsWith(connection.getServer(), "http"))
			result = new DoorsBridgeRestClient(connection);
		else {
			if (dxlConnectionPool == null)
				throw new ServiceUnavailableException(DXLConnectionPool.class.getSimpleName());

			result = new DoorsBridgeDXLConnection(dxlConnectionPool.validateKey(connection));
		}

		return result;
	}

	/**
	 * The evictor only starts when a pool is set, so this must be injected before the
	 * PostConstruct call.
	 */
	public void setDxlConnectionPool(DXLConnectionPool dxlConnectionPool) {
		this.dxlConnectionPool = dxlConnectionPool;
	}

	public long getTempDirEvictorInterval() {
		return tempDirEvictorInterval;
	}

	public void setTempDirEvictorInterval(long interval) {
		// Negative values are clamped to 0, and 0 stops the evictor. A running evictor is
		// interrupted so that it picks up the new value on its next loop.
		tempDirEvictorInterval = Math.max(0l, interval);
		setupTempDirEvictionThread();
	}

	public long getTempDirUnusedTimeout() {
		return tempDirUnusedTimeout;
	}

	public void setTempDirUnusedTimeout(long timeout) {
		// Values below 5 seconds are raised to 5 seconds, so 1000 becomes 5000.
		tempDirUnusedTimeout = Math.max(5 * 1000l, timeout);
		setupTempDirEvictionThread();
	}

	/**
	 * Entries are keyed by folder name, and a later folder with the same name replaces the earlier
	 * entry. Returns false for null or for a path that is not a directory.
	 */
	public boolean addTempDir(File dir) {
		if (dir != null && dir.isDirectory() && tempDirCache != null) {
			synchronized (tempDirCache) {
				tempDirCache.put(dir.getName(), new TempDir(dir));
			}

			return true;
		}

		return false;
	}

	/**
	 * A successful lookup also refreshes the folder's last access time.
	 */
	public File getTempDir(String name) {
		File result = null;

		if (StringUtils.isNotBlank(name) && tempDirCache != null) {
			synchronized (tempDirCache) {
				TempDir tempDir = tempDirCache.get(name);

				if (tempDir != null)
					result = tempDir.getDir();
			}
		}

		return result;
	}

	/**
	 * "abc/img/x.png" splits into folder "abc" and file "img/x.png". A null path, a path with no
	 * slash, or a leading slash gives IllegalArgumentException. An unknown folder, a missing file,
	 * or a path that resolves outside the folder gives FileNotFoundException.
	 */
	public InputStream getFileInputStream(String relativePath) throws Exception {
		int sepIdx = StringUtils.indexOf(relativePath, '/');

		if (sepIdx > 0) {
			File tempDir = getTempDir(relativePath.substring(0, sepIdx));

			if (tempDir != null) {
				File attachment = new File(tempDir, relativePath.substring(sepIdx + 1));

				if (isWithinDir(tempDir, attachment) && attachment.isFile() && attachment.canRead())
					return new FileInputStream(attachment);
			}

			throw new FileNotFoundException(relativePath);
		} else {
			throw new IllegalArgumentException("\"" + relativePath + "\" is not a valid attachment path");
		}
	}

	private static boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
		// folder from matching: /tmp/abc2/x does not count as inside /tmp/abc.
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Runs after injection and again from both setters. A live thread is only interrupted; it
	 * wakes from sleep and rereads the fields, and ends on its own once the interval is 0 or less.
	 * A new daemon thread starts only when none is alive, the interval is positive and a pool is
	 * set.
	 */
	@PostConstruct
	protected void setupTempDirEvictionThread() {
		if (hasTempDirEvictionThread()) {
			try {
				tempDirEvictor.interrupt();
			} catch (Throwable ex) {
				return;
			} finally {
				if (tempDirEvictorInterval <= 0)
					tempDirEvictor = null;
			}
		} else if (tempDirEvictorInterval > 0 && dxlConnectionPool != null) {
			tempDirEvictor = new Thread("TempDirEvictionThread") {
				public void run() {
					while (tempDirEvictorInterval > 0) {
						// With a timeout of 300000 ms, a request that finished six minutes ago is
						// removed. Running requests keep an end time of 0 and are never removed
						// here.
						long ended = System.currentTimeMillis() - tempDirUnusedTimeout;

						requests.values().removeIf(request -> request.getRight() > 0 && request.getRight() <= ended);

						if (tempDirCache != null) {
							// Holds the same lock as addTempDir and getTempDir, so lookups wait
							// while folders are deleted. An entry whose deletion fails stays for
							// the next cycle.
							synchronized (tempDirCache) {
								if (tempDirCache.size() > 0) {
									long now = System.currentTimeMillis();

									for (Iterator<TempDir> it = tempDirCache.values().iterator();
											it.hasNext();) {
										TempDir tempDir = it.next();

										try {
											if ((tempDir != null) &&
													((now - tempDir.getLastAccess()) >= tempDirUnusedTimeout)) {
												if (tempDir.remove())
													it.remove();
											}
										} catch (Throwable ex) {
											logger.warn("TempDirEvictionThread.remove(" + tempDir + ") failed", ex);
										}
									}
								}
							}
						}

						try {
							// An interrupt skips the rest of the sleep, and the loop checks the
							// possibly changed interval again.
							sleep(tempDirEvictorInterval);
						} catch (InterruptedException ex) {
							continue;
						}
					}

					logger.info("TempDirEvictionThread.stop()");
				}
			};
			// As a daemon thread, the evictor does not keep the JVM running.
			tempDirEvictor.setDaemon(true);
			tempDirEvictor.start();
		} else
			tempDirEvictor = null;
	}

	protected boolean hasTempDirEvictionThread() {
		if (tempDirEvictor != null && tempDirEvictor.isAlive())
			return true;

		return false;
	}

	/**
	 * The request executor is shut down only together with the rich text pool, so both stop taking
	 * new tasks. The evictor is stopped by setting its interval to 0 and interrupting it. Every
	 * cached folder is then deleted whatever its age, and the cache is cleared even if some
	 * deletions failed.
	 */
	@PreDestroy
	protected void shutdown() {
		logger.info("shutdown()");

		if (backgroundTaskExecutor != null && !backgroundTaskExecutor.isShutdown()) {
			try {
				backgroundTaskExecutor.shutdown();
				requestExecutor.shutdown();
			} catch (Throwable ex) {
				logger.error("Background task executor shutdown failed", ex);
			}
		}

		if (tempDirEvictor != null) {
			try {
				tempDirEvictorInterval = 0l;
				setupTempDirEvictionThread();
			} finally {
				tempDirEvictor = null;
			}
		}

		if (tempDirCache != null) {
			synchronized (tempDirCache) {
				if (tempDirCache.size() > 0) {
					for (TempDir tempDir: tempDirCache.values())
						tempDir.remove();

					tempDirCache.clear();
				}
			}
		}
	}

	/**
	 * Returns a Log4j 2 logger for the base class, separate from the static Log4j 1 logger used in
	 * this class.
	 */
	protected org.apache.logging.log4j.Logger getLogger() {
		return org.apache.logging.log4j.LogManager.getLogger(DoorsBridgeManager.class);
	}
}
