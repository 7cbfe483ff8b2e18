/*
 * Stand-in for the iFlytek SpeechApi (com.iflytek.speech), a speech SDK no registry serves:
 * only the members the app calls; no speech engine is installed here.
 */
package com.iflytek.speech;

import android.os.RemoteException;

public interface RecognizerListener {
    void onBeginOfSpeech() throws RemoteException;

    void onEndOfSpeech() throws RemoteException;

    void onError(int code) throws RemoteException;

    void onResult(RecognizerResult result, boolean isLast) throws RemoteException;

    void onVolumeChanged(int volume) throws RemoteException;

    abstract class Stub implements RecognizerListener {
    }
}
