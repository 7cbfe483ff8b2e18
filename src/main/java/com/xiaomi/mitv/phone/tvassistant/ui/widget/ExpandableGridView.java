package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableGridView extends GridView {

	public ExpandableGridView(Context context) {
		super(context);
	}

	public ExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/*
		 * When wrapping content, measure with a very large height limit so
		 * the grid shows all of its rows instead of scrolling.
		 */

		int heightSpec = heightMeasureSpec;
		// Needs layout params already set. Size is MAX_VALUE >> 2 because a MeasureSpec keeps its
		// mode in the top two bits and the size must fit in the remaining 30.
		if (this.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
