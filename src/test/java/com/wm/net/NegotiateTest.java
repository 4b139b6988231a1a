/*
 * Runs a Kerberos KDC on loopback once for the class, with a user principal, an HTTP/localhost
 * service principal, a keytab for the service and a ticket cache for the user, all in a temp
 * directory. The JDK's krb5 and JAAS settings point at files there: the initiate entry reads the
 * user's cache and the accept entry the keytab. The single test's server answers 401 with a
 * Negotiate challenge until it gets a token it can accept, then greets the token's source
 * principal; without the cache the client fails with AUTH_REQUIRED.
 */
package com.wm.net;

import static com.wm.net.HttpTest.body;
import static com.wm.net.HttpTest.open;
import static com.wm.net.RawHttpServer.response;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.resources.NetExceptionBundle;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Negotiate against a KDC on loopback: the user's login is a ticket cache that the test fills, and
 * the server checks the token with the service's keytab.
 */
class NegotiateTest {

	private static SimpleKdcServer kdc;
	private static File dir;

	@BeforeAll
	static void startKdc() throws Exception {
		dir = Files.createTempDirectory("kdc").toFile();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		// Binds port 0 to find a free port, then releases it for the KDC.
		try (ServerSocket s = new ServerSocket(0)) {
			kdc.setKdcTcpPort(s.getLocalPort());
		}
		kdc.init();
		kdc.start();
		kdc.createPrincipal("alice", "alice-pw");
		kdc.createPrincipal("HTTP/localhost", "svc-pw");
		File keytab = new File(dir, "http.keytab");
		kdc.exportPrincipal("HTTP/localhost", keytab);
		KrbClient client = kdc.getKrbClient();
		// Gets a TGT for alice and writes it to alice.cc, the cache the initiate entry reads.
		client.storeTicket(client.requestTgt("alice", "alice-pw"), new File(dir, "alice.cc"));
		File jaas = new File(dir, "jaas.conf");
		Files.writeString(jaas.toPath(), "com.sun.security.jgss.krb5.initiate {\n"
				+ " com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true doNotPrompt=true ticketCache=\""
				+ new File(dir, "alice.cc") + "\";\n};\n"
				+ "com.sun.security.jgss.krb5.accept {\n"
				+ " com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true isInitiator=false doNotPrompt=true"
				+ " keyTab=\"" + keytab + "\" principal=\"HTTP/localhost@EXAMPLE.COM\";\n};\n");
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		System.setProperty("java.security.auth.login.config", jaas.getPath());
		// false lets GSS perform its own JAAS login with the entries above instead of requiring
		// credentials in the current Subject.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
	}

	@AfterAll
	static void stopKdc() throws Exception {
		kdc.stop();
	}

	@Test
	void negotiateWithTheUsersLogin() throws Exception {
		try (RawHttpServer server = new RawHttpServer(r -> {
			String auth = r.header("Authorization");
			if (auth == null || !auth.startsWith("Negotiate ")) return response(401, "WWW-Authenticate: Negotiate\r\n", "");
			// A null credential makes the context accept with the default acceptor credentials,
			// taken from the keytab login.
			GSSContext ctx = GSSManager.getInstance().createContext((GSSCredential) null);
			// 10 is the length of "Negotiate ", so only the Base64 token is decoded.
			byte[] token = Base64.getDecoder().decode(auth.substring(10));
			ctx.acceptSecContext(token, 0, token.length);
			return ctx.isEstablished() ? response(200, "", "hello " + ctx.getSrcName()) : response(401, "", "");
		})) {
			String url = "http://localhost:" + server.port() + "/";
			assertEquals("hello alice@EXAMPLE.COM", body(open(url)));

			// no login to be had
			Files.delete(new File(dir, "alice.cc").toPath());
			NetException e = assertThrows(NetException.class, () -> body(open(url)));
			assertEquals(NetExceptionBundle.AUTH_REQUIRED, e.key);
		}
	}
}
