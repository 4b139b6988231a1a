/*
 * Base checked exception for failures to reserve temporary disk space.
 */
package com.wm.util.tspace;

public class ReservationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReservationException(String message) {
		super(message);
	}
}
