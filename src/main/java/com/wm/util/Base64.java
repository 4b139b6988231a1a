package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Base64 {

	/**
	 * Encodes the string's ISO-8859-1 bytes. With lineBreaks the output is cut into lines of 76
	 * characters.
	 */
	public static String encode(String s, boolean lineBreaks) {
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		if (lineBreaks) {
			return java.util.Base64.getMimeEncoder().encodeToString(bytes);
		}
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static String encodeUTF8(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
