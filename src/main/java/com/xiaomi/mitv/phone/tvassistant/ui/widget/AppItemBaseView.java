/*
 * Base for app views that carry an install or open control: it holds the app's overview data and,
 * for an integer status, switches between a control button and a progress bar with hint text. The
 * constructor calls the subclass's initViews, which must assign controlButton, progressBar and
 * progressHintText before setDisplayStatus is used. Subclass field initializers run after
 * initViews returns, so views found there must be stored in fields without initializers.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

public abstract class AppItemBaseView extends RelativeLayout {
	protected AppInfo.AppOverview appOverview;

	protected TextView controlButton; // 用户控制app的操作,如安装,卸载.

	protected ProgressBar progressBar; // 下载或者安装的进度条

	protected TextView progressHintText; // 描述进度状态信息

	/**
	 * -1 means no status has been applied yet, so the first real status always takes effect.
	 */
	private int currentStatus = -1;

	public abstract void initViews();

	public AppItemBaseView(Context context) {
		super(context);
		initViews();
	}

	public TextView getControlView() {
		return controlButton;
	}

	public ProgressBar getProgressView() {
		return progressBar;
	}

	public AppInfo.AppOverview getData() {
		return appOverview;
	}

	public void setData(AppInfo.AppOverview overview) {
		appOverview = overview;
	}

	public void setDisplayStatus(int displayStatus) {
		Log.d("AppInstallBtnView", "mCurrentStatus:" + currentStatus
				+ ",displayStatus:" + displayStatus);
		// A repeated status returns early, so the views are only touched when the status changes.
		if (currentStatus == displayStatus)
			return;
		currentStatus = displayStatus;

		// Statuses 0, 3 and 6 (waiting, downloading, installing) show the progress bar and hint;
		// every other value shows the button.
		if (displayStatus == 6
				|| displayStatus == 3
				|| displayStatus == 0) {
			controlButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressHintText.setVisibility(View.VISIBLE);
		} else {
			controlButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressHintText.setVisibility(View.INVISIBLE);
			// The style is reset before the switch so that cases 9 and 11 can override its text
			// colour afterwards.
			controlButton.setTextAppearance(getContext(),
					R.style.app_listitem_btn_textstyle);
		}
		/* 根据状态确定button显示. */
		switch (displayStatus) {
		case 0:
			progressHintText.setText(R.string.app_listitem_waiting);
			break;
		case 9:
			controlButton.setText(R.string.app_install);
			controlButton.setTextColor(getResources().getColor(
					R.color.app_listitem_installbtn_text_color));
			controlButton.setBackgroundResource(R.drawable.btn_appinstall);
			break;
		case 3:
			progressHintText.setText(R.string.app_listitem_downloading);
			break;
		case 6:
			progressHintText.setText(R.string.app_listitem_installing);
			break;
		case 12:
			controlButton.setText(R.string.app_open);
			controlButton.setBackgroundResource(R.drawable.btn_appopen);
			break;
		case 13:
			controlButton.setText(R.string.app_clear);
			controlButton.setBackgroundResource(R.drawable.btn_appopen);
			break;
		case 10:
			controlButton.setText(R.string.app_uninstall);
			controlButton.setBackgroundResource(R.drawable.btn_appopen);
			break;
		case 11:
			controlButton.setText(R.string.app_update);
			controlButton.setTextColor(getResources().getColor(
					R.color.app_listitem_installbtn_text_color));
			controlButton.setBackgroundResource(R.drawable.btn_appinstall);
			break;
		// Unknown statuses still show the button but keep its previous text and background.
		default:
			break;
		}
	}
}
