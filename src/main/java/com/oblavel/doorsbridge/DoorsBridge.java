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
 * A bridge class interface for IBM Rational Doors requests
 */
public interface DoorsBridge {

	/** The "Folder" node type */
	public static final int NODE_FOLDER 	= 1;
	/** The "Project" node type */
	public static final int NODE_PROJECT	= 2;
	/** The "Module" node type */
	public static final int NODE_MODULE		= 3;

	/** The "String" attribute type */
	public static final int ATTR_STRING	= 0;
	/** The "Integer" attribute type */
	public static final int ATTR_INT	= 1;
	/** The "Real" attribute type */
	public static final int ATTR_REAL	= 2;
	/** The "Date" attribute type */
	public static final int ATTR_DATE	= 3;
	/** The "Boolean" attribute type */
	public static final int ATTR_BOOL	= 4;
	/** The "User" attribute type */
	public static final int ATTR_USER	= 5;
	/** The "Enumeration" attribute type */
	public static final int ATTR_ENUM	= 6;
	/** The "Rich text" attribute type */
	public static final int ATTR_TEXT	= 10;

	/** The normal object type "Requirement" */
	public static final int REQUIREMENT	= 1;
	/** The normal object type "Heading" */
	public static final int HEADING		= 2;
	/** The normal object type "Table" */
	public static final int TABLE		= 3;
	/** The normal object type "Row" */
	public static final int ROW			= 4;
	/** The normal object type "Cell" */
	public static final int CELL		= 5;

	// Node fields
	public static final String DATABASE_ID	= "databaseId";
	public static final String ID			= "id";
	public static final String PID			= "pid";
	public static final String POS			= "pos";
	public static final String TYPE			= "type";
	public static final String TYPE_NAME	= "typeName";
	public static final String NAME			= "name";
	public static final String DESCRIPTION	= "description";

	// Text object fields
	public static final String TEXT			= "text";
	public static final String DEFAULT_VALUE= "default";
	public static final String BORDER		= "border";
	public static final String ALIGN		= "align";
	public static final String WIDTH		= "width";
	public static final String OUTLINE		= "outline";

	public static final String CREATED_ON	= "Created On";
	public static final String CREATED_BY	= "Created By";
	public static final String CREATED_THRU	= "Created Thru";
	public static final String LAST_MODIFIED_ON	= "Last Modified On";
	public static final String LAST_MODIFIED_BY	= "Last Modified By";

	// Collections
	public static final String MODULE		= "module";
	public static final String OBJECTS		= "objects";
	public static final String CHILDREN		= "children";
	public static final String USERS		= "users";
	public static final String ATTRIBUTES	= "attributes";
	public static final String ATTRIBUTE	= "attribute";
	public static final String OPTIONS		= "options";
	public static final String LINK_TYPES	= "linkTypes";
	public static final String ATTACHMENTS	= "attachments";
	public static final String PREVIEW		= "preview";
	public static final String LINKS		= "links";
	public static final String DISCUSSIONS	= "discussions";
	public static final String COMMENTS		= "comments";
	public static final String HISTORY		= "history";
	public static final String OLD_VALUE	= "old";
	public static final String NEW_VALUE	= "new";
	public static final String DELETED		= "deleted";
	public static final String LOCKED		= "locked";
	public static final String LOCK			= "lock";
	public static final String MODIFY		= "modify";
	public static final String BASELINES	= "baselines";
	public static final String BASELINE		= "baseline";
	public static final String BASELINE_SETS= "baselineSets";

	/** Special token for all attributes */
	public static final String ANY			= "*";

	/** The list of supported history value attributes */
	public static final List<String> HISTORY_VALUES		= Collections.unmodifiableList(Arrays.asList(OLD_VALUE, NEW_VALUE));

	/** Request-specific fields */
	public static final String ASYNC	= "async";
	public static final String REQUEST	= "request";
	public static final String CALLBACK	= "callback";
	public static final String STATUS	= "status";
	public static final String RUNNING	= "running";
	public static final String FINISHED	= "finished";
	public static final String FAILED	= "failed";
	public static final String EXCEPTION= "exception";
	public static final String DURATION	= "duration";



	/**
	 * Parse a date time string in the format accepted by this bridge implementation
	 *
	 * @param parent an optional parent JSON object
	 * @param value a mandatory date/time value or its name
	 * @return a date/time parsed from the attribute, if any
	 */
	public Date getDate(JsonNode parent, String value);

	/**
	 * Get the list of available projects
	 *
	 * @param includeChildren whether to include the child nodes of each project
	 * @param details whether to include the extra details of each project
	 * @return a JSON array of nodes
	 * @throws an exception on fatal errors
	 */
	public JsonNode getProjects(boolean includeChildren, boolean details) throws Exception;

	/**
	 * Build the complete hierarchy of all DOORS nodes up to modules inclusive
	 *
	 * @param includeChildren whether to include the child nodes of each project
	 * @param details whether to include the extra details of each project/folder
	 * @return the complete hierarchy of all nodes as a JSON object
	 * @throws an exception on fatal errors
	 */
	public JsonNode getHierarchy(boolean includeChildren, boolean details) throws Exception;

	/**
	 * Get the children of the given node
	 *
	 * @param nodeId the identifier of the parent node
	 * @param includeChildren whether to include the child nodes of each child
	 * @param details whether to include the extra details of each child
	 * @return all direct child nodes of the parent node
	 * @throws an exception on fatal errors
	 */
	public JsonNode getChildren(String nodeId, boolean includeChildren, boolean details) throws Exception;

	/**
	 * Get the selected node
	 *
	 * @param nodeId the identifier of the selected node
	 * @param includeChildren whether to include the child nodes of each child
	 * @param details whether to include the extra details of each child
	 * @return a JSON object describing the selected node
	 */
	public JsonNode getNode(String nodeId, boolean includeChildren, boolean details) throws Exception;

	/**
	 * Get the full list of required baselines
	 *
	 * @param nodeId the identifier of the project node
	 * @param details whether to include the extra details of each project/folder
	 * @return a JSON array of node descriptors
	 * @throws an exception on fatal errors
	 */
	public JsonNode getBaselineSets(String nodeId, boolean details) throws Exception;

	/**
	 * Get a required full baseline set
	 *
	 * @param moduleId the identifier of a module
	 * @param baselineSet the baselines set name
	 * @param baseline the baseline name
	 * @param details whether to include extra details of each child
	 * @return a JSON array node descriptor of the baseline set
	 * @throws an exception on fatal errors
	 */
	public JsonNode getBaselineSet(String moduleId, String baselineSet, String baseline, boolean details) throws Exception;

	/**
	 * Get the available baselines of object module
	 *
	 * @param moduleId the identifier of a valid module node
	 * @param details whether to include extra details of each baseline
	 * @param callback callback for asynchronous request
	 * @return a JSON array of node descriptors
	 * @throws an exception on fatal errors
	 */
	public JsonNode getBaselines(String moduleId, boolean details, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Get the available attributes of object module
	 *
	 * @param moduleId the identifier of a valid module node
	 * @param baseline the baseline name, if any
	 * @param details whether to include extra details of each attribute
	 * @param callback callback for asynchronous request
	 * @return a JSON array of node descriptors
	 * @throws an exception on fatal errors
	 */
	public JsonNode getAttributes(String moduleId, String baseline, boolean details, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Extract objects of object module
	 *
	 * @param moduleId an identifier of the valid module to get objects of
	 * @param baseline the optional baseline of module to get from
	 * @param attributes collection of attribute names or numbers to extract
	 * @param filters collection of attribute filters to match objects
	 * @param limit extract no more than this number of objects
	 * @param lastModified extract only objects modified after this timestamp
	 * @param details whether to include extra details of each node
	 * @param callback callback for asynchronous requests
	 * @return the result of the objects extraction query as a JSON array
	 * @throws an exception on fatal errors
	 */
	public JsonNode getObjects(String moduleId, String baseline, Collection<String> attributes, Map<String, ? extends Collection<String>> filters, Integer limit, Date lastModified, boolean details, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Get an attachment of this bridge by its unique identifier
	 *
	 * @param attachmentId an identifier of the attachment
	 * @return attachment InputStream or null
	 * @throws an exception on fatal errors
	 */
	public InputStream getAttachment(String attachmentId) throws Exception;

	/**
	 * Lock the module at the given baseline and return the extracted objects
	 *
     * @param moduleId an identifier of the valid module to get objects from
     * @param attributes collection of attribute names or numbers to extract
     * @param filters collection of attribute filters to match objects
     * @param lastModified extract only objects modified after this timestamp
     * @param lockOwner the lock owner for debugging
     * @param buffers optional collection to accumulate the objects OLE buffer ref
     * @param details whether to include extra details of each node
     * @param callback callback for asynchronous requests
     * @return objects extract query results
	 * @throws an exception on fatal errors
	 */
	public JsonNode lockModule(String moduleId, Collection<String> attributes, Map<String, ? extends Collection<String>> filters, Date lastModified, String lockOwner, List<Integer> buffers, boolean details, Consumer<JsonNode> callback) throws Exception;

	/**
	 * Unlock the locked on the client side module
	 *
	 * @param moduleId an identifier of the valid module to unlock
	 * @throws an exception on fatal errors
	 */
	public void unlockModule(String moduleId) throws Exception;

	/**
	 * Get status of asynchronous request
	 *
	 * @param request the request identifier returned to a callback parameter of a callback method call
     * @return request results
	 * @throws an exception on fatal errors
	 */
	public JsonNode getRequestStatus(String request) throws Exception;

}
