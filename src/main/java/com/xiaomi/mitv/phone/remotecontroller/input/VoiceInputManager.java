package com.xiaomi.mitv.phone.remotecontroller.input;

import android.content.Context;

/**
 * The input popup of screens with a voice button: the same text field, confirmed
 * from the keyboard's done key alone (the voice itself goes through VoiceManager).
 */
public class VoiceInputManager extends RcInputManager {

    public VoiceInputManager(Context context) {
        super(context);
        root.removeView(confirmButton);
    }
}
