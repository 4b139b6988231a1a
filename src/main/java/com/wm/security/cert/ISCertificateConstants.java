/*
 * Declares string key constants for certificate attributes such as user, usage, path, issuer,
 * serial number and previous usage.
 */
package com.wm.security.cert;

public interface ISCertificateConstants
{
	// Certificate Constants
	final static String KEY_USER = "certificateUser";

	final static String KEY_USAGE = "certificateUsage";

	final static String KEY_CERTIFICATE_PATH = "certificatePath";

	final static String KEY_ISSUER = "issuer";

	final static String KEY_SERIAL_NUM = "serialNum";

	final static String KEY_OLD_USAGE = "oldUsage";
}
