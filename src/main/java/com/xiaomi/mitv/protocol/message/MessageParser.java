/*
 * Turns a raw packet into a result payload: Packet splits the bytes, the control region picks the
 * branch, and the end region's client id and version code are copied onto the payload that comes
 * back. A method control becomes a call description when the packet is flagged as a request, and
 * otherwise a response built from the return value and ChunkParser. A progress control becomes an
 * unfinished response. Parse failures use code 21201, while a non-zero remote status is passed
 * through as the result code.
 */
package com.xiaomi.mitv.protocol.message;

import android.util.Pair;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;
import com.xiaomi.mitv.protocol.payload.ArgsPayload;
import com.xiaomi.mitv.protocol.payload.BinaryPayload;
import com.xiaomi.mitv.protocol.payload.PayloadBase;
import com.xiaomi.mitv.rpc.Result;

import org.json.JSONObject;

public class MessageParser {
    public final static Result<? extends PayloadBase> parse(byte[] data){
        if(data == null || data.length == 0){
            return new Result<PayloadBase>(21201, "no message");
        }
        Packet packet = new Packet(data);
        Request request = packet.getRequest();
        // A null request covers a short frame, bad length headers and invalid control JSON, since
        // Packet leaves the field null in each case.
        if(request == null){
            return new Result<PayloadBase>(21201, "no ctrl region");
        }
        EndInfo endInfo = packet.getEnd();
        // The request id fills the head's type slot and the version code its code slot, so getType
        // and getCode on any returned payload report those values.
        ParsedHead head = new ParsedHead(
                request.getRequestId(),
                endInfo == null ? -1 : endInfo.getClientId(),
                endInfo == null ? -1 : endInfo.getVercode());
        Payload payloadData = packet.getPayload();
        byte[] data0 = payloadData == null ? null : payloadData.getBytes();

        Control control = request.getControl();

        if(control instanceof MethodMessage){
            Result<? extends ParsedHead> result = request.isRequest() ?
                    parseRpcRequest((MethodMessage)control)
                    : parseResponse(data0, (MethodMessage)control);
            // Both helpers build a payload object on every path, errors included, so the head can
            // be copied onto it.
            result.getData().copyFrom(head);
            return result;
        } else if(control instanceof ProgressMessage){
            ProgressMessage pm = (ProgressMessage)control;
            // Progress is reported through the content-type slot as text built from total and
            // progress, and the response is never marked finished.
            String content = new IntentBuilder()
                    .put("total", pm.getTotal())
                    .put("progress", pm.getProgress())
                    .toString();
            ParsedResponse parsedResponse = new ParsedResponse(content, data0, false);
            parsedResponse.copyFrom(head);
            return new Result<ParsedResponse>(parsedResponse);
        } else {
            // Reached for a TypedMessage and for a missing control, since instanceof is false for
            // null.
            return new Result<PayloadBase>(21201, head, "controller not support");
        }

    }

    /**
     * Missing arguments give a null argument array rather than an empty one.
     */
    private static Result<ParsedCall> parseRpcRequest(MethodMessage methodMessage) {
        String method = methodMessage.getMethodName();
        MethodMessage.MethodArgs methodArgs = methodMessage.getArgs();
        Object[] args = methodArgs == null ? null: methodArgs.getArgs();
        return new Result<ParsedCall>(new ParsedCall(method, args));
    }

    private static Result<ParsedResponse> parseResponse(byte[] payload, MethodMessage methodMessage) {
        MethodMessage.DataReturn returnValue = methodMessage.getReturnValue();
        if(returnValue == null){
            return new Result<ParsedResponse>(21201, new ParsedResponse(), "invalid method ret info");
        }
        int code = returnValue.getStatus();
        // A non-zero status becomes the result code; for plain data returns the payload text
        // replaces the default message, while a ResultReturn keeps "response error".
        if(code != 0){
            String msg = "response error";
            if(returnValue instanceof MethodMessage.ResultReturn == false && payload != null){
                msg = TypeConverter.bytesToString(payload);
            }
            return new Result<ParsedResponse>(code, new ParsedResponse(), msg);
        }
        // A successful ResultReturn carries its JSON result as the content text with no data and
        // is always finished.
        if(returnValue instanceof MethodMessage.ResultReturn){
            JSONObject json = ((MethodMessage.ResultReturn)returnValue).getResult();
            String data = json == null ? null : json.toString();
            return new Result<ParsedResponse>(new ParsedResponse(data, null, true));
        }
        ChunkRegion chunkRegion = returnValue.getDataInfo();
        // Without a region there is nothing to split, so only the finish flag is reported.
        if(chunkRegion == null){
            return new Result<ParsedResponse>(new ParsedResponse(null, null, returnValue.isFinished()));
        }
        Pair<String, byte[]> chunk = ChunkParser.parse(payload, chunkRegion);

        // Null here means the region kind was not ORIGINAL or its bounds did not fit the payload.
        if(chunk == null){
            return new Result<ParsedResponse>(21201, new ParsedResponse(), "parse data error.");
        }
        return new Result<ParsedResponse>(new ParsedResponse(chunk.first, chunk.second, returnValue.isFinished()));
    }

    /**
     * Base of every returned payload; the subclass constructors leave these fields unset until
     * copyFrom fills them.
     */
    private static class ParsedHead implements PayloadBase {
        private String type;
        private long clientId;
        private int code;

        public ParsedHead(String type, long clientId, int code) {
            this.type = type;
            this.clientId = clientId;
            this.code = code;
        }

        public ParsedHead(){}

        @Override
        public String getType() {
            return type;
        }

        @Override
        public int getCode() {
            return code;
        }

        public void copyFrom(ParsedHead head){
            this.type = head.type;
            this.clientId = head.clientId;
            this.code = head.code;
        }
    }

    private static class ParsedCall extends ParsedHead implements ArgsPayload{
        private String method;
        private Object[] params;

        public ParsedCall(String method, Object[] params) {
            this.method = method;
            this.params = params;
        }

        public ParsedCall(){
            super();
        }

        @Override
        public Object[] getArgs() {
            return params;
        }

        @Override
        public String getMethodName() {
            return method;
        }
    }

    private static class ParsedResponse extends ParsedHead implements BinaryPayload {

        private String text;
        private byte[] data;
        private boolean success;

        /**
         * text is exposed as the content type, and success is exposed as isFinished rather than as
         * an error flag.
         */
        public ParsedResponse(String fileName, byte[] data, boolean success) {
            this.text = fileName;
            this.data = data;
            this.success = success;
        }

        public ParsedResponse(){
            super();
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getContentType() {
            return text;
        }

        @Override
        public boolean isFinished(){
            return success;
        }
    }

}
