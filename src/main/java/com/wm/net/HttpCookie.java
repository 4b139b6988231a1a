package com.wm.net;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * A cookie that a server set, with the id of the client it was stored for.
 */
public class HttpCookie {

	public String name;
	public String value;
	public String domain;
	public String path;
	/** Null for a Netscape cookie, else the version of RFC 2109/2965. */
	public String version;
	public boolean secure;
	/** When it expires, in milliseconds since 1970; -1 ends with the session. */
	public long expires = -1;
	public String clientId;

	/**
	 * The cookies of one Set-Cookie value sent in answer to url. A cookie without a Path gets the
	 * folder of url's path; one whose Domain does not domain-match url's host is left out.
	 */
	static List<HttpCookie> parse(URL url, String setCookie) {
		Vector<HttpCookie> cookies = new Vector<HttpCookie>();
		List<java.net.HttpCookie> parsed;
		try {
			parsed = java.net.HttpCookie.parse("Set-Cookie:" + setCookie);
		} catch (IllegalArgumentException iae) {
			return cookies;
		}
		long now = System.currentTimeMillis();
		for (java.net.HttpCookie c : parsed) {
			HttpCookie cookie = new HttpCookie();
			cookie.name = c.getName();
			cookie.value = c.getValue();
			cookie.domain = c.getDomain();
			if (cookie.domain != null && cookie.domain.startsWith(".")) {
				cookie.domain = cookie.domain.substring(1);
			}
			if (cookie.domain != null && !domainMatch(url.getHost(), cookie.domain)) {
				continue;
			}
			cookie.path = c.getPath();
			if (cookie.path == null) {
				String p = url.getPath();
				int slash = p.lastIndexOf('/');
				cookie.path = slash <= 0 ? "/" : p.substring(0, slash);
			}
			cookie.version = c.getVersion() > 0 ? String.valueOf(c.getVersion()) : null;
			cookie.secure = c.getSecure();
			cookie.expires = c.getMaxAge() < 0 ? -1 : now + c.getMaxAge() * 1000;
			cookies.add(cookie);
		}
		return cookies;
	}

	/**
	 * True when this cookie goes with a request for url: the domain, the path (up to a "/") and,
	 * for a secure cookie, https match, and it has not expired.
	 */
	public boolean match(URL url) {
		String p = url.getPath().isEmpty() ? "/" : url.getPath();
		return (domain == null || domainMatch(url.getHost(), domain))
				&& p.startsWith(path) && (p.length() == path.length() || path.endsWith("/") || p.charAt(path.length()) == '/')
				&& (!secure || "https".equalsIgnoreCase(url.getProtocol()))
				&& !isExpired();
	}

	/**
	 * True when host is domain or ends with "." and domain.
	 */
	private static boolean domainMatch(String host, String domain) {
		host = host.toLowerCase();
		domain = domain.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * True for the same cookie: the same name, domain, path and client id.
	 */
	public boolean match(HttpCookie other) {
		return name.equals(other.name) && path.equals(other.path) && Objects.equals(clientId, other.clientId)
				&& (domain == null ? other.domain == null : domain.equalsIgnoreCase(other.domain));
	}

	public String cookieString() {
		return name + "=" + value;
	}

	public boolean isExpired() {
		return expires >= 0 && expires <= System.currentTimeMillis();
	}

	/**
	 * Takes the value and attributes of a newer copy; false when that copy expired it.
	 */
	public boolean updateFrom(HttpCookie other) {
		value = other.value;
		version = other.version;
		secure = other.secure;
		expires = other.expires;
		clientId = other.clientId;
		return !isExpired();
	}
}
