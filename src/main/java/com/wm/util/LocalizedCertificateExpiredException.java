package com.wm.util;

import java.security.cert.CertificateExpiredException;

/**
 * An expired certificate, with the bundle's text for the key and the args as its message.
 */
public class LocalizedCertificateExpiredException extends CertificateExpiredException {

	private static final long serialVersionUID = 1L;

	public LocalizedCertificateExpiredException(Class<?> bundle, String key, String source, Object... args) {
		super(B2BListResourceBundle.getMessage(bundle, key, args));
	}
}
