package com.wm.net;

import com.softwareag.net.IPAddressUtil;
import com.wm.net.resources.FtpExceptionBundle;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.Strings;
import com.wm.util.tspace.InsufficientSpaceException;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;
import com.wm.util.tspace.ReservationInitException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * One FTP client session: a control connection plus a data connection opened for each transfer, in
 * active or passive mode, optionally through an ftp or SOCKS proxy. The public constructors
 * connect and log in.
 */
public class FTPSession

{
    /**
     * Field delimiter of EPRT commands and EPSV replies.
     */
    private static final String FTP_EXT_DELIMITER = "|";

    public static final int NETSVC0020 = 20;
    public static final int NETSVC0021 = 21;
    public static final int NETSVC0022 = 22;
    public static final int NETSVC0023 = 23;
    public static final int NETSVC0024 = 24;
    public static final int NETSVC0025 = 25;
    public static final int NETSVC0026 = 26;
    public static final int NETSVC0028 = 28; 

    public static final String WATT_SERVER_FTP_USECOMMANDIP = "watt.server.ftp.usecommandip";
    
    // FTP session's idle timeout in milliseconds, defaults to 5 minutes.
    public static final long DEFAULT_IDLE_TIMEOUT = 5 * 60 * 1000;

    // default FTP control channel port number
    public static final int DEFAULT_FTP_CMD_PORT = 21;

    /**
     * The character sequence used by this virtual machine
     * to separate lines in the underlying operating system.
     * The initial value of this sequence is the value of the 
     * line.separator system property. 
     */
    protected static final String lineSeparator = System.getProperty("line.separator"); 

    /** encoding used by client */
    public String encoding = null;
    /** encoding used at server */
    public String svrEncoding = null;
    String sessionname;
    String message = null;
    public String hostName = null;
    public int port = 0;
    int type = 0;
    public String userName = null;
    public String password = null;
    public String account = null;
    String[] Cmd = null;
    boolean connected = false;
    boolean signon = false;
    Socket controlChannelSock = null; // control connection socket
    InputStream socketInputStream = null;
    OutputStream socketOutputStream = null;
    PrintWriter ftpOut;
    InputStreamReader ftpIn;
    Object usrData = null;
    Object rcvData = null;
    /**
     * Transfer type from the last TYPE sent through ftpCmd; 'A' turns on CR/LF conversion for
     * sends and receives.
     */
    char mode = 'A';
    StringBuffer log;
    String filename;
    int rc = 0;
    int dataport = 0;
    public boolean activemode = true; //default is active mode
    ServerSocket dataChannelServerSock = null; //data connection server socket
    Socket dataChannelClientSock = null; //data connection client socket
    String localfile;
    /**
     * Timeout in milliseconds for connecting and for control and data socket reads; 0 means none.
     */
    int gTimeout = 0;
    /**
     * Set by abort() and cleared by the next command other than ABOR.
     */
    boolean aborted = false;
    String lastCmd;
    String id = "";
    int loginReturnCode = -1;
    String loginReturnMsg = null;
    String loginLogMsg = null;
    String proxyAlias;

    /*
     * Support multiline replies and NL conversions
     */
    boolean multiline = false;
    boolean cleanLineFeeds = true;
    /**
     * Set after read returns a CR, so a following LF is dropped; it is kept across calls.
     */
    private boolean skipLF; 

    protected ISProxy proxy;
    protected boolean usingProxy = false;

    private boolean busy = false;    // busy status of the session

    /**This the idle timeout value of the FTP session.*/
    private long idleTimeout = DEFAULT_IDLE_TIMEOUT;

    private long lastCall;       // will contain last call time

    private Date start;        // stores when this session was initialized

    // The field is here to keep track of the number of times the ccm is called
    private int calls;

    /**
     * Data host and port from the last PASV/EPSV reply.
     */
    private String strServerIP;
    private int listenPort;

    protected FTPSession()
    {
    }
    
    /**
     * Constructor to invoke setting of server host/port, FTP user
     * name, password, ...
     *
     * @param  serverhost           FTP server host name or IP address
     * @param  serverport           FTP server control channel port,
     *                              normally 21
     * @param  username             FTP user name
     * @param  passwd               FTP password
     * @param  dport                FTP data channel port,
     *                              only required to be set for active mode
     * @param  active               if true use active mode, else use passive mode
     * @param  timeout              session timeout value
     * @exception  ftpCException    if a FTP error occurs
     * @exception  IOException      if an I/O error occurs
     */

    public FTPSession(String serverhost,
                      int serverport,
                      String username,
                      String passwd,
                      int dport,
                      boolean active,
                      int timeout)
        throws ftpCException, IOException
    {
        this(
            serverhost,
            serverport,
            username,
            passwd,
            null,
            dport,
            active,
            timeout,
            null, null, null);
    }

    /**
     * Constructor to invoke setting of server host/port, FTP user
     * name, password, ...
     *
     * @param  serverhost           FTP server host name or IP address
     * @param  serverport           FTP server control channel port,
     *                              normally 21
     * @param  username             FTP user name
     * @param  passwd               FTP password
     * @param  dport                FTP data channel port,
     *                              only required to be set for active mode
     * @param active                if true use active mode, else use passive mode
     * @param  timeout              session timeout value
     * @param  enc                  FTP client encoding
     * @exception  ftpCException    if a FTP error occurs
     * @exception  IOException      if an I/O error occurs
     */

    public FTPSession(String serverhost,
                      int serverport,
                      String username,
                      String passwd,
                      int dport,
                      boolean active,
                      int timeout,
                      String enc)
        throws ftpCException, IOException
    {
        this(
            serverhost,
            serverport,
            username,
            passwd,
            null,
            dport,
            active,
            timeout,
            enc, null, null);
    }

    /**
     * Constructor to invoke setting of server host/port, FTP user
     * name, password, ...
     *
     * @param  serverhost           FTP server host name or IP address
     * @param  serverport           FTP server control channel port,
     *                              normally 21
     * @param  username             FTP user name
     * @param  passwd               FTP password
     * @param  acct                 FTP account (MVS only)
     * @param  dport                FTP data channel port,
     *                              only required to be set for active mode
     * @param active                if true use active mode, else use passive mode
     * @param  timeout              session timeout value
     * @param  enc                  FTP client encoding
     * @exception  ftpCException    if a FTP error occurs
     * @exception  IOException      if an I/O error occurs
     */

    public FTPSession(String serverhost,
                      int serverport,
                      String username,
                      String passwd,
                      String acct,
                      int dport,
                      boolean active,
                      int timeout,
                      String  enc)
        throws ftpCException, IOException
    {
        this(
            serverhost,
            serverport,
            username,
            passwd,
            acct,
            dport,
            active,
            timeout,
            enc, null, null);
    }

    /**
     * Constructor to invoke setting of server host/port, FTP user
     * name, password, ...
     *
     * @param  serverhost           FTP server host name or IP address
     * @param  serverport           FTP server control channel port,
     *                              normally 21
     * @param  username             FTP user name
     * @param  passwd               FTP password
     * @param  acct                 FTP account (MVS only)
     * @param  dport                FTP data channel port,
     *                              only required to be set for active mode
     * @param active                if true use active mode, else use passive mode
     * @param  timeout              session timeout value
     * @param  enc                  FTP client encoding
     * @param  svrEnc               FTP server encoding
     * @exception  ftpCException    if a FTP error occurs
     * @exception  IOException      if an I/O error occurs
     */

    public FTPSession(String serverhost,
                      int serverport,
                      String username,
                      String passwd,
                      String acct,
                      int dport,
                      boolean active,
                      int timeout,
                      String enc,
                      String svrEnc)
        throws ftpCException, IOException
    {
        init(
            serverhost, serverport, username, passwd, acct,
            dport, active, timeout, enc, svrEnc, null);		
    }


    /**
     * Constructor to invoke setting of server host/port, FTP user
     * name, password, ...
     *
     * @param  serverhost           FTP server host name or IP address
     * @param  serverport           FTP server control channel port,
     *                              normally 21
     * @param  username             FTP user name
     * @param  passwd               FTP password
     * @param  acct                 FTP account (MVS only)
     * @param  dport                FTP data channel port,
     *                              only required to be set for active mode
     * @param active                if true use active mode, else use passive mode
     * @param  timeout              session timeout value
     * @param  enc                  FTP client encoding
     * @param  svrEnc               FTP server encoding
     * @param  proxyAlias           alias of the proxy to use
     * @exception  ftpCException    if a FTP error occurs
     * @exception  IOException      if an I/O error occurs
     */

    public FTPSession(String serverhost,
                      int serverport,
                      String username,
                      String passwd,
                      String acct,
                      int dport,
                      boolean active,
                      int timeout,
                      String enc,
                      String svrEnc,
                      String proxyAlias)
    throws ftpCException, IOException
    {		
        init(
            serverhost, serverport, username, passwd, acct,
            dport, active, timeout, enc, svrEnc, proxyAlias);
    }

    /**
     * Connects and logs in before returning, so construction throws if the server cannot be
     * reached or refuses the login. A null svrEncoding later means EncUtil.getNetEncoding() is
     * used for the control channel.
     */
    public final void init (String serverhost,
                      int serverport,
                      String username,
                      String passwd,
                      String acct,
                      int dport,
                      boolean active,
                      int timeout,
                      String enc,
                      String svrEnc,
                      String proxyAlias)
    throws ftpCException, IOException
    {		
        hostName = serverhost;
        port   = serverport;
        userName  = username;
        password  = passwd;
        account   = acct;
        dataport  = dport;
        activemode = active;
        encoding = EncodingNames.getJavaName(enc);
        svrEncoding = EncodingNames.getJavaName(svrEnc);
        gTimeout = timeout;
        log = new StringBuffer(1024);
        type = 0;

        // to make sure we set it when the object is constructed.
        final Date now = new Date();
        this.start = now;
        this.lastCall = now.getTime();
        this.calls = 0;
        this.proxyAlias = proxyAlias;
        login();
        update(false);
    }	     		

    public void setUsrData(Object data)
    {
        usrData = data;
    }

    public void setID(String key)
    {
        id = key;
    }

    public String getID()
    {
        return id;
    }

    /**
     * To get a valid port, either from Integer or DEFAULT_FTP_CMD_PORT
     * otherwise
     */
    private String getValidPort(String port) {
        // Null or non-numeric input gives the default 21. "2121" stays "2121", while "abc" and "
        // 21" give "21".
        String validPort = null;
        if (port != null) {
            try {
                validPort = Integer.valueOf(port).toString();
            } catch (NumberFormatException nfe) {
                validPort = Integer.valueOf(DEFAULT_FTP_CMD_PORT).toString();
            }
        } else {
            validPort = Integer.valueOf(DEFAULT_FTP_CMD_PORT).toString();
        }

        return validPort;
    }

    /**
     * Handle the proxyAlias configuration that user specified. 
     * @throws IOException
     */
    private void setupProxyAlias() throws IOException {

        // Looks up proxyAlias through ISProxyManager. An unknown alias, a protocol other than ftp
        // or socks, or a disabled alias throws an IOException, which connect wraps as a connect
        // error. An ftp proxy sets type from its ftpType, which must be numeric. socks leaves type
        // alone, and connectViaProxy later resets it to 0.
        Values    results      = ISProxyManager.getProxyDetails(proxyAlias);
        Object[]  errArgs      = { proxyAlias };
        if(results != null) {

            String proxyProtocol = results.getString("protocol");
            String status        = results.getString("status"); 

            if(!("ftp".equalsIgnoreCase(proxyProtocol) || "socks".equalsIgnoreCase(proxyProtocol))) {
                throw new IOException(new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", errArgs).getLocalizedMessage());
            }

            if("Enabled".equalsIgnoreCase(status)) {
                String proxyUrlHost         = results.getString("host");
                String proxyUrlPort         = getValidPort(results.getString("port"));
                String proxyUser            = results.getString("username");
                String ftpType              = null;
                String proxyPassword        = ISProxyManager.getProxyPassword(ISProxyManager.getPasswordHandle(proxyAlias)); 
                String socksVersion         = null;
                if("socks".equalsIgnoreCase(proxyProtocol)) {
                    socksVersion = results.getString("socksVersion");
                } else {
                    ftpType = results.getString("ftpType");
                    // ISProxy only does FTPType if proxy protocol is 'ftp'
                    type = Integer.valueOf(ftpType);
                }

                // The proxy address stays unresolved until the socket connects. An ftp proxy is
                // represented with Proxy.Type.HTTP, which is how connectViaProxy and createSocket
                // tell it apart from SOCKS.
                InetSocketAddress    isa = InetSocketAddress.createUnresolved(proxyUrlHost, Integer.parseInt(proxyUrlPort));
                if(proxyProtocol.equalsIgnoreCase("socks"))
                    proxy = new ISProxy(Proxy.Type.SOCKS, isa, proxyProtocol, proxyUser, proxyPassword, ftpType, socksVersion, true);
                else
                    proxy = new ISProxy(Proxy.Type.HTTP, isa, proxyProtocol, proxyUser, proxyPassword, ftpType, socksVersion, true);
            } else {
                throw new IOException(new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "", errArgs).getLocalizedMessage());
            }
        } else {
            throw new IOException(new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", errArgs).getLocalizedMessage());  
        }
    }

    /**
     * With no alias the proxy selector decides how to connect. With an alias, hosts on the bypass
     * list connect directly. Any failure becomes FTP_CONNECT_ERROR with rc -1.
     */
    protected void connect() throws ftpCException
    {
        try 
        {
            // without a proxy alias the proxy selector decides how to connect
            if(proxyAlias == null || (proxyAlias != null && proxyAlias.length() == 0)) 
            { 
                tryProxyConnections();
            } else {
                // check to bypass proxy
                if(ISProxySelector.bypassProxy(hostName)) {
                    connectDirectly();
                    return;
                }
                setupProxyAlias();
                connectViaProxy();
            }
        } 
        catch(Exception e) 
        {  
            rc = -1;
            throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_CONNECT_ERROR, "", e.toString());
        }
    }

    /**
     * Opens the control connection to hName:hPort, which is the proxy for ftp-type proxies and the
     * target otherwise, and reads the greeting. A greeting reply of 300 or more closes the socket
     * and fails the connection; connected is set only after it succeeds.
     */
    protected void connect(String hName, int hPort) throws Exception
    {
        if (usingProxy){
            final Object args[] = new Object[2];
            if (JournalLogger.isLogEnabledDebugPlus(5, NetURLConnection.NETSVC0014, 64)) {
                args[0] = IPAddressUtil.concatHostAndPortString(hostName,port);
                args[1] = IPAddressUtil.concatHostAndPortString(proxy.getHostName(),proxy.getPort());
                JournalLogger.logDebugPlus(5, NetURLConnection.NETSVC0014, 64, args);
            }
        }
        else{
            if (JournalLogger.isLogEnabledDebugPlus(5, NetURLConnection.NETSVC0015, 64)) {
                final Object args[] ={IPAddressUtil.concatHostAndPortString(hostName,port)};
                JournalLogger.logDebugPlus(5, NetURLConnection.NETSVC0015, 64, args);
            }
        }

        try {
            update(true);
            rcvData = null;
            rc = 0;
            if (hName == null || hPort == 0)
            {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_INVALID_HOST_PORT, "");
            }

            final Object args[] = {hName, port, userName};
            JournalLogger.logDebugPlus(5, NETSVC0020, 64, args);

            controlChannelSock = createSocket(hName, hPort);
            if (controlChannelSock == null)
            {
                Object params[] = {hName, hPort};
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_SERVER_CONNECT_ERR, "", params);
            }

            // A gTimeout of 0 leaves reads on the control socket without a timeout.
            if (gTimeout > 0)
                controlChannelSock.setSoTimeout(gTimeout);

            socketInputStream = new BufferedInputStream(controlChannelSock.getInputStream());
            socketOutputStream = controlChannelSock.getOutputStream();

            // Until ftpIn exists, getPrompt decodes replies as 8859_1.
            int cd = getPrompt();
            if (cd >= 300)
            {
                controlChannelSock.close();
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_WELCOME_MSG_ERR, "", message);
            }

            /*
             * Setup streams with configured encoding.
             */
            ftpOut = new PrintWriter(new OutputStreamWriter(socketOutputStream, svrEncoding == null?EncUtil.getNetEncoding():svrEncoding), true);
            // ftpIn is used only for its encoding name and for ready(); replies are read from
            // socketInputStream by readLine.
            ftpIn  = new InputStreamReader(socketInputStream, svrEncoding == null?EncUtil.getNetEncoding():svrEncoding);
            connected = true;
        } finally {
            update(false);
        }
        if (usingProxy){
            final Object args[] = new Object[2];
            if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0021, 64)) {
                args[0] = proxy.getHostName();
                args[1] = Integer.toString(proxy.getPort());
                JournalLogger.logDebugPlus(5, NETSVC0021, 64, args);
            }
        }
        else {
            if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0021, 64)) {
                final Object args[] = {hostName, port};
                JournalLogger.logDebugPlus(5, NETSVC0021, 64, args);
            }
        }
    }

    /**
     * With a SOCKS proxy the socket comes from JSocksUtil. Otherwise it connects with gTimeout,
     * where 0 means no connect timeout.
     */
    Socket createSocket(String server, int port) throws IOException{
        if ((proxy != null) && (Proxy.Type.SOCKS == proxy.type()))
            return createSocketViaSOCKS(server, port, proxy, gTimeout);
        Socket s  = new Socket();
        InetSocketAddress sa = new InetSocketAddress(server,port);
        s.connect(sa,gTimeout);
        return s;
    }

    private Socket createSocketViaSOCKS(String host, int port, ISProxy proxy, int connectTimeout) throws IOException{
        return JSocksUtil.createJSOCKSSocket(host, port, proxy);
    }

    /**
     * Port 0 lets the system pick a free port; the chosen port is read back for PORT/EPRT.
     */
    ServerSocket createServerSocket(int port) throws IOException{
        return new ServerSocket(port);
    }

    Socket createClientSocket(String host, int port) throws IOException{
        return new Socket(host, port);
    }

    /**
     * QUIT is sent only when signed on. A failed QUIT throws before any socket is closed.
     */
    public void disconnect() throws IOException
    {
        if (signon)
        {
            ftpCmd("QUIT");
        }
        signon = false;
        if (connected) {
            controlChannelSock.close();
        }
        if (dataChannelServerSock != null) {
            dataChannelServerSock.close();
            dataChannelServerSock=null;
        }
        if (dataChannelClientSock != null) {
            dataChannelClientSock.close();
            dataChannelClientSock=null;
        }
        connected = false;
    }

    protected void preLogin() throws ftpCException
    {
    }

    /**
     * Connects first when needed. ftp-type proxies (type not 0) log in through proxyLogin; direct
     * and SOCKS connections use directLogin.
     */
    public void login() throws ftpCException, IOException
    {
        if (!connected && (hostName != null && port > 0))
        {
            connect();
        }
        if(usingProxy && type != 0 )
            proxyLogin();
        else
            directLogin();
    }

    /**
     * Does nothing unless connected and not yet signed on. A 230 after USER means no password is
     * needed. A 332 after PASS asks for an account: ACCT is sent when account is set, and the
     * session counts as signed on either way. TYPE A follows every login, so mode starts as 'A'.
     */
    void directLogin() throws ftpCException, IOException
    {
        int result = 0;
        if (connected && !signon)
        {
            preLogin();
            if ((result = ftpCmd("USER " + userName)) >= 400)
            {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
            }
            if (result == 230)
            {
                signon = true;
                ftpCmd("TYPE A");
            }
            else 
            {
                if (((result = ftpCmd("PASS " + password)) >= 300)
                    && (result != 332))
                {
                    throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                }
                if (result == 332)
                {
                    if (account != null)
                    {
                        if (ftpCmd("ACCT " + account)  >= 300)
                        {
                            throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                        }
                    }
                }
                signon = true;
                ftpCmd("TYPE A");
            }
        }

        // The reply and log at this point are kept for resetLoginCache, even when no login was
        // needed.
        loginReturnCode = getReturnCode();
        loginReturnMsg = getMessage();
        loginLogMsg = log.toString();		
    }

    /**
     * Runs the sequence prepared by ProxyInputs: a first login at the proxy, then an optional SITE
     * or OPEN naming the target, then the target login. PASS is sent only when the first USER is
     * answered below 400; a refused first USER or PASS fails the login.
     */
    void proxyLogin() throws ftpCException, IOException
    {
        ProxyInputs pi = new ProxyInputs();
        pi.setupProxyInputs();
        int result = 0;

        if (connected && !signon) {		
            if ((ftpCmd("USER " + pi.username1) >= 400) || ((result = ftpCmd("PASS " + pi.password1)) >= 230)) {
                if ((result == 0) || (result >= 400)) {
                    throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                }
                if ((result == 332) && (account != null)) {
                    if ((result = ftpCmd("ACCT " + account)) >= 300) {
                        throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                    }
                } else {                
                    if ((pi.site != null) && (ftpCmd("SITE " + pi.site) >= 400)) {
                        throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_SITE_FAILED, "", message);
                    }
                    if ((pi.open != null) && ((ftpCmd("OPEN " + pi.open) >= 400))) {
                        throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_OPEN_FAILED, "", message);
                    }

                    if (pi.username2 != null && pi.password2 != null ) {
                        if ((ftpCmd("USER " + pi.username2) >= 400) || ((result = ftpCmd("PASS " + pi.password2)) >= 300)) {
                            if ((result == 332) && (account != null)) {
                                if (ftpCmd("ACCT " + account) >= 300) {
                                    throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                                }
                                result = 0; // to go ahead with TYPE A next.
                            } else {
                                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                            }
                        }
                    }
                }
            }
            signon = true;
            ftpCmd("TYPE A");
        } 
    }

    class ProxyInputs {
        String username1;
        String password1;
        String username2;
        String password2;
        String site;
        String open;

        /**
         * Fills the login strings for ftp proxy types 1 to 7; any other type leaves them all null.
         * Types 1 and 5 log in with a single USER/PASS, and the others log in twice.
         */
        private void setupProxyInputs() {
            open                = null;
            site                = null;
            password2           = null;
            password1           = null; 
            username2           = null;
            username1           = null;

            switch(type) {
            case 1: 
                String target = hostName;
                if(port == DEFAULT_FTP_CMD_PORT && port != 0) { // the default port 21 is not appended to the host name
                } else {
                    // The user name carries the port (port 21 is left off); the hostName field
                    // itself stays as it is, for a later login and the data connection.
                    target = IPAddressUtil.concatHostAndPortString(hostName, port);
                }
                username1 = userName + "@" + target;
                password1 = password;
                break;
            case 2: 
                username1 = proxy.getUsername();
                password1 = proxy.getPassword();
                username2 = userName + "@" + hostName;     
                password2 = password;
                break;
            case 3: 
                username1 = proxy.getUsername();
                password1 = proxy.getPassword();
                site = hostName;
                username2 = userName;
                password2 = password;
                break;
            case 4: 
                username1 = proxy.getUsername();    
                password1 = proxy.getPassword();
                open = hostName;
                username2 = userName;
                password2 = password;
                break;
            case 5: 
                username1 = userName + "@" + proxy.getUsername() + "@" + hostName;     
                password1 = password + "@" + proxy.getPassword();
                break;
            case 6:
                username1 = proxy.getUsername() + "@" + hostName;
                password1 = proxy.getPassword();
                username2 = userName;
                password2 = password;
                break;
            case 7:
                username1 = userName + "@" + hostName + " " + proxy.getUsername();
                password1 = password;
                username2 = userName;
                password2 = password;
                account = proxy.getPassword();//account is permanently used in case this FTP connection is re-login, need to refresh
                break;
            } 

        }

    }

    /**
     * Connects through the proxies returned by the proxy selector for this host,
     * falling back to a direct connection if configured.
     */
    private void tryProxyConnections() throws Exception
    {                 
        // Tries the selector's choices in order. A failed proxy is reported to the selector. When
        // the last choice fails, a direct connection is made if
        // watt.net.proxy.fallbackToDirectConnection (default true) allows it; otherwise the
        // failure is thrown. The first proxy, or direct choice, that connects ends the loop.
        URI uri = new URI("ftp://" + IPAddressUtil.concatHostAndPortString(hostName,port));
        ProxySelector proxySelector = ISProxySelector.getDefault();
        Iterator<Proxy> iter = proxySelector.select(uri).iterator();
        boolean fallbackToDirect = Config.getBooleanProperty(true,"watt.net.proxy.fallbackToDirectConnection");
        while(iter.hasNext())
        {
            Proxy proxyObj = iter.next();                   
            if(proxyObj == Proxy.NO_PROXY)
            {
                connectDirectly();                                    
                break;
            } else {
                proxy = (ISProxy)proxyObj;
                // type takes the proxy's FTP type when it has one and otherwise keeps its previous
                // value.
                if (proxy != null && proxy.getFTPType() !=null) 
                    type = Integer.valueOf(proxy.getFTPType());
                try {
                    connectViaProxy();
                } catch (IOException ioe) {
                    if (JournalLogger.isLogEnabledDebugPlus(5, NetURLConnection.NETSVC0029, 64)) {
                        final Object args[] = {IPAddressUtil.concatHostAndPortString(proxy.getHostName(),proxy.getPort()), ioe};
                        JournalLogger.logDebugPlus(5, NetURLConnection.NETSVC0029, 64, args);
                    }
                    proxySelector.connectFailed(uri, proxy.address(), ioe);                 	    
                    if (!iter.hasNext()) {
                        if (fallbackToDirect){
                            connectDirectly();
                        }
                        else throw ioe;
                    }
                    continue;
                }
                break;                
            }
        }
    }

    private void connectDirectly() throws Exception
    {
        usingProxy = false;
        proxy = null;
        connect(hostName , port);
    }

    /**
     * SOCKS tunnels the control connection to the target host, so no FTP proxy login is used and
     * type is reset to 0. An ftp proxy with a type connects to the proxy host; type 0 means
     * connect directly.
     */
    private void connectViaProxy() throws Exception
    {
        if (Proxy.Type.SOCKS.equals(proxy.type()))
        { 
            usingProxy = true;
            type = 0;  
            connect(hostName, port);
        } else if (type != 0 )
        {
            usingProxy = true;
            connect(proxy.getHostName(),proxy.getPort());
        } else {
            connectDirectly();
        }
    }

    /**
     * Sends EPRT for an IPv6 local address, PORT otherwise.
     */
    private void sendPORTCommand(InetAddress localhost) throws IOException, ftpCException
    {
        if (localhost instanceof Inet6Address) {
            String eprtCmd = buildEPRTCmd(localhost, dataChannelServerSock.getLocalPort());
            JournalLogger.logDebugPlus(5, NETSVC0022, 64, eprtCmd);
            log.append("--> " + eprtCmd + "\n");
            if (ftpCmd(eprtCmd) > 300) {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_EPRT_FAILED, "", message);
            }
        } else {
            String portCmd = buildPortCmd(localhost, (short)dataChannelServerSock.getLocalPort());
            JournalLogger.logDebugPlus(5, NETSVC0022, 64, portCmd);
            log.append("--> " + portCmd + "\n");
            if (ftpCmd(portCmd) > 300) {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_PORT_FAILED, "", message);
            }
        }
    }

    /**
     * Sends EPSV when the control peer is IPv6 and PASV otherwise. The data host ends up in
     * strServerIP and the port in listenPort. The address part is taken between the last '('
     * before the first ')' and that ')'.
     */
    private void sendPASVCommand() throws IOException, ftpCException
    {
        
        String pasvCmd = "PASV";
        String epsvCmd = "EPSV";

        InetAddress remoteSvrAddr = controlChannelSock.getInetAddress();
        strServerIP = hostName;
        listenPort = 0;
        
        if (remoteSvrAddr instanceof Inet6Address) {
            
            // EPSV command.
            JournalLogger.logDebugPlus(5, NETSVC0022, 64, epsvCmd);
            log.append("--> " + epsvCmd + "\n"); 
            if (ftpCmd(epsvCmd) > 300)
            {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_PASV_CMD_MESSAGE, "", message);
            }
            int indexe = message.indexOf(')');
            int indexs = message.lastIndexOf('(', indexe);
            String str = message.substring(indexs+1, indexe);
            // Empty tokens between delimiters are skipped, so "229 Entering Extended Passive Mode
            // (|||6446|)" gives 6446 as the first token. The host stays hostName, since an EPSV
            // reply carries no address.
            StringTokenizer strTok = new StringTokenizer(str, FTP_EXT_DELIMITER);
            int tkCount = strTok.countTokens();
            if (tkCount < 1) {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_PASV_CMD_MESSAGE, "", str);
            }

            listenPort = Integer.parseInt(strTok.nextToken());

        } else {
            // PASV command.
            JournalLogger.logDebugPlus(5, NETSVC0022, 64, pasvCmd);
            log.append("--> " + pasvCmd + "\n"); 
            if (ftpCmd(pasvCmd) > 300)
            {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_PASV_CMD_MESSAGE, "", message);
            }
            int indexe = message.indexOf(')');
            int indexs = message.lastIndexOf('(', indexe);
            String  str = message.substring(indexs+1, indexe);
            StringTokenizer strTok = new StringTokenizer(str, ",");
            strServerIP = strTok.nextToken() + "." + 
                               strTok.nextToken() + "." + 
                               strTok.nextToken() + "." +
                               strTok.nextToken();
            listenPort = 
                Integer.parseInt(strTok.nextToken().trim()) * 256 +
                Integer.parseInt(strTok.nextToken().trim());
        }
        
    }

    /**
     * Opens the passive mode data connection, using the control channel host
     * if the address from the server reply is not the control channel peer,
     * and retrying with it if the address from the server reply cannot be reached.
     */
    private void createDataConnection() throws ftpCException
    {
        // hostName is used with no retry when the property is "true" or the server's address
        // differs from the control peer. Otherwise the reply address is tried first and hostName
        // second. If both fail, the first exception is reported, not the second.
        try {
            boolean retry = true;
            try {
                if ("true".equals(Config.getProperty("false", WATT_SERVER_FTP_USECOMMANDIP))
                        || !isControlChannelAddress(strServerIP)) {
                    JournalLogger.logDebugPlus(5, NETSVC0028, 64, new Object[]{strServerIP, hostName});
                    retry = false;
                    dataChannelClientSock = createDataSocket(hostName, listenPort);
                } else {
                    dataChannelClientSock = createDataSocket(strServerIP, listenPort);
                }
            } catch (IOException originalException) {
                if (!retry)
                    throw originalException;
                try {
                    JournalLogger.logDebugPlus(5, NETSVC0028, 64, new Object[]{strServerIP, hostName});
                    dataChannelClientSock = createDataSocket(hostName, listenPort);
                } catch (IOException ioe) {
                    throw originalException;
                }
            }
            if (gTimeout > 0)
                dataChannelClientSock.setSoTimeout(gTimeout);
            JournalLogger.logDebugPlus(5, NetURLConnection.NETSVC0013, 64, 
                    "[FTP Client - Passive Mode] Created socket connection to : " + dataChannelClientSock.getRemoteSocketAddress());
        } catch (IOException ioe) {
            throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_CONNECT_ERROR, "", ioe.getMessage());
        }
    }

    /**
     * A literal match with hostName is accepted without a lookup. Any other string is resolved and
     * compared with the control peer, and a failed lookup counts as a different address.
     */
    private boolean isControlChannelAddress(String address)
    {
        if (address == null)
            return false;
        if (address.equals(hostName))
            return true;
        InetAddress remote = controlChannelSock.getInetAddress();
        if (remote == null)
            return false;
        try {
            return remote.equals(InetAddress.getByName(address.trim()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Waits for the server to connect in active mode. The wait is
     * watt.net.ftpClientDataConnTimeout milliseconds, 30000 by default or when the value does not
     * parse. A timeout raises FTP_ACCEPT_ERR.
     */
    protected void acceptDataConnection() throws ftpCException
    {
        try {
            int tmout = 30000;
            try {
                tmout = Long.valueOf(Config.getProperty("30000", "watt.net.ftpClientDataConnTimeout")).intValue();
            } catch (Exception t) {
                tmout = 30 * 1000;
            }
            dataChannelServerSock.setSoTimeout(tmout);
            dataChannelClientSock = dataChannelServerSock.accept();
        } catch (Exception e) {
            throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_ACCEPT_ERR, "", e.getMessage());
        }
    }

    /**
     * Hook for subclasses, called before the data channel is set up.
     */
    protected void preDataChannelSetup() throws ftpCException
    {
    }

    /**
     * This SvrConn method is called to perform the action defined by the cmd string.
     * Args:
     * cmd: bacically ia a ftp commamd: RETR, STOR, command
     * parm1: Input file name in case of STOR, output file name in case of RETR
     * parm2: Input file name in case of RETR and output file name in case of STOR. If not specified will be assumed same as parm1
     */
    public boolean SvrConn(String cmd, String parm1, String parm2, long cacheThreshold)
        throws ftpCException, IOException
    {
        // Connects and logs in when needed, sets up the data channel, then sends cmd. The argument
        // sent is parm2 when it is non-blank and parm1 otherwise. Returns true only when the final
        // reply after the transfer is 300 or less. A refused command, an abort or a failed
        // PASV/EPSV returns false rather than throwing. Both data sockets are closed on every
        // exit.
        try {
            if (!connected)
            {
                connect();
            }

            if (!signon)
            {
                login();
            }

            // PORT/PASV must precede the transfer command, because the server opens or expects the
            // data connection based on them.
            preDataChannelSetup();
            setupDataChannelSockets();

            String parm = null;
            if ((parm2 == null) || (parm2.trim().length() == 0)) {		
                parm = parm1;
            } else {
                parm = parm2;
            }
            int cod = ftpCmd(cmd + " " + parm); //Sending STOR, RETR etc command					   
            if (aborted)
                return false;
            if (cod > 300)
            {
                return false;
            }
            else if (cod == 202 || cod == 226){ //EOF
                // 202 or 226 straight after the command means nothing is transferred; rc keeps
                // that code and false is returned.
                this.rc = cod;
                return false;
            }

            if (activemode)
            {
                // In active mode the server connects back only after it receives the transfer
                // command, so the accept must come after ftpCmd.
                acceptDataConnection(); 
                JournalLogger.logDebugPlus(5, NetURLConnection.NETSVC0013, 64, 
                        "[FTP Client - Active Mode] Recieved socket connection from : "+dataChannelClientSock.getRemoteSocketAddress());

                if (gTimeout > 0)
                    dataChannelClientSock.setSoTimeout(gTimeout);
            }

            // STOR, STOU and APPE upload usrData. Every other command receives data, and only RETR
            // may spool to tspace.
            if (cmd.compareTo("STOR") == 0 || cmd.compareTo("STOU") == 0 || cmd.compareTo("APPE") == 0)
            {
                ftpSend();
            }
            else {
                ftpReceive("RETR".equals(cmd), cacheThreshold);
            }

            if (aborted) {
                message = "Command timed out";
                return false;
            }

            // The completion reply, for example 226, is read only after the data connection is
            // done.
            rc = getPrompt(); 
            if (rc <= 300) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a failed PASV command is reported as a failed transfer
            if (e instanceof ftpCException) {
                // A PASV or EPSV failure is reported as a failed transfer instead of an exception.
                if (((ftpCException) e).getInfo().getBundleKey().equals(FtpExceptionBundle.FTP_PASV_CMD_MESSAGE)) {
                    return false;
                }
            }
            throw e;
        } finally {
            if (dataChannelServerSock != null) {
                dataChannelServerSock.close();
                dataChannelServerSock=null;
            }
            if (dataChannelClientSock != null) {
                dataChannelClientSock.close();
                dataChannelClientSock=null;
            }
        }
    }

    /**
     * Data connections go through the proxy only for SOCKS. With an ftp-type proxy they go
     * straight to the host chosen in createDataConnection.
     */
    private Socket createDataSocket(String host, int port)  throws IOException{
        Socket s =null;
        if ( usingProxy && Proxy.Type.SOCKS.equals(proxy.type()))
            s = createSocketViaSOCKS(host, port, proxy, gTimeout);
        else
            s = createClientSocket(host,port);
        return s;
    }

    /**
     * An InputStream counts as empty when available() is 0; an I/O error from available() counts
     * as non-empty.
     */
    private boolean isEmptyPayload() {
        if (usrData instanceof byte[])
            return ((byte[]) usrData).length == 0;
        if (usrData instanceof String)
            return ((String) usrData).length() == 0;
        if (usrData instanceof InputStream)
            try {
                return ((InputStream) usrData).available() == 0;	
            } catch (IOException ignore) {
            }
        return false;
    }
    
    /**
     * Closes any data sockets left from an earlier transfer first. In active mode it listens on
     * dataport (0 lets the system choose a port). It announces the local address of the control
     * connection, so the server connects back through the same interface.
     */
    private void setupDataChannelSockets() throws ftpCException, IOException{
        //
        // Cleanup potential leftover data connection sockets
        //
        
        if (dataChannelServerSock != null) {
            dataChannelServerSock.close();
            dataChannelServerSock=null;
        }
        
        if (dataChannelClientSock != null) {
            dataChannelClientSock.close();
            dataChannelClientSock=null;
        }
        
        if (activemode)
        {
            // Setup data connection server socket
            dataChannelServerSock  = createServerSocket(dataport);
            JournalLogger.logDebugPlus(5, NetURLConnection.NETSVC0013, 64, 
                                "[FTP Client - Active Mode] ServerSocket listening at: " + dataChannelServerSock.getLocalPort());
            
            //Send the PORT command, if error is recieved just throw an exception do not pass the 
            //requested command.
            InetAddress localhost = controlChannelSock.getLocalAddress();
            sendPORTCommand(localhost);
        }
        else {
            // Since this is a passive connection just say PASV, then connect later
            sendPASVCommand();
            createDataConnection();
        }
    }

    /**
     * Closing the buffered stream also closes the data socket, which is how the server learns the
     * upload is complete. Any usrData other than byte[], String or InputStream, including null,
     * throws FTP_FTP_SEND_ERR.
     */
    private void ftpSend() throws IOException,  ftpCException
    {
        try 
        {
            update(true);
            
            // Force the TLS handshake on an empty payload;
            // the server side could block otherwise
            if(dataChannelClientSock instanceof SSLSocket && isEmptyPayload()) {
                ((SSLSocket)dataChannelClientSock).setEnableSessionCreation(true);
                ((SSLSocket)dataChannelClientSock).startHandshake();
            }
            OutputStream outs = new BufferedOutputStream(dataChannelClientSock.getOutputStream(), 32768);

            if (usrData instanceof byte[])
            {
                sendBytes(outs, ((byte[]) usrData));
            }
            else if (usrData instanceof String)
            {
                if (encoding == null) {
                    sendBytes(outs, EncUtil.getNetBytes((String) usrData)); 
                } else {
                    sendBytes(outs, ((String) usrData).getBytes(encoding)); //convert the character string to a byte array before sending
                }
            }
            else if (usrData instanceof InputStream)
            {
                InputStream instream = (InputStream) usrData;		    
                // prev holds the last byte written, so a CR that is already there is not doubled.
                // Example: "a\nb\r\n" is sent as "a\r\nb\r\n".
                int prev = 0;
                if (mode == 'A') { // ascii, so handle CR+LF
                    int c = -1;
                    try {
                        c = instream.read();
                    } catch (EOFException eofe) {
                        JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                        c = -1;
                    }
                    while (c >= 0) {
                        if (c == 0x0A && prev != 0x0D) // skip CR if already there
                            outs.write(0x0D);
                        prev = c;
                        outs.write(c);
                        try {
                            c = instream.read();
                        } catch (EOFException eofe) {
                            JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                            c = -1;
                        }
                    }
                } else { // binary, just send it
                    try {
                        byte[] buffer = new byte[32768];
                        int length = instream.read(buffer);

                        while (length > 0) {
                            outs.write(buffer, 0, length);
                            length = instream.read(buffer);
                        }
                    } catch (EOFException eofe) {
                        JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                    }
                }
                // The caller's stream is closed once it has been sent.
                instream.close();
            }
            else {
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_FTP_SEND_ERR, "");
            }

            outs.flush();
            outs.close();
        } finally {
            update(false);
        }
    }

    /**
     * In ASCII mode each LF not preceded by CR gets a CR inserted, including an LF at index 0;
     * existing CR+LF pairs pass unchanged. Example: {'a', LF} is sent as {'a', CR, LF}.
     */
    private void sendBytes(OutputStream outstream, byte[] data) throws IOException {
        if (mode == 'A') { // ascii, so handle CR+LF
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0x0A && (i == 0 || data[i-1] != 0x0D))
                    outstream.write(0x0D);
                outstream.write(data[i]);
            }
        } else { // binary, just send it
            outstream.write(data);
        }
    }

    /**
     * Results go to localfile when one is set. Otherwise they go to rcvData, either as a byte[]
     * or, for spooled RETR data, as an InputStream on a tspace reservation. A threshold of -1
     * disables spooling.
     */
    private void ftpReceive(boolean handleLargeFile, long largeFileThreshold) throws IOException 
    {

        try 
        {	
            update(true);
            InputStream ins = dataChannelClientSock.getInputStream();    
            rcvData = null;
            // After writing, localfile is cleared in either mode, so the next transfer returns its
            // data in memory unless a file is set again.
            if ((mode == 'A') && cleanLineFeeds) {
                ftpReceiveAscii (ins, localfile,handleLargeFile, largeFileThreshold);
                localfile = null;
                return;
            } else {
                if (!Strings.isEmpty(localfile))
                {                                       
                    BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(localfile), 1024);
                    byte[] buffer = new byte[1024];
                    try {
                        int length = ins.read(buffer);

                        while (length > 0) {
                            outstream.write(buffer, 0, length);
                            length = ins.read(buffer);
                        }
                    } catch (EOFException eofe) {
                        JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                    } catch (InterruptedIOException iioe) {
                        // A read timeout sends ABOR. The partial file is kept, and SvrConn sees
                        // aborted.
                        abort();
                    } finally {
                        outstream.close();
                    }
                    localfile = null;
                } else if (handleLargeFile && largeFileThreshold > -1) {
                    rcvData = streamToBytesOrReservationStream(ins, largeFileThreshold);
                } else {
                    rcvData = streamToBytes(ins);
                }
            }
            ins.close();
        } finally {
            update(false);
        }
    }

    /**
     * This funciton is used for retrieving a file from the ftp
     * server using 'ASCII' mode 
     
     *@param ins input stream to get response back 
     *@param localPath variable where the file is to be stored  
     *@param handleLargeFile indicates whether the file needs to be spooled over 
     *       into tspace or not if it exceeds the default threshold
     *@param largeFileThreshold threshold below which we don't need files to 
     *       be spooled over in tspace
     */
    private void ftpReceiveAscii (InputStream ins, String localPath, 
                                  boolean handleLargeFile, 
                                  long    largeFileThreshold ) throws IOException {

        // ISO-8859-1 maps each byte to one char in 0..255, so out.write(ch) writes back the
        // original byte and only line ends change. Every CR, CR+LF or LF becomes the local line
        // separator: "a\r\nb" is written as "a\nb" where the separator is "\n". On an I/O error
        // the partial file is deleted and the error rethrown. The input stream is always closed.
        try {
            if (localPath != null && localPath.length() > 0) {
                File localFile=null;
                FileOutputStream out;
                localFile = new File (localPath);
                out = new FileOutputStream(localFile);
                BufferedReader in = new BufferedReader(new InputStreamReader(ins,"ISO-8859-1"));

                try {
                    int ch = -1;
                    while ((ch = read(in)) != -1) {
                        if (ch == '\n') {
                            //write the line separator of the OS we are running on
                            byte[] bytes = lineSeparator.getBytes();
                            out.write(bytes,0,bytes.length);
                        } 
                        else {
                            out.write(ch);
                        }
                    }
                } catch (EOFException eofe) {
                    JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                } catch (IOException ex) {			
                    if(localFile != null)
                        localFile.delete();
                    throw ex;			
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ee) {}
                    }
                }
            }
            else {
                if (handleLargeFile && largeFileThreshold > -1) {
                    rcvData = streamToBytesOrReservationStreamAscii(ins, largeFileThreshold);
                }
                else {
                    rcvData = streamToBytesAscii(ins);
                }
            }
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception ee) {}
            }
        }
    }  

    /**
     * Returns one character and reports CR, CR+LF and LF all as a single LF. A CR sets skipLF, so
     * an LF that arrives on the next call is dropped; a CR+LF pair split across two calls
     * therefore still gives one line end. Example: "a\r\nb" yields 'a', '\n', 'b', and "a\rb"
     * yields the same.
     */
    protected int read(BufferedReader in) throws IOException {
        int c = -1;
        try {
            c = in.read();
        } catch (EOFException eofe) {
            JournalLogger.logDebugPlus(5, 9998, 64, eofe);
            c = -1;
        }

        // Convert correctly, even across read calls
        if(skipLF) {
            // This runs on the call after a CR. An LF here is the second half of CR+LF and is
            // replaced by the following character, which may itself be a CR or -1.
            try{
                if(c == 0x0a) {
                    c = in.read();
                }
                skipLF = false;
            }
            catch (EOFException eofe) {
                // An EOF while a CR is pending ends the data. skipLF is cleared so the next
                // transfer does not drop its first LF.
                skipLF = false;
                JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                c = -1;
                // pause for a moment to give the buffer a chance to be refilled
                try {
                    Thread.sleep(500);
                }catch (Exception ignore) {}
            }
        }
        // Because a CR comes back as LF, callers only need to test for '\n' when writing the local
        // line separator.
        switch(c) {
        case 0x0a: // already has a LF....
            return c;
        case 0x0d: // make sure LF is skipped
            skipLF = true;
            return 0x0a;
        default: 
            return c;
        }
    } 

    /*
     * Allow to set 'local' encoding to translate received data.
     */
    public void setEncoding(String enc)
    {
        encoding = EncodingNames.getJavaName(enc);
    }

    public String getEncoding() {
        return encoding;
    }

    /*
     * Do we convert line feeds to native format?
     */
    public void setCleanLineFeeds(boolean val) {
        cleanLineFeeds = val;
    }

    /**
     * Reads one complete reply and returns its three-digit code. message holds all of the reply's
     * lines joined by '\n'. The code comes from the first non-empty line, and the reply ends at
     * the first line that starts with that same code followed by a space. Example: "220-Welcome",
     * "220-Host ready", "220 OK" returns 220 with three lines in message. 600 is returned when the
     * command was aborted, the connection is lost, or the first line has no numeric code. The last
     * two cases also force a disconnect.
     */
    int getPrompt() throws IOException
    {
        String msg = null;
        int code = -1;
        this.message = null;

        try {
            update(true);
            do {
                try {
                    if(ftpIn != null)
                        msg = readLine(ftpIn.getEncoding());
                    else
                        msg = readLine("8859_1");

                    if (!multiline) {
                        // Once a line of the form "123-" is seen, multiline stays set until the
                        // reply ends. This changes how readLine treats empty lines.
                        checkMultiline(msg);
                    }
                } catch (EOFException eofe) {
                    JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                } catch (SocketTimeoutException ste) {
                    this.message = "Connection Timeout";
                    abort();
                } catch (InterruptedIOException iioe) {  
                    this.message = "Connection closed due to timeout";
                    abort();
                } catch (SocketException se) {
                    this.message = "Lost connection to FTP Server";
                    msg = null;
                } catch (IOException eofe) {
                    JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                }
                if (aborted) {
                    // abort() may have sent ABOR from inside this read. The caller sees 600 and
                    // checks aborted.
                    return 600;
                }
                else if (msg == null) {
                    this.message = "Closing all channels as connection is lost..";
                    forceDisconnect();
                    return 600;
                }

                if (msg.length() != 0)
                {
                    if (code == -1) {
                        try {
                            String str_code = msg.substring(0, 3);
                            if (str_code.trim().length() < 3) { //Invalid code
                                forceDisconnect();
                                this.message = "Invalid code returned from FTP server " + str_code.trim();
                                code = 600;
                                break;
                            } else {
                                code = Integer.parseInt(str_code.trim());
                            }
                        } catch (NumberFormatException nfe) {
                            JournalLogger.logDebugPlus(1, NETSVC0023, 64, nfe.toString());
                            forceDisconnect();
                            code = 600;
                            break;
                        } catch (StringIndexOutOfBoundsException obe) {
                            JournalLogger.logDebugPlus(1, NETSVC0023, 64, obe.toString());
                            forceDisconnect();
                            code = 600;
                            break;
                        }
                    }
                    if (this.message == null) {
                        this.message = msg;
                    } else {
                        this.message = this.message + "\n" + msg;
                    }

                    JournalLogger.logDebugPlus(5, NETSVC0024, 64, msg);
                }				
            } while (! endOfReply(msg,code));
            // Reset here so the next reply starts in single-line mode.
            multiline = false;

            log.append("<-- " + this.message + "\n");
            return code;
        } finally {
            update(false);
        }
    }

    /*
     * Low-level method to read a message line from the
     * socket's InputStream raw.
     * Line termination is CR, CR+LF or LF. Will return null to signal
     * end of stream.
     */
    private String readLine(String charset) throws IOException {
        // Reads bytes straight from socketInputStream, not through ftpIn, and decodes them with
        // charset only once the line is complete. Terminators are never part of the result. A line
        // with no bytes before its terminator returns null, the same as end of stream. Inside a
        // multiline reply it returns a single space instead. getPrompt treats null as a lost
        // connection.
        String ret = null;
        if(null != socketInputStream) {

            boolean loop = true;
            boolean text = false;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // read the bytes...
            int c = 0;
            while (loop) {
                try {
                    c = socketInputStream.read();
                } catch (EOFException eofe) {
                    JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                    c = -1;
                }
                // stop on LF or EOS...
                if (c == '\n') {
                    text = true; // yep, read something
                    loop = false;
                } // NL terminator...
                else if (c == '\r') {
                    text = true; // yep, read something also
                    // check wether next char is LF:
                    // mark old position in the input stream
                    socketInputStream.mark(1);
                    try{
                        c = socketInputStream.read();
                    } catch (EOFException eofe) {
                        JournalLogger.logDebugPlus(5, 9998, 64, eofe);
                        c = -1;
                    }
                    if (c != '\n') {
                        socketInputStream.reset();
                    }
                    loop = false;
                } else if (c == -1) {// nothing
                    loop = false;
                } else { // just handle normal chars..
                    text = true; // yep, read something also
                    bos.write(c);
                }
            }

            // construct string, but only if there was something at all...
            if (bos.size() == 0) {
                ret = null;
            } else {
                ret = bos.toString(charset);
                // string has zero length?
                if (ret != null && ret.length() == 0 && ! text) {
                    ret = null;
                }
            }

            // we do something ugly here in order to support the
            // "easy scan" mode of EOFs for FTP multiline responses

            if (multiline                        // are we a multiline?
                && (ret == null || ret.length() ==0) // the string must be null
                && c != -1                      // but the EOF must not have been reached!
            ) {
                ret = " ";                      // then make the string non-empty...
            }
        }else{
            // With no control stream an empty string is returned, not null.
            ret = new String();
        }

        return ret;
    }


    /**
     * Leading whitespace is ignored here, unlike in endOfReply, so " 230-Welcome" still starts a
     * multiline reply.
     */
    private void checkMultiline (String ret)
    {
        if (null!=ret && ret.trim().length()>=4 && Character.isDigit(ret.trim().charAt(0))  &&  Character.isDigit(ret.trim().charAt(1))  &&  Character.isDigit(ret.trim().charAt(2))  &&  ret.trim().charAt(3) == '-') {
            multiline = true;
        }
    }


    /**
     * Closes without QUIT and clears connected and signon, so the next SvrConn reconnects and logs
     * in again.
     */
    protected void forceDisconnect() {
        try {
            ftpIn.close();
        }
        catch(Exception ignore) {
        }
        try {
            ftpOut.close();
        }
        catch(Exception ignore) {
        }
        ftpIn = null;   
        ftpOut = null;	
        if (controlChannelSock != null) {
            try {
                controlChannelSock.close();
            }
            catch(Exception ignore) {
            }
            controlChannelSock = null;
        }
        if (dataChannelServerSock != null) {
            try {
                dataChannelServerSock.close();
            }
            catch(Exception ignore) {
            }
            dataChannelServerSock=null;
        }
        signon = false;
        connected = false;
    }

    /**
     * True only for a line whose first three characters are digits equal to code and whose fourth
     * is a space. "226 Done" ends a reply that started with 226; "226-Done" and a bare "226" do
     * not.
     */
    private boolean endOfReply(String reply, int code)
    {
        boolean result = false;

        if ((null!=reply) && (reply.length() >= 4) && Character.isDigit(reply.charAt(0)) && Character.isDigit(reply.charAt(1)) && Character.isDigit(reply.charAt(2)) && (reply.charAt(3) == ' '))
        {
            int reply_code = Integer.parseInt(reply.substring(0, 3));
            if (code == reply_code)
                {
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends one command and returns the reply code, which is also kept in rc. cmd must have at
     * least four characters, because its first four become lastCmd. Any command other than ABOR
     * clears aborted, so the flag set by abort() survives the ABOR it sends.
     */
    public int ftpCmd(String cmd) throws IOException
    {
        try {
            update(true);
            lastCmd = cmd.substring(0, 4);
            if (!lastCmd.equals("ABOR")) {
                aborted = false;
            }

            if (cmd.indexOf("TYPE") == 0) //for TYPE set transfer mode
            {
                // "TYPE I" sets mode to 'I' and "TYPE A" sets it to 'A'. The character at index 5
                // is taken before the server answers, so a refused TYPE still changes the local
                // CR/LF handling.
                mode = cmd.charAt(5);
            }

            // Commands are terminated with <CR><LF> as FTP requires,
            // not with the platform dependent line separator.
            cmd = cmd.trim() + "\r\n";

            ftpOut.print(cmd);
            ftpOut.flush();

            // The password and the account (a type 7 proxy's password) are never written to the
            // log or the journal.
            if (cmd.substring(0,4).toUpperCase().compareTo("PASS") == 0
                || cmd.substring(0,4).toUpperCase().compareTo("ACCT") == 0)
            {
                log.append("--> " + lastCmd + " XXXXXXXX\n");
                JournalLogger.logDebugPlus(5, NETSVC0025, 64);
            }
            else {
                log.append("--> " + cmd + "\n");
                JournalLogger.logDebugPlus(5, NETSVC0026, 64, cmd);
            }

            /* get the reply */
            rc = getPrompt();
        } finally {
            update(false);
        }

        return rc;
    }

    /**
     * Unlike ftpCmd, this does not record lastCmd, track TYPE or log the command. A TYPE sent here
     * leaves mode and the CR/LF conversion unchanged.
     */
    public int quoteCmd(String cmd) throws IOException
    {
        // Commands are terminated with <CR><LF> as FTP requires,
        // not with the platform dependent line separator.
        cmd = cmd.trim() + "\r\n";
        ftpOut.print(cmd);
        ftpOut.flush();

        // get the result 
        rc = getPrompt();
        return rc;
    }

    /* reset data channel */
    void resetFTPC() throws IOException
    {
        disconnect();
    }

    /**
     * Restores the log, message and return code saved right after login.
     */
    public void resetLoginCache(){
        log = new StringBuffer(1024);
        log.append(loginLogMsg);
        message = loginReturnMsg;
        rc = loginReturnCode;
    }

    public Object getRcvData()
    {
        return rcvData;
    }

    /**
     * Returns the log collected so far and starts a new one.
     */
    public String getLog()
    {
        String logString = log.toString();
        log = new StringBuffer(1024);
        return logString;
    }

    public int getReturnCode()
    {
        return rc;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * A reply pending on an idle connection is read here, which replaces message and adds to the
     * log. Only a 421 reply or an I/O error marks the session disconnected and signed off; the
     * socket itself stays open.
     */
    public boolean isConnected() {
        if (!"1.3.0".equals(System.getProperty("java.version"))) {
            // test live connection
            if (connected) try {
                // a pending reply on an idle connection may be a 421
                if (ftpIn.ready()) {
                    int code = getPrompt();
                    if (code == 421) { // 421 : service not available
                        connected = false;
                        signon = false;
                    }
                }
            } catch (IOException ioe) {
                connected = false;
                signon = false;
            }
        }
        return connected;
    }

    public boolean isSignedOn() {
        return signon;
    }

    public void setLocalFile(String fname)
    {
        localfile = fname;
    }

    /**
     * Reads to end of stream; an EOFException is taken as a normal end.
     */
    private static byte[] streamToBytes(InputStream ins) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int n = -1;
        try {
            n = ins.read(buffer);
            while (n > 0)
            {
                bo.write(buffer, 0, n);
                n = ins.read(buffer);
            }
        } catch (EOFException eofe) {
            JournalLogger.logDebugPlus(5, 9998, 64, eofe);
        }
        byte[] content = bo.toByteArray();
        bo.close();
        return content;
    }

    /**
     * Spools the content from the provided inputstream to a file in the persistent work area if the contents aren't smaller in size than the provided largeFileThreshold<br>
     * otherwise returns a byte[] of the contents in case the actual receieved data is less than default
     * tspace threshold
     * 
     * @param ins
     * @param largeFileThreshold
     * @return byte[] or an InputStream on the reservation
     * @throws IOException
     **/
    private static Object streamToBytesOrReservationStream(InputStream ins,
                                                    long largeFileThreshold) throws IOException {
        // Buffers up to just past largeFileThreshold bytes. Data that ends strictly below the
        // threshold comes back as a byte[]. Otherwise the buffered bytes are copied into a
        // reservation, the rest is streamed in while the reservation grows, and an InputStream on
        // the reservation is returned. Example with threshold 1000: 999 bytes give a byte[], and
        // 5000 bytes give a stream.
        byte[] bytes = new byte[1024];
        long totalBytes = 0;
        int bytesRead = -1;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bytesRead = ins.read(bytes);
            while (bytesRead >= 0) {
                totalBytes += bytesRead;
                bos.write(bytes, 0, bytesRead);
                if (totalBytes > largeFileThreshold)
                    break;
                bytesRead = ins.read(bytes);
            }
        } catch (EOFException eofe) {
            JournalLogger.logDebugPlus(5, 9998, 64, eofe);
        }
        if (totalBytes < largeFileThreshold) // return byte[] if actual receieved data is smaller than default
                                             // tspace threshold
            return bos.toByteArray();
        OutputStream os = null;
        try {
            // create a reservation and copy the bytes read
            totalBytes = bos.size();
            ReservationAgent ra = ReservationAgent.current();
            Reservation r = ra.createReservation(totalBytes);
            os = r.getOutputStream();
            os.write(bos.toByteArray(), 0, bos.size());
            bytesRead = -1;
            try {
                bytesRead = ins.read(bytes);
                while (bytesRead >= 0) {
                    totalBytes += bytesRead;
                    // The reservation is resized before each write, so its size always covers what
                    // has been written.
                    ra.resizeReservation(r, totalBytes);
                    os.write(bytes, 0, bytesRead);
                    bytesRead = ins.read(bytes);
                }
            } catch (EOFException eofe) {
                JournalLogger.logDebugPlus(5, 9998, 64, eofe);
            } // end try
            return r.getInputStream();
        } catch (ReservationException e) {
            if (e instanceof InsufficientSpaceException)
                throw new IOException("Not enough storage space in tspace.");
            else if (e instanceof ReservationInitException)
                throw new IOException("Not able to initialize tspace.");
            throw new IOException(e.getMessage());
        } finally {
            try {
                if (ins != null)
                    ins.close();
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private byte[] streamToBytesAscii(InputStream ins) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        BufferedReader in = new BufferedReader(new InputStreamReader(ins,"ISO-8859-1"));

        int ch = -1;
        try {
            while ((ch = read(in)) != -1) {
                if (ch == '\n') {
                    //write the line separator of the OS we are running on
                    byte[] bytes = lineSeparator.getBytes();
                    out.write(bytes,0,bytes.length);
                } 
                else {
                    out.write(ch);
                }
            }
        } catch (EOFException eofe) {
            JournalLogger.logDebugPlus(5, 9998, 64, eofe);
        }
        byte[] content = out.toByteArray();
        out.close();
        return content;
    } 

    /**
     * Spools the content from the provided inputstream to the persistent work area if<br>
     * the contents aren't smaller in size than the provided largeFileThreshold<br>
     * otherwise returns a byte[] of the contents in case the actual receieved data is less than default
     * tspace threshold
     * 
     * @param ins - InputStream
     * @param largeFileThreshold - long
     * @return Object - byte[] - if data less than default threshold
     *                  InputStream on the reservation - if data exceeded default threshold  
     * @throws IOException
     */
    private Object streamToBytesOrReservationStreamAscii(InputStream ins,
                                                  long largeFileThreshold) throws IOException {
        // Works like the binary variant, but the threshold counts bytes after line ends are
        // converted. Where the separator is "\r\n", each line end counts as two. Data totalling up
        // to and including the threshold comes back as a byte[].
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        BufferedReader in = new BufferedReader(new InputStreamReader(ins,"iso8859_1"));
        long totalBytes=0;
        int ch = -1;
        try {
            while ((ch = read(in)) != -1) {
                if (ch == '\n') {
                    //write the line separator of the OS we are running on
                    byte[] bytes = lineSeparator.getBytes();
                    out.write(bytes,0,bytes.length);
                    totalBytes += bytes.length;
                } 
                else {
                    out.write(ch);
                    totalBytes++;
                }
                if (totalBytes > largeFileThreshold)
                    break;
            }
        } catch (EOFException eofe) {
            JournalLogger.logDebugPlus(5, 9998, 64, eofe);
        }
        if (totalBytes <= largeFileThreshold) // return byte[] if actual receieved data is smaller than default
                                             // tspace threshold
            return out.toByteArray();
        OutputStream os = null;
        try {
            // create a reservation and copy the bytes read
            totalBytes = out.size();
            ReservationAgent ra = ReservationAgent.current();
            Reservation r = ra.createReservation(totalBytes);
            os = r.getOutputStream();
            os.write(out.toByteArray(), 0, out.size());
            try {
                while ((ch = read(in)) != -1) {
                    if (ch == '\n') {
                        //write the line separator of the OS we are running on
                        byte[] bytes = lineSeparator.getBytes();
                        totalBytes += bytes.length;
                        ra.resizeReservation(r, totalBytes);
                        os.write(bytes,0,bytes.length);
                    } 
                    else {
                        totalBytes++;
                        ra.resizeReservation(r, totalBytes);
                        os.write(ch);
                    }
                }
            } catch (EOFException eofe) {
                JournalLogger.logDebugPlus(5, 9998, 64, eofe);
            }
            ins.close();
            out.close();
            os.flush();
            os.close();
            return r.getInputStream();
        } catch (ReservationException e) {
            if (e instanceof InsufficientSpaceException)
                throw new IOException("Not enough storage space in tspace.");
            else if (e instanceof ReservationInitException)
                throw new IOException("Not able to initialize tspace.");
            throw new IOException(e.getMessage());
        } finally {
            if (os != null)
                os.close();
        }
    } 


    public boolean cmdAborted()
    {
        return aborted;
    }

    /* Updates the ccm session's busy status. Implicitely assumes the ccm has
     * been called.
     * @param busy busy status, true indicates ccm in use.
     */
    public void setBusy(boolean busy) {
        this.busy  = busy;
    }

    /**
     * Retrieves id the CCM session is being used.
     * @return true is CCM is busy false otherwise.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Retrieves the time out value for a ftp connection.
     *
     * @return FTPCommandChannel idle time out value.
     */
    public long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(long tmout) {
        idleTimeout = tmout;
    }

    /**
     * Retrieves the time value denoting time when the last command was processed using this,
     * ftp con=section. Time is in milliseconds.
     * Use Date d = new Date(getLast()) to reconstruct time
     */
    public long getLast() {
        return lastCall;
    }

    public void setLast(long val) {
        if (val != lastCall) {
            lastCall = val;
        }
    }

    /**
     * Query method to find out for how many times this ccm session was called.
     * @return int number of calls.
     */
    public int getCalls() {
        return calls;
    }

    /**
     * @param val As the name indicates, it denotes the nuber of times a ccm called.
     * In reality, this is an overkill. For times then when the same ccm gets reused, it
     * makes more sense to increment calls; for now though, simple. Just set it.
     */
    public void setCalls(int val) {
        if (calls != val) {
            calls = val;
        }
    }

    /**
     * Update method which takes a flag to specify wether ccm is in use or not,(ccm busy).
     */
    public synchronized void update(boolean _busy) {
        // Called on entry and exit of each I/O step, so calls grows by two per step. One ftpCmd
        // adds at least four: two of its own and two from getPrompt. lastCall is the time of the
        // latest step.
        calls++;
        lastCall = System.currentTimeMillis();
        busy     = _busy;
    }

    /**
     * The lastCmd check stops recursion: a timeout while reading the reply to ABOR calls abort
     * again, which then returns at once. aborted is set before ABOR is sent so the interrupted
     * transfer reports failure.
     */
    private void abort() {
        if ("ABOR".equals(lastCmd)) {
            return;
        }

        if (isConnected()) {
            aborted = true;
            try {
                ftpCmd("ABOR");
            }
            catch (IOException e) {
            }
        }
    }

    /*
     * Returns a signed byte as a short value in the range 0..255.
     */
    private short toUnsignedShort (byte value) { 
        // Example: byte -1 gives 255 and byte -61 gives 195.
        return (value < 0) ? (short)(value + 0x100) : (short)value;
    }

    /*
     * Returns a short value as a byte array.
     */
    private byte[] toByteArray (short value) {
        // High byte first: 5001 gives bytes 0x13 and 0x89.
        byte[] bytes = new byte[2];
        bytes[0] = (byte)(value >> 8);
        bytes[1] = (byte)(value & 0xff);
        return bytes;
    }

    /*
     * Builds a PORT command.
     */
    private String buildPortCmd(InetAddress host, short portNo) throws IOException{
        byte[] hostBytes = host.getAddress();
        byte[] portBytes = toByteArray (portNo);
        return new StringBuffer("PORT ")
            .append(toUnsignedShort(hostBytes[0])).append(",")
            .append(toUnsignedShort(hostBytes[1])).append(",")
            .append(toUnsignedShort(hostBytes[2])).append(",")
            .append(toUnsignedShort(hostBytes[3])).append(",")
            .append(toUnsignedShort(portBytes[0])).append(",")
            .append(toUnsignedShort(portBytes[1])).toString();

    }

    /*
     * Builds a EPRT command;
     */
    private String buildEPRTCmd (InetAddress host, int portNo) throws IOException {

        // The format is "EPRT |2|address|port|" for IPv6 and "|1|" with the dotted address for
        // IPv4. The address is written as getHostAddress returns it. The protocol field stays
        // empty for any other address type.
        String netProtocol = "";
        String netAddress = host.getHostAddress();
        String tcpPort = String.valueOf(portNo);
        
        if (host instanceof Inet4Address) {
            netProtocol = "1";
        } else if (host instanceof Inet6Address) {
            netProtocol = "2";
        }
        
        return Strings.cat("EPRT ", Strings.cat(FTP_EXT_DELIMITER, netProtocol, FTP_EXT_DELIMITER, 
                                                   netAddress, FTP_EXT_DELIMITER, 
                                                   tcpPort, FTP_EXT_DELIMITER));

    }
    
    /*
     * Returns data port used in active mode.
     */
    public int getDataport(){
        return dataport;
    }
    
}
