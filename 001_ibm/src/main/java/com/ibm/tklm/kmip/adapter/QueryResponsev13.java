package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.baseobjects.KMIPv13CapabilityInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ProfileInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13RngParameters;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ValidationInformation;

import java.util.ArrayList;

/**
 * 
 * <b>KMIPv1.3 Query Response.</b><p>
 *
 * Adds RNG parameters, validations, profiles, capabilities and
 * client registration methods.
 */
public class QueryResponsev13 extends QueryResponsev12 {

	/**
	 * Each field stays null unless that part of Query was requested and filled in.
	 */
	protected ArrayList <KMIPv13RngParameters> rngParameters = null;
	protected ArrayList <KMIPv13ValidationInformation> validationInformation = null;
	protected ArrayList <KMIPv13ProfileInformation> profileInformation = null;
	/**
	 * Declared with the 1.3 type so that the v14 subclass can store its 1.4 capability object in
	 * the same field.
	 */
	protected KMIPv13CapabilityInformation capabilityInformation = null;
	protected int[] clientRegistrationMethods = null;


	/**
	 * @param aRngParameters the rngParameters to set
	 */
	public void setRngParameters(ArrayList <KMIPv13RngParameters> aRngParameters) {
		rngParameters = aRngParameters;
	}

	/**
	 * @return the rngParameters
	 */
	public ArrayList <KMIPv13RngParameters> getRngParameters() {
		return rngParameters;
	}

	/**
	 * @param aValidationInformation the validationInformation to set
	 */
	public void setValidationInformation(ArrayList <KMIPv13ValidationInformation> aValidationInformation) {
		validationInformation = aValidationInformation;
	}

	/**
	 * @return the validationInformation
	 */
	public ArrayList <KMIPv13ValidationInformation> getValidationInformation() {
		return validationInformation;
	}

	/**
	 * @param aProfileInformation the profileInformation to set
	 */
	public void setProfileInformation(ArrayList <KMIPv13ProfileInformation> aProfileInformation) {
		profileInformation = aProfileInformation;
	}

	/**
	 * @return the profileInformation
	 */
	public ArrayList <KMIPv13ProfileInformation> getProfileInformation() {
		return profileInformation;
	}

	/**
	 * @param aCapabilityInformation the capabilityInformation to set
	 */
	public void setCapabilityInformation(KMIPv13CapabilityInformation aCapabilityInformation) {
		capabilityInformation = aCapabilityInformation;
	}

	/**
	 * @return the capabilityInformation
	 */
	public KMIPv13CapabilityInformation getCapabilityInformation() {
		return capabilityInformation;
	}

	/**
	 * @param aClientRegistrationMethods the clientRegistrationMethods to set
	 */
	public void setClientRegistrationMethods(int[] aClientRegistrationMethods) {
		clientRegistrationMethods = aClientRegistrationMethods;
	}

	/**
	 * @return the clientRegistrationMethods
	 */
	public int[] getClientRegistrationMethods() {
		return clientRegistrationMethods;
	}

}
