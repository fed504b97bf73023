/*
 * Exposes replication control as a WebSphere runtime MBean. The constructor gets a
 * ReplicationService from ServiceFactory, and the replicate, start, stop and status calls forward
 * to it with a null KLMUserSession, returning its raw ArrayList or int results unchanged.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.ReplicationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.ReplicationServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.ArrayList;

public class ReplicationServiceMBeanImpl extends RuntimeCollaborator implements ReplicationServiceMBean {

	private ReplicationService replicationService = null;

	public ReplicationServiceMBeanImpl() throws KLMException {

		replicationService = ServiceFactory.getReplicationService();
	}

	public ArrayList replicate(String ip, Integer port) throws KLMException {
		// ip and port name the replication peer; port is an Integer, so a null reaches the service
		// unchanged.
		return replicationService.replicate((KLMUserSession) null, ip, port);
	}

	public int startReplication() throws KLMException {
		return replicationService.startReplication((KLMUserSession) null);
	}

	public int stopReplication() throws KLMException {
		return replicationService.stopReplication((KLMUserSession) null);
	}

	public ArrayList statusReplication() throws KLMException {
		return replicationService.statusReplication((KLMUserSession) null);
	}
}
