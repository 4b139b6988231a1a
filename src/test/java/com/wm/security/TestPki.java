/*
 * Builds a test PKI once, when the class loads, in a new temporary directory with the JDK's
 * keytool: a key pair in its own PKCS12 store for each of eight names, then requests for four of
 * them, then certificates signed from those requests. Commands in one batch run at the same time,
 * and batches run in order because each needs the files of the one before. Self-signed
 * certificates are read from their stores and signed ones from PEM files, and key and trust stores
 * are then written with the KeyStore API.
 */
package com.wm.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test certificates and keystores, made once by the JDK's keytool: a CA, another CA, a fake CA
 * with the CA's name but its own key, a certificate that is no CA, an intermediate CA under the
 * CA, and certificates they issue.
 */
public final class TestPki {

	public static final String PASSWORD = "changeit";
	public static final File DIR;
	public static final X509Certificate CA, OTHER_CA, FAKE_CA, NOT_CA, SERVER, CLIENT, EXPIRED, FAKE_LEAF,
			UNDER_NOT_CA, OTHER_LEAF, INTERMEDIATE, UNDER_INTERMEDIATE;

	static {
		try {
			DIR = Files.createTempDirectory("pki").toFile();
			List<String[]> keys = new ArrayList<String[]>();
			// Each row holds the alias, also the store name, the subject and the basic-constraints
			// extension; rows with an extension also get 3650 days of validity, the rest keytool's
			// default.
			keys.add(new String[] { "ca", "CN=Test CA", "bc:c" });
			keys.add(new String[] { "other", "CN=Other CA", "bc:c" });
			// Same subject as "ca" with its own key, so what it signs names CN=Test CA as issuer
			// but fails a check against CA's key.
			keys.add(new String[] { "fake", "CN=Test CA", "bc:c" });
			// Marked as no CA, yet it still signs undernotca below.
			keys.add(new String[] { "notca", "CN=Not CA", "bc=ca:false" });
			keys.add(new String[] { "int", "CN=Test Intermediate", "bc:c" });
			keys.add(new String[] { "server", "CN=localhost", null });
			keys.add(new String[] { "client", "CN=Client", null });
			keys.add(new String[] { "leaf", "CN=Leaf", null });
			List<String[]> commands = new ArrayList<String[]>();
			for (String[] k : keys) {
				commands.add(k[2] == null ? tool("-genkeypair", "-alias", k[0], "-keyalg", "EC", "-dname", k[1], "-keystore", store(k[0]))
						: tool("-genkeypair", "-alias", k[0], "-keyalg", "EC", "-dname", k[1], "-ext", k[2], "-validity", "3650", "-keystore", store(k[0])));
			}
			run(commands);
			commands.clear();
			// ca, other, fake and notca stay self-signed; only these four are signed by another
			// key.
			for (String leaf : new String[] { "server", "client", "leaf", "int" }) {
				commands.add(tool("-certreq", "-alias", leaf, "-keystore", store(leaf), "-file", file(leaf + ".csr")));
			}
			run(commands);
			commands.clear();
			// The SAN lets the server certificate match both localhost and 127.0.0.1.
			commands.add(sign("ca", "server", "server", "-ext", "san=dns:localhost,ip:127.0.0.1"));
			commands.add(sign("ca", "client", "client"));
			// Valid from three days back for one day, so it expired two days before it was made.
			commands.add(sign("ca", "leaf", "expired", "-startdate", "-3d", "-validity", "1"));
			commands.add(sign("fake", "leaf", "fakeleaf"));
			commands.add(sign("notca", "leaf", "undernotca"));
			commands.add(sign("other", "leaf", "otherleaf"));
			// Signed with CA constraints so it can issue underint, giving the chain underint, int,
			// ca.
			commands.add(sign("ca", "int", "int", "-ext", "bc:c"));
			commands.add(sign("int", "leaf", "underint"));
			run(commands);
			CA = cert("ca");
			OTHER_CA = cert("other");
			FAKE_CA = cert("fake");
			NOT_CA = cert("notca");
			SERVER = pem("server");
			CLIENT = pem("client");
			EXPIRED = pem("expired");
			FAKE_LEAF = pem("fakeleaf");
			UNDER_NOT_CA = pem("undernotca");
			OTHER_LEAF = pem("otherleaf");
			INTERMEDIATE = pem("int");
			UNDER_INTERMEDIATE = pem("underint");
			// These run after CA is read, since each key store holds the key with its certificate
			// followed by CA.
			keyStore("server-key", "server", SERVER);
			keyStore("client-key", "client", CLIENT);
			trustStore("trust", CA);
			trustStore("other-trust", OTHER_CA);
		} catch (Exception e) {
			// A failure here leaves the class unusable, so later uses of it fail too.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestPki() {
	}

	/**
	 * Names the store NAME.p12 as the keystore alias NAME.
	 */
	public static void alias(String name) {
		System.setProperty("watt.security.keystore." + name + ".file", store(name));
		System.setProperty("watt.security.keystore." + name + ".type", "PKCS12");
		System.setProperty("watt.security.keystore." + name + ".password", PASSWORD);
	}

	/**
	 * The key is stored under the same alias as the store's name, so only the generated key-pair
	 * names work.
	 */
	public static PrivateKey key(String name) throws Exception {
		return (PrivateKey) load(name).getKey(name, PASSWORD.toCharArray());
	}

	/**
	 * A truststore NAME.p12 holding the given certificates.
	 */
	public static void trustStore(String name, X509Certificate... certs) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		for (int i = 0; i < certs.length; i++) {
			// Entries are named cert0, cert1 and so on in argument order; saving replaces any
			// store of that name, so a test can rewrite a truststore in place.
			ks.setCertificateEntry("cert" + i, certs[i]);
		}
		save(ks, name);
	}

	private static void keyStore(String name, String key, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(key, key(key), PASSWORD.toCharArray(), new Certificate[] { cert, CA });
		save(ks, name);
	}

	private static void save(KeyStore ks, String name) throws Exception {
		try (OutputStream out = new FileOutputStream(store(name))) {
			ks.store(out, PASSWORD.toCharArray());
		}
	}

	private static KeyStore load(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store(name))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	private static X509Certificate cert(String name) throws Exception {
		return (X509Certificate) load(name).getCertificate(name);
	}

	private static X509Certificate pem(String name) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(file(name + ".pem")).toPath());
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
	}

	/**
	 * Signs request.csr with the key of alias ca and writes out.pem in PEM form; extra options
	 * such as -startdate and -validity come last.
	 */
	private static String[] sign(String ca, String request, String out, String... extra) {
		List<String> args = new ArrayList<String>(List.of("-gencert", "-alias", ca, "-keystore", store(ca), "-infile",
				file(request + ".csr"), "-outfile", file(out + ".pem"), "-rfc"));
		args.addAll(List.of(extra));
		return tool(args.toArray(new String[0]));
	}

	private static String[] tool(String... args) {
		List<String> cmd = new ArrayList<String>();
		// Runs keytool from the running JDK; every command also gets the store password and the
		// PKCS12 type.
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.addAll(List.of(args));
		cmd.addAll(List.of("-storepass", PASSWORD, "-storetype", "PKCS12"));
		return cmd.toArray(new String[0]);
	}

	/**
	 * Starts every process before waiting for any, with all output and errors going to keytool.log
	 * in DIR; a nonzero exit throws with the whole command line in the message.
	 */
	private static void run(List<String[]> commands) throws Exception {
		Map<Process, String> running = new HashMap<Process, String>();
		for (String[] cmd : commands) {
			running.put(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(DIR, "keytool.log")).start(),
					String.join(" ", cmd));
		}
		for (Map.Entry<Process, String> p : running.entrySet()) {
			if (p.getKey().waitFor() != 0) {
				throw new IllegalStateException("failed: " + p.getValue());
			}
		}
	}

	public static String store(String name) {
		return file(name + ".p12");
	}

	private static String file(String name) {
		return new File(DIR, name).getPath();
	}
}
