package com.wm.util;

import java.util.Arrays;

/**
 * A plain logger: writes the message id, facility and arguments to standard error when the
 * level in watt.debug.level (see Debug2) lets the message through.
 */
public class JournalLogger {

	static final int CRITICAL = 0;
	static final int ERROR = 1;
	static final int WARNING = 2;
	static final int DEBUG = 4;

	/**
	 * Debug messages show only above the warning level, whatever their own level.
	 */
	public static boolean isLogEnabledDebugPlus(int level, int msgId, int facility) {
		return Math.max(level, WARNING + 1) <= Debug2.getLevel();
	}

	public static void logDebugPlus(int level, int msgId, int facility, Object... args) {
		log(Math.max(level, WARNING + 1), "DEBUG", msgId, facility, args);
	}

	/**
	 * A debug message with its text and no level.
	 */
	public static void logDebugPlus(int msgId, int facility, String message) {
		log(DEBUG, "DEBUG", msgId, facility, message);
	}

	public static void logDebug(int msgId, int facility, String message) {
		log(DEBUG, "DEBUG", msgId, facility, message);
	}

	public static void logError(int msgId, int facility, Object... args) {
		log(ERROR, "ERROR", msgId, facility, args);
	}

	public static void logWarning(int msgId, int facility, Object... args) {
		log(WARNING, "WARNING", msgId, facility, args);
	}

	public static void logCritical(int msgId, int facility, Object arg) {
		log(CRITICAL, "CRITICAL", msgId, facility, arg);
	}

	private static void log(int level, String kind, int msgId, int facility, Object... args) {
		if (level <= Debug2.getLevel()) {
			System.err.println("[" + facility + "." + msgId + "] " + kind + " " + Arrays.deepToString(args));
		}
	}
}
