/*
 * Public entry point that ties a local UdtConnection to a UdtTransmitManager, which is built with
 * a TransmitCallback wrapping the same listener. start and stop drive the transmitter's lifecycle.
 * Each outgoing method passes the local session id followed by the peer's channel, peer and
 * session ids, and returns the transmitter's int result unchanged.
 */
package com.xiaomi.milink.udt.api;

import android.content.Context;
import android.util.Log;

import com.xiaomi.milink.transmit.core.UdtTransmitManager;

public class TransmitManager {
	
	public interface TransmitListener {
		void onConnectionCreated(UdtConnection channel, boolean result);
		void onConnectionRemoved(UdtConnection channel, boolean result);
		void onTransmitManagerReady();
		void onSendDone(UdtConnection channel);
		void onRecvDone(UdtConnection channel);
		void onRecvDataByTCP(UdtConnection channel, byte[] data, int dataLen);
		void onRecvDataByUDP(UdtConnection channel, byte[] data, int dataLen);
		void onRecvCtrlByTCP(UdtConnection channel, byte[] data, int dataLen);
	}

	/**
	 * Only its session id is used, as the local side of every call.
	 */
	private final UdtConnection connection;
	private final TransmitListener listener;
	private final UdtTransmitManager transmitter;
	private final TransmitCallback callback;

	public TransmitManager(
			UdtConnection connection, Context context, TransmitListener listener) {
		this.connection = connection;
		this.listener = listener;
		this.callback = new TransmitCallback(listener);
		this.transmitter = new UdtTransmitManager(callback);
	}
	
	public void start() {
		// release is called on the transmitter before the listener is told it is ready; with a
		// null listener this only logs.
		transmitter.release();
		if (null != listener) {
			listener.onTransmitManagerReady();
			Log.i("TransmitManager", "TransmitManager is ready!");
		} else {
            Log.i("TransmitManager", "mTransmitListener is null");
		}
	}
	
	public void stop() {
		transmitter.clearAll();
	}
	
	public int connect(UdtConnection peer, boolean asyncRequest) {
		return transmitter.addConnection(
				connection.getSessionId(), peer.getChannelId(), 
				peer.getPeerId(), peer.getSessionId(), asyncRequest);
	}
	
	public int disconnect(UdtConnection peer, boolean asyncRequest) {
		return transmitter.removeConnection(
				connection.getSessionId(), peer.getChannelId(), peer.getPeerId(),
				peer.getSessionId(), asyncRequest);
	}
	
	/**
	 * Control messages go out through sendTcp, while sendData uses sendUdp.
	 */
	public int sendControl(UdtConnection peer, byte[] data) {
		return transmitter.sendTcp(connection.getSessionId(), peer.getChannelId(), 
				peer.getPeerId(), peer.getSessionId(), data);
	}
	
	public int sendData(UdtConnection peer, byte[] data) {
		return transmitter.sendUdp(connection.getSessionId(), peer.getChannelId(), 
				peer.getPeerId(), peer.getSessionId(), data);
	}

}
