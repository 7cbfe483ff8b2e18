/*
 * Screen that lists local videos in a VideoListView. The intent can supply a starting path under
 * "PATH" and a title under "TITLE". A missing title marks the top-level entry, and that entry also
 * starts a background media scan of a few download folders so that their videos get indexed. Once
 * storage read access is granted, a loading page is shown first and the list is created with it
 * and then loaded. The list is released in onDestroy.
 */
package com.fenrerex.assistant.gallery.project;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.gallery.R;
import com.evlerio.airkan.common.Logger;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.io.File;

public class LocalVideoActivity extends CheckConnectingMilinkActivity {

    private final String logTag = "LocalVideoActivity";
    
    private VideoListView videoListView;
    
    private View loadingView;
    // directories below external storage that get handed to the media scanner
    private String[] scanDirs = {"pptv/download", "BaiduNetdisk", "yunpan", "Android/obb/com.xunlei.downloadprovider"};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_local_video);
        
        hide();

        // getStringExtra may return null, so title can be null here even with an intent present.
        // setupTitleBar then falls back to the default local video title.
        String title = "";
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("TITLE");
        }
        setupTitleBar(title);
        
        // Same runtime permission flow as the picture screen. Request code 8 must match the case
        // in onRequestPermissionsResult.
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
                showVideoList();
            }
        } else {
            // Pre-Marshmallow, just do the action or inflate the GUI
            showVideoList();
        }
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) 
    {
        Logger.debug(logTag, "onRequestPermissionsResult code = " + requestCode);
        switch (requestCode) 
        {
            // Builds the list only when read storage was granted. On refusal it shows a toast, and
            // the list is never created.
            case 8:
                if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    showVideoList();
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
    	AssistantStatistics.getAppVersion().startActivityStat(this, logTag);
    }

    @Override
    protected void onPause() {
    	AssistantStatistics.getAppVersion().getAccountName();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // videoListView is null when the permission was never granted, hence the check before
        // release.
        if (videoListView != null)
        	videoListView.release();
    }
    
    private void hide() {
    }

    private void showVideoList() {
    	// Must run first, because it assigns loadingView, which the VideoListView constructor
    	// below receives.
    	sendSoftApInfo();

        FrameLayout fl = (FrameLayout) findViewById(R.id.content);
        Intent intent = getIntent();
        String parentPath = null;
        boolean myVideoPage = false;
        if (intent != null) {
            parentPath = intent.getStringExtra("PATH");
            String title = intent.getStringExtra("TITLE");
            // The page counts as "my video" only when the passed title equals the my_video_title
            // string resource.
            if (title != null && title.equals(getResources().getString(R.string.my_video_title))) {
                myVideoPage = true;
            }
            // Only the entry without a title triggers the directory scan, so opening subfolders
            // does not rescan.
            if (title == null) {
                scanVideoDirectories(this);
            }
        }
        videoListView = new VideoListView(this, parentPath, myVideoPage, loadingView);
        fl.addView(videoListView);

        videoListView.load();
    }

    private void setupTitleBar(String title) {
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);

        titleBar.setLeftTitleTextViewVisible(true);
        if (title == null) {
            titleBar.setLeftTitle(getResources().getString(R.string.local_video_title));
        } else {
            titleBar.setLeftTitle(title);
        }
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);

        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalVideoActivity.this.onBackPressed();
            }
        });

        titleBar.bringToFront();
    }
    
    /**
     * Finds the loading page, hides its own title bar, shows it with a "loading" text and starts
     * its frame animation. VideoListView receives this view to manage afterwards.
     */
    private void sendSoftApInfo() {
    	
    	//find loading page
    	loadingView = findViewById(R.id.on_loading_page);
        loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        TextView loadingTextView = (TextView) loadingView.findViewById(R.id.no_active_network_textview);
        loadingTextView.setText(R.string.loading);

        ImageView loadingImage = (ImageView) loadingView.findViewById(R.id.loading_imageview);
        loadingImage.setImageResource(R.drawable.loading_big_anim);

        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();
    }
    
    @Override
    protected void onAirkanReady() {
        ParcelDeviceData dev = getSelectedDevice();
        if (dev != null && dev.address != null ) {
        }
    }
    
    public void scanVideoDirectories(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... unused) {
                // Deletes a .nomedia file in Android/obb, because that file makes the Android
                // media scanner skip the folder and one of the scan directories lies below it.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path += "/Android/obb";
                File nomedia = new File(path, ".nomedia");
                Logger.info(logTag, "nomedia file exists: " + nomedia.exists());
                if (nomedia.exists()) {
                    nomedia.delete();
                }
                scanDirectories(scanDirs);
                return null;
            }
        };
        // Runs on the thread pool executor, so the recursive file walk stays off the main thread
        // and does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected String getPageName() {
        return getClass().getSimpleName();
    }
    
    /**
     * Each entry is resolved relative to the external storage root. Missing directories are only
     * logged.
     */
    private void scanDirectories(String[] dirs) {
        for (String dir : dirs) {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), dir);
            if (f.exists()) {
                scanFolder(f);
            } else {
                Logger.debug(logTag, dir + " not exists");
            }
        }
    }

    private void scanFolder(File dir) {
        if (dir.isDirectory()) {
            File [] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    scanFolder(files[i]);
                } else {
                    Logger.info("", "Scan " + files[i].getAbsolutePath());
                    new MediaFileScanner(getApplicationContext(), files[i].getAbsolutePath(), "video/*");
                }
            }
        }
    }

    /**
     * Scans one file per connection. The constructor connects, onMediaScannerConnected submits the
     * file, and onScanCompleted disconnects. A connection stays open until its scan completes.
     */
    final class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private String filePath;
        private String mimeType;
        private MediaScannerConnection scanner;

        public MediaFileScanner(Context context, String filePath, String mimeType) {
            this.filePath = filePath;
            this.mimeType = mimeType;
            scanner = new MediaScannerConnection(context, this);
            // 启动扫描进程
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            Logger.debug(logTag, "onMediaScanerConnected");
            scanner.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Logger.debug(logTag, "onScanCompleted");
            scanner.disconnect();
        }
    }
}
