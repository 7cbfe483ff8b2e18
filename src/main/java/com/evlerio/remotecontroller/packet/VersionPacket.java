/*
 * Builds and parses version packets made of a 3-byte RC header, a one-byte code and a payload.
 * parse reads the code at byte 3 and treats every later byte as payload, since there is no length
 * field. It gives that payload to VersionData as a version for code 1 or as a version result for
 * code 2. makePacket uses code 1 under a type-5 RC header whose length is the payload size plus
 * one.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;
import com.evlerio.airkan.protocol.VersionData;

public class VersionPacket extends Packet {
	private String tag = "VersionPacket";
	private VersionData versionData = null;

	
	public int parse(byte[] remain) {
		int result = -1;

		if (remain == null || remain.length < 3 + 1)
		{
			Logger.warn(tag, "invalid packet");
			return -1;
		}
		
		// one code byte follows the 3-byte RC header
		byte[] cb = new byte[1];
		System.arraycopy(remain, 3, cb, 0, 1);
		byte code = cb[0];
		// A 10-byte buffer gives a 6-byte payload. A 4-byte buffer gives an empty payload, which
		// is still passed to VersionData.
		int length = remain.length - 3 - 1;
		
		// Returns 1 or 2 to match the code, or -1 for an unknown code or a VersionData failure.
		switch (code) {
		case 1:
			Logger.debug(tag, "to parse ver");
			byte []vb = new byte[length];
			System.arraycopy(remain, 3 + 1, vb, 0, length);
			versionData = new VersionData();			 
			if (versionData.parseVersion(vb) < 0) {
				Logger.debug(tag, "parse version data failed.");
				return result;
			}
			result = 1;
			break;
		case 2:			
			Logger.debug(tag, "to parse ver res");
			byte []sb = new byte[length];
			System.arraycopy(remain, 3 + 1, sb, 0, length);
			versionData = new VersionData();			 
			if (versionData.parseVersionResult(sb) < 0) {
				Logger.debug(tag, "parse version res failed.");
				return result;
			}
			result = 2;
			
			break;
		default:
			Logger.error(tag, "invalid code");
			return result;	
		}
		return result;
	}
	
	

	public VersionData getVersionData() {
		return versionData;
	}

	
	public int makePacket(VersionData input) {
		int result = buildPacket(input, (byte) 1);		 
		Logger.debug(tag, "make version packet success");		 
		return result;
	}
	
	private int buildPacket(VersionData input, byte code) {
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
		
		// The header here is just the code byte, unlike the 7-byte headers of the key and touch
		// packets.
		byte []h = new byte[1];
		h[0] = code;
		
		short tl = (short) (length + h.length);
		RCHeader rc = new RCHeader((byte) 5, tl);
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
		
		Logger.debug(tag, "make version packet success");
		return 0;
	}
}
