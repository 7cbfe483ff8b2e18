package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays children left to right and starts a new row when the next child, margins included, would go
 * past the width. Rows stack downward, and each row is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Both lists are rebuilt on every onLayout. rows.get(i) and lineHeights.get(i) describe the
     * same row.
     */
    private List<ArrayList<View>> rows = new ArrayList<>();
    private List<Integer> lineHeights = new ArrayList<>();

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWithd = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int selfWidth = paddingLeft + paddingRight;
        int selfHeight = paddingBottom + paddingTop;

        // Padding counts toward every row's width. With a spec width of 300, padding of 10 on each
        // side and children 100 wide with margins, two children fit (220) and a third (320) wraps.
        int lineWidth = paddingLeft + paddingRight;
        int lineHeight = 0;

        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            MarginLayoutParams lp = (MarginLayoutParams) child
                    .getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // A child wider than the whole spec still wraps. If it is the first child, the empty
            // row before it adds 0 to the height.
            if (lineWidth + childWidth > sizeWithd) {
                selfHeight += lineHeight;
                selfWidth = Math.max(selfWidth, lineWidth);

                lineWidth = paddingLeft + paddingRight + childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // The last row is never closed by a wrap, so it is added here. With no children the
            // size stays at padding only.
            if (i == cCount - 1) {
                selfHeight += lineHeight;
                selfWidth = Math.max(selfWidth, lineWidth);
            }

        }
        // EXACTLY takes the parent's size. Any other mode reports the size of the content.
        setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? sizeWithd : selfWidth,
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : selfHeight);
    }

    /**
     * 存储所有的View，按行记录
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without clearing, rows from earlier layout passes would pile up.
        rows.clear();
        lineHeights.clear();
        int width = getWidth();
        int childs = getChildCount();

        int lineWidth = 0;
        int lineHeight = 0;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        lineWidth += paddingLeft + paddingRight;

        ArrayList<View> lineViews = new ArrayList<>();

        for (int i = 0; i < childs; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child
                    .getLayoutParams();
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Same wrap rule as onMeasure, but against the final width, so the rows match the
            // measured height only while the two widths agree.
            if (cw + lineWidth + lp.leftMargin + lp.rightMargin > width) {
                lineHeights.add(lineHeight);
                rows.add(lineViews);

                lineWidth = paddingLeft + paddingRight;
                lineHeight = ch + lp.topMargin + lp.bottomMargin;
                lineViews = new ArrayList<>();
            }

            lineWidth += cw + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, ch + lp.topMargin + lp.bottomMargin);
            lineViews.add(child);
        }
        // Closes the final row. With no children this adds one empty row of height 0.
        lineHeights.add(lineHeight);
        rows.add(lineViews);


        int top = paddingTop;
        int left = paddingLeft;

        int lineNums = rows.size();
        for (int i = 0; i < lineNums; i++) {
            lineViews = rows.get(i);
            lineHeight = lineHeights.get(i);

            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                // GONE children are not placed and do not move the next child's left edge.
                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child
                        .getLayoutParams();

                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();

                child.layout(lc, tc, rc, bc);

                left += child.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;
            }
            left = paddingLeft;
            top += lineHeight;
        }


    }

    /**
     * measure and layout cast every child's params to MarginLayoutParams. Children added in code
     * must be given MarginLayoutParams too, or the cast throws.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
