/*
 * Shows the user's video play history as a list grouped into this week, last week and earlier, and
 * lets the user select entries and delete them. onCreate wires up four mutually exclusive panels
 * (loading, no network, no content, list) plus a delete bar. onResume and network changes call
 * loadHistory, whose callback builds a HistoryData and picks the panel on the UI thread.
 * HistoryData turns entries into title rows and rows of up to three videos, which
 * VideoHistoryAdapter renders. In delete mode the adapter collects a selection, and deleteSelected
 * removes the confirmed entries from HistoryData and redraws.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.widget.ScrollListView;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.data.CurrentCiHelper.DeleteCallback;
import com.fenrerex.assistant.video.data.CurrentCiHelper.FavoriteListCallback;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoItemViews.TitleHolder;
import com.fenrerex.assistant.video.data.VideoItemViews.VideoItemHolder;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.UserPlayHistory;
import com.fenrerex.assistant.video.model.UserPlayHistory.PlayHistoryEntry;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics.VideoColumn;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity holding the panels, the delete-mode flag and the current HistoryData; the adapter and
 * the load callbacks both read and change this shared state.
 */
public class VideoHistoryActivity extends VideoMilinkActivity2{
	private static final String TAG = "VideoHistoryActivity";

	// Layout Views
	private RCTitleBarV3 titleBar = null;
	// On loading view
	private View loadingView = null;
	// No network view
	private View noNetworkView = null;
	// No content view
	private View noContentView = null;
	// video list view
	private ScrollListView videoListView = null; 
	
	//delete navigation view
	private View deleteNavigationView = null;

		// Delete mode
	private volatile boolean deleteMode = false;

	/**
	 * Stays null until showVideoList first runs, and is replaced by a fresh adapter on every
	 * redraw.
	 */
	private VideoHistoryAdapter adapter = null;
	
	/**
	 * Replaced on every load result, and changed in place by deleteSelected.
	 */
	private HistoryData historyData = null;

	/**
	 * Created in show2 and handed to every adapter, so a new adapter keeps updating the same
	 * delete bar.
	 */
	private SelectionListener selectionListener = null;

	// Label to state variable that control History load frequency
	private volatile boolean canLoadData = true;
	
	/**
	 * The init helpers must all run here, because onResume's showLoadingView touches every panel
	 * and the title bar right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==================== onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_history_activity);
		AssistantStatistics.getAppVersion().reportMyHistory(getStatisticsSource());
		// The callback is registered before networkState is first read; until the next line it
		// holds its initial 0.
		setMessageCallback(networkChangeListener);
        networkState = VideoUIUtils.getOttType(this);
		show2();
		sendSoftApInfo();
		queryRemoteBinderInfo();
		initNoContentView();
		initVideoListView();
		Log.d(TAG, "==================== onCreate done");
	}

	/**
	 * The reload is skipped in delete mode, because showVideoList would rebuild the adapter and
	 * drop the current selection.
	 */
	@Override			
	protected void onResume() {
		Log.d(TAG, "==================== onResume");
		super.onResume();
		AssistantStatistics.getAppVersion().startActivityStat(this,"VideoHistoryActivity");
		if(!deleteMode) {
			showLoadingView();
			networkState = VideoUIUtils.getOttType(this);
			loadHistory();
		}
		Log.d(TAG, "==================== onResume done");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		AssistantStatistics.getAppVersion().getAccountName();
	}

    /**
     * In delete mode, back leaves delete mode instead of closing the screen; any other key, or
     * back in normal mode, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent e) {
        boolean handled = false;
    	if(KeyEvent.KEYCODE_BACK == keyCode && deleteMode) {
    		exitDeleteMode();
    		handled = true;
    	} else {
    		handled = super.onKeyDown(keyCode, e);
    	}
    	return handled;
    }
				
	/**
	 * Sets up the delete bar and the title bar; the delete button and count text are captured by
	 * the listeners here, so this must run before any selection change.
	 */
	private void show2(){
		deleteNavigationView = findViewById(R.id.delete_navigation_view);
		Button cancleButton = (Button)(deleteNavigationView.findViewById(R.id.delete_navigation_view_cancle_button));
		cancleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitDeleteMode();
			}
		});
		final Button deleteButton = (Button)(deleteNavigationView.findViewById(R.id.delete_navigation_view_delete_button));
		deleteButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The list is left before the server answers, so deleteSelected must already have
				// read the selection.
				deleteSelected();
				exitDeleteMode();
			}
		});

		final TextView selectedCountView = (TextView)findViewById(R.id.delete_navigation_view_selected_textview);
		
		// define SelectStateChengedListener
		selectionListener = new SelectionListener() {				
			@Override
			public void onSelectionChanged(Set<PlayHistoryEntry> selectedVideos) {
				// With an empty selection the delete button is disabled and greyed; otherwise it
				// is enabled and the count text shows how many entries are selected.
				if (selectedVideos.isEmpty()) {
					selectedCountView.setText("选择");
					deleteButton.setEnabled(false);
					deleteButton.setTextColor(Color.parseColor("#666666"));
				} else {
					selectedCountView.setText(String.format("已选择%d项", selectedVideos.size()));
					deleteButton.setEnabled(true);
					deleteButton.setTextColor(Color.parseColor("#FFFFFF"));
				}
			}
		};
		
		titleBar = (RCTitleBarV3)findViewById(R.id.titlebar);	
		titleBar.setLeftTitleTextViewVisible(true);
		titleBar.setLeftTitle(getResources().getString(R.string.video_history_page_title));
		titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
		titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VideoHistoryActivity.this.onBackPressed();
			}
		});
		
		// The right icon starts delete mode only when there is data; it first resets the bar to
		// its empty-selection look, because the new selection set starts empty.
		titleBar.setRightImageViewResId(R.drawable.title_bar_icon_delete_selector);		
		titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(historyData != null && !historyData.isEmpty()) {
					deleteButton.setEnabled(false);
					deleteButton.setTextColor(Color.parseColor("#666666"));
					selectedCountView.setText("选择");
					enterDeleteMode();
				}
				else
					Log.i(TAG, "No video history data!");
			}
		});
		
		// Both bars are raised over the panels; the title bar goes last, so it ends up on top.
		deleteNavigationView.bringToFront();
		titleBar.bringToFront();
	}
	
	/**
	 * Finds the loading panel, hides its own nested title bar and starts its frame animation,
	 * which is assumed to be an AnimationDrawable.
	 */
	private void sendSoftApInfo() {
		loadingView = findViewById(R.id.on_loading_view);
		loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
		//set frame animation to the loading imageview
		AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView)loadingView.findViewById(R.id.loading_imageview)).getDrawable();	
		animationDrawable.start();
		Log.i(TAG, "Init on loading view complete!");
	}
		
	/**
	 * Finds the no-network panel and hides its nested title bar; its retry button shows the
	 * loading panel and calls loadHistory again.
	 */
	private void queryRemoteBinderInfo() {
		noNetworkView = findViewById(R.id.no_network_view);
		noNetworkView.findViewById(R.id.titlebar).setVisibility(View.GONE);
		View retryButton = noNetworkView.findViewById(R.id.no_active_network_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoadingView();
				loadHistory();
			}
		});
		Log.i(TAG, "Init no network view complete!");
	}
	
	private void initNoContentView() {
		noContentView = findViewById(R.id.no_content_view);
		Log.i(TAG, "Init no content view complete!");
	}
	
	private void initVideoListView() {
		videoListView = (ScrollListView) (findViewById(R.id.video_listview));
		videoListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		Log.i(TAG, "Init video list view complete!");
	}
	
	/**
	 * Each show method leaves exactly one of the four panels visible. Only showVideoList enables
	 * the delete icon, so delete mode can only start over a shown list.
	 */
	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		noNetworkView.setVisibility(View.GONE);
		noContentView.setVisibility(View.GONE);
		videoListView.setVisibility(View.GONE);
		titleBar.getRightImageView().setEnabled(false);
		Log.d(TAG, "Show on loading view complete!");
	}
	
	private void showNoNetworkView() {
		noNetworkView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noContentView.setVisibility(View.GONE);
		videoListView.setVisibility(View.GONE);
		titleBar.getRightImageView().setEnabled(false);
		Log.d(TAG, "Show no network view complete!");
	}
	
	private void showNoContentView() {
		noContentView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noNetworkView.setVisibility(View.GONE);
		videoListView.setVisibility(View.GONE);
		titleBar.getRightImageView().setEnabled(false);
		Log.d(TAG, "Show no content view complete!");
	}
	
	/**
	 * Builds a fresh adapter from the current HistoryData each time, so it also serves as the
	 * redraw after a deletion.
	 */
	private void showVideoList() {
		// Image loading pauses while the list scrolls or flings.
		videoListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		videoListView.setOnSwipeScrollListener(new ConnectingStateListener(this));
		// isNetworkConnected is passed as filterUnavailable, so entries without a source are
		// masked and can't be opened only when the data came from the server.
		adapter = new VideoHistoryAdapter(VideoHistoryActivity.this, historyData.isNetworkConnected(), selectionListener, historyData.getDisplayItems());
		videoListView.setAdapter(adapter);
		// If delete mode is still on, the new adapter starts with an empty selection and the bar
		// is told so, which keeps the count and the button in step.
		if (deleteMode) {
			adapter.enterDeleteMode();
			selectionListener.onSelectionChanged(adapter.getSelectedItems());
		}
		
		videoListView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noNetworkView.setVisibility(View.GONE);
		noContentView.setVisibility(View.GONE);
		titleBar.getRightImageView().setEnabled(true);
		Log.d(TAG, "Show video list view complete!");
	}
	
	/**
	 * Uses adapter, so this needs showVideoList to have run; the title bar's guard on non-empty
	 * data follows from that.
	 */
	private void enterDeleteMode() {
		deleteMode = true;
		deleteNavigationView.setVisibility(View.VISIBLE);
		adapter.enterDeleteMode();
		titleBar.setVisibility(View.INVISIBLE);
		Log.i(TAG, "Switch to delete mode complete!");
	}
	
	/**
	 * The adapter keeps its old selection set; the next enterDeleteMode replaces it.
	 */
	private void exitDeleteMode() {
		deleteMode = false;	
		titleBar.setVisibility(View.VISIBLE);
		adapter.exitDeleteMode();
		deleteNavigationView.setVisibility(View.INVISIBLE);
		Log.i(TAG, "Switch to normal mode complete!");
	}	
	
	/**
	 * Reloads only when the value from getOttType differs from the stored networkState, so
	 * repeated messages with the same state cause no reload.
	 */
	private MilinkActivity.MessageCallback networkChangeListener = new MilinkActivity.MessageCallback() {
		@Override
		public void onMessage(String uid) {
			int curState = VideoUIUtils.getOttType(VideoHistoryActivity.this);
			if(curState != VideoHistoryActivity.this.networkState) {
				VideoHistoryActivity.this.networkState = curState;
				loadHistory();
			}
		}
	};
	/**
	 * Holds the last value from getOttType; it is passed to loadPlayHistory and compared by
	 * networkChangeListener.
	 */
	private int networkState = 0;
	
	/**
	 * Runs at most one load at a time. canLoadData is cleared here and set again only inside the
	 * UI-thread runnable, so a call made while a load is in progress is dropped, not queued.
	 */
	private void loadHistory() {
		if(canLoadData) {
			canLoadData = false;
			CurrentCiHelper.loadPlayHistory(this, new FavoriteListCallback(){
				@Override
				public void onResult(int errorCode,	JSONObject data) {
					UserPlayHistory rawHistoryData = null;
					boolean networkOk = true;
					// An errorCode of 1 parses the JSON from the callback. 2 reads the locally
					// stored history and marks the network as not OK. Any other code leaves the
					// history null, which gives an empty HistoryData.
					if(1 == errorCode) {
						rawHistoryData = UserPlayHistory.fromJson(data);
						Log.i(TAG, "Get history video data from server: " + rawHistoryData);
					} else if(2 == errorCode) {
						rawHistoryData = CurrentCiHelper.getLocalPlayHistory(VideoHistoryActivity.this);
						Log.i(TAG, "Get history video data from local: " + rawHistoryData);
						networkOk = false;
					}
					// Assigned on the callback's thread before the runnable runs; the runnable
					// reads the field, not a local copy.
					historyData = new HistoryData(rawHistoryData, networkOk);
					
					// The connectivity check is made here, so an empty result can show "no
					// content" when online and "no network" when offline.
					final boolean connected = hide();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!historyData.isEmpty()) {
								showVideoList();
								canLoadData = true;
							} else if (connected) {
								showNoContentView();
								canLoadData = true;
							} else {
								showNoNetworkView();
								canLoadData = true;
							}
						}
					});
				}
			}, networkState);
		} else {
			Log.e(TAG, "Give up current data load chance, waiting for last data load call return!");
		}
	}
	
	/**
	 * Entries are keyed by video id, so two selected entries with the same id send that id once,
	 * and the later entry replaces the earlier one in the map.
	 */
	private void deleteSelected() {
		Set<PlayHistoryEntry> selectedSet = adapter.getSelectedItems();
		final Map<Long, PlayHistoryEntry> entryMap = new HashMap<Long, UserPlayHistory.PlayHistoryEntry>();
		for (PlayHistoryEntry entry : selectedSet) {
			entryMap.put(entry.getVideo().getId(), entry);
		}
		// The ids are copied into a list because the map stays in use in the callback to find the
		// entries to remove.
		List<Long> ids = new ArrayList<Long>(entryMap.keySet());
		CurrentCiHelper.deletePlayHistory(this, ids, new DeleteCallback() {
			@Override
			public void onResult(boolean success, List<Long> deletedIds, List<Long> failedIds) {
				// A non-empty deletedIds counts as at least a partial success. The entries whose
				// ids are in failedIds are dropped from the map first, so only the deleted ones
				// leave the list.
				if (deletedIds != null && !deletedIds.isEmpty()) {
					// keep only the entries that were actually deleted
					for (Long id : failedIds) {
						entryMap.remove(id);
					}
					// Rebuilds the display rows from the remaining entries; the UI is then redrawn
					// on the UI thread.
					historyData.removeItems(entryMap.values());
					if (historyData.isEmpty()) {
						runOnUiThread(new Runnable() {
							public void run() {
								showNoContentView();
								exitDeleteMode();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								showVideoList();
							}
						});
					}
				} else {
					// If nothing was deleted while connected, the list and delete mode stay as
					// they are. Without a connection the no-network panel is shown and delete mode
					// ends.
					if (hide()) {
						Log.i(TAG, "Delete failed!");
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								showNoNetworkView();
								exitDeleteMode();
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * One list row: type 0 carries a section title String, and type 1 carries a PlayHistoryEntry
	 * array of one to three entries.
	 */
	public static class ListItem {
		public int type;
		public Object payload;
		
		public ListItem(int type, Object payload) {
			this.type = type;
			this.payload = payload;
		}
	}
	
	public static interface SelectionListener{
		void onSelectionChanged(Set<PlayHistoryEntry> selectedVideos);
	}
	
	/**
	 * Stored as the row view's tag. A title row fills titleHolder with a TitleHolder; a video row
	 * fills itemHolder with a VideoItemHolder array.
	 */
	public class ItemViewHolder {
		public Object titleHolder;
		public Object itemHolder;
	}
	
	/**
	 * Shows HistoryData's display rows. It keeps the selection for delete mode and opens a detail
	 * screen for a tapped entry in normal mode.
	 */
	public class VideoHistoryAdapter extends BaseAdapter {
		
		private List<ListItem> items;
		private Context context;
		private boolean inDeleteMode = false;
		private Set<PlayHistoryEntry> selectedItems;
		private SelectionListener selectionListener;

		private DisplayImageOptions imageOptions;
		private final int firstTopPadding;
		private final int middleTopPadding;
		private final int bottomPadding;
		private final int horizontalPadding;
		private final int verticalSpace;
		private final int lastBottomPadding;
		
		/**
		 * When true, entries that fail VideoItemHolder.hasSource are drawn masked and can't be
		 * opened.
		 */
		private boolean filterUnavailable = false;
		
		public VideoHistoryAdapter(Context context, boolean filterUnavailable, SelectionListener selectionListener, List<ListItem> items) {
			this.context = context;
			this.filterUnavailable = filterUnavailable;
			this.selectionListener = selectionListener;
			this.items = items;
			
			// Covers come from memory or disk cache, with the loading drawable shown while
			// loading, for an empty URL and on failure. The old image is cleared first, so a
			// recycled cell never shows a stale cover.
			this.imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnLoading(R.drawable.video_cover_loading)
					.showImageForEmptyUri(R.drawable.video_cover_loading)
					.showImageOnFail(R.drawable.video_cover_loading).cacheInMemory(true)
					.cacheOnDisk(true).build();
			
			// Dimension resources are read once as pixels, cut to int; getView then sets them as
			// row padding.
			firstTopPadding = (int)(context.getResources().getDimension(R.dimen.video_history_listview_title_item_first_top_padding));
			middleTopPadding = (int)(context.getResources().getDimension(R.dimen.video_history_listview_title_item_middle_top_padding));
			bottomPadding = (int)(context.getResources().getDimension(R.dimen.video_history_listview_title_item_bottom_padding));
			horizontalPadding = (int) (context.getResources().getDimension(R.dimen.listview_video_item_left_right_padding));
			verticalSpace = (int)(context.getResources().getDimension(R.dimen.listview_video_item_vertical_space));
			lastBottomPadding = (int)(context.getResources().getDimension(R.dimen.listview_video_item_last_bottom_padding));
		}
		
		/**
		 * Every entry into delete mode starts a new, empty selection set. getSelectedItems returns
		 * null until this has been called once.
		 */
		public void enterDeleteMode() {
			inDeleteMode = true;
			selectedItems = new HashSet<UserPlayHistory.PlayHistoryEntry>();
			notifyDataSetChanged();
		}
		
		public void exitDeleteMode() {
			inDeleteMode = false;
			notifyDataSetChanged();;
		}
		
		public Set<PlayHistoryEntry> getSelectedItems() {
			return selectedItems;
		}
		
		/**
		 * The row type doubles as the view type, so the list only ever recycles a title view for a
		 * title row and a video view for a video row.
		 */
		@Override
		public int getItemViewType(final int position) {
			return items.get(position).type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return items.size();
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
		 * Builds or reuses the row view, then binds it. Video rows fill up to three cells and set
		 * the checkbox and mask for the mode. Title rows set the text. The background and padding
		 * depend on where the row sits in the list.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            final ListItem item = items.get(position);

            if(null == convertView){
            	viewHolder = new ItemViewHolder();
            	
                if(1 == item.type){
                	convertView = VideoItemViews.createItemView(context, itemClickListener);
                	// createItemView's tag is the row's VideoItemHolder array; it is moved into
                	// ItemViewHolder so the cast below finds it on reuse.
                	viewHolder.itemHolder = convertView.getTag();
                	convertView.setTag(viewHolder);
                }else{
                	TitleHolder titleHolder = new TitleHolder();
                	convertView = View.inflate(context, R.layout.video_listview_title_item, null);
                	titleHolder.titleText = (TextView)(convertView.findViewById(R.id.title_textview));
                	viewHolder.titleHolder = titleHolder;
                	convertView.setTag(viewHolder);
                }          
            } else{
            	viewHolder = (ItemViewHolder)convertView.getTag();
            }
            
            if(1 == item.type){
                VideoItemHolder[] videoItemHolders =  (VideoItemViews.VideoItemHolder[]) viewHolder.itemHolder;
                PlayHistoryEntry[] historyEntries = (UserPlayHistory.PlayHistoryEntry[]) item.payload;
                // The loop runs over the row's cells, not its entries. A last row with one entry
                // fills cell 0 and hides cells 1 and 2.
                for(int i = 0; i < videoItemHolders.length; i++){
                    if(i < historyEntries.length){
                    	VideoInfo videoInfo = historyEntries[i].getVideo();
        				VideoItemViews.bindVideoItem(filterUnavailable, videoItemHolders[i], historyEntries[i]);
                    	
                    	// In delete mode the checkbox mirrors the selection set, and the mask is
                    	// on only for a selected entry that passes the source check. In normal
                    	// mode the mask just reflects the source check.
                    	if (inDeleteMode) {
                    		videoItemHolders[i].recentUpdateText.setVisibility(View.GONE);
                    		videoItemHolders[i].selectCheckBox.setVisibility(View.VISIBLE);
                    		boolean isSelected = selectedItems.contains(historyEntries[i]);
                    		boolean vaild = !filterUnavailable || VideoItemViews.VideoItemHolder.hasSource(historyEntries[i]);
                    		videoItemHolders[i].posterMask.setEnabled(vaild && isSelected);
                    		videoItemHolders[i].selectCheckBox.setChecked(isSelected);
                    	} else {
                    		videoItemHolders[i].recentUpdateText.setVisibility(View.GONE);	
                    		videoItemHolders[i].selectCheckBox.setVisibility(View.GONE);
                    		boolean valid = !filterUnavailable || VideoItemViews.VideoItemHolder.hasSource(historyEntries[i]);
                    		videoItemHolders[i].posterMask.setEnabled(valid);
                    	}
                    	// The entry is stored on the cell holder so the click listener can find it
                    	// without knowing the position.
                    	videoItemHolders[i].tag = historyEntries[i];
        				
        				videoItemHolders[i].nameText.setText(videoInfo.getName());           			    	
        			    ImageLoader.getInstance().displayImage(videoInfo.getPosterUrl(), videoItemHolders[i].posterImage, imageOptions, VideoItemViews.imageLoadingListener); 
        			    
        			    // Hidden cells are INVISIBLE rather than GONE, so they keep their space
        			    // and a short last row stays aligned with full rows.
        			    videoItemHolders[i].itemView.setVisibility(View.VISIBLE);
                    }else{
                        //hide empty cell
                    	videoItemHolders[i].itemView.setVisibility(View.INVISIBLE);
                    }
                }
                
                //set item background
                if(getCount() -1 == position) {
    				// The last row of the list gets the closing card background and the larger
    				// bottom padding; every other video row gets the middle background.
    				convertView.setBackgroundResource(R.drawable.card_break_3);
    				convertView.setPadding(horizontalPadding, 0, horizontalPadding, lastBottomPadding);
    			} else {
    				convertView.setBackgroundResource(R.drawable.card_break_2);
    				convertView.setPadding(horizontalPadding, 0, horizontalPadding, verticalSpace);
    			}   
            }else{
            	((TitleHolder)(viewHolder.titleHolder)).titleText.setText((String) item.payload);
            	
            	//set item background
        		if(0 == position) {
        			// Only the title at position 0 gets the top card background and the first-row
        			// top padding; later section titles use the middle background.
        			convertView.setBackgroundResource(R.drawable.card_break_1);
        			convertView.setPadding(0, firstTopPadding, 0, bottomPadding);
        		} else {
        			convertView.setBackgroundResource(R.drawable.card_break_2);
        			convertView.setPadding(0, middleTopPadding, 0, bottomPadding);
        		}
            }

			return convertView;
		}
		
		/**
		 * Expects the clicked view's tag to be a VideoItemHolder whose tag getView set to its
		 * PlayHistoryEntry.
		 */
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				VideoItemHolder holder = (VideoItemViews.VideoItemHolder) v.getTag();
				PlayHistoryEntry entry = (PlayHistoryEntry)holder.tag;
			    
				if(inDeleteMode) {
					// The checkbox state, not the set, decides the toggle, so the two must stay in
					// step; getView keeps them so by checking the box from the set.
					if(holder.selectCheckBox.isChecked()) {
						selectedItems.remove(entry);
						holder.selectCheckBox.setChecked(false);
					}
					else {
						selectedItems.add(entry);
						holder.selectCheckBox.setChecked(true);
					}
					
					// The mask is recomputed right away and redrawn, so the cell updates without a
					// full notifyDataSetChanged.
					boolean vaild = !filterUnavailable || VideoItemViews.VideoItemHolder.hasSource(entry);
					holder.posterMask.setEnabled(vaild && holder.selectCheckBox.isChecked());	
					holder.posterMask.invalidate();	
					
					if(selectionListener != null) {
						selectionListener.onSelectionChanged(selectedItems);
					} else {
						Log.i(TAG, "No SelectStateChengedListener registered");
					}
				} else {
					// In normal mode only entries that pass the source check open
					// VideoDetailActivity; the id, name and poster URL are passed as extras and
					// the open is reported as coming from the history column.
					if(!filterUnavailable || VideoItemViews.VideoItemHolder.hasSource(entry)) {
						Intent intent = new Intent(context, VideoDetailActivity.class);
						intent.putExtra("mediaID", entry.getVideo().getId());
						intent.putExtra("name", entry.getVideo().getName());
						intent.putExtra("poster", entry.getVideo().getPosterUrl());
						intent.putExtra("src", "history");
						context.startActivity(intent);
						
						AssistantStatistics.getAppVersion().reportVideoDetail(VideoColumn.HISTORY, entry.getVideo().getId() , entry.getVideo().getCategory(), getStatisticsSource());
					} else {
						Log.i(TAG, "No avaliable source!");
					}
				}
			}
		};
	}
	
	/**
	 * Sorts one history into three week buckets and flattens them into display rows. removeItems
	 * keeps the buckets and the rows in step.
	 */
	public class HistoryData {
		private List<PlayHistoryEntry> thisWeekItems = new ArrayList<UserPlayHistory.PlayHistoryEntry>();
		private List<PlayHistoryEntry> lastWeekItems = new ArrayList<UserPlayHistory.PlayHistoryEntry>();
		private List<PlayHistoryEntry> earlierItems = new ArrayList<UserPlayHistory.PlayHistoryEntry>();
		private ArrayList<ListItem> displayItems;
		private boolean networkConnected = true;
		
		/**
		 * A null history only logs; the empty buckets then give an empty display list, so isEmpty
		 * is true.
		 */
		public HistoryData(UserPlayHistory historyData, boolean networkConnected) {
			if (historyData == null) {
				Log.i(TAG, "No watch history data, init failed!");
			} else {
				Calendar now = Calendar.getInstance();
				int thisWeek = weekOf(now);
				// Last week is found by moving the calendar back one week. In the first week of a
				// year this lands in the previous week-year, which weekOf keeps apart.
				now.add(Calendar.WEEK_OF_YEAR, -1);
				int lastWeek = weekOf(now);
				int entryCount = historyData.getCount();
				for (int i = 0; i < entryCount; i++) {
					PlayHistoryEntry entry = historyData.getEntry(i);
					// Null entries are skipped. Any entry not in this week or last week goes to
					// the earlier bucket, and that includes dates in the future.
					if (entry != null) {
						int watchWeek = weekOf(entry.getDateCalendar());
						if (thisWeek == watchWeek) {
							thisWeekItems.add(entry);
						} else if (lastWeek == watchWeek) {
							lastWeekItems.add(entry);
						} else {
							earlierItems.add(entry);
						}
					}
				}
			}
			this.networkConnected = networkConnected;
			buildDisplayItems();
		}
		
		/** The week of the day, counted with its year, so that last year's weeks are not taken for this year's. */
		private int weekOf(Calendar day) {
			// A week-year Y with week 5 gives Y*100+5; weeks never go past 99, so the two parts
			// never overlap.
			return day.getWeekYear() * 100 + day.get(Calendar.WEEK_OF_YEAR);
		}
		
		/**
		 * Each non-empty bucket adds one title row and then ceil(size/3) video rows; an empty
		 * bucket adds nothing, so an empty history gives an empty list.
		 */
		private void buildDisplayItems() {
			int thisWeekItemsSize = thisWeekItems.size();
			int thisWeekItemCount = 0;
			if (thisWeekItemsSize != 0) {
				// With 7 entries, (7+2)/3+1 = 4 rows: the title, then rows of 3, 3 and 1.
				thisWeekItemCount = (thisWeekItemsSize + 2) / 3 + 1; 
			} 
			Log.i(TAG, "ThisWeekItemCount = " + thisWeekItemCount);
			
			int lastWeekItemsSize = lastWeekItems.size();
			int lastWeekItemCount = 0;
			if (lastWeekItemsSize != 0) {
				lastWeekItemCount = (lastWeekItemsSize + 2) / 3 + 1;
			} 
			Log.i(TAG, "LastWeekItemCount = " + lastWeekItemCount);
			
			int earliestItemsSize = earlierItems.size();
			int earliestItemCount = 0;
			if (earliestItemsSize != 0) {
				earliestItemCount = (earliestItemsSize + 2) / 3 + 1;
			} 
			Log.i(TAG, "EarliestItemCount = " + earliestItemCount);
			
			// The capacity is the exact row total; the list is rebuilt from scratch each call and
			// replaces the old one, which an existing adapter still holds.
			displayItems = new ArrayList<ListItem>(thisWeekItemCount + lastWeekItemCount + earliestItemCount);
			
			// Add this week items to list
			if (thisWeekItemCount != 0) {
				displayItems.add(new ListItem(0, "本周"));
				for (int i = 1; i < thisWeekItemCount; i++) {
					// For 7 entries, i runs 1 to 3; startIndex is 0, 3 and 6, and the group sizes
					// 7, 4 and 1 are capped to 3, 3 and 1.
					int startIndex = 3 * (i - 1);
					int itemGroupSize = thisWeekItemsSize - startIndex;
					if (itemGroupSize >= 3) {
						itemGroupSize = 3;
					}
					PlayHistoryEntry[] data = new PlayHistoryEntry[itemGroupSize];
					for (int j = 0; j < itemGroupSize; j++) {
						PlayHistoryEntry entry = (PlayHistoryEntry) thisWeekItems.get(startIndex + j);
						data[j] = entry;
					}
					displayItems.add(new ListItem(1, data));
				}
			}
			
			// Add last week items to list
			if (lastWeekItemCount != 0) {
				displayItems.add(new ListItem(0, "上周"));
				for (int i = 1; i < lastWeekItemCount; i++) {
					int startIndex = 3 * (i - 1);
					int itemGroupSize = lastWeekItemsSize - startIndex;
					if (itemGroupSize >= 3) {
						itemGroupSize = 3;
					}
					PlayHistoryEntry[] data = new PlayHistoryEntry[itemGroupSize];
					for (int j = 0; j < itemGroupSize; j++) {
						PlayHistoryEntry entry = (PlayHistoryEntry) lastWeekItems.get(startIndex + j);
						data[j] = entry;
					}
					displayItems.add(new ListItem(1, data));
				}
			}
			
			// Add earliest items to list
			if (earliestItemCount != 0) {
				displayItems.add(new ListItem(0, "早前"));
				for (int i = 1; i < earliestItemCount; i++) {
					int startIndex = 3 * (i - 1);
					int itemGroupSize = earliestItemsSize - startIndex;
					if (itemGroupSize >= 3) {
						itemGroupSize = 3;
					}
					PlayHistoryEntry[] data = new PlayHistoryEntry[itemGroupSize];
					for (int j = 0; j < itemGroupSize; j++) {
						PlayHistoryEntry entry = (PlayHistoryEntry) earlierItems.get(startIndex + j);
						data[j] = entry;
					}
					displayItems.add(new ListItem(1, data));
				}
			}
		}
		
		/**
		 * True also before any build; the activity uses it to choose between the list and the
		 * empty panels.
		 */
		public boolean isEmpty() {
			return displayItems == null || displayItems.size() == 0;
		}
		
		public boolean isNetworkConnected() {
			return networkConnected;
		}
		
		public List<ListItem> getDisplayItems() {
			return displayItems;
		}
		
		/**
		 * Entries are matched by the entry's equals, then the rows are rebuilt. The adapter is
		 * only refreshed when showVideoList makes a new one.
		 */
		public void removeItems(Collection<PlayHistoryEntry> deletedEntries) {
			thisWeekItems.removeAll(deletedEntries);
			lastWeekItems.removeAll(deletedEntries);
			earlierItems.removeAll(deletedEntries);
			buildDisplayItems();
		}
	}

	@Override
	protected String getActivityName() {
		return "VideoHistoryActivity";
	}

	/**
	 * Returns true only when the system reports an active network that is connected; a null
	 * NetworkInfo counts as offline.
	 */
	public boolean hide() {
		ConnectivityManager cm = (ConnectivityManager)(getSystemService(CONNECTIVITY_SERVICE));
		NetworkInfo net = cm.getActiveNetworkInfo();
		return net != null && net.isConnected();
	}
}
