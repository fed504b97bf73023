package com.ibm.tklm.common.audit;

/**
 * The user an audit record is about.
 */
public class UserInfo {

	private final String userName;

	public UserInfo(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		// A null name prints as "null" rather than failing.
		return String.valueOf(userName);
	}
}
