package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * ReplicationTransportUndefinedException is thrown when the replication
 * listener port is not specified or not usable.
 */
public class ReplicationTransportUndefinedException extends KLMException
{
  public ReplicationTransportUndefinedException() { }
  public ReplicationTransportUndefinedException(String msg) { super(msg); }
}
