package com.xiaomi.mitv.phone.remotecontroller;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

/**
 * The game pad screen: a joystick (RockerSurfaceView) whose moves go to the TV's input
 * session (2025, as the mouse pad's) over UDT on 6093, from local session 3334.
 */
public class GamePadMilinkActivityV2 extends MilinkActivity {
    private static final String TAG = "GamePadMilinkActivityV2";

    private RockerSurfaceView rockerView;
    private TransmitManager transmitManager;
    private HandlerThread sendThread;

    private final TransmitManager.TransmitListener transmitListener = new TransmitManager.TransmitListener() {
        @Override
        public void onConnectionCreated(UdtConnection channel, boolean result) {
            Log.i(TAG, "connection created: " + result);
        }

        @Override
        public void onConnectionRemoved(UdtConnection channel, boolean result) {
        }

        @Override
        public void onTransmitManagerReady() {
        }

        @Override
        public void onSendDone(UdtConnection channel) {
        }

        @Override
        public void onRecvDone(UdtConnection channel) {
        }

        @Override
        public void onRecvDataByTCP(UdtConnection channel, byte[] data, int dataLen) {
        }

        @Override
        public void onRecvDataByUDP(UdtConnection channel, byte[] data, int dataLen) {
        }

        @Override
        public void onRecvCtrlByTCP(UdtConnection channel, byte[] data, int dataLen) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rockerView = new RockerSurfaceView(this);
        setContentView(rockerView);
        sendThread = new HandlerThread("gamepad");
        sendThread.start();
    }

    @Override
    protected void onAirkanReady() {
        ParcelDeviceData device = getSelectedDevice();
        if (device == null || device.address == null) {
            Log.w(TAG, "no device connected");
            return;
        }
        final UdtConnection target = new UdtConnection(TypeConverter.ipToInt(device.address), 6093, 2025);
        final Handler handler = new Handler(sendThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                transmitManager = new TransmitManager(new UdtConnection(3334), GamePadMilinkActivityV2.this, transmitListener);
                transmitManager.start();
                transmitManager.connect(target, true);
                rockerView.init(GamePadMilinkActivityV2.this, transmitManager, handler, target);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (transmitManager != null) {
            transmitManager.stop();
        }
        sendThread.quit();
        super.onDestroy();
    }
}
