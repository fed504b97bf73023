package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The caller of a service: the user name, whether the caller runs as the server itself
 * (privileged), and the credentials of a KMIP client. The unique id tells one login of the user
 * from another (user name plus the login token's time).
 */
public class KLMUserSession implements Serializable {

	private static final long serialVersionUID = -1893771937129616404L;

	private String username = null;
	/**
	 * 0 means no login time, and the unique id is then the bare user name.
	 */
	private long timestamp = 0;
	private boolean privilegedCaller = false;
	private Object creds = null;

	public KLMUserSession() {
	}

	public KLMUserSession(String username, boolean privilegedCaller) {
		this.username = username;
		this.privilegedCaller = privilegedCaller;
	}

	public KLMUserSession(String username, long timestamp, boolean privilegedCaller) throws KLMException {
		this.username = username;
		this.timestamp = timestamp;
		this.privilegedCaller = privilegedCaller;
	}

	public String getUsername() {
		return username;
	}

	public boolean isPrivilegedCaller() {
		return privilegedCaller;
	}

	public String getUserUniqueID() {
		// For example, user "admin" with timestamp 1700000000000 gives "admin@1700000000000". A
		// null user name with a timestamp gives "null@" followed by the time.
		return (timestamp == 0) ? username : username + "@" + timestamp;
	}

	public Object getCreds() {
		return creds;
	}

	public void setCreds(Object creds) {
		this.creds = creds;
	}

	public boolean equals(Object o) {
		if (!(o instanceof KLMUserSession)) {
			return false;
		}
		KLMUserSession s = (KLMUserSession) o;
		String id = getUserUniqueID();
		// creds play no part in equality. The same id with a different privileged flag is not
		// equal.
		return (id == null ? s.getUserUniqueID() == null : id.equals(s.getUserUniqueID()))
				&& privilegedCaller == s.privilegedCaller;
	}

	public int hashCode() {
		String id = getUserUniqueID();
		// Hashed on the unique id only, which agrees with equals since equal sessions share the
		// id.
		return (id == null) ? 0 : id.hashCode();
	}

	public String toString() {
		return "KLMUserSession [user=" + username + ", id=" + getUserUniqueID() + ", privileged=" + privilegedCaller + "]";
	}
}
