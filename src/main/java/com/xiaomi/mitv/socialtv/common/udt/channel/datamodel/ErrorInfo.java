/*
 * Carries a failure report, made of a numeric reason code plus exception, cause and message
 * strings, and converts it to and from JSON under four fixed keys. The two reason codes defined
 * here name a failed method call and a failed verification.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo extends ReturnDataModel {

    public static final String JSON_KEY_ERROR_RETURN_REASON = "reason";
    public static final String JSON_KEY_ERROR_RETURN_EXCEPTION = "exception";
    public static final String JSON_KEY_ERROR_RETURN_CAUSE_EXCEPTION = "causeException";
    public static final String JSON_KEY_ERROR_RETURN_MESSAGE = "message";

    public static final int ERROR_REASON_METHOD_INVOKE_FAILD = 1000;
    public static final int ERROR_REASON_METHOD_VERTIFY_FAILED = 1001;

    private int mReason;
    private String mCauseException;
    private String mMessage;
    private String mException;

    public ErrorInfo(int reason,String exception,String causeException,String message) {
        mReason = reason;
        mException = exception;
        mCauseException = causeException;
        mMessage = message;
    }

    /**
     * The keys are read in order, and each getInt or getString throws on a missing key. The first
     * missing key therefore stops reading, leaving that field and every later one at 0 or null.
     */
    public ErrorInfo(JSONObject obj) {
        try {
            mReason = obj.getInt(JSON_KEY_ERROR_RETURN_REASON);
            mException = obj.getString(JSON_KEY_ERROR_RETURN_EXCEPTION);
            mCauseException = obj.getString(JSON_KEY_ERROR_RETURN_CAUSE_EXCEPTION);
            mMessage = obj.getString(JSON_KEY_ERROR_RETURN_MESSAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getReason() {
        return mReason;
    }

    public String getException() {
        return mException;
    }

    public String getCauseException() {
        return mCauseException;
    }

    /**
     * Null strings are left out of the output rather than written as JSON null, and
     * ErrorInfo(JSONObject) stops reading at the first such missing key.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_KEY_ERROR_RETURN_REASON, this.mReason);
            obj.put(JSON_KEY_ERROR_RETURN_EXCEPTION, this.mException);
            obj.put(JSON_KEY_ERROR_RETURN_CAUSE_EXCEPTION, this.mCauseException);
            obj.put(JSON_KEY_ERROR_RETURN_MESSAGE, this.mMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
