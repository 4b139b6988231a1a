/*
 * Turns a server's Digest challenge into an Authorization value. getAuthHeader parses the
 * challenge with parse into a parameter map that it keeps, together with a nonce count, so a later
 * call with null answers the same challenge with nc one higher, while a new challenge resets the
 * count. The response hash combines HA1 (user, realm and password, plus nonce and cnonce for
 * -sess) with HA2 (method and URI, plus the body's hash for auth-int), joined with the nonce and,
 * when a qop was chosen, nc, cnonce and qop.
 */
package com.wm.net;

import com.wm.net.socket.HTTPEntity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP Digest authentication (RFC 7616): MD5 and SHA-256 (and their -sess forms), qop auth and
 * auth-int, with nc and cnonce.
 */
public class DigestAuthScheme {

	private final String user;
	private final String password;
	private final URL url;
	private final String method;
	private final HTTPEntity entity;
	/**
	 * Parameters of the last challenge given; null until the first one, in which case
	 * getAuthHeader returns null.
	 */
	private Map<String, String> challenge;
	/**
	 * Answers sent for the current challenge; it is incremented before use, so the first answer
	 * carries nc 00000001 and the next 00000002.
	 */
	private int nonceCount;

	public DigestAuthScheme(String user, String password, URL url, String method, String contentType, HTTPEntity entity) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.method = method;
		this.entity = entity;
	}

	/**
	 * The Authorization value for a Digest challenge; null answers the last challenge again with
	 * the next nonce count.
	 */
	public String getAuthHeader(String challengeHeader) {
		if (challengeHeader != null) {
			challenge = parse(challengeHeader);
			nonceCount = 0;
		}
		if (challenge == null) {
			return null;
		}
		String realm = value("realm");
		String nonce = value("nonce");
		// An absent algorithm means MD5; any value starting with SHA-256, such as SHA-256-sess,
		// selects SHA-256, and every other value hashes with MD5 while being echoed in the header
		// as given.
		String algorithm = challenge.containsKey("algorithm") ? value("algorithm") : "MD5";
		String hashName = algorithm.toUpperCase(Locale.ROOT).startsWith("SHA-256") ? "SHA-256" : "MD5";
		String qop = chooseQop(challenge.get("qop"));
		// The digest URI is the path with its query; an empty one becomes "/", matching what the
		// request line sends.
		String uri = url.getFile().length() == 0 ? "/" : url.getFile();
		String cnonce = hex(randomBytes());
		String nc = String.format("%08x", ++nonceCount);

		String ha1 = hash(hashName, user + ":" + realm + ":" + password);
		// For a -sess algorithm HA1 is rehashed with the nonce and this answer's fresh cnonce.
		if (algorithm.toLowerCase(Locale.ROOT).endsWith("-sess")) {
			ha1 = hash(hashName, ha1 + ":" + nonce + ":" + cnonce);
		}
		String a2 = method + ":" + uri;
		if ("auth-int".equals(qop)) {
			// A missing entity or missing content is hashed as an empty body.
			byte[] body = entity == null || entity.getContent() == null ? new byte[0] : entity.getContent();
			a2 = a2 + ":" + hex(digest(hashName, body));
		}
		String ha2 = hash(hashName, a2);
		// Without a qop the older form is used, and nc and cnonce are left out of both the hash
		// and the header.
		String response = qop == null ? hash(hashName, ha1 + ":" + nonce + ":" + ha2)
				: hash(hashName, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);

		StringBuilder sb = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
				.append("\", algorithm=").append(algorithm).append(", response=\"").append(response).append('"');
		if (qop != null) {
			sb.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		}
		// opaque is echoed only when the challenge offered one.
		if (challenge.containsKey("opaque")) {
			sb.append(", opaque=\"").append(value("opaque")).append('"');
		}
		return sb.toString();
	}

	/**
	 * auth when offered, else auth-int when offered (and only then is the body hashed).
	 */
	private static String chooseQop(String offered) {
		if (offered == null) {
			return null;
		}
		String chosen = null;
		// Example: "auth-int, auth" remembers auth-int, then returns auth; "auth-int" alone
		// returns auth-int; only unknown tokens give null.
		for (String q : offered.split(",")) {
			q = q.trim();
			if (q.equals("auth")) {
				return q;
			}
			if (q.equals("auth-int")) {
				chosen = q;
			}
		}
		return chosen;
	}

	private String value(String name) {
		String v = challenge.get(name);
		// An absent parameter becomes "", so a challenge without realm or nonce still yields a
		// header, with empty values.
		return v == null ? "" : v;
	}

	/**
	 * The parameters of a "Digest k=v, k="v"" challenge, names in lower case.
	 */
	static Map<String, String> parse(String header) {
		Map<String, String> params = new HashMap<String, String>();
		String s = header.trim();
		// The scheme name is matched without case and stripped; without it the whole string is
		// read as parameters.
		if (s.regionMatches(true, 0, "Digest", 0, 6)) {
			s = s.substring(6);
		}
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && (s.charAt(i) == ',' || s.charAt(i) == ' ')) i++;
			int eq = s.indexOf('=', i);
			// When no '=' is left, parsing ends and any trailing text is dropped.
			if (eq < 0) break;
			String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
			i = eq + 1;
			StringBuilder value = new StringBuilder();
			if (i < s.length() && s.charAt(i) == '"') {
				// Quoted value: a backslash takes the next character literally, and the i++ after
				// the loop skips the closing quote; realm="a \"b\"" gives a "b".
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
					value.append(s.charAt(i));
				}
				i++;
			} else {
				// An unquoted value runs to the next comma; a repeated name later overwrites the
				// earlier value.
				for (; i < s.length() && s.charAt(i) != ','; i++) value.append(s.charAt(i));
			}
			params.put(name, value.toString().trim());
		}
		return params;
	}

	private static String hash(String algorithm, String s) {
		return hex(digest(algorithm, s.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] digest(String algorithm, byte[] bytes) {
		try {
			return MessageDigest.getInstance(algorithm).digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] randomBytes() {
		// Eight random bytes give a 16-character hex cnonce.
		byte[] b = new byte[8];
		new SecureRandom().nextBytes(b);
		return b;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// Format %02x renders a negative byte as its unsigned value, so each byte always yields
		// two lowercase digits.
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
