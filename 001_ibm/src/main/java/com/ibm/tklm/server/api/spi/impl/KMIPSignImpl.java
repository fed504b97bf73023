/*
 * Signs data with a private key and verifies signatures with a public key, each fetched by unique
 * identifier from the KMIP service. sign and verify share one path. They require a KLMKey, run
 * validateKeyAttributes for the usage bit, and default to the key's stored parameters.
 * getSigningAlgorithm then builds a JCA name from the first parameter set's hash and padding plus
 * the key algorithm. Finally java.security.Signature runs and a lowered usage-limit counter is
 * written to the data store. kmipSign and kmipVerify are static and share the PSS setup and salt
 * length.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.kmip.Utilities;
import com.ibm.tklm.server.api.spi.KMIPSignSpi;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Date;

public class KMIPSignImpl extends KMIPSignSpi{
	
	/**
	 * Resolves a unique identifier into a stored object for the caller's session before signing or
	 * verifying.
	 */
	protected KMIPService kmipService;
    private static String CLASS_NAME = KMIPSignImpl.class.getName();
    /**
     * Written to only after an operation, to store the reduced usage limits.
     */
    private KMIPDataStoreLocal kmipStore = null;
    private static KMSDebug debug = APIUtil.getDebug();
    /**
     * Salt length placed in every PSSParameterSpec built here for signing and for verifying; the
     * two sides must use the same value or a PSS signature will not verify.
     */
    private static int MGF1_SaltLength = 222;

    public KMIPSignImpl() throws KLMException {
        kmipStore = APIUtil.getKMIPDataStore();
        kmipService = ServiceFactory.getKMIPService();
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.server.api.spi.KMIPSignSpi#sign(java.lang.String, com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters, byte[], com.ibm.tklm.common.vobjects.KLMUserSession)
     */
	public SignResponse sign(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, KLMUserSession userSession) throws KLMException {
        // Delegates with no correlation value and both indicators false.
        return sign(uniqueIdentifier, cryptographicParameters, data, null, false, false, userSession);
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.server.api.spi.KMIPSignSpi#verify(java.lang.String, com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters, byte[], byte[], com.ibm.tklm.common.vobjects.KLMUserSession)
     */
	public SignVerifyResponse verify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] signature, KLMUserSession userSession) throws KLMException {
        // Delegates with no correlation value and both indicators false.
        return verify(uniqueIdentifier, cryptographicParameters, data, signature, null, false, false, userSession);
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.server.api.spi.KMIPSignSpi#sign(java.lang.String, com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters, byte[], byte[], java.lang.Boolean, java.lang.Boolean, com.ibm.tklm.common.vobjects.KLMUserSession)
     */
	public SignResponse sign(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, 	byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession) throws KLMException {
        // Validation runs before signing, and the counter is written only after kmipSign returns.
        // Any failure while signing is wrapped in KLMException and leaves the stored limit as it
        // was. A null or empty identifier and an object that is not a key are rejected first.
        final String METHOD_NAME = "sign";
        byte[] signedData = null;
        if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {
        	KMIPObject key = kmipService.get(uniqueIdentifier, userSession);
        	debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "key=" + key);
        	if (key instanceof KLMKey) {
        		KLMKey klmKey = (KLMKey)key;
	            validateKeyAttributes(data,klmKey,UsageSet.CRYPTO_USAGE_SIGN);
	        	
	            // Caller parameters take priority; otherwise the key's stored parameters choose
	            // hash and padding.
	            if (cryptographicParameters == null) {
	            	Parameters cryptoParam = klmKey.getParameters();
	            	cryptographicParameters = cryptoParam;
	            }
	            try {
	            	signedData = kmipSign(data,klmKey, cryptographicParameters);
	            } catch (Exception e) {
	            	throw new KLMException("Signing of data failed", e);
	            }
	            // decrement usage limit, if configured, by the amount validateKeyAttributes requires
	            if (klmKey.getUsageLimits() != null) {
	            	UsageLimits.UsageLimitsValue ulvOriginal = klmKey.getUsageLimits().getValue();
	            	kmipStore.modifyAttribute(klmKey.getObjectType().getObjectType(), klmKey.getUUID(), new UsageLimits(new UsageLimits.UsageLimitsValue(
	            			ulvOriginal.getType(), ulvOriginal.getTotal(), Long.valueOf(ulvOriginal.getCurrent() - (data.length)/2))));
	            }
	            return new SignResponse(uniqueIdentifier, signedData, correlationValue);
	        
	        } else {
	        	throw new KLMException("Unique Identifier specified is not for a Key");
	        }
        } else {
        	throw new KLMException ("Unique Identifier is missing");
        }
	}

	/**
	 * The correlation value is echoed into the response, and the response's second argument is
	 * passed as null.
	 */
	public SignVerifyResponse verify(String uniqueIdentifier, Parameters cryptographicParameters, byte[] data, byte[] signature, byte[] correlationValue, Boolean initIndicator, Boolean finalIndicator, KLMUserSession userSession) throws KLMException {
        final String METHOD_NAME = "verify";
        int validityIndicator = 0;
        if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {
        	KMIPObject key = kmipService.get(uniqueIdentifier, userSession);
        	debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "key=" + key);
        	if (key instanceof KLMKey) {
        		KLMKey klmKey = (KLMKey)key;
        		validateKeyAttributes(data,klmKey,UsageSet.CRYPTO_USAGE_VERIFY);
        		if (cryptographicParameters == null) {
        			Parameters cryptoParam = klmKey.getParameters();
        			cryptographicParameters = cryptoParam;
		         }
	        	
	        	try {
	        		validityIndicator = kmipVerify(data,signature,	klmKey, cryptographicParameters);
	        	} catch (SecurityException e) {
	        		// The message must match exactly. SecurityException is caught ahead of the
	        		// general handler, so it is never wrapped into KLMException.
	        		if ("Decoding error".equals(e.getMessage())) {
	        			// a signature that cannot be decoded is reported as invalid
	        			validityIndicator = KMIP.VALIDITY_INDICATOR_INVALID;
	        		}
	        	} catch (Exception e) {
	        		throw new KLMException("Verification of signature failed", e);
	        	}
	        	// decrement usage limit, if configured, by the amount validateKeyAttributes requires
	        	if (klmKey.getUsageLimits() != null) {
	        		UsageLimits.UsageLimitsValue ulvOriginal = klmKey.getUsageLimits().getValue();
	        		kmipStore.modifyAttribute(klmKey.getObjectType().getObjectType(), klmKey.getUUID(), new UsageLimits(new UsageLimits.UsageLimitsValue(
	        				ulvOriginal.getType(), ulvOriginal.getTotal(), Long.valueOf(ulvOriginal.getCurrent() - (data.length)/2))));
	        	}
	        	
	        	return new SignVerifyResponse(uniqueIdentifier, null, validityIndicator, correlationValue);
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
        	int intUsageMask = klmKey.getUsageMask().getValue().getIntValue();
        	// Passes only when every usage bit is already in the mask. With mask 0101 and usage
        	// 0100 the OR is unchanged and the check passes. With usage 0010 the OR becomes 0111
        	// and the call throws.
        	if (intUsageMask != (intUsageMask | signUsageSet)) {
				throw new KLMException(-1, 0, "Key doesn't have the correct Usage Mask set");
			}
        }
        
        // One timestamp serves all the date checks below.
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
        if (signUsageSet == UsageSet.CRYPTO_USAGE_SIGN && klmKey.getProtectStop() != null && now.after(klmKey.getProtectStop().getValue().getDate())){
			 // Only signing is blocked after the protect stop date; verification still runs.
			 throw new KLMException(-1, 0, "Key cannot be processed now as protect stop date is already reached.");
       }
        // Validate the usage limits
        if (klmKey.getUsageLimits() != null) {
        	UsageLimits ul = klmKey.getUsageLimits();
        	UsageLimits.UsageLimitsValue ulvOriginal = null;
        	if (ul != null) {
		    	 ulvOriginal = ul.getValue();
			     if ((ulvOriginal.getCurrent() - (data.length)/2)<0) {
			    	 // Reaching exactly zero is allowed: current 10 with 20 bytes gives 0 and
			    	 // passes, while 24 bytes gives -2. sign and verify subtract this same
			    	 // data.length/2 afterwards.
			    	 throw new KLMException(-1, 0, "Key Usage limit not sufficient.");
			     }
         }
        }
	}
    
    /**
     * Utility method which performs signing on plain buffer.
     * 
     * @param data
     * @param signKey
     * @param cryptoParameters
     * @return
     * @throws KLMException
     */
    @SuppressWarnings("restriction")
	public static byte[] kmipSign(byte[] data, KLMKey signKey, Parameters cryptoParameters) 
    	throws NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, KLMException, SignatureException
    {
    	// Builds the algorithm name, adds PSS parameters when the padding is PSS, then signs the
    	// whole buffer with the key material cast to PrivateKey.
    	String hashAlgorithm = null;
    	String paddingAlgorithm = null;
    	String keyAlgorithm = signKey.getAlgorithm();
    	Parameters.ParametersValue paramValue = null;
    	if (cryptoParameters != null && cryptoParameters.size() > 0) {
    		// Only the first parameter set is read. Hash and padding are each optional and stay
    		// null when absent.
    		paramValue = cryptoParameters.getValueAt(0);
    		// Dashes are stripped so that a hash name such as SHA-256 becomes SHA256 in the
    		// combined signature name; the PSS spec below receives this same dash-free form.
    		hashAlgorithm = paramValue.getHash() != null ? Utilities.getHashingAlgorithm(paramValue.getHash().getValue()).replace("-", "") : null;
    		paddingAlgorithm = paramValue.getPadding() != null ? Utilities.getPaddingMethodAsString(paramValue.getPadding().getValue()) : null;
    	}
    	
    	if (data == null) {
    		throw new KLMException("Data is null");
    	}
    	// The key algorithm is mandatory, and PSS padding is accepted only with an RSA key; both
    	// are checked inside getSigningAlgorithm before any provider lookup.
    	String signingAlgorithm = getSigningAlgorithm(hashAlgorithm, keyAlgorithm, paddingAlgorithm);
        Signature signer = Signature.getInstance(signingAlgorithm);
        debug.entry("kmipserver", CLASS_NAME + " : kmipSign : ", ", signingAlgorithm : " + signingAlgorithm);
        // The name RSAPSS carries no hash, so the hash reaches the provider only through this
        // spec. The spec is set before initSign and uses the same digest for MGF1, with trailer
        // field 1.
        if ("PSS".equals(paddingAlgorithm)) {
        	MGF1ParameterSpec mgfSpec = new MGF1ParameterSpec(hashAlgorithm);
        	PSSParameterSpec pssParameterSpec = new PSSParameterSpec(hashAlgorithm, "MGF1", mgfSpec, MGF1_SaltLength, 1);
        	signer.setParameter(pssParameterSpec);
        }
        // The key material must be a PrivateKey; a failed cast propagates out, and sign wraps it
        // in KLMException.
        PrivateKey privKey = (PrivateKey) signKey.getKeyMaterial();
    	signer.initSign(privKey);
    	byte[] signature = null;
    	try {
    		signer.update(data);
    		signature = signer.sign();
        }catch (SignatureException e) {
        	e.printStackTrace();
        	throw e;
        }
    	return signature;
    }
    
    /**
     * Mirrors kmipSign but uses the public key. A signature that simply does not match returns the
     * invalid constant instead of throwing.
     */
    public static int kmipVerify(byte[] data, byte[] signature, KLMKey verifyKey, Parameters cryptoParameters) 
	    throws NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, KLMException, SignatureException
	{

    	String hashAlgorithm = null;
    	String paddingAlgorithm = null;
    	String keyAlgorithm = verifyKey.getAlgorithm();
    	Parameters.ParametersValue paramValue = null;
    	if (cryptoParameters != null && cryptoParameters.size() > 0) {
    		paramValue = cryptoParameters.getValueAt(0);
    		hashAlgorithm = paramValue.getHash() != null ? Utilities.getHashingAlgorithm(paramValue.getHash().getValue()).replace("-", "") : null;
    		paddingAlgorithm = paramValue.getPadding() != null ? Utilities.getPaddingMethodAsString(paramValue.getPadding().getValue()) : null;
    	}
    	// The null checks run after the parameters are read but before any Signature object is
    	// created.
    	if (data == null) {
    		throw new KLMException("Data is null !");
    	}
    	if (signature == null) {
    		throw new KLMException("Signature is null !");
    	}
	
	    String signingAlgorithm = getSigningAlgorithm(hashAlgorithm, keyAlgorithm, paddingAlgorithm);
	    Signature signerVerify = Signature.getInstance(signingAlgorithm);
	    debug.entry("kmipserver", CLASS_NAME + " : kmipVerify : ", ", signingAlgorithm : " + signingAlgorithm);
	    // Must match the signing side exactly, including the salt length, or a correct PSS
	    // signature fails to verify.
	    if ("PSS".equals(paddingAlgorithm)) {
        	MGF1ParameterSpec mgfSpec = new MGF1ParameterSpec(hashAlgorithm);
        	PSSParameterSpec pssParameterSpec = new PSSParameterSpec(hashAlgorithm, "MGF1", mgfSpec, MGF1_SaltLength, 1);
        	signerVerify.setParameter(pssParameterSpec);
        }
	    // The key material must be a PublicKey for initVerify; any other type fails this cast.
	    PublicKey pubKey = (PublicKey) verifyKey.getKeyMaterial();
	    signerVerify.initVerify(pubKey);
	    signerVerify.update(data);
	    boolean validityIndicator = signerVerify.verify(signature);
	    debug.entry("kmipserver", CLASS_NAME + " : kmipVerify : ", ", validityIndicator : " + validityIndicator);
	    // 1 = valid, 2 = invalid
	    if (validityIndicator) {
	    	return KMIP.VALIDITY_INDICATOR_VALID;
	    } else {
	    	return KMIP.VALIDITY_INDICATOR_INVALID;
	    }
	}
    
    /**
     * Composes the JCA name from its three inputs. A key algorithm is required. With PSS padding
     * only RSA is accepted, and the result is RSAPSS whatever the hash. Otherwise a hash gives
     * hash + "With" + key, so SHA256 and RSA give SHA256WithRSA. With no hash the bare key
     * algorithm is returned.
     */
    private static String getSigningAlgorithm (String hashingAlgorithm, String keyAlgortihm, String paddingAlgorithm) throws KLMException 
    {
    	String signingAlgortihm = null;
    	if (keyAlgortihm != null) {
    		signingAlgortihm = keyAlgortihm;
    	} else {
    		throw new KLMException("Signature Algorithm information required !");
    	}
    	
        if ("PSS".equals(paddingAlgorithm)) {
        	if (keyAlgortihm.equals("RSA")) {
    			signingAlgortihm += paddingAlgorithm;
        	} else {
        		// Any key other than RSA combined with PSS padding is rejected here, before a
        		// Signature instance is requested.
        		throw new KLMException("Not a valid Signing Algorithm. Presently IBBJCE supports only RSAPSS as Signing Algorithm");
        	}
    	} else if(hashingAlgorithm != null) {
    		// Add 'with'
            String hashWithKey = hashingAlgorithm + "With";
            // Add key algorithm
            hashWithKey += signingAlgortihm;
            signingAlgortihm = hashWithKey;
    	}
        return signingAlgortihm;
    }
}
