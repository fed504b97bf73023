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
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

public class KMIPService implements KMIPv11ServiceInterface
{
    /* Trace information */
    private static String CLASS_NAME = KMIPService.class.getName();
    protected static KMSDebug debug = KMSDebug.getInstance();

    public static final String CERT_TYPE_X509 = "X.509";
    public static final String CERT_TYPE_PGP = "PGP";

    public static final String ATTR_KMIP_SSL_TIMEOUT = "KMIPListener.ssl.timeout";
    public static final int DEFAULT_TIMEOUT = 5;

    public static final KMIPProtocolVersion kmipv10 = new KMIPProtocolVersion(1, 0);
    public static final KMIPProtocolVersion kmipv11 = new KMIPProtocolVersion(1, 1);
    public static final KMIPProtocolVersion kmipv12 = new KMIPProtocolVersion(1, 2);
    public static final KMIPProtocolVersion kmipv13 = new KMIPProtocolVersion(1, 3);

    private static ArrayList<KMIPProtocolVersion> preferredResponseVersions = new ArrayList<KMIPProtocolVersion>();

    static
    {
        preferredResponseVersions.add(kmipv13);
        preferredResponseVersions.add(kmipv12);
        preferredResponseVersions.add(kmipv11);
        preferredResponseVersions.add(kmipv10);
    }

    protected static KMIPv13RngParameters RNG_UNSPEC = new KMIPv13RngParameters(1,
            null,
            null,
            null,
            null,
            null,
            null,
            null);

    protected static KMIPv13RngParameters RNG_DEFAULT = new KMIPv13RngParameters(3,
            null,
            null,
            6,
            3,
            null,
            null,
            null);

    protected static KMIPv13RngParameters default_rng = RNG_UNSPEC;
    protected static boolean simulateFreshKeysForDefaultGroup = false;

    protected static ArrayList<KMIPCredentialUsernamePassword> upnUsers = new ArrayList<KMIPCredentialUsernamePassword>();
    protected static ArrayList<KMIPv11CredentialDevice>        deviceUsers = new ArrayList<KMIPv11CredentialDevice>();
    protected static int maxUserCreds = 0;
    protected static int maxDeviceCreds = 0;

    protected HashMap<String, Date> destroyDates;

    /**
     * 
     * @return boolean value
     * 
     * Access to OTP key disabled or enabled.
     */
    private static boolean isOTPKeyAccessDenied() {
    	boolean isEnabled = false;
		try{

			// This assigns the shared static config field that the rest of the class uses, not a
			// local variable.
			config = Config.getInstance();
			Object propertyValue = config.get("otpKeyAccessDenied");
			
			// Only a String value equal to "true", ignoring case, denies access. A missing value,
			// any other type, or an exception while reading the configuration all give false.
			if (propertyValue != null && (propertyValue instanceof String)) {


				if("true".equalsIgnoreCase(propertyValue.toString())) {
					isEnabled = true;
				}

			}

		} catch(Exception e) {
		
		}
		
		return isEnabled;
	}
    
    private static String getReplicationRole() {
	    	
	    	try {
		        // This assigns the shared static replicationConfig field. A missing or non-String
		        // role, or a KLMException, gives null, and getVendorId then omits the ServerType
		        // part.
		        replicationConfig = ReplicationConfig.getInstance();
		        
		        Object propertyValue = replicationConfig.get("replication.role");
		
		        return (propertyValue == null || !(propertyValue instanceof String) ? null : (String)propertyValue);
	    	} catch (KLMException e) {
	
	    	}
	    	
	    	return null;
    }
    
    private TreeSet<String> archived = new TreeSet<String>();
    protected HashMap<String, String> roundRobinGroupPointers = new HashMap<String, String>();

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
            // The provider-specific lookup is tried first; if it throws, the generic algorithm
            // lookup is tried and only then is default_rng switched to RNG_DEFAULT, so RNG_UNSPEC
            // is reported only when the provider-specific lookup succeeded.
            kmipRandom = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
        }
        catch (Exception e)
        {
            try
            {
                kmipRandom = SecureRandom.getInstance("SHA2DRBG");
                default_rng = RNG_DEFAULT;
            }
            catch (Exception e2)
            {
                // build in NIST DRBG was not available.
                // let default implementation install a random number generator
                kmipRandom = new SecureRandom();
            }
            // This assignment runs after the inner try/catch whenever the first lookup failed, so
            // in that case kmipRandom always ends up as a plain new SecureRandom(), while
            // default_rng may still have been set to RNG_DEFAULT above.
            kmipRandom = new SecureRandom();
        }
        
        // The read-only flag is read once at class load, so a later change to the system state is
        // not seen by this class until it is reloaded.
        isSystemReadOnly = PropertyChecker.isSystemReadOnly();
    }

    /**
     * Read-only KMIP operation codes
     */
    protected static final int[] READONLY_OPERATIONS = new int[]
    {
		10, 9, 12, 11, 17, 8, 24
    };

    /**
     * Supported KMIP operation codes
     */
    private static final int[] SUPPORTED_OPERATIONS = new int[]
    {
        1, 3, 2, 10, 18, 13, 9, 15, 20, 12, 11, 17, 8, 14, 16, 24, 19, 4, 29, 6, 7
    };

    /**
     * Supported KMIP operation codes 
     */
    private static final int[] SUPPORTED_OPERATIONS_v11 = new int[]
    {
        1, 3, 2, 10, 18, 13, 9, 15, 20, 12, 11, 17, 8, 14, 16, 24, 19, 4, 29, 6, 7
    };

    /**
     * Supported KMIP object types
     */
    private static final int[] SUPPORTED_OBJECTS = new int[]
    {
    	2, 6, 7, 4, 3, 1
    };

    /**
     * Supported KMIP object types
     */
    private static final int[] SUPPORTED_OBJECTS_v11 = new int[]
    {
    	2, 6, 7, 4, 3, 1
    };

    private static final String DEFAULT_CUSTOM_ATTRIB_TTLV_PREFIX = "TTLV";

    private static final int DEFAULT_UNIQUE_ID_DEFAULT_LENGTH = 8;

    private static final int DEFAULT_LEASE_SECONDS = 0;

    private static final String DEFAULT_VENDOR_IDENTIFICATION = "IBM";

    private static final String DEFAULT_DELETED_CUSTOM_ATTRIBUTE_PREFIX = "DELETED-";

    private static final boolean DEFAULT_NAMES_UNIQUE = false;

    private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");

    private static Config config = null;
    private static KMIPCrypto crypto = null;
    protected static com.ibm.tklm.server.api.KMIPService service = null;

    private static TreeSet<String> createAllowedAttributes;
    private static TreeSet<String> registerAllowedAttributes;
    private static TreeSet<String> addAllowedAttributes;
    private static TreeSet<String> modifyAllowedAttributes;
    private static TreeSet<String> deleteAllowedAttributes;

    private static int uniqueIDLength;  // length of UniqueID

    private static int leaseSeconds; // lease time in seconds
    private static String deletedCustomAttributePrefix;
    static String customAttributeTTLVPrefix = DEFAULT_CUSTOM_ATTRIB_TTLV_PREFIX;
    private static boolean namesUnique;

    private static KMIPDataStruct serverInformation = null;

    private static KLMException pendingException = null;
    
    protected static SecureRandom kmipRandom;

    /**
     * 
     * Supported KMIP application namespace
     */
    private static final String[] SUPPORTED_APPLICATION_NAMESPACES = new String[] {};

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
		registerAllowedAttributes.add("Random Number Generator");

    	// -----------------------
    	// add attribute allowed attributes
    	// -----------------------
    	addAllowedAttributes = new TreeSet<String>();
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
    	deleteAllowedAttributes.add("Usage Limits");
		deleteAllowedAttributes.add("Name");
    	deleteAllowedAttributes.add("Object Group");
    	deleteAllowedAttributes.add("Application Specific Information");
    	deleteAllowedAttributes.add("Cryptographic Parameters");
    	deleteAllowedAttributes.add("Contact Information");

    	try
        {
    		config = Config.getInstance();
    		pendingException = null;

    		// versions starts at 2; Supportv11Only sets it to 1 and Supportv10Only to 0.
    		// Supportv10Only is checked second, so when both are "true" the result is 0. Only 0
    		// selects KMIPCryptoImpl; 1 and 2 both select KMIPv11CryptoImpl.
    		int versions = 2;
    		try
    		{
    			// A non-String value under this key causes a ClassCastException, which the catch
    			// below wraps into a KLMException and stores as pendingException.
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

				service = new com.ibm.tklm.server.api.KMIPService(new KMIPServiceImpl());
    		
	    		String simulateFreshKeysForDefaultGroup = (String)config.get("SimulateFreshKeysForDefaultGroup");
	    		if ("true".equalsIgnoreCase(simulateFreshKeysForDefaultGroup))
	    		{
	    			KMIPService.simulateFreshKeysForDefaultGroup = true;
	    		}
	    		
				String maxUserCredsS = (String)config.get("UserCredCount");
				String maxDeviceCredsS = (String)config.get("DeviceCredCount");

				if (maxUserCredsS != null)
				{
					try
					{
						maxUserCreds = Integer.parseInt(maxUserCredsS);
						// The count is capped at 99, so at most UserCred1 to UserCred99 are read.
						// A value that does not parse leaves maxUserCreds at its previous value (0
						// on first load), and a zero or negative count reads no entries.
						if (maxUserCreds > 99) maxUserCreds = 99;
					}
					catch (Exception e)
					{
					}
				}

				for (int i = 1; i <= maxUserCreds; i++)
				{
					String cred = (String)config.get("UserCred" + i);
					if (cred != null)
					{
						String user = null;
						String pass = null;

						// Entries are "user" or "user,password". One field gives a null password;
						// three or more fields leave user null, so the entry is skipped without
						// any error. Missing numbers in the UserCredN sequence are skipped too.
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
						maxDeviceCreds = Integer.parseInt(maxDeviceCredsS);
						// Same cap as for user credentials: at most DeviceCred1 to DeviceCred99
						// are read, and a value that does not parse leaves the count unchanged.
						if (maxDeviceCreds > 99) maxDeviceCreds = 99;
					}
					catch (Exception e)
					{
					}
				}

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
		
						// A device entry needs at least serial number, password and device fields,
						// so fewer than three comma-separated fields are ignored. Fields 4 to 6
						// are optional and stay null when absent; any fields past the sixth are
						// dropped by the switch.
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
		
						deviceUsers.add(new KMIPv11CredentialDevice(serno, pass, dev, netwk, machine, media));
					}
				}
			}
    		catch (Exception e)
			{
    			if (e instanceof KLMException)
    			{
    				// Every failure in the configuration block ends up as a KLMException, so the
    				// outer catch is the single place that records it for the constructor.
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

    public void init(Properties props) throws Exception
    {
    }

    private String getVendorId()
    {
    	// The vendor string is space-separated tokens; for example, with a timeout of 5 and a role
    	// R the tail is "KMIP_SSL_TIMEOUT 5 ServerType=R".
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

    	int timeout = DEFAULT_TIMEOUT;

    	try {

			// config is null if Config.getInstance() failed during static initialisation. The
			// resulting exception, a non-String value, or a non-numeric value all fall through to
			// DEFAULT_TIMEOUT.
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
        if (mext != null)
        {
           // Only an extension whose criticality indicator is set is rejected. Non-critical
           // extensions and a null extension are silently ignored.
           if( mext.getCriticalityIndicator()){
                   throw new KMIPException(8,tpr.getString("CTGKM1507E")+" critical message extension");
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
    	final String METHOD = "checkDeviceInformation";
    	debug.entry("kmipserver", CLASS_NAME, METHOD);
    	// The cast assumes the context is a KMIPTKLMSessionContext; any other context type throws
    	// ClassCastException here. When no device metadata is present the check is skipped and the
    	// transaction proceeds.
    	TKLMDeviceMediaInformation dmi = ((KMIPTKLMSessionContext)context).getDeviceMediaInformation();

        if ((dmi != null) && (dmi.getDeviceMetadata() != null)){
        	
        	// Set deviceInfo and KMIPUserSession
        	KMIPUserSession usrContext = new KMIPUserSession();
        	
            DeviceMetadata dm=dmi.getDeviceMetadata();
            debug.trace("kmipserver", CLASS_NAME, METHOD, dm.toString());
            
    		usrContext.setCreds(dm);
    		
    		// Check for Device KeyServingStatus
    		int result = APIUtil.getKeyServingStatus(usrContext, this,
    				dm.getDeviceGroup(), 
    				dm.getDeviceSerialNumber(),
    				dm.getWorldWideName(), 
    				dm.getDeviceText(),
    				dm.getMachineID(),
    				dm.getMachineText() );

    		
    		// A status of 0 means serving is allowed. Any other value throws, and each status maps
    		// to its own KMIPException code, so clients can tell the outcomes apart.
    		if (result != 0)
    		{
    			if (result == 4)
    			{
    				throw new KMIPException(-2147483643, tpr.getString("CTGKM1533E"));
    			}else if (result == 4)
    			{
    				throw new KMIPException(-2147483642, tpr.getString("CTGKM1533E"));
    			}else if (result == 1)
    			{
    				throw new KMIPException(-2147483647, tpr.getString("CTGKM1533E"));
    			}else
    			{
    				throw new KMIPException(-2147483646, tpr.getString("CTGKM1534E"));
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
        if (receivedValue == null) return(false);

        // Only credential types 1 and 2 are compared; any other type is treated as a mismatch
        // rather than as an error.
        if ((receivedValue.getType() != 1) &&
            (receivedValue.getType() != 2))
            return(false);

        KMIPCredentialValue recCl = receivedValue.getValue();

        // expectedValue must not be null, or this line throws NullPointerException.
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

					// The major version decides first, so the minor version is only compared when
					// the majors are equal. For example, request 2.0 against current 1.3 gives 2,
					// and request 1.1 against 1.3 gives -1.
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

		// A null context, header or version throws with code 256, with the message naming which
		// part was missing.
		throw new KMIPException(256, MessageFormat.format("Unable to determine protocol version{0}", errMsg));
		
    }
    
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
		// Unlike compareToCurrentVersion, this assumes the context, header and protocol version
		// are all non-null.
		KMIPProtocolVersion ver = context.getHeader().getProtocolVersion();
		int val = Utilities.compareVersion(major, minor, ver.getMajor(), ver.getMinor());
		
		// Only a result of 1 from Utilities.compareVersion rejects the request, with KMIPException
		// code 5; every other result lets the operation proceed.
		if (val == 1)
		{
            // unsupported
			throw new KMIPException(
				5,
				"Requested operation not supported in KMIP version indicated in client request");
		}
	}

}
