/*
 * Provides the shared request handling for GUI resources. It reads the HTTP Range header and turns
 * it into an offset/count pair. It resolves device group names to numeric identifiers or validated
 * names through the device service, and it builds localized HTTP 500 error responses. Subclasses
 * call getGUIPaginatedParameters, which calls getRange and then validateGUIPaginatedParameters,
 * before querying lists, and they route their failures to handleException. The session field,
 * built from the caller's auth id, is passed to both device-service lookups here.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.Util;

import java.util.MissingResourceException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class GUIBaseResource extends APIResource {
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	/**
	 * Field initializers run after the APIResource constructor returns, so getUserAuthId already
	 * sees the request state here; this session, not userSession, is the one the lookups below
	 * pass to the device service.
	 */
	KLMUserSession session = new KLMUserSession(this.getUserAuthId(), false);
	DeviceService deviceService = ServiceFactory.getDeviceService();
	
	protected GUIBaseResource(HttpHeaders httpHeaders,
			ServletContext servletContext, HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request, true);
		// userSession is inherited and gets its own session object, built from the same auth id
		// with the same false flag.
		this.userSession = new KLMUserSession(this.getUserAuthId(), false);
	}


    /**
     * Returns offset and count as an ordered JSON object, both 0 when getRange yields null or
     * empty. A missing Range header makes getRange throw, and that exception propagates to the
     * caller.
     */
    @Override
    protected OrderedJSONObject getGUIPaginatedParameters() throws Exception {
        final String METHOD_NAME =  "getGUIPaginatedParameters()";
        String rangeStr = null;
        Integer offset = 0;
        Integer count = 0;
        int secondRange;
        rangeStr = getRange();
        debug.trace("all", CLASS_NAME, METHOD_NAME, "range=" + rangeStr);
        // Example: header 'items=0-24' gives rangeStr '0-24', endOfStartInt 1, firstRange 0 and
        // secondRange 24, so offset 0 and count 25. A value without '-' makes indexOf return -1
        // and the substring call throw, and non-numeric parts make Integer.valueOf throw
        // NumberFormatException.
        if(rangeStr != null && !rangeStr.isEmpty()){
        	int endOfStartInt = rangeStr.indexOf("-");
        	int secondIntEnd = rangeStr.length();
        	debug.trace("all", CLASS_NAME, METHOD_NAME, "endOfStartInt="+endOfStartInt + ", secondIntEnd="+ secondIntEnd);
        	debug.trace("all", CLASS_NAME, METHOD_NAME, "FirstRange=" + rangeStr.substring(0,endOfStartInt) + ", SecondRange=" + rangeStr.substring(endOfStartInt+1,secondIntEnd));
        	int firstRange = Integer.valueOf(rangeStr.substring(0,endOfStartInt));
        	secondRange = Integer.valueOf(rangeStr.substring(endOfStartInt+1,secondIntEnd));
        	debug.trace("all", CLASS_NAME, METHOD_NAME, "FirstRange=" + firstRange + ", SecondRange=" + secondRange);        	
            // Validation runs on the raw bounds before count is derived, so 'items=0-0' is
            // rejected because its upper bound 0 fails the count check, even though it would give
            // count 1.
            validateGUIPaginatedParameters(firstRange,secondRange);
            offset = firstRange;
            count = secondRange + 1;
        	
        }
        OrderedJSONObject obj = new OrderedJSONObject();
        obj.put("offset", offset);
        obj.put("count", count);
        return obj;
    }

    /**
     * Null values pass. A negative offset, or a count of zero or less, throws a KLMException with
     * a plain-text message.
     */
    @Override
    protected void validateGUIPaginatedParameters(Integer offset, Integer count) throws KLMException {
		  if (offset != null && offset < 0) {
			  String msg = "Value for Range must be a positive number";
			  throw new KLMException (msg);
		  }
		  if (count != null && count <= 0) {
			  String msg = "Upper limit value for Range must be a positive, non-zero number";
			  throw new KLMException (msg);
		  }
    }    
    
    /**
     * Returns the Range header value with its first six characters removed, or throws when the
     * header is absent or empty; callers receive that exception.
     */
    @Override
	protected String getRange() throws Exception {
    	final String METHOD_NAME =  "getRange";
    	debug.entry("server", CLASS_NAME, "getRange");
    	String rangeValue = null;
    	String range = null;
    	try{
    		range = this.httpHeaders.getRequestHeaders().getFirst("Range");
    		debug.trace("server", CLASS_NAME, "getRange", "header range=" + range);
    		if(range == null || range.isEmpty() || range.equals("")){
    			throw new Exception("Range missing");
    		}
    		// strip the "items=" prefix
    		rangeValue = range.substring(6);
    		debug.trace("server", CLASS_NAME, "getRange", "rangevalue=" + rangeValue);
    	}catch (NullPointerException e){	
    		debug.trace("server", CLASS_NAME, "getRange", "Invalid AuthId provided in the header.");
    	} 
    	
    	debug.exit("server", CLASS_NAME, "getRange");
    	return rangeValue;
    }

	
	/**
	 * Maps a device group name to an int. The six default type names, compared case-insensitively,
	 * return the ordinal of the matching base family. Any other name is looked up through
	 * ServiceFactory.getDeviceService() and returns that type's instance id. Null gives -1, and a
	 * name the lookup cannot find throws CTGKM0830E with the name as its argument.
	 */
	protected int devGroupNameToInt(String deviceType) throws KLMException
	{

	    if (deviceType == null) {
	        return -1;
	    }
	    
	    if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
	        return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
	    } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
	        return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
	    } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
	        return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
	    } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
	        return KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
	    } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
	        return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
	    } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName())) {
           return KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal();
       }
	    
	    DeviceService clientDev = ServiceFactory.getDeviceService();
	    KLMDeviceType devType = clientDev.lookupDeviceType(session, deviceType);
	    
	    if (devType == null) {
            throw new KLMException("CTGKM0830E", new Object[] {deviceType});
        }
	            
	    return devType.getInstanceId();
	}

	/**
	 * Accepts only groups in the LTO, DS5K or GENERIC families. The three default names return
	 * their family name. Any other name must resolve through the lookup and have one of those base
	 * families, and it is then returned exactly as given. Null returns null, an unknown name
	 * throws CTGKM0830E, and a name in another family throws CTGKM1146E.
	 */
	protected String validateKeyDeviceGroupName(String deviceType) throws KLMException {
        
        if (deviceType == null) {
            return null;
        }

        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
        } 
        
        KLMDeviceType devType = deviceService.lookupDeviceType(session, deviceType);
        
        if (devType == null) {
            throw new KLMException("CTGKM0830E", new Object[] {deviceType});
        }
        
        int devFamilyType = devType.getBaseDeviceFamily();
        
        if ( devFamilyType != KLMDeviceType.BaseDeviceFamily.LTO.ordinal() &&
             devFamilyType != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() &&
             devFamilyType != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()) {
            throw new KLMException("CTGKM1146E", new Object[] {deviceType});
        } else {
            return deviceType;
        }
    }

    /**
     * Builds the GUI error response. The message text is read by messageId from the
     * com.ibm.tklm.messages bundle for the request locale, with a fixed fallback text when the key
     * is missing. The Result carries code 1 and the id, and its string form is HTML-escaped before
     * it is sent with status 500.
     */
    @Override
    protected Response handleException(Exception e, String methodName, String messageType, String messageId) {

        PropertyResource pr = new PropertyResource(locale,"com.ibm.tklm.messages."); 
        String message = null;
        
        try {
            message = pr.getString(messageId);
        } catch (MissingResourceException mre) {
            message = "Internal Error, Please contact IBM support.";
            debug.trace("console",CLASS_NAME,methodName,"Unable to find resource"+ messageId, mre);
        }
        Result result = new Result(1, "", messageId, message);          
        debug.trace("console",CLASS_NAME,methodName,result.toString());
             
        return Util.errorGUIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, escapeHtmlCharacters(result.toString()), locale);
    }
}
