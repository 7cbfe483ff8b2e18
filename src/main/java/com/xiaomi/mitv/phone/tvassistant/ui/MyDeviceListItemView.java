/*
 * Builds a device list row in code. The icon sits at the left, the device name to the right of the
 * icon, an arrow at the right edge, and a status label just left of the arrow. setConnected dims
 * or restores the icon and name and shows or hides the status label. The row also holds the
 * adapter's item for that position so the adapter can read it back.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class MyDeviceListItemView extends RelativeLayout {
    /**
     * Stored only so the adapter can read it back later; nothing in this view reads it.
     */
    private com.xiaomi.mitv.phone.tvassistant.adapter.DeviceListAdapter.DeviceItem adapterData;
    private ImageView iconView;
    private TextView nameView;
    private TextView statusView;
    private boolean connected = false;
    private boolean online;
    /**
     * Used to create the text views and apply their text appearance.
     */
    private Context context;

    /**
     * Both constructors build all child views at once, so the setters can be used right after
     * construction.
     */
    public MyDeviceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public MyDeviceListItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * When connected, the icon is at 0.8 alpha and the name fully opaque. When disconnected, both
     * drop to 0.4 and the status label becomes INVISIBLE, which keeps its space so the layout does
     * not shift.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        iconView.setAlpha(connected?0.8f:0.4f);
        nameView.setAlpha(connected?1f:0.4f);
        statusView.setVisibility(connected?VISIBLE:INVISIBLE);

    }

    public com.xiaomi.mitv.phone.tvassistant.adapter.DeviceListAdapter.DeviceItem getAdapterData() {
        return adapterData;
    }

    public void setAdapterData(com.xiaomi.mitv.phone.tvassistant.adapter.DeviceListAdapter.DeviceItem adapterData) {
        this.adapterData = adapterData;
    }

    public void setIconDrawable(Drawable Drawable) {
        iconView.setImageDrawable(Drawable);
    }

    public Drawable getIconDrawable() {
        return iconView.getDrawable();
    }

    private void initViews() {

        // icon
        this.iconView = new ImageView(getContext());
        // The name view's RIGHT_OF rule points at this id, so both must be changed together.
        iconView.setId(1);
        LayoutParams iconViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconViewLp.addRule(CENTER_VERTICAL);
        // Dimension values are read in pixels and truncated to int, as are the other margins here.
        iconViewLp.leftMargin = (int) getResources().getDimension(R.dimen.margin_5);
        addView(iconView, iconViewLp);


        // name
        this.nameView = new TextView(context);
        nameView.setSingleLine(true);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextAppearance(context, R.style.v2_deviceview_name_textview_textstyle);
        LayoutParams nameViewLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameViewLayoutParams.addRule(RIGHT_OF, 1);
        nameViewLayoutParams.topMargin = (int) getContext().getResources().getDimension(R.dimen.deviceview_textview_margin_top);
        nameViewLayoutParams.leftMargin = (int) getContext().getResources().getDimension(R.dimen.margin_50);
        nameViewLayoutParams.addRule(CENTER_VERTICAL);
        addView(nameView, nameViewLayoutParams);

        // arrow and status
        ImageView arrowView = new ImageView(getContext());
        // The status label's LEFT_OF rule points at this id.
        arrowView.setId(100);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.addRule(CENTER_VERTICAL);
        arrowParams.addRule(ALIGN_PARENT_RIGHT);

        arrowView.setImageResource(R.drawable.list_arrow);
        addView(arrowView,arrowParams);

        this.statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER_VERTICAL);
        statusView.setTextAppearance(context, R.style.v2_deviceview_name_textview_textstyle);
        // The status label is given the full item height, and its text is centered vertically, so
        // it lines up with the middle of the row.
        int deviceHeight = (int) getResources().getDimension(R.dimen.device_selection_v2_listview_item_height);
        LayoutParams statusViewLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, deviceHeight);
        statusViewLayoutParams.addRule(CENTER_VERTICAL);
        statusViewLayoutParams.addRule(LEFT_OF,100);
        statusViewLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.margin_25);

        // The text is fixed; the connected state is shown only through the label's visibility.
        statusView.setText(R.string.connected);
        addView(statusView, statusViewLayoutParams);
    }

    public void setDeviceName(String name) {
        nameView.setText(name);
    }

    public String getDeviceName() {
        return nameView.getText().toString();
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Replaces any drawable set earlier through setIconDrawable.
     */
    public void setIconResId(int resId) {
        iconView.setImageResource(resId);
    }

    public ImageView getIconImageView(){
        return iconView;
    }


}
