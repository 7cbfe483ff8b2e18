/*
 * Base activity for screens that list TV apps. Subclasses supply the list widget
 * (resolveSourceType), page fetching (loadMore) and the install-queue check. onCreate builds
 * pagination state and a map of overviews keyed by name, wires the list's click, button,
 * item-change and load-more listeners, and registers a local broadcast receiver for app changes.
 * Loaders hand results to showAppOverviews, which posts to a shared Handler, stamps each overview
 * with an install state from AppOperationManager, stores it in the map and appends it to the list.
 * Change broadcasts re-stamp those same map entries and refresh the list only when some state
 * changed. Load errors are shown by error code.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlerio.airkan.common.Logger;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.phone.remotecontroller.ui.AppListView;
import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppItemBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.util.AppInstallManager;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AppListBaseActivity extends AppBaseActivity {

    /**
     * Static, so every instance posts to the same Handler; it binds to the looper of the thread
     * that first loads this class.
     */
    private static Handler handler6 = new Handler();
    /**
     * Holds the paging state (next page, whether more pages exist, whether a load may start) that
     * the load-more listener reads.
     */
    private Pagination loadState;

    private LoadResultView loadResultView;
    private LoadResultView.LoadResultButtonListener buttonClickListener;

    /**
     * Static, so each onCreate overwrites it and all instances log under the name of the most
     * recently created screen.
     */
    private static String logTag;

    /**
     * Filled by showAppOverviews and read by applyLocalChanges. The same objects are appended to
     * the list widget, so changing an entry here changes what a refresh draws.
     */
    protected ConcurrentHashMap<String, AppInfo.AppOverview> appOverviews;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "AppListBaseActivity :" + show2().name();

        loadState = new Pagination();
        appOverviews = new ConcurrentHashMap<String, AppInfo.AppOverview>();

        // Runs before setUpListView, so the subclass check happens before any list listeners are
        // attached.
        checkWaitInstall();

        setUpListView();

        registerLocalAppReceiver();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        Logger.info(logTag, "onrestart");


        // Only rows now attached to the ListView (getChildCount) are queued again. Rows scrolled
        // off screen are reached later through the item-change listener.
        AppListView listView = resolveSourceType();
        AppInstallManager installManager = getInstallQueue();
        if (listView == null || installManager == null){
            return;
        }
        ListView listViewe = listView.getListView();
        if (listViewe != null) {
            for (int i=0;i<listViewe.getChildCount();i++){
                View v = listViewe.getChildAt(i);
                if (v!= null && (v instanceof AppItemBaseView)) {
                    installManager.requestInstall((AppItemBaseView) v);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null clears every pending Runnable on the shared Handler, including
        // showAppOverviews posts queued by other instances.
        handler6.removeCallbacksAndMessages(null);

        unregisterLocalAppReceiver();
    }

    /************************************************************************
     ****************************监测个人app******************************
     ************************************************************************/

    private void registerLocalAppReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.assistant.LOCAL_APP_CHANGED");

        LocalBroadcastManager.getInstance(this).registerReceiver(localAppChangeReceiver, intentFilter);
    }

    private void unregisterLocalAppReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAppChangeReceiver);
        // Nulling the field after unregistering means a later call would pass null to
        // unregisterReceiver.
        localAppChangeReceiver = null;
    }

    private BroadcastReceiver localAppChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == "com.xiaomi.assistant.LOCAL_APP_CHANGED") {
                // The changed apps travel in the "apps" parcelable list extra.
                ArrayList<AppOperationManager.LocalChangeApp> list = intent.getParcelableArrayListExtra("apps");
                // The list is refreshed only when at least one overview's install state changed,
                // but the subclass hook still runs for every matching broadcast.
                boolean ret = applyLocalChanges(list);
                if (ret) {
                    resolveSourceType().refreshData();
                }
                onLocalAppChanged(list);
            }
        }
    };

    /**
     * Hook for subclasses, called after local changes are applied. The list may be null when the
     * extra is absent.
     */
    protected void onLocalAppChanged(ArrayList<AppOperationManager.LocalChangeApp> list) {
    }

    protected abstract void checkWaitInstall();

    private void setUpListView(){
        AppListViewV2 listView = resolveSourceType();

        if(listView != null){

            //left area clicked
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Items in the adapter are taken to be AppInfo.AppOverview instances; any
                    // other item type throws ClassCastException here.
                    final AppInfo.AppOverview appOverview = (AppInfo.AppOverview) adapterView.getItemAtPosition(i);
                    handleAppItemAction(appOverview);
                    onAppItemClicked();
                }
            });
            //right area clicked
            listView.setOnAppCtrlBtnClickListener(new AppListItemView.OnAppCtrlBtnClickListener() {
                @Override
                public void onCtrlButtonClick(AppListItemView itemView, AppInfo.AppOverview overview, int action, boolean isRollBackSupport) {
                    // Item-button presses from this list pass null as the third argument of
                    // handleAppButtonAction.
                    handleAppButtonAction(itemView, overview, null, action, isRollBackSupport);
                }
            });

            listView.setOnAppListItemChangeListener(new AppListViewV2.OnAppListItemChangeListener() {

                @Override
                public void onItemChange(AppListItemView itemView) {
                    // When a row is bound to a new item, it is queued with the install manager
                    // again, if one exists.
                    AppInstallManager appInstallManager = getInstallQueue();
                    if (appInstallManager != null)
                        appInstallManager.requestInstall(itemView);
                }
            });
            listView.setDividerEnabled(true);

            listView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {

                @Override
                public boolean onLoadMore(ListView view) {
                    Logger.info(logTag, "onLoadMore called,can:"+loadState.canLoad()+",hasmore:"+loadState.hasNextPage());
                    // A page is requested only when more pages exist and no load is blocked.
                    // nextPage() supplies the number handed to the subclass's loadMore.
                    if (loadState.hasNextPage() && loadState.canLoad()) {
                        loadMore(loadState.nextPage());
                        Logger.info(logTag, "loading more valid");
                    }
                    // Always returns false, whether or not a load was started.
                    return false;
                }
            });
            listView.getListView().setOnSwipeScrollListener(new ConnectingStateListener(this));

            // loadResultView stays null when resolveSourceType returns null, so hide() then
            // returns null.
            loadResultView = new LoadResultView(this);
            listView.setLoadingView(loadResultView);

            listView.setLoadingMoreView(new AssistantLoadingView(this));

            // Applies a listener given through setButtonClickListener before the view existed; the
            // setter covers the opposite order.
            if (buttonClickListener != null) {
                loadResultView.setOnButtonClickListener(buttonClickListener);
            }
        }
    }

    /**
     * Called from the load-more listener with the page number from the pagination state.
     */
    public abstract void loadMore(int page);

    /**
     * Supplies the list widget used for setup, refreshes, error display and appends. A null return
     * skips setup and most handling.
     */
    public abstract AppListViewV2 resolveSourceType();

    @Override
    protected void onAirkanReady() {

    }

    @Override
    public LoadingBaseView hide(){
        return loadResultView;
    }

    @Override
    protected String getActivityName() {
        return show2() != null ? show2().name() : null;
    }

    protected void onAppItemClicked() {

    }

    public Pagination getLoadState() {
        return loadState;
    }

    /************************************************************************
     **************************分页加载接口异常处理**************************
     ************************************************************************/

    public void onLoadFailed(int error) {
        // A null text means case 2 shows the default load-more failure instead of custom footer
        // text.
        handleFailedResult(error, null);
    }

    public void handleFailedResult(int error, String errorStr) {

        AppListView bottomLayout = resolveSourceType();
        if (bottomLayout == null) {
            Logger.info(logTag,"handleFailedResult listview is null");
            return;
        }
        Logger.debug(logTag,"handleFailedResult resultCode :"+error+",text:"+errorStr);
        // 1 replaces the list with the no-search-content view; 2 changes only the load-more
        // footer; 3 shows a failure or no-network view, depending on connectivity now. Any other
        // code does nothing beyond the debug log.
        switch (error) {
            case 1:
                loadResultView.showResult(LoadResultView.ResultType.NOSEARCHCONTENT);
                bottomLayout.showResultView();
                break;

            case 2:
                if (errorStr == null) {
                    bottomLayout.showLoadMoreFailed();
                } else {
                    bottomLayout.setLoadMoreText(errorStr);
                }
                break;

            case 3:
                if (NetUtils.isNetworkAvailable(this)) {
                    loadResultView.showResult(LoadResultView.ResultType.FAILED);
                } else {
                    loadResultView.showResult(LoadResultView.ResultType.NONETWORK);
                }
                bottomLayout.showResultView();
                break;
        }
    }

    /**
     * 设置网络异常页面点击重试按键的回调
     */
    public void setButtonClickListener(LoadResultView.LoadResultButtonListener listener) {
        buttonClickListener = listener;
        // When the result view already exists, the listener is attached at once; otherwise
        // setUpListView attaches the stored one later.
        if (buttonClickListener != null && loadResultView != null) {
            loadResultView.setOnButtonClickListener(buttonClickListener);
        }
    }

    /************************************************************************
     ***********************************界面更新***************************
     ************************************************************************/

    /**
     * <strong>非UI线程调用，异步更新界面</strong>
     */
    public void showAppOverviews(final List<AppInfo.AppOverview> overviews) {
        // The work runs on the shared Handler's thread, not the caller's, so overviews must not be
        // changed by the caller after this call.
        handler6.post(new Runnable(){
            @Override
            public void run(){

                // 检查完整性
                if(overviews != null) {

                    List<AppInfo.AppOverview> realOverviews = new ArrayList<AppInfo.AppOverview>();
                    for(AppInfo.AppOverview overview : overviews) {
                        // 如果有一个表项不合要求，整个返回。
                        if(overview == null || overview.getName() == null || overview.getPackageName() == null) {
                            // One bad entry drops the whole batch without appending anything.
                            // Entries before it are already stamped and stored in appOverviews.
                            // Example: [A, null, B] leaves A in the map but not in the list.
                            return;
                        }
                        AppOperationManager operManager = AppOperationManager.getInstance();
                        // Three outcomes: present and current gives installs 2 / sdk 12; present
                        // but outdated gives 3 / 11; absent gives 0 / 9. applyLocalChanges logs
                        // these states as install, update and uninstall.
                        if (operManager.containsLocalApp(overview.getName())) {
                            if (!operManager.isLocalAppOutdated(overview.getName(), overview.getVersionCode())) {
                                overview.setInstalls(2);
                                overview.setSdkVersion(12);
                            } else {
                                overview.setInstalls(3);
                                overview.setSdkVersion(11);
                            }
                        } else {
                            overview.setInstalls(0);
                            overview.setSdkVersion(9);
                        }

                        // A later overview with the same name replaces the earlier map entry,
                        // though both are appended.
                        appOverviews.put(overview.getName(), overview);

                        realOverviews.add(overview);
                    }

                    AppListViewV2 listView = resolveSourceType();

                    // The whole input list is appended as given, after every entry has passed the
                    // check.
                    listView.appendData(overviews);
                }
            }
        });
    }

    /**
     * <strong>非UI线程调用，异步更新界面</strong>
     */
    public void showAppOverviews(final AppInfo.AppOverview[] overviews) {
        // Same checks and stamping as the List variant, but on an array. A bad entry again
        // abandons the whole batch.
        handler6.post(new Runnable(){
            @Override
            public void run(){

                // 检查完整性
                if(overviews != null) {

                    final List<AppInfo.AppOverview> list = new ArrayList<AppInfo.AppOverview>();
                    for(AppInfo.AppOverview overview : overviews) {
                        if(overview == null || overview.getName() == null || overview.getPackageName() == null) {
                            return;
                        }

                        AppOperationManager operManager = AppOperationManager.getInstance();
                        if (operManager.containsLocalApp(overview.getName())) {
                            if (!operManager.isLocalAppOutdated(overview.getName(), overview.getVersionCode())) {
                                overview.setInstalls(2);
                                overview.setSdkVersion(12);
                            } else {
                                overview.setInstalls(3);
                                overview.setSdkVersion(11);
                            }
                        } else {
                            overview.setInstalls(0);
                            overview.setSdkVersion(9);
                        }

                        appOverviews.put(overview.getName(), overview);
                    }

                    AppListViewV2 listView = resolveSourceType();

                    // Appends the array directly; the list built above is not used.
                    listView.appendData(overviews);

                }
            }
        });
    }


    /**
     * Returns true only if at least one stored overview changed state. A null or empty list
     * returns false. Apps with no map entry are skipped.
     */
    private boolean applyLocalChanges(List<AppOperationManager.LocalChangeApp> changeApps) {
        if (changeApps != null && changeApps.size() > 0) {
            boolean needUpdate = false;
            for (AppOperationManager.LocalChangeApp changeApp : changeApps) {
                String name = changeApp.getPackageName();
                // The map was filled by name in showAppOverviews, but this lookup uses the
                // change's package name. An entry matches only when the two strings are equal.
                AppInfo.AppOverview overview = appOverviews.get(name);
                if (overview == null) {
                    Logger.debug(logTag, "not find :" + changeApp.getAppName() + " in  list ");
                    continue;
                }

                switch (changeApp.getChangeType()) {
                    case ADD:
                    case UPDATE:
                        // Example: overview versionCode 20, local code 15, installs 2, so it
                        // becomes 3 / 11. With local code 20 and installs 3, the second test makes
                        // it 2 / 12. Each break leaves the switch, not the loop.
                        if (overview.getVersionCode() > changeApp.getAppCode() && overview.getInstalls() != 3) {
                            overview.setInstalls(3);
                            overview.setSdkVersion(11);
                            Logger.info(logTag, "change app(" + overview.getPackageName() + ") status to update");
                            needUpdate=true;
                            break;
                        }
                        if (overview.getVersionCode() <= changeApp.getAppCode() && overview.getInstalls() != 2) {
                            overview.setInstalls(2);
                            overview.setSdkVersion(12);
                            Logger.info(logTag, "change app(" + overview.getPackageName() + ") status to install");
                            needUpdate = true;
                            break;
                        }

                        Logger.debug(logTag, "need not update app to install or update");
                        break;
                    case DELETE:
                        // A deletion resets any non-zero state to 0 / 9. An overview already at 0
                        // leaves needUpdate unchanged.
                        if (overview.getInstalls() != 0) {
                            overview.setInstalls(0);
                            overview.setSdkVersion(9);
                            Logger.info(logTag, "change app(" + overview.getPackageName() + ") status to uninstall");
                            needUpdate = true;
                            break;
                        }
                        Logger.debug(logTag, "need not update app to uninstall");
                        break;
                }
            }
            return needUpdate;
        }
        Logger.debug(logTag, "no update app ");

        return false;
    }
}
