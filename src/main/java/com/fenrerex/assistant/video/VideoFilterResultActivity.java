/*
 * Shows video results for a set of filters taken from the launching intent, with the title and
 * category id. A VideoFilterFragment in the container is given the category and the current filter
 * list, and each filter gets a button. Tapping a button removes that filter and replaces the
 * fragment with one built from the remaining filters. Removing the last filter leaves the page
 * through onBackPressed. The activity also serves as the FloatingBarListener.
 */
package com.fenrerex.assistant.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.fenrerex.assistant.video.data.FloatingBarListener;
import com.fenrerex.assistant.video.model.VideoFilter;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;

public class VideoFilterResultActivity extends VideoMilinkActivity2 implements FloatingBarListener{
    private ArrayList<VideoFilter> filters;
    private String categoryId;
    private String title;
    private RCTitleBarV3 titleBar;
    /**
     * Number of filter buttons still shown: set from the filter count and lowered by one on each
     * tap.
     */
    private int filterCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_filter_result_activity);
        Intent intent = getIntent();
        filters = intent.getParcelableArrayListExtra("result");
        categoryId = intent.getStringExtra("category_id");
        title = intent.getStringExtra("title");
        Fragment fragment = new VideoFilterFragment();
        Bundle args = new Bundle();
        args.putString("category", categoryId);
        args.putParcelableArrayList("filter", filters);
        fragment.setArguments(args);
        // add is used here; later changes use replace, so the container holds one fragment at a
        // time.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        initFilterButtons();
        initTitleBar();
    }
    
    private void initFilterButtons() {
        // Three fixed buttons, filled in filter order. A button with no filter keeps the
        // visibility it has in the layout.
        Button btn[] = {(Button) findViewById(R.id.video_category_list_filter_button1),
                        (Button) findViewById(R.id.video_category_list_filter_button2), 
                        (Button) findViewById(R.id.video_category_list_filter_button3)};
        filterCount = filters.size();
        for (int i = 0; i < filterCount; i++) {
            btn[i].setText(filters.get(i).getName());
            btn[i].setVisibility(View.VISIBLE);
            // The tag carries the filter so the click handler knows which one to remove.
            btn[i].setTag(filters.get(i));
            // Tapping a filter button removes that filter and reloads the results
            btn[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    VideoFilter f = (VideoFilter) arg0.getTag();
                    filterCount --;
                    arg0.setVisibility(View.GONE);
                    // Removes by equality, then rebuilds the fragment with a new Bundle holding
                    // the shortened list.
                    filters.remove(f);
                    if (filters.size() > 0) {
                        Fragment fragment = new VideoFilterFragment();
                        Bundle args1 = new Bundle();
                        args1.putString("category", categoryId);
                        args1.putParcelableArrayList("filter", filters);
                        fragment.setArguments(args1);
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                    } else {
                        onBackPressed();
                    }
                }});
        }
    }
    @Override
    protected void onResume() {
        AssistantStatistics.getAppVersion().startActivityStat(this, this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getAppVersion().getAccountName();
        super.onPause();
    }
    
    private void initTitleBar() {
        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(title);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the search screen by action name. SINGLE_TOP reuses that activity if it is
                // already on top.
                Intent gotoSearch = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                gotoSearch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(gotoSearch);
            }
        });
        titleBar.bringToFront();
    }

    @Override
    protected String getActivityName() {
        return "VideoListActivity";
    }

    @Override
    public void hide() {
        hideBottomFloatingBar();
    }

    @Override
    public void show2() {
    }
}
