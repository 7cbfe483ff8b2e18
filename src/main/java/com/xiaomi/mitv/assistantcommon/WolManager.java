/*
 * Sends Wake-on-LAN style UDP broadcasts to wake a TV and checks until it answers, reporting
 * start, success or failure through a callback. wakeOnLan checks its inputs, then on a new thread
 * builds one 102-byte packet from the device MAC and a second MAC made by computeClientMac. It
 * sends the packet in bursts and after each burst checks the TV with isServerConnectable or
 * isHostReachable. Callbacks are posted to a Handler bound to the thread that created the manager,
 * not run on the worker thread.
 */
package com.xiaomi.mitv.assistantcommon;

import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class WolManager {
    public interface WolCallback{
        void onWakeStart();
        void onWakeFailed();
        void onWakeSuccess();
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * created on a thread that has one; every callback runs there.
     */
    private Handler handler = new Handler();

    public void wakeOnLan(final String ip, final String usingmac, final boolean supportWifiWol,  final String did, final WolCallback callback) {
        Log.i("WOLManager", "wol: " + ip + " screenOn? " + supportWifiWol);
        // A missing input returns before the thread starts, so no callback of any kind is made.
        if (ip == null) {
            Log.e("WOLManager", "ip in null");
            return;
        }

        if (usingmac == null) {
            Log.e("WOLManager", "usingmac is null");
            return;
        }

        if (did == null) {
            Log.e("WOLManager", "key is null");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onWakeStart();
                        }
                    }
                });

                // Up to 20 rounds of 5 sends each, 100 ms apart, which is about 10 s of sending
                // plus the reachability checks before failure is reported.
                final int repeat_times = 20;
                // The broadcast target can be set through a JVM system property and defaults to
                // the limited broadcast address.
                final String broadcastAddr = System.getProperty("tvassistant.wol.address", "255.255.255.255");
                final int port = 40000;
                final int loop_times = 5;
                final int normal_codes = 2;
                InetAddress add = null;

                String[] macWidgets = usingmac.split(":");

                int val;
                byte[] mMacAddressBytes = new byte[6];
                // Each octet is parsed as hex, and one that fails to parse becomes 0.
                for (int j = 0; j < macWidgets.length; ++j) {
                    try {
                        val = Integer.parseInt(macWidgets[j], 16);
                    } catch (Exception e) {
                        Log.e("WOLManager", "Exception: " + e.toString());
                        val = 0;
                    }
                    mMacAddressBytes[j] = (byte) val;
                }

                // Null when the MAC has fewer than six parts or the id is shorter than two
                // characters; failure is then posted without sending anything.
                byte[] clientMac = computeClientMac(macWidgets, did);
                if (clientMac == null) {
                    postWakeFailed(callback);
                    return;
                }

                // The layout is 6 bytes of 0xFF followed by 16 six-byte slots: slot 1 at offset 6
                // holds the device MAC, and slots 2 up to clientDeviceNum hold the derived MAC.
                byte[] bytes = new byte[6 + 16 * 6];
                for (int b = 0; b < 6; ++b) {
                    // OR with -1 sets each byte to 0xFF.
                    bytes[b] |= -1;
                }

                // With supportWifiWol, slots 2..16 are filled, the last at offset 96; otherwise
                // slots 2..15 end at offset 95 and bytes 96..101 stay zero. The same choice picks
                // the reachability check below.
                final int clientDeviceNum = supportWifiWol ? 16 : 15;
                //UI device
                System.arraycopy(mMacAddressBytes, 0, bytes, 6, 6);
                //Client devices
                for (int n = normal_codes; n <= clientDeviceNum; ++n) {
                    System.arraycopy(clientMac, 0, bytes, 6 * n, 6);
                }

                try {
                    // A lookup failure is logged and add stays null.
                    add = InetAddress.getByName(broadcastAddr);
                } catch (Exception e) {
                    Log.e("WOLManager", "Exception: " + e.toString());
                }

                DatagramPacket p = new DatagramPacket(bytes, bytes.length, add, port);
                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket();
                } catch (Exception e) {
                    Log.e("WOLManager", "Exception: " + e.toString());
                    e.printStackTrace();
                }

                int ipCount = 0;

                // If the socket could not be created, the loop is skipped and failure is posted
                // right away.
                while (ds != null && ipCount < repeat_times) {
                    Log.i("WOLManager", "send package" + ipCount);
                    for (int i = 0; i < loop_times; i++) {
                        try {
                            ds.send(p);
                        } catch (Exception e) {
                            Log.e("WOLManager", "Exception: " + e.toString());
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Log.e("WOLManager", "Exception: " + e.toString());
                        }
                    }

                    // A TCP connect check when supportWifiWol is set, otherwise a 500 ms
                    // isReachable probe.
                    final boolean isReachable = clientDeviceNum == 16 ?
                            isServerConnectable(ip) : isHostReachable(ip);
                    if (isReachable) {
                        Log.e("WOLManager", "Ping Success!!!, return");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onWakeSuccess();
                                }
                            }
                        });
                        if (ds != null) {
                            ds.close();
                        }
                        // On success the socket is closed and the method returns before the
                        // failure post below.
                        return;
                    }
                    ipCount++;
                    Log.e("WOLManager", "Ping Failed!!!, continue");
                }
                postWakeFailed(callback);
                Log.e("WOLManager", "Wake online Failed!");
                if (ds != null) {
                    ds.close();
                }
            }
        }).start();
    }

    private void postWakeFailed(final WolCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onWakeFailed();
                }
            }
        });
    }


    /**
     * Makes the second MAC by adding the hex byte in characters 6 and 7 of the id to each of the
     * six MAC octets, wrapping as a byte: octet 0xF0 plus 0x1A gives 0x10A, stored as 0x0A. A
     * parse failure is logged, and the partly filled array is still returned and used.
     */
    private byte[] computeClientMac(String[] macWidgets, String did) {
        byte[] clientMac = null;
        if (macWidgets == null || macWidgets.length < 6) {
            Log.w("WOLManager", "invalide mac");
            return clientMac;
        }
        if (did == null || did.isEmpty() || did.length() < 2) {
            Log.w("WOLManager", "invalide did");
            return clientMac;
        }
        clientMac = new byte[6];
        try {
            int deviceId = Integer.parseInt(did.substring(6, 8), 16);
            for (int i = 0; i < 6; ++i) {
                clientMac[i] = (byte) (Integer.parseInt(macWidgets[i], 16) + deviceId);
            }
        } catch (Exception e) {
            Log.e("WOLManager", "Exception: " + e.toString());
        }
        StringBuilder builder = new StringBuilder();

        // The hex string is built only for the log.
        for (int i = 0; i < clientMac.length; ++i) {
            builder.append(String.format("%1$02x", clientMac[i]));
        }
        Log.i("WOLManager", "client result: " + builder.toString());
        return clientMac;
    }

    /**
     * Opens a non-blocking TCP connection to port 6095 and polls finishConnect up to 10 times, 50
     * ms apart, about 500 ms in all. A connection that completes on any check counts as success;
     * ten failed checks or any exception, such as a refused connection, return false.
     */
    public boolean isServerConnectable(final String ip) {
        boolean connectable = false;
        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            socketChannel.connect(new InetSocketAddress(ip, 6095));
            int retryTime = 0;
            final int maxRetryTime = 10;
            while (retryTime < maxRetryTime && !socketChannel.finishConnect()) {
                retryTime++;
                Thread.sleep(50);
            }
            if (socketChannel != null) {
                socketChannel.close();
            }
            // retryTime reaches maxRetryTime only when every finishConnect check returned false.
            if (retryTime == maxRetryTime) {
                Log.i("WOLManager", "Connect to server failed!");
                connectable = false;
            } else {
                Log.i("WOLManager", "Connect to server success");
                connectable = true;
            }
        } catch (Exception e) {
            Log.e("WOLManager", "Exception: " + e.toString());
            e.printStackTrace();
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (Exception ignored) {
                }
            }
        }
        return connectable;
    }

    /**
     * Uses InetAddress.isReachable with a 500 ms timeout; a lookup or probe exception returns
     * false.
     */
    public static boolean isHostReachable(String ip) {
        boolean isReachable = false;
        try {
            isReachable = InetAddress.getByName(ip).isReachable(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("WOLManager", "ip: " + ip + " Reachable? " + isReachable);
        return isReachable;
    }
}
