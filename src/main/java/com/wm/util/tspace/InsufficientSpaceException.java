/*
 * Thrown when a reservation would pass the configured byte limit.
 */
package com.wm.util.tspace;

public class InsufficientSpaceException extends ReservationException {

	private static final long serialVersionUID = 1L;

	public InsufficientSpaceException(String message) {
		super(message);
	}
}
