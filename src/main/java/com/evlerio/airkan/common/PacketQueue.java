/*
 * Bounded, thread-safe hand-off of packets between a producer and a consumer, built on an
 * ArrayBlockingQueue. enqueue wraps a copy of the bytes and waits up to timeout seconds for space.
 * dequeue waits up to timeout milliseconds for a packet. Note the two methods use different time
 * units.
 */
package com.evlerio.airkan.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PacketQueue {
	private BlockingQueue<PacketData> queue = null;

	public PacketQueue(int capacity) {
		queue = new ArrayBlockingQueue<PacketData>(capacity);
	}

	public int enqueue(byte type, byte[] data, final int timeout) {
		int ret = 0;
		PacketData packet = new PacketData();
		packet.type = type;
		// The copy keeps later changes to the caller's array out of the queued packet; data must
		// not be null.
		packet.data = data.clone();
		try {
			// Returns -1 if the queue is still full when the timeout expires, or if the wait is
			// interrupted.
			if (queue.offer(packet, timeout, TimeUnit.SECONDS) == false) {
				ret = -1;
				Logger.warn("AirkanCliThd-SQ", "put data into fail.");
			}
		} catch (InterruptedException e) {
			ret = -1;
			Logger.error("AirkanCliThd-SQ", "put to queue failed");
			e.printStackTrace();
		}
		return ret;

	}

	// return the head data of queue
	public PacketData dequeue(final int timeout) {
		PacketData packet = null;
		try {
			// Yields null when nothing arrives within the timeout or when the wait is interrupted.
			packet = queue.poll(timeout, TimeUnit.MILLISECONDS);
			if (packet == null)
				return null;
		} catch (InterruptedException e) {
			Logger.error("AirkanCliThd-SQ", "put to queue failed");
			e.printStackTrace();
		}

		return packet;
	}

	// clear the queue
	public void clear() {
		queue.clear();
	}

}
