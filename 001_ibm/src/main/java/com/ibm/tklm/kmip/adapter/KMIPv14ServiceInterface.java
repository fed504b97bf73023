package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;

/**
 * Extends the 1.3 set with the 1.4 form of Query, whose answer can carry 1.4 capability
 * information.
 */
public interface KMIPv14ServiceInterface extends KMIPv13ServiceInterface {

	/**
	 * This method should be used to retrieve information from KMIP server
	 * 
	 * @param res Query response, filled in by the service
	 * @param operations list of all operation supported by KMIP server
	 * @param objectTypes list of all objects supported by KMIP server
	 * @param serverInfo information about KMIP server
	 * @param applicationNamespaces
	 * @param extensionList
	 * @param extensionMap
	 * @param rngParameters
	 * @param validations
	 * @param attestationTypes
	 * @param profiles
	 * @param capabilities
	 * @param clientRegistrationMethods
	 * @param context session context of KMIP session
	 * @param ext message extension of the batch item
	 * @throws KMIPException on any failure of operation
	 * @throws KMIPPendingException
	 */
	public void query(QueryResponsev14 res, boolean operations, boolean objectTypes, boolean serverInfo, boolean applicationNamespaces, boolean extensionList, boolean extensionMap,
			boolean rngParameters, boolean validations, boolean attestationTypes, boolean profiles, boolean capabilities, boolean clientRegistrationMethods, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;

}
