/*
 * Declares the replication bean's operations: replicating to a host given by IP and port, starting
 * and stopping replication, and reading its status.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;

import java.util.ArrayList;

public interface ReplicationServiceMBean {

	public static final String ID = "ReplicationServiceMBeanId";

	public abstract ArrayList replicate(String ip ,Integer port)
	throws KLMException;

	int startReplication() throws KLMException;

	int stopReplication() throws KLMException;

	 public abstract ArrayList statusReplication() throws KLMException;

}
