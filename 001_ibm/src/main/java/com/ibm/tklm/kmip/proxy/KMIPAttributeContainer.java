/*
 * Holds the values of KMIP object attributes as nullable fields and converts them to and from
 * KMIPAttribute lists. Callers fill the fields either through the add methods or by passing
 * KMIPAttribute objects to addAttributes. addAttributes matches each attribute by its name string
 * and sends its value to the matching add method. getAttributes walks the fields in a fixed order
 * and wraps each non-null one back into a KMIPAttribute with the same name, while toString renders
 * those fields as labeled text lines. The name strings in getAttributes and addAttributes must
 * stay identical for a round trip to restore every field.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.attributes.UsageLimits;
import com.ibm.tklm.kmip.attributes.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Abstract, so only subclasses are instantiated; they inherit every field and the conversion
 * logic, with a null field meaning the attribute is not set.
 */
public abstract class KMIPAttributeContainer {

	/**
	 * Shared by all instances and used only by addAttributes, to report unknown names and failed
	 * conversions.
	 */
	private static Logger logger = Logger.getLogger(KMIPAttributeContainer.class.getName());

	/**
	 * Wrapper types rather than primitives, so that null can mark an attribute as unset;
	 * getAttributes and toString skip every null field.
	 */
	protected String uniqueIdentifier;
	/**
	 * Enumeration-coded values such as this are kept as the raw integer; getAttributes encodes
	 * them as KMIPDataEnumeration, while lengths and the usage mask are encoded as
	 * KMIPDataInteger.
	 */
	protected Integer objectType;
	protected Integer cryptographicAlgorithm;
	protected Integer cryptographicLength;
	protected Integer certificateType;
	protected X509CertificateIssuer certificateIssuer;
	protected X509CertificateSubject certificateSubject;
	protected String operationPolicy;

	/**
	 * Kept as a raw bit set; toString prints it only in hex through Utilities.intToHex, without
	 * decoding individual bits.
	 */
	protected Integer cryptographicUsageMask;
	/**
	 * Encoded as a KMIPDataInterval, not a plain integer, when turned into an attribute.
	 */
	protected Integer leaseTime;

	/**
	 * Stored as the value object itself, and passed directly as the attribute value by
	 * getAttributes.
	 */
	protected UsageLimits usageLimits;

	/**
	 * Kept as the raw enumeration integer; toString shows it through Utilities.getStateAsString.
	 */
	protected Integer state;

	/**
	 * Every date field is a Long in whatever unit KMIPDataDateTime takes, and toString formats
	 * each one through Utilities.getKMIPDateAsString.
	 */
	protected Long initialDate;
	protected Long originalCreationDate;

	protected Long activationDate;
	protected Long processStartDate;
	protected Long protectStopDate;

	protected Long deactivationDate;
	protected Long destroyDate;
	protected Long compromiseOccurrenceDate;
	protected Long compromiseDate;

	/**
	 * Unlike usageLimits, this object contributes its getKMIPData() result to getAttributes rather
	 * than itself.
	 */
	protected RevocationReason revocationReason;

	protected Long archiveDate;
	protected String contactInformation;
	/**
	 * Mapped to the attribute name "Last Change Date" in both getAttributes and addAttributes.
	 */
	protected Long lastChangedDate;

	protected Integer digitalSignatureAlgorithm;
	protected Integer certificateLength;

	/**
	 * Set either from a ready object or from issuer and serial-number strings that are converted
	 * to bytes.
	 */
	protected X509CertificateIdentifier x509CertificateIdentifier;

	/**
	 * Leaves every field null, so getAttributes returns null until something is added.
	 */
	public KMIPAttributeContainer() {

	}

	/**
	 * Runs addAttributes during construction, so a subclass that overrides an add method receives
	 * the call before its own field initializers have run. A null array or null elements are
	 * ignored, and a bad attribute is logged rather than failing the constructor.
	 */
	public KMIPAttributeContainer(KMIPAttribute... aAttributes) {
		addAttributes(aAttributes);
	}

	/**
	 * Each add method replaces any earlier value instead of accumulating; passing null clears the
	 * attribute, so it drops out of getAttributes and toString.
	 */
	public void addInitialDate(Long aInitialDate) {
		initialDate = aInitialDate;
	}

	public void addOriginalCreationDate(Long aOriginalCreationDate) {
		originalCreationDate = aOriginalCreationDate;
	}

	public void addActivationDate(Long aActivationDate) {
		activationDate = aActivationDate;
	}

	public void addProcessStartDate(Long aProcessStartDate) {
		processStartDate = aProcessStartDate;
	}

	public void addProtectStopDate(Long aProtectStopDate) {
		protectStopDate = aProtectStopDate;
	}

	public void addDeactivationDate(Long aDeactivationDate) {
		deactivationDate = aDeactivationDate;
	}

	public void addDestroyDate(Long aDestroyDate) {
		destroyDate = aDestroyDate;
	}

	public void addCompromiseOccurrenceDate(Long aCompromiseOccurenceDate) {
		compromiseOccurrenceDate = aCompromiseOccurenceDate;
	}

	public void addCompromiseDate(Long aCompromiseDate) {
		compromiseDate = aCompromiseDate;
	}

	public void addRevocationReason(RevocationReason aRevocationReason) {
		revocationReason = aRevocationReason;
	}

	public void addUniqueIdentifier(String aUniqueIdentifier) {
		uniqueIdentifier = aUniqueIdentifier;
	}

	public void addUsageLimits(UsageLimits aUsageLimits) {
		usageLimits = aUsageLimits;
	}

	/**
	 * Builds a fresh UsageLimits from the three parts, replacing any previous limits object.
	 */
	public void addUsageLimits(Long aTotalCount, Long aCurrentCount, Integer aCountType) {
		usageLimits = new UsageLimits(aTotalCount, aCurrentCount, aCountType);
	}

	public void addCryptographicLength(Integer length) {
		cryptographicLength = length;
	}

	public void addCryptographicAlgorithm(Integer algorithm) {
		cryptographicAlgorithm = algorithm;
	}

	public void addCryptographicUsageMask(Integer aUsageMask) {
		cryptographicUsageMask = aUsageMask;

	}

	public void addLeaseTime(Integer aLeaseTime) {
		leaseTime = aLeaseTime;
	}

	public void addObjectType(Integer aObjectType) {
		objectType = aObjectType;
	}

	public void addState(Integer aState) {
		state = aState;
	}

	/**
	 * The X509CertificateIssuer constructor may throw KMIPException; in that case the assignment
	 * never happens and the field keeps its previous value.
	 */
	public void addCertificateIssuer(byte[] aIssuer, byte[][] aSerialNumber) throws KMIPException {
		certificateIssuer = new X509CertificateIssuer(aIssuer, aSerialNumber);
	}

	public void addCertificateIssuer(X509CertificateIssuer aCertificateIssuer) {
		certificateIssuer = aCertificateIssuer;
	}

	/**
	 * Follows the issuer overload: if construction fails, certificateSubject keeps its previous
	 * value.
	 */
	public void addCertificateSubject(byte[] aSubject, byte[][] aSubjectAltName) throws KMIPException {
		certificateSubject = new X509CertificateSubject(aSubject, aSubjectAltName);
	}

	public void addCertificateSubject(X509CertificateSubject aCertificateSubject) {
		certificateSubject = aCertificateSubject;
	}

	public void addCertificateType(Integer aCertificateType) {
		certificateType = aCertificateType;
	}

	public void addContactInformation(String aContactInformation) {
		contactInformation = aContactInformation;
	}

	/**
	 * Sets archiveDate, which appears as "Archive Date" in getAttributes and addAttributes.
	 */
	public void addArchiveDate(Long aOfflineDate) {
		archiveDate = aOfflineDate;
	}

	/**
	 * Stored as plain text and emitted under the attribute name "Operation Policy Name".
	 */
	public void addOperationPolicy(String aOperationPolicy) {
		operationPolicy = aOperationPolicy;
	}

	public void addLastChangedDate(Long aLastChangedDate) {
		lastChangedDate = aLastChangedDate;
	}

	public void addCertificateLength(Integer length) {
		certificateLength = length;
	}

	public void addDigitalSignatureAlgorithm(Integer algorithm) {
		digitalSignatureAlgorithm = algorithm;
	}

	/**
	 * Both strings are converted with String.getBytes(), which uses the platform default charset.
	 * A null argument throws NullPointerException before the identifier is built. A KMIPException
	 * from the constructor leaves the field unchanged.
	 */
	public void addX509CertificateIdentifier(String aIssuer, String aSerialNumber) throws KMIPException {
		x509CertificateIdentifier = new X509CertificateIdentifier(aIssuer.getBytes(), aSerialNumber.getBytes());
	}

	public void addX509CertificateIdentifier(X509CertificateIdentifier x509CertID) {
		x509CertificateIdentifier = x509CertID;
	}

	/**
	 * Builds the list of all attributes that are set; values are tagged 4325387 (0x42000B).
	 *
	 * @return the attributes, or null if none is set
	 * @throws KMIPException
	 */
	public ArrayList<KMIPAttribute> getAttributes() throws KMIPException {

		// Entries in the returned list follow the order of these checks, not the order in which
		// values were added. For example, after addState(1) and then addActivationDate(t), the
		// list holds Activation Date first and State second.
		ArrayList<KMIPAttribute> attributeList = new ArrayList<KMIPAttribute>();

		// Each set date becomes a KMIPDataDateTime under the shared attribute-value tag; every
		// entry built here passes null as the second KMIPAttribute argument.
		if (initialDate != null)
			attributeList.add(new KMIPAttribute("Initial Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, initialDate)));

		if (originalCreationDate != null)
			attributeList.add(new KMIPAttribute("Original Creation Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, originalCreationDate)));

		if (activationDate != null)
			attributeList.add(new KMIPAttribute("Activation Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, activationDate)));

		if (processStartDate != null)
			attributeList.add(new KMIPAttribute("Process Start Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, processStartDate)));

		if (protectStopDate != null)
			attributeList.add(new KMIPAttribute("Protect Stop Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, protectStopDate)));

		if (deactivationDate != null)
			attributeList.add(new KMIPAttribute("Deactivation Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, deactivationDate)));

		if (destroyDate != null)
			attributeList.add(new KMIPAttribute("Destroy Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, destroyDate)));

		if (compromiseOccurrenceDate != null)
			attributeList.add(new KMIPAttribute("Compromise Occurrence Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, compromiseOccurrenceDate)));

		if (compromiseDate != null)
			attributeList.add(new KMIPAttribute("Compromise Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, compromiseDate)));

		if (revocationReason != null)
			attributeList.add(new KMIPAttribute("Revocation Reason", null, revocationReason.getKMIPData()));

		if (uniqueIdentifier != null)
			attributeList.add(new KMIPAttribute("Unique Identifier", null, new KMIPDataTextString(
					KMIP.TAG_ATTRIBUTE_VALUE, uniqueIdentifier)));

		// Usage Limits and the X.509 issuer, subject and identifier are passed as their own
		// objects, so those types must themselves be usable as attribute values.
		if (usageLimits != null)
			attributeList.add(new KMIPAttribute("Usage Limits", null, usageLimits));

		if (cryptographicLength != null)
			attributeList.add(new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(
					KMIP.TAG_ATTRIBUTE_VALUE, cryptographicLength)));

		if (cryptographicAlgorithm != null)
			attributeList.add(new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(
					KMIP.TAG_ATTRIBUTE_VALUE, cryptographicAlgorithm)));

		if (cryptographicUsageMask != null)
			attributeList.add(new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(
					KMIP.TAG_ATTRIBUTE_VALUE, cryptographicUsageMask)));

		// Lease time is the only field encoded as an interval.
		if (leaseTime != null)
			attributeList.add(new KMIPAttribute("Lease Time", null, new KMIPDataInterval(KMIP.TAG_ATTRIBUTE_VALUE,
					leaseTime)));

		if (objectType != null)
			attributeList.add(new KMIPAttribute("Object Type", null, new KMIPDataEnumeration(
					KMIP.TAG_ATTRIBUTE_VALUE, objectType)));

		if (state != null)
			attributeList.add(new KMIPAttribute("State", null, new KMIPDataEnumeration(KMIP.TAG_ATTRIBUTE_VALUE,
					state)));

		if (certificateIssuer != null)
			attributeList.add(new KMIPAttribute("X.509 Certificate Issuer", null, certificateIssuer));

		if (certificateSubject != null)
			attributeList.add(new KMIPAttribute("X.509 Certificate Subject", null, certificateSubject));

		if (certificateType != null)
			attributeList.add(new KMIPAttribute("Certificate Type", null, new KMIPDataEnumeration(
					KMIP.TAG_ATTRIBUTE_VALUE, certificateType)));

		if (contactInformation != null)
			attributeList.add(new KMIPAttribute("Contact Information", null, new KMIPDataTextString(
					KMIP.TAG_ATTRIBUTE_VALUE, contactInformation)));

		if (archiveDate != null)
			attributeList.add(new KMIPAttribute("Archive Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, archiveDate)));

		// The name string here differs from the field name; addAttributes must match "Operation
		// Policy Name" exactly for the value to return to operationPolicy.
		if (operationPolicy != null)
			attributeList.add(new KMIPAttribute("Operation Policy Name", null, new KMIPDataTextString(
					KMIP.TAG_ATTRIBUTE_VALUE, operationPolicy)));

		if (lastChangedDate != null)
			attributeList.add(new KMIPAttribute("Last Change Date", null, new KMIPDataDateTime(
					KMIP.TAG_ATTRIBUTE_VALUE, lastChangedDate)));

		if (certificateLength != null)
			attributeList.add(new KMIPAttribute("Certificate Length", null, new KMIPDataInteger(
					KMIP.TAG_ATTRIBUTE_VALUE, certificateLength)));

		if (digitalSignatureAlgorithm != null)
			attributeList.add(new KMIPAttribute("Digital Signature Algorithm", null, new KMIPDataEnumeration(
					KMIP.TAG_ATTRIBUTE_VALUE, digitalSignatureAlgorithm)));

		if (x509CertificateIdentifier != null)
			attributeList.add(new KMIPAttribute("X.509 Certificate Identifier", null, x509CertificateIdentifier));

		// An empty container yields null rather than an empty list, so callers must check for null
		// before iterating; toString, by contrast, returns an empty string.
		if (attributeList.size() == 0)
			return null;

		return attributeList;
	}

	/**
	 * Getters return the stored reference or boxed value as is, or null when the attribute was
	 * never set or was cleared.
	 */
	public Long getActivationDate() {
		return this.activationDate;
	}

	public Long getInitialDate() {
		return initialDate;
	}

	public Long getOriginalCreationDate() {
		return originalCreationDate;
	}

	public Long getProcessStartDate() {
		return processStartDate;
	}

	public Long getProtectStopDate() {
		return protectStopDate;
	}

	public Long getDeactivationDate() {
		return deactivationDate;
	}

	public Long getDestroyDate() {
		return destroyDate;
	}

	public Long getCompromiseOccurrenceDate() {
		return compromiseOccurrenceDate;
	}

	public Long getCompromiseDate() {
		return compromiseDate;
	}

	public RevocationReason getRevocationReason() {
		return revocationReason;
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public UsageLimits getUsageLimits() {
		return usageLimits;
	}

	public Integer getCryptographicLength() {
		return cryptographicLength;
	}

	public Integer getCryptographicAlgorithm() {
		return cryptographicAlgorithm;
	}

	public Integer getCryptographicUsageMask() {
		return cryptographicUsageMask;
	}

	public Integer getLeaseTime() {
		return leaseTime;
	}

	public Integer getObjectType() {
		return objectType;
	}

	public Integer getState() {
		return state;
	}

	public X509CertificateIssuer getCertificateIssuer() {
		return certificateIssuer;
	}

	public X509CertificateSubject getCertificateSubject() {
		return certificateSubject;
	}

	public Integer getCertificateType() {
		return certificateType;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public Long getArchiveDate() {
		return archiveDate;
	}

	public String getOperationPolicy() {
		return operationPolicy;
	}

	public Long getLastChangedDate() {
		return lastChangedDate;
	}

	public Integer getCertificateLength() {
		return certificateLength;
	}

	public Integer getDigitalSignatureAlgorithm() {
		return digitalSignatureAlgorithm;
	}

	public X509CertificateIdentifier getX509CertificateIdentifier() {
		return x509CertificateIdentifier;
	}

	@Override
	public String toString() {

		// Builds one "label: value" line per set field, each ending in a newline; labels come from
		// KMIPText.getFieldName, keyed by the field-name strings below.
		StringBuilder sb = new StringBuilder();

		// Dates are printed through Utilities.getKMIPDateAsString rather than as the raw Long.
		if (initialDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_INITIAL_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(initialDate));
			sb.append("\n");
		}

		if (originalCreationDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ORIGINAL_CREATION_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(originalCreationDate));
			sb.append("\n");
		}

		if (activationDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ACTIVATION_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(activationDate));
			sb.append("\n");
		}

		if (processStartDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_PROCESS_START_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(processStartDate));
			sb.append("\n");
		}

		if (protectStopDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_PROTECT_STOP_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(protectStopDate));
			sb.append("\n");
		}

		if (deactivationDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_DEACTIVATION_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(deactivationDate));
			sb.append("\n");
		}

		if (destroyDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_DESTROY_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(destroyDate));
			sb.append("\n");

		}

		if (compromiseOccurrenceDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_COMPROMISE_OCCURRENCE_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(compromiseOccurrenceDate));
			sb.append("\n");
		}

		if (compromiseDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_COMPROMISE_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(compromiseDate));
			sb.append("\n");
		}

		if (revocationReason != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_REVOCATION_REASON"));
			sb.append(": ");
			sb.append(revocationReason.toString());
			sb.append("\n");
		}

		if (uniqueIdentifier != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
			sb.append(": ");
			sb.append(uniqueIdentifier);
			sb.append("\n");
		}

		if (usageLimits != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_USAGE_LIMITS"));
			sb.append(": ");
			sb.append(usageLimits.toString());
			sb.append("\n");
		}

		if (cryptographicLength != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_LENGTH"));
			sb.append(": ");
			sb.append(cryptographicLength);
			sb.append("\n");
		}

		if (cryptographicAlgorithm != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_ALGORITHM"));
			sb.append(": ");
			// Algorithm codes are shown twice: as hex from Utilities.intToHex and, in parentheses,
			// as the name Utilities.getCryptoAlgorithm gives for the same code. The digital
			// signature algorithm below uses the same two lookups.
			sb.append(Utilities.intToHex(cryptographicAlgorithm));
			sb.append(" (");
			sb.append(Utilities.getCryptoAlgorithm(cryptographicAlgorithm));
			sb.append(")\n");
		}

		if (cryptographicUsageMask != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_USAGE_MASK"));
			sb.append(": ");
			sb.append(Utilities.intToHex(cryptographicUsageMask));
			sb.append("\n");
		}

		if (objectType != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_OBJECT_TYPE"));
			sb.append(": ");
			// Object type goes through Utilities.getObjectTypeAsString rather than being printed
			// as hex.
			sb.append(Utilities.getObjectTypeAsString(objectType));
			sb.append("\n");

		}

		if (state != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_STATE"));
			sb.append(": ");
			sb.append(Utilities.getStateAsString(state));
			sb.append("\n");
		}

		if (certificateIssuer != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_ISSUER"));
			sb.append(": ");
			// Appending the object uses its own toString; the null check above keeps the literal
			// text "null" out of the output.
			sb.append(certificateIssuer);
			sb.append("\n");
		}

		if (certificateSubject != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_SUBJECT"));
			sb.append(": ");
			sb.append(certificateSubject);
			sb.append("\n");
		}

		if (certificateType != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_TYPE"));
			sb.append(": ");
			// Certificate type, unlike the algorithm fields, is printed as hex only, with no name
			// lookup.
			sb.append(Utilities.intToHex(certificateType));
			sb.append("\n");

		}

		if (contactInformation != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CONTACT_INFORMATION"));
			sb.append(": ");
			sb.append(contactInformation);
			sb.append("\n");
		}

		if (archiveDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ARCHIVE_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(archiveDate));
			sb.append("\n");
		}

		if (operationPolicy != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_OPERATION_POLICY_NAME"));
			sb.append(": ");
			sb.append(operationPolicy);
			sb.append("\n");
		}

		if (lastChangedDate != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_LAST_CHANGED_DATE"));
			sb.append(": ");
			sb.append(Utilities.getKMIPDateAsString(lastChangedDate));
			sb.append("\n");
		}

		if (certificateLength != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_LENGTH"));
			sb.append(": ");
			sb.append(certificateLength);
			sb.append("\n");
		}

		if (digitalSignatureAlgorithm != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_DIGITIAL_SIGNATURE_ALGORITHM"));
			sb.append(": ");
			sb.append(Utilities.intToHex(digitalSignatureAlgorithm));
			sb.append(" (");
			sb.append(Utilities.getCryptoAlgorithm(digitalSignatureAlgorithm));
			sb.append(")\n");
		}

		if (x509CertificateIdentifier != null) {

			sb.append(KMIPText.getFieldName("KMIPText.FIELD_X509_CERTIFICATE_IDENTIFIER"));
			sb.append(": ");
			sb.append(x509CertificateIdentifier);
			sb.append("\n");
		}

		// With no field set, the result is an empty string.
		return sb.toString();
	}

	/**
	 * Applies each attribute by name through the matching add method, so a later attribute with
	 * the same name overwrites an earlier one. Failures are handled per attribute: the loop logs
	 * each one and moves on, so some attributes may be applied while others are lost, and nothing
	 * is thrown to the caller.
	 */
	public void addAttributes(KMIPAttribute... aAttributes) {

		// A null array is treated as nothing to add.
		if (aAttributes != null) {

			for (int i = 0; i < aAttributes.length; i++) {

				KMIPAttribute attribute = aAttributes[i];

				try {
					// Null entries are skipped without a log message.
					if (attribute != null) {

						String aName = attribute.getName();

						// Name matching is exact and case-sensitive through String.equals. The
						// string constant comes first, so a null name falls through to the
						// unknown-name branch instead of throwing.
						if ("Initial Date".equals(aName)) {
							addInitialDate(attribute.getValueDataDateTime().getValue());
						} else if ("Original Creation Date".equals(aName)) {
							addOriginalCreationDate(attribute.getValueDataDateTime().getValue());
						} else if ("Activation Date".equals(aName)) {
							addActivationDate(attribute.getValueDataDateTime().getValue());
						} else if ("Process Start Date".equals(aName)) {
							addProcessStartDate(attribute.getValueDataDateTime().getValue());
						} else if ("Protect Stop Date".equals(aName)) {
							addProtectStopDate(attribute.getValueDataDateTime().getValue());
						} else if ("Deactivation Date".equals(aName)) {
							addDeactivationDate(attribute.getValueDataDateTime().getValue());
						} else if ("Destroy Date".equals(aName)) {
							addDestroyDate(attribute.getValueDataDateTime().getValue());
						} else if ("Compromise Occurrence Date".equals(aName)) {
							addCompromiseOccurrenceDate(attribute.getValueDataDateTime().getValue());
						} else if ("Compromise Date".equals(aName)) {
							addCompromiseDate(attribute.getValueDataDateTime().getValue());
						} else if ("Revocation Reason".equals(aName)) {
							// Object-valued attributes are cast from getValue(); a value of
							// another type throws ClassCastException, which the catch below logs.
							addRevocationReason((RevocationReason) attribute.getValue());
						} else if ("Unique Identifier".equals(aName)) {
							// Text, integer, enumeration, interval and date attributes go through
							// the typed getter that matches how getAttributes encoded them, so the
							// two methods must agree on each attribute's data type.
							addUniqueIdentifier(attribute.getValueDataTextString().getValue());
						} else if ("Usage Limits".equals(aName)) {
							addUsageLimits((UsageLimits) attribute.getValue());
						} else if ("Cryptographic Length".equals(aName)) {
							addCryptographicLength(attribute.getValueDataInteger().getValue());
						} else if ("Cryptographic Algorithm".equals(aName)) {
							addCryptographicAlgorithm(attribute.getValueDataEnumeration().getValue());
						} else if ("Cryptographic Usage Mask".equals(aName)) {
							addCryptographicUsageMask(attribute.getValueDataInteger().getValue());
						} else if ("Lease Time".equals(aName)) {
							addLeaseTime(attribute.getValueDataInterval().getValue());
						} else if ("Object Type".equals(aName)) {
							addObjectType(attribute.getValueDataEnumeration().getValue());
						} else if ("State".equals(aName)) {
							addState(attribute.getValueDataEnumeration().getValue());
						} else if ("X.509 Certificate Issuer".equals(aName)) {
							addCertificateIssuer((X509CertificateIssuer) attribute.getValue());
						} else if ("X.509 Certificate Subject".equals(aName)) {
							addCertificateSubject((X509CertificateSubject) attribute.getValue());
						} else if ("Certificate Type".equals(aName)) {
							addCertificateType(attribute.getValueDataEnumeration().getValue());
						} else if ("Contact Information".equals(aName)) {
							addContactInformation(attribute.getValueDataTextString().getValue());
						} else if ("Archive Date".equals(aName)) {
							addArchiveDate(attribute.getValueDataDateTime().getValue());
						} else if ("Operation Policy Name".equals(aName)) {
							addOperationPolicy(attribute.getValueDataTextString().getValue());
						} else if ("Last Change Date".equals(aName)) {
							addLastChangedDate(attribute.getValueDataDateTime().getValue());
						} else if ("Certificate Length".equals(aName)) {
							addCertificateLength(attribute.getValueDataInteger().getValue());
						} else if ("Digital Signature Algorithm".equals(aName)) {
							addDigitalSignatureAlgorithm(attribute.getValueDataEnumeration().getValue());
						} else if ("X.509 Certificate Identifier".equals(aName)) {
							addX509CertificateIdentifier((X509CertificateIdentifier) attribute.getValue());
						} else {
							// Any name not listed above is logged as an error with the attribute's
							// text and ignored, leaving the container unchanged.
							logger.error(MessageFormat.format(Messages.getString("KMIPAttributeContainer.49"),
									attribute.toString()));
						}
					}

				} catch (Exception e) {
					// Catches any exception from the conversion, so one malformed attribute does
					// not abort the rest of the array; the exception is passed to the logger
					// together with the attribute's text.
					logger.error(
							MessageFormat.format(Messages.getString("KMIPAttributeContainer.50"), attribute.toString()),
							e);
				}
			}
		}
	}
}
