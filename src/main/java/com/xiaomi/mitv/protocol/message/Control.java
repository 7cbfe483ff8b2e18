/*
 * Decodes the control object of a request by its numeric type, and the base form writes only that
 * type back to JSON.
 */
package com.xiaomi.mitv.protocol.message;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.transport.common.json.JsonSerializable;

import org.json.JSONObject;

abstract class Control implements JsonSerializable {

    public static final JsonParser<Control> PARSER = new JsonParser<Control>() {
        @Override
        public Control parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            int type = json.optInt("type");
            // Type 0, which is also the value when the key is missing, goes to the method parser
            // and 2 to the progress parser; any other value yields a TypedMessage holding just the
            // number.
            switch (type) {
                case 0 : {
                    return MethodMessage.PARSER.parse(json);
                }
                case 2: {
                    return ProgressMessage.PARSER.parse(json);
                }
                default: {
                    return new TypedMessage(type);
                }
            }
        }
    };

    private int type;
    Control(int type){
        this.type = type;
    }
    @Override
    public JSONObject toJson() {
        return new IntentBuilder()
                .put("type", type)
                .build();
    }
}
