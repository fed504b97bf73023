/*
 * Serves PUT requests on v1/certificateAttributes that add, update or delete one KMIP attribute of
 * a certificate identified by uuid. updateCertAttributes authenticates the caller and reads the
 * body fields. It parses attrValue with the overridden getParameterProperties into key/value pairs
 * and upper-cases enum-like values. For add and update it builds a typed Attribute through
 * validateKMIPAttrValue before calling the KMIP service. The static maps serve as sets of allowed
 * attribute names, keys and enum names, and both methods read them. Validation failures answer
 * 400, service failures answer 500, and success returns a JSON object with a status of "0" and a
 * message.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeKeywords;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.AttributeCmdName;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.ParameterTypes;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * CertificateAttribute resource class
 *
 * 
 */
@Path("v1/certificateAttributes")
public class CertificateAttributeResource extends APIResource {
	
    /**
     * Uses the runtime class's canonical name only as the tag passed to the debug entry, trace and
     * exit calls.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    /**
     * Obtained once when the resource object is created; the add, update and delete branches all
     * go through this one service.
     */
    KMIPService kmipService = ServiceFactory.getKMIPService();
    /** prefix value for Custom Client attributes */
    public static final String CLIENT_PREFIX = "x-";
    /** prefix value for Custom Server attributes */
    public static final String SERVER_PREFIX = "y-";
    
    /**
     * Constructor
     * 
     * @param httpheaders
     *            - Http headers
     * @param servletContext
     *            - Servlet context
     * @param req
     *            - HttpServletRequest
     * 
     * @throws KLMException
     */
    public CertificateAttributeResource( @Context HttpHeaders httpheaders, @Context ServletContext servletContext, @Context HttpServletRequest req ) throws KLMException {
        // The injected contexts go to APIResource, which supplies the inherited helpers and fields
        // this class uses, such as locale, userSession, resource and debug.
        super(httpheaders, servletContext, req);
    } 

    
    /**
     * update Certificate Attributes
     * 
     * @param reqBody  -  Request json object containing the following name/value pairs that describe parameter values.
     *    	         uuid  --> Certificate uuid
     *    	         operation -->  operation on attr 
     *    	         index  --> index
     *    	         attrName  --> attribute type string value
     *    	         attrValue  --> value property
     * @return Response - success response if successful, otherwise an error response with the appropriate message
     */
	@PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCertAttributes(OrderedJSONObject reqBody) {

        final String METHOD_NAME = "updateCertAttributes";
        debug.entry("server", CLASS_NAME , METHOD_NAME);

        String uuid;
        String operation;
        Integer index;
        // Filled only on the success path, after the service call returns without throwing.
        OrderedJSONObject obj = new OrderedJSONObject();
        // Starts as an empty set, so an absent attrValue reaches validation as empty properties
        // rather than null.
        Properties newProperties = new Properties();
        // Only the variable matching the requested operation is set in the validation block; the
        // service block reads that same variable.
        Attribute kmipAttributeOpAdd = null;
        Attribute kmipAttributeOpUpdate = null;
        String attrNameDelete = null;

        try {
            // Authentication runs before any body field is read; on failure the exception already
            // carries the response to return unchanged.
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }
                
        //Validate parameters
        try{
        	// Passes the five names in updateValidParamNames to the inherited check, so a body key
        	// outside that list fails with a 400.
        	validateRequestParameterNames(reqBody, updateValidParamNames);
            uuid = getParameterStringRequiredNonBlank(reqBody,"uuid");
            operation = getParameterStringRequiredNonBlank(reqBody,"operation");            
            // May be null when the body has no index; only update and delete of multi-valued
            // attributes require it.
            index = getParameterInt(reqBody,"index");
            // Parsed by the override below, e.g. "TYPE text, VALUE my cert" gives TYPE=text and
            // VALUE=my cert.
            Properties properties = getParameterProperties(reqBody, "attrValue");
            String attrCmdName = getParameterStringRequiredNonBlank(reqBody,"attrName");
            //1. validation of uuid
            if((uuid != null) && uuid.length() > 64){
            	throw new KLMException("CTGKM0746E");
            }
            //2. validation of attr value
            if(properties!=null) {
            	newProperties = new Properties();
            	Enumeration<Object> elem = properties.keys();
            	while (elem.hasMoreElements()) {
            	  String key = (String)elem.nextElement();
            	  String value = (String)properties.get(key);
            	  if(enumKeys.containsKey(key)) {
            		  value = value.toUpperCase();
            	  }
            	  newProperties.put(key, value);
            	}
            }            
            // The attribute name is checked before the operation is examined, so delete also
            // rejects names outside the seven in validCertCmdAttrNames.
            if (!validCertCmdAttrNames.containsKey(attrCmdName)) {
                throw new KLMException("CTGKM1522E", new Object[] {attrCmdName});
            }
            if (operation.equals(OP_ADD)) {
                // Add always builds the attribute at index 0; any index in the body is ignored.
                kmipAttributeOpAdd=validateKMIPAttrValue(attrCmdName, 0, newProperties);
            } else if (operation.equals(OP_UPDATE)) { 
    			//operation is "update": for multi-valued attributes index is required and must be >= 0
            	if (multiValuedCmdAttrNames.containsKey(attrCmdName)) {
    				if (index == null) {
    					throw new KLMException("CTGKM1523E");
    				} else if (index < 0) {
    					throw new KLMException("CTGKM1521E");
    				}
    			} else {
    				index = 0;
    			}
                kmipAttributeOpUpdate=validateKMIPAttrValue(attrCmdName, index, newProperties);
            } else if (operation.equals(OP_DELETE)) { 
    			//operation is "delete": for multi-valued attributes index is required and must be >= 0
            	if (multiValuedCmdAttrNames.containsKey(attrCmdName)) {
    				if (index == null) {
    					throw new KLMException("CTGKM1523E");
    				} else if (index < 0) {
    					throw new KLMException("CTGKM1521E");
    				}
    			} else {
    				index = 0;
    			}
    			// Delete only maps the command name to its attribute name and skips
    			// validateKMIPAttrValue, so the keys inside attrValue are not checked for delete.
    			attrNameDelete = AttributeCmdName.toAttrName(attrCmdName);
            } else{
            	// Operation names are compared case-sensitively, so "ADD" or "Delete" end here
            	// with CTGKM1524E.
            	throw new KLMException("CTGKM1524E",new Object[] {operation});
            }
        }catch (KLMException e) {
        	debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
        	// Every KLMException raised while reading or validating input becomes a 400 with the
        	// localized message.
        	return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }
        
        try {
            // An unknown operation has already returned, so one of these branches always runs, and
            // its attribute variable is non-null because validateKMIPAttrValue either returns an
            // object or throws.
            if (operation.equals(OP_ADD)) {
                kmipService.addAttribute(uuid, kmipAttributeOpAdd, userSession);
            } else if (operation.equals(OP_UPDATE)) {
                kmipService.modifyAttribute(uuid, kmipAttributeOpUpdate, userSession);
            } else if (operation.equals(OP_DELETE)) {
    			kmipService.deleteAttribute(uuid, attrNameDelete, index, userSession);
            }
            //Returning success response for every operation
            obj.put(resource.getString("CTGKM6008I"), "0");
            obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
    		// A KLMException from the service call is reported as a 500, unlike the 400 used for
    		// input errors.
    		return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(obj,locale);
    }
	
    /** Enum name excluded from the valid values */
    protected static final String UNUSED = "UNUSED"; 
    /** Add operation */
    protected static final String OP_ADD = "add";
    /** Delete operation */
    protected static final String OP_DELETE = "delete";
    /** Update operation */
    protected static final String OP_UPDATE = "update";
    
    /** Keys for property enum values */
    protected static HashMap<String, Object> enumKeys = new HashMap<String, Object>(5);
    static {
        // The values of these five keys are upper-cased in updateCertAttributes; TYPE covers both
        // Name and Link types. The map values are null because only key membership is tested.
        enumKeys.put(KMIPAttributeKeywords.MODE.name(), null);
        enumKeys.put(KMIPAttributeKeywords.PAD.name(), null);
        enumKeys.put(KMIPAttributeKeywords.HASH.name(), null);
        enumKeys.put(KMIPAttributeKeywords.ROLE.name(), null);
        enumKeys.put(KMIPAttributeKeywords.TYPE.name(), null);
    }    

    /** Property attributes */
    protected static HashMap<String, Object> validCertCmdAttrNames = new HashMap<String, Object>(7); //key -> command attribute name
    static {
        // The seven attribute command names a request may target. validateKMIPAttrValue has a
        // branch for each of them.
        validCertCmdAttrNames.put(AttributeCmdName.NAME.cmdName(),null);
        validCertCmdAttrNames.put(AttributeCmdName.CRYPTO_PARAMS.cmdName(),null);
        validCertCmdAttrNames.put(AttributeCmdName.OBJECT_GROUP.cmdName(),null);
        validCertCmdAttrNames.put(AttributeCmdName.LINK.cmdName(),null);
        validCertCmdAttrNames.put(AttributeCmdName.APPLICATION_SPECIFIC_INFORMATION.cmdName(),null);
        validCertCmdAttrNames.put(AttributeCmdName.CONTACT_INFORMATION.cmdName(),null);
        validCertCmdAttrNames.put(AttributeCmdName.CUSTOM_ATTRIBUTES.cmdName(),null);
    }

    private static final ArrayList<String> updateValidParamNames = new ArrayList<String>();
    static {
    	// The only top-level body keys accepted by the parameter-name check.
    	updateValidParamNames.add("attrName");
    	updateValidParamNames.add("attrValue");
    	updateValidParamNames.add("index");
    	updateValidParamNames.add("operation");
    	updateValidParamNames.add("uuid");
    }

	/** Map of key values for the Mode parameter. */
	protected static HashMap<String,Object> validModes = new HashMap<String,Object>(ParameterTypes.BlockCipherModeType.values().length-1); //key -> name of enum
	static {
		// Built from the enum names with the entry named UNUSED skipped (compared
		// case-insensitively), so a MODE of UNUSED fails validation even after upper-casing. The
		// capacity of length-1 matches that one skipped entry.
		for (ParameterTypes.BlockCipherModeType mode : ParameterTypes.BlockCipherModeType.values()) {
			if (!mode.name().equalsIgnoreCase(UNUSED)) {
				validModes.put(mode.name(), null);
			}
		}
	}

	/** Map of key values for the Pad parameter. */
	protected static HashMap<String,Object> validPads = new HashMap<String,Object>(ParameterTypes.PaddingType.values().length-1);
	static {
		// Same construction as validModes, used for the PAD value of crypto parameters.
		for (ParameterTypes.PaddingType pad : ParameterTypes.PaddingType.values()) {
			if (!pad.name().equalsIgnoreCase(UNUSED)) {
				validPads.put(pad.name(), null);
			}
		}
	}

	/** Map of key values for the Hash parameter. */
	protected static HashMap<String,Object> validHashes = new HashMap<String,Object>(ParameterTypes.HashAlgorithmType.values().length-1);
	static {
		// Same construction, used for the HASH value of crypto parameters.
		for (ParameterTypes.HashAlgorithmType hash : ParameterTypes.HashAlgorithmType.values()) {
			if (!hash.name().equalsIgnoreCase(UNUSED)) {
				validHashes.put(hash.name(),null);
			}
		}
	}

	/** Map of key values for the Role parameter. */
	protected static HashMap<String,Object> validRoles = new HashMap<String,Object>(ParameterTypes.RoleType.values().length-1);
	static {
		// Same construction, used for the ROLE value of crypto parameters.
		for (ParameterTypes.RoleType role : ParameterTypes.RoleType.values()) {
			if (!role.name().equalsIgnoreCase(UNUSED)) {
				validRoles.put(role.name(),null);
			}
		}
	} 

	/** Map of key values for the Links parameter. */
	protected static HashMap<String,Object> validLinks = new HashMap<String,Object>(LinkType.values().length-1);
	static {
		// Used for the TYPE value of a Link. Because that value was upper-cased earlier, a type
		// sent in lower case can still match.
		for (LinkType link : LinkType.values()) {
			if (!link.name().equalsIgnoreCase(UNUSED)) {
				validLinks.put(link.name(),null);
			}
		}
	} 

	/** Map of key values for multi-valued object attributes. */	
	protected static HashMap<String, Object> multiValuedCmdAttrNames = new HashMap<String, Object>(6); //key -> command attribute name
	static {
		// Attributes with this name need an explicit non-negative index for update and delete; the
		// other allowed name always uses index 0.
		multiValuedCmdAttrNames.put(AttributeCmdName.APPLICATION_SPECIFIC_INFORMATION.cmdName(),null);	
		multiValuedCmdAttrNames.put(AttributeCmdName.CRYPTO_PARAMS.cmdName(),null);	
		multiValuedCmdAttrNames.put(AttributeCmdName.CUSTOM_ATTRIBUTES.cmdName(), null);
		multiValuedCmdAttrNames.put(AttributeCmdName.LINK.cmdName(),null);	
		multiValuedCmdAttrNames.put(AttributeCmdName.NAME.cmdName(),null);	
		multiValuedCmdAttrNames.put(AttributeCmdName.OBJECT_GROUP.cmdName(),null);	
	}

    /**
     * Validate KMIP attribute properties.
     * 
     * @param attrCmdName - attribute name
     * @param index - attribute value index
     * @param props - attribute properties
     * @return the attribute object
     * @throws KLMException - if any attribute properties are invalid
     */
    private Attribute validateKMIPAttrValue(String attrCmdName, int index, Properties props) throws KLMException {
        
        // The caller always passes a non-null set, so this branch is reached only by a caller that
        // passes null.
        if (props == null) {
            throw new KLMException("CTGKM1527E",new Object []{});
        }
        
        // Validate each attribute property
        Enumeration<Object> propKeys = props.keys();
        // Every branch follows the same order. It rejects any key not allowed for the attribute
        // with CTGKM1525E, reads the values, checks required and enum values, then places the
        // value at the given index.
        if (attrCmdName.equals(AttributeCmdName.OBJECT_GROUP.cmdName()) ||
            attrCmdName.equals(AttributeCmdName.CONTACT_INFORMATION.cmdName())) {
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                if (!(key.equals(KMIPAttributeKeywords.VALUE.name()))) {
                    throw new KLMException("CTGKM1525E", new Object[] {key, attrCmdName});
                }
            }
            // Absence is not checked for VALUE here, unlike the other branches, so a missing VALUE
            // reaches the constructor as null.
            String value = props.getProperty(KMIPAttributeKeywords.VALUE.name());
            // ContactInformation takes the value in its constructor and the index is not applied;
            // ObjectGroup gets its value at the index below.
            Attribute attr = attrCmdName.equals(AttributeCmdName.OBJECT_GROUP.cmdName())
            ? new ObjectGroup()
            : new ContactInformation(value);
            if (attr instanceof ObjectGroup) {
            	ObjectGroup objGrp = (ObjectGroup) attr;
                objGrp.setValue(index, new ObjectGroup.ObjectGroupValue(value));
            }
            return attr;
        } else if (attrCmdName.equals(AttributeCmdName.CRYPTO_PARAMS.cmdName())) {
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                if (!(key.equals(KMIPAttributeKeywords.MODE.name()) ||
                      key.equals(KMIPAttributeKeywords.PAD.name()) ||
                      key.equals(KMIPAttributeKeywords.HASH.name()) ||
                      key.equals(KMIPAttributeKeywords.ROLE.name()))) {
                    throw new KLMException("CTGKM1525E", new Object[] {key, attrCmdName});
                }
            }
            // All four crypto keys are optional; any key that is absent is passed to
            // ParametersValue as null.
            String mode = props.getProperty(KMIPAttributeKeywords.MODE.name());
            String pad = props.getProperty(KMIPAttributeKeywords.PAD.name());
            String hash = props.getProperty(KMIPAttributeKeywords.HASH.name());
            String role = props.getProperty(KMIPAttributeKeywords.ROLE.name());
            // validate format of attribute property values
            if (mode != null && !validModes.containsKey(mode)) {
                throw new KLMException("CTGKM1530E", new Object[] {mode, KMIPAttributeKeywords.MODE.name()});
            }            
            if (pad != null && !validPads.containsKey(pad)) {
                throw new KLMException("CTGKM1530E", new Object[] {pad, KMIPAttributeKeywords.PAD.name()});
            }            
            if (hash != null && !validHashes.containsKey(hash)) {
                throw new KLMException("CTGKM1530E", new Object[] {hash, KMIPAttributeKeywords.HASH.name()});
            }            
            if (role != null && !validRoles.containsKey(role)) {
                throw new KLMException("CTGKM1530E", new Object[] {role, KMIPAttributeKeywords.ROLE.name()});
            }            
            Parameters params = new Parameters();
            params.setValue(index, new Parameters.ParametersValue(mode, hash, pad, role));
            return params;
        } else if (attrCmdName.equals(AttributeCmdName.NAME.cmdName())) {
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                if (!(key.equals(KMIPAttributeKeywords.TYPE.name()) ||
                      key.equals(KMIPAttributeKeywords.VALUE.name()))) {
                    throw new KLMException("CTGKM1525E", new Object[] {key, attrCmdName});
                }
            }
            String type = props.getProperty(KMIPAttributeKeywords.TYPE.name());
            String value = props.getProperty(KMIPAttributeKeywords.VALUE.name());
            // TYPE and VALUE are both required and neither may be empty; the error lists them as
            // "[TYPE, VALUE]".
            if (Utils.isEmptyOrNull(type) || Utils.isEmptyOrNull(value)) {
                String values = Arrays.toString(new String[] 
                        { KMIPAttributeKeywords.TYPE.name(),
                          KMIPAttributeKeywords.VALUE.name()});
                throw new KLMException("CTGKM1528E", new Object[] {values, attrCmdName});
            }
            // Only TEXT and URI are accepted, which also guarantees that valueOf on the next lines
            // cannot fail.
            if (!(type.equals(Name.NameType.TEXT.name()) ||
                  type.equals(Name.NameType.URI.name()))) {
                throw new KLMException("CTGKM1530E", new Object[] {type, KMIPAttributeKeywords.TYPE.name()});
            }            
            Name name = new Name();
            name.setValue(index, new Name.NameValue(Name.NameType.valueOf(type), value));
            return name;
        } else if (attrCmdName.equals(AttributeCmdName.APPLICATION_SPECIFIC_INFORMATION.cmdName())) {
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                if (!(key.equals(KMIPAttributeKeywords.NAMESPACE.name()) ||
                      key.equals(KMIPAttributeKeywords.INFO.name()))) {
                    throw new KLMException("CTGKM1525E", new Object[] {key, attrCmdName});
                }
            }
            String namespace = props.getProperty(KMIPAttributeKeywords.NAMESPACE.name());
            String info = props.getProperty(KMIPAttributeKeywords.INFO.name());
            // NAMESPACE and INFO are both required and non-empty; their values are not restricted
            // further.
            if (Utils.isEmptyOrNull(namespace) || Utils.isEmptyOrNull(info)) {
                String values = Arrays.toString(new String[] 
                        { KMIPAttributeKeywords.NAMESPACE.name(),
                          KMIPAttributeKeywords.INFO.name()});
                throw new KLMException("CTGKM1528E", new Object[] {values, attrCmdName});
            }
            ApplicationSpecificInformation appSpecInfo = new ApplicationSpecificInformation();
            appSpecInfo.setValue(index,
                    new ApplicationSpecificInformation.ApplicationSpecificInformationValue(namespace, info));
            return appSpecInfo;
        } else if (attrCmdName.equals(AttributeCmdName.LINK.cmdName())) {
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                if (!(key.equals(KMIPAttributeKeywords.TYPE.name()) ||
                      key.equals(KMIPAttributeKeywords.LINKED_OBJECT_ID.name()))) {
                    throw new KLMException("CTGKM1525E", new Object[] {key, attrCmdName});
                }
            }
            String type = props.getProperty(KMIPAttributeKeywords.TYPE.name());
            String id = props.getProperty(KMIPAttributeKeywords.LINKED_OBJECT_ID.name());
            // TYPE and LINKED_OBJECT_ID are both required; the id is stored as given and is not
            // looked up here.
            if (Utils.isEmptyOrNull(type) || Utils.isEmptyOrNull(id)) {
                String values = Arrays.toString(new String[] 
                        { KMIPAttributeKeywords.TYPE.name(),
                          KMIPAttributeKeywords.LINKED_OBJECT_ID.name()});
                throw new KLMException("CTGKM1528E", new Object[] {values, attrCmdName});
            }
            // The link type must name a LinkType constant other than UNUSED; LinkValue receives
            // the type as a string.
            if (!validLinks.containsKey(type)) {
                throw new KLMException("CTGKM1530E", new Object[] {type, KMIPAttributeKeywords.TYPE.name()});
            }            
            Link link = new Link();
            link.setValue(index, new Link.LinkValue(type, id));
            return link;
        } else if (attrCmdName.equals(AttributeCmdName.CUSTOM_ATTRIBUTES.cmdName())) {
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                if (!(key.equals(KMIPAttributeKeywords.NAME.name()) ||
                      key.equals(KMIPAttributeKeywords.VALUE.name()))) {
                    throw new KLMException("CTGKM1525E", new Object[] {key, attrCmdName});
                }
            }
            // NAME is not in enumKeys, so its case is preserved and the prefix test below is
            // case-sensitive.
            String name = props.getProperty(KMIPAttributeKeywords.NAME.name());
            String value = props.getProperty(KMIPAttributeKeywords.VALUE.name());
            if (Utils.isEmptyOrNull(name) || Utils.isEmptyOrNull(value)) {
                String values = Arrays.toString(new String[] 
                        { KMIPAttributeKeywords.NAME.name(),
                          KMIPAttributeKeywords.VALUE.name()});
                throw new KLMException("CTGKM1528E", new Object[] {values, attrCmdName});
            }
            // These literals hold the same values as CLIENT_PREFIX and SERVER_PREFIX but do not
            // read those constants. For example, "x-owner" becomes a CustomClient, "y-owner" a
            // CustomServer, and "X-owner" fails.
            if (name.startsWith("x-")) {
                CustomClient custCli = new CustomClient(name);
                custCli.setValue(index, new Custom.CustomValue(value));
                return custCli;
            } else if (name.startsWith("y-")) {
                CustomServer custServ = new CustomServer(name);
                custServ.setValue(index, new Custom.CustomValue(value));
                return custServ;
            }
            // A custom name with neither prefix fails, and the message cites both allowed
            // prefixes.
            throw new KLMException("CTGKM1529E", new Object[] {"x-", "y-"});
        } else {

            // Invalid attribute name
            throw new KLMException("CTGKM1522E", new Object[] {attrCmdName});
        }
    }
    

    /*
     * Override to support properties without =
     */
    @Override
    protected Properties getParameterProperties(Object requestObject, String paramName) {
        final String METHOD_NAME = "getParameterProperties";
        debug.entry("server", CLASS_NAME , METHOD_NAME);

        String propertiesString = null;
        // Reads the raw string from a request parameter or a JSON body field. For any other
        // request type the string stays null and an empty set is returned.
        if (requestObject instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) requestObject;
            propertiesString = req.getParameter(paramName);
        } else if (requestObject instanceof JSONObject) {
            JSONObject reqBody = (JSONObject) requestObject;
            propertiesString = (String)reqBody.get(paramName);
        }

        Properties properties = new Properties();

        // The expected format is comma-separated pairs, each a key followed by whitespace and a
        // value. Commas always separate pairs, so a value cannot contain one.
        if (propertiesString != null) {
        	String propsStr =  propertiesString.trim();
    	    String[] pairs = propsStr.split(",");
    	    for(String pair:pairs){
    	    	String trimPair =  pair.trim();
    	    	// Splits on single whitespace characters, so a run of spaces produces empty
    	    	// tokens, which the next branch handles.
    	    	String[] props = trimPair.split("\\s");
    	    	// With three or more tokens, the key is the first token and the value is
    	    	// everything after the character following the key, trimmed. "VALUE my cert" gives
    	    	// my cert, and "TYPE  TEXT" (two spaces) splits into TYPE, "" and TEXT and gives
    	    	// TEXT.
    	    	if(props.length > 2 && props[0] != null && props[1] != null) {
    	    		properties.put(props[0], trimPair.substring(props[0].length()+1).trim());
    	    	} else if(props.length > 1) {
    	    		properties.put(props[0], props[1]);
    	    	}
    	    }
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        // Always a new Properties object and never null; it is empty when the parameter is absent.
        return properties;
    }
}
