/*
 * Holds the texts for certificate chain verification failures in facility 9, keyed by the codes
 * 901 to 903 as strings.
 */
package com.wm.security.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of certificate chain verification, keyed by their code numbers turned into strings.
 */
public class CertificateExceptionBundle extends B2BListResourceBundle {

	public int getFacility() { return 9; }

	public static final String CERT_CHAIN_BROKEN = String.valueOf(901);
	public static final String CERT_EXPIRED = String.valueOf(902);
	public static final String CERT_ERROR_IN_CHAIN = String.valueOf(903);

	/**
	 * Each row pairs a key with its text; getMessage fills the {0} in the expired message from its
	 * args.
	 */
	static final Object contents[][] = {
		{ CERT_CHAIN_BROKEN, "The certificate chain is broken: a certificate is not issued by the next one" },
		{ CERT_EXPIRED, "The certificate has expired: {0}" },
		{ CERT_ERROR_IN_CHAIN, "The certificate chain could not be verified" }
	};

	public Object[][] getContents() {
		return contents;
	}
}
