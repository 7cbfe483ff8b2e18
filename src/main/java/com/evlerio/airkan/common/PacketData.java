package com.evlerio.airkan.common;

/**
 * This is the data structure for sending out and receiving data.
 */
public class PacketData {
	public int type;
	public String label;
	public byte[] data;
	/**
	 * All fields start empty, and callers fill type, label and data directly.
	 */
	public PacketData() {
		type = 0;
		label = null;
		data = null;
	}
}
