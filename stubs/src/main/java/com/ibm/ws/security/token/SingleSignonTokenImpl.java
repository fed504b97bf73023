// Stand-in for the host's com.ibm.ws.security.token.SingleSignonTokenImpl: a private credential of a login
// Subject carrying the login's expiry (milliseconds since the epoch).
package com.ibm.ws.security.token;

import java.io.Serializable;

public class SingleSignonTokenImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long expiration;

	public SingleSignonTokenImpl(long expiration) {
		this.expiration = expiration;
	}

	public long getExpiration() {
		return expiration;
	}
}
