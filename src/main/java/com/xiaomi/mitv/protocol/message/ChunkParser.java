/*
 * Splits a response payload into a content-type string and a trailing data block, using the byte
 * bounds held by a ChunkRegion.
 */
package com.xiaomi.mitv.protocol.message;

import android.util.Pair;

import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

class ChunkParser {

    public static final Pair<String, byte[]> parse(byte[] payload, ChunkRegion chunkRegion){
        // Empty input or a missing region yields a pair with no content type and an empty data
        // array, not null.
        if(payload == null || payload.length == 0 || chunkRegion == null){
            return new Pair<String, byte[]>(null, new byte[0]);
        }
        switch (chunkRegion.getType()){
            case ORIGINAL:{
                return splitPayload(payload, chunkRegion);
            }
            // Any other kind, including UNKNOWN, returns null, which the caller reports as a parse
            // error.
            default: {
                return null;
            }
        }
    }

    private final static Pair<String, byte[]> splitPayload(byte[] payload, ChunkRegion chunkRegion) {
        // The bounds must satisfy 0 <= offset <= divider <= payload length, otherwise null.
        if(chunkRegion.getDivider() < 0
                || chunkRegion.getDivider() > payload.length
                || chunkRegion.getOffset() < 0
                || chunkRegion.getOffset() > chunkRegion.getDivider()
                ){
            return null;
        }
        // Bytes from offset up to divider form the content type, and bytes before offset are
        // skipped; with a 10-byte payload, offset 0 and divider 4, bytes 0-3 become the type and
        // bytes 4-9 the 6-byte data.
        byte[] contentBytes = new byte[chunkRegion.getDivider() - chunkRegion.getOffset()];
        int pos = chunkRegion.getOffset();
        System.arraycopy(payload, pos, contentBytes, 0, contentBytes.length);
        pos += contentBytes.length;
        String contentType = TypeConverter.bytesToString(contentBytes);

        byte[] data = new byte[payload.length - pos];
        if(pos < payload.length){
            System.arraycopy(payload, pos, data, 0, data.length);
        }
        return new Pair<String, byte[]>(contentType, data);
    }
}
