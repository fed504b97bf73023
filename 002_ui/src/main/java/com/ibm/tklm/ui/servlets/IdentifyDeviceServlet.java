package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.GroupService;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.mbeanclient.MachineIdentityService;
import com.ibm.tklm.mbeanclient.PendingAutoService;
import com.ibm.tklm.ui.util.JSONListComparator;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.management.JMRuntimeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet container may call doGet and doPost on one instance from many threads at once, so
 * every method here works only on locals and the static constants.
 */
public class IdentifyDeviceServlet extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -2433306315248910744L;

    private static final String CLASS_NAME = IdentifyDeviceServlet.class.getName();
    private static final KMSDebug debug = KMSDebug.getInstance();

    /**
     * Values of the actionRequest parameter; doGet and doPost compare them ignoring case, so
     * "GETDEVICES" also selects getDevices.
     */
    public static final String ACTION_GET_DS5K_DEVICES = "getDS5KDevices";
    public static final String ACTION_GET_DEVICES = "getDevices";
    public static final String ACTION_GET_DEVICES_FOR_ADMIN = "getDevicesForAdmin";
  	public static final String ACTION_DELETE_DEVICE = "deleteDevice";
  	public static final String ACTION_DELETE_DS5K_DEVICE  = "deleteDS5KDevice";
  	public static final String ACTION_SET_MACHINE_AFFINITY_SETTING = "setMachineAffinity";
  	public static final String ACTION_GET_MACHINE_AFFINITY_SETTING = "getMachineAffinity";
	public static final String ACTION_SET_AUTO_PENDING_AUTO_DISCOVERY_SETTING = "setAutoPendingAutoDiscovery";
	public static final String ACTION_GET_AUTO_PENDING_AUTO_DISCOVERY_SETTING = "getAutoPendingAutoDiscovery";
	public static final String ACTION_GET_MACHINE_IDENTIFIERS = "getMachineIdentifiers";
    public static final String ACTION_GET_MACHINE_TEXTS = "getMachineTexts";
    public static final String ACTION_GET_MACHINE_TEXT = "getMachineText";
    public static final String ACTION_HAS_MACHINE_IDENTIFIERS = "hasMachineIdentifiers";

  	/**
  	 * Configuration property names; the machine affinity name is both written through
  	 * ConfigService and read back from the device type's attribute set.
  	 */
  	public static final String MACHINE_AFFINITY_PROPERTY = "device.enableMachineAffinity";
	public static final String AUTO_PENDING_AUTO_DISCOVERY_PROPERTY = "device.AutoPendingAutoDiscovery";
	public static final String ADD_NEW_CERTS_TO_PENDING = "AddNewCertsToPending";
	public static final String ACTION_GET_PENDING_DEVICES = "getPendingDevices";
	public static final String ACTION_GET_PENDING_DEVICE_COUNT = "getPendingDeviceCount";
	public static final String ACTION_ACCEPT_PENDING_DEVICE = "acceptPendingDevice";
	public static final String ACTION_REJECT_PENDING_DEVICE = "rejectPendingDevice";
	public static final String ACTION_SET_ADD_NEW_CERTS_TO_PENDING = "setAddNewCertsToPending";
	public static final String ACTION_GET_AUTO_ADD_NEW_CERTS_TO_PENDING = "getAddNewCertsToPending";
	
	public static final String PROPERTY_TO_SET = "property";
  	public static final String PROPERTY_VALUE = "propertyValue";

	/**
	 * These are resource keys, not display text: PropertyResource turns them into the localized
	 * labels shown in place of blank key aliases and group names.
	 */
	private static final String SYSTEM_DEFAULT = "com.ibm.tklm.ui.SYSTEM_DEFAULT";
	private static final String PARTNER_DEFAULT = "com.ibm.tklm.ui.PARTNER_DEFAULT";
	
    /**
     * Handles the read actions; each branch prints the JSON returned by its helper. An
     * actionRequest that matches no branch, including a missing one, prints nothing, so the client
     * gets an empty body after the flush and close.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
		// Encoding and headers are set before the output stream is fetched or written; no-store
		// and an Expires date of 0 stop browsers from caching these lists.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");			// encode output to UTF-8 to support non-English characters
		response.setHeader("Cache-Control", "no-store"); 
    	response.setDateHeader("Expires", 0);
    	
    	// The request locale selects the language of the default-key labels that getDevices
    	// builds.
    	Locale locale = request.getLocale();
    	ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		debug.trace("console", CLASS_NAME, "doGet()", "In IdentifyDeviceServlet with action: " + actionRequest);
		
		try {
	    	if (ACTION_GET_DEVICES.equalsIgnoreCase(actionRequest)) {
	    		String deviceType = request.getParameter("deviceType");
	    		out.print("/*" + getDevices(deviceType, locale) + "*/");
	    	}
	    	else if (ACTION_GET_DS5K_DEVICES.equalsIgnoreCase(actionRequest)) {
	    		String deviceType = request.getParameter("deviceType");
	    		out.print("/*" + getDS5KDevices(deviceType, locale) + "*/");
	    	}
	    	else if (ACTION_GET_MACHINE_IDENTIFIERS.equalsIgnoreCase(actionRequest)) {
	    		String deviceFamilyId = request.getParameter("deviceFamilyId");
	    		out.print("/*" + getMachineIdentifiers(deviceFamilyId) + "*/");
	    	}
	    	else if (ACTION_GET_MACHINE_TEXTS.equalsIgnoreCase(actionRequest)) {
	    		String deviceFamilyId = request.getParameter("deviceFamilyId");
	    		out.print("/*" + getMachineTexts(deviceFamilyId) + "*/");
	    	}
	    	else if (ACTION_GET_MACHINE_TEXT.equalsIgnoreCase(actionRequest)) {
	    		String deviceFamilyId = request.getParameter("deviceFamilyId");
	    		String machineId = request.getParameter("machineId");
	    		out.print("/*" + getMachineText(deviceFamilyId, machineId) + "*/");
	    	}
	    	else if (ACTION_HAS_MACHINE_IDENTIFIERS.equalsIgnoreCase(actionRequest)) {
	    		String deviceFamilyId = request.getParameter("deviceFamilyId");
	    		out.print("/*" + hasMachineIdentifiers(deviceFamilyId) + "*/");
	    	}
	    	else if (ACTION_GET_DEVICES_FOR_ADMIN.equalsIgnoreCase(actionRequest)) {
	    		// The admin action uses the same getDevices call, so both actions return identical
	    		// rows for a device type.
	    		String deviceType = request.getParameter("deviceType");
	    		out.print("/*" + getDevices(deviceType, locale) + "*/");
	    	}
			else if (ACTION_GET_MACHINE_AFFINITY_SETTING.equalsIgnoreCase(actionRequest))
			{
            	String deviceType = request.getParameter("deviceType");
            	// The three settings getters print their JSONResult without the comment markers
            	// that the list actions use.
            	out.print(getMachineAffinitySetting(deviceType));
			}
			else if(ACTION_GET_AUTO_PENDING_AUTO_DISCOVERY_SETTING.equalsIgnoreCase(actionRequest))
			{
				String deviceFamily = request.getParameter("deviceTypeName"); //id = deviceTypeName
				out.print(getAutoPendingAutoDiscoverySetting(deviceFamily));
			}
			else if(ACTION_GET_AUTO_ADD_NEW_CERTS_TO_PENDING.equalsIgnoreCase(actionRequest))
			{
				String deviceFamily = request.getParameter("deviceTypeName"); //id = deviceTypeName
				out.print(getAddCertsToPendingSetting(deviceFamily));
			}
			else if (ACTION_GET_PENDING_DEVICES.equalsIgnoreCase(actionRequest))
			{
				out.print("/*" + getPendingDevices() + "*/");
			}
			else if (ACTION_GET_PENDING_DEVICE_COUNT.equalsIgnoreCase(actionRequest)) {
				out.print("/*" + getPendingDeviceCount() + "*/");
			}
		} catch (Exception e) {
			// Any exception lands here, including a NumberFormatException from a non-numeric
			// deviceFamilyId. The empty message id leaves only the exception's own text in the
			// reply. The return skips the flush and close below because writeException has already
			// closed the stream.
			handleException(e, "doGet", "error", "", request, response);
			return;
		}
    	
		out.flush();
		out.close();
    }
    
    /**
     * Handles the write actions. Each helper either completes, and the shared status-0 reply below
     * is sent, or throws. When it throws, handleException writes a status-1 reply using that
     * branch's message id and the method returns early. An unknown or missing actionRequest also
     * falls through to the status-0 reply.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");			// encode output to UTF-8 to support non-English characters
		response.setHeader("Cache-Control", "no-store"); 
    	response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();
		String actionRequest = request.getParameter("actionRequest");
		
		debug.trace("console", CLASS_NAME, "doPost()", "In IdentifyDeviceServlet with action: " + actionRequest);
		if (ACTION_SET_MACHINE_AFFINITY_SETTING.equalsIgnoreCase(actionRequest))
		{
			try {
				setMachineAffinitySetting(request);
			}
			catch (Exception e)
			{
				// Each write branch passes its own message id; handleException resolves it into
				// the first part of the error text.
				handleException(e, "doPost", "error", "CTGKM1205E", request, response);
				return;
			}
		}
	        else if (ACTION_SET_AUTO_PENDING_AUTO_DISCOVERY_SETTING.equalsIgnoreCase(actionRequest))
		{
			try
			{
				setAutoPendingAutoDiscoverySetting(request);
			}
			catch (Exception e)
			{
				handleException(e, "doPost", "error", "CTGKM1206E", request, response);
				return;
			}
		}
		else if (ACTION_SET_ADD_NEW_CERTS_TO_PENDING.equalsIgnoreCase(actionRequest))
		{
			try
			{
				setAddNewCertsToPendingSetting(request);
			}
			catch (Exception e)
			{
				handleException(e, "doPost", "error", "CTGKM1206E", request, response);
				return;
			}
		}
		else if (ACTION_DELETE_DEVICE.equalsIgnoreCase(actionRequest)) {
			try {
					deleteDevices(request);
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0202E", request, response);
				return;
			}
		}
		else if (ACTION_DELETE_DS5K_DEVICE.equalsIgnoreCase(actionRequest)) {
			try {
					deleteDS5KDevices(request);
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0202E", request, response);
				return;
			}
		}
		else if (ACTION_ACCEPT_PENDING_DEVICE.equalsIgnoreCase(actionRequest)) {
			try {
					acceptPendingDevices(request);
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM1210E", request, response);
				return;
			}
		}
		else if (ACTION_REJECT_PENDING_DEVICE.equalsIgnoreCase(actionRequest)) {
			try {
					rejectPendingDevices(request);
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM1211E", request, response);
				return;
			}
		}
		
		// Status 0 with empty data and message fields signals success; write actions return no
		// payload.
		JSONResult result = new JSONResult(0, "", "", "");
    	out.print(result.toString());
    	out.flush();
		out.close();
    }
    
    /**
     * Lists every device of the given type as DS5K rows and returns {"items": [...]}. A
     * KLMException from the list call or from addDS5KDevicesToList is only traced. The caller
     * therefore still gets whatever rows were added before the failure, possibly none.
     */
    private String getDS5KDevices(String deviceType, Locale locale) {
    	debug.entry("console", CLASS_NAME, "getDS5KDevices()");

    	debug.trace("console", CLASS_NAME, "getDS5KDevices()", "for device type " + deviceType);
    	JSONArray devices = new JSONArray();
    	
    	Collection devCol = null;
		try {
			DeviceService deviceService = DeviceService.getInstance();
			// Get all devices for the device type	
	    	devCol = deviceService.deviceList(null, deviceType);

	    	if (devCol != null && devCol.size() > 0) {
    			// Add all devices to the list
    			addDS5KDevicesToList(deviceType, devices, devCol);
    		}
		} 
		catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "getDS5KDevices()", e);
		}
	    	
    	// devCol stays null when the list call threw, so the traced count is then 0.
    	int count = (devCol == null ? 0 : devCol.size());
    	debug.trace("console", CLASS_NAME, "getDS5KDevices()", "Device list has " + count + " devices.");
	    	
    	

        JSONObject result = new JSONObject();
    	result.put("items", devices);

    	return result.toString();
    }
    
    /**
     * Converts the numeric family id to a family name and lists that family's machines. Returns
     * {"identifier": "name", "items": [...]}, where each item uses the machine id as both name and
     * label. A KLMException is traced and produces an empty items array. A non-numeric id throws
     * NumberFormatException out to doGet.
     */
    private String getMachineIdentifiers(String deviceFamilyId) {
    	debug.entry("console", CLASS_NAME, "getMachineIdentifiers()");

	String deviceFamily = KLMDeviceType.BaseDeviceFamily.getFamilyName(Integer.parseInt(deviceFamilyId));

    	debug.trace("console", CLASS_NAME, "getMachineIdentifiers()", "for device family " + deviceFamily);
    	JSONArray machineIds = new JSONArray();
    	
    	Collection<KLMMachineIdentifier> machineIdentifiers = null;
		try {
			MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
			machineIdentifiers = machineIdentityService.listMachines(deviceFamily);
			
			if (machineIdentifiers != null) 
			{
				Iterator ite = machineIdentifiers.iterator();
				KLMMachineIdentifier machineIdentifier = null;
				while (ite.hasNext())
   				{
					machineIdentifier = (KLMMachineIdentifier)ite.next();
					OrderedJSONObject machineId = new OrderedJSONObject();
					machineId.put("name", machineIdentifier.getMachineID());
					machineId.put("label", machineIdentifier.getMachineID());
					machineIds.add(machineId);
				}				
			}
		} 
		catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "getMachineIdentifiers()", e);
		}
	    	
        JSONObject result = new JSONObject();
    	result.put("identifier", "name");
    	// Sorting runs after the KLMException handler, so it also runs on the empty array left by
    	// a failure.
    	Collections.sort(machineIds,new JSONListComparator("name")); //sort the machine Ids in the given JSON array
    	result.put("items", machineIds);
    	
    	debug.trace("console", CLASS_NAME, "getMachineIdentifiers()", result.toString());

    	return result.toString();
    }

    /**
     * Returns the same {identifier, items} shape as getMachineIdentifiers, keyed by machine text
     * instead of machine id. For example, machines with texts "rack1", null and "" yield two
     * items, "rack1" and "". Duplicate non-empty texts are not merged, so two machines both texted
     * "rack1" give two items.
     */
    private String getMachineTexts(String deviceFamilyId) {
       	debug.entry("console", CLASS_NAME, "getMachineTexts()");

    	String deviceFamily = KLMDeviceType.BaseDeviceFamily.getFamilyName(Integer.parseInt(deviceFamilyId));

       	debug.trace("console", CLASS_NAME, "getMachineTexts()", "for device family " + deviceFamily);
       	JSONArray machineTexts = new JSONArray();
       	
       	Collection<KLMMachineIdentifier> machineIdentifiers = null;
   		try {
   			MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
   			machineIdentifiers = machineIdentityService.listMachines(deviceFamily);
   			
   			if (machineIdentifiers != null) 
   			{
   				Iterator ite = machineIdentifiers.iterator();
   				KLMMachineIdentifier machineIdentifier = null;
   				// only one empty entry is listed, however many machines lack a text
   				boolean emptyOption = false;
   				while (ite.hasNext())
   				{
   					machineIdentifier = (KLMMachineIdentifier)ite.next();  
   					String machineTxt = machineIdentifier.getMachineText();
   					// Only the first machine without text adds the single "" option; any later
   					// machine without text is skipped.
   					if ((!emptyOption) && (machineTxt == null || machineTxt.length() == 0)) {
   						OrderedJSONObject machineText = new OrderedJSONObject();
   						machineText.put("name", "");
   						machineText.put("label", "");
   						machineTexts.add(machineText);		
   						emptyOption = true;
   					}
   					else if (machineTxt != null && machineTxt.length() > 0) {
   						OrderedJSONObject machineText = new OrderedJSONObject();
   						machineText.put("name", machineTxt);
   						machineText.put("label", machineTxt);					
   						machineTexts.add(machineText);
   					}
   				}				
   			}
   		} 
   		catch (KLMException e) {
   			debug.trace("console", CLASS_NAME, "getMachineTexts()", e);
   		}
   	    	
           JSONObject result = new JSONObject();
       	result.put("identifier", "name");
       	// Items are ordered by their name value through JSONListComparator, so the empty option's
       	// position is decided by that comparator and not by when it was added.
       	Collections.sort(machineTexts,new JSONListComparator("name")); //sort the machine texts in the given JSON array
       	result.put("items", machineTexts);
       	
       	debug.trace("console", CLASS_NAME, "getMachineTexts()", result.toString());

       	return result.toString();
    }
    
    /**
     * Finds one machine's text within a family and returns it as JSONResult data {"machineText":
     * ...}. The scan stops at the first machine whose id equals machineId and whose text is
     * non-null; a matching machine with null text is passed over. With a null deviceFamilyId, no
     * match, or a KLMException, the text stays "".
     */
    private String getMachineText(String deviceFamilyId, String machineId) {
    	debug.entry("console", CLASS_NAME, "getMachineText()");
       	
    	Collection<KLMMachineIdentifier> machineIdentifiers = null;
    	
    	String machineText = "";
		try {
			if (deviceFamilyId != null) {
				String deviceFamily = KLMDeviceType.BaseDeviceFamily.getFamilyName(Integer.parseInt(deviceFamilyId));
				MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
				machineIdentifiers = machineIdentityService.listMachines(deviceFamily);
			}
			
			if (machineIdentifiers != null) 
			{
				Iterator ite = machineIdentifiers.iterator();
				KLMMachineIdentifier machineIdentifier = null;
				String match_machineId;
				String match_machineTxt;
				while (ite.hasNext())
   				{
					machineIdentifier = (KLMMachineIdentifier)ite.next();
					match_machineId = machineIdentifier.getMachineID();
					match_machineTxt = machineIdentifier.getMachineText();
					// The id comparison is case-sensitive, so ids that differ only in letter case
					// do not match.
					if (machineId.equals(match_machineId) && match_machineTxt != null) {
						machineText = match_machineTxt;
						break;
					}
				}
			}
		} 
		catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "getMachineInfo()", e);
		}
		
    	JSONObject data = new JSONObject();
		data.put("machineText", machineText);
		
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.exit("console", CLASS_NAME, "getMachineText()");
		return result.toString();
    }

    /**
     * Reports whether the family has at least one listed machine, as JSONResult data
     * {"hasMachineIdentifiers": true|false}. A null family id or a KLMException leaves the
     * collection null, which reports false.
     */
    private String hasMachineIdentifiers(String deviceFamilyId) {
    	debug.entry("console", CLASS_NAME, "hasMachineIdentifiers()");
       	
		debug.trace("console", CLASS_NAME, "hasMachineIdentifiers()", "for device family ID " + deviceFamilyId);
		Collection<KLMMachineIdentifier> machineIdentifiers = null;
    	
		try {
			if (deviceFamilyId != null) {
				String deviceFamily = KLMDeviceType.BaseDeviceFamily.getFamilyName(Integer.parseInt(deviceFamilyId));
				MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
				machineIdentifiers = machineIdentityService.listMachines(deviceFamily);
			}
			
		} 
		catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "hasMachineIdentifiers()", e);
		}
		
		boolean hasMachineIdentifiers = (machineIdentifiers != null && machineIdentifiers.size() > 0 ? true : false);
		
    	JSONObject data = new JSONObject();
		data.put("hasMachineIdentifiers", hasMachineIdentifiers);
		
		JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, "hasMachineIdentifiers()", result.toString());
		return result.toString();
    }

    /**
     * Lists the devices of one type and builds rows whose columns depend on the type's base
     * family; TS3592, LTO and DS8K each have their own row builder. Any other family yields
     * {"items": []}.
     */
    private String getDevices(String deviceType, Locale locale) throws KLMException {
    	debug.entry("console", CLASS_NAME, "getDevices()");

    	debug.trace("console", CLASS_NAME, "getDevices()", "for device type " + deviceType);
    	JSONArray devices = new JSONArray();
    	
    	Collection devCol = null;
    	// Starts at -1 so that a failed type lookup matches none of the family ordinals below and
    	// produces no rows.
    	int deviceFamilyId = -1;
		try {
			DeviceService deviceService = DeviceService.getInstance();
			// If lookupDeviceType throws, deviceList is never called, so devCol also stays null.
			deviceFamilyId = deviceService.lookupDeviceType(deviceType).getBaseDeviceFamily();
			// Get all devices for the device type	
	    	devCol = deviceService.deviceList(null, deviceType);
		} 
		catch(Exception exc1) {
		       	// Exceptions from the two service calls stop here, but exceptions thrown by the
		       	// row builders below still propagate to doGet.
		       	debug.trace("console", CLASS_NAME, "getDevices()", "Exception getting device list");
		    	debug.trace("console", CLASS_NAME, "getDevices()", "EXCEPTION: " + exc1.getStackTrace());
		}
	    	
		PropertyResource pr = new PropertyResource();
    	pr.setLocale(locale);
		
		// Family ids are compared with enum ordinals, so the service's base family numbers must
		// follow the declaration order of BaseDeviceFamily.
		if (KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == deviceFamilyId) {
	    	if (devCol != null && devCol.size() > 0) {
	    		// Add all devices to the list
	    		addJAGDevicesToList(devices, devCol, pr);
	    	}
		}
		else if (KLMDeviceType.BaseDeviceFamily.LTO.ordinal() == deviceFamilyId) {
	    	if (devCol != null && devCol.size() > 0) {
	    		// Add all devices to the list
	    		addLTO4DevicesToList(devices, devCol, pr);
	    	}
		}
		else if (KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() == deviceFamilyId) { 
	    	if (devCol != null && devCol.size() > 0) {
	    		// Add all devices to the list
	    		addDS8KDevicesToList(devices, devCol, pr);
	    	}
		}
    	int count = (devCol == null ? 0 : devCol.size());
    	debug.trace("console", CLASS_NAME, "getDevices()", "Device list has " + count + " devices.");
	    	
        JSONObject result = new JSONObject();
    	result.put("items", devices);

    	return result.toString();
    }
    
	/**
	 * Appends one or more rows per device to devices. For each device it maps key aliases to times
	 * from the latest audit records. It then resolves the device's key group by name to find the
	 * group's last active key, and emits rows that combine device, key and machine fields. With
	 * machine affinity on and affinities present, one row is emitted per affinity; otherwise a
	 * single row has empty machine fields. Example: affinity on with machines M1 and M2 gives two
	 * rows that share serialNumber and uuid, with machineId M1 and M2.
	 */
	private void addDS5KDevicesToList(String deviceType, JSONArray devices, Collection deviceCol) throws KLMException {

		debug.entry("console", CLASS_NAME, "addDS5KDevicesToList()");

		DeviceService deviceService = DeviceService.getInstance();

		boolean isMachineAffinityEnabled = false;
		
		// The setting is read once for the whole type, not per device. If it cannot be read,
		// isMachineAffinityEnabled returns false and every device gets a single row.
		isMachineAffinityEnabled = isMachineAffinityEnabled(deviceType);
		
		MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
		GroupService groupService = GroupService.getInstance();
		
		if (deviceCol != null) {
			Iterator devIter = deviceCol.iterator();
			while (devIter.hasNext()) {
				KLMDevice next = (KLMDevice) devIter.next();
				String serialNumber = next.getSerialNumber();
				// Null serial, text and group name become "" so the rows never carry null for
				// them; the possibly empty serial is also the key for the audit search below.
				serialNumber = (serialNumber == null ? "" : serialNumber);

				String deviceText = next.getDeviceText();
				deviceText = (deviceText == null ? "" : deviceText);

				String keyGroupName = next.getSymAlias();
				keyGroupName = (keyGroupName == null ? "" : keyGroupName);
				
				String uuid = next.getDeviceUuid();
				
				// The affinity list is fetched for every device but is used only in the affinity
				// branch further down.
				Collection<KLMMachineIdentifier> klmMachineIdentifier = machineIdentityService.listMachinesAffinities(uuid);
               	
				Map<String,Date> keyDateMap = new HashMap<String,Date>();
				Collection<KLMDeviceAudit> auditData = deviceService.searchLatestDeviceAuditMetaForDevice(serialNumber);
        	    Iterator ite = auditData.iterator();
        	    KLMDeviceAudit deviceAudit = null;
        	    // When several audit records carry the same alias, the last one iterated wins in
        	    // keyDateMap; records without an alias are ignored.
        	    while (ite.hasNext())
   				{
					deviceAudit = (KLMDeviceAudit)ite.next();
					if (deviceAudit.getKeyAlias1() != null) {
						keyDateMap.put(deviceAudit.getKeyAlias1(), deviceAudit.getTimeStamp());
					}
				}   
				KLMKeyGroup groupTemplate = new KLMKeyGroup();
				groupTemplate.setGroupName(keyGroupName);
				// The template carries only the group name. A null result leaves key group id,
				// current key and usage date all empty.
				KLMKeyGroup klmGroup = (KLMKeyGroup)groupService.getGroup(groupTemplate);
				String keyGroupId = "";
				String keyAlias = "";
				String usageDate = "";
				if (klmGroup != null) {
					keyGroupId = klmGroup.getUuid();
					String keyId = klmGroup.getLastActiveMember();
					
					KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
					KLMKey klmKey = keyCertManagement.searchKey(keyId);
					// usageDate is filled only when the group's current key alias also appears
					// among the device's audit records; otherwise it stays "" even though
					// currentKey is set.
					if (klmKey != null) {
					    keyAlias = klmKey.getAlias();
						Date usageDateObj = keyDateMap.get(klmKey.getAlias());
						if (usageDateObj != null) {
							// A fresh SimpleDateFormat is made for each use because that class is
							// not thread-safe and requests run concurrently; it formats in the
							// server's default time zone.
							DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							usageDate = dateFormat.format(usageDateObj).toString();
						}
					}
				}
				// An exception from this lookup ends the loop; getDS5KDevices then returns only
				// the rows added so far.
				String devType = deviceService.lookupDeviceType(next.getDeviceType()).getName();
				String description = next.getDescription();
				description = (description == null) ? "" : description; 
            
				String machineUuid = "";
				String machineId = "";
				String machineText = "";
				if (isMachineAffinityEnabled && klmMachineIdentifier != null && klmMachineIdentifier.size() > 0) {  
					Iterator itr = klmMachineIdentifier.iterator();
					KLMMachineIdentifier identifier = null;
					while (itr.hasNext()) {
						identifier = (KLMMachineIdentifier)itr.next();
						
						// The three machine variables are reassigned for each affinity before its
						// row is built, so each row shows its own machine.
						machineUuid = identifier.getUuid();
						machineId = identifier.getMachineID();
						machineText = identifier.getMachineText();
									
						OrderedJSONObject device = new OrderedJSONObject();
						device.put("serialNumber", serialNumber);
						device.put("machineId", machineId);
						device.put("machineText", machineText);
						device.put("deviceText", deviceText);
						device.put("currentKey", keyAlias);
						device.put("description", description);
						device.put("key_group_uuid", keyGroupId);
						device.put("key_group_name", keyGroupName);
						device.put("uuid", uuid);
						device.put("deviceType", devType);
						device.put("machineUuid", machineUuid);
						device.put("usageDate", usageDate);
						devices.add(device);	
					}
				}
				else {
					// Reached when affinity is off or the affinity list is null or empty; the
					// machine fields keep their "" initial values.
					OrderedJSONObject device = new OrderedJSONObject();
					device.put("serialNumber", serialNumber);
					device.put("machineId", machineId);
					device.put("machineText", machineText);
					device.put("deviceText", deviceText);
					device.put("currentKey", keyAlias);		
					device.put("description", description);
					device.put("key_group_uuid", keyGroupId);
					device.put("key_group_name", keyGroupName);
					device.put("uuid", uuid);
					device.put("deviceType", devType);
					device.put("machineUuid", machineUuid);
					device.put("usageDate", usageDate);
					devices.add(device);				
				}
			}
		}
		
		debug.exit("console", CLASS_NAME, "addDS5KDevicesToList()");
	}
    
	/**
	 * Builds one TS3592 row per device with its two certificate aliases. A null or whitespace-only
	 * first alias is shown as the localized SYSTEM_DEFAULT text, and a blank second alias as the
	 * PARTNER_DEFAULT text. For example, aliases "" and "certB" show the system default label and
	 * certB. getDevices calls this only with a non-null, non-empty collection.
	 */
	private void addJAGDevicesToList(JSONArray devices, Collection deviceCol, PropertyResource pr) throws KLMException {
		DeviceService deviceService = DeviceService.getInstance();

		Iterator devIter = deviceCol.iterator();
		while (devIter.hasNext()) {
			KLMDevice next = (KLMDevice) devIter.next();
			String serialNumber = next.getSerialNumber();
			
			String primaryCert = next.getKeyAlias1();
			primaryCert = (primaryCert == null || primaryCert.trim().length() == 0 ? pr.getString(SYSTEM_DEFAULT) : primaryCert);
			
			String secondaryCert = next.getKeyAlias2();
			secondaryCert = (secondaryCert == null || secondaryCert.trim().length() == 0 ? pr.getString(PARTNER_DEFAULT) : secondaryCert);
        	
			String uuid = next.getDeviceUuid();
        	String devType = deviceService.lookupDeviceType(next.getDeviceType()).getName();

            OrderedJSONObject device = new OrderedJSONObject();
    		device.put("serialNumber", serialNumber);
    		device.put("primaryCert", primaryCert);
    		device.put("secondaryCert", secondaryCert);
    		device.put("uuid", uuid);
    		device.put("deviceType", devType);
    		devices.add(device);
		}		
	}
	
	/**
	 * Builds one DS8K row per device, with its two key aliases as imageCert and imageSecCert. Only
	 * the second alias is replaced by "" when null; the first is put as returned, and no default
	 * labels are applied.
	 */
	private void addDS8KDevicesToList(JSONArray devices, Collection deviceCol, PropertyResource pr) throws KLMException {
		DeviceService deviceService = DeviceService.getInstance();

		Iterator devIter = deviceCol.iterator();
		while (devIter.hasNext()) {
			KLMDevice next = (KLMDevice) devIter.next();
			String serialNumber = next.getSerialNumber();

			String uuid = next.getDeviceUuid();
			String devType = deviceService.lookupDeviceType(next.getDeviceType()).getName();
			String imageCert = next.getKeyAlias1();
			String imageSecCert = next.getKeyAlias2();
			imageSecCert = (imageSecCert == null ? "" : imageSecCert);

            OrderedJSONObject device = new OrderedJSONObject();
    		device.put("serialNumber", serialNumber);
    		device.put("imageCert", imageCert);
    		device.put("imageSecCert", imageSecCert);
    		device.put("uuid", uuid);
    		device.put("deviceType", devType);
    		devices.add(device);
		}		
	}

	/**
	 * Builds one LTO row per device and tags each with an isGroup code for its key group name. The
	 * code is "..." when the name equals the localized system default text, "1" when it matches an
	 * existing group name, and "2" otherwise; both comparisons ignore case. A blank getSymAlias
	 * value is first replaced by the default text, so it always gets "...".
	 */
	private void addLTO4DevicesToList(JSONArray devices, Collection deviceCol, PropertyResource pr) throws KLMException {
		DeviceService deviceService = DeviceService.getInstance();

		Iterator devIter = deviceCol.iterator();
		while (devIter.hasNext()) {
			KLMDevice next = (KLMDevice) devIter.next();
			String serialNumber = next.getSerialNumber();
			
			String keyGroup = next.getSymAlias();
			keyGroup = (keyGroup == null || keyGroup.trim().length() == 0 ? pr.getString(SYSTEM_DEFAULT) : keyGroup);
			
			String uuid = next.getDeviceUuid();
        	        String devType = deviceService.lookupDeviceType(next.getDeviceType()).getName();
			Boolean isGroup = false;

			try {
				GroupService groupService = GroupService.getInstance();
				// The group list is fetched inside the device loop, once per device.
				Collection<KLMGroup> keyGroupCol = groupService.getGroupsWithoutMembers("keygroup");

				if (keyGroupCol != null && !keyGroupCol.isEmpty() ) {
				    Iterator keyGroupIter = keyGroupCol.iterator();
				    while (keyGroupIter.hasNext()) {
					KLMGroup klmGroup = (KLMGroup) keyGroupIter.next();
					String keyGroupName = klmGroup.getGroupName();
				
					debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()", "KeyGroupName: " + keyGroup);
					debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()", "KeyGroupNameInDB: " + keyGroupName);
					if (keyGroupName.equalsIgnoreCase(keyGroup)) {
					    isGroup = true;
					    break;
                                        }
				    }
				}
                        }
			catch (Exception exc) {
				// A failure while listing or comparing groups is traced and treated as no match,
				// so the row gets "2" unless the default check applies.
				String exceptionTrace = exc.getMessage();
                                debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()", "ExceptionError: " + exceptionTrace);
				isGroup = false;
			}

                        OrderedJSONObject device = new OrderedJSONObject();
			device.put("serialNumber", serialNumber);
			// The default check runs first. A group whose name equals the default label therefore
			// still produces "..." rather than "1".
			if (keyGroup.equalsIgnoreCase(pr.getString(SYSTEM_DEFAULT)))
			    device.put("isGroup", "...");
                        else if (isGroup)
                            device.put("isGroup", "1");
		        else
		            device.put("isGroup", "2");
			device.put("keyGroup", keyGroup);
			device.put("uuid", uuid);
    		device.put("deviceType", devType);
    		devices.add(device);
		}		
	}
	
  	/**
  	 * Deletes the devices listed in the form_data parameter, a JSON object whose "rows" array
  	 * holds objects with a "uuid". Rows are deleted one by one in array order. If a delete throws,
  	 * later rows are not attempted and earlier deletions are not undone here. A row without uuid
  	 * passes "" to deviceDelete.
  	 */
  	private void deleteDevices(HttpServletRequest request) throws KLMException, IOException {
		
  		debug.entry("console", CLASS_NAME, "deleteDevices()");
		
  		// A parse failure or a missing "rows" array propagates to doPost, which reports it with
  		// the delete message id.
  		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
        JSONArray tableRows = (JSONArray)formData.get("rows");
        
        DeviceService deviceService = DeviceService.getInstance();
        
        Iterator tableRowsIte = tableRows.iterator();
        while (tableRowsIte.hasNext()) 
        {
        	JSONObject rowData = (JSONObject)tableRowsIte.next();
        	String deviceUuid = getPropertyFromJSONObject(rowData, "uuid");
        	String deviceSerialNumber = getPropertyFromJSONObject(rowData, "serialNumber");
        	debug.trace("console", CLASS_NAME, "deleteDevices()", "Device: " + deviceSerialNumber + " Uuid: " + deviceUuid);
        	deviceService.deviceDelete(deviceUuid);
        }
        
  		debug.exit("console", CLASS_NAME, "deleteDevices()");
	}
  	
  	/**
  	 * Processes rows like deleteDevices, but each row may name a machine. With a machineId, only
  	 * that machine's link to the device is removed and the device stays. Without one, the device
  	 * itself is deleted, and when affinity is off its machine links are removed first. Example:
  	 * rows {uuid U, machineId M1} then {uuid U, machineId ""} remove the U–M1 link and then delete
  	 * U.
  	 */
  	private void deleteDS5KDevices(HttpServletRequest request) throws KLMException, IOException {
		
  		debug.entry("console", CLASS_NAME, "deleteDS5KDevices()");
		
	    	JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
        	JSONArray tableRows = (JSONArray)formData.get("rows");
        	
        	DeviceService deviceService = DeviceService.getInstance();
            // The setting is read once, for the DS5K family name, not for each row's own device
            // type.
            boolean isMachineAffinityEnable = isMachineAffinityEnabled(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName());

            Iterator tableRowsIte = tableRows.iterator();
        	while (tableRowsIte.hasNext()) {
            	JSONObject rowData = (JSONObject)tableRowsIte.next();
        	    String deviceUuid = getPropertyFromJSONObject(rowData, "uuid");
        	    String deviceSerialNumber = getPropertyFromJSONObject(rowData, "serialNumber");
        	    String machineId = getPropertyFromJSONObject(rowData, "machineId");
        	    String machineText = getPropertyFromJSONObject(rowData, "machineText");
        	    debug.trace("console", CLASS_NAME, "deleteDS5KDevices()", "Device: " + deviceSerialNumber + " Uuid: " + deviceUuid);
        	    // Any text that contains "null", such as the literal "null", is cleared before it
        	    // is passed to removeDevice.
        	    if (machineText.contains("null")) machineText = "";
        	    if(machineId != null && machineId.length() > 0) {
        	    	MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
                	machineIdentityService.removeDevice(deviceUuid, machineId, machineText);
        	    }
        	    else {
        	    	// When affinity is on, the device is deleted without this method removing its
        	    	// links first.
        	    	if(!isMachineAffinityEnable) {
        	    		MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
        	    		Collection<KLMMachineIdentifier> machineIdentifiers = machineIdentityService.listMachinesAffinities(deviceUuid);
        	    		for (KLMMachineIdentifier machineIdentifier : machineIdentifiers) {
        	    			machineIdentityService.removeDevice(deviceUuid, machineIdentifier.getMachineID(), machineIdentifier.getMachineText());
        	    		}
        	    	}
	        	    debug.trace("console", CLASS_NAME, "deleteDS5KDevices()", "Device: " + deviceSerialNumber + " Uuid: " + deviceUuid);
        	    	deviceService.deviceDelete(deviceUuid);
        	    }
        	}
        
        	debug.exit("console", CLASS_NAME, "deleteDS5KDevices()");
	}
  	
  	/**
  	 * Stores the machine affinity flag for one device type. propertyValue becomes true only for
  	 * "true" in any letter case; any other value stores false. deviceTypeVersion must parse as an
  	 * int and is passed with the update. A ConcurrentUpdateException from that update is rethrown
  	 * as a KLMException with its own message id, which doPost then prefixes with the affinity
  	 * message id.
  	 */
  	private void setMachineAffinitySetting(HttpServletRequest request) throws KLMException, IOException
	{
		debug.entry("console", CLASS_NAME, "setMachineAffinitySetting");

		String deviceType 			= request.getParameter("deviceType");
		String deviceTypeVersion 	= request.getParameter("deviceTypeVersion");
		String checkboxValue 		= request.getParameter(PROPERTY_VALUE);
		Boolean isMachineAffinityEnabled = checkboxValue.equalsIgnoreCase("true");
		int version = Integer.parseInt(deviceTypeVersion);

		try {
			ConfigService configService = ConfigService.getInstance();
			configService.updateConfigEntry(version, MACHINE_AFFINITY_PROPERTY, isMachineAffinityEnabled.toString(), deviceType);
		}
		catch (ConcurrentUpdateException e)
		{
			throw new KLMException("CTGKM1209E", e);
		}
		
		debug.trace("console", CLASS_NAME, "setMachineAffinitySetting", "Setting " + MACHINE_AFFINITY_PROPERTY + ": " + checkboxValue);
		
		debug.exit("console", CLASS_NAME, "setMachineAffinitySetting");
	}


	/**
	 * Reads the auto-pending auto-discovery entry for the named device type and returns it as
	 * JSONResult data {"autoPendingAutoDiscovery": value}. A missing, blank or unreadable entry
	 * yields "0". Every exception is traced and swallowed, so this action never reaches
	 * handleException.
	 */
	private String getAutoPendingAutoDiscoverySetting(String deviceTypeName)
	{	
		debug.entry("console", CLASS_NAME, "getAutoPendingAutoDiscoverySetting");
		String autoPendingAutoDiscovery = "0";	
		JSONObject data = new JSONObject();
		try{
			String autoPendingAutoDiscoveryProperty = AUTO_PENDING_AUTO_DISCOVERY_PROPERTY;
			ConfigService configService = ConfigService.getInstance();
			Object autoPendingAutoDiscoveryObj = configService.getConfigEntry(autoPendingAutoDiscoveryProperty, deviceTypeName);
			if((autoPendingAutoDiscoveryObj != null) && (autoPendingAutoDiscoveryObj.toString().trim().length()>0))
			{
				autoPendingAutoDiscovery = autoPendingAutoDiscoveryObj.toString();
				debug.trace("console", CLASS_NAME, "getAutoPendingAutoDiscoverySetting", "Auto pending auto discovery option: " + autoPendingAutoDiscovery);	
			}					
		}catch(Exception e){
			debug.trace("console", CLASS_NAME, "getAutoPendingAutoDiscoverySetting", e.getMessage());
		}		
                data.put("autoPendingAutoDiscovery", autoPendingAutoDiscovery);
		
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getAutoPendingAutoDiscoverySetting", result.toString());	
		return result.toString();
	}

	/**
	 * Writes propertyValue unchanged as the entry for deviceTypeName, with no validation or
	 * version check, unlike setMachineAffinitySetting. A missing propertyValue throws before any
	 * update is made.
	 */
	private void setAutoPendingAutoDiscoverySetting(HttpServletRequest request) throws KLMException, IOException
	{
		debug.entry("console", CLASS_NAME, "setAutoPendingAutoDiscoverySetting");
		String deviceTypeName 						=   request.getParameter("deviceTypeName");
		String autoPendingAutoDiscoveryProperty 	=   AUTO_PENDING_AUTO_DISCOVERY_PROPERTY;
		String autoPendingAutoDiscovery   	        =   request.getParameter(PROPERTY_VALUE).toString();
		debug.trace("console", CLASS_NAME, "setAutoPendingAutoDiscoverySetting", "Setting " + autoPendingAutoDiscoveryProperty + ": " + autoPendingAutoDiscovery + "  for group " + deviceTypeName);
		ConfigService configService = ConfigService.getInstance();
		configService.updateConfigEntry(autoPendingAutoDiscoveryProperty, autoPendingAutoDiscovery, deviceTypeName);
		debug.exit("console", CLASS_NAME, "setAutoPendingAutoDiscoverySetting");
	}

	/**
	 * Follows the same pattern as getAutoPendingAutoDiscoverySetting, for the AddNewCertsToPending
	 * entry, but the fallback value is "false".
	 */
	private String getAddCertsToPendingSetting(String deviceTypeName)
	{
		final String METHOD_NAME = "getAddCertsToPending";
		debug.entry("console", CLASS_NAME, METHOD_NAME);
		String addCertsToPending = "false";
		JSONObject data = new JSONObject();
		try {
			String addCertsToPendingProperty = ADD_NEW_CERTS_TO_PENDING;
			ConfigService configService = ConfigService.getInstance();
			Object addCertsToPendingObj = configService.getConfigEntry(addCertsToPendingProperty, deviceTypeName);
			if((addCertsToPendingObj != null) && (addCertsToPendingObj.toString().trim().length()>0))
			{
				addCertsToPending = addCertsToPendingObj.toString();
				debug.trace("console", CLASS_NAME, METHOD_NAME, "Add Certs to Pending option: " + addCertsToPending);
			}
		}catch(Exception e) {
			debug.trace("console", CLASS_NAME, METHOD_NAME, e.getMessage());
		}
		data.put("addCertsToPending", addCertsToPending);

		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, METHOD_NAME, result.toString());
		return result.toString();
	}

	/**
	 * Stores propertyValue unchanged for deviceTypeName; doPost reports its failures with the same
	 * message id as the auto-discovery setter.
	 */
	private void setAddNewCertsToPendingSetting(HttpServletRequest request) throws KLMException, IOException
	{
		final String METHOD_NAME = "setAddNewCertsToPending";
		debug.entry("console", CLASS_NAME, METHOD_NAME);
		String deviceTypeName 						=   request.getParameter("deviceTypeName");
		String addNewCertsToPendingProperty 	    = ADD_NEW_CERTS_TO_PENDING;
		String addNewCertsToPending                 = request.getParameter(PROPERTY_VALUE).toString();
		debug.trace("console", CLASS_NAME, METHOD_NAME, "Setting " + addNewCertsToPendingProperty + ": " + addNewCertsToPending + "  for group " + deviceTypeName);
		ConfigService configService = ConfigService.getInstance();
		configService.updateConfigEntry(addNewCertsToPendingProperty, addNewCertsToPending, deviceTypeName);
		debug.exit("console", CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Returns JSONResult data holding the affinity flag and the device type's current version,
	 * which setMachineAffinitySetting expects in deviceTypeVersion. If the type lookup fails,
	 * deviceTypeVersion is absent from the data while machineAffinity is still present.
	 */
	private String getMachineAffinitySetting(String deviceType)
	{
		debug.entry("console", CLASS_NAME, "getMachineAffinitySetting");
		JSONObject data = new JSONObject();
		
		boolean setting = isMachineAffinityEnabled(deviceType);
				
		data.put("machineAffinity", setting);
		
       	try
        {
            DeviceService deviceService = DeviceService.getInstance();
            data.put("deviceTypeVersion", deviceService.lookupDeviceType(deviceType).getVersion());
        }
        catch (KLMException e)
        {
    		debug.trace("console", CLASS_NAME, "getMachineAffinitySetting", e.getMessage());
        }
        
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getMachineAffinitySetting", result.toString());
		
		return result.toString();	
	}
	
	/**
	 * Reads the affinity attribute from the device type's attribute set, looked up by the type's
	 * instance id. Only a stored value equal to "true", ignoring case, enables it. A missing
	 * attribute, a failed lookup or any other exception is traced and returns false.
	 */
	private boolean isMachineAffinityEnabled(String deviceType) {
    
		boolean setting = false;
		try {
			DeviceService deviceService = DeviceService.getInstance();
			int deviceTypeId = deviceService.lookupDeviceType(deviceType).getInstanceId();
			Properties prop = deviceService.getDeviceTypeAttributes(deviceTypeId);

			String machineAffinity = (String)prop.get(MACHINE_AFFINITY_PROPERTY);
			setting = machineAffinity.equalsIgnoreCase(Boolean.TRUE.toString());
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "isMachineAffinityEnabled", e.getMessage());
		}
	
		return setting;
	}
	
	/**
	 * Lists devices awaiting approval in two passes and returns {"items": [...]}. The first pass
	 * emits one row per pending machine-device pair. The second adds rows for pending devices with
	 * no pair in the first list, matched by device uuid. Rows from both passes have the same keys;
	 * in second-pass rows the machine fields are empty.
	 */
	private String getPendingDevices() throws KLMException, Exception {
    	debug.entry("console", CLASS_NAME, "getPendingDevices()");

    	JSONArray pendingDevices = new JSONArray();
		PendingAutoService pendingAutoService = PendingAutoService.getInstance();
        DeviceService deviceService = DeviceService.getInstance();
		Collection pendingMachineDeviceCollection = new ArrayList();

		try {
				// If listing the pairs fails, the exception is rethrown to doGet and no rows are
				// built.
				pendingMachineDeviceCollection = pendingAutoService.listPendingMachineDevices();
		}
		catch(Exception e) {
				e.getStackTrace();
				throw e;
		}

        Iterator iterator = pendingMachineDeviceCollection.iterator();
        while (iterator.hasNext())
		{
       		KLMMachineDevice machineDevice = (KLMMachineDevice)iterator.next();
			String uuidMachineDevice = machineDevice.getMachineDeviceUuid();
			Date pendingDate = machineDevice.getPendingDate();
			KLMDevice device = machineDevice.getDevice();
			String uuidDevice = device.getDeviceUuid();
			String deviceSerialNumber = device.getSerialNumber(); 
			// The type is looked up twice: first by the device's type to get its name, then by
			// that name to get the base family id.
			String deviceType = deviceService.lookupDeviceType(device.getDeviceType()).getName(); 
			String deviceText = device.getDeviceText(); 	
			int deviceFamilyId = deviceService.lookupDeviceType(deviceType).getBaseDeviceFamily();
			
			String uuidMachineIdentifier = "";
			String machineId = "";
			String machineText = "";
			// A pair may lack a machine identifier, in which case its machine fields stay "".
			KLMMachineIdentifier machineIdentifier = machineDevice.getMachineID();
			if (machineIdentifier != null) {
				uuidMachineIdentifier = machineIdentifier.getUuid();
				machineId = machineIdentifier.getMachineID();
				machineText = machineIdentifier.getMachineText();
			}
        	OrderedJSONObject jsonObject = new OrderedJSONObject();
			String pendingDateString = "";
			if (pendingDate != null) {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				pendingDateString = dateFormat.format(pendingDate).toString();
			}
			jsonObject.put("pendingDate", pendingDateString);
			
			boolean hasDeviceText = false;
			if (deviceText != null) {
				deviceText = deviceText.trim();
				if (deviceText.length() > 0) {
			    	hasDeviceText = true;
				}
			}
			// deviceSerialOrText prefers the trimmed device text and falls back to the serial;
			// text "  " shows the serial, while " Lab A " shows "Lab A".
			if (hasDeviceText) {
				jsonObject.put("deviceSerialOrText", deviceText);
			}
			else {
				jsonObject.put("deviceSerialOrText", deviceSerialNumber);
			}
			jsonObject.put("deviceType", deviceType);

			boolean hasMachineText = false;
			if (machineText != null) {
				machineText = machineText.trim();
				if (machineText.length() > 0) {
			    	hasMachineText = true;
				}
			}
			// machineIdOrText likewise prefers the trimmed machine text over the machine id.
			if (hasMachineText) {
				jsonObject.put("machineIdOrText", machineText);
			}
			else {
				jsonObject.put("machineIdOrText", machineId);
			}
			
			jsonObject.put("uuidMachineDevice", uuidMachineDevice);
			jsonObject.put("uuidMachineIdentifier", uuidMachineIdentifier);
			jsonObject.put("machineId", machineId);
			jsonObject.put("machineText", machineText);
			jsonObject.put("uuidDevice", uuidDevice);
			jsonObject.put("deviceSerialNumber", deviceSerialNumber);
			// deviceText here is the trimmed value whenever it was non-null, not the raw stored
			// text.
			jsonObject.put("deviceText", deviceText);
			jsonObject.put("deviceFamilyId", deviceFamilyId);
			
			pendingDevices.add(jsonObject);
   		}
		
		// This call sits outside the try above, so its failures propagate straight to doGet.
		Collection<KLMDevice> pendingDeviceCollection = pendingAutoService.listPendingDevices(null);
        Iterator<KLMDevice> iterator2 = pendingDeviceCollection.iterator();
        while (iterator2.hasNext())
		{
			KLMDevice device = iterator2.next();
			String uuidDevice = device.getDeviceUuid();
			
			boolean found = false;
			// A device that appears in any pending pair is skipped. For example, device U pending
			// both alone and with machine M appears once, as the U–M row.
			Iterator iterTemp = pendingMachineDeviceCollection.iterator();
			while (iterTemp.hasNext()) {
				KLMMachineDevice machineDev = (KLMMachineDevice)iterTemp.next();
				KLMDevice dev = machineDev.getDevice();
				String devUuid = dev.getDeviceUuid();
				if (devUuid != null && devUuid.equals(uuidDevice)) {
					found = true;
					break;
				}
			}
			if (found) continue;
			
			Date pendingDate = device.getPendingDate();
			String deviceSerialNumber = device.getSerialNumber(); 
			String deviceType = deviceService.lookupDeviceType(device.getDeviceType()).getName(); 
			String deviceText = device.getDeviceText(); 	
			int deviceFamilyId = deviceService.lookupDeviceType(deviceType).getBaseDeviceFamily();
			
			String uuidMachineIdentifier = "";
			String machineId = "";
			String machineText = "";
        	OrderedJSONObject jsonObject = new OrderedJSONObject();
			String pendingDateString = "";
			if (pendingDate != null) {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				pendingDateString = dateFormat.format(pendingDate).toString();
			}
			jsonObject.put("pendingDate", pendingDateString);
			
			boolean hasDeviceText = false;
			if (deviceText != null) {
				deviceText = deviceText.trim();
				if (deviceText.length() > 0) {
			    	hasDeviceText = true;
				}
			}
			if (hasDeviceText) {
				jsonObject.put("deviceSerialOrText", deviceText);
			}
			else {
				jsonObject.put("deviceSerialOrText", deviceSerialNumber);
			}
			jsonObject.put("deviceType", deviceType);
			// With no machine, machineIdOrText falls back to the empty machine id.
			jsonObject.put("machineIdOrText", machineId);
			// acceptPendingDevices and rejectPendingDevices read only this key, so for these rows
			// they pass the device uuid to the pending service.
			jsonObject.put("uuidMachineDevice", uuidDevice);
			jsonObject.put("uuidMachineIdentifier", uuidMachineIdentifier);
			jsonObject.put("machineId", machineId);
			jsonObject.put("machineText", machineText);
			jsonObject.put("uuidDevice", uuidDevice);
			jsonObject.put("deviceSerialNumber", deviceSerialNumber);
			jsonObject.put("deviceText", deviceText);
			jsonObject.put("deviceFamilyId", deviceFamilyId);
			
			pendingDevices.add(jsonObject);
		}

        JSONObject result = new JSONObject();
    	result.put("items", pendingDevices);

		debug.exit("console", CLASS_NAME, "getPendingDevices()");
    	return result.toString();
	}
	
	/**
	 * Answers only whether anything is pending, as JSONResult data {"havePendingDevices":
	 * true|false}. Failures from either list call propagate to doGet.
	 */
	private String getPendingDeviceCount()
		throws JMRuntimeException, KLMException, IOException, Exception
	{
		debug.entry("console", CLASS_NAME, "getPendingDeviceCount()");
		JSONObject data = new JSONObject();
		boolean havePendingDevices = false;
		
		PendingAutoService pendingAutoService = PendingAutoService.getInstance();

		Collection pendingMachineDeviceCollection = null;
		try {
				pendingMachineDeviceCollection = pendingAutoService.listPendingMachineDevices();
		}
		catch(Exception e) {
				e.getStackTrace();
				throw e;
		}
		
		Collection pendingDeviceCollection = null;
		pendingDeviceCollection = pendingAutoService.listPendingDevices(null);
		
		// Either list being non-empty sets the flag, and a null list counts as empty.
		if ((pendingMachineDeviceCollection != null && pendingMachineDeviceCollection.size() > 0) ||
				(pendingDeviceCollection != null && pendingDeviceCollection.size() > 0))
		{
			havePendingDevices = true;
		}
		
		data.put("havePendingDevices", havePendingDevices);
		
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getPendingDeviceCount", result.toString());
		debug.exit("console", CLASS_NAME, "getPendingDeviceCount");
		return result.toString();
	}
	
	/**
	 * Accepts each entry of the "ids" array in form_data, using the entry's uuidMachineDevice
	 * value. Entries are processed in order, and the first failure stops the remaining entries.
	 */
	private void acceptPendingDevices(HttpServletRequest request) throws KLMException, IOException {
  		debug.entry("console", CLASS_NAME, "acceptPendingDevices()");
        PendingAutoService pendingAutoService = PendingAutoService.getInstance();
  		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
        JSONArray uuids = (JSONArray)formData.get("ids");
       	Iterator iter = uuids.iterator();
       	while (iter.hasNext())
        	{
        		JSONObject uuidProperty = (JSONObject)iter.next();
        		String uuid = getPropertyFromJSONObject(uuidProperty, "uuidMachineDevice");
        		debug.trace("console", CLASS_NAME, "acceptPendingDevices()", "UUID: " + uuid);
       			pendingAutoService.acceptPendingMachineDevice(null, uuid);
        	}
  		debug.exit("console", CLASS_NAME, "acceptPendingDevices()");
	}

	/**
	 * Rejects each listed uuidMachineDevice in order, like acceptPendingDevices. An entry without
	 * that key sends "" to the pending service.
	 */
	private void rejectPendingDevices(HttpServletRequest request) throws KLMException, IOException {
  		debug.entry("console", CLASS_NAME, "rejectPendingDevices()");
        PendingAutoService pendingAutoService = PendingAutoService.getInstance();
  		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
        JSONArray uuids = (JSONArray)formData.get("ids");
       	Iterator iter = uuids.iterator();
       	while (iter.hasNext())
        	{
        		JSONObject uuidProperty = (JSONObject)iter.next();
        		String uuid = getPropertyFromJSONObject(uuidProperty, "uuidMachineDevice");
        		debug.trace("console", CLASS_NAME, "rejectPendingDevices()", "UUID: " + uuid);
       			pendingAutoService.rejectPendingMachineDevice(uuid);
        	}
  		debug.exit("console", CLASS_NAME, "rejectPendingDevices()");
	}

  	
  	/**
  	 * Returns a JSON property as a string, or "" when the key is absent or mapped to null; other
  	 * values come back through toString, so 5 becomes "5".
  	 */
  	private String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName)
  	{
  		Object propObj = jsonObj.get(propertyName);
  		if (propObj != null)
  			return propObj.toString();
  		else
  			return "";
  	}
  	
  	/**
  	 * Builds the error text from two parts joined by "<br/>". The first is the localized text for
  	 * messageId, looked up only when an id is given; the second is the exception's message,
  	 * locale-aware for KLMException. With an empty id the text starts with "<br/>" followed by the
  	 * exception message.
  	 */
  	private void handleException(Exception e, String methodName, String messageType, String messageId, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Locale locale = request.getLocale();
		String message = "";

		debug.trace("console", CLASS_NAME, methodName, e);
		PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
		if (messageId != null && messageId != "") {
			message = pr.getString(messageId);
		}
		else 
			messageId = "";
		
		String localizedMessage = "";
		if (e instanceof KLMException) {
			KLMException exception = (KLMException) e;
			localizedMessage = exception.getMessage(locale);
		} 
		else {
			localizedMessage = e.getMessage();
		}
		writeException(messageId, messageType, message+"<br/>"+localizedMessage, request, response);
  	}
  	
  	private void writeException(String messageId, String messageType, String message, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Cache-Control", "no-store"); 
		response.setDateHeader("Expires", 0);
		
		ServletOutputStream out = response.getOutputStream();
		JSONResult result = new JSONResult(1, "", messageId, message);
		out.print("/*" + result.toString()	+"*/");
		out.flush();
		out.close(); 
  	}
}
