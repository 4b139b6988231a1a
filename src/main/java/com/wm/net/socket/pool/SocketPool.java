package com.wm.net.socket.pool;

import com.softwareag.net.IPAddressUtil;
import com.wm.net.ISProxy;
import com.wm.net.JSocksUtil;
import com.wm.security.TrustManager;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.SSLSocket;

/**
 * The idle sockets of one host, port, protocol and identity, or of one local port (a port
 * pool, for sockets that a gateway hands in).
 */
public class SocketPool {

	private final String host;
	private final int port;
	private final String protocol;
	private final boolean doHandShake;
	private final boolean rg;
	private String key;
	private int maxKeepAliveConns;
	private int keepAliveTimeout;
	private final LinkedList<SocketWrapper> idle = new LinkedList<SocketWrapper>();

	public SocketPool(String host, int port, String protocol, boolean doHandShake) {
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.doHandShake = doHandShake;
		this.rg = false;
	}

	/**
	 * The identity (the client certificate's key) only tells pools apart; it is part of the key.
	 */
	public SocketPool(String host, int port, String protocol, boolean doHandShake, String identity) {
		this(host, port, protocol, doHandShake);
	}

	public SocketPool(int port) {
		this.host = null;
		this.port = port;
		this.protocol = null;
		this.doHandShake = false;
		this.rg = true;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setMaxKeepAliveConns(int max) {
		maxKeepAliveConns = max;
	}

	/**
	 * Seconds an idle socket may wait in the pool; 0 or less sets no limit.
	 */
	public void setKeepAliveTimeout(int seconds) {
		keepAliveTimeout = seconds;
	}

	public boolean isRG() {
		return rg;
	}

	public synchronized boolean isEmpty() {
		return idle.isEmpty();
	}

	/**
	 * A thread starts or stops waiting for a socket of this port pool; nothing is kept of it.
	 */
	public void addWaiter() {
	}

	public void removeWaiter() {
	}

	/**
	 * The most recently used idle socket that is alive, else a new connection. A context with
	 * isRetry true always gets a new connection.
	 */
	public SocketWrapper getSocketWrapper(Values context) throws IOException {
		if (!context.getBoolean("isRetry")) {
			while (true) {
				SocketWrapper wrapper;
				synchronized (this) {
					wrapper = idle.pollLast();
				}
				if (wrapper == null) {
					break;
				}
				if (wrapper.isAlive()) {
					if (SocketPoolManager.isDebug(host)) SocketPoolManager.log("<SocketPool> reusing " + wrapper + " from " + key);
					return wrapper;
				}
				wrapper.close();
			}
		}
		Socket socket = open(context);
		SocketWrapper wrapper = new SocketWrapper(host, port, socket);
		if (SocketPoolManager.isDebug(host)) SocketPoolManager.log("<SocketPool> new connection " + wrapper + " for " + key);
		return wrapper;
	}

	/**
	 * Returns a socket to the pool; past maxKeepAliveConns idle sockets it is closed instead. A
	 * port pool keeps every socket.
	 */
	public void put(SocketWrapper wrapper) {
		synchronized (this) {
			if (rg || idle.size() < maxKeepAliveConns) {
				idle.addLast(wrapper);
				return;
			}
		}
		wrapper.close();
	}

	/**
	 * A socket of a port pool; with test, only one that answers SocketWrapper.sendRGPing (a dead
	 * one is closed and dropped). Null when there is none.
	 */
	public Socket getSocket(boolean test) {
		while (true) {
			SocketWrapper wrapper;
			synchronized (this) {
				wrapper = idle.pollFirst();
			}
			if (wrapper == null) {
				return null;
			}
			if (!test || SocketWrapper.sendRGPing(wrapper.getSocket())) {
				return wrapper.getSocket();
			}
			wrapper.close();
		}
	}

	public void flush() {
		LinkedList<SocketWrapper> closing;
		synchronized (this) {
			closing = new LinkedList<SocketWrapper>(idle);
			idle.clear();
		}
		for (SocketWrapper wrapper : closing) {
			wrapper.close();
		}
	}

	/**
	 * Closes and drops the idle sockets that are past the keep-alive timeout, past the aging
	 * limit since their last use, past the usage limit, or dead.
	 */
	public void removeStaleSockets() {
		SocketPoolManager manager = SocketPoolManager.getCurrent();
		long now = System.currentTimeMillis();
		LinkedList<SocketWrapper> stale = new LinkedList<SocketWrapper>();
		synchronized (this) {
			for (Iterator<SocketWrapper> it = idle.iterator(); it.hasNext();) {
				SocketWrapper wrapper = it.next();
				long idleFor = now - wrapper.getLastused();
				if ((keepAliveTimeout > 0 && idleFor > keepAliveTimeout * 1000L)
						|| idleFor > manager.getAgingLimit()
						|| wrapper.getUsage() > manager.getUsageLimit()
						|| !(rg ? SocketWrapper.sendRGPing(wrapper.getSocket()) : wrapper.isAlive())) {
					it.remove();
					stale.add(wrapper);
				}
			}
		}
		for (SocketWrapper wrapper : stale) {
			if (SocketPoolManager.isDebug(host)) SocketPoolManager.log("<SocketPool> removing stale " + wrapper + " from " + key);
			wrapper.close();
		}
	}

	/**
	 * A new connection: plain TCP for http, TLS for https. Through a proxy (isProxy in the
	 * context) a SOCKS proxy is reached through JSocksUtil, and https through an HTTP proxy
	 * goes through a CONNECT tunnel.
	 */
	private Socket open(Values context) throws IOException {
		int timeout = Math.max(0, context.getInt("timeout", 0));
		ISProxy proxy = context.getBoolean("isProxy") ? (ISProxy) context.get("proxy") : null;
		boolean https = "https".equalsIgnoreCase(protocol);
		Socket socket;
		if (proxy != null && proxy.type() == Proxy.Type.SOCKS) {
			// the SOCKS target is the request's own host and port, whatever the pool was made for
			socket = JSocksUtil.createJSOCKSSocket(context.getString("host"), context.getInt("port", port), proxy);
		} else if (proxy != null && https) {
			socket = connect(proxy.getHostName(), proxy.getPort(), timeout);
			tunnel(socket, proxy);
		} else {
			socket = connect(host, port, timeout);
		}
		if (!https) {
			return socket;
		}
		try {
			SSLSocket ssl = (SSLSocket) TrustManager.getSSLContext().getSocketFactory()
					.createSocket(socket, host, port, true);
			if (doHandShake) {
				ssl.setSoTimeout(timeout);
				ssl.startHandshake();
			}
			return ssl;
		} catch (GeneralSecurityException gse) {
			socket.close();
			throw new IOException(gse.getMessage(), gse);
		} catch (IOException ioe) {
			socket.close();
			throw ioe;
		}
	}

	private static Socket connect(String host, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * Asks the HTTP proxy for a tunnel to this pool's host and port.
	 */
	private void tunnel(Socket socket, ISProxy proxy) throws IOException {
		String target = IPAddressUtil.concatHostAndPortString(host, port);
		StringBuilder request = new StringBuilder("CONNECT ").append(target).append(" HTTP/1.1\r\nHost: ")
				.append(target).append("\r\n");
		if (!Strings.isEmpty(proxy.getUsername())) {
			request.append("Proxy-Authorization: Basic ")
					.append(Base64.encodeUTF8(proxy.getUsername() + ":" + proxy.getPassword())).append("\r\n");
		}
		request.append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		InputStream in = socket.getInputStream();
		StringBuilder status = new StringBuilder();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				if (line.length() == 0) {
					break;
				}
				if (status.length() == 0) {
					status.append(line);
				}
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		}
		String[] parts = status.toString().split(" ", 3);
		if (c < 0 || parts.length < 2 || !parts[1].equals("200")) {
			socket.close();
			throw new IOException("Proxy tunnel to " + target + " failed: " + status);
		}
	}
}
