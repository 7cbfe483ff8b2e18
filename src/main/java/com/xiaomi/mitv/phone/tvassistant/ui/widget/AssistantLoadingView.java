/*
 * Builds a centered loading indicator in code: an image, R.drawable.loading by default, with a
 * caption placed below it using RelativeLayout rules. startLoading and stopLoading each pair a
 * change in this view's visibility with stopping or starting the image's frame animation.
 * setHitText and setLoadingDrawableResId replace the caption and the image after setup.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;

public class AssistantLoadingView extends LoadingBaseView {
    private ImageView loadingImage;
    private TextView loadingText;

    public AssistantLoadingView(Context context) {
        super(context);
        setupViews();
    }

    public AssistantLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        loadingImage = new ImageView(getContext());
        // An explicit id is needed so that the caption's BELOW rule can refer to the image.
        loadingImage.setId(12);
        loadingImage.setImageResource(R.drawable.loading);

        android.widget.RelativeLayout.LayoutParams imageParams = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The same value later becomes the caption's bottom padding, so the gap above the image
        // matches the gap below the text.
        int loadingImageMarginTop = (int) getResources().getDimension(R.dimen.loadingmore_margin);
        imageParams.topMargin = loadingImageMarginTop;
        imageParams.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
        addView(loadingImage, imageParams);

        loadingText = new TextView(getContext());
        loadingText.setTextAppearance(getContext(), R.style.loading_more_textstyle);
        android.widget.RelativeLayout.LayoutParams textParams = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

        int loadingTextPaddingTop = (int) getResources().getDimension(R.dimen.loadingmore_divider_pace);
        textParams.addRule(android.widget.RelativeLayout.BELOW, loadingImage.getId());
        textParams.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
        loadingText.setPadding(0, loadingTextPaddingTop, 0, loadingImageMarginTop);
        loadingText.setText(R.string.loading_more);
        addView(loadingText, textParams);
    }

    @Override
    public void startLoading() {
        // Animation control applies only when the current drawable is an AnimationDrawable; a
        // static drawable is left alone and only visibility changes.
        if (loadingImage.getDrawable() instanceof android.graphics.drawable.AnimationDrawable) {
            ((android.graphics.drawable.AnimationDrawable) loadingImage.getDrawable()).stop();
        }
        setVisibility(INVISIBLE);
    }

    @Override
    public void stopLoading() {
        if (loadingImage.getDrawable() instanceof android.graphics.drawable.AnimationDrawable) {
            ((android.graphics.drawable.AnimationDrawable) loadingImage.getDrawable()).start();
        }
        setVisibility(VISIBLE);
    }

    public void setHitText(String text) {
        loadingText.setText(text);
    }

    /**
     * The start and stop overrides look up the drawable each time, so a drawable swapped in here
     * is the one they animate next.
     */
    public void setLoadingDrawableResId(int resId) {
        loadingImage.setImageResource(resId);
    }
}
