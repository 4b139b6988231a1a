/*
 * Reports truststore file changes to the listeners registered for each alias. The first
 * registration for an alias records a stamp of its file, and refreshChangedTruststores compares
 * each alias's current stamp with the recorded one, stores the new one and calls that alias's
 * listeners. Dropping an alias's last listener removes its stamp too, so both maps hold the same
 * aliases.
 */
package com.wm.security.keystore;

import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the listeners of each truststore alias, and tells them when the alias's file has
 * changed since it was last seen.
 */
public class ISKeyStoreManager {

	private static final ISKeyStoreManager instance = new ISKeyStoreManager();

	private final Map<String, List<ISTruststoreListenerIf>> listeners = new HashMap<String, List<ISTruststoreListenerIf>>();
	private final Map<String, String> seen = new HashMap<String, String>();

	public static ISKeyStoreManager getInstance() {
		return instance;
	}

	public synchronized void registerTruststoreListener(ISTruststoreListenerIf listener, String alias) {
		List<ISTruststoreListenerIf> list = listeners.get(alias);
		if (list == null) {
			list = new ArrayList<ISTruststoreListenerIf>();
			listeners.put(alias, list);
			// Stamped at registration, so only changes made after this point are reported.
			seen.put(alias, stamp(alias));
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void unregisterTruststoreListener(ISTruststoreListenerIf listener, String alias) {
		List<ISTruststoreListenerIf> list = listeners.get(alias);
		if (list != null) {
			list.remove(listener);
			if (list.isEmpty()) {
				listeners.remove(alias);
				seen.remove(alias);
			}
		}
	}

	/**
	 * Tells the listeners of every truststore alias whose file changed since it was last seen.
	 */
	public void refreshChangedTruststores() {
		List<ISTruststoreListenerIf> toTell = new ArrayList<ISTruststoreListenerIf>();
		List<String> aliases = new ArrayList<String>();
		// Listeners are collected under the lock and called after it, so a listener that registers
		// or unregisters cannot alter the map while it is being iterated.
		synchronized (this) {
			for (Map.Entry<String, List<ISTruststoreListenerIf>> e : listeners.entrySet()) {
				String now = stamp(e.getKey());
				if (!now.equals(seen.get(e.getKey()))) {
					seen.put(e.getKey(), now);
					for (ISTruststoreListenerIf listener : e.getValue()) {
						toTell.add(listener);
						aliases.add(e.getKey());
					}
				}
			}
		}
		for (int i = 0; i < toTell.size(); i++) {
			try {
				toTell.get(i).trustStoreRefreshed(aliases.get(i));
			} catch (ServerException se) {
				// A ServerException from one listener is logged, and the remaining listeners are
				// still told.
				JournalLogger.logCritical(18, 6, se);
			}
		}
	}

	private static String stamp(String alias) {
		File file = ISKeyStoreAccessorUtil.getKeyStoreFile(alias);
		// Example: path /ks/t.jks, time 5000 and length 2048 give "/ks/t.jks@5000/2048", so a
		// change in either number is reported; an alias with no file gives "".
		return file == null ? "" : file.getPath() + "@" + file.lastModified() + "/" + file.length();
	}
}
