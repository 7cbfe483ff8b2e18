/*
 * Wraps a fixed thread pool that runs SocialTasks; the pool size is clamped at creation and
 * shutdown stops it immediately.
 */
package com.xiaomi.mitv.task;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
	private static final int MAX_THREADS = Runtime.getRuntime().availableProcessors() * 10;

	private ExecutorService executor;


	/**
	 * Clamped to 1..cores*10, so with 4 cores at most 40 threads; 0 becomes 1.
	 */
	private TaskManager(int concurrency) {
		if (concurrency < 1) concurrency = 1;
		if (concurrency > MAX_THREADS) concurrency = MAX_THREADS;
		this.executor = Executors.newFixedThreadPool(concurrency);
	}

	public static TaskManager create(int concurrency) {
		return new TaskManager(concurrency);
	}

	public static TaskManager createDefault() {
		return create(MAX_THREADS);
	}

	/**
	 * A rejected task, as after shutdown, is logged and dropped instead of thrown.
	 */
	public void submit(SocialTask task) {
		try {
			executor.execute(task);
		} catch (Exception e) {
			e.printStackTrace();

			Log.d("TaskManager", "task error");
		}
	}

	public void shutdown() {
		executor.shutdownNow();

		Log.d("TaskManager", "task close");
	}
}
