// Stand-in for the host's com.ibm.ws.security.token.AuthorizationTokenImpl: a private credential of a login
// Subject carrying the login's expiry (milliseconds since the epoch).
package com.ibm.ws.security.token;

import java.io.Serializable;

public class AuthorizationTokenImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long expiration;

	public AuthorizationTokenImpl(long expiration) {
		this.expiration = expiration;
	}

	public long getExpiration() {
		return expiration;
	}
}
