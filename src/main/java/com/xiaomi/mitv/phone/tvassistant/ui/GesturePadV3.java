/*
 * Configures the Mousepad surface through its overridable hooks. It supplies a GestureTouchHintPad
 * as the thumb pad, turns long press off, shows the tips using the assistant tips text style, and
 * uses the adjust-up drawable as the orientation image.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePadThumbPad;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.rc.Mousepad;

public class GesturePadV3 extends Mousepad {
    public GesturePadV3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GesturePadThumbPad getThumbPad() {
        return new GestureTouchHintPad(getContext());
    }

    @Override
    protected boolean isLongPressEnabled(){
        return false;
    }

    @Override
    protected int getOrientationResId(){
        return R.drawable.remote_control_adjust_up;
    }

    @Override
    protected boolean isTipsVisible(){
        return true;
    }

    @Override
    protected int getTipsTextAppearance(){
        return R.style.gesture_pad_assistant_tips_textstyle;
    }
}
