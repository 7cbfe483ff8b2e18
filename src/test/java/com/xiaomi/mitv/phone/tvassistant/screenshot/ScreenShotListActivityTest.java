package com.xiaomi.mitv.phone.tvassistant.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.passport.accountmanager.f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Capture the TV's screen from the list screen, list it, view it full-screen, select it there, delete it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotListActivityTest {
    private final RcTestEnv env = new RcTestEnv();
    private File dir;
    private final Gallery gallery = new Gallery();

    @Before
    public void setUp() throws Exception {
        env.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        f.a(host).a("com.xiaomi", null, null, null, host, null, null);
        // the phone's gallery: Robolectric's media provider refuses any delete by the collection's uri
        // (it reads the last path segment as an id); Android's deletes the matching rows
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
    }

    @After
    public void tearDown() {
        f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null);
        env.tearDown();
    }

    /** The phone's gallery, as far as the app uses it: entries of pictures, deleted by their file path. */
    static class Gallery extends ContentProvider {
        final java.util.List<String> paths = new java.util.ArrayList<>();

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { paths.add(values.getAsString(MediaStore.Images.Media.DATA)); return uri; }
        public int delete(Uri uri, String s, String[] args) { return paths.remove(args[0]) ? 1 : 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File[] shots(File dir) {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().startsWith("mitvscreenshot"));
        return files == null ? new File[0] : files;
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
    }

    @Test
    public void capturesListsViewsSelectsAndDeletes() throws Exception {
        ScreenShotListActivity list = Robolectric.buildActivity(ScreenShotListActivity.class).setup().get();
        RcTestEnv.connect(list);
        ListView listView = list.findViewById(R.id.listview);
        assertEquals(0, listView.getAdapter().getCount() - 2);   // header and footer only

        // the header's button captures the TV's screen (the TV's HTTP API on 6095)
        list.findViewById(R.id.screen_shot_button).performClick();
        assertTrue("captured", RcTestEnv.until(() -> shots(dir).length == 1 && listView.getAdapter().getCount() == 3));
        File shot = shots(dir)[0];
        assertTrue(gallery.paths.contains(shot.getPath()));

        // a tap on the picture opens the full-screen viewer at it
        listView.getAdapter().getView(1, null, listView).findViewById(R.id.scree_shot_1).performClick();
        RcTestEnv.until(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent viewer = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ScreenShotBannerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("selectedItem", -1));

        // selected there, the viewer hands the selection back
        ScreenShotBannerActivity banner = Robolectric.buildActivity(ScreenShotBannerActivity.class, viewer).setup().get();
        banner.findViewById(R.id.ss_title_bar_right_checkbox_imageview).performClick();
        RcTestEnv.until(() -> popup() instanceof ScreenShotOperationBar);
        banner.onBackPressed();
        ArrayList<Integer> flags = shadowOf(banner).getResultIntent().getIntegerArrayListExtra("selectFlagList");
        assertEquals(1, (int) flags.get(0));
        list.onActivityResult(1, 2, shadowOf(banner).getResultIntent());
        assertTrue("operation bar", RcTestEnv.until(() -> popup() instanceof ScreenShotOperationBar));

        // the bar's delete, confirmed, removes the file and the row
        click(popup(), R.id.ss_operation_bar_delete_imageview);
        assertTrue(RcTestEnv.until(() -> popup() instanceof ScreenShotDeleteBar));
        click(popup(), R.id.ss_del_bar_confirm_textview);
        assertFalse(shot.exists());
        assertFalse(gallery.paths.contains(shot.getPath()));
        assertTrue(RcTestEnv.until(() -> listView.getAdapter().getCount() == 2));
    }

    @Test
    public void captureNeedsASignedInUser() throws Exception {
        f.a(RuntimeEnvironment.getApplication()).a(f.a(RuntimeEnvironment.getApplication()).d(), null, null);
        ScreenShotListActivity list = Robolectric.buildActivity(ScreenShotListActivity.class).setup().get();
        RcTestEnv.connect(list);
        list.findViewById(R.id.screen_shot_button).performClick();
        assertEquals("登录后才可以截屏", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertEquals(0, shots(dir).length);
    }

    @Test
    public void aStoragePermissionRequestThatWasCancelledIsTold() throws Exception {
        ScreenShotListActivity list = Robolectric.buildActivity(ScreenShotListActivity.class).setup().get();
        list.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertEquals("无法获取相册数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theViewerSelectsNineAtMost() throws Exception {
        dir.mkdirs();
        ArrayList<Integer> flags = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            new File(dir, "MITVScreenshot_" + i + "-sig.jpg").createNewFile();
            flags.add(i < 9 ? 1 : 0);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenShotBannerActivity.class)
                .putIntegerArrayListExtra("selectFlagList", flags).putExtra("selectedItem", 9);
        ScreenShotBannerActivity banner = Robolectric.buildActivity(ScreenShotBannerActivity.class, intent).setup().get();
        banner.findViewById(R.id.ss_title_bar_right_checkbox_imageview).performClick();
        RcTestEnv.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("一次最多只能选择9张图片进行操作", ShadowToast.getTextOfLatestToast());
        banner.onBackPressed();
        assertEquals(flags, shadowOf(banner).getResultIntent().getIntegerArrayListExtra("selectFlagList"));
    }
}
