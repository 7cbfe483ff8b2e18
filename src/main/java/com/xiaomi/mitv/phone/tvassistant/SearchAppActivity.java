/*
 * Runs an app-store search and shows the results in an app list view, either in full with paging
 * or capped to a fixed count. checkWaitInstall must run first, because it creates the list view
 * and the buffer that every later call uses. showSearchResult stores the key, clears all lists and
 * starts page 1 through loadMore. Each page's callback either shows every item or, while a cap
 * from limitShowSize is set, shows only enough items to reach the cap. In capped mode each
 * received item is also kept in appResults so registerLocalAppReceiver can later show the full
 * set.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.airkan.common.Logger;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppListResult;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import java.util.ArrayList;
import java.util.List;

public class SearchAppActivity extends AppListBaseActivity {

    /**
     * Cap on how many results are shown; -1 (any negative value) means no cap.
     */
    private int showSize = -1;
    private String searchKey;

    /**
     * Collects every received item only while a cap is set; registerLocalAppReceiver shows this
     * buffer when the cap is lifted.
     */
    protected List<AppInfo.AppOverview> appResults;


    /**
     * Flag saving if this is the first time search.
     */
    private boolean firstSearch = true;

    /**
     * When false, showEmptyState does nothing, so failures and empty results leave the current
     * view unchanged.
     */
    private boolean statusEnabled = true;

    private AppListViewV2 listView;

    @Override
    protected void checkWaitInstall() {
        Logger.info("SearchAppActivity", "setupViews");
        // Creates the list view and the buffer here, so resolveSourceType and the other methods
        // need this call to have run first.
        listView = new AppListViewV2(this);
        appResults = new ArrayList<>();
    }

    @Override
    protected String getActivityName() {
        return "SearchAppActivity";
    }


    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
    }

    @Override
    public AppListViewV2 resolveSourceType() {
        return listView;
    }

    /**
     * Turns off load-more whenever it is called. It trims the shown list only if it already holds
     * more than size items, rebuilding it from the first size entries of appOverviews.
     */
    public void limitShowSize(int size) {
        Logger.info("SearchAppActivity", "setShowSize:" + size);
        showSize = size;
        listView.setCanLoadMore(false);
        if(showSize >= 0 && listView.getData()!= null && listView.getData().size() > showSize) {
            listView.clearData();
            List<AppInfo.AppOverview> overviewList = new ArrayList<>();
            for(int i=0;i<showSize;i++) {
                overviewList.add(appOverviews.get(i));
            }
            listView.appendData(overviewList);
        }

    }

    public void showSearchResult(String key) {
        Logger.info("SearchAppActivity", "showSearchAppResult:" + key);
        // The key is stored before loadMore, because loadMore and its callback read searchKey
        // rather than a parameter.
        this.searchKey = key;
        sendSoftApInfo();
        listView.clearData();
        appOverviews.clear();
        appResults.clear();
        listView.hideResultView();
        loadMore(1);
        // Set only after the first search has started, so unregisterLocalAppReceiver returns true
        // until then.
        firstSearch = false;
    }



    /**
     * Lifts the cap and shows the buffered appResults. Load-more is offered again only if the load
     * state reports another page.
     */
    public void registerLocalAppReceiver(){
        showSize = -1;
        listView.clearData();
        if(getLoadState().hasNextPage()) {
            listView.setCanLoadMore(true);
            Logger.info("SearchAppActivity", "in showAllResult set can load more");
        }else {
            listView.setCanLoadMore(false);
            Logger.info("SearchAppActivity", "in showAllResult  set not can load more");
        }

        showAppOverviews(appResults);
    }

    /**
     * Status codes as used in loadMore: 1 for a first page with zero total, 3 for a failed or
     * unparseable first page, 2 for a failed later page.
     */
    private void showEmptyState(int status) {
        if(statusEnabled) {
            onLoadFailed(status);
        }
    }

    public void checkConnectedDevice(boolean statusEnabled){
        this.statusEnabled = statusEnabled;
    }

    /**
     * Hook called after each request. The base version does nothing. total is -1 on any empty or
     * failed result.
     */
    protected void onResultLoaded(String key, int total, int page, List<AppInfo.AppOverview> list){

    };

    @Override
    public void loadMore(final int page) {
        Logger.info("SearchAppActivity","requestAppResult for page : " + page + ",search key:" + searchKey);

        // Loading is blocked while the request is in flight. Both callbacks set it back to true
        // before doing anything else. With an empty key no request is sent.
        getLoadState().setCanLoad(false);
        if (!TextUtils.isEmpty(searchKey)) {
            AppStoreClient.newInstance(this,getIdentity()).searchApps(
                    searchKey, null, page, getLoadState().getPageSize(), new AppStoreClient.Callback2() {

                @Override
                public void onSuccess(Bundle bundle) {
                    Logger.info("SearchAppActivity","requestAppResult onSuccess.");

                    getLoadState().setCanLoad(true);
                    AppListResult result = AppJsonParser.parseOverviewPage(bundle.getString("result"));
                    if (result != null) {
                        // Only page 1 records the total count, and a total of 0 ends the search
                        // with the empty state.
                        if (page == 1) {
                        queryRemoteBinderInfo();
                            getLoadState().setTotalCount(result.getTotal());
                            Logger.info("SearchAppActivity","total : " + result.getTotal());
                          if (result.getTotal() == 0) {
                              showEmptyState(1);
                              onResultLoaded(searchKey, -1, page, null);
                            return;
                          }
                    }
                    List<AppInfo.AppOverview> items = result.getItems();

                    if(items == null) {
                        if (page == 1) {
                            showEmptyState(3);
                            onResultLoaded(searchKey, -1, page, null);
                        }
                        return;
                    }

                        int dataSize = listView.getData() != null ? listView.getData().size(): 0;
                        Logger.info("SearchAppActivity","current show size:" + dataSize + ",limit size :" + showSize + ",data size:" + items.size());



                        boolean fillAll = true;


                        // Capped mode fills the view only up to the cap and then clears the cap.
                        // Example: cap 5, 2 items shown, 10 received gives total 3, so 3 items are
                        // shown and all 10 go to appResults. If more items are already shown than
                        // the cap allows, total is clamped to 0 and nothing is added.
                        if(showSize >= 0) {
                            int addSize = 0;
                            int total = showSize - dataSize;
                            if(total <0){
                                total = 0;
                            }
                            List<AppInfo.AppOverview> showList = new ArrayList<AppInfo.AppOverview>();
                            while(addSize < total && addSize < items.size()) {
                                showList.add(items.get(addSize));
                                addSize++;
                            }
                            for(int i = 0;i<items.size();i++) {
                                appResults.add(items.get(i));
                            }

                            Logger.info("SearchAppActivity"," fill size:" + showList.size() + ",remain list:" + appResults.size());
                            if(showList.size() > 0){
                                showAppOverviews(showList);
                            }
                            showSize = -1;
                            // Clearing fillAll keeps load-more off after a capped fill, even if
                            // more pages exist.
                            fillAll = false;
                        }else {
                            Logger.info("SearchAppActivity", " fill all size :" + items.size());
                            showAppOverviews(items);
                        }

                        // The page is recorded before hasNextPage is checked, so the check uses
                        // this page's number.
                        getLoadState().setCurrentPage(page);

                        // Load more is only offered when the whole result is shown
                        if (getLoadState().hasNextPage() && fillAll) {
                            listView.setCanLoadMore(true);
                            Logger.info("SearchAppActivity","in request set can load more true");
                        } else {
                            listView.setCanLoadMore(false);
                            Logger.info("SearchAppActivity","in request set can load more false");
                        }

                        onResultLoaded(searchKey, getLoadState().getTotalCount(), page, result.getItems());

                    } else {
                        if (page == 1) {
                            queryRemoteBinderInfo();
                            showEmptyState(3);
                            onResultLoaded(searchKey, -1, page, null);
                        } else {
                            showEmptyState(2);
                            onResultLoaded(searchKey, -1, page, null);
                        }
                    }

                }

                @Override
                public void onError(String error) {
                    Logger.info("SearchAppActivity","requestAppResult failed : " + error);
                    getLoadState().setCanLoad(true);
                    if (page == 1) {
                        queryRemoteBinderInfo();
                        showEmptyState(3);
                    } else {
                        showEmptyState(2);
                    }
                    onResultLoaded(searchKey, -1, page, null);
                }
            });
        }
    }

    @Override
    public AppBaseActivity.PageKind show2() {
        return AppBaseActivity.PageKind.SEARCH;
    }

    public boolean unregisterLocalAppReceiver() {
        return firstSearch;
    }
}
