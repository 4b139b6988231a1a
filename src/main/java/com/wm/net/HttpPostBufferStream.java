package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a request body, written to it or taken from a stream, until the request is sent; it can
 * then be sent again, as after a 307 redirect.
 */
public class HttpPostBufferStream extends ByteArrayOutputStream {

	private final HttpHeader header;
	private InputStream stream;

	public HttpPostBufferStream(HttpHeader header, InputStream stream) {
		this.header = header;
		this.stream = stream;
	}

	/**
	 * Sends the header, with the body's Content-Length unless the body is chunked, then the body.
	 */
	public synchronized void writeToStream(HttpOutputStream out) throws IOException {
		if (stream != null) {
			stream.transferTo(this);
			stream = null;
		}
		if (!header.isChunked()) {
			header.setField("Content-Length", String.valueOf(size()));
		}
		out.setHeader(header);
		header.write(out);
		writeTo(out);
		out.flush(true);
	}
}
