/*
 * Holds a packet's trailing end region, a version code and a client id, and converts it to and
 * from JSON.
 */
package com.xiaomi.mitv.protocol.message;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.transport.common.json.JsonSerializable;

import org.json.JSONObject;

final class EndInfo implements JsonSerializable {
    private int vercode;
    private long clientId;

    final static JsonParser<EndInfo> PARSER = new JsonParser<EndInfo>() {
        @Override
        public EndInfo parse(JSONObject json) {
            if(json == null){
                return null;
            }
            // Missing keys default to -1, the same value MessageParser uses when the end region is
            // absent, so the two cases look alike downstream.
            int vercode = json.optInt("vercode", -1);
            long clientId = json.optLong("clientId", -1);
            return new EndInfo(vercode, clientId);
        }
    };

    EndInfo(int vercode, long clientId) {
        this.vercode = vercode;
        this.clientId = clientId;
    }

    int getVercode() {
        return vercode;
    }

    long getClientId(){
        return clientId;
    }

    @Override
    public JSONObject toJson() {
        return new IntentBuilder()
                .put("vercode", vercode)
                .put("clientId", clientId)
                .build();
    }

    @Override
    public String toString() {
        // JSON text, used by Packet's debug logging.
        return toJson().toString();
    }
}
