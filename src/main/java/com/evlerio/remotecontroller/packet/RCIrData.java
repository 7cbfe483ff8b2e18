/*
 * Decodes an infrared code string from bytes laid out as a 4-byte big-endian length followed by
 * that many text bytes. RCIrPacket calls parse after removing its 3-byte header, and callers read
 * the result through getIrCode.
 */
package com.evlerio.remotecontroller.packet;

import android.util.Log;

import com.evlerio.airkan.protocol.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RCIrData extends Packet {

    private String irCode = null;

    public RCIrData() {

    }

    public int parse(byte[] packet) {
        int ret = 0;

        do {
            if (packet == null) {
                Log.w("RCIrData", "Parse Ir data failed.");
                ret = -1;
                break;
            }

            final ByteBuffer buffer = ByteBuffer.wrap(packet);
            ((Buffer) buffer).clear();

            try {
                // Fewer than 4 bytes makes getInt throw, which is caught below as -1. A length
                // that is zero, negative or past the end leaves irCode null yet still returns 0.
                int size = buffer.getInt();
                if (size > 0 && (size + 4) <= packet.length) {
                    irCode = new String(packet, 4, size);
                } else {
                    irCode = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("RCIrData", "Parse Ir data failed!");
                ret = -1;
                break;
            }

            Log.d("RCIrData", "Parse Ir data success");
        } while (false);

        return ret;
    }

    public String getIrCode() {
        return irCode;
    }
}
