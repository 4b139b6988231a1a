package com.wm.security;

import com.wm.security.cert.wmChainVerifier;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

public class wmTrustDecider
{
	static final int SETUP_ERROR = 4;

	public static final String IGNORE_EMPTY_AUTH_LIST_PROP = "watt.security.ssl.client.ignoreEmptyAuthoritiesList";
	protected wmChainVerifier _verifier;
	protected ISKeyAndCert _credentials;
	protected X509Certificate[] _certChain;
	protected boolean ignoreEmptyAuthList;

	public wmTrustDecider()
	{
	}

	/**
	 * Sets the trust decider to use the default chain verifier. Also loads the
	 * key and chain as defined by watt.security.ssl.keyStoreAlias and
	 * watt.security.ssl.keyAlias if no credentials were set.
	 */
	public void init()
	{
		_verifier = wmChainVerifier.getDefault();

		// If no credentials are set manually, use the default ones
		// from the server configuration
		if (this._credentials == null)
			this.getKeyAndChain();

		if ((this._credentials != null)
				&& (this._credentials.getCertificateChain() != null))
		{
			_certChain = this._credentials.getCertificateChain();
		}

		ignoreEmptyAuthList = Boolean
				.getBoolean(IGNORE_EMPTY_AUTH_LIST_PROP);
	}

	/**
	 * Initializes the Trust Decider with authorities taken from the given
	 * truststore.
	 * 
	 * @param trustStore
	 * @param keyStore
	 */
	public void init(String trustStore, String keyStore) throws ServerException
	{
		init(trustStore, keyStore, null);
	}

	/**
	 * Initializes the Trust Decider with authorities taken from the given
	 * truststore.
	 * 
	 * @param trustStore
	 * @param keyStore
	 * @param keyAlias
	 */
	public void init(String trustStore, String keyStore, String keyAlias)
			throws ServerException
	{
		if (!Strings.isEmpty(trustStore) || !Strings.isEmpty(keyStore)
				|| !Strings.isEmpty(keyAlias))
		{
			if (Strings.isEmpty(trustStore))
			{
				trustStore = Config.getProperty("watt.security.trustStoreAlias");
			}
			if (Strings.isEmpty(keyStore))
			{
				keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
			}

			if (Strings.isEmpty(keyAlias))
				keyAlias = Config.getProperty("watt.security.ssl.keyAlias");
		}
		else
		{
			this.init();
			return;
		}

		_verifier = new wmChainVerifier();
		Certificate[] authorities = null;
		try
		{
			if (!Strings.isEmpty(trustStore))
			{
				X509Certificate[] certs = ISKeyStoreAccessorUtil
						.getTrustedCertificates(trustStore);
				authorities = _verifier.preProcessChain(certs);
			}

			if (authorities != null)
			{
				for (int i = 0; i < authorities.length; i++)
				{
					X509Certificate certificate = (X509Certificate) authorities[i];
					_verifier.addTrustedCertificate(certificate);
				}
			}
		}
		catch (ServerException se)
		{
			JournalLogger.logCritical(SETUP_ERROR, 6, se);
			// We failed to read the trusted certificates - abort the
			// initialization
			throw (se);
		}

		// If no credentials are set manually, try the given keystore and key
		// alias (they default to the server configuration's above)
		if (this._credentials == null && keyStore != null && keyAlias != null)
			this.getKeyAndChain(keyStore, keyAlias);

		// Otherwise use the default ones from the server configuration
		if (this._credentials == null)
			this.getKeyAndChain();

		if ((this._credentials != null)
				&& (this._credentials.getCertificateChain() != null))
		{
			_certChain = this._credentials.getCertificateChain();
		}

		ignoreEmptyAuthList = Boolean
				.getBoolean(IGNORE_EMPTY_AUTH_LIST_PROP);
	}

	/**
	 * Attempts to access the keystore with the given alias and fetch the
	 * private key and certificate chain for the given key alias and use it
	 * for the SSL connections.
	 * 
	 * @param keyStore
	 * @param keyAlias
	 */
	protected void getKeyAndChain(String keyStore, String keyAlias)
	{
		// Check if we are supposed to load a client credential
		if (keyStore.length() == 0 || keyAlias.length() == 0)
			return;
		try
		{
			// Create the key and cert
			KeyStore.PrivateKeyEntry privateKeyEntry = ISKeyStoreAccessorUtil
					.getPrivateKeyEntry(keyStore, keyAlias);
			_credentials = new ISKeyAndCert(
					ISKeyStoreAccessorUtil
							.getIaikCertificates(privateKeyEntry
									.getCertificateChain()),
					privateKeyEntry.getPrivateKey());
		}
		catch (Exception e1)
		{
			// most likely the key or certificate is not present
			JournalLogger.logCritical(SETUP_ERROR, 6, e1);
		}
		catch (Throwable e2)
		{
			// Protect against errors such as NoClassDefFoundError
			JournalLogger.logDebug(SETUP_ERROR, 6,
					e2.getMessage());
		}
	}

	protected void getKeyAndChain()
	{
		// invalidate our outgoing credentials
		_credentials = null;

		// get & sanitize the properties
		String keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
		String keyAlias = Config.getProperty("watt.security.ssl.keyAlias");

		keyStore = (keyStore == null) ? "" : keyStore.trim();
		keyAlias = (keyAlias == null) ? "" : keyAlias.trim();

		// attempt to load the cert & private key
		this.getKeyAndChain(keyStore, keyAlias);

	}

	public boolean isTrustedPeer(X509Certificate[] peerCerts)
	{
		if (peerCerts == null)
		{
			return false;
		}

		// Work on our own converted copy of the chain
		X509Certificate[] peerChain = null;
		try
		{
			peerChain = iaik.utils.Util.convertCertificateChain(peerCerts);
			_verifier.verifyChain(peerChain);
			return _verifier.isTrustedChain(peerChain);
		}
		catch (CertificateExpiredException certEx)
		{
			// do nothing, expiration was debug logged, but otherwise ignored
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			JournalLogger.logDebugPlus(1, 4, 6, t.getMessage());
		}

		return false;
	} // isTrustedPeer()

	public PrivateKey getPrivateKey()
	{
		if (this._credentials != null)
			return this._credentials.getPrivateKey();
		return null;
	}

	public X509Certificate[] getCertificate(byte[] certificateTypes,
			Principal[] CAs, String keyExchangeAlg)
	{
		if (this._credentials != null
				&& this._credentials.getCertificateChain() != null)
		{
			// If configured to ignore the list of CAs and the CAs is not sent
			// send the certificate chain
			if (ignoreEmptyAuthList && (CAs == null || CAs.length == 0))
				return (_certChain);

			// Check if one of the CAs issued a certificate in our chain
			X509Certificate[] ourChain = this._credentials.getCertificateChain();
			for (int i = 0; CAs != null && i < CAs.length; i++)
			{
				for (int j = 0; j < ourChain.length; j++)
				{
					if (ourChain[j].getIssuerDN().equals(CAs[i]))
					{
						// Send the certificate chain
						return (_certChain);
					}
				}
			}

			// if none of the CAs is found in the cert chain
			// send no certificate
			return null;
		}
		return null;
	}

	/**
	 * Sets the ISKeyAndCert for the decider.
	 * 
	 * @param kac
	 */
	public void setKeyAndCert(ISKeyAndCert kac)
	{
		try
		{
			if (kac != null)
			{
				this._credentials = new ISKeyAndCert(
						ISKeyStoreAccessorUtil.getIaikCertificates(kac
								.getCertificateChain()), kac.getPrivateKey());
			}
		}
		catch (Exception e)
		{
			JournalLogger.logCritical(SETUP_ERROR, 6, e);
		}
	}
}
