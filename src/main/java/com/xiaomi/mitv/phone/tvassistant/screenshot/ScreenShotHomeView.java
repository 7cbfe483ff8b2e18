/*
 * Builds a scrolling screenshot-sharing home page as a list: a header with a banner pager and
 * three shortcut buttons, followed by two channel rows (latest and hottest) that each show up to
 * six screenshot thumbnails. The constructor sets up the list, inflates the header, then creates
 * the adapter and two ScreenShotLoader instances, each bound to one adapter row by position. Each
 * loader fills its row from a local JSON cache file and from a network fetch, then calls
 * notifyDataSetChanged so getView rebinds the thumbnails. refresh() starts both loads, resumes the
 * banner and, for a signed-in account, fetches the reply count shown on the replies shortcut.
 * Click listeners read view tags to decide which row, item or shortcut screen to open.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.evlerio.phone.remotecontroller.widget.TouchInterceptor;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.gallery.project.LocalPictureActivity;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenShotHomeView extends ListViewEx {
    /**
     * Cache file names for the two rows; each is handed to its loader, which reads the file on
     * load() and rewrites it after each new successful network result.
     */
    private final String latestCacheFile = "latestscreenshot.dat";
    private final String hotCacheFile = "hotscreenshot.dat";
    // adapter
    private ScreenShotChannelAdapter adapter;
    // data loader
    private ScreenShotLoader latestLoader;
    private ScreenShotLoader hotLoader;
    private DisplayImageOptions displayOptions;
    
    // data
    ShotMeta replyInfo = null;
    private String accountName;
    
    // UIs
    private View headerView;
    private View shortcutLayout;
    private TopicsPager bannerPager;
    private TextView replyCountView;
    
    // external reference
    private Activity activity;
    /**
     * Only ACTION_DOWN and ACTION_UP are considered; for those the decision goes to
     * shouldIntercept(x, y), and every other action yields false.
     */
    TouchInterceptor touchInterceptor = new TouchInterceptor() {

        @Override
        public boolean shouldIntercept(int action, MotionEvent ev) {
            boolean handled = (action == MotionEvent.ACTION_DOWN||
                    MotionEvent.ACTION_UP == action);
            if (handled) {
                handled = ScreenShotHomeView.this.shouldIntercept(ev.getX(), ev.getY());
            }
            return handled;
        }

        @Override
        public void onTouchStart(MotionEvent event) {
        }
    };

    /**
     * Opens the show screen for row 0 in latest order; the row's list is attached as dataList only
     * when it already holds screenshots, and the click is reported with the latest label.
     */
    private View.OnClickListener latestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i9 = new Intent(activity, ScreenShotShowActivity.class);
            i9.putExtra("isSortByHot", false);
            ChannelItem item = (ChannelItem) adapter.getItem(0);
            if (item.screenshots.size() > 0) {
                i9.putExtra("dataList", item.screenshots);
            }
            activity.startActivity(i9);
            AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow",
            		"最新");
        }
    };

    /**
     * Same as the latest listener but for row 1 with isSortByHot set to true, reported with the
     * hottest label.
     */
    private View.OnClickListener hotClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i9 = new Intent(activity, ScreenShotShowActivity.class);
            i9.putExtra("isSortByHot", true);
            ChannelItem item = (ChannelItem) adapter.getItem(1);
            if (item.screenshots.size() > 0) {
                i9.putExtra("dataList", item.screenshots);
            }
            activity.startActivity(i9);
            AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow",
            		"最热");
        }
    };

    /**
     * Tags on thumbnails and titles are packed in getView as position << 8 | index, so the row and
     * the slot are recovered from one Integer; for example tag 259 (0x103) gives position 1 and
     * index 3, the fourth item of the hottest row.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i("VideoCategoryPageV2", "screenshot clicked: " + v);
            
            Intent i9 = new Intent(activity, ScreenShotShowActivity.class);
            Integer t = (Integer)v.getTag();
            int position = t.intValue() >> 8;
            int index = t.intValue() & 0xFF;
            Log.i("VideoCategoryPageV2", "clicked position: " + position + ", index: " + index);
            ChannelItem item = (ChannelItem)adapter.getItem(position);
            // The subject is reported only when the index falls inside the row's list, but index
            // and sort order are put on the intent in every case.
            if(item != null && item.screenshots.size() > 0){
            	i9.putExtra("dataList", item.screenshots);
            	if(index < item.screenshots.size()){
            		ScreenShotShowData sdata = item.screenshots.get(index);
            		String eventName = "EnterScreenShotShow";
            		AssistantStatistics.getInstance(activity).reportClickExtra(eventName, String.valueOf(sdata.getSubject()));
            	}
            }
            i9.putExtra("index", index);
            // Row 0 is the latest channel; any other position is treated as the hottest channel.
            if(position == 0){
            	i9.putExtra("isSortByHot", false);
            } else {
            	i9.putExtra("isSortByHot", true);
            }
            activity.startActivity(i9);
            
        }
    };
    
	
	/**
	 * Coordinate check used by the touch interceptor for DOWN and UP events; as written it returns
	 * false for every point.
	 */
	private boolean shouldIntercept(float x, float y){
		return false;
	}

    /**
     * Order matters: setupHeader must run before initAdapter because the header has to be added
     * before setAdapter, and loadBanners needs bannerPager, which setupHeader assigns.
     */
    public ScreenShotHomeView(Activity activity) {
        super(activity);
        this.activity = activity;
        setupListView();
        setupHeader();
        // initialize data adapter and loader
        initAdapter();

    }

    /**
     * The title order creates row 0 and row 1, and the loaders are bound to those same positions,
     * so the titles and the loader positions must stay in step; the loaders fetch nothing until
     * refresh() calls load().
     */
    private void initAdapter() {
        adapter = new ScreenShotChannelAdapter();
        String[] titles = new String[]{"最新截屏秀", "最热截屏秀"};
        adapter.setTitles(titles);
        setAdapter(adapter);
        latestLoader = new ScreenShotLoader(adapter, 0, false, latestCacheFile);
        hotLoader = new ScreenShotLoader(adapter, 1, true, hotCacheFile);
        loadBanners();
    }
    
    /**
     * Fetches the banner list once; on errorCode 0 it reads data.banners, drops entries for which
     * fromJson returns null, and hands the rest to the pager with dot-indicator styling.
     */
    private void loadBanners(){
    	ScreenShotDataRetriever.fetchTopicsBanner(getContext(), new ScreenShotDataRetriever.ResultCallback(){

			@Override
			public void onResult(int errorCode, String jsonData) {
				if(errorCode == 0 && jsonData != null){
					try {
						JSONObject json = new JSONObject(jsonData);
						JSONArray array = json.getJSONObject("data").getJSONArray("banners");
						ArrayList<ScreenShotBanner> banner_list = new ArrayList<ScreenShotBanner>();
						
						for (int i = 0; i < array.length(); i++) {
							JSONObject jObj = array.getJSONObject(i);
							ScreenShotBanner banner = ScreenShotBanner.fromJson(jObj);
							if (banner != null){
								banner_list.add(banner);
							}
						}
						int pointGap = getResources().getDimensionPixelSize(R.dimen.margin_9);
						int bottomMargin = (int)getContext().getResources().getDimension(R.dimen.video_home_page_banner_focuspoint_bottom_margin);
						TopicsPager.IndicatorStyle indicatorStyle = new TopicsPager.IndicatorStyle(R.drawable.splash_screen_point_selector ,pointGap,bottomMargin);
						// An empty list or a missing pager leaves the banner untouched; any parse
						// exception is caught below and has the same effect.
						if (!banner_list.isEmpty() && bannerPager != null){
							bannerPager.setTopics(banner_list,indicatorStyle);	
							// Auto-scroll is started with the same arguments refresh() uses to
							// resume it after pauseBanner().
							bannerPager.setAutoScroll(true,0, 3000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
    		
    	});
    }
    
    
    /**
     * Both the margins and the padding use the same side inset and a bottom inset equal to the
     * floating bar height dimension, and the divider between the two rows takes the page
     * background color.
     */
    private void setupListView() {
        setDivider(new ColorDrawable(getResources().getColor(R.color.default_bg_v2)));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setDividerHeight((int)getResources().getDimension(R.dimen.video_home_page_channel_view_interval));
        
        // layout of the list view
        MarginLayoutParams params = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT);
        int pd = (int) getResources().getDimension(R.dimen.video_home_page_left_right_padding);
        int bottomPd = (int) getResources().getDimension(R.dimen.common_floatingbar_height);
        params.setMargins(pd, 0, pd, bottomPd);
        setLayoutParams(params);
        setPadding(pd, 0, pd, bottomPd);

        // scroll listener of the image loader
        setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        // event interceptor
        setOnTouchInterceptor(touchInterceptor);
        // image display options
        displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnLoading(R.drawable.video_cover_loading)
                .showImageForEmptyUri(R.drawable.video_cover_loading).showImageOnFail(R.drawable.video_cover_loading)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Starts both row loads, resumes the banner's auto-scroll, then, only for an account with a
     * non-null name, asks the server for the latest comment count.
     */
    public void refresh() {
        Log.i("VideoCategoryPageV2", "Updating screenshot show");
        Account account = AccountHelper.getAccount(activity.getApplicationContext());
        VideoUIUtils.getOttType(activity);
        latestLoader.load();
        hotLoader.load();
        if(bannerPager != null){
        	bannerPager.setAutoScroll(true,0, 3000);
        }
        
        // Without an account the method returns early, so replyInfo and the replies text keep
        // whatever the previous call left.
        if (account == null || account.name == null) {
            return;
        } else {
            accountName = account.name;
            ScreenShotDataRetriever.fetchLatestCommentCount(activity,accountName,
            		new ScreenShotDataRetriever.ResultCallback() {

				@Override
				public void onResult(int errorCode, String jsonData) {
					
					// Only jsonData is checked here, not errorCode; a null payload clears
					// replyInfo and leaves the replies text as it was.
					if (jsonData != null) {
						try {
							JSONObject json = new JSONObject(jsonData);
							replyInfo = new ShotMeta();
							Log.i("VideoCategoryPageV2",
									"reply data " + replyInfo);
							// Count and timestamp come from the data object's total and timestamp
							// fields; a missing field throws and lands in the catch below.
							replyInfo.setReplyCount(json.getJSONObject("data").getInt(
									"total"));
							replyInfo.setTimestamp(json.getJSONObject("data").getLong(
									"timestamp"));
							Log.i("VideoCategoryPageV2", "get reply count "
									+ replyInfo.getReplyCount());

							// With a positive count, for example total 5, the shortcut reads
							// 新回复(5) in orange, uses the short margins and sets NEW_REPLAY to
							// true; otherwise replyInfo is dropped and the plain grey label with
							// normal margins is restored.
							if (replyInfo.getReplyCount() > 0) {
								replyCountView.setText(String.format("新回复(%d)",
										replyInfo.getReplyCount()));
								replyCountView.setTextColor(0xFFF6654D);
								updateShortcutMargins(true);
								JsonStorage.getPrefs(activity).edit()
										.putBoolean("NEW_REPLAY", true).apply();
							} else {
								replyInfo = null;
								replyCountView.setText("查看回复");
								replyCountView.setTextColor(0xFF666666);
								updateShortcutMargins(false);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						replyInfo = null;
					}
				}
            });
        }
    }
    
    /**
     * Stops auto-scroll; the next refresh() starts it again.
     */
    public void pauseBanner(){
    	if(bannerPager != null){
    		bannerPager.setAutoScroll(false,0,0);
    	}
    }

    /**
     * Picks the short or normal shortcut margin and writes it as equal left and right margins into
     * each shortcut's existing layout params object; a view whose params are null is skipped.
     */
    private void updateShortcutMargins(boolean shortMargin) {
        int[] ids = null;
        ids = new int[] { R.id.short_cut_local_picture, R.id.short_cut_new_screenshotshow,
                R.id.short_cut_replies };

        int margin = 0;
        if (shortMargin) {
            margin = getResources().getDimensionPixelSize(R.dimen.screenshot_shortcut_item_short_margin);
        } else {
            margin = getResources().getDimensionPixelSize(R.dimen.screenshot_shortcut_item_normal_margin);
        }

        for (int id : ids) {
            // The cast requires all three shortcut ids to be TextViews in the header layout.
            TextView v = (TextView) shortcutLayout.findViewById(id);
            MarginLayoutParams para = (MarginLayoutParams) v.getLayoutParams();
            if (para != null) {
                para.setMargins(margin, 0, margin, 0);
                replyCountView.setLayoutParams(para);
            }
        }
    }

    /**
     * Inflates the header and caches the banner pager, the shortcut row and the replies text,
     * which refresh() and updateShortcutMargins use later.
     */
    private void setupHeader() {
        headerView = View.inflate(activity, R.layout.screenshot_home_page, null);
        bannerPager = (TopicsPager)headerView.findViewById(R.id.banner_topics);
        shortcutLayout = headerView.findViewById(R.id.shortcut_layout);
        replyCountView = (TextView) shortcutLayout.findViewById(R.id.short_cut_replies); 
        shortcutLayout.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.video_shortcut_layout_height));
        setupShortcuts();
        // The empty listener makes the shortcut row clickable, so taps between the buttons are
        // consumed by it.
        shortcutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //not handled.
            }
        });
        addHeaderView(headerView);
        // With header dividers off, no divider is drawn between the header and the first channel
        // row.
        setHeaderDividersEnabled(false);
    }

    /**
     * One listener serves all three shortcuts and switches on the Integer tag assigned from the
     * items table below; a tag with no matching case, or a case that sets intent to null, starts
     * no activity.
     */
    private void setupShortcuts() {
        OnClickListener ocl = new OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                switch ((Integer) v.getTag()) {
                    case 0:
                        AssistantStatistics.getAppVersion().reportClick("LocalPicture");
                        intent = new Intent(activity, LocalPictureActivity.class);
                        break;

                    case 1:
                        AssistantStatistics.getAppVersion().reportClick("NewScreenShotShow");
                        intent = new Intent(activity, ScreenShotListActivity.class);
                        intent.putExtra("isScreenShotShow", true);
                        break;

                    // Without an account the login flow starts with a null callback and nothing
                    // else opens; with an account, the name is parsed by Integer.valueOf, which
                    // throws NumberFormatException unless the name is a decimal integer.
                    case 2:
                    	AssistantStatistics.getAppVersion().reportClick("ViewScreenShotShowReplies");
                    	Account account = AccountHelper.getAccount(activity.getApplicationContext());
                    	if (account == null) {
                    		AccountHelper.loginAndNotify((Activity)activity, (AccountManagerCallback)null);
                    		intent = null;
                    	} else {
                    		intent = new Intent(activity, ScreenShotShowCommentRepliesActivity.class);
                    		intent.putExtra("userId", Integer.valueOf(account.name));
                    		// Count and timestamp are passed only when the last refresh found new
                    		// replies, and NEW_REPLAY is stored as true in that case and false
                    		// otherwise.
                    		if (replyInfo != null) {
                    			intent.putExtra("repliesCnt", replyInfo.getReplyCount());
                    			intent.putExtra("timeStamp", replyInfo.getTimestamp());
                    			JsonStorage.getPrefs(activity).edit().putBoolean("NEW_REPLAY", true).apply();
                    		} else {
                    			JsonStorage.getPrefs(activity).edit().putBoolean("NEW_REPLAY", false).apply();
                    		}
                    	}
                    	break;
                    default:
                        intent = null;
                        break;
                }
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        };

        // Pairs each shortcut id with the tag value the switch above expects; adding a shortcut
        // requires a new row here and a matching case there.
        int[][] items = new int[][] {
                {R.id.short_cut_local_picture,  0},
                {R.id.short_cut_new_screenshotshow, 1},
                {R.id.short_cut_replies, 2},
        };

        for (int[] item : items) {
            View v = shortcutLayout.findViewById(item[0]);
            v.setTag(Integer.valueOf(item[1]));
            v.setOnClickListener(ocl);
        }
    }

    /**
     * One channel row: its title and the screenshots shown in it; the list starts empty and
     * parseItems replaces it with a freshly built list rather than editing it.
     */
    private class ChannelItem {
        String title;
        ArrayList<ScreenShotShowData> screenshots;

        public ChannelItem(String title) {
            this.title = title;
            screenshots = new ArrayList<ScreenShotShowData>();
        }
        
    }

    /**
     * Holds the two channel rows in the order given to setTitles; loaders reach their row with
     * getItem(position).
     */
    private class ScreenShotChannelAdapter extends BaseAdapter {

        private List<ChannelItem> channelItems = new ArrayList<ChannelItem>();

        public ScreenShotChannelAdapter() {
            super();
        }

        /**
         * Rebuilds the shared displayOptions field and replaces every row with a new empty
         * ChannelItem, so any screenshots already loaded are dropped.
         */
        public void setTitles(String[] titles) {
            displayOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading).showImageOnFail(R.drawable.video_cover_loading)
                    .cacheInMemory(true).cacheOnDisk(true).build();

            channelItems.clear();
            for (String title : titles) {
                ChannelItem item = new ChannelItem(title);
                channelItems.add(item);
            }
        }

        @Override
        public int getCount() {
            return channelItems.size();
        }

        @Override
        public Object getItem(int position) {
            return channelItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row view holds a fixed six slots, arranged as three FrameLayouts of two items
         * pinned left and right; the holder array is stored as the view's tag and recovered when
         * convertView is reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int itemNumber = 6;
            Log.i("VideoCategoryPageV2", "itemNumber: " + itemNumber);

            ItemViewHolder[] holders = null;
            View view;
            if (convertView == null) {
                view = View.inflate(activity, R.layout.video_home_page_channel_item, null);
                holders = new ItemViewHolder[itemNumber];
                LinearLayout channelListLayout = (LinearLayout)view
                        .findViewById(R.id.milist_view);
                Log.i("VideoCategoryPageV2", "create contentLayout");
                for (int i = 0; i < 3; i++) {
                    //add 2 item per row
                    FrameLayout frameLayout = new FrameLayout(getContext());
                    for (int j = 0; j < 2; j++) {
                        //entry in the horizontal line
                        int index = i*2 + j;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.common_margin_465), FrameLayout.LayoutParams.WRAP_CONTENT);
                        View itemView = View.inflate(getContext(), R.layout.video_home_page_screenshotshow_item, null);
                        holders[index] = new ItemViewHolder();
                        holders[index].rootView = itemView;
                        holders[index].titleView = (TextView)itemView.findViewById(R.id.ss_title);
                        holders[index].userNameView = (TextView)itemView.findViewById(R.id.ss_username);
                        holders[index].timeView = (TextView)itemView.findViewById(R.id.ss_time);
                        holders[index].picView = (ImageView)itemView.findViewById(R.id.ss_pic);
                        holders[index].userIconView = (ImageView)itemView.findViewById(R.id.ss_usericon);
                        lp.gravity = j==0?Gravity.LEFT:Gravity.RIGHT;
                        frameLayout.addView(itemView, lp);
                    }
                    channelListLayout.addView(frameLayout);
                }
                view.setTag(holders);
            } else {
                view = convertView;
                holders = (ItemViewHolder[]) view.getTag();
            }

            ChannelItem item = channelItems.get(position);
            String title = item.title;
            // Only as many slots as there are screenshots are bound, with at most six; with three
            // screenshots, slots 0 to 2 are written and slots 3 to 5 are left untouched.
            int count = Math.min(holders.length, item.screenshots.size());
            for (int i = 0; i < count; i++) {
                ScreenShotShowData data = item.screenshots.get(i);
                // For example position 1, slot 2 gives 1 << 8 | 2 = 258; the index fits in the low
                // 8 bits because count never exceeds six.
                Integer t = Integer.valueOf(position << 8 | i);
                // If the slot already shows a screenshot with the same id, rebinding is skipped,
                // so the image is not requested again when notifyDataSetChanged redraws the row.
                if (holders[i].data != null && holders[i].data.id.equals(data.id)) {
                    Log.i("VideoCategoryPageV2", "same screenshot: " + t);
                } else {
                    holders[i].data = data;
                    holders[i].picView.setTag(t);
                    holders[i].titleView.setTag(t);
                    if (itemClickListener != null) {
                        holders[i].picView.setOnClickListener(itemClickListener);
                        holders[i].titleView.setOnClickListener(itemClickListener);
                    }
                    // The subject is turned into a spannable, and LinkMovementMethod lets link
                    // spans in it receive taps.
                    holders[i].titleView.setText(SpanHelper.buildSpannable(data.getSubject(),null));
                    holders[i].titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    ImageLoader.getInstance().displayImage(data.getUrl(), holders[i].picView, displayOptions);
                }
            }
            TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
            TextView buttonView = (TextView)view.findViewById(R.id.button);
            titleTextView.setText(title);
            buttonView.setText(getResources().getString(R.string.video_screenshot_button));
            buttonView.setVisibility(View.VISIBLE);
            // Both the whole row and its button open the full list for that row, latest for
            // position 0 and hottest otherwise.
            if (position == 0) {
                view.setOnClickListener(latestClickListener);
                buttonView.setOnClickListener(latestClickListener);
            } else {
                view.setOnClickListener(hotClickListener);
                buttonView.setOnClickListener(hotClickListener);
            }
            
            return view;
        }

    }
    
    /**
     * Views of one thumbnail slot; data records which screenshot the slot last showed so getView
     * can skip an identical rebind.
     */
    private static class ItemViewHolder {
        View rootView;
        
        TextView titleView;
        TextView userNameView;
        TextView timeView;
        ImageView picView;
        ImageView userIconView;
        ScreenShotShowData data;
    }
    
    /**
     * Keeps one adapter row up to date. cachedJson is shared between the file-reading thread, the
     * network callback and parseItems, and the first two read and write it only while holding this
     * loader's monitor. A cached file is applied only if no network result has been stored yet.
     */
    private class ScreenShotLoader implements ScreenShotDataRetriever.ResultCallback {
        private int position;
        private boolean sortByHot;
        private String cacheFileName;
        private ScreenShotChannelAdapter adapter;
        private JSONObject cachedJson;

        public ScreenShotLoader(ScreenShotChannelAdapter adapter, int position, 
                boolean sortByHot, final String cacheFileName) {
            this.adapter = adapter;
            this.position = position;
            this.sortByHot = sortByHot;
            this.cacheFileName = cacheFileName;
        }

        /**
         * The network fetch is started first; the local file is read only when nothing has been
         * stored in memory yet, so the cache is used mainly on the first load.
         */
        public void load() {
        	Account account = AccountHelper.getAccount(activity.getApplicationContext());
            int ottType = VideoUIUtils.getOttType(activity);
            ScreenShotDataRetriever.fetchShareList(activity, account != null ? account.name : null,
                    1, ottType, sortByHot, null, this);
            // The check is repeated inside the thread after reading, so a network result stored
            // while the file was being read is not overwritten by older file contents.
            synchronized (this) {
                if (cachedJson == null) {
                    new Thread(new Runnable() {
                        public void run() {
                            JSONObject json = JsonStorage.readJsonFile(activity, cacheFileName);
                            synchronized (ScreenShotLoader.this) {
                                if (cachedJson == null && json != null) {
                                    Log.i("VideoCategoryPageV2", "load data from local file");
                                    cachedJson = json;
                                    // parseItems changes the adapter, so it is posted to the UI
                                    // thread.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            parseItems();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }
            }
            
        }

        /**
         * A non-zero result code or a null payload is ignored, leaving the row and the cache file
         * as they were; parse failures are caught and logged.
         */
        @Override
        public void onResult(int result, String data) {
            Log.i("VideoCategoryPageV2", "onRequestDone, code: " + result + ", data: " + data);
            try {
                if (result == 0 && data != null) {
                    JSONObject newJson = new JSONObject(data);
                    synchronized (ScreenShotLoader.this) {
                        // If the stored object equals the new one, the method returns without
                        // parsing or rewriting the file; otherwise the new object replaces it
                        // under the lock.
                        if (cachedJson != null && cachedJson.equals(newJson)) {
                            Log.i("VideoCategoryPageV2", "screenshot data is same as cached data, ignore");
                            return;
                        } else {
                            cachedJson = newJson;
                        }
                    }
                    parseItems();
                    
                    //save into local file
                    JsonStorage.writeFile(activity, cacheFileName, newJson.toString());
                    Log.i("VideoCategoryPageV2", "save screen shot data to local file: " + cacheFileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Reads the data.docs array from cachedJson, skips entries for which valueOf returns null,
         * and replaces this loader's row list before notifying the adapter; if data or docs is
         * missing, the exception is caught and the row keeps its previous list.
         */
        private void parseItems() {
            try {
                JSONObject json = cachedJson.getJSONObject("data");
                JSONArray docs = json.getJSONArray("docs");
                Log.i("VideoCategoryPageV2", "array length: " + docs.length());
                ArrayList<ScreenShotShowData> screenshots = new ArrayList<ScreenShotShowData>();
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject entryJSON = docs.getJSONObject(i);
                    Log.i("VideoCategoryPageV2", "loadData element:" + entryJSON.toString());
                    
                    ScreenShotShowData entry = ScreenShotShowData.valueOf(entryJSON);
                    if (entry != null) {
                        screenshots.add(entry);
                    }
                }
                
                ChannelItem item = (ChannelItem)adapter.getItem(position);
                item.screenshots = screenshots;
                Log.i("VideoCategoryPageV2", "screenshot size: " + item.screenshots.size());
                Log.i("VideoCategoryPageV2", "screenshots: " + item.screenshots);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
