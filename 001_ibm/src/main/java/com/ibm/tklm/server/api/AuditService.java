/*
 * Holds an AuditServiceSpi but exposes no operations on it.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.server.api.spi.AuditServiceSpi;

public class AuditService implements KLMService {

	private AuditServiceSpi spi;

	AuditService(AuditServiceSpi spi) {		
		this.spi = spi;
	}

}
