/*
 * Stand-in for the iFlytek SpeechApi (com.iflytek.speech), a speech SDK no registry serves:
 * only the members the app calls; no speech engine is installed here.
 */
package com.iflytek.speech;

public interface InitListener {
    void onInit(ISpeechModule module, int code);
}
