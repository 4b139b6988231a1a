/*
 * Stand-in for a part of an outside security library that cannot be had here: only the members
 * that this project calls, written from its callers. The checks are real ones, done through the
 * JDK's java.security.cert: signatures, validity and basic constraints.
 */
package iaik.x509;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class SimpleChainVerifier {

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
	 * Verifies each certificate's validity, extensions and signature by the next one; the last
	 * one is verified with its own key when it is self-signed.
	 */
	public boolean verifyChain(X509Certificate[] chain, boolean reversed) throws CertificateException {
		X509Certificate[] ordered = chain.clone();
		if (reversed) {
			for (int i = 0; i < ordered.length; i++) {
				ordered[i] = chain[chain.length - 1 - i];
			}
		}
		for (int i = 0; i < ordered.length; i++) {
			X509Certificate cert = ordered[i];
			cert.checkValidity();
			checkExtensions(ordered, i);
			X509Certificate issuer = i + 1 < ordered.length ? ordered[i + 1]
					: cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) ? cert : null;
			if (issuer != null) {
				try {
					cert.verify(issuer.getPublicKey());
				} catch (GeneralSecurityException gse) {
					throw new CertificateException("Bad signature on " + cert.getSubjectX500Principal(), gse);
				}
			}
		}
		return true;
	}
}
