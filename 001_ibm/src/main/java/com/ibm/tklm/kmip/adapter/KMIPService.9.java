package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.util.KMIPCrypto;
import java.util.ArrayList;
import java.util.Arrays;

public class KMIPService implements KMIPv11ServiceInterface {

    private static String CLASS_NAME = KMIPService.class.getName();
    protected static KMSDebug debug = KMSDebug.getInstance();
    private static KMIPCrypto crypto;

    /**
     * Filters the list of attributes for KMIP spec 1.2. Always removes the RNG simulation attribute;
     * removes the X.509 certificate identifier, certificate issuer and certificate subject attributes
     * unless the matching flag is set.
     */
   private ArrayList<Attribute> filterTo12Attributes(ArrayList<Attribute> attributes, boolean newCid, boolean newCis, boolean newCSub) {
        // On null or empty input the same list object is returned, not a copy; callers must not
        // assume a fresh list.
        ArrayList<Attribute> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        //create array of proper size and filter out the attributes not allowed
	        filteredAttrs = new ArrayList<Attribute>(attributes.size());
	        
	        // Each kept attribute keeps its original relative order; a false flag drops every
	        // attribute of that certificate type.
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
        // Null or empty input is returned as is, so the result may be the caller's own list.
        ArrayList<String> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        //create array of proper size and filter out 1.1 and above attributes
	        filteredAttrs = new ArrayList<String>(attributes.size());
	        
	        for(int i = 0; i < attributes.size(); i++) {
		        // Names are matched by exact, case-sensitive equality, so a name spelled
		        // differently from the Types entry passes through unfiltered.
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
				// The 1.2-only names are dropped first; the fresh and RNG simulation names are
				// then handled in the inner branch.
				if(!attributes.get(i).equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) && 
					!attributes.get(i).equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName()) && 
					!attributes.get(i).equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName()) && 
					!attributes.get(i).equals(Attribute.Types.ALTERNATIVE_NAME.getName())) {
	
	        		// The fresh simulation name is renamed rather than dropped, while the RNG
	        		// simulation name falls through and is dropped.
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
        // Null or empty input is returned unchanged and uncopied.
        ArrayList<String> filteredAttrs = attributes;
        if(attributes != null && attributes.size() > 0) {
	        filteredAttrs = new ArrayList<String>(attributes.size());

	        for(int i = 0; i < attributes.size(); i++) {

	            	// Simulation names are renamed to the literal spec names; any other name
	            	// except RNG simulation is copied unchanged.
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
        // Unlike the 1.2 variant, nothing is dropped here: the RNG simulation name is renamed
        // instead, so output size always equals input size.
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
        KMIPDataStruct kds = new KMIPDataStruct(4325512);

        // The structure holds one null entry; consumers must tolerate a null child.
        kds.add(null);

        return kds;
    }
    
    protected Parameters getParameters(CryptographicParameters cryptographicParameters) {
    	Parameters cryptoParam = null;
    	// A null argument yields null rather than an empty Parameters, so callers must check the
    	// result.
    	if(cryptographicParameters != null) {
    		Parameters.Mode mode = null;
    		Parameters.Hash hash = null;
    		Parameters.Padding padding = null;
    		Parameters.Role role = null;
    		Parameters.IVFlag iv = null;
    		Parameters.Crypto crypto = null;
    		// Each absent field is passed as null into ParametersValue, so only the set fields are
    		// carried.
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
    		// The IV flag is only wrapped when true; a false flag is passed as null, the same as
    		// unset.
    		if(cryptographicParameters.getIvFlag()) {
    			iv = new Parameters.IVFlag(cryptographicParameters.getIvFlag());
    		}
    		if(cryptographicParameters.getCryptoAlgoithm() != null) {
    			crypto = new Parameters.Crypto(cryptographicParameters.getCryptoAlgoithm());
    		}
    		Parameters.ParametersValue cryptoParamValue = new Parameters.ParametersValue(mode, hash, padding, role, iv, crypto);
    		cryptoParam =  new Parameters(cryptoParamValue);
    	}
    	return cryptoParam;
    }
    
	private String getCryptoGraphicAlgorithm(Attribute[] attrs) {

		// An empty string is returned when no cryptographic algorithm attribute is found; a null
		// array throws NullPointerException.
		String algorithm = "";
		for (int i = 0; i < attrs.length; i++) {
			// Null slots in the array are skipped, which allows arrays grown by addAttribute with
			// a null entry.
			if (attrs[i] != null) {
				String attrName = attrs[i].getAttributeName();

				if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
					// The cast relies on the attribute name; an attribute with this name that is
					// not an Algorithm throws ClassCastException.
					Algorithm cryptoAlgorithm = (Algorithm) (Object) attrs[i];

					if (cryptoAlgorithm != null) {

						Algorithm.AlgorithmValue algoValue = (Algorithm.AlgorithmValue) (Object) cryptoAlgorithm
								.getValue();
						algorithm = algoValue.getValue();
						// Returns at the first match, so later algorithm attributes are ignored.
						return algorithm;
						}
					}
				}
			}
		return algorithm;
	}
    
    private Attribute [] addAttribute(Attribute [] attr, Attribute newAttr) {
    	// Builds a new array one longer than the input; the input array is left unchanged. For
    	// example a length 3 array gives length 4 with newAttr at index 3.
    	Attribute [] result = Arrays.copyOf(attr, attr.length + 1);
    	result[attr.length] = newAttr;
    	return result;    	
    }    
    
	private String getCryptographicAlgorithmForSecretData(KMIPObject key) {
		String methodName = "getCryptographicAlgorithmForSecretData(KMIPObject)";
		String retVal = "";
		Custom custAttr = null;
		// A lookup failure is only traced, leaving custAttr null so the method returns an empty
		// string.
		try {
			custAttr = (Custom) key
					.getAttribute("y-secretData_cryptographic_algorithm", 0);
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, methodName,
					"y-secretData_cryptographic_algorithm is not set");
		}

		if (custAttr != null) {
			// Only the first value of the custom attribute is read; its value must be a String or
			// the cast throws.
			Custom.CustomValue custAttrValue = (Custom.CustomValue) custAttr
					.getValueAt(0);
			retVal = (String) custAttrValue.getValue();
		}
		return retVal;
	}
    
}
