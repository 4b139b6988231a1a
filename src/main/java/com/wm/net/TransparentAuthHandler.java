package com.wm.net;

import java.util.Base64;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Negotiate (SPNEGO) with the running user's Kerberos login, through the JDK's GSS-API: no
 * password is given. The service is HTTP@ the host that asks.
 */
public class TransparentAuthHandler implements AuthenticationHandler {

	static final String SCHEME = "Negotiate";
	private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

	private String host;
	private GSSContext context;

	void setHost(String host) {
		this.host = host;
	}

	public boolean canProcess(String challenge) {
		return NTLMAuthHandler.isScheme(challenge, SCHEME);
	}

	public String getHttpAuth(String challenge) {
		return getHttpAuth(challenge, null);
	}

	/**
	 * The next token of the handshake, or null when there is no Kerberos login to be had or the
	 * server's token is refused.
	 */
	public String getHttpAuth(String challenge, String nextPreferredScheme) {
		if (!canProcess(challenge) || host == null) {
			return null;
		}
		String token = challenge.substring(SCHEME.length()).trim();
		try {
			if (context == null) {
				GSSManager manager = GSSManager.getInstance();
				GSSName service = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
				context = manager.createContext(service, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
				context.requestMutualAuth(true);
			} else if (token.isEmpty() || context.isEstablished()) {
				return null;
			}
			byte[] in = token.isEmpty() ? new byte[0] : Base64.getDecoder().decode(token);
			byte[] out = context.initSecContext(in, 0, in.length);
			return out == null ? null : SCHEME + " " + Base64.getEncoder().encodeToString(out);
		} catch (GSSException | IllegalArgumentException e) {
			tearDown();
			return null;
		}
	}

	public boolean needKeepAlive() {
		return true;
	}

	public void tearDown() {
		if (context != null) {
			try {
				context.dispose();
			} catch (GSSException e) {
				// already gone
			}
			context = null;
		}
	}
}
