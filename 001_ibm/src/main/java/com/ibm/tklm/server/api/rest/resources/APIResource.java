/*
 * Serves as a base for REST resources. It captures the injected headers, request and servlet
 * context, and at construction derives the caller's auth id, locale, message bundle and user
 * sessions. Subclasses then call its checks and parsers while handling a request. Authentication
 * uses state shared in the servlet context: the auth id maps to a user id string, and that user id
 * maps to a UserContext whose last-access time is refreshed on each verified call. Parameter
 * helpers read from either a JSONObject body or an HttpServletRequest, trim or keep raw values,
 * and report problems as KLMException message ids. Device-type validators map names, ignoring
 * case, to built-in device types or families, and fall back to a DeviceService lookup for other
 * names.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Authn_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.UserContext;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Each instance holds state derived from one request's headers, so an instance serves that single
 * request.
 */
public class APIResource {
	
	/**
	 * The constructors also assign these from their parameters, so the derived fields below can be
	 * computed during construction.
	 */
	@Context ServletContext servletContext;
	@Context HttpServletRequest servletRequest;
	@Context HttpHeaders httpHeaders;	
	
	/**
	 * Message ids raised through KLMException by the parameter checks below.
	 * EXCPT_INVALID_PARAM_VALUE receives the parameter name plus a reason text or the offending
	 * character, and EXCPT_MISSING_REQUIRED_PARAM receives the parameter name.
	 */
	public static final String EXCPT_INVALID_PARAM_VALUE = "CTGKM0630E";
	
	public static final String EXCPT_MISSING_REQUIRED_PARAM = "CTGKM0631E";
	
	public static final String EXCPT_MISSING_REQUIRED_PROPERTY_PARAM = "CTGKM0632E";
	
	public static final String EXCPT_INVALID_PROPERTY_PARAM = "CTGKM0633E";
	
	public static final String EXCPT_INVALID_UUID = "CTGKM0746E";

	public static final String LABEL_OPERATION_SUCCEEDED = "tklm.commands.operation.succeeded";
	public static final String LABEL_OPERATION_FAILED = "tklm.commands.operation.failed";
	public static final String LABEL_OPERATION_STATUS_UNKNOWN = "tklm.commands.operation.unknownStatus";
	
	/**
	 * Used only by getRolloverDate: the format id is for a value not shaped yyyy-MM-dd, and the
	 * date id is for a shaped value that fails strict parsing.
	 */
	private static final String EXCPT_INVALID_DATE = "CTGKM0836E";
	private static final String EXCPT_INVALID_DATE_FORMAT = "CTGKM0835E";
	
	protected KMSDebug debug = KMSDebug.getDebug();
    /**
     * Canonical name of the runtime subclass, so trace entries name the concrete resource.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    
	/**
	 * Empty until setApiName runs; getApiName treats the empty string as not yet computed.
	 */
	String apiName = "";

	protected PropertyResource resource;
	protected Locale locale;
	protected String userAuthId;
	/**
	 * userSession is built from the resolved user id and session from the raw auth id. Only the
	 * non-GUI constructor sets session and deviceService.
	 */
	protected KLMUserSession userSession;
	KLMUserSession session;
	DeviceService deviceService;
	
	/**
	 * Order matters: the header fields must be assigned before getUserAuthId and getLocale read
	 * them, and userAuthId must be set before getUserId uses it as a servlet context key.
	 */
	protected APIResource(@Context HttpHeaders httpHeaders, 
			@Context ServletContext servletContext, 
			@Context HttpServletRequest request) throws KLMException {
		this.servletContext = servletContext;
		this.httpHeaders = httpHeaders;
		this.servletRequest = request;
		userAuthId = getUserAuthId();
		locale = getLocale();
		resource = new PropertyResource(locale, "com.ibm.tklm.messages.");
		this.userSession = new KLMUserSession(getUserId(), false);
		session = new KLMUserSession(getUserAuthId(),false);
		this.deviceService = ServiceFactory.getDeviceService();
	}
	
	/**
	 * With forGUI true, only locale and the message bundle are set and no auth id or user session
	 * is derived. session and deviceService stay null under this constructor in every case.
	 */
	protected APIResource(@Context HttpHeaders httpHeaders, 
			@Context ServletContext servletContext, 
			@Context HttpServletRequest request, boolean forGUI) {
		this.servletContext = servletContext;
		this.httpHeaders = httpHeaders;
		this.servletRequest = request;
		locale = getLocale();
		resource = new PropertyResource(locale, "com.ibm.tklm.messages.");
		if (!forGUI) {
			userAuthId = getUserAuthId();
			this.userSession = new KLMUserSession(getUserId(), false);	
		}
	}
	
	protected String getUserId() {
		// The auth id is the servlet context attribute key under which a user id string is stored.
		// When there is no auth id or nothing is stored, the container's principal name is used,
		// and null results when neither exists.
		String userId = userAuthId == null ? null : (String)servletContext.getAttribute(userAuthId);
		if(userId == null && servletRequest.getUserPrincipal() != null)
		{
			userId = servletRequest.getUserPrincipal().getName();
		}
		return userId;
	}
	
	protected void verifyUserAuthentication() throws AuthVerificationException {
		// Refreshed first so that getApiName reflects this request's method and URI.
		setApiName();
		KLMException excp = null;
		// A missing or empty auth id is audited as a failed authentication and answered with 400
		// and CTGKM6002E. A failure to record the audit is only printed, so the 400 is still
		// thrown.
		if (userAuthId == null || userAuthId.isEmpty()) {
			Audit audit = APIUtil.getAudit();
			Authn_Event authnEvent = new Authn_Event(this, "REST Serivce Authentication",
					"REST User", false);
			authnEvent.setAuditMsg("REST User attempting to access REST service without authentication Id");
			try {
				audit.record(authnEvent);
			} catch (KLMException e) {
				e.printStackTrace();
			}
			excp = new KLMException("CTGKM6002E");
			OrderedJSONObject error = Util.errorMessage(excp, locale);
			throw new AuthVerificationException(Util.errorResponse(
					HttpServletResponse.SC_BAD_REQUEST, error, locale));
		} 
		else {
			String userId = getUserId();
			if(userId != null)
			{
				// The context keeps a UserContext under the user id; storing it back with a new
				// last-access time records this request as activity. Without one, the caller must
				// instead pass the session principal check.
				UserContext userCtx = (UserContext)servletContext.getAttribute(userId);
				if(userCtx != null)
				{
					userCtx.userLastAccessTime = GregorianCalendar.getInstance().getTime();
					servletContext.setAttribute(userId, userCtx);
					debug.trace("server", CLASS_NAME, "verifyUserAuthentication", "User - " + userId + " accessed " + servletRequest.getRequestURI());
				}
				else
				{
					validateSession(servletRequest);
				}
			}
			else
			{
				validateSession(servletRequest);
			}
		}
	}

    /**
     * Every failure ends in the catch below, so the caller always gets 401 with CTGKM6004E. This
     * includes a null auth id, whose equalsIgnoreCase call throws. The check passes only when a
     * principal is present and its string form equals the auth id, ignoring case.
     */
    protected void validateSession(HttpServletRequest request) throws AuthVerificationException {
        KLMException excp = null;
        try {
            HttpSession httpSession = request.getSession();
            if (httpSession!= null && request.getUserPrincipal() != null) { 
                String reqUser = request.getUserPrincipal().toString();
                String headerUserName = getUserAuthId();
                if (headerUserName.equalsIgnoreCase(reqUser)) {        
                	// Session and Username match, user is authenticated - do nothing and continue
                } else {
                	debug.trace("server", CLASS_NAME, "APIResource", "Authorization Failed");
                	debug.exit("server", CLASS_NAME, "APIResource");
                	excp = new KLMException("CTGKM6004E");
    				OrderedJSONObject error = Util.errorMessage(excp, locale);
    				throw new AuthVerificationException(Util.errorResponse(HttpServletResponse.SC_UNAUTHORIZED, error, locale));
                }
            } else {
            	debug.trace("server", CLASS_NAME, "APIResource", "Authorization Failed");
            	excp = new KLMException("CTGKM6004E");
            	OrderedJSONObject error = Util.errorMessage(excp, locale);
            	throw new AuthVerificationException(Util.errorResponse(HttpServletResponse.SC_UNAUTHORIZED, error, locale));
            }
        } catch (Exception e) {
            excp = new KLMException("CTGKM6004E");
            OrderedJSONObject error = Util.errorMessage(excp, locale);
            throw new AuthVerificationException(Util.errorResponse(HttpServletResponse.SC_UNAUTHORIZED, error, locale));
        }
    }
	
	/**
	 * Built lazily as the HTTP method, a space and the request URI, e.g. "GET /a/b".
	 */
	protected String getApiName() {
		if (apiName.equals("")) {
			setApiName();
		}
		return apiName;
	}
	
	private void setApiName() {
		apiName = servletRequest.getMethod() + " " + servletRequest.getRequestURI();
	}
	
	/**
	 * Reads the first Authorization header and keeps the text after its first 20 characters. When
	 * the header is absent, the NullPointerException is caught and null is returned.
	 */
	protected String getUserAuthId() {  
        final String METHOD_NAME = "getUserAuthId";
        debug.entry("server", CLASS_NAME, "getUserAuthId");
        
        String authId = null;
        String authString = null;
        try {
        	authString = httpHeaders.getRequestHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        	authId = authString.substring(20);
        } catch (NullPointerException e) {
        	debug.trace("server", CLASS_NAME, "getUserAuthId", "Invalid AuthId provided in the header."); 
        }
        
        debug.exit("server", CLASS_NAME, "getUserAuthId");
        return authId;
    }
	
	/**
	 * Only the first Accept-Language entry is considered, and only when it equals one of the
	 * listed locales exactly. For example, de-DE matches Locale.GERMANY, but fr-CA matches none.
	 * Anything unmatched, an empty list or a missing header falls back to Locale.ENGLISH.
	 */
	protected Locale getLocale() {  
        final String METHOD_NAME = "getLocale";
        debug.entry("server", CLASS_NAME, "getLocale");
        
        Locale thisLocale = null;
		try {
			List<Locale> localeList = httpHeaders.getAcceptableLanguages();
			if (localeList.size() > 0) {
				Locale temp = localeList.get(0);
	        	Locale SPANISH = new Locale("es");
	        	Locale SPAIN = new Locale("es", "ES");
	        	
	        	if (temp.equals(Locale.GERMAN) ||
		        		 temp.equals(Locale.GERMANY) ||
		        		 temp.equals(Locale.FRENCH) ||
		        		 temp.equals(Locale.FRANCE) ||
		        		 temp.equals(Locale.ITALIAN) ||
		        		 temp.equals(Locale.ITALY) ||
		        		 temp.equals(Locale.JAPANESE) ||
		        		 temp.equals(Locale.JAPAN) ||
		        		 temp.equals(Locale.KOREAN) ||
		        		 temp.equals(Locale.KOREA) ||
		        		 temp.equals(Locale.TAIWAN) ||
		        		 temp.equals(Locale.CHINA) ||
		        		 temp.equals(Locale.ENGLISH) ||
		        		 temp.equals(SPANISH) ||
		        		 temp.equals(SPAIN) ) {
	        		thisLocale = temp;
	        	}          	
			}
		} catch (NullPointerException e) {
			debug.trace("server", CLASS_NAME, "getLocale", "Invalid language provided in the header.");
		}
		if (thisLocale == null) {
			return Locale.ENGLISH;
		}
                
        debug.exit("server", CLASS_NAME, "getLocale");
        return thisLocale;
    } 
	
	/**
	 * Returns the raw query string (null when the URL has none) whenever the request URI is known.
	 * The literal "?:" is returned only when the URI is null.
	 */
	protected String getURIQueryString() {
		String reqURI = servletRequest.getRequestURI();
		if ( reqURI != null) {
			return servletRequest.getQueryString(); 
		}
		return "?:";
	}
	
	
	/**
	 * Rejects any backslash in the group name with CTGKM0704E; a name without one passes.
	 */
	protected void validateGroupNameSlash(String groupName) throws KLMException
	{
		 if (groupName.indexOf("\\") != -1) 			
	  			{
	  				throw new KLMException("CTGKM0704E");
	  			}
		 	else
		 	{
		 		return;
		 	}
	}
	
	/**
	 * This method validates whether a name/value pair is present or not.<p>
	 *
	 * Almost all the parameters that we receive from the REST based clients are in String format.
     * The method determines whether the String received as part of the name/value pair is empty
     * by trimming the string, in addition leading trailing quotes and/or single quotes are removed.
     * After trimming the resulting string checked for length if the length is 0 it is considered as null.
	 *
	 * @param value String
	 * @return boolean true if empty or null otherwise false
	 */
	protected boolean isEmptyOrNull( String value )
	{
		boolean result = false;
		
		if( value == null )			
		{						
			result = true;
			
		}			
		else
		{			
			final String trimmedValue = value.trim();
			
			final int trimmedLength = trimmedValue.length();
			
			if ( trimmedLength == 0 )			
			{									
				result = true;
			}			
			else if ( trimmedLength >= 2 )
			{
				final char firstCh = trimmedValue.charAt( 0 );
				
				// Only a matching pair of quotes counts. "' '" (quote, space, quote) trims to
				// empty inside and is blank. "'a'" is not blank, and neither is a quote followed
				// by a different quote. A lone quote is shorter than 2 and is not blank.
				if ( ( (firstCh == '\"') || (firstCh == '\'') ) && ( trimmedValue.charAt(trimmedLength-1) == firstCh ) )
				{
					result = ( trimmedValue.substring( 1, trimmedLength-1 ).trim().length() == 0 );
				}
			}
		}		
	
		return result;
	}
		
	

	/**
	 * Reads a JSON body value (cast to String) or a request parameter and trims it. An absent name
	 * gives null, and any other request type gives the empty string.
	 */
	protected String getParameterString(Object requestObject, String paramName) {
		String result = "";

		if (requestObject instanceof JSONObject)
			result = (String) ((JSONObject) requestObject).get(paramName);

		else if (requestObject instanceof HttpServletRequest)
			result = ((HttpServletRequest) requestObject).getParameter(paramName);
		
		if( result != null )
			result = result.trim();
		
		return result;
	}
	
	/**
	 * Returns the value exactly as received, with no trimming and no blank check.
	 */
	protected String getOrigParameterString(Object requestObject, String paramName) {
		return getParameterValue(requestObject, paramName); 		
	}
	
	/**
	 * A missing parameter (null) passes and a present but blank value fails with CTGKM0550E.
	 * Otherwise the untrimmed value is returned, so " x " stays " x ".
	 */
	protected String getOrigParameterStringNonBlank(Object requestObject, String paramName) throws KLMException
	{
		final String result = getParameterValue(requestObject, paramName);
		
		this.checkBlankInput( result, paramName );
	
		return result;		
	}			

	/**
	 * Same as getOrigParameterStringNonBlank, but the returned value is trimmed; null still
	 * passes.
	 */
	protected String getParameterStringNonBlank(Object requestObject, String paramName) throws KLMException {
		
		String result = getParameterValue(requestObject, paramName);
	
		if ( result != null )
			result = result.trim();
		
		this.checkBlankInput( result, paramName );
	
		return result;
	}
	
	/**
	 * Absence fails with CTGKM0631E naming the parameter, and a blank value fails with CTGKM0550E.
	 * For example, three spaces trim to "" and are rejected as blank.
	 */
	protected String getParameterStringRequiredNonBlank(Object requestObject, String paramName) throws KLMException {
		String result = getParameterValue(requestObject, paramName);
		if (result == null) {
			final Object[] propArray = new Object[] {paramName};							
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM, propArray);
		}			
		result = result.trim();
		
		this.checkBlankInput( result, paramName );
	
		return result;
	}	
	
	
	/**
	 * Required like getParameterStringRequiredNonBlank, but the value is returned untrimmed once
	 * it passes.
	 */
	protected String getOrigParameterStringRequiredNonBlank(Object requestObject, String paramName) throws KLMException {
		String result = getParameterValue(requestObject, paramName);
		if (result == null) {
			final Object[] propArray = new Object[] {paramName};							
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM, propArray);
		}			
		
		this.checkBlankInput( result, paramName );
	
		return result;
	}	
	
	
    /**
     * Parses a comma-separated list of name-value pairs. Each pair splits on single whitespace
     * characters, and only the first two tokens are kept. "a 1, b 2" yields a=1 and b=2. A pair
     * without whitespace, such as "c", is dropped. "d  4" with two spaces splits into d, "" and 4,
     * so d maps to the empty string. An absent parameter yields empty Properties.
     */
    protected Properties getParameterProperties(Object requestObject, String paramName) {
    	final String METHOD_NAME = "getParameterProperties";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        String propertiesString = null;
    	if (requestObject instanceof HttpServletRequest)  {
    		propertiesString = ((HttpServletRequest) requestObject).getParameter(paramName);
    	} else if (requestObject instanceof JSONObject) {
    		propertiesString = (String) ((JSONObject) requestObject).get(paramName);
    	}
    	Properties properties = new Properties();
    	if (propertiesString != null) {
    		String propsStr = propertiesString.trim();
    		final String[] pairs = propsStr.split(",");
    		for (String pair : pairs) {
    			pair = pair.trim();
    			String[] props = pair.split("\\s");
    			if (props.length > 1) {
    				properties.put(props[0], props[1]);
    			}
    		}
    	}
    	debug.exit("server",CLASS_NAME,METHOD_NAME);
    	return properties;
    }
	
	/**
	 * Raw lookup shared by the other getters. It returns null when the name is absent and the
	 * empty string for a request object that is neither JSON nor a servlet request.
	 */
	protected String getParameterValue(Object requestObject, String paramName) {
		String result = "";

		if (requestObject instanceof JSONObject)
			result = (String) ((JSONObject) requestObject).get(paramName);

		else if (requestObject instanceof HttpServletRequest)
			result = ((HttpServletRequest) requestObject).getParameter(paramName);

		return result; 
	}
	
	protected void checkBlankInput( final String paramValue, final String paramName ) throws KLMException
	{
		// Null is allowed so that optional parameters pass. Only a present value that
		// isEmptyOrNull calls blank raises CTGKM0550E with the parameter name.
		if( paramValue != null && isEmptyOrNull( paramValue ) )
		{							
			final Object[] propArray = new Object[] {paramName};									
			throw new KLMException("CTGKM0550E", propArray);
		}			
	}
	
	/**
	 * Built-in names matched ignoring case return their canonical spelling, with "SSL SERVER" as
	 * an extra spelling of SSL; TS3592 and DS8K return their family names instead. Other names go
	 * through the device service. Unknown names raise CTGKM0830E. Names outside the TS3592, DS8K,
	 * GENERIC and MANY_DEVICES_TO_MANY_KEYS families raise CTGKM1147E. Accepted names are returned
	 * as spelled.
	 */
	protected String validateCertDeviceName(String deviceType) throws KLMException {
		if (deviceType == null) {
			return null;
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()) ||
				   deviceType.equalsIgnoreCase("SSL SERVER") ){
			return KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()) ){
			return KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SYSLOG.getDeviceTypeName())){
			return KLMDeviceType.DefaultDeviceType.SYSLOG.getDeviceTypeName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())){
			return KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName();
		}  else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
			return KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())){
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())){
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		} else if ((deviceType.equalsIgnoreCase("DS8K") || deviceType.equalsIgnoreCase("DS8000")) &&
				KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) {
			return KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())){
			return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName())){
			return KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName();
		} else {
			DeviceService clientDev = ServiceFactory.getDeviceService();
			KLMDeviceType devType = clientDev.lookupDeviceType(userSession, deviceType);
			if (devType == null) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceType});
			}
			int devFamilyType = devType.getBaseDeviceFamily();
			if (devFamilyType == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() ||
					devFamilyType == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() ||
					devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() ||
					devFamilyType == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
				return deviceType;
			} else {
				throw new KLMException("CTGKM1147E", new Object[] {deviceType});
			}
		}
	}
	
	/**
	 * When the bundle lacks the id, falls back to the id plus the tokens, e.g. "CTGKM0630E [count,
	 * Value must be <= 3000]".
	 */
	protected String getMessage( final String messageId, final Object[] tokens ){
	    try{
	    	return resource.getFormattedString(messageId, tokens);
	    }
		catch( MissingResourceException e )
		{
			return messageId + ( (tokens == null || tokens.length == 0 ) ? "" : " " + Arrays.toString(tokens) );
		      
		}
	}
	
	/**
	 * Uses the full date and full time styles for the default locale, not the request locale. A
	 * null date gives the four-letter string "null", not a null reference.
	 */
	protected String getDateTimeValue(Date date)
	{
		String resultStr ="null";
		if (date == null){
			return resultStr;
		}
		 	DateFormat dtf = com.ibm.icu.text.DateFormat.getDateTimeInstance(com.ibm.icu.text.DateFormat.FULL,
                    com.ibm.icu.text.DateFormat.FULL);
		 	resultStr = dtf.format(date);
		 	return resultStr;
	}
	
	/**
	 * Like getDateTimeValue, but with the short date style; the time part still uses the full
	 * style.
	 */
	protected String getDateValue(Date date)
	{
		String resultStr ="null";
		if (date == null){
			return resultStr;
		}
		com.ibm.icu.text.DateFormat df = com.ibm.icu.text.DateFormat.getDateTimeInstance(com.ibm.icu.text.DateFormat.SHORT ,
                com.ibm.icu.text.DateFormat.FULL);
		resultStr = df.format(date);
		return resultStr;
	}
	
	/**
	 * Collects every supplied name from the request parameters or the JSON keys. It fails on the
	 * first name not in validParamNames with CTGKM0630E carrying that name. Values are not
	 * checked, and any other request type supplies no names and passes.
	 */
	protected void validateRequestParameterNames(Object requestObject, ArrayList<String> validParamNames)
	throws KLMException{

		ArrayList<String> paramNames = new ArrayList<String>();
		
		if (requestObject instanceof HttpServletRequest){
			Enumeration<String> prmNames = ((HttpServletRequest)requestObject).getParameterNames();
		
			while (prmNames.hasMoreElements()) {
				paramNames.add(prmNames.nextElement());
			}
		}else if(requestObject instanceof JSONObject){
			Set set = ((JSONObject)requestObject).keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()){
				paramNames.add((String)iter.next());
				}
		}

		Iterator<String> paramNamesIter = paramNames.iterator();
	
		while (paramNamesIter.hasNext()) {
			String thisParamName = paramNamesIter.next();
			if (!validParamNames.contains(thisParamName)) {
				// invalid name/arg 
				String msg = "Invalid name ";
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {thisParamName, msg});
			}
		}	
	}	
	
	/**
	 * Runs two passes. First, every supplied property name must be a key of validAttributeNames,
	 * else CTGKM0633E lists the valid keys. Second, every key mapped to true needs a non-blank
	 * value, else CTGKM0632E. With props null, the first pass is skipped and any required key
	 * fails.
	 */
	protected void validatePropertyNames(Properties props, Map<String,Boolean> validAttributeNames, String propAttrName)
	throws KLMException
	{
		// Check if there are any attributes specified that are not valid	
		
		if( props != null )
		{
			for( Object propName : props.keySet()  )
			{				
				if( ! validAttributeNames.containsKey(propName) )
				{										
					throw new KLMException(EXCPT_INVALID_PROPERTY_PARAM, 
										   new Object[] {propAttrName, propName, validAttributeNames.keySet() } );
				}
				
			}	
		}

		// Check if any required attributes are missing an associated value
			

		for( String validName : validAttributeNames.keySet() )
		{
			if( validAttributeNames.get(validName).booleanValue() )
			{
				final String propValue = ( props == null ) ? null : props.getProperty(validName);
				
				if( Utils.isEmptyOrNull(propValue) )
				{					
					throw new KLMException(EXCPT_MISSING_REQUIRED_PROPERTY_PARAM, new Object[] {propAttrName, validName} );
				}				
			}
		}		
	}
	
	/**
	 * Required integer: missing gives CTGKM0631E, blank gives CTGKM0550E and non-numeric gives
	 * CTGKM0630E. The value is trimmed first, so " 42 " parses to 42.
	 */
	protected int getParameterIntRequired( final Object requestObject, final String paramName ) 
	throws KLMException
	{
		final String intStrValue = getParameterStringRequiredNonBlank(requestObject, paramName);
		
		try{
			return Integer.parseInt(intStrValue);			
		}
		catch(NumberFormatException e)
		{
			final String msg = "Value must be a number";
			throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {paramName, msg});
		}		
		
	}

	/**
	 * Optional integer, null when absent. A present value is trimmed and must parse, so "", "4.5"
	 * or a value beyond the int range raises CTGKM0630E.
	 */
	protected Integer getParameterInt( final Object requestObject, final String paramName ) 
	throws KLMException
	{
		final String intStrValue = getParameterString(requestObject, paramName);	
		
		if( intStrValue != null )
		{		
			try
			{				
				final int intValue = Integer.parseInt(intStrValue);
				
				return new Integer(intValue);			
			}
			catch(NumberFormatException e)
			{
				final String msg = "Value must be a number";
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {paramName, msg});
			}	
		}
		
		return null;		
	}	

	/**
	 * Adds a greater-than-zero check to getParameterInt: 0 or -3 fail, while an absent value still
	 * returns null.
	 */
	protected Integer getParameterIntPositiveNonZero( final Object requestObject, final String paramName ) 
	throws KLMException
	{								
		Integer intVal = getParameterInt(requestObject, paramName);
		
		if( intVal != null )
		{
			if( intVal.intValue() <= 0 )
			{
				final String msg = "Value must be a positive, non-zero number";
				throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {paramName, msg});

			}
		}
		
		return intVal;
	}	
	
	/**
	 * Offset and count must be given together or not at all, and count may be at most 3000. Offset
	 * 0 with count 3000 passes, count 3001 fails, and offset is not range-checked here.
	 */
	protected void validatePaginationParameters( final Integer offset, final Integer count )
	throws KLMException
	{	
		if( offset == null && count != null )
		{
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM, new Object[] {"offset"});
		}
		else if( offset != null && count == null )
		{
			throw new KLMException(EXCPT_MISSING_REQUIRED_PARAM, new Object[] {"count"});	
		}
		else if( count != null && count > 3000 )
		{
			final String msg = "Value must be <= 3000";		
			throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {"count", msg});							
		}		
	}		
	
	/**
	 * Decides on the first character only, ignoring case. "yes" and "Y" give true, and "no" or an
	 * absent parameter give false. "true" fails because 't' is neither.
	 */
	protected boolean getBooleanCharParameter( final Object requestObject, 
		    final String name ) 
	throws KLMException
	{
		boolean value = false;
		final char ch = getParameterChar(requestObject, name);
	    switch( Character.toLowerCase(ch) ) 
	    {
	    case 'y':	    	
	    	value = true;
	    	break;
	    case 'n':
	    // 0 is the NUL character that getParameterChar returns when the parameter is absent.
	    case 0:	    
	    	value = false;
	    	break;
	    default:
			throw new KLMException(EXCPT_INVALID_PARAM_VALUE, new Object[] {name, ch});
	    }
	    
	    return value;
	  }

	/**
	 * Returns the first character of the raw value. It returns NUL when the name is absent or the
	 * request object is of another type.
	 */
	protected char getParameterChar( Object requestObject, String name )
			    throws KLMException {
			    
			      if (requestObject instanceof JSONObject) {
			        final String temp = (String) ((JSONObject) requestObject).get(name);
			        
			        if( temp != null )
			        {
				        final Character ch = temp.charAt(0);			        
				        return (ch == null) ? '\0' : ch;
			        }
			      }
			      else if (requestObject instanceof HttpServletRequest) {
			        final String temp = ((HttpServletRequest) requestObject).getParameter(name);
			        
			        if( temp != null )
			        {
				        final Character ch = temp.charAt(0);			        
				        return (ch == null) ? '\0' : ch;
			        }			        
			      }
			      
			      return '\0';
			  }
   
    
	/**
	 * Maps built-in device type names to family names without any service lookup. Every other
	 * name, custom types included, raises CTGKM1135E, and null passes through as null.
	 */
	protected String validateFamilyDeviceGroupName(String deviceTypeName) throws KLMException {
		if (deviceTypeName == null) {
			return null;
		}
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		} else if ((deviceTypeName.equalsIgnoreCase("DS8K") || deviceTypeName.equalsIgnoreCase("DS8000")) &&
				   KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000") ) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.getFamilyName();
		} else {
			throw new KLMException("CTGKM1135E", new Object[] {deviceTypeName});
		}
	}

	/**
	 * Returns the family ordinal for built-in names. "DS8K" is an alias only when the DS8K type is
	 * named DS8000. Other names are looked up and their stored base family is returned as is. An
	 * unknown name raises CTGKM1135E.
	 */
	protected int getBaseFamily(String deviceTypeName) throws KLMException {
		if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
		} else if (deviceTypeName.equalsIgnoreCase("DS8K") &&
				   KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000") ) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
		} else {
			DeviceService clientDev = ServiceFactory.getDeviceService();
			KLMDeviceType devType = clientDev.lookupDeviceType(userSession, deviceTypeName);
			if (devType == null) {
				throw new KLMException("CTGKM1135E", new Object[] {deviceTypeName});
			}
			return devType.getBaseDeviceFamily();
		}
	}
	
	/**
	 * Like validateFamilyDeviceGroupName, but accepts a name that is not built in when the device
	 * service knows it and its base family is not 0. The name is then returned as given.
	 */
	protected String validateDeviceGroupName(String deviceTypeName) throws KLMException {
		if (deviceTypeName == null) {
			return null;
		}
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		} else if ((deviceTypeName.equalsIgnoreCase("DS8K") || deviceTypeName.equalsIgnoreCase("DS8000")) &&
				   KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000") ) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.getFamilyName();
		} else {
			// not a built-in device type: look it up through the device service
			DeviceService clientDev = ServiceFactory.getDeviceService();
			KLMDeviceType devType = clientDev.lookupDeviceType(userSession, deviceTypeName);
			if (devType == null) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceTypeName});
			}
			int devFamilyType = devType.getBaseDeviceFamily();
			// A family value of 0 is rejected with the same message as an unknown type.
			if (devFamilyType == 0) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceTypeName});
			}
			return deviceTypeName;
		}
	}

	/**
	 * True when the list holds the code, compared with equals.
	 */
	protected boolean checkValidationErrorCodes(String errorCode, ArrayList validationErrorCodeList) {
		boolean exists = false;
		if (validationErrorCodeList.contains(errorCode)) {
			exists = true;
		}
		return exists;
	}

	/**
	 * The shape check is only dashes at index 4 and 7. The parts are rejoined as yyyyMMdd and
	 * parsed strictly. A shaped value with month 13 fails with CTGKM0836E, and any other dash
	 * layout fails with CTGKM0835E.
	 */
	protected Date getRolloverDate(String effectiveDate) throws KLMException {
		 if (effectiveDate.indexOf("-") == 4 && effectiveDate.lastIndexOf("-") == 7) {
		
			 String year = effectiveDate.substring(0, 4);
			 String month = effectiveDate.substring(5, 7);
			 String day = effectiveDate.substring(8);
			 
			 String date =  year + month + day;

			 SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			 formatter.setLenient(false);
			 Date rolloverDate = null;
		
				try {
					rolloverDate = formatter.parse(date);
				} catch (ParseException e) {
					throw new KLMException(EXCPT_INVALID_DATE, new Object[] {effectiveDate});
				}
		 
			 return rolloverDate;	
		} 
		 else {
		 	throw new KLMException(EXCPT_INVALID_DATE_FORMAT, new Object[]{"yyyy-MM-dd", effectiveDate});
		}
	} 	
	
	/**
	 * Turns the GUI Range header into an offset and a count, where count is the upper bound plus
	 * one. "items=0-24" gives offset 0, count 25, and "items=10-19" gives offset 10, count 20.
	 * "items=" leaves both at 0. A missing header surfaces as getRange's exception, and a bound
	 * without a dash or not numeric throws from the parsing calls.
	 */
	protected OrderedJSONObject getGUIPaginatedParameters() throws Exception {
		Integer offset = 0;
		Integer count = 0;
		
		String range = getRange();
		if (range != null && !range.isEmpty()) {
			int endOfStartInt = range.indexOf("-");
			int secondIntEnd = range.length();
			int firstRange = Integer.valueOf(range.substring(0, endOfStartInt));
			int secondRange =  Integer.valueOf(range.substring(endOfStartInt + 1, secondIntEnd));

			validateGUIPaginatedParameters(firstRange, secondRange);
			offset = firstRange;
			count = secondRange + 1;
		}
		
		OrderedJSONObject obj = new OrderedJSONObject();
		obj.put("offset", offset);
		obj.put("count", count);
		return obj;
	}
	
	/**
	 * Checks the raw bounds before count is derived. A negative start or an upper bound of 0 or
	 * less fails, so "items=0-0" is rejected. These exceptions carry literal English text, not
	 * message ids.
	 */
	protected void validateGUIPaginatedParameters( final Integer offset, final Integer count )
	throws KLMException {	
		if( offset != null && offset < 0 )
		{
			final String msg = "Value for Range must be a positive number";
			throw new KLMException(msg);
		}
		else if( count != null && count <= 0 )
		{
			final String msg = "Upper limit value for Range must be a positive, non-zero number";
			throw new KLMException(msg);	
		}		
	}
	
	/**
	 * Returns the Range header text after its first six characters, the length of "items=". Those
	 * characters are dropped whatever they are. An absent or empty header throws a plain
	 * Exception, and a null header source is caught and yields null.
	 */
	protected String getRange() throws Exception {  
        final String METHOD_NAME = "getUserAuthId";
        debug.entry("server", CLASS_NAME, "getUserAuthId");
        
        String rangeValue = null;
        String range = null;
        try {
        	range = httpHeaders.getRequestHeaders().getFirst("Range");
        	if (range != null && !range.isEmpty() && !range.equals("")) {
        		rangeValue = range.substring("items=".length());
        	} else {
        		throw new Exception("Range missing");
        	}
        } catch (NullPointerException e) {
        	debug.trace("server", CLASS_NAME, "getUserAuthId", "Invalid AuthId provided in the header."); 
        }
        
        debug.exit("server", CLASS_NAME, "getUserAuthId");
        return rangeValue;
    }

	/**
	 * Returns a family ordinal for built-in names. For other names it returns the looked-up type's
	 * instance id, found through the session built from the raw auth id. Null gives -1, and an
	 * unknown name gives CTGKM0830E.
	 */
	private int devGroupNameToInt(String deviceType) throws KLMException {
		if (deviceType == null) {
			return -1;
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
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
		} else {
			DeviceService clientDev = ServiceFactory.getDeviceService();
			KLMDeviceType devType = clientDev.lookupDeviceType(session, deviceType);
			if (devType == null) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceType});
			}
			return devType.getInstanceId();
		}
	}
	
	/**
	 * Accepts the LTO, DS5K and GENERIC built-ins by family name, or a looked-up type in one of
	 * those families, returned as given. Other families raise CTGKM1146E. It relies on
	 * deviceService and session, which only the non-GUI constructor sets.
	 */
	private String validateKeyDeviceGroupName(String deviceType) throws KLMException {
		if (deviceType == null) {
			return null;
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		} else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		}  else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())){
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		} else {
			KLMDeviceType devType = deviceService.lookupDeviceType(session, deviceType);
			if (devType == null) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceType});
			}
			int devFamilyType = devType.getBaseDeviceFamily();
			if (devFamilyType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() ||
					devFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() ||
					devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()) {
				return deviceType;
			} else {
				throw new KLMException("CTGKM1146E", new Object[] {deviceType});
			}
		}
	}
	
	/**
	 * Traces the exception, then answers 500 with a Result built from the localized text of
	 * messageId alone. The exception's own message does not reach the response.
	 */
	protected Response handleException(Exception e, String methodName, String messageType, String messageId){
		debug.trace("console", CLASS_NAME, methodName, e);
		PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
		String message = pr.getString(messageId);
		String localizedMessage = "";
		
		if (e instanceof KLMException ) {
			localizedMessage = ((KLMException)e).getMessage(locale);
		} else {
			localizedMessage = e.getMessage();
		}
		Result result = new Result(1, "", messageId, message);
		
		return Util.errorGUIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, result.toString(), locale);
	}
	
	/**
	 * Method escapeHtmlCharacters.
	 * @param value
	 * @return String
	 */
	protected static String escapeHtmlCharacters(String value)
	{
		String escapedCharacter = "";
		char tmpChar = ' ';

		if (value == null) {
			return null;
		}

		// Escapes five characters, the space included, and copies every other character unchanged.
		// For example, "a <b>" becomes "a&nbsp;&lt;b&gt;".
		for (int i = 0; i < value.length(); i++) {
			tmpChar = value.charAt(i);

			switch (tmpChar) {
			case ' ': // space
				escapedCharacter += "&nbsp;";
				break;
			case '"': // double quote
				escapedCharacter += "&quot;";
				break;
			case '&': // ampersand
				escapedCharacter += "&amp;";
				break;
			case '<': // less than
				escapedCharacter += "&lt;";
				break;
			case '>': // greater
				escapedCharacter += "&gt;";
				break;
			default:
				escapedCharacter += tmpChar;
			} // switch

		}// for

		return escapedCharacter;

	}// escapeHtmlCharacters

	/**
	 * validate string for special SQL characters
	 * 
	 * @param input
	 * @return boolean
	 */
	protected boolean validateInputForSQLInjection(String input) {
		String methodName = "validateInputForSQLInjection(str)";
		debug.entry("server", CLASS_NAME, methodName);

		boolean isValidated = false;

		debug.trace("server", CLASS_NAME, methodName, "str = " + input);

		// Returns true when =, ', " or -- appears, so true flags suspect input rather than passing
		// input. "a=b" gives true, while "ab" and null give false.
		if (input != null) {
			isValidated = input.contains("=") || input.contains("'")
					|| input.contains("\"") || input.contains("--");
		}// if

		debug.exit("server", CLASS_NAME, methodName);
		return isValidated;
	}// validateInputForSQLInjection
}
