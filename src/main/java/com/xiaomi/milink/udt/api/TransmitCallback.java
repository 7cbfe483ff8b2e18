/*
 * Turns raw channel, peer and session ids into UdtConnection objects and forwards each event to
 * one TransmitListener, logging instead when the listener is null. TCP data is gathered per
 * "channel:peer:session" key in pendingData, with the filled count kept in pendingLengths. It is
 * delivered together with onRecvDone once the announced length is reached, and notifyRecvDone
 * flushes whatever has arrived so far.
 */
package com.xiaomi.milink.udt.api;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TransmitCallback {
	
	private TransmitManager.TransmitListener listener;
	/**
	 * Partly filled TCP buffers, each sized to its announced length, per connection key.
	 */
	private Map<String, byte[]> pendingData = new HashMap<String, byte[]>();
	/**
	 * Bytes already copied into the matching pendingData buffer, stored after each chunk that does
	 * not complete it.
	 */
	private Map<String, Integer> pendingLengths = new HashMap<String, Integer>();

	public TransmitCallback(TransmitManager.TransmitListener listener) {
		this.listener = listener;
	}
	
	public void notifyConnectionCreated(int channelId, int peerId,
			int sessionId, boolean result) {
		if (null != listener) {
			listener.onConnectionCreated(
					new UdtConnection(channelId, peerId, sessionId), result);
		} else {
			Log.i("UDTTransmitCallback", "OnTransmitListener is null!");
		}
	}
	
	public void notifyConnectionRemoved(int channelId, int peerId,
			int sessionId, boolean result) {
		if (null != listener) {
			listener.onConnectionRemoved(
					new UdtConnection(channelId, peerId, sessionId), result);
		} else {
			Log.i("UDTTransmitCallback", "OnTransmitListener is null!");
		}
	}
	
	public void notifySendDone(int channelId, int peerId, int sessionId) {
		if (null != listener) {
			listener.onSendDone(new UdtConnection(channelId, peerId, sessionId));
		} else {
			Log.i("UDTTransmitCallback", "OnTransmitListener is null!");
		}
	}
	
	/** Delivers any buffered TCP data for the connection and reports completion. */
	public void notifyRecvDone(int channelId, int peerId, int sessionId) {
		String key = channelId + ":" + peerId + ":" + sessionId;
		byte[] data = pendingData.remove(key);
		if (null != data && null != listener) {
			int length = pendingLengths.remove(key);
			// The whole buffer is passed, but the length is only the count filled so far, e.g. 4
			// after one 4-byte chunk of a 10-byte message.
			listener.onRecvDataByTCP(
					new UdtConnection(channelId, peerId, sessionId), data, length);
			listener.onRecvDone(new UdtConnection(channelId, peerId, sessionId));
		} else {
			if (null == listener) {
				Log.i("UDTTransmitCallback", "OnTransmitListener is null!");
			}
		}
	}
	
	public void notifyRecvCtrlByTCP(int channelId, int peerId, 
			int sessionId, byte[] data, int dataLen) {
		if (null != listener) {
			listener.onRecvCtrlByTCP(
					new UdtConnection(channelId, peerId, sessionId), data, dataLen);
		} else {
			Log.i("UDTTransmitCallback", "OnTransmitListener is null!");
		}
	}
	
	/** Collects TCP chunks until dataLen bytes have arrived, then delivers them. */
	public void notifyRecvDataByTCP(
			int channelId, int peerId, int sessionId, byte[] data, int dataLen) {
		// A negative length would make the buffer allocation below throw.
		if (null == data || dataLen < 0) {
			Log.e("UDTTransmitCallback", "Invalid TCP data length: " + dataLen);
			return;
		}
		String key = channelId + ":" + peerId + ":" + sessionId;
		byte[] buf = pendingData.get(key);
		int offset = 0;
		if (null == buf) {
			buf = new byte[dataLen];
			pendingData.put(key, buf);
		} else {
			offset = pendingLengths.remove(key);
		}
		// Drops the partial message when a chunk announces a different total than the buffer was
		// sized for, or would overflow the space left.
		if (buf.length != dataLen || data.length > buf.length - offset) {
			Log.e("UDTTransmitCallback", "TCP data exceeds announced length: " + dataLen);
			pendingData.remove(key);
			pendingLengths.remove(key);
			return;
		}
		System.arraycopy(data, 0, buf, offset, data.length);
		// Example: with dataLen 10, a first chunk of 4 bytes stores 4; a second chunk of 6 is
		// copied at offset 4 and reaches 10, so it is delivered and, with a listener set, the key
		// is cleared.
		if (dataLen == offset + data.length && null != listener) {
			listener.onRecvDataByTCP(
					new UdtConnection(channelId, peerId, sessionId), buf, dataLen);
			listener.onRecvDone(new UdtConnection(channelId, peerId, sessionId));
			pendingData.remove(key);
			pendingLengths.remove(key);
		} else {
			pendingLengths.put(key, offset + data.length);
		}
	}
	
	public void notifyRecvDataByUDP(int channelId, int peerId, 
			int sessionId, byte[] data, int dataLen) {
		if (null != listener) {
			listener.onRecvDataByUDP(
					new UdtConnection(channelId, peerId, sessionId), data, dataLen);
		} else {
			Log.i("UDTTransmitCallback", "OnTransmitListener is null!");
		}
	}
}
