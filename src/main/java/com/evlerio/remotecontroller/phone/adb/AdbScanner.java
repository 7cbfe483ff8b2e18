package com.evlerio.remotecontroller.phone.adb;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.evlerio.airkan.common.Logger;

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

    /** The phone's Wi-Fi address, or null off Wi-Fi (the scan stays on the Wi-Fi subnet). */
    public static String getWifiIpAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm == null || wm.getConnectionInfo() == null ? 0 : wm.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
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
