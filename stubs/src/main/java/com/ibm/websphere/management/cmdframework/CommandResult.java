// Stand-in for the host's com.ibm.websphere.management.cmdframework.CommandResult.
package com.ibm.websphere.management.cmdframework;

public interface CommandResult {

	boolean isSuccessful();

	Throwable getException();
}
