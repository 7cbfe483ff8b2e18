/*
 * Builds a non-circular banner pager inside a RelativeLayout. Each constructor inflates the
 * category page layout and sets up the pager, then setBannerItems turns a list of AppBase items
 * into one inflated banner view per item. Each banner shows the item's title and subtitle, loads
 * its poster through Universal Image Loader from the label of tag 0, and reports clicks with the
 * item's index. Image outcomes go to the CategoryImageLoadListener, either from the loader
 * callbacks or straight away when an item has no poster URL. The selector drawable and the
 * no-poster callback are read while views are built, so set them before setBannerItems; the select
 * listener is read at click time.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppBase;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerPagerViewRemoteControl extends RelativeLayout {
    private ImageView bannerTip;

    public BannerPagerViewRemoteControl(Context context) {
        super(context);
        initView();
    }

    public BannerPagerViewRemoteControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerPagerViewRemoteControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private CategoryImageLoadListener categoryImageLoadListener;
    private BannerPagerView bannerView;
    protected BannerSelectListener bannerSelectListener;
    /**
     * Background for each banner's click mask. The -1 start value is replaced in initView by
     * category_selector, and a later change reaches only banners built after it.
     */
    private int bannerSelector = -1;

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With this view as root and attachToRoot defaulting to true, the layout's children are
        // attached here and the returned v is this view itself.
        View v = inflater.inflate(R.layout.app_category_page_v4, this);

        bannerView = (BannerPagerView) v.findViewById(R.id.app_category_banner);
        bannerView.setFocusable(true);
        bannerView.setFocusableInTouchMode(true);
        bannerView.setCircular(false);
        bannerSelector = R.drawable.category_selector;

        bannerTip = (ImageView) v.findViewById(R.id.banner_tip);
    }

    public ImageView getBannerTip() {
        return bannerTip;
    }

    public void setBannerAutoMove(boolean moving) {
        bannerView.setAutoMovable(moving);
    }

    public void setBannerItems(List<? extends AppBase> items) {
        // A null list is ignored and the current pages stay; an empty list is passed on as an
        // empty page list.
        if (items == null) {
            return;
        }
        bannerView.setPageViews(createBannerViews(items));
    }

    /**
     * Builds one page per item in list order, so a page's index matches the position later passed
     * to onBannerSelected.
     */
    private List<View> createBannerViews(List<? extends AppBase> items) {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < items.size(); i++) {
            final AppBase item = items.get(i);
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.banner_item_rc, null);
            final View poster_mask = itemView.findViewById(R.id.banner_poster_mask);
            // Copied into a final local so each anonymous click listener reports its own index;
            // for example, the third banner reports 2.
            final int position = i;
            poster_mask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerSelectListener != null) {
                        bannerSelectListener.onBannerSelected(position, item);
                    }
                }
            });
            poster_mask.setBackgroundResource(bannerSelector);
            BannerViewHolder viewHolder = new BannerViewHolder(itemView);
            viewHolder.getNameView().setText(item.getTitle());
            viewHolder.getExtraView().setText(item.getSubtitle());
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // The first tag's label is used as the poster URL. A missing tag or an empty label
            // skips loading and reports failure at once, with animate set to true.
            AppInfo.AppTag tag = item.getTag(0);
            if (tag != null && !TextUtils.isEmpty(tag.getLabel())) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(tag.getLabel(), viewHolder.getPosterView(), options, new ImageLoadListener(item, true));
            }
            else {
                if (categoryImageLoadListener != null) {
                    categoryImageLoadListener.onCategoryImageLoaded(item, viewHolder.getPosterView(), false, true);
                }
            }
            views.add(itemView);
        }
        return views;
    }

    public void setOnCategoryImageLoadListener(CategoryImageLoadListener listener) {
        categoryImageLoadListener = listener;
    }

    public static interface CategoryImageLoadListener {
        public void onCategoryImageLoaded(AppBase app, ImageView view, boolean succ, boolean animate);
    }

    /**
     * Wraps one inflated banner and looks up each child view on its first request, caching it for
     * later calls.
     */
    private static class BannerViewHolder {
        private View view;
        private TextView nameView;
        private ImageView posterView;
        private TextView extraView;

        public BannerViewHolder(View v) {
            view = v;
        }

        public TextView getExtraView() {
            if (extraView == null) {
                extraView = (TextView) view.findViewById(R.id.banner_extra);
            }
            return extraView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView) view.findViewById(R.id.banner_name);
            }
            return nameView;
        }

        public ImageView getPosterView() {
            if (posterView == null) {
                posterView = (ImageView) view.findViewById(R.id.banner_poster);
            }
            return posterView;
        }
    }

    /**
     * Holds the item and animate flag for one poster load, so the loader callbacks can tell which
     * item finished. Failure is forwarded with succ false and success with succ true.
     */
    private class ImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        AppBase item;
        boolean animateOnLoad;

        public ImageLoadListener(AppBase item, boolean animate) {
            super();
            this.item = item;
            this.animateOnLoad = animate;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
            super.onLoadingFailed(imageUri, view, reason);
            if (categoryImageLoadListener != null) {
                categoryImageLoadListener.onCategoryImageLoaded(item, (ImageView) view, false, animateOnLoad);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            super.onLoadingComplete(imageUri, view, bitmap);
            if (categoryImageLoadListener != null) {
                categoryImageLoadListener.onCategoryImageLoaded(item, (ImageView) view, true, animateOnLoad);
            }
            // Clears the pager's background once any poster finishes loading; failed loads leave
            // it in place.
            bannerView.setBackgroundDrawable(null);
        }
    }

    public void setOnBannerSelectListener(BannerSelectListener listener) {
        bannerSelectListener = listener;
    }

    public interface BannerSelectListener {
        public void onBannerSelected(int position, AppBase app);
    }

    public void setBannerSelector(int resourceId) {
        bannerSelector = resourceId;
    }
}
