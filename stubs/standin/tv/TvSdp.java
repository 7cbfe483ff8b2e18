/*
 * Stand-in for the TV: the service list of its SDP answer. The phone's SDP client (SdpClientThread)
 * sends the Airkan version packet (type 10, code 1) to 6088 and reads one answer; the TV's version
 * answer (code 2) then carries TLV 4: [4][u16 length][JSON [{"name","type","port","extraText","ip"}]],
 * the services it announces by mDNS, extraText being their TXT record as length-prefixed text.
 */
package standin.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TvSdp {

    static String serviceList(TvState state) {
        StringBuilder txt = new StringBuilder();
        for (Map.Entry<String, String> e : TvMdns.txt(state).entrySet()) {
            String pair = e.getKey() + "=" + e.getValue();
            txt.append((char) pair.length()).append(pair);
        }
        JSONArray list = new JSONArray();
        try {
            list.put(new JSONObject().put("name", state.name).put("type", "_rc._tcp.local.").put("port", 6091)
                    .put("extraText", txt.toString()).put("ip", "127.0.0.1"));
            list.put(new JSONObject().put("name", state.name).put("type", "_airkan._tcp.local.").put("port", 6088)
                    .put("extraText", txt.toString()).put("ip", "127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return list.toString();
    }

    /** TLV 4 of the version answer, to append after the version and result TLVs. */
    public static byte[] servicesField(TvState state) {
        byte[] json = serviceList(state).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + json.length).put((byte) 4).putShort((short) json.length).put(json).array();
    }
}
