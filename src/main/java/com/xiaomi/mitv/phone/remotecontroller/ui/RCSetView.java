/*
 * Builds a vertical settings list out of groups of Item objects. Each addGroup call appends an
 * optional group title, then one row per item, either an arrow row or a row with a drawn on/off
 * switch; each row is wrapped in an ItemContainer and followed by a divider. Style, height, margin
 * and background fields are read only while rows are built, so their setters must be called before
 * the addGroup calls they should affect. The switch bitmaps are loaded in initView, and their
 * widths size every switch. Taps on arrow rows go to TriggerClickListener and switch changes go to
 * StatusChangeListener, both keyed by the item's title.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义视图
 * 可以用来作为 设置界面
 * 自定义标题、Item等样式
 * 可以有多个分组
 *
 */
@SuppressLint("UseSparseArrays")
public class RCSetView extends LinearLayout {

	
	// 开关状态改变的监听器
	public interface StatusChangeListener {
		
		/**
		 * 当状态被改变的时候调用
		 * @param visible
		 */
		void onStatusChanged(String key, boolean visible);
	}
	
	// 触发事件，回调函数
	// 暂时把它当做一个列表项被点击时的监听器吧
	public interface TriggerClickListener {
		/**
		 * The key is the tapped row's title. The listener field is read at click time, so it can
		 * be set after the rows exist.
		 */
		void onTriggerClick(String key);
	}
	
	/**
	 * Plain data for one row, read directly by the row views. The title also serves as the key
	 * passed to both listeners.
	 */
	public static class Item {
		
		private String title;

		/**
		 * When this is non-empty and a large height is set, the row uses itemLargeHeight instead
		 * of itemHeight. An empty subtitle is hidden in switch rows.
		 */
		private String subtitle;

		/**
		 * Initial switch position. Tap toggles write the new state back here only when a status
		 * listener is set; drag releases leave it unchanged.
		 */
		private boolean checked;
		
		/**
		 * Chooses the row type: false gives an arrow row, true gives a switch row.
		 */
		private boolean switchable = false;
		
		public void setTitle(String title) {
			this.title = title;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void setSwitchable(boolean switchable) {
			this.switchable = switchable;
		}
	}
	
	/**
	 * Both listeners are looked up when an event happens, not when rows are built, so they may be
	 * set before or after addGroup.
	 */
	private TriggerClickListener triggerClickListener; 
	private StatusChangeListener statusChangeListener;
	
	/**
	 * Pixel height of every divider, converted from a dimension resource by a cast that truncates.
	 */
	private int dividerHeight;
	private boolean showGroupTitle = true;
	private int itemHeight;
	/**
	 * Resource ids for text appearances and the divider background, applied when each view is
	 * constructed.
	 */
	private int titleStyle = R.style.setting_title_textstyle;
	private int contentStyle = R.style.setting_content_textstyle;
	private int dividerColor = R.color.divider_color_black;
	private int groupStyle = R.style.setting_group_textstyle;
	/**
	 * One container per non-null item across all groups, in the order added. The background logic
	 * reads its last entry to restyle the previous row.
	 */
	private List<ItemContainer> itemContainers;
	
	/**
	 * A value not above zero means unset: the large height falls back to itemHeight, and each
	 * background falls back as described in addItems.
	 */
	private int itemLargeHeight = -1;
	private int itemMarginLeft = 0;
	private int itemMarginRight = 0;
	private int itemMarginTop = 0;
	private int itemMarginBottom = 0;
	/**
	 * With these values no divider is added above the first group, and each group's trailing
	 * divider is removed.
	 */
	private boolean showTopDivider = false;
	private boolean hideLastDivider = false;
	private int itemBackground = -1;
	private int firstItemBackground = -1;
	private int lastItemBackground = -1;
	// 控制是否能够改变指示位置
	private boolean indicatorCanMove = true;
	
	
	// 右箭头的图片
	private int arrowResId = R.drawable.arrow_right;

	public RCSetView(Context context) {
		super(context);
		initView();
	}
	
	public RCSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RCSetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Order matters here: the switch bitmaps must be loaded before any SwitchView2 is constructed,
	 * because initThumb reads their widths.
	 */
	private void initView() {
		// getDimension truncates on the cast while getDimensionPixelSize rounds. For example,
		// 1.5px becomes 1 for the divider but 2 for the item height.
		dividerHeight = (int) getResources().getDimension(R.dimen.setting_activity_item_divider);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.setting_activity_item_height);
		
		itemContainers = new ArrayList<RCSetView.ItemContainer>();
		// The on and off backgrounds use the same resource, so loadSwitchBitmaps decodes it once
		// and shares the bitmap for both.
		loadSwitchBitmaps(com.xiaomi.mitv.phone.tvassistant.R.drawable.switch_bg_dark,
				com.xiaomi.mitv.phone.tvassistant.R.drawable.switch_bg_dark,
				com.xiaomi.mitv.phone.tvassistant.R.drawable.switch_on_dark,
				com.xiaomi.mitv.phone.tvassistant.R.drawable.switch_off_dark);
		
		
		setOrientation(LinearLayout.VERTICAL);
	}
	

	
	/**
	 * 设置分割线的高度
	 * @param dimenResId
	 */
	public void setDividerHeight(int dimenResId) {
		// Takes a dimension resource id, not pixels. Only dividers created by later addGroup calls
		// are affected.
		dividerHeight = (int) this.getResources().getDimension(dimenResId);
	}
	
	/**
	 * 设置标题的文字样式
	 * @param style
	 */
	public void setTitleStyle(int style) {
		// Style ids are applied when views are built, so changing them leaves existing rows
		// unchanged.
		titleStyle = style;
	}
	
	/**
	 * 设置内容的文字样式
	 * @param style
	 */
	public void setContentStyle(int style) {
		contentStyle = style;
	}
	
	/**
	 * 设置分割线的颜色
	 * @param color
	 */
	public void setDividerColor(int color) {
		dividerColor = color;
	}
	
	/**
	 * 设置分组标题的样式
	 * @param style
	 */
	public void setGroupStyle(int style) {
		groupStyle = style;
	}
	
	/**
	 * 设置item项的高度
	 * @param dimenResId
	 */
	public void setItemHeight(int dimenResId) {
		// Dimension resource id. Used for rows without a subtitle, or for all rows when no large
		// height is set.
		itemHeight = (int) this.getResources().getDimension(dimenResId);
	}
	
	public void setItemLargeHeight( int dimenResId )
	{
		// Used only for rows whose item has a non-empty subtitle.
		itemLargeHeight = (int) this.getResources().getDimension(dimenResId);
	}
	 
	/**
	 * 设置item项的背景
	 * @param bg
	 */
	public void setItemBackGround(int bg) {
		// Background for middle rows, and for every row when the first and last backgrounds are
		// unset.
		itemBackground = bg;
	}
	
	/**
	 * The first and last backgrounds apply only when greater than zero. See addItems for how the
	 * previous last row is switched back to commBg.
	 */
	public void setItemBackgrounds(int firstBg, int commBg, int lastBg) {
		itemBackground = commBg;
		firstItemBackground = firstBg;
		lastItemBackground = lastBg;
	}
	
	/**
	 * Margins placed around the item view inside its container, for rows added later.
	 */
	public void setItemMargins(int left, int right, int top, int bottom) {
		itemMarginBottom = bottom;
		itemMarginLeft = left;
		itemMarginRight = right;
		itemMarginTop = top;
	}
	
	/**
	 * 添加分组
	 * @param title
	 */
	public void addGroup(String title, List<Item> items) {
		// Groups stack in call order. A null or empty list adds nothing, not even the title.
		addItems(items, title);	
	}
	
	public void setShowGroupTitle(boolean showGroupTitle) {
		this.showGroupTitle = showGroupTitle;
	}
	
	/**
	 * 返回item项目的总数量
	 * @return
	 */
	public int getItemCount() {
		// Counts item rows only, across all groups; titles, dividers and null items are not
		// included.
		return itemContainers.size();
	}
	

	
	
	/**
	 * 设置开关指示在改变的时候是否可以拖动
	 * 默认是可以的
	 * @param canMove
	 */
	public void setIndicatorCanMove(boolean canMove)
	{
		indicatorCanMove = canMove;
	}
	
	
	/**
	 * Decoded per RCSetView and read by all its switches. The width of onBackgroundBitmap sets the
	 * track width and the width of offThumbBitmap sets the thumb width.
	 */
	private Bitmap onBackgroundBitmap;
	private Bitmap offBackgroundBitmap;
	private Bitmap onThumbBitmap;
	private Bitmap offThumbBitmap;
	
	/**
	 * 加载开关图片
	 * @param onBgImg
	 * @param offBgImg
	 * @param onThumbImg
	 * @param offThumbImg
	 */
	public void loadSwitchBitmaps(int onBgImg, int offBgImg, int onThumbImg, int offThumbImg) {
		// Switches created earlier keep their size because initThumb copies the widths at
		// construction, but onDraw reads these fields on every draw.
		onBackgroundBitmap = BitmapFactory.decodeResource(getResources(), onBgImg);
		// Comparing ids lets an identical resource share one bitmap instead of being decoded
		// twice.
		if (offBgImg == onBgImg)
			offBackgroundBitmap = onBackgroundBitmap;
		else
			offBackgroundBitmap = BitmapFactory.decodeResource(getResources(), offBgImg);
		onThumbBitmap = BitmapFactory.decodeResource(getResources(), onThumbImg);
		offThumbBitmap = BitmapFactory.decodeResource(getResources(), offThumbImg);
	}
	
	/**
	 * 添加一组item项
	 * @param items
	 * @param title
	 */
	private void addItems(List<Item> items, String title) {
		// The early return keeps an empty group from adding a title with nothing under it.
		if (items == null || items.isEmpty()) {
			return;
		}
		
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT);
		// One params object serves every row of this call; its margins are set to the same values
		// on each pass.
		RelativeLayout.LayoutParams relativeParams =
				new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams dividerParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						dividerHeight);
		
		// 处理分组标题
		// 增加分组
		if (getChildCount() == 0 && showTopDivider) {
			/**
			 * 第一个items数组
			 */
			DividerView dvdV = new DividerView(getContext());
			dvdV.setBackgroundResource(dividerColor);
			addView(dvdV, dividerParams);
		}
		// A title needs both the flag on and non-empty text. The divider below the title is added
		// together with it.
		if (showGroupTitle && !TextUtils.isEmpty(title)) {
			GroupTitleView headView= new GroupTitleView(getContext());
			headView.setText(title);
			addView(headView, layoutParams);
			// 增加分割线
			DividerView dvdV = new DividerView(getContext());
			dvdV.setBackgroundResource(dividerColor);
			addView(dvdV, dividerParams);
		}

		
		for (int i = 0; i < items.size(); i++) {

			// Null entries are skipped entirely: no row, no divider, and no count in getItemCount.
			if (items.get(i) == null) {
				continue;
			}
				
			RelativeLayout itemView = null;
			if (!items.get(i).switchable) {
				itemView = new TextArrowItemView(getContext());
				((TextArrowItemView) itemView).setTitle(items.get(i).title);
			} else {
				itemView = new SwitchItemView(getContext());
				((SwitchItemView) itemView).bind(items.get(i));
			}
			relativeParams.leftMargin = itemMarginLeft;
			relativeParams.rightMargin = itemMarginRight;
			relativeParams.topMargin = itemMarginTop;
			relativeParams.bottomMargin = itemMarginBottom;
			
			ItemContainer ctn = new ItemContainer(getContext());
			ctn.addView(itemView, relativeParams);
			
			// Example with first, middle and last backgrounds set. Row 1 gets the first
			// background, and row 2 of a two-row group gets the last one. When row 3 arrives, two
			// containers exist, so row 2 is switched back to the middle background. With one
			// container and a first background set, this check is skipped, so row 1 keeps its
			// first background.
			if (itemContainers.size() > 1 || (itemContainers.size() > 0 && firstItemBackground <= 0)) {
				if (lastItemBackground > 0) {
					// 当添加新项时将上一项背景换为中间项
					ItemContainer tempBg = itemContainers.get(itemContainers.size() - 1);
					tempBg.setBackgroundResource(itemBackground);
				}
			}
			// The first-row check counts containers across all groups, while the last-row check
			// uses the index within this group. Each group's final row therefore takes the last
			// background until a later row replaces it.
			if (itemContainers.size() == 0 && firstItemBackground > 0) {
				// 当为第一个item时
				ctn.setBackgroundResource(firstItemBackground);
			} else if (i == items.size() - 1 && lastItemBackground > 0) {
				// 当为最后一个item时
				ctn.setBackgroundResource(lastItemBackground);
			} else {
				ctn.setBackgroundResource(itemBackground);
			}
			
			// Subtitle rows get itemLargeHeight only when it is positive; otherwise every row uses
			// itemHeight.
			if (!TextUtils.isEmpty( items.get(i).subtitle )
					&& (itemLargeHeight > 0)) {
				addView(ctn, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, itemLargeHeight));	
			} else {
				addView(ctn, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, itemHeight));
			}
			
			
			// 分割线
			DividerView dvdV = new DividerView(getContext());
			dvdV.setBackgroundResource(dividerColor);
			addView(dvdV, dividerParams);
			
			// Registered after the background choice above, so during that choice the list still
			// ends with the previous row.
			itemContainers.add(ctn);
		}
		// 处理最后一下分割线
		if (!hideLastDivider) {
			View lastDivider = getChildAt(getChildCount() - 1);
			if (lastDivider != null && lastDivider instanceof DividerView) {
				removeViewAt(getChildCount() - 1);
			}
		}
	}
	
	/**
	 * 设置状态改变时的回调函数
	 * @param listener
	 */
	public void setSetStatusChangeListener(StatusChangeListener listener) {
		statusChangeListener = listener;
	}
	
	/**
	 * 设置列表项点击的回调函数
	 * @param listener
	 */
	public void setTriggerClickListener(TriggerClickListener listener) {
		triggerClickListener = listener;
	}
	
	/**
	 * 组标题
	 *
	 */
	private class GroupTitleView extends TextView {

		/**
		 * Text appearance comes from groupStyle at construction. Vertical spacing is applied as
		 * padding from two dimension resources.
		 */
		public GroupTitleView(Context context) {
			super(context);
			setTextAppearance(getContext(), groupStyle);
			setPadding(0, 
					   getResources().getDimensionPixelSize(R.dimen.setting_group_simple_topmargin),
					   0, 
					   getResources().getDimensionPixelSize(R.dimen.setting_group_simple_bottommargin)
					  );
		}

	}
	
	
	/**
	 * 分割线
	 */
	private final class DividerView extends TextView {

		/**
		 * A bare TextView that becomes a line through the background colour and fixed height given
		 * in addItems. addItems recognises dividers by this type.
		 */
		public DividerView(Context context) {
			super(context);
		}
	}
	
	/**
	 * 开关，可点击切换或拖动按钮切换
	 *
	 */
	private class SwitchView2 extends View {

		/**
		 * dragging means the press began on the thumb, and moved means the finger passed the 10px
		 * slop. checked stays true until bind calls setChecked.
		 */
		private boolean dragging = false;
		private Item item = null;
		private boolean checked = true;
		/**
		 * thumbX is the thumb's left edge in view pixels and is used for drawing only while moved
		 * is true; targetX is the clamped drag position.
		 */
		private float thumbX = 0;
		private float thumbWidth = 0;
		private float targetX = 0;
		private float trackWidth;
		private Paint paint;
		private boolean moved = false;
		private float touchDownX = 0;


		public SwitchView2(Context context) {
			super(context);
			initThumb();
		}
		
		private void initThumb()
		{
			// Widths are copied once here, so this switch keeps its size even if loadSwitchBitmaps
			// is called again. The off thumb's width serves for both thumbs.
			trackWidth = onBackgroundBitmap.getWidth();
			thumbWidth = offThumbBitmap.getWidth();
			thumbX = (trackWidth - thumbWidth);
			paint = new Paint();
			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;
					// On press, the thumb's current span is computed: [trackWidth - thumbWidth,
					// trackWidth] when checked, [0, thumbWidth] when not. A press inside that span
					// starts a drag; a press elsewhere toggles at once.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						thumbX = trackWidth - thumbWidth;
						targetX = thumbX;
						float tmpLeft = thumbX;
						float tmpRight = trackWidth;
						if (!checked) {
							thumbX = 0;
							tmpLeft = 0;
							tmpRight = thumbWidth;
							targetX = thumbX;
						}
						moved = false;
						touchDownX = event.getX();
						if (touchDownX >= tmpLeft && touchDownX <= tmpRight) {
							dragging = true;
						} else {
							// Outside-thumb press: the state flips immediately, and the Item is
							// updated and the listener called only when a listener is set.
							checked = !checked;
							Item tmpItem = item;
							if (statusChangeListener != null && tmpItem != null) {
								tmpItem.setChecked(checked);
								statusChangeListener.onStatusChanged(tmpItem.title, checked);
							}
							invalidate();
							// Returning false declines the rest of this gesture from the touch
							// listener.
							ret = false;	
						}

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// A release after a real drag decides the state from where the thumb was
						// left. Any other release, including a tap on the thumb, toggles.
						if (dragging && moved) {
							moved = false;
							dragging = false;
							
							boolean newChecked = false;
							// The 10px margins work like this, with trackWidth 100 and thumbWidth
							// 40. An off switch dragged to thumbX 15 turns on (15 > 10). An on
							// switch dragged to thumbX 45 turns off (45 + 40 = 85 < 90). Smaller
							// drags snap back.
							if ((!checked) && (thumbX > 10) ) {
								newChecked = true;
							} else if (checked && 
									(thumbX + thumbWidth < (trackWidth - 10)) ){
								newChecked = false;
							} else {
								newChecked = checked;
							}
							
							// The listener hears only an actual change, and this path does not
							// write to Item.checked.
							if (statusChangeListener != null && newChecked != checked) {
								Item tmpItem = item;
								if (tmpItem != null) {
									statusChangeListener.onStatusChanged(tmpItem.title, newChecked);
								}
							}
							
							checked = newChecked;
							
							invalidate();
							
						} else {
							// Tap path: the state flips, and since moved is still false, onDraw
							// snaps the thumb to the new end.
							checked = !checked;
							Item tmpItem = item;
							if (statusChangeListener != null && tmpItem != null) {
								tmpItem.setChecked(checked);
								statusChangeListener.onStatusChanged(tmpItem.title, checked);
							}
							invalidate();
						}
							
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// The event is consumed but ignored, so moved stays false and the release
						// is handled as a tap.
						if (!indicatorCanMove) {
							return true;
						}
						
						// The event that crosses the 10px slop only sets moved; the thumb starts
						// following on the next move.
						if (!moved) {
							float tmp = event.getX() - touchDownX;
							if (Math.abs(tmp) >= 10) {
								moved = true;
							}
							return true;
						}
						// Centres the thumb under the finger, clamped to the track. With
						// trackWidth 100 and thumbWidth 40, x = 90 gives 70, which is clamped to
						// 60.
						targetX = event.getX() - thumbWidth / 2;
						if (targetX < 0) {
							targetX = 0;
						}
						if (targetX > (trackWidth - thumbWidth) ) {
							targetX = trackWidth - thumbWidth;
						}
						if (moved && dragging) {
							// Redraws only when the position actually changes.
							if (thumbX != targetX) {
								thumbX = targetX;
								invalidate();
							}
						}
					}
					
					return ret;
				}
				
			});
		}

		/**
		 * Sets the state without notifying the listener; bind uses it for the initial value.
		 */
		public void setChecked(boolean val) {
			
			if (val != checked) {
				checked = val;
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// During a drag the thumb is drawn at thumbX with the bitmaps of the state held before
			// the drag. Otherwise the thumb sits at the right end when checked and at the left end
			// when not.
			if (moved) {
				if (checked) {
					canvas.drawBitmap(onBackgroundBitmap, 0, 0, paint);
					canvas.drawBitmap(onThumbBitmap, thumbX, 0, paint);
				} else {
					canvas.drawBitmap(offBackgroundBitmap, 0, 0, paint);
					canvas.drawBitmap(offThumbBitmap, thumbX, 0, paint);
				}
			} else {
				if (checked) {
					canvas.drawBitmap(onBackgroundBitmap, 0, 0, paint);
					canvas.drawBitmap(onThumbBitmap, trackWidth - thumbWidth, 0, paint);
				} else {
					canvas.drawBitmap(offBackgroundBitmap, 0, 0, paint);
					canvas.drawBitmap(offThumbBitmap, 0, 0, paint);
				}
			}
			
			super.onDraw(canvas);
		}
	}

	/**
	 * 单一内容文本项，带右箭头，点击时触发回调
	 *
	 */
	private class TextArrowItemView extends RelativeLayout {

		private TextView titleView;

		/**
		 * Holds the title given to setTitle, which is sent as the key on click.
		 */
		private String key;
		
		public TextArrowItemView(Context context) {
			super(context);

			initLayout();
		}
		
		private void initLayout() {
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Title on the left and arrow on the right, both vertically centred.
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// Title Text
			titleView = new TextView(getContext());
			titleView.setTextAppearance(getContext(), titleStyle);
		
			addView(titleView, relativeParams);
			
			// Arrow icon
			relativeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			TextView arrowIcon = new TextView(getContext());
			// The arrow is drawn as the background of an empty TextView.
			arrowIcon.setBackgroundResource(arrowResId);
			addView(arrowIcon, relativeParams);
			
			// The whole row is clickable, and the listener is looked up at click time.
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (triggerClickListener != null) {
						triggerClickListener.onTriggerClick(key);
					}
				}
			});
		}
		
		void setTitle(String title) {
			key = title;
			titleView.setText(title);
		}
	}
	
	/**
	 * item项目容器
	 *
	 */
	public final class ItemContainer extends RelativeLayout {

		/**
		 * addItems puts one item view in each container. The setters below change that first
		 * child's margins.
		 */
		public ItemContainer(Context context) {
			super(context);
		}
		
		/**
		 * 设置item内部容器的左边距
		 * @param left
		 */
		public void setContentLeftPadding(int left) {
			// With no child there is nothing to adjust. Otherwise setLayoutParams applies the new
			// margin and requests a new layout.
			if (getChildCount() <= 0) {
				return;
			}
			View child = this.getChildAt(0);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams() ;
			layoutParams.leftMargin = left;
			child.setLayoutParams(layoutParams);
		}
		
		/**
		 * 设置item内部容器的顶部边距
		 * @param top
		 */
		public void setContentTopPadding(int top) {
			// Same guard and approach as the left margin, here for the top margin.
			if (getChildCount() <= 0) {
				return;
			}
			View child = this.getChildAt(0);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams() ;
			layoutParams.topMargin = top;
			child.setLayoutParams(layoutParams);
		}
		
		/**
		 * 设置item内部容器的底部边距
		 * @param bottom
		 */
		public void setContentBottomPadding(int bottom) {
			if (getChildCount() <= 0) {
				return;
			}
			View child = this.getChildAt(0);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams() ;
			layoutParams.bottomMargin = bottom;
			child.setLayoutParams(layoutParams);
		}
	}
	
	
	/**
	 * 带开关的设置项，包含标题、子标题和开关
	 *
	 */
	private class SwitchItemView extends RelativeLayout {
		private TextView titleView;

		private TextView subtitleView;
		
		private SwitchView2 switchView;
		
		public SwitchItemView(Context context) {
			super(context);

			initLayout();
		}
		
		private void initLayout() {
			// The left block stacks title and subtitle, and the switch sits on the right; both are
			// vertically centred.
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// 左侧容器视图
			RelativeLayout layoutL = new RelativeLayout(getContext());
			addView(layoutL, relativeParams);
			
			// 标题
			RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Title Text
			titleView = new TextView(getContext());
			// The fixed id lets the subtitle's BELOW rule point to the title inside layoutL.
			titleView.setId(100);
			titleView.setTextAppearance(getContext(), titleStyle);
			layoutL.addView(titleView, paramsTitle);

			// 子标题
			RelativeLayout.LayoutParams paramsSubT = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Gap between the title and the subtitle beneath it.
			paramsSubT.topMargin = getResources().getDimensionPixelSize(R.dimen.setting_activity_item_content_top_padding);
			paramsSubT.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsSubT.addRule(RelativeLayout.BELOW, titleView.getId());
			subtitleView = new TextView(getContext());
			subtitleView.setTextAppearance(getContext(), contentStyle);
			layoutL.addView(subtitleView, paramsSubT);
			
			switchView = new SwitchView2(getContext());
			relativeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// Sized from the bitmaps: the width is the track width and the height is the thumb
			// width.
			relativeParams.width = (int) switchView.trackWidth;
			relativeParams.height = (int) switchView.thumbWidth;
			switchView.setFocusable(true);
			switchView.setFocusableInTouchMode(true);
			addView(switchView, relativeParams);
		}
		
		/**
		 * Sets the texts and the initial switch state without a callback. It also stores the Item
		 * that the switch updates and reports by title.
		 */
		void bind(Item item) {
			titleView.setText(item.title);
			if (TextUtils.isEmpty(item.subtitle)) {
				// GONE removes the subtitle's space, so the title alone is centred in the row.
				subtitleView.setVisibility(View.GONE);
			} else {
				subtitleView.setText(item.subtitle);
			}
			switchView.setChecked(item.checked);
			switchView.item = item;
		}
	}
}
