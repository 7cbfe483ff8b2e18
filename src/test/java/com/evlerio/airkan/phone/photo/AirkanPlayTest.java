package com.evlerio.airkan.phone.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.a.ResolutionUtil;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.a.MediaInfo;
import com.evlerio.airkan.common.a.StreamEntry;
import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.photosend.PhotoSendService;
import com.evlerio.airkan.http.HttpService;
import com.evlerio.airkan.phone.AirkanClientService;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.tv.TvAirkanLink;
import standin.tv.TvStandIn;
import standin.tv.TvState;

/** Playing on the TV through VideoPlayer, DeviceManager and the Airkan client service (TCP 6088). */
@RunWith(RobolectricTestRunner.class)
public class AirkanPlayTest {
    static final TvState TV = TvStandIn.STATE;

    Application app;
    ServiceController<AirkanClientService> airkan;
    ServiceController<HttpService> http;
    DeviceManager devices;
    VideoPlayer player;
    final List<String> events = new CopyOnWriteArrayList<>();
    int linksBefore;

    @BeforeClass
    public static void startTv() throws Exception {
        TvStandIn.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TV.airkanLog.clear();
        linksBefore = TV.airkanSessions.get();
        // the phone is on Wi-Fi with this machine's loopback address
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // the system's part of binding: create each service and hand its binder to whoever binds it
        airkan = Robolectric.buildService(AirkanClientService.class).create();
        http = Robolectric.buildService(HttpService.class).create();
        offer("evlerio.airkan.phone.aidl.IAirkanClientService.tvassistant", airkan.get());
        offer("evlerio.airkan.http.aidl.IHttpService.tvassistant", http.get());

        devices = new DeviceManager(app, new DeviceManager.DeviceListener() {
            public void onOpened() {
                events.add("opened");
            }

            public void onDeviceAdded(ParcelDeviceData device) {
            }
        });
        assertTrue(devices.open());
        waitFor(() -> events.contains("opened"));
        player = new VideoPlayer("com.xiaomi.mitv.phone.tvassistant", devices, new VideoPlayer.VideoEventListener() {
            public void onStarted() { events.add("started"); }
            public void onPaused() { events.add("paused"); }
            public void onStopped() { events.add("stopped"); }
            public void onDurationChanged(int mms) { events.add("duration " + mms); }
            public void onPlayToSuccess() { events.add("playToSuccess"); }
            public void onError(String err) { events.add("error " + err); }
            public void onResolutionChanged(ResolutionUtil.Resolution res) { events.add("resolution " + res); }
            public void onVolumeChanged(float value) { events.add("volume " + value); }
            public void onAuthenticated() { events.add("released"); }
            public void onAuthFailed() { events.add("disconnected"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // drop the link to the TV before the next test connects (the client keeps it in statics)
        if (devices.getClientService() != null) {
            devices.getClientService().setMode(0);
        }
        waitFor(() -> TV.airkanSessions.get() <= linksBefore);
        devices.close();
        shadowOf(Looper.getMainLooper()).idle();
        http.get().onUnbind(new Intent());
        airkan.destroy();
        http.destroy();
    }

    private void offer(String action, Service service) {
        Intent intent = DeviceHelper.resolveServiceIntent(app, new Intent(action));
        assertNotNull(action, intent);
        ComponentName name = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events + ", TV " + TV.airkanLog);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void waitForEvent(String prefix) throws InterruptedException {
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private static ParcelDeviceData tv(String address) {
        return new ParcelDeviceData(TV.name, "_airkan._tcp.local.", address, null);
    }

    @Test
    public void playsUrlAndControlsIt() throws Exception {
        player.setVideoUrl("http://video.example/movie.mp4", "Movie", 1000);
        player.playTo(tv("127.0.0.1"));
        waitForEvent("playToSuccess");
        assertEquals("http://video.example/movie.mp4", TV.airkanUrl);
        assertEquals("Movie", TV.airkanTitle);
        assertEquals(1000, TV.airkanPosition);
        // the first query tells the length
        waitForEvent("duration 5400000");

        // query the position the TV has got to
        TV.airkanPosition = 123000;
        ParcelQueryData query = new ParcelQueryData();
        query.hasPosition = 1;
        devices.getClientService().queryVideo(player.port, query);
        waitFor(() -> player.getCurrentPosition() == 123000);

        player.pause();
        waitFor(() -> TV.airkanPaused);
        player.start();
        waitFor(() -> !TV.airkanPaused);
        player.seekTo(600000);
        waitFor(() -> TV.airkanPosition == 600000);
        devices.getClientService().setVolumeByte(player.port, (byte) 48);
        waitFor(() -> TV.volume == 48);
        devices.getClientService().getVolume(player.port); // stops
        waitFor(() -> !TV.airkanPlaying);

        // what the TV tells on its own reaches the player's listener
        TvAirkanLink.inform("playback finished");
        waitForEvent("error RemoteError: playback finished");
        TvAirkanLink.release((byte) 1);
        waitForEvent("released");
    }

    @Test
    public void playsLocalFileThroughPhoneFileServer() throws Exception {
        // the name as the user gave it, quotes and all
        File movie = new File(app.getFilesDir(), "Tom's \"home\" video.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write("FAKE-MP4 home video bytes".getBytes("UTF-8"));
        }
        waitFor(() -> devices.getHttpService() != null);
        player.setVideoUri(app, android.net.Uri.fromFile(movie), "Home video", 0);
        player.playTo(tv("127.0.0.1"));
        waitForEvent("playToSuccess");
        assertTrue(TV.airkanUrl, TV.airkanUrl.matches("http://127\\.0\\.0\\.1:[0-9]+/[-0-9]+\\.mp4"));
        assertEquals("FAKE-MP4 home video bytes", TV.airkanFetched);
    }

    /** The file server names each local file of a list, one without an extension too; other URLs stay as they are. */
    @Test
    public void fileServerNamesTheLocalFilesOfAList() throws Exception {
        File notes = new File(app.getFilesDir(), "notes");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("plain notes".getBytes("UTF-8"));
        }
        waitFor(() -> devices.getHttpService() != null);
        devices.getHttpService().getPort(); // starts the server
        List<String> urls = devices.getHttpService().filterPaths(Arrays.asList(notes.getPath(), "http://video.example/movie.mp4"));
        assertEquals("http://video.example/movie.mp4", urls.get(1));
        try (InputStream in = new URL(urls.get(0)).openStream()) {
            assertEquals("plain notes", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void fileServerNotYetStartedNamesNoFile() throws Exception {
        waitFor(() -> devices.getHttpService() != null);
        assertNull(devices.getHttpService().filterPaths(Arrays.asList(app.getFilesDir().getPath())));
    }

    @Test
    public void tvThatCanNotFetchTheUrlFailsThePlay() throws Exception {
        // nothing serves this port on the phone: the TV answers the play with an error
        player.setVideoUrl("http://127.0.0.1:9/gone.mp4", "Gone", 0);
        player.playTo(tv("127.0.0.1"));
        waitForEvent("error RemoteError: playTo TV failed. can not fetch");
        assertTrue(events.toString(), !events.contains("playToSuccess"));
    }

    @Test
    public void unreachableTvIsReportedToTheListener() throws Exception {
        player.setVideoUrl("http://video.example/movie.mp4", "Movie", 0);
        player.playTo(tv("127.0.0.2"));
        waitForEvent("error LocalError: Can not connect to TV");
        assertTrue(TV.airkanLog.toString(), TV.airkanLog.isEmpty());
    }

    @Test
    public void refusesUrlsItCanNotPlay() throws Exception {
        try {
            player.setVideoUrl("ftp://video.example/movie.mp4", "Movie", 0);
            fail("ftp accepted");
        } catch (AirkanException e) {
            assertEquals("not supported url", e.getMessage());
        }
        // a local file needs the phone's file server
        devices.close();
        try {
            player.setVideoUrl("/sdcard/movie.mp4", "Movie", 0);
            fail("local file without the file server");
        } catch (AirkanException e) {
            assertEquals("Http Service is not ready.", e.getMessage());
        }
    }

    @Test
    public void playsMusicAndAnswersTheTvsNextRequest() throws Exception {
        player.setVideoUrl("http://video.example/movie.mp4", "Movie", 0);
        player.playTo(tv("127.0.0.1"));
        waitForEvent("playToSuccess");
        // music goes out as VideoPlayer sends it when looping: updateVideo, play code 16 with its streams
        MediaInfo song = new MediaInfo();
        song.title = "Song";
        song.url = "http://music.example/song.mp3";
        song.extra = "{\"artist\":\"Someone\"}";
        StreamEntry hq = new StreamEntry();
        hq.resolution = 2;
        hq.url = "http://music.example/song-hq.mp3";
        hq.label = "HQ";
        List<ParcelVideoURL> urls = new ArrayList<>();
        urls.add(new ParcelVideoURL(hq));
        devices.getClientService().updateVideo(player.port, new ParcelVideoBasicInfo(song), urls, null);
        waitFor(() -> TV.airkanLog.contains("music play url=http://music.example/song.mp3 title=Song position=0 urls=1"));
        // the TV asks for the next item; the phone's callback answers and the answer goes back
        TvAirkanLink.reverseRequest((byte) 0);
        waitFor(() -> TV.airkanLog.contains("reverse request answered 1"));
    }

    /** A photo callback that keeps the TV's offers and the handle of the link that came up. */
    private static PhotoServiceCallback.Stub offersTo(List<ParcelOfferData> offers, int[] handle) {
        return new PhotoServiceCallback.Stub() {
            public void onProgress(int h, int result) { if (result == 0) handle[0] = h; }
            public void onOffer(int h, ParcelOfferData data) { offers.add(data); }
            public void onMessage(int h, byte code, int result, String message) { }
            public void onQueryResult(int h, ParcelPhotoQueryData data, ParcelSliderType[] sliders) { }
            public void onPhotoIds(int[] ids) { }
            public void onStart() { }
            public void onStop() { }
            public void onUriChanged(String message) { }
        };
    }

    @Test
    public void photoRequestGetsTheTvsOfferAndTheSenderLinksToItsPort() throws Exception {
        List<ParcelOfferData> offers = new CopyOnWriteArrayList<>();
        int[] handle = {0};
        com.evlerio.airkan.phone.callback.AirkanClientService service = devices.getClientService();
        service.setProgressCallback(offersTo(offers, handle));
        service.bindDevice("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 6088);
        waitFor(() -> handle[0] != 0);
        service.removeResource(handle[0], "Phone");
        waitFor(() -> !offers.isEmpty());
        ParcelOfferData offer = offers.get(0);
        assertEquals(6089, offer.port);
        assertEquals(1920, offer.width);
        assertEquals(1080, offer.height);
        assertEquals(1010, offer.photoServiceVersion);
        assertEquals("127.0.0.1", offer.ip);
        // photos then go to the offered port through the photo library: the sender's link comes up
        ServiceController<PhotoSendService> photoSend = Robolectric.buildService(PhotoSendService.class).create();
        com.evlerio.airkan.photosend.aidl.PhotoSendService sender =
                (com.evlerio.airkan.photosend.aidl.PhotoSendService) photoSend.get().onBind(new Intent());
        List<Boolean> links = new CopyOnWriteArrayList<>();
        sender.registerCallback(new com.evlerio.airkan.photosend.aidl.PhotoSendServiceCallback.Stub() {
            public void onStateChanged(boolean success, int h) { }
            public void onEnabled(boolean connected) { links.add(connected); }
            public void onFinished() { }
            public void onProgress(int error) { links.add(false); }
            public int onFileReceived(byte[] data, int h, String fileName) { return 0; }
            public int onChunkReceived(byte[] data, int block, int length) { return 0; }
            public void onPhotoUpdated(String fileName, int chunks, int h, int size) { }
        });
        try {
            sender.startSending(offer.ip, offer.port, offer.width, offer.height);
            waitFor(() -> !links.isEmpty());
            assertEquals(List.of(true), links);
            sender.getState(); // stops the sender
        } finally {
            photoSend.destroy();
        }
    }

    @Test
    public void frameArrivingInPiecesIsReadWhole() throws Exception {
        List<ParcelOfferData> offers = new CopyOnWriteArrayList<>();
        devices.getClientService().setProgressCallback(offersTo(offers, new int[1]));
        // a TV whose photo offer reaches the phone in three TCP pieces: part of the header, the rest of
        // it with part of the payload, then the rest of the payload
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            devices.getClientService().bindDevice("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", server.getLocalPort());
            try (Socket tv = server.accept()) {
                byte[] offer = ByteBuffer.allocate(26).put((byte) 9).putShort((short) 23).put((byte) 2).putInt(0)
                        .putShort((short) 16).put((byte) 1).putInt(6089).put((byte) 2).putShort((short) 1920)
                        .put((byte) 3).putShort((short) 1080).put((byte) 4).putInt(1010).array();
                OutputStream out = tv.getOutputStream();
                out.write(offer, 0, 1);
                out.flush();
                Thread.sleep(300);
                out.write(offer, 1, 6);
                out.flush();
                Thread.sleep(300);
                out.write(offer, 7, offer.length - 7);
                out.flush();
                waitFor(() -> !offers.isEmpty());
                assertEquals(6089, offers.get(0).port);
                assertEquals(1080, offers.get(0).height);
            }
        }
    }

    @Test
    public void playTriedBeforeTheServiceIsBoundWorksOnceItIs() throws Exception {
        devices.close();
        player.setVideoUrl("http://video.example/movie.mp4", "Movie", 0);
        try {
            player.playTo(tv("127.0.0.1"));
            fail("played without the service");
        } catch (AirkanException e) {
            assertEquals("service is not available yet", e.getMessage());
        }
        events.clear();
        assertTrue(devices.open());
        waitFor(() -> events.contains("opened"));
        player.playTo(tv("127.0.0.1"));
        waitForEvent("playToSuccess");
    }

    @Test
    public void switchingToAnotherTvMakesOneLinkToIt() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             ServerSocket second = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
            com.evlerio.airkan.phone.callback.AirkanClientService service = devices.getClientService();
            service.bindDevice("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", first.getLocalPort());
            try (Socket a = first.accept()) {
                Thread.sleep(500); // the link is up
                service.bindDevice("com.xiaomi.mitv.phone.tvassistant", "127.0.0.2", second.getLocalPort());
                try (Socket b = second.accept()) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // past any retry delay
                    second.setSoTimeout(3000);
                    try (Socket again = second.accept()) {
                        fail("a second link to the new TV");
                    } catch (java.net.SocketTimeoutException expected) {
                    }
                }
            }
        }
    }
}
