package com.wm.util.tspace;

import com.wm.util.Config;

import java.io.File;
import java.io.IOException;

/**
 * Hands out temporary disk space in the folder watt.server.tspace.location (the system's
 * temporary folder when unset), up to watt.server.tspace.max bytes in all (no limit when unset).
 */
public class ReservationAgent {

	public static final String LOCATION_PROP = "watt.server.tspace.location";
	public static final String MAX_PROP = "watt.server.tspace.max";

	private static final ReservationAgent current = new ReservationAgent();

	private long reserved;

	public static ReservationAgent current() {
		return current;
	}

	public synchronized Reservation createReservation(long size) throws ReservationException {
		claim(size);
		File dir = new File(Config.getProperty(System.getProperty("java.io.tmpdir"), LOCATION_PROP));
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			return new Reservation(File.createTempFile("tspace", ".dat", dir), size);
		} catch (IOException ioe) {
			reserved -= size;
			throw new ReservationInitException(ioe.getMessage());
		}
	}

	/**
	 * A reservation that cannot grow is given up: its space is released and its file deleted.
	 */
	public synchronized void resizeReservation(Reservation r, long size) throws ReservationException {
		try {
			claim(size - r.size);
		} catch (InsufficientSpaceException ise) {
			release(r);
			r.file.delete();
			throw ise;
		}
		r.size = size;
	}

	synchronized void release(Reservation r) {
		reserved -= r.size;
		r.size = 0;
	}

	private void claim(long more) throws InsufficientSpaceException {
		String max = Config.getProperty(MAX_PROP);
		if (max != null && reserved + more > Long.parseLong(max.trim())) {
			throw new InsufficientSpaceException("tspace holds " + reserved + " of " + max.trim()
					+ " bytes; " + more + " more do not fit");
		}
		reserved += more;
	}
}
