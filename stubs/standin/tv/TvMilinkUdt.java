/*
 * Stand-in for the TV: its Milink UDT daemon on TCP 6093 (the TV side of TransmitManager /
 * UdtTransmitManager; on a TV the first commit's UdtTcpServer / UdtDataRecver / UdtDataHandler
 * run it, but they need Android's Log and Looper, which a plain JVM lacks). Each connection starts
 * with the 10-byte init [type 0][length 5][flag 0 ctrl / 1 data][source app][destination app] in
 * a frame to app 0; then frames with the 16-byte header [0x55][0x10, +0x08 on continuation]
 * [0 0 0 0 0][16][total length on the first chunk, chunk length after][source app][destination
 * app], chunks of at most 100 KiB. A control message that is a UDT method call (three BE32
 * lengths, request JSON, payload, {"requestId"}) is answered with its methodReturn from METHODS
 * (after the progress messages the method reports, 50 ms apart), on either link; any other message is echoed back on its own link.
 */
package standin.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TvMilinkUdt {

    public static final int PORT = 6093;
    static final int MAX_CHUNK = 100 * 1024;

    /** A UDT method of the TV: the call's args give the methodReturn. */
    public interface Method {
        Reply call(JSONArray args) throws Exception;
    }

    /** A methodReturn: status 0 and a result object, or a failure with its message. */
    public static class Reply {
        final int status;
        final JSONObject result;
        final String error;
        final byte[] payload;
        /** Progress the TV reports before the methodReturn: {progress, total} pairs. */
        final java.util.List<int[]> progress = new java.util.ArrayList<>();

        public Reply(int status, JSONObject result, String error, byte[] payload) {
            this.status = status;
            this.result = result;
            this.error = error;
            this.payload = payload;
        }

        public static Reply ok(JSONObject result) {
            return new Reply(0, result, "", new byte[0]);
        }

        public Reply progress(int progress, int total) {
            this.progress.add(new int[]{progress, total});
            return this;
        }
    }

    /** The UDT methods the TV answers, by methodName: each link adds its own with method(). */
    static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    public static void method(String name, Method method) {
        METHODS.put(name, method);
    }

    private final TvState state;

    public TvMilinkUdt(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "tv-udt-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tv-udt");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        String link = "?";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int phoneApp = 0;
            int tvApp = 0;
            boolean ctrl = true;
            while (true) {
                int[] apps = new int[2];
                byte[] message = readMessage(in, apps);
                if (message == null) {
                    TvStandIn.log("udt: bad frame on the " + link + " link, closing");
                    return;
                }
                if (apps[1] == 0) {
                    if (message.length < 10 || message[0] != 0) {
                        TvStandIn.log("udt: unknown control frame, ignored");
                        continue;
                    }
                    ctrl = message[5] == 0;
                    phoneApp = ((message[6] & 0xFF) << 8) | (message[7] & 0xFF);
                    tvApp = ((message[8] & 0xFF) << 8) | (message[9] & 0xFF);
                    link = ctrl ? "control" : "data";
                    TvStandIn.log("udt: " + link + " link from app " + phoneApp + " to app " + tvApp);
                    if (ctrl) TvStatusPush.link(out, tvApp, phoneApp); // the TV's status pushes
                } else if (ctrl && tvApp == TvInput.APP) {
                    // mouse and joystick input is TvInput's
                    TvInput.take(state, message);
                } else if (ctrl) {
                    // operation topics are TvTopics'
                    java.util.List<byte[]> topicReplies = TvTopics.answer(state, message);
                    if (topicReplies != null) {
                        for (byte[] reply : topicReplies) write(out, apps[1], apps[0], reply);
                        continue;
                    }
                    writeAnswer(out, apps, answerControl(message));
                } else if (tvApp == TvVoice.APP) {
                    // voice data is TvVoice's
                    TvVoice.take(state, message);
                } else if (parseCall(message) != null) {
                    // a method call the phone sends on its data link (UDTClientManager's non-control calls)
                    writeAnswer(out, apps, answerControl(message));
                } else {
                    TvStandIn.log("udt: data " + message.length + " bytes from app " + apps[0] + ", echoed");
                    write(out, apps[1], apps[0], message);
                }
            }
        } catch (IOException e) {
            TvStandIn.log("udt: " + link + " link closed");
        }
    }

    /** Reads one message, joining its chunks; apps gets {source, destination}; null on a bad header. */
    static byte[] readMessage(DataInputStream in, int[] apps) throws IOException {
        byte[] message = null;
        int filled = 0;
        do {
            byte[] head = new byte[16];
            in.readFully(head);
            int headLength = head[7] & 0x1F;
            if (head[0] != 0x55 || headLength < 16) {
                return null;
            }
            in.skipNBytes(headLength - 16);
            int length = ByteBuffer.wrap(head, 8, 4).getInt();
            boolean continuation = (head[1] & 0x08) != 0;
            if (!continuation) {
                message = new byte[length];
                filled = 0;
                apps[0] = ((head[12] & 0xFF) << 8) | (head[13] & 0xFF);
                apps[1] = ((head[14] & 0xFF) << 8) | (head[15] & 0xFF);
            } else if (message == null || length > message.length - filled) {
                return null;
            }
            int chunk = Math.min(message.length - filled, MAX_CHUNK);
            in.readFully(message, filled, chunk);
            filled += chunk;
        } while (filled < message.length);
        return message;
    }

    /** Writes one message in chunks of at most 100 KiB, as UdtDataSender does. */
    static synchronized void write(OutputStream out, int source, int destination, byte[] message) throws IOException {
        int offset = 0;
        do {
            int chunk = Math.min(message.length - offset, MAX_CHUNK);
            ByteBuffer head = ByteBuffer.allocate(16);
            head.put(0, (byte) 0x55);
            head.put(1, (byte) (offset == 0 ? 0x10 : 0x18));
            head.put(7, (byte) 16);
            head.putInt(8, offset == 0 ? message.length : chunk);
            head.putShort(12, (short) source);
            head.putShort(14, (short) destination);
            out.write(head.array());
            out.write(message, offset, chunk);
            offset += chunk;
        } while (offset < message.length);
        out.flush();
    }

    /** The messages of an answer, a step of work apart (a progress message and the next are read in any order). */
    private static void writeAnswer(OutputStream out, int[] apps, java.util.List<byte[]> messages) throws IOException {
        for (int i = 0; i < messages.size(); i++) {
            if (i > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            write(out, apps[1], apps[0], messages.get(i));
        }
    }

    /** A method call gets its progress messages (control type 2), then its methodReturn; anything else comes back as it was. */
    private java.util.List<byte[]> answerControl(byte[] message) {
        JSONObject request = parseCall(message);
        java.util.List<byte[]> messages = new java.util.ArrayList<>();
        if (request == null) {
            TvStandIn.log("udt: control " + message.length + " bytes, echoed");
            messages.add(message);
            return messages;
        }
        JSONObject method = request.optJSONObject("control").optJSONObject("method");
        String name = method.optString("methodName");
        JSONObject call = method.optJSONObject("methodCall");
        JSONArray args = call == null ? new JSONArray() : call.optJSONArray("args");
        TvStandIn.log("udt: call " + name + " " + (args == null ? "[]" : args.toString()));
        Method m = METHODS.get(name);
        Reply reply;
        try {
            reply = m == null ? new Reply(1, new JSONObject(), "no such method: " + name, new byte[0])
                    : m.call(args == null ? new JSONArray() : args);
        } catch (Exception e) {
            reply = new Reply(1, new JSONObject(), String.valueOf(e), new byte[0]);
        }
        try {
            JSONObject id = new JSONObject().put("requestId", request.optString("requestId"));
            for (int[] p : reply.progress) {
                messages.add(udtMessage(new JSONObject().put("action", request.optInt("action")).put("request", false)
                        .put("requestId", request.optString("requestId")).put("control", new JSONObject().put("type", 2)
                                .put("progress", new JSONObject().put("progress", p[0]).put("total", p[1]))), new byte[0], id));
            }
            JSONObject ret = new JSONObject().put("status", reply.status).put("result", reply.result)
                    .put("error_msg", reply.error);
            JSONObject answer = new JSONObject()
                    .put("action", request.optInt("action"))
                    .put("request", false)
                    .put("requestId", request.optString("requestId"))
                    .put("control", new JSONObject().put("type", 0).put("method", new JSONObject()
                            .put("methodName", name)
                            .put("methodCallID", method.optLong("methodCallID"))
                            .put("methodReturn", ret)));
            messages.add(udtMessage(answer, reply.payload, id));
        } catch (Exception e) {
            messages.add(message);
        }
        return messages;
    }

    /** The request JSON of a UDT method call, or null when the message is not one. */
    static JSONObject parseCall(byte[] message) {
        try {
            ByteBuffer b = ByteBuffer.wrap(message);
            int requestLength = b.getInt();
            int payloadLength = b.getInt();
            int idLength = b.getInt();
            if (requestLength < 0 || payloadLength < 0 || idLength < 0
                    || 12L + requestLength + payloadLength + idLength != message.length) {
                return null;
            }
            JSONObject request = new JSONObject(new String(message, 12, requestLength, StandardCharsets.UTF_8));
            JSONObject control = request.getJSONObject("control");
            if (!request.optBoolean("request") || control.optInt("type", -1) != 0 || !control.has("method")) {
                return null;
            }
            return request;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] udtMessage(JSONObject request, byte[] payload, JSONObject requestId) {
        byte[] r = request.toString().getBytes(StandardCharsets.UTF_8);
        byte[] id = requestId.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(12 + r.length + payload.length + id.length)
                .putInt(r.length).putInt(payload.length).putInt(id.length)
                .put(r).put(payload).put(id).array();
    }
}
