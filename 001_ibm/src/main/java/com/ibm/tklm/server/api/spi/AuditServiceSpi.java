package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.server.api.KLMService;

/**
 * Service contract for audit. It declares no operations; AuditService only holds it.
 */
public abstract class AuditServiceSpi implements KLMService {

}
