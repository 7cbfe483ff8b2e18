/*
 * Shows a change log and an upgrade button built from intent extras, and closes at once when the
 * extras are not enough. The button starts a background request, either downloading this app from
 * a URL or asking the device at an IP to upgrade, then finishes the screen and shows a toast. The
 * type extra picks the button label, the request and the toast message.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.DownloadUtils;

public class UpgradeDetailActivity extends AbstractAnimatorActivity {

    private final String TAG = UpgradeDetailActivity.class.getCanonicalName();
    private RCTitleBarV3 titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String changeLog = getIntent().getStringExtra("intent.upgrade.change.log");
        int type = getIntent().getIntExtra("intent.upgrade.device.type", -1);
        String ip = getIntent().getStringExtra("intent.upgrade.device.ip");
        String downloadUrl = getIntent().getStringExtra("intent.upgrade.device.downloadurl");
        // A missing change log or a missing type, which defaults to -1, ends the screen before any
        // layout is set.
        if (changeLog == null || type < 0) {
            finish();
            return;
        }

        // Types 0 and 1 need an IP; type 2 and higher can go without one.
        if (type < 2 && ip == null) {
            finish();
            return;
        }

        setupView(changeLog, ip, type, downloadUrl);
    }

    private void setupView(String changelog, final String ip, final int type, final String downloadUrl) {
        setContentView(R.layout.activity_upgrade_detail);

        titleBar = (RCTitleBarV3) findViewById(R.id.app_upgrade_detail_title);
        String leftText = getResources().getString(R.string.upgrade_detail_title);
        titleBar.setLeftTitle(leftText);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView changeLogTextView = (TextView) findViewById(R.id.change_log_text_view);
        changeLogTextView.setText(changelog);

        TextView upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        // type 1: TV, type 0: box, otherwise: this app
        if (type == 1) {
           upgradeButton.setText("立即更新电视");
        } else if (type == 0) {
            upgradeButton.setText("立即更新盒子");
        } else {
            upgradeButton.setText("立即更新应用");
        }
        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Log.d(TAG, "doInBackground");
                        // Type 2 with a URL downloads the app. Any other case with an IP asks the
                        // device to upgrade, so type 3 with both a URL and an IP still calls
                        // requestDeviceUpgrade. Type 2 with neither does nothing.
                        if (type == 2 &&
                                downloadUrl != null) {
                            Log.d(TAG, "download app");
                            DownloadUtils.downloadApp(getApplicationContext(), downloadUrl);
                        } else if (ip != null) {
                            DownloadUtils.requestDeviceUpgrade(ip);
                        }
                        return null;
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The screen is finished right after the task starts. The task keeps running and
                // uses the application context for the download.
                finish();

                // Toast messages follow the same type split as the button labels, with the third
                // message for every type other than 0 and 1.
                if (type == 1) {
                    Toast.makeText(UpgradeDetailActivity.this, "电视正在下载", Toast.LENGTH_SHORT).show();
                } else if (type == 0) {
                    Toast.makeText(UpgradeDetailActivity.this, "盒子正在下载", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UpgradeDetailActivity.this, "手机正在下载", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

}
