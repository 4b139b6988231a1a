/*
 * Abstract HTTP client connection that builds its request header from a per-call context map and
 * global config properties, attaches stored cookies and authorization fields, and hands sockets
 * back to a shared pool once a response is done. Construction runs init, which resolves the retry,
 * redirect, timeout and keep-alive settings and seeds the User-Agent and Host fields; subclasses
 * supply connect and getInputStream. getOutputStream connects and then calls genQuery to set the
 * request type and Cookie header. For a chunked body it pipes the caller's stream itself and
 * retries once on a socket failure. disconnect then either closes the socket or drains the
 * response and puts the socket back in the pool, keyed by the target or the proxy; close and
 * flushPool drop the socket outright.
 */
package com.wm.net;

import com.softwareag.net.IPAddressUtil;
import com.softwareag.net.NetUtil;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.HTTPEntity;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.SocketWrapper;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.Debug2;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * This class is an extension of java.net.HttpURLConnection
 * and adds cookie support. It also implements HTTP 1.1
 * features. 
 *
 */
public abstract
class HttpURLConnection extends java.net.HttpURLConnection {
	public static final int NETSVC0011 = 11;
	public static final int NETSVC0019 = 19;
	public static final int MSG_INVALID_INTEGER = 30;
	public static final int DEF_HTTP_PORT	= 80;
	public static final int DEF_HTTPS_PORT = 443;
	public static final int DEF_SOCKS_PORT = 1080;
	/**
	 * Static, so each init that reads watt.net.maxRedirects overwrites the limit for every
	 * connection in the process.
	 */
	protected static int maxRedirects = 5;
	/**
	 * Milliseconds: a context "timeout" is used as given, while watt.net.timeout is multiplied by
	 * 1000; disconnect reapplies it to the socket before pooling.
	 */
	protected int gTimeout = 0;
	/**
	 * Zero makes init add a "Connection: close" field and makes disconnect close the socket
	 * instead of pooling it.
	 */
	protected int maxKeepAliveConns = 5;
	protected int clientKeepAliveTimeout = 180;
    /**
     * Stored cookies; genQuery filters them by URL and client id, and updateCookieList merges
     * server cookies into a list such as this one.
     */
    protected Vector<HttpCookie>	cookies = null;
	protected boolean		outputOpen = false;
	protected String		baseUrl = null;
	protected HttpHeader		requestHeader;
	protected HttpHeader		responseHeader;
	protected int		defaultPort;
	protected String	host;
	protected int		port;
    protected HttpPostBufferStream postOutput;
	protected HttpInputStream		inputStream;
	protected HttpOutputStream		outputStream;
	protected Socket		socket;
	protected SocketWrapper 		socketWrapper;
	protected SocketPoolManager 	socketPoolMgr;
	protected String				certKey;
	protected String 				username;
	protected Values context;
	protected String proxyAlias;
	protected String protocol;
	protected ISProxy proxy = null;
	protected boolean usingProxy = false;
	protected boolean proxyInfoGiven = false;
	protected boolean proxyConClosed = false; //if set to true by the CPN, then disconnect() should close the socket instead of repooling it
	protected boolean closeSocket = false; //if set to true, then disconnect() should close the socket instead of repooling it
	protected int maxRetries = 1;
	protected boolean isDigestAuthentication = false;
	protected String digestUser = null;
	protected String digestPassword = null;
	protected HTTPEntity entity = null;
	protected DigestAuthScheme digestScheme = null;
	protected boolean followRedirect = true;
	protected boolean isNTLMAuthentication = false;
	/**
	 * Static and filled lazily by the first setNTLMCredentials call, then shared by every
	 * instance.
	 */
	private static String clientWorkStation = null;
	private static HttpAuthListener authTarget = null;
	protected  AuthenticationHandler authHandler = null;
	protected NTLMCredentials ntlmCredentials = null;
	
	public static final HttpAuthListener getAuthListener() {
	    return authTarget;
	}
	   
    public static final void setAuthListener(HttpAuthListener newTarget) {
	authTarget = newTarget;
    }
	
	/**
	 * Both factories return a NetURLConnection, logging its creation only when pool debugging is
	 * on for this URL.
	 */
	public static
	final HttpURLConnection getHttpURLConnection(java.net.URL u, Values context) {
		NetURLConnection netURLConnection = new NetURLConnection(u, context);
		if (SocketPoolManager.isDebug(u)) {
			SocketPoolManager.log("<HttpURLConn> Creating NetURLConnection URL=" + u);
		}
		return netURLConnection;
	}

	public static
	final HttpURLConnection getHttpURLConnection(java.net.URL u) {
		NetURLConnection netURLConnection = new NetURLConnection(u);
		if (SocketPoolManager.isDebug(u)) {
			SocketPoolManager.log("<HttpURLConn> Creating NetURLConnection URL=" + u);
		}
		return netURLConnection;
	}
	
	protected HttpURLConnection(java.net.URL u, Values context) {
		super(u);
		init(u, context);
	}
	
	protected HttpURLConnection(java.net.URL u) {
		super(u);
		init(u, new Values());
	}
	
	private void init(java.net.URL u, Values context) {
		this.context = context;
		connected = false;
		socketPoolMgr = SocketPoolManager.getCurrent();
		
		proxyAlias = context.getString("proxyAlias");
		protocol = u.getProtocol();
		this.isDigestAuthentication = context.getBoolean("isDigestAuthentication");
		if (this.isDigestAuthentication) {
			this.digestUser = context.getString("digestUser");
			this.digestPassword = context.getString("digestPassword");
			this.entity = (HTTPEntity) context.get("entity");
		}
		// NTLM is switched on by the mere presence of an "NTLM" entry in the context, whatever its
		// value.
		isNTLMAuthentication = context.get("NTLM") != null;
		// Falls back to 1 when the property is absent or not an integer; a context "maxRetries"
		// entry overrides either.
		int globalMaxRetries = 1;
		try {
			String r = Config.getProperty("watt.net.maxRetries");
			if (r != null) {
				globalMaxRetries = Integer.valueOf(r);
			}
		} catch(NumberFormatException nfe) {
			JournalLogger.logWarning(NETSVC0011, 64, nfe);
		}		
		maxRetries = context.getInt("maxRetries", globalMaxRetries);
		
		try {
			String r = Config.getProperty("watt.net.maxRedirects");
			if (r != null) {
				maxRedirects = Integer.valueOf(r);
			}
		} catch(NumberFormatException nfe) {
			JournalLogger.logWarning(NETSVC0011, 64, nfe);
		}
		
		String t = null;
		try {
			// A missing or negative context value falls back to watt.net.timeout in seconds, so
			// "60" yields 60000; if that property is absent too, gTimeout stays 0.
			int i = context.getInt("timeout", -1);
			if (i < 0) {
				t = Config.getProperty("watt.net.timeout");
				if (t != null)
					gTimeout = Integer.valueOf(t).intValue() * 1000;
			} else {
				gTimeout = i;
			}
		} catch (NumberFormatException nfe) {
			JournalLogger.logWarning(MSG_INVALID_INTEGER, 64, "watt.net.timeout", t);
		}
		
		try {
		// A non-negative context "keepalive" wins over the property; an unparsable property logs a
		// warning and leaves the initializer value of 5.
		int i = context.getInt("keepalive", -1);
		if (i < 0) {
			t = Config.getProperty("0", "watt.net.maxClientKeepaliveConns");
			if (t != null) {
				maxKeepAliveConns = Integer.parseInt(t);
			}
		} else {
			maxKeepAliveConns = i;
		}
		} catch (NumberFormatException nfe) {
			JournalLogger.logWarning(MSG_INVALID_INTEGER, 64, "watt.net.maxClientKeepaliveConns", t);
		}
		
		try {
		// Same precedence as keep-alive connections: context first, then the property; a bad
		// number keeps the default of 180.
		int i = context.getInt("keepAliveTimeout", -1);
		if (i < 0) {
			t = Config.getProperty("180", "watt.net.clientKeepaliveTimeout");
			if (t != null) {
				clientKeepAliveTimeout = Integer.parseInt(t);
			}
		} else {
			clientKeepAliveTimeout = i;
		}
		} catch (NumberFormatException nfe) {
			JournalLogger.logWarning(MSG_INVALID_INTEGER, 64, "watt.net.clientKeepaliveTimeout", t);
		}

		String followRedirectStr = context.getString("followRedirect");
		String redirProp = Config.getProperty("watt.net.http.followRedirect");

		// A non-empty context value beats the property, and only the exact string "false" turns
		// following off; "FALSE" or any other text leaves it on.
		followRedirect = true;
		if (Strings.isEmpty(followRedirectStr)) {
			if (!Strings.isEmpty(redirProp)) {
				if ("false".equals(redirProp)) {
					followRedirect = false;
				}
			}
		} else {
			if ("false".equals(followRedirectStr)) {
				followRedirect = false;
			}
		}

		requestHeader = new HttpHeader(1, u);
		
		String s = Config.getProperty("watt.net.userAgent");
		if (s != null) {
 			requestHeader.addField("User-Agent", s);
 		} else {
 			requestHeader.addField("User-Agent", "webMethods");
 		}
		
		// Asks the server to close because no sockets will be pooled when the keep-alive limit is
		// zero.
		if (maxKeepAliveConns == 0)
		requestHeader.addField("Connection", "close");
		
		// Use the system property if set otherwise leave the upper layer to set the value.
		String accept = System.getProperty("watt.net.default.accept");
		if (!Strings.isEmpty(accept)) {
			requestHeader.addField("Accept", accept);
		}
		
		// The port is appended only when the URL names one explicitly, so a URL with port 8080
		// yields host plus ":8080", while a URL without a port gives the bare host.
		String h = u.getHost();
		int p = u.getPort();
		if (p > 0) {
			h = IPAddressUtil.concatHostAndPortString(h, p);
		}
		requestHeader.addField("Host", h);
        cookies = new Vector<HttpCookie>();
	}

	/**
	 * Opens a communications link to the resource referenced by
	 * this URL, if such a connection has not already been established.
	 * throw  IOException - If an I/O error occurs.
	 * see  java.net.URLConnection#connected
	 */
    public abstract void connect() throws IOException; 

	public abstract void connect(boolean isRetry) throws IOException;
    
	/**
	 * Returns an input stream that reads from this open connection.
	 * return  the input stream to read from the connection.
	 * throw  IOException - If an I/O error occurs.
	 */
    public abstract InputStream getInputStream() throws IOException;
    
	/**
	 * return List(Cookie) -  Return the cookie list.
	 */
	public Vector<HttpCookie> getCookies() {
		return cookies;
	}
    
    /**
     * Replace the cookie list.
     */
    public void setCookies(Vector<HttpCookie> v) {
        cookies = v;
    }

	public void setUserName(String user) {
		username = user;
	}
    
	/**
	 * The certificate key takes priority over the user name; the result tags cookies in
	 * updateCookieList and filters them in buildCookieMatch.
	 */
	public String getClientId() {
		if (certKey != null)
			return certKey;
		
		return username;
	}
    /**
     * This and the other response accessors return null, or -1 for the code, until a response
     * header has been set.
     */
    public String getContentType() {
        return responseHeader == null ? null : responseHeader.getFieldValue("Content-Type");
    }
    
	/** **
	 * Returns the Content-Encoding of this URL connection.
	 * return  the content encoding of this URL connection.
	 * see  java.net.URLConnection#getContentType
	 */
    public String getContentEncoding() {
        return responseHeader == null ? null : responseHeader.getFieldValue("Content-Encoding");
    }

    public int getResponseCode() {
		return responseHeader == null ? -1 : responseHeader.getResponseCode();
	}

    public String getResponseMessage() {
	return responseHeader == null ? null : responseHeader.getResponseMessage();
    }

	/**
	 * Writes straight into requestHeader rather than into the superclass's property map.
	 */
	public void setRequestProperty(String attr, String value) {
		requestHeader.setField(attr, value);
	}

	public String getHeaderField(String attr) {
		return responseHeader == null ? null : responseHeader.getFieldValue(attr);
	}
	
	public void setHttpAuth(String user, String passwd) {       
		// A null user adds nothing. The user "Bearer", in any case, sends the password as a bearer
		// token.
		if (user != null) {
			if ("Bearer".equalsIgnoreCase(user)) {
				requestHeader.addField("Authorization",
						Strings.cat("Bearer", " ", passwd));
			} else if (isDigestAuthentication && digestScheme != null) {
				String auth = null;
				try {
					auth = digestScheme.getAuthHeader(null);
				} catch (Exception e) {
				}
				requestHeader.addField("Authorization", auth);
			} else if (isNTLMAuthentication) {
				//remove any existing Authorization header
				requestHeader.clearField("Authorization");
				setNTLMCredentials(user, passwd);
			}   else {
				// Basic credentials are Base64 of "user:passwd"; for user "a" and password "b" the
				// encoded text is "a:b".
				requestHeader.addField("Authorization", Strings
						.cat("Basic ", Base64.encode(Strings.cat(
								user, ":", passwd), false)));
			}
		}
	}

	public String getHeaderField(int idx) {
		return responseHeader == null ? null : responseHeader.getFieldValue(idx);
	}
	
	public String getHeaderFieldKey(int idx) {
		return responseHeader == null ? null : responseHeader.getFieldAttribute(idx);
	}

	public HttpHeader getResponseHeader() {
		return responseHeader;
	}

	public HttpHeader getRequestHeader() {
		return requestHeader;
	}

	/**
	 * Replaces the request header.
	 */
	public void setRequestHeader(HttpHeader requestHeader) {
		this.requestHeader = requestHeader;
	}
	
	public String getBaseURL() {
		return baseUrl;
	}

	void genQuery(int type) {
		requestHeader.setRequestType(type);
		// The proxy flag is set only for an HTTP-type proxy; the short circuit keeps proxy from
		// being read when no proxy is used.
		requestHeader.setUsingProxy(usingProxy && proxy.type() == Proxy.Type.HTTP);
		
		if (cookies == null) {
			cookies = new Vector<HttpCookie>();
		}
		
		// Add cookies from list to request header
		String cookieOut = buildCookieMatch(cookies, getURL(), getClientId());
        
		// A Cookie field is set only when at least one stored cookie matched, because
		// buildCookieMatch returns null otherwise.
		if (cookieOut != null) {
			JournalLogger.logDebugPlus(3, NETSVC0019, 64, cookieOut);
			setRequestProperty("Cookie", cookieOut);
		}
	}
	
	public synchronized OutputStream getOutputStream() throws IOException {
		return getOutputStream(null);
	}

	public synchronized OutputStream getOutputStream(InputStream stream) throws IOException {
		// Must be called before the connection is open; connect is invoked below.
		if (connected) {
			throw new NetException(NetExceptionBundle.class, 
					NetExceptionBundle.CANNOT_WRITE, "");
		}
		OutputStream streamToBeReturned = null;
		boolean retriedOnce = false;
		boolean marked = false;
		// Only the retry branch uses continue; every other path returns or throws, so the loop
		// runs at most twice.
		while (true) {
			try {
				if (SocketPoolManager.isDebug(url))
					SocketPoolManager.log("<HttpURLConn> getOutputStream for POST..");

				connect(retriedOnce);

				// Without a body stream, a chunked request writes directly to outputStream and any
				// other request buffers in postOutput; with a non-chunked body stream the buffer
				// wraps it; a chunked body stream is piped further down.
				if ((stream == null) || !(requestHeader.isChunked())) {
					if ((stream == null) && requestHeader.isChunked()) {
						streamToBeReturned = outputStream;
					} else {
						postOutput = new HttpPostBufferStream(requestHeader, stream);
						streamToBeReturned = postOutput;
					}
				}

				// set request type and cookies
				if (getRequestMethod().equals(HttpHeader.reqStrType[2])) {
					genQuery(2);
				} else if (getRequestMethod().equals(HttpHeader.reqStrType[1])) {
					genQuery(1);
				} else if (getRequestMethod().equals(HttpHeader.reqStrType[6])) {
					genQuery(6);
				} else if (getRequestMethod().equals(HttpHeader.reqStrType[8])) {
					genQuery(8);
				} else {
					genQuery(2);
				}

				if ((stream != null) && requestHeader.isChunked()) {

					try {
						// On the first try the stream is marked, if it supports marking, so that a
						// retry can reset it and resend the body from the start; the retry resets
						// it and clears the flag.
						if (!marked) {
							if (stream.markSupported()) {
								stream.mark(Integer.MAX_VALUE);
								marked = true;
							}
						} else {
							stream.reset();
							marked = false;
						}

						outputStream.setHeader(requestHeader);
						if (stream != null) {
							Streams.pipe(stream, outputStream, 2048, 0, false);
						}

						streamToBeReturned = outputStream;
					} catch(IOException ioe) {
						// A retry happens only once, only if the stream was marked, and only for a
						// failure that isSocketFailure reports; every failing path sets
						// closeSocket so that disconnect closes the socket rather than pooling it.
						if (retriedOnce) {
							if (SocketPoolManager.isDebug(url))
								SocketPoolManager.log("<HTTPURLCon>.getOutputStream() not Retrying because it is not connection failure (case-1) - exception msg : " + ioe.getMessage());

							closeSocket = true;
							throw ioe;
						} else if (!marked) {
							// marked attrib not applied on input stream
							if (SocketPoolManager.isDebug(url))
								SocketPoolManager.log("<HTTPURLCon>.getOutputStream() not Retrying because it is not connection failure (case-2) - exception msg : " + ioe.getMessage());

							closeSocket = true;
							throw ioe;
						} else {
							if (SocketPoolManager.isSocketFailure(ioe, true)) {
								if (SocketPoolManager.isDebug(url))
									SocketPoolManager.log("<HTTPURLCon>.getOutputStream() RETRY conn failure for msg(" + ioe.getMessage() + ")");

								// Closing the current socket makes connect(true) open a different
								// one on the next pass.
								flushPool();
								retriedOnce = true;
								continue;
							}

							if (SocketPoolManager.isDebug(url)) {
								SocketPoolManager.log("<HTTPURLCon>.getOutputStream() not Retrying because it is not connection failure (case-3) - exception msg : " + ioe.getMessage());
								ioe.printStackTrace();
							}

							closeSocket = true;
							throw ioe;
						}
					}
				}

				outputOpen = true;
				if (SocketPoolManager.isDebug(url))
					SocketPoolManager.log("<HttpURLConn> OutputStream opened for sending Request..");

			} finally {
				// Runs on return as well as on throw, dropping the buffered stream state whenever
				// no connection was established.
				if (!connected) {
					postOutput = null;
					outputOpen = false;
				}
			}
			return streamToBeReturned;
		}
	}

	/**
	 * Sets the doOutput field for this URLConnection
	 * to the specified value. 
	 * A URL connection can be used for input and/or output. Set the 
	 * DoOutput flag to true if you intend to use the URL connection 
	 * for output, false if not. The default is false. 
	 * see  java.net.URLConnection#getDoOutput
	 */
	public void setDoOutput(boolean b) {
		super.setDoOutput(b);
	}
    
	/**
	 * End this HttpURLConnection.  If it is ready to be reused, AND maxKeepAliveConns>0,
	 * then put it in the pool of connections; otherwise close it. 
	 *
	 */
	public void disconnect() {
		// Does nothing without a live socket or when not connected, so a second call after pooling
		// or closing returns early.
		if (socket == null || socketWrapper == null) {
			return;
		}
		
		if( ! connected ) { 
			return;
		} 
	 
		// If we don't want the socket pooled, just close it
		if (closeSocket || maxKeepAliveConns == 0) {
			close();
			return;
		}

		boolean keepAlive = false;
		if (responseHeader != null) {
			String connectionHeader = responseHeader.getFieldValue("Connection");
			// The socket is closed when a proxy connection was marked closed or the server sent
			// "Connection: close", in any case.
			if ((usingProxy()&&proxyConClosed) || (connectionHeader != null && connectionHeader.equalsIgnoreCase("close"))) {
				if (SocketPoolManager.isDebug(url)) {
					SocketPoolManager.log("<HttpURLConn> Found Close header in response; closing socket " + socket.hashCode());	
				}
				close();
				return;
			}

			// HTTP/1.1 counts as keep-alive by default, HTTP/1.0 only with a "Keep-Alive"
			// Connection field; a null version or a missing response header leaves keepAlive
			// false.
			String version = responseHeader.getVersion();
			if (version != null) {
				if (version.equals("HTTP/1.1")) {
					keepAlive = true;
				} else if (version.equals("HTTP/1.0") && connectionHeader != null && connectionHeader.equalsIgnoreCase("Keep-Alive")) {
					keepAlive = true;
				} else {
					keepAlive = false;
				}
			}
		} else {
			keepAlive = false;
		}

		if (!keepAlive) {
			if (SocketPoolManager.isDebug(url)) {
				SocketPoolManager.log("<HttpURLConn> Not Keep-Alive; closing socket " + socket.hashCode());
			}
			close();
			return;
		}
		
		// The rest of the body is drained, except for a 304, a 204 or request type 3, so that the
		// next user of the pooled socket does not read leftover bytes; read errors are ignored.
		if ((getResponseCode() != 304) &&
			(requestHeader.getRequestType() != 3) &&
			(getResponseCode() != 204)) {
			try {
				String str = new String(Streams.readFully(inputStream)); //drain the stream before pooling

				// -ve check avoids string construction overhead if not required
				if( Debug2.getLevel() > 9 ) {
					StringBuilder sb = new StringBuilder();
					sb.append("*** Releasing connection to pool... "
							+ "Drained input stream.  Remaining content was: [");
					sb.append(str);
					sb.append("]\n");

					Debug2.log( 10, sb.toString() );
				}
			} catch (java.io.IOException ioe) { 
			}

		}

		try {
			inputStream.resetStreams();
		} catch (java.io.IOException e) {}

		try {
			outputStream.close();
		} catch (java.io.IOException e) {}

		try {
			// Restores the configured timeout before the socket is shared again.
			socketWrapper.setSoTimeout(gTimeout);
			if (usingProxy())
				addProxyParams();

			if (SocketPoolManager.isDebug(url)) {
				SocketPoolManager.log("<HttpURLConn> releasing socket " + socket.hashCode());
			}

			// A plain-http request through a proxy is pooled under the proxy's host and port;
			// everything else is pooled under this connection's own host and port.
			if (usingProxy() && "http".equalsIgnoreCase(protocol)) {
				socketPoolMgr.put(proxy.getHostName(), proxy.getPort(), protocol, !usingProxy(), socketWrapper, certKey, context);
			} else {
				socketPoolMgr.put(this.host, this.port, protocol, true, socketWrapper, certKey, context);
			}
		} catch (IOException ioe) {
			//close the socket instead of pooling it
			socketWrapper.close();
		}

		// Cleared so that later calls see no socket and return early.
		socket = null;
		socketWrapper = null;
		connected = false;
	}

	/**
	 * Closes the socket even if it is recyclable
	 */
	public void close() {
		// Unlike disconnect, this drops the streams too and never returns the socket to the pool.
		SocketWrapper.close(socket);
		socket = null;
		inputStream = null;
		outputStream = null;
		socketWrapper = null;
		connected = false;
	}

	public void removeCookie(URL url) {
		if (cookies == null) return;
		for (int j=0; j<cookies.size(); j++) {
			HttpCookie next = cookies.elementAt(j);
			if (next.match(url)) {
				// Decrementing j keeps the index on the element that shifted down into the removed
				// slot.
				cookies.removeElementAt(j);
				j--;
			}
		}
	}

	public boolean shouldRetry(Exception e) {
		// A retry is advised only for a reused pooled socket, not a new one, whose exception
		// isSocketFailure reports as a socket failure.
		if (socketWrapper == null || socketWrapper.isNew() || !SocketPoolManager.isSocketFailure(e, false))
			return false;

		if (SocketPoolManager.isDebug(url))
			SocketPoolManager.log("<HttpURLConn> ShouldRetry returing true for msg(" + e.getMessage().toLowerCase() + ")");

		return true;
	}

	public void flushPool() {
		close(); //should be closed directly
	}

	/**
	 * update content of cookieList with newCookies.
	 * host is only reference
	 */ 
	protected void updateCookieList(Vector<HttpCookie> cookieList,
			Vector<HttpCookie> newCookies, String host) {
		HttpCookie next;
		HttpCookie toMatch = null;

		if (newCookies == null || cookieList == null) {
			return;
		}

		for (int i = 0; i < newCookies.size(); i++) {
			next = newCookies.elementAt(i);
			// a cookie belongs to the client that stored it, so buildCookieMatch can tell them apart
			next.clientId = getClientId();

			// If missing cookie domain, set it to host
			if (next.domain == null) {
				next.domain = host;
			}

			int find = -1;
			for (int j = 0; j < cookieList.size(); j++) {
				toMatch = cookieList.elementAt(j);
				if (toMatch.match(next)) {
					find = j;
					break;
				}
			}
			if (find == -1) {
				if (!next.isExpired()) {
					cookieList.addElement(next);
				}
			} else if (!toMatch.updateFrom(next)) {
				cookieList.removeElement(toMatch);
			}
		}
	}

	/**
	 * Construct as string of cookie values 
	 * from cookies that match input store and URL
	 * @param cookies List(Cookie) - Input cookie list
	 * @param url URL - Input url
	 * @returns String - Semi-colon separated cookie values
	 */
	private static String buildCookieMatch(Vector<HttpCookie> cookies, URL url, String clientId) {

		HttpCookie next;
		StringBuilder sb = new StringBuilder();
		int numMatch = 0;
		
		for (int j=0; j<cookies.size(); j++) {
			next = cookies.elementAt(j);
			// Cookie is version 1 type - supply version
			if (next.version != null && sb.length() == 0) {
				sb.append("$Version=\"1\"");
			}
			if (next.match(url)) {
				if(clientId!=null && !clientId.equals(next.clientId))
					continue;
				if (sb.length() != 0) {
					sb.append("; ");
				}
				sb.append(next.cookieString());
				numMatch++;
			}
		}
		if (numMatch == 0) return null;
		
		return sb.toString();
	}
	@Override
	public void setRequestMethod(String mtoken) throws ProtocolException
	{
		// The method at reqStrType[8] is compared case-insensitively and assigned straight to
		// method, bypassing the superclass check. The override field goes into the superclass
		// property store, not requestHeader.
		if (HttpHeader.reqStrType[8].equalsIgnoreCase(mtoken)) {

			super.setRequestProperty("X-HTTP-Method-Override",
					HttpHeader.reqStrType[8]);
			this.method = HttpHeader.reqStrType[8];
		} else {
			super.setRequestMethod(mtoken);
		}
		// The returned value is discarded.
		HttpHeader.getMethodValue(mtoken);		
	}

	public DigestAuthScheme getDigestScheme() {
		return digestScheme;
	}

	public void setDigestScheme(DigestAuthScheme digestScheme) {
		this.digestScheme = digestScheme;
	}

	public HTTPEntity getEntity() {
		return entity;
	}

	public void setEntity(HTTPEntity entity) {
		this.entity = entity;
	}

	protected void setNTLMCredentials(String user, String passwd) {
		ntlmCredentials = new NTLMCredentials();
		String domain = "";

		if (clientWorkStation == null)
			clientWorkStation = NetUtil.getUniqueIPAddressName();

		// split "DOMAIN\\user" into domain and user
		if (user != null && user.indexOf("\\") > -1) {
			int indexOfSlash = user.indexOf("\\");
			domain = user.substring(0, indexOfSlash);
			user = user.substring(indexOfSlash + 1);
		}

		this.ntlmCredentials.setUsername(user);
		this.ntlmCredentials.setPassword(passwd);
		this.ntlmCredentials.setDomain(domain);
		this.ntlmCredentials.setWorkstation(clientWorkStation);
	}
	    
	/**
	 * Records the real target in the context before a proxied socket is pooled, using defaultPort
	 * when the URL has no port; clearProxyParams removes the same five keys.
	 */
	protected void addProxyParams() {
			context.put("isProxy", "true");
			context.put("host", url.getHost());
			context.put("port", url.getPort() < 0 ? defaultPort : url.getPort());
			context.put("proxy", proxy);
			context.put("url", url);
	}
	
	protected void clearProxyParams() {
		context.remove("isProxy");
		context.remove("host"); 
		context.remove("port");
		context.remove("proxy");
		context.remove("url");
	}

}
