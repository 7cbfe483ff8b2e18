/*
 * Runs an Android looper thread that owns a JmDNS instance bound to the device's hotspot or Wi-Fi
 * address, attaches listeners for the service types held in two shared lists, and runs service add
 * and remove notifications on that thread. run() prepares the looper, publishes the static
 * handler, takes a multicast lock and starts JmDNS, then blocks in Looper.loop() until stopPolling
 * posts a quit, after which it releases the lock and closes JmDNS on the same thread.
 * Registration, restart and notify methods post their work through the static handler;
 * registration runs directly instead when the handler is null. The JmDNS instance is stored in
 * ListenItem.ListenList.remote and is changed under the listener lists' monitors. The collect
 * methods turn entries of ListenService.registry whose type matches a list into ParcelService
 * objects.
 */
package com.evlerio.mdnssd.listener;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.ServiceInfo;
import com.evlerio.airkan.common.aidl.ParcelService;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MdnsPollingThread extends Thread {

    /**
     * Static, so the static notify methods can reach it; it is null until run() creates it and
     * after reset(), which is why most posting methods check it first.
     */
    private static Handler handler = null;
    /**
     * Static so that only one lock is created; acquireMulticastLock creates it only while this is
     * null, and releaseMulticastLock sets it back to null.
     */
    private static WifiManager.MulticastLock multicastLock = null;
    private ListenService listenService;
    private InetAddress localAddress = null;

    /**
     * running is true between looper setup and the end of Looper.loop(); registered and
     * registeredRc become true once at least one listener from ListenList or RemoteListenList is
     * attached, and closeJmdns clears them.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    private volatile AtomicBoolean registered = new AtomicBoolean(false);
    private volatile AtomicBoolean registeredRc = new AtomicBoolean(false);

    /**
     * Set to 24 in hotspot mode and to the raw DhcpInfo netmask int otherwise; it is only logged.
     */
    private int mask = 0;

    public MdnsPollingThread(ListenService ls) {
        listenService = ls;

    }

    /**
     * Clears the shared static state and flags so a new thread starts from scratch; it neither
     * quits the looper nor closes JmDNS, so it is meant for after the loop has ended.
     */
    public void reset() {
        ListenItem.ListenList.remote = null;
        localAddress = null;
        multicastLock = null;
        running.set(false);
        handler = null;
        registered.set(false);
        registeredRc.set(false);
    }

    private static final String TAG = "MDNSSDPOOLING";

    @Override
    public void run() {
        Logger.d(TAG, "Service pooling started.");

        // The looper must be prepared before the Handler is built, so that the handler binds to
        // this thread's message queue rather than failing.
        Looper.prepare();
        handler = new Handler();
        running.set(true);
        // The multicast lock is taken before JmDNS starts so that the Wi-Fi stack passes multicast
        // packets to it.
        acquireMulticastLock();
        startJmdns();
        // Blocks until the looper quits; every cleanup step below then runs on this thread, after
        // all queued tasks.
        Looper.loop();
        running.set(false);
        releaseMulticastLock();
        closeJmdns();

    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * to stop pooling.
     */
    public void stopPolling() {
        Logger.d(TAG, "to stop pooling thread.");
        if (handler != null) {
            // The quit is posted, not called directly, so tasks already queued run first and
            // quit() runs on the loop thread, where Looper.myLooper() returns this thread's
            // looper.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Looper loop = Looper.myLooper();
                    loop.quit();
                }
            });
        } else {
            Logger.warn(TAG, "handler is null.");
        }
    }

    /**
     * Calls WifiManager.isWifiApEnabled through reflection; any exception, including a missing
     * method, yields false, so startJmdns then takes the Wi-Fi path.
     */
    private static boolean isHotspotEnabled(Context context) {
        try {
            //获得WifiManager的实例
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            //获取WifiManager的isWifiApEnabled方法
            Method isWifiApEnabled = wifiManager.getClass()
                    .getMethod("isWifiApEnabled");
            //获取该方法的访问权
            isWifiApEnabled.setAccessible(true);
            //获取WifiManager的返回值
            return (Boolean)isWifiApEnabled.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks every network interface and keeps a non-loopback address whose text contains a dot, on
     * an interface whose display name contains wlan0, eth0 or ap0. A later match replaces an
     * earlier one, so the last qualifying address wins. Returns null when none qualifies or when
     * listing the interfaces throws SocketException.
     */
    public static InetAddress findLocalAddress() {
        InetAddress addressLocal = null;
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();

                Enumeration<InetAddress> addresses = network.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addressLocal2 = addresses.nextElement();
                    if (!addressLocal2.isLoopbackAddress()) {
                        if (!network.getDisplayName().contains("wlan0")
                                && !network.getDisplayName().contains("eth0")
                                && !network.getDisplayName().contains("ap0")) {
                        } else {
                            if (addressLocal2.toString().contains(".")) {
                                addressLocal = addressLocal2;
                            }
                        }
                    }

                    // Logs the address chosen so far, which may come from an earlier interface or
                    // still be null.
                    Logger.info(TAG, "Interface Name " + network.getDisplayName() + addressLocal);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return addressLocal;

    }

    /**
     * Picks the local address (from the interfaces in hotspot mode, from DHCP otherwise), creates
     * JmDNS on it if none exists, and attaches a listener for every entry of both lists. It
     * returns early when there is no WifiManager or Wi-Fi is off. Any exception is logged, and
     * remote may then stay null.
     */
    private void startJmdns() {
        Logger.d(TAG, "acquire wifi lock success");

        try {
            WifiManager wifiMgr = (WifiManager) listenService
                    .getSystemService(android.content.Context.WIFI_SERVICE);

            if (wifiMgr == null) {
                Logger.warn(TAG, "wifi manager is not ready, ignore");
                return;
            }
            if (isHotspotEnabled(listenService)) {
                // in hotspot mode, take the address from the network interfaces
                localAddress = findLocalAddress();
                mask = 24;

            } else {
                if (WifiManager.WIFI_STATE_ENABLED != wifiMgr.getWifiState()) {
                    Logger.warn(TAG, "wifi not enabled, ignore");
                    return;
                }
                DhcpInfo dhcp = wifiMgr.getDhcpInfo();
                // DhcpInfo.ipAddress keeps the first octet in the low byte, so intToBytes puts the
                // low byte first to get network order.
                byte[] inetAddress = MdnsPollingThread.intToBytes(dhcp.ipAddress);
                mask = dhcp.netmask;
                localAddress = InetAddress.getByAddress(inetAddress);

            }
            Logger.info(TAG, "IP: " + localAddress + " mask " + mask);

            // Only creates JmDNS when none is stored, so a second start without closeJmdns keeps
            // the existing instance and its listeners.
            if (ListenItem.ListenList.remote == null) {

                // Holding the list's monitor while creating and attaching keeps
                // doRegisterMdnsTypes from changing the list or seeing a half-set-up instance.
                synchronized (ListenItem.ListenList.listeners) {
                    Logger.d(TAG, "to call jmdns create");

                    ListenItem.ListenList.remote = JmDNS.create(localAddress, "ListenAirkan");

                    Logger.d(TAG, "jmdns created");

                    for (ListenItem li : ListenItem.ListenList.listeners) {
                        if (li.listener == null) {
                            li.listener = new MdnsServiceListener();
                        }
                        ListenItem.ListenList.remote.addServiceListener(li.name, li.listener);
                        // Set inside the loop, so with an empty list the flag stays false and a
                        // later registerMdnsTypes call can still attach types.
                        registered.set(true);
                        Logger.info(TAG, "add listener:" + li.name);
                    }

                }
                // Types from RemoteListenList are attached to the same JmDNS instance as
                // ListenList's.
                synchronized (ListenItem.RemoteListenList.listeners) {
                    for (ListenItem li : ListenItem.RemoteListenList.listeners) {
                        if (li.listener == null) {
                            li.listener = new MdnsServiceListener();
                        }
                        ListenItem.ListenList.remote.addServiceListener(li.name, li.listener);
                        registeredRc.set(true);
                        Logger.info(TAG, "add listener:" + li.name);
                    }
                }
            } else {
                Logger.info(TAG, "listener already there");
            }
        } catch (Exception e) {
            Logger.errorThrown(TAG, "JmDNS error: ", e);
        }

    }

    /**
     * Splits an int into four bytes, low byte first; the & 255 drops the sign bits that >> spreads
     * in. Example: 0x0A01A8C0 gives {0xC0, 0xA8, 0x01, 0x0A}, that is 192.168.1.10.
     */
    public static byte[] intToBytes(int values) {
        byte[] b = new byte[4];
        b[3] = (byte)(values >> 24 & 255);
        b[2] = (byte)(values >> 16 & 255);
        b[1] = (byte)(values >> 8 & 255);
        b[0] = (byte)(values & 255);
        return b;
    }

    /**
     * Posts the registration to the loop thread when the handler exists; before run() sets it, the
     * call runs on the caller's thread.
     */
    void registerMdnsTypes(final List<String> types) {

        Logger.d(TAG, "to add listener.");

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doRegisterMdnsTypes(types);
                }
            });
        } else {
            Logger.warn(TAG, "handler is null, call directly.");
            doRegisterMdnsTypes(types);
        }
    }

    /**
     * add listener.
     */
    private void doRegisterMdnsTypes(List<String> types) {
        // Once any listener is attached, the whole call is skipped, including its new type names,
        // until closeJmdns clears the flag.
        if (registered.get()) {
            Logger.warn(TAG, "already registered");
            return;
        }

        synchronized (ListenItem.ListenList.listeners) {

            for (String name : types) {
                Logger.d(TAG, "type:" + name);

                ListenItem.ListenList.addListener(name);
            }

            // With no JmDNS yet, the names stay in the list and startJmdns attaches them when it
            // creates the instance.
            if (ListenItem.ListenList.remote == null) {
                Logger.warn(TAG, "jmdns is not ready");
                return;
            }

            for (ListenItem li : ListenItem.ListenList.listeners) {
                if (li.listener == null) {
                    // A listener object is created only where none exists; closeJmdns nulls them,
                    // so each start gets fresh objects.
                    li.listener = new MdnsServiceListener();
                }
                ListenItem.ListenList.remote.addServiceListener(li.name, li.listener);
                registered.set(true);
                Logger.info(TAG, "add listener:" + li.name);
            }

        }
    }

    /**
     * Does for RemoteListenList what registerMdnsTypes does for ListenList, with the same
     * direct-call fallback.
     */
    void registerRcTypes(final List<String> types) {

        Logger.d(TAG, "to add listener.");

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doRegisterRcTypes(types);
                }
            });
        } else {
            Logger.warn(TAG, "handler is null, call directly.");
            doRegisterRcTypes(types);
        }
    }

    private void doRegisterRcTypes(List<String> types) {
        // Guarded by registeredRc, which is separate from registered, so each list registers on
        // its own.
        if (registeredRc.get()) {
            Logger.warn(TAG, "already registered");
            return;
        }

        synchronized (ListenItem.RemoteListenList.listeners) {

            for (String name : types) {
                Logger.d(TAG, "type:" + name);

                ListenItem.RemoteListenList.addListener(name);
            }

            if (ListenItem.ListenList.remote == null) {
                Logger.warn(TAG, "jmdns is not ready");
                return;
            }

            for (ListenItem li : ListenItem.RemoteListenList.listeners) {
                if (li.listener == null) {
                    li.listener = new MdnsServiceListener();
                }
                ListenItem.ListenList.remote.addServiceListener(li.name, li.listener);
                registeredRc.set(true);
                Logger.info(TAG, "add listener:" + li.name);
            }
        }
    }

    /**
     * Close jmdns listener object. which can remove from jmdns and clear the
     * connections.
     */
    private void closeJmdns() {

        // Detaches each stored listener, nulls it and clears both flags, then closes JmDNS and
        // clears remote, so the next startJmdns builds everything again.
        if (ListenItem.ListenList.remote != null) {

            synchronized (ListenItem.ListenList.listeners) {
                for (ListenItem li : ListenItem.ListenList.listeners) {
                    if (li.listener != null) {
                        ListenItem.ListenList.remote.removeServiceListener(li.name, li.listener);
                        // must nullify, then add later will not enter.

                        li.listener = null;
                    }
                    // Cleared for each entry, so after the loop the flag is false whenever the
                    // list has entries.
                    registered.set(false);
                    Logger.info(TAG, "remove listener:" + li.name);
                }
            }

            synchronized (ListenItem.RemoteListenList.listeners) {
                for (ListenItem li : ListenItem.RemoteListenList.listeners) {
                    if (li.listener != null) {
                        ListenItem.ListenList.remote.removeServiceListener(li.name, li.listener);
                        // must nullify, then add later will not enter.

                        li.listener = null;
                    }
                    registeredRc.set(false);
                    Logger.info(TAG, "remove listener:" + li.name);
                }
            }

            ((JmDNSImpl) ListenItem.ListenList.remote).close();

            // Clearing the shared reference is what lets startJmdns and the registration methods
            // see JmDNS as not ready.
            ListenItem.ListenList.remote = null;

            Logger.d(TAG, "mdns listener closed");
        } else {
            Logger.info(TAG, "jmdns not available");
        }

    }

    /**
     * Closes and recreates JmDNS on the loop thread, so the local address is read again; with no
     * handler nothing happens.
     */
    public void restartJmdns() {

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    closeJmdns();
                    startJmdns();
                }
            });
        } else {
            Logger.warn(TAG, "handler is null. ignore");
        }
    }

    /**
     * Adds to list a ParcelService for each registry entry whose host field equals, ignoring case,
     * the name of an entry in ListenList; others are skipped. The addresses array is cloned, so
     * later changes to the list item do not reach the registry entry.
     */
    public void collectMdnsServices(List<ParcelService> list) {
        for (ServiceInfo info : ListenService.registry.getServices()) {
            boolean exist = false;

            String btnKey = info.host;
            for (ListenItem rlt : ListenItem.ListenList.listeners) {
                // The scan does not stop at the first match; once exist is true it stays true.
                exist = btnKey.equalsIgnoreCase(rlt.name) ? true : exist;
            }
            if (!exist) {
                Logger.d(TAG, "airkan not care type " + btnKey);
                continue;
            }
            ParcelService item = new ParcelService();
            item.name = info.name;
            item.id = info.host;
            item.port = info.port;
            if (info.addresses != null) {
                item.urls = info.addresses.clone();
            }
            item.type = info.type;
            list.add(item);
        }
    }

    /**
     * Same filtering as collectMdnsServices, but against RemoteListenList.
     */
    public void collectRcServices(List<ParcelService> list) {
        for (ServiceInfo info : ListenService.registry.getServices()) {
            boolean exist = false;

            String btnKey = info.host;
            for (ListenItem rlt : ListenItem.RemoteListenList.listeners) {
                exist = btnKey.equalsIgnoreCase(rlt.name) ? true : exist;
            }
            if (!exist) {
                Logger.d(TAG, "rc not care type " + btnKey);
                continue;
            }
            ParcelService item = new ParcelService();
            item.name = info.name;
            item.id = info.host;
            item.port = info.port;
            if (info.addresses != null) {
                item.urls = info.addresses.clone();
            }
            item.type = info.type;
            list.add(item);
        }
    }

    /**
     * Posts an empty task; post() returns at once without waiting for it to run.
     */
    public void syncHandler() {

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // nothing to do, just want to sync.

                }
            });
        } else {
            Logger.warn(TAG, "handler is null. direct call instead");
        }
    }

    /**
     * On the loop thread, resolves the service through JmDNS by type (ps.id) and name, then fills
     * port, host addresses and the TXT bytes into a new item. Needs handler set by run(). Logs and
     * returns when JmDNS is absent or the lookup finds nothing.
     */
    public static void notifyServiceAdded(final ParcelService ps) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ListenItem.ListenList.remote == null) {
                    Logger.error(TAG, "sJmdns is null, it's error!");
                    return;
                }

                ParcelService item = new ParcelService();
                item.id = ps.id;
                item.name = ps.name;

                javax.jmdns.ServiceInfo info = ((JmDNSImpl) ListenItem.ListenList.remote).getServiceInfo(item.id,
                        item.name);
                if (info == null) {
                    Logger.warn(TAG, "service info is null");
                    return;
                }
                item.port = info.getPort();
                item.urls = info.getHostAddresses();
                for (int i = 0; i < item.urls.length; ++i) {
                    Logger.d(TAG, "ips:" + item.urls[i]);
                }

                // The TXT record bytes are decoded with the platform default charset and stored in
                // the type field.
                item.type = new String(info.getTextBytes());

                Logger.info(TAG, "SERVICE ADD: name[" + item.name + "] type[" + item.id + "] ip["
                        + item.getLastUrl() + "] port["
                        + item.port + "] text[" + item.type + "]");

                // toggleService returns true when the service was already in the active list;
                // clients are informed in both cases.
                if (ListenService.registry.toggleService(item)) {
                    Logger.d(TAG, "already exist");
                }

                Logger.d(TAG, "to inform client on add");

                CallbackList.informResolved(item);

            }
        });

    }

    public static void notifyServiceRemoved(final ParcelService ps) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ParcelService item = new ParcelService();
                    item.id = ps.id;
                    item.name = ps.name;

                    javax.jmdns.ServiceInfo info = ((JmDNSImpl) ListenItem.ListenList.remote).getServiceInfo(item.id,
                            item.name);
                    if (info != null) {
                        item.port = info.getPort();
                        item.urls = info.getHostAddresses();
                        Logger.info(TAG, "SERVICE REMOVE: name[" + item.name + "] type["
                                + item.id + "] ip["
                                + item.getLastUrl() + "] port["
                                + item.port + "]");
                        ListenService.registry.removeService(item);
                    } else {
                        Logger.info(TAG, "SERVICE REMOVE: name[" + ps.name + "] type[" + ps.id
                                + "]");
                        ListenService.registry.removeService(ps.name, ps.id);
                        item.urls = new String[1];
                        item.urls[0] = "0.0.0.0";
                        item.port = 0;
                    }

                    Logger.d(TAG, "to inform client on remove");

                    CallbackList.informRemoved(item);

                } catch (Exception e) {
                    Logger.error(TAG, "inform phone service remove error." + e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The lock is created and acquired only while the static field is null, so repeated calls
     * acquire it once and one release balances it.
     */
    void acquireMulticastLock() {
        WifiManager wifiMgr = (WifiManager) listenService
                .getSystemService(android.content.Context.WIFI_SERVICE);

        if (multicastLock == null) {
            multicastLock = wifiMgr.createMulticastLock("mylockmdnssdlistener");
            multicastLock.setReferenceCounted(true);

            Logger.d(TAG, "To acquire wifi mLock");
            multicastLock.acquire();
            Logger.d(TAG, "acquire wifi mLock success");
        }
    }

    void releaseMulticastLock() {
        if (multicastLock != null) {
            // isHeld() is checked first because release() on a lock that is not held throws.
            if (multicastLock.isHeld()) {
                Logger.d(TAG, "mlocking, release");
                multicastLock.release();
            }
            multicastLock = null;
        } else {
            Logger.d(TAG, "mlock already unlocked");
        }
    }

    /**
     * Like notifyServiceAdded, but takes port, addresses and text from ps itself with no JmDNS
     * lookup; item.urls refers to ps.urls rather than a copy.
     */
    public static void notifyWebServiceAdded(final ParcelService ps) {
        handler.post(new Runnable() {

            @Override
            public void run() {

                ParcelService item = new ParcelService();
                item.id = ps.id;
                item.name = ps.name;

                item.port = ps.port;
                item.urls = ps.urls;
                for (int i = 0; i < item.urls.length; ++i) {
                    Logger.d(TAG, "ips:" + item.urls[i]);
                }

                item.type = new String(ps.type);

                Logger.info(TAG, "SERVICE ADD web: name[" + item.name + "] type[" + item.id + "] ip[" +
                        item.getLastUrl() + "] port[" + item.port + "] text[" + item.type + "]");

                if (ListenService.registry.toggleService(item)) {
                    Logger.d(TAG, "already exist");
                }

                Logger.d(TAG, "to inform client on add from web");

                CallbackList.informResolved(item);
            }
        });
    }

    /**
     * Removes by name and type and passes ps itself to the clients, unlike notifyServiceRemoved,
     * which builds a new item.
     */
    public static void notifyWebServiceRemoved(final ParcelService ps) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.info(TAG, "SERVICE REMOVE web: name[" + ps.name + "] type[" + ps.id +
                        "]");
                ListenService.registry.removeService(ps.name, ps.id);

                Logger.d(TAG, "to inform client on remove from web");
                CallbackList.informRemoved(ps);
            }
        });
    }

}
