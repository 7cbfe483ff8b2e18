/*
 * Shows today's month and day, set once by each constructor. The text does not change if the date
 * rolls over while the view exists.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class DateTextView extends TextView {

	// -----------------------------------------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------------------------------------
	public DateTextView(Context context) {
		super(context);

		initDate();
	}

	public DateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDate();
	}

	public DateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initDate();
	}

	// -----------------------------------------------------------------------------------------------------
	// Private Methods
	// -----------------------------------------------------------------------------------------------------
	private void initDate() {
		// Calendar.MONTH counts from 0, hence the +1. March 5 gives month 2 + 1 = 3, so the text
		// reads 3月5日.
		Calendar now = Calendar.getInstance();
		StringBuilder date = new StringBuilder();

		date.append(String.format("%d月%d日", now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH)));
		this.setText(date.toString());
	}

}
