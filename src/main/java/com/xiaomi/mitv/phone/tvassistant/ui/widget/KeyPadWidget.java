/*
 * Builds a direction pad in code, with a focusable centre button and four arrow images at the
 * left, right, top and bottom edges, and reports presses to a KeyPadListener as DPAD key codes. A
 * tap on the centre button reports a click of DPAD_CENTER. Other touches become a direction by
 * where they fall relative to the centre button; a short press reports a click on release, while
 * holding for one second starts repeats every 200 ms that end with a release call. pressedKey,
 * longPressFired and the handler's pending message carry one press from down to up.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class KeyPadWidget extends FrameLayout {
	/**
	 * direction is always a KeyEvent DPAD key code.
	 */
	public interface KeyPadListener {
		public void onKeyRelease(int direction);
		public void onKeyRepeat(int direction);
		public void onKeyClick(int direction);
	}

	private KeyPadListener listener;

	public KeyPadWidget(Context context) {
		super(context);
		initView(context);
	}

	public KeyPadWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public KeyPadWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * -1 while no direction is held.
	 */
	private int pressedKey = -1;
	/**
	 * Set once the first repeat has been sent; on release it decides between reporting a release
	 * and a click.
	 */
	private boolean longPressFired = false;
	private Handler handler = new Handler() {
		// Each long-press message reports a repeat and posts the next one 200 ms later, so the
		// chain runs until removeMessages on release. If no listener is set when it fires, the
		// chain stops and longPressFired stays false, so the release is handled as a click.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_KEY_LONGPRESS:
				if (listener != null) {
					listener.onKeyRepeat(msg.arg1);

					Message message = Message.obtain();
					message.arg1 = msg.arg1;
					message.what = MSG_KEY_LONGPRESS;

					handler.sendMessageDelayed(message, 200);
					longPressFired = true;
				}
				break;
			}
		}
	};

	private static final int MSG_KEY_LONGPRESS = 2;

	private void initView(Context context) {
		setBackgroundResource(R.drawable.remote_control_button_determine_big);

		final int padding = (int) getResources().getDimension(
				R.dimen.margin_82);
		setPadding(padding, padding, padding, padding);
		
		final ImageView centerView = new ImageView(context);
		centerView.setFocusable(true);
		centerView.setBackgroundResource(R.drawable.btn_rc_pad_center);

		FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerParams.gravity = Gravity.CENTER;
		addView(centerView, centerParams);

		ImageView leftView = new ImageView(context);
		leftView.setFocusable(false);
		leftView.setImageDrawable(getResources().getDrawable(
				R.drawable.remote_control_button_left));
		LayoutParams lp1 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.LEFT | Gravity.CENTER;
		leftView.setPadding(0, 60, 60, 60);
		addView(leftView, lp1);

		ImageView rightView = new ImageView(context);
		rightView.setFocusable(false);
		rightView.setImageDrawable(getResources().getDrawable(
				R.drawable.remote_control_button_right));
		LayoutParams lp2 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.RIGHT | Gravity.CENTER;
		rightView.setPadding(60, 60, 0, 60);
		addView(rightView, lp2);

		ImageView topView = new ImageView(context);
		topView.setFocusable(false);
		topView.setImageDrawable(getResources().getDrawable(
				R.drawable.remote_control_button_top));
		LayoutParams lp3 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		topView.setPadding(60, 0, 60, 60);
		addView(topView, lp3);

		ImageView downView = new ImageView(context);
		downView.setFocusable(false);
		downView.setImageDrawable(getResources().getDrawable(
				R.drawable.remote_control_button_down));
		LayoutParams lp4 = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp4.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		downView.setPadding(60, 60, 60, 0);
		addView(downView, lp4);

		// The centre button handles its own taps, so they are reported as clicks of DPAD_CENTER
		// without the repeat logic.
		centerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onKeyClick(KeyEvent.KEYCODE_DPAD_CENTER);
				}
			}
		});

		this.setFocusable(true);
		// Receives touches that no child consumed; the arrow images have no click listener, so
		// touches on them come here, while the centre button takes its own.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final float x = event.getX();
				final float y = event.getY();

				boolean result;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("MiRCUIBase", "action down");
					pressedKey = getDirectionAt(centerView, x, y);

					// a touch outside every direction would never be released, so it must not start repeating
					if (pressedKey != -1) {
						Message message = Message.obtain();
						message.arg1 = pressedKey;
						message.what = MSG_KEY_LONGPRESS;

						// The first repeat comes after one second of holding.
						handler.sendMessageDelayed(message, 1000);
					}
					// Returning false for a touch in no direction declines the gesture, so its
					// later move and up events do not reach this listener.
					result = pressedKey != -1;
				} else if (pressedKey != -1
						&& (event.getAction() == MotionEvent.ACTION_CANCEL || event
								.getAction() == MotionEvent.ACTION_UP)) {
					Log.d("MiRCUIBase",
							new StringBuilder()
									.append("action up:")
									.append(event.getAction() == MotionEvent.ACTION_UP)
									.toString());
					// Removes whichever repeat is pending, the first one-second message or a 200
					// ms follow-up.
					handler.removeMessages(MSG_KEY_LONGPRESS);

					if (longPressFired) {
						if (listener != null) {
							listener.onKeyRelease(pressedKey);
						}
					} else {
						// A cancelled short press reports nothing; a cancelled long press still
						// reports a release above.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (listener != null) {
								listener.onKeyClick(pressedKey);
							}
						}
					}

					// Reset here so the next press starts with no direction and no repeats.
					longPressFired = false;
					pressedKey = -1;

					result = true;
				} else {
					// Moves during a held direction are claimed but change nothing; the direction
					// is fixed at ACTION_DOWN.
					result = pressedKey != -1;
				}

				return result;
			}
		});
	}

	/**
	 * Coordinates are in this widget's space, which matches the centre button's bounds since it is
	 * a direct child. Left and right also need y within the button's height, so corners return -1;
	 * up and down are chosen only when x is within the button's width. Example: with the centre
	 * spanning 200 to 300 on both axes, (50, 250) gives DPAD_LEFT while (50, 100) gives -1.
	 */
	private int getDirectionAt(View target, float x, float y) {
		if (x < target.getLeft()) {
			if (y > target.getTop() && y < target.getBottom()) {
				return KeyEvent.KEYCODE_DPAD_LEFT;
			}
		} else if (x > target.getRight()) {
			if (y > target.getTop() && y < target.getBottom()) {
				return KeyEvent.KEYCODE_DPAD_RIGHT;
			}
		} else if (y < target.getTop()) {
			return KeyEvent.KEYCODE_DPAD_UP;
		} else if (y > target.getBottom()) {
			return KeyEvent.KEYCODE_DPAD_DOWN;
		}

		return -1;
	}

	/**
	 * Takes a KeyPadListener, so it overloads View's own setOnKeyListener rather than replacing
	 * it.
	 */
	public void setOnKeyListener(KeyPadListener listener) {
		this.listener = listener;
	}
}
