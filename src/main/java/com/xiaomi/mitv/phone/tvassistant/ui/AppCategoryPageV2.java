/*
 * An app-store category page built on CategoryPageBase. It starts with built-in defaults, one
 * empty banner and six named categories, and can replace them with banner feeds and layout cells
 * fetched through AppStoreClient. loadData starts both fetches, and each callback marks its half
 * loaded and calls stopLoading. Once both halves are in, stopLoading records whether defaults are
 * showing because the network is down, and restores defaults for any half whose data never
 * arrived. A retry button on the loading view reruns loadData, and a category image listener maps
 * known category priorities to bundled drawables.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.CategoryPageBase;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.app.AppStoreClient;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppBase;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppGroup;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppList;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class AppCategoryPageV2 extends CategoryPageBase {
    /**
     * Passed to loadData when the retry button is pressed.
     */
    private AppRequestParams requester;
    private List<AppGroup> banners = new ArrayList<AppGroup>();
    private boolean bannerLoaded = false;
    private List<AppList> categories = new ArrayList<AppList>();
    /**
     * The Loaded flags are reset by each loadData call, while the DataReceived flags are set only
     * by a success with a non-null result and are never cleared.
     */
    private boolean categoryLoaded = false;
    private boolean categoryDataReceived = false;
    private boolean bannerDataReceived = false;
    /**
     * True only when some half lacks data and the network is unavailable.
     */
    private boolean showingDefault = false;
    /**
     * Parallel to categoryIds: index i pairs a category title with the id at the same index.
     */
    private static final String[] categoryNames = {
            "娱乐休闲",
            "实用生活",
            "教育学习",
            "影音视听",
            "健康健美",
            "图书资讯"};
    /**
     * Ordered to match the switch in the image listener: priority 1 uses index 0, 80 uses 1, 22
     * uses 2, 19 uses 3, 81 uses 4 and 7 uses 5.
     */
    private static final int bannerImages[] = {
            R.drawable.home_application_banner_3,
            R.drawable.home_application_banner_2,
            R.drawable.home_application_banner_4,
            R.drawable.home_application_banner_1,
            R.drawable.home_application_banner_5,
            R.drawable.home_application_banner_6};
    private static final int categoryIds[] = {1, 80, 22, 19, 81, 7};

    public AppCategoryPageV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AppCategoryPageV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The base class may give no loading view, in which case no retry button is wired.
        LoadResultView loadingView = (LoadResultView) getLoadingView();
        if (loadingView != null) {
            loadingView.setOnButtonClickListener(new LoadResultView.LoadResultButtonListener() {
                @Override
                public void onButtonClick(LoadResultView.ResultType type) {
                    Log.d("AppCategoryPage", "type:" + type.name());
                    // Only the FAILED and NONETWORK results trigger a reload; other button types
                    // just log.
                    if (type == LoadResultView.ResultType.FAILED || type == LoadResultView.ResultType.NONETWORK) {
                        loadData(requester);
                    }
                }
            });
            loadingView.setVisibility(View.GONE);
        }

        // Four album icons, paired by order with the app_album string array.
        int[] icons = {R.drawable.home_application_icon_hot, R.drawable.home_application_icon_new,
                R.drawable.home_application_icon_apk, R.drawable.home_application_icon_mine};
        setAlbums(icons, getResources().getStringArray(R.array.app_album));
        // Defaults are set right away so the page has content before any fetch completes.
        setBanners(getDeafultBanner());
        setCategories(getDeafultCategory());
        setOnCategoryImageLoadListener(new CategoryImageListener() {
            @Override
            public void onCategoryImageRequested(AppBase appBase, ImageView imageView, boolean isLocalImage, boolean failed) {
                // Local images and failed loads are left alone. A failed load with a null view
                // also ends up doing nothing, because the next check needs a view.
                if (isLocalImage || (failed && imageView != null)) {
                    return;
                }

                if (appBase instanceof AppList && imageView != null) {
                    AppList list = (AppList) appBase;
                    if (list == null || list.getCategory() == null) {
                        return;
                    }
                    Log.d("AppCategoryPage", "category id:" + list.getCategory().getPriority());
                    // Maps the category priority to a bundled drawable; for example, priority 22
                    // gives bannerImages[2]. An unknown priority leaves the image as it is.
                    switch (list.getCategory().getPriority()) {
                        case 1: {
                            imageView.setImageResource(bannerImages[0]);
                            break;
                        }
                        case 80: {
                            imageView.setImageResource(bannerImages[1]);
                            break;
                        }
                        case 22: {
                            imageView.setImageResource(bannerImages[2]);
                            break;
                        }
                        case 19: {
                            imageView.setImageResource(bannerImages[3]);
                            break;
                        }
                        case 81: {
                            imageView.setImageResource(bannerImages[4]);
                            break;
                        }
                        case 7: {
                            imageView.setImageResource(bannerImages[5]);
                            break;
                        }
                        default: {

                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void stopLoading() {
        if (bannerLoaded && categoryLoaded) {
            super.stopLoading();
            // Defaults count as "showing" only when data is missing and the network is down; with
            // the network up, or with both halves received, the flag is false.
            if (!bannerDataReceived || !categoryDataReceived) {
                if (!NetUtils.isNetworkAvailable(getContext())) {
                    showingDefault = true;
                } else {
                    showingDefault = false;
                }
            }
            else {
                showingDefault = false;
            }

            // A half that failed, or that succeeded with a null result, gets its defaults
            // reapplied.
            if (!bannerDataReceived) {
                setBanners(getDeafultBanner());
            }

            if (!categoryDataReceived) {
                setCategories(getDeafultCategory());
            }
        }
    }

    private void loadData(AppRequestParams requester) {
        // Both flags are cleared so stopLoading waits for both callbacks of this round before
        // doing anything.
        categoryLoaded = false;
        bannerLoaded = false;
        AppStoreClient client = AppStoreClient.newInstance(getContext(), requester);
        client.fetchLayout(new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle result) {
                // Set before the null check, so a null result still counts as a finished half and
                // stopLoading falls back to defaults.
                categoryLoaded = true;

                if (result != null) {
                    categoryDataReceived = true;
                    categories.clear();
                    // The "result" string of the bundle is parsed into cells, which replace any
                    // earlier categories.
                    categories.addAll(AppJsonParser.parseCells(result.getString("result")));
                    setCategories(categories);
                }
                stopLoading();
            }

            @Override
            public void onError(String error) {
                Log.d("AppCategoryPage", "get category failed:" + error);
                categoryLoaded = true;
                stopLoading();
            }
        });

        client.fetchBanners(new AppStoreClient.Callback2() {
            @Override
            public void onSuccess(Bundle result) {
                bannerLoaded = true;

                if (result != null) {
                    bannerDataReceived = true;
                    banners.clear();
                    banners.addAll(AppJsonParser.parseFeeds(result.getString("result")));
                    setBanners(banners);
                }
                stopLoading();
            }

            @Override
            public void onError(String error) {
                Log.d("AppCategoryPage", "get banner failed:" + error);
                bannerLoaded = true;
                stopLoading();
            }
        });
    }

    /**
     * Builds six AppLists, each titled and given a category priority from the parallel arrays. For
     * example, i = 2 gives priority 22, which the image listener maps to bannerImages[2].
     */
    private List<AppList> getDeafultCategory() {
        List<AppList> result = new ArrayList<>();
        for (int i = 0; i < categoryIds.length; i++) {
            AppList list = new AppList();
            list.setTitle(categoryNames[i]);
            AppInfo.AppCategory category = new AppInfo.AppCategory();
            category.setPriority(categoryIds[i]);
            category.setTitle(categoryNames[i]);
            list.setCategory(category);
            result.add(list);
        }
        return result;
    }

    /**
     * A single empty AppGroup stands in for the banner pager until real feeds arrive.
     */
    private List<AppGroup> getDeafultBanner() {
        List<AppGroup> result = new ArrayList<>();
        result.add(new AppGroup());
        return result;
    }

}
