/*
 * Stand-in for the iFlytek SpeechApi (com.iflytek.speech), a speech SDK no registry serves:
 * only the members the app calls; no speech engine is installed here.
 */
package com.iflytek.speech;

import android.content.Context;

/** No speech engine is installed: the list of engines is empty. */
public class SpeechUtility {
    private static final SpeechUtility INSTANCE = new SpeechUtility();

    public static SpeechUtility getUtility(Context context) {
        return INSTANCE;
    }

    public String[] queryAvailableEngines() {
        return new String[0];
    }

    public String getComponentUrl() {
        return "http://open.voicecloud.cn/";
    }
}
