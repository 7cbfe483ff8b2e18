/*
 * Stand-in for the TV: its Airkan/SDP link (TCP 6088), as airkan.phone.ClientThread and the mDNS
 * part's SdpClientThread speak it. Frames are [type][len:2][payload], each sent in one write.
 * Type 10 version: answered [2][1][int version][3][result] plus the SDP service list (TvSdp).
 * Type 2 heartbeat: not echoed. Type 3 play control, header [code][id:4][len:2] then tagged fields:
 * play (1) and music play (16), stop, pause, resume, seek, resolution, source and volume change the
 * state in TvState; each request gets a response (code 6, [err][msg], echoing its id); a query (7)
 * is answered with a query result (8) from the state. A played URL that points at this machine (the
 * phone's file server) is fetched and what came back is printed; one that can not be fetched is
 * answered with error 1. Type 4 release; type 9 photo: a request (1) gets an offer of the photo port
 * (2, TvPhotoPort), a query (7) a query result (8) from what that port keeps and shows, a show (4)
 * of a picture not received the response error 2; a clean (5) or close (9) drops the kept pictures;
 * each gets a response (6). The TV's own messages: inform (15), reverse request (9), release (type 4).
 * Each command is one log line and one entry in TvState.airkanLog; airkanSessions counts the open links.
 */
package standin.tv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvAirkanLink {
    public static final int PORT = 6088;
    public static final int VERSION = 0x01000300;

    private static final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final TvState state;

    public TvAirkanLink(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket s = server.accept();
                daemon(() -> new Session(s).run());
            }
        });
    }

    interface Body {
        void run() throws IOException;
    }

    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
                TvStandIn.log("airkan: " + e);
            }
        }, "tv-airkan");
        t.setDaemon(true);
        t.start();
    }

    /** The TV tells the phone a text (play control code 15). */
    public static void inform(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        broadcast(playFrame((byte) 15, 0, t));
    }

    /** The TV asks the phone for the next/previous item (play control code 9, [2][request]). */
    public static void reverseRequest(byte request) {
        broadcast(playFrame((byte) 9, 0, new byte[]{2, request}));
    }

    /** The TV closes its playing window (type 4, [1] video, [2] photo). */
    public static void release(byte what) {
        broadcast(new byte[]{4, 0, 1, what});
    }

    private static void broadcast(byte[] frame) {
        for (Session s : sessions) {
            s.send(frame);
        }
    }

    private void log(String line) {
        state.airkanLog.add(line);
        TvStandIn.log("airkan: " + line);
    }

    static byte[] playFrame(byte code, int id, byte[] body) {
        return ByteBuffer.allocate(10 + body.length).put((byte) 3).putShort((short) (7 + body.length))
                .put(code).putInt(id).putShort((short) body.length).put(body).array();
    }

    class Session {
        private final Socket socket;
        private OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                sessions.remove(this);
            }
        }

        void run() throws IOException {
            out = socket.getOutputStream();
            sessions.add(this);
            state.airkanSessions.incrementAndGet();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            try {
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    switch (type) {
                        case 10:
                            version(payload);
                            break;
                        case 3:
                            playControl(ByteBuffer.wrap(payload));
                            break;
                        case 4:
                            log("release " + (payload.length > 0 && payload[0] == 2 ? "photo" : "video"));
                            state.airkanPlaying = false;
                            break;
                        case 9:
                            photo(ByteBuffer.wrap(payload));
                            break;
                        case 2:
                            break;
                        default:
                            log("type " + type + " not handled");
                    }
                }
            } catch (IOException e) {
                sessions.remove(this);
                socket.close();
                state.airkanSessions.decrementAndGet();
            }
        }

        private void version(byte[] payload) {
            int phoneVersion = payload.length >= 6 ? ByteBuffer.wrap(payload, 2, 4).getInt() : 0;
            byte result = 1;
            log("version 0x" + Integer.toHexString(phoneVersion) + ", answered " + result);
            byte[] services = TvSdp.servicesField(state);
            ByteBuffer b = ByteBuffer.allocate(8 + services.length).put((byte) 2).put((byte) 1).putInt(VERSION)
                    .put((byte) 3).put(result).put(services);
            byte[] body = b.array();
            send(ByteBuffer.allocate(3 + body.length).put((byte) 10).putShort((short) body.length).put(body).array());
        }

        private void respond(byte code, int id, int err, String msg) {
            byte[] m = msg.getBytes(StandardCharsets.UTF_8);
            byte[] body = ByteBuffer.allocate(1 + m.length).put((byte) err).put(m).array();
            send(playFrame((byte) 6, id, body));
        }

        private void playControl(ByteBuffer p) {
            byte code = p.get();
            int id = p.getInt();
            int len = p.getShort();
            ByteBuffer body = p.slice();
            body.limit(Math.min(len, body.remaining()));
            switch (code) {
                case 1:
                case 16:
                    play(code, id, body);
                    return;
                case 2:
                    state.airkanPlaying = false;
                    log("stop");
                    break;
                case 3:
                    state.airkanPaused = true;
                    log("pause");
                    break;
                case 4:
                    state.airkanPaused = false;
                    log("resume");
                    break;
                case 5:
                    body.get();
                    state.airkanPosition = body.getInt();
                    log("seek " + state.airkanPosition);
                    break;
                case 7:
                    query(id, body);
                    return;
                case 10:
                    log("reverse request answered " + (body.hasRemaining() ? body.get() : -1));
                    return;
                case 12:
                    state.airkanResolution = body.get();
                    log("resolution " + state.airkanResolution);
                    break;
                case 13:
                    state.airkanSource = body.get();
                    log("source " + state.airkanSource);
                    break;
                case 14:
                    state.volume = body.get();
                    log("volume " + state.volume);
                    break;
                default:
                    log("play control code " + code + " not handled");
                    respond(code, id, 1, "not supported");
                    return;
            }
            respond(code, id, 0, "ok");
        }

        private String string(ByteBuffer b) {
            byte[] s = new byte[b.getShort()];
            b.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }

        private void play(byte code, int id, ByteBuffer b) {
            String url = null;
            String title = null;
            int length = -1;
            int position = 0;
            int urls = 0;
            while (b.hasRemaining()) {
                byte tag = b.get();
                switch (tag) {
                    case 1: length = b.getInt(); break;
                    case 2: position = b.getInt(); break;
                    case 3: url = string(b); break;
                    case 4: title = string(b); break;
                    case 5:
                        urls = code == 16 ? b.getShort() : b.get();
                        for (int i = 0; i < urls; i++) {
                            b.position(b.position() + 2 + b.getShort(b.position()));
                        }
                        break;
                    case 6: b.position(b.position() + 1 + b.get(b.position())); break;
                    case 14: case 13: case 18: case 19: string(b); break;
                    default:
                        log("play: unknown tag " + tag);
                        respond(code, id, 1, "bad play data");
                        return;
                }
            }
            state.airkanUrl = url;
            state.airkanTitle = title;
            state.airkanPosition = position;
            state.airkanDuration = length > 0 ? length : 5400000;
            state.airkanPlaying = true;
            state.airkanPaused = false;
            log((code == 16 ? "music play" : "play") + " url=" + url + " title=" + title + " position=" + position
                    + (urls > 0 ? " urls=" + urls : ""));
            String error = fetchIfLocal(url);
            if (error != null) {
                state.airkanPlaying = false;
                respond(code, id, 1, error);
            } else {
                respond(code, id, 0, "ok");
            }
        }

        // fetches a URL served by this machine (the phone's file server); null when fine
        private String fetchIfLocal(String url) {
            state.airkanFetched = null;
            try {
                URL u = new URL(url);
                if (!"http".equals(u.getProtocol()) || !u.getHost().matches("[0-9.]+")) {
                    return null;
                }
                InetAddress host = InetAddress.getByName(u.getHost());
                if (!host.isLoopbackAddress() && NetworkInterface.getByInetAddress(host) == null) {
                    return null;
                }
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                if (c.getResponseCode() != 200) {
                    log("fetch " + url + ": HTTP " + c.getResponseCode());
                    return "can not fetch " + url + ": HTTP " + c.getResponseCode();
                }
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    in.transferTo(got);
                }
                state.airkanFetched = got.toString(StandardCharsets.UTF_8);
                log("fetched " + got.size() + " bytes from " + url + ": "
                        + state.airkanFetched.substring(0, Math.min(40, got.size())).replace('\n', ' '));
                return null;
            } catch (IOException e) {
                log("fetch " + url + ": " + e);
                return "can not fetch " + url;
            }
        }

        private void query(int id, ByteBuffer asked) {
            ByteBuffer r = ByteBuffer.allocate(1400);
            StringBuilder what = new StringBuilder("query");
            while (asked.hasRemaining()) {
                byte sub = asked.get();
                what.append(' ').append(sub);
                switch (sub) {
                    case 1: r.put(sub).putInt(state.airkanDuration); break;
                    case 2: r.put(sub).putInt(state.airkanPosition); break;
                    case 3: putString(r, sub, state.airkanUrl); break;
                    case 4: putString(r, sub, state.airkanTitle); break;
                    case 7: r.put(sub).put((byte) (state.airkanPlaying ? 1 : 0)).put((byte) (state.airkanPaused ? 1 : 0)); break;
                    case 8: r.put(sub).put(state.airkanResolution); break;
                    case 9: r.put(sub).put(state.airkanSource); break;
                    case 10: r.put(sub).putLong(0); break;
                    case 11: r.put(sub).putInt(0); break;
                    case 12: r.put(sub).put((byte) state.volume); break;
                    default: break;
                }
            }
            log(what.toString());
            byte[] body = new byte[r.position()];
            r.flip();
            r.get(body);
            send(playFrame((byte) 8, id, body));
        }

        private void putString(ByteBuffer r, byte sub, String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            r.put(sub).putShort((short) b.length).put(b);
        }

        private void photo(ByteBuffer p) {
            byte code = p.get();
            int id = p.getInt();
            int len = p.getShort();
            ByteBuffer body = p.slice();
            body.limit(Math.min(len, body.remaining()));
            log("photo code " + code);
            switch (code) {
                case 1:
                    byte[] offer = ByteBuffer.allocate(16).put((byte) 1).putInt(TvPhotoPort.PORT).put((byte) 2)
                            .putShort((short) 1920).put((byte) 3).putShort((short) 1080).put((byte) 4).putInt(1010).array();
                    send(photoFrame((byte) 2, id, offer));
                    return;
                case 4:
                    if (body.get(0) == 1) { // [1][subtype][10][handle]: show that picture
                        short handle = body.getShort(3);
                        boolean kept = TvPhotoPort.show(state, handle);
                        log("photo show " + handle + (kept ? "" : ": not received"));
                        photoResponse(id, kept ? 0 : 2, kept ? "ok" : "not exist");
                        return;
                    }
                    break;
                case 5:
                    if (body.get(0) == 1) {
                        state.photos.clear();
                    } else {
                        state.photos.remove((int) body.getShort(2));
                    }
                    break;
                case 7:
                    photoQuery(id, body);
                    return;
                case 9:
                    state.photos.clear();
                    break;
                default:
                    break;
            }
            photoResponse(id, 0, "ok");
        }

        private void photoResponse(int id, int err, String msg) {
            byte[] m = msg.getBytes(StandardCharsets.UTF_8);
            send(photoFrame((byte) 6, id, ByteBuffer.allocate(1 + m.length).put((byte) err).put(m).array()));
        }

        // [1] the shown handle, [2][10][handle] whether that picture is kept, [3] the slide show types (none)
        private void photoQuery(int id, ByteBuffer asked) {
            ByteBuffer r = ByteBuffer.allocate(32);
            StringBuilder what = new StringBuilder("photo query");
            while (asked.hasRemaining()) {
                byte sub = asked.get();
                if (sub == 1) {
                    TvPhotoPort.Picture shown = state.photoShown;
                    r.put(sub).put((byte) 10).putShort((short) (shown == null ? -1 : shown.handle));
                    what.append(" shown");
                } else if (sub == 2) {
                    asked.get();
                    short handle = asked.getShort();
                    boolean kept = state.photos.containsKey((int) handle);
                    r.put(sub).put((byte) (kept ? 1 : 0)).put((byte) 4).put((byte) 10).putShort(handle);
                    what.append(" ").append(handle).append(kept ? " kept" : " missing");
                } else if (sub == 3) {
                    r.put(sub).put((byte) 0);
                    what.append(" slide types");
                }
            }
            log(what.toString());
            send(photoFrame((byte) 8, id, java.util.Arrays.copyOf(r.array(), r.position())));
        }

        private byte[] photoFrame(byte code, int id, byte[] body) {
            return ByteBuffer.allocate(10 + body.length).put((byte) 9).putShort((short) (7 + body.length))
                    .put(code).putInt(id).putShort((short) body.length).put(body).array();
        }
    }
}
