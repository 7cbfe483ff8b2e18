/*
 * Holds a host name and port, which AirkanVerifier reads through the getters.
 */
package com.evlerio.mdnssd.listener.airkan;

public class HostInfo {
	public String name;

	public int port;

	public HostInfo(String name, int port) {
		this.name = name;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}
}
