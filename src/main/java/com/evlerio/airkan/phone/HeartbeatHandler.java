/*
 * Puts messages onto ClientThread's shared packet queue. Heartbeats go in with message type 2.
 */
package com.evlerio.airkan.phone;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.PacketQueue;

public class HeartbeatHandler {
    private static String TAG = "HeartbeatHdl";
	
	public static int sendHeartbeat(byte[] msg) {
		return enqueuePacket((byte) 2, msg);
	}
	
	public static int enqueuePacket(byte msgType, byte[] msg) {
		
		// retry until the packet is queued
		boolean added = false; 
		PacketQueue queue = ClientThread.messageQueue;
		do {
			// enqueue returns 0 on success. The loop retries at once with no delay, so the caller
			// blocks until the packet is queued, and the method always returns 0.
			if (queue.enqueue(msgType, msg, 1) == 0) {
				added = true;
			} else {
				Logger.warn(TAG, "add to queue failed, try again");
			}
		} while (!added);
		 
		return 0;
	}
}
