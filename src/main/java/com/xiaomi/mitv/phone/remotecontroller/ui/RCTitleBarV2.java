/*
 * Builds a title bar by inflating one layout, then offers setters for its left and right icons,
 * left and centre titles, a device label group and a one-pixel bottom line. The left title, centre
 * title and device group start hidden. The visibility setters switch between VISIBLE and
 * INVISIBLE, so hidden parts keep their space in the layout.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * 遥控器标题栏
 */
public class RCTitleBarV2 extends RelativeLayout {

	/**
	 * Children of the inflated layout, looked up by id in initView.
	 */
	private ImageView leftImageView;
	private TextView centerTitleView;
	private ImageView rightImageView;
	private TextView leftTitleView;

	private ViewGroup deviceGroup;
	private TextView deviceTextView;

	private TextView bottomLine;

	public RCTitleBarV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RCTitleBarV2(Context context) {
		super(context);
		initView();
	}
	
	private void initView()
	{
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Inflated with no parent, so the layout's own root parameters are not used; the params
		// built above apply instead.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_rc_titlebar_v2, null);
		addView(view, params);

		// 初始化左右图标
		leftImageView = (ImageView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_left_imageview);
		rightImageView = (ImageView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right_imageview);

		// 初始化左边标题
		leftTitleView = (TextView)findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_left_title_textview);
		leftTitleView.setVisibility(View.INVISIBLE);

		// 初始化中间标题
		centerTitleView = (TextView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_center_title_textview);
		centerTitleView.setVisibility(View.INVISIBLE);

		// 初始化中间设备按钮
		deviceGroup = (ViewGroup) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_device_group);
		deviceGroup.setVisibility(View.INVISIBLE);

		deviceTextView = (TextView) findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_mirc_device_textview);

		bottomLine = new TextView(getContext());
		// A line one pixel tall spanning the full width, pinned to the bottom edge. It is added
		// last, so it is drawn over the inflated content.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		bottomLine.setBackgroundResource(com.fenrerex.assistant.tools.R.color.divider_color_white);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(bottomLine, params);
	}

	public void setDeviceGroupVisible(boolean visible)
	{
		// INVISIBLE rather than GONE keeps the group's space in the layout.
		deviceGroup.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
	}

	public void setLeftImageViewResId(int resId)
	{
		leftImageView.setImageResource(resId);
	}

	public void setRightImageViewResId(int resId)
	{
		rightImageView.setImageResource(resId);
	}

	public void setCenterTitleTextVisible(boolean visible)
	{
		centerTitleView.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
	}

	public void setCenterTitle(String text)
	{
		centerTitleView.setText(text);
	}

	public void setDeviceText(String text)
	{
		deviceTextView.setText(text);
	}

	public void setLeftImageViewOnClickListener(View.OnClickListener listener)
	{
		leftImageView.setOnClickListener(listener);
	}

	public void setRightImageViewOnClickListener(View.OnClickListener listener)
	{
		rightImageView.setOnClickListener(listener);
	}

	public void setLeftTitleTextViewVisible(boolean visible){
		leftTitleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void setLeftTitle(String title){
		leftTitleView.setText(title);
	}

	/**
	 * Gives callers direct access to the left title for changes the setters do not cover.
	 */
	public TextView getLeftTextView()
	{
		return leftTitleView;
	}

	public void setBottomLineVisible(boolean visible)
	{
		// Like the other visibility setters, hiding keeps the line's one-pixel space.
		bottomLine.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
	}
}
