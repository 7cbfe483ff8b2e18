/*
 * Thin facade that picks a SpeechEngine implementation by EngineType and forwards every call to it
 * unchanged. For the IAT engine, startListening returns -1 until init has run, because the
 * recognizer is built there.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.speech;

import android.content.Context;

public class SpeechClient {

    public enum EngineType {
        IAT,
        UNDERSTAND,
    }

    private SpeechEngine engine;

    public SpeechClient(Context context) {
        this(context, EngineType.IAT);
    }

    /**
     * Only EngineType.IAT creates an engine here; the constructor without a type defaults to IAT.
     */
    public SpeechClient(Context context, EngineType type) {
        if (type == EngineType.IAT) {
            engine = new IatSpeechEngine(context);
        }
    }

    public void init(SpeechEngine.InitCallback callback) {
        engine.init(callback);
    }

    public void release() {
        engine.release();
    }

    public int startListening() {
        return engine.startListening();
    }

    public int stopListening() {
        return engine.stopListening();
    }

    public boolean isListening() {
        return engine.isListening();
    }

    public void setResultListener(SpeechEngine.ResultListener listener) {
        engine.setResultListener(listener);
    }

    public void setVolumeListener(SpeechEngine.VolumeListener listener) {
        engine.setVolumeListener(listener);
    }

    public boolean isAvailable() {
        return engine.isAvailable();
    }

    public void openComponentPage() {
        engine.openComponentPage();
    }

}
