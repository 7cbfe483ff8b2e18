/*
 * Stand-in for the iFlytek SpeechApi (com.iflytek.speech), a speech SDK no registry serves:
 * only the members the app calls; no speech engine is installed here.
 */
package com.iflytek.speech;

public class RecognizerResult {
    private final String result;

    public RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
