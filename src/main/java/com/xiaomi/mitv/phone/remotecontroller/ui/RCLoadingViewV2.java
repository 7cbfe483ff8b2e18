/*
 * Shows a loading indicator as a single image child, an inner drawable over an outer background
 * drawable. show spins the whole view with a rotate animation, and hide makes it invisible and
 * stops the spin.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.assistantcommon.R;

/**
 * Loading indicator with a rotating ring
 */
public class RCLoadingViewV2 extends LoadingBaseView {

    private ImageView innerImage;

    public RCLoadingViewV2(Context context) {
        super(context);
        initView(context);
    }

    public RCLoadingViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The outer ring is the image's background and the inner one its content, so both turn
     * together as one child. Both constructors call this after super.
     */
    protected void initView(Context context) {
        innerImage = new ImageView(getContext());
        RelativeLayout.LayoutParams innerImageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(innerImage, innerImageLayoutParams);
        innerImage.setImageResource(R.drawable.loading_inner);
        innerImage.setBackgroundResource(R.drawable.loading_outer);
    }

    /**
     * Show ring
     */
    public void show() {
        // A fresh animation is loaded on each call and replaces any animation already set on this
        // view.
        setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        startAnimation(animation);
    }

    /**
     * Hide ring
     */
    public void hide() {
        // INVISIBLE keeps the view's space in the layout, and clearing the animation stops the
        // rotation while it is hidden.
        setVisibility(View.INVISIBLE);
        clearAnimation();
    }

    /**
     * Show ring; the message is not displayed
     * @param errorMessage prompt information
     */
    public void showWithMessage(String errorMessage) {
        show();
    }

    @Override
    public void stopLoading() {
        setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        startAnimation(animation);
    }

    @Override
    public void startLoading() {
        setVisibility(View.INVISIBLE);
        clearAnimation();
    }

}
