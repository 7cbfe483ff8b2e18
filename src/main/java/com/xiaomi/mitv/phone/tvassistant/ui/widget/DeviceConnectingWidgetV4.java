/*
 * A status icon that stacks three centred images in one spot and shows one of them for the codes
 * 0, 1 and 2. Code 1 also runs the connecting image's frame animation, and every other code stops
 * it. Any other code hides all three.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.phone.tvassistant.R;

public class DeviceConnectingWidgetV4 extends RelativeLayout {
    private ImageView notConnectedIcon;
    private ImageView connectedIcon;
    private ImageView connectingIcon;

  
    public DeviceConnectingWidgetV4(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
  
    private void initView() {
        // The icons are added in this order, so a later one would draw over an earlier one.
        // setStatus keeps just one visible.
        notConnectedIcon = new ImageView(getContext());
        notConnectedIcon.setImageResource(R.drawable.btn_title_bar_icon_not_connected);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(notConnectedIcon, params);
        
        connectedIcon = new ImageView(getContext());
        connectedIcon.setImageResource(R.drawable.title_bar_icon_connected);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(connectedIcon, params);
        
        connectingIcon = new ImageView(getContext());
        connectingIcon.setImageResource(R.drawable.device_connecting);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(connectingIcon, params);
        
        // Called after all three icons exist, since setStatus touches each of them; the widget
        // starts on code 0.
        setStatus(0);
    }
    
    public void setStatus(int status) {
        // Codes other than 0, 1 or 2 make all three icons invisible.
        notConnectedIcon.setVisibility(status == 0 ? View.VISIBLE : View.INVISIBLE);
        connectingIcon.setVisibility(status == 1 ?  View.VISIBLE : View.INVISIBLE);
        connectedIcon.setVisibility(status == 2 ?  View.VISIBLE : View.INVISIBLE);
        
        if(status == 1) {
            // The connecting drawable must be an AnimationDrawable, or this cast throws
            // ClassCastException. Each call with 1 starts it again.
            AnimationDrawable anim = (AnimationDrawable) connectingIcon.getDrawable();
            anim.start();
        } else {
            // stop also runs when the animation is not running, so any status other than 1 leaves
            // it stopped.
            AnimationDrawable anim = (AnimationDrawable) connectingIcon.getDrawable();
            anim.stop();
        }
    }
}
