package com.wm.security;

/**
 * Makes the trust deciders of TLS connections and holds the key and chain they present.
 */
public interface TrustDeciderManager {

	Object createTrustDecider();

	void setKeyAndCert(ISKeyAndCert kac);

	ISKeyAndCert getKeyAndCert();
}
