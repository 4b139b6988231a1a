/*
 * Runs an FTP control server for tests on the given address: each accepted connection is greeted
 * with greeting, and every command line is appended to commands before it is answered. A line
 * found exactly in replies gets that reply and nothing more; otherwise a built-in reply follows,
 * and transfer commands move raw bytes between files and a data connection set up by the last
 * PASV, EPSV, PORT or EPRT on that control connection.
 */
package com.wm.net;

import java.io.BufferedInputStream;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small FTP server on loopback whose replies are exact: files are kept and sent as raw bytes,
 * commands are recorded, and a reply set for a whole command line replaces the built-in one.
 */
class ScriptedFtpServer implements Closeable {

	final ServerSocket server;
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Map<String, String> replies = new ConcurrentHashMap<String, String>();
	final List<String> commands = new CopyOnWriteArrayList<String>();
	volatile String greeting = "220 ready";

	ScriptedFtpServer(InetAddress address) throws IOException {
		server = new ServerSocket(0, 50, address);
		Proxies.daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Proxies.daemon(() -> serve(s));
				}
			} catch (IOException e) {
				// closed
			}
		});
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve(Socket control) {
		try (Socket s = control) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			reply(out, greeting);
			ServerSocket passive = null;
			String[] active = null;
			String line;
			while ((line = RawHttpServer.line(in)) != null) {
				commands.add(line);
				String verb = line.split(" ")[0].toUpperCase();
				// The verb keeps its length when upper-cased, so "retr a.txt" gives verb "RETR"
				// and arg "a.txt"; a bare "QUIT" gives an empty arg.
				String arg = line.length() > verb.length() ? line.substring(verb.length() + 1) : "";
				// Checked before the switch, so a scripted reply to a transfer line opens no data
				// connection and changes no files.
				if (replies.containsKey(line)) {
					reply(out, replies.get(line));
					continue;
				}
				switch (verb) {
				case "USER": reply(out, "331 password please"); break;
				case "PASS": case "ACCT": reply(out, "230 logged in"); break;
				case "QUIT": reply(out, "221 bye"); return;
				case "PASV": case "EPSV":
					// A one-use listener on the control connection's local address; it is closed
					// and cleared after the next transfer.
					passive = new ServerSocket(0, 1, s.getLocalAddress());
					int p = passive.getLocalPort();
					reply(out, verb.equals("EPSV") ? "229 Entering Extended Passive Mode (|||" + p + "|)"
							: "227 Entering Passive Mode (" + s.getLocalAddress().getHostAddress().replace('.', ',') + "," + (p >> 8) + "," + (p & 255) + ")");
					break;
				case "PORT":
					String[] n = arg.split(",");
					active = new String[] { n[0] + "." + n[1] + "." + n[2] + "." + n[3], String.valueOf(Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5])) };
					reply(out, "200 PORT ok");
					break;
				case "EPRT":
					String[] e = arg.split("\\|");
					active = new String[] { e[2], e[3] };
					reply(out, "200 EPRT ok");
					break;
				case "LIST": case "NLST": case "RETR": case "STOR": case "APPE": case "STOU":
					if (verb.equals("RETR") && !files.containsKey(arg)) {
						reply(out, "550 " + arg + ": no such file");
						break;
					}
					// STOU names the file from the current count, such as "unique2" when two files
					// exist, and reports that name in its 150 reply.
					String name = verb.equals("STOU") ? "unique" + files.size() : arg;
					reply(out, "150 opening data connection" + (verb.equals("STOU") ? " FILE: " + name : ""));
					// A passive listener takes precedence; the active address is never cleared, so
					// a later transfer without a new mode command connects to it again.
					try (Socket data = passive != null ? passive.accept() : new Socket(active[0], Integer.parseInt(active[1]))) {
						if (verb.equals("LIST") || verb.equals("NLST")) {
							data.getOutputStream().write(String.join("\r\n", files.keySet()).concat("\r\n").getBytes(StandardCharsets.UTF_8));
						} else if (verb.equals("RETR")) {
							data.getOutputStream().write(files.get(arg));
						} else {
							byte[] got = data.getInputStream().readAllBytes();
							// APPE appends to an existing file while STOR and STOU replace it; the
							// function runs only when the name already exists.
							files.merge(name, got, (a, b) -> verb.equals("APPE") ? concat(a, b) : b);
						}
					}
					if (passive != null) passive.close();
					passive = null;
					reply(out, "226 transfer complete");
					break;
				default:
					reply(out, List.of("TYPE", "NOOP", "SITE", "OPEN").contains(verb) ? "200 ok" : "500 unknown " + verb);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void reply(OutputStream out, String reply) throws IOException {
		out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void close() throws IOException {
		server.close();
	}
}
