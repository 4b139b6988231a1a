/*
 * Serves scripted HTTP/1.1 for tests: a daemon thread accepts connections and gives each its own
 * daemon thread, which parses requests in turn with read and line, appends each to requests and
 * writes back exactly the string the handler returns. Connections are counted from 1 in accept
 * order, and every Request carries its connection number and socket, so a test can see whether a
 * client reused a connection.
 */
package com.wm.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scripted HTTP/1.1 server on loopback: each request is answered with the raw response its
 * handler gives; a response with "Connection: close" closes the connection after it.
 */
public class RawHttpServer implements Closeable {

	public interface Handler {
		String handle(Request request) throws Exception;
	}

	public static class Request {
		public String method, target;
		public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body;
		public int connection;
		public Socket socket;

		public String header(String name) {
			return headers.get(name);
		}

		public String body() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public final ServerSocket server;
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	public final AtomicInteger connections = new AtomicInteger();
	private final Handler handler;

	public RawHttpServer(Handler handler) throws IOException {
		// Port 0 lets the system choose a free port, which port() then reports.
		this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), handler);
	}

	public RawHttpServer(ServerSocket server, Handler handler) {
		this.server = server;
		this.handler = handler;
		Thread t = new Thread(this::acceptLoop);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/**
	 * Each line in headers must already end with CRLF, since only the blank line is added here.
	 * Content-Length counts UTF-8 bytes, not chars: body "hé" gives 3. The reason phrase is
	 * "Status" plus the code, as in "HTTP/1.1 404 Status404".
	 */
	public static String response(int code, String headers, String body) {
		return "HTTP/1.1 " + code + " Status" + code + "\r\n" + headers + "Content-Length: "
				+ body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = server.accept();
				int n = connections.incrementAndGet();
				Thread t = new Thread(() -> serve(s, n));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket s, int n) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				Request r = read(in);
				// null means the client closed or sent an empty first line; leaving the try closes
				// the socket.
				if (r == null) return;
				r.connection = n;
				r.socket = socket;
				requests.add(r);
				String response = handler.handle(r);
				if (response.isEmpty()) return; // closes without an answer
				out.write(response.getBytes(StandardCharsets.UTF_8));
				out.flush();
				// Matched only as a whole header line spelled this way; otherwise the loop reads
				// the next request on the same connection.
				if (response.contains("\r\nConnection: close\r\n")) return;
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	/**
	 * Splits the request line on spaces into method and target and reads headers up to the first
	 * empty line, joining repeated names: "Accept: a" and "Accept: b" give "a, b". A chunked body
	 * is read size line by size line, in hex so "1a" is 26 bytes, until a size of 0; otherwise
	 * Content-Length bytes are read, and with neither the body is empty, not null.
	 */
	static Request read(InputStream in) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty()) return null;
		Request r = new Request();
		String[] parts = line.split(" ");
		r.method = parts[0];
		r.target = parts[1];
		while (!(line = line(in)).isEmpty()) {
			int colon = line.indexOf(':');
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			r.headers.merge(name, value, (a, b) -> a + ", " + b);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
			int size;
			while ((size = Integer.parseInt(line(in).trim(), 16)) > 0) {
				body.write(in.readNBytes(size));
				line(in);
			}
			// Consumes the line after the zero-size chunk, so the next read starts on a request
			// line.
			line(in);
		} else if (r.header("Content-Length") != null) {
			body.write(in.readNBytes(Integer.parseInt(r.header("Content-Length"))));
		}
		r.body = body.toByteArray();
		return r;
	}

	/**
	 * Reads bytes up to LF and drops every CR, so "GET / HTTP/1.1\r\n" yields "GET / HTTP/1.1".
	 * Each byte becomes one char, so multibyte UTF-8 is not decoded. The result is null only when
	 * the stream ends before any byte; a last line without LF is still returned.
	 */
	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') sb.append((char) c);
		}
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	public void close() throws IOException {
		server.close();
	}
}
