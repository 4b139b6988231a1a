package com.wm.net;

/**
 * Answers every authentication challenge of the process, once set with
 * HttpURLConnection.setAuthListener.
 */
public interface HttpAuthListener {

	/**
	 * The Authorization value that answers the challenge, or null.
	 */
	String getHttpAuth(String challenge);
}
