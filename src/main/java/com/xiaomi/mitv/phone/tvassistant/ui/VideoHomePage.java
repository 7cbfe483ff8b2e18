/*
 * Builds the scrollable video home screen. It is a list whose header holds a banner pager,
 * shortcut buttons, a hidden screenshot area and a today's-recommendation block, followed by one
 * row per channel. Home data comes from two background threads: one reads the cached or bundled
 * JSON, and the other fetches fresh JSON after a one-second pause. Both post back to the UI
 * thread, which stores the result in the shared homeData field and rebuilds the rows. Shop banners
 * and a third-party channel arrive from separate AsyncTasks that save their results in fields and
 * re-run the merge or bind step, so whichever result lands last still sees the others' data.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import com.evlerio.util.CloudCrypto;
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
import com.fenrerex.assistant.video.model.TodayRecommend;
import com.fenrerex.assistant.video.model.Topic;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoSection;
import com.fenrerex.assistant.video.model.VideoShortcut;
import com.xiaomi.miot.store.api.AppStoreApiManager;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotShowActivity;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotShowData;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics.VideoColumn;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreActivity;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreSubjectActivity;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TvMoreRequest;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ViewPagerEx;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ListViewEx whose header and rows are filled in place as each data source arrives; no view here
 * is rebuilt from scratch once it exists.
 */
public class VideoHomePage extends ListViewEx {

	/**
	 * Hosting activity: source of resources and of the search views, and the context for every
	 * started intent and statistics call.
	 */
	private Activity activity;
	private View headerView;
	private ViewGroup todayRecommendLayout;
	/**
	 * Row adapter for the channel list; every row bindHomeData adds is of type 2 and carries a
	 * VideoSection, which HomeItemViewFactory turns into a view.
	 */
	private ListAdapter2<HomeListItemImpl> homeAdapter;
	private ViewGroup shortcutLayout;
	/**
	 * Last accepted home data, written only from code posted to the UI thread; null means nothing
	 * is bound yet, and the cache loader checks that to decide whether to bind.
	 */
	private HomeData homeData;
	private DisplayImageOptions posterOptions;
	private TextView searchEditBox;
	private View searchButton;

	/**
	 * Third-party channel built by TvMoreLoadTask; bindHomeData inserts it into the rows only when
	 * it carries at least one media.
	 */
	private VideoSection tvMoreChannel;
	/**
	 * Shop banners parsed by MiShopBannerTask; null until that task succeeds, and
	 * mergeMiShopBanners skips insertion while it is null or empty.
	 */
	private List<BannerItem> bannerItems;
	private ViewPagerEx bannerPager;

	
	/**
	 * File the network loader writes fresh JSON to and the cache loader reads first on the next
	 * start.
	 */
	private final String mainPageCacheName = "mainPage2.json";
	/**
	 * Bundled asset the cache loader falls back to when no cache file exists yet, as on a first
	 * launch.
	 */
	private final String homeCacheName = "home.json";
	/**
	 * Keyword sent to the search screen; stays empty until home data supplies a non-empty key, and
	 * while empty the search intent carries no searchStr extra.
	 */
	private String searchKeyword = "";
	
	private ViewGroup screenshotLayout;
	
	/**
	 * Order matters: initHeaderView creates headerView and todayRecommendLayout, which
	 * initScreenshotLayout and initTodayRecommendTitle then look up, and initImageOptions must run
	 * before any today row asks for posterOptions.
	 */
	public VideoHomePage(Activity ctx) {
		super(ctx);
		activity = ctx;
		
		setDivider(new ColorDrawable(getResources().getColor(R.color.default_bg_v2)));
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		// Row spacing uses the same dimension HomeItemViewFactory reads as channelSpacing, so gaps
		// between channel rows match that value.
		setDividerHeight((int) getResources().getDimension(R.dimen.video_home_page_channel_view_interval));
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int padding = (int) getResources().getDimension(R.dimen.video_home_page_left_right_padding);
		// Bottom padding the height of the floating bar keeps the last channel row from ending up
		// under that bar.
		int paddingBottom = (int) getResources().getDimension(R.dimen.common_floatingbar_height);
		params.setMargins(padding, 0, padding, paddingBottom);
		setLayoutParams(params);
		setPadding(padding, 0, padding, paddingBottom);
		// Image loading keeps running during a slow scroll (false) but pauses during a fling
		// (true), then resumes when scrolling stops.
		setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		// Lets the banner claim down and up events inside its bounds so the list does not steal
		// them; see touchInterceptor.
		setOnTouchInterceptor(touchInterceptor);
		homeAdapter = new ListAdapter2<>(ctx, new HomeItemViewFactory());
		setAdapter(homeAdapter);
		
		initImageOptions();
		initHeaderView();
		initSearchBar();
		initScreenshotLayout();
		initTodayRecommendTitle();
		Log.d("Nan", "VideoCategoryPageV3 Create Done");
		
	}
	
	
	/**
	 * The two threads race: the network loader sleeps one second first, so the cache result
	 * usually binds first, and the cache loader binds only while homeData is still null, so a
	 * fresh result that arrived earlier is never replaced by cached data.
	 */
	public void loadHomeData() {
		Thread loadHomeThread = new Thread(new HomeDataLoadRunnable());
		loadHomeThread.start();
		
		CachedHomeDataRunnable cachedDataRunnable = new CachedHomeDataRunnable();
		Thread cachedHomeDataThread = new Thread(cachedDataRunnable);
		cachedHomeDataThread.start();
		
		// Registered globally so AppIcons can open the same install dialog this page uses when a
		// needed app is missing.
		AppIcons.setDialogFactory(new AppIcons.DialogFactory() {
			
			@Override
			public Dialog createDialog(Context context, String packageName) {
				return new AppInstallDialog(context, packageName);
			}
		});
	}
	
	public void loadMiShopBanner() {
		// Runs on the AsyncTask executor; the result is merged into the banner pager on the UI
		// thread.
		new MiShopBannerTask().execute();
	}
	
	public void loadTvMoreVideos() {
		Log.d("VideoCategoryPageV2", "loadTVMoreVideoInfo");
		// The finished channel is stored in tvMoreChannel and the rows are rebound around it.
		new TvMoreLoadTask().execute();
	}
	
	public void pauseBannerAutoPlay(){
 		// headerView and bannerPager are both set in initHeaderView, so once the constructor has
 		// run this check always passes.
 		if(headerView != null){
 			bannerPager.setAutoPlay(false, 0, 0);
 		}
 	}
 	
 	public void startBannerAutoPlay(){
 		if(headerView != null){
 			// Same 3 * 1000 = 3000 interval that bindBanners passes, so resuming matches the first
 			// start.
 			bannerPager.setAutoPlay(true, 0, 3 * 1000);
 		}
 	}
	
	private void initImageOptions() {
		// Poster options for today's-recommendation rows: the same placeholder shows while
		// loading, for an empty URI and on failure, and decoding downsamples by a whole-number
		// factor to save memory.
		posterOptions =  new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageOnLoading(R.drawable.video_cover_loading)
		.showImageForEmptyUri(R.drawable.video_cover_loading)
        .showImageOnFail(R.drawable.video_cover_loading)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();
	}
	
	private void initScreenshotLayout() {
		
		screenshotLayout = (ViewGroup)headerView.findViewById(R.id.screenshotshow_layout);
		// Starts hidden; photos parsed into HomeData are not bound to this area anywhere in the
		// class.
		screenshotLayout.setVisibility(View.GONE);
	}
	
	private void initTodayRecommendTitle() {	
		TextView titleView = ((TextView)todayRecommendLayout.findViewById(R.id.title_textview));		
		TextView more_button =  ((TextView)todayRecommendLayout.findViewById(R.id.button));
		 
		titleView.setText(getResources().getString(R.string.video_today_recommend));	
		more_button.setText(getResources().getString(R.string.video_today_button));	
		more_button.setVisibility(View.GONE);
		// The block stays GONE until bindTodayRecommend receives a non-empty list, and its more
		// button stays hidden even then.
		todayRecommendLayout.setVisibility(View.GONE);
	}
	
	private void initSearchBar() {
		// Both views come from the activity's layout, not from headerView, so the activity must
		// already have set its content view before this page is constructed.
		searchEditBox = (TextView) activity.findViewById(R.id.search_editbox);
		searchButton = activity.findViewById(R.id.activity_main_v2_search_imageview);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Started by action string, so whichever activity declares this action handles the
				// search.
				Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
				Log.i("nan", "keyword " + searchKeyword);
				if(!TextUtils.isEmpty(searchKeyword)){
					intent.putExtra("searchStr", searchKeyword);
				}
				// Stored provider list; the default empty string means no 3rdVideo extra is added
				// until something has been saved under cpList.
				String videoCpList = JsonStorage.getPrefs(activity).getString("cpList","");

				if(!TextUtils.isEmpty(videoCpList)) 
				    intent.putExtra("3rdVideo", videoCpList);
				
				// SINGLE_TOP reuses a search activity already on top instead of stacking a second
				// copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            activity.startActivity(intent);
	            // 统计
	            AssistantStatistics.getInstance(activity).reportClickExtra("SearchHomeDefault", searchKeyword);
			}
		});
	}
	
	private void initHeaderView() {
		// Inflated with no parent because the list itself attaches it through addHeaderView below.
		headerView = View.inflate(activity, R.layout.video_home_page, null);
		bannerPager = (ViewPagerEx) headerView.findViewById(R.id.banner_viewpagerex);
		
		shortcutLayout = (ViewGroup) headerView.findViewById(R.id.shortcut_layout);
		todayRecommendLayout = (ViewGroup) headerView.findViewById(R.id.today_recommend_layout);

		initShortcutButtons();
		addHeaderView(headerView);		
		// Disabling the header divider lets the header sit directly on the first channel row.
		setHeaderDividersEnabled(false);
	}
	
	/**
	 * Rebuilds all channel rows from data; a null data, as when TvMoreLoadTask finishes before any
	 * home data exists, does nothing. Channels keep their parsed order, and the third-party
	 * channel is inserted at the index stored under "tvmore". Example: with channels [tv, movie,
	 * variety] and index 1 the rows become [tv, third-party, movie, variety]; index 3 is rejected
	 * because it must be smaller than the current count, so the channel can never be appended at
	 * the end.
	 */
	private synchronized void bindHomeData(HomeData data, boolean skipBanner) {
		Log.i("Nan", "initList");		
		
		ArrayList<HomeListItemImpl> items = new ArrayList<>();
		// HomeData.parse always creates banners as a list, so any parsed data passes this check
		// even with no banner entries.
		if(data != null && data.banners != null) {
			for(VideoSection channel : data.channels) {
				HomeListItemImpl item = new HomeListItemImpl();
				item.setType(2);
				item.setData(channel);
				items.add(item);
			}

			// A negative stored index keeps the third-party channel off the page.
			int tvMoreIndex = AppSettings.getInstance(getContext()).getVideoIndex("tvmore");
			Log.d("VideoCategoryPageV2", "tvmoreIndex = " + tvMoreIndex);
			// 插入tvMore频道
			if(tvMoreIndex >= 0 && tvMoreIndex < items.size() && 
					tvMoreChannel != null && tvMoreChannel.medias != null && tvMoreChannel.medias.size() > 0) {
				Log.d("VideoCategoryPageV2", "add tvmore view");
				HomeListItemImpl item = new HomeListItemImpl();
				item.setType(2);
				item.setData(tvMoreChannel);
				items.add(tvMoreIndex, item);
			}
			// Empty tips or key leave the previous hint and keyword in place; see setSearchHint.
			setSearchHint(data.searchTips, data.searchKey);
			homeAdapter.setItems(items);

			// A null or empty program list leaves the block as it was, so an earlier bind stays
			// visible.
			bindTodayRecommend(data.programs);
			
			// The network loader passes true because it merges banners itself only after
			// preloading their images.
			if(!skipBanner) {
				mergeMiShopBanners();
			}
		}
	}
	
	private void mergeMiShopBanners() {
		// Copies homeData.banners and inserts the chosen shop banners: the first one goes at
		// position 1, just after the first regular banner, and later ones are appended, stopping
		// at mishopCount. Example: banners [A,B,C], shop list [S0,S1,S2], order [2,0], count 2
		// gives [A,S2,B,C,S0]. Order entries at or past the shop list size are skipped. When
		// homeData is still null nothing happens, and shop banners wait in bannerItems for a later
		// merge.
		if(homeData != null && homeData.banners != null) {
			ArrayList<BannerItem> mergedBanners = new ArrayList<>(homeData.banners);
			try {
				int mishopCount = AppSettings.getInstance(activity).mishopBannerCount;
				List<Integer> bannerIndexes = AppSettings.getInstance(activity).mishopBannerOrder;
				
				if(mergedBanners.size() > 0 && bannerItems != null && bannerItems.size() > 0 && 
						bannerIndexes != null && bannerIndexes.size() > 0 && mishopCount > 0) {
					int insertCount = 0;
					for(int i = 0; i < bannerIndexes.size() && insertCount < mishopCount; ++i) {
						if(bannerIndexes.get(i) < bannerItems.size()) {
							BannerItem newBanner = bannerItems.get(bannerIndexes.get(i));
							// mergedBanners starts from homeData.banners, which holds only regular
							// banners, so this check mainly drops repeated order entries: with
							// order [1,1] the second entry is skipped and does not count toward
							// mishopCount.
							if(!mergedBanners.contains(newBanner)) {
								if(insertCount == 0) {
									mergedBanners.add(1, newBanner);
								} else {
									mergedBanners.add(newBanner);
								}

								insertCount++;
							}
						}
					}
				}
			}catch(Exception e) {

			}


			// Also reached after an exception in the insertion loop; any banners inserted before
			// it are kept and bound.
			bindBanners(mergedBanners);
		}
	}
	
	/**
	 *  解析米街banner结果
	 * @param mishopJson
	 * @return 返回banner列表，使用时请做空校验
	 */
	private ArrayList<BannerItem> parseMiShopBanners(JSONObject mishopJson) {
		// Returns a list only when code is 0 and result.tvassistant.data.banner is a non-empty
		// array; getJSONObject and getJSONArray throw on a missing key, and the catch turns that
		// into null. Callers must therefore handle null, and also an empty list when every entry
		// lacks a link.
		if(mishopJson != null) {
			try {
				int code = mishopJson.getInt("code");
				Log.d("VideoCategoryPageV2", "parse miotBanner code : " + code);
				if(code == 0) {
					JSONObject result = mishopJson.getJSONObject("result");
					if(result != null) {
						JSONObject tvAssistant = result.getJSONObject("tvassistant");
						if(tvAssistant != null) {
							JSONObject data = tvAssistant.getJSONObject("data");
							if(data != null) {
								JSONArray bannerJsonArray = data.getJSONArray("banner");
								Log.d("VideoCategoryPageV2", "parse miotBanner ");
								if(bannerJsonArray != null && bannerJsonArray.length() != 0) {
									Log.d("VideoCategoryPageV2", "parse miotBanner length = " + bannerJsonArray.length());
									ArrayList<BannerItem> miShopBanners = new ArrayList<>();
									BannerItem item;
									for(int i = 0; i < bannerJsonArray.length(); ++i) {
										item = BannerItem.fromMiShopJson(bannerJsonArray.getJSONObject(i));
										// Entries without a link are dropped because the type-100
										// click in bindBanners can only act on a link.
										if(item.linkUrl != null && item.linkUrl.length() > 0) {
											miShopBanners.add(item);
										}
									}
									Log.d("VideoCategoryPageV2", "parse miotBanner size = " + miShopBanners.size());
									return miShopBanners;
								}
							}
						}
					}
				}
			}catch(Exception e) {

			}
		}
		return null;
	}
	
	private void bindBanners(final List<BannerItem> banners) {
		int indicatorInterval = getResources().getDimensionPixelSize(R.dimen.margin_9);
        // The pager receives only this count; each position it later reports is used as an index
        // into banners.
        int realCount = banners.size();
		int bottomMargin = (int) activity.getResources().getDimension(R.dimen.video_home_page_banner_focuspoint_bottom_margin);
		ViewPagerEx.BannerIndicatorStyle indicatorStyle = new ViewPagerEx.BannerIndicatorStyle(R.drawable.splash_screen_point_selector, indicatorInterval, bottomMargin);
		// Built once per bind and captured by loadBannerImage, so every banner page shares one
		// options object.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// An empty list leaves the pager as it was, showing whatever banners it had before.
		if(banners.size() > 0) {
			bannerPager.setBanners(realCount, indicatorStyle, new ViewPagerEx.BannerPageListener() {
				@Override
				public void onBannerClick(int pos) {
					// Click dispatch by type: 1 opens the video detail page, 2 opens a topic list,
					// and 100 opens a store link; every click, whatever its type, is reported with
					// the banner name.
					BannerItem bannerItem = banners.get(pos);
					switch(bannerItem.type) {
						case 1:
							Intent intent = new Intent(activity, VideoDetailActivity.class);
							intent.putExtra("mediaID", bannerItem.id);
							intent.putExtra("poster", bannerItem .posterUrl);
							intent.putExtra("src", "Banner");
							activity.startActivity(intent);
							AssistantStatistics.getInstance(activity).reportVideoDetail(VideoColumn.BANNER, bannerItem.id, "Banner", null);
							break;
						case 2:
							Intent intent2 = new Intent(activity, VideoListActivity.class);
							intent2.putExtra("topicid", bannerItem.id);
							intent2.putExtra("topicname", bannerItem.name);
							activity.startActivity(intent2);
							break;
						// 100 is the type fromMiShopJson gives every shop banner.
						case 100:
							String linkUrl = bannerItem.linkUrl;
							if(linkUrl != null && linkUrl.length() > 0) {
								AppStoreApiManager.getInstance().openStore(activity, linkUrl);
								AssistantStatistics.getInstance(activity).reportMiStoreBannerEnter();
							}
							break;
						default:
							break;
					}
					AssistantStatistics.getInstance(activity).reportClickExtra("Video_Home_Banner", bannerItem.name);
				}
				
				@Override
				public void onBannerPageChanged(int pos) {
				}
				
				@Override
				public void loadBannerImage(int pos, ImageView imageView) {
					ImageLoader.getInstance().displayImage(banners.get(pos).posterUrl, imageView, options);
				}
			});
			// Restarts auto-play on every successful bind, which is why pauseBannerAutoPlay may
			// need calling again afterwards.
			bannerPager.setAutoPlay(true, 0, 3 * 1000);
			bannerPager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One listener serves all shortcut buttons; the integer tag on each button selects its switch
	 * case, and the channel cases look the channel up in homeData at click time, so they work only
	 * once data is bound.
	 */
	private void initShortcutButtons() {
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// The tag is an Integer set in the loop below; unboxing throws if a view without
				// that tag is passed in.
				int index = (Integer) v.getTag();
				switch(index) {
					case 0: // 播放历史
						AssistantStatistics.getAppVersion().reportClick("HomeHistory");
						intent = new Intent(activity, VideoHistoryActivity.class);
						break;

					case 1: // 我的收藏
						AssistantStatistics.getAppVersion().reportClick("HomeFavorite");
						intent = new Intent(activity, VideoFavoriteActivity.class);
						break;

					case 2: // 本地视频
						intent = new Intent(activity, LocalVideoActivity.class);
						break;
						
					case 3: // 专题
						AssistantStatistics.getAppVersion().reportClick("HomeTopic");
						intent = new Intent(activity, VideoSpecialActivity.class);
						break;
						
					case 4: // 电视剧
					case 5: // 电影
					case 6: // 综艺
						String channelName  = null;
						if(4 == index) channelName = "tv";
						else if(5 == index) channelName = "movie";
						else channelName = "variety";
						AssistantStatistics.getAppVersion().reportClick("Home"+channelName);

						VideoSection selectedChannel = null;
						// A null homeData gives count 0, so no channel matches, and the click is
						// logged and ignored instead of opening an empty page.
						int count = homeData == null ? 0 : homeData.channels.size();
						for(int i = 0; i < count; i++) {
							VideoSection currChannel = homeData.channels.get(i);
							// Matches on sectionId, so the server must send channels with ids tv,
							// movie and variety for these cases to find them.
							if(currChannel.sectionId.equals(channelName)) {
								selectedChannel = currChannel;
								break;
							}
						}

						if(selectedChannel != null) {
							intent = new Intent(activity, VideoCategoryListActivity.class);
							intent.putExtra("category_id", selectedChannel.sectionId);
							intent.putExtra("category_name", selectedChannel.name);
							intent.putExtra("category_from", 2);
							intent.putExtra("category_filter", selectedChannel.foregroundUrl);
							intent.putExtra("category_filter_extra", selectedChannel.foregroundColor);
						} else {
							Log.e("VideoCategoryPageV2", "No available channel found, onClick no response");
							return;
						}
						break;
					case 7: // 分类
						AssistantStatistics.getAppVersion().reportClick("HomeAll");
						// The category screen needs the raw channel array serialized into the
						// intent, so the click is dropped until parsed data exists.
						if(homeData == null || homeData.channelArray == null) {
							Log.e("VideoCategoryPageV2", "No available channel data, onClick no response");
							return;
						}
						intent = new Intent(activity, VideoAllCategoryActivity.class);
						intent.putExtra("CategoryData", homeData.channelArray.toString());
						break;
				}
				activity.startActivity(intent);
			}
		};
		
		// Each pair is a view id and the switch case its click should run; only cases 0, 1, 2 and
		// 7 are wired here.
		for(int[] buttonData : new int[][] {
			{R.id.short_cut_history, 0},
			{R.id.short_cut_fav, 1},
			{R.id.short_cut_local, 2},			
			{R.id.short_cut_sort, 7}
		}) {
			View button = shortcutLayout.findViewById(buttonData[0]);
			button.setTag(buttonData[1]);
			button.setOnClickListener(clickListener);
		}
	}
	
	private void setSearchHint(String tips, String key) {
		// Empty values keep the previous hint and keyword, so a cache bind followed by a network
		// bind without searchkeys keeps the cached ones.
		if(!TextUtils.isEmpty(tips)) {
			searchEditBox.setText(tips);
		}
		if(!TextUtils.isEmpty(key)) {
			searchKeyword = key;
		}
	}
	
	
	/**
	 * Adapter for the today's-recommendation rows. A type 1 item shows a play button, and any
	 * other type shows the number of videos in its topic. The last row hides its separator line.
	 */
	private class TodayRecommendAdapter extends ListDataAdapter<TodayRecommend> {
		
		class TodayViewHolder {
			public ImageView poster;
			public ImageView playButton;
			public TextView title;
			public TextView desc;
			public TextView milistCount;
			public View separator;
		}
		
		public TodayRecommendAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			View convertView1 = null;
			TodayViewHolder holder;
			if (convertView == null) {
				holder = new TodayViewHolder();
				View view = View.inflate(getContext2(), R.layout.video_home_page_today_item, null);
				holder.poster = (ImageView)view.findViewById(R.id.video_home_today_poster);
				holder.playButton = (ImageView)view.findViewById(R.id.video_home_today_play_btn);
				holder.title = (TextView)view.findViewById(R.id.video_home_today_title);
				holder.desc = (TextView)view.findViewById(R.id.video_home_today_desc);
				holder.milistCount = (TextView)view.findViewById(R.id.video_home_today_milist_count);
				holder.separator = view.findViewById(R.id.video_home_today_seperate_line);
				
				view.setOnClickListener(new TodayClickListener());
				holder.playButton.setOnClickListener(new TodayClickListener());
				
				convertView1 = view;
			} else {
				holder = (TodayViewHolder)convertView.getTag();
				convertView1 = convertView;
			}
			
			TodayRecommend item = (TodayRecommend) getItem(position);
			holder.title.setText(item.name);
			holder.desc.setText(item.desc);
			// The item is stored on both the row and the play button so TodayClickListener can
			// read it from whichever view was tapped.
			convertView1.setTag(item);
			holder.playButton.setTag(item);
			
			if(item.type == 1) {
				holder.milistCount.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.VISIBLE);
			} else {
				try {
					// Shows the topic's subject count in the 共%d部视频 pattern; if topicInfo or its
					// subjects are null the exception is printed and the row keeps its earlier
					// text and visibility.
					holder.milistCount.setText(String.format("共%d部视频", item.topicInfo.getSubjects().length));
					holder.milistCount.setVisibility(View.VISIBLE);
					holder.playButton.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Only the last row hides its separator.
			if(position == getCount() - 1) {
				holder.separator.setVisibility(View.GONE);
			}
			
			// Uses posterOptions, so the loading placeholder also covers a missing or failed
			// poster.
			ImageLoader.getInstance().displayImage(item.poster, holder.poster, posterOptions);
			return convertView1;
		}

		private class TodayClickListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				// Reads the TodayRecommend tagged in getView; the play button plays directly when
				// videoInfo exists, and every other tap navigates by type.
				TodayRecommend item = (TodayRecommend)v.getTag();
				
				if (v.getId() == R.id.video_home_today_play_btn && item.videoInfo != null) {
					VideoInfo info = item.videoInfo;
					// A current episode of 1 is replaced by a default: the last episode when the
					// category equals 综艺 ignoring case, and the first otherwise. Example: beginCi
					// 1 and endCi 20 play episode 20 in that category and episode 1 in others.
					int ci = CurrentCiHelper.getCurrentCi(getContext2(),info.getId());
					if(ci == 1)
						ci = info.getCategory().equalsIgnoreCase("综艺")? info.getEndCi():info.getBeginCi();
					// The adapter's context is cast to VideoMilinkActivity2 and Activity, so this
					// adapter only works when created with such an activity.
					VideoUtils.playVideoAtIndex((VideoMilinkActivity2)getContext2(), info,ci,VideoUIUtils.getOttType((Activity) getContext2()));
					AssistantStatistics.getInstance(getContext2()).reportClickExtra("TodayRecommendPlay", info.getName());
				} else {
					switch (item.type) {

						case 1:
							
							if(item.videoInfo != null) {
								Intent intent = new Intent(getContext2(), VideoDetailActivity.class);
								intent.putExtra("mediaID", item.videoInfo.getId());
								intent.putExtra("poster", item.videoInfo.getPosterUrl());
								intent.putExtra("name", item.videoInfo.getName());
								intent.putExtra("src", "TodayRecommend");
								getContext2().startActivity(intent);
									AssistantStatistics.getInstance(getContext2())
											.reportVideoDetail(VideoColumn.BANNER, item.videoInfo.getId(), "TodayRecommend", null);
							}
							break;

						case 2:
							
							
							if(item.topicInfo != null) {
								Topic topic = item.topicInfo;
								Intent intent = new Intent(getContext2(), VideoListActivity.class);
								intent.putExtra("topicid", String.valueOf(topic.getId()));
								intent.putExtra("topicname", topic.getName());
								getContext2().startActivity(intent);
							}
							break;

						default:
							break;

					}
					// Reported for every non-play tap, including types with no matching case.
					AssistantStatistics.getInstance(getContext2()).reportClickExtra("TodayRecommend", item.name);
				}
			}
			
		}
	}
	
	private void bindTodayRecommend(List<TodayRecommend> items) {
		// Builds the list into the existing todayRecommendLayout with all margins zero; a null or
		// empty list leaves the block hidden or as last built.
		if(items != null && items.size() > 0) {
			ChannelItemViewBuilder builder = new ChannelItemViewBuilder(activity);
			TodayRecommendAdapter adapter = new TodayRecommendAdapter(activity);
			adapter.setItems(items); 
	
			builder.setUnderlineMargin(0);
			builder.setButtonTopMargin(0);
			builder.setListSideMargin(0);
			builder.setListBottomMargin(0);
			builder.buildView(todayRecommendLayout, null, adapter);
			
			todayRecommendLayout.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Turns type-2 items into channel views, reusing a recycled view when it carries a holder tag;
	 * any other type gets the recycled view back unchanged, which may be null.
	 */
	private class HomeItemViewFactory implements ListAdapter2.ItemViewFactory {
		Map<ListAdapter2.Item, View> viewCache = new HashMap<>();

		final int channelSpacing = (int) activity.getResources().getDimension(R.dimen.video_home_page_channel_view_interval);
		final int sidePadding = (int) activity.getResources().getDimension(R.dimen.video_home_page_left_right_padding);
		@Override
		public View createView(Context context, ListAdapter2.Item item, View convertView, ViewGroup parent) {
			View convertView1 = convertView;
			int type = item.getType();
			// Only type 2 is built; bindHomeData creates no other type.
			if(type != 1 && type == 2) {
				VideoSection channel = (VideoSection) item.getData();
				// A recycled view is only rebound when it carries a ChannelViewHolder tag;
				// otherwise a new view is inflated.
				if(convertView != null && convertView.getTag() != null) {
					convertView1 = convertView;
					new ChannelViewBuilder().bindChannelView(activity, convertView1, channel);
				} else {
					convertView1 = new ChannelViewBuilder().buildChannelView(activity, channel, parent);
				}
			}

			return convertView1;
		}
	}

	private class HomeListItemImpl extends ListAdapter2.Item {
		
	}
	
	/**
	 * Builds and rebinds one channel row: a title, media cells three to a line, and a button that
	 * opens the channel. Clicks on the whole row are sent to the button's listener.
	 */
	private class ChannelViewBuilder {

		/** 专辑点击事件 **/
		private View.OnClickListener topicClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Topic topic = (Topic) v.getTag();
				
				Intent intent = new Intent(activity, VideoListActivity.class);
				intent.putExtra("topicid", String.valueOf(topic.getId()));
				intent.putExtra("topicname", topic.getName());
				activity.startActivity(intent);
				AssistantStatistics.getInstance(activity.getBaseContext()).reportClickExtra("HomeMiList", topic.getName());
			}
		};

		/** 频道点击事件 **/
		View.OnClickListener channelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoSection channelInfo = (VideoSection) v.getTag();
				// This name matches the one TvMoreLoadTask assigns, so only the third-party row
				// opens TVMoreActivity; every other channel opens its category page.
				if (channelInfo.name.equals("第三方视频")) {
					// 第三方TV More等频道
					AssistantStatistics.getInstance(activity.getBaseContext()).reportClick("home_3rd");

					Intent intent = new Intent(activity, TVMoreActivity.class);
					intent.putExtra("title", channelInfo.name);
					activity.startActivity(intent);
				} else {
					// 点击分类按钮，进入频道页
					Intent intent = new Intent(activity, VideoCategoryListActivity.class);
					intent.putExtra("category_id", channelInfo.sectionId);
					intent.putExtra("category_name", channelInfo.name);
					intent.putExtra("category_from", 2);
					intent.putExtra("category_filter", channelInfo.foregroundUrl);
					intent.putExtra("category_filter_extra", channelInfo.foregroundColor);
					activity.startActivity(intent);
					AssistantStatistics.getInstance(activity.getBaseContext()).reportClickExtra("VideoHomeCategory", channelInfo.name);//非第三方的，点击各频道数量，这是统计逻辑，在这里
				}
			}
		};

		/** 频道条目点击事件 **/
		View.OnClickListener viewClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 当做分类按钮的点击来处理
				ChannelViewHolder holder = (ChannelViewHolder)view.getTag();
				channelClickListener.onClick(holder.button);
			}
		};
		/**
		 * Fades images in over 400 ms and shows the loading placeholder while loading, for an
		 * empty URI and on failure.
		 */
		private DisplayImageOptions imageOptions =  new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.video_cover_loading)
				.showImageForEmptyUri(R.drawable.video_cover_loading)
				.showImageOnFail(R.drawable.video_cover_loading)
				.displayer(new FadeInBitmapDisplayer(400, true, true, true))
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		public ChannelViewBuilder() {
		}

		/**
		 * Inflates the row and adds one line view per three medias at child index i + 2, after the
		 * layout's first two children. Example: 7 medias give (7+2)/3 = 3 lines at indexes 2, 3
		 * and 4. The line views are kept in the holder for bindChannelView.
		 */
		public View buildChannelView(Context context, VideoSection channel, ViewGroup parent) {
			ChannelViewHolder holder = new ChannelViewHolder();
			holder.contentViews = new ArrayList<>();
			ViewGroup convertView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.video_home_page_channel_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title_textview);
			// A non-empty description becomes the title; otherwise the title is 热播 followed by the
			// channel name.
			if (channel.description != null && !channel.description.isEmpty()) {
				holder.title.setText(channel.description);
			} else {
				holder.title.setText("热播" + channel.name);
			}
			holder.listLayout = (LinearLayout) convertView.findViewById(R.id.milist_view);
			BaseAdapter adapter = new ChannelMediaAdapter(context, channel.medias);
			for(int i = 0; i < adapter.getCount(); ++i) {
				View itemView = adapter.getView(i, null, null);
				convertView.addView(itemView, i + 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.contentViews.add(itemView);
			}
			Log.i("VideoCategoryPageV2", "contentViewList " +holder.contentViews.size());			
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The listLayout container is hidden; media lines sit directly in the row, not inside
			// it.
			holder.listLayout.setVisibility(View.GONE);
			holder.button = (Button) convertView.findViewById(R.id.button);
			// Button text puts the channel name into 进入%s频道, and the channel tag is what
			// channelClickListener reads.
			holder.button.setText(String.format("进入%s频道", channel.name));
			holder.button.setTag(channel);
			holder.button.setOnClickListener(channelClickListener);
			convertView.setOnClickListener(viewClickListener);
			convertView.setTag(holder);

			return convertView;
		}
		
		/**
		 * Rebinds a recycled row to another channel, updating only the first min(new line count,
		 * kept lines) lines. Example: a row built with 3 lines rebound to a 4-media channel
		 * updates 2 lines and leaves the third as it was.
		 */
		public void bindChannelView(Context context, View convertView, VideoSection channel) {
			final ChannelViewHolder holder = (ChannelViewHolder) convertView.getTag();
			if (channel.description != null && !channel.description.isEmpty()) {
				holder.title.setText(channel.description);
			} else {
				holder.title.setText("热播" + channel.name);
			}
			BaseAdapter adapter = new ChannelMediaAdapter(context, channel.medias);
			for(int i = 0; i < adapter.getCount() && i < holder.contentViews.size(); ++i) {
				adapter.getView(i, (View)holder.contentViews.get(i), null);
			}
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.listLayout.setVisibility(View.GONE);
			// listLayout is emptied and stays hidden, so nothing from a former channel remains in
			// it.
			holder.listLayout.removeAllViews();
			holder.button.setText(String.format("进入%s频道", channel.name));
			holder.button.setTag(channel);		
		}
		
		class ChannelViewHolder {
			TextView title;
			TextView button;
			ArrayList<View> contentViews;
			LinearLayout listLayout;
		}
	}
	
	/**
	 * Lays out a channel's medias three to a line; position counts lines, not medias, and items
	 * must not be null.
	 */
	private class ChannelMediaAdapter extends BaseAdapter {

		private List<VideoInfo> items;
		private Context context;
		private DisplayImageOptions imageOptions;

		private final int horizontalPadding;
		private final int verticalPadding;

		public ChannelMediaAdapter(Context context, List<VideoInfo> items) {
			this.context = context;
			this.items = items;

			imageOptions =  new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnLoading(R.drawable.video_cover_loading)
					.showImageForEmptyUri(R.drawable.video_cover_loading)
					.showImageOnFail(R.drawable.video_cover_loading)
					.displayer(new FadeInBitmapDisplayer(400, true, true, true))
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			
			horizontalPadding = (int) context.getResources().getDimension(R.dimen.video_channel_header_underline_view_left_right_margin);
			verticalPadding = (int) context.getResources().getDimension(R.dimen.video_channel_medias_top_bottom_padding);

		}

		@Override
		public int getCount() {
			// Ceiling division by three: 7 medias give 3 lines, 6 give 2, and 0 give 0.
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

		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {

			// createItemView stores an array of three cell holders as the line's tag, which both
			// branches read back.
			VideoItemViews.VideoItemHolder comment_holders[];
			View convertView1 = convertView;
			if (convertView1 == null) {
				convertView1 = VideoItemViews.createItemView(context, itemClickListener, 1);
				// Padding is set only on fresh views; a recycled line keeps the padding it got
				// when it was created.
				convertView1.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
				comment_holders = (VideoItemViews.VideoItemHolder[]) convertView1.getTag();
			} else {
				comment_holders = (VideoItemViews.VideoItemHolder[]) convertView1.getTag();
			}

			int itemSize = items.size();
			for (int i = 0; i < 3; ++i) {
				int index = position * 3 + i;
				if (index < itemSize) {
					VideoInfo info = items.get(index);
					comment_holders[i].tag = info;
					VideoItemViews.bindVideoItem(false, comment_holders[i], info);
					ImageLoader.getInstance().displayImage(info.getPosterUrl(), comment_holders[i].posterImage, imageOptions, VideoItemViews.imageLoadingListener);
					comment_holders[i].nameText.setText(info.getName());
					comment_holders[i].itemView.setVisibility(View.VISIBLE);
					
					// A non-zero product shows a badge: the vip badge for series and movies, and
					// the pay badge otherwise. INVISIBLE rather than GONE keeps the badge's space.
					if(info.getProduct() != 0) {
						if(info.getProduct() == VideoInfo.typeSeries || info.getProduct() == VideoInfo.typeMovie) {
							comment_holders[i].payTypeImage.setImageResource(R.drawable.detail_subscript_vip);	
						}else {
							comment_holders[i].payTypeImage.setImageResource(R.drawable.detail_subscript_pay);	
						}
						comment_holders[i].payTypeImage.setVisibility(View.VISIBLE);
					}else {
						comment_holders[i].payTypeImage.setVisibility(View.INVISIBLE);
					}
					// A subscript image shows only for a VideoShortcut with a non-empty category2
					// URL; every other case hides it, so a recycled cell never keeps an old
					// subscript.
					if(info instanceof VideoShortcut) {
						VideoShortcut shortcut = (VideoShortcut) info;
						if(shortcut.getCategory2()!=null && shortcut.getCategory2().length()>0) {
							ImageLoader.getInstance().displayImage(shortcut.getCategory2(), comment_holders[i].subscriptImage, imageOptions, null);
							comment_holders[i].subscriptImage.setVisibility(View.VISIBLE);
						}else {
							comment_holders[i].subscriptImage.setVisibility(View.GONE);

						}
						
					}else {
						comment_holders[i].subscriptImage.setVisibility(View.GONE);

					}
				} else {
					comment_holders[i].itemView.setVisibility(View.INVISIBLE);
				}
			}

			return convertView1;
		}

		/** item点击事件 **/
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The clicked view's tag is a cell holder whose tag field getView set to the
				// media. The play button plays at once; any other tap on a VideoShortcut goes
				// through the third-party path, and otherwise the detail page opens.
				VideoInfo info = (VideoInfo) ((VideoItemViews.VideoItemHolder) v.getTag()).tag;
				
				switch (v.getId()) {
				
				case R.id.video_item_playbutton:
				{
					
					// Same episode rule as the today rows: a current episode of 1 becomes endCi in
					// the 综艺 category and beginCi otherwise.
					int ci = CurrentCiHelper.getCurrentCi(context,info.getId());
					if(ci == 1)
						ci = info.getCategory().equalsIgnoreCase("综艺")? info.getEndCi():info.getBeginCi();
					VideoUtils.playVideoAtIndex((VideoMilinkActivity2)context, info, ci,VideoUIUtils.getOttType((Activity) context));
					AssistantStatistics.getInstance(context).reportClick("HomePlay");
				}
					
					break;
				default:{
					
					if(info instanceof VideoShortcut) {
						
						AssistantStatistics.getInstance(context).reportClick("home_3rd_play");//这里是点击第三方视频的图标或title后，进行播放的统计

						// With no connected device the floating bar is shown and nothing plays.
						if(!((VideoMilinkActivity2) context).isDeviceConnected()) {
							((VideoMilinkActivity2) context).showBottomFloatingBar();
						}else{

							VideoShortcut shortcut = (VideoShortcut) info;
							// Type 1 launches the source app when it is installed, and otherwise
							// shows a toast and an install dialog; type 4 opens the subject page,
							// and any other type does nothing.
							if(shortcut.getType().equals("1")){

								boolean ret =	ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils.getSourcePackage(shortcut.getSrc()));
								if(ret) {
									VideoUtils.launchThirdPartyApp((VideoMilinkActivity2)context, info.getStrId(), 
											info.getSrc(),info.getName(),info.getCategory());
								}
								else {
									String Resulttext = VideoUtils.getSourceName(info.getSrc());
									Toast.makeText(context, "您需要先安装"+Resulttext+"才能播放此片", Toast.LENGTH_SHORT).show();
									
									String appid = VideoUtils.getSourceDisplayName(info.getSrc());
									// With no display name for the source, the toast still shows
									// but the install dialog is skipped.
									if(appid == null || appid.length() == 0){
										return;
									}
									
									Dialog dialog = new AppInstallDialog(context,info.getSrc());
									dialog.show();

								}
								
								Log.d("VideoCategoryPageV2", "ret = " + ret);
								
							}else if(shortcut.getType().equals("4")){// 电影专辑

								Intent intent = new Intent(context, TVMoreSubjectActivity.class);
								intent.putExtra("subjectName", info.getName());
								intent.putExtra("subjectId", info.getStrId());
								context.startActivity(intent);
							}


						}

					} else {
						Intent intent = new Intent(context, VideoDetailActivity.class);
						intent.putExtra("mediaID", info.getId());
						intent.putExtra("name", info.getName());
						intent.putExtra("poster", info.getPosterUrl());
						intent.putExtra("src", "Home");
						context.startActivity(intent);
	         			AssistantStatistics.getAppVersion().reportVideoDetail(VideoColumn.HOME, info.getId(), info.getCategory(), null);

					}
				}
					break;
				}
			}
		};

		
	}
	
	/**
	 * One banner slot from either source. Home-data banners default to id -1 and type 1 with no
	 * link, and shop banners get type 100, id 0 and their link_url.
	 */
	private static class BannerItem {
		long id;
		int type;
		String posterUrl;
		String name;
		String linkUrl;
		
		public static BannerItem fromBannerJson(JSONObject banner) {
			BannerItem item = new BannerItem();
			item.id = banner.optLong("id", -1);
			item.posterUrl = banner.optString("poster", null);
			item.name = banner.optString("name", "");
			item.type = banner.optInt("type", 1);
			item.linkUrl = null;
			return item;
		}
		public static BannerItem fromMiShopJson(JSONObject banner) {
			BannerItem item = new BannerItem();
			item.id = 0;
			item.posterUrl = banner.optString("pic_url", null);
			item.name = banner.optString("name", "");
			item.type = 100;
			item.linkUrl = banner.optString("link_url", null);
			return item;
		}
	}
	
	/**
	 * Parsed home JSON. parse returns null only for null input; otherwise every list exists,
	 * possibly empty, and channelArray stays null when the JSON has no channel array.
	 */
	private static class HomeData {
		String searchTips;
		String searchKey;
		List<BannerItem> banners;
		List<VideoSection> channels;
		JSONArray channelArray;// home page all channels
		List<TodayRecommend> programs;
		List<ScreenShotShowData> photos;
		int contentHash;
		String rawJson;
		
		public static HomeData parse(JSONObject json) {
			if(json == null) {
				return null;
			} else {
				HomeData data = new HomeData();
				data.banners = new ArrayList<>();
				data.channels = new ArrayList<>();
				data.programs = new ArrayList<>();
				data.photos = new ArrayList<>();
				// Hash of the serialized JSON string, kept next to that string in rawJson.
				data.contentHash = json.toString().hashCode();
				data.rawJson = json.toString();
				JSONArray bannerArray = json.optJSONArray("banner");
				if(bannerArray != null) {
					for(int i = 0, len = bannerArray.length(); i < len; ++i) {
						JSONObject banner = bannerArray.optJSONObject(i);
						if(banner != null) {
							data.banners.add(BannerItem.fromBannerJson(banner));
						}
					}
				}
				
				// The raw array is kept because the all-categories shortcut passes it on as a
				// string.
				JSONArray channelArfinal = json.optJSONArray("channel");
				if (channelArfinal != null) {
					data.channelArray = channelArfinal;
					for (int i = 0, len = channelArfinal.length(); i < len; ++i) {
						JSONObject channelJson = channelArfinal.optJSONObject(i);
						if (channelJson != null) {
							VideoSection channel = VideoSection.fromJson(channelJson);
							data.channels.add(channel);
						}
					}
				}
				
				// Without a searchkeys object both fields stay null, and setSearchHint then leaves
				// the hint and keyword unchanged.
				JSONObject searchTips = json.optJSONObject("searchkeys");
				if (searchTips != null) {
					data.searchTips = searchTips.optString("tips");
					data.searchKey = searchTips.optString("key");
				}
				
				JSONObject program = json.optJSONObject("program"); 
				if(program != null) {
					JSONArray programArray = program.optJSONArray("content");
					if(programArray != null) {
						for(int i = 0, len = programArray.length(); i < len; ++i) {
							JSONObject todayJson = programArray.optJSONObject(i);
							if(todayJson != null) {
								TodayRecommend today = TodayRecommend.parse(todayJson);
								data.programs.add(today);
							}
						}
					}
				}
				//解析photo字段返回的图集内容
				JSONObject photo = json.optJSONObject("photo");
				// Entries that are not JSON objects are skipped here, as in every array loop
				// above.
				if(photo != null) {
					JSONArray photoArray = photo.optJSONArray("docs");
					if(photoArray != null) {
						for(int i = 0, len = photoArray.length(); i < len; ++i) {
							JSONObject photoJson = photoArray.optJSONObject(i);
							if(photoJson != null) {
								ScreenShotShowData srceenData = ScreenShotShowData.valueOf(photoJson);
								data.photos.add(srceenData);
							}
						}
					}
				}
				return data;
			}
		}
	}
	
	/**
	 * Fetches fresh home data on a plain thread. It binds the rows on the UI thread, preloads
	 * every banner image on this thread, posts the banner merge, and finally writes the JSON to
	 * the cache file. A parse result of null only logs.
	 */
	private class HomeDataLoadRunnable implements Runnable{
		
		@Override
		public void run() {
			try {
				// The one-second pause usually lets the cache loader bind first; an interrupt is
				// printed and the load goes on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			final JSONObject json = ActorDataLoader.loadHomeJson(activity);

			final HomeData data = HomeData.parse(json);
			
			
			if(data != null) {

				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						homeData = data;
						
						// Assigned before binding, so the shortcut clicks and banner merge see the
						// fresh data, and the cache loader, which checks for null, no longer
						// binds.
						bindHomeData(data, true);
					}
				});
				
				
				// 预加载Banner图片
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
				// loadImageSync blocks this thread for each poster, so the merge below runs only
				// after all banner images are cached.
				if(data.banners.size() > 0) {
					for(BannerItem item: data.banners) {
						ImageLoader.getInstance().loadImageSync(item.posterUrl, options);
					}

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mergeMiShopBanners();
						}
					});
				}
				// The cache is written last, after the UI work has been posted, and only when
				// parsing succeeded.
				JsonStorage.writeFile(activity, mainPageCacheName, json.toString());				
			} else {
				Log.w("VideoCategoryPageV2", "No data, load home data fail");
			}
		}
	}
	
	private class CachedHomeDataRunnable implements Runnable{
		@Override
		public void run() {

			// 加载首页数据（从缓存中）
			JSONObject json = JsonStorage.readJsonFile(activity, mainPageCacheName);
			// Falls back to the bundled asset when no cache file has been written yet.
			if(json == null) {
				json = JsonStorage.readJsonAsset(activity, homeCacheName);
			}
			Log.i("Nan", "VideoCategoryPageV3 Load Parse Done " + json.toString());
			final HomeData data = HomeData.parse(json);

			// 在主线程中更新UI和数据
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Binds with skipBanner false, because no other path merges banners for cached
					// data, and only when no fresher data was accepted first.
					if(data != null &&  homeData == null) {
						homeData = data;
						bindHomeData(data, false);
					} else if(data == null) {
						Log.i("VideoCategoryPageV2", "No banner data, refresh banner view failed!");
					} else {
						Log.i("VideoCategoryPageV2", "VideoHomeData already initialized!");
					}
				}
			});
		}
	}
	
	/**
	 * Fetches shop banner JSON off the UI thread, then parses and merges it in onPostExecute on
	 * the UI thread.
	 */
	private class MiShopBannerTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			return CloudCrypto.fetchJson("https://shopapi.example/app/shop/pipe?k=tvassistant&m=Shopv2&a=getBanner&p={%22banner_id%22:6808}");
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			onBannerLoaded(jsonObject);
		}

		protected void onBannerLoaded(JSONObject jsonObject) {

			super.onPostExecute(jsonObject);
			Log.d("VideoCategoryPageV2", "get MiShop banner info task:" + jsonObject);
			// A failed parse stores null, and the merge then binds only the regular banners.
			bannerItems = parseMiShopBanners(jsonObject);
			mergeMiShopBanners();
		}
		
	}
	
	/**
	 * Builds the third-party channel from page 1 of two requests: up to three hot movies and the
	 * first page of a TV list. The finished VideoSection replaces tvMoreChannel and triggers a
	 * rebind on the UI thread.
	 */
	class TvMoreLoadTask extends AsyncTask<Void, Void, VideoSection> {
		private int pageIndex = 1;// 请求的页码
		private int pageSize = 3;// 每页数量

		
		@Override
		protected VideoSection doInBackground(Void... params) {
			return loadTvMoreChannel(params);
		}
		
		@Override
		protected void onPostExecute(VideoSection videoSection) {
			showTvMoreChannel(videoSection);
		}
		
		protected VideoSection loadTvMoreChannel(Void... params) {
			ArrayList<VideoShortcut> movies = TvMoreRequest.getMovieVideos(activity.getBaseContext(), 
					"movie_hot", pageIndex, pageSize);
		    ArrayList<VideoShortcut> tvs = TvMoreRequest.getTvVideos(activity.getBaseContext(), "1_tv_area_oumei", pageIndex);

		    ArrayList<VideoInfo> medias = new ArrayList<>();
			// Takes the first three of each list only when a list has at least three. If that does
			// not give exactly six, a list with six or more is used alone. Example: 3 movies and 2
			// TV shows give 3 movies, with no fallback since neither list reaches six.
			if(movies != null && movies.size() >= 3)
			    medias.addAll(movies.subList(0, 3)); // 1页，拿前3个
			if(tvs != null && tvs.size() >= 3)
			    medias.addAll(tvs.subList(0, 3)); // 1页，拿前3个
			if(medias.size() != 6) {
				if (movies != null && movies.size() >= 6) {
					medias.clear();
					medias.addAll(movies.subList(0, 6));
				} else if (tvs != null && tvs.size() >= 6) {
					medias.clear();
					medias.addAll(tvs.subList(0, 6));
				}
			}
			VideoSection channel = new VideoSection();
			// The row-click handler matches on this exact name to open TVMoreActivity.
			channel.name = "第三方视频";
			channel.description = "发现";

			// Medias are assigned only when something was collected; bindHomeData also requires a
			// non-empty list before inserting the channel.
			if(medias.size() > 0)
				channel.medias = medias;
			return channel;
		}
		
		protected void showTvMoreChannel(VideoSection videoSection) {
			super.onPostExecute(videoSection);
			Log.d("VideoCategoryPageV2", "GetTVMoreListTask fin");
			tvMoreChannel = videoSection;
			// With homeData still null this bind does nothing, and the channel is picked up by the
			// next home bind instead.
			bindHomeData(homeData, false);
		}
	}

	/**
	 * Both the picture and the title open the screenshot page and report the item's user id; a
	 * view with no tag does nothing.
	 */
	private OnClickListener screenshotClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ss_pic){
				ScreenShotShowData data = (ScreenShotShowData)v.getTag();
				if(data != null){
					Intent intent = new Intent(activity,ScreenShotShowActivity.class);
					activity.startActivity(intent);
					AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", String.valueOf(data.getUser_id()));
				}
			}else if(v.getId() == R.id.ss_title){
				ScreenShotShowData data = (ScreenShotShowData)v.getTag();
				if(data != null){
					Intent intent = new Intent(activity,ScreenShotShowActivity.class);
					activity.startActivity(intent);
					AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", String.valueOf(data.getUser_id()));
				}
			}
		}
		
	};
	

	/**
	 * Claims only down and up events that land inside the banner so the pager gets its taps; moves
	 * are never intercepted.
	 */
	TouchInterceptor touchInterceptor = new TouchInterceptor() {
		@Override
		public void onTouchStart(MotionEvent ev) {

		}
		@Override
		public boolean shouldIntercept(int action, MotionEvent ev) {
			switch(action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					return isTouchInBanner(ev.getX(), ev.getY());
				default:
					return false;
			}
		}
	};
	/**
	 * Builds the banner's bounds in screen coordinates and tests the rounded point against them,
	 * with the right and bottom edges excluded. Example: a banner at (0, 200) sized 1080x400
	 * contains (540, 300) but not (540, 600).
	 */
	private boolean isTouchInBanner(float x, float y) {
		int[] location = new int[2];
		bannerPager.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1],
				location[0] + bannerPager.getWidth(), location[1] + bannerPager.getHeight());
		return rect.contains(Math.round(x), Math.round(y));
	}
}
