package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.model.VideoEpisode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Episodes in named groups ("1-20", ...), five buttons a row; a button's id is its episode (ci).
 */
public class EpisodeExpandableAdapter extends BaseExpandableListAdapter {
    private static final int PER_ROW = 5;
    private final Context context;
    private final List<String> groups = new ArrayList<String>();
    private final List<VideoEpisode[]> episodes = new ArrayList<VideoEpisode[]>();
    private View.OnClickListener episodeClickListener;
    private long currentCi;

    public EpisodeExpandableAdapter(Context context) {
        this.context = context;
    }

    public void setOnEpisodeClickListener(View.OnClickListener listener) {
        episodeClickListener = listener;
    }

    public void setCurrentCi(long ci) {
        currentCi = ci;
    }

    public void setEpisodes(LinkedHashMap<String, VideoEpisode[]> map) {
        groups.clear();
        episodes.clear();
        if (map != null) {
            groups.addAll(map.keySet());
            episodes.addAll(map.values());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return (episodes.get(groupPosition).length + PER_ROW - 1) / PER_ROW;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return episodes.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(groups.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        VideoEpisode[] eps = episodes.get(groupPosition);
        for (int i = childPosition * PER_ROW; i < eps.length && i < (childPosition + 1) * PER_ROW; i++) {
            Button button = new Button(context);
            button.setId(eps[i].getEpisodeIndex());
            button.setText(String.valueOf(eps[i].getEpisodeIndex()));
            button.setActivated(eps[i].getEpisodeIndex() == currentCi);
            button.setOnClickListener(episodeClickListener);
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
