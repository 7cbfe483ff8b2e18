/*
 * Feeds a list with rows that each hold two album tiles. A tile shows a cover and up to four
 * thumbnails, and tapping it opens Gallery on that album's path. AlbumDataSet supplies the album
 * count and an AlbumInfo per index. AlbumInfo settles the title, the cover resource and the
 * thumbnail URIs up front, so getView only binds them. Row views are recycled through a tag
 * holding two ViewHolders. Universal Image Loader draws thumbnails asynchronously, and a shared
 * listener switches the scale type between placeholder and loaded image.
 */
package com.fenrerex.assistant.gallery.project;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrerex.assistant.gallery.R;
import com.fenrerex.assistant.gallery.app.Gallery;
import com.evlerio.airkan.common.Logger;
import com.fenrerex.assistant.gallery.data.MediaAlbum;
import com.fenrerex.assistant.gallery.data.MediaItem;
import com.fenrerex.assistant.gallery.data.MediaList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    public static class AlbumInfo {
        public String title;
        public int count;
        public int coverResId;
        public long totalSize;
        public String extraInfo;
        public MediaAlbum album;
        public String uri;
        public String[] thumbnailUris;
        
        /**
         * Derives the tile data from the album's cover item. If the cover's folder matches a
         * FolderCategory, that category's fixed cover image and title are used and three thumbnail
         * slots remain. Otherwise coverResId is -1, the album name is the title and four slots are
         * filled. With getExtraInfo set, it also sums the sizes of all items and reads one detail
         * from the first item.
         */
        public AlbumInfo(MediaAlbum album, MediaList mediaList, boolean getExtraInfo) {
            String path = null;
            
            MediaItem item = album.getCoverItem();
            if (item != null) {
                path = item.getFilePath();
            }
            
            // folder of the cover item, used to look up a predefined category
            if (path != null && !path.isEmpty()) {
                // Strips the file name, so "/sdcard/DCIM/Camera/a.jpg" becomes
                // "/sdcard/DCIM/Camera", the key used for the category lookup.
                path = path.substring(0, path.lastIndexOf("/"));
            } else {
                path = null;
            }
            
            // A null path also goes through the map lookup, so an album without a cover item is
            // looked up under the null key.
            FolderCategory folder = FolderCategory.byPath.get(path);
            if (folder != null) {
                coverResId = folder.coverResId;
                title = folder.title;
            } else {
                coverResId = -1;
                title = album.getName();
            }
            
            this.uri = album.getPath().toString();
            this.count = album.getItemCount();
            this.album = album;
            
            int cnt = 0;
            if (mediaList != null && mediaList.items != null) {
                cnt = mediaList.items.size();
            }
            
            // The -1 marker chosen above decides the slot count, and getView relies on the same
            // marker to decide which image views receive these URIs.
            if (-1 == coverResId) {
                // create an array to get 4 items for thumbnail
                thumbnailUris = new String[4];                
            } else {
                // create an array to get 3 items for thumbnail
                thumbnailUris = new String[3];
            }
            
            // Fills only as many slots as the media list has items. The rest stay null, and the
            // image loader shows its empty-URI placeholder for them.
            for (int i = 0; i < thumbnailUris.length && i < cnt; i++) {
                thumbnailUris[i] = "file://" + mediaList.items.get(i).getFilePath();
            }
            
            if (getExtraInfo) {
                
                totalSize = 0;
                
                try {
                    
                    // Fetches every item of the album, which can be slow for large albums. Any
                    // failure is caught below, and totalSize then keeps whatever was summed before
                    // the failure.
                    ArrayList<MediaItem> list = album.getItems(0, this.count);
                    for (int i = 0; i < list.size(); i++) {
                        totalSize += list.get(i).getSize();
                    }
                    if (list.size() > 0 && list.get(0).getDetails() != null) {
                        extraInfo = (String) list.get(0).getDetails().getDetail(8);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class ViewHolder {
        View itemView;
        ImageView[] thumbnailViews = new ImageView[4];
        TextView titleView;
        TextView countView;
    }

    private Activity activity;
    private final int itemWidth;
    private final int topPadding;
    private final int bottomPadding;
    private final int leftPadding;
    private final int rightPadding;
    private DisplayImageOptions displayOptions;
    private AlbumDataSet albumData;

    /**
     * The tag was set to the album's path string in getView, so each tile opens Gallery directly
     * on its own album.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            String uri = (String) v.getTag();

            Intent intent = new Intent();
            intent.setClass(activity, Gallery.class);
            intent.setData(Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    };
    
    public AlbumAdapter(Activity activity, AlbumDataSet albumData) {
        super();
        this.activity = activity;
        this.albumData = albumData;
        
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.drawable.pic_n)
                .showImageForEmptyUri(R.drawable.pic_n)
                .showImageOnFail(R.drawable.pic_n)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        
        itemWidth = (int) activity.getResources().getDimension(R.dimen.album_item_width);
        topPadding = (int) activity.getResources().getDimension(R.dimen.album_item_top_padding);
        bottomPadding = (int) activity.getResources().getDimension(R.dimen.album_item_bottom_padding);
        leftPadding = (int) activity.getResources().getDimension(R.dimen.album_item_left_padding);
        rightPadding = (int) activity.getResources().getDimension(R.dimen.album_item_right_padding);
    }
    
    /**
     * Each row holds two albums, so an odd count rounds up. With 5 albums there are 3 rows, and
     * the last row's right tile is hidden in getView.
     */
    @Override
    public int getCount() {
        // two albums per row
        return (albumData.getAlbumCount() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder [] viewHolder;
        View view = convertView;
        
        // A new row is built only when nothing can be recycled. The pair of holders is stored as
        // the row's tag, so a recycled row skips the inflation and findViewById work.
        if (convertView == null) {
            viewHolder = new ViewHolder[] {
                new ViewHolder(),
                new ViewHolder(),
            };
            for (ViewHolder holder : viewHolder) {
                holder.itemView = View.inflate(activity, R.layout.album_item, null);
                holder.titleView = (TextView) holder.itemView.findViewById(R.id.title_textview);
                holder.countView = (TextView) holder.itemView.findViewById(R.id.count_textview);
                holder.thumbnailViews[0] = (ImageView) holder.itemView.findViewById(R.id.cover_imageview);
                holder.thumbnailViews[1] = (ImageView) holder.itemView.findViewById(R.id.thumbnail_view1);
                holder.thumbnailViews[2] = (ImageView) holder.itemView.findViewById(R.id.thumbnail_view2);
                holder.thumbnailViews[3] = (ImageView) holder.itemView.findViewById(R.id.thumbnail_view3);
            }

            int index = 0;
            // The left tile is pinned to the row's left edge and the right tile below to its right
            // edge, each at the fixed item width, so the two sit side by side.
            viewHolder[index].itemView.setBackgroundResource(R.drawable.album_item_selector);
            viewHolder[index].itemView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            viewHolder[index].itemView.setLayoutParams(itemLayoutParams);
            viewHolder[index].itemView.setOnClickListener(itemClickListener);

            index = 1;
            viewHolder[index].itemView.setBackgroundResource(R.drawable.album_item_selector);
            viewHolder[index].itemView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewHolder[index].itemView.setLayoutParams(itemLayoutParams);
            viewHolder[index].itemView.setOnClickListener(itemClickListener);
            
            RelativeLayout rowLayout = new RelativeLayout(activity);
            view = rowLayout;
            rowLayout.addView(viewHolder[0].itemView);
            rowLayout.addView(viewHolder[1].itemView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder[]) view.getTag();
        }

        int maxIndex = albumData.getAlbumCount();
        
        for (int i = 0; i < viewHolder.length; i++) {
            // Maps a row and a slot to an album index. For example, row 2, slot 1 gives album 5,
            // and once the index reaches the album count the slot is hidden.
            int index = position * 2 + i;
            
            if (index < maxIndex) {
                AlbumInfo info = albumData.getAlbumInfo(index);
                // A missing info skips this tile, leaving its views exactly as they were bound
                // before.
                if (info == null) {
                    Logger.debug("", "Info is null " + i);
                    continue;
                }
                int thumbNailPos = 1;
                
                // A category album shows its fixed cover in view 0 and its three thumbnails in
                // views 1 to 3. A plain album fills all four views with thumbnails.
                if (-1 != info.coverResId) {
                    viewHolder[i].thumbnailViews[0].setImageResource(info.coverResId);
                
                    for (int j = 0; j < 3 && thumbNailPos < 4; j++, thumbNailPos++) {
                        ImageLoader.getInstance().displayImage(info.thumbnailUris[j], viewHolder[i].thumbnailViews[thumbNailPos], displayOptions, imageListener);
                    }
                } else {
                    thumbNailPos = 0;
                    for (int j = 0; j < 4 && thumbNailPos < 4; j++, thumbNailPos++) {
                        ImageLoader.getInstance().displayImage(info.thumbnailUris[j], viewHolder[i].thumbnailViews[thumbNailPos], displayOptions, imageListener);
                    }
                }
                
                viewHolder[i].titleView.setText(info.title);
                // Stores the path that itemClickListener reads back when the tile is tapped.
                viewHolder[i].itemView.setTag(info.uri);
                viewHolder[i].countView.setText(String.valueOf(info.count));
                viewHolder[i].itemView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the empty half's space, so a lone left tile
                // does not shift.
                viewHolder[i].itemView.setVisibility(View.INVISIBLE);
            }
        }
        
        return view;
    }
    
    /**
     * While the placeholder shows, the view stretches it with FIT_XY. Once a real bitmap arrives
     * the view switches to CENTER_CROP, so photos fill the square without distortion. Failure and
     * cancel leave the scale type as it is.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            ImageView imageView = (ImageView) view;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason reason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            ImageView imageView = (ImageView) view;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };
}
