/*
 * Adds KMIP protocol version 1.4 support and 1.4 capability information in Query responses on top
 * of the 1.3 service. A static initializer reads the KMIPInterop and SupportedCapabilities
 * settings once, at class load. init then builds either three interop capability sets or one
 * default set, and query picks one through getV14SupportedCapabilities. The capability fields are
 * static, so every instance shares them and the last init call wins.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv14CapabilityInformation;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv14Service extends KMIPv13Service implements KMIPv14ServiceInterface{

	private static Logger logger = Logger.getLogger(KMIPv14Service.class.getName());
    private final static String CLASS_NAME="KMIPv14Service";

    /**
     * Compared with equals against the request header's version, so only an exact 1.4 header
     * matches here.
     */
    public static final KMIPProtocolVersion kmipv14 = new KMIPProtocolVersion(1, 4);

    // Interop capability sets, selected by the SupportedCapabilities setting:
    // "none", "nobatch" (streaming) and "batch" (streaming and batch)
    protected static ArrayList<KMIPv14CapabilityInformation> iv14Capabilities;
    protected static int iv14CapabilitiesCount = 2;
    protected static int iv14CapabilitiesCursor = 0;

    /**
     * Single capability set used when interop mode is off; it stays null in interop mode.
     */
    protected static  KMIPv14CapabilityInformation v14Capabilities;
    /**
     * Holds the setting in whatever letter case it was written, which is why the getter compares
     * with equalsIgnoreCase.
     */
    protected static String supportedCapabilities;
    /**
     * True only when SupportedCapabilities held one of the three accepted words; without it,
     * interop mode answers no capability set.
     */
    protected static boolean hasSupportedCapabilities = false;
    
    static {
    	// Any failure while reading configuration is logged at debug level and leaves the
    	// defaults: isInterop unchanged and no capability choice.
    	try {
    		sklmConfig = Config.getInstance();
    		Object value = sklmConfig.get("KMIPInterop");
    		// Only a String value equal to "true", in any case, turns interop mode on; other types
    		// or text leave it as it was.
    		if (value != null && (value instanceof String)) {
    			if ("true".equalsIgnoreCase(value.toString()))
    				isInterop = true;
    		}
    		value = sklmConfig.get("SupportedCapabilities");
    		if (value != null && (value instanceof String)) {
    			if ("none".equalsIgnoreCase(value.toString()) ||
    			    "nobatch".equalsIgnoreCase(value.toString()) ||
    			    "batch".equalsIgnoreCase(value.toString())) {
    				hasSupportedCapabilities = true;
    				supportedCapabilities = value.toString();
    			}
    		}
    	} catch (Exception ex) {
    		logger.debug("Could not get SKLM configuation information", ex);
    	} 
    }

    public KMIPv14Service() throws KLMException
	 {
	 	super();
	 }

    /**
     * Fills only the structure the current mode needs: the list in interop mode, the single object
     * otherwise. The props argument is not read.
     */
    protected void initV14Capabilities(Properties props) {
    	
    	if (isInterop) {
    		iv14Capabilities = new ArrayList<KMIPv14CapabilityInformation>(iv14CapabilitiesCount);
        	
        	// Index 0, chosen by "none": streaming, asynchronous and attestation all off, and the
        	// batch flags are left at their defaults.
        	KMIPv14CapabilityInformation cap = new KMIPv14CapabilityInformation();
    		
        	 // The Server can support streaming operations (an input/output data cursor)
        	cap.setStreamingCapability(false);
        	
        	// The Server can service requests in an asynchronous manner
        	cap.setAsynchronousCapability(false);
        	
        	/* The Server can recognize and process Attestation Credentials */
        	cap.setAttestationCapability(false);
        	
        	cap.setDestroyAction(1);
        	cap.setRngMode(1);
        	cap.setShreddingAlgorithm(1);
        	cap.setUnwrapMode(1);
        	iv14Capabilities.add(cap);

        	// Index 1, chosen by "nobatch": streaming, asynchronous and attestation on, destroy
        	// action 2, and the batch flags untouched.
        	cap = new KMIPv14CapabilityInformation();
        	cap.setStreamingCapability(true);
        	cap.setAsynchronousCapability(true);
        	cap.setAttestationCapability(true);
        	cap.setDestroyAction(2);
        	cap.setRngMode(1);
        	cap.setShreddingAlgorithm(1);
        	cap.setUnwrapMode(1);
        	iv14Capabilities.add(cap);

        	// Index 2, chosen by "batch": the same as index 1 plus batch undo and batch continue.
        	cap = new KMIPv14CapabilityInformation();
        	cap.setStreamingCapability(true);
        	cap.setAsynchronousCapability(true);
        	cap.setAttestationCapability(true);
        	cap.setBatchUndoCapability(true);
        	cap.setBatchContinueCapability(true);
        	cap.setDestroyAction(2);
        	cap.setRngMode(1);
        	cap.setShreddingAlgorithm(1);
        	cap.setUnwrapMode(1);
        	iv14Capabilities.add(cap);
    	} else {
    		// Default set: every boolean capability is off, and unlike the interop sets the unwrap
    		// mode is 2.
    		v14Capabilities = new KMIPv14CapabilityInformation();
    		
    		// The Server can service requests in an asynchronous manner
    		v14Capabilities.setAsynchronousCapability(false);
    		 // The Server can recognize and process Attestation Credentials 
    		v14Capabilities.setAttestationCapability(false);
    		v14Capabilities.setBatchContinueCapability(false);
    		v14Capabilities.setBatchUndoCapability(false);
    		// The Server can support streaming operations (an input/output data cursor)
    		v14Capabilities.setStreamingCapability(false);
    		v14Capabilities.setDestroyAction(2);
    		v14Capabilities.setRngMode(1);
    		v14Capabilities.setShreddingAlgorithm(1);
    		v14Capabilities.setUnwrapMode(2);
    	}
     }


    @Override
    public void init(Properties props) throws Exception
    {
        // Parent initialization runs first and the capability sets are built after it; query
        // depends on them being in place.
        super.init(props);
        logger.debug("Initializing KMIPv14Service");
        initV14Capabilities(props);
    }
    
    /**
     * In interop mode maps the stored word to list index 0, 1 or 2, and returns null when no valid
     * word was read; otherwise returns the default set.
     */
    protected KMIPv14CapabilityInformation getV14SupportedCapabilities() {
    	KMIPv14CapabilityInformation answer = null;
		if (isInterop) {
			if (hasSupportedCapabilities) {
				if (supportedCapabilities.equalsIgnoreCase("none")) {
					answer = iv14Capabilities.get(0);
				} else if (supportedCapabilities.equalsIgnoreCase("nobatch")) {
					answer = iv14Capabilities.get(1);
				} else if (supportedCapabilities.equalsIgnoreCase("batch")) {
					answer = iv14Capabilities.get(2);
				}
			}
		} else {
			answer = v14Capabilities;
		}
		return answer;
    }

    @Override
    public void query(QueryResponsev14 res, boolean operations, boolean objectTypes, boolean serverInfo,
			boolean applicationNamespaces, boolean extensionList, boolean extensionMap, boolean rngs,
			boolean validations, boolean attestationTypes, boolean profileInformation, boolean capabilities,
			boolean clientRegistrationMethods, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
    	
    	// Every flag goes to the parent first, so the 1.4 capability object is written after
    	// anything the parent stored in that field.
    	super.query(res, operations, objectTypes, serverInfo,
    	 applicationNamespaces, extensionList, extensionMap, rngs,
    	validations, attestationTypes, profileInformation, capabilities,
    	clientRegistrationMethods, context, ext);

    	if (capabilities) {
    		// Uses the QueryResponsev14 overload that takes the 1.4 type; this can store null in
    		// interop mode when no setting was read.
    		res.setCapabilityInformation(getV14SupportedCapabilities());
    	}
    }
  
    @Override
    public boolean isVersionSupported(KMIPSessionContext context, KMIPMessage req) throws KMIPException
	{
        KMIPProtocolVersion reqVersion = req.getHeader().getProtocolVersion();

		// Versions the parent accepts are tried first; after that, only an exact 1.4 match is
		// accepted.
		if(super.isVersionSupported(context, req)) return true;
        return kmipv14.equals(reqVersion);
    }
}
