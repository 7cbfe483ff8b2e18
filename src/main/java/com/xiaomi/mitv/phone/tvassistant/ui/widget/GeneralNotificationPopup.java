/*
 * A full-screen message popup with settable title and hint text and no result callback; the OK
 * button and a tap anywhere on the root both just dismiss it. The layout is inflated once in the
 * constructor, and both setters look up their view on each call.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class GeneralNotificationPopup extends PopupWindow {
	
	private static String TAG = "GeneralNotifycationPopup";
	
	
	
	public GeneralNotificationPopup(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_general, null));
		
		/*全屏大小*/
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.pop_device_list_style);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	
		initListeners();
	}
	
	public void setHintText (String hintText) {
		// If the layout lacks the view, the call does nothing.
		TextView hintTextView = (TextView) getContentView().findViewById(R.id.general_notification_hint_textview);
		if (hintTextView != null) {
			hintTextView.setText(hintText);
		}
	}

	public void setTitleText (String titleText) {
		TextView titleTextView = (TextView) getContentView().findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(titleText);
		}
	}

	private void initListeners() {
		View root = getContentView();

		View okButton = root.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		root.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void showAtBottom(View parent) {
		// Anchored top-left with zero offsets, not at the bottom; the match-parent size fills the
		// window either way.
		showAtLocation(parent, Gravity.TOP|Gravity.LEFT, 0, 0);
	}
	
	
}
