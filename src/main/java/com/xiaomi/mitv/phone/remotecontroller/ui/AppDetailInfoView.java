/*
 * Builds an app detail page as a full-size AppListView whose list header holds a screenshot pager
 * with a vertical info container below it, so both scroll away with the rows. Each constructor
 * calls initViews, which creates everything in code and reads the screenshot image options and
 * dimensions from resources. Callers fill the list through getAppListView.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiaomi.mitv.assistantcommon.R;

public class AppDetailInfoView extends RelativeLayout {

    /**
     * The info container is positioned below the screenshot pager by this id inside the header
     * layout.
     */
    private static final int SCREEN_SHOOT_PAGE_VIEW_ID = 100;

    private ScreenPagesView screenPagesView;
    private LinearLayout infoContainer;
    private AppListView appListView;

    private DisplayImageOptions displayOptions;

    private int screenshotWidth;
    private int screenshotHeight;
    private int screenshotPadding;

    public AppDetailInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public AppDetailInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AppDetailInfoView(Context context) {
        super(context);
        initViews();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // Empty or failed screenshot URIs fall back to the default screenshot drawable. Images are
        // sampled down by integer factors and cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.app_detail_default_screenshot)
                .showImageOnFail(R.drawable.app_detail_default_screenshot).cacheInMemory(true).cacheOnDisk(true)
                .build();

        screenshotWidth = (int) getResources().getDimension(
                R.dimen.app_detail_screenshot_width);
        screenshotHeight = (int) getResources().getDimension(
                R.dimen.app_detail_screenshot_height);
        screenshotPadding = (int) getResources().getDimension(
                R.dimen.app_detail_padding_50);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        appListView = new AppListView(getContext());
        addView(appListView, params);

        // 作为ListView的头部，包含截屏和信息，随列表滚动
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        // The header is set before its children are added. As the list's header view it scrolls
        // with the rows.
        appListView.setHeadView(relativeLayout);

        screenPagesView = new ScreenPagesView(getContext());
        // The id must be on the pager for the info container's BELOW rule to resolve to it.
        screenPagesView.setId(SCREEN_SHOOT_PAGE_VIEW_ID);
        // Bottom padding separates the pager from the info container below it.
        screenPagesView.setPadding(0, 0, 0, screenshotPadding);
        int spacing = (int) getResources().getDimension(
                R.dimen.app_detail_shot_indicator_padding);
        screenPagesView.setIndicatorInterval(spacing);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        relativeLayout.addView(screenPagesView, params);

        infoContainer = new LinearLayout(getContext());
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, SCREEN_SHOOT_PAGE_VIEW_ID);
        relativeLayout.addView(infoContainer, params);
    }

    public AppListView getAppListView() {
        return appListView;
    }

    /**
     * Two-row block: a title next to a divider line that fills the rest of the width, with a
     * content text underneath.
     */
    private static class InfoView extends RelativeLayout {
        private TextView titleText;
        private TextView contentText;

        public InfoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initViews();
        }

        public InfoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews();
        }

        private void initViews() {
            int padding = (int) getResources().getDimension(
                    R.dimen.app_detail_padding);

            RelativeLayout tempLayout = new RelativeLayout(getContext());
            // tempLayout and titleText both use id 100. RelativeLayout rules resolve only among
            // siblings, so RIGHT_OF 100 inside tempLayout finds the title, and BELOW 100 in this
            // view finds tempLayout.
            tempLayout.setId(100);
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_TOP);
            addView(tempLayout, params);

            titleText = new TextView(getContext());
            titleText.setTextAppearance(getContext(),
                    R.style.app_detail_info_title_textstyle);
            // Right padding keeps a gap between the title and the divider.
            titleText.setPadding(0, 0, padding, 0);
            titleText.setId(100);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(CENTER_VERTICAL);
            tempLayout.addView(titleText, params);

            TextView dividerText = new TextView(getContext());
            dividerText.setBackgroundResource(R.color.divider_color_black);
            int height = (int) getResources().getDimension(
                    R.dimen.divider_height);
            // The divider is a TextView with only a background, one divider-height tall and
            // centered vertically beside the title.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            params.addRule(CENTER_VERTICAL);
            params.addRule(RIGHT_OF, 100);
            tempLayout.addView(dividerText, params);

            contentText = new TextView(getContext());
            contentText.setTextAppearance(getContext(),
                    R.style.app_detail_info_content_textstyle);
            // Top padding spaces the content from the title row.
            contentText.setPadding(0, padding, 0, 0);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(BELOW, 100);
            addView(contentText, params);
        }
    }
}
