/*
 * Shows a paged list of apps returned by a search on the list name from the launching intent, and
 * drives install, update and open actions for each row. onCreate builds the title bar, list and
 * result view, registers an install listener and a local broadcast receiver, and requests the
 * first page. Each search response appends items to the adapter, which keys them by package name,
 * and then advances the page counter. Install callbacks and local-app-change broadcasts both end
 * in updateItemStatus, which rewrites the state of a matching visible row. The loadFinished flag
 * is false while a request is pending and gates further load-more requests.
 */
package com.xiaomi.assistant.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.assistant.app.R;
import com.xiaomi.assistant.app.brief.AppInfoDelegate;
import com.xiaomi.assistant.app.brief.AppInstallInfo;
import com.xiaomi.assistant.app.brief.AppInstallInfo.InstallState;
import com.xiaomi.assistant.app.brief.DbAppBriefInfo;
import com.xiaomi.assistant.app.brief.DbAppSearchResult;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.assistant.app.manager.InstallListener;
import com.xiaomi.assistant.app.search.AppSearchApi;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListActivity extends VideoMilinkActivity2 {

    private static final String TAG = "AppListActivity";
    protected RCTitleBarV3 titleBar;
    private ListViewEx listView;
    private AppAdapter adapter;
    private String listName;
    private Toast toast;
    private LoadResultView resultView;


    /**
     * Registered in sendSoftApInfo and unregistered in queryRemoteBinderInfo; it maps each local
     * change record in the "apps" extra to a row state.
     */
    private BroadcastReceiver localAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.xiaomi.assistant.LOCAL_APP_CHANGED") {
                //更新app状态
                List<AppOperationManager.LocalChangeApp> appsList = intent
                        .getParcelableArrayListExtra("apps");


                for (AppOperationManager.LocalChangeApp app : appsList) {
                    if (app != null) {
                        switch (app.getChangeType()) {
                            // UPDATE has no break and falls into ADD, so both updated and newly
                            // added packages show the OPEN button.
                            case UPDATE:
                                //更新
                            case ADD:
                                //添加
                                updateItemStatus(app.getPackageName(), AppInstallInfo.InstallState.OPEN);
                                break;
                            // A removed package goes back to INSTALL so the row offers
                            // installation again.
                            case DELETE:
                                //删除操作
                                updateItemStatus(app.getPackageName(), AppInstallInfo.InstallState.INSTALL);
                                break;
                            default:
                                break;

                        }
                    }
                }

            }
        }
    };
    /**
     * Registered with AppOperationManager in initData; each callback turns an install event for a
     * package into a row state.
     */
    private InstallListener appOperationListener = new InstallListener() {
        @Override
        public void onInstallFinished(String pkgName) {
            // Records the list's own item as a local app, so computeAppStatus sees it as installed
            // on later binds; findAppItem returns null when the package is not in this list.
            AppOperationManager.getInstance()
                               .addLocalApp(adapter.findAppItem(pkgName));
            updateItemStatus(pkgName, AppInstallInfo.InstallState.OPEN);

        }

        @Override
        public void onInstallFailed(String pkgName, int status) {
            updateItemStatus(pkgName, AppInstallInfo.InstallState.INSTALL);
        }

        @Override
        public void onInstallProgress(String pkgName, int errorCode, int totalSize, int success) {
            // The size arguments are not used here; bindItemStatus reads the real numbers from
            // getInstallProgress when the row is rebound.
            updateItemStatus(pkgName, AppInstallInfo.InstallState.INSTALLING);

        }

    };

    /**
     * currentPage is the 1-based page to request next, pageCount is derived from the total of the
     * last successful response, and loadFinished is false while a request is pending.
     */
    private int currentPage = 1;
    private int pageCount = 1;
    private boolean loadFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        // Must run before initData, which calls resultView.showLoading and fills the adapter, both
        // of which are created here.
        hide();
        initData();
        sendSoftApInfo();
        // Requested only after sendSoftApInfo has registered the receiver for LOCAL_APP_CHANGED.
        AppOperationManager.getInstance().requestLocalAppUpdate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listed items, nulls the listener field and then unregisters the broadcast
        // receiver through queryRemoteBinderInfo.
        adapter.clearItems();
        toast = null;
        appOperationListener = null;
        queryRemoteBinderInfo();
    }

    /**
     * Registers localAppReceiver with LocalBroadcastManager for the one LOCAL_APP_CHANGED action,
     * so only broadcasts sent inside this process reach it.
     */
    private void sendSoftApInfo() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.assistant.LOCAL_APP_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(localAppReceiver,
                                         filter);
    }


    /**
     * Reverses the registration from sendSoftApInfo; the field is nulled afterwards, so it can run
     * only once per instance.
     */
    private void queryRemoteBinderInfo() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localAppReceiver);
        localAppReceiver = null;
    }

    /**
     * Builds the title bar, list, load-more footer and result view; the back icon finishes the
     * activity and the search icon starts a search activity by action string.
     */
    protected void hide() {
        titleBar = (RCTitleBarV3) findViewById(R.id.app_list_title);

        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                // With SINGLE_TOP an existing search activity at the top of the task is reused
                // rather than a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        titleBar.setLeftTitle(getString(R.string.titlebar_title_app_thirdpart));

        listView = (ListViewEx) findViewById(R.id.app_listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setSelector(getResources().getDrawable(R.drawable.transparent));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        int topPadding = (int) getResources().getDimension(R.dimen.margin_20);
        listView.setViewContentTopPadding(topPadding);
        adapter = new AppAdapter(this);

        listView.setAdapter(adapter);
        AssistantLoadingView loadMoreView = new AssistantLoadingView(this);
        listView.setLoadMoreView(loadMoreView);
        // Fires when the list scrolls to its footer; it decides whether another page is fetched.
        listView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {

            @Override
            public boolean onLoadMore(ListView listView) {
                // Both checks are needed: a page must remain and the previous request must be
                // done, so repeated scrolling does not start overlapping requests. Example: after
                // a first response with total 25, pageCount is 3, currentPage is 2 and
                // loadFinished is true, so page 2 is requested.
                if (hasNextPage() && isLoadFinished()) {
                    Log.d(TAG, "request more");
                    loadAppList();
                } else {
                    Log.d(TAG, "has next:" + hasNextPage() + ",last finish:" + isLoadFinished());
                }
                return false;
            }
        });

        resultView = (LoadResultView) findViewById(R.id.result_view);

        resultView.setOnButtonClickListener(new LoadResultView.LoadResultButtonListener() {

            @Override
            public void onButtonClick(LoadResultView.ResultType type) {
                // Only the button of the NOSEARCHCONTENT result closes the screen; other result
                // types are ignored here.
                if (type == LoadResultView.ResultType.NOSEARCHCONTENT) {
                    AppListActivity.this.finish();
                }
            }
        });
    }

    private void initData() {
        // Registering before the first request lets install events reach rows as soon as they
        // appear.
        AppOperationManager.getInstance().addInstallListener(appOperationListener);
        // May be null when the intent carries no "name" extra; the value is passed on as the
        // search query through show2.
        listName = getIntent().getStringExtra("name");
        AssistantStatistics.getInstance(this).reportClickExtra("AppList", listName);
        loadAppList();
        resultView.showLoading();

    }

    /**
     * Sets WAITING and rebinds at once so the row switches to its progress display before the
     * manager reports anything. view must be a list row whose tag is a ViewHolder, which
     * onActionClick supplies.
     */
    protected void installItem(AppInfoDelegate item, View view) {
        item.setInstallState(InstallState.WAITING);
        bindItemStatus(this, (ViewHolder) view.getTag(), item);
        AppOperationManager.getInstance().installApp(item.getPackageName(), item.getAppId(), 1);
    }

    /**
     * v is the whole row view, so getPositionForView resolves its adapter position;
     * getItemAtPosition goes through getAppItem, which refreshes the state before the switch reads
     * it.
     */
    private void onActionClick(final View v) {

        int position = listView.getPositionForView(v);
        final AppInfoDelegate tempItem = (AppInfoDelegate) listView.getItemAtPosition(position);

        if (tempItem != null) {
            switch (tempItem.getInstallState()) {
                case INSTALL:
                    AssistantStatistics.getInstance(this).statInstallApp(tempItem.getName());
                    installItem(tempItem, v);
                    break;
                // An update uses the same install path as a first install; only the statistic
                // differs.
                case UPDATE:
                    AssistantStatistics.getInstance(this).statUpgradeApp(tempItem.getName());
                    installItem(tempItem, v);
                    break;
                // Opening is done by the manager; success needs no UI change, while failure shows
                // a toast naming the app. INSTALLING and WAITING rows ignore clicks through the
                // default branch.
                case OPEN:
                    AssistantStatistics.getInstance(this).statOpenApp(tempItem.getName());
                    AppOperationManager.getInstance().openApp2(tempItem.getPackageName(),
                                                                       new Callback2() {

                                                                           @Override
                                                                           public void onSuccess(
                                                                                   String result,
                                                                                   byte[] data) {
                                                                           }

                                                                           @Override
                                                                           public void onFailure(
                                                                                   int code,
                                                                                   String msg) {
                                                                               Log.d(TAG,
                                                                                     "open failed:" + code + ",msg:" + msg);
                                                                               showToast(String.format(getString(R.string.app_open_failed),
                                                                                                       tempItem.getName()));
                                                                           }
                                                                       });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps a single Toast: the first call creates and shows it, and later calls replace its text
     * and show it again only when it is not on screen.
     */
    public void showToast(String msg) {

        if (toast == null) {
            toast = Toast.makeText(this,
                                   msg, Toast.LENGTH_SHORT);
            toast.show();
        }
        if (toast.getView().isShown()) {
            toast.setText(msg);
        } else {
            toast.setText(msg);
            toast.show();
        }
    }


    /**
     * Only the rows on screen are scanned, so the loop covers positions first to first +
     * childCount - 1, for example 5 to 8 when the first visible position is 5 and there are 4
     * children. Rows off screen get their state from computeAppStatus when they are bound again.
     */
    private void updateItemStatus(String pkgName, AppInstallInfo.InstallState status) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        int childCount = listView.getChildCount();
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < childCount; ++i) {
            AppInfoDelegate item = (AppInfoDelegate) listView
                    .getItemAtPosition(first + i);
            if (item != null && pkgName.equals(item.getPackageName())) {
                item.setInstallState(status);

                View v = listView.getChildAt(i);
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null) {
                    bindItemStatus(AppListActivity.this, holder, item);
                    // Stops at the first matching row that has a holder, since package names are
                    // the adapter's keys.
                    return;
                }
            }
        }
    }

    /**
     * Returns the list name read in initData; loadAppList uses it as the search query.
     */
    protected String show2() {
        return listName;
    }

    /**
     * Maps an install state to the row's button text, colours and background, or to its progress
     * display.
     */
    public static void bindItemStatus(Context context,
                                      ViewHolder holder, AppInfoDelegate item) {
        switch (item.getInstallState()) {
            case UPDATE:
                holder.actionText.setText(R.string.app_update);
                holder.actionText.setTextColor(context.getResources()
                                                      .getColor(R.color.app_listitem_installbtn_text_color));
                holder.actionText.setBackgroundResource(R.drawable.btn_appinstall);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.actionText.setVisibility(View.VISIBLE);
                break;
            case OPEN:
                holder.actionText.setText(R.string.app_open);
                holder.actionText.setBackgroundResource(R.drawable.btn_appopen);
                holder.actionText.setTextColor(context.getResources().getColor(R.color.global_text_6));
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.actionText.setVisibility(View.VISIBLE);
                break;
            // INSTALLING and WAITING share the progress display; the Pair's first value is passed
            // as the total and its second as the count done.
            case INSTALLING:
            case WAITING:
                //进度条
                Pair<Integer, Integer> progress = AppOperationManager.getInstance()
                                                                     .getInstallProgress(item.getPackageName());
                if (progress != null) {
                    updateProgress(holder, progress.second, progress.first);
                } else {
                    //等待安装
                    updateProgress(holder, 0, 0);
                }
                break;
            // INSTALL and any state not listed above show the install button.
            case INSTALL:
            default:

                holder.actionText.setText(R.string.app_install);
                holder.actionText.setTextColor(context.getResources()
                                                      .getColor(R.color.app_listitem_installbtn_text_color));
                holder.actionText.setBackgroundResource(R.drawable.btn_appinstall);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
                holder.actionText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the action button and shows the bar and its text; total 0 means waiting, otherwise the
     * percentage uses integer division, e.g. index 30 of total 120 gives 25.
     */
    public static void updateProgress(ViewHolder holder, int index, int total) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressText.setVisibility(View.VISIBLE);

        holder.actionText.setVisibility(View.GONE);
        if (total == 0) {
            holder.progressBar.setProgress(0);
            holder.progressText.setText(R.string.app_listitem_waiting);
        } else {
            int progress = index * 100 / total;
            // Caps the bar at 100 when the reported count is larger than the total.
            if (progress > 100) {
                progress = 100;
            }
            holder.progressBar.setProgress(progress);
            holder.progressText.setText(R.string.app_listitem_installing);
        }
    }

    /**
     * Caches a row's child views; it is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {

        public ViewHolder(TextView titleTV, TextView versionTV,
                          TextView describeTV, TextView actionText, ImageView iconImage,
                          ProgressBar pb, TextView pbText) {
            super();
            this.titleText = titleTV;
            this.versionText = versionTV;
            this.describeText = describeTV;
            this.actionText = actionText;
            this.iconView = iconImage;
            this.progressBar = pb;
            this.progressText = pbText;
        }

        TextView titleText;
        TextView versionText;
        TextView describeText;
        TextView actionText;
        ImageView iconView;
        ProgressBar progressBar;
        TextView progressText;

    }

    private void loadAppList() {
        // Marks a request as pending, which makes the load-more listener refuse new requests until
        // the callback resets it.
        checkConnectedDevice(false);
        // The page is captured now because nextPage changes currentPage before the page == 1 check
        // in the callback runs.
        final int page = getCurrentPage();
        // Requests 10 apps per page, the same page size that setPageCount divides by.
        AppSearchApi.searchDbApps(this, show2(), page, 10, new com.xiaomi.mitv.http.Callback2<HttpResponse2<DbAppSearchResult>>() {

            @Override
            public void onResult(HttpResponse2<DbAppSearchResult> response) {
                if (response != null && response.isSuccess()) {
                    DbAppSearchResult searchResult = response.getData();
                    final List<DbAppBriefInfo> items = (searchResult != null) ? searchResult
                            .getApps() : null;
                    if (items != null) {
                        Log.d(TAG, "get data :" + items.size() + ",total:" + searchResult.getTotal());
                        for (DbAppBriefInfo item : items) {
                            // addAppItem skips items without a package name, and appKeys keeps the
                            // order the server returned.
                            adapter.addAppItem(new AppInfoDelegate(item));
                        }
                        adapter.notifyDataSetChanged();
                        resultView.setVisibility(View.GONE);
                        // The total is re-read on every successful page, so pageCount follows the
                        // server's latest count.
                        setPageCount(searchResult.getTotal());
                    }
                    // The page advances on every successful response, even one without an app
                    // list.
                    nextPage();
                    // Example: with total 25, pageCount is 3; after page 3 currentPage becomes 4,
                    // hasNextPage is false and load-more is switched off.
                    if (hasNextPage()) {
                        listView.setCanLoadMore(true);
                    } else {
                        listView.setCanLoadMore(false);
                    }
                } else if (response != null) {
                    //error
                    Log.d(TAG, "net response:" + response.getStatus());

                }

                // Runs on success, failure and a null response alike, so load-more is unblocked in
                // every case.
                checkConnectedDevice(true);

                // The result view is handled only for the first page or an empty list; it shows
                // the no-content state when the total gave zero pages or nothing was added.
                // pageCount starts at 1, so a failed first request is caught by the empty adapter.
                if (page == 1 || adapter.appItems.size() == 0) {
                    resultView.hideLoading();
                    if (getPageCount() == 0 || adapter.appItems.size() == 0) {
                        resultView.showResult(LoadResultView.ResultType.NOSEARCHCONTENT, "",
                                          "\u641c\u7d22\u5176\u5b83\u8d44\u6e90");
                    }
                }

            }

        });
    }

    private void setPageCount(int total) {
        // Rounds up to whole pages of 10: total 25 gives 3, 10 gives 1 and 0 gives 0.
        this.pageCount = (int) Math.ceil(total / 10.0);
    }

    private int getPageCount() {
        return pageCount;
    }

    private int getCurrentPage() {
        return currentPage;
    }

    private void nextPage() {
        currentPage += 1;
    }

    private boolean hasNextPage() {
        // True while currentPage is between 1 and pageCount inclusive.
        return currentPage > 0 && currentPage <= pageCount;
    }

    private boolean isLoadFinished() {
        return loadFinished;
    }

    private void checkConnectedDevice(boolean isFinished) {
        // Sets the loadFinished flag that isLoadFinished reads: false when a request starts and
        // true when its callback finishes.
        loadFinished = isFinished;
    }

    /**
     * Holds the rows as a map from package name to item plus a list of keys that fixes their
     * order.
     */
    private class AppAdapter extends BaseAdapter {

        /**
         * Top padding applied only to the first row.
         */
        int itemHeadHeight = 0;

        Map<String, AppInfoDelegate> appItems  = new HashMap<String, AppInfoDelegate>();
        List<String>                 appKeys   = new ArrayList<String>();
        DisplayImageOptions          imageOptions;

        @Override
        public Object getItem(int position) {
            return getAppItem(position);
        }

        public AppAdapter(Context context) {
            itemHeadHeight = (int) context.getResources().getDimension(R.dimen.app_listitem_head_height);
            // Icons show the default square icon while loading and on failure, are decoded with
            // in-sample scaling, and are cached in memory and on disk.
            imageOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.app_default_square_icon).
                     showImageOnFail(R.drawable.app_default_square_icon).cacheInMemory(true)
                    .cacheOnDisk(true).build();
        }

        public void addAppItem(AppInfoDelegate item) {
            if (item == null || item.getPackageName() == null) {
                return;
            }
            appItems.put(item.getPackageName(), item);
            appKeys.add(item.getPackageName());
        }

        private void clearItems() {
            appItems.clear();
            appKeys.clear();
        }

        /**
         * Installed apps become UPDATE when the manager reports them outdated for this version
         * code and OPEN otherwise; others become INSTALLING while the manager reports an install
         * in progress and INSTALL otherwise. WAITING is never returned, so a WAITING set by
         * installItem is replaced the next time the row is fetched.
         */
        InstallState computeAppStatus(AppInfoDelegate item) {
            InstallState status = InstallState.INSTALL;
            if (AppOperationManager.getInstance().containsLocalApp(item.getPackageName())) {
                //已安装
                status = AppOperationManager.getInstance().isLocalAppOutdated(item.getPackageName(), item
                        .getVersionCode()) ? InstallState.UPDATE : InstallState.OPEN;
            } else {
                //查询临时状态
                status = AppOperationManager.getInstance()
                                            .isInstalling(item.getPackageName()) ? InstallState.INSTALLING
                        : InstallState.INSTALL;
            }
            return status;
        }

        @Override
        public int getCount() {
            return (appItems != null) ? appItems.size() : 0;
        }

        public AppInfoDelegate findAppItem(String packageName) {
            return packageName != null ? appItems.get(packageName) : null;
        }

        /**
         * Returns null for a position outside the key list; otherwise it brings the stored state
         * in line with computeAppStatus before returning, so each bind and click sees the
         * manager's current view.
         */
        public AppInfoDelegate getAppItem(int position) {
            AppInfoDelegate tempItem = null;
            if (position >= 0 && position < appKeys.size()) {
                tempItem = appItems.get(appKeys.get(position));
                InstallState status = computeAppStatus(tempItem);
                if (tempItem.getInstallState() != status) {
                    tempItem.setInstallState(status);
                }
            }
            return tempItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are inflated once and recycled through the ViewHolder tag; the click listener is
         * attached only when a row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            final AppInfoDelegate tempItem = getAppItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.app_listview_item, null);
                {
                    TextView titleTV = (TextView) convertView
                            .findViewById(R.id.app_name_text);
                    TextView versionTV = (TextView) convertView
                            .findViewById(R.id.app_version_text);
                    TextView describeTV = (TextView) convertView
                            .findViewById(R.id.app_describe_text);
                    TextView action = (TextView) convertView
                            .findViewById(R.id.app_status_text);
                    ImageView iconView = (ImageView) convertView.findViewById(R.id.app_icon_image);
                    ProgressBar pb = (ProgressBar) convertView
                            .findViewById(R.id.app_install_progressbar);
                    TextView pbText = (TextView) convertView.findViewById(R.id.app_progress_hittext);

                    viewHolder = new ViewHolder(titleTV, versionTV, describeTV, action, iconView,
                                                pb, pbText);
                }
                // The row, not the button, is handed to onActionClick, because getPositionForView
                // and getTag both need the row view.
                final View itemView = convertView;
                viewHolder.actionText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onActionClick(itemView);
                    }
                });
                // Default install styling for a new row; bindItemStatus below sets the final look.
                viewHolder.actionText.setTextColor(parent.getContext().getResources()
                                                         .getColor(R.color.app_listitem_installbtn_text_color));
                viewHolder.actionText.setBackgroundResource(R.drawable.btn_appinstall);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Card backgrounds: top piece with header padding for the first row, bottom piece for
            // the last, middle piece otherwise. A single-row list takes the top branch. Padding is
            // set in every branch because recycled rows may carry the first row's padding.
            if (position == 0) {
                //top
                convertView.setBackgroundResource(R.drawable.card_break_1);
                convertView.setPadding(0, itemHeadHeight, 0, 0);
            } else if (position == getCount() - 1) {
                //bottom
                convertView.setBackgroundResource(R.drawable.card_break_3);
                convertView.setPadding(0, 0, 0, 0);
            } else {
                convertView.setBackgroundResource(R.drawable.card_break_2);
                convertView.setPadding(0, 0, 0, 0);
            }
            if (tempItem != null && viewHolder != null) {
                // Resets the icon before the image loader runs, so a recycled row does not keep
                // the previous app's icon while the new one loads.
                viewHolder.iconView.setImageResource(R.drawable.app_default_square_icon);
                ImageLoader.getInstance().displayImage(tempItem.getIconUrl(),
                                            viewHolder.iconView,
                                            imageOptions);
                viewHolder.titleText.setText(tempItem.getName());
                viewHolder.versionText.setText(String.format(getResources()
                                                                    .getString(R.string.app_version),
                                                            tempItem.getVersionName()));
                // Category and description share one line, joined by "|".
                viewHolder.describeText.setText(tempItem.getCategory() + "|" + tempItem.getDescription());

                bindItemStatus(parent.getContext(), viewHolder, tempItem);
            }
            return convertView;
        }
    }
}
