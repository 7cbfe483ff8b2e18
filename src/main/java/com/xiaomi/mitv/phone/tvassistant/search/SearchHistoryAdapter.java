package com.xiaomi.mitv.phone.tvassistant.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The search page's history: one block titled "search history" listing the keywords searched
 * (newest first) and those the cloud suggests; a tap on a keyword (its tag) searches it again.
 */
public class SearchHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> keys = new ArrayList<String>();
    private final View.OnClickListener listener;

    public SearchHistoryAdapter(Context context, List<String> history, List<String> extraHistory, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
        if (history != null) {
            keys.addAll(history);
        }
        for (int i = 0; extraHistory != null && i < extraHistory.size(); i++) {
            if (!keys.contains(extraHistory.get(i))) {
                keys.add(extraHistory.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        return keys.isEmpty() ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return keys;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.search_history_item, null);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.search_history_list);
        for (String key : keys) {
            TextView item = new TextView(context);
            item.setText(key);
            item.setTag(key);
            item.setPadding(0, 16, 0, 16);
            item.setOnClickListener(listener);
            list.addView(item);
        }
        return view;
    }
}
