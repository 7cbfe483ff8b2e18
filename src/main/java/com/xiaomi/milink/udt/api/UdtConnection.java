/*
 * Holder of channel, peer and session ids with no setters; any field a constructor does not set
 * stays 0.
 */
package com.xiaomi.milink.udt.api;

public class UdtConnection {
	
	private int sessionId;
	private int channelId;
	private int peerId;

	public UdtConnection() {
		
	}

	/**
	 * TransmitManager reads only the session id of its local connection, which this form supplies.
	 */
	public UdtConnection(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public UdtConnection(int channelId, int peerId, int sessionId) {
		this.channelId = channelId;
		this.peerId = peerId;
		this.sessionId = sessionId;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getPeerId() {
		return peerId;
	}

	public int getSessionId() {
		return sessionId;
	}

	/** The peer's IPv4 address (the channel id of a peer connection). */
	public int getIp() {
		return channelId;
	}
}
