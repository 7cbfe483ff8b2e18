/*
 * Bottom-anchored install prompt for the third-party app that a video source needs. The
 * constructor wires the views and buttons, then searchApp runs one of two market searches, picked
 * by a setting, and binds the first result whose package matches the source package. searchStatus
 * links the search to the install button: a tap while searching or after a failed search only
 * shows a toast, and a successful bind lets the tap start an install through AppOperationManager.
 * installListener then reports progress, completion and failure, updating the bar and status text
 * and dismissing the dialog on success.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrerex.assistant.video.data.VideoUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xiaomi.assistant.app.brief.DbAppBriefInfo;
import com.xiaomi.assistant.app.brief.DbAppSearchResult;
import com.xiaomi.assistant.app.brief.ExtendedAppBriefInfo;
import com.xiaomi.assistant.app.brief.SfAppBriefInfo;
import com.xiaomi.assistant.app.brief.SfSearchResult;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.assistant.app.manager.InstallListener;
import com.xiaomi.assistant.app.search.AppSearchApi;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.phone.tvassistant.R;

import java.util.List;

public class AppInstallDialog extends Dialog {
	private TextView positiveButton;
	private TextView negativeButton;
	private TextView titleView;
	private TextView subtitleView;
	private ImageView iconView;
	private TextView appTitleView;
	private TextView appSubtitleView;
	private ProgressBar progressBar;
	private TextView sourceView;
	/**
	 * Set only by bindApp with a non-null app; the install button refuses to act while it is null.
	 */
	private ExtendedAppBriefInfo appItem;
	private DisplayImageOptions iconOptions;
	private TextView statusView;
	/**
	 * Prefix of the completion and failure toasts; it stays empty unless setAppTitle received a
	 * non-empty title.
	 */
	private String appName = "";
	private TextView searchStatusView;
	private ProgressBar searchProgress;
	private SearchStatus searchStatus;
	private InstallListener installListener;
	private ImageView noneIcon;
	
	/**
	 * Searching while a request is pending, Success once bindApp has received a match, Failed
	 * before any search and after a search without one.
	 */
	private enum SearchStatus {
		eSearchStatusSearching,
		eSearchStatusSuccess,
		eSearchStatusFailed
	}

	public View getPositiveButton() {
		return positiveButton;
	}
	public TextView getTitleView() {
		return titleView;
	}
	public TextView getSubtitleView() {
		return subtitleView;
	}

	public AppInstallDialog(Context context, String mid) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_appinstall);
		positiveButton = (TextView) findViewById(R.id.common_dialog_positive_btn);
		negativeButton = (TextView) findViewById(R.id.common_dialog_negative_btn);
		titleView = (TextView) findViewById(R.id.common_dialog_title);
		subtitleView = (TextView) findViewById(R.id.common_dialog_subtitle);
		
		iconView = (ImageView) findViewById(R.id.dialog_app_icon);
		appTitleView = (TextView) findViewById(R.id.dialog_app_title);
		appSubtitleView = (TextView) findViewById(R.id.dialog_app_subtitle);
		progressBar = (ProgressBar) findViewById(R.id.dialog_app_progress_bar);
		progressBar.setMax(100);
		progressBar.setVisibility(View.INVISIBLE);
		sourceView = (TextView)findViewById(R.id.dialog_app_src);
		statusView = (TextView)findViewById(R.id.dialog_app_status);
		statusView.setVisibility(View.INVISIBLE);
		statusView.setText(R.string.app_listitem_installing);
		searchProgress = (ProgressBar)findViewById(R.id.dialog_search_indicator);
		searchStatusView = (TextView)findViewById(R.id.dialog_search_status);
		searchStatusView.setText(R.string.app_install_dialog_searching);
		noneIcon = (ImageView) findViewById(R.id.dialog_app_none);
		noneIcon.setVisibility(View.INVISIBLE);
		// The spinner starts hidden; searchApp shows it only when the source has a display name.
		hideSearching();
		
		getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		setCanceledOnTouchOutside(true);

		// Failed is the start state, so if searchApp does not search, because the source has no
		// display name, the install button reports failure.
		searchStatus = SearchStatus.eSearchStatusFailed;
		installListener = new InstallListener() {
			@Override
			public void onInstallFinished(String packageName) {
				Log.d("AppInstallDialog", "onSuccess");
				statusView.setText(R.string.app_install_dialog_install_complete);
				Toast.makeText(getContext(),
						String.format("%s%s", appName,getContext().getResources().getString(R.string.app_install_dialog_install_complete)),
						Toast.LENGTH_SHORT).show();
				// The dialog closes only on success; on failure it stays open with the bar reset
				// to 0.
				dismiss();
			}
			
			@Override
			public void onInstallFailed(String packageName,int reason) {
				Log.d("AppInstallDialog", "onFailed:" + reason);
				statusView.setText(R.string.app_install_failed_simple);
				Toast.makeText(getContext(),
						String.format("%s%s", appName,getContext().getResources().getString(R.string.app_install_failed_simple)),
						Toast.LENGTH_SHORT).show();
				progressBar.setProgress(0);
			}
			
			@Override
			public void onInstallProgress(String packageName,int state, int downloaded, int total) {
				// Float division before scaling keeps the fraction: 30 of 120 downloaded gives
				// 0.25 * 100 = 25, where integer division would give 0.
				progressBar.setProgress((int)(((float)downloaded / total) * 100));
				// Visibility is checked so setVisibility runs only while the bar is hidden; later
				// callbacks only update the value.
				if(progressBar.getVisibility() != View.VISIBLE){
					progressBar.setVisibility(View.VISIBLE);
			    	Log.d("AppInstallDialog","setVisibility");
				}
				if(statusView.getVisibility() != View.VISIBLE)
					statusView.setVisibility(View.VISIBLE);
			}
		};
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap checks in order: search still running, no usable app, install already
				// under way, and only then starts a new install.
				if (searchStatus == SearchStatus.eSearchStatusSearching) {
					Toast.makeText(getContext(),R.string.app_install_dialog_searching,Toast.LENGTH_SHORT).show();
				} else {
					if (searchStatus == SearchStatus.eSearchStatusFailed || appItem == null) {
						Toast.makeText(getContext(),R.string.app_install_dialog_install_failed,Toast.LENGTH_SHORT).show();
					} else if (AppOperationManager.getInstance().isInstalling(appItem.getPackageName())) {
						Toast.makeText(getContext(),R.string.app_install_dialog_installing,Toast.LENGTH_SHORT).show();
					}
					else {
						// 3 for apps found through the Shafa search, 1 otherwise
						int installType = 1;
						// An exact class comparison, so a subclass of SfAppBriefInfo would get
						// type 1.
						if (appItem.getClass() == SfAppBriefInfo.class) {
							installType = 3;
						}
						AppOperationManager.getInstance().installApp(appItem.getPackageName(),
								appItem.getId(),installType);
						// Registering per package lets progress for this package reach the
						// dialog's bar and status text.
						AppOperationManager.getInstance().addInstallListener(appItem.getPackageName(),installListener);
						statusView.setVisibility(View.VISIBLE);
						statusView.setText(R.string.app_listitem_installing);
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// The same display name becomes both the title text and the keyword searchApp uses.
		String sourceName = VideoUtils.getSourceDisplayName(mid);
		getTitleView().setTextAppearance(context, R.style.appmessage_popup_title_style);
		getSubtitleView().setTextAppearance(context, 
				R.style.appmessage_popup_subtitle_style);
		
			getTitleView().setText("是否一键安装" + sourceName + "?");
			getSubtitleView().setText("该视频来自第三方,需要在电视上安装" + sourceName);
			((TextView)getPositiveButton()).setText("安装");
			
		// Creating the dialog already starts the search, before show() is called.
		searchApp(mid);
	}
	
	public void loadAppIcon(String url) {
		if (url != null && url.length() > 0) {
			// Options are built once on first use and reused for later icons; a null or empty URL
			// leaves the current icon untouched.
			if (iconOptions == null) {
				iconOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnLoading(R.drawable.app_default_square_icon)
				.showImageOnFail(R.drawable.app_default_square_icon)
				.cacheInMemory(true).cacheOnDisk(true).build();
			}
			
			Log.d("AppInstallDialog", "loadAppIcon " + url);
			ImageLoader.getInstance().displayImage(url, iconView, iconOptions);
		}
	}
	
	public void setAppTitle(String title) {
		// Null or empty titles are ignored, keeping the previous title and toast name.
		if (title != null && title.length() > 0) {
			appTitleView.setText(title);
			this.appName = title;
		}
	}
	
	public void setAppSubtitle(String subtitle) {
		if (subtitle != null && subtitle.length() > 0) {
			appSubtitleView.setText(subtitle);
		}
	}
	
	public void bindApp(ExtendedAppBriefInfo app) {
		// A null app only resets the search spinner and leaves appItem unchanged.
		if (app == null) {
			hideSearching();
			return;
		}
		// Exact class checks: any other ExtendedAppBriefInfo type leaves the source label as it
		// was.
		if (app.getClass() == SfAppBriefInfo.class) {
			sourceView.setText("来源:沙发管家");
		} else if (app.getClass() == DbAppBriefInfo.class) {
			sourceView.setText("来源:当贝市场");
		}
		
		setAppTitle(app.getAppName());
		// The app_version string is used as a format pattern filled with the version name.
		setAppSubtitle(String.format(getContext().getResources().getString(R.string.app_version), app.getVersionName()));
		loadAppIcon(app.getIconUrl());
		this.appItem = app;
		
		// If an install of this package is already running, the dialog attaches to it and shows
		// its current progress rather than waiting for the next callback.
		if (AppOperationManager.getInstance().isInstalling(this.appItem.getPackageName())) {
			AppOperationManager.getInstance().addInstallListener(appItem.getPackageName(), installListener);
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.app_listitem_installing);
			progressBar.setVisibility(View.VISIBLE);
			Pair<Integer, Integer> progress = AppOperationManager.getInstance().getInstallProgress(this.appItem.getPackageName());
			// Pair.first is the total and second the amount done; a zero total is skipped to avoid
			// dividing by zero. For example, 512 of 2048 gives 25.
			if (progress != null && progress.first != 0) {
				Log.d("AppInstallDialog", "progress :" + progress.second + ", " + progress.first);
				int per = (int)(((float)progress.second/progress.first) * 100);
				progressBar.setProgress(per);
			} else {
				Log.d("AppInstallDialog", "progress 0");
			}
		}
	}
	
	public void searchApp(String mid) {
		String keyword = VideoUtils.getSourceDisplayName(mid);
		// A null display name means no search at all, leaving searchStatus and the spinner as they
		// were.
		if (keyword != null) {
			final String packageName = VideoUtils.getSourcePackage(mid);
			
			searchStatus = SearchStatus.eSearchStatusSearching;
			showSearching();
			
       	 	Context context = getContext();
       	 	// The setting chooses which of the two market searches runs; both request page 1 with
       	 	// 10 results and handle the response the same way.
       	 	if(AppSettings.getInstance(context).isSearchFallback()){
       	 		Log.d("AppInstallDialog", "search shafa");
       	 		
	            AppSearchApi.searchShafaApps(getContext(), keyword, 1, 
	        			10, new Callback2<HttpResponse2<SfSearchResult>>() {
	        		
	        		@Override
	        		public void onResult(HttpResponse2<SfSearchResult> response2) {
	        			 
	        					// Failed is assumed first and cleared only by a match, so an error
	        					// response, empty data or no matching package all end in the
	        					// failure branch below.
	        					searchStatus = SearchStatus.eSearchStatusFailed;
	        					searchProgress.setVisibility(View.INVISIBLE);
	        					if (response2 != null && response2.isSuccess()) {
	        						SfSearchResult sr = response2.getData();
	        						List<SfAppBriefInfo> results = null;
	        						if (sr != null) {
	        							results = sr.getApps();
	        						}
	        						if (results != null) {
	        							for (SfAppBriefInfo app : results) {
	        								// Case-insensitive match on the source package; the
	        								// break means only the first match is bound.
	        								if (app.getPackageName().equalsIgnoreCase(packageName)) {
	        									bindApp(app);
	        									searchStatus = SearchStatus.eSearchStatusSuccess;
	        									searchStatusView.setVisibility(View.INVISIBLE);
	        									break;
	        								}
	        							}
	        						}
	        					}
	        				
	        				// Failure shows the search-failed text and the placeholder icon; the
	        				// spinner was already hidden above.
	        				if (searchStatus == SearchStatus.eSearchStatusFailed) {
	        					searchStatusView.setText(R.string.app_install_dialog_search_failed);
	        					searchStatusView.setVisibility(View.VISIBLE);
	        					noneIcon.setVisibility(View.VISIBLE);
	        				}
	        			}
	            	});
       	 	}
       	 	else
       	 	{
       	 		Log.d("AppInstallDialog", "search dangbei");
       	 		
	       	 		AppSearchApi.searchDbApps(getContext(), keyword, 1, 10,
	       	 			new Callback2<HttpResponse2<DbAppSearchResult>>() {
	       	 			@Override
		        		public void onResult(HttpResponse2<DbAppSearchResult> response2) {
		        		
		        					// Same handling as the other search branch, using this
		        					// market's result types.
		        					searchStatus = SearchStatus.eSearchStatusFailed;
		        					searchProgress.setVisibility(View.INVISIBLE);
		        					if (response2 != null && response2.isSuccess()) {
		        						DbAppSearchResult sr = response2.getData();
		        						List<DbAppBriefInfo> results = null;
		        						if (sr != null) {
		        							results = sr.getApps();
		        						}
		        						if (results != null) {
		        							for (DbAppBriefInfo app : results) {
		        								if (app.getPackageName().equalsIgnoreCase(packageName)) {
		        									bindApp(app);
		        									searchStatus = SearchStatus.eSearchStatusSuccess;
		        									searchStatusView.setVisibility(View.INVISIBLE);
		        									break;
		        								}
		        							}
		        						}
		        					}
		        				
		        				if (searchStatus == SearchStatus.eSearchStatusFailed) {
		        					searchStatusView.setText(R.string.app_install_dialog_search_failed);
		        					searchStatusView.setVisibility(View.VISIBLE);
		        					noneIcon.setVisibility(View.VISIBLE);
		        				}
		        			}
		            	});
       	 	}
		}
	}
	
	public void showSearching() {
		searchProgress.setVisibility(View.VISIBLE);
		searchStatusView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only the spinner is hidden; the status text stays visible with its current text.
	 */
	public void hideSearching() {
		searchProgress.setVisibility(View.INVISIBLE);
		searchStatusView.setVisibility(View.VISIBLE);
	}
}
