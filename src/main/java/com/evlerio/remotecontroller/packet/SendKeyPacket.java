/*
 * Builds and parses send key packets made of a 3-byte RC header, a 7-byte send key header and an
 * optional payload. parse reads the length and code from the send key header, then gives the
 * payload to SendKeyData: it parses the payload for code 1 and decodes it for code 2. parse keeps
 * the header and data for the getters. makePacket builds with code 1, puts the payload length in
 * the send key header and the payload-plus-header size in a type-4 RC header, and stores the
 * joined bytes in data.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;

public class SendKeyPacket extends Packet {
	private String tag = "SendKeyPacket";
	private SendKeyHeader header = null;
	private SendKeyData keyData = null;

	
	public int parse(byte[] remain) {
		int result = -1;	
		
		if (remain == null || remain.length < 3 + 7) {
			Logger.debug(tag, "send key packet is too short");
			return result;
		}
		
		// the 7-byte send key header follows the 3-byte RC header
		byte[] cb = new byte[7];
		System.arraycopy(remain, 3, cb, 0, 7);
		header = new SendKeyHeader(cb);
		Logger.debug(tag, "send key header parsed");
			
		short length = header.getLength();
		Logger.debug(tag, "data length:" + length);

		// Rejects a negative length or a payload that runs past the buffer. Trailing extra bytes
		// are ignored, so a 15-byte buffer passes for any length up to 5.
		if (length < 0 || length + 7 + 3 > remain.length) {
			Logger.debug(tag, "send key data length is not correct");
			return result;
		}
		
		// Returns 1 or 2 to match the code on success and -1 on any failure. The header stays set
		// even when the payload fails to parse.
		switch (header.getCode()) {
		case 1:	
			Logger.debug(tag, "to parse send");			
			byte []sb = new byte[length];
			System.arraycopy(remain, 10, sb, 0, length);
			keyData = new SendKeyData();
			if (keyData.parse(sb) < 0) {
				Logger.debug(tag, "parse send key data control data failed.");
				return result;
			}
			result = 1;
			break;
		case 2:			
			Logger.debug(tag, "to parse send key response");
			byte []ub = new byte[length];
			System.arraycopy(remain, 10, ub, 0, length);
			keyData = new SendKeyData();
			if (keyData.decode(ub) < 0) {
				Logger.debug(tag, "parse send key response data control data failed.");
				return result;
			}
			result = 2;
			break;
		default:
			Logger.debug(tag, "invalid code");
			return result;	
		}
		
		return result;
	}
	
	
	
	public SendKeyData getKeyData() {
		return keyData;
	}
	
	public SendKeyHeader getHeader() {
		return header;
	}
	
	
	
	
	public int makePacket(SendKeyData input) {
		int result = buildPacket(input, (byte) 1);
		 
		Logger.debug(tag, "make send packet success");		 
		return result;
	}
	
	private int buildPacket(SendKeyData input, byte code) {
		byte []b = null;
		short length = 0;
		// A null input gives length 0 and a packet made of the two headers only.
		if (input != null) {		
			b = input.getData();
			 
			if (b == null) {
				 Logger.error(tag, "data is null");
				 return -1;
			}
			 
			length = (short)b.length;
		}
		
		header = new SendKeyHeader(code, length);
		byte []h = header.getData();
		 
		if (h == null) {
			Logger.error(tag, "send key header is null");
			return -1;
		}
		
		// The RC length covers the 7 header bytes plus the payload, so a 5-byte payload gives 12.
		short tl = (short) (length + h.length);
		RCHeader rc = new RCHeader((byte) 4, tl);
		byte[] r = rc.getData();
		
		if (r == null) {
			Logger.error(tag, "rc header is null");
			return -1;
		}
		
		if (length == 0) {
			data = ByteArrays.concat(r, h);
		} else {
			data = ByteArrays.concat(r, h, b);
		}
		Logger.debug(tag, "make send key packet success");
		return 0;
	}
}
