/*
 * Sets up a category screen with a title bar, a horizontal strip of filter buttons and a ViewPager
 * of pages. Subclasses fill filterContainer with one child per page. When a page is selected, the
 * listener stores its index in filterIndex and makes the matching button the only activated one.
 * It also scrolls the strip when that button is not fully in view. filterIndex is the state shared
 * between the pager listener and updateFilterButtons.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

public class BaseThirdAppCategoryActivity extends VideoMilinkActivity2 {
    protected ViewPager viewPager;
    protected LinearLayout filterContainer;
    protected int filterIndex;
    private RCTitleBarV3 titleBar;
    private HorizontalScrollView categoryScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thirdapp_category);
        // Starts on the first page and button. updateFilterButtons reads this value, so a subclass
        // must set it before calling that method for another index.
        filterIndex = 0;
        sendSoftApInfo();
        // show2 must run before the pager listener can fire, since the listener reads
        // filterContainer and categoryScrollView.
        show2();
        queryRemoteBinderInfo();
    }

    private void show2() {
        filterContainer = (LinearLayout) findViewById(R.id.category_list_layout);
        categoryScrollView = (HorizontalScrollView) findViewById(R.id.category_list_scrollview);
    }

    protected void setCategoryTitle(String title) {
        if (titleBar != null && title != null && title.length() > 0) {
            titleBar.setLeftTitle(title);
        }
    }

    private void sendSoftApInfo() {
        titleBar = (RCTitleBarV3) findViewById(R.id.title_bar);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightImageViewResId(R.drawable.title_bar_icon_search_selector);
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        titleBar.bringToFront();
    }

    private void queryRemoteBinderInfo() {
        viewPager = (ViewPager) findViewById(R.id.video_categrory_pager);
        // Keeps up to five pages on each side of the current one alive, so moving among nearby
        // categories does not rebuild their pages.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                filterIndex = position;
                // Requires a filter child at every page position; getChildAt returns null for a
                // position past the last child.
                View target = filterContainer.getChildAt(position);
                updateFilterButtons();
                if (!isVisible(target)) {
                    // Scrolls the strip so the button's left edge lines up with the strip's left
                    // edge.
                    categoryScrollView.smoothScrollTo((int) target.getLeft(), (int) target.getTop());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Counts a button as visible only if it lies wholly inside the strip. getDrawingRect
            // includes the scroll offset: with the strip scrolled to 100 and 300 px wide, the
            // bounds are 100..400. A button at x 350 that is 80 wide ends at 430, so it counts as
            // not visible.
            private boolean isVisible(View target) {
                Rect scrollBounds = new Rect();
                categoryScrollView.getDrawingRect(scrollBounds);
                float left = target.getX();
                float right = left + target.getWidth();
                if (scrollBounds.left <= left && scrollBounds.right >= right) {
                    return true;
                }
                return false;
            }
        });
    }

    protected void updateFilterButtons() {
        int categoryCount = filterContainer.getChildCount();
        // Clears every button and then activates only the one at filterIndex, which gives single
        // selection; filterIndex must be a valid child index.
        View target = filterContainer.getChildAt(filterIndex);
        for (int i = 0; i < categoryCount; i++) {
            filterContainer.getChildAt(i).setActivated(false);
        }
        target.setActivated(true);
    }
}
