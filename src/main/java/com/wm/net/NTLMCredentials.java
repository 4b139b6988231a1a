/*
 * Mutable holder that NTLMAuthHandler reads when it answers the server's challenge with the
 * authenticate message. Every field starts null and no setter checks its value, so any unset field
 * is passed on to that message as null.
 */
package com.wm.net;

/**
 * The user, password, domain and workstation of an NTLM handshake.
 */
public class NTLMCredentials {

	private String username;
	private String password;
	private String domain;
	private String workstation;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getWorkstation() {
		return workstation;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
}
