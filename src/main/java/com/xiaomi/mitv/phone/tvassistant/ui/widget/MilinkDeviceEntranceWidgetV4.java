package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The title-bar entrance to the connected TV that DeviceConnectTipsV4 points its tips at
 * (the tips keep a reference to it; nothing else of it is used).
 */
public class MilinkDeviceEntranceWidgetV4 extends RelativeLayout {

    public MilinkDeviceEntranceWidgetV4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
