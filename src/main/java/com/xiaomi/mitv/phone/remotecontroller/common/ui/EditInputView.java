package com.xiaomi.mitv.phone.remotecontroller.common.ui;

/**
 * The remote text input's edit view; its listeners learn whether it switched to speech input.
 */
public class EditInputView {

    public interface IMEStatusListener {
        void onStatusChanged(boolean isSpeech);
    }
}
