/*
 * Shows the detail page for one video, selected by the media id, name and poster passed in the
 * launching intent. The loading layout appears once the base class reports it is ready, and
 * FetchDetailTask then loads a VideoPlayDetail on a worker thread. Its result drives
 * onDetailLoaded, which swaps in the detail layout and fills the header, episode picker,
 * introduction, buy button, recommendations, tags and screenshots; show2 then looks for the same
 * title on other sources. Comments are loaded through CommentApi and written in a popup editor
 * gated by login. The fields videoDetail, videoInfo, deviceType and currentEpisode are shared by
 * all these steps, and a change of connected device reloads the whole page.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrerex.assistant.video.adapter.CommentAdapter;
import com.fenrerex.assistant.video.adapter.CommentAdapter.CommentItemListener;
import com.fenrerex.assistant.video.adapter.RecommendAdapter;
import com.fenrerex.assistant.video.adapter.ScreenShotAdapter;
import com.fenrerex.assistant.video.api.CommentApi;
import com.fenrerex.assistant.video.api.data.CommentRecord;
import com.fenrerex.assistant.video.util.ApiUtils;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.CurrentCiHelper;
import com.fenrerex.assistant.video.data.SpecialItemViews;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.Celebrity;
import com.fenrerex.assistant.video.model.SavedSetRecord;
import com.fenrerex.assistant.video.model.Screenshot;
import com.fenrerex.assistant.video.model.Topic;
import com.fenrerex.assistant.video.model.VideoComment;
import com.fenrerex.assistant.video.model.VideoEpisode;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoPlayDetail;
import com.fenrerex.assistant.video.ui.VideoCommentItemView;
import com.fenrerex.assistant.video.widget.AdapterViewContainer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.assistantcommon.login.UserAccountHelper;
import com.xiaomi.mitv.assistantcommon.login.UserInfo;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.parcel.IAssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommentEditPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.util.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailActivity extends VideoMilinkActivity2
{	
	/**
	 * Used both as the log tag and as the activity name returned by getActivityName.
	 */
	private static String logTag = "";
	/**
	 * An episode button whose view id equals this value expands the episode list instead of
	 * starting playback.
	 */
	private static int MORE_BUTTON_ID = 0;
	/**
	 * Size of the episode window shown in the grid; EpisodeAdapter shows at most this many
	 * buttons.
	 */
	private static int EPISODE_PAGE_SIZE = 8;
	/**
	 * Collapsed height of the introduction. The view is first given one line more than this so an
	 * overflow can be detected after layout.
	 */
	private static int INTRO_MAX_LINES = 5;
	/**
	 * 最大的相关推荐数量，超过这个数量不显示
	 */
	private static int RECOMMEND_COUNT = 6;
	
	/**
	 * At most this many screenshots are shown inline, two per row, so at most two rows; a larger
	 * server total shows the "more" button.
	 */
	private static int SCREENSHOT_COUNT = 4;

	/**
	 * Sent as product_code in the buy-VIP intent; alternateProductCode replaces it when the OTT
	 * type is 0.
	 */
	private static String defaultProductCode = "";
	private static String alternateProductCode = "";
	private static String bgImageUrl = "";	
	
	public static boolean detailEnabled = true;
	
	private RCTitleBarV3 titleBar = null;
	private String title = "";
	/**
	 * Read as a long extra, with a fallback to an int extra in onCreate; it keys the detail,
	 * favorites, screenshots and comments requests.
	 */
	private long mediaId = 0L;
	private String posterUrl = null;
	private boolean isFavorite = false;
	/**
	 * 当前集
	 */
	private int currentEpisode = 1;
	/**
	 * Runs on the main looper; ScreenShotLoader is posted here, so screenshot loading starts on
	 * the UI thread after the detail has been rendered.
	 */
	private Handler handler4 = new Handler(Looper.getMainLooper());
	private GridView episodesGrid = null;
	/**
	 * 总的集数 
	 */
	private int totalEpisodes = 19;
	/**
	 * 展开显示选集，用于处理显示更多按钮
	 */
	private boolean episodeListExpanded = false;
	/**
	 * Overwritten in onDetailLoaded with the number of related videos before recommendations are
	 * rendered.
	 */
	private int recommendCount = 8;

	/**
	 * Screen density captured in onCreate; dpToPx multiplies by it, so it must be set before any
	 * view is built.
	 */
	private float density;
	/**
	 * Assigned on the FetchDetailTask worker thread and read on the UI thread only after
	 * onPostExecute; it is null until the first successful fetch.
	 */
	private VideoPlayDetail videoDetail = null;
	private VideoInfo videoInfo = null;
	private String introduction;
	/**
	 * 分类
	 */
	private String[] tagNames = new String[] {"", "", "", "", "", ""};
	private RelativeLayout infoLayout = null;
	/**
	 * Obtained with a null context and used for recommendation and favorite reports.
	 */
	private AssistantStatistics statsReporter = AssistantStatistics.getInstance((Context) null);
	/**
	 * 剧集适配器
	 */
	private EpisodeAdapter episodeAdapter;
	/**
	 * 简介
	 */
	private TextView introductionView;
	private DisplayImageOptions imageOptions;
	
	/**
	 * 保存设备OTT类型
	 */
	private int deviceType = 0;

	/**
	 * Filled by ScreenShotLoader from the server response; screenShotTotal holds the server's
	 * total, which can exceed the number of items received.
	 */
	private ArrayList<Screenshot> screenShots = new ArrayList<Screenshot>();
	private int screenShotTotal = 0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		String src = "";
		if (intent != null)
		{
			title = intent.getStringExtra("name");
			// Callers may put the id as a long or as an int. getLongExtra returns the default 0
			// for an int-typed extra, so an id put as int 42 reads 0 here and 42 from the int
			// fallback below.
			mediaId = intent.getLongExtra("mediaID", 0L);

			if (mediaId == 0L)
			{
				Integer mediaIdIntger = intent.getIntExtra("mediaID", 0);
				mediaId = new Long(mediaIdIntger.toString());
			}

			posterUrl = intent.getStringExtra("poster");
			// Normalised to an empty string so reportStart always receives a non-null source.
			src = (intent.getStringExtra("src") == null)? "" :  intent.getStringExtra("src");
		}

		AssistantStatistics.getAppVersion().reportStart(src, "VideoDetail", null);
				
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		
		// Shared by the poster load in bindDetailViews and hide; the loading drawable is also used
		// on failure.
		imageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT)//设置图片以合适的尺寸到内存
		.showImageOnLoading(R.drawable.loading_normal)
		.showImageOnFail(R.drawable.loading_normal)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		// The listener reloads the page when the connected device's OTT type changes.
		setMessageCallback(deviceChangeListener);
	}
	
	@Override
	protected void onAirkanReady() {
		// Detail loading starts here rather than in onCreate, so connectByMac has been issued
		// before showLoading runs the fetch task.
		super.onAirkanReady();
		if (getIntent() != null)
			connectByMac(getIntent().getStringExtra("ip"),getIntent().getStringExtra("mac"), getIntent().getStringExtra("alias"));
		
		showLoading(this.getBaseContext());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		AssistantStatistics.getAppVersion().startActivityStat(this, "VideoDetail");

		// Returning from playback may have changed the stored current episode, so the highlighted
		// episode and play-button text are refreshed.
		this.refreshPlayState();
	}

	@Override
	protected void onPause()
	{
		AssistantStatistics.getAppVersion().getAccountName();

		super.onPause();
	}
	
	/**
	 * Compares the stored current episode with the field and redraws only on a change. Variety
	 * shows rebuild their five-row list; other shows move the grid window and relabel the play
	 * button. Before the detail loads the adapter is null, so only the field changes.
	 */
	private void refreshPlayState(){
		int currentCi = CurrentCiHelper.getCurrentCi(this.getBaseContext(), this.mediaId);
		if (currentCi != currentEpisode)
		{
			currentEpisode = currentCi;

			if (this.isVarietyShow())
			{
				this.renderEpisodes(5);
			}
			else
			{
				if (this.episodeAdapter != null)
				{
					this.episodeAdapter.setCurrentEpisode(currentEpisode);

					TextView playButton = (TextView)this.infoLayout.findViewById(R.id.play_button);
					playButton.setText(String.format("", currentEpisode));
				}
			}
		}
	}
	
	private void showLoading(Context context)
	{
		// Replaces the whole content view, so the title bar must be rebound afterwards, and any
		// detail views from an earlier load are discarded.
		this.setContentView(R.layout.loading);
		final ImageView loadingImageView = (ImageView) this.findViewById(R.id.loading_imageview);
		final AnimationDrawable animation =  (AnimationDrawable)loadingImageView.getDrawable();
		// The drawable is started in a posted runnable so it runs after the image view is attached
		// and can animate.
		loadingImageView.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });

		initTitleBar();

		// The current episode is read before the fetch so EpisodeAdapter and renderEpisodes
		// highlight the right item once the detail arrives.
		int currentCi = CurrentCiHelper.getCurrentCi(this.getBaseContext(), this.mediaId);
		this.currentEpisode = currentCi;
		FetchDetailTask task = new FetchDetailTask(mediaId, false);
		task.execute();
	}
	
	/**
	 * Used only after a successful fetch; initTitleBar runs again because setContentView created a
	 * new title bar instance.
	 */
	private void showDetail(Context context)
	{
		this.setContentView(R.layout.video_detail_activity);
		initTitleBar();

		this.bindDetailViews(this.getBaseContext());
	}
	
	/**
	 * Shown when the detail fetch fails. Retry reloads only when ConnectivityManager reports an
	 * active connected network; otherwise it just logs.
	 */
	private void showNoNetwork(final Context context)
	{
		this.setContentView(R.layout.no_active_network);
		
		initTitleBar();

		findViewById(R.id.no_active_network_retry_button).setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (VideoDetailActivity.this.isNetworkConnected())
                 {
     				showLoading(context);
                 }
                 else
                 {
                     Log.i(logTag, "No active network");
                 }
             }
         });
	}
	
	/**
	 * Binds the title bar of the layout currently set, so it must run after every setContentView.
	 * Back goes through onBackClicked so an open comment popup is dismissed first.
	 */
	private void initTitleBar()
	{
        titleBar = (RCTitleBarV3)findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        
        if (title != null)
        	titleBar.setLeftTitle(title);
        
        titleBar.setLeftImageViewOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View view)
        	{
        		onBackClicked();
        	}
        });
        
        titleBar.setRightImageViewOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View view)
        	{
        		Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
        		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent); 
        	}
        });
        
        titleBar.bringToFront();
	}

	/**
	 * 绑定详情页的控件
	 *
	 */
	private void bindDetailViews(Context context)
	{
        if (posterUrl != null)
        {
        	infoLayout = (RelativeLayout)findViewById(R.id.video_detail_content_videoinfo_layout);
        	// CoverImageListener blurs the loaded poster into infoLayout's background, so
        	// infoLayout must be assigned before the load completes.
        	ImageLoader.getInstance().loadImage(posterUrl, imageOptions, new CoverImageListener());
        }

        final ScrollView scrollView = (ScrollView)findViewById(R.id.video_detail_scrollview);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Tracks scroll direction. The first event only records a position, because lastScrollY
        // starts at -1. Scrolling from 100 to 150 clears headerVisible, and a later move from 150
        // to 120 calls showBottomFloatingBar once and sets it again.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChangedListener() {
        	private int lastScrollY = -1;
        	private boolean headerVisible = true;
        	
            @Override
            public void onScrollChanged()
            {
				int scrollY = scrollView.getScrollY();
	
				if (lastScrollY > 0 && scrollY > lastScrollY && headerVisible)
				{
					headerVisible = false;
				}
				else if (lastScrollY > 0 && scrollY < lastScrollY && !headerVisible)
				{
					showBottomFloatingBar();
					headerVisible = true;
				}

				lastScrollY = scrollY;
	        }
         });

	    OnClickListener playClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays whatever currentEpisode holds at click time, which refreshPlayState and
				// renderEpisodes may have changed.
				VideoUtils.recordPlay(VideoDetailActivity.this, videoInfo, currentEpisode, deviceType);
			}
	    };

    	TextView playButton = (TextView)findViewById(R.id.play_button);
    	playButton.setOnClickListener(playClickListener);

    	TextView favButton = (TextView)findViewById(R.id.fav_btn);
    	// Favorite state is read from CurrentCiHelper, not kept across loads. When already a
    	// favorite, the record is written again with the video's current episode count, with no
    	// callback.
    	isFavorite = CurrentCiHelper.isFavorite(this, mediaId);
    	if (isFavorite)
    	{
			if (videoInfo != null)
			{
				SavedSetRecord record = new SavedSetRecord();
				record.setSavedSet(videoInfo.getCurrentEp());
				record.setVideo(videoInfo);
				CurrentCiHelper.addFavorite(this, record, null, deviceType);
			}

			favButton.setBackgroundResource(R.drawable.fav_btn_selected_selector);
    	}
    	else
    	{
    		favButton.setBackgroundResource(R.drawable.fav_btn_selector);
    	}
    	favButton.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View view) {
    			toggleFavorite(view);
			}
    	});
    	// Must run before refreshComments in onDetailLoaded, because loadComments uses
    	// commentContainer and commentAdapter created here.
    	initCommentViews();
	}

	/**
	 * Builds the variety-style episode list as at most maxEpisodeCount rows. The container is
	 * cleared first, so calls from refreshPlayState replace the rows instead of appending to them.
	 */
	private void renderEpisodes(int maxEpisodeCount){
		LinearLayout episodeLinearLayout = (LinearLayout)findViewById(R.id.episodesListVariety);  
		
		ArrayList<VideoEpisode> episodes = this.videoDetail.getEpisodes();
		int epiodeCount = episodes.size();
		episodeLinearLayout.removeAllViews();

		for (int i = 0; i < maxEpisodeCount && i < epiodeCount; i++)
		{
			final VideoEpisode episode = episodes.get(i);
			View episodeView = LayoutInflater.from(this).inflate(R.layout.video_variety_episode_item, null, false);

			TextView episodeNameTextView = (TextView)episodeView.findViewById(R.id.variety_episode_name);
			episodeNameTextView.setText(episode.getName());

	        // On OTT type 1 with current episode 1, the current episode becomes the first rendered
	        // episode's index. For example, a first index of 37 makes currentEpisode 37 and
	        // highlights that row; later rows no longer match.
	        if (this.currentEpisode == 1 && this.deviceType == 1)
	        {
	        	this.currentEpisode = episode.getEpisodeIndex();
	        }

			if (this.currentEpisode == episode.getEpisodeIndex())
			{
				ImageView focusIcon = (ImageView)episodeView.findViewById(R.id.variety_episode_icon);
	        	focusIcon.setImageResource(R.drawable.applications_play_variety_show_focus);
				episodeNameTextView.setTextColor(getResources().getColor(R.color.text_focus_color));			
			}

			// The episode index travels in the view tag and is read back as the episode to play on
			// click.
			episodeView.setTag(episode.getEpisodeIndex());
			episodeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					int episodeId = ((Integer)view.getTag()).intValue();
					VideoUtils.recordPlay(VideoDetailActivity.this, videoInfo, episodeId, deviceType);
				}
			});

			// The separator is hidden on the last row, whether that row ends at the limit or at
			// the end of the list.
			if (i == maxEpisodeCount - 1 || i == epiodeCount - 1)
			{
				episodeView.findViewById(R.id.variety_episode_seperator).setVisibility(View.GONE);
			}

			episodeLinearLayout.addView(episodeView);
		}

		episodeLinearLayout.setVisibility(View.VISIBLE);
	}
	
	private void onDetailLoaded(DetailResult backResult)
	{
		// A failed fetch shows the no-network layout with a retry button instead of the detail.
		if (!backResult.success)
		{
			Log.e(logTag, "load detail info error");
			
			showNoNetwork(this.getBaseContext());
		}
		else
		{
			showDetail(this.getBaseContext());

			introduction = videoInfo.getExtraInfo();
	    	// The episode count is the larger of the two counts; for example, a current episode
	    	// count of 12 with 20 map entries gives 20.
	    	totalEpisodes = videoInfo.getCurrentEp();
	    	if (totalEpisodes < videoInfo.getVideoMap().size())
	    		totalEpisodes = videoInfo.getVideoMap().size();
	    	// When the intent carried no name, the loaded video's name becomes the title.
	    	if (title == null || title.isEmpty())
	    	{	// renew title
	    		title = videoInfo.getName();
				titleBar.setLeftTitle(title);
	    	}

			refreshComments(this.getBaseContext(), videoDetail.getPageUrl());
			// hide fills the header area from videoInfo and videoDetail, so it depends on the
			// fetch having set both.
			this.hide();

	    	Log.i(logTag, "Current CI " + currentEpisode);
	    	
	    	Button moreEpisodeBtn = (Button) findViewById(R.id.moreEpsiodesBtn);
	    	moreEpisodeBtn.setVisibility(View.GONE);

        	// 剧集列表布局只在影片总集数大于1时才显示
        	if (totalEpisodes > 1 || videoInfo.getGitvDateCi() == 1){
        		episodesGrid = (GridView)this.findViewById(R.id.episodesList);

        		int defaultEpisodeCount = 8;
        	    Log.d(logTag, "category"+videoInfo.getCategory());
        	    if (isVarietyShow()){
        	    	Log.d(logTag, "show variety");
        	    	// display variety epiode list
        	    	this.episodesGrid.setVisibility(View.INVISIBLE);
        	    	defaultEpisodeCount = 5;
        	    	this.renderEpisodes(5);
        	    }else{
        	    	Log.d(logTag, "");
        			this.episodesGrid.setVisibility(View.VISIBLE);
        			
        			episodeAdapter = new EpisodeAdapter(this.getBaseContext(), totalEpisodes, currentEpisode);
        			episodesGrid.setAdapter(episodeAdapter);
        	    }

        		// The "more" button appears only when the visible amount is exceeded. For example,
        		// 30 episodes against 8 opens VideoDetailEpisodeActvity with the full data and
        		// DISPLAY set to 1 for variety shows.
        		if (totalEpisodes > defaultEpisodeCount){
    	    		moreEpisodeBtn.setVisibility(View.VISIBLE);
        			moreEpisodeBtn.setOnClickListener(new OnClickListener(){
        				@Override
        				public void onClick(View view) {
        					Intent intent = new Intent(getBaseContext(), VideoDetailEpisodeActvity.class);
        					intent.putExtra("TOTAL", totalEpisodes);
        					intent.putExtra("VIDEOINFO", videoInfo);
        					intent.putExtra("CURRENTCI", currentEpisode);
        					intent.putExtra("VIDEODETAIL", videoDetail);
        					intent.putExtra("DISPLAY", isVarietyShow() ? 1 : 0);
        					startActivity(intent);
        				}
        	    	});
            	}
        	}
        	else
        	{
        		View layout2Hide = (View)findViewById(R.id.video_detail_content_episodes_layout);
    			layout2Hide.setVisibility(View.GONE);
        	}	    	

	    	introductionView = (TextView)findViewById(R.id.introduction);
        	introductionView.setText(introduction);
        	// Setting one line more than the limit lets the layout pass below tell whether the
        	// text overflows the collapsed height.
        	introductionView.setLines(INTRO_MAX_LINES + 1);

        	final TextView expandButton = (TextView)findViewById(R.id.expandIntroductionButton);
        	introductionView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout()
                {
                	// Removed on first call so the measurement runs once per load. Text of 3 lines
                	// shrinks the view to 3 lines and hides the expand button; text of 9 lines is
                	// cut to 5 lines and the button is shown.
                	introductionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                	
                	Layout introductionLayout = introductionView.getLayout();
                	Log.i(logTag, "Text is " + introductionLayout.getLineCount());
                	if (introductionLayout.getLineCount() <= INTRO_MAX_LINES)
                	{
	                	expandButton.setVisibility(View.GONE);
	                	introductionView.setLines(introductionLayout.getLineCount());
                	}
                	else
                	{
	                	introductionView.setLines(INTRO_MAX_LINES);
                		expandButton.setVisibility(View.VISIBLE);
                	}
                }
            });

        	// Tapping either the text or the button removes ellipsizing, allows multiple lines and
        	// hides the button.
        	OnClickListener expandIntroductionListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					introductionView.setEllipsize(null);
					introductionView.setSingleLine(false);
					expandButton.setVisibility(View.GONE);
				}
			};
        	introductionView.setOnClickListener(expandIntroductionListener);
        	expandButton.setOnClickListener(expandIntroductionListener);

        	TextView buyPackageButton = (TextView)this.findViewById(R.id.buyBtn);
        	// The buy button shows only for series or movie view modes when the VIP status is 0;
        	// every other case hides it.
        	if (videoDetail == null || videoDetail.getViewMode() == 0)
        	{
            	buyPackageButton.setVisibility(View.GONE);        		
        	}
			else if(videoDetail.getViewMode() == VideoInfo.typeSeries ||
                            videoDetail.getViewMode() == VideoInfo.typeMovie)
			{
                if(AssistantDelegate.getInstance(VideoDetailActivity.this).getUdtManager().getVipStatus()==0){
                    buyPackageButton.setVisibility(View.VISIBLE);
                }else{
                    buyPackageButton.setVisibility(View.GONE);
                }
			}
    		else
    		{
            	buyPackageButton.setVisibility(View.GONE);
    		}

        	buyPackageButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v)
    			{
    				// With no selected device nothing is sent and only a toast appears.
    				if (VideoDetailActivity.this.getSelectedDevice() == null) {
                        Toast.makeText(VideoDetailActivity.this, "", Toast.LENGTH_SHORT).show();
    				}
    				else
    				{
                    	com.xiaomi.mitv.rpc.Callback2 mRemoteRequestCallback = new com.xiaomi.mitv.rpc.Callback2() {
                        	@Override
                    		public void onSuccess(String payload, byte[] alternativePayload) {
                        		Log.i(logTag, "open buy vip page success");
                        		Toast.makeText(VideoDetailActivity.this, "请在电视上完成购买", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                                VideoDetailActivity.this.launchIntent(intent);
                        	}

                        	@Override
                    		public void onFailure(int code, String reason) {
                        		Log.i(logTag, "failed to open buy vip page");
                        		Toast.makeText(VideoDetailActivity.this, "打开页面失败，请连接电视", Toast.LENGTH_SHORT).show();
                        	}
                    	};               		
                		
                        // The view mode is checked again because the listener is attached whatever
                        // the button's visibility.
                        if (videoDetail != null && (videoDetail.getViewMode() == VideoInfo.typeSeries || videoDetail.getViewMode() == VideoInfo.typeMovie))
                        {
                    		SocialRequestManager udtManager = AssistantDelegate.getInstance(VideoDetailActivity.this).getUdtManager();
                    		
                    		String productCode = VideoDetailActivity.defaultProductCode;
                    		if (VideoUIUtils.getOttType(VideoDetailActivity.this) == 0)
                    			productCode = VideoDetailActivity.alternateProductCode;

                            // The payload nests a JSON object holding the product code, background
                            // image and source under extra_value, next to extra_flag.
                            JSONObject jsonObj = new IntentBuilder()
                            		.put("product_code", productCode)
                                    .put("bg_image", VideoDetailActivity.bgImageUrl)
                                    .put("source", 80)
                                    .build();
                            String extraValue = new IntentBuilder()
                            		.put("extra_flag", 536870912)
                            		.put("extra_value", jsonObj)
                            		.toString();

                            String action = "android.intent.action.MITV_HOME_VIDEO_BUY";
                            // A selected device whose id the device manager does not know gets the
                            // second buy action instead of the default one.
                            if (VideoDetailActivity.this.getSelectedDevice() != null
                            		&& VideoDetailActivity.this.getSelectedDevice().deviceId != null
                            		&& !VideoDetailActivity.this.getDeviceManager().isKnownDevice(VideoDetailActivity.this.getSelectedDevice().deviceId))
                            {
                            	action = "android.intent.action.MITV_VIDEO_BUY_VIP";
                            }
                            
                    		// Sent through the remote target. On success the user is told to
                    		// finish on the TV and the remote-controller screen is launched; on
                    		// failure a toast asks them to connect.
                    		udtManager.getSocialRequest()
                    					.sendIntent(action, extraValue)
                    					.send(udtManager.getRemoteTarget(), mRemoteRequestCallback);
                        }
    				}
    			}
    		});

	    	recommendCount = videoDetail.getRelatedVideos().size();
	    	if (this.recommendCount >= 0)
	    	{
		    	this.renderRecommendations();
	    	}
	    	else
	    	{
	    		View layout2Hide = (View)findViewById(R.id.video_detail_content_recommendation_layout);
	    		layout2Hide.setVisibility(View.GONE);
	    	}

	    	if (tagNames != null)
	    	{
		    	this.renderTags();
	    	}

	    	// Posted rather than run inline, so the screenshot request starts after this layout
	    	// pass has been queued.
	    	handler4.post(new ScreenShotLoader(this.mediaId));
		}		
	}

	/**
	 * Decides the variety layout. With a detail whose current episode is 1, it returns true when
	 * there are no episodes or the first episode has a non-empty name, and false otherwise.
	 * Without that, it returns true when the videoInfo flag is 1 or the category matches one of
	 * the listed values.
	 */
	private boolean isVarietyShow()
	{		
		if (videoDetail != null && videoDetail.getCurrentEpisode() == 1)
	 	{
			if (videoDetail.getEpisodes() == null || videoDetail.getEpisodes().size() <= 0){
				return true;
			}else if(((VideoEpisode) videoDetail.getEpisodes().get(0)).getName() != null && !((VideoEpisode) videoDetail.getEpisodes().get(0)).getName().isEmpty()){
				return true;
			}else{
				return false;
			}	

	 	}
		else if(videoInfo != null)
		{
			if (videoInfo.getGitvDateCi() == 1
					|| videoInfo.getCategory().equals("")
					|| videoInfo.getCategory().equals("")
					|| videoInfo.getCategory().equals(""))
				return true;
		}
		
		return false;
	}

	/**
	 * Fills the header area: poster fallback, play-button text, pay icon, rating, area, year, up
	 * to two genre tags, and actors once the actor row has a width.
	 */
	public void hide()
	{
		infoLayout = (RelativeLayout)findViewById(R.id.video_detail_content_videoinfo_layout);
		
		// 海报处理
		if (posterUrl == null || posterUrl.isEmpty())
		{
        	// The poster from the loaded video is used only when the intent supplied none.
        	ImageLoader.getInstance().loadImage(videoInfo.getPosterUrl(), imageOptions, new CoverImageListener());
		}
		
		// 播放按钮显示文字
		TextView playButton = (TextView) infoLayout.findViewById(R.id.play_button);
		if (videoInfo.getCategory().equals(""))
		{
			playButton.setText(String.format("", currentEpisode));
		}
		
		// 信息区域处理
		RelativeLayout infoRelativeLayout = (RelativeLayout)infoLayout.findViewById(R.id.video_detail_content_videoinfo_layout);

		float rating;
		// A non-zero value from the first rating getter is divided by ten, so 85 shows as 8.5;
		// otherwise the plain rating is shown as is.
		if (videoInfo.getDoubanRating() != 0)
			rating = videoInfo.getDoubanRating() / 10.0f;
		else
			rating = videoInfo.getRating();

		ImageView payType = (ImageView)infoRelativeLayout.findViewById(R.id.pay_type_imageview);
		// The pay icon stays invisible for view mode 0 or no detail. Series and movie modes get
		// the VIP icon, and other paid modes get the pay icon.
		if (this.videoDetail == null  || videoDetail.getViewMode() == 0){
			payType.setVisibility(View.INVISIBLE);
		}else{
			if(videoDetail.getViewMode() == VideoInfo.typeSeries || videoDetail.getViewMode() == VideoInfo.typeMovie)
			{
				payType.setImageResource(R.drawable.detail_subscript_vip_large);
			}
			else
			{
				payType.setImageResource(R.drawable.detail_subscript_pay_large);
			}
			payType.setVisibility(View.VISIBLE);
		}		
		((TextView)infoRelativeLayout.findViewById(R.id.score)).setText(String.valueOf(rating));
		((TextView)infoRelativeLayout.findViewById(R.id.detail_header_area)).setText(videoInfo.getArea());
		((TextView)infoRelativeLayout.findViewById(R.id.detail_header_year)).setText(String.valueOf(videoInfo.getYear()));
		
		TextView tagButton = (TextView)infoRelativeLayout.findViewById(R.id.detail_header_genre);
		
		ArrayList<String> tags = videoDetail.getTags();
		
		int tagCount = tags.size();
		int displayedTagCount = 0;
		int displayedTagLimit = 2;
		StringBuilder buffer = new StringBuilder();
		
		// Takes at most two tags and skips any tag equal to the area. Tags [A, Beijing, B, C] with
		// area Beijing give "A B ".
		for (int i = 0; i < tagCount && displayedTagCount < displayedTagLimit; i++)
		{
			if (tags.get(i).equals(videoInfo.getArea()))
				continue;
				
			buffer.append(tags.get(i)).append(" ");
			displayedTagCount++;
		}
		tagButton.setText(buffer.toString());
		
		final LinearLayout actorList = (LinearLayout) this.findViewById(R.id.actor_list);
		// Actor buttons are laid out by width, so they wait for the first global layout to know
		// the row's width, then remove the listener.
		actorList.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				actorList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				renderActors(actorList, actorList.getWidth());
			}
		});
	}
	
	/**
	 * Builds one button per actor: the first link when its name is non-empty, then every related
	 * link. Each opens VideoActorActivity with the actor's id and name. layoutFlowViews wraps them
	 * into at most two rows.
	 */
	private void renderActors(LinearLayout actorListLayout, int totalWidth)
	{
		ArrayList<View> actorViews = new ArrayList<View>();
		
		if (videoDetail.getLinks() != null && videoDetail.getLinks().size() > 0 && !((Celebrity) videoDetail.getLinks().get(0)).getName().isEmpty())
		{
			TextView actorButton = new TextView(getBaseContext());
			actorButton.setText(((Celebrity) videoDetail.getLinks().get(0)).getName()+"");
			actorButton.setSingleLine();
			actorButton.setBackgroundResource(R.drawable.btn_video_detail_actor);
			actorButton.setTextAppearance(getBaseContext(), R.style.video_detail_info_actors_text_textstyle);
			actorButton.setGravity(Gravity.CENTER);
			// The horizontal padding is 40 raw pixels, while the margins below are converted from
			// dp.
			actorButton.setPadding(40, 0, 40, 0);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, dpToPx(6.67f), dpToPx(6.67f), 0);
			actorButton.setLayoutParams(lp);
			actorButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(),VideoActorActivity.class);
					intent.putExtra("ActorID",((Celebrity) videoDetail.getLinks().get(0)).getId());
					intent.putExtra("ActorName",((Celebrity) videoDetail.getLinks().get(0)).getName());
					startActivity(intent);
				}
			});
			
			actorViews.add(actorButton);
		}

		for (Celebrity celebrity : videoDetail.getRelatedLinks())
		{
			TextView actorButton = new TextView(getBaseContext());
			actorButton.setText(celebrity.getName());
			actorButton.setSingleLine();
			actorButton.setBackgroundResource(R.drawable.btn_video_detail_actor);
			actorButton.setTextAppearance(getBaseContext(), R.style.video_detail_info_actors_text_textstyle);
			actorButton.setGravity(Gravity.CENTER);
			
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, dpToPx(6.67f), dpToPx(6.67f), 0);
			actorButton.setPadding(40, 0, 40, 0);
			actorButton.setLayoutParams(lp);

			actorButton.setTag(celebrity);
			actorButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Celebrity info = (Celebrity)view.getTag();

					Intent intent = new Intent(getBaseContext(),VideoActorActivity.class);
					intent.putExtra("ActorID",info.getId());
					intent.putExtra("ActorName",info.getName());

					startActivity(intent);						
				}
			});
			
			actorViews.add(actorButton);
		}
		
		layoutFlowViews(this.getBaseContext(), actorListLayout, totalWidth, actorViews, 2);
	}

	
	/**
	 * Shows up to SCREENSHOT_COUNT screenshots and does nothing when none were loaded. Any
	 * thumbnail and the "more" button open the screenshot activity for this media id.
	 */
	private void renderScreenShots(long mediaId)
	{
		int itemCount = screenShots.size();
		
		if (itemCount == 0)
			return;
		
		ArrayList<Screenshot> itemsToDisplay = new ArrayList<Screenshot>();

		if (itemCount > SCREENSHOT_COUNT)
		{
			itemsToDisplay.addAll(screenShots.subList(0, SCREENSHOT_COUNT));
			itemCount = SCREENSHOT_COUNT;
		}
		else
		{
			itemsToDisplay.addAll(screenShots);
		}
		
		RelativeLayout screenShotShowsRrelativeLayout = (RelativeLayout)findViewById(R.id.video_detail_content_screenshotshow_layout);
		LinearLayout screenShowsInnerLinearLayout = (LinearLayout)findViewById(R.id.screenshotshowList);

		final long mediaIdFinal = mediaId;
		OnClickListener screenShotLoader = new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
	    		Intent intent = new Intent("mitvassistant.intent.action.STARTSCREENSHOTSHOW");
	    		intent.putExtra("mediaId", mediaIdFinal);
	    		// The activity is started from the base context, which is not an Activity, so
	    		// FLAG_ACTIVITY_NEW_TASK is required.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		
    			getBaseContext().startActivity(intent);
    			AssistantStatistics.getInstance(getBaseContext()).reportClickExtra("HomeScreenShotShowDetail", "");
			}
		};
		
		final ScreenShotAdapter screenShowsAdapter = new ScreenShotAdapter(this, itemsToDisplay, screenShotLoader);

		Log.i(logTag,"addScreenShotShows count = " + itemCount);
		// Row count for two items per row: 1 item gives 1 row, 3 or 4 items give 2 rows. The
		// adapter is asked for one view per row index.
		int screenShotShowsTotalLines = (itemCount - 1) / 2 + 1;
		for (int i = 0; i < screenShotShowsTotalLines; i++)
		{
			View screenShowsItem = screenShowsAdapter.getView(i, null, null);
			screenShowsInnerLinearLayout.addView(screenShowsItem);
		}
		
		screenShotShowsRrelativeLayout.setVisibility(View.VISIBLE);
		
		Button moreScreenShotShowsBtn = (Button)findViewById(R.id.moreScreenShotShowsBtn);
		// The server total, not the received count, decides the "more" button; for example, 4
		// shown out of 9 makes it visible.
		if ( screenShotTotal > SCREENSHOT_COUNT)
		{
			 moreScreenShotShowsBtn.setVisibility(View.VISIBLE);
			 moreScreenShotShowsBtn.setOnClickListener(screenShotLoader);
		}
		else
		{
			moreScreenShotShowsBtn.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Fills the recommendation strip. Topic covers from renderRelatedCovers come first, then at
	 * most RECOMMEND_COUNT related videos appended after them. Tapping a video reports the click
	 * and opens a new detail page with src "Recommendation".
	 */
	private void renderRecommendations()
	{
		ArrayList<VideoInfo> allRecommendeds = (ArrayList<VideoInfo>)videoDetail.getRelatedVideos();
		int itemCount = allRecommendeds.size(); 
		ArrayList<VideoInfo> shown2Recommendeditems = new ArrayList<VideoInfo>();

		if (itemCount > RECOMMEND_COUNT)
		{
			shown2Recommendeditems.addAll(allRecommendeds.subList(0, RECOMMEND_COUNT));
			itemCount = RECOMMEND_COUNT;
		}
		else
		{
			shown2Recommendeditems.addAll(allRecommendeds);
		}
		
		LinearLayout inavatarlist = (LinearLayout)findViewById(R.id.recommendtionList);
		
		RecommendAdapter condrama = new RecommendAdapter(this, shown2Recommendeditems, new OnClickListener(){
			@Override
			public void onClick(View v) {
				VideoItemViews.VideoItemHolder videoItemHolder = (VideoItemViews.VideoItemHolder)v.getTag();
				VideoInfo info = (VideoInfo)videoItemHolder.tag;
				
				// 简单打点
				statsReporter.reportVideoDetail(AssistantStatistics.VideoColumn.RECOMMEND, info.getId(), info.getCategory(), String.valueOf(getDeviceId()));

				Intent recommendintent = new Intent(VideoDetailActivity.this, VideoDetailActivity.class);
				recommendintent.putExtra("mediaID", info.getId());
				recommendintent.putExtra("name", info.getName());
				recommendintent.putExtra("poster",info.getPosterUrl());
				recommendintent.putExtra("src", "Recommendation");

				VideoDetailActivity.this.startActivity(recommendintent);
			}
		});

		inavatarlist.removeAllViews();			
		renderRelatedCovers(inavatarlist);
		int relatedCoverCount = inavatarlist.getChildCount();
		
		for (int i = 0; i < condrama.getCount(); i++){
			View item = condrama.getView(i, null, null);
			// Recommended items are inserted after the topic cover rows by offsetting the index
			// with the number of children already present.
			inavatarlist.addView(item, i + relatedCoverCount);
		}
	}
	
	/**
	 * Adds one small text view per entry of tagNames to the tag list, with 10dp margins and about
	 * 16.7dp horizontal padding.
	 */
	private void renderTags()
	{
		RelativeLayout videoTagLayout = (RelativeLayout)findViewById(R.id.movie_tag_layout);
		LinearLayout videoTagList = (LinearLayout)findViewById(R.id.tag_list);

		ArrayList<View> tagViews = new ArrayList<View>();

		for (String tagName : tagNames)
		{
			TextView tagButton = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(dpToPx(10f), dpToPx(10f), dpToPx(10f), dpToPx(10f));
			tagButton.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);  
			tagButton.setText(tagName);
			tagButton.setGravity(Gravity.CENTER);
			tagButton.setMaxLines(1);
			tagButton.setBackgroundResource(R.drawable.detail_tag_1);
			int padding = dpToPx(16.666666f);
			tagButton.setPadding(padding, 0, padding, 0);
			tagButton.setLayoutParams(lp);
			
			tagViews.add(tagButton);
			videoTagList.addView(tagButton);
		}
	}
	
	/**
	 * Lays out album topics two per row; each row's holders come from the view's tag. Five topics
	 * make rows at indices 0, 2 and 4, and the last row fills only its first holder.
	 */
	private void renderRelatedCovers(ViewGroup container)
	{
		ArrayList<Topic> topics = videoDetail.getAlbums();
		
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)//设置图片以合适的尺寸到内存
		.showImageOnLoading(R.drawable.video_cover_loading)
		.showImageForEmptyUri(R.drawable.video_cover_loading)
		.showImageOnFail(R.drawable.video_cover_loading)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		for (int i = 0; i < topics.size(); i += 2)
		{
			View item = SpecialItemViews.createSpecialView(this, new RecommendClickListener());
			container.addView(item, params);

			SpecialItemViews.SpecialItemHolder[] itemHolders = (SpecialItemViews.SpecialItemHolder[]) item.getTag();
			
			for (int j = 0; j < 2 && i + j < topics.size(); j++)
			{
				Topic topic = topics.get(i + j);
				
				SpecialItemViews.bindSpecialItem(false, itemHolders[j], topic);

				ImageLoader.getInstance().displayImage(topic.getPoster(), itemHolders[j].posterImage, imageOptions);
			}
		}
	}

	/**
	 * Makes the header background. It cuts a strip starting at 21/192 of the height and 5/16 of
	 * the height tall, blurs it with radius 80, then keeps its lower 20/29. For a 1920-high poster
	 * the strip is rows 210 to 809 (600 high), and the crop starts at 186 and is 413 high. Returns
	 * null when the image is null or the blur method is absent.
	 */
	private Bitmap blurBackground(Bitmap originalImage)
	{
		Bitmap fastBlurImage = null;
		
		if (originalImage != null)
		{
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();
			int blurHeight = 5 * height / 16;
		
			Bitmap scaledImage = Bitmap.createBitmap(originalImage, 0, 21 * height / 192, width, 5 * height / 16);
			Bitmap blurredImage = Bitmap.createBitmap(width, blurHeight, Bitmap.Config.ARGB_8888);

			try
			{
				ImageUtils.fastBlur(this.getBaseContext(), scaledImage, blurredImage, 80);
				return cropBitmap(blurredImage);
			}
			catch (NoSuchMethodError noSuchMethodError)
			{
				noSuchMethodError.printStackTrace();
			}
			finally
			{
				// The two intermediate bitmaps are recycled whether or not the blur succeeded.
				scaledImage.recycle();
				blurredImage.recycle();
			}
		}
		
		return fastBlurImage;
	}
	        
	private Bitmap cropBitmap(Bitmap bitmap)
	{
		int w = bitmap.getWidth(); 
		int h = bitmap.getHeight(); 
		Log.i(logTag, "" + w + h);
		return Bitmap.createBitmap(bitmap ,0 , 9 * h / 29, w, 20 * h / 29);
	}

	/**
	 * Replaced as a whole by FetchSourcesTask with the filtered search results and read by
	 * renderOtherSources.
	 */
	ArrayList<VideoInfo> otherSources = new ArrayList<VideoInfo>();
	
	/**显示其它视频源时判断是否需要重新搜索，若需要搜索，则查询源，查询完成后显示 */
	void show2()
	{		
		if (!AppSettings.getInstance(this.getBaseContext()).isShowInDetail()){
			return;
		}
    	
    	if (videoInfo == null || videoDetail == null || videoDetail.getViewMode() == 0)
    		return; //如果是免费的视频就不显示其它源了
    	else if (videoDetail.getViewMode() == VideoInfo.typeSeries || videoDetail.getViewMode() == VideoInfo.typeMovie){
    		if (AssistantDelegate.getInstance(this).getUdtManager().getVipStatus()==1){
    			return; // 会员在详情页不显示其它视频源
    		}
    	}
    	
    	final String seriesName = videoInfo.getName();
    	final String category = videoInfo.getCategory();
    	
    	if(seriesName == null || category == null || seriesName.isEmpty() || category.isEmpty())
    		return;
    	
    	String cp = buildSourceList();
    	
    	if (cp == null || cp.length() == 0)
    		return;
    	
    	FetchSourcesTask task = new FetchSourcesTask(seriesName, cp, category);
    	task.execute();
	}
	
	/**
	 * Merges the stored cpList with the search sources from settings. It keeps cpList as is and
	 * appends each settings entry not already present that has a known package. For cpList "a,b"
	 * and settings "b,c,d", with no package for d, the result is "a,b,c". With no stored list, the
	 * settings string is returned unchanged, and with no settings it returns null.
	 */
	private String buildSourceList()
	{
		String cp = null;
		
		String cpListString = AppSettings.getInstance(this.getBaseContext()).getSearchSrc();
		if (cpListString == null || cpListString.length() == 0)
			return cp;
		
		String cpList = JsonStorage.getPrefs(this).getString("cpList", "");	
		try {
			String[] cpListString2 = null;
			List<String> listMap = null;
			if (cpList != null && cpList.length() > 0){
				cp = new String(cpList);					
				cpListString2 = cpListString.split(",");					
				String[] cpList2;
				cpList2 = cpList.split(",");					
				listMap = new ArrayList<String>(Arrays.asList(cpList2));
				if(listMap != null && listMap.size() > 0){
					for(String temp: cpListString2){						
						if(!listMap.contains(temp)){							
							if (VideoUtils.getSourcePackage(temp) == null)
								continue;
							cp+=",";
							cp+=temp;							
						}
					}
				}
			}else{
				cp = new String(cpListString);
			}
		} catch (Exception ex) {
		}
		
    	return cp;
	}

	/**
	 * Handles taps on other-source items. An installed app for the source is launched with the
	 * video's id, source, name and category; otherwise the user is told to install it, and an icon
	 * dialog is offered when the source is in the search list and has a display name.
	 */
	private OnClickListener sourceClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view) {
			VideoItemViews.VideoItemHolder holder = (VideoItemViews.VideoItemHolder)view.getTag();
			VideoInfo source = (VideoInfo)holder.tag;
			String sourceName = source.getSrc();

			if (sourceName != null && !sourceName.isEmpty())
			{
				boolean thirdPartyAppExists = ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils
														.getSourcePackage(sourceName));
				AssistantStatistics.getInstance(getBaseContext()).reportClick("detail_3rd");
				if (thirdPartyAppExists)
				{	// launch 3rd party source
					Toast.makeText(VideoDetailActivity.this, "正在启动第三方APP", Toast.LENGTH_SHORT).show();
					VideoUtils.launchThirdPartyApp(VideoDetailActivity.this, source.getStrId(), 
													source.getSrc(), source.getName(), source.getCategory());
				}
				else
				{	// should install
					String sourceDisplayName = VideoUtils.getSourceName(sourceName);
					Toast.makeText(VideoDetailActivity.this, "您需要先安装" + sourceDisplayName +"才能播放此片", Toast.LENGTH_SHORT).show();
					String cpListString = AppSettings.getInstance(VideoDetailActivity.this).getSearchSrc();
					if(cpListString != null && cpListString.length() > 0){
						if(cpListString.contains(source.getSrc())){
							if(VideoUtils.getSourceDisplayName(source.getSrc())!= null)
								AppIcons.showIconDialog(VideoDetailActivity.this,source.getSrc());
						}
					}
				}
			}
		}
	};
	
	/**
	 * Adds one row of three item holders: the first three sources fill them, and unused holders
	 * become invisible so the filled ones keep their positions. The section is hidden when there
	 * are no sources.
	 */
	private void renderOtherSources()
	{
		RelativeLayout otherSrcLayout = (RelativeLayout)findViewById(R.id.video_detail_other_src);

		if (otherSources != null && !otherSources.isEmpty()) 
		{
			LinearLayout otherSrcList = (LinearLayout)findViewById(R.id.other_src_list);

			View item = VideoItemViews.createItemView(this, sourceClickListener);
			VideoItemViews.VideoItemHolder[] itemHolders = (VideoItemViews.VideoItemHolder[]) item.getTag();

			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)//设置图片以合适的尺寸到内存
			.showImageOnLoading(R.drawable.video_cover_loading)
			.showImageForEmptyUri(R.drawable.video_cover_loading)
			.showImageOnFail(R.drawable.video_cover_loading)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
			
			int sourceCount = otherSources.size();

			for (int i = 0; i < 3; i++)
			{
				if (i < sourceCount)
				{
					VideoInfo source = otherSources.get(i);
					
					VideoItemViews.bindVideoItem(false, itemHolders[i], source);
					
					itemHolders[i].posterMask.setEnabled(true);
					itemHolders[i].nameText.setText(source.getName());
					ImageLoader.getInstance().displayImage(source.getPosterUrl(), itemHolders[i].posterImage, imageOptions, VideoItemViews.imageLoadingListener);
					itemHolders[i].tag = source;
					itemHolders[i].itemView.setVisibility(View.VISIBLE);
				}
				else
				{
					itemHolders[i].itemView.setVisibility(View.INVISIBLE);
				}
			}
			
			otherSrcList.addView(item);
			otherSrcLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			otherSrcLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected String getActivityName()
	{
		return logTag;
	}

	/**
	 * Re-reads the stored favorite state instead of trusting the field, then adds or removes the
	 * favorite. The button background changes only when the callback reports success; a failure
	 * shows a toast.
	 */
	private void toggleFavorite(final View favButton)
	{
		isFavorite = CurrentCiHelper.isFavorite(this, mediaId);
		if (!isFavorite)
		{
			statsReporter.reportVideoFavorite(mediaId, String.valueOf(getDeviceId()));
			SavedSetRecord record = new SavedSetRecord();
			record.setVideo(videoInfo);
			record.setSavedSet(videoInfo.getCurrentEp());
			CurrentCiHelper.addFavorite(this, record, new CurrentCiHelper.FavoriteCallback() {
				@Override
				public void onResult(boolean success) {
					if (true == success)
					{
						favButton.setBackgroundResource(R.drawable.fav_btn_selected_selector);
					}
					else
					{
						Toast.makeText(VideoDetailActivity.this.getBaseContext(), "", Toast.LENGTH_SHORT).show();
					}
				}
			}, deviceType);
		}
		else
		{
			CurrentCiHelper.removeFavorite(this, mediaId, new CurrentCiHelper.FavoriteCallback() {
				@Override
				public void onResult(boolean success) {
					if (true == success)
					{
						favButton.setBackgroundResource(R.drawable.fav_btn_selector);
					}
					else
					{
						Toast.makeText(VideoDetailActivity.this.getBaseContext(), "", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
	 * Loads the detail off the UI thread. doInBackground writes deviceType, videoDetail and
	 * videoInfo on the activity, and onPostExecute renders them on the UI thread. show2 runs even
	 * after a failure but returns early because videoDetail is null.
	 */
	private class FetchDetailTask extends AsyncTask<Void, Void, DetailResult>
	{
		private long mediaId;
		/**
		 * showLoading always passes false, so the loader decides whether cached data is used.
		 */
		private boolean forceRefresh = false;
		
		public FetchDetailTask(long id, boolean refresh) {
			this.mediaId = id;
			this.forceRefresh = refresh;
		}
		
		protected DetailResult fetchDetail(Void... params)
		{
			deviceType = VideoUIUtils.getOttType(VideoDetailActivity.this);
			videoDetail = ActorDataLoader.loadVideoDetail(getBaseContext(), mediaId, forceRefresh, deviceType);
			DetailResult detailResult = new DetailResult();
			
			if (videoDetail != null)
			{
				videoInfo = videoDetail.getVideo();
				detailResult.success = true;
			} 
			else
			{
				detailResult.success = false;
				detailResult.errorMessage = "mVideoDetail is null";
			}
			
			return detailResult;
		}
		
		protected void onDetailFetched(DetailResult backResult)
		{
			onDetailLoaded(backResult);
			show2();
		}

		@Override
		protected DetailResult doInBackground(Void... params) {
			return fetchDetail(params);
		}
		
		@Override
		protected void onPostExecute(DetailResult result) {
			onDetailFetched(result);
		}
	}

	/**
	 * Result of a detail fetch; success selects between the detail and no-network layouts.
	 */
	class DetailResult
	{
		boolean success = false;	
		String errorMessage;
	}
	
	/**
	 * Searches by series name (first page, page size 30) in the given comma-separated source list.
	 * It keeps only results with a non-empty source, the same name and the same category, then
	 * renders them.
	 */
	public class FetchSourcesTask extends AsyncTask<Void, Void, ActorDataLoader.SourceQueryResult>
	{
		private String seriesName;
		private String sourceName = "";
		private String category = "";
		private int pageSize = 30;
		private int pageIndex= 0;
		
		public FetchSourcesTask(String seriesName, String source, String category) {
			this.seriesName = seriesName;
			this.sourceName = source;
			this.category = category;			
		}
		
		protected ActorDataLoader.SourceQueryResult fetchSources(Void... params)
		{
			deviceType  = VideoUIUtils.getOttType(VideoDetailActivity.this);
			ActorDataLoader.SourceQueryResult sourceQueryResult = ActorDataLoader.loadSearchPage(VideoDetailActivity.this, seriesName, 1, pageSize, pageIndex, deviceType, sourceName);		
			return sourceQueryResult;
		}
		
		protected void onSourcesFetched(ActorDataLoader.SourceQueryResult sourceQueryResult)
		{
			ArrayList<VideoInfo> sources = new ArrayList<VideoInfo>();
			
			for (VideoInfo source : sourceQueryResult.videos)
			{
				if (source.getSrc() != null && !source.getSrc().isEmpty() &&
						seriesName.equals(source.getName()) //限制相同的视频名称
						&& category.equals(source.getCategory())) //限制相同的视频分类
					sources.add(source);
			}
			
			otherSources = sources;
			renderOtherSources();
		}

		@Override
		protected ActorDataLoader.SourceQueryResult doInBackground(Void... params) {
			return fetchSources(params);
		}
		
		@Override
		protected void onPostExecute(ActorDataLoader.SourceQueryResult result) {
			onSourcesFetched(result);
		}
	}

    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = 
        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
    
    /**
     * Opens the topic list for the tapped album cover; the Topic travels in the view's tag.
     */
    private class RecommendClickListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			Topic topic = (Topic)view.getTag();
			Intent intent = new Intent(getBaseContext(),VideoListActivity.class);
			intent.putExtra("topicid",String.valueOf(topic.getId()));
			intent.putExtra("topicname",topic.getName());
			startActivity(intent);
			AssistantStatistics.getInstance(getBaseContext()).reportClick("RecommendMiList");
		}
	}
	
	/**
	 * Grid adapter for a window of at most EPISODE_PAGE_SIZE episode numbers around the current
	 * episode. Each button's view id is its episode number, which the click handler plays.
	 */
	class EpisodeAdapter extends BaseAdapter
	{
		private Context context;
		
		// 起始集号
		private int firstEpisode = 0;
		// 当前集号
		private int currentEpisode;
		// 总集数
		private int totalCount;

		EpisodeAdapter(Context context, int total, int current)
		{
			this.context = context;
			this.totalCount = total;

			this.currentEpisode = current;
			this.firstEpisode = this.currentEpisode - 1;

			if (this.totalCount - this.firstEpisode< EPISODE_PAGE_SIZE && this.totalCount > EPISODE_PAGE_SIZE){
				this.firstEpisode = this.totalCount - EPISODE_PAGE_SIZE;
			}
			
			// The final window ends four past the current episode, clamped to the outer
			// totalEpisodes, and spans up to eight. With current 10 of 30 it shows 7 to 14;
			// current 2 shows 1 to 6; current 28 shows 23 to 30. Afterwards totalCount holds the
			// window's last episode number, not the series total.
			totalCount = Math.min(currentEpisode + 4, totalEpisodes);
			firstEpisode = Math.max(totalCount - EPISODE_PAGE_SIZE, 0);
			
		}

		/**
		 * Recomputes the same window for a new current episode and redraws the grid.
		 */
		public void setCurrentEpisode(int current)
		{
			this.currentEpisode = current;
			this.firstEpisode = this.currentEpisode - 1;

			if (this.totalCount - this.firstEpisode< EPISODE_PAGE_SIZE && this.totalCount > EPISODE_PAGE_SIZE){
				this.firstEpisode = this.totalCount - EPISODE_PAGE_SIZE;
			}
			
			totalCount = Math.min(currentEpisode + 4, totalEpisodes);
			firstEpisode = Math.max(totalCount - EPISODE_PAGE_SIZE, 0);
			
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {			
			// Number of buttons in the window; for example, window end 14 and start 6 give 8.
			return totalCount - this.firstEpisode;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View episodeButton;
			// The click listener is attached only when a view is inflated. A recycled view is used
			// as the button directly, which relies on the item layout's root being the episodes
			// button.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.video_detail_episodes_item, parent, false);
				episodeButton = convertView.findViewById(R.id.episodes_btn);
				episodeButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (view.getId() == MORE_BUTTON_ID && !episodeListExpanded)
						{
							episodeListExpanded = true;
							episodeAdapter.notifyDataSetChanged();
						}
						else
						{
							VideoUtils.recordPlay(VideoDetailActivity.this, videoInfo, view.getId(), deviceType);
						}
					}
				});
			}
			else
			{
				episodeButton = convertView;
			}
			
			// The id encodes the episode number: position 0 with window start 6 gives id 7, which
			// the click handler passes to recordPlay.
			episodeButton.setId(position + 1 + firstEpisode);
			// Highlights against the activity's currentEpisode, not the adapter's own copy.
			if (position + firstEpisode == VideoDetailActivity.this.currentEpisode - 1)
				episodeButton.setActivated(true);
			else
				episodeButton.setActivated(false);
			((Button)episodeButton).setText(String.valueOf(position + firstEpisode + 1));

			return convertView;
		}
	}

	/**
	 * Only a completed load does anything: the bitmap is blurred and set as infoLayout's
	 * background, and any exception is printed.
	 */
	public class CoverImageListener implements ImageLoadingListener
    {
		@Override
		public void onLoadingStarted(String arg0, View arg1)
		{}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
		{}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
		{
			try
			{
				Drawable drawable = new BitmapDrawable(blurBackground(arg2));
				infoLayout.setBackgroundDrawable(drawable);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1)
		{}
    }
	
	/**
	 * Rounds to the nearest pixel: 6.67dp at density 3 is 20.01 plus 0.5, giving 20.
	 */
	private int dpToPx(float dp)
	{
		return (int)(dp * density + 0.5f);
	}

	/**
	 * Wraps views into horizontal rows greedily, counting each view's measured width plus its left
	 * and right margins, and stops when maxLines rows are used. Width 500 with four 200-wide views
	 * and two lines gives rows of two and two; a fifth view would start a third line and is
	 * dropped.
	 */
	public void layoutFlowViews(Context context, LinearLayout container, int containerWidth, ArrayList<View> itemViews, int maxLines)
	{
		container.measure(MeasureSpec.AT_MOST, 0);
		
		if (itemViews.size() > 0)
		{
			LinearLayout layoutgroup = new LinearLayout(context);
			LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutgroup.setLayoutParams(groupParams);
			int maxRight = 0;
			int line = 0;

			for (int i = 0; i < itemViews.size(); i++)
			{
				View view = itemViews.get(i);
				
				view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

				final int viewWidth = view.getMeasuredWidth();
				
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
				int right = maxRight + viewWidth + (params == null ? 0 : params.leftMargin) + (params == null ? 0 : params.rightMargin);

				if (right > containerWidth)
				{
					line++;
					maxRight = viewWidth + (params == null ? 0 : params.leftMargin) + (params == null ? 0 : params.rightMargin);
					// The break leaves the current row unadded inside the loop; the call after the
					// loop adds it.
					if (line >= maxLines)
						break;

					container.addView(layoutgroup);
					layoutgroup = new LinearLayout(context);
					layoutgroup.setLayoutParams(groupParams);
				}
				else
				{
					maxRight = right;
				}
				
				layoutgroup.addView(view);
			}
			
			container.addView(layoutgroup);
		}
	}
	
	/**
	 * Requests screenshots for one media id. In the callback, status 0 with data is parsed as
	 * data.total plus a docs array of subject and url items appended to screenShots. The list is
	 * rendered only when it is non-empty.
	 */
	private class ScreenShotLoader implements Runnable
	{
		private long mediaId;

		ScreenShotLoader(long id)
		{
			this.mediaId = id;
		}

		@Override
		public void run() {
	        Log.i(logTag, "LoadVideoScreenShotShowsRunner run mediaId:"+mediaId);
	        ActorDataLoader.loadScreenShots(getBaseContext(), mediaId, new ActorDataLoader.ScreenShotCallback()
			{
				@Override
				public void onResult(int statusCode, String data)
				{
					Log.i(logTag, "LoadVideoScreenShotShowsRunner onRequestDone code: " + statusCode + " data:" + data);
	                if (statusCode == 0 && data != null)
	                {
	                	try
	    				{
	    					JSONObject object = new JSONObject(data);
	
	    					screenShotTotal = object.getJSONObject("data").getInt("total");
	
	    					JSONArray array = object.getJSONObject("data").getJSONArray("docs");
	    					for (int i = 0; i < array.length(); i++)
	    					{
	    						JSONObject item = array.getJSONObject(i);
	
	    						String subject = item.getString("subject");
	    						String screenshotUrl = item.getString("url");
	
	    						Screenshot screenShot = new Screenshot();
	    						screenShot.setSubject(subject);
	    						screenShot.setUrl(screenshotUrl);
	    						screenShots.add(screenShot);
	    					}
	    					
	                		if (screenShots.size() > 0)
	                		{
	                			Log.i(logTag, "LoadVideoScreenShotShowsRunner to addScreenShotShows");
	                			renderScreenShots(mediaId);
	                		}
	    				}
	    				catch (JSONException e)
	    				{
	    					// A parse error leaves any items already appended in the list, but
	    					// nothing is rendered.
	    					e.printStackTrace();
	    				}
	                }
				}
			});
		}
	}
	
	/**
	 * Closes an open comment popup before leaving so it is not left showing over a finishing
	 * activity.
	 */
	private void onBackClicked()
	{
		if (this.m_commentDialog != null && this.m_commentDialog.isShowing())
		{
			this.m_commentDialog.dismiss();
		}
		
        onBackPressed();
	}

	private AdapterViewContainer commentContainer;
	private CommentAdapter commentAdapter;
	private CommentEditPopup m_commentDialog;
	/**
	 * The comment being replied to. It is set by the reply listener and cleared on dismiss, on a
	 * successful send and when writing a new top-level comment.
	 */
	private VideoComment m_replyTarget;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// An open comment popup is dismissed when the activity is destroyed.
		this.dismissCommentInput();
	}
	
	/**
	 * Acts only when the popup is showing, and clears both the reply target and the text so the
	 * next opening starts empty.
	 */
	private void dismissCommentInput()
	{
		if (this.m_commentDialog != null && this.m_commentDialog.isShowing())
		{
			m_replyTarget = null;
			this.m_commentDialog.setCommentText("");
			this.m_commentDialog.dismiss();
		}
	}
	
	/**
	 * Creates the comment popup and container. The popup is focusable so it can take the soft
	 * keyboard, and its transparent background lets it draw over the page. Both the "more" button
	 * and send ask for login first and continue after a successful login. Hiding the keyboard
	 * closes the popup.
	 */
	private void initCommentViews()
	{
		m_commentDialog = new CommentEditPopup(this);
		m_commentDialog.setBackgroundDrawable(new ColorDrawable(0x0));
		m_commentDialog.setFocusable(true);
		m_commentDialog.setTouchable(true);
		m_commentDialog.getCommentEdit().setHint(R.string.video_comment_write);
		
        commentContainer = (AdapterViewContainer)findViewById(R.id.comment);
        commentContainer.setTitle(this.getString(R.string.comment));
        commentAdapter = new CommentAdapter(this);
        commentAdapter.setReplyListener(commentClickListener);
        commentAdapter.setVoteListener(commentVoteListener);
        commentContainer.setAdapter(commentAdapter);
        // 设置底部点击监听器
        commentContainer.setOnMoreBtnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserAccountHelper.isLoggedIn(VideoDetailActivity.this))
                {
                    onMoreCommentsClicked();
                }
                else
                {
                    UserAccountHelper.launchLogin(VideoDetailActivity.this, new IAssistantResponse.AssistantResponseStub() {
                        @Override
                        public void notifyBundle(Bundle bundle) throws RemoteException {
                            onMoreCommentsClicked();
                        }

                        @Override
                        public void notifyResult(int resultCode, String payload) throws RemoteException {
                            Toast.makeText(VideoDetailActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
		
		this.m_commentDialog.getCommentEdit().addTextChangedListener(new CommentTextWatcher());
		this.m_commentDialog.setSendListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (UserAccountHelper.isLoggedIn(VideoDetailActivity.this)) {
					sendComment();
				} else {
					UserAccountHelper.launchLogin(VideoDetailActivity.this,
							new IAssistantResponse.AssistantResponseStub() {

                                @Override
								public void notifyBundle(Bundle args)
										throws RemoteException {
									VideoDetailActivity.this.sendComment();

								}

								@Override
								public void notifyResult(int errorCode,
										String errorMessage)
										throws RemoteException {
									Toast.makeText(VideoDetailActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
								}
							});
				}
			}
		});
        
        this.m_commentDialog.setImeListener(new CommentEditPopup.ImeListener() {
            @Override
            public void onImeStateChanged(CommentEditPopup.ImeState state) {
                if (state == CommentEditPopup.ImeState.IME_HIDE)
                {
                    dismissCommentInput();
                }
            }
        });
	}
	
	/**
	 * Returns the formatted reply prefix with the target's nickname, or an empty string when no
	 * reply target is set.
	 */
	private String getReplyHint()
	{
		return m_replyTarget != null?
				String.format(this.getString(R.string.video_comment_reply), m_replyTarget.ownerNickname):
					"";
	}
	
	/**
	 * Logged-in users get the popup with the keyboard opened. Otherwise login is launched first,
	 * and the popup is shown after login without opening the keyboard.
	 */
	private void showCommentInput() {      
	    if (UserAccountHelper.isLoggedIn(this))
            {
	        m_commentDialog.show(this.getWindow().getDecorView());
	        m_commentDialog.openInput();
	    }
	    else
	    {
	        UserAccountHelper.launchLogin(this, new IAssistantResponse.AssistantResponseStub() {
	            @Override
	            public void notifyBundle(Bundle bundle) throws RemoteException {
	                VideoDetailActivity.this.m_commentDialog.show(VideoDetailActivity.this.getWindow().getDecorView());
	            }

	            @Override
	            public void notifyResult(int resultCode, String payload) throws RemoteException {
	                Toast.makeText(VideoDetailActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
	            }
	        });
	    }
	}

	/**
	 * Starts a reply: remembers the comment and pre-fills the editor with its reply prefix.
	 */
	private CommentItemListener commentClickListener = new CommentItemListener() {
        @Override
        public void onCommentAction(VideoCommentItemView commentView)
        {
        	m_replyTarget = commentView.getComment();
        	m_commentDialog.setCommentText(getReplyHint());
            showCommentInput();
        }   
    };

    /**
     * Sends the opposite of the current agree state. Only on success is the local flag flipped and
     * the count moved by one; for example, 4 agrees, not agreed, becomes 5 agreed. The view is
     * then rebound.
     */
    private CommentItemListener commentVoteListener = new CommentItemListener() {
        @Override
        public void onCommentAction(final VideoCommentItemView commentView) {
            final VideoComment comment = commentView.getComment();
            CommentApi.voteComment(VideoDetailActivity.this,
                    comment.id,
                    !comment.userAgreed,
                new Callback2<HttpResponse2<String>>() {
                @Override
                public void onResult(HttpResponse2<String> response) {
                    if (response.isSuccess() && ApiUtils.parseStatus(response.getData()) == 0) {
                        comment.userAgreed = !comment.userAgreed;
                        if (comment.userAgreed) {
                            comment.agreeCount++;
                        } else {
                            comment.agreeCount--;
                        }
                        commentView.bindComment(VideoDetailActivity.this, comment);
                    } else {
                        Toast.makeText(VideoDetailActivity.this, R.string.video_comment_reply_failed, Toast.LENGTH_SHORT).show();
                        Log.d(logTag, "vote failed:" + response);
                    }
                }
            });
        }   
    };
    
    /**
     * Deleting the last character of the reply prefix clears the whole text, so a reply cannot be
     * left with half a prefix. The clear waits until afterTextChanged, where the Editable may be
     * modified.
     */
    private class CommentTextWatcher implements TextWatcher
    {
        private boolean m_pendingClear = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Matches a single-character deletion at the prefix's last index. With a 10-character
            // prefix, deleting index 9 sets the flag. With no reply target the prefix is empty, so
            // start would have to be -1 and the check never passes.
            if (count == 0 && before == 1 && start == getReplyHint().length() - 1)
            {
                m_pendingClear = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (m_pendingClear)
            {
                m_pendingClear = false;
                s.clear();
            }
        }
        
    }

    /**
     * The "more" button's label serves as state. The failure label reloads comments; the no-reply
     * and write-comment labels open a new top-level comment; any other label opens the full
     * comment list.
     */
    private void onMoreCommentsClicked()
    {
        String failedHint = this.getString(R.string.video_comment_get_reply_failed);
        String noReplyHint = this.getString(R.string.video_comment_no_reply);
        String clickHint = this.getString(R.string.video_click_to_write_comment);
        
        String seeLabel = commentContainer.getMoreBtnText();
        if (failedHint.equals(seeLabel))
        {
            loadComments();
        }
        else if (noReplyHint.equals(seeLabel) || clickHint.equals(seeLabel))
        {
        	m_replyTarget = null;
        	this.showCommentInput();
        }
        else
        {
            AssistantStatistics.getAppVersion().reportCommentList();
            Intent intent = new Intent(VideoDetailActivity.this, VideoCommentListActivity.class);
            intent.putExtra("media_id", String.valueOf(mediaId));
            intent.putExtra("ott", deviceType);
            startActivity(intent);
        }
    }
	
	/**
	 * Posts the editor text as a comment. It is a reply only if the text still starts with the
	 * target's reply prefix, so deleting the prefix makes it a top-level comment. Blank text shows
	 * a toast and nothing is sent.
	 */
	private void sendComment()
	{
	    Log.d(logTag, "send click");
	    String content = this.m_commentDialog.getCommentText();
	    if (content == null || content.trim().isEmpty())
	    {
	    	Toast.makeText(this, R.string.video_comment_reply_empty, Toast.LENGTH_SHORT).show();
	    	return;
	    }
	    
	    String replyPrefix = this.getString(R.string.video_comment_reply);
	    
	    final VideoComment comment = VideoComment.createEmpty();
	    if (m_replyTarget != null && content.startsWith(String.format(replyPrefix, m_replyTarget.ownerNickname)))
	    {
	    	comment.replyCommentId = m_replyTarget.id;
	    	comment.replyComment = m_replyTarget;
	    }
	    
	    comment.textContent = this.m_commentDialog.getCommentText();
	    comment.programId = String.valueOf(mediaId);
	    comment.ott = deviceType;

	    AsyncTask<Void, Void, HttpResponse2<String>> sendTask = new AsyncTask<Void, Void, HttpResponse2<String>>() {
	        @Override
	        protected HttpResponse2<String> doInBackground(Void... params) {
	            return sendRequest(params);
	        }

	        @Override
	        protected void onPostExecute(HttpResponse2<String> result) {
	            onSendResult(result);
	        }

	        protected HttpResponse2<String> sendRequest(Void... params)
	        {
	            String accountName = UserAccountHelper.getAccountName(VideoDetailActivity.this);
	            UserInfo userInfo = UserAccountHelper.getUserInfo(VideoDetailActivity.this, accountName);
	            // The user's portrait, hashed id and nickname are filled on the worker thread just
	            // before posting.
	            comment.userPortrait = userInfo.getPortrait();
	            comment.ownerId = ApiUtils.hashId(VideoDetailActivity.this, userInfo.getId());
	            comment.ownerNickname = userInfo.getName();

	            return CommentApi.postComment(VideoDetailActivity.this, comment.toString());
	        }

	        protected void onSendResult(HttpResponse2<String> response) {
	            // Success requires both an HTTP success and a parsed status of 0. Comments are
	            // then reloaded and the popup closed and reset; otherwise the popup stays open
	            // with the text.
	            if (response.isSuccess() && ApiUtils.parseStatus(response.getData()) == 0)
	            {
	                Toast.makeText(VideoDetailActivity.this, R.string.video_comment_send_success, Toast.LENGTH_SHORT).show();
	                loadComments();
	                m_commentDialog.dismiss();
	                m_commentDialog.setCommentText("");
	                m_replyTarget = null;
	            }
	            else
	            {
	                Log.d(logTag, "send failed for  : " + response);
	                Toast.makeText(VideoDetailActivity.this, R.string.video_comment_reply_failed, Toast.LENGTH_SHORT).show();
	            }
	        }
	    };
	    
	    // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
	    // serial executor.
	    sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

    /**
     * Shows the comment section and sets the no-reply label before the request. The request asks
     * for page 1 with 5 comments, and renderComments replaces the label when results arrive.
     */
    private void loadComments() {
        this.commentContainer.setVisibility(View.VISIBLE);
        this.commentContainer.setMoreBtnText(this.getString(R.string.video_comment_no_reply));
        CommentApi.getComments(this,
                String.valueOf(mediaId),
                deviceType,
                1,
                5,
                new Callback2<HttpResponse2<CommentRecord[]>>() {
                    @Override
                    public void onResult(HttpResponse2<CommentRecord[]> response) {
                        renderComments(response);
                    }
                });
    }

    private void renderComments(HttpResponse2<CommentRecord[]> response) {
        // A failed load with no comments removes the adapter, so it is attached again before any
        // response is handled.
        if (commentContainer.getAdapter() == null) {
            // a failed load took the adapter off the container
            commentContainer.setAdapter(commentAdapter);
        }
        // Code 13 is handled like success. An empty result changes the label only when no comments
        // are displayed yet.
        if (response.isSuccess() || response.getCode() == 13)
        {
            List<VideoComment> list =
                VideoComment.fromRecords(response.getData());
            if (list.size() <= 0)
            {
                if (commentContainer.getAdapter().getCount() <= 0) {
                    commentContainer.setMoreBtnText(this.getString(R.string.video_comment_no_reply));
                }
            }
            else
            {
                final CommentAdapter adapter = (CommentAdapter)commentContainer.getAdapter();
                adapter.setComments(list);

                // 更新评论总数
                final int remain = list.get(0).status - 5;
                Log.d(logTag, "remain total comment:" + remain);

                if (remain > 0) {
                    final String format = this.getString(R.string.video_more_comment_list_title);
                    commentContainer.setMoreBtnText(String.format(format, remain));
                }
                else
                {
                    commentContainer.setMoreBtnText(this.getString(R.string.video_click_to_write_comment));
                }

                commentContainer.refreshViews();
            }
        }
        else
        {
            // Earlier comments stay visible after a failure. Only an empty list shows the failure
            // label, which makes the "more" button retry.
            if (commentContainer.getAdapter().getCount() <= 0)
            {
                commentContainer.setAdapter(null);
                commentContainer.setMoreBtnText(this.getString(R.string.video_comment_get_reply_failed));
            }
        }
    }
    
    /**
     * Reloads the comment section; the page URL is not passed on.
     */
    private void refreshComments(Context context, final String pageUrl)
    {
    	this.loadComments();
    }
    
    /**
     * Reloads the whole page only when the new device's OTT type differs from the stored one. For
     * example, switching from type 0 to type 1 sets deviceType to 1 and runs showLoading again.
     */
    private MilinkActivity.MessageCallback deviceChangeListener = new MilinkActivity.MessageCallback()
    {
    	@Override
    	public void onMessage(String connectedDeviceIp) {
    		Log.e(logTag, "enter onAirkanConnectedDeviceChanged");
    		int type = VideoUIUtils.getOttType(VideoDetailActivity.this);
    		if (type != deviceType)
    		{
    			deviceType = type;
    			showLoading(VideoDetailActivity.this);
    		}
    	}
    };

}
