/*
 * Runs delayed timeout callbacks on a dedicated looper thread. start creates that thread and
 * blocks until its handler exists. schedule posts a message carrying the task, cancel removes that
 * task's pending messages, and stop drops them all and quits the looper. While the handler is
 * null, before start or after stop, schedule and cancel do nothing.
 */
package com.xiaomi.mitv.rpc.proxy;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

final class TimeoutScheduler {

    // handler bound to the timeout thread's looper.
    private volatile Handler handler;

    public void start() {
        if (handler == null) {
            // The latch holds start until the new thread has set the handler, so a schedule made
            // right after start is not dropped.
            final CountDownLatch ready = new CountDownLatch(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    createHandler();
                    ready.countDown();
                    Looper.loop();
                }
            }).start();
            try {
                ready.await();
            } catch (InterruptedException e) {
                // If interrupted, start restores the flag and returns, possibly before the handler
                // exists.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void stop() {
        if (handler != null) {
            // remove all timeout task
            handler.removeMessages(TIMEOUT_TASK);

            // quitSafely is available from sdk 18.
            if (Build.VERSION.SDK_INT >= 18) {
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }
            // Clearing the handler lets a later start create a fresh thread.
            handler = null;
        }
    }

    public void schedule(TimeoutTask task, int delay) {
        if (handler == null || task == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.obj = task;
        msg.what = TIMEOUT_TASK;
        // delay is in milliseconds; ProxyHandler passes seconds multiplied by 1000.
        handler.sendMessageDelayed(msg, delay);
    }

    public void cancel(TimeoutTask task) {
        if (handler == null || task == null) {
            return;
        }
        handler.removeMessages(TIMEOUT_TASK, task);
    }

    private static final int TIMEOUT_TASK = 0x01;


    private void createHandler() {
        // The no-argument Handler binds to the calling thread's looper, which is why this runs on
        // the new thread after Looper.prepare.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TIMEOUT_TASK) {
                    TimeoutTask task = (TimeoutTask) msg.obj;
                    if (task != null) {
                        task.onTimeout();
                    }
                }
            }
        };
    }

    /**
     * Any object that implement this interface can schedule the timeout task.
     */
    public interface TimeoutTask {

        /**
         * This code will be execute if call {@link TimeoutScheduler#schedule(TimeoutTask, int)} when time out.
         */
        void onTimeout();
    }
}
