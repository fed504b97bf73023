/*
 * Adapts decoded KMIP requests to a back-end key service and converts the results back into KMIP
 * objects, attributes and reason codes. Class loading reads configuration once: it picks the
 * crypto helper, the random generator, the read-only flag and the username and device credential
 * lists. Any failure is kept and thrown again by every constructor call. A synchronous operation
 * rejects critical message extensions, refuses mutating work on a read-only system, builds a user
 * session from the session context, converts request attributes, calls the static service and
 * converts any server-supplied attributes back for the client's protocol version. Back-end
 * exceptions go through handleException to get KMIP reason codes; whatever it does not map becomes
 * a general failure, and asynchronous-correlation variants report that no outstanding operation
 * exists.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.PropertyChecker;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.KMIPTKLMSessionContext;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialUsernamePassword;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;
import com.ibm.tklm.kmip.baseobjects.KMIPv13RngParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.util.KMIPCrypto;
import com.ibm.tklm.kmip.util.KMIPCryptoImpl;
import com.ibm.tklm.kmip.util.KMIPv11CryptoImpl;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.ThumbCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.KLMOperation;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentKeyMaterial;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentSymmetricKey;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPOpaqueObject;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.managedobjects.KMIPTemplate;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import javax.crypto.SecretKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.kmip.attributes.Fresh;
import com.ibm.tklm.kmip.attributes.KMIPv11Attribute;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
import java.util.Iterator;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.kmip.keys.OpaqueSecretKey;
import com.ibm.tklm.common.kmip.keys.PrivateSecretKey;
import com.ibm.tklm.common.kmip.keys.PublicSecretKey;
import com.ibm.tklm.common.kmip.keys.RawSecretKey;
import com.ibm.tklm.common.kmip.keys.TransparentSecretKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyValue;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPublicKey;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.CertificateIssuer;
import com.ibm.tklm.kmip.attributes.CertificateSubject;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;

/**
 * This class is the KMIP service class for the KMIP server.
 *
 * @see
 * com.ibm.tklm.kmip.adapter.KMIPv11ServiceInterface
 *
 */
public class KMIPService implements KMIPv11ServiceInterface
{
    /* Trace information */
    private static String CLASS_NAME = KMIPService.class.getName();
    /**
     * Shared trace facility; most methods log entry, exit and exceptions under the "kmipserver"
     * component with CLASS_NAME and the method name.
     */
    protected static KMSDebug debug = KMSDebug.getInstance();

    public static final String CERT_TYPE_X509 = "X.509";
    public static final String CERT_TYPE_PGP = "PGP";

    /**
     * Configuration key read by getTimeout; its value is reported in the vendor identification
     * returned by Query.
     */
    public static final String ATTR_KMIP_SSL_TIMEOUT = "KMIPListener.ssl.timeout";
    /**
     * Fallback used by getTimeout when the configured SSL timeout is missing, negative or cannot
     * be parsed as an integer.
     */
    public static final int DEFAULT_TIMEOUT = 5;

    /**
     * The isVersion1x helpers compare against literal major and minor numbers through
     * compareToCurrentVersion rather than against these constants.
     */
    public static final KMIPProtocolVersion kmipv10 = new KMIPProtocolVersion(1, 0);
    public static final KMIPProtocolVersion kmipv11 = new KMIPProtocolVersion(1, 1);
    public static final KMIPProtocolVersion kmipv12 = new KMIPProtocolVersion(1, 2);
    public static final KMIPProtocolVersion kmipv13 = new KMIPProtocolVersion(1, 3);

    /**
     * Order matters: discoverVersions walks this list from the start, so its responses come out
     * newest version first.
     */
    private static ArrayList<KMIPProtocolVersion> preferredResponseVersions = new ArrayList<KMIPProtocolVersion>();

    static
    {
        // Newest first: 1.3, 1.2, 1.1, then 1.0.
        preferredResponseVersions.add(kmipv13);
        preferredResponseVersions.add(kmipv12);
        preferredResponseVersions.add(kmipv11);
        preferredResponseVersions.add(kmipv10);
    }

    /**
     * Every argument except the first is null. default_rng starts with this value and keeps it
     * unless the fallback random-generator branch in the later static block runs.
     */
    protected static KMIPv13RngParameters RNG_UNSPEC = new KMIPv13RngParameters(1,
            null,
            null,
            null,
            null,
            null,
            null,
            null);

    /**
     * Differs from RNG_UNSPEC by naming SHA-256 as the hashing algorithm; it becomes default_rng
     * only in the fallback random-generator branch.
     */
    protected static KMIPv13RngParameters RNG_DEFAULT = new KMIPv13RngParameters(3,
            null,
            null,
            KMIP.HASHING_SHA256,
            3,
            null,
            null,
            null);

    /**
     * Not final: the static initializer may replace it with RNG_DEFAULT depending on which
     * SecureRandom lookup succeeds.
     */
    protected static KMIPv13RngParameters default_rng = RNG_UNSPEC;
    /**
     * Set to true only when the configuration value "SimulateFreshKeysForDefaultGroup" equals
     * "true", ignoring case.
     */
    protected static boolean simulateFreshKeysForDefaultGroup = false;

    /**
     * Filled once by the static initializer from the UserCred1..UserCredN entries; entries with
     * three or more comma-separated fields are left out.
     */
    protected static ArrayList<KMIPCredentialUsernamePassword> upnUsers = new ArrayList<KMIPCredentialUsernamePassword>();
    /**
     * Filled once by the static initializer from the DeviceCred1..DeviceCredN entries; only
     * entries with at least three comma-separated fields are added.
     */
    protected static ArrayList<KMIPv11CredentialDevice>        deviceUsers = new ArrayList<KMIPv11CredentialDevice>();
    /**
     * Upper bound of the UserCred loop, read from "UserCredCount" and capped at 99; it stays 0
     * when the count is absent or unparsable, so no user credentials load.
     */
    protected static int maxUserCreds = 0;
    /**
     * Same rule as maxUserCreds, applied to "DeviceCredCount" and the DeviceCred entries.
     */
    protected static int maxDeviceCreds = 0;

    protected HashMap<String, Date> destroyDates;

    /**
     * 
     * @return boolean value
     * 
     * Access to OTP key disabled or enabled.
     */
    private static boolean isOTPKeyAccessDenied() {
    	// Reads the configuration on every call, so a changed "otpKeyAccessDenied" value applies
    	// to the next Get. It is true only for a String equal to "true" ignoring case; a missing
    	// value, a non-String value or any exception gives false.
    	boolean isEnabled = false;
		try{

			// Stores into the shared static config field, the same field getTimeout reads.
			config = Config.getInstance();
			Object propertyValue = config.get("otpKeyAccessDenied");
			
			if (propertyValue != null && (propertyValue instanceof String)) {


				if("true".equalsIgnoreCase(propertyValue.toString())) {
					isEnabled = true;
				}

			}

		} catch(Exception e) {
		
		}
		
		return isEnabled;
	}
    
    /**
     * Returns the "replication.role" value used by getVendorId. It returns null when the value is
     * missing or is not a String, and also when ReplicationConfig throws a KLMException, in which
     * case the vendor identification gets no server-type suffix.
     */
    private static String getReplicationRole() {
	    	
	    	try {
		        // Stores into the shared static replicationConfig field as a side effect.
		        replicationConfig = ReplicationConfig.getInstance();
		        
		        Object propertyValue = replicationConfig.get("replication.role");
		
		        return (propertyValue == null || !(propertyValue instanceof String) ? null : (String)propertyValue);
	    	} catch (KLMException e) {
	
	    	}
	    	
	    	return null;
    }
    
    /**
     * Per-instance set of identifiers consulted by isArchived; a TreeSet keeps lookups ordered and
     * rejects duplicates.
     */
    private TreeSet<String> archived = new TreeSet<String>();
    protected HashMap<String, String> roundRobinGroupPointers = new HashMap<String, String>();

	/**
	 * Assigned once in a static initializer; rejectDisallowedTransactions and every query overload
	 * branch on it.
	 */
	protected static boolean isSystemReadOnly = false;
	protected static Config sklmConfig;
	protected static ReplicationConfig replicationConfig;
	
	// used in getVendorId()
	public static final String SERVER_TYPE = "ServerType=";
	private static final String TAG_PREFIX = "";

    /**
     * Selects the secure random generator and reads the read-only state.
     */
    static
    {
        // get a FIPS compliant SecureRandom if available
        try
        {
            // Tries the SHA2DRBG algorithm from the named FIPS provider first; if that lookup
            // throws, the catch block tries the same algorithm from any installed provider and
            // then a default SecureRandom.
            kmipRandom = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
        }
        catch (Exception e)
        {
            try
            {
                kmipRandom = SecureRandom.getInstance("SHA2DRBG");
                // default_rng switches to RNG_DEFAULT only on this path, where the algorithm came
                // from a provider other than the named one.
                default_rng = RNG_DEFAULT;
            }
            catch (Exception e2)
            {
                // build in NIST DRBG was not available.
                // let default implementation install a random number generator
                kmipRandom = new SecureRandom();
            }
            kmipRandom = new SecureRandom();
        }
        
        // Read once at class load; no code in this class assigns the flag again, so a change to
        // the underlying property takes effect only when the class is loaded again.
        isSystemReadOnly = PropertyChecker.isSystemReadOnly();
    }

    /**
     * Read-only KMIP operation codes
     */
    protected static final int[] READONLY_OPERATIONS = new int[]
    {
		KMIP.OPERATION_GET, KMIP.OPERATION_CHECK, KMIP.OPERATION_GET_ATTRIBUTE_LIST,
		KMIP.OPERATION_GET_ATTRIBUTES, KMIP.OPERATION_GET_USAGE_ALLOCATION, KMIP.OPERATION_LOCATE,
		KMIP.OPERATION_QUERY
    };

    /**
     * Supported KMIP operation codes
     */
    private static final int[] SUPPORTED_OPERATIONS = new int[]
    {
        KMIP.OPERATION_CREATE, KMIP.OPERATION_REGISTER, KMIP.OPERATION_CREATE_KEY_PAIR,
        KMIP.OPERATION_GET, KMIP.OPERATION_ACTIVATE, KMIP.OPERATION_ADD_ATTRIBUTE,
        KMIP.OPERATION_CHECK, KMIP.OPERATION_DELETE_ATTRIBUTE, KMIP.OPERATION_DESTROY,
        KMIP.OPERATION_GET_ATTRIBUTE_LIST, KMIP.OPERATION_GET_ATTRIBUTES,
        KMIP.OPERATION_GET_USAGE_ALLOCATION, KMIP.OPERATION_LOCATE, KMIP.OPERATION_MODIFY_ATTRIBUTE,
        KMIP.OPERATION_OBTAIN_LEASE, KMIP.OPERATION_QUERY, KMIP.OPERATION_REVOKE,
        KMIP.OPERATION_RE_KEY, 29, KMIP.OPERATION_CERTIFY, KMIP.OPERATION_RE_CERTIFY
    };

    /**
     * Supported KMIP operation codes 
     */
    private static final int[] SUPPORTED_OPERATIONS_v11 = new int[]
    {
        KMIP.OPERATION_CREATE, KMIP.OPERATION_REGISTER, KMIP.OPERATION_CREATE_KEY_PAIR,
        KMIP.OPERATION_GET, KMIP.OPERATION_ACTIVATE, KMIP.OPERATION_ADD_ATTRIBUTE,
        KMIP.OPERATION_CHECK, KMIP.OPERATION_DELETE_ATTRIBUTE, KMIP.OPERATION_DESTROY,
        KMIP.OPERATION_GET_ATTRIBUTE_LIST, KMIP.OPERATION_GET_ATTRIBUTES,
        KMIP.OPERATION_GET_USAGE_ALLOCATION, KMIP.OPERATION_LOCATE, KMIP.OPERATION_MODIFY_ATTRIBUTE,
        KMIP.OPERATION_OBTAIN_LEASE, KMIP.OPERATION_QUERY, KMIP.OPERATION_REVOKE,
        KMIP.OPERATION_RE_KEY, 29, KMIP.OPERATION_CERTIFY, KMIP.OPERATION_RE_CERTIFY
    };

    /**
     * Supported KMIP object types
     */
    private static final int[] SUPPORTED_OBJECTS = new int[]
    {
    	KMIP.OBJECT_TYPE_SYMMETRIC_KEY, KMIP.OBJECT_TYPE_TEMPLATE, KMIP.OBJECT_TYPE_SECRET_DATA,
    	KMIP.OBJECT_TYPE_PRIVATE_KEY, KMIP.OBJECT_TYPE_PUBLIC_KEY, KMIP.OBJECT_TYPE_CERTIFICATE
    };

    /**
     * Supported KMIP object types
     */
    private static final int[] SUPPORTED_OBJECTS_v11 = new int[]
    {
    	KMIP.OBJECT_TYPE_SYMMETRIC_KEY, KMIP.OBJECT_TYPE_TEMPLATE, KMIP.OBJECT_TYPE_SECRET_DATA,
    	KMIP.OBJECT_TYPE_PRIVATE_KEY, KMIP.OBJECT_TYPE_PUBLIC_KEY, KMIP.OBJECT_TYPE_CERTIFICATE
    };

    /**
     * Initial value of customAttributeTTLVPrefix.
     */
    private static final String DEFAULT_CUSTOM_ATTRIB_TTLV_PREFIX = "TTLV";

    private static final int DEFAULT_UNIQUE_ID_DEFAULT_LENGTH = 8;

    /**
     * The leaseSeconds field is never set from this constant; that field keeps the int default of
     * 0.
     */
    private static final int DEFAULT_LEASE_SECONDS = 0;

    private static final String DEFAULT_VENDOR_IDENTIFICATION = "IBM";

    private static final String DEFAULT_DELETED_CUSTOM_ATTRIBUTE_PREFIX = "DELETED-";

    private static final boolean DEFAULT_NAMES_UNIQUE = false;

    /**
     * Resolves message keys such as CTGKM1520E into the localized text put into KMIPException
     * messages.
     */
    private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");

    /**
     * Set by the static initializer and again by isOTPKeyAccessDenied; getTimeout reads whichever
     * instance was stored last.
     */
    private static Config config = null;
    /**
     * Chosen once in the static initializer: KMIPCryptoImpl only when "Supportv10Only" is true,
     * KMIPv11CryptoImpl otherwise. Key-format conversion, wrap, unwrap and key deduction all go
     * through it.
     */
    private static KMIPCrypto crypto = null;
    /**
     * Back-end facade through which every persistent operation passes. It stays null if
     * configuration reading fails before it is built, but then pendingException is set and the
     * constructor refuses to create instances.
     */
    protected static com.ibm.tklm.server.api.KMIPService service = null;

    /**
     * Filled by the static initializer: create allows 15 attribute names, register the same 15
     * plus Random Number Generator, add and modify 11 each, and delete 6.
     */
    private static TreeSet<String> createAllowedAttributes;
    private static TreeSet<String> registerAllowedAttributes;
    private static TreeSet<String> addAllowedAttributes;
    private static TreeSet<String> modifyAllowedAttributes;
    private static TreeSet<String> deleteAllowedAttributes;

    /**
     * Private and never assigned in this class, so it keeps the int default of 0.
     */
    private static int uniqueIDLength;  // length of UniqueID

    /**
     * Private and never assigned in this class, so it stays 0. check compares requested lease
     * times against it when the object has no Lease Time attribute, so there a request of 0 passes
     * and any positive request fails.
     */
    private static int leaseSeconds; // lease time in seconds
    private static String deletedCustomAttributePrefix;
    /**
     * Package-visible and not final, so other classes in the adapter package can read or replace
     * the prefix.
     */
    static String customAttributeTTLVPrefix = DEFAULT_CUSTOM_ATTRIB_TTLV_PREFIX;
    private static boolean namesUnique;

    /**
     * Never assigned in this class, so query(boolean, ...) passes null here. The query overload
     * that fills a QueryResponsev11 builds a fresh structure with getServerInfoDataStruct instead.
     */
    private static KMIPDataStruct serverInformation = null;

    /**
     * Holds the configuration failure recorded during class loading; every constructor call throws
     * this same exception object.
     */
    private static KLMException pendingException = null;
    
    /**
     * Shared generator assigned by the random-number static block; getRandomID draws from it.
     */
    protected static SecureRandom kmipRandom;

    /**
     * 
     * Supported KMIP application namespace
     */
    private static final String[] SUPPORTED_APPLICATION_NAMESPACES = new String[] {};

    /**
     * Builds the five allowed-attribute sets, then reads configuration. The inner try turns any
     * non-KLMException into a KLMException so that the outer catch can record every failure as
     * pendingException.
     */
    static
    {

    	// -----------------------
    	// Create allowed attributes
    	// -----------------------
    	createAllowedAttributes = new TreeSet<String>();
    	createAllowedAttributes.add("Activation Date");
    	createAllowedAttributes.add("Process Start Date");
    	createAllowedAttributes.add("Protect Stop Date");
    	createAllowedAttributes.add("Deactivation Date");
    	createAllowedAttributes.add("Destroy Date");
    	createAllowedAttributes.add("Usage Limits");
		createAllowedAttributes.add("Name");
    	createAllowedAttributes.add("Object Group");
    	createAllowedAttributes.add("Application Specific Information");
    	createAllowedAttributes.add("Cryptographic Algorithm");
    	createAllowedAttributes.add("Cryptographic Length");
    	createAllowedAttributes.add("Cryptographic Usage Mask");
    	createAllowedAttributes.add("Cryptographic Parameters");
    	createAllowedAttributes.add("Contact Information");
    	createAllowedAttributes.add("Operation Policy Name");

    	// -----------------------
    	// Register allowed attributes
    	// -----------------------
    	registerAllowedAttributes = new TreeSet<String>();
    	registerAllowedAttributes.add("Activation Date");
    	registerAllowedAttributes.add("Process Start Date");
    	registerAllowedAttributes.add("Protect Stop Date");
    	registerAllowedAttributes.add("Deactivation Date");
    	registerAllowedAttributes.add("Destroy Date");
    	registerAllowedAttributes.add("Usage Limits");
		registerAllowedAttributes.add("Name");
    	registerAllowedAttributes.add("Object Group");
    	registerAllowedAttributes.add("Application Specific Information");
    	registerAllowedAttributes.add("Cryptographic Algorithm");
    	registerAllowedAttributes.add("Cryptographic Length");
    	registerAllowedAttributes.add("Cryptographic Usage Mask");
    	registerAllowedAttributes.add("Cryptographic Parameters");
    	registerAllowedAttributes.add("Contact Information");
    	registerAllowedAttributes.add("Operation Policy Name");
		// Only register's set includes Random Number Generator.
		registerAllowedAttributes.add("Random Number Generator");

    	// -----------------------
    	// add attribute allowed attributes
    	// -----------------------
    	addAllowedAttributes = new TreeSet<String>();
    	// The add and modify sets leave out Cryptographic Algorithm, Cryptographic Length,
    	// Cryptographic Usage Mask and Operation Policy Name, which create and register accept.
    	addAllowedAttributes.add("Activation Date");
    	addAllowedAttributes.add("Process Start Date");
    	addAllowedAttributes.add("Protect Stop Date");
    	addAllowedAttributes.add("Deactivation Date");
    	addAllowedAttributes.add("Destroy Date");
    	addAllowedAttributes.add("Usage Limits");
		addAllowedAttributes.add("Name");
    	addAllowedAttributes.add("Object Group");
    	addAllowedAttributes.add("Application Specific Information");
    	addAllowedAttributes.add("Cryptographic Parameters");
    	addAllowedAttributes.add("Contact Information");

    	// -----------------------
    	// modify attribute allowed attributes
    	// -----------------------
    	modifyAllowedAttributes = new TreeSet<String>();
    	modifyAllowedAttributes.add("Activation Date");
    	modifyAllowedAttributes.add("Process Start Date");
    	modifyAllowedAttributes.add("Protect Stop Date");
    	modifyAllowedAttributes.add("Deactivation Date");
    	modifyAllowedAttributes.add("Destroy Date");
    	modifyAllowedAttributes.add("Usage Limits");
		modifyAllowedAttributes.add("Name");
    	modifyAllowedAttributes.add("Object Group");
    	modifyAllowedAttributes.add("Application Specific Information");
    	modifyAllowedAttributes.add("Cryptographic Parameters");
    	modifyAllowedAttributes.add("Contact Information");

    	// -----------------------
    	// delete attribute allowed attributes
    	// -----------------------
    	deleteAllowedAttributes = new TreeSet<String>();
    	// Delete leaves out all five date attributes, so only the six descriptive attributes here
    	// appear in its set.
    	deleteAllowedAttributes.add("Usage Limits");
		deleteAllowedAttributes.add("Name");
    	deleteAllowedAttributes.add("Object Group");
    	deleteAllowedAttributes.add("Application Specific Information");
    	deleteAllowedAttributes.add("Cryptographic Parameters");
    	deleteAllowedAttributes.add("Contact Information");

    	try
        {
    		// A failure here skips every later setting, including creation of the service facade,
    		// and ends in pendingException.
    		config = Config.getInstance();
    		pendingException = null;

    		// 2 by default, 1 when "Supportv11Only" is true, 0 when "Supportv10Only" is true.
    		// Supportv10Only is read second, so it wins when both are set. Only 0 changes the
    		// outcome: values 1 and 2 both select KMIPv11CryptoImpl.
    		int versions = 2;
    		try
    		{
    			String v11OnlyString = (String)config.get("Supportv11Only");
    			if ("true".equalsIgnoreCase(v11OnlyString))
    			{
    				versions = 1;
    			}

    			String v10OnlyString = (String)config.get("Supportv10Only");
    			if ("true".equalsIgnoreCase(v10OnlyString))
    			{
    				versions = 0;
    			}

    			if (versions == 0)
    			{
    				crypto = new KMIPCryptoImpl();
    			}
    			else
    			{
    				crypto = new KMIPv11CryptoImpl();
    			}

				// Reached only after the crypto helper is chosen; an exception from either step
				// leaves service null and is recorded as pendingException.
				service = new com.ibm.tklm.server.api.KMIPService(new KMIPServiceImpl());
    		
	    		String simulateFreshKeysForDefaultGroup = (String)config.get("SimulateFreshKeysForDefaultGroup");
	    		if ("true".equalsIgnoreCase(simulateFreshKeysForDefaultGroup))
	    		{
	    			KMIPService.simulateFreshKeysForDefaultGroup = true;
	    		}
	    		
				// Both counts are read as Strings; a non-String value throws ClassCastException,
				// which the inner catch wraps and the outer catch records.
				String maxUserCredsS = (String)config.get("UserCredCount");
				String maxDeviceCredsS = (String)config.get("DeviceCredCount");

				if (maxUserCredsS != null)
				{
					try
					{
						// A value that fails to parse leaves the count at 0, so the loop below
						// reads nothing; a negative count likewise skips the loop. For example
						// "150" becomes 99.
						maxUserCreds = Integer.parseInt(maxUserCredsS);
						if (maxUserCreds > 99) maxUserCreds = 99;
					}
					catch (Exception e)
					{
					}
				}

				// Reads UserCred1 through UserCredN; missing entries are skipped without ending
				// the loop.
				for (int i = 1; i <= maxUserCreds; i++)
				{
					String cred = (String)config.get("UserCred" + i);
					if (cred != null)
					{
						String user = null;
						String pass = null;

						// split drops trailing empty strings, so "u1" and "u1," both give a user
						// with a null password, "u1,p1" gives both fields, and "u1,p1,x" is
						// ignored because it has three fields.
						String[] tmp = cred.split(",");
						if (tmp.length < 3)
						{
							user = tmp[0];
							if (tmp.length == 2) pass = tmp[1];
						}

						if (user != null)
						{
							upnUsers.add(new KMIPCredentialUsernamePassword(user, pass));
						}
					}
				}

				if (maxDeviceCredsS != null)
				{
					try
					{
						// Same parsing and 99 cap as the user credential count.
						maxDeviceCreds = Integer.parseInt(maxDeviceCredsS);
						if (maxDeviceCreds > 99) maxDeviceCreds = 99;
					}
					catch (Exception e)
					{
					}
				}

				// Reads DeviceCred1 through DeviceCredN; missing entries are skipped.
				for (int i = 1; i <= maxDeviceCreds; i++)
				{
					String cred = (String)config.get("DeviceCred" + i);
					if (cred != null)
					{
						String serno = null;
						String pass = null;
						String dev = null;
						String netwk = null;
						String machine = null;
						String media = null;
		
						String[] tmp = cred.split(",");
		
						// Fewer than three fields skips the entry. Fields are taken by position as
						// serial number, password, device, network, machine and media; positions
						// past the sixth are ignored by the switch, and missing later positions
						// stay null.
						if (tmp.length < 3) continue; // invalid
	
						for (int j = 0; j < tmp.length; j++)
						{
							switch (j)
							{
								case 0:
									serno = tmp[j];
									break;
								case 1:
									pass = tmp[j];
									break;
								case 2:
									dev = tmp[j];
									break;
								case 3:
									netwk = tmp[j];
									break;
								case 4:
									machine = tmp[j];
									break;
								case 5:
									media = tmp[j];
									break;
							}
						}
		
						// For example "S1,P1,D1" yields a credential with serial S1, password P1,
						// device D1 and null network, machine and media.
						deviceUsers.add(new KMIPv11CredentialDevice(serno, pass, dev, netwk, machine, media));
					}
				}
			}
    		catch (Exception e)
			{
    			// KLMExceptions pass through unchanged so their type reaches pendingException;
    			// everything else is wrapped.
    			if (e instanceof KLMException)
    			{
    				throw (KLMException)e;
    			}
    			
    			throw new KLMException(e);
			}
        }
        catch (KLMException ke)
        {
            // configuration exception.  Reported on first use.
            pendingException = ke;
        }
    }

    /**
     * Creates a new instance of this adapter
     * @throws KLMException 
     */
    public KMIPService() throws KLMException
    {
        //
        // if a critical exception occurred at startup time,
        // report it now.
        //
        if (pendingException != null)
            throw pendingException;

    }

    /**
     * Accepts and ignores the properties; all configuration was read during class loading.
     */
    public void init(Properties props) throws Exception
    {
    }

    /**
     * Builds a space-separated string: a fixed product name and release, "KMIP 1.3", "BUILD" and
     * KMSDebug.build_version, "KMIP_SSL_TIMEOUT" and the value from getTimeout, and, when a
     * replication role is configured, "ServerType=" followed by the role.
     */
    private String getVendorId()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("SKLM");
    	sb.append(" ");
    	sb.append("2.7.0.3");
    	sb.append(" ");
    	sb.append("KMIP");
    	sb.append(" ");
    	sb.append("1.3");
    	sb.append(" ");
    	sb.append("BUILD");
    	sb.append(" ");
    	sb.append(KMSDebug.build_version);
    	sb.append(" ");
    	sb.append("KMIP_SSL_TIMEOUT");
    	sb.append(" ");
    	sb.append(getTimeout());
    	// Read on each call, so a role change shows up in the next Query without reloading the
    	// class.
    	String role = getReplicationRole();
    	if(role != null) {
    		sb.append(" ");
        	sb.append(SERVER_TYPE);   // server type taken from the replication role
        	sb.append(role);
    	}
    	return(sb.toString());
    }

    /**
     * 
     * Method to get the timeout value set for server side.
     * @return timeoutValue
     */
    private int getTimeout() {

    	// A value of " 30 " is trimmed and yields 30. "-1" yields 5, text such as "abc" fails to
    	// parse and yields 5, and a non-String value fails the cast and yields 5.
    	int timeout = DEFAULT_TIMEOUT;

    	try {

			Object value = config.get(ATTR_KMIP_SSL_TIMEOUT);

			if (value != null){

				Integer val = new Integer(((String)value).trim());

				//If value is negative set default timeout value to 5
				if(val < 0){
					timeout = DEFAULT_TIMEOUT;
				} else {
					timeout = val;
				}
			} else {
				timeout = DEFAULT_TIMEOUT;
			}

		} catch (Exception e) {
			timeout = DEFAULT_TIMEOUT;
		}

    	return timeout;
    }

    /**
     * Report a critical message extension as unhandled by this server, a fatal error
     * 
     * @param context
     * @param mext
     * @throws KMIPException
     */
    protected void rejectCriticalMessageExtension(KMIPSessionContext context, KMIPMessageExtension mext) throws KMIPException
    {
        // A null extension or one without the criticality indicator passes silently. Nearly every
        // operation calls this first, so a critical extension ends the request with
        // feature-not-supported before any lookup.
        if (mext != null)
        {
           if( mext.getCriticalityIndicator()){
                   throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,tpr.getString("CTGKM1507E")+" critical message extension");
        }
    }
    }
    /*
     * Allows the specific server instance to enforce policy before a new transaction starts.
     * This method will have access to the KMIP header of the request
     * @param context
     */
    public void startTransaction(KMIPSessionContext context) throws KMIPException
    {
    	// The device key-serving check is the only policy applied before a transaction.
    	checkDeviceInformation(context);
    }

    /**
     * Checks the key serving status of the connecting device and throws a
     * KMIPException if the status is not OK.
     * @param context
     * @throws KMIPException 
     */
    
    private void checkDeviceInformation(KMIPSessionContext context) throws KMIPException
    {
    	// Requires the context to be a KMIPTKLMSessionContext, since it is cast without a type
    	// check.
    	final String METHOD = "checkDeviceInformation";
    	debug.entry("kmipserver", CLASS_NAME, METHOD);
    	TKLMDeviceMediaInformation dmi = ((KMIPTKLMSessionContext)context).getDeviceMediaInformation();

        // Connections without device metadata skip the key-serving check entirely and the method
        // only logs entry and exit.
        if ((dmi != null) && (dmi.getDeviceMetadata() != null)){
        	
        	// Set deviceInfo and KMIPUserSession
        	KMIPUserSession usrContext = new KMIPUserSession();
        	
            DeviceMetadata dm=dmi.getDeviceMetadata();
            debug.trace("kmipserver", CLASS_NAME, METHOD, dm.toString());
            
    		// The session built here is used only for the status query and is discarded
    		// afterwards; operations build their own with fillInKMIPUserSession.
    		usrContext.setCreds(dm);
    		
    		// Check for Device KeyServingStatus
    		int result = APIUtil.getKeyServingStatus(usrContext, this,
    				dm.getDeviceGroup(), 
    				dm.getDeviceSerialNumber(),
    				dm.getWorldWideName(), 
    				dm.getDeviceText(),
    				dm.getMachineID(),
    				dm.getMachineText() );

    		
    		// Status 0 means success. A status of 4 yields the invalid-device-type reason, 1 the
    		// cannot-accept-device reason, and any other nonzero status the cannot-process-device
    		// reason with message key CTGKM1534E instead of CTGKM1533E.
    		if (result != 0)
    		{
    			if (result == 4)
    			{
    				throw new KMIPException(KMIP.REASON_EXTENSIONS_INVALID_DEVICE_TYPE, tpr.getString("CTGKM1533E"));
    			}else if (result == 4)
    			{
    				throw new KMIPException(KMIP.REASON_EXTENSIONS_INVALID_KEYGROUP_NAME, tpr.getString("CTGKM1533E"));
    			}else if (result == 1)
    			{
    				throw new KMIPException(KMIP.REASON_EXTENSIONS_CAN_NOT_ACCEPT_DEVICE, tpr.getString("CTGKM1533E"));
    			}else
    			{
    				throw new KMIPException(KMIP.REASON_EXTENSIONS_CAN_NOT_PROCESS_DEVICE, tpr.getString("CTGKM1534E"));
    			}
    		}else
    		{
    			debug.trace("kmipserver", CLASS_NAME, METHOD, "result is OK");
    		}
    	}
        
        debug.exit("kmipserver", CLASS_NAME, METHOD);
    }
    
    /**
     * POC implementation of credential check
     * @param expectedValue
     * @param receivedValue
     * @return true if the received credential value equals the expected one
     * @throws KMIPException
     */
    protected boolean pocCheckCredential(KMIPCredentialValue expectedValue, KMIPCredential receivedValue) throws KMIPException
    {
        // A missing credential or one whose type is neither the username/password constant nor
        // type 2 gives false. Otherwise the result depends only on KMIPCredentialValue.equals.
        if (receivedValue == null) return(false);

        if ((receivedValue.getType() != KMIP.CREDENTIAL_USERNAME_PASSWORD) &&
            (receivedValue.getType() != 2))
            return(false);

        KMIPCredentialValue recCl = receivedValue.getValue();

        return(expectedValue.equals(recCl));
    }
    
    /**
     * Compare the protocol version in the KMIP Header with the version provided in the parameters.
	 *
	 * @param currentMajor - version major value.
	 * @param currentMinor - version minor value.
	 * @param context - the current session context.
     * @return	-2 if the header's protocol major version is less than the current major value
     * 			-1 if the header's protocol major version is equal to the current value but the minor is less than the current minor value
     * 			 0 if the header's protocol version is equal to the current
     * 			 1 if the header's protocol major version is equal to the current value but the minor is greater than the current minor value
     * 			 2 if the header's protocol major version is greater than the current major version
     * 
     * @throws	KMIPException if context is null, or header is null, or version is null.
     */
   protected int compareToCurrentVersion(int currentMajor, int currentMinor, KMIPSessionContext context) throws KMIPException
    {
    	// Major versions are compared first, then minors. A header of 1.2 checked against (1, 0)
    	// gives 1; a header of 2.0 against (1, 3) gives 2; 1.1 against (1, 3) gives -1.
    	String errMsg = "";
    	
    	if (context != null)
    	{
    		KMIPHeader header = context.getHeader();
    		
    		if (header != null)
    		{
		    	KMIPProtocolVersion version = header.getProtocolVersion();
		    	
		    	if (version != null)
		    	{
			        int reqMajor = version.getMajor();
			        int reqMinor = version.getMinor();

					if (reqMajor < currentMajor) return(-2);
					if (reqMajor > currentMajor) return(2);

					if (reqMinor < currentMinor) return(-1);
					if (reqMinor > currentMinor) return(1);

			        return(0);
		    	}
		    	else
		    	{
		    		errMsg = " (version is null)";
		    	}
    		}
    		else
    		{
    			errMsg = " (header is null)";    			
    		}
    	}
    	else
    	{
    		errMsg = " (context is null)";    		
    	}

		// Reached only when the context, header or version is null; errMsg names which one, for
		// example "Unable to determine protocol version (header is null)".
		throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, MessageFormat.format("Unable to determine protocol version{0}", errMsg));
		
    }
    
     /**
      * Exact match only: a 1.1 request makes isVersion10 false, and a 1.4 request makes all four
      * helpers false.
      */
     protected boolean isVersion10(KMIPSessionContext context) throws KMIPException
    {
    	return(compareToCurrentVersion(1, 0, context) == 0);
    }
    
    protected boolean isVersion11(KMIPSessionContext context) throws KMIPException
    {
    	return(compareToCurrentVersion(1, 1, context) == 0);
    }

    protected boolean isVersion12(KMIPSessionContext context) throws KMIPException
    {
    	return(compareToCurrentVersion(1, 2, context) == 0);
    }
    
    protected boolean isVersion13(KMIPSessionContext context) throws KMIPException
    {
    	return(compareToCurrentVersion(1, 3, context) == 0);
    }
    
    /**
     * Checks for supported protocol version
     * 
     * @param  context - handler for persisting session information
     * @param  req - the current message block 
     * @return true - if supported
     * @throws KMIPException
     */
    public boolean isVersionSupported(KMIPSessionContext context, KMIPMessage req) throws KMIPException
    {
    	// Service implementations which support later versions override this
    	return(this.isVersion10(context));
    }

	/**
	 * Check the supplied version of the request against the supplied version of the
	 * KMIP operation
	 * 
	 * @param context - handler for persisting session information
	 * @param major major version of the operation
	 * @param minor minor version of the operation
	 * @throws KMIPException
	 */
	protected void checkVersion(KMIPSessionContext context, int major, int minor) throws KMIPException
	{
		// Unlike compareToCurrentVersion, performs no null checks on the context, header or
		// protocol version.
		KMIPProtocolVersion ver = context.getHeader().getProtocolVersion();
		int val = Utilities.compareVersion(major, minor, ver.getMajor(), ver.getMinor());
		
		// Only a result of exactly 1 from Utilities.compareVersion rejects the request; every
		// other value lets the operation proceed.
		if (val == 1)
		{
            // unsupported
			throw new KMIPException(
				KMIP.REASON_OPERATION_NOT_SUPPORTED,
				"Requested operation not supported in KMIP version indicated in client request");
		}
	}

	/**
	 * Linear search by equals. A null target throws NullPointerException outright, while a null or
	 * empty candidate list only logs and returns false.
	 */
	private static boolean contains(ArrayList<KMIPProtocolVersion> candidates, KMIPProtocolVersion supported) {
		String methodName = "contains";

		if (supported == null) {
			throw new NullPointerException("Supported version to look for is null");
		}
		if ((candidates == null) || (candidates.size() == 0)) {
			debug.trace("kmipserver", CLASS_NAME, methodName, "List of candidate versions is null or empty");
			return false;
		}

		for (int i = 0; i < candidates.size(); i++) {
			if (supported.equals(candidates.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Credential precedence: device metadata first, then the thumb credential as a string,
	 * otherwise no credential and a warning trace. The certificate UUID is copied whenever client
	 * identification is present, independent of which credential was chosen.
	 */
	protected KMIPUserSession fillInKMIPUserSession(KMIPSessionContext context) throws KMIPException {
		String methodName = "fillInKMIPUserSession";
		debug.entry("kmipserver", CLASS_NAME, methodName);

		// Requires a KMIPTKLMSessionContext, because of the unchecked cast.
		TKLMDeviceMediaInformation dmi = ((KMIPTKLMSessionContext) context).getDeviceMediaInformation();
		ThumbCredential thumb = ((KMIPTKLMSessionContext) context).getThumbThing();
		KMIPUserSession usrContext = new KMIPUserSession();
		if (context.getClientIdentification() != null) {
			usrContext.setCertUUID(context.getClientIdentification().getCertUUID());
		}
		if ((dmi != null) && (dmi.getDeviceMetadata() != null)) {
			debug.trace("kmipserver", CLASS_NAME, methodName, "setting devicemetadata as cred");
			DeviceMetadata dm = dmi.getDeviceMetadata();
			usrContext.setCreds(dm);
		} else if (thumb != null) {
			debug.trace("kmipserver", CLASS_NAME, methodName, "setting cred as cert");
			usrContext.setCreds(thumb.getValueAsString());

		} else {
			debug.trace("kmipserver", CLASS_NAME, methodName, "Warning:client cert is not supplied.");
		}
		debug.exit("kmipserver", CLASS_NAME, methodName);
		return usrContext;

	}

	/**
	 * Returns an empty DeviceMetadata rather than null, so audit code can call its getters without
	 * guarding against a missing object.
	 */
	private DeviceMetadata getDeviceMetadataFromContext(KMIPSessionContext context) {
		TKLMDeviceMediaInformation dmi = ((KMIPTKLMSessionContext) context).getDeviceMediaInformation();
		if ((dmi != null) && (dmi.getDeviceMetadata() != null)) {
			return dmi.getDeviceMetadata();
		}
		return new DeviceMetadata();
	}

	/**
	 * Nothing to finish after a transaction; the response passes through untouched.
	 */
	@Override
	public void endTransaction(KMIPSessionContext context, KMIPMessage response) {
	}

	/**
	 * Every asynchronous-correlation variant, and create for non-symmetric object types, raises
	 * this item-not-found failure.
	 */
	private KMIPException noOutstandingOperationException() {
		return new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
				"No outstanding operation with the specified Asynchronous Correlation Value exists");
	}

	@Override
	public CheckResponse check(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPCheckException, KMIPException {
		// Runs before the outstanding-operation error, so a critical extension is reported as
		// feature-not-supported instead.
		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	/**
	 * Each requested criterion that passes is set to null, so the response echoes only the values
	 * that failed, and the identifier is cleared when any criterion fails. A request with no
	 * criteria returns the identifier with every other field null.
	 */
	@Override
	public CheckResponse check(String uuid, Long currentCount, Integer usageMask, Integer leaseTime,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPCheckException, KMIPException {

		final String METHOD = "check";
		debug.entry("kmipserver", CLASS_NAME, METHOD, new Object[] { currentCount, usageMask, leaseTime });
		rejectCriticalMessageExtension(context, ext);

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			// If the service returns null, the following toString throws NullPointerException.
			// That is caught below, handleException does not map it, and the client gets a general
			// failure.
			KMIPObject kobject = service.getInternalObject(uuid, usrSession, KLMOperation.KMIP_Check);
			debug.trace("kmipserver", CLASS_NAME, METHOD, kobject.toString());

			Long koCurrentCount = null;
			Integer koUsage = null;
			Integer koLease = null;

			boolean allOk = true;

			// check against available usage limits for the current count
			if (currentCount != null && currentCount > 0) {
				// An object without usage limits is treated as having 0 available, so any positive
				// requested count fails; for example a request of 10 against no limits fails.
				UsageLimits ulimits = kobject.getUsageLimits();
				if (ulimits == null) {
					// No usage limit set
					koCurrentCount = 0L;
				} else {
					UsageLimits.UsageLimitsValue v = ulimits.getValue();
					koCurrentCount = v.getCurrent();
					// Limits that exist but carry no current count make the request invalid rather
					// than failed.
					if (koCurrentCount == null) {
						throw new KMIPException(KMIP.REASON_INVALID_FIELD,
								tpr.getString("CTGKM1508E") + " usage limits byte count : null");
					}
				}

				debug.trace("kmipserver", CLASS_NAME, METHOD, "kmipobject current count:" + koCurrentCount.intValue());
				// Requested equal to available passes: with 100 available, 100 passes and 101
				// fails.
				if (currentCount.compareTo(koCurrentCount) > 0) {
					allOk = false;
					debug.trace("kmipserver", CLASS_NAME, METHOD, "available Count is less than asked for");
				} else {
					// make null to indicate we are ok, doesn't need to return
					koCurrentCount = null;
					currentCount = null;
				}
			}

			// check available usage mask versus requested usage mask
			if (usageMask != null) {
				UsageMask umask = kobject.getUsageMask();
				if (umask != null) {
					koUsage = umask.getValue().getIntValue();
				}

				// Every requested bit must be set on the object. Requested 0x0C against an object
				// mask of 0x04 gives 0x0C & 0x04 = 0x04, not 0x0C, so it fails; an object with no
				// usage mask fails any usage request.
				if (koUsage != null && (usageMask.intValue() == (usageMask.intValue() & koUsage.intValue()))) {
					// make null to indicate we are ok, doesn't need to return
					koUsage = null;
					usageMask = null;
				} else {
					allOk = false;
					debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:mismatch on UsageMask");
				}
			}

			LeaseTime lt = null;
			if (leaseTime != null) {
				lt = kobject.getLeaseTime();
				if (lt != null) {
					koLease = lt.getValue().getValue();

					// An object lease of 0 accepts any requested lease; otherwise a request above
					// the object's lease fails, so an object with 3600 fails a request of 7200.
					if (koLease.intValue() != 0 && leaseTime.intValue() > koLease.intValue()) {
						allOk = false;
						debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:available lease time is less than requested");
					} else {
						// make null to indicate we are ok, doesn't need to return
						koLease = null;
						leaseTime = null;
					}
				} else {
					// With no Lease Time attribute the request is compared with leaseSeconds,
					// which is 0, so only a request of 0 passes.
					koLease = leaseSeconds;
					if (leaseTime.intValue() <= koLease.intValue()) {
						// make null to indicate we are ok, doesn't need to return
						koLease = null;
						leaseTime = null;
					} else {
						allOk = false;
					}
					debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:available lease time is less than requested");
				}
			}

			if (!allOk) {
				debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:Check failed for object with UUID " + uuid);
				// A null identifier in the response is how a failed check is signalled; the
				// failing values travel in the remaining fields.
				uuid = null;
			}

			debug.exit("kmipserver", CLASS_NAME, METHOD, allOk);
			return new CheckResponse(uuid, currentCount, usageMask, leaseTime);
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "check", e);
			// handleException throws a mapped KMIPException when it recognises the exception; the
			// general failure below is reached only when it does not.
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E"));
		}
	}

	@Override
	public KMIPManagedObject get(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	@Override
	public KMIPManagedObject get(String uniqueIdentification, Integer keyFormatType, Integer keyCompressionType,
			KMIPKeyWrappingSpecification wrappingSpec, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		final String METHOD_NAME = "get";

		// Any non-null compression type is refused, whatever its value.
		if (keyCompressionType != null) {
			throw new KMIPException(KMIP.REASON_KEY_FORMAT_TYPE_KEY_COMPRESSION_TYPE_NOT_SUPPORTED, "Key Compression not supported");
		}

		if (wrappingSpec != null) {
			// A wrapping specification diverts to getWrapped, which fetches the object, resolves
			// the wrapping keys and wraps the result itself.
			return getWrapped(uniqueIdentification, wrappingSpec, context, ext);
		}

		// Checked on every unwrapped Get; when the configuration flag is set, the request ends
		// with permission-denied before any lookup.
		if (isOTPKeyAccessDenied()) {
			throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED");
		}

		// grant access
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			KMIPObject o = service.get(uniqueIdentification, usrSession);
			if (o == null) {
				// Thrown inside the try, so the catch passes it to handleException, which rethrows
				// it unchanged because it is already a KMIPException.
				throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND, tpr.getString("CTGKM1511E"));
			}

			// keyFormatType may be null, in which case getKMIPRepresentation uses the stored key
			// format.
			KMIPManagedObject kmipManagedObject = getKMIPRepresentation(o, uniqueIdentification, keyFormatType, context, ext);

			// The audit row is written only after conversion succeeds, so a failed format
			// conversion leaves no audit entry.
			createDeviceAuditEntry(uniqueIdentification, context);
			return kmipManagedObject;

		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "get", e);
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E"));
		}

	}

	/**
	 * Expects the context to carry client identification, because the certificate UUID is read
	 * from it without a null check.
	 */
	private void createDeviceAuditEntry(String uniqueIdentification, KMIPSessionContext context)
			throws PrivilegedActionException, KLMException {

		final String METHOD_NAME = "createDeviceAuditEntry";
		String certUUID = context.getClientIdentification().getCertUUID();
		debug.trace("kmipserver", CLASS_NAME, "createDeviceAuditEntry", "certs certUUID=" + certUUID);

		// A connection without device metadata gets an empty object, so the audit row then holds
		// only the key identifier, certificate UUID and timestamp.
		DeviceMetadata deviceMetadata = getDeviceMetadataFromContext(context);
		createDriveAuditEntryWithKMIPClientCert(deviceMetadata, uniqueIdentification, certUUID);

		debug.trace("logic", CLASS_NAME, "createDeviceAuditEntry", "device audit metadata successful");

	}

	private void createDriveAuditEntryWithKMIPClientCert(DeviceMetadata deviceMetadata, String uniqueIdentification,
			String certUUID) throws KLMException {
		// Copies only non-null device fields: media ID becomes the volume serial number, device
		// serial number the serial number, world-wide name the WWN and device group the device
		// type name. The row is stamped with the current time and stored through the data store.
		KLMDeviceAudit deviceAudit = new KLMDeviceAudit();

		deviceAudit.setKeyAlias1(uniqueIdentification);
		if (deviceMetadata.getMediaID() != null) {
			deviceAudit.setVolumeSerialNumber(deviceMetadata.getMediaID());
		}
		if (deviceMetadata.getDeviceSerialNumber() != null) {
			deviceAudit.setSerialNumber(deviceMetadata.getDeviceSerialNumber());
		}
		if (deviceMetadata.getWorldWideName() != null) {
			deviceAudit.setWwn(deviceMetadata.getWorldWideName());
		}
		if (deviceMetadata.getDeviceGroup() != null) {
			deviceAudit.setDeviceTypeName(deviceMetadata.getDeviceGroup());
		}
		if (certUUID != null) {
			deviceAudit.setKmipClientCertUUID(certUUID);
		}

		Date today = new Date();
		Timestamp ts = new Timestamp(today.getTime());
		deviceAudit.setTimeStamp(ts);
		APIUtil.getDataStore().createDeviceAuditMeta(deviceAudit);
	}

	/**
	 * Runs a certificate search as a PrivilegedExceptionAction; the search template matches the
	 * given hash value, device type and the trusted flag.
	 */
	class PrivilegedCertQueryAction implements PrivilegedExceptionAction {

		private byte[] hashValue = null;
		/**
		 * Placeholder until the constructor stores the caller's device type.
		 */
		private int deviceType = -1;

		public PrivilegedCertQueryAction(byte[] hashValue, int aDeviceType) {
			this.hashValue = hashValue;
			this.deviceType = aDeviceType;
		}

		@Override
		public Object run() throws Exception {
			try {
				KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
				KLMCertificate clientCert = new KLMCertificate();
				clientCert.setHashValue(hashValue);
				clientCert.setDeviceType(deviceType);
				clientCert.setTrusted(KLMCertificate.TRUSTED);
				return keyCertManagement.searchCertificates(clientCert);

			} catch (Exception e) {
				// The stack trace is printed and the same exception rethrown, so callers still see
				// the original failure.
				e.printStackTrace();
				throw e;
			}
		}

	}

	/**
	 * Converts a stored object into its KMIP form by object type. Certificates and opaque objects
	 * are copied directly. Keys are returned in the requested format or converted between raw,
	 * transparent, PKCS#1, PKCS#8 and X.509 forms. Templates become attribute lists, and secret
	 * data is returned as an opaque key block.
	 */
	protected KMIPManagedObject getKMIPRepresentation(KMIPObject kmipobject,
			String id, Integer requestedKeyFormatType,
			KMIPSessionContext context, KMIPMessageExtension extension)
			throws KMIPException {
		String METHOD = "getKMIPRepresentation"; //$NON-NLS-1$

		int objectType = AdapterUtilities.getCryptographicObjectType(kmipobject
				.getObjectType());
		switch (objectType) {
		case KMIP.OBJECT_TYPE_CERTIFICATE:
			KLMCertificate c = (KLMCertificate) kmipobject;
			try {
				// Thrown inside the try, so the catch rethrows it through handleException
				// unchanged.
				byte[] certEncoded = c.getCertificateMaterial().getEncoded();
				if (certEncoded == null) {
					debug.trace("kmipserver", CLASS_NAME, METHOD,
							"Error:No encoding included with certificate"); //$NON-NLS-1$
					throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
							tpr.getString("CTGKM1520E"));
				}

				// Every stored certificate is reported as X.509 regardless of its content.
				int certType = KMIP.CERTIFICATE_TYPE_X509;
				KMIPCertificate cert = new KMIPCertificate(certType, certEncoded);
			
				cert.setUniqueIdentifier(id);
				return cert;
			} catch (Exception e) {
				debug.trace("kmipserver", CLASS_NAME, METHOD, e);
				handleException(e);
				throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
						tpr.getString("CTGKM1520E"));
			}
		case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:
			OpaqueObject opaqueObj = (OpaqueObject) kmipobject;
			// Uses the object's own UUID rather than the id argument.
			return new KMIPOpaqueObject(opaqueObj.getUUID(),
					opaqueObj.getOpaqueDataType(), opaqueObj.getOpaqueData());
		case KMIP.OBJECT_TYPE_PRIVATE_KEY:
		case KMIP.OBJECT_TYPE_PUBLIC_KEY:
		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
			KLMKey k = (KLMKey) kmipobject;

			Key key = k.getKeyMaterial();
			byte[] keyEncoded = null;

			// A key whose material is missing, or whose getEncoded returns null, is treated as
			// having no key, so it falls to the raw default format with null key bytes.
			if (key != null) {
				keyEncoded = key.getEncoded();
			}

			if (keyEncoded == null) {
				key = null;
			}

			KeyFormat kf = k.getKeyFormat();
			int dbKeyFormat = KMIP.KEY_FORMAT_TYPE_RAW; // raw by default

			// The stored format is deduced from the Java key class: PrivateKey gives PKCS#8,
			// PublicKey gives X.509, and anything else gives raw unless the recorded key format is
			// OPAQUE.
			if (key instanceof PrivateKey) {
				dbKeyFormat = KMIP.KEY_FORMAT_TYPE_PKCS8;
			} else if (key instanceof PublicKey) {
				dbKeyFormat = KMIP.KEY_FORMAT_TYPE_X509;
			} else {
				if (key != null && !(key instanceof SecretKey)) {
					debug.trace("kmipserver", CLASS_NAME, METHOD,
							"Unexpected key class = " + key.getClass().getName()); //$NON-NLS-1$
				} 
				if (kf != null && kf == KeyFormat.OPAQUE) {
					dbKeyFormat = KMIP.KEY_FORMAT_TYPE_OPAQUE;
				}
			}
			debug.trace("kmipserver", CLASS_NAME, METHOD,
					"DB key format = " + dbKeyFormat); //$NON-NLS-1$

			if (kf == null) {
				debug.trace("kmipserver", CLASS_NAME, METHOD,
						"No key format was registered for this key"); //$NON-NLS-1$

				// Relies on KeyFormat ordinals matching KMIP key format codes, both here and where
				// requestedKeyFormatType defaults to kf.ordinal().
				kf = KeyFormat.values()[dbKeyFormat];
			}
			debug.trace("kmipserver", CLASS_NAME, METHOD,
					"Key format = " + kf.toString()); //$NON-NLS-1$

			// The algorithm name is turned into its KMIP code for the key block.
			String algo = k.getAlgorithm2().getValue().getValue();
			int ca = AdapterUtilities.getCryptographicAlgorithm(algo);

			if (requestedKeyFormatType == null) {
				// With no requested format the recorded KeyFormat is used, and it can differ from
				// the format deduced above. A key recorded as PKCS1 whose material is a PrivateKey
				// has a deduced format of PKCS#8, so the request defaults to PKCS#1 and takes the
				// PKCS#8 to PKCS#1 branch.
				requestedKeyFormatType = kf.ordinal();
			}
			if (requestedKeyFormatType != dbKeyFormat) {
				if (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_RAW
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY) {

					// Raw to transparent symmetric: the raw bytes are placed inside a transparent
					// symmetric key structure without other changes.
					KMIPKeyBlock keyBlock = new KMIPKeyBlock(
							new KMIPTransparentSymmetricKey(keyEncoded),
							Integer.valueOf(ca),
							Integer.valueOf(k.getLength2().getValue().getValue()),
							new KMIPAttribute[0]);
					return new KMIPKey(objectType, k.getUUID(), keyBlock);
				} else if (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_RAW) {
					// Transparent symmetric to raw: the stored bytes are read as a transparent
					// structure and only its key bytes are returned.
					KMIPTransparentSymmetricKey ktsk = new KMIPTransparentSymmetricKey(
							keyEncoded);
					keyEncoded = ktsk.getKey();

					KMIPKeyBlock keyBlock = new KMIPKeyBlock(
							requestedKeyFormatType, keyEncoded,

							Integer.valueOf(ca),

							Integer.valueOf(k.getLength2().getValue().getValue()),

							new KMIPAttribute[0]);

					return new KMIPKey(objectType,

							k.getUUID(),

							keyBlock);
				} else if (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_PKCS1
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_X509) { // PKCS#1 to X.509

					try {
						// The result is always labelled a public key with RSA as algorithm,
						// whatever object type was stored.
						byte[] transformedBytes = crypto
								.produceX509Bytes(keyEncoded);
						KMIPKeyBlock publicKeyBlock = new KMIPKeyBlock(
								KMIP.KEY_FORMAT_TYPE_X509,

								transformedBytes,

								Integer.valueOf(KMIP.ALGORITHM_RSA),

								Integer.valueOf(k.getLength2().getValue().getValue()),

								new KMIPAttribute[0]);
						return new KMIPKey(KMIP.OBJECT_TYPE_PUBLIC_KEY,
								k.getUUID(), publicKeyBlock);
					} catch (InvalidKeyException ike) {
						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);
						// A conversion the crypto helper cannot perform ends as
						// wrong-key-format-type, naming the requested format.
						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();
						throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
								"Can not convert to " + requestedType + " format");
					}
				} else if (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_X509
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_PKCS1) { // X.509 to PKCS#1

					try {
						byte[] transformedBytes = crypto
								.producePKCS1Bytes(keyEncoded);

						KMIPKeyBlock publicKeyBlock = new KMIPKeyBlock(
								KMIP.KEY_FORMAT_TYPE_PKCS1,

								transformedBytes,

								Integer.valueOf(KMIP.ALGORITHM_RSA),

								Integer.valueOf(k.getLength2().getValue().getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(KMIP.OBJECT_TYPE_PUBLIC_KEY,

								k.getUUID(),

								publicKeyBlock);
					} catch (InvalidKeyException ike) {
						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
								"Can not convert to " + requestedType + " format");
					}
				} else if (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_PKCS1
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_PKCS8) { // PKCS#1 to PKCS#8

					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						// The result is labelled a private key with RSA as algorithm.
						byte[] transformedBytes = crypto
								.producePKCS8Bytes(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						KMIPKeyBlock privateKeyBlock = new KMIPKeyBlock(
								KMIP.KEY_FORMAT_TYPE_PKCS8,

								transformedBytes,

								Integer.valueOf(KMIP.ALGORITHM_RSA),

								Integer.valueOf(k.getLength2().getValue().getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(KMIP.OBJECT_TYPE_PRIVATE_KEY,

								k.getUUID(),

								privateKeyBlock);

					} catch (InvalidKeyException ike) {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
								"Can not convert to " + requestedType + " format");
					}

				} else if (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_PKCS8
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_PKCS1) { // PKCS#8 to PKCS#1

					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						byte[] transformedBytes = crypto
								.producePKCS1Bytes(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						try {

							// Tracing only; a failure to rebuild the key for logging is ignored
							// and does not affect the returned bytes.
							debug.trace(
									"kmipserver",
									CLASS_NAME,
									METHOD,
									"Key after xform looks like\n"
											+ crypto.deduceKey(transformedBytes)
													.toString());
						} catch (Exception e) {
							// no-op
						}

						KMIPKeyBlock privateKeyBlock = new KMIPKeyBlock(
								KMIP.KEY_FORMAT_TYPE_PKCS1,

								transformedBytes,

								Integer.valueOf(KMIP.ALGORITHM_RSA),

								Integer.valueOf(k.getLength2().getValue().getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(KMIP.OBJECT_TYPE_PRIVATE_KEY,

								k.getUUID(),

								privateKeyBlock);
					} catch (InvalidKeyException ike) {
						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
								"Can not convert to " + requestedType + " format");

					}

				} else if (((dbKeyFormat == KMIP.KEY_FORMAT_TYPE_PKCS8) || (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_PKCS1))
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY) {
					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						// The key block gets a null format type; transparent key material is
						// passed instead of bytes.
						KMIPTransparentKeyMaterial transformedBytes = crypto
								.produceTransparentKey(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						KMIPKeyBlock privateKeyBlock = new KMIPKeyBlock(
								null, transformedBytes,

								Integer.valueOf(KMIP.ALGORITHM_RSA),

								Integer.valueOf(k.getLength2().getValue().getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(KMIP.OBJECT_TYPE_PRIVATE_KEY,

								k.getUUID(),

								privateKeyBlock);

					} catch (InvalidKeyException ike) {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
								"Can not convert to " + requestedType + " format");
					}

				} else if (((dbKeyFormat == KMIP.KEY_FORMAT_TYPE_X509) || (dbKeyFormat == KMIP.KEY_FORMAT_TYPE_PKCS1))
						&& requestedKeyFormatType == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY) {
					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						// PKCS#1 input can yield either a transparent private or a transparent
						// public key, depending on which transparent form was requested.
						KMIPTransparentKeyMaterial transformedBytes = crypto
								.produceTransparentKey(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						KMIPKeyBlock publicKeyBlock = new KMIPKeyBlock(
								null, transformedBytes,

								Integer.valueOf(KMIP.ALGORITHM_RSA),

								Integer.valueOf(k.getLength2().getValue().getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(KMIP.OBJECT_TYPE_PUBLIC_KEY,

								k.getUUID(),

								publicKeyBlock);

					} catch (InvalidKeyException ike) {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
								"Can not convert to " + requestedType + " format");
					}

				} else {

					// Any other pairing is refused; for example asking for PKCS#8 from a key
					// stored as X.509 lands here.
					String requestedType = KeyFormat.values()[requestedKeyFormatType]
							.toString();

					throw new KMIPException(KMIP.REASON_WRONG_KEY_FORMAT_TYPE,
							"Can not convert to " + requestedType + " format");

				}

			} else {

				// Requested format equals the stored one, so the stored bytes go out with the
				// algorithm code and length from the stored attributes.
				KMIPKeyBlock keyBlock = new KMIPKeyBlock(
						requestedKeyFormatType, keyEncoded,

						Integer.valueOf(ca),

						Integer.valueOf(k.getLength2().getValue().getValue()),

						new KMIPAttribute[0]);

				return new KMIPKey(objectType, k.getUUID(), keyBlock);
			}
		case KMIP.OBJECT_TYPE_TEMPLATE:
			String otString = Utilities.getObjectTypeAsString(objectType);
			String uuid = kmipobject.getUUID();

			// A template without a UUID is reported as a general failure rather than returned with
			// an empty identifier.
			if (uuid == null) {

				debug.trace("kmipserver", CLASS_NAME, METHOD,
						"Error: " + otString + " does not have a UUID"); //$NON-NLS-1$

				throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
						tpr.getString("CTGKM1520E"));
			}

			// tklm to kmip
			ArrayList<Attribute> klmattr = this.getObjectAttributes(kmipobject);
			// The attributes are converted for the session's protocol version; a missing header
			// gives a null version.
			ArrayList<KMIPAttribute> kmipattr = AttributeUtilities
					.convertToKMIPAttributes(klmattr, true,
							getVersion(context));

			return new KMIPTemplate(uuid, kmipattr);
		case KMIP.OBJECT_TYPE_SECRET_DATA:
			SecretData secretData = (SecretData) kmipobject;
			int secretDataType = secretData.getType();

			byte[] secretDataEncoded = null;
			if (secretData.getKeyMaterial() != null) {
				secretDataEncoded = secretData.getKeyMaterial().getEncoded();
			}

			// a one-time pad is returned without its material
			String cryptoAlgo = getCryptographicAlgorithmForSecretData(kmipobject);

			// The algorithm comes from a custom attribute and is "" when that attribute is absent,
			// so only secret data marked OneTimePad loses its material here.
			if (cryptoAlgo.equalsIgnoreCase("OneTimePad")) { //$NON-NLS-1$
				secretDataEncoded = null;
			}

			// Secret data always goes out as an opaque key block with no algorithm and no length.
			KMIPKeyBlock secretBlock = new KMIPKeyBlock(KMIP.KEY_FORMAT_TYPE_OPAQUE,
					secretDataEncoded, null, null, new KMIPAttribute[0]);

			return new KMIPSecretData(secretData.getUUID(), secretDataType,
					secretBlock);

		default:
			// Reached for object types with no branch above.
			throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,
					tpr.getString("CTGKM1507E"));
		}

	}

	/**
	 * Fetches the object, represents it in its stored format, resolves and validates the
	 * encryption and MAC/signature keys named in the specification, collects any requested
	 * attributes, then passes everything to crypto.wrap. Each wrapping key is fetched twice: once
	 * to check its parameters and again as a KMIPKey in getEncryptionKey and getMACSignatureKey.
	 */
	protected KMIPManagedObject getWrapped(String id,
			KMIPKeyWrappingSpecification spec, KMIPSessionContext session,
			KMIPMessageExtension ext) throws KMIPException {

		KMIPObject o = null;

		KLMUserSession usrSession = null;
		try {
			usrSession = this.fillInKMIPUserSession(session);
			o = service.get(id, usrSession);

			if (o == null) {
				throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
						tpr.getString("CTGKM1511E"));
			}
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "get", e);
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
					tpr.getString("CTGKM1520E"));
		}

		// A null requested format makes getKMIPRepresentation return the object in its stored
		// format before wrapping.
		KMIPManagedObject objectToWrap = getKMIPRepresentation(o, id, null, session,
				ext);
		Integer encodingOption = null;

		// Only a v1.1 specification carries an encoding option; for other specifications it stays
		// null.
		if (spec instanceof KMIPv11KeyWrappingSpecification) {
			encodingOption = ((KMIPv11KeyWrappingSpecification) spec)
					.getEncodingOption();
		}

		String encryptionUniqueIdentifier = spec
				.getEncryptionKeyUniqueIdentifier();
		String macSignUniqueIdentifier = spec.getMacSignKeyUniqueIdentifier();
		CryptographicParameters encryptionCryptoParams = spec
				.getEncryptionKeyCryptographicParameters();
		CryptographicParameters macSignCryptoParams = spec
				.getMacSignatureKeyCryptographicParameters();

		// Validate the encryption and MAC/signature keys for key wrapping type.
		KMIPObject encryptionLKey = null;

		if (encryptionUniqueIdentifier != null) {

			try {
				encryptionLKey = service.get(encryptionUniqueIdentifier,
						usrSession);
			} catch (KLMException e) {
				debug.trace("kmipserver", CLASS_NAME, "get", e);
				handleException(e);
				throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
						tpr.getString("CTGKM1520E"));
			}

			if (encryptionLKey == null) {
				throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
						MessageFormat.format(
								"Encryption Key not found (Unique Identifier: {0})",
								encryptionUniqueIdentifier));
			}

			// The parameters returned by AdapterUtilities.checkCryptoParameters, not the client's
			// originals, are the ones written into the wrapping data.
			encryptionCryptoParams = AdapterUtilities.checkCryptoParameters(session,
					encryptionCryptoParams, encryptionLKey.getParameters());
		}

		KMIPObject macSignLKey = null;

		if (macSignUniqueIdentifier != null) {

			try {
				macSignLKey = service.get(macSignUniqueIdentifier, usrSession);
			} catch (KLMException e) {
				debug.trace("kmipserver", CLASS_NAME, "get", e);
				handleException(e);
				throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
						tpr.getString("CTGKM1520E"));
			}

			if (macSignLKey == null) {
				throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
						MessageFormat.format(
								"MAC/signature Key not found (Unique Identifier: {0})",
								macSignUniqueIdentifier));
			}

			// Same rule as for the encryption key: the returned parameters replace the client's.
			macSignCryptoParams = AdapterUtilities.checkCryptoParameters(session,
					macSignCryptoParams, macSignLKey.getParameters());
		}

		// The two null arguments are left unset here.
		KMIPKeyWrappingData data = new KMIPv11KeyWrappingData(
				spec.getWrappingMethod(), encryptionUniqueIdentifier,
				encryptionCryptoParams, macSignUniqueIdentifier,
				macSignCryptoParams, null, null, encodingOption);

		KMIPAttribute[] attributes = null;
		String[] attributeNames = spec.getAttributeNames();
		// Attribute names are optional. With names such as "Name" and "Object Group", those
		// attributes are fetched for the wrapped object and converted; when no names are given, or
		// none are found, attributes stays null.
		if (attributeNames != null) {
			ArrayList<KMIPAttribute> allAttributes = new ArrayList<KMIPAttribute>();

			ArrayList<String> attrNames = new ArrayList<String>();

			for (int i = 0; i < attributeNames.length; i++) {
				attrNames.add(attributeNames[i]);
			}

			try {
				ArrayList<KMIPAttribute> attr = AttributeUtilities
						.convertToKMIPAttributes(service.getAttributes(
								id, attrNames, usrSession), true,
								getVersion(session));
				if (attr != null && attr.size() > 0) {
					allAttributes.addAll(attr);
				}
				if (allAttributes.size() > 0) {
					attributes = new KMIPAttribute[allAttributes.size()];
					for (int i = 0; i < allAttributes.size(); i++) {
						attributes[i] = allAttributes.get(i);
					}
				}
			} catch (KLMException e) {
				debug.trace("kmipserver", CLASS_NAME,
						"getAttributes", e);
				handleException(e);
				throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
						tpr.getString("CTGKM1520E"));
			}
		}

		// Returns null when the specification names no encryption key; the same holds for the
		// MAC/signature key below.
		KMIPKey encryptionKey = getEncryptionKey(data, session, ext);
		KMIPKey macSignatureKey = getMACSignatureKey(data, session, ext);

		KMIPManagedObject wrappedObject;
		try {
			wrappedObject = crypto.wrap(objectToWrap, encryptionKey,
					macSignatureKey, data, attributes);
		} catch (Exception e) {
			// KMIPExceptions from the crypto helper keep their reason code; anything else becomes
			// a cryptographic failure that carries the original message and cause.
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE,
					"Error wrapping object: " + e.getMessage(), e);
		}
		return wrappedObject;
	}

	/**
	 * Returns null when no encryption key is named. A lookup error becomes a cryptographic
	 * failure, and a missing object or an object that is not a key becomes item-not-found.
	 */
	protected KMIPKey getEncryptionKey(KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String encKeyUUID = keyWrappingData.getEncryptionKeyUniqueIdentifier();
		if (encKeyUUID == null) 
			return null;
		KMIPObject encObj = null;
		try {
			encObj = service.get(encKeyUUID, this.fillInKMIPUserSession(context));
		} catch (KLMException e) {
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Error wrapping object: "+e.getMessage(), e);
		}
		if (encObj != null) {
			if ( encObj!=null && (encObj instanceof KLMKey) ) {
				return (KMIPKey)this.getKMIPRepresentation(encObj, encKeyUUID, null, context, ext);
			}
			throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
					"Encryption Key Unique Identifier is not the Unique Identifier of a Key");
		} 
		throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
				"No Key found with the Encryption Key Unique Identifier");
	}
	
	/**
	 * Symmetric keys decrypt with the same key. For a public or private key it follows the
	 * object's Link attributes to the paired key. Any other object type is refused. It expects the
	 * wrapping data to name an encryption key, because the returned key is used without a null
	 * check.
	 */
	protected KMIPKey getDecryptionKey(KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		KMIPKey encKey = this.getEncryptionKey(keyWrappingData, context, ext);
		KMIPKey decKey = encKey;
		int objType = decKey.getObjectType();
		switch (objType) {
		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
			break;
		case KMIP.OBJECT_TYPE_PUBLIC_KEY:
		case KMIP.OBJECT_TYPE_PRIVATE_KEY:
			ArrayList<String> linkAttr = new ArrayList<String>();
			linkAttr.add("Link");
			// Goes through this class's getAttributes, so the Link values come back filtered for
			// the session's protocol version.
			GetAttributesResponse resp = this.getAttributes(decKey.getUniqueIdentifier(), linkAttr, context, ext);
			@SuppressWarnings("unchecked")
			ArrayList<KMIPAttribute> attrs = resp.getAttributes();
			Iterator<KMIPAttribute> iter = attrs.iterator();
			decKey = null;
			while (iter.hasNext()) {
				KMIPAttribute attr = iter.next();
				// Assumes every attribute returned for the "Link" request carries a Link value,
				// since the cast is unchecked.
				Link link = (Link)attr.getValue();
				String decUuid = link.getLinkedObjectIdentifier();
				// a private key is paired through link type 258, a public key through link type 259
				if ( (objType == KMIP.OBJECT_TYPE_PRIVATE_KEY) ? (link.getLinkType().intValue() == KMIP.LINK_PUBLIC_KEY_LINK) :
					(link.getLinkType().intValue() == KMIP.LINK_PRIVATE_KEY_LINK) ) {
					KMIPObject linkedObject = null;
					try {
						linkedObject = service.get(decUuid, this.fillInKMIPUserSession(context));
					} catch (KLMException e) {
						throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Error unwrapping object: "+e.getMessage(), e);
					}
					if (linkedObject == null)
						throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
								"No Key found with the Decryption Key Unique Identifier");
					if (!(linkedObject instanceof KLMKey)) 
						throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
								"Decryption Key Unique Identifier is not the Unique Identifier of a Key");
					decKey = (KMIPKey)this.getKMIPRepresentation(linkedObject, decUuid, null, context, ext);
					// The first link of the matching type wins; later links are not examined.
					break;
				}
			}
			// No matching link leaves decKey null, which is reported as item-not-found.
			if (decKey == null) {
				throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND, "No Decryption Key found to go with the Encryption Key Unique Identifier");
			}
			break;
		default:
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Error unwrapping object: don't know how to unwrap with OBJECT_TYPE "+decKey.getObjectType());
		}
		return decKey;
	}

	/**
	 * Mirrors getEncryptionKey, except that a missing MAC/signature key is reported as a
	 * cryptographic failure rather than item-not-found.
	 */
	protected KMIPKey getMACSignatureKey(KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String signKeyUUID = keyWrappingData.getMacSignatureKeyUniqueIdentifier();
		if (signKeyUUID == null) 
			return null;
		KMIPObject signObj = null;
		try {
			signObj = service.get(signKeyUUID, this.fillInKMIPUserSession(context));
		} catch (KLMException e) {
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Error wrapping object: "+e.getMessage(), e);
		}
		if (signObj != null) {
			if ( signObj!=null && (signObj instanceof KLMKey) ) {
				return (KMIPKey)this.getKMIPRepresentation(signObj, signKeyUUID, null, context, ext);
			}
			throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
					"MAC/Signature Key Unique Identifier is not the Unique Identifier of a Key");
		} 
		throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE,
				"No Key found with the MAC/Signature Key Unique Identifier");
	}
	
	protected boolean isArchived(String uniqueIdentifier) {
		// Membership test against the per-instance archived set.
		return this.archived.contains(uniqueIdentifier);
	}

	
	/**
	 * Unlike locateSynchronous, has no shortcut for a maximum of 0 items and no object-group
	 * handling; attributes are converted with different flags and passed straight to the service.
	 */
	@Override
	public String[] locate(Integer maxItems, Integer storageStatusMask,
            KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String METHOD = "locate";
		String[] response = null;
		rejectCriticalMessageExtension(context, ext);
		try{
            
            AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes, false, true, getVersion(context));
            KLMUserSession usrSession = fillInKMIPUserSession(context);
            response = service.locate(maxItems, storageStatusMask, tklmattr.getTKLMAttrsArray(), usrSession);
        } catch (Exception ke){
            debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
            handleException(ke);
            throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, 
                    tpr.getString("CTGKM1520E"));
		}
		return response;
	}

	@Override
	public String[] locate(Integer maxItems, Integer storageStatusMask,
			Integer objectGroupMember, KMIPAttribute[] attributes,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {
		// The group-aware overload always runs synchronously here.
		return this.locateSynchronous(maxItems, storageStatusMask, objectGroupMember, attributes, context, ext);
	}

	protected String[] locateSynchronous(Integer maxItems, Integer storageStatusMask,
			Integer objectGroupMember, KMIPAttribute[] attributes,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {
		String METHOD = "locate maxItems,storageStatusMask,objectGroupMember,attributes,KMIPSessionContext,KMIPMessageExtension";
		debug.entry("kmipserver", CLASS_NAME, METHOD);
		String[] response = null;
		rejectCriticalMessageExtension(context, ext);
		// A maximum of 0 items returns null without calling the service; a null maximum leaves the
		// service unrestricted.
		if (maxItems != null && maxItems == 0)
			return null;

		try{
			// an object group member of 1 limits the search to fresh objects
			if (objectGroupMember != null && objectGroupMember == 1) {
				int oldAttrCount = 0;
				KMIPAttribute[] newAttrs = null;
				if (attributes != null && attributes.length > 0) {
					oldAttrCount = attributes.length;
				}
				int newAttrCount = oldAttrCount + 1;
				newAttrs = new KMIPAttribute[newAttrCount];
				if (attributes != null && attributes.length > 0) {
					System.arraycopy(attributes, 0, newAttrs, 0, oldAttrCount);
				}
				newAttrs[oldAttrCount] = new KMIPv11Attribute("Fresh", null, new Fresh(true));
				attributes = newAttrs;
			}
			
			
            AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes, false, true, getVersion(context));
            KLMUserSession usrSession = fillInKMIPUserSession(context);
            response = service.locate(maxItems, storageStatusMask, tklmattr.getTKLMAttrsArray(), usrSession);
        } catch (Exception ke){
            debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
            handleException(ke);
            throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, 
                    tpr.getString("CTGKM1520E"));
		}
		return response;
	}

	/**
	 * check if the system is readonly
	 * @param context
	 * @param ext
	 * @throws KMIPException - when the system is readonly. 
	 */
	protected void rejectDisallowedTransactions(KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		// Depends only on the static read-only flag; context and extension are ignored. Mutating
		// operations call it, while Get, Locate, Check and the attribute reads do not.
		if (isSystemReadOnly) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED , "Requested operation not supported on this System");
		}
	}

	@Override
	public String[] locate(byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}
	
	@Override
	public String recover(String uniqueIdentifier, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		// Recover by identifier is not supported; only the extension check runs first.
		throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, tpr.getString("CTGKM1515E"));
	}

	@Override
	public String recover(byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		// Does not check message extensions, so a critical extension still yields
		// operation-not-supported here.
		throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, tpr.getString("CTGKM1515E"));
	}

	@Override
	public String archive(String uniqueIdentifier, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException  {
		rejectCriticalMessageExtension(context, ext);
		// Archive is not supported in either variant.
		throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, tpr.getString("CTGKM1515E"));
	}

	@Override
	public String archive(byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, tpr.getString("CTGKM1515E"));
	}

	@Override
	public int cancel(byte[] asynchronousCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		// There is never an outstanding asynchronous operation to cancel.
		throw this.noOutstandingOperationException();
	}

	@Override
	public CertifyResponse certify(byte[] asyncCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}

	@Override
	public CertifyResponse certify(String publicKeyUniqueID, int certificateRequestType, byte[] certificateRequest, Name[] templates, KMIPAttribute[] attributes,
			KMIPSessionContext context, KMIPMessageExtension ext)
	throws KMIPException {
		// Client attributes and template names are traced before any rejection, so a read-only or
		// critical-extension refusal still leaves them in the trace.
		String METHOD = "certify";
		if (attributes != null)
			for (int i=0; i < attributes.length; i++)
				debug.trace("kmipserver",CLASS_NAME, "certify:attributes", 
						attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
		if (templates != null)
			for (int i=0; i <templates.length; i++)
				debug.trace("kmipserver",CLASS_NAME, "certify:Templates", 
					templates[i].getName());
		// The read-only check runs before the extension check, so a read-only system reports
		// operation-not-supported even when a critical extension is present.
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			// clients can provide template names and attributes.
			com.ibm.tklm.common.vobjects.kmip.attributes.Name[] vNames = null;
			if (templates != null && templates.length > 0) {
				vNames = AttributeUtilities.convertToVNames(templates);
			}
			// Template names and attributes are converted separately; the service merges them, and
			// the template Name array stays null when no templates are given.
			Attribute[] tklmAttrs = AttributeUtilities.convertToVobjects(attributes, true, getVersion(context)).getTKLMAttrsArray();
			// collects the attributes supplied by the server
			ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();
			// The service fills serverSuppliedAttrs with attributes it set itself; those are
			// returned to the client converted for its protocol version.
			KMIPObject kobject = service.certify(publicKeyUniqueID, certificateRequestType, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
			return new CertifyResponse(kobject.getUUID(), AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, true, getVersion(context)));
		} catch (KLMException ke) {
			debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
			handleException(ke);
			// Only KLMException is caught here, and the back-end message is passed on instead of
			// the generic CTGKM1520E text; other exceptions propagate unchanged.
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, ke.getMessage());
		}
	}

	@Override
	public CreateResponse create(
			byte[] asyncCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
			rejectCriticalMessageExtension(context, ext);
			throw this.noOutstandingOperationException();
	}
	
	@Override
	public CreateResponse create(int cryptoObjectType,
			Name[] templates,
			KMIPAttribute[] attributes,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPPendingException, KMIPException {
		
		String METHOD = "create";
		CreateResponse response = null;
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		// Attribute conversion and session set-up run before the object-type check, so conversion
		// errors surface even for unsupported types.
		AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] vNames = null;
		if (templates != null && templates.length > 0) {
			vNames = AttributeUtilities.convertToVNames(templates);
		}
		KLMUserSession userSession = fillInKMIPUserSession(context);
		ObjectType.ObjectTypes ot = AdapterUtilities.getTKLMObjectType(cryptoObjectType); 
		// The object-type name is used only for tracing.
		String otstring = ot.name();
		// only symmetric keys can be created
		if (cryptoObjectType != KMIP.OBJECT_TYPE_SYMMETRIC_KEY ) {
			// Only symmetric keys reach the service; any other type leaves with the same
			// item-not-found exception the asynchronous variants use.
			throw this.noOutstandingOperationException();
		}
		
		try {
			ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();
			// The service fills serverSuppliedAttrs with attributes it chose, such as generated
			// values, which are returned to the client.
			KMIPObject createdObject = service.create(vNames, tklmattr.getTKLMAttrsArray(), serverSuppliedAttrs, userSession);
			debug.trace("kmipserver", CLASS_NAME, METHOD, "objectype string="+otstring);
			response = new CreateResponse(cryptoObjectType, createdObject.getUUID(), 
						AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, true, getVersion(context)));
		} catch (KLMException ke){
			debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
			handleException(ke);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, ke.getMessage());
		}
		return response;
	}

	@Override
	public CreateKeyPairResponse createKeyPair(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}
	
	@Override
	public CreateKeyPairResponse createKeyPair(
			Name[] commonTemplateNames, KMIPAttribute[] commonAttributes, 
			Name[] privateTemplateNames, KMIPAttribute[] privateAttributes, 
			Name[] publicTemplateNames, KMIPAttribute[] publicAttributes, 
			KMIPKeyWrappingData keyWrapperData, ArrayList<KMIPAttribute> changedPrivate, ArrayList<KMIPAttribute> changedPublic, 
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String METHOD = "createKeyPair";
		CreateKeyPairResponse response = null;
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		// The common, private and public groups are each converted separately, and each
		// template-name array is passed to convertToVNames even when it is null.
		AttributeUtilities.TKLMVObjsArray commontklmattr = AttributeUtilities.convertToVobjects(commonAttributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] commonvNames = AttributeUtilities.convertToVNames(commonTemplateNames);
		AttributeUtilities.TKLMVObjsArray privatetklmattr = AttributeUtilities.convertToVobjects(privateAttributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] privatevNames = AttributeUtilities.convertToVNames(privateTemplateNames);
		AttributeUtilities.TKLMVObjsArray publictklmattr = AttributeUtilities.convertToVobjects(publicAttributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] publicvNames = AttributeUtilities.convertToVNames(publicTemplateNames);
		KLMUserSession userSession = fillInKMIPUserSession(context);
		try {
			ArrayList<Attribute> serverSuppliedPrivateAttrs = new ArrayList<Attribute>();
			ArrayList<Attribute> serverSuppliedPublicAttrs = new ArrayList<Attribute>();
			KMIPObject[] objs = service.createKeyPair(commonvNames, commontklmattr.getTKLMAttrsArray(),
					privatevNames, privatetklmattr.getTKLMAttrsArray(), 
					publicvNames, publictklmattr.getTKLMAttrsArray(), 
					serverSuppliedPrivateAttrs, serverSuppliedPublicAttrs,
					userSession);
			// objs[0] fills the first identifier slot next to the private attributes, and objs[1]
			// the second next to the public attributes.
			String uuid0 = objs[0].getUUID();
			String uuid1 = objs[1].getUUID();
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returns "+uuid0+", "+uuid1);
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returns "+serverSuppliedPrivateAttrs.size()+" private attributes");
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returns "+serverSuppliedPublicAttrs.size()+" public attributes");
			response = new CreateKeyPairResponse(uuid0, uuid1, 
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedPrivateAttrs, true, getVersion(context)),
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedPublicAttrs, true, getVersion(context)));
		} catch (KLMException ke){
			debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
			handleException(ke);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, ke.getMessage());
		}
		debug.exit("kmipserver", CLASS_NAME, METHOD);
		return response;
	}

	@Override
	public String destroy(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}

	@Override
	public String destroy(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			// The identifier is returned as given only after the service reports no error.
			service.destroy(uniqueIdentifier, usrSession);
		} catch (Exception e) {
			// Traced under the "keystore" component instead of "kmipserver".
			debug.trace("keystore", CLASS_NAME, "destroy", e);
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E"));
		}
		return uniqueIdentifier;
	}

	@Override
	public ArrayList<KMIPProtocolVersion> discoverVersions(
			ArrayList<KMIPProtocolVersion> versions, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException,
			KMIPPendingException {
		// With no client list all four versions are returned, newest first. Otherwise the result
		// is the intersection in server order: a client list of [1.0, 1.2] yields [1.2, 1.0], and
		// [2.0] yields an empty list.
		ArrayList<KMIPProtocolVersion> responseVersions = new ArrayList<KMIPProtocolVersion>();
		if (versions == null || versions.size() == 0) {
			responseVersions.addAll(preferredResponseVersions);
		} else {
			// The array gives the loop length; elements are read from the list itself and copied,
			// so callers cannot change the shared preference list.
			KMIPProtocolVersion[] supported = preferredResponseVersions.toArray(new KMIPProtocolVersion[0]);
			for (int i=0; i<supported.length; i++) {
				KMIPProtocolVersion thisV = preferredResponseVersions.get(i);
				if (contains(versions, thisV)) {
					responseVersions.add(new KMIPProtocolVersion(thisV.getMajor(), thisV.getMinor()));
				}
			}
		}
		return responseVersions;
	}

	
	// ================================================================================
	// Discover Versions
	// ================================================================================
	@Override
	public ArrayList<KMIPProtocolVersion> discoverVersions(
			byte[] asynchCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	// ================================================================================
	// RECERTIFY
	// ================================================================================	

	@Override
	public RecertifyResponse recertify(
			byte[] asyncCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();		
	}

	@Override
	public RecertifyResponse recertify(
			String publicKeyUniqueID, int certificateRequestType,
			byte[] certificateRequest, java.lang.Integer offset,
			com.ibm.tklm.kmip.attributes.Name[] templates,
			KMIPAttribute[] attributes, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		final String METHOD_NAME ="recertify";
		
		// Unlike certify, the whole body including the traces sits inside the try, but only
		// KLMException is caught; other exceptions propagate unchanged.
		try{
			if(attributes != null){
				for(int i=0; i<attributes.length; i++){
					debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
				}
			}

			if(templates != null){
				for(int i=0; i<templates.length; i++){
					debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, templates[i].getName());
				}
			}

			rejectDisallowedTransactions(context, ext);
			rejectCriticalMessageExtension(context, ext);

			KLMUserSession usrSession = fillInKMIPUserSession(context);

			com.ibm.tklm.common.vobjects.kmip.attributes.Name [] vNames = null;

			if((templates != null) && (templates.length > 0)){
				vNames = AttributeUtilities.convertToVNames(templates);
			}

			Attribute [] tklmAttrs = 
					AttributeUtilities.convertToVobjects(attributes, 
							true,
							getVersion(context)).getTKLMAttrsArray();

			ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();

			// The offset is passed to the service unchanged, together with the converted names,
			// attributes and request bytes.
			KMIPObject kobject = service.recertify(publicKeyUniqueID, certificateRequestType, offset, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
			
			return new RecertifyResponse(kobject.getUUID(), AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, true, getVersion(context)));

		}catch(KLMException e){
			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, e);
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,e.getMessage());
		}
	
	
	}

	// ================================================================================
	// REKEY
	// ================================================================================	

	@Override
	public RekeyResponse rekey(
			byte[] asyncCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	@Override
	public RekeyResponse rekey(
			String uniqueIdentifier, java.lang.Integer offset,
			com.ibm.tklm.kmip.attributes.Name[] templates,
			KMIPAttribute[] attributes, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		final String METHOD_NAME ="rekey";
		// The read-only and extension checks come after the attribute trace, as in certify.
		debug.entry("kmipserver", CLASS_NAME, METHOD_NAME);

		if(attributes != null){
			for(int i=0; i<attributes.length; i++){
				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME+":Attributes", attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
			}
		}

		if(templates != null){
			for(int i=0; i<templates.length; i++){
				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME+":Templates", templates[i].getName());
			}
		}

		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);

		RekeyResponse answer = null;
		ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);

			Attribute[] tklmAttrs = AttributeUtilities.convertToVobjects(attributes, 
					true,
					getVersion(context)).getTKLMAttrsArray();

			com.ibm.tklm.common.vobjects.kmip.attributes.Name [] vNames = null;

			if((templates != null) && (templates.length > 0)){
				vNames = AttributeUtilities.convertToVNames(templates);
			}

			HashMap<String,Attribute> attrmap =
					AttributeUtilities.convertToVobjects(attributes,
							getVersion(context));

			int length = -1;
			String algorithm = null;

			if(attrmap != null){
				if(attrmap.get("Cryptographic Length") != null){
					Length l = (Length)attrmap.get("Cryptographic Length");
					length = l.getValue().getValue();
				}

				if(attrmap.get("Cryptographic Algorithm") != null){
					Algorithm al = (Algorithm)attrmap.get("Cryptographic Algorithm");
					algorithm = al.getValue().getValue();
				}
			}

			String [] templateNameStrings = null;

			if((templates != null) && (templates.length > 0)){
				templateNameStrings = new String[templates.length];

				for(int i=0; i < templates.length; i++){
					templateNameStrings[i] = templates[i].getName();
				}
				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "Got templates");
			}

			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "calling service");			

			// The service returns the identifier of the replacement object, which becomes the
			// response identifier.
			String uuid = 
					service.rekey(uniqueIdentifier, offset, vNames, 
							tklmAttrs, serverSuppliedAttrs, usrSession);

			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "returned UUID of "+uuid);
			
			answer = new RekeyResponse(uuid, 
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs,
							true,
							getVersion(context)));
	
			return answer;

		}catch(Exception e){
			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, e);
			handleException(e);
			// Anything handleException does not map ends as a general failure with a fixed message
			// instead of the back-end text.
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Managed object could not be rekeyed");
		}

	}

	// ================================================================================
	// REKEY KEY PAIR
	// ================================================================================	
	@Override
	public RekeyKeyPairResponse rekeyKeyPair(String existingPrivateKeyUUID, Integer offset,
			com.ibm.tklm.kmip.attributes.Name [] commonTemplateNames, KMIPAttribute [] commonAttributes,
			com.ibm.tklm.kmip.attributes.Name [] privateTemplateNames, KMIPAttribute [] privateAttributes,
			com.ibm.tklm.kmip.attributes.Name [] publicTemplateNames, KMIPAttribute [] publicAttributes,
			ArrayList<KMIPAttribute> changedPrivate, ArrayList<KMIPAttribute> changedPublic,
			KMIPSessionContext context, KMIPMessageExtension ext)
					throws KMIPException {

		final String METHOD = "rekeyKeyPair";

		// The version check runs before the read-only and extension checks, so an old protocol
		// version is refused first.
		checkVersion(context, 1, 1);
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);

		debug.entry("kmipserver", CLASS_NAME, METHOD);

		RekeyKeyPairResponse answer = null;
		ArrayList<Attribute> serverSuppliedAttrsPrivate = new ArrayList<Attribute>();
		ArrayList<Attribute> serverSuppliedAttrsPublic = new ArrayList<Attribute>();

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);

			// Each group is mapped separately; a group with no attributes or no template names
			// leaves that part null for the service.
			MappingAttrsAndNames commonStuff = new MappingAttrsAndNames().mapNamesAndAttrs(context,METHOD,commonTemplateNames,commonAttributes);
			MappingAttrsAndNames privateStuff = new MappingAttrsAndNames().mapNamesAndAttrs(context, METHOD, privateTemplateNames, privateAttributes);
			MappingAttrsAndNames publicStuff = new MappingAttrsAndNames().mapNamesAndAttrs(context, METHOD, publicTemplateNames, publicAttributes);

			int length = -1;
			String algorithm = null;


			debug.trace("kmipserver", CLASS_NAME, METHOD, "calling service");			

			// The service returns the new private key identifier in element 0 and the new public
			// key identifier in element 1.
			String [] rkkpResponse = 
					service.rekeyKeyPair(existingPrivateKeyUUID, offset, commonStuff.getNames(), commonStuff.getAttrs(),
							privateStuff.getNames(), privateStuff.getAttrs(), publicStuff.getNames(), publicStuff.getAttrs(),
							serverSuppliedAttrsPrivate, serverSuppliedAttrsPublic, usrSession);

			debug.trace("kmipserver", CLASS_NAME, METHOD, "returned new private UUID of "+rkkpResponse[0]);
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returned new public UUID of "+rkkpResponse[1]);
			
			answer = new RekeyKeyPairResponse(rkkpResponse[0], rkkpResponse[1], 
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrsPrivate,
							true,
							getVersion(context)),
							AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrsPublic,
									true,
									getVersion(context)));


		} catch(Exception e){
			debug.trace("kmipserver", CLASS_NAME, METHOD, e);
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Managed object could not be rekeyed");
		}

		return answer;
	}

	/**
	 * Holds the converted attributes and template names for one key-pair group; the mapping method
	 * builds and returns a new instance rather than filling the one it is called on.
	 */
	private static class MappingAttrsAndNames {
		Attribute[] attrs;
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] names;
		
		MappingAttrsAndNames mapNamesAndAttrs(KMIPSessionContext context, String CALLER, 
				com.ibm.tklm.kmip.attributes.Name[] templateNames, 
				KMIPAttribute[] attributes) throws KMIPException{
			MappingAttrsAndNames answer = new MappingAttrsAndNames();
			// The attributes are traced before conversion, and any attribute with a null value
			// makes the trace throw NullPointerException.
			if(attributes != null){
				for(int i=0; i<attributes.length; i++){
					debug.trace("kmipserver", CLASS_NAME, CALLER+":Attributes", attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
				}
			}

			if(templateNames != null){
				for(int i=0; i<templateNames.length; i++){
					debug.trace("kmipserver", CLASS_NAME, CALLER+":Templates", templateNames[i].getName());
				}
			}

			// Empty or null input leaves attrs null rather than an empty array; the same holds for
			// names below.
			if((attributes != null) && (attributes.length > 0)){
				answer.attrs = AttributeUtilities.convertToVobjects(attributes, 
						true,
						getVersion(context)).getTKLMAttrsArray();
			}


			if((templateNames != null) && (templateNames.length > 0)){
				answer.names = AttributeUtilities.convertToVNames(templateNames);
			}

			return answer;
		}
		
		Attribute[] getAttrs(){
			return attrs;
		}
		
		com.ibm.tklm.common.vobjects.kmip.attributes.Name [] getNames(){
			return names;
		}
	}
	
	// ================================================================================
	// DERIVE KEY
	// ================================================================================	
	
	@Override
	public DeriveKeyResponse deriveKey(
			int cryptoObjectType, String[] uniqueIdentifiers,
			int derivationMethod,
			com.ibm.tklm.kmip.KMIPDerivationParameters derivationParameters,
			com.ibm.tklm.kmip.attributes.Name[] templates,
			KMIPAttribute[] attributes, 
			KMIPSessionContext context, KMIPMessageExtension ext)
					throws KMIPPendingException, KMIPException {

		debug.entry("kmipserver", CLASS_NAME, "deriveKey");

		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);

		DeriveKeyResponse answer = null;
		ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);

			Attribute[] tklmAttrs = AttributeUtilities.convertToVobjects(attributes, 
					true,
					getVersion(context)).getTKLMAttrsArray();

			com.ibm.tklm.common.vobjects.kmip.attributes.Name [] vNames = null;

			if((templates != null) && (templates.length > 0)){
				vNames = AttributeUtilities.convertToVNames(templates);
			}

			String [] templateNameStrings = null;

			if((templates != null) && (templates.length > 0)){
				templateNameStrings = new String[templates.length];

				for(int i=0; i < templates.length; i++){
					templateNameStrings[i] = templates[i].getName();
				}
				debug.trace("kmipserver", CLASS_NAME, "deriveKey", "Got templates");
			}

			// Each KMIP object type is mapped to the back-end enum; an unlisted type is refused
			// before the service is called.
			ObjectType.ObjectTypes objectType = null;

			// KMIP object type codes
			switch(cryptoObjectType){
			case KMIP.OBJECT_TYPE_CERTIFICATE:
				objectType = ObjectType.ObjectTypes.CERTIFICATE;
				break;
			case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
				objectType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
				break;
			case KMIP.OBJECT_TYPE_PUBLIC_KEY:
				objectType = ObjectType.ObjectTypes.PUBLIC_KEY;
				break;
			case KMIP.OBJECT_TYPE_PRIVATE_KEY:
				objectType = ObjectType.ObjectTypes.PRIVATE_KEY;
				break;
			case KMIP.OBJECT_TYPE_TEMPLATE:
				objectType = ObjectType.ObjectTypes.TEMPLATE;
				break;
			case KMIP.OBJECT_TYPE_SECRET_DATA:
				objectType = ObjectType.ObjectTypes.SECRET_DATA;
				break;
			case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:
				objectType = ObjectType.ObjectTypes.OPAQUE_OBJECT;
				break; 								
			default:
				debug.trace("kmipserver", CLASS_NAME, "deriveKey", "Error:Derive Key is not supported for the specified object type");
				throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,tpr.getString("CTGKM1507E"));

			}

			// Missing derivation fields become null, except the iteration count, which defaults to
			// 0. A null derivationParameters throws NullPointerException, which ends as the
			// general failure below.
			byte [] derivationData = (derivationParameters.getDerivationData()==null)?null:
				derivationParameters.getDerivationData().getValue();

			byte [] initializationVector = (derivationParameters.getInitializationVector()==null)?null:
				derivationParameters.getInitializationVector().getValue();

			int iteration = (derivationParameters.getIterationCount()== null)?0:
				derivationParameters.getIterationCount().getValue();

			byte [] salt = (derivationParameters.getSalt() == null)?null:
				derivationParameters.getSalt().getValue();

			com.ibm.tklm.kmip.attributes.CryptographicParameters cryptoParams = 
					derivationParameters.getCryptographicParameters();

			// Client cryptographic parameters are copied into the back-end Parameters form; when
			// none are given the service receives null.
			Parameters cryptoParam = getParameters(cryptoParams);

			debug.trace("kmipserver", CLASS_NAME, "deriveKey", "calling service");			

			// Only the first source identifier is passed to the service; any further identifiers
			// are ignored.
			String uuid = 
					service.deriveKey(objectType, uniqueIdentifiers[0], 
							derivationMethod, vNames, tklmAttrs, serverSuppliedAttrs, 
							derivationData, initializationVector, iteration, 
							salt, cryptoParam,	usrSession);

			debug.trace("kmipserver", CLASS_NAME, "deriveKey", "returned UUID = "+uuid);

			answer = new DeriveKeyResponse(cryptoObjectType,
					uuid,
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, 
							true, 
							getVersion(context)));

		} catch(Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "deriveKey", e);
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Managed object could not be derived from");
		}

		return answer;
	}

	
	@Override
	public DeriveKeyResponse deriveKey(
			byte[] asynchCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException,
			KMIPPendingException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	@Override
	public RegisterResponse register(byte[] asyncCorrelationValue,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	@Override
	public RegisterResponse register(int cryptoObjectType, Name[] templates,
			KMIPAttribute[] attributes, KMIPManagedObject co, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException, KMIPPendingException {
		debug.entry("kmipserver",CLASS_NAME, "register");

		// Set when a key object has no key block, no key value, or an octet-string value with null
		// bytes; such a key is registered without key material.
		boolean isEmptyKeyMaterial = false;
		if(attributes != null){
			for (int i = 0; i < attributes.length; i ++)
			{
				debug.trace("kmipserver",CLASS_NAME, "register:Attributes", attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
			}
		}
		if(templates != null){
			for (int i = 0; i < templates.length; i ++)
			{
				debug.trace("kmipserver",CLASS_NAME, "register:Templates", templates[i].getName());
			}
		}
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		byte[] rawkey = null;
		byte[] digestableBytes = null;
		ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context); 

			// Convert any KMIP attributes to TKLM attributes.
			Attribute[] tklmAttrs = (AttributeUtilities.convertToVobjects(attributes,true, getVersion(context))).getTKLMAttrsArray();
			
			//get the vnames
			com.ibm.tklm.common.vobjects.kmip.attributes.Name[] vNames = null;
			if(templates != null && templates.length > 0){
				vNames = AttributeUtilities.convertToVNames(templates);
			}
			HashMap<String,Attribute> attrmap = AttributeUtilities.convertToVobjects(attributes,getVersion(context));
			// -1 marks that no length was supplied; the key branches below then derive one from
			// the key material.
			int length = -1;
			String algorithm = null;
			if(attrmap!=null){
				if(attrmap.get("Cryptographic Length") != null){
					Length l = (Length)attrmap.get("Cryptographic Length");
					length = (Integer)(l.getValue()).getValue();
				}
				if(attrmap.get("Cryptographic Algorithm") != null){
					Algorithm al = (Algorithm)attrmap.get("Cryptographic Algorithm");
					algorithm = (al.getValue()).getValue();
				}
			}
			// For key objects: unwrap first when wrapping data is present, then take the bytes
			// from which the service computes a digest. Octet-string material is used as is, and
			// other material is TTLV-encoded.
			if (co != null)
			{
				if(co instanceof KMIPKey){
					KMIPKey key = (KMIPKey)co;
					KMIPKeyWrappingData keyWrappingData = key.getKeyBlock().getKeyWrappingData();
					if(keyWrappingData != null)
					{
						// we need to unwrap
						co = getUnwrapped(co,keyWrappingData, context, ext);
					}
					debug.trace("kmipserver",CLASS_NAME, "register","Unwrapped key = "+co);
					KMIPKeyBlock kb = ((KMIPKey)co).getKeyBlock();
					if (kb != null) {
						KMIPKeyValue kv = kb.getKeyValue();
						if (kv != null) {
							KMIPDataTypeObject kdto = kv.getkeyMaterial();
							if (kdto instanceof KMIPDataOctetString) {
								digestableBytes = ((KMIPDataOctetString) kdto).getValue();

								// in case the bytes are empty, treat it
								// similar to key material not set.
								if (digestableBytes == null) {
									isEmptyKeyMaterial = true;
								}
							} else {
								// other formats are digested in their TTLV encoding
								TTLVEncoder enc = new TTLVEncoder();
								digestableBytes = enc.encode(kdto);
							}
						} else { // key material is not set
							isEmptyKeyMaterial = true;
						}
					} else {
						isEmptyKeyMaterial = true;
					}
				}
			}
			// All attributes are converted, if there are any.
			// From here on, use the TKLM attributes only.
			
			KMIPObject kobject = null;
			String[] templateNameStrings = null;
			if(templates != null && templates.length > 0){
				templateNameStrings = new String[templates.length];
				for(int i=0;i<templates.length;i++)
					templateNameStrings[i] =  templates[i].getName();
			}
			debug.trace("kmipserver",CLASS_NAME, "register", "Got templates");
			debug.trace("kmipserver",CLASS_NAME, "register", "CRYPTOOBJECT TYPE="+cryptoObjectType);
			ObjectType.ObjectTypes objectType = null;
			int keyFormatType = -1;
			Object o;
			switch (cryptoObjectType){
				// The certificate bytes are parsed as X.509; a parse failure is wrapped in
				// KLMException and ends in the outer catch. A body that is not a KMIPCertificate
				// is passed to the service unparsed.
				case KMIP.OBJECT_TYPE_CERTIFICATE:{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_CERTIFICATE");
					Object objectBody = co;
					CertificateFactory cf;
					X509Certificate v_co = null;
					Attribute[] attrs = null;
					if(co!=null && co instanceof KMIPCertificate){
						KMIPCertificate cert = (KMIPCertificate)co;
						try{
							cf = CertificateFactory.getInstance("X.509");
							InputStream in = new ByteArrayInputStream(cert.getCertificateValue());
							v_co = (X509Certificate)cf.generateCertificate(in);
							objectBody = v_co;
						}catch(CertificateException e){
							throw new KLMException(e);
						}
					}
					// Certificates are registered with key format -1 and no digest bytes.
					kobject = service.register(ObjectType.ObjectTypes.CERTIFICATE, vNames, tklmAttrs, objectBody,keyFormatType,serverSuppliedAttrs,(byte[]) null, usrSession);
					break;
				}
				// Falls through on purpose: the first case reached sets objectType, and the later
				// cases keep that value because of their null checks.
				case KMIP.OBJECT_TYPE_PRIVATE_KEY:
					objectType = ObjectType.ObjectTypes.PRIVATE_KEY;
				case KMIP.OBJECT_TYPE_PUBLIC_KEY:
					if (objectType == null) {
						objectType = ObjectType.ObjectTypes.PUBLIC_KEY;
					}
				case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:{
					if (objectType == null) {
						objectType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
					}
					debug.trace("kmipserver",CLASS_NAME, "register", objectType.toString());
					// The body stays null when no object was sent or its key material is empty;
					// the service is still called with it.
					o = null;
					if (co != null)
					{
						KMIPKey key = (KMIPKey)co;
						KMIPKeyBlock keyBlock = key.getKeyBlock();
						KMIPKeyValue keyValue = keyBlock.getKeyValue();
						boolean needToAddLength = false;
						boolean needToAddAlgorithm = false;
						// The key format is recorded even when the key material is empty and
						// passed to the service.
						keyFormatType = keyBlock.getKeyFormatType();
						if (isEmptyKeyMaterial == false) { // now assume key
							// material
							KMIPDataTypeObject keyMaterial = keyBlock
									.getKeyValue().getkeyMaterial();

							// PKCS#1 is accepted only for private and public keys; the material is
							// decoded to check that it matches the declared type.
							if (keyFormatType == KMIP.KEY_FORMAT_TYPE_PKCS1) {
								if((cryptoObjectType == KMIP.OBJECT_TYPE_PRIVATE_KEY) ||
										(cryptoObjectType == KMIP.OBJECT_TYPE_PUBLIC_KEY)){
									Key tempKey = null;
									if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
										rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
										try {
											tempKey = crypto.deduceKey(rawkey);
											debug.trace("kmipserver", CLASS_NAME, "register", "Deduced key =\n" + tempKey);
											if (tempKey instanceof RSAPrivateKey) {
												if(cryptoObjectType == KMIP.OBJECT_TYPE_PUBLIC_KEY){
													String msg = "PKCS1 key format is private key, but object was specified as public";
													debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
													throw new KMIPException(KMIP.REASON_INVALID_FIELD,
															tpr.getString("CTGKM1509E")
															+ " " + msg);
												}
												// Copy Key Attributes
												if (length == -1) {
													// The length comes from the modulus; a 2048-bit
													// modulus gives 2048, added as an attribute only
													// when the client supplied none.
													length = ((RSAPrivateKey) tempKey).getModulus().bitLength();
													needToAddLength = true;
												}
											} else if (tempKey instanceof RSAPublicKey) {
												if(cryptoObjectType == KMIP.OBJECT_TYPE_PRIVATE_KEY){
													String msg = "PKCS1 key format is public key, but object was specified as private";
													debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
													throw new KMIPException(KMIP.REASON_INVALID_FIELD,
															tpr.getString("CTGKM1509E")
															+ " " + msg);
												}
												// Copy Key Attributes
												if (length == -1) {
													length = ((RSAPublicKey) tempKey).getModulus().bitLength();
													needToAddLength = true;
												}
											}
											// The stored bytes become the decoded key's primary
											// encoding from getEncoded, not the PKCS#1 bytes as
											// received.
											rawkey = tempKey.getEncoded();
										} catch (Exception e) {
											// Decoding errors other than the type-mismatch
											// KMIPExceptions above become invalid-field errors
											// saying the material is unrecognizable.
											if (e instanceof KMIPException == false) {
												String msg = "PKCS1 key material unrecognizable";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												e = new KMIPException(KMIP.REASON_INVALID_FIELD,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											throw (KMIPException) e;
										}
										if(tempKey == null){
											String msg = "No key material supplied";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											throw new KMIPException(KMIP.REASON_INVALID_FIELD,
													tpr.getString("CTGKM1509E") + " " + msg);
										}
										o = cryptoObjectType==KMIP.OBJECT_TYPE_PRIVATE_KEY?
												new PrivateSecretKey(rawkey):
													new PublicSecretKey(rawkey);
									} else {
										String msg = "PKCS1 key material not of type octet string";
										debug.trace("kmipserver", CLASS_NAME,"register", "Error: " + msg);
										throw new KMIPException(KMIP.REASON_INVALID_FIELD,
												tpr.getString("CTGKM1509E")
												+ " " + msg);
									}
								} else {
									String msg = "PKCS1 key format but not public OR private key";
									debug.trace("kmipserver", CLASS_NAME,"register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E") + " "
											+ msg);
								}
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_PKCS8) {
								// extract key material and copy Attributes
								if(cryptoObjectType == KMIP.OBJECT_TYPE_PRIVATE_KEY){
									// PKCS#8 material must be an octet string that decodes to a
									// PrivateKey; the bytes are stored exactly as received.
									if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
										rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
										try {
											Key tempKey = crypto.deduceKey(rawkey);
											if ((tempKey instanceof PrivateKey) == false) {
												String msg = "PKCS8 key material not a PrivateKey";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												throw new KMIPException(KMIP.REASON_INVALID_FIELD,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											
											// Copy Key Attributes
											if (length == -1) {
												// RSA uses the modulus bit length, EC the private
												// scalar's bit length, and every other key is cast
												// to DSA. A private key of another type throws
												// ClassCastException, which the catch turns into the
												// unrecognizable-material error.
												length = tempKey instanceof RSAPrivateKey ? ((RSAPrivateKey) tempKey).getModulus().bitLength()
														: tempKey instanceof ECPrivateKey ? ((ECPrivateKey) tempKey).getS().bitLength()
																: ((DSAPrivateKey) tempKey).getX().bitLength();
												needToAddLength = true;
											}
										} catch (Exception e) {
											if (e instanceof KMIPException == false) {
												String msg = "PKCS8 key material unrecognizable";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												e = new KMIPException(KMIP.REASON_INVALID_FIELD,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											throw (KMIPException) e;
										}
										o = new PrivateSecretKey(rawkey);
									} else {
										String msg = "PKCS8 key material not of type octet string";
										debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
										throw new KMIPException(KMIP.REASON_INVALID_FIELD,
												tpr.getString("CTGKM1509E") + " " + msg);
									}    			
								} else {
									String msg = "PKCS8 key material but not private key";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,tpr.getString("CTGKM1509E") + " " + msg);
								}
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_X509) {
								// extract key material and copy Attributes
								if(cryptoObjectType == KMIP.OBJECT_TYPE_PUBLIC_KEY){
									// X.509 material must be an octet string that decodes to a
									// PublicKey; the bytes are stored as received.
									if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
										rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
										try {
											Key tempKey = crypto.deduceKey(rawkey);
											if ((tempKey instanceof PublicKey) == false) {
												String msg = "X.509 key material not a PublicKey";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												throw new KMIPException(KMIP.REASON_INVALID_FIELD,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											
											// Copy Key Attributes
											if (length == -1) {
												// RSA uses the modulus, EC the bit length of the
												// public point's affine x coordinate, and DSA the
												// public value y.
												length = tempKey instanceof RSAPublicKey ? ((RSAPublicKey) tempKey).getModulus().bitLength()
														: tempKey instanceof ECPublicKey ? ((ECPublicKey) tempKey).getW().getAffineX().bitLength()
															: ((DSAPublicKey) tempKey).getY().bitLength();
												needToAddLength = true;
											}
										} catch (Exception e) {
											if (e instanceof KMIPException == false) {
												String msg = "X.509 key material unrecognizable";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												e = new KMIPException(KMIP.REASON_INVALID_FIELD,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											throw (KMIPException) e;
										}
										o = new PublicSecretKey(rawkey);
									} else {
										String msg = "X.509 key material not of type octet string";
										debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
										throw new KMIPException(KMIP.REASON_INVALID_FIELD,
												tpr.getString("CTGKM1509E") + " " + msg);
									}    			
								} else {
									String msg = "X.509 key material but not public key";		    		
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,tpr.getString("CTGKM1509E") + " " + msg);
								}
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_RAW) {
								if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
									rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
									if (length == -1 && rawkey != null) {
										// Length is eight times the byte count: a 32-byte raw key
										// gives 256.
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								} else {
									String msg = "Raw key material not of type octet string";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E") + " " + msg);
								}
								// Raw bytes are stored as a RawSecretKey; null bytes are passed
								// through unchanged.
								o = new RawSecretKey(rawkey);
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_OPAQUE) {
								if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
									rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
									if (length == -1 && rawkey != null) {
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								} else {
									String msg = "Opaque key material not of type octet string";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E") + " " + msg);
								}
								// Opaque keys take the same length rule and are stored as an
								// OpaqueSecretKey.
								o = new OpaqueSecretKey(rawkey);
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY) {
								if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
									rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
									if (length == -1 && rawkey != null) {
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								} else if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_STRUCTURE) {	
									// Structured material is read through the key value's
									// transparent key material, and only its key bytes are kept.
									KMIPTransparentSymmetricKey symmetricKey = (KMIPTransparentSymmetricKey)keyValue.getTransparentKeyMaterial();
									rawkey = symmetricKey.getKey();
									if (length == -1 && rawkey != null) {
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								}else {
									String msg = "Transparent Raw key material not of type octet string";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E") + " " + msg);
								}
								o = new TransparentSecretKey(rawkey);
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY) {
								// Copy Key Attributes 
								if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_STRUCTURE) {
									// A transparent RSA private key is rebuilt as a Java key and
									// stored as PKCS#8 bytes, so later Gets find a PrivateKey.
									KMIPTransparentRSAPrivateKey rsaPrivateKey = (KMIPTransparentRSAPrivateKey)keyValue.getTransparentKeyMaterial();
									try {
										Key tempKey = crypto.deduceKey(rsaPrivateKey);
										if ((tempKey instanceof PrivateKey) == false) {
											String msg = "Transparent RSA key material not a PrivateKey";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											throw new KMIPException(KMIP.REASON_INVALID_FIELD,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}

										RSAPrivateKey privKey = (RSAPrivateKey)tempKey;
										// Copy Key Attributes
										if (length == -1) {
											length = privKey.getModulus().bitLength();
											needToAddLength = true;
										}
										rawkey = crypto.producePKCS8Bytes(privKey);
									} catch (Exception e) {
										if (e instanceof KMIPException == false) {
											String msg = "Transparent key material unrecognizable";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											e = new KMIPException(KMIP.REASON_INVALID_FIELD,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}
										throw (KMIPException) e;
									}
									o = new PrivateSecretKey(rawkey);
								} else {
									String msg = "Transparent key material not of type structure";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E") + " "
											+ msg);
								}
							} else if (keyFormatType == KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY) {
								// Copy Key Attributes 
								if (keyMaterial.getType() == KMIPDataTypeObject.TYPE_STRUCTURE) {
									// A transparent RSA public key is rebuilt and stored as X.509
									// bytes.
									KMIPTransparentRSAPublicKey rsaPublicKey = (KMIPTransparentRSAPublicKey)keyValue.getTransparentKeyMaterial();
									try {
										Key tempKey = crypto.deduceKey(rsaPublicKey);
										if ((tempKey instanceof PublicKey) == false) {
											String msg = "Transparent RSA key material not a PublicKey";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											throw new KMIPException(KMIP.REASON_INVALID_FIELD,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}

										RSAPublicKey pubKey = (RSAPublicKey)tempKey;
										// Copy Key Attributes
										if (length == -1) {
											length = pubKey.getModulus().bitLength();
											needToAddLength = true;
										}
										rawkey = crypto.produceX509Bytes(pubKey);
									} catch (Exception e) {
										if (e instanceof KMIPException == false) {
											String msg = "Transparent key material unrecognizable";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											e = new KMIPException(KMIP.REASON_INVALID_FIELD,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}
										throw (KMIPException) e;
									}
									o = new PublicSecretKey(rawkey);
								} else {
									String msg = "Transparent key material not of type structure";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E") + " "
											+ msg);
								}
							} else {
								// Formats with no branch above are refused as unsupported.
								debug.trace("kmipserver",CLASS_NAME, "register", "Error:Only Raw or opaque key value type supported");
								throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, tpr.getString("CTGKM1507E"));
							}
							// A client-supplied algorithm must equal the algorithm in the key
							// block; otherwise the request is invalid. When none is supplied, the
							// key block's algorithm is taken and marked to be added.
							if (algorithm != null) {
								String keyBlockAlgorithm = AdapterUtilities.getCryptographicAlgorithm(keyBlock
										.getCryptographicAlgorithm());
								if (algorithm.equals(keyBlockAlgorithm)) {
									// all is well
								} else {
									debug.trace("kmipserver",CLASS_NAME, "register", "Error:Algorithm attribute and algorithm in Key Block of Key do not match");
									throw new KMIPException(KMIP.REASON_INVALID_FIELD,
											tpr.getString("CTGKM1509E"));
								}
							} else {
								algorithm = AdapterUtilities
										.getCryptographicAlgorithm(keyBlock
												.getCryptographicAlgorithm());
								needToAddAlgorithm = true;
							}
							// Derived values are appended after the client attributes: three
							// attributes plus both additions give five, with Algorithm at index 3
							// and Length at index 4.
							if (needToAddAlgorithm || needToAddLength) {
								int count = tklmAttrs.length;
								int cursor = count;
								if (needToAddAlgorithm) {
									count += 1;
								}
								if (needToAddLength) {
									count += 1;
								}
								Attribute[] updatedTklmAttrs = new Attribute[count];
								System.arraycopy(tklmAttrs, 0, updatedTklmAttrs, 0, tklmAttrs.length);
								if (needToAddAlgorithm) {
									updatedTklmAttrs[cursor++] = new Algorithm(algorithm);
								}
								if (needToAddLength) {
									updatedTklmAttrs[cursor++] = new Length(length);
								}
								tklmAttrs = updatedTklmAttrs;
							}
						}// end of !isEmptyKeyMaterial
					}

					debug.trace("kmipserver",CLASS_NAME, "register", "calling service");
					// Keys are the only registrations that pass a key format and digest bytes to
					// the service.
					kobject = service.register(objectType, vNames, tklmAttrs, o,keyFormatType, serverSuppliedAttrs, digestableBytes, usrSession);
					break;
				}
				case KMIP.OBJECT_TYPE_TEMPLATE:{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_TEMPLATE");
					Object objectBody = co;
					if(co!=null && co instanceof KMIPTemplate){
						com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate v_co = new com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate();
						// The template's own attributes are converted and merged into the template
						// body.
						Attribute[] attrs = (AttributeUtilities.convertToVobjects(((KMIPTemplate) co).getAttributes(),true, getVersion(context))).getTKLMAttrsArray();
						v_co.merge(attrs);
						objectBody = v_co;
						if (attrs != null && tklmAttrs != null){
							ArrayList attrList = new ArrayList(Arrays.asList(tklmAttrs)); 
							int foundIndex = -1;
							for (int i = 0; i < attrs.length; i++) {
								// For each template attribute, the first request attribute with
								// the same name is removed, so one name is not sent twice. Request
								// [Name, Object Group] with template [Object Group, Usage Mask]
								// leaves [Name].
								if ((foundIndex=isInAttributeList(attrs[i].getAttributeName(), attrList)) >= 0) {
									attrList.remove(foundIndex);
								}
							}
							if (attrList.size() > 0) {
								tklmAttrs = new Attribute[attrList.size()];
								tklmAttrs = (Attribute[])attrList.toArray(tklmAttrs);
							}
						}
					}
					kobject =service.register(ObjectType.ObjectTypes.TEMPLATE, vNames, tklmAttrs, objectBody,keyFormatType,serverSuppliedAttrs,(byte[]) null, usrSession);
					break;
				}
				case KMIP.OBJECT_TYPE_SECRET_DATA:{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_SECRET_DATA");
					KMIPSecretData secretData = (KMIPSecretData)co;
					// Default type used when no secret data object was sent; in that case the
					// service receives null material.
					int secretDataType = KMIP.SECRET_PASSWORD;
					if (co != null)
					{
						secretDataType = secretData.getSecretDataType();
						KMIPKeyBlock secretBlock = secretData.getKeyBlock();
						KMIPDataTypeObject secretMaterial = secretBlock.getKeyValue().getkeyMaterial();
						// Only opaque secret data is accepted.
						if(secretBlock.getKeyFormatType() != KMIP.KEY_FORMAT_TYPE_OPAQUE){
							debug.trace("kmipserver",CLASS_NAME, "register" ,"Only opaque key format supported");
							throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,
									tpr.getString("CTGKM1507E"));
						}
						if(secretMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING){
							rawkey = ((KMIPDataOctetString)secretMaterial).getValue();
							// Yields "" when no algorithm attribute is present, so the
							// one-time-pad check simply fails.
							String cryptoAlgo = getCryptoGraphicAlgorithm(tklmAttrs);
							if(cryptoAlgo.equalsIgnoreCase("ONE_TIME_PAD")){
								// One-time-pad secrets get two server custom attributes. The
								// second carries the value OneTimePad, which getKMIPRepresentation
								// tests when deciding to return secret data without its material.
								Attribute customAttr = new CustomServer(Attribute.Types.SECRET_DATA_CUSTOM_ATTRIBUTE.getName(),"NONE");
								tklmAttrs = addAttribute(tklmAttrs, customAttr);
								customAttr = new CustomServer(Attribute.Types.SECRET_DATA_CRYPTOGRAPHIC_ALGORITHM.getName(),"OneTimePad");
								tklmAttrs = addAttribute(tklmAttrs, customAttr);
							}
						}
						else{
							debug.trace("kmipserver",CLASS_NAME, "register", "Error:Opaque key material not of type octet string");
							throw new KMIPException(KMIP.REASON_INVALID_FIELD,
									tpr.getString("CTGKM1509E"));
						}
					}					
					kobject = service.registerSecretData(secretDataType,vNames,tklmAttrs,rawkey,serverSuppliedAttrs, usrSession);
					break;
				}
				case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:
				{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_OPAQUE_OBJECT");
					KMIPOpaqueObject opaqueObj = (KMIPOpaqueObject)co;
					// Assumes the body is a KMIPOpaqueObject; its data type and value are passed
					// straight to the service.
					int opaqueDataType = opaqueObj.getOpaqueDataType();
					rawkey =opaqueObj.getOpaqueDataValue();
					kobject = service.registerOpaqueObject(opaqueDataType,vNames,tklmAttrs,rawkey,serverSuppliedAttrs, usrSession);
					break;
				}

				default:
					debug.trace("kmipserver",CLASS_NAME, "register", "Error:Register support for specified object type not implemented yet");					
					throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, tpr.getString("CTGKM1507E"));				
			}

			// A null result from any register path is reported as a general failure instead of an
			// empty identifier.
			if (kobject == null)
			{
				debug.trace("kmipserver",CLASS_NAME, "register", "Error:Cryptographic object could not be registered");
				throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E"));
			}

			// Returns the new identifier together with the attributes the server set, converted
			// for the client's protocol version.
			return new RegisterResponse(kobject.getUUID(),
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs,true, getVersion(context)));
		}
		catch(Exception e){
			debug.trace("kmipserver",CLASS_NAME, "register",e);			
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E"));
		}
	}


	/**
	 * Returns the index of the first attribute whose name matches exactly, or -1 for no match or a
	 * null list.
	 */
	private int isInAttributeList(String attributeName, ArrayList<Attribute> attrList) {
		int size = 0;

		if (attrList == null) {
			return -1;
		} else
			size = attrList.size();

		for (int i = 0; i < size; i++) {
			if (attrList.get(i).getAttributeName().equals(attributeName))
				return i;
		}

		return -1;
	}

	
	protected KMIPManagedObject getUnwrapped(KMIPManagedObject co, KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		// Unwraps a key or certificate using the decryption key and the MAC/signature key
		// referenced by the key wrapping data.
		
    	// Get decryption key
    	KMIPKey decryptionKey = getDecryptionKey( 	keyWrappingData,
    												context,
    												ext);
		
		// Get MAC signature key
    	KMIPKey macSignatureKey = getMACSignatureKey(	keyWrappingData,
    													context,
    													ext);
    	
		// Now unwrap the key
    	KMIPManagedObject unwrapped;
		try {
			// Failures other than KMIPException become a cryptographic failure with message key
			// CTGKM1506E; the original exception only appears in the trace.
			unwrapped = crypto.unwrap(co, decryptionKey, macSignatureKey, keyWrappingData);
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "getUnwrapped", e);
			
			if (e instanceof KMIPException) {
				throw (KMIPException)e;
			}
			
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE,
                    tpr.getString("CTGKM1506E"));
		}
		
		return unwrapped;
	}

    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public String revoke(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
        throw noOutstandingOperationException();
    }

    @Override
    public String revoke(String uniqueIdentifier, 
    					int revocationReason, 
    					String revocationMessage, 
    					Long compromiseOccurenceTime, 
    					KMIPSessionContext context, 
    					KMIPMessageExtension ext) throws KMIPException{
 
        // Read-only systems refuse revocation before the extension check.
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
	    Date compromiseOccDate = null;
		if (compromiseOccurenceTime != null) {
	    	// The compromise time is treated as milliseconds since the epoch, which is what the
	    	// Date constructor expects.
	    	compromiseOccDate = new Date(compromiseOccurenceTime.longValue());
		}
		try {
            KLMUserSession usrSession = fillInKMIPUserSession(context);
		    service.revoke(uniqueIdentifier, revocationReason, revocationMessage, compromiseOccDate, usrSession);
            return uniqueIdentifier;
		} catch (Exception ex) {		
		    // Traced under the method label "register".
		    debug.trace("kmipserver", CLASS_NAME, "register", ex );
		    handleException(ex);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
				                    tpr.getString("CTGKM1520E")); // internal error			
		}
        
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public int validate(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
        throw noOutstandingOperationException();
    }

    /**
     * Certificate validation is not supported.
     */
    @Override
    public int validate (ArrayList<KMIPCertificate> certificateChain,
						ArrayList<String> uniqueIdentifiers,
						Long validityDate,						
						KMIPSessionContext context,
						KMIPMessageExtension ext) throws KMIPException {
    	rejectCriticalMessageExtension(context, ext);
    	// Certificate-chain validation is refused after the extension check; nothing is validated.
    	throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, tpr.getString("CTGKM1515E"));
    }
    

    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public GetAttributesResponse getAttributes(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    /**
     * Filters out attributes that are not defined in the protocol version of the connection.
     */
    @Override
    public GetAttributesResponse getAttributes(String uniqueIdentifier, 
						ArrayList<String> name, 
						KMIPSessionContext context, 
						KMIPMessageExtension ext) throws KMIPException{
        rejectCriticalMessageExtension(context, ext);
 		try {
 			
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
            ArrayList<String> adjustedNames = null;
            
            boolean foundOldCID = false;
            boolean foundOldCIS = false;
            boolean foundOldCSub = false;
            boolean foundNewCID = false;
            boolean foundNewCIS = false;
            boolean foundNewCSub = false;
            // With a null name list, adjustedNames stays null and is passed to the service that
            // way. Otherwise names are copied in order, and the flags record which old and which
            // new certificate attribute names were requested.
            if (name != null) {
        		adjustedNames = new ArrayList<String>(name.size());
            
                for (String attrName: name) {
                	if (Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName().equals(attrName)) {
                		adjustedNames.add(Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName());
                		foundOldCID = true;
                	} else if (Attribute.Types.OLD_CERTIFICATE_ISSUER.getName().equals(attrName)) {
                		adjustedNames.add(Attribute.Types.OLD_CERTIFICATE_ISSUER.getName());
                		foundOldCIS = true;
                	} else if (Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName().equals(attrName)) {
                		adjustedNames.add(Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName());
                		foundOldCSub = true;
                	} else if (Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName().equals(attrName)) {
                		adjustedNames.add(attrName);
                		foundNewCID = true;
                	} else if (Attribute.Types.CERTIFICATE_ISSUER.getName().equals(attrName)) {
                		adjustedNames.add(attrName);
                		foundNewCIS = true;
                	} else if (Attribute.Types.CERTIFICATE_SUBJECT.getName().equals(attrName)) {
                		adjustedNames.add(attrName);
                		foundNewCSub = true;
                	} else
                		adjustedNames.add(attrName);
                }
            }
            
            ArrayList<Attribute> attrs = service.getAttributes(uniqueIdentifier, adjustedNames, usrSession);
            CertificateIdentifier certid = null;
            CertificateIssuer certis = null;
            CertificateSubject certsu = null;
            // New-style certificate identifier, issuer and subject values are turned into their
            // old-style KMIP forms so they can be added to the response later; the last matching
            // attribute of each kind wins.
            for (Attribute attribute : attrs) {
                String entry = attribute.getAttributeName();
            	if (entry.equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) {
            		X509CertificateIdentifier.X509CertificateIdentifierValue id = (X509CertificateIdentifier.X509CertificateIdentifierValue)(Object)attribute.getValue();
            		certid = new CertificateIdentifier(id.getIssuer(), id.getSerialNumber());
            	} else if (entry.equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) {
                	Issuer.IssuerValue is = (Issuer.IssuerValue)(Object)attribute.getValue();
                    ArrayList<String> ansa = is.getIssuerANs();
                    String[] ans = null;
                    if (ansa != null) {
                    	ans = new String[ansa.size()];
                    	ans = ansa.toArray(ans);
                    }
                    certis = new CertificateIssuer(is.getIssuer(), is.getSerialNumber(), ans);
            	} else if (entry.equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
            		Subject.SubjectValue is = (Subject.SubjectValue)(Object)attribute.getValue();
                    ArrayList<String> ansa = is.getSubjectANs();
                    String[] ans = null;
                    if (ansa != null) {
                    	ans = new String[ansa.size()];
                    	ans = ansa.toArray(ans);
                    }
                    certsu = new CertificateSubject(is.getSubjectDN(), ans);
            	}
            }
        	// Attributes are filtered for 1.0, 1.1 and 1.2 connections only; 1.3 and any other
        	// version get the service list unfiltered. The 1.3 call keeps only its side effect of
        	// throwing when the header or version is missing.
        	boolean isV10 = isVersion10(context);
        	boolean isV11 = isVersion11(context);
            boolean isV12 = isVersion12(context);
            isVersion13(context);
        	if (isV10) {	//To make sure values are stripped out before returning for 1.0 connections. 
        		attrs = filterTo10Attributes(attrs);        		
        	} else if (isV11) {
        		attrs = filterTo11Attributes(attrs, foundNewCID, foundNewCIS, foundNewCSub);
        	} else if (isV12) {
        		attrs = filterTo12Attributes(attrs, foundNewCID, foundNewCIS, foundNewCSub);
        	}
            ArrayList<KMIPAttribute> kmipAttrs = new ArrayList<KMIPAttribute>();
            // An empty list skips conversion, leaving an empty KMIP list.
            if (attrs.size() > 0) {
                kmipAttrs = AttributeUtilities.convertToKMIPAttributes(attrs, true, getVersion(context));
            }
            // Old-style certificate attributes are added only when all attributes were requested
            // or an old name was named, and only for values that the service actually returned in
            // new form.
            if (name == null || foundOldCID || foundOldCIS || foundOldCSub) {
            	// Also return the old certificate attributes when all attributes or an old name were requested.
                if (certid != null)
                	kmipAttrs.add(new KMIPAttribute(Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName(), null, certid));
                if (certsu != null)
                	kmipAttrs.add(new KMIPAttribute(Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName(), null, certsu));
                if (certis != null)
                	kmipAttrs.add(new KMIPAttribute(Attribute.Types.OLD_CERTIFICATE_ISSUER.getName(), null, certis));
            }
            debug.exit("kmipserver", CLASS_NAME, "getAttributes");
            return new GetAttributesResponse(uniqueIdentifier, kmipAttrs);
		} catch(Exception ex) {
			debug.trace("kmipserver", CLASS_NAME, "getAttributes", ex );
			handleException(ex);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                              tpr.getString("CTGKM1520E")); // internal error
		} 
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public GetAttributeListResponse getAttributeList(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public GetAttributeListResponse getAttributeList(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	debug.entry("kmipserver", CLASS_NAME, "getAttributeList");
    	rejectCriticalMessageExtension(context, ext);
    	String[] attrs = null;
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
    		attrs = service.getAttributeList(uniqueIdentifier, usrSession);
    		// An object with no attributes returns null instead of an empty response.
    		if(attrs.length == 0)
    			return null;
    		ArrayList<String> attrNames = new ArrayList<String>(attrs.length);
    		for(int i = 0; i < attrs.length; i++)
    			attrNames.add(attrs[i]);
        	boolean isV10 = isVersion10(context);
        	boolean isV11 = isVersion11(context);
            boolean isV12 = isVersion12(context);
            isVersion13(context);
        	// 1.0 drops names added after 1.0, 1.1 drops later names and renames the fresh
        	// simulation, 1.2 renames simulations and drops the RNG simulation, and 1.3 and later
        	// rename all simulations.
        	if (isV10) {	//To make sure values are stripped out before returning for 1.0 connections. 
        		attrNames = filterTo10AttributeNames(attrNames);
        	} else if (isV11) {
        		attrNames = filterTo11AttributeNames(attrNames);
        	} else if (isV12) {
        		attrNames = filterTo12AttributeNames(attrNames);
        	} else {
        		attrNames = filterTo13AttributeNames(attrNames);
        	}
    		debug.exit("kmipserver", CLASS_NAME, "getAttributeList");
    		return new GetAttributeListResponse(uniqueIdentifier, attrNames);
    	} catch(Exception ex) {
    		debug.trace("kmipserver", CLASS_NAME, "getAttributeList", ex );
    		handleException(ex);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                              tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public AddAttributeResponse addAttribute(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public AddAttributeResponse addAttribute(String uniqueIdentifier, String name, KMIPAttributeValue value, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	debug.entry("kmipserver", CLASS_NAME, "addAttribute");
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
    	KMIPAttribute clientResponse = null;
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
    		// The value is wrapped in a one-element array so the shared converter can be used;
    		// only element 0 of the result is sent to the service.
    		KMIPAttribute attribute = new KMIPAttribute(name, null, value);
    		KMIPAttribute[] attributes = new KMIPAttribute[]{attribute};
    		AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes,true,getVersion(context));
    		Attribute response = service.addAttribute(uniqueIdentifier, tklmattr.getTKLMAttrsArray()[0], usrSession);
    		// When the service returns nothing, the response carries a null attribute.
    		if(response != null)
    			clientResponse = AttributeUtilities.convertToKMIPAttributes(new Attribute[]{response},true,getVersion(context))[0];
    		debug.exit("kmipserver", CLASS_NAME, "addAttribute");
    		return new AddAttributeResponse(uniqueIdentifier, clientResponse);
    	} catch(Exception ex) {
    		debug.trace("kmipserver", CLASS_NAME, "addAttribute", ex );
    		handleException(ex);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                              tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public DeleteAttributeResponse deleteAttribute(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public DeleteAttributeResponse deleteAttribute(String uniqueIdentifier, String attribName, Integer index, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
        // Check the validity of attribName.
        if (attribName == null) {
        	throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                                    tpr.getString("CTGKM1509E"));
        }
        
		try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
		    // The index selects which instance of a multi-valued attribute is removed; the deleted
		    // attribute is returned to the client.
		    Attribute attr = service.deleteAttribute(uniqueIdentifier, attribName, index, usrSession);
		    Attribute[] attrs = new Attribute[] { attr };
            KMIPAttribute[] kmipAttrs = AttributeUtilities.convertToKMIPAttributes(attrs,true,getVersion(context));
            return new DeleteAttributeResponse(uniqueIdentifier, kmipAttrs[0]); 
		} catch (Exception ex) {
			debug.exit("kmipserver", CLASS_NAME, "deleteAttribute", ex );
			handleException(ex);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                                    tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public ModifyAttributeResponse modifyAttribute(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public ModifyAttributeResponse modifyAttribute(String uniqueIdentifier, String attribName, Integer index, KMIPAttributeValue value, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
     	KMIPAttribute clientResponse = null;
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
    		// The index is carried inside the KMIPAttribute, so the converted attribute tells the
    		// service which instance to replace.
    		KMIPAttribute attribute = new KMIPAttribute(attribName, index, value);
    		KMIPAttribute[] attributes = new KMIPAttribute[]{attribute};
    		AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes,true,getVersion(context));
    		Attribute response = service.modifyAttribute(uniqueIdentifier, tklmattr.getTKLMAttrsArray()[0], usrSession);
    		if(response != null)
    			clientResponse = AttributeUtilities.convertToKMIPAttributes(new Attribute[]{response},true,getVersion(context))[0];
    		return new ModifyAttributeResponse(uniqueIdentifier, clientResponse);
    	} catch(Exception ex) {
    		debug.trace("kmipserver", CLASS_NAME, "modifyAttribute", ex );
    		handleException(ex);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                              tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public String activate(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
        throw noOutstandingOperationException();
    }


    /**
     * Activates an object maintained by the key management system.
     * 
     * @param   uniqueIdentifier  Identifies the object to be activated.
     */
    @Override
    public String activate( String uniqueIdentifier,
                            KMIPSessionContext context,
                            KMIPMessageExtension ext) throws KMIPException{
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
            // The same identifier is returned after the service activates the object without
            // error.
            service.activate(uniqueIdentifier, usrSession);
    		return uniqueIdentifier;
		} catch(Exception e) {
    		debug.trace("kmipserver", CLASS_NAME, "activate", e );
    		handleException(e);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                              tpr.getString("CTGKM1520E")); // internal error
	    }
    }

	
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public ObtainLeaseResponse obtainLease(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    
    @Override
    public ObtainLeaseResponse obtainLease(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
        rejectCriticalMessageExtension(context, ext);

    	// Empty or null identifiers are rejected before the user session is built.
    	if (uniqueIdentifier == null || uniqueIdentifier.length() == 0) {
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    MessageFormat.format( Messages.getString("KMIPInvalidValue.1"), "UniqueIdentifier", "null"));// Unique_Identifier should not be null
    	}
    	
        // Built outside the try, so an exception here reaches the caller directly instead of going
        // through handleException.
        KLMUserSession usrSession = fillInKMIPUserSession(context); 
    	ObtainLeaseResponse olr = null;
    	try {
        com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse tOLR = service.obtainLease(uniqueIdentifier, usrSession);
        // The response carries the lease length in seconds and the last-change time from the
        // back-end result.
        olr = new ObtainLeaseResponse(uniqueIdentifier, tOLR.getLeaseSeconds(), tOLR.getLastChangedLong());
    	} catch (Exception e) {
    		debug.trace("kmipserver", CLASS_NAME, "obtainLease", e );
    		handleException(e);
	    	throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
                              tpr.getString("CTGKM1520E")); // internal error
	    }
    	return olr;
    }    

    

    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public GetUsageAllocationResponse getUsageAllocation(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
    }

    @Override
    public GetUsageAllocationResponse getUsageAllocation(String uniqueIdentifier, Long currentCount, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	debug.trace("kmipserver", CLASS_NAME, "getUsageAllocation:", "currentCount=" + currentCount);
    	
		try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
		    // The service applies the requested count; a successful call returns only the
		    // identifier.
		    service.getUsageAllocation(uniqueIdentifier, currentCount, usrSession);
	        return new GetUsageAllocationResponse(uniqueIdentifier);
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "getUsageAllocation", e );
			handleException(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
	                                tpr.getString("CTGKM1520E")); //internal error
		}        
    }


	/**
	 * With res declared as QueryResponsev11, every instanceof test is true for a non-null res, so
	 * this overload always uses the v1.1 operation and object arrays. It also attaches a freshly
	 * built server-information structure.
	 */
	public void query(
			QueryResponsev11 res,
			boolean operations,
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			boolean extensionList,
			boolean extensionMap,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		int[] objs = null;
		int[] ops = null;
		String vendorID = null;
		String[] ans = null;


		if (operations) {
			if (isSystemReadOnly) {
				// A read-only system advertises only the read operations, regardless of protocol
				// version.
				ops = READONLY_OPERATIONS;
			} else {
				ops = res instanceof QueryResponsev11 ? SUPPORTED_OPERATIONS_v11 : SUPPORTED_OPERATIONS;
			}
			res.setOperation(ops);
		}
		if (objectTypes) {
			objs = res instanceof QueryResponsev11 ? SUPPORTED_OBJECTS_v11 : SUPPORTED_OBJECTS;
			res.setObjectType(objs);
		}
		if (serverInfo) {
			vendorID = getVendorId();
			res.setVendorIdentification(vendorID);
			res.setServerInformation(getServerInfoDataStruct());
		}
		if (applicationNamespaces) {
			ans = SUPPORTED_APPLICATION_NAMESPACES;
			res.setApplicationNamespaces(ans);
		}

		// Extension information is set only when the list or the map was requested.
		if (res instanceof QueryResponsev11 && (extensionList || extensionMap)) {
			ArrayList<KMIPv11ExtensionInformation> extensionInformation = queryExtensionInformation(extensionList, extensionMap);
			res.setExtensionInformation(extensionInformation);
		}
	}

	@Override
	public QueryResponse query(
			boolean operations,
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			boolean extensionList,
			boolean extensionMap,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {
		// Builds a new QueryResponsev11 from the plain arrays and the static serverInformation
		// field. Extension information is always computed here and is null when neither the list
		// nor the map was requested.
		rejectCriticalMessageExtension(context, ext);
		int[] objs = null;
		int[] ops = null;
		String vendorID = null;
		String[] ans = null;
		ArrayList<KMIPv11ExtensionInformation> extensionInformation = null;


		if (operations) {
			if (isSystemReadOnly) {
				ops = READONLY_OPERATIONS;
			} else {
				ops = SUPPORTED_OPERATIONS;
			}
		}
		if (objectTypes) {
			objs = SUPPORTED_OBJECTS;
		}
		if (serverInfo) {
			vendorID = getVendorId();
		}
		if (applicationNamespaces) {
			ans = SUPPORTED_APPLICATION_NAMESPACES;
		}

		extensionInformation = queryExtensionInformation(extensionList, extensionMap);

		return new QueryResponsev11(ops, objs,
				vendorID, serverInformation,
				ans, extensionInformation);
	}

	@Override
	public QueryResponse query(
			boolean operations, 
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {

		// Extension flags are forced to false, so this form never returns extension information.
		return query(operations, objectTypes, serverInfo, applicationNamespaces, false, false, context, ext);
	}

	public void query(
			QueryResponse res,
			boolean operations,
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			boolean extensionList,
			boolean extensionMap,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		// Unlike the QueryResponsev11 overload, this one sets no server-information structure, and
		// it uses the v1.1 arrays only when res is a QueryResponsev11 instance.
		rejectCriticalMessageExtension(context, ext);
		int[] objs = null;
		int[] ops = null;
		String vendorID = null;
		String[] ans = null;

		if (operations) {
			if (isSystemReadOnly) {
				ops = READONLY_OPERATIONS;
			} else {
				ops = res instanceof QueryResponsev11 ? SUPPORTED_OPERATIONS_v11 : SUPPORTED_OPERATIONS;
			}
			res.setOperation(ops);
		}
		if (objectTypes) {
			objs = res instanceof QueryResponsev11 ? SUPPORTED_OBJECTS_v11 : SUPPORTED_OBJECTS;
			res.setObjectType(objs);
		}
		if (serverInfo) {
			vendorID = getVendorId();
			res.setVendorIdentification(vendorID);
		}
		if (applicationNamespaces) {
			ans = SUPPORTED_APPLICATION_NAMESPACES;
			res.setApplicationNamespaces(ans);
		}
		if (res instanceof QueryResponsev11 && (extensionList || extensionMap)) {
			ArrayList<KMIPv11ExtensionInformation> extInfo = queryExtensionInformation(extensionList, extensionMap);
			((QueryResponsev11)res).setExtensionInformation(extInfo);
		}
	}

	@Override
	public QueryResponse query(byte[] asyncCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}



	@Override
	public void notify (String uniqueIdentifier,
			KMIPAttribute[] attributes,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		// Notifications from a client are not accepted.
		throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, tpr.getString("CTGKM1515E"));
	}

	@Override
	public KMIPPutResponse put(
			String uniqueIdentifier,
			int putFunction,
			String replacedUniqueIdentifier,
			KMIPManagedObject co,
			KMIPAttribute[] attributes,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException {

		// Acknowledges the put with the given identifier; the object, function and attributes are
		// not passed to the service, and no read-only or extension check runs.
		return new KMIPPutResponse(uniqueIdentifier);
	}




	private synchronized byte[] getRandomID() {
		// Fills 8 bytes from the shared generator; synchronization is on the adapter instance.
		byte[] b = new byte[8];
		kmipRandom.nextBytes(b); //generate 8 random bytes
		return b;
	}


	/**
	 * Null-safe: a missing session or header gives a null version, which the attribute converters
	 * then receive.
	 */
	private static KMIPProtocolVersion getVersion(KMIPSessionContext session) {
		KMIPProtocolVersion answer = null;
		if (session != null) {
			KMIPHeader hdr = session.getHeader();
			if (hdr != null) {
				answer = hdr.getProtocolVersion();
			}
		}

		return answer;
	}



	/**
	 * This method is used to get preconfigured attributes from the template  
	 */
	private TreeSet<String> getTemplateAttributes(String templateName, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		TreeSet<String> a = new TreeSet<String>();
		String[] uuids = null; /* List of matched UUIDs */
		GetAttributeListResponse attrlist = null;
		KMIPAttribute attribute = null;

		if (templateName == null)  
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Template name is null");
		// Templates are found by exact Name match using the uninterpreted text-string name type.
		attribute = new KMIPAttribute("Name", null, new Name(templateName, Integer.valueOf(KMIP.NAME_UNINTERPRETED_TEXT_STRING)));
		KMIPAttribute[] attributes = new KMIPAttribute[] {
				attribute,
		};
		// Goes through locateSynchronous, so the extension check and the back-end search apply as
		// for a client Locate.
		uuids = locateSynchronous(null, null, null, attributes, context, ext);
		if (uuids == null || uuids.length == 0)
			throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND, "No template with the given name could be found: " + templateName);
		if (uuids.length > 1)
			debug.trace("kmipserver", CLASS_NAME, "getTemplateAttributes", "Multiple Templates found with name '" + templateName + "'");

		// With several templates of the same name, their attribute names are merged; the TreeSet
		// removes duplicates and sorts them.
		for (int i=0; i < uuids.length; i++) { /* Get all matching templates */
			attrlist = getAttributeList(uuids[i], context, ext);
			a.addAll(attrlist.getAttributeNames());
		}
		return a;
	}


	private ArrayList<Attribute> getObjectAttributes(KMIPObject kobject) {
		int objectType = AdapterUtilities.getCryptographicObjectType(kobject.getObjectType());
		ArrayList<Attribute> attrlist = new ArrayList<Attribute>();

		// Template algorithm and length are included only when the object really is a back-end
		// template.
		if (objectType == KMIP.OBJECT_TYPE_TEMPLATE && kobject instanceof com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate) {
			com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate template = (com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate) kobject;
			if (template.getAlgorithm2() != null) attrlist.add(template.getAlgorithm2());
			if (template.getLength2() != null) attrlist.add(template.getLength2());
		}

		if (kobject.getInitial() != null) attrlist.add(kobject.getInitial());

		if (kobject.getProcessStart() != null) attrlist.add(kobject.getProcessStart());
		if (kobject.getDeactivation() != null) attrlist.add(kobject.getDeactivation());
		if (kobject.getDestroy() != null) attrlist.add(kobject.getDestroy());
		if (kobject.getProtectStop() != null) attrlist.add(kobject.getProtectStop());
		if (kobject.getRevokeReason() != null) attrlist.add(kobject.getRevokeReason());
		if (kobject.getNames() != null) attrlist.add(kobject.getNames());
		if (kobject.getAlternativeNames() != null) attrlist.add(kobject.getAlternativeNames());
		if (kobject.getObjectGroups() != null) attrlist.add(kobject.getObjectGroups());
		if (kobject.getApplicationSpecificInformation() != null) attrlist.add(kobject.getApplicationSpecificInformation());
		if (kobject.getUsageMask() != null) attrlist.add(kobject.getUsageMask());
		if (kobject.getContactInformation() != null) attrlist.add(kobject.getContactInformation());

		// Custom attributes follow the standard ones in HashMap iteration order, which is
		// unspecified.
		HashMap<String, Custom> cus = kobject.getCustoms();
		if (cus != null) {
			Iterator<String> iter = cus.keySet().iterator();
			while ( iter.hasNext() ) {
				attrlist.add( cus.get( iter.next() ) );
			}
		}
		return attrlist;
	}

	protected void handleException( Exception e )
			  throws KMIPException
	{ 
	   // Tests run in order and the first match throws, so a KMIPException keeps its own reason
	   // code. When nothing matches the method returns normally, which is why every caller throws
	   // its own general failure right after it.
	   if ( e instanceof KMIPException ) throw (KMIPException)e;
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.AuthenticationException ) throw new KMIPException( KMIP.REASON_AUTHENTICATION_NOT_SUCCESSFUL, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.AuthorizationException ) throw new KMIPException( KMIP.REASON_PERMISSION_DENIED, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException ) throw new KMIPException( KMIP.REASON_EXTENSIONS_INVALID_KEYGROUP_NAME, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.CryptoFailureException ) throw new KMIPException( KMIP.REASON_CRYPTOGRAPHIC_FAILURE, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.FeatureNotSupportedException) throw new KMIPException( KMIP.REASON_FEATURE_NOT_SUPPORTED, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.GeneralFailureException) throw new KMIPException( KMIP.REASON_GENERAL_FAILURE, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.IllegalCharacterException) throw new KMIPException( KMIP.REASON_RESERVED_CHARACTER, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.IllegalOperationException) throw new KMIPException( KMIP.REASON_ILLEGAL_OPERATION, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.IndexOutOfBoundsException) throw new KMIPException( KMIP.REASON_INDEX_OUT_OF_BOUNDS, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidFieldException) throw new KMIPException( KMIP.REASON_INVALID_FIELD, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidMessageException) throw new KMIPException( KMIP.REASON_INVALID_MESSAGE, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidValueException) throw new KMIPException( KMIP.REASON_INVALID_FIELD, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ItemNotFoundException) throw new KMIPException( KMIP.REASON_ITEM_NOT_FOUND, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ItemTooLargeException) throw new KMIPException( KMIP.REASON_ITEM_TOO_LARGE, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.MissingDataException) throw new KMIPException( KMIP.REASON_MISSING_DATA, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ObjectArchivedException) throw new KMIPException( KMIP.REASON_OBJECT_ARCHIVED, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.OperationCanceledException) throw new KMIPException( KMIP.REASON_OPERATION_CANCELLED, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.OperationNotSupportedException) throw new KMIPException( KMIP.REASON_OPERATION_NOT_SUPPORTED, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.TooManyValuesException) throw new KMIPException( KMIP.REASON_EXTENSIONS_TOO_MANY_VALUES, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ResponseTooLargeException) throw new KMIPException( KMIP.REASON_RESPONSE_TOO_LARGE, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.KeyNotBackedUpException) throw new KMIPException( KMIP.REASON_KEY_NOT_BACKED_UP, e.getMessage() );
	   // A RuntimeException whose cause is a back-end KMIPException becomes invalid-field with the
	   // cause's localized message; any other RuntimeException falls through.
	   if ( e instanceof RuntimeException ) {
			Throwable wrappedT = e.getCause();
			if (wrappedT != null && wrappedT instanceof com.ibm.tklm.common.exception.kmip.KMIPException) {
				com.ibm.tklm.common.exception.kmip.KMIPException wrappedKE = (com.ibm.tklm.common.exception.kmip.KMIPException)wrappedT;
				String thatMsg = wrappedKE.getLocalizedMessage();
				throw new KMIPException( KMIP.REASON_INVALID_FIELD, thatMsg);
			}
		}
	}
	

	
	protected ArrayList<KMIPv11ExtensionInformation> queryExtensionInformation(boolean extensionList, boolean extensionMap) throws KMIPException {
		// The names, tags and types arrays are read index by index together, so each must keep
		// nine entries in the same order.
		String[] extensionNames = {"TKLM_DEVICE_METADATA", "TKLM_DEVICE_METADATA_VERSION", "TKLM_DEVICE_METADATA_SERIAL_NUMBER", "TKLM_DEVICE_METADATA_DEVICE_GROUP", "TKLM_DEVICE_METADATA_DEVICE_TEXT", 
				"TKLM_DEVICE_METADATA_MACHINE_ID", "TKLM_DEVICE_METADATA_MEDIA_ID", "TKLM_DEVICE_METADATA_WORLDWIDE_NAME", "TKLM_DEVICE_METADATA_MACHINE_TEXT"};
		int[] extensionTags = {KMIP.TAG_TKLM_DEVICE_METADATA, KMIP.TAG_TKLM_DEVICE_METADATA_VERSION,
				KMIP.TAG_TKLM_DEVICE_METADATA_SERIAL_NUMBER, KMIP.TAG_TKLM_DEVICE_METADATA_DEVICE_GROUP,
				KMIP.TAG_TKLM_DEVICE_METADATA_DEVICE_TEXT, KMIP.TAG_TKLM_DEVICE_METADATA_MACHINE_ID,
				KMIP.TAG_TKLM_DEVICE_METADATA_MEDIA_ID, KMIP.TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME,
				KMIP.TAG_TKLM_DEVICE_METADATA_MACHINE_TEXT};
		int[] extensionTypes = {2, 2, 2, 2, 2,
				2, 2, 2, 2};
		ArrayList<KMIPv11ExtensionInformation> extensionInformation = null;
		// A list request adds nine name-only entries; a map request adds nine entries with tag and
		// type. Asking for both gives 18 entries, names only first, and asking for neither gives
		// null.
		if (extensionList) {
			extensionInformation = new ArrayList<KMIPv11ExtensionInformation>();
			for (int i=0; i<extensionNames.length; i++) {
				extensionInformation.add(new KMIPv11ExtensionInformation(extensionNames[i], null, null));
			}
		}

		if (extensionMap) {
			if (extensionInformation == null) {
				extensionInformation = new ArrayList<KMIPv11ExtensionInformation>();
			}
			for (int i=0; i<extensionNames.length; i++) {
				extensionInformation.add(new KMIPv11ExtensionInformation(extensionNames[i], extensionTags[i], extensionTypes[i]));
			}
		}

		return extensionInformation;
	}

	@Override
	public int getOperation(
			byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {
		// No asynchronous operation is ever pending, so the operation code reported is always 0.
		return 0;
	}


	/**
	 * Drops seven attribute names that did not exist in 1.0; a null or empty list is returned as
	 * is rather than copied.
	 */
	private ArrayList<Attribute> filterTo10Attributes(ArrayList<Attribute> attributes) {
		ArrayList<Attribute> filteredAttrs = attributes;

		if (attributes != null && attributes.size() > 0) {
			filteredAttrs = new ArrayList<Attribute>(attributes.size());
			for (int i=0; i<attributes.size(); i++) {
				if (attributes.get(i).getAttributeName().equals(Attribute.Types.FRESH_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.RNG_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_LENGTH.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_ISSUER.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
					continue;
				}
				filteredAttrs.add(attributes.get(i));
			}
		}
		return filteredAttrs;
	}


	/**
	 * Always drops the key-value simulations, the RNG simulation, Original Creation Date and
	 * Alternative Name. The new certificate identifier, issuer and subject are kept only when
	 * their flag shows the client asked for them by name.
	 */
	private ArrayList<Attribute> filterTo11Attributes(ArrayList<Attribute> attributes, boolean newCid, boolean newCis, boolean newCSub) {
		ArrayList<Attribute> filteredAttrs = attributes;

		if (attributes != null && attributes.size() > 0) {
			filteredAttrs = new ArrayList<Attribute>(attributes.size());
			for (int i=0; i<attributes.size(); i++) {
				if (attributes.get(i).getAttributeName().equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.RNG_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName()) ||
						(!newCid && attributes.get(i).getAttributeName().equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) ||
						(!newCis && attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) ||
						(!newCSub && attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.ALTERNATIVE_NAME.getName())) {
					continue;
				}
				filteredAttrs.add(attributes.get(i));
			}
		}
		return filteredAttrs;
	}

    /**
     * Filters the list of attributes for KMIP spec 1.2. Always removes the RNG simulation attribute;
     * removes the X.509 certificate identifier, certificate issuer and certificate subject attributes
     * unless the matching flag is set.
     */
   private ArrayList<Attribute> filterTo12Attributes(ArrayList<Attribute> attributes, boolean newCid, boolean newCis, boolean newCSub) {
        ArrayList<Attribute> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        //create array of proper size and filter out the attributes not allowed
	        filteredAttrs = new ArrayList<Attribute>(attributes.size());
	        
	        // An attribute is kept only when it is not the RNG simulation and each certificate
	        // condition holds; with all three flags false, all three new certificate attributes
	        // are removed.
	        for(int i = 0; i < attributes.size(); i++) {
	        	// Filter out attribute RNG_SIMULATION.
	        	if(!attributes.get(i).getAttributeName().equals(Attribute.Types.RNG_SIMULATION.getName()) && 
	        			(newCid || !attributes.get(i).getAttributeName().equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) &&
	        			(newCis || !attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) &&
	           			(newCSub || !attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_SUBJECT.getName()))) {
	        		filteredAttrs.add(attributes.get(i));
	        	}
	        }
        }

        return filteredAttrs;
    }    

    /**
     * Filters the list of attribute names to ensure that only those that existed in the KMIP spec 1.0
     * remain.  Filters 1.1 and above attributes.
     */
    private ArrayList<String> filterTo10AttributeNames(ArrayList<String> attributes) {
        ArrayList<String> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        //create array of proper size and filter out 1.1 and above attributes
	        filteredAttrs = new ArrayList<String>(attributes.size());
	        
	        for(int i = 0; i < attributes.size(); i++) {
		        // Eleven names are removed, so a 1.0 client is never told about attributes added
		        // in later versions.
		        if(!attributes.get(i).equals(Attribute.Types.FRESH_SIMULATION.getName()) && 
		        		!attributes.get(i).equals(Attribute.Types.RNG_SIMULATION.getName()) &&
		        		!attributes.get(i).equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) && 
		        		!attributes.get(i).equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName()) && 
		        		!attributes.get(i).equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName()) && 
		        		!attributes.get(i).equals(Attribute.Types.ALTERNATIVE_NAME.getName()) &&               
		        		!attributes.get(i).equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName()) && 
		        		!attributes.get(i).equals(Attribute.Types.CERTIFICATE_LENGTH.getName()) &&           
		        		!attributes.get(i).equals(Attribute.Types.CERTIFICATE_ISSUER.getName()) &&           
		        		!attributes.get(i).equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName()) &&
		        		!attributes.get(i).equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
	
		    		filteredAttrs.add(attributes.get(i));
		        }
	        }
        }

        return filteredAttrs;
    }

    /**
     * Filters the list of attribute names to ensure that only those that existed in the KMIP spec 1.1
     * remain.  Filters 1.2 and above attributes and maps the fresh simulation attribute to "Fresh".
     */
    private ArrayList<String> filterTo11AttributeNames(ArrayList<String> attributes) {
        ArrayList<String> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        //create array of proper size and filter out 1.2 attributes
	        filteredAttrs = new ArrayList<String>(attributes.size());
	        
	        for(int i = 0; i < attributes.size(); i++) {
				if(!attributes.get(i).equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) && 
					!attributes.get(i).equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName()) && 
					!attributes.get(i).equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName()) && 
					!attributes.get(i).equals(Attribute.Types.ALTERNATIVE_NAME.getName())) {
	
	        		// The fresh simulation name is reported as "Fresh", and the RNG simulation is
	        		// dropped.
	        		if(attributes.get(i).equals(Attribute.Types.FRESH_SIMULATION.getName())) {
	        			filteredAttrs.add("Fresh");					
	        		} else if(!attributes.get(i).equals(Attribute.Types.RNG_SIMULATION.getName())) {
	        			filteredAttrs.add(attributes.get(i));
	        		}
	           	}
	        }
        }

        return filteredAttrs;
    }

    /**
     * Maps the simulation attribute names to their KMIP spec 1.2 names and drops the RNG
     * simulation attribute.
     */
    private ArrayList<String> filterTo12AttributeNames(ArrayList<String> attributes) {
        ArrayList<String> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        filteredAttrs = new ArrayList<String>(attributes.size());

	        for(int i = 0; i < attributes.size(); i++) {

	            	// Version 1.2 exposes the simulation attributes under their spec names; for
	            	// example the key-value-present simulation becomes "Key Value Present".
	            	if(attributes.get(i).equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName())) {
	            		filteredAttrs.add("Key Value Present");
	            	} else if(attributes.get(i).equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName())) {
	            		filteredAttrs.add("Key Value Location");
	            	} else  if(attributes.get(i).equals(Attribute.Types.FRESH_SIMULATION.getName())) {
	            		filteredAttrs.add("Fresh");
	            	} else if(!attributes.get(i).equals(Attribute.Types.RNG_SIMULATION.getName())) {
	            		filteredAttrs.add(attributes.get(i));
	            	}

	        }
        }

        return filteredAttrs;
    }
    
    /**
     * Maps the simulation attribute names to their KMIP spec 1.3 names.
     */
    private ArrayList<String> filterTo13AttributeNames(ArrayList<String> attributes) {
        ArrayList<String> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        filteredAttrs = new ArrayList<String>(attributes.size());

	        for(int i = 0; i < attributes.size(); i++) {

	            	if(attributes.get(i).equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName())) {
	            		filteredAttrs.add("Key Value Present");
	            	} else if(attributes.get(i).equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName())) {
	            		filteredAttrs.add("Key Value Location");
	            	} else  if(attributes.get(i).equals(Attribute.Types.FRESH_SIMULATION.getName())) {
	            		filteredAttrs.add("Fresh");
	            	} else if(attributes.get(i).equals(Attribute.Types.RNG_SIMULATION.getName())) {
	            		// Only 1.3 and later expose the RNG simulation, as "Random Number
	            		// Generator".
	            		filteredAttrs.add("Random Number Generator");
	            	} else  {
	            		filteredAttrs.add(attributes.get(i));
	            	}

	        }
        }

        return filteredAttrs;
    }

    /**
     * Returns a ServerInformation data structure.
     */
    private KMIPDataStruct getServerInfoDataStruct() 
    {
        // 0x420088: Server Information tag
        KMIPDataStruct kds = new KMIPDataStruct(KMIP.TAG_SERVER_INFORMATION);

        kds.add(null);

        return kds;
    }
    
    protected Parameters getParameters(CryptographicParameters cryptographicParameters) {
    	Parameters cryptoParam = null;
    	// Returns null for null input. Each part is wrapped only when present; a false IV flag is
    	// left unset like a missing one.
    	if(cryptographicParameters != null) {
    		Parameters.Mode mode = null;
    		Parameters.Hash hash = null;
    		Parameters.Padding padding = null;
    		Parameters.Role role = null;
    		Parameters.IVFlag iv = null;
    		Parameters.Crypto crypto = null;
    		if(cryptographicParameters.getHashingAlgorithm() != null) {
    			hash = new Parameters.Hash(cryptographicParameters.getHashingAlgorithm());
    		}
    		if(cryptographicParameters.getPaddingMethod() != null) {
    			padding = new Parameters.Padding(cryptographicParameters.getPaddingMethod());
    		}
    		if(cryptographicParameters.getBlockCipherMode() != null) {
        		mode = new Parameters.Mode(cryptographicParameters.getBlockCipherMode());
    		}
    		if(cryptographicParameters.getKeyRoleType() != null) {
    			role = new Parameters.Role(cryptographicParameters.getKeyRoleType());
    		}
    		if(cryptographicParameters.getIvFlag()) {
    			iv = new Parameters.IVFlag(cryptographicParameters.getIvFlag());
    		}
    		if(cryptographicParameters.getCryptoAlgoithm() != null) {
    			crypto = new Parameters.Crypto(cryptographicParameters.getCryptoAlgoithm());
    		}
    		// Parts the client left out are passed as null in the parameter value.
    		Parameters.ParametersValue cryptoParamValue = new Parameters.ParametersValue(mode, hash, padding, role, iv, crypto);
    		cryptoParam =  new Parameters(cryptoParamValue);
    	}
    	return cryptoParam;
    }
    
	private String getCryptoGraphicAlgorithm(Attribute[] attrs) {

		// Returns the first Cryptographic Algorithm attribute's value, or "" when none is present;
		// null entries are skipped. The array itself must not be null.
		String algorithm = "";
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] != null) {
				String attrName = attrs[i].getAttributeName();

				if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
					Algorithm cryptoAlgorithm = (Algorithm) (Object) attrs[i];

					if (cryptoAlgorithm != null) {

						Algorithm.AlgorithmValue algoValue = (Algorithm.AlgorithmValue) (Object) cryptoAlgorithm
								.getValue();
						algorithm = algoValue.getValue();
						return algorithm;
						}
					}
				}
			}
		return algorithm;
	}
    
    private Attribute [] addAttribute(Attribute [] attr, Attribute newAttr) {
    	// Returns a copy one element longer with the new attribute last; an array of 3 gives 4
    	// with the addition at index 3.
    	Attribute [] result = Arrays.copyOf(attr, attr.length + 1);
    	result[attr.length] = newAttr;
    	return result;    	
    }    
    
	private String getCryptographicAlgorithmForSecretData(KMIPObject key) {
		String methodName = "getCryptographicAlgorithmForSecretData(KMIPObject)";
		String retVal = "";
		Custom custAttr = null;
		// Reads instance 0 of the secret-data algorithm custom attribute. Any lookup exception is
		// traced and gives "", so callers can compare without a null check.
		try {
			custAttr = (Custom) key
					.getAttribute("y-secretData_cryptographic_algorithm", 0);
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, methodName,
					"y-secretData_cryptographic_algorithm is not set");
		}

		if (custAttr != null) {
			Custom.CustomValue custAttrValue = custAttr
					.getValueAt(0);
			retVal = custAttrValue.getValue();
		}
		return retVal;
	}

}
