/*
 * A NetException subtype, so a gateway timeout can be caught apart; its message comes from the
 * bundle the same way.
 */
package com.wm.net;

/**
 * A 504 Gateway Timeout answer.
 */
public class Net504Exception extends NetException {

	private static final long serialVersionUID = 1L;

	public Net504Exception(Class<?> bundle, String key, String source, Object... args) {
		super(bundle, key, source, args);
	}
}
