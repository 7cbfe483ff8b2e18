/*
 * Full-width popup built from the device-selection layout. It exposes its add icon and add label
 * for callers to fill and forwards item clicks to its device list. It dismisses itself when the
 * back key is released.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

public class BinderDevicesSelectionPopup extends PopupWindow {

	private Context context;
	private ListView deviceListView;
	private ImageView addIconView;
	private TextView addTextView;
	
	public BinderDevicesSelectionPopup(Context context) {
		// The inflated layout becomes the content view, so initViews finds its children through
		// getContentView.
		super(LayoutInflater.from(context).inflate(R.layout.popup_binder_devices_selection, null));
		
		this.context = context;

		setHeight(LayoutParams.WRAP_CONTENT);
		setWidth(LayoutParams.MATCH_PARENT);
		
		initViews();
	}
	
	private void initViews() {	
		// Focus is needed for the key listener below to receive the back key.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable());
		
		View contentView = getContentView();
		contentView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Dismissal waits for ACTION_UP so one press closes the popup once; false is
				// returned either way, leaving the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
	                if (event.getAction() == KeyEvent.ACTION_UP) {
	                    dismiss();
	                } 
	                
	                return false;
	            }
	            return false;
			}
		});
		
		deviceListView = (ListView) contentView.findViewById(R.id.binder_devices_selection_v3_listview);
		addIconView = (ImageView) contentView.findViewById(R.id.binder_devices_selection_add_imageview);
		addTextView = (TextView) contentView.findViewById(R.id.binder_devices_selection_add_textview);
	}

	public TextView getAddTextView() {
		return addTextView;
	}
	
	public ImageView getAddIconView() {
		return addIconView;
	}
	
	/**
	 * Replaces any earlier item-click listener on the device list.
	 */
	public void setDeviceItemClickListener(AdapterView.OnItemClickListener listener) {
		deviceListView.setOnItemClickListener(listener);
	}
}
