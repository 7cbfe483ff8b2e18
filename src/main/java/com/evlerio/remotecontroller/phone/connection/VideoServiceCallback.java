/*
 * Binder callback that the service calls on its own threads. It records the auth handle, pushes it
 * into RemoteControlManager, and relays results, errors and IME commands to that manager on the
 * thread that created this object. Each relayed event is posted to handler, and the posted
 * runnable rereads manager, so a setManager(null) between post and run turns the event into a log
 * line. The status code chooses the path: 0 stores the handle and triggers reset(), -3 to -5
 * report errors, and other values are only logged.
 */
package com.evlerio.remotecontroller.phone.connection;

import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

/**
 * 遥控器Service回调实现
 */
public class VideoServiceCallback extends RcServiceCallback.Stub {

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the constructing
     * thread; RemoteControlManager builds this object in a field initializer, so posts run on the
     * same thread as that manager's mainHandler.
     */
    private Handler handler = new Handler();

    /**
     * Latest handle from a successful status; later failures leave it unchanged because only ret 0
     * writes it.
     */
    private int authHandle = 0;
    private boolean authenticated = false;

    /**
     * Set by registerCallback and cleared after a successful unregister; read both on the binder
     * thread and inside posted runnables.
     */
    private RemoteControlManager manager = null;

    /**
     * 设置接口通知的对象
     * 
     * @param manager RemoteControlManager
     */
    public void setManager(RemoteControlManager manager) {
        this.manager = manager;
    }

    /**
     * ret 0 is success: a call with (7, 0) stores handle 7, calls setState synchronously on the
     * binder thread, then posts reset(); -1, -2 and any unlisted value only log.
     */
    @Override
    public void onStatusChanged(int handle, int ret) throws RemoteException {
        String msg;

        if (0 == ret) {
            msg = "Authentication Success. Handle: " + handle;
            authHandle = handle;
            authenticated = true;

            /* pass handle and authenticated state to the manager */
            if (manager == null) {
                Exception e = new Exception("Video Manager is not available - ");
                // The throwaway Exception serves only to get a stack frame for the log line; with
                // no manager, the success is recorded locally but not passed on.
                Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                return;
            }

            // setState runs before the post, so the handle is already in the manager when reset()
            // reports onAuthSuccess.
            manager.setState(authenticated, authHandle);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("VSC", "handle authentication success");
                    /* update state */
                    if (manager == null) {
                        Exception e = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                    } else {
                        try {
                            manager.reset();
                        } catch (AirkanException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } else if (-1 == ret) {
            msg = "Authentication Failed. Ret: " + ret;
        } else if (-2 == ret) {
            msg = "Authentication init Failed. Ret: " + ret;
        } else if (-3 == ret) {
            msg = "Connection Error. Ret: " + ret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (manager == null) {
                        Exception e = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                    } else {
                        manager.onError("LocalError: Connection Error");
                    }
                }
            });
        } else if (-4 == ret) {
            msg = "Can not connect to TV. Ret: " + ret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (manager == null) {
                        Exception e = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                    } else {
                        manager.onError("LocalError: Can not connect to TV. Ret: ");
                    }
                }
            });
        } else if (-5 == ret) {
            msg = "tv isn't reachable. Ret: " + ret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (manager == null) {
                        Exception e = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                    } else {
                        manager.onError("The IP is Not Reachable, err=-5");
                    }
                }
            });
        } else {
            msg = "Authentication Failed. Ret: " + ret;
        }

        Logger.info("VSC", "connect to tv result: " + msg);
    }

    @Override
    public void onDataSent(int handle, byte type, int error, String reason) throws RemoteException {
        Logger.debug("VSC", "sendkey response, code:" + (int) type + " result:" + error + " msg:" + reason);
    }

    @Override
    public void onDataReceived(int handle, byte type, int error, String reason)
            throws RemoteException {
        Logger.debug("VSC", "play control response, code:" + (int) type + " result:" + error + " msg:"
                + reason);
    }

    /**
     * A RemoteException from the generated dispatch makes the transaction return false; a
     * RuntimeException is logged and rethrown to the Binder framework.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            Logger.error("VSC", "Unexpected remote exception" + e.toString());
            throw e;
        }
    }

    /**
     * The service's onConnected is relayed to the manager as notifyAuthFailed, which calls the
     * listener's onAuthFailure.
     */
    @Override
    public void onConnected() throws RemoteException {
        Logger.info("VSC", "disConnected");
        /* UI actions from service */
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (manager == null) {
                    Exception e = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                } else {
                    manager.notifyAuthFailed();
                }
            }
        });
    }

    @Override
    public void onDisconnected() throws RemoteException {
        Logger.info("VSC", "released");
    }

    @Override
    public void onError() throws RemoteException {
        Logger.info("VSC", "network congestion");
    }

    /**
     * Any message from the service is reported to the listener as an error with a RemoteError
     * prefix.
     */
    @Override
    public void onMessage(final String msg) throws RemoteException {
        /* for those unhandled error */
        Logger.error("VSC", "RemoteError: " + msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (manager == null) {
                    Exception e = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", e.getMessage() + e.getStackTrace()[0].toString());
                } else {
                    manager.onError("RemoteError: " + msg);
                }
            }
        });

    }

    /**
     * code and message become the IME type and text handed to dispatchImeControl, which acts only
     * on 5 to 7.
     */
    @Override
    public void onResult(final int code, final String message) throws RemoteException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (manager == null) {
                    Logger.warn("VSC", "RCManager is not available");
                } else {
                    manager.dispatchImeControl(code, message);
                }

            }
        });
    }
}
