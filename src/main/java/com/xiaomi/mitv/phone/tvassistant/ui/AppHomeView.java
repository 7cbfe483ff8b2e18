/*
 * Builds the app home page as a vertically scrolling view with a banner pager, two recommended
 * sections (games and apps), a grid of at most eight apps on the TV, and four shortcut buttons.
 * bindData drives the setup: it wires the two section containers, fills every part from local JSON
 * caches or bundled assets, then requests fresh banners and categories from the app store client.
 * Successful requests replace the shown data and write it back to the same cache files. A touch
 * interceptor claims mostly horizontal moves inside the banner so the pager can swipe while the
 * page scrolls vertically, and installed-app clicks update a persisted per-package usage count.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.Video3rdHotActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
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
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppOverview;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fill methods and callbacks read recommendGroups, bannerPager and installedAppGrid, so
 * bindData must run its setup steps before any data is applied.
 */
public class AppHomeView extends StrictScrollView {

    /**
     * Shows the banner images; its on-screen bounds also decide which horizontal drags the
     * interceptor claims.
     */
    private ViewPagerEx bannerPager;
    private List<AppGroup> bannerItems;
    /**
     * Two section containers: index 0 is the game section and index 1 the app section, matching
     * the order of the lists handed to fillRecommendGroups.
     */
    private ViewGroup[] recommendGroups;
    private Context context;
    private ExpandableGridView installedAppGrid;
    private LinearLayout mainLayout;
    /**
     * Looked up in fillRecommendGroups; while it is null no recommended app is marked.
     */
    private Map<String, AppEntry> installedAppsByPackage;
    /**
     * Package-to-count map loaded by loadCachedData; each installed-app click made while a device
     * is connected increments it and saves it back.
     */
    private Map<String, Integer> appUsedCounts;
    /**
     * Prevents a second registration, since both the constructor and onAttachedToWindow call
     * registerLocalAppReceiver.
     */
    private boolean localAppReceiverRegistered;
    
    /**
     * Registered on the in-process LocalBroadcastManager and reacts only to the local-app-changed
     * action, walking the children of both recommend groups.
     */
    private BroadcastReceiver localAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.xiaomi.assistant.LOCAL_APP_CHANGED") {
                for (int i=0; i < recommendGroups.length; i++) {
                    ViewGroup child = recommendGroups[i];
                    int count = child.getChildCount();
                    for (int j=0; j < count; j++) {
                    }
                }
            }
        }
    };

    /**
     * Sets up touch handling, inflates the page layout into this view and registers the receiver;
     * no data is loaded until bindData is called.
     */
    public AppHomeView(final Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        requestDisallowInterceptTouchEvent(true);
        setOnInterceptorTouchListener(new InterceptorTouchListener() {

            // Reference point for the next move; updated on DOWN and after each move that is not
            // claimed.
            float mPreX;
            float mPreY;

            @Override
            public boolean onInterceptTouch(int action, float eventX, float eventY, boolean eventBelongToChild) {
                //只有更倾向水平方向的左右滑动时,才当做位于广告item条滑动处理
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mPreX = eventX;
                        mPreY = eventY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Squared distance between the current and reference points; no square
                        // root is taken, so the threshold of 2 below means less than about 1.41
                        // pixels. For example a move of 1 in x and 1 in y gives exactly 2 and is
                        // judged.
                        double distance = Math.pow(Math.abs(eventX - mPreX), 2) + Math.pow(Math.abs(eventY - mPreY), 2);
                        // 两次Touch点的位置相差过小, 不作处理.
                        if (distance < 2) {
                            break;
                        }
                        // If either reference coordinate equals Integer.MIN_VALUE, the current
                        // point becomes the reference and this move is not judged.
                        if (mPreX == Integer.MIN_VALUE || mPreY == Integer.MIN_VALUE) {
                            mPreX = eventX;
                            mPreY = eventY;
                            break;
                        }
                        // Both differences are absolute, so the angle lies between 0 and pi/2 and
                        // is below pi/4 exactly when the horizontal change exceeds the vertical
                        // one. Example: dx 10 and dy 4 give atan(0.4), about 0.38, which counts as
                        // horizontal. A purely vertical move divides by zero, giving infinity and
                        // an angle of pi/2.
                        double angle = Math.atan(Math.abs(eventY - mPreY) / Math.abs(eventX - mPreX));
                        if (angle > -Math.PI / 4 && angle < Math.PI / 4 && isInBannerRegion(eventX, eventY)) {
                            Log.i("Nan", "inbanner region");
                            // The reference point is not updated here, so later moves are still
                            // measured from the last unclaimed point.
                            return true;
                        }
                        mPreX = eventX;
                        mPreY = eventY;
                        break;
                }

                // DOWN events, tiny moves, mostly vertical moves and moves outside the banner are
                // all left unclaimed.
                return false;
            }
        });

        this.context = context;
        // Inflated with this view as parent, so the lookups below search the new children.
        View.inflate(context, R.layout.app_home_page, this);
        mainLayout = (LinearLayout) findViewById(R.id.app_main_linearlayout);
        bannerPager = (ViewPagerEx) mainLayout.findViewById(R.id.banner_viewpagerex);
        setContentView(mainLayout);
        
        bannerItems = new ArrayList<AppGroup>(3);
        // Exactly two slots, filled by setupGameSection and setupAppSection.
        recommendGroups = new ViewGroup[2];

        registerLocalAppReceiver();
    }

    /**
     * The flag makes repeated calls do nothing until onDetachedFromWindow unregisters and clears
     * it.
     */
    private void registerLocalAppReceiver() {
        if (localAppReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.assistant.LOCAL_APP_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(localAppReceiver, filter);
        localAppReceiverRegistered = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again when the view returns to a window after a detach; if the constructor's
        // registration is still active the flag makes this a no-op.
        registerLocalAppReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (localAppReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localAppReceiver);
            localAppReceiverRegistered = false;
        }
    }

    /**
     * Builds the pager's rectangle in screen coordinates from getLocationOnScreen, so the event
     * point is compared as a screen point after rounding. Example: a pager at (0, 200) sized 1080
     * by 400 gives (0, 200, 1080, 600); Rect.contains excludes the right and bottom edges, so a
     * point rounding to y 600 is outside.
     */
    private boolean isInBannerRegion(float eventX, float eventY) {
        boolean result = false;
        int[] pos = new int[2];
        bannerPager.getLocationOnScreen(pos);
        Rect rect = new Rect(pos[0], pos[1], pos[0] + bannerPager.getWidth(), pos[1] + bannerPager.getHeight());
        result = rect.contains(Math.round(eventX), Math.round(eventY));
        return result;
    }

    /**
     * Section setup must come before loadCachedData, which may call fillRecommendGroups on
     * recommendGroups. Cached data is shown before the remote requests are made, so any network
     * result applied afterwards overwrites it.
     */
    public void bindData(AppRequestParams params) {
        setupAppSection();
        setupGameSection();
        loadCachedData();
        fetchRemoteData(params);
        setupShortcuts();
    }
    
    /**
     * Stops the banner rotation turned on by setupBanner; does nothing if the pager is missing.
     */
    public void pauseBannerAutoPlay() {
        if(bannerPager != null) {
            bannerPager.setAutoPlay(false, 0, 0);
        }
    }

    /**
     * Loads the usage counts first because parseAppList takes them, then fills the installed grid
     * from cached_app.json or, when that file is absent, from eight built-in entries. Banners and
     * recommendations read their cache file first and fall back to a bundled asset of the same
     * name.
     */
    private void loadCachedData() {
        appUsedCounts = AppHelper.loadUsedCountMap(context);
        JSONObject appCache = JsonStorage.readJsonFile(context, "cached_app.json");
        ArrayList<AppEntry> apps = new ArrayList<>(7);
        if (appCache == null) {
            apps.add(new AppEntry("com.xiaomi.mitv.settings", "电视设置"));
            apps.add(new AppEntry("com.xiaomi.mitv.mediaexplorer", "高清播放器"));
            apps.add(new AppEntry("com.xiaomi.mimusic", "网络电台"));
            apps.add(new AppEntry("com.evlerio.cloudalbum", "电视相册"));
            apps.add(new AppEntry("com.xiaomi.tv.gallery", "时尚画报"));
            apps.add(new AppEntry("com.cmcm.cleanmaster.tv", "猎豹清理大师"));
            apps.add(new AppEntry("com.xiaomi.mitv.wfd", "无线显示"));
            apps.add(new AppEntry("com.xiaomi.mitv.systemui", "通知中心"));
        } else {
            try {
                // A parse failure is only logged; entries added before the failure stay in the
                // list and are still shown.
                AppEntry.parseAppList(appCache, apps, appUsedCounts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(AppEntry entry: apps) {
            Log.i("AppCategoryPageV3", "name:" + entry.appName + " packageName:" + entry.packageName + " iconUrl:" + entry.iconUrl + " usedCount:" + entry.usedCount);
        }
        // Also creates the grid adapter and its listeners, so it must run before anything calls
        // updateInstalledGrid.
        setupInstalledGrid(apps);
        
        JSONObject bannerCache = JsonStorage.readJsonFile(context, "cached_app_banner.json");
        if(bannerCache == null) {
            bannerCache = JsonStorage.readJsonAsset(context, "cached_app_banner.json");
        }
        if (bannerCache != null) {
            List<AppGroup> list = new ArrayList<>();
            JSONArray array;
            try {
                array = bannerCache.getJSONArray("data");
                // Both the file and the asset hold the feed array under the key data, the same
                // shape that fetchRemoteData writes back.
                list.addAll(AppJsonParser.parseFeeds(array.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty or unparsable feed leaves the current banner untouched.
            if (list.size() > 0) {
                setupBanner(list);
            }
        }
        JSONObject recommendAppCache = JsonStorage.readJsonFile(context, "cached_recommend_app.json");
        if(recommendAppCache == null) {
            recommendAppCache = JsonStorage.readJsonAsset(context, "cached_recommend_app.json");
        }
        if (recommendAppCache != null) {
            JSONArray data;
            try {
                data = recommendAppCache.getJSONArray("data");
                List<List<AppOverview>> lists = AppJsonParser.parseOverviewLists(data.toString());
                // A null or empty result leaves both sections hidden, as setup left them.
                if(lists != null && lists.size() > 0) {
                    fillRecommendGroups(recommendGroups, lists);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }            
        }
        
    }

    /**
     * Makes two independent requests. Each success handler replaces its part of the page, then
     * rewrites the cache file that loadCachedData reads, wrapping the result array under data.
     * Neither error handler changes anything on screen.
     */
    private void fetchRemoteData(AppRequestParams params) {
        AppStoreClient client = AppStoreClient.newInstance(getContext(), params);
        new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();
        client.fetchBanners(new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle data) {
                if (data != null) {
                    List<AppGroup> list = new ArrayList<>();
                    // The result string is parsed once for display and again into a JSONArray for
                    // caching; the cache is written only when at least one banner was parsed.
                    list.addAll(AppJsonParser.parseFeeds(data.getString("result")));
                    if (list.size() > 0) {
                        setupBanner(list);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("data", new JSONArray(data.getString("result")));
                            JsonStorage.writeFile(context, "cached_app_banner.json", json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {

            }
        });

        client.fetchCategories(new AppStoreClient.Callback2() {

            @Override
            public void onSuccess(Bundle data) {
                Log.i("Nan", " onSuccess" + data);
                if (data != null) {
                    // The outer list is positional: its first entry fills the game section and its
                    // second the app section.
                    List<List<AppInfo.AppOverview>> list = AppJsonParser.parseOverviewLists(data.getString("result"));
                    if (list != null && list.size() > 0) {
                        fillRecommendGroups(recommendGroups, list);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("data", new JSONArray(data.getString("result")));
                            JsonStorage.writeFile(context, "cached_recommend_app.json", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(String args0) {
                Log.i("Nan", " onFail" + args0);

            }
        });
    }
    
    /**
     * Replaces the pager's pages with one per group and turns on auto play; an empty list changes
     * nothing. The listener captures this list, so a later call with new data swaps both the
     * images and the click targets.
     */
    private void setupBanner(final List<AppGroup> list) {
        int indicatorMargin = getResources().getDimensionPixelSize(R.dimen.margin_9);
        int bottomMargin = (int) context.getResources().getDimension(R.dimen.video_home_page_banner_focuspoint_bottom_margin);
        ViewPagerEx.BannerIndicatorStyle indicatorStyle = new ViewPagerEx.BannerIndicatorStyle(R.drawable.splash_screen_point_selector, indicatorMargin, bottomMargin);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .cacheInMemory(true).cacheOnDisk(true).build();
        if (list.size() > 0) {
            bannerPager.setBanners(list.size(), indicatorStyle, new ViewPagerEx.BannerPageListener() {

                @Override
                public void loadBannerImage(int position, ImageView imageView) {
                    // Each page's image URL is the label of its group's first tag.
                    ImageLoader.getInstance().displayImage(list.get(position).getTag(0).getLabel(), imageView, options);               
                }

                @Override
                public void onBannerClick(int position) {

                    // A group with a detail opens that app's detail page; otherwise a group with a
                    // category opens its category list with source 3; a group with neither does
                    // nothing.
                    AppGroup group = list.get(position);

                    if (group.getDetail() != null) {
                        AppBaseActivity.openAppDetail(
                                (MilinkActivity) context, 
                                AssistantStatistics.AppEntry.BANNER, group.getDetail().getOverview());
                      AssistantStatistics.getInstance(context).reportClickExtra("App_Home_Banner", group.getDetail().getOverview().getPackageName());
                    } else if (group.getCategory() != null) {
                        Intent intent = new Intent(context, AppCategoryListActivity.class);
                        intent.putExtra("category_id", group.getCategory().getPriority());
                        intent.putExtra("category_name", group.getCategory().getTitle());
                        intent.putExtra("category_from", 3);
                        context.startActivity(intent);
                        AssistantStatistics.getInstance(context).reportClickExtra("App_Home_Banner", group.getCategory().getTitle());
                    }
                }

                @Override
                public void onBannerPageChanged(int position) {

                }
            });
            // Auto play is turned on with arguments 0 and 4000; pauseBannerAutoPlay turns it off.
            bannerPager.setAutoPlay(true, 0, 4000);
            bannerPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves all four buttons and picks the target by view id. Latest and rank both
     * open category 90 with category_showbtn false and differ only in title and source, 4 or 5.
     * Local opens the APK file list and sort opens all categories.
     */
    private void setupShortcuts() {
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = null;
                int id = v.getId();
                if (id == R.id.app_short_cut_latest) {
                    intent = new Intent(context, AppCategoryListActivity.class);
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

        int[] ids = new int[] {
                R.id.app_short_cut_latest,
                R.id.app_short_cut_rank,
                R.id.app_short_cut_local,
                R.id.app_short_cut_sort 
        };
        // Each button is looked up inside the shortcut container, so all four ids must exist
        // there.
        ViewGroup rootViewGroup = (ViewGroup)findViewById(R.id.shortcut_layout);
        for (int id : ids) {
            View btn = rootViewGroup.findViewById(id);
            btn.setOnClickListener(listener);
        }
    }

    /**
     * Creates a fresh adapter, wires the manage button to AppManageActivityV2, and fills the grid
     * through updateInstalledGrid.
     */
    private void setupInstalledGrid(List<AppEntry> installedApps) {
        installedAppGrid = (ExpandableGridView) findViewById(R.id.installed_app_gridview);
        InstalledAppAdapter adapter = new InstalledAppAdapter(context);
        installedAppGrid.setAdapter(adapter);
        findViewById(R.id.installed_app_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AppManageActivityV2.class);
                context.startActivity(intent);
            }
        });
        updateInstalledGrid(installedApps);
        installedAppGrid.setOnItemClickListener(new InstalledItemClickListener());
    }

    /**
     * Sorts the given list in place by AppEntry's own ordering and shows at most the first eight.
     * Example: with 10 entries, 8 are shown and the title string is formatted with 11, the list
     * size plus one.
     */
    private void updateInstalledGrid(List<AppEntry> apps) {
        Collections.sort(apps);
        InstalledAppAdapter adapter = (InstalledAppAdapter) installedAppGrid.getAdapter();
        adapter.setItems(apps.subList(0, Math.min(8, apps.size())));
        TextView titleView = (TextView)findViewById(R.id.install_app_title);
        titleView.setText(getResources().getString(R.string.app_installed_title, apps.size() + 1));
    }

    /**
     * Without a connected device it shows the bottom floating bar and stops, so neither count
     * changes. Otherwise it opens the app on the TV or a companion screen chosen by package alias,
     * reports the click, and bumps both the entry's in-memory count and the persisted map. The
     * grid is not re-sorted here.
     */
    private class InstalledItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The hosting context must be a CheckConnectingMilinkActivity, or this cast throws.
            final CheckConnectingMilinkActivity activity = (CheckConnectingMilinkActivity) context;
            if(!activity.isDeviceConnected()){
                activity.showBottomFloatingBar();
                return;
            }
            AppEntry entry = ((InstalledAppAdapter) parent.getAdapter()).getItem(position);
            entry.usedCount ++;
            Log.i("Nan", entry.packageName + " :" + entry.usedCount);
            String pkgAlias = AppIcons.getPackageAlias(entry.packageName);
            // An alias outside the five listed opens the remote-control screen and asks the TV to
            // launch the package. tvmore launches a fixed package and opens TVMoreActivity. The
            // other three aliases open Video3rdHotActivity with the package name.
            if(!pkgAlias.equalsIgnoreCase("vst") && !pkgAlias.equalsIgnoreCase("tvmore") && !pkgAlias.equalsIgnoreCase("tuzv") && !pkgAlias.equalsIgnoreCase("moli") && !pkgAlias.equalsIgnoreCase("tvapk")){
                Intent rcintent = new Intent(context, MiboxRCActivity.class);
                context.startActivity(rcintent);  
                UDTClientManagerImpl.UDTCallBack cb = new UDTClientManagerImpl.UDTCallBack(){
                    @Override
                    public void onSuccess(JSONObject jsonObject, byte[] data) {
                        Log.i("AppCategoryPageV3", "openApp on success,object:" + jsonObject + ",packagename :");
    
                    }
    
                    @Override
                    public void onProgressUpdate(int i, int j) {
    
                    }
    
                    @Override
                    public void onFailed(JSONObject arg0, String arg1) {
    
                    }
                };
                activity.getUdtManager().getMethodInvoker().openApp(cb, entry.packageName, false, null);

            } else if(pkgAlias.equalsIgnoreCase("tvmore")) {
                activity.getUdtManager().getMethodInvoker().openApp(null, "com.moretv.android");
                Intent intent = new Intent(context, TVMoreActivity.class);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, Video3rdHotActivity.class);
                intent.putExtra("pkgName", entry.packageName);
                context.startActivity(intent);
            }
            AssistantStatistics.getInstance(context).reportClickExtra("App_InstalledApp", entry.appName);
            
            // Saved after every such click, so the counts persist and feed the next
            // loadCachedData.
            AppHelper.incrementUsedCount(appUsedCounts, entry.packageName);
            AppHelper.saveUsedCountMap(context, appUsedCounts);
        }
    }

    /**
     * The button's tag holds the string resource id set during section setup. It chooses the
     * category (0 for all apps, 56 for games) and also serves as the label in the statistics
     * report.
     */
    private class MoreButtonListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = null;
            int id = (Integer) v.getTag();
            if (id == R.string.app_app_more_install) {
                intent = new Intent(context, AppCategoryListActivity.class);
                intent.putExtra("category_id", 0);
                intent.putExtra("category_name", context.getString(R.string.app_home_all_app_title));
                intent.putExtra("category_from", 2);
                intent.putExtra("category_showbtn", false);

            } else if (id == R.string.app_game_more_install) {
                intent = new Intent(context, AppCategoryListActivity.class);
                intent.putExtra("category_id", 56);
                intent.putExtra("category_name", context.getString(R.string.app_home_all_game_title));
                intent.putExtra("category_from", 2);
                intent.putExtra("category_showbtn", false);
            }
            AssistantStatistics.getInstance(context).reportClickExtra("App_MoreGameAPP", context.getString(id));
            context.startActivity(intent);
        }
    }

    /**
     * Passes the item's control button press to AppHelper with the HOME entry point, then reports
     * the package name.
     */
    private class AppCtrlClickHandler implements AppListItemView.OnAppCtrlBtnClickListener {

        @Override
        public void onCtrlButtonClick(AppListItemView view, AppOverview data, int position, boolean alreadyDownloaded) {
            AppHelper.handleAppButtonAction((CheckConnectingMilinkActivity)context, view, data, 
                    null, position, alreadyDownloaded, AssistantStatistics.AppEntry.HOME); 
          AssistantStatistics.getInstance(context).reportClickExtra("App_AppGameItem", data.getPackageName());
        }

    }

    /**
     * Fills slot 0 and hides it until fillRecommendGroups has data for it; the title and more
     * button are found inside the section container.
     */
    private void setupGameSection() {
        recommendGroups[0] = (ViewGroup) findViewById(R.id.recommend_game_layout);
        recommendGroups[0].setVisibility(View.GONE);
        ((TextView) recommendGroups[0].findViewById(R.id.section_title)).setText(context
                .getString(R.string.app_home_game_title));
        TextView button = (TextView) recommendGroups[0].findViewById(R.id.section_button);
        button.setText(context.getString(R.string.app_game_more_install));
        button.setTag(R.string.app_game_more_install);
        button.setOnClickListener(new MoreButtonListener());
    }

    /**
     * Fills slot 1 the same way, with the more button leading to the full app list.
     */
    private void setupAppSection() {
        recommendGroups[1] = (ViewGroup) findViewById(R.id.recommend_app_layout);
        recommendGroups[1].setVisibility(View.GONE );
        ((TextView) recommendGroups[1].findViewById(R.id.section_title)).setText(context
                .getString(R.string.app_home_app_title));
        TextView button = (TextView) recommendGroups[1].findViewById(R.id.section_button);
        button.setText(context.getString(R.string.app_app_more_install));
        button.setTag(R.string.app_app_more_install);
        button.setOnClickListener(new MoreButtonListener());
    }
    
    /**
     * Pairs group i with list i; extra lists are ignored and groups without a list keep their
     * current state. Each group keeps two leading children and one trailing child, with app views
     * placed between them.
     */
    private void fillRecommendGroups(ViewGroup[] groups, List<List<AppOverview>> data) {
        for (int i = 0; groups != null && i < groups.length; ++i) {
            if(data != null && i < data.size()) {
                AppOverviewAdapter adapter = new AppOverviewAdapter(context, new AppCtrlClickHandler());
                adapter.setItems(data.get(i));
                
                // drop earlier app views, keeping the first two children and the last one
                int childCount = groups[i].getChildCount();
                if (childCount > 3) {
                    // Example: with 6 children, 3 views are removed starting at index 2, leaving
                    // 3.
                    groups[i].removeViews(2, childCount - 3);
                }
                for (int j = 0; j < adapter.getCount(); ++j) {
                    AppInfo.AppOverview app = adapter.getItem(j);
                    AppEntry entry = null;
                    if(installedAppsByPackage != null ){
                        entry = installedAppsByPackage.get(app.getName());
                    }
                    // A match marks the overview with installs 2 and sdk version 12 before its
                    // view is built.
                    if( entry != null){
                        app.setInstalls(2);
                        app.setSdkVersion(12);
                    }
                    View view = adapter.getView(j, null, groups[i]);
                    // Inserting at j + 2 keeps the views in list order after the two leading
                    // children and before the trailing one.
                    groups[i].addView(view, j + 2);
                }
                // Shown only once data is bound, undoing the GONE set during setup.
                groups[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds app rows wrapped in a FrameLayout whose tag holds the inner AppListItemView.
     */
    private class AppOverviewAdapter extends ListDataAdapter<AppOverview> {

        private AppListItemView.OnAppCtrlBtnClickListener ctrlListener;

        public AppOverviewAdapter(Context context, AppListItemView.OnAppCtrlBtnClickListener ctrlListener) {
            super(context);
            this.ctrlListener = ctrlListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("AppCategoryPageV3", "get view");
            AppInfo.AppOverview data = (AppInfo.AppOverview) getItem(position);
            FrameLayout layout = null;
            // A new wrapper gets its click listener once. The listener reads the tag when clicked,
            // so rebinding a reused wrapper also changes what it opens.
            if (convertView == null) {
                layout = new FrameLayout(getContext2());
                AppListItemView itemView = new AppListItemView(getContext2());
                if (ctrlListener != null) {
                    itemView.setOnAppCtrlBtnClickListener(ctrlListener);
                }
                layout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("AppCategoryPageV3", "on click");
                        AppListItemView listItemView = (AppListItemView) v.getTag();
                        AppBaseActivity.openAppDetail(
                                (MilinkActivity) AppHomeView.this.context, 
                                AssistantStatistics.AppEntry.HOME, listItemView.getData());
                    }
                });

                layout.addView(itemView);
                layout.setTag(itemView);
            } else {
                layout = (FrameLayout) convertView;
            }

            // New and reused wrappers alike are bound to the item at this position.
            AppListItemView itemView = (AppListItemView) layout.getTag();
            itemView.bindData(data);

            return layout;
        }
    }


    /**
     * Adapter for the installed-app grid; each getView call inflates a new item view.
     */
    private class InstalledAppAdapter extends ListDataAdapter<AppEntry> {


        /**
         * Rounded corners of radius 20, with the loading drawable for loading, empty URL and
         * failure, cached in memory and on disk.
         */
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading)
                .showImageOnFail(R.drawable.cover_loading)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                .cacheInMemory(true)
                .cacheOnDisk(true).build();

        public InstalledAppAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppEntry entry = (AppEntry) getItem(position);
            ViewGroup itemView = (ViewGroup) View.inflate(AppHomeView.this.context, R.layout.app_home_installed_item, null);
            TextView nameView = (TextView) itemView.findViewById(R.id.app_installed_name);
            ImageView iconView = (ImageView) itemView.findViewById(R.id.app_installed_icon);
            nameView.setText(entry.appName);
            // A bundled icon for the package takes precedence over the entry's remote icon URL.
            if(AppIcons.hasIcon(entry.packageName)) {
                iconView.setImageResource(AppIcons.getIcon(entry.packageName));
            } else {
                Log.i("AppCategoryPageV3", "iconUrl:" + entry.iconUrl);
                ImageLoader.getInstance().displayImage(entry.iconUrl, iconView, imageOptions);
            }
            // The entry is stored on the view as its tag.
            itemView.setTag(entry);
            return itemView;
        }

    }
}
