/*
 * Shows the user's favorite videos from a server, three to a row, and lets the user select and
 * delete them. onResume shows the loading view and calls loadFavorites. Its callback builds a
 * newest-first list, then on the UI thread either finishes the activity or shows one of four
 * views: loading, no network, no content, or the list. The loading flag lets only one request run
 * at a time. deleteMode swaps the title bar for a delete bar and puts FavoriteAdapter into select
 * mode, and deleteSelectedFavorites reads that mode's selection set. A message callback reloads
 * when the OTT type changes.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ScrollListView;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoItemViews.VideoItemHolder;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.SavedSetRecord;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class VideoFavoriteActivity extends VideoMilinkActivity2 {

	private View loadingView;

	private View noNetworkView;

	private View noContentView;

	private ScrollListView videoListView;

	private View deleteNavigationView;

	private RCTitleBarV3 titleBar;

	private FavoriteAdapter adapter;

	private SelectionListener selectionListener;

	/**
	 * Set by enterDeleteMode and cleared by exitDeleteMode. While it is true, onResume does not
	 * reload and the back key leaves delete mode instead of the page.
	 */
	private volatile boolean deleteMode = false;

	/**
	 * A permit rather than a busy flag: true means a new load may start. loadFavorites clears it,
	 * and each UI-thread branch of the callback sets it again, except the branch that finishes the
	 * activity.
	 */
	private volatile boolean loading = true;

	/**
	 * Null until the first load returns. Each load replaces it with a fresh list, and a successful
	 * delete trims it in place. The adapter copies it, so changes show only once showVideoList
	 * builds a new adapter.
	 */
	private ArrayList<SavedSetRecord> favorites;

	/**
	 * Last result of VideoUIUtils.getOttType. It is sent with the favorite-list request and
	 * compared in networkListener to detect a change.
	 */
	private int networkType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(getActivityName(), "==================== onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_favorite_activity);

		AssistantStatistics.getAppVersion().reportMyFavorite(super.getStatisticsSource());
		
		setMessageCallback(networkListener);

		// Every view must be found here before onResume calls showLoadingView.
		// initDeleteNavigation also sets up titleBar and selectionListener, which the show methods
		// and the adapter use later.
		initDeleteNavigation();
		initLoadingView();
		initNoNetworkView();
		initNoContentView();
		initVideoList();

		Log.d(getActivityName(), "==================== onCreate done");
	}

	@Override
	protected void onResume() {
		Log.d(getActivityName(), "==================== onResume");
		AssistantStatistics.getAppVersion().startActivityStat(this, this.getClass().getSimpleName());
		super.onResume();
		// Skipped in delete mode so that coming back to the page keeps the current selection; a
		// reload would build a new adapter whose select mode starts empty.
		if (!deleteMode) {
			showLoadingView();
			// Refreshed before each load so the request carries the current type and
			// networkListener compares against it.
			this.networkType = VideoUIUtils.getOttType(this);
			loadFavorites();
		}
		Log.d(getActivityName(), "==================== onResume done");
	}

	@Override
	protected void onPause() {
		AssistantStatistics.getAppVersion().getAccountName();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// In delete mode, back only leaves delete mode; the key is consumed and the page stays
		// open.
		if (KeyEvent.KEYCODE_BACK == keyCode && deleteMode) {
			exitDeleteMode();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initDeleteNavigation() {
		deleteNavigationView = findViewById(R.id.delete_navigation_view);

		Button cancle = (Button) deleteNavigationView.findViewById(R.id.delete_navigation_view_cancle_button);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDeleteMode();
			}
		});

		final Button delete = (Button) deleteNavigationView.findViewById(R.id.delete_navigation_view_delete_button);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// deleteSelectedFavorites copies the selection into its own map before it returns,
				// so leaving delete mode right away does not change what gets deleted.
				deleteSelectedFavorites();
				exitDeleteMode();
			}
		});

		final TextView selectedCountView = (TextView) findViewById(R.id.delete_navigation_view_selected_textview);
		// Keeps the delete bar in step with the selection. An empty set shows the fixed prompt and
		// greys out a disabled delete button. A non-empty set shows the count and enables the
		// button with white text.
		selectionListener = new SelectionListener() {

			@Override
			public void onSelectionChanged(Set<SavedSetRecord> selectedItems) {
				if (selectedItems.isEmpty()) {
					selectedCountView.setText("选择");

					delete.setEnabled(false);
					delete.setTextColor(Color.parseColor("#666666"));
				} else {
					selectedCountView.setText(String.format("已选择%d项", selectedItems.size()));

					delete.setEnabled(true);
					delete.setTextColor(Color.parseColor("#FFFFFF"));
				}
			}
		};

		titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
		titleBar.setLeftTitleTextViewVisible(true);
		titleBar.setLeftTitle(getResources().getString(R.string.video_favorite_page_title));
		titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
		titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleBar.setRightImageViewResId(R.drawable.title_bar_icon_delete_selector);
		titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete mode opens only when favorites exist. The bar is reset to its
				// empty-selection state by hand here, because enterSelectMode starts a new empty
				// set without calling the listener.
				if (null == favorites || 0 == favorites.size()) {
					Log.i(getActivityName(), "No video favorite data");
				} else {
					delete.setEnabled(false);
					delete.setTextColor(Color.parseColor("#666666"));
					selectedCountView.setText("选择");
					enterDeleteMode();
				}
			}
		});

		// Puts both bars above the list and the state views so they stay on top.
		deleteNavigationView.bringToFront();
		titleBar.bringToFront();
	}

	private void initLoadingView() {
		loadingView = findViewById(R.id.on_loading_view);
		// The included state layout has its own title bar, which is hidden so only the activity's
		// bar shows.
		loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
		ImageView loadingImage = (ImageView) loadingView.findViewById(R.id.loading_imageview);
		// The cast needs the image's drawable to be an AnimationDrawable. It is started once here
		// and keeps running while the loading view is shown.
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getDrawable();
		animationDrawable.start();
		Log.i(getActivityName(), "Init on loading view complete!");
	}

	private void initNoNetworkView() {
		noNetworkView = findViewById(R.id.no_network_view);
		noNetworkView.findViewById(R.id.titlebar).setVisibility(View.GONE);
		noNetworkView.findViewById(R.id.no_active_network_retry_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry goes through the same guard as any load, so it is ignored while a request
				// is still pending.
				showLoadingView();
				loadFavorites();
			}
		});

		Log.i(getActivityName(), "Init no network view complete!");
	}

	private void initNoContentView() {
		noContentView = findViewById(R.id.no_content_view);
		Log.i(getActivityName(), "Init no content view complete!");
	}

	private void initVideoList() {
		videoListView = (ScrollListView) findViewById(R.id.video_listview);
		videoListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		Log.i(getActivityName(), "Init video list view complete!");
	}

	/**
	 * Each show method makes one view visible and hides the other three. Only showVideoList
	 * enables the delete icon.
	 */
	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		noNetworkView.setVisibility(View.GONE);
		noContentView.setVisibility(View.GONE);
		videoListView.setVisibility(View.GONE);

		titleBar.getRightImageView().setEnabled(false);
		Log.d(getActivityName(), "Show on loading view complete!");
	}

	private void showNoNetworkView() {
		noNetworkView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noContentView.setVisibility(View.GONE);
		videoListView.setVisibility(View.GONE);

		titleBar.getRightImageView().setEnabled(false);
		Log.d(getActivityName(), "Show no network view complete!");
	}

	private void showNoContentView() {
		noContentView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noNetworkView.setVisibility(View.GONE);
		videoListView.setVisibility(View.GONE);

		titleBar.getRightImageView().setEnabled(false);
		Log.d(getActivityName(), "Show no content view complete!");
	}

	private void showVideoList() {
		// The two true flags pause image loading during both scroll and fling.
		videoListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		videoListView.setOnSwipeScrollListener(new ConnectingStateListener(this));
		// A new adapter is built from favorites each time. In delete mode it goes straight back
		// into select mode, which starts empty, and the listener is told so the count and delete
		// button reset.
		adapter = new FavoriteAdapter(VideoFavoriteActivity.this, favorites, selectionListener);
		videoListView.setAdapter(adapter);
		if (deleteMode) {
			adapter.enterSelectMode();
			selectionListener.onSelectionChanged(adapter.getSelectedItems());
		}
		videoListView.setVisibility(View.VISIBLE);

		loadingView.setVisibility(View.GONE);
		noNetworkView.setVisibility(View.GONE);
		noContentView.setVisibility(View.GONE);

		titleBar.getRightImageView().setEnabled(true);
		Log.d(getActivityName(), "Show video list view complete!");
	}

	private void enterDeleteMode() {
		deleteMode = true;
		deleteNavigationView.setVisibility(View.VISIBLE);
		// Needs adapter to have been created by showVideoList.
		adapter.enterSelectMode();
		titleBar.setVisibility(View.INVISIBLE);
		Log.i(getActivityName(), "Switch to delete mode complete!");
	}

	private void exitDeleteMode() {
		deleteMode = false;
		titleBar.setVisibility(View.VISIBLE);
		// Only clears the mode; the old selected set stays in the adapter until the next
		// enterSelectMode.
		adapter.exitSelectMode();
		deleteNavigationView.setVisibility(View.INVISIBLE);

		Log.i(getActivityName(), "Switch to normal mode complete!");
	}

	private void loadFavorites() {
		if (this.loading == true) {
			this.loading = false;
			// The callback may run off the UI thread, so the view changes below are posted with
			// runOnUiThread.
			CurrentCiHelper.loadFavoriteList(this, new CurrentCiHelper.FavoriteListCallback() {

				@Override
				public void onResult(final int status, JSONObject result) {
					List<SavedSetRecord> favoriteData = null;
					// Status 1 means the server returned data
					if (1 == status) {
						favoriteData = CurrentCiHelper.parseFavoriteList(result);
						Log.d(getActivityName(), "Get video favorite data from server: " + favoriteData);
					}
					// Null records are dropped. If parsing gave nothing or the status was not 1,
					// the list stays empty.
					favorites = new ArrayList<SavedSetRecord>();
					if (favoriteData != null) {
						for (SavedSetRecord fav : favoriteData) {
							if (fav == null) {
								continue;
							}
							favorites.add(fav);
						}
						Collections.sort(favorites, new Comparator<SavedSetRecord>() {

							@Override
							public int compare(SavedSetRecord arg0, SavedSetRecord arg1) {
								return this.compareRecords(arg0, arg1);
							}

							// Newest records first
							public int compareRecords(SavedSetRecord record1, SavedSetRecord record2) {
								// Descending by timestamp: records at 100, 300 and 200 end up in
								// the order 300, 200, 100.
								return Long.compare(record2.getTimestamp(), record1.getTimestamp());
							}
						});
					}

					// Connectivity is read on the callback thread and captured for the posted
					// runnable.
					final boolean isNetworkConnected = isNetworkConnected();
					VideoFavoriteActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Status 2, or status 3 while connected, closes the page
							if (2 == status || (isNetworkConnected && (3 == status))) {
								VideoFavoriteActivity.this.finish();
							} else {
								// Any records show the list. With none, connected means no content
								// and offline means no network. Example: status 3 while offline
								// with no records skips finishing and shows the no-network view.
								if (favorites.size() > 0) {
									showVideoList();
									VideoFavoriteActivity.this.loading = true;
								} else {
									if (isNetworkConnected) {
										showNoContentView();
										VideoFavoriteActivity.this.loading = true;
									} else {
										showNoNetworkView();
										VideoFavoriteActivity.this.loading = true;
									}
								}
							}
					}});
				}
			}, networkType);
		} else {
			// The call is dropped, not queued, so a reload asked for during a pending request
			// never runs.
			Log.e(getActivityName(), "Give up current data load chance, waiting for last data load call return!");
		}

	}

	private void deleteSelectedFavorites() {
		final Set<SavedSetRecord> selectedData = adapter.getSelectedItems();
		// Keyed by video id, so two selected records of the same video become one entry (the last
		// one wins), and the request carries each id once.
		final Map<Object, SavedSetRecord> selectedMap = new HashMap<Object, SavedSetRecord>();
		for (SavedSetRecord sr : selectedData) {
			selectedMap.put(sr.getVideo().getId(), sr);
		}
		CurrentCiHelper.deleteFavorites(VideoFavoriteActivity.this, new ArrayList(selectedMap.keySet()), new CurrentCiHelper.DeleteCallback() {

			@Override
			public void onResult(boolean isAllSuccess, List<Long> successIds, List<Long> failIds) {
				// Any success counts as a partial result. Failed ids are taken out of the map and
				// only the rest are removed from favorites. Example: with ids 5 and 7 selected and
				// 7 failing, only the record for 5 goes.
				if (null != successIds && !successIds.isEmpty()) {
					for (Long id : failIds) {
						selectedMap.remove(id);
					}
					favorites.removeAll(selectedMap.values());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// If nothing is left, the empty state replaces the list and delete
							// mode is left. Otherwise showVideoList rebuilds the adapter from the
							// trimmed list.
							if (favorites.isEmpty()) {
								showNoContentView();
								exitDeleteMode();
							} else {
								showVideoList();
							}

						}
					});

				} else {
					// With no success at all, nothing changes while connected; offline, the page
					// moves to the no-network view and leaves delete mode.
					if (isNetworkConnected()) {
						Log.i(getActivityName(), "Delete failed!");
					} else {
						runOnUiThread(new Runnable() {

							@Override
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

	@Override
	protected String getActivityName() {
		return "VideoFavoriteActivity";
	}

	/**
	 * Lays out records three per row. items is a private copy of the list it was given.
	 * selectedItems is null until the first enterSelectMode and is a new set each time select mode
	 * starts.
	 */
	public class FavoriteAdapter extends BaseAdapter {

		private ArrayList<SavedSetRecord> items;

		private Set<SavedSetRecord> selectedItems;

		private Context context;

		private DisplayImageOptions imageOptions;

		private SelectionListener selectionListener;

		private volatile boolean selectMode = false;

		private final int horizontalPadding;

		private final int firstTopPadding;

		private final int verticalSpacing;

		private final int lastBottomPadding;

		public FavoriteAdapter(Context context, ArrayList<SavedSetRecord> items, SelectionListener selectionListener) {
			this.context = context;
			this.items = new ArrayList<SavedSetRecord>(items);
			this.selectionListener = selectionListener;

			// One placeholder covers loading, empty URL and failure. Images are cached in memory
			// and on disk, and recycled views are cleared before a new load.
			imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnLoading(R.drawable.video_cover_loading)
					.showImageForEmptyUri(R.drawable.video_cover_loading).showImageOnFail(R.drawable.video_cover_loading).cacheInMemory(true).cacheOnDisk(true).build();
			// getDimension returns pixels as a float; the cast truncates them.
			horizontalPadding = (int) context.getResources().getDimension(R.dimen.listview_video_item_left_right_padding);
			firstTopPadding = (int) context.getResources().getDimension(R.dimen.listview_video_item_first_top_padding);
			verticalSpacing = (int) context.getResources().getDimension(R.dimen.listview_video_item_vertical_space);
			lastBottomPadding = (int) context.getResources().getDimension(R.dimen.listview_video_item_last_bottom_padding);
		}

		public void enterSelectMode() {
			selectMode = true;
			selectedItems = new HashSet<SavedSetRecord>();
			this.notifyDataSetChanged();
		}

		public void exitSelectMode() {
			selectMode = false;
			this.notifyDataSetChanged();
		}

		public Set<SavedSetRecord> getSelectedItems() {
			return this.selectedItems;
		}

		/**
		 * The clicked view's tag is a VideoItemHolder whose tag is the record bound in getView. In
		 * select mode the checkbox toggles the record's membership. The poster mask is enabled
		 * only for a checked record that has a source. Outside select mode it opens
		 * VideoDetailActivity, again only when the video has a source.
		 */
		final View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoItemHolder holder = (VideoItemHolder) v.getTag();
				SavedSetRecord item = (SavedSetRecord) holder.tag;
				if (selectMode) {
					if (holder.selectCheckBox.isChecked()) {
						selectedItems.remove(item);
						holder.selectCheckBox.setChecked(false);
					} else {
						selectedItems.add(item);
						holder.selectCheckBox.setChecked(true);
					}
					boolean havePermission = holder.selectCheckBox.isChecked() && VideoItemHolder.hasSource(item.getVideo());
					holder.posterMask.setEnabled(havePermission);
					holder.posterMask.invalidate();
					if (selectionListener != null) {
						selectionListener.onSelectionChanged(selectedItems);
					} else {
						Log.i(getActivityName(), "No SelectStateChangedListener registered");
					}
				} else {
					if (VideoItemHolder.hasSource(item.getVideo())) {
						Intent intent = new Intent(context, VideoDetailActivity.class);
						intent.putExtra("mediaID", item.getVideo().getId());
						intent.putExtra("name", item.getVideo().getName());
						intent.putExtra("poster", item.getVideo().getPosterUrl());
						intent.putExtra("src", "favorite");
						context.startActivity(intent);
						
				        AssistantStatistics.getAppVersion().reportVideoDetail(AssistantStatistics.VideoColumn.FAVOURITE, item.getVideo().getId(), item.getVideo().getCategory(), getStatisticsSource());
					} else {
						Log.i(getActivityName(), "No avaliable source!");
					}
				}
			}
		};

		// Each row shows up to three videos
		@Override
		public int getCount() {
			// Rounds up: 7 records give (7+2)/3 = 3 rows, 6 give 2, and 0 give 0.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row view's tag is an array of three holders, one per slot.
			VideoItemHolder holders[];
			if (convertView == null) {
				convertView = VideoItemViews.createItemView(context, itemClickListener);
				holders = (VideoItemHolder[]) convertView.getTag();
			} else {
				holders = (VideoItemHolder[]) convertView.getTag();
			}
			int size = items.size();
			for (int i = 0; i < 3; ++i) {
				// Slot i of row position shows record position*3+i. Slots past the end are made
				// INVISIBLE rather than GONE, so they keep their space and a short last row stays
				// aligned.
				int idx = position * 3 + i;
				if (idx < size) {
					SavedSetRecord record = items.get(idx);
					holders[i].tag = record;
					VideoItemViews.bindVideoItem(true, holders[i], record.getVideo());
					if (selectMode) {
						holders[i].recentUpdateText.setVisibility(View.GONE);
						holders[i].selectCheckBox.setVisibility(View.VISIBLE);

						boolean isSelected = selectedItems.contains(record);
						holders[i].posterMask.setEnabled(isSelected && VideoItemHolder.hasSource(record.getVideo()));
						holders[i].selectCheckBox.setChecked(isSelected);
					} else {
						// Unsaved episodes: 20 sets with 17 saved gives 3. The badge shows only
						// for the one fixed category label and only when the count is positive.
						int ct = record.getVideo().getSetCount() - record.getSavedSet();
						holders[i].recentUpdateText.setText(String.valueOf(ct));
						if (record.getVideo().getCategory() != null && record.getVideo().getCategory().equals("电视剧") && ct > 0) {
							holders[i].recentUpdateText.setVisibility(View.VISIBLE);
						} else {
							holders[i].recentUpdateText.setVisibility(View.GONE);
						}
						holders[i].selectCheckBox.setVisibility(View.GONE);
						holders[i].posterMask.setEnabled(VideoItemHolder.hasSource(record.getVideo()));
					}

					holders[i].nameText.setText(record.getVideo().getName());
					ImageLoader.getInstance().displayImage(record.getVideo().getPosterUrl(), holders[i].posterImage, imageOptions, VideoItemViews.imageLoadingListener);

					holders[i].itemView.setVisibility(View.VISIBLE);
				} else {
					holders[i].itemView.setVisibility(View.INVISIBLE);
				}
			}

			// Rows are drawn as pieces of one card. A single row gets the whole card. Otherwise
			// the first row gets top padding, the last gets bottom padding, and middle rows get
			// spacing. Example: with three rows, positions 0, 1 and 2 get break_1, break_2 and
			// break_3.
			int allCount = getCount();
			if (1 == allCount) {
				convertView.setBackgroundResource(R.drawable.card);
				convertView.setPadding(horizontalPadding, firstTopPadding, horizontalPadding, lastBottomPadding);
			} else if (position == 0) {
				convertView.setBackgroundResource(R.drawable.card_break_1);
				convertView.setPadding(horizontalPadding, firstTopPadding, horizontalPadding, verticalSpacing);
			} else if (allCount - 1 == position) {
				convertView.setBackgroundResource(R.drawable.card_break_3);
				convertView.setPadding(horizontalPadding, 0, horizontalPadding, lastBottomPadding);
			} else {
				convertView.setBackgroundResource(R.drawable.card_break_2);
				convertView.setPadding(horizontalPadding, 0, horizontalPadding, verticalSpacing);
			}

			return convertView;
		}
	}

	/**
	 * Reloads only when the OTT type has changed, and the reload goes through loadFavorites'
	 * guard. The loading view is not shown first.
	 */
	private MilinkActivity.MessageCallback networkListener = new MilinkActivity.MessageCallback() {

		@Override
		public void onMessage(String msg) {
			int newNetworkType = VideoUIUtils.getOttType(VideoFavoriteActivity.this);
			if (newNetworkType != networkType) {
				networkType = newNetworkType;
				loadFavorites();
			}
		}
	};

	/**
	 * Receives the adapter's live selection set, not a copy.
	 */
	public interface SelectionListener {

		public void onSelectionChanged(Set<SavedSetRecord> selectedItems);
	}

	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (null != networkInfo && networkInfo.isConnected()) ? true : false;
	}

}
