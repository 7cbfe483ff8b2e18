/*
 * Stand-in for the TV: its social RPC link on TCP 9093 (the TV side of RemoteClient / ProxyHandler /
 * SocialTcpClient). Frames: 16-byte header [0x55][ver<<4|flags][type 0x0a data, 0x0b hello]
 * [0 0 0 0][header length][payload length BE32][source app BE16][destination app BE16]; payload:
 * three BE32 lengths (ctrl, data, end) and the three regions. It answers getVersion, getAccount,
 * getInstalledPackages, openApp, installApp (progress frames, then the result) and sendIntent from
 * TvState; any other method fails with status 21104. TvState.rpcFault makes it stay silent or
 * answer a broken reply.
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

public class TvSocialRpc {

    public static final int PORT = 9093;
    static final int TV_APP = 1026;

    private final TvState state;

    public TvSocialRpc(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "tv-rpc-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tv-rpc");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[16];
            while (true) {
                in.readFully(head);
                int headLength = head[7] & 0xFF;
                if (head[0] != 0x55 || headLength < 16 || headLength > 32) {
                    TvStandIn.log("rpc: bad frame header, closing");
                    return;
                }
                in.skipNBytes(headLength - 16);
                int length = ByteBuffer.wrap(head, 8, 4).getInt();
                int source = ((head[12] & 0xFF) << 8) | (head[13] & 0xFF);
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (head[2] == 0x0b || length == 0) {
                    continue; // hello of a new app connection
                }
                handle(payload, source, out);
            }
        } catch (IOException e) {
            // the phone closed the link
        } catch (Exception e) {
            TvStandIn.log("rpc: " + e);
        }
    }

    private void handle(byte[] payload, int phoneApp, OutputStream out) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        int ctrlLength = buf.getInt(), dataLength = buf.getInt(), endLength = buf.getInt();
        JSONObject ctrl = new JSONObject(new String(payload, 12, ctrlLength, StandardCharsets.UTF_8));
        JSONObject end = new JSONObject(new String(payload, 12 + ctrlLength + dataLength, endLength, StandardCharsets.UTF_8));
        String requestId = ctrl.getString("requestId");
        JSONObject method = ctrl.getJSONObject("control").getJSONObject("method");
        String name = method.getString("methodName");
        JSONArray args = method.getJSONObject("methodCall").getJSONArray("args");
        TvStandIn.log("rpc " + name + " " + args);
        Reply reply = new Reply(out, phoneApp, requestId, name, end);
        String fault = state.rpcFault;
        if ("silent".equals(fault)) {
            return;
        }
        if ("garbled".equals(fault)) {
            // a data return whose text region runs past the data it carries
            reply.send(new JSONObject().put("status", 0).put("finish", true)
                    .put("dataInfo", new JSONObject().put("type", 1).put("offset", 0).put("divider", 64)), new byte[8]);
            return;
        }
        switch (name) {
            case "getVersion":
                reply.result(new JSONObject().put("version", state.rpcVersion));
                break;
            case "getAccount":
                reply.result(new JSONObject().put("isVip", state.vip ? 1 : 0));
                break;
            case "getInstalledPackages":
                reply.text(state.apps.rpcList().toString(), true);
                break;
            case "openApp":
                boolean opened = state.apps.open(args.getString(0));
                reply.result(new JSONObject().put("status", opened ? 0 : 1));
                break;
            case "sendIntent":
                TvStandIn.log("intent " + args);
                state.lastIntent = args.toString();
                reply.result(new JSONObject().put("status", 0));
                break;
            case "installApp":
                install(reply, args.getString(0), args.optBoolean(1) ? 1 : 0, args.optInt(3));
                break;
            default:
                reply.send(new JSONObject().put("status", 21104), new byte[0]);
        }
    }

    /** Installs an app of the store by id: progress frames (status 3), then 8 (done) or 7 (failed, with a code). */
    private void install(Reply reply, String appId, int openAfter, int type) throws Exception {
        JSONObject app = null;
        try {
            app = TvApps.storeApp(appId, type);
        } catch (Exception e) {
            TvStandIn.log("install: store unreachable: " + e);
        }
        if (app == null) {
            reply.text(new JSONObject().put("status", 7).put("code", 404).toString(), true);
            return;
        }
        int total = app.getInt("size");
        for (int step = 1; step <= 3; step++) {
            reply.text(new JSONObject().put("status", 3).put("progress", total * step / 4).put("total", total).toString(), false);
        }
        state.apps.install(app.getString("package"), app.getString("name"), app.getString("ver_name"),
                Integer.parseInt(app.getString("ver_code")), total);
        if (openAfter != 0) {
            state.apps.open(app.getString("package"));
        }
        reply.text(new JSONObject().put("status", 8).put("package", app.getString("package")).toString(), true);
    }

    private static final class Reply {
        private final OutputStream out;
        private final int phoneApp;
        private final String requestId;
        private final String method;
        private final JSONObject end;

        Reply(OutputStream out, int phoneApp, String requestId, String method, JSONObject end) {
            this.out = out;
            this.phoneApp = phoneApp;
            this.requestId = requestId;
            this.method = method;
            this.end = end;
        }

        /** {"status":0,"result":{…}}: the callback's text is the result object. */
        void result(JSONObject result) throws Exception {
            send(new JSONObject().put("status", 0).put("result", result), new byte[0]);
        }

        /** A data-channel return whose whole data is UTF-8 text; finish false means more follow. */
        void text(String text, boolean finish) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            send(new JSONObject().put("status", 0).put("finish", finish)
                    .put("dataInfo", new JSONObject().put("type", 1).put("offset", 0).put("divider", data.length)), data);
        }

        void send(JSONObject methodReturn, byte[] data) throws Exception {
            JSONObject ctrl = new JSONObject().put("request", false).put("requestId", requestId).put("action", 0)
                    .put("control", new JSONObject().put("type", 0).put("method",
                            new JSONObject().put("methodName", method).put("methodReturn", methodReturn)));
            byte[] c = ctrl.toString().getBytes(StandardCharsets.UTF_8);
            byte[] e = end.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer payload = ByteBuffer.allocate(12 + c.length + data.length + e.length);
            payload.putInt(c.length).putInt(data.length).putInt(e.length).put(c).put(data).put(e);
            ByteBuffer frame = ByteBuffer.allocate(16 + payload.capacity());
            frame.put((byte) 0x55).put((byte) 0x20).put((byte) 0x0a).put(new byte[4]).put((byte) 16)
                    .putInt(payload.capacity()).putShort((short) TV_APP).putShort((short) phoneApp).put(payload.array());
            synchronized (out) {
                out.write(frame.array());
                out.flush();
            }
        }
    }
}
