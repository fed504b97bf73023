// Stand-in for the host's com.ibm.websphere.management.AdminService: MBean queries and operations,
// served by com.ibm.ws.management.PlatformAdminService over the platform MBeanServer.
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public interface AdminService {

	Set queryNames(ObjectName name, QueryExp query);

	Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException, ReflectionException;
}
