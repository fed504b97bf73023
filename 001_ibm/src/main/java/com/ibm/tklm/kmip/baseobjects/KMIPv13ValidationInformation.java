/*
 * Holds a validation information structure made of ten single-valued members and a repeatable
 * profile list, each wrapped as a tagged KMIP data object. An instance is filled either through
 * the no-argument constructor and the setters, or by the parsing constructor, which walks the
 * children of a parsed structure once, in order. Getters unwrap the members to Java values or
 * null. getKMIPDataTypeObject rebuilds the structure with the profile entries placed last, and
 * toString falls back to toOnelineString if formatting throws. No member is required, so
 * checkParsed and checkInput accept any state.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class KMIPv13ValidationInformation implements KMIPProtocolObject
{
	/**
	 * Used for debug notes on null children and for errors when formatted output fails.
	 */
	private static Logger logger = Logger.getLogger(KMIPv13ValidationInformation.class.getName());

	//
	// validation authority type enum
	//
	protected KMIPDataEnumeration validationAuthorityType;
	// validation authority country string
	protected KMIPDataTextString validationAuthorityCountry;
	// validation authority URI string
	protected KMIPDataTextString validationAuthorityUri;
	// validation version major integer
	protected KMIPDataInteger validationVersionMajor;
	// validation version minor integer
	protected KMIPDataInteger validationVersionMinor;
	// validation type enum
	protected KMIPDataEnumeration validationType;
	// validation level integer
	protected KMIPDataInteger validationLevel;
	// validation certificate identifier string
	protected KMIPDataTextString validationCertificateIdentifier;
	// validation certificate URI string
	protected KMIPDataTextString validationCertificateUri;
	// validation vendor URI string
	protected KMIPDataTextString validationVendorUri;
	// validation profile string list
	protected ArrayList<KMIPDataTextString> validationProfiles;

	/**
	 * Leaves every member null; the setters must fill it before it is serialized.
	 */
	public KMIPv13ValidationInformation()
	{
	}

	/**
	 * Null input or a non-structure type throws INVALID_FIELD before anything is read; otherwise
	 * the children are scanned once, in order.
	 */
	public KMIPv13ValidationInformation(ParsingContext context, KMIPDataTypeObject profile) throws KMIPException
	{
		if (profile == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("Profile Information"));
		}

		// type 1 is a structure
		if (profile.getType() != KMIPDataTypeObject.TYPE_STRUCTURE)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					("Profile Information is not of type structure"));

		KMIPDataStruct struct = (KMIPDataStruct) profile;
		ArrayList<KMIPDataTypeObject> items = struct.getValue();

		// A null child list leaves size at 0, so the result has every member null and no error is
		// raised.
		int index = 0, size = 0;
		if (items != null)
			size = items.size();

		while (index < size) {
			KMIPDataTypeObject item = items.get(index++);
			// A null child is logged at debug level and skipped instead of failing the parse.
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = item.getTag();
			switch (tag) {
			case 4325600: // Validation Authority Type
				// A single-valued child is stored only when Utilities.writeValue, given the
				// member's current value and the tag, returns true.
				if (Utilities.writeValue(validationAuthorityType, tag))
					validationAuthorityType = item.getDataEnum(tag);
				break;
			case 4325601: // Validation Authority Country
				if (Utilities.writeValue(validationAuthorityCountry, tag))
					validationAuthorityCountry = item.getDataTextString(tag);
				break;
			case 4325602: // Validation Authority URI
				if (Utilities.writeValue(validationAuthorityUri, tag))
					validationAuthorityUri = item.getDataTextString(tag);
				break;
			case 4325603: // Validation Version Major
				if (Utilities.writeValue(validationVersionMajor, tag))
					validationVersionMajor = item.getDataInteger(tag);
				break;
			case 4325604: // Validation Version Minor
				if (Utilities.writeValue(validationVersionMinor, tag))
					validationVersionMinor = item.getDataInteger(tag);
				break;
			case 4325605: // Validation Type
				if (Utilities.writeValue(validationType, tag))
					validationType = item.getDataEnum(tag);
				break;
			case 4325606: // Validation Level
				if (Utilities.writeValue(validationLevel, tag))
					validationLevel = item.getDataInteger(tag);
				break;
			case 4325607: // Validation Certificate Identifier
				if (Utilities.writeValue(validationCertificateIdentifier, tag))
					validationCertificateIdentifier = item.getDataTextString(tag);
				break;
			case 4325608: // Validation Certificate URI
				if (Utilities.writeValue(validationCertificateUri, tag))
					validationCertificateUri = item.getDataTextString(tag);
				break;
			case 4325609: // Validation Vendor URI
				if (Utilities.writeValue(validationVendorUri, tag))
					validationVendorUri = item.getDataTextString(tag);
				break;
			// Profile children skip the writeValue guard and are appended in arrival order, so
			// every occurrence is kept: three profile children yield a three-entry list. The list
			// is created on the first profile child only.
			case 4325610: // Validation Profile
				if(validationProfiles == null)
					validationProfiles = new ArrayList<KMIPDataTextString>();
				KMIPDataTextString validationProfile = item.getDataTextString(tag);
				validationProfiles.add(validationProfile);
				break;
			// Any tag not listed here goes to handleUnrecognized and is not stored.
			default:
				handleUnrecognized(context, item);
				break;
			}
		}
	}

	/**
	 * Each setter replaces its member with a freshly tagged wrapper, or clears it when given null,
	 * so a setter can also unset a field.
	 */
	public void setValidationAuthorityType(Integer aValidationAuthorityType) {
		if(aValidationAuthorityType == null)
			validationAuthorityType = null;
		else
		    validationAuthorityType = new KMIPDataEnumeration(4325600, aValidationAuthorityType);
	}
	
	/**
	 * Each getter returns null for an unset member instead of throwing.
	 */
	public Integer getValidationAuthorityType() {
		if(validationAuthorityType != null)
			return validationAuthorityType.getValue();
		return null;
	}

	public void setValidationAuthorityCountry(String aValidationAuthorityCountry) {
		if(aValidationAuthorityCountry == null)
			validationAuthorityCountry = null;
		else
		validationAuthorityCountry = new KMIPDataTextString(4325601, aValidationAuthorityCountry);
	}
	
	public String getValidationAuthorityCountry() {
		if(validationAuthorityCountry != null)
			return validationAuthorityCountry.getValue();
		return null;
	}

	public void setValidationAuthorityUri(String aValidationAuthorityUri) {
		if(aValidationAuthorityUri == null)
			validationAuthorityUri = null;
		else
		validationAuthorityUri = new KMIPDataTextString(4325602, aValidationAuthorityUri);
	}
	
	public String getValidationAuthorityUri() {
		if(validationAuthorityUri != null)
			return validationAuthorityUri.getValue();
		return null;
	}

	/**
	 * Major and minor versions are separate integer members, and nothing here checks them against
	 * each other.
	 */
	public void setValidationVersionMajor(Integer aValidationVersionMajor) {
		if(aValidationVersionMajor == null)
			validationVersionMajor = null;
		else
		validationVersionMajor = new KMIPDataInteger(4325603, aValidationVersionMajor);
	}
	
	public Integer getValidationVersionMajor() {
		if(validationVersionMajor != null)
			return validationVersionMajor.getValue();
		return null;
	}

	public void setValidationVersionMinor(Integer aValidationVersionMinor) {
		if(aValidationVersionMinor == null)
			validationVersionMinor = null;
		else
		validationVersionMinor = new KMIPDataInteger(4325604, aValidationVersionMinor);
	}
	
	public Integer getValidationVersionMinor() {
		if(validationVersionMinor != null)
			return validationVersionMinor.getValue();
		return null;
	}

	public void setValidationType(Integer aValidationType) {
		if(aValidationType == null)
			validationType = null;
		else
		validationType = new KMIPDataEnumeration(4325605, aValidationType);
	}
	
	public Integer getValidationType() {
		if(validationType != null)
			return validationType.getValue();
		return null;
	}

	/**
	 * Any integer is accepted, with no range check.
	 */
	public void setValidationLevel(Integer aValidationLevel) {
		if(aValidationLevel == null)
			validationLevel = null;
		else
		validationLevel = new KMIPDataInteger(4325606, aValidationLevel);
	}
	
	public Integer getValidationLevel() {
		if(validationLevel != null)
			return validationLevel.getValue();
		return null;
	}

	public void setValidationCertificateIdentifier(String aValidationCertificateIdentifier) {
		if(aValidationCertificateIdentifier == null)
			validationCertificateIdentifier = null;
		else
		validationCertificateIdentifier = new KMIPDataTextString(4325607, aValidationCertificateIdentifier);
	}
	
	public String getValidationCertificateIdentifier() {
		if(validationCertificateIdentifier != null)
			return validationCertificateIdentifier.getValue();
		return null;
	}

	public void setValidationCertificateUri(String aValidationCertificateUri) {
		if(aValidationCertificateUri == null)
			validationCertificateUri = null;
		else
		validationCertificateUri = new KMIPDataTextString(4325608, aValidationCertificateUri);
	}
	
	public String getValidationCertificateUri() {
		if(validationCertificateUri != null)
			return validationCertificateUri.getValue();
		return null;
	}

	public void setValidationVendorUri(String aValidationVendorUri) {
		if(aValidationVendorUri == null)
			validationVendorUri = null;
		else
		validationVendorUri = new KMIPDataTextString(4325609, aValidationVendorUri);
	}
	
	public String getValidationVendorUri() {
		if(validationVendorUri != null)
			return validationVendorUri.getValue();
		return null;
	}

	/**
	 * An empty list is stored as null, the same as passing null, so getValidationProfiles later
	 * returns null and not an empty list. Otherwise each string is wrapped with the profile tag in
	 * list order, and the caller's list is not kept.
	 */
	public void setValidationProfiles(ArrayList<String> aValidationProfiles) {
		if(aValidationProfiles == null || aValidationProfiles.size() == 0)
			validationProfiles = null;
		else {
			validationProfiles = new ArrayList<KMIPDataTextString>();
			for (int i=0; i<aValidationProfiles.size(); i++)
				validationProfiles.add(new KMIPDataTextString(4325610,aValidationProfiles.get(i)));
		}
	}
	
	/**
	 * Builds a new list of unwrapped strings on each call, so changes to the returned list do not
	 * reach this object; it returns null, not an empty list, when there are no profiles.
	 */
	public ArrayList<String> getValidationProfiles() {
		if(validationProfiles != null && validationProfiles.size() > 0) {
			ArrayList<String> profiles = new ArrayList<String>();
			for (int i=0; i<validationProfiles.size(); i++)
				profiles.add(validationProfiles.get(i).getValue());
			return profiles;
		}
		return null;
	}

	/**
	 * Builds a new structure on each call and passes the ten single members to add in a fixed
	 * order, including unset ones as null, then each profile entry.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject()
	{
		// Validation Information structure
		KMIPDataStruct s = new KMIPDataStruct(4325599);
		s.add(validationAuthorityType);
		s.add(validationAuthorityCountry);
		s.add(validationAuthorityUri);
		s.add(validationVersionMajor);
		s.add(validationVersionMinor);
		s.add(validationType);
		s.add(validationLevel);
		s.add(validationCertificateIdentifier);
		s.add(validationCertificateUri);
		s.add(validationVendorUri);
		// Only non-empty profile lists are added, and their entries keep list order.
		if(validationProfiles != null && validationProfiles.size() > 0)
		{
			for (int i=0; i<validationProfiles.size(); i++)
				s.add(validationProfiles.get(i));
		}
		return s;
	}

	/**
	 * Reads the fields directly without calling getKMIPDataTypeObject, which is why toString(int)
	 * can use it as its fallback.
	 */
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPv13ValidationInformation");

		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325600, validationAuthorityType));
		sb.append(Utilities.getVariableValueAsString(4325601, validationAuthorityCountry));
		sb.append(Utilities.getVariableValueAsString(4325602, validationAuthorityUri));
		sb.append(Utilities.getVariableValueAsString(4325603, validationVersionMajor));
		sb.append(Utilities.getVariableValueAsString(4325604, validationVersionMinor));
		sb.append(Utilities.getVariableValueAsString(4325605, validationType));
		sb.append(Utilities.getVariableValueAsString(4325606, validationLevel));
		sb.append(Utilities.getVariableValueAsString(4325607, validationCertificateIdentifier));
		sb.append(Utilities.getVariableValueAsString(4325608, validationCertificateUri));
		sb.append(Utilities.getVariableValueAsString(4325609, validationVendorUri));
		// Each profile entry is printed under the same tag, one after another, in list order.
		if(validationProfiles != null && validationProfiles.size() > 0)
		{
			for (int i=0; i<validationProfiles.size(); i++)
				sb.append(Utilities.getVariableValueAsString(4325610, validationProfiles.get(i)));
		}
		sb.append(" } ");

		return sb.toString();
	}

	public String toString()
	{
		return toString(0);
	}

	public String toString(int level)
	{
		// Any exception from building or formatting the structure is logged, and the one-line form
		// is returned instead, so formatting failures do not reach the caller.
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv13ValidationInformation.toString()", e);
			return toOnelineString();
		}
	}

	/**
	 * Because this never throws, checkInput below never throws either.
	 */
	@Override
	public void checkParsed() throws KMIPException
	{
		// No required field
	}

	/**
	 * Supplies the label that is passed along when an unknown child of this structure is reported.
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown) throws KMIPException
	{
		handleUnrecognized(context, unknown, "Capability Information");
	}

	@Override
	public void checkInput() throws IllegalArgumentException
	{
		// Turns a KMIPException into an IllegalArgumentException that keeps only its message.
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object)
			throws KMIPException
	{
		// KMIPConfig.ignoreUnknownFields receives the context, the item and the label and decides
		// what happens to the unknown child.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);

	}
}
