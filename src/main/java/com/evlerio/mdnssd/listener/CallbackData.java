/*
 * Pairs one app name with one remote callback and the service types that app asked for, so that a
 * lookup by type returns that app's callback or null.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Logger;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.ArrayList;
import java.util.List;

class CallbackData {
    private String appName = "airkan";
    private IServiceDNSCallback callback = null;
    private List<String> names = null;

    public CallbackData(String app, IServiceDNSCallback cb, List<String> list) {
        appName = app;
        callback = cb;

        Logger.debug("CallbackData", "list size:" + list.size());

        // The list is copied, so later changes to the caller's list do not change what this entry
        // matches. The list must not be null, because the log line above already calls size() on
        // it.
        names = new ArrayList<String>(list);

        Logger.debug("CallbackData", "new list size:" + names.size());
    }

    /**
     * Types are compared ignoring case, so "_HTTP._tcp.local." matches a stored
     * "_http._tcp.local.". If the stored list is empty, nothing matches and the method returns
     * null.
     */
    public IServiceDNSCallback findCallback(String type) {
        for (String name : names) {
            if (name.equalsIgnoreCase(type)) {
                Logger.debug("CallbackData", type + " callback found for " + appName);
                return callback;
            }
        }

        Logger.debug("CallbackData", type + " callback not found for " + appName);
        return null;
    }

    public String getAppName() {
        return appName;
    }
}
