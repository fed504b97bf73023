// Stand-in for the host's com.ibm.websphere.management.RuntimeCollaborator: the base class of the
// project's MBean implementations (nothing of it is used but the constructor).
package com.ibm.websphere.management;

public class RuntimeCollaborator {

	public RuntimeCollaborator() {
	}
}
