/*
 * Hosts the main screen: a styled tab header whose tab views each map to a fragment, plus header
 * buttons that open the remote control, device scan, user and search screens. onCreate builds the
 * id-to-fragment map and then selects the video tab, so a fragment is shown before the user acts.
 * selectTab is the one path for switching content, whether it is called from onTabClick or
 * directly. It moves the selected state between tab views, swaps the fragment in the content
 * container and reports the tab to statistics.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.SparseArray;
import android.view.View;

import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.search.SearchPageActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.AppTabsFragment;
import com.xiaomi.mitv.phone.tvassistant.ui.HomePagerFragment;
import com.xiaomi.mitv.phone.tvassistant.ui.PageAdapterOne;
import com.xiaomi.mitv.phone.tvassistant.ui.ScreenshotFragment;

public class MainActivityV3 extends CheckConnectingMilinkActivity {
    /**
     * Keyed by tab view id; selectTab uses the same id both for findViewById and for looking up
     * the fragment to show.
     */
    private SparseArray<Fragment> fragmentsByTab;
    private AppTabsFragment appFragment;
    /**
     * Last fragment fetched by selectTab; null when the selected tab id has no entry in
     * fragmentsByTab.
     */
    private Fragment currentFragment;
    private TabLayout tabLayout;
    /**
     * The tab view currently marked selected, cleared when another tab takes over; null until the
     * first selectTab call.
     */
    private View selectedTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main_v3);
        tabLayout = findViewById(R.id.header_tab_layout);
        // Indicator height comes from a dimension resource, cast down to whole pixels.
        tabLayout.setSelectedTabIndicatorHeight((int) getResources().getDimension(R.dimen.common_margin_10));
        int selectedTabColor = getResources().getColor(R.color.tab_color_selected);
        int tabColor = getResources().getColor(R.color.tab_color_normal);
        // First argument is the normal text color, second the selected one; the indicator reuses
        // the selected color.
        tabLayout.setTabTextColors(tabColor, selectedTabColor);
        tabLayout.setSelectedTabIndicatorColor(selectedTabColor);
        findViewById(R.id.rc_imgview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityV3.this, MiTVRCActivity.class);
                MainActivityV3.this.startActivity(intent);
                // Custom enter animation for the remote screen, paired with a no-op exit animation
                // for this activity.
                MainActivityV3.this.overridePendingTransition(R.anim.remote_input_popup_down_in, R.anim.activity_anim_none_h);
            }
        });


        findViewById(R.id.btn_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityV3.this, ScanningDeviceActivityV50.class);
                MainActivityV3.this.startActivity(intent);
                MainActivityV3.this.overridePendingTransition(R.anim.activity_slide_in_left,R.anim.activity_anim_none_v);
            }
        });
        findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivityV3.this, MineActivity.class));
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityV3.this, SearchPageActivity.class);
                startActivity(intent);
            }
        });
        //init fragments
        this.fragmentsByTab = new SparseArray<>();
        fragmentsByTab.put(R.id.tab_video, new HomePagerFragment());
        fragmentsByTab.put(R.id.tab_screenshot, new ScreenshotFragment());
        appFragment = new AppTabsFragment();
        fragmentsByTab.put(R.id.tab_app, appFragment);
        // Each fragment is created once here and fetched again on every switch, so a tab keeps the
        // same instance across visits.
        fragmentsByTab.put(R.id.tab_tools, new PageAdapterOne());

        // No tab view is selected yet, so the isSelected check in selectTab passes and the video
        // fragment is added.
        selectTab(R.id.tab_video);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onTabClick(View view) {
        // The clicked view's own id is used as the tab id, so content only changes for views whose
        // ids are keys of fragmentsByTab.
        int tabId = view.getId();
        selectTab(tabId);
    }

    public void selectTab(int tabId) {
        View view = findViewById(tabId);
        // Reselecting the active tab does nothing: no transaction runs and no statistics event is
        // sent.
        if (view.isSelected()) {
            return;
        }
        view.setSelected(true);
        if (selectedTabView != null) {
            selectedTabView.setSelected(false);
        }
        selectedTabView = view;
        // An id missing from the map still changes the selected view, but it leaves the container
        // and statistics untouched.
        currentFragment = this.fragmentsByTab.get(tabId);
        if (currentFragment != null) {
            String tabName = "";
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            int count = fragmentManager.getBackStackEntryCount();
            String tag = String.valueOf(tabId);
            // The first switch finds an empty back stack and adds the fragment. Every switch is
            // pushed with addToBackStack, so later switches see a count above zero and replace the
            // container's fragment instead. Tagging with the tab id lets the fragment be found
            // again by tag.
            if (count > 0) {
                transaction.replace(R.id.contentContainer, currentFragment, tag);
            } else {
                transaction.add(R.id.contentContainer,currentFragment, tag);
            }


            transaction.addToBackStack(null);
            transaction.commit();

            // Chooses the label sent with the click event; ids outside these four cases keep the
            // initial value.
            switch (tabId) {
                case R.id.tab_video:
                    tabName = "视频";
                    break;
                case R.id.tab_screenshot:
                    tabName = "截屏";
                    break;
                case R.id.tab_app:
                    tabName = "应用";
                    break;
                case R.id.tab_tools:
                    tabName = "宝箱";
                    break;
            }
            String event = String.valueOf(tabId);
            AssistantStatistics statistics = AssistantStatistics.getInstance(getBaseContext());
            statistics.reportClickExtra("MainTab", tabName);

        }
    }

    /**
     * Only records a remote-control click event; it opens no screen.
     */
    public void onRCClick(View view) {

        AssistantStatistics statistics = AssistantStatistics.getInstance(getBaseContext());
        statistics.reportClickExtra("MainTab", "RC");
    }
}
