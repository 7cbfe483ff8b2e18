/*
 * Runs a blocking read loop on one socket channel, reading a header and then one chunk of payload
 * on each turn and passing both to its UdtDataHandler. The header is read in two steps because its
 * length is stored inside it: the fixed 16 bytes first, then up to the length in byte 7. The loop
 * ends on end of stream, a failed header, a handler rejection, a close from another thread or an
 * exception. The receiver then detaches itself through its UdtConnection, which also closes the
 * paired sender, or closes itself if it has no connection.
 */
package com.xiaomi.milink.transmit.core;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdtDataRecver implements Runnable
{
    private static final String TAG = UdtDataRecver.class.getName();
    
    private SocketChannel channel;
    private UdtDataHandler handler;
    
    private UdtConnection connection = null;
    
    private ByteBuffer buffer;
    
    private volatile AtomicBoolean running = new AtomicBoolean(false);
    private volatile AtomicBoolean closed = new AtomicBoolean(false);
    
    public UdtDataRecver(SocketChannel channel, UdtTransmitManager server)
    {
        super();
        
        this.channel = channel;
        this.handler = new UdtDataHandler(server, this.channel, this);

        // Room for the largest chunk, 100 KiB, plus 32 bytes, which also covers any header of up
        // to 31 bytes.
        this.buffer = ByteBuffer.allocate(1024 * 100 + 32);
    }
    
    public UdtDataRecver(SocketChannel channel, UdtTransmitManager server, boolean isCtrl)
    {
        super();
        
        this.channel = channel;
        this.handler = new UdtDataHandler(server, this.channel, this);
        this.handler.setCtrlMode(isCtrl);

        this.buffer = ByteBuffer.allocate(1024 * 100 + 32);
    }
    
    @Override
    public void run()
    {
        Log.i(TAG, "UDTTCPDataRecver started");

        // A receiver without a channel skips the loop and goes straight to cleanup.
        this.running.set(this.channel != null);
        
        int chunkSize;
        byte[] header;
        byte[] data;
        
        try
        {
            while (running.get())
            {
                /*
                 * Read packet header.
                 */
                buffer.clear();
                
                // On a blocking channel, reading until read returns 0 fills the buffer exactly to
                // the limit; a -1 at end of stream clears running instead.
                buffer.limit(16);
                while (running.get() && readChunk() > 0);
                
                // The low five bits of byte 7 give the full header length; for the 16-byte headers
                // the senders write, the limit stays 16 and the next read loop returns 0 at once.
                chunkSize = buffer.array()[buffer.arrayOffset() + 7] & 0x1F;
                buffer.limit(chunkSize);
                while (running.get() && readChunk() > 0);
                buffer.flip();
                
                header = new byte[chunkSize];
                System.arraycopy(buffer.array(), buffer.arrayOffset(), header, 0, chunkSize);
                
                // A bad header ends the loop instead of reading a payload of unknown size.
                if (!running.get() || !handler.parseHeader(header))
                {
                    break;
                }
                
                /*
                 * Read packet data.
                 */
                buffer.clear();
                
                // Comes from the remaining count that parseHeader just set or carried over, at
                // most 102400 bytes.
                chunkSize = handler.getChunkSize();
                buffer.limit(chunkSize);
                
                while (running.get() && readChunk() > 0);
                buffer.flip();
                
                data = new byte[chunkSize];
                System.arraycopy(buffer.array(), buffer.arrayOffset(), data, 0, chunkSize);
                
                if (!running.get() || !handler.handlePacket(data))
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        Log.i(TAG, "UDTTCPDataRecver stopped");

        // Skipped when close has already run on this receiver.
        if (!closed.get() && !closed.get())
        {
            if (connection == null)
            {
                close();
            }
            else
            {
                connection.detachRecver(this);
            }
        }
    }
    
    public void setConnection(UdtConnection connection)
    {
        this.connection = connection;
    }
    
    /**
     * Returns the bytes read, 0 once the buffer reaches its limit, or -1 at end of stream, which
     * also stops the loop.
     */
    private int readChunk() throws IOException
    {
        int n = channel.read(buffer);
        if (n < 0)
        {
            running.set(false);
        }
        return n;
    }
    
    /**
     * Runs once. Closing the channel also unblocks a read in progress on the loop thread, which
     * then exits.
     */
    public synchronized void close()
    {
        if (closed.compareAndSet(false, true))
        {
            Log.i(TAG, "Try to close UDTTCPDataRecver");
            
            running.set(false);
            
            try
            {
                channel.close();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception: " + ex.toString());
            }
            
            handler = null;
            channel = null;
            buffer = null;
            connection = null;
            
            Log.i(TAG, "Close UDTTCPDataRecver success");
        }
        else
        {
            Log.i(TAG, "UDTTCPDataRecver already stopped!");
        }
    }
}
