/*
 * Keeps two key IDs in one static table shared across the process, addressed by 1-based slot, so
 * setKeyId stores a key in a slot and indexOfKeyId finds the slot that holds a key.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;

public class KeyIndexTable {

    private static String keyIdListTag = "SendKeyIDList";
	private static int []keyIds = new int[2];

    // index is 1-based
    public static boolean setKeyId(byte index, int keyId) {
        if (index > 2 || index <= 0) {
            Logger.debug(keyIdListTag, "index out of range.");
            return false;
        }

        // Slot 2 maps to array element 1, so setKeyId(2, 7) followed by indexOfKeyId(7) returns 2.
        keyIds[index - 1] = keyId;
        return true;
    }

    // returns the 1-based index of keyId, or -1 if absent
    public static byte indexOfKeyId(int keyId) {
        byte index;
        // The first match wins, and a slot that was never set holds 0.
        for (index = 0; index < 2; index++) {
            if (keyIds[index] == keyId)
                return (byte) (index + 1);
        }

        return -1;
    }
}
