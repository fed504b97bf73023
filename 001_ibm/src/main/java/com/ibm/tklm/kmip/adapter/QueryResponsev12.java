package com.ibm.tklm.kmip.adapter;

import java.util.ArrayList;

/**
 * 
 * <b>KMIPv1.2 Query Response.</b><p>
 *
 * KMIPv1.2 QueryResponse extends  (see {@link com.ibm.tklm.kmip.adapter.QueryResponsev11})
 * with the following optional data:<br>
 *<ul>
 * <li>Attestation Types<br></li>
 * </ul>
 *
 */
public class QueryResponsev12 extends QueryResponsev11 {

	/**
	 * Null unless Query asked for attestation types.
	 */
	private ArrayList <Integer> attestationTypes = null;

	/**
	 * @param aAttestationTypes the attestationTypes to set
	 */
	public void setAttestationTypes(ArrayList <Integer> aAttestationTypes) {
		attestationTypes = aAttestationTypes;
	}

	/**
	 * @return the attestationTypes
	 */
	public ArrayList <Integer> getAttestationTypes() {
		return attestationTypes;
	}

}
