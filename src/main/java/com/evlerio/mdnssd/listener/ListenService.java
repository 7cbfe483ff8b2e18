package com.evlerio.mdnssd.listener;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.mdnssd.listener.aidl.IListenService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.Collections;
import java.util.List;

/**
 * The mDNS listener service: finds TVs by their mDNS announcement (MdnsPollingThread) and by
 * the SDP version exchange (SDPFindDevice), keeps what it found in {@link #registry} and tells
 * the registered callbacks (CallbackList). Bound with action
 * evlerio.mdnssd.listener.aidl.IListenService or its ".tvassistant" form.
 */
public class ListenService extends Service {

    private static final String TAG = "MDNSSDLSrv";
    private static final String RC_TYPE = "_rc._tcp.local.";
    private static final ProtocolInfo protocol = new ProtocolInfo(0x01000300, "Airkan Protocol Version 1.03");

    public static ServiceCache registry = new ServiceCache();

    private MdnsPollingThread pollingThread = null;

    public static ProtocolInfo getProtocolVersion() {
        return protocol;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        startPolling();
        SDPFindDevice.start(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind: " + intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        CallbackList.clearCallbacks();
        SDPFindDevice.stop();
        stopPolling();
        super.onDestroy();
    }

    private synchronized void startPolling() {
        if (pollingThread == null) {
            pollingThread = new MdnsPollingThread(this);
            pollingThread.start();
        }
    }

    private synchronized void stopPolling() {
        if (pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }
    }

    /** One entry in CallbackList per callback object: registering it again replaces its types. */
    private static String appName(IServiceDNSCallback callback) {
        return String.valueOf(callback.asBinder());
    }

    private final IListenService.ListenServiceStub binder = new IListenService.ListenServiceStub() {

        @Override
        public void registerCallback(String type, IServiceDNSCallback callback) {
            registerCallbacks(Collections.singletonList(type), callback);
        }

        @Override
        public void registerCallbacks(List<String> types, IServiceDNSCallback callback) {
            Logger.debug(TAG, "register callback for " + types);
            CallbackList.addCallback(new CallbackData(appName(callback), callback, types));
            startPolling();
            if (types.contains(RC_TYPE)) {
                pollingThread.registerRcTypes(types);
            } else {
                pollingThread.registerMdnsTypes(types);
            }
        }

        @Override
        public void unregisterCallbacks(List<String> types, IServiceDNSCallback callback) {
            Logger.debug(TAG, "unregister callback for " + types);
            CallbackList.removeCallback(appName(callback));
        }

        @Override
        public void stopListening() {
            stopPolling();
        }

        @Override
        public void clearCallbacks() {
            CallbackList.clearCallbacks();
        }

        @Override
        public void getServices(List<ParcelService> list) {
            MdnsPollingThread thread = pollingThread;
            if (thread != null) {
                thread.collectMdnsServices(list);
                thread.collectRcServices(list);
            }
        }

        /** What is known now; also asks the TV again over SDP, whose answer comes to the callbacks. */
        @Override
        public void getCachedServices(List<ParcelService> list) {
            MdnsPollingThread thread = pollingThread;
            if (thread != null) {
                thread.collectRcServices(list); // its caller, RCClientService, connects by name to an RC service
            }
            SDPFindDevice.findDevices();
        }

        @Override
        public void startListening() {
            startPolling();
        }
    };
}
