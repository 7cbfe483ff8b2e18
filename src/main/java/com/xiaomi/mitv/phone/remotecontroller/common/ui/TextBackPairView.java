/*
 * Supplies a centred TextView as the back view of a PairView, made on first request and reused,
 * with setters for its text, size and colour.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public abstract class TextBackPairView extends PairView{

	private TextView backView;
	
	public TextBackPairView(Context context) {
		super(context);
	}

	public TextBackPairView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getBackView() {
		if (backView == null) {
			backView = new TextView(getContext());
			backView.setGravity(Gravity.CENTER);
		}

		return backView;
	}
	
	/**
	 * The setters use the cached view, so they work only after getBackView has created it.
	 */
	public void setBackText(int resid){
		backView.setText(resid);
	}
	
	public void setBackText(CharSequence text){
		backView.setText(text);
	}

	/**
	 * Takes pixels and divides by scaledDensity because setTextSize(float) expects sp: 36 px at
	 * density 3 gives 12 sp.
	 */
	public void setBackTextSize(float sizePx){
        float density = getContext().getResources().getDisplayMetrics().scaledDensity;
        backView.setTextSize(sizePx / density);
	}
	
	public void setBackTextColor(int color){
		backView.setTextColor(color);
	}

}
