/*
 * Full-screen confirmation popup with a title, a subtitle, and confirm and cancel buttons. Callers
 * set listeners and text and hide buttons as needed, then call showAt. showAt lays the buttons out
 * for the visible combination before it shows the popup at the bottom of the parent's window. A
 * tap on the root view dismisses the popup.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

public class CommonHitPopup extends PopupWindow {

    private TextView confirmButton,cancelButton,subtitleView,titleView;
    private Context context;
    private View contentView;
    private ScrollView scrollView;

    public CommonHitPopup(Context context) {
        //设置contentView
        super(LayoutInflater.from(context).inflate(R.layout.popup_common_hit, null));

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        this.setAnimationStyle(R.style.pop_device_list_style);
        this.setFocusable(true);
        this.setTouchable(true);
        // Colour 0 gives a fully transparent background, so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(0));

        this.context = context;
        contentView = this.getContentView();
        scrollView = (ScrollView) contentView.findViewById(R.id.view_container);
        confirmButton = (TextView) contentView.findViewById(R.id.common_confirm_textview);
        cancelButton = (TextView) contentView.findViewById(R.id.common_cancel_textview);
        titleView = (TextView) contentView.findViewById(R.id.common_title_textview);
        subtitleView = (TextView) contentView.findViewById(R.id.common_subtitle_textview);

        // Taps that land on the root view rather than on a child handling the click dismiss the
        // popup.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setSubtitle(String string){
        subtitleView.setText(string);
    }

    public void setTitleRes(int resId){
        titleView.setText(contentView.getResources().getString(resId));
    }

    public TextView getCancelButton(){
        return cancelButton;
    }

    public TextView getConfirmButton(){
        return confirmButton;
    }

    public Context getContext(){
        return context;
    }

    public void showAt(View parent){
        // Button layout is settled here, so visibility changes must be made before showAt.
        adjustButtons();
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private void adjustButtons(){

        // Only GONE counts as hidden; an INVISIBLE button keeps the two-button layout. If both
        // buttons are GONE, this first branch applies.
        if (confirmButton.getVisibility() == View.GONE){
            FrameLayout.LayoutParams cancelLp = (FrameLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelLp.gravity = Gravity.CENTER_HORIZONTAL;
            cancelLp.leftMargin = 0;
            cancelButton.setLayoutParams(cancelLp);
        }else if (cancelButton.getVisibility() == View.GONE){
            FrameLayout.LayoutParams confirmLp = (FrameLayout.LayoutParams) confirmButton.getLayoutParams();
            confirmLp.gravity = Gravity.CENTER_HORIZONTAL;
            confirmLp.rightMargin = 0;
            confirmButton.setLayoutParams(confirmLp);
        }else {
            // With both present, cancel goes left and confirm goes right, each inset by margin_45
            // from its edge; this also undoes centering from an earlier call.
            FrameLayout.LayoutParams cancelLp = (FrameLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelLp.gravity = Gravity.LEFT;
            cancelLp.leftMargin = (int) getContext().getResources().getDimension(R.dimen.margin_45);
            cancelButton.setLayoutParams(cancelLp);

            FrameLayout.LayoutParams confirmLp = (FrameLayout.LayoutParams) confirmButton.getLayoutParams();
            confirmLp.gravity = Gravity.RIGHT;
            confirmLp.rightMargin = (int) getContext().getResources().getDimension(R.dimen.margin_45);
            confirmButton.setLayoutParams(confirmLp);
        }

    }
}
