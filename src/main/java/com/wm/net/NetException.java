package com.wm.net;

import com.wm.util.B2BListResourceBundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * A network failure whose message is its bundle's text for its key, filled with its arguments.
 */
public class NetException extends IOException {

	private static final long serialVersionUID = 1L;

	protected Class<?> bundle;
	protected String key;
	protected Object[] args;
	/**
	 * The body of the response that the failure came with, if any.
	 */
	protected transient InputStream in;

	public NetException(Class<?> bundle, String key, String source, Object... args) {
		this.bundle = bundle;
		this.key = key;
		this.args = args;
	}

	public NetException(Class<?> bundle, String key, String source, String msg, InputStream in) {
		this(bundle, key, source, new Object[] { msg });
		this.in = in;
	}

	@Override
	public String getMessage() {
		return B2BListResourceBundle.getMessage(bundle, key, args);
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}
}
