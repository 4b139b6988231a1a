/*
 * Sends an HTTP or HTTPS request over a socket from the socket pool and returns the response
 * stream. The socket is opened directly, through proxies offered by the ISProxySelector, or
 * through a named proxy alias. The private getInputStream does the work: it connects when needed,
 * writes the header and any posted body, and reads the response header. It loops to follow
 * redirects and answer 401/407 challenges, disconnecting between rounds unless an auth handler
 * needs keep-alive, so the next pass reconnects. The public getInputStream wraps that loop and
 * retries after stale or failed sockets until responseHeaderRead shows a response header arrived.
 */
package com.wm.net;

import com.softwareag.net.IPAddressUtil;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.net.socket.pool.StaleSocketException;
import com.wm.security.ISKeyAndCert;
import com.wm.security.TrustManager;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

/**
 * HTTP/HTTPS URL connection that connects directly or through proxies and
 * handles redirects, authentication and retries on stale pooled sockets.
 */
public class NetURLConnection extends HttpURLConnection {

    /**
     * Message numbers passed to JournalLogger when logging connection steps and proxy failures.
     */
    public static final int NETSVC0012 = 12;
    public static final int NETSVC0013 = 13;
    public static final int NETSVC0014 = 14;
    public static final int NETSVC0015 = 15;
    public static final int NETSVC0016 = 16;
    public static final int NETSVC0017 = 17;
    public static final int NETSVC0018 = 18;
    public static final int NETSVC0020 = 20;
    public static final int NETSVC0021 = 21;

    public static final int NETSVC0029 = 29;

    /**
     * Key and certificate loaded from the keystore and key alias system properties, shared by all
     * instances; it is read and written only inside the static synchronized
     * getKeyAndCertFromSysProps.
     */
    private static ISKeyAndCert sysKeyAndCert = null;
    /**
     * Keystore and key alias that getKeyAndCertFromSysProps compares the current properties
     * against before it returns sysKeyAndCert.
     */
    private static String propKeystore = null;
    private static String propAlias = null;
    /**
     * Cleared on each new connect in the request loop and set once a valid response header is
     * read; the outer getInputStream retries an IOException only while this is false.
     */
    private boolean responseHeaderRead = false;

    /**
     * Creates a NetURLConnection with the specified address.
     * 
     * @param u The URL
     * @param context A Values object holding the connection context
     */
    public NetURLConnection(URL u, Values context) {
        super(u, context);
        // Runs after the superclass constructor because setPersonality reads the protocol field to
        // choose the default port.
        initialize(u);
    }

    public NetURLConnection(URL u) {
        super(u);
        initialize(u);
    }

    private void initialize(URL u) {
        setPersonality();
    }

    /**
     * Does nothing.
     */
    public static void init() {}

    /**
     * The default port depends only on the protocol: https gets DEF_HTTPS_PORT and every other
     * protocol DEF_HTTP_PORT. A redirect that switches protocol calls this again.
     */
    private void setPersonality() {
        if (protocol.equalsIgnoreCase("https")) {
            defaultPort = DEF_HTTPS_PORT;
        } 
        else {
            defaultPort = DEF_HTTP_PORT;
        }
    }

    /**
     * Scans from index i onward for a "WWW-Authenticate" attribute, in any case. Returns "" when
     * none follows.
     */
    private String findNextOccurence(HttpHeader responseHeader, int i) {
        // getNewAuth passes the index just after an NTLM or Negotiate challenge, so the result is
        // the server's next offered scheme; with fields WWW-Authenticate: Negotiate and
        // WWW-Authenticate: Basic at indexes 2 and 3, a start of 3 returns Basic.
        for (; i < responseHeader.getNumFields(); i++) {
            if (responseHeader.getFieldAttribute(i).equalsIgnoreCase(
                    "WWW-Authenticate")) {
                return responseHeader.getFieldValue(i);
            }
        }
        return "";
    }

    private void setProxyAuthorizationHeader() throws IOException {
        // If the username is specified then setup the Authorization header.
        if (proxy != null && proxy.getUsername() != null
                && proxy.getUsername().length() > 0) {
            // A proxy user with no password is rejected with an IOException rather than sending
            // empty credentials. Otherwise the header value is Basic followed by the UTF-8 Base64
            // of user, colon, password; user u with password p encodes u:p.
            if (proxy.getPassword() == null
                    || proxy.getPassword().length() == 0) {

                NetException ae = new NetException(
                        NetExceptionBundle.class,
                        NetExceptionBundle.PROXY_AUTH_PASSWORD_MISSING,
                        null);
                throw new IOException(ae.getMessage());
            }
            requestHeader
            .addField(
                    "Proxy-Authorization",
                    Strings.cat("Basic ", Base64.encodeUTF8(Strings
                            .cat(proxy.getUsername(), ":",
                                    proxy.getPassword()))));
        }
    }

    @Override
    public synchronized void connect() throws IOException {
        // A first connect from outside the retry loop is never marked as a retry.
        connect(false);
    }

    @Override
    public synchronized void connect(boolean isRetry) throws IOException {

        // Does nothing if a socket is already connected. Every successful path leaves socket set,
        // and the streams are then built over it. isRetry is passed down into the context for the
        // socket pool.
        if (!connected) {
            /*
             * Without a proxy alias, the ISProxySelector decides how to connect
             * (directly or through one of its proxies). With a proxy alias, the
             * alias is used unless the host bypasses proxies.
             */
            URI uri = null;
            try {
                // The proxy selector needs a URI; a URL that is not a valid URI becomes an
                // IOException carrying the parse message.
                uri = this.url.toURI();
            }
            catch (URISyntaxException e) {
                throw new IOException(e.getMessage());
            }
            if (proxyAlias == null || proxyAlias.length() == 0) {
                // no alias is specified, so let the default ISProxySelector choose
                ISProxySelector proxySelector = ISProxySelector.getDefault();
                
                // Proxies are tried in the order the selector returns them. A NO_PROXY entry means
                // connect directly and stop. fallbackToDirect comes from
                // watt.net.proxy.fallbackToDirectConnection and defaults to true.
                Iterator<Proxy> iter = proxySelector.select(uri).iterator();
                // determine if we should automatically try a direct connection.
                boolean fallbackToDirect = Config.getBooleanProperty(true, "watt.net.proxy.fallbackToDirectConnection");
                for (; iter.hasNext();) {
                    Proxy proxyObj = iter.next();
                    if (Proxy.NO_PROXY.equals(proxyObj)) {
                        usingProxy = false;
                        proxy = null;
                        openDirectConnection(isRetry);
                        break;
                    }
                    else {
                        // The cast needs every entry other than NO_PROXY to be an ISProxy; any
                        // other Proxy type throws ClassCastException, which this catch does not
                        // handle.
                        try {
                            // set our flag for using a proxy
                            usingProxy = true;
                            // set the proxy to proxyobj
                            proxy = (ISProxy) proxyObj;
                            // if the protocol is http, we use an http proxy
                            // connection
                            if (protocol.equalsIgnoreCase("http")) {
                                // Plain http is sent to the proxy as a forwarded request (isHTTP
                                // true); any other protocol reaches the target through the proxy
                                // (isHTTP false).
                                openProxyConnection(true, isRetry);
                                break;
                            }
                            // else, we connect to the target through the proxy
                            else {
                                openProxyConnection(false, isRetry);
                                break;
                            }
                        }
                        // if the proxy is not available, let the ISProxySelector
                        // know. Only when the last proxy fails do we fall back to
                        // a direct connection or rethrow the exception.
                        catch (IOException ioe) {
                            // The failed proxy is reported so the selector can account for it. The
                            // loop then moves to the next entry, and only the last failure leads
                            // to a direct connection or a rethrow.
                            proxySelector.connectFailed(uri, proxy.address(), ioe);
                            if (!iter.hasNext()) {
                                if (fallbackToDirect) {
                                    // we will try a direct connection
                                    usingProxy = false;
                                    proxy = null;
                                    openDirectConnection(isRetry);
                                }
                                else {
                                    // With direct fallback disabled, the last proxy's exception is
                                    // the one the caller sees.
                                    throw ioe;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // if the alias is specified, then use it and dont try
                // anything else. Thus if we cant connect, we simply pass
                // the exception through, unless the host bypasses proxies.
                if (ISProxySelector.bypassProxy(url.getHost())){
                    // A host that bypasses proxies connects directly even when an alias is
                    // configured.
                    usingProxy = false;
                    proxy = null;
                    openDirectConnection(isRetry);
                }
                else {
                usingProxy = true;
                // Throws IOException when the alias is unknown, disabled or of the wrong protocol;
                // with an alias nothing else is tried.
                setupProxyAlias();
                if (protocol.equalsIgnoreCase("http")) {
                    openProxyConnection(true, isRetry);
                }
                else {
                    openProxyConnection(false, isRetry);
                }
            }
            }
            // The streams share responseHeader and requestHeader with this connection. The request
            // loop later swaps in a fresh response header through setHeader for each response.
            inputStream = new HttpInputStream(socket.getInputStream(),
                    responseHeader, this);
            outputStream = new HttpOutputStream(socket.getOutputStream(),
                    requestHeader);
            connected = true;
            if (SocketPoolManager.isDebug(this.url))
                SocketPoolManager.log("<NetURLConn> connected=true (isRetry="+isRetry+")");
        }
    }

    
    /**
     * Retries the whole exchange up to maxRetries times with 100 ms pauses. Trace with maxRetries
     * 2: attempt 0 runs with retryAvailable true; a stale socket flushes the pool, isMaxRetries(0)
     * passes and the count becomes 1. Attempt 1 runs the same way and the count becomes 2. Attempt
     * 2 runs with retryAvailable false, and a further failure throws because 2 >= 2.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        int countRetries = 0;

        while (true) {
            try {
                if(countRetries>0) {
                    // Sleep for 100 milli before retrying
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                if (SocketPoolManager.isDebug(this.url))
                    SocketPoolManager.log("<NetURLConn> Send request, countRetries= " + countRetries);
                // retryAvailable is false only on the last permitted attempt. That pass connects
                // with isRetry true and cannot raise StaleSocketException for an empty reply on a
                // reused socket.
                return getInputStream(countRetries < maxRetries );
            } catch (StaleSocketException sse) {
                // maxRetries of 0 turns retries off, so the exception goes straight to the caller.
                if (this.maxRetries == 0) {
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn>.getInputStream() not retrying because retry disabled - exception : we found this to be a stale socket while reading response header"); 
                    throw sse;
                }

                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn>.getInputStream() RETRY because we found this to be a stale socket while reading response header");
                // The pool is flushed before the count is checked, so it happens even when the
                // retry limit then rethrows.
                flushPool();
                isMaxRetries(countRetries, sse);
                countRetries++;
            } catch (IOException ioe) {
                if (SocketPoolManager.isDebug(this.url))
                    SocketPoolManager.log("<NetURLConn>.getInputStream() ioe:" + ioe.getMessage());

                if (this.maxRetries == 0) {
                    if (SocketPoolManager.isDebug(this.url))
                        SocketPoolManager.log("<NetURLConn>.getInputStream() not retrying because retry disabled - exception msg : " + ioe.getMessage());
                    throw ioe;
                }

                // Once a response header has been read, no IOException is retried. Before that,
                // only failures that SocketPoolManager.isSocketFailure classifies as socket
                // failures are retried. Other failures set closeSocket before they are rethrown.
                if(!responseHeaderRead) {
                    if (SocketPoolManager.isSocketFailure(ioe, true)) {
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn>.getInputStream() <NetURLConn>.getInputStream() RETRY conn failure for msg(" + ioe.getMessage() + ")");
                        flushPool();
                        isMaxRetries(countRetries, ioe);
                        countRetries++;
                    }
                    else {
                        if (SocketPoolManager.isDebug(this.url)) {
                            SocketPoolManager.log("<NetURLConn>.getInputStream() not Retrying because it is not connection failure (case-1) - exception msg : " + ioe.getMessage());
                            JournalLogger.logError(9998, 64, getStackTrace(ioe));
                        }
                        closeSocket = true;
                        throw ioe;
                    }
                } else {
                    if (SocketPoolManager.isDebug(this.url)) {
                        SocketPoolManager.log("<NetURLConn>.getInputStream() not retrying (case-2) - " +  ioe.getClass().getName() + " exception msg : " + ioe.getMessage());
                        // The full stack trace goes to the error log only when pool debugging is
                        // on for this URL.
                        JournalLogger.logError(9998, 64, getStackTrace(ioe));
                    }
                    closeSocket = true;
                    throw ioe;
                }
            }
        }
    }
    
    /**
     * Rethrows the given exception once countRetries has reached maxRetries; otherwise returns,
     * and the caller increments the count and loops.
     */
    private void isMaxRetries( int countRetries, IOException ioe) throws IOException {
    	if (countRetries >= this.maxRetries) {
            throw ioe;
        }
    }

    /**
     * Renders the stack trace as text so it can be passed to JournalLogger.logError.
     */
    private String getStackTrace(Throwable t){
    	  Writer        writer  = new StringWriter();
    	  PrintWriter   printWriter = new PrintWriter(writer);
    	  t.printStackTrace(printWriter);
    	  return writer.toString();
    	}

    /**
     * Keeps the context's redirURL entry in step with the request. It holds the current URL while
     * a redirect is followed and is removed for a first request. A missing context is created so
     * the entry can be stored.
     */
    private void setRedirURL( URL redirURL)
    {
        if (this.context == null)
            this.context = new Values();

        if (redirURL == null)
            this.context.remove("redirURL");
        else
            this.context.put("redirURL",redirURL.toString());
    }

    /**
     * Makes one attempt at the exchange and loops once per followed redirect or auth round, until
     * it returns a stream or throws. Redirect rounds, and auth rounds whose handler does not keep
     * the socket alive, disconnect, so the next pass reconnects through connect(!retryAvailable).
     */
    private InputStream getInputStream(boolean retryAvailable) throws IOException {
        int code;
        String redir;
        int redirectCount = 0;
        redir = null;

        // This boolean is used to track the redirection response code.
        // 307 or 308 redirection means we keep the request type.
        boolean changeMethodOnRedir = true;
        // Becomes true after the first 401/407 round. From then on, a handler whose needKeepAlive
        // returns true keeps the same socket for later rounds.
        boolean handshakeInProgress = false;

        // One listener is registered per call, for the first socket connected, and unregistered in
        // the finally block on every exit.
        LifecycleListener listener = null;

        try {
            while (true) {
                boolean requestWritten = false;
                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> starting request; (retryAvailable=" + retryAvailable + ") (connected=" + connected + ") (outputopen=" + outputOpen + ") (postOutput=" + (postOutput == null ? "null)" : "not-null) (url=" + (this.url != null ? this.url.toString() : "null") + ")"));

                if (!connected) {
                    // connect is told it is a retry exactly when no retries remain.
                    connect(!retryAvailable);

                    // A new request is sent, so the response header has to be
                    // read again.
                    this.responseHeaderRead = false;
                }

                // Register one lifecycle listener per socket.
                if (connected && listener == null) {
                    // The listener is tied to this.socket as it stands at the first connection in
                    // this call.
                    listener = new NetURLConnectionLifecycleListener(this.socket);
                    LifecycleManager.registerLifecycleListener(listener);
                }

                // redir is non-null when the previous pass followed a redirect; this.url already
                // points at the new location.
                if (null != redir) {
                    // Since a redirection is happening, set the redirURL in the context
                    setRedirURL(this.url);
                }
                else {
                    setRedirURL(null);
                }

                // When the caller has not opened output, the header is generated here. Method
                // value 0 is passed to genQuery on a redirect other than 307/308; otherwise the
                // original method value is used. postOutput is written only for method values 1, 2
                // and 6; otherwise only the header is written.
                if (!outputOpen) {
                    // get the request method of the original request; redirects may change it
                    int method = HttpHeader.getMethodValue(getRequestMethod());
                    int redirMethod = (redir != null && changeMethodOnRedir) ? 0 : method;
                    genQuery(redirMethod);
                    // Reset straight after use, so only the pass directly after a 307 or 308 keeps
                    // the original method.
                    changeMethodOnRedir = true;
                    outputStream.setHeader(requestHeader);
                    if (postOutput != null && (redirMethod == 2 || redirMethod == 1 || redirMethod == 6)) {
                        postOutput.writeToStream(outputStream);
                        // requestHeader.write is skipped here; the header reaches the wire only
                        // through the stream that setHeader gave it.
                        requestWritten = true;
                    } else {
                        requestHeader.write(outputStream);
                    }
                }
                else { // outputOpen == true
                    // With the output already opened by the caller, only a pending postOutput is
                    // sent. The header is regenerated first only when cookies are stored.
                    if (postOutput != null) {
                        int method = HttpHeader.getMethodValue(getRequestMethod());
                        Vector currentCookies = getCookies(); 
                        if (currentCookies != null && !currentCookies.isEmpty()) {
                            genQuery(method);
                        }
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> postOutput is not null, writing to stream.");
                        outputStream.setHeader(requestHeader);
                        postOutput.writeToStream(outputStream);
                        requestWritten = true;
                    }
                }

                // When only the header was written above and this is the last permitted attempt, a
                // pending body is written after it.
                if (!requestWritten) {
                    if (!outputOpen && !retryAvailable && postOutput != null) {
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> calling to writePostoutput-new (outputOpen=" + outputOpen + ") (retryAvailable=" + retryAvailable + ") (postOutput!=null=" + (postOutput != null) + ")");
                        postOutput.writeToStream(outputStream);
                    }
                }
                // Flushes the request before anything is read.
                outputStream.flush(true);


                long afterPost = System.currentTimeMillis();
                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> posted request; starting to read response; ISresponseValid=" + inputStream.isResponseValid());

                // A new header object per response, shared with the input stream, so
                // getResponseCode and getFieldValue read this response.
                responseHeader = new HttpHeader(2, url);
                inputStream.setHeader(responseHeader);
                responseHeader.read(inputStream);

                // With retries off, an invalid response is reported as a closed connection at
                // once.
                if (this.maxRetries==0 && !inputStream.isResponseValid()) {
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> Retry disabled; response invalid throwing Connection Closed exception");
                    throw new NetException(NetExceptionBundle.class,NetExceptionBundle.CONNECTION_CLOSED, "");
                }

                // With a retry left, a reused pooled socket (isNew false) that yields no valid
                // response raises StaleSocketException, which the outer loop retries. A new socket
                // that does the same falls through to the plain closed-connection error below.
                if (retryAvailable && socketWrapper != null && !socketWrapper.isNew() && !inputStream.isResponseValid()) {
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> failing request; remote server closed connection without sending response");
                    throw new StaleSocketException();
                }


                if (!inputStream.isResponseValid()) {
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> response invalid throwing Connection Closed exception");
                    throw new NetException(NetExceptionBundle.class,NetExceptionBundle.CONNECTION_CLOSED, "");
                }

                // From here the outer loop no longer retries IOExceptions for this attempt.
                responseHeaderRead = true;
                code = getResponseCode();

                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> response code is : " + code + "; elapsed time=" + (System.currentTimeMillis() - afterPost) + " milliseconds");
                // A single further header is read after 100 Continue, and its code replaces 100.
                if (code == 100) {
                    // read the response that follows 100 Continue
                    responseHeader = new HttpHeader(2, url);
                    inputStream.setHeader(responseHeader);
                    responseHeader.read(inputStream);
                    code = getResponseCode();
                }

                if (code != 401 && code != 407) {
                    // Codes 501 to 599 throw unless the system property
                    // watt.net.http501-599.throwException is set to something other than true. 504
                    // gets its own exception type. 500 is outside the range and is returned like
                    // any other code.
                    if (code >= 501 && code < 600) {
                        boolean throwEx = "true".equalsIgnoreCase(System.getProperty("watt.net.http501-599.throwException", "true"));
                        if (throwEx) {
                            if (code == 504) {
                                throw new Net504Exception(NetExceptionBundle.class, NetExceptionBundle.SERVER_ERROR, "", getResponseMessage());
                            }
                            throw new NetException(NetExceptionBundle.class, NetExceptionBundle.SERVER_ERROR, "", code + " " + getResponseMessage(), inputStream);
                        }
                    }

                    if (cookies == null) {
                        // start with an empty cookie list before merging the response cookies
                        setCookies(new Vector());
                    }
                    // Response cookies are merged into the stored list for the current host before
                    // a redirect or return, so a redirected request can send them.
                    updateCookieList(cookies, responseHeader.getCookies(), getURL().getHost());
                    //redirect
                    baseUrl = responseHeader.getBaseURL();


                    // 204 has no body, so the socket is released and an empty stream returned.
                    if (code == 204) { // no content code
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> 204 response code!!!!!!!!!!!!!!!");
                        disconnect();
                        return new ByteArrayInputStream(new byte[0]);
                    }

                    else if (code >= 300 && code < 400) {
                        // A 3xx without followRedirect leaves redir null and is returned as an
                        // ordinary response.
                        if(this.followRedirect) {
                            redir = responseHeader.getFieldValue("location");
                        }else {
                            JournalLogger.logDebugPlus(9999,64,"Follow redirects is disabled. Not following redirect for URL="+url);
                            redir = null;
                        }
                    }
                    else {
                        redir = null;
                    }


                    // The count spans the whole call. With maxRedirects 5, the sixth Location
                    // header throws MAX_REDIRECTS.
                    if (null != redir) {
                        JournalLogger.logDebugPlus(1, NETSVC0013, 64, redir);
                        redirectCount++;
                        if (redirectCount > maxRedirects) {
                            throw new NetException(NetExceptionBundle.class, NetExceptionBundle.MAX_REDIRECTS, "", String.valueOf(maxRedirects));
                        }
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> Redirecting redir=" + redir);
                        URL previousUrl = this.url;
                        this.url = new URL(url, redir);
                        if (!isSameOrigin(previousUrl, this.url)) {
                            // credentials are only sent to the origin they were given for
                            requestHeader.clearField("Authorization");
                            requestHeader.clearField("Proxy-Authorization");
                        }
                        // mark the connection we are redirecting from as closed
                        responseHeader.setField("Connection", "close");

                        // A changed protocol drops the proxy alias and recomputes defaultPort,
                        // because alias and port depend on the protocol.
                        String redirProtocol = url.getProtocol();
                        if (!protocol.equalsIgnoreCase(redirProtocol)) {
                            protocol = redirProtocol;
                            // If the protocol is changing, then we need to use the proxy
                            // selector and not the proxy alias
                            this.proxyAlias = null;
                            // protocol dependent settings are kept in setPersonality
                            setPersonality();
                        }

                        if (code == 307 || code == 308) { // keep the original request method
                            changeMethodOnRedir = false;
                        }
                        else {
                            // Any other 3xx lets the next pass send method value 0 instead of the
                            // original method.
                            changeMethodOnRedir = true;
                        }

                    }
                    else {
                        if (code != 401) {
                            // A response that is not a followed redirect is returned, positioned
                            // after its header.
                            return inputStream;
                        }
                    }

                    // Forces the next pass to regenerate the header and rewrite any body for the
                    // new URL.
                    outputOpen = false;
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> - setting outputOpen to false; redirect?");
                    requestHeader.setRequestUrl(url);

                    // set proper Host header if redirect
                    String h = url.getHost();
                    int p = url.getPort();
                    if (p > 0) {
                        // non-default port
                        h = IPAddressUtil.concatHostAndPortString(h, p);
                    }
                    requestHeader.setField("Host", h);
                    // Cookie and Content-Length from the old request are dropped before the next
                    // pass builds its header.
                    requestHeader.clearField("Cookie");
                    requestHeader.clearField("Content-Length");
                    // Reads the remaining body byte by byte before disconnecting, unless the
                    // request type is 3; the loop also stops at a zero byte or at the end of the
                    // stream.
                    while (requestHeader.getRequestType() != 3 && inputStream.read() > 0)
                        ;
                    disconnect();
                }
                else {
                    // 401 uses the WWW-Authenticate and Authorization headers; 407 uses the proxy
                    // variants.
                    String newAuth = getNewAuth(code);

                    // this should be either Authorization or Proxy-Authorization
                    String authorizationHeader = code == 401 ? "Authorization" : "Proxy-Authorization";
                    String authRequiredKey = code == 401 ? NetExceptionBundle.AUTH_REQUIRED : NetExceptionBundle.PROXY_AUTH_REQUIRED;

                    // Without a new credential, the request is retried once more without its
                    // Cookie header, provided one was sent and watt.net.http401.retryWithoutCookie
                    // (default true) allows it. Otherwise the exception for the code is thrown.
                    if (Strings.isEmpty(newAuth)) {
                        boolean retry = Config.getBooleanProperty(true, "watt.net.http401.retryWithoutCookie");
                        String cookieReq = requestHeader.getFieldValue("Cookie");
                        if (Strings.isEmpty(cookieReq) || (!retry)) {
                            // No credentials are available, so this is a failure.
                            throw new NetException(NetExceptionBundle.class, authRequiredKey, "", getResponseMessage(), inputStream);
                        }
                        // If a cookie is set on the request, retry without the cookie.
                        requestHeader.clearField("Cookie");
                        // Also remove the stored cookie for this URL.
                       removeCookie(getURL());
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> " + code + " Cookie removed after " + code + " response and retrying..");
                    }

                    // Replaces any earlier credential of the same header for the next round.
                    if (newAuth != null) {
                        if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> " + code + " Setting new Authentication = " + newAuth);
                        requestHeader.setField(authorizationHeader, newAuth);
                    }

                    // The body of the challenge is read off before the socket is reused or closed.
                    while (requestHeader.getRequestType() != 3 && inputStream.read() > 0)
                        ;

                    // The first round reconnects, and so does every later round whose handler does
                    // not ask for keep-alive: the server closed the socket after its answer.
                    if (!handshakeInProgress || this.authHandler == null || !this.authHandler.needKeepAlive()) {
                        // a multi-step handshake (e.g. NTLM) keeps its connection after the first round
                        handshakeInProgress = true;
                        // Disconnecting clears connected, so the next pass reconnects and resets
                        // responseHeaderRead.
                        disconnect();
                    }
                }
            } // while true
        }
        finally{
        // Runs on return and on exception alike, so handler state and the listener never outlive
        // the call.
        if (authHandler != null)
            authHandler.tearDown();
        if (null != listener)
            LifecycleManager.unregisterLifecycleListener(listener);
    }
    }

    private static boolean isSameOrigin(URL a, URL b) {
        int portA = a.getPort() < 0 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() < 0 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * Round-trips the value through Integer, so "0080" becomes "80". A value that is null or does
     * not parse, such as "abc" or " 80", becomes defaultPort.
     */
    private String getValidPort(String port) {
        String validPort;

        if (port != null) {
            try {
                validPort = Integer.valueOf(port).toString();
            }
            // If the configured port is invalid, fall back to the default port
            catch (NumberFormatException e) {
                validPort = Integer.valueOf(defaultPort).toString();
            }
        }
        else {
            // No port configured, use the default port
            validPort = Integer.valueOf(defaultPort).toString();
        }

        return validPort;
    }

    /**
     * Builds the ISProxy for proxyAlias from ISProxyManager details. The alias must exist, match
     * the URL protocol or be socks, and have status Enabled. Otherwise an IOException with
     * PROXY_INVALID or PROXY_DISABLED is thrown.
     */
    private void setupProxyAlias() throws IOException {
        Values proxyDetails = ISProxyManager.getProxyDetails(this.proxyAlias);
        Object[] errArgs = { this.proxyAlias };
        if (proxyDetails != null) {
            String proxyProtocol = proxyDetails.getString("protocol");
            String proxyStatus = proxyDetails.getString("status");

            // The proxy alias protocol must match the URL protocol, or be a SOCKS proxy
            if (protocol.equalsIgnoreCase(proxyProtocol) || "socks".equalsIgnoreCase(proxyProtocol)) {
                if ("Enabled".equalsIgnoreCase(proxyStatus)) {
                    String proxyHost = proxyDetails.getString("host");
                    // getValidPort returns only digits that parsed as an int, so the parseInt
                    // below accepts it.
                    String proxyPort = getValidPort(proxyDetails.getString("port"));
                    String proxyUser = proxyDetails.getString("username");
                    String handle = ISProxyManager.getPasswordHandle(this.proxyAlias);
                    String proxyPass = ISProxyManager.getProxyPassword(handle);
                    String ftpType = null;
                    String socksVersion = null;
                    if ("socks".equalsIgnoreCase(proxyProtocol)) {
                        socksVersion = proxyDetails.getString("socksVersion");
                    }
                    // The proxy host is kept unresolved here.
                    InetSocketAddress isa = InetSocketAddress.createUnresolved(proxyHost, Integer.parseInt(proxyPort));
                    if (proxyProtocol.equalsIgnoreCase("socks")) {
                        proxy = new ISProxy(Proxy.Type.SOCKS, isa, proxyProtocol, proxyUser, proxyPass, ftpType, socksVersion, true);
                    }
                    else {
                        proxy = new ISProxy(Proxy.Type.HTTP, isa, proxyProtocol, proxyUser, proxyPass, ftpType, socksVersion, true);
                    }
                    return;
                }
                else {
                    throw new IOException(new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "", errArgs).getLocalizedMessage());
                }
            }
            else {
                throw new IOException(new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", errArgs).getLocalizedMessage());
            }
        }
        else {
            throw new IOException(new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", errArgs).getLocalizedMessage());
        }
    }

    private void openProxyConnection(boolean isHTTP, boolean isRetry) throws IOException {
        Object args1[] = new Object[2];
        if (SocketPoolManager.isDebug(this.url)) {
            String proxyHostPort = IPAddressUtil.concatHostAndPortString(proxy.getHostName(), proxy.getPort());
            SocketPoolManager.log("<NetURLConn> Opening Proxy Connection to " + proxyHostPort);
        }
        // isRetry is put into the context before any socket is requested, so the pool sees it for
        // this request.
        try {
            // tell the socket pool whether this is a retry
            this.context.put("isRetry", isRetry);
            addProxyParams(); // set up the proxy parameters for proxy authentication
            if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0014, 64)) {
                args1[0] = this.url.toString();
                args1[1] = IPAddressUtil.concatHostAndPortString(proxy.getHostName(), proxy.getPort());
                JournalLogger.logDebugPlus(5, NETSVC0014, 64, args1);
            }
            // For SOCKS the target host and port are passed. An http URL through an HTTP proxy
            // connects to the proxy itself. Other protocols request the target host with handshake
            // false. Only HTTP proxies get the Proxy-Authorization header.
            if (Proxy.Type.SOCKS == proxy.type()) { // send the destination addr info to do the connect through the server
                // if the URL has no port (-1), use the default port
                getSocket(this.url.getHost(), this.url.getPort() < 0 ? this.defaultPort : this.url.getPort(), this.context, true);
            }
            else {
                setProxyAuthorizationHeader();
                if (isHTTP) {
                    getSocket(proxy.getHostName(), proxy.getPort(), this.context, true);
                }
                else {
                    // the CONNECT alone carries the proxy's credentials, the tunnelled request none
                    requestHeader.clearField("Proxy-Authorization");
                    // if the URL has no port (-1), use the default port
                    getSocket(this.url.getHost(), this.url.getPort() < 0 ? this.defaultPort : this.url.getPort(), this.context, false);
                }
            }
            if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0021, 64)) {
                args1[0] = proxy.getHostName();
                args1[1] = Integer.toString(proxy.getPort());
                JournalLogger.logDebugPlus(5, NETSVC0021, 64, args1);
            }
        }
        catch (IOException ioe) {
            // The failure is logged with the proxy's host and port and then rethrown unchanged, so
            // connect can try the next proxy.
            Object[] args = { IPAddressUtil.concatHostAndPortString(proxy.getHostName(), proxy.getPort()), ioe };
            JournalLogger.logError(NetURLConnection.NETSVC0029, 64, args);
            throw ioe;
        }
        finally {
            // Remove Proxy Params after connecting
            clearProxyParams();
        }
    }

    private void openDirectConnection(boolean isRetry) throws IOException {
        if (SocketPoolManager.isDebug(this.url)) {
            String hostPort = IPAddressUtil.concatHostAndPortString(this.url.getHost(), this.url.getPort()<0 ? this.defaultPort : this.url.getPort());
            SocketPoolManager.log("<NetURLConn> Opening Direct Connection to " + hostPort);
        }
        if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0015, 64)) {
            Object args[] = { this.url.toString() };
            JournalLogger.logDebugPlus(5, NETSVC0015, 64, args);
        }
        this.context.put("isRetry", isRetry);
        getSocket(this.url.getHost(), this.url.getPort() < 0 ? this.defaultPort : this.url.getPort(), this.context, true);
        if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0021, 64)) {
            Object args[] = { this.host, Integer.toString(this.port) };
            JournalLogger.logDebugPlus(5, NETSVC0021, 64, args);
        }
    }

    /**
     * Records host and port, then asks the pool for a socket. For https the client certificate key
     * goes with the request. A pooled socket that fails setSoTimeout is closed and another is
     * requested. A new socket failing the same way throws.
     */
    @SuppressWarnings("unchecked")
    private void getSocket(String host, int port, Values context, boolean handshake) throws java.io.IOException {
        this.host = host;
        this.port = port;

        // Pass maxKeepAliveConns and clientKeepAliveTimeout to the socket pool
        // manager through the context.
        if (context == null) {
            // The keep-alive settings travel to the pool in the context, which is created here
            // when the caller passes none.
            context = new Values();
        }
        context.put("maxKeepAliveConns",maxKeepAliveConns);
        context.put("clientKeepAliveTimeout",clientKeepAliveTimeout);

        if ("https".equalsIgnoreCase(protocol)) {
            // The certificate key is computed once per call, before the loop, and reused if a
            // pooled socket is replaced.
            this.certKey = getCertKey();
        }
        while (true) {
            if ("https".equalsIgnoreCase(protocol)) {
                this.socketWrapper = this.socketPoolMgr.getSocketWrapper(host, port, protocol, handshake, this.certKey, context);
            }
            else {
                this.socketWrapper = this.socketPoolMgr.getSocketWrapper(host, port, protocol, handshake, context);
            }
            try {
                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> Setting setSoTimeout().. " + this.gTimeout);
                // Applying the timeout also tests the socket: a pooled socket closed by the peer
                // can fail here.
                this.socketWrapper.setSoTimeout(this.gTimeout);
            }
            catch (SocketException se) {
                // Only reused sockets are discarded and replaced; the loop ends once a socket
                // accepts the timeout or a new one fails.
                if (!this.socketWrapper.isNew()) {
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> SocketException (PooledSocket).Try again" + se.getMessage());
                    this.socketWrapper.close();
                }
                else {
                    if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> SocketException (New Socket).." + se.getMessage());
                    throw se;
                }
                continue;
            }
            this.socket = socketWrapper.getSocket();
            if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> received socket " + this.socket.hashCode());
            return;
        }
    }

    /**
     * Builds the certificate key from the first certificate of the client chain: subject DN, else
     * issuer DN, else *NULL_DN*, then # and the serial number. Subject CN=client with serial 5
     * gives CN=client#5. The result is null when there is no key and certificate or the chain is
     * empty.
     */
    private String getCertKey() {
        StringBuilder certKey = null;
        ISKeyAndCert kac = TrustManager.getKeyAndChain();

        // TrustManager takes precedence; the keystore system properties are read only when it
        // supplies no key and chain.
        if (null == kac) // if null, look in System properties
            kac = getKeyAndCertFromSysProps();

        if (null == kac)
            return null;

        X509Certificate[] chain = kac.getCertificateChain();
        if (null != chain && chain.length > 0) {
            X509Certificate cert = chain[0];
            certKey = new StringBuilder();
            if (null != cert.getSubjectDN())
                certKey.append(cert.getSubjectDN().toString());
            else if (null != cert.getIssuerDN())
                certKey.append(cert.getIssuerDN().toString());
            else
                certKey.append("*NULL_DN*");
            certKey.append("#").append(cert.getSerialNumber()).toString();
        }

        return (certKey == null) ? null : certKey.toString();
    }

    /**
     * Static and synchronized because the cached fields are shared by all connections.
     */
    private static synchronized ISKeyAndCert getKeyAndCertFromSysProps() {

        String keystore = Config.getProperty("watt.security.ssl.keyStoreAlias");
        String alias = Config.getProperty("watt.security.ssl.keyAlias");
        // A missing or blank keystore or key alias clears the cache and means no client
        // certificate.
        if (keystore == null || alias == null || keystore.trim().isEmpty() || alias.trim().isEmpty()) {
            sysKeyAndCert = null;
            return null;
        }
        else if (keystore.equals(propKeystore) && alias.equals(propAlias)) {
            // use cached copy
            return sysKeyAndCert;
        }
        else {
            // need to load in keystoreAlias and keyAlias from system properties
            sysKeyAndCert = null;

            // Any failure while loading leaves sysKeyAndCert null, so the connection proceeds
            // without a client certificate.
            try {
                KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystore, alias);
                sysKeyAndCert = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
            }
            catch (Throwable e) {
                // ignored; no key and certificate are used
            }
            return sysKeyAndCert;
        }
    }
    
    /**
     * Check to see if we are usingProxy.
     */
    @Override
    public boolean usingProxy() {
        return this.usingProxy;
    }

    /**
     * Computes the authorization header value for a 401 or 407 response.
     *
     * @param code the response code
     * @return the new authorization value, or null
     * @throws NetException
     */
    private String getNewAuth(int code) throws NetException {
        String newAuth = null;
        String authenticateHeader = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
        String connectionHeader = code == 401 ? "Connection" : "Proxy-Connection";
        // An auth listener, when present, decides alone; handlers and Digest handling are skipped.
        if (getAuthListener() != null) {
            newAuth = getAuthListener().getHttpAuth(responseHeader.getFieldValue(authenticateHeader));
            if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> " + code + " Get newAuth from getAuthListener() (" + getAuthListener() + "): " + newAuth);
        }
        else {
            String responseChallenge = null;
            String s = null;
            String nextPrefScheme = null;
            String digestChallenge = null;
            // The first challenge that the current handler or a registered handler can process
            // is taken; past it the loop looks only for a Digest challenge. Header names match in
            // any case.
            for (int i = 0; i < responseHeader.getNumFields(); i++) {
                if (responseHeader.getFieldAttribute(i).equalsIgnoreCase(authenticateHeader)) {
                    // The first Digest challenge is remembered wherever it appears, even after a
                    // usable challenge has been found.
                    if (digestChallenge == null && responseHeader.getFieldValue(i).toUpperCase().startsWith("DIGEST")) {
                        digestChallenge = responseHeader.getFieldValue(i);
                    }
                    if (responseChallenge != null) {
                        continue;
                    }
                    s = responseHeader.getFieldValue(i);
                    // Only a challenge that is exactly NTLM or Negotiate, without a token,
                    // triggers the search for a following scheme.
                    if (s.equalsIgnoreCase("NTLM") || s.equalsIgnoreCase("Negotiate")) { 
                        /* the server offers a negotiate scheme, so look for the
                         * next scheme it suggests
                         */
                        nextPrefScheme = findNextOccurence(responseHeader, i + 1);
                    }

                    // use the first challenge that the current or a registered handler can process
                    if ((this.authHandler != null && this.authHandler.canProcess(s)) || HttpAuthManager.hasAuthHandler(s)) {
                        responseChallenge = s;
                    }
                }
            } // end for loop

            if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> " + code + " responseChallenge= " + responseChallenge + ", nextPrefScheme= " + nextPrefScheme);

            // The handler is chosen once, from the first round's challenge, and reused for later
            // rounds of the same handshake.
            if (this.authHandler == null) {
                this.authHandler = HttpAuthManager.getAuthHandler(responseChallenge);
                // the service of Negotiate is HTTP@ the host that asks
                if (this.authHandler instanceof TransparentAuthHandler) {
                    ((TransparentAuthHandler) this.authHandler).setHost(code == 407 && proxy != null ? proxy.getHostName() : getURL().getHost());
                }
            }

            if (this.authHandler != null) {
                if (this.authHandler instanceof TransparentAuthHandler) {
                    newAuth = ((TransparentAuthHandler) this.authHandler).getHttpAuth(responseChallenge, nextPrefScheme);
                }
                else if (this.authHandler instanceof NTLMAuthHandler) {
                    // The NTLM handler also gets the stored credentials, and the challenge
                    // response's cookies are merged so the next round carries them.
                    newAuth = ((NTLMAuthHandler) this.authHandler).getHttpAuth(responseChallenge, this.ntlmCredentials);
                    if (this.cookies == null) {
                        // start with an empty cookie list before merging the response cookies
                        setCookies(new Vector());
                    }
                    updateCookieList(cookies, responseHeader.getCookies(), getURL().getHost());
                } else {
                    newAuth = this.authHandler.getHttpAuth(responseChallenge);
                }

                // Asks for keep-alive when the handler needs the same connection for its next
                // round, which also keeps the request loop from disconnecting after the first
                // round.
                if (this.authHandler.needKeepAlive()) { // the handler needs the connection kept alive
                    requestHeader.setField(connectionHeader, "Keep-Alive");
                }

                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> " + code + " Get newAuth from authHandler (" + this.authHandler + "): " + newAuth);
            }
            // When digest authentication is enabled and a challenge, wherever it stands, starts
            // with DIGEST, the digest header replaces any value from a handler. A Digest challenge
            // that is not stale, answering Digest credentials already sent, refuses them.
            String sentAuth = requestHeader.getFieldValue(code == 401 ? "Authorization" : "Proxy-Authorization");
            // Trace: a first 401 with a Digest challenge and no Authorization sent yields a Digest
            // header. A second 401 with stale=true recomputes it. Without stale, after Digest was
            // already sent, the handler's value (often null) stands, and the request loop then
            // throws AUTH_REQUIRED unless the cookie retry applies.
            if (digestChallenge != null && isDigestAuthentication
                    && (sentAuth == null || !sentAuth.startsWith("Digest") || digestChallenge.toLowerCase().contains("stale=true"))) {
                digestScheme = new DigestAuthScheme(digestUser, digestPassword, getURL(), getRequestMethod(), getContentType(), entity);
                newAuth = digestScheme.getAuthHeader(digestChallenge);
                if (SocketPoolManager.isDebug(this.url)) SocketPoolManager.log("<NetURLConn> " + code + " Get newAuth from Digest scheme: " + newAuth);
            }
        } // getAuthListener()

        return newAuth;
    }

} // NetURLConnection
