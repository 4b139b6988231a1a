package com.wm.security.cert;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISTruststoreListenerIf;
import com.wm.security.resources.CertificateExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedCertificateException;
import com.wm.util.LocalizedCertificateExpiredException;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import iaik.x509.SimpleChainVerifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class wmChainVerifier extends SimpleChainVerifier implements Cloneable
{
	// Config Property Constants
	static final String ALLOW_EXPIRED_CHAINS_PROP = "watt.security.ssl.ignoreExpiredChains";
	
	static final String ENFORCE_EXTENSIONS_CHECKS_PROP_OLD = "wm.security.cert.wmChainVerifier.enforExtensionsChecks";
	static final String ENFORCE_EXTENSIONS_CHECKS_PROP = "watt.security.cert.wmChainVerifier.enforceExtensionsChecks";
	static final String TRUST_BY_DEFAULT_PROP = "watt.security.cert.wmChainVerifier.trustByDefault";

	// Constant in case verification needs to be done with a particular provider
	// object rather than the preferred one.
	static final String VERIFY_PROVIDER_PROP = "watt.security.cert.wmChainVerifier.verifyProvider";

	// Default Values
	static final boolean ALLOW_EXPIRED_CHAINS_DEFAULT = false;

	static final boolean ENFORCE_EXTENSION_CHECKS_DEFAULT = false;
	static final boolean CHECK_ENTIRE_CHAIN_DEFAULT = false;
	static final boolean TRUST_BY_DEFAULT_DEFAULT = true;

	// Static Members
	static DefaultWmChainVerifier Default = new DefaultWmChainVerifier();

	static String verifyProvider = null;
	static String verifyProvider_sha256 = null;
	static
	{
		verifyProvider = System.getProperty(VERIFY_PROVIDER_PROP);
		if(Strings.isEmpty(verifyProvider))
		{
			Provider[] providers = Security.getProviders();
			for(Provider provider:providers)
			{
				String providerName = provider.getName().toLowerCase();
				if(providerName.contains("sunrsasign") || providerName.contains("ibmjce"))
				{
					verifyProvider_sha256 = provider.getName();
					break;
				}
			}
		}
	}
	public static wmChainVerifier getDefault()
	{
		return Default;
	}

	/**
	 * The trusted certificates have changed in the server's truststore, and the
	 * trust verifier must be updated.
	 * 
	 * @param trustStoreAlias
	 * @throws ServerException
	 */
	public static void outboundTruststoreChanged(String trustStoreAlias)
			throws ServerException
	{
		Default.reloadDefaultAuthorities(trustStoreAlias);
	}

	// Local Members
	protected Hashtable _trustedDNs;
	protected boolean _allowExpiredChains;
	protected boolean _enforceExtensionChecks;
	protected boolean _trustByDefault;

	/**
	 * default constructor
	 */
	public wmChainVerifier()
	{
		updateFromProperties();
		_trustedDNs = new Hashtable();
	}

	public void updateFromProperties()
	{
		// Initialize local variables
		_allowExpiredChains = (Config.getProperty(ALLOW_EXPIRED_CHAINS_PROP) == null) ? ALLOW_EXPIRED_CHAINS_DEFAULT
				: Boolean.getBoolean(ALLOW_EXPIRED_CHAINS_PROP);

		_enforceExtensionChecks = (Config.getProperty(ENFORCE_EXTENSIONS_CHECKS_PROP_OLD) == null) ? ENFORCE_EXTENSION_CHECKS_DEFAULT
				: Boolean.getBoolean(ENFORCE_EXTENSIONS_CHECKS_PROP_OLD);
		if (!_enforceExtensionChecks)
		{
			_enforceExtensionChecks = (Config
					.getProperty(ENFORCE_EXTENSIONS_CHECKS_PROP) == null) ? ENFORCE_EXTENSION_CHECKS_DEFAULT
					: Boolean.getBoolean(ENFORCE_EXTENSIONS_CHECKS_PROP);
		}
		_trustByDefault = (Config.getProperty(TRUST_BY_DEFAULT_PROP) == null) ? TRUST_BY_DEFAULT_DEFAULT
				: Boolean.getBoolean(TRUST_BY_DEFAULT_PROP);
	}

	public boolean ignoreExpiredChains()
	{
		return _allowExpiredChains;
	}

	public boolean enforceExtensionChecking()
	{
		return _enforceExtensionChecks;
	}

	public boolean trustByDefault()
	{
		return _trustByDefault;
	}

	public void allowExpiredChains(boolean allow)
	{
		_allowExpiredChains = allow;
	}

	public void setExtensionChecking(boolean enforce)
	{
		_enforceExtensionChecks = enforce;
	}

	public void setTrustByDefault(boolean trust)
	{
		_trustByDefault = trust;
	}

	protected void checkExtensions(X509Certificate[] chain, int index)
			throws CertificateException
	{
		// extension check failures only count if enforcement is enabled
		try
		{
			super.checkExtensions(chain, index);
		}
		catch (CertificateException ce)
		{
			if (_enforceExtensionChecks)
			{
				JournalLogger.logDebugPlus(
						2,
						7,
						9,
						chain[index].getSubjectDN().toString());
				throw ce;
			}
		}
	}

	public boolean verifyChain(X509Certificate[] chain, boolean reversed)
			throws CertificateException
	{
		// If the certificates arrived in the wrong order, reverse them
		int len = chain.length;
		if (reversed)
		{
			X509Certificate[] tempChain = new X509Certificate[len];
			for (int i = 0; i < len; i++)
			{
				tempChain[i] = chain[len - i - 1];
			}
			// Operate on the tempChain from now
			chain = tempChain;
		}

		X509Certificate[] tempChain = chain;
		boolean retriedOnce = false;
		try
		{
			for (int i = 0; i < len; i++)
			{
				if (i > 0)
				{
					// Confirm issuer link; if it is broken, try once to
					// rebuild the chain, otherwise throw an exception
					if (!tempChain[i].getSubjectDN().equals(
							tempChain[i - 1].getIssuerDN()))
					{
						if (!retriedOnce)
						{
							tempChain = buildProperChain(tempChain);
							len = tempChain.length;
							retriedOnce = true;
							// resume at index 1 so that the rebuilt link is checked
							i = 0;
							continue;
						}else
						{
							throw new LocalizedCertificateException(CertificateExceptionBundle.class,
										CertificateExceptionBundle.CERT_CHAIN_BROKEN,
										"");
						}						
					}
					// 'tempChain[i-1]' is not valid if the signature is not made
					// by the 'tempChain[i]' cert
					verifyCert(tempChain[i-1], tempChain[i].getPublicKey());
				}

				// Confirm self-signed cert
				if (tempChain[i].getSubjectDN().equals(
						tempChain[i].getIssuerDN()))
				{
					verifyCert(tempChain[i], tempChain[i].getPublicKey());
				}

				// Check extension constraints
				checkExtensions(tempChain, i);

				// Check if the certificate time constraints
				// are satisfied
				try
				{
					tempChain[i].checkValidity();
				}
				catch (CertificateExpiredException ce)
				{
					// Throw exception only if we should not ignore
					// expired certificate chains
					if (!_allowExpiredChains)
					{
						JournalLogger.logDebugPlus(2, 8, 9,
								chain[i].getSubjectDN().toString());
						if (ce.getMessage() != null)
							throw ce;
						throw new LocalizedCertificateExpiredException(
								CertificateExceptionBundle.class,
								CertificateExceptionBundle.CERT_EXPIRED, "",
								chain[i].getSubjectDN().toString());
					}
				}
			}
		}
		catch (CertificateException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Create an exception that has no detail so that
			// end user sees only this one
			throw new LocalizedCertificateException(
					CertificateExceptionBundle.class,
					CertificateExceptionBundle.CERT_ERROR_IN_CHAIN, "");
		}

		return true;
	}

	private X509Certificate[] buildProperChain(X509Certificate[] tempChain)
	{
		// Build a proper certificate chain: from the leaf up, each cert is
		// followed by its issuer as far as the links go
		Vector certs = new Vector();
		X509Certificate cert = tempChain[0];
		certs.add(cert);
		boolean[] used = new boolean[tempChain.length];
		for (int j = 0; j < tempChain.length; j++)
		{
			// find out the cert whose subject DN matches with the issuer DN,
			// then look again from the start for its own issuer
			if (j > 0 && !used[j] && tempChain[j].getSubjectDN().equals(cert.getIssuerDN()))
			{
				cert = tempChain[j];
				certs.add(cert);
				used[j] = true;
				j = 0;
			}
		}
		// The certs that the leaf's chain does not reach come last, so the
		// next link check finds the chain broken
		for (int j = 1; j < tempChain.length; j++)
		{
			if (!used[j])
			{
				certs.add(tempChain[j]);
			}
		}
		X509Certificate[] chain = new X509Certificate[certs.size()];
		chain = (X509Certificate[]) certs.toArray(chain);
		return chain;
	}

	/*
	 * This method is inherited from chain verifier and additionally we need to
	 * put the SubjectDN and cert objects in the hashtable for the
	 * isSignerTrusted() method
	 * 
	 * @param certificate
	 */
	public void addTrustedCertificate(X509Certificate certificate)
	{
		// Convert the certificate into an IAIK certificate before adding it
		try
		{
			certificate = ISKeyStoreAccessorUtil.getIaikCertificate(certificate);
		}
		catch (ServerException se)
		{
			JournalLogger.logCritical(17, 6, se);

		}
		super.addTrustedCertificate(certificate);

		Vector v = (Vector) _trustedDNs.get(certificate.getSubjectDN());
		if (v == null)
		{
			v = new Vector();
			_trustedDNs.put(certificate.getSubjectDN(), v);
		}
		if (!v.contains(certificate))
		{
			v.addElement(certificate);
		}
	}

	public boolean isTrustedChain(X509Certificate[] chain)
			throws CertificateException
	{
		return isTrustedChain(chain, false);
	}

	public boolean isTrustedChain(X509Certificate[] chain, boolean reversed)
			throws CertificateException
	{
		try
		{
			chain = this.preProcessChain(chain);
		}
		catch (ServerException e)
		{
			// fall back to the chain as given
		}

		if (signers == null || signers.size() == 0)
			return trustByDefault();

		// If the certificates arrived in the wrong order, reverse them
		int len = chain.length;
		if (reversed)
		{
			X509Certificate[] tempChain = new X509Certificate[len];
			for (int i = 0; i < len; i++)
			{
				tempChain[i] = chain[len - i - 1];
			}
			// Operate on the chain from now
			chain = tempChain;
		}

		// Look at all members of the chain individually to
		// determine if any are trusted
		int i;
		for (i = 0; i < len; i++)
		{
			if (isTrustedCertificate(chain[i]))
				return true;
		}

		// Now check the signer of the last cert
		return isSignerTrusted(chain[i - 1]);
	}

	/*
	 * This method can be used to find if a certificate will be accepted or not.
	 * Use this method if the chain might not be there in the request.
	 */
	public boolean isSignerTrusted(X509Certificate certificate)
	{
		if (certificate == null)
			return false;

		// Convert the certificate into an IAIK certificate before
		// verifying it
		try
		{
			certificate = this.preProcessCertificate(certificate);
		}
		catch (ServerException e)
		{
			// fall back to use the certificate as is
		}

		// expected to be X509Certificate objects
		Vector v = (Vector) _trustedDNs.get(certificate.getIssuerDN());
		if (v != null && !v.isEmpty())
		{
			int len = v.size();
			for (int i = 0; i < len; i++)
			{
				try
				{
					// The certificate is trusted if this authority's
					// key verifies its signature
					X509Certificate authority = (X509Certificate) v
							.elementAt(i);
					verifyCert(certificate, authority.getPublicKey());
					return true;
				}
				catch (CertificateException ce)
				{
					// try the next cert
				}
				catch (SignatureException se1)
				{
					// try the next cert
				}
				catch (NoSuchProviderException nspe)
				{
					// try the next cert
				}
				catch (InvalidKeyException ike)
				{
					// try the next cert
				}
				catch (NoSuchAlgorithmException nsae)
				{
					// try the next cert
				}
			} // for
		}
		// DN does not exist or signature mismatch
		return false;
	}

	/**
	 * Returns a shallow clone of the wmChainVerifier.
	 * 
	 * @return
	 */
	public Object clone()
	{
		wmChainVerifier newObj = new wmChainVerifier();
		newObj.signers = (Hashtable) this.signers.clone();
		newObj._trustedDNs = (Hashtable) this._trustedDNs.clone();
		newObj._allowExpiredChains = this._allowExpiredChains;
		newObj._enforceExtensionChecks = this._enforceExtensionChecks;
		newObj._trustByDefault = this._trustByDefault;

		return newObj;
	}

	public X509Certificate[] preProcessChain(X509Certificate[] certs)
			throws ServerException
	{
		// Convert each certificate into an IAIK certificate
		X509Certificate[] chain = new X509Certificate[certs.length];
		for (int i = 0; i < chain.length; i++)
		{
			chain[i] = ISKeyStoreAccessorUtil.getIaikCertificate(certs[i]);
		}
		return chain;
	}

	private X509Certificate preProcessCertificate(X509Certificate cert) throws ServerException
	{
		// Certificates need to be converted into IAIK versions in order for us
		// to use them.
		return ISKeyStoreAccessorUtil.getIaikCertificate(cert);
	}

	private void verifyCert(X509Certificate cert, PublicKey publicKey) throws
			CertificateException, NoSuchAlgorithmException, InvalidKeyException,
				NoSuchProviderException, SignatureException
	{
		if (!Strings.isEmpty(verifyProvider))
		{
			cert.verify(publicKey, verifyProvider);
			return;
		}

		// If IBMJCE or SUN provider is present then use it to verify certs with "SHA256withRSA" algorithm signature
		String sigAlgorithm = cert.getSigAlgName().toLowerCase();
		if(!Strings.isEmpty(verifyProvider_sha256) && sigAlgorithm.contains("sha256") && sigAlgorithm.contains("rsa"))
		{
			cert.verify(publicKey, verifyProvider_sha256);
		}
		else
		{
			cert.verify(publicKey);
		}		
	}

	/**
	 * Singleton version.
	 * 
	 * If the application's default truststore is specified, then it listens
	 * for refreshes of that truststore.
	 * 
	 */
	static final class DefaultWmChainVerifier extends wmChainVerifier implements
			ISTruststoreListenerIf
	{
		private final static String TRUST_STORE_ALIAS_PROP = "watt.security.trustStoreAlias";

		// Member Variable
		private static String defaultTruststoreAlias = null;

		private DefaultWmChainVerifier()
		{
			String truststore = Config.getProperty(TRUST_STORE_ALIAS_PROP);
			try
			{
				if (!(null == truststore || 0 == truststore.length()))
				{
					defaultTruststoreAlias = truststore;
					// Get notified when the truststore is refreshed
					ISKeyStoreManager.getInstance().registerTruststoreListener(
							this, defaultTruststoreAlias);
				}

				loadDefaultAuthorities();
			}
			catch (ServerException se)
			{
				se.printStackTrace();
				JournalLogger.logCritical(18,
						6, se.getMessage());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		public void trustStoreRefreshed(String trustStoreAlias)
				throws ServerException
		{
			loadDefaultAuthorities();
		}

		private void reloadDefaultAuthorities(String truststore)
				throws ServerException
		{
			if (truststore == null)
				return;

			if (truststore.equals(defaultTruststoreAlias))
				return;

			// removing the handler for previous default truststore
			ISKeyStoreManager.getInstance().unregisterTruststoreListener(
					Default, defaultTruststoreAlias);

			// set new trustStore alias...
			defaultTruststoreAlias = truststore;

			// ... and load
			loadDefaultAuthorities();

			// register with the manager
			ISKeyStoreManager.getInstance().registerTruststoreListener(
					Default, defaultTruststoreAlias);
		}

		/**
		 * Loads (or reloads) the authorities from the default truststore, or
		 * clears them if no default truststore is set.
		 */
		private void loadDefaultAuthorities() throws ServerException
		{
			if (null == defaultTruststoreAlias
					|| 0 == defaultTruststoreAlias.length())
			{
				// Empty our structures
				signers.clear();
				_trustedDNs.clear();
			}
			else
			{
				X509Certificate[] authorities = ISKeyStoreAccessorUtil
						.getTrustedCertificates(defaultTruststoreAlias);

				// Setting these will cause any old authorities to be destroyed;
				// their names go too, or isSignerTrusted would still accept them.
				_trustedDNs.clear();
				this.setTrustedCertificates(this.preProcessChain(authorities));
			}
		}
	}
}
