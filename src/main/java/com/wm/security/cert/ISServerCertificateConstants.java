/*
 * Pairs short variable names for SSL, signing, decryption, truststore and JVM store aliases with
 * the watt.* configuration properties that hold them, plus two XML resource strings.
 */
package com.wm.security.cert;

public interface ISServerCertificateConstants
{
	final static String SSL_KEYSTORE_VAR = "sslKeyStoreAlias";

	final static String SSL_KEY_VAR = "sslKeyAlias";

	final static String SIGN_KEYSTORE_VAR = "signKeyStoreAlias";

	final static String SIGN_KEY_VAR = "signKeyAlias";

	final static String DECRYPT_KEYSTORE_VAR = "decryptKeyStoreAlias";

	final static String DECRYPT_KEY_VAR = "decryptKeyAlias";

	final static String TRUSTSTORE_VAR = "trustStoreAlias";

	final static String JVM_KEYSTORE_VAR = "jvmKeyStore";

	final static String JVM_TRUSTSTORE_VAR = "jvmTrustStore";

	// Server config variables
	final static String SSL_KEYSTORE_ALIAS = "watt.security.ssl.keyStoreAlias";

	/**
	 * wmTrustDecider reads this same property with the SSL keystore alias to load its client key
	 * and chain, and loads no client credential if either value is empty.
	 */
	final static String SSL_KEY_ALIAS = "watt.security.ssl.keyAlias";

	final static String SIGN_KEYSTORE_ALIAS = "watt.security.sign.keyStoreAlias";

	final static String SIGN_KEY_ALIAS = "watt.security.sign.keyAlias";

	final static String DECRYPT_KEYSTORE_ALIAS = "watt.security.decrypt.keyStoreAlias";

	final static String DECRYPT_KEY_ALIAS = "watt.security.decrypt.keyAlias";

	/**
	 * wmTrustDecider and the default chain verifier read this same property to choose the
	 * truststore whose certificates become trusted authorities.
	 */
	final static String TRUSTSTORE_ALIAS = "watt.security.trustStoreAlias";

	final static String JVM_KEYSTORE_ALIAS = "watt.server.ssl.keyStoreAlias";

	final static String JVM_TRUSTSTORE_ALIAS = "watt.server.ssl.trustStoreAlias";

	// XML resource constants
	final static String ACTION = "action";

	final static String CLEAR_SSL_CACHE = "clearSSLCache";
}
