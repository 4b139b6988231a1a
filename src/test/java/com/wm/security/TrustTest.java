/*
 * Tests trust decisions over the TestPki certificates: wmChainVerifier checking chains, trusting
 * by default or through trusted certificates, expiry and extension checks, its default instance
 * following the outbound truststore, and wmTrustDecider choosing a client certificate and judging
 * peers. Stores are reached by alias through TestPki.alias, and the SSL and truststore properties
 * tests set are cleared after each test.
 */
package com.wm.security;

import static com.wm.security.TestPki.*;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.security.cert.wmChainVerifier;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;

import java.io.File;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrustTest {

	@AfterEach
	void clear() {
		System.clearProperty("watt.security.trustStoreAlias");
		System.clearProperty("watt.security.ssl.keyStoreAlias");
		System.clearProperty("watt.security.ssl.keyAlias");
		System.clearProperty("watt.security.ssl.client.ignoreEmptyAuthoritiesList");
		System.clearProperty("watt.security.ssl.ignoreExpiredChains");
	}

	@Test
	void verifiesChainsInAnyOrderAndRefusesOnesTheLeafDoesNotReach() throws Exception {
		wmChainVerifier v = new wmChainVerifier();
		v.addTrustedCertificate(CA);
		assertTrue(v.verifyChain(new X509Certificate[] { SERVER, CA }, false));
		// With the flag true, the chain is accepted with the CA first.
		assertTrue(v.verifyChain(new X509Certificate[] { CA, SERVER }, true));
		X509Certificate[] shuffled = { UNDER_INTERMEDIATE, CA, INTERMEDIATE };
		// Accepted although not in issuing order: UNDER_INTERMEDIATE is issued by INTERMEDIATE,
		// which CA issued; the same array also counts as trusted.
		assertTrue(v.verifyChain(shuffled, false) && v.isTrustedChain(shuffled), "given out of order, rebuilt once");
		// the trusted CA sent beside a leaf whose own chain never reaches it
		for (X509Certificate[] chain : new X509Certificate[][] { { OTHER_LEAF, CA }, { OTHER_LEAF, FAKE_CA, CA }, { OTHER_LEAF, CA, OTHER_CA } }) {
			// OTHER_LEAF is issued by OTHER_CA, which CA did not issue, so its chain never reaches
			// CA whatever else is listed.
			assertEquals("The certificate chain is broken: a certificate is not issued by the next one",
					assertThrows(CertificateException.class, () -> v.verifyChain(chain, false)).getMessage());
		}
		// a leaf the CA never signed, behind a stray: the rebuilt link must be checked
		CertificateException e = assertThrows(CertificateException.class,
				() -> v.verifyChain(new X509Certificate[] { FAKE_LEAF, OTHER_CA, CA }, false));
		// FAKE_LEAF names CN=Test CA as issuer but FAKE_CA's key signed it, so the link to CA
		// fails with this message, not the broken-chain one.
		assertEquals("The certificate chain could not be verified", e.getMessage());
		assertThrows(CertificateException.class, () -> v.verifyChain(new X509Certificate[] { FAKE_LEAF, CA }, false));
	}

	@Test
	void expiredChainsAreRefusedUnlessAllowed() throws Exception {
		wmChainVerifier v = new wmChainVerifier();
		// EXPIRED's validity ended two days before the PKI was made.
		assertThrows(CertificateExpiredException.class, () -> v.verifyChain(new X509Certificate[] { EXPIRED, CA }, false));
		v.allowExpiredChains(true);
		assertTrue(v.verifyChain(new X509Certificate[] { EXPIRED, CA }, false));
		System.setProperty("watt.security.ssl.ignoreExpiredChains", "true");
		// A new verifier picks up the property without allowExpiredChains.
		assertTrue(new wmChainVerifier().verifyChain(new X509Certificate[] { EXPIRED, CA }, false));
	}

	@Test
	void extensionChecksCountOnlyWhenEnforced() throws Exception {
		wmChainVerifier v = new wmChainVerifier();
		X509Certificate[] chain = { UNDER_NOT_CA, NOT_CA };
		// NOT_CA says it is no CA, yet the chain passes until extension checking is on; SERVER's
		// chain still passes with it on.
		assertTrue(v.verifyChain(chain, false));
		v.setExtensionChecking(true);
		assertThrows(CertificateException.class, () -> v.verifyChain(chain, false));
		assertTrue(v.verifyChain(new X509Certificate[] { SERVER, CA }, false));
	}

	@Test
	void trustComesFromTrustedCertificatesOrTheDefault() throws Exception {
		wmChainVerifier v = new wmChainVerifier();
		assertTrue(v.isTrustedChain(new X509Certificate[] { OTHER_LEAF }), "nothing trusted: trust by default");
		v.setTrustByDefault(false);
		assertFalse(v.isTrustedChain(new X509Certificate[] { OTHER_LEAF }));

		v.addTrustedCertificate(CA);
		assertTrue(v.isTrustedChain(new X509Certificate[] { SERVER, CA }));
		// A lone leaf is trusted when its issuer is a trusted certificate.
		assertTrue(v.isTrustedChain(new X509Certificate[] { SERVER }), "signer trusted");
		assertTrue(v.isTrustedChain(new X509Certificate[] { CA, SERVER }, true));
		assertFalse(v.isTrustedChain(new X509Certificate[] { OTHER_LEAF, OTHER_CA }));
		assertTrue(v.isSignerTrusted(CLIENT));
		assertFalse(v.isSignerTrusted(FAKE_LEAF), "same issuer name, other key");

		// The copy keeps the trusted CA and trustByDefault false; setting the original back to
		// true afterwards does not reach it.
		wmChainVerifier copy = (wmChainVerifier) v.clone();
		v.setTrustByDefault(true);
		assertTrue(copy.isTrustedChain(new X509Certificate[] { SERVER }));
		assertFalse(copy.trustByDefault());
	}

	@Test
	void defaultVerifierFollowsItsTruststore() throws Exception {
		alias("trust");
		alias("other-trust");
		// The "trust" store holds only CA; the same instance def then follows the switch to
		// "other-trust", which holds only OTHER_CA.
		wmChainVerifier.outboundTruststoreChanged("trust");
		wmChainVerifier def = wmChainVerifier.getDefault();
		assertTrue(def.isTrustedChain(new X509Certificate[] { SERVER }));
		assertFalse(def.isTrustedChain(new X509Certificate[] { OTHER_LEAF }));

		wmChainVerifier.outboundTruststoreChanged("other-trust");
		assertTrue(def.isTrustedChain(new X509Certificate[] { OTHER_LEAF }));
		assertFalse(def.isTrustedChain(new X509Certificate[] { SERVER }));

		// the truststore file changes: the next check reloads it
		Thread.sleep(20);
		trustStore("other-trust", OTHER_CA, CA);
		// The store now holds both CAs; its time is set 5 s ahead so it differs from the time seen
		// when it was loaded.
		new File(store("other-trust")).setLastModified(System.currentTimeMillis() + 5000);
		ISKeyStoreManager.getInstance().refreshChangedTruststores();
		assertTrue(def.isTrustedChain(new X509Certificate[] { SERVER }));
	}

	@Test
	void unknownAliasesThrow() {
		// An unknown store alias, a key alias missing from a known store and an unknown alias
		// given to init all throw ServerException.
		assertThrows(ServerException.class, () -> ISKeyStoreAccessorUtil.getTrustedCertificates("no-such-alias"));
		alias("trust");
		assertThrows(ServerException.class, () -> ISKeyStoreAccessorUtil.getPrivateKeyEntry("trust", "missing"));
		assertThrows(ServerException.class, () -> new wmTrustDecider().init("no-such-alias", ""));
	}

	@Test
	void trustDeciderChoosesItsClientCertificate() throws Exception {
		wmTrustDeciderManager manager = new wmTrustDeciderManager();
		manager.setKeyAndCert(new ISKeyAndCert(new X509Certificate[] { CLIENT, CA }, key("client")));
		wmTrustDecider decider = (wmTrustDecider) manager.createTrustDecider();
		decider.init();
		assertNotNull(decider.getPrivateKey());
		// CLIENT's chain is returned only when the issuers include CLIENT's issuer; an unrelated
		// issuer or a null list gives null.
		assertEquals(CLIENT, decider.getCertificate(null, new Principal[] { CLIENT.getIssuerDN() }, null)[0]);
		assertNull(decider.getCertificate(null, new Principal[] { OTHER_LEAF.getIssuerDN() }, null));
		assertNull(decider.getCertificate(null, null, null), "no authorities list sent");

		alias("client-key");
		alias("server-key");
		alias("trust");
		// With this set, an empty issuers list still gets a chain, here CLIENT and CA from
		// client-key.
		System.setProperty("watt.security.ssl.client.ignoreEmptyAuthoritiesList", "true");
		System.setProperty("watt.security.ssl.keyStoreAlias", "server-key");
		System.setProperty("watt.security.ssl.keyAlias", "server");
		wmTrustDecider fromAliases = new wmTrustDecider();
		fromAliases.init("trust", "client-key", "client");
		X509Certificate[] sent = fromAliases.getCertificate(null, new Principal[0], null);
		assertEquals(2, sent.length);
		assertEquals(CLIENT, sent[0], "the given key store before the configured one");
		// Peers are judged by the "trust" store, holding CA: SERVER's chain passes, while
		// OTHER_CA's chain and the expired one do not.
		assertTrue(fromAliases.isTrustedPeer(new X509Certificate[] { SERVER, CA }));
		assertFalse(fromAliases.isTrustedPeer(new X509Certificate[] { OTHER_LEAF, OTHER_CA }));
		assertFalse(fromAliases.isTrustedPeer(new X509Certificate[] { EXPIRED, CA }));
	}

	@Test
	void emptyInitUsesTheDefaultVerifier() throws Exception {
		alias("trust");
		System.setProperty("watt.security.trustStoreAlias", "trust");
		wmChainVerifier.outboundTruststoreChanged("trust");
		wmTrustDecider decider = new wmTrustDecider();
		// Empty aliases fall back to the default verifier, pointed above at the "trust" store.
		decider.init("", "", "");
		assertFalse(decider.isTrustedPeer(new X509Certificate[] { OTHER_LEAF, OTHER_CA }));
		assertTrue(decider.isTrustedPeer(new X509Certificate[] { SERVER, CA }));
	}
}
