/*
 * Defines the engine contract that SpeechClient drives. Subclasses implement the lifecycle and
 * listening calls and push results and volume through the protected listener fields set here.
 * Availability checks and the component page go through SpeechUtility. SpeechInitListener turns
 * the SDK init code into the success or failure callback.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.speech;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechUtility;

/**
 * 语音助手引擎基类
 */
public abstract class SpeechEngine {
    protected Context context;
    /**
     * Set by setResultListener and read from subclass callbacks, which skip it when null.
     */
    protected ResultListener resultListener;
    protected VolumeListener volumeListener;

    public SpeechEngine(Context context) {
        this.context = context;
    }

    public abstract void init(InitCallback callback);
    public abstract void release();
    public abstract int startListening();
    public abstract int stopListening();
    public abstract boolean isListening();

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setVolumeListener(VolumeListener listener) {
        volumeListener = listener;
    }

    public boolean isAvailable() {
        // True only when the engine query returns a non-null, non-empty array; the query is made
        // twice.
        return SpeechUtility.getUtility(context).queryAvailableEngines() != null &&
                SpeechUtility.getUtility(context).queryAvailableEngines().length > 0;
    }

    public void openComponentPage() {
        // Opens the URL supplied by SpeechUtility with an ACTION_VIEW intent started from the
        // stored context.
        final Uri uri = Uri.parse(SpeechUtility.getUtility(context).getComponentUrl());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public static interface ResultListener {
        void onResult(String result);
        void onEmpty();
    }

    public static interface VolumeListener {
        void onVolumeChanged(int v);
    }

    public static interface InitCallback {
        void onSuccess();
        void onFailure();
    }

    protected static class SpeechInitListener implements InitListener {

        private InitCallback callback;

        public SpeechInitListener(InitCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onInit(ISpeechModule module, int code) {
            Log.d("BaseIflySpeech", "SpeechInitListener code = " + code);
            if (callback != null) {
                // Code 0 means success and any other code means failure; with a null callback the
                // result is only logged.
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }
    }
}
