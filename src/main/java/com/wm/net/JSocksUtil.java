/*
 * Opens a TCP connection to a SOCKS proxy and runs the version 4 or version 5 handshake that asks
 * it to connect to host and port; after that the socket carries the target's bytes directly. The
 * version comes from ISProxy.getSocksVersion, which defaults to 5.
 */
package com.wm.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Connections through a SOCKS proxy (version 4, or 4a for a name that does not resolve here, or
 * version 5 with user and password, where the proxy resolves the name).
 */
public class JSocksUtil {

	public static Socket createJSOCKSSocket(String host, int port, ISProxy proxy) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(proxy.getHostName(), proxy.getPort()));
			if (proxy.getSocksVersion() == 4) {
				socks4(socket, host, port, proxy);
			} else {
				socks5(socket, host, port, proxy);
			}
			return socket;
		} catch (IOException ioe) {
			socket.close();
			throw ioe;
		}
	}

	/**
	 * SOCKS 4 with the target's IPv4 address; a name that does not resolve here goes to the
	 * proxy as in 4a.
	 */
	private static void socks4(Socket socket, String host, int port, ISProxy proxy) throws IOException {
		OutputStream out = socket.getOutputStream();
		byte[] user = bytes(proxy.getUsername());
		byte[] address = { 0, 0, 0, 1 }; // 0.0.0.1: the proxy resolves the name that follows the user
		try {
			InetAddress resolved = InetAddress.getByName(host);
			// An IPv6 result or an unresolved name keeps the placeholder, so the name is sent for
			// the proxy to resolve.
			if (resolved instanceof Inet4Address) {
				address = resolved.getAddress();
			}
		} catch (UnknownHostException uhe) {
			// the proxy may know it
		}
		byte[] name = address[0] == 0 ? bytes(host) : new byte[0];
		// Layout: version, command, two port bytes, four address bytes, user, zero byte, then name
		// and zero byte when present; the zero bytes are already in the new array. User "bob" and
		// unresolved "example.org" give 9 + 3 + 12 = 24 bytes.
		byte[] request = new byte[9 + user.length + (name.length == 0 ? 0 : name.length + 1)];
		request[0] = 4;
		request[1] = 1;
		// The port goes high byte first: 8080 becomes 0x1F, 0x90.
		request[2] = (byte) (port >> 8);
		request[3] = (byte) port;
		System.arraycopy(address, 0, request, 4, 4);
		System.arraycopy(user, 0, request, 8, user.length);
		System.arraycopy(name, 0, request, 9 + user.length, name.length);
		out.write(request);
		out.flush();
		byte[] reply = new byte[8];
		new DataInputStream(socket.getInputStream()).readFully(reply);
		// Only code 90 grants the connection; another code is reported as an unsigned number.
		if (reply[1] != 90) {
			throw new IOException("SOCKS4 proxy refused the connection to " + host + ":" + port + " (" + (reply[1] & 0xff) + ")");
		}
	}

	private static void socks5(Socket socket, String host, int port, ISProxy proxy) throws IOException {
		OutputStream out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		boolean withUser = proxy.getUsername() != null && proxy.getUsername().length() > 0;
		// The greeting offers no authentication (0) and, when a user is set, user and password
		// (2).
		out.write(withUser ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
		out.flush();
		int method = readReply(in, 2)[1] & 0xff;
		if (method == 2 && withUser) {
			byte[] user = bytes(proxy.getUsername());
			byte[] password = bytes(proxy.getPassword());
			// Version 1 of the user and password exchange, each field preceded by its length byte;
			// status 0 in the reply means accepted.
			out.write(1);
			out.write(user.length);
			out.write(user);
			out.write(password.length);
			out.write(password);
			out.flush();
			if (readReply(in, 2)[1] != 0) {
				throw new IOException("SOCKS5 proxy refused the user " + proxy.getUsername());
			}
		} else if (method != 0) {
			throw new IOException("SOCKS5 proxy accepts none of the offered authentication methods");
		}
		byte[] name = bytes(host);
		// The connect request uses address type 3, a domain name, so the proxy resolves host
		// itself.
		out.write(new byte[] { 5, 1, 0, 3, (byte) name.length });
		out.write(name);
		out.write(new byte[] { (byte) (port >> 8), (byte) port });
		out.flush();
		byte[] reply = readReply(in, 4);
		if (reply[1] != 0) {
			throw new IOException("SOCKS5 proxy refused the connection to " + host + ":" + port + " (" + reply[1] + ")");
		}
		// The bound address in the reply is 4 bytes for type 1, 16 for type 4, otherwise a length
		// byte then a name; it and the 2-byte port are read and discarded so the stream starts at
		// the target's data.
		int addressLength = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte();
		readReply(in, addressLength + 2);
	}

	private static byte[] readReply(InputStream in, int length) throws IOException {
		byte[] reply = new byte[length];
		// readFully blocks until all bytes arrive and throws EOFException when the proxy closes
		// first.
		new DataInputStream(in).readFully(reply);
		return reply;
	}

	private static byte[] bytes(String s) {
		// A null user or password becomes empty, so its length byte is 0.
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
