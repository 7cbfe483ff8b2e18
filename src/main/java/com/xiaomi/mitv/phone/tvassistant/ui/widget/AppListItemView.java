/*
 * A list row for one app: it shows icon, name, version and size or usage text from an
 * AppInfo.AppOverview, inside a SwipeLayout that can slide open to reveal update and uninstall
 * buttons. bindData fills the texts, sizes the swipe area through updateExpandButtons when swiping
 * is enabled, and applies the status through the base setDisplayStatus. Swipe callbacks show or
 * hide the revealed buttons and fade them with the slide distance. Button taps go to an
 * OnAppCtrlBtnClickListener with a type code, and a touch the swipe layout reports as invalid is
 * passed to the listener given to setOnClickListener.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.text.DecimalFormat;

public class AppListItemView extends AppItemBaseView {
	private TextView nameText;

	private TextView versionText;

	private RelativeLayout itemLayout;

	private View contentGroup;

	private View dividerLine;

	private TextView frequencyText;

	private ImageView iconImage;

	private View iconGroup;

	private SwipeLayout swipeLayout;
	
	/**
	 * The slide distance of a fully open row, set by updateExpandButtons and used as the divisor
	 * of the reveal fade.
	 */
	private int expandOffset = 0;

	private View updateButton;

	private View uninstallButton;
	
	/**
	 * Kept here rather than registered on the View; only onSwipeInvalid calls it.
	 */
	private View.OnClickListener clickListener;
	
	private DisplayImageOptions iconOptions;
	
	private OnAppCtrlBtnClickListener ctrlBtnClickListener;
	
	/**
	 * btnType is 11 from the update button, 10 from uninstall, and the overview's getSdkVersion
	 * value from the row's own control button; fromExpandedView is true only for the two revealed
	 * buttons.
	 */
	public interface OnAppCtrlBtnClickListener {
		/**
		 * 控制item上的button和展开界面中两个button的点击事件.
		 * @param item
		 * @param overview
		 * @param btnType
		 */
		void onCtrlButtonClick (AppListItemView item,
				AppInfo.AppOverview overview,
				int btnType,
				boolean fromExpandedView);
	}

	public AppListItemView(Context context) {
		super(context);
		initOptions ();
	}

	/**
	 * Runs after the base constructor, so iconOptions is null during initViews; bindData is the
	 * first to use it.
	 */
	private void initOptions () {
		iconOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.app_default_square_icon)
				.showImageOnFail(R.drawable.app_default_square_icon)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
	
	@Override
	public void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		itemLayout = (RelativeLayout) inflater.inflate(
				R.layout.app_listview_item_v2, this);
		nameText = (TextView) itemLayout.findViewById(R.id.app_name_text);
		versionText = (TextView) itemLayout.findViewById(R.id.app_version_text);
		frequencyText = (TextView) itemLayout
				.findViewById(R.id.app_frequency_text);
		iconImage = (ImageView) itemLayout.findViewById(R.id.app_icon_image);
		iconGroup = itemLayout.findViewById(R.id.app_item_icon_group);
		controlButton = (TextView) itemLayout
				.findViewById(R.id.app_control_button);
		progressBar = (ProgressBar) itemLayout
				.findViewById(R.id.app_install_progressbar);
		progressHintText = (TextView) itemLayout
				.findViewById(R.id.app_progress_hittext);

		int maxProgressValue = 0;
		progressBar.setMax(maxProgressValue);

		contentGroup = itemLayout.findViewById(R.id.app_item_content_group);
		dividerLine = itemLayout.findViewById(R.id.app_item_divider_line);
		swipeLayout = (SwipeLayout) itemLayout.findViewById(R.id.app_item_content_swipe);
		
		// The revealed buttons become visible as soon as a swipe starts: both when getInstalls()
		// is 3, otherwise only uninstall.
		swipeLayout.setOnSwipeListener(new SwipeLayout.SwipeListener () {
			@Override
			public void onSwipeStart() {
				if (appOverview != null) {
					if (appOverview.getInstalls() == 3) {
						updateButton.setVisibility(View.VISIBLE);
						uninstallButton.setVisibility(View.VISIBLE);
					} else {
						uninstallButton.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void onSwipeEnd(int currentPosition) {
				// Position 0 is the closed row: for 3 both buttons are hidden, otherwise only the
				// update button is hidden; any other end position keeps the buttons shown.
				if (currentPosition == 0) {
					if (appOverview.getInstalls() == 3) {
						updateButton.setVisibility(View.GONE);
						uninstallButton.setVisibility(View.GONE);
					} else {
						updateButton.setVisibility(View.GONE);
					}
				} else {
					if (appOverview.getInstalls() == 3) {
						updateButton.setVisibility(View.VISIBLE);
						uninstallButton.setVisibility(View.VISIBLE);
					} else {
						uninstallButton.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void onSwipeInvalid() {
			    // A touch that the swipe layout did not treat as a swipe acts as a click on the
			    // whole row.
			    if (clickListener != null) {
			        clickListener.onClick(AppListItemView.this);
			    }
			}
		});
		
		swipeLayout.setOnCheckTouchDownListener(new SwipeLayout.TouchDownChecker() {
			@Override
			public boolean onCheckTouchDown(float touchX, float touchY) {
				// Only x is tested: false inside the control button's left-to-right span, true
				// anywhere else.
				if (touchX >= controlButton.getLeft()
						&& touchX < controlButton.getRight()) {
					return false;
				} else {
					return true;
				}
			}
		});
		
		swipeLayout.setOnSwipeChangeListener(new SwipeLayout.SwipeChangeListener() {
			@Override
			public void onSwipeChanged(int leftMargin, int topMargin) {
				// The fade follows the slide: with normal left 0, expandOffset 200 and leftMargin
				// -100, relativePos is 100 and alpha is 0.5; fully open gives 1.
				int relativePos = swipeLayout.getNormalLeft() - leftMargin;
				float alpha = (float) relativePos / (float) expandOffset;
				if (updateButton.getVisibility() == View.VISIBLE) {
					updateButton.setAlpha(alpha);
				}
				if (uninstallButton.getVisibility() == View.VISIBLE) {
					uninstallButton.setAlpha(alpha);
				}
			}
		});

		updateButton = itemLayout
				.findViewById(R.id.app_listitem_expand_update_button);
		uninstallButton = itemLayout
				.findViewById(R.id.app_listitem_expand_uninstall_button);
		// Tag -1 means no expand layout has been applied, so the first updateExpandButtons call
		// always sets margins and offset; 1 and 0 then record the two-button and the
		// uninstall-only layouts.
		updateButton.setTag(-1);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ctrlBtnClickListener != null && appOverview != null) {
					// Type 11 matches the update status code in setDisplayStatus.
					ctrlBtnClickListener.onCtrlButtonClick(AppListItemView.this,
							appOverview,
							11, true);
				}
			}
		});
		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ctrlBtnClickListener != null && appOverview != null) {
					// Type 10 matches the uninstall status code.
					ctrlBtnClickListener.onCtrlButtonClick(AppListItemView.this,
							appOverview,
							10, true);
				}
			}
		});
		controlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ctrlBtnClickListener != null && appOverview != null) {
					// Passes the same value bindData uses as the display status, so the listener
					// can tell which action the button showed.
					ctrlBtnClickListener
						.onCtrlButtonClick(AppListItemView.this,
								appOverview,
								appOverview.getSdkVersion(), false);
				}
			}
		});
	}

	private void updateExpandButtons() {
		if (appOverview == null) return;
		// Unboxing relies on the Integer tag set in initViews.
		int buttonTag = (Integer) updateButton.getTag();

		int updateRightMargin = (int) getResources().getDimension(R.dimen.app_listitem_expadn_btn_update_rightmargin);
		int uninstallRightMargin = (int) getResources().getDimension(R.dimen.app_listitem_expadn_btn_uninstall_rightmargin);
		
		// Two-button layout when getInstalls() is 3: each button gets its own right margin and the
		// wider scroll width.
		if (appOverview.getInstalls() == 3) {
			if (buttonTag != 1) {
				RelativeLayout.LayoutParams params = (LayoutParams) updateButton.getLayoutParams();
				params.rightMargin = updateRightMargin;
				updateButton.setLayoutParams(params);
				params = (LayoutParams) uninstallButton.getLayoutParams();
				params.rightMargin = uninstallRightMargin;
				uninstallButton.setLayoutParams(params);
				updateButton.setTag(1);
				
				expandOffset = (int) getResources().getDimension(R.dimen.app_listitem_expand_scroll_width);
				// Open offset for the swipe; the tag check stops this from running again on every
				// bind of the same kind.
				swipeLayout.setSwipeOffsets(expandOffset, 0);
				Log.d("ApplistItemViewV2", "update expand,offset:" + expandOffset);
			}

		} else {
			// Uninstall-only layout: the uninstall button takes the update button's right margin
			// and the smaller scroll width.
			if (buttonTag != 0) {
				RelativeLayout.LayoutParams params = (LayoutParams) uninstallButton.getLayoutParams();
				params.rightMargin = updateRightMargin;
				uninstallButton.setLayoutParams(params);
				updateButton.setTag(0);

				expandOffset = (int) getResources().getDimension(R.dimen.app_listitem_expand_small_scroll_width);
				swipeLayout.setSwipeOffsets(expandOffset, 0);
				Log.d("ApplistItemViewV2", "update expand,offset:" + expandOffset);
			}
		}
	}
	
	public void bindData(AppInfo.AppOverview overview) {
		// Null is ignored, leaving the previous data and views as they were.
		if (overview == null) return;
		setData(overview);
		// Icon source, first match wins: a bundled icon keyed by getName when isEnabled, then
		// getDescription loaded as an image URL, then the overview's own drawable, else the
		// default square icon.
		if (overview.isEnabled() && AppIcons.hasIcon(overview.getName())) {
		    iconImage.setImageResource(AppIcons.getIcon(overview.getName()));
		} else if (overview.getDescription() != null) {
			ImageLoader.getInstance().displayImage(overview.getDescription(),iconImage,iconOptions);
		}else if (overview.icon != null) {
			iconImage.setImageDrawable(overview.icon);
		} else {
			iconImage.setImageResource(R.drawable.app_default_square_icon);
		}

		// The title line shows getPackageName.
		nameText.setText(overview.getPackageName());

		/** 如果是已经安装的app，不显示版本号，名字单行显示并限制最大宽度。 **/
		if (overview.isInstalled()) {
			// Installed apps get a single line capped at the list-item name width.
			nameText.setSingleLine();
			int maxWidth = getResources().getDimensionPixelSize(
					R.dimen.apk_list_view_item_name_width);
			nameText.setMaxWidth(maxWidth);
		}

		if (overview.isInstalled()) {
		    // Installed rows hide the version line; others show the system label when enabled, or
		    // the getDownloadUrl value through the app_version format.
		    versionText.setVisibility(View.GONE);
		} else {
			if (overview.isEnabled()) {
				versionText.setText(getResources().getString(R.string.app_system));
			} else {
				String version = overview.getDownloadUrl();
				versionText.setText(String.format(getResources().getString(
						R.string.app_version), version));
			}
		}

		DecimalFormat df = new DecimalFormat("###.##");
		String sizeValue;
		// Size text: getRank is read as bytes, so 3145728 gives "3M"; if it is not positive,
		// getPosition is divided only by 1024, so 2560 gives "2.5M"; with neither, a failure
		// message is shown.
		if (overview.getRank() > 0) {
			sizeValue = df.format(overview.getRank() / (1024 * 1024.0)) + "M";
		} else if (overview.getPosition() > 0) {
			sizeValue = df.format(overview.getPosition() / 1024.0) + "M";
		} else {
			sizeValue = getResources().getString(R.string.app_message_failed);
		}

		if (overview.isInstalled()) {
			String frequencyPrefix = getResources().getString(
					R.string.apk_file_list_view_item_frequcy_text);
			frequencyText.setText(frequencyPrefix + sizeValue);
		} else {
			String downCountValue;
			if (overview.getSize() > 0L) {
				// Thousands are grouped, so 12345 becomes "12,345"; the plural form is 2 for any
				// count above 1.
				String countValue = new DecimalFormat("#,###").format(overview.getSize());
				int quantity = (overview.getSize() > 1L) ? 2 : 1;
				downCountValue = getResources().getQuantityString(
						R.plurals.app_user_used, quantity, countValue);
			} else {
				downCountValue = getResources().getString(
						R.string.app_message_failed);
			}

			// Enabled apps show a fixed source label; the rest show the size and count joined, for
			// example "2.5M | " followed by the count text.
			if (overview.isEnabled()) {
				frequencyText.setText(R.string.app_from_xiaomi);
			} else {
				frequencyText.setText(sizeValue + " | " + downCountValue);
			}
		}
		// updateExpandButtons is called only from here, so enabling swiping affects the expand
		// layout at the next bindData.
		if (swipeLayout.isCanSwipe()) {
			updateExpandButtons();
		}
		// getSdkVersion supplies the display status code.
		setDisplayStatus(overview.getSdkVersion());
	}

	public TextView getNameText() {
		return nameText;
	}

	public View getDividerView() {
		return dividerLine;

	}

	public TextView getVersionText() {
		return versionText;
	}

	public View getIconView() {
		return iconGroup;
	}

	public TextView getFrequencyView() {
		return frequencyText;
	}

	public void openSwipe() {
		setSwipeOpen(true);
	}

	public void closeSwipe() {
		setSwipeClosed(true);
	}
	
	public void setSwipeOpen(boolean smooth) {
	    if (smooth) {
	        // -1 and 0 are the positions used for open and closed; smooth animates through
	        // swipeTo, otherwise setToPosition jumps straight there.
	        swipeLayout.swipeTo(-1);
	    } else {
	        swipeLayout.setToPosition(-1);
	    }
	}
	
	public void setSwipeClosed(boolean smooth) {
	    if (smooth) {
	        swipeLayout.swipeTo(0);
	    } else {
	        swipeLayout.setToPosition(0);
	    }
	}
	
	public boolean isSwipeOpen() {
	    // Any position other than the normal one counts as open.
	    return !swipeLayout.isInNormalPosition();
	}

	public void setCanSwipe(boolean canSwipe) {
		swipeLayout.setCanSwipe(canSwipe);
		if (canSwipe) {
			// Direction 0 is set each time swiping is enabled; disabling leaves the direction
			// unchanged.
			swipeLayout.setSwipeDirection(0);
		}
	}

	@Override
	public void setOnClickListener (View.OnClickListener listener) {
	    clickListener = listener;
	}
	
	public void setOnAppCtrlBtnClickListener (OnAppCtrlBtnClickListener listener) {
		ctrlBtnClickListener = listener;
	}

	public void setContentBackgroundResId(int resId) {
		contentGroup.setBackgroundResource(resId);
	}

	public void setContentMargin(int leftMargin, int rightMargin) {
		LayoutParams params = (LayoutParams) contentGroup
				.getLayoutParams();
		// Zero or negative values keep the existing margin; the params object is changed in place
		// without setLayoutParams, so the change shows at the next layout pass.
		if (leftMargin > 0)
			params.leftMargin = leftMargin;
		if (rightMargin > 0)
			params.rightMargin = rightMargin;
	}
}
