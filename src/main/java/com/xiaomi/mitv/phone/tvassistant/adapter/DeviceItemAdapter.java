/*
 * Supplies a ListView adapter that turns a list of DeviceListItem entries into DeviceItemView
 * rows. An entry is either an AddDeviceItem placeholder or a RemoteDeviceItem wrapping a
 * ParcelDeviceData, and the remote subclass fixes a type of 1 or 0. The static create factory
 * picks that subclass from a pincode. getView reuses or builds a row, fills in its name, its
 * optional SSID and its type, then calls updateState with flags taken from the entry kind and the
 * device's state.
 */
package com.xiaomi.mitv.phone.tvassistant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.tvassistant.ui.DeviceItemView;

import java.util.ArrayList;
import java.util.List;

public class DeviceItemAdapter extends BaseAdapter {
    /**
     * Base row entry; its name is the text shown unless a remote device supplies a non-empty
     * alias.
     */
    public static abstract class DeviceListItem
    {
        private boolean checked = false;
        private String name;
        public DeviceListItem(String name)
        {
            this.name = name;
        }
        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }
        public String getName()
        {
            return name;
        }
    }

    /**
     * Fixed entry that is checked when created; getView draws it with true as the first
     * updateState flag and with no selection or connection.
     */
    public static class AddDeviceItem extends DeviceListItem
    {
        public AddDeviceItem() {
            super("添加新设备");
            setChecked(true);
        }
    }

    public static abstract class RemoteDeviceItem extends DeviceListItem {
        private boolean enabled = false;
        private boolean selected = false;
        /**
         * Passed to setDeviceType on the row; both subclass constructors overwrite this default
         * with 1 or 0.
         */
        private int type = 1;
        private ParcelDeviceData device;
        /**
         * The ssid becomes the entry's base name, so it is what the row shows when the device has
         * no usable alias.
         */
        public RemoteDeviceItem(ParcelDeviceData device, String ssid)
        {
            super(ssid);
            this.device = device;
        }
        public void setType(int type)
        {
            this.type = type;
        }
        public boolean isSelected() {
            return selected;
        }
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        public ParcelDeviceData getDevice()
        {
            return device;
        }
    }

    public static class ModeOneDeviceItem extends RemoteDeviceItem
    {
        public ModeOneDeviceItem(ParcelDeviceData device, String ssid)
        {
            super(device, ssid);
            setType(1);
        }
    }

    public static class ModeZeroDeviceItem extends RemoteDeviceItem
    {
        public ModeZeroDeviceItem(ParcelDeviceData device, String ssid)
        {
            super(device, ssid);
            setType(0);
        }
    }

    private class DeviceViewHolder
    {
        private DeviceItemView view;
        public DeviceViewHolder(DeviceItemView view)
        {
            this.view = view;
        }
    }

    /**
     * The constructor stores the caller's list itself, so later changes to that list change what
     * getCount and getItem return.
     */
    private List<DeviceListItem> items = new ArrayList<DeviceListItem>();
    private Context context;
    /**
     * When true, each row is built with SSID display on, and remote rows also receive the device's
     * ssid.
     */
    private boolean showSsid = false;
    public DeviceItemAdapter(List<DeviceListItem> items, Context context){
        this(items, context, false);
    }
    public DeviceItemAdapter(List<DeviceListItem> items, Context context, boolean showSsid)
    {
        this.items = items;
        this.context = context;
        this.showSsid = showSsid;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        DeviceItemView layout;
        DeviceViewHolder holder;
        // A recycled row is cast back to DeviceItemView and keeps the holder from its tag; a new
        // row gets a new holder. The tag is set again on both paths.
        if(view == null)
        {
            layout = new DeviceItemView(context, showSsid);
            holder = new DeviceViewHolder(layout);

        }else{
            layout = (DeviceItemView)view;
            holder = (DeviceViewHolder)view.getTag();
        }
        layout.setTag(holder);

        DeviceListItem listItem = (DeviceListItem)getItem(position);
        String name = listItem.getName();
        if(listItem instanceof RemoteDeviceItem)
        {
            layout.setDeviceType(((RemoteDeviceItem) listItem).type);
            RemoteDeviceItem r = (RemoteDeviceItem)listItem;
            if(r.device.state != 0)
            {
            }
            if(r.device.status != 0)
            {
            }

            // The alias replaces the ssid-based name only when it is non-null and non-empty;
            // otherwise the ssid stays.
            if(r.device.alias != null && !r.device.alias.equals(""))
            {
                name = r.device.alias;
            }
            if (showSsid) {
                layout.setSSID(r.device.ssid);
            }
        }
        layout.setDeviceName(name);
        layout.setAdapterData(listItem);

        if(listItem instanceof RemoteDeviceItem)
        {
            // Any nonzero device state counts as connected, and it is passed along with the
            // entry's own selected flag.
            boolean connected = ((RemoteDeviceItem) listItem).device.state != 0;
            layout.updateState(false, ((RemoteDeviceItem) listItem).isSelected(), connected);
        }else if(listItem instanceof AddDeviceItem)
        {

            // The add-device entry passes true as the first flag, with selected and connected both
            // false.
            layout.updateState(true, false, false);
        }

        return layout;
    }

    // A pincode starting with "6" selects type 1, anything else type 0
    public static RemoteDeviceItem create(String pincode, ParcelDeviceData device, String ssid)
    {
        // A null pincode takes the type 0 branch, so callers may pass null.
        if(pincode == null || !pincode.startsWith("6"))
        {
            return new ModeZeroDeviceItem(device, ssid);
        }else{
            return new ModeOneDeviceItem(device, ssid);
        }
    }
}
