/*
 * Computes and verifies message authentication codes with a symmetric key that is fetched by
 * unique identifier from the KMIP service. Both operations follow the same path. They fetch the
 * object, require it to be a KLMKey, run validateKeyAttributes for the operation's usage bit, and
 * fall back to the key's own cryptographic parameters when none are passed. They then run a
 * javax.crypto Mac over the data and write a lowered usage-limit counter back through the data
 * store. The short overloads delegate to the full ones, and kmipMac is static so it can be used
 * without an instance.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.MACVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.kmip.Utilities;
import com.ibm.tklm.server.api.spi.KMIPMACSpi;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class KMIPMACImpl extends KMIPMACSpi{
	
	/**
	 * Resolves a unique identifier into a stored object for the caller's session; both mac and
	 * macVerify start here.
	 */
	protected KMIPService kmipService;
    private static String CLASS_NAME = KMIPMACImpl.class.getName();
    /**
     * Used here only to store the reduced usage limits after a MAC has been computed or checked.
     */
    private KMIPDataStoreLocal kmipStore = null;
    private static KMSDebug debug = APIUtil.getDebug();

    /**
     * Both collaborators are obtained once here and reused by every call on this instance.
     */
    public KMIPMACImpl() throws KLMException {
        kmipStore = APIUtil.getKMIPDataStore();
        kmipService = ServiceFactory.getKMIPService();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.tklm.server.api.spi.KMIPMACSpi#mac(java.lang.String, com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters, byte[], com.ibm.tklm.common.vobjects.KLMUserSession)
     */
    public MACResponse mac(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, KLMUserSession userSession) throws KLMException {
        // Delegates with no correlation value and both indicators false, so the response carries a
        // null correlation value.
        return mac(uniqueIdentifier, cryptographicParameters, data, null, false, false, userSession);
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.server.api.spi.KMIPMACSpi#macVerify(java.lang.String, com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters, byte[], byte[], com.ibm.tklm.common.vobjects.KLMUserSession)
     */
    public MACVerifyResponse macVerify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] mac, KLMUserSession userSession) throws KLMException {
    	// Same delegation for verification; the private overload's response has no correlation
    	// value slot.
    	return macVerify(uniqueIdentifier, cryptographicParameters, data, mac, null, false, false, userSession);
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.server.api.spi.KMIPMACSpi#mac(java.lang.String, com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters, byte[], byte[], java.lang.Boolean, java.lang.Boolean, com.ibm.tklm.common.vobjects.KLMUserSession)
     */
	public MACResponse mac(String uniqueIdentifier,	Parameters cryptographicParameters, byte[] data, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession) throws KLMException {
        // Order matters here. The key is validated before any MAC work, and the usage counter is
        // written only after kmipMac returns. Any exception from kmipMac is wrapped in
        // KLMException before the store update, so a failed computation leaves the stored limit
        // unchanged. A null or empty identifier and an object that is not a key are both rejected
        // with KLMException.
        final String METHOD_NAME = "mac";
        byte[] mac = null;
        if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {
        	KMIPObject key = kmipService.get(uniqueIdentifier, userSession);
        	debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, " key = " + key);
        	if (key instanceof KLMKey) {
	            KLMKey klmKey = (KLMKey)key;
	            validateKeyAttributes(data,klmKey,UsageSet.CRYPTO_USAGE_MAC_GENERATE);
	        	
	            // Caller-supplied parameters take priority; only when none are passed does the
	            // key's stored parameter set choose the algorithm.
	            if (cryptographicParameters == null) {
	            	Parameters cryptoParam = klmKey.getParameters();
	            	cryptographicParameters = cryptoParam;
	            }
	            try {
	            	mac = kmipMac(data,klmKey, cryptographicParameters);
	            } catch (Exception e) {
	            	throw new KLMException("Generation of MAC on data failed", e);
	            }
	            // decrement usage limit, if configured, by the amount validateKeyAttributes requires
	            if (klmKey.getUsageLimits() != null) {
	            	UsageLimits.UsageLimitsValue ulvOriginal = klmKey.getUsageLimits().getValue();
	            	kmipStore.modifyAttribute(klmKey.getObjectType().getObjectType(), klmKey.getUUID(), new UsageLimits(new UsageLimits.UsageLimitsValue(
	            			ulvOriginal.getType(), ulvOriginal.getTotal(), Long.valueOf(ulvOriginal.getCurrent() - (data.length)/2))));
	            }
	            return new MACResponse(uniqueIdentifier, mac, correlationValue);
	        } else {
	        	throw new KLMException("Unique Identifier specified is not for a Key");
	        }
        } else {
        	throw new KLMException ("Unique Identifier is missing");
        }
	}

	/**
	 * Mirrors mac: it validates for MAC verification, defaults the parameters, recomputes, then
	 * charges the usage limit. A mismatch is not an error and comes back as the invalid indicator,
	 * while an exception inside kmipMacVerify becomes KLMException.
	 */
	private MACVerifyResponse macVerify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] mac, Object correlationValue, boolean initIndicator, boolean finalIndicator, KLMUserSession userSession) throws KLMException {
        final String METHOD_NAME = "macVerify";
        int validityIndicator = 0;
        if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {
        	KMIPObject key = kmipService.get(uniqueIdentifier, userSession);
        	debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, " key = " + key);
        	if (key instanceof KLMKey) {
        		KLMKey macVerifyKey = (KLMKey)key;
        		validateKeyAttributes(data,macVerifyKey,UsageSet.CRYPTO_USAGE_MAC_VERIFY);
        		if (cryptographicParameters == null) {
        			Parameters cryptoParam = macVerifyKey.getParameters();
        			cryptographicParameters = cryptoParam;
		         }
	        	
	        	try {
	        		validityIndicator = kmipMacVerify(data, mac, macVerifyKey, cryptographicParameters);
	        	} catch (Exception e) {
	        		throw new KLMException("Verification of MAC on data failed", e);
	        	}
	        	// decrement usage limit, if configured, by the amount validateKeyAttributes requires
	        	if (macVerifyKey.getUsageLimits() != null) {
	        		UsageLimits.UsageLimitsValue ulvOriginal = macVerifyKey.getUsageLimits().getValue();
	        		kmipStore.modifyAttribute(macVerifyKey.getObjectType().getObjectType(), macVerifyKey.getUUID(), new UsageLimits(new UsageLimits.UsageLimitsValue(
	        				ulvOriginal.getType(), ulvOriginal.getTotal(), Long.valueOf(ulvOriginal.getCurrent() - (data.length)/2))));
	        	}
	        	
	        	return new MACVerifyResponse(uniqueIdentifier, validityIndicator);
	         } else {
	        	 throw new KLMException("Unique Identifier specified is not for a Key");
	         }
        } else {
        	throw new KLMException ("Unique Identifier is missing");
        }
	}


	/**
	 * Validates the Key Attributes, makes sure Usage Limit, Mask is respected, Key is in right state
	 * 
	 * @param data
	 * @param klmKey
	 * @param signUsageSet 
	 * @throws KLMException 
	 */
	private void validateKeyAttributes(byte[] data, KLMKey klmKey, int signUsageSet) throws KLMException {
		
		// Check if the Key usage is right
        if (klmKey.getUsageMask() != null) {
        	// Passes only if every bit of the requested usage is already in the mask, so OR-ing
        	// adds nothing. With mask 0110 and usage 0100 the OR is 0110, which is equal, so it
        	// passes. With usage 1000 the OR is 1110 and the call throws.
        	int intUsageMask = klmKey.getUsageMask().getValue().getIntValue();
        	if (intUsageMask != (intUsageMask | signUsageSet)) {
				throw new KLMException(-1, 0, "Key doesn't have the correct Usage Mask set");
			}
        }
        
        // One timestamp serves every date check below, so the checks agree with each other.
        Date now = new Date();
        // check if Key is activated yet
        if (klmKey.getActivationDate() != null && now.before(klmKey.getActivationDate())) {
			throw new KLMException(-1, 0, "Key is not activated yet.");
		}
        
        // Check if Key is processable
        if ((klmKey.getProcessStart() != null && now.before(klmKey.getProcessStart().getValue().getDate()))){
				throw new KLMException(-1, 0, "Key cannot be processed now as process start date is of later date.");
        }

        // Check if the Key crypto stop period has reached
        if (signUsageSet == UsageSet.CRYPTO_USAGE_MAC_GENERATE && klmKey.getProtectStop() != null && now.after(klmKey.getProtectStop().getValue().getDate())){
			 // Reached only for MAC generation; verification still runs after the protect stop
			 // date.
			 throw new KLMException(-1, 0, "Key cannot be processed now as protect stop date is already reached.");
       }
        // Validate the usage limits
        if (klmKey.getUsageLimits() != null) {
        	UsageLimits ul = klmKey.getUsageLimits();
        	UsageLimits.UsageLimitsValue ulvOriginal = null;
        	if (ul != null) {
		    	 ulvOriginal = ul.getValue();
			     // Reaching exactly zero is allowed: current 10 with 20 bytes gives 0 and passes,
			     // while 24 bytes gives -2 and throws. mac and macVerify later subtract this same
			     // data.length/2.
			     if ((ulvOriginal.getCurrent() - (data.length)/2)<0) {
			    	 throw new KLMException(-1, 0, "Key Usage limit not sufficient.");
			     }
         }
        }
	}
    
    /**
     * Utility method which performs MAC on plain buffer.
     * 
     * @param data
     * @param macKey
     * @param cryptoParameters
     * @return
     * @throws KLMException
     */
    @SuppressWarnings("restriction")
	public static byte[] kmipMac(byte[] data, KLMKey macKey, Parameters cryptoParameters) 
    	throws NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, KLMException, SignatureException
    {
    	// Only the first parameter set is read, and its crypto algorithm is mapped by Utilities to
    	// the name handed to Mac.getInstance.
    	String macAlgorithm = null;
    	Parameters.ParametersValue paramValue = null;
    	if (cryptoParameters != null && cryptoParameters.size() > 0) {
    		paramValue = cryptoParameters.getValueAt(0);
    		macAlgorithm = (paramValue.getCrypto() != null ? Utilities.getCryptoAlgorithm(paramValue.getCrypto().getValue()) : "");
     	}
    	
    	if (data == null) {
    		throw new KLMException("Data is null");
    	}
    	debug.entry("kmipserver", CLASS_NAME + " : kmipMac : ", " , cryptoAlgorithm" + macAlgorithm );
    	// The key material must be a SecretKey; any other type fails this cast, and mac wraps that
    	// failure in KLMException.
    	SecretKey secretKey = (SecretKey) macKey.getKeyMaterial();
        Mac mac = Mac.getInstance(macAlgorithm);
    	mac.init(secretKey);
    	byte[] digest = null;
            // update the digest
        digest = mac.doFinal(data);
    	return digest;
    }
    
    /**
     * @param data
     * @param mac
     * @param macVerifyKey
     * @param cryptographicParameters 
     * @return 1 if the MAC matches, 2 otherwise
     * @throws KLMException
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException 
     */
    private int kmipMacVerify(byte[] data, byte[] mac, KLMKey macVerifyKey, Parameters cryptographicParameters) throws KLMException, NoSuchAlgorithmException, InvalidKeyException {
    	// Returns the KMIP validity constants rather than a boolean, so macVerify can put the
    	// result straight into its response.
    	String cryptoAlgorithm = null;
    	String keyAlgorithm = macVerifyKey.getAlgorithm();
    	Parameters.ParametersValue paramValue = null;
    	if (cryptographicParameters != null && cryptographicParameters.size() > 0) {
    		paramValue = cryptographicParameters.getValueAt(0);
    		// The key's own algorithm is used only when a parameter set is present but names no
    		// crypto algorithm.
    		cryptoAlgorithm = (paramValue.getCrypto() != null ? Utilities.getCryptoAlgorithm(paramValue.getCrypto().getValue()) : keyAlgorithm);
    	}
    	
    	if (data == null) {
    		throw new KLMException("Data is null !");
    	}
    	
    	if (mac == null) {
     		throw new KLMException("MAC is null !");
     	}

        SecretKey secretKey = (SecretKey) macVerifyKey.getKeyMaterial();
        Mac macInstance = Mac.getInstance(cryptoAlgorithm);
        macInstance.init(secretKey);
        
        byte[] macVerify = macInstance.doFinal(data);
        // Compares the supplied MAC with the recomputed one over their full contents; arrays of
        // different lengths compare unequal, so a truncated MAC reads as invalid.
        boolean validityIndicator = MessageDigest.isEqual(mac, macVerify);
    	
    	debug.entry("kmipserver", CLASS_NAME + " : kmipMacVerify : ", ", validityIndicator : " + validityIndicator);
    	// 1 = valid, 2 = invalid
    	if (validityIndicator) {
    		return KMIP.VALIDITY_INDICATOR_VALID;
    	} else {
    		return KMIP.VALIDITY_INDICATOR_INVALID;
    	}
    }
}
