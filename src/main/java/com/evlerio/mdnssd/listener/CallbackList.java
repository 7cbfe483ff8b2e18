/*
 * Keeps a process-wide registry of CallbackData and sends service events to every entry whose type
 * list matches the event's id. Registering replaces any earlier entry whose app name is equal
 * ignoring case. Each notification loop drops entries whose remote process has died. Registering,
 * removing and both notification methods synchronize on the list itself.
 */
package com.evlerio.mdnssd.listener;

import android.os.DeadObjectException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.ArrayList;
import java.util.List;

class CallbackList {
    private static List<CallbackData> callbacks = new ArrayList<CallbackData>();

    public static boolean addCallback(CallbackData data) {
        synchronized (callbacks) {
            // The loop runs backwards so that remove(i) shifts only indices that have already been
            // checked.
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                CallbackData d = callbacks.get(i);
                if (data.getAppName().equalsIgnoreCase(d.getAppName())) {
                    callbacks.remove(i);
                }
            }
            // The old entries are removed before the add, so each app name, ignoring case, has at
            // most one entry and the newest registration wins.
            callbacks.add(data);
        }
        // The method returns true in every case, so callers cannot tell a new app from a replaced
        // one.
        return true;
    }

    static public void clearCallbacks() {
        callbacks.clear();
    }

    public static boolean removeCallback(String appname) {
        synchronized (callbacks) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (appname.equalsIgnoreCase(callbacks.get(i).getAppName())) {
                    callbacks.remove(i);
                }
            }
        }
        return true;
    }

    public static void informResolved(ParcelService service) {
        synchronized (callbacks) {
            // The loop runs backwards because a dead entry is removed at index i during the loop,
            // and that must not skip the entry checked next.
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                CallbackData data = callbacks.get(i);
                // service.id holds the service type taken from the jmDNS event, which is matched
                // against the app's list of types.
                IServiceDNSCallback c = data.findCallback(service.id);
                if (c == null) {
                    Logger.debug("CallbackList", "app: " + data.getAppName() + " not care type:" + service.id);
                } else {
                    try {
                        c.onServiceAdded(service);
                        Logger.debug("CallbackList", "Inform " + data.getAppName() + " service resolve success.");
                    } catch (DeadObjectException e) {
                        // A DeadObjectException means the client's process is gone, so its entry
                        // is dropped. Any other exception, handled below, is only logged and the
                        // entry stays registered.
                        callbacks.remove(i);
                        Logger.error("CallbackList", "callback of " + data.getAppName() + " is not available");
                    } catch (Exception e) {
                        Logger.error("CallbackList", "inform " + data.getAppName() + " service resolve error." + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void informRemoved(ParcelService service) {
        synchronized (callbacks) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                CallbackData data = callbacks.get(i);
                IServiceDNSCallback c = data.findCallback(service.id);
                if (c == null) {
                    Logger.debug("CallbackList", "app: " + data.getAppName() + " not care type:" + service.id);
                } else {
                    try {
                        // Clients learn of a removal through onServiceUpdated; the callback
                        // interface gets no separate removal call here.
                        c.onServiceUpdated(service);
                        Logger.debug("CallbackList", "Inform " + data.getAppName() + " service remove success.");
                    } catch (DeadObjectException e) {
                        callbacks.remove(i);
                        Logger.error("CallbackList", "callback of " + data.getAppName() + " is not available");
                    } catch (Exception e) {
                        Logger.error("CallbackList", "inform " + data.getAppName() + " service remove error." + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
