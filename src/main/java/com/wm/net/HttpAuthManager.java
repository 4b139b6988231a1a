package com.wm.net;

/**
 * Maps a challenge's scheme to a new handler for each handshake: NTLM to NTLMAuthHandler and
 * Negotiate to TransparentAuthHandler.
 */
public class HttpAuthManager {

	public static boolean hasAuthHandler(String challenge) {
		return NTLMAuthHandler.isScheme(challenge, NTLMAuthHandler.SCHEME)
				|| NTLMAuthHandler.isScheme(challenge, TransparentAuthHandler.SCHEME);
	}

	public static AuthenticationHandler getAuthHandler(String challenge) {
		if (NTLMAuthHandler.isScheme(challenge, NTLMAuthHandler.SCHEME)) {
			return new NTLMAuthHandler();
		}
		if (NTLMAuthHandler.isScheme(challenge, TransparentAuthHandler.SCHEME)) {
			return new TransparentAuthHandler();
		}
		return null;
	}
}
