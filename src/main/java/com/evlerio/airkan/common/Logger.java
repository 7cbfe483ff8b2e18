/*
 * Static wrapper over Android's Log that filters by one shared level. Each method forwards only
 * when that level reaches its threshold: 1 for error, 2 warn, 3 info, 4 debug and 5 verbose. The
 * one-letter forms delegate to the long forms, so both obey the same level.
 */
package com.evlerio.airkan.common;

import android.util.Log;

public final class Logger {
	/**
	 * The default of 2 lets only error and warn through; info needs at least 3 and debug at least
	 * 4.
	 */
	private static int level = 2;
	private static boolean debugEnabled = true;

	/**
	 * There is no range check: 0 or below silences every method, and 5 or above lets every method
	 * log.
	 */
	public static void setLevel(int level) {
		Logger.level = level;
	}

	public static void error(String tag, String msg) {
		if (level >= 1)
			Log.e(tag, msg);
	}

	public static void errorThrown(String tag, String msg, Throwable e) {
		if (level >= 1)
			Log.e(tag, msg, e);
	}

	public static void warn(String tag, String msg) {
		if (level >= 2)
			Log.w(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (level >= 3)
			Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (level >= 4)
			Log.d(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		if (level >= 5)
			Log.v(tag, msg);
	}

	// short forms the callers also use
	public static void e(String tag, String msg) {
		error(tag, msg);
	}

	public static void w(String tag, String msg) {
		warn(tag, msg);
	}

	public static void i(String tag, String msg) {
		info(tag, msg);
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}
}
