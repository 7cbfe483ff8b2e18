/*
 * Parses an infrared packet and rebroadcasts its IR code string as the "data" extra of a SEND_IR
 * intent through the given context, for whichever receiver listens for that action. Returns -1 if
 * parsing fails, else 0.
 */
package com.evlerio.remotecontroller.phone;

import android.content.Context;
import android.content.Intent;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.RCIrPacket;

public class RcIrHandler {

	private static String logTag = "RCInputCtrlHandler";

	public static int handleIrPacket(byte[] packet, Context context) {

		RCIrPacket rcIrPacket = new RCIrPacket();

		if (rcIrPacket.parse(packet) < 0) {
			Logger.error(logTag, "Parse RC input control packet error.");
			return -1;
		}

		String data = rcIrPacket.getIrData().getIrCode();
		Intent intent = new Intent("com.evlerio.airkan.remotecontroller.SEND_IR");
		intent.putExtra("data", data);
		// sendBroadcast returns before delivery, so a 0 result means only that the intent was
		// sent.
		context.sendBroadcast(intent);
		return 0;
	}
}
