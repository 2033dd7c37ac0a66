package com.oblavel.doorsbridge;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The DOORS bridge.
 */
public interface DoorsBridge {

	/**
	 * DOORS node type "Folder" for {@link #TYPE}.
	 */
	int NODE_FOLDER = 1;
	/**
	 * DOORS node type "Project" for {@link #TYPE}.
	 */
	int NODE_PROJECT = 2;
	/**
	 * DOORS node type "Formal" for {@link #TYPE}.
	 */
	int NODE_MODULE = 3;


	/**
	 * DOORS attribute type "String" for {@link #TYPE}.
	 */
	int ATTR_STRING = 0;
	/**
	 * DOORS attribute type "Integer" for {@link #TYPE}.
	 */
	int ATTR_INT = 1;
	/**
	 * DOORS attribute type "Real (Float)" for {@link #TYPE}.
	 */
	int ATTR_REAL = 2;
	/**
	 * DOORS attribute type "Date" for {@link #TYPE}.
	 */
	int ATTR_DATE = 3;
	/**
	 * DOORS attribute type "Boolean" for {@link #TYPE}.
	 */
	int ATTR_BOOL = 4;
	/**
	 * DOORS attribute type "User" for {@link #TYPE}.
	 */
	int ATTR_USER = 5;
	/**
	 * DOORS attribute type "Enumeration" for {@link #TYPE}.
	 */
	int ATTR_ENUM = 6;
	/**
	 * DOORS special attribute "Rich Text" for {@link #TYPE}.
	 */
	int ATTR_TEXT = 10;


	/**
	 * DOORS object type "Requirement" for {@link #TYPE}.
	 */
	int REQUIREMENT = 1;
	/**
	 * DOORS object type "Heading" for {@link #TYPE}.
	 */
	int HEADING = 2;
	/**
	 * DOORS object type "Table" for {@link #TYPE}.
	 */
	int TABLE = 3;
	/**
	 * DOORS object type "Row" for {@link #TYPE}.
	 */
	int ROW = 4;
	/**
	 * DOORS object type "Cell" for {@link #TYPE}.
	 */
	int CELL = 5;


	/**
	 * {JsonNode} container object field: object ID.
	 */
	String ID = "id";
	/**
	 * {JsonNode} container object field: parent object ID.
	 */
	String PID = "pid";
	/**
	 * {JsonNode} container object field: object absolute position, "x.y.z" for hierarchical objects.
	 */
	String POS = "pos";
	/**
	 * {JsonNode} container object field: DOORS object type.
	 */
	String TYPE = "type";
	/**
	 * {JsonNode} container object field: object name.
	 */
	String NAME = "name";
	/**
	 * {JsonNode} container object field: object description.
	 */
	String DESCRIPTION = "description";
	/**
	 * {JsonNode} container object field: text.
	 */
	String TEXT = "text";
	/**
	 * {JsonNode} container object field: border.
	 */
	String BORDER = "border";
	/**
	 * {JsonNode} container object field: alignment.
	 */
	String ALIGN = "align";
	/**
	 * {JsonNode} container object field: width.
	 */
	String WIDTH = "width";
	/**
	 * {JsonNode} container object field: outline.
	 */
	String OUTLINE = "outline";
	/**
	 * {JsonNode} container object field: system attribute "Created On".
	 */
	String CREATED_ON = "Created On";
	/**
	 * {JsonNode} container object field: system attribute "Created By".
	 */
	String CREATED_BY = "Created By";
	/**
	 * {JsonNode} container object field: system attribute "Created Thru".
	 */
	String CREATED_THRU = "Created Thru";
	/**
	 * {JsonNode} container object field: system attribute "Last Modified On".
	 */
	String LAST_MODIFIED_ON = "Last Modified On";
	/**
	 * {JsonNode} container object field: system attribute "Last Modified By".
	 */
	String LAST_MODIFIED_BY = "Last Modified By";


	/**
	 * {JsonNode} map object field: the module.
	 */
	String MODULE = "module";
	/**
	 * {JsonNode} map object field: array of module objects.
	 */
	String OBJECTS = "objects";
	/**
	 * {JsonNode} map object field: array of child objects.
	 */
	String CHILDREN = "children";

	/**
	 * {JsonNode} map object field: user info.
	 * Nested object fields: {@link #ID}, {@link #NAME}.
	 */
	String USERS = "users";
	/**
	 * {JsonNode} map object field: attribute definitions.
	 */
	String ATTRIBUTES = "attributes";
	/**
	 * {JsonNode} map object field: attribute definition.
	 * Nested object fields: {@link #ID}, {@link #NAME}, {@link #TYPE}, {@link #MODULE}.
	 */
	String ATTRIBUTE = "attribute";
	/**
	 * {JsonNode} map object field: enumeration options of an attribute definition.
	 * For {@link #ATTR_ENUM}.
	 */
	String OPTIONS = "options";
	/**
	 * {JsonNode} map object field: link types.
	 */
	String LINK_TYPES = "linkTypes";

	/**
	 * {JsonNode} map object field: attachments.
	 */
	String ATTACHMENTS = "attachments";
	/**
	 * {JsonNode} map object field: attachment absolute URL.
	 */
	String PREVIEW = "preview";

	/**
	 * {JsonNode} map object field: link array.
	 */
	String LINKS = "links";
	/**
	 * {JsonNode} map object field: discussions.
	 */
	String DISCUSSIONS = "discussions";
	/**
	 * {JsonNode} map object field: discussion comments.
	 */
	String COMMENTS = "comments";


	/**
	 * {JsonNode} map object field: array of change history events.
	 * Nested event definition field: {@link #USERS}, {@link #ATTRIBUTE}, {@link #HISTORY_VALUES}.
	 */
	String HISTORY = "history";
	/**
	 * {JsonNode} event object field with: {@link #HISTORY_VALUES}: the old value before the change.
	 */
	String OLD_VALUE = "old";
	/**
	 * {JsonNode} event object field with: {@link #HISTORY_VALUES}: the new value after the change.
	 */
	String NEW_VALUE = "new";
	/**
	 * {JsonNode} event object field: true when the object was deleted.
	 */
	String DELETED = "deleted";
	/**
	 * Object field with: {@link #HISTORY_VALUES}: joint definition of {@link #OLD_VALUE}, {@link #NEW_VALUE}.
	 */
	List<String> HISTORY_VALUES = Collections.unmodifiableList(Arrays.asList(OLD_VALUE, NEW_VALUE));


	/**
	 * {JsonNode} container object field: baseline array.
	 */
	String BASELINES = "baselines";

	/**
	 * {JsonNode} baseline object field: the {@link #ID}.
	 */
	String BASELINE = "baseline";

	/**
	 * Optional argument for reading also the baseline set structure.
	 */
	String BASELINE_SETS = "baselineSets";


	/**
	 * Selects all nodes/attributes/objects/links.
	 */
	String ANY = "*";


	/**
	 * Extracts the date value from the event container node.
	 * @param parent
	 *   the parent node, or a numeric node holding the seconds.
	 * @param name
	 *   field name.
	 * @return
	 *   the extracted date.
	 */
	Date getDate(JsonNode parent, String name);

	/**
	 * Collects the entire project tree structure.
	 *
	 * @param recursively
	 *   read the entire branch.
	 * @param baselineSets
	 *   read also the baseline set structure.
	 * @return
	 *   "projects" : []
	 * @throws Exception
	 */
	JsonNode getProjects(boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Collects all the connected projects structure.
	 *
	 * @param recursively
	 *   read the entire branch.
	 * @param baselineSets
	 *   read also the baseline set structure.
	 * @return
	 *   "projects" : []
	 * @throws Exception
	 */
	JsonNode getHierarchy(boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Collects the hierarchy under a node.
	 *
	 * @param parent
	 *   node ID.
	 * @param recursively
	 *   read the entire branch.
	 * @param baselineSets
	 *   read also the baseline set structure.
	 * @return
	 *   the hierarchy node containing {@link #CHILDREN}, {@link #BASELINES}.
	 * @throws Exception
	 */
	JsonNode getChildren(String parent, boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Collects the hierarchy under a node.
	 *
	 * @param id
	 *   node ID.
	 * @param recursively
	 *   read the entire branch.
	 * @param baselineSets
	 *   read also the baseline set structure.
	 * @return
	 *   the hierarchy node containing {@link #CHILDREN}, {@link #BASELINES}.
	 * @throws Exception
	 */
	JsonNode getNode(String id, boolean recursively, boolean baselineSets) throws Exception;

	/**
	 * Gets the name and ID of the baseline sets in a folder.
	 *
	 * @param id
	 *   folder ID or btPath.
	 * @param baselines
	 *   read also the baselines.
	 * @return
	 *   container object with: {@link #BASELINES} property.
	 * @throws Exception
	 */
	JsonNode getBaselineSets(String id, boolean baselines) throws Exception;

	/**
	 * Gets additional info about a baseline set.
	 *
	 * @param id
	 *   folder ID or btPath.
	 * @param name
	 *   baseline set name.
	 * @param version
	 *   baseline set version or null for the current state.
	 * @param baselines
	 *   read also the baselines.
	 * @return
	 *   the baseline set info.
	 * @throws Exception
	 */
	JsonNode getBaselineSet(String id, String name, String version, boolean baselines) throws Exception;

	/**
	 * Collects the list of user-defined attributes for a module.
	 * The  user-defined attributes may be customized per-module while system/shared
	 * attributes are expected to be applied to all the compatible modules.
	 *
	 * @param id
	 *   module ID or btPath.
	 * @param baseline
	 *   baseline ID or null for the current state.
	 * @return
	 *   attribute definition array: "attributes" : [].
	 * @throws Exception
	 */
	JsonNode getAttributes(String id, String baseline) throws Exception;

	/**
	 * An auxiliary function, returns info on the baselines of a node.
	 * The data in the array is {@link #ID}, {@link #NAME}, {@link #PID}, {@link #ATTRIBUTE}.
	 *
	 * @param id
	 *   module ID or btPath.
	 * @return
	 *   baseline array: "baselines" : [].
	 * @throws Exception
	 */
	JsonNode getBaselines(String id) throws Exception;

	/**
	 * Collects the objects of a module.
	 *
	 * @param id
	 *   the object hierarchy (module) btPath or ID.
	 * @param baseline
	 *   the module baseline to read or null for the current state.
	 * @param attributes
	 *   the attribute names to read or null for all.
	 * @param links
	 *   the links to read.
	 * @param limit
	 *   optional limit.
	 * @param modifiedAfter
	 *   optionally collects only the objects modified after this date.
	 * @return
	 *   the node/module objects: "objects" : []
	 * @throws Exception
	 */
	JsonNode getObjects(
			String id,
			String baseline,
			Collection<String> attributes,
			Map<String, ? extends Collection<String>> links,
			Integer limit,
			Date modifiedAfter) throws Exception;

	/**
	 * Collects attachment data.
	 * @param path
	 *   folder1/folder2../[module ID/]attachment ID
	 * @return
	 *   an {@link InputStream#close} is required!
	 * @throws Exception
	 */
	InputStream getAttachment(String path) throws Exception;

}
