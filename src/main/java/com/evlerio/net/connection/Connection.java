package com.evlerio.net.connection;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A TCP client connection: connect() opens it in the background and then hands every chunk read
 * to the listener until the peer closes it or the listener calls finishRead().
 */
public class Connection {
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_IO = 2;

    private static final String TAG = "Connection";

    private final ConnectionListener listener;
    private volatile Socket socket = null;
    private volatile boolean reading = false;

    public Connection(ConnectionListener listener) {
        this.listener = listener;
    }

    public void connect(final String host, final int port, final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), timeout);
                } catch (IOException e) {
                    Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
                    listener.onError(Connection.this, ERROR_CONNECT);
                    close(s);
                    listener.onClosed(Connection.this);
                    return;
                }
                socket = s;
                reading = true;
                listener.onConnected(Connection.this);
                try {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while (reading && (n = in.read(buf)) > 0) {
                        listener.onDataReceived(Connection.this, Arrays.copyOf(buf, n));
                    }
                } catch (IOException e) {
                    if (reading) {
                        listener.onError(Connection.this, ERROR_IO);
                    }
                }
                reading = false;
                close(s);
                listener.onDisconnected(Connection.this);
                listener.onClosed(Connection.this);
            }
        }).start();
    }

    public boolean send(byte[] data) {
        Socket s = socket;
        if (s == null) {
            return false;
        }
        try {
            s.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e);
            return false;
        }
    }

    /** The listener has read what it wanted: the connection is closed. */
    public void finishRead() {
        reading = false;
        close(socket);
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close failed: " + e);
        }
    }
}
