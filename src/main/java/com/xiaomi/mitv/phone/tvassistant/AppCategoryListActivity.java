/*
 * Shows store apps for one category picked by intent extras, with an optional app/game tab strip
 * for chart lists. checkWaitInstall reads the extras, builds the title bar, tab buttons and list
 * view through unregisterLocalAppReceiver, and installs a retry handler; onAirkanReady then starts
 * a fetch through registerLocalAppReceiver. Each fetch callback parses the "result" JSON string
 * from the returned Bundle and either passes overviews to showAppOverviews or reports a code to
 * onLoadFailed. Chart fetches keep every parsed list in categories so the tab buttons can switch
 * lists without a new request, while the filtered list pages through loadMore and the shared load
 * state. All callbacks use listView, so the view setup must run before any fetch.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppListResult;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCategoryListActivity extends AppListBaseActivity {
    private RCTitleBarV3 titleBar;
    /**
     * Stays -1 until read from "category_id"; it is the album id for fetchAlbum and, as a string,
     * the filter for fetchFilteredApps.
     */
    private int categoryId = -1;
    private String categoryName;
    /**
     * The field starts at -1, but checkWaitInstall reads the extra with a default of 2, so a
     * missing "category_from" gives the paged filtered list; any value outside 2 to 5 starts no
     * request at all.
     */
    private int categoryFrom = -1;
    /**
     * When true the tab strip is visible from the start and the title bar gets the classification
     * background; when false the title bar is brought in front of the list instead.
     */
    private boolean showButton = false;
    private AppListViewV2 listView;
    /**
     * Filled only by the two chart fetches; index 0 feeds the app tab and index 1 the game tab. It
     * is null until a chart fetch succeeds, and it is never stored empty because a size of 0 goes
     * to onLoadFailed instead.
     */
    private List<List<AppInfo.AppOverview>> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void checkWaitInstall() {
        Log.i("AppCategoryListActivity", "setupViews");
        setContentView(R.layout.activity_app_category_list);
        categoryId = getIntent().getIntExtra("category_id", -1);
        categoryName = getIntent().getStringExtra("category_name");
        categoryFrom = getIntent().getIntExtra("category_from", 2);
        showButton = getIntent().getBooleanExtra("category_showbtn", false);
        // Builds the title bar and list view here, before any fetch can start, since every fetch
        // callback and the retry handler dereference listView.
        unregisterLocalAppReceiver();
        setButtonClickListener(new LoadResultView.LoadResultButtonListener() {
            @Override
            public void onButtonClick(LoadResultView.ResultType type) {
                Log.d("AppCategoryListActivity", "type:" + type.name());

                // Only FAILED and NONETWORK trigger a retry: stale rows are cleared and the same
                // fetch that categoryFrom picked runs again; other result types are only logged.
                if (type == LoadResultView.ResultType.FAILED || type == LoadResultView.ResultType.NONETWORK) {
                    listView.clearData();
                    registerLocalAppReceiver();
                }
            }
        });
    }

    @Override
    public AppListViewV2 resolveSourceType() {
        return listView;
    }

    @Override
    protected String getActivityName() {
        return "AppCategoryListActivity";
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        // The first fetch for this screen starts here, after the base class's own ready handling.
        registerLocalAppReceiver();
    }

    private void registerLocalAppReceiver() {
        // Runs before every fetch, including each retry from the result view's button.
        sendSoftApInfo();
        // "category_from" selects which request fills the list
        if (categoryFrom == 2) {
            // Starts at page 1, which is the page loadMore treats specially for total count, empty
            // results and failure codes.
            loadMore(1);
        } else if (categoryFrom == 3) {
            setUpListView();
        } else if (categoryFrom == 4) {
            loadTabbedCategories();
        } else if (categoryFrom == 5) {
            loadTwoTabCategories();
        }
    }

    private void unregisterLocalAppReceiver() {
        Log.i("AppCategoryListActivity", "setupView called");
        titleBar = (RCTitleBarV3) findViewById(R.id.app_category_list_title);
        titleBar.setLeftTitle(categoryName);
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
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // The background and the bring-to-front are exclusive, so with the strip hidden the title
        // bar draws over the list's negative top margin.
        if (showButton) {
            titleBar.setBackgroundResource(R.drawable.title_bar_classification);
        } else {
            titleBar.bringToFront();
        }
        // Initial strip visibility only; a chart fetch later shows or hides it again based on how
        // many lists arrived.
        findViewById(R.id.app_category_list_btn).setVisibility(showButton ? View.VISIBLE : View.GONE);
        final TextView appButton = (TextView) findViewById(R.id.app_category_title_btn_app);
        final TextView gameButton = (TextView) findViewById(R.id.app_category_title_btn_game);
        gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                appButton.setSelected(false);
                // The game tab needs a second list; with none or only one list it just changes the
                // selection and leaves the rows alone.
                if (categories == null || categories.size() <= 1) {
                    return;
                }
                Log.i("Dev", "List SIze " + categories.size());
                listView.clearData();
                showAppOverviews(categories.get(1));
            }
        });
        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                gameButton.setSelected(false);
                // A non-null categories always has index 0, since empty results are never stored,
                // so only null needs the early return.
                if (categories == null) {
                    return;
                }
                Log.i("Dev", "List SIze " + categories.size());
                listView.clearData();
                showAppOverviews(categories.get(0));
            }
        });
        // Created in code and added under the tab strip with a negative top margin from
        // margin_neg_5, so its top edge overlaps the strip.
        listView = new AppListViewV2(AppCategoryListActivity.this);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.activity_app_category_list_root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.app_category_list_btn);
        float negaMargin = getResources().getDimension(R.dimen.margin_neg_5);
        params.topMargin = (int) negaMargin;

        root.addView(listView, params);
        listView.setFirstLastItemBackground(R.drawable.card_break_1, R.drawable.card_break_2, R.drawable.card_break_3);
        int margin = (int) getResources().getDimension(R.dimen.margin_15);
        int margin2 = (int) getResources().getDimension(R.dimen.margin_20);
        // Goes through resolveSourceType, which returns this same listView, to set 15 and 20
        // dimension paddings with none at the bottom.
        resolveSourceType().setContentPadding(margin, margin2, margin, 0);
    }

    private void setUpListView() {
        AppStoreClient.newInstance(AppCategoryListActivity.this, getIdentity()).fetchAlbum(categoryId, new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle data) {
                // Called on both success and error before the result is handled, the same as in
                // the other one-shot fetches.
                queryRemoteBinderInfo();
                if (data != null) {
                    try {
                        JSONObject appsInCategoryJson = new JSONObject(data.getString("result"));
                        List<AppInfo.AppOverview> appsOverviews = AppJsonParser.parseOverviews(appsInCategoryJson.getJSONArray("apps"));
                        // A null parse reports code 3, an empty list code 1, and any JSON or parse
                        // exception also code 1.
                        if (appsOverviews == null) {
                            onLoadFailed(3);
                        } else if (appsOverviews.size() == 0) {
                            onLoadFailed(1);
                        } else {
                            showAppOverviews(appsOverviews);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onLoadFailed(1);
                    }
                } else {
                    onLoadFailed(3);
                }
            }

            @Override
            public void onError(String message) {
                queryRemoteBinderInfo();
                onLoadFailed(3);
            }
        });
    }

    private void loadTwoTabCategories() {
        AppStoreClient.newInstance(AppCategoryListActivity.this, getIdentity()).fetchTopCharts(new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle data) {
                queryRemoteBinderInfo();
                if (data != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(data.getString("result"));
                        // Each inner list of the parsed array becomes one tab's rows.
                        List<List<AppInfo.AppOverview>> categoriesOverviews = AppJsonParser.parseOverviewLists(jsonArray);
                        if (categoriesOverviews == null) {
                            onLoadFailed(3);
                        } else if (categoriesOverviews.size() == 0) {
                            onLoadFailed(1);
                        } else {
                            // Stored before the tabs are touched so a tab click right after this
                            // sees the new lists.
                            categories = categoriesOverviews;
                            listView.clearData();
                            // With two or more lists the game tab is selected and list 1 shown
                            // first; lists after index 1 have no tab. For example, three lists
                            // show the strip and list 1, and list 2 is never displayed.
                            if (categoriesOverviews.size() > 1) {
                                findViewById(R.id.app_category_list_btn).setVisibility(View.VISIBLE);
                                findViewById(R.id.app_category_title_btn_app).setSelected(false);
                                findViewById(R.id.app_category_title_btn_game).setSelected(true);
                                showAppOverviews(categoriesOverviews.get(1));
                            } else {
                                // With exactly one list the strip is hidden and list 0 is shown
                                // under the app tab.
                                findViewById(R.id.app_category_list_btn).setVisibility(View.GONE);
                                findViewById(R.id.app_category_title_btn_app).setSelected(true);
                                findViewById(R.id.app_category_title_btn_game).setSelected(false);
                                showAppOverviews(categoriesOverviews.get(0));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onLoadFailed(1);
                    }
                } else {
                    onLoadFailed(3);
                }
            }

            @Override
            public void onError(String message) {
                queryRemoteBinderInfo();
                onLoadFailed(3);
            }
        });
    }

    /**
     * Matches loadTwoTabCategories step for step except that it calls fetchLatestCharts, so a
     * change to one of them needs the same change in the other.
     */
    private void loadTabbedCategories() {
        AppStoreClient.newInstance(AppCategoryListActivity.this, getIdentity()).fetchLatestCharts(new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle data) {
                queryRemoteBinderInfo();
                if (data != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(data.getString("result"));
                        List<List<AppInfo.AppOverview>> categoriesOverviews = AppJsonParser.parseOverviewLists(jsonArray);
                        if (categoriesOverviews == null) {
                            onLoadFailed(3);
                        } else if (categoriesOverviews.size() == 0) {
                            onLoadFailed(1);
                        } else {
                            categories = categoriesOverviews;
                            listView.clearData();
                            if (categoriesOverviews.size() > 1) {
                                findViewById(R.id.app_category_list_btn).setVisibility(View.VISIBLE);
                                findViewById(R.id.app_category_title_btn_app).setSelected(false);
                                findViewById(R.id.app_category_title_btn_game).setSelected(true);
                                showAppOverviews(categoriesOverviews.get(1));
                            } else {
                                findViewById(R.id.app_category_list_btn).setVisibility(View.GONE);
                                findViewById(R.id.app_category_title_btn_app).setSelected(true);
                                findViewById(R.id.app_category_title_btn_game).setSelected(false);
                                showAppOverviews(categoriesOverviews.get(0));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onLoadFailed(1);
                    }
                } else {
                    onLoadFailed(3);
                }
            }

            @Override
            public void onError(String message) {
                queryRemoteBinderInfo();
                onLoadFailed(3);
            }
        });
    }

    @Override
    public void loadMore(final int page) {
        Log.i("AppCategoryListActivity", "requestAppResult for page : " + page);
        // Blocks overlapping page requests until either callback sets it back to true.
        getLoadState().setCanLoad(false);
        AppStoreClient.newInstance(AppCategoryListActivity.this, getIdentity()).fetchFilteredApps(String.valueOf(categoryId), page, new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle data) {
                Log.i("AppCategoryListActivity", "requestAppResult onSuccess.");
                // Checked for null before re-enabling, though the later page-1 and current-page
                // calls in this callback use it without a check.
                if (getLoadState() != null) {
                    getLoadState().setCanLoad(true);
                }
                AppListResult result = AppJsonParser.parseOverviewPage(data.getString("result"));

                if (result != null) {
                    // Only page 1 records the total count; a total of 0 reports code 1, and the
                    // code then still goes on to record the page and show the items.
                    if (page == 1) {
                        queryRemoteBinderInfo();
                        Log.i("AppCategoryListActivity", "total : " + result.getTotal());
                        getLoadState().setTotalCount(result.getTotal());
                        if (result.getTotal() == 0) {
                            onLoadFailed(1);
                        }
                    }
                    // The current page is recorded before hasNextPage is asked, so the check
                    // counts the page just received.
                    getLoadState().setCurrentPage(page);
                    if (getLoadState().hasNextPage()) {
                        listView.setCanLoadMore(true);
                    } else {
                        listView.setCanLoadMore(false);
                    }
                    showAppOverviews(result.getItems());
                } else {
                    // A failed first page reports code 3, and a later page reports code 2, so rows
                    // already shown stay in place.
                    if (page == 1) {
                        onLoadFailed(3);
                    } else {
                        onLoadFailed(2);
                    }
                }
            }

            @Override
            public void onError(String message) {
                Log.i("AppCategoryListActivity", "requestAppResult failed : " + message);
                if (getLoadState() != null) {
                    getLoadState().setCanLoad(true);
                }
                // Same split as a failed parse, and queryRemoteBinderInfo is called only for the
                // first page.
                if (page == 1) {
                    queryRemoteBinderInfo();
                    onLoadFailed(3);
                } else {
                    onLoadFailed(2);
                }
            }
        });
    }

    @Override
    public AppBaseActivity.PageKind show2() {
        return AppBaseActivity.PageKind.CATEGORY;
    }
}
