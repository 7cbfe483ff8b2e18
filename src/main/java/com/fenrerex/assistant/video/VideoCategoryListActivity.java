/*
 * Shows one category as a horizontal strip of filter tabs above a ViewPager of result pages.
 * onCreate reads the category extras and sets up the strip and filter icon, then loadFilters
 * parses the filter definitions and per-filter counts on a worker thread and, back on the UI
 * thread, adds one tab per entry and calls initViews, which builds the title bar and the pager.
 * filterList backs both the tabs and the pager adapter, so tab index equals page index: tab clicks
 * move the pager, and page changes highlight and scroll to the matching tab. The Milink message
 * callback passes network state to the pager adapter once it exists.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrerex.assistant.video.adapter.FilterListAdapter;
import com.fenrerex.assistant.video.adapter.FilterPagerAdapter;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.FloatingBarListener;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.VideoFilter;
import com.fenrerex.assistant.video.model.VideoFilterGroup;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoCategoryListActivity  extends VideoMilinkActivity2 implements FloatingBarListener {

    private RCTitleBarV3 titleBar = null;
    private LinearLayout filterContainer = null;
    private HorizontalScrollView filterScroll = null;
    private FilterPagerAdapter pagerAdapter;

    private String categoryName = "电视剧";
    private String categoryId = "tv";
    private String categoryFilter = null;
    private String categoryFilterExtra = null;
    /**
     * Holds the type of the filter chosen by the last tab click, or nothing after a type-0 tab; it
     * never holds more than one id.
     */
    private ArrayList<Integer> selectedFilterIds = new ArrayList<Integer>();
    /**
     * Tab entries in display order: the default tabs first, then counted filters from the first
     * group; the same list backs the pager adapter.
     */
    private ArrayList<VideoFilter> filterList = new ArrayList<VideoFilter>();
    private VideoFilterGroup[] filterGroups;
    private ViewPager viewPager;
    /**
     * Each default tab becomes a type-0 entry at the front of filterList.
     */
    private String defaultTabs[] = new String[] { "热门" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.video_category_activity);

        //get intent param
        Intent intent = getIntent();
        categoryId = intent.getStringExtra("category_id");
        categoryName = intent.getStringExtra("category_name");
        categoryFilter = intent.getStringExtra("category_filter");
        categoryFilterExtra = intent.getStringExtra("category_filter_extra");
        // Registered before any views are built; the callback null-checks pagerAdapter because the
        // adapter only exists after loadFilters finishes.
        setMessageCallback(milinkCallback);
        setupFilterBar(this);
        // Runs asynchronously; the title bar and pager are only created when its UI-thread step
        // calls initViews.
        loadFilters(categoryId);
    }

    private void initViews(Context context) {
        queryRemoteBinderInfo();
        sendSoftApInfo();
    }

    private void sendSoftApInfo() {

        viewPager = (ViewPager) findViewById(R.id.video_categrory_pager);
        // The adapter gets the same filterList the tabs were built from, so page i corresponds to
        // tab i.
        pagerAdapter = new FilterPagerAdapter(this.getSupportFragmentManager(), categoryId);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setFilters(filterList);
        // Keeps up to five pages on each side of the current one alive, so switching among nearby
        // tabs does not recreate their pages.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Clears the activated state on every tab and activates the one at the new page
                // index, so exactly one tab is highlighted.
                int count = filterContainer.getChildCount();
                View childView = filterContainer.getChildAt(position);
                for (int i = 0; i < count; ++i) {
                    filterContainer.getChildAt(i).setActivated(false);
                }
                childView.setActivated(true);
                // The strip scrolls, to the tab's left edge, only when the tab is not entirely
                // inside the visible window.
                if (isFullyVisible(childView)) {
                    Log.i("VideoCategoryListActivity", String.format("%d can see", position));
                } else {
                    filterScroll.smoothScrollTo((int) childView.getLeft(), (int) childView.getTop());
                }
            }

            // The scroll view's drawing rect is its visible window in content coordinates, and
            // getX is the tab's offset within the strip, so both share coordinates. With a window
            // of 200..560 and a tab at x=500 of width 100, right is 600 > 560, so it is not fully
            // visible.
            private boolean isFullyVisible(View view) {
                Rect r = new Rect();
                filterScroll.getDrawingRect(r);
                float left = view.getX();
                float right = left + view.getWidth();
                return r.left <= left && r.right >= right;
            }
        });
    }

    private void queryRemoteBinderInfo() {
        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(categoryName);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                VideoCategoryListActivity.this.startActivity(it);
            }
        });
        titleBar.bringToFront();
    }

    private void setupFilterBar(Context context) {
        filterContainer = (LinearLayout) findViewById(R.id.video_categrory_list_filter_list);
        filterScroll = (HorizontalScrollView) findViewById(R.id.video_categrory_list_scroll);
        filterScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        FrameLayout filterLayout = (FrameLayout) findViewById(R.id.video_categrory_list_filter_layout);
        filterLayout.bringToFront();

        ImageView filterIcon = (ImageView) findViewById(R.id.filter_icon);
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it= new Intent(VideoCategoryListActivity.this,VideoCategoryFilterActivity.class);
                it.putExtra("category_filter", categoryFilter);
                it.putExtra("title", categoryName);
                it.putExtra("category_id", categoryId);
                VideoCategoryListActivity.this.startActivity(it);
            }
        });
    }

    /**
     * Expects a JSON object mapping a filter type, as a string key, to an integer count. On any
     * exception, including null or non-numeric content, the trace is printed and the map keeps
     * only the entries added before the failure, possibly none.
     */
    private Map<String, Integer> parseFilterCounts(String content) {
        Map<String, Integer> filterInfo = new HashMap<String, Integer>();

        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray array = jsonObject.names();
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                String key = array.getString(i);
                int value = jsonObject.getInt(key);
                filterInfo.put(key, value);
                Log.i("VideoCategoryListActivity", "Filter Info " + key + " " + value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filterInfo;
    }

    private void loadFilters(String categoryId) {
        new Thread() {
            @Override
            public void run() {
                Map<String, Integer> filterInfo = parseFilterCounts(categoryFilterExtra);
                // Uses the same limit of three groups as the filter screen, but only the first
                // group feeds the tabs.
                filterGroups = ActorDataLoader.parseFilterGroups(categoryFilter, 3);

                // filterList is rebuilt on the worker thread; the UI thread reads it only after
                // the runOnUiThread below.
                filterList.clear();

                for (String tab : defaultTabs) {
                    VideoFilter filter = new VideoFilter(tab, 0);
                    filterList.add(filter);
                }

                if (filterGroups.length > 0) {
                    int size = filterGroups[0].getFilters().size();
                    ArrayList<VideoFilter> filters = filterGroups[0].getFilters();
                    for (int i = 0; i < size; ++i) {
                        VideoFilter filter = filters.get(i);
                        String key = String.valueOf(filter.getType());
                        // A filter becomes a tab only if its type has a positive count. With
                        // counts {"5":12,"7":0} and group types 5, 7, 9, the tabs are the default
                        // tab, then type 5.
                        if (filterInfo.containsKey(key) && filterInfo.get(key) > 0) {
                            filterList.add(filter);
                        }
                    }
                }

                VideoCategoryListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FilterListAdapter filterAdapter = new FilterListAdapter(VideoCategoryListActivity.this);
                        filterAdapter.setFilters(filterList);

                        LinearLayout layout = (LinearLayout) findViewById(R.id.video_categrory_list_filter_list);

                        // One params object is shared by all tabs; wrap-content width with weight
                        // 1 lets the tabs split any spare width when the strip is wider than their
                        // content.
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        int padding = (int) (getResources().getDimensionPixelSize(R.dimen.video_category_item_space));
                        lParams.weight = 1;
                        for (int i = 0; i < filterAdapter.getCount(); i++) {
                            // Each tab view is expected to carry its VideoFilter as its tag, which
                            // FilterTagClickListener reads back.
                            View item = filterAdapter.getView(i, null, null);
                            item.setPadding(padding, 0, padding, 0);
                            item.setLayoutParams(lParams);
                            item.setOnClickListener(new FilterTagClickListener());
                            // Inserted at index i, so the new tabs sit ahead of any children the
                            // strip already held.
                            layout.addView(item, i);
                        }

                        // The pager is built only after the tabs exist, so onPageSelected finds a
                        // tab at each page index and a tab click never meets a null viewPager.
                        initViews(getBaseContext());
                    }
                });
            }
        }.start();
    }

    @Override
    protected String getActivityName() {
        return "VideoCategoryListActivity";
    }

    class FilterTagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Relies on every child of the strip carrying a VideoFilter tag; the loop unchecks and
            // deactivates all tabs while recording the clicked tab's index.
            VideoFilter filter = (VideoFilter) view.getTag();
            ViewGroup group = (ViewGroup) view.getParent();

            int count = group.getChildCount();
            int select = 0;
            for (int i = 0; i < count; ++i) {
                View childView = group.getChildAt(i);
                VideoFilter tagFilter = (VideoFilter) childView.getTag();
                tagFilter.setChecked(false);
                childView.setActivated(false);
                select = childView.equals(view) ? i : select;
            }
            view.setActivated(true);
            filter.setChecked(true);

            // A type-0 default tab has no filter id, so the selection is emptied; otherwise it
            // becomes the single clicked type.
            if (filter.getType() == 0) {
                Log.i("VideoCategoryListActivity", String.format("select filter %s %d",
                        filter.getName(), filter.getType()));
                selectedFilterIds.clear();
            } else {
                Log.i("VideoCategoryListActivity", String.format("select filter %s %d",
                        filter.getName(), filter.getType()));
                selectedFilterIds.clear();
                selectedFilterIds.add(filter.getType());
            }
            // Tab index equals page index because both come from filterList; the page change then
            // triggers onPageSelected, which re-highlights the tab and scrolls to it.
            viewPager.setCurrentItem(select, true);
        }
    }

    @Override
    public void hide() {
        // Reveals the bottom floating bar through the base activity.
        showBottomFloatingBar();
    }

    @Override
    public void show2() {
    }

    private MilinkActivity.MessageCallback milinkCallback = new MilinkActivity.MessageCallback() {

        @Override
        public void onMessage(String sender) {
            // pagerAdapter is null until loadFilters finishes, so messages arriving earlier change
            // nothing.
            if (pagerAdapter != null) {
                pagerAdapter.setNetworkAvailable(VideoUIUtils.isNetworkConnected(VideoCategoryListActivity.this));
            }
        }
    };
}
