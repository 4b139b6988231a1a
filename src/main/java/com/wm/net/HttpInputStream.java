package com.wm.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response from the connection: the header raw, then its body, which ends at
 * Content-Length, at the last chunk, or where the connection closes. HEAD requests and 1xx, 204
 * and 304 answers have no body.
 */
public class HttpInputStream extends InputStream {

	private static final int UNKNOWN = -3, CHUNKED = -2, TO_CLOSE = -1;

	private final InputStream in;
	private final HttpURLConnection connection;
	private HttpHeader header;
	/** Bytes left in the body or the current chunk, or one of the modes above. */
	private long remaining = UNKNOWN;
	private boolean chunked;
	private boolean done;

	public HttpInputStream(InputStream in, HttpHeader header, HttpURLConnection connection) {
		this.in = new BufferedInputStream(in);
		this.header = header;
		this.connection = connection;
	}

	/**
	 * The header that the next bytes belong to: it is read raw, and its body follows.
	 */
	public void setHeader(HttpHeader header) {
		this.header = header;
		remaining = UNKNOWN;
		chunked = false;
		done = false;
	}

	/**
	 * True once a complete response header was read.
	 */
	public boolean isResponseValid() {
		return header != null && header.getResponseCode() > 0;
	}

	public void resetStreams() throws IOException {
		setHeader(null);
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!isResponseValid()) {
			return header == null ? -1 : in.read(b, off, len);
		}
		if (remaining == UNKNOWN) {
			startBody();
		}
		if (len == 0) {
			return 0;
		}
		if (chunked && remaining == 0 && !done) {
			nextChunk();
		}
		if (done || remaining == 0) {
			done = true;
			return -1;
		}
		int max = remaining == TO_CLOSE ? len : (int) Math.min(len, remaining);
		int n = in.read(b, off, max);
		if (n < 0) {
			done = true;
			return -1;
		}
		if (remaining != TO_CLOSE) {
			remaining -= n;
			if (chunked && remaining == 0) {
				readLine();
			}
		}
		return n;
	}

	private void startBody() throws IOException {
		int code = header.getResponseCode();
		String length = header.getFieldValue("Content-Length");
		if ((connection != null && connection.getRequestHeader().getRequestType() == 3)
				|| code < 200 || code == 204 || code == 304) {
			remaining = 0;
		} else if (header.isChunked()) {
			chunked = true;
			remaining = 0;
		} else if (length != null) {
			try {
				remaining = Long.parseLong(length.trim());
			} catch (NumberFormatException nfe) {
				remaining = TO_CLOSE;
			}
		} else {
			remaining = TO_CLOSE;
		}
	}

	private void nextChunk() throws IOException {
		String line = readLine();
		if (line == null) {
			done = true;
			return;
		}
		int semi = line.indexOf(';');
		try {
			remaining = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
		} catch (NumberFormatException nfe) {
			throw new IOException("Bad chunk size: " + line);
		}
		if (remaining == 0) {
			// the last chunk: skip the trailer fields
			while ((line = readLine()) != null && line.length() > 0)
				;
			done = true;
		}
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') sb.append((char) c);
		}
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	@Override
	public int available() throws IOException {
		return isResponseValid() && (done || remaining == 0) ? 0 : in.available();
	}
}
