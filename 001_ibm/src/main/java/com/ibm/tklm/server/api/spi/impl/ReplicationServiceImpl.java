/*
 * Exposes replication controls (a one-off run to all targets or to one, plus start, stop and
 * status) by checking the caller's Backup permission with the authorization service and then
 * delegating to the ReplicationHandler singleton. Handler results are returned as they come; only
 * the single-target path reads them, for tracing.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.ReplicationServiceSpi;
import com.ibm.tklm.server.replication.handlers.ReplicationHandler;

import java.util.ArrayList;

public class ReplicationServiceImpl implements ReplicationServiceSpi {
    private static final String CLASS_NAME = ReplicationServiceImpl.class.getName();
    private static KMSDebug debug = KMSDebug.getDebug();
    private AuthorizationService authService;

    /**
     * A failure to get the authorization service is traced and rethrown unchanged, so no instance
     * exists without one.
     */
    public ReplicationServiceImpl() throws KLMException {
        try {
            authService = ServiceFactory.getAuthorizationService();
            
        }
        catch (KLMException ex) {
            debug.trace("replication", CLASS_NAME, "ReplicationServiceImpl()", ex);
            throw ex;
        }
    }

	@Override
	public ArrayList replicate(KLMUserSession user, String hostname,
			Integer port) throws KLMException {
        debug.entry("replication", CLASS_NAME, "replicate");
        
        // Permission is checked before any handler call, so a refused user triggers no
        // replication; every operation here requires Backup.
        authService.checkPermission(user, KLMOperation.Backup, null);
        ArrayList resultArray = null;
        
        try{
        	// A null hostname selects replication to all targets; any other value targets one
        	// host, with port passed through even if it is null.
        	if (hostname == null)
        	{
        		resultArray = ReplicationHandler.getInstance().replicateAll();
        	}
        	else
        	{
        		int rc;
        		String host;
        		int portnum;
        		// The result is read by position: index 0 is the host as a String, 1 the port and
        		// 2 the return code as Integers. A shorter list or other element types throw at
        		// the get or the cast, and a null Integer throws when unboxed to int.
        		resultArray = ReplicationHandler.getInstance().replicateOne(hostname, port);
                host = (String)resultArray.get(0);
                debug.trace("replication", CLASS_NAME, "replicate()", "result - host = " + host);
                portnum = (Integer)resultArray.get(1);
                debug.trace("replication", CLASS_NAME, "replicate()", "result - port = " + portnum);
                rc = (Integer)resultArray.get(2);
                debug.trace("replication", CLASS_NAME, "replicate()", "result - rc = " + rc);
        	}
        }
        catch (KLMException e){
        	// Exit is traced with the exception, which is rethrown unchanged; runtime exceptions
        	// from the casts above are not caught here.
        	debug.exit("replication", CLASS_NAME, "replicate", e);
        	throw e;
        }
        
        debug.exit("replication", CLASS_NAME, "replicate");
		return resultArray;
	}

	@Override
	public int startReplication(KLMUserSession user) throws KLMException {
        debug.entry("replication", CLASS_NAME, "startReplication");
        
        authService.checkPermission(user, KLMOperation.Backup, null);
        int startResult;
       
        // The handler's int code is returned without interpretation; the same holds for
        // stopReplication below.
        startResult = ReplicationHandler.getInstance().startReplication();
        debug.exit("replication", CLASS_NAME, "startReplication");
        return startResult;
	}

	@Override
	public int stopReplication(KLMUserSession user) throws KLMException {
		 debug.entry("replication", CLASS_NAME, "stopReplication");
		 
		 authService.checkPermission(user, KLMOperation.Backup, null);
	     int stopResult;
	     
	     stopResult = ReplicationHandler.getInstance().stopReplication();
	     debug.exit("replication", CLASS_NAME, "stopReplication");
	     return stopResult;
	}

	@Override
	public ArrayList statusReplication(KLMUserSession user) throws KLMException {
		debug.entry("replication", CLASS_NAME, "statusReplication");
       
		authService.checkPermission(user, KLMOperation.Backup, null);
		ArrayList statusArray = null;
		statusArray = ReplicationHandler.getInstance().statusReplication();
	    debug.exit("replication", CLASS_NAME, "statusReplication");
		return statusArray;
	}

	
}
