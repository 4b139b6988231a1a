package com.wm.security;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the process's TrustDeciderManager, and makes the TLS contexts of outgoing connections
 * from the trust deciders it creates.
 */
public class TrustManager {

	private static final TrustDeciderManager manager = new wmTrustDeciderManager();

	public static TrustDeciderManager getTrustDeciderManager() {
		return manager;
	}

	/**
	 * The key and chain that the manager holds, or null.
	 */
	public static ISKeyAndCert getKeyAndChain() {
		return manager.getKeyAndCert();
	}

	/**
	 * A TLS context whose trust and key managers hand on to a new, initialized wmTrustDecider:
	 * the server is trusted when isTrustedPeer says so, and the client certificate is the one
	 * getCertificate chooses.
	 */
	public static SSLContext getSSLContext() throws GeneralSecurityException {
		final wmTrustDecider decider = (wmTrustDecider) manager.createTrustDecider();
		decider.init();
		X509TrustManager trust = new X509TrustManager() {
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (!decider.isTrustedPeer(chain)) {
					throw new CertificateException("The server's certificate chain is not trusted");
				}
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				checkServerTrusted(chain, authType);
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		X509KeyManager keys = new X509KeyManager() {
			private X509Certificate[] chosen;

			public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
				// getIssuerDN() gives the provider's own Principal type, which does not equal an
				// X500Principal: the issuers that sign our chain are given in that type
				Principal[] cas = issuers == null ? new Principal[0] : Arrays.copyOf(issuers, issuers.length, Principal[].class);
				X509Certificate[] ours = decider._credentials == null ? null : decider._credentials.getCertificateChain();
				for (int i = 0; ours != null && i < cas.length; i++) {
					for (X509Certificate cert : ours) {
						if (cert.getIssuerX500Principal().equals(cas[i])) {
							cas[i] = cert.getIssuerDN();
						}
					}
				}
				chosen = decider.getCertificate(null, cas, null);
				return chosen == null ? null : "client";
			}

			public X509Certificate[] getCertificateChain(String alias) {
				return chosen;
			}

			public PrivateKey getPrivateKey(String alias) {
				return decider.getPrivateKey();
			}

			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return null;
			}

			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return null;
			}

			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return null;
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(new KeyManager[] { keys }, new javax.net.ssl.TrustManager[] { trust }, null);
		return context;
	}
}
