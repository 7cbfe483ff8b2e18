package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;
import com.fenrerex.assistant.video.model.VideoFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter tabs of a channel; each tab's tag is its VideoFilter, the first one starts active.
 */
public class FilterListAdapter extends BaseAdapter {
    private final Context context;
    private final List<VideoFilter> filters = new ArrayList<VideoFilter>();

    public FilterListAdapter(Context context) {
        this.context = context;
    }

    public void setFilters(List<VideoFilter> list) {
        filters.clear();
        filters.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView != null ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(R.layout.video_filter_tab_item, parent, false);
        VideoFilter filter = filters.get(position);
        view.setText(filter.getName());
        view.setTag(filter);
        view.setActivated(position == 0);
        return view;
    }
}
