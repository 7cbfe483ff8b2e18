/*
 * Unpacks an infrared packet by discarding its 3-byte RC header and passing the rest to a new
 * RCIrData, which getIrData then exposes. parse returns 0 on success, and -1 for a null packet or
 * a failed RCIrData parse.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.Packet;

public class RCIrPacket extends Packet {

    private RCIrData irData = null;

    public int parse(byte[] packet) {
        int ret = 0;

        do {
            if (packet == null) {
                Logger.warn("RCInputCtrlPacket", "Invalid packet");
                ret = -1;
                break;
            }

            // Remove header
            int size = packet.length - 3;
            byte[] bytes = new byte[size];
            System.arraycopy(packet, 3, bytes, 0, bytes.length);

            irData = new RCIrData();
            if (irData.parse(bytes) < 0) {
                Logger.error("RCInputCtrlPacket", "Parse Ir data failed.");
                ret = -1;
                break;
            }

            Logger.debug("RCInputCtrlPacket", "Parse Ir data success");
        } while (false);

        return ret;
    }

    public RCIrData getIrData() {
        return irData;
    }
}
