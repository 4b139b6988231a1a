package com.wm.net.socket.pool;

import com.wm.security.keystore.ISKeyStoreManager;

/**
 * Keeps the key material of TLS connections current: each sweeper interval it has the keystore
 * manager reload the truststores whose files changed.
 */
public class SocketFactoryMonitor extends Thread {

	private static SocketFactoryMonitor instance;

	private SocketFactoryMonitor() {
		super("SocketFactory Monitor");
		setDaemon(true);
	}

	public static synchronized SocketFactoryMonitor getInstance() {
		if (instance == null) {
			instance = new SocketFactoryMonitor();
		}
		return instance;
	}

	public void run() {
		while (!isInterrupted()) {
			try {
				sleep(SocketPoolManager.getSweeperInterval() * 1000L);
				ISKeyStoreManager.getInstance().refreshChangedTruststores();
			} catch (InterruptedException e) {
				break;
			} catch (Throwable t) {
				if (SocketPoolManager.isDebug()) t.printStackTrace();
			}
		}
	}
}
