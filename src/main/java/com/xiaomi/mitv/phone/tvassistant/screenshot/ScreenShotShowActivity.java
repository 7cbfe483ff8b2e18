/*
 * Shows a paged, pull-to-refresh feed of shared screenshots, filtered by media id or topic or
 * sorted by newest or most praised, where each entry can be praised, commented on, shared or
 * opened. A page load takes the single permit of pageSemaphore before loadData runs, and
 * DataCallback.onResult gives it back after it replaces or appends the adapter's items and records
 * the page that worked. ScreenShotAdapter binds rows through a ViewHolder and stores the bound
 * item as the tag of each clickable child. The shared itemClickListener reads that tag to act on
 * the right entry. Comment posting and image sharing run on a HandlerThread started in initData
 * and quit in onDestroy, with toasts sent back through runOnUiThread.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.fenrerex.assistant.video.VideoDetailActivity;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RefreshableView;
import com.xiaomi.mitv.phone.tvassistant.util.TimeFormatUtil;
import com.xiaomi.mitv.phone.tvassistant.wxshare.ShareBarPopup;
import com.xiaomi.mitv.phone.tvassistant.wxshare.WXShareHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The paging fields (page, sortByHot) are changed only by handlers that first hold pageSemaphore,
 * or by DataCallback while it still holds it; filters come once from the launching intent.
 */
public class ScreenShotShowActivity extends AbstractAnimatorActivity {

    /**
     * Non-null only between creation in showCommentDialog and dismissal; the dismiss and cancel
     * handlers reset it to null so the next comment click can build a fresh popup.
     */
    CommentPopup commentPopup;
    private ListViewEx listView;
    private RefreshableView refreshView;
    private ScreenShotAdapter adapter;
    /**
     * Posts to the background looper used for comment posting and image sharing; the thread is
     * started in initData and quit in releaseThread.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Read once in initData; its name goes with list requests, while praise and comment actions
     * look the account up again when clicked.
     */
    private Account account;
    private Activity activity;
    /**
     * Last page that returned at least one entry. DataCallback writes it only on a non-empty
     * success, so a failed or empty load-more asks for the same next page again.
     */
    private int page = 1;
    /**
     * Single permit guarding list loads. initialize, the sort buttons, pull-to-refresh and
     * load-more all tryAcquire it, and only DataCallback.onResult releases it, so at most one page
     * request is in flight.
     */
    private Semaphore pageSemaphore = new Semaphore(1);
    private String topic;
    /**
     * Page size for the unfiltered feed, read again from VideoUIUtils.getOttType on each loadData;
     * the media-id feed uses a fixed size of 10.
     */
    private int pageSize = 0;
    /**
     * Separate single permit for comment paging, so only one loadMoreComments request runs at a
     * time across all rows; released in its callback.
     */
    private Semaphore loadMoreSemaphore = new Semaphore(1);
    private boolean sortByHot = false;
    /**
     * -1 means no media filter; any other value makes loadData fetch that media's shares.
     */
    private long mediaId = -1;
    /**
     * Row index passed by the caller; used only when a cached list is restored.
     */
    private int scrollIndex = 0;
    /**
     * List handed over in the intent; when present and non-empty it is shown before any network
     * reply.
     */
    private ArrayList<ScreenShotShowData> dataList;
    /**
     * Like commentPopup, non-null only while the share bar is up.
     */
    private ShareBarPopup sharePopup;
    private WXShareHelper wxShareHelper;

    @Override
    public void onCreate(Bundle bundle) {
        activity = this;
        super.onCreate(bundle);
        // Runs after super.onCreate so the window exists when initUI sets the content view.
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quits the background looper; posts still queued, such as a pending share or comment, are
        // discarded by HandlerThread.quit.
        releaseThread();
    }

    @Override
    protected void onResume() {
        AssistantStatistics.getInstance(this).startActivityStat(this, "ScreenShotShow");
        super.onResume();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getInstance(this).getAccountName();
        super.onPause();
    }

    private void initialize() {
        initData();
        initUI();
        // restoreCachedList returns true only for a non-empty cached list with scrollIndex above
        // 0. In every other case page 1 is requested, so a cached list opened at index 0 is shown
        // first and then replaced by the fresh first page. The permit is still free on first
        // creation, so this load always starts.
        if (!restoreCachedList() && pageSemaphore.tryAcquire()) {
            Log.i("ScreenShotShowActivity", "StartLoading...");
            loadData(page, false);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // Without an intent the filters keep their defaults: no topic, mediaId -1, newest first,
        // index 0, no cached list.
        if (intent != null) {
            topic = intent.getStringExtra("topic");
            mediaId = intent.getLongExtra("mediaId", -1);
            Log.i("ScreenShotShowActivity", "initData mMediaId:" + mediaId);
            sortByHot = intent.getBooleanExtra("isSortByHot", false);
            scrollIndex = intent.getIntExtra("index", 0);
            Log.i("ScreenShotShowActivity", "got scroll index: " + scrollIndex);
            // The cast is unchecked, so the sender must put an ArrayList of ScreenShotShowData
            // under this key.
            if (intent.hasExtra("dataList")) {
                dataList = (ArrayList<ScreenShotShowData>) intent.getSerializableExtra("dataList");
            } else {
                dataList = null;
            }
        }
        account = AccountHelper.getAccount(getBaseContext());
        // The thread must be started before getLooper is called, otherwise there is no looper to
        // build the Handler on.
        handlerThread = new HandlerThread("DownloadListThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        wxShareHelper = new WXShareHelper(activity);
    }

    private void initUI() {
        setContentView(R.layout.activity_screen_shot_show);
        initTitleBar();
        initListView();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.screenshot_show_title_btn_layout);
        Log.i("ScreenShotShowActivity", "initUI mMediaId:" + mediaId);
        // In a media or topic feed the newest/most-praised switch is hidden and sortByHot stays
        // whatever the intent set; only the plain feed offers the switch.
        if (mediaId > 0 || topic != null) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            final TextView latestBtn = (TextView) findViewById(R.id.screen_show_title_latest_btn);
            latestBtn.setSelected(true);
            final TextView hotestBtn = (TextView) findViewById(R.id.screen_show_title_hotest_btn);
            latestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If a load is already running the click is ignored and the highlight does not
                    // change. Otherwise paging is turned back on (an empty or failed page may have
                    // turned it off), the order switches and page 1 replaces the list.
                    if (!pageSemaphore.tryAcquire()) {
                        return;
                    }
                    listView.setCanLoadMore(true);
                    sortByHot = false;
                    page = 1;
                    loadData(page, false);
                    latestBtn.setSelected(true);
                    hotestBtn.setSelected(false);
                }
            });
            hotestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same flow as the newest button with sortByHot set; the highlight moves only
                    // after the request has started.
                    if (!pageSemaphore.tryAcquire()) {
                        return;
                    }
                    listView.setCanLoadMore(true);
                    sortByHot = true;
                    page = 1;
                    loadData(page, false);
                    hotestBtn.setSelected(true);
                    latestBtn.setSelected(false);
                }
            });
            // The initial highlight follows the sort order passed in the intent.
            if (sortByHot) {
                latestBtn.setSelected(false);
                hotestBtn.setSelected(true);
            } else {
                latestBtn.setSelected(true);
                hotestBtn.setSelected(false);
            }
        }
        refreshView = (RefreshableView) findViewById(R.id.RefreshableView);
        refreshView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When busy, the spinner is stopped at once; otherwise DataCallback.onResult stops
                // it. page is not reset here, but a non-empty first page writes 1 back into it.
                if (!pageSemaphore.tryAcquire()) {
                    refreshView.stopRefresh();
                    return;
                }
                listView.setCanLoadMore(true);
                loadData(1, false);
            }
        }, 0);
    }

    private void releaseThread() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private boolean restoreCachedList() {
        // Example: a list of 20 with scrollIndex 5 is shown and the selection moves to position 6,
        // one past the index; with scrollIndex 0 the list is shown but false is returned, so the
        // caller still loads page 1.
        if (dataList != null && dataList.size() > 0) {
            adapter.setItems(dataList);
            listView.setCanLoadMore(true);
            if (scrollIndex > 0) {
                Log.i("ScreenShotShowActivity", "scroll to: " + scrollIndex);
                listView.setSelection(scrollIndex + 1);
                return true;
            }
        }
        return false;
    }

    private void loadData(int page, boolean isLoadMore) {
        Log.i("ScreenShotShowActivity", "loadData");
        // A media filter uses fetchShareByMediaId with 10 per page and ignores sort order and
        // topic; otherwise fetchShareList gets the account name (null when logged out), the sort
        // flag and the topic. Each request carries its own DataCallback holding the page number
        // and whether to append.
        if (mediaId != -1) {
            ScreenShotDataRetriever.fetchShareByMediaId(this, mediaId, page, 10, new DataCallback(page, isLoadMore));
        } else {
            pageSize = VideoUIUtils.getOttType(this);
            ScreenShotDataRetriever.fetchShareList(this, account != null ? account.name : null, page, this.pageSize, sortByHot, topic, new DataCallback(page, isLoadMore));
        }
    }

    private void initTitleBar() {
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.screenshot_show_title);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getResources().getString(R.string.screen_shot_screenshotshow));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right button opens ScreenShotListActivity with isScreenShotShow set, and its size is
        // forced from two dimension resources.
        titleBar.setRightImageViewResId(R.drawable.button_1);
        titleBar.setRightViewText("发布截图");
        View rightImageView = titleBar.getRightImageView();
        // The layout params are edited in place and set back, so the fixed width and height take
        // effect.
        ViewGroup.LayoutParams layoutParams = rightImageView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.common_margin_220);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.common_margin_95);
        rightImageView.setLayoutParams(layoutParams);
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ScreenShotListActivity.class);
                intent.putExtra("isScreenShotShow", true);
                startActivity(intent);
            }
        });
    }

    private void initListView() {
        listView = (ListViewEx) findViewById(R.id.screenshot_show);
        // Paging starts on; DataCallback switches it off on an empty or failed page, and the sort
        // buttons and refresh switch it back on.
        listView.setCanLoadMore(true);
        listView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {

            @Override
            public boolean onLoadMore(ListView listView) {
                Log.i("ScreenShotShowActivity", "onLoadMore");
                // Requests page + 1 only when no other load holds the permit; page itself advances
                // only after the response has entries. The listener always returns false.
                boolean ret = ScreenShotShowActivity.this.pageSemaphore.tryAcquire();
                Log.i("ScreenShotShowActivity", "onLoadMore ret:" + ret);
                if (ret) {
                    Log.i("ScreenShotShowActivity", "StartLoading...");
                    loadData(ScreenShotShowActivity.this.page + 1, true);
                }
                return false;
            }
        });
        listView.setCanPullDown(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLoadMorePhaseFinished(true);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        AssistantLoadingView loadMoreView = new AssistantLoadingView(this);
        loadMoreView.setHitText(getString(R.string.loading));
        loadMoreView.setLoadingDrawableResId(R.drawable.loading_anim);
        loadMoreView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        listView.setLoadMoreView(loadMoreView);

        // One click listener is shared by every row; it finds the entry through the view tags set
        // in bindItem.
        adapter = new ScreenShotAdapter(this, itemClickListener);
        listView.setAdapter(adapter);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every clickable child carries its bound ScreenShotShowData as tag, set in bindItem,
            // so this cast holds for all ids handled below.
            ScreenShotShowData item = (ScreenShotShowData) view.getTag();
            if (view.getId() == R.id.screenshow_appraise_btn) {
                // The account is read again here rather than taken from the field, so a login made
                // after the screen opened counts.
                Account account = AccountHelper.getAccount(getBaseContext());
                // The icon and count are looked up inside the clicked view, which is the row's
                // appraise container.
                ImageView appraiseIcon = (ImageView) view.findViewById(R.id.screenshow_appraise_icon);
                TextView appraiseCount = (TextView) view.findViewById(R.id.screenshow_appraise);
                if (account == null) {
                    Toast.makeText(getBaseContext(), "登录后才可以点赞", Toast.LENGTH_SHORT).show();
                } else {
                    // The activated state mirrors isAppraise_self. Example: appraise 5, not
                    // activated: confirmPraise is sent, the icon turns pressed, the count becomes
                    // 6 and the view becomes activated; clicking again sends cancelPraise and
                    // brings it back to 5, never below 0.
                    if (view.isActivated()) {
                        ScreenShotDataRetriever.cancelPraise(
                                getBaseContext(),
                                account != null ? account.name : null,
                                item.getContent_md5(),
                                item.getUser_id());
                        appraiseIcon.setImageResource(R.drawable.screenshots_show_collect);
                        item.setAppraise_self(false);
                        if (item.getAppraise() > 0) {
                            item.setAppraise(item.getAppraise() - 1);
                        }
                    } else {
                        ScreenShotDataRetriever.confirmPraise(
                                getBaseContext(),
                                account != null ? account.name : null,
                                item.getContent_md5(),
                                item.getUser_id());
                        appraiseIcon.setImageResource(R.drawable.screenshots_show_collect_pressed);
                        item.setAppraise_self(true);
                        item.setAppraise(item.getAppraise() + 1);
                    }
                    // The row is updated at once from the local entry; no result of the praise
                    // request is read here.
                    appraiseCount.setText(String.valueOf(item.getAppraise()));
                    // Flipped after the branch, so the branch above still sees the old state.
                    view.setActivated(!view.isActivated());
                    AssistantStatistics.getInstance(activity).reportScreenShotShow("Praise", item.getUrl());
                }
            } else if (view.getId() == R.id.screenshow_pic) {
                String url = item.getUrl();
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ScreenShotPictureActivity.class);
                intent.putExtra("url", url);
                // Starting an activity from a non-activity context such as getBaseContext requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                AssistantStatistics.getInstance(activity).reportScreenShotShow("ViewPicture", item.getUrl());
            } else if (view.getId() == R.id.screenshow_pic_title) {
                // Entries with media id 0 do nothing. When this screen is already a media feed
                // (mediaId > 0) it finishes instead of opening the detail page again; otherwise
                // VideoDetailActivity opens for the entry's media id. The statistic is reported in
                // both cases.
                if (item.getMedia_id() != 0) {
                    if (mediaId > 0) {
                        ScreenShotShowActivity.this.finish();
                    } else {
                        Intent intent = new Intent(getBaseContext(), VideoDetailActivity.class);
                        intent.putExtra("mediaID", (long) item.getMedia_id());
                        intent.putExtra("name", item.getMedia_title());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("src", "screenshotshow");
                        startActivity(intent);
                    }
                    AssistantStatistics.getInstance(activity).reportScreenShotShow("EnterVideoDetail", item.getUrl());
                }
            } else if (view.getId() == R.id.imageview_share) {
                // Reads the url field directly; the share popup keeps it for the later share.
                showShareDialog(item.url);
                AssistantStatistics.getInstance(activity).reportScreenShotShow("ShareShow", item.getUrl());
            } else if (view.getId() == R.id.imageview_comment) {
                showCommentDialog(item.getId());
            }
        }
    };

    /**
     * Holds the requested page and the append mode for each request, so onResult can tell a
     * load-more from a reload without reading the activity's page field.
     */
    private class DataCallback implements ScreenShotDataRetriever.ResultCallback {
        int page;
        boolean append;

        public DataCallback(int page, boolean append) {
            this.page = page;
            this.append = append;
        }

        @Override
        public void onResult(int code, String string) {
            // Only code 0 with a body is parsed. Any other result leaves the list and page
            // untouched but still stops the refresh spinner and releases the permit below.
            if (code == 0 && string != null) {
                try {
                    Gson gson = new Gson();
                    // Expects a JSON object whose data object holds a docs array; a missing member
                    // throws, and the catch turns paging off.
                    JsonArray screenShots = new JsonParser().parse(string).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("docs");
                    ArrayList<ScreenShotShowData> dataList = new ArrayList<ScreenShotShowData>();
                    List<ScreenShotShowData> items = adapter.getItems();
                    for (JsonElement jsonElement : screenShots) {
                        Log.i("ScreenShotShowActivity", "loadData element:" + jsonElement.toString());
                        ScreenShotShowData data = gson.fromJson(jsonElement, ScreenShotShowData.class);
                        // Null entries from Gson are skipped.
                        if (data != null) {
                            // existing items are only compared here; every parsed item is added
                            for (ScreenShotShowData item : items) {
                                if (item != null && item.getId().equals(data.getId())) {
                                }
                            }
                            dataList.add(data);
                        }
                    }

                    Log.d("ScreenShotShowActivity", "List Size "+dataList.size()+"");
                    // Non-empty: append for load-more or replace for a reload, then record the
                    // page. Example: load-more for page 3 returns 10 entries, they are added and
                    // page becomes 3, so the next load-more asks for 4. Empty: the list stays as
                    // it is and paging is turned off.
                    if (dataList.size() > 0) {
                        if (append) {
                            adapter.addItems(dataList);
                        } else {
                            adapter.setItems(dataList);
                        }
                        ScreenShotShowActivity.this.page = page;
                    } else {
                        listView.setCanLoadMore(false);
                    }
                } catch (Exception e) {
                    listView.setCanLoadMore(false);
                    e.printStackTrace();
                }
            }
            // Reached on every outcome once a response arrives, including parse failures, so the
            // permit is given back and the next load can start.
            refreshView.stopRefresh();
            pageSemaphore.release();
            Log.i("ScreenShotShowActivity", "onLoadMore mSemPage.release");
        }
    }

    /**
     * Binds entries to rows and handles topic links inside the subject text by opening a topic
     * feed.
     */
    class ScreenShotAdapter extends ListDataAdapter<ScreenShotShowData> implements SpanHelper.OnTopicClickListener {
        private View.OnClickListener clickListener;

        public ScreenShotAdapter(Context context, View.OnClickListener onClickListener) {
            super(context);
            this.clickListener = onClickListener;
        }

        /**
         * Picture and avatar options each use one placeholder for loading, empty url and failure,
         * cache in memory and on disk, and downsample by integer factors; avatars are also drawn
         * with rounded corners of radius 65.
         */
        private DisplayImageOptions picOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.video_cover_loading)
                .showImageForEmptyUri(R.drawable.video_cover_loading)
                .showImageOnFail(R.drawable.video_cover_loading)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
        private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.screenshots_show_collect_head)
                .showImageForEmptyUri(R.drawable.screenshots_show_collect_head)
                .showImageOnFail(R.drawable.screenshots_show_collect_head)
                .displayer(new RoundedBitmapDisplayer(65))
                .cacheInMemory(true).cacheOnDisk(true)
                .build();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated and wired once: the shared click listener goes on its five
            // buttons here and not again on reuse, since the entry is found through tags.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getContext2(), R.layout.screenshot_show_item, null);
                holder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
                holder.userName = (TextView) convertView.findViewById(R.id.user_name);
                holder.timeText = (TextView) convertView.findViewById(R.id.screenshow_time);
                holder.commentText = (TextView) convertView.findViewById(R.id.user_comment);
                holder.picView = (ImageView) convertView.findViewById(R.id.screenshow_pic);
                holder.movieIcon = (ImageView) convertView.findViewById(R.id.movie_icon);
                holder.movieName = (TextView) convertView.findViewById(R.id.movie_name);
                holder.movieTime = (TextView) convertView.findViewById(R.id.movie_time);

                holder.appraiseCount = (TextView) convertView.findViewById(R.id.screenshow_appraise);
                holder.appraiseIcon = (ImageView) convertView.findViewById(R.id.screenshow_appraise_icon);
                holder.appraiseBtn = convertView.findViewById(R.id.screenshow_appraise_btn);
                holder.operationLayout = convertView.findViewById(R.id.screenshow_orperation);
                holder.shareBtn = (ImageView) convertView.findViewById(R.id.imageview_share);
                holder.commentBtn = (ImageView) convertView.findViewById(R.id.imageview_comment);
                holder.picTitleView = convertView.findViewById(R.id.screenshow_pic_title);
                holder.commentsText = (TextView) convertView.findViewById(R.id.textview_comment);
                holder.commentsLayout = (LinearLayout) convertView.findViewById(R.id.screenshow_comments);
                holder.moreComments = (TextView) convertView.findViewById(R.id.more_comments);
                holder.spaceHolder = convertView.findViewById(R.id.space_holder);

                holder.operationLayout.setVisibility(View.VISIBLE);
                holder.appraiseBtn.setOnClickListener(clickListener);
                holder.picView.setOnClickListener(clickListener);
                holder.shareBtn.setOnClickListener(clickListener);
                holder.commentBtn.setOnClickListener(clickListener);
                holder.picTitleView.setOnClickListener(clickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // position is the row's current index; lastPosition is reset to -1 whenever a recycled
            // row takes a new index.
            if (holder.position != position) {
                holder.lastPosition = -1;
                holder.position = position;
            }
            ScreenShotShowData item = (ScreenShotShowData) getItem(position);
            // bindItem fills the row and tags the buttons; updateCommentsListView then rebuilds
            // the inline comments on every call.
            bindItem(holder, item);
            updateCommentsListView(holder, item);
            return convertView;
        }

        @Override
        public void onTopicClick(String topicName) {
            // Clicking the topic of the current feed does nothing; any other topic, including one
            // clicked in the plain feed where topic is null, opens a new instance of this screen
            // filtered by it.
            if (!topicName.equals(topic)) {
                Intent intent = new Intent(ScreenShotShowActivity.this, ScreenShotShowActivity.class);
                intent.putExtra("topic", topicName);
                startActivity(intent);
            }
        }

        private void updateCommentsListView(ViewHolder holder, ScreenShotShowData item) {
            Log.i("ScreenShotShowActivity", "updateItemCommentsListView");
            if (item != null && holder != null) {
                // No comments: the block is cleared and hidden, the operation bar gets the 35
                // margin above and below, and the spacer is shown. With comments the block is
                // rebuilt from scratch, the bar keeps only the top margin and the spacer is
                // hidden. Clearing first keeps a recycled row from showing the previous entry's
                // comments.
                if (item.getComment() == null || item.getComment().getDocs().size() == 0) {
                    holder.commentsLayout.removeAllViews();
                    holder.commentsLayout.setVisibility(View.GONE);
                    // New params are built on each call because the row may be recycled from the
                    // other case; both keep the bar below the picture title.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.common_margin_35), 0, activity.getResources().getDimensionPixelSize(R.dimen.common_margin_35));
                    lp.addRule(RelativeLayout.BELOW, R.id.screenshow_pic_title);
                    holder.operationLayout.setLayoutParams(lp);
                    holder.spaceHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.commentsLayout.removeAllViews();
                    addCommentViews(holder, item);
                    holder.commentsLayout.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.common_margin_35), 0, 0);
                    lp.addRule(RelativeLayout.BELOW, R.id.screenshow_pic_title);
                    holder.operationLayout.setLayoutParams(lp);
                    holder.spaceHolder.setVisibility(View.GONE);
                }
            }
        }

        private void addCommentViews(ViewHolder holder, ScreenShotShowData item) {
            int count = 0;
            // Builds one view per comment in list order, with a divider only between neighbours.
            // Example: 3 comments add 3 views and 2 dividers.
            for (ScreenShotShowCommentData data : item.getComment().getDocs()) {
                View commentView = View.inflate(getContext2(), R.layout.screenshot_show_comment_item, null);
                ImageView icon = (ImageView) commentView.findViewById(R.id.comment_user_icon);
                TextView id = (TextView) commentView.findViewById(R.id.comment_user_name);
                TextView comment = (TextView) commentView.findViewById(R.id.comment);
                TextView time = (TextView) commentView.findViewById(R.id.comment_create_time);
                Log.i("ScreenShotShowActivity", "addCommentsToListView updateItem miliao_nick:" + data.miliao_nick + " comment:" + data.comment + " user_icon:" + data.miliao_icon);
                // Comment authors prefer alias_nick, then miliao_nick, then the numeric user id,
                // the reverse of the nickname order bindItem uses for the post author.
                if (!TextUtils.isEmpty(data.getAlias_nick())) {
                    id.setText(data.getAlias_nick());
                } else if (!TextUtils.isEmpty(data.getMiliao_nick())) {
                    id.setText(data.getMiliao_nick());
                } else {
                    id.setText(String.valueOf(data.getUser_id()));
                }
                comment.setText(data.comment);
                ImageLoader.getInstance().displayImage(data.miliao_icon, icon, avatarOptions);
                // create_time is formatted as yyyy-MM-dd HH:mm with a new SimpleDateFormat per
                // comment, in the device's default time zone.
                time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(data.create_time));
                holder.commentsLayout.addView(commentView);
                count++;
                // count equals the list size only after the last comment, so no divider trails it.
                if (count != item.getComment().getDocs().size()) {
                    View view = new View(getContext2());
                    // 2 px high, inset by the 50 margin on both sides, filled with translucent
                    // black.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    lp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.common_margin_50), 0, activity.getResources().getDimensionPixelSize(R.dimen.common_margin_50), 0);
                    view.setLayoutParams(lp);
                    view.setBackgroundColor(0x26000000);
                    holder.commentsLayout.addView(view);
                }
            }
        }

        private void loadMoreComments(ViewHolder viewHolder) {
            // Returns without doing anything if another comment page is being fetched. The entry
            // comes from the appraise button's tag set by bindItem.
            if (loadMoreSemaphore.tryAcquire()) {
                final ScreenShotShowData item = (ScreenShotShowData) viewHolder.appraiseBtn.getTag();
                if (item != null) {
                    // Asks for the page after comment_pageno, 5 comments per page.
                    ScreenShotDataRetriever.fetchComments(activity, item.getId(), item.getComment_pageno() + 1, 5, new ScreenShotDataRetriever.ResultCallback() {
                        @Override
                        public void onResult(int code, String string) {
                            if (code == 0 && string != null) {
                                try {
                                    // The page number is advanced before parsing, and new comments
                                    // are appended to the entry's own list, so they survive row
                                    // recycling. notifyDataSetChanged rebinds rows, which redraws
                                    // the comments and lowers the more-comments count. Example:
                                    // total 12 with 3 loaded shows 9 more; after a page of 5, 8
                                    // are loaded and the label reads 4.
                                    item.setComment_pageno(item.getComment_pageno() + 1);
                                    Gson gson = new Gson();
                                    JsonArray jsonArray = new JsonParser().parse(string).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("docs");
                                    for (JsonElement jsonElement : jsonArray) {
                                        Log.i("ScreenShotShowActivity", "loadData element:" + jsonElement.toString());
                                        ScreenShotShowCommentData data = gson.fromJson(jsonElement, ScreenShotShowCommentData.class);
                                        item.getComment().getDocs().add(data);
                                    }
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Released whether the request succeeded or not.
                            loadMoreSemaphore.release();
                        }
                    });
                }
            }
        }

        private void bindItem(ViewHolder viewHolder, ScreenShotShowData item) {
            if (item != null && viewHolder != null) {
                // The full bind is skipped when the row already shows this same entry object
                // (compared by reference), so scrolling back does not reload images or rebuild
                // spans. Entries replaced by a reload are new objects and are bound again.
                if (item != viewHolder.appraiseBtn.getTag()) {
                    // The post author's name prefers miliao_nick, then alias_nick, then the
                    // numeric user id.
                    if (!TextUtils.isEmpty(item.getMiliao_nick())) {
                        viewHolder.userName.setText(item.getMiliao_nick());
                    } else if (!TextUtils.isEmpty(item.getAlias_nick())) {
                        viewHolder.userName.setText(item.getAlias_nick());
                    } else {
                        viewHolder.userName.setText(String.valueOf(item.getUser_id()));
                    }
                    viewHolder.movieName.setText(item.getMedia_title());
                    viewHolder.commentText.setText(item.getSubject());
                    viewHolder.appraiseCount.setText(String.valueOf(item.getAppraise()));
                    viewHolder.appraiseBtn.setTag(item);
                    viewHolder.picView.setTag(item);
                    viewHolder.shareBtn.setTag(item);
                    viewHolder.commentBtn.setTag(item);
                    viewHolder.picTitleView.setTag(item);
                    if (item.isAppraise_self()) {
                        viewHolder.appraiseIcon.setImageResource(R.drawable.screenshots_show_collect_pressed);
                        viewHolder.appraiseBtn.setActivated(true);
                    } else {
                        viewHolder.appraiseIcon.setImageResource(R.drawable.screenshots_show_collect);
                        viewHolder.appraiseBtn.setActivated(false);
                    }
                    // Without a media title the icon and duration keep their space but are
                    // invisible, and the title row is gone, so the title click handler cannot
                    // fire; with a title the duration is still hidden.
                    if (TextUtils.isEmpty(item.getMedia_title())) {
                        viewHolder.movieIcon.setVisibility(View.INVISIBLE);
                        viewHolder.movieTime.setVisibility(View.INVISIBLE);
                        viewHolder.picTitleView.setVisibility(View.GONE);
                    } else {
                        viewHolder.movieIcon.setVisibility(View.VISIBLE);
                        viewHolder.movieTime.setVisibility(View.GONE);
                        viewHolder.picTitleView.setVisibility(View.VISIBLE);
                    }
                    viewHolder.movieName.setText(item.getMedia_title());
                    // The subject becomes a spannable whose topic links call back onTopicClick;
                    // LinkMovementMethod is what lets those spans receive clicks.
                    viewHolder.commentText.setText(SpanHelper.buildSpannable(item.getSubject(), this));
                    viewHolder.commentText.setMovementMethod(LinkMovementMethod.getInstance());
                    viewHolder.appraiseCount.setText(String.valueOf(item.getAppraise()));
                    viewHolder.appraiseBtn.setTag(item);
                    viewHolder.picView.setTag(item);
                    viewHolder.shareBtn.setTag(item);
                    viewHolder.commentBtn.setTag(item);
                    viewHolder.picTitleView.setTag(item);
                    if (item.isAppraise_self()) {
                        viewHolder.appraiseIcon.setImageResource(R.drawable.screenshots_show_collect_pressed);
                        viewHolder.appraiseBtn.setActivated(true);
                    } else {
                        viewHolder.appraiseIcon.setImageResource(R.drawable.screenshots_show_collect);
                        viewHolder.appraiseBtn.setActivated(false);
                    }
                    if (TextUtils.isEmpty(item.getMedia_title())) {
                        viewHolder.movieIcon.setVisibility(View.INVISIBLE);
                        viewHolder.movieTime.setVisibility(View.INVISIBLE);
                        viewHolder.picTitleView.setVisibility(View.GONE);
                    } else {
                        viewHolder.movieIcon.setVisibility(View.VISIBLE);
                        viewHolder.movieTime.setVisibility(View.GONE);
                        viewHolder.picTitleView.setVisibility(View.VISIBLE);
                    }
                    viewHolder.movieTime.setText(TimeFormatUtil.formatDuration(item.getPlay_length()));
                    // create_time is passed to new Date, so it is taken as milliseconds since the
                    // epoch.
                    viewHolder.timeText.setText(TimeFormatUtil.formatRelativeTime(new Date(item.getCreate_time()), ""));
                    ImageLoader.getInstance().displayImage(item.getMiliao_icon(), viewHolder.userIcon, avatarOptions);
                    ImageLoader.getInstance().displayImage(item.getUrl(), viewHolder.picView, picOptions);
                    // The holder is stored on the button so its listener can reach the row, and
                    // through the appraise button tag, the entry.
                    viewHolder.moreComments.setTag(viewHolder);
                    viewHolder.moreComments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewHolder viewHolder = (ViewHolder) view.getTag();
                            if (viewHolder != null) {
                                loadMoreComments(viewHolder);
                            }
                        }
                    });
                }

                // Checked on every bind, outside the identity check, because loadMoreComments
                // grows the list of the same entry object. The label shows total minus loaded,
                // e.g. total 7 with 2 loaded shows 5; it hides once all are loaded or there is no
                // comment data.
                if (item.getComment() != null && item.getComment().getTotal() != 0 && item.getComment().getTotal() > item.getComment().getDocs().size()) {
                    viewHolder.moreComments.setText("查看更多评论(" + (item.comment.getTotal() - item.getComment().getDocs().size()) + ")...");
                    viewHolder.moreComments.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.moreComments.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView userIcon;
            TextView userName;
            TextView timeText;
            TextView commentText;
            ImageView picView;
            ImageView movieIcon;
            TextView movieName;
            TextView movieTime;

            TextView appraiseCount;
            ImageView appraiseIcon;
            View appraiseBtn;
            View operationLayout;
            ImageView shareBtn;
            ImageView commentBtn;
            View picTitleView;
            TextView commentsText;
            LinearLayout commentsLayout;
            TextView moreComments;
            View spaceHolder;

            /**
             * -1 means the row has not been bound to a position yet.
             */
            int position = -1;
            int lastPosition = -1;
        }
    }

    private void showCommentDialog(final String screenShotId) {
        // The condition reduces to commentPopup == null, so a click while a popup exists does
        // nothing.
        if ((commentPopup == null || !commentPopup.isShowing()) && commentPopup == null) {
            commentPopup = new CommentPopup(activity);
            // Clearing the field on dismissal lets the next comment click build a new popup.
            commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    commentPopup = null;
                }
            });
            commentPopup.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("ScreenShotShowActivity", "setCancelBtnClickListener onClick");
                    if (commentPopup != null) {
                        commentPopup.dismiss();
                        commentPopup = null;
                    }
                }
            });
            commentPopup.setDeliverClickListener(new View.OnClickListener() {
                // Checks the text, posts it on the background handler and closes the popup after
                // every attempt, whether or not the text passed the checks.
                private void deliverComment() {
                    final Context context = getBaseContext();
                    final String comment = commentPopup.getCommentText();
                    if (comment == null || comment.isEmpty()) {
                        Toast.makeText(context, "评论不能为空！", Toast.LENGTH_SHORT).show();
                    } else if (comment.length() > 500) {
                        Toast.makeText(context, "评论不能大于200个字符！", Toast.LENGTH_SHORT).show();
                    } else {
                        // postComment returns its result code directly, so it runs on the handler
                        // thread and each toast is sent back with runOnUiThread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The account is read again on the worker thread.
                                Account account = AccountHelper.getAccount(context);
                                int result = ScreenShotDataRetriever.postComment(context,
                                        comment, screenShotId,
                                        account.name, null);
                                // 0 is success; 20 gets its own rejection message; any other code
                                // gets a generic failure message.
                                if (result == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "发表成功，几分钟后将可以看到你发表的评论！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if (result == 20) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "发表失败，内容包含敏感词，请重新编辑你的评论！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "发表失败，请重试，错误代码：", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (commentPopup != null) {
                        commentPopup.dismiss();
                        commentPopup = null;
                    }
                }

                @Override
                public void onClick(View v) {
                    Log.i("ScreenShotShowActivity", "setDeliverCircleBtnClickListener onClick");
                    // A logged-in user posts at once. Otherwise login is started and the comment
                    // is posted only if the account manager result has KEY_BOOLEAN_RESULT true; a
                    // failed login is reported to statistics and shown as a toast, and exceptions
                    // from getResult are only printed.
                    if (AccountHelper.getAccount(getBaseContext()) != null) {
                        Log.i("ScreenShotShowActivity", "login");
                        deliverComment();
                    } else {
                        Log.i("ScreenShotShowActivity", "non-login");
                        AccountHelper.loginAndNotify(activity, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    Bundle bundle = future.getResult();
                                    if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                                        Log.d("ScreenShotShowActivity", "Add account finished!");
                                        deliverComment();
                                    } else {
                                        Log.d("ScreenShotShowActivity", "Add account failed or not finished!");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AssistantStatistics.getInstance(getBaseContext()).reportScreenShotShow("Post", "失败:上传失败");
                                                Toast.makeText(getBaseContext(), "登陆失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });

            // The popup is not shown over a finishing activity.
            if (!activity.isFinishing()) {
                commentPopup.showAtBottom(activity.getWindow().getDecorView());
            }
        }
    }

    private void showShareDialog(final String picUrl) {
        // Same single-instance pattern as the comment popup: it is built only when sharePopup is
        // null.
        if ((sharePopup == null || !sharePopup.isShowing()) && sharePopup == null) {
            sharePopup = new ShareBarPopup(activity);
            sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sharePopup = null;
                }
            });
            sharePopup.setShareFriendClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("ScreenShotShowActivity", "ShareFriendBtnClick position:");
                    // Dismissing and clearing the field first means a second tap on the same bar
                    // finds null and shares nothing; the share itself runs on the handler thread
                    // and any exception is only logged.
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.i("ScreenShotShowActivity", "ShareFriendBtnClick picUrl:" + picUrl);
                                    wxShareHelper.shareImage(picUrl, WXShareHelper.TYPE_FRIEND);
                                } catch (Exception e) {
                                    Log.i("ScreenShotShowActivity", "ShareFriendCircleBtnClick Exception:" + e);
                                }
                            }
                        });

                    }
                }
            });
            // Same as the friend button but with TYPE_FRIEND_CIRCLE.
            sharePopup.setShareFriendCircleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("ScreenShotShowActivity", "ShareFriendCircleBtnClick position:");
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.i("ScreenShotShowActivity", "ShareFriendBtnClick picUrl:" + picUrl);
                                    wxShareHelper.shareImage(picUrl, WXShareHelper.TYPE_FRIEND_CIRCLE);
                                } catch (Exception e) {
                                    Log.i("ScreenShotShowActivity", "ShareFriendCircleBtnClick Exception:" + e);
                                }
                            }
                        });
                    }
                }
            });
            // Cancel only closes the bar; nothing is shared.
            sharePopup.setShareCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("ScreenShotShowActivity", "ShareCancelBtnClick");
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;
                    }
                }
            });
            if (!activity.isFinishing()) {
                sharePopup.showAtBottom(activity.getWindow().getDecorView());
            }
        }
    }

}
