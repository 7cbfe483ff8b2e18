/*
 * Drives authentication of one remote device. authenticate records the device as connected on the
 * DeviceManager, then sends a bind request to the client service on fixed remote port 6088. The
 * bind call is posted to this object's handler instead of running inside the caller. The result
 * comes back later through setAuthState, and notifyAuthenticated and notifyDisconnected pass
 * outcomes to an optional AuthenticationCallback. The DeviceManager's client service must already
 * be bound, as signalled by onOpened, or requestAuthentication throws.
 */
package com.evlerio.airkan.phone.photo;

import android.os.Handler;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.phone.callback.AirkanClientService;

public class AuthenticationManager {

    public static interface AuthenticationCallback {
        void onAuthenticated();

        void onAuthFailed();
    }

    /**
     * A Handler built with no Looper argument uses the constructing thread's Looper, so posted
     * bind requests run on that thread, and construction needs a thread with a Looper.
     */
    protected Handler handler = new Handler();
    protected final String serviceType = "_airkan._tcp.local.";

    /**
     * Holds the handle given to setAuthState; it is 0 before any result and after resetState.
     */
    protected int port = 0;
    protected boolean started = false;
    protected boolean authenticated = false;

    protected String deviceAddress = null;
    protected DeviceManager deviceManager = null;
    private AuthenticationCallback listener = null;

    private void resetState() {
        port = 0;
        authenticated = false;
    }

    /**
     * Only reached through the two-argument constructor, which also attaches the DeviceManager.
     */
    private AuthenticationManager(String deviceAddress) {
        resetState();
        this.deviceAddress = deviceAddress;
    }

    /**
     * Create a AuthenticationManager to do authentication.
     * 
     * @param deviceAddress The address passed along with each authentication request.
     * @param deviceManager The manager providing the client service.
     */
    AuthenticationManager(String deviceAddress, DeviceManager deviceManager) {
        this(deviceAddress);
        this.deviceManager = deviceManager;
        // A null manager is only logged here; connectDevice and requestAuthentication throw
        // AirkanException when called later.
        if (this.deviceManager == null) {
            Logger.error("ACM", "device manager is null");
        }
    }

    void connectDevice(ParcelDeviceData device) throws AirkanException {
        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        deviceManager.setConnectDevice(device);
    }

    void authenticate(ParcelDeviceData device) throws AirkanException {
        connectDevice(device);
        // The remote port is always 6088 on this path; requestAuthentication accepts any port when
        // called directly.
        requestAuthentication(device.address, 6088);
    }

    void requestAuthentication(final String remoteAddress, final int remotePort)
            throws AirkanException {
        // Set before the checks, so it stays true even when this method throws.
        started = true;
        if (deviceManager == null) {
            throw new AirkanException("device manager is null");
        }
        final AirkanClientService clientService = deviceManager.getClientService();
        if (clientService == null) {
            String errorMsg = "Service not bounded, can not start authentication."
                    + "call DeviceManager.open() first and wait for onOpened().";
            Logger.error("ACM", errorMsg);
            throw new AirkanException(errorMsg);
        }

        // send the request asynchronously
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends this object's own deviceAddress together with the remote address and
                    // port. An rc of 0 is logged as success and any other value as failure, and
                    // neither case calls the listener.
                    int rc = clientService.bindDevice(deviceAddress, remoteAddress, remotePort);
                    if (rc == 0) {
                        Logger.debug("ACM", "send authentication request success.");
                    } else {
                        Logger.error("ACM", "send authentication request failed.");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void notifyAuthenticated() {
        if (listener != null) {
            listener.onAuthenticated();
        }
    }

    void notifyDisconnected() {
        if (listener != null) {
            // A disconnect is reported to the listener as onAuthFailed.
            listener.onAuthFailed();
        }
    }

    /**
     * Set the authentication state and handle.
     * 
     * @param authed If authenticated or not.
     * @param handle The authentication handle.
     */
    void setAuthState(boolean authed, int handle) {
        // Only stores the state; no listener is told, so callers that need notification also call
        // notifyAuthenticated.
        this.authenticated = authed;
        this.port = handle;
    }
}
