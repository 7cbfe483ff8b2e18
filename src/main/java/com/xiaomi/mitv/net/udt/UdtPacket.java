/*
 * Builds and parses the 16-to-32-byte header that frames each payload on the TCP stream. Senders
 * build headers with newFlaggedHeader or newHeader and serialize them with toBytes, which always
 * emits 16 bytes. Readers first call headLength on 16 bytes to learn the full header size, then
 * call parseHeader on exactly that many bytes. The header carries a type, two 16-bit sequence
 * slots, a 32-bit payload length and a version/flags byte.
 */
package com.xiaomi.mitv.net.udt;

import android.util.Log;

public class UdtPacket {

    public UdtHeader header;
    public byte[] payload;

    public UdtPacket(UdtHeader header, byte[] payload) {
        this.header = header;
        this.payload = payload;
    }

    /**
     * Header-only packet with type 0x0b (from newHeader) and dataLength 0; flags is 1 when
     * response is true, else 0. The remote id goes in ackSeq and the local id in seq.
     */
    public static UdtPacket newEmptyPacket(int remoteAppId, int localAppId, boolean response) {
        byte[] payload = new byte[]{};
        UdtHeader header = newHeader(remoteAppId, localAppId, payload.length);
        header.flags = response ? 1 : 0;
        return new UdtPacket(header,
                payload);
    }

    /**
     * Type 0x0a header with headLength 16 and version 2; flags is 1 only when ack is true.
     */
    public static UdtHeader newFlaggedHeader(int ackSeq, int seq, int dataLength, boolean ack) {
        return new UdtHeader(0x0a, 
                ackSeq,
                seq,
                dataLength,
                16,
                2, 
                ack ? 1 : 0);
    } 

    public static UdtHeader newHeader(int ackSeq, int seq, int dataLength) {
        return new UdtHeader(0x0b, 
                ackSeq,
                seq,
                dataLength,
                16,
                2, 
                0);
    }

    public static int headLength(byte[] data) {
        return UdtHeader.readHeadLength(data);
    }

    public static UdtHeader parseHeader(byte[] data) {
        return UdtHeader.parse(data);
    }

    public static class UdtHeader {
        /**
         * Written as byte 0 by toBytes; parse reads that byte into a local variable and does not
         * store it.
         */
        private int magic = 0x55;

        public int type;
        public int ackSeq;
        public int seq;
        public int dataLength;
        public int headLength;
        public int version;
        public int flags;

        private UdtHeader(int type, int ackSeq, int seq, int dataLength, int headLength, int version, int flags) {

            this.type = type;
            this.ackSeq = ackSeq;
            this.seq = seq;
            this.dataLength = dataLength;
            this.headLength = headLength;
            this.version = version;
            this.flags = flags;
        }

        /**
         * Returns byte 7, the header length, for arrays of at least 16 bytes and -1 otherwise; no
         * range check happens here, and readPacket applies the 16..32 bounds.
         */
        private static int readHeadLength(byte[] data) {
            int headLen = -1;

            if (data == null || data.length < 16) {
                Log.d("UDTPacket", "invalid message len:" + (data == null ? 0 : data.length) );
            } else {
                headLen = (data[7] & 0xFF);
            }
            return headLen;
        }

        private static UdtHeader parse(byte[] data) {
            UdtHeader header = null;
            // Layout: byte 0 magic, byte 1 version in the high nibble and flags in the low nibble,
            // byte 2 type, bytes 3-6 skipped, byte 7 header length, bytes 8-11 big-endian payload
            // length, bytes 12-13 seq, bytes 14-15 ackSeq. Returns null when the array length or
            // the header length falls outside 16..32, or when the payload length exceeds 102400.
            if (data == null || data.length < 16 || data.length > 32) {
                Log.d("UDTPacket", "invalid message len:" + (data == null ? 0 : data.length) );
            } else {
                int i = 0;
                int magic = (data[i++] & 0xFF);
                int version = data[i] >> 4 & 0xF;
                int flags = (data[i++] & 0xF);
                int type = (data[i++] & 0xFF);
                i += 4;
                int headLength = (data[i++] & 0xFF);

                if (headLength < 16 || headLength > 32) {
                    Log.d("UDTPacket", "invalid head len");
                } else {
                    int dataLength = (data[i++] & 0xFF) << 24
                            | (data[i++] & 0xFF) << 16
                            | (data[i++] & 0xFF) << 8
                            | (data[i++] & 0xFF);

                    if (dataLength > 100 * 1024) {
                        Log.d("UDTPacket", "invalid data len:" + dataLength);
                    } else {
                        // The short cast sign-extends, so 16-bit values from 0x8000 up come back
                        // negative; for example, bytes 0x80 0x00 give -32768.
                        int seq = (short)((data[i++] & 0xFF) << 8 | (data[i++] & 0xFF)) ;
                        int ackSeq = (short)((data[i++] & 0xFF) << 8 | (data[i++] & 0xFF)) ;

                        header = new UdtHeader(type,
                                ackSeq, seq, dataLength, headLength, version, flags);
                    }
                }
            }
            return header;
        }

        /**
         * Always 16 bytes, even if headLength says more, and bytes 3-6 stay zero. For example,
         * version 2, flags 1 and type 0x0a start the array with 0x55 0x21 0x0a.
         */
        public byte[] toBytes() {
            byte[] data = new byte[16];
            int i = 0;

            data[i++] = (byte)(magic & 0xFF);
            data[i] = (byte) (version << 4 & 0xF0);
            data[i++] |=  (byte) (flags & 0xF);
            data[i++] =  (byte) (type & 0xFF);
            i += 4;
            data[i++] = (byte) (headLength & 0xFF);

            // Big-endian, so a dataLength of 300 is written as 00 00 01 2C.
            data[i++] = (byte)(dataLength >> 24);
            data[i++] = (byte)(dataLength >> 16);
            data[i++] = (byte)(dataLength >> 8);
            data[i++] = (byte)(dataLength);

            data[i++] = (byte)(seq >> 8 & 0xFF);
            data[i++] = (byte)(seq & 0xFF);
            data[i++] = (byte)(ackSeq >> 8 & 0xFF);
            data[i++] = (byte)(ackSeq & 0xFF);

            return data;
        }
    }
}
