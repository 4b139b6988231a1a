/*
 * Stand-in for a part of an outside security library that cannot be had here: only the member
 * that this project calls, written from its callers. It hands on to the JDK's
 * java.security.cert.
 */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Util {

	/**
	 * Parses each certificate of the chain again from its encoding, giving certificates of the
	 * installed X.509 provider in the same order.
	 */
	public static X509Certificate[] convertCertificateChain(X509Certificate[] chain) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate[] converted = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			converted[i] = (X509Certificate) factory.generateCertificate(
					new ByteArrayInputStream(chain[i].getEncoded()));
		}
		return converted;
	}
}
