package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.UsageSet.Usage;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.AlternativeName;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.attributes.Primitive;
import com.ibm.tklm.kmip.attributes.UsageLimits;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AdapterUtilities
{
	private static Logger logger = Logger.getLogger(AdapterUtilities.class.getName());
	private static TTLVEncoder ttlvEncoder = new TTLVEncoder();
	private static TTLVDecoder ttlvDecoder = new TTLVDecoder();
	private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
	
	public static final String FORMAT_RAW = "RAW";
	public static final String FORMAT_PKCS1 = "PKCS1";
	public static final String FORMAT_PKCS_1 = "PKCS#1";
	public static final String FORMAT_PKCS8 = "PKCS8";
	public static final String FORMAT_PKCS_8 = "PKCS#8";
	public static final String FORMAT_X509 = "X.509";
	public static final String FORMAT_TRANSPARENT_RSA_PRIVATE_KEY = "Transparent RSA Private Key";
	public static final String FORMAT_TRANSPARENT_SYMMETRIC_KEY = "Transparent Symmetric Key";

	public static boolean isNull(Object obj)
	{
		if (obj == null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Function to convert the integer representation of object types
	 * following the KMIP standard to their equivalent in the TKLM server.
	 * 
	 * @param objectType
	 * @return ObjectType
	 */
	public static ObjectType.ObjectTypes getTKLMObjectType(int objectType)
	{
		// Unknown codes, including 9, which the KMIPObject overload below can produce for PGP_KEY,
		// are logged and map to null.
		switch (objectType)
		{
			case KMIP.OBJECT_TYPE_CERTIFICATE:
				return ObjectType.ObjectTypes.CERTIFICATE;
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
				return ObjectType.ObjectTypes.SYMMETRIC_KEY;
			case KMIP.OBJECT_TYPE_PUBLIC_KEY:
				return ObjectType.ObjectTypes.PUBLIC_KEY;
			case KMIP.OBJECT_TYPE_PRIVATE_KEY:
				return ObjectType.ObjectTypes.PRIVATE_KEY;
			case KMIP.OBJECT_TYPE_SPLIT_KEY:
				return ObjectType.ObjectTypes.SPLIT_KEY;
			case KMIP.OBJECT_TYPE_TEMPLATE:
				return ObjectType.ObjectTypes.TEMPLATE;
			case KMIP.OBJECT_TYPE_SECRET_DATA:
				return ObjectType.ObjectTypes.SECRET_DATA;
			case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:
				return ObjectType.ObjectTypes.OPAQUE_OBJECT;
			default:
				logger.error("Unknown KMIP Object Type: " + Utilities.intToHex(objectType));			
		}
		
		return null;
	}
	
	/**
	 *	Function to convert the integer certificate type defined by the KMIP
	 * 	standard to the certificate type string used internally by the
	 *  TKLM server.
	 * 
	 * @param certType
	 * @return
	 * @throws KMIPException
	 */
	public static String getCertificateLCertType(int certType) throws KMIPException
	{
		if (certType == KMIP.CERTIFICATE_TYPE_X509)
		{
			return FORMAT_X509;
		}
		if (certType == KMIP.CERTIFICATE_TYPE_PGP)
		{
			return "PGP";
		}
		
		throw new KMIPException(
				KMIP.REASON_INVALID_FIELD,
				tpr.getString("CTGKM1509E") + " certificate type : " +
				Utilities.intToHex(certType));
	}
	
	/**
	 * Function to convert a certificate type string to the integer
	 * certificate type value defined by the KMIP standard.
	 * 
	 * @param lcertCertType
	 * @return
	 * @throws KMIPException
	 */
	public static int getCertificateType(String lcertCertType) throws KMIPException
	{
		if (lcertCertType == null)
		{
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					tpr.getString("CTGKM1509E") + " certificate type : " +
					"null");
		}
		if (FORMAT_X509.equals(lcertCertType))
		{
			return KMIP.CERTIFICATE_TYPE_X509;
		}
		if ("PGP".equals(lcertCertType))
		{
			return KMIP.CERTIFICATE_TYPE_PGP;
		}
		throw new KMIPException(
				KMIP.REASON_INVALID_FIELD,
				tpr.getString("CTGKM1509E") + " certificate type: " + lcertCertType);
	}
	
	public static int getDigitalSignatureAlgorithm(String javaAlgorithmName) throws KMIPException
	{
		if (javaAlgorithmName != null)
		{
			return new DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue(javaAlgorithmName).getIntValue();
		}
		
		throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Digital Signature Algorithm string is null");
	}
	
	/**
	 *	Function that takes an internal representation for the cryptographic object type
	 * and converts it to the corresponding integer representation defined by KMIP.
	 * 
	 * @param lobject
	 * @return
	 */
	public static int getCryptographicObjectType(ObjectType lobject)
	{
		// Unlike the KMIPObject overload, this one does not map PGP_KEY, so a PGP key yields 0
		// here instead of 9.
		ObjectTypes oType = lobject.getObjectType();
		if (oType.equals(ObjectTypes.CERTIFICATE))
		{
			return KMIP.OBJECT_TYPE_CERTIFICATE;
		}
		if (oType.equals(ObjectTypes.SYMMETRIC_KEY))
		{
			return KMIP.OBJECT_TYPE_SYMMETRIC_KEY;
		}
		if (oType.equals(ObjectTypes.PUBLIC_KEY))
		{
			return KMIP.OBJECT_TYPE_PUBLIC_KEY;
		}
		if (oType.equals(ObjectTypes.PRIVATE_KEY))
		{
			return KMIP.OBJECT_TYPE_PRIVATE_KEY;
		}
		if (oType.equals(ObjectTypes.SPLIT_KEY))
		{
			return KMIP.OBJECT_TYPE_SPLIT_KEY;
		}
		if (oType.equals(ObjectTypes.TEMPLATE))
		{
			return KMIP.OBJECT_TYPE_TEMPLATE;
		}
		if (oType.equals(ObjectTypes.SECRET_DATA))
		{
			return KMIP.OBJECT_TYPE_SECRET_DATA;
		}
		if (oType.equals(ObjectTypes.OPAQUE_OBJECT))
		{
			return KMIP.OBJECT_TYPE_OPAQUE_OBJECT;
		}
		// An unmapped type gives 0 instead of an exception, so callers must treat 0 as unknown.
		logger.error("Unknown object type: " + oType);
		return 0;
		
	}
	
	/**
	 * Function to convert the String representation of a cryptographic
	 * algorithm to the corresponding integer representation defined by KMIP.
	 * 
	 * @param algorithm
	 * @return
	 * @throws KMIPException
	 */
	public static int getCryptographicAlgorithm(String algorithm) throws KMIPException
	{
		if (algorithm == null)
		{
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					tpr.getString("CTGKM1509E") +
					" cryptographic algorithm : " + "null");
		}
		if ("AES".equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_AES;
		}
		if ("RSA".equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_RSA;
		}
		// Three spellings map to 2, but getCryptographicAlgorithm(int) returns only the TRIPLE_DES
		// name, so a round trip normalises the spelling.
		if ("DESede".equalsIgnoreCase(algorithm) || "3DES".equalsIgnoreCase(algorithm) || AlgorithmType.TRIPLE_DES.name().equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_3DES;
		}
		if ("DES".equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_DES;
		}
		if ("DSA".equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_DSA;
		}
		if ("ECDSA".equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_ECDSA;
		}
		if ("HmacSHA1".equalsIgnoreCase(algorithm))
		{
			return KMIP.ALGORITHM_HMAC_SHA1;
		}
		// The short forms HmacSHA2 and HmacSHA5 are accepted as aliases here. They come back as
		// the full enum names from the reverse mapping.
		if ("HmacSHA256".equalsIgnoreCase(algorithm) || "HmacSHA2".equalsIgnoreCase(algorithm)) {
			return KMIP.ALGORITHM_HMAC_SHA256;
		}	
		if ("HmacSHA512".equalsIgnoreCase(algorithm) || "HmacSHA5".equalsIgnoreCase(algorithm)) {
			return KMIP.ALGORITHM_HMAC_SHA512;
		}	
		if ("HmacMD5".equalsIgnoreCase(algorithm)){
			return KMIP.ALGORITHM_HMAC_MD5;
		}
		if ("HmacSHA224".equalsIgnoreCase(algorithm)) {
			return KMIP.ALGORITHM_HMAC_SHA224;
		}
		if ("HmacSHA384".equalsIgnoreCase(algorithm)) {
			return KMIP.ALGORITHM_HMAC_SHA384;
		}
		logger.error("Could not determine key algorithm (" + algorithm + ")");

		throw new KMIPException(
				KMIP.REASON_INVALID_FIELD,
				tpr.getString("CTGKM1509E") +
				" cryptographic algorithm : " + algorithm);
	}
	
	public static String getCryptographicAlgorithm(int algorithm) throws KMIPException
	{
		String result;
		switch (algorithm)
		{
			case KMIP.ALGORITHM_DES:
				result = AlgorithmType.DES.name();
				break;
			case KMIP.ALGORITHM_3DES:
				result = AlgorithmType.TRIPLE_DES.name();
				break;
			case KMIP.ALGORITHM_AES:
				result = AlgorithmType.AES.name();
				break;
			case KMIP.ALGORITHM_RSA:
				result = AlgorithmType.RSA.name();
				break;
			case KMIP.ALGORITHM_DSA:
				result = AlgorithmType.DSA.name();
				break;
			case KMIP.ALGORITHM_ECDSA:
				result = AlgorithmType.ECDSA.name();
				break;
			case KMIP.ALGORITHM_HMAC_SHA1:
				result = AlgorithmType.HmacSHA1.name();
				break;
			case KMIP.ALGORITHM_HMAC_SHA224:
				result = AlgorithmType.HmacSHA224.name();
				break;
			case KMIP.ALGORITHM_HMAC_SHA256:
				result = AlgorithmType.HmacSHA256.name();
				break;
			case KMIP.ALGORITHM_HMAC_SHA384:
				result = AlgorithmType.HmacSHA384.name();
				break;
			case KMIP.ALGORITHM_HMAC_SHA512:
				result = AlgorithmType.HmacSHA512.name();
				break;
			case KMIP.ALGORITHM_HMAC_MD5:
				result = AlgorithmType.HmacMD5.name();
				break;			
			default:
				throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
						tpr.getString("CTGKM1509E") +
						" cryptographic algorithm: " + Utilities.intToHex(algorithm));
		}
		return result;
	}
	
	/**
	 * Function to convert the state type to
	 * the equivalent integer representation defined by KMIP.
	 * @param state
	 * @return
	 * @throws KMIPException
	 */
	public static int getState(StateType state) throws KMIPException
	{
		int intState;
		if (state == StateType.PRE_ACTIVE)
		{
			intState = KMIP.STATE_PRE_ACTIVE;
		}
		else if (state == StateType.ACTIVE)
		{
			intState = KMIP.STATE_ACTIVE;
		}
		else if (state == StateType.DEACTIVATED)
		{
			intState = KMIP.STATE_DEACTIVATED;
		}
		else if (state == StateType.COMPROMISED)
		{
			intState = KMIP.STATE_COMPROMISED;
		}
		else if (state == StateType.DESTROYED)
		{
			intState = KMIP.STATE_DESTROYED;
		}
		else if (state == StateType.DESTROYED_COMPROMISED)
		{
			intState = KMIP.STATE_DESTROYED_COMPROMISED;
		}
		else
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					tpr.getString("CTGKM1509E") + " state : " + state);
		}
		return intState;
	}

	/**
	 * Function that takes an internal representation for the cryptographic object type
	 * and converts it to the corresponding integer representation defined by KMIP.
	 *   
	 * @param kObject
	 * @return
	 */
	public static int getCryptographicObjectType(KMIPObject kObject)
	{
		ObjectTypes oType = kObject.getObjectType().getObjectType();
		if (oType.equals(ObjectTypes.CERTIFICATE))
		{
			return KMIP.OBJECT_TYPE_CERTIFICATE;
		}
		if (oType.equals(ObjectTypes.SYMMETRIC_KEY))
		{
			return KMIP.OBJECT_TYPE_SYMMETRIC_KEY;
		}
		if (oType.equals(ObjectTypes.PUBLIC_KEY))
		{
			return KMIP.OBJECT_TYPE_PUBLIC_KEY;
		}
		if (oType.equals(ObjectTypes.PRIVATE_KEY))
		{
			return KMIP.OBJECT_TYPE_PRIVATE_KEY;
		}
		if (oType.equals(ObjectTypes.SPLIT_KEY))
		{
			return KMIP.OBJECT_TYPE_SPLIT_KEY;
		}
		if (oType.equals(ObjectTypes.TEMPLATE))
		{
			return KMIP.OBJECT_TYPE_TEMPLATE;
		}
		if (oType.equals(ObjectTypes.SECRET_DATA))
		{
			return KMIP.OBJECT_TYPE_SECRET_DATA;
		}
		if (oType.equals(ObjectTypes.OPAQUE_OBJECT))
		{
			return KMIP.OBJECT_TYPE_OPAQUE_OBJECT;
		}
		if (oType.equals(ObjectTypes.PGP_KEY))
		{
			return 9;
		}
		logger.error("Unknown object type: " + oType);
		return 0;
	}
	
	public static StateType getLObjectState(int state) throws KMIPException
	{
		StateType lState;
		if (state == KMIP.STATE_PRE_ACTIVE)
		{
			lState = StateType.PRE_ACTIVE;
		}
		else if (state == KMIP.STATE_ACTIVE)
		{
			lState = StateType.ACTIVE;
		}	
		else if (state == KMIP.STATE_DEACTIVATED)
		{
			lState = StateType.DEACTIVATED;
		}
		else if (state == KMIP.STATE_COMPROMISED)
		{
			lState = StateType.COMPROMISED;
		}
		else if (state == KMIP.STATE_DESTROYED)
		{
			lState = StateType.DESTROYED;
		}
		else if (state == KMIP.STATE_DESTROYED_COMPROMISED)
		{
			lState = StateType.DESTROYED_COMPROMISED;
		}
		else		
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + " state : " + Utilities.intToHex(state));
		}
		return lState;
	}
	
	/**
	 * @param allowed List of allowed attributes for the operation; if it is exceeded
	 * an exception listing the offending attributes is thrown.
	 * @param given Attributes provided by the client, checked by name against the allowed list.
	 * @param operation The KMIP operation being performed.
	 * @throws KMIPException
	 */

	public static void checkAllowedAttributes(TreeSet<String> allowed, Attribute[] given, int operation) throws KMIPException
	{
		if (given == null || given.length == 0)
		{
			/* There are no attributes to check. */
			return;
		}
		
		/* Flatten out the attributes so that we can just check for whether or not the */
		/*	string name is contained, as opposed to comparing instances that are */
		/*	equivalent.  This makes things too complicated. */
		TreeSet<String> givenset = new TreeSet<String>();
		for (int i = 0; i < given.length; ++i)
		{
			// Duplicate attribute names collapse into one entry here, so each name is reported at
			// most once.
			givenset.add(given[i].getAttributeName());
		}

		AdapterUtilities.checkAllowedAttributes(allowed, givenset, operation);
	}
	
	/**
	 * @param linkType
	 * @return
	 * @throws KMIPException
	 */
	public static LinkType getLinkType(int linkType) throws KMIPException
	{
		// The branches are ordered by use rather than by value. Together they cover link codes
		// 0x101 to 0x107, and anything else is rejected with result code 256 instead of 7.
		if (linkType == KMIP.LINK_PRIVATE_KEY_LINK)
		{
			return LinkType.PRIVATE_KEY;
		}
		if (linkType == KMIP.LINK_PUBLIC_KEY_LINK)
		{
			return LinkType.PUBLIC_KEY;
		}
		if (linkType == KMIP.LINK_DERIVATION_BASE_OBJECT_LINK)
		{
			return LinkType.DERIVATION_BASE_OBJECT;
		}
		if (linkType == KMIP.LINK_DERIVED_KEY_LINK)
		{
			return LinkType.DERIVED_KEY;
		}
		if (linkType == KMIP.LINK_CERTIFICATE_LINK)
		{
			return LinkType.CERTIFICATE;
		}
		if (linkType == KMIP.LINK_REPLACEMENT_OBJECT_LINK)
		{
			return LinkType.REPLACEMENT_OBJECT;
		}
		if (linkType == KMIP.LINK_REPLACED_OBJECT_LINK)
		{
			return LinkType.REPLACED_OBJECT;
		}
		throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Linktype does not have internal server representation equivalent: " +
				Utilities.getEnumerationAsString(KMIP.TAG_LINK_TYPE, linkType));
	}
	
	/**
	 * @param allowed List of allowed attributes for the operation, iterate over given attribs <br>
	 * if an attrib not present in allowed then an exception is thrown<br>
	 * Client custom attributes are always accepted; server custom attributes are accepted for Locate.
	 * @throws KMIPException
	 */
	public static void checkAllowedAttributes(TreeSet<String> allowed, TreeSet<String> given, int operation) throws KMIPException
	{
		if ((given == null) || (given.size() == 0))
		{
			/* There are no attributes to check. */
			return;
		}
		
		// A null or empty allowed set disables the check entirely, so every given name is
		// accepted.
		if (allowed == null || allowed.size() <= 0)
		{
			/* No filtering to be performed. */
			return;
		}

		StringBuilder sb = null;

		/* Loop through the list of names and determine if they ALL exist within */
		/*	the allowed attributes list, and if not generate an appropriate */
		/*	exception reflecting the full list of attributes that are NOT */
		/*	supported. */
		Iterator<String> i = given.iterator();
		while (i.hasNext())
		{
			String attribToCheck = i.next();
			
			// The x- prefix is checked before the allowed list, so client custom names pass for
			// every operation, even when allowed is non-empty.
			boolean isClientCustom = attribToCheck.startsWith("x-");
			if (isClientCustom) continue;
		
			boolean isAllowed = allowed.contains(attribToCheck);
			if (isAllowed) continue;

			/* Allow custom defined attributes from the server for locate operation */
			boolean isServerCustom = attribToCheck.startsWith("y-");
			// Operation code 8 is the only one for which y- server custom names are accepted when
			// they are not in the allowed list.
			boolean isLocate = KMIP.OPERATION_LOCATE == operation;
			if(isLocate && isServerCustom) continue;
			
			if (sb == null)
			{
				sb = new StringBuilder();
				sb.append(attribToCheck);
			}
			else
			{
				sb.append(", ");
				sb.append(attribToCheck);
			}
		}
		
		if (sb != null)
		{
			// Every rejected name is gathered before throwing, separated by ", ". The names follow
			// TreeSet order, and are appended directly after the message text.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					tpr.getString("CTGKM1509E") + sb.toString());
		}
	}
	
	/**
	 * @param addOp	Whether this is an add operation or not (otherwise it is a modification of an existing attribute)
	 * @param name	attribute name 
	 * @param value <br>The value of the attribute to check
	 * @param existing <br>The collection of existing attributes of the object
	 * @param added <br>The collection of attributes to add
	 * @return The appropriate KMIPAttribute corresponding to the new attribute.
	 */
	public static KMIPAttribute getNewAttribute(boolean addOp, String name, KMIPAttributeValue value, ArrayList<KMIPAttribute> existing, ArrayList<KMIPAttribute> added)
	{
		// An empty or null added list returns null before the Usage Limits count is touched, so
		// the value is changed only when there is something to match against.
		if (added == null || added.size() == 0)
		{
			/* There are no new attributes - just return NULL. */
			return null;
		}
		
		if ("Usage Limits".equals(name) && (value instanceof UsageLimits))
		{
			/* Set the usage limit count to its total. */
			UsageLimits ul = (UsageLimits)value;
			// This changes the caller's value object in place, before the equality search, so the
			// value compared below already has its count equal to its total.
			ul.setCount(ul.getTotal());
		}
		
		/* First check for equality and return the first instance that matches. */
		for (int i = 0; i < added.size(); ++i)
		{
			KMIPAttribute ret = added.get(i);
			if (ret == null) continue;
			// value is dereferenced here, so a null value with a non-empty added list throws
			// NullPointerException.
			if (value.equals(ret.getValue()))
			{
				return ret;
			}
		}
		
		/* If no equality matches are found, then do more. */
		
		int exist;
		if (existing == null)
		{
			exist = 0;
		}
		else
		{
			exist = existing.size();
		}
		
		// With nothing existing and a single candidate, the only added attribute is returned even
		// though it did not equal value.
		if ((exist == 0) && (added.size() == 1))
		{
			return added.get(0);
		}
		
		for (int i = 0; i < exist; ++i)
		{
			// This removes the existing attributes from the caller's added list, so that list is
			// changed by this call. Removal uses equals and drops only the first match for each
			// existing entry.
			added.remove(existing.get(i));
		}
		
		if (added.size() == 1)
		{
			return added.get(0);
		}
		else if (added.size() == 0)
		{
			logger.error("No new attributes");
			return null;
		}
		else
		{
			/* If there is more than one attribute in "added", we still use the first. */
			logger.error("More than one attribute changed, returning the first one");

			// added.get(i) may be a null entry, since the loop above skips nulls but does not
			// remove them; toString would then throw.
			for (int i = 0; i < added.size(); ++i)
			{
				logger.error(i + ": " + added.get(i).toString());
			}

			return added.get(0);
		}
	}
	
	public static String getUsage(int usage) throws KMIPException
	{
		UsageSet set = new UsageSet();

		// Each KMIP mask bit maps to one Usage, with 0x01 for SIGN up to 0x80000 for
		// TRANSLATE_UNWRAP. Bits above 0x80000 are ignored. For example, usage 0x0C sets ENCRYPT
		// and DECRYPT.
		if ((usage & KMIP.CRYPTO_USAGE_SIGN) != 0)
		{
			set.set(Usage.SIGN);
		}

		if ((usage & KMIP.CRYPTO_USAGE_VERIFY) != 0)
		{
			set.set(Usage.VERIFY);
		}

		if ((usage & KMIP.CRYPTO_USAGE_ENCRYPT) != 0)
		{
			set.set(Usage.ENCRYPT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_DECRYPT) != 0)
		{
			set.set(Usage.DECRYPT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_WRAP_KEY) != 0)
		{
			set.set(Usage.WRAP);
		}

		if ((usage & KMIP.CRYPTO_USAGE_UNWRAP_KEY) != 0)
		{
			set.set(Usage.UNWRAP);
		}

		if ((usage & KMIP.CRYPTO_USAGE_EXPORT) != 0)
		{
			set.set(Usage.EXPORT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_MAC_GENERATE) != 0)
		{
			set.set(Usage.KMIP_MAC_GENERATE);
		}

		if ((usage & KMIP.CRYPTO_USAGE_MAC_VERIFY) != 0)
		{
			set.set(Usage.KMIP_MAC_VERIFY);
		}

		if ((usage & KMIP.CRYPTO_USAGE_DERIVE_KEY) != 0)
		{
			set.set(Usage.DERIVE);
		}

		if ((usage & KMIP.CRYPTO_USAGE_CONTENT_COMMITMENT) != 0)
		{
			set.set(Usage.KMIP_CONTENT_COMMIT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_KEY_AGREEMENT) != 0)
		{
			set.set(Usage.KMIP_KEY_AGREEMENT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_CERTIFICATE_SIGN) != 0)
		{
			set.set(Usage.KMIP_CERTIFICATE_SIGN);
		}

		if ((usage & KMIP.CRYPTO_USAGE_CRL_SIGN) != 0)
		{
			set.set(Usage.KMIP_CRL_SIGN);
		}

		if ((usage & KMIP.CRYPTO_USAGE_GENERATE_CRYPTOGRAM) != 0)
		{
			set.set(Usage.GENERATE_CRYPTOGRAM);
		}

		if ((usage & KMIP.CRYPTO_USAGE_VALIDATE_CRYPTOGRAM) != 0)
		{
			set.set(Usage.VALIDATE_CRYPTOGRAM);
		}

		if ((usage & KMIP.CRYPTO_USAGE_TRANSLATE_ENCRYPT) != 0)
		{
			set.set(Usage.TRANSLATE_ENCRYPT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_TRANSLATE_DECRYPT) != 0)
		{
			set.set(Usage.TRANSLATE_DECRYPT);
		}

		if ((usage & KMIP.CRYPTO_USAGE_TRANSLATE_WRAP) != 0)
		{
			set.set(Usage.TRANSLATE_WRAP);
		}

		if ((usage & KMIP.CRYPTO_USAGE_TRANSLATE_UNWRAP) != 0)
		{
			set.set(Usage.TRANSLATE_UNWRAP);
		}

		return set.toString();
		
	}

	
	/**
	 * Function that determines the usage mask that is compatible with the
	 * usage mask specification used in the KMIP standard.
	 * 
	 * @param usage	the appropriate usage flag (mask) by mapping the usage mask
	 * types that are a part of the TKLM server to the KMIP standard.
	 * 
	 * @return the KMIP usage mask.
	 */
	public static int getUsage(String usage)
	{
		// This is the reverse of getUsage(int), but only SIGN through KMIP_CRL_SIGN are mapped
		// back. Cryptogram and translate usages do not survive a round trip. For example, SIGN
		// plus DECRYPT gives 1 + 8 = 9.
		int kmipUsage = 0;
		
		// The string must follow the getUsagefromString layout and hold at least USAGE_MAX
		// characters.
		UsageSet set = AdapterUtilities.getUsagefromString(usage);
		
		if (set.get(Usage.SIGN))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_SIGN;
		}
		
		if (set.get(Usage.VERIFY))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_VERIFY;
		}
		
		if (set.get(Usage.ENCRYPT))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_ENCRYPT;
		}
		
		if (set.get(Usage.DECRYPT))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_DECRYPT;
		}
		
		if (set.get(Usage.WRAP))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_WRAP_KEY;
		}
		
		if (set.get(Usage.UNWRAP))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_UNWRAP_KEY;
		}
		
		if (set.get(Usage.EXPORT))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_EXPORT;
		}
		
		if (set.get(Usage.KMIP_MAC_GENERATE))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_MAC_GENERATE;
		}
		
		if (set.get(Usage.DERIVE))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_DERIVE_KEY;
		}
		
		if (set.get(Usage.KMIP_CONTENT_COMMIT))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_CONTENT_COMMITMENT;
		}
		
		if (set.get(Usage.KMIP_KEY_AGREEMENT))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_KEY_AGREEMENT;
		}
		
		if (set.get(Usage.KMIP_CERTIFICATE_SIGN))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_CERTIFICATE_SIGN;
		}
		
		if (set.get(Usage.KMIP_CRL_SIGN))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_CRL_SIGN;
		}
		
		if (set.get(Usage.KMIP_MAC_VERIFY))
		{
			kmipUsage += KMIP.CRYPTO_USAGE_MAC_VERIFY;
		}
		
		return kmipUsage;
	}
	
	/**
	 * 	This function parses the provided String and sets the enabled usages
	 * 	(the 1's).
	 *  @param s
	 *  @return A usage set where all values specified in the string are set.
	 */
	public static UsageSet getUsagefromString(String s)
	{
		UsageSet us = new UsageSet();
		
		// Position i in the string is the i-th set bit, so the string must hold at least USAGE_MAX
		// characters. A shorter string throws StringIndexOutOfBoundsException, and a null string
		// throws NullPointerException. Characters other than '1' leave the bit clear.
		for (int i = 0; i < USAGE_MAX; ++i)
		{
			if (s.charAt(i) == '1')
			{
				us.set(i);
			}
		}
		
		return us;
	}


	/**
	 * Get the attribute value TTLV hex string, strip out the
	 * prefix, then decode it. If the value cannot be decoded as TTLV,
	 * the whole string is returned as a text string.
	 * 
	 * @param ttlvString
	 * @param ttlvPrefix
	 * @return
	 * @throws KMIPException
	 */
	public static KMIPDataTypeObject getAttributeValueFromTTLVString(
			String ttlvString, String ttlvPrefix) throws KMIPException
	{
		// The prefix is removed by length only; its content is not checked against ttlvString. A
		// prefix longer than the string throws StringIndexOutOfBoundsException.
		String value = ttlvString.substring(ttlvPrefix.length());
		KMIPDataTypeObject result = null;
					
		try 
		{
			// Any decode failure, including bad hex, is logged at debug level and swallowed, so a
			// caller never sees a decode exception from this step.
			result = ttlvDecoder.decode(new ByteArrayInputStream(Utilities.hexStringToByteArray(value)));
		}
		catch (Exception e)
		{
			logger.debug("Error decoding custom attribute value, maybe it's not TTLV?", e);
		}
		
		if (result != null)
		{
			return result;
		}
		
		logger.error("Attribute value not encoded TTLV");
		// The fallback wraps the whole original string, prefix included, not just the stripped
		// value.
		return new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, ttlvString);
	}

	/**
	 * Encode the TTLV object and represent it as a hex string.
	 * 
	 * @param value
	 * @return
	 * @throws KMIPException
	 */
	public static String getAttributeValueAsTTLVString(KMIPDataTypeObject value) 
		throws KMIPException
	{
		String encoded = null;
		
		try 
		{
			encoded = Utilities.byteArrayToHexString(ttlvEncoder.encode(value));
		}
		catch (Exception e)
		{
			// The cause of the encode failure is dropped; only the message key reaches the caller.
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, Messages.getString(
					"TKLMAdapter.1"));
		}
		
		return encoded;
	}
	
	/**
	 * In some instances, an Attribute does not have a backed value for it within
	 * the TKLM server context.  In this case, a dummy attribute value is created.
	 * 
	 * @param name
	 * @return A dummy attribute value which corresponds to a specific name/type
	 *           value of the attribute.
	 * @throws KMIPException
	 */
	public static KMIPAttributeValue createDummyValue(String name) throws KMIPException
	{
		// Each dummy is a placeholder built only to fill the named slot; its contents are fixed
		// text or numbers. Names are matched exactly, and only the x- and y- prefixes cover custom
		// attributes.
		if ("Usage Limits".equals(name))
		{
			return new UsageLimits(1L, 1L, KMIP.USAGE_LIMITS_UNIT_OBJECT);
		}
		if ("Name".equals(name))
		{
			return new Name("DummyName", KMIP.NAME_UNINTERPRETED_TEXT_STRING);
		}
		if ("Alternative Name".equals(name))
		{
			return new AlternativeName("DummyAlternativeName", 1);
		}
		if ("Object Group".equals(name))
		{
			return new Primitive(new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, "Dummy Object Group"));
		}
		if ("Application Specific Information".equals(name))
		{
			return new ApplicationSpecificID("Dummy App Name", "Dummy App ID");
		}
		if ("Cryptographic Parameters".equals(name))
		{
			return new CryptographicParameters(1, 1, 1, 1);
		}
		if ("Contact Information".equals(name))
		{
			return new Primitive(new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, "Dummy Owner"));
		}
		// A null name passes the equals checks above and throws NullPointerException here.
		if (name.startsWith("x-") || name.startsWith("y-"))
		{
			return new Primitive(new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE, "Dummy Custom String Attribute"));
		}
		
		throw new KMIPException(
				KMIP.REASON_INVALID_FIELD,
				tpr.getString("CTGKM1509E") + 
				" attribute name : " + name);  
	}

	/**
	 * This method compares input objects and attributeName sent by the client
	 * and looks for a match and then returns the matching instance.
	 * 
	 * @param commonObj
	 * @param publicObj
	 * @param privateObj
	 * @param attributeName
	 * @return
	 * @throws KMIPException
	 */
	public static Object matchCommonPublicPrivate(
			Object commonObj, Object publicObj, Object privateObj, 
			String attributeName) throws KMIPException
	{
		// With no common value, public and private must agree, as decided by Utilities.equals, and
		// the public one is returned. If they disagree, the attribute is rejected.
		if (isNull(commonObj))
		{
			if (Utilities.equals(publicObj, privateObj))
			{
				return publicObj;
			}
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + " attributeName: " + attributeName);  
		}
		else	
		{
			boolean publicIsNull = AdapterUtilities.isNull(publicObj);
			boolean privateIsNull = AdapterUtilities.isNull(privateObj);
			
			if (publicIsNull && privateIsNull)
			{
				// no conflicts.
				return commonObj;
			}
			else
			{
				// A non-null side must equal the common value. A null side is treated as no
				// opinion, so common wins when only one side is given and it agrees.
				if (!publicIsNull && !Utilities.equals(commonObj,publicObj))
				{
					throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + 
							"attributeName: " + attributeName);  		
				}
				else if (!privateIsNull && !Utilities.equals(commonObj,privateObj))
				{
					throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + 
							"attributeName: " + attributeName);  
				}
			}
		}
		return commonObj;
	}
	
	/**
	 * @param mask
	 * @return true if Storage Status mask indicates On-line in a KMIP Storage Status mask attribute.
	 */
	public static boolean checkOnline(int mask) {
		// Each test reads a single bit and ignores the others. For example, mask 3 is both on-line
		// and archived.
		return (mask & KMIP.STORAGE_STATUS_ONLINE_STORAGE) == KMIP.STORAGE_STATUS_ONLINE_STORAGE;
	}

	/**
	 * @param mask
	 * @return true if Storage Status mask indicates Archived in a KMIP Storage Status mask attribute.
	 */
	public static boolean checkArchive(int mask) {
		return (mask & KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE) == KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE;
	}
	/**
	 * Validate the crypto parameters in a request with those in the server.
	 * If the request crypto parameters is null, return the first crypto parameter from list of
	 * parameters in the server
	 * 
	 * @param context
	 * @param reqParams
	 * @param objParams
	 * @return
	 * @throws KMIPException
	 */
	public static CryptographicParameters checkCryptoParameters(KMIPSessionContext context, CryptographicParameters reqParams, Parameters objParams) 
		throws KMIPException 
	{
		if (objParams == null)
		{
			/* If no attribute value is present for the encryption/MAC key, throw an exception. */
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "No Cryptographic Parameters attribute values specified for "
					+ "the Encryption and/or MAC/Signature Key");
		}
		else if (reqParams == null) {	
			/* If request contains no cryptographic parameters, use the first
			 * Cryptographic Parameters attribute of the encryption/MAC key */
			return convert(objParams,1)[0];
		}		
		else
		{
			Iterator<IndexedAttributeValue> iter = objParams.getIterator();
			while (iter.hasNext())
			{
				IndexedAttributeValue iav = iter.next();
				Parameters.ParametersValue cryptoParams = (Parameters.ParametersValue) iav.getAVI();
				// The first stored instance that matches ends the search, and the request's own
				// object is returned rather than the stored one.
				if (compareCryptoParams(reqParams,cryptoParams)) return reqParams;
			}
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Cryptographic Parameters specified in request does not match "
					+ "any Cryptographic Parameter attribute value specified for the Encryption and/or MAC/Signature Key");
		}
	}
	
	/**
	 * Returns true only when all four fields match, where a field absent on both sides counts as a
	 * match. A field set on one side and absent on the other is a mismatch, so a request that
	 * omits padding will not match a stored value that has padding.
	 */
	private static boolean compareCryptoParams(CryptographicParameters reqParams, Parameters.ParametersValue cryptoParams) {
		NullInteger reqBlockCipherMode = new NullInteger(reqParams.getBlockCipherMode());
		NullInteger reqPaddingMethod = new NullInteger(reqParams.getPaddingMethod());
		NullInteger reqHashingAlgorithm = new NullInteger(reqParams.getHashingAlgorithm());
		NullInteger reqKeyRole = new NullInteger(reqParams.getKeyRoleType());	
		
		Integer modeI = null;
		Integer padI = null;
		Integer hashI = null;
		Integer roleI = null;
		if (cryptoParams.getMode() != null) modeI = cryptoParams.getMode().getValue();
		if (cryptoParams.getPadding() != null) padI = cryptoParams.getPadding().getValue();
		if (cryptoParams.getHash() != null) hashI = cryptoParams.getHash().getValue();
		if (cryptoParams.getRole() != null) roleI = cryptoParams.getRole().getValue();
		
		//validate
		if (!reqBlockCipherMode.equals(modeI)) return false;
		if (!reqPaddingMethod.equals(padI)) return false;
		if (!reqHashingAlgorithm.equals(hashI)) return false;		
		if (!reqKeyRole.equals(roleI)) return false;
		
		return true;
	}

	/**
	 *	Determine if a string list contains a given candidate string.
	 * 
	 * @param strings
	 * @param candidate
	 * @return the index of the candidate, or -1 if not found
	 */
	public static int contains(String[] strings, String candidate){
		// Null or empty input gives -1, just as a value that is not found does. Matching is
		// case-sensitive, and the first matching index is returned.
		if (strings == null || strings.length == 0)
		{
			logger.debug("String collection is empty");
			return -1;
		}
		if (candidate == null)
		{
			logger.debug("Candidate string is null");
			return -1;
		}
		for (int i = 0; i < strings.length; ++i)
		{
			if (candidate.equals(strings[i]))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Convert Tivoli Key Lifecycle Cryptographic Parameters to KMIP Cryptographic Parameters
	 * (Maps Tivoli Key Lifecycle parameters type: Parameters, to KMIP cryptographic parameters
	 * type: CryptographicParameters)
	 * 
	 * @param klmParameters The Tivoli Key Lifecycle Cryptographic Parameters (an array of Parameter Values)
	 * @param maxInstances The limit of the number of parameters to return
	 * @return an array of KMIP Cryptographic Parameters
	 */
	public static CryptographicParameters[] convert(Parameters klmParameters, int maxInstances) {
		ArrayList<CryptographicParameters> answers = new ArrayList<CryptographicParameters>();
		if ((klmParameters!= null) && (maxInstances>0)) {
			Iterator<IndexedAttributeValue> iter = klmParameters.getIterator();
			// answerCount limits the output to maxInstances entries, taken in iterator order. A
			// maxInstances of zero or less, or null parameters, yields an empty array.
			for(int answerCount = 0;iter.hasNext() && answerCount<maxInstances; answerCount++) {
				Integer blockCipherMode = null;
				Integer paddingMethod = null;
				Integer hashingAlgorithm = null;
				Integer keyRoleType = null;					
				IndexedAttributeValue iav = iter.next();
				Parameters.ParametersValue pv = (Parameters.ParametersValue) iav.getAVI();
				Parameters.Mode mode = pv.getMode();
				if (mode != null) blockCipherMode = mode.getValue();
				Parameters.Padding padding = pv.getPadding();
				if (padding!=null) paddingMethod = padding.getValue();
				Parameters.Hash hash = pv.getHash();
				if (hash!=null) hashingAlgorithm = hash.getValue();
				Parameters.Role role = pv.getRole();
				if (role !=null) keyRoleType = role.getValue();					
				CryptographicParameters kcp = 
					new CryptographicParameters(blockCipherMode,paddingMethod,hashingAlgorithm,keyRoleType);
				answers.add(kcp);
			}
		}
		return answers.toArray(new CryptographicParameters[0]);
	}
	
	/* Integer wrapper whose equals treats two nulls as equal. */
	private static class NullInteger {
		private Integer value;
		NullInteger(Integer intVal) {
			value = intVal;
		}
		@Override
		public boolean equals(Object thisObj) {
			boolean ans = false;
			if (value==null) {
				if (thisObj == null) ans = true;
			} else {
				ans = value.equals(thisObj);
			}
			return ans;
		}
	}

		
	/**
	 * Sized from the Usage enum, so getUsagefromString reads exactly one character per declared
	 * usage. Adding a Usage constant lengthens the string every caller must pass.
	 */
	public static final int USAGE_MAX = UsageSet.Usage.values().length;
}
