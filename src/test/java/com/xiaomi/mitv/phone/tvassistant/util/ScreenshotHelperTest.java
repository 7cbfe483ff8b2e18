package com.xiaomi.mitv.phone.tvassistant.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.tv.TvStandIn;

/** A TV screenshot: the TV's 6095 API captures, the picture is saved under DCIM/Screenshots. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotHelperTest {

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
    }

    private int capture(String ip, AtomicReference<String> path) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        ParcelDeviceData tv = new ParcelDeviceData();
        tv.mac = TvStandIn.STATE.mac;
        ScreenshotHelper.captureTvScreen(RuntimeEnvironment.getApplication(), ip, tv, (c, p) -> {
            code.set(c);
            path.set(p);
            done.countDown();
        });
        assertTrue("answered", done.await(20, TimeUnit.SECONDS));
        return code.get();
    }

    @Test
    public void savesTheTvCaptureUnderScreenshots() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        assertEquals(0, capture("127.0.0.1", path));
        File file = new File(path.get());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        assertEquals(dir.getCanonicalFile(), file.getParentFile().getCanonicalFile());
        assertTrue(file.getName(), file.getName().startsWith("MITVScreenshot_") && file.getName().endsWith(".jpg"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void aTvThatDoesNotAnswerGivesAnError() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        assertEquals(-1, capture("127.0.0.9", path));
        assertNull(path.get());
    }

    @Test
    public void aCaptureThatCannotBeFetchedGivesAnError() throws Exception {
        // a TV that answers the capture with a picture URL it then doesn't serve
        HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.2", 6095), 0);
        tv.createContext("/", ex -> {
            byte[] body = "{\"status\":0,\"data\":{\"url\":\"http://127.0.0.2:6095/gone.png\"}}".getBytes("UTF-8");
            ex.sendResponseHeaders("/controller".equals(ex.getRequestURI().getPath()) ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        tv.start();
        try {
            AtomicReference<String> path = new AtomicReference<>();
            assertEquals(-1, capture("127.0.0.2", path));
            assertNull(path.get());
        } finally {
            tv.stop(0);
        }
    }
}
