/*
 * Turns an array of KMIP attributes into plain typed fields and parallel arrays for the adapter
 * layer. Both constructors hand their input to setAttributes, which walks the array once.
 * Single-valued attributes go straight into fields. Attributes that may occur several times are
 * gathered in local lists and copied into index-aligned arrays at the end. After construction,
 * setAlgorithm and setLength reconcile values taken from a key block with those already read, and
 * the getters expose the results. The value -1 marks an absent integer throughout, and isNull
 * tests for it.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.AlternativeName;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.CertificateIssuer;
import com.ibm.tklm.kmip.attributes.CertificateSubject;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.Digest;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.attributes.Primitive;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.attributes.UsageLimits;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AttributeContainer {
	/**
	 * Sentinel for an absent integer. It is stored in the int arrays wherever an optional Integer
	 * part of a multi-occurrence attribute was null, and isNull treats an Integer holding this
	 * value as null.
	 */
	public static final Integer	INT_NULL		= -1;
	public static final String	ATTRIBUTE_OWNER	= "y-Owner";

	private static Logger		logger			= Logger.getLogger(AttributeContainer.class.getName());

	/**
	 * The array passed to setAttributes, kept as the same reference without copying, so later
	 * changes to that array show through getOriginalAttributes.
	 */
	private KMIPAttribute[]		originalAttributes		= null;

	private String				algorithm				= null;
	private String				alias					= null;
	private String				description				= null;
	private String				contactInfo				= null;
	private String				uuid					= null;
	private String				certIssuer				= null;
	private String				certSerial				= null;
	private String				certSubjectDN			= null;
	private String				certIssuerDN			= null;
	private String				opPolicyName			= null;
	private String				revocationMessage		= null;
	private String				owner					= null;

	private Date				activation				= null;
	private Date				processStart			= null;
	private Date				protectStop				= null;
	private Date				deactivation			= null;
	private Date				destruction				= null;
	private Date				compromise				= null;
	private Date				compromiseOccurrence	= null;
	private Date				archive					= null;
	private Date				initial					= null;
	private Date				lastChange				= null;
	private Date				originalCreationDate	= null;

	/**
	 * Second-occurrence slots. When a date attribute appears more than once, the first value fills
	 * the plain field and each later one overwrites the matching field ending in 2, so with three
	 * occurrences the third replaces the second.
	 */
	private Date				activation2				= null;
	private Date				processStart2			= null;
	private Date				protectStop2			= null;
	private Date				deactivation2			= null;
	private Date				destruction2			= null;
	private Date				compromise2				= null;
	private Date				compromiseOccurrence2	= null;
	private Date				archive2				= null;
	private Date				initial2				= null;
	private Date				lastChange2				= null;
	private Date				originalCreationDate2	= null;

	/**
	 * A value of -1 means not supplied. setLength relies on this, since isNull sees the autoboxed
	 * -1 as null.
	 */
	private int					length					= -1;
	private int					certType				= -1;
	private int					digestAlgorithm			= -1;
	/**
	 * Stays 0 unless a Revocation Reason with a non-null reason code is read.
	 */
	private int					revocationReasonCode;

	private StateType			state;
	private UsageSet			usage;

	private ObjectType.ObjectTypes	objectType				= null;

	private char[]				password;

	private LinkType[]			linkType;

	/**
	 * Each type array is index-aligned with its value array: nameType[i] belongs to name[i],
	 * altNameType[i] to altName[i], and linkTypeInt[i] to link[i].
	 */
	private int[]				nameType;
	private int[]				altNameType;
	/**
	 * The four cryptoParam arrays always have equal length, and index i across all four describes
	 * one Cryptographic Parameters attribute.
	 */
	private int[]				cryptoParamBlockCipherMode;
	private int[]				linkTypeInt;
	private int[]				cryptoParamPaddingMethod;
	private int[]				cryptoParamHashingAlgorithm;
	private int[]				cryptoParamKeyRoleType;

	private String[]			templates;
	private String[]			name;
	private String[]			altName;
	private String[]			objectGroup;
	private String[]			appName;
	private String[]			appID;
	private String[]			x500name;
	private String[]			customName;
	private String[]			customValue;
	private String[]			link;
	private String[]			certSubjectAltNames;
	private String[]			certIssuerAltNames;

	/**
	 * Sorted set of every non-null attribute name seen, so duplicates collapse to one entry. It
	 * stays null when the input array is null or empty.
	 */
	private TreeSet<String>		names;

	/**
	 * Usage Limits totals and counts, split by unit. Only the pair whose unit matched is filled;
	 * the others stay null.
	 */
	private BigInteger		totalBytes		= null;
	private BigInteger		totalObjects	= null;
	private BigInteger		byteCount		= null;
	private BigInteger		objectCount		= null;

	private byte[]			digestValue;

	/**
	 * "Y" or "N" from a Fresh attribute, null if none was read, or whatever setFresh stored.
	 */
	private String			fresh;


	/**
	 * Builds from a stored object. The values of its attribute map are converted to KMIP
	 * attributes for protocol version 1.3, then parsed with the service-wide custom attribute
	 * prefix. Any KMIPException from either step propagates.
	 */
	public AttributeContainer(KMIPObject kmipObject) throws KMIPException {

		KMIPAttribute[] converted = AttributeUtilities.convertToKMIPAttributes(kmipObject.getAttributeMap()
				.values().toArray(new Attribute[0]), false, new KMIPProtocolVersion(1, 3));

		this.setAttributes(converted, KMIPService.customAttributeTTLVPrefix);
	}


	/**
	 * Builds directly from already decoded attributes. customAttributeTTLVPrefix is prepended to
	 * custom values that are not text strings.
	 */
	public AttributeContainer(KMIPAttribute[] attributes, String customAttributeTTLVPrefix) throws KMIPException {

		this.setAttributes(attributes, customAttributeTTLVPrefix);
	}


	/**
	 * Single pass over the attributes that dispatches on exact, case-sensitive attribute names.
	 * Null array entries and entries with a null name are skipped. Any unsupported standard name
	 * throws KMIPException, which aborts construction. Multi-occurrence attributes are collected
	 * in the local lists below; each list is created lazily on first use, so the matching field
	 * stays null when the attribute never appears.
	 */
	private void setAttributes(KMIPAttribute[] attributes, String customAttributeTTLVPrefix)
			throws KMIPException {

		this.originalAttributes = attributes;

		ArrayList<String> appNameList = null;
		ArrayList<String> appIDList = null;
		ArrayList<String> nameList = null;
		ArrayList<String> altNameList = null;
		ArrayList<String> objectGroupArray = null;
		ArrayList<String> customNameList = null;
		ArrayList<String> customValueList = null;
		ArrayList<String> linkList = null;
		ArrayList<Integer> nameTypeList = null;
		ArrayList<Integer> altNameTypeList = null;
		ArrayList<Integer> linkTypeList = null;
		ArrayList<Integer> cpBlockCipherMode = null;
		ArrayList<Integer> cpPaddingMethod = null;
		ArrayList<Integer> cpHashingAlgorithm = null;
		ArrayList<Integer> cpRoleType = null;

		// A null or empty array leaves every field at its default and names null.
		if (attributes != null && attributes.length > 0) {
			this.names = new TreeSet<String>();

			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i] != null) {
					String aName = attributes[i].getName();

					if (aName != null) {
						names.add(aName);

						// Null values are let through only for names starting with "x-" or "y-".
						// Any other attribute with a null value is rejected here, with its index
						// in the message, before the branches below try to read the value.
						if (attributes[i].getValue() == null) {
							if (aName.startsWith("x-") || aName.startsWith("y-")) {
								logger.debug("Allowing null attribute value for custom attributes");
							} else {
								throw new KMIPException(KMIP.REASON_INVALID_FIELD,
										"Null attribute value not supported for attribute '" + aName + "' " +
										"(Index: " + attributes[i].getIndex() + ")");
							}
						}

						if ("Unique Identifier".equals(aName)) {
							this.uuid = attributes[i].getValueDataTextString().getValue();
						} else if ("Name".equals(aName)) { // Multiple occurrence allowed
							Name atr = (Name)attributes[i].getValue();
							String tName = atr.getName();
							Integer tNameType = atr.getNameType();

							if (tName == null && tNameType == null) {
								logger.debug("Name and Name Type are both null, ignoring");
							} else {
						
								if (nameList == null) {
									nameList = new ArrayList<String>();
								}
	
								nameList.add(tName);
	
								if (tNameType == null) {
									tNameType = AttributeContainer.INT_NULL;
								}
	
								if (nameTypeList == null) {
									nameTypeList = new ArrayList<Integer>();
								}
	
								nameTypeList.add(tNameType);
							}
						} else if ("Object Type".equals(aName)) {
							// A single-valued attribute: a later occurrence overwrites an earlier
							// one, as with the other plain fields below.
							this.objectType = AdapterUtilities.getTKLMObjectType(attributes[i].getValueDataEnumeration()
									.getValue());
						} else if ("Cryptographic Algorithm".equals(aName)) {
							this.algorithm = AdapterUtilities.getCryptographicAlgorithm(attributes[i]
									.getValueDataEnumeration().getValue());
						} else if ("Cryptographic Length".equals(aName)) {
							this.length = attributes[i].getValueDataInteger().getValue();
						} else if ("Cryptographic Parameters".equals(aName)) { // Multiple occurrence allowed
							// Each missing component becomes INT_NULL. If all four are missing,
							// the attribute is logged and dropped. Example: only a block cipher
							// mode set gives the column [mode, -1, -1, -1].
							CryptographicParameters cp = (CryptographicParameters)attributes[i].getValue();
	
							boolean allNull = true;
	
							Integer cpB = cp.getBlockCipherMode();
	
							if (cpB == null) {
								cpB = AttributeContainer.INT_NULL;
							} else {
								allNull = false;
							}
	
							Integer cpP = cp.getPaddingMethod();
	
							if (cpP == null) {
								cpP = AttributeContainer.INT_NULL;
							} else {
								allNull = false;
							}
	
							Integer cpH = cp.getHashingAlgorithm();
	
							if (cpH == null) {
								cpH = AttributeContainer.INT_NULL;
							} else {
								allNull = false;
							}
	
							Integer cpR = cp.getKeyRoleType();
	
							if (cpR == null) {
								cpR = AttributeContainer.INT_NULL;
							} else {
								allNull = false;
							}
	
							if (allNull) {
								logger.error("No fields were defined in attribute " + aName + ", ignoring");
							} else {
								// All four lists are created together and appended together, which
								// keeps them the same length for the array copy at the end.
								if (cpBlockCipherMode == null) {
									cpBlockCipherMode = new ArrayList<Integer>();
									cpPaddingMethod = new ArrayList<Integer>();
									cpHashingAlgorithm = new ArrayList<Integer>();
									cpRoleType = new ArrayList<Integer>();
								}
	
								cpBlockCipherMode.add(cpB);
								cpPaddingMethod.add(cpP);
								cpHashingAlgorithm.add(cpH);
								cpRoleType.add(cpR);
							}
						} else if ("Certificate Type".equals(aName)) {
							this.certType = attributes[i].getValueDataEnumeration().getValue();
						} else if ("Certificate Identifier".equals(aName)) {
							CertificateIdentifier iss = (CertificateIdentifier)attributes[i].getValue();
							this.certIssuer = iss.getIssuer();
							this.certSerial = iss.getSerialNumber();
						} else if ("Certificate Subject".equals(aName)) {
							CertificateSubject subj = (CertificateSubject)attributes[i].getValue();
							this.certSubjectDN = subj.getCertificateSubjectDistinguishedName();
							this.certSubjectAltNames = subj.getCertificateSubjectAlternativeNames();
						} else if ("Certificate Issuer".equals(aName)) {
							CertificateIssuer issuer = (CertificateIssuer)attributes[i].getValue();
							this.certIssuerDN = issuer.getCertificateIssuerDistinguishedName();
							this.certIssuerAltNames = issuer.getCertificateIssuerAlternativeNames();
						} else if ("Digest".equals(aName)) {
							Digest dig = (Digest)attributes[i].getValue();
							// The digest algorithm keeps -1 when the digest has no hashing
							// algorithm, but the digest value is always replaced, even with null.
							if (dig.getHashingAlgorithm() != null) {
								this.digestAlgorithm = dig.getHashingAlgorithm();
							}
							this.digestValue = dig.getDigestValue();
						} else if ("Operation Policy Name".equals(aName)) {
							this.opPolicyName = attributes[i].getValueDataTextString().getValue();
						} else if ("Cryptographic Usage Mask".equals(aName)) {
							// The mask may arrive as an Integer or an Enumeration primitive. Any
							// other shape leaves usageInt null and is rejected below.
							KMIPAttributeValue attributeValue = attributes[i].getValue();
							Integer usageInt = null;

							if (attributeValue instanceof Primitive) {
								KMIPDataTypeObject primitiveValue = ((Primitive)attributeValue).getKMIPData();

								if (primitiveValue instanceof KMIPDataInteger) {
									usageInt = ((KMIPDataInteger)primitiveValue).getValue();
								} else if (primitiveValue instanceof KMIPDataEnumeration) {
									usageInt = ((KMIPDataEnumeration)primitiveValue).getValue();
								}
							}

							if (usageInt == null) {
								throw new KMIPException(KMIP.REASON_INVALID_FIELD,
										"Attribute Value (for attribute 'Cryptographic Usage Mask') not of " +
											"type Integer (0x02) (or Enumeration (0x03))");
							}

							// The integer mask is turned into its string form and then parsed into
							// a UsageSet.
							this.usage = AdapterUtilities.getUsagefromString(AdapterUtilities.getUsage(usageInt));
						} else if ("Lease Time".equals(aName)) {

							logger.error(MessageFormat.format("Attribute not supported: {0}", attributes[i].toString()));
						} else if ("Usage Limits".equals(aName)) {
							// A null unit skips the whole attribute without logging, while an
							// unrecognized unit is logged. Values are converted through their
							// decimal string into BigInteger. Example: unit byte with total 1000
							// and count 10 sets totalBytes to 1000 and byteCount to 10.
							UsageLimits usageLimits = (UsageLimits)attributes[i].getValue();
							Integer unit = usageLimits.getUnit();
							if (unit != null)
							switch (unit) {
							case KMIP.USAGE_LIMITS_UNIT_BYTE:
								if (usageLimits.getTotal() != null) {
									totalBytes = new BigInteger(""+usageLimits.getTotal());
								}
								if (usageLimits.getCount() != null) {
									byteCount = new BigInteger(""+usageLimits.getCount());
								}
								break;
							case KMIP.USAGE_LIMITS_UNIT_OBJECT:
								if (usageLimits.getTotal() != null) {
									totalObjects = new BigInteger(""+usageLimits.getTotal());
								}
								if (usageLimits.getCount() != null) {
									objectCount = new BigInteger(""+usageLimits.getCount());
								}
								break;
							default:
								logger.error("Unrecognized Usage Limits Unit type: " + Utilities.intToHex(unit));
								break;
							}
						} else if ("State".equals(aName)) {
							this.state = AdapterUtilities.getLObjectState(attributes[i].getValueDataEnumeration()
									.getValue());
						} else if ("Initial Date".equals(aName)) {
							// Each date attribute goes through getKLMDate, which rejects years
							// above 9999. The first occurrence fills the plain field and later
							// ones fill the second slot.
							if (this.initial == null){
								this.initial = getKLMDate(attributes[i].getValue());
							}else{
								this.initial2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Activation Date".equals(aName)) {
							if(this.activation == null){
								this.activation = getKLMDate(attributes[i].getValue());
							}else{
								this.activation2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Original Creation Date".equals(aName)) {
							if (this.originalCreationDate == null){
								this.originalCreationDate = getKLMDate(attributes[i].getValue());
							}else{
								this.originalCreationDate2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Process Start Date".equals(aName)) {
							if(this.processStart == null){
								this.processStart = getKLMDate(attributes[i].getValue());
							}else{
								this.processStart2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Protect Stop Date".equals(aName)) {
							if(this.protectStop == null){
								this.protectStop = getKLMDate(attributes[i].getValue());
							}else{
								this.protectStop2 = getKLMDate(attributes[i].getValue());	
							}
						} else if ("Deactivation Date".equals(aName)) {
							if(this.deactivation == null){
								this.deactivation = getKLMDate(attributes[i].getValue());
							}else{
								this.deactivation2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Destroy Date".equals(aName)) {
							if(this.destruction == null){
								this.destruction = getKLMDate(attributes[i].getValue());
							}else{
								this.destruction2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Compromise Date".equals(aName)) {
							if(this.compromise == null){
								this.compromise = getKLMDate(attributes[i].getValue());
							}else{
								this.compromise2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Compromise Occurrence Date".equals(aName)) {
							// Unlike the other dates, this one is read directly from the date-time
							// value and does not pass through the getKLMDate year check.
							if( this.compromiseOccurrence == null){
								this.compromiseOccurrence = attributes[i].getValueDataDateTime().getDate();
							}else{
								this.compromiseOccurrence2 = attributes[i].getValueDataDateTime().getDate();
							}
						} else if ("Revocation Reason".equals(aName)) {
							// The message is always overwritten, but the reason code only changes
							// when present. Otherwise it keeps its previous value, or 0.
							RevocationReason atr = (RevocationReason)attributes[i].getValue();
							this.revocationMessage = atr.getMessage();
							if (atr.getReasonCode() != null)
								this.revocationReasonCode = atr.getReasonCode();
						} else if("Archive Date".equals(aName)) {
							if(this.archive == null){
								this.archive = getKLMDate(attributes[i].getValue());
							}else{
								this.archive2 = getKLMDate(attributes[i].getValue());
							}
						} else if ("Object Group".equals(aName)) { // Multiple occurrence allowed
							// Every occurrence is kept in input order, duplicates included.
							String groupName = attributes[i].getValueDataTextString().getValue();

							if (objectGroupArray == null) {
								objectGroupArray = new ArrayList<String>();
							}

							objectGroupArray.add(groupName);
						} else if ("Link".equals(aName)) { // Multiple occurrence allowed
							Link atr = (Link)attributes[i].getValue();
							String tLink = atr.getLinkedObjectIdentifier();
							Integer tLinkType = atr.getLinkType();

							// Handled like Name: both parts null means skip; otherwise the
							// identifier is added even if null, and a null type becomes INT_NULL,
							// keeping linkList and linkTypeList aligned.
							if (tLink == null && tLinkType == null) {
								logger.debug("Link and Link Type are both null, ignoring attribute");
							} else {
						
								if (linkList == null) {
									linkList = new ArrayList<String>();
								}
	
								linkList.add(tLink);
	
								if (tLinkType == null) {
									tLinkType = AttributeContainer.INT_NULL;
								}
	
								if (linkTypeList == null) {
									linkTypeList = new ArrayList<Integer>();
								}
	
								linkTypeList.add(tLinkType);
							}
						} else if ("Application Specific Information".equals(aName)) { // Multiple occurrence allowed
							ApplicationSpecificID atr = (ApplicationSpecificID)attributes[i].getValue();
							String tAppName = atr.getApplicationNamespace();
							String tAppID = atr.getApplicationData();

							// Namespace and data are appended as a pair, either of them possibly
							// null, so appName[i] and appID[i] stay aligned.
							if (tAppName == null && tAppID == null) {
								logger.debug("App Specific ID Name and Value both null, ignoring attribute");
							} else {
						
								if (appNameList == null) {
									appNameList = new ArrayList<String>();
								}
	
								appNameList.add(tAppName);
	
								if (appIDList == null) {
									appIDList = new ArrayList<String>();
								}
	
								appIDList.add(tAppID);
							}
						} else if ("Contact Information".equals(aName)) {
							this.contactInfo = attributes[i].getValueDataTextString().getValue();
						} else {
							// Reached only for names not matched above. Any name starting with
							// "x-" or "y-" is kept as a name/value pair, and its value may be
							// null.
							if (aName.startsWith("x-") || aName.startsWith("y-")) {
								// Custom attributes are kept as name/value pairs
								String value = null;
								KMIPAttributeValue attributeValue = ((Primitive)attributes[i].getValue());

								if (attributeValue != null) {
									KMIPDataTypeObject attributeValueObject = attributeValue.getKMIPData();

									if (attributeValueObject != null) {
										// Type 7 is a text string
										if (attributeValueObject.getType() == KMIPDataTypeObject.TYPE_TEXT_STRING) {
											value = ((KMIPDataTextString)attributeValueObject).getValue();
										} else {
											// Assume it's an integer or TTLV or other type,
											// don't know how to decode it at this point, so save
											// the encoded value
											value = customAttributeTTLVPrefix + AdapterUtilities.getAttributeValueAsTTLVString(attributeValueObject);
										}
									}
								}

								if (customNameList == null) {
									customNameList = new ArrayList<String>();
									customValueList = new ArrayList<String>();
								}

								customNameList.add(aName);
								customValueList.add(value);
							} else if ("Last Change Date".equals(aName)) {
								if(this.lastChange == null){
									this.lastChange = getKLMDate(attributes[i].getValue());
								}else{
									this.lastChange2 = getKLMDate(attributes[i].getValue());
								}
							} else if ("Fresh".equals(aName)) {
								// A boolean is stored as "Y" or "N".
								boolean freshBool = attributes[i].getValueDataBoolean().getValue();
								if (freshBool){
									this.fresh = "Y";
								}else{
									this.fresh = "N";	
								}
							} else if (AttributeContainer.ATTRIBUTE_OWNER.equals(aName)){
								this.owner = attributes[i].getValueDataTextString().getValue();
							} else if ("Alternative Name".equals(aName)) { // Multiple occurrence allowed
								AlternativeName atr = (AlternativeName)attributes[i].getValue();
								String tName = atr.getAlternativeName();
								Integer tNameType = atr.getAlternativeNameType();

								// Same pairing rule as Name: both null means skip; a null type
								// becomes INT_NULL.
								if (tName == null && tNameType == null) {
									logger.debug("Alternative Name and Alternative Name Type are both null, ignoring");
								} else {
							
									if (altNameList == null) {
										altNameList = new ArrayList<String>();
									}
		
									altNameList.add(tName);
		
									if (tNameType == null) {
										tNameType = AttributeContainer.INT_NULL;
									}
		
									if (altNameTypeList == null) {
										altNameTypeList = new ArrayList<Integer>();
									}
		
									altNameTypeList.add(tNameType);
								}
							} else if ("Key Value Present".equals(aName) ||
								"Key Value Location".equals(aName)) {
								// ignoring
							} else {
								// Any other standard name ends parsing with an invalid-field error
								// naming the attribute.
								throw new KMIPException(
										KMIP.REASON_INVALID_FIELD,
										MessageFormat.format("Attribute not supported: {0}", aName));
							}
						}
					}
				}
			}
		}

		// The collected lists are copied into arrays. Attributes that never occurred leave their
		// array null rather than empty.
		if (objectGroupArray != null) {
			Object[] objects = objectGroupArray.toArray();
			this.objectGroup = new String[objects.length];
			for (int i = 0; i < objects.length; i++) {
				this.objectGroup[i] = (String)objects[i];
			}
		}

		if (appNameList != null) {
			this.appName = new String[appNameList.size()];
			for (int i = 0; i < this.appName.length; i++) {
				this.appName[i] = appNameList.get(i);
			}
		}

		if (appIDList != null) {
			this.appID = new String[appIDList.size()];
			for (int i = 0; i < this.appID.length; i++) {
				this.appID[i] = appIDList.get(i);
			}
		}

		if (nameList != null) {
			this.name = new String[nameList.size()];
			for (int i = 0; i < this.name.length; i++) {
				this.name[i] = nameList.get(i);
			}
			// alias is the first Name in input order. It can be null when that Name carried only a
			// type.
			this.alias = this.name[0];
		}

		if (nameTypeList != null) {
			this.nameType = new int[nameTypeList.size()];
			for(int i=0; i<this.nameType.length; i++)
				this.nameType[i] = nameTypeList.get(i);
		}

		if (altNameList != null) {
			this.altName = new String[altNameList.size()];
			for (int i = 0; i < this.altName.length; i++) {
				this.altName[i] = altNameList.get(i);
			}
		}

		if (altNameTypeList != null) {
			this.altNameType = new int[altNameTypeList.size()];
			for(int i=0; i<this.altNameType.length; i++)
				this.altNameType[i] = altNameTypeList.get(i);
		}

		if (linkList != null) {
			this.link = new String[linkList.size()];
			for (int i = 0; i < this.link.length; i++) {
				this.link[i] = linkList.get(i);
			}
		}

		// Each link type is kept twice: mapped to the LinkType enum and as its raw integer, which
		// getLinkTypeString reads.
		if (linkTypeList != null) {
			this.linkType = new LinkType[linkTypeList.size()];
			this.linkTypeInt = new int[linkTypeList.size()];
			for(int i=0;i<this.linkType.length;i++){
				this.linkType[i] = AdapterUtilities.getLinkType(linkTypeList.get(i));
				this.linkTypeInt[i] = linkTypeList.get(i);
			}
		}

		// All four arrays are sized from cpBlockCipherMode, which is sound because the four lists
		// were always appended together.
		if (cpBlockCipherMode != null) {
			this.cryptoParamBlockCipherMode = new int[cpBlockCipherMode.size()];
			this.cryptoParamPaddingMethod = new int[cpBlockCipherMode.size()];
			this.cryptoParamHashingAlgorithm = new int[cpBlockCipherMode.size()];
			this.cryptoParamKeyRoleType = new int[cpBlockCipherMode.size()];

			for(int i=0; i<this.cryptoParamBlockCipherMode.length; i++) {
				this.cryptoParamBlockCipherMode[i] = cpBlockCipherMode.get(i);
				this.cryptoParamPaddingMethod[i] = cpPaddingMethod.get(i);
				this.cryptoParamHashingAlgorithm[i] = cpHashingAlgorithm.get(i);
				this.cryptoParamKeyRoleType[i] = cpRoleType.get(i);
			}
		}

		// customValue[i] is the value of customName[i]. Both lists are created and filled
		// together.
		if (customNameList != null) {
			this.customName = new String[customNameList.size()];
			this.customValue = new String[this.customName.length];
			for (int i = 0; i < this.customName.length; i++) {
				this.customName[i] = customNameList.get(i);
				this.customValue[i] = customValueList.get(i);
			}
		}
	}



	/**
	 * Unwraps a primitive date-time value and checks its year using the default Calendar time
	 * zone. Years above 9999 are rejected; the Date itself is returned unchanged. Example: a date
	 * in year 10000 throws, while one in year 2500 passes. A value that is not a primitive
	 * date-time fails on the casts.
	 */
	protected Date getKLMDate(KMIPAttributeValue val) throws KMIPException{
		Date date = ((KMIPDataDateTime)((Primitive)val).getKMIPData()).getDate();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		if (year > 9999) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Date out of supported range: "+date);
		}
		return date;
	}


	/**
	 * Reconciles an algorithm code coming from a key block or key value with one already read from
	 * attributes. Null or -1 is ignored. If no algorithm is set yet, the mapped name is adopted.
	 * If one is set, the mapped names must be equal or a KMIPException is thrown.
	 */
	public void setAlgorithm(Integer aAlgorithm) throws KMIPException {
		if (!this.isNull(aAlgorithm)) {
			String aas = AdapterUtilities.getCryptographicAlgorithm(aAlgorithm);
			if (this.algorithm == null) {
				this.algorithm = aas;
			} else if (! this.algorithm.equals(aas)) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						"Mismatch between Cryptographic Algorithm set in Key Block/Key Value/separate Attribute");
			}
		}
	}


	/**
	 * Same reconciliation for the length. this.length is autoboxed for isNull, so the initial -1
	 * counts as unset. The != comparison unboxes aLength and compares numbers: an attribute value
	 * of 256 with aLength 128 throws, while aLength -1 or null changes nothing.
	 */
	public void setLength(Integer aLength) throws KMIPException {
		if (! this.isNull(aLength)) {
			if (this.isNull(this.length)) {
				this.length = aLength;
			} else if (this.length != aLength) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						"Mismatch between Cryptographic Length set in Key Block/Key Value/separate Attribute");
			}
		}
	}


	/**
	 * Replaces any value read from a Unique Identifier attribute.
	 */
	public void setUniqueIdentifier(String aUUID) {
		this.uuid = aUUID;
	}


	public void setDigestValue(byte[] aDigestValue) {
		this.digestValue = aDigestValue;
	}


	public KMIPAttribute[] getOriginalAttributes() {
		return originalAttributes;
	}

	/**
	 * Null when the input array was null or empty.
	 */
	public TreeSet<String> getAttributeNames() {
		return this.names;
	}

	public String getAlgorithm() {
		return algorithm;
	}


	/**
	 * First Name value, or null if no Name attribute was read.
	 */
	public String getAlias() {
		return alias;
	}


	public String getDescription() {
		return description;
	}


	public String getContactInfo() {
		return contactInfo;
	}



	public Date getInitial() {
		return initial;
	}


	public Date getActivation() {
		return activation;
	}


	public Date getOriginalCreationDate() {
		return originalCreationDate;
	}


	public Date getProcessStart() {
		return this.processStart;
	}


	public Date getProtectStop() {
		return this.protectStop;
	}


	public Date getDeactivation() {
		return this.deactivation;
	}


	public Date getDestruction() {
		return destruction;
	}


	public Date getCompromise() {
		return compromise;
	}


	public Date getCompromiseOccurrence() {
		return compromiseOccurrence;
	}

	public Date getArchive() {
		return archive;
	}


	public Date getLastChange() {
		return lastChange;
	}

	public Date getInitial2() {
		return initial2;
	}


	public Date getActivation2() {
		return activation2;
	}


	public Date getOriginalCreationDate2() {
		return originalCreationDate2;
	}


	public Date getProcessStart2() {
		return this.processStart2;
	}


	public Date getProtectStop2() {
		return this.protectStop2;
	}


	public Date getDeactivation2() {
		return this.deactivation2;
	}


	public Date getDestruction2() {
		return destruction2;
	}


	public Date getCompromise2() {
		return compromise2;
	}


	public Date getCompromiseOccurrence2() {
		return compromiseOccurrence2;
	}


	public String getRevocationMessage() {
		return revocationMessage;
	}



	/**
	 * 0 when no reason code was supplied.
	 */
	public int getRevocationReasonCode() {
		return revocationReasonCode;
	}

	public Date getArchive2() {
		return archive2;
	}


	public Date getLastChange2() {
		return lastChange2;
	}


	public StateType getState() {
		return state;
	}


	public String getUniqueIdentifier() {
		return this.uuid;
	}

	/**
	 * -1 when no Cryptographic Length was read and setLength was not given one.
	 */
	public int getLength() {
		return length;
	}


	public UsageSet getUsage() {
		return usage;
	}

	/**
	 * Null when no Cryptographic Usage Mask was read. Otherwise the UsageSet's own string form.
	 */
	public String getUsageAsString() {
		if (usage == null) {
			return null;
		} else {
			return usage.toString();
		}
	}


	public char[] getPassword() {
		return password;
	}

	public int[] getNameType() { return nameType; }

	public int[] getAltNameType() { return altNameType; }

	public LinkType[] getLinkType() {
		return linkType;
	}

	/**
	 * Maps each raw link type code to its LinkType name. The result keeps the order of link[], so
	 * ret[i] labels link[i]. Codes not listed, including the INT_NULL stored for a missing type,
	 * become "illegal argument". Returns null when no link attributes were read.
	 */
	public String[] getLinkTypeString(){
		if(linkTypeInt == null){ return null; }
		else{
			String[] ret = new String[linkTypeInt.length];
			for(int i=0; i<linkTypeInt.length;i++){
				switch (linkTypeInt[i]) {
				case KMIP.LINK_CERTIFICATE_LINK:
					ret[i] = LinkType.CERTIFICATE.toString();
					break;
				case KMIP.LINK_PUBLIC_KEY_LINK:
					ret[i] = LinkType.PUBLIC_KEY.toString();
					break;
				case KMIP.LINK_PRIVATE_KEY_LINK:
					ret[i] = LinkType.PRIVATE_KEY.toString();
					break;
				case KMIP.LINK_DERIVATION_BASE_OBJECT_LINK:
					ret[i] = LinkType.DERIVATION_BASE_OBJECT.toString();
					break;
				case KMIP.LINK_DERIVED_KEY_LINK:
					ret[i] = LinkType.DERIVED_KEY.toString();
					break;
				case KMIP.LINK_REPLACEMENT_OBJECT_LINK:
					ret[i] = LinkType.REPLACEMENT_OBJECT.toString();
					break;
				case KMIP.LINK_REPLACED_OBJECT_LINK:
					ret[i] = LinkType.REPLACED_OBJECT.toString();
					break;
				// These codes are matched by literal value rather than by named constants.
				case 0x00000108:
					ret[i] = LinkType.PARENT.toString();
					break;
				case 0x00000109:
					ret[i] = LinkType.CHILD.toString();
					break;
				case 0x0000010A:
					ret[i] = LinkType.PREVIOUS.toString();
					break;
				case 0x0000010B:
					ret[i] = LinkType.NEXT.toString();
					break;
				default:
					ret[i] = "illegal argument";
				break;
				}
			}
			return ret;
		}
	}



	public int[] getCryptoParamBlockCipherMode() {
		return cryptoParamBlockCipherMode;
	}


	public int[] getCryptoParamPaddingMethod() {
		return cryptoParamPaddingMethod;
	}


	public int[] getCryptoParamHashingAlgorithm() {
		return cryptoParamHashingAlgorithm;
	}


	public int[] getCryptoParamKeyRoleType() {
		return cryptoParamKeyRoleType;
	}

	public String[] getTemplates() { return templates; }

	public String[] getName() {
		return name;
	}


	public String[] getAltName() { return altName; }

	public String[] getLink() {
		return link;
	}


	public String[] getObjectGroup() {
		return objectGroup;
	}


	public ObjectType.ObjectTypes getObjectType() {
		return objectType;
	}


	public String[] getAppName() {
		return appName;
	}


	public String[] getAppID() {
		return appID;
	}


	public String[] getX500name() {
		return x500name;
	}

	public String[] getCustomName() {
		return this.customName;
	}

	public String[] getCustomValue() {
		return this.customValue;
	}

	public BigInteger getTotalBytes() {
		return totalBytes;
	}


	public BigInteger getTotalObjects() {
		return totalObjects;
	}


	public BigInteger getByteCount() {
		return byteCount;
	}


	public BigInteger getObjectCount() {
		return objectCount;
	}


	public String getCertificateIdentifierIssuer() {
		return certIssuer;
	}


	public String getCertificateIdentifierSerial() {
		return certSerial;
	}


	public String getCertificateSubjectDN() {
		return certSubjectDN;
	}

	public String[] getCertificateSubjectAlternativeNames() {
		return certSubjectAltNames;
	}

	public String getCertificateIssuerDN() {
		return certIssuerDN;
	}


	public String[] getCertificateIssuerAlternativeNames() {
		return certIssuerAltNames;
	}


	public String getOperationPolicyName() {
		return opPolicyName;
	}


	/**
	 * -1 when no Certificate Type attribute was read.
	 */
	public int getCertificateType() {
		return certType;
	}

	/**
	 * -1 when no Digest carried a hashing algorithm.
	 */
	public int getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public byte[] getDigestValue() {
		return digestValue;
	}

	public String getFresh(){
		return fresh;
	}

	/**
	 * Overwrites any Y/N value derived from a Fresh attribute. No check is made on the string.
	 */
	public void setFresh(String aFresh){
		fresh = aFresh;
	}

	public String getOwner(){
		return owner;
	}



	/**
	 * True for null, or for an Integer equal to INT_NULL. Every other object, including other
	 * numeric types, is treated as present. Example: isNull(-1) is true after autoboxing, while
	 * isNull(0) is false.
	 */
	protected boolean isNull(Object o) {
		if (o == null) {
			return true;
		} else if (o instanceof Integer) {
			return AttributeContainer.INT_NULL.intValue() == ((Integer)o).intValue();
		}
		return false;
	}
}
