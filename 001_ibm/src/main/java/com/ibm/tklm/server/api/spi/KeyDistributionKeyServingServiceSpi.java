/*
 * Declares a service that starts and stops EKM, reports its status as an int, and pushes keys,
 * certificates and key groups to a collection of devices, one at a time or in bulk. Every
 * collection is raw, and no method declares a checked exception.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

public abstract class KeyDistributionKeyServingServiceSpi implements
		KLMService {

	public abstract void startEKM();

	public abstract void stopEKM();

	public abstract int getEKMStatus();

	public abstract void distributeKey(Collection devices, KLMKey key);

	public abstract void distributeKeys(Collection devices, Collection keys);

	public abstract void distributeCertificate(Collection devices,
			KLMCertificate certificate);

	public abstract void distributeCertificates(Collection devices,
			Collection certificates);

	public abstract void distributeKeyGroup(Collection devices,
			KLMKeyGroup keyGroup);

	public abstract void distributeKeyGroups(Collection devices,
			Collection keyGroups);
}
