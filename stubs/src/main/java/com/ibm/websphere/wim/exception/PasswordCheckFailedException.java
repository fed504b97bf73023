// Stand-in for the host's com.ibm.websphere.wim.exception.PasswordCheckFailedException (wrong user
// name or password).
package com.ibm.websphere.wim.exception;

public class PasswordCheckFailedException extends WIMApplicationException {

	private static final long serialVersionUID = 1L;

	public PasswordCheckFailedException(String key, Object[] params) {
		super(key, params);
	}
}
