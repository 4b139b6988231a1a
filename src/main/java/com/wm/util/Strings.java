/*
 * Null-tolerant emptiness test and in-order concatenation of string pieces.
 */
package com.wm.util;

public class Strings {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String cat(String... pieces) {
		StringBuilder sb = new StringBuilder();
		for (String piece : pieces) {
			sb.append(piece);
		}
		return sb.toString();
	}
}
