/*
 * Wraps one blocking SocketChannel to a fixed host and port, with connect, send, read and close
 * methods that report failures as negative codes instead of throwing. Lifecycle events go through
 * the protected onConnectCreated, onConnectError and onConnectRemoved hooks, which subclasses can
 * override and which forward to the listener field when it is set. startReading runs a single
 * background loop that keeps calling the caller's ReadCallback while the reading flag stays set,
 * and close clears that flag and shuts down the executor. The guard flags let created fire at most
 * once and let only one of error or removed fire, so an instance is single use.
 */
package com.xiaomi.mitv.net.tcp;

import android.text.TextUtils;
import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class in connect state:
 * - ConnectError
 * - ConnectCreated
 * - ConnectClose
 */
public class SocialTcpClient {
    private final String TAG = "SocialTCPClient";

    /**
     * Once-only guards: createdNotified lets markCreated fire onConnectCreated a single time, and
     * disconnectNotified is shared by notifyError and notifyRemoved, so at most one of error or
     * removed is reported per instance.
     */
    private volatile AtomicBoolean createdNotified = new AtomicBoolean(false);
    private volatile AtomicBoolean disconnectNotified = new AtomicBoolean(false);

    /**
     * readStarted keeps startReading from submitting a second loop; reading is the flag the loop
     * polls and close clears to end it.
     */
    private volatile AtomicBoolean readStarted = new AtomicBoolean(false);
    private volatile AtomicBoolean reading = new AtomicBoolean(false);

    /**
     * Set after a successful connect and cleared by close; isConnected reads this flag rather than
     * the channel, and send and read refuse with -21 while it is false.
     */
    private volatile AtomicBoolean connectedFlag = new AtomicBoolean(false);


    public static interface ReadCallback {
        void onReadable();
    }

    public static interface ConnectListener {
        void onConnectCreated();
        void onConnectError(int errno);
        void onConnectRemoved();
    }

    /**
     * Only startReading submits work here, one task per instance; close calls shutdownNow, so
     * reading cannot be restarted afterwards.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(20);
    private ConnectListener listener;

    private String host;
    private int port;

    private SocketChannel channel;

    /**
     * The channel is opened in blocking mode; if opening fails the field stays null and connect3
     * later reports -11.
     */
    public SocialTcpClient(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(true);
        } catch (Exception e) {
            Log.w(TAG, "open channel failed");
            e.printStackTrace();
        }
    }

    /**
     * Blocking connect that returns 0 on success or when already connected, otherwise -11 (no
     * channel, as after close), -12 (channel closed), -14 (empty host) or -13 (connect threw);
     * every failure goes through notifyError, so only the first one reaches onConnectError.
     */
    public int connect3() {
        int ret = 0;
        Log.i(TAG, "connect called");
        if (channel == null) {
            ret = -11;
            notifyError(ret);
        } else if (!channel.isOpen()) {
            ret = -12;
            notifyError(ret);
        } else if (channel.isConnected()) {
            ret = 0;
        } else if (TextUtils.isEmpty(host)) {
            ret = -14;
            notifyError(ret);
        } else {
            try {
                channel.connect(new InetSocketAddress(this.host, this.port));
                // The flag is set before markCreated so that hooks such as a subclass starting its
                // read loop already see isConnected() as true.
                connectedFlag.compareAndSet(false, true);
                markCreated();
            } catch (Exception e) {
                Log.w(TAG, "Unexpected exception,connect failed :" + e.getMessage());
                ret = -13;
                notifyError(ret);
            }
        }

        return ret;
    }

    /**
     * The first call notifies removal, closes the channel and nulls it; later calls only reset the
     * flags and shut the executor again. Always returns 0, and a failure while closing is only
     * logged.
     */
    public int close() {
        try {
            if (channel != null) {
                Log.i(TAG, "close");
                // Notified before the channel is closed and nulled, so the toString in
                // onConnectRemoved still finds a channel for describeLocal.
                notifyRemoved();
                channel.close();
                channel = null;
            }
        } catch (Exception e) { 
            Log.d(TAG, "close error");
            e.printStackTrace();
        }

        // Clearing reading ends the startReading loop after its current onReadable call;
        // readBuffers and sendBuffers call close on end of stream or on closed-channel errors, so
        // the loop stops then too.
        reading.compareAndSet(true, false);
        connectedFlag.compareAndSet(true, false);

        executor.shutdownNow();
        return 0;
    }

    /**
     * A null callback is ignored, and only the first non-null call starts the loop. The loop calls
     * onReadable back to back with no pause, so its pace is set by how long onReadable blocks.
     */
    public void startReading(final ReadCallback callback) {
        if (callback == null) {
            return ;
        }

        if (readStarted.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "read thread start");
                    reading.compareAndSet(false, true);
                    while (reading.get()) {
                        callback.onReadable();
                    }
                    Log.d(TAG, "read thread stop");
                }
            });
        }
    }

    public boolean isConnected() {
        return connectedFlag.get();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the bytes written, 0 for a null or empty array, -21 when not connected, or -22 on
     * failure. A closed or asynchronously closed channel also closes this client, while other
     * exceptions leave it open. The summed count is only logged, and null entries add 0 to it.
     */
    public long sendBuffers(ByteBuffer[] buffers) {
        long ret = 0;
        try {
            if (!isConnected()) {
                ret = -21;
                Log.d(TAG, "not connected,send failed");
            } else if (buffers == null || buffers.length == 0) {
                Log.d(TAG, "data is empty,send failed");
            } else {
                int count = 0;
                for (int i = 0; i < buffers.length; ++i) {
                    count += (buffers[i] == null) ? 0 : buffers[i].remaining();
                }
                Log.d(TAG, "start send,count:" + count);
                // A single buffer uses the plain write; more than one uses the gathering write,
                // which sends the buffers in array order.
                if (buffers.length == 1) {
                    ret = channel.write(buffers[0]);
                } else {
                    ret = channel.write(buffers);
                }
                Log.d(TAG, "send done:" + ret);
            }
        } catch (AsynchronousCloseException e) {
            ret = -22;
            Log.w(TAG, "Unexpected AsynchronousClose exception,send failed");
            close();
        } catch (ClosedChannelException e) {
            ret = -22;
            Log.w(TAG, "Unexpected Close exception,send failed");
            close();
        }  catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Unexpected write exception,send failed");
            ret = -22;
        }

        return ret;
    }

    /**
     * Null data returns 0 without writing; otherwise it delegates to sendBuffers with a
     * one-element array, so the same codes apply.
     */
    public long sendBuffer(ByteBuffer data) {
        long ret = 0;
        if (data == null) {
            Log.d(TAG, "data is null");
        } else {
            ret = sendBuffers(new ByteBuffer[]{data});
        }
        return ret;
    }

    /**
     * Mirrors sendBuffers for reads: returns the bytes read, 0 for null or empty targets, -21 when
     * not connected, -22 on exceptions, or the channel's -1 at end of stream.
     */
    public long readBuffers(ByteBuffer[] targets) {
        long ret = 0;
        try {

            if (!isConnected()) {
                ret = -21;
                Log.d(TAG, "not connected,read failed");
            } else if (targets == null || targets.length == 0) {
                Log.d(TAG, "targets is empty,read failed");
            } else {
                Log.d(TAG, "start read");
                if (targets.length == 1) {
                    ret = channel.read(targets[0]);
                } else {
                    ret = channel.read(targets);
                }

                // A negative count means the peer closed the stream; closing here fires
                // onConnectRemoved and stops the read loop, and the -1 is still returned.
                if (ret < 0) {
                    Log.d(TAG, "read close");
                    close();
                }
                Log.d(TAG, "read done:" + ret);
            }
        } catch (AsynchronousCloseException e) {
            ret = -22;
            Log.w(TAG, "Unexpected AsynchronousClose exception,send failed");
            close();
        } catch (ClosedChannelException e) {
            ret = -22;
            Log.w(TAG, "Unexpected Close exception,read failed");
            close();
        }  catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Unexpected write exception,read failed");
            ret = -22;
        }

        return ret;
    }

    /**
     * A null target returns 0; otherwise the same codes as readBuffers apply.
     */
    public long readBuffer(ByteBuffer target) {
        long ret = 0;
        if (target == null) {
            Log.d(TAG, "target is null");
        } else {
            ret = readBuffers(new ByteBuffer[]{target});
        }
        return ret;
    }

    private void markCreated() {
        if (createdNotified.compareAndSet(false, true)) {
            this.onConnectCreated();
        }
    }

    private void notifyError(int errno) {
        if (disconnectNotified.compareAndSet(false, true)) {
            onConnectError(errno);
        }
    }

    private void notifyRemoved() {
        // Removal is reported only if creation was, so a client that never connected stays silent
        // on close; it shares the disconnect guard with notifyError.
        if (disconnectNotified.compareAndSet(false, true) && createdNotified.get()) {
            onConnectRemoved();
        }
    }

    /**
     * Each hook logs and then forwards to listener only when it is non-null.
     */
    protected void onConnectCreated() {
        Log.d(TAG, " connect create :" + this.toString());
        if (this.listener != null) {
            this.listener.onConnectCreated();
        }
    }

    protected void onConnectError(int errno) {
        Log.d(TAG, "connect error:" + this.host);
        if (this.listener != null) {
            this.listener.onConnectError(errno);
        }
    }

    protected void onConnectRemoved() {
        Log.d(TAG, "connect remove:" + this.toString());
        if (this.listener != null) {
            this.listener.onConnectRemoved();
        }
    }

    @Override
    public String toString() {
        return "Connect{" +
                describeLocal() +
                " => " +
                describeRemote() +
                "}";
    }

    private String describeLocal() {
        // With no channel, after close or a failed open, this prints null:0 for the local side.
        String localHost = channel != null ? channel.socket().getLocalAddress().getHostAddress() : null;
        int localPort = channel != null ? channel.socket().getLocalPort() : 0;

        StringBuilder sb = new StringBuilder();
        sb.append("local(");
        sb.append(localHost);
        sb.append(":");
        sb.append(localPort);
        sb.append(")");
        return sb.toString();
    }

    private String describeRemote() {
        StringBuilder sb = new StringBuilder();
        sb.append("remote(");
        sb.append(this.host);
        sb.append(":");
        sb.append(this.port);
        sb.append(")");
        return sb.toString();
    }
}
