/* Stand-in for Fresco (an AAR with native code, not usable here): only shutDown, which the store calls. */
package com.facebook.drawee.backends.pipeline;

public class Fresco {
    public static void shutDown() {
    }
}
