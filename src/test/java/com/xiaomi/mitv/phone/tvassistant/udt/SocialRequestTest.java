package com.xiaomi.mitv.phone.tvassistant.udt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mitv.net.udt.UdtClient;
import com.xiaomi.mitv.rpc.Callback2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.tv.TvStandIn;

/** Social RPC to the TV on 9093 through SocialRequestManager's proxy (RemoteClient, ProxyHandler, SocialTcpClient), and its failures. */
@RunWith(RobolectricTestRunner.class)
public class SocialRequestTest {

    private static final UdtClient TV = new UdtClient(1026, "127.0.0.1", 9093);
    private SocialRequestManager manager;
    private SocialRequest tv;

    @BeforeClass
    public static void startTv() throws Exception {
        TvStandIn.start();
    }

    @Before
    public void bind() {
        manager = new SocialRequestManager();
        manager.bind();
        tv = manager.getSocialRequest();
    }

    @After
    public void unbind() {
        TvStandIn.STATE.rpcFault = null;
        manager.unbind();
    }

    /** Collects what reaches a callback. */
    static class Replies implements Callback2 {
        final List<String> texts = new CopyOnWriteArrayList<>();
        volatile int code;

        @Override
        public void onSuccess(String text, byte[] data) {
            texts.add(text);
        }

        @Override
        public void onFailure(int errCode, String errMessage) {
            code = errCode;
        }

        Replies await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (texts.size() < count && code == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            return this;
        }
    }

    @Test
    public void versionAccountAppsAndInstallReachTheTv() throws Exception {
        Replies version = new Replies();
        tv.getVersion().respond(TV, version);
        assertEquals(40, new JSONObject(version.await(1).texts.get(0)).getInt("version"));

        Replies account = new Replies();
        tv.getAccount().respond(TV, account);
        assertEquals(1, new JSONObject(account.await(1).texts.get(0)).getInt("isVip"));

        Replies apps = new Replies();
        tv.getInstalledPackages(786959).respond(TV, apps);
        assertTrue(new JSONArray(apps.await(1).texts.get(0)).toString().contains("com.example.tv.weather"));

        Replies install = new Replies();
        try {
            tv.installApp("104", true, 0.1, 0).send(TV, install, 60);
            // progress frames (status 3) and the result (8) are dispatched on a pool: any order
            install.await(4);
            assertTrue(install.texts.toString().contains("\"status\":8"));
            assertTrue(install.texts.toString().contains("\"status\":3"));
            assertTrue(TvStandIn.STATE.apps.get("com.example.tv.chess") != null);
        } finally {
            TvStandIn.STATE.apps.uninstall("com.example.tv.chess");
        }
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        Replies noTv = new Replies();
        tv.getVersion().respond(new UdtClient(1026, "127.0.0.1", 9), noTv);
        assertEquals(21103, noTv.await(1).code);

        TvStandIn.STATE.rpcFault = "garbled";
        Replies garbled = new Replies();
        tv.getVersion().respond(TV, garbled);
        assertEquals(21201, garbled.await(1).code);

        TvStandIn.STATE.rpcFault = "silent";
        Replies silent = new Replies();
        tv.getVersion().respondDelayed(TV, silent, 1);
        assertEquals(21102, silent.await(1).code);
    }

    /** A new link to a TV app opens with a hello that names the same two apps as the requests that follow it. */
    @Test
    public void aNewLinkNamesItsAppsInItsHello() throws Exception {
        try (ServerSocket fakeTv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            tv.getVersion().respondDelayed(new UdtClient(1026, "127.0.0.1", fakeTv.getLocalPort()), new Replies(), 1);
            try (Socket link = fakeTv.accept()) {
                DataInputStream in = new DataInputStream(link.getInputStream());
                byte[] hello = new byte[16];
                byte[] request = new byte[16];
                in.readFully(hello);
                in.readFully(request);
                assertEquals(0x0b, hello[2]);
                assertEquals(0x0a, request[2]);
                assertArrayEquals(Arrays.copyOfRange(request, 12, 16), Arrays.copyOfRange(hello, 12, 16));
            }
        }
    }
}
