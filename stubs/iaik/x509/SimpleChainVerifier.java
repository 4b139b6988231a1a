/*
 * Stand-in for a part of an outside security library that cannot be had here: only the members
 * that this project calls, written from its callers. It keeps the trusted certificates and does
 * one check, checkExtensions, through the JDK's java.security.cert: critical extensions, and for
 * the certificates above the end entity the CA flag, path length and key usage. Signatures and
 * validity are verified by the subclass's verifyChain.
 */
package iaik.x509;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class SimpleChainVerifier {

	/** Critical extensions that checkExtensions understands. */
	private static final Set<String> KNOWN_CRITICAL = new HashSet<String>(Arrays.asList(
			"2.5.29.15", "2.5.29.17", "2.5.29.19", "2.5.29.32", "2.5.29.37"));

	/**
	 * The trusted certificates, each stored under itself.
	 */
	protected Hashtable signers = new Hashtable();

	@SuppressWarnings("unchecked")
	public void addTrustedCertificate(X509Certificate certificate) {
		signers.put(certificate, certificate);
	}

	/**
	 * Replaces the trusted certificates with the given ones.
	 */
	public void setTrustedCertificates(X509Certificate[] certificates) {
		signers.clear();
		for (X509Certificate certificate : certificates) {
			addTrustedCertificate(certificate);
		}
	}

	public boolean isTrustedCertificate(X509Certificate certificate) {
		return certificate != null && signers.containsKey(certificate);
	}

	/**
	 * Checks the extensions of chain[index], where the chain runs from the end entity (0) up:
	 * every certificate above the end entity must be a CA allowed to sign certificates, with a
	 * path length that covers the CAs below it, and no certificate may carry a critical extension
	 * that is not understood here.
	 */
	protected void checkExtensions(X509Certificate[] chain, int index) throws CertificateException {
		X509Certificate cert = chain[index];
		Set<String> critical = cert.getCriticalExtensionOIDs();
		if (critical != null) {
			for (String oid : critical) {
				if (!KNOWN_CRITICAL.contains(oid)) {
					throw new CertificateException("Unsupported critical extension " + oid + " in "
							+ cert.getSubjectX500Principal());
				}
			}
		}
		if (index == 0) {
			return;
		}
		int pathLength = cert.getBasicConstraints();
		if (pathLength < 0) {
			throw new CertificateException("Not a CA certificate: " + cert.getSubjectX500Principal());
		}
		if (pathLength < index - 1) {
			throw new CertificateException("Path length constraint exceeded: " + cert.getSubjectX500Principal());
		}
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5])) {
			throw new CertificateException("CA key may not sign certificates: " + cert.getSubjectX500Principal());
		}
	}

	public boolean verifyChain(X509Certificate[] chain) throws CertificateException {
		return verifyChain(chain, false);
	}

	/**
	 * Verifies the chain, from the end entity up, or from the root down when reversed; the
	 * subclass does the verifying.
	 */
	public abstract boolean verifyChain(X509Certificate[] chain, boolean reversed) throws CertificateException;
}
