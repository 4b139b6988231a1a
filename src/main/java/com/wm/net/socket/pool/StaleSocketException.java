package com.wm.net.socket.pool;

import java.io.IOException;

/**
 * A pooled socket that the server had closed: the request may be sent again on a new one.
 */
public class StaleSocketException extends IOException {

	private static final long serialVersionUID = 1L;

	public StaleSocketException() {
		super("stale pooled socket: the server closed the connection without a response");
	}
}
