/*
 * Adds a centred TextView as the front view, so both sides of the pair show text, with front
 * setters matching the back ones.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TextTextPairView extends TextBackPairView {
	private TextView frontView;

	public TextTextPairView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getFrontView() {
		if (frontView == null) {
			frontView = new TextView(getContext());
			frontView.setGravity(Gravity.CENTER);
		}

		return frontView;
	}

	public void setFrontText(CharSequence text) {
		frontView.setText(text);
	}

	/**
	 * Unlike setBackTextSize, the value goes straight to setTextSize and is read as sp, not
	 * pixels.
	 */
	public void setFrontTextSize(float size) {
		frontView.setTextSize(size);
	}

	public void setFrontTextColor(int color) {
		frontView.setTextColor(color);
	}
}
