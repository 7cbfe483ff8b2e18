package com.fenrerex.assistant.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;

/**
 * A titled block that lays out all views of an adapter (not scrolling on its own, for use inside
 * a scroll view or as a list header), with a "more" button below them.
 */
public class AdapterViewContainer extends LinearLayout {
    private BaseAdapter adapter;
    private TextView titleView;
    private LinearLayout itemsView;
    private TextView moreButton;

    public AdapterViewContainer(Context context) {
        this(context, null);
    }

    public AdapterViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.adapter_view_container, this);
        titleView = (TextView) findViewById(R.id.container_title);
        itemsView = (LinearLayout) findViewById(R.id.container_items);
        moreButton = (TextView) findViewById(R.id.container_more_btn);
    }

    /** A plain container: no title, no "more" button. */
    public void setup() {
        titleView.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMoreBtnText(String text) {
        moreButton.setText(text);
    }

    public String getMoreBtnText() {
        return moreButton.getText().toString();
    }

    public void setOnMoreBtnClickListener(View.OnClickListener listener) {
        moreButton.setOnClickListener(listener);
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        refreshViews();
    }

    /** Lays out the adapter's views again after its data changed. */
    public void refreshViews() {
        itemsView.removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            itemsView.addView(adapter.getView(i, null, itemsView));
        }
    }
}
