/*
 * Forwards archive requests to the ArchiveServiceSpi supplied at construction. Each method returns
 * the SPI's boolean result unchanged and declares no checked exception.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.server.api.spi.ArchiveServiceSpi;

import java.util.Collection;

public class ArchiveService implements KLMService {

	private ArchiveServiceSpi spi;

	ArchiveService(ArchiveServiceSpi spi) {		
		this.spi = spi;
	}

    public boolean archiveAll(){
    	return spi.archiveAll();
    }
    
    public boolean archiveRetriedKeyCerts(){
    	return spi.archiveRetriedKeyCerts();
    }
    
    /**
     * The raw Collection of UUIDs is passed through untyped, so its element type is not checked
     * here.
     */
    public boolean archiveKeys(Collection keyUUIDs){
    	return spi.archiveKeys(keyUUIDs);
    }

    public boolean archiveCerts(Collection certUUIDs){
    	return spi.archiveCerts(certUUIDs);
    }
    
    public boolean archiveAuditData(){
    	return spi.archiveAuditData();
    }
    
    public boolean archiveConfigData(){
    	return spi.archiveConfigData();
    }
}
