/*
 * Declares the remote calls the phone can make to a TV. Each call returns a Responder, which the
 * caller completes with respond(target, callback). SocialRequestManager gets an implementation
 * through ManagedProxy.getProxy and uses getVersion and getAccount.
 */
package com.xiaomi.mitv.phone.tvassistant.udt;

import com.xiaomi.mitv.rpc.Responder;

public interface SocialRequest{
	/**
	 * Each overload returns a Responder without sending anything; the call goes out only when
	 * respond is invoked with a target and callback.
	 */
	Responder sendIntent(String pkg, int category, String intent);
	Responder sendIntent(String pkg, String component, String intent);
	Responder sendIntent(String method, String extra);
	Responder startMiracast(String miracastUrl, int screenOffOrWallpaperURL);
	Responder getShareInfo();
	Responder openApp(String pkg, String type);
	Responder longPressHome();
	Responder getInstalledPackages(int result);
	Responder installApp(String url, boolean launchAfterInstall, double progress, int type);
	Responder installAppByURL(String pkg, String url, boolean launchAfterInstall, double progress, String type);
	Responder getPackageInfo(Integer id,String[] pkg);
	Responder requestAppSession(String type, String app);
	Responder getVersion();
	Responder getAccount();

	Responder getBluetoothMac();
	Responder reboot();
}
