package com.wm.net;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * The NTLM handshake: a bare "NTLM" challenge is answered with the negotiate message, and the
 * server's challenge message with the authenticate message, on the same kept-alive connection.
 */
public class NTLMAuthHandler implements AuthenticationHandler {

	static final String SCHEME = "NTLM";

	/** Set once the authenticate message is sent: a new bare challenge then refuses it. */
	private boolean answered;

	/**
	 * True when the challenge is of that scheme: the scheme alone or followed by a token.
	 */
	static boolean isScheme(String challenge, String scheme) {
		return challenge != null && challenge.regionMatches(true, 0, scheme, 0, scheme.length())
				&& (challenge.length() == scheme.length() || challenge.charAt(scheme.length()) == ' ');
	}

	public boolean canProcess(String challenge) {
		return isScheme(challenge, SCHEME);
	}

	/**
	 * Without credentials there is nothing to answer with.
	 */
	public String getHttpAuth(String challenge) {
		return null;
	}

	public String getHttpAuth(String challenge, NTLMCredentials credentials) {
		if (credentials == null || !canProcess(challenge)) {
			return null;
		}
		String token = challenge.substring(SCHEME.length()).trim();
		if (token.isEmpty()) {
			return answered ? null : SCHEME + " " + Base64.getEncoder().encodeToString(new Type1Message().toByteArray());
		}
		try {
			Type2Message type2 = new Type2Message(Base64.getDecoder().decode(token));
			Type3Message type3 = new Type3Message(type2, credentials.getPassword(), credentials.getDomain(),
					credentials.getUsername(), credentials.getWorkstation(), type2.getFlags());
			answered = true;
			return SCHEME + " " + Base64.getEncoder().encodeToString(type3.toByteArray());
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public boolean needKeepAlive() {
		return true;
	}

	public void tearDown() {
	}
}
