/*
 * Tests proxy choice and use: a target RawHttpServer, an HTTP proxy and a SOCKS proxy start before
 * each test and close after it. Proxy aliases are watt.net.proxy.<name>.* system properties, and
 * every such property is removed after each test. A connection names an alias with the proxyAlias
 * context value or, without one, uses the default aliases chosen by ISProxySelector. Assertions
 * read each proxy's seen list to check what it was asked.
 */
package com.wm.net;

import static com.wm.net.HttpTest.body;
import static com.wm.net.HttpTest.open;
import static com.wm.net.RawHttpServer.response;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.security.TestPki;
import com.wm.security.cert.wmChainVerifier;

import com.wm.net.socket.pool.SocketPoolManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProxyTest {

	private RawHttpServer server;
	private Proxies.Http http;
	private Proxies.Socks socks;

	@BeforeEach
	void start() throws Exception {
		server = new RawHttpServer(r -> response(200, "", "target saw " + r.target));
		http = new Proxies.Http();
		socks = new Proxies.Socks();
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
		http.close();
		socks.close();
		// Removes the alias settings as well as the bypass, aliases and fallback settings, so none
		// of them reach later tests.
		System.getProperties().keySet().removeIf(k -> k.toString().startsWith("watt.net.proxy."));
	}

	/**
	 * Extra name/value pairs are set after the defaults, so "status", "Disabled" replaces
	 * "Enabled".
	 */
	static void alias(String name, String protocol, int port, String... more) {
		String p = "watt.net.proxy." + name + ".";
		System.setProperty(p + "host", "127.0.0.1");
		System.setProperty(p + "port", String.valueOf(port));
		System.setProperty(p + "protocol", protocol);
		System.setProperty(p + "status", "Enabled");
		for (int i = 0; i < more.length; i += 2) System.setProperty(p + more[i], more[i + 1]);
	}

	@Test
	void httpThroughAnHttpProxy() throws Exception {
		alias("web", "http", http.port(), "username", "u", "password", "p");
		http.required = "u:p";
		// Through an HTTP proxy the request line carries the absolute URL, which the proxy
		// forwards unchanged, so the target sees the full URL.
		assertEquals("target saw " + server.url("/x?y=1"), body(open(server.url("/x?y=1"), "proxyAlias", "web")));
		assertEquals("GET " + server.url("/x?y=1") + " HTTP/1.1 | Basic dTpw", http.seen.get(0));

		System.clearProperty("watt.net.proxy.web.password");
		// With the alias's password gone, the request fails before any response is read.
		IOException e = assertThrows(IOException.class, () -> body(open(server.url("/"), "proxyAlias", "web")));
		assertTrue(e.getMessage().contains("password is missing"), e.getMessage());
	}

	@Test
	void tunnelAndSocksReachTheOriginWithoutProxyCredentialsInOriginForm() throws Exception {
		TestPki.alias("trust");
		wmChainVerifier.outboundTruststoreChanged("trust");
		try (RawHttpServer tls = HttpTest.tlsServer(r -> response(200, "", r.target + " " + r.header("Proxy-Authorization")))) {
			alias("tunnel", "https", http.port(), "username", "u", "password", "p");
			http.required = "u:p";
			// Through the CONNECT tunnel the origin sees the origin-form "/t" and no
			// Proxy-Authorization.
			assertEquals("/t null", body(open("https://localhost:" + tls.port() + "/t", "proxyAlias", "tunnel")));
			assertEquals("CONNECT localhost:" + tls.port() + " HTTP/1.1 | Basic dTpw", http.seen.get(0));
		}

		// keep-alive through SOCKS: a sweep drops the pool while its socket is out, and the
		// socket given back makes it anew; a second socket of that pool still goes to the origin
		alias("s5", "socks", socks.port());
		HttpURLConnection first = open(server.url("/1"), "proxyAlias", "s5", "keepalive", 2);
		InputStream in = first.getInputStream();
		// A pool sweep runs while the first connection's socket is still in use.
		SocketPoolManager.getCurrent().run();
		in.readAllBytes();
		first.disconnect();
		HttpURLConnection held = open(server.url("/2"), "proxyAlias", "s5", "keepalive", 2);
		InputStream heldIn = held.getInputStream();
		// While held keeps its socket, this request needs a second socket from the same pool; the
		// 3000 ms timeout bounds the wait if it went astray.
		assertEquals("target saw /3?x", body(open(server.url("/3?x"), "proxyAlias", "s5", "keepalive", 2, "timeout", 3000)));
		// held's response is read only now and is still intact.
		assertEquals("target saw /2", new String(heldIn.readAllBytes()));
		held.disconnect();
	}

	@Test
	void httpAndHttpsThroughSocks() throws Exception {
		alias("s5", "socks", socks.port(), "socksVersion", "5", "username", "su", "password", "sp");
		socks.required = "su:sp";
		assertEquals("target saw /a", body(open(server.url("/a"), "proxyAlias", "s5")));
		assertEquals("5 su 127.0.0.1:" + server.port(), socks.seen.get(0));

		TestPki.alias("trust");
		wmChainVerifier.outboundTruststoreChanged("trust");
		try (RawHttpServer tls = HttpTest.tlsServer(r -> response(200, "", "secret"))) {
			// A SOCKS4 request only sends a user id; the SOCKS4 path in the proxy never checks
			// required.
			alias("s4", "socks", socks.port(), "socksVersion", "4", "username", "me");
			assertEquals("secret", body(open("https://localhost:" + tls.port() + "/", "proxyAlias", "s4")));
			// Index 1, since the SOCKS5 request above added the first entry.
			assertEquals("4 me 127.0.0.1:" + tls.port(), socks.seen.get(1));
		}
		socks.required = "su:other";
		// The password no longer matches, so the proxy replies with failure and closes the
		// connection.
		assertThrows(IOException.class, () -> body(open(server.url("/a"), "proxyAlias", "s5")));
	}

	@Test
	void aliasesAreChecked() throws Exception {
		// An alias whose protocol is ftp does not serve http URLs.
		alias("ftponly", "ftp", http.port());
		alias("off", "http", http.port(), "status", "Disabled");
		assertTrue(assertThrows(IOException.class, () -> body(open(server.url("/"), "proxyAlias", "nope"))).getMessage().contains("\"nope\" is unknown"));
		assertTrue(assertThrows(IOException.class, () -> body(open(server.url("/"), "proxyAlias", "ftponly"))).getMessage().contains("unknown or does not serve"));
		assertTrue(assertThrows(IOException.class, () -> body(open(server.url("/"), "proxyAlias", "off"))).getMessage().contains("is disabled"));
		System.setProperty("watt.net.proxy.bypass", "other.example, 127.0.0.1");
		assertEquals("target saw /", body(open(server.url("/"), "proxyAlias", "off")), "a bypassed host goes direct");
		// Every request went direct or failed first, so the HTTP proxy saw nothing.
		assertTrue(http.seen.isEmpty());
	}

	@Test
	void defaultProxiesAreTriedInTurn() throws Exception {
		int dead;
		// Nothing listens on this port once the socket closes, so connecting to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		alias("broken", "http", dead, "default", "true");
		alias("good", "http", http.port(), "default", "true");
		alias("notdefault", "http", http.port());
		alias("sock", "socks", socks.port(), "default", "true");
		System.setProperty("watt.net.proxy.aliases", "broken,good,notdefault,sock");
		// The aliases list sets the order; only those marked default are chosen, so notdefault is
		// left out.
		List<Proxy> chosen = ISProxySelector.getDefault().select(new URI(server.url("/")));
		assertEquals(List.of(dead, http.port(), socks.port()),
				chosen.stream().map(p -> ((InetSocketAddress) p.address()).getPort()).toList());

		// Without proxyAlias the defaults are tried in turn: broken is refused and good serves.
		assertEquals("target saw " + server.url("/d"), body(open(server.url("/d"))));
		assertEquals(1, http.seen.size(), "the broken proxy failed, the next one served");

		System.setProperty("watt.net.proxy.aliases", "broken");
		// With only the broken proxy, the request goes direct by default.
		assertEquals("target saw /f", body(open(server.url("/f"))), "falls back to a direct connection");
		System.setProperty("watt.net.proxy.fallbackToDirectConnection", "false");
		// With fallback turned off, the refused proxy makes the request fail.
		assertThrows(IOException.class, () -> body(open(server.url("/f"))));
		System.setProperty("watt.net.proxy.bypass", "127.0.0.1");
		// A bypassed host gets only NO_PROXY from the selector.
		assertEquals(List.of(Proxy.NO_PROXY), ISProxySelector.getDefault().select(new URI(server.url("/"))));
	}
}
