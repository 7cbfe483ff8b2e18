package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The related videos of a detail page, three posters a row; a cell's holder tag is its VideoInfo.
 */
public class RecommendAdapter extends BaseAdapter {
    private final Context context;
    private final List<VideoInfo> videos = new ArrayList<VideoInfo>();
    private final View.OnClickListener listener;

    public RecommendAdapter(Context context, List<VideoInfo> videos, View.OnClickListener listener) {
        this.context = context;
        this.videos.addAll(videos);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return (videos.size() + 2) / 3;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position * 3);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : VideoItemViews.createItemView(context, listener);
        VideoItemViews.VideoItemHolder[] holders = (VideoItemViews.VideoItemHolder[]) row.getTag();
        for (int i = 0; i < 3; i++) {
            int index = position * 3 + i;
            if (index < videos.size()) {
                VideoInfo video = videos.get(index);
                holders[i].tag = video;
                VideoItemViews.bindVideoItem(false, holders[i], video);
                ImageLoader.getInstance().displayImage(video.getPosterUrl(), holders[i].posterImage);
                holders[i].itemView.setVisibility(View.VISIBLE);
            } else {
                holders[i].itemView.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }
}
