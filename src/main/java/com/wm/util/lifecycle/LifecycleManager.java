/*
 * Static registry of shutdown listeners; a listener that is added twice is told twice.
 */
package com.wm.util.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered listeners; shutdown() tells each of them.
 */
public class LifecycleManager {

	private static final List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

	public static synchronized void registerLifecycleListener(LifecycleListener listener) {
		listeners.add(listener);
	}

	public static synchronized void unregisterLifecycleListener(LifecycleListener listener) {
		listeners.remove(listener);
	}

	public static void shutdown() {
		List<LifecycleListener> current;
		synchronized (LifecycleManager.class) {
			// shutdown works on a copy taken under the lock, so listeners may unregister while
			// they are being called.
			current = new ArrayList<LifecycleListener>(listeners);
		}
		for (LifecycleListener listener : current) {
			listener.shutdown();
		}
	}
}
