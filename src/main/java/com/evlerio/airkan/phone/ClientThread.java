/*
 * Keeps one TCP control connection from the phone to a receiving device and turns video, photo and
 * release requests into framed packets for it. Request methods run on the caller's thread: they
 * check the request handle and the working state, build a packet, and post it to this thread's
 * looper, which puts it on the shared static queue. A sender thread drains that queue onto the
 * socket and writes a heartbeat when idle, while a receiver thread connects, starts the sender,
 * reads frames with a three-byte header and hands them to per-type handlers. The threads
 * coordinate through static flags, the exit flag, the service state and the queue. run() must have
 * created the looper's handler before any connect or request call, because every enqueue and
 * socket start is posted through it.
 */
package com.evlerio.airkan.phone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.evlerio.util.NetUtils;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.PacketData;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.common.ServiceInfo;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.phone.callback.VideoServiceCallback;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.protocol.BottomBarPopup;
import com.evlerio.airkan.protocol.PhotoCtrlPacket;
import com.evlerio.airkan.protocol.PlayControlPacket;
import com.evlerio.airkan.protocol.PlayCtrlData;
import com.evlerio.airkan.protocol.ReleasePacket;
import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.airkan.protocol.VersionPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs as its own looper thread; other threads reach it through handler posts, and once its looper
 * quits it waits for the socket threads to end.
 */
public class ClientThread extends Thread {

    /**
     * Static, so it is shared by every instance and by the sender, receiver and idle timer
     * threads; the idle timer and disconnectNow raise it, only a newly started receiver clears it,
     * and both socket loops check it when they find nothing to do.
     */
    private static volatile AtomicBoolean disconnectFlag = new AtomicBoolean(false); // indication from idle timer
    private static volatile AtomicBoolean socketIdleFlag = new AtomicBoolean(false);
    /**
     * Raised together with disconnectFlag by disconnectNow; while it is set, notifyDisconnected
     * stays silent and an incoming release frame is ignored, so a disconnect the app asked for is
     * not reported back to it.
     */
    private static volatile AtomicBoolean appDisconnectFlag = new AtomicBoolean(false); // indication from App
    /**
     * True from the start of the sender loop until its finally block; the connect methods poll it
     * together with socketConnectedFlag before opening a new connection.
     */
    private static volatile AtomicBoolean senderActiveFlag = new AtomicBoolean(false); // indication from socket sender
    /**
     * Set once finishConnect succeeds and cleared in the receiver's finally block.
     */
    private static volatile AtomicBoolean socketConnectedFlag = new AtomicBoolean(false); // indication from socket receiver
    /**
     * Raised by either socket thread on end of stream or on a read or write error; both loops stop
     * on it, and it makes the receiver's cleanup choose the final teardown over a retry.
     */
    private static volatile AtomicBoolean peerClosedFlag = new AtomicBoolean(false); // set when the connection to the peer is lost
    /**
     * Lets the connect methods tell whether a connection is live; the sender sets it when it
     * starts, and both the sender's finally block and the receiver's cleanup clear it.
     */
    private static volatile boolean senderRunning = false; //indicate if send is still running, can not reuse send/receiver until it stops

    /**
     * Static so the socket threads can notify whichever video client registered last; finding a
     * dead binder during a notification resets it to null.
     */
    public static VideoServiceCallback sVideoServiceCallback = null;
    public static PhotoServiceCallback sPhotoServiceCallback = null;
    /**
     * Connection phase read by every request method; a request goes through only in state 2.
     */
    private ServiceState state = new ServiceState();
    /**
     * Created in run() on this thread and null until then, so a post made before run() has started
     * throws NullPointerException.
     */
    private Handler handler = null;
    /**
     * One-shot idle timer; each start makes a fresh Timer and each cancel discards it, both under
     * timerLock.
     */
    private Timer connectionTimer = null;
    /**
     * Empty array used only as the monitor for the connection timer fields.
     */
    private byte[] timerLock = new byte[0];
    private IdleTimerTask connectionTimerTask = null;
    private Context context = null;
    /**
     * Created lazily by acquireWifiLock and kept for reuse; releasing only drops the hold and
     * keeps the object.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Receiver thread of the current connection; run() joins it after the looper quits.
     */
    private Thread socketThread = null;
    /**
     * Sender thread; the receiver starts it after the connect completes.
     */
    private Thread senderThread = null;

    /**
     * Target host for the next connect; it defaults to a system property with a fixed fallback,
     * and each connect call replaces it before the socket starts.
     */
    public static String serverAddress = System.getProperty("tvassistant.airkan.address", "192.168.1.4");
    public static int serverPort = 6088;
    /**
     * Shared static outbound queue, constructed with 20; recreateQueue swaps in a new one when a
     * connection ends, so anything unsent is dropped.
     */
    public static PacketQueue messageQueue = new PacketQueue(20);
    /**
     * 0 while running and 1 once stopClientThread asks everything to stop; it is read and written
     * only through setExitFlag.
     */
    private static volatile int exitFlag = 0;
    /**
     * Filled by the receiver when it starts and sent in the photo close packet.
     */
    private String localIp = null;
    private int initialState = 1;
    /**
     * Parses the service type text of a discovered device; its result feeds remoteVersion.
     */
    private static MdnsExtraData extraDataParser = new MdnsExtraData();
    /**
     * Protocol info of the current peer; a default ProtocolInfo when nothing better is known.
     */
    private static ProtocolInfo remoteVersion = new ProtocolInfo();

    /**
     * Together with retryCount this bounds automatic reconnects: the receiver retries while
     * retryCount is at most 3, so from a count of 0 a peer that keeps refusing the connect gets up
     * to five attempts before the final teardown.
     */
    private final int maxRetries = 3;
    private final int retryDelayMs = 1000;
    /**
     * reconnect() raises it and a new receiver clears it on start; the receiver's cleanup
     * schedules a retry only while it is false.
     */
    private volatile AtomicBoolean retryPending = new AtomicBoolean(false);
    /**
     * Set by disconnect() so the receiver's cleanup tears down for good rather than reconnecting;
     * a new receiver clears it on start.
     */
    private volatile AtomicBoolean userDisconnected = new AtomicBoolean(false);
    /**
     * Number of reconnects scheduled since the last final teardown, which resets it to 0.
     */
    private int retryCount = 0;

    /**
     * Time of the last view sync batch flushed directly by syncPhotoView; 0 means no batch has
     * started yet.
     */
    private long lastSyncSentTime = 0;
    /**
     * Time of the latest batched syncPhotoView call; each new entry stores its offset from this
     * time.
     */
    private long lastPackageTime = 0;
    private TimerTask photoSyncTask = null;
    private Timer photoSyncTimer = null;
    /**
     * View sync entries waiting to go out as one packet; guarded by its own monitor because the
     * sync timer thread also drains it.
     */
    private List<BottomBarPopup> pendingViewSyncs = new ArrayList<BottomBarPopup>();

    /**
     * Peer protocol level for photo view sync; 1010 or more turns on batching, and at the default
     * of 1000 each sync goes out on its own.
     */
    public static int mOfferRVer = 1000;
    
    /**
     * The context is kept for creating the Wi-Fi lock and for looking up the local address; the
     * Wi-Fi lock code returns early when it is null.
     */
    public ClientThread(Context context) {
        this.context = context;
    }

    /**
     * Turns this thread into a looper thread: it resets the exit flag, creates the handler that
     * every post targets, and blocks in Looper.loop() until stopClientThread posts a quit. Only
     * then does it wait for the receiver and sender threads, so both must see the exit flag and
     * leave their loops, or this thread never finishes.
     */
    @Override
    public void run() {

        Logger.debug("AirkanCliThd", "ClientThread start");

        // Clears a stop request left by an earlier stop, so new socket loops do not exit at once.
        setExitFlag(0);
        Looper.prepare();

        handler = new Handler();

        Looper.loop();

        Logger.info("AirkanCliThd", "waiting for socket thread to exit");

        // Each join is skipped when that thread was never created, as happens when no connection
        // was made.
        try {
            if (socketThread != null)
                socketThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (senderThread != null)
                senderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.info("AirkanCliThd", "ClientThread exit");
    }

    /**
     * Replaces the single video client: the previous client is told to stop first, and a
     * RemoteException from it is only logged, so the new client is still installed.
     */
    public void registerVideoCallback(VideoServiceCallback cb) {
        Logger.info("AirkanCliThd", "register video service callback");

        if (null != sVideoServiceCallback) {
            try {
                sVideoServiceCallback.onStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        sVideoServiceCallback = cb;
        //set current media type to video
        AppData.setServiceType(0);
    }

    /**
     * Unlike the video path, any previous photo client is replaced without being told.
     */
    public void registerPhotoCallback(PhotoServiceCallback cb) {
        Logger.info("AirkanCliThd", "register photo service callback");
        sPhotoServiceCallback = cb;
        //set current media type to photo
        AppData.setServiceType(1);
    }

    /**
     * Clears the video client only when cb wraps the same binder as the registered one, so an old
     * client that unregisters late cannot remove a newer one.
     */
    public void unregisterVideoCallback(VideoServiceCallback cb) {

        if (null != sVideoServiceCallback && cb.asBinder() == sVideoServiceCallback.asBinder()) {
            sVideoServiceCallback = null;
            AppData.deactivateZero();
        }
    }

    /**
     * Drops whichever photo client is registered, with no identity check.
     */
    public void unregisterPhotoCallback() {
        sPhotoServiceCallback = null;
        AppData.deactivateOne();
    }

    /**
     * Connects to a discovered device by name. It returns 0 when that device is already the live
     * connection (clients are notified again) or when the socket start has been posted, and -1
     * when the old socket does not go away in time or the name is unknown. The connect itself
     * happens later on the receiver thread, so a return of 0 does not mean the connection
     * succeeded.
     */
    public int connectByServerInfo(final String remoteIp, final String deviceName) {
        int ret = 0;

        // A live sender means a connection exists, so it is either confirmed again or shut down
        // before switching devices.
        if (senderRunning) {
            Logger.debug("AirkanCliThd", "already running");

            String curDeviceName = AppData.getDeviceName();

            // Same device: no new socket is opened; clients get a fresh request id through
            // notifyServiceCallbacks, which is posted so that it runs on the looper thread.
            if (curDeviceName.equals(deviceName)) {
                Logger.warn("AirkanCliThd", "already connected, ignore:" + deviceName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyServiceCallbacks();
                    }
                });

                return ret;
            } else {
                Logger.debug("AirkanCliThd", "release " + curDeviceName + " first");
                // Releases the current handle while still working, then waits 200 ms before
                // raising the disconnect flag. This lets the posted release reach the queue first,
                // and because the sender checks the flag only when a poll comes back empty,
                // packets already queued still go out.
                releaseHandle(AppData.getRequestId());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                disconnectNow();

            }
        }

        // Waits for the old sockets: up to 50 checks 50 ms apart, about 2.5 seconds, until both
        // the sender and the receiver have cleared their flags. On the 51st check the connect
        // gives up with -1.
        if (disconnectFlag.get()) {
            Logger.warn("AirkanCliThd", "waiting the socket disconnected");
            int count = 0;

            while (senderActiveFlag.get() || socketConnectedFlag.get()) {
                count++;
                if (count > 50) {
                    Logger.error("AirkanCliThd", "waiting the socket disconnected error");
                    return -1;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The address and port come from the last resolved record of the named device.
        ServiceInfo serviceInfo = AirkanClientService.sharedConfig.findDeviceByName(deviceName);

        if (null == serviceInfo) {
            Logger.error("AirkanCliThd", "Server info not found:" + deviceName);
            ret = -1;
        } else {
            serverAddress = serviceInfo.lastAddress();
            serverPort = serviceInfo.port;

            // The device's service type text carries optional protocol data; a parse failure or a
            // missing version falls back to a default ProtocolInfo, so remoteVersion never ends up
            // null here.
            if (!extraDataParser.parseExtraData(serviceInfo.type)) {
                Logger.error("AirkanCliThd", "parse extra data error");
                remoteVersion = new ProtocolInfo();
            } else {
                Logger.debug("AirkanCliThd", "parse extra data success");
                remoteVersion = extraDataParser.getProtocolVersion();

                if (null == remoteVersion) {
                    Logger.info("AirkanCliThd", "no remote version info");
                    remoteVersion = new ProtocolInfo();
                }
            }

            Logger.info("AirkanCliThd", "remote version:0x" + Integer.toHexString(remoteVersion.getCode()) + " desc:"
                    + remoteVersion.getDescription());

            // The socket work runs on the looper thread, not on the caller's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startSocket(remoteIp, deviceName);
                }
            });

        }

        return ret;

    }

    /**
     * Same flow as connectByServerInfo, but for a literal address and port. The already-connected
     * test compares addresses instead of device names, remoteVersion is reset to the default
     * because there is no discovery data, and startSocket stores a null device name.
     */
    public int connectByAddress(final String remoteIp, final String remoteAddress, final int port) {
        int ret = 0;

        if (senderRunning) {
            Logger.debug("AirkanCliThd", "already running");

            // Matching address: the connection is kept and clients only get a new request id.
            if ((null != serverAddress) && (serverAddress.equals(remoteAddress))) {
                Logger.warn("AirkanCliThd", "already connected, ignore:" + remoteAddress);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyServiceCallbacks();
                    }
                });

                return ret;
            } else {
                Logger.debug("AirkanCliThd", "release " + remoteAddress + " first");
                // Same release, 200 ms pause and disconnect sequence as the by-name path before
                // switching peers.
                releaseHandle(AppData.getRequestId());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                disconnectNow();

            }
        }

        // Same bounded wait of about 2.5 seconds for the previous sockets to close.
        if (disconnectFlag.get()) {
            Logger.warn("AirkanCliThd", "waiting the socket disconnected");
            int count = 0;

            while (senderActiveFlag.get() || socketConnectedFlag.get()) {
                count++;
                if (count > 50) {
                    Logger.error("AirkanCliThd", "waiting the socket disconnected error");
                    return -1;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The next receiver connects to these statics, so they must be set before startSocket is
        // posted.
        serverAddress = remoteAddress;
        serverPort = port;
        remoteVersion = new ProtocolInfo();
        Logger.info("AirkanCliThd", "remote version:0x" + Integer.toHexString(remoteVersion.getCode()) + " desc:"
                + remoteVersion.getDescription());

        handler.post(new Runnable() {
            @Override
            public void run() {
                startSocket(remoteIp, null);
            }
        });

        return ret;

    }

    /**
     * Runs on the looper thread. It empties the outbound queue, starts a receiver thread, which
     * connects and then starts the sender, and queues the version packet. It then moves to the
     * authing state and records the host and device name; if the thread fails to start, it returns
     * -1 before any of that.
     */
    private int startSocket(String ip, String deviceName) {
        Logger.info("AirkanCliThd", "enter startSocket");

        // Stale packets from an earlier connection must not reach the new peer.
        messageQueue.clear();

        try {

            Logger.debug("AirkanCliThd", "to start Socket thread.");
            socketThread = new Thread(new SocketReceiver());
            socketThread.start();
            Logger.info("AirkanCliThd", "start Socket thread success.");
        } catch (Exception e) {
            Logger.error("AirkanCliThd", "Strt connection to server error.");
            e.printStackTrace();
            return -1;
        }

        // Queued ahead of any request, so it leads the packets the sender writes once it is
        // connected.
        sendVersion();

        state.setState(1); // change state to be authing
        AppData.setHost(ip);
        AppData.setDeviceName(deviceName);

        Logger.debug("AirkanCliThd", "Set state to auth");

        return 0;
    }

    public int reservedConnect(String deviceAddress, String deviceName) {
        int ret = 0;

        return ret;
    }

    /**
     * Issues a new request id and reports it with progress 0 to each registered client, which must
     * then use it as the handle for later requests; it also moves the state straight to working. A
     * client whose binder is dead is dropped.
     */
    private int notifyServiceCallbacks() {

        int handle = AppData.newRequestId();

        try {

            Logger.debug("AirkanCliThd", "call service callback. handle: " + handle);

            state.setState(2); // set to working status

            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onProgress(handle, 0);
                    Logger.debug("AirkanCliThd", "after call video service callback.");
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sVideoServiceCallback dead:" + e.toString());
                    sVideoServiceCallback = null;
                }

            } else {
                Logger.info("AirkanCliThd", "video service callback is not available.");
            }

            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onProgress(handle, 0);
                    Logger.debug("AirkanCliThd", "after call photo service callback.");
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sPhotoServiceCallback dead:" + e.toString());
                    sPhotoServiceCallback = null;
                }
            }
        } catch (Exception e) {
            Logger.error("AirkanCliThd", "service callback error." + e.toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Reports code -3 with handle 0 to both clients after releasing the Wi-Fi lock; the socket
     * threads use it for read, write and auth failures. Any other exception from a client is
     * logged and swallowed.
     */
    private int notifyConnectFailed() {

        try {
            releaseWifiLock();

            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onProgress(0, -3);
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sVideoServiceCallback dead:" + e.toString());
                    sVideoServiceCallback = null;
                }
            }

            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onProgress(0, -3);
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sPhotoServiceCallback dead:" + e.toString());
                    sPhotoServiceCallback = null;
                }
            }

            Logger.debug("AirkanCliThd", "connect to server failed");
        } catch (Exception e) {
            Logger.debug("AirkanCliThd", "service callback error." + e.toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Reports code -4 with handle 0 when the TCP connect itself fails or times out; otherwise it
     * behaves like notifyConnectFailed.
     */
    private int notifyConnectError() {
        try {
            releaseWifiLock();

            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onProgress(0, -4);
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sVideoServiceCallback dead:" + e.toString());
                    sVideoServiceCallback = null;
                }

            }

            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onProgress(0, -4);
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sPhotoServiceCallback dead:" + e.toString());
                    sPhotoServiceCallback = null;
                }

            }
        } catch (RemoteException e) {
            Logger.debug("AirkanCliThd", "service callback error." + e.toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds the version packet from the local protocol info and queues it with message type 10,
     * the type the receiver routes to VersionHandler; it returns -1 only when the packet could not
     * be built.
     */
    private int sendVersion() {
        int ret = 0;
        ProtocolInfo info = AirkanApplication.getProtocolInfo();

        Logger.debug("AirkanCliThd", "to send version:0x" + Integer.toHexString(info.getCode()) + " desc:"
                + info.getDescription());

        VersionPacket packetMaker = new VersionPacket();

        if (0 == packetMaker.makeVersionPacket(new VersionData(info))) {
            Logger.debug("AirkanCliThd", "make version success");

            enqueueMessage((byte) 10, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add version to queue success");

        } else {
            ret = -1;
            Logger.debug("AirkanCliThd", "make version failed");
        }

        return ret;
    }

    /**
     * Queues a play request as a type 3 packet. The guard shared by most request methods runs
     * first: once a request id has been issued (greater than 0) the handle must equal it, so with
     * id 5 a call with handle 4 returns -1, while with id 0 any handle passes. Next, the state
     * must be working (2). On success the idle timer is cancelled because a session is active
     * again.
     */
    public int playVideo(int handle, ParcelVideoBasicInfo basicInfo, List<ParcelVideoURL> urlInfo,
            ParcelEvlerioVideoInfo evlerioVideoInfo, boolean bDKChannel) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to play:" + basicInfo.title + " url:" + basicInfo.url + ", header=" + basicInfo.metadata);

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        AppData.setServiceType(0);

        PlayControlPacket packetMaker = new PlayControlPacket();

        // bDKChannel goes into the control data and is also passed to the packet maker.
        if (0 == packetMaker.makePlayPacket(new PlayCtrlData(basicInfo, urlInfo, evlerioVideoInfo, bDKChannel), bDKChannel)) {
            Logger.debug("AirkanCliThd", "make play success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add play to queue success");

            // Playback means the link is in use, so the two-minute idle disconnect armed by a
            // release must not fire.
            cancelConnectionTimer();

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make play failed");
        }

        return ret;
    }

    /**
     * Plays a bare URL with the same handle and state checks as playVideo; the flag passed to the
     * packet maker is always false here.
     */
    public int playUrl(int handle, String url) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to play:" + url);

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        AppData.setServiceType(0);

        PlayControlPacket packetMaker = new PlayControlPacket();

        if (0 == packetMaker.makePlayPacket(new PlayCtrlData(url), false)) {
            Logger.debug("AirkanCliThd", "make play success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add play to queue success");

            cancelConnectionTimer();

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make play failed");
        }

        return ret;
    }

    /**
     * Queues a stop as a type 3 packet after the usual handle and state checks; unlike playback,
     * it leaves the idle timer alone.
     */
    int stopPlayback(int handle) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to stop: ");

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        if (0 == packetMaker.makeStopPacket()) {
            Logger.debug("AirkanCliThd", "make stop success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add stop to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make stop failed");
        }

        return ret;
    }

    /**
     * Same checks and packet type as stopPlayback, building a pause packet instead.
     */
    int pausePlayback(int handle) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to pause: ");

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        if (0 == packetMaker.makePausePacket()) {
            Logger.debug("AirkanCliThd", "make pause success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add pause to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make pause failed");
        }

        return ret;
    }

    /**
     * Same pattern, building a resume packet; nothing here restarts or cancels the idle timer.
     */
    int resumePlayback(int handle) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to resume: ");

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        if (0 == packetMaker.makeResumePacket()) {
            Logger.debug("AirkanCliThd", "make resume success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add resume to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make resume failed");
        }

        return ret;
    }

    /**
     * Queues a seek to position, which is passed through PlayCtrlData unchanged; no range check is
     * made on it here.
     */
    int seekPlayback(int handle, int position) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to seek to: " + position);

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        if (0 == packetMaker.makeSeekPacket(new PlayCtrlData(position))) {
            Logger.debug("AirkanCliThd", "make seek success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add seek to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make seek failed");
        }

        return ret;
    }

    /**
     * Asks the peer for the playback details selected by the flags logged below; the query data
     * travels with control value 1. Returns -1 on a handle, state or build failure and 0 once the
     * packet is queued.
     */
    int queryVideo(int handle, ParcelQueryData playData) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to query: len[" + playData.hasLength + "] pos[" + playData.hasPosition + "] url[" + playData.hasUrl + "] title["
                + playData.hasTitle + "]");

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        if (0 == packetMaker.makeQueryPacket(new PlayCtrlData(playData, (byte) 1))) {
            enqueueMessage((byte) 3, packetMaker.getData());
            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make query failed");
        }

        return ret;
    }

    /**
     * The level is carried as the control level of an otherwise empty PlayCtrlData.
     */
    int setResolution(int handle, byte level) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "set resolution to: " + level);

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        PlayCtrlData controlData = new PlayCtrlData();
        controlData.setCtrlLevel(level);

        if (0 == packetMaker.makeResolutionPacket(controlData)) {
            Logger.debug("AirkanCliThd", "make resolution success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add resolution to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make resolution failed");
        }

        return ret;
    }

    /**
     * The mode is carried as the control mode of an otherwise empty PlayCtrlData.
     */
    int setSource(int handle, byte mode) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to set source to: " + mode);

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        PlayCtrlData controlData = new PlayCtrlData();
        controlData.setCtrlMode(mode);

        if (0 == packetMaker.makeSourcePacket(controlData)) {
            Logger.debug("AirkanCliThd", "make source success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add source to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make source failed");
        }

        return ret;
    }

    /**
     * The level is carried through setCtrlType of an otherwise empty PlayCtrlData.
     */
    int setVolume(int handle, byte level) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to set volume to: " + level);

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PlayControlPacket packetMaker = new PlayControlPacket();

        PlayCtrlData controlData = new PlayCtrlData();
        controlData.setCtrlType(level);

        if (0 == packetMaker.makeVolumePacket(controlData)) {
            Logger.debug("AirkanCliThd", "make volume success");

            enqueueMessage((byte) 3, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add volume to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make volume failed");
        }

        return ret;
    }

    /**
     * Ends the video session. After the handle check, any state other than working disconnects at
     * once and returns -1. Otherwise the video service is deactivated, a type 4 release packet is
     * queued, and the two-minute idle timer starts; the link is dropped when it fires unless a new
     * play or photo request cancels it first.
     */
    int releaseHandle(int handle) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "to release: ");

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        // There is no session to release on the peer, so the link is torn down instead.
        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state");
            disconnectNow();
            return ret;
        }

        AppData.deactivateZero();

        ReleasePacket packetMaker = new ReleasePacket();

        if (0 == packetMaker.makeReleasePacket((byte) 1)) {
            Logger.debug("AirkanCliThd", "make release success");

            enqueueMessage((byte) 4, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add release to queue success");

            startConnectionTimer();

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make release failed");
        }

        return ret;
    }

    /**
     * Opens a photo session with value and, like playback, cancels the idle timer; the packet has
     * type 9, the photo control type.
     */
    public int requestPhoto(int handle, String value) {
        int ret = -1;

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeRequest(new BottomBarPopup(value, true))) {
            Logger.debug("AirkanCliThd", "make photo request success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.info("AirkanCliThd", "add photo request to queue success");

            cancelConnectionTimer();

            ret = 0;
        } else {
            Logger.error("AirkanCliThd", "make photo request failed");
        }

        return ret;
    }

    /**
     * Sends the photo list as a type 9 push; unlike most photo calls, it does not switch the
     * service type.
     */
    public int pushPhotos(int handle, ParcelPhotoInfo[] infos) {
        int ret = -1;

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makePushList(new BottomBarPopup(infos))) {
            Logger.debug("AirkanCliThd", "make photo push success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add photo push to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make photo push failed");
        }

        return ret;
    }

    /**
     * Shows photo seq within range. The booleans map to short codes in opposite senses: accurate
     * gives 2 and not accurate gives 1, while smooth gives 1 and not smooth gives 2, so
     * accurate=true with smooth=true sends (2, seq, range, 1).
     */
    public int showPhoto(int handle, boolean accurate, short seq, short range, boolean smooth) {
        int ret = -1;

        Logger.debug("AirkanCliThd", "photoShow enter2");

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        int accurateShow = 1;

        if (accurate) {
            accurateShow = 2;
        }

        int smoothSlider = 1;

        if (!smooth) {
            smoothSlider = 2;
        }

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeShow(new BottomBarPopup((short) accurateShow, seq, range, (short) smoothSlider))) {
            Logger.debug("AirkanCliThd", "make photo show success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add photo show to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make photo show failed");
        }

        return ret;
    }

    /**
     * Queues a clean request built from enable and type after the usual checks.
     */
    public int cleanPhotos(int handle, boolean enable, int type) {
        int ret = -1;

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeCleanList(new BottomBarPopup(enable, type))) {
            Logger.debug("AirkanCliThd", "make photo clean success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add photo clean to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make photo clean failed");
        }

        return ret;
    }

    /**
     * Queues a photo query carrying an empty list and the phone's screen width, which is read from
     * AirkanClientService at call time.
     */
    int queryPhotos(int handle, ParcelPhotoQueryData playData) {
        int ret = -1;
        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        Logger.debug("AirkanCliThd", "to query: show [" + playData.hasShowing + "] check availability [" + playData.hasAvailability + "]");

        ArrayList<String> selfPhoto = new ArrayList<String>();
        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        int screenWidth = AirkanClientService.getScreenInfo().getWidth();
        if (0 == packetMaker.makeQuery(new BottomBarPopup(playData, selfPhoto, true, screenWidth))) {
            Logger.debug("AirkanCliThd", "make query success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add query to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make query failed");
        }

        return ret;
    }

    /**
     * Sends csv as raw bytes in the platform default charset, which is UTF-8 on Android. It skips
     * the handle check and needs only the working state.
     */
    int buildHandleMap(String csv) {
        int ret = -1;

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeBuildHandleMap(new BottomBarPopup(csv.getBytes()))) {
            Logger.debug("AirkanCliThd", "make build handle map success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add build handle map to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make build handle map failed");
        }

        return ret;
    }

    /**
     * Same shape as buildHandleMap, with the csv bytes passed to the newer show packet.
     */
    int showPhotoNew(String csv) {
        int ret = -1;

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeShowWithNewWay(new BottomBarPopup(csv.getBytes()))) {
            Logger.debug("AirkanCliThd", "make showPhotoNew success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add showPhotoNew to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make showPhotoNew failed");
        }

        return ret;
    }

    /**
     * Sends the photo view position and zoom. With mOfferRVer below 1010, each call becomes its
     * own packet. From 1010 on, calls are batched: each adds an entry stamped with its offset from
     * the previous call, and the batch is flushed at once when more than 100 ms have passed since
     * the last direct flush, or otherwise by a 100 ms timer that each new call restarts. Returns 0
     * once the entry is queued or batched.
     */
    public int syncPhotoView(int handle, int originX, int[] position, float zoom) {
        int ret = -1;

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        Logger.debug("AirkanCliThd", "photoViewSync, mOfferRVer is " + mOfferRVer);

        if (mOfferRVer >= 1010) {
            //use pendingViewSync to sync, timer etc
            if (lastSyncSentTime == 0) {
                lastSyncSentTime = System.currentTimeMillis();
                lastPackageTime = lastSyncSentTime;
            }

            long currentTime = System.currentTimeMillis();
            int deltaInPackage = (int) (currentTime - lastPackageTime);
            int delta4Sent = (int) (currentTime - lastSyncSentTime);

            // Example with calls at 0, 60 and 120 ms. The first gets offset 0 and arms the timer
            // for 100 ms; the second gets 60 and re-arms it for 160; the third gets 60, sees 120
            // ms since the clocks started, cancels the timer and flushes all three entries in one
            // packet.
            synchronized (pendingViewSyncs) {
                if (pendingViewSyncs.size() == 0) {
                    deltaInPackage = 0; //first sync in package
                }
                Logger.debug("AirkanCliThd", "photoViewSync deltaInPackage = " + deltaInPackage + " delta4Sent = " + delta4Sent);

                // Each entry stores the view together with its offset in milliseconds from the
                // previous call.
                BottomBarPopup pcd = new BottomBarPopup(originX, position, zoom, deltaInPackage);
                pendingViewSyncs.add(pcd);
            }

            //Cancel timer to prevent previous incomplete packet to send.
            cancelSyncTimer();

            // if delta4Sent larger than 100ms, just send pending sync by now,
            // otherwise start a timer to send after 100ms.
            if (delta4Sent > 100) {
                ret = sendPendingViewSync();
                if (ret != 0) {
                    return ret;
                }
                // A flush done by the timer does not move lastSyncSentTime, so the next call after
                // it usually flushes directly.
                lastSyncSentTime = System.currentTimeMillis();
            } else {
                startSyncTimer();
            }

            lastPackageTime = System.currentTimeMillis();
        } else {
            // Older peers get one packet per call, with no timing data.
            PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();
            //use original sync method
            if (0 != packetMaker.makePhotoViewReset(new BottomBarPopup(originX, position, zoom))) {
                Logger.debug("AirkanCliThd", "make view sync failed!");
                return ret;
            }
            Logger.debug("AirkanCliThd", "make view sync success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add view sync to queue success");

        }
        ret = 0;

        return ret;
    }

    /**
     * Joins the getData() bytes of every pending entry, in the order added, into one array and
     * empties the list; for example, entries of 12 and 12 bytes give 24 bytes, with the second
     * entry at offset 12. An empty list, or entries with no bytes, yields null and leaves the list
     * unchanged.
     */
    private byte[] drainViewSyncBytes() {
        byte[] packet = null;
        synchronized (pendingViewSyncs) {
            int totalLength = 0;
            for (BottomBarPopup pcd : pendingViewSyncs) {
                Logger.debug("AirkanCliThd", "pcd Length = " + pcd.getData().length);
                totalLength = totalLength + pcd.getData().length;
            }

            Logger.debug("AirkanCliThd", "total totalLength = " + totalLength);
            if (totalLength > 0) {
                packet = new byte[totalLength];
                int pos = 0;
                for (BottomBarPopup pcd : pendingViewSyncs) {
                    byte[] value = pcd.getData();
                    System.arraycopy(value, 0, packet, pos, value.length);
                    pos = pos + value.length;
                }

                //clear pending sync data
                pendingViewSyncs.clear();
            }
        }
        return packet;
    }

    /**
     * Wraps the drained bytes in a single view reset packet and returns -1 without queueing when
     * nothing was pending. It is called from syncPhotoView and from the sync timer's own thread,
     * which is why the draining happens under the list's lock.
     */
    private int sendPendingViewSync() {
        int ret = -1;

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        byte[] resetData = drainViewSyncBytes();

        if (resetData != null) {
            if (0 == packetMaker.makePhotoViewReset(new BottomBarPopup(resetData))) {
                Logger.debug("AirkanCliThd", "make view sync success");

                enqueueMessage((byte) 9, packetMaker.getData());

                Logger.debug("AirkanCliThd", "add view sync to queue success");

                ret = 0;
            } else {
                Logger.debug("AirkanCliThd", "make view sync failed!");
            }
        }

        return ret;
    }

    /**
     * Arms a one-shot flush 100 ms from now on a new Timer, cancelling any earlier timer first so
     * that only the latest call's timer can fire.
     */
    private int startSyncTimer() {
        cancelSyncTimer();

        photoSyncTask = new TimerTask() {
            @Override
            public void run() {
                sendPendingViewSync();
            }
        };

        int ret = 0;

        try {
            photoSyncTimer = new Timer();
            photoSyncTimer.schedule(photoSyncTask, 100);

            Logger.debug("AirkanCliThd", "Photo sync timer started.");

            ret = 0;
        } catch (IllegalStateException e) {
            Logger.debug("AirkanCliThd", "Photo sync timer error: " + e.toString());
            ret = -1;
        }

        return ret;
    }

    /**
     * Stops the pending flush, if any, and discards its Timer so the timer thread can end; entries
     * already batched stay in the list for the next flush.
     */
    private void cancelSyncTimer() {
        if (photoSyncTimer != null) {
            photoSyncTask.cancel();
            photoSyncTimer.cancel();
            photoSyncTimer.purge();

            photoSyncTimer = null;
            photoSyncTask = null;
        }
    }

    /**
     * Queues a rotation by angle in the given direction, with originX, after the usual checks.
     */
    public int rotatePhoto(int handle, int originX, boolean rotateClockwise, float angle) {
        int ret = -1;

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        // Set current media type to photo.
        AppData.setServiceType(1);

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeRotate(new BottomBarPopup(originX, rotateClockwise, angle))) {
            Logger.debug("AirkanCliThd", "make photo rotate success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add photo rotate to queue success");

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make photo rotate failed!");
        }

        return ret;
    }

    /**
     * Ends the photo session much as releaseHandle ends video: the photo service is deactivated, a
     * close packet carrying the local IP is queued, and the two-minute idle timer starts.
     */
    public int closePhoto(int handle) {
        int ret = -1;

        int cachedRid = AppData.getRequestId();

        if (0 < cachedRid) {
            if (cachedRid != handle) {
                Logger.error("AirkanCliThd", "handle does not match.");
                return ret;
            }
        }

        if (2 != state.getState()) {
            Logger.error("AirkanCliThd", "not in working state, auth first");
            return ret;
        }

        AppData.deactivateOne();

        PhotoCtrlPacket packetMaker = new PhotoCtrlPacket();

        if (0 == packetMaker.makeClose(new BottomBarPopup(localIp, false))) {
            Logger.debug("AirkanCliThd", "make photo close success");

            enqueueMessage((byte) 9, packetMaker.getData());

            Logger.debug("AirkanCliThd", "add photo close to queue success");

            startConnectionTimer();

            ret = 0;
        } else {
            Logger.debug("AirkanCliThd", "make photo close failed");
        }

        return ret;
    }

    /**
     * App-requested disconnect: marking it as a user action makes the receiver's cleanup do a
     * final teardown instead of a reconnect.
     */
    public int disconnect() {
        userDisconnected.set(true);
        return disconnectNow();
    }

    /**
     * Raises the app and disconnect flags and cancels the idle timer. It does not touch the
     * socket, which closes once the receiver finds no data and sees the flag. Because the app flag
     * is set, clients are not told of the disconnect.
     */
    private int disconnectNow() {
        Logger.debug("AirkanCliThd", "to disconnect.");

        appDisconnectFlag.set(true);

        disconnectFlag.set(true);

        cancelConnectionTimer();

        return 0;
    }

    /**
     * Sets the exit flag so both socket loops stop at their next idle check, and posts a looper
     * quit so it runs after work already posted; run() then joins the socket threads. If run() has
     * not yet created the handler, only the exit flag is set.
     */
    public void stopClientThread() {
        Logger.debug("AirkanCliThd", "to stop client thread.");
        setExitFlag(1);

        if (handler == null) {
            Logger.warn("AirkanCliThd", "handler is null");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });

            cancelConnectionTimer();
        }
    }

    /**
     * Fires two minutes after a connect, a release or close, or a received release frame, provided
     * no play or photo open request cancelled it. It raises only disconnectFlag, so the app flag
     * stays down and clients are told of the disconnect.
     */
    class IdleTimerTask extends TimerTask {

        @Override
        public void run() {
            Logger.info("AirkanCliThd", "idle, to disconnect");
            disconnectFlag.set(true);
        }
    }

    /**
     * Replaces the shared queue instead of clearing it; enqueue runnables read messageQueue when
     * they run, so later packets go to the new queue.
     */
    private synchronized void recreateQueue() {
        messageQueue = null;
        messageQueue = new PacketQueue(20);
    }

    // 0 and 1 set the exit flag; any other value only reads it
    private synchronized int setExitFlag(int val) {
        // The socket loops pass 2 to read the flag without changing it; this method and
        // recreateQueue lock the same ClientThread instance.
        if ((1 == val) || (0 == val)) {
            exitFlag = val;
        }

        return exitFlag;
    }

    /**
     * Posts the packet to the looper thread, which keeps retrying enqueue until the queue accepts
     * it; while it retries, other work posted to this looper waits. It always returns 0, so the
     * caller learns nothing about delivery.
     */
    public int enqueueMessage(final byte type, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (messageQueue.enqueue(type, data, 1) != 0) {
                    Logger.warn("AirkanCliThd", "add to queue failed, try again");
                }

                return;
            }
        });

        return 0;
    }

    /**
     * Schedules a new connection to the saved host 1000 ms later, after clearing the exit flag and
     * raising the disconnect flags so a leftover sender stops; the new receiver clears those flags
     * when it starts. The device name passed on is null, so startSocket stores a null device name.
     */
    private void reconnect() {
        Logger.info("AirkanCliThd", "enter reconnect");
        setExitFlag(0);

        retryPending.set(true);

        disconnectNow();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSocket(AppData.getHost(), null);
            }
        }, retryDelayMs);
    }

    /**
     * Reports a drop to the clients, through onPlay on the video client and onStart on the photo
     * client, only when the app did not ask for it, and releases the Wi-Fi lock first in that
     * case. The idle timer is cancelled either way.
     */
    private void notifyDisconnected() {
        cancelConnectionTimer();

        if (appDisconnectFlag.get()) {
            Logger.info("AirkanCliThd", "instruction from app, not need to send back");
        } else {
            releaseWifiLock();

            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onPlay();
                    Logger.debug("AirkanCliThd", "send disconnected to video activity");
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sVideoServiceCallback dead:" + e.toString());
                    sVideoServiceCallback = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Logger.debug("AirkanCliThd", "after call service callback.");
            }

            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onStart();
                    Logger.debug("AirkanCliThd", "send disconnected to photo activity");
                } catch (DeadObjectException e) {
                    Logger.warn("AirkanCliThd", "sPhotoServiceCallback dead:" + e.toString());
                    sPhotoServiceCallback = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Logger.debug("AirkanCliThd", "after call photo service callback.");
            }
        }
    }

    /**
     * Restarts the idle disconnect countdown: any running timer is cancelled and a new one fires
     * IdleTimerTask after 120000 ms, which is two minutes. The lock taken again in
     * cancelConnectionTimer is the same monitor, and Java monitors are reentrant, so this does not
     * block. Returns -1 if scheduling throws IllegalStateException.
     */
    private int startConnectionTimer() {
        synchronized (timerLock) {
            cancelConnectionTimer();
            connectionTimerTask = new IdleTimerTask();

            int ret = 0;

            try {
                connectionTimer = new Timer();
                connectionTimer.schedule(connectionTimerTask, 120000L);
                Logger.debug("AirkanCliThd", "connection timer started.");
                ret = 0;
            } catch (IllegalStateException e) {
                Logger.error("AirkanCliThd", "start timer error: " + e.toString());
                ret = -1;
            }

            return ret;
        }
    }

    /**
     * Stops the countdown and drops the Timer; does nothing when no timer is running.
     */
    private void cancelConnectionTimer() {
        synchronized (timerLock) {
            if (connectionTimer != null) {
                connectionTimerTask.cancel();
                connectionTimer.cancel();
                connectionTimer.purge();
                connectionTimer = null;
                connectionTimerTask = null;
            }
        }
    }

    /**
     * Creates the lock on first use, in high performance mode from API level 12 (HONEYCOMB_MR1)
     * onward and in full mode before that, and acquires it only when not already held. The lock is
     * reference counted, but this guard keeps the count at one, so a single releaseWifiLock frees
     * it however often this method was called.
     */
    void acquireWifiLock() {
        if (wifiLock == null) {
            if (null == context) {
                Logger.error("AirkanCliThd", "context is null");

                return;
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                wifiLock = wifiManager
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "phoneservicelock");
                Logger.debug("AirkanCliThd", "wifi high perf lock");
            } else {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "phoneservicelock");
                Logger.debug("AirkanCliThd", "wifi full lock");
            }
            wifiLock.setReferenceCounted(true);
        }

        Logger.debug("AirkanCliThd", "To acquire wifi lock");

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
            Logger.debug("AirkanCliThd", "acquire wifi lock success");
        } else {
            Logger.info("AirkanCliThd", "wifi already locked");
        }
    }

    /**
     * Releases the lock only when it is held; a second call, or a call before any acquire, only
     * logs.
     */
    void releaseWifiLock() {
        if (wifiLock != null) {
            Logger.info("AirkanCliThd", "to unlock wifi");

            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        } else {
            Logger.info("AirkanCliThd", "wifi already released");
        }
    }

    /**
     * Writes queued packets to the connected channel until told to stop, and sends a heartbeat
     * after a stretch with nothing queued.
     */
    public class SocketSender implements Runnable {

        /**
         * Non-blocking channel owned by the receiver, which opens and closes it; this class only
         * writes to it.
         */
        private SocketChannel socketChannel = null;

        public SocketSender(SocketChannel socketChannel) {
            this.socketChannel = socketChannel;
            Logger.debug("AirkanCliThd-SEND", "SocketSend");
        }

        /**
         * Polls the shared queue. On an empty poll it checks the exit flag, the disconnect flag
         * and the peer-closed flag in that order, leaving the loop on any of them; otherwise it
         * counts the poll and writes a heartbeat once the count passes 10. A packet of type 2, 3,
         * 4, 9 or 10 is written out in full, and any other type is logged and dropped. Whatever
         * ends the loop, the finally block clears the active flag, replaces the queue and clears
         * senderRunning.
         */
        @Override
        public void run() {
            try {
                Logger.debug("AirkanCliThd-SEND", "SocketSend start");
                PacketData entry = null;
                int idleTime = 0;
                senderRunning = true;
                senderActiveFlag.set(true);

                while (true) {
                    // The stop flags are checked only when this comes back empty, so every queued
                    // packet is sent before a stop takes effect.
                    entry = messageQueue.dequeue(100);

                    if (entry == null) {
                        int stat = setExitFlag(2);

                        if (1 == stat) {
                            Logger.debug("AirkanCliThd-SEND", "exit flag is set, prepare to exit.");
                            break;
                        }

                        if (disconnectFlag.get()) {
                            Logger.debug("AirkanCliThd-SEND", "disconnect flag is set, prepare to disconnect.");

                            break;
                        }

                        if (peerClosedFlag.get()) {
                            Logger.debug("AirkanCliThd-SEND", "disconnected by peer. to stop.");
                            break;
                        }

                        // Counts empty polls since the last heartbeat; sending a queued packet
                        // does not reset it, so the heartbeat goes out on the 11th empty poll even
                        // if packets were sent in between.
                        idleTime++;

                        // The heartbeat frame is type 2 with a zero length, the same three-byte
                        // header layout the receiver parses.
                        if (idleTime > 10) {
                            try {
                                // heartbeat packet
                                ByteBuffer socketBuffer = ByteBuffer.wrap(new byte[]{2, 0, 0});

                                socketBuffer.clear();

                                int count = 0;

                                // Write loop shared with the data path. The first attempt is
                                // immediate, attempts 2 to 100 each sleep 20 ms first, attempt 101
                                // runs without a sleep, and the next pass gives up with a warning.
                                // A stalled socket therefore costs about two seconds, after which
                                // the rest of the packet is not sent.
                                do {
                                    if ((count > 0) && (100 > count)) {
                                        try {
                                            Thread.sleep(20);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (100 < count) {
                                        Logger.warn("AirkanCliThd-SEND", "can not write to socket");
                                        break;
                                    }

                                    // try later
                                    count++;

                                    int ret = socketChannel.write(socketBuffer);
                                    Logger.debug("AirkanCliThd-SEND", "send " + ret + " bytes to server");
                                } while (socketBuffer.position() < socketBuffer.capacity());

                                idleTime = 0;
                            } catch (SocketException se) {
                                // A socket error on the heartbeat ends the sender and reports code
                                // -3 to clients; the same flag also stops the receiver.
                                peerClosedFlag.set(true);
                                notifyConnectFailed();
                                Logger.error("AirkanCliThd-SEND", "Socket error: " + se.toString());
                                break;
                            }
                        }
                    } else {
                        // Only these message types are written; the receiver recognises the same
                        // set.
                        switch (entry.type) {
                            case 2:
                            case 3:
                            case 4:
                            case 9:
                            case 10:
                                ByteBuffer socketBuffer = ByteBuffer.wrap(entry.data);

                                socketBuffer.clear();

                                int count = 0;

                                try {
                                    do {
                                        if ((count > 0) && (100 > count)) {
                                            try {
                                                Thread.sleep(20);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (100 < count) {
                                            Logger.warn("AirkanCliThd-SEND", "can not write to socket");
                                            break;
                                        }

                                        // try later
                                        count++;

                                        int ret = socketChannel.write(socketBuffer);
                                        Logger.debug("AirkanCliThd-SEND", "send " + ret + " bytes to server");
                                    } while (socketBuffer.position() < socketBuffer.capacity());
                                } catch (ClosedChannelException e) {
                                    // A closed channel marks the peer as gone and reports failure;
                                    // the loop continues and stops once a poll comes back empty.
                                    peerClosedFlag.set(true);
                                    notifyConnectFailed();
                                    Logger.error("AirkanCliThd-SEND", "Socket error: " + e.toString());
                                }

                                continue;
                            default:
                                Logger.warn("AirkanCliThd-SEND", "type [" + entry.type + "] not handled");
                                continue;
                        }
                    }
                }
            } catch (Exception e) {
                // Unexpected errors are reported to clients only when the peer is known to be gone
                // or retries are used up.
                Logger.error("AirkanCliThd-SEND", "Error" + e.toString());
                if (peerClosedFlag.get() || (retryCount > maxRetries)) {
                    notifyConnectFailed();
                }
            } finally {
                // Runs on every exit path, so a connect waiting on senderActiveFlag is never left
                // waiting on a sender that has ended.
                senderActiveFlag.set(false);
                recreateQueue();
                senderRunning = false;
            }
        }

    }

    /**
     * Owns the connection: it opens the channel, starts the sender, reads framed messages and
     * routes them by type, and its finally block chooses between the final teardown and a
     * scheduled reconnect.
     */
    public class SocketReceiver implements Runnable {

        private SocketChannel socketChannel = null;
        /**
         * Largest payload accepted; frames that declare more are skipped.
         */
        private final int maxPayload = 1500;
        /**
         * Holds exactly one three-byte header: the type, then the payload length as a high byte
         * and a low byte.
         */
        private ByteBuffer readBuffer = ByteBuffer.allocateDirect(3);
        /**
         * Allocated afresh for each frame with a non-empty payload, sized to the declared length.
         */
        private ByteBuffer payloadBuffer = null;
        /**
         * Header plus payload of the frame being dispatched.
         */
        private byte[] frame = null;

        // reads until the buffer is full; returns false on end of stream or stop request
        private boolean readFully(ByteBuffer buffer) throws IOException, InterruptedException {
            // The channel is non-blocking, so a read of 0 means no data yet: the stop flags are
            // checked, and if none is set it sleeps 100 ms and tries again. A read of -1 marks the
            // peer closed.
            while (buffer.hasRemaining()) {
                int n = socketChannel.read(buffer);
                if (n < 0) {
                    peerClosedFlag.set(true);
                    return false;
                }
                if (n == 0) {
                    if ((1 == setExitFlag(2)) || disconnectFlag.get() || peerClosedFlag.get()) {
                        return false;
                    }
                    Thread.sleep(100);
                }
            }
            return true;
        }

        /**
         * Clears the flags left by any previous connection, connects, enables TCP_NODELAY, starts
         * the sender and the idle timer, and reports the new request id, which also moves the
         * state to working. It then reads frames until a stop condition or an error.
         */
        @Override
        public void run() {
            try {
                Logger.debug("AirkanCliThd-RECV", "SocketService run enter");

                // These statics may still hold the previous connection's stop signals; without
                // clearing them, the new sender and receiver would quit on their first idle check.
                disconnectFlag.set(false);
                appDisconnectFlag.set(false);
                socketIdleFlag.set(false);
                peerClosedFlag.set(false);
                retryPending.set(false);
                userDisconnected.set(false);

                byte[] header;

                localIp = NetUtils.getLocalIpAddress(context);
                Logger.info("AirkanCliThd-RECV", "Server IP: " + serverAddress + " Local IP:" + localIp);

                socketChannel = SocketChannel.open();
                socketChannel.configureBlocking(false);

                try {
                    // Non-blocking connect, followed by up to 50 finishConnect polls 100 ms apart
                    // (about five seconds), logging every tenth try. After that, clients get code
                    // -4 and the method returns, leaving the retry decision to the finally block.
                    socketChannel.connect(new InetSocketAddress(serverAddress, serverPort));

                    int i = 0;

                    while (true) {
                        if (socketChannel.finishConnect()) {
                            socketConnectedFlag.set(true);
                            break;
                        } else {
                            i++;
                            if (i % 10 == 0) {
                                Logger.info("AirkanCliThd-RECV", "Waiting for connection establish");
                            }

                            if (i > 50) {
                                Logger.warn("AirkanCliThd-RECV", "can not connect.");
                                notifyConnectError();

                                return;
                            }

                            Thread.sleep(100);
                        }
                    }
                } catch (SocketException e) {
                    // A refused or unreachable connect reports -4 and is rethrown; the outer catch
                    // sees no peer-closed flag, so while retries remain the finally block
                    // schedules a reconnect.
                    Logger.error("AirkanCliThd-RECV", "connect to server failed: " + e.toString());
                    notifyConnectError();
                    throw e;
                }

                Socket socket = socketChannel.socket();

                // Small control frames should go out at once instead of waiting to be coalesced.
                if (socket.getTcpNoDelay()) {
                    Logger.debug("AirkanCliThd-RECV", "already no delay");
                } else {
                    Logger.debug("AirkanCliThd-RECV", "set to no delay");
                    socket.setTcpNoDelay(true);
                }

                // The sender starts only once the connection exists, so it can write the queued
                // version packet straight away.
                senderThread = new Thread(new SocketSender(socketChannel));
                senderThread.start();

                Logger.debug("AirkanCliThd-RECV", "OOBInline: " + socket.getOOBInline());

                Logger.debug("AirkanCliThd-RECV", "socket to read from server");

                // Starts the idle countdown; a play or photo open request cancels it.
                startConnectionTimer();
                notifyServiceCallbacks();

                Logger.info("AirkanCliThd-RECV", "success, set to working");

                while (true) {
                    readBuffer.clear();

                    int bytesRead = 0;

                    try {
                        // This first read may return only part of the header; readFully below
                        // completes it.
                        bytesRead = socketChannel.read(readBuffer);

                        // No bytes read: the stop conditions are checked in the same order as in
                        // the sender, and if none applies the thread sleeps 100 ms and polls
                        // again.
                        if (bytesRead <= 0) {
                            int stat = setExitFlag(2);

                            if (1 == stat) {
                                Logger.debug("AirkanCliThd-RECV", "exit flag is set, prepare to exit.");
                                break;
                            }

                            if (disconnectFlag.get()) {
                                Logger.debug("AirkanCliThd-RECV", "disconnect flag is set, prepare to disconnect.");
                                break;
                            }

                            if (peerClosedFlag.get()) {
                                Logger.debug("AirkanCliThd-RECV", "disconnected by peer. to stop.");
                                break;
                            }

                            Thread.sleep(100);

                            continue;
                        }

                        if (!readFully(readBuffer)) {
                            break;
                        }
                    } catch (IOException ioe) {
                        notifyConnectFailed();
                        peerClosedFlag.set(true);
                        Logger.error("AirkanCliThd-RECV", "socket read handling error, set to idle. " + ioe.toString());
                        break;
                    }

                    header = new byte[3];

                    readBuffer.flip();
                    readBuffer.get(header, 0, header.length);

                    // payload length is big-endian in header bytes 1 and 2
                    short length = (short) ((((short) header[1]) << 8) & 0xff00);
                    length |= header[2] & 0xff;

                    // The length is held in a short, so a high byte of 0x80 or more makes it
                    // negative. For example, bytes 0x01 0x2C give 300 and are accepted, 0x05 0xDD
                    // give 1501 and exceed the limit, and 0x80 0x00 give -32768. Frames out of
                    // range are skipped.
                    if ((length > maxPayload) || (length < 0)) {
                        Logger.warn("AirkanCliThd-RECV", "date length invalid:" + length);
                        continue;
                    } else if (length > 0) {
                        // For example, a 300-byte payload gives a 303-byte frame, header first.
                        payloadBuffer = ByteBuffer.allocateDirect(length);

                        payloadBuffer.clear();

                        try {
                            if (!readFully(payloadBuffer)) {
                                break;
                            }
                        } catch (IOException ioe) {
                            notifyConnectFailed();
                            peerClosedFlag.set(true);
                            Logger.error("AirkanCliThd-RECV", "socket read handling error, set to idle. " + ioe.toString());
                            break;
                        }

                        payloadBuffer.flip();

                        frame = new byte[3 + payloadBuffer.remaining()];
                        System.arraycopy(header, 0, frame, 0, 3);
                        payloadBuffer.get(frame, 3, frame.length - 3);
                    } else {
                        // Zero-length frames, such as heartbeats, consist of the header alone.
                        frame = new byte[3];
                        System.arraycopy(header, 0, frame, 0, 3);
                    }

                    byte type = frame[0];

                    // Each handler receives the whole frame, header included; a negative result is
                    // only logged.
                    switch (type) {
                        case 2:
                            if (HeartbeatHandler.sendHeartbeat(frame) < 0) {
                                Logger.error("AirkanCliThd-RECV", "handle heartbeat failed");
                            }

                            break;
                        case 3:
                            Logger.debug("AirkanCliThd-RECV", "Play control packet");

                            if (PlayControlHandler.processPacket(frame) < 0) {
                                Logger.error("AirkanCliThd-RECV", "handle play control failed");
                            }

                            break;
                        case 9:
                            Logger.debug("AirkanCliThd-RECV", "Photo control packet");

                            if (PhotoControlHandler.processPacket(frame) < 0) {
                                Logger.error("AirkanCliThd-RECV", "handle play control failed");
                            }

                            break;
                        case 4:
                            Logger.info("AirkanCliThd-RECV", "receive released message");

                            // A release that arrives after the app's own disconnect is not passed
                            // on.
                            if (appDisconnectFlag.get()) {
                                Logger.info("AirkanCliThd-RECV", "disconnect command from app, not need inform");
                                break;
                            }

                            // The peer has ended the session, so the idle countdown restarts
                            // before the handler runs.
                            startConnectionTimer();

                            if (ReleaseHandler.handleRelease(frame) < 0) {
                                Logger.error("AirkanCliThd-RECV", "handle play control failed");
                            }

                            break;
                        case 10:
                            Logger.debug("AirkanCliThd-RECV", "version packet");

                            if (VersionHandler.handleVersion(frame) < 0) {
                                Logger.error("AirkanCliThd-RECV", "handle version failed");
                            }

                            break;
                        default:
                            Logger.warn("AirkanCliThd-RECV", "type [" + type + "] not handled");
                            break;
                    }
                }
            } catch (Exception e) {
                // Only a lost peer or spent retries turn this into a failure that clients hear
                // about; otherwise the finally block may retry.
                Logger.error("AirkanCliThd-RECV", "Error" + e.toString());
                if (peerClosedFlag.get() || (retryCount > maxRetries)) {
                    notifyConnectFailed();
                    state.setState(0);
                    Logger.error("AirkanCliThd-RECV", "socket client handling error, set to idle");
                }
            } finally {
                // Cleared first so a connect waiting on this flag can go ahead.
                socketConnectedFlag.set(false);
                // Final teardown when the user asked for it, a disconnect was raised, the peer
                // closed, or retryCount has passed 3. With retryCount at 3, a failure still
                // retries and raises it to 4; the next failure lands here and resets it to 0.
                if (userDisconnected.get() || disconnectFlag.get() || peerClosedFlag.get() || (retryCount > maxRetries)) {
                    retryCount = 0;
                    // Clients hear of the drop only if the app did not start the disconnect.
                    notifyDisconnected();

                    // release previous socket
                    if (socketChannel != null) {
                        Logger.debug("AirkanCliThd-RECV", "close socket channel.");
                        try {
                            socketChannel.close();
                        } catch (Exception e) {
                            Logger.error("AirkanCliThd-RECV", "close socket error" + e.toString());
                            e.printStackTrace();
                        }
                    } else {
                        Logger.debug("AirkanCliThd-RECV", "socket channel is not valid.");
                    }

                    recreateQueue();
                    senderRunning = false;
                    // Still authing means the connection never reached working, so this is
                    // reported as a failed connect.
                    if (state.getState() == 1) {
                        Logger.debug("AirkanCliThd-RECV", "Auth stopped.");
                        notifyConnectFailed();
                    }
                    state.setState(0);
                    Logger.warn("AirkanCliThd-RECV", "stopped, set to idle");

                } else {
                    // Otherwise this attempt's channel is closed, the shared queue and state are
                    // reset, and a new attempt is scheduled one second later; retryCount rises by
                    // one for each attempt scheduled.
                    if (!retryPending.get()) {
                        if (socketChannel != null) {
                            Logger.debug("AirkanCliThd-RECV", "close socket channel in retry.");
                            try {
                                socketChannel.close();
                            } catch (Exception e) {
                                Logger.error("AirkanCliThd-RECV", "close socket error" + e.toString());
                                e.printStackTrace();
                            }
                        } else {
                            Logger.debug("AirkanCliThd-RECV", "socket channel is not valid.");
                        }

                        recreateQueue();
                        senderRunning = false;
                        state.setState(0);
                        Logger.warn("AirkanCliThd-RECV", "stopped, set to idle  in retry");
                        reconnect();
                        retryCount++;
                    }
                }
            }

        }
    }

    // 0: idle, 1: authing, 2: working
    public class ServiceState {
        /**
         * Plain field written by the looper and receiver threads and read on caller threads.
         */
        private int state = 0;

        public int getState() {
            return this.state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
