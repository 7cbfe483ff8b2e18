/*
 * Builds a filter screen of up to three groups, each laid out as rows of four buttons, from the
 * filter string passed in the launching intent. onCreate reads the extras, setupFilters parses
 * them into groups, inflates one button per filter and tags each with its group index and filter,
 * and setupTitleBar wires the back and search icons. selectedViews holds the one chosen button per
 * group; FilterItemClickListener swaps it, and the confirm button reads the tags of those
 * selections to open VideoFilterResultActivity or go back.
 */
package com.fenrerex.assistant.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.model.VideoFilter;
import com.fenrerex.assistant.video.model.VideoFilterGroup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;

public class VideoCategoryFilterActivity extends Activity {

    private RCTitleBarV3 titleBar;

    /**
     * Fixed number of filter groups; it sizes the three view arrays below and caps how many parsed
     * groups are shown, matching the three filterN_content and filterN_title ids.
     */
    private final int groupCount = 3;

    private LinearLayout[] contentLayouts = new LinearLayout[groupCount];
    private TextView[] titleViews = new TextView[groupCount];
    /**
     * Holds the currently selected button of each group; slot i is set to the group's first button
     * when built, and both the click listener and the confirm button read it.
     */
    private TextView[] selectedViews = new TextView[groupCount];
    private VideoFilterGroup[] filterGroups;

    private String categoryFilter = null;
    private String title = null;
    private String categoryId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_filter_activity);

        //get intent param
        Intent intent = getIntent();
        categoryFilter = intent.getStringExtra("category_filter");
        // A fixed suffix is appended to the caller's title; the combined text is shown in the
        // title bar and forwarded to the result screen.
        title = intent.getStringExtra("title") + "筛选";
        categoryId = intent.getStringExtra("category_id");

        // Must run after setContentView so findViewById can resolve the group views.
        setupFilters();
        setupTitleBar();
    }


    private void setupFilters()
    {
        contentLayouts[0] = (LinearLayout)findViewById(R.id.filter1_content);
        contentLayouts[1] = (LinearLayout)findViewById(R.id.filter2_content);
        contentLayouts[2] = (LinearLayout)findViewById(R.id.filter3_content);

        titleViews[0] = (TextView)findViewById(R.id.filter1_title);
        titleViews[1] = (TextView)findViewById(R.id.filter2_title);
        titleViews[2] = (TextView)findViewById(R.id.filter3_title);

        // Parses the category filter string into at most groupCount groups; the loop below still
        // guards against fewer groups being returned.
        filterGroups = ActorDataLoader.parseFilterGroups(categoryFilter, groupCount);

        for (int i = 0; i < groupCount && i < filterGroups.length; i++) {
            VideoFilterGroup group = filterGroups[i];
            titleViews[i].setText(group.getTitle());
            // Inserts a type-0 entry at the head of each group's own filter list, so every group
            // has at least one button and starts with it selected; the confirm button treats type
            // 0 as no filter.
            group.getFilters().add(0, new VideoFilter("全部", 0));
            int size = group.getFilters().size();

            LinearLayout horizonLayout = null;
            for (int j = 0; j < size; j++) {
                // A new row starts at every fourth button, and the previous row is attached only
                // then, so the final row is attached after the loop. For 7 buttons, rows start at
                // j=0 and j=4.
                if (j % 4 == 0) {
                    // every new line, append it to current container.
                    if (horizonLayout != null) {
                        contentLayouts[i].addView(horizonLayout);
                    }
                    // set new layout as container.
                    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    horizonLayout = new LinearLayout(this);
                    horizonLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizonLayout.setGravity(Gravity.CENTER);
                    horizonLayout.setLayoutParams(lParam);
                }
                // set children container.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with the row as parent but not attached, so row layout params apply;
                // the weight of 1 makes the four buttons share the row width equally.
                View item = inflater.inflate(R.layout.video_filter_btn_item, horizonLayout, false);
                LinearLayout.LayoutParams itemLp = (LinearLayout.LayoutParams) item.findViewById(R.id.filter_btn).getLayoutParams();
                itemLp.weight = 1f;
                item.setLayoutParams(itemLp);
                VideoFilter filter = group.getFilter(j);
                ((TextView) item).setText(filter.getName());
                horizonLayout.addView(item);

                // The first button, the inserted type-0 entry, is the default selection, which
                // keeps selectedViews[i] non-null for every built group.
                if (j == 0) {
                    selectedViews[i] = (TextView)item;
                    selectedViews[i].setSelected(true);
                }

                // The listeners rely on these tags: tag_group picks the selectedViews slot to
                // update, and tag_filter is the VideoFilter sent on confirm.
                item.setTag(R.id.tag_group, Integer.valueOf(i));
                item.setTag(R.id.tag_filter, filter);
                item.setOnClickListener(new FilterItemClickListener());
            }
            //fill the last one.
            for (int j = 0; size % 4 != 0 && j < 4 - size % 4; j++) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View item = inflater.inflate(R.layout.video_filter_btn_item, horizonLayout, false);
                LinearLayout.LayoutParams itemLp = (LinearLayout.LayoutParams) item.findViewById(R.id.filter_btn).getLayoutParams();
                itemLp.weight = 1f;
                item.setLayoutParams(itemLp);
                ((TextView) item).setVisibility(View.INVISIBLE);
                horizonLayout.addView(item);
            }
            if (horizonLayout != null) {
                contentLayouts[i].addView(horizonLayout);
                ((View) contentLayouts[i].getParent()).setVisibility(View.VISIBLE);
            }
        }

        //set confirm button.
        TextView confirmBtn = (TextView)findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), VideoFilterResultActivity.class);
                ArrayList<VideoFilter> filters = new ArrayList<VideoFilter>();
                // Collects each group's selected filter, skipping groups that were never built and
                // selections of type 0.
                for (int i = 0; i < groupCount; i++) {
                    if (selectedViews[i] != null) {
                        VideoFilter filter = (VideoFilter)selectedViews[i].getTag(R.id.tag_filter);
                        if (filter.getType() != 0) {
                            filters.add(filter);
                        }
                    }

                }
                // When every group is left on its type-0 entry the list is empty, so the screen
                // just closes instead of opening results.
                if (filters.size() > 0) {
                    intent.putParcelableArrayListExtra("result", filters);
                    intent.putExtra("category_id", categoryId);
                    intent.putExtra("title", title);
                    startActivity(intent);
                } else {
                    onBackPressed();
                }
            }
        });
    }

    private void setupTitleBar() {
        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(title);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                // SINGLE_TOP reuses the search activity if it is already at the top of the task
                // instead of stacking another.
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                VideoCategoryFilterActivity.this.startActivity(it);
            }
        });
        titleBar.bringToFront();
    }

    class FilterItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The group index tag picks the slot; the old selection is cleared before the clicked
            // view takes its place, so each group keeps exactly one selected button.
            int index = ((Integer)view.getTag(R.id.tag_group)).intValue();
            selectedViews[index].setSelected(false);
            selectedViews[index] = (TextView)view;
            view.setSelected(true);
        }
    }
}
