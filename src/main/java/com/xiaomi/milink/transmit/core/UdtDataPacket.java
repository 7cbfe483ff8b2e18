/*
 * Frames a message into chunks that each carry a 16-byte header, and decodes such headers on
 * receipt. On the sending side, initPacket fills the fixed header fields and makeChunk is called
 * repeatedly; each call stamps the header for the next slice and advances offset, chunkSize and
 * remaining. On the receiving side, parseHeader reads the ids and the length field, nextChunkSize
 * says how many payload bytes to read, and appendPayload accounts for them. Header layout: byte 0
 * is magic 0x55; byte 1 has high nibble 1 and bit 3 as the continuation flag; the low five bits of
 * byte 7 give the header length; bytes 8-11 hold a big-endian length; bytes 12-15 hold the source
 * and destination app ids.
 */
package com.xiaomi.milink.transmit.core;

import android.util.Log;

public class UdtDataPacket
{
    private static final String TAG = UdtDataPacket.class.getName();
    
    private byte[] payload;
    private byte[] header;
    
    private byte magic;
    private byte flags;
    private int seqNum;
    private byte headerLen;
    
    private byte moreFlag;
    private int srcAppId;
    private int dstAppId;
    
    /**
     * On the sending side the message length; on the receiving side set from the first chunk's
     * length field.
     */
    private int totalLen;
    /**
     * Bytes of the current message not yet sent, or not yet received.
     */
    private int remaining;
    private int offset;
    private int chunkSize;
    private int segLen;
    
    private int headerSize;
    
    private final int fixedHeaderSize = 16;
    
    /**
     * Largest header length that fits the five-bit field in byte 7.
     */
    private final int maxHeaderSize = 31;
    
    private final int maxChunkSize;
    
    public UdtDataPacket(boolean longPkt)
    {
        // 102400 bytes per chunk for long packets, 1440 otherwise.
        this.maxChunkSize = longPkt ? 100 * 1024 : 1440;
    }
    
    /**
     * Returns false and clears state for a null payload. The payload array is kept, not copied, so
     * it must not change until all chunks are written.
     */
    public boolean initPacket(int srcAppId, int dstAppId, byte[] payload)
    {
        boolean ret = false;
        
        if (payload == null)
        {
            this.payload = null;
            this.header = null;
            this.totalLen = 0;
            this.remaining = 0;
            Log.i(TAG, "Load UDT data failed!");
        }
        else
        {
            this.headerSize = fixedHeaderSize;
            this.header = new byte[fixedHeaderSize];
            
            this.header[0] = (byte) 0x55;
            
            this.header[1] &= ~0xF;
            this.header[1] |= 0x10;
            this.header[7] &= ~0x1F;
            this.header[7] |= (headerSize & 0x1F);
            
            this.header[12] = (byte) ((srcAppId >> 8) & 0xff);
            this.header[13] = (byte) (srcAppId & 0xff);
            this.header[14] = (byte) ((dstAppId >> 8) & 0xff);
            this.header[15] = (byte) (dstAppId & 0xff);
            
            this.payload = payload;
            
            this.totalLen = payload.length;
            this.remaining = payload.length;
            
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Example with 250000 bytes: successive calls yield chunks of 102400, 102400 and 45200 at
     * offsets 0, 102400 and 204800, and a fourth call returns false. The first header carries the
     * full length 250000 with the continuation bit clear; later headers carry their own chunk size
     * with the bit set.
     */
    public boolean makeChunk()
    {
        boolean ret = false;
        
        if (payload == null || remaining == 0)
        {
            Log.i(TAG, "Make UDT data packet failed!");
        }
        else
        {
            offset = totalLen - remaining;
            chunkSize = (remaining > maxChunkSize) ? maxChunkSize : remaining;
            // The receiver relies on this: the first chunk's length field is the total, which
            // parseHeader uses to size the whole message.
            segLen = (totalLen == remaining) ? totalLen : chunkSize;
            
            this.header[1] &= ~(1 << 3);
            this.header[1] |= ((totalLen == remaining) ? 0x0 : (1 << 3));
            
            this.header[8] = (byte) (segLen >> 24);
            this.header[9] = (byte) (segLen >> 16);
            this.header[10] = (byte) (segLen >> 8);
            this.header[11] = (byte) segLen;
            
            remaining -= chunkSize;
            
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Accepts 16 to 31 bytes and returns true only when the magic byte is 0x55; the fields are
     * overwritten even when the magic check fails.
     */
    public boolean parseHeader(byte[] buffer)
    {
        boolean ret = false;
        
        if (fixedHeaderSize > buffer.length || buffer.length > maxHeaderSize)
        {
            Log.i(TAG, "Handle UDT packet head failed!");
        }
        else
        {
            magic = buffer[0];
            flags = (byte) ((buffer[1] >> 4) & 0xF);
            headerLen = (byte) (buffer[7] & 0x1F);
            seqNum &= 0;
            seqNum |= (buffer[8] & 0xFF) << 24;
            seqNum |= (buffer[9] & 0xFF) << 16;
            seqNum |= (buffer[10] & 0xFF) << 8;
            seqNum |= (buffer[11] & 0xFF);
            moreFlag = (byte) ((buffer[1] & 0x8) == 0 ? 0x0 : 0x1);
            srcAppId &= 0;
            srcAppId |= (buffer[12] & 0xFF) << 8;
            srcAppId |= (buffer[13] & 0xFF);
            dstAppId &= 0;
            dstAppId |= (buffer[14] & 0xFF) << 8;
            dstAppId |= (buffer[15] & 0xFF);
            
            // Only a first chunk resets the totals; continuation chunks keep the remaining count
            // left by earlier chunks.
            if (this.moreFlag == 0)
            {
                this.totalLen = seqNum;
                this.remaining = seqNum;
            }
            
            if (0x55 == magic)
            {
                ret = true;
            }
        }
        
        return ret;
    }
    
    public boolean appendPayload(byte[] data)
    {
        boolean ret = false;
        
        // remaining is reduced before the check, so a rejected chunk still changes it.
        if (data == null || (remaining -= data.length) < 0)
        {
            Log.i(TAG, "Handle UDT packet data failed!");
        }
        else
        {
            this.payload = data;
            ret = true;
        }
        
        return ret;
    }
    
    public byte[] getHeader()
    {
        return header;
    }
    
    public byte[] getPayload()
    {
        return payload;
    }
    
    public int getMoreFlag()
    {
        return moreFlag;
    }
    
    public int getSrcAppId()
    {
        return srcAppId;
    }
    
    public int getDstAppId()
    {
        return dstAppId;
    }
    
    public int getOffset()
    {
        return offset;
    }
    
    public int getTotalLen()
    {
        return totalLen;
    }
    
    public int getChunkSize()
    {
        return chunkSize;
    }
    
    /**
     * Caps remaining at the chunk limit: with 147600 bytes left it returns 102400, and with 45200
     * left it returns 45200.
     */
    public int nextChunkSize()
    {
        return (remaining - maxChunkSize) > 0 ? maxChunkSize : remaining;
    }
}
