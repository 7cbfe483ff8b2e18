/*
 * Runs a non-blocking accept loop on one TCP port. run() opens a selector and a server channel
 * bound to the port, then waits for OP_ACCEPT events. Each accepted socket is switched to blocking
 * mode and handed, with the shared UdtTransmitManager, to a new UdtDataRecver on its own thread.
 * The running flag is shared between the accept thread and whoever calls close(). close() clears
 * the flag and closes the selector and channel, which ends the loop within one select timeout.
 */
package com.xiaomi.milink.transmit.core;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdtTcpServer implements Runnable {
    private static final String tag = UdtTcpServer.class.getName();
    private UdtTransmitManager manager;
    private int port;
    /**
     * Set to true at the start of run() and flipped to false only by close(), so the compareAndSet
     * there lets exactly one caller do the teardown.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    private ServerSocketChannel serverChannel;
    private Selector selector;
    private static int sequence = 0;
    public static int instanceCount = 0;

    public UdtTcpServer(UdtTransmitManager manager, int port) {
        this.serverChannel = null;
        this.manager = manager;
        this.port = port;
    }

    private void openChannels() throws Exception {
        this.selector = Selector.open();

        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.configureBlocking(false);
        // Address reuse lets the port be bound again right after an earlier server on it closed,
        // instead of failing while the old socket lingers.
        this.serverChannel.socket().setReuseAddress(true);
        this.serverChannel.socket().bind(new InetSocketAddress(this.port));
        this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
    }

    @Override
    public void run() {
        android.util.Log.i(tag, "UDTTCPServer on port " + this.port + " started");

        // Set before the channels exist so that close() on the failure path below passes its
        // compareAndSet and releases whatever was already opened.
        this.running.set(true);
        try {
            openChannels();
        } catch (Exception ex) {
            android.util.Log.e(tag, "Exception: " + ex.toString());
            ex.printStackTrace();
            close();
            return;
        }
        while (this.running.get() == true) {
            Iterator<SelectionKey> it;
            SelectionKey key;
            try {
                // The 500 ms timeout makes the loop recheck running at least twice a second, even
                // when no connections arrive.
                this.selector.select(500);
                it = this.selector.selectedKeys().iterator();
            } catch (Exception ex) {
                android.util.Log.e(tag, "Exception: " + ex.toString());
                ex.printStackTrace();

                try {
                  Thread.sleep(500);
                } catch (Exception exx) {
                  android.util.Log.e(tag, "Exception: " + exx.toString());
                }

                // After a select failure the thread waits 500 ms before retrying, so a lasting
                // error does not spin the thread.
                continue;
            }

            while (this.running.get() == true && it.hasNext()) {
                key = it.next();
                try {
                  if (key.isAcceptable()) {
                      SocketChannel socket = ((ServerSocketChannel)key.channel()).accept();
                      // The receiver thread uses the accepted socket in blocking mode; only the
                      // listening channel stays non-blocking.
                      socket.configureBlocking(true);

                      UdtDataRecver recver = new UdtDataRecver(socket, manager);
                      Thread thread = new Thread(recver);
                      thread.start();
                  }
                } catch (Exception ex) {
                  android.util.Log.e(tag, "Exception: " + ex.toString());
                  ex.printStackTrace();
                }

                // Selected keys stay in the selected set until they are removed, so without this
                // the same key would be handled again on the next pass.
                it.remove();
            }
        }

        android.util.Log.i(tag, "UDTTCPServer on port " + this.port + " stopped");

        close();
    }

    public void close() {
        android.util.Log.i(tag, "Try to close UDTTCPServer on port " + this.port);

        // The first caller tears down the channels; any later call, including the one at the end
        // of run() after an external close, only logs.
        if (this.running.compareAndSet(true, false)) {

          try {
            this.selector.close();
          } catch (Exception ex) {
            android.util.Log.e(tag, "Exception: " + ex.toString());
          }
          try {
            this.serverChannel.close();
          } catch (Exception ex) {
            android.util.Log.e(tag, "Exception: " + ex.toString());
          }
          this.selector = null;
          this.serverChannel = null;

          android.util.Log.i(tag, "Close UDTTCPServer success");
        } else {
          android.util.Log.i(tag, "Close UDTTCPServer failed, UDTTCPServer on port " + this.port + " not running");
        }
    }
}
