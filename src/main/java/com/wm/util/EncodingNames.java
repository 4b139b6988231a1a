package com.wm.util;

import java.nio.charset.Charset;

public class EncodingNames {

	/**
	 * Java's name for an IANA or Java encoding name. Null stays null, and a name Java does not
	 * know is given back as it is.
	 */
	public static String getJavaName(String name) {
		if (name == null) {
			return null;
		}
		try {
			return Charset.forName(name.trim()).name();
		} catch (IllegalArgumentException iae) {
			return name;
		}
	}
}
