/*
 * Flow layout of clickable TextView tags. The text color, text size and click listener are stored
 * in fields and applied both to the tags already present and to tags created later by setTags, so
 * setting them before or after adding tags gives the same result.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

import java.util.ArrayList;

public class TagsView extends FlowLayout {
    private Context context;
    /**
     * One listener shared by every tag view.
     */
    private OnClickListener clickListener;
    private int textColor;
    private float textSize;

    public TagsView(Context context) {
        this(context, null);
    }

    public TagsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.textColor = 0xFF333333;
        // The default size is read in pixels and later applied with COMPLEX_UNIT_PX, so it matches
        // the resource dimension exactly.
        this.textSize = getResources().getDimensionPixelSize(R.dimen.margin_42);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is set on each tag child, not on this layout. Passing the current listener
        // again is a no-op.
        if (clickListener != l) {
            this.clickListener = l;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).setOnClickListener(clickListener);
            }
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            // The cast requires every child to be a TextView, which holds while children are added
            // only through setTags.
            TextView tv = (TextView) getChildAt(i);
            if (tv != null) {
                tv.setTextColor(textColor);
            }
        }
    }

    public void setTextSize(float size) {
        this.textSize = size;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            if (tv != null) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    public void setTags(ArrayList<String> tags) {
        MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The same margin goes on all four sides, and one params object is shared by every tag
        // added in this call.
        int pading = getResources().getDimensionPixelSize(R.dimen.margin_10);
        lp.leftMargin = pading;
        lp.rightMargin = pading;
        lp.topMargin = pading;
        lp.bottomMargin = pading;
        TextView tv;
        // Appends to the existing tags rather than replacing them; a null list fails here.
        for (int i = 0; i < tags.size(); i++) {
            tv = new TextView(context);
            tv.setText(tags.get(i));
            // The tag text is also stored as the view tag, so a click listener can tell which tag
            // was clicked through getTag.
            tv.setTag(tags.get(i));
            tv.setTextColor(textColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setBackgroundResource(R.drawable.tag_box_selector);
            tv.setOnClickListener(clickListener);
            tv.setGravity(Gravity.CENTER);
            addView(tv, lp);
        }
    }

}
