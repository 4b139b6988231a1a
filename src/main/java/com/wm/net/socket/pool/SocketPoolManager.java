package com.wm.net.socket.pool;

import com.wm.net.HttpContext;
import com.wm.net.ISProxy;
import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Socket Pooling and Connection Keep-Alive Support
 * <br/>
 * Usage :<br>
 * This can be configured using the following server properties <br>
 * watt.net.maxClientKeepaliveConns   Default : 0
 * watt.net.clientKeepaliveTimeout    Default : 180 Seconds
 * watt.net.clientKeepaliveAgingLimit Default : 180 Seconds
 * watt.net.clientKeepaliveUsageLimit Default : 100
 */
public class SocketPoolManager implements Runnable {


	public static final String PROP_MAX_KEEPALIVE_CONNS    = "watt.net.maxClientKeepaliveConns";
	public static final String PROP_KEEPALIVE_TIMEOUT      = "watt.net.clientKeepaliveTimeout";
	public static final String PROP_KEEPALIVE_AGING_LIMIT  = "watt.net.clientKeepaliveAgingLimit";
	public static final String PROP_KEEPALIVE_USAGE_LIMIT  = "watt.net.clientKeepaliveUsageLimit";
	public static final String PROP_SWEEPER_INTERVAL       = "watt.net.socketpool.sweeperInterval";
	private static final String PROP_DEBUG                 = "watt.net.socketpool.debug";
	private static final String PROP_DEBUG_FILE            = "watt.net.socketpool.debugFile";

	public static final String DEFAULT_MAX_KEEPALIVE_CONNS   = "0";
	public static final String DEFAULT_KEEPALIVE_TIMEOUT     = "180";
	public static final String DEFAULT_KEEPALIVE_AGING_LIMIT = "180";
	public static final String DEFAULT_KEEPALIVE_USAGE_LIMIT = "100";
	
	public static final String KEY_MAX_KEEPALIVE_CONNS = "maxKeepAliveConns";
	public static final String KEY_KEEPALIVE_TIMEOUT = "clientKeepAliveTimeout";
	
	public static boolean DEBUG = Boolean.getBoolean(PROP_DEBUG);
	private static String debugFile;

	private static final int DEFAULT_SWEEPER_INTERVAL = 60;

	private static volatile SocketPoolManager _instance;
	private static Object lock = new Object();
	private static SocketPoolMonitor poolMonitor = null;

	protected static int sweeperInterval;
	private static int agingLimit;
	private static int usageLimit;
	private static PrintWriter fileWriter = null;

	private ConcurrentHashMap<String,SocketPool> socketPools;
	private static SocketFactoryMonitor sfm = null;
	
	public SocketPoolManager() {
		socketPools = new ConcurrentHashMap<String,SocketPool>();
		// The gateway ping interval takes precedence. Only when it yields 0 does the sweeper use
		// its own property, defaulting to 60 seconds.
		sweeperInterval = Config.getPositiveIntProperty(0, "watt.server.rg.gateway.pinginterval");
		if(sweeperInterval == 0) {
			sweeperInterval = Config.getPositiveIntProperty(DEFAULT_SWEEPER_INTERVAL, PROP_SWEEPER_INTERVAL);
		}
		agingLimit = Config.getPositiveIntProperty(Integer.parseInt(DEFAULT_KEEPALIVE_AGING_LIMIT), PROP_KEEPALIVE_AGING_LIMIT);
		// For example, the default of 180 seconds becomes 180000 ms, the unit getAgingLimit
		// returns.
		agingLimit *= 1000; //convert to milli secs
		usageLimit = Config.getPositiveIntProperty(Integer.parseInt(DEFAULT_KEEPALIVE_USAGE_LIMIT), PROP_KEEPALIVE_USAGE_LIMIT);
		debugFile = Config.getProperty(PROP_DEBUG_FILE);
		if(debugFile != null) {
			try {
				// If the debug file cannot be opened, fileWriter stays null and log writes to the
				// console.
				fileWriter = new PrintWriter(debugFile);
			} catch(FileNotFoundException ex) {
				//ignore
			}
		}
	}

	/**
	 * Get the current SocketPoolManager
	 * @return SocketPoolManager
	 */
	public static SocketPoolManager getCurrent() {
		if (_instance != null) {
			return _instance;
		}
		synchronized(lock) {
			if (_instance == null) {
				_instance = new SocketPoolManager();
				// _instance must be assigned before the monitor starts, because startPoolMonitor
				// hands _instance to the thread as its sweep target. If it were still null, the
				// monitor would never sweep.
				_instance.startPoolMonitor();
				if(sfm == null) {
					sfm = SocketFactoryMonitor.getInstance();
					sfm.start();
				}
			}
		}
		return _instance;
	}

	/**
	 * get Aging Limit for the Client Socket connection in milliseconds and
	 * if this is exceeded, the connection is considered as eligible for sweeping
	 */
	public long getAgingLimit() {
		return agingLimit;
	}

	/**
	 * get Usage Limit for the client socket connection. The usage limit
	 * is the number of times a socket connection can be used. Once the socket connection
	 * is used more than the usage limit, the connection is considered as eligible for sweeping
	 */
	public int getUsageLimit() {
		return usageLimit;
	}

	/**
	 * Start the SocketPoolMonitor Thread
	 */
	public void startPoolMonitor() {
		// Interrupting the previous monitor leaves only one sweeper thread running.
		if(poolMonitor != null) {
			poolMonitor.interrupt();
		}
		poolMonitor = new SocketPoolMonitor("SocketPool Monitor", _instance);
		poolMonitor.start();
	}

	/**
	 * Shutdown the SocketPoolManager
	 */
	public void shutdown() {
		stopPoolMonitor();
	}

	/**
	 * Stop the SocketPoolMonitor Thread
	 */
	public void stopPoolMonitor() {
		if(poolMonitor != null) {
			poolMonitor.interrupt();
		}
		if(sfm != null) {
			sfm.interrupt();
		}
	}

	/**
	 * get a socket wrapper for the host and port
	 * @param host the target host
	 * @param port the target port
	 * @param protocol the target protocol
	 * @param doHandShake whether to do a SSL handshake
	 * @param appContext a Values object consisting application settings
	 *					 such as maxKeepAliveConns, clientKeepAliveTimeout etc.
	 */
	public SocketWrapper getSocketWrapper(String host, int port,
					String protocol, boolean doHandShake,
					Values appContext) throws IOException {
		return getSocketWrapper(host, port, protocol, doHandShake, null, appContext); 
	}

	public SocketWrapper getSocketWrapper(String host, int port,
					String protocol, boolean doHandShake,
					String identity, Values appContext) throws IOException {
		String key = makeKey(host, port, protocol, identity, appContext);
		return _getSocketWrapper(host, port, protocol, doHandShake, identity, key, appContext); 
	}

	/**
	 * get a socket wrapper for the host and port
	 */
	private SocketWrapper _getSocketWrapper(String host, int port,
					String protocol, 
					boolean doHandShake,
					String identity,
					String key, 
					Values appContext) throws IOException {

		if(isDebug(host)) log("<SockPoolManager> socket request for key " + key);
		SocketPool pool = socketPools.get(key);
		if(pool == null) {
			if(isDebug(host)) log("<SockPoolManager> socket pool NOT found... creating a new one for key " + key + "; handshake is : " + doHandShake);
			if(identity == null) {
				pool = createPool(host, port, protocol, key, doHandShake);
			} else {
				pool = createPool(host, port, protocol, identity, key, doHandShake);
			}
		}
		// maxKeepAliveConns and clientKeepAliveTimeout are applied to the pool upon every request
		pool.setMaxKeepAliveConns(appContext.getInt(KEY_MAX_KEEPALIVE_CONNS));
		pool.setKeepAliveTimeout(appContext.getInt(KEY_KEEPALIVE_TIMEOUT));
		return pool.getSocketWrapper(appContext); 
	}

	/**
	 * put a socket wrapper for the host and port
	 * @param host the target host
	 * @param port the target port
	 * @param protocol the target protocol
	 * @param socketWrapper
	 * @param appContext a Values object consisting application settings
	 *					 such as maxKeepAliveConns, clientKeepAliveTimeout etc.
	 */
	public void put(String host, int port, String protocol, 
		SocketWrapper socketWrapper, Values appContext) {
		// This overload always passes doHandShake as true and identity as null.
		put(host, port, protocol, true, socketWrapper, null, appContext);
	}
	
	/**
	 * put a socket wrapper for the host and port
	 * @param host the target host
	 * @param port the target port
	 * @param protocol the target protocol
	 * @param doHandShake whether to do a SSL handshake
	 * @param socketWrapper
	 * @param appContext a Values object consisting application settings
	 *					 such as maxKeepAliveConns, clientKeepAliveTimeout etc.
	 */
	public void put(String host, int port, String protocol, boolean doHandShake,
		SocketWrapper socketWrapper, String identity, Values appContext) {

		String key = makeKey(host, port, protocol, identity, appContext);
		_put(host, port, protocol, doHandShake, socketWrapper, identity, key, appContext);
	}

	/**
	 * put a socket wrapper for the host and port
	 */
	public void _put(String host, int port, String protocol, boolean doHandShake,
		SocketWrapper socketWrapper, String identity, String key, Values appContext) {

		SocketPool pool = socketPools.get(key);
		if(isDebug(host)) log("<SockPoolManager> sock PUT request for key " + key);
		// Stamps the wrapper before it re-enters the pool. The aging limit is measured from the
		// last-used time, and the usage limit counts the increments made here.
		socketWrapper.setLastused(System.currentTimeMillis());
		socketWrapper.setIsNew(false);
		socketWrapper.incrUsage();
		if(pool == null) {
			if(isDebug(host)) log("<SockPoolManager> PUT socket pool NOT found... creating a new one - key " + key + "; handshake is : " + doHandShake);

			if(identity == null) {
				pool = createPool(host, port, protocol, key, doHandShake);
			} else {
				pool = createPool(host, port, protocol, identity, key, doHandShake);
			}
			pool.setMaxKeepAliveConns(appContext.getInt(KEY_MAX_KEEPALIVE_CONNS));
			pool.setKeepAliveTimeout(appContext.getInt(KEY_KEEPALIVE_TIMEOUT));
		}
		pool.put(socketWrapper);
	}

	/**
	 * get a socket for the specified port
	 */
	public Socket get(int port, boolean test, long reqTimeOut) {
		
		// Port pools are keyed by the bare port number, for example "5555". Protocol keys always
		// contain '@', so the two kinds never collide. This call expects addWaiter or put to have
		// created the pool for this port already.
		SocketPool pool = socketPools.get(Integer.toString(port));
		Socket sock = null;
		long start = System.currentTimeMillis();
		// Each pass takes a socket if one is free, otherwise it waits on the pool's monitor until
		// put(hostAddress, localPort, socket) calls notifyAll. The pool is looked at again under
		// the monitor, so a socket put just before the wait is not missed. With reqTimeOut <= 0 it
		// waits until a socket arrives. With a positive reqTimeOut it gives up once the total
		// elapsed time reaches reqTimeOut, and then it returns null. An early wake-up that finds no
		// socket waits again for what is left of reqTimeOut.
		while( (sock = pool.getSocket(test)) == null) {
			synchronized(pool) {
				try {
					if((sock = pool.getSocket(test)) != null) {
						break;
					}
					if(isDebug()) log("<SocketPoolManager> <EG> Waiting " + reqTimeOut + " ms for socket to available for " + port);
					if(reqTimeOut > 0) {
						pool.wait(Math.max(1, reqTimeOut - (System.currentTimeMillis() - start)));
					} else {
						pool.wait();
					}
					if(reqTimeOut > 0 && System.currentTimeMillis() - start >= reqTimeOut) {
						if(isDebug()) log("<SocketPoolManager> <EG> No socket found within request timeout.." + reqTimeOut);
						break;
					}
				} catch(InterruptedException ex) {
					// An interrupt does not end the wait: the loop retries and keeps waiting for a
					// socket.
					continue;
				}
			}
		}
		if(isDebug()) log("<SocketPoolManager> <EG> socket GET request for key " + port + ", found Socket " + sock);
		return sock;
	}

	/**
	 * put a socket for the specified port
	 */
	public void put(String hostAddress, int localPort, Socket socket) {
		//reset the SO_TIMEOUT to 0 (hangs until it gets data), prior to putting it into the pool
		try { socket.setSoTimeout(0); } catch(SocketException sockEx) { }

		SocketWrapper sockwrap = new SocketWrapper(hostAddress, localPort, socket);
		SocketPool pool = socketPools.get(Integer.toString(localPort));
		if(pool != null) {
			pool.put(sockwrap);
		} else {
			pool = createPool(localPort);
			pool.put(sockwrap);
		}
		if(isDebug(hostAddress)) log("<SockPoolManager> <EG> socket PUT request for key " + localPort + " <" + socket.hashCode() + ">," + socket); 

		// Wakes every thread blocked in get for this port, so each can retry pool.getSocket.
		synchronized(pool) {
			pool.notifyAll();
		}
	}

	/**
	 * close the socket in the appropriate SocketWrapper
	 */
	public void close(Socket socket) {
		SocketWrapper.close(socket);
	}

	/**
	 * close the socket in the appropriate SocketWrapper
	 */
	public static void closeSocket(Socket socket) {
		SocketWrapper.close(socket);
	}

	/**
	 * If the given exception is a socket failure, return true, else false
	 */
	public static boolean isSocketFailure(Exception ex, boolean handleReadTimeOut) {
		
		// With handleReadTimeOut set, any ConnectException, SocketException or
		// SocketTimeoutException counts as a failure, except when its message says "read timed
		// out". A null message counts as a failure. Otherwise only the message text decides, and a
		// null message means no failure.
		if(handleReadTimeOut && isSocketExceptionClass(ex.getClass().getName().toLowerCase())) {
			if(ex.getMessage() != null && isReadTimeOut(ex.getMessage().toLowerCase())) {
				return false;
			} else {
				return true;
			}
		} else {
			if(ex.getMessage() != null && isSocketExceptionMessage(ex.getMessage().toLowerCase())) {
				return true;
			}
			//Other exceptions are definitely not connection failures
			return false;
		}
	}
	
	private static boolean isSocketExceptionMessage(String exceptionMsg) {
		// Callers pass a lowercased message, so these substring checks ignore case.
		if(exceptionMsg.indexOf("broken pipe") != -1
			|| exceptionMsg.indexOf("software caused connection abort") != -1
			|| exceptionMsg.indexOf("socket is closed") != -1
			|| exceptionMsg.indexOf("connection reset") != -1
			|| exceptionMsg.indexOf("connection closed") != -1
			|| exceptionMsg.indexOf("server unreachable") != -1
			|| exceptionMsg.indexOf("bac.0006.0023") != -1
			|| exceptionMsg.indexOf("connection refused") != -1
			|| exceptionMsg.indexOf("there is no process to read data written to a pipe") != -1
			|| exceptionMsg.indexOf("connection was closed during read") != -1
		) {
			return true;
		}
		return false;
	}

	private static boolean isReadTimeOut(String exceptionMsg) {
		if(exceptionMsg.indexOf("read timed out") != -1) {
			return true;
		}
		return false;
	}
	private static final List<String> SOCKET_EXCEPTION_CLASS_NAMES = Arrays.asList(
		ConnectException.class.getName().toLowerCase(),
		SocketException.class.getName().toLowerCase(),
		SocketTimeoutException.class.getName().toLowerCase()
	);
	private static boolean isSocketExceptionClass(String className) {
		// note that SocketException and SocketTimeOutException are respectively sub-classes of IOException and InterruptedIOException
		Optional<String> optional = SOCKET_EXCEPTION_CLASS_NAMES.stream().filter(name -> className.indexOf(name) > -1).findFirst();
		if(optional.isPresent()) {
			return true;
		}
		return false;
	}

	public boolean sendRGPing(Socket socket) {
		return SocketWrapper.sendRGPing(socket);
	}

	/**
	 * flush the pool for the specified port
	 */
	public void flush(int localPort) {
		SocketPool pool = socketPools.get(Integer.toString(localPort));
		if(pool != null) pool.flush();
	}

	/**
	 * flush the pool for the specified host and port and protocol
	 * @param host the target host
	 * @param port the target port
	 * @param protocol the target protocol
	 * @param identity
	 * @param appContext a Values object consisting application settings
	 *					 such as maxKeepAliveConns, clientKeepAliveTimeout etc.
	 */
	public void flush(String host, int port, String protocol, String identity, Values appContext) {
		String key = makeKey(host, port, protocol, identity, appContext);
		SocketPool pool = socketPools.get(key);
		if(pool != null) pool.flush();
	}

	/**
	 * flush all the socketPools for all registered socket pools
	 */
	public synchronized void flush() {
		if(isDebug()) log("<SocketPoolManager> flushing all pools");
		Collection<SocketPool> pools = socketPools.values();
		Iterator<SocketPool> itr = pools.iterator();
		while(itr.hasNext()) itr.next().flush();
	}

	/**
	 * get the sweeper interval
	 */
	public static int getSweeperInterval() {
		return sweeperInterval;
	}

	/**
	 * get the set of all registered pools
	 */
	public Collection<SocketPool> getPools() {
		// This is a live view of the map, so pools added or swept later show up in it.
		return socketPools.values();
	}

	/**
	 * Enable Debug
	 */
	public static void enableDebug() {
		DEBUG = true;
	}

	/**
	 * Disable Debug
	 */
	public static void disableDebug() {
		DEBUG = false;
	}

	/**
	 * create a socket pool for the specified host, port and protocol
	 */
	private SocketPool createPool(String host, int port, String protocol, String key, boolean doHandShake) {
		return createPool(host, port, protocol, null, key, doHandShake);
	}

	private SocketPool createPool(String host, int port, String protocol, String identity, String key, boolean doHandShake) {
		SocketPool pool = null;
		if(identity == null) {
			 pool = new SocketPool(host, port, protocol, doHandShake);
		} else {
			 pool = new SocketPool(host, port, protocol, doHandShake, identity);
		}
		return cachePool(key, pool);
	}

	/**
	 * create a socket pool for the specified port
	 */
	private SocketPool createPool(int port) {
		SocketPool pool = new SocketPool(port);
		return cachePool(Integer.toString(port), pool);
	}

	/**
	 * Caches pool object against key.
	 * 
	 * @param key
	 * @param socketPool
	 */
	private SocketPool cachePool(String key, SocketPool socketPool) {
		socketPool.setKey(key);
		// putIfAbsent makes concurrent creators for the same key share one pool. The losing thread
		// gets the pool already in the map, so callers must use the returned pool, not the one
		// they built.
		SocketPool existingSocketPool = socketPools.putIfAbsent(key, socketPool);
		if (existingSocketPool != null)
			return existingSocketPool;
		return socketPool;
	}

	/**
	 * Returns the key for the given host, port, protocol, identity
	 */
	private String makeKey(String host, int port, String protocol, String identity, Values appContext) {
		// Builds the pool key as protocol@host@port[@identity][@proxyHost@proxyPort][@JSSE]. For
		// proxied plain http, host and port come from appContext instead of the arguments.
		// Example: protocol "https", host "srv", port 443 and no identity or proxy gives
		// "https@srv@443@JSSE". The same inputs must give the same key in get, put and flush, or
		// sockets land in different pools.
		boolean proxyEnabled = appContext.getBoolean("isProxy");
		StringBuilder sb = new StringBuilder(protocol);
		sb.append('@');
		if (proxyEnabled && "http".equalsIgnoreCase(protocol)) {
			sb.append(appContext.getString("host"));
			sb.append('@');
			sb.append(appContext.getString("port"));
		} else {
			sb.append(host);
			sb.append('@');
			sb.append(port);
		}
		if(identity != null) {
			sb.append('@');
			sb.append(identity);
		}
		if (proxyEnabled) {
			ISProxy proxy = (ISProxy) appContext.get("proxy");
			if (proxy != null) {
				sb.append("@");
				sb.append(proxy.getHostName());
				sb.append('@');
				sb.append(proxy.getPort());
			}
		}
		if ("https".equalsIgnoreCase(protocol)) {
		    sb.append("@JSSE");
		}
		return sb.toString();
	}

	/**
	 * Removes stale sockets from the pools
	 */
	private void removeStaleSockets() {
		//Enable/Disable DEBUG dynamically
		DEBUG = Boolean.getBoolean(PROP_DEBUG);
		if(isDebug()) log("<SocketMonitor> sweeping for stale sockets");
		Collection<SocketPool> pools = socketPools.values();
		Iterator<SocketPool> itr = pools.iterator();
		// The map iterator is weakly consistent, so a pool may still be visited after it has left
		// the map. Such pools are skipped.
		SocketPool pool = null;
		while(itr.hasNext()) {
			pool = itr.next();
			
			// skip pools that have been removed from the map in the meantime
			if (!socketPools.contains(pool))
				continue;
			

			pool.removeStaleSockets();
			
			// remove the pool if it is empty and is not an RG pool
			if(!pool.isRG() && pool.isEmpty()) {
				itr.remove();
			}
		}
	}

	/**
	 * logs the given message to the debug file, if configured, otherwise to console out
	 *	 
	 */
	public static void log(String msg) {
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat is made per call because that class is not thread-safe and log is
		// called from many threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		Date date = new Date();
		sb.append(formatter.format(date));
		sb.append(" (tid=");
		sb.append(Thread.currentThread().getId());
		sb.append(") (SocketDebug) ");
		sb.append(msg);
		if(fileWriter != null) {
			fileWriter.println(sb.toString());
			fileWriter.flush();
		} else {
			System.out.println(sb.toString());
		}
	}

	public void run() {
		removeStaleSockets();
	}

	/**
	 * Add/increase the number of waiting threads for the given port by 1
	 */
	public void addWaiter(int port) {
		SocketPool pool = socketPools.get(Integer.toString(port));
		if(pool == null) {
			// A waiter may register before any socket is pooled, so the port pool is created here.
			// removeWaiter never creates one.
			pool = createPool(port);
		}
		pool.addWaiter();
	}

	/**
	 * Remove/decrease the number of waiting threads for the given port by 1
	 */
	public void removeWaiter(int port) {
		SocketPool pool = socketPools.get(Integer.toString(port));
		if(pool != null) {
			pool.removeWaiter();
		}
	}

	static class SocketPoolMonitor extends Thread {

		Runnable target = null;

		public SocketPoolMonitor(String name, Runnable target) {
			super();
			this.setName(name);
			this.target = target;
			this.setDaemon(true);
		}

		public void run() {
			while(!isInterrupted()) {
				try {
					// The sleep comes first, so the first sweep runs one full interval after
					// start. The interval is reread on each pass, for example 60 s gives 60000 ms.
					sleep(SocketPoolManager.sweeperInterval * 1000);	
					if(target != null)
						target.run();
				} catch (InterruptedException e) {
					// An interrupt, such as one from stopPoolMonitor, ends the thread. Any other
					// error from a sweep is swallowed so that sweeping continues.
					break;
				} catch(Throwable t) {
					if(DEBUG) t.printStackTrace();
				}
			}
		}
	}

    /**
    * Returns the default value of debugging settings.
    *
    * @return          a boolean indicating whether to debug or not.
    */
	public static boolean isDebug() {
		return DEBUG;
	}

	/**
	 * If debug hosts not specified, returns default value of debug.
	 * If debug hosts are specified matching one of hosts given, return true else false.
	 * If socket is null, returns default value of debug. 
	 *  
	 * The return value is based on the system properties
	 * watt.net.socketpool.debug and watt.net.socketpool.debug.hosts
	 *
	 * @param		socket represents URL for debugging. 
	 * @return     	a boolean indicating whether to debug or not, based on set and provided socket object
	 */
	public static boolean isDebug(Socket socket) {

		if(socket == null) return isDebug();

		// The match runs against the string form of the remote address, so a debug host entry can
		// match either the name or the address part.
		SocketAddress socketAddress = socket.getRemoteSocketAddress();
		if(socketAddress != null && !Strings.isEmpty(getDebugHosts())) {
			return isDebug(socketAddress.toString());	
		} 

		return isDebug();
	}

	/**
	 * If debug hosts not specified, returns default value of debug.
	 * If debug hosts are specified matching one of hosts given, return true else false.
	 * If URLConnection is null, returns default value of debug. 
	 *  
	 * The return value is based on the system properties
	 * watt.net.socketpool.debug and watt.net.socketpool.debug.hosts
	 *
	 * @param		urlConnection
	 * @return     	a boolean indicating whether to debug or not, based on set and provided URLConnection object
	 */
	public static boolean isDebug(URLConnection urlConnection) {

		if(urlConnection != null && !Strings.isEmpty(getDebugHosts())) {
			return isDebug(urlConnection.getURL());			
		} 

		return isDebug();
	}

	/**
	 * If debug hosts not specified, returns default value of debug.
	 * If debug hosts are specified matching one of hosts given, return true else false.
	 * If HttpContext is null, returns default value of debug. 
	 *  
	 * The return value is based on the system properties
	 * watt.net.socketpool.debug and watt.net.socketpool.debug.hosts
	 *
	 * @param		ctx represents HttpContext for debugging. 
	 * @return     	a boolean indicating whether to debug or not, based on set and provided HttpContext object
	 */
	public static boolean isDebug(HttpContext ctx) {
		
		if(ctx != null && !Strings.isEmpty(getDebugHosts())) {
			try {
				return isDebug(ctx.getConnectionURL());			
			} catch(Exception ex) { 
			}
		}

		return isDebug();
	}

	/**
	 * If debug hosts not specified, returns default value of debug.
	 * If debug hosts are specified matching one of hosts given, return true else false.
	 * If URL is null, returns default value of debug. 
	 *  
	 * The return value is based on the system properties
	 * watt.net.socketpool.debug and watt.net.socketpool.debug.hosts
	 *
	 * @param		url represents URL for debugging. 
	 * @return     	a boolean indicating whether to debug or not, based on set and provided URL object
	 */
	public static boolean isDebug(URL url) {
		
		if(url != null && !Strings.isEmpty(getDebugHosts())) {
			return isDebug(url.getHost());
		}

		return isDebug();
	}

	/**
	 * If debug hosts not specified, returns default value of debug.
	 * If debug hosts are specified matching one of hosts given, return true else false.
	 * If host is not specified, returns default value of debug. 
	 *  
	 * The return value is based on the system properties
	 * watt.net.socketpool.debug and watt.net.socketpool.debug.hosts
	 *
	 * @param		host represents hostname(s) for debugging. 
	 * @return     	a boolean indicating whether to debug or not, based on set and provided host
	 */
	public static boolean isDebug(String host) {
		
		String hosts = getDebugHosts();
		if(Strings.isEmpty(host) || Strings.isEmpty(hosts)) {
			return isDebug();
		}

		// StringTokenizer skips empty tokens. Each host entry matches as a substring of host, so
		// hosts "srv1,srv2" turn on debugging for "srv1.local". When hosts are set and none match,
		// the result is false even if DEBUG is on.
		StringTokenizer st = new StringTokenizer(hosts, ",");
		while(st.hasMoreTokens()) {
			if(host.indexOf(st.nextToken()) != -1) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns comma-delimited debug hosts info from the
	 * watt.net.socketpool.debug.hosts property.
	 *
	 * @return     	a comma delimited string containing debug info
	 */
	private static String getDebugHosts() {
		return Config.getProperty("watt.net.socketpool.debug.hosts");
	}
}
