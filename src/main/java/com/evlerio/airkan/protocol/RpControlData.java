/*
 * Packs three ints as twelve big-endian bytes into the inherited data field, param1 first.
 */
package com.evlerio.airkan.protocol;

import android.util.Log;

public class RpControlData extends Packet {

    private int param1;
    private int param2;
    private int param3;

    public RpControlData() {

    }

    /**
     * This constructor encodes at once; the no-argument one leaves data unset until encode is
     * called, which then writes twelve zero bytes.
     */
    public RpControlData(int param1, int param2, int param3) {
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        encode();
    }

    public void encode() {
        byte[] p1b = ByteUtil.intToBytes(param1);
        byte[] p2b = ByteUtil.intToBytes(param2);
        byte[] p3b = ByteUtil.intToBytes(param3);
        data = ByteArrays.concat(p1b, p2b, p3b);
        Log.i("RPControlData", "Make RP control data success.");
    }
}
