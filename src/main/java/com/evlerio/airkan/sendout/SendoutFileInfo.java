/*
 * Mutable description of a file to send out: path, type, mode, size and a ready flag. It starts
 * empty with version 1.
 */
package com.evlerio.airkan.sendout;

public class SendoutFileInfo {
	private static boolean sDEBUG = false;
	private String tag = "SendoutFileInfo";
	public SendoutFileInfo() {
		path = null;
		type = 0;
		mode = 0;
		size = 0;
		ready = false;
		version = 1;
	}

	public String path;
	public short type;
	public byte mode;
	public long size;
	public boolean ready;
	public int version;
}
