/*
 * Query response for KMIP 1.4 that keeps 1.4 capability information in the inherited capability
 * field.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.baseobjects.KMIPv14CapabilityInformation;

public class QueryResponsev14 extends QueryResponsev13 {
	
	/**
	 * @param aCapabilityInformation the capabilityInformation to set
	 */
	public void setCapabilityInformation(KMIPv14CapabilityInformation aCapabilityInformation) {
		capabilityInformation = aCapabilityInformation;
	}

	/**
	 * @return the capabilityInformation
	 */
	@Override
	public KMIPv14CapabilityInformation getCapabilityInformation() {
		// The cast throws ClassCastException if the inherited setter stored a plain 1.3 capability
		// object.
		return (KMIPv14CapabilityInformation) capabilityInformation;
	}

}
