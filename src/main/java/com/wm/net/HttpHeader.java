package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The header of a request (type 1) or of a response (type 2): the request or status line and the
 * fields in their order.
 */
public class HttpHeader {

	/**
	 * The request methods by their request type. PATCH (8) is sent as a POST that carries
	 * X-HTTP-Method-Override: PATCH.
	 */
	public static final String[] reqStrType = { "GET", "PUT", "POST", "HEAD", "OPTIONS", "TRACE",
			"DELETE", "CONNECT", "PATCH" };

	private URL url;
	private int requestType;
	private boolean usingProxy;
	private String version;
	private int responseCode = -1;
	private String responseMessage;
	private final List<String[]> fields = new ArrayList<String[]>();

	/**
	 * @param type 1 for a request, 2 for a response
	 */
	public HttpHeader(int type, URL url) {
		this.url = url;
	}

	/**
	 * The request type of a method name, 0 (GET) for a name that is not in reqStrType.
	 */
	public static int getMethodValue(String method) {
		for (int i = 0; i < reqStrType.length; i++) {
			if (reqStrType[i].equalsIgnoreCase(method)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Adds the field; a request sets each field once, so a field of that name is replaced.
	 */
	public void addField(String name, String value) {
		setField(name, value);
	}

	/**
	 * Replaces the value of the first field of that name, or adds the field.
	 */
	public void setField(String name, String value) {
		for (String[] field : fields) {
			if (field[0].equalsIgnoreCase(name)) {
				field[1] = value;
				return;
			}
		}
		fields.add(new String[] { name, value });
	}

	public void clearField(String name) {
		fields.removeIf(field -> field[0].equalsIgnoreCase(name));
	}

	public String getFieldValue(String name) {
		for (String[] field : fields) {
			if (field[0].equalsIgnoreCase(name)) {
				return field[1];
			}
		}
		return null;
	}

	public String getFieldValue(int index) {
		return index >= 0 && index < fields.size() ? fields.get(index)[1] : null;
	}

	public String getFieldAttribute(int index) {
		return index >= 0 && index < fields.size() ? fields.get(index)[0] : null;
	}

	public int getNumFields() {
		return fields.size();
	}

	/**
	 * The cookies of the Set-Cookie fields.
	 */
	public Vector<HttpCookie> getCookies() {
		Vector<HttpCookie> cookies = new Vector<HttpCookie>();
		for (String[] field : fields) {
			if (field[0].equalsIgnoreCase("Set-Cookie")) {
				cookies.addAll(HttpCookie.parse(url, field[1]));
			}
		}
		return cookies;
	}

	/**
	 * The URL the response's content is relative to: its Content-Location, else the request's.
	 */
	public String getBaseURL() {
		String location = getFieldValue("Content-Location");
		try {
			return location == null ? url.toString() : new URL(url, location).toString();
		} catch (IOException e) {
			return url.toString();
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getVersion() {
		return version;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public int getRequestType() {
		return requestType;
	}

	/**
	 * Through an HTTP proxy the request line of an http request carries the absolute URL; through
	 * SOCKS or a tunnel it carries the path alone.
	 */
	public void setUsingProxy(boolean usingProxy) {
		this.usingProxy = usingProxy;
	}

	public void setRequestUrl(URL url) {
		this.url = url;
	}

	public boolean isChunked() {
		String te = getFieldValue("Transfer-Encoding");
		return te != null && te.toLowerCase().contains("chunked");
	}

	/**
	 * Reads a response's status line and fields. At the end of the stream before a complete
	 * header the header stays invalid (response code -1).
	 */
	public void read(InputStream in) throws IOException {
		String status = readLine(in);
		if (status == null || !status.startsWith("HTTP/")) {
			return;
		}
		String[] parts = status.split(" ", 3);
		List<String[]> read = new ArrayList<String[]>();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !read.isEmpty()) {
				String[] last = read.get(read.size() - 1);
				last[1] = last[1] + " " + line.trim();
				continue;
			}
			int colon = line.indexOf(':');
			if (colon > 0) {
				read.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
			}
		}
		if (line == null || parts.length < 2) {
			return;
		}
		try {
			responseCode = Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException nfe) {
			return;
		}
		version = parts[0];
		responseMessage = parts.length > 2 ? parts[2] : "";
		fields.clear();
		fields.addAll(read);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				int end = sb.length();
				return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
			}
			sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Writes the request line and the fields. On an HttpOutputStream it is sent as that stream's
	 * header.
	 */
	public void write(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		String target;
		// https goes through a tunnel to the server itself, which gets the path alone
		if (usingProxy && "http".equalsIgnoreCase(url.getProtocol())) {
			target = url.toExternalForm();
			int hash = target.indexOf('#');
			target = hash < 0 ? target : target.substring(0, hash);
		} else {
			target = url.getFile().length() == 0 ? "/" : url.getFile();
		}
		boolean override = requestType == 8;
		sb.append(override ? reqStrType[2] : reqStrType[requestType]).append(' ').append(target).append(" HTTP/1.1\r\n");
		for (String[] field : fields) {
			if (field[1] != null) {
				sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
			}
		}
		if (override && getFieldValue("X-HTTP-Method-Override") == null) {
			sb.append("X-HTTP-Method-Override: ").append(reqStrType[8]).append("\r\n");
		}
		sb.append("\r\n");
		byte[] bytes = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		if (out instanceof HttpOutputStream) {
			((HttpOutputStream) out).writeHeader(bytes);
		} else {
			out.write(bytes);
			out.flush();
		}
	}
}
