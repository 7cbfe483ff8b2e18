package com.xiaomi.mitv.assistantcommon.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.xiaomi.mitv.phone.tvassistant.parcel.IAssistantResponse;
import com.xiaomi.mitv.socialtv.common.image.ImageUrls;

/**
 * The phone's account as the video screens need it (comments): whether one is signed in, its
 * name and card, and signing in, through AccountHelper.
 */
public class UserAccountHelper {
    private static final String TAG = "UserAccountHelper";

    public static boolean isLoggedIn(Context context) {
        return AccountHelper.getAccount(context) != null;
    }

    public static String getAccountName(Context context) {
        Account account = AccountHelper.getAccount(context);
        return account == null ? null : account.name;
    }

    /** The user of an account: its id, name and the portrait of its card (none when the card can't be had). */
    public static UserInfo getUserInfo(Context context, String accountName) {
        ImageUrls card = AccountHelper.getUserSimpleInfo(accountName);
        return new UserInfo(accountName, accountName, card == null ? "" : card.getThumbnail());
    }

    /** Signs in; the response gets the result bundle, or a code and message when it failed. */
    public static void launchLogin(Activity activity, final IAssistantResponse response) {
        AccountHelper.loginAndNotify(activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                        response.notifyBundle(result);
                    } else {
                        response.notifyResult(-1, "login not finished");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "login failed: " + e);
                    try {
                        response.notifyResult(-1, String.valueOf(e));
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }
}
