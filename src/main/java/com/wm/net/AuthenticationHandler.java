package com.wm.net;

/**
 * Answers the authentication challenges of one scheme, for one handshake.
 */
public interface AuthenticationHandler {

	/**
	 * True when the challenge is of this handler's scheme.
	 */
	boolean canProcess(String challenge);

	/**
	 * The Authorization value that answers the challenge, or null.
	 */
	String getHttpAuth(String challenge);

	/**
	 * True when the handshake must stay on one kept-alive connection.
	 */
	boolean needKeepAlive();

	/**
	 * Ends the handshake.
	 */
	void tearDown();
}
