/*
 * Lists APK files that can be pushed to a connected TV and keeps each row's install state in step
 * with three sources of events. showAppList gives each incoming overview an installs/sdkVersion
 * pair chosen from the local app records, stores it in appOverviews under its name and appends it
 * to the list. Progress and result callbacks from the post manager arrive through statusListener
 * and are moved onto handler5, where the visible rows whose icon URL or name matches are
 * repainted. Local-app broadcasts go through handleLocalAppChanges, which triggers a list refresh
 * only when some stored state really changed. Subclasses supply the list view; setupListeners
 * wires it only if getAppListView already returns it during onCreate.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.airkan.common.Logger;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ApkFilesListBaseActivity extends ApkFileBaseActivity
{
    private static String TAG = ApkFilesListBaseActivity.class.getCanonicalName();

    protected View headerView;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * activity; every list and row update below goes through it.
     */
    protected Handler handler5 = new Handler();
    /**
     * Forwards the post manager's progress and result callbacks to onProgressUpdate2 and
     * onInstallStatusChanged. It is registered in onCreate, and the proxy's listener is cleared in
     * onDestroy.
     */
    protected ApkPostProgressModel.ProgressCallback statusListener =
            new ApkPostProgressModel.ProgressCallback()
    {

        @Override
        public void onProgress(int cur, AppInfo.AppOverview data)
        {
            onProgressUpdate2(cur, data);
        }

        @Override
        public void onResult(boolean result, AppInfo.AppOverview data)
        {
            onInstallStatusChanged(result, data);
        }
    };

    /**
     * Overviews shown in the list, keyed by AppOverview name. showAppList fills it, and the
     * install-result path looks entries up by the finished item's name.
     */
    protected ConcurrentHashMap<String, AppInfo.AppOverview> appOverviews;

    /**
     * Refreshes the list only when handleLocalAppChanges reports that at least one stored overview
     * changed, so broadcasts about unrelated apps cause no redraw.
     */
    private BroadcastReceiver localChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.xiaomi.assistant.LOCAL_APP_CHANGED".equals(intent.getAction()))
            {
                // The extra may be absent; handleLocalAppChanges treats a null or empty list as no
                // change.
                List<AppOperationManager.LocalChangeApp> apps = intent
                        .getParcelableArrayListExtra("apps");
                if (handleLocalAppChanges(apps))
                {
                    getAppListView().refreshData();
                }
            }
        }

    };
    /**
     * Shows the bottom floating bar when the list is scrolled to its very end or moves back toward
     * the top; scrolling further down leaves it alone. Between callbacks it keeps the first
     * visible position and that child's bottom edge so it can tell the direction.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        private int prevFirstVisibleItem;
        private float prevFirstItemBottom;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i)
        {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                int totalItemCount)
        {
            // 空列表不处理，一般不会执行到这里
            if (absListView.getChildCount() == 0)
            {
                Logger.info(TAG, "No child item, no need process scroll action");
                return;
            }

            // 注意：是总的overview size,而不是visibles
            // 注意：在visible+first==total的时候，bottom才有效,即滚动条拉到底部
            if (totalItemCount == firstVisibleItem + visibleItemCount)
            {
                // Counts as fully scrolled only when the last child's bottom plus the bottom
                // padding equals the list height. With height 800 and padding 16, a last bottom of
                // 784 qualifies; 790 does not.
                if (absListView.getHeight() == (absListView.getChildAt(absListView.getChildCount() - 1)
                        .getBottom() + absListView.getPaddingBottom()))
                {
                    showBottomFloatingBar();

                    // The state is saved before the early return so the next callback compares
                    // against this bottom position.
                    prevFirstVisibleItem = firstVisibleItem;
                    prevFirstItemBottom = absListView.getChildAt(0).getBottom();
                    return;
                }
            }
            // While the first visible row stays the same, the movement of its bottom edge tells
            // the direction.
            float cur = absListView.getChildAt(0).getBottom();
            if (firstVisibleItem == prevFirstVisibleItem)
            {
                // Within the same first row, a bottom edge that grew by more than 2 px means the
                // content moved down. For example, a previous bottom of 300 and a current one of
                // 305 give diff -5, which shows the bar. Changes within ±2 px do nothing.
                float diff = prevFirstItemBottom - cur;
                if (diff > 2)
                {
                }
                else if (diff < -2)
                {
                    showBottomFloatingBar();
                }
            }
            else if (firstVisibleItem > prevFirstVisibleItem)
            {
                // Do nothing
            }
            else
            {
                // A smaller first visible position than last time means the list moved back toward
                // the top.
                showBottomFloatingBar();
            }
            // Saved after every callback that does not hit the bottom case, including ones that
            // showed nothing.
            prevFirstVisibleItem = firstVisibleItem;
            prevFirstItemBottom = cur;

        }
    };
    private OverviewUpdater overviewUpdater = new OverviewUpdater();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before the listeners and the receiver are registered, because showAppList and
        // handleLocalAppChanges both read the map.
        appOverviews = new ConcurrentHashMap<String, AppInfo.AppOverview>();
        // Inflated once and reused; showAppList fills its count text and padding and attaches it
        // as the list header.
        headerView = LayoutInflater.from(this).inflate(R.layout.apk_file_list_view_header, null);
        queryRemoteBinderInfo();
        setupListeners();
        ApkPostManagerProxy.getInstance().registerListener(this, statusListener);
        registerLocalChangeReceiver();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        ApkPostManagerProxy.getInstance().unregisterListener();
        unregisterLocalChangeReceiver();
    }

    /**
     * Sends row button clicks to handleAppButtonAction with a null third argument, recomputes a
     * row's queue state whenever the list reports an item change, and hooks the scroll listener.
     * Does nothing if the subclass has no list view yet.
     */
    private void setupListeners()
    {
        AppListViewV2 appListView = getAppListView();
        if (appListView != null)
        {
            appListView.setOnAppCtrlBtnClickListener(
                    new AppListItemView.OnAppCtrlBtnClickListener()
            {
                @Override
                public void onCtrlButtonClick(AppListItemView itemView,
                        AppInfo.AppOverview overview, int action, boolean needDelayShow)
                {
                    handleAppButtonAction(itemView, overview, null, action, needDelayShow);
                }
            });

            appListView.setOnAppListItemChangeListener(
                    new AppListViewV2.OnAppListItemChangeListener()
            {
                @Override
                public void onItemChange(AppListItemView itemView)
                {
                    // Each changed row gets its waiting or installing display rebuilt from the
                    // post manager's queue instead of keeping what it showed before.
                    setDeviceListListener(itemView);
                }
            });
            appListView.setDividerEnabled(true);
            appListView.setExtensionalScrollListener(scrollListener);
        }
    }

    @Override
    protected void onAirkanReady()
    {
        // One version check runs at once if a device is already connected, and another runs for
        // every message with a non-null topic. Each runs on the shared thread pool, so checks can
        // overlap.
        if (isDeviceConnected())
        {
            new TvVersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        setMessageCallback(new MilinkActivity.MessageCallback ()
        {
            @Override
            public void onMessage(String topic)
            {
                if (topic != null)
                {
                    new TvVersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Posts to handler5 so the list is changed on the handler's thread. Each overview gets
     * installs/sdkVersion from the local app records: no local app gives 0/9, a local app that is
     * not outdated gives 2/12, and an outdated local app gives 3/11. A null or empty result, or a
     * missing list view, instead adds the empty-state layout to the root view.
     */
    public void showAppList(final List<AppInfo.AppOverview> result)
    {
        handler5.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (result != null && result.size() > 0 && getAppListView() != null)
                {
                    List<AppInfo.AppOverview> tmpList = new ArrayList<AppInfo.AppOverview>();
                    for (AppInfo.AppOverview apk : result)
                    {
                        if (apk == null || (apk.getName() == null) || apk.getPackageName() == null)
                        {
                            return;
                        }

                        AppOperationManager appOperationManager = AppOperationManager.getInstance();
                        if (appOperationManager.containsLocalApp(apk.getName()))
                        {
                            if (!appOperationManager.isLocalAppOutdated(apk.getName(), apk.getVersionCode()))
                            {
                                apk.setInstalls(2);
                                apk.setSdkVersion(12);
                            }
                            else
                            {
                                apk.setInstalls(3);
                                apk.setSdkVersion(11);
                            }
                        }
                        else
                        {
                            apk.setInstalls(0);
                            apk.setSdkVersion(9);
                        }
                        // Keyed by name because updateOverviewInstallStatus looks entries up with
                        // getName.
                        appOverviews.put(apk.getName(), apk);
                        tmpList.add(apk);
                    }
                    getAppListView().appendData(tmpList);
                    TextView apk_count_title = (TextView) headerView
                            .findViewById(R.id.apk_count_title);
                    String title = getResources().getString(R.string.apk_file_list_view_header);
                    if (result != null)
                    {
                        // The header string is a format with one placeholder, filled with the size
                        // of the whole result; with 5 overviews it shows 5.
                        apk_count_title.setText(String.format(title, result.size()));
                    }
                    // Dimension resources are converted to whole pixels: margin_54 for the left
                    // and right padding, margin_20 for the top and bottom.
                    int px = (int) getResources().getDimension(R.dimen.margin_54);
                    int px2 = (int) getResources().getDimension(R.dimen.margin_20);
                    headerView.findViewById(R.id.listhead_group).setPadding(px, px2, px, px2);
                    getAppListView().setHeadView(headerView);
                }
                else
                {
                    // Fills the root with the no-APK layout at match-parent size in both
                    // directions.
                    ViewGroup root = (ViewGroup) findViewById(R.id.activity_app_category_list_root);
                    root.addView(View.inflate(ApkFilesListBaseActivity.this,
                            R.layout.widget_no_apk, null),
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            }
        });

    }

    public abstract AppListViewV2 getAppListView();

    protected abstract void queryRemoteBinderInfo();

    private void registerLocalChangeReceiver()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.assistant.LOCAL_APP_CHANGED");
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(localChangeReceiver, filter);
    }

    private void unregisterLocalChangeReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localChangeReceiver);
        // Cleared once unregistered; registration happens only in onCreate, so this runs only on
        // the way out of onDestroy.
        localChangeReceiver = null;
    }

    /**
     * 处理本地app变化
     */
    private boolean handleLocalAppChanges(List<AppOperationManager.LocalChangeApp> list)
    {
        // Becomes true only when at least one stored overview's state actually changes, so the
        // caller can skip a refresh otherwise.
        boolean ret = false;
        if (list != null && list.size() > 0)
        {
            for (AppOperationManager.LocalChangeApp app : list)
            {
                String packageName = app.getPackageName();
                AppInfo.AppOverview item = appOverviews.get(packageName);
                // Overviews at sdkVersion 6, 3 or 0 are skipped. Those are the values
                // updateInstallingStatus (6, 3) and setDeviceListListener (0) set while a push is
                // in progress, so a local change does not overwrite a row the post manager is
                // still driving.
                if (item != null && item.getSdkVersion() != 6
                        && item.getSdkVersion() != 3
                        && item.getSdkVersion() != 0)
                {
                    switch (app.getChangeType())
                    {
                        case ADD:
                        case UPDATE:
                        {
                            // Example: overview versionCode 20 with local appCode 15 gives 3/11,
                            // logged as update; appCode 20 or 25 gives 2/12, logged as install.
                            // The installs checks stop an already-set state from being reported as
                            // a change.
                            if (item.getVersionCode() > app.getAppCode()
                                    && item.getInstalls() != 3)
                            {
                                // 如果需要更新
                                item.setInstalls(3);
                                item.setSdkVersion(11);
                                Logger.info(TAG, "change app(" + item.getPackageName() + ") status to update");
                                ret = true;
                            }
                            else if (item.getVersionCode() <= app.getAppCode()
                                    && item.getInstalls() != 2)
                            {
                                // 如果需要安装
                                item.setInstalls(2);
                                item.setSdkVersion(12);
                                Logger.info(TAG, "change app(" + item.getPackageName() + ") status to install");
                                ret = true;
                            }
                            else
                            {
                                Logger.debug(TAG, "need not update app to install or update");
                            }
                        }
                        break;
                        case DELETE:
                        {
                            // A delete moves any state other than installs 0 to 0/9, the pair
                            // showAppList uses for apps with no local record.
                            if (item.getInstalls() != 0)
                            {
                                // 如果不是未安装状态,设置成未安装状态
                                item.setInstalls(0);
                                item.setSdkVersion(9);
                                Logger.info(TAG, "change app(" + item.getPackageName() + ") status to uninstall");
                                ret = true;
                            }
                            else
                            {
                                Logger.debug(TAG, "need not update app to uninstall");
                            }
                        }
                        break;
                    }
                }
            }
        }
        else
        {
            Logger.debug(TAG, "no update app ");
        }
        return ret;
    }

    /**
     * Rebuilds a row's queue state from the post manager's app list, matching rows by icon URL
     * with case ignored. Progress is reset to 0 first. If the matching entry is at the head of the
     * queue the row gets the installing display; otherwise sdkVersion and display status become 0.
     * A row that is not in the queue keeps its state apart from the reset progress.
     */
    private void setDeviceListListener(AppListItemView view)
    {
        if (view != null && view.getData() != null && view.getData().getIconUrl() != null)
        {
            System.out.println("updateViewWaitingAndInstallingStatus: " + view.getData().getIconUrl());

            view.getProgressView().setProgress(0);
            String checkApkUrl = view.getData().getIconUrl();
            ArrayList<AppInfo.AppOverview> tmpList = new ArrayList<AppInfo.AppOverview>();
            // The queue is copied into a local list, so iteration and indexOf work on one
            // snapshot.
            tmpList.addAll(ApkPostManagerProxy.getInstance().getApps());
            for (AppInfo.AppOverview tmpApk : tmpList)
            {
                if (checkApkUrl.equalsIgnoreCase(tmpApk.getIconUrl()))
                {
                    System.out.println("checkApkUrl.equalsIgnoreCase: " + view.getData().getIconUrl());
                    // indexOf returns the first equal element, so 0 means the match is at the head
                    // of the queue.
                    if (tmpList.indexOf(tmpApk) == 0)
                    {
                        System.out.println("tmpList.indexOf(tmpApk) == 0: " + view.getData().getIconUrl());
                        updateInstallingStatus(view);
                    }
                    else
                    {
                        System.out.println("tmpList.indexOf(tmpApk) != 0: " + view.getData().getIconUrl());
                        view.getData().setSdkVersion(0);
                        view.setDisplayStatus(0);
                    }
                }
            }
        }
    }

    /**
     * getRank is used as the APK length and compared with the proxy's current progress. Rows at
     * sdkVersion 12 and lengths of zero or less are left unchanged. At or above 90% the row
     * becomes state 6 and the bar is held at 90%; below that it shows state 3 with the real
     * progress. With length 1000, progress 950 gives state 6 and a bar at 900/1000, and progress
     * 400 gives state 3 and a bar at 400/1000.
     */
    private void updateInstallingStatus(AppListItemView view)
    {
        if (view != null && view.getData() != null)
        {
            int apkLength = view.getData().getRank();
            int curLength = ApkPostManagerProxy.getInstance().getProgress();
            System.out.println("updateViewInstallingStatus curLength: " + curLength);

            if (apkLength > 0)
            {
                if (view.getData().getSdkVersion() != 12)
                {
                    if (curLength >= (apkLength * 0.9f))
                    {
                        view.getData().setSdkVersion(6);
                        view.setDisplayStatus(6);
                        view.getProgressView().setMax(apkLength);
                        view.getProgressView().setProgress((int) (apkLength * 0.9f));
                    }
                    else
                    {
                        view.getData().setSdkVersion(3);
                        view.setDisplayStatus(3);
                        view.getProgressView().setMax(apkLength);
                        view.getProgressView().setProgress(curLength);
                    }
                }
            }
        }
    }

    public void onProgressUpdate2(int curLength, AppInfo.AppOverview progressApkItem)
    {
        Logger.debug(TAG, "onProgressUpdate cur: " + curLength + " apk: "
                + progressApkItem.getIconUrl());
        // Keeps only the latest overview in the single shared updater. Removing it before posting
        // leaves at most one pending run, so a burst of callbacks causes one row update per
        // handler pass.
        overviewUpdater.setOverview(progressApkItem);
        handler5.removeCallbacks(overviewUpdater);
        handler5.post(overviewUpdater);
    }

    public void onInstallStatusChanged(final boolean result,
            final AppInfo.AppOverview finishApkItem)
    {
        // Drops any pending progress run so it cannot repaint the row as installing after the
        // result has been applied.
        handler5.removeCallbacks(overviewUpdater);
        handler5.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (finishApkItem != null && finishApkItem.getName() != null)
                {
                    // The stored overview is updated even when its row is off screen; only the
                    // list's current children are then repainted, matched by name with case
                    // ignored.
                    updateOverviewInstallStatus(result, finishApkItem);
                    if (getAppListView() != null)
                    {
                        ListViewEx deviceList = getAppListView().getListView();
                        if (deviceList != null)
                        {
                            for (int i = 0, j = deviceList.getChildCount();
                                    i < j; i++)
                            {
                                View view = deviceList.getChildAt(i);
                                if (view instanceof AppListItemView)
                                {
                                    AppListItemView apkitemView = (AppListItemView) view;
                                    AppInfo.AppOverview apkItem = apkitemView.getData();
                                    if (apkItem != null && apkItem.getName() != null
                                            && apkItem.getName()
                                            .equalsIgnoreCase(finishApkItem.getName()))
                                    {
                                        updateViewInstallStatus(result, apkitemView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies the result to the stored overview: success gives sdkVersion 12 with installs 2,
     * failure gives 9 with 0. An overview at sdkVersion 0 changes only when the post queue is
     * empty. For example, sdkVersion 0 with two apps queued stays unchanged, while sdkVersion 3
     * changes whatever the queue holds.
     */
    private void updateOverviewInstallStatus(final boolean result,
            final AppInfo.AppOverview finishApkItem)
    {
        if (finishApkItem != null && finishApkItem.getName() != null)
        {
            AppInfo.AppOverview tempApkOverview = appOverviews.get(
                    finishApkItem.getName());
            if (tempApkOverview != null)
            {
                int waitingAppsSize = ApkPostManagerProxy.getInstance().getApps().size();
                System.out.println("updateDataInstallSucceedStatus waitingSize: " + waitingAppsSize);
                if (tempApkOverview.getSdkVersion() != 0
                        || waitingAppsSize <= 0)
                {
                    if (result)
                    {
                        tempApkOverview.setSdkVersion(12);
                        tempApkOverview.setInstalls(2);

                    }
                    else
                    {
                        tempApkOverview.setSdkVersion(9);
                        tempApkOverview.setInstalls(0);
                    }
                }
            }
        }
    }

    /**
     * Uses the same rule as updateOverviewInstallStatus and also sets the display status. On
     * success the overview is added to AppOperationManager's local app records; on failure the
     * progress bar goes back to 0.
     */
    private void updateViewInstallStatus(final boolean result, final AppListItemView view)
    {
        if (view != null && view.getData() != null)
        {
            int waitingAppsSize = ApkPostManagerProxy.getInstance().getApps().size();
            System.out.println("updateViewInstallSucceedStatus waitingSize: " + waitingAppsSize);
            if (view.getData().getSdkVersion() != 0
                    || waitingAppsSize <= 0)
            {
                if (result)
                {
                    view.getData().setSdkVersion(12);
                    view.getData().setInstalls(2);
                    view.setDisplayStatus(12);
                    AppOperationManager.getInstance().addLocalAppOverview(view.getData());
                }
                else
                {
                    view.getData().setSdkVersion(9);
                    view.getData().setInstalls(0);
                    view.setDisplayStatus(9);
                    view.getProgressView().setProgress(0);
                }

            }
        }
    }


    /**
     * Reusable Runnable that holds the most recent progress overview; setOverview overwrites it,
     * so a run uses whatever was set last. It refreshes the installing display of the first
     * visible row with the same icon URL (case ignored) and stops at that match.
     */
    private class OverviewUpdater implements Runnable
    {
        private AppInfo.AppOverview overview;

        public void setOverview(AppInfo.AppOverview overview)
        {
            this.overview = overview;
        }

        public void run()
        {
            if (overview != null && overview.getIconUrl() != null
                    && getAppListView() != null)
            {
                ListViewEx deviceList = getAppListView().getListView();
                if (deviceList != null)
                {
                    for (int i = 0, j = deviceList.getChildCount();
                            i < j; i++)
                    {
                        View view = deviceList.getChildAt(i);
                        if (view instanceof AppListItemView)
                        {
                            AppListItemView apkitemView = (AppListItemView) view;
                            AppInfo.AppOverview item = apkitemView.getData();
                            if (item != null && item.getIconUrl() != null
                                    && item.getIconUrl().equalsIgnoreCase(overview.getIconUrl()))
                            {
                                updateInstallingStatus(apkitemView);
                                break;
                            }
                        }
                    }
                }

            }

        }

    }
}
