package com.wm.net;

import com.wm.net.socket.pool.SocketWrapper;
import com.wm.util.lifecycle.LifecycleListener;

import java.net.Socket;

/**
 * Closes the socket of a request that is still running when the process shuts down.
 */
public class NetURLConnectionLifecycleListener implements LifecycleListener {

	private final Socket socket;

	public NetURLConnectionLifecycleListener(Socket socket) {
		this.socket = socket;
	}

	public void shutdown() {
		SocketWrapper.close(socket);
	}
}
