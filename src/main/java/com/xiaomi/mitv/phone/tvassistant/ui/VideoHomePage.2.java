package com.xiaomi.mitv.phone.tvassistant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.evlerio.phone.remotecontroller.widget.TouchInterceptor;
import com.fenrerex.assistant.gallery.project.LocalVideoActivity;
import com.fenrerex.assistant.video.VideoAllCategoryActivity;
import com.fenrerex.assistant.video.VideoCategoryListActivity;
import com.fenrerex.assistant.video.VideoDetailActivity;
import com.fenrerex.assistant.video.VideoFavoriteActivity;
import com.fenrerex.assistant.video.VideoHistoryActivity;
import com.fenrerex.assistant.video.VideoListActivity;
import com.fenrerex.assistant.video.VideoSpecialActivity;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.Topic;
import com.fenrerex.assistant.video.model.TodayRecommend;
import com.fenrerex.assistant.video.model.TopShortcut;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoSection;
import com.xiaomi.miot.store.api.AppStoreApiManager;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotShowActivity;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotShowData;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreActivity;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreSubjectActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ViewPagerEx;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoHomePage extends ListViewEx {

    private final String mainCacheName = "mainPage2.json";

    private final String homeCacheName = "home.json";

    private Activity activity;

    private DisplayImageOptions imageOptions;

    private HomeData homeData;

    private String keyword = "";

    private List<BannerItem> banners;

    private ListAdapter2<ChannelItem> channelAdapter;

    private ViewPagerEx bannerPager;

    private ViewGroup screenShotLayout;

    private ViewGroup shortcutLayout;

    private ViewGroup todayRecommendLayout;

    private VideoSection tvMoreChannel;
    
    private View headerView;

    TouchInterceptor touchInterceptor = new TouchInterceptor() {
        @Override
        public boolean onIntercept(int actionCode, MotionEvent event) {
            boolean insideBanner = false;
            if (actionCode == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == actionCode) {
                insideBanner = isInsideBanner(event.getX(), event.getY());
            }
            return insideBanner;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {

        }
    };

    // 构造函数
    public VideoHomePage(Activity activity) {
        super(activity);
        this.activity = activity;
        this.setDivider(new ColorDrawable(getResources().getColor(R.color.default_bg_v2)));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setDividerHeight((int) getResources().getDimension(R.dimen.video_home_page_channel_view_interval));
        ViewGroup.MarginLayoutParams ll = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = (int) getResources().getDimension(R.dimen.video_home_page_left_right_padding);
        ll.setMargins(padding, 0, padding, (int) getResources().getDimension(R.dimen.common_floatingbar_height));
        this.setLayoutParams(ll);
        this.setPadding(padding, 0, padding, 0);
        //滚动时，启动和停止加载图标的请求
        this.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        setOnTouchInterceptor(touchInterceptor);
        channelAdapter = new ListAdapter2<ChannelItem>(activity, new ChannelViewFactory());
        this.setAdapter(channelAdapter);

        initImageOptions();
        initHeader();
        
        initScreenShot();
        initTodayRecommend();

        Log.d("Nan", "VideoCategoryPageV3 Create Done");
    }

    public void startLoading() {
        new Thread(new HomeDataLoader()).start();
        new Thread(new CacheDataLoader()).start();

        AppIcons.setDialogFactory(new AppIcons.DialogFactory() {
            @Override
            public Dialog createDialog(Context context, String pkgName) {
                return new AppInstallDialog(context, pkgName);
            }
        });
    }

    public void stopBannerAutoScroll() {
        if (headerView != null)
            bannerPager.setAutoScroll(false, 0, 0);
    }

    public void startBannerAutoScroll() {
        if (headerView != null)
            bannerPager.setAutoScroll(true, 0, 3000);
    }

    // private

    private void initImageOptions() {
        imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.video_cover_loading)
                .showImageForEmptyUri(R.drawable.video_cover_loading)
                .showImageOnFail(R.drawable.video_cover_loading)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    private void initScreenShot() {
        screenShotLayout = (ViewGroup) headerView.findViewById(R.id.screenshotshow_layout);
        screenShotLayout.setVisibility(View.GONE);
    }

    private void initTodayRecommend() {
         
        TextView titleTextView = (TextView) todayRecommendLayout.findViewById(R.id.title_textview); 
        TextView buttonTextView = (TextView) todayRecommendLayout.findViewById(R.id.button); 
        titleTextView.setText(getResources().getString(R.string.video_today_recommend));
        buttonTextView.setText(getResources().getString(R.string.video_today_button));
        buttonTextView.setVisibility(View.GONE);
        todayRecommendLayout.setVisibility(View.GONE);
     }

    private void initHeader() {

        headerView = View.inflate(activity, R.layout.video_home_page, null);
        bannerPager = (ViewPagerEx) headerView.findViewById(R.id.banner_viewpagerex);
        shortcutLayout = (ViewGroup) headerView.findViewById(R.id.shortcut_layout);
        todayRecommendLayout = (ViewGroup) headerView.findViewById(R.id.today_recommend_layout);
         
        initShortcuts();

        addHeaderView(headerView);
        setHeaderDividersEnabled(false);
    }

    private synchronized void bindHomeData(HomeData homeData, boolean fromNetwork) {
        Log.i("Nan", "initList");
        ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();

        if (homeData.banners != null) {
            for (VideoSection vc : homeData.channels) {
                ChannelItem ci = new ChannelItem();
                ci.setType(ChannelItem.TYPE_CHANNEL);
                ci.setData(vc);
                channels.add(ci);
            }

            //将第三方应用频道加入到ui中的“tvmoreIndex”位置(可配置)
            int tvmoreIndex = AppSettings.getInstance(getContext()).getVideoIndex("tvmore");
            Log.d("VideoCategoryPageV2", "tvmoreIndex = " + tvmoreIndex);
            if (tvmoreIndex >= 0 && tvmoreIndex < channels.size()
                    && (tvMoreChannel != null && tvMoreChannel.medias != null && tvMoreChannel.medias.size() > 0)) {
                Log.d("VideoCategoryPageV2", "add tvmore view");
                ChannelItem ci = new ChannelItem();
                ci.setType(ChannelItem.TYPE_CHANNEL);
                ci.setData(tvMoreChannel);
                channels.add(tvmoreIndex, ci);
            }
            channelAdapter.setItems(channels);

            setupTodayRecommend(homeData.todayItems);
 
            if (!fromNetwork) {
                mergeHomeBanners();
            }
        }
    }

    private void mergeHomeBanners() {
        if (homeData != null && homeData.banners != null) {
            ArrayList<BannerItem> allBanners = new ArrayList<BannerItem>(homeData.banners);
            try {
                int mibanner_size = AppSettings.getInstance(activity).mishopBannerCount;
                List<Integer> mibanner_list = AppSettings.getInstance(activity).mishopBannerOrder;
                if (allBanners.size() > 0 && banners != null && banners.size() > 0 &&
                        mibanner_list != null && mibanner_list.size() > 0 && mibanner_size > 0){
                    int index = 0;
                    for(int i = 0; i  < mibanner_list.size() && index < mibanner_size; i++) {
                        if(mibanner_list.get(i) < banners.size()) {
                            BannerItem item = banners.get(mibanner_list.get(i));
                            if (!allBanners.contains(item)) {
                                if (index == 0) {
                                    allBanners.add(1, item);
                                } else {
                                    allBanners.add(item);
                                }
                                index++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            setupBanners(allBanners);
        }
        
    }

    private void setupBanners(final List<BannerItem> items) {
        int indicatiorSize = getResources().getDimensionPixelSize(R.dimen.margin_9);
        int indicatorBottomMargin = (int) activity.getResources().getDimension(R.dimen.video_home_page_banner_focuspoint_bottom_margin);
        ViewPagerEx.BannerIndicatorStyle style = new ViewPagerEx.BannerIndicatorStyle(R.drawable.splash_screen_point_selector, indicatiorSize, indicatorBottomMargin);
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();
        if (items.size() > 0) {
            bannerPager.setupPages(items.size(), style, new ViewPagerEx.BannerPageListener() {
                @Override
                public void bindImage(int index, ImageView imageView) {
                    BannerItem item = items.get(index);
                    ImageLoader.getInstance().displayImage(item.poster, imageView, options);
                }

                @Override
                public void onBannerClick(int clickIndex) {
                    BannerItem item = items.get(clickIndex);
                    switch (item.type) {
                    case BannerItem.TYPE_MIVIDEO:
                        Intent intent = new Intent(activity, VideoDetailActivity.class);
                        intent.putExtra("mediaID", item.id);
                        intent.putExtra("poster", item.poster);
                        intent.putExtra("src", "Banner");
                        activity.startActivity(intent);

                        AssistantStatistics.getInstance(activity).
                                reportVideoDetail(AssistantStatistics.VideoColumn.BANNER, item.id, "Banner", null);
                        break;
                    case BannerItem.TYPE_MISTORE:
                        String pkgUrl = item.url;
                        if (pkgUrl != null && pkgUrl.length() > 0) {
                            AppStoreApiManager.getInstance().openStore(activity, pkgUrl);
                            AssistantStatistics.getInstance(activity).reportMiStoreBannerEnter();
                        }
                        break;
                    case BannerItem.TYPE_MILIST:
                        Intent intent2 = new Intent(activity, VideoListActivity.class);
                        intent2.putExtra("topicid", item.id);
                        intent2.putExtra("topicname", item.name);
                        activity.startActivity(intent2);
                        break;
                    default:
                        break;
                    }
                    AssistantStatistics.getInstance(activity).reportClickExtra("Video_Home_Banner", item.name);
                }

                @Override
                public void onPageChanged(int index) {

                }
            });
            bannerPager.setAutoScroll(true, 0, 3000);
            bannerPager.setVisibility(View.VISIBLE);
        }
    }

    private void initShortcuts() {
        View.OnClickListener scButtonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = (int) v.getTag();
                Intent intent = null;
                switch (type) {
                case 0:
                    AssistantStatistics.getAppVersion().reportClick("HomeHistory");
                    intent = new Intent(activity, VideoHistoryActivity.class);
                    break;
                case 1:
                    AssistantStatistics.getAppVersion().reportClick("HomeFavorite");
                    intent = new Intent(activity, VideoFavoriteActivity.class);
                    break;
                case 2:
                    intent = new Intent(activity, LocalVideoActivity.class);
                    break;
                case 3:
                    AssistantStatistics.getAppVersion().reportClick("HomeTopic");
                    intent = new Intent(activity, VideoSpecialActivity.class);
                    break;
                case 4:
                case 5:
                case 6:
                    String category = null;
                    if (4 == type) {
                        category = "tv";
                    } else if (5 == type) {
                        category = "movie";
                    } else {
                        category = "variety";
                    }

                    AssistantStatistics.getAppVersion().reportClick("Home" + category);
                    VideoSection channel = null;
                    int channelCount = homeData == null ? 0 : homeData.channels.size();

                    for (int i = 0; i < channelCount; i++) {
                        channel = homeData.channels.get(i);
                        if (channel.sectionId.equals(category)) break;
                        else channel = null;
                    }

                    if (channel == null) {
                        Log.e("VideoCategoryPageV2", "No available channel found, onClick no response");
                        return;
                    }

                    intent = new Intent(activity, VideoCategoryListActivity.class);
                    intent.putExtra("category_id", channel.sectionId);
                    intent.putExtra("category_name", channel.name);
                    intent.putExtra("category_from", 2);
                    intent.putExtra("category_filter", channel.foregroundUrl);
                    intent.putExtra("category_filter_extra", channel.foregroundColor);
                    break;
                case 7:
                    AssistantStatistics.getAppVersion().reportClick("HomeAll");
                    intent = new Intent(activity, VideoAllCategoryActivity.class);
                    intent.putExtra("CategoryData", homeData.channelArray.toString());
                    break;
                default:
                    break;
                }
                activity.startActivity(intent);
            }
        };

        final int[][] sc_buttons = { { R.id.short_cut_history, 0 }, { R.id.short_cut_fav, 1 },
                { R.id.short_cut_local, 2 }, { R.id.short_cut_sort, 7 } };

        for (int i = 0; i < sc_buttons.length; i++) {
            View scButton = shortcutLayout.findViewById(sc_buttons[i][0]);
            scButton.setTag(sc_buttons[i][1]);
            scButton.setOnClickListener(scButtonClicked);
        }
    }

    private void setupTodayRecommend(List<TodayRecommend> todayRecommends) {
        if (todayRecommends != null && todayRecommends.size() > 0) {
            ChannelItemViewBuilder builder = new ChannelItemViewBuilder(activity);
            TodayRecommendAdapter adapter = new TodayRecommendAdapter(activity);

            adapter.setItems(todayRecommends);

            builder.setUnderlineMargin(0);
            builder.setButtonTopMargin(0);
            builder.setListSideMargin(0);
            builder.setListBottomMargin(0);
            builder.buildView(todayRecommendLayout, null, adapter);

            todayRecommendLayout.setVisibility(View.VISIBLE);
        }
    }

    private class TodayRecommendAdapter extends ListDataAdapter<TodayRecommend> {

        public TodayRecommendAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TodayItemHolder holder = null;

            if (convertView == null) {
                holder = new TodayItemHolder();
                convertView = View.inflate(getContext(), R.layout.video_home_page_today_item, null);
                holder.poster = (ImageView) convertView.findViewById(R.id.video_home_today_poster);
                holder.playButton = (ImageView) convertView.findViewById(R.id.video_home_today_play_btn);
                holder.title = (TextView) convertView.findViewById(R.id.video_home_today_title);
                holder.desc = (TextView) convertView.findViewById(R.id.video_home_today_desc);
                holder.count = (TextView) convertView.findViewById(R.id.video_home_today_milist_count);
                holder.separator = convertView.findViewById(R.id.video_home_today_seperate_line);

                TodayItemClickListener listener = new TodayItemClickListener();
                convertView.setOnClickListener(listener);
                holder.playButton.setOnClickListener(listener);
            } else {
                holder = (TodayItemHolder) convertView.getTag();
            }

            TodayRecommend todayItem = (TodayRecommend) getItem(position);
            holder.title.setText(todayItem.name);
            holder.desc.setText(todayItem.desc);
            convertView.setTag(todayItem);
            holder.playButton.setTag(todayItem);

            if (todayItem.type == 1) {
                holder.count.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
            } else {
                try {
                    holder.count.setText(String.format("共%d部视频", todayItem.topicInfo.getSubjects().length));
                    holder.count.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (position == getCount() - 1) {
                holder.separator.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(todayItem.poster, holder.poster, imageOptions);

            return convertView;
        }

        private class TodayItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                TodayRecommend today = (TodayRecommend) v.getTag();

                if (v.getId() == R.id.video_home_today_play_btn && today.videoInfo != null) {
                    VideoInfo videoInfo = today.videoInfo;

                    int ci = CurrentCiHelper.getCurrentCi(getContext(), videoInfo.getId());
                    if (ci == 1) {
                        if (videoInfo.getCategory().equalsIgnoreCase("综艺")) {
                            ci = videoInfo.getEndCi();
                        } else {
                            ci = videoInfo.getBeginCi();
                        }
                    }

                    VideoUtils.playVideoAtIndex((VideoMilinkActivity2) getContext(), videoInfo, ci,
                            VideoUIUtils.getOttType((Activity) getContext()));
                    AssistantStatistics.getInstance(getContext()).reportClickExtra("TodayRecommendPlay",
                            videoInfo.getName());
                    return;
                }

                switch (today.type) {
                case 1:
                    if (today.videoInfo != null) {
                        Intent intent = new Intent(getContext(), VideoDetailActivity.class);
                        intent.putExtra("mediaID", today.videoInfo.getId());
                        intent.putExtra("poster", today.videoInfo.getPosterUrl());
                        intent.putExtra("name", today.videoInfo.getName());
                        intent.putExtra("src", "TodayRecommend");
                        getContext().startActivity(intent);

                        AssistantStatistics.getInstance(getContext()).
                                reportVideoDetail(AssistantStatistics.VideoColumn.BANNER, today.videoInfo.getId(), "TodayRecommend", null);
                    }
                    break;
                case 2:
                    if (today.topicInfo != null) {
                        Topic topic = today.topicInfo;
                        Intent intent = new Intent(getContext(), VideoListActivity.class);
                        intent.putExtra("topicid", String.valueOf(topic.getId()));
                        intent.putExtra("topicname", topic.getName());

                        getContext().startActivity(intent);
                    }
                    break;
                }
                AssistantStatistics.getInstance(getContext()).reportClickExtra("TodayRecommend", today.name);
            }
        }

        class TodayItemHolder {

            public ImageView poster;

            public ImageView playButton;

            public TextView title;

            public TextView desc;

            public TextView count;

            public View separator;
        }
    }

    private class HomeDataLoader implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            JSONObject json = ActorDataLoader.fetchHomeJson(activity);
            final HomeData homeData = HomeData.parseHomeData(json);

            if (homeData != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoHomePage.this.homeData = homeData;
                        bindHomeData(homeData, true);
                    }
                });

                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                        .build();
                if (homeData.banners.size() > 0) {
                    for (BannerItem item : homeData.banners) {
                        ImageLoader.getInstance().loadImageSync(item.poster, displayImageOptions);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mergeHomeBanners();
                        }
                    });
                }

                JsonStorage.writeFile(activity, mainCacheName, json.toString());
            } else {
                Log.w("VideoCategoryPageV2", "No data, load home data fail");
            }
        }

    }

    private class CacheDataLoader implements Runnable {

        @Override
        public void run() {
            JSONObject mainPageCache = JsonStorage.readJsonFile(activity, mainCacheName);
            if (mainPageCache == null) {
                mainPageCache = JsonStorage.readJsonAsset(activity, homeCacheName);
            }

            Log.i("Nan", "VideoCategoryPageV3 Load Parse Done " + mainPageCache.toString());
            final HomeData homeCache = HomeData.parseHomeData(mainPageCache);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (homeCache != null && homeData == null) {
                        homeData = homeCache;
                        bindHomeData(homeCache, false);
                    } else if (homeCache == null){
                        Log.i("VideoCategoryPageV2", "No banner data, refresh banner view failed!");
                    } else {
                        Log.i("VideoCategoryPageV2", "VideoHomeData already initialized!");
                    }
                }
            });

        }
    }

    private class MediaGridAdapter extends BaseAdapter {

        private DisplayImageOptions imageOptions;

        private Context context;

        private final int horizontalPadding;

        private final int verticalPadding;

        private List<VideoInfo> items;

        public MediaGridAdapter(Context context, List<VideoInfo> items) {
            this.context = context;
            this.items = items;

            imageOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading)
                    .showImageOnFail(R.drawable.video_cover_loading)
                    .displayer(new FadeInBitmapDisplayer(400, true, true, true)).cacheInMemory(true)
                    .cacheOnDisk(true).build();
            horizontalPadding = (int) context.getResources().getDimension(
                    R.dimen.video_channel_header_underline_view_left_right_margin);
            verticalPadding = (int) context.getResources().getDimension(
                    R.dimen.video_channel_medias_top_bottom_padding);
        }

        @Override
        public int getCount() {
            return (items.size() + 3 - 1) / 3;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            VideoItemViews.VideoItemHolder[] holders;
            if (view == null) {
                view = VideoItemViews.createItemView(context, onItemClick, 1);
                view.setPadding(horizontalPadding, verticalPadding, horizontalPadding,
                        verticalPadding);
                holders = (VideoItemViews.VideoItemHolder[]) view.getTag();
            } else {
                holders = (VideoItemViews.VideoItemHolder[]) view.getTag();
            }

            int count = items.size();
            for (int j = 0; j < 3; j++) {
                int id = position * 3 + j;
                if (id < count) {
                    VideoInfo item = items.get(id);
                    holders[j].tag = item;
                    VideoItemViews.bindVideoItem(false, holders[j], item);
                    ImageLoader.getInstance().displayImage(item.getPosterUrl(),
                            holders[j].posterImage, imageOptions,
                            VideoItemViews.imageLoadingListener);
                    holders[j].nameText.setText(item.getName());
                    holders[j].itemView.setVisibility(View.VISIBLE);
                    if (0 != item.getProduct()) {
                        if (item.getProduct() == VideoInfo.typeSeries || item.getProduct() == VideoInfo.typeMovie) {
                            holders[j].payTypeImage.setImageResource(R.drawable.detail_subscript_vip);
                        } else {
                            holders[j].payTypeImage
                                    .setImageResource(R.drawable.detail_subscript_pay);
                        }
                        holders[j].payTypeImage.setVisibility(View.VISIBLE);
                    } else {
                        holders[j].payTypeImage.setVisibility(View.INVISIBLE);
                    }
                    if (item instanceof TopShortcut) {
                        TopShortcut top = (TopShortcut) item;
                        if (top.getCategory2() != null && top.getCategory2().length() > 0) {
                            ImageLoader.getInstance().displayImage(top.getCategory2(),
                                    holders[j].subscriptImage, imageOptions, null);
                            holders[j].subscriptImage.setVisibility(View.VISIBLE);
                        } else {
                            holders[j].subscriptImage.setVisibility(View.GONE);
                        }
                    } else {
                        holders[j].subscriptImage.setVisibility(View.GONE);
                    }
                } else {
                    holders[j].itemView.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        private View.OnClickListener onItemClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                VideoInfo tag = (VideoInfo) (((VideoItemViews.VideoItemHolder) view.getTag()).tag);
                if (view.getId() == R.id.video_item_playbutton) {
                    int ci = CurrentCiHelper.getCurrentCi(context, tag.getId());
                    if (ci == 1) {
                        if (tag.getCategory().equalsIgnoreCase("综艺")) {
                            ci = tag.getEndCi();
                        } else {
                            ci = tag.getBeginCi();
                        }
                    }
                    VideoUtils.playVideoAtIndex((VideoMilinkActivity2) context, tag, ci,
                            VideoUIUtils.getOttType((Activity) context));

                    AssistantStatistics.getInstance(context).reportClick("HomePlay");
                } else if (tag instanceof TopShortcut){
                    AssistantStatistics.getInstance(context).reportClick("home_3rd_play");
                    if (!((VideoMilinkActivity2) context).isDeviceConnected()) {
                        ((VideoMilinkActivity2) context).showBottomFloatingBar();
                    } else {
                        TopShortcut top = (TopShortcut) tag;
                        if (top.getType().equals("1")) {
                            boolean result = ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils.getSourcePackage(top.getSrc()));
                            if (result) {
                                VideoUtils.launchThirdPartyApp((VideoMilinkActivity2) context, tag.getStrId(), tag.getSrc(), tag.getName(), tag.getCategory());
                            } else {
                                String srcName = VideoUtils.getSourceName(tag.getSrc());
                                Toast.makeText(context, "您需要先安装" + srcName + "才能播放此片", Toast.LENGTH_SHORT).show();
                                String pkgName = VideoUtils.getSourceDisplayName(tag.getSrc());
                                if (pkgName == null || pkgName.length() == 0) {
                                    return;
                                }
                                new AppInstallDialog(context,tag.getSrc()).show();
                            }
                            Log.d("VideoCategoryPageV2", "ret = " + result);
                        } else if (top.getType().equals("4")) {
                            Intent intent = new Intent(context, TVMoreSubjectActivity.class);
                            intent.putExtra("subjectName", tag.getName());
                            intent.putExtra("subjectId", tag.getStrId());
                            context.startActivity(intent);
                        }
                    }
                } else {
                    Intent intent = new Intent(context, VideoDetailActivity.class);
                    intent.putExtra("mediaID", tag.getId());
                    intent.putExtra("name", tag.getName());
                    intent.putExtra("poster", tag.getPosterUrl());
                    intent.putExtra("src", "Home");
                    context.startActivity(intent);

                    AssistantStatistics.getAppVersion().reportVideoDetail(AssistantStatistics.VideoColumn.HOME, tag.getId(), tag.getCategory(), null);
                }
         }
        };

    }

    // HomeData

    private static class HomeData {

        int hashCode;

        String rawJson;

        List<BannerItem> banners;

        List<VideoSection> channels;

        JSONArray channelArray;

        String searchTips;

        String searchKey;

        List<TodayRecommend> todayItems;
        
        List<ScreenShotShowData> photos;

        public static HomeData parseHomeData(JSONObject json) {
            if (json == null) return null;
            HomeData data = new HomeData();
            data.banners = new ArrayList<>();
            data.channels = new ArrayList<>();
            data.todayItems = new ArrayList<>();
            data.photos = new ArrayList<>();

            data.hashCode = json.toString().hashCode();
            data.rawJson = json.toString();
            JSONArray banners = json.optJSONArray("banner");
            if (banners != null) {
                int count = banners.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = banners.optJSONObject(i);
                    if (item != null) {
                        data.banners.add(BannerItem.parse(item));
                    }
                }
            }

            JSONArray channels = json.optJSONArray("channel");
            if (channels != null) {
                data.channelArray = channels;
                int count = channels.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = channels.optJSONObject(i);
                    if (item != null) {
                        VideoSection channel = VideoSection.fromJson(item);
                        data.channels.add(channel);
                    }
                }
            }

            JSONObject search = json.optJSONObject("searchkeys");
            if (search != null) {
                data.searchTips = search.optString("tips");
                data.searchKey = search.optString("key");
            }

            JSONObject program = json.optJSONObject("program");
            if (program != null) {
                JSONArray contents = program.optJSONArray("content");
                if (contents != null) {
                    int count = contents.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = contents.optJSONObject(i);
                        if (item != null) {
                            TodayRecommend todayRecommend = TodayRecommend.parse(item);
                            data.todayItems.add(todayRecommend);
                        }
                    }
                }
            }
            
            JSONObject photo = json.optJSONObject("photo");
            if (photo != null) {
                JSONArray docs = photo.optJSONArray("docs");
                if (docs != null) {
                    int count = docs.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = docs.optJSONObject(i);
                        if (item != null) {
                            ScreenShotShowData photoTodayRecommend = ScreenShotShowData.valueOf(item);
                            data.photos.add(photoTodayRecommend);
                        }
                    }
                }
            }
            
            return data;
        }

    }

    private static class BannerItem {

        public static final int TYPE_MISTORE = 100;

        public static final int TYPE_MILIST = 2;

        public static final int TYPE_MIVIDEO = 1;

        String poster;

        String name;

        long id;

        int type;

        String url;

        public static BannerItem parse(JSONObject json) {
            BannerItem item = new BannerItem();
            item.id = json.optLong("id", -1);
            item.poster = json.optString("poster", null);
            item.name = json.optString("name", "");
            item.type = json.optInt("type", TYPE_MIVIDEO);
            item.url = null;
            return item;
        }

    }

    // ChannelItem

    private class ChannelItem extends ListAdapter2.Item {

        public static final int TYPE_BANNER = 1;

        public static final int TYPE_CHANNEL = 2;

    }

    private class ChannelViewFactory implements ListAdapter2.ItemViewFactory {

        Map<ListAdapter2.Item, View> channelViews = new HashMap<ListAdapter2.Item, View>();

        final int spacing;

        final int padding;

        public ChannelViewFactory() {
            spacing = (int) activity.getResources().getDimension(R.dimen.video_home_page_channel_view_interval);
            padding = (int) activity.getResources().getDimension(R.dimen.video_home_page_left_right_padding);
        }

        @Override
        public View createView(Context ctx, ListAdapter2.Item item, View convertView, ViewGroup parent) {
            int type = item.getType();
            switch (type) {
                case ChannelItem.TYPE_BANNER:
                    break;
                case ChannelItem.TYPE_CHANNEL:
                    final VideoSection channel = (VideoSection) item.getData();
                    if (convertView == null || convertView.getTag() == null) {
                        ChannelViewBuilder builder = new ChannelViewBuilder();
                        convertView = builder.buildChannelView(activity, channel, parent);
                    } else {
                        ChannelViewBuilder builder = new ChannelViewBuilder();
                        builder.bindChannelView(activity, convertView, channel);
                    }
                    break;
                default:
                    break;
            }

            return convertView;
        }

    }

    private class ChannelViewBuilder {

        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.video_cover_loading)
                .showImageForEmptyUri(R.drawable.video_cover_loading)
                .showImageOnFail(R.drawable.video_cover_loading)
                .displayer(new FadeInBitmapDisplayer(400, true, true, true)).cacheInMemory(true)
                .cacheOnDisk(true).build();

        public View buildChannelView(Context context, VideoSection vc, ViewGroup parent) {
            ChannelViewHolder channelViewHolder = new ChannelViewHolder();

            channelViewHolder.contentViews = new ArrayList<View>();

            ViewGroup ll = null;
            ll = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.video_home_page_channel_item, null);
            channelViewHolder.title = (TextView) ll.findViewById(R.id.title_textview);
            if (vc.description != null && !vc.description.isEmpty()) {
                channelViewHolder.title.setText(vc.description);
            } else {
                channelViewHolder.title.setText("热播" + vc.name);
            }

            channelViewHolder.contentList = (LinearLayout) ll.findViewById(R.id.milist_view);
            BaseAdapter baseAdapter = new MediaGridAdapter(context, vc.medias);

            for (int i = 0; i < baseAdapter.getCount(); i++) {
                View view = baseAdapter.getView(i, null, null);
                ll.addView(view, i + 2, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                channelViewHolder.contentViews.add(view);
            }
            Log.i("VideoCategoryPageV2", "contentViewList " + channelViewHolder.contentViews.size());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            channelViewHolder.contentList.setVisibility(View.GONE);

            channelViewHolder.button = (Button) ll.findViewById(R.id.button);
            channelViewHolder.button.setText(String.format("进入%s频道", vc.name));
            channelViewHolder.button.setTag(vc);
            channelViewHolder.button.setOnClickListener(onChannelButtonClick);

            ll.setOnClickListener(onChannelHeaderClick);
            ll.setTag(channelViewHolder);
            return ll;
        }

        public void bindChannelView(Context context, View convertView, VideoSection vc) {
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) convertView.getTag();
            if (vc.description != null && !vc.description.isEmpty()) {
                channelViewHolder.title.setText(vc.description);
            } else {
                channelViewHolder.title.setText("热播" + vc.name);
            }
            BaseAdapter baseAdapter = new MediaGridAdapter(context, vc.medias);

            for (int i = 0; i < baseAdapter.getCount() && i < channelViewHolder.contentViews.size(); i++) {
                View view = channelViewHolder.contentViews.get(i);
                view = baseAdapter.getView(i, view, null);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            channelViewHolder.contentList.setVisibility(View.GONE);
            channelViewHolder.contentList.removeAllViews();

            channelViewHolder.button.setText(String.format("进入%s频道", vc.name));
            channelViewHolder.button.setTag(vc);
        }

        private View.OnClickListener onMiListClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Topic milist = (Topic) v.getTag();
                Intent intent = new Intent(activity, VideoListActivity.class);
                intent.putExtra("topicid", String.valueOf(milist.getId()));
                intent.putExtra("topicname", milist.getName());
                activity.startActivity(intent);
                AssistantStatistics.getInstance(activity.getBaseContext()).reportClickExtra("HomeMiList",
                        milist.getName());

            }
        };

        View.OnClickListener onChannelButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSection vs = (VideoSection) v.getTag();
                if (vs.name.equals("第三方视频")) {
                    AssistantStatistics.getInstance(activity.getBaseContext()).reportClick("home_3rd");
                    Intent intent = new Intent(activity, TVMoreActivity.class);
                    intent.putExtra("title", vs.name);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, VideoCategoryListActivity.class);
                    intent.putExtra("category_id", vs.sectionId);
                    intent.putExtra("category_name", vs.name);
                    intent.putExtra("category_from", 2);
                    intent.putExtra("category_filter", vs.foregroundUrl);
                    intent.putExtra("category_filter_extra", vs.foregroundColor);
                    activity.startActivity(intent);
                    AssistantStatistics.getInstance(activity.getBaseContext()).reportClickExtra("VideoHomeCategory",
                            vs.name);
                }
            }
        };

        View.OnClickListener onChannelHeaderClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) v.getTag();
                onChannelButtonClick.onClick(channelViewHolder.button);
            }
        };

        class ChannelViewHolder {

            TextView button;

            TextView title;

            LinearLayout contentList;

            ArrayList<View> contentViews;

        }
    }
    
    // check inside banner
    private boolean isInsideBanner(float x, float y) {
        int[] bannerPosition = new int[2];
        bannerPager.getLocationOnScreen(bannerPosition);
        Rect rect = new Rect(bannerPosition[0],
                bannerPosition[1],
                bannerPosition[0] + bannerPager.getWidth(),
                bannerPosition[1] + bannerPager.getHeight());
        if(rect.contains(Math.round(x), Math.round(y))) {
            return true;
        }
        return false;
    }
    
    private View.OnClickListener screenShotClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ss_pic) {
                ScreenShotShowData tag = (ScreenShotShowData) v.getTag(); 
                if (tag != null) {
                    Intent ssIntent = new Intent(activity, ScreenShotShowActivity.class);
                    activity.startActivity(ssIntent);
                    AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", String.valueOf(tag.getUser_id()));
                }
            } else if (v.getId() == R.id.ss_title) {
                ScreenShotShowData tag = (ScreenShotShowData) v.getTag(); 
                if (tag != null) {
                    Intent ssIntent = new Intent(activity, ScreenShotShowActivity.class);
                    activity.startActivity(ssIntent);
                    AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", String.valueOf(tag.getUser_id()));
                }
            }
        }
    };
}
