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


    public ApkPostProgressModel(int step, int interval) {
        this.step = step;
        this.interval = interval;
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    public void beginUpdate(AppInfo.AppOverview apk) {
        Log.d(TAG, "beginUpdate curApk: " + apk.getIconUrl());
        if (apk == null || callback == null) return;
        curApk = apk;
        curLength = 0;
        updating = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ApkPostProgressModel run");
                while (curLength < curApk.getRank() && updating) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (curLength >= curApk.getRank() || !updating) break;
                    curLength += step;
                    if (callback != null) {
                        callback.onProgress(curLength, curApk);
                    }
                }

                Log.d(TAG, "ApkPostProgressModel end; mProgressCallBack: " + callback
                        + " mCurLength: " + curLength + " mCurApk.getSize(): "+ curApk.getRank()
                        + " mIsUpdating:" + updating);
            }
        }).start();
    }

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
