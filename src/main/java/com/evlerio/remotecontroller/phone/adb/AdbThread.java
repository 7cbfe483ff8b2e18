package com.evlerio.remotecontroller.phone.adb;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.phone.SessionIds;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ADB mode of the remote: a client of the TV's adbd (TCP 5555) that sends each key as
 * "shell:input keyevent CODE". Runs its own looper, as ClientThread does; connect results go to
 * the registered RC callback (0 connected, -4 can not connect).
 */
public class AdbThread extends Thread {
    private static final String tag = "AdbThread";
    private static final int A_CNXN = 0x4e584e43;
    private static final int A_OPEN = 0x4e45504f;
    private static final int A_OKAY = 0x59414b4f;
    private static final int A_WRTE = 0x45545257;
    private static final int A_CLSE = 0x45534c43;

    private Handler handler = null;
    private Socket socket = null;
    private DataInputStream in = null;
    private OutputStream out = null;
    private volatile boolean connected = false;
    private volatile RcServiceCallback callback = null;
    private int localId = 0;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            handler = new Handler();
            notifyAll();
        }
        Looper.loop();
        close();
        Logger.info(tag, "adb thread exit");
    }

    private synchronized Handler handler() {
        while (handler == null) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return handler;
    }

    public void registerCallback(RcServiceCallback cb) {
        callback = cb;
    }

    public void clearCallback() {
        callback = null;
    }

    public void connect(final String ip, final int port) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                close();
                int result;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, port), 3000);
                    socket.setSoTimeout(5000);
                    in = new DataInputStream(socket.getInputStream());
                    out = socket.getOutputStream();
                    send(A_CNXN, 0x01000000, 4096, "host::\0");
                    int[] reply = receive();
                    connected = reply[0] == A_CNXN;
                    Logger.info(tag, "adb connect " + ip + ":" + port + (connected ? " done" : " refused"));
                } catch (IOException e) {
                    Logger.error(tag, "adb connect error: " + e);
                    connected = false;
                }
                if (connected) {
                    notifyStatus(SessionIds.generateSessionId(), 0);
                } else {
                    close();
                    notifyStatus(0, -4);
                }
            }
        });
    }

    public int sendKeyEvent(final int keyCode, String addr) {
        if (!connected) {
            Logger.warn(tag, "adb not connected");
            return -1;
        }
        handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    int id = ++localId;
                    send(A_OPEN, id, 0, "shell:input keyevent " + keyCode + "\0");
                    // read the stream to its end: OKAY, the output, CLSE
                    while (true) {
                        int[] msg = receive();
                        if (msg[0] == A_WRTE) {
                            send(A_OKAY, id, msg[1], "");
                        } else if (msg[0] == A_CLSE) {
                            send(A_CLSE, id, msg[1], "");
                            break;
                        }
                    }
                } catch (IOException e) {
                    Logger.error(tag, "adb key error: " + e);
                    close();
                    notifyStatus(0, -3);
                }
            }
        });
        return 0;
    }

    public void disconnect() {
        handler().post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    public void quit() {
        Handler h = handler();
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    private void close() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
            socket = null;
        }
    }

    private void notifyStatus(int handle, int status) {
        RcServiceCallback cb = callback;
        if (cb == null) {
            return;
        }
        try {
            cb.onStatusChanged(handle, status);
        } catch (DeadObjectException e) {
            callback = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // one ADB message: six little-endian ints, then the payload
    private void send(int command, int arg0, int arg1, String payload) throws IOException {
        byte[] data = payload.getBytes("UTF-8");
        int check = 0;
        for (byte b : data) {
            check += b & 0xff;
        }
        ByteBuffer buf = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(check).putInt(~command);
        buf.put(data);
        out.write(buf.array());
        out.flush();
    }

    // returns command, arg0, arg1; the payload is read and dropped
    private int[] receive() throws IOException {
        byte[] head = new byte[24];
        in.readFully(head);
        ByteBuffer buf = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int[] msg = new int[] {buf.getInt(), buf.getInt(), buf.getInt()};
        int length = buf.getInt();
        if (length < 0 || length > 1024 * 1024) {
            throw new IOException("bad adb message length " + length);
        }
        in.readFully(new byte[length]);
        return msg;
    }
}
