/*
 * Runs UPnP control point work on the handler's looper thread: stop posts a task that stops the
 * control point and quits the looper, and refresh posts a restart followed by a root-device
 * search. Both read handler under the object's lock and only log a warning when it is null.
 */
package com.evlerio.mdnssd.listener.airkan;

import android.os.Handler;
import android.util.Log;

import org.cybergarage.upnp.ControlPoint;

public class UpnpSearcher {
    private String tag;
    private Handler handler;
    private ControlPoint controlPoint;

    public void stop() {
        Log.i(tag, "==>Stop");
        synchronized (this) {
            if (handler == null) {
                Log.w(tag, "mHandler is null");
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        controlPoint.stop();
                        synchronized (this) {
                            handler.getLooper().quit();
                            handler = null;
                        }
                    }
                });
            }
            return;
        }
    }

    public void refresh() {
        Log.i(tag, "==>Refresh");
        synchronized (this) {
            if (handler == null) {
                Log.w(tag, "mHandler is null");
                return;
            }
            handler.post(new Runnable() {
                public void run() {
                    try {
                        controlPoint.stop();
                        controlPoint.start();
                        controlPoint.search("upnp:rootdevice");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the restart or the search quits the looper and clears
                        // handler, after which stop and refresh only log.
                        handler.getLooper().quit();
                        handler = null;
                    }
                }
            });
        }
    }
}
