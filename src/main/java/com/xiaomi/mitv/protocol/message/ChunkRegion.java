/*
 * Describes where a content-type string sits inside a payload, as an offset and a divider byte
 * position plus a kind that says how to split it, and converts this to and from JSON.
 */
package com.xiaomi.mitv.protocol.message;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.transport.common.json.JsonSerializable;

import org.json.JSONObject;

class ChunkRegion implements JsonSerializable {
    /**
     * Byte index that ends the content-type bytes and starts the data bytes.
     */
    private int divider;
    private Kind type;
    private int offset;

    enum Kind {
        UNKNOWN(0),
        ORIGINAL(1);

        /**
         * Only code 1 maps to ORIGINAL; every other code, including 0 from a missing key, becomes
         * UNKNOWN, which ChunkParser rejects.
         */
        static Kind fromCode(int code) {
            switch (code) {
                case 1: {
                    return ORIGINAL;
                }
                default: {
                    return UNKNOWN;
                }
            }
        }

        private int code;
        Kind(int code) {
            this.code = code;
        }
        int getCode() {
            return code;
        }
    }

    public static final JsonParser<ChunkRegion> PARSER = new JsonParser<ChunkRegion>() {
        @Override
        public ChunkRegion parse(JSONObject json) {
            // A null object gives an ORIGINAL region with divider and offset 0, so the whole
            // payload is treated as data with empty content-type bytes.
            if(json == null){
                return new ChunkRegion(0);
            }
            // Missing keys read as 0.
            int type = json.optInt("type");
            int offset = json.optInt("offset");
            int divider = json.optInt("divider");
            return new ChunkRegion(divider, offset, Kind.fromCode(type));
        }
    };

    public ChunkRegion(int divider) {
        this(divider, 0, Kind.ORIGINAL);
    }

    public ChunkRegion(int divider, int offset, Kind type) {
        this.divider = divider;
        this.offset = offset;
        this.type = type;
    }

    public int getOffset() {
        return offset;
    }

    public Kind getType() {
        return type;
    }

    public int getDivider() {
        return divider;
    }

    @Override
    public JSONObject toJson() {
        return new IntentBuilder()
                .put("divider", divider)
                .put("type", type.getCode())
                .put("offset", offset)
                .build();
    }
}
