package com.evlerio.airkan.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** The phone's file server as the TV's player uses it: renamed names, byte ranges, missing files. */
@RunWith(RobolectricTestRunner.class)
public class HttpDaemonTest {
    @Rule
    public TemporaryFolder dirs = new TemporaryFolder();

    HttpDaemon daemon;

    @Before
    public void setUp() throws Exception {
        File movie = dirs.newFile("movie.mp4");
        Files.write(movie.toPath(), "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        daemon = new HttpDaemon(0, dirs.newFolder("root"));
        daemon.setRenameMap(Collections.singletonMap("42.mp4", movie.getPath()));
    }

    @After
    public void tearDown() {
        daemon.stop();
    }

    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + daemon.getPort() + path).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesRangesOfARenamedFileAndRefusesOthers() throws Exception {
        HttpURLConnection whole = get("/42.mp4", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("0123456789abcdef", body(whole));

        HttpURLConnection tail = get("/42.mp4", "bytes=10-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 10-15/16", tail.getHeaderField("Content-Range"));
        assertEquals("abcdef", body(tail));

        HttpURLConnection middle = get("/42.mp4", "bytes=2-4");
        assertEquals(206, middle.getResponseCode());
        assertEquals("234", body(middle));

        assertEquals(416, get("/42.mp4", "bytes=16-").getResponseCode());
        assertEquals(404, get("/movie.mp4", null).getResponseCode());
        assertEquals(404, get("/../movie.mp4", null).getResponseCode());
    }
}
