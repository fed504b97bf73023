package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.AlternativeName;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.Digest;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KeyValueLocation;
import com.ibm.tklm.kmip.attributes.KeyValuePresent;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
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
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Builds the attribute list of a KMIP request. Each add method wraps its value in a KMIPAttribute
 * under a fixed attribute name and appends it, so insertion order is the order getAttributes
 * returns. Template names are kept in a separate list and never appear among the attributes.
 */
public class KMIPAttributeContainerRequest {
	/**
	 * Stays null until the first addTemplateName call, so getTemplateNames returns null until a
	 * name has been added.
	 */
	private ArrayList<Name> templateNames;
	private ArrayList<KMIPAttribute> attributes;

	/**
	 * Constructor
	 */
	public KMIPAttributeContainerRequest() {
		attributes = new ArrayList<KMIPAttribute>();
	}
	
	/**
	 * This constructor may be used to create generic container with any arbitrary given KMIPAttribute objects
	 * @param aAttributes
	 */
	public KMIPAttributeContainerRequest(ArrayList<KMIPAttribute> aAttributes) {
		if (aAttributes != null) {
			// A null argument gives an empty, usable list, so the add methods never meet a null
			// list.
			this.attributes = aAttributes;
		} else {
			this.attributes = new ArrayList<KMIPAttribute>();
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param aAttributes Array of KMIP attributes for this container.
	 * If null is given then an empty container will be created.
	 */
	public KMIPAttributeContainerRequest(KMIPAttribute[] aAttributes) {
		// The array elements are copied into a new list, so later changes to the array do not
		// affect the container. Null elements are copied too.
		if (aAttributes != null && aAttributes.length > 0) {
			this.attributes = new ArrayList<KMIPAttribute>(aAttributes.length);
			for (int i = 0; i < aAttributes.length; i++) {
				this.attributes.add(aAttributes[i]);
			}
		} else {
			this.attributes = new ArrayList<KMIPAttribute>();
		}
	}
	
	/**
	 * Add an arbitrary KMIP attribute. There can be 0 or more attributes.
	 * 
	 * @param aAttribute
	 */
	public void addAttribute(KMIPAttribute aAttribute) {
		attributes.add(aAttribute);
	}
	
	/**
	 * @return Array of KMIPAttribute objects or null
	 */
	public KMIPAttribute[] getAttributes() {
		if ( attributes == null || attributes.size() == 0 ) {
			return null;
		}
		KMIPAttribute[] a = new KMIPAttribute[attributes.size()];
		for (int i=0; i<a.length; i++) {
			a[i] = attributes.get(i);
		}
		return a;
	}
	
	/**
	 * @return Array of Names objects or null
	 */
	public Name[] getTemplateNames() {
		if ( templateNames == null || templateNames.size() == 0 ) {
			return null;
		}
		Name[] n = new Name[templateNames.size()];
		for (int i=0; i<n.length; i++) {
			n[i] = templateNames.get(i);
		}
		return n;
	}
		
	/**
	 * Method may be used to retrieve single KMIP attribute out from this container.
	 * Container must contain only one KMIP attribute. Mainly it is used to retrieve
	 * attributes from value container responses.
	 * 
	 * @return Single KMIP Attribute object.
	 * @throws KMIPException
	 */
	public KMIPAttribute getSingleAttribute() throws KMIPException {
		if (attributes == null || attributes.size() != 1) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPAttributeContainerRequest.0"));
		}
		return attributes.get(0);
	}
	
	/**
	 * Add Unique Identifier.
	 * 
	 * @param aUniqueIdentifier
	 */
	public void addUniqueIdentifier(String aUniqueIdentifier) {
		if (aUniqueIdentifier != null) {
			attributes.add(new KMIPAttribute("Unique Identifier", null, new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, aUniqueIdentifier)));
		}
	}
	
	/**
	 * Add a Name structure using the Name Value and Name Type. A Template-Template Management Object has a name behaving as an attribute named &quot;Name&quot;.
	 * 
	 * @param nameValue
	 * @param nameType
	 */
	public void addTemplateName(String nameValue, int nameType) {
		if ( nameValue==null ) {
			throw new IllegalArgumentException(Messages.getString("KMIPAttributeContainerRequest.15"));
		}
		this.addTemplateName(new Name(nameValue, Integer.valueOf(nameType)));	
	}
	
	/**
	 * Add a Name structure. A Template-Template Management Object has a name behaving as an attribute named &quot;Name&quot;.
	 * 
	 * @param name the name to add 
	 */
	public void addTemplateName(Name name) {
		// The list is created lazily on the first template name.
		if( this.templateNames==null ) this.templateNames=new ArrayList<Name>();
		name.setTag(KMIP.TAG_NAME);
		this.templateNames.add(name);
	}
	
	/**
	 * Add Name Value. The template has a name behaving as an attribute named &quot;Name&quot;.  
	 * Defaults to name type 1.
	 *  
	 * @param nameValue
	 */
	public void addTemplateName(String nameValue) {
		this.addTemplateName(nameValue, KMIP.NAME_UNINTERPRETED_TEXT_STRING);
	}
	
	/**
	 * Add Name with Name Value and Name Type.
	 * 
	 * @param aName
	 * @param aNameType
	 */
	public void addName(String aName, Integer aNameType) {
		if (aName != null || aNameType != null) {
			addName(new Name(aName, aNameType));
		}
	}
	
	/**
	 * Add Name Value. Defaults to name type 1.
	 * 
	 * @param aName
	 */
	public void addName(String aName) {
		if (aName != null) {
			addName(new Name(aName, Integer.valueOf(KMIP.NAME_UNINTERPRETED_TEXT_STRING)));
		}
	}
	
	/**
	 * Add Name structure.
	 * 
	 * @param aName
	 */
	public void addName(Name aName) {
		if ( aName != null ) {
			try {
				attributes.add( new KMIPAttribute("Name", null, aName) );
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Name", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Alternative Name.
	 * 
	 * @param aAlternativeName
	 * @param aAlternativeNameType
	 */
	public void addAlternativeName(String aAlternativeName, Integer aAlternativeNameType) {
		// As with addName, a structure is built and added when either part is non-null.
		if (aAlternativeName != null || aAlternativeNameType != null) {
			addAlternativeName(new AlternativeName(aAlternativeName, aAlternativeNameType));
		}
	}
	
	/**
	 * Add Alternative Name.
	 * 
	 * @param aAlternativeName
	 */
	public void addAlternativeName(String aAlternativeName) {
		if ( aAlternativeName !=null ) {
			addAlternativeName(new AlternativeName(aAlternativeName, Integer.valueOf(1)));
		}
	}
	
	/**
	 * Add Alternative Name
	 * 
	 * @param aAlternativeName
	 */
	public void addAlternativeName(AlternativeName aAlternativeName) {
		if ( aAlternativeName !=null ) {
			try {
				attributes.add(new KMIPAttribute("Alternative Name", null, aAlternativeName));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "AlternativeName", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Key Value Present.
	 * 
	 * @param aKeyValuePresent
	 */
	public void addKeyValuePresent(boolean aKeyValuePresent) {
		this.addKeyValuePresent(new KeyValuePresent(Boolean.valueOf(aKeyValuePresent)));	
	}
	
	/**
	 * Add Key Value Present.
	 * 
	 * @param aKeyValuePresent
	 */
	public void addKeyValuePresent(KeyValuePresent aKeyValuePresent) {
		if ( aKeyValuePresent!=null ) {
			try {
				attributes.add(new KMIPAttribute("Key Value Present", null, aKeyValuePresent));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "KeyValuePresent", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Key Value Location.
	 * 
	 * @param aKeyValueLocation
	 * @param aKeyValueLocationType
	 */
	public void addKeyValueLocation(String aKeyValueLocation, Integer aKeyValueLocationType) {
		// Either part alone is enough to add the structure. When only a string is wanted, the
		// one-argument overload supplies type 1.
		if (aKeyValueLocation != null || aKeyValueLocationType != null) {
			addKeyValueLocation(new KeyValueLocation(aKeyValueLocation, aKeyValueLocationType));
		}
	}
	
	/**
	 * Add Key Value Location.
	 * 
	 * @param aKeyValueLocation
	 */
	public void addKeyValueLocation(String aKeyValueLocation) {
		if (aKeyValueLocation != null ) {
			addKeyValueLocation(new KeyValueLocation(aKeyValueLocation, Integer.valueOf(1)));
		}
	}
	
	/**
	 * Add Key Value Location.
	 * 
	 * @param aKeyValueLocation
	 */
	public void addKeyValueLocation(KeyValueLocation aKeyValueLocation) {
		if (aKeyValueLocation != null) {
			try {
				attributes.add(new KMIPAttribute("Key Value Location", null, aKeyValueLocation));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "KeyValueLocation", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Object Type.
	 * 
	 * @param objectType
	 */
	public void addObjectType(Integer objectType) {
		// Every simple value in this class is wrapped with the same tag, 4325387, and the
		// attribute name string tells them apart. The Integer is unboxed only after the null
		// check.
		if (objectType != null) {
			attributes.add(new KMIPAttribute("Object Type", null, new KMIPDataEnumeration(KMIP.TAG_ATTRIBUTE_VALUE, objectType.intValue())));
		}
	}
	
	/**
	 * Add Cryptographic Algorithm.
	 * 
	 * @param algorithm
	 */
	public void addAlgorithm(Integer algorithm) {
		if(algorithm != null) {
			attributes.add(new KMIPAttribute("Cryptographic Algorithm", null, new KMIPDataEnumeration(KMIP.TAG_ATTRIBUTE_VALUE, algorithm.intValue())));
		}
	}
	
	/**
	 * Add Cryptographic Length.
	 * 
	 * @param length
	 */
	public void addLength(Integer length) {
		if(length != null) {
			attributes.add(new KMIPAttribute("Cryptographic Length", null, new KMIPDataInteger(KMIP.TAG_ATTRIBUTE_VALUE, length.intValue())));
		}
	}
	
	/**
	 * Add Cryptographic Parameters.
	 * 
	 * @param aCryptographicMechanism instance of CryptographicParameters
	 */
	public void addCryptographicParameters(CryptographicParameters aCryptographicMechanism) {
		if (aCryptographicMechanism != null) {
			try {
				attributes.add(new KMIPAttribute("Cryptographic Parameters", null, aCryptographicMechanism));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Cryptographic Parameters", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Certificate Type.
	 * 
	 * @param aCertificateType
	 */
	public void addCertificateType(Integer aCertificateType) {
		if ( aCertificateType!=null ) {
			attributes.add(new KMIPAttribute("Certificate Type", null, new KMIPDataEnumeration(KMIP.TAG_ATTRIBUTE_VALUE, aCertificateType.intValue())));
		}
	}
	
	/**
	 * Add Certificate Issuer.
	 * 
	 * @param aIssuer
	 * @param aSerialNumber
	 */
	public void addCertificateIssuer(byte[] aIssuer, byte[][] aSerialNumber) {
		// Either the issuer bytes or the serial numbers alone are enough. The constructor runs
		// inside the try, so its KMIPException is also turned into IllegalArgumentException.
		if ((aIssuer != null) || (aSerialNumber != null)) {
			try {
				attributes.add(new KMIPAttribute("X.509 Certificate Issuer", null, new X509CertificateIssuer(aIssuer, aSerialNumber)));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Certificate Issuer", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add X.509 Certificate Issuer
	 * 
	 * @param aCertificateIssuer
	 */
	public void addCertificateIssuer(X509CertificateIssuer aCertificateIssuer) {
		if ( aCertificateIssuer!=null ) {
			try {
				attributes.add(new KMIPAttribute("X.509 Certificate Issuer", null, aCertificateIssuer));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Certificate Issuer", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Certificate Subject
	 * 
	 * @param aSubject
	 * @param aSubjectAltName
	 */
	public void addCertificateSubject(byte[] aSubject, byte[][] aSubjectAltName) {
		// Builds the subject and hands it to the structured overload. Exceptions from both the
		// constructor and that overload are reported under "Certificate Subject".
		if ((aSubject != null) || (aSubjectAltName != null)) {
			try {
				addCertificateSubject(new X509CertificateSubject(aSubject, aSubjectAltName));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Certificate Subject", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Certificate Subject
	 * 
	 * @param aCertificateSubject
	 */
	public void addCertificateSubject(X509CertificateSubject aCertificateSubject) {
		if ( aCertificateSubject!=null ) {
			try {
				attributes.add(new KMIPAttribute("X.509 Certificate Subject", null, aCertificateSubject));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Certificate Subject", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Add Digest value.
	 * 
	 * @param digestAlgorithm
	 * @param digestValue
	 */
	public void addDigest(Integer digestAlgorithm, byte[] digestValue) {
		// Either the algorithm or the value alone is enough to add a Digest.
		if ( (digestAlgorithm != null) || (digestValue != null) ) {
			try {
				addDigest(new Digest(digestAlgorithm, digestValue));
			} catch (KMIPException e1) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Digest", e1.getMessage()), e1) ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Digest value.
	 * 
	 * @param aDigest
	 */
	public void addDigest( Digest aDigest ) {
		if ( aDigest != null ) {
			try {
				attributes.add( new KMIPAttribute( "Digest", null, aDigest ) );
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Digest", e.getMessage()), e) ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Operation Policy Name.
	 * 
	 * @param aOperationPolicyName
	 */
	public void addOperationPolicyName(String aOperationPolicyName) {
		if ( aOperationPolicyName != null ) {
			attributes.add(new KMIPAttribute("Operation Policy Name", null, new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, aOperationPolicyName)));
		}
	}
	
	/**
	 * Add Cryptographic Usage Mask. 
	 * 
	 * @param usageMask
	 */
	public void addUsageMask(Integer usageMask) {
		if(usageMask != null) {
			attributes.add(new KMIPAttribute("Cryptographic Usage Mask", null, new KMIPDataInteger(KMIP.TAG_ATTRIBUTE_VALUE, usageMask.intValue())));
		}
	}
	
	/**
	 * Add Lease Time.
	 * 
	 * @param aLeaseTime
	 */
	public void addLeaseTime(Integer aLeaseTime) {
		if (aLeaseTime != null ) {
			attributes.add(new KMIPAttribute("Lease Time", null, new KMIPDataInterval(KMIP.TAG_ATTRIBUTE_VALUE, aLeaseTime.intValue())));
		}
	}
	
	/**
	 * Add Usage Limits.
	 * 
	 * @param aUsageLimits
	 */
	public void addUsageLimits(UsageLimits aUsageLimits) {
		if (aUsageLimits != null) {
			try {
				attributes.add(new KMIPAttribute("Usage Limits", null, aUsageLimits));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Usage Limits", e.getMessage()), e) ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Usage Limits.
	 * 
	 * @param aTotalCount
	 * @param aCurrentCount
	 * @param aCountType
	 */
	public void addUsageLimits(Long aTotalCount, Long aCurrentCount, Integer aCountType) {
		// Any one of the three counts is enough. Missing parts are passed to UsageLimits as null.
		if (aTotalCount != null || aCurrentCount != null || aCountType != null) {
			addUsageLimits(new UsageLimits(aTotalCount, aCurrentCount, aCountType));
		}
	}
	
	/**
	 * Add State.
	 * 
	 * @param aState
	 */
	public void addState(Integer aState) {
		if (aState != null) {
			attributes.add(new KMIPAttribute("State", null, new KMIPDataEnumeration(KMIP.TAG_ATTRIBUTE_VALUE, aState.intValue())));
		}
	}
	
	/**
	 * Add Initial Date.
	 * 
	 * @param aInitialDate
	 */
	public void addInitialDate(Long aInitialDate) {
		// The Long is passed on unchanged as the date-time value. All the date methods below work
		// the same way and skip null.
		if (aInitialDate != null) {
			attributes.add(new KMIPAttribute("Initial Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aInitialDate.longValue())));
		}
	}
	
	/**
	 * Add Original Creation Date.
	 * 
	 * @param aOriginalCreationDate
	 */
	public void addOriginalCreationDate(Long aOriginalCreationDate) {
		if (aOriginalCreationDate != null) {
			attributes.add(new KMIPAttribute("Original Creation Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aOriginalCreationDate.longValue())));
		}
	}
	
	/**
	 * Add Activation Date.
	 * 
	 * @param aActivationDate
	 */
	public void addActivationDate(Long aActivationDate) {
		if (aActivationDate != null) {
			attributes.add(new KMIPAttribute("Activation Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aActivationDate.longValue())));
		}
	}
	
	/**
	 * Add Process Start Date.
	 * 
	 * @param aProcessStartDate
	 */
	public void addProcessStartDate(Long aProcessStartDate) {
		if (aProcessStartDate != null) {
			attributes.add(new KMIPAttribute("Process Start Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aProcessStartDate.longValue())));
		}
	}
	
	/**
	 * Add Protect Stop Date.
	 * 
	 * @param aProtectStopDate
	 */
	public void addProtectStopDate(Long aProtectStopDate) {
		if (aProtectStopDate != null) {
			attributes.add(new KMIPAttribute("Protect Stop Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aProtectStopDate.longValue())));
		}
	}
	
	/**
	 * Add Deactivation Date.
	 * 
	 * @param aDeactivationDate
	 */
	public void addDeactivationDate(Long aDeactivationDate) {
		if (aDeactivationDate != null) {
			attributes.add(new KMIPAttribute("Deactivation Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aDeactivationDate.longValue())));
		}
	}
	
	/**
	 * Add Destroy Date.
	 * 
	 * @param aDestroyDate
	 */
	public void addDestroyDate(Long aDestroyDate) {
		if (aDestroyDate != null) {
			attributes.add(new KMIPAttribute("Destroy Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aDestroyDate.longValue())));
		}
	}
	
	/**
	 * Add Compromise Date.
	 * 
	 * @param aCompromiseDate
	 */
	public void addCompromiseDate(Long aCompromiseDate) {
		if (aCompromiseDate != null) {
			attributes.add(new KMIPAttribute("Compromise Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aCompromiseDate.longValue())));
		}
	}
	
	/**
	 * Add Compromise Occurrence Date.
	 * 
	 * @param aCompromiseOccurenceDate
	 */
	public void addCompromiseOccurenceDate(Long aCompromiseOccurenceDate) {
		if (aCompromiseOccurenceDate != null) {
			attributes.add(new KMIPAttribute("Compromise Occurrence Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aCompromiseOccurenceDate.longValue())));
		}
	}
	
	/**
	 * Add Revocation Reason.
	 * 
	 * @param aRevocationReason
	 */
	public void addRevocationReason(RevocationReason aRevocationReason) {
		if (aRevocationReason != null) {
			try {
				attributes.add(new KMIPAttribute("Revocation Reason", null, aRevocationReason));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Revocation Reason", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Archive Date.
	 * 
	 * @param aArchiveDate
	 */
	public void addArchiveDate(Long aArchiveDate) {
		if (aArchiveDate != null) {
			attributes.add(new KMIPAttribute("Archive Date",null,new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE,aArchiveDate.longValue())));
		}
	}
	
	/**
	 * Add Group.
	 * 
	 * @param aGroup
	 */
	public void addGroup(String aGroup) {
		if (aGroup != null) {
			attributes.add(new KMIPAttribute("Object Group", null, new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, aGroup)));
		}
	}
	
	/**
	 * Add Link.
	 * 
	 * @param aLinkType
	 * @param aLinkedObjectIdentifier
	 */
	public void addLink(Integer aLinkType, String aLinkedObjectIdentifier) {
		// Either the link type or the identifier alone is enough to add a Link.
		if ((aLinkType != null) || (aLinkedObjectIdentifier != null)) {
			try {
				addLink(new Link(aLinkType, aLinkedObjectIdentifier));
			} catch (KMIPException e1) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Link", e1.getMessage()), e1) ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Link.
	 * 
	 * @param aLink
	 */
	public void addLink(Link aLink) {
		if ( aLink != null ) {
			try {
				attributes.add(new KMIPAttribute("Link", null, aLink));
			} catch (KMIPException e1) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Link", e1.getMessage()), e1) ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Add Application Specific Information.
	 * 
	 * @param applicationName
	 * @param applicationIdentifier
	 */
	public void addApplicationSpecificID(String applicationName, String applicationIdentifier) {
		// No try is needed here because the structured overload catches exceptions itself.
		if ((applicationName != null) || (applicationIdentifier != null)) {
			addApplicationSpecificID(new ApplicationSpecificID(applicationName, applicationIdentifier));
		}
	}
	
	/**
	 * Add Application Specific Information.
	 * 
	 * @param aApplicationSpecificID
	 */
	public void addApplicationSpecificID(ApplicationSpecificID aApplicationSpecificID) {
		if ( aApplicationSpecificID!=null ) {
			try {
				attributes.add(new KMIPAttribute("Application Specific Information", null, aApplicationSpecificID));
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "Application Specific ID", e.getMessage()), e)  ; //$NON-NLS-1$ //$NON-NLS-2$
			} 
		}
	}
	
	/**
	 * Add Contact Information.
	 * 
	 * @param aContactInformation
	 */
	public void addContactInformation(String aContactInformation) {
		if ( aContactInformation!=null ) {
			attributes.add(new KMIPAttribute("Contact Information", null, new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, aContactInformation)));
		}
	}
	
	/**
	 * Add Last Change Date.
	 * 
	 * @param aLastChangedDate
	 */
	public void addLastChangedDate(Long aLastChangedDate) {
		if (aLastChangedDate != null) {
			attributes.add(new KMIPAttribute("Last Change Date", null, new KMIPDataDateTime(KMIP.TAG_ATTRIBUTE_VALUE, aLastChangedDate.longValue())));
		}
	}
	
	/**
	 * Add Custom Attribute.
	 * 
	 * @param attributeName
	 * @param attributeValue
	 */
	public void addCustomAttribute(String attributeName, KMIPDataTypeObject attributeValue) {
		// Adds an attribute when either the name or the value is given, so a nameless or valueless
		// custom attribute can be stored. The attribute is still routed through the structured
		// overload, which ignores only null.
		if (attributeName != null || attributeValue != null) {
			addCustomAttribute(new KMIPAttribute(attributeName, null, attributeValue));
		}
	}
	
	/**
	 * Add Custom Attribute.
	 * 
	 * @param aCustomAttribute
	 */
	public void addCustomAttribute( KMIPAttribute aCustomAttribute ) {
		// The attribute is stored as given, with no check on its name or value.
		if (aCustomAttribute!=null) {
			attributes.add(aCustomAttribute);
		}
	}

	/**
	 * Add Digital Signature Algorithm for certificate
	 * 
	 * @param algorithm
	 */
	public void addDigitalSignatureAlgorithm( Integer algorithm ) {
		if (algorithm != null) {
			attributes.add(new KMIPAttribute("Digital Signature Algorithm", null, new KMIPDataEnumeration(KMIP.TAG_ATTRIBUTE_VALUE, algorithm.intValue())) );
		}
	}
	
	/**
	 * Add Certificate Length
	 * 
	 * @param length
	 */
	public void addCertificateLength( Integer length ) {
		if (length != null) {
			attributes.add(new KMIPAttribute("Certificate Length", null, new KMIPDataInteger(KMIP.TAG_ATTRIBUTE_VALUE, length.intValue())) );
		}
	}
	
	/**
	 * Add Certificate Identifier
	 * 
	 * @param aIssuer
	 * @param aSerialNumber
	 */
	public void addX509CertificateIdentifier(String aIssuer, String aSerialNumber) {
		// Strings are turned into bytes with String.getBytes(), which uses the platform default
		// charset. A null part stays null rather than becoming an empty array.
		if ( (aIssuer != null) || (aSerialNumber != null) ) {
			try {
			attributes.add(new KMIPAttribute("X.509 Certificate Identifier", null, new X509CertificateIdentifier(aIssuer != null ? aIssuer.getBytes() : null, aSerialNumber != null ? aSerialNumber.getBytes() : null) ) );
			} catch ( KMIPException e ) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPAttributeContainerRequest.2"), "X509 Certificate Identifier", e.getMessage()), e) ; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	

	/**
	 * Set index. Container must contain exactly one attribute, otherwise an exception will be thrown
	 * 
	 * @param aIndex
	 */
	public void setIndex(Integer aIndex) {
		if (aIndex != null) {
			if (attributes == null || attributes.size() != 1) {
				throw new IllegalArgumentException(Messages.getString("KMIPAttributeContainerRequest.1"));
			}
			KMIPAttribute a = attributes.get(0);
			a.setIndex(aIndex);
			// Writes the same instance back to position 0. The index has already been set on that
			// object, so the list contents do not change.
			attributes.set(0, a);
		}
	}
}
