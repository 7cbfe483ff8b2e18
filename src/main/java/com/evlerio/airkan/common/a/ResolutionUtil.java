/*
 * Maps a byte resolution code to the Resolution enum.
 */
package com.evlerio.airkan.common.a;

public class ResolutionUtil {
    public enum Resolution {
        STANDARD_DEFINITION,
        HIGH_DEFINITION,
        SUPER_HIGH_DEFINITION,
        AUTO_SELECT
    }

    /**
     * Codes 1 to 3 map to the first three values in order, and 4 maps to AUTO_SELECT. Any other
     * code, such as 0 or 5, also yields AUTO_SELECT.
     */
    public static Resolution fromCode(byte code) {
        if (1 == code) {
            return Resolution.STANDARD_DEFINITION;
        } else if (2 == code) {
            return Resolution.HIGH_DEFINITION;
        } else if (3 == code) {
            return Resolution.SUPER_HIGH_DEFINITION;
        } else if (4 == code) {
            return Resolution.AUTO_SELECT;
        }

        return Resolution.AUTO_SELECT;
    }
}
