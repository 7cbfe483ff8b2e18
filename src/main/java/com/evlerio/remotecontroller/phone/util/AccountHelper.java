/*
 * Works out which signed-in account the app should use, and fetches or drops service tokens for
 * it. There are two sources, checked in a fixed order. An account obtained through f always wins
 * when present. Otherwise the app uses the first system account of the fixed type, but only while
 * its name still matches the name stored under LastUsingAccount in the "account" shared
 * preferences. That stored name is the shared state: refreshAccount, clearStaleAccount and a
 * cancelled activity token request all clear it, and the system account is then skipped. Token
 * calls resolve the account through getAccount and then ask the same source that supplied it.
 */
package com.evlerio.remotecontroller.phone.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.socialtv.common.auth.AuthToken;
import com.xiaomi.mitv.socialtv.common.image.ImageUrls;
import com.xiaomi.mitv.socialtv.common.util.JsonUtils;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;
import com.xiaomi.passport.accountmanager.f;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AccountHelper {
    private static final String TAG = "TVAssistantAccount";

    /**
     * Drop the current account: the local one through the passport manager,
     * otherwise forget the last used system account and report success.
     */
    public static void refreshAccount(Context ctx, final AccountManagerCallback<Boolean> callback) {
        Account localAcc = getLocalAccount(ctx);
        if (localAcc != null) {
            // The callback is handed to f here, so whether and when it runs depends on that call,
            // not on this class.
            f.a(ctx).a(localAcc, callback, null);

        } else {
            // If neither a local nor a matching system account exists, nothing is cleared and the
            // callback is never run, so callers must not wait on it in that case.
            Account lastUsedAcc = getLastUsedAccount(ctx);
            if (lastUsedAcc != null) {
                // Clearing the stored name is what drops the system account: getLastUsedAccount
                // then compares against null, and equals(null) is false, so it returns null.
                ctx.getApplicationContext().getSharedPreferences("account", 0).edit().putString("LastUsingAccount", null).commit();
                // A future that is already done and always reports true, so the callback gets the
                // same result shape as on the f path without a real request.
                AccountManagerFuture<Boolean> future = new AccountManagerFuture<Boolean>() {
                    @Override
                    public boolean cancel(boolean mayInterruptIfRunning) {
                        return false;
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public boolean isDone() {
                        return true;
                    }

                    @Override
                    public Boolean getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                        return true;
                    }

                    @Override
                    public Boolean getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
                        return true;
                    }
                };
                // The callback runs synchronously on the calling thread, before refreshAccount
                // returns.
                callback.run(future);
            }
        }
    }

    /**
     * Get login account. Prefer local account over system account.
     *
     * @param context   Context to use
     * @return Account, null if no account login
     */
    public static Account getAccount(Context context) {
        Account account = getLocalAccount(context);
        if (account == null) {
            account = getLastUsedAccount(context);
        }
        return account;
    }

    /**
     * Get the system account.
     *
     * @param context   Context to use
     * @return Account, null if no account login
     */
    public static Account getSystemAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        // Only the first account of this type is used; if several exist, the order AccountManager
        // returns decides which one.
        android.accounts.Account[] accounts = am.getAccountsByType("com.xiaomi");
        if (accounts == null || accounts.length <= 0) {
            return null;
        }

        return accounts[0];
    }

    /**
     * Get local account.
     *
     * @param context   Context to use
     * @return Account, null if no account login
     */
    private static Account getLocalAccount(Context context) {
        f factory = f.a(context);
        factory.c();
        // The result of d() is returned as is after c() has been called; null means no local
        // account, which every caller here treats as a cue to use the system path.
        return factory.d();
    }

    /**
     * Get last used account.
     *
     * @param context   Context to use
     * @return Last used Account, null if not exists anymore
     */
    private static Account getLastUsedAccount(Context context) {
        String lastUsingAccount = getLastUsingAccountName(context);
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] accounts = am.getAccountsByType("com.xiaomi");
        // The first system account counts only if it still carries the stored name: stored "a" and
        // first account "a" returns it, while stored "a" and first account "b", or nothing stored,
        // returns null.
        if (accounts != null && accounts.length > 0 && accounts[0].name.equals(lastUsingAccount)) {
            return accounts[0];
        }

        return null;
    }

    /**
     * Clears the stored name once it no longer matches the first system account, e.g. stored "a"
     * while the device's first account is now "b"; a matching name is kept.
     */
    public static void clearStaleAccount(Context context) {
        Account lastUsedAcc = getLastUsedAccount(context);
        if (lastUsedAcc == null) {
            context.getApplicationContext().getSharedPreferences("account", 0).edit().putString("LastUsingAccount", null).commit();
        }
    }

    /**
     * Get last using account name.
     *
     * @param context   Context to use
     * @return account name, null if not exists
     */
    private static String getLastUsingAccountName(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences("account", 0);
        return sp.getString("LastUsingAccount", null);
    }

    /**
     * Check whether an intent means the account has changed.
     *
     * @param context Context to use
     * @param intent  Intent to check
     * @return true if account is changed, false otherwise
     */
    public static boolean handleAccountIntent(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e(TAG, "Not supported intent: intent is null " + (intent == null));
            return false;
        }

        String action = intent.getAction();
        // The app's own broadcast, sent by loginAndNotify after a successful login, always counts
        // as a change.
        if (action.equals("com.fenrerex.assistant.action.ACCOUNT_CHANGED")) {
            Log.i(TAG, "Local account changed");
            return true;

        } else if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
            // Local account exists. Local account has higher priority than system account.
            if (getLocalAccount(context) != null) {
                return false;
            }

            // No local account exists. Changed if the last used system account is gone or differs.
            Account sysAcc = getSystemAccount(context);
            String lastAcc = getLastUsingAccountName(context);
            // With no stored name, no system account was in use, so there is nothing to report as
            // changed.
            if (lastAcc == null) {
                return false;
            }

            // Stored "a" with first system account "a" gives false; if that account was removed
            // (sysAcc null) or another is now first, e.g. "b", it gives true.
            if (sysAcc != null && sysAcc.name.equals(lastAcc)) {
                return false;

            } else {
                return true;
            }

        } else {
            Log.e(TAG, "Not supported intent: " + action);
            return false;
        }
    }

    /**
     * Get the simple info of an user.
     *
     * @param userId User id
     * @return User simple info, null if failed
     */
    public static ImageUrls getUserSimpleInfo(String userId) {
        if (userId == null || userId.isEmpty()) {
            Log.d(TAG, "GetUserSimpleInfo failed: empty user id");
            return null;
        }

        String url = String.format("http://api.account.example/pass/usersCard?ids=%s", userId);
        try {
            // Any failure in the request or the JSON parsing, including a null or non-JSON body,
            // lands in the catch below and yields null.
            String result = NetUtils.get(url, null);
            JSONObject jsonResult = new JSONObject(result);
            List<ImageUrls> users = parseUserList(jsonResult);
            // Only the first parsed entry is returned, matching the single id placed in the query.
            if (users != null && users.size() > 0) {
                return users.get(0);

            } else {
                return null;
            }
        } catch (Exception e) {
            Log.i(TAG, "Get simple user info failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Invalidate service token.
     */
    public static void invalidateServiceToken(Context context, String token) {
        // Uses the same local-first check as fetchServiceToken, so the token is handed back to the
        // source that check would have asked for it.
        Account localAcc = getLocalAccount(context);
        if (localAcc != null) {
            Log.i(TAG, "invalidateServiceToken local token");
            f.a(context).a("com.xiaomi", token);
        } else {
            Log.i(TAG, "invalidateServiceToken system token");
            AccountManager am = AccountManager.get(context);
            am.invalidateAuthToken("com.xiaomi", token);
        }
    }

    /**
     * Get service token.
     *
     * @param context           Context to use
     * @param serviceTokenId    ID of service token
     * @return Token, null if failed
     */
    public static String getServiceToken(Context context, String serviceTokenId) {
        Log.i(TAG, "GetServiceToken called");

        // Null covers both "no account" and every fetch failure; fetchServiceToken blocks until
        // the token request completes.
        Account account = getAccount(context);
        if (account == null) {
            Log.e(TAG, "GetServiceToken failed: No mi account login");
            return null;
        }
        return fetchServiceToken(context, serviceTokenId, account);
    }

    /**
     * Same as getServiceToken, but passes the activity down so a login or consent screen can be
     * shown during the request, and a user cancel clears the stored account name.
     */
    public static String getServiceTokenForActivity(Activity activity, String serviceTokenId) {
        Log.i(TAG, "GetServiceToken called");

        Account account = getAccount(activity);
        if (account == null) {
            Log.e(TAG, "GetServiceToken failed: No mi account login");
            return null;
        }
        return fetchServiceTokenForActivity(activity, serviceTokenId, account);
    }

    /**
     * Get extended service token.
     *
     * @param context           Context to use
     * @param serviceTokenId    ID of service token
     * @return Extended token, null if failed
     */
    public static AuthToken getExtServiceToken(Context context, String serviceTokenId) {
        Log.i(TAG, "GetExtServiceToken called");

        // Each attempt repeats the account lookup and the full fetch; two failures in a row give
        // null rather than an exception.
        String strToken = getServiceToken(context, serviceTokenId);
        if (strToken == null) {
            // Retry once if failed.
            strToken = getServiceToken(context, serviceTokenId);
            if (strToken == null) {
                return null;
            }
        }

        return AuthToken.parse(strToken);
    }

    public static AuthToken getExtServiceTokenForActivity(Activity activity, String serviceTokenId) {
        Log.i(TAG, "GetExtServiceToken called");

        // Same single retry as getExtServiceToken; if the first attempt was cancelled on the
        // system path, the stored name is already cleared, so the retry may find no account and
        // return null.
        String strToken = getServiceTokenForActivity(activity, serviceTokenId);
        if (strToken == null) {
            // Retry once if failed.
            strToken = getServiceTokenForActivity(activity, serviceTokenId);
            if (strToken == null) {
                return null;
            }
        }

        return AuthToken.parse(strToken);
    }

    /**
     * Actually fetch service token for the given account.
     *
     * @param serviceTokenId    Service token ID
     * @param account           Account to use
     *
     * @return Token, null if failed
     */
    private static String fetchServiceToken(Context context, String serviceTokenId,
                                     Account account) {
        AccountManagerFuture<Bundle> future;
        try {
            // Try to fetch token
            Bundle extra = new Bundle();
            extra.putInt("client_action", 1);
            // Uses the same local-first check as getAccount, so the account passed in comes from
            // the source being asked here.
            if (getLocalAccount(context) != null) {
                Log.i(TAG, "getServiceToken from local");
                future = f.a(context)
                        .a(account, serviceTokenId, extra, true,
                                null, null);
            } else {
                Log.i(TAG, "getServiceToken from system");
                // With notifyAuthFailure true and no activity, AccountManager posts a notification
                // instead of opening UI when the user must act; with no callback, the future is
                // read by blocking below.
                future = AccountManager.get(context)
                        .getAuthToken(account, serviceTokenId, extra,
                                true, null, null);
            }

            if (future == null) {
                Log.e(TAG, "GetServiceToken failed: Null future");
                return null;
            }

            // Try to get result
            Bundle result = null;
            // getResult blocks until the request finishes, and AccountManager refuses that on the
            // main thread, so callers must run this on a background thread.
            if (future.getResult() == null) {
                Log.e(TAG, "GetServiceToken failed: Null future result");
                return null;

            } else {
                result = future.getResult();
            }

            // The token is read from the standard AccountManager "authtoken" result key; an empty
            // string counts as failure just like a missing one.
            String token = result.getString("authtoken");
            if (token == null || token.isEmpty()) {
                Log.e(TAG, "GetServiceToken failed: No ext token string");
                return null;

            } else {
                return token;
            }

        } catch (Exception e) {
            // Every failure, including cancel, authenticator and I/O errors, is logged and turned
            // into null.
            Log.e(TAG, "GetServiceToken failed: " + e.toString());
            return null;
        }
    }

    /**
     * Actually fetch service token for the given account.
     *
     * @param serviceTokenId    Service token ID
     * @param account           Account to use
     *
     * @return Token, null if failed
     */
    private static String fetchServiceTokenForActivity(Activity activity, String serviceTokenId,
                                            Account account) {
        AccountManagerFuture<Bundle> future;
        try {
            // Try to fetch token
            Bundle extra = new Bundle();
            extra.putInt("client_action", 1);
            if (getLocalAccount(activity) != null) {
                Log.i(TAG, "getServiceToken from local");
                future = f.a(activity)
                        .a(account, serviceTokenId, extra, activity,
                                null, null);
            } else {
                Log.i(TAG, "getServiceToken from system");
                // Passing the activity lets AccountManager start any login or consent screen the
                // authenticator asks for, rather than returning without a token.
                future = AccountManager.get(activity)
                        .getAuthToken(account, serviceTokenId, extra,
                        activity, null, null);
            }

            if (future == null) {
                Log.e(TAG, "GetServiceToken failed: Null future");
                return null;
            }

            // Try to get result
            Bundle result = null;
            if (future.getResult() == null) {
                Log.e(TAG, "GetServiceToken failed: Null future result");
                return null;

            } else {
                result = future.getResult();
            }

            String token = result.getString("authtoken");
            if (token == null || token.isEmpty()) {
                Log.e(TAG, "GetServiceToken failed: No ext token string");
                return null;
            } else {
                return token;
            }

        } catch (OperationCanceledException e) {
            Log.e(TAG, "GetServiceToken failed: " + e.toString());
            // A cancel, e.g. the user backing out of that screen, clears the stored name, so the
            // system account is no longer picked while the name stays cleared.
            activity.getApplicationContext().getSharedPreferences("account", 0).edit().putString("LastUsingAccount", null).commit();
            return null;

        } catch (Exception e) {
            Log.e(TAG, "GetServiceToken failed: " + e.toString());
            return null;
        }
    }

    /**
     * Parse body of a user list to the structured user list.
     */
    private static List<ImageUrls> parseUserList(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // Expects "data" to hold a map whose "list" is a list of maps; any other shape gives null,
        // while list items that are not maps are skipped.
        Map<String, Object> objects = JsonUtils.toMap(jsonObject);
        if (objects == null) {
            return null;
        }

        List<?> userMaps;
        Object tmpObj = objects.get("data");
        if (tmpObj instanceof Map<?, ?>) {
            Map<?, ?> tmpMap = (Map<?, ?>) tmpObj;
            tmpObj = tmpMap.get("list");
            if (tmpObj instanceof List<?>) {
                userMaps = (List<?>) tmpObj;
            } else {
                return null;
            }
        } else {
            return null;
        }

        if (userMaps == null) {
            return null;
        }

        // An empty list gives an empty result, not null, which getUserSimpleInfo also turns into
        // null.
        List<ImageUrls> users = new ArrayList<ImageUrls>();
        if (userMaps.size() > 0) {
            for (int i = 0; i < userMaps.size(); ++i) {
                Object item = userMaps.get(i);
                if (!(item instanceof Map<?, ?>)) {
                    continue;
                }
                Map<?, ?> userMap = (Map<?, ?>) item;

                ImageUrls userInfo = new ImageUrls();
                // For an item map with userId 7 and miliaoNick "n", the entry gets thumbnail "7"
                // and original "n", and url and cached stay unset; a missing userId becomes the
                // text "null" through String.valueOf.
                userInfo.setThumbnail(String.valueOf(userMap.get("userId")));
                tmpObj = userMap.get("miliaoNick");
                if (tmpObj instanceof String) {
                    userInfo.setOriginal((String) tmpObj);
                }
                tmpObj = userMap.get("miliaoIcon");
                if (tmpObj instanceof String) {
                    userInfo.setUrl((String) tmpObj);
                }
                tmpObj = userMap.get("aliasNick");
                if (tmpObj instanceof String) {
                    userInfo.setCached((String) tmpObj);
                }

                users.add(userInfo);
            }
        }

        return users;
    }

    /**
     * Start adding an account and broadcast the change once it succeeded.
     */
    public static void loginAndNotify(final Activity activity, final AccountManagerCallback<Bundle> callback) {
        // The caller's callback runs after the broadcast step even when reading the result threw,
        // so it always sees the same future.
        AccountManagerCallback<Bundle> callback_wrap = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // Bundle.getBoolean returns false when KEY_BOOLEAN_RESULT is missing, so an
                    // incomplete result is logged, not broadcast.
                    if (future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                        // Login true, send broadcast
                        activity.sendBroadcast(new Intent(
                                "com.fenrerex.assistant.action.ACCOUNT_CHANGED"));
                    } else {
                        Log.d("TVAssistantAccount", "Add account failed or not finished!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.run(future);
                }
            }
        };

        // c() is called on f before the add-account request starts, the same order getLocalAccount
        // uses before reading d().
        f.a(activity).c();
        f.a(activity).a("com.xiaomi", "passportapi",
                null, null, activity, callback_wrap, null);
    }

    /**
     * Answers every callback with a constant: true from a(Account), false from a() and a(int),
     * zero from b() and c(), null from d() and e(), and f() does nothing.
     */
    public static class DefaultAccountListener implements com.xiaomi.passport.b.c_2 {
        private Context context;

        public DefaultAccountListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean a(Account acc) {
            return true;
        }

        @Override
        public void f() {
        }

        @Override
        public boolean a() {
            return false;
        }

        @Override
        public int b() {
            return 0;
        }

        @Override
        public int c() {
            return 0;
        }

        @Override
        public boolean a(int titleRes) {
            return false;
        }

        @Override
        public Intent d() {
            return null;
        }

        @Override
        public Intent e() {
            return null;
        }
    }
}
