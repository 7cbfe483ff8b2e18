/*
 * Serialises a file-transfer message with type code 1, nesting a target string and an optional
 * PageInfo under the key file, and fromJSONObject rebuilds both from that same shape.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferMessage extends UdtMessage {
    private String target;
    private MethodMessage.PageInfo dataChannel;

    public FileTransferMessage(String target, MethodMessage.PageInfo pageInfo) {
        super(1);
        this.dataChannel = pageInfo;
        this.target = target;
    }

    /**
     * Leaves target and dataChannel null, so toJSONObject writes an empty file object: org.json
     * drops a key that is put with a null value, and dataChannel is skipped.
     */
    public FileTransferMessage() {
        super(1);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject obj = super.toJSONObject();
        JSONObject videoObj = new JSONObject();
        try {
            videoObj.put("target", target);
            if (dataChannel != null)
                videoObj.put("dataChannel", dataChannel.toJSONObject());
            obj.put("file", videoObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static FileTransferMessage fromJSONObject(JSONObject obj) {
        MethodMessage.PageInfo dataChannel = null;
        String target=null;
        try {
            // A missing file object throws here and the catch falls through, so the result still
            // gets built, with null target and null dataChannel instead of a failure.
            JSONObject videoObj = obj.getJSONObject("file");
            if (videoObj.has("dataChannel")) {
                JSONObject o = videoObj.getJSONObject("dataChannel");
                Log.i("UDTFileTransferController", "method data channel json: " + o);
                dataChannel = new MethodMessage.PageInfo(o);
            }
            if (videoObj.has("target"))
                target=videoObj.getString("target");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return new FileTransferMessage(target,dataChannel) ;
    }
}
