/*
 * Keeps an ordered, growable list of items that subclasses type through T, with bulk replace and
 * append and bounds-checked lookup.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class UDTInfos<T> {

	private List<T> mGroup = new ArrayList<T>();

	public void setGroup(List<T> group) {
		mGroup.clear();
		addGroup(group);
	}
	
	public void setGroup(T[] group) {
		setGroup(Arrays.asList(group));
	}
	
	/**
	 * A null or empty list is ignored, so setGroup with one simply empties the group.
	 */
	public void addGroup(List<T> group) {
		if (group != null && group.size() > 0)
			mGroup.addAll(group);
	}
	
	public void addGroup(T[] group) {
		addGroup(Arrays.asList(group));
	}

	public void addItem(T item) {
		mGroup.add(item);
	}
	
	/**
	 * Returns null for an index outside 0..size-1 instead of throwing.
	 */
	public T getItem(int position) {
		if (position >= 0 && position < mGroup.size())
			return mGroup.get(position);
		return null;
	}
	
	/**
	 * Returns the internal list itself, so changes by the caller affect this object.
	 */
	public List<T> getGroup() {
		return mGroup;
	}
	
	public void clear() {
		mGroup.clear();
	}
}
