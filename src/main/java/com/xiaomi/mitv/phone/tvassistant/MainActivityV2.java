/*
 * Hosts the assistant's home screen: a four-page pager with a tab bar (a tool box list, a video
 * home page, a screenshot page and an app page that is built only when first reached), plus a
 * search bar, a "mine" icon and red "new" points driven by shared preferences. onCreate builds the
 * pages, starts a daemon service and statistics on a background thread, and runs the first-run
 * guide, whose end (or a later launch) triggers account token binding. Device messages from the
 * base activity reload video data when the OTT type changes, rerun the update check and schedule a
 * clean-info check that may show a popup. A Timer polls every 15 minutes and turns the soft AP off
 * once it is configured but not connected, then restores Wi-Fi.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.callback.ScreenCallback;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.guard.GuardInitializer;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotHomeView;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDaemon;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.AppPage;
import com.xiaomi.mitv.phone.tvassistant.ui.ToolBoxPage;
import com.xiaomi.mitv.phone.tvassistant.ui.VideoHomePage;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommonDialog;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.FloatingBottomBarPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.CleanNotificationPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.GeneralNotificationPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.PagerViewV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.TabViewsV5;
import com.xiaomi.mitv.phone.tvassistant.util.AppHelper;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.phone.tvassistant.util.CleanInfoManager;
import com.xiaomi.mitv.phone.tvassistant.util.DownloadUtils;
import com.xiaomi.mitv.phone.tvassistant.util.FeedbackManager;
import com.xiaomi.mitv.phone.tvassistant.util.GuideView;
import com.xiaomi.mitv.phone.tvassistant.util.WifiStateHolder;
import com.xiaomi.mitv.socialtv.common.auth.AuthToken;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfos;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityV2 extends VideoMilinkActivity2 {

    private PagerViewV3 pagerView;
    private TabViewsV5 featureTab;
    private TabViewsV5 replayTab;
    /**
     * Unused within this class; any access to the provider would go through this parsed content
     * URI.
     */
    private static final Uri appInstallUri = Uri.parse("content://com.xiaomi.mitv.phone.remotecontroller.provider.AppInstallProvider/appinstall");
    private VideoHomePage videoPage;
    private ScreenShotHomeView screenshotPage;
    private AppPage appPage;
    /**
     * Sized by tabTitles.length, so four slots; tabTitles is static and initialized before this
     * instance field, so the length is available here. Slots 0 to 3 are filled in initPagerViews
     * and their order must match the tab titles.
     */
    private View[] pageViews = new View[tabTitles.length];
    /**
     * Created empty by createPageContainer and filled only by loadAppPage, so the app page costs
     * nothing until page 2 or 3 is first shown.
     */
    private FrameLayout pageContainer; // holds the app page
    private Activity hostActivity;
    /**
     * Set true once the start guide has ended or was skipped; it controls the dark status bar, the
     * startup update check and the search dialog. It is set back to false when an update is
     * available.
     */
    private boolean guideFinished = false;
    /**
     * Created lazily by hide() and set back to null by its own task once the soft AP has been
     * turned off; onDestroy cancels it if still present.
     */
    private Timer pollTimer;
    /**
     * 15 * 60 * 1000 = 900000 ms, so the soft AP check first runs 15 minutes after hide() and then
     * every 15 minutes.
     */
    private final int pollInterval = 15 * 60 * 1000;
    /**
     * Value of the "operation" extra from the last onStart; a non-null value also makes
     * onBackPressed exit from any page instead of returning to page 1.
     */
    private String operation = null;
    /**
     * OTT type last seen for the selected device; milinkListener compares each new value against
     * it to decide whether to reload the video home data.
     */
    private int ottType = 0;
    /**
     * Launch source from the "src" extra, empty when absent; it goes to the start statistics and
     * decides whether the title bar's back button is shown.
     */
    private String src = "";
    /**
     * -1 means no page was requested; onStart resets it to -1 after applying a requested page.
     */
    private int mShowPageNum = -1;

    /**
     * Created on the UI thread during instance construction, so every post on it runs on the main
     * thread, including posts made from timer, worker or callback threads.
     */
    private Handler handler = new Handler();

    private static final int[] tabIconIds = {R.drawable.tab_bar_video,
            R.drawable.tab_bar_apps, R.drawable.tab_bar_home,
            R.drawable.tab_bar_search};
    /**
     * Tab labels in page order; index 1 is the video page that is selected at startup and is the
     * target of the back key.
     */
    private static final String[] tabTitles = {"宝箱", "视频", "截屏", "应用"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("nan", "main activity onCreate : ");
        // The base class must run first because initPagerViews and the later calls here use its
        // device and message facilities.
        super.onCreate(savedInstanceState);
        hostActivity = this;
        setContentView(R.layout.activity_main_v2);
        ((AssistantCommonApplication) getApplication()).getController().init();
        // Falls back to an empty string so that later equals checks and the statistics call never
        // see null.
        src = getIntent() != null && getIntent().getStringExtra("src") != null ? getIntent().getStringExtra("src") : "";
        // Service start, OTT lookup and the start report run off the UI thread; ottType is written
        // from this thread and later read by milinkListener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(MainActivityV2.this,
                        AssistantDaemon.class));
                ottType = VideoUIUtils.getOttType(MainActivityV2.this);
                // When a soft AP is already configured at launch, the 15-minute poll that turns it
                // off is started.
                if (isSoftApConfigured()){
                    hide();
                }
                AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(MiTVAssistantApplication.getInstance());
                Log.e("MainActivityV2", "src：" + src);
                assistantStatistics.reportStart(src, "Home", null);

            }
        }).start();

        // Runs before the pages exist; the guide's listener and initAccount use only preferences,
        // the floating bar and background work.
        showStartGuide(); // 开机引导

        initPagerViews();

        // Called after initPagerViews, which registers a callback of its own before this one.
        setMessageCallback(milinkListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(FeedbackManager.ACTION_NEW_FEEDBACK_MSG);
        // Must be matched by unregisterReceiver in onDestroy; only the feedback action leads to
        // any UI change.
        registerReceiver(networkReceiver, filter);

        // Cleared again with null in onDestroy, so the application does not keep this activity's
        // floating bar.
        MiTVAssistantApplication.getInstance().setRemoteDevice(getFloatingBar());

        LocalBroadcastManager.getInstance(MainActivityV2.this).registerReceiver(configReceiver,
                new IntentFilter("com.xiaomi.mitv.phone.tvassistant.action.SYS_CONFIG_CHANGE"));
    }

    /**
     * Pushes the account name and the token pair into the device manager as the binder key. It
     * does nothing when the account or token is null or when there is no device manager yet, and a
     * null account name is sent as an empty string.
     */
    private void bindServiceToken(Account account, AuthToken authToken) {
        if (account == null) {
            return;
        }

        if (authToken == null) {
            Log.e("MainActivityV2", "get extended token is null");
            return;
        }

        Log.i("MainActivityV2", "get extended token");
        if (getDeviceManager() != null) {
            Log.i("MainActivityV2", "setbinder key:");
            getDeviceManager().setBinderKey(false,
                    account.name == null? "" : account.name, authToken.token, authToken.secret);
        }
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();

        // The update check waits 3 seconds after the connection layer is ready, and it only runs
        // if the guide has already finished.
        handler.postDelayed(startupCheckTask, 3000);

        showNewSearchHint();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivityV2", "main activity onStart : ");
        Log.e("nan","main activity onStart : " + System.currentTimeMillis());

        // getIntent() returns the launching intent on every start unless it is replaced, so these
        // extras are applied again each time the activity returns to the foreground.
        if (getIntent() != null) {

            mShowPageNum = getIntent().getIntExtra(
                    "intent_showpage", -1);

            Log.i("MainActivityV2", "main activity onStart mShowPageNum : " + mShowPageNum);

            // The requested page wins only if the pager exists; the operation extra below can then
            // override it.
            if (mShowPageNum >= 0 && pagerView != null) {
                pagerView.setCurPage(mShowPageNum);
                mShowPageNum = -1;
            }

            operation = getIntent().getStringExtra(
                    "operation");
            // Maps the operation to a page: "photo" gives page 2 (screenshot), "app" gives page 3
            // (app page) and any other value gives page 1 (video).
            if (operation != null){
                if (pagerView != null){
                    if (operation.equals("photo")){
                        pagerView.setCurPage(2);
                    }else {
                        if (operation.equals("app")){
                            pagerView.setCurPage(3);
                        }else {
                            pagerView.setCurPage(1);
                        }
                    }
                }

            }

            connectByMac(getIntent().getStringExtra(
                    "ip"), getIntent().getStringExtra(
                    "mac"), getIntent().getStringExtra(
                    "alias"));

            // A "general" launch shows a title/text popup 2 seconds later, but only when both
            // strings are present and the text is not empty.
            Boolean isGeneral = getIntent().getBooleanExtra("general", false);
            if (isGeneral) {
                final String title = getIntent().getStringExtra("title");
                final String text = getIntent().getStringExtra("text");

                if (title != null && text != null && !text.isEmpty() && !text.isEmpty()) {
                    // The delay gives the window time to attach; isFinishing is checked when the
                    // runnable runs because the activity may close within those 2 seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GeneralNotificationPopup popup = new GeneralNotificationPopup(MainActivityV2.this);
                            if (!isFinishing()) {
                                popup.setTitleText(title);
                                popup.setHintText(text);
                                popup.showAtBottom(getWindow().getDecorView());
                            }

                        }
                    }, 2000);

                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Run on each resume so that the mine and replay red points reflect preference changes
        // made while other screens were in front.
        refreshNewPoints();

        if (videoPage != null) {
            videoPage.startBannerAutoPlay();
        }

        if (screenshotPage != null) {
            screenshotPage.refresh();
        }

        // appPage stays null until loadAppPage has run, so this refresh happens only after the app
        // page was first shown.
        if (appPage != null) {
            appPage.refreshHomePage(getIdentity());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(MiTVAssistantApplication.getInstance());
                assistantStatistics.startActivityStat(MainActivityV2.this, "Home");

            }
        }).start();

    }

    /**
     * On a background thread, it starts an app on the selected device by its address and then
     * sends a single-top start intent carrying the device name with ir=false. It does nothing when
     * no device is selected. It is called after a clean succeeds in the clean-notification popup.
     */
    private void sendSoftApInfo() {
        final ParcelDeviceData device = getSelectedDevice();
        if (device != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CleanInfoManager.startApp(device.address, "com.cmcm.cleanmaster.tv");
                    final Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("name", device.name);
                    intent.putExtra("ir",false);
                    launchIntent(intent);
                }
            }).start();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the banners started in onResume, so they do not run while the activity is hidden.
        if (videoPage != null) {
            videoPage.pauseBannerAutoPlay();
        }

        if (appPage != null) {
            appPage.isAtTop();
        }
        if (screenshotPage != null) {
            screenshotPage.pauseBanner();
        }
        AssistantStatistics assistantStatistics = AssistantStatistics.getAppVersion();
        assistantStatistics.getAccountName();
        
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i("MainActivityV2", "onDestoryed");
        // The cast selects the FloatingBottomBarPopup overload of setRemoteDevice, so that null
        // unregisters the floating bar passed in onCreate.
        MiTVAssistantApplication.getInstance().setRemoteDevice((FloatingBottomBarPopup) null);
        ((AssistantCommonApplication) getApplication()).getController().stopPlayback();
        unregisterReceiver(networkReceiver);

        // Exceptions from unregistering the local receiver are swallowed, so teardown continues.
        try {
            LocalBroadcastManager.getInstance(MainActivityV2.this).unregisterReceiver(configReceiver);
        } catch (Exception e) {
        }

        // Any soft AP still configured is turned off and Wi-Fi is restored before the activity
        // goes away.
        if (isSoftApConfigured()) {
            setSoftApEnabled((WifiConfiguration) null, false);
            queryRemoteBinderInfo();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        videoPage = null;
        appPage = null;

        stopService(new Intent(this, AssistantDaemon.class));
        super.onDestroy();
    }

    /**
     * Turns Wi-Fi back on only when WifiStateHolder recorded that it needs restoring. The flag is
     * cleared first, so repeated calls from hide's task and onDestroy enable Wi-Fi at most once
     * per recorded need.
     */
    private void queryRemoteBinderInfo() {
        if (WifiStateHolder.wifiNeedsRestore) {
            WifiStateHolder.wifiNeedsRestore = false;
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Log.e("MainActivityV2", "Fail to assign wifi manager.");
                return;
            }
            wifiManager.setWifiEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the video page (index 1). It exits and stops the daemon only when
        // already on page 1 or when an operation extra was supplied; for example, after a launch
        // with operation "app", back exits straight from page 3.
        if (pagerView.getCurPage()!=1 && operation == null){
            pagerView.scrollToPage(1, true);
        }else {
            Log.i("MainActivityV2", "Exit tv assistent");
            stopService(new Intent(this, AssistantDaemon.class));
            super.onBackPressed();
        }
    }

    /**
     * Builds the tab bar and the four pages, registers a message callback and wires the search,
     * mine and back buttons. It must run in onCreate after setContentView, because every view here
     * is looked up from that layout.
     */
    private void initPagerViews() {
        pagerView = (PagerViewV3) findViewById(R.id.activity_main_v2_pagerview);
        pagerView.getPager().setOverScrollMode(View.OVER_SCROLL_NEVER);
        pagerView.setTabInterval(R.dimen.common_margin_114);
        pagerView.setIndicatorInvisible(true); // 隐藏指示器
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pagerView.getPager().getLayoutParams();
        // The pager is pushed below the title bar by its height minus 5 px, so the pager overlaps
        // the bar slightly; bringToFront then keeps the title strip drawn above it.
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.main_activity_v2_titlebar_height)-5;
        pagerView.getPager().setLayoutParams(layoutParams);
        pagerView.getPagerTitle().bringToFront();
        // tab views
        featureTab = new TabViewsV5(this);
        replayTab = new TabViewsV5(this);
        final TabViewsV5 searchTab = new TabViewsV5(this);
        final TabViewsV5 videoTab = new TabViewsV5(this);

        // List order is the page order; each tab receives tabTitles[i] below, and only index 1
        // starts selected.
        final ArrayList<TabViewsV5> tabs = new ArrayList<TabViewsV5>();
        tabs.add(videoTab);
        tabs.add(featureTab);
        tabs.add(replayTab);
        tabs.add(searchTab);

        for (int i = 0; i < tabTitles.length; i++) {
            tabs.get(i).setTabTextViewContent(tabTitles[i]);
            tabs.get(i).setSelected(i == 1);
        }

        pagerView.setTabs(tabs);
        pagerView.setTabLayoutSize(-1, (int) getResources().getDimension(R.dimen.main_activity_v2_titlebar_height));
        pagerView.setTabBackgroundResource(R.drawable.title_bar);
        pagerView.setTabBottom((int) getResources().getDimension(R.dimen.common_margin_40));
        pagerView.setOnPageChangedListener(new PagerViewV3.PageChangedListener() {

            @Override
            public void onPageChanged(int index) {
                // Only the tab at the new index stays selected. Reaching page 2 or 3 builds the
                // app page, since its container sits at page 3 and setOffscreenPageLimit(1) keeps
                // the pages next to the current one.
                for (int i = 0; i < tabTitles.length; i++) {
                    if (i == index) {
                        tabs.get(i).setSelected(true);
                    } else {
                        tabs.get(i).setSelected(false);
                    }
                }

                if (index == 2 || index == 3){
                    loadAppPage();
                }
            }
        });
        // A limit of 1 keeps one page on each side of the current one alive, so from the start
        // page 1 pages 0 and 2 stay built.
        pagerView.getPager().setOffscreenPageLimit(1);

        Log.i("Nan", "Pager  done");
        videoPage = new VideoHomePage(this);
        videoPage.loadHomeData();

        Log.i("Nan", "videoPage  done");

        setMessageCallback(new MilinkActivity.MessageCallback() {
            @Override
            public void onMessage(String result) {
                // A null message is taken as a trigger to start the soft AP poll when a soft AP is
                // configured.
                if (result == null) {
                    if (isSoftApConfigured()) {
                        hide();
                    }

                }
            }
        });

        ListView tooBoxView = new ListViewEx(this);
        tooBoxView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
        tooBoxView.setDividerHeight(0);
        tooBoxView.setVerticalScrollBarEnabled(false);
        // Invisible footer as tall as the floating bar dimension plus 5 px, so the single tool box
        // row can scroll above the bar.
        View view = new View(this);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.common_floatingbar_height) + 5));
        view.setVisibility(View.INVISIBLE);
        tooBoxView.addFooterView(view);
        tooBoxView.setAdapter(new ConnectingAdapter(this));

        screenshotPage = new ScreenShotHomeView(this);

        pageViews[0] = tooBoxView;
        pageViews[1] = videoPage;
        pageViews[2] = screenshotPage;
        // Only an empty FrameLayout is placed here now; loadAppPage adds the real page when page 2
        // or 3 is first shown.
        pageViews[3] = createPageContainer(); // the app page is added in loadAppPage()

        pagerView.setPageViews(pageViews);

        pagerView.setViewPageBackgroundResource(R.color.default_bg_v2);
        pagerView.setCurPage(1);

        // Shared by the search box and its clickable area. The first click while the new-search
        // point is visible stores search_new_function=true, which also stops showNewSearchHint
        // from running on later launches.
        final View.OnClickListener onSearchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View newPoint = findViewById(R.id.search_new_point);
                if (newPoint.getVisibility() == View.VISIBLE) {
                    JsonStorage.getPrefs(getBaseContext()).edit().putBoolean("search_new_function", true).commit();
                    newPoint.setVisibility(View.GONE);
                    AssistantStatistics.getInstance(getBaseContext()).reportClick("UsedNewSearch");
                }
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        };

        final ImageView searchIcon = (ImageView) findViewById(R.id.activity_main_v2_search_imageview);

        ImageView titleBarLeft = (ImageView) findViewById(R.id.title_bar_left_imageview);
        // The title bar's back arrow appears only when the launch source matches this package
        // name, and it acts like the back key.
        if ("com.xiaomi.smarthome".equals(src)) {
            titleBarLeft.setVisibility(View.VISIBLE);
            titleBarLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        findViewById(R.id.search_editbox).setOnClickListener(onSearchClickListener);
        findViewById(R.id.search_bar_clickable_area).setOnClickListener(onSearchClickListener);

        final ImageView myIcon = (ImageView) findViewById(R.id.activity_main_v2_my_imageview);
        myIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MainActivityV2", "mine on click");
                final Intent intent = new Intent(MainActivityV2.this, MineActivity.class);
                startActivity(intent);
            }
        });

        Log.i("Nan", "init done");
        // The first tab's point follows a boolean preference that defaults to true, so it shows
        // until that preference is set false elsewhere.
        boolean newToolBox = JsonStorage.getPrefs(MainActivityV2.this).getBoolean("xunLei_offline", true);
        videoTab.showNewPoint(newToolBox);
    }



    @Override
    protected void onRestart() {
        Log.d("MainActivityV2", "onrestart");
        super.onRestart();
        // Reads the same preference again so that the first tab's point matches changes made while
        // the activity was stopped; getTab(0) may return null, which is checked.
        boolean newToolBox = JsonStorage.getPrefs(MainActivityV2.this).getBoolean("xunLei_offline", true);
        TabViewsV5 tabViewsV5 = (TabViewsV5) pagerView.getPagerTitle().getTab(0);
        Log.d("MainActivityV2", "onrestart,showToolBoxNew:" + newToolBox + ",tabview:" + tabViewsV5);
        if (tabViewsV5 != null) {
            tabViewsV5.showNewPoint(newToolBox);
        }

    }

    private void refreshNewPoints() {
        // The mine point shows when the stored message count is above 0; INVISIBLE rather than
        // GONE keeps its layout space.
        boolean showMineRedPoint = MiTVAssistantApplication.getInstance().getBaseContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).getInt("newMsgCount", 0) > 0;

        final ImageView defaultPoint = (ImageView) findViewById(R.id.mine_new_point);
        if (showMineRedPoint) {
            defaultPoint.setVisibility(View.VISIBLE);
        } else {
            defaultPoint.setVisibility(View.INVISIBLE);
        }

        boolean replayNew = JsonStorage.getPrefs(MainActivityV2.this).getBoolean("NEW_REPLAY", false);
        replayTab.showNewPoint(replayNew);

    }

    private View createPageContainer() {
        pageContainer = new FrameLayout(this);
        return pageContainer;
    }

    /**
     * Guards loadAppPage so the AppPage is created and added to the container only once per
     * activity instance.
     */
    private boolean appPageLoaded = false;
    private void loadAppPage() {
        if (!appPageLoaded && pageContainer != null) {

            Log.i("MainActivityV2", "load  app page");

            appPageLoaded = true;

            appPage = new AppPage(MainActivityV2.this);

            pageContainer.addView(appPage, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Same isAtBottom call that milinkListener makes for each device message, made here at
            // once when the page is created while already connected.
            if (isConnected()) {
                appPage.isAtBottom();
            }
            appPage.refreshHomePage(getIdentity());

            // When a swipe scroll stops, the floating bottom bar is shown again.
            appPage.setOnSwipeScrollListener(new ScreenCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onStopped() {
                    showBottomFloatingBar();
                }

                @Override
                public void onScreenSizeChanged(int w, int h) {
                }
            });
        }
    }

    @Override
    public boolean isVolumeKeyEnabled() {
        return true;
    }

    @Override
    protected String getActivityName() {
        return "MainActivityV2";
    }

    @Override
    public boolean applyDarkStatusBar() {
        // The status bar is dark only after the guide has ended and while no update is pending.
        return guideFinished;
    }

    /**
     * On later launches it marks the guide finished and starts account setup at once. On the first
     * launch it writes IsTheFirstTimeUsing=false before showing the four-image guide, so the guide
     * is not shown again even if the activity is killed partway through. The finish callback then
     * does the same account setup and also shows the floating bar and the search hint.
     */
    private void showStartGuide() {
        if (!JsonStorage.getPrefs(this)
                .getBoolean("IsTheFirstTimeUsing", true)) {
            android.util.Log.d("MainActivityV2", "Not the first time using, no need show MiTVAssistantGuideView");
            guideFinished = true;

            initAccount();

        } else {
            JsonStorage.getPrefs(this)
                    .edit()
                    .putBoolean("IsTheFirstTimeUsing", false)
                    .commit();

            android.util.Log.d("MainActivityV2",
                    "It's the first time using, start guid");

            int[] guides = {R.drawable.start_guide_1, R.drawable.start_guide_2,
                    R.drawable.start_guide_3, R.drawable.start_guide_4};

            // Only the fourth image has caption text; null entries leave the first three images
            // without text.
            String[] texts = {
                    null,
                    null,
                    null,
                    getResources().getString(R.string.mitv_assistant_start_guide_language)};

            GuideView guideView = new GuideView(
                    MainActivityV2.this,
                    R.id.assistant_guide_view_stub,
                    R.drawable.splash_screen_button,
                    new GuideView.GuideListener() {

                        @Override
                        public void onGuideFinished() {
                            guideFinished = true;
                            showBottomFloatingBar();

                            initAccount();
                            showNewSearchHint();
                        }
                    }, guides, texts);

        }
    }

    /**
     * Set when the update check finds no update or fails; the next device message clears it and
     * schedules startupCheckTask again 3 seconds later.
     */
    private boolean pendingRefresh = false;
    /**
     * Checks for an app update when the guide has finished. No update shows the floating bar; an
     * available update clears guideFinished and hides the bar, which also blocks the search dialog
     * and the dark status bar.
     */
    private Runnable startupCheckTask = new Runnable() {

        @Override
        public void run() {
            if (guideFinished) {
                new DownloadUtils(MainActivityV2.this, true)
                        .checkForUpdate(new DownloadUtils.StartupCallback() {

                            @Override
                            public void onNoUpdate() {
                                guideFinished = true;
                                pendingRefresh = true;
                                showBottomFloatingBar();
                            }

                            @Override
                            public void onCheckFailed() {
                                pendingRefresh = true;
                            }

                            @Override
                            public void onUpdateAvailable() {
                                guideFinished = false;
                                hideBottomFloatingBar();
                            }
                        }, true);
            }
        }
    };

    /**
     * Adds a repeating task on the shared Timer's thread; each call schedules another task on the
     * same timer. Once a run finds a soft AP configured but no device connected, it turns the AP
     * off, restores Wi-Fi, cancels the timer and clears the field, so the next hide() builds a new
     * Timer.
     */
    public void hide() {
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (isSoftApConfigured()
                        && !isConnected()) {
                    setSoftApEnabled((WifiConfiguration) null, false);
                    queryRemoteBinderInfo();
                    pollTimer.cancel();
                    pollTimer = null;
                }
            }
        }, pollInterval, pollInterval);
    }

    /**
     * Runs on a background thread and has three outcomes. If account setup was done before, it
     * binds a stored extended token. If a system account exists, it requests a fresh token
     * asynchronously. Otherwise it only reports that there is no account. Except when the token
     * request throws before its callback runs, each path leaves IsAccountInit true, so later
     * launches take the first branch.
     */
    void initAccount() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getSharedPreferences("account",
                        Context.MODE_PRIVATE).getBoolean("IsAccountInit", false)) {
                    Log.i("MainActivityV2", "Account already init");
                    // The account and token may be null here; bindServiceToken then returns
                    // without binding, and the account report is sent only when a token came back.
                    AuthToken token = AccountHelper.getExtServiceTokenForActivity(MainActivityV2.this,
                            "mitv_assist");
                    bindServiceToken(AccountHelper.getAccount(MainActivityV2.this), token);
                    if (token != null) {
                        AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(getApplicationContext());
                        assistantStatistics.reportPhoneAccount(true);
                    }
                } else if (AccountHelper.getSystemAccount(MainActivityV2.this) != null) {
                    AccountManager accountManager = AccountManager
                            .get(MainActivityV2.this);

                    // invalidate for new service token
                    accountManager
                            .invalidateAuthToken(
                                    "com.xiaomi",
                                    "mitv_assist");
                    final Account finalAccount = AccountHelper.getSystemAccount(MainActivityV2.this);
                    Bundle params = new Bundle();
                    params.putInt("client_action", 1);

                    AccountManagerCallback<Bundle> callBack = new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            // On success it saves the account name, announces the change and binds
                            // the parsed token. Any exception is logged, and IsAccountInit is
                            // still set afterwards, so a failed request is not retried on the next
                            // launch.
                            try {

                                Bundle bundle = future.getResult();
                                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                Log.i("MainActivityV2", "Init token success");

                                getSharedPreferences("account",
                                        Context.MODE_PRIVATE).edit().putString("LastUsingAccount", finalAccount.name).commit();
                                sendBroadcast(new Intent("com.fenrerex.assistant.action.ACCOUNT_CHANGED"));

                                bindServiceToken(finalAccount, AuthToken.parse(authToken));

                            } catch (Exception e) {
                                Log.i("MainActivityV2", "initServiceToken failed: " + e.toString());
                            }
                            getSharedPreferences("account",
                                    Context.MODE_PRIVATE).edit().putBoolean("IsAccountInit", true).commit();
                        }
                    };
                    accountManager.getAuthToken(finalAccount,
                            "mitv_assist", params, MainActivityV2.this,
                            callBack, null);
                    // Reported as soon as the request is issued, before the callback knows whether
                    // a token was obtained.
                    AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(getApplicationContext());
                    assistantStatistics.reportPhoneAccount(true);
                } else {
                    AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(getApplicationContext());
                    assistantStatistics.reportPhoneAccount(false);
                    // With no system account the init flag is still set, so later launches go to
                    // the first branch, where a null account makes bindServiceToken return early.
                    getSharedPreferences("account",
                            Context.MODE_PRIVATE).edit().putBoolean("IsAccountInit", true).commit();
                }
            }
        }).start();

    }

    /**
     * Adapter with exactly one row: the tool box view. It is built once and then reused through
     * convertView; the cast requires the context passed in (here this activity) to be a
     * CheckConnectingMilinkActivity.
     */
    public class ConnectingAdapter extends BaseAdapter {
        private Context context;

        public ConnectingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {


            return convertView == null ? ToolBoxPage
                    .createToolBoxView((CheckConnectingMilinkActivity)context) : convertView;


        }

    }

    /**
     * Runs for each device message. It reloads the video home data when the OTT type changes (for
     * example from 0 to 1), lets the app page react, reschedules a pending update check, and 3
     * seconds later checks whether the selected device should be offered a clean.
     */
    private MilinkActivity.MessageCallback milinkListener = new MilinkActivity.MessageCallback() {

        @Override
        public void onMessage(String result) {
            final int newOttType = VideoUIUtils.getOttType(MainActivityV2.this);
            if (ottType != newOttType) {
                Log.i("MainActivityV2", String.format(
                        "ott is change from %d to %d, refresh mainPage",
                        ottType, newOttType));
                ottType = newOttType;
                if (videoPage != null)
                    videoPage.loadHomeData();
            }


            if (appPage != null) {
                appPage.isAtBottom();
            }

            if (pendingRefresh) {
                handler.postDelayed(startupCheckTask, 3000);
                pendingRefresh = false;
            }

            // The 3-second delay runs on the main handler; with no selected device at that moment,
            // the check is skipped.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final ParcelDeviceData device = getSelectedDevice();
                    if (device == null)
                        return;

                    final String mac = device.mac;
                    String sn = device.protVerText;

                    // Last clean times are loaded before shouldClean decides, from the device's
                    // protVerText and MAC, whether to ask the device for clean information.
                    CleanInfoManager.loadLastCleanTimes();
                    if (CleanInfoManager.shouldClean(sn, mac)) {
                        CleanInfoManager cleanInfoManager = new CleanInfoManager(MainActivityV2.this, new CleanInfoManager.CleanInfoCallback(){
                            @Override
                            public void onCleanInfo(boolean result, int size,
                                                    int count, final String version, String targetMac) {
                                Log.i("MainActivityV2", "cleaninfo: " + size + " count: " + count + " size: " + version);

                                if (result) {
                                    // The clean-info callback's thread is not fixed here, so the
                                    // popup is built on the main thread through the handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final CleanNotificationPopup notificationPopup = new CleanNotificationPopup(MainActivityV2.this, new CleanNotificationPopup.OnCleanListener(){

                                                @Override
                                                public void onCleanResult(boolean success) {
                                                    if (success) {
                                                        handler.post(new Runnable(){
                                                            @Override
                                                            public void run() {
                                                                sendSoftApInfo();
                                                                String ssid = null;
                                                                try {
                                                                    // The SSID only adds detail to the report; if
                                                                    // reading it throws, a null SSID is reported
                                                                    // instead.
                                                                    ssid = getCurrentSsid();
                                                                } catch (Exception e) {
                                                                    Log.e("MainActivityV2",
                                                                            "CleanNotifycationPopup button clicked: "
                                                                                    + e.toString());
                                                                }
                                                                AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(getApplicationContext());
                                                                assistantStatistics.reportCleanNotification(AssistantStatistics.Result.SUCC, ssid);
                                                            }
                                                        });
                                                    } else {
                                                        String ssid = null;
                                                        try {
                                                            ssid = getCurrentSsid();
                                                        } catch (Exception e) {
                                                            Log.e("MainActivityV2",
                                                                    "CleanNotifycationPopup button clicked2: "
                                                                            + e.toString());
                                                        }
                                                        AssistantStatistics assistantStatistics = AssistantStatistics.getInstance(getApplicationContext());
                                                        assistantStatistics.reportCleanNotification(AssistantStatistics.Result.FAIL, ssid);
                                                    }

                                                }

                                            });
                                            // The hint text is filled with the device name and the
                                            // version from the callback, and the popup is skipped
                                            // if the activity is already finishing.
                                            if (!isFinishing()) {
                                                notificationPopup.setHintText(String.format(MiTVAssistantApplication.getInstance().getResources().getString(
                                                        R.string.hint_on_clean_info_notificatioin), device.name, version));
                                                notificationPopup.showAtBottom(getWindow().getDecorView());
                                            }

                                        }
                                    });

                                    if (result && mac != null && targetMac != null && mac.equalsIgnoreCase(targetMac)) {

                                    }
                                }
                            }
                        });
                        cleanInfoManager.requestCleanInfo();
                    }

                }
            }, 3 * 1000);

        }
    };

    /**
     * Registered in onCreate for connectivity and new-feedback actions. A feedback message
     * refreshes the red points on the main thread, and actions other than these two are logged.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("MainActivityV2", "Received broadcast: " + action);
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (action.equals(FeedbackManager.ACTION_NEW_FEEDBACK_MSG)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshNewPoints();
                        }
                    });

                } else {
                    Log.i("MainActivityV2", "Not supported action: " + action);
                }
                return;
            }
        }
    };

    /**
     * Runs only until the user has used the new search (search_new_function stays false). On each
     * UDT connection it queries the device's installed apps and maps known packages to aliases
     * through AppIcons.packageAliases rows of {package, alias}. If the device supports third-party
     * video playback and at least one alias matched, it shows the search red point and the search
     * dialog.
     */
    private void showNewSearchHint() {
        Log.i("Nan", "showNewFunction");
        if (!JsonStorage.getPrefs(this).getBoolean("search_new_function", false)) {
            // 显示新功能
            final AppBaseActivity.PackageInfosCallback callback = new AppBaseActivity.PackageInfosCallback() {

                @Override
                public void onResult(int result,
                                     UDTPackageInfos packageInfos) {
                    if (result == AppBaseActivity.RESULT_OK) {
                        if (packageInfos.getGroup() != null && packageInfos.getGroup().size() > 0) {
                            final ArrayList<String> cpName = new ArrayList<String>(5);
                            for (UDTPackageInfo info : packageInfos.getGroup()) {
                                Log.i("Nan", "pkg " + info.getPackageName());
                                for (String[] pair : AppIcons.packageAliases) {
                                    // The "tvos" alias is kept only when the device supports the
                                    // PLAY_TAIJIE play mode; each installed package is reported
                                    // whether or not it matched.
                                    if (pair[1].equalsIgnoreCase("tvos") && !VideoUtils.isPlayModeSupported(getSelectedDevice(), VideoUtils.PlayType.PLAY_TAIJIE)) {
                                        continue;
                                    }
                                    if (pair[0].equalsIgnoreCase(info.getPackageName())) {
                                        Log.i("Nan", " add pkg " + pair[1]);
                                        cpName.add(pair[1]);
                                    }
                                }
                                AssistantStatistics.getInstance(getBaseContext()).reportStatus("Has3rdVideoAPP", info.getPackageName());
                            }

                            // Without third-party video support the red point is hidden and
                            // nothing is stored or shown; view changes go through runOnUiThread.
                            if (!VideoUtils.isPlayModeSupported(getSelectedDevice(), VideoUtils.PlayType.PLAY_3RDVIDEO)) {
                                Log.i("Nan", "Device don't support 3rdVideo");
                                AssistantStatistics.getInstance(getBaseContext()).reportStatus("Support3rdVideo", "No");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.search_new_point).setVisibility(View.GONE);
                                    }
                                });
                                return;
                            }

                            AssistantStatistics.getInstance(getBaseContext()).reportStatus("Support3rdVideo", "Yes");
                            // TextUtils.join gives "" for an empty list, so no match means no
                            // point and no dialog; two matches such as a and b give "a,b", which
                            // is stored as cpList and passed to the dialog.
                            final String src = TextUtils.join(",", cpName);
                            if (src != null && !src.isEmpty()) {
                                JsonStorage.getPrefs(getBaseContext()).edit().putString("cpList", src).apply();
                                AssistantStatistics.getInstance(getBaseContext()).reportStatusExtra("NewFunctionNotify", "NewSearch");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.search_new_point).setVisibility(View.VISIBLE);

                                        showSearchDialog(src);
                                    }
                                });
                            }

                            SharedPreferences prefs = JsonStorage.getPrefs(getBaseContext());
                            for (String ss : cpName) {
                                if (prefs.getBoolean(ss, false)) {
                                    prefs.edit().putBoolean(ss, true).apply();
                                }
                            }

                            Log.i("Nan", "Src " + src);
                        }
                    }
                }
            };
            setUdtConnectListener(new UDTClientManagerImpl.UdtConnectListener() {

                @Override
                public void onStatusChanged(boolean isConnected, boolean udt, int status) {
                    if (isConnected && udt) {
                        // query
                        Log.i("Nan", "queryInstalledApp");
                        AppHelper.queryInstalledApps(getUdtManager(), callback);
                    }
                }
            });
        }
    }

    private CommonDialog searchPopup;
    /**
     * Shows the search promotion only when the guide has finished and no dialog was built before.
     * searchPopup is never cleared, so it appears at most once per activity instance. The positive
     * button clears the red point, marks the new search as used and opens search with a preset
     * query plus the comma-separated alias list.
     */
    private void showSearchDialog(final String src) {
        if (guideFinished && searchPopup == null) {
            searchPopup = new CommonDialog(MainActivityV2.this);

            searchPopup.getTitleView().setTextAppearance(MainActivityV2.this, R.style.appmessage_popup_title_style);
            searchPopup.getSubtitleView().setTextAppearance(
                    MainActivityV2.this, R.style.appmessage_popup_subtitle_style);

            searchPopup.getTitleView().setText("试试全新的视频搜索功能");
            searchPopup.getSubtitleView().setText("一键搜索电视/盒子已安装的其他视频应用内容");

            TextView positiveButton = (TextView) searchPopup.getPositiveButton();
            positiveButton.setText("试试");
            searchPopup.setNegativeListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchPopup.dismiss();
                }
            });

            searchPopup.setPositiveListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final View newPoint = findViewById(R.id.search_new_point);
                    if (newPoint.getVisibility() == View.VISIBLE) {
                        JsonStorage.getPrefs(getBaseContext()).edit().putBoolean("search_new_function", true).commit();
                        newPoint.setVisibility(View.GONE);
                    }
                    final Intent intent = new Intent(
                            "com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                    intent.putExtra("searchStr", "捉妖记");
                    intent.putExtra("3rdVideo", src);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    AssistantStatistics.getInstance(getBaseContext()).reportClick("UsedNewSearchDialog");
                    searchPopup.dismiss();
                }
            });

            // The floating bar is hidden while the dialog is open; both buttons close the dialog.
            hideBottomFloatingBar();
            searchPopup.build().show();
            AssistantStatistics.getInstance(getBaseContext()).reportClick("ShowNewSearchDialog");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Started from attachBaseContext, so it runs with the base context before onCreate.
        GuardInitializer.start(newBase, null, 0);
    }

    /**
     * When the system config changes, it reloads the video page's banner section if the configured
     * banner count is above 0, and its tvmore video section if that key's video index is not
     * negative. Both are skipped before the video page exists or after onDestroy has set it to
     * null.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.xiaomi.mitv.phone.tvassistant.action.SYS_CONFIG_CHANGE")) {
                Log.d("MainActivityV2", "onReceive : " + intent.getAction());
                if (videoPage != null) {
                    if (AppSettings.getInstance(getApplicationContext()).mishopBannerCount > 0) {
                        videoPage.loadMiShopBanner();
                    }
                    if (AppSettings.getInstance(getApplicationContext()).getVideoIndex("tvmore") >= 0) {
                        videoPage.loadTvMoreVideos();
                    }
                }


            }
        }
    };

}
