package com.wm.util;

/**
 * Settings of the library. Every setting is a Java system property; the getters that take a
 * default take it first, and give it back when the property is unset or does not parse.
 */
public class Config {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String defaultValue, String key) {
		return System.getProperty(key, defaultValue);
	}

	public static int getIntProperty(int defaultValue, String key) {
		String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	/**
	 * A value that is not above zero also gives the default.
	 */
	public static int getPositiveIntProperty(int defaultValue, String key) {
		int value = getIntProperty(defaultValue, key);
		return value > 0 ? value : defaultValue;
	}

	public static boolean getBooleanProperty(boolean defaultValue, String key) {
		String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}
}
