/*
 * Host-app contract the store manager depends on. The provider supplies account, token, user agent
 * and app-info data, and it handles exceptions, URL opening, login, sharing and back navigation.
 * AppStoreApiManager calls onInitial once from its constructor, isDebug and enableStore gate React
 * startup, and getAppInfoParams values override addParam entries.
 */
package com.xiaomi.miot.store.api;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Map;

public interface AppStoreApiProvider {
    void onInitial(AppStoreApiManager appStoreApiManager);

    String getUserId();

    String getUserAgent();

    String getServerLocalCode();

    String getServiceToken(String serviceId);

    String registerAppKey();

    void onReactContextInitialed();

    void openUrl(String url, String title);

    IActivityLifeCycle newActivityLifeCycle();

    void handleException(Throwable e);

    void handleHiddenException(String message, Throwable e);

    Map<String, Object> getAppInfoParams();

    boolean isSystemAccount();

    void onReceivedLoginRequest(WebView webView, String authorizedDomainList, String webAuthenticationDetails, String versionInfo);

    boolean useFragment();

    String shouldOpenUrl(String url, String postData);

    void share(Activity activity, String sharedJson);

    void navigateBack(Activity activity, String postData);

    void openLoginPage(Activity activity);

    boolean isDebug();

    boolean enableStore();
}
