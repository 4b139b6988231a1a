package com.wm.util.lifecycle;

/**
 * Told when the process shuts down.
 */
public interface LifecycleListener {

	void shutdown();
}
