package com.softwareag.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil {

	/**
	 * This machine's name, or its loopback name when it has none.
	 */
	public static String getUniqueIPAddressName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
}
