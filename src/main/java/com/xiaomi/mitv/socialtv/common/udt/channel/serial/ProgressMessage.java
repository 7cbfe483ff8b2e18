/*
 * Serialises a progress report with type code 2 as {type:2, progress:{progress, total}} and reads
 * the same shape back, with any missing number defaulting to 0.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressMessage extends UdtMessage {

    private int progress;
    private int total;

    public ProgressMessage(int progress, int total) {
        // Delegates to the no-arg constructor so the type code is set in one place.
        this();
        this.progress = progress;
        this.total = total;
    }
    public ProgressMessage() {
        super(2);
    }
    public int getProgress() {
        return progress;
    }
    public int getTotal() {
        return total;
    }
    @Override
    public JSONObject toJSONObject() {
        JSONObject obj = super.toJSONObject();
        JSONObject progressObj = new JSONObject();
        try {
            progressObj.put("progress", progress);
            progressObj.put("total", total);
            obj.put("progress", progressObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static UdtMessage fromJSONObject(JSONObject object) {
        int progress = 0 ;
        int total = 0;
        // The outer progress key holds the object and the inner one holds the count:
        // progress:{progress:30,total:100} yields 30 of 100, and a missing object yields 0 of 0.
        if (object.has("progress")) {
            try {
                JSONObject progressObj = object.getJSONObject("progress");
                if (progressObj.has("progress"))
                    progress = progressObj.getInt("progress");
                if (progressObj.has("total"))
                    total = progressObj.getInt("total");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return new ProgressMessage(progress, total);
    }

}
