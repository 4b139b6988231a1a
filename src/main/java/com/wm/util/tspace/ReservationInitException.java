/*
 * Thrown when the reservation's folder or temporary file cannot be created.
 */
package com.wm.util.tspace;

public class ReservationInitException extends ReservationException {

	private static final long serialVersionUID = 1L;

	public ReservationInitException(String message) {
		super(message);
	}
}
