/*
 * An adapter that keeps its own copy of a list and hands each row's view to an ItemViewFactory,
 * passing the row as an Item. setItems replaces the contents and notifies observers, and row ids
 * are simply positions.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter2<T> extends BaseAdapter {
    /**
     * Create an entry to be displayed in this list
     */
    public static interface ItemViewFactory {
        View createView(Context context, Item item, View convertView, ViewGroup parent);
    }

    public static class Item {

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        private int type;
        private Object data;
    }

    private Context context;
    private List<T> items = new ArrayList<T>();
    private ItemViewFactory factory;

    public ListAdapter2(Context context, ItemViewFactory factory) {
        this.context = context;
        this.factory = factory;
    }

    /**
     * The caller's list is copied, so later changes to it are not seen until setItems runs again.
     * Null or empty input leaves the adapter empty but still sends a change notification.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every element is cast to Item, so the stored elements must be Item instances or this
        // throws ClassCastException.
        Item item = (Item)getItem(position);
        return factory.createView(context, item, convertView, parent);
    }
}
