/*
 * Builds an input bar directly in this RelativeLayout. A switch image sits centred in a left tab,
 * a confirm label sits in a right tab, four divider lines are drawn, and a centred fixed-width
 * group holds one caller-supplied view. The divider colour and thickness come from EditInputView
 * styled attributes. No listeners are attached here; callers reach the switch image and confirm
 * label through getters.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

public class BaseEditInputViewV2 extends RelativeLayout {

    private ImageView switchImageView;
    private TextView confirmTextView;
    private RelativeLayout controlGroup;

    public BaseEditInputViewV2 (Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public BaseEditInputViewV2 (Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public BaseEditInputViewV2 (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        // Reads styled attributes by index 1 (divider colour, defaulting to white_20_percent) and
        // index 2 (thickness, defaulting to 1). The array is recycled once both values are copied
        // into locals.
        final TypedArray typedArray = context.obtainStyledAttributes (attrs, R.styleable.EditInputView);
        final int dividerColor = typedArray.getColor(1, getResources().getColor(com.fenrerex.assistant.tools.R.color.white_20_percent));
        // The thickness is read as an int and used directly as a pixel size, so a value of 2 gives
        // 2 px lines.
        final int mdividerThickness = typedArray.getInt(2, 1);
        typedArray.recycle();

        final int mImageViewWidth =
                (int) getResources().getDimension(com.fenrerex.assistant.tools.R.dimen.rcime_view_control_group_tab_width_v2);

        LayoutParams switchParams = new LayoutParams(mImageViewWidth, LayoutParams.MATCH_PARENT);
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout switchRelativeView = new RelativeLayout(getContext());
        // Id 2 anchors the left divider's ALIGN_RIGHT rule.
        switchRelativeView.setId(2);

        addView(switchRelativeView, switchParams);

        LayoutParams subSwitchImageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subSwitchImageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        switchImageView = new ImageView(context);
        // The image sits centred inside its full-height tab, not stretched to fill it.
        switchRelativeView.addView(switchImageView, subSwitchImageViewParams);

        LayoutParams confirmParams =
                new LayoutParams(mImageViewWidth, LayoutParams.MATCH_PARENT);
        confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        confirmParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        confirmTextView = new TextView(context);
        confirmTextView.setText(com.fenrerex.assistant.tools.R.string.input_complete);
        confirmTextView.setGravity(Gravity.CENTER);
        confirmTextView.setTextAppearance(getContext(), com.fenrerex.assistant.tools.R.style.rc_titlebar_textstyle);
        // Id 3 anchors the right divider's ALIGN_LEFT rule.
        confirmTextView.setId(3);
        addView(confirmTextView, confirmParams);


        // Plain TextViews with a background colour act as lines. The vertical ones take the
        // configured thickness as their width, and the horizontal ones below take it as their
        // height.
        LayoutParams leftLineParams = new LayoutParams(mdividerThickness, LayoutParams.MATCH_PARENT);
        leftLineParams.addRule(RelativeLayout.ALIGN_RIGHT, 2);
        TextView leftLine = new TextView(context);

        LayoutParams rightLineParams =
                new LayoutParams(mdividerThickness, LayoutParams.MATCH_PARENT);
        rightLineParams.addRule(RelativeLayout.ALIGN_LEFT, 3);
        TextView rightLine = new TextView(context);

        LayoutParams topLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, mdividerThickness);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TextView topLine = new TextView(context);

        LayoutParams bottomLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, mdividerThickness);
        bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        TextView bottomLine = new TextView(context);

        leftLine.setBackgroundColor(dividerColor);
        rightLine.setBackgroundColor(dividerColor);
        topLine.setBackgroundColor(dividerColor);
        bottomLine.setBackgroundColor(dividerColor);

        // Added after the tabs, so the lines draw on top of them.
        addView(leftLine, leftLineParams);
        addView(rightLine, rightLineParams);
        addView(topLine, topLineParams);
        addView(bottomLine, bottomLineParams);


        // The centre group is centred in the whole bar with a width from a dimension resource. It
        // is not anchored to the tabs, so whether it fits between them depends on the resource
        // values.
        int controlGroupWidth =  (int) getResources().getDimension(com.fenrerex.assistant.tools.R.dimen.rcime_view_control_group_cnter_width_v2);
        LayoutParams controlGroupParams =
                new LayoutParams(controlGroupWidth,
                        LayoutParams.MATCH_PARENT);
        controlGroupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        controlGroup = new RelativeLayout(context);
        addView(controlGroup, controlGroupParams);

    }

    public void setControlView(View controlView) {
        LayoutParams controlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Clears the group first, so getControlView always sees the current view at index 0.
        controlGroup.removeAllViews();
        controlGroup.addView (controlView, controlParams);
    }


    public View getControlView()
    {
        return controlGroup.getChildCount() > 0 ? controlGroup.getChildAt(0) : null;
    }

    /**
     * Callers use these to set images, text and listeners, since this class sets none of its own.
     */
    public ImageView getSwitchImageView() {
        return switchImageView;
    }

    public TextView getConfirmTextView() {
        return confirmTextView;
    }

}
