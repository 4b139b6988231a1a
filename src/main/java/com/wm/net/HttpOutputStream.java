package com.wm.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a request to the connection: its header first (sent by itself before the first body
 * byte), then the body, in chunks when the header says Transfer-Encoding: chunked. Closing it
 * ends the request but leaves the connection open.
 */
public class HttpOutputStream extends OutputStream {

	private final OutputStream out;
	private HttpHeader header;
	private boolean headerSent;
	private boolean finished;

	public HttpOutputStream(OutputStream out, HttpHeader header) {
		this.out = new BufferedOutputStream(out, 8192);
		this.header = header;
	}

	/**
	 * The header of the next request on this connection.
	 */
	public void setHeader(HttpHeader header) {
		this.header = header;
		headerSent = false;
		finished = false;
	}

	void writeHeader(byte[] bytes) throws IOException {
		out.write(bytes);
		headerSent = true;
		finished = false;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (!headerSent) {
			header.write(this);
		}
		if (len == 0) {
			return;
		}
		if (header.isChunked()) {
			out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(b, off, len);
			out.write('\r');
			out.write('\n');
		} else {
			out.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * With end, the request is complete: the header is sent if it was not, and a chunked body
	 * gets its last chunk.
	 */
	public void flush(boolean end) throws IOException {
		if (end && !finished) {
			if (!headerSent) {
				header.write(this);
			}
			if (header.isChunked()) {
				out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			finished = true;
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (header != null) {
			flush(true);
		}
	}
}
