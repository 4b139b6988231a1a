/*
 * Each public read loads the keystore file again from disk through load, with no caching:
 * getTrustedCertificates gathers its certificates, and getPrivateKeyEntry unlocks one key with the
 * store's password. Every failure, from a missing file to a wrong password, comes out as a
 * ServerException with the cause attached. The two getIaik methods only convert certificates
 * already in hand.
 */
package com.wm.security.keystore;

import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads keystores by alias. A keystore alias NAME is given by the properties
 * watt.security.keystore.NAME.file, .type (the JDK's default type when unset) and .password;
 * keys are read with the store's password.
 */
public class ISKeyStoreAccessorUtil {

	public static final String PREFIX = "watt.security.keystore.";

	/**
	 * The file that the alias names, or null for an unknown alias.
	 */
	static File getKeyStoreFile(String alias) {
		String file = Config.getProperty(PREFIX + alias + ".file");
		// An unset or empty property gives null, which load reports as an unknown alias.
		return Strings.isEmpty(file) ? null : new File(file);
	}

	static KeyStore load(String alias) throws ServerException {
		File file = getKeyStoreFile(alias);
		if (file == null) {
			throw new ServerException("Unknown keystore alias: " + alias);
		}
		// The stream closes even when reading fails; the broad catch wraps a wrong type, a bad
		// password or a corrupt file alike.
		try (InputStream in = new FileInputStream(file)) {
			KeyStore store = KeyStore.getInstance(Config.getProperty(KeyStore.getDefaultType(), PREFIX + alias + ".type"));
			// With no password set, KeyStore.load skips the store's integrity check.
			store.load(in, password(alias));
			return store;
		} catch (Exception e) {
			throw new ServerException("Cannot read keystore " + alias + ": " + e.getMessage(), e);
		}
	}

	private static char[] password(String alias) {
		String password = Config.getProperty(PREFIX + alias + ".password");
		// An empty property gives an empty array, not null.
		return password == null ? null : password.toCharArray();
	}

	public static X509Certificate[] getTrustedCertificates(String truststoreAlias) throws ServerException {
		KeyStore store = load(truststoreAlias);
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		try {
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				Certificate cert = store.getCertificate(e.nextElement());
				// Entries with no certificate, such as secret keys, give null here and are
				// skipped; a private-key entry gives the first certificate of its chain.
				if (cert instanceof X509Certificate) {
					certs.add((X509Certificate) cert);
				}
			}
		} catch (Exception e) {
			throw new ServerException("Cannot read keystore " + truststoreAlias + ": " + e.getMessage(), e);
		}
		// A store holding no certificates gives an empty array.
		return certs.toArray(new X509Certificate[certs.size()]);
	}

	public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keystoreAlias, String keyAlias) throws ServerException {
		KeyStore store = load(keystoreAlias);
		try {
			// The key is unlocked with the store's password, so a key whose own password differs
			// fails here.
			KeyStore.Entry entry = store.getEntry(keyAlias, new KeyStore.PasswordProtection(password(keystoreAlias)));
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				return (KeyStore.PrivateKeyEntry) entry;
			}
		} catch (Exception e) {
			throw new ServerException("Cannot read key " + keyAlias + " of " + keystoreAlias + ": " + e.getMessage(), e);
		}
		// Reached for a missing alias, where getEntry gives null, and for a trusted-certificate or
		// secret-key entry.
		throw new ServerException("No private key " + keyAlias + " in keystore " + keystoreAlias);
	}

	public static X509Certificate[] getIaikCertificates(Certificate[] certs) throws ServerException {
		try {
			X509Certificate[] chain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				// A certificate that is not X.509 fails this cast, and the catch turns it into a
				// ServerException.
				chain[i] = (X509Certificate) certs[i];
			}
			return iaik.utils.Util.convertCertificateChain(chain);
		} catch (Exception e) {
			throw new ServerException("Cannot convert certificates: " + e.getMessage(), e);
		}
	}

	public static X509Certificate getIaikCertificate(X509Certificate cert) throws ServerException {
		// Converted as a chain of one, whose only element is returned.
		return getIaikCertificates(new Certificate[] { cert })[0];
	}
}
