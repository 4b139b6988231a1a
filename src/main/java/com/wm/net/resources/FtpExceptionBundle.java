/*
 * Message patterns for FTP client failures, read by key. ftpCException turns a key and its
 * arguments into its message and keeps the key in its Info. The keys are the strings of
 * consecutive numbers, 6451 to 6462, which do not overlap those of NetExceptionBundle. getContents
 * hands the table out by reference.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the FTP client, keyed by their code numbers turned into strings.
 */
public class FtpExceptionBundle extends B2BListResourceBundle {

	/**
	 * The same value as in NetExceptionBundle.
	 */
	public int getFacility() { return 64; }

	public static final String FTP_CONNECT_ERROR = String.valueOf(6451);
	public static final String FTP_INVALID_HOST_PORT = String.valueOf(6452);
	public static final String FTP_SERVER_CONNECT_ERR = String.valueOf(6453);
	public static final String FTP_WELCOME_MSG_ERR = String.valueOf(6454);
	public static final String FTP_LOGIN_FAILED = String.valueOf(6455);
	public static final String FTP_SITE_FAILED = String.valueOf(6456);
	public static final String FTP_OPEN_FAILED = String.valueOf(6457);
	public static final String FTP_EPRT_FAILED = String.valueOf(6458);
	public static final String FTP_PORT_FAILED = String.valueOf(6459);
	public static final String FTP_PASV_CMD_MESSAGE = String.valueOf(6460);
	public static final String FTP_ACCEPT_ERR = String.valueOf(6461);
	/**
	 * This key's pattern has no placeholder, so any arguments given with it do not show in the
	 * message.
	 */
	public static final String FTP_FTP_SEND_ERR = String.valueOf(6462);

	/**
	 * In MessageFormat syntax {1,number,#} prints the port with no grouping, so 2121 shows as 2121
	 * and not 2,121.
	 */
	static final Object contents[][] = {
		{ FTP_CONNECT_ERROR, "Cannot connect to the FTP server: {0}" },
		{ FTP_INVALID_HOST_PORT, "The FTP server host or port is missing" },
		{ FTP_SERVER_CONNECT_ERR, "Cannot open a connection to {0}:{1,number,#}" },
		{ FTP_WELCOME_MSG_ERR, "The FTP server refused the connection: {0}" },
		{ FTP_LOGIN_FAILED, "FTP login failed: {0}" },
		{ FTP_SITE_FAILED, "FTP SITE command failed: {0}" },
		{ FTP_OPEN_FAILED, "FTP OPEN command failed: {0}" },
		{ FTP_EPRT_FAILED, "FTP EPRT command failed: {0}" },
		{ FTP_PORT_FAILED, "FTP PORT command failed: {0}" },
		{ FTP_PASV_CMD_MESSAGE, "FTP passive mode command failed: {0}" },
		{ FTP_ACCEPT_ERR, "The FTP server did not open the data connection: {0}" },
		{ FTP_FTP_SEND_ERR, "There is no data to send, or its type is not byte[], String or InputStream" }
	};

	/**
	 * The same array object comes back on each call, so a change to one of its rows shows in every
	 * later lookup.
	 */
	public Object[][] getContents() {
		return contents;
	}
}
