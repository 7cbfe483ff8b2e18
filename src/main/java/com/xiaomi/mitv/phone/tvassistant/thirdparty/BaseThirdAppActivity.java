/*
 * Builds a screen with a title bar, a video list and three status panels (loading, no network, no
 * content) for subclasses to fill. onCreate wires every view once. Afterwards the show methods
 * swap which of the four areas is visible. The no-network retry button returns to the loading
 * panel and calls the onRetry hook. isNetworkAvailable gives a connectivity check that subclasses
 * can run before they load data.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

public class BaseThirdAppActivity extends VideoMilinkActivity2 {
    private static final String TAG = "BaseThirdAppActivity";
    /**
     * Protected so subclasses can attach their own adapter; it is null until onCreate runs
     * initVideoList.
     */
    protected ListViewEx listView;
    private View loadingView;
    private View noNetworkView;
    private View noContentView;
    private RCTitleBarV3 mTs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The init calls depend on setContentView having run first, since each one looks its views
        // up by id. Every show method dereferences the fields they set, so none may be called
        // before onCreate completes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thirdapp);
        initVideoList();
        initTitleBar();
        initLoadingView();
        initNoNetworkView();
        initNoContentView();
    }

    private void initVideoList() {
        listView = (ListViewEx) findViewById(R.id.video_listview);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER); // 不显示顶端绿色指示
        listView.setVerticalScrollBarEnabled(false);
    }

    private void initTitleBar() {
        mTs = (RCTitleBarV3) findViewById(R.id.titlebar);
        mTs.setLeftTitleTextViewVisible(true);
        mTs.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        mTs.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTs.setRightImageViewResId(R.drawable.title_bar_icon_search_selector);
        mTs.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // Moves the title bar to the top of its parent's drawing order, so sibling views drawn
        // after it do not cover it.
        mTs.bringToFront();
    }

    protected void setPageTitle(String title) {
        // Null or empty titles are ignored and the current title stays. Before onCreate, mTs is
        // null and the call does nothing.
        if (mTs != null && title != null && title.length() != 0) {
            mTs.setLeftTitle(title);
        }
    }

    private void initLoadingView() {
        loadingView = this.findViewById(R.id.on_loading_view);
        // The loading panel carries its own nested view with id titlebar, and it is hidden here.
        loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        ImageView imageview = (ImageView) loadingView.findViewById(R.id.loading_imageview);
        // The cast assumes the image's drawable is an AnimationDrawable; any other drawable throws
        // ClassCastException here, during onCreate.
        AnimationDrawable anim = (AnimationDrawable) imageview.getDrawable();
        anim.start();
        Log.i(TAG, "Init on loading view complete!");
    }

    private void initNoNetworkView() {
        noNetworkView = this.findViewById(R.id.no_network_view);
        noNetworkView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        View retryButton = noNetworkView.findViewById(R.id.no_active_network_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading panel is shown before onRetry so the user sees progress at once. The
                // base onRetry does nothing, so without an override the screen stays on the
                // loading panel.
                showLoadingView();
                onRetry();
            }
        });
        Log.i(TAG, "Init no network view complete!");
    }

    private void initNoContentView() {
        noContentView = this.findViewById(R.id.no_content_view);
        Log.i(TAG, "Init no content view complete!");
    }

    /**
     * Each of the four show methods makes exactly one area VISIBLE and sets the other three to
     * GONE, so the last call decides what the screen shows.
     */
    protected void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        Log.d(TAG, "Show on loading view complete!");
    }

    protected void showErrorView() {
        noNetworkView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        Log.d(TAG, "Show no network view complete!");
    }

    protected void showEmptyView() {
        noContentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        Log.d(TAG, "Show no content view complete!");
    }

    protected void showContentView() {
        listView.setVisibility(View.VISIBLE);
        noContentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
    }

    protected void showConnectPrompt() {
        Toast.makeText(this, R.string.projection_failed_for_disconnect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hook run by the retry button after the loading panel appears; override it to repeat the
     * request.
     */
    protected void onRetry() {
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected. A network that exists but is still connecting counts as
        // unavailable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
