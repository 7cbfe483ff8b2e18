package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;

import java.util.List;

/**
 * The search suggestions for what is typed, the typed part highlighted; an item is its text.
 */
public class SuggestAdapter extends BaseAdapter {
    private final Context context;
    private final String keyword;
    private final List<Object> suggestions;

    public SuggestAdapter(Context context, String keyword, List<Object> suggestions) {
        this.context = context;
        this.keyword = keyword;
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return String.valueOf(suggestions.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView != null ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(R.layout.suggest_item, parent, false);
        String text = (String) getItem(position);
        if (keyword != null && keyword.length() > 0 && text.contains(keyword)) {
            view.setText(Html.fromHtml(text.replace(keyword, "<font color=\"#1eb4f0\">" + keyword + "</font>")));
        } else {
            view.setText(text);
        }
        return view;
    }
}
