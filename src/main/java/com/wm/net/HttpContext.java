package com.wm.net;

import java.net.URL;

/**
 * The context of an HTTP exchange that a caller hands to SocketPoolManager.isDebug.
 */
public interface HttpContext {

	URL getConnectionURL() throws Exception;
}
