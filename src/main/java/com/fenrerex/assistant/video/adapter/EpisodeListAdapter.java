package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * All episodes in one group, five buttons a row; a button's tag is its episode (ci).
 */
public class EpisodeListAdapter extends BaseExpandableListAdapter {
    private static final int PER_ROW = 5;
    private final Context context;
    private final List<Integer> cis = new ArrayList<Integer>();
    private View.OnClickListener episodeClickListener;
    private long currentCi;

    public EpisodeListAdapter(Context context) {
        this.context = context;
    }

    public void setOnEpisodeClickListener(View.OnClickListener listener) {
        episodeClickListener = listener;
    }

    public void setCurrentCi(long ci) {
        currentCi = ci;
    }

    public void setEpisodes(List<Integer> list) {
        cis.clear();
        cis.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return (cis.size() + PER_ROW - 1) / PER_ROW;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return cis;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return cis.get(childPosition * PER_ROW);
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
        view.setText(R.string.episodes_list);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        for (int i = childPosition * PER_ROW; i < cis.size() && i < (childPosition + 1) * PER_ROW; i++) {
            Button button = new Button(context);
            button.setTag(cis.get(i));
            button.setText(String.valueOf(cis.get(i)));
            button.setActivated(cis.get(i) == currentCi);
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
