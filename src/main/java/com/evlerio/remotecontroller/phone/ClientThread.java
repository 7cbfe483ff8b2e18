/*
 * Runs the phone side of a remote-control link to a TV server over TCP, exchanging framed packets.
 * A looper thread created in run accepts posted work. connect or connectDirect picks the target
 * address and posts startSession, which launches a SocketReceiver; the receiver opens the channel,
 * starts a SocketSender and dispatches incoming packets by their type byte to handler classes. The
 * public send methods check the session handle and auth state, build a typed packet and put it on
 * the static sendQueue, which the sender writes to the socket. Static atomic flags and the exit
 * state tell the three threads when to stop, and a ten-second silence timer first reports
 * congestion and then forces a disconnect.
 */
package com.evlerio.remotecontroller.phone;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.PacketData;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.common.ServiceInfo;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.protocol.PlayCtrlData;
import com.evlerio.airkan.protocol.RpControlData;
import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.remotecontroller.packet.MiracastCtrlData;
import com.evlerio.remotecontroller.packet.MiracastCtrlPacket;
import com.evlerio.remotecontroller.packet.PlayCtrlPacket;
import com.evlerio.remotecontroller.packet.RCInputCtrlData;
import com.evlerio.remotecontroller.packet.RCInputCtrlPacket;
import com.evlerio.remotecontroller.packet.RPControlPacket;
import com.evlerio.remotecontroller.packet.SendKeyData;
import com.evlerio.remotecontroller.packet.SendKeyPacket;
import com.evlerio.remotecontroller.packet.SendTouchData;
import com.evlerio.remotecontroller.packet.SendTouchPacket;
import com.evlerio.remotecontroller.packet.VersionPacket;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start this thread before calling connect or connectDirect, because both post work to the handler
 * that only run creates. shutdown ends the looper, and run then joins the socket threads.
 */
public class ClientThread extends Thread {

    /**
     * Mutable int holder used for authState, whose values in this class are 0 when idle, 1 once
     * the version packet is queued and 2 once the service has been reported connected.
     */
    public class StateHolder {
        private int state;
        public StateHolder() {
            state = 0;
        }
        public int getState() {
            return state;
        }
        public void setState(int s) {
            state = s;
        }
    }
    /**
     * client thread state
     */
    private volatile static int state = 0;

    /**
     * socket thread main loop flag
     */
    private volatile static AtomicBoolean disconnectFlag = new AtomicBoolean(false);
    /**
     * Set together with disconnectFlag on the timer's second expiry, and cleared again whenever
     * cancelConnectTimer runs.
     */
    private volatile static AtomicBoolean timeoutFlag = new AtomicBoolean(false);
    /**
     * Marks a disconnect requested by the app. notifyDisconnected reads it to skip the callback,
     * and each new SocketReceiver resets it when it starts.
     */
    private volatile static AtomicBoolean localDisconnectFlag = new AtomicBoolean(false);
    /**
     * True while a SocketSender loop is alive; connect and connectDirect wait for it to drop
     * before starting another session.
     */
    private volatile static AtomicBoolean sendingFlag = new AtomicBoolean(false);
    /**
     * True from the moment finishConnect succeeds until the receiver's finally block; connect also
     * waits on it.
     */
    private volatile static AtomicBoolean connectedFlag = new AtomicBoolean(false);
    /**
     * Set when the server ends the stream or a read or write fails; each socket loop returns once
     * it sees this flag on an idle pass.
     */
    private volatile static AtomicBoolean peerClosedFlag = new AtomicBoolean(false);

    /**
     * Set when a sender thread starts and cleared when either socket thread exits; connect and
     * connectDirect read it as "a session is live".
     */
    private volatile static boolean running = false;

    /**
     * video service callback
     */
    public static RcServiceCallback videoServiceCallback = null;

    /**
     * video server ip address
     */
    public static String serverIp = "192.168.1.4";
    /**
     * video server port
     */
    public static int serverPort = 30612;

    /**
     * packet queue between socket and application
     */
    public static PacketQueue sendQueue = new PacketQueue(20);

    /**
     * extra data parser
     */
    private static MdnsExtraData extraDataParser = new MdnsExtraData();

    /**
     * remote server version information
     */
    private static ProtocolInfo remoteVersion = new ProtocolInfo();

    /**
     * state of remote controlling state
     */
    private StateHolder authState = new StateHolder();

    /**
     * handler of this thread's looper
     */
    private Handler handler = null;

    /**
     * connection timer
     */
    private Timer timer = null;
    /**
     * Task of the current timer. It is always replaced or cleared together with timer, under
     * timerLock.
     */
    private ConnectTimerTask connectTimerTask = null;
    /**
     * 1: waiting for data from the server;
     * 2: network congestion already reported.
     */
    private int phase = 0;

    /**
     * app context
     */
    private Context context = null;

    /**
     * data transfer thread
     */
    private Thread socketThread = null;
    /**
     * Assigned by the receiver only after the channel connects, so a failed connection leaves it
     * unchanged.
     */
    private Thread sendThread = null;

    /**
     * timer synchronization lock
     */
    private Object timerLock = new Object();

    /**
     * constructor
     * @param con application context
     */
    public ClientThread(Context con) {
        // Kept so incoming IR packets can be passed to RcIrHandler together with a context.
        context = con;
    }

    /**
     * Builds a looper for this thread and blocks in Looper.loop until shutdown posts a quit. The
     * exit state that shutdown sets makes both socket loops return on their next idle pass, so the
     * joins below can complete.
     */
    @Override
    public void run() {
        Logger.debug("RCClientThread", "ClientThread start");
        // init
        updateState(0);
        // Phase 0 means no timer cycle has started yet; beginConnecting moves it to 1.
        phase = 0;

        // handler for this thread
        Looper.prepare();
        // connect and connectDirect call post on this handler without a null check, so this line
        // must run before either is used.
        handler = new Handler();
        Looper.loop();

        // wait for the packet handling thread to exit.
        Logger.info("RCClientThread", "waiting for socket thread to exit");
        // The receiver is joined first; it is the thread that starts the sender, so sendThread is
        // read only after that start has or has not happened.
        try {
            if (socketThread != null) {
                socketThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (sendThread != null) {
                sendThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // thread end
        Logger.info("RCClientThread", "ClientThread exit");
    }

    /**
     * @param aCallback video service callback
     */
    public void registerVideoCallback(RcServiceCallback aCallback) {
        Logger.info("RCClientThread", "register video service callback");
        videoServiceCallback = aCallback;
    }

    /**
     * remove video callback
     */
    public void unregisterVideoCallback() {
        videoServiceCallback = null;
    }

    /**
     * @param handle           handle of the controlling session
     * @param connectSessionId session id of this connection
     * @param remoteDeviceName the remote tv name to connect
     * @return 0 for success, < 0 for failure
     */
    public int connect(final String handle, final String connectSessionId, final String remoteDeviceName) {
        // Runs on the caller's thread and only schedules the work, so a return of 0 means
        // startSession was posted, not that the socket is up. The result arrives later through the
        // callback.
        int ret = 0;
        if (ClientThread.running) {
            Logger.debug("RCClientThread", "already running");
            // check the remote device
            String remoteName = SessionIds.getDeviceName();
            // Same device as the live session: no new socket is opened, and the posted
            // notifyServiceConnected issues a fresh session id and reports status 0 again.
            if (remoteName != null && remoteName.equals(remoteDeviceName)) {
                Logger.warn("RCClientThread", "already connected, ignore:" + remoteDeviceName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyServiceConnected();
                    }
                });
                return ret;
            } else {
                Logger.debug("RCClientThread", "disconnect " + remoteName + " first");
                // disconnect only raises flags; the socket threads act on them at their next idle
                // poll, and the wait loop below covers that delay.
                disconnect();
            }
        }

        // check if it's disconnecting
        if (ClientThread.disconnectFlag.get()) {
            /**
             * wait until the send/receive threads exited
             */
            Logger.warn("RCClientThread", "waiting the socket disconnected");
            int i = 0;
            // Loops until both the sender and the receiver have finished their cleanup.
            while (sendingFlag.get() || connectedFlag.get()) {
                // The limit is 3000 / 60 = 50, so after about 50 sleeps of 50 ms, roughly 2.5
                // seconds, it gives up and returns -1 without posting anything.
                if ((++i) > 3000 / 60) {
                    Logger.error("RCClientThread", "waiting the socket disconnected error");
                    return -1;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Looks the name up among the discovered devices; if there is no match, -1 is returned and
        // nothing is posted.
        ServiceInfo serv = RCClientService.deviceManager.findDeviceByName(remoteDeviceName);
        if (serv == null) {
            // device not found
            Logger.error("RCClientThread", "Server info not found:" + remoteDeviceName);
            ret = -1;
        } else {
            // These statics are read by SocketReceiver when it opens the channel, so they must be
            // set before startSession is posted.
            ClientThread.serverIp = serv.lastAddress();
            ClientThread.serverPort = serv.port;
            // parse data first
            boolean result = extraDataParser.parseExtraData(serv.type);
            if (!result) {
                Logger.error("RCClientThread", "parse extra data error");
                remoteVersion = new ProtocolInfo();
            } else {
                Logger.debug("RCClientThread", "parse extra data success");
                remoteVersion = extraDataParser.getProtocolVersion();
                if (remoteVersion == null) {
                    Logger.info("RCClientThread", "no remote version info");
                    remoteVersion = new ProtocolInfo();
                }
            }
            Logger.info("RCClientThread", "remote version:0x" + Integer.toHexString(remoteVersion.getCode())
                    + " desc:" + remoteVersion.getDescription());

            // Posting runs startSession on the looper thread, in order with the other work posted
            // to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startSession(handle, connectSessionId, remoteDeviceName);
                }
            });
        }

        return ret;
    }


    public int connectDirect(final String handle, final String connectSessionId, final String ip, final int port) {
        // Follows the same flow as connect but with a literal address and port. The
        // already-connected test compares only the IP, so a different port on the same IP counts
        // as connected, and there is no device lookup or version parsing.
        int ret = 0;
        if (ClientThread.running) {
            Logger.debug("RCClientThread", "already running");
            // check the remote device
            if ((ClientThread.serverIp != null) && ClientThread.serverIp.equals(ip)) {
                Logger.warn("RCClientThread", "already connected, ignore:" + ip);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyServiceConnected();
                    }
                });
                return ret;
            } else {
                Logger.debug("RCClientThread", "release " + ip + " first");
                disconnect();
            }
        }

        // check if it's disconnecting
        if (ClientThread.disconnectFlag.get()) {
            /**
             * wait until the send/receive threads exited
             */
            Logger.warn("RCClientThread", "waiting the socket disconnected");
            int i = 0;
            while (sendingFlag.get() || connectedFlag.get()) {
                if ((++i) > 3000 / 60) {
                    Logger.error("RCClientThread", "waiting the socket disconnected error");
                    return -1;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // direct ip
        serverIp = ip;
        serverPort = port;
        remoteVersion = new ProtocolInfo();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null device name tells startSession that the destination is the address set
                // just above; that null is what gets recorded in SessionIds.
                startSession(handle, connectSessionId, null);
            }
        });
        return ret;

    }

    private boolean isReachable2(String host) {
        // Resolves the host and probes it with a one-second timeout; any exception, including a
        // failed name lookup, leaves the result false.
        boolean ret = false;
        try {
            InetAddress u = InetAddress.getByName(host);
            ret = u.isReachable(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.info("RCClientThread", "ip: " + host + " Reachable? " + ret);
        return ret;
    }

    /**
     * start a session with given server id
     * @param handle           handle of the controlling session
     * @param connectSessionId session id of this connection
     * @param remoteDeviceName remote device name. if this parameter is null, the destination server
     *                         will be the specified ip address
     * @return 0 for success, < 0 for failure
     */
    private int startSession(String handle, String connectSessionId, String remoteDeviceName) {

        // Runs on the looper thread. The version packet is queued before the socket exists and
        // waits in sendQueue until the receiver connects and starts the sender. Key, play and
        // other packets need auth state 2, so the version packet is written before any of them.
        Logger.debug("RCClientThread", "startSocket");
        // clear queue
        clearSendQueue();

        // start socket client

        try {
            // Stale packets from an earlier session have already been dropped by the line above,
            // so nothing old reaches the new server.
            Logger.debug("RCClientThread", "to start Socket thread.");
            socketThread = new Thread(new SocketReceiver());
            socketThread.start();
            Logger.info("RCClientThread", "start Socket thread success.");
        } catch (Exception e) {
            Logger.error("RCClientThread", "Strt connection to server error.");
            e.printStackTrace();
            // The posted Runnables discard this return value; a failure here shows only in the
            // log.
            return -1;
        }
        // inform the TV of the phone's version information
        sendVersion(connectSessionId);
        // State 1 means "waiting for connection". The receiver's cleanup reports -3 if it still
        // finds 1, which happens when the connect attempt times out.
        authState.setState(1);

        SessionIds.setClientId(handle);
        SessionIds.setDeviceName(remoteDeviceName);
        Logger.debug("RCClientThread", "Set state to auth");

        return 0;
    }

    /**
     * notify the app the service is ready
     * @return 0 for success, < 0 for failure
     */
    private int notifyServiceConnected() {
        // Each call generates a new session id and passes it as the handle with status 0; the send
        // methods later compare their handle argument with SessionIds.getSessionId().
        int handle = SessionIds.generateSessionId();
        try {
            Logger.debug("RCClientThread", "call service callback. handle: " + handle);
            // Auth moves to 2 even when no callback is registered, and state 2 is what unlocks
            // every send method.
            authState.setState(2);
            if (videoServiceCallback != null) {
                try {
                    videoServiceCallback.onStatusChanged(handle, 0);
                    Logger.debug("RCClientThread", "after call video service callback.");
                } catch (DeadObjectException e) {
                    // A dead remote callback is dropped so that later notifications skip it
                    // instead of failing again.
                    Logger.warn("RCClientThread", "sVideoServiceCallback dead:" + e.toString());
                    videoServiceCallback = null;
                }
            } else {
                Logger.info("RCClientThread", "video service callback is not available.");
            }
        } catch (Exception e) {
            Logger.error("RCClientThread", "service callback error." + e.toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * notify the app that connecting to the service has failed
     * @return 0 for success, < 0 for failure
     */
    private int notifyConnectFailed() {
        // Reports status -3 with handle 0. It is called on read, write and connect failures, and
        // from the receiver cleanup when auth never left state 1.
        try {
            if (videoServiceCallback != null) {
                try {
                    videoServiceCallback.onStatusChanged(0, -3);
                } catch (DeadObjectException e) {
                    Logger.warn("RCClientThread", "sVideoServiceCallback dead:" + e.toString());
                    videoServiceCallback = null;
                }
            }
            Logger.debug("RCClientThread", "connect to server failed");
        } catch (Exception e) {
            Logger.debug("RCClientThread", "service callback error." + e.toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * report a failed connection, telling whether the server host is reachable at all
     */
    private int notifyNetworkCheck() {
        // Called on the receiver thread, which isReachable2 blocks for up to a second. It reports
        // -4 when the host answers the probe and -5 when it does not, both with handle 0.
        try {
            if (videoServiceCallback != null) {
                try {
                    if (true == isReachable2(serverIp)) {
                        videoServiceCallback.onStatusChanged(0, -4);
                    } else {
                        videoServiceCallback.onStatusChanged(0, -5);
                    }
                } catch (DeadObjectException e) {
                    Logger.warn("RCClientThread", "sVideoServiceCallback dead:" + e.toString());
                    videoServiceCallback = null;
                }
            }
        } catch (RemoteException e) {
            Logger.debug("RCClientThread", "service callback error." + e.toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * send controlling session version information
     * @return 0 for success, < 0 for failure
     */
    private int sendVersion(String clientId) {
        // Type 5 carries this phone's protocol version and the given session id string. If the
        // packet cannot be built, nothing is queued and -1 is returned.
        int ret = -1;
        /**
         * get version information
         */
        ProtocolInfo version = RCClientService.getProtocol();
        Logger.debug("RCClientThread", "to send version:0x" + Integer.toHexString(version.getCode())
                + " desc:" + version.getDescription());

        /**
         * make packet data
         */
        VersionPacket packet = new VersionPacket();
        VersionData versionData = new VersionData(version, clientId);
        if (packet.makePacket(versionData) == 0) {
            Logger.debug("RCClientThread", "make version success");
            enqueue((byte) 5, packet.getData());
            Logger.debug("RCClientThread", "add version to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "make version failed");
        }

        return ret;
    }

    /**
     * send remote control data
     * @param handle     handle of the controlling session
     * @param aSendValue remote controlling information
     * @return 0 for success, < 0 for failure
     */
    public int sendKey(int handle, KeyEvent aSendValue, String deviceName) {

        // Every send method follows the same order: reject a mismatched handle, require auth state
        // 2, build the typed packet, then queue it. A return of 0 means queued, not delivered.
        int ret = -1;
        Logger.debug("RCClientThread", "to send key:" + (aSendValue == null ? "null" : aSendValue.toString()) + " extra:" + deviceName);

        /**
         * check if handle matches
         */
        int sessionId = SessionIds.getSessionId();
        // A session id of 0 or less turns off the handle check, so any handle passes in that case.
        if (sessionId > 0 && sessionId != handle) {
            Logger.error("RCClientThread", "handle does not match.");
            return ret;
        }

        /**
         * check if not working
         */
        if (2 != authState.getState()) {
            Logger.error("RCClientThread", "not in working state, auth first");
            return ret;
        }

        /**
         * make packet data
         */
        SendKeyPacket packet = new SendKeyPacket();
        SendKeyData keyData = new SendKeyData(aSendValue, deviceName);
        if (packet.makePacket(keyData) == 0) {
            Logger.debug("RCClientThread", "make send success");
            // Outgoing key packets use type byte 4; incoming type 4 packets are dispatched to
            // RemoteControlHandler.
            enqueue((byte) 4, packet.getData());
            Logger.debug("RCClientThread", "add send to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "make send failed");
        }
        return ret;
    }

    /**
     * play configuration data to big TV
     * @param handle         handle of the controlling session
     * @param basicPlayData  media basic information
     * @param evlerioPlayData evlerio information
     * @return 0 for success, < 0 for failure
     */
    public int sendPlay(int handle, ParcelVideoBasicInfo basicPlayData, ParcelEvlerioVideoInfo evlerioPlayData) {

        int ret = -1;
        // basicPlayData is dereferenced for this log line before any check, so a null argument
        // throws here.
        Logger.debug("RCClientThread", "to play:" + basicPlayData.title + " url:" + basicPlayData.url);
        /**
         * check handle
         */
        int sessionId = SessionIds.getSessionId();
        if (sessionId > 0 && sessionId != handle) {
            Logger.error("RCClientThread", "handle does not match.");
            return ret;
        }

        /**
         * not in working state
         */
        if (2 != authState.getState()) {
            Logger.error("RCClientThread", "not in working state, auth first");
            return ret;
        }

        /**
         * make packet data
         */
        PlayCtrlPacket packet = new PlayCtrlPacket();
        // PlayCtrlData is built with null as its second argument and false as its last; the packet
        // is made with makePlayPacket and queued as type 3.
        PlayCtrlData playData = new PlayCtrlData(basicPlayData, null, evlerioPlayData, false);
        if (packet.makePlayPacket(playData) == 0) {
            Logger.debug("RCClientThread", "make play success");
            enqueue((byte) 3, packet.getData());
            Logger.debug("RCClientThread", "add play to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "make play failed");
            return ret;
        }

        return ret;
    }

    public int sendTouch(int handle, MotionEvent aSendValue, String deviceName) {

        int ret = -1;
        /**
         * check if handle matches
         */
        int sessionId = SessionIds.getSessionId();
        // Both the caller's handle and the current session id are logged, so a mismatch rejected
        // below can be traced.
        Logger.info("RCClientThread", "Handle1: " + handle);
        Logger.info("RCClientThread", "Handle2: " + sessionId);
        if (sessionId > 0 && sessionId != handle) {
            Logger.error("RCClientThread", "handle does not match.");
            return ret;
        }

        /**
         * When not in working state, just return
         */
        if (2 != authState.getState()) {
            Logger.error("RCClientThread", "not in working state, auth first");
            return ret;
        }

        /**
         * make packet data
         */
        SendTouchPacket packet = new SendTouchPacket();
        SendTouchData sendTouchData = new SendTouchData(aSendValue, deviceName);
        if (packet.makePacket(sendTouchData) == 0) {
            // Touch packets use type 6; the receiver only logs incoming type 6 and passes it to no
            // handler.
            enqueue((byte) 6, packet.getData());
            Logger.debug("RCClientThread", "add send to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "make send failed");
        }

        return ret;
    }


    public int sendInputMethod(int handle, int status, String jsonString) throws RemoteException {

        int ret = -1;
        // check handle
        int sessionId = SessionIds.getSessionId();
        if (sessionId > 0 && sessionId != handle) {
            Logger.error("RCClientThread", "Handle does not match.");
            return ret;
        }

        // return if not working
        if (2 != authState.getState()) {
            Logger.error("RCClientThread", "Not in working state, auth first");
            return ret;
        }

        RCInputCtrlPacket packet = new RCInputCtrlPacket();
        RCInputCtrlData inputCtrlData = new RCInputCtrlData(status, jsonString);
        if (packet.makePacket(inputCtrlData) == 0) {
            // Input-method packets use type 8; incoming type 8 packets go to RcInputEventHandler.
            enqueue((byte) 8, packet.getData());
            Logger.debug("RCClientThread", "Add send to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "Make send failed");
        }

        return ret;
    }

    public int sendRemoteCommand(int handle, int command, String jsonString) {

        int ret = -1;
        // check handle
        int sessionId = SessionIds.getSessionId();
        if (sessionId > 0 && sessionId != handle) {
            Logger.error("RCClientThread", "Handle does not match.");
            return ret;
        }

        // return if not working
        if (2 != authState.getState()) {
            Logger.error("RCClientThread", "Not in working state, auth first");
            return ret;
        }

        MiracastCtrlPacket packet = new MiracastCtrlPacket();
        MiracastCtrlData data = new MiracastCtrlData(command, jsonString);
        if (packet.makePacket(data) == 0) {
            // Remote commands use type 9. The receiver switch has no case for 9, so incoming
            // packets of that type are logged as not handled.
            enqueue((byte) 9, packet.getData());
            Logger.debug("RCClientThread", "Add send to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "Make send failed");
        }

        return ret;
    }

    public int sendMediaControl(int handle, int category, int type, int info) {
        int ret = -1;

        // check handle
        int sessionId = SessionIds.getSessionId();
        if (sessionId > 0 && sessionId != handle) {
            Logger.error("RCClientThread", "Handle does not match.");
            return ret;
        }

        // return if not working
        if (2 != authState.getState()) {
            Logger.error("RCClientThread", "Not in working state, auth first");
            return ret;
        }

        RPControlPacket packet = new RPControlPacket();
        RpControlData data = new RpControlData(category, type, info);
        if (packet.makePacket(data) == 0) {
            // Media-control packets use type 7 and carry the category, type and info values as
            // given.
            enqueue((byte) 7, packet.getData());
            Logger.debug("RCClientThread", "Add send to queue success");
            ret = 0;
        } else {
            Logger.debug("RCClientThread", "Make send failed");
        }

        return ret;
    }

    /**
     * disconnect from server
     * @return always 0
     */
    public int disconnect() {
        Logger.debug("RCClientThread", "to disconnect.");

        // localDisconnectFlag is set before disconnectFlag, so any socket thread that reacts to
        // disconnectFlag already sees a local request, and notifyDisconnected stays silent. A
        // timer-forced disconnect sets only disconnectFlag and is still reported.
        localDisconnectFlag.set(true);
        disconnectFlag.set(true);
        return 0;
    }

    /**
     * stop this client thread
     */
    public void shutdown() {
        Logger.debug("RCClientThread", "to stop client thread.");

        // exit the socket handling thread
        updateState(1);

        // exit the message handler
        if (handler == null) {
            Logger.warn("RCClientThread", "handler is null");
        } else {
            // The quit runs on the looper thread itself. Looper.loop then returns in run, which
            // moves on to the joins.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    /**
     * clear send queue
     */
    synchronized private void clearSendQueue() {
        // Called from the looper thread and from both socket threads when they exit; synchronized
        // on this instance.
        sendQueue.clear();
    }

    /**
     * update application state; only idle (0) and exit (1) are stored
     * @param newState new state
     * @return application state after update
     */
    synchronized private int updateState(int newState) {
        // Values other than 0 and 1 leave state unchanged, so the socket loops use updateState(2)
        // as a plain read that returns 1 only after shutdown.
        if ((1 == newState) || (newState == 0)) {
            state = newState;
        }
        return state;
    }

    /**
     * add packet to send queue
     * @param type packet type
     * @param data packet data
     * @return 0 for success, < 0 for failure
     */
    synchronized public static int enqueue(byte type, byte[] data) {

        // Retries with no pause until the queue accepts the packet, so the calling thread spins
        // for as long as the queue refuses. The method is static synchronized, so all enqueuers
        // share one lock, and the result is always 0.
        while (sendQueue.enqueue(type, data, 1) != 0) {
            Logger.warn("RCClientThread", "add to queue failed, try again");
        }
        Logger.debug("RCClientThread", "add to queue success");

        return 0;
    }

    /**
     * (re)start the connection timer while waiting for data from the server
     */
    private void beginConnecting() {
        // Called once the channel connects and again after every received header, so any traffic,
        // heartbeats included, moves the timeout 10 seconds further away and returns phase to 1.
        phase = 1;
        startConnectTimer();
    }

    /**
     * access network time out
     */
    private void onNetworkCongestion() {

        // Runs on the timer's thread; the app callback is posted so that it runs on the looper
        // thread instead.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoServiceCallback != null) {
                    Logger.warn("RCClientThread", "inform app on network congestion");
                    try {
                        videoServiceCallback.onError();
                    } catch (DeadObjectException e) {
                        Logger.warn("RCClientThread", "sVideoServiceCallback dead:" + e.toString());
                        videoServiceCallback = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // Phase 2 makes the next expiry force a disconnect. A silent server is therefore reported
        // at 10 seconds and dropped at 20 seconds, unless data arrives in between and
        // beginConnecting resets phase to 1.
        phase = 2;
        startConnectTimer();
    }

    /**
     * reports network congestion on the first timeout
     * and requests a disconnect on the second one
     */
    class ConnectTimerTask extends TimerTask {
        @Override
        public void run() {
            // Phase 2 means congestion has already been reported. The flags set here are seen by
            // both socket loops on their next idle poll, which ends the session through their
            // usual exit paths.
            if (2 == phase) {
                timeoutFlag.set(true);
                disconnectFlag.set(true);
            } else {
                onNetworkCongestion();
            }
        }
    }

    /**
     * start connection timer
     */
    private int startConnectTimer() {

        synchronized (timerLock) {
            // Cancelling first leaves at most one pending task. Each restart creates a new Timer
            // with its own background thread.
            cancelConnectTimer();

            connectTimerTask = new ConnectTimerTask();
            // fires after 10 seconds
            try {
                timer = new Timer();
                // One-shot delay of 10000 ms, that is 10 seconds of silence before
                // ConnectTimerTask runs.
                timer.schedule(connectTimerTask, 10000);
                Logger.debug("RCClientThread", "connection timer started.");
            } catch (IllegalStateException e) {
                // Both callers ignore this -1; if scheduling fails, no timeout is armed.
                return -1;
            }
        }
        return 0;
    }

    /**
     * stop last connection timer
     */
    private void cancelConnectTimer() {

        synchronized (timerLock) {
            // purge removes the cancelled task from the timer queue. timeoutFlag is cleared below
            // even when no timer exists.
            if (timer != null) {
                connectTimerTask.cancel();
                timer.cancel();
                timer.purge();
                timer = null;
                connectTimerTask = null;
            }
            ClientThread.timeoutFlag.set(false);
        }
    }

    private void notifyDisconnected() {
        // Skipped for disconnects the app asked for. Otherwise, for example after a timer-forced
        // disconnect or a peer close, the drop is reported through the callback's onConnected.
        if (localDisconnectFlag.get()) {
            Logger.info("RCClientThread", "instruction from app, not need to send back");
        } else if (videoServiceCallback != null) {
            try {
                videoServiceCallback.onConnected();
                Logger.debug("RCClientThread", "send disconnected to video activity");
            } catch (DeadObjectException e) {
                Logger.warn("RCClientThread", "sVideoServiceCallback dead:" + e.toString());
                videoServiceCallback = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Logger.debug("RCClientThread", "after call service callback.");
        }
    }

    /**
     * Owns the socket channel for one session. It connects, starts the sender, reads framed
     * packets until a stop condition appears, and cleans up shared state in its finally block on
     * every exit path.
     */
    public class SocketReceiver implements Runnable {

        /**
         * receive packet header buffer
         */
        private ByteBuffer inBufHead = null;
        /**
         * max payload size
         */
        private final int maxPayload = 1500;
        /**
         * receive packet payload buffer
         */
        private ByteBuffer payload = null;
        /**
         * receive packet buffer
         */
        private byte[] packet = null;
        /**
         * socket channel
         */
        private SocketChannel aChannel = null;

        /**
         * constructor
         */
        public SocketReceiver() {
            /**
             * allocate buffer
             */
            inBufHead = ByteBuffer.allocateDirect(3);
            // The header buffer holds 3 bytes: a type byte and a two-byte big-endian body length.
            // The body and packet arrays are created for each message inside run.
            payload = null;
            packet = null;
            aChannel = null;
        }

        /**
         * thread main loop
         */
        @Override
        public void run() {
            // Clearing the flags on the new thread lets a session start after an earlier
            // disconnect; connect's wait loop has already let the old threads finish or has timed
            // out.
            try {
                String ipString = null;
                Logger.debug("RCCliThd-RECV", "SocketService run enter");
                ClientThread.disconnectFlag.set(false);
                ClientThread.localDisconnectFlag.set(false);
                ClientThread.timeoutFlag.set(false);
                ClientThread.peerClosedFlag.set(false);
                try {
                    // The interface scan only finds a local IPv4 address for the log line, and its
                    // errors are printed and ignored. The break ends only the address loop, so the
                    // value kept comes from the last non-loopback interface that has one.
                    Enumeration<NetworkInterface> enumeration = NetworkInterface
                            .getNetworkInterfaces();
                    while (enumeration.hasMoreElements()) {
                        NetworkInterface nif = enumeration.nextElement();
                        Logger.debug("RCCliThd-RECV", "DisplayName:" + nif.getDisplayName());
                        Logger.debug("RCCliThd-RECV", "Name:" + nif.getName());
                        if (!nif.isLoopback()) {
                            Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                            while (inetAddresses.hasMoreElements()) {
                                InetAddress ip = inetAddresses.nextElement();
                                if (ip instanceof Inet4Address) {
                                    ipString = ip.getHostAddress();
                                    Logger.debug("RCCliThd-RECV", "IP:" + ipString);
                                    break;
                                } else if (ip instanceof Inet6Address) {
                                    Logger.debug("RCCliThd-RECV", "IPv6:" + ip.getHostAddress());
                                } else {
                                    Logger.warn("RCCliThd-RECV", "invalid ip");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.info("RCCliThd-RECV", "Server IP: " + serverIp + " Local IP:" + ipString);

                // Non-blocking mode makes connect and read return at once, which lets this thread
                // poll and check the stop flags between attempts.
                aChannel = SocketChannel.open();
                aChannel.configureBlocking(false);
                try {
                    Logger.info("RCCliThd-RECV", "socket Channel connect start!!");
                    aChannel.connect(new InetSocketAddress(serverIp, serverPort));
                    /**
                     * wait for connection success
                     */
                    int count = 0;
                    // Polls every 100 ms and logs every 10th poll, about once a second. After the
                    // 101st unfinished poll, about 10 seconds, it sends the network check and
                    // returns into the finally block, where auth state 1 also triggers a -3
                    // report.
                    while (false == aChannel.finishConnect()) {
                        /**
                         * log every second; give up and check the network
                         * after about 10 seconds
                         */

                        count++;
                        if (count % 10 == 0) {
                            Logger.info("RCCliThd-RECV", "Waiting for connection establish");
                        }
                        if (count > 100) {
                            Logger.warn("RCCliThd-RECV", "can not connect.");
                            notifyNetworkCheck();
                            return;
                        }
                        Thread.sleep(100);
                    }
                    connectedFlag.set(true);
                    Logger.info("RCCliThd-RECV", "socket Channel connected!!");
                } catch (SocketException e) {
                    Logger.error("RCCliThd-RECV", "connect to server failed: " + e.toString());
                    // The rethrow lands in the outer catch, which adds a -3 report and sets auth
                    // to 0 before the finally cleanup runs.
                    notifyNetworkCheck();
                    // throw out connection failed exception
                    throw e;
                }

                // get socket
                Socket aSocket = aChannel.socket();
                // TCP_NODELAY sends small control packets at once instead of holding them back to
                // combine them (Nagle's algorithm).
                if (false == aSocket.getTcpNoDelay()) {
                    Logger.debug("RCCliThd-RECV", "set to no delay");
                    aSocket.setTcpNoDelay(true);
                } else {
                    Logger.debug("RCCliThd-RECV", "already no delay");
                }

                // The sender starts only now, so the version packet queued by startSession is
                // written after the connection exists; running becomes true inside that thread.
                sendThread = new Thread(new SocketSender(aChannel));
                sendThread.start();
                Logger.debug("RCCliThd-RECV", "OOBInline: " + aSocket.getOOBInline());
                // idle
                Logger.debug("RCCliThd-RECV", "socket to read from server");
                // The silence timer is started before success is reported, so a server that never
                // sends anything is detected.
                beginConnecting();
                // notify service Connect
                notifyServiceConnected();
                Logger.info("RCCliThd-RECV", "success, set to working");

                while (true) {
                    /**
                     * StartWaiting to read message header
                     */
                    inBufHead.clear();
                    try {
                        // A non-blocking read returns 0 when nothing is waiting and -1 at end of
                        // stream.
                        int headRead = aChannel.read(inBufHead);
                        if (headRead < 0) {
                            // end of stream: the TV closed the link
                            ClientThread.peerClosedFlag.set(true);
                        }
                        if (0 >= headRead) {
                            // Idle pass: the exit state, then a local or timer disconnect, then a
                            // peer close are checked in that order, and if none is set the loop
                            // sleeps 100 ms.
                            if (1 == updateState(2)) {
                                Logger.debug("RCCliThd-RECV", "exit flag is set, prepare to exit.");
                                return;
                            }
                            if (disconnectFlag.get()) {
                                Logger.debug("RCCliThd-RECV", "disconnect flag is set, prepare to disconnect.");
                                return;
                            }
                            if (peerClosedFlag.get()) {
                                Logger.debug("RCCliThd-RECV", "disconnected by peer. to stop.");
                                return;
                            }
                            Thread.sleep(100);
                            continue;
                        }
                    } catch (IOException ie) {
                        // peer closed
                        notifyConnectFailed();
                        ClientThread.peerClosedFlag.set(true);
                        // shutdown client
                        Logger.error("RCCliThd-RECV", "socket read handling error, set to idle. " + ie.toString());
                        return;
                    }

                    // Any header that arrives restarts the silence timer.
                    beginConnecting();
                    byte[] header = new byte[3];
                    inBufHead.flip();
                    inBufHead.get(header, 0, header.length);
                    // get message body length
                    short len = (short) (((short) header[1] << 8) & 0xff00 | ((short) header[2] & 0xff));
                    // check message length
                    if ((len > maxPayload) || (len < 0)) {
                        Logger.warn("RCCliThd-RECV", "date length invalid:" + len);
                        continue;
                    } else if (len > 0) {
                        /**
                         * need to read message body
                         */
                        payload = ByteBuffer.allocateDirect(len);
                        payload.clear();

                        try {
                            // Empty body reads run the same exit-state and disconnect checks as
                            // the header path before sleeping and polling again.
                            if (0 >= aChannel.read(payload)) {
                                if (1 == updateState(2)) {
                                    Logger.debug("RCCliThd-RECV", "exit flag is set, prepare to exit.");
                                    return;
                                }
                                if (disconnectFlag.get()) {
                                    Logger.debug("RCCliThd-RECV", "disconnect flag is set, prepare to disconnect.");
                                    return;
                                }
                                Thread.sleep(100);
                                continue;
                            }
                        } catch (IOException ie) {
                            // peer closed
                            notifyConnectFailed();
                            ClientThread.peerClosedFlag.set(true);
                            // shutdown client
                            Logger.error("RCCliThd-RECV", "socket read handling error, set to idle. " + ie.toString());
                            return;
                        }
                        // assemble header and payload into one packet
                        payload.flip();
                        // The packet holds the 3 header bytes followed by the body bytes this read
                        // delivered, so handlers get the type byte at index 0.
                        packet = new byte[3 + payload.remaining()];
                        System.arraycopy(header, 0, packet, 0, 3);
                        payload.get(packet, 3, packet.length - 3);
                    } else {
                        // empty body
                        packet = new byte[3];
                        System.arraycopy(header, 0, packet, 0, 3);
                    }
                    Logger.debug("RCCliThd-RECV", "read " + packet.length + " bytes");
                    // Dispatch by type byte; handler results below 0 are only logged and do not
                    // end the session.
                    byte type = packet[0];
                    switch (type) {
                        case 2:
                            // Heartbeats need no further work, because reading their header
                            // already restarted the silence timer.
                            Logger.debug("RCCliThd-RECV", "heart beat");
                            break;
                        case 5:
                            Logger.debug("RCCliThd-RECV", "version packet");
                            if (VersionHandler.handleVersionPacket(packet) < 0) {
                                Logger.error("RCCliThd-RECV", "handle version failed");
                            }
                            break;
                        // play control return
                        case 3:
                            Logger.debug("RCCliThd-RECV", "Play control packet");
                            if (PlayControlHandler.handlePlayControlPacket(packet) < 0) {
                                Logger.error("RCCliThd-RECV", "handle play control failed");
                            }
                            break;
                        case 6:
                            Logger.error("RCCliThd-RECV", "receive send touch message");
                            break;
                        case 4:
                            Logger.debug("RCCliThd-RECV", "receive send key message");

                            if (RemoteControlHandler.handleRemoteControlPacket(packet) < 0) {
                                Logger.error("RCCliThd-RECV", "handle sendkey failed");
                            }
                            break;

                        case 8:
                            Logger.debug("RCCliThd-RECV", "RC input method");
                            if (RcInputEventHandler.handleRcInputPacket(packet) < 0) {
                                Logger.error("RCCliThd-RECV", "handle IME control failed");
                            }
                            break;

                        case 11:
                            Logger.debug("RCCliThd-RECV", "RC IR");
                            // The IR handler is the only one that receives the context stored by
                            // the constructor.
                            if (RcIrHandler.handleIrPacket(packet, context) < 0) {
                                Logger.error("RCCliThd-RECV", "handle irdata failed");
                            }
                            break;
                        default:
                            Logger.warn("RCCliThd-RECV", "type [" + type + "] not handled");
                            break;
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as an unchecked exception or a rethrown SocketException,
                // reports -3 and drops auth to 0, so the finally block does not report it a second
                // time.
                Logger.error("RCCliThd-RECV", "Error" + e.toString());
                notifyConnectFailed();
                authState.setState(0);
                Logger.error("RCCliThd-RECV", "socket client handling error, set to idle");
            } finally {
                // Cleared first so a connect waiting on this flag can continue. Closing the
                // channel below makes the sender's next write throw ClosedChannelException.
                connectedFlag.set(false);
                cancelConnectTimer();
                notifyDisconnected();
                if (aChannel != null) {
                    Logger.debug("RCCliThd-RECV", "close socket channel.");
                    try {
                        aChannel.close();
                    } catch (Exception e) {
                        Logger.error("RCCliThd-RECV", "close socket error" + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug("RCCliThd-RECV", "socket channel is not valid.");
                }

                clearSendQueue();
                // The sender also clears running on exit; whichever thread finishes last leaves it
                // false.
                running = false;

                // Auth still at 1 means notifyServiceConnected was never reached and the catch
                // block did not run, as on the connect timeout, so -3 is added here.
                if (authState.getState() == 1) {
                    Logger.debug("RCCliThd-RECV", "Auth stopped.");
                    notifyConnectFailed();
                }
                authState.setState(0);
                Logger.warn("RCCliThd-RECV", "stopped, set to idle");

            }
        }
    }

    /**
     * Writes sendQueue packets to the channel handed over by the receiver, until it sees the exit
     * state, a disconnect or a peer close on an empty poll.
     */
    public class SocketSender implements Runnable {

        private SocketChannel aChannel = null;

        public SocketSender(SocketChannel aChannel) {
            this.aChannel = aChannel;
            Logger.debug("RCCliThd-SEND", "SocketSend");
        }

        @Override
        public void run() {
            try {
                Logger.debug("RCCliThd-SEND", "SocketSend start");
                // Marks the session live for the already-running checks in connect and
                // connectDirect.
                running = true;
                ClientThread.sendingFlag.set(true);

                while (true) {
                    // A null result means no packet was available. The stop conditions are checked
                    // only then, so packets still in the queue are written before the thread
                    // stops.
                    PacketData data = sendQueue.dequeue(100);
                    if (data != null) {
                        // Only the listed types are written to the socket; any other type is
                        // logged and dropped.
                        switch (data.type) {
                            case 5:
                            case 3:
                            case 4:
                            case 6:
                            case 2:
                            case 7:
                            case 8:
                            case 9:
                            case 11:
                                ByteBuffer buf = ByteBuffer.wrap(data.data);
                                // clear sets the position to 0 and the limit to capacity, so the
                                // whole array is written.
                                buf.clear();
                                Logger.debug("RCCliThd-SEND", "total " + buf.capacity() + " bytes. positon:"
                                        + buf.position() + ", remaing " + buf.remaining() + " bytes.");
                                int retry = 0;
                                try {
                                    do {
                                        // The first attempt writes at once and later ones pause 20
                                        // ms each. Once the counter passes 100, about two seconds
                                        // of pauses, the packet is abandoned, possibly with part
                                        // of it unsent.
                                        if (0 < retry && 100 > retry) {
                                            try {
                                                Thread.sleep(20);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (100 < retry) {
                                            Logger.warn("RCCliThd-SEND", "can not write to socket");
                                            break;
                                        }
                                        retry++;
                                        int writeOut = aChannel.write(buf);
                                        Logger.debug("RCCliThd-SEND", "send " + writeOut + " bytes to server");
                                    } while (buf.position() < buf.capacity());
                                } catch (ClosedChannelException ec) {
                                    // The loop keeps running after this; the next empty poll sees
                                    // peerClosedFlag and returns.
                                    ClientThread.peerClosedFlag.set(true);
                                    notifyConnectFailed();
                                    Logger.error("RCCliThd-SEND", "Socket error: " + ec.toString());
                                }
                                break;
                            default:
                                Logger.warn("RCCliThd-SEND", "type [" + data.type + "] not handled");
                                break;
                        }
                    } else {
                        if (1 == updateState(2)) {
                            Logger.debug("RCCliThd-SEND", "exit flag is set, prepare to exit.");
                            return;
                        }
                        if (disconnectFlag.get()) {
                            Logger.debug("RCCliThd-SEND", "disconnect flag is set, prepare to disconnect.");
                            return;
                        }
                        if (peerClosedFlag.get()) {
                            Logger.debug("RCCliThd-SEND", "disconnected by peer. to stop.");
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure reports -3, and the finally block still releases the flags.
                notifyConnectFailed();
                Logger.error("RCCliThd-SEND", "Error:" + e.toString());
                e.printStackTrace();
            } finally {
                // Clearing sendingFlag releases connect's wait loop, and emptying the queue keeps
                // unsent packets out of the next session.
                sendingFlag.set(false);
                clearSendQueue();
                running = false;
            }

        }
    }
}
