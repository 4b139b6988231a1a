package com.wm.net;

import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the default proxies (see ISProxyManager) for a URI: the enabled default aliases of its
 * scheme, then the enabled default SOCKS aliases, or NO_PROXY when none applies or the host is
 * on the bypass list.
 */
public class ISProxySelector extends ProxySelector {

	private static final ISProxySelector instance = new ISProxySelector();

	public static ISProxySelector getDefault() {
		return instance;
	}

	@Override
	public List<Proxy> select(URI uri) {
		List<Proxy> proxies = new ArrayList<Proxy>();
		if (!bypassProxy(uri.getHost())) {
			addDefaults(proxies, uri.getScheme());
			addDefaults(proxies, "socks");
		}
		if (proxies.isEmpty()) {
			proxies.add(Proxy.NO_PROXY);
		}
		return proxies;
	}

	private static void addDefaults(List<Proxy> proxies, String protocol) {
		for (String alias : Config.getProperty("", ISProxyManager.ALIASES_PROP).split(",")) {
			Values details = ISProxyManager.getProxyDetails(alias.trim());
			if (details == null || !protocol.equalsIgnoreCase(details.getString("protocol"))
					|| !"Enabled".equalsIgnoreCase(details.getString("status"))
					|| !details.getBoolean("default")) {
				continue;
			}
			boolean socks = "socks".equalsIgnoreCase(protocol);
			proxies.add(new ISProxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
					InetSocketAddress.createUnresolved(details.getString("host"), details.getInt("port", HttpURLConnection.DEF_HTTP_PORT)),
					details.getString("protocol"), details.getString("username"),
					ISProxyManager.getProxyPassword(ISProxyManager.getPasswordHandle(alias.trim())),
					details.getString("ftpType"), details.getString("socksVersion"), true));
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException ioe) {
		JournalLogger.logWarning(NetURLConnection.NETSVC0029, 64, uri, address, ioe);
	}

	/**
	 * True for a host on the bypass list (watt.net.proxy.bypass, names compared without case).
	 */
	public static boolean bypassProxy(String host) {
		if (host == null) {
			return false;
		}
		for (String name : Config.getProperty("", ISProxyManager.BYPASS_PROP).split(",")) {
			if (host.equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}
}
