package com.evlerio.remotecontroller.phone.binder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a bound TV is alive on this network: a TCP connect to its RC port. An alive
 * binder joins the device list (as if it had been discovered); a dead one is reported offline.
 */
public class BinderPinger {
    private static final String logTag = "BinderPinger";
    private static final int RC_PORT = 6091;

    private final DeviceManager.BinderEventHandler listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BinderPinger(Context context, DeviceManager.BinderEventHandler listener) {
        this.listener = listener;
    }

    public void ping(BinderDevice binder) {
        check(binder, 2000);
    }

    /** A shorter check, for refreshing the list. */
    public void quickCheck(BinderDevice binder) {
        check(binder, 500);
    }

    private void check(final BinderDevice binder, final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean alive = reach(binder.getBinderIp(), timeout);
                Logger.info(logTag, "binder " + binder.getBinderMac() + " at " + binder.getBinderIp()
                        + (alive ? " alive" : " not reachable"));
                binder.setLocal(alive ? 1 : 0);
                binder.setStatus(alive ? 1 : 0);
                final ParcelDeviceData device = binder.toParcelDeviceData();
                final boolean online = alive;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (online) {
                            listener.addDeviceFromBinder(device);
                        } else {
                            listener.onBinderOffline(device);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean reach(String ip, int timeout) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, RC_PORT), timeout);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // closed
            }
        }
    }
}
