/*
 * Wraps encoded touch data in a send touch header with code 1 and a type-6 RC header, then stores
 * the joined bytes in data.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;

public class SendTouchPacket extends Packet {
	private String tag = "SendTouchPacket";
	private SendTouchHeader header = null;
	private SendTouchData touchData = null;

	
	public int makePacket(SendTouchData input) {
		int result = buildPacket(input, (byte) 1);
		 
		Logger.debug(tag, "make send packet success");		 
		return result;
	}
	
	private int buildPacket(SendTouchData input, byte code) {
		byte []b = null;
		short length = 0;
		if (input != null) {		
			b = input.getData();
			 
			if (b == null) {
				 Logger.error(tag, "data is null");
				 return -1;
			}
			 
			length = (short)b.length;
		}
		
		// Each build makes a new header and so uses up the next shared sequence number.
		header = new SendTouchHeader(code, length);
		byte []h = header.getData();
		 
		if (h == null) {
			Logger.error(tag, "send touch header is null");
			return -1;
		}
		
		// The RC length covers header plus payload, so 128 bytes of touch data give 135.
		short tl = (short) (length + h.length);
		RCHeader rc = new RCHeader((byte) 6, tl);
		byte[] r = rc.getData();
		
		if (r == null) {
			Logger.error(tag, "rc header is null");
			return -1;
		}
		
		// A null input gives a packet made of the two headers only.
		if (length == 0) {
			data = ByteArrays.concat(r, h);
		} else {
			data = ByteArrays.concat(r, h, b);
		}
		Logger.debug(tag, "make send touch packet success, len=" + data.length);
		return 0;
	}
}
