package com.wm.net.socket.pool;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

/**
 * A pooled socket with the time it was last used and how often it was used.
 */
public class SocketWrapper {

	private final String hostAddress;
	private final int port;
	private final Socket socket;
	private long lastUsed = System.currentTimeMillis();
	private boolean isNew = true;
	private int usage;

	public SocketWrapper(String hostAddress, int port, Socket socket) {
		this.hostAddress = hostAddress;
		this.port = port;
		this.socket = socket;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setLastused(long time) {
		lastUsed = time;
	}

	long getLastused() {
		return lastUsed;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isNew() {
		return isNew;
	}

	public void incrUsage() {
		usage++;
	}

	int getUsage() {
		return usage;
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void close() {
		close(socket);
	}

	/**
	 * An idle socket is alive while it is open and, for a plain socket, the peer has not closed
	 * it or sent anything unasked.
	 */
	boolean isAlive() {
		if (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
			return false;
		}
		if (socket instanceof SSLSocket) {
			return true;
		}
		try {
			int timeout = socket.getSoTimeout();
			socket.setSoTimeout(1);
			try {
				InputStream in = socket.getInputStream();
				in.read();
				return false;
			} catch (SocketTimeoutException ste) {
				return true;
			} finally {
				socket.setSoTimeout(timeout);
			}
		} catch (IOException ioe) {
			return false;
		}
	}

	public String toString() {
		return hostAddress + ":" + port + " " + socket;
	}

	public static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				// already closed
			}
		}
	}

	/**
	 * A liveness probe: TCP urgent data, which the peer's data stream never sees. It fails for a
	 * closed socket, and for a peer that closed or reset the connection (the first probe makes
	 * such a peer answer with a reset, which the second one meets).
	 */
	public static boolean sendRGPing(Socket socket) {
		if (socket == null || socket.isClosed()) {
			return false;
		}
		try {
			socket.sendUrgentData(0);
			Thread.sleep(5);
			socket.sendUrgentData(0);
			return true;
		} catch (IOException ioe) {
			return false;
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
