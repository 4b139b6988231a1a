package com.wm.util;

import java.util.HashMap;

/**
 * A string-keyed map of settings that is handed around as a context.
 */
public class Values extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * The value as a string; a value that is not a string gives its string form.
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * True for Boolean.TRUE or the string "true".
	 */
	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return value != null && "true".equalsIgnoreCase(value.toString());
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * A number, or a string that holds one; anything else gives the default.
	 */
	public int getInt(String key, int defaultValue) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException nfe) {
				// not a number
			}
		}
		return defaultValue;
	}
}
