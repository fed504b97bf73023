package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.spi.KeyDistributionKeyServingServiceSpi;

import java.util.Collection;

/**
 * Every public method here is a stub; nothing reaches the stored SPI.
 */
public class KeyDistributionKeyServingService implements KLMService {



	/**
	 * Kept from the constructor but never called by any method here.
	 */
	private KeyDistributionKeyServingServiceSpi spi;
	
	/**
	 * Package-private constructor, so instances come from within this package.
	 */
	KeyDistributionKeyServingService(KeyDistributionKeyServingServiceSpi spi) {
		this.spi = spi;
	}
	
	/**
	 * Start the EKM key serving engine. Currently does nothing.
	 */
	
	public void startEKM() {};
	
	/**
	 * Stop the EKM key serving engine. Currently does nothing.
	 */
	public void stopEKM() {};
	
	/**
	 * Status of the EKM key serving engine. Currently always returns -1.
	 */
	public int getEKMStatus() {return -1;};
	
	/**
	 * Distribute a key to LKLMs. Currently does nothing.
	 */
		
		public void distributeKey(Collection LKLMs, KLMKey key) {};
	/**
	 * Distribute keys to LKLMs. Currently does nothing.
	 */
	
	public void distributeKeys(Collection LKLMs, Collection keys){};
	
	/**
	 * Distribute a certificate to LKLMs. Currently does nothing.
	 */
		
		public void distributeCertificate(Collection LKLMs, KLMCertificate cert){};
	
	/**
	 * Distribute certificates to LKLMs. Currently does nothing.
	 */
	public void distributeCertificates(Collection LKLMs, Collection certs){};
	
	/**
	 * Distribute a key group to LKLMs. Currently does nothing.
	 */
	public void distributeKeyGroup(Collection LKLMs, KLMKeyGroup group){};
	
	/**
	 * Distribute key groups to LKLMs. Currently does nothing.
	 */
	public void distributeKeyGroups(Collection LKLMs, Collection groups){};
}
