/*
 * Connects the host app to the store SDK through the AppStoreApiProvider callbacks. onInitial
 * registers four pay providers and sets the pay and share flags. It also registers a receiver on
 * the application context, so account-change broadcasts make the SDK refresh its account. Account
 * queries are answered from AccountHelper, login goes to LoginActivity or the account login flow,
 * and share shows one popup at a time whose buttons hand the title to WXShareHelper. Most other
 * callbacks return fixed values or only log.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.miot.store.alipay.AlipayProvider;
import com.xiaomi.miot.store.api.AppStoreApiManager;
import com.xiaomi.miot.store.api.AppStoreApiProvider;
import com.xiaomi.miot.store.api.IActivityLifeCycle;
import com.xiaomi.miot.store.common.MiotStoreConstant;
import com.xiaomi.miot.store.ucashier.MipayProvider;
import com.xiaomi.miot.store.ucashier.UCashierProvider;
import com.xiaomi.miot.store.unionpay.UnionpayProvider;
import com.xiaomi.mitv.phone.tvassistant.LoginActivity;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.phone.tvassistant.wxshare.ShareBarPopup;
import com.xiaomi.mitv.phone.tvassistant.wxshare.WXShareHelper;

import java.util.Map;

public class AppStoreApiProviderImpl implements AppStoreApiProvider {

    private WXShareHelper wxShareHelper;
    private ShareBarPopup wxShareDialog;
    private String shareUrl = null;
    /**
     * Reacts only to the account-changed action, asking the SDK to reload the account.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AppStoreApiProviderImp", "onReceive = " + intent.getAction());
            if(intent.getAction().equals("com.fenrerex.assistant.action.ACCOUNT_CHANGED")) {
                updateAccount2();
            }
        }
    };

    @Override
    public void onInitial(AppStoreApiManager appStoreApiManager) {
        appStoreApiManager.addPayProvider(new AlipayProvider());
        appStoreApiManager.addPayProvider(new UCashierProvider(new PayHandler()));
        appStoreApiManager.addPayProvider(new UnionpayProvider());
        appStoreApiManager.addPayProvider(new MipayProvider(new PayHandler()));

        // Alipay and Mipay are switched on and Unionpay, UCashier and WeChat pay are switched off,
        // even though the UCashier and Unionpay providers are added above. Share is switched on.
        appStoreApiManager.addParam(MiotStoreConstant.PAY_ALIPAY,true);
        appStoreApiManager.addParam(MiotStoreConstant.PAY_UNIONPAY,false);
        appStoreApiManager.addParam(MiotStoreConstant.PAY_UCASHIER,false);
        appStoreApiManager.addParam(MiotStoreConstant.PAY_MIPAY,true);
        appStoreApiManager.addParam(MiotStoreConstant.PAY_WXPAY,false);
        appStoreApiManager.addParam("share",true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenrerex.assistant.action.ACCOUNT_CHANGED");

        // register receiver
        MiTVAssistantApplication.getInstance().
                registerReceiver(accountReceiver, filter);
    }

    /**
     * Called both from the receiver and when the React context is ready, so the SDK picks up the
     * current account at startup and after each change.
     */
    public void updateAccount2(){
        Log.d("AppStoreApiProviderImp", "updateAccount");
        AppStoreApiManager.getInstance().updateAccount();
    }

    @Override
    public void onReactContextInitialed() {
        updateAccount2();
    }

    @Override
    public boolean enableStore() {
        return true;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String registerAppKey() {
        return "YOUR_APP_KEY";
    }

    @Override
    public boolean isSystemAccount() {
        return true;
    }

    @Override
    public String getServiceToken(String sid) {
        // Reads the cached token for the service id. When one exists it is invalidated and read
        // again, so the SDK receives a newly issued token rather than the cached one.
        String sst = AccountHelper.getServiceToken(MiTVAssistantApplication.getInstance().
                getApplicationContext(),sid);

        if(sst != null && sst.length() > 0) {
            AccountHelper.invalidateServiceToken(MiTVAssistantApplication.getInstance().
                    getApplicationContext(),sst);
            sst = AccountHelper.getServiceToken(MiTVAssistantApplication.getInstance().
                    getApplicationContext(),sid);
        }

        // The stored value is an extended token string. Only its authToken part is returned, or
        // null when parsing yields no token object.
        ExtendedAuthToken tokenInfo = ExtendedAuthToken.parse(sst);
        return tokenInfo != null ? tokenInfo.authToken : null;
    }

    @Override
    public String getUserId() {
        Account acct = AccountHelper.getAccount(MiTVAssistantApplication.
                getInstance().getApplicationContext());
        // The account name serves as the user id; null when no account is found.
        return acct != null ? acct.name : null;
    }

    @Override
    public Map<String, Object> getAppInfoParams() {
        return null;
    }

    @Override
    public void openLoginPage(final Activity activity) {
        Log.d("AppStoreApiProviderImp", "openLoginPage"+String.valueOf(activity.getClass()));

        // With a system account present, LoginActivity is started for result with request code 0.
        // Otherwise the account login flow runs with no callback.
        if (AccountHelper.getSystemAccount(activity) != null) {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivityForResult(intent, 0);
        } else {
            AccountHelper.loginAndNotify(activity,(AccountManagerCallback)null);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String s, String s2, String s3) {
        Log.d("AppStoreApiProviderImp", "onReceived Login request");
    }

    @Override
    public void handleException(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
            Log.d("AppStoreApiProviderImp", "handle Exception");
        }
    }

    @Override
    public void share(final Activity activity, final String shareTitle) {
        Log.d("AppStoreApiProviderImp", "share : "+shareTitle);
        // Only one share popup at a time: a call while it is showing is ignored.
        if (wxShareDialog != null && wxShareDialog.isShowing()){
            return;
        }
        // The helper is created once from the application context and reused for later shares.
        if (wxShareHelper == null) {
            wxShareHelper = new WXShareHelper(MiTVAssistantApplication.getInstance().
                    getApplicationContext());
        }
        if (wxShareDialog == null) {
            wxShareDialog = new ShareBarPopup(activity);
            // Clearing the field on dismiss lets the next share call build a new popup for the
            // activity current at that time.
            wxShareDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    wxShareDialog = null;
                }
            });
            wxShareDialog.setShareFriendClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("AppStoreApiProviderImp", "ShareFriendBtnClick position:");
                    // Each button clears the field before acting, so a second click on the same
                    // popup does nothing. The helper gets a fixed label, a single space and
                    // shareTitle.
                    if (wxShareDialog != null) {
                        wxShareDialog.dismiss();
                        wxShareDialog = null;
                        wxShareHelper.shareWebpage(WXShareHelper.TYPE_FRIEND, "在线商城",
                                " ", shareTitle);
                    }
                }
            });
            wxShareDialog.setShareFriendCircleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("AppStoreApiProviderImp", "ShareFriendCircleBtnClick position:");
                    if (wxShareDialog != null) {
                        wxShareDialog.dismiss();
                        wxShareDialog = null;
                        wxShareHelper.shareWebpage(WXShareHelper.TYPE_FRIEND_CIRCLE, "在线商城",
                                " ", shareTitle);
                    }
                }
            });
            wxShareDialog.setShareCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("AppStoreApiProviderImp", "ShareCancelBtnClick");
                    if (wxShareDialog != null) {
                        wxShareDialog.dismiss();
                        wxShareDialog = null;
                    }
                }
            });

            // The popup is shown at the bottom of the activity's decor view, and only while the
            // activity is not finishing.
            if (!activity.isFinishing()) {
                wxShareDialog.showAtBottom(activity.getWindow().getDecorView());
            }
        }
    }

    @Override
    public IActivityLifeCycle newActivityLifeCycle() {
        // A new object each call, whose hooks all do nothing.
        return new IActivityLifeCycle() {
            @Override
            public void onCreate(Activity activity, Bundle bundle) {

            }

            @Override
            public void onStart(Activity activity) {

            }

            @Override
            public void onRestart(Activity activity) {

            }

            @Override
            public void onResume(Activity activity) {

            }

            @Override
            public void onPause(Activity activity) {

            }

            @Override
            public void onStop(Activity activity) {

            }

            @Override
            public void onDestroy(Activity activity) {

            }
        };
    }

    @Override
    public boolean useFragment() {
        return true;
    }

    @Override
    public void navigateBack(Activity activity, String url) {
        // Only the store main page URL finishes the activity; any other URL does nothing here.
        if (url.equals("http://store.example/shop/main")) {
            activity.finish();
        }
    }

    @Override
    public void openUrl(String url, String title) {
        Log.d("AppStoreApiProviderImp", "open url = "+url+" ; name :"+title);
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public String getServerLocalCode() {
        return "cn";
    }

    @Override
    public void handleHiddenException(String s, Throwable throwable) {
    }

    @Override
    public String shouldOpenUrl(String url, String s1) {
        Log.d("AppStoreApiProviderImp", "should open url : "+url+" ; s1 :"+s1);
        // Returns its second argument unchanged and only logs both.
        return s1;
    }

}
