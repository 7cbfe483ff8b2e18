/*
 * Builds the settings screen: a version line with the build time, toggles for test updates and
 * push, an update check, a group-join link and account logout. onCreate reads the stored flags and
 * the statistics tracker in loadSettings before applyDarkStatusBar binds the views, so the
 * switches start in the saved state. Each switch writes its flag to JsonStorage preferences only
 * when the value really changes. The handler for the update check and the guard flag
 * checkingUpdate stop a second check from starting while one is running.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.PaintedEgg;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.DownloadUtils;
import com.xiaomi.mitv.phone.tvassistant.util.SwitchView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingActivityV2 extends MilinkActivity {

	private DownloadUtils updateChecker;
	private Button logoutButton;
	private boolean checkingUpdate = false;
	private RCTitleBarV3 titleBar;

	Handler handler = new Handler();
	
	private AssistantStatistics statTracker = null;
	
	/**
	 * Mirror of the stored JOIN_TEST flag, compared against each switch event so an unchanged
	 * state is not saved again.
	 */
	private boolean joinTest = false;
	private boolean receivePush = true;
	
	/**
	 * Counts "no update" results. It is never reset, so the third and every later one opens the
	 * PaintedEgg screen.
	 */
	private int eggClickCount = 0;

	protected void onPrepare() {
		
	}

	@Override
	protected String getActivityName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SettingActivityV2", "onCreate called");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_v2);
		loadSettings();
		applyDarkStatusBar();

	}

	@Override
	protected void onResume() {
		Log.d("SettingActivityV2", "onResume called");
		super.onResume();

		// logoutButton is assigned in applyDarkStatusBar during onCreate, which runs before
		// onResume. The button shows only while AccountHelper reports an account.
		if (AccountHelper.getAccount(this) != null) {
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
		}
	}

	private void loadSettings() {
		statTracker = AssistantStatistics.getInstance(this);
		// These flags are read before the views are bound, because the switches take their first
		// state from them.
		joinTest = (JsonStorage.getPrefs(this).getBoolean(
				"JOIN_TEST", false));
		receivePush = (JsonStorage.getPrefs(this).getBoolean(
				"RECEIVE_PUSH", true));
	}

	public void applyDarkStatusBar() {
		titleBar = (RCTitleBarV3) findViewById(R.id.setting_title); 
		titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
		titleBar.setLeftTitleTextViewVisible(true);
		titleBar.setLeftTitle(getString(R.string.management_settings));
		titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}); 
	
		TextView tv = (TextView) findViewById(R.id.setting_checknew_description);

		updateChecker = new DownloadUtils(this, false);
		// The text reads "current version X, built at Y". Y is empty if the build time can't be
		// read.
		tv.setText(String.format("当前版本 %s 创建于%s", updateChecker.getVersionName(),
				getBuildTime()));

		findViewById(R.id.setting_rc_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statTracker.reportClick("RCOption");
				startActivity(new Intent(SettingActivityV2.this, SettingsActivity.class));
			}

		});
		
		SwitchView jointestSwitch = (SwitchView) findViewById(R.id.setting_jointest_switch);
		jointestSwitch.setOpen(joinTest);
		jointestSwitch.setSetStatusChangeListener(new SwitchView.OnSwitchChangeListener(){

			@Override
			public void onSwitchChanged(boolean open) {
				Log.i("SettingActivityV2", "Set Join Test as " + open);
				
				if (open != joinTest) {
					Log.i("SettingActivityV2", "Save Join Test as " + open);
					
					// commit writes the preference to storage right away, before the switch event
					// finishes.
					JsonStorage.getPrefs(getBaseContext()).edit()
							.putBoolean("JOIN_TEST", open)
							.commit();
					joinTest = open;
					// Turning the test flag on starts an update check at once. Turning it off
					// starts none.
					if (joinTest)
						checkUpdate();
				}
			}
			
		});
		SwitchView receivepushSwitch = (SwitchView) findViewById(R.id.setting_receivepush_switch);
		receivepushSwitch.setOpen(receivePush);
		receivepushSwitch.setSetStatusChangeListener(new SwitchView.OnSwitchChangeListener(){

			@Override
			public void onSwitchChanged(boolean open) {
				Log.i("SettingActivityV2", "Set Recv Push as " + open);
				
				if (open != receivePush) {
					Log.i("SettingActivityV2", "Save Recv Push as " + open);
					
					statTracker.reportStatus("RecvPush", open ? "Enable" : "Disable");
					JsonStorage.getPrefs(getBaseContext()).edit()
							.putBoolean("RECEIVE_PUSH", open)
							.commit();
					receivePush = open;
					// Push registration follows the switch: on registers with the app id and key,
					// off unregisters.
					if (receivePush) 
						MiPushClient.registerPush(getApplicationContext(), 
								"YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
					else
						MiPushClient.unregisterPush(getApplicationContext());
				}
			}
			
		});

		findViewById(R.id.setting_checknew).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				statTracker.reportClick("CheckNewVersion");

				checkUpdate();
			}
			
		});

		findViewById(R.id.setting_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SettingActivityV2", "mine on click");

				// 通知统计
				statTracker.reportClick("joinQQ");
				joinQQGroup();
			}

		});

		logoutButton = (Button) findViewById(R.id.account_logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivityV2.this);
				builder.setMessage("退出登录后会无法使用远程控制和离线下载等需要帐号的服务\n"
								+ "确认退出登录吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								statTracker.reportClick("AccountLogout");

								// 用户点击了“确定”按钮，开始注销
								AccountHelper.refreshAccount(SettingActivityV2.this, new AccountManagerCallback<Boolean>() {
											@Override
											public void run(AccountManagerFuture<Boolean> future) {
												try {
													if (future.getResult()) {
														Log.i("SettingActivityV2", "Remove account success");
														logoutButton.setVisibility(View.GONE);
														sendBroadcast(new Intent("com.fenrerex.assistant.action.ACCOUNT_CHANGED"));
														finish();
													} else {
														Log.d("SettingActivityV2",
																"Remove account failed: unknown reason");
													}
												} catch (Exception e) {
													Log.e("SettingActivityV2", "Remove account failed: "
															+ e.toString());
												}
											}
										});
							}
						});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}
		});

	}

	private void checkUpdate() {
		// The flag is set after checkForUpdate is called. Each of the three callbacks clears it so
		// that a later check can run.
		if (!checkingUpdate) {
			updateChecker.checkForUpdate(new DownloadUtils.StartupCallback() {
				@Override
				public void onUpdateAvailable() {
					checkingUpdate = false;
				}
	
				@Override
				public void onNoUpdate() {
					Toast.makeText(SettingActivityV2.this.getBaseContext(), "已经是最新版本了", Toast.LENGTH_SHORT).show();
					checkingUpdate = false;
					eggClickCount ++;
					if (eggClickCount >= 3) {
						Intent intent = new Intent(getBaseContext(), PaintedEgg.class);
						startActivity(intent);
						// 通知统计
						AssistantStatistics.getInstance(getBaseContext()).reportClick("PaintedEgg");
					}
				}
	
				@Override
				public void onCheckFailed() {
					checkingUpdate = false;
				}
	
			}, false);
			checkingUpdate = true;
		}		
	}

	/**
	 * Uses the timestamp of the classes.dex entry inside the installed APK as the build time,
	 * formatted in the default locale. Any failure, such as a missing entry, returns an empty
	 * string.
	 */
	private String getBuildTime() {
		String result = "";
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					this.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			DateFormat formatter = SimpleDateFormat.getInstance();
			result = formatter.format(new Date(time));
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	public boolean joinQQGroup() {
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
			+ "YOUR_QQ_GROUP_KEY"));
				// If no installed app handles this URI, startActivity throws an exception. The
				// method then shows a toast and returns false.
				try {
					startActivity(intent);
					return true;
				} catch (Exception e) {
					Toast.makeText(this, R.string.feedback_has_no_qq, Toast.LENGTH_SHORT).show();
					return false;
				}
		
	}
		

}
