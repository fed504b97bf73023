package com.ibm.tklm.common.audit;

/**
 * The type a class named in the Audit.handler.class setting must have.
 */
public interface SecurityEventHandlerSpi {
}
