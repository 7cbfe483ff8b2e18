/*
 * Sends data messages from a dedicated Looper thread, so callers never block on the socket. run
 * must first be started on its own thread: it creates the Handler, sets running and, for senders
 * built with app ids, queues the init packet ahead of any other message. send queues each message
 * as a Runnable that writes all its chunks in order, then reports completion through
 * UdtConnection.notifyServer. A write failure stops the sender and detaches it from its
 * connection; close shuts the channel and quits the Looper through its own queue.
 */
package com.xiaomi.milink.transmit.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdtDataSender implements Runnable
{
    private static final String TAG = UdtDataSender.class.getName();
    
    private SocketChannel channel;
    private UdtConnection connection;
    
    private Handler handler;
    private ControlPacket initPacket;
    
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Cleared at the start of each queued message and in close; the chunk loop stops early while
     * it is set.
     */
    private volatile AtomicBoolean pending = new AtomicBoolean(false);
    private volatile AtomicBoolean closed = new AtomicBoolean(false);
    
    public UdtDataSender(SocketChannel channel)
    {
        super();
        
        this.channel = channel;
    }
    
    public UdtDataSender(SocketChannel channel, int srcAppId, int dstAppId)
    {
        super();
        
        this.channel = channel;

        this.initPacket = new ControlPacket();
        this.initPacket.buildInitPacket(srcAppId, dstAppId, false);
    }
    
    /**
     * Returns -1 before run has started, after close, for null data or for data over 1 MiB;
     * otherwise returns 0 once queued, before any byte is written. A message of exactly 1 MiB
     * becomes 11 chunks: ten of 102400 bytes and one of 24576.
     */
    public synchronized int send(int srcAppID, int dstAppID, byte[] data)
    {
        int ret = 0;
        
        final UdtDataPacket packet = new UdtDataPacket(true);
        if (!running.get() || data == null || data.length > 1024 * 1024)
        {
            ret = -1;
        }
        else
        {
            packet.initPacket(srcAppID, dstAppID, data);
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pending.set(false);
                    // makeChunk returning false marks the end of the message; a failed write
                    // clears running, which stops the loop.
                    while (running.get() && !pending.get() && packet.makeChunk())
                    {
                        try
                        {
                            channel.write(ByteBuffer.wrap(packet.getHeader()));
                            channel.write(ByteBuffer.wrap(packet.getPayload(), packet.getOffset(), packet.getChunkSize()));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            running.set(false);
                        }
                    }

                    // Completion is reported even when the loop stopped early on a failure.
                    if (connection != null)
                    {
                        connection.notifyServer();
                    }

                    // The closed check keeps a sender that close has already stopped from
                    // detaching a second time.
                    if (!running.get() && !closed.get())
                    {
                        if (connection == null)
                        {
                            close();
                        }
                        else
                        {
                            connection.detachData(UdtDataSender.this);
                        }
                    }
                }
            });
            
            ret = 0;
        }
        
        return ret;
    }
    
    @Override
    public void run()
    {
        Looper.prepare();
        
        this.handler = new Handler(Looper.myLooper());
        this.running.set(true);
        
        if (initPacket == null)
        {
            Log.i(TAG, "No need init connection");
        }
        else
        {
            // Called after running is set, so send accepts it; the queued Runnable executes only
            // once Looper.loop starts.
            send(0, 0, initPacket.getBuffer());
            initPacket = null;
        }

        Log.i(TAG, "UDTTCPDataSender started");
        
        // Blocks until close posts a quit to this Looper.
        Looper.loop();
        
        Log.i(TAG, "UDTTCPDataSender stopped");
    }
    
    public void setConnection(UdtConnection connection)
    {
        this.connection = connection;
    }
    
    public synchronized void close()
    {
        if (closed.compareAndSet(false, true))
        {
            Log.i(TAG, "Try to close UDTTCPDataSender");
            
            this.running.set(false);
            this.pending.set(false);
            
            try
            {
                channel.close();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception: " + ex.toString());
            }
            channel = null;
            
            // Posting the quit lets messages already queued run first; with running now false,
            // they skip writing and only report completion. If run never created the handler, the
            // post throws and the error is logged.
            try
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        connection = null;
                        handler.getLooper().quit();
                        handler = null;
                    }
                });
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception: " + ex.toString());
            }
            
            Log.i(TAG, "Close UDTTCPDataSender success");
        }
        else
        {
            Log.i(TAG, "UDTTCPDataSender already stopped!");
        }
    }
}
