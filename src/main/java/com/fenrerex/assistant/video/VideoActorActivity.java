/*
 * Shows one actor's profile and works as a list whose header carries the portrait and intro text.
 * onCreate reads the actor id and name from the launching intent, finds the loading, no-network
 * and no-content views, sets up the list, shows the loading view and creates an ActorLoadTask, but
 * the task is only started when onAirkanReady fires. The task loads a Celebrity through
 * ActorDataLoader with the current networkType, and its result decides which of the four views
 * stays visible. The loadTask field is shared: reload swaps in a fresh task for the same actor,
 * and both the retry button and a change of network type call it. ActorWorksAdapter lays the works
 * out three to a row.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ScrollListView;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.Celebrity;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;

import java.util.ArrayList;

public class VideoActorActivity extends VideoMilinkActivity2 {

    private static final String TAG = VideoActorActivity.class.getName();

    private View loadingView;
    private View networkErrorView;
    private View noContentView;
    private ScrollListView worksListView;
    private View actorIntroView;
    private ImageView posterView;
    private TextView introTextView;

    /**
     * OTT type last read from VideoUIUtils.getOttType; it is handed to the loader and compared in
     * networkListener, so only a real change of type triggers a reload. It is 0 until
     * onAirkanReady samples it.
     */
    private int networkType = 0;
    /**
     * Registered in onCreate through setMessageCallback. The message text is ignored: each message
     * re-reads the type, and only when it differs is networkType updated, before reload, so the
     * new task's loader call sees the new value.
     */
    private MilinkActivity.MessageCallback networkListener = new MilinkActivity.MessageCallback() {
        @Override
        public void onMessage(String msg) {
            int type = VideoUIUtils.getOttType(VideoActorActivity.this);
            if (type != networkType) {
                networkType = type;
                loadTask.reload();
            }
        }
    };

    /**
     * The task currently loading this actor; created in onCreate, executed in onAirkanReady and
     * replaced by ActorLoadTask.reload.
     */
    private ActorLoadTask loadTask;

    @Override
    protected String getActivityName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Log.d(TAG, "==================== onCreate");
        super.onCreate(bundle);

        setContentView(R.layout.video_actor_activity);
        AssistantStatistics.getAppVersion().reportVideoColumn(
                AssistantStatistics.VideoColumn.TOPIC, getStatisticsSource());

        Intent intent = getIntent();
        // Both lookups default to 0, so an intent with no ActorID extra leaves the id at 0, and
        // that id is still passed to the task.
        long actorId = intent.getLongExtra("ActorID", 0);
        // The actor id may also be passed as an int extra
        if (actorId == 0) {
            actorId = intent.getIntExtra("ActorID", 0);
        }
        String actorName = intent.getStringExtra("ActorName");
        Log.i(TAG, "ActorID: " + actorId + "   ActorName: " + actorName);

        // A missing src is reported as an empty string.
        String src = intent.getStringExtra("src");
        if (src == null) {
            src = "";
        }
        AssistantStatistics.getAppVersion().reportStart(src, "Actor", null);

        // The lookups below fill the view fields that showLoading and the other show methods use,
        // so showLoading must come after them; the task is only constructed here and is started in
        // onAirkanReady.
        setMessageCallback(networkListener);
        setupTitleBar(actorName);
        show2();
        sendSoftApInfo();
        queryRemoteBinderInfo();
        initListView();
        showLoading();
        loadTask = new ActorLoadTask(actorId);

        Log.d(TAG, "==================== onCreate done");
    }

    @Override
    protected void onResume() {
        AssistantStatistics.getAppVersion().startActivityStat(this, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getAppVersion().getAccountName();
        super.onPause();
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();

        Intent intent = getIntent();
        if (intent != null) {
            String ip = intent.getStringExtra("ip");
            String mac = intent.getStringExtra("mac");
            String alias = intent.getStringExtra("alias");
            connectByMac(ip, mac, alias);
        }
        // Sample the type before starting the task so the loader gets it and networkListener has a
        // value to compare against.
        networkType = VideoUIUtils.getOttType(this);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The back arrow goes through onBackPressed; the right icon opens the remote-control screen by
     * action with ir set to false, and FLAG_ACTIVITY_SINGLE_TOP reuses that screen if it is
     * already on top.
     */
    private void setupTitleBar(String title) {
        RCTitleBarV3 mTitlebar = (RCTitleBarV3) findViewById(R.id.titlebar);
        mTitlebar.setLeftTitleTextViewVisible(true);
        mTitlebar.setLeftTitle(title);
        mTitlebar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        mTitlebar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitlebar.setRightImageViewOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ir", false);
                startActivity(intent);
            }
        });
        mTitlebar.bringToFront();
    }

    /**
     * Finds the loading view, hides the title bar embedded in it and starts its frame animation;
     * the image's drawable must be an AnimationDrawable or the cast throws.
     */
    private void show2() {
        loadingView = findViewById(R.id.on_loading_view);
        View loadingTitleView = loadingView.findViewById(R.id.titlebar);
        loadingTitleView.setVisibility(View.GONE);
        ImageView mLoadImg = (ImageView) loadingView.findViewById(R.id.loading_imageview);
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mLoadImg.getDrawable();
        mAnimationDrawable.start();

        Log.i(TAG, "Init on loading view complete!");
    }

    /**
     * Finds the no-network view and hides its embedded title bar; its retry button switches back
     * to the loading view and starts a fresh task through reload.
     */
    private void sendSoftApInfo() {
        networkErrorView = findViewById(R.id.no_network_view);
        View networkErrorTitleView = networkErrorView.findViewById(R.id.titlebar);
        networkErrorTitleView.setVisibility(View.GONE);
        View TvConnectNetworkButton = networkErrorView.findViewById(R.id.no_active_network_retry_button);
        TvConnectNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                loadTask.reload();
            }
        });

        Log.i(TAG, "Init no network view complete!");
    }

    private void queryRemoteBinderInfo() {
        noContentView = findViewById(R.id.no_content_view);

        Log.i(TAG, "Init no content view complete!");
    }

    /**
     * The header holds the actor intro section and is added here, before showActorInfo sets an
     * adapter; the padding of its outer layout is zeroed.
     */
    private void initListView() {

        View headerView = View.inflate(this, R.layout.video_actor_activity_listview_header, null);
        View headerRelativeLayout = headerView.findViewById(R.id.actor_works_header_relativelayout);
        headerRelativeLayout.setPadding(0, 0, 0, 0);
        actorIntroView = headerView.findViewById(R.id.actor_intro_header_relativelayout);
        posterView = (ImageView) actorIntroView.findViewById(R.id.actor_poster_imageview);
        introTextView = (TextView) actorIntroView.findViewById(R.id.actor_intro_textview);

        worksListView = (ScrollListView) findViewById(R.id.video_listview);
        worksListView.addHeaderView(headerView);
        worksListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Log.i(TAG, "Init video list view complete!");
    }

    /**
     * Each of the three show methods makes exactly one state view visible and hides the others and
     * the list; showActorInfo does the same with the list as the visible one.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        networkErrorView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        worksListView.setVisibility(View.GONE);
        Log.d(TAG, "Show on loading view complete!");
    }

    private void showNoNetwork() {
        networkErrorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        worksListView.setVisibility(View.GONE);
        Log.d(TAG, "Show no network view complete!");
    }

    private void showNoContent() {
        noContentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        networkErrorView.setVisibility(View.GONE);
        worksListView.setVisibility(View.GONE);
        Log.d(TAG, "Show no content view complete!");
    }

    /**
     * With no foreground portrait URL the whole intro section, text included, is hidden; otherwise
     * the portrait loads with memory and disk caching and the intro text is filled in. The list
     * then gets its scroll listeners and a new adapter for the actor's videos, replacing any
     * adapter from an earlier load, and becomes the only visible view.
     */
    private void showActorInfo(Celebrity actor) {
        if (actor.getPortraitFg() == null) {
            actorIntroView.setVisibility(View.GONE);
        } else {
            DisplayImageOptions posterOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().displayImage(actor.getPortraitFg(), posterView, posterOptions);

            String intro = buildIntroText(actor);
            introTextView.setText(intro);
            actorIntroView.setVisibility(View.VISIBLE);
        }

        // With both flags true, PauseOnScrollListener pauses image loading while the list scrolls
        // or flings and resumes it when scrolling stops.
        worksListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        worksListView.setOnSwipeScrollListener(new ConnectingStateListener(this));
        worksListView.setAdapter(new ActorWorksAdapter(this, actor.getVideos()));

        worksListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        networkErrorView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        Log.d(TAG, "Show video list view complete!");
    }

    /**
     * Adds each non-empty field in a fixed order: birthday with constellation, hometown, blood
     * type, then career, putting a newline before every field after the first. For example, with
     * only hometown Y and blood type Z the text is the hometown line, a newline, then the blood
     * type line. Every getter must return non-null, since isEmpty is called on each.
     */
    private String buildIntroText(Celebrity actor) {
        String intro = "";
        if (!actor.getBirthday().isEmpty()) {
            intro = String.format("生日: %s %s\n",
                    actor.getBirthday(), actor.getConstellation());
        }
        if (!actor.getHometown().isEmpty()) {
            if (intro.isEmpty()) {
                intro = String.format("出生地: %s", actor.getHometown());
            } else {
                intro += String.format("\n出生地: %s", actor.getHometown());
            }
        }
        if (!actor.getBlood().isEmpty()) {
            if (intro.isEmpty()) {
                intro = String.format("血型: %s", actor.getBlood());
            } else {
                intro += String.format("\n血型: %s", actor.getBlood());
            }
        }
        if (!actor.getCareer().isEmpty()) {
            if (intro.isEmpty()) {
                intro = String.format("职业: %s\n", actor.getCareer());
            } else {
                intro += String.format("\n职业: %s", actor.getCareer());
            }
        }

        return intro;
    }

    /**
     * Returns true when there is an active, connected network; onPostExecute uses it to tell an
     * empty result from a lost connection.
     */
    public boolean hide() {
        ConnectivityManager conn =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conn.getActiveNetworkInfo();
        return (active != null && active.isConnected());
    }

    /**
     * Loads one actor off the UI thread and applies the result on it; an AsyncTask instance can be
     * executed only once, which is why reload builds a new one.
     */
    public class ActorLoadTask extends AsyncTask<Void, Void, Celebrity> {
        private long actorId;

        public ActorLoadTask(long actorId) {
            this.actorId = actorId;
        }

        /**
         * Stores the new task in the activity's loadTask field before running it, so later reloads
         * and the retry button act on the latest task.
         */
        public void reload() {
            loadTask = new ActorLoadTask(actorId);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Celebrity doInBackground(Void... params) {
            return ActorDataLoader.loadActor(VideoActorActivity.this, actorId, networkType);
        }

        @Override
        protected void onPostExecute(Celebrity actor) {
            // A null result while connected shows the no-content view; while offline it shows the
            // retry view.
            if (actor == null) {
                if (hide()) {
                    showNoContent();
                } else {
                    showNoNetwork();
                }
            } else {
                showActorInfo(actor);
            }
        }
    }

    /**
     * Turns the works list into rows of three cards; each row is a RelativeLayout wrapper around
     * an item view built by VideoItemViews.
     */
    public class ActorWorksAdapter extends BaseAdapter {
        private final int sideMargin;
        private final int preItemPadding;
        private final int lastItemPadding;
        private final int itemPadding;
        private Context context;
        private ArrayList<VideoInfo> works;
        private DisplayImageOptions posterOptions;

        public ActorWorksAdapter(Context context, ArrayList<VideoInfo> works) {
            this.context = context;
            this.works = works;

            posterOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.cover_loading)
                    .showImageForEmptyUri(R.drawable.cover_loading)
                    .showImageOnFail(R.drawable.cover_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            Resources res = context.getResources();
            sideMargin = (int) res.getDimension(
                    R.dimen.video_actor_listview_all_item_left_right_margin);
            preItemPadding = (int) res.getDimension(
                    R.dimen.video_actor_listview_pre_item_bottom_padding);
            lastItemPadding = (int) res.getDimension(
                    R.dimen.video_actor_listview_last_item_bottom_padding);
            itemPadding = (int) res.getDimension(
                    R.dimen.video_actor_listview_all_item_left_right_padding);
        }

        // Each row shows up to three videos
        @Override
        public int getCount() {
            // Rounds up: 7 works give (7 + 2) / 3 = 3 rows, 6 give 2, and an empty list gives 0.
            return (works.size() + 2) / 3;
        }

        @Override
        public Object getItem(int position) {
            return works.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoItemViews.VideoItemHolder[] videoViews;

            // A new row wraps the item view in a RelativeLayout with side margins. The wrapper's
            // tag is the item view, and the item view's own tag is the array of three holders, so
            // a recycled row reaches the holders through two getTag calls.
            if (convertView == null) {
                View itemView = VideoItemViews.createItemView(this.context, this.itemClickListener);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
                convertView = new RelativeLayout(context);
                ((RelativeLayout) convertView).addView(itemView, layoutParams);
                convertView.setTag(itemView);
                videoViews = (VideoItemViews.VideoItemHolder[]) itemView.getTag();
            } else {
                videoViews = (VideoItemViews.VideoItemHolder[]) ((View) convertView.getTag()).getTag();
            }

            int len = works.size();
            // Slot i of row p shows work 3p + i: with 7 works, row 2 maps to indices 6, 7 and 8,
            // so only its first slot is filled. Empty slots are INVISIBLE rather than GONE, so
            // they keep their space and the filled cards stay in their columns.
            for (int i = 0; i < 3; ++i) {
                int videoIndex = 3*position + i;
                if (videoIndex < len) {
                    VideoInfo video = works.get(videoIndex);
                    // The holder keeps the video so itemClickListener can tell which work was
                    // tapped.
                    videoViews[i].tag = video;
                    VideoItemViews.bindVideoItem(false, videoViews[i], video);
                    ImageLoader.getInstance().displayImage(video.getPosterUrl(), videoViews[i].posterImage,
                            posterOptions, VideoItemViews.imageLoadingListener);
                    videoViews[i].nameText.setText(video.getName());
                    videoViews[i].itemView.setVisibility(View.VISIBLE);
                } else {
                    videoViews[i].itemView.setVisibility(View.INVISIBLE);
                }
            }

            View itemView = (View) convertView.getTag();
            // The last row gets the card_break_3 background and the last-item bottom padding;
            // every other row gets card_break_2 and the regular bottom padding. Both are set on
            // every call because rows are recycled.
            if (this.getCount() - 1 == position) {
                itemView.setBackgroundResource(R.drawable.card_break_3);
                itemView.setPadding(itemPadding, 0, itemPadding, lastItemPadding);
            } else {
                itemView.setBackgroundResource(R.drawable.card_break_2);
                itemView.setPadding(itemPadding, 0, itemPadding, preItemPadding);
            }

            return convertView;
        }

        /**
         * The clicked view's tag is a VideoItemHolder whose tag holds the video bound in getView;
         * the listener opens VideoDetailActivity for that video with src set to actor and reports
         * the detail view under the ACTOR column.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoItemViews.VideoItemHolder holder = (VideoItemViews.VideoItemHolder) v.getTag();
                VideoInfo video = (VideoInfo) holder.tag;

                Intent intent = new Intent(context, VideoDetailActivity.class);
                intent.putExtra("mediaID", video.getId());
                intent.putExtra("name", video.getName());
                intent.putExtra("poster", video.getPosterUrl());
                intent.putExtra("src", "actor");
                context.startActivity(intent);

                AssistantStatistics.getAppVersion().reportVideoDetail(AssistantStatistics.VideoColumn.ACTOR,
                        video.getId(), video.getCategory(), getStatisticsSource());
            }
        };
    }
}
