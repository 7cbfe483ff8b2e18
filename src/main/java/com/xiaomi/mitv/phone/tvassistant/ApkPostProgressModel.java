/*
 * Simulates progress for one app: a thread adds step to curLength every interval ms until it
 * reaches the app's getRank value or stopUpdate is called, passing each value to the callback.
 * Each beginUpdate resets the count and starts a new thread. An older thread notices it is no
 * longer worker and exits, so only the newest thread reports.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.util.Log;

import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

public class ApkPostProgressModel {

    private static final String TAG = ApkPostProgressModel.class.getCanonicalName();
    private ProgressCallback callback;
    private int step;
    private int interval;
    private int curLength;
    private AppInfo.AppOverview curApk;
    private volatile boolean updating;
    private volatile Thread worker;


    public ApkPostProgressModel(int step, int interval) {
        this.step = step;
        this.interval = interval;
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    /**
     * A no-op without an app or a callback. With step 40960 and rank 102400, the reported values
     * are 40960, 81920 and 122880, so the last value can exceed the rank.
     */
    public void beginUpdate(AppInfo.AppOverview apk) {
        if (apk == null || callback == null) return;
        Log.d(TAG, "beginUpdate curApk: " + apk.getIconUrl());
        Thread thread;
        synchronized (this) {
        curApk = apk;
        curLength = 0;
        updating = true;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ApkPostProgressModel run");
                while (curLength < curApk.getRank() && updating) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    int len;
                    AppInfo.AppOverview app;
                    synchronized (ApkPostProgressModel.this) {
                        // Re-checked under the lock after sleeping, so a thread replaced by a
                        // newer beginUpdate, or stopped, exits without reporting.
                        if (Thread.currentThread() != worker
                                || curLength >= curApk.getRank() || !updating) break;
                        curLength += step;
                        len = curLength;
                        app = curApk;
                    }
                    // The callback field is read each time outside the lock, so setCallback(null)
                    // silences reports without stopping the thread.
                    if (callback != null) {
                        callback.onProgress(len, app);
                    }
                }

                Log.d(TAG, "ApkPostProgressModel end; mProgressCallBack: " + callback
                        + " mCurLength: " + curLength + " mCurApk.getSize(): "+ curApk.getRank()
                        + " mIsUpdating:" + updating);
            }
        });
        worker = thread;
        }
        thread.start();
    }

    /**
     * The thread notices only after its current sleep, up to one interval later.
     */
    public void stopUpdate() {
        updating = false;
    }

    public int getCurLength() {
        return curLength;
    }

    public static interface ProgressCallback {
        void onProgress(int progress, AppInfo.AppOverview curApk);
        void onResult(boolean succeed, AppInfo.AppOverview curApk);
    }
}
