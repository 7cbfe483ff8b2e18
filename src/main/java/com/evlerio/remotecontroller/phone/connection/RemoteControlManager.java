/*
 * Bridges a phone remote-control UI to a bound remote service obtained from the DeviceManager,
 * layered on AuthManager's connect and authentication flow. Connecting first registers a service
 * callback, checks the target, marks a connect as pending and defers to the superclass; reset()
 * later reports success to the VideoEventListener once per pending connect. Key, touch, play, IME
 * and projection commands share one pattern: checks and service lookup run on the caller's thread
 * and throw AirkanException, then the remote call is posted to a Handler and its failures are only
 * logged. Incoming IME commands flow back out through dispatchImeControl to an ImeControlListener.
 */
package com.evlerio.remotecontroller.phone.connection;

import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.a.MediaInfo;
import com.evlerio.airkan.common.a.MediaStatus;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.remotecontroller.phone.callback.IRCClientService;

/**
 * 遥控器模块与服务的接口
 * 
 */
public class RemoteControlManager extends AuthManager {
    /**
     * UI事件回调接口
     */
    public interface VideoEventListener extends AuthManager.AuthListener {

        /**
         * 错误回调
         * 
         * @param msg 错误消息
         */
        void onError(String msg);
    }

    /**
     * Receives IME commands routed by dispatchImeControl: code 5 goes to onImeInput, 6 to
     * onImeStop and 7 to onImeCompose.
     */
    public interface ImeControlListener {
        void onImeInput(String text);

        void onImeCompose(String text);

        void onImeStop();
    }

    public interface StateListener {
    }

    /**
     * Installed on the device manager by the constructor; a closed connection triggers no action
     * in this manager.
     */
    class EmptyConnectionListener implements DeviceManager.CloseListener {
        @Override
        public void onClosed() {
            /* do nothing for closed */
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * that thread must have a Looper; every posted remote call then runs there in posting order.
     */
    private Handler mainHandler = new Handler();

    private VideoEventListener videoListener = null;

    /**
     * Set by connectAndAuthenticate and authenticateWithCode, cleared by disconnect and by reset,
     * which uses it to fire onAuthSuccess only once per connect attempt.
     */
    private boolean connectPending = false;

    /**
     * Guards registerCallback so repeated connects add serviceCallback to the service at most
     * once; it becomes true only after addListener returns.
     */
    private boolean callbackRegistered = false;

    /**
     * Gets a back-reference to this manager through setManager on registration, which is cleared
     * again after a successful unregistration.
     */
    private VideoServiceCallback serviceCallback = new VideoServiceCallback();

    private EmptyConnectionListener emptyListener = new EmptyConnectionListener();

    private ImeControlListener imeListener = null;

    private StateListener stateListener = null;

    /**
     * 构造函数
     *
     * @param manager service管理类
     */
    public RemoteControlManager(String tag, String scheme, DeviceManager manager) {
        super(tag, scheme, manager);
        manager.setCloseListener(emptyListener);
        setLogLevel();
    }

    private void setLogLevel() {
        Logger.setLevel(4);
    }

    /**
     * Idempotent while the flag is set. The callback gets its manager before any check, so it
     * holds this reference even if the manager or service is missing or addListener fails; in
     * those cases the flag stays false and the next connect tries again. Every failure surfaces as
     * AirkanException.
     */
    private void registerCallback() throws AirkanException {
        Logger.debug("RCManager", "registerRCCallback enter");

        if (callbackRegistered) {
            Logger.info("RCManager", "already registered");
            return;
        } else {
            serviceCallback.setManager(this);

            if (deviceManager == null) {
                throw new AirkanException("device manager is null");
            }

            IRCClientService service = deviceManager.getService();
            if (service == null) {
                Logger.warn("RCManager", "service is not available yet");
                throw new AirkanException("service is not available yet");

            }

            try {
                Logger.info("RCManager", "register callback to service");
                service.addListener(serviceCallback);
                callbackRegistered = true;
            } catch (RemoteException e) {
                Logger.warn("RCManager", "register callback to service error" + e.toString());
                throw new AirkanException("register callback to service error" + e.toString());

            } catch (Exception e) {
                Logger.warn("RCManager", "register callback to service error" + e.toString());
                throw new AirkanException("register callback to service error" + e.toString());

            }
        }
    }

    /**
     * The flag is cleared before any check, so if the manager or service is missing or the service
     * call throws, a later call returns early without retrying, and serviceCallback keeps its
     * manager because setManager(null) runs only after the call succeeds.
     */
    private void unregisterCallback() throws AirkanException {
        Logger.debug("RCManager", "removeVideoCallback enter");

        if (!callbackRegistered) {
            Logger.info("RCManager", "callback already removed");
            return;
        } else {
            callbackRegistered = false;

            if (deviceManager == null) {
                throw new AirkanException("device manager is null");
            }

            IRCClientService service = deviceManager.getService();
            if (service == null) {
                Logger.warn("RCManager", "service is not available yet");
                throw new AirkanException("service is not available yet");
            }

            try {
                Logger.info("RCManager", "remove callback from service");
                service.init();
            } catch (RemoteException e) {
                Logger.warn("RCManager", "remove callback from service error" + e.toString());
                throw new AirkanException("remove callback from service error" + e.toString());
            } catch (Exception e) {
                Logger.warn("RCManager", "remove callback from service error" + e.toString());
                throw new AirkanException("remove callback from service error" + e.toString());
            }

            serviceCallback.setManager(null);
        }
    }

    /**
     * 重置遥控状态
     * 
     * @throws AirkanException
     */
    void reset() throws AirkanException {
        /* pairing is done, back to normal */
        authenticating = false;

        // The pending flag is cleared even when no listener is set, so a success reported while
        // videoListener is null is not replayed to a listener set afterwards.
        if (connectPending) {
            connectPending = false;
            if (videoListener != null) {
                Logger.info("RCManager", "inform listener on connected");
                videoListener.onAuthSuccess();
            }
        }
    }

    /**
     * Registers the callback before validating, so service replies can reach this manager; if the
     * lookup or type check then throws, the callback stays registered. The display name must equal
     * "_rc._tcp.local." ignoring case: "_RC._TCP.LOCAL." passes, while "_http._tcp.local." is
     * rejected.
     */
    @Override
    public void connectAndAuthenticate(String uuid) throws AirkanException {
        Logger.warn("RCManager", "connect enter");
        registerCallback();

        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }

        String type = deviceManager.getDeviceDisplayName(uuid);

        if (type == null) {
            throw new AirkanException("device not found");
        } else if (!type.equalsIgnoreCase("_rc._tcp.local.")) {
            throw new AirkanException("device type is not valid");
        }

        // Marked pending only after the target passed validation, so a rejected device leaves no
        // pending connect behind.
        connectPending = true;

        Logger.warn("RCManager", "connect airkan device:" + uuid);
        super.connectAndAuthenticate(uuid);
    }

    /**
     * Unlike connectAndAuthenticate, this path targets an IP and a code and performs no device
     * type check before marking the connect pending.
     */
    @Override
    public void authenticateWithCode(String ip, int code) throws AirkanException {
        Logger.info("RCManager", "New connect with ip coming, ip: " + ip);

        registerCallback();

        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }

        connectPending = true;
        super.authenticateWithCode(ip, code);
    }

    public void setVideoListener(VideoEventListener vel) {
        this.videoListener = vel;
    }

    /**
     * 断开连接
     * 
     * @throws AirkanException
     */
    @Override
    public void disconnect() throws AirkanException {
        Logger.info("RCManager", "disconnect enter");
        // If unregistering throws, the pending flag and super.disconnect() are skipped and the
        // exception reaches the caller.
        unregisterCallback();
        connectPending = false;

        Logger.info("RCManager", "disconnect tv");
        super.disconnect();
    }

    /**
     * 发送按键事件
     * 
     * @param event 按键事件
     * @param addr 附加信息
     * @throws AirkanException
     */
    public void sendKey(KeyEvent event, String addr) throws AirkanException {
        // Validation and the service lookup happen now and throw to the caller; the key is
        // delivered later on the handler's thread, where any failure is only logged, so a returned
        // call does not mean the remote side got the key.
        Logger.debug("RCManager", "sendKey enter");

        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }

        if (event == null) {
            throw new AirkanException("key event can not be null");
        }

        final IRCClientService service = deviceManager.getService();

        if (service == null) {
            Logger.warn("RCManager",
                    "sendKey, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException(
                    "sendKey, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }

        final KeyEvent keyEvent = event;
        final String extra = addr;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("RCManager", "to send key - " + (keyEvent == null ? "null" : keyEvent.toString()));
                Logger.info("RCManager", "to send extra - " + extra);
                /* do the key sending */

                try {
                    // The inherited state is read when the Runnable runs, not when it was posted,
                    // while service is the reference captured at call time.
                    service.sendKeyEvent(state, keyEvent, extra);
                } catch (RemoteException e) {
                    Logger.warn("RCManager", "sendKey error" + e.toString());
                } catch (Exception e) {
                    Logger.warn("RCManager", "sendKey error" + e.toString());
                }
            }
        });
    }

    /**
     * 发送TOUCH事件
     * 
     * @param event TOUCH事件
     * @param addr 附加信息
     * @throws AirkanException
     */
    public void sendTouchEvent(MotionEvent event, String addr) throws AirkanException {
        // Same flow as sendKey, with the MotionEvent forwarded through sendMotionEvent on the
        // handler's thread and any failure there only logged.
        Logger.debug("RCManager", "sendTouchEvent enter");

        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }

        if (event == null) {
            throw new AirkanException("key event can not be null");
        }

        final IRCClientService service = deviceManager.getService();

        if (service == null) {
            Logger.warn("RCManager",
                    "sendKey, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException(
                    "sendKey, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }

        final MotionEvent keyEvent = event;
        final String extra = addr;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                /* do the key sending */
                try {
                    service.sendMotionEvent(state, keyEvent, extra);
                } catch (RemoteException e) {
                    Logger.warn("RCManager", "sendKey error" + e.toString());
                } catch (Exception e) {
                    Logger.warn("RCManager", "sendKey error" + e.toString());
                }
            }
        });
    }

    /**
     * 发送播放指令
     * 
     * @param name 视频标题
     * @param mediaId mediaId
     * @param ci 媒资系统分集视频ID
     * @param source 媒资源
     * @param url 视频地址
     * @throws AirkanException
     */
    public void play(String name, long mediaId, int ci, int source, String url)
            throws AirkanException {
        // A null title is rejected while a null url becomes an empty string. For example,
        // play("Clip", 42L, 3, 1, null) builds MediaInfo with title "Clip", url "", extra "" and
        // startPosition 0, and MediaStatus with mediaId 42, ci 3 and source 1.
        if (name == null) {
            Logger.warn("RCManager", "title is null");
            throw new AirkanException("title is not valid");
        }

        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }

        final MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.extra = "";
        mediaInfo.title = name;
        mediaInfo.startPosition = 0;
        if (url == null) {
            mediaInfo.url = "";
        } else {
            mediaInfo.url = url;
        }
        // The local device name is read on the caller's thread at call time, not when the play
        // request runs.
        mediaInfo.deviceName = deviceManager.getLocalDeviceName();

        final MediaStatus status = new MediaStatus();
        status.mediaId = mediaId;
        status.ci = ci;
        // The narrowing cast keeps only the low 8 bits: 300 becomes 44 and 200 becomes -56, which
        // is also what the log line prints.
        status.source = (byte) source;

        final IRCClientService service = deviceManager.getService();

        if (service == null) {
            Logger.warn("RCManager",
                    "play, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException(
                    "play, Service not bounded. call DeviceManager.open() first and wait for onOpened().");
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("RCManager", "To play:" + mediaInfo.title + " url:" + mediaInfo.url
                        + " mediaID:" + status.mediaId + " ci:" + status.ci + " source:" + (int) status.source);

                // Both parcel wrappers are built on the handler's thread just before the remote
                // call.
                ParcelVideoBasicInfo basicInfo = new ParcelVideoBasicInfo(mediaInfo);
                ParcelEvlerioVideoInfo videoStatus = new ParcelEvlerioVideoInfo(status);

                try {
                    service.playVideo(state, basicInfo, videoStatus);
                } catch (RemoteException e) {
                    Logger.warn("RCManager", "play error" + e.toString());
                } catch (Exception e) {
                    Logger.warn("RCManager", "play error" + e.toString());
                }
            }
        });
    }

    /**
     * Outgoing IME codes used by the public wrappers are 1 start, 2 stop, 3 input and 4 compose.
     * Inside the Runnable only RemoteException is caught, so any other exception from
     * handleCommand propagates on the handler's thread.
     */
    private void sendImeControl(final int type, final String text) throws AirkanException {
        if (deviceManager == null) {
            throw new AirkanException("Device manager is null");
        }

        final IRCClientService service = deviceManager.getService();

        if (service == null) {
            Logger.warn("RCManager", "Service not start!");
            throw new AirkanException("Send IME control failed!");
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("RCManager", "Send IME control to TV.");
                    service.handleCommand(state, type, text);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards to setWindowBounds with metaAction 1 to start and 2 to stop projection; appAction
     * carries the screen angle when starting. As in sendImeControl, only RemoteException is caught
     * inside the Runnable.
     */
    private void sendReverseProjectionControl(final int metaAction, final int appAction,
            final int param) throws AirkanException {
        if (deviceManager == null) {
            throw new AirkanException("Device manager is null");
        }

        final IRCClientService service = deviceManager.getService();

        if (service == null) {
            Logger.warn("RCManager", "Service not start!");
            throw new AirkanException("Send Reverse Projection control failed!");
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("RCManager", "Send Reverse Projection control to TV.");
                    service.setWindowBounds(state, metaAction, appAction, param);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 启动反向投屏
     *
     * @param screenAngle 投屏方向
     */
    public void sendProjectionControl(int screenAngle) {
        // The projection and IME wrappers below swallow AirkanException after printing it, so a
        // caller cannot tell whether the service was unbound.
        try {
            sendReverseProjectionControl(1, screenAngle, 0);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止反向投屏
     */
    public void sendProjectionStop() {
        try {
            sendReverseProjectionControl(2, 0, 0);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动遥控器输入法
     */
    public void sendImeStart() {
        try {
            // Start and stop carry no text, so null is passed through to handleCommand.
            sendImeControl(1, null);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止遥控器输入法
     */
    public void sendImeStop() {
        try {
            sendImeControl(2, null);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 遥控器输入文字
     */
    public void sendImeInput(String inputText) {
        try {
            sendImeControl(3, inputText);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送输入法compose指令
     */
    public void sendImeCompose(String verifyCode) {
        try {
            sendImeControl(4, verifyCode);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用错误回调方法
     * 
     * @param error 错误消息
     */
    void onError(String error) {
        // Errors arriving while no VideoEventListener is set are logged and dropped, not queued.
        Logger.debug("RCManager", "error enter");
        if (videoListener == null) {
            Logger.warn("RCManager", "video event listener is not available, ignore");
        } else {
            videoListener.onError(error);
        }
    }

    /**
     * 调用连接状态变更回调方法
     */
    @Override
    void notifyAuthFailed() {
        // Overrides the AuthManager hook and forwards it as onAuthFailure; without a listener the
        // failure is only logged.
        Logger.info("RCManager", "network disconnected");
        if (videoListener == null) {
            Logger.warn("RCManager", "video event listener is not available, ignore");
        } else {
            videoListener.onAuthFailure();
        }
    }

    /**
     * 设置IME回调
     */
    public void setImeListener(ImeControlListener listener) {
        this.imeListener = listener;
    }

    /**
     * 分发IME回调
     */
    public void dispatchImeControl(int type, String text) {
        // Incoming codes 5 to 7 differ from the outgoing codes 1 to 4. For example,
        // dispatchImeControl(5, "abc") calls onImeInput("abc"), code 6 ignores text, and code 3
        // only logs a warning; without a listener nothing is delivered.
        if (imeListener != null) {
            switch (type) {
                case 5:
                    imeListener.onImeInput(text);
                break;

                case 6:
                    imeListener.onImeStop();
                break;

                case 7:
                    imeListener.onImeCompose(text);
                break;

                default:
                    Logger.warn("RCManager", "Invalid IME Control type!");
                break;
            }
        } else {
            Logger.warn("RCManager", "mOnIMECtrlListener is null");
        }
    }
}
