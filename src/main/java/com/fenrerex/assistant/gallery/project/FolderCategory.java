package com.fenrerex.assistant.gallery.project;

import android.os.Environment;

import com.fenrerex.assistant.gallery.R;

import java.util.HashMap;

/** 预定义的相册文件夹（相机、截屏），有自己的名称和封面。 */
public class FolderCategory {
    public static final HashMap<String, FolderCategory> byPath = new HashMap<String, FolderCategory>();

    static {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        byPath.put(root + "/DCIM/Camera", new FolderCategory("相机", R.drawable.album_cover_camera));
        byPath.put(root + "/DCIM/Screenshots", new FolderCategory("截屏", R.drawable.album_cover_screenshot));
    }

    public final String title;
    public final int coverResId;

    public FolderCategory(String title, int coverResId) {
        this.title = title;
        this.coverResId = coverResId;
    }
}
