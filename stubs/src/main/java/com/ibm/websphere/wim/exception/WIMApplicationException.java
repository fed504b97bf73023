// Stand-in for the host's com.ibm.websphere.wim.exception.WIMApplicationException: the message is
// the given text formatted with its parameters.
package com.ibm.websphere.wim.exception;

import java.text.MessageFormat;

public class WIMApplicationException extends WIMException {

	private static final long serialVersionUID = 1L;

	public WIMApplicationException(String key, Object[] params) {
		super(params == null ? key : MessageFormat.format(key, params));
	}
}
