/*
 * Shows one store app's detail: a header card with name, size, rating, icon and an action button,
 * then description, screenshots and up to six recommended apps. The app comes either from a VIEW
 * intent whose URI path holds a numeric id and whose "package" query holds the name, or from a
 * parcelable "data" extra; registerLocalAppReceiver resolves it once, caches it in the overview
 * field and merges the TV's install state through joinLocalApp. onCreate binds the header from
 * that cached overview and requests the detail, whose success rebinds the header and fills the
 * list, while failures hide the content through showError. onLocalAppChanged and onAirkanReady
 * later act on the same cached overview.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppDetailView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppDetailActivityV2 extends AppListBaseActivity {
    private AppListViewV2 listView;
    private AppDetailView headView;
    /**
     * Set only by a successful detail fetch; its getOverviews supplies the recommendations and its
     * getTags the screenshots.
     */
    private AppInfo appInfo;
    /**
     * Once non-null it is returned by registerLocalAppReceiver without rereading the intent; a
     * detail fetch opened by id replaces it with the catalogue's overview.
     */
    private AppInfo.AppOverview overview;
    private RCTitleBarV3 titleBar;

    @Override
    protected void checkWaitInstall() {
        setContentView(R.layout.activity_app_detail_v2);
        listView = (AppListViewV2) findViewById(R.id.app_detail_listview);

        headView = new AppDetailView(this);
        int padding_top = (int) getResources().getDimension(R.dimen.margin_20);
        headView.setPadding(0, padding_top, 0, 0);
        listView.setHeadView(headView);
        // Passes -1 for the first item, so only the middle and last cards get break backgrounds,
        // the first row sitting under the header view.
        listView.setFirstLastItemBackground(-1, R.drawable.card_break_2, R.drawable.card_break_3);
        titleBar = (RCTitleBarV3) findViewById(R.id.app_detail_title);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.bringToFront();
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // Any result type reruns the detail request, with no check of the type.
        setButtonClickListener(new LoadResultView.LoadResultButtonListener() {
            @Override
            public void onButtonClick(LoadResultView.ResultType type) {
                setUpListView();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding the header uses titleBar and headView, so checkWaitInstall must already have
        // built them by the time super.onCreate returns.
        unregisterLocalAppReceiver();
    }

    @Override
    protected void onLocalAppChanged(ArrayList<AppOperationManager.LocalChangeApp> localChangeApps) {
        super.onLocalAppChanged(localChangeApps);
        if (localChangeApps != null && localChangeApps.size() > 0) {
            for (AppOperationManager.LocalChangeApp localApp : localChangeApps) {
                String dataId = localApp.getPackageName();
                AppInfo.AppOverview overview = registerLocalAppReceiver();
                // Matches the change's package name against getName, which holds the package name;
                // only the first matching change is applied, then the method returns.
                if (overview != null && dataId != null && dataId.equals(overview.getName())) {
                    switch (localApp.getChangeType()) {
                        case ADD:
                        case UPDATE:
                            // Example: store versionCode 20 against local 15 gives installs 3 and
                            // status 11; a local code of 20 or more gives installs 2 and status
                            // 12. The != checks skip the header refresh when the state is already
                            // set.
                            if (overview.getVersionCode() > localApp.getAppCode() && overview.getInstalls() != 3) {
                                overview.setInstalls(3);
                                overview.setSdkVersion(11);
                                headView.setDisplayStatus(overview.getSdkVersion());
                            } else if (overview.getVersionCode() <= localApp.getAppCode() && overview.getInstalls() != 2) {
                                overview.setInstalls(2);
                                overview.setSdkVersion(12);
                                headView.setDisplayStatus(overview.getSdkVersion());
                            }
                            break;
                        case DELETE:
                            // A removed app goes to installs 0 and status 9 unless it is already
                            // at installs 0.
                            if (overview.getInstalls() != 0) {
                                overview.setInstalls(0);
                                overview.setSdkVersion(9);
                                headView.setDisplayStatus(overview.getSdkVersion());
                            }
                            break;

                    }
                    return;
                }
            }
        }
    }

    @Override
    public AppListViewV2 resolveSourceType() {
        return listView;
    }

    /**
     * Left empty because the detail list is filled once by the detail fetch, not by pages.
     */
    @Override
    public void loadMore(int page) {

    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        AppInfo.AppOverview overview = registerLocalAppReceiver();
        // For status 3 or 6, the header action runs with the same arguments a tap on the header's
        // control view passes.
        if (overview != null && overview.getSdkVersion() == 3) {
            handleAppButtonActionWithSource(headView, overview, null, overview.getSdkVersion(), false, AssistantStatistics.AppEntry
                    .DETAIL);
        } else if (overview != null && overview.getSdkVersion() == 6) {
            handleAppButtonActionWithSource(headView, overview, null, overview.getSdkVersion(), false, AssistantStatistics.AppEntry
                    .DETAIL);
        }
    }

    private AppInfo.AppOverview registerLocalAppReceiver() {
        if (overview == null) {
            // The path with every slash removed is parsed as the numeric id, e.g. "/123" gives
            // 123; a non-numeric path throws before setName, leaving an overview with no name.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Intent intent = getIntent();
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    overview = new AppInfo.AppOverview();
                    try {
                        String str = path.replaceAll("/", "");
                        Log.i("Dev", "Path " + str);
                        overview.setUpdatedAt(Long.valueOf(str));
                        String packageName = uri.getQueryParameter("package");
                        overview.setName(packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // May be null, and a null overview keeps the cache empty, so the next call reads
                // the intent again.
                overview = getIntent().getParcelableExtra("data");
            }
            // Runs once for each overview resolved from the intent, so the install state matches
            // the TV when the header is first bound.
            joinLocalApp(overview);
        }
        return overview;
    }

    /** The TV's copy joined: installed, or to update when the TV's is older than this version. */
    private static void joinLocalApp(AppInfo.AppOverview overview) {
        AppOperationManager manager = AppOperationManager.getInstance();
        // Apps missing from the TV's local list keep the install and status values they arrived
        // with.
        if (overview != null && manager.containsLocalApp(overview.getName())) {
            boolean outdated = manager.isLocalAppOutdated(overview.getName(), overview.getVersionCode());
            overview.setSdkVersion(outdated ? 11 : 12);
            overview.setInstalls(outdated ? 3 : 2);
        }
    }

    private void unregisterLocalAppReceiver() {
        AppInfo.AppOverview overview = registerLocalAppReceiver();
        if (overview != null) {
            bindOverview(overview);
            setUpListView();
        }
    }

    private void bindOverview(final AppInfo.AppOverview overview) {
        // Header fields read these getters in the pairing shown, e.g. the size label comes from
        // getRank and the icon from getDescription, matching how the parsed overview stores them.
        titleBar.setLeftTitle(overview.getPackageName());
        titleBar.setLeftTitleTextViewVisible(true);
        headView.setAppName(overview.getPackageName());
        headView.setAppSize(overview.getRank());
        headView.setAppDownload(overview.getSize());
        headView.setAppRate((int) overview.getRating());
        headView.setAppIcon(overview.getDescription());
        headView.setDisplayStatus(overview.getSdkVersion());
        headView.setData(overview);
        headView.getControlView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAppButtonActionWithSource(headView, overview, null,
                        overview.getSdkVersion(), false, AssistantStatistics.AppEntry
                                .DETAIL);
            }
        });
    }

    private void setUpListView() {
        Log.d("AppDetailActivityV2", "requestDetailInfo called");
        final AppInfo.AppOverview overview = registerLocalAppReceiver();
        if (overview != null) {
            sendSoftApInfo();
            // The id sent to the store is the string form of getUpdatedAt, the value parsed from
            // the URI path or carried in the extra.
            AppStoreClient.newInstance(AppDetailActivityV2.this, getIdentity()).fetchDetail(String.valueOf(overview.getUpdatedAt()), new AppStoreClient.Callback2() {
                @Override
                public void onSuccess(Bundle data) {
                    if (data != null) {
                        String result = data.getString("result");
                        try {
                            JSONObject appDetailJson = new JSONObject(result);
                            appInfo = AppJsonParser.parseAppInfo(appDetailJson);
                            if (appInfo != null) {
                                // A nonzero rank keeps the passed-in overview, with its joined
                                // install state, as the detail's overview.
                                if (overview.getRank() != 0) {
                                    appInfo.setOverview(overview);
                                } else { // opened by its id: the catalogue's data is the detail's
                                    AppDetailActivityV2.this.overview = appInfo.getOverview();
                                    joinLocalApp(appInfo.getOverview());
                                }
                                bindOverview(appInfo.getOverview());
                                showAppInfo(appInfo);
                            } else {
                                Log.i("AppDetailActivityV2", "appin is null");
                                showError(3);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(3);
                        }
                    } else {
                        showError(3);
                    }
                    // Called after the result is handled on success, but before showError on
                    // failure.
                    queryRemoteBinderInfo();
                }

                @Override
                public void onError(String message) {
                    Log.i("AppDetailActivityV2", "get app detail failed :" + message);
                    queryRemoteBinderInfo();
                    showError(3);
                }
            });
        }
    }

    private void showError(int type) {
        onLoadFailed(type);
        // Hides four header sections; showAppInfo shows three of them again and the recommendation
        // title only when there are recommendations.
        headView.getContentView().setVisibility(View.GONE);
        headView.getRecommentTitleView().setVisibility(View.GONE);
        headView.getContentMaskView().setVisibility(View.GONE);
        headView.getScreenShotView().setVisibility(View.GONE);
    }

    private void showAppInfo(AppInfo appInfo) {
        AppInfo.AppOverview[] recommendApps = appInfo.getOverviews();
        if (recommendApps != null && recommendApps.length > 0) {
            // Caps the list at six, e.g. nine recommendations show the first six, while four pass
            // the array through unchanged.
            if (recommendApps.length > 6) {
                List<AppInfo.AppOverview> showApps = new ArrayList<AppInfo.AppOverview>();
                for (int i = 0; i < 6; i++) {
                    showApps.add(recommendApps[i]);
                }
                showAppOverviews(showApps);
            } else {
                showAppOverviews(appInfo.getOverviews());
            }
            headView.getRecommentTitleView().setVisibility(View.VISIBLE);
        }

        headView.setScreenShot(appInfo.getTags());
        // The title text is read as HTML, and its plain text is trimmed and cleaned before it
        // becomes the header's description.
        Spanned spanned = Html.fromHtml(appInfo.getTitle());
        if (spanned != null) {
            String content = cleanContent(spanned.toString().trim());
            headView.setAppContent(content);
        }
        headView.getContentView().setVisibility(View.VISIBLE);
        headView.getContentMaskView().setVisibility(View.VISIBLE);
        headView.getScreenShotView().setVisibility(View.VISIBLE);

    }

    // Collapses repeated blank lines and drops a leading line break
    private static String cleanContent(final String input) {
        // Every break followed by more breaks collapses to one, then a leading break is removed;
        // for example "\nIntro\n\n\nMore" becomes "Intro\nMore". Null or empty input returns null.
        return TextUtils.isEmpty(input) ? null : input.replaceAll("((\r\n)|\n)[\\s\t ]*(\\1)+", "$1")
                .replaceAll("^((\r\n)|\n)", "");
    }

    @Override
    public AppBaseActivity.PageKind show2() {
        return AppBaseActivity.PageKind.DEATIL;
    }
}
