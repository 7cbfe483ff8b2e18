/*
 * Stand-in for the TV: its Wake-on-LAN listener (UDP 40000 on 127.0.0.1), printing the MAC of
 * each magic packet (six 0xff bytes, then the MAC sixteen times).
 */
package standin.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class TvWakeOnLan {
    public static final int PORT = 40000;

    private final TvState state;

    public TvWakeOnLan(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        TvRcLink.daemon("tv-wol", () -> {
            byte[] buf = new byte[256];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] d = p.getData();
                if (p.getLength() < 102 || (d[0] & 0xff) != 0xff) continue;
                String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", d[6], d[7], d[8], d[9], d[10], d[11]);
                state.rcLog.add("wake-on-lan " + mac);
                TvStandIn.log("wol: magic packet for " + mac);
            }
        });
    }
}
