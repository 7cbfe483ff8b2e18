/*
 * Shows one category set as a row of filter buttons above a pager of VideoListFragment pages.
 * onCreate reads the "categoryName" extra, selects the matching table from TVMoreCategories and
 * sets the title; it builds the buttons and attaches the adapter only if a table was chosen.
 * Buttons and pages share indexes: a button's tag is its row index, and a click stores it in
 * filterIndex, refreshes the buttons and scrolls the pager to that page. getItem builds the page
 * for row n from the same row.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.BaseThirdAppCategoryActivity;

public class TVMoreCategoryActivity extends BaseThirdAppCategoryActivity {
    /**
     * Stays null when the extra is missing, empty, or neither "movie" nor "tv"; in that case no
     * buttons or pager adapter are set up.
     */
    private String[][] categories;
    private String categoryName;
    private CategoryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.categoryName = getIntent().getStringExtra("categoryName");
        if ((this.categoryName != null) && (this.categoryName.length() > 0)) {
            if (this.categoryName.equals("movie")) {
                this.categories = TVMoreCategories.MOVIE_CATEGORIES;
                setCategoryTitle("电视猫电影");
            } else if (this.categoryName.equals("tv")) {
                this.categories = TVMoreCategories.TV_CATEGORIES;
                setCategoryTitle("电视猫电视剧");
            }
        }
        if (this.categories != null) {
            initFilterButtons();
            pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        }
    }

    private void initFilterButtons() {
        // -2 is LayoutParams.WRAP_CONTENT for both width and height; this one params object is
        // shared by every button.
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        int i = getResources().getDimensionPixelSize(R.dimen.video_category_item_space);
        for (int j = 0; j < this.categories.length; ++j) {
            TextView localTextView = (TextView) LayoutInflater.from(getBaseContext()).inflate(R.layout.filter_btn_item, null).findViewById(R.id.filter_btn);
            localTextView.setText(this.categories[j][0]);
            // The boxed row index lets a single listener class recover which page a button stands
            // for.
            localTextView.setTag(Integer.valueOf(j));
            localTextView.setPadding(i, 0, i, 0);
            localTextView.setLayoutParams(localLayoutParams);
            localTextView.setOnClickListener(new FilterButtonClickListener());
            filterContainer.addView(localTextView);
        }
        // Called once after the loop, when every button is already in the container.
        updateFilterButtons();
    }

    class CategoryPagerAdapter extends FragmentPagerAdapter {
        public CategoryPagerAdapter(FragmentManager paramFragmentManager) {
            super(paramFragmentManager);
        }

        @Override
        public int getCount() {
            return TVMoreCategoryActivity.this.categories.length;
        }

        // Always report the item as changed so pages get rebuilt
        @Override
        public int getItemPosition(Object object) {
            return -1;
        }

        /**
         * Each page gets a new fragment whose arguments carry the row's id and type plus the
         * screen's categoryName; for categoryName "tv" and position 1 that is id "tv_genbo" and
         * type "1".
         */
        @Override
        public Fragment getItem(int paramInt) {
            VideoListFragment localVideoListFragment = new VideoListFragment();
            Bundle localBundle = new Bundle();
            localBundle.putString("categoryId", TVMoreCategoryActivity.this.categories[paramInt][1]);
            localBundle.putString("categoryName", TVMoreCategoryActivity.this.categoryName);
            localBundle.putString("categoryType", TVMoreCategoryActivity.this.categories[paramInt][2]);
            localVideoListFragment.setArguments(localBundle);
            return localVideoListFragment;
        }
    }

    class FilterButtonClickListener implements View.OnClickListener {
        FilterButtonClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The tag was set as an Integer in initFilterButtons, so the cast matches; the pager
            // then moves to the same index with animation on.
            TVMoreCategoryActivity.this.filterIndex = ((Integer)view.getTag()).intValue();
            Log.d("TVMoreCategoryActivity", "mFilterIndex = " + TVMoreCategoryActivity.this.filterIndex);
            TVMoreCategoryActivity.this.updateFilterButtons();
            TVMoreCategoryActivity.this.viewPager.setCurrentItem(TVMoreCategoryActivity.this.filterIndex, true);
        }
    }
}
