/*
 * Adapts a list of DeviceItem entries into MyDeviceListItemView rows for a ListView. getView
 * reuses or creates a row and copies the entry's name and icon resource into it. It takes the
 * online and connected flags from OnlineDeviceItem entries; any other entry is shown as online and
 * not connected.
 */
package com.xiaomi.mitv.phone.tvassistant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.phone.tvassistant.ui.MyDeviceListItemView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private class ListViewHolder
    {
        private MyDeviceListItemView view;
        public ListViewHolder(MyDeviceListItemView view)
        {
            this.view = view;
        }
    }
    /**
     * Stored by reference from the constructor and read directly by getCount and getItem, so a
     * null list fails on first use.
     */
    private List<DeviceItem> items;
    private Context context;

    public DeviceListAdapter(Context context, List<DeviceItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyDeviceListItemView layout;
        ListViewHolder holder;
        // Recycled rows are cast back to MyDeviceListItemView and keep their tag holder; the tag
        // is set again on both paths.
        if(view == null)
        {
            layout = new MyDeviceListItemView(context);
            holder = new ListViewHolder(layout);
        }else{
            layout = (MyDeviceListItemView)view;
            holder = (ListViewHolder)view.getTag();
        }
        layout.setTag(holder);

        DeviceItem item = (DeviceItem)getItem(i);
        layout.setDeviceName(item.getDeviceName());
        layout.setIconResId(item.getIconResId());
        layout.setAdapterData(item);

        // Both setters run on both branches, so a recycled row never keeps the online or connected
        // flags of the entry it showed before.
        if(item instanceof OnlineDeviceItem)
        {
            layout.setOnline(((OnlineDeviceItem) item).isOnline());
            layout.setConnected(((OnlineDeviceItem) item).isConnected());
        }else{
            layout.setOnline(true);
            layout.setConnected(false);
        }
        return layout;
    }

    /**
     * Base entry holding the display name and the icon resource id that getView reads.
     */
    public static abstract class DeviceItem
    {
        private int iconResId;
        private String deviceName;
        public String getDeviceName()
        {
            return deviceName;
        }
        public int getIconResId()
        {
            return iconResId;
        }
    }

    /**
     * Entry kind whose online and connected flags drive the row's status display.
     */
    public static abstract class OnlineDeviceItem extends DeviceItem
    {
        private boolean online;
        private boolean connected;

        public boolean isConnected() {
            return connected;
        }

        public boolean isOnline() {
            return online;
        }
    }

}
