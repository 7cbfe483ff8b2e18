/*
 * When a configuration change leaves the device in portrait, opens MiboxRCActivity with the same
 * mac extra and finishes this screen; in landscape it only logs the orientation.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.xiaomi.mitv.phone.remotecontroller.ProjectActivity;

public class RCProjectActivity extends ProjectActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("XMProjectActivity", "port orientation");
            Intent activityIntent = new Intent(this, MiboxRCActivity.class);
            activityIntent.putExtra("mac", this.getIntent().getStringExtra("mac"));
            startActivity(activityIntent);
            finish();
        } else {
            Log.i("XMProjectActivity", "land orientation");
        }
    }
}
