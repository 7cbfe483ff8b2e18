package com.fenrerex.assistant.gallery.project;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ListView;

/** 本地图片页：相册列表，每行两个相册。 */
public class PictureGridView extends ListView {
    private final Activity activity;
    private final AlbumDataSet albumData = new AlbumDataSet();

    public PictureGridView(Activity activity) {
        super(activity);
        this.activity = activity;
        setDivider(null);
    }

    public void load() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                albumData.load(activity);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                setAdapter(new AlbumAdapter(activity, albumData));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
