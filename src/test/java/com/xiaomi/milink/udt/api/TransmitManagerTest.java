package com.xiaomi.milink.udt.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.tv.TvStandIn;

/** The phone's Milink UDT link (TransmitManager → UdtTransmitManager) to the TV's 6093. */
@RunWith(RobolectricTestRunner.class)
public class TransmitManagerTest {

    /** Every listener event as one line; data events carry the bytes. */
    static class Recorder implements TransmitManager.TransmitListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> ctrl = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();

        private static String peer(UdtConnection c) {
            return c.getIp() + ":" + c.getPeerId() + ":" + c.getSessionId();
        }

        public void onConnectionCreated(UdtConnection c, boolean ctrl) { events.add("created " + (ctrl ? "ctrl " : "data ") + peer(c)); }
        public void onConnectionRemoved(UdtConnection c, boolean ctrl) { events.add("removed " + (ctrl ? "ctrl " : "data ") + peer(c)); }
        public void onTransmitManagerReady() { events.add("ready"); }
        public void onSendDone(UdtConnection c) { events.add("sent"); }
        public void onRecvDone(UdtConnection c) { events.add("received"); }
        public void onRecvDataByTCP(UdtConnection c, byte[] d, int len) { data.add(Arrays.copyOf(d, len)); }
        public void onRecvDataByUDP(UdtConnection c, byte[] d, int len) { events.add("udp"); }
        public void onRecvCtrlByTCP(UdtConnection c, byte[] d, int len) { ctrl.add(Arrays.copyOf(d, len)); }

        String next() throws InterruptedException {
            String e = events.poll(5, TimeUnit.SECONDS);
            return e == null ? "nothing" : e;
        }

        /** Waits until all these events came, in any order (sent and received race). */
        boolean saw(String... wanted) throws InterruptedException {
            java.util.List<String> seen = new java.util.ArrayList<>();
            while (!seen.containsAll(Arrays.asList(wanted))) {
                String e = next();
                if (e.equals("nothing")) return false;
                seen.add(e);
            }
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private TransmitManager manager;

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        manager = new TransmitManager(new UdtConnection(1025), context, recorder);
        manager.start();
        assertEquals("ready", recorder.next());
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    /** The data sender reports its link made before its looper runs (it refuses until then). */
    private int sendData(UdtConnection tv, byte[] data) throws InterruptedException {
        int ret = manager.sendData(tv, data);
        for (int i = 0; i < 20 && ret != 0; i++) {
            Thread.sleep(100);
            ret = manager.sendData(tv, data);
        }
        return ret;
    }

    @Test
    public void connectsSendsControlAndDataGetsRepliesAndDisconnects() throws Exception {
        int ip = TypeConverter.ipToInt("127.0.0.1");
        UdtConnection tv = new UdtConnection(ip, 6093, 1025);
        String peer = ip + ":6093:1025";

        assertEquals(0, manager.connect(tv, true));
        assertTrue(recorder.saw("created ctrl " + peer));
        assertEquals(0, manager.connect(tv, false));
        assertTrue(recorder.saw("created data " + peer));

        byte[] control = "{\"key\":\"home\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, manager.sendControl(tv, control));
        assertArrayEquals(control, recorder.ctrl.poll(5, TimeUnit.SECONDS));

        byte[] data = "screen bytes".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, sendData(tv, data));
        assertArrayEquals(data, recorder.data.poll(5, TimeUnit.SECONDS));
        assertTrue(recorder.saw("sent", "received"));

        manager.disconnect(tv, true);
        manager.disconnect(tv, false);
        assertTrue(recorder.saw("removed ctrl " + peer, "removed data " + peer));
        assertEquals(-1, manager.sendControl(tv, control));
    }

    @Test
    public void dataOverOneChunkComesBackWhole() throws Exception {
        UdtConnection tv = new UdtConnection(TypeConverter.ipToInt("127.0.0.1"), 6093, 1025);
        manager.connect(tv, false);
        recorder.next();
        byte[] data = new byte[250 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        assertEquals(0, sendData(tv, data));
        assertArrayEquals(data, recorder.data.poll(10, TimeUnit.SECONDS));
        assertTrue(recorder.saw("received"));
    }

    @Test
    public void theTvDroppingTheLinkIsReported() throws Exception {
        try (ServerSocket tvGone = new ServerSocket(0)) {
            UdtConnection tv = new UdtConnection(TypeConverter.ipToInt("127.0.0.1"), tvGone.getLocalPort(), 1025);
            String peer = tv.getIp() + ":" + tvGone.getLocalPort() + ":1025";
            assertEquals(0, manager.connect(tv, true));
            assertTrue(recorder.saw("created ctrl " + peer));
            tvGone.accept().close();
            assertEquals("removed ctrl " + peer, recorder.next());
            assertEquals(-1, manager.sendControl(tv, new byte[1]));
        }
    }

    @Test
    public void refusesWhatTheLinkCannotCarry() throws Exception {
        UdtConnection tv = new UdtConnection(TypeConverter.ipToInt("127.0.0.1"), 6093, 1025);
        // nothing connected yet
        assertEquals(-1, manager.sendControl(tv, new byte[1]));
        assertEquals(-1, manager.sendData(tv, new byte[1]));
        manager.connect(tv, true);
        recorder.next();
        // a control message is one chunk of at most 100 KiB
        assertEquals(-1, manager.sendControl(tv, new byte[100 * 1024 + 1]));
        assertEquals(0, manager.sendControl(tv, new byte[] {1}));
        assertArrayEquals(new byte[] {1}, recorder.ctrl.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void noTvOnThePortMeansNoConnection() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        UdtConnection nobody = new UdtConnection(TypeConverter.ipToInt("127.0.0.1"), port, 1025);
        assertEquals(-1, manager.connect(nobody, true));
        assertEquals(-1, manager.sendControl(nobody, new byte[1]));
        assertEquals(null, recorder.events.poll(300, TimeUnit.MILLISECONDS));
    }
}
