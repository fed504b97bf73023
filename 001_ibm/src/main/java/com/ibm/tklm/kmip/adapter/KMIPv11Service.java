/*
 * Serves KMIP 1.1 requests on top of KMIPService, adding a locate overload that takes an object
 * group member and widening version checks to accept the kmipv11 version.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;

public class KMIPv11Service extends KMIPService implements KMIPv11ServiceInterface {

	public KMIPv11Service() throws KLMException{
		super();
	}

	@Override
	public String[] locate(Integer maximumItems, Integer storageStatusMask, Integer objectGroupMember, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension)
			throws KMIPException{
		
		rejectCriticalMessageExtension(context, kmipExtension);

		// Zero requests no items, so null is returned before any search; a null maximumItems is
		// passed on unchanged to locateSynchronous.
		if(maximumItems != null && maximumItems == 0){
			return null;
		}

		return locateSynchronous(maximumItems, storageStatusMask, objectGroupMember, attributes, context, kmipExtension);
	}

	@Override
	public boolean isVersionSupported(KMIPSessionContext context, KMIPMessage kmipRequest) throws KMIPException {
		// Read before the superclass check so it is available for the fallback comparison below.
		KMIPProtocolVersion rpve = kmipRequest.getHeader().getProtocolVersion();
		boolean rpVersionSupported = super.isVersionSupported(context, kmipRequest);

		// Versions accepted by KMIPService are accepted here too; only those it rejects are
		// compared with kmipv11.
		if (rpVersionSupported) {
			return true;
		}

    	if (kmipv11.equals(rpve)) {
    	    return true;
    	}

    	return false;
	}
}
