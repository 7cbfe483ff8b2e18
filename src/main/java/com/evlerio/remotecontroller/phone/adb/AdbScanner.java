package com.evlerio.remotecontroller.phone.adb;

import android.content.Context;

import com.evlerio.airkan.common.Logger;
import com.evlerio.util.NetUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds TVs with ADB open on the phone's Wi-Fi subnet: a TCP probe of port 5555 on each of its
 * 254 hosts, reported to the listener as each answers.
 */
public class AdbScanner {
    private static final String tag = "AdbScanner";

    public interface DeviceListener {
        void onDeviceFound(String ip, int port, String name, String mac, String extra);
    }

    private final List<String> found = new ArrayList<String>();

    public static String getWifiIpAddress(Context context) {
        return NetUtils.getIpAddress(context);
    }

    /** "a.b.c.1:port" … "a.b.c.254:port" for the /24 of this address; empty without one. */
    public List<String> buildHostList(String ip, int port) {
        List<String> hosts = new ArrayList<String>();
        if (ip == null || ip.lastIndexOf('.') < 0) {
            return hosts;
        }
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        for (int i = 1; i < 255; i++) {
            hosts.add(prefix + i + ":" + port);
        }
        return hosts;
    }

    /** Probes the hosts with up to threads probes at once; returns when all are done. */
    public void scan(List<String> hosts, int threads, final DeviceListener listener) {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, hosts.size() + 1)));
        for (final String host : hosts) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    int colon = host.lastIndexOf(':');
                    String ip = host.substring(0, colon);
                    int port = Integer.parseInt(host.substring(colon + 1));
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(ip, port), 500);
                        synchronized (found) {
                            found.add(ip);
                        }
                        Logger.info(tag, "adb found at " + ip);
                        listener.onDeviceFound(ip, port, "_adb._airkan.", "", null);
                    } catch (Exception e) {
                        // nothing there
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            // closed
                        }
                    }
                }
            });
        }
        pool.shutdown();
        try {
            pool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.warn(tag, "scan interrupted");
        }
    }

    public List<String> getFoundDevices() {
        synchronized (found) {
            return new ArrayList<String>(found);
        }
    }
}
