/*
 * Stand-in for the TV: its input service (UDT app 2025 on 6093, control link), fed by the phone's
 * mouse pad ("dxdy:CLIENT:dx:dy:action:…", action 2 a move, "click") and game pad joystick ("abs-xy:X:Y"). Each command
 * is one log line and one entry in TvState.inputLog.
 */
package standin.tv;

import java.nio.charset.StandardCharsets;

public class TvInput {
    static final int APP = 2025;

    static void take(TvState state, byte[] message) {
        String text = new String(message, StandardCharsets.UTF_8);
        String[] parts = text.split(":");
        String line;
        if (parts[0].equals("dxdy") && parts.length >= 5) {
            line = "mouse " + (parts[4].equals("2") ? "move " : "button ") + parts[2] + "," + parts[3];
        } else if (parts[0].equals("abs-xy") && parts.length >= 3) {
            line = "joystick " + parts[1] + "," + parts[2];
        } else if (text.equals("click")) {
            line = "mouse click";
        } else {
            line = "input " + text;
        }
        state.inputLog.add(line);
        TvStandIn.log("input: " + line);
    }
}
