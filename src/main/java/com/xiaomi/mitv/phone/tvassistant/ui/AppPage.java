/*
 * Builds and drives a scrolling app home page made of a banner carousel, a grid of apps installed
 * on the selected device, two recommendation sections and four shortcut buttons. refreshHomePage
 * first binds the section views, then fills everything from JSON cached on disk or bundled as
 * assets, then asks AppStoreClient for fresh banners and recommendations. The network results
 * replace the views and are written back to the same cache files for the next start. The
 * installed-app grid is refreshed separately: isAtBottom starts a background thread that queries
 * the device over HTTP, caches the reply and posts the sorted list back to the UI thread. The
 * usedCounts map is shared by the cache loader, the device fetch and grid clicks, which increment
 * and save it.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.evlerio.util.CloudCrypto;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.video.Video3rdHotActivity;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.tvassistant.ApkFilesListActivity;
import com.xiaomi.mitv.phone.tvassistant.AppBaseActivity;
import com.xiaomi.mitv.phone.tvassistant.AppCategoryListActivity;
import com.xiaomi.mitv.phone.tvassistant.AppManageActivityV2;
import com.xiaomi.mitv.phone.tvassistant.MiboxRCActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.app.AppAllCategoryActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ExpandableGridView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.StrictScrollView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ViewPagerEx;
import com.xiaomi.mitv.phone.tvassistant.util.AppHelper;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppGroup;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPage extends StrictScrollView {
    /**
     * Host activity; click handlers and the device fetch cast it to MilinkActivity or
     * CheckConnectingMilinkActivity, so it must be one of those for those paths to run.
     */
    private Context context;

    private LinearLayout contentLayout;//内容区域
    private ViewPagerEx bannerPager;

    private ExpandableGridView installedAppGrid;

    private List<AppGroup> bannerItems;

    /**
     * Index 0 is the game section and index 1 the app section, assigned by setupGameSection and
     * setupAppSection; fillRecommendGroups pairs list i of a parsed response with entry i here.
     */
    private ViewGroup[] recommendGroups;

    /**
     * Receives the local app-changed broadcast registered in initVelocityTracker and reads
     * recommendGroups, so both entries need to be set by the section setup methods before such a
     * broadcast arrives.
     */
    private BroadcastReceiver localAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.xiaomi.assistant.LOCAL_APP_CHANGED") {
                for (int child = 0; child < recommendGroups.length; child++) {
                    int count = recommendGroups[child].getChildCount();
                    for (int i = 0; i < count; i++) {
                    }
                }

            }
        }
    };

    /**
     * Null until fetchInstalledApps parses a successful device reply; fillRecommendGroups looks
     * recommended apps up in it by app name.
     */
    private Map<String, AppEntry> installedAppMap;
    /**
     * Per-package usage counts, loaded from AppHelper storage, passed to AppEntry.parseAppList
     * when lists are built, and incremented and saved on each grid click.
     */
    private Map<String, Integer> usedCounts;

    public AppPage(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        this.requestDisallowInterceptTouchEvent(true);
        // Tracks the last touch point and returns true only for a near-horizontal move whose
        // current point lies inside the banner pager; every other event returns false.
        setOnInterceptorTouchListener(new InterceptorTouchListener() {
            float downX;
            float downY;

            @Override
            public boolean onInterceptTouch(int action, float curX, float curY, boolean isScroll) {
                boolean retValue = false;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = curX;
                        downY = curY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Squared distance from the reference point; moves under it are ignored,
                        // e.g. dx=1, dy=0 gives 1 and is skipped, while dx=1, dy=1 gives 2 and is
                        // examined.
                        boolean noMove = Math.pow((Math.abs(curX - downX)), 2)
                                + Math.pow((Math.abs(curY - downY)), 2) < 2;
                        if (noMove) {
                            break;
                        } else {
                            if (downX != Integer.MIN_VALUE && downY != Integer.MIN_VALUE) {
                                // Both differences are absolute, so the angle lies between 0 and
                                // pi/2; for dx=30, dy=10 it is atan(0.33) ≈ 0.32 rad, under pi/4 ≈
                                // 0.785, so the move counts as horizontal. A zero dx makes the
                                // float division infinite and the angle pi/2, a vertical move.
                                double slideAngle = Math.atan(Math.abs((curY - downY))
                                        / (Math.abs(curX - downX)));

                                if (slideAngle > -Math.PI / 4 && slideAngle < Math.PI / 4) {
                                    // Breaking here skips the reference update below, so the next
                                    // move is still measured from the earlier point.
                                    if (isInBannerRegion(curX, curY)) {
                                        Log.i("Nan", "inbanner region");
                                        retValue = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Otherwise the reference moves to the current point, so each following
                        // move is judged relative to the previous event rather than the initial
                        // down.
                        downX = curX;
                        downY = curY;
                        break;
                    default:
                        break;
                }
                return retValue;
            }
        });

        this.context = context;
        usedCounts = AppHelper.loadUsedCountMap(context); // the installed-app fetch may end before refreshHomePage

        // The inflated layout must contain the banner pager, shortcuts, installed grid and both
        // recommendation layouts that the later lookups by id expect.
        View.inflate(context, R.layout.app_home_page, this);

        contentLayout = (LinearLayout) findViewById(R.id.app_main_linearlayout);//内容区域
        bannerPager = (ViewPagerEx) contentLayout.findViewById(R.id.banner_viewpagerex);
        setContentView(contentLayout);
        bannerItems = new ArrayList<AppGroup>(3);
        recommendGroups = new ViewGroup[2];
        // Registers the app-changed receiver as soon as the view exists, before it is attached.
        initVelocityTracker();
    }

    /**
     * Registers localAppReceiver with the local broadcast manager for the app-changed action;
     * onAttachedToWindow and onDetachedFromWindow pair it with an unregister.
     */
    private void initVelocityTracker() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.assistant.LOCAL_APP_CHANGED");

        LocalBroadcastManager.getInstance(context).registerReceiver(localAppReceiver, intentFilter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unregistering first drops the registration made in the constructor or an earlier attach,
        // so the receiver is registered once when initVelocityTracker runs again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localAppReceiver);
        initVelocityTracker();
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localAppReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Compares a point with the pager's rectangle on screen, so x and y are treated as screen
     * coordinates. Example: a 1080x400 pager at (0, 300) spans [0, 300)–(1080, 700); the point
     * (500.4, 650.6) rounds to (500, 651) and is inside.
     */
    private boolean isInBannerRegion(float x, float y) {

        int[] location = new int[2];

        bannerPager.getLocationOnScreen(location);

        Rect uiRect = new Rect(location[0], location[1],
                location[0] + bannerPager.getWidth(),
                location[1] + bannerPager.getHeight());

        return uiRect.contains(Math.round(x), Math.round(y));
    }

    /**
     * Order matters: both section setups assign recommendGroups before recycleVelocityTracker and
     * the network callbacks fill them, and cached content is shown first so the network results
     * replace it.
     */
    public void refreshHomePage(AppRequestParams appRequestParams) {
        setupAppSection();
        setupGameSection();
        recycleVelocityTracker();
        requestNetworkData(appRequestParams);
        setupShortcuts();

    }

    /**
     * Turns banner auto-play off; setupBanner is the call that turns it on, with a 4000 ms
     * interval.
     */
    public void isAtTop() {
        if (bannerPager != null) {
            bannerPager.setAutoPlay(
                    false, 0, 0);
        }
    }

    /**
     * Runs fetchInstalledApps on a new thread because it performs blocking HTTP requests; results
     * come back to the UI thread through runOnUiThread.
     */
    public void isAtBottom() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchInstalledApps();
            }
        }).start();
    }

    /**
     * Fills the page from local data with no network calls: installed apps from cached_app.json,
     * banners and recommendations from their cached files or, failing that, from the same-named
     * assets.
     */
    private void recycleVelocityTracker() {

        usedCounts = AppHelper.loadUsedCountMap(context);

        JSONObject content = JsonStorage.readJsonFile(context, "cached_app.json");

        List<AppEntry> hotapps = new ArrayList<AppEntry>(7);
        // With no cached device reply, a fixed list of eight packages stands in for the installed
        // grid; the list size grows past its initial capacity of seven.
        if (content == null) {
            hotapps.add(new AppEntry("com.xiaomi.mitv.settings", "电视设置"));
            hotapps.add(new AppEntry("com.xiaomi.mitv.mediaexplorer", "高清播放器"));
            hotapps.add(new AppEntry("com.xiaomi.mimusic", "网络电台"));
            hotapps.add(new AppEntry("com.evlerio.cloudalbum", "电视相册"));
            hotapps.add(new AppEntry("com.xiaomi.tv.gallery", "时尚画报"));
            hotapps.add(new AppEntry("com.cmcm.cleanmaster.tv", "猎豹清理大师"));
            hotapps.add(new AppEntry("com.xiaomi.mitv.wfd", "无线显示"));
            hotapps.add(new AppEntry("com.xiaomi.mitv.systemui", "通知中心"));
        } else {
            try {
                // On a parse failure the exception is printed and whatever entries were added
                // before it are still shown.
                AppEntry.parseAppList(content, hotapps, usedCounts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (AppEntry entry : hotapps
                ) {
            Log.i("AppCategoryPageV3", "name:" + entry.appName + " packageName:" + entry.packageName + " iconUrl:" +
                    entry.iconUrl + " usedCount:" + entry.usedCount);
        }

        // Rebuilds the grid adapter and click handlers on each call; showInstalledApps then sorts
        // and trims the list.
        setupInstalledApps(hotapps);

        JSONObject bannerContent = JsonStorage.readJsonFile(
                context, "cached_app_banner.json");
        // Falls back to the asset only when the cached file cannot be read, so a downloaded cache
        // takes precedence.
        if (bannerContent == null) {
            bannerContent = JsonStorage.readJsonAsset(context,
                    "cached_app_banner.json");
        }

        if (bannerContent != null) {
            List<AppGroup> list = new ArrayList<AppGroup>();
            try {
                list.addAll(AppJsonParser.parseFeeds(bannerContent.getJSONArray("data").toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty parse leaves the banner pager untouched.
            if (list.size() > 0) {
                setupBanner(list);
            }
        }

        JSONObject appContent = JsonStorage.readJsonFile(
                context, "cached_recommend_app.json");
        if (appContent == null) {
            appContent = JsonStorage.readJsonAsset(context,
                    "cached_recommend_app.json");
        }
        if (appContent != null) {
            try {
                List<List<AppInfo.AppOverview>> list = AppJsonParser
                        .parseOverviewLists(appContent.getJSONArray("data").toString());
                // A non-empty list fills at most as many sections as recommendGroups has; any
                // parse exception skips the sections and leaves them hidden.
                if (list != null && list.size() > 0) {
                    fillRecommendGroups(recommendGroups, list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts two independent requests; each success updates its view and writes the cache file
     * that recycleVelocityTracker reads on the next refresh.
     */
    private void requestNetworkData(AppRequestParams appRequestParams) {
        AppStoreClient client = AppStoreClient.newInstance(getContext(), appRequestParams);
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        client.fetchBanners(new AppStoreClient.Callback2() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onSuccess(Bundle result) {
                if (null == result) {
                } else {
                    List<AppGroup> list = new ArrayList<AppGroup>();
                    list.addAll(AppJsonParser.parseFeeds(result.getString("result")));
                    // Only a non-empty banner list replaces the pager and the cache, so an empty
                    // reply keeps the cached banners.
                    if (list.size() > 0) {
                        setupBanner(list);
                        try {
                            // Wraps the raw array as {"data": [...]}, the shape
                            // recycleVelocityTracker reads back with getJSONArray("data").
                            JSONObject json = new JSONObject();
                            JSONArray array = new JSONArray(result.getString("result"));
                            json.put("data", array);

                            JsonStorage.writeFile(context, "cached_app_banner.json",
                                    json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });

        client.fetchCategories(new AppStoreClient.Callback2() {
            @Override
            public void onError(String message) {
                Log.i("Nan", " onFail" + message);
            }

            @Override
            public void onSuccess(Bundle result) {
                Log.i("Nan", " onSuccess" + result);
                if (null == result) {
                } else {
                    // Same flow as banners: fill sections only for a non-empty list, then cache it
                    // under the "data" key.
                    List<List<AppInfo.AppOverview>> list =
                            AppJsonParser.parseOverviewLists(result.getString("result"));
                    if (list != null && list.size() > 0) {
                        fillRecommendGroups(recommendGroups, list);
                        try {
                            JSONObject json = new JSONObject();
                            JSONArray array = new JSONArray(result.getString("result"));
                            json.put("data", array);

                            JsonStorage.writeFile(context, "cached_recommend_app.json",
                                    json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the pager's pages with one per banner; the listener closes over this banners list,
     * so positions index into the list passed here.
     */
    private void setupBanner(final List<AppGroup> banners) {


        int bannerIndicatorSize = getResources().getDimensionPixelSize(
                R.dimen.margin_9);
        int bannerIndicatorBottomMargin = (int) context.getResources().getDimension(
                R.dimen.video_home_page_banner_focuspoint_bottom_margin);

        final ViewPagerEx.BannerIndicatorStyle bannerIndicatorStyle = new ViewPagerEx.BannerIndicatorStyle(
                R.drawable.splash_screen_point_selector,
                bannerIndicatorSize,
                bannerIndicatorBottomMargin);

        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        if (banners.size() > 0) {
            bannerPager.setBanners(banners.size(), bannerIndicatorStyle,
                    new ViewPagerEx.BannerPageListener() {
                        @Override
                        public void onBannerPageChanged(int position) {

                        }

                        @Override
                        public void loadBannerImage(int position, ImageView imageView) {
                            // The image URL is taken from the label of the group's first tag.
                            ImageLoader.getInstance().displayImage(banners.get(position).getTag(0).getLabel(), imageView,
                                    options);
                        }

                        @Override
                        public void onBannerClick(int position) {
                            AppGroup group = banners.get(position);
                            // A group with detail opens the app detail page; otherwise a group
                            // with a category opens that category list; a group with neither does
                            // nothing on click.
                            if (group.getDetail() != null) {
                                AppBaseActivity.openAppDetail((MilinkActivity) context, AssistantStatistics.AppEntry.BANNER,
                                        group.getDetail().getOverview());
                                AssistantStatistics.getInstance(context).reportClickExtra("App_Home_Banner",
                                        group.getDetail().getOverview().getPackageName());
                            } else if (group.getCategory() != null) {
                                Intent intent = new Intent(context, AppCategoryListActivity.class);
                                intent.putExtra("category_id", group.getCategory().getPriority());
                                intent.putExtra("category_name", group.getCategory().getTitle());
                                intent.putExtra("category_from", 3);
                                context.startActivity(intent);
                                AssistantStatistics.getInstance(context).reportClickExtra("App_Home_Banner", group.getCategory().getTitle());
                            }
                        }

                    });
            // Restarts auto-play with a 4000 ms interval and reveals the pager, which may be
            // hidden until banner data arrives.
            bannerPager.setAutoPlay(true, 0, 4000);
            bannerPager.setVisibility(VISIBLE);
        }
    }

    /**
     * One listener serves the four shortcut views and branches on the clicked view's id; each
     * branch also reports its own statistics event.
     */
    private void setupShortcuts() {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                int id = view.getId();
                if (id == R.id.app_short_cut_latest) {

                    intent = new Intent(context, AppCategoryListActivity.class);
                    // Latest and rank share category id 90 and differ by category_from (4 versus
                    // 5) and the displayed name.
                    intent.putExtra("category_id", 90);
                    intent.putExtra("category_name", context.getResources().getString(R.string.app_lastest));
                    intent.putExtra("category_from", 4);
                    intent.putExtra("category_showbtn", false);
                    AssistantStatistics.getInstance(context).reportClick("App_Home_Lastest");
                } else if (id == R.id.app_short_cut_rank) {

                    intent = new Intent(context, AppCategoryListActivity.class);
                    intent.putExtra("category_id", 90);
                    intent.putExtra("category_name", context.getResources().getString(R.string.app_rank));
                    intent.putExtra("category_from", 5);
                    intent.putExtra("category_showbtn", false);
                    AssistantStatistics.getInstance(context).reportClick("App_Home_Rank");
                } else if (id == R.id.app_short_cut_local) {

                    intent = new Intent(context, ApkFilesListActivity.class);
                    AssistantStatistics.getInstance(context).reportClick("App_Home_Local");
                } else if (id == R.id.app_short_cut_sort) {

                    intent = new Intent(context, AppAllCategoryActivity.class);
                    AssistantStatistics.getInstance(context).reportClick("App_Home_AllCategory");
                }

                context.startActivity(intent);
            }
        };


        int[] shortCutIds = {
                R.id.app_short_cut_latest,
                R.id.app_short_cut_rank,
                R.id.app_short_cut_local,
                R.id.app_short_cut_sort,
        };

        ViewGroup shortLayout = (ViewGroup) findViewById(R.id.shortcut_layout);
        for (int id : shortCutIds) {
            View shortCut = shortLayout.findViewById(id);
            shortCut.setOnClickListener(clickListener);
        }

    }

    /**
     * Upper bound on installed-app tiles shown in the grid.
     */
    private static final int INSTALLED_APP_MAX_NUM = 8;

    /**
     * Creates a fresh adapter on the grid, wires the manage button and item clicks, and shows the
     * given list.
     */
    private void setupInstalledApps(List<AppEntry> appList) {

        installedAppGrid = (ExpandableGridView) findViewById(R.id.installed_app_gridview);

        InstalledAppAdapter installedAppAdapter = new InstalledAppAdapter(context);

        installedAppGrid.setAdapter(installedAppAdapter);

        findViewById(R.id.installed_app_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AppManageActivityV2.class);
                context.startActivity(intent);
            }
        });
        showInstalledApps(appList);

        installedAppGrid.setOnItemClickListener(new InstalledItemClickListener());
    }

    /**
     * Sorts the caller's list in place by AppEntry's own ordering, then shows a subList view of at
     * most eight; for 12 entries the first 8 after sorting are shown.
     */
    private void showInstalledApps(List<AppEntry> apps) {
        Collections.sort(apps);
        ((InstalledAppAdapter) installedAppGrid.getAdapter()).setItems(
                apps.subList(0, Math.min(INSTALLED_APP_MAX_NUM, apps.size())));
        TextView title = (TextView) findViewById(R.id.install_app_title);
        title.setText(getResources().getString(R.string.app_installed_title, apps.size() + 1));
    }

    /**
     * Binds recommendGroups[0] to the game layout, hidden until fillRecommendGroups fills it.
     */
    private void setupGameSection() {
        recommendGroups[0] = (ViewGroup) findViewById(R.id.recommend_game_layout);
        recommendGroups[0].setVisibility(View.GONE);
        TextView title = (TextView) recommendGroups[0].findViewById(R.id.section_title);
        title.setText(context.getString(R.string.app_home_game_title));
        TextView button = (TextView) recommendGroups[0].findViewById(R.id.section_button);
        button.setText(context.getString(R.string.app_game_more_install));
        // The tag stores the string resource id that MoreClickListener switches on and resolves
        // for its statistics label.
        button.setTag(R.string.app_game_more_install);
        button.setOnClickListener(new MoreClickListener());
    }

    /**
     * Binds recommendGroups[1] to the app layout, hidden until fillRecommendGroups fills it, with
     * the resource id for the app "more" button as tag.
     */
    private void setupAppSection() {
        recommendGroups[1] = (ViewGroup) findViewById(R.id.recommend_app_layout);
        recommendGroups[1].setVisibility(View.GONE);
        TextView title = (TextView) recommendGroups[1].findViewById(R.id.section_title);
        title.setText(context.getString(R.string.app_home_app_title));
        TextView button = (TextView) recommendGroups[1].findViewById(R.id.section_button);
        button.setText(context.getString(R.string.app_app_more_install));
        button.setTag(R.string.app_app_more_install);
        button.setOnClickListener(new MoreClickListener());
    }

    /**
     * Rebuilds each section's item views from the matching list, marks apps found in
     * installedAppMap, and makes the section visible.
     */
    private void fillRecommendGroups(ViewGroup[] groupViews, List<List<AppInfo.AppOverview>> appLists) {
        // The loop stops at the shorter of the two arrays; with two groups and three lists only
        // the first two lists are used, with one list only the game section is filled.
        for (int i = 0; groupViews != null && i < groupViews.length &&
                appLists != null && i < appLists.size(); i++) {
            RecommendAppAdapter adapter = new RecommendAppAdapter(context, new AppCtrlClickListener());
            adapter.setItems(appLists.get(i));
            int count = groupViews[i].getChildCount();
            // Keeps the first two children and the last, dropping everything between: with 10
            // children, 7 views from index 2 go and the old index 9 remains. Sections with three
            // or fewer children are left as they are.
            if (count > 3) {
                groupViews[i].removeViews(2, count - 3);
            }
            for (int j = 0; j < adapter.getCount(); j++) {
                AppInfo.AppOverview app = adapter.getItem(j);
                AppEntry entry = null;
                // Before the first successful device fetch the map is null and no app is marked
                // installed.
                if (installedAppMap != null) {
                    entry = installedAppMap.get(app.getName());
                }
                if (entry != null) {
                    app.setInstalls(2);
                    app.setSdkVersion(12);
                }
                View v = adapter.getView(j, null, groupViews[i]);
                // Inserting at j+2 places items in order after the two kept leading children and
                // before the kept trailing one.
                groupViews[i].addView(v, j + 2);
            }
            groupViews[i].setVisibility(VISIBLE);
        }
    }

    /**
     * Wraps each AppListItemView in a FrameLayout whose tag is the item view, which the frame's
     * click handler reads to open the bound app's detail.
     */
    private class RecommendAppAdapter extends ListDataAdapter<AppInfo.AppOverview> {

        private AppListItemView.OnAppCtrlBtnClickListener ctrlListener;

        public RecommendAppAdapter(Context context, AppListItemView.OnAppCtrlBtnClickListener listener) {
            super(context);
            this.ctrlListener = listener;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Log.d("AppCategoryPageV3", "get view");
            AppInfo.AppOverview data = getItem(position);
            AppListItemView contentView;
            if (view == null) {
                FrameLayout v = new FrameLayout(getContext());

                contentView = new AppListItemView(getContext());
                if (ctrlListener != null) {
                    contentView.setOnAppCtrlBtnClickListener(ctrlListener);
                }

                // The handler reads the frame's tag instead of capturing data, so a reused frame
                // opens whatever app it was last bound to.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("AppCategoryPageV3", "on click");
                        AppListItemView itemData = (AppListItemView) view.getTag();
                        AppBaseActivity.openAppDetail((MilinkActivity) context, AssistantStatistics.AppEntry.HOME, itemData.getData());
                    }
                });
                v.addView(contentView);
                v.setTag(contentView);
                view = v;
            } else {
                // A reused view is expected to be a frame built above, carrying its
                // AppListItemView as tag; fillRecommendGroups always passes null, so it takes the
                // create branch.
                view = (FrameLayout) view;
                contentView = (AppListItemView) view.getTag();
            }

            contentView.bindData(data);

            return view;
        }
    }

    /**
     * Inflates a new tile on every call without reusing the given view, and tags it with its
     * AppEntry.
     */
    private class InstalledAppAdapter extends ListDataAdapter<AppEntry> {
        final DisplayImageOptions imageOptions;

        {
            // Icons scale exactly, use the loading drawable while loading, for an empty URL and on
            // failure, and are drawn with 20 px rounded corners.
            imageOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageOnLoading(R.drawable.cover_loading)
                    .showImageForEmptyUri(R.drawable.cover_loading)
                    .showImageOnFail(R.drawable.cover_loading)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        public InstalledAppAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AppEntry data = getItem(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.app_home_installed_item, null);

            TextView name = (TextView) view.findViewById(R.id.app_installed_name);
            ImageView iq = (ImageView) view.findViewById(R.id.app_installed_icon);

            name.setText(data.appName);
            // A bundled icon for the package takes precedence over loading iconUrl.
            if (AppIcons.hasIcon(data.packageName)) {
                iq.setImageResource(AppIcons.getIcon(data.packageName));
            } else {
                Log.i("AppCategoryPageV3", "iconUrl:" + data.iconUrl);
                ImageLoader.getInstance().displayImage(data.iconUrl, iq, imageOptions);
            }
            view.setTag(data);

            return view;
        }
    }

    /**
     * Handles a tap on an installed-app tile: without a connection it only shows the floating bar;
     * with one it opens the app on the device and records the use.
     */
    private class InstalledItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            CheckConnectingMilinkActivity milinkActivity = (CheckConnectingMilinkActivity) context;
            if (!milinkActivity.isDeviceConnected()) {
                milinkActivity.showBottomFloatingBar();
            } else {
                AppEntry entry = ((InstalledAppAdapter) adapterView.getAdapter()).getItem(position);
                // Raises the in-memory count on the entry, separately from the persisted
                // usedCounts map updated at the end.
                entry.usedCount++;
                Log.i("Nan", entry.packageName + " :" + entry.usedCount);
                String pageAlias = AppIcons.getPackageAlias(entry.packageName);
                // Five package aliases open a phone-side activity instead of the remote control;
                // "tvmore" additionally asks the device to open a fixed package, and the others
                // pass the package name to Video3rdHotActivity.
                if (pageAlias.equalsIgnoreCase("vst") || pageAlias.equalsIgnoreCase("tvmore") ||
                        pageAlias.equalsIgnoreCase("tuzv") || pageAlias.equalsIgnoreCase("moli") ||
                        pageAlias.equalsIgnoreCase("tvapk")) {
                    if (pageAlias.equalsIgnoreCase("tvmore")) {
                        milinkActivity.getUdtManager().getMethodInvoker().openApp(null, "com.moretv.android");
                        context.startActivity(new Intent(context, TVMoreActivity.class));
                    } else {
                        Intent vstIntent = new Intent(context, Video3rdHotActivity.class);
                        vstIntent.putExtra("pkgName", entry.packageName);
                        context.startActivity(vstIntent);
                    }
                } else {
                    // Any other app opens the remote-control screen and asks the device to open
                    // the tapped package; the callback only logs success.
                    Intent intent = new Intent(context, MiboxRCActivity.class);
                    context.startActivity(intent);
                    milinkActivity.getUdtManager().getMethodInvoker().openApp(new UDTClientManagerImpl.UDTCallBack() {
                        @Override
                        public void onSuccess(JSONObject response, byte[] buffer) {
                            Log.i("AppCategoryPageV3", "openApp on success,object:" +
                                    response + ",packagename :");
                        }

                        @Override
                        public void onFailed(JSONObject response, String message) {
                        }

                        @Override
                        public void onProgressUpdate(int downedsize, int totalsize) {

                        }
                    }
                            , entry.packageName, false, null);
                }

                AssistantStatistics.getInstance(context).
                        reportClickExtra("App_InstalledApp", entry.appName);
                // Saving after each increment makes the new count available to the next load
                // through AppHelper.loadUsedCountMap.
                AppHelper.incrementUsedCount(usedCounts, entry.packageName);
                AppHelper.saveUsedCountMap(context, usedCounts);
            }
        }


    }


    /**
     * Passes recommendation button clicks to AppHelper.handleAppButtonAction with the home entry
     * point, then reports the package name.
     */
    private class AppCtrlClickListener implements AppListItemView.OnAppCtrlBtnClickListener {
        @Override
        public void onCtrlButtonClick(AppListItemView item, AppInfo.AppOverview data, int state, boolean updateavailable) {
            AppHelper.handleAppButtonAction((CheckConnectingMilinkActivity) context, item, data, null,
                    state, updateavailable, AssistantStatistics.AppEntry.HOME);

            AssistantStatistics.getInstance(context).reportClickExtra("App_AppGameItem", data.getPackageName());
        }
    }

    ;

    /**
     * Opens the full category list for the section whose button was tapped, chosen by the resource
     * id stored in the button's tag.
     */
    private class MoreClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag is the Integer set in setupGameSection or setupAppSection.
            int tag = ((Integer) view.getTag()).intValue();

            Intent intent = null;
            if (tag == R.string.app_app_more_install) {
                intent = new Intent(context, AppCategoryListActivity.class);
                intent.putExtra("category_id", 0);
                intent.putExtra("category_name", context.getString(R.string.app_home_all_app_title));
                intent.putExtra("category_from", 2);
                intent.putExtra("category_showbtn", false);
            } else if (tag == R.string.app_game_more_install) {
                intent = new Intent(context, AppCategoryListActivity.class);
                intent.putExtra("category_id", 56);
                intent.putExtra("category_name", context.getString(R.string.app_home_all_game_title));
                intent.putExtra("category_from", 2);
                intent.putExtra("category_showbtn", false);
            }
            AssistantStatistics.getInstance(context).reportClickExtra("App_MoreGameAPP", context.getString(tag));
            context.startActivity(intent);
        }
    }

    /**
     * Queries the selected device for its installed apps and, on success, updates installedAppMap,
     * rewrites cached_app.json and posts the new list to the grid. Without a selected device or
     * address it does nothing.
     */
    private void fetchInstalledApps() {
        Log.i("nan", "loadInstalledAppInfo");
        ParcelDeviceData device = ((MilinkActivity) context).getSelectedDevice();
        if (device != null && device.address != null) {
            String urlFormat = "http://%s:6095/controller?action=getinstalledapp&count=999&changeIcon=1";
            String url = String.format(urlFormat, device.address);

            JSONObject response = null;
            int count = 0;
            // Up to three attempts; the loop stops at the first non-null reply, e.g. null, null,
            // reply stops after the third call.
            do {
                response = CloudCrypto.fetchJson(url);
                ++count;
            } while (response == null && count < 3);

            final List<AppEntry> hotapps = new ArrayList<AppEntry>(INSTALLED_APP_MAX_NUM);
            if (response != null) {
                // Only a reply whose status is 0 is used; a missing status counts as -1 and the
                // reply is ignored.
                if (response.optInt("status", -1) == 0) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // Parsing fills hotapps and returns the map; the cache is written only if
                        // parsing did not throw.
                        installedAppMap = AppEntry.parseAppList(data, hotapps, usedCounts);
                        JsonStorage.writeFile(context, "cached_app.json", data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The grid is changed on the UI thread, and only when the parse produced at
                    // least one entry.
                    if (hotapps.size() > 0) {
                        ((MilinkActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInstalledApps(hotapps);
                            }
                        });
                    }
                }
            }
        }
    }
}
