/*
 * A loading-aware page that inflates one scroll view holding a banner pager, a row of album
 * entries and a category grid, and lays a load-result overlay over it. Its owner fills it through
 * setBanners, setCategories and setAlbums. The scroll view stays hidden until setBanners or
 * setCategories is called. Poster images load from each item's first tag label as an image URL.
 * The image listener is told when there is no URL, or when a load ends. Two interceptors on the
 * scroll view keep horizontal swipes inside the banner from scrolling the page. Taps go to the
 * banner, album and category listeners.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evlerio.phone.remotecontroller.callback.ScreenCallback;
import com.evlerio.remotecontroller.phone.util.PosterColors;
import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.remotecontroller.ui.BannerPagerView;
import com.xiaomi.mitv.phone.remotecontroller.ui.FreezeGridView;
import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.LoadingFrameLayout;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppBase;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppCollection;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryPageBase extends LoadingFrameLayout{
    /**
     * Only read when a grid cell is first built: APP keeps the inflated cell layout, while VIDEO
     * moves the name and subtitle over the poster's top-left corner.
     */
    public static enum CategoryType {APP, VIDEO}
    /**
     * Fires with downloaded false when an item has no tag label URL, so the receiver must fill the
     * poster itself, and again after every URL load, with false on failure and true on success.
     */
    public interface CategoryImageListener {
        /**
         * @param self
         * @param imageView
         * @param downloaded - True -- the image has been loaded into the imageView.
         *                   - False -- the image has not been loaded into the imageView.
         * @param banner - True if the image belongs to a banner item.
         */
        public void onCategoryImageRequested(AppBase self, ImageView imageView, boolean downloaded, boolean banner);
    }
    /**
     * The index is the banner's position in the list last passed to setBanners. It fires from the
     * banner's mask view, not from the item root.
     */
    public interface BannerSelectListener {
        public void onBannerSelected(int index, AppBase self);
    }
    /**
     * The index is the entry's position among the arrays given to setAlbums. The name is null for
     * an entry that has only an icon.
     */
    public interface AlbumSelectListener {
        public void onAlbumSelected(int index, String name);
    }
    /**
     * Fired through performClick when a finger lifts on a grid cell that is bound to a non-null
     * item.
     */
    public interface CategorySelectListener {
        /**
         * @param index 对应所选item的索引
         * @param item 对应CategoryAdapter中所选item的实例
         */
        public void onCategorySelected(int index, AppCollection item);
    }

    /**
     * Backs the category grid, holding its own list and binding each cell's poster, title and
     * subtitle and its click handler.
     */
    public class CategoryAdapter extends BaseAdapter
    {
        /**
         * Filled by addAll in setData, so later changes to the caller's list do not reach the grid
         * until setData is called again.
         */
        private List<AppCollection> items = new ArrayList<AppCollection>();

        public boolean isEmpty()
        {
            return items.isEmpty();
        }
        
        /**
         * A null or empty list clears the grid. notifyDataSetChanged runs in every case, so the
         * grid redraws.
         */
        public void setData(List<? extends AppCollection> data)
        {
            items.clear();
            if (data != null && data.size() > 0) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        public int getCount()
        {
            return items.size();
        }

        public Object getItem(int index)
        {
            // Out-of-range indexes yield null, and getView then returns the cell without binding
            // it.
            return (index >= 0 && index < getCount()) ? items.get(index) : null;
        }

        public long getItemId(int index)
        {
            // Every item has id 0, so the grid cannot tell items apart by id.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            CategoryViewHolder holder = null;
            // A recycled view is reused only if its tag is a CategoryViewHolder. Any other view is
            // dropped and a new cell is inflated.
            if (convertView != null && convertView.getTag() instanceof CategoryViewHolder) {
                holder = (CategoryViewHolder)convertView.getTag();
            }
            
            if (holder == null) {
                final CategoryViewHolder newHolder = createCategoryViewHolder(parent);
                convertView = newHolder.getRootView();
                convertView.setTag(newHolder);
                // Draws the press highlight on DOWN and clears it on UP or CANCEL. Because it
                // returns true for every event, the view's own click handling never runs, so a
                // click comes only from the performClick on UP.
                convertView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Reads categorySelectorPress when the touch happens, so
                            // setCategorySelector also affects cells that already exist.
                            newHolder.getSelectView().setBackgroundResource(categorySelectorPress);
                        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                                   event.getAction() == MotionEvent.ACTION_CANCEL) {
                            newHolder.getSelectView().setBackgroundResource(R.color.transparent);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                newHolder.getRootView().performClick();
                            }
                        }

                        return true;
                    }
                });
                holder = newHolder;
            }
            
            // Runs on every bind, recycled cells included, so a stale poster is replaced by a
            // random colour before the new image arrives.
            if (isPosterMaskEnabled()) {
                int colorid = PosterColors.pickRandomColor();
                holder.getPosterView().setImageResource(colorid);
            }

            final AppCollection app = (AppCollection)getItem(position);
            if (app != null) {
                // Set again on each bind because a recycled cell moves to another position and
                // item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (categorySelectListener != null)
                            categorySelectListener.onCategorySelected(position, app);
                    }
                });

                // The first tag's label is used as the poster URL. EXACTLY_STRETCHED scales the
                // image to fill the poster view.
                AppInfo.AppTag tag = app.getTag(0);
                if (tag != null && !TextUtils.isEmpty(tag.getLabel())) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();
                    ImageLoader.getInstance().displayImage(tag.getLabel(), holder.getPosterView(), options,
                                                  new CategoryImageLoadingListener(app, false));
                }
                else if (categoryImageListener != null) {
                    categoryImageListener.onCategoryImageRequested(app, holder.getPosterView(), false, false);
                }
                
                // A null title or subtitle leaves the text view's current text in place.
                if (app.getTitle() != null) {
                    holder.getNameView().setText(app.getTitle());
                }
                if (app.getSubtitle() != null) {
                    holder.getExtraView().setText(app.getSubtitle());
                }
            }
            
            return convertView;
        }
    }

    public CategoryPageBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    public CategoryPageBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflates straight into this layout, so the scroll view, banner, grid and album row
        // become children of the page.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.app_category_page_v2, this);
        scrollView = (StrictScrollView)itemView.findViewById(R.id.app_category_container);
        scrollView.setVerticalScrollBarEnabled(false);
        // Stays hidden until setBanners or setCategories shows it, so the empty layout never
        // appears.
        scrollView.setVisibility(View.INVISIBLE); 
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // These two hooks steer the scroll view's touch handling around the banner.
        scrollView.setOnInterceptorTouchListener(touchInterceptor);
        scrollView.setOnInterceptorScrollListener(scrollInterceptor);
        
        bannerPager = (BannerPagerView)itemView.findViewById(R.id.app_category_banner);
        bannerPager.setFocusable(true);
        bannerPager.setFocusableInTouchMode(true);
        
        categoryGrid = (FreezeGridView)itemView.findViewById(R.id.app_category_category);
        categoryGrid.setFocusable(true);
        categoryGrid.setFocusableInTouchMode(true);
        categoryAdapter = new CategoryAdapter();
        categoryGrid.setAdapter(categoryAdapter);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added after the inflated content, so it draws above it; getLoadingView hands this view
        // to the loading base class.
        loadResult = new LoadResultView(getContext());
        loadResult.setLayoutParams(params);
        loadResult.setBackgroundResource(R.color.light_bg_v3);
        addView(loadResult);
        
        albumContainer = (LinearLayout)itemView.findViewById(R.id.app_album);

        // Defaults that replace the -1 field values. setCategorySelector and setBannerSelector can
        // override them later.
        categorySelectorPress = R.drawable.category_selector_press;
        bannerSelector = R.drawable.category_selector;
    }

    public void setBannerAutoMove(boolean enabled) {
        bannerPager.setAutoMovable(enabled);
    }
    
    public void setOnSwipeScrollListener(ScreenCallback callback) {
        scrollView.setOnSwipeScrollListener(callback);
    }
    
    /**
     * A null list keeps the current banner pages but still makes the page visible.
     */
    public void setBanners(List<? extends AppBase> banners) {
        if (banners != null) {
            bannerPager.setPageViews(createBannerViews(banners));
        }
        
        scrollView.setVisibility(View.VISIBLE);
    }
    
    /**
     * A null list keeps the current categories, because setData is skipped, but still makes the
     * page visible.
     */
    public void setCategories(List<? extends AppCollection> lists) {
        if (lists != null) {
            categoryAdapter.setData(lists);
        }

        scrollView.setVisibility(View.VISIBLE);
    }
    
    public void setAlbums(int icons[], String names[]) {
        // A null array counts as -1, and showNum is the larger count. For example, 3 icons and 2
        // names give 3 entries, the third with an icon only. Two nulls give -1, and the loop adds
        // nothing.
        final int iconNum = icons != null ? icons.length : -1;
        final int nameNum = names != null ? names.length : -1;
        final int showNum = iconNum > nameNum ? iconNum : nameNum;
        
        // Old entries are removed first, so each call replaces the whole row.
        albumContainer.removeAllViews();
        
        // Zero width with weight 1 gives every entry an equal share of the row; the one params
        // object is used for all of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        for (int i = 0; i < showNum; i++) {
            // The last entry is built without the right-hand divider.
            boolean bLast = i == showNum - 1;
            View item = null;
            if (i < iconNum && i < nameNum) {
                item = createAlbumView(icons[i], names[i], i, bLast);
            } else if (i < iconNum) {
                item = createAlbumView(icons[i], null, i, bLast);
            } else {
                // Reached only when i is at least iconNum, so -1 makes createAlbumView skip the
                // icon.
                item = createAlbumView(-1, names[i], i, bLast);
            }

            albumContainer.addView(item, params);
        }
    }

    
    /**
     * When the scroll view wants to intercept, it is refused for touches inside the banner, so the
     * pager keeps its horizontal swipe. Outside the banner the choice passes through.
     */
    private StrictScrollView.InterceptorTouchListener touchInterceptor = new StrictScrollView.InterceptorTouchListener() {
        @Override
        public boolean onInterceptTouch(int action, float x, float y, boolean intercepted) {
            if (intercepted) {
                return !isPointInBanner(x, y);
            }

            return intercepted;
        }
    };
    /**
     * On DOWN, sets how far a finger must move before the scroll view takes over. Inside the
     * banner the distance is a fifth of the banner width: a 1080 px banner gives 216. Elsewhere it
     * is the margin_30 dimension. Returns false, so this hook never intercepts by itself.
     */
    private StrictScrollView.InterceptorScrollListener scrollInterceptor = new StrictScrollView.InterceptorScrollListener() {
        @Override
        public boolean onTouchIntercept(int action, float x, float y) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (isPointInBanner(x, y)) {
                    int width = (int)(bannerPager.getWidth()/5);
                    scrollView.setMiniTriggerDistance(width);
                } else {
                    int height = (int)getContext().getResources().getDimension(R.dimen.margin_30);
                    scrollView.setMiniTriggerDistance(height);
                }
            }
            
            return false;
        }
    };
    
    /**Create an album item.
     * 
     * @param resId it's ID for a picture which present the name of the album.
     * @param title the title of the album.
     * @param position it's position in the album container.
     * 
     * @return the album item
     */
    private View createAlbumView(int resId, String title, final int position, boolean last) {
        // These params centre the icon vertically, and also the text when there is no icon. They
        // are replaced after that.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout content = new RelativeLayout(getContext());
        ImageView icon = null;
        TextView name = null;
        
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Only positive resource ids add an icon, so the -1 passed for name-only entries gives
        // none.
        if (resId > 0) {
            icon = new ImageView(getContext());
            icon.setImageResource(resId);
            // A fixed id so the text can be placed RIGHT_OF the icon inside this RelativeLayout.
            icon.setId(10);
            
            content.addView(icon, params);
        }
        
        // A null or empty title adds no text, leaving an icon-only entry.
        if (!TextUtils.isEmpty(title)) {
            name = new TextView(getContext());
            name.setTextAppearance(getContext(), R.style.album_normal_textstyle);
            name.setText(title);
            name.setPadding((int)getResources().getDimension(R.dimen.margin_20), 0, 0, 0);
            if (icon != null) {
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.RIGHT_OF, icon.getId());
                content.addView(name, param);
            } else {
                content.addView(name, params);
            }
        }
        
        // New params centre the icon and text group in the entry's cell.
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        RelativeLayout container = new RelativeLayout(getContext());
        container.addView(content, params);
        
        // A 1 px divider, margin_80 tall, sits on the right edge of every entry but the last.
        if (!last) {
            TextView line = new TextView(getContext());
            line.setBackgroundResource(R.color.black_10_percent);
            int height = (int)getResources().getDimension(R.dimen.margin_80);
            params = new RelativeLayout.LayoutParams(1, height);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            container.addView(line, params);
        }
        
        // The whole cell is clickable and reports the position and the title, which may be null.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (albumSelectListener != null) {
                    albumSelectListener.onAlbumSelected(position, title);
                }
            }
        });
        return container;
    }
    
    /**
     * Builds one pager page per banner, in list order. Each page gets its click handler, texts,
     * optional colour placeholder and poster load.
     */
    private List<View> createBannerViews(List<? extends AppBase> banners) {
        final List<View> views = new ArrayList<View>();
        for (int i = 0; i < banners.size(); ++i) {
            final AppBase app = banners.get(i);
            // Inflated with no parent, so layout attributes on the layout's root are not applied
            // here.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.banner_item, null);
            final View maskView = itemView.findViewById(R.id.banner_poster_mask);
            final int position = i;
            maskView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (bannerSelectListener != null) {
                        bannerSelectListener.onBannerSelected(position, app);
                    }
                }
            });
            // bannerSelector is read when the page is built, so setBannerSelector must come before
            // setBanners to take effect.
            maskView.setBackgroundResource(bannerSelector);

            BannerViewHolder holder = new BannerViewHolder(itemView);

            holder.getNameView().setText(app.getTitle());
            holder.getExtraView().setText(app.getSubtitle());

            if (isPosterMaskEnabled()) {
                int colorid = PosterColors.pickRandomColor();
                holder.getPosterView().setImageResource(colorid);
            }

            // IN_SAMPLE_INT lets the loader decode banner images at a reduced sample size instead
            // of stretching them.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
            AppInfo.AppTag tag = app.getTag(0);
            if (tag != null && !TextUtils.isEmpty(tag.getLabel())) {
                ImageLoader.getInstance().displayImage(tag.getLabel(), holder.getPosterView(), options,
                                              new CategoryImageLoadingListener(app, true));
            }
            else if (categoryImageListener != null) {
                categoryImageListener.onCategoryImageRequested(app, holder.getPosterView(), false, true);
            }

            views.add(itemView);        
        }
        
        return views;
    }

    /**
     * Looks up each child of a banner page on first use and caches it.
     */
    private static class BannerViewHolder {
        private View itemView;
        private ImageView posterView;
        private TextView nameView;
        private TextView extraView;

        public BannerViewHolder(View root) {
            itemView = root;
        }

        public TextView getExtraView() {
            if (extraView == null) {
                extraView = (TextView)itemView.findViewById(R.id.banner_extra);
            }

            return extraView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView)itemView.findViewById(R.id.banner_name);
            }

            return nameView;
        }

        public ImageView getPosterView() {
            if (posterView == null) {
                posterView = (ImageView)itemView.findViewById(R.id.banner_poster);
            }
            
            return posterView;
        }
    }

    /**
     * Stored as a grid cell's tag. It looks up each child on first use and caches it, so a
     * recycled cell skips findViewById.
     */
    private static class CategoryViewHolder {
        private View rootView;
        private ImageView posterView;
        private TextView nameView;
        private TextView extraView;
        private TextView selectView;
        
        public CategoryViewHolder(View root) {
            rootView = root;
        }
        
        public View getRootView() {
            return rootView;
        }

        public TextView getExtraView() {
            if (extraView == null) {
                extraView = (TextView)rootView.findViewById(R.id.category_extra);
            }
            
            return extraView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView)rootView.findViewById(R.id.category_name);
            }

            return nameView;
        }

        public ImageView getPosterView() {
            if (posterView == null) {
                posterView = (ImageView)rootView.findViewById(R.id.category_poster);
            }
            
            return posterView;
        }
        
        public View getSelectView() {
            if (selectView == null) {
                selectView = (TextView)rootView.findViewById(R.id.category_poster_select);
            }
            
            return selectView;
        }
    }

    private CategoryViewHolder createCategoryViewHolder(ViewGroup parent) {
        // Inflated against the grid with attachToRoot false, so the grid's layout params apply but
        // the grid adds the view itself.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.category_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(root);

        int paddingLeft = 0;
        int paddingTop = 0;
        RelativeLayout.LayoutParams params = null;
        switch (category) {
            case APP:
                break;
            // Pads the name by margin_30 and margin_26, aligns it to the poster's top-left, and
            // puts the subtitle below it. This needs the views to carry ids from the layout.
            case VIDEO:
                {
                    paddingLeft = (int)getResources().getDimension(R.dimen.margin_30);
                    paddingTop = (int)getResources().getDimension(R.dimen.margin_26);

                    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_LEFT, holder.getPosterView().getId());
                    params.addRule(RelativeLayout.ALIGN_TOP, holder.getPosterView().getId());
                    holder.getNameView().setPadding(paddingLeft, paddingTop, 0, 0);
                    holder.getNameView().setLayoutParams(params);

                    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_LEFT, holder.getNameView().getId());
                    params.addRule(RelativeLayout.BELOW, holder.getNameView().getId());
                    holder.getExtraView().setPadding(paddingLeft, 0, 0, 0);
                    holder.getExtraView().setLayoutParams(params);
                }
                break;
        }
        
        return holder;
    }
    
    public void setOnCategoryImageLoadListener(CategoryImageListener listener) {
        categoryImageListener = listener;
    }
    
    public boolean isPointInBanner(float x, float y) {
        // Rounds to the nearest pixel before the integer check.
        return isPointInBanner(Math.round(x), Math.round(y));
    }
    
    public boolean isPointInBanner(int x, int y) {
        int[] points = new int[2];
        bannerPager.getLocationOnScreen(points);
        
        // The banner's rectangle on screen, so x and y must be screen coordinates. Rect.contains
        // includes the left and top edges and excludes the right and bottom.
        Rect rect = new Rect(points[0], points[1], points[0] + bannerPager.getWidth(), points[1] + bannerPager.getHeight());
        return rect.contains(x, y);
    }
    
    public void setOnBannerSelectListener(BannerSelectListener listener) {
        bannerSelectListener = listener;
    }

    public void setOnCategorySelectListener(CategorySelectListener listener) {
        categorySelectListener = listener;
    }

    public void setOnAlbumSelectListener(AlbumSelectListener listener) {
        albumSelectListener = listener;
    }
    
    @Override
    public LoadingBaseView getLoadingView() {
        return loadResult;
    }

    /**
     * Subclasses return true to fill posters with a random colour before their images load.
     */
    protected boolean isPosterMaskEnabled() {
        return false;
    }

    /** Hook for a page that loads its own data (VideoCategoryPage); the base page is filled by its owner. */
    public void loadData() {
    }

    public void setCategory(CategoryType type) {
        // Affects only grid cells built after this call; existing and recycled cells keep their
        // layout.
        category = type;
    }

    public void setCategorySelector(int selector) {
        categorySelectorPress = selector;
    }

    public void setBannerSelector(int selector) {
        bannerSelector = selector;
    }

    /**
     * Forwards the result of a URL poster load to categoryImageListener. It keeps the item and
     * whether it is a banner, because the loader callbacks carry only the URI and the view.
     */
    private class CategoryImageLoadingListener extends SimpleImageLoadingListener {
        AppBase item;
        boolean isBanner;

        public CategoryImageLoadingListener(AppBase feed, boolean banner) {
            item = feed;
            isBanner = banner;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            super.onLoadingFailed(imageUri, view, failReason);
            if (categoryImageListener != null) {
                // downloaded is false here, so the receiver can fill in a fallback image.
                categoryImageListener.onCategoryImageRequested(item, (ImageView)view, false, isBanner);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (categoryImageListener != null) {
                // Fires after the loader has put the bitmap into the view.
                categoryImageListener.onCategoryImageRequested(item, (ImageView)view, true, isBanner);
            }
        }
    }

    /**
     * APP keeps grid cells in the layout as inflated until setCategory changes it.
     */
    private CategoryType category = CategoryType.APP;
    /**
     * The -1 values last only until initViews sets the default drawables.
     */
    private int categorySelectorPress = -1;
    private int bannerSelector = -1;

    private StrictScrollView scrollView;
    private BannerPagerView bannerPager;
    private LinearLayout albumContainer;
    private FreezeGridView categoryGrid;
    private CategoryAdapter categoryAdapter;
    private LoadResultView loadResult;
    private CategoryImageListener categoryImageListener;
    private BannerSelectListener bannerSelectListener;
    private CategorySelectListener categorySelectListener;
    private AlbumSelectListener albumSelectListener;
}
