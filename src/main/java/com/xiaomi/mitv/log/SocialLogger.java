/*
 * Static logging helpers that write to Android's log under one tag. Each message is prefixed with
 * the current thread id and the simple class and method name taken from a stack frame above the
 * formatter. Only verbose output is gated by DEBUG_ENABLED, which is read once when the class
 * loads; debug, warn and error always log.
 */
package com.xiaomi.mitv.log;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class SocialLogger {
    /**
     * TAG is public and not final, but DEBUG_ENABLED reads it only at class load, so changing TAG
     * later does not change that check.
     */
    public static String TAG = "SocialLog";

    /*
     * To turn on verbose log for social client, execute:
     * "adb shell setprop log.tag.SocialLog VERBOSE"
     */
    public static boolean DEBUG_ENABLED = Log.isLoggable(TAG, Log.VERBOSE);

    public static void verbose(String format, Object... args) {
        if (DEBUG_ENABLED) {
            Log.v(TAG, formatMessage(format, args));
        }
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, formatMessage(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, formatMessage(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, formatMessage(format, args));
    }

    private static String formatMessage(String format, Object... args) {
        if (args != null) {
            try {
                // When the format and args don't match, the raw format gets the args appended
                // instead of throwing; for example, "x=%d" with "a" becomes "x=%d[a]".
                format = String.format(Locale.US, format, args);
            } catch (Exception e) {
                format = format + Arrays.toString(args);
            }
        }

        // Give some context
        StackTraceElement stack[] = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";

        // skip the call stack before this method
        try {
            // Index 0 is formatMessage itself and index 1 is the public logging method, so when
            // callers log directly, index 2 is the caller's frame.
            for (int i = 2; i < stack.length; ++i) {
                if (!stack[i].getClass().equals(SocialLogger.class)) {
                    String className = stack[i].getClassName();
                    // Keeps the text after the last dot and then after the last dollar sign, so
                    // "a.b.Outer$Inner" becomes "Inner".
                    className = className.substring(className.lastIndexOf('.') + 1);
                    className = className.substring(className.lastIndexOf('$') + 1);
                    caller = className + "." + stack[i].getMethodName();
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return String.format(Locale.US, "[%d] [%s] %s", Thread.currentThread().getId(), caller, format);
    }
}
