package com.wm.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy with the settings of its alias: user, password, FTP proxy type and SOCKS version.
 */
public class ISProxy extends Proxy {

	private final String username;
	private final String password;
	private final String ftpType;
	private final String socksVersion;

	/**
	 * @param protocol the alias's protocol, which the type already tells
	 * @param enabled true for a proxy whose alias is enabled, the only kind that is made
	 */
	public ISProxy(Proxy.Type type, InetSocketAddress address, String protocol, String username,
			String password, String ftpType, String socksVersion, boolean enabled) {
		super(type, address);
		this.username = username;
		this.password = password;
		this.ftpType = ftpType;
		this.socksVersion = socksVersion;
	}

	public String getHostName() {
		return ((InetSocketAddress) address()).getHostString();
	}

	public int getPort() {
		return ((InetSocketAddress) address()).getPort();
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getFTPType() {
		return ftpType;
	}

	/**
	 * 4 or 5; 5 when the alias names none.
	 */
	int getSocksVersion() {
		return "4".equals(socksVersion == null ? null : socksVersion.trim()) ? 4 : 5;
	}
}
