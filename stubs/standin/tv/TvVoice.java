/*
 * Stand-in for the TV: its voice input (UDT app 2050 on 6093, fed by the phone's VoiceManager on
 * the data link). Markers 0x11 0x22 0x33 then 0x00 (open), 0x11 (start), 0x22 (stop); anything
 * else is 16 kHz mono PCM, counted in TvState.voiceBytes. Each marker goes to TvState.voiceLog.
 */
package standin.tv;

public class TvVoice {
    static final int APP = 2050;

    static void take(TvState state, byte[] data) {
        if (data.length == 4 && data[0] == 0x11 && data[1] == 0x22 && data[2] == 0x33) {
            String marker = data[3] == 0x00 ? "open" : data[3] == 0x11 ? "start" : data[3] == 0x22 ? "stop" : "marker " + data[3];
            if (marker.equals("stop")) state.voiceLog.add(state.voiceBytes + " bytes");
            state.voiceLog.add(marker);
            TvStandIn.log("voice: " + marker + (marker.equals("stop") ? " after " + state.voiceBytes + " bytes" : ""));
        } else {
            state.voiceBytes += data.length;
        }
    }
}
