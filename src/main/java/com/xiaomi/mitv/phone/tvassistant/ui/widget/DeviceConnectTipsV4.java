/*
 * A relative layout that starts hidden and wraps a tips layout whose background image forwards
 * taps to an optional listener. It holds a status code guarded by two transition rules in
 * setStatus, plus a device name and entrance widget reference that callers set.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class DeviceConnectTipsV4 extends RelativeLayout {
    private TextView infoText;
    
    private int status = 0;
    private String connectedDeviceName = "";
    
    private MilinkDeviceEntranceWidgetV4 milinkEntrance;
    private ImageView bgImage;     
    
    public interface OnDeviceTipsClickListener {
        void onDeviceTipsClick();
    }
    /**
     * Null until set; a tap with no listener only logs.
     */
    private OnDeviceTipsClickListener clickListener;
    
    public DeviceConnectTipsV4(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
  
    public void setOnDeviceTipsClickListener(OnDeviceTipsClickListener listener) {
        clickListener = listener;
    }
    
    private void initView() {
        this.setVisibility(View.INVISIBLE);
        
        // Inflated with no parent and added with wrap-content params, so the layout root's own
        // size attributes are not used.
        View layout = LayoutInflater.from(getContext()).inflate(
                R.layout.widget_device_connect_tips_v4, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(layout, layoutParams);
        
        bgImage = (ImageView) layout.findViewById(R.id.widget_device_connect_tips_bg_imageview);
        infoText = (TextView) layout.findViewById(R.id.widget_device_connect_tips_info_textview);
        
        // Only the background image takes taps, so the text area does not trigger the listener
        // unless it lies inside the image's bounds.
        bgImage.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.i("DeviceConnectTipsV4", "tips on click");
                if (clickListener != null) {
                    clickListener.onDeviceTipsClick();
                }
            }
        });
    }
    
    public void setConnectedDeviceName(String deviceName) {
        connectedDeviceName = deviceName;
    }
    
    public void setMilinkDeviceEntranceWidgetV4(MilinkDeviceEntranceWidgetV4 entrance) {
        milinkEntrance = entrance;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int s) {
        // While the status is 104, values below 104 are dropped except 3. From 104, 52 is ignored,
        // while 3 or 105 is stored.
        if(status == 104&&s!=3&&s<104){
            Log.i("DeviceConnectTipsV4","switching wifi, reject set airkan status");
            return;
        }
        if(status==3&&s==52){
            //当前状态为3时忽略状态52
            return;
        }
        // Reached only when neither rule fired. From 0, any value is stored.
        status = s;
    }
}
