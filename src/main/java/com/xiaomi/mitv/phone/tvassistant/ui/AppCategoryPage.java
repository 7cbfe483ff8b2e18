/*
 * Shows a banner pager above a grid of app categories, and keeps both hidden until loading is
 * done. init inflates the layout and routes grid clicks to a CategorySelectListener. One second
 * later it adds a centered RCLoadingViewV2 and starts loading. stopLoading hands off to the base
 * class and reveals the content only once both the banner and category flags are true.
 * getBannerViews builds one clickable poster view per banner, and CategoryAdapter binds grid cells
 * with a random placeholder color and a remote image.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evlerio.remotecontroller.phone.util.PosterColors;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.remotecontroller.ui.BannerPagerView;
import com.xiaomi.mitv.phone.remotecontroller.ui.FreezeGridView;
import com.xiaomi.mitv.phone.remotecontroller.ui.RCLoadingViewV2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.StrictScrollView;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppGroup;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppList;

import java.util.ArrayList;
import java.util.List;

public class AppCategoryPage extends LoadingFrameLayout {
    /**
     * Starts INVISIBLE and is shown only by stopLoading, so nothing partial appears while loading.
     */
    private StrictScrollView container;

    private BannerPagerView banner;
    private FreezeGridView categoryGrid;
    private CategoryAdapter categoryAdapter;
    private RCLoadingViewV2 loadingView;
    private List<AppGroup> banners = new ArrayList<AppGroup>();
    /**
     * stopLoading needs this flag and categoryLoaded to both be true before it reveals the page.
     */
    private boolean bannerLoaded = false;
    private List<AppList> categories = new ArrayList<AppList>();
    private boolean categoryLoaded = false;
    private BannerSelectListener bannerSelectListener;
    private CategorySelectListener categorySelectListener;

    public AppCategoryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppCategoryPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundResource(R.color.light_bg_v3);
        // Inflating with this as root attaches the layout to this page, so contentView is the page
        // itself.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.app_category_page, this);
        container = (StrictScrollView) contentView.findViewById(R.id.app_category_container);
        container.setVerticalScrollBarEnabled(false);
        container.setVisibility(View.INVISIBLE);

        banner = (BannerPagerView) contentView.findViewById(R.id.app_category_banner);
        banner.setFocusable(true);
        banner.setFocusableInTouchMode(true);

        categoryGrid = (FreezeGridView) contentView.findViewById(R.id.app_category_category);
        categoryGrid.setFocusable(true);
        categoryGrid.setFocusableInTouchMode(true);
        categoryAdapter = new CategoryAdapter(getContext());
        categoryGrid.setAdapter(categoryAdapter);

        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored when no listener is set or when the item at the position is
                // null.
                if (categorySelectListener != null && parent != null) {
                    AppList appList = (AppList) parent.getItemAtPosition(position);
                    if (appList != null) {
                        categorySelectListener.onCategorySelected(position, appList);
                    }
                }
            }
        });

        // View.postDelayed queues the runnable until the view is attached
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after construction; until then loadingView is null and
                // getLoadingView returns null.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                loadingView = new RCLoadingViewV2(getContext());
                loadingView.setLayoutParams(params);
                addView(loadingView);
                // Called only after the loading view is added, so getLoadingView returns it
                // instead of null.
                startLoading();
            }
        }, 1000);
    }

    @Override
    public void stopLoading() {
        // An early call with only one half loaded does nothing; the page stays hidden until a call
        // comes with both flags set.
        if (bannerLoaded && categoryLoaded) {
            super.stopLoading();
            container.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds one inflated banner_item per entry in banners, in list order. For example, three
     * banners give three views whose clicks report positions 0, 1 and 2 with the matching group.
     */
    private List<View> getBannerViews() {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < banners.size(); i++) {
            // Final copies are needed so each click listener captures its own index and group.
            final int position = i;
            final AppGroup appGroup = banners.get(i);
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.banner_item, null);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerSelectListener != null) {
                        bannerSelectListener.onBannerSelected(position, appGroup);
                    }
                }
            });
            BannerViewHolder holder = new BannerViewHolder(itemView);
            holder.getNameView().setText(appGroup.getTitle());
            holder.getExtraView().setText(appGroup.getSubtitle());
            // A random color resource fills the poster at once and is replaced if the image loader
            // later succeeds.
            int id = PosterColors.pickRandomColor();
            holder.getPosterView().setImageResource(id);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true).cacheOnDisk(true).build();
            // The first tag's label is used as the image URL; a banner without a first tag keeps
            // its color placeholder.
            AppInfo.AppTag apptag = appGroup.getTag(0);
            if (apptag != null) {
                Log.i("AppCategoryPage", "url: " + apptag.getLabel());
                ImageLoader.getInstance().displayImage(
                        apptag.getLabel(),
                        holder.getPosterView(), options);
            }
            views.add(itemView);
        }
        return views;
    }

    public void setOnBannerSelectListener(BannerSelectListener listener) {
        bannerSelectListener = listener;
    }

    public void setOnCategorySelectListener(CategorySelectListener listener) {
        categorySelectListener = listener;
    }

    /**
     * Null until the delayed runnable in init has run.
     */
    @Override
    public RCLoadingViewV2 getLoadingView() {
        return loadingView;
    }

    /**
     * Looks up each child view on first access and caches it, so repeated getters skip
     * findViewById.
     */
    private static class BannerViewHolder {
        private View itemView;
        private ImageView posterView;
        private TextView nameView;
        private TextView extraView;

        public BannerViewHolder(View view) {
            itemView = view;
        }

        public TextView getExtraView() {
            if (extraView == null) {
                extraView = (TextView) itemView.findViewById(R.id.banner_extra);
            }
            return extraView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView) itemView.findViewById(R.id.banner_name);
            }
            return nameView;
        }

        public ImageView getPosterView() {
            if (posterView == null) {
                posterView = (ImageView) itemView.findViewById(R.id.banner_poster);
            }
            return posterView;
        }
    }

    private static class CategoryAdapter extends ListDataAdapter<AppList> {

        public CategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder = null;
            // Recycled views whose tag is not a CategoryViewHolder are not reused; a new cell is
            // inflated instead.
            if (convertView == null || !(convertView.getTag() instanceof CategoryViewHolder)) {
                convertView = LayoutInflater.from(getContext2()).inflate(R.layout.category_item, parent, false);
                holder = new CategoryViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // A new random color is picked on every bind and used as the loading and failure
            // image, so a recycled cell can change color between binds.
            int id = PosterColors.pickRandomColor();
            holder.getPosterView().setImageResource(id);
            AppList appGroup = getItem(position);
            if (appGroup != null) {
                // The first tag's label is the image URL; without a first tag the cell shows only
                // the color.
                AppInfo.AppTag apptag = appGroup.getTag(0);
                if (apptag != null) {
                    Log.i("AppCategoryPage", "url: " + apptag.getLabel());
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .showImageOnLoading(id)
                            .showImageOnFail(id)
                            .cacheInMemory(true).cacheOnDisk(true).build();
                    ImageLoader.getInstance().displayImage(
                            apptag.getLabel(),
                            holder.getPosterView(), options);
                }
                if (appGroup.getItem(0) != null) {
                }
            }
            return convertView;
        }
    }

    /**
     * Same lazy lookup and caching as BannerViewHolder, for the grid cell's single poster.
     */
    private static class CategoryViewHolder {
        private View itemView;
        private ImageView posterView;

        public CategoryViewHolder(View view) {
            itemView = view;
        }

        public ImageView getPosterView() {
            if (posterView == null) {
                posterView = (ImageView) itemView.findViewById(R.id.category_poster);
            }
            return posterView;
        }
    }

    public interface BannerSelectListener {
        /**
         * pos is the banner's index in banners at the time getBannerViews built the views.
         */
        public void onBannerSelected(int pos, AppGroup appGroup);
    }

    public interface CategorySelectListener {
        /**
         * pos is the grid position, and appList is the adapter item at that position.
         */
        public void onCategorySelected(int pos, AppList appList);
    }
}
