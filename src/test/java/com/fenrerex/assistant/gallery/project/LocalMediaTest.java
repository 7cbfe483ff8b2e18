package com.fenrerex.assistant.gallery.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerex.assistant.gallery.R;
import com.evlerio.airkan.http.HttpService;
import com.evlerio.airkan.phone.AirkanClientService;
import com.evlerio.airkan.photosend.PhotoSendService;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;
import com.xiaomi.mitv.assistantcommon.AssistantCommonApplication;
import org.robolectric.android.controller.ServiceController;
import standin.tv.TvPhotoPort;
import standin.tv.TvStandIn;
import com.fenrerex.assistant.gallery.data.MediaItem;
import com.fenrerex.assistant.gallery.app.Gallery;

import org.junit.After;
import org.junit.Before;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Local pictures and videos: the phone's media (files on Robolectric's storage, indexed by a media provider). */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /** The media index: one row per file under the storage's folders (what the phone's media scanner keeps). */
    public static class MediaIndex extends ContentProvider {
        static File[] files = new File[0];
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            boolean video = uri.toString().contains("/video/");
            for (File f : files) {
                if (f.getName().endsWith(".mp4") == video) c.addRow(new Object[]{f.getAbsolutePath(), f.length()});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "localmedia-storage-" + ProcessHandle.current().pid());
    private File root;
    private final RcTestEnv env = new RcTestEnv();

    @After
    public void tearDown() {
        env.tearDown();
        TvStandIn.STATE.photos.clear();
        TvStandIn.STATE.photoShown = null;
    }

    @Before
    public void setUp() throws Exception {
        env.setUp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // one storage for the whole run, as on a phone (the album folders are known by their path once)
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        root = Environment.getExternalStorageDirectory();
        MediaIndex.files = new File[]{file("DCIM/Camera/a.jpg"), file("DCIM/Camera/b.jpg"),
                file("Pictures/Trip/c.jpg"), file("Download/x/d.jpg"), file("Movies/m.mp4")};
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaIndex.class));
    }

    private File file(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[10]); }
        return f;
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void albumsTwoToARowAndAnAlbumOpensItsPictures() throws Exception {
        LocalPictureActivity activity = Robolectric.buildActivity(LocalPictureActivity.class).setup().get();
        FrameLayout content = activity.findViewById(R.id.content);
        final ListView list = (ListView) content.getChildAt(0);
        assertTrue(until(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount()); // 3 albums, two to a row
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        TextView title = row.getChildAt(0).findViewById(R.id.title_textview);
        assertEquals("相机", title.getText().toString());
        row.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(root, "DCIM/Camera").getAbsolutePath(), open.getData().getPath());

        Gallery gallery = Robolectric.buildActivity(Gallery.class, open).setup().get();
        final GridView grid = gallery.findViewById(R.id.gallery_grid);
        assertTrue(until(() -> grid.getAdapter() != null));
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void videosListed() throws Exception {
        LocalVideoActivity activity = Robolectric.buildActivity(LocalVideoActivity.class).setup().get();
        FrameLayout content = activity.findViewById(R.id.content);
        final ListView list = (ListView) content.getChildAt(0);
        assertTrue(until(() -> list.getAdapter() != null));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("m.mp4", list.getAdapter().getItem(0));
        assertNotNull(activity.findViewById(R.id.on_loading_page));
    }

    @Test
    public void aPermissionRequestThatWasCancelledLeavesEachScreenOpen() throws Exception {
        // the system answers an interrupted request with no permissions and no results
        LocalPictureActivity pictures = Robolectric.buildActivity(LocalPictureActivity.class).setup().get();
        pictures.onRequestPermissionsResult(8, new String[0], new int[0]);
        assertEquals("无法读取视频数据", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        LocalVideoActivity videos = Robolectric.buildActivity(LocalVideoActivity.class).setup().get();
        videos.onRequestPermissionsResult(8, new String[0], new int[0]);
        assertEquals("无法读取视频数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoPlaysOnTheTvThroughThePhonesFileServer() throws Exception {
        // the system's part: the Airkan client and the phone's file server bindable; the player opened on them
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AirkanClientService> airkan = Robolectric.buildService(AirkanClientService.class).create();
        ServiceController<HttpService> http = Robolectric.buildService(HttpService.class).create();
        offer(app, "evlerio.airkan.phone.aidl.IAirkanClientService.tvassistant", airkan.get());
        offer(app, "evlerio.airkan.http.aidl.IHttpService.tvassistant", http.get());
        ((AssistantCommonApplication) app).getController().init();
        // the phone's Wi-Fi address, which the file server's links carry
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(wifi);
        try {
            LocalVideoActivity activity = Robolectric.buildActivity(LocalVideoActivity.class).setup().get();
            RcTestEnv.connect(activity);
            FrameLayout content = activity.findViewById(R.id.content);
            final ListView list = (ListView) content.getChildAt(0);
            assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertTrue("the TV plays it", until(() -> TvStandIn.STATE.airkanPlaying && "m.mp4".equals(TvStandIn.STATE.airkanTitle)));
            assertTrue(TvStandIn.STATE.airkanUrl, TvStandIn.STATE.airkanUrl.matches("http://127\\.0\\.0\\.1:[0-9]+/.*"));
            assertTrue("fetched from the phone", until(() -> TvStandIn.STATE.airkanFetched != null));
            assertEquals(10, TvStandIn.STATE.airkanFetched.length()); // the file's bytes
        } finally {
            ((AssistantCommonApplication) app).getController().getPhoneClient().close();
            http.get().onUnbind(new Intent());
            airkan.destroy();
            http.destroy();
        }
    }

    @Test
    public void aTappedPictureIsShownOnTheTvScaledToItsScreen() throws Exception {
        picture("DCIM/Camera/a.jpg", Color.RED, 3840, 2160);
        picture("DCIM/Camera/b.jpg", Color.BLUE, 1920, 1080);
        onGallery(grid -> {
            String tapped = tap(grid, 0, () -> TvStandIn.STATE.photoShown != null);
            TvPhotoPort.Picture first = TvStandIn.STATE.photoShown;
            BufferedImage shown = assertShownIn(first, tapped);
            assertEquals(1920, shown.getWidth()); // 3840x2160 fitted to the TV's 1920x1080
            assertEquals(1080, shown.getHeight());
            // the next tap goes on the open session: the TV shows the other picture
            String next = tap(grid, 1, () -> TvStandIn.STATE.photoShown.handle != first.handle);
            assertShownIn(TvStandIn.STATE.photoShown, next);
        });
    }

    @Test
    public void aClosedPhotoPortReachesThePhotoManagerAndNothingIsShown() throws Exception {
        TvPhotoPort.setOpen(false);
        try {
            // the sender retries its link three times, then reports the refusal to PhotoManager
            onGallery(grid -> tap(grid, 0, () -> ShadowLog.getLogsForTag("PhotoManager").stream()
                    .anyMatch(l -> l.msg.equals("received error report: -1"))));
            assertNull(TvStandIn.STATE.photoShown);
            assertTrue(TvStandIn.STATE.photos.isEmpty());
        } finally {
            TvPhotoPort.setOpen(true);
        }
    }

    private void picture(String path, Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "jpg", new File(root, path));
    }

    /** Decodes the TV's shown picture and checks it is in the colour of the tapped file (a red, b blue). */
    private BufferedImage assertShownIn(TvPhotoPort.Picture picture, String tapped) throws Exception {
        BufferedImage shown = ImageIO.read(new ByteArrayInputStream(picture.bytes));
        Color expected = tapped.endsWith("a.jpg") ? Color.RED : Color.BLUE;
        Color got = new Color(shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2));
        assertTrue(got + " for " + tapped, Math.abs(got.getRed() - expected.getRed()) < 16
                && Math.abs(got.getBlue() - expected.getBlue()) < 16);
        return shown;
    }

    private interface GalleryJob {
        void run(GridView grid) throws Exception;
    }

    /** Opens the album with the TV stand-in selected and connected, and runs the job on its grid. */
    private void onGallery(GalleryJob job) throws Exception {
        // the system's part: the Airkan client and the photo sender bindable; the player opened on them
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AirkanClientService> airkan = Robolectric.buildService(AirkanClientService.class).create();
        ServiceController<PhotoSendService> photoSend = Robolectric.buildService(PhotoSendService.class).create();
        offer(app, "evlerio.airkan.phone.aidl.IAirkanClientService.tvassistant", airkan.get());
        offer(app, "evlerio.airkan.photosend.aidl.IPhotoSendService.tvassistant", photoSend.get());
        ((AssistantCommonApplication) app).getController().init();
        try {
            Gallery gallery = Robolectric.buildActivity(Gallery.class,
                    new Intent().setData(Uri.fromFile(new File(root, "DCIM/Camera")))).setup().get();
            RcTestEnv.connect(gallery);
            final GridView grid = gallery.findViewById(R.id.gallery_grid);
            assertTrue(until(() -> grid.getAdapter() != null));
            job.run(grid);
        } finally {
            photoSend.get().onUnbind(new Intent()); // stops the sender and its link
            ((AssistantCommonApplication) app).getController().getPhoneClient().close();
            airkan.destroy();
            photoSend.destroy();
        }
    }

    /** Taps the grid's picture at the position and waits for the outcome; gives the picture's path. */
    private String tap(GridView grid, int position, BooleanSupplier outcome) throws InterruptedException {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertTrue(TvStandIn.STATE.airkanLog.toString(), RcTestEnv.until(outcome));
        return ((MediaItem) grid.getAdapter().getItem(position)).getFilePath();
    }

    private void offer(Application app, String action, android.app.Service service) {
        Intent intent = DeviceHelper.resolveServiceIntent(app, new Intent(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }
}
