package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrerex.assistant.video.model.VideoSourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment list of the older comment screen: author, text and agree count of each.
 */
public class CommentAdapter2 extends BaseAdapter {
    private final Context context;
    private final boolean showCount;
    private final List<VideoSourceItem> comments = new ArrayList<VideoSourceItem>();

    public CommentAdapter2(Context context, boolean showCount) {
        this.context = context;
        this.showCount = showCount;
    }

    public void setComments(List<VideoSourceItem> list) {
        comments.clear();
        comments.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        VideoSourceItem item = comments.get(position);
        view.setText(item.getName() + "：" + item.getUrl() + (showCount ? "（" + item.getCount() + "）" : ""));
        return view;
    }
}
