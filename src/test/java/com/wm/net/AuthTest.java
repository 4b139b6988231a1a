/*
 * Tests HTTP authentication against a raw local server whose handler sees each request and returns
 * the full response text. The tests count the requests the server received to check that a
 * rejected login stops instead of repeating. The Digest and NTLM tests recompute the client's
 * answers with the algorithms a server uses, so only correct answers succeed.
 */
package com.wm.net;

import static com.wm.net.HttpTest.body;
import static com.wm.net.HttpTest.open;
import static com.wm.net.RawHttpServer.response;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.HTTPEntity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AuthTest {

	private RawHttpServer server;

	/**
	 * The auth listener is static, so it is cleared after each test to keep it from reaching the
	 * next one.
	 */
	@AfterEach
	void stop() throws Exception {
		server.close();
		HttpURLConnection.setAuthListener(null);
	}

	private static final String DENIED = response(401, "WWW-Authenticate: Basic realm=\"r\"\r\n", "denied");

	@Test
	void basicAndBearer() throws Exception {
		server = new RawHttpServer(r -> {
			String auth = r.header("Authorization");
			// Only the two exact header values the connections below should send are accepted; any
			// other value is challenged again.
			return "Basic dTpw".equals(auth) || "Bearer tok".equals(auth) ? response(200, "", "welcome") : DENIED;
		});
		HttpURLConnection basic = open(server.url("/"));
		basic.setHttpAuth("u", "p");
		assertEquals("welcome", body(basic));
		HttpURLConnection bearer = open(server.url("/"));
		bearer.setHttpAuth("Bearer", "tok");
		assertEquals("welcome", body(bearer));
		HttpURLConnection wrong = open(server.url("/"));
		wrong.setHttpAuth("u", "x");
		// server.requests is not cleared before this check, so the count of 3 includes the
		// requests of the two earlier connections.
		refused(wrong, 3);
	}

	/** The request ends in AUTH_REQUIRED after the given number of requests in all. */
	private void refused(HttpURLConnection c, int requests) {
		NetException e = assertThrows(NetException.class, () -> body(c));
		assertEquals(NetExceptionBundle.AUTH_REQUIRED, e.key);
		assertEquals(requests, server.requests.size(), "the request is not repeated without end");
	}

	static String hex(String algorithm, byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	static String hex(String algorithm, String s) throws Exception {
		return hex(algorithm, s.getBytes(StandardCharsets.UTF_8));
	}

	/** Checks a Digest answer the way a server does (RFC 7616). */
	static boolean digestOk(RawHttpServer.Request r, String algorithm, String password) throws Exception {
		String auth = r.header("Authorization");
		if (auth == null || !auth.startsWith("Digest ")) return false;
		Map<String, String> p = DigestAuthScheme.parse(auth);
		// A2 is the method and the request URI, with the hash of the body added when qop is
		// auth-int.
		String a2 = r.method + ":" + p.get("uri");
		if ("auth-int".equals(p.get("qop"))) a2 += ":" + hex(algorithm, r.body);
		String ha1 = hex(algorithm, p.get("username") + ":" + p.get("realm") + ":" + password);
		// response = H(HA1:nonce:nc:cnonce:qop:H(A2)), with each hash hex-encoded in lower case by
		// HexFormat.of().
		String expected = hex(algorithm, ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":"
				+ p.get("qop") + ":" + hex(algorithm, a2));
		// The uri in the header must also equal the request target, query included, for example
		// /md5?x=1.
		return expected.equals(p.get("response")) && r.target.equals(p.get("uri"));
	}

	@Test
	void digestMd5AndSha256() throws Exception {
		server = new RawHttpServer(r -> {
			boolean sha = r.target.startsWith("/sha");
			String algorithm = sha ? "SHA-256" : "MD5";
			if (digestOk(r, algorithm, "secret")) return response(200, "", "ok " + DigestAuthScheme.parse(r.header("Authorization")).get("nc"));
			// The MD5 path offers both qop values and the SHA path offers only auth-int, so the
			// POST to /sha must hash its body.
			return response(401, "WWW-Authenticate: Digest realm=\"test\", nonce=\"abc123\", opaque=\"xyz\", qop=\""
					+ (sha ? "auth-int" : "auth,auth-int") + "\", algorithm=" + algorithm + "\r\n", "denied");
		});
		HttpURLConnection md5 = open(server.url("/md5?x=1"), "isDigestAuthentication", "true", "digestUser", "alice",
				"digestPassword", "secret");
		assertEquals("ok 00000001", body(md5));
		md5.setHttpAuth("alice", "secret");
		// After the first round, the same connection is expected to answer the next request at
		// once, with the nonce count raised to 2.
		assertTrue(md5.getRequestHeader().getFieldValue("Authorization").contains("nc=00000002"), "the scheme is reused");
		assertEquals("ok 00000002", body(md5));

		byte[] data = "posted".getBytes();
		HttpURLConnection sha = open(server.url("/sha"), "isDigestAuthentication", "true", "digestUser", "alice",
				"digestPassword", "secret", "entity", new HTTPEntity(data));
		sha.setRequestMethod("POST");
		sha.getOutputStream().write(data);
		assertEquals("ok 00000001", body(sha));

		HttpURLConnection wrong = open(server.url("/md5"), "isDigestAuthentication", "true", "digestUser", "alice",
				"digestPassword", "wrong");
		// Cleared so the count covers only the failing connection: one unauthenticated request and
		// one wrong Digest answer.
		server.requests.clear();
		refused(wrong, 2);
	}

	@Test
	void digestInAnyCaseBeforeBasicWithAStaleRoundWithoutKeepAlive() throws Exception {
		server = new RawHttpServer(r -> {
			String nonce = r.header("Authorization") == null ? "" : DigestAuthScheme.parse(r.header("Authorization")).get("nonce");
			boolean ok = digestOk(r, "MD5", "secret");
			if (ok && nonce.equals("n2")) return response(200, "", "ok");
			// A correct answer to nonce n1 gets a stale challenge with nonce n2, while a wrong
			// answer gets n1 again without stale. The lower-case header names and the Basic offer
			// after Digest check that Digest is still picked.
			return response(401, "www-authenticate: Digest realm=\"t\", qop=\"auth\", nonce=" + (ok ? "\"n2\", stale=true" : "\"n1\"")
					+ "\r\nwww-authenticate: Basic realm=\"t\"\r\nConnection: close\r\n", "");
		});
		assertEquals("ok", body(open(server.url("/"), "isDigestAuthentication", "true", "digestUser", "alice", "digestPassword", "secret")));
		// Connection: close on every reply forces the three rounds onto three connections.
		assertEquals(3, server.connections.get(), "each round on a new connection");
		server.requests.clear();
		// With no stale flag, the second 401 ends the attempt after two requests.
		refused(open(server.url("/"), "isDigestAuthentication", "true", "digestUser", "alice", "digestPassword", "wrong"), 2);
	}

	@Test
	void ntlmHandshakeOnOneConnection() throws Exception {
		byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
		server = new RawHttpServer(r -> {
			String auth = r.header("Authorization");
			// The first challenge offers NTLM and Basic; the NTLM connection is expected to choose
			// NTLM.
			if (auth == null) return response(401, "WWW-Authenticate: NTLM\r\nWWW-Authenticate: Basic realm=\"r\"\r\n", "");
			// Strips "NTLM " and decodes the token; byte 8 is the NTLM message type, which is 1
			// for the opening message.
			byte[] token = Base64.getDecoder().decode(auth.substring(5));
			if (token[8] == 1) {
				Type2Message t2 = new Type2Message(new Type1Message(token), challenge, "DOMAIN");
				return response(401, "WWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(t2.toByteArray()) + "\r\n", "");
			}
			Type3Message t3 = new Type3Message(token);
			byte[] lm = t3.getLMResponse();
			// The LMv2 response is a 16-byte hash followed by the client's 8-byte challenge, which
			// the server needs in order to recompute the hash.
			byte[] clientChallenge = java.util.Arrays.copyOfRange(lm, 16, 24);
			byte[] expected = NtlmPasswordAuthentication.getLMv2Response(t3.getDomain(), t3.getUser(), "pass", challenge, clientChallenge);
			boolean ok = java.util.Arrays.equals(expected, lm) && "DOMAIN".equals(t3.getDomain()) && "user".equals(t3.getUser());
			return ok ? response(200, "", "hello " + t3.getUser()) : response(401, "WWW-Authenticate: NTLM\r\n", "bad");
		});
		HttpURLConnection c = open(server.url("/"), "NTLM", "true");
		c.setHttpAuth("DOMAIN\\user", "pass");
		assertEquals("hello user", body(c));
		assertEquals(3, server.requests.size());
		// The requests at index 1 and 2 carry the two NTLM messages, and they must share one
		// connection.
		assertEquals(server.requests.get(1).connection, server.requests.get(2).connection, "the handshake stays on one connection");

		server.requests.clear();
		HttpURLConnection wrong = open(server.url("/"), "NTLM", "true");
		wrong.setHttpAuth("DOMAIN\\user", "nope");
		// A wrong password gets a bare NTLM challenge on the third request, and the client is
		// expected to stop there.
		refused(wrong, 3);
	}

	@Test
	void theListener() throws Exception {
		server = new RawHttpServer(r -> "Custom let-me-in".equals(r.header("Authorization")) ? response(200, "", "in")
				: response(401, "WWW-Authenticate: Custom\r\n", ""));
		// The listener turns a challenge scheme into a full Authorization value; null means it has
		// none.
		HttpURLConnection.setAuthListener(challenge -> "Custom".equals(challenge) ? "Custom let-me-in" : null);
		assertEquals("in", body(open(server.url("/"))));
		HttpURLConnection.setAuthListener(null);
		server.requests.clear();
		// With no listener, the Custom challenge cannot be answered, so the first 401 ends the
		// request.
		refused(open(server.url("/")), 1);
	}
}
