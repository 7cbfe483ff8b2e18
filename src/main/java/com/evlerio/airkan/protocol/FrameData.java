/*
 * Packs one sensor reading into a big-endian byte array in the inherited data field: a 16-byte
 * head of type, flags and timestamp, then four bytes per value.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.SensorData;
import java.nio.ByteBuffer;

public class FrameData extends Packet {
    public int type;
    public int flags;
    public long timestamp;
    public float[] values;

    public FrameData() {

    }

    public FrameData(SensorData data) {
        type = data.type;
        flags = data.accuracy;
        timestamp = data.timestamp;
        // The array reference is shared with the SensorData, so later changes to it appear in the
        // next serialize call.
        values = data.values;
    }

    public void serialize() {
        // values must be set before this call; three values make 16 + 3 * 4 = 28 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(16 + values.length * 4);
        buffer.clear();

        buffer.putInt(type);
        buffer.putInt(flags);
        buffer.putLong(timestamp);
        for (float value : values) {
            buffer.putFloat(value);
        }

        buffer.flip();
        data = new byte[buffer.limit()];
        buffer.get(data, 0, buffer.limit());
    }
}
