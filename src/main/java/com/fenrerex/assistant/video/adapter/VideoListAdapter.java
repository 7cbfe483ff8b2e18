package com.fenrerex.assistant.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrerex.assistant.video.R;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of videos (a third-party app's list); an item's tag is its VideoInfo.
 */
public class VideoListAdapter extends BaseAdapter {
    private final Context context;
    private final List<VideoInfo> videos = new ArrayList<VideoInfo>();
    private View.OnClickListener itemClickListener;

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void setData(List<? extends VideoInfo> list) {
        videos.clear();
        appendData(list);
    }

    public void appendData(List<? extends VideoInfo> list) {
        if (list != null) {
            videos.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.video_list_item, parent, false);
        VideoInfo video = videos.get(position);
        ((TextView) view.findViewById(R.id.video_list_item_name)).setText(video.getName());
        ImageLoader.getInstance().displayImage(video.getPosterUrl(), (ImageView) view.findViewById(R.id.video_list_item_poster));
        view.setTag(video);
        view.setOnClickListener(itemClickListener);
        return view;
    }
}
