/* Stand-in for React Native (an AAR with native code, not usable here): the back-button hook a
 * host activity of a React view implements. */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
