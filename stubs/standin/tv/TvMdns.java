/*
 * Stand-in for the TV: its mDNS announcement, _rc._tcp.local. (RC link, 6091) and
 * _airkan._tcp.local. (Airkan/SDP link, 6088), with the TXT record key=value pairs that
 * MdnsExtraData parses. JmDNS is bound to 127.0.0.1, so the announcement stays on loopback.
 */
package standin.tv;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class TvMdns {

    private final TvState state;

    public TvMdns(TvState state) {
        this.state = state;
    }

    /** The TXT record of both services; the SDP answer's extraText carries the same pairs. */
    static Map<String, String> txt(TvState state) {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("platform_id", String.valueOf(state.platformId));
        txt.put("mac", state.mac);
        txt.put("rid", state.rid);
        txt.put("protver", state.protver);
        return txt;
    }

    /** Registers in the background: JmDNS probes the names for a few seconds first. */
    public void start() throws IOException {
        JmDNS jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "tv-standin");
        Thread t = new Thread(() -> {
            try {
                jmdns.registerService(ServiceInfo.create("_rc._tcp.local.", state.name, 6091, 0, 0, txt(state)));
                jmdns.registerService(ServiceInfo.create("_airkan._tcp.local.", state.name, 6088, 0, 0, txt(state)));
                TvStandIn.log("mdns: announced \"" + state.name + "\" as _rc._tcp and _airkan._tcp on 127.0.0.1");
            } catch (IOException e) {
                TvStandIn.log("mdns: announcement failed: " + e);
            }
        }, "tv-mdns");
        t.setDaemon(true);
        t.start();
    }
}
