/*
 * Runs a dedicated looper thread that owns one JmDNS instance and performs every JmDNS operation
 * on that thread. Public methods post runnables to the thread's handler, so creation, restart,
 * registration, removal and subscription run one at a time in the order they were queued. run()
 * takes a multicast lock, creates the handler, queues creation and then loops until stopJmDns
 * quits the looper; after that it closes JmDNS and releases the lock. Browse events from JmDNS
 * reach the inner listener, are posted back to the same thread, resolved into port, addresses and
 * text, and passed to the DiscoverController. Two nested resolvers choose the local IPv4 address
 * that the instance binds to.
 */
package com.xiaomi.milink.discover.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlerio.airkan.common.ServiceInfo;
import com.xiaomi.milink.udt.config.UdtAddressHelper;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;
import javax.jmdns.impl.HostInfo;
import javax.jmdns.impl.JmDNSImpl;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

import mitv.network.ethernet.EthernetManager;

public class JmDnsThread extends Thread
{
    /**
     * Set true just before the looper starts and false once it returns, so it is true only while
     * posted work can run; other threads read it through isRunning.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    // 同步对象
    private byte[] lock = new byte[0];
    // WIFI多播锁
    private WifiManager.MulticastLock multicastLock = null;
    // JmDNS的回调侦听器
    private JmDnsServiceListener jmDnsListener = new JmDnsServiceListener();
    // 本地IP地址
    private InetAddress localAddress = null;
    // 发送JmDNS操作Handler，所有和JMDNS相关的操作在当前线程中进行以避免线程竞争
    private Handler handler = null;
    // JmDNS服务实例
    private JmDNS jmDns = null;
    // 上下文
    private final Context context;
    /**
     * Receives each resolved service and each removal found by the browse listener, and is called
     * only from inside runnables posted to the looper thread.
     */
    private final DiscoverController discoverListener;
    // 是否启用支持有线网络的地址获取方式
    private final boolean useNewAddressResolver;

    // 创建Jmdns线程
    public JmDnsThread(Context ctx, DiscoverController listener)
    {
        this.context = ctx;
        this.discoverListener = listener;
        // Read once at construction; it selects the resolver for both createJmDns and
        // isAddressConsistent, and only the resolver chosen when this is true has an Ethernet DHCP
        // branch.
        useNewAddressResolver = UdtAddressHelper.isEthernetSupported();
    }

    public void run()
    {
        Log.i("UDTJmDNSThread", "JmDNS thread started");

        // The multicast lock is taken before the looper starts and released only after it exits,
        // so it covers the whole life of every JmDNS instance this thread creates.
        acquireWifiLock();
        // 初始化之，创建一个Looper
        Looper.prepare();

        // 创建一个Hanlder
        handler = new Handler();

        // Only queues createJmDns, so the instance is built on this thread once Looper.loop begins
        // dispatching.
        startJmDns();

        running.set(true);
        // Blocks until the quit posted by stopJmDns runs.
        Looper.loop();// 循环发送消息，进行实际的JMDNS操作
        running.set(false);

        // Cleanup runs on this thread after the loop ends, so no posted runnable can be using
        // jmDns at the same time.
        closeJmDns();
        // Released only after closeJmDns has unregistered the services, so multicast stays enabled
        // while they are withdrawn.
        releaseWifiLock();
        Log.i("UDTJmDNSThread", "JmDNS thread stopped");
    }

    public boolean isRunning()
    {
        return running.get();
    }

    public void startJmDns()
    {
        // handler is assigned only inside run(), so before the thread has started this call only
        // logs; every public method below repeats the same check.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    createJmDns();
                }
            });
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, start JmDNS service failed!");
        }
    }

    public void restartJmDns()
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Closing first is required because createJmDns does nothing while jmDns is
                    // non-null. Services and subscriptions from the old instance are not re-added
                    // to the new one; callers must register and subscribe again.
                    closeJmDns();
                    createJmDns();
                }
            });
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, reset JmDNS service failed!");
        }
    }

    public void stopJmDns()
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Runs on the looper thread, so myLooper() returns this thread's looper;
                    // quitting it lets run() return from loop and close JmDNS.
                    Looper.myLooper().quit();
                }
            });
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, close JmDNS service failed!");
        }
    }

    public int registerService(final ServiceInfo service)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // service is captured by reference, so changes the caller makes before the
                    // runnable runs are seen here, and doRegisterService's rewrite of the name is
                    // visible to the caller.
                    doRegisterService(service);
                }
            });
            // 0 means only that the work was queued; the runnable discards the result of
            // doRegisterService, so a failed registration shows only in the log.
            return 0;
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, regist service failed!");
            return -1;
        }
    }

    public int unregisterService(final ServiceInfo service)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    doRemoveService(service);
                }
            });
            // As with registration, 0 reports queuing, not removal.
            return 0;
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, remove service failed!");
            return -1;
        }
    }

    public int registerSubscribedService(final String type)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The type string reaches JmDNS unchanged when the runnable runs; if JmDNS
                    // does not exist yet, the subscription is dropped with a log.
                    addSubscription(type);
                }
            });
            return 0;
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, regist subscribed service failed!");
            return -1;
        }
    }

    public int removeSubscribedService(final String type)
    {
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeSubscription(type);
                }
            });
            return 0;
        }
        else
        {
            Log.e("UDTJmDNSThread", "Handler not available, remove subscribed service failed!");
            return -1;
        }
    }

    public boolean isAddressConsistent()
    {
        // Called on caller threads, so it takes the lock that also guards createJmDns and
        // closeJmDns. It resolves the local address again, overwriting localAddress, and compares
        // it with the address JmDNS is bound to.
        synchronized (lock)
        {
            if ((jmDns != null) && (!((JmDNSImpl) jmDns).isClosed()))
            {
                int[] netmask = new int[1];
                if (useNewAddressResolver) {
                    // Uses the same resolver as createJmDns, so both sides of the comparison are
                    // found the same way.
                    localAddress = WifiEthernetAddressResolver.resolveWifiOrEthernetAddress(context, netmask);
                } else {
                    localAddress = NetworkAddressResolver.resolveNetworkAddress(context, netmask);
                }
                if (localAddress == null)
                {
                    Log.e("UDTJmDNSThread", "Local address is null");
                    // An address that cannot be resolved is reported as consistent rather than as
                    // a mismatch.
                    return true;
                }
                else
                {
                    Log.d("UDTJmDNSThread", "Local address: " + localAddress);
                }

                HostInfo hostInfo =  ((JmDNSImpl)jmDns).getLocalHost();
                if (hostInfo == null)
                {
                    Log.d("UDTJmDNSThread", "HostInfo is null");
                    return false;
                }

                InetAddress address = hostInfo.getInetAddress();
                if (address == null)
                {
                    Log.d("UDTJmDNSThread", "JmDNS address is null");
                    return false;
                }
                else
                {
                    Log.d("UDTJmDNSThread", "JmDNS address:" + address);
                }

                return localAddress.equals(address);
            }
            Log.d("UDTJmDNSThread", "JmDNS not alive");
            // A missing or closed instance counts as inconsistent.
            return false;
        }
    }

    // 创建jmdns实例，如果已经存在，则什么都不做
    private void createJmDns()
    {
        synchronized (lock)
        {
            // Does nothing if an instance already exists, so an old instance must be closed before
            // a new one can be built.
            if (jmDns == null)
            {
                int[] netmask = new int[1];
                if (useNewAddressResolver) {
                    localAddress = WifiEthernetAddressResolver.resolveWifiOrEthernetAddress(context, netmask);
                } else {
                    localAddress = NetworkAddressResolver.resolveNetworkAddress(context, netmask);
                }
                // If no address resolves, jmDns stays null and every later operation logs that
                // JmDNS is not available until a restart succeeds.
                if (localAddress != null)
                {
                    Log.i("UDTJmDNSThread", "IP: " + localAddress + " NetMask: " + String.format("%08x", netmask[0]));
                    // The cast keeps only the low 32 bits of the millisecond clock, so the decimal
                    // suffix may carry a minus sign.
                    String name = "milink" + Integer.toString((int) System.currentTimeMillis());

                    try
                    {
                        jmDns = JmDNS.create(localAddress, name);
                        Log.i("UDTJmDNSThread", "Create JmDNS success");
                    }
                    catch (Exception e)
                    {
                        // On failure jmDns stays null, which is the same state as an address that
                        // could not be resolved.
                        Log.e("UDTJmDNSThread", "Create JmDNS failed: " + e.toString());
                    }
                }
                else
                {
                    Log.e("UDTJmDNSThread", "Local address is null");
                }
            }
            else
            {
                Log.i("UDTJmDNSThread", "JmDNS already available");
            }
        }
    }

    // 关闭jmdns实例
    private void closeJmDns()
    {
        synchronized (lock)
        {
            if (jmDns != null)
            {
                // Unregistering and closing are caught separately, so an exception in the first
                // still lets close run.
                try
                {
                    // 告诉Jmdns服务端，服务离开网络
                    jmDns.unregisterAllServices();
                }
                catch (Exception e)
                {
                    Log.e("UDTJmDNSThread", "unregisterAllServices error:" + e.toString());
                }

                try
                {
                    // 调用jmmns是的close函数，停止侦听网络上消息
                    ((JmDNSImpl) jmDns).close();
                    Log.i("UDTJmDNSThread", "Close JmDNS success");
                }
                catch (Exception e)
                {
                    Log.e("UDTJmDNSThread", "Close JmDNS failed: " + e.toString());
                }

                // Cleared even when close threw, so the next createJmDns starts a new instance.
                jmDns = null;
            }
            else
            {
                Log.i("UDTJmDNSThread", "JmDNS not available");
            }
        }
    }

    /**
     * Runs on the looper thread. It returns 0 when the service is registered or already present,
     * and -1 when JmDNS is absent, the key is null or creation throws. service.host is used as the
     * JmDNS service type and service.type as its text record.
     */
    private int doRegisterService(final ServiceInfo service)
    {
        Log.d("UDTJmDNSThread", "To REGIST: " + service.name + "." + service.host + " port:" + service.port
                + " text:" + service.type);

        synchronized (lock)
        {
            if (jmDns == null)
            {
                Log.w("UDTJmDNSThread", "JmDNS not available");
                return -1;
            }
            else if (isServiceRegistered(service))
            {
                Log.i("UDTJmDNSThread", "Service already registered");
                return 0;
            }
            else
            {
                try
                {
                    // Dots and backslashes in the name become spaces, so "Living.Room" is
                    // registered as "Living Room". This rewrites the caller's object, and it
                    // happens after the duplicate check, which used the unchanged name.
                    service.name = service.name.replaceAll("\\.", " ");
                    service.name = service.name.replaceAll("\\\\", " ");
                    // The arguments are type, name, port, weight 0, priority 0, not persistent,
                    // and text.
                    javax.jmdns.ServiceInfo info = javax.jmdns.ServiceInfo.create(service.host, service.name, service.port,
                            0, 0, false, service.type);
                    if (info.getKey() != null)
                    {
                        Log.i("UDTJmDNSThread", "Service info key: " + info.getKey());
                        Log.d("UDTJmDNSThread", "REGIST SERVICE: " + service.name + "." + service.host);
                        jmDns.registerService(info);

                        Log.d("UDTJmDNSThread", "REGISTER DONE: " + service.name + "." + service.host + " port:"
                                + service.port + " text:" + service.type);
                    }
                    else
                    {
                        Log.w("UDTJmDNSThread", "Service info key is null");
                        return -1;
                    }
                }
                catch (Exception e)
                {
                    Log.e("UDTJmDNSThread", "Regist service error: " + e.toString());
                    return -1;
                }

                return 0;
            }
        }
    }

    /**
     * Runs on the looper thread. It matches the same way as isServiceRegistered and unregisters
     * every match, so a request for "TV" also removes "TV 2". It returns -1 only when JmDNS is
     * absent.
     */
    private int doRemoveService(final ServiceInfo service)
    {
        Log.d("UDTJmDNSThread", "To REMOVE: " + service.name + "." + service.host + " port:" + service.port
                + " text:" + service.type);

        synchronized (lock)
        {
            if (jmDns == null)
            {
                Log.w("UDTJmDNSThread", "JmDNS not available");
                return -1;
            }
            else
            {
                Collection<javax.jmdns.ServiceInfo> infos = ((JmDNSImpl) jmDns).getServices()
                        .values();

                for (javax.jmdns.ServiceInfo jmInfo : infos)
                {
                    String name = jmInfo.getName();
                    String type = jmInfo.getType();
                    // The stored JmDNS type is compared with service.host because host holds the
                    // service type throughout this class.
                    if (name.startsWith(service.name) && type.equalsIgnoreCase(service.host))
                    {
                        Log.d("UDTJmDNSThread", "REMOVE SERVICE: " + name + "." + type);
                        jmDns.unregisterService(jmInfo);

                        Log.d("UDTJmDNSThread", "REMOVE DONE: " + name + "." + type + " port:" + service.port
                                + " text:" + service.type);
                    }
                }
            }
        }

        return 0;
    }

    // 添加需要寻找的服务类型
    private void addSubscription(String subType)
    {
        // Runs on the looper thread without taking the lock. The one shared jmDnsListener receives
        // events for every subscribed type.
        if (jmDns != null)
        {
            jmDns.addServiceListener(subType, jmDnsListener);
        }
        else
        {
            Log.e("UDTJmDNSThread", "JmDNS not available!");
        }
    }

    // 移除需要寻找的服务类型
    private void removeSubscription(String subType)
    {
        if (jmDns != null)
        {
            // Removal needs the same listener instance that was added, which a single field
            // provides.
            jmDns.removeServiceListener(subType, jmDnsListener);
        }
        else
        {
            Log.e("UDTJmDNSThread", "JmDNS not available!");
        }
    }

    // 判断是否已存在某个服务：名称前缀和类型相同即为存在
    private boolean isServiceRegistered(ServiceInfo service)
    {
        // Called only from doRegisterService, under the lock and after its null check, so jmDns is
        // non-null here. Example: a stored name "TV (2)" counts as registered for a request named
        // "TV", and type case is ignored.
        Collection<javax.jmdns.ServiceInfo> infos = ((JmDNSImpl) jmDns).getServices()
                .values();

        for (javax.jmdns.ServiceInfo jmInfo : infos)
        {
            if (jmInfo.getName()
                    .startsWith(service.name) && service.host.equalsIgnoreCase(jmInfo.getType()))
            {
                Log.i("UDTJmDNSThread", "Exist: " + jmInfo.getName() + jmInfo.getType() + jmInfo.getPort());
                return true;
            }
        }
        return false;
    }

    // 当启用发现时，获取多播锁
    private void acquireWifiLock()
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A second call does not acquire again. With reference counting on, the one acquire here
        // pairs with the single release in releaseWifiLock.
        if (multicastLock == null)
        {
            multicastLock = wm.createMulticastLock("UDTDiscover");
            multicastLock.setReferenceCounted(true);
            Log.d("UDTJmDNSThread", "Try To acquire WiFi lock!");
            multicastLock.acquire();
            Log.d("UDTJmDNSThread", "Acquire WiFi lock success");
        }
    }

    // 当启用停止发现时，释放多播锁
    private void releaseWifiLock()
    {
        if (multicastLock != null)
        {
            // isHeld is checked so release is called only on a lock that is held.
            if (multicastLock.isHeld())
            {
                Log.d("UDTJmDNSThread", "mlocking, release");
                multicastLock.release();
            }
            // Clearing the field lets a later acquireWifiLock create a new lock.
            multicastLock = null;
        }
        else
        {
            Log.d("UDTJmDNSThread", "mlock already unlocked");
        }
    }

    // Jmdns服务侦听器
    public class JmDnsServiceListener implements ServiceListener, ServiceTypeListener
    {
        public void serviceTypeAdded(ServiceEvent arg0)
        {
            // Type and subtype events are only logged.
            Log.d("UDTJmDNSThread", "TYPE: " + arg0.getType());
        }

        public void subTypeForServiceTypeAdded(ServiceEvent arg0)
        {
            Log.d("UDTJmDNSThread", "SUBTYPE: " + arg0.getType());
        }

        public void serviceAdded(ServiceEvent arg0)
        {
            // JmDNS calls this on its own threads; onServiceAdded moves the rest of the work to
            // the looper thread.
            ServiceInfo service = toServiceInfo(arg0);
            Log.d("UDTJmDNSThread", "Service Added: " + service.name + "." + service.host);
            onServiceAdded(service);
        }

        public void serviceRemoved(ServiceEvent arg0)
        {
            ServiceInfo service = toServiceInfo(arg0);
            Log.d("UDTJmDNSThread", "Service Removed: " + service.name + "." + service.host);
            onServiceRemoved(service);
        }

        public void serviceResolved(ServiceEvent arg0)
        {
            // Resolved events take the same path as added ones, so the downstream listener may see
            // one service more than once.
            ServiceInfo service = toServiceInfo(arg0);
            Log.d("UDTJmDNSThread", "Service Resolved: " + service.name + "." + service.host);
            onServiceAdded(service);
        }

        private ServiceInfo toServiceInfo(ServiceEvent event)
        {
            // Only name and type are carried; host receives the service type, the same use of host
            // as in doRegisterService.
            ServiceInfo service = new ServiceInfo();
            service.name = event.getName();
            service.host = event.getType();
            return service;
        }
    }

    private void onServiceAdded(final ServiceInfo service)
    {
        // Posting moves the lookup to the looper thread, the only thread that assigns jmDns, so
        // the null check and the lookup see the same instance.
        handler.post(new Runnable()
        {
            public void run()
            {
                ServiceInfo info = null;
                if (jmDns == null)
                {
                    Log.i("UDTJmDNSThread", "JmDNS not available");
                    return;
                }

                info = new ServiceInfo();
                info.host = service.host;
                info.name = service.name;
                // getServiceInfo takes the type and then the name; a null result means nothing is
                // reported for this event.
                javax.jmdns.ServiceInfo srvInfo = ((JmDNSImpl) jmDns).getServiceInfo(info.host, info.name);
                if (srvInfo != null)
                {
                    info.port = srvInfo.getPort();
                    info.addresses = srvInfo.getHostAddresses();
                    // The raw TXT bytes become a string in the platform default charset and are
                    // stored in the type field, which ListenManager later parses as extra data.
                    info.type = new String(srvInfo.getTextBytes());
                    Log.i("UDTJmDNSThread", "ADD SERVICE: name[" + info.name + "] type[" + info.host + "] ip["
                            + info.lastAddress() + "] port[" + info.port + "] text[" + info.type + "]");
                    // Reached only for services that resolved.
                    discoverListener.registerService(info);
                }
                else
                {
                    Log.w("UDTJmDNSThread", "Service information is null");
                }
            }
        });
    }

    private void onServiceRemoved(final ServiceInfo service)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                ServiceInfo info = null;
                if (jmDns == null)
                {
                    Log.e("UDTJmDNSThread", "JmDNS not available");
                    return;
                }

                info = new ServiceInfo();
                info.host = service.host;
                info.name = service.name;
                // A removed service may no longer resolve.
                javax.jmdns.ServiceInfo srvInfo = ((JmDNSImpl) jmDns).getServiceInfo(info.host, info.name);
                if (srvInfo != null)
                {
                    info.port = srvInfo.getPort();
                    info.addresses = srvInfo.getHostAddresses();
                }
                else
                {
                    info.port = 0;
                    info.addresses = new String[1];
                    info.addresses[0] = "0.0.0.0";
                }
                Log.i("UDTJmDNSThread", "REMOVE SERVICE: name[" + info.name + "] type[" + info.host + "] ip["
                        + info.lastAddress() + "] port[" + info.port + "]");
                // Unlike additions, removals are passed on even when the service did not resolve.
                discoverListener.unregisterService(info);
            }
        });
    }

    /**
     * Writes the int low byte first: 0x0101A8C0 gives C0 A8 01 01, which getByAddress reads as
     * 192.168.1.1.
     */
    private static byte[] intToBytes(int n)
    {
        byte[] b = new byte[4];
        b[3] = (byte) (n >> 24 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[0] = (byte) (n & 0xff);

        return b;
    }

    public static class WifiEthernetAddressResolver
    {
        /**
         * Returns the address for JmDNS to bind to and writes the netmask into netmask[0], which
         * needs at least one slot. A null array, no active network, an unknown active type or any
         * exception gives null. A connected Wi-Fi or Ethernet network with an available, enabled
         * manager uses its DHCP address; otherwise the interface scan decides, with netmask 0.
         */
        private static InetAddress resolveWifiOrEthernetAddress(Context context, int[] netmask)
        {
            final int ACTIVE_CONNECTIVITY_UNKNOWN = 0;
            final int ACTIVE_CONNECTIVITY_WIFI = 2;
            final int ACTIVE_CONNECTIVITY_ETHERNET = 3;

            if (netmask == null) {
                Log.e("UDTJmDNSThread", "invalid parameter.");
                return null;
            }

            try {
                Enumeration<NetworkInterface> en;
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Log.w("UDTJmDNSThread", "connectivity manager is null");
                    return null;
                }
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                int activeType = ACTIVE_CONNECTIVITY_UNKNOWN;
                if (networkInfo == null) {
                    Log.e("UDTJmDNSThread", "There is no activeConnectivity");
                    return null;
                } else {
                    // A network that exists but is not connected leaves activeType unknown, so
                    // neither DHCP branch runs and the interface scan decides.
                    if (networkInfo.isConnected()) {
                        switch (networkInfo.getType()) {
                            case ConnectivityManager.TYPE_ETHERNET: {
                                activeType = ACTIVE_CONNECTIVITY_ETHERNET;
                                Log.d("UDTJmDNSThread", "Ethernet is active connectivity");
                                break;
                            }
                            case ConnectivityManager.TYPE_WIFI: {
                                activeType = ACTIVE_CONNECTIVITY_WIFI;
                                Log.d("UDTJmDNSThread", "Wifi is active connectivity");
                                break;
                            }
                            default: {
                                Log.e("UDTJmDNSThread", "Unknown active connectivity: " + networkInfo.getType());
                                return null;
                            }
                        }
                    }
                }

                if (activeType == ACTIVE_CONNECTIVITY_WIFI) {
                    // The DHCP address is used only when Wi-Fi reports enabled; otherwise control
                    // falls through to the interface scan.
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager == null) {
                        Log.i("UDTJmDNSThread", "wifi manager is not ready, ignore");
                    } else {
                        if (WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState()) {
                            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                            InetAddress ip_addr = InetAddress.getByAddress(intToBytes(dhcpInfo.ipAddress));
                            netmask[0] = dhcpInfo.netmask;
                            Log.d("UDTJmDNSThread", "get wifi IP: " + ip_addr);
                            return ip_addr;
                        } else {
                            Log.i("UDTJmDNSThread", "wifi not enabled, ignore");
                        }
                    }
                }

                if (activeType == ACTIVE_CONNECTIVITY_ETHERNET) {
                    // If the manager is missing or reports a state other than 2, control falls
                    // through to the interface scan.
                    EthernetManager ethernetManager = EthernetManager.getInstance();
                    if (ethernetManager == null) {
                        Log.i("UDTJmDNSThread", "ethernet manager is not ready, ignore");
                    } else {
                        // 2: 有线网络已启用
                        if (2 == ethernetManager.getState()) {
                            DhcpInfo dhcpInfo = ethernetManager.getDhcpInfo();
                            InetAddress ip_addr = InetAddress.getByAddress(intToBytes(dhcpInfo.ipAddress));
                            netmask[0] = dhcpInfo.netmask;
                            Log.d("UDTJmDNSThread", "get ethernet IP:" + ip_addr);
                            return ip_addr;
                        } else {
                            Log.i("UDTJmDNSThread", "ethernet not enabled, ignore");
                        }
                    }
                }

                // Fallback scan, reached when no DHCP branch returned.
                en = NetworkInterface.getNetworkInterfaces();
                InetAddress ip = null;

                // 每个非回环接口取第一个IPv4地址，以最后一个接口的为准
                while(en.hasMoreElements()){
                    NetworkInterface intf = en.nextElement();
                    Log.d("UDTJmDNSThread", "DisplayName:" + intf.getDisplayName());
                    Log.d("UDTJmDNSThread", "Name:" + intf.getName());

                    if(intf.isLoopback()) continue;
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                    while(enumIpAddr.hasMoreElements())
                    {
                        InetAddress thisIp = enumIpAddr.nextElement();
                        if (thisIp instanceof Inet4Address) {
                            ip = thisIp;
                            Log.d("UDTJmDNSThread", "IP:" + thisIp.getHostAddress());
                            break;
                        } else if (thisIp instanceof Inet6Address) {
                            Log.d("UDTJmDNSThread", "IPv6:" + thisIp.getHostAddress());
                        } else {
                            Log.w("UDTJmDNSThread", "invalid ip");
                        }
                    }
                }

                Log.d("UDTJmDNSThread", "IP: " + ip);
                // The scan gives no netmask, so 0 is reported, and createJmDns logs it as
                // 00000000.
                netmask[0] = 0;
                // Null when no non-loopback interface has an IPv4 address.
                return ip;
            } catch (Exception e) {
                // Any exception, such as a SocketException from the interface scan, gives null.
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class NetworkAddressResolver
    {
        /**
         * Works like resolveWifiOrEthernetAddress except that Ethernet has no DHCP branch.
         */
        private static InetAddress resolveNetworkAddress(Context context, int[] netmask)
        {
            final int ACTIVE_CONNECTIVITY_UNKNOWN = 0;
            final int ACTIVE_CONNECTIVITY_WIFI = 2;

            if (netmask == null) {
                Log.e("UDTJmDNSThread", "invalid parameter.");
                return null;
            }

            try {
                Enumeration<NetworkInterface> en;
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Log.w("UDTJmDNSThread", "connectivity manager is null");
                    return null;
                }
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                int activeType = ACTIVE_CONNECTIVITY_UNKNOWN;
                if (networkInfo == null) {
                    Log.e("UDTJmDNSThread", "There is no activeConnectivity");
                    return null;
                } else {
                    if (networkInfo.isConnected()) {
                        switch (networkInfo.getType()) {
                            case ConnectivityManager.TYPE_ETHERNET: {
                                // activeType stays unknown, so an active Ethernet network is
                                // resolved by the interface scan.
                                Log.d("UDTJmDNSThread", "Ethernet is active connectivity");
                                break;
                            }
                            case ConnectivityManager.TYPE_WIFI: {
                                activeType = ACTIVE_CONNECTIVITY_WIFI;
                                Log.d("UDTJmDNSThread", "Wifi is active connectivity");
                                break;
                            }
                            default: {
                                Log.e("UDTJmDNSThread", "Unknown active connectivity: " + networkInfo.getType());
                                return null;
                            }
                        }
                    }
                }

                if (activeType == ACTIVE_CONNECTIVITY_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager == null) {
                        Log.i("UDTJmDNSThread", "wifi manager is not ready, ignore");
                    } else {
                        if (WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState()) {
                            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                            InetAddress ip_addr = InetAddress.getByAddress(intToBytes(dhcpInfo.ipAddress));
                            netmask[0] = dhcpInfo.netmask;
                            Log.d("UDTJmDNSThread", "get wifi IP: " + ip_addr);
                            return ip_addr;
                        } else {
                            Log.i("UDTJmDNSThread", "wifi not enabled, ignore");
                        }
                    }
                }

                en = NetworkInterface.getNetworkInterfaces();
                InetAddress ip = null;

                // 每个非回环接口取第一个IPv4地址，以最后一个接口的为准
                while(en.hasMoreElements()){
                    NetworkInterface intf = en.nextElement();
                    Log.d("UDTJmDNSThread", "DisplayName:" + intf.getDisplayName());
                    Log.d("UDTJmDNSThread", "Name:" + intf.getName());

                    if(intf.isLoopback()) continue;
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                    while(enumIpAddr.hasMoreElements())
                    {
                        InetAddress thisIp = enumIpAddr.nextElement();
                        if (thisIp instanceof Inet4Address) {
                            ip = thisIp;
                            Log.d("UDTJmDNSThread", "IP:" + thisIp.getHostAddress());
                            break;
                        } else if (thisIp instanceof Inet6Address) {
                            Log.d("UDTJmDNSThread", "IPv6:" + thisIp.getHostAddress());
                        } else {
                            Log.w("UDTJmDNSThread", "invalid ip");
                        }
                    }
                }

                Log.d("UDTJmDNSThread", "IP: " + ip);
                // Same as the other resolver: the scan path reports netmask 0.
                netmask[0] = 0;
                return ip;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
