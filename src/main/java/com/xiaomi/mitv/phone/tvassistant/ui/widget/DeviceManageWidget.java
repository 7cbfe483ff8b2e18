/*
 * Shows an in-place panel that asks the user either to confirm deleting a device (mode 100) or to
 * type a new name for it (mode 200). show() stores the mode, device item and listener, picks which
 * of the name label and the edit box is visible, and makes the panel visible. The OK and cancel
 * taps then report to that listener and call hide(), which makes the panel invisible and drops the
 * listener and item, so one show() call yields at most one answer.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.DeviceManagementActivityV4;
import com.xiaomi.mitv.phone.tvassistant.R;

public class DeviceManageWidget extends RelativeLayout {
	/**
	 * Receives the user's answer; mode and info are the values from the last show(), and data is
	 * the edit box text in mode 200 and null otherwise.
	 */
	public static interface ActionListener {
		public void onConfirm(int mode, DeviceManagementActivityV4.DeviceItem info, String data);
		public void onCancel(int mode, DeviceManagementActivityV4.DeviceItem info);
	}

	private ImageView okButton;
	private ImageView cancelButton;
	private TextView deviceNameView;
	private EditText renameEditText;

	// 100: delete confirmation, 200: rename
	private int mode = 100;
	private ActionListener listener;
	private DeviceManagementActivityV4.DeviceItem info;

	public DeviceManageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		View root = LayoutInflater.from(getContext()).inflate(
				R.layout.widget_device_management, null);
		this.addView(root, params);

		okButton = (ImageView) root
				.findViewById(R.id.activity_device_management_delete_notice_buttons_ok_imageview);
		cancelButton = (ImageView) this
				.findViewById(R.id.activity_device_management_delete_notice_buttons_cancel_imageview);
		deviceNameView = (TextView) root
				.findViewById(R.id.activity_device_management_delete_device_name_textview);
		renameEditText = (EditText) root
				.findViewById(R.id.activity_device_management_rename_device_edittext);

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// text stays null for delete confirmations, so only a rename passes the box
				// contents, which may be empty.
				String text = null;
				if (listener != null) {
					if (mode == 200) {
						text = renameEditText.getText().toString();
					}
					listener.onConfirm(mode, info, text);
				}

				// Runs even without a listener, so either button always closes the panel.
				hide();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {

					listener.onCancel(mode, info);
				}

				hide();
			}
		});
	}

	public void show(int mode, DeviceManagementActivityV4.DeviceItem info, ActionListener listener) {
		this.mode = mode;
		this.listener = listener;
		this.info = info;

		applyMode(mode, info);

		this.setVisibility(View.VISIBLE);
	}

	/**
	 * Modes other than 100 and 200 change neither view. Rename needs a non-null info; its current
	 * name goes into the box with the cursor after the last character, e.g. a 6-character name
	 * gets selection 6, before the box takes focus and the soft keyboard is requested.
	 */
	private void applyMode(int mode, DeviceManagementActivityV4.DeviceItem info) {
		if (mode == 100) {
			deviceNameView.setVisibility(View.VISIBLE);
			renameEditText.setVisibility(View.INVISIBLE);
		} else if (mode == 200) {
			deviceNameView.setVisibility(View.INVISIBLE);
			renameEditText.setVisibility(View.VISIBLE);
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

	public void hide() {
		this.setVisibility(INVISIBLE);
		this.listener = null;
		this.info = null;
	}
}
