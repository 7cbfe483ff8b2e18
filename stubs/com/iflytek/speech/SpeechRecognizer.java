/*
 * Stand-in for the iFlytek SpeechApi (com.iflytek.speech), a speech SDK no registry serves:
 * only the members the app calls; no speech engine is installed here.
 */
package com.iflytek.speech;

import android.content.Context;

/** No engine: initialisation reports failure (code 21001, no component) and listening fails. */
public class SpeechRecognizer {
    public static final int ERROR_NO_ENGINE = 21001;

    public SpeechRecognizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(null, ERROR_NO_ENGINE);
        }
    }

    public void setParameter(String key, String value) {
    }

    public int startListening(RecognizerListener listener) {
        return ERROR_NO_ENGINE;
    }

    public int stopListening(RecognizerListener listener) {
        return ERROR_NO_ENGINE;
    }

    public int cancel(RecognizerListener listener) {
        return 0;
    }

    public boolean destory() {
        return true;
    }
}
