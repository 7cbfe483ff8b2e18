/*
 * Runnable base whose run just calls execute; tag and payload appear only in toString, e.g.
 * 'SocialTask(t,p)'.
 */
package com.xiaomi.mitv.task;

public abstract class SocialTask implements Runnable {
	private String payload;
	private String tag;

	public SocialTask(String tag, String payload) {
		this.payload = payload;
		this.tag = tag;
	}

	public SocialTask() {
		this(null, null);
	}

	public abstract void execute();

	@Override
	public String toString() {
		return "SocialTask(" + tag + "," + payload + ")";
	}


	@Override
	public void run() {
		execute();
	}


}
