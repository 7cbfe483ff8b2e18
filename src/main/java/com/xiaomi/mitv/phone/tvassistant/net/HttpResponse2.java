/*
 * Holds the outcome of a network call: a ResultStatus category, the body text if any, and a
 * numeric code. NetClient fills the code with the HTTP status or with its own fixed error numbers.
 * toJson and toString give a JSON view for logging.
 */
package com.xiaomi.mitv.phone.tvassistant.net;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse2 {
    public static enum ResultStatus {
        OK(0),
        SERVER_ERROR(1),
        URL_ERROR(2),
        NETWORK_ERROR(3),
        INNER_ERROR(4),
        RESULT_ERROR(5),
        UNKNOWN_ERROR(6);

        /**
         * Holds a number per status, set from 0 upward in declaration order.
         */
        private int code;

        private ResultStatus(int code) {
            this.code = code;
        }
    }

    private ResultStatus status;
    private String data;
    private int code;

    /**
     * When no code is given, -1 is stored.
     */
    public HttpResponse2(ResultStatus status) {
        this(status, null, -1);
    }

    public HttpResponse2(ResultStatus status, int code) {
        this(status, null, code);
    }

    public HttpResponse2(ResultStatus status, String data, int code) {
        this.status = status;
        this.data = data;
        this.code = code;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    /**
     * A JSONException from put is only logged, so the returned object may be partly filled.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", getStatus());
            jsonObject.put("data", getData());
            jsonObject.put("code", getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
