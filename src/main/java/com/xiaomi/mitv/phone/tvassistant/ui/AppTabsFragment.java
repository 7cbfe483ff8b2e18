/*
 * Hosts a single tabbed page holding an AppHomeView, which initPages creates lazily. Each resume
 * rebinds the view with fresh request parameters built from the activity's user and device ids,
 * and each pause stops its banner auto-play. Both skip the work while the view does not exist yet.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evlerio.remotecontroller.phone.util.AppInfo;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.TabbedPageFragment;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;

public class AppTabsFragment extends TabbedPageFragment {
	private AppHomeView appListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(appListView != null) {
			appListView.bindData(getRemoteClient());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(appListView != null) {
			appListView.pauseBannerAutoPlay();
		}
	}

	@Override
	protected void initPages() {
		if(appListView == null) {
			appListView = new AppHomeView(getActivity());
		}
	}

	@Override
	protected int getPageCount() {
		return 1;
	}

	@Override
	protected View getPageView(int position) {
		// Only position 0 exists, matching getPageCount; other positions get null.
		if(position == 0) {
			return appListView;
		}
		return null;
	}

	@Override
	protected CharSequence getPageTitle(int position) {
		if(position == 0) {
			return "应用";
		}
		return "";
	}
	
	public AppRequestParams getRemoteClient() {
		// A new parameter object is built on every call, with 300 as the timeout.
		return newRemoteClient(300);
	}
	
	private AppRequestParams newRemoteClient(int requestTimeoutMills) {
		Activity activity = getActivity();
		return new AppRequestParams(AppInfo.getUserId(activity), AppInfo.getDeviceId(activity), requestTimeoutMills);
	}

}
