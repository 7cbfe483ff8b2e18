package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * 首页标题栏上的一个标签：文字，选中时高亮，右上角可显示“新”红点。
 */
public class TabViewsV5 extends FrameLayout {
    private TextView textView;
    private View newPoint;

    public TabViewsV5(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.tab_views_v5, this, true);
        textView = (TextView) findViewById(R.id.tab_text);
        newPoint = findViewById(R.id.tab_new_point);
    }

    public void setTabTextViewContent(String text) {
        textView.setText(text);
    }

    public void showNewPoint(boolean show) {
        newPoint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        textView.setTextColor(getResources().getColor(selected ? R.color.tab_text_selected : R.color.tab_text_normal));
    }
}
