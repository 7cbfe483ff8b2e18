/*
 * Screen that lists local pictures in a PictureGridView placed inside the content frame. The grid
 * is created and loaded only once read access to external storage is available. That is checked on
 * creation, and from API 23 on it is requested at runtime if missing, with the result arriving in
 * onRequestPermissionsResult. Activity statistics start on resume.
 */
package com.fenrerex.assistant.gallery.project;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.gallery.R;
import com.evlerio.airkan.common.Logger;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

public class LocalPictureActivity extends CheckConnectingMilinkActivity {

    private final String logTag = "LocalPictureActivity";
    
    private PictureGridView pictureView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_picture);
        
        setupTitleBar();
        
        // From API 23 on, the permission must be granted at runtime. Request code 8 is the value
        // matched in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (getApplication().checkSelfPermission(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request the permission.
                requestPermissions(
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        8);
            } else {
                // We already have permission, just do the action
                // or inflate the GUI
                hide();
            }
        } else {
            // Pre-Marshmallow, just do the action or inflate the GUI
            hide();
        }
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) 
    {
        Logger.debug(logTag, "onRequestPermissionsResult code = " + requestCode);
        switch (requestCode) 
        {
            // Builds the grid only when the first requested permission is read storage and it was
            // granted. Otherwise it shows a toast, and the content frame stays empty.
            case 8:
                if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    hide();
                }
                else 
                {
                    Toast.makeText(this, "无法读取视频数据", Toast.LENGTH_LONG).show();
                    // 权限没有授予，告诉用户不要乱搞
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	AssistantStatistics.getInstance(this).startActivityStat(this, logTag);
    }

    @Override
    protected void onPause() {
    	AssistantStatistics.getInstance(this).getAccountName();
        super.onPause();
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds the grid to the content frame and starts loading it. This runs from onCreate or from
     * the permission result, whichever path grants access.
     */
    private void hide() {
        
        FrameLayout fl = (FrameLayout) findViewById(R.id.content);
        
        pictureView = new PictureGridView(this);
        
        fl.addView(pictureView);
        
        pictureView.load();
    }

    private void setupTitleBar() {
        
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getResources().getString(R.string.local_photo_title));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalPictureActivity.this.onBackPressed();
            }
        });

        titleBar.bringToFront();
    }
    
    @Override
    protected void onAirkanReady() {
        ParcelDeviceData dev = getSelectedDevice();
        if (dev != null && dev.address != null ) {
        }
    }
}
