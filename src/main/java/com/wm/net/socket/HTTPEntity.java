package com.wm.net.socket;

/**
 * The body of a request, as the digest scheme hashes it for qop auth-int.
 */
public class HTTPEntity {

	private final byte[] content;

	public HTTPEntity(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
