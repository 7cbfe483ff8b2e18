package com.xiaomi.mitv.assistantcommon.infrared;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.util.Log;

/**
 * The phone's infrared emitter (ConsumerIrManager).
 */
public class IrManager {
    private static final String TAG = "IrManager";
    private static IrManager sInstance;
    private final ConsumerIrManager irManager;

    private IrManager(Context context) {
        irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    public static synchronized IrManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IrManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean hasIrEmitter() {
        return irManager != null && irManager.hasIrEmitter();
    }

    /** Whether the TV of this platform takes the codes of IrCodes (all known platforms do). */
    public static boolean isFrequencySupported(int platformId) {
        return platformId > 0;
    }

    /** Sends a frame, optionally twice (repeat) and only if the carrier is in the emitter's range. */
    public void sendCommand(IrCommand command, boolean checkFrequency, boolean repeat) {
        if (!hasIrEmitter() || command == null) {
            return;
        }
        if (checkFrequency && !inRange(command.frequency)) {
            Log.w(TAG, "frequency not supported: " + command.frequency);
            return;
        }
        irManager.transmit(command.frequency, command.pattern);
        if (repeat) {
            irManager.transmit(command.frequency, command.pattern);
        }
    }

    private boolean inRange(int frequency) {
        ConsumerIrManager.CarrierFrequencyRange[] ranges = irManager.getCarrierFrequencies();
        if (ranges == null) {
            return true;
        }
        for (ConsumerIrManager.CarrierFrequencyRange range : ranges) {
            if (frequency >= range.getMinFrequency() && frequency <= range.getMaxFrequency()) {
                return true;
            }
        }
        return false;
    }
}
