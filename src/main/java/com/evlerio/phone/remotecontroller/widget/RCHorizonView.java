/*
 * Lays out its children in one row along its bottom edge instead of stacking them as FrameLayout
 * would. With no spacing set, each child gets an equal slice of the width. With spacing, children
 * keep their measured widths and the row is centred. The first child's measured height and the
 * bottom padding set the top edge for every child.
 */
package com.evlerio.phone.remotecontroller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RCHorizonView extends FrameLayout {

    private int tabSpacing = 0;

    public RCHorizonView(Context context) {
        super(context);
    }

    public RCHorizonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RCHorizonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are worked out again only when this view's own bounds have changed.
        if (changed) {
            int count = getChildCount();
            if (count > 0) {
                int totalWidth = getMeasuredWidth();
                int height = b - t;
                // A negative result, from a first child taller than the space, is clamped so
                // children start at the top.
                int childBottom = height - getChildAt(0).getMeasuredHeight() - getPaddingBottom();
                if (childBottom < 0)
                    childBottom = 0;
                if (tabSpacing == 0) {
                    // For example, a width of 1000 with 4 tabs gives slices of 250, so the third
                    // tab spans 500 to 750. Pixels left over from the integer division stay at the
                    // right edge.
                    int equalizedChildWidth = totalWidth / count;
                    for (int i = 0; i < count; i++) {
                        View view = getChildAt(i);
                        view.layout(equalizedChildWidth * i, childBottom, equalizedChildWidth * (i + 1), height);
                    }
                } else {
                    int fullWaterfallWidth = 0;
                    for (int i = 0; i < count; i++) {
                        View view = getChildAt(i);
                        fullWaterfallWidth += view.getMeasuredWidth();
                    }

                    // For example, a width of 1000, three 200-pixel tabs and a spacing of 50 give
                    // (1000 - 600 - 100) / 2 = 150, so the lefts are 150, 400 and 650. A row wider
                    // than the view starts at 0 and runs past the right edge.
                    int borderPadding = (totalWidth - fullWaterfallWidth - (count - 1) * tabSpacing) / 2;

                    if (borderPadding < 0)
                        borderPadding = 0;

                    int childLeft = borderPadding;

                    for (int i = 0; i < count; i++) {
                        View view = getChildAt(i);
                        view.layout(childLeft, childBottom, childLeft + view.getMeasuredWidth(), height);
                        childLeft += view.getMeasuredWidth() + tabSpacing;
                    }
                }
            }
        }
    }

    public void setInterval(int interval) {
        tabSpacing = interval;
    }
}
