/*
 * Opens the package installer for a finished download. It acts only when the download's ID equals
 * the one saved under "DownloadID" in the "MiTVAssistant" preferences, so other downloads are
 * ignored.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        String action = intent.getAction();
        SharedPreferences settings = context.getSharedPreferences("MiTVAssistant", Context.MODE_PRIVATE);
        long lastDownloadId = settings.getLong("DownloadID", -1);

        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && lastDownloadId == completeDownloadId) {

            DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(downManager.getUriForDownloadedFile(completeDownloadId), "application/vnd.android.package-archive");
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If no app can handle the intent, the exception is logged and the broadcast ends
            // quietly.
            try {
                context.startActivity(install);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
