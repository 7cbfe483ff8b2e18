/*
 * Drives connection and authentication requests to a bound client service through a DeviceManager.
 * Callers pick a device with connect or disconnectDevice; authenticate and authenticateWithCode
 * then fetch the service on the calling thread and post the actual request to a Handler, so it
 * runs later on that Handler's Looper thread and its outcome is only logged. The connected and
 * state fields are set by setState and read by disconnect, which pushes state to the service and
 * then clears connected. Each device or service operation throws AirkanException when the
 * DeviceManager is null, and the authentication and disconnect calls also throw when no service is
 * bound.
 */
package com.evlerio.remotecontroller.phone.connection;

import android.os.Handler;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.phone.callback.IRCClientService;

public class AuthManager {

    /**
     * Set to true by both authentication methods before any check, so it stays true even when they
     * throw.
     */
    protected boolean authenticating;
    protected String appName;
    protected String deviceId;
    protected final String serviceType;
    protected final String serviceName;
    protected Handler handler;
    private AuthListener listener;
    protected boolean connected;
    /**
     * Passed to the service by disconnect; it holds whatever setState last stored, 0 after
     * construction.
     */
    protected int state;
    protected DeviceManager deviceManager;

    private AuthManager(String deviceId, String appName) {
        // A Handler created without a Looper binds to the constructing thread's Looper, so this
        // constructor must run on a thread that has one or it throws.
        this.handler = new Handler();
        this.listener = null;
        this.serviceName = "BTSpeaker";
        this.serviceType = "_rc._tcp.local.";
        this.state = 0;
        this.connected = false;
        this.authenticating = false;
        this.appName = null;
        this.deviceId = null;
        this.deviceManager = null;

        reset();
        this.appName = appName;
        this.deviceId = deviceId;
    }

    private void reset() {
        state = 0;
        connected = false;
    }

    /**
     * A null DeviceManager is only logged here; the failure surfaces later as an AirkanException
     * from whichever operation is called first.
     */
    AuthManager(String deviceId, String appName, DeviceManager deviceManager) {
        this(deviceId, appName);
        this.deviceManager = deviceManager;
        if(this.deviceManager == null) {
            Logger.error("ACM", "device manager is null");
        }
    }

    void connect(String deviceAddress) throws AirkanException {
        if(this.deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        this.deviceManager.setConnectDeviceById(deviceAddress);
    }

    void disconnectDevice(String deviceAddress) throws AirkanException{
        if(this.deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        this.deviceManager.setConnectDeviceByAddress(deviceAddress);
    }

    /**
     * If connect throws, authenticate is never reached and the authenticating flag is left
     * unchanged.
     */
    void connectAndAuthenticate(String address) throws AirkanException {
        connect(address);
        authenticate();
    }

    void authenticate() throws AirkanException {
        this.authenticating = true;
        if(this.deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        // Fetching the service before posting makes an unbound service fail synchronously to the
        // caller rather than inside the posted task.
        final IRCClientService service = this.deviceManager.getService();
        if (service == null) {
            Logger.error("ACM", "Service not bounded, can not start authentication." +
                    "call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException("Service not bounded, can not start " +
                    "authentication.call DeviceManager.open() first and wait for onOpened().");
        }
        // The request is sent later on the Handler's thread, so this method returns before the
        // service has seen it.
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    Logger.error("ACM","mAppName: " + appName + " connected device name: " + deviceManager.getConnectedDeviceAddress());
                    // The connected address is read when the task runs, not when it was posted, so
                    // a device change in between is picked up; a return of 0 is treated as
                    // success.
                    if (service.sendTextWithArg(deviceId, appName, deviceManager.getConnectedDeviceAddress()) == 0) {
                        Logger.debug("ACM", "send authentication request success.");
                    } else
                        Logger.error("ACM", "send authentication request failed.");
                } catch (RemoteException e) {
                    // Exceptions inside the posted task are only printed; the caller has already
                    // returned and is not notified.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void authenticateWithCode(final String code, final int codeType) throws AirkanException {
        this.authenticating = true;
        if(this.deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        // The code is handed to disconnectDevice, which passes it to setConnectDeviceByAddress, so
        // the DeviceManager's selection changes before the service is fetched.
        this.disconnectDevice(code);
        final IRCClientService service = this.deviceManager.getService();
        if (service == null) {
            Logger.error("ACM", "Service not bounded, can not start authentication." +
                    "call DeviceManager.open() first and wait for onOpened().");
            throw new AirkanException("Service not bounded, can not start " +
                    "authentication.call DeviceManager.open() " +
                    "first and wait for onOpened().");
        }
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    Logger.error("ACM","mAppName: " + appName + " connected device name: " + deviceManager.getConnectedDeviceAddress());
                    // Unlike authenticate, this request carries the connected device name, while
                    // the log line above still prints the address.
                    if (service.sendRequestWithArgs(deviceId, appName, code, codeType, deviceManager.getConnectedDeviceName()) == 0) {
                        Logger.debug("ACM", "send authentication request success2.");
                    } else
                        Logger.error("ACM", "send authentication request failed.");
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void disconnect() throws AirkanException {
        if(this.deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        IRCClientService service = this.deviceManager.getService();
        if(service == null) {
            Logger.error("ACM", "disconnect, Service not bounded.call DeviceManager.open()" +
                    " first and wait for onOpened().");
            throw new AirkanException("disconnect, Service not bounded.call" +
                    " DeviceManager.open() first and wait for onOpened().");
        }

        Logger.info("ACM", "to disconnect");

        try {
            // Any failure of this call is logged and rethrown as AirkanException, leaving
            // connected unchanged.
            service.setState(this.state);
        } catch(RemoteException e) {
            Logger.error("ACM", "call disconnect error" + e.toString());
            throw new AirkanException("call disconnect error" + e.toString());
        } catch(Exception e) {
            Logger.error("ACM", "call disconnect error" + e.toString());
            throw new AirkanException("call disconnect error" + e.toString());
        }

        // Reached only after the service accepted the state, so a failed disconnect keeps the
        // previous connected value.
        this.connected = false;
    }

    void notifyAuthFailed() {
        // Without a registered listener the failure is silently dropped.
        if(this.listener != null) {
            this.listener.onAuthFailure();
        }
    }

    void setState(boolean connected, int state) {
        this.connected = connected;
        this.state = state;
    }

    public static interface AuthListener {
        void onAuthSuccess();

        void onAuthFailure();
    }
}
