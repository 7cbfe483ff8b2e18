/*
 * Shows a video's episode list and starts playback of the chosen episode on the connected TV.
 * onCreate reads the episode total, video, current episode and display style from the launching
 * intent, but the views are built only in onAirkanReady, after the OTT type is read into milinkId.
 * Display style 1 uses a grouped adapter fed the loader's map of episode arrays; any other style
 * uses a flat adapter fed a sorted list of episode numbers. Both are filled by a background thread
 * that also records each episode's intent string in intentByCi, which playEpisode looks up on
 * click. onResume re-highlights the current episode from CurrentCiHelper.
 */
package com.fenrerex.assistant.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fenrerex.assistant.video.adapter.EpisodeExpandableAdapter;
import com.fenrerex.assistant.video.adapter.EpisodeListAdapter;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoEpisode;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoPlayDetail;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoDetailEpisodeActvity extends VideoMilinkActivity2 {
    private final String logTag = "VideoDetailEpisodeActvity";
    private RCTitleBarV3 titleBar;
    private ExpandableListView episodeListView;
    /**
     * Flat lists with at most this many episodes get a transparent child divider; longer lists
     * keep the default one.
     */
    private final int childDividerLimit = 100;

    private int totalEpisodes;
    private VideoInfo videoInfo = null;
    private long currentCi;
    private VideoPlayDetail videoDetail = null;
    /**
     * Only the value 1 selects the grouped adapter; every other value, including the default 0,
     * gives the flat list.
     */
    private int displayStyle = 0;
    /**
     * OTT type from VideoUIUtils, passed to both the episode loader and playVideo; it stays 0
     * until onAirkanReady or the message callback sets it.
     */
    private int milinkId = 0;
    private EpisodeExpandableAdapter expandableAdapter;

    // refreshes the OTT type whenever the connected device changes
    private MilinkActivity.MessageCallback milinkListener = new MilinkActivity.MessageCallback() {
        @Override
        public void onMessage(String device) {
            milinkId = VideoUIUtils.getOttType(VideoDetailEpisodeActvity.this);
        }
    };

    /**
     * Written on the loader thread and read on the UI thread when an episode is clicked; episodes
     * whose intent is empty get no entry, so playEpisode then passes null.
     */
    private Map<Integer, String> intentByCi = new HashMap<Integer, String>();
    /**
     * Collects every non-null episode's number and is sorted after loading; each load appends to
     * the existing list.
     */
    private ArrayList<Integer> ciList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_detail_episode_activity);

        Intent data = getIntent();
        if (data != null) {
            totalEpisodes = data.getIntExtra("TOTAL", 0);
            videoInfo = (VideoInfo) data.getSerializableExtra("VIDEOINFO");
            // Read as an int with default 1 and widened into the long field; onResume later
            // replaces the highlight with the stored value from CurrentCiHelper.
            currentCi = data.getIntExtra("CURRENTCI", 1);
            videoDetail = ((VideoPlayDetail) data.getSerializableExtra("VIDEODETAIL"));
            displayStyle = data.getIntExtra("DISPLAY", 0);
            Log.d(logTag, "display style:" + displayStyle);
        }
        // Keeps milinkId in step with the connected device for later loads and playback.
        setMessageCallback(milinkListener);
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        milinkId = VideoUIUtils.getOttType(this);
        // Views are created here, not in onCreate, so episodeListView is null until this runs;
        // onResume checks for that before touching the adapter.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        AssistantStatistics.getAppVersion().startActivityStat(this, this.getClass().getSimpleName());

        // The local value shadows the field and comes from what CurrentCiHelper stored for this
        // video's id.
        int currentCi = CurrentCiHelper.getCurrentCi(getBaseContext(), videoInfo.getId());

        // The cast must match the adapter type chosen in initEpisodeList, which uses the same
        // style test.
        if (isGroupedDisplay() && episodeListView != null) {
            EpisodeExpandableAdapter adapter = (EpisodeExpandableAdapter) episodeListView.getExpandableListAdapter();
            adapter.setCurrentCi(currentCi);
            adapter.notifyDataSetChanged();
        } else if (episodeListView != null) {
            EpisodeListAdapter adapter = (EpisodeListAdapter) episodeListView.getExpandableListAdapter();
            adapter.setCurrentCi(currentCi);
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isGroupedDisplay() {
        return displayStyle == 1;
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getAppVersion().getAccountName();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_detail_episode_actvity, menu);
        return true;
    }

    /**
     * Used only by the grouped adapter, whose episode views carry the episode number as their view
     * id.
     */
    class EpisodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int ci = v.getId();
            playEpisode(ci);
        }
    }

    private void initViews() {
        initTitleBar();
        initEpisodeList();
    }

    private void initTitleBar() {
        // title
        {
            titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
            titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
            titleBar.setLeftTitleTextViewVisible(true);
            titleBar.setLeftTitle(getResources().getString(R.string.episodes_list));
            titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            titleBar.bringToFront();
        }
    }

    private void initEpisodeList() {
        episodeListView = (ExpandableListView) findViewById(R.id.episodes_list);
        episodeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starting at -1 means the first callback with the top item at y=0 and first index 0
            // passes the y > lastTop test, so the floating bar is shown.
            private int lastTop = -1;
            private int lastFirstVisible = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildCount() == 0) {
                    return;
                }

                View firstChild = view.getChildAt(0);
                int y = firstChild.getTop();
                Log.i(logTag, "Y " + y);
                // A rising top edge on the same first item means the content moved down, that is,
                // the user scrolled toward the top; moving to a smaller first index also shows the
                // bar, while a larger index is only recorded.
                if (y > lastTop && lastFirstVisible == firstVisibleItem) {
                    showBottomFloatingBar();
                } else if (y < lastTop && lastFirstVisible == firstVisibleItem) {
                    // scrolling down within the same item: nothing to do
                } else if (lastFirstVisible < firstVisibleItem) {
                    lastFirstVisible = firstVisibleItem;
                } else if (lastFirstVisible > firstVisibleItem) {
                    showBottomFloatingBar();
                    lastFirstVisible = firstVisibleItem;
                }
                // Updated after every callback that has children, so the next callback compares
                // against this position.
                lastTop = y;
            }
        });

        if (isGroupedDisplay()) {
            expandableAdapter = new EpisodeExpandableAdapter(this.getBaseContext());
            expandableAdapter.setOnEpisodeClickListener(new EpisodeClickListener());
            expandableAdapter.setCurrentCi(currentCi);
            episodeListView.setAdapter(expandableAdapter);
            loadEpisodes(videoInfo.getId(), expandableAdapter);
        } else {
            EpisodeListAdapter adapter = new EpisodeListAdapter(this.getBaseContext());
            adapter.setCurrentCi(currentCi);
            episodeListView.setAdapter(adapter);
            // For example 40 episodes give a transparent divider, while 150 keep the list's
            // default divider.
            if (totalEpisodes <= childDividerLimit) {
                episodeListView.setChildDivider(getResources().getDrawable(R.color.transparent));
            }
            adapter.setOnEpisodeClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flat adapter tags each episode view with an Integer episode number
                    // instead of using the view id.
                    int targetCi = (Integer) v.getTag();
                    playEpisode(targetCi);
                }
            });
            loadEpisodes(videoInfo.getId(), adapter);
        }
        episodeListView.setGroupIndicator(null);
        // Opens group 0 at once so its episodes show without a tap.
        episodeListView.expandGroup(0);
    }

    private void playEpisode(int targetCi) {
        // Episodes loaded without an intent, or clicked before loading finishes, give null here.
        String intent = intentByCi.get(targetCi);
        Log.d(logTag, "targetCi:" + targetCi + " intent:" + intent);
        VideoUtils.playVideo(this, videoInfo, targetCi, intent, milinkId);
    }

    @Override
    protected String getActivityName() {
        return logTag;
    }

    /**
     * Loads episodes off the UI thread, fills intentByCi and ciList, then hands the result to
     * whichever adapter type was passed in.
     */
    private void loadEpisodes(final long videoId, final BaseExpandableListAdapter adapter) {
        (new Thread() {
            public void run() {
                final LinkedHashMap<String, VideoEpisode[]> episodes = ActorDataLoader.loadEpisodeMap
                        (getBaseContext(), videoId, -1, milinkId);
                // A null or empty map leaves both collections unchanged, so the flat adapter may
                // fall back to the generated range below.
                if (episodes != null && episodes.size() > 0) {
                    for (VideoEpisode[] eps : episodes.values()) {
                        if (eps != null && eps.length > 0) {
                            for (VideoEpisode ep : eps) {
                                if (ep != null && !TextUtils.isEmpty(ep.getIntent()))
                                    intentByCi.put(ep.getEpisodeIndex(), ep.getIntent());
                                if (ep != null)
                                    ciList.add(ep.getEpisodeIndex());
                            }
                        }
                    }
                }
                // Sorting keeps the flat list in episode order whatever order the map's arrays
                // arrive in.
                Collections.sort(ciList);
                // Adapter updates must happen on the UI thread, so the results are posted back
                // here.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (adapter instanceof EpisodeExpandableAdapter)
                            ((EpisodeExpandableAdapter) adapter).setEpisodes(episodes);
                        else if (adapter instanceof EpisodeListAdapter) {
                            // Fallback when nothing was loaded but a total is known: TOTAL=3
                            // yields the numbers 0, 1 and 2.
                            if (ciList.size() == 0 && totalEpisodes != 0) {
                                for (int i = 0; i < totalEpisodes; i++)
                                    ciList.add(i);
                            }
                            ((EpisodeListAdapter) adapter).setEpisodes(ciList);
                        }
                    }
                });
            }
        }).start();

    }
}
