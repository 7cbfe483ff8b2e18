/*
 * Holds a service type name with an optional jmDNS listener, plus two static registries of such
 * items. Both registries add a name only if no item with that name exists ignoring case, returning
 * 0 when added and 1 when it is already present. Both lock on ListenList.listeners. When
 * ListenList.remote is set, clearing empties the jmDNS cache, unregisters every item that has a
 * listener and then empties the list.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Logger;
import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

import java.util.ArrayList;
import java.util.List;

public class ListenItem {

    /**
     * This is the service type string that is passed to removeServiceListener when the registry is
     * cleared.
     */
    public String name;
    /**
     * The field stays null until a listener is attached, and clearListeners skips items whose
     * listener is null.
     */
    public MdnsServiceListener listener = null;

    public static class RemoteListenList {
        static public List<ListenItem> listeners = new ArrayList<ListenItem>();

        static public int addListener(String name) {
            // shares the lock of ListenList
            synchronized (ListenList.listeners) {
                for (ListenItem li : listeners) {
                    if (name.equalsIgnoreCase(li.name)) {
                        Logger.warn("ListenListRC", "already exist:" + name);
                        return 1;
                    }
                }
                ListenItem li = new ListenItem();
                li.name = name;
                li.listener = null;
                // New items always start with a null listener, so adding a name registers nothing
                // with jmDNS.
                listeners.add(li);
            }
            Logger.debug("ListenListRC", "added:" + name);
            return 0;
        }

        static public void clearListeners() {
            // The cast below requires remote to be a JmDNSImpl; any other JmDNS implementation
            // throws ClassCastException here.
            if (ListenList.remote != null) {
                ((JmDNSImpl) ListenList.remote).getCache().clear();

                synchronized (ListenList.listeners) {
                    for (ListenItem li : listeners) {
                        if (li.listener != null) {
                            ListenList.remote.removeServiceListener(li.name, li.listener);
                            Logger.debug("ListenListRC", "listener removed:" + li.name);
                        }
                    }
                }
            }
            // The list is emptied even when remote is null, so names are dropped without any jmDNS
            // call.
            listeners.clear();
        }
    }

    public static class ListenList {
        /**
         * This one JmDNS instance is the one that both registries unregister from; while it is
         * null, clearing only empties the lists.
         */
        static public JmDNS remote = null;
        static public List<ListenItem> listeners = new ArrayList<ListenItem>();

        static public int addListener(String name) {
            synchronized (listeners) {
                for (ListenItem li : listeners) {
                    if (name.equalsIgnoreCase(li.name)) {
                        Logger.warn(ListenList.class.getSimpleName(), "already exist:" + name);
                        return 1;
                    }
                }
                ListenItem li = new ListenItem();
                li.name = name;
                li.listener = null;
                listeners.add(li);
            }
            Logger.debug(ListenList.class.getSimpleName(), "added:" + name);
            return 0;
        }

        static public void clearListeners() {
            if (remote != null) {
                ((JmDNSImpl) remote).getCache().clear();

                synchronized (listeners) {
                    for (ListenItem li : listeners) {
                        if (li.listener != null) {
                            remote.removeServiceListener(li.name, li.listener);
                            Logger.debug(ListenList.class.getSimpleName(), "listener removed:" + li.name);
                        }
                    }
                }
            }
            // As in RemoteListenList, the list is emptied whether or not any listener was
            // unregistered.
            listeners.clear();
        }
    }

}
