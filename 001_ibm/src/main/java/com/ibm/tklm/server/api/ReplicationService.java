/*
 * Thin facade over a ReplicationServiceSpi: each replication operation passes the caller's session
 * and arguments straight to the provider and returns its result or exception unchanged.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.ReplicationServiceSpi;

import java.util.ArrayList;

public class ReplicationService implements KLMService {

	private ReplicationServiceSpi spi;

	/**
	 * Package-private, so only code in this package can create the facade and choose which
	 * provider it wraps.
	 */
	ReplicationService(ReplicationServiceSpi spi) {
		this.spi = spi;
	}

	public ArrayList replicate(KLMUserSession user, String hostname,Integer port) throws KLMException{
		return spi.replicate(user, hostname, port);
	}

	public int startReplication(KLMUserSession user)  throws KLMException{
		return spi.startReplication(user);	
	}

	public int stopReplication(KLMUserSession user)  throws KLMException{
		return spi.stopReplication(user);	
	}

	public ArrayList statusReplication(KLMUserSession user)  throws KLMException{
		return spi.statusReplication(user);	
	}

}
