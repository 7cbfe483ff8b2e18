/*
 * Shows an in-place panel whose body is swapped on every call: show() clears the container,
 * inflates the given layout into it, binds an edit box from that layout if there is one, then
 * stores mode, device item and listener and makes the panel visible. Mode 200 is a rename: the box
 * is prefilled with the item's name, and the OK label's colour and background follow whether the
 * box is empty. OK and cancel report to the listener and then call hide(), which makes the panel
 * invisible and drops listener and item, except that OK in rename mode with blank text does
 * nothing and leaves the panel open.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.DeviceManagementActivityV4;
import com.xiaomi.mitv.phone.tvassistant.R;

public class DeviceManageWidgetV4 extends RelativeLayout {
	public static interface ActionListenerV4 {
		public void onConfirm(int mode, DeviceManagementActivityV4.DeviceItem info, String data);
		public void onCancel(int mode, DeviceManagementActivityV4.DeviceItem info);
	}

	private TextView okTextView;
	private TextView cancelTextView;
	private ViewGroup container;
	private EditText renameEditText;

	// 100: delete confirmation, 200: rename
	private int mode = 100;
	private ActionListenerV4 listener;
	private DeviceManagementActivityV4.DeviceItem info;

	public DeviceManageWidgetV4(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	/**
	 * Changes only the label; the colour and background set by the text watcher are left as they
	 * are.
	 */
	public void setConfirmTextViewText(String text) {
		okTextView.setText(text);
	}

	private void initViews() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		View root = LayoutInflater.from(getContext()).inflate(
				R.layout.widget_device_management_v4_2, null);
		this.addView(root, params);

		okTextView = (TextView) root
				.findViewById(R.id.activity_device_management_delete_notice_buttons_ok_imageview);
		cancelTextView = (TextView) this
				.findViewById(R.id.activity_device_management_delete_notice_buttons_cancel_imageview);
		container = (ViewGroup) this
				.findViewById(R.id.activity_device_management_container);
		
		renameEditText = (EditText) root
				.findViewById(R.id.activity_device_management_rename_device_edittext);

		okTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = null;
				if (listener != null) {
					if (mode == 200) {
						text = renameEditText.getText().toString();
					}
					// A rename of only whitespace, e.g. three spaces, trims to an empty string and
					// returns before hide(), so the panel stays open and the listener is not
					// called; with no listener this check is skipped and the panel closes.
					if(mode == 200 &&  
							(text == null || text.trim().equals(""))) {
						return;
					}
					listener.onConfirm(mode, info, text);
				}

				hide();
			}
		});
		cancelTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {

					listener.onCancel(mode, info);
				}

				hide();
			}
		});
	}

	/**
	 * layoutId is inflated afresh on each call, so the edit box and its watcher are new each time
	 * and watchers do not pile up. Whenever mode is 200, editTextId must name a view in that
	 * layout, because applyMode uses renameEditText without a null check.
	 */
	public void show(int mode, int layoutId, int editTextId, DeviceManagementActivityV4.DeviceItem info, ActionListenerV4 listener) {
		container.removeAllViews();
		View root = LayoutInflater.from(getContext()).inflate(
				layoutId, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		container.addView(root, params);
		
		renameEditText = (EditText) root
				.findViewById(editTextId);
		
		if(renameEditText != null) {
			// Added before applyMode, so the prefilled name set there already fires onTextChanged
			// and gives the OK label its enabled look. An empty box gets the disabled colour with
			// button_1; any other text, even spaces, gets white with button_2.
			renameEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					Log.e("DeviceManageWidgetV4","onTextChanged");
					Resources res = getResources();
					if(s.length() == 0) {
						okTextView.setTextColor(res.getColor(R.color.dialog_disable_color));
						okTextView.setBackgroundResource(R.drawable.button_1);
					}else {
						okTextView.setTextColor(res.getColor(R.color.white));
						okTextView.setBackgroundResource(R.drawable.button_2);
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
		
		
		

		this.mode = mode;
		this.listener = listener;
		this.info = info;

		applyMode(mode, info);

		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Calls show() first because it rebuilds the container; the text view is then looked up in the
	 * new body, and an id not found there is silently skipped.
	 */
	public void showWithText(int mode, int layoutId, int editTextId, int textViewId, String text, DeviceManagementActivityV4.DeviceItem info, ActionListenerV4 listener) {
		this.show(mode, layoutId, editTextId, info, listener);
		TextView textView = (TextView) container.findViewById(textViewId);
		if(textView != null) {
			textView.setText(text);
		}
		
	}

	/**
	 * Only rename needs setup here; other modes leave the inflated body as it is. A 5-character
	 * name puts the cursor at index 5, after its last character.
	 */
	private void applyMode(int mode, DeviceManagementActivityV4.DeviceItem info) {
		if (mode == 200) {
			String name = info.getParcelData().name;
			if (name != null) {
				renameEditText.setText(name);
				renameEditText.setSelection(name.length());
			}
			renameEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(renameEditText, InputMethodManager.RESULT_SHOWN);
		}
	}

	public boolean isShowing() {
		return this.getVisibility() == VISIBLE;
	}

	/**
	 * After this, taps only call hide() again until show() supplies a new listener and item.
	 */
	public void hide() {
		this.setVisibility(INVISIBLE);
		this.listener = null;
		this.info = null;
	}
}
