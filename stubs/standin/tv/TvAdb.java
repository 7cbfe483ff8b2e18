/*
 * Stand-in for the TV: its adbd on TCP 5555 (127.0.0.1), enough of the ADB wire protocol for the
 * remote's ADB mode: CNXN, then one OPEN "shell:input keyevent N" stream per key (OKAY, CLSE).
 * Messages are six little-endian ints (command, arg0, arg1, length, checksum, magic) and a payload.
 */
package standin.tv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class TvAdb {
    public static final int PORT = 5555;
    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43;

    private final TvState state;

    public TvAdb(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        TvRcLink.daemon("tv-adb-accept", () -> {
            while (true) {
                Socket s = server.accept();
                TvRcLink.daemon("tv-adb", () -> session(s));
            }
        });
    }

    private void session(Socket s) throws IOException {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int remoteId = 100;
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getInt(), arg0 = h.getInt();
                h.getInt();
                byte[] data = new byte[h.getInt()];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                if (cmd == CNXN) {
                    TvStandIn.log("adb: connection from " + text);
                    send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=" + state.name + ";\0");
                } else if (cmd == OPEN) {
                    int local = ++remoteId;
                    state.rcLog.add("adb " + text);
                    TvStandIn.log("adb: " + text);
                    send(out, OKAY, local, arg0, "");
                    send(out, CLSE, local, arg0, "");
                }
            }
        } catch (IOException e) {
            // the phone closed the connection
        }
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, String payload) throws IOException {
        byte[] d = payload.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (byte b : d) sum += b & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(d.length).putInt(sum).putInt(~cmd).put(d);
        out.write(b.array());
        out.flush();
    }
}
