/*
 * Declares start, stop and screen-size notifications, the last carrying width and height.
 */
package com.evlerio.phone.remotecontroller.callback;

public interface ScreenCallback {
	public void onStarted();
	public void onStopped();
	public void onScreenSizeChanged(int screenWidth, int screenHeight);
}
