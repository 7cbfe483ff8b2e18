/*
 * Stand-in for the TV's volume and screen capture on its HTTP API (6095), for the remote:
 * GET /general?action=getVolum answers TvState.volume; /general?action=setVolum&volum&ts&sign sets
 * it when sign = md5(salt + volum + TV MAC + last 5 digits of ts), else refuses;
 * /controller?action=capturescreen makes a PNG (its colours change with each capture) and
 * answers its URL, /controller?action=screenshotfile&name=N serves it.
 */
package standin.tv;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TvVolumeCapture {
    static final String SALT = "SIGN_SALT_PLACEHOLDER";
    static final int MAX_VOLUME = 50;
    private static final Map<String, byte[]> SHOTS = new ConcurrentHashMap<>();

    static void register(final TvState state) {
        TvHttpApi.action("getVolum", (ex, q) -> TvHttpApi.json(ex, new JSONObject().put("status", 0)
                .put("data", new JSONObject().put("volum", state.volume).put("maxVolum", MAX_VOLUME).toString())));
        TvHttpApi.action("setVolum", (ex, q) -> {
            String vol = q.get("volum"), ts = q.get("ts");
            boolean ok = vol != null && ts != null && ts.length() >= 5
                    && md5(SALT + vol + state.mac + ts.substring(ts.length() - 5)).equals(q.get("sign"));
            if (ok) {
                state.volume = Integer.parseInt(vol);
                TvStandIn.log("volume set to " + state.volume);
            } else {
                TvStandIn.log("volume: bad signature, refused");
            }
            TvHttpApi.json(ex, new JSONObject().put("status", ok ? 0 : 3).put("msg", ok ? "success" : "sign error"));
        });
        TvHttpApi.action("capturescreen", (ex, q) -> {
            String name = "shot" + (SHOTS.size() + 1);
            SHOTS.put(name, png(160, 90, SHOTS.size()));
            TvStandIn.log("screen captured as " + name);
            TvHttpApi.json(ex, new JSONObject().put("status", 0).put("data", new JSONObject()
                    .put("url", "http://127.0.0.1:" + TvHttpApi.PORT + "/controller?action=screenshotfile&name=" + name)
                    .put("pkg", state.topPackage)
                    .put("clz", state.topPackage + ".MainActivity")));
        });
        TvHttpApi.action("screenshotfile", (ex, q) -> {
            byte[] img = SHOTS.get(q.get("name"));
            if (img == null) {
                TvHttpApi.reply(ex, 404, "text/plain", "no such capture");
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, img.length);
            ex.getResponseBody().write(img);
            ex.close();
        });
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] png(int w, int h, int seed) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write((x * 255 / w + seed * 40) & 0xff);
                raw.write(y * 255 / h);
                raw.write((128 + seed * 70) & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
