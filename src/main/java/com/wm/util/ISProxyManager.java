package com.wm.util;

/**
 * Proxy aliases, read from settings. An alias NAME is given by the properties
 * watt.net.proxy.NAME.host, .port, .protocol (http, https, ftp or socks), .status (Enabled or
 * Disabled), .username, .password, .ftpType (0 to 7, ftp only), .socksVersion (4 or 5, socks
 * only) and .default (true when the proxy selector may pick it). watt.net.proxy.aliases lists the
 * aliases, comma separated, and watt.net.proxy.bypass the host names that never use a proxy.
 */
public class ISProxyManager {

	public static final String PREFIX = "watt.net.proxy.";
	public static final String ALIASES_PROP = PREFIX + "aliases";
	public static final String BYPASS_PROP = PREFIX + "bypass";

	private static final String[] DETAILS = { "protocol", "status", "host", "port", "username",
			"ftpType", "socksVersion", "default" };

	/**
	 * The alias's settings, or null for an alias that names no host.
	 */
	public static Values getProxyDetails(String alias) {
		if (Strings.isEmpty(alias) || Config.getProperty(PREFIX + alias + ".host") == null) {
			return null;
		}
		Values details = new Values();
		for (String name : DETAILS) {
			String value = Config.getProperty(PREFIX + alias + "." + name);
			if (value != null) {
				details.put(name, value.trim());
			}
		}
		return details;
	}

	/**
	 * The handle is the name of the setting that holds the alias's password.
	 */
	public static String getPasswordHandle(String alias) {
		return PREFIX + alias + ".password";
	}

	public static String getProxyPassword(String handle) {
		return handle == null ? null : Config.getProperty(handle);
	}
}
