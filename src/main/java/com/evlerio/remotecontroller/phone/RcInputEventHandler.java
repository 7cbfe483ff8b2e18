/*
 * Parses a remote-control input packet and, when the video service callback is set, passes its
 * code and text to onResult. Returns -1 on a parse failure and 0 otherwise, including when the
 * callback throws a RemoteException, which is only printed.
 */
package com.evlerio.remotecontroller.phone;

import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.RCInputCtrlData;
import com.evlerio.remotecontroller.packet.RCInputCtrlPacket;

public class RcInputEventHandler {
	
	private static String logTag = "RCInputCtrlHandler";
	
	public static int handleRcInputPacket(byte[] packet) {
		
		RCInputCtrlPacket rcInputPacket = new RCInputCtrlPacket();
		
		if (rcInputPacket.parse(packet) < 0) {
			Logger.error(logTag, "Parse RC input control packet error.");
			return -1;
		}
		
		RCInputCtrlData rcInputData = rcInputPacket.getImeData();
		
		try {
			if (ClientThread.videoServiceCallback != null)
			ClientThread.videoServiceCallback.onResult(rcInputData.getCode(),
					rcInputData.getText());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
