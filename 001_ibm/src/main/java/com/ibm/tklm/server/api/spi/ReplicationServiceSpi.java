/*
 * Declares the replication calls as an interface: replicate to a given host and port, then start,
 * stop and report status, each for a user session.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.ArrayList;

public interface ReplicationServiceSpi {

	  // -- replication start calls

      public ArrayList replicate(KLMUserSession user, String hostname, Integer port) throws KLMException;

      public int startReplication(KLMUserSession user) throws KLMException;

      public int stopReplication(KLMUserSession user) throws KLMException;

      public ArrayList statusReplication(KLMUserSession user) throws KLMException;

}
