/*
 * Holds the item list for an Android list adapter, and subclasses supply the views. Every
 * setItems, addItems and clear call changes the internal list and then calls notifyDataSetChanged,
 * so the attached list redraws.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListDataAdapter<T> extends BaseAdapter {
	private final Context context;
	private List<T> items = new ArrayList<T>();

	public ListDataAdapter(Context context) {
		this.context = context;
	}

	public Context getContext2() {
		return context;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents; a null or empty argument leaves the adapter empty but still notifies.
	 */
	public void setItems(List<T> newItems) {
		items.clear();
		if (null != newItems && newItems.size() > 0) {
			items.addAll(newItems);
		}
		notifyDataSetChanged();
	}

	public void setItems(T[] newItems) {
		items.clear();
		if (null != newItems && newItems.length > 0) {
			for (T item : newItems) {
				items.add(item);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends; null or empty input changes nothing and sends no notification.
	 */
	public void addItems(List<T> newItems) {
		if (null != newItems && newItems.size() > 0) {
			items.addAll(newItems);
			notifyDataSetChanged();
		}
	}

	public void addItems(T[] newItems) {
		if (null != newItems && newItems.length > 0) {
			for (T item : newItems) {
				items.add(item);
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it skip notifyDataSetChanged.
	 */
	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Out-of-range positions, such as -1 or getCount(), give null rather than throwing.
	 */
	@Override
	public T getItem(int position) {
		if (position < 0 || position >= getCount()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
