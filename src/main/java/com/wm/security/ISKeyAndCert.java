/*
 * TrustDeciderManager holds one, and TrustManager.getKeyAndChain returns it. Neither the
 * constructor nor the getters copy the chain array, so every holder shares it.
 */
package com.wm.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain.
 */
public class ISKeyAndCert {

	private final X509Certificate[] chain;
	private final PrivateKey key;

	public ISKeyAndCert(X509Certificate[] chain, PrivateKey key) {
		this.chain = chain;
		this.key = key;
	}

	public X509Certificate[] getCertificateChain() {
		return chain;
	}

	public PrivateKey getPrivateKey() {
		return key;
	}
}
