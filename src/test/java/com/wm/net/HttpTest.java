/*
 * Exercises the HttpURLConnection client against a loopback RawHttpServer, whose handler turns
 * each recorded request into a raw response string. Tests open connections through open, which
 * packs alternating name/value arguments into a Values context, and read them through body, which
 * disconnects whether or not reading succeeds. Each test assigns the shared server field, and stop
 * closes it after the test and clears the 5xx property. The server's requests list and connections
 * counter let a test check what went over the wire and how many sockets were opened.
 */
package com.wm.net;

import static com.wm.net.RawHttpServer.response;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.security.TestPki;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpTest {

	/**
	 * Each test must assign this before the after-each hook runs, because stop calls close on it.
	 */
	private RawHttpServer server;
	/**
	 * Counts the /stale requests in serverErrorsTimeoutsAndKeepAlive: the first gets an empty
	 * reply and every later one gets an answer.
	 */
	private int stale;

	@AfterEach
	void stop() throws Exception {
		server.close();
		// Cleared so that one test setting it to "false" does not change how later tests see 5xx
		// responses.
		System.clearProperty("watt.net.http501-599.throwException");
	}

	/**
	 * Reads the whole body as UTF-8; disconnect sits in finally so the connection is released even
	 * when reading throws, as in the 503 and timeout cases.
	 */
	static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Context arguments alternate name and value, e.g. open(url, "keepalive", 2) stores
	 * keepalive=2; every name must be a String, and an odd count fails on the last name with an
	 * index out of bounds.
	 */
	static HttpURLConnection open(String url, Object... context) throws Exception {
		Values ctx = new Values();
		for (int i = 0; i < context.length; i += 2) ctx.put((String) context[i], context[i + 1]);
		return HttpURLConnection.getHttpURLConnection(new URL(url), ctx);
	}

	@Test
	void getSendsHeadersAndReadsTheResponse() throws Exception {
		server = new RawHttpServer(r -> response(200, "X-One: 1\r\nX-Two: 2\r\n", "hello " + r.target));
		HttpURLConnection c = open(server.url("/a/b?q=1"));
		c.setRequestProperty("X-Caller", "yes");
		// The handler echoes r.target, so the path and query reach the server unchanged.
		assertEquals("hello /a/b?q=1", body(c));
		RawHttpServer.Request r = server.requests.get(0);
		assertEquals("GET", r.method);
		// Host carries the loopback address together with the server's port.
		assertEquals("127.0.0.1:" + server.port(), r.header("Host"));
		assertEquals("webMethods", r.header("User-Agent"));
		assertEquals("yes", r.header("X-Caller"));
		assertEquals(200, c.getResponseCode());
		assertEquals("Status200", c.getResponseMessage());
		assertEquals("HTTP/1.1", c.getResponseHeader().getVersion());
		assertEquals("2", c.getHeaderField("x-two"));
		// Header indices count from 0 in the order the server wrote them, so X-One is index 0.
		assertEquals("X-One", c.getHeaderFieldKey(0));
		assertEquals("1", c.getHeaderField(0));
	}

	@Test
	void methodsAndBodies() throws Exception {
		server = new RawHttpServer(r -> response(200, "", r.method + " " + r.body() + " " + r.header("X-HTTP-Method-Override")
				+ " " + r.header("Content-Length") + " " + r.header("Transfer-Encoding")));
		HttpURLConnection head = open(server.url("/"));
		head.setRequestMethod("HEAD");
		// The handler still returns a body, but the client reads none for HEAD.
		assertEquals("", body(head), "no body is read for HEAD");

		// Each of these methods sends the 4-byte "data" with a Content-Length and no override
		// header.
		for (String method : new String[] { "POST", "PUT", "DELETE" }) {
			HttpURLConnection c = open(server.url("/"));
			c.setRequestMethod(method);
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write("data".getBytes());
			}
			assertEquals(method + " data null 4 null", body(c));
		}
		HttpURLConnection patch = open(server.url("/"));
		patch.setRequestMethod("PATCH");
		patch.getOutputStream().write("p".getBytes());
		// PATCH goes out as POST with X-HTTP-Method-Override: PATCH; the stream is never closed,
		// yet the body is sent once body() asks for the response.
		assertEquals("POST p PATCH 1 null", body(patch));

		HttpURLConnection options = open(server.url("/"));
		options.setRequestMethod("OPTIONS");
		// Without output, OPTIONS sends no body, so the double space is an empty body and the
		// three headers are null.
		assertEquals("OPTIONS  null null null", body(options));

		HttpURLConnection chunked = open(server.url("/"));
		chunked.setRequestMethod("POST");
		// With chunked encoding no Content-Length is sent, and the two writes arrive joined.
		chunked.setRequestProperty("Transfer-Encoding", "chunked");
		OutputStream out = chunked.getOutputStream();
		out.write("chunk1".getBytes());
		out.write("chunk2".getBytes());
		assertEquals("POST chunk1chunk2 null null chunked", body(chunked));

		HttpURLConnection streamed = open(server.url("/"));
		streamed.setRequestMethod("POST");
		streamed.setRequestProperty("Transfer-Encoding", "chunked");
		// getOutputStream(InputStream) sends the given stream as the body, here chunked.
		streamed.getOutputStream(new ByteArrayInputStream("from a stream".getBytes()));
		assertEquals("POST from a stream null null chunked", body(streamed));

		HttpURLConnection buffered = open(server.url("/"));
		buffered.setRequestMethod("PUT");
		// Without chunked encoding the 6-byte stream goes out with its length.
		buffered.getOutputStream(new ByteArrayInputStream("stream".getBytes()));
		assertEquals("PUT stream null 6 null", body(buffered));
	}

	@Test
	void responseBodiesEndWhereTheyShould() throws Exception {
		server = new RawHttpServer(r -> {
			switch (r.target) {
			case "/chunked":
				// The chunk extension ";x=y" and the trailer line must be skipped, leaving the
				// data of the two chunks, "hello" and " world".
				return "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6;x=y\r\n world\r\n0\r\nTrailer: t\r\n\r\n";
			case "/close":
				// No length is given, so the body runs until the server closes the socket.
				return "HTTP/1.0 200 OK\r\nConnection: close\r\n\r\nuntil close";
			case "/continue":
				// The interim 100 is skipped; the code and body come from the final 201.
				return "HTTP/1.1 100 Continue\r\n\r\n" + response(201, "", "created");
			default:
				return response(204, "", "");
			}
		});
		assertEquals("hello world", body(open(server.url("/chunked"))));
		assertEquals("until close", body(open(server.url("/close"))));
		HttpURLConnection c = open(server.url("/continue"));
		assertEquals("created", body(c));
		assertEquals(201, c.getResponseCode());
		HttpURLConnection none = open(server.url("/none"));
		// A 204 has no content, so the stream is at its end at once.
		assertEquals(-1, none.getInputStream().read());
		assertEquals(204, none.getResponseCode());
	}

	@Test
	void serverErrorsTimeoutsAndKeepAlive() throws Exception {
		server = new RawHttpServer(r -> {
			// Sleeps longer than the 300 ms timeout used below.
			if (r.target.equals("/slow")) Thread.sleep(1500);
			if (r.target.equals("/stale")) return stale++ == 0 ? "" : response(200, "", "retried");
			// The status is taken from the path, e.g. "/503" gives 503.
			return response(Integer.parseInt(r.target.substring(1)), "", "answer");
		});
		NetException e = assertThrows(NetException.class, () -> body(open(server.url("/503"))));
		assertEquals("Server error: 503 Status503", e.getMessage());
		assertThrows(Net504Exception.class, () -> body(open(server.url("/504"))));
		// A 500 is returned as a body rather than thrown.
		assertEquals("answer", body(open(server.url("/500"))));
		System.setProperty("watt.net.http501-599.throwException", "false");
		// With the property "false", the same 503 no longer throws.
		assertEquals("answer", body(open(server.url("/503"))));

		// The timeout of 300 ms in the context ends the read before the handler's 1500 ms sleep.
		assertThrows(SocketTimeoutException.class, () -> body(open(server.url("/slow"), "timeout", 300)));

		int before = server.connections.get();
		assertEquals("answer", body(open(server.url("/200"), "keepalive", 2)));
		assertEquals("answer", body(open(server.url("/200"), "keepalive", 2)));
		// With keepalive the first request opens one connection and the second uses it again, so
		// the count rises by only one.
		assertEquals(before + 1, server.connections.get(), "the second request reuses the pooled connection");

		// the server closes the pooled connection without an answer: the request goes again on a new one
		assertEquals("retried", body(open(server.url("/stale"), "keepalive", 2)));
		// The retry opens exactly one new connection, and the server sees /stale twice.
		assertEquals(before + 2, server.connections.get());
		assertEquals(2, server.requests.stream().filter(r -> r.target.equals("/stale")).count());
	}

	/** An HTTPS server with the test PKI's server key, that asks for a client certificate. */
	static RawHttpServer tlsServer(RawHttpServer.Handler handler) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(TestPki.store("server-key"))) {
			ks.load(in, TestPki.PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, TestPki.PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// The CA is added to the same store before the trust manager is initialised, so client
		// certificates issued by it are trusted; the key manager was already built from the key
		// entry.
		ks.setCertificateEntry("ca", TestPki.CA);
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Port 0 picks any free port; the socket listens on loopback only, with a backlog of 50.
		SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// "Want" rather than "need": clients without a certificate still complete the handshake
		// and are reported as anonymous.
		ss.setWantClientAuth(true);
		return new RawHttpServer(ss, handler);
	}

	@Test
	void httpsTrustsTheTruststoreAndPresentsTheClientKey() throws Exception {
		server = tlsServer(r -> {
			Certificate[] peer;
			try {
				// getPeerCertificates throws SSLPeerUnverifiedException when the client sent no
				// certificate.
				peer = ((SSLSocket) r.socket).getSession().getPeerCertificates();
			} catch (SSLPeerUnverifiedException e) {
				peer = null;
			}
			return response(200, "", peer == null ? "anonymous" : ((X509Certificate) peer[0]).getSubjectX500Principal().getName());
		});
		String url = "https://localhost:" + server.port() + "/";
		TestPki.alias("trust");
		// only-other is built from OTHER_CA alone, and the last assertion expects the server's
		// chain to be rejected under it.
		TestPki.trustStore("only-other", TestPki.OTHER_CA);
		TestPki.alias("only-other");
		TestPki.alias("client-key");
		try {
			wmChainVerifier.outboundTruststoreChanged("trust");
			// No client key property is set yet, so the server sees no client certificate.
			assertEquals("anonymous", body(open(url)));
			System.setProperty("watt.security.ssl.keyStoreAlias", "client-key");
			System.setProperty("watt.security.ssl.keyAlias", "client");
			// The two properties pick the client keystore alias and key alias; the server then
			// reports the certificate's subject.
			assertEquals("CN=Client", body(open(url)));

			wmChainVerifier.outboundTruststoreChanged("only-other");
			SSLException e = assertThrows(SSLException.class, () -> body(open(url)), "a server the truststore does not know");
			// The verifier's message arrives as the cause of the SSLException.
			assertEquals("The server's certificate chain is not trusted", e.getCause().getMessage());
		} finally {
			System.clearProperty("watt.security.ssl.keyStoreAlias");
			System.clearProperty("watt.security.ssl.keyAlias");
			// Switched back to "trust" so that later tests connect normally.
			wmChainVerifier.outboundTruststoreChanged("trust");
		}
	}

	@Test
	void shutdownClosesTheSocketsOfRunningRequests() throws Exception {
		server = new RawHttpServer(r -> {
			// The client must fail well before this 3000 ms sleep ends.
			Thread.sleep(3000);
			return response(200, "", "late");
		});
		java.util.concurrent.CompletableFuture<Exception> failure = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			try {
				// maxRetries 0 lets the closed socket surface as an exception instead of a new
				// attempt.
				body(open(server.url("/"), "maxRetries", 0));
				return null;
			} catch (Exception e) {
				return e;
			}
		});
		while (server.requests.isEmpty()) Thread.sleep(10);
		long start = System.currentTimeMillis();
		com.wm.util.lifecycle.LifecycleManager.shutdown();
		assertTrue(failure.get() instanceof java.net.SocketException);
		// Ending in under 2000 ms, well before the handler's 3000 ms, shows that shutdown closed
		// the socket.
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	void redirects() throws Exception {
		RawHttpServer other = new RawHttpServer(r -> response(200, "", "other " + r.header("Authorization")));
		server = new RawHttpServer(r -> {
			switch (r.target) {
			case "/302": return response(302, "Location: /target\r\n", "");
			// The relative "target" is resolved against /307, giving /target.
			case "/307": return response(307, "Location: target\r\n", "");
			case "/away": return response(302, "Location: " + other.url("/") + "\r\n", "");
			case "/loop": return response(302, "Location: /loop\r\n", "");
			default: return response(200, "", r.method + " " + r.body() + " " + r.header("Authorization"));
			}
		});
		try {
			HttpURLConnection post = open(server.url("/302"));
			post.setRequestMethod("POST");
			post.getOutputStream().write("body".getBytes());
			// After a 302 the POST becomes a GET with no body and no Authorization, hence "GET
			// null".
			assertEquals("GET  null", body(post));

			HttpURLConnection keep = open(server.url("/307"));
			keep.setRequestMethod("POST");
			keep.setHttpAuth("u", "p");
			keep.getOutputStream().write("body".getBytes());
			// A 307 to the same origin keeps the method, the body and the Basic credentials.
			assertEquals("POST body Basic dTpw", body(keep));
			// getURL reports the URL the redirect ended at.
			assertEquals(server.url("/target"), keep.getURL().toString());

			HttpURLConnection away = open(server.url("/away"));
			away.setHttpAuth("u", "p");
			// The redirect to another port drops the Authorization header.
			assertEquals("other null", body(away), "credentials stay with their origin");

			NetException e = assertThrows(NetException.class, () -> body(open(server.url("/loop"))));
			assertEquals(NetExceptionBundle.MAX_REDIRECTS, e.key);
			// The first request plus the redirects followed before the limit error make six
			// requests to /loop.
			assertEquals(6, server.requests.stream().filter(r -> r.target.equals("/loop")).count());

			// followRedirect is passed as the string "false", and the 302 is returned as is.
			HttpURLConnection stay = open(server.url("/302"), "followRedirect", "false");
			body(stay);
			assertEquals(302, stay.getResponseCode());
		} finally {
			other.close();
		}
	}

	/**
	 * The user name picks which client's cookies in the shared jar are sent and updated.
	 */
	private String request(String client, java.util.Vector<HttpCookie> jar, String url) throws Exception {
		HttpURLConnection c = open(url.startsWith("/") ? server.url(url) : url);
		c.setUserName(client);
		c.setCookies(jar);
		return body(c);
	}

	@Test
	void cookiesAreKeptPerClientAndSentWhereTheyMatch() throws Exception {
		server = new RawHttpServer(r -> {
			switch (r.target) {
			// Both cookies are set on a redirect and must be sent on the follow-up request to
			// /home.
			case "/login": return response(302, "Location: /home\r\nSet-Cookie: id=42; Path=/\r\nSet-Cookie: tmp=1; Path=/\r\n", "");
			// Max-Age=0 removes tmp, and id is replaced by 43.
			case "/logout": return response(200, "Set-Cookie: tmp=gone; Path=/; Max-Age=0\r\nSet-Cookie: id=43; Path=/\r\n", "x");
			case "/set": return response(200, "Set-Cookie: s=1; Secure\r\nSet-Cookie: foreign=x; Domain=localhost\r\nSet-Cookie: app=1; Path=/app\r\n", "x");
			// A target such as "/who=a" sets the cookie who=a; every default reply echoes the
			// Cookie header, or "null" without one.
			default: return response(200, r.target.startsWith("/who=") ? "Set-Cookie: " + r.target.substring(1) + "; Path=/\r\n" : "", String.valueOf(r.header("Cookie")));
			}
		});
		HttpURLConnection c = open(server.url("/login"));
		c.setUserName("alice");
		assertEquals("id=42; tmp=1", body(c), "sent across the redirect");
		java.util.Vector<HttpCookie> jar = c.getCookies();
		request("alice", jar, "/logout");
		assertEquals("id=43", request("alice", jar, "/who=a"), "the expired cookie is gone");
		// Bob has no cookies yet, so none of Alice's are sent.
		assertEquals("null", request("bob", jar, "/who=b"), "cookies of another client stay home");
		assertEquals("id=43; who=a", request("alice", jar, "/page"), "each client keeps its own cookie of one name");
		assertEquals("who=b", request("bob", jar, "/page"));
		request("alice", jar, "/set");
		// The Secure cookie s is not sent over http, and app=1 with Path=/app does not match
		// /apple.
		assertEquals("id=43; who=a", request("alice", jar, "/apple/page"), "no secure cookie over http, no path that only begins alike");
		assertEquals("id=43; who=a; app=1", request("alice", jar, "/app/page"));
		assertEquals("null", request("alice", jar, "http://localhost:" + server.port() + "/page"), "a Domain the host is not in is not stored");
	}
}
