/*
 * Builds encoded packets for three message kinds: an outgoing method call, a data reply and an
 * error reply.
 */
package com.xiaomi.mitv.protocol.message;

import android.text.TextUtils;

import com.xiaomi.mitv.rpc.proxy.TimeoutConfig;

public class RequestBuilder {

    /**
     * 方法调用服务端
     * */
    public final static byte[] encodeCallParams(String requestId, String method, Object[] args){
        Control control = new MethodMessage(method, new MethodMessage.MethodArgs(args));
        Request request = new Request(true, requestId, control);
        // Each builder sends version code 1 and puts the configured timeout in the end region's
        // clientId slot.
        EndInfo end = new EndInfo(1, TimeoutConfig.getTimeout());
        Packet packet = new Packet(request, end);
        return packet.encode();
    }

    /**
     * 返回内容给客户端
     * */
    public final static byte[] encodeCallBody(String method, int status, String contentType, String requestId){
        Control control = new MethodMessage(method, new MethodMessage.DataReturn(status, true));
        Request request = new Request(false, requestId, control);
        EndInfo end = new EndInfo(1, TimeoutConfig.getTimeout());
        // The content type is sent as the raw data region in the platform default charset; an
        // empty or null type sends no data.
        Payload payload = new Payload(TextUtils.isEmpty(contentType) ? new byte[]{} : contentType.getBytes());
        Packet packet = new Packet(request, payload, end);
        return packet.encode();
    }

    /**
     * 返回错误给客户端
     * */
    public final static byte[] encodeError(int code, String method, String requestId){
        // The error code travels in a ResultReturn with no result object, and the data region is
        // empty.
        Control control = new MethodMessage(method, new MethodMessage.ResultReturn(code, null));
        Request request = new Request(false, requestId, control);
        Payload payload = new Payload(new byte[]{});
        EndInfo end = new EndInfo(1, TimeoutConfig.getTimeout());
        Packet packet = new Packet(request, payload, end);
        return packet.encode();
    }
}
