package com.xiaomi.mitv.socialtv.common.net;

import org.json.JSONObject;

/**
 * Result of a cloud call: a result code and the JSON the server answered (when it answered).
 */
public class NetResponse {

    public enum ResultCode {
        OK, TOKEN_ERROR, URL_ERROR, NETWORK_ERROR, SERVER_ERROR, RESULT_ERROR
    }

    private ResultCode resultCode;
    private JSONObject json;

    public NetResponse(ResultCode resultCode) {
        this(resultCode, null);
    }

    public NetResponse(ResultCode resultCode, JSONObject json) {
        this.resultCode = resultCode;
        this.json = json;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "NetResponse{" + resultCode + "," + json + "}";
    }
}
