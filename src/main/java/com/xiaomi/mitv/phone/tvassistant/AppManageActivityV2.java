/*
 * Shows the apps installed on the connected TV and lets the user act on them from a swipeable
 * list. When the base class reports readiness, onAirkanReady checks the network and the device.
 * requestTvAppData then registers queryInstalledCallback, and its result goes through
 * handleAppInfos, which fills the list and the storage header. handleAppInfos then asks the app
 * store for details, and fillAppOverview merges them into the same overview objects and refreshes
 * the rows. Failures go through showFailedResult, which picks a result page or, when no device is
 * connected, sets pendingRefresh so the next window focus retries; a UDT data-channel connection
 * or a local app-changed broadcast also restarts the query.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.AppEntry;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.AppHelper;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfos;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManageActivityV2 extends AppBaseActivity {
    private static final String TAG = "AppManageActivityV2";
    /**
     * Static, so every instance shares it; server results are posted through it, and onDestroy
     * removes all of its pending runnables.
     */
    private static final Handler handler = new Handler();

    /**
     * Wraps one overview so appHolderMap can record which app names were already seen in the
     * current batch.
     */
    private class AppOverviewHolder {
        AppInfo.AppOverview overview;
        @SuppressWarnings("UnusedDeclaration")
        private boolean marked = false;

        public AppOverviewHolder(AppInfo.AppOverview overview) {
            this.overview = overview;
        }
    }

    /**
     * Keyed by overview name, which convertToAppOverviews fills with the TV package name; it is
     * cleared before every rebuild and on each data-channel reconnection.
     */
    private ConcurrentHashMap<String, AppOverviewHolder> appHolderMap;
    private AppListViewV2 appListView;
    private RCTitleBarV3 titleBar;
    private LoadResultView loadResultView;
    private View headView;
    /**
     * Lets a local app-changed broadcast re-run the whole TV query; it is registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver localAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.xiaomi.assistant.LOCAL_APP_CHANGED") {
                requestTvAppData();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is created, and setupView runs, before the receiver is registered, because a
        // broadcast can call requestTvAppData, which needs the list view and header that setupView
        // builds.
        appHolderMap = new ConcurrentHashMap<String, AppOverviewHolder>();
        setContentView(R.layout.activity_app_category_list);
        setupView();
        registerLocalAppReceiver();
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app's process reach the
     * receiver.
     */
    private void registerLocalAppReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.assistant.LOCAL_APP_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAppReceiver, filter);
    }

    private void unregisterLocalAppReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAppReceiver);
        localAppReceiver = null;
    }

    @Override
    protected void onAirkanReady() {
        // The UDT listener is installed first so that a data-channel connection still triggers a
        // reload whatever the checks below decide. Either a general network connection or Wi-Fi
        // counts as network.
        setUdtConnectListener(udtConnectListener);
        if (NetUtils.isNetworkConnected(this) || com.evlerio.util.NetUtils.isWifiConnected(this)) {
            if (isDeviceConnected()) {
                // 网络可用并且已连接设备，直接获取应用数据
                requestTvAppData();
            } else {
                // 网络可用，但是没有连接设备
                showFailedResult(6);
            }
        } else {
            // 没有网络
            showFailedResult(7);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the field that holds the TV query callback. Because the handler is static, this
        // also removes every pending runnable on it, so a server result that was posted but has
        // not yet run is discarded.
        queryInstalledCallback = null;
        handler.removeCallbacksAndMessages(null);
        unregisterLocalAppReceiver();
    }

    @Override
    protected String getActivityName() {
        return TAG;
    }

    // UDT连接状态回调
    private UDTClientManagerImpl.UdtConnectListener udtConnectListener = new UDTClientManagerImpl.UdtConnectListener() {
        @Override
        public void onStatusChanged(boolean isCtrl, boolean connect, int error) {
            // Only a connect event on the non-control channel reloads; the map and list are
            // emptied first so that rows from the earlier connection are not merged with the new
            // result.
            Log.d(TAG, "udt Status Changed,isctrl:" + isCtrl + ",connect:" + connect);
            //如果不是控制信道，并且是连接动作
            if (!isCtrl && connect) {
                appHolderMap.clear();
                appListView.clearData();
                requestTvAppData();
            }
        }
    };

    /**
     * Starts a new query. It hides the result page and the storage header, which
     * adjustListHeadView shows again if the reply has storage data, then registers
     * queryInstalledCallback, through which the package list arrives.
     */
    private void requestTvAppData() {
        Log.d(TAG, "requestTVInstallAppData");
        appListView.hideResultView();
        headView.setVisibility(View.GONE);
        sendSoftApInfo();
        setDeviceListListener(queryInstalledCallback);
    }

    /**
     * Turns the TV package list into overviews, rebuilds the list, updates the storage header and
     * then requests server details. A null conversion shows code 5 and an empty one code 4. Within
     * a batch only the first overview for a name becomes a row, while a later duplicate replaces
     * the holder in appHolderMap. The full list, duplicates included, is passed on to
     * fetchServerPackageInfos.
     */
    private void handleAppInfos(UDTPackageInfos udtPackageInfos) {
        List<AppInfo.AppOverview> appOverviews = convertToAppOverviews(udtPackageInfos.getGroup());
        if (appOverviews == null) {// 返回数据为空
            showFailedResult(5);
            return;
        }
        if (appOverviews.size() == 0) { // 电视上无数据
            showFailedResult(4);
            return;
        }

            // Map and list are cleared together, so containsKey below only sees names from this
            // batch; for example, the names a, b, a add rows a and b once each.
            appHolderMap.clear();
            appListView.clearData();
            List<AppInfo.AppOverview> newAppOverviews = new ArrayList<AppInfo.AppOverview>();
            for (AppInfo.AppOverview overview : appOverviews) {
                Log.i(TAG, "getAppName:" + overview.getPackageName() +" getIconUrl:" + overview.getDescription());
                if (overview != null && overview.getName() != null) {
                    if (!appHolderMap.containsKey(overview.getName())) {
                        newAppOverviews.add(overview);
                    }
                    appHolderMap.put(overview.getName(), new AppOverviewHolder(overview));
                }
            }

            // The header is set before appendData so that padding and first-row background match
            // whether or not a header is present.
            adjustListHeadView(udtPackageInfos.getExtraData());
            appListView.appendData(newAppOverviews);
            // 从服务器请求应用的数据
        fetchServerPackageInfos(appOverviews);
    }

    /**
     *将应用实体转化成应用概要信息
     * @param udtPackageInfos 实体
     * @return 应用概要信息
     */
    public static List<AppInfo.AppOverview> convertToAppOverviews(List<UDTPackageInfo> udtPackageInfos) {
        // Returns null only when the input list is null; null entries are skipped, so a list
        // holding only nulls yields an empty list, which handleAppInfos reports as code 4.
        List<AppInfo.AppOverview> appOverviews;
        if (udtPackageInfos != null) {
            appOverviews = new ArrayList<AppInfo.AppOverview>();
            AppOperationManager manager = AppOperationManager.getInstance();
            for (UDTPackageInfo udtPackageInfo : udtPackageInfos) {
                if (udtPackageInfo != null) {
                    AppInfo.AppOverview appOverview = new AppInfo.AppOverview();
                    // Fields carry other data here. The download URL field holds the TV version
                    // name until fillAppOverview replaces it, name holds the package name and
                    // packageName holds the label, so everything keyed by getName in this class is
                    // keyed by package name. Enabled holds the system flag.
                    appOverview.setDownloadUrl(udtPackageInfo.getVersionName());
                    appOverview.setName(udtPackageInfo.getPackageName());
                    appOverview.setVersionCode(udtPackageInfo.getVersionCode());
                    appOverview.setPackageName(udtPackageInfo.getLabel());
                    appOverview.setSdkVersion(12);
                    appOverview.setEnabled(udtPackageInfo.isSystem());// 因为没有这个，借用来存储
                    appOverviews.add(appOverview);
                }
            }

            // Registers the converted list with the shared AppOperationManager before returning;
            // fillAppOverview later asks the same manager whether a local app is outdated.
            manager.addLocalAppOverviews(appOverviews);
        } else {
            Log.d(TAG, "no data");
            appOverviews = null;
        }
        return appOverviews;
    }

    /**
     * 请求数据失败时，根据不同的失败原因，展示不同的结果页面
     *
     * @param resultcode 失败的原因
     */
    private void showFailedResult(int resultcode) {
        Log.i(TAG, "handleFailedResult code:" + resultcode);
        // Called on every failure, including when the list already has data and no page is shown.
        queryRemoteBinderInfo();
        // 如果列表不为空，说明之前有获取到数据，不显示结果页面
        if (appListView.getData() != null && appListView.getData().size() > 0) {
            Log.i(TAG, "current listview has data,quit");
        } else {
            // The caller's code is overridden by current conditions, no network first and then no
            // device. For example, a code 5 from a failed query becomes 7 if the network dropped
            // in the meantime. Codes outside 4 to 7 fall to default and show nothing.
            if (!NetUtils.isNetworkConnected(this) && !com.evlerio.util.NetUtils.isWifiConnected(this)) {
                // 没有网络
                resultcode = 7;
            } else if (!isDeviceConnected()) {
                // 没有连接设备
                resultcode = 6;
            }

            switch (resultcode) {
                case 7:
                    loadResultView.showResult(LoadResultView.ResultType.NONETWORK);
                    appListView.showResultView();
                    break;
                case 6:
                    // 不显示结果页，等窗口获取焦点后重新加载
                    pendingRefresh = true;
                    break;
                case 5:
                    loadResultView.showResult(LoadResultView.ResultType.FAILED);
                    appListView.showResultView();
                    break;
                case 4:
                    loadResultView.showResult(LoadResultView.ResultType.NOINTSALLDATA);//电视上没有安装任何应用
                    appListView.showResultView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set only in the no-device case and cleared by the next focus gain.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A focus gain re-runs onAirkanReady. If the device is still missing, that call reaches
        // showFailedResult(6) again and sets the flag again, so each return to the window makes
        // one retry.
        if(hasFocus&&pendingRefresh){
            pendingRefresh = false;
            onAirkanReady();
        }
    }

    /**
     * Receives the TV query result. A non-OK result maps to code 5, an OK result with a null or
     * empty group maps to code 4, and only a non-empty group reaches handleAppInfos.
     */
    private AppBaseActivity.PackageInfosCallback queryInstalledCallback = new AppBaseActivity.PackageInfosCallback() {

        @Override
        public void onResult(int result, UDTPackageInfos udtPackageInfos) {
            Log.i(TAG, "onResult code:" + result);

            queryRemoteBinderInfo();
            if (result == AppBaseActivity.RESULT_OK) {
                if (udtPackageInfos.getGroup() == null || udtPackageInfos.getGroup().size() == 0) {
                    showFailedResult(4);
                    return;
                }
                handleAppInfos(udtPackageInfos);
            } else {
                showFailedResult(5);
            }
        }
    };

    private void adjustListHeadView(JSONObject extraData) {
        Log.i(TAG, "adjustListHeadView : " + extraData);
        // With a header, the header group takes the top padding and the list's own top padding
        // drops to 0; without one, the list keeps the top padding.
        int padding = (int) getResources().getDimension(R.dimen.margin_15);
        int topPadding = (int) getResources().getDimension(R.dimen.margin_20);
        if (extraData == null) {
            appListView.setContentPadding(padding, topPadding, padding, 0);
            appListView.setFirstLastItemBackground(R.drawable.card_break_1, R.drawable.card_break_2, R.drawable.card_break_3);
            appListView.setHeadView(null);
            headView.setVisibility(View.GONE);
            return;
        }
        // A missing or null key leaves its value at 0, and a parse exception keeps whatever was
        // read before it. A reply without total therefore always hides the header, because 0
        // exceeds no free value that is zero or more.
        float total = 0;
        float avaliable = 0;
        try {
            if (!extraData.isNull("total")) {
                total = (float) extraData.getDouble("total");
            } else {
                total = 0;
            }
            if (!extraData.isNull("free")) {
                avaliable = (float) extraData.getDouble("free");
            } else {
                avaliable = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "get storage total:" + total + ",free" + avaliable);
        // The header shows only when total exceeds free and free is not negative; for example,
        // total 16000 with free 6500 passes, while total 0, or free above total, hides it.
        if (total > avaliable && avaliable >= 0) {
            updateStorageSize(total, avaliable);
            // The title shows the selected device's name and keeps its previous text when no
            // device is selected.
            TextView modeltext = (TextView) headView.findViewById(R.id.app_manager_head_title);
            ParcelDeviceData current = getSelectedDevice();
            if (current != null) {
                modeltext.setText(current.name);
            }
            headView.findViewById(R.id.app_manager_listhead_group).setPadding(padding, topPadding, padding, 0);
            appListView.setContentPadding(padding, 0, padding, 0);
            // With the header above it, the first row gets the same background as middle rows;
            // without a header it gets card_break_1, as in the else branch.
            appListView.setFirstLastItemBackground(
                    R.drawable.card_break_2, R.drawable.card_break_2, R.drawable.card_break_3);
            appListView.setHeadView(headView);
            headView.setVisibility(View.VISIBLE);
        } else {
            appListView.setContentPadding(padding, topPadding, padding, 0);
            appListView.setFirstLastItemBackground(R.drawable.card_break_1, R.drawable.card_break_2, R.drawable.card_break_3);
            appListView.setHeadView(null);
            headView.setVisibility(View.GONE);
        }
    }

    private float totalStorage = 0;
    private float freeStorage = 0;

    /**
     * Values are divided by 1000 and shown with at most one decimal, while the progress bar uses
     * the raw values cut to int. Example: total 16000 and free 6500 give "16GB" and "6.5GB", with
     * max 16000 and progress 9500, the used part.
     */
    private void updateStorageSize(float total, float avgliable) {
        Log.d(TAG, "adjustStorageSize:(" + total + "," + avgliable + ")");
        totalStorage = total;
        freeStorage = avgliable;
        TextView totalSize = ((TextView) headView.findViewById(R.id.app_manager_head_total_size));
        DecimalFormat df = new DecimalFormat("###.#");
        totalSize.setText(df.format(total / 1000) + "GB");
        TextView avaliableSize =
                ((TextView) headView.findViewById(R.id.app_manager_head_avaliable_size));
        avaliableSize.setText(df.format(avgliable / 1000) + "GB");

        ProgressBar installProgressbar = (ProgressBar) headView.findViewById(R.id.app_install_progressbar);
        installProgressbar.setMax((int) total);
        installProgressbar.setProgress((int) (total - avgliable));
    }

    /**
     * Builds the title bar, the swipeable app list, the result page and the detached storage
     * header, and adds the list under the title bar. It must run before any method that touches
     * appListView, headView or loadResultView.
     */
    private void setupView() {
        Log.i(TAG, "setupView called");

        titleBar = (RCTitleBarV3) findViewById(R.id.app_category_list_title);
        titleBar.setLeftTitle(getResources().getString(R.string.management_app_management));
        titleBar.setLeftTitleTextViewVisible(true);

        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);

        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SINGLE_TOP makes the system reuse the search activity when it is already on top
                // instead of stacking a second copy.
                Intent search_intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                search_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(search_intent);
            }
        });

        appListView = new AppListViewV2(this);

        // 禁止更多加载
        appListView.setCanLoadMore(false);
        appListView.setDividerEnabled(true);
        appListView.setOnSwipeItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof AppListItemView) {
                    AppListItemView appListItemView = (AppListItemView) v;

                    // A row opens or closes its swipe only when its overview has enabled false,
                    // which convertToAppOverviews sets from the TV system flag, so rows of system
                    // apps never open.
                    if (appListItemView != null && appListItemView.getData() != null &&
                            appListItemView.getData().isEnabled() == false) {
                        if (appListItemView.isSwipeOpen()) {
                            appListItemView.closeSwipe();
                        } else {
                            appListItemView.openSwipe();
                        }
                    }
                }
            }
        });

        appListView.setCanSwipe(true);
        appListView.setOnAppCtrlBtnClickListener(new AppListItemView.OnAppCtrlBtnClickListener() {

            @Override
            public void onCtrlButtonClick(AppListItemView view, AppInfo.AppOverview appOverview, int btnAction,
                          boolean swipeBtn) {
                // Clicks are ignored for overviews whose sdk version is 3 or 6. Otherwise the
                // action is handled, and the app's use count kept by AppHelper is loaded,
                // incremented and saved back on each click.
                if (appOverview != null && appOverview.getSdkVersion() != 3 && appOverview.getSdkVersion() != 6) {
                    handleAppButtonAction(view, appOverview, null, btnAction, swipeBtn);
                    Map<String, Integer> mUsedCountMap = AppHelper.loadUsedCountMap(getBaseContext());
                    AppHelper.incrementUsedCount(mUsedCountMap, appOverview.getName());
                    AppHelper.saveUsedCountMap(getBaseContext(), mUsedCountMap);
                } else {
                    Log.d(TAG, "installing quit click");
                }
            }
        });

        appListView.getListView().setOnSwipeScrollListener(new ConnectingStateListener(this));

        loadResultView = new LoadResultView(this);
        appListView.setResultView(loadResultView);
        // Inflated without a parent, so it stays off screen until adjustListHeadView passes it to
        // setHeadView.
        headView = LayoutInflater.from(this).inflate(R.layout.app_manager_head, null);
        headView.setVisibility(View.GONE);

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.activity_app_category_list_root);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        // The negative top margin pulls the list up under the title bar, which is why the title
        // bar is brought to the front at the end.
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.margin_neg_5);

        appListView.setCanSwipe(true);
        rootView.addView(appListView, layoutParams);

        loadResultView.setOnButtonClickListener(new LoadResultView.LoadResultButtonListener() {

            @Override
            public void onButtonClick(LoadResultView.ResultType buttonType) {
                // Failed and no-network pages retry the query. The no-installed-data page opens
                // MainActivityV2 with intent_showpage set to 2 and closes this screen, and the
                // no-device page shows the bottom floating bar.
                if (buttonType == LoadResultView.ResultType.FAILED
                        || buttonType == LoadResultView.ResultType.NONETWORK) {
                    // 隐藏结果页
                    appListView.hideResultView();
                    requestTvAppData();
                } else if (buttonType == LoadResultView.ResultType.NOINTSALLDATA) {
                    Intent intent = new Intent(AppManageActivityV2.this, MainActivityV2.class);
                    intent.putExtra("intent_showpage", 2);
                    startActivity(intent);
                    finish();
                } else if (buttonType == LoadResultView.ResultType.NODEVICE) {
                    showBottomFloatingBar();
                }

            }
        });

        titleBar.bringToFront();

    }

    @Override
    public LoadingBaseView hide() {
        // Returns the result view built in setupView, so it is null until onCreate has run.
        return loadResultView;
    }

    @Override
    public AppBaseActivity.PageKind show2() {
        return AppBaseActivity.PageKind.MANAGE;
    }

    /**
     * Asks the app store for details of every named overview; the map built here is captured by
     * the callback so that results can be matched back by package name. Null or empty input sends
     * nothing, and an error is only logged.
     */
    private void fetchServerPackageInfos(List<AppInfo.AppOverview> appOverviews) {
        if (appOverviews != null && appOverviews.size() != 0) {
        final Map<String, AppInfo.AppOverview> overviewMap = toPackageMap(appOverviews);

        if (overviewMap == null) {
            Log.i(TAG, "getPackageInfos map is null");
            return;
        }
        ArrayList<String> packageNames = new ArrayList<String>(overviewMap.keySet());
        AppStoreClient.newInstance(this, getIdentity()).fetchPackageInfo(packageNames, new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle bundle) {
                Log.i(TAG, "get package onSuccess");
                if (bundle != null) {
                    final String resultJson = bundle.getString("result");
                    if (resultJson != null) {
                        // The callback only reads the JSON string; parsing and merging are posted
                        // to the static handler, where onDestroy can still drop them before they
                        // run.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<AppInfo.AppOverview> appOverviews = AppJsonParser.parseOverviews(resultJson);
                                fillAppOverview(overviewMap, appOverviews);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "get package failed,msg:" + s);
            }
        });
        } else {
            Log.i(TAG, "no data to requset packageInfo from server");
        }
    }

    /**
     * Merges server data into the local overviews in place, fills missing icons from a cached file
     * and then refreshes the list. The map holds the objects created by convertToAppOverviews,
     * which are the ones appended as rows unless a name repeats, so refreshData shows the changes
     * without adding rows again.
     */
    private void fillAppOverview(Map<String, AppInfo.AppOverview> overviewMap, List<AppInfo.AppOverview> serverAppOverviews) {
        if (overviewMap != null && serverAppOverviews != null) {
            Log.d(TAG, "compareApps,local app size:" + overviewMap.size() +
                    ",server app size:"+ serverAppOverviews.size());

            //进行本地应用数据与服务器应用数据的比较
            for (AppInfo.AppOverview serverAppOverview : serverAppOverviews) {
                if (serverAppOverview != null) {
                    // Server entries are matched by name, which holds the package name; server
                    // apps not installed on the TV are only logged.
                    AppInfo.AppOverview localAppoverview = overviewMap.get(serverAppOverview.getName());
                    if (localAppoverview != null) {
                        localAppoverview.setRank(serverAppOverview.getRank());
                        localAppoverview.setDescription(serverAppOverview.getDescription());
                        localAppoverview.setVersionCode(serverAppOverview.getVersionCode());
                        localAppoverview.setDownloadUrl(serverAppOverview.getDownloadUrl());
                        localAppoverview.setUpdatedAt(serverAppOverview.getUpdatedAt());
                        // 服务器上的版本更新，标记为可更新
                        if (AppOperationManager.getInstance().isLocalAppOutdated(localAppoverview.getName(), serverAppOverview.getVersionCode())) {
                            localAppoverview.setInstalls(3);
                            localAppoverview.setSdkVersion(11);
                        }

                        Log.d(TAG, "find server app package name:" + serverAppOverview.getName());
                    } else {
                        Log.d(TAG, "not find server app package name:"
                                + serverAppOverview.getName());
                    }
                }
            }

            //填充应用图标
            Map<String, Integer> mUsedCountMap = AppHelper.loadUsedCountMap(getBaseContext());
            JSONObject localAppJson = JsonStorage.readJsonFile(getBaseContext(),
                    "cached_app.json");
            if (localAppJson != null) {
                ArrayList<AppEntry> localApps = new ArrayList<AppEntry>();
                try {
                    AppEntry.parseAppList(localAppJson, localApps, mUsedCountMap);
                    for (AppEntry appEntry : localApps) {
                        AppInfo.AppOverview localAppoverview =
                                overviewMap.get(appEntry.packageName);
                        if (localAppoverview != null) {
                            if (localAppoverview.getDescription() == null) {
                                localAppoverview.setDescription(appEntry.iconUrl);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs even when nothing matched, so the rows redraw after every server reply that
            // parses.
            appListView.refreshData();
        } else {
            Log.i(TAG, "fillAppOverview param is null,(map== null):" + (overviewMap == null));
        }
    }

    /**
     * Returns null for null or empty input and skips null overviews and null names; when a name
     * repeats, the last overview wins.
     */
    public static Map<String, AppInfo.AppOverview> toPackageMap(List<AppInfo.AppOverview> appOverviews) {
        Map<String, AppInfo.AppOverview> overviewMap = null;
        if (appOverviews != null && appOverviews.size() != 0) {
            overviewMap = new HashMap<String, AppInfo.AppOverview>();
            for (AppInfo.AppOverview overview : appOverviews) {
                if (overview != null && overview.getName() != null) {
                    overviewMap.put(overview.getName(), overview);
                }
            }
        } else {
            Log.d(TAG, "converAppsToMap param is null,(appOverviews== null):" + (appOverviews == null));
        }
        return overviewMap;
    }

}
