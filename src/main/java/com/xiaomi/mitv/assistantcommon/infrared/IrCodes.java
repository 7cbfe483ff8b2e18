package com.xiaomi.mitv.assistantcommon.infrared;

/**
 * The TV remote's infrared codes, as NEC frames on a 38 kHz carrier.
 */
public class IrCodes {
    public static final int FREQUENCY = 38000;
    private static final int ADDRESS = 0x6e;
    private static final int CODE_POWER = 0x05;

    public IrCommand getPowerCommand() {
        return getCommand(CODE_POWER);
    }

    /** The code-11 frame, sent after the power frame for TVs that want the second key. */
    public IrCommand getCommand11() {
        return getCommand(11);
    }

    public IrCommand getCommand(int code) {
        int[] pattern = new int[2 + 32 * 2 + 1];
        int i = 0;
        pattern[i++] = 9000;
        pattern[i++] = 4500;
        int frame = ADDRESS | ((~ADDRESS & 0xff) << 8) | ((code & 0xff) << 16) | ((~code & 0xff) << 24);
        for (int bit = 0; bit < 32; bit++) {
            pattern[i++] = 560;
            pattern[i++] = ((frame >>> bit) & 1) != 0 ? 1690 : 560;
        }
        pattern[i] = 560;
        return new IrCommand(FREQUENCY, pattern);
    }
}
