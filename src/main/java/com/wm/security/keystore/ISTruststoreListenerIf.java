package com.wm.security.keystore;

import com.wm.util.ServerException;

/**
 * Told when a truststore's file has changed.
 */
public interface ISTruststoreListenerIf {

	void trustStoreRefreshed(String trustStoreAlias) throws ServerException;
}
