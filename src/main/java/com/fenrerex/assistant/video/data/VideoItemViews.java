package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;
import com.fenrerex.assistant.video.model.UserPlayHistory;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * The row of three video posters of the video lists: each cell has a poster, its name, a mask
 * (dimmed when the video has no source), subscript and pay marks, the "updated to" label, a
 * check box of the delete mode and, in the home page's form, a play button.
 */
public class VideoItemViews {

    public static class VideoItemHolder {
        public View itemView;
        public ImageView posterImage;
        public View posterMask;
        public TextView nameText;
        public ImageView subscriptImage;
        public ImageView payTypeImage;
        public TextView recentUpdateText;
        public CheckBox selectCheckBox;
        public View playButton;
        public Object tag;

        /** Whether a video (or a history entry's) can be played: it has a source. */
        public static boolean hasSource(Object item) {
            List<String> sources = null;
            if (item instanceof UserPlayHistory.PlayHistoryEntry) {
                sources = ((UserPlayHistory.PlayHistoryEntry) item).getAvailableSources();
            } else if (item instanceof VideoInfo) {
                sources = ((VideoInfo) item).getAvailableSources();
            }
            return sources != null && !sources.isEmpty();
        }
    }

    public static class TitleHolder {
        public TextView titleText;
    }

    public static final ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    };

    public static View createItemView(Context context, View.OnClickListener listener) {
        return createItemView(context, listener, 0);
    }

    /** A row of three cells; its tag is the VideoItemHolder[3], each cell's tag its holder. withPlayButton 1 shows the play buttons. */
    public static View createItemView(Context context, View.OnClickListener listener, int withPlayButton) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        VideoItemHolder[] holders = new VideoItemHolder[3];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < holders.length; i++) {
            View cell = inflater.inflate(R.layout.video_item_cell, row, false);
            VideoItemHolder holder = new VideoItemHolder();
            holder.itemView = cell;
            holder.posterImage = (ImageView) cell.findViewById(R.id.video_item_poster);
            holder.posterMask = cell.findViewById(R.id.video_item_poster_mask);
            holder.nameText = (TextView) cell.findViewById(R.id.video_item_name);
            holder.subscriptImage = (ImageView) cell.findViewById(R.id.video_item_subscript);
            holder.payTypeImage = (ImageView) cell.findViewById(R.id.video_item_paytype);
            holder.recentUpdateText = (TextView) cell.findViewById(R.id.video_item_recent_update);
            holder.selectCheckBox = (CheckBox) cell.findViewById(R.id.video_item_checkbox);
            holder.playButton = cell.findViewById(R.id.video_item_playbutton);
            holder.playButton.setVisibility(withPlayButton == 1 ? View.VISIBLE : View.GONE);
            holder.playButton.setTag(holder);
            holder.playButton.setOnClickListener(listener);
            cell.setTag(holder);
            cell.setOnClickListener(listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            row.addView(cell, params);
            holders[i] = holder;
        }
        row.setTag(holders);
        return row;
    }

    /** Shows a video (or a play-history entry's video); checkSource dims it when it has no source. */
    public static void bindVideoItem(boolean checkSource, VideoItemHolder holder, Object item) {
        VideoInfo video = item instanceof UserPlayHistory.PlayHistoryEntry
                ? ((UserPlayHistory.PlayHistoryEntry) item).getVideo() : (VideoInfo) item;
        holder.nameText.setText(video.getName());
        holder.posterMask.setEnabled(!checkSource || VideoItemHolder.hasSource(item));
        if (video.getSetCount() > 1 && video.getCurrentEp() < video.getSetCount()) {
            holder.recentUpdateText.setText(holder.itemView.getContext().getString(R.string.video_update_to, video.getCurrentEp()));
            holder.recentUpdateText.setVisibility(View.VISIBLE);
        } else {
            holder.recentUpdateText.setVisibility(View.GONE);
        }
        holder.selectCheckBox.setVisibility(View.GONE);
        holder.subscriptImage.setVisibility(View.GONE);
        holder.payTypeImage.setVisibility(View.INVISIBLE);
    }
}
