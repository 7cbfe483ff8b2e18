package com.fenrerex.assistant.gallery.project;

import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrerex.assistant.gallery.R;
import com.fenrerex.assistant.gallery.data.MediaAlbum;
import com.fenrerex.assistant.gallery.data.MediaItem;
import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;

import java.io.File;
import java.util.ArrayList;

/** 本地视频列表（可限定在 parentPath 文件夹）；点一项经手机的文件服务在电视上播放。 */
public class VideoListView extends ListView {
    private final MilinkActivity activity;
    private final String parentPath;
    private final View loadingView;
    private final ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
    private AsyncTask<Void, Void, Void> task;

    public VideoListView(MilinkActivity activity, String parentPath, boolean myVideoPage, View loadingView) {
        super(activity);
        this.activity = activity;
        this.parentPath = parentPath;
        this.loadingView = loadingView;
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(videos.get(position));
            }
        });
    }

    public void load() {
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (MediaAlbum album : AlbumDataSet.queryAlbums(activity,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, parentPath).values()) {
                    videos.addAll(album.getItems(0, album.getItemCount()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ArrayList<String> names = new ArrayList<String>();
                for (MediaItem item : videos) {
                    names.add(new File(item.getFilePath()).getName());
                }
                setAdapter(new ArrayAdapter<String>(activity, R.layout.local_video_item, R.id.title_textview, names));
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void play(MediaItem item) {
        ((AssistantCommonApplication) activity.getApplication()).getController().startCasting(
                activity.getSelectedDevice(), activity, new File(item.getFilePath()).getName(), 0,
                Uri.fromFile(new File(item.getFilePath())));
    }

    public void release() {
        if (task != null) {
            task.cancel(true);
        }
    }
}
