/*
 * Keeps item ids indexed by 1-based object number and grows on demand. put stores at objectNo - 1,
 * set pads any gap with NULL_ITEM_ID, and get returns null out of range instead of throwing. Every
 * add method throws, so the list grows only through set and put.
 */
package com.oblavel.doorsbridge.util;

import java.util.ArrayList;
import java.util.Collection;

public class ItemIdList extends ArrayList<Integer> {
	/**
	 * Filler for padded positions where no id has been stored.
	 */
	public static final Integer NULL_ITEM_ID = 0;

	public ItemIdList() {
		super();
	}

	/**
	 * The argument is only the initial capacity, and the list still starts empty.
	 */
	public ItemIdList( int size ) {
		super( size );
	}

	/**
	 * Object numbers of 0 or less and null ids are ignored. For example, put(3, 42) on an empty
	 * list pads positions 0 and 1 with 0 and stores 42 at position 2.
	 */
	public ItemIdList put( int objectNo, Integer itemId ) {
		if (objectNo > 0  &&  itemId != null)
			set( objectNo - 1, itemId );
		return this;
	}

	@Override
	public Integer get( int index ) {
		return index >= 0  &&  index < size() ? super.get(index) : null;
	}

	/**
	 * When idx is at or past the end, padding adds idx - size() + 1 entries, e.g. three for size 2
	 * and idx 4. It calls super.add because this class's add(Integer) throws.
	 */
	@Override
	public Integer set( int idx, Integer value ) {
		// Pad with NULL_ITEM_ID so that idx becomes a valid position
		for (int i = size() - idx;  i <= 0;  i++)
			super.add( NULL_ITEM_ID );
		// A negative idx skips the padding, and ArrayList.set then throws
		// IndexOutOfBoundsException.
		return super.set( idx, value );
	}

	@Override
	@Deprecated
	public void add( int index, Integer element ) {
		throw new UnsupportedOperationException( "ItemIdList.add(int, Integer)" );
	}

	@Override
	@Deprecated
	public boolean add( Integer e ) {
		throw new UnsupportedOperationException( "ItemIdList.add(Integer)" );
	}

	@Override
	@Deprecated
	public boolean addAll( Collection<? extends Integer> c ) {
		throw new UnsupportedOperationException( "ItemIdList.addAll(Collection)" );
	}

	@Override
	@Deprecated
	public boolean addAll( int index, Collection<? extends Integer> c ) {
		throw new UnsupportedOperationException( "ItemIdList.addAll(int, Collection)" );
	}
}
