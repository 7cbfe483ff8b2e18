package com.evlerio.remotecontroller.phone;

import org.robolectric.util.ReflectionHelpers;

/** Waits until the service's client thread has prepared its looper (its handler is set in run()). */
public final class ClientThreads {

    public static void awaitLooper(RCClientService service) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Object thread = ReflectionHelpers.getField(service, "clientThread");
            if (thread != null && ReflectionHelpers.getField(thread, "handler") != null) return;
            Thread.sleep(25);
        }
    }
}
