package com.wm.util.tspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary disk space: a file that is written through getOutputStream and read back through
 * getInputStream. Closing the input deletes the file and gives the space back.
 */
public class Reservation {

	final File file;
	long size;

	Reservation(File file, long size) {
		this.file = file;
		this.size = size;
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file) {
			private boolean released;

			@Override
			public void close() throws IOException {
				super.close();
				if (!released) {
					released = true;
					file.delete();
					ReservationAgent.current().release(Reservation.this);
				}
			}
		};
	}
}
