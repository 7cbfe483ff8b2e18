/*
 * Builds the 7-byte send touch header: a code byte, a 4-byte big-endian sequence number and a
 * 2-byte big-endian length.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.Packet;

public class SendTouchHeader extends Packet{
	private String tag = "SendTouchHeader";
	private byte code = 0;
	private short length = 0;
	/**
	 * Shared by all instances, so each header built takes the next number: 1, 2, 3 and on.
	 */
	private static int counter = 0;
	private int sequence = 0;
	
	public SendTouchHeader(byte code, short length) {
		
        Logger.debug(tag, "code:" + code + " length:" + length);
		this.code = code;
		this.length = length;
		counter++;
		this.sequence = counter;		
		// layout: code, 4-byte sequence, 2-byte length (big-endian)
		data = new byte[7];
		
		data[0] = this.code;
		// Sequence 258 gives bytes 00 00 01 02, and a length of 300 gives 01 2C.
		data[1] = (byte)((sequence >> 24) & 0xff);
		data[2] = (byte)((sequence >> 16) & 0xff);
		data[3] = (byte)((sequence >> 8) & 0xff);
		data[4] = (byte)(sequence & 0xff);
		
		data[5] =  (byte) ((this.length >> 8) & 0xff);
		data[6] =  (byte) (this.length & 0xff);
	}
	

}
