package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

	/**
	 * Copies in to out until the end of in, or until limit bytes when limit is above zero. With
	 * close, both streams are closed afterwards.
	 */
	public static long pipe(InputStream in, OutputStream out, int bufferSize, int limit, boolean close)
			throws IOException {
		byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 4096];
		long total = 0;
		try {
			while (limit <= 0 || total < limit) {
				int max = limit <= 0 ? buffer.length : (int) Math.min(buffer.length, limit - total);
				int n = in.read(buffer, 0, max);
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				total += n;
			}
			out.flush();
		} finally {
			if (close) {
				in.close();
				out.close();
			}
		}
		return total;
	}

	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		pipe(in, bos, 4096, 0, false);
		return bos.toByteArray();
	}
}
