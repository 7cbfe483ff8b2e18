package com.fenrerex.assistant.gallery.project;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrerex.assistant.gallery.data.MediaAlbum;
import com.fenrerex.assistant.gallery.data.MediaItem;
import com.fenrerex.assistant.gallery.data.MediaList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** 手机上的相册：从媒体库按文件夹分组。 */
public class AlbumDataSet {
    private final ArrayList<AlbumAdapter.AlbumInfo> albums = new ArrayList<AlbumAdapter.AlbumInfo>();

    public static LinkedHashMap<String, MediaAlbum> queryAlbums(Context context, Uri uri, String folder) {
        LinkedHashMap<String, MediaAlbum> map = new LinkedHashMap<String, MediaAlbum>();
        Cursor c = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (c == null) {
            return map;
        }
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path == null) {
                    continue;
                }
                File parent = new File(path).getParentFile();
                String dir = parent == null ? "/" : parent.getAbsolutePath();
                if (folder != null && !folder.equals(dir)) {
                    continue;
                }
                MediaAlbum album = map.get(dir);
                if (album == null) {
                    album = new MediaAlbum(parent == null ? dir : parent.getName(), dir);
                    map.put(dir, album);
                }
                album.add(new MediaItem(path, c.getLong(1)));
            }
        } finally {
            c.close();
        }
        return map;
    }

    public void load(Context context) {
        albums.clear();
        for (MediaAlbum album : queryAlbums(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null).values()) {
            MediaList list = new MediaList();
            list.items = album.getItems(0, 4);
            albums.add(new AlbumAdapter.AlbumInfo(album, list, false));
        }
    }

    public int getAlbumCount() {
        return albums.size();
    }

    public AlbumAdapter.AlbumInfo getAlbumInfo(int index) {
        return index < albums.size() ? albums.get(index) : null;
    }
}
