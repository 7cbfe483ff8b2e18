/*
 * Bottom-anchored, full-width dialog built from a fixed layout with a title, a subtitle, an image
 * and two text buttons. Callers set listeners and button visibility, then call build(). build()
 * attaches the listeners and centers the positive button when the negative one is not visible. The
 * getters expose the views so callers can change their text and visibility.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

public class CommonDialog extends Dialog {

    private View.OnClickListener positiveListener, negativeListener;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView topImage;

    public CommonDialog(Context context) {
        super(context);

        // This must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        findViews();

        // Gravity plus MATCH_PARENT width makes the dialog span the bottom edge.
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (ViewGroup.LayoutParams.MATCH_PARENT);
        lp.height = (ViewGroup.LayoutParams.WRAP_CONTENT);

        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    private void findViews() {
        positiveButton = (TextView) findViewById(R.id.common_dialog_positive_btn);
        negativeButton = (TextView) findViewById(R.id.common_dialog_negative_btn);
        titleView = (TextView) findViewById(R.id.common_dialog_title);
        subtitleView = (TextView) findViewById(R.id.common_dialog_subtitle);
        topImage = (ImageView) findViewById(R.id.common_dialog_top_imageview);
    }

    /**
     * Order matters: listeners set after build are never attached, and visibility changes made
     * after build don't re-center the button.
     */
    public CommonDialog build() {
        bindListeners();
        alignPositiveButton();
        return this;
    }

    public CommonDialog setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    public CommonDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    private void bindListeners() {
        // A null listener leaves the button's existing click behaviour untouched.
        if (positiveListener != null) {
            positiveButton.setOnClickListener(positiveListener);
        }
        if (negativeListener != null) {
            negativeButton.setOnClickListener(negativeListener);
        }
    }

    public View getPositiveButton() {
        return positiveButton;
    }

    public View getNegativeButton() {
        return negativeButton;
    }

    public TextView getTitleView(){
        return titleView;
    }

    public TextView getSubtitleView(){
        return subtitleView;
    }

    public void alignPositiveButton(){
        // This covers both INVISIBLE and GONE. Side margins are zeroed while top and bottom
        // margins are kept, so the centered button is not pushed off center. The cast requires the
        // button's parent to be a FrameLayout.
        if (negativeButton.getVisibility() != View.VISIBLE){
            FrameLayout.LayoutParams positiveLp = (FrameLayout.LayoutParams) positiveButton.getLayoutParams();
            positiveLp.gravity = Gravity.CENTER_HORIZONTAL;
            positiveLp.setMargins(0, positiveLp.topMargin, 0, positiveLp.bottomMargin);
            positiveButton.setLayoutParams(positiveLp);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
