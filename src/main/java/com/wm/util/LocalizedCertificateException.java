package com.wm.util;

import java.security.cert.CertificateException;

/**
 * A certificate failure whose message is the bundle's text for the key, with the args.
 */
public class LocalizedCertificateException extends CertificateException {

	private static final long serialVersionUID = 1L;

	public LocalizedCertificateException(Class<?> bundle, String key, String source, Object... args) {
		super(B2BListResourceBundle.getMessage(bundle, key, args));
	}
}
