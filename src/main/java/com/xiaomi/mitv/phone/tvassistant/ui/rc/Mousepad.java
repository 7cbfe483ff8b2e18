/*
 * In mouse mode, turns finger movement into relative pointer messages and sends them as text
 * control packets over a TransmitManager connection to the address given to init; outside mouse
 * mode, touches go to the GesturePad base class. All network work runs as runnables on one
 * HandlerThread that init creates and release quits, and transmitManager, connection and
 * pendingMessage are used from those runnables. The listener sets ready once the manager reports
 * it is ready, and connected is set after connect returns 0. Each send tries to connect when ready
 * is true and connected is false. Calls made before init or after release find handler null and
 * are dropped.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.rc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePad;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

import java.util.concurrent.atomic.AtomicBoolean;

public class Mousepad extends GesturePad {
    /**
     * msgId and clientId are written into every dxdy message, as its last and its second field.
     */
    private int msgId = 0;
    private int clientId = 1;
    /**
     * Holds the formatted payload on the worker thread between building and sending; it is reset
     * to null only after sendControl is called.
     */
    private String pendingMessage = null;
    // for mouse ctrl
    private float lastX = 0;
    private float lastY = 0;
    private TransmitManager transmitManager;
    private UdtConnection connection;
    private Context context;
    private Handler handler;
    /**
     * Passed through unchanged as a message field.
     */
    private int mode = 1;
    /**
     * Set to false while a second finger is down, and sent with every message.
     */
    private boolean primaryPointer = true;
    /**
     * Atomic because they are written by the TransmitManager listener callback and read by the
     * worker runnables.
     */
    private volatile AtomicBoolean ready = new AtomicBoolean(false);
    private volatile AtomicBoolean connected = new AtomicBoolean(false);
    private boolean mouseMode = false;
    private HandlerThread handlerThread;

    public Mousepad(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    /**
     * The worker thread is created on the first call only; a later call reuses it and posts a
     * restart that stops the old manager and clears both flags before building a new one.
     */
    public void init(final Context context, final String ip) {
        Log.e("Mousepad", "init " + ip);
        this.context = context;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("MousePadThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transmitManager != null) {
                    transmitManager.stop();
                    ready.set(false);
                    connected.set(false);
                }
                connection = new UdtConnection((int) ipToLong(ip), 6093, 2025);
                transmitManager = new TransmitManager(new UdtConnection(3333), Mousepad.this.context, transmitListener);
                transmitManager.start();
                // Right after start, ready is usually still false, so the first connect attempt
                // normally happens in the first send.
                if (ready.get() && !connected.get() && transmitManager.connect(connection, true) == 0) {
                    connected.set(true);
                }
            }
        });
        Log.i("Mousepad", "done");

    }

    /**
     * The teardown is posted and the fields are nulled at once, so later sends drop out at their
     * handler null check; the thread is copied to a local because handlerThread is already null
     * when the runnable runs.
     */
    public void release() {
        Log.e("Mousepad", "release");
        if (handlerThread != null) {
            final HandlerThread thread = handlerThread;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (transmitManager != null) {
                        transmitManager.stop();
                        transmitManager = null;
                        ready.set(false);
                        connected.set(false);
                    }
                    // quit comes after stop, so the manager is stopped on the worker thread before
                    // its looper ends.
                    thread.quit();
                }
            });
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Reports a usage statistic each time mouse mode is turned on.
     */
    public void setMouseMode(boolean mousemode) {
        if (mousemode) {
            AssistantStatistics.getAppVersion().reportUseMouse();
        }
        this.mouseMode = mousemode;
    }

    public boolean getMouseMode() {
        return mouseMode;
    }

    /**
     * In mouse mode this always returns true and consumes the event; otherwise it returns whatever
     * GesturePad returns.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bool = true;
        boolean result = bool;
        if (!mouseMode) {
            result = super.onTouchEvent(event);
        } else {
            // Deltas are taken from pointer index 0 for every action.
            float x = event.getX(0);
            float y = event.getY(0);
            Log.i("Touch", "x " + x + " y " + y);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    primaryPointer = true;
                    lastX = x;
                    lastY = y;
                    // Sends a nominal move of (1, 0), which gets past the zero-delta filter in
                    // sendMouseEvent, and resets the reference point.
                    sendMouseEvent(MotionEvent.ACTION_MOVE, 1, 0, primaryPointer, mode);
                    break;
                case MotionEvent.ACTION_UP:
                    primaryPointer = true;
                    sendMouseEvent(MotionEvent.ACTION_MOVE, 1, 0, primaryPointer, mode);
                    break;
                // A second finger sends ACTION_UP with pointer 0's last delta, then moves the
                // reference to pointer 1 and marks the secondary pointer.
                case MotionEvent.ACTION_POINTER_DOWN:
                    int dx = (int) (x - lastX);
                    int dy = (int) (y - lastY);
                    Log.i("Touch", "Pointer donw x " + dx + " y " + dy);
                    sendMouseEvent(MotionEvent.ACTION_UP, dx, dy, primaryPointer, mode);
                    primaryPointer = false;
                    lastX = event.getX(1);
                    lastY = event.getY(1);
                    break;
                // Lifting a finger sends nothing; it restores the primary flag and takes pointer 0
                // as the reference again.
                case MotionEvent.ACTION_POINTER_UP:
                    primaryPointer = true;
                    Log.i("Touch", "Pointer up x " + (int) (x - lastX) + " y " + (int) (y - lastY));
                    lastX = event.getX(0);
                    lastY = event.getY(0);
                    break;
                // Example: lastX 100 and x 112.7 give dx 12, because the cast truncates. The
                // reference advances even when sendMouseEvent drops a delta over 50, so the next
                // delta starts from the new position.
                case MotionEvent.ACTION_MOVE:
                    int dxx = (int) (x - lastX);
                    int dyy = (int) (y - lastY);
                    Log.i("Touch", "Pointer move x " + dxx + " y " + dyy + " size" + event.getHistorySize());
                    sendMouseEvent(MotionEvent.ACTION_MOVE, dxx, dyy, primaryPointer, mode);
                    lastX = x;
                    lastY = y;
                    break;
            }
            // Every event in mouse mode is fed to the detector so that a single tap becomes a
            // "click" command.
            if (gestureDetector2.onTouchEvent(event)) {
            }
        }
        return result;
    }

    /**
     * Only moves are filtered: (0,0), (60,5) and (5,-51) are dropped, while ACTION_UP passes at
     * any size. A sent move reads "dxdy:1:12:-3:2:true:1:0", where 2 is ACTION_MOVE.
     */
    private void sendMouseEvent(final int action, final int dx, final int dy, final boolean pointer, final int mode) {
        if (action == MotionEvent.ACTION_MOVE && ((dx == 0 && dy == 0) || Math.abs(dx) > 50 || Math.abs(dy) > 50)) {
            // moves are only sent when non-zero and at most 50 on each axis
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pendingMessage = dx + ":" + dy + ":" + action + ":" + pointer + ":" + mode + ":" + msgId;
                    // Lazy connect: tried before each send while the manager is ready and not yet
                    // connected.
                    if (ready.get() && !connected.get() && transmitManager != null) {
                        if (transmitManager.connect(connection, true) == 0) {
                            connected.set(true);
                        }
                    }
                    if (connected.get() && transmitManager != null) {
                        transmitManager.sendControl(connection, String.format("%s:%s:%s", "dxdy", clientId, pendingMessage).getBytes());
                        Log.d("Mousepad", "sendXY2: " + dx + " dy: " + dy + " action: " + action + " msgId: " + msgId);
                        // While not connected the payload is left here, and the next event
                        // overwrites it.
                        pendingMessage = null;
                    }
                }
            });
        }
    }

    /**
     * Only onTransmitManagerReady changes state; the other callbacks just log.
     */
    private TransmitManager.TransmitListener transmitListener = new TransmitManager.TransmitListener() {
        @Override
        public void onTransmitManagerReady() {
            Log.i("Mousepad", "Function onTransmitManagerReady() called");
            ready.set(true);
        }

        @Override
        public void onSendDone(UdtConnection connection) {
            Log.i("Mousepad", "Function onSendDone() called");
        }

        @Override
        public void onRecvDone(UdtConnection connection) {
            Log.i("Mousepad", "Function onRecvDone() called");
        }

        @Override
        public void onRecvDataByUDP(UdtConnection connection, byte[] data, int len) {
            Log.i("Mousepad", "Function onRecvDataByUDP() called");
        }

        @Override
        public void onRecvDataByTCP(UdtConnection connection, byte[] data, int len) {
            Log.i("Mousepad", "Function onRecvDataByTCP() called");
        }

        @Override
        public void onRecvCtrlByTCP(UdtConnection connection, byte[] data, int len) {
            Log.i("Mousepad", "Function onRecvCtrlByTCP() called");
        }

        @Override
        public void onConnectionRemoved(UdtConnection connection, boolean isServer) {
            Log.i("Mousepad", "Function onConnectionRemoved() called");
        }

        @Override
        public void onConnectionCreated(UdtConnection connection, boolean isServer) {
            Log.i("Mousepad", "Function onConnectionCreated() called");
        }
    };

    /**
     * Only onSingleTapUp acts, by posting a "click" command; every other callback returns false or
     * does nothing.
     */
    private GestureDetector gestureDetector2 = new GestureDetector(context, new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent paramMotionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent paramMotionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent paramMotionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent paramMotionEvent) {
            sendCommand("click");
            return false;
        }
    });

    public long ipToLong(String ipAddr) {
        long result = 0;
        String[] ipAddrArray = ipAddr.split("\\.");

        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddrArray[3 - i]);
            result |= ip << (i * 8);
        }

        return result;
    }

    /**
     * Sends the command bytes as they are, without the dxdy prefix, using the same lazy connect;
     * it is skipped while connection is null.
     */
    private void sendCommand(final String command) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connection != null) {
                        if (ready.get()) {
                            if (!connected.get()) {
                                if (transmitManager != null) {
                                    if (transmitManager.connect(connection, true) == 0) {
                                        connected.set(true);
                                    }
                                }
                            }
                        }
                        if (connected.get()) {
                            transmitManager.sendControl(connection, command.getBytes());
                        }
                    }
                }
            });

        }
    }
}
