/*
 * Streams phone sensor readings to a UDP server in batches. startSending() freezes the current
 * settings with snapshotConfig. It then starts a Looper thread that opens a DatagramSocket and
 * resolves the server address, and registers this object as listener for each configured sensor
 * type. Each sensor callback queues a SensorData. Once the batch size is reached and the sender
 * thread is ready, the batch is serialized with this protocol's code and its send is posted to
 * that thread's Handler, so network I/O stays off the sensor callback thread. stopSending()
 * unregisters the sensors and posts socket closing and Looper exit to the same thread, so they run
 * after any queued sends.
 */
package com.evlerio.remotecontroller.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.common.SensorData;
import com.evlerio.remotecontroller.packet.ListData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorMappingManager implements SensorEventListener {
    private static ProtocolInfo protocol = new ProtocolInfo(16777216, "Sensor Mapping Protocol Version 1.0");
    
    /**
     * The handler is assigned before the socket and address, so events arriving in between stay
     * queued because serverAddress is still null.
     */
    public class SensorSendThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();

            handler = new Handler(Looper.myLooper());
            try {
                socket = new DatagramSocket();
            } catch (SocketException e) {
                Log.i("SensorMappingManager","Open socket failed!");
                e.printStackTrace();
                // If opening the socket or resolving the address fails, the thread ends before
                // Looper.loop(), and serverAddress stays null, so no batch is ever posted.
                return ;
            }
            
            try {
                // getByName may do a DNS lookup for a host name; here it runs on the sender
                // thread.
                serverAddress = InetAddress.getByName(activeServerIp);
            } catch (UnknownHostException e) {
                Log.i("SensorMappingManager","Get server ip failed!");
                e.printStackTrace();
                return;
            }

            Log.i("SensorMappingManager","Looper start!");
            // Processes posted sends until stopSending posts the quit.
            Looper.loop();
        }
    }

    /**
     * Fields without the active prefix are editable settings; startSending copies them into the
     * active ones, so changes take effect only at the next start.
     */
    private int sensorDelay;
    private int batchSize;
    private boolean timestamped;
    private int serverPort;
    private int activeDelay;
    private int activeBatchSize;
    private boolean activeTimestamped;
    private int activePort;
    
    private SensorSendThread sendThread = null;
    private volatile Handler handler = null;
    private SensorManager sensorManager = null;
    private volatile AtomicBoolean sending = new AtomicBoolean(false);
    private DatagramSocket socket = null;
    private byte[] packetBuffer = null;
    /**
     * Guarded by the synchronized onSensorChanged; readings keep accumulating while the sender is
     * not ready, and the first batch sent then carries all of them.
     */
    private ArrayList<SensorData> pendingEvents = new ArrayList<SensorData>();
    
    private String serverIp = null;
    private int[] sensorTypes = null;
    
    private String activeServerIp = null;
    private int[] activeSensorTypes = null;
    private volatile InetAddress serverAddress = null;

    public SensorMappingManager(Context context) {
        resetDefaults();

        // With a null context there is no SensorManager, so registering and unregistering only
        // log.
        if (context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } else {
            Log.e("SensorMappingManager","Init sensor manager failed!");
        }
    }
    
    public void startSending() {
        if(sendThread == null) {
            
            // Taken before the thread starts, because the thread reads activeServerIp.
            snapshotConfig();
            // Reset so sends wait until the new thread resolves its address instead of using one
            // from a previous run.
            serverAddress = null;
            sendThread = new SensorSendThread();
            sendThread.start();
            sending.set(true);
            registerSensors();
            
            Log.i("SensorMappingManager","SensorSendThread start!");
        } else {
            Log.i("SensorMappingManager","SensorSendThread already start!");
        }
    }
    
    public void stopSending() {
        if(sendThread != null) {
            
            unregisterSensors();
            sending.set(false);
            
            // Closing through the handler keeps socket access on the sender thread, after any
            // sends already queued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    socket.close();
                    socket = null;
                    handler.getLooper().quit();
                }
            });

            sendThread = null;
            
            Log.i("SensorMappingManager","SensorSendThread stopped!");
        } else {
            Log.i("SensorMappingManager","SensorSendThread already stopped!");
        }
    }

    /**
     * A delay of 1 equals SensorManager.SENSOR_DELAY_GAME; the defaults send batches of four
     * readings to port 6092 on the loopback address.
     */
    public void resetDefaults() {
        sensorDelay = 1;
        batchSize = 4;
        timestamped = true;
        serverPort = 6092;
        serverIp = "127.0.0.1";
        sensorTypes = new int[] {
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_LINEAR_ACCELERATION,
                Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GRAVITY,
                Sensor.TYPE_GYROSCOPE
        };
    }
    
    public void setTimestamped(boolean isTimestamped) {
        this.timestamped = isTimestamped;
    }
    
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
    
    private void snapshotConfig() {
        activeDelay = sensorDelay;
        activeBatchSize = batchSize;
        activeTimestamped = timestamped;
        activePort = serverPort;
        activeServerIp = serverIp;
        // Copies the array reference, so later edits to that array's contents also change the
        // active set.
        activeSensorTypes = sensorTypes;
    }
    
    private void registerSensors() {
        if(sensorManager == null) {
            Log.i("SensorMappingManager","Regist Sensor failed, SensorManager is null!");
        } else {
            for(int type : activeSensorTypes) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(type), activeDelay);
            }
            Log.i("SensorMappingManager","Regist Sensors success!");
        }
    }
    
    /**
     * Uses the active types so the set registered at start is the set removed.
     */
    private void unregisterSensors() {
        if(sensorManager == null) {
            Log.i("SensorMappingManager","Unregist Sensor failed, SensorManager is null!");
        } else {
            for(int type : activeSensorTypes) {
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(type));
            }
            Log.i("SensorMappingManager","Unregist Sensors success!");
        }
    }
    
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Each reading is queued before the readiness check, even while not sending.
        pendingEvents.add(new SensorData(event, activeTimestamped));
        
        if(!sending.get() || serverAddress == null || handler == null) {
            return ;
        }
        
        // With a batch size of 4, the fourth queued reading produces one datagram carrying all
        // four, after which the list is cleared.
        if(pendingEvents.size() >= activeBatchSize) {
            ListData batch = new ListData();
            batch.serialize(protocol.getCode(), pendingEvents);
            packetBuffer = batch.getData();
            // The packet holds the serialized bytes built on this thread and is sent later on the
            // handler's thread.
            final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length, serverAddress, activePort);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            socket.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            packetBuffer = null;
            // Cleared only after serialization has produced the packet bytes.
            pendingEvents.clear();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i("SensorMappingManager","Sensor " + sensor.getType() + "'s accuracy changed");
    }
}
