/*
 * Runs a web flow that binds, unbinds or pays, chosen by the "action" int extra (0, 1, anything
 * else). For bind and unbind, a background TokenTask fetches an OAuth service token, stores it as
 * account cookies and, after a short delay, loads the matching page. Payment loads its page at
 * once, with the intent's "token" extra in the URL. Each page gets a JavaScript bridge whose
 * onResult hops to the main thread and finishes with RESULT_SUCCESS and the result text. A
 * redirect to the login page triggers one token refresh, and Back with no page history finishes
 * with RESULT_CANCEL.
 */
package com.fenrerex.assistant.tools.xunlei;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.tools.R;
import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;
import com.xiaomi.mitv.phone.tvassistant.net.NetClient;
import com.xiaomi.mitv.phone.tvassistant.parcel.AssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.socialtv.common.auth.AuthToken;

public class AuthorizeActivity extends AbstractAnimatorActivity {

	private WebView webView;
	private TokenTask tokenTask;
	/**
	 * Full string of the last fetched AuthToken, or empty when none came back; invalidateToken
	 * hands it to AccountHelper when a refresh is forced.
	 */
	private String oauthToken = null;
	private int action;
	/**
	 * Counts login-redirect refreshes; shouldOverrideUrlLoading allows only one per activity
	 * instance.
	 */
	private int retryCount = 0;
	private Handler handler = new Handler();
	private String currentUrl;
	public static int RESULT_SUCCESS = 10000;
	public static int RESULT_CANCEL = 10201;

	/**
	 * For example, buildCookie("userId", "42") gives "userId=42; " followed by a fixed domain
	 * attribute and path=/.
	 */
	public static String buildCookie(String name, String value) {
		return (name + "=" + value + "; " + ("domain = account.xiaomi.com; path=/"));
	}

	public static AuthToken getOauthToken(Context context) {
		// Asks a second time when the first answer is null or has an empty token. The second
		// answer is returned unchecked, so callers still have to handle null.
		AuthToken ret = AccountHelper.getExtServiceToken(context, "oauth2.0");
		if (ret == null || TextUtils.isEmpty(ret.token)) {
			ret = AccountHelper.getExtServiceToken(context, "oauth2.0");
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xunlei_oauth);
		// Looks up the WebView and reads action, and both are needed by initWebView and the branch
		// below, so this call has to come first.
		applyDarkStatusBar();
		initWebView();
		// action 0 = bind, 1 = unbind, anything else = pay
		if (action == 0
				|| action == 1) {
			startGetOauthToken(false);
		} else {
			startXunLeiPay();
		}
	}

	private void applyDarkStatusBar() {
		webView = (WebView) findViewById(R.id.xunlei_oauth);
		webView.requestFocus();
		webView.setFocusable(true);
		webView.requestFocusFromTouch();
		// Default when there is no intent; getIntExtra also falls back to 0, so a missing extra
		// means bind.
		action = 0;
		Intent intent = getIntent();
		if (intent != null) {
			action = intent.getIntExtra("action", 0);
		}

		RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
		titleBar.setLeftTitleTextViewVisible(true);
		if (action == 0) {
			titleBar.setLeftTitle(getResources().getString(R.string.xunlei_oauth_bind));
		} else if (action == 1) {
			titleBar.setLeftTitle(getResources().getString(R.string.xunlei_oauth_unbind));
		} else {
			titleBar.setLeftTitle(getResources().getString(R.string.xunlei_oauth_pay));
		}

		titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
		titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				currentUrl = url;
				Log.d("AuthorizeActivity", "url:" + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean flag = false;

				// A redirect to the login page means the token expired; fetch a fresh one once
				if (action != 1) {
					if (url != null && url.startsWith("https://account.xiaomi.com/pass/serviceLogin")) {
						// Returning true keeps the login page from loading while TokenTask drops
						// the old token and then loads the target page. A second redirect falls
						// through, and the login page loads normally.
						if (retryCount < 1) {
							Log.i("AuthorizeActivity", "need login ,retry to get token");
							retryCount++;
							startGetOauthToken(true);
							return true;
						} else {
							Log.i("AuthorizeActivity", "has retry max time");
						}
					}
				}
				flag = super.shouldOverrideUrlLoading(view, url);
				return flag;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i("AuthorizeActivity", "receive error : " + "(errorCode :" + errorCode + ",description : " + description
						+ ",failingUrl :" + failingUrl + ")");
				// Load errors are only logged under 10212; the page stays as it is and the
				// activity stays open.
				setFailedResult(10212);
			}
		};
		webView.setWebViewClient(client);
	}

	@SuppressWarnings("deprecation")
	private void releaseWebView() {
		// Detaches the WebView before destroy; removeAllViews on the parent also removes any
		// sibling views.
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (null != parent) {
			parent.removeAllViews();
		}
		webView.removeAllViews();
		webView.destroy();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWebView();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history, and only with none left does the activity close as
		// cancelled.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			setCancelResult();
		}
	}

	private void setResultAndFinish(int resultCode, Intent data) {
		Log.i("AuthorizeActivity", "setResultAndFinish,result code:" + resultCode);
		// Cancelling keeps a pending fetch's onPostExecute from loading another page after finish.
		if (tokenTask != null) {
			tokenTask.cancel(true);
		}
		webView.stopLoading();
		setResult(resultCode, data);
		Intent srcIntent = getIntent();
		if (srcIntent != null) {
			// When the caller passed an AssistantResponse parcel, the outcome also goes back
			// through it. Success sends a Bundle holding the "result" text, and any other code is
			// sent with a fixed failure message.
			AssistantResponse response = srcIntent.getParcelableExtra("response");
			if (response != null) {
				if (resultCode == RESULT_SUCCESS) {
					String result = data != null ? data.getStringExtra("result") : null;
					Bundle bundle = new Bundle();
					bundle.putString("result", result);
					response.sendBundle(bundle);
				} else {
					response.sendResult(resultCode, "oauth failed");
				}
			}
		}
		finish();
	}

	// Only logs the failure; the activity stays open
	private void setFailedResult(int resultCode) {
		Log.i("AuthorizeActivity", "setFailedResult:" + resultCode);
	}

	private void setCancelResult() {
		Log.i("AuthorizeActivity", "setCancelResult");
		setResultAndFinish(RESULT_CANCEL, null);
	}

	private void startBindXMAccount() {
		Log.i("AuthorizeActivity", "startBindXMAccount");
		// Registered before loadUrl, since a JavaScript bridge is visible only to pages loaded
		// after it is added.
		webView.addJavascriptInterface(new BindInterface(), "BindCallback");
		if (isNetworkAvailable(this)) {
			if (!isFinishing() && webView != null) {
				Log.i("AuthorizeActivity", "load web");
				String url = "https://open-api-auth.xunlei.com/platform?m=BindOauth&wap=5&skip_confirm=true";
				webView.loadUrl(url);
			}
		} else {
			setFailedResult(10211);
		}
	}

	private void startUnBindXMAccount() {
		Log.i("AuthorizeActivity", "startUnBindXMAccount");
		webView.addJavascriptInterface(new UnbindInterface(), "Unbind");
		if (isNetworkAvailable(this)) {
			if (!isFinishing() && webView != null) {
				Log.i("AuthorizeActivity", "load web");
				// Unbind puts the intent's token into the URL, not the fetched OAuth token. A
				// missing or empty one is logged as 10213, and nothing is loaded.
				String token = (getIntent() != null) ? getIntent().getStringExtra("token") : null;
				if (TextUtils.isEmpty(token)) {
					setFailedResult(10213);
				} else {
					String url = String.format(
							"https://open-api-auth.xunlei.com/platform?m=Unbind&from=miui_v6&token=%s",
							token);
					webView.loadUrl(url);
				}
			}
		} else {
			setFailedResult(10211);
		}
	}

	private void startXunLeiPay() {
		Log.i("AuthorizeActivity", "startXunLeiPay");
		webView.addJavascriptInterface(new VipPayInterface(), "VIPPAY");
		if (isNetworkAvailable(this)) {
			if (!isFinishing() && webView != null) {
				Log.i("AuthorizeActivity", "load web");
				// onCreate calls this directly, so payment never goes through TokenTask or the
				// cookies; the intent token fills the %s in the URL.
				String token = (getIntent() != null) ? getIntent().getStringExtra("token") : null;
				if (TextUtils.isEmpty(token)) {
					setFailedResult(10213);
				} else {
					String url = String.format(
							"https://m.pay.xunlei.com/oauth?token=%s&referfrom=mitvassistant",
							token);
					webView.loadUrl(url);
				}
			}
		} else {
			setFailedResult(10211);
		}
	}

	/**
	 * needInvalidate is true only for the login-redirect retry, so the old token is dropped before
	 * a new one is requested.
	 */
	private void startGetOauthToken(boolean needInvalidate) {
		Log.i("AuthorizeActivity", "startGetOauthToken");
		// Cancels any earlier fetch, so only the newest task can go on to load a page.
		if (tokenTask != null) {
			tokenTask.cancel(true);
		}
		if (isNetworkAvailable(this)) {
			tokenTask = new TokenTask(needInvalidate);
			// THREAD_POOL_EXECUTOR runs the fetch in parallel instead of queueing it behind other
			// AsyncTasks on the serial default executor.
			tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			setFailedResult(10211);
		}
	}

	private boolean isNetworkAvailable(Context context) {
		return NetClient.isNetworkAvailable(context);
	}

	// The pages call these bridges with the result (JSON) when the user has finished; they run off the main thread
	private void deliverResult(final String result) {
		// The Handler was created on the main thread when the activity was built, so
		// setResultAndFinish runs there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setResultAndFinish(RESULT_SUCCESS, new Intent().putExtra("result", result));
			}
		});
	}

	/**
	 * VipPayInterface, BindInterface and UnbindInterface act alike; they differ only in the
	 * JavaScript name each is registered under.
	 */
	private class VipPayInterface {
		@JavascriptInterface
		public void onResult(String result) {
			deliverResult(result);
		}
	}

	private class BindInterface {
		@JavascriptInterface
		public void onResult(String result) {
			deliverResult(result);
		}
	}

	private class UnbindInterface {
		@JavascriptInterface
		public void onResult(String result) {
			deliverResult(result);
		}
	}

	private boolean setCookies(String token, String userId) {
		// Clears every cookie, sets userId and serviceToken for the account OAuth path, then
		// syncs, so the page loaded next sends them. The method returns true unconditionally.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		final String COOKIE_URL = "https://account.xiaomi.com/oauth2/";
		cookieManager.setCookie(COOKIE_URL, buildCookie("userId", userId));
		cookieManager.setCookie(COOKIE_URL, buildCookie("serviceToken", token));
		CookieSyncManager.getInstance().sync();
		return true;
	}

	/**
	 * Called from fetchToken on the worker thread; if no token has been fetched yet, it only logs.
	 */
	private void invalidateToken() {
		if (oauthToken != null) {
			AccountHelper.invalidateServiceToken(this, oauthToken);
		} else {
			Log.i("AuthorizeActivity", "no token to invalid");
		}
	}

	// Fetches the OAuth token in the background, then sets the login cookies and opens the bind/unbind/pay page
	private class TokenTask extends AsyncTask<Void, Void, String> {
		private boolean shouldInvalidate = false;

		public TokenTask(boolean needInvalidate) {
			shouldInvalidate = needInvalidate;
		}

		/**
		 * Runs on the worker thread. oauthToken keeps the full token string for a later
		 * invalidation, while the returned bare token field becomes the serviceToken cookie.
		 */
		protected String fetchToken(Void... params) {
			if (shouldInvalidate) {
				invalidateToken();
			}
			AuthToken authToken = getOauthToken(AuthorizeActivity.this);
			oauthToken = authToken != null ? authToken.getTokenString() : "";
			return authToken != null ? authToken.token : null;
		}

		protected void onTokenResult(String token) {
			if (token != null) {
				Log.i("AuthorizeActivity", "result != null");
				Account account = AccountHelper.getAccount(AuthorizeActivity.this);
				String userId = (account != null ? account.name : null);
				setCookies(token, userId);
				// The page load waits 200 ms after the cookie sync, and action then picks the
				// bind, unbind or pay page.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (action == 0) {
							startBindXMAccount();
						} else if (action == 1) {
							startUnBindXMAccount();
						} else {
							startXunLeiPay();
						}
					}
				}, 200);
			} else {
				Log.i("AuthorizeActivity", "result == null");
				// A null token leaves the activity open, with only a log entry for 10214.
				setFailedResult(10214);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return fetchToken(params);
		}

		@Override
		protected void onPostExecute(String token) {
			onTokenResult(token);
		}
	}
}
