/*
 * Message patterns for the HTTP client and its proxies, read by key through NetException, which
 * keeps the bundle, key and arguments and formats them only when its message is asked for. The
 * keys run from 6401 to 6409.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the HTTP client and its proxies, keyed by their code numbers turned into strings.
 */
public class NetExceptionBundle extends B2BListResourceBundle {

	public int getFacility() { return 64; }

	public static final String PROXY_AUTH_PASSWORD_MISSING = String.valueOf(6401);
	public static final String PROXY_DISABLED = String.valueOf(6402);
	public static final String PROXY_INVALID = String.valueOf(6403);
	public static final String CONNECTION_CLOSED = String.valueOf(6404);
	public static final String SERVER_ERROR = String.valueOf(6405);
	public static final String MAX_REDIRECTS = String.valueOf(6406);
	public static final String AUTH_REQUIRED = String.valueOf(6407);
	public static final String PROXY_AUTH_REQUIRED = String.valueOf(6408);
	public static final String CANNOT_WRITE = String.valueOf(6409);

	/**
	 * {0} takes the first argument; NetException's constructor with a message and a stream passes
	 * that message as the only argument. CONNECTION_CLOSED and CANNOT_WRITE take none.
	 */
	static final Object contents[][] = {
		{ PROXY_AUTH_PASSWORD_MISSING, "A proxy user is configured but the proxy password is missing" },
		{ PROXY_DISABLED, "Proxy alias \"{0}\" is disabled" },
		{ PROXY_INVALID, "Proxy alias \"{0}\" is unknown or does not serve this protocol" },
		{ CONNECTION_CLOSED, "The connection was closed before a response was received" },
		{ SERVER_ERROR, "Server error: {0}" },
		{ MAX_REDIRECTS, "More than the allowed {0} redirects" },
		{ AUTH_REQUIRED, "Authentication required: {0}" },
		{ PROXY_AUTH_REQUIRED, "Proxy authentication required: {0}" },
		{ CANNOT_WRITE, "Cannot write the request after the connection is made" }
	};

	public Object[][] getContents() {
		return contents;
	}
}
