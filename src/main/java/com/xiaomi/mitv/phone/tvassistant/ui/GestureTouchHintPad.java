/*
 * Thumb pad that overlays a touch hint image on the parent pad's views and fades itself out when
 * activated.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePadThumbPad;
import com.xiaomi.mitv.phone.tvassistant.R;

public class GestureTouchHintPad extends GesturePadThumbPad {

	public GestureTouchHintPad(Context context) {
		super(context);
		addTouchImage();
	}
	
	private void addTouchImage() {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.gesture_pad_v3_touch);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(imageView, layoutParams);
	}
	
	@Override
	public void activate() {
		// Fades the whole pad, hint included, to alpha 0 over 500 ms; the view stays in place,
		// only invisible, after the animation.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "alpha", 0);
		objectAnimator.setDuration(500);
		objectAnimator.start();
	}

}
