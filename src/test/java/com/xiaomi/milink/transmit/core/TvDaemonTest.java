package com.xiaomi.milink.transmit.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.milink.transmit.aidl.IUDTTransmitService;
import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The TV's half of the Milink daemon (UdtTcpServer, UdtDataRecver, UdtDataHandler) serving a phone. */
@RunWith(RobolectricTestRunner.class)
public class TvDaemonTest {

    /** The TV side's manager, recording what its links hand on (it has no application callbacks). */
    static class TvManager extends UdtTransmitManager {
        final BlockingQueue<String> links = new LinkedBlockingQueue<>();
        final BlockingQueue<int[]> from = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> ctrl = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();

        @Override
        public void notifyConnectionCreated(int tvApp, int ip, int port, int phoneApp, boolean isCtrl) {
            links.add((isCtrl ? "ctrl " : "data ") + phoneApp + "->" + tvApp);
        }

        @Override
        public void notifyRecvCtrlByTcp(int ip, int port, int phoneApp, int tvApp, byte[] bytes, int size) {
            from.add(new int[] {ip, port, phoneApp, tvApp});
            ctrl.add(Arrays.copyOf(bytes, size));
        }

        @Override
        public void notifyRecvDataByTcp(int ip, int port, int phoneApp, int tvApp, byte[] bytes, int size) {
            data.add(Arrays.copyOf(bytes, size));
        }
    }

    @Test
    public void tvHalfTakesThePhonesLinksAndAnswersOnThem() throws Exception {
        IUDTTransmitService binder = IUDTTransmitService.Stub.asInterface(
                Robolectric.buildService(UDTTransmitService.class).create().get().onBind(null));
        assertNotNull(binder);

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TvManager tv = new TvManager();
        assertEquals(0, tv.startTcpServer(port));

        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<byte[]> phoneCtrl = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> phoneData = new LinkedBlockingQueue<>();
        TransmitManager phone = new TransmitManager(new UdtConnection(3333), context, new TransmitManager.TransmitListener() {
            public void onConnectionCreated(UdtConnection c, boolean result) {}
            public void onConnectionRemoved(UdtConnection c, boolean result) {}
            public void onTransmitManagerReady() {}
            public void onSendDone(UdtConnection c) {}
            public void onRecvDone(UdtConnection c) {}
            public void onRecvDataByTCP(UdtConnection c, byte[] d, int len) { phoneData.add(Arrays.copyOf(d, len)); }
            public void onRecvDataByUDP(UdtConnection c, byte[] d, int len) {}
            public void onRecvCtrlByTCP(UdtConnection c, byte[] d, int len) { phoneCtrl.add(Arrays.copyOf(d, len)); }
        });
        UdtConnection target = new UdtConnection(TypeConverter.ipToInt("127.0.0.1"), port, 2025);
        try {
            // the server thread binds the port soon after startTcpServer returns
            for (int i = 0; i < 20 && phone.connect(target, true) != 0; i++) {
                Thread.sleep(100);
            }
            assertEquals("ctrl 3333->2025", tv.links.poll(5, TimeUnit.SECONDS));
            assertEquals(0, phone.connect(target, false));
            assertEquals("data 3333->2025", tv.links.poll(5, TimeUnit.SECONDS));

            byte[] key = "key:home".getBytes(StandardCharsets.UTF_8);
            assertEquals(0, phone.sendControl(target, key));
            assertArrayEquals(key, tv.ctrl.poll(5, TimeUnit.SECONDS));
            int[] peer = tv.from.poll(1, TimeUnit.SECONDS);
            assertEquals(3333, peer[2]);
            assertEquals(2025, peer[3]);

            byte[] ack = "ok".getBytes(StandardCharsets.UTF_8);
            assertEquals(0, tv.sendTcp(peer[3], peer[0], peer[1], peer[2], ack));
            assertArrayEquals(ack, phoneCtrl.poll(5, TimeUnit.SECONDS));

            byte[] frame = new byte[4096];
            Arrays.fill(frame, (byte) 7);
            for (int i = 0; i < 20 && phone.sendData(target, frame) != 0; i++) {
                Thread.sleep(100); // the data sender's looper starts on its own thread
            }
            assertArrayEquals(frame, tv.data.poll(5, TimeUnit.SECONDS));
        } finally {
            phone.stop();
            tv.clearAll();
        }
    }

    @Test
    public void theServiceBoundButNeverStartedIsDestroyed() {
        Robolectric.buildService(UDTTransmitService.class).create().bind().unbind().destroy();
    }
}
