package com.fenrerex.assistant.gallery.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.fenrerex.assistant.gallery.R;
import com.fenrerex.assistant.gallery.data.MediaAlbum;
import com.fenrerex.assistant.gallery.data.MediaItem;
import com.fenrerex.assistant.gallery.project.AlbumDataSet;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/** 相册里的图片（intent 的 data 为相册文件夹路径）；点一张选中它，投到电视。 */
public class Gallery extends Activity {
    public static MediaItem selected;
    final ArrayList<MediaItem> pictures = new ArrayList<MediaItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        final GridView grid = (GridView) findViewById(R.id.gallery_grid);
        final String folder = getIntent().getData() == null ? null : getIntent().getData().getPath();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = pictures.get(position);
            }
        });
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (MediaAlbum album : AlbumDataSet.queryAlbums(Gallery.this,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folder).values()) {
                    pictures.addAll(album.getItems(0, album.getItemCount()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                grid.setAdapter(new ArrayAdapter<MediaItem>(Gallery.this, R.layout.gallery_item, R.id.picture_imageview, pictures) {
                    @Override
                    public View getView(int position, View convertView, android.view.ViewGroup parent) {
                        View v = convertView != null ? convertView : View.inflate(Gallery.this, R.layout.gallery_item, null);
                        ImageLoader.getInstance().displayImage("file://" + pictures.get(position).getFilePath(),
                                (android.widget.ImageView) v.findViewById(R.id.picture_imageview));
                        return v;
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
