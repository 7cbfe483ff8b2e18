/*
 * A relative layout that starts hidden and wraps an inflated tips layout with a background image,
 * an info text and an info image. Callers set a status code, a connected device name and an
 * entrance widget reference. The setters only store these values, and getStatus returns the
 * status.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class DeviceConnectTips extends RelativeLayout {
    private TextView infoText;
    
    private int status = 0;
    private String connectedDeviceName = "";
    
    private MilinkDeviceEntranceWidget2 milinkEntrance;
    private ImageView bgImage;  
    private ImageView infoImage;
    
    public DeviceConnectTips(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
  
    private void initView() {
        // Starts invisible; the owner must show it.
        this.setVisibility(View.INVISIBLE);
        
        // Inflated with no parent, so the root's own layout attributes are replaced by the
        // wrap-content params given to addView.
        View layout = LayoutInflater.from(getContext()).inflate(
                R.layout.widget_device_connect_tips, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(layout, layoutParams);
        
        bgImage = (ImageView) layout.findViewById(R.id.widget_device_connect_tips_bg_imageview);
        infoText = (TextView) layout.findViewById(R.id.widget_device_connect_tips_info_textview);
        infoImage = (ImageView) layout.findViewById(R.id.widget_device_connect_tips_info_imageview);

    }
    
    public void setMilinkDeviceEntranceWidget2(MilinkDeviceEntranceWidget2 entrance) {
        milinkEntrance = entrance;
    }
    
    public void setConnectedDeviceName(String deviceName) {
        connectedDeviceName = deviceName;
    }
    
    public int getStatus() {
        return status;
    }
    
    /**
     * Any value is accepted as it is.
     */
    public void setStatus(int s) {

        status = s;
    }
}
