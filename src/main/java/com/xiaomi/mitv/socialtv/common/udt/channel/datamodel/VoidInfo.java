package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import org.json.JSONObject;

/**
 * Stands for a result with no data: it always serializes to an empty JSON object.
 */
public class VoidInfo extends ReturnDataModel {

    @Override
    public JSONObject toJSONObject() {
        return new JSONObject();
    }

}
