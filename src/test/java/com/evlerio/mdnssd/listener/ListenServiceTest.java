package com.evlerio.mdnssd.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.DeadObjectException;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.mdnssd.listener.aidl.IListenService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import standin.tv.TvStandIn;

/** Finding the TV: ListenService, bound by the action its callers use, and what it tells them. */
@RunWith(RobolectricTestRunner.class)
public class ListenServiceTest {

    static final String ACTION = "evlerio.mdnssd.listener.aidl.IListenService";
    static final String RC = "_rc._tcp.local.";
    static final String AIRKAN = "_airkan._tcp.local.";

    /** Records what the service tells: "added" / "updated" with the service. */
    static class Callback extends IServiceDNSCallback.ServiceDNSCallbackStub {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final List<ParcelService> added = new ArrayList<>();
        final List<String> seen = new ArrayList<>();
        volatile boolean dead;

        public void onServiceAdded(ParcelService ps) throws RemoteException {
            if (dead) throw new DeadObjectException();
            synchronized (added) {
                added.add(ps);
            }
            events.add("added " + ps.id + " " + ps.name + " " + ps.getLastUrl() + ":" + ps.port);
        }

        public void onServiceUpdated(ParcelService ps) {
            events.add("updated " + ps.id + " " + ps.name);
        }

        public void onError(String msg) {}
        public void onServiceRemoved(ParcelService ps) {}
        public void onServiceResolved(ParcelService ps) {}
        public void onServiceLost(ParcelService ps) {}

        /** The first event that starts with this, within ten seconds (mDNS probes first). */
        String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                seen.add(e);
                if (e.startsWith(prefix)) return e;
            }
            return null;
        }

        /** The first service told with this type or name. */
        ParcelService find(String idOrName) {
            synchronized (added) {
                for (ParcelService ps : added) {
                    if (ps.id.equals(idOrName) || ps.name.equals(idOrName)) return ps;
                }
            }
            return null;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<ListenService> controller;
    private IListenService service;

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        RcTestEnv.newProcess();
        // The phone is on Wi-Fi with 127.0.0.1 (DhcpInfo holds it low byte first): JmDNS binds there.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);

        Intent intent = new Intent(ACTION);
        controller = Robolectric.buildService(ListenService.class, intent).create();
        service = IListenService.ListenServiceStub.asInterface(controller.get().onBind(intent));
        // the polling thread has its handler once it has made its JmDNS
        for (int i = 0; i < 50 && ListenItem.ListenList.remote == null; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // the polling thread closes the shared JmDNS as it ends: let it, before the next test's starts
        for (int i = 0; i < 50 && ListenItem.ListenList.remote != null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void findsTheTvByMdnsAndSdpAndTellsEachCallbackItsTypes() throws Exception {
        for (String action : Arrays.asList(ACTION, ACTION + ".tvassistant")) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(new Intent(action), 0);
            assertEquals(action, 1, found.size());
            assertEquals(ListenService.class.getName(), found.get(0).serviceInfo.name);
        }

        Callback rc = new Callback();
        Callback airkan = new Callback();
        service.registerCallbacks(Arrays.asList(RC), rc);
        service.registerCallbacks(Arrays.asList(AIRKAN), airkan);

        assertEquals("added " + RC + " Living room TV 127.0.0.1:6091", rc.await("added"));
        assertEquals("added " + AIRKAN + " Living room TV 127.0.0.1:6088", airkan.await("added"));
        assertNull(airkan.find(RC));

        // the TXT record (JmDNS may first tell a resolve with an empty one, then the full one: wait for it)
        boolean tvTxt = false;
        for (long end = System.currentTimeMillis() + 10000; !tvTxt && System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (rc.added) {
                for (ParcelService ps : rc.added) {
                    MdnsExtraData txt = new MdnsExtraData();
                    tvTxt |= txt.parseExtraData(ps.type) && txt.getPlatformId() == 600
                            && "02:00:00:00:06:00".equals(txt.getMac());
                }
            }
        }
        assertTrue(tvTxt);

        List<String> known = new ArrayList<>();
        List<ParcelService> cached = new ArrayList<>();
        service.getServices(cached);
        for (ParcelService ps : cached) {
            if (ps.name.equals("Living room TV")) known.add(ps.id + ":" + ps.port);
        }
        assertTrue(known.toString(), known.containsAll(Arrays.asList(RC + ":6091", AIRKAN + ":6088")));

        // getCachedServices also asks the TV over SDP (6088): its service list is told again
        rc.events.clear();
        airkan.events.clear();
        service.getCachedServices(new ArrayList<ParcelService>());
        assertEquals("added " + RC + " Living room TV 127.0.0.1:6091", rc.await("added"));
        assertEquals("added " + AIRKAN + " Living room TV 127.0.0.1:6088", airkan.await("added"));
    }

    @Test
    public void servicesOfAnSdpAnswerComeAndGoWithTheTv() throws Exception {
        Callback rc = new Callback();
        service.registerCallbacks(Arrays.asList(RC), rc);
        String txt = "\u000eplatform_id=600";
        SDPFindDevice.onServicesReceived("[{\"name\":\"Bedroom TV\",\"type\":\"" + RC + "\",\"port\":6091,"
                + "\"extraText\":\"" + txt + "\",\"ip\":\"127.0.0.2\"}]");
        assertEquals("added " + RC + " Bedroom TV 127.0.0.2:6091", rc.await("added " + RC + " Bedroom"));

        // The next exchange finds no TV on the port: the services it had reported are gone.
        int oldPort = SdpClientThread.serverPort;
        try (ServerSocket s = new ServerSocket(0)) {
            SdpClientThread.serverPort = s.getLocalPort();
        }
        try {
            service.getCachedServices(new ArrayList<ParcelService>());
            assertEquals("updated " + RC + " Bedroom TV", rc.await("updated"));
        } finally {
            SdpClientThread.serverPort = oldPort;
        }
    }

    @Test
    public void aBrokenAnswerAddsNothingAndADeadCallbackIsDropped() throws Exception {
        Callback rc = new Callback();
        Callback probe = new Callback();
        // rc registers last, so it is told first: when probe has heard of a TV, rc has been told too
        service.registerCallbacks(Arrays.asList(RC), probe);
        service.registerCallbacks(Arrays.asList(RC), rc);
        SDPFindDevice.onServicesReceived("[{\"name\":\"Half\"");
        SDPFindDevice.onServicesReceived("[{\"name\":\"No port\",\"type\":\"" + RC + "\"}]");
        SDPFindDevice.onServicesReceived(answer("Kitchen TV", "127.0.0.3"));
        assertNotNull(rc.await("added " + RC + " Kitchen TV"));
        assertTrue(rc.seen.toString(), rc.seen.stream().noneMatch(e -> e.contains("Half") || e.contains("No port")));

        rc.dead = true;
        SDPFindDevice.onServicesReceived(answer("Hall TV", "127.0.0.4"));
        assertNotNull(probe.await("added " + RC + " Hall TV"));
        rc.dead = false;
        SDPFindDevice.onServicesReceived(answer("Attic TV", "127.0.0.5"));
        assertNotNull(probe.await("added " + RC + " Attic TV"));
        assertNull(rc.find("Attic TV"));
    }

    @Test
    public void anSdpAnswerArrivingInTwoPiecesIsReadWhole() throws Exception {
        Callback rc = new Callback();
        service.registerCallbacks(Arrays.asList(RC), rc);
        byte[] json = answer("Study TV", "127.0.0.6").getBytes(StandardCharsets.UTF_8);
        byte[] body = ByteBuffer.allocate(11 + json.length).put((byte) 2).put((byte) 1).putInt(0x01000300)
                .put((byte) 3).put((byte) 1).put((byte) 4).putShort((short) json.length).put(json).array();
        byte[] frame = ByteBuffer.allocate(3 + body.length).put((byte) 10).putShort((short) body.length).put(body).array();

        int oldPort = SdpClientThread.serverPort;
        try (ServerSocket tv = new ServerSocket(0)) {
            tv.setSoTimeout(10000);
            SdpClientThread.serverPort = tv.getLocalPort();
            service.getCachedServices(new ArrayList<ParcelService>());
            try (Socket link = tv.accept()) {
                OutputStream out = link.getOutputStream();
                out.write(frame, 0, 20);
                out.flush();
                Thread.sleep(300);
                out.write(frame, 20, frame.length - 20);
                out.flush();
                assertNotNull(rc.await("added " + RC + " Study TV"));
            }
        } finally {
            SdpClientThread.serverPort = oldPort;
        }
    }

    private static String answer(String name, String ip) {
        return "[{\"name\":\"" + name + "\",\"type\":\"" + RC + "\",\"port\":6091,\"extraText\":\"\",\"ip\":\"" + ip + "\"}]";
    }
}
