/*
 * Serves the v1/keygroups REST endpoints that create, list, update and delete key groups for the
 * caller's session. Each handler first calls verifyUserAuthentication and returns that exception's
 * response on failure. Create, list and update then validate their parameters, answering 400 on a
 * KLMException, before calling GroupService, which maps most service failures to 500. Usage names
 * are normalized by validateKeyDeviceGroupName or validateKeyDeviceGroupNameInt. These accept the
 * LTO, DS5K and GENERIC names, or a device type whose base family is one of them. Listing turns
 * each KLMGroup into JSON through buildResponseObject, which gathers key, certificate and device
 * details from further services and labels fields with the localized text the constructor loads
 * into the labels map.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * This class handles group resources.
 * 
 */
@Path("v1/keygroups")
public class GroupResource extends APIResource 
{
	/**
	 * Canonical name of the runtime class, passed to every debug entry, exit and trace call as the
	 * class label.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	
	OrderedJSONObject error;
	
	/**
	 * Fetched from ServiceFactory in the constructor and shared by the handlers and the usage
	 * validators of this instance.
	 */
	GroupService groupService;
	
	/**
	 * Used for device type lookups while validating usage and while creating a group; some helpers
	 * fetch their own DeviceService instead.
	 */
	DeviceService deviceService;
	
    /**
     * Keys of the labels map; each constant is one attribute buildResponseObject may emit, and the
     * JSON key written is the localized text stored for it, not the constant name.
     */
    private enum Labels 
    {
    	GROUPNAME,
    	GROUPTYPE,
    	GROUPUUID,
    	INITIALIZATION_DATE,
    	ACTIVATION_DATE,
    	ACTIVE_STATE_DURATION,
    	NUMSUBGROUPS,
    	SUBGROUP_NAMES,
    	NUMDEVICEIDS,
    	DEVICEIDS,
    	NUMKEYIDS,
    	KEYIDS,
    	NUMCERTIDS,
    	CERTIDS,
    	USAGE
    };
    
    /**
     * The only group type these endpoints build; createGroupTemplate compares against it
     * case-insensitively and rejects anything else with CTGKM0561E.
     */
    private final String GroupType_KeyGroup = "keygroup";
    
    /**
     * Filled once in the constructor and read by displayAttribute to turn a Labels constant into
     * its output key.
     */
    private final Map<Labels,String> labels = new HashMap<Labels,String>(14);

    /**
     * Body field names createGroup accepts; they are checked by validateRequestParameterNames
     * before any value is read.
     */
    private static final ArrayList<String> CreateValidParamNames  = new ArrayList<String>();
    static {
    	CreateValidParamNames.add( "usage" );
    }
    /**
     * Query parameter names listGroups accepts: an optional name and usage filter plus the offset
     * and count pagination pair.
     */
    private static final ArrayList<String> ListValidParamNames  = new ArrayList<String>();
    static {
    	ListValidParamNames.add( "usage" );
    	ListValidParamNames.add( "name" );
    	ListValidParamNames.add( "offset" );
    	ListValidParamNames.add( "count" );
    }
    /**
     * Body field names updateGroup accepts; uuid selects the group, while name and usage give its
     * new values.
     */
    private static final ArrayList<String> UpdateValidParamNames  = new ArrayList<String>();
    static {
    	UpdateValidParamNames.add( "name" );
    	UpdateValidParamNames.add( "usage" );
    	UpdateValidParamNames.add( "uuid" );
    }
    
	/**
	 * Builds the label map and fetches the two services. Any KLMException from ServiceFactory
	 * propagates out of the constructor, so no resource instance is created.
	 */
	public GroupResource( @Context HttpHeaders httpHeaders,
			@Context ServletContext context,
			@Context HttpServletRequest servletRequest) throws KLMException
	{
		super(httpHeaders, context, servletRequest);

		/*
		 * Load up the attribute labels
		 */
		labels.put(Labels.GROUPNAME, getMessage( "CTGKM0686I", (Object[])null ));
		labels.put(Labels.GROUPTYPE, getMessage( "CTGKM0687I", (Object[])null ));
		labels.put(Labels.GROUPUUID, getMessage( "CTGKM0688I", (Object[])null ));
		labels.put(Labels.INITIALIZATION_DATE, getMessage( "CTGKM0689I", (Object[])null ));
		labels.put(Labels.ACTIVATION_DATE, getMessage( "CTGKM0690I", (Object[])null ));
		labels.put(Labels.ACTIVE_STATE_DURATION, getMessage( "CTGKM0691I", (Object[])null ));
		labels.put(Labels.NUMSUBGROUPS, getMessage( "CTGKM0692I", (Object[])null ));
		labels.put(Labels.SUBGROUP_NAMES, getMessage( "CTGKM0693I", (Object[])null ));
		labels.put(Labels.NUMDEVICEIDS, getMessage( "CTGKM0694I", (Object[])null ));
		labels.put(Labels.DEVICEIDS, getMessage( "CTGKM0695I", (Object[])null ));
		labels.put(Labels.NUMKEYIDS, getMessage( "CTGKM0696I", (Object[])null ));
		labels.put(Labels.KEYIDS, getMessage( "CTGKM0697I", (Object[])null ));
		labels.put(Labels.NUMCERTIDS, getMessage( "CTGKM0698I", (Object[])null ));
		labels.put(Labels.CERTIDS, getMessage( "CTGKM0699I", (Object[])null ));
		labels.put(Labels.USAGE, getMessage("CTGKM0927I", (Object[])null));

		// Both services are fetched once here, while buildResponseObject, devGroupNameToInt and
		// the verbose helpers obtain their services again on each call.
		groupService = ServiceFactory.getGroupService();
		deviceService = ServiceFactory.getDeviceService();

	}

	/**
	 * Creates a key group named by the path segment, taking its device type from the body field
	 * usage, which is required; the body may carry no other field. On success it returns status
	 * "0" with a success message.
	 */
	@POST
	@Path("{group}")
	@Produces("application/json")
	public Response createGroup(@PathParam("group") String groupName, OrderedJSONObject reqBody) 
	{
		final String METHOD_NAME = "createGroup";
		debug.entry("server", CLASS_NAME, METHOD_NAME );

		OrderedJSONObject obj = new OrderedJSONObject();
		// type is fixed to keygroup, so createGroupTemplate below always yields a KLMKeyGroup
		// here.
		String type = GroupType_KeyGroup;
		
		// verify the authentication and session
		try
		{
			// Authentication runs before the body is looked at, so an unauthenticated request gets
			// the exception's own response even when its body is malformed.
			verifyUserAuthentication();
		}
		catch ( AuthVerificationException e )
		{
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME );
			return e.getResponse();
		}

    	String usage;
    	String usageSet;
		try
		{
	    	// don't check parameters that are not valid
	    	validateRequestParameterNames( reqBody, CreateValidParamNames );
			
			// usage param is required
	    	usage = getParameterStringRequiredNonBlank( reqBody, "usage" );
			
			// validate the group parameter
			validateGroupName(groupName);
			// The length check runs first, so a 70-character name fails with CTGKM0427E before the
			// slash check is reached.
			validateGroupNameSlash(groupName);

			// validate the usage param
			usageSet = validateKeyDeviceGroupName(usage);
		}
		catch( KLMException e )
		{
			// Any validation KLMException becomes a 400 whose body is the exception's message
			// localized for the request.
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}


		// Create the new group
		try {
			KLMGroup groupTemplate  = createGroupTemplate(type);			
			debug.trace("server", CLASS_NAME, METHOD_NAME, "group name = " + groupName + ", group type = " + type );
			
			groupTemplate.setGroupName(groupName);
			
			// create keygroup with usage as device type
			if (usage != null) {
				// usageSet holds the base family name for LTO, DS5K or GENERIC, or the caller's
				// own text for another accepted type; it is looked up again here to get the
				// instance id stored on the group.
				KLMDeviceType devType = deviceService.lookupDeviceType(userSession, usageSet);
				int devTypeInt = devType.getInstanceId();
				groupTemplate.setDeviceType(devTypeInt);
				// The device type is set on the template before the create call, so the stored
				// group carries the usage.
				groupService.createGroup(userSession, groupTemplate);
				groupTemplate.getUuid();
				// Success body: "0" under the CTGKM6008I key and the CTGKM6026I text under
				// CTGKM6010I, the same shape deleteGroup and updateGroup return.
				obj.put(resource.getString("CTGKM6008I"), "0");
				obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			// Failures from the lookup or the create call are traced, printed and answered with
			// 500 rather than 400.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		return Util.successResponse(obj, locale);
	}
	
	/**
	 * Lists key groups. With a name it returns at most that one group; otherwise it returns a page
	 * from GroupService filtered by usage. When no group is found, the reply is an object carrying
	 * a count message, not an empty array.
	 */
	@GET
	@Produces("application/json")
	public Response listGroups()
	{
		final String METHOD_NAME = "listKeyGroups";
		debug.entry("server", CLASS_NAME, METHOD_NAME );

		OrderedJSONObject groupList = new OrderedJSONObject();
		JSONArray responseArray = new JSONArray();
		Collection<KLMGroup> groups = null;
		
		// verify the authentication and session
		try
		{
			verifyUserAuthentication();
		}
		catch ( AuthVerificationException e )
		{
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME );
			return e.getResponse();
		}

		String groupName, groupType, usageSet;
		int offset, count;
		try
		{
        	// don't check parameters that are not valid
	    	validateRequestParameterNames( servletRequest, ListValidParamNames );
			// The name is read with getOrigParameterStringNonBlank, while usage below is read with
			// getParameterString.
			groupName = getOrigParameterStringNonBlank( servletRequest, "name" );
			
			// group name is optional
			if (groupName != null)
				validateGroupName(groupName);
			
			// validate the usage param
			groupType = GroupType_KeyGroup;
			// Usage is optional here; a null usage stays null through validateKeyDeviceGroupName
			// and means no usage filter.
			String usage = getParameterString(servletRequest, "usage");
			usageSet = validateKeyDeviceGroupName(usage);
			
			// get and validate offset and count
			Integer offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
			Integer countInt = getParameterIntPositiveNonZero(servletRequest, "count");
			// Offset and count must each be positive and non-zero when given, and are then checked
			// together.
			validatePaginationParameters(offsetInt, countInt);
			
			// Defaults apply only when both are absent: no offset and no count gives offset 1 and
			// count 2000.
			if (offsetInt == null && countInt == null)
			{
				offset = 1;
				count = 2000;
			}
			else
			{
				// Otherwise both supplied values are unboxed and used as given.
				offset = offsetInt;
				count = countInt;
			}
		}
		catch( KLMException e )
		{
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}


		// Get list of groups based on search criteria
		try
		{
			KLMGroup groupTemplate  = createGroupTemplate(groupType);			
			if (groupName != null) // search for a single group - rest API behavior
			{
				groupTemplate.setGroupName(groupName);
				if(usageSet != null) {
					// The single-group path turns usage into an int with devGroupNameToInt,
					// whereas the paged path passes the usageSet string straight to getGroups.
					int devTypeInt = devGroupNameToInt(usageSet);
					groupTemplate.setDeviceType(devTypeInt);
				}
				// A null result leaves groups null, which leads to the zero-count reply below.
				KLMGroup group = groupService.getGroup(userSession, groupTemplate);
				
				// to emulate REST API behavior with a single group
				if (offset == 1 && count > 0)
					if (group != null)
						groups = Arrays.asList( group );
			}
			else
			{
				if (groupType.equalsIgnoreCase(GroupType_KeyGroup))
				{
					// The numeric key group type, usageSet, offset and count together select the
					// page GroupService returns.
					int groupIntType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
					groups = groupService.getGroups(userSession, groupIntType, usageSet, offset, count);
				}
				else
				{
					throw new KLMException ("CTGKM0561E", new Object[] {groupType});
				}
			}
			
			// Convert collection into array if not null
			int numGroups = groups == null ? 0 : groups.size();
			// An empty result answers with an object whose message is built from numGroups (0), so
			// clients must handle both this object and the array shape.
			if(numGroups == 0) {
				groupList.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0685I", new Object[] {numGroups}));
				return Util.successResponse(groupList, locale);
			}
			else {
				if(groups != null) {
					Iterator<KLMGroup> groupsItr = groups.iterator();
					while(groupsItr.hasNext()) {
						OrderedJSONObject responseJsonObject = new OrderedJSONObject();
						KLMGroup keyGroup = groupsItr.next();
						// Each group becomes one JSON object; a KLMException inside
						// buildResponseObject aborts the whole list with 500.
						responseJsonObject = buildResponseObject( keyGroup );
						responseArray.add(responseJsonObject);
					}
				}	
			}
		} catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		} 
		return Util.successResponse(responseArray, locale);
	}

	/**
	 * The path segment is passed straight to GroupService as the group's uuid, with no parameter
	 * validation; any KLMException gives 500.
	 */
	@DELETE
	@Path("{group}")
	@Produces("application/json")
	public Response deleteGroup(@PathParam("group") String uuid)
	{
		final String METHOD_NAME = "deleteGroup";
		debug.entry("server", CLASS_NAME, METHOD_NAME );

		OrderedJSONObject obj = new OrderedJSONObject();
		// verify the authentication and session
		try
		{
			verifyUserAuthentication();
		}
		catch ( AuthVerificationException e )
		{
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME );
			return e.getResponse();
		}
		try {
			// delete the group
			groupService.deleteGroup(userSession, uuid);
			obj.put(resource.getString("CTGKM6008I"), "0");
			obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		return Util.successResponse(obj, locale);	
	}


	/**
	 * Maps a usage to an int. Null gives -1, and the three default device type names, matched
	 * case-insensitively, give the ordinal of the matching base family. Any other name gives the
	 * instance id of the type found by lookup, or throws CTGKM0830E when none is found.
	 */
	private int devGroupNameToInt( String deviceType ) throws KLMException {
		if( deviceType == null ) {
			return -1;
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
		} else {
			DeviceService clientDev = ServiceFactory.getDeviceService();
			KLMDeviceType devType = clientDev.lookupDeviceType(userSession, deviceType);
			
			if( devType == null ) throw new KLMException("CTGKM0830E", new Object[] {deviceType} );
			return devType.getInstanceId();
		}
	}
	
	/* Utility Functions */
	
	/**
	 * Puts the value into the output object under the localized text
	 * looked up for the given label.
	 */
	private void displayAttribute( OrderedJSONObject obj, Labels label, String value)
	{
		String nlsLabel = labels.get(label);
		obj.put(nlsLabel, value);
	}
	
	/**
	 * This method validates the group name
	 */
	private void validateGroupName(String groupName) throws KLMException
	{
		// Null is accepted; a 64-character name passes and a 65-character one throws CTGKM0427E.
		if( groupName != null && groupName.length() > 64 )
			throw new KLMException( "CTGKM0427E", new Object[] {groupName } );
	}
	
	/**
	 * Returns a new empty KLMKeyGroup for "keygroup" in any letter case, used as a create or
	 * search template; any other type throws CTGKM0561E.
	 */
	private KLMGroup createGroupTemplate(String groupType) throws KLMException {
		if(GroupType_KeyGroup.equalsIgnoreCase(groupType)) {
			return new KLMKeyGroup();
		} else {
			throw new KLMException ("CTGKM0561E", new Object[] {groupType});
		}
	}
	
	/**
	 * Normalizes a usage string. Null stays null, and the three default device type names become
	 * their base family names. Any other name must match a device type whose base family is LTO,
	 * DS5K or GENERIC, and is then returned unchanged. An unknown name throws CTGKM0830E, and a
	 * type from another family throws CTGKM1146E.
	 */
	private String validateKeyDeviceGroupName(String deviceType) throws KLMException {
		if(deviceType == null ) {
			return deviceType;
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		} else {
			KLMDeviceType devType = deviceService.lookupDeviceType(userSession, deviceType);
			if (devType == null)
				throw new KLMException("CTGKM0830E", new Object[] { deviceType });
			
			// only LTO, DS5K and GENERIC device families are allowed
			int devFamilyType = devType.getBaseDeviceFamily();
			// The family is compared by enum ordinal, so getBaseDeviceFamily must return numbers
			// in BaseDeviceFamily's ordinal order.
			if( devFamilyType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() ||
				devFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() ||
				devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() ) {
				return deviceType;
			} else {
			    throw new KLMException( "CTGKM1146E", new Object[] {deviceType} );
			}
		}

	}
	
	/**
	 * Resolves each uuid to a KLMDevice and adds an array of uuid, serial number and device type
	 * under the CTGKM6006I key. Blank or whitespace-only uuids are skipped, and a uuid whose
	 * lookup throws is dropped silently. If no device resolves, the key is not added at all.
	 */
	private void displayVerboseDevices( OrderedJSONObject obj, Collection deviceIds ) {
		DeviceService deviceClient = null;
		JSONArray arrObj = new JSONArray();
		
		if ( deviceClient == null ) {
			try {
				deviceClient = com.ibm.tklm.server.api.ServiceFactory.getDeviceService();
			} catch ( KLMException ex ) {
				debug.trace("klmcli", CLASS_NAME,"displayVerboseDevices", ex);
			}
		}
		
		ArrayList<KLMDevice> devices = new ArrayList<KLMDevice>();
	
		if ( deviceClient != null) {
			Iterator it = deviceIds.iterator();
			while(it.hasNext()) {
				// Elements are cast to String, so deviceIds must hold only strings.
				String uuid = (String) it.next();
				KLMDevice device = null;
				Collection<KLMDevice> result = null;
				if (uuid != null && uuid.trim().length() != 0 ) {
					result = new ArrayList<KLMDevice>();
					try {
						device = deviceClient.getDeviceByUuid(userSession, uuid);
						result.add( device );
					} catch ( KLMException ex ) {
						// Clearing the per-uuid list on a failed lookup keeps that device out of
						// the output without stopping the loop.
						result.clear();
					}
				}
				
				if (result != null && result.size() > 0 ) {
					device = result.iterator().next();
					devices.add(device);
				}
			}
		} 	
		
		if (devices != null && devices.size()> 0) {
			for(int i = 0; i < devices.size(); i++ ) {
				OrderedJSONObject result = new OrderedJSONObject();
				result.put(resource.getString("CTGKM0662I"), devices.get(i).getDeviceUuid());
				result.put(resource.getString("CTGKM0651I"), devices.get(i).getSerialNumber());
				// The stored device type is passed through the static KLMDevice.getDeviceType
				// before output.
				result.put(resource.getString("CTGKM0653I"), KLMDevice.getDeviceType(devices.get(i).getDeviceType()));
				arrObj.add(result);
			}
			obj.put(resource.getString("CTGKM6006I"), arrObj);
		}
	}
	
	/**
	 * Adds an array under CTGKM6005I with each key's uuid, aliases and key store names. count is
	 * the group's full key total, not the list size; above 2000, a CTGKM0732I note goes under
	 * CTGKM6010I. A null or empty list adds nothing.
	 */
	private void displayVerboseKeys( OrderedJSONObject obj, List keys, int count ) {
		
		JSONArray arrObj = new JSONArray();
		 if(keys != null && keys.size() > 0) {
			 for(int i = 0; i < keys.size(); i++ ) {
				 OrderedJSONObject result = new OrderedJSONObject();
				 List aliases = ((KLMKey) keys.get(i)).getAliases();
				 List keyStoreNames = ((KLMKey) keys.get(i)).getKeyStoreNames();
				 // Aliases ["a","b"] give "a b " with a trailing space; no aliases give an empty
				 // string. Key store names are joined the same way.
				 String aliasesStr= "";
				 if (aliases != null) {
					 for (int j=0; j < aliases.size(); j++) {
						 aliasesStr += aliases.get(j) + " ";
					 }
				 }
				 
				 String ksNameStr = "";
				 if (keyStoreNames != null) {
					 for (int k=0; k < keyStoreNames.size(); k++) {
						 ksNameStr += keyStoreNames.get(k) + " ";
					 }
				 }

				 result.put(resource.getString("CTGKM0662I"), ((KLMKey)keys.get(i)).getUUID());
				 result.put(resource.getString("CTGKM0663I"), aliasesStr);
				 result.put(resource.getString("CTGKM0667I"),ksNameStr);
				 arrObj.add(result);
			 }
			 obj.put(resource.getString("CTGKM6005I"), arrObj);
			 // With 3500 keys in the group and 2000 listed, the note is added; a total of exactly
			 // 2000 adds none.
			 if(count > 2000) {
				 obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM0732I"));
			 }
		 }
	}
	
	/**
	 * Looks up each certificate with searchCertificate and adds an array under CTGKM6007I, with
	 * uuid, aliases and key store names joined as for keys. A lookup that throws is traced and
	 * skipped. If the service can't be obtained or nothing resolves, the key is not added.
	 */
	private void displayVerboseCerts( OrderedJSONObject obj, Collection certIds ) {
		CertificateOperationService certclient = null;
		JSONArray arrObj = new JSONArray();
		
		try {
			certclient = ServiceFactory.getCertOperationService() ;
		} catch ( KLMException ex ) {
			debug.trace("klmcli", CLASS_NAME, "displayVerboseCerts",ex);
		}
		
		ArrayList<KLMCertificate> certs = new ArrayList<KLMCertificate>();
	
		if ( certclient != null) {
			Iterator it = certIds.iterator();
			while(it.hasNext()) {
				// Unlike the device helper, blank uuids are not filtered here; each one is passed
				// to searchCertificate.
				String uuid = (String) it.next();
				KLMCertificate cert = null;
				
				try {
					cert = certclient.searchCertificate(userSession, uuid);
					certs.add(cert);
				} catch ( KLMException ex ) {
					debug.trace("klmcli", CLASS_NAME, "displayVerboseCerts",ex);
				}
			}
		} 	
		
		if (certs != null && certs.size()> 0) {
			for(int i = 0; i < certs.size(); i++ ) {
				OrderedJSONObject result = new OrderedJSONObject();
				List aliases = certs.get(i).getAliases();
				List keyStoreNames = certs.get(i).getKeyStoreNames();
				String aliasesStr= "";
				if (aliases != null) {
					for (int j=0; j < aliases.size(); j++) {
						aliasesStr += aliases.get(j) + " ";
					}
				}
				
				String ksNameStr = "";
				if (keyStoreNames != null) {
					for (int k=0; k < keyStoreNames.size(); k++) {
						ksNameStr += keyStoreNames.get(k) + " ";
					}
				}
					
				result.put(resource.getString("CTGKM0662I"), certs.get(i).getUUID());
				result.put(resource.getString("CTGKM0663I"), aliasesStr);
				result.put(resource.getString("CTGKM0667I"),ksNameStr);
				arrObj.add(result);
			}
			obj.put(resource.getString("CTGKM6007I"), arrObj);
		}
	}

	/**
	 * Converts one group into a JSON object keyed by localized labels: name, type, uuid and dates,
	 * then subgroups when present, then the members for its type. Only DEVICE and KEY groups get
	 * member and usage details.
	 */
	private OrderedJSONObject buildResponseObject(KLMGroup group) throws KLMException
	{
		OrderedJSONObject outputObject = new OrderedJSONObject();
    	
		String groupTypeName = null;
		KLMGroup.GROUP_TYPE groupType = KLMGroup.GROUP_TYPE.getGroupTypeVal( group.getType() );
		// A type number with no matching GROUP_TYPE is shown as its decimal string instead of a
		// name.
		if( groupType == null )
			groupTypeName = Integer.toString(group.getType());
		else
			groupTypeName = groupType.getGroupTypeName();
		
		displayAttribute( outputObject, Labels.GROUPNAME, group.getGroupName());
		displayAttribute( outputObject, Labels.GROUPTYPE, groupTypeName);
		displayAttribute( outputObject, Labels.GROUPUUID, group.getUuid());
		displayAttribute( outputObject, Labels.INITIALIZATION_DATE, getDateValue( group.getInitializationDate()) );
		displayAttribute( outputObject, Labels.ACTIVATION_DATE, getDateValue( group.getActivationDate()) );
		
		Collection<String> subGroups = group.getSubGroups();
		int numSubGroups = subGroups == null ? 0 : subGroups.size();
		// Subgroup count and names are added only when there is at least one; the names appear in
		// the collection's toString form.
		if( numSubGroups > 0 )
		{
			displayAttribute( outputObject, Labels.NUMSUBGROUPS, Integer.toString(numSubGroups));
			displayAttribute( outputObject, Labels.SUBGROUP_NAMES, subGroups.toString());
		}
		
		switch (groupType)
		{
			case DEVICE:
				// The cast assumes a group typed DEVICE is a KLMDeviceGroup instance.
				KLMDeviceGroup deviceGroup = (KLMDeviceGroup)	group;
				
				Collection<String> deviceIDs = deviceGroup.getDeviceIDs();
				int numDevices = deviceIDs == null ? 0 : deviceIDs.size();
				if( numDevices > 0 )
				{
					displayAttribute( outputObject, Labels.NUMDEVICEIDS, Integer.toString(numDevices));
					displayVerboseDevices(outputObject, deviceIDs);
				}

				int devtypeInt = deviceGroup.getDeviceType();
				String devtypeStr = null;
				// -1 means no device type, the same value devGroupNameToInt and
				// validateKeyDeviceGroupNameInt return for a null usage. A failed lookup is
				// swallowed, so the usage label is simply omitted.
				if(devtypeInt != -1) {			    
					try {
						DeviceService clientDev  = ServiceFactory.getDeviceService();
						KLMDeviceType devType = clientDev.lookupDeviceType(userSession, devtypeInt);
						devtypeStr = devType.getName();
						displayAttribute( outputObject, Labels.USAGE, devtypeStr);
					} catch (KLMException e) {}
				}

				break;
				
			case KEY:

				KLMKeyGroup keyGroup =  (KLMKeyGroup) group;
				KeyOperationService keyCertMgmt = null;
				keyCertMgmt = ServiceFactory.getKeyOperationService();
				// The total drives the fetch size. A count of 3500 fetches 2000 keys with keycount
				// 2000, while a count of 0 fetches none and adds no keys section.
				int count = keyCertMgmt.getKeyCountInGroup(userSession, keyGroup.getUuid(), null);
				List keys = null;
				int keycount = 0;
				// list at most 2000 keys of the group
				if(count > 2000) {
					keys = keyCertMgmt.getKeysInGroup(userSession, keyGroup.getUuid(), null, 2000);
					keycount = 2000;
				} else {
					keys = keyCertMgmt.getKeysInGroup(userSession, keyGroup.getUuid(), null, count);
					keycount = count;
				}
				// The full count, not keycount, is passed on so displayVerboseKeys can tell when
				// the list was cut at 2000.
				if(keycount > 0) displayVerboseKeys(outputObject, keys, count);

				Collection<String> certIDs = keyGroup.getCertIDs();
				int numCerts = certIDs == null ? 0 : certIDs.size();
				if( numCerts > 0 )
				{
					displayAttribute( outputObject, Labels.NUMCERTIDS, Integer.toString(numCerts));
					displayVerboseCerts(outputObject, certIDs);
				}
				
				// Usage for a key group is resolved the same way as for a device group, and lookup
				// errors again leave it out.
				int keyGrpTypeInt = keyGroup.getDeviceType();
				String keyGrpTypeStr = null;
				if(keyGrpTypeInt != -1) {
					try {
						DeviceService clientDev  = ServiceFactory.getDeviceService();
						KLMDeviceType devType = clientDev.lookupDeviceType(userSession, keyGrpTypeInt);
						keyGrpTypeStr = devType.getName();
						displayAttribute( outputObject, Labels.USAGE, keyGrpTypeStr);
					} catch (KLMException e) {}
				}
				
				break;				
		}
		
		return outputObject;
	}

	/**
	 * This method handles updating a group.
	 * @param reqBody - request body with the usage, name and uuid of the group
	 * @return the response
	 */
	@PUT
	@Produces("application/json")
	public Response updateGroup(OrderedJSONObject reqBody)
	{
		// Updates the group whose uuid is in the body, setting the given name and the device type
		// derived from the required usage. The new entry is always typed as a key group.
		// CTGKM0705E from the service answers 400; every other service error answers 500.
		final String METHOD_NAME = "updateGroup";
		debug.entry("server", CLASS_NAME, METHOD_NAME );

		OrderedJSONObject result = new OrderedJSONObject();
		
		// verify the authentication and session
		try
		{
			verifyUserAuthentication();
		}
		catch ( AuthVerificationException e )
		{
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME );
			return e.getResponse();
		}
		
		String usage, name, uuid;
		int deviceType;
		KLMGroup newGrp;
		try 
		{
			
			// don't check for parameters that are not valid
	    	validateRequestParameterNames( reqBody, UpdateValidParamNames );
			
			usage = getParameterStringRequiredNonBlank( reqBody, "usage" );
			// name is read with getOrigParameterString and uuid with getParameterString; either
			// may be absent, since neither is required.
			name = getOrigParameterString( reqBody, "name" );
			uuid = getParameterString( reqBody, "uuid" );
			
			debug.trace("server", CLASS_NAME, METHOD_NAME, "usage = " + usage + ", name = " + name + ", uuid = " + uuid );

			// createGroup stores the instance id of the looked-up type. Here the three default
			// names store their base family ordinal, and any other accepted type stores its
			// instance id.
			deviceType = validateKeyDeviceGroupNameInt( usage );
			
			// make the new group entry
			newGrp = new KLMGroup();
			
			newGrp.setGroupName(name);
			
			newGrp.setType( KLMGroup.GROUP_TYPE.KEY.getGroupType() );

			newGrp.setDeviceType(deviceType);
		}
		catch( KLMException e )
		{
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME );
			
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}
		
		
		try
		{
			// update group entry
			groupService.updateGroupEntry(userSession, uuid, newGrp);
			result.put(resource.getString("CTGKM6008I"), "0");
			result.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
		}
		catch ( KLMException e )
		{
			// CTGKM0705E is the one service error treated as a client error.
			if( e.getMessageID().equals("CTGKM0705E") )
			{
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, METHOD_NAME );
				
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
			}
			else
			{
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, METHOD_NAME );
				
				e.printStackTrace();
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
			}
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME );
		return Util.successResponse(result, locale);
	}
	
	/**
	 * Applies the same acceptance rules as validateKeyDeviceGroupName but returns an int. Null
	 * gives -1, the three default names give their base family ordinal, and any other type whose
	 * family is LTO, DS5K or GENERIC gives its instance id.
	 */
	private int validateKeyDeviceGroupNameInt( String deviceType ) throws KLMException {
		// returns a int device type if not null
		if( deviceType == null ) {
			return -1;
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
		} else if(deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
		} else {
			KLMDeviceType devType = deviceService.lookupDeviceType(userSession, deviceType);
			if (devType == null)
				throw new KLMException("CTGKM0830E", new Object[] { deviceType });
			
			// only LTO, DS5K and GENERIC device families are allowed
			int devFamilyType = devType.getBaseDeviceFamily();
			if( devFamilyType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() ||
				devFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() ||
				devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() ) {
				return devType.getInstanceId();
			} else {
			    throw new KLMException( "CTGKM1146E", new Object[] {deviceType} );
			}
		}
	}
}
