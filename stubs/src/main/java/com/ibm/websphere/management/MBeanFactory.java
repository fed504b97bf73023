// Stand-in for the host's com.ibm.websphere.management.MBeanFactory: activates the project's MBeans
// (served by com.ibm.ws.management.PlatformAdminService, in the platform MBeanServer).
package com.ibm.websphere.management;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import com.ibm.websphere.management.exception.AdminException;

public interface MBeanFactory {

	ObjectName activateMBean(String type, RuntimeCollaborator collaborator, String id, String descriptor)
			throws AdminException;

	void deactivateMBean(ObjectName name) throws InstanceNotFoundException, AdminException;

	ObjectName findMBean(String id) throws InstanceNotFoundException;
}
