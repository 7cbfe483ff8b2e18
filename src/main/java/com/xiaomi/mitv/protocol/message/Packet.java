/*
 * Encodes and decodes the wire frame shared by requests and replies: three 4-byte length fields
 * for the control, data and end regions, followed by the regions in that order. Decoding fills
 * request, payload and end from a byte array and leaves fields null when the frame is short or a
 * region fails to parse. Encoding writes the current fields back out, treating a null part as a
 * zero-length region. For example, a 20-byte control, no data and a 30-byte end give 12 + 20 + 0 +
 * 30 = 62 bytes.
 */
package com.xiaomi.mitv.protocol.message;

import android.util.Log;

import com.xiaomi.mitv.socialtv.common.util.TypeConverter;
import com.xiaomi.mitv.rpc.proxy.DebugFlags;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class Packet {

    /**
     * Any of these may be null after decoding; MessageParser treats a null request as a broken
     * packet.
     */
    private Request request;
    private Payload payload;
    private EndInfo end;


    Packet(Request request, Payload payload, EndInfo end) {
        this.request = request;
        this.payload = payload;
        this.end = end;
    }

    Packet(Request request, EndInfo end) {
        // Uses an empty payload, so the data length field encodes as 0.
        this(request, Payload.empty(), end);
    }

    Packet(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            int pos = 0;
            final int sizeLen = 4;
            byte[] sizeCTRL = new byte[sizeLen];
            // Each header is checked before copying, so a frame shorter than 12 bytes returns with
            // every field null.
            if (pos + sizeCTRL.length <= bytes.length) {
                System.arraycopy(bytes, pos, sizeCTRL, 0, sizeCTRL.length);
            } else {
                Log.w("UDTMessage", "ctrl size failed");
                return;
            }
            int valueCtr = TypeConverter.bytesToInt(sizeCTRL);
            pos += sizeCTRL.length;

            byte[] sizeData = new byte[sizeLen];
            if (pos + sizeData.length <= bytes.length) {
                System.arraycopy(bytes, pos, sizeData, 0, sizeData.length);
            } else {
                Log.w("UDTMessage", "data size failed");
                return;
            }
            int valueDat = TypeConverter.bytesToInt(sizeData);
            pos += sizeData.length;

            byte[] sizeEnd = new byte[sizeLen];
            if (pos + sizeEnd.length <= bytes.length) {
                System.arraycopy(bytes, pos, sizeEnd, 0, sizeEnd.length);
            } else {
                Log.w("UDTMessage", "end size failed");
                return;
            }
            int valueEnd = TypeConverter.bytesToInt(sizeEnd);
            pos += sizeEnd.length;

            // Comparing against the remaining byte count, rather than adding to pos, keeps a huge
            // length from overflowing, and negative lengths are rejected.
            boolean ctrlFits = valueCtr >= 0 && valueCtr <= bytes.length - pos;
            byte[] regionCTRL = new byte[ctrlFits ? valueCtr : 0];
            if (ctrlFits) {
                System.arraycopy(bytes, pos, regionCTRL, 0, regionCTRL.length);
            } else {
                Log.w("UDTMessage", "ctrl region failed");
                return;
            }
            // pos moves past each region so the next one starts right after it; any bytes after
            // the end region are ignored.
            pos += regionCTRL.length;

            boolean dataFits = valueDat >= 0 && valueDat <= bytes.length - pos;
            byte[] regionData = new byte[dataFits ? valueDat : 0];
            if (dataFits) {
                System.arraycopy(bytes, pos, regionData, 0, regionData.length);
            } else {
                Log.w("UDTMessage", "data region failed");
                return;
            }
            pos += regionData.length;

            // The end region is the last check, and no field is assigned until it passes.
            boolean endFits = valueEnd >= 0 && valueEnd <= bytes.length - pos;
            byte[] regionEnd = new byte[endFits ? valueEnd : 0];
            if (endFits) {
                System.arraycopy(bytes, pos, regionEnd, 0, regionEnd.length);
            } else {
                Log.w("UDTMessage", "end region failed");
                return;
            }
            Log.d("UDTMessage", "(" + valueCtr + "," + valueDat + "," + valueEnd + ")");
            // Set only once all three regions fit, so a non-null payload means the header lengths
            // were consistent, even if the JSON below fails.
            this.payload = new Payload(regionData);

            String strCtr = null;
            String strEnd = null;


            // Control and end are parsed in separate try blocks, so a bad end region still keeps
            // the decoded request, and any exception leaves its field null.
            try {
                // A zero-length control region leaves request null.
                strCtr = regionCTRL.length > 0 ? TypeConverter.bytesToString(regionCTRL) : null;
                if (strCtr != null) {
                    this.request = Request.PARSER.parse(new JSONObject(strCtr));
                }
                if(DebugFlags.enabled) {
                    Log.d("UDTMessage", "ctr str:" + strCtr);
                    Log.d("UDTMessage", "ctrl region:" + (request != null ? request.toJson() : null));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            try {
                strEnd = regionEnd.length > 0 ? TypeConverter.bytesToString(regionEnd) : null;
                if (strEnd != null) {
                    this.end = EndInfo.PARSER.parse(new JSONObject(strEnd));
                }
                if(DebugFlags.enabled) {
                    Log.d("UDTMessage", "end str:" + strEnd);
                    Log.d("UDTMessage", "end region:" + (end != null ? end.toJson() : null));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

        } else {
            Log.d("UDTMessage", "data is empty");
        }
    }

    private byte[] encodeMessage() throws UnsupportedEncodingException {

        byte[] regionCTR;
        byte[] sizeCTR;
        if (request != null) {
            String strCtr = request.toJson().toString();
            // Control and end are written as UTF-8 JSON text, while the data region is written as
            // its raw bytes.
            regionCTR = strCtr.getBytes("UTF-8");
            sizeCTR = TypeConverter.intToBytes(regionCTR.length);
        }else {
            regionCTR = new byte[0];
            sizeCTR = TypeConverter.intToBytes(0);
        }

        byte[] regionData;
        byte[] sizeData;
        if (payload != null) {
            regionData = payload.getBytes();
            sizeData = TypeConverter.intToBytes(regionData.length);
        }else {
            regionData = new byte[0];
            sizeData = TypeConverter.intToBytes(0);
        }
        byte[] regionEnd;
        byte[] sizeEnd;
        if (end != null) {
            regionEnd = end.toJson().toString().getBytes("UTF-8");
            sizeEnd = TypeConverter.intToBytes(regionEnd.length);
        }else {
            regionEnd = new byte[0];
            sizeEnd = TypeConverter.intToBytes(0);
        }
        if(DebugFlags.enabled) {
            Log.d("UDTMessage", "ctrl region:" + request + ",end region :" + end);
        }

        // Total size is the three length fields plus the three region lengths.
        byte[] result = new byte[sizeCTR.length + sizeData.length + sizeEnd.length + regionCTR.length + regionData.length + regionEnd.length];
        int pos = 0;
        // The order must match the decoding constructor: all lengths first, then control, data and
        // end.
        System.arraycopy(sizeCTR, 0, result, pos, sizeCTR.length);
        pos += sizeCTR.length;
        System.arraycopy(sizeData, 0, result, pos, sizeData.length);
        pos += sizeData.length;
        System.arraycopy(sizeEnd, 0, result, pos, sizeEnd.length);
        pos += sizeEnd.length;

        System.arraycopy(regionCTR, 0, result, pos, regionCTR.length);
        pos += regionCTR.length;
        System.arraycopy(regionData, 0, result, pos, regionData.length);
        pos += regionData.length;

        System.arraycopy(regionEnd, 0, result, pos, regionEnd.length);

        Log.d("UDTMessage", "(" + sizeCTR.length + "," + regionCTR.length + ") & (" + sizeData.length + "," + regionData.length + ") & (" + sizeEnd.length + "," + regionEnd.length + ")");
        return result;

    }

    byte[] encode() {
        try {
            return encodeMessage();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the UTF-8 charset is unavailable, encode returns null instead of throwing, so
            // callers receive no bytes.
            return null;
        }
    }


    Request getRequest() {
        return request;
    }

    Payload getPayload() {
        return payload;
    }

    EndInfo getEnd() {
        return end;
    }
}
