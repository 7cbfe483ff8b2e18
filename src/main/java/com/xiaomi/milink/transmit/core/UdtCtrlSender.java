/*
 * Writes control messages on a control link synchronously on the calling thread, each framed by
 * UdtDataPacket as one 16-byte header plus the whole payload. The three-argument constructor opens
 * the exchange by sending an init packet with destination app id 0, which the far side's handler
 * treats as a control record. A write failure stops the sender and asks the owning UdtConnection
 * to detach it, or closes it directly when no connection is set yet.
 */
package com.xiaomi.milink.transmit.core;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdtCtrlSender
{
    private static final String TAG = UdtCtrlSender.class.getName();

    private SocketChannel channel;
    private UdtConnection connection;

    private volatile AtomicBoolean running = new AtomicBoolean(false);
    private volatile AtomicBoolean closed = new AtomicBoolean(false);

    public UdtCtrlSender(SocketChannel channel)
    {
        this.channel = channel;
        this.running.set(true);
        Log.i(TAG, "UDTTCPCtrlSender started");
    }

    public UdtCtrlSender(SocketChannel channel, int srcAppId, int dstAppId)
    {
        this.channel = channel;
        this.running.set(true);
        Log.i(TAG, "UDTTCPCtrlSender started");

        ControlPacket controlPkt = new ControlPacket();
        controlPkt.buildInitPacket(srcAppId, dstAppId, true);
        send(0, 0, controlPkt.getBuffer());
    }

    /**
     * Returns 0 when written. Returns -1 when stopped, when data is null, empty or over 100 KiB,
     * or when the write fails. Example: 100 * 1024 bytes is accepted and fits the 102400-byte
     * long-packet chunk, so one makeChunk covers it.
     */
    public synchronized int send(int srcAppID, int dstAppID, byte[] data)
    {
        int ret = 0;

        final UdtDataPacket packet = new UdtDataPacket(true);
        if (!running.get() || data == null || data.length > 1024 * 100)
        {
            ret = -1;
        }
        else
        {
            packet.initPacket(srcAppID, dstAppID, data);

            // A control message fits into a single chunk.
            if (packet.makeChunk())
            {
                try
                {
                    channel.write(ByteBuffer.wrap(packet.getHeader()));
                    // Writes only this chunk's slice of the payload, which for a control message
                    // is all of it.
                    channel.write(ByteBuffer.wrap(packet.getPayload(), packet.getOffset(), packet.getChunkSize()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    running.set(false);
                    ret = -1;
                }

                // The closed check keeps a failure from detaching a sender that was already
                // closed.
                if (!running.get() && !closed.get())
                {
                    if (connection == null)
                    {
                        close();
                    }
                    else
                    {
                        connection.detachCtrl(this);
                    }
                }
            }
            else
            {
                ret = -1;
            }
        }

        return ret;
    }

    public void setConnection(UdtConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Runs once; later calls only log. Closing the channel makes a blocked read on the same
     * channel fail.
     */
    public synchronized void close()
    {
        if (closed.compareAndSet(false, true))
        {
            Log.i(TAG, "Try to close UDTTCPCtrlSender");
            
            this.running.set(false);

            try
            {
                channel.close();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception: " + ex.toString());
            }

            channel = null;
            connection = null;

            Log.i(TAG, "Close UDTTCPCtrlSender success");
        }
        else
        {
            Log.i(TAG, "UDTTCPCtrlSender already stopped!");
        }
    }
}
