/*
 * Shows a paged, two-column list of topics and switches between loading, no-network, no-content
 * and list views. onCreate builds the views and shows the loading view. onAirkanReady records the
 * ott type and starts a PageLoadTask for page 1. Each task loads one page in the background. For
 * page 1 it sets totalCount and picks which view to show; later pages are appended to the adapter.
 * The pageTask field always holds the newest task, and retry, load-more and an ott-type change
 * each replace it with a new task. Tapping a topic opens VideoListActivity for it.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.FloatingBarScrollListener;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.Topic;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;

public class VideoSpecialActivity extends VideoMilinkActivity2 {
    private static final String TAG = VideoSpecialActivity.class.getName();

    private View loadingView;
    private View noNetworkView;
    private View noContentView;

    private ListViewEx videoListView;

    private VideoGridAdapter gridAdapter;
    /**
     * Set first in onAirkanReady or networkListener; reload and loadNextPage start a successor and
     * store it here.
     */
    private PageLoadTask pageTask;

    /**
     * The total topic count from the page-1 response, used to decide when paging stops.
     */
    private int totalCount;

    /**
     * The ott type passed to the loader; networkListener compares against it to detect a change.
     */
    private int networkType = 0;


    /**
     * Reloads from page 1 only when the ott type changed; the page-1 result replaces the adapter
     * through showVideos.
     */
    private MilinkActivity.MessageCallback networkListener = new MessageCallback() {
        @Override
        public void onMessage(String msg) {
            int type = VideoUIUtils.getOttType(VideoSpecialActivity.this);
            if (type != networkType) {
                networkType = type;
                pageTask = new PageLoadTask(1);
                pageTask.executeOnExecutor(PageLoadTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "==================== onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_special_activity);

        AssistantStatistics.getAppVersion().reportVideoColumn(AssistantStatistics.VideoColumn.TOPIC, getStatisticsSource());
        AssistantStatistics.getAppVersion().startActivityStat(this, "Topic");

        setMessageCallback(networkListener);

        sendSoftApInfo();

        queryRemoteBinderInfo();

        initNoNetworkView();

        initNoContentView();

        initVideoList();

        // The loading view stays up until the first PageLoadTask posts its result.
        showLoadingView();
        Log.d(TAG, "==================== onCreate done");
  }

    @Override
    protected void onResume() {
        AssistantStatistics.getAppVersion().startActivityStat(this, this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getAppVersion().getAccountName();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AssistantStatistics.getAppVersion().getAccountName();
        super.onDestroy();
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();

        // Recording the type before loading means a later message with the same type does not
        // start a duplicate load.
        networkType = VideoUIUtils.getOttType(VideoSpecialActivity.this);
        pageTask = new PageLoadTask(1);
        pageTask.executeOnExecutor(PageLoadTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String getActivityName() {
        return TAG;
    }

    private void sendSoftApInfo() {
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getResources().getString(R.string.video_special_page_title));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleBar.setRightImageViewResId(R.drawable.title_bar_icon_search_selector);
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        titleBar.bringToFront();
    }

    private void queryRemoteBinderInfo() {
        // Hides the title bar embedded in the loading layout and starts its frame animation; the
        // cast requires the image's drawable to be an AnimationDrawable.
        loadingView = (View) findViewById(R.id.on_loading_view);
        loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_imageview);
        ((AnimationDrawable) imageView.getDrawable()).start();
        Log.i(TAG, "Init on loading view complete!");
    }

    private void initNoNetworkView() {
        noNetworkView = (View) findViewById(R.id.no_network_view);
        noNetworkView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        noNetworkView.findViewById(R.id.no_active_network_retry_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showLoadingView();
                        // Re-runs the task for the page the last task loaded, which is page 1 when
                        // the first load failed.
                        pageTask.reload();
                    }
                });
        Log.i(TAG, "Init no network view complete!");
    }

    private void initNoContentView() {
        noContentView = (View) findViewById(R.id.no_content_view);
        Log.i(TAG, "Init no content view complete!");
    }

    private void initVideoList() {
        videoListView = (ListViewEx) findViewById(R.id.video_special_listview);
        AssistantLoadingView loadingMoreView = new AssistantLoadingView(this);
        loadingMoreView.setHitText(getString(R.string.loading));
        loadingMoreView.setLoadingDrawableResId(R.drawable.loading_anim);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        loadingMoreView.setLayoutParams(params);
        videoListView.setLoadMoreView(loadingMoreView);
        videoListView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {

            @Override
            public boolean onLoadMore(ListView listView) {
                // Loading is asynchronous; the new task's onPostExecute decides whether more pages
                // remain and calls setCanLoadMore.
                pageTask.loadNextPage();
                return false;
            }
        });
        videoListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        Log.i(TAG, "Init video list view complete!");
    }

    /**
     * Each of the four show methods makes exactly one of loadingView, noNetworkView, noContentView
     * and videoListView visible.
     */
    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);
        Log.d(TAG, "Show on loading view complete!");
    }

    private void showNoNetworkView() {
        noNetworkView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);
        Log.d(TAG, "Show no network view complete!");
    }

    private void showNoContentView() {
        noContentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);
        Log.d(TAG, "Show no content view complete!");
    }

    private void showVideos(ArrayList<Topic> videos) {
        // PauseOnScrollListener pauses image loading during both scroll and fling and forwards
        // scroll events to FloatingBarScrollListener.
        videoListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                new FloatingBarScrollListener(this)));
        // A new adapter is built on every page-1 result, so earlier items are discarded.
        gridAdapter = new VideoGridAdapter(this, videos);
        videoListView.setAdapter(gridAdapter);
        videoListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        Log.d(TAG, "Show video grid view complete!");
    }

    /**
     * Each list row holds two topics, one per column, and rows are built by createRow.
     */
    public class VideoGridAdapter extends BaseAdapter {
        private int columns = 2;

        private Context context;

        private DisplayImageOptions imageOptions;

        private ArrayList<Topic> items;

        private final int itemWidth;

        private final int itemHeight;


        public VideoGridAdapter(Context context, ArrayList<Topic> items) {
            this.context = context;

            this.imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading).showImageOnFail(R.drawable.video_cover_loading)
                    .cacheInMemory(true).cacheOnDisk(true).build();

            this.items = items;

            // getDimension returns pixels as a float, and the cast truncates any fraction.
            this.itemWidth = (int) context.getResources().getDimension(R.dimen.video_special_item_width);
            this.itemHeight = (int) context.getResources().getDimension(R.dimen.video_special_item_height);
        }

        public void addItems(ArrayList<Topic> additions) {
            this.items.addAll(additions);
        }

        @Override
        public int getCount() {
            // Row count is the ceiling of items over columns: for example, 5 topics give (5 + 1) /
            // 2 = 3 rows, with one topic in the last row, and 0 topics give 0 rows.
            return (items.size() + columns - 1) / columns;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder[] holders = null;
            if (convertView == null) {
                // createRow stores the ItemHolder array as the container's tag, so recycled rows
                // reuse the same holders.
                convertView = createRow(context, clickListener);
                holders = (ItemHolder[]) convertView.getTag();
            } else {
                holders = (ItemHolder[]) convertView.getTag();
            }
            Topic video = null;
            int size = items.size();
            for (int i = 0; i < columns; ++i) {
                // For example, row 2 covers indices 4 and 5; with 5 topics, index 5 is past the
                // end and the right cell becomes INVISIBLE, which keeps its space in the layout.
                int index = position * columns + i;
                if (index < size) {
                    video = items.get(index);
                    holders[i].nameView.setText(video.getName());
                    ImageLoader.getInstance().displayImage(video.getPoster(), holders[i].posterView, imageOptions);
                    // Replaces the holder tag with the topic so clickListener can read it; the
                    // holder array stays on the container's tag.
                    holders[i].rowView.setTag(video);
                    holders[i].rowView.setVisibility(View.VISIBLE);
                } else {
                    holders[i].rowView.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Sends the id as a string under "topicid" and sets no "type" extra, so VideoListActivity
         * takes its topic branch.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Topic video = (Topic) v.getTag();
                Intent intent = new Intent(context, VideoListActivity.class);
                intent.putExtra("topicid", String.valueOf(video.getId()));
                intent.putExtra("topicname", video.getName());
                context.startActivity(intent);
            }
        };

        private View createRow(Context context, View.OnClickListener clickListener) {
            // Two holders match columns = 2, one cell aligned to the parent's left and one to its
            // right.
            ItemHolder[] holders = new ItemHolder[] { new ItemHolder(), new ItemHolder() };
            holders[0].rowView= View.inflate(context, R.layout.video_special_item, null);
            RelativeLayout.LayoutParams itemLayoutParams0 = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            itemLayoutParams0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            holders[1].rowView = View.inflate(context, R.layout.video_special_item, null);
            RelativeLayout.LayoutParams itemLayoutParams1 = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            itemLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            for (int i = 0; i < holders.length; ++i) {
                holders[i].posterView = (ImageView) holders[i].rowView.findViewById(R.id.video_special_item_poster_imageview);
                holders[i].nameView = (TextView) holders[i].rowView.findViewById(R.id.video_special_item_name_textview);
                holders[i].rowView.setOnClickListener(clickListener);
                holders[i].rowView.setTag(holders[i]);
            }

            RelativeLayout itemContainer = new RelativeLayout(context);
            itemContainer.addView(holders[0].rowView, itemLayoutParams0);
            itemContainer.addView(holders[1].rowView, itemLayoutParams1);
            itemContainer.setTag(holders);

            return itemContainer;

        }

        public class ItemHolder {
            public View rowView;
            public ImageView posterView;
            public TextView nameView;
        }

    }

    /**
     * Each instance loads one page of 30 topics; page numbers start at 1.
     */
    public class PageLoadTask extends AsyncTask<Void, Void, ActorDataLoader.VideoPage> {
        private int page = 1;

        private int pageSize = 30;

        public PageLoadTask(int page) {
            this.page = page;
        }

        public void reload() {
            pageTask = new PageLoadTask(page);
            pageTask.executeOnExecutor(PageLoadTask.THREAD_POOL_EXECUTOR);
        }

        public void loadNextPage() {
            // For example, page 2 with totalCount 55 gives 60 >= 55, so load-more is switched off
            // and no task starts.
            if (page * pageSize >= totalCount) {
                videoListView.setCanLoadMore(false);
            } else {
                pageTask = new PageLoadTask(page + 1);
                pageTask.executeOnExecutor(PageLoadTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected ActorDataLoader.VideoPage doInBackground(Void... params) {
            // Runs off the UI thread and reads networkType when the task executes.
            return ActorDataLoader.loadTopics(VideoSpecialActivity.this, page, pageSize, networkType);
        }

        @Override
        protected void onPostExecute(final ActorDataLoader.VideoPage vp) {
            // Only page 1 sets totalCount; a zero total shows the no-content view when a network
            // is connected and the no-network view otherwise.
            if (1 == page) {
                totalCount = vp.total;
                if (totalCount == 0) {
                    if (hide() == true) {
                        showNoContentView();
                    } else {
                        showNoNetworkView();
                    }
                } else {
                    showVideos(vp.topics);
                }
            } else {
                // Later pages append to the existing adapter; if no adapter exists the page is
                // only logged.
                if (gridAdapter != null) {
                    gridAdapter.addItems(vp.topics);
                    gridAdapter.notifyDataSetChanged();

                } else {
                    Log.i(TAG, "No adapter registered, load more failed!");
                }
            }
            // items loaded so far: all earlier pages plus this one
            if (pageSize * (page - 1) + vp.topics.size() >= totalCount) {
                // For example, page 3 returning 10 topics with totalCount 70 gives 60 + 10 = 70,
                // so load-more is turned off.
                videoListView.setCanLoadMore(false);
            } else {
                videoListView.setCanLoadMore(true);
                Log.i(TAG, "Has more data, load more page by page");
            }

        }
    }
    /**
     * Returns true only when an active network exists and reports connected; onPostExecute uses it
     * to pick between the no-content and no-network views.
     */
    public boolean hide() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
