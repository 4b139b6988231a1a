package com.wm.util;

/**
 * Debug output to standard error, let through up to the level in watt.debug.level.
 */
public class Debug2 {

	public static final String LEVEL_PROP = "watt.debug.level";

	/**
	 * The configured level: 0 shows only critical messages, 1 adds errors, 2 warnings, and
	 * higher levels the debug messages of that level and below.
	 */
	public static int getLevel() {
		return Config.getIntProperty(1, LEVEL_PROP);
	}

	public static void log(int level, String message) {
		if (level <= getLevel()) {
			System.err.println(message);
		}
	}
}
