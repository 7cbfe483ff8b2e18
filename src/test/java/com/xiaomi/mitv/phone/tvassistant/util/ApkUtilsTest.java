package com.xiaomi.mitv.phone.tvassistant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.evlerio.util.CloudCrypto;
import com.xiaomi.mitv.phone.tvassistant.model.VideoItem;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import standin.tv.TvStandIn;

/** The phone's side before the upload: its APK files found and read, the TV's version checked. */
@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {

    /** A real little APK made by aapt. */
    public static File buildApk(File dir, String pkg, String label) throws Exception {
        File manifest = new File(java.nio.file.Files.createTempDirectory("manifest").toFile(), "AndroidManifest.xml");
        try (FileWriter w = new FileWriter(manifest)) {
            w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionCode=\"7\" android:versionName=\"0.7\"><application android:label=\"" + label
                    + "\"/></manifest>");
        }
        File apk = new File(dir, label.replace(' ', '_') + ".apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        manifest.delete();
        return apk;
    }

    @Test
    public void apkFilesOfThePhoneAreListedAndRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        File apk = buildApk(download, "com.example.sent", "Sent App");
        new File(download, "notes.txt").createNewFile();

        ArrayList<VideoItem> files = ApkUtils.findApkFiles(context);
        assertEquals(1, files.size());
        assertEquals("Sent_App.apk", files.get(0).title);
        assertEquals(apk.getPath(), files.get(0).cover);

        // the overview in the vocabulary the app lists read: name = package, packageName = label,
        // iconUrl = the file, rank = its size, installed = a local APK
        AppInfo.AppOverview overview = ApkUtils.buildAppOverview(context, files.get(0));
        assertNotNull(overview);
        assertEquals("com.example.sent", overview.getName());
        assertEquals(apk.getPath(), overview.getIconUrl());
        assertEquals(apk.length(), overview.getRank());
        assertTrue(overview.isInstalled());

        // a file that is not an APK gives no overview
        assertNull(ApkUtils.getAppOverview(context, new File(download, "notes.txt").getPath()));
    }

    /** The storage's root is among the folders searched under two names ("" and "/"): a package file there is listed once. */
    @Test
    public void anApkInTheStorageRootIsListedOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File apk = buildApk(root, "com.example.root", "Root App");
        try {
            ArrayList<VideoItem> files = ApkUtils.findApkFiles(RuntimeEnvironment.getApplication());
            assertEquals(1, files.stream().filter(file -> apk.getPath().equals(file.cover)).count());
        } finally {
            apk.delete();
        }
    }

    @Test
    public void theTvVersionDecidesTheUploadAndIsReadAsANumber() throws Exception {
        TvStandIn.start();
        long version = JsonResultParser.parseVersion(CloudCrypto.fetchJson("http://127.0.0.1:6095/request?action=isAlive"));
        assertEquals(0x01000115, version);
        // a version older than the first upload protocol, as the TV writes it (a decimal string)
        long old = JsonResultParser.parseVersion(new JSONObject("{\"data\":{\"version\":\"16777488\"}}"));
        assertTrue(old < 0x01000111);
        assertEquals(0, JsonResultParser.parseVersion(new JSONObject("{\"data\":{}}")));
    }
}
