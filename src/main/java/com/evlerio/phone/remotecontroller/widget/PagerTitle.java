package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/** The first tab title of PagerView: PagerTitleV2 with text tabs made from their labels. */
public class PagerTitle extends PagerTitleV2 {

    private final ArrayList<View> textTabs = new ArrayList<View>();

    public PagerTitle(Context context) {
        super(context);
    }

    public PagerTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTabs(CharSequence[] labels) {
        textTabs.clear();
        if (labels != null) {
            for (CharSequence label : labels) {
                TextView tab = new TextView(getContext());
                tab.setText(label);
                tab.setGravity(Gravity.CENTER);
                textTabs.add(tab);
            }
        }
        setTabs(textTabs);
    }

    /** One background per tab, in order. */
    public void setTabBackgroudResource(int[] resIds) {
        for (int i = 0; resIds != null && i < resIds.length && i < textTabs.size(); i++) {
            textTabs.get(i).setBackgroundResource(resIds[i]);
        }
    }

    public void setPagerTitleClickable(boolean clickable) {
        for (View tab : textTabs) {
            tab.setClickable(clickable);
        }
    }

    public void setTabTextStyle(int resId) {
        for (View tab : textTabs) {
            ((TextView) tab).setTextAppearance(getContext(), resId);
        }
    }

    public void setTabTextSize(int resId) {
        float size = getResources().getDimension(resId);
        for (View tab : textTabs) {
            ((TextView) tab).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
