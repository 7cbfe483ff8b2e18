/*
 * Shows a paged list of videos for one third-party app, whose package arrives as the "pkgName"
 * intent extra and whose alias drives the title and the data query. onCreate wires four
 * alternative views (loading, no network, no content, list) and shows the loading view. The first
 * page is only requested in onAirkanReady, through a PageLoadTask run on the thread pool. Each
 * task hands its result back on the UI thread: page 1 sets totalCount and picks the view to show,
 * and later pages are appended to the adapter. Every load, retry and load-more replaces the shared
 * pageLoadTask field, so retry and load-more depend on onAirkanReady having created the first
 * task.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.adapter.VideoListAdapter;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.FloatingBarScrollListener;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;

import java.util.ArrayList;

import org.json.JSONObject;

public class Video3rdHotActivity extends VideoMilinkActivity2 {
    private static final String logTag = Video3rdHotActivity.class
            .getName();
    private View loadingView;
    private View noNetworkView;
    private View noContentView;
    private ListViewEx videoListView;
    private VideoListAdapter adapter;
    private String pkgName ;
    private String appName;
    private int totalCount;
    /**
     * Handles taps on list rows, and expects each clicked view's tag to hold a VideoInfo.
     */
    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            VideoInfo videoData = (VideoInfo)view.getTag();
            // Rows with a null or empty package name do nothing; otherwise the play is reported to
            // statistics before the third-party app is launched with the row's launch action, id
            // and name.
            if (videoData.getAppPackageName() != null && !videoData.getAppPackageName().isEmpty()) {
                Toast.makeText(getBaseContext(),"正在启动第三方APP",Toast.LENGTH_SHORT).show();
                if (Video3rdHotActivity.this instanceof MilinkActivity) {
                    Video3rdHotActivity milinkActivity = Video3rdHotActivity.this;
                    AssistantStatistics.getInstance(getBaseContext()).reportPlay3rdVideoInList(videoData.getAppPackageName(),videoData.getName());
                    VideoUtils.launchThirdPartyApp(milinkActivity, videoData.getLaunchAction(), videoData.getAppPackageName(), videoData.getId(), videoData.getName());
                }
            }
        }

    }
    // Returns true when an active network connection exists
    public boolean hide() {
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
          if ((info != null) && info.isConnected()) {
      return true;
          }
        return false;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "==================== onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_special_activity);
        sendSoftApInfo();
        queryRemoteBinderInfo();
        initLoadingView();
        initNoNetworkView();
        initNoContentView();
        initVideoList();
        showLoadingView();
        Log.d(logTag, "==================== onCreate done");


    }
    // Reads the target package from the launching intent
    private void sendSoftApInfo()
    {
        Intent intent=this.getIntent();
        if (intent != null) {
            // Leaves pkgName and appName null when there is no intent, and the title bar and every
            // page query then use that null alias.
            pkgName = intent.getStringExtra("pkgName");
            appName=AppIcons.getPackageAlias(pkgName);
        }
    }

    @Override
    protected void onResume() {
        // Starts the per-activity statistics timer under the simple class name before the
        // superclass resumes.
        AssistantStatistics.getInstance(this).startActivityStat(this, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getInstance(this).getAccountName();
        super.onPause();
    }
    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        // Loading starts here rather than in onCreate, so the loading view shown in onCreate stays
        // up until this callback arrives.
        pageLoadTask = new Video3rdHotActivity.PageLoadTask(1);
        pageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Loads one page of videos off the UI thread. Each instance runs once, so restartLoading and
     * loadNextPage create a new task and store it in pageLoadTask instead of re-executing this
     * one.
     */
    public class PageLoadTask extends AsyncTask<Void, Void, ActorDataLoader.PageResult> {
        /**
         * Pages are 1-based, and page 1 is the only page that sets totalCount and chooses the
         * visible view.
         */
        private int page = 1;
        private int pageSize = 30;

        public PageLoadTask(int page) {
            this.page = page;
        }

        /**
         * Reruns the same page. It is reached from the retry button, which is only shown after a
         * page-1 result, so in practice it reloads page 1.
         */
        public void restartLoading() {
            pageLoadTask = new Video3rdHotActivity.PageLoadTask(page);
            pageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void loadNextPage() {
            // This is checked before a new task is created. For example, with page 2, pageSize 30
            // and totalCount 75, 60 < 75 starts page 3; on page 3, 90 >= 75 turns load-more off.
            if (page * pageSize >= totalCount) {
                videoListView.setCanLoadMore(false);
            } else {
                pageLoadTask = new Video3rdHotActivity.PageLoadTask(page + 1);
                pageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected ActorDataLoader.PageResult doInBackground(Void... params) {
            return fetchPage(params);
        }

        protected ActorDataLoader.PageResult fetchPage(Void... params) {
            // The query is keyed by the app alias, not by pkgName.
            return ActorDataLoader.loadPage(getBaseContext(),page, pageSize,appName);
        }

        @Override
        protected void onPostExecute(ActorDataLoader.PageResult result) {
            onPageFetched(result);
        }

        protected void onPageFetched(ActorDataLoader.PageResult result) {
            // A page-1 total of zero is split by the connectivity check: connected means the app
            // has no videos, not connected means the no-network view with its retry button.
            if (1 == page) {
                totalCount = result.totalCount;
                if (totalCount == 0) {

                    if (hide())
                        showNoContentView();
                    else
                        showNoNetworkView();
                } else {
                    showVideoList(result.videos);
                }
            } else {
                // Later pages need the adapter that showVideoList created; without it the page is
                // dropped and only logged.
                if (null != adapter) {
                    adapter.appendData(result.videos);
                    adapter.notifyDataSetChanged();
                } else {
                    Log.i(logTag, "No adapter registered, load more failed!");
                }
            }

            // Counts the rows loaded so far as full earlier pages plus this page's size. For
            // example, page 3 returning 15 rows with totalCount 75 gives 30*2+15 = 75, so
            // load-more is turned off.
            if ((pageSize * (page - 1)) + result.videos.size() >= totalCount) {
                videoListView.setCanLoadMore(false);
            } else {
                videoListView.setCanLoadMore(true);
                Log.i(logTag, "Has more data, load more page by page");
            }
        }
    }

    /**
     * Null until onAirkanReady runs, and replaced by each new load.
     */
    private PageLoadTask pageLoadTask;
    // Sets up the title bar
    private void queryRemoteBinderInfo() {
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getString(R.string.video_3rd_hot_list_title, VideoUtils.getSourceName(appName)));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Video3rdHotActivity.this.onBackPressed();
            }
        });
        titleBar.setRightImageViewResId(R.drawable.title_bar_icon_search_selector);
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens search through an implicit action, and SINGLE_TOP reuses a search activity
                // already on top.
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // Keeps the title bar above the overlapping state views in the layout.
        titleBar.bringToFront();

    }
    private void initLoadingView() {
        loadingView = findViewById(R.id.on_loading_view);
        // Hides the title bar nested in the included loading layout so that only the activity's
        // own bar shows.
        loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        ImageView imageView = (ImageView)loadingView.findViewById(R.id.loading_imageview);
        // The cast needs the image's drawable to be an AnimationDrawable; the animation is started
        // once and keeps running while the view is hidden and shown again.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();

        Log.i(logTag, "Init on loading view complete!");
    }

    private void initNoNetworkView() {
        noNetworkView = findViewById(R.id.no_network_view);
        noNetworkView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        // Retry shows the loading view first and then reruns the current task's page.
        noNetworkView.findViewById(R.id.no_active_network_retry_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingView();
                        pageLoadTask.restartLoading();
                    }
                });

        Log.i(logTag, "Init no network view complete!");
    }

    private void initNoContentView() {
        noContentView = findViewById(R.id.no_content_view);
            Log.i(logTag, "Init no content view complete!");
    }

    private void initVideoList() {
        videoListView = (ListViewEx) findViewById(R.id.video_special_listview);
        // A centered spinner with a loading hint acts as the list's load-more footer.
        AssistantLoadingView loadingView = new AssistantLoadingView(this);
        loadingView.setHitText(getString(R.string.loading));
        loadingView.setLoadingDrawableResId(R.drawable.loading_anim);
        loadingView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        videoListView.setLoadMoreView(loadingView);
        videoListView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {
            @Override
            public boolean onLoadMore(ListView s) {
                // Each load-more request goes through the current task, which either starts the
                // next page or disables load-more.
                pageLoadTask.loadNextPage();
                return false;
            }
        });
        videoListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Log.i(logTag, "Init video list view complete!");
    }

    /**
     * Each show method makes exactly one of the four views visible and hides the other three.
     */
    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);

        Log.d(logTag, "Show on loading view complete!");
    }

    private void showNoNetworkView() {
        noNetworkView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);
        Log.d(logTag, "Show no network view complete!");
    }

    private void showNoContentView() {
        noContentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);

        Log.d(logTag, "Show no content view complete!");
    }

    private void showVideoList(ArrayList<VideoInfo> data) {

        // Pauses image loading while the list scrolls or flings, and forwards scroll events to the
        // floating bar listener.
        videoListView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(),
                true,
                true,
                new FloatingBarScrollListener(this)));
        adapter = new VideoListAdapter(this);
        // A header with an open-app button is added above the videos.
        View view=View.inflate(this, R.layout.btn3rdvideo, null);
        view.findViewById(R.id.openApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected device name is added only when a device is selected, and "ir" is
                // always false.
                ParcelDeviceData pd=Video3rdHotActivity.this.getSelectedDevice();
                Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (pd !=null)
                intent.putExtra("name", pd.name);
                intent.putExtra("ir",false);
                launchIntent(intent);
                // Asks the connected device over UDT to open the app named by pkgName; failures
                // and progress are ignored.
                Video3rdHotActivity.this.getUdtManager().getMethodInvoker().openApp(new UDTClientManagerImpl.UDTCallBack()
                {
                    @Override
                    public void onSuccess(JSONObject result, byte[] data) {
                        Log.i(logTag, "openApp on success,object:" + result + ",packagename :");
                    }

                    @Override
                    public void onFailed(JSONObject result, String error) {
                    }

                    @Override
                    public void onProgressUpdate(int progress, int total) {
                    }

                }, Video3rdHotActivity.this.pkgName, false, null);

                // The click is reported under the app alias's source name.
                AssistantStatistics.getInstance(getBaseContext()).reportClickExtra("App_OpenAppInVideoList", VideoUtils.getSourceName(appName));


            }
        });

        // The header is added before setAdapter and before the first page's rows are appended.
        videoListView.addHeaderView(view);
        videoListView.setAdapter(adapter);
        adapter.appendData(data);
        // The row click listener is set after the data is appended, and the list then replaces
        // whichever state view was showing.
        adapter.setItemClickListener(new ItemClickListener());
        videoListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);

        Log.d(logTag, "Show video grid view complete!");
    }


    @Override
    protected String getActivityName() {
        // Returns the fully qualified class name used as the log tag.
        return logTag;
    }

}
