/*
 * Collects APK files from shared storage and turns them into display models. findApkFiles merges a
 * scan of a few folders under external storage with a MediaStore query for paths ending in .apk.
 * It wraps each existing, non-hidden file in a VideoItem through createFileInfo. buildAppOverview
 * then reads that item's path as a package archive to fill an AppInfo.AppOverview. No state is
 * kept between calls.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.model.VideoItem;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class ApkUtils {
    /**
     * Folders resolve against the external storage root; both "" and "/" name the root itself, and
     * the duplicate check in findApkFiles keeps each path once.
     */
    public static final String[] DOWNLOAD_DIRS = {"Download", "360Browser/download", "UCDownloads", "", "/"};

    /**
     * The result lists files seen only by the folder scan first, then MediaStore matches, newest
     * modified first. Scanned paths that MediaStore also reports are removed from fileList while
     * the cursor is read, so each path yields at most one item.
     */
    public static ArrayList<VideoItem> findApkFiles(Context context) {
        ArrayList<String> fileList = new ArrayList<String>();
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();
            if (sdCard != null) {
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".apk");
                    }
                };
                for (int i = 0; i < DOWNLOAD_DIRS.length; i++) {
                    File directory = new File(sdCard.getAbsolutePath(),
                            DOWNLOAD_DIRS[i]);
                    File files[] = directory.listFiles(filter);
                    // listFiles returns null for a folder that doesn't exist or can't be read, so
                    // such entries are passed over.
                    if (files == null || files.length <= 0) {
                        continue;
                    }
                    files = directory.listFiles(filter);
                    for (File file : files)
                        if (!fileList.contains(file.getAbsolutePath()))
                            fileList.add(file.getAbsolutePath());
                }
            }
        }

        for (String p : fileList)
            Log.d("", "" + p);

        ArrayList<VideoItem> collectionList = new ArrayList<VideoItem>();
        String[] proj = {
                "_id", "_data", "_size",
                "date_modified"
        };
        Cursor cursor = null;
        try {
            cursor = queryMediaApks(context, proj);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    if (fileList.contains(path)) {
                        fileList.remove(path);
                    }
                    // createFileInfo returns null once the file is gone from disk, so stale
                    // MediaStore rows are skipped, as are hidden files.
                    VideoItem info = ApkUtils.createFileInfo(path);
                    if (info != null && !info.isChecked)
                        collectionList.add(info);

                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        Log.d("", "" + fileList.size());
        for (String file : fileList) {
            VideoItem info = ApkUtils.createFileInfo(file);
            if (info == null || info.isChecked) {
                continue;
            }
            // Inserting at index 0 puts disk-only files ahead of the MediaStore results, in
            // reverse scan order: scanned a, then b, gives b, a.
            collectionList.add(0, info);
        }
        return collectionList;
    }

    private static Cursor queryMediaApks(Context context,
                                               String proj[]) {
        Uri contentUri = getFilesUri();
        ContentResolver resolver = context.getContentResolver();
        // Matches any indexed file whose path ends in .apk.
        String s = "_data LIKE '%.apk'";
        return resolver.query(contentUri, proj, s, null, "date_modified DESC");
    }

    private static Uri getFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * Maps file attributes onto VideoItem fields as this class reads them back: isChecked holds
     * the hidden flag, cover the full path, startTime the size in bytes and endTime the
     * last-modified time; returns null for a missing path.
     */
    public static VideoItem createFileInfo(String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            return null;
        }
        VideoItem info = new VideoItem();
        info.isEnabled = file.canRead();
        info.isLocked = file.canWrite();
        info.isChecked = file.isHidden();
        info.title = getFileName(filepath);
        info.endTime = file.lastModified();
        info.cover = filepath;
        info.startTime = file.length();
        return info;
    }

    /**
     * Falls back to the file name when the archive can't be parsed or yields no label, e.g.
     * "/sdcard/Download/x.apk" gives "x.apk".
     */
    public static String getAppLabelOrName(Context context, String apkPath) {
        String label = loadAppLabel(context, apkPath);
        if (label == null)
            label = getFileName(apkPath);
        return label;
    }

    public static String loadAppLabel(Context context, String apkPath) {
        String label = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo apkinfo = getArchivePackageInfo(context, apkPath);
        if (apkinfo != null) {
            ApplicationInfo appInfo = apkinfo.applicationInfo;
            // Pointing the ApplicationInfo at the archive lets PackageManager read the label from
            // that file's resources.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            CharSequence str = pm.getApplicationLabel(appInfo);
            if (str != null)
                label = str.toString();
        }
        return label;
    }

    public static PackageInfo getArchivePackageInfo(Context context,
                                                 String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // Any exception from parsing is logged and null is returned, as for a file that isn't
            // a valid package.
            info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Takes the text after the last slash, e.g. "/a/b.apk" gives "b.apk"; a path with no slash, or
     * ending in a slash, gives an empty string.
     */
    public static String getFileName(String file) {
        String name = "";
        int slash = file.lastIndexOf('/');
        if (slash != -1) {
            name = file.substring(slash + 1);
        }
        return name;
    }

    public static AppInfo.AppOverview getAppOverview(Context context, String filepath) {
        return buildAppOverview(context,createFileInfo(filepath));
    }

    /**
     * Returns null for a missing item or an archive PackageManager can't parse.
     */
    public static AppInfo.AppOverview buildAppOverview(Context context,VideoItem info) {
        if (info == null) {
            return null;
        }

        Drawable icon = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(info.cover,
                PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            return null;
        }

        // The assistant's own package gets its bundled icon; other archives have their icon loaded
        // from the file, and a failure there leaves icon null.
        if (packageInfo.packageName != null && packageInfo.packageName.equalsIgnoreCase("com.xiaomi.mitv.phone.tvassistant")) {
            icon = context.getResources().getDrawable(R.drawable.assistant_icon);
        } else {
            try {
                packageInfo.applicationInfo.sourceDir = info.cover;
                packageInfo.applicationInfo.publicSourceDir = info.cover;
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppInfo.AppOverview overview = new AppInfo.AppOverview();
        // setName receives the package name, setPackageName the display label, setRank the file
        // size narrowed to int, and setIconUrl the file path.
        overview.setName(packageInfo.packageName);
        overview.setRank((int)info.startTime);
        overview.setIconUrl(info.cover);
        overview.icon = icon;
        overview.setInstalled(true);
        overview.setPackageName(getAppLabelOrName(context, info.cover));
        return overview;
    }
}
