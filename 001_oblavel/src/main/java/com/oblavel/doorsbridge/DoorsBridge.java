package com.oblavel.doorsbridge;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Codebeamer to DOORS bridge connector.
 * All node, attribute and object information is exchanged as JSON.
 *
 * The methods {@link #getAttributes(String, String, boolean, Consumer)}, {@link #getBaselines(String, boolean, Consumer)},
 * {@link #getObjects(String, String, Collection, Map, Integer, Date, boolean, Consumer)} and
 * {@link #lockModule(String, Collection, Map, Date, String, List, boolean, Consumer)}
 * accept an "async" flag, that determines whether to use blocking requests (false) or
 * asynchronous (true) request handling.
 *
 * The callback parameter has no meaning if the async flag is false.
 *
 * If an asynchronous request is still running, the caller can check the result later
 * using the returned request id and {@link #getRequestStatus(String)}.
 */
public interface DoorsBridge {

	/**
	 * DOORS bridge node types.
	 */
	int NODE_FOLDER = 1;
	/**
	 * Node type numbers start at 1, so 0 is never a valid node type.
	 */
	int NODE_PROJECT = 2;
	int NODE_MODULE = 3;

	/**
	 *  DOORS bridge attribute types.
	 */
	int ATTR_STRING = 0;
	/**
	 * ATTR_STRING is 0, so an int that was never set reads as a string attribute.
	 */
	int ATTR_INT = 1;
	int ATTR_REAL = 2;
	int ATTR_DATE = 3;
	int ATTR_BOOL = 4;
	int ATTR_USER = 5;
	int ATTR_ENUM = 6;
	/**
	 * The numbering skips from 6 to 10, so code must not treat attribute types as a dense 0..6
	 * range or use them as array indexes.
	 */
	int ATTR_TEXT = 10;

	/**
	 * DOORS module level object (requirement) types.
	 */
	int REQUIREMENT = 1;
	/**
	 * These values overlap with the node types (REQUIREMENT and NODE_FOLDER are both 1), so
	 * whether a number is a node type or an object type depends on where it appears in the JSON.
	 */
	int HEADING = 2;
	int TABLE = 3;
	int ROW = 4;
	int CELL = 5;

	/**
	 * DOORS server response JSON field names
	 */
	String DATABASE_ID = "databaseId";
	/**
	 * Jackson matches these keys exactly, including case, so changing a constant changes which
	 * field is read.
	 */
	String ID = "id";
	String PID = "pid";
	String POS = "pos";
	String TYPE = "type";
	String TYPE_NAME = "typeName";
	String NAME = "name";
	String DESCRIPTION = "description";
	String TEXT = "text";
	String BORDER = "border";
	String ALIGN = "align";
	String WIDTH = "width";
	String OUTLINE = "outline";
	/**
	 * These keys contain spaces and title case, unlike the camelCase keys around them, and must be
	 * kept exactly as written.
	 */
	String CREATED_ON = "Created On";
	String CREATED_BY = "Created By";
	String CREATED_THRU = "Created Thru";
	String LAST_MODIFIED_ON = "Last Modified On";
	String LAST_MODIFIED_BY = "Last Modified By";
	String MODULE = "module";
	String OBJECTS = "objects";
	String CHILDREN = "children";
	String USERS = "users";
	String ATTRIBUTES = "attributes";
	String ATTRIBUTE = "attribute";
	String OPTIONS = "options";
	String LINK_TYPES = "linkTypes";
	String ATTACHMENTS = "attachments";
	String PREVIEW = "preview";
	String LINKS = "links";
	String DISCUSSIONS = "discussions";
	String COMMENTS = "comments";
	String HISTORY = "history";
	/**
	 * OLD_VALUE and NEW_VALUE are short keys ("old", "new") and do not share the naming pattern of
	 * the other constants.
	 */
	String OLD_VALUE = "old";
	String NEW_VALUE = "new";
	String DELETED = "deleted";
	String LOCKED = "locked";
	String LOCK = "lock";
	String MODIFY = "modify";
	String BASELINES = "baselines";
	String BASELINE = "baseline";
	String BASELINE_SETS = "baselineSets";
	String ANY = "*";

	/**
	 * Interface constants are shared by every implementor and caller, so this list is wrapped as
	 * unmodifiable. Its order is always old first, then new.
	 */
	List<String> HISTORY_VALUES = Collections.unmodifiableList(Arrays.asList(OLD_VALUE, NEW_VALUE));

	/**
	 * DOORS server request flags for controlling scope and behavior of REST calls.
	 */
	String ASYNC = "async";

	/**
	 * DOORS server response JSON name-values
	 */
	String REQUEST = "request";
	/**
	 * These names and values describe the state of an async request as returned by
	 * getRequestStatus.
	 */
	String CALLBACK = "callback";
	String STATUS = "status";
	/**
	 * RUNNING, FINISHED and FAILED are lower-case literals, and comparisons against them are
	 * case-sensitive.
	 */
	String RUNNING = "running";
	String FINISHED = "finished";
	String FAILED = "failed";
	String EXCEPTION = "exception";
	String DURATION = "duration";

	/**
	 * Returns the date stored in the given JSON node, or in the given field of the node.
	 */
	Date getDate(JsonNode date, String field);

	/**
	 * Returns the projects from DOORS.
	 *
	 * @param recursively if set to false, only the top-level projects are returned if true the whole hierarchy is returned
	 * @param baselineSets if baseline sets should be included or not
	 *
	 * @see #getHierarchy(boolean, boolean)
	 */
	JsonNode getProjects(boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Returns the DOORS hierarchy including folders, projects and modules.
	 *
	 * @see #getProjects(boolean, boolean)
	 * @see #getChildren(String, boolean, boolean)
	 */
	JsonNode getHierarchy(boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Returns the children of a particular node by ID or path.
	 *
	 * @see #getHierarchy(boolean, boolean)
	 */
	JsonNode getChildren(String parent, boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Returns the node itself.
	 */
	JsonNode getNode(String node, boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Returns the list of all baseline sets from a DOORS folder.
	 *
	 * @param folderId	the ID of the folder
	 * @param baselines	if true include the baselines inside each baseline set
	 */
	JsonNode getBaselineSets(String folderId, boolean baselines) throws Exception;

	/**
	 * Returns baseline set metadata.
	 *
	 * @param folderId	the ID of the folder
	 * @param name		baseline set name
	 * @param id		optional baseline set ID
	 * @param baselines	if true include the baselines inside each baseline set
	 */
	JsonNode getBaselineSet(String folderId, String name, String id, boolean baselines) throws Exception;

	/**
	 * Returns module attribute meta DOORS JSON.
	 *
	 * @param module	DOORS module path or ID
	 * @param baseline  the ID of the baseline or null for the current actual object state
	 * @param async 	if true the request is handled asynchronously
	 * @param callback	optional callback to receive the result of an asynchronous request
	 */
	JsonNode getAttributes(String module, String baseline, boolean async, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Returns all baselines for a DOORS module.
	 *
	 * @param module	DOORS module path or ID
	 * @param async 	if true the request is handled asynchronously
	 * @param callback	optional callback to receive the result of an asynchronous request
	 */
	JsonNode getBaselines(String module, boolean async, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Returns the objects of a DOORS module.
	 *
	 * @param module	DOORS module path or ID
	 * @param baseline  a baseline ID or null for the current version
	 * @param attributes optional list of attribute names or null for all attributes
	 * @param links optional link type names or null for all link types
	 * @param limit optional maximum number of objects returned
	 * @param modifiedAfter optional parameter specifying that only objects newer than the specified date should be returned
	 * @param async 	if true the request is handled asynchronously
	 * @param callback	optional callback to receive the result of an asynchronous request
	 */
	JsonNode getObjects(
			String module, String baseline,
			Collection<String> attributes, Map<String, ? extends Collection<String>> links,
			Integer limit, Date modifiedAfter,
			boolean async, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Returns an attachment or preview as a stream.
	 *
	 * @param path is a combination of attachment id and its file name
	 */
	InputStream getAttachment(String path) throws Exception;

	/**
	 * Lock the module for modification of the given attributes and links.
	 *
	 * @param module  the ID of the module to lock
	 * @param attributes optional list of attribute names or null for all attributes
	 * @param outlinks optional link type names or null for all link types
	 * @param modifiedAfter optional parameter specifying that only objects newer than the specified date should be returned
	 * @param linkUrl the link URL, required if itemIds are given
	 * @param itemIds optional list of item IDs
	 * @param async 	if true the request is handled asynchronously
	 * @param callback	optional callback to receive the result of an asynchronous request
	 */
	JsonNode lockModule(
			String module, Collection<String> attributes,
			Map<String, ? extends Collection<String>> outlinks, Date modifiedAfter, String linkUrl, List<Integer> itemIds,
			boolean async, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Unlock a given module.
	 *
	 * @param module  the ID of the module to unlock
	 */
	void unlockModule(String module) throws Exception;

	/**
	 * Returns the status of an async request.
	 *
	 * @param request the unique request identifier returned from an async DOORS request
	 */
	JsonNode getRequestStatus(String request) throws Exception;

}
