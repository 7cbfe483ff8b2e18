/*
 * Builds and parses the control record that opens a new link: a 10-byte init packet with a
 * one-byte type, a 4-byte big-endian body length, a link-kind flag and two 16-bit app ids.
 * buildInitPacket fills buffer for the sending side. parse reads a received record into the
 * srcAppId, dstAppId and flag fields, which the getters expose afterwards.
 */
package com.xiaomi.milink.transmit.core;

import android.util.Log;

public class ControlPacket
{
    private int srcAppId;
    private int dstAppId;
    
    private int type;
    private int length;
    
    /**
     * Byte 5 of an init packet: 0 when built with dataType true, 1 otherwise.
     */
    private int flag;
    
    private byte[] buffer;
    
    public void buildInitPacket(int srcAppId, int dstAppId, boolean dataType)
    {
        // Layout: byte 0 is type 0 (init), bytes 1-4 give body length 5, byte 5 is the flag and
        // bytes 6-9 hold the two ids, so the declared length plus the 5-byte prefix equals the
        // array size.
        this.buffer = new byte[10];
        byte[] packet = buffer;
        
        packet[0] = 0x0;
        packet[1] = 0x0;
        packet[2] = 0x0;
        packet[3] = 0x0;
        packet[4] = 0x05;
        
        packet[5] = (byte) (dataType ? 0x00 : 0x01);
        
        // Only the low 16 bits of each id are kept, high byte first; an id of 0x12345 goes out as
        // 0x23, 0x45.
        packet[6] = (byte) ((srcAppId >> 8) & 0xff);
        packet[7] = (byte) (srcAppId & 0xff);
        packet[8] = (byte) ((dstAppId >> 8) & 0xff);
        packet[9] = (byte) (dstAppId & 0xff);
        
    }
    
    /**
     * Returns 0 when at least 10 bytes are present and -1 otherwise, leaving the fields unchanged
     * on failure.
     */
    private int parseInitData(byte[] buffer)
    {
        int ret = -1;
        
        if (buffer != null && buffer.length >= 10)
        {
            flag &= 0;
            flag |= (buffer[5] & 0xff);
            
            this.srcAppId &= 0;
            this.srcAppId |= ((buffer[6] & 0xff) << 8);
            this.srcAppId |= (buffer[7] & 0xff);
            
            this.dstAppId &= 0;
            this.dstAppId |= ((buffer[8] & 0xff) << 8);
            this.dstAppId |= (buffer[9] & 0xff);
            
            Log.i("UDTControlData", "SrcAppID: " + this.srcAppId);
            Log.i("UDTControlData", "DstAppID: " + this.dstAppId);
            
            ret = 0;
        }
        
        return ret;
    }
    
    /**
     * Returns 0 only for a type-0 record whose declared length fits the array and whose init body
     * parses. Any other type, an array under 5 bytes or an oversized length gives -1. Example: the
     * 10-byte init packet declares length 5, and 5 + 5 <= 10 passes.
     */
    public int parse(byte[] buffer)
    {
        int ret = -1;
        
        if (buffer.length >= 5)
        {
            this.type &= 0;
            this.type |= (buffer[0] & 0xff);
            
            this.length &= 0;
            this.length |= ((buffer[1] & 0xff) << 24);
            this.length |= ((buffer[2] & 0xff) << 16);
            this.length |= ((buffer[3] & 0xff) << 8);
            this.length |= (buffer[4] & 0xff);
            
            // Rejects a declared body longer than the bytes actually received.
            if (this.length + 5 <= buffer.length)
            {
                // control data type;
                switch (this.type)
                {
                    case 0: // init
                        ret = parseInitData(buffer);
                        if (ret < 0)
                        {
                            Log.i("UDTControlData", "Prase init data failed!");
                        }
                        else
                        {
                            Log.i("UDTControlData", "Prase init data success");
                        }
                        
                        break;
                    default:
                        Log.e("UDTControlData", "Not supported control type");
                        ret = -1;
                        break;
                }
            }
        }
        
        return ret;
    }
    
    public int getSrcAppId()
    {
        return srcAppId;
    }
    
    public int getDstAppId()
    {
        return dstAppId;
    }
    
    public int getFlag()
    {
        return flag;
    }
    
    public byte[] getBuffer()
    {
        return buffer;
    }
    
}
