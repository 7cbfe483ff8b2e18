/*
 * Adapts a list of VideoGroup objects to a ListView. Each row shows a group title, a more button
 * and up to two rows of three video tiles, which hold the group's first six videos. A cell binds
 * all its tiles when it is built and is reused only for the same group object. Tile clicks pass
 * through one shared listener, which recovers the video from the tile's holder and forwards it to
 * GroupedListener.onVideoClick. The more button reports the row position through onMoreClick, and
 * posters and badges load through the Universal Image Loader.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.fenrerex.assistant.video.data.VideoItemViews;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoShortcut;
import com.xiaomi.mitv.phone.tvassistant.R;

import java.util.ArrayList;

public class VideoGroupedAdapter extends BaseAdapter {

    private Context context;
    private DisplayImageOptions displayOptions;
    private View.OnClickListener itemClickListener;
    private GroupedListener listener;
    private ArrayList<VideoGroup> groups = new ArrayList<VideoGroup>();

    /**
     * Copies the given groups into the adapter's own list, so later changes to the caller's list
     * are not seen until setGroups runs again. A null argument makes addAll throw
     * NullPointerException.
     */
    public void setGroups(ArrayList<VideoGroup> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
        this.notifyDataSetChanged();
    }

    public VideoGroupedAdapter(Context context, GroupedListener listener) {
        this.context = context;
        this.listener = listener;
        // The same placeholder shows while loading, for an empty URI and on failure; images are
        // cached in memory and on disk.
        this.displayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading).showImageOnFail(R.drawable.cover_loading).cacheInMemory(true).cacheOnDisk(true).build();
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("VideoGroupedAdapter", "mVideoItem clicked");
                // Expects the clicked view's tag to be a VideoItemHolder whose tag field getView
                // set to the bound video.
                VideoInfo video = (VideoInfo) ((VideoItemViews.VideoItemHolder) view.getTag()).tag;
                if (VideoGroupedAdapter.this.listener != null) {
                    VideoGroupedAdapter.this.listener.onVideoClick(video);
                }
            }
        };
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VideoGroup group = (VideoGroup) getItem(position);
        ViewHolder holder;

        // A recycled cell is reused only when it was built for this exact group object, because
        // its tiles are bound only at creation. Otherwise the whole cell is inflated and bound
        // again. This also happens for every row after setGroups hands in new group objects.
        if (convertView == null || ((ViewHolder) convertView.getTag()).group != group) {
            holder = new ViewHolder();
            holder.group = group;
            ViewGroup item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.grouped_video_list_cell, null);
            holder.titleView = (TextView)item.findViewById(R.id.title_textview);
            holder.moreButton = (Button)item.findViewById(R.id.bottom_button);
            holder.moreButton.setText(String.format("更多"));

            int videoInfoListSize = group.getVideoCount();
            Log.d("VideoGroupedAdapter", "videoInfoListSize = " + videoInfoListSize);
            // A group with no videos gets a cell with only its title and button.
            if (videoInfoListSize > 0) {
                // prepare data: two rows of three videos each
                int rowCount = 2;

                for (int i = 0; i < rowCount; i++) {
                    View itemView = VideoItemViews.createItemView(context, itemClickListener);
                    int paddingLeftRight = (int) context.getResources().getDimension(R.dimen.video_channel_header_underline_view_left_right_margin);
                    int paddingTopBottom = (int) context.getResources().getDimension(R.dimen.video_channel_medias_top_bottom_padding);
                    itemView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
                    // The holder array from createItemView is indexed 0..2 below, so each item
                    // view must hold at least three tiles.
                    VideoItemViews.VideoItemHolder[] itemHolderArray = (VideoItemViews.VideoItemHolder[]) itemView.getTag();
                    int index;
                    for (int j = 0; j < 3; j++) {
                        index = i * 3 + j;
                        if (index < videoInfoListSize) {
                            final boolean showNameInTitleLine = false;
                            VideoInfo video = (VideoInfo) group.getVideos().get(index);
                            itemHolderArray[j].tag = video;
                            VideoItemViews.bindVideoItem(showNameInTitleLine, itemHolderArray[j], video);

                            ImageLoader.getInstance().displayImage(video.getPosterUrl(), itemHolderArray[j].posterImage, displayOptions, VideoItemViews.imageLoadingListener);
                            itemHolderArray[j].nameText.setText(video.getName());
                            itemHolderArray[j].itemView.setVisibility(View.VISIBLE);

                            // The subscript badge is hidden by default. It is shown only for a
                            // VideoShortcut with a non-empty category2, which is loaded as an
                            // image URL.
                            itemHolderArray[j].subscriptImage.setVisibility(View.GONE);
                            if (video instanceof VideoShortcut) {
                                VideoShortcut shortcutVideo = (VideoShortcut) video;
                                if (shortcutVideo.getCategory2() != null && shortcutVideo.getCategory2().length() > 0) {
                                    ImageLoader.getInstance().displayImage(shortcutVideo.getCategory2(), itemHolderArray[j].subscriptImage, displayOptions, null);
                                    itemHolderArray[j].subscriptImage.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // INVISIBLE rather than GONE keeps the empty tile's space, so the
                            // filled tiles keep their places in the row.
                            itemHolderArray[j].itemView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Inserting at i + 1 puts row 0 right after the cell's first child and row 1
                    // right after row 0, ahead of the cell's remaining children.
                    item.addView(itemView, i + 1, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT ,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

                }


            }
            item.setTag(holder);
            item.setTag(holder);
            convertView = item;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(group.getTitle());
        // The click handler is set on every call, including reuse, so the position it reports
        // matches the row shown now.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });
        return convertView;
    }

    /**
     * group records which VideoGroup the cell was built for; getView compares it by identity to
     * decide whether to reuse the cell.
     */
    private static class ViewHolder {
        public TextView titleView;
        public Button moreButton;
        public VideoGroup group;
    }
    /**
     * Callbacks for a tapped video and for a group's more button, which receives the row position
     * in the list.
     */
    public interface GroupedListener {
        void onVideoClick(VideoInfo videoInfo);
        void onMoreClick(int position);
    }

}
