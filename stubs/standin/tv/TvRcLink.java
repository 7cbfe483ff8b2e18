/*
 * Stand-in for the TV: its RC link (TCP 6091), as remotecontroller.phone.ClientThread speaks it.
 * Frames are [type][len:2][payload], each sent in one write. It answers the version handshake
 * (type 5), sends a heartbeat (type 2) every 5 s, replies to keys (4), touches (6) and play (3),
 * takes IME control (8) and miracast commands (9), and on reverse projection (7) connects back to
 * the phone's port and sends [int len][PNG] frames until told to stop. The TV asks for text on
 * its own: DPAD_CENTER opens its search box (IME code 5 with the box's text), BACK closes it (6).
 * Sensor batches arrive on UDP 6092. Each command is one log line and one entry in TvState.rcLog.
 */
package standin.tv;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TvRcLink {
    public static final int RC_PORT = 6091;
    public static final int SENSOR_PORT = 6092;

    private static final java.util.Set<Socket> LINKS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final TvState state;

    /** Closes the open RC links, as a TV that goes away would. */
    public static void dropLinks() throws IOException {
        for (Socket s : LINKS) {
            s.close();
        }
    }

    public TvRcLink(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(RC_PORT, 10, InetAddress.getByName("127.0.0.1"));
        DatagramSocket sensors = new DatagramSocket(new InetSocketAddress("127.0.0.1", SENSOR_PORT));
        daemon("tv-rc-accept", () -> {
            while (true) {
                Socket s = server.accept();
                daemon("tv-rc-session", () -> new Session(s).run());
            }
        });
        daemon("tv-sensors", () -> {
            byte[] buf = new byte[4096];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sensors.receive(p);
                sensorBatch(ByteBuffer.wrap(p.getData(), 0, p.getLength()));
            }
        });
    }

    interface Body {
        void run() throws Exception;
    }

    static void daemon(String name, Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // the socket closed
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private void record(String line) {
        state.rcLog.add(line);
        TvStandIn.log("rc: " + line);
    }

    // [int proto][int n]{[int len][int type][int accuracy][long ts][floats]}
    private void sensorBatch(ByteBuffer b) {
        int proto = b.getInt();
        int n = b.getInt();
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int len = b.getInt();
            int end = b.position() + len;
            types.append(i == 0 ? "" : ",").append(b.getInt());
            b.position(end);
        }
        record("sensor batch proto 0x" + Integer.toHexString(proto) + ": " + n + " events, types " + types);
    }

    private class Session {
        private final Socket socket;
        private OutputStream out;
        private volatile boolean open = true;
        private volatile boolean projecting = false;
        private boolean searchBoxOpen = false;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            LINKS.add(socket);
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            daemon("tv-rc-heartbeat", () -> {
                while (open) {
                    Thread.sleep(5000);
                    send(2, new byte[0]);
                }
            });
            try {
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    handle(type, ByteBuffer.wrap(payload));
                }
            } catch (IOException e) {
                // the phone closed the link
            } finally {
                open = false;
                projecting = false;
                LINKS.remove(socket);
                socket.close();
            }
        }

        synchronized void send(int type, byte[] payload) throws IOException {
            ByteBuffer frame = ByteBuffer.allocate(3 + payload.length);
            frame.put((byte) type).putShort((short) payload.length).put(payload);
            out.write(frame.array());
            out.flush();
        }

        // header [code][id:4][len:2] echoing the request's id, then the body
        void reply(int type, int id, byte[] body) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(7 + body.length);
            b.put((byte) 2).putInt(id).putShort((short) body.length).put(body);
            send(type, b.array());
        }

        void handle(int type, ByteBuffer p) throws IOException {
            switch (type) {
                case 5: { // version [1][1][int ver][2][str desc][4][str package]
                    p.get();
                    String client = "";
                    while (p.hasRemaining()) {
                        int tag = p.get();
                        if (tag == 1) {
                            p.getInt();
                        } else {
                            String s = str(p);
                            if (tag == 4) client = s;
                        }
                    }
                    record("version handshake from " + client);
                    if ("drop".equals(state.rcFault)) {
                        socket.close();
                        return;
                    }
                    byte ok = (byte) ("version".equals(state.rcFault) ? 0 : 1);
                    send(5, ByteBuffer.allocate(8).put((byte) 2).put((byte) 1).putInt(0x01000000)
                            .put((byte) 3).put(ok).array());
                    break;
                }
                case 4: { // key: header, then tags 1-12
                    p.get();
                    int id = p.getInt();
                    p.getShort();
                    int action = 0, code = 0;
                    while (p.hasRemaining()) {
                        int tag = p.get();
                        if (tag == 7 || tag == 8) {
                            p.getLong();
                        } else if (tag == 9 || tag == 12) {
                            str(p);
                        } else {
                            int v = p.getInt();
                            if (tag == 2) action = v;
                            if (tag == 3) code = v;
                        }
                    }
                    record("key " + code + (action == 0 ? " down" : " up"));
                    reply(4, id, ascii("\0ok"));
                    if (action == 0 && code == 23 && !searchBoxOpen) {
                        searchBoxOpen = true;
                        send(8, ime(5, state.imeText));
                    } else if (action == 0 && code == 4 && searchBoxOpen) {
                        searchBoxOpen = false;
                        send(8, ime(6, null));
                    }
                    break;
                }
                case 6: { // touch: header, then tags; 2 action, 27 x, 28 y
                    p.get();
                    int id = p.getInt();
                    p.getShort();
                    int action = 0;
                    float x = 0, y = 0;
                    while (p.hasRemaining()) {
                        int tag = p.get();
                        if (tag == 4 || tag == 5) {
                            p.getLong();
                        } else if (tag == 27) {
                            x = p.getFloat();
                        } else if (tag == 28) {
                            y = p.getFloat();
                        } else {
                            int v = p.getInt();
                            if (tag == 2) action = v;
                        }
                    }
                    record("touch action " + action + " at " + Math.round(x) + "," + Math.round(y));
                    reply(6, id, new byte[] {0});
                    break;
                }
                case 3: { // play: header, then tags 1 length, 2 position, 3 url, 4 title, 14 device
                    p.get();
                    int id = p.getInt();
                    p.getShort();
                    String url = null, title = null;
                    while (p.hasRemaining()) {
                        int tag = p.get();
                        if (tag == 1 || tag == 2) {
                            p.getInt();
                        } else if (tag == 3 || tag == 4 || tag == 14 || tag == 18 || tag == 19 || tag == 13) {
                            String s = str(p);
                            if (tag == 3) url = s;
                            if (tag == 4) title = s;
                        } else {
                            break;
                        }
                    }
                    record("play \"" + title + "\" " + url);
                    state.playing = title;
                    reply(3, id, ascii("\0playing"));
                    break;
                }
                case 7: { // reverse projection (action, phone port, param)
                    int action = p.getInt();
                    int port = p.getInt();
                    if (action == 1) {
                        record("projection start to port " + port);
                        startProjection(port);
                    } else {
                        record("projection stop");
                        projecting = false;
                    }
                    break;
                }
                case 8:
                case 9: { // IME / miracast: [code][int len][text]
                    int code = p.get();
                    int len = p.getInt();
                    String text = len > 0 ? new String(p.array(), 5, len, StandardCharsets.UTF_8) : null;
                    if (type == 9) {
                        record("miracast command " + code + " " + text);
                    } else if (code == 3 || code == 4) {
                        state.imeText = text == null ? "" : text;
                        record((code == 3 ? "text typed: " : "text composed: ") + text);
                    } else {
                        record(code == 1 ? "ime start" : "ime stop");
                    }
                    break;
                }
                default:
                    record("frame type " + type + " not handled");
            }
        }

        void startProjection(int port) {
            projecting = true;
            InetAddress phone = socket.getInetAddress();
            daemon("tv-projection", () -> {
                try (Socket s = new Socket(phone, port)) {
                    OutputStream o = s.getOutputStream();
                    byte[] png = frame();
                    int frames = 0;
                    while (projecting && open) {
                        o.write(ByteBuffer.allocate(4 + png.length).putInt(png.length).put(png).array());
                        o.flush();
                        if (++frames == 1) record("projection frame sent (" + png.length + " bytes)");
                        Thread.sleep(300);
                    }
                }
            });
        }
    }

    static byte[] ime(int code, String text) {
        byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(5 + t.length).put((byte) code).putInt(t.length).put(t).array();
    }

    static String str(ByteBuffer p) {
        byte[] s = new byte[p.getShort() & 0xffff];
        p.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // a small picture of the TV's screen
    static byte[] frame() throws IOException {
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 36; y++) {
                img.setRGB(x, y, x < 32 ? 0x2050a0 : 0xe0e0e0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
