package com.fenrerex.assistant.video.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-scrolling list for a section of a scrolling page: header views, all views of an adapter,
 * then footer views.
 */
public class HeaderFooterListView extends LinearLayout {
    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();
    private ListAdapter adapter;

    public HeaderFooterListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void addHeader(View view) {
        headers.add(view);
        refreshAdapter();
    }

    public void addFooter(View view) {
        footers.add(view);
        refreshAdapter();
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        refreshAdapter();
    }

    public ListAdapter getAdpater() {
        return adapter;
    }

    /** Lays out the headers, the adapter's views and the footers again. */
    public void refreshAdapter() {
        removeAllViews();
        for (View header : headers) {
            addView(header);
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        for (View footer : footers) {
            addView(footer);
        }
    }
}
