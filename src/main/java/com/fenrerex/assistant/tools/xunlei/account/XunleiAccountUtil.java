/*
 * Keeps session state in static fields shared by every caller and runs the authorization check for
 * the signed-in account. checkAndAuthorize first asks XunleiApi whether the account is already
 * bound, and if so reports success at once. Otherwise it launches AuthorizeActivity with a
 * response binder whose callbacks store any returned token and report the outcome.
 * checkAndAuthorize writes only the token; userId and the bound flag are set by callers.
 */
package com.fenrerex.assistant.tools.xunlei.account;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.tools.xunlei.AuthorizeActivity;
import com.xiaomi.mitv.phone.tvassistant.parcel.AssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.parcel.IAssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.request.CodedResult;

import org.json.JSONObject;

public class XunleiAccountUtil {
    /**
     * Starts as null, but clear() sets it and token to empty strings. A check for "no session"
     * must therefore handle both null and "".
     */
    private static String userId = null;
    private static String token = null;
    private static boolean bound = false;

    /**
     * In checkAndAuthorize a true result always comes with code 0. Failures carry 63001 when there
     * is no account, 63002 when authorization reports an error, and 63003 when the bind check
     * returns a nonzero code.
     */
    public interface AuthCallback {
        /**
         * @param code 0 on success, otherwise an error code
         */
        void onAuthResult(boolean result, int code);
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        XunleiAccountUtil.token = token;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setBound(boolean b) {
        bound = b;
    }

    public static boolean isBound() {
        return bound;
    }

    public static void setUserId(String uidString) {
        userId = uidString;
    }

    public static void clear() {
        userId = "";
        token = "";
        bound = false;
    }

    /**
     * The wrapped response travels in the intent under "response", so AuthorizeActivity can report
     * back to the stub built in checkAndAuthorize; action is fixed at 0. No new-task flag is
     * added, so context is expected to be an Activity.
     */
    private static void startAuthorizeActivity(final Context context,
                                               AssistantResponse response) {
        Intent intent = new Intent(context, AuthorizeActivity.class);
        intent.putExtra("response", response);
        intent.putExtra("action", 0);
        context.startActivity(intent);
    }

    /**
     * callback may be null, in which case every path runs without reporting. The result comes
     * through callback rather than a return value, and on the authorize path only after
     * AuthorizeActivity answers through the response stub.
     */
    public static void checkAndAuthorize(final Context context, final AuthCallback callback) {
        final Account account = AccountHelper.getAccount(context);
        if (account == null) {
            if (callback != null) {
                callback.onAuthResult(false, 63001);
            }
            return;
        }

        // Created before the bind check but used only when the account is not yet bound.
        final IAssistantResponse response = new IAssistantResponse.AssistantResponseStub() {
            @Override
            public void notifyBundle(Bundle bundle) throws RemoteException {
                String xlinfo = null;
                // xlinfo is the JSON string stored under "result". The token is saved only when
                // that JSON has a "token" field, and a parse error is printed and ignored.
                if (bundle != null) {
                    xlinfo = bundle.getString("result");
                }
                try {
                    if (xlinfo != null) {
                        JSONObject object = new JSONObject(xlinfo);
                        String token = object.optString("token", null);
                        if (token != null) {
                            setToken(token);
                        }
                    } else {
                        Log.d("XunleiAccountUtil", "xlinfo is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success is reported even when no token was found or parsing failed, so
                // getToken() may still return an earlier value.
                if (callback != null) {
                    callback.onAuthResult(true, 0);
                }
            }

            @Override
            public void notifyResult(int errno, String desc) throws RemoteException {
                Log.d("XunleiAccountUtil", "oauth failed :" + errno);
                if (callback != null) {
                    callback.onAuthResult(false, 63002);
                }
            }
        };

        // check is already bind xunlei account
        XunleiApi.checkBind(context, account.name,
                new DataCallback<CodedResult<Boolean>>() {
                    @Override
                    public void onData(CodedResult<Boolean> data) {
                        if (data.getCode() == 0) {
                            if (data.getData()) {
                                // already bound
                                if (callback != null) {
                                    callback.onAuthResult(true, 0);
                                }
                            } else {
                                startAuthorizeActivity(context, new AssistantResponse(
                                        response));
                            }
                        } else {
                            Log.d("XunleiAccountUtil", "check bind error:" + data.getCode());
                            if (callback != null) {
                                callback.onAuthResult(false, 63003);
                            }
                        }
                    }
                });

    }

}
