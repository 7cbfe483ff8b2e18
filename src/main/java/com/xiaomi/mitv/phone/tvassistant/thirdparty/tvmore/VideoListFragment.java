/*
 * Shows one category of videos as a paged list with load-more, switching between loading,
 * no-network, no-content and list views. onCreateView reads the category from the fragment
 * arguments and calls reloadVideoList, which resets pageNumber to 1 and starts a PageLoadTask.
 * Each task fetches one page through TvMoreRequest.getProgramVideos in the background, and
 * handleResult then picks the view to show, fills the adapter and advances pageNumber. Scrolling
 * to the end starts the next page through the list's load-more listener. Tapping an item of type
 * "1" launches or offers to install the playing app, and type "4" opens a subject screen.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.adapter.VideoListAdapter;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoShortcut;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;

public class VideoListFragment extends Fragment {

	private ListViewEx listView = null;
	private AssistantLoadingView loadingView = null;
	private VideoListAdapter adapter = null;
	/**
	 * One-based number of the next page to request; reset to 1 on reload and incremented only
	 * after the matching page is applied.
	 */
	private int pageNumber = 1;
    private String categoryId;
    private String categoryType;
    private String categoryName;
	private View loadingPage;
	private View noNetworkPage;
	private View noContentPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("TVMoreVideoListFragment", "onCreateView");
		View root = inflater.inflate(R.layout.video_category_list_fragment, container, false);
		// All four views must be looked up before showLoadingPage, since every show method touches
		// each of them, listView included.
		initLoadingPage(root);
		initNoNetworkPage(root);
		initNoContentPage(root);
		initVideoList(getActivity(),root);
		showLoadingPage();
        Bundle data = this.getArguments();
        if (data != null) {
            categoryId = data.getString("categoryId");
            categoryType = data.getString("categoryType");
            categoryName = data.getString("categoryName");
        }
        // Without a category id no request is made and the empty-content view stays shown.
        if (categoryId == null || categoryId.length() == 0) {
        	showNoContentPage();
        } else {
            Log.d("TVMoreVideoListFragment", "mCategoryID = " + categoryId);
            reloadVideoList();
        }
        return root;
	}


    @Override
    public void onResume() {
    	Log.d("TVMoreVideoListFragment", "onResume");
    	super.onResume();

    }
    
    
    @Override
    public void onPause() {
    	Log.d("TVMoreVideoListFragment", "onPause");
    	super.onPause();

    }
    

	private void initLoadingPage(View parent){
		loadingPage = parent.findViewById(R.id.on_loading_page);
		View titleBar = loadingPage.findViewById(R.id.titlebar);
		titleBar.setVisibility(View.GONE);
		ImageView loadingImageView = (ImageView) loadingPage.findViewById(R.id.loading_imageview);
		// The ImageView's drawable is cast to AnimationDrawable, so the layout must supply an
		// animation there or this throws ClassCastException.
		AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImageView.getDrawable();
		loadingAnimation.start();
	}
    private void initNoNetworkPage(View parent) {
    	noNetworkPage = parent.findViewById(R.id.no_network_page);
    	View titleBar = noNetworkPage.findViewById(R.id.titlebar);
    	titleBar.setVisibility(View.GONE);
    	View noActiveNetworkButton = noNetworkPage.findViewById(R.id.no_active_network_retry_button);
    	noActiveNetworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry reloads from page 1 only when a network is connected; otherwise it just
				// logs and the no-network view stays.
				if(isNetworkAvailable()){
					reloadVideoList();
				}
				else{
					Log.i("TVMoreVideoListFragment", "No active network, retry failed!");
				}
			}
		});
    }
    private void initNoContentPage(View parent){
    	noContentPage = parent.findViewById(R.id.no_content_page);
    }
    private void showLoadingPage(){
		// Each show method makes exactly one of the four views visible and hides the other three.
		loadingPage.setVisibility(View.VISIBLE);
        noNetworkPage.setVisibility(View.GONE);
		noContentPage.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		Log.i("TVMoreVideoListFragment", "Show on loading view complete");
    }
    private void showNoNetworkPage(){
    	noNetworkPage.setVisibility(View.VISIBLE);
    	loadingPage.setVisibility(View.GONE);
    	noContentPage.setVisibility(View.GONE);
    	listView.setVisibility(View.GONE);
		Log.i("TVMoreVideoListFragment", "Show no network view complete");
    }
    private void showNoContentPage(){
		noContentPage.setVisibility(View.VISIBLE);
		loadingPage.setVisibility(View.GONE);
		noNetworkPage.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		Log.i("TVMoreVideoListFragment", "Show no content view complete");
    }
    private void showVideoList(){
		loadingPage.setVisibility(View.GONE);
		noNetworkPage.setVisibility(View.GONE);
		noContentPage.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
    }
	
	private void initVideoList(Context context, View parent) {
		listView = (ListViewEx) parent.findViewById(R.id.video_categrory_activity_video_view);
		adapter = new VideoListAdapter(context);
		adapter.setItemClickListener(new ItemClickListener());
		listView.setCanLoadMore(true);
		listView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {
			@Override
			public boolean onLoadMore(ListView parent) {
				Log.i("TVMoreVideoListFragment", "onLoadMore");
				// Returning false after starting the task; the task itself later calls
				// setLoadMorePhaseFinished(true) when its result arrives.
				loadNextPage();
				return false;
			}
		});
		
		listView.setVerticalScrollBarEnabled(false);
		
		// The phase is set to unfinished when loadNextPage starts a task and back to finished in
		// handleResult.
		listView.setLoadMorePhaseFinished(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			private int lastVisibleItem = -1;
			private int scrollState = SCROLL_STATE_IDLE;
			// With the Universal Image Loader arguments false, true, image loading pauses only
			// while the list flings, not during a slow scroll.
			private AbsListView.OnScrollListener pauseOnScrollListener = new PauseOnScrollListener(
					ImageLoader.getInstance(), false, true);

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				pauseOnScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		loadingView = new AssistantLoadingView(getActivity());
		loadingView.setHitText(getString(R.string.loading));
		loadingView.setLoadingDrawableResId(R.drawable.loading_anim);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
		loadingView.setLayoutParams(layoutParams);
		listView.setLoadMoreView(loadingView);
		
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		listView.setAdapter(adapter);
	}
	
	class ItemClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
	    	// When the hosting activity tracks a device connection and none is connected, the tap
	    	// only shows its bottom bar.
	    	if (getActivity() instanceof CheckConnectingMilinkActivity && !((CheckConnectingMilinkActivity) getActivity()).isDeviceConnected()) {
				((CheckConnectingMilinkActivity) getActivity()).showBottomFloatingBar();
	    	} else {
	    		// The view's tag must hold a VideoShortcut; a missing tag makes the log line below
	    		// throw.
	    		VideoShortcut info = (VideoShortcut)v.getTag();
				Log.d("TVMoreVideoListFragment", "name = " + info.getName() + "info.getType() = " + info.getType());
				if(info.getType().equals("1")){
					// Type "1" does nothing unless the host is a MilinkActivity; types other than
					// "1" and "4" are ignored.
					if (getActivity() instanceof MilinkActivity) {
						
						// When the app for the video's source is missing, a toast asks to install
						// it and an install dialog opens for that source.
						if(ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils.getSourcePackage(info.getSrc()))){
							VideoUtils.launchThirdPartyApp((MilinkActivity)getActivity(), info.getStrId(), info.getSrc(), info.getName(), info.getCategory());
						}else{
							Toast.makeText(getActivity(), "您需要先安装电视猫才能播放此片", Toast.LENGTH_SHORT).show();
							new AppInstallDialog(getActivity(), info.getSrc()).show();
						}
					}
				}else if(info.getType().equals("4")){
					// Type "4" opens the subject screen, passing the item's name and string id as
					// extras.
					Intent intent = new Intent(getActivity(), TVMoreSubjectActivity.class);
					intent.putExtra("subjectName", info.getName());
					intent.putExtra("subjectId", info.getStrId());
					startActivity(intent);
				}
	    	}
		}
		
	}
	class PageLoadTask extends AsyncTask<Void, Void, ArrayList<VideoInfo>>{
		
		/**
		 * Page this task requests, fixed at construction so handleResult can compare it with
		 * pageNumber.
		 */
		private int page;
		private int loadedCount = 0;
		
		public PageLoadTask(int _page){
			Log.d("TVMoreVideoListFragment", "page = " + _page);
			page = _page;
		}

		@Override
		protected ArrayList<VideoInfo> doInBackground(Void... params) {
			return loadPage();
		}

		@Override
		protected void onPostExecute(ArrayList<VideoInfo> result) {
			handleResult(result);
		}
		
		protected ArrayList loadPage(Void...params){
			// categoryName is passed as the content type and categoryId as the code, and
			// categoryType becomes the type parameter.
			return TvMoreRequest.getProgramVideos(getActivity(), categoryName, categoryId, page, categoryType);
		}
		
		protected void handleResult(ArrayList<VideoInfo> result){
			super.onPostExecute(result);
			listView.setLoadMorePhaseFinished(true);
			// An empty first page shows no content or no network, depending on connectivity; for
			// later pages the list stays and load-more is left enabled, so reaching the end
			// retries the same page.
			if(result == null || result.size() == 0){
				if(page == 1){
					if(isNetworkAvailable()){
						showNoContentPage();
					}
					else{
						showNoNetworkPage();
					}
				}
				return;
			}
			else{
				showVideoList();				
			}
			// Results for a page other than pageNumber are dropped; for example, a page-3 task
			// still running when reloadVideoList resets pageNumber to 1 is ignored.
			if(page == pageNumber){
				// Thirty items, the page size in the request, suggests more pages may exist; a
				// shorter page such as 12 items turns load-more off.
				if(result.size() == 30){
					listView.setCanLoadMore(true);
				}
				else{
					listView.setCanLoadMore(false);
				}
				// Page 1 replaces the adapter data, so a reload discards earlier pages, while
				// later pages are appended.
				if(page == 1){
					adapter.setData(result);
				}
				else{
					adapter.appendData(result);
				}
				pageNumber++;
			}
		}
	 }
	
    private boolean isNetworkAvailable() {  
        // True only when an active network exists and reports itself connected.
        ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = connectivity.getActiveNetworkInfo();  
        // 当前网络是连接的  
        return info != null && info.isConnected();  
    }  
	
	private void loadNextPage(){
		// Nothing starts once a short page has turned load-more off, until reloadVideoList enables
		// it again.
		if(true == listView.canLoadMore()){
			listView.setLoadMorePhaseFinished(false);
			new PageLoadTask(pageNumber).execute();
		}
	}
	
	private void reloadVideoList(){
		Log.d("TVMoreVideoListFragment", "reloadVideoList");
		// Resets paging and re-enables load-more so that loadNextPage below always starts a page-1
		// task.
		pageNumber = 1;
		listView.setCanLoadMore(true);
		loadNextPage();
	}

}
