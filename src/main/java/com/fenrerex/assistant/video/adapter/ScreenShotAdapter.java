package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;
import com.fenrerex.assistant.video.model.Screenshot;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The screenshots shared for a video, two a row; a tap opens the screenshot feed.
 */
public class ScreenShotAdapter extends BaseAdapter {
    private final Context context;
    private final List<Screenshot> shots = new ArrayList<Screenshot>();
    private final View.OnClickListener listener;

    public ScreenShotAdapter(Context context, List<Screenshot> shots, View.OnClickListener listener) {
        this.context = context;
        this.shots.addAll(shots);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return (shots.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return shots.get(position * 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        for (int i = position * 2; i < shots.size() && i < position * 2 + 2; i++) {
            View cell = LayoutInflater.from(context).inflate(R.layout.video_special_cell, row, false);
            ImageLoader.getInstance().displayImage(shots.get(i).getUrl(),
                    (ImageView) cell.findViewById(R.id.video_special_item_poster_imageview));
            ((TextView) cell.findViewById(R.id.video_special_item_name_textview)).setText(shots.get(i).getSubject());
            cell.setOnClickListener(listener);
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
