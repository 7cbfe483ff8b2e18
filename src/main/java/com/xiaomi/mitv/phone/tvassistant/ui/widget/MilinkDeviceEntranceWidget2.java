package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The title-bar entrance to the connected TV that DeviceConnectTips points its tips at
 * (the tips keep a reference to it; nothing else of it is used).
 */
public class MilinkDeviceEntranceWidget2 extends RelativeLayout {

    public MilinkDeviceEntranceWidget2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
