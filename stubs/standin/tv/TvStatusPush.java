/*
 * Stand-in for the TV: the status it pushes to the phone over Milink UDT (the phone's
 * UDTClientListener.tvStatusChanged) when what it shows changes: the top app and what plays
 * (TvState.playingMediaId / playingCi / playingName). A run or test calls playingChanged().
 */
package standin.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvStatusPush {
    /** The open control links: {out, tv app, phone app}. */
    private static final List<Object[]> LINKS = new CopyOnWriteArrayList<>();
    private static long nextCall = 1;

    static void link(OutputStream out, int tvApp, int phoneApp) {
        LINKS.add(new Object[] {out, tvApp, phoneApp});
    }

    /** The status the TV's status service reports: playing (1) when a medium plays, else the top app (0). */
    static JSONObject status(TvState state) throws Exception {
        boolean playing = state.playingMediaId >= 0;
        JSONObject status = new JSONObject()
                .put("deviceStatus", playing ? 1 : 0)
                .put("topPackageTitle", playing ? "Player" : "Desktop")
                .put("topPackageName", playing ? "com.xiaomi.mitv.player" : state.topPackage)
                .put("className", state.topClass)
                .put("shortClassName", state.topClass.substring(state.topClass.lastIndexOf('.')))
                .put("operator", 0).put("isSystemApp", true).put("isScreenOn", true);
        if (playing) {
            status.put("extraInfo", new JSONObject().put("mediaId", state.playingMediaId)
                    .put("mediaCi", state.playingCi).put("mediaName", state.playingName).toString());
        }
        return status;
    }

    /** Pushes the TV's status to every phone linked over UDT. */
    public static synchronized void playingChanged() throws Exception {
        String status = status(TvStandIn.STATE).toString();
        long id = nextCall++;
        JSONObject request = new JSONObject().put("action", 0).put("request", true).put("requestId", "tv-" + id)
                .put("control", new JSONObject().put("type", 0).put("method", new JSONObject()
                        .put("methodName", "tvStatusChanged").put("methodCallID", id)
                        .put("methodCall", new JSONObject().put("useDataChannelReturn", false)
                                .put("args", new JSONArray().put(1L << 32).put(status)))));
        byte[] message = TvMilinkUdt.udtMessage(request, new byte[0], new JSONObject().put("requestId", "tv-" + id));
        for (Object[] link : LINKS) {
            try {
                TvMilinkUdt.write((OutputStream) link[0], (Integer) link[1], (Integer) link[2], message);
            } catch (IOException e) {
                LINKS.remove(link);
            }
        }
        TvStandIn.log("udt: status pushed to " + LINKS.size() + " link(s): " + status);
    }
}
