/*
 * Frames a request, a raw payload and a request id into one byte array, and parses such arrays
 * back. The first constructor measures the UTF-8 JSON of the request and the request id plus the
 * payload length, then calls encode to build data. The byte constructor reads the three 4-byte
 * lengths and slices out the sections in that same order. reassemble joins the payloads of a
 * series of slices into one message, using the first slice's request and request id.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel;

import android.util.Log;

import com.xiaomi.mitv.socialtv.common.util.TypeConverter;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.ControlMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UdtMessage {
    /**
     * Set by either constructor. On the byte path, a parse failure leaves request or
     * requestIdMessage null.
     */
    private RequestMessage request;
    private BytePayload payload;
    private RequestIdMessage requestIdMessage;
    private byte[] data;
    /**
     * Byte counts of each section as written in the header; both encode and the byte constructor
     * rely on them matching the section contents.
     */
    private int requestLength;
    private int payloadLength;
    private int requestIdLength;

    public UdtMessage(RequestMessage request, BytePayload payload, RequestIdMessage requestIdMessage) {
        this.request = request;
        this.payload = payload;
        this.requestIdMessage = requestIdMessage;
        try {
            // Lengths are counted in UTF-8 bytes, not characters, so non-ASCII text takes several
            // bytes per character; for example, "é" counts as two.
            requestLength = request.toJson().toString().getBytes("UTF-8").length;
            payloadLength = payload.getBytes().length;
            requestIdLength = requestIdMessage.toJson().toString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // encode writes the lengths computed just above into the header, so it must run after
            // them.
            data = encode();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects data laid out the way encode writes it. The header takes 12 bytes, so the request
     * JSON starts at offset 12.
     */
    public UdtMessage(byte[] data) {
        this.data = data;
        byte[] requestLengthData = new byte[4];
        System.arraycopy(data, 0, requestLengthData, 0, requestLengthData.length);
        // offset tracks the read position, and each section read advances it by that section's
        // length.
        int offset = requestLengthData.length;
        requestLength = TypeConverter.bytesToInt(requestLengthData);

        byte[] payloadLengthData = new byte[4];
        System.arraycopy(data, offset, payloadLengthData, 0, payloadLengthData.length);
        offset += payloadLengthData.length;
        payloadLength = TypeConverter.bytesToInt(payloadLengthData);

        byte[] requestIdLengthData = new byte[4];
        System.arraycopy(data, offset, requestIdLengthData, 0, requestIdLengthData.length);
        offset += requestIdLengthData.length;
        requestIdLength = TypeConverter.bytesToInt(requestIdLengthData);

        // Example: with lengths 40, 100 and 20, the request spans bytes 12-51, the payload 52-151
        // and the request id 152-171.
        byte[] requestData = new byte[requestLength];
        System.arraycopy(data, offset, requestData, 0, requestData.length);
        offset += requestData.length;
        String requestStr = null;
        try {
            requestStr = new String(requestData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // A malformed request JSON is printed and leaves request null; decoding of the payload
            // and the request id still goes on.
            request = RequestMessage.fromJson(new JSONObject(requestStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The payload bytes are copied out of data into a fresh array, so changing data later does
        // not change the payload.
        byte[] payloadData = new byte[payloadLength];
        System.arraycopy(data, offset, payloadData, 0, payloadData.length);
        offset += payloadData.length;
        payload = new BytePayload(payloadData);

        byte[] requestIdData = new byte[requestIdLength];
        System.arraycopy(data, offset, requestIdData, 0, requestIdData.length);
        offset += requestIdData.length;
        String requestIdStr = null;
        try {
            requestIdStr = new String(requestIdData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            requestIdMessage = RequestIdMessage.fromJson(new JSONObject(requestIdStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Layout: three 4-byte lengths, then the request JSON, the payload and the request-id JSON.
    private byte[] encode() throws UnsupportedEncodingException {
        // The decoder reads exactly four bytes per length, so each of these arrays must be four
        // bytes long for the sections to line up.
        byte[] requestLengthData = TypeConverter.intToBytes(requestLength);
        byte[] payloadLengthData = TypeConverter.intToBytes(payloadLength);
        byte[] requestIdLengthData = TypeConverter.intToBytes(requestIdLength);
        byte[] requestData = request.toJson().toString().getBytes("UTF-8");
        byte[] payloadData = payload.getBytes();
        byte[] requestIdData = requestIdMessage.toJson().toString().getBytes("UTF-8");
        // The size is the sum of all six parts, so the copy loops below fill the array exactly and
        // offset ends at ret.length.
        byte[] ret = new byte[requestLengthData.length + payloadLengthData.length + requestIdLengthData.length
                + requestData.length + payloadData.length + requestIdData.length];
        int offset = 0;
        for (int i = 0; i < requestLengthData.length; i++) {
            ret[offset++] = requestLengthData[i];
        }
        for (int i = 0; i < payloadLengthData.length; i++) {
            ret[offset++] = payloadLengthData[i];
        }
        for (int i = 0; i < requestIdLengthData.length; i++) {
            ret[offset++] = requestIdLengthData[i];
        }
        for (int i = 0; i < requestData.length; i++) {
            ret[offset++] = requestData[i];
        }
        for (int i = 0; i < payloadData.length; i++) {
            ret[offset++] = payloadData[i];
        }
        for (int i = 0; i < requestIdData.length; i++) {
            ret[offset++] = requestIdData[i];
        }
        return ret;
    }

    public byte[] getData() {
        return data;
    }

    public RequestMessage getRequest() {
        return request;
    }

    public BytePayload getPayload() {
        return payload;
    }

    public RequestIdMessage getRequestIdMessage() {
        return requestIdMessage;
    }

    /**
     * Joins the slices in array order. The first slice supplies the request and the request id,
     * each slice's payload is appended in turn, and the result is a new message whose data is
     * encoded afresh. If the slices fail isValidSlices, the error is logged and null is returned.
     */
    public static UdtMessage reassemble(UdtMessage[] messages) throws JSONException {
        UdtMessage ret = null;
        if (!isValidSlices(messages)) {
            Log.e("UDTMessage", "sliced udt messages is not valid.");
        } else {
            UdtMessage msg = messages[0];
            RequestMessage request = msg.getRequest();
            ControlMessage body = request.getControl();
            if (body instanceof MethodMessage) {
                MethodMessage methodMessage = (MethodMessage) body;
                // The buffer size comes from the page info's total size, cast to int. Slice
                // payloads that add up to more than this make arraycopy throw, and any shortfall
                // stays zero-filled.
                byte[] data = new byte[(int) methodMessage.getDataChannel().getTotalSize()];
                int offset = 0;
                for (int i = 0; i < messages.length; i++) {
                    UdtMessage m = messages[i];
                    System.arraycopy(m.getPayload().getBytes(), 0, data, offset, m.getPayload().getBytes().length);
                    offset += m.getPayload().getBytes().length;
                }
                Log.e("UDTMessage", "size: " + data.length);
                // Clears the page info on the control object before re-encoding, so the joined
                // message carries no paging. The first slice shares this request object, so its
                // request changes too.
                methodMessage.setDataChannel((MethodMessage.PageInfo) null);
                ret = new UdtMessage(request, new BytePayload(data), msg.getRequestIdMessage());
            }
        }
        return ret;
    }

    // Slices are only valid when the first one carries a method control message.
    private static boolean isValidSlices(UdtMessage[] messages) {
        // A null or empty array fails; only the first slice is examined, and the other slices are
        // not inspected.
        boolean ret = true;
        if (messages == null || messages.length == 0) {
            ret = false;
        } else {
            UdtMessage msg = messages[0];
            RequestMessage request = msg.getRequest();
            ControlMessage body = request.getControl();
            if (body instanceof MethodMessage) {
                MethodMessage methodMessage = (MethodMessage) body;
                request.getRequestId();
                methodMessage.getMethodCallId();
                methodMessage.getMethodName();
            } else {
                ret = false;
            }
        }
        return ret;
    }
}
