/*
 * Packs a count and a list of sensor readings into the inherited data array, turning each reading
 * into a FrameData and writing it with its own length prefix.
 */
package com.evlerio.remotecontroller.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import com.evlerio.airkan.common.SensorData;
import com.evlerio.airkan.protocol.FrameData;
import com.evlerio.airkan.protocol.Packet;

public class ListData extends Packet {
	
	
	public ArrayList<FrameData> items = new ArrayList<FrameData>();
	
	
	
	// layout: count, item count, then each item as length-prefixed bytes
	public int serialize(int count, ArrayList<SensorData> items) {		
		// All output must fit in 1024 bytes, or ByteBuffer throws BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(1024);
		buf.clear();
		buf.putInt(count);
		
		buf.putInt(items.size());
		
		for (SensorData item : items) {
			 
			FrameData d = new FrameData(item);
			d.serialize();
			 
            buf.putInt(d.getData().length);
            buf.put(d.getData());
		}
		// flip limits the buffer to the bytes written, so data is sized exactly: two 10-byte items
		// give 8 + 2×(4+10) = 36 bytes.
		buf.flip();
		data = new byte[buf.limit()];
		buf.get(data, 0, buf.limit());
		return 0;
	}
	
	
 
	
	

}
