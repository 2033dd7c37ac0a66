package com.oblavel.doorsbridge.rtf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Represents a list table contained in an RTF document. The classes, strings, etc. in this class are not synchronized therefore it is
 * NOT THREAD SAFE. If use cases demand thread safety, it needs to be implemented.
 * 
 */
public class ListTable {	

	public final static Logger logger = Logger.getLogger(ListTable.class);

	/**
	 * Represents a single list in a list table of an RTF document.
	 * Stores whether the list is numbered or not, has to be used or not, etc. 
	 * 
	 */
	public static class List	{

		/**
		 * If list set numbering has been parsed already
		 */
		private boolean	listTypeParsed;
	
		/**
		 * If true => list is numbered, else has bullets.
		 */
		private boolean	numbered = false;
	
		/**
		 * Whether the current list is needed or not. (Because some lists are not used because they are overriden and therefore we do not
		 * need to add them to the RTF document.)
		 */
		private boolean	used = false;
	
		/**
		 * Set to -1 originally. Less than -5 cannot be, Negative values are used temporarily (during parsing), because positive ones are
		 * already used for something else in the RTF overwrite table.
		 */
		private int listid = -1;
	
		/**
		 * The list number referred by \lsN keywords. Initially -1, element 0 is NULL in the RTF document. Temporarily, values can be
		 * from -1 to -5 to be easily replaceable. It is used only in case of overwritable list. DEFAULT values in the \listoverride table
		 * can be from -1 to -5. For these values, a real listid needs to be added afterwards when all the lists in the document are
		 * retrieved.
		 */
		private int ls = -1;
	
		/**
		 * @constructor
		 */
		public List() {
		}
	
		/**
		 * @constructor
		 */
		public List(boolean numbered) {
			this.numbered = numbered;
		}
	
		/**
		 * @return id of the list
		 */
		public int getListid() {
			return listid;
		}
	
		/**
		 * Sets id of the list
		 */
		public void setListid(int id) {
			// Ids -5..-1 are reserved, so such a value is dropped and the old id kept; since the
			// initial -1 is in that range, it can never be set back.
			if (id >= -5 && id <= -1)	{
				if (logger.isDebugEnabled())
					logger.debug("List id cannot be between -1 and -5");
			}
			else
				this.listid = id;		
		}
	
		/**
		 * @return whether the list is numbered or not
		 */
		public boolean isNumbered()	{
			return numbered;
		}
	
		/**
		 * Sets numbering attribute of the list.
		 * 
		 * @param numbered
		 */
		public void setNumbered(boolean numbered) {
			this.numbered = numbered;
		}
	
		/**
		 * @return ls attribute -- @see fields section
		 */
		public int getLs() {
			return ls;
		}
	
		/**
		 * Sets ls attribute -- @see fields section
		 */
		public void setLs(int ls) {
			this.ls = ls;
		}
	
		/**
		 * @return Returns whether the list is needed for the document or not
		 */
		public boolean isUsed()	{
			return used;
		}
	
		/**
		 * Used for optimization: only unused lists are removed from the table.
		 */
		public void setUsed(boolean used) {
			this.used = used;
		}
	
		/**
		 * @return a list table entity for the given list with the correct id, which is the contents of the list table in the RTF
		 *         document.
		 */
		public String getListRTFString(int listtemplateid, Integer bulletFont) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\\list\\listtemplateid");
			sb.append(listtemplateid);
			sb.append("\\listhybrid");
			// A fresh generator per call makes level template ids unique within this list only.
			IdGenerator levelIdGen = new IdGenerator();
	
			if (!isNumbered())	{
				// Bulleted lists write nine identical levels, depth 0 to 8, with \levelnfc value
				// 23, the RTF bullet format.
				final int numDistinctLevels = 9;
				int level = 0;
				int fontNum = -1;
				// A fontNum of -1 means no \f font reference is written for the level.
				if (bulletFont != null) {
					fontNum = bulletFont;
				}
				for (int i = 0; i < numDistinctLevels; i++)
					appendListLevel(sb, levelIdGen.nextInt(), 23, "\\'01\\u-3913 ?", null, level++, fontNum);
			} else	{
				int level = 0;
				// Numbering cycles per RTF codes 0 (Arabic), 4 (lowercase letter), 2 (lowercase
				// Roman); "'01" in levelnumbers points at the level placeholder in leveltext.
				appendListLevel(sb, levelIdGen.nextInt(), 0, "\\'02\\'00.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 4, "\\'02\\'01.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 2, "\\'02\\'02.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 0, "\\'02\\'03.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 4, "\\'02\\'04.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 2, "\\'02\\'05.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 0, "\\'02\\'06.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 4, "\\'02\\'07.", "'01", level++, -1);
				appendListLevel(sb, levelIdGen.nextInt(), 2, "\\'02\\'08.", "'01", level++, -1);
			}
	
			sb.append("\\listid");
			// \listid comes after the levels and must match the \listid written in the override
			// table.
			sb.append(getListid());
	
			sb.append("}");
	
			return sb.toString();
		}

		private void appendListLevel(StringBuilder sb, int leveltemplateid, int levelnfcn, String leveltextStr, String levelnumbersStr,
				int levelDepth, int fontNum) {
			sb.append("{\\listlevel\\levelnfcn");
			sb.append(levelnfcn);
			sb.append("\\levelfollow0\\levelstartat1\\levelspace360\\levelindent0");
			sb.append("{\\leveltext\\leveltemplateid");
			sb.append(leveltemplateid);
			sb.append(leveltextStr);
			sb.append(";}");
	
			sb.append("{\\levelnumbers");
			if (levelnumbersStr != null && levelnumbersStr.length() != 0)
				sb.append('\\').append(levelnumbersStr);
			sb.append(";}");
	
			// Indent grows by 720 twips per depth: depth 0 gives 720, depth 8 gives 6480; \fi-360
			// makes a hanging first line.
			int indent = (1 + levelDepth) * 720;
			if (fontNum != -1) {
				sb.append("\\f").append(fontNum);
			}
			String append = "\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\fi-360"
					+ "\\li"+indent+"\\lin"+indent;
			sb.append(append);
			sb.append("}");
		}
	
		/**
		 * @return true if listtype has already been parsed in the current list, false otherwise, so that only the first
		 *         \listsetnumbering will be recognized and the second one ignored.
		 */
		public boolean isListTypeParsed()	{
			return listTypeParsed;
		}
	
		/**
		 * Sets whether current lists' listtype has been parsed in the current list.
		 */
		public void setListTypeParsed(boolean parsed) {
			this.listTypeParsed = parsed;
		}
	}

	/**
	 * @return Returns a list table entity with the correct ids, which is the contents of the list table in the RTF document.
	 */
	public String getListtableRTFString(Integer bulletFont) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\\*\\listtable");

		// Template ids are random and only unique within one call, so they differ between calls.
		IdGenerator listtemplateidGen = new IdGenerator();
		int listtemplateid = -1;

		//Generate the RTF string of the lists.
		for (List list : listtable.values())	{
			listtemplateid = listtemplateidGen.nextInt();
			sb.append(list.getListRTFString(listtemplateid, bulletFont));
		}
		
		sb.append("}");
		return sb.toString();
	}

	/**
	 * @return a listoverride table entity for the given list with the correct id, which is the contents of the listoverride table in the
	 *         RTF document.
	 */
	public String getListoverridetableRTFString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\\*\\listoverridetable");

		//Generate the RTF string of the overridelist list elements.
		for (List list : listtable.values())	{
			// Each list gets one override with no level overrides; its \ls number is what \lsN in
			// the text refers to.
			sb.append("{\\listoverride");
			sb.append("\\listid");
			sb.append(list.getListid());
			sb.append("\\listoverridecount0");
			sb.append("\\ls");
			sb.append(list.getLs());
			sb.append("}");
		}
		
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Contains all the lists needed to be added to the generated RTF document.
	 */
	private Hashtable<Integer, List> listtable = new Hashtable<Integer, List>();

	/**
	 * Pointer to the list last parsed.
	 */
	private List currentList;

	/**
	 * Generates random ids for lists.
	 * 
	 */
	private static class IdGenerator extends Random {
		/**
		 * Ids are unique only per generator instance; contains is a linear search over all ids
		 * handed out.
		 */
		private ArrayList<Integer> occupiedValues = new ArrayList<Integer>();

		/**
		 * Reserving -5..-1 keeps -1, the unset marker, and the temporary ls values from ever being
		 * generated.
		 */
		public IdGenerator() {
			//Values -5 to -1 are reserved
			for (int i = -5; i < 0; i++)
				occupiedValues.add(new Integer(i));
		}

		/**
		 * @return an int that is not yet taken.
		 */
		@Override
		public int nextInt() {
			int val = 0;
			do	{
				// super.nextInt() covers the whole int range, including zero and negatives below
				// -5.
				val = super.nextInt();
			} while(occupiedValues.contains(new Integer(val)));
			occupiedValues.add(new Integer(val));
			return val;
		}

		/**
		 * Use on reading in list ids
		 */
		public void putOccupiedValue(int val)	{
			occupiedValues.add(new Integer(val));
		}
	}

	private IdGenerator	listIdGen	= new IdGenerator();

	/**
	 * Generates a new list with correct, newly generated id and puts into listTable.
	 * 
	 * @return new new list.
	 */
	public List generateNewList(boolean numbered) {
		List list = new List();
		list.setListid(listIdGen.nextInt());
		// The new ls is one past the largest existing ls, so 1 for an empty table; existing ls 1
		// and 3 give 4.
		int maxLs = 0;
		for (List l : listtable.values())
			maxLs = l.getLs() > maxLs ? l.getLs() : maxLs;
		list.setLs(maxLs + 1);
		list.setNumbered(numbered);
		list.setUsed(true); // remove later if not used by overrides
		listtable.put(new Integer(list.getListid()), list);
		return list;
	}
	
	/**
	 * Sets the listid of the list currently parsed.
	 * 
	 * @param id
	 *            List id to set.
	 */
	public void setCurrentListId(int id) {
		if (currentList == null)	{
			if (logger.isDebugEnabled() )
				logger.debug("unexpected \\listid keyword");
			return;
		}
		currentList.setListid(id);
		// Parsed ids are marked occupied so generated ids never collide with them.
		listIdGen.putOccupiedValue(id);
	}

	/**
	 * Invoked after the whole list table has been parsed from an RTF document. The main job of the method is to delete unneeded lists
	 * from the list table.
	 */
	public void removeUnusedLists() {
		// Entries are re-keyed by the list's current listid, not the old key, so id changes made
		// after insertion are picked up.
		Hashtable<Integer, List> newListtable =	new Hashtable<Integer, List>();

		for (Integer key : listtable.keySet())	{
			List list = listtable.get(key);
			if (list.isUsed())
				newListtable.put(new Integer(list.getListid()), list);
		}

		this.listtable = newListtable;

		//Assign correct ls attributes to lists to be printed out into the RTF document.
		int i = 1;
		for (List list : listtable.values())
			list.setLs(i++);
	}

	/**
	 * Returns List element by ls.
	 * 
	 * @return list or null, if not found in list table.
	 */
	public List getListByLs(int ls) {
		for (List list : listtable.values())	{
			if (list.getLs() == ls)
				return list;
		}
		return null;
	}

	/**
	 * Adds the list being parsed to list table. Invoked when parsable object changes either when a new list is initialized or overriding
	 * list is initialized.
	 */
	public void finishCurrentList()	{
		// A list that never got a \listid keeps -1 and is discarded; an existing entry with the
		// same id is replaced.
		if (currentList != null && currentList.getListid() != -1)
			listtable.put(new Integer(currentList.listid), currentList);
		this.currentList = null;
	}

	/** 
	 * Initializes new list.
	 */
	public void newList() {
		finishCurrentList();
		currentList = new List();
	}
	
	/**
	 * Sets the current list numbering, if it was not set before in the current listtable.
	 * 
	 * @param isNumbered
	 *            whether the current list to be generated is numbered.
	 */
	public void setCurrentListNumbering(boolean isNumbered)	{
		if (currentList == null)	{
			if (logger.isDebugEnabled())
				logger.debug("unexpected \\levelnfcn keyword");
			return;
		}
		// Only the first numbering keyword of a list counts; later ones are ignored.
		if ( ! currentList.isListTypeParsed() )
		{
			currentList.setListTypeParsed(true);
			currentList.setNumbered(isNumbered);
		}
	}
	
	/**
	 * Sets the ls (and "ls"lsdef) attributes of overriding list to point to the overriden list (and have the same listid and "ls"lsdef).
	 */
	public void setListLs(int overridingListId, int ls) {
		// The table is keyed by listid, so the overriding list must already be finished under that
		// id.
		List overridinglist = listtable.get(new Integer(overridingListId));
		if (overridinglist == null)	{
			if (logger.isDebugEnabled())
				logger.debug("list override table: overriding list not found");
			return;
		}

		overridinglist.setLs(ls);
	}


}
