package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;
import com.fenrerex.assistant.video.model.Topic;

/**
 * The row of two topic (special) posters of the detail page's "related specials".
 */
public class SpecialItemViews {

    public static class SpecialItemHolder {
        public View itemView;
        public ImageView posterImage;
        public TextView nameText;
        public Object tag;
    }

    /** A row of two cells; its tag is the SpecialItemHolder[2], each cell's tag its topic once bound. */
    public static View createSpecialView(Context context, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        SpecialItemHolder[] holders = new SpecialItemHolder[2];
        for (int i = 0; i < holders.length; i++) {
            View cell = LayoutInflater.from(context).inflate(R.layout.video_special_cell, row, false);
            SpecialItemHolder holder = new SpecialItemHolder();
            holder.itemView = cell;
            holder.posterImage = (ImageView) cell.findViewById(R.id.video_special_item_poster_imageview);
            holder.nameText = (TextView) cell.findViewById(R.id.video_special_item_name_textview);
            cell.setOnClickListener(listener);
            cell.setVisibility(View.INVISIBLE);
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            holders[i] = holder;
        }
        row.setTag(holders);
        return row;
    }

    public static void bindSpecialItem(boolean showDesc, SpecialItemHolder holder, Topic topic) {
        holder.tag = topic;
        holder.itemView.setTag(topic);
        holder.nameText.setText(topic.getName());
        holder.itemView.setVisibility(View.VISIBLE);
    }
}
