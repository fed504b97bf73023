/*
 * Exposes REST POST endpoints under v1/ckms/deviceGroupsImport that import a device group export
 * file ending in ".exp", either as-is or under a new device group name, list what in such a file
 * clashes with existing keys, certificates, devices and key groups, and write that clash list to a
 * CSV report. Every endpoint runs the same steps in the same order: verify the caller's
 * authentication, check the body's parameter names against a fixed list, read required non-blank
 * strings, and reject paths without the ".exp" suffix. It then calls the shared ImportService and
 * turns its integer status or conflict object into a JSON result. Validation failures become 400
 * responses, and authentication failures return the response carried by the exception.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.ImportService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Each endpoint answers with a JSON object built in a local OrderedJSONObject, so no request state
 * is kept between calls apart from what APIResource supplies.
 */
@Path("v1/ckms/deviceGroupsImport")
public class ImportResource extends APIResource {

	/**
	 * Taken from the runtime class and passed to every debug entry, trace and exit call to tag the
	 * log lines.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Result keys: "code" carries the raw integer from the service, and "status" carries the
	 * localized message chosen from it.
	 */
	private static String CODE = "code";
	private static String STATUS = "status";
	OrderedJSONObject error;
	/**
	 * Resolved from ServiceFactory when each resource instance is created and used by all four
	 * endpoints.
	 */
	ImportService importService = ServiceFactory.getImportService();
	/**
	 * Message ids handed to resource.getFormattedString to build the localized "status" text; the
	 * CSV success message takes one argument, the report path.
	 */
	private static final String IMPORT_SUCCESSFUL = "CTGKM2908I";
    private static final String IMPORT_RESULT_UNKNOWN = "CTGKM2909I";
    private static final String IMPORT_UNSUCCESSFUL = "CTGKM2910I";
    private static final String EXPORT_TO_CSV_FILE_SUCCESSFUL = "CTGKM2911I";
    private static final String EXPORT_TO_CSV_FILE_UNSUCCESSFUL = "CTGKM2912I";
    private static final String IMPORT_FILE_EXTENSION_NOT_VALID = "CTGKM2913I";
    /**
     * Names accepted by importRun, provideImportConflict and exportImportConflictsToCSVFile;
     * validateRequestParameterNames is given this list before any value is read.
     */
    private static final ArrayList<String> ImportValidParamNames = new ArrayList<String>();
    static {
            ImportValidParamNames.add("importFilePath");
            ImportValidParamNames.add("password");
            ImportValidParamNames.add("ignoreDeviceGroupConflict");
    }
    /**
     * Used only by importWithNewDeviceGroupNameRun; newDeviceGroupName takes the place of
     * ignoreDeviceGroupConflict.
     */
    private static final ArrayList<String> ImportNewDeviceGroupNameValidParamNames = new ArrayList<String>();
    static {
            ImportNewDeviceGroupNameValidParamNames.add("importFilePath");
            ImportNewDeviceGroupNameValidParamNames.add("password");
            ImportNewDeviceGroupNameValidParamNames.add("newDeviceGroupName");
    }
	
	/**
	 * JAX-RS injects the headers, servlet context and request, and all three go straight to
	 * APIResource; a KLMException from there fails construction.
	 */
	public ImportResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request);
		
	}
	
	/**
	 * Imports an export file into the key manager, optionally ignoring device group conflicts, and
	 * reports the service's integer status with a matching message.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response importRun(OrderedJSONObject reqBody) {
		
		String METHOD_NAME = "importRun";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject result = new OrderedJSONObject();
        // Stays false unless the optional parameter reads "true" in any letter case; "TRUE" sets
        // it, while "yes", "1" or an absent value leave it false.
        boolean ignoreDeviceGroupConflict = false;
        try
        {
             // Runs before the body is read, so an unauthenticated request gets the exception's
             // response and its parameters are never checked.
             verifyUserAuthentication();
        }
        catch (AuthVerificationException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return e.getResponse();
        }
        String importFilePath;
        String password;
        try
        {
            // Name checking comes first, so an unknown key fails the request even when the
            // required values are present.
            validateRequestParameterNames(reqBody, ImportValidParamNames);
            importFilePath = getParameterStringRequiredNonBlank(reqBody, "importFilePath");
            password = getParameterStringRequiredNonBlank(reqBody, "password");
        	// The null check covers a missing value, because this parameter is optional, unlike
        	// the two read above.
        	String ignoreDeviceGroupConflictStr = getParameterStringNonBlank(reqBody, "ignoreDeviceGroupConflict");
        	if(ignoreDeviceGroupConflictStr != null && ignoreDeviceGroupConflictStr.equalsIgnoreCase("true"))
        		ignoreDeviceGroupConflict = true;
            // Validate file extension
            if (!importFilePath.endsWith(".exp"))
            {
                    // The suffix test is case-sensitive: "groups.exp" passes and "groups.EXP" is
                    // rejected. The exception is caught just below and becomes a 400 response.
                    throw new KLMException(resource.getFormattedString("CTGKM2913I",
                                    (Object[]) null));
            }
        }
        catch (KLMException e)
        {
                // Any KLMException from the name check, from a missing or blank required value, or
                // from the suffix test ends up here as HTTP 400.
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
                                Util.errorMessage(e, locale), locale);
        }
        try
        {                
            // The status decides the message. 0 means success, -1 means the result is unknown, and
            // 1, 2 and 3 all share the unsuccessful message, though "code" still keeps them apart.
            // Any other value adds no keys, so an empty object is returned.
            int status = importService.importKeyGroup(userSession, importFilePath, password, ignoreDeviceGroupConflict);
            if (status == 0) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_SUCCESSFUL, (Object[]) null));
            } else if (status == 1) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_UNSUCCESSFUL, (Object[]) null));
            } else if (status == -1) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_RESULT_UNKNOWN, (Object[]) null));
            } else if (status == 2) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_UNSUCCESSFUL, (Object[]) null));
           } else if (status == 3) {
        	     result.put(CODE, status);
           		 result.put(STATUS, resource.getFormattedString(IMPORT_UNSUCCESSFUL, (Object[]) null));
        	 }
        }
        catch (KLMException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME,
                                e.getLocalizedMessage());
                e.printStackTrace();
                // A service failure here is reported with HTTP 200 and an error body, while the
                // conflict endpoints below use 500.
                return Util.errorResponse(HttpServletResponse.SC_OK,
                                Util.errorMessage(e, locale), locale);
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        // The result holds only "code" and "status", which the client reads to tell success from
        // failure.
        return Util.successResponse(result, locale);	
	}	
	
	/**
	 * Imports the export file under the device group name given in newDeviceGroupName and maps the
	 * returned status the same way as importRun.
	 */
	@POST
	@Path("importWithNewDeviceGroupName")
	@Produces(MediaType.APPLICATION_JSON)
	public Response importWithNewDeviceGroupNameRun(OrderedJSONObject reqBody) {
		
		String METHOD_NAME = "importWithNewDeviceGroupName";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject result = new OrderedJSONObject();
        try
        {
             verifyUserAuthentication();
        }
        catch (AuthVerificationException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return e.getResponse();
        }
        String importFilePath;
        String password;
        String newDeviceGroupName;
        try
        {
            validateRequestParameterNames(reqBody, ImportNewDeviceGroupNameValidParamNames);
            importFilePath = getParameterStringRequiredNonBlank(reqBody, "importFilePath");
            password = getParameterStringRequiredNonBlank(reqBody, "password");
            // All three values are required and non-blank; an empty newDeviceGroupName fails with
            // 400 before the service is called.
            newDeviceGroupName = getParameterStringRequiredNonBlank(reqBody, "newDeviceGroupName");
            // Validate file extension
            if (!importFilePath.endsWith(".exp"))
            {
                    throw new KLMException(resource.getFormattedString("CTGKM2913I",
                                    (Object[]) null));
            }
        }
        catch (KLMException e)
        {
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
                                Util.errorMessage(e, locale), locale);
        }
        try
        {                
            // The same status-to-message mapping as importRun: for example, 2 yields code 2 with
            // the unsuccessful message, and 0 yields the success message.
            int status = importService.importKeyGroupWithNewDeviceGroupName(userSession, importFilePath, password, newDeviceGroupName);
            if (status == 0) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_SUCCESSFUL, (Object[]) null));
            } else if (status == 1) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_UNSUCCESSFUL, (Object[]) null));
            } else if (status == -1) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_RESULT_UNKNOWN, (Object[]) null));
            } else if (status == 2) {
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(IMPORT_UNSUCCESSFUL, (Object[]) null));
           } else if (status == 3) {
        	     result.put(CODE, status);
           		 result.put(STATUS, resource.getFormattedString(IMPORT_UNSUCCESSFUL, (Object[]) null));
        	 }
        }
        catch (KLMException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME,
                                e.getLocalizedMessage());
                e.printStackTrace();
                // As in importRun, a service exception answers with HTTP 200 and an error body.
                return Util.errorResponse(HttpServletResponse.SC_OK,
                                Util.errorMessage(e, locale), locale);
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(result, locale);	
	}	
	
	/**
	 * Asks the service which items in the export file clash with existing data and returns them as
	 * JSON without importing anything.
	 */
	@POST
	@Path("importConflicts")
	@Produces(MediaType.APPLICATION_JSON)
	public Response provideImportConflict(OrderedJSONObject reqBody) {
		
		String METHOD_NAME = "getImportConflict";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject result = new OrderedJSONObject();
        try
        {
             verifyUserAuthentication();
        }
        catch (AuthVerificationException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return e.getResponse();
        }
        String importFilePath;
        String password;
        try
        {
            // Shares its name list with importRun, so ignoreDeviceGroupConflict passes the name
            // check but is never read here.
            validateRequestParameterNames(reqBody, ImportValidParamNames);
            importFilePath = getParameterStringRequiredNonBlank(reqBody, "importFilePath");
            password = getParameterStringRequiredNonBlank(reqBody, "password");

            // Validate file extension
            if (!importFilePath.endsWith(".exp"))
            {
                    throw new KLMException(resource.getFormattedString("CTGKM2913I",
                                    (Object[]) null));
            }
        }
        catch (KLMException e)
        {
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
                                Util.errorMessage(e, locale), locale);
        }
        try
        {                
            ImportConflicts importConflicts = importService.getImportKeyGroupConflicts(userSession, importFilePath, password);
            // Fills the result in place; the object passed in is the same one returned in the
            // success response.
            createConflictResponse(importConflicts, result);
        }
        catch (KLMException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME,
                                e.getLocalizedMessage());
                e.printStackTrace();
                // Service failures on this endpoint answer with HTTP 500.
                return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                Util.errorMessage(e, locale), locale);
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(result, locale);	
	}
	/**
	 * Flattens an ImportConflicts object into responseObj. It checks four categories, namely keys,
	 * certificates, devices and key groups, and each one is checked only when the top-level object
	 * reports conflicts.
	 */
	private void createConflictResponse(ImportConflicts importConflicts, OrderedJSONObject responseObj) {
		
		// 0 means conflicts were found, 1 means none
		responseObj.put(CODE, importConflicts.hasConflicts()? 0 : 1);
		// When there are no conflicts the object holds only code 1, and no array keys are added.
		if(importConflicts.hasConflicts()) {
			// Each category adds keys only if it reports conflicts of its own. Within a category,
			// a null list leaves its key out, while an empty list gives an empty array.
			if(importConflicts.getKeyConflicts().hasConflicts()) {

	        	// IDs and aliases are copied one by one in list order into plain string arrays.
	        	List<String> keyIdList = importConflicts.getKeyConflicts().getKeyIDList();
	        	if(keyIdList != null) {
	            	JSONArray keyIdJsonArray = new JSONArray();
	            	for (String keyID : keyIdList){
	            		keyIdJsonArray.add(keyID);
	            	}
	            	responseObj.put("keyIdConflicts", keyIdJsonArray);
	        	}
	        	
	        	List<String> keyAliasList = importConflicts.getKeyConflicts().getKeyAliasList();
	        	if(keyAliasList != null) {
	            	JSONArray keyAliasJsonArray = new JSONArray();
	            	for (String keyAlias : keyAliasList){
	            		keyAliasJsonArray.add(keyAlias);
	            	}
	            	responseObj.put("keyAliasConflicts", keyAliasJsonArray);
	        	}
	        	
	        	// Each conflicting key becomes an object pairing its UUID with its alias, so a
	        	// client can match the two.
	        	List<KLMKey> klmKeyList = importConflicts.getKeyConflicts().getKlmKeyList();
	        	if(klmKeyList != null) {
	            	JSONArray keyJsonArray = new JSONArray();
	            	for (KLMKey key : klmKeyList){
	        			OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
	        			resultOrderedJSON.put("keyUuid", key.getUUID());
	        			resultOrderedJSON.put("keyAlias", key.getAlias());
	        			keyJsonArray.add(resultOrderedJSON);
	            	}
	            	responseObj.put("klmKeyConflicts", keyJsonArray);
	        	}
	        }
			// Certificates follow the same pattern: ID and alias arrays, plus objects with
			// certUuid and certAlias.
			if(importConflicts.getCertificateConflicts().hasConflicts()) {

				List<String> certificateIdList = importConflicts.getCertificateConflicts().getCertificateIDList();
	        	if(certificateIdList != null) {
	            	JSONArray idJsonArray = new JSONArray();
	            	for (String id : certificateIdList){
	            		idJsonArray.add(id);
	            	}
	            	responseObj.put("certificateIdConflicts", idJsonArray);
	        	}
	        	
	        	List<String> certAliasList = importConflicts.getCertificateConflicts().getCertificateAliasList();
	        	if(certAliasList != null) {
	            	JSONArray aliasJsonArray = new JSONArray();
	            	for (String alias : certAliasList){
	            		aliasJsonArray.add(alias);
	            	}
	            	responseObj.put("certificateAliasConflicts", aliasJsonArray);
	        	}
	        	
	        	List<KLMCertificate> klmCertList = importConflicts.getCertificateConflicts().getCertificateList();
	        	if(klmCertList != null) {
	            	JSONArray certJsonArray = new JSONArray();
	            	for (KLMCertificate cert : klmCertList){
	        			OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
	        			resultOrderedJSON.put("certUuid", cert.getUUID());
	        			resultOrderedJSON.put("certAlias", cert.getAlias());
	        			certJsonArray.add(resultOrderedJSON);
	            	}
	            	responseObj.put("klmCertificateConflicts", certJsonArray);
	        	}
	        }
			// Device conflicts give ID and name arrays, plus objects built from getSymAlias and
			// the serial number.
			if(importConflicts.getDeviceConflicts().hasConflicts()) {

	        	List<String> idList = importConflicts.getDeviceConflicts().getDeviceIDList();
	        	if(idList != null) {
	            	JSONArray idJsonArray = new JSONArray();
	            	for (String id : idList){
	            		idJsonArray.add(id);
	            	}
	            	responseObj.put("deviceIdConflicts", idJsonArray);
	        	}
	        	
	        	List<String> nameList = importConflicts.getDeviceConflicts().getDeviceNameList();
	        	if(nameList != null) {
	            	JSONArray nameJsonArray = new JSONArray();
	            	for (String name : nameList){
	            		nameJsonArray.add(name);
	            	}
	            	responseObj.put("deviceNameConflicts", nameJsonArray);
	        	}
	        	
	        	List<KLMDevice> klmDeviceList = importConflicts.getDeviceConflicts().getDeviceList();
	        	if(klmDeviceList != null) {
	            	JSONArray deviceJsonArray = new JSONArray();
	            	for (KLMDevice device : klmDeviceList){
	        			OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
	        			// The device entry pairs the alias with the serial number; unlike the key
	        			// and certificate entries, it has no UUID field.
	        			resultOrderedJSON.put("deviceAlias", device.getSymAlias());
	        			resultOrderedJSON.put("deviceSerialNumber", device.getSerialNumber());
	        			deviceJsonArray.add(resultOrderedJSON);
	            	}
	            	responseObj.put("klmDeviceConflicts", deviceJsonArray);
	        	}
			}
			// Key group conflicts give ID and name arrays, plus objects with groupUuid and
			// groupName.
			if(importConflicts.getKeyGroupConflicts().hasConflicts()) {

				List<String> idList = importConflicts.getKeyGroupConflicts().getKeyGroupIDList();
	        	if(idList != null) {
	            	JSONArray idJsonArray = new JSONArray();
	            	for (String id : idList){
	            		idJsonArray.add(id);
	            	}
	            	responseObj.put("keyGroupIdConflicts", idJsonArray);
	        	}
	        	
	        	List<String> nameList = importConflicts.getKeyGroupConflicts().getKeyGroupNameList();
	        	if(nameList != null) {
	            	JSONArray nameJsonArray = new JSONArray();
	            	for (String name : nameList){
	            		nameJsonArray.add(name);
	            	}
	            	responseObj.put("keyGroupNameConflicts", nameJsonArray);
	        	}
	        	
	        	List<KLMGroup> klmGroupList = importConflicts.getKeyGroupConflicts().getKeyGroupList();
	        	if(klmGroupList != null) {
	            	JSONArray klmGroupJsonArray = new JSONArray();
	            	for (KLMGroup group : klmGroupList){
	        			OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
	        			resultOrderedJSON.put("groupUuid", group.getUuid());
	        			resultOrderedJSON.put("groupName", group.getGroupName());
	        			klmGroupJsonArray.add(resultOrderedJSON);
	            	}
	            	responseObj.put("klmGroupConflicts", klmGroupJsonArray);
	        	}
			}
		}
		
	}
	/**
	 * Has the service write the conflict list for an export file to a CSV report and returns the
	 * report path in the status message.
	 */
	@POST
	@Path("saveImportConflictsToCSVFile")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportImportConflictsToCSVFile(OrderedJSONObject reqBody) {
		
		// The method name sent to the debug calls here matches the Java method name, while the URL
		// path says saveImportConflictsToCSVFile.
		String METHOD_NAME = "exportImportConflictsToCSVFile";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject result = new OrderedJSONObject();
        try
        {
             verifyUserAuthentication();
        }
        catch (AuthVerificationException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return e.getResponse();
        }
        String importConflictReportPath;
        String password;
        try
        {
            validateRequestParameterNames(reqBody, ImportValidParamNames);
            // The path is still read from the importFilePath key; the report's location is derived
            // from it after the call.
            importConflictReportPath = getParameterStringRequiredNonBlank(reqBody, "importFilePath");
            password = getParameterStringRequiredNonBlank(reqBody, "password");
            // Validate file extension
            if (!importConflictReportPath.endsWith(".exp"))
            {
                    throw new KLMException(resource.getFormattedString("CTGKM2913I",
                                    (Object[]) null));
            }
        }
        catch (KLMException e)
        {
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
                                Util.errorMessage(e, locale), locale);
        }
        try
        {
            // Only 0 counts as success; every other return value, negative ones included, takes
            // the unsuccessful branch.
            int status = importService.exportImportConflictsToCSVFile(userSession, importConflictReportPath, password);

            if (status == 0) {
                 result.put(CODE, status);
                 // The report path drops the trailing ".exp" and adds "_conflict_report.csv", so
                 // "/data/groups.exp" becomes "/data/groups_conflict_report.csv". The path is
                 // built here for the message, not returned by the service.
                 result.put(STATUS, resource.getFormattedString(EXPORT_TO_CSV_FILE_SUCCESSFUL, new Object[] {importConflictReportPath.replaceAll("\\.exp$", "")+"_conflict_report.csv"}));
            } else {
                 // The raw status still goes into "code" so the client can tell different failures
                 // apart, even though they share one message.
                 result.put(CODE, status);
                 result.put(STATUS, resource.getFormattedString(EXPORT_TO_CSV_FILE_UNSUCCESSFUL, (Object[]) null));
           } 
        }
        catch (KLMException e)
        {
                debug.trace("server", CLASS_NAME, METHOD_NAME,
                                e.getLocalizedMessage());
                e.printStackTrace();
                // Exceptions from writing the report answer with HTTP 500, the same as the
                // conflict query.
                return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                Util.errorMessage(e, locale), locale);
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(result, locale);	
	}
}
