/*
 * Opens a video, topic or actor screen for a banner by firing an implicit intent chosen by the
 * banner's type.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mitv.phone.remotecontroller.ui.devicedata.DeviceStatus;
import com.xiaomi.mitv.socialtv.common.net.app.model.Banner;

public class BannerNavigator {
	private static final String TAG = BannerNavigator.class
			.getCanonicalName();
	public static void openBannerTarget(Context context,Banner banner) {
		Log.d(TAG, "openAssistantVideoActivity");
		DeviceStatus appBanner = null;
		// Only DeviceStatus banners carry the type, timestamp and label used here; any other
		// banner is just logged.
		if(banner instanceof DeviceStatus) {
			appBanner = (DeviceStatus)banner;
			Intent intent = new Intent();
			if(appBanner.getType() == 1) {
				intent.setAction("com.xiaomi.mitv.phone.assistant.action.STARTUP_VIDEO");
				// Types 1 and 3 pass getTimestamp() as is, while type 2 converts it to a String,
				// so receivers read these extras with different types. Any other type starts
				// nothing.
				intent.putExtra("mediaID", appBanner.getTimestamp());
				intent.putExtra("name", appBanner.getLabel());
				context.startActivity(intent);
			} else if(appBanner.getType() == 2) {
				intent.setAction("com.xiaomi.mitv.phone.assistant.action.STARTUP_TOPIC");
				intent.putExtra("topicid", String.valueOf(appBanner.getTimestamp()));
				intent.putExtra("topicname", appBanner.getLabel());
				context.startActivity(intent);
			} else if(appBanner.getType() == 3) {
				intent.setAction("com.xiaomi.mitv.phone.assistant.action.STARTUP_ACTOR");
				intent.putExtra("ActorID", appBanner.getTimestamp());
				intent.putExtra("ActorName", appBanner.getLabel());
				context.startActivity(intent);
			} else {
				Log.d(TAG, "error appBanner.getType(): " + appBanner.getType());
			}
		} else {
			Log.d(TAG, "error banner: "+banner.toString());
		}
	}
}
