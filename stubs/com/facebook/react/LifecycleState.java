/* Stand-in for React Native (an AAR with native code, not usable here): only what AppStoreApiManager
 * calls. No JavaScript runs; the context is "created" at once, so the store starts as far as the
 * app code goes. */
package com.facebook.react;

public enum LifecycleState {
    BEFORE_CREATE, BEFORE_RESUME, RESUMED
}
