/*
 * Loopback proxies for the tests: the base class runs an accept loop on a daemon thread and serves
 * each connection on its own daemon thread through serve, closing the socket if serve throws. Each
 * subclass reads its proxy handshake, records one line in seen, checks required, connects to the
 * target and pipes bytes both ways. Closing the server socket ends the accept loop.
 */
package com.wm.net;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Proxies on loopback for the tests: an HTTP proxy that forwards and tunnels, and a SOCKS 4/5
 * proxy. Each records what it was asked.
 */
abstract class Proxies implements Closeable {

	final ServerSocket server;
	/**
	 * Copy-on-write because serving threads add entries while the test thread reads them.
	 */
	final List<String> seen = new CopyOnWriteArrayList<String>();
	/** The credentials a client must give ("user:password"), or null. */
	volatile String required;

	Proxies() throws IOException {
		// Port 0 on loopback gives each proxy its own free port.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					daemon(() -> {
						try {
							serve(s);
						} catch (Exception e) {
							close(s);
						}
					});
				}
			} catch (IOException e) {
				// closed
			}
		});
	}

	int port() {
		return server.getLocalPort();
	}

	abstract void serve(Socket client) throws Exception;

	public void close() throws IOException {
		server.close();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// gone
		}
	}

	/** Copies both ways until either side closes. */
	static void pipe(Socket a, InputStream aIn, Socket b) {
		// One daemon thread per direction; aIn is passed in so bytes already buffered past the
		// header are forwarded rather than lost.
		daemon(() -> copy(aIn, b, a));
		daemon(() -> {
			try {
				copy(b.getInputStream(), a, b);
			} catch (IOException e) {
				// If b's stream cannot be opened, a is closed so the client does not wait.
				close(a);
			}
		});
	}

	private static void copy(InputStream in, Socket to, Socket from) {
		try {
			in.transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
		// When either direction ends, both sockets are closed, which also stops the copy running
		// the other way.
		close(to);
		close(from);
	}

	static class Http extends Proxies {

		Http() throws IOException {
		}

		void serve(Socket client) throws Exception {
			// Buffered so header lines can be read; the same stream goes to pipe to keep any body
			// bytes already read.
			InputStream in = new java.io.BufferedInputStream(client.getInputStream());
			StringBuilder head = new StringBuilder();
			String requestLine = RawHttpServer.line(in), line, auth = null;
			head.append(requestLine).append("\r\n");
			while (!(line = RawHttpServer.line(in)).isEmpty()) {
				head.append(line).append("\r\n");
				// 20 is the length of "proxy-authorization:", so auth holds the header's value.
				if (line.toLowerCase().startsWith("proxy-authorization:")) auth = line.substring(20).trim();
			}
			head.append("\r\n");
			// An entry is the request line, followed by " | " and the credentials when given.
			seen.add(requestLine + (auth == null ? "" : " | " + auth));
			// The whole header value must equal "Basic " plus the Base64 of required.
			if (required != null && !("Basic " + java.util.Base64.getEncoder().encodeToString(required.getBytes())).equals(auth)) {
				client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
						+ "Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
				client.close();
				return;
			}
			String[] parts = requestLine.split(" ");
			Socket target;
			// CONNECT carries host:port and gets a tunnel; any other method carries an absolute
			// URI, and the recorded head is forwarded to that host.
			if (parts[0].equals("CONNECT")) {
				String[] hostPort = parts[1].split(":");
				target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			} else {
				URI uri = new URI(parts[1]);
				target = new Socket(uri.getHost(), uri.getPort());
				target.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			}
			pipe(client, in, target);
		}
	}

	static class Socks extends Proxies {

		Socks() throws IOException {
		}

		void serve(Socket client) throws Exception {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// The first byte is the SOCKS version; any value but 4 is handled as version 5.
			int version = in.read();
			String host;
			int port;
			if (version == 4) {
				// Skips the command byte.
				in.read();
				port = in.readUnsignedShort();
				byte[] ip = in.readNBytes(4);
				String user = zeroTerminated(in);
				// An address of 0.0.0.x means a host name follows the user id.
				host = ip[0] == 0 && ip[1] == 0 && ip[2] == 0 ? zeroTerminated(in) : InetAddress.getByAddress(ip).getHostAddress();
				seen.add("4 " + user + " " + host + ":" + port);
				// Reply code 90 grants the request.
				out.write(new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 });
			} else {
				// Skips the method list: a count byte, then that many methods.
				in.readNBytes(in.read());
				String user = "";
				if (required != null) {
					// Chooses method 2, username and password; the next read skips that exchange's
					// version byte.
					out.write(new byte[] { 5, 2 });
					in.read();
					user = new String(in.readNBytes(in.read()));
					String password = new String(in.readNBytes(in.read()));
					boolean ok = required.equals(user + ":" + password);
					// Status 0 on success, 1 on failure, after which the connection is closed.
					out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
					if (!ok) {
						client.close();
						return;
					}
				} else {
					out.write(new byte[] { 5, 0 });
				}
				in.readNBytes(4); // version, command, reserved, address type (a name)
				// A name address is a length byte followed by that many bytes.
				host = new String(in.readNBytes(in.read()));
				port = in.readUnsignedShort();
				seen.add("5 " + user + " " + host + ":" + port);
				// Success, with an IPv4 address and port of zeros.
				out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			}
			pipe(client, in, new Socket(host, port));
		}

		private static String zeroTerminated(InputStream in) throws IOException {
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = in.read()) > 0) sb.append((char) c);
			return sb.toString();
		}
	}
}
