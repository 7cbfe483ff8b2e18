/*
 * Runs a test variant of the app search screen that replaces its content with a row of three
 * buttons above the app list returned by resolveSourceType. The buttons exercise inherited
 * behaviour: a search for a fixed query, registering the local app receiver, and limiting the list
 * size to four.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.remotecontroller.ui.AppListView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;

public class TestSearchActivity extends SearchAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Runs the superclass check first, then builds a new layout and calls setContentView, which
     * replaces whatever content the activity was showing.
     */
    @Override
    protected void checkWaitInstall() {
        AppListViewV2 view=new AppListViewV2(this);
        super.checkWaitInstall();
        RelativeLayout relativeLayout=new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The three buttons share one row and are spread by rules: right-aligned, left-aligned and
        // horizontally centred.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout horizontalLayout = new RelativeLayout(this);
        // Id 1 lets the list view below anchor to this row with a BELOW rule.
        horizontalLayout.setId(1);
        Button button = new Button(this);
        button.setText("show all");
        horizontalLayout.addView(button, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        Button search_button = new Button(this);
        search_button.setText("search");
        horizontalLayout.addView(search_button, layoutParams);

        layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        Button setsize = new Button(this);
        setsize.setText("setsize");
        horizontalLayout.addView(setsize,layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.addView(horizontalLayout, layoutParams);

        AppListView listView=resolveSourceType();

        TextView textView=new TextView(this);
        int pixelHeight=(int)getResources().getDimension(R.dimen.app_list_item_icon_margin_top_V2);
        textView.setText("测试");
        textView.setTextAppearance(this,R.style.app_list_big_textstyle);
        listView.setFootView(textView);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, 1);
        relativeLayout.addView(listView, layoutParams);

        setContentView(relativeLayout);

        // Listeners are attached after setContentView; each one calls an inherited method with a
        // fixed argument, such as 4 for limitShowSize.
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResult("我");
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerLocalAppReceiver();
            }
        });

        setsize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limitShowSize(4);
            }
        });
    }
}
