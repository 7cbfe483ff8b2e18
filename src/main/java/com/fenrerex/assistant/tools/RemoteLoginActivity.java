/*
 * Shows which account is signed in on the remote device picked in the parent activity, and lets
 * the user sign in there by password, captcha or mitoken, or ask the device to open its user
 * center. A status request goes out on first window focus, in onAirkanReady and on each message
 * the parent relays. Each callback checks that the selected device's mac still matches the one the
 * request was sent for, then picks a page. Pages are built lazily, cached per state in pageViews
 * and swapped into one FrameLayout by showPage, which records pageState. Login requests and their
 * results read pageState and captchaImage.
 */
package com.fenrerex.assistant.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.tools.account.AccountUtils;
import com.fenrerex.assistant.tools.page.ReleasablePage;
import com.fenrerex.assistant.tools.ui.LoggedInView;
import com.fenrerex.assistant.tools.ui.LoginView;
import com.fenrerex.assistant.tools.ui.MiTokenLoginView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.login.LoginFlowHelper;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.socialtv.common.image.ImageUrls;

import java.lang.ref.WeakReference;

/**
 * Relies on the parent activity for getSelectedDevice, launchIntent, setMessageCallback and the
 * onAirkanReady hook.
 */
public class RemoteLoginActivity extends VideoMilinkActivity2 {

    private final String logTag = "RemoteLoginActivity";

    private FrameLayout pageContainer;
    /**
     * Read once in onCreate through show2 and used only to prefill the user name when the password
     * page is first built; showLoginPageForAccount reads a fresh account instead.
     */
    private Account account;
    /**
     * Taken from the msg of a login error with code 20; the mitoken login button sends it with the
     * typed token, so it stays null until that error has arrived.
     */
    private String userName = null;
    /**
     * Address from the detail of a login error with code 22 or 23, kept so a tap on the captcha
     * image can load a new image from the same place.
     */
    private String captchaUrl = null;
    /**
     * Last captcha that loaded with both a bitmap and a key; the key (second) goes into the
     * captcha login, and a failed load resets it to null, which blocks captcha login until a
     * reload succeeds.
     */
    private Pair<Bitmap, String> captchaImage;
    /**
     * Page currently shown; showPage writes it after every call, and the captcha toggle and the
     * error handling read it to know which page the user came from.
     */
    private RemoteLoginActivity.PageState pageState = RemoteLoginActivity.PageState.INIT;
    /**
     * Built pages indexed by PageState ordinal: LOGINNED 0, PASSWORD_LOGIN 1, MITOKEN_LOGIN 2,
     * GETSTATUS_FAILED 3. INIT (4) and CAPTCHA_LOGIN (5) are never used as indexes because captcha
     * shares the password slot, so any state given its own page needs an ordinal below the array
     * length.
     */
    private View[] pageViews = new View[4];
    /**
     * Time of the last sent login request in whole seconds since the epoch; 0 opens the 30-second
     * gate, both at start and after any login result clears it.
     */
    private long lastRequestTime = 0l;

    /**
     * Cleared on the first focus gain so the status request in onWindowFocusChanged runs once per
     * activity instance.
     */
    private boolean initialLoadPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before sendSoftApInfo looks up the title bar and the page
        // container; pageContainer stays null until then and showPage depends on it.
        setContentView(R.layout.activity_remote_login);
        // Reads the account before any page can be built, since the password page prefills from
        // it.
        show2();
        sendSoftApInfo();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain asks for status; later focus changes do not refresh.
        if (hasFocus && initialLoadPending) {
            initialLoadPending = false;
            onFirstWindowFocus();
        }
    }

    private void show2() {
        account = AccountHelper.getAccount(this);
    }

    /**
     * Sets up the title bar with the back action and looks up the container that showPage fills;
     * bringToFront moves the bar to the top of its parent's drawing order.
     */
    private void sendSoftApInfo() {
        RCTitleBarV3 titleBar = (RCTitleBarV3) this.findViewById(R.id.titlebar);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(this.getResources().getString(R.string.remote_login_title));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        titleBar.bringToFront();
        pageContainer = (FrameLayout) this.findViewById(R.id.remote_login_page);
    }

    /**
     * Returns the cached or newly built page for nextState, puts it in the container if it is not
     * already shown, and records nextState. Callers cast the result to the page type they expect,
     * so each state must keep mapping to that type. INIT maps to no page: a shown page is removed
     * and null is returned.
     */
    private View showPage(RemoteLoginActivity.PageState nextState) {
        Log.i("RemoteLoginActivity", "setShowView(" + pageState.name() + "," + nextState.name() + ")");
        View pageView = null;
        switch (nextState) {
        case LOGINNED:
            if (pageViews[PageState.LOGINNED.ordinal()] == null) {
                pageViews[PageState.LOGINNED.ordinal()] = createLoggedInPage();
            }
            pageView = pageViews[PageState.LOGINNED.ordinal()];
            break;
        case MITOKEN_LOGIN:
            if (pageViews[PageState.MITOKEN_LOGIN.ordinal()] == null) {
                pageViews[PageState.MITOKEN_LOGIN.ordinal()] = createMiTokenLoginPage();
            }
            pageView = pageViews[PageState.MITOKEN_LOGIN.ordinal()];
            break;
        case GETSTATUS_FAILED:
            if (pageViews[PageState.GETSTATUS_FAILED.ordinal()] == null) {
                pageViews[PageState.GETSTATUS_FAILED.ordinal()] = createLoadFailedPage();
            }
            pageView = pageViews[PageState.GETSTATUS_FAILED.ordinal()];
            break;
        case CAPTCHA_LOGIN:
        case PASSWORD_LOGIN:
            if (pageViews[PageState.PASSWORD_LOGIN.ordinal()] == null) {
                pageViews[PageState.PASSWORD_LOGIN.ordinal()] = queryRemoteBinderInfo();
            }
            LoginView loginView = (LoginView) pageViews[PageState.PASSWORD_LOGIN.ordinal()];
            // The captcha field is switched only on a move between the two login states; from any
            // other state, such as INIT, the shared view keeps the captcha visibility it had.
            if (nextState == PageState.PASSWORD_LOGIN && pageState == PageState.CAPTCHA_LOGIN) {
                loginView.setCaptchaVisible(false);
            } else if (nextState == PageState.CAPTCHA_LOGIN && pageState == PageState.PASSWORD_LOGIN) {
                loginView.setCaptchaVisible(true);
            }
            pageView = loginView;
            break;
        default:
            break;
        }

        // Swaps only when the shown child differs, so asking for the page already on screen keeps
        // it and its typed input. With nextState INIT and a page shown, the condition holds and
        // the container is emptied.
        if ((pageContainer.getChildCount() <= 0 && pageView != null)
                || (pageContainer.getChildCount() > 0 && pageContainer.getChildAt(0) != pageView)) {
            Log.i("RemoteLoginActivity", "set pagecontainer");
            View currentView = null;
            if (pageContainer.getChildCount() > 0) {
                currentView = pageContainer.getChildAt(0);
            }

            // Lets the outgoing page free its resources before it is detached; it stays cached in
            // pageViews and can be shown again.
            if (currentView instanceof ReleasablePage) {
                ((ReleasablePage) currentView).release();
            }
            pageContainer.removeAllViews();
            if (pageView != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                pageContainer.addView(pageView, params);
            }
        }
        // Recorded even when no swap happened, so repeating the current state is harmless.
        pageState = nextState;

        return pageView;
    }

    /**
     * Builds the page shared by PASSWORD_LOGIN and CAPTCHA_LOGIN. Its login button sends the typed
     * values unless the view reports an input error. The create button starts account sign-in
     * through AccountHelper with addAccountCallback, and a tap on the captcha loads a new image
     * from captchaUrl.
     */
    private View queryRemoteBinderInfo() {
        Log.i("RemoteLoginActivity", "loadPasswdLoginPage");
        final LoginView loginView = new LoginView(this);
        if (account != null && account.name != null) {
            loginView.setUser(account.name);
        }
        loginView.setLoginBtnAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginView.hasError()) {
                    return;
                }

                RemoteLoginActivity.this.loginWithPassword(loginView.getUser(), loginView.getPassword(),
                        loginView.getCaptcha());
            }
        });
        loginView.setCreateBtnAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.loginAndNotify(RemoteLoginActivity.this, addAccountCallback);
            }
        });
        loginView.setCaptchaClickAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RemoteLoginActivity.this.loadCaptcha(loginView, captchaUrl);
            }
        });

        return loginView;
    }

    /**
     * Its button pairs the typed token with userName, read at tap time, so the name from the
     * latest code-20 error is used.
     */
    private View createMiTokenLoginPage() {
        Log.i("RemoteLoginActivity", "loadMiTokenLoginPage");
        final MiTokenLoginView miTokenView = new MiTokenLoginView(this);
        miTokenView.setLoginBtnAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteLoginActivity.this.loginWithMiToken(RemoteLoginActivity.this.userName, miTokenView.getMitoken());
            }
        });
        return miTokenView;
    }

    /**
     * logoutEnabled stops a second tap from sending another user-center request while one is
     * waiting for the device's reply.
     */
    private View createLoggedInPage() {
        Log.i("RemoteLoginActivity", "loadLoginedPage");
        final LoggedInView loggedInView = new LoggedInView(this);
        loggedInView.setLogoutBtnAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logoutEnabled) {
                    logoutEnabled = false;
                    openUserCenter();
                }
            }
        });
        return loggedInView;
    }

    /**
     * Builds the failure page; its button sends a fresh status request.
     */
    private View createLoadFailedPage() {
        Log.i("RemoteLoginActivity", "loadGetStatusFailedPage");
        LoadResultView resultView = new LoadResultView(this);
        resultView.setOnButtonClickListener(new LoadResultView.LoadResultButtonListener() {
            @Override
            public void onButtonClick(LoadResultView.ResultType resultType) {
                requestLoginStatus();
            }
        });
        resultView.showResult(LoadResultView.ResultType.FAILED, getString(R.string.remote_login_request_failed), null);
        return resultView;
    }

    /**
     * Set false by the logout tap and back to true by the remote reply callbacks; while false,
     * logout taps do nothing.
     */
    private boolean logoutEnabled = true;

    /**
     * Asks the remote device to open its user center. On success it re-arms logout, launches the
     * local action through the parent and closes this screen. On failure it falls back to hide,
     * and logoutEnabled stays false until that second request answers.
     */
    private void openUserCenter() {
        SocialRequestManager udtManager = AssistantDelegate.getExistingInstance().getUdtManager();
        String intent = new IntentBuilder().putExtra("extra_flag", 268435456).toString();
        udtManager
                .getSocialRequest()
                .sendIntent("android.intent.action.HOME_USER_CENTER", intent)
                .send(udtManager.getRemoteTarget(), new Callback2() {
                    @Override
                    public void onSuccess(String s, byte[] bytes) {
                        Log.i("RemoteLoginActivity", "sendIntent on success,object:" + s);
                        logoutEnabled = true;
                        Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                        RemoteLoginActivity.this.launchIntent(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Log.i("RemoteLoginActivity", "openApp on Failed,msg:" + s + ",code:" + i);
                        hide();

                    }
                });
    }

    /**
     * Sends a second remote action with the same extras. Success does the same as openUserCenter's
     * success; failure re-arms logout and shows a short toast instead of closing.
     */
    public void hide() {
        SocialRequestManager udtManager = AssistantDelegate.getExistingInstance().getUdtManager();
        String intent = new IntentBuilder().putExtra("extra_flag", 268435456).toString();
        udtManager
                .getSocialRequest()
                .sendIntent("xiaomibox.intent.action.SHOWMIBICENTER", intent)
                .send(udtManager.getRemoteTarget(), new Callback2() {
                    @Override
                    public void onSuccess(String s, byte[] bytes) {
                        Log.i("RemoteLoginActivity", "sendIntent on success,object:" + s);
                        logoutEnabled = true;
                        Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                        RemoteLoginActivity.this.launchIntent(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Log.i("RemoteLoginActivity", "openApp on Failed,msg:" + s + ",code:" + i);
                        logoutEnabled = true;
                        String tips = getString(R.string.start_net_speed_test_fail);
                        Toast.makeText(RemoteLoginActivity.this, tips, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Starts an account-state fetch on the selected device's address and binds the callback to its
     * mac, so a late answer for another device is dropped. With no device, or a device missing its
     * address or mac, nothing is sent and the current page stays.
     */
    private void requestLoginStatus() {
        ParcelDeviceData data = getSelectedDevice();
        if (data == null || data.address == null || data.mac == null) {
            Log.i("RemoteLoginActivity", "no valid parce data");
            return;
        }
        AccountUtils.fetchAccountState(data.address, new RemoteLoginActivity.LoginStatusCallback(data.mac));

    }

    private void onFirstWindowFocus() {
        requestLoginStatus();
    }

    /**
     * Once the parent reports ready, every relayed message triggers a new status request, and one
     * is sent right away; requests may overlap and each answer replaces the page.
     */
    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        this.setMessageCallback(new MilinkActivity.MessageCallback() {
            @Override
            public void onMessage(String message) {
                requestLoginStatus();
            }
        });
        requestLoginStatus();
    }

    // True once more than 30 seconds have passed since the last request
    private boolean isRequestThrottled() {
        // Whole seconds: with lastRequestTime 1000 and now 1025 the interval is 25, the method
        // returns false and the login call returns without sending; at 1031 the interval is 31 and
        // the call proceeds.
        long req_interval = System.currentTimeMillis() / 1000 - lastRequestTime;
        if (req_interval > 30) {
            return true;
        }
        return false;
    }

    /**
     * Receives the result of the account sign-in started from the password page. A true
     * KEY_BOOLEAN_RESULT shows the prefilled password page. getResult can throw when the request
     * was cancelled or failed, and that is logged. After any failure the page is shown again only
     * when AccountHelper finds no system account.
     */
    private AccountManagerCallback<Bundle> addAccountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle result = future.getResult();
                boolean accountAdded = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                if (accountAdded) {
                    Log.i(logTag, "Add account success");
                    RemoteLoginActivity.this.showLoginPageForAccount();
                    return;
                } else {
                    Log.d(logTag, "Add account failed: unknown reason");
                }
            } catch (Exception ex) {
                Log.e(logTag, "Add account failed: " + ex.toString());
            }

            if (AccountHelper.getSystemAccount(RemoteLoginActivity.this) == null) {
                Log.i(logTag, "No system mi account login, try to finish LoginActivity");
                RemoteLoginActivity.this.showLoginPageForAccount();
            } else {
                Log.i(logTag, "There is a system mi account");
            }
        }
    };

    /**
     * Requests are dropped silently while the 30-second gate is closed, when no valid device is
     * selected, or when user or password is empty. lastRequestTime is stamped only after a request
     * has gone out.
     */
    private void loginWithPassword(String user, String password, String captcha) {
        if (!isRequestThrottled()) {
            return;
        }
        ParcelDeviceData data = getSelectedDevice();
        if (data == null || data.address == null || data.mac == null) {
            Log.i("RemoteLoginActivity", "invalid parce data");
            return;
        }
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            return;
        }
        // A loaded captcha forces the captcha request even if pageState has moved back to
        // PASSWORD_LOGIN.
        if (pageState == PageState.CAPTCHA_LOGIN || captchaImage != null) {
            // The captcha key is only known once the captcha image has loaded
            if (captchaImage == null) {
                return;
            }
            AccountUtils.loginWithCaptcha(user, password, captcha, captchaImage.second, data.address, data.mac,
                    new LoginResultCallback(data.mac));
        } else {
            AccountUtils.loginWithPassword(user, password, data.address, data.mac, new LoginResultCallback(
                    data.mac));
        }

        lastRequestTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Same gates as loginWithPassword; user comes from userName, so the call is dropped until a
     * code-20 error has supplied it.
     */
    private void loginWithMiToken(String user, String mitoken) {
        if (!isRequestThrottled()) {
            return;
        }
        ParcelDeviceData data = getSelectedDevice();
        if (data == null || data.address == null || data.mac == null) {
            Log.i("RemoteLoginActivity", "invalid parce data");
            return;
        }
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(mitoken)) {
            return;
        }
        AccountUtils.loginWithToken(user, mitoken, data.address, data.mac, new LoginResultCallback(data.mac));
        lastRequestTime = System.currentTimeMillis() / 1000;
    }

    /**
     * A result missing the pair, the bitmap or the key clears captchaImage and shows the failure
     * drawable. captchaImage is replaced on each load, so the key sent matches the last image
     * loaded.
     */
    private void loadCaptcha(final LoginView loginView, String url) {
        AccountUtils.fetchCaptchaImage(url, new AccountUtils.CaptchaImageCallback() {
            @Override
            public void onCaptchaImage(Pair<Bitmap, String> captcha) {
                if (captcha == null || captcha.first == null || captcha.second == null) {
                    captchaImage = null;
                    if (loginView != null) {
                        loginView.setCaptchaImage(R.drawable.failed_to_load_captcha);
                    }
                } else {
                    captchaImage = captcha;
                    if (loginView != null) {
                        loginView.setCaptchaImage(captcha.first);
                    }
                }
            }
        });
    }

    /**
     * Prefills the current account name and focuses the password when there is a name, otherwise
     * the user field, then calls LoginFlowHelper.startLogin with this activity.
     */
    private void showLoginPageForAccount() {
        LoginView loginView = (LoginView) showPage(RemoteLoginActivity.PageState.PASSWORD_LOGIN);
        Account account = AccountHelper.getAccount(this);
        String user = account == null ? "" : account.name;
        if (!TextUtils.isEmpty(user)) {
            loginView.setUser(user);
            loginView.focusPassword();
        } else {
            loginView.focusUser();
        }

        LoginFlowHelper.startLogin(this);
    }

    /**
     * Ordinals index pageViews, so reordering the constants changes which slot each page uses.
     */
    private static enum PageState {
        LOGINNED, PASSWORD_LOGIN, MITOKEN_LOGIN, GETSTATUS_FAILED, INIT, CAPTCHA_LOGIN
    }

    /**
     * requestAccount holds the mac of the device the login was sent to. Each result reopens the
     * 30-second gate and reports success or failure to statistics before checking that the device
     * is still selected.
     */
    private class LoginResultCallback implements AccountUtils.LoginCallback {
        private String requestAccount;

        /**
         * True only when a device is still selected and its mac equals the one captured at request
         * time; otherwise both values are logged.
         */
        private boolean isCurrentRequest() {
            ParcelDeviceData data = RemoteLoginActivity.this.getSelectedDevice();
            boolean valid = data != null && data.mac != null && data.mac.equals(requestAccount);
            if (!valid) {
                Log.d("RemoteLoginActivity",
                        new StringBuilder().append("not match(").append(requestAccount).append(",")
                                .append(data != null ? data.mac : null).append(")").toString());
            }
            return valid;
        }

        public LoginResultCallback(String account) {
            requestAccount = account;
        }

        @Override
        public void onLoginSuccess(String account) {
            Log.i("RemoteLoginActivity", "onLoginSuccess:" + account);
            AssistantStatistics.getAppVersion().reportRemoteLogin(AssistantStatistics.Result.SUCC,
                    getStatisticsSource());
            lastRequestTime = 0l;
            // If the selected device changed, the result is discarded and the container is emptied
            // through INIT.
            if (!isCurrentRequest()) {
                RemoteLoginActivity.this.showPage(PageState.INIT);
                Log.i("RemoteLoginActivity", "request result change to invalid");
            } else {
                LoggedInView view = (LoggedInView) RemoteLoginActivity.this.showPage(PageState.LOGINNED);
                RemoteLoginActivity.this.loadAccountAvatar(view, account);
            }

        }

        @Override
        public void onLoginError(int errorCode, String msg, String detail) {
            AssistantStatistics.getAppVersion().reportRemoteLogin(AssistantStatistics.Result.FAIL,
                    getStatisticsSource());
            Log.i("RemoteLoginActivity", "onLoginFail:" + errorCode);
            lastRequestTime = 0l;

            if (!isCurrentRequest()) {
                RemoteLoginActivity.this.showPage(PageState.INIT);
                Log.i("RemoteLoginActivity", "request result change to invalid");
                return;
            }

            // Codes 1 and 18 keep the login page in its current password or captcha mode and mark
            // the password or user field. Code 19 shows the signed-in page for msg with a toast.
            // Codes 22 and 23 switch to captcha mode with a new image from detail, code 20 moves
            // to the mitoken page, and any other code shows a toast over the current page.
            switch (errorCode) {
            case 1:
            case 18:
                LoginView lv = null;
                if (pageState == PageState.CAPTCHA_LOGIN) {
                    lv = (LoginView) RemoteLoginActivity.this.showPage(PageState.CAPTCHA_LOGIN);
                } else {
                    lv = (LoginView) RemoteLoginActivity.this.showPage(PageState.PASSWORD_LOGIN);
                }

                if (errorCode == 1) {
                    lv.setPasswordError(getString(R.string.remote_login_passwd_error));
                } else {
                    lv.setUserError(getString(R.string.remote_login_user_error));
                }
                break;
            case 19:
                LoggedInView view = (LoggedInView) RemoteLoginActivity.this.showPage(PageState.LOGINNED);
                RemoteLoginActivity.this.loadAccountAvatar(view, msg);
                Toast.makeText(RemoteLoginActivity.this, R.string.remote_login_unknown_error, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 22:
            case 23:
                // 22 marks the captcha field and 23 the password field; both load the image whose
                // address arrived in detail.
                boolean showError = errorCode == 22;
                LoginView captchaPage = (LoginView) RemoteLoginActivity.this.showPage(PageState.CAPTCHA_LOGIN);
                RemoteLoginActivity.this.loadCaptcha(captchaPage, detail);
                // Kept for the refresh tap on the captcha image.
                captchaUrl = detail;
                if (showError) {
                    captchaPage.setCaptchaError(getString(R.string.remote_login_captcha_error));
                } else {
                    captchaPage.setPasswordError(getString(R.string.remote_login_passwd_error));
                }
                break;
            case 20:
                // The name in msg is used by the next mitoken login.
                userName = msg;
                // The first arrival opens the mitoken page; a repeat while that page is shown
                // marks the token as wrong.
                if (pageState == PageState.MITOKEN_LOGIN) {
                    MiTokenLoginView tokenLoginView = (MiTokenLoginView) RemoteLoginActivity.this
                            .showPage(PageState.MITOKEN_LOGIN);
                    tokenLoginView.setError(getString(R.string.remote_login_mitoken_error));
                } else {
                    RemoteLoginActivity.this.showPage(PageState.MITOKEN_LOGIN);
                }
                break;
            default:
                Toast.makeText(RemoteLoginActivity.this, R.string.remote_login_unknown_error, Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }

    /**
     * Loads nickname and avatar for name off the main thread; the view is held weakly so a dropped
     * page is not kept alive. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
     * instead of queueing behind them.
     */
    private void loadAccountAvatar(LoggedInView view, String name) {
        new RemoteLoginActivity.AccountInfoTask(new WeakReference<LoggedInView>(view), name)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
    }

    /**
     * Fetches the simple user info in doInBackground and applies it in onPostExecute on the main
     * thread. The display options show the head_portrait drawable while loading, for a null URL
     * and on failure, and cache the image in memory and on disk.
     */
    private class AccountInfoTask extends AsyncTask<Void, Void, ImageUrls> {
        private WeakReference<LoggedInView> viewRef;
        private String accountName;
        private DisplayImageOptions avatarOptions;

        public AccountInfoTask(WeakReference<LoggedInView> view, String account) {
            this.accountName = account;
            this.viewRef = view;
            avatarOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.head_portrait).showImageForEmptyUri(R.drawable.head_portrait)
                    .showImageOnFail(R.drawable.head_portrait)
                    .cacheInMemory(true).cacheOnDisc(true).build();
        }

        @Override
        protected ImageUrls doInBackground(Void... params) {
            return AccountHelper.getUserSimpleInfo(this.accountName);

        }

        @Override
        protected void onPostExecute(ImageUrls result) {
            showAccountInfo(result);
        }

        /**
         * Does nothing when the view is gone. With a null result the account name is still set,
         * the nickname becomes empty and the avatar URL stays null, so the placeholder drawable is
         * shown.
         */
        protected void showAccountInfo(ImageUrls result) {
            if (this.viewRef == null || this.viewRef.get() == null) {
                return;
            }

            String avatarUrl = null;
            String nickName = "";
            this.viewRef.get().setAccount(this.accountName);
            if (result != null) {
                avatarUrl = result.getUrl();
                nickName = result.getOriginal();
            }

            this.viewRef.get().setNickName(nickName);
            ImageLoader.getInstance().displayImage(avatarUrl, this.viewRef.get().getAvatarView(), avatarOptions);
        }
    }

    /**
     * Like LoginResultCallback, this drops answers for a device that is no longer selected, but it
     * leaves lastRequestTime untouched.
     */
    private class LoginStatusCallback implements AccountUtils.StateCallback {
        private String requestAccount;

        public LoginStatusCallback(String account) {
            requestAccount = account;
        }

        private boolean isCurrentRequest() {
            ParcelDeviceData data = RemoteLoginActivity.this.getSelectedDevice();
            boolean valid = data != null && data.mac != null && data.mac.equals(requestAccount);
            if (!valid) {
                Log.d("RemoteLoginActivity",
                        new StringBuilder().append("not match(").append(requestAccount).append(",")
                                .append(data != null ? data.mac : null).append(")").toString());
            }
            return valid;
        }

        @Override
        public void onStateSuccess(String account) {
            Log.i("RemoteLoginActivity", "remote login account :" + account);

            if (!isCurrentRequest()) {
                RemoteLoginActivity.this.showPage(PageState.INIT);
                Log.i("RemoteLoginActivity", "request result change to invalid");
                return;
            }
            // An empty or null account leads to the password page; otherwise the signed-in page
            // loads that account's nickname and avatar.
            if (TextUtils.isEmpty(account)) {
                RemoteLoginActivity.this.showLoginPageForAccount();
            } else {
                LoggedInView view = (LoggedInView) RemoteLoginActivity.this.showPage(PageState.LOGINNED);
                RemoteLoginActivity.this.loadAccountAvatar(view, account);
            }
        }

        @Override
        public void onStateError(int errorCode) {
            Log.i("RemoteLoginActivity", "onGetStatusFail:" + errorCode);
            // A failed query for the device still selected shows the retry page.
            if (!isCurrentRequest()) {
                RemoteLoginActivity.this.showPage(PageState.INIT);
                Log.i("RemoteLoginActivity", "request result change to invalid");
            } else {
                RemoteLoginActivity.this.showPage(PageState.GETSTATUS_FAILED);
            }
        }
    }
}
