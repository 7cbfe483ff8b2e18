/*
 * Shows the account login page and reports the outcome to whoever started it. onResume loads the
 * current system account's name, id and avatar into a list header on a background task, or prompts
 * for login once when no account exists. "Login directly" requests an auth token for the existing
 * account; on success it saves the shown id, broadcasts an account change and finishes with
 * RESULT_OK. "Switch" starts a new login. The result also goes to an AssistantResponse passed in
 * the start intent, and back finishes with RESULT_CANCELED.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evlerio.phone.remotecontroller.widget.ScrollListView;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.parcel.AssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;
import com.xiaomi.mitv.socialtv.common.image.ImageUrls;

public class LoginActivity extends VideoMilinkActivity2 {

    private ImageView iconView;
    private TextView nameView;
    private TextView idView;
    private ScrollListView listView;
    /**
     * Limits the automatic login prompt in onResume to once per activity instance, so cancelling
     * it does not reopen it on every resume.
     */
    private boolean loginPrompted;

    /**
     * Shared by the automatic prompt and the switch button. A thrown getResult leaves the bundle
     * null, and that case or a false "booleanResult" shows the login error; success finishes with
     * RESULT_OK.
     */
    private AccountManagerCallback<Bundle> accountCallback =  new AccountManagerCallback<Bundle>() {
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle accountBundle = null;
            try {
                accountBundle = future.getResult();
            } catch (Exception e) {
                Log.e("LoginActivity", "Add account failed: " + e.toString());
            }
            if (accountBundle != null && accountBundle.getBoolean("booleanResult")) {
                Log.i("LoginActivity", "Add account success");
                queryRemoteBinderInfo();
            } else {
                Log.d("LoginActivity", "Add account failed: unknown reason");
                showLoginError(-11);
            }
        }
    };

    @Override
    protected String getActivityName() {
        return "LoginActivity";
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.d("LoginActivity", "==================== onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_page);
        hide();
        show2();

        Log.d("LoginActivity", "==================== onCreate done");
    }

    protected void onResume() {
        Log.d("LoginActivity", "==================== onResume");
        super.onResume();

        sendSoftApInfo();

        Log.d("LoginActivity", "==================== onResume done");
    }

    public void onDestroy() {
        Log.d("LoginActivity", "==================== onDestory");
        super.onDestroy();
        Log.d("LoginActivity", "==================== onDestory done");
    }

    public void onBackPressed() {
        // The result is set and sent to the caller before super.onBackPressed finishes the
        // activity.
        finishWithResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Sets up the title bar with a back arrow that goes through onBackPressed, so it also reports
     * RESULT_CANCELED; bringToFront keeps the bar drawn above the list.
     */
    private void hide() {
        RCTitleBarV3 rcTitleBarv3 = (RCTitleBarV3) findViewById(R.id.titlebar);
        rcTitleBarv3.setLeftTitleTextViewVisible(true);
        rcTitleBarv3.setLeftTitle(getResources().getString(R.string.login_page_title));
        rcTitleBarv3.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        rcTitleBarv3.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rcTitleBarv3.bringToFront();

        Log.i("LoginActivity", "Init titlebar complete!");
    }

    /**
     * The account views live in an inflated header that is added to the list; the placeholder
     * adapter has no rows, so this header is all the list shows.
     */
    private void show2() {
        View head = View.inflate(this, R.layout.login_page_head, null);

        iconView = (ImageView) head.findViewById(R.id.account_icon_imageview);
        nameView = (TextView) head.findViewById(R.id.account_name_textview);
        idView = (TextView) head.findViewById(R.id.account_id_textview);

        Button loginButton = (Button) head.findViewById(R.id.login_directly_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = AccountHelper.getSystemAccount(LoginActivity.this);
                // With no system account, the button falls back to the same login flow as the
                // switch button.
                if (account == null) {
                    AccountHelper.loginAndNotify(LoginActivity.this, accountCallback);
                    return;
                }

                Bundle options = new Bundle();
                options.putInt("client_action", 1);
                AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle result = null;
                        try {
                            result = future.getResult();
                        } catch (Exception e) {
                            Log.i("LoginActivity", "initServiceToken failed: " + e.toString());
                        }
                        // A failed request and a missing or empty token are treated alike, showing
                        // error -10.
                        String token = (result != null) ? result.getString("authtoken") : "";
                        if (token == null || token.isEmpty()) {
                            Log.i("LoginActivity", "Init token failed");
                            showLoginError(-10);
                        } else {
                            Log.i("LoginActivity", "Init token success");
                            SharedPreferences sharedPreferences = getSharedPreferences("account", 0);
                            // Stores whatever the id view currently shows, which AccountInfoTask
                            // sets to the info thumbnail field or the account name, so it depends
                            // on that task having finished.
                            sharedPreferences.edit().putString("LastUsingAccount", idView.getText().toString()).commit();

                            sendBroadcast(new Intent("com.fenrerex.assistant.action.ACCOUNT_CHANGED"));
                            queryRemoteBinderInfo();
                        }

                    }
                };
                AccountManager.get(LoginActivity.this).getAuthToken(
                        account, "mitv_assist", options, LoginActivity.this,
                        callback, null);
            }
        });

        Button switchButton = (Button) head.findViewById(R.id.switch_another_button);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.loginAndNotify(LoginActivity.this, accountCallback);
            }
        });

        listView = (ScrollListView) findViewById(R.id.listview);
        listView.addHeaderView(head);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Log.i("LoginActivity", "Init login page view complete!");
    }

    /**
     * Runs on every resume: it starts a new account info task, or prompts for login the first time
     * no account is found, and installs a new swipe listener and empty adapter on the list.
     */
    private void sendSoftApInfo() {
        Account account = AccountHelper.getSystemAccount(this);
        if (account != null) {
            LoginActivity.AccountInfoTask accountLoader = new LoginActivity.AccountInfoTask(iconView, nameView, idView);
            // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
            // default serial executor.
            accountLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!loginPrompted) {
            loginPrompted = true;
            AccountHelper.loginAndNotify(this, accountCallback);
        }

        ConnectingStateListener connStateListener = new ConnectingStateListener(this);
        listView.setOnSwipeScrollListener(connStateListener);

        PlaceholderAdapter adapter = new LoginActivity.PlaceholderAdapter();
        listView.setAdapter(adapter);


        Log.i("LoginActivity", "Show login page view complete!");
    }

    /**
     * Has zero rows, so getView is never called for a row and returning null there has no effect.
     */
    private class PlaceholderAdapter extends BaseAdapter {
        public int getCount() {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    private class AccountInfoTask extends AsyncTask<Void, Void, ImageUrls> {
        private Account account;
        private ImageView avatarView;
        private TextView nameView;
        private TextView subtitleView;
        private DisplayImageOptions imageOptions;

        public AccountInfoTask(ImageView iconView, TextView nameView,
                               TextView idView) {
            this.avatarView = iconView;
            this.nameView = nameView;
            this.subtitleView = idView;

            // The portrait drawable is shown while loading, for a null or empty URL, and on
            // failure, so the avatar always shows an image.
            imageOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.head_portrait)
                    .showImageForEmptyUri(R.drawable.head_portrait)
                    .showImageOnFail(R.drawable.head_portrait)
                    .cacheInMemory(true).cacheOnDisk(true).build();

            Log.i("LoginActivity", "Account message view init task start");

        }

        protected ImageUrls doInBackground(Void... voids) {
            // The account is read again on the worker thread, because it may have changed since
            // the task was created.
            account = AccountHelper.getSystemAccount(LoginActivity.this);
            if (account == null) {
                Log.i("LoginActivity", "No system mi account login");
                return null;
            } else {
                return AccountHelper.getUserSimpleInfo(account.name);
            }
        }

        protected void onPostExecute(ImageUrls info) {
            showAccountInfo(info);
        }

        /**
         * Runs on the main thread. With user info, the name shows the info's original field and
         * the subtitle its thumbnail field. Without it, the name is hidden and the account name
         * goes in the subtitle. The avatar uses the info URL, and a null path falls back to the
         * portrait drawable.
         */
        protected void showAccountInfo(ImageUrls urls) {
            String imagePath = null;
            if (urls != null) {
                imagePath = urls.getUrl();
                nameView.setText(urls.getOriginal());
                nameView.setVisibility(View.VISIBLE);
                subtitleView.setText(urls.getThumbnail());
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                if (account != null && account.name != null) {
                    nameView.setVisibility(View.INVISIBLE);
                    subtitleView.setText(account.name);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    Log.i("LoginActivity", "Get user simple info failed!");
                }
            }

            ImageLoader.getInstance().displayImage(imagePath, this.avatarView, this.imageOptions);
        }
    }

    /**
     * Sets the activity result and, if the start intent carries an AssistantResponse under
     * "response", sends OK as a null bundle or any other code with an empty message.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        Intent intent = getIntent();
        if (intent != null) {
            AssistantResponse response = (AssistantResponse) intent.getParcelableExtra("response");
            if (response != null) {
                if (resultCode ==  Activity.RESULT_OK) {
                    response.sendBundle(null);
                } else {
                    response.sendResult(resultCode, "");
                }
            }
        }
    }

    /**
     * Completes a successful login by reporting RESULT_OK and closing the page.
     */
    private void queryRemoteBinderInfo() {
        finishWithResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The error code is not used; every failure shows the same short toast.
     */
    private void showLoginError(int errorCode) {
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
    }
}
