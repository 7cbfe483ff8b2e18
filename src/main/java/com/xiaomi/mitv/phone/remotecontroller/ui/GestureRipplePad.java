/*
 * Builds a gesture thumb from a four-ring ripple pad with a solid circle of the thumb color
 * centred over it. activate fades the whole view to transparent over 500 ms. The ripple is only
 * built here; this class does not play it.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.assistantcommon.R;

public class GestureRipplePad extends GesturePadThumbPad {
    private ImageView[] thumbViews = new ImageView[4];
    private int[] sizes = {5, 4, 3, 2};

    public GestureRipplePad(Context context) {
        super(context);
        buildPad();
    }

    private void buildPad() {
        int thumbSize = (int) getResources().getDimension(R.dimen.gesturepad_thumb_size);
        int thumbPadSize = (int) getResources().getDimension(R.dimen.gesturepad_thumbpad_size);
        // Rings run from the thumb size up to the pad size, thick and opaque on the inside (stroke
        // 5, alpha 1.0) and thinner and fainter outward (stroke 2, alpha 0.4).
        RipplePad ripplePad = new RipplePad(getContext(), thumbPadSize, thumbSize, 4, new int[]{5, 4, 3, 2}, new float[]{1.0f, 0.9f, 0.6f, 0.4f}, R.color.gesture_pad_thumb_color);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbPadSize, thumbPadSize);
        addView(ripplePad, params);

        CircleView view = new CircleView(    getContext());
        view.setSolid(true);
        view.setColorResId(R.color.gesture_pad_thumb_color);
        view.setRealWidth(thumbSize);
        params = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(view, params);
    }


    @Override
    public void activate() {
        // The view stays visible at alpha 0 after the fade, and nothing here restores its alpha.
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
        alphaOut.setDuration(500);
        alphaOut.start();
    }
}
