/*
 * Exposes REST endpoints that resolve naming conflicts: four POST handlers (certificate alias
 * change, key alias renewal, UUID renewal, device name change) and a GET handler that returns the
 * history of such changes. Every handler runs the same sequence: authenticate, reject request keys
 * outside that endpoint's static whitelist, read the required non-blank strings, run any extra
 * format checks, then delegate to the conflict resolution service with the caller's userSession.
 * Authentication failures return the exception's own response, input failures return 400, and
 * service failures return 500. On success, a POST handler returns a JSON object holding a zero
 * code and a localized status message.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ConflictResolutionService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/ckms/conflictResolution")
public class ConflictResolutionResource extends APIResource {

	/**
	 * Holds the runtime class's canonical name, so a subclass would log under its own name; it is
	 * the class tag in every debug call below.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	
	/**
	 * Message keys: the E-suffixed ones become KLMException codes that turn into 400 bodies, while
	 * the I-suffixed ones are formatted into the success status text.
	 */
	private static final String INVLAID_SERIALNO						=	"CTGKM0222E";
	
	private static final String CHANGE_CERT_ALIAS						=   "CTGKM2930I";
	private static final String RENEW_KEY_ALIAS							=   "CTGKM2931I";
	private static final String RENEW_UUID								=   "CTGKM2932I";
	private static final String CHANGE_NAME								=   "CTGKM2933I";
	
	private static final String TYPE_NOT_SUPPORTED						=	"CTGKM2934E";

	/**
	 * These are the JSON keys of every POST success body, for example
	 * {"code":0,"status":"<formatted message>"}.
	 */
	private static String CODE = "code";
	private static String STATUS = "status";
	
	OrderedJSONObject error;
	
	/**
	 * Fetched from the factory when each resource instance is created, before the constructor body
	 * runs, and shared by all handlers of that instance.
	 */
	ConflictResolutionService conflictResolutionService = ServiceFactory.getConflictResolutionService();
	/**
	 * Each whitelist is filled once by the static block after it, at class load, and lists exactly
	 * the body keys its endpoint accepts; any other key makes validateRequestParameterNames throw,
	 * which yields a 400.
	 */
	private static final ArrayList<String> changeCertificateAliasValidParamNames = new ArrayList<String>();
	static
	{
		changeCertificateAliasValidParamNames.add("oldAlias");
		changeCertificateAliasValidParamNames.add("newAlias");
	}
	private static final ArrayList<String> renewKeyAliasValidParamNames = new ArrayList<String>();
	static
	{
		renewKeyAliasValidParamNames.add("oldAlias");
		renewKeyAliasValidParamNames.add("newAliasPrefix");
	}
	private static final ArrayList<String> renewUUIDValidParamNames = new ArrayList<String>();
	static
	{
		renewUUIDValidParamNames.add("type");
		renewUUIDValidParamNames.add("oldUUID");
	}
	private static final ArrayList<String> changeNameValidParamNames = new ArrayList<String>();
	static
	{
		changeNameValidParamNames.add("type");
		changeNameValidParamNames.add("oldName");
		changeNameValidParamNames.add("newName");
	}

	/**
	 * All three injected request contexts go to the superclass; this class adds no setup of its
	 * own.
	 */
	public ConflictResolutionResource (
			@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest request)
	throws KLMException
	{
		super(httpHeaders, servletContext, request);

	}
	
	@POST
	@Path("changeCertificateAlias")
	@Produces(MediaType.APPLICATION_JSON)
	public Response changeCertificateAlias(OrderedJSONObject reqBody)
	{
		final String METHOD_NAME = "changeCertificateAlias";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject result = new OrderedJSONObject();
		
		//Verify authentication
		try {
			// Authentication runs before the body is read, so an unauthenticated caller learns
			// nothing about parameter validity.
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}
		
		String oldAlias;
		String newAlias;
		// The whitelist check comes before the required reads, so a body with an unknown key is
		// rejected even if both aliases are present; any KLMException in this block maps to 400.
		try {
			//Validate that there are no invalid parameters names
			validateRequestParameterNames(reqBody, changeCertificateAliasValidParamNames);
			
			oldAlias = getParameterStringRequiredNonBlank(reqBody, "oldAlias");
			newAlias = getParameterStringRequiredNonBlank(reqBody, "newAlias");
		}
		catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);//400
		}
		
		//change alias
		try {
			
			// Every KLMException from the service becomes a 500 whatever its cause, and the
			// exception is traced with its stack.
			conflictResolutionService.changeCertificateAlias(userSession, oldAlias, newAlias);
			
		}
		catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage(), e);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		// The success code is the constant 0; the status text is the localized message for the
		// key, formatted with no arguments.
		result.put(CODE, 0);
		result.put(STATUS, resource.getFormattedString(CHANGE_CERT_ALIAS, null));

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result, locale);	
	}
	@POST
	@Path("renewKeyAlias")
	@Produces(MediaType.APPLICATION_JSON)
	public Response renewKeyAlias(OrderedJSONObject reqBody)
	{
		final String METHOD_NAME = "renewKeyAlias";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject result = new OrderedJSONObject();
		
		//Verify authentication
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}
		
		String oldAlias;
		String newAliasPrefix;
		try {
			//Validate that there are no invalid parameters names
			validateRequestParameterNames(reqBody, renewKeyAliasValidParamNames);
			
			oldAlias = getParameterStringRequiredNonBlank(reqBody, "oldAlias");
			newAliasPrefix = getParameterStringRequiredNonBlank(reqBody, "newAliasPrefix");
		}
		catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);//400
		}
		
		//renewKeyAlias
		try {
			
			// Only a prefix is sent, not a full alias; building the new alias is left to the
			// service.
			conflictResolutionService.renewKeyAlias(userSession, oldAlias, newAliasPrefix);
			
		}
		catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage(), e);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		result.put(CODE, 0);
		result.put(STATUS, resource.getFormattedString(RENEW_KEY_ALIAS, null));

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result, locale);	
	}
	
	@POST
	@Path("renewUUID")
	@Produces(MediaType.APPLICATION_JSON)
	public Response renewUUID(OrderedJSONObject reqBody)
	{
		final String METHOD_NAME = "renewUUID";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject result = new OrderedJSONObject();

		//Verify authentication
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}
		
		String type;
		String oldUUID;
		try {
			//Validate that there are no invalid parameters names
			validateRequestParameterNames(reqBody, renewUUIDValidParamNames);
			
			type = getParameterStringRequiredNonBlank(reqBody, "type");
			oldUUID = getParameterStringRequiredNonBlank(reqBody, "oldUUID");
			
			// The type check runs after both required reads, so a missing oldUUID is reported
			// before an unsupported type.
			if(!validateRenewUUIDTypes(type)) {
				throw new KLMException(TYPE_NOT_SUPPORTED, new Object[] {type});
			}
		}
		catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);//400
		}
		
		//renewUUID
		try {
			
			// The type goes to the service in the caller's casing, for example "Key" as sent,
			// since validation ignores case.
			conflictResolutionService.renewUUID(userSession, type, oldUUID);
			
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage(), e);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		result.put(CODE, 0);
		result.put(STATUS, resource.getFormattedString(RENEW_UUID, null));


		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result, locale);	
	}

	/**
	 * Returns true only for "key" or "certificate" in any letter case, so "CERTIFICATE" passes and
	 * "cert" fails.
	 */
	private boolean validateRenewUUIDTypes(String type) {

		if (type.equalsIgnoreCase("key")){
			return true;
		} else if (type.equalsIgnoreCase("certificate")){
			return true;
		}
		return false;
	}
	
	@POST
	@Path("changeName")
	@Produces(MediaType.APPLICATION_JSON)
	public Response changeName(OrderedJSONObject reqBody)
	{
		final String METHOD_NAME = "changeName";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject result = new OrderedJSONObject();
		//Verify authentication
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}
		
		String type;
		String oldName;
		String newName;
		try {
			//Validate that there are no invalid parameters names
			validateRequestParameterNames(reqBody, changeNameValidParamNames);
			
			type = getParameterStringRequiredNonBlank(reqBody, "type");
			oldName = getParameterStringRequiredNonBlank(reqBody, "oldName");
			newName = getParameterStringRequiredNonBlank(reqBody, "newName");
			
			// The checks run in the order type, then oldName, then newName, and the first failure
			// is the one reported, carrying the offending value as its message argument.
			if(!validateChangeNameTypes(type)) {
				throw new KLMException(TYPE_NOT_SUPPORTED, new Object[] {type});
			}
			if (!validateSerialNumber(oldName)) {
				throw new KLMException(INVLAID_SERIALNO, new Object[] {oldName});
			}
			if (!validateSerialNumber(newName)) {
				throw new KLMException(INVLAID_SERIALNO, new Object[] {newName});
			}
		}
		catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);//400
		}
		
		//changeName
		try {
			
			// The name change happens only after the type and both names pass validation, so the
			// service never sees an unvalidated value from this endpoint.
			conflictResolutionService.changeName(userSession, type, oldName, newName);
			
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage(), e);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		result.put(CODE, 0);
		result.put(STATUS, resource.getFormattedString(CHANGE_NAME, null));


		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result, locale);	
	}

	/**
	 * Only "device", in any letter case, is accepted for name changes.
	 */
	private boolean validateChangeNameTypes(String type) {

		if (type.equalsIgnoreCase("device")){
			return true;
		} 
		return false;
	}

	/**
	 * Returns true when the length is between 1 and 48 and every character is a letter, digit,
	 * whitespace, '.', ';', '_' or '-'. For example, "AB-12 x" (7 chars) passes, while "AB/12"
	 * fails at '/'. Character.isLetter also accepts non-ASCII letters, and length counts UTF-16
	 * units.
	 */
	private boolean validateSerialNumber(String serialNum) {
		final String METHOD_NAME = "validateSerialNumber";
		
		// Only the 1 to 48 range is enforced here, whatever the trace text says; an empty string
		// fails at this point.
		if (serialNum.length() < 1 || serialNum.length() > 48) {
			debug.trace("klmapi", CLASS_NAME, "validateSerialNumber", "is 12 char long(non-DS5K) or 1,48 char long(DS5K):[" + serialNum + "]");
			return false;
		} else {
			debug.trace("server", CLASS_NAME, "validateSerialNumber", "serial number is " + serialNum.length() + " chars long");

			// Allowed: letters, digits, whitespace and . ; _ -
			for (int i = 0; i < serialNum.length(); i++) {
				char c = serialNum.charAt(i);
				if (!Character.isLetter(c) && !Character.isDigit(c) && !Character.isWhitespace(c) && c != '.' && c != ';' && c != '_' && c != '-') {
					debug.trace("server", CLASS_NAME, "validateSerialNumber", "serial number has invalid char:" + new Character(c).toString());
					return false;
				}
			}
		}	 
		return true;
	}

	@GET
	@Path("getChangeHistory")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getChangeHistory()
	{
		final String METHOD_NAME = "getChangeHistory";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		// Starts empty, so a user with no recorded changes gets an empty array with a success
		// response.
		JSONArray arrObj = new JSONArray();
		
		//Verify authentication
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}

		try {

			// The service's list order is kept in the output array.
			List<ConflictChange> changes = conflictResolutionService.getChangeHistory(userSession);
			
            for (ConflictChange conflictChange : changes) {
                OrderedJSONObject changeItem = new OrderedJSONObject();
                // The stored integers are used as enum ordinals, for example 0 maps to the first
                // constant; an out-of-range value throws ArrayIndexOutOfBoundsException, which the
                // KLMException catch below does not handle.
                changeItem.put("objectType", ConflictChange.ObjectType.values()[conflictChange.getObjectType()].name());
                changeItem.put("changeType", ConflictChange.ChangeType.values()[conflictChange.getChangeType()].name());
                changeItem.put("oldValue", conflictChange.getOldValue());
                changeItem.put("newValue", conflictChange.getNewValue());
                DateFormat dateFormat = null;
                try{
                	// ICU formats with a short date style and a full time style in the default
                	// locale, not the request locale. Any exception here, such as a null change
                	// time, is swallowed, so the item is still added, just without changeTime.
                	dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                    changeItem.put("changeTime", dateFormat.format( new Date(conflictChange.getChangeTime().getTime())));
                }catch(Exception e){
                }
                // Each change becomes one object with the keys objectType, changeType, oldValue,
                // newValue and, when formatting succeeds, changeTime.
                arrObj.add(changeItem);
            }

		}
		catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage(), e);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		// The body is a bare JSON array rather than the code/status object the POST handlers
		// return.
		return Util.successResponse(arrObj, locale);
	}
	
	
	
}
