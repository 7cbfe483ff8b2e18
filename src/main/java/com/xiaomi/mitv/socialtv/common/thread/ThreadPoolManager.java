/*
 * Runs PoolTask jobs on a fixed-size executor, but holds them first in its own list, where they
 * can be taken in FIFO or LIFO order and cancelled by id before they start. addTask and cancelTask
 * edit that list under its lock. A single worker thread, started by start(), moves one task at a
 * time into the executor, and only while the executor's own queue is empty; otherwise it sleeps
 * 200 ms. stop() interrupts the worker, which then shuts the executor down with shutdownNow, and
 * clears the list.
 */
package com.xiaomi.mitv.socialtv.common.thread;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A manager for creating a threadpool
 * 
 */
@SuppressLint("UseSparseArrays")
public class ThreadPoolManager {

	// 最大线程数为处理器核心数的三倍
	private static final int maxThreads = 3 * Runtime.getRuntime().availableProcessors();

	// 存放任务的队列
	private LinkedList<PoolTask> taskQueue;
	/**
	 * The dispatcher thread; it is null until start() and null again after stop().
	 */
	private Thread workerThread;
	/**
	 * A fixed pool with an unbounded queue; the worker keeps that queue at most one task long.
	 */
	private ThreadPoolExecutor executor;

	// 是否使用LIFO方式
	private int lifo;
	/**
	 * The clamped thread count, at least 1 and at most three times the processor count.
	 */
	private int poolSize;

	/**
	 * @param lifo    是否使用lifo方式
	 * @param poolSize  线程池中线程的最大值
	 */
	public ThreadPoolManager(int lifo, int poolSize) {
		// Any non-zero value selects LIFO.
		this.lifo = lifo == 0 ? 0 : 1;
		this.poolSize = (poolSize >= 1) ? poolSize : 1;
		// For example, on 4 processors a request of 0 becomes 1 and a request of 20 becomes 12.
		this.poolSize = this.poolSize > maxThreads ? maxThreads : this.poolSize;

		// Core and maximum sizes are equal, so the pool never runs more than poolSize threads and
		// the keep-alive time never applies.
		executor = new ThreadPoolExecutor(this.poolSize, this.poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		taskQueue = new LinkedList<PoolTask>();
	}
	
	public ThreadPoolManager() {
		this(0,1);
	}

	public void addTask(PoolTask task) {
		if (task == null) {
			return;
		}
		synchronized (taskQueue) {
			Log.i("ThreadPoolManager", "add task: task(" + task.getId() + "," + task.getName() + ")");
			taskQueue.addLast(task);
		}
	}

	/**
	 * Only tasks still in the list can be cancelled; a task already handed to the executor keeps
	 * running. Only the first task with a matching id is removed.
	 */
	public void cancelTask(String id) {
		if (TextUtils.isEmpty(id)) {
			Log.i("ThreadPoolManager", "id is null,quit cancel");
			return;
		}
		synchronized (taskQueue) {
			for (int i = 0; i < taskQueue.size(); i++) {
				PoolTask t = taskQueue.get(i);
				if (t != null && t.getId().equals(id)) {
					taskQueue.remove(i);
					break;
				}
			}
		}
	}

	public void start() {
		Log.i("ThreadPoolManager", "start");
		// 如果工作线程还没启动的话，启动
		if (workerThread == null) {
			workerThread = new Thread(new PoolWorker());
			workerThread.start();
		}
	}

	public void stop() {
		Log.i("ThreadPoolManager", "stop");

		workerThread.interrupt();
		workerThread = null;
		synchronized (taskQueue) {
			// Clearing drops every task not yet handed to the executor.
			taskQueue.clear();
		}
	}

	// 从taskQueue中取出一个任务
	private PoolTask pollTask() {
		synchronized (taskQueue) {
			PoolTask task = null;
			if (taskQueue.size() > 0) {
				if (lifo == 0) {
					// 默认是FIFO方式,取出第一个任务
					task = taskQueue.removeFirst();
				} else {
					// lifo方式，取出最后一个任务
					task = taskQueue.removeLast();
				}
				Log.d("ThreadPoolManager", "start run task(" + task.id + "," + task.getName() + ")");
			}
			return task;
		}
	}

	private void submitTask(PoolTask task) {
		// submit是非阻塞的，它先把任务放到taskqueue里面，如果有线程执行完任务，空闲出来，queue就把任务交给它，自动执行
		executor.submit(task);
	}

	// 不断地取出任务并执行，睡眠200ms防止出现cpu100占满情况
	private class PoolWorker implements Runnable {
		@Override
		public void run() {
			Log.i("ThreadPoolManager", "start poolthread");
			try {
				while (!Thread.currentThread().isInterrupted()) {
					// Polling only while the executor queue is empty leaves pending tasks in
					// taskQueue, where the FIFO/LIFO choice and cancelTask still apply to them.
					PoolTask task = executor.getQueue().isEmpty() ? pollTask() : null;
					if (task == null) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Log.e("ThreadPoolManager", "threadpool sleep error : " + e.getMessage());
							// The InterruptedException from sleep clears the interrupt flag;
							// setting the flag again lets the loop condition end the worker.
							Thread.currentThread().interrupt();
						}
					} else {
						submitTask(task);
					}
				}
			} catch (RejectedExecutionException e) {
				Log.e("ThreadPoolManager", "task rejected by threadpool execution  : " + e.getMessage());
			} catch (NullPointerException e) {
				Log.e("ThreadPoolManager", "task is null : " + e.getMessage());
			} finally {
				// This runs on every exit from the loop, so after stop() the executor refuses new
				// tasks and its running tasks are interrupted.
				executor.shutdownNow();
			}
			Log.i("ThreadPoolManager", "end poolthread");
		}
	}
}
