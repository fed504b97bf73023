// Stand-in for the host's com.ibm.websphere.management.Session: a config-service session handle.
package com.ibm.websphere.management;

import java.io.Serializable;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	public Session() {
	}
}
