/*
 * Android service that starts the TCP transmit server on its first start command, announces every
 * start with a broadcast and tears the server down in onDestroy. The started flag stops repeated
 * start commands from creating a second manager until onDestroy resets it.
 */
package com.xiaomi.milink.transmit.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.milink.transmit.aidl.IUDTTransmitService;

import java.util.HashMap;
import java.util.Map;

public class UDTTransmitService extends Service
{
    private static final String TAG = UDTTransmitService.class.getName();
    
    private UdtTransmitManager udtServer;
    private Map<Integer, byte[]> cache = new HashMap<Integer, byte[]>();
    
    private int counter = 0;
    private byte[] dataBuffer = new byte[0];
    
    /**
     * True from the first onStartCommand until onDestroy; guards against creating the server
     * twice.
     */
    private boolean started = false;
    
    @Override
    public void onCreate()
    {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onCreate");
        
        super.onCreate();
        
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onCreate done");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!started)
        {
            Log.i(TAG, " ==  ==  ==  ==  ==  == > onStartCommand");
            
            udtServer = new UdtTransmitManager();
            udtServer.release();
            // Listens on TCP port 6093; this happens once per service lifetime.
            udtServer.startTcpServer(6093);
            
            started = true;
        }
        
        super.onStartCommand(intent, flags, startId);
        // Sent on every start command, including repeated ones that skip server creation.
        Intent i = new Intent("com.xiaomi.milink.action.UDT_START");
        sendBroadcast(i);
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onStartCommand done");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onBind");
        // Each bind returns a fresh binder whose stub adds no methods of its own.
        return new TransmitBinder();
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onUnbind");
        // Returning false means onRebind will not be called for later clients.
        return false;
    }
    
    @Override
    public void onDestroy()
    {
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onDestroy");
        
        super.onDestroy();
        
        if (udtServer != null)
        {
            udtServer.clearAll();
        }
        udtServer = null;
        cache.clear();
        
        // Resetting the flag lets the next onStartCommand build a new manager.
        started = false;
        
        Log.i(TAG, " ==  ==  ==  ==  ==  == > onDestroy done");
    }
    
    public class TransmitBinder extends IUDTTransmitService.Stub
    {
        
    }
    
}
