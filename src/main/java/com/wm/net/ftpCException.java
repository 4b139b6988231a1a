package com.wm.net;

import com.wm.util.B2BListResourceBundle;

/**
 * An FTP failure whose message is its bundle's text for its key, filled with its arguments.
 */
public class ftpCException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Info info;

	public ftpCException(Class<?> bundle, String key, String source, Object... args) {
		super(B2BListResourceBundle.getMessage(bundle, key, args));
		info = new Info(key);
	}

	public Info getInfo() {
		return info;
	}

	public static class Info implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final String bundleKey;

		Info(String bundleKey) {
			this.bundleKey = bundleKey;
		}

		public String getBundleKey() {
			return bundleKey;
		}
	}
}
