/*
 * A full-screen confirmation popup that reports the user's choice to an OnCleanListener. OK
 * reports true and cancel reports false, and each then dismisses; a tap elsewhere on the root
 * dismisses with no callback. The layout is inflated in the constructor, so setHintText works
 * whether the popup is showing or not.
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

public class CleanNotificationPopup extends PopupWindow {
	
	private static String TAG = "CleanNotifycationPopup";
	
	public static interface OnCleanListener {
		void onCleanResult (boolean isClean);
	}
	
	private OnCleanListener listener = null;
	
	private String message = null;
	
	public CleanNotificationPopup(Context context, OnCleanListener listener) {
		// Inflated with no parent; the window's width and height are set to match-parent below.
		super(LayoutInflater.from(context).inflate(R.layout.popup_clean_notification, null));
		this.listener = listener;
		
		/*全屏大小*/
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.pop_device_list_style);
		setFocusable(true);
		// A fully transparent background drawable, so only the layout's own drawing is visible.
		setBackgroundDrawable(new ColorDrawable(0));
	
		initListeners();
	}
	
	public void setHintText (String hintText) {
		TextView hintTextView = (TextView) getContentView().findViewById(R.id.clean_notification_hint_textview);
		// If the layout lacks this view, nothing happens.
		if (hintTextView != null) {
			hintTextView.setText(hintText);
		}
	}

	private void initListeners() {
		View root = getContentView();

		View okButton = root.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// listener may be null; the popup still dismisses.
				if(listener != null){
					listener.onCleanResult(true);
				}
				dismiss();
			}
		});

		View cancelButton = root.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onCleanResult(false);
				}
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
		// Bottom gravity with zero offsets; because the height is match-parent, the popup covers
		// the parent's window.
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
	
}
