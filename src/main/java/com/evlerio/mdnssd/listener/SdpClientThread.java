/*
 * Runs a one-shot TCP exchange with a discovery server. This thread hosts an Android Looper whose
 * Handler runs connection start-up and error cleanup, a receiver thread opens a non-blocking
 * socket channel, and a sender thread drains the shared static packet queue onto that channel.
 * connect() posts startSocket(), which starts the receiver and queues a version packet; once
 * connected, the receiver starts the sender, which writes that packet, then reads one framed reply
 * and passes version replies back to the looper. Both worker threads poll instead of blocking and
 * stop on the shared static flags, the exit state, or a 5-second timer restarted on each received
 * header. stopClient() quits the looper, after which run() joins both worker threads.
 */
package com.evlerio.mdnssd.listener;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.PacketData;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.airkan.protocol.VersionPacket;
import com.evlerio.util.NetUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdpClientThread extends Thread {

    /**
     * Static, so every instance shares it: 0 means running and 1 means exit requested; the worker
     * loops read it through setState(2), which never stores a value.
     */
    private static volatile int state = 0;
    /**
     * Set to 1 by enterConnecting() and reset to 0 only in run(), so once the receiver has
     * connected, any firing of the connect timer counts as a timeout.
     */
    private int phase = 0;
    /**
     * Raised by disconnect(), IdleTask, ConnectTimeoutTask and the sender's watchdog; both worker
     * loops stop when they see it while idle, and only a new SocketReceiver clears it.
     */
    private static volatile AtomicBoolean disconnectFlag =
            new AtomicBoolean(false);
    /**
     * Set by ConnectTimeoutTask; cleared whenever cancelConnectTimer() runs and when a receiver
     * starts.
     */
    private static volatile AtomicBoolean timedOutFlag =
            new AtomicBoolean(
                    false);
    private static volatile AtomicBoolean receiverFlag = new AtomicBoolean(false);
    /**
     * True only while a SocketSender's run() is between the start of its loop and its finally
     * block.
     */
    private static volatile AtomicBoolean senderRunning = new AtomicBoolean(false);
    /**
     * True from a completed finishConnect() until the receiver's finally block.
     */
    private static volatile AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Set on end of stream or on a channel failure, and tells the other worker thread to stop.
     */
    private static volatile AtomicBoolean peerDisconnected = new AtomicBoolean(false);

    /**
     * Set true when a sender starts and false only when the receiver finishes; isRunning() reports
     * it.
     */
    private static volatile boolean running = false;

    /**
     * The address default comes from a system property; connect() overwrites both statics, so all
     * instances share the last target.
     */
    public static String serverAddress = System.getProperty("tvassistant.sdp.address", "192.168.1.4");
    public static int serverPort = 6088;
    /**
     * Static, so packets that any caller queues through enqueue() are written by whichever sender
     * is draining it.
     */
    public static PacketQueue queue = new PacketQueue(20);
    private Context context = null;
    private Thread socketThread = null;
    private Thread sendThread = null;
    private static ProtocolInfo sharedLock = new ProtocolInfo();
    /**
     * Holds 1 after startSocket() queues the version packet and 0 once the receiver stops.
     */
    private ClientState clientState = new ClientState();

    public class ClientState {
        private int value = 0;

        public void setValue(int v) {
            value = v;
        }
    }

    public boolean isRunning() {
        return SdpClientThread.running;
    }

    private Handler handler =
            null; // runs posted tasks on this thread's looper
    private Timer connectTimer = null; // connection timeout timer
    /**
     * Zero-length array used only as the monitor for connectTimer and connectTimeoutTask; idleLock
     * plays the same role for the idle timer.
     */
    private byte[] connectLock = new byte[0];
    private ConnectTimeoutTask connectTimeoutTask = null;

    private Timer idleTimer = null; // timer to close idle connection
    private byte[] idleLock = new byte[0];
    private IdleTask idleTask = null;

    private WifiManager.WifiLock wifiLock = null;

    public SdpClientThread(Context aContext) {
        this.context = aContext;
    }

    /**
     * Hosts the looper: Looper.loop() blocks until stopClient() posts quit, so the code after it
     * runs only at shutdown.
     */
    @Override
    public void run() {
        Logger.debug("SDPClientThread", "ClientThread start");
        setState(0);

        phase = 0;

        // Must come before new Handler(), which binds to the current thread's looper; handler
        // becomes non-null only here, so a connect() call made earlier returns -1.
        Looper.prepare();

        handler = new Handler();

        Looper.loop();

        // Reached only after the looper quits; the joins keep this thread alive until both the
        // receiver and the sender have finished.
        Logger.info("SDPClientThread", "waiting for socket thread to exit");

        try {
            if (socketThread != null) {
                socketThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.info("SDPClientThread", "ClientThread exit 1");

        try {
            if (sendThread != null) {
                sendThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.info("SDPClientThread", "ClientThread exit");
    }

    /**
     * Returns -1 when the device has no network or the looper is not ready, and otherwise 0 once
     * startSocket() is posted; the connection itself happens later on other threads, so 0 does not
     * mean connected. The address and port are stored before the handler check, so a call that
     * fails there still changes the target.
     */
    public int connect(String ip, int port) {
        if (!NetUtils.isConnected(context)) {
            return -1;
        }
        serverAddress = ip;
        serverPort = port;
        if (handler == null) {
            Logger.error("SDPClientThread", "mHandler is null");
            return -1;
        } else {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            startSocket();
                        }
                    });
        }
        return 0;
    }

    /**
     * Runs on the looper thread. The queue is cleared before the receiver starts and the version
     * packet is queued after that; the packet waits in the queue until the receiver connects and
     * starts the sender.
     */
    private int startSocket() {
        Logger.debug("SDPClientThread", "startSocket");
        queue.clear();

        try {
            Logger.debug("SDPClientThread", "to start Socket thread.");
            socketThread = new Thread(new SocketReceiver());
            socketThread.start();
            Logger.info("SDPClientThread", "start Socket thread success.");
        } catch (Exception e) {
            Logger.error("SDPClientThread", "Strt connection to server error.");
            e.printStackTrace();
            return -1;
        }

        sendVersion();

        clientState.setValue(1);
        Logger.debug("SDPClientThread", "Set state to auth");

        return 0;
    }

    /**
     * Moves the cleanup onto the looper thread so worker threads can call it from their catch
     * blocks; always returns 0.
     */
    private int onConnectionError() {
        handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        releaseWifiLock();
                        Logger.info("SDPClientThread", "connection error, maybe peer died");

                        SDPFindDevice.refreshDevices();
                    }
                });

        return 0;
    }

    /**
     * Builds a version packet from ListenService's protocol info and queues it as type 10, the
     * only type SocketSender writes; returns 0 when queued and -1 if the packet could not be
     * built.
     */
    private int sendVersion() {
        ProtocolInfo aInfo = ListenService.getProtocolVersion();

        Logger.debug(
                "SDPClientThread",
                "to send version:0x"
                        + Integer.toHexString(aInfo.getCode())
                        + " desc:"
                        + aInfo.getDescription());

        VersionPacket aVersionTmp = new VersionPacket();
        int ret = -1;
        if (aVersionTmp.makeVersionPacket(new VersionData(aInfo)) == 0) {
            Logger.debug("SDPClientThread", "make version success");
            SdpClientThread.enqueue((byte) 10, aVersionTmp.getData());
            Logger.debug("SDPClientThread", "add version to queue success");
            ret = 0;

        } else {
            Logger.debug("SDPClientThread", "make version failed");
        }

        return ret;
    }

    /**
     * Only raises the shared flag; each worker thread notices it the next time its poll finds
     * nothing, so the socket closes later, not during this call.
     */
    public int disconnect() {
        Logger.debug("SDPClientThread", "to disconnect.");
        SdpClientThread.disconnectFlag.set(true);

        cancelIdleTimer();

        return 0;
    }

    /**
     * Stores state 1, which both worker loops read as the exit request, then quits the looper so
     * run() moves on to join them; if handler is null, only the state changes.
     */
    public void stopClient() {
        Logger.debug("SDPClientThread", "to stop client thread.");

        setState(1);

        if (handler == null) {
            Logger.warn("SDPClientThread", "handler is null");
        } else {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Looper looper = Looper.myLooper();
                            looper.quit();
                        }
                    });
            cancelIdleTimer();
        }
    }

    synchronized private void clearQueue() {
        queue.clear();
    }

    // only 0 (init) and 1 (exit) are stored; any other value just reads the current state
    synchronized private int setState(int newState) {
        if ((1 == newState)
                || (0 == newState)) {
            state = newState;
        }

        return state;
    }

    /**
     * Retries without any pause until the queue accepts the packet, so the caller is held until
     * the queue takes it; always returns 0.
     */
    public static int enqueue(byte type, byte[] data) {
        while (queue.enqueue(type, data, 1)
                != 0) {
            Logger.warn("SDPClientThread", "add to queue failed, try again");
            continue;
        }

        return 0;
    }

    // marks the client as connecting and restarts the connection timer
    private void enterConnecting() {
        phase = 1;
        startConnectTimer();
    }

    private void onConnectCheck() {}

    /**
     * Replaces any pending timer with a fresh 5000 ms one, so each call pushes the deadline back;
     * the cancel step also clears timedOutFlag. Returns -1 if scheduling throws
     * IllegalStateException.
     */
    private int startConnectTimer() {
        int ret = -1;

        synchronized (connectLock) {
            cancelConnectTimer();

            connectTimeoutTask = new ConnectTimeoutTask();

            try {
                connectTimer = new Timer();

                connectTimer.schedule(
                        connectTimeoutTask, 5000L);
                Logger.debug("SDPClientThread", "connection timer started.");
                ret = 0;

            } catch (IllegalStateException e) {
                Logger.error("SDPClientThread", "start timer error: " + e.toString());
                ret = -1;
            }
        }

        return ret;
    }

    /**
     * Fires 5 s after the last enterConnecting(); with phase 1 it raises the timeout and
     * disconnect flags, which the receiver acts on at its next empty read.
     */
    class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (1 == phase) {
                SdpClientThread.timedOutFlag.set(true); // connection timeout
                SdpClientThread.disconnectFlag.set(true);
                return;
            }

            onConnectCheck();
        }
    }

    /**
     * Cancels both the task and its Timer thread and drops the references under the same lock that
     * startConnectTimer() uses; timedOutFlag is reset even when no timer existed. The receiver
     * calls this in its finally block.
     */
    private void cancelConnectTimer() {
        synchronized (connectLock) {
            if (connectTimer != null) {
                connectTimeoutTask.cancel();
                connectTimer.cancel();
                connectTimer.purge();
                connectTimer = null;
                connectTimeoutTask = null;
            }

            SdpClientThread.timedOutFlag.set(false);
        }
    }

    /**
     * Same cancellation as cancelConnectTimer() but for the idle timer, without touching any flag;
     * does nothing when no idle timer is set.
     */
    private void cancelIdleTimer() {
        synchronized (idleLock) {
            if (idleTimer != null) {
                idleTask.cancel();
                idleTimer.cancel();
                idleTimer.purge();
                idleTimer = null;
                idleTask = null;
            }
        }
    }

    class IdleTask extends TimerTask {
        @Override
        public void run() {
            Logger.info("SDPClientThread", "idle, to disconnect");
            SdpClientThread.disconnectFlag.set(true);
        }
    }

    /**
     * Releases the Wi-Fi lock only if it is held; onConnectionError() calls this on the looper
     * thread.
     */
    void releaseWifiLock() {
        if (wifiLock != null) {
            Logger.info("SDPClientThread", "to unlock wifi");
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        } else {
            Logger.info("SDPClientThread", "wifi already released");
        }
    }

    public class SocketSender implements Runnable {

        private SocketChannel socket = null;
        /**
         * Per-sender flag, set after a packet has been written so that this sender stops at its
         * next empty poll.
         */
        private volatile AtomicBoolean disconnectLocal = new AtomicBoolean(false);

        public SocketSender(SocketChannel client) {
            socket = client;
            Logger.debug("SDPClientThread-SEND", "SocketSend");
        }

        /**
         * Drains the shared queue onto the channel. On each empty poll it checks, in this order,
         * the exit state, the shared disconnect flag, its own disconnectLocal and
         * peerDisconnected, and leaves the loop on the first one that holds.
         */
        @Override
        public void run() {
            int retry = 0;
            int watchDog = 0;
            int sent = 0;

            try {
                Logger.debug("SDPClientThread-SEND", "SocketSend start");

                running = true;
                senderRunning.set(true);

                while (true) {
                    PacketData pkt = null;
                    pkt = queue.dequeue(100);

                    if (pkt == null) {
                        if (1 == setState(2)) {
                            Logger.debug(
                                    "SDPClientThread-SEND",
                                    "exit flag is set, prepare to exit.");
                            break;
                        }

                        if (SdpClientThread.disconnectFlag.get()) {
                            Logger.debug(
                                    "SDPClientThread-SEND",
                                    "disconnect flag is set, prepare to disconnect.");
                            break;
                        }

                        if (disconnectLocal.get()) {
                            Logger.debug(
                                    "SDPClientThread-SEND",
                                    "disconnectLocal  flag is set, prepare to disconnect.");
                            break;
                        }

                        if (peerDisconnected.get()) {
                            Logger.debug(
                                    "SDPClientThread-SEND",
                                    "disconnected by peer. to stop.");
                            break;
                        }

                        // watchDog counts empty polls and is never reset, so the 11th empty result
                        // ends the sender and also raises the shared disconnect flag, which stops
                        // the receiver too.
                        watchDog++;
                        if (watchDog > 10) {
                            SdpClientThread.disconnectFlag.set(true);
                            break;
                        }
                        continue;
                    }
                    switch (pkt.type) {
                        case 10:
                            {
                                // wrap() and clear() leave position at 0 and limit at the array
                                // length, so the loop below runs until every byte has been
                                // written.
                                ByteBuffer buffer = ByteBuffer.wrap(pkt.data);
                                buffer.clear();

                                retry = 0;

                                try {
                                    do {
                                        // Retry schedule: the first write has no delay, attempts 2
                                        // to 100 (retry 1 to 99) sleep 20 ms first, attempt 101
                                        // (retry 100) matches neither branch and writes at once,
                                        // and at retry 101 the loop gives up, so there are at most
                                        // 101 writes.
                                        if ((retry > 0)
                                                && (100 > retry)) {
                                            try {
                                                Thread.sleep(20);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        } else if (100 < retry) {
                                            Logger.warn(
                                                    "SDPClientThread-SEND",
                                                    "can not write to socket");
                                            break;
                                        }

                                        retry++;
                                        sent = socket.write(buffer);
                                        Logger.debug(
                                                "SDPClientThread-SEND",
                                                "send " + sent + " bytes to server");
                                    } while (buffer.position() < buffer.capacity());

                                    // Reached after a full write or after giving up; in both cases
                                    // this sender ends at its next empty poll.
                                    disconnectLocal.set(true);

                                } catch (ClosedChannelException e) {
                                    // ClosedChannelException means this side's channel is already
                                    // closed, as the receiver's finally block does; marking
                                    // peerDisconnected stops the receiver loop as well. Other I/O
                                    // errors fall to the outer catch.
                                    peerDisconnected.set(true);
                                    onConnectionError();
                                    Logger.error(
                                            "SDPClientThread-SEND",
                                            "Socket error: " + e.toString());
                                }

                                break;
                            }

                        // Packets of other types are logged and dropped, not queued again.
                        default:
                            {
                                Logger.warn(
                                        "SDPClientThread-SEND",
                                        "type [" + pkt.type + "] not handled");
                                break;
                            }
                    }
                }

            } catch (Exception e) {
                Logger.error("SDPClientThread-SEND", "Error" + e.toString());
                // Any other failure, including other write errors, ends the sender after posting
                // the error cleanup.
                onConnectionError();
            } finally {
                // Runs on every exit path; clearing the queue drops any packet still pending, so a
                // later connection starts with an empty queue.
                senderRunning.set(false);
                clearQueue();
            }
        }
    }

    /**
     * Owns the channel: it connects, starts the sender, reads one framed packet, and always closes
     * the channel and resets shared state in its finally block.
     */
    public class SocketReceiver implements Runnable {
        /**
         * Largest accepted payload length in bytes; a header that announces more is skipped.
         */
        private final int maxPayload = 1500;
        /**
         * Reused for every header; clear() at the top of each pass resets it.
         */
        private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(3);
        private ByteBuffer payloadBuffer = null;
        private SocketChannel channel = null;
        private byte[] packet = null;

        public SocketReceiver() {}

        @Override
        public void run() {
            try {
                Logger.debug("SDPClientThread-RECV", "SocketService run enter");

                // Resets the shared flags left by an earlier connection; without this, a stale
                // disconnect or peer flag would stop both loops at once.
                SdpClientThread.disconnectFlag.set(false);
                SdpClientThread.receiverFlag.set(false);
                SdpClientThread.timedOutFlag.set(false);
                SdpClientThread.peerDisconnected.set(false);

                Logger.info("SDPClientThread-RECV", "Server IP: " + SdpClientThread.serverAddress);

                channel = SocketChannel.open();
                // In non-blocking mode, connect() returns at once and reads return 0 when no data
                // is waiting, so both loops below poll with sleeps instead of blocking.
                channel.configureBlocking(false);
                int count = 0;
                try {
                    channel.connect(new InetSocketAddress(SdpClientThread.serverAddress, SdpClientThread.serverPort));

                    // Polls every 100 ms while count goes 1, 2 and so on; the 51st failed poll
                    // gives up after 50 sleeps, about 5 s. The return still runs the finally
                    // block, which closes the channel.
                    while (!channel.finishConnect()) {
                        count++;
                        if (count % 10 == 0) {
                            Logger.info(
                                    "SDPClientThread-RECV",
                                    "Waiting for connection establish");
                        }

                        if (count > 50) // 5 seconds
                        {
                            Logger.warn("SDPClientThread-RECV", "can not connect.");
                            onConnectionError();
                            return;
                        }

                        Thread.sleep(100); // sleep 100 ms
                    }
                    connected.set(true);
                } catch (SocketException e) {
                    // Covers connection refusals and other socket errors from connect() or
                    // finishConnect(); other exceptions reach the outer catch.
                    Logger.error(
                            "SDPClientThread-RECV",
                            "connect to server failed: " + e.toString());
                    onConnectionError();
                    return;
                }

                Socket so = channel.socket();
                // Turns off Nagle batching so small packets go out without waiting.
                if (so.getTcpNoDelay() == false) {
                    Logger.debug("SDPClientThread-RECV", "set to no delay");
                    so.setTcpNoDelay(true);
                } else {
                    Logger.debug("SDPClientThread-RECV", "already no delay");
                }

                // The sender starts only once the connection exists, so the version packet queued
                // by startSocket() stays in the queue until now.
                sendThread = new Thread(new SocketSender(channel));
                sendThread.start();

                Logger.debug("SDPClientThread-RECV", "OOBInline: " + so.getOOBInline());

                Logger.debug("SDPClientThread-RECV", "socket to read from server");

                // Sets phase 1 and starts the 5 s timer; if no header arrives in time, the timeout
                // task raises disconnectFlag and the empty-read checks below end the loop.
                enterConnecting();

                Logger.info("SDPClientThread-RECV", "success, set to working");
                while (true) {
                    // header
                    headerBuffer.clear();
                    try {
                        // 3-byte header: type (1 byte) and payload length (2 bytes)
                        int read = channel.read(headerBuffer);
                        // In non-blocking mode, -1 means the peer closed its side and 0 means
                        // nothing is waiting yet.
                        if (read < 0) {
                            Logger.debug(
                                    "SDPClientThread-RECV",
                                    "end of stream, disconnected by peer.");
                            peerDisconnected.set(true);
                            break;
                        }
                        // With no data, check the exit state, disconnect flag and peer flag, then
                        // sleep 100 ms and read again; this is where the connect timer's
                        // disconnectFlag takes effect.
                        if (read <= 0) {
                            if (1
                                    == setState(2)) {
                                Logger.debug(
                                        "SDPClientThread-RECV",
                                        "exit flag is set, prepare to exit.");
                                break;
                            }

                            if (SdpClientThread.disconnectFlag.get()) {
                                Logger.debug(
                                        "SDPClientThread-RECV",
                                        "disconnect flag is set, prepare to disconnect.");
                                break;
                            }

                            if (SdpClientThread.peerDisconnected.get()) {
                                Logger.debug(
                                        "SDPClientThread-RECV",
                                        "disconnected by peer. to stop.");
                                break;
                            }

                            Thread.sleep(100);
                            continue;
                        }
                    } catch (IOException e) {
                        onConnectionError();
                        peerDisconnected.set(true);
                        Logger.error(
                                "SDPClientThread-RECV",
                                "socket read handling error, set to idle. " + e.toString());
                        break;
                    }

                    // Restarts the 5 s timer so the payload read below gets its own deadline.
                    enterConnecting();

                    byte[] header = new byte[3];
                    // flip() limits the copy to the bytes just read.
                    headerBuffer.flip();
                    headerBuffer.get(header, 0, header.length);

                    // payload length, big endian
                    short dataLen = 0;
                    // Big-endian length: header bytes 0x01 and 0x2C give 0x0100 | 0x2C = 300. The
                    // mask drops the sign extension of header[1], and the short cast makes values
                    // from 0x8000 up negative, so the check below rejects them.
                    dataLen = (short) (header[1] << 8 & 0xff00);
                    dataLen |= (0x00ff & header[2]);

                    // A length of 1500 (0x05, 0xDC) is accepted and 1501 is not; a rejected header
                    // is dropped and the loop reads the next three bytes as a new header.
                    if ((dataLen > maxPayload) || (dataLen < 0)) {
                        Logger.warn(
                                "SDPClientThread-RECV",
                                "date length invalid:" + dataLen);
                        continue;
                    }

                    if (dataLen > 0) {
                        // body
                        payloadBuffer = ByteBuffer.allocateDirect(dataLen);
                        payloadBuffer.clear();

                        try {
                            // read data
                            int read = channel.read(payloadBuffer);
                            // Reads every 20 ms until the payload is complete, the stream ends, or
                            // exit or disconnect is requested; because the 5 s timer is still
                            // running, a stalled payload ends through disconnectFlag.
                            while ((read >= 0) && payloadBuffer.hasRemaining()
                                    && (1 != setState(2))
                                    && !SdpClientThread.disconnectFlag.get()) {
                                Thread.sleep(20);
                                read = channel.read(payloadBuffer);
                            }
                            // An incomplete payload is discarded: on exit or disconnect the loop
                            // ends, and otherwise it sleeps and returns to the header read, where
                            // an ended stream then shows as -1.
                            if (payloadBuffer.hasRemaining()) {
                                if (1
                                        == setState(2)) {
                                    Logger.debug(
                                            "SDPClientThread-RECV",
                                            "exit flag is set, prepare to exit.");
                                    break;
                                }

                                if (SdpClientThread.disconnectFlag.get()) {
                                    Logger.debug(
                                            "SDPClientThread-RECV",
                                            "disconnect flag is set, prepare to disconnect.");
                                    break;
                                }

                                Thread.sleep(100);
                                continue;
                            }

                        } catch (IOException e) {
                            onConnectionError();

                            peerDisconnected.set(true);
                            Logger.error(
                                    "SDPClientThread-RECV",
                                    "socket read handling error, set to idle. " + e.toString());
                            break;
                        }

                        payloadBuffer.flip();
                        // The stored packet keeps the 3-byte header in front of the payload, so
                        // packet[0] is the type and the handler receives the whole frame.
                        packet = new byte[payloadBuffer.remaining() + header.length];
                        System.arraycopy(header, 0, packet, 0, header.length);
                        payloadBuffer.get(packet, 3, packet.length - 3);
                    } else {
                        // header only, no payload
                        packet = new byte[header.length];
                        System.arraycopy(header, 0, packet, 0, header.length);
                    }

                    byte type = packet[0];
                    switch (type) {
                        case 10:
                            {
                                Logger.debug("SDPClientThread-RECV", "version packet");

                                // The Runnable reads the packet field when the looper runs it on
                                // the client thread; the field is not reassigned after this,
                                // because the loop ends at the break below.
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                int ret = SdpVersionHandler.handleVersion(packet);
                                                if (ret < 0) {
                                                    Logger.error(
                                                            "SDPClientThread-RECV",
                                                            "handle version failed");
                                                } else {
                                                    Logger.info(
                                                            "SDPClientThread-RECV",
                                                            "handle version ok");
                                                }
                                            }
                                        });
                                break;
                            }
                        default:
                            Logger.warn(
                                    "SDPClientThread-RECV",
                                    "type [" + type + "] not handled");
                            break;
                    }
                    // Ends the loop after the first complete packet of any type, so each
                    // connection handles a single reply.
                    break;
                }
            } catch (Exception e) {
                // Unexpected failures, including errors while opening the channel, post the error
                // cleanup and mark the client idle.
                Logger.error("SDPClientThread-RECV", "Error" + e.toString());
                onConnectionError();
                clientState.setValue(0);
                Logger.error(
                        "SDPClientThread-RECV",
                        "socket client handling error, set to idle");
            } finally {
                // This block runs on every exit, including the early returns after a failed
                // connect.
                connected.set(false);

                // Stops the connect timer so it cannot raise flags during a later connection.
                cancelConnectTimer();

                if (channel != null) {
                    Logger.debug("SDPClientThread-RECV", "close socket channel.");
                    try {
                        channel.close();
                    } catch (Exception e) {
                        Logger.error(
                                "SDPClientThread-RECV",
                                "close socket error" + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug("SDPClientThread-RECV", "socket channel is not valid.");
                }

                // Drops any packets the sender had not yet written.
                clearQueue();

                // running is cleared only here, so isRunning() stays true until the receiver ends,
                // even if the sender finished first.
                running = false;

                clientState.setValue(0);
                Logger.warn("SDPClientThread-RECV", "stopped, set to idle");
            }
        }
    }
}
