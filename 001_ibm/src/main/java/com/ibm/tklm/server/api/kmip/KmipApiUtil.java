/*
 * Static helpers for KMIP operations: checking which attribute names a caller may send for an
 * operation or use in a range search, building a typed KMIP object from a request's attribute
 * array, and splitting search attributes into exact values and low/high pairs. The default AES and
 * Triple-DES lengths are read from the data store configuration once, in the static initializer,
 * and then only read back through their getters. Key group handling runs in two steps: a group
 * name is resolved from server custom attributes plus the calling device's metadata, and the next
 * active key in a named group is then fetched while holding one lock shared by all callers.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.IllegalCharacterException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.DataStoreConfig;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class KmipApiUtil {
	
	/**
	 * Server custom attribute naming a key group explicitly; on a KMIP session it is accepted on
	 * Create and Register, and getKeyGroupName returns its first value as the group name.
	 */
	public static final String SERVER_ATTR_KEYGROUP = "y-KeyGroup";
	
	public static final String SERVER_ATTR_KGGN = "y-KeyGroupGetNext";
	
	/**
	 * Server custom attribute asking getKeyGroupName for the device's default group instead of a
	 * named one; it carries no group name itself.
	 */
	public static final String SERVER_ATTR_DEFAULTS = "y-Defaults";
	
	public static final String SERVER_ATTR_OTP_LAST_USAGE = "y-LastUsage";
	
	public static final String SERVER_ATTR_OTP_CRYPTO_ALGO = "y-secretData_cryptographic_algorithm";
	
	/**
	 * Filled once by the static initializer and never reassigned afterwards in this class.
	 */
	private static int aesAlgLength;
    private static int tripledesAlgLength;
	
    private static final int DEFAULT_AES_ALG_LENGTH = 256;
    private static final int DEFAULT_TRIPLEDES_ALG_LENGTH = 168;
	
	private static final String CLASS_NAME = KmipApiUtil.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();

    /**
     * Lock held by getNextKeyFromTheGroup around its sequence of getNextKey calls, so two threads
     * walking the same group do not interleave their advances.
     */
    private static Object KEY_GET_NEXT_SYNCH_OBJECT = new Object();
    
    public static int HMAC_512 = 512;
    public static int HMAC_1024 = 1024;
    
    static {
		
        String aesAlgLen = "";
        
        // A data store failure is swallowed and leaves the empty string, which the check below
        // turns into the default length.
        try {
        	aesAlgLen = (String)DataStoreConfig.getInstance().get("algorithm.length.aes");
        }
        catch(TklmDataStoreException ex) {
        	// intentionally blank
        }

        // Missing, empty, blank or non-numeric settings all fall back to 256; the trim is only
        // used for the emptiness test, so a padded value such as " 128 " fails Integer.valueOf and
        // also takes the default.
        if( aesAlgLen != null && aesAlgLen.trim().length() > 0 ) {
        	try {
        		aesAlgLength = Integer.valueOf(aesAlgLen);
        	}
        	catch (NumberFormatException ne) {
        		// configured value is not a number - use default length
        		aesAlgLength = DEFAULT_AES_ALG_LENGTH;
        	}
        }
        else {
        	// use default length
        	aesAlgLength = DEFAULT_AES_ALG_LENGTH;
        }
        
        // now get the tripledes algorithm length 
        String tripledesAlgLen = "";
        try {
        	tripledesAlgLen = (String)DataStoreConfig.getInstance().get("algorithm.length.tripledes");
        }
        catch(TklmDataStoreException ex) {
        	// intentionally blank
        }

        
       // Same fallback rules as the AES setting, with 168 as the default.
       if (tripledesAlgLen != null && tripledesAlgLen.trim().length() > 0) {
        	
        	try {
        		tripledesAlgLength = Integer.valueOf(tripledesAlgLen);
        	}
        	catch (NumberFormatException ne) {
	            // configured value is not a number - use default length
	            tripledesAlgLength = DEFAULT_TRIPLEDES_ALG_LENGTH;
	        }
        }
        else {
        	// use default length
        	tripledesAlgLength = DEFAULT_TRIPLEDES_ALG_LENGTH;
        }
    }
    
    /**
     * Returns the value resolved once at class load; later configuration changes are not seen
     * without reloading the class.
     */
    public static int getDefaultTripleDESAlgorithmLength() {
    	return tripledesAlgLength;
    }

    /**
     * Get default AES algorithm length for this server.
     */
    
    public static int getDefaultAESAlgorithmLength() {
    	return aesAlgLength;
    }
    
    /**
     * Builds a new set on every call, so callers may modify the result freely; only these date,
     * length, lease time and usage limit attribute names may appear as a low/high pair in a
     * search.
     */
    public static TreeSet<String> getRangeAllowedAttributes() {
		TreeSet<String> rangeAttributes = new TreeSet<String>();
		rangeAttributes.add(Attribute.Types.ARCHIVE_DATE.getName());
		rangeAttributes.add(Attribute.Types.COMPROMISE_DATE.getName());
		rangeAttributes.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		rangeAttributes.add(Attribute.Types.ACTIVATION_DATE.getName());
		rangeAttributes.add(Attribute.Types.DEACTIVATION_DATE.getName());
		rangeAttributes.add(Attribute.Types.DESTROY_DATE.getName());
		rangeAttributes.add(Attribute.Types.INITIAL_DATE.getName());
		rangeAttributes.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		rangeAttributes.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		rangeAttributes.add(Attribute.Types.PROCESS_START_DATE.getName());
		rangeAttributes.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		rangeAttributes.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		rangeAttributes.add(Attribute.Types.LEASE_TIME.getName());
		rangeAttributes.add(Attribute.Types.USAGE_LIMITS.getName());
		return rangeAttributes;
	}

	/**
	 * Throws InvalidFieldException if any given name is outside the range-allowed set, after
	 * tracing every offending name joined with ", ".
	 */
	public static void checkRangeAttributes(TreeSet<String> given)
			throws KMIPException {
		final String METHOD = "checkRangeAttributes(TreeSet<String>)";
		// A null or empty input has nothing to check and passes.
		if (given == null || given.size() == 0)
			return;
		TreeSet<String> allowed = getRangeAllowedAttributes();
		if (allowed == null || allowed.size() <= 0) {
			return;
		}
		StringBuilder sb = null;
		Iterator<String> i = given.iterator();
		while (i.hasNext()) {
			String attribToCheck = i.next();
			boolean isAllowed = allowed.contains(attribToCheck);
			if (!isAllowed) {
				if (sb != null) {
					sb.append(", ");
					sb.append(attribToCheck);
				}
				else {
					sb = new StringBuilder();
					sb.append(attribToCheck);
				}
			}
		}
		// The builder is created only when the first disallowed name is found, so a non-null
		// builder means at least one failure.
		if (sb != null) {
			debug.trace("klmapi", CLASS_NAME, METHOD,
					"The following attribute(s) are not allowed for range search: " + sb.toString());
			throw new InvalidFieldException();
		}
	}

	/**
	 * Rejects names in given that are neither in allowed nor a permitted server custom name,
	 * throwing AuthorizationException CTGKM1544E with the operation name and the comma-joined
	 * offenders. operation must be a valid OperationType ordinal, since it indexes values() when
	 * an error is raised.
	 */
	public static void checkAllowedAttributes(TreeSet<String> allowed,
			TreeSet<String> given, int operation, KLMUserSession context)
			throws AuthorizationException {
		if (given == null || given.size() == 0)
			return;
		// Only a KMIPUserSession gets the per-operation limits on y- names below; any other
		// session, or a null one, may send any y- name.
		boolean kmipCaller = ((context != null) && (context instanceof KMIPUserSession));
		if (allowed == null || allowed.size() <= 0) {
			return;
		}
		StringBuilder sb = null;
		Iterator<String> i = given.iterator();
		while (i.hasNext()) {
			String attribToCheck = i.next();
			// Names starting with x- are never checked against allowed and always pass.
			boolean isClientCustom = attribToCheck.startsWith("x-");
			if (!isClientCustom) {
				boolean isAllowed = allowed.contains(attribToCheck);
				if (!isAllowed) {
					boolean isServerCustom = attribToCheck.startsWith("y-");
					// Non-KMIP callers start as allowed; KMIP callers are decided by the operation
					// test that follows.
					boolean isOpAllowed = (!kmipCaller) ? true : false;
					if (kmipCaller) {
						// Locate accepts any y- name. Create accepts y-KeyGroup and y-Defaults,
						// and Register also accepts the last-usage, secret-data algorithm and RNG
						// simulation names, all compared ignoring case. For example, a KMIP Create
						// carrying y-LastUsage that is not in allowed is reported as an offender.
						isOpAllowed = OperationType.LOCATE.ordinal() == operation
								// Possible attributes on Create
								|| (OperationType.CREATE.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(SERVER_ATTR_KEYGROUP))
								|| (OperationType.CREATE.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(SERVER_ATTR_DEFAULTS))
								// Possible attributes on Register
								|| (OperationType.REGISTER.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(SERVER_ATTR_KEYGROUP))
								|| (OperationType.REGISTER.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(SERVER_ATTR_DEFAULTS))
								|| (OperationType.REGISTER.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(SERVER_ATTR_OTP_LAST_USAGE))
								|| (OperationType.REGISTER.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(SERVER_ATTR_OTP_CRYPTO_ALGO))
								|| (OperationType.REGISTER.ordinal() == operation
										&& attribToCheck.equalsIgnoreCase(Attribute.Types.RNG_SIMULATION.getName()));
					}
					// Both conditions must hold, so a name not in allowed that lacks the y- prefix
					// is rejected for every caller and operation.
					if (isOpAllowed && isServerCustom)
						;
					else {
						if (sb != null) {
							sb.append(", ");
							sb.append(attribToCheck);
						}
						else {
							sb = new StringBuilder();
							sb.append(attribToCheck);
						}
					}
				}
			}
		}
		if (sb != null) {
			String opString = OperationType.values()[operation].name();
			throw new AuthorizationException("CTGKM1544E", new Object[] {
					opString, sb.toString() });
		}
	}

	/**
	 * Chooses the concrete class by object type ordinal: all three key kinds share KLMKey and
	 * differ only in the ObjectType set on them. An ordinal matching none of the branches leaves a
	 * plain KMIPObject with no object type set, and attributes are still applied to it.
	 */
	public static KMIPObject processKmipObject(int objectType, Attribute[] attrs) {

		KMIPObject kmipObject = new KMIPObject();
		if (objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal()) {
			kmipObject = new KLMKey();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.PRIVATE_KEY.name())));
		}
		else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal()) {
			kmipObject = new KLMKey();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.PUBLIC_KEY.name())));
		}
		else if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal()) {
			kmipObject = new KLMKey();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.SYMMETRIC_KEY.name())));
		}
		else if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal()) {
			kmipObject = new KLMCertificate();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.CERTIFICATE.name())));
		}
		else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal()) {
			kmipObject = new SecretData();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.SECRET_DATA.name())));
		}
		else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal()) {
			kmipObject = new KMIPTemplate();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.TEMPLATE.name())));
		}
		else if (objectType == ObjectType.ObjectTypes.OPAQUE_OBJECT.ordinal()) {
			kmipObject = new OpaqueObject();
			kmipObject.setObjectType(new ObjectType(
					new ObjectType.ObjectTypeValue(
							ObjectType.ObjectTypes.OPAQUE_OBJECT.name())));
		}

		// attrs must be non-null here, because process reads its length.
		process(kmipObject, attrs);
		return kmipObject;
	}

	/**
	 * Copies each recognised attribute onto the object by comparing its name; the cast assumes the
	 * attribute's class matches its name. Names, alternative names, object groups, links,
	 * application information, parameters and custom attributes accumulate, while every other kind
	 * is set, so for those the last one in the array wins. Unrecognised names are dropped
	 * silently.
	 */
	private static void process(KMIPObject kmipObject, Attribute[] attrs) {
		// Null entries in the array are skipped rather than rejected.
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] == null)
				continue;
			String attrName = attrs[i].getAttributeName();
			if (attrName.equals(Attribute.Types.NAME.getName())) {
				kmipObject.addName((Name)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.ALTERNATIVE_NAME.getName())) {
				kmipObject.addAlternativeName((AlternativeName)attrs[i]);
			}				
			else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
				// A certificate never receives a cryptographic algorithm attribute; it is ignored
				// for that type.
				if (!(kmipObject instanceof KLMCertificate))
					kmipObject.setAlgorithm((Algorithm)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
				kmipObject.setLength((Length)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
				kmipObject.addObjectGroup((ObjectGroup)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.LINK.getName())) {
				kmipObject.addLink((Link)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
				kmipObject.addApplicationSpecificInformation((ApplicationSpecificInformation)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {				
				kmipObject.setContactInformation((ContactInformation)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
				kmipObject.addParameters((Parameters)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.OPERATION_POLICY_NAME.getName())) {
				kmipObject.setOperationPolicyName((OperationPolicyName)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
				kmipObject.setUsageMask((UsageMask)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
				kmipObject.setUsageLimits((UsageLimits)attrs[i]);
			}
			/*
			 * Dates
			 */
			else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName())) {
				// A past activation date is replaced with the current time before it is stored.
				kmipObject.setActivation(setValidatedActivationDate((Activation)attrs[i]));
			}
			else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName())) {
				kmipObject.setProcessStart((ProcessStart)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName())) {
				kmipObject.setProtectStop((ProtectStop)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName())) {
				kmipObject.setDeactivation((Deactivation)attrs[i]);
			}
			/*
			 * Certificates
			 */
			else if (attrName.equals(Attribute.Types.CERTIFICATE_TYPE.getName())) {
				kmipObject.setCertificateType((Type)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
				kmipObject.setSubject((Subject)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) {
				kmipObject.setIssuer((Issuer)attrs[i]);
			}
			else if (attrName.startsWith("x-") || 
					 attrName.startsWith("y-")) {
				// Any name with an x- or y- prefix that reaches this branch is stored as a Custom
				// attribute.
				kmipObject.addCustom((Custom)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName())) {
				kmipObject.setDigitalSignatureAlgorithm((DigitalSignatureAlgorithm)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.CERTIFICATE_LENGTH.getName())) {
				kmipObject.setCertificateLength((CertificateLength)attrs[i]);
			}
			else if (attrName.equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) {
				kmipObject.setX509CertificateIdentifier((X509CertificateIdentifier)attrs[i]);
			}
		}
	}

	/**
	 * Returns the given object unchanged when its date is now or later; otherwise returns a new
	 * Activation at the current time. Example: now = 1000 ms and activation = 500 ms gives a new
	 * Activation at 1000; an activation at 2000 is kept. A null argument returns null.
	 */
	public static Activation setValidatedActivationDate(Activation activationDate) {
		Activation ans = activationDate;
		if (ans != null) {
			long now = System.currentTimeMillis();
			long then = activationDate.getValue().getDate().getTime();
			debug.trace("klmapi", CLASS_NAME, "setValidatedActivationDate(Activation)",
				"now = " + now + ", act = " + then);
			// Equal times keep the original object, since only a strictly earlier date is
			// replaced.
			if (now > then) {
				ans = new Activation(new Date(now));
			}
		}
		return ans;
	}
	
	/**
	 * Applies the same clamp in place; an object without an activation date is left as it is.
	 */
	public static void setValidatedActivationDate(KMIPObject kobj) {
		Activation act = kobj.getActivation();
		if (act != null) {
			kobj.setActivation(setValidatedActivationDate(act));
		}
	}
	
	/**
	 * A null array yields an empty result, but a null element inside the array makes add throw
	 * InvalidFieldException.
	 */
	public static ValuesAndRanges parseAttrs(Attribute[] attrs) throws InvalidFieldException {
		final String METHOD = "parseAttrs(Attribute[]";
		debug.entry("klmapi", CLASS_NAME, METHOD);
		ValuesAndRanges ranges = new ValuesAndRanges();
		if (attrs != null) {
			for (int i = 0; i < attrs.length; i++) {
				ranges.add(attrs[i]);
			}
		}
		debug.exit("klmapi", CLASS_NAME, METHOD);
		return ranges;
	}
	
	/**
	 * Holds at most one two-element pair per attribute name, stored in the order passed to
	 * addPair.
	 */
	public static class Ranges {
		private static final String CLASS_NAME = Ranges.class.getName();
		
		/**
		 * Keyed by attribute name; each value is an array holding exactly two attributes.
		 */
		private HashMap<String, Attribute[]> ranges;
		
		public Ranges() {
			ranges = new HashMap<String, Attribute[]>();			
		}
		
		/**
		 * Both attributes must be non-null, share one name, and that name must not already have a
		 * pair; any violation throws InvalidFieldException.
		 */
		public void addPair(Attribute attr1, Attribute attr2) throws InvalidFieldException {
			final String METHOD = "addPair(Attribute, Attribute)";
			debug.entry("klmapi", CLASS_NAME, METHOD);
			if (attr1 == null || attr2 == null) {
				debug.trace("klmapi", CLASS_NAME, METHOD,
					"addPair requires a pair of Attributes");
				throw new InvalidFieldException();
			}
			String attrname = attr1.getAttributeName();
			if (!attrname.equals(attr2.getAttributeName())) {
				debug.trace("klmapi", CLASS_NAME, METHOD,
					"addPair requires the attributes to have the same name");
				throw new InvalidFieldException();
			}
			// This duplicate check means a name can be paired once only, so later attempts to add
			// to it fail.
			if (ranges.get(attrname) != null) {
				debug.trace("klmapi", CLASS_NAME, METHOD,
					"Ranges already has an attribute pair with that name");
				throw new InvalidFieldException();
			}
			ranges.put(attrname, new Attribute[] {
				attr1, attr2
			});
		}
		
		public Attribute[] getPair(String name) {
			return ranges.get(name);
		}

		/*
		 * @return the ranges
		 */
		public HashMap<String, Attribute[]> getAttrPairs() {
			return ranges;
		}
	}
	
	/**
	 * Splits search attributes into single exact-match values and low/high range pairs, keyed by
	 * attribute name.
	 */
	public static class ValuesAndRanges {
		private static final String CLASS_NAME = ValuesAndRanges.class.getName();

		/**
		 * Holds the first occurrence of each name; for a range attribute the entry is removed once
		 * a second occurrence turns it into a pair.
		 */
		private HashMap<String, Attribute> values;
		private Ranges ranges;

		public ValuesAndRanges() {
			values = new HashMap<String, Attribute>();
			ranges = new Ranges();
		}

		/**
		 * First occurrence of a name goes into values. Example for a range attribute: adding d1
		 * then d2 leaves values empty and ranges holding [d1, d2]; a third add finds the existing
		 * pair, and addPair throws because the name is already paired.
		 */
		public void add(Attribute attr) throws InvalidFieldException {
			final String METHOD = "add(Attribute)";
			if (attr == null) {
				debug.trace("klmapi", CLASS_NAME, METHOD,
					"add requires an Attribute");
				throw new InvalidFieldException();
			}
			String attrname = attr.getAttributeName();
			if (isRangeAttribute(attrname) && ranges.getPair(attrname) != null) {
				ranges.addPair(attr, attr);
			} 
			// Looked up after the pair check above, so only a first or second occurrence of a
			// range attribute gets this far.
			Attribute previous = values.get(attrname);
			if (previous == null) {
				values.put(attrname, attr);
			}
			else {
				// The earlier value becomes the low side and the new one the high side of the
				// pair.
				if (isRangeAttribute(attrname)){
					ranges.addPair(previous, attr);
					values.remove(attrname);
				}
				else if (attr.isMultiValued()) {
					/*
					 * Append the first value of the new attribute to the
					 * previously stored multi-valued attribute.
					 */
					MultiValuedAttribute multiValuedAttribute = (MultiValuedAttribute)previous;
					// Only the first entry of the newly added attribute is appended; any further
					// entries it carries are not copied.
					multiValuedAttribute.addEntry(attr.getIterator().next());
					values.put(attrname, multiValuedAttribute);
					String attrTypeClass = attr.getClass().getName();
					boolean isMultiValued = attr.isMultiValued();
					debug.trace("klmapi", CLASS_NAME, METHOD,
						"The attribute " + attrname + " is " +
						"of type " + attrTypeClass + " and is " +
						"isMultiValued=" + isMultiValued);
				}
				else {
					// A repeated name that is neither a range attribute nor multi-valued is an
					// error.
					debug.trace("klmapi", CLASS_NAME, METHOD,
						"The attribute " + attrname + " is " +
						"not multi valued and is not allowed for range search");
					throw new InvalidFieldException();
				}
			}
		}

		/*
		 * @return the values
		 */
		public HashMap<String, Attribute> getValues() {
			return values;
		}

		/*
		 * @return the ranges
		 */
		public Ranges getRanges() {
			return ranges;
		}
		
		/**
		 * Rebuilds the allowed set on each call via getRangeAllowedAttributes.
		 */
		private boolean isRangeAttribute(String attributeName) {
			TreeSet<String> allowed = getRangeAllowedAttributes();
			return allowed.contains(attributeName);
		}
	}

	/**
	 * @param attributes
	 * @param context
	 * @return
	 * @throws KMIPException
	 */
	public static String getKeyGroupName(Attribute[] attributes, KLMUserSession context)
			throws KMIPException { 
		// Finds the y-KeyGroup, y-KeyGroupGetNext or y-Defaults attribute (exact, case-sensitive
		// match) and resolves a group name, or returns null when none is present or the caller has
		// no device serial number. Service failures, and a missing name value, are rethrown as
		// ItemNotFoundException.
		String methodName = "getKeyGroupName";
		debug.entry("klmapi", CLASS_NAME, methodName);
		String attrname = null;
		Attribute customServerAttr = null;
		
		// Every element must be non-null; if several matching attributes appear, the last one in
		// the array wins.
		for ( int i =0 ; i<attributes.length; i++ ){
			
			if( attributes[i].getAttributeName().equals(SERVER_ATTR_KEYGROUP) || 
				attributes[i].getAttributeName().equals(SERVER_ATTR_KGGN) ||
				attributes[i].getAttributeName().equals(SERVER_ATTR_DEFAULTS) ) {
				attrname = attributes[i].getAttributeName();
				customServerAttr = attributes[i];
			}
		}
		
		if(attrname == null || customServerAttr == null) {
			debug.exit("klmapi", CLASS_NAME, methodName, "null");
			return null; 
		}
		
		if(attrname.equals(SERVER_ATTR_KGGN) || 
		   attrname.equals(SERVER_ATTR_KEYGROUP) || 
		   attrname.equals(SERVER_ATTR_DEFAULTS)) {
			
			String keyGroupName = null;
			try{
				
				DeviceService ds = ServiceFactory.getDeviceService();
				String logMsg = null;
				String dsn = null;
				// Even an explicit y-KeyGroup needs a KMIPUserSession whose device metadata
				// carries a non-empty serial number; otherwise the method returns null before
				// looking at the attribute's value.
				if( context == null ) {
					logMsg = "y-KeyGroup or y-KeyGroupGetNext or y-Defaults, but no device info";
				}
				else {
					DeviceMetadata dm = null;
					if( context instanceof KMIPUserSession ) {
						dm = ((KMIPUserSession)context).getDeviceMetadata();
					}
					if( dm == null ) {
						logMsg = "y-KeyGroup or y-KeyGroupGetNext or y-Defaults, but no device info";
					}
					else {
						dsn = dm.getDeviceSerialNumber();
						if( dsn == null || dsn.equals("") ) {
							logMsg = "y-KeyGroupGetNext or y-Defaults, but no DeviceSerialNumber";
						}
					}
				}
				if( logMsg != null ) {
					debug.trace("klmapi", CLASS_NAME, methodName, logMsg);
					debug.exit("klmapi", CLASS_NAME, methodName, "null");
					return null;
				}
				// The device entry is loaded for every one of the three attribute names, although
				// only the y-Defaults branch uses it.
				KLMDevice device = (KLMDevice)ds.getDeviceEntry(context, dsn);
				// For y-Defaults the order is: the device's own symmetric alias, then the device
				// type's symmetricKeySet property, then null.
				if(attrname.equals(SERVER_ATTR_DEFAULTS)) {
					KLMDeviceType dt = ds.lookupDeviceType(context, device.getDeviceType());
					// Either use the user defined default group, or the device group
					String symalias = device.getSymAlias();
					if(symalias != null)
						return symalias;
					// No user defined default group, so use device type default group
					Properties dtProps = dt.getExtendedProperties();
					String devTypeSymAlias = null;
					if(dtProps != null) {
						devTypeSymAlias = dtProps.getProperty("symmetricKeySet");
						if(devTypeSymAlias != null) {
							debug.exit("klmapi", CLASS_NAME, methodName, devTypeSymAlias);
							return devTypeSymAlias;
						}
					}
					return null;
				}
				else {
					// Takes the first value of the server custom attribute as the group name.
					keyGroupName = (
							((CustomServer)customServerAttr).getValueAt(0)).getValueAsString();
				}
				
				if (keyGroupName == null) {
					throw new KLMException("CTGKM1545E");
				}
				
			} catch (KLMException ke) {
				debug.trace("klmapi", CLASS_NAME, methodName, ke);
				// Wrapping turns every lookup failure, including CTGKM1545E for a null name, into
				// ItemNotFoundException for the caller.
				throw new ItemNotFoundException(ke);
			}
			
			debug.exit("klmapi", CLASS_NAME, methodName, keyGroupName);
			return keyGroupName;
			
		} 
		
		debug.exit("klmapi", CLASS_NAME, methodName, "null");
		return null;
	}
		
	/**
	 * @param keyGroupName
	 * @param context
	 * @return
	 * @throws KMIPException
	 */
	public static KLMKey getNextKeyFromTheGroup(String keyGroupName, KLMUserSession context)
			throws KMIPException { 
		
		// First looks for a key group with this name and returns its next active key; if no such
		// group exists, it returns the first key whose alias equals the name. context must be
		// non-null and its credentials must be DeviceMetadata, because both are dereferenced and
		// cast below.
		debug.entry("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", new Object[]{keyGroupName});
		
		// A null group name returns null without any lookup.
		if( keyGroupName == null ) {
			return null;
		}

		// try the following two different ways of getting the key
		// first, try to get the Key Group, and then get the next key in the group
		// second, if there is no key group, find a key whose alias is the group name

		KLMKey k = null;
		try {
			// This object is only a search template; the group actually returned by getGroup is
			// what the key walk below uses.
			KLMKeyGroup klmGrp = new KLMKeyGroup();
			klmGrp.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());  
			klmGrp.setGroupName(keyGroupName);
			
			DeviceService devService = ServiceFactory.getDeviceService();  
			// ***** below is not quite correct, since type is not name.
			KLMDeviceType devType = devService.lookupDeviceType(context, ((DeviceMetadata)context.getCreds()).getDeviceGroup());
			// When no device type matches, -1 is used as the device type in the search template.
			if(devType != null) {
				int devTypeInt = devType.getInstanceId();
				klmGrp.setDeviceType(devTypeInt);
			}
			else {
				klmGrp.setDeviceType(-1);
			}
			GroupService grpService = ServiceFactory.getGroupService();
			KLMKeyGroup theKeyGroup = (KLMKeyGroup) grpService.getGroup(context, klmGrp);
			
			if(theKeyGroup != null) {
				List<String> keyUuidList = theKeyGroup.getKeyIDs();
				
				// A group with no key IDs is reported as CTGKM1537E, which the caller receives as
				// ItemNotFoundException.
				if(keyUuidList == null || keyUuidList.size() ==0) {
					throw new KLMException("CTGKM1537E", new Object[]{keyGroupName});					
				}
				int i=0;
		        // Holding the shared lock keeps this thread's successive getNextKey calls
		        // together, so no other caller advances the group in between.
		        synchronized (KEY_GET_NEXT_SYNCH_OBJECT) {

		        	// Calls getNextKey at most once per key ID in the group, stopping at the first
		        	// ACTIVE key. Example: with 3 IDs and keys returned as DEACTIVATED then
		        	// ACTIVE, the loop stops after 2 calls; if all 3 are not active, it stops
		        	// after 3.
		        	do {
		        		k = grpService.getNextKey(context, theKeyGroup);
						i++;
		        	}while((k == null || k.getState() !=KeyState.ACTIVE) && i < keyUuidList.size());
		        	// When the calls run out without an active key, the method returns null rather
		        	// than the last inactive key.
		        	if (k != null && k.getState() != KeyState.ACTIVE) {
		        		k = null;
		        	}

		        }

			} else {
				// try to get a key with same alias in "keys" table.
				KLMKey keyMeta = new KLMKey();
				keyMeta.setAlias(keyGroupName);
				// The alias fallback does not check the key's state and takes whichever key the
				// search returns first.
				Collection<KLMKey> keys = APIUtil.getDataStore().searchKeysMeta(keyMeta);
				if(!keys.isEmpty()) {
					Iterator<KLMKey> keyIter = keys.iterator();
					// An empty search result leaves k null, which is returned after a trace
					// message.
					if(keyIter.hasNext()) {
						k = keyIter.next();
					}
				} else {
					debug.trace("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", "Error: key Not found");
				}
			}

		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", ke);
			throw new ItemNotFoundException(ke);
		}
		
		String uuid = (k == null) ? null : k.getUUID();
		debug.exit("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", uuid);
		return k;
	}
	
	/**
	 * Validate that the attribute does not contain any reserved characters
	 * @param attribute
	 * @throws IllegalCharacterException
	 */
	public static void validateReservedChars(Attribute attribute) throws IllegalCharacterException {
		// Throws IllegalCharacterException for the first Name or ObjectGroup value that contains a
		// character from the pattern's bracket class; a null attribute, null values and other
		// attribute types pass unchecked.
		String value = null;
		/* We do not allow '*' and '%' characters in Name or ObjectGroup names
		 */
		String regexp = ".*[\\*|%].*";
		// matches() must cover the whole string, which the leading and trailing .* allow, so the
		// reserved character may appear anywhere in the value.
		if (attribute != null) {
			if (attribute instanceof Name) {
				Name name = (Name) attribute;
				Iterator<IndexedAttributeValue> ite = name.getIterator();
				while (ite.hasNext()) {
				    IndexedAttributeValue iav = ite.next();
				    Name.NameValue nameValue = (Name.NameValue) iav.getAVI();	
				    if (nameValue != null) {
					    value = nameValue.getName(); 
					    if (value != null) {
				    		if (value.matches(regexp)) {
				    			throw new IllegalCharacterException();
				    		}
					    }
				    }
				} // while
			} else if (attribute instanceof ObjectGroup) {
				// Checks every value of the group attribute the same way as names, stopping at the
				// first match.
				ObjectGroup objectGroup = (ObjectGroup) attribute;
				Iterator<IndexedAttributeValue> ite = objectGroup.getIterator();
				while (ite.hasNext()) {
				    IndexedAttributeValue iav = ite.next();
				    ObjectGroup.ObjectGroupValue objectGroupValue = (ObjectGroup.ObjectGroupValue)iav.getAVI();
				    if (objectGroupValue != null) {
				    	value = objectGroupValue.getValue();				        
					    if (value != null) {
				    		if (value.matches(regexp)) {
				    			throw new IllegalCharacterException();
				    		}
					    }			        
				    }
				} // while
			}
		}
	}

}
