/*
 * Shows search results in two alternative lists stacked in one vertical layout. appListView gives
 * the combined overview: a video card and store-app title in its header, and a store-app more
 * button plus an internet-app card in its footer. videoList gives a full-length, load-more list of
 * either videos or internet apps. Callers store results with setVideoResult, setSearchAppResult
 * and setStoreAppResult, then call a show method, which swaps the visible list and records the
 * mode in viewMode. The result lists, their totals and installedPackages are shared by all of
 * these, so setVideoResult must run before showSearchResult or showVideoList, and showVideoList
 * before addVideos.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.VideoDetailActivity;
import com.fenrerex.assistant.video.data.FloatingBarScrollListener;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.widget.HeaderFooterListView;
import com.xiaomi.assistant.app.adapter.AppListAdapter;
import com.xiaomi.assistant.app.brief.AppInfoDelegate;
import com.xiaomi.assistant.app.brief.DbAppBriefInfo;
import com.xiaomi.assistant.app.brief.SfAppBriefInfo;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.SearchAppActivity;
import com.xiaomi.mitv.phone.tvassistant.search.SearchPageActivity;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SearchResultLayout extends LinearLayout {

    /**
     * Lays out videos three per row: each list row is one recycled item view holding three slot
     * holders, filled from the flat items list. plainStyle chooses between bare rows and rows that
     * draw their own card background.
     */
    public class VideoGridAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<VideoInfo> items;
        private boolean plainStyle;

        private DisplayImageOptions imageOptions;

        /**
         * Read once per adapter and reused for every row's padding in getView.
         */
        private final int horizontalPadding;
        private final int verticalSpacing;
        private final int bottomPadding;

        public VideoGridAdapter(Context context, ArrayList<VideoInfo> videos, boolean plainStyle) {
            this.context = context;
            this.items = videos;
            this.plainStyle = plainStyle;
            // Loading, empty-URI and failed loads all show the same placeholder, and images are
            // cached in memory and on disk.
            imageOptions = new DisplayImageOptions
                    .Builder()
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading)
                    .showImageOnFail(R.drawable.video_cover_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            horizontalPadding = (int) context.getResources().getDimension(R.dimen.listview_video_item_left_right_padding);
            verticalSpacing = (int) context.getResources().getDimension(R.dimen.listview_video_item_vertical_space);
            bottomPadding = (int) context.getResources().getDimension(R.dimen.listview_video_item_last_bottom_padding);
        }

        /**
         * Appends to the very list object given to the constructor, so any other holder of that
         * list sees the new items too, then redraws.
         */
        public void addItems(Collection<VideoInfo> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Row count rounds up: 7 videos give (7+2)/3 = 3 rows, 6 give 2, and 0 give 0.
         */
        @Override
        public int getCount() {
            //columnNum = 3
            return (items.size() + 2) / 3;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The clicked view's tag is a slot holder, and the holder's tag is the VideoInfo bound in
         * getView. A video with a source package is played through that package or prompts an
         * install; one without a source opens the detail screen.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoItemViews.VideoItemHolder itemHolder = (VideoItemViews.VideoItemHolder) view.getTag();
                VideoInfo tag = (VideoInfo) itemHolder.tag;
                // getPlayingState() must not return null here; a null package list is treated like
                // a list that lacks the source.
                ArrayList<String> playingPackageList = AssistantDelegate.getInstance(context).getPlayingState().packageList;
                if (tag.getSrc() != null && !tag.getSrc().isEmpty()) {
                    // The source counts as available only when it is in the playing-state package
                    // list; the launch also needs context to be a MilinkActivity, otherwise only
                    // the toast appears.
                    if (playingPackageList != null && playingPackageList.contains(tag.getSrc())) {
                        Toast.makeText(context, "正在启动第三方APP", Toast.LENGTH_SHORT).show();
                        if (context instanceof MilinkActivity) {
                            VideoUtils.launchThirdPartyApp((MilinkActivity) context, tag.getStrId(), tag.getSrc(), tag.getName(), tag.getCategory());
                        }
                    } else {
                        String displayName = VideoUtils.getSourceName(tag.getSrc());
                        Toast.makeText(context, "您需要先安装" + displayName + "才能播放此片", Toast.LENGTH_SHORT).show();

                        // The install dialog is offered only when all-source search is enabled,
                        // the configured search sources contain this source, and the source has a
                        // display name.
                        if (AppSettings.getInstance(getContext()).canSearchAllSrc()) {
                            String searchSrc = AppSettings.getInstance(getContext()).getSearchSrc();
                            if (searchSrc != null && searchSrc.length() > 0 && searchSrc.contains(tag.getSrc())) {
                                if (VideoUtils.getSourceDisplayName(tag.getSrc()) != null) {
                                    AppInstallDialog deleteConfirmPopup = new AppInstallDialog(SearchResultLayout.this.context, tag.getSrc());
                                    deleteConfirmPopup.show();
                                }
                            }
                        }
                    }
                } else {
                    // The src extra is the fixed value search, not the video's source package.
                    Intent intent = new Intent(context, VideoDetailActivity.class);
                    intent.putExtra("mediaID", tag.getId());
                    intent.putExtra("name", tag.getName());
                    intent.putExtra("poster", tag.getPosterUrl());
                    intent.putExtra("src", "search");
                    context.startActivity(intent);
                    // The report casts context to CheckConnectingMilinkActivity, so this path
                    // needs the adapter's context to be one.
                    AssistantStatistics.getAppVersion().reportVideoDetail(AssistantStatistics.VideoColumn.SEARCH, tag.getId(), tag.getCategory(), ((CheckConnectingMilinkActivity) context).getStatisticsSource());
                }
            }

        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The tag is the three-holder array set by VideoItemViews.createItemView, so a
            // recycled convertView must come from this adapter.
            VideoItemViews.VideoItemHolder[] holders;

            if (convertView == null) {
                convertView = VideoItemViews.createItemView(context, itemClickListener);
                holders = (VideoItemViews.VideoItemHolder[]) convertView.getTag();
            } else {
                holders = (VideoItemViews.VideoItemHolder[]) convertView.getTag();
            }

            int totalCount = items.size();

            for (int i = 0; i < 3; i++) {
                // Slot i of a row maps to flat index position*3+i: with 7 videos, row 2 covers 6,
                // 7 and 8, so slots 7 and 8 are hidden.
                int index = position * 3 + i;

                if (index < totalCount) {
                    VideoInfo item = items.get(index);
                    VideoItemViews.bindVideoItem(false, holders[i], item);
                    holders[i].posterMask.setEnabled(true);
                    holders[i].nameText.setText(item.getName());
                    ImageLoader.getInstance().displayImage(item.getPosterUrl(), holders[i].posterImage, imageOptions,
                            VideoItemViews.imageLoadingListener);
                    // Stored so the click listener can find the VideoInfo behind the slot.
                    holders[i].tag = item;
                    holders[i].itemView.setVisibility(View.VISIBLE);

                    // Product 0 means no badge; series and movie products get the VIP badge and
                    // any other nonzero product the pay badge. INVISIBLE keeps the badge's space
                    // in the slot.
                    if (item.getProduct() != 0) {
                        if (item.getProduct() == VideoInfo.typeSeries || item.getProduct() == VideoInfo.typeMovie) {
                            holders[i].payTypeImage.setImageResource(R.drawable.detail_subscript_vip);
                        } else {
                            holders[i].payTypeImage.setImageResource(R.drawable.detail_subscript_pay);
                        }
                        holders[i].payTypeImage.setVisibility(View.VISIBLE);
                    } else {
                        holders[i].payTypeImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Empty slots in the last row are INVISIBLE, not GONE, so they still take
                    // their space in the row.
                    holders[i].itemView.setVisibility(View.INVISIBLE);
                }
            }

            // The last row gets the larger bottom padding; in card style it also takes
            // card_break_3 while the other rows take card_break_2.
            if (plainStyle) {

                if (getCount() - 1 == position) {
                    convertView.setPadding(horizontalPadding, 0, horizontalPadding, bottomPadding);
                } else {
                    convertView.setPadding(horizontalPadding, 0, horizontalPadding, verticalSpacing);
                }
            } else {
                if (getCount() - 1 == position) {
                    // Padding is set after the background because setting a background can replace
                    // the view's padding with the drawable's own.
                    convertView.setBackgroundResource(R.drawable.card_break_3);
                    convertView.setPadding(horizontalPadding, 0, horizontalPadding, bottomPadding);
                } else {
                    convertView.setBackgroundResource(R.drawable.card_break_2);
                    convertView.setPadding(horizontalPadding, 0, horizontalPadding, verticalSpacing);
                }
            }

            return convertView;
        }
    }

    private Context context;
    /**
     * Set by the constructor and the show methods only, so callers can tell which show method ran
     * last.
     */
    public int viewMode;

    // 影视
    private TextView videoSectionTitle;
    private View videoMoreView;
    private TextView videoListTitle;

    // 影视商店应用
    private TextView storeAppTitle;
    private View storeAppMoreView;

    // 互联网应用
    private TextView internetAppTitle;
    private View internetAppMoreView;

    private View.OnClickListener videoMoreListener;
    private View.OnClickListener storeAppMoreListener;
    private View.OnClickListener internetAppMoreListener;
    /**
     * Full-height list reused for two modes, the video grid in mode 1 and the internet-app list in
     * mode 3; its header text follows the mode.
     */
    private ListViewEx videoList;
    private VideoGridAdapter videoAdapter;
    /**
     * Internet-app adapter for mode 3, built by showInternetApps; while null, the append methods
     * do nothing.
     */
    private AppListAdapter appAdapter;
    /**
     * Video card inside appListView's header, holding at most six videos and a more button.
     */
    private HeaderFooterListView videoSection;
    private View storeAppHeader;
    /**
     * Same view as storeAppMoreView, assigned at the end of initViews.
     */
    private View storeAppFooter;
    private View storeAppSpacer;
    private HeaderFooterListView internetAppSection;

    /**
     * The same list object is handed to the full video grid, so addVideos grows this list as well.
     */
    private ArrayList<VideoInfo> videos;
    private AppListViewV2 appListView;

    // 影视商店应用
    private ArrayList<SfAppBriefInfo> storeAppList;
    /**
     * Reported with the video result; showSearchResult uses it for the title and more button,
     * while appListTotal and storeAppList drive paging.
     */
    private int storeAppCount;
    // 影视数量
    private int videoTotal;

    // 搜索查找到的应用
    private ArrayList<DbAppBriefInfo> searchAppList;
    /**
     * Totals reported with each result set; hasMoreSearchApps and hasMoreStoreApps compare them
     * with the loaded list sizes.
     */
    private int searchAppTotal;

    private int appListTotal;

    /**
     * The listeners are stored before initViews, which attaches them to the more buttons; both
     * lists are then added and hidden until a show method runs. context must be a
     * CheckConnectingMilinkActivity because the scroll listeners cast it.
     */
    public SearchResultLayout(Context context, AppListViewV2 appListView,
                              ListViewEx.OnLoadMoreListener onLoadMoreListener,
                              View.OnClickListener videoMoreListener,
                              View.OnClickListener storeAppMoreListener,
                              View.OnClickListener internetSectionTitleListener,
                              View.OnClickListener internetAppMoreListener) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);

        this.appListView = appListView;

        this.videoMoreListener = videoMoreListener;
        this.storeAppMoreListener = storeAppMoreListener;
        this.internetAppMoreListener = internetAppMoreListener;

        initVideoList(onLoadMoreListener);
        initViews();

        addView(videoList);
        addView(this.appListView);

        videoList.setVisibility(View.GONE);
        this.appListView.setVisibility(View.GONE);

        //0: both view; 1: video list; 2: store app list; 3: internet app list
        viewMode = 0;

        storeAppList = new ArrayList<SfAppBriefInfo>();
        searchAppList = new ArrayList<DbAppBriefInfo>();

        searchAppTotal = 0;
        appListTotal = 0;
    }

    /**
     * Builds the full-height list with a count title as its header and a centered loading view
     * handed to ListViewEx as its load-more view.
     */
    private void initVideoList(ListViewEx.OnLoadMoreListener onLoadMoreListener) {
        View videoListTitleItem = View.inflate(context, R.layout.video_listview_title_item, null);
        videoListTitleItem.setBackgroundResource(R.drawable.card_break_1);
        int horPadding = 0;
        int topPadding = (int) getResources().getDimension(R.dimen.search_page_video_number_title_top_padding);
        int bottomPadding = (int) getResources().getDimension(R.dimen.search_page_video_number_title_bottom_padding);
        videoListTitleItem.setPadding(horPadding, topPadding, horPadding, bottomPadding);
        AbsListView.LayoutParams titleViewParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        videoListTitleItem.setLayoutParams(titleViewParams);
        videoListTitle = (TextView) videoListTitleItem.findViewById(R.id.title_textview);

        videoList = new ListViewEx(context);
        videoList.setVerticalScrollBarEnabled(false);
        videoList.addHeaderView(videoListTitleItem);
        videoList.setSelector(getResources().getDrawable(R.drawable.transparent));
        videoList.setDivider(getResources().getDrawable(R.drawable.transparent));
        // PauseOnScrollListener pauses image loading while scrolling and flinging and passes
        // scroll events on to FloatingBarScrollListener.
        videoList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                new FloatingBarScrollListener((CheckConnectingMilinkActivity) context)));

        AssistantLoadingView loadMoreView = new AssistantLoadingView(context);
        loadMoreView.setHitText(context.getString(R.string.loading));
        loadMoreView.setLoadingDrawableResId(R.drawable.loading_anim);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        loadMoreView.setLayoutParams(lp);
        videoList.setLoadMoreView(loadMoreView);
        videoList.setOnLoadMoreListener(onLoadMoreListener);

        int listViewTopPadding = (int) getResources().getDimension(R.dimen.listview_top_padding);
        int listViewBottomPadding = (int) getResources().getDimension(R.dimen.listview_bottom_padding);
        videoList.setPadding(0, listViewTopPadding, 0, listViewBottomPadding);
        // With clipToPadding off, rows scroll through the top and bottom padding instead of being
        // cut at its edge.
        videoList.setClipToPadding(false);
        videoList.setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoList.setLayoutParams(videoParams);
    }

    /**
     * Builds appListView's header, a vertical stack of the video card, a spacer and the store-app
     * title, and its footer, a stack of the store-app more button, a spacer, the internet-app card
     * and a bottom spacer. The show methods and updateAppSection switch the visibility of these
     * parts later.
     */
    private void initViews() {

        // 影视
        View videoSectionTitleItem = View.inflate(context, R.layout.video_listview_title_item, null);
        int horPadding = 0;
        int topPadding = (int) getResources().getDimension(R.dimen.search_page_video_number_title_top_padding);
        int bottomPadding = (int) getResources().getDimension(R.dimen.search_page_video_number_title_bottom_padding);
        videoSectionTitleItem.setPadding(horPadding, topPadding, horPadding, bottomPadding);
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        videoSectionTitleItem.setLayoutParams(titleViewParams);
        videoSectionTitle = (TextView) videoSectionTitleItem.findViewById(R.id.title_textview);

        // Shown by showSearchResult only when more than six videos were found.
        videoMoreView = View.inflate(context, R.layout.search_page_listview_bottom_view, null);
        int moreDetailButtonVMargin = (int) context.getResources().getDimension(R.dimen.search_page_video_more_detail_button_top_margin);
        int moreDetailButtonBottomPadding = (int) context.getResources().getDimension(R.dimen.search_page_video_more_detail_button_bottom_margin);
        videoMoreView.setPadding(0, moreDetailButtonVMargin, 0, moreDetailButtonBottomPadding);
        Button videoMore = (Button) videoMoreView.findViewById(R.id.button);
        videoMore.setText(R.string.search_page_all_video_result);
        videoMore.setOnClickListener(videoMoreListener);
        LinearLayout.LayoutParams videoMoreViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        videoMoreView.setLayoutParams(videoMoreViewParams);

        videoSection = new HeaderFooterListView(context);
        videoSection.addHeader(videoSectionTitleItem);
        videoSection.addFooter(videoMoreView);
        videoSection.setBackgroundResource(R.drawable.card);
        videoSection.setPadding(0, 0, 0, 0);
        LayoutParams videoSectionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int videoSectionTopMargin = (int) getResources().getDimension(R.dimen.search_page_video_listview_top_margin);
        videoSectionParams.setMargins(0, videoSectionTopMargin, 0, 0);
        videoSection.setLayoutParams(videoSectionParams);

        // 影视商店应用
        int storeAppSpacerHeight = (int) getResources().getDimension(R.dimen.search_page_application_listview_top_margin);
        // Transparent gap between the video card and the store-app title, hidden with the title
        // when there are no store apps.
        storeAppSpacer = new View(context);
        storeAppSpacer.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        LayoutParams viewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, storeAppSpacerHeight);
        storeAppSpacer.setLayoutParams(viewParams);

        storeAppHeader = View.inflate(context, R.layout.video_listview_title_item, null);
        storeAppHeader.setBackgroundResource(R.drawable.card_break_1);
        int titleTopPadding = (int) getResources().getDimension(R.dimen.search_page_application_number_title_top_padding);
        storeAppHeader.setPadding(horPadding, titleTopPadding, horPadding, 0);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        storeAppHeader.setLayoutParams(titleParams);
        storeAppTitle = (TextView) storeAppHeader.findViewById(R.id.title_textview);

        LinearLayout videoLayout = new LinearLayout(context);
        videoLayout.setOrientation(VERTICAL);
        videoLayout.addView(videoSection, 0);
        videoLayout.addView(storeAppSpacer, 1);
        videoLayout.addView(storeAppHeader, 2);
        // AbsListView params are required because this layout becomes a list header.
        AbsListView.LayoutParams headParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        videoLayout.setLayoutParams(headParams);

        // Shown by showSearchResult only when more than four store apps exist; showAppsOnly hides
        // it.
        storeAppMoreView = View.inflate(context, R.layout.search_page_listview_bottom_view, null);
        int storeMoreButtonBottomPadding = (int) context.getResources().getDimension(R.dimen.search_page_application_more_detail_button_bottom_margin);
        storeAppMoreView.setBackgroundResource(R.drawable.card_break_3);
        storeAppMoreView.setPadding(0, 0, 0, storeMoreButtonBottomPadding);
        Button storeAppMore = (Button) storeAppMoreView.findViewById(R.id.button);
        storeAppMore.setText(R.string.search_page_all_app_result);
        storeAppMore.setOnClickListener(storeAppMoreListener);
        LinearLayout.LayoutParams storeAppMoreViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        storeAppMoreView.setLayoutParams(storeAppMoreViewParams);

        int appPageVSpacerHeight = (int) context.getResources().getDimension(R.dimen.margin_170);
        View appPageVSpacer = new View(context);
        appPageVSpacer.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        LayoutParams viewParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, appPageVSpacerHeight);
        appPageVSpacer.setLayoutParams(viewParams2);

        // 互联网应用
        View internetAppHeader = View.inflate(context, R.layout.video_listview_title_item, null);
        internetAppHeader.setPadding(horPadding, titleTopPadding, horPadding, bottomPadding);
        internetAppHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        internetAppTitle = (TextView) internetAppHeader.findViewById(R.id.title_textview);

        // Visibility follows the hasMore result of updateAppSection.
        internetAppMoreView = View.inflate(context, R.layout.search_page_listview_bottom_view, null);
        internetAppMoreView.setBackgroundResource(R.drawable.card_break_3);
        internetAppMoreView.setPadding(0, 0, 0, storeMoreButtonBottomPadding);
        Button internetAppMore = (Button) internetAppMoreView.findViewById(R.id.button);
        internetAppMore.setText(R.string.search_page_all_app_result);
        internetAppMore.setOnClickListener(internetAppMoreListener);
        LinearLayout.LayoutParams internetAppMoreViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        internetAppMoreView.setLayoutParams(internetAppMoreViewParams);

        internetAppSection = new HeaderFooterListView(context);
        internetAppSection.addHeader(internetAppHeader);
        internetAppSection.addFooter(internetAppMoreView);
        internetAppSection.setBackgroundResource(R.drawable.card);
        internetAppSection.setPadding(0, 0, 0, 0);
        LayoutParams internetAppSectionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        internetAppSectionParams.setMargins(0, videoSectionTopMargin, 0, 0);
        videoSection.setLayoutParams(internetAppSectionParams);

        int listStoreAppSpacerHeight = (int) getResources().getDimension(R.dimen.search_page_application_listview_top_margin);
        View appListVSpacer = new View(context);
        appListVSpacer.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        LayoutParams viewParams3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, listStoreAppSpacerHeight);
        appListVSpacer.setLayoutParams(viewParams3);
        View test = new View(context);
        test.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        LayoutParams viewParams4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, listStoreAppSpacerHeight);
        test.setLayoutParams(viewParams4);
        LinearLayout viewFoot = new LinearLayout(context);
        viewFoot.setOrientation(VERTICAL);
        viewFoot.addView(storeAppMoreView, 0);
        viewFoot.addView(appListVSpacer, 1);
        viewFoot.addView(internetAppSection, 2);
        viewFoot.addView(appPageVSpacer, 3);
        AbsListView.LayoutParams footLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        viewFoot.setLayoutParams(footLayoutParams);
        // storeAppFooter and storeAppMoreView name the same view, so hiding one hides the other.
        storeAppFooter = storeAppMoreView;

        appListView.setHeadView(videoLayout);
        appListView.setFootView(viewFoot);
        appListView.setDividerEnabled(true);
        // Scroll events on the overview list drive the same floating bar as videoList.
        appListView.setExtensionalScrollListener(new FloatingBarScrollListener((CheckConnectingMilinkActivity) context));

        LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        appListView.setLayoutParams(appParams);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        videoList.setCanLoadMore(canLoadMore);
    }

    /**
     * Appends a page to the grid built by showVideoList; before that call videoAdapter is null and
     * this throws.
     */
    public void addVideos(ArrayList<VideoInfo> videos) {
        videoAdapter.addItems(videos);
    }

    /**
     * Stores the video page and store-app count without touching views; showSearchResult or
     * showVideoList display them. installedPackages is rebuilt from scratch on each call and is
     * empty when installedApps is null. synchronized serialises this with the other result setters
     * on the same instance.
     */
    public synchronized void setVideoResult(int videoTotal, ArrayList<VideoInfo> videos, int storeAppCount, List<AppInfo.AppOverview> installedApps) {
        this.videoTotal = videoTotal;
        this.videos = videos;
        this.storeAppCount = storeAppCount;
        installedPackages = new HashSet<String>();
        if (installedApps != null) {
            for (AppInfo.AppOverview overview : installedApps) {
                installedPackages.add(overview.getPackageName());
            }
        }
    }

    /**
     * Copies the list, so later changes by the caller do not reach this layout, then rebuilds the
     * internet-app card at once; a null list throws in the copy.
     */
    public synchronized void setSearchAppResult(int appTotal, List<DbAppBriefInfo> searchAppList) {
        this.searchAppTotal = appTotal;
        this.searchAppList = new ArrayList<DbAppBriefInfo>(searchAppList);
        updateAppSection();
    }

    /**
     * Same copy-then-rebuild as setSearchAppResult, for store apps and their total.
     */
    public synchronized void setStoreAppResult(int appListTotal, List<SfAppBriefInfo> storeAppList) {
        this.appListTotal = appListTotal;
        this.storeAppList = new ArrayList<SfAppBriefInfo>(storeAppList);
        updateAppSection();
    }

    /**
     * Rebuilds the internet-app card from scratch, filling one adapter from both sources under a
     * shared cap and deciding the more button and the card's visibility from the result.
     */
    protected void updateAppSection() {
        internetAppTitle.setText(String.format("来自互联网的应用"));
        boolean hasMore = false;
        AppListAdapter adapter = new AppListAdapter(context, false);
        // With search fallback on, store apps fill the card first and search apps take any room
        // left; otherwise the order is reversed. The second source is tried only when the first
        // did not report more.
        boolean showStoreApps = AppSettings.getInstance(context).isSearchFallback();
        if (showStoreApps) {
            hasMore = addStoreApps(adapter);
            if (!hasMore) {
                hasMore = addSearchApps(adapter);
            }
        } else {
            hasMore = addSearchApps(adapter);
            if (!hasMore) {
                hasMore = addStoreApps(adapter);
            }
        }
        // A new adapter on each call replaces the card's whole content.
        internetAppSection.setAdapter(adapter);
        if (hasMore) {
            internetAppMoreView.setVisibility(View.VISIBLE);
        } else {
            internetAppMoreView.setVisibility(View.GONE);
        }
        // An empty adapter hides both the title and the card.
        if (adapter.getCount() == 0) {
            internetAppTitle.setVisibility(View.GONE);
            internetAppSection.setVisibility(View.GONE);
        } else {
            internetAppTitle.setVisibility(View.VISIBLE);
            internetAppSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops and returns true once the adapter already reports four entries before the next add;
     * returns false when the loop ends or the list is null. If getCount rises with each add, five
     * apps give four added and true, while exactly four give four added and false.
     */
    private boolean addStoreApps(AppListAdapter adapter) {
        if (storeAppList != null) {
            boolean hasMore = false;
            for (SfAppBriefInfo app : storeAppList) {
                if (adapter.getCount() >= 4) {
                    hasMore = true;
                    break;
                }
                adapter.add(new AppInfoDelegate(app), true);
            }
            return hasMore;
        }
        return false;
    }

    /**
     * Same cap of four as addStoreApps, applied to search results and added with false as the
     * second argument.
     */
    private boolean addSearchApps(AppListAdapter adapter) {
        if (searchAppList != null) {
            boolean hasMore = false;
            for (DbAppBriefInfo app : searchAppList) {
                if (adapter.getCount() >= 4) {
                    hasMore = true;
                    break;
                }
                adapter.add(new AppInfoDelegate(app), false);
            }
            return hasMore;
        }
        return false;
    }

    /**
     * Switches to the overview, mode 0: the video card and store-app parts are sized from the
     * counts set earlier, videoList is hidden and the internet-app card rebuilt.
     */
    public void showSearchResult(boolean keyboard, boolean simulateClick,
                                 boolean internetSection) {
        viewMode = 0;

        // 0 videos hide the card; 1 to 6 show all with no more button; above 6 show the first six,
        // two rows, plus the more button, so 20 found shows 6.
        if (videoTotal == 0) {
            videoSection.setVisibility(GONE);
        } else if (videoTotal <= 6) {
            videoSectionTitle.setText(String.format("共找到%d个影视", videoTotal));
            videoSection.setAdapter(new VideoGridAdapter(context, videos, true));
            videoMoreView.setVisibility(View.GONE);
            videoSection.setVisibility(View.VISIBLE);
        } else {
            videoSectionTitle.setText(String.format("共找到%d个影视", videoTotal));
            // subList(0, 6) needs videos to hold at least six entries whenever videoTotal exceeds
            // six; the copy keeps this card's list from growing when addVideos extends videos.
            videoSection.setAdapter(new VideoGridAdapter(context, new ArrayList<VideoInfo>(videos.subList(0, 6)), true));
            videoMoreView.setVisibility(View.VISIBLE);
            videoSection.setVisibility(View.VISIBLE);
        }

        // No store apps hide header, footer and spacer. Up to four hide the footer and give the
        // last row card_break_3; above four keep card_break_2 on the last row and show the footer,
        // which has card_break_3 itself. Both cases call limitShowSize(4), so context must be a
        // SearchPageActivity.
        if (storeAppCount == 0) {
            storeAppHeader.setVisibility(GONE);
            storeAppFooter.setVisibility(GONE);
            storeAppSpacer.setVisibility(GONE);
        } else {
            storeAppSpacer.setVisibility(VISIBLE);
            if (storeAppCount <= 4) {
                storeAppTitle.setText(String.format("来自小米电视应用商店的%d个应用", storeAppCount));
                storeAppHeader.setVisibility(VISIBLE);
                storeAppFooter.setVisibility(GONE);
                appListView.setFirstLastItemBackground(R.drawable.card_break_2, R.drawable.card_break_2, R.drawable.card_break_3);
                ((SearchPageActivity) context).limitShowSize(4);
            } else {
                storeAppTitle.setText(String.format("来自小米电视应用商店的%d个应用", storeAppCount));
                storeAppHeader.setVisibility(VISIBLE);
                storeAppFooter.setVisibility(VISIBLE);
                appListView.setFirstLastItemBackground(R.drawable.card_break_2, R.drawable.card_break_2, R.drawable.card_break_2);
                ((SearchPageActivity) context).limitShowSize(4);
            }
        }

        videoList.setVisibility(GONE);
        appListView.setVisibility(VISIBLE);

        // Runs last so the internet-app card reflects the current result lists.
        updateAppSection();
    }

    /**
     * Switches to mode 1, a full grid over the shared videos list so addVideos pages land in it;
     * load more starts enabled and appListView becomes INVISIBLE.
     */
    public void showVideoList() {
        videoListTitle.setText(String.format("共找到%d个影视", videoTotal));
        videoAdapter = new VideoGridAdapter(context, videos, false);
        videoList.setAdapter(videoAdapter);
        videoList.setCanLoadMore(true);
        videoList.setVisibility(VISIBLE);
        appListView.setVisibility(INVISIBLE);
        viewMode = 1;
    }

    /**
     * Mode 2 hides the video card, the store-app more footer and the internet-app card, and gives
     * the last store-app row card_break_3; context must be a SearchAppActivity.
     */
    public void showAppsOnly() {
        videoSection.setVisibility(GONE);

        storeAppFooter.setVisibility(GONE);
        appListView.setFirstLastItemBackground(R.drawable.card_break_2, R.drawable.card_break_2, R.drawable.card_break_3);

        ((SearchAppActivity) context).registerLocalAppReceiver();
        internetAppSection.setVisibility(GONE);
        viewMode = 2;
    }

    /**
     * Mode 3 reuses videoList for every loaded internet app: copies of both result lists go into a
     * new appAdapter with no installed set, and appListView is hidden.
     */
    public void showInternetApps() {
        appAdapter = new AppListAdapter(context, false);
        appAdapter.setStoreApps(new ArrayList<SfAppBriefInfo>(storeAppList), null);
        appAdapter.setSearchApps(new ArrayList<DbAppBriefInfo>(searchAppList), null);
        videoListTitle.setText(String.format("来自互联网的应用", searchAppTotal));
        videoList.setAdapter(appAdapter);
        videoList.setVisibility(VISIBLE);
        appListView.setVisibility(GONE);
        if (searchAppTotal > searchAppList.size()) {
            videoList.setCanLoadMore(true);
        } else {
            videoList.setCanLoadMore(false);
        }
        viewMode = 3;
        // This decides the final load-more state: true when either source has loaded fewer entries
        // than its total, e.g. 20 search apps of 30 found.
        if (hasMoreSearchApps() || hasMoreStoreApps()) {
            setCanLoadMore(true);
        } else {
            setCanLoadMore(false);
        }
    }

    /**
     * Redraws live adapters: appAdapter only while videoList is visible and viewMode is 1, and the
     * internet-app card whenever it has an adapter.
     */
    public void refreshAdapters() {
        if (videoList != null && videoList.getVisibility() == VISIBLE && appAdapter != null
                && viewMode == 1) {
            appAdapter.notifyDataSetChanged();
        }
        if (internetAppSection != null && internetAppSection.getAdpater() != null) {
            internetAppSection.refreshAdapter();
        }
    }

    public void setLoadMorePhaseFinished(boolean finished) {
        videoList.setLoadMorePhaseFinished(finished);
    }

    /**
     * Compares the list from the last setSearchAppResult with its total; appended pages do not
     * change that list.
     */
    public boolean hasMoreSearchApps() {
        return searchAppList.size() < searchAppTotal;
    }

    public boolean hasMoreStoreApps() {
        return storeAppList.size() < appListTotal;
    }

    /**
     * The parameter shadows the field: the page goes to appAdapter with installedPackages, and the
     * field read by hasMoreSearchApps keeps its value. Nothing happens before showInternetApps has
     * built appAdapter.
     */
    public void appendSearchApps(List<DbAppBriefInfo> searchAppList) {
        if (appAdapter != null) {
            appAdapter.setSearchApps(new ArrayList<DbAppBriefInfo>(searchAppList), installedPackages);
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as appendSearchApps for store apps; the storeAppList field read by hasMoreStoreApps is
     * left as it was.
     */
    public void appendStoreApps(List<SfAppBriefInfo> storeAppList) {
        if (appAdapter != null) {
            appAdapter.setStoreApps(new ArrayList<SfAppBriefInfo>(storeAppList), installedPackages);
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Package names of installed apps, rebuilt by setVideoResult and null until its first call;
     * passed to appAdapter when pages are appended.
     */
    private HashSet<String> installedPackages;
}
