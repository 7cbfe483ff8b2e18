/*
 * Shows the user's play history and favorites in two tabs, with a hot-watch list as a fallback
 * when the selected tab has nothing to show. On creation the views are wired and two separate
 * login attempts start, one for history and one for favorites. Each attempt, on success or after
 * falling back to a fetched identity, requests its data, stores it in a field list, feeds an
 * adapter and calls refreshVisibility. refreshVisibility picks the visible list from the selected
 * tab and the two loaded flags. Hot search groups are requested once the ready callback fires and
 * are shown one group at a time, in rows of up to three posters that start playback on tap while
 * connected.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.remotecontroller.phone.util.PosterColors;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.remotecontroller.ui.RCLoadingViewV2;
import com.xiaomi.mitv.phone.remotecontroller.ui.RCTitleBarV2;
import com.xiaomi.mitv.socialtv.common.auth.SocialTvConfig;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.NetResponse.ResultCode;
import com.xiaomi.mitv.socialtv.common.net.history.HotSearchList;
import com.xiaomi.mitv.socialtv.common.net.history.HotSearchList.HotSearchGroup;
import com.xiaomi.mitv.socialtv.common.net.history.MediaInfo;
import com.xiaomi.mitv.socialtv.common.net.history.UserPlayHistoryInfos;
import com.xiaomi.mitv.socialtv.common.net.history.UserPlayHistoryInfos.HistoryItem;
import com.xiaomi.mitv.socialtv.common.net.videoinfo.VideoInfoLoader;
import com.xiaomi.mitv.socialtv.common.net.videoinfo.VideoInfoLoader.ResultCallback;
import com.xiaomi.mitv.socialtv.common.util.AppJsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class FavorHistoryActivity extends MilinkActivity {

    private static final String LOG_TAG = "FavorHistoryActivity";
    /**
     * Date boundaries for grouping history. They are computed once when the class is loaded, so
     * they stay fixed relative to that moment, not to each request.
     */
    private static final Calendar threeDaysAgo;
    private static final Calendar sevenDaysAgo;
    static {
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DATE, -3);
        threeDaysAgo = instance;
        // A fresh instance is needed here, because reusing the first one would move it to ten days
        // ago and leave both fields pointing at the same object.
        instance = Calendar.getInstance();
        instance.add(Calendar.DATE, -7);
        sevenDaysAgo = instance;
    }

    private TextView favorTab;
    private TextView historyTab;
    private GridView favorGrid;
    private FavorGridAdapter favorAdapter;
    private View favorTitleContainer;
    private View titleSwitchGroup;
    private ListView hotWatchList;
    private HotWatchAdapter hotWatchAdapter;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    private TextView noDataText;
    private RCTitleBarV2 titleBar;
    private View hotWatchHeader, hotWatchSwitchGroup;
    /**
     * Last parsed hot search response. It stays null until requestHotSearch succeeds, and
     * refreshHotWatch does nothing while it is null.
     */
    private HotSearchList hotSearchResult;
    
    /**
     * Flat history items from the latest non-empty response. refreshVisibility reads its size to
     * choose between the history list and the hot-watch fallback.
     */
    private List<HistoryItem> historySections = new ArrayList<HistoryItem>();
    /**
     * Favorites from the latest non-empty response. refreshVisibility reads its size to choose
     * between the favorites grid and the hot-watch fallback.
     */
    private List<MediaInfo> favorMedia = new ArrayList<MediaInfo>();

    /**
     * Media of the hot search group now shown. The rows given to hotWatchAdapter are sub-list
     * views over this list.
     */
    private List<MediaInfo> hotMedia = new ArrayList<MediaInfo>();
    /**
     * Index of the group now shown. The value -1 means none yet, so the first refresh starts at
     * group 0.
     */
    private int hotIndex = -1;

    private RCLoadingViewV2 loadingView;
    
    /**
     * Each flag is set once its request ends in any way: success, failure or cancellation. Until
     * then refreshVisibility keeps the loading view up for that tab.
     */
    private boolean historyLoaded = false;
    private boolean favorLoaded = false;

	/**
	 * Optional callbacks told about a poster tap, after playback is tried. Both are checked for
	 * null before use.
	 */
	private OnHistoryClickListener historyListener;
	private OnMediaClickListener favorListener;

    public interface OnMediaClickListener {
    	void onMediaClick(MediaInfo media);
    }
    public interface OnHistoryClickListener {
    	void onHistoryClick(HistoryItem media);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favor_history);
        
        initViews();
    }
    
	private void initViews() {

		favorTab = (TextView) findViewById(R.id.favor_history_activity_tab_favor_textview);
		favorTab.setSelected(false);

		historyTab = (TextView) findViewById(R.id.favor_history_activity_tab_history_textview);
		// History is the tab selected at start, so refreshVisibility first shows the history side.
		historyTab.setSelected(true);

        favorGrid = (GridView) findViewById(R.id.favor_history_activity_favor_gridview);
        favorGrid.setVerticalScrollBarEnabled(false);
        // The two true flags pause image loading while the grid is being scrolled or flung, so
        // scrolling stays smooth.
        favorGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        favorAdapter = new FavorGridAdapter(this);
        favorGrid.setAdapter(favorAdapter);
        // Hidden until refreshVisibility finds the favorites tab selected and non-empty.
        favorGrid.setVisibility(View.INVISIBLE);
        
        favorTitleContainer = findViewById(R.id.favor_history_activity_hot_watch_title_container);
        View titleGroup = favorTitleContainer.findViewById(R.id.favor_history_activity_hot_watch_title_group);
        titleSwitchGroup = titleGroup.findViewById(R.id.hot_watch_title_switch_group);

        hotWatchList = (ListView) findViewById(R.id.favor_history_activity_hot_watch_listview);
        // The inflated header holds both the empty-state text and a title row with its own switch
        // control, so the empty message scrolls with the hot-watch rows.
        View hotWatchMore = LayoutInflater.from(this).inflate(R.layout.list_header_hot_watch, null);
        noDataText = (TextView) hotWatchMore.findViewById(R.id.hot_watch_header_nodata_textview);
        hotWatchHeader = hotWatchMore.findViewById(R.id.hot_watch_header_title_group);
        hotWatchSwitchGroup = hotWatchHeader.findViewById(R.id.hot_watch_title_switch_group);
        // Added before setAdapter, which older ListView versions require for header views.
        hotWatchList.addHeaderView(hotWatchMore);
        hotWatchAdapter = new HotWatchAdapter(this);
        hotWatchList.setAdapter(hotWatchAdapter);
        hotWatchList.setVerticalScrollBarEnabled(false);
        // Pauses image loading the same way as the other lists, and also forwards scroll events to
        // scrollListener so the in-list title can be swapped with the pinned one.
        hotWatchList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, scrollListener));
        hotWatchList.setVisibility(View.INVISIBLE);

        historyList = (ListView) findViewById(R.id.favor_history_activity_history_listview);
        historyList.setVerticalScrollBarEnabled(false);
        historyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        historyAdapter = new HistoryAdapter(this);
        historyList.setAdapter(historyAdapter);
        
        titleBar = (RCTitleBarV2) findViewById(R.id.favor_history_activity_titlebar_v2);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setLeftTitleTextViewVisible(true);
		titleBar.setLeftTitle("历史收藏");
		titleBar.setLeftImageViewOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightImageViewOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FavorHistoryActivity.this, SettingsActivity.class);
				launchIntent(intent);
			}
		});
        
		favorTab.setOnClickListener(new OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				favorTab.setSelected(true);
				historyTab.setSelected(false);
				refreshVisibility();
			}
		});
		historyTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				historyTab.setSelected(true);
				favorTab.setSelected(false);
				refreshVisibility();
			}
		});
		// The in-list switch and the pinned switch both move to the next hot group. Which of them
		// is visible depends on the scroll position.
		hotWatchSwitchGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshHotWatch();
			}
		});
		titleSwitchGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshHotWatch();
			}
		});
		
		loadingView = (RCLoadingViewV2)findViewById(R.id.loading_view);
		
		// Shown before either load starts. refreshVisibility hides it once the selected tab's
		// request has finished.
		loadingView.show();
		
		// Each load runs its own login, so the two requests may finish in either order. Both
		// callbacks call refreshVisibility.
		loadHistory();
		loadFavorites();
	}
    
    // Swaps the list header title with the pinned title once the header scrolls above the list top.
    private OnScrollListener scrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int[] topLoc = new int[2];
			int[] bottomLoc = new int[2];

			// Window coordinates are taken for both views so they can be compared directly, even
			// though the header sits inside the list.
			hotWatchHeader.getLocationInWindow(topLoc);
			hotWatchList.getLocationInWindow(bottomLoc);
			
			// Equal tops count as scrolled, so the pinned title appears as soon as the header
			// reaches the top of the list.
			if (topLoc[1] > bottomLoc[1]) {
				hotWatchHeader.setVisibility(View.VISIBLE);
				favorTitleContainer.setVisibility(View.INVISIBLE);
			} else {
				hotWatchHeader.setVisibility(View.INVISIBLE);
				favorTitleContainer.setVisibility(View.VISIBLE);
			}
		}
	};
	
    private void requestHotSearch() {
    	Log.i(LOG_TAG, "requestHotSearchs");
		// Uses the activity's identity directly, without the login flow that history and favorites
		// go through. Failure and cancellation are ignored, which leaves any earlier result in
		// place.
		VideoInfoLoader.create(this, getIdentity()).getHotSearchMedias(new ResultCallback() {

			@Override
			public void onResult(ResultCode code, JSONObject response) {
				if (ResultCode.OK.equals(code)) {
					hotSearchResult = HotSearchList.parse(response);

					refreshHotWatch();
				}
			}

			@Override
			public void onCancelled2(JSONObject param) {
				
			}
		});
    }
    
    // Shows the next non-empty hot search group, wrapping around after the last one.
    private void refreshHotWatch() {
		// With no result, or a result with no groups, hotMedia and the adapter are left untouched.
		if (hotSearchResult == null || hotSearchResult.getGroupCount() <= 0) {
			return;
		}
		
    	// Cleared before the search. If every group is empty, the adapter gets no rows and
    	// hotIndex keeps its old value.
    	hotMedia.clear();
    	
    	// Steps one past the current group and wraps from the last group to 0. Example with 3
    	// groups: hotIndex -1 gives 0, 0 gives 1, and 2 gives 0.
    	int startIndex = hotIndex;
    	if (startIndex == hotSearchResult.getGroupCount() - 1) {
    		startIndex = 0;
    	} else {
    		++startIndex;
    	}
    	
		for (int step = 0; step < hotSearchResult.getGroupCount(); ++step) {
			// The modulo walks at most one full cycle starting at startIndex. Example with 3
			// groups, hotIndex 1 and group 2 empty: step 0 tries 2 and skips it, step 1 tries 0
			// and shows it, so hotIndex becomes 0.
			int idx = (startIndex + step) % hotSearchResult.getGroupCount();
			HotSearchGroup group = hotSearchResult.getGroup(idx);
			if (group == null || group.getMediaCount() <= 0) {
				continue;
			}
			
			hotMedia.addAll(group.getMedias());
			hotIndex = idx;
			
			break;
		}
		
		// Three posters per row, matching the three cells each hot-watch row binds.
		hotWatchAdapter.setItems(paginateMedia(hotMedia, 3));
    }
    
    /**
     * loginType 0 loads history and 1 loads favorites; any other value logs in but requests
     * nothing. An account in the result means the local identity can be used. A null account, or
     * an error with any code other than 104, falls back to fetchIdentity. Error code 104 closes
     * the activity.
     */
    private void loadAfterLogin(final int loginType) {
        SocialTvConfig stvConfig = new SocialTvConfig(this);
        stvConfig.login(this, new SocialTvConfig.AccountCallback(){
			@Override
			public void onAccountResult(Account account) {
				if (account != null) {
					Log.i(LOG_TAG, "登录成功, userId: " + account.name);
	                if (loginType == 0) {
	                	requestHistory(getLocalIdentity());
	                } else if (1 == loginType) {
	                	requestFavorites(getLocalIdentity());
	                }
				} else {
					Log.i(LOG_TAG, "登录失败");
	                fetchIdentity(new LoginCallback(loginType));
				}
			}
			@Override
			public void onAccountError(int code, String msg) {
				Log.i(LOG_TAG, "登录失败");
                if (104 == code) {
                	finish();
                } else {
                	fetchIdentity(new LoginCallback(loginType));
                }
			}
		});
    }
    
    /**
     * Carries the loginType through fetchIdentity, so the identity it delivers goes to the same
     * request the login was started for.
     */
    private class LoginCallback implements MilinkActivity.MessageCallbackIdentity {

    	private final int loginType;
    	
    	public LoginCallback(int _loginType) {
			loginType = _loginType;
		}
		@Override
		public void onIdentity(AppRequestParams identity) {
			Log.i(LOG_TAG, "identity: " + identity);
			if (loginType == 0) {
				requestHistory(identity);
			} else if (1 == loginType) {
				requestFavorites(identity);
			}
		}
    }
    
    private void loadFavorites() {
    	loadAfterLogin(1);
    }
    
    private void requestFavorites(AppRequestParams identity) {
    	Log.i(LOG_TAG, "requestFavorits");
    	// Every result marks favorites as loaded, even a failure, so the loading view does not
    	// stay up. A null or empty list keeps the previous favorites.
    	VideoInfoLoader.create(this, identity).getBookmark(1, 30, 0, new ResultCallback() {
			
			@Override
			public void onResult(ResultCode code, JSONObject response) {
				favorLoaded = true;
				if (ResultCode.OK.equals(code)) {
					List<MediaInfo> mediaList = AppJsonParser.parseDataItems(response);
					if (mediaList != null && mediaList.size() > 0) {
							favorMedia.clear();
							favorMedia.addAll(mediaList);

							favorAdapter.setItems(favorMedia);
					}
				}
				
				// Called after every outcome, so the visible list follows the selected tab as soon
				// as this request ends.
				refreshVisibility();
			}
			
			@Override
			public void onCancelled2(JSONObject param) {
				favorLoaded = true;
				
				refreshVisibility();
			}
		});
    }
    
    private void loadHistory() {
    	loadAfterLogin(0);
    }
    
    private void requestHistory(AppRequestParams identity) {
		Log.i(LOG_TAG, "requestHistory");
    	// Like the favorites request, any outcome marks history as loaded before refreshVisibility
    	// runs.
    	VideoInfoLoader.create(this, identity).getPlayHistory(1, 30, new ResultCallback() {
			
			@Override
			public void onResult(ResultCode code, JSONObject response) {
				historyLoaded = true;
				
				if (ResultCode.OK.equals(code)) {
					UserPlayHistoryInfos infos = UserPlayHistoryInfos.fromJson(response);
					if (infos != null && infos.getCount() > 0) {
							// Old items are cleared only when the new response has items. Null
							// entries are skipped before grouping.
							historySections.clear();
							int size = infos.getCount();
							for (int idx = 0; idx < size; ++idx) {
								HistoryItem item = infos.getItem(idx);
								if (item == null) {
									continue;
								}
								
								historySections.add(item);
							}

							// Grouped into titled rows of three for the list adapter.
							historyAdapter.setItems(groupHistoryByDate(historySections));
					}
				}
				
				refreshVisibility();
			}
			
			@Override
			public void onCancelled2(JSONObject param) {
				historyLoaded = true;
				
				refreshVisibility();
			}
		});
    	
    }

    /**
     * Picks what is visible for the selected tab, and the other tab's list is always hidden. Once
     * the selected tab's data is loaded, its own list shows when it has items and the hot-watch
     * list shows when it does not. Before that, the loading view is shown and the remaining lists
     * keep their visibility.
     */
    private void refreshVisibility() {
    	Log.i(LOG_TAG, "history: " + historyTab.isSelected() + ", favorit: " + favorTab.isSelected());
    	Log.i(LOG_TAG, "history finish: " + historyLoaded + ", favorit finish: " + favorLoaded);
    	
    	if (historyTab.isSelected()) {
    		favorGrid.setVisibility(View.INVISIBLE);
    		
    		if (historyLoaded) {
    			loadingView.hide();
    			// The empty text sits in the hot-watch header, so its wording must follow the
    			// selected tab.
    			noDataText.setText(R.string.history_none);
	    		if (historySections.size() > 0) {
					historyList.setVisibility(View.VISIBLE);
					hotWatchList.setVisibility(View.INVISIBLE);
	    		} else {
					historyList.setVisibility(View.INVISIBLE);
					hotWatchList.setVisibility(View.VISIBLE);
	    		}
    		} else {
    			loadingView.show();
    		}
    	} else {
    		historyList.setVisibility(View.INVISIBLE);
    		
    		if (favorLoaded) {
    			loadingView.hide();
    			noDataText.setText(R.string.favorit_none);

    			if (favorMedia.size() > 0) {
    	    		favorGrid.setVisibility(View.VISIBLE);
    				hotWatchList.setVisibility(View.INVISIBLE);
    			} else {
    	    		favorGrid.setVisibility(View.INVISIBLE);
    				hotWatchList.setVisibility(View.VISIBLE);
    			}
    		} else {
				loadingView.show();
    		}
    	}
    }
    
    @Override
    protected String getActivityName() {
        return LOG_TAG;
    }
    
    @Override
    protected void onAirkanReady() {
    	super.onAirkanReady();
    	requestHotSearch();
    }
    
    // Splits history into "last 3 days", "last 7 days" and "earlier", each paged into rows of three.
    private static List<HistorySection> groupHistoryByDate(List<HistoryItem> input) {
    	List<HistoryItem> history = input;
    	
    	List<HistoryItem> inThreeDaysItems = new ArrayList<HistoryItem>();
    	List<HistoryItem> inSevenDaysItems = new ArrayList<HistoryItem>();
    	List<HistoryItem> earlierItems = new ArrayList<HistoryItem>();
		for (HistoryItem item : history) {
			if (item == null) {
				continue;
			}
			Calendar calendar = item.getCalendar();
			// Calendar.compareTo compares instants, and anything newer than threeDaysAgo goes to
			// the first group. Items exactly on a boundary fall to the older side: one at
			// threeDaysAgo lands in the seven-day group and one at sevenDaysAgo lands in earlier.
			// Example: an item five days old fails this test, passes neither older test, and ends
			// in inSevenDaysItems.
			if (threeDaysAgo.compareTo(calendar) < 0) {
				inThreeDaysItems.add(item);
				continue;
			}
			if (sevenDaysAgo.compareTo(calendar) >= 0) {
				earlierItems.add(item);
				continue;
			}
			inSevenDaysItems.add(item);
		}
		
		List<HistorySection> sections = new ArrayList<HistorySection>();
		// The order matters: HistoryAdapter shows a title wherever a row's title resource differs
		// from the previous row's, so each group must stay together.
		sections.addAll(buildHistorySections(inThreeDaysItems, 3, R.string.history_time_in_3_days));
		sections.addAll(buildHistorySections(inSevenDaysItems, 3, R.string.history_time_in_7_days)); 
		sections.addAll(buildHistorySections(earlierItems, 3, R.string.history_time_earlier)); 

		return sections;
    }
    
	/**
	 * Every page of one group gets the same title and the group's total size as its count, so each
	 * page's title shows the same total. Example: 7 items with count 3 give pages [0,3), [3,6) and
	 * [6,7), each with count 7. Entries are subList views of history.
	 */
	private static List<HistorySection> buildHistorySections(List<HistoryItem> history, int count, int title) {
		List<HistorySection> sections = new ArrayList<FavorHistoryActivity.HistorySection>();
		
		int size = history.size();
		int paginate = pageCount(size, count);
		
		for (int idx = 0; idx < paginate; ++idx) {
			int end = Math.min((idx + 1) * count, size);
			
			HistorySection section = new HistorySection();
			section.setTitleRes(title);
			section.setCount(size);
			section.setEntries(history.subList(count * idx, end));
			
			sections.add(section);
		}
		
		return sections;
	}
	
	/**
	 * Ceiling division, and countEach must be positive; callers here pass 3. Example: size 7 gives
	 * 2 plus 1 for the remainder, so 3 pages. Size 6 gives 2, and size 0 gives 0, so an empty
	 * group adds no rows.
	 */
	private static int pageCount(int size, int countEach) {
		int paginage = size / countEach;
		if (size % countEach != 0) {
			++paginage;
		}    		
		
		return paginage;
	}
    
	/**
	 * Same paging as buildHistorySections, without titles. Rows are subList views backed by input,
	 * so input must not be structurally changed while the rows are in use. refreshHotWatch refills
	 * hotMedia and swaps in the new rows within one call.
	 */
	private static List<MediaRow> paginateMedia(List<MediaInfo> input, int pageSize) {
	   	List<MediaRow> rows = new ArrayList<FavorHistoryActivity.MediaRow>();
	   	
		int size = input.size();
		int paginate = pageCount(size, pageSize);
		
		for (int idx = 0; idx < paginate; ++idx) {
			int end = Math.min((idx + 1) * pageSize, size);
			
			MediaRow section = new MediaRow();
			section.setItems(input.subList(pageSize * idx, end));
			
			rows.add(section);
		}
		
		return rows;
	}
	
    /**
     * Binds each HistorySection as one row: an optional date title and three poster cells. It is
     * also the touch listener for every cell it binds.
     */
    private class HistoryAdapter extends ListDataAdapter<HistorySection> implements OnTouchListener {

		public HistoryAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistorySectionHolder holder = null;
			// Reuses a recycled row only when its tag is this holder type. Otherwise it inflates a
			// new row and caches the holder in the tag.
			if (convertView != null && convertView.getTag() instanceof HistorySectionHolder) {
				holder = (HistorySectionHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext2()).inflate(R.layout.list_item_favor_history, parent, false);
				holder = new HistorySectionHolder(convertView);
				
				convertView.setTag(holder);
			}
			
			HistorySection entry = getItem(position);
			if (entry == null || entry.getEntries() == null) {
				return convertView;
			}
			
			// The section title is only shown on the first row of each date group.
			HistorySection preSection = getItem(position - 1);
			HistorySection act = getItem(position - 1);
			// Position 0 always shows the title. A later row shows it when its title resource
			// differs from the previous row's, which happens on the first page of each date group.
			if (position == 0 || entry.compareWith(preSection) != 0 && entry.compareWith(act) != 0) {
				holder.getTitleText().setVisibility(View.VISIBLE);
				holder.getTitleText().setText(entry.getDisplayTitle(getContext2()));
			} else {
				holder.getTitleText().setVisibility(View.GONE);
			}
			
			List<HistoryItem> entries = entry.getEntries();
			int entrySize = entries.size();
			
			// Each row has three cells. Cells past the section's entries are made INVISIBLE rather
			// than GONE, so the remaining cells keep their positions.
			int viewSize = 3;
			
			for (int idx = 0; idx < viewSize; ++idx) {
				View itemView = holder.getContent().getItemView(idx);
				ImageView poster = holder.getContent().getPoster(idx);
				TextView nameText = holder.getContent().getNameText(idx);
				TextView ciText = holder.getContent().getCiText(idx);
				
				if (idx < entrySize) {
					itemView.setVisibility(View.VISIBLE);

					// The random colour is shown at once and reused as the loading and failure
					// image, so the cell shows a solid colour while the poster loads or if it
					// fails.
					int color = PosterColors.pickRandomColor();
					poster.setImageResource(color);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.showImageOnLoading(color)
							.showImageOnFail(color)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.build();
					
					HistoryItem historyItem = entries.get(idx);
					if (historyItem != null) {
						nameText.setText(historyItem.getMediaInfo().getMediaName());
						ciText.setText("" + historyItem.getIndex());

						ImageLoader.getInstance().displayImage(historyItem.getMediaInfo().getPosterUrl(), poster, options);
						// Tags go two steps: the cell holds the poster and the poster holds the
						// item. This is how onTouch gets from the touched cell back to the history
						// item.
						poster.setTag(historyItem);
						
						itemView.setTag(poster);
						itemView.setOnTouchListener(this);
					}
				} else {
					itemView.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Views that getView did not set up are ignored. ACTION_DOWN is consumed so the rest
			// of the gesture reaches this listener. DOWN darkens the poster, UP and CANCEL clear
			// it, and only UP counts as a tap.
			if (v == null || !(v.getTag() instanceof ImageView)) {
				return false;
			}

			ImageView poster = (ImageView) v.getTag();
			boolean consumed = false;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				consumed = true;
				poster.setColorFilter(getResources().getColor(R.color.black_30_percent));
			} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
				consumed = true;
				poster.clearColorFilter();
				
				if (MotionEvent.ACTION_UP == action) {
					v.playSoundEffect(SoundEffectConstants.CLICK);
					if (poster.getTag() instanceof HistoryItem) {
						HistoryItem historyItem = (HistoryItem) poster.getTag();
						MediaInfo media = historyItem.getMediaInfo();
						Log.i(LOG_TAG, "connect: " + isConnected() + ", media: " + media);
						if (isConnected() && media != null) {
							// Playback starts only while connected. History passes the item's own
							// index, where favorites and hot-watch taps pass 1.
							playMedia(media.getMediaName(), media.getMediaId(), historyItem.getIndex(), 0, null);
						}

						if (historyListener != null) {
							historyListener.onHistoryClick(historyItem);
						}
					}
				}
			}
			
			return consumed;
		}
    	
    }
    
	/**
	 * One poster per grid cell. The touch listener is set on the poster itself, and the poster's
	 * tag is the MediaInfo.
	 */
	private class FavorGridAdapter extends ListDataAdapter<MediaInfo> implements OnTouchListener {

		public FavorGridAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaItemHolder holder = null;
			if (convertView != null && convertView.getTag() instanceof MediaItemHolder) {
				holder = (MediaItemHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext2()).inflate(R.layout.grid_item_favor_history, parent, false);
				holder = new MediaItemHolder(convertView);
				
				convertView.setTag(holder);
			}
			
			MediaInfo info = getItem(position);
			// With a null item the cell is returned as it is, without being rebound.
			if (info != null) {
				holder.getNameText().setText(info.getMediaName());
				
				int color = PosterColors.pickRandomColor();
				ImageView poster = holder.getPoster();
				poster.setImageResource(color);
				
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.showImageOnLoading(color)
						.showImageOnFail(color)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.build();
				
				ImageLoader.getInstance().displayImage(info.getPosterUrl(), poster, options);
				
				poster.setTag(info);
				poster.setOnTouchListener(this);
			}
			
			return convertView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The listener is only registered on posters in getView, so v is an ImageView here.
			ImageView poster = (ImageView) v;
			boolean consumed = false;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				consumed = true;
				poster.setColorFilter(getResources().getColor(R.color.black_30_percent));
			} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
				consumed = true;
				poster.clearColorFilter();
				
				if (MotionEvent.ACTION_UP == action) {
					v.playSoundEffect(SoundEffectConstants.CLICK);
					if (poster.getTag() instanceof MediaInfo) {
						MediaInfo media = (MediaInfo) poster.getTag();
						Log.i(LOG_TAG, "connect: " + isConnected() + ", favorit media: " + media);
						if (isConnected() && media != null) {
							playMedia(media.getMediaName(), media.getMediaId(), 1, 0, null);
						}

						if (favorListener != null) {
							favorListener.onMediaClick(media);
						}
					}
				}
			}
			
			return consumed;
		}
		
	}
	
	/**
	 * Binds MediaRow rows of up to three hot posters. The ci text is set empty for every hot item.
	 */
	private class HotWatchAdapter extends ListDataAdapter<MediaRow> implements OnTouchListener {

		public HotWatchAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaRowHolder holder = null;
			if (convertView != null && convertView.getTag() instanceof MediaRowHolder) {
				holder = (MediaRowHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext2()).inflate(R.layout.list_item_hot_watch, parent, false);
				holder = new MediaRowHolder(convertView);
				
				convertView.setTag(holder);
			}
			
			MediaRow row = getItem(position);
			if (row == null || row.getItems() == null) {
				return convertView;
			}
			
			List<MediaInfo> infos = row.getItems();
			int infoSize = infos.size();
			
			for (int idx = 0; idx < 3; ++idx) {
				View view = holder.getItemView(idx);
				ImageView poster = holder.getPoster(idx);
				
				if (idx < infoSize) {
					view.setVisibility(View.VISIBLE);
					
					int color = PosterColors.pickRandomColor();
					poster.setImageResource(color);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
							.showImageOnLoading(color)
							.showImageOnFail(color)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.build();
					
					MediaInfo info = infos.get(idx);
					if (info != null) {
						holder.getNameText(idx).setText(info.getMediaName());
						holder.getCiText(idx).setText("");
						
						ImageLoader.getInstance().displayImage(info.getPosterUrl(), poster, options);
						poster.setTag(info);
						poster.setOnTouchListener(this);
					}
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView poster = (ImageView) v;
			boolean consumed = false;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				consumed = true;
				poster.setColorFilter(getResources().getColor(R.color.black_30_percent));
			} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
				consumed = true;
				poster.clearColorFilter();
				
				if (MotionEvent.ACTION_UP == action) {
					v.playSoundEffect(SoundEffectConstants.CLICK);
					if (poster.getTag() instanceof MediaInfo) {
						MediaInfo media = (MediaInfo) poster.getTag();
						Log.i(LOG_TAG, "connect: " + isConnected() + ", hot media: " + media);
						if (isConnected() && media != null) {
							playMedia(media.getMediaName(), media.getMediaId(), 1, 0, null);
						}

						// Hot-watch taps report through favorListener, the same hook that
						// favorites use.
						if (favorListener != null) {
							favorListener.onMediaClick(media);
						}
					}
				}
			}
			
			return consumed;
		}
    	
    }
	
	/**
	 * One page of a date group. Ordering uses only the title resource, so sections of the same
	 * group compare equal. compareTo assumes its argument is a HistorySection.
	 */
	private static class HistorySection implements Comparable {
		
		private int titleRes;
		/**
		 * Total number of items in the whole date group, not in this page. It is used in the
		 * displayed title.
		 */
		private int count;
		private List<HistoryItem> entries;
		
		@Override
		public int compareTo(Object another) {
			return compareWith((HistorySection) another);
		}
		
		public void setTitleRes(int titleRes) {
			this.titleRes = titleRes;
		}
		
		public int getTitleRes() {
			return titleRes;
		}
		
		public String getTitle(Context context) {
			return context.getResources().getString(titleRes);
		}
		
		public void setCount(int count) {
			this.count = count;
		}
		
		public int getCount() {
			return count;
		}
		
		/**
		 * Formats the group total into the history_count string resource.
		 */
		public String getCountText(Context context) {
			return String.format(context.getResources().getString(R.string.history_count), getCount());
		}
		
		public String getDisplayTitle(Context context) {
			return getTitle(context) + getCountText(context);
		}

		public List<HistoryItem> getEntries() {
			return entries;
		}
		
		public void setEntries(List<HistoryItem> entries) {
			this.entries = entries;
		}
		
		/**
		 * Returns the difference of the title resource ids, and callers only test it against zero.
		 * A null other counts as different and returns 1.
		 */
		public int compareWith(HistorySection other) {
			if (other == null) {
				return 1;
			}
			
			return getTitleRes() - other.getTitleRes();
		}
	}
	
	/**
	 * Caches row views lazily: each findViewById runs on first access, and the result is reused
	 * when the row is recycled.
	 */
	private static class HistorySectionHolder {
		private final View view;
		
		private TextView titleText;
		private MediaRowHolder content;

		public HistorySectionHolder(View view) {
			this.view = view;
		}
		
		public TextView getTitleText() {
			if (titleText == null) {
				titleText = (TextView) view.findViewById(R.id.favor_history_title);
			}
			
			return titleText;
		}
		
		public MediaRowHolder getContent() {
			if (content == null) {
				View itemView = view.findViewById(R.id.favor_history_content_group);
				content = new MediaRowHolder(itemView);
			}
			
			return content;
		}
	}
	
	/**
	 * Maps cell index 0 to the first cell, 1 to the second, and any other index to the third. Each
	 * cell holder is looked up once and then cached.
	 */
	private static class MediaRowHolder {
		private final View view;
		
		private MediaItemHolder first, second, third;

		public MediaRowHolder(View view) {
			this.view  = view;
		}
		
		public View getItemView(int idx) {
			return idx == 0 ? getFirst().getView() : 1 == idx ? getSecond().getView() : getThird().getView();
		}
		
		public ImageView getPoster(int idx) {		
			return idx == 0 ? getFirst().getPoster() : 1 == idx ? getSecond().getPoster() : getThird().getPoster();
		}

		public TextView getNameText(int idx) {
			return idx == 0 ? getFirst().getNameText() : 1 == idx ? getSecond().getNameText() : getThird().getNameText();
		}

		public TextView getCiText(int idx) {
			return idx == 0 ? getFirst().getCiText() : 1 == idx ? getSecond().getCiText() : getThird().getCiText();
		}

		private MediaItemHolder getFirst() {
			if (first == null) {
				View itemView = view.findViewById(R.id.favor_history_content_first);
				first = new MediaItemHolder(itemView);
			}				
			
			return first;
		}
		
		private MediaItemHolder getSecond() {
			if (second == null) {
				View itemView = view.findViewById(R.id.favor_history_content_second);
				second = new MediaItemHolder(itemView);
			}				
			
			return second;
		}

		private MediaItemHolder getThird() {
			if (third == null) {
				View itemView = view.findViewById(R.id.favor_history_content_third);
				third = new MediaItemHolder(itemView);
			}				
			
			return third;
		}
	}
	
	/**
	 * Looks up the poster, name and ci views under the same ids for every layout that uses it, and
	 * caches each one after its first lookup.
	 */
	private static class MediaItemHolder {
		private final View view;
		
		private ImageView poster;
		private TextView nameText;
		private TextView ciText;
		
		public MediaItemHolder(View view) {
			this.view = view;
		}
		
		public View getView() {
			return view;
		}
		
		public ImageView getPoster() {
			if (poster == null) {
				poster = (ImageView) view.findViewById(R.id.gridview_item_favor_poster_imageview);				
			}
			
			return poster;
		}

		public TextView getNameText() {
			if (nameText == null) {
				nameText = (TextView) view.findViewById(R.id.gridview_item_favor_media_name_textview);				
			}

			return nameText;
		}

		public TextView getCiText() {
			if (ciText == null) {
				ciText = (TextView) view.findViewById(R.id.gridview_item_favor_media_ci_textview);				
			}

			return ciText;
		}
	}

	/**
	 * One list row of up to three media, filled by paginateMedia.
	 */
	private static class MediaRow {
		private List<MediaInfo> items;
		
		public void setItems(List<MediaInfo> items) {
			this.items = items;
		}
		
		public List<MediaInfo> getItems() {
			return items;
		}
	}
	
	/**
	 * Gives access to the loading view that refreshVisibility shows and hides.
	 */
	public RCLoadingViewV2 getLoadingView() {
		return loadingView;
	}
}
