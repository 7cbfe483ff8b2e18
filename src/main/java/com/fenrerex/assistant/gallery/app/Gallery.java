package com.fenrerex.assistant.gallery.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.phone.photo.PhotoManager;
import com.fenrerex.assistant.gallery.R;
import com.fenrerex.assistant.gallery.data.MediaAlbum;
import com.fenrerex.assistant.gallery.data.MediaItem;
import com.fenrerex.assistant.gallery.project.AlbumDataSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;

import java.util.ArrayList;

/** 相册里的图片（intent 的 data 为相册文件夹路径）；点一张经 PhotoManager 投到选中的电视。 */
public class Gallery extends MilinkActivity implements PhotoManager.PhotoSendListener {
    final ArrayList<MediaItem> pictures = new ArrayList<MediaItem>();
    private PhotoManager photos;
    private String connectedIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        final GridView grid = (GridView) findViewById(R.id.gallery_grid);
        photos = new PhotoManager(this, "com.xiaomi.mitv.phone.tvassistant",
                ((AssistantCommonApplication) getApplication()).getController().getPhoneClient(), this);
        photos.resetState();
        final String folder = getIntent().getData() == null ? null : getIntent().getData().getPath();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                project(pictures.get(position));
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

    void project(MediaItem item) {
        ParcelDeviceData tv = getSelectedDevice();
        String ip = tv == null ? null : tv.address;
        if (ip != null && ip.equals(connectedIp)) {
            photos.showPhoto(item.getFilePath(), false);
            return;
        }
        try {
            photos.connect(ip, 6088, 1920, 1080, 100, item.getFilePath());
            connectedIp = ip;
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    public void onError(int state) { }
    public byte[] readPhotoBytes(String filePath, int screenWidth, int screenHeight) { return null; }
    public void onSliderTypes(ParcelSliderType[] array) { }
    public void onPhotoData(String fileName, byte[] data, int screenWidth, int screenHeight) { }
    public void onConnectFailed(int reason) { }
    public void onAuthenticated() { }
    public void onAuthFailed() { }
}
