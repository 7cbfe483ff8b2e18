/*
 * Builds the header of an app detail screen: it inflates its layout into itself, then shows the
 * app's name, icon, size, download count, rating, description and a horizontal pager of
 * screenshots. The base constructor calls initViews before this constructor runs initImageOptions,
 * so the views exist before the image options do. Callers fill the view through the setters and
 * can reach the content, recommendation title, screenshot pager and mask through the getters.
 * Tapping the description area unfolds it to its full line count and hides its expand label and
 * arrow. Install, open and progress controls are found here and driven by the base class's
 * setDisplayStatus.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xiaomi.mitv.assistantcommon.R;

import java.text.DecimalFormat;

public class AppDetailView extends AppItemBaseView {
	private View rootView;
	private View contentGroup;
	private View recommendGroup;
	private TextView nameText;
	private ImageView iconImage;
	private TextView downloadText;
	private TextView rateText;
	private TextView sizeText;
	private ScreenView screenShotView;
	private View contentMaskView;
	private TextView contentInfoText;

	private boolean expanded = false;

	/**
	 * Built in the constructor after the base constructor has already run initViews, so both are
	 * still null during initViews and must not be used there.
	 */
	private DisplayImageOptions iconOptions, screenshotOptions;

	public AppDetailView(Context context) {
		super(context);
		initImageOptions();
	}

	/**
	 * Icons and screenshots share the same scaling and memory-plus-disk caching; they differ only
	 * in the placeholder shown while loading and on failure.
	 */
	private void initImageOptions() {
		iconOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.app_default_square_icon)
				.showImageOnFail(R.drawable.app_default_square_icon)
				.cacheInMemory(true).cacheOnDisk(true).build();
		screenshotOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.loading_picture)
				.showImageOnFail(R.drawable.loading_picture)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public void initViews() {
		// Inflating with this as root attaches the layout's children to this view and returns
		// this, which is a RelativeLayout through AppItemBaseView, so the cast holds.
		rootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.app_detail_top_group, this);

		recommendGroup = rootView.findViewById(R.id.app_detail_recomments_group);
		contentGroup   = rootView.findViewById(R.id.app_detail_content_group);
		contentMaskView = rootView.findViewById(R.id.app_detail_screentshot_pageview_mask);
		nameText = (TextView) rootView.findViewById(R.id.app_name_text);
		downloadText = (TextView) rootView.findViewById(R.id.app_download_text);
		rateText = (TextView) rootView.findViewById(R.id.app_rate_text);
		sizeText = (TextView) rootView.findViewById(R.id.app_size_text);
		// controlButton, progressBar and progressHintText are base-class fields that
		// setDisplayStatus toggles, so they must be assigned here before any status is applied.
		controlButton = (TextView) rootView.findViewById(R.id.app_control_button);
		progressBar = (ProgressBar) rootView.findViewById(R.id.app_install_progressbar);
		progressHintText = (TextView) rootView.findViewById(R.id.app_progress_hittext);
		iconImage = (ImageView) rootView.findViewById(R.id.app_icon_image);
		// Placeholder that stays until setAppIcon gets a non-empty URL.
		iconImage.setImageResource(R.drawable.app_default_square_icon);

		screenShotView = (ScreenView) rootView.findViewById(R.id.app_detail_screentshot_pageview);
		contentInfoText = (TextView) rootView.findViewById(R.id.app_content_info_text);

		int maxProgressValue = 0;

		progressBar.setMax(maxProgressValue);
	  
		int screenMarginBottom = (int) getResources().getDimension (
				R.dimen.app_detail_screenpageview_indicator_interval);
		int buttonMarginBottom = (int) getResources().getDimension (
				R.dimen.margin_45);
		// Pager tuning is passed straight to ScreenView; its seek bar is centred at the bottom,
		// raised by margin_45, and its indicators are spaced by the indicator-interval dimension.
		screenShotView.setOverScrollRatio(0.2f);
		screenShotView.setOvershootTension(0f);
		screenShotView.setScreenAlignment (0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		params.bottomMargin = buttonMarginBottom;
		screenShotView.setSeekBarPosition(params);
		screenShotView.setIndicatorInterval(screenMarginBottom);
		screenShotView.setCurrentScreen(0);
		
		final ImageView contentButtonIndicator = (ImageView) rootView.findViewById(
				R.id.app_content_button_indicator);
		final TextView  contentButtonText = (TextView) rootView.findViewById(
				R.id.app_content_button_text);
		// While expanded is false, a tap lifts the description's line cap to the text's current
		// line count and hides the expand label and its arrow.
		contentGroup.setOnClickListener (new OnClickListener () {
			@Override
			public void onClick(View v) {
				if (expanded == false) {
					contentInfoText.setMaxLines(contentInfoText.getLineCount());
					contentButtonText.setVisibility (View.GONE);
					contentButtonIndicator.setVisibility (View.GONE);
				}
			}
		});
		
		contentInfoText.addOnLayoutChangeListener (new OnLayoutChangeListener () {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
			}
		});
	}

	public void setAppName(String appName) {
		nameText.setText(appName);
	}
	
	public void setAppIcon (String iconUrl) {
	    // Null or empty URLs are ignored and the current image is kept; otherwise Universal Image
	    // Loader fetches asynchronously, shows the default square icon while loading or on
	    // failure, and caches the result.
	    if (TextUtils.isEmpty(iconUrl) == false) {
	        ImageLoader.getInstance().displayImage(iconUrl, iconImage, iconOptions);
	    }
	}

	public View getContentView() {
		return contentGroup;
	}

	public View getRecommentTitleView() {
		return recommendGroup;
	}
	
	public View getScreenShotView() {
	    return screenShotView;
	}
	
	public View getContentMaskView() {
	    return contentMaskView;
	}

	public void setAppSize(int size) {
	    // size is in bytes: 3000000 / 1048576 = 2.861..., which formats with at most two decimals
	    // as "2.86M"; 5242880 gives "5M" because trailing zeros are dropped.
	    String sizeValue = new DecimalFormat ("###.##").format(size / (1024 * 1024.0))
	            + "M" ;
		sizeText.setText (String.format(getResources().getString(R.string.app_size),
				sizeValue));
	}

	// 下载次数，单位:万。
	public void setAppDownload(long count) {
		// Counts above 10000 are shown in units of 万 with one decimal, so 25000 gives "2.5万";
		// 10000 or less stays a plain integer such as "8000".
		DecimalFormat df = new DecimalFormat("###.#");
	    String countValue = count > 10000 ? df.format(count / 10000.0) + "万"
                : Long.toString(count);
		// The plural quantity uses integer division: 25000 / 10000 = 2 > 1 picks 2, while 15000 /
		// 10000 = 1 picks 1.
		int quantity = ((count / 10000) > 1) ? 2 : 1;
		downloadText.setText(getResources().getQuantityString(
				R.plurals.app_install_count, quantity, countValue));
	}

	public void setAppRate(int rate) {
		rateText.setText (String.format(getResources().getString(R.string.app_rate), rate));
	}

	public void setAppContent(String content) {
		contentInfoText.setText(content);
	}

	public void setScreenShot(String[] shotUrls) {
		// Old pages are cleared first so each call replaces the whole set; a null or empty array
		// leaves the pager empty.
		screenShotView.removeAllScreens();
		if (shotUrls == null || shotUrls.length <= 0)
			return;
		// Every screenshot gets the same fixed size, read from dimension resources and truncated
		// to whole pixels.
		int width  = (int)getResources().getDimension( R.dimen.app_detail_screenshot_width_v2);
		int height = (int)getResources().getDimension( R.dimen.app_detail_screenshot_height_v2);
		for (int i = 0; i < shotUrls.length; ++i) {
			String url = shotUrls[i];
			if (TextUtils.isEmpty(url))
				continue;
			RelativeLayout layout = new RelativeLayout(getContext());
			ImageView shotImage = new ImageView(getContext());
			LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			// The gap depends on the array index, not on how many pages were added: with ["", a,
			// b], the image for a still gets a left margin.
			if (i > 0) {
			    params.leftMargin = (int) getResources().getDimension(R.dimen.margin_30);
			}
			shotImage.setLayoutParams(params);
			// This local placeholder is shown until the loader's loading image, and then the
			// fetched bitmap, replace it.
			shotImage.setImageResource(R.drawable.app_detail_default_screenshot);
			ImageLoader.getInstance().displayImage(url, shotImage, screenshotOptions);
			// Each image sits in its own RelativeLayout, and that wrapper is the child the pager
			// receives.
			layout.addView(shotImage);
			screenShotView.addView(layout);
		}
		// The pager returns to the first page after it is rebuilt.
		screenShotView.setCurrentScreen(0);
	}
}
