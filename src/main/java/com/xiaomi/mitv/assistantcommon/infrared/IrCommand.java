package com.xiaomi.mitv.assistantcommon.infrared;

/**
 * One infrared frame: the carrier frequency and the on/off pattern in microseconds.
 */
public class IrCommand {
    public final int frequency;
    public final int[] pattern;

    public IrCommand(int frequency, int[] pattern) {
        this.frequency = frequency;
        this.pattern = pattern;
    }
}
