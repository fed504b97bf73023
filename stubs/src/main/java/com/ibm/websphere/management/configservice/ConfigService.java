// Stand-in for the host's com.ibm.websphere.management.configservice.ConfigService: the
// configuration objects the project reads (the admin authorization table), served by
// com.ibm.ws.management.AuthorizationTableConfigService.
package com.ibm.websphere.management.configservice;

import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

public interface ConfigService {

	ObjectName[] resolve(Session session, ObjectName scope, String type) throws ConfigServiceException, ConnectorException;

	Object getAttribute(Session session, ObjectName obj, String attr, boolean includeDefault)
			throws ConfigServiceException, ConnectorException;

	ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws ConfigServiceException, ConnectorException;

	void discard(Session session) throws ConfigServiceException, ConnectorException;
}
