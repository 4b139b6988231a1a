package com.softwareag.net;

public class IPAddressUtil {

	/**
	 * "host:port", with an IPv6 address in brackets: "[::1]:80".
	 */
	public static String concatHostAndPortString(String host, int port) {
		if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
			return "[" + host + "]:" + port;
		}
		return host + ":" + port;
	}
}
