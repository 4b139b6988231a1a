package com.wm.util;

import java.io.UnsupportedEncodingException;

/**
 * The encoding used on the network when none is given: watt.server.netEncoding, UTF-8 when
 * unset.
 */
public class EncUtil {

	public static String getNetEncoding() {
		return Config.getProperty("UTF-8", "watt.server.netEncoding");
	}

	public static byte[] getNetBytes(String s) throws UnsupportedEncodingException {
		return s.getBytes(getNetEncoding());
	}
}
