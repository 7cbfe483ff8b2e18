/*
 * Builds a fixed-height bar at the top of this RelativeLayout. The bar holds a switch icon on the
 * left, a "完成" confirm label on the right, divider lines, and between the two a container that
 * holds one caller-supplied view. Taps are not handled by click listeners on the children.
 * Instead, one touch listener on the whole bar picks the action from the X position of ACTION_UP.
 * As an IME status listener, it swaps the switch icon between speech and keyboard images, using
 * caller-set drawables when they exist. The relative layout rules depend on the switch having id 2
 * and the confirm label having id 3.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.airkan.common.Logger;
import com.fenrerex.assistant.tools.R;

public class BaseEditInputView extends RelativeLayout
        implements EditInputView.IMEStatusListener
{

    private ImageView switchView;
    private TextView confirmView;
    private RelativeLayout contentContainer;
    /**
     * Called from the bar's touch listener; while one is null, taps on its side are ignored.
     */
    private View.OnClickListener switchAction;
    private View.OnClickListener confirmAction;

    public BaseEditInputView(Context context)
    {
        super(context);
        initViews(context);
    }

    public BaseEditInputView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public BaseEditInputView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Created in initViews, which every constructor calls, so it is never null after construction.
     */
    private RelativeLayout controlGroup;

    private void initViews(Context context)
    {
        Logger.info("BaseEditInputView", "init called");
        // The bar takes its height from a dimension resource, spans the full width and is pinned
        // to the top.
        int controlGroupHeight =
                (int) getResources().getDimension(R.dimen.rcime_view_control_group_height_150px);
        controlGroup = new RelativeLayout(context);
        controlGroup.setVisibility(View.VISIBLE);
        LayoutParams controlGroupParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                           controlGroupHeight);
        controlGroupParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(controlGroup, controlGroupParams);


        int imageViewWidth =
                (int) getResources().getDimension(R.dimen.rcime_view_control_group_tab_width_156px);
        LayoutParams switchParams = new LayoutParams(imageViewWidth,
                                                     LayoutParams.WRAP_CONTENT);
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // -1 is RelativeLayout.TRUE, so this is the same as addRule(CENTER_VERTICAL).
        switchParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        switchView = new ImageView(context);
        switchView.setFocusable(true);
        switchView.setFocusableInTouchMode(true);
        switchView.setImageResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_keyboard);
        // Id 2 is the anchor for the left divider's ALIGN_RIGHT and the content's RIGHT_OF;
        // changing it breaks both rules.
        switchView.setId(2);
        controlGroup.addView(switchView, switchParams);


        LayoutParams leftLineParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                       LayoutParams.MATCH_PARENT);
        // The vertical divider lines up with the switch's right edge.
        leftLineParams.addRule(RelativeLayout.ALIGN_RIGHT, 2);
        ImageView leftLine = new ImageView(context);
        leftLine.setBackgroundResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_control_vertical);
        controlGroup.addView(leftLine, leftLineParams);

        LayoutParams confirmParams = new LayoutParams(imageViewWidth,
                                                      LayoutParams.WRAP_CONTENT);
        confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        confirmParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        confirmView = new TextView(context);
        confirmView.setText("完成");
        confirmView.setGravity(Gravity.CENTER);
        confirmView.setFocusable(true);
        confirmView.setFocusableInTouchMode(true);
        confirmView.setTextColor(getResources().getColor(R.color.black_80_percent));
        float textSize =
                getResources()
                        .getDimension(R.dimen.rcime_view_control_group_tab_text_size_54px);
        confirmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Id 3 is the anchor for the right divider's ALIGN_LEFT and the content's LEFT_OF.
        confirmView.setId(3);
        controlGroup.addView(confirmView, confirmParams);


        LayoutParams rightLineParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                        LayoutParams.MATCH_PARENT);
        rightLineParams.addRule(RelativeLayout.ALIGN_LEFT, 3);
        ImageView rightLine = new ImageView(context);
        rightLine.setBackgroundResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_control_vertical);
        controlGroup.addView(rightLine, rightLineParams);

        LayoutParams topLineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                      LayoutParams.WRAP_CONTENT);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ImageView topLine = new ImageView(context);
        topLine.setBackgroundResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_contorl_horizon);
        controlGroup.addView(topLine, topLineParams);

        LayoutParams bottomLineParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                         LayoutParams.WRAP_CONTENT);
        bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ImageView bottomLine = new ImageView(context);
        bottomLine.setBackgroundResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_contorl_horizon);
        controlGroup.addView(bottomLine, bottomLineParams);

        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                      LayoutParams.MATCH_PARENT);
        // The content fills the space between the two tabs. For a 1080 px bar with 156 px tabs, it
        // spans x = 156 to 924.
        contentParams.addRule(RelativeLayout.LEFT_OF, 3);
        contentParams.addRule(RelativeLayout.RIGHT_OF, 2);
        contentContainer = new RelativeLayout(context);
        controlGroup.addView(contentContainer, contentParams);

        // One listener on the bar decides the action, so the switch and confirm children need no
        // click listeners of their own.
        controlGroup.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        // Coordinates are in the bar's frame, the same frame as the children's
                        // edges. With a 1080 px bar and 156 px tabs, an up at x ≥ 924 confirms and
                        // an up at x ≤ 156 switches. An up at x = 500 does nothing here.
                        if (event.getX() >= confirmView.getLeft())
                        {
                            if (confirmAction != null)
                            {
                                confirmAction.onClick(confirmView);
                            }
                        } else if (event.getX() <= switchView.getRight())
                        {
                            if (switchAction != null)
                            {
                                switchAction.onClick(switchView);
                            }
                        }
                        break;
                }
                // Returning true for every event, ACTION_DOWN included, is what keeps the later
                // ACTION_UP coming to this listener.
                return true;
            }
        });

    }

    public void setSwitchAction(View.OnClickListener action)
    {
        switchAction = action;
    }

    public void setConfirmClickAction(View.OnClickListener action)
    {
        confirmAction = action;
    }

    /**
     * These overloads attach the touch listener straight to the child and leave the stored click
     * actions unchanged.
     */
    public void setSwitchAction(View.OnTouchListener action)
    {
        switchView.setOnTouchListener(action);
    }

    public void setConfirmClickAction(View.OnTouchListener action)
    {
        confirmView.setOnTouchListener(action);
    }

    public void setControlView(View controlView)
    {
        LayoutParams controlParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                      LayoutParams.MATCH_PARENT);
        // Removes the previous view first, so the container never holds more than one control
        // view.
        contentContainer.removeAllViews();
        contentContainer.addView(controlView, controlParams);
    }

    public View getControlView()
    {
        // Returns null until setControlView has been called.
        return contentContainer.getChildCount() > 0 ? contentContainer.getChildAt(0) : null;
    }

    /**
     * -1 means no custom drawable, so onStatusChanged falls back to the built-in ime_speech or
     * ime_keyboard image.
     */
    private int keyboardDrawable = -1;
    private int speechDrawable = -1;

    public void setKeyboardDrawable(int keyboard)
    {
        keyboardDrawable = keyboard;
    }

    public void setSpeechDrawable(int speech)
    {
        speechDrawable = speech;
    }

    @Override
    public void onStatusChanged(boolean isSpeech)
    {
        // true shows the speech icon and false shows the keyboard icon, preferring drawables set
        // through the setters.
        if (isSpeech)
        {
            if (speechDrawable != -1)
            {
                switchView.setImageResource(speechDrawable);
            } else
            {
                switchView.setImageResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_speech);
            }
        } else
        {
            if (keyboardDrawable != -1)
            {
                switchView.setImageResource(keyboardDrawable);
            } else
            {
                switchView.setImageResource(com.xiaomi.mitv.phone.tvassistant.R.drawable.ime_keyboard);
            }
        }
    }
}
