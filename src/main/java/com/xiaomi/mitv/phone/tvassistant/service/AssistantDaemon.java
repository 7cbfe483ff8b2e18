/*
 * Runs as a sticky background service that reacts to screen-on and account-change broadcasts for
 * the remote-control app. On creation it checks the saved account name against the system account,
 * binds to AirkanService to get an AirkanClient, registers its receiver at high priority and posts
 * a feedback poll five seconds later. On screen-on it opens KeyGuardRCActivity when a device
 * connection exists, the keyguard remote setting is on and this app is in front; if no client is
 * held it tries the bind again. remoteService is written by the ServiceConnection callbacks and
 * read by the receiver.
 */
package com.xiaomi.mitv.phone.tvassistant.service;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient.ClientBinder;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.xiaomi.mitv.assistantcommon.WolManager;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.KeyGuardRCActivity;
import com.xiaomi.mitv.phone.tvassistant.util.FeedbackManager;
import com.xiaomi.passport.e_2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistantDaemon extends Service {

    /**
     * Has no methods, so a component that binds to the daemon gets a handle and no API.
     */
    public class DaemonBinder extends Binder {

    }

    private final IBinder binder = new DaemonBinder();
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect and in onDestroy.
     */
    private AirkanClient remoteService;

    private Handler handler = null;
    private WolManager helper = new WolManager();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("AssistantDaemon", "Action: " + action);
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // A ringing call wins over the keyguard remote, so nothing is shown while the
                // phone rings.
                int state = telephonyManager.getCallState();
                if (TelephonyManager.CALL_STATE_RINGING == state) {
                    Log.i("AssistantDaemon", "Current is ringing, no need show remote controller");
                } else {
					// Either the bound client reports a live connection, or the static flag in
					// MilinkActivity marks a device as enabled; either one is enough.
					if (((null != remoteService && remoteService.isConnected()) || MilinkActivity.staticDeviceEnabled)) {
	                    // Both conditions must hold: the setting is on, and the top activity of
	                    // the most recent task belongs to this package.
	                    if (RcSettings.isKeyguardRcEnabled(AssistantDaemon.this) && isAppForeground()) {
	                        Intent keyguardIntent = new Intent(AssistantDaemon.this, KeyGuardRCActivity.class);
	                        // Needed because the activity is started from a Service context and
	                        // not from an activity.
	                        keyguardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        startActivity(keyguardIntent);
	                    } else {
	                        Log.i("AssistantDaemon", "KeyGuard RC is closed: " + RcSettings.isKeyguardRcEnabled(AssistantDaemon.this));
	                    }
                    } else if (remoteService == null) {
						Intent intent2 = new Intent(AssistantDaemon.this, AirkanService.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("support_binder", true);
						bundle.putBoolean("autoconnect", true);
						JSONObject json0 = new JSONObject();
						try {
							json0.put("clientid", "YOUR_CLIENT_ID");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						android.util.Log.i("AssistantDaemon", "mExtra0: " + json0.toString());
						bundle.putString("extra", json0.toString());
						intent2.putExtras(bundle);
						// With flags 0 the bind does not create AirkanService, so
						// onServiceConnected only arrives once that service is running.
						bindService(intent2, connection, 0);
                    } else {
                        Log.i("AssistantDaemon", "No device connected");
                    }
                }
            } else if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
                // A true result is taken as a change of the system account, and the cached account
                // data is dropped.
                if (AccountHelper.handleAccountIntent(context, intent)) {
                    Log.d("AssistantDaemon", "Using system account is changed");
                    resetAccountData();

                    // clear sp saved last using account
                    SharedPreferences prefs = getSharedPreferences("account", Context.MODE_PRIVATE);
                    // Clearing the saved name means the next onCreate reads null in
                    // checkAccountChange and does not reset a second time.
                    Editor editor = prefs.edit();
                    editor.putString("LastUsingAccount", null);
                    editor.commit();

                    Intent accountChangedIntent = new Intent("com.fenrerex.assistant.action.ACCOUNT_CHANGED");
                    // This receiver is also registered for this action, so the marker lets it skip
                    // its own broadcast; without it resetAccountData would run twice for one
                    // change.
                    accountChangedIntent.putExtra("IsSendByDaemon", true);
                    sendBroadcast(accountChangedIntent);
                } else {
                    Log.d("AssistantDaemon", "Using system account not change");
                }
            } else if (action.equals("com.fenrerex.assistant.action.ACCOUNT_CHANGED")) {
                // Broadcasts sent from elsewhere lack the extra and default to false, so they
                // trigger a reset here.
                boolean isSendByDaemon = intent.getBooleanExtra("IsSendByDaemon", false);
                if (!isSendByDaemon) {
                    resetAccountData();
                }
            } else {
                Log.i("AssistantDaemon", "Not supported action: " + action);
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("AssistantDaemon", "onServiceConnected");
            // The cast expects AirkanService to return its in-process ClientBinder; any other
            // binder type would throw here.
            ClientBinder binder = (ClientBinder) service;
            remoteService = binder.getClient();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("AssistantDaemon", "onServiceDisconnected");

            // Clearing the field lets the next screen-on take the rebind branch.
            remoteService = null;
        }
    };
    @Override
    public void onCreate() {
        Log.i("AssistantDaemon", "====================> onCreate");

        super.onCreate();

        e_2.a(new AccountHelper.DefaultAccountListener(AssistantDaemon.this));

        // Runs before the bind and receiver setup, so stale account data is cleared before any
        // broadcast can be handled.
        checkAccountChange();

        Intent intent = new Intent(this, AirkanService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_binder", true);
        bundle.putBoolean("autoconnect", true);
        JSONObject json0 = new JSONObject();
        try {
            json0.put("clientid", "YOUR_CLIENT_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("extra", json0.toString());
        intent.putExtras(bundle);
        bindService(intent, connection, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        filter.addAction("com.fenrerex.assistant.action.ACCOUNT_CHANGED");
        // High priority places this receiver ahead of lower-priority receivers for ordered
        // broadcasts of these actions.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(receiver, filter);

        // onCreate runs on the main thread, so the handler posts to the main looper; the poll runs
        // once, 5000 ms after creation.
        handler = new Handler();
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FeedbackManager fb = FeedbackManager.getInstance();
                    fb.pollNewMessages();
                }
            }, 5 * 1000);
        }

        Log.i("AssistantDaemon", "====================> onCreate done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("AssistantDaemon", "====================> onStartCommand");
        super.onStartCommand(intent, flags, startId);

        Log.i("AssistantDaemon", "====================> onStartCommand done");
        // START_STICKY asks the system to recreate the service after it is killed, and that reruns
        // onCreate with its account check, bind and receiver registration.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.i("AssistantDaemon", "====================> onDestroy");

        // Must match the registerReceiver call in onCreate, or the receiver leaks past the
        // service's life.
        unregisterReceiver(receiver);
        remoteService = null;

        super.onDestroy();
        Log.i("AssistantDaemon", "====================> onDestroy done");
    }

    /**
     * Resets only when a name was saved and it differs from the current account. Examples: saved
     * "a" and current "b" resets; saved "a" and no current account resets; nothing saved does not
     * reset, whatever the current account is.
     */
    private void checkAccountChange() {
        SharedPreferences prefs = getSharedPreferences("account", Context.MODE_PRIVATE);
        String lastSavedAccount = prefs.getString("LastUsingAccount", null);
        Account currentAccount = AccountHelper.getSystemAccount(AssistantDaemon.this);

        if (lastSavedAccount != null && (currentAccount == null
                || !currentAccount.name.equals(lastSavedAccount))) {
            Editor editor = prefs.edit();
            // clear sp saved last using account
            editor.putString("LastUsingAccount", null);
            editor.commit();

            resetAccountData();
        } else {
            Log.i("AssistantDaemon", "System account state not changed, no need process");
        }
    }

    /**
     * Shared by the startup check and both account broadcasts; the clear call always runs before
     * the reset call.
     */
    private void resetAccountData() {
        CurrentCiHelper.clear(AssistantDaemon.this);
        CurrentCiHelper.reset(AssistantDaemon.this);
    }

    private boolean isAppForeground() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for only the most recent task and compares its top activity's package to this one;
        // an empty or null list counts as background.
        final List<RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        if (runningTaskInfo == null || runningTaskInfo.isEmpty()) {
            return false;
        }

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        String packageName = componentInfo.getPackageName();
        if (packageName != null && packageName.equals(getPackageName())) {
            return true;
        } else {
            return false;
        }
    }
}
