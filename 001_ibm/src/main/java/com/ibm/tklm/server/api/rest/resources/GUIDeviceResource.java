/*
 * Serves the GET endpoint under v2/devices as JSON for a GUI. One entry point reads the query
 * parameters and picks one of four listings: pending devices, devices of one type, the device type
 * names of a family, or the keys of a DS5K key group. Query parameters become column-keyed
 * filters, with * and ? turned into % and _, and a "COLUMN ASC|DESC" sort string. These go to the
 * device, group, key, machine-identity and pending services, together with offset and count from
 * the base class. Each listing builds a JSONArray of HTML-escaped rows and returns it with a
 * header made from the request's Range header, "/" and a total count.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.JSONListComparator;
import com.ibm.tklm.server.api.rest.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/devices")
public class GUIDeviceResource extends GUIBaseResource {
	/**
	 * Canonical name of the runtime class, passed as the class argument of every debug entry,
	 * trace and exit call below.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Obtained from the factory when each resource instance is created. Several helpers fetch
	 * their own local copy from the factory instead of using this field.
	 */
	private DeviceService deviceService = ServiceFactory.getDeviceService();

	/**
	 * Used only by getPendingDevices, both for the pending devices themselves and for their
	 * machine pairings.
	 */
	PendingAutoService pendingAutoService = ServiceFactory
			.getPendingAutoService();
	/**
	 * Shown in place of a blank primary alias or key group. getDeviceList maps a filter that
	 * matches this text back to the literal NULL.
	 */
	private static final String SYSTEM_DEFAULT = "SYSTEM_DEFAULT";
	private static final String PARTNER_DEFAULT = "PARTNER_DEFAULT";
	/**
	 * Key in the device type attribute Properties. isMachineAffinityEnabled treats its value
	 * "true", in any letter case, as on.
	 */
	public static final String MACHINE_AFFINITY_PROPERTY = "device.enableMachineAffinity";
	public static final String DEVICESERAILORTEXT = "deviceSerialOrText";
	public static final String MACHINEIDORTEXT = "machineIdOrText";

	/**
	 * Query parameter names that getFilterParameters accepts as filters. "description" has a
	 * column in getColumnForParamName but is absent here, so it can be used only for sorting.
	 */
	private static final String[] FILTER_PARAMS = { "primaryCert",
			"serialNumber", "secondaryCert", "uuid", "deviceType",
			"imageCert", "imageSecCert", "keyGroup", "label", "name",
			"keyAlias", "usageDate", "machineId", "deviceText", "pendingDate",DEVICESERAILORTEXT,MACHINEIDORTEXT };

	/**
	 * JAX-RS injects the headers, servlet context and request. The session, locale, debug and
	 * servletRequest used throughout this class are inherited from the base class and are set up
	 * by its constructor.
	 */
	public GUIDeviceResource(@Context HttpHeaders headers,
			@Context ServletContext context,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(headers, context, servletRequest);
	}

	/**
	 * Only one listing runs per request. The selectors are checked in this order: type=pending,
	 * then deviceType, then deviceFamilyId, then uuid together with serialNumber.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listDevices() {

		// For the DS5K key listing, this uuid value is passed on as the key group UUID.
		String uuid = getParameterString(servletRequest, "uuid");
		String serialNumber = getParameterString(servletRequest,
				"serialNumber");
		String deviceType = getParameterString(servletRequest, "deviceType");
		String deviceFamilyId = getParameterString(servletRequest,
				"deviceFamilyId");
		String includeConflicted = getParameterString(servletRequest,
				"includeConflicted");
		String includeUnknown = getParameterString(servletRequest,
				"includeUnknown");
		String type = getParameterString(servletRequest, "type");

		// Holds only filter parameters whose values contain * or ?. They are keyed by column name,
		// for example serialNumber=AB* becomes SERIALNO -> AB%.
		Map<String, String> filters = getFilterParameters(servletRequest,
				FILTER_PARAMS);

		// Null when the request has no sort(...) parameter or names an unknown column; otherwise
		// it has a form such as "SERIALNO DESC".
		String sortCol = getSortColumn(servletRequest);

		// The pending listing wins over every other selector, even when deviceType or
		// deviceFamilyId is also present.
		if (type != null && type.equals("pending")) {

			filters = getFilterParameters(servletRequest, FILTER_PARAMS);

			return getPendingDevices(sortCol, filters);

		}

		if (deviceType != null) {

			return getDeviceList(deviceType, sortCol, filters);
		}

		if (deviceFamilyId != null) {
			return getDeviceTypeListForFamily(deviceFamilyId, includeConflicted,
					includeUnknown, sortCol, filters);

		}

		// Both values are required here. A uuid sent without a serialNumber falls through to the
		// null return below.
		if (uuid != null && serialNumber != null) {
			return getDS5KKeys(uuid, serialNumber, sortCol, filters);
		}

		// When no selector parameter is present, the method returns null and no JSON is built.
		return null;
	}

	/**
	 * Lists the devices of one type, then shapes each row by the type's base family. Only TS3592,
	 * LTO, DS8K and DS5K produce rows; any other family returns an empty array with the service's
	 * count.
	 */
	public Response getDeviceList(String deviceType, String sortCol,
			Map<String, String> filters) {
		String tempSortCol = null;
		Map<String, String> tempFilters = new HashMap<String, String>();
		int totalCount = 0;
		JSONArray devices = new JSONArray();
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		Collection devCol = null;
		int deviceFamilyId = -1;

		try {
			// The base class supplies offset and count as Integer values; the unboxing casts below
			// depend on that.
			OrderedJSONObject obj = getGUIPaginatedParameters();
			int offset = (Integer) obj.get("offset");
			int count = (Integer) obj.get("count");

			// Machine ID sorting and filtering are applied per device in the DS5K listing
			if (sortCol != null) {
				if (sortCol.contains("MACHINEID")) {
					tempSortCol = sortCol;
					sortCol = null;

				}

			}
			// The loop walks the filter map's own key set. Replacing the value of an existing key
			// is allowed while it runs, and itr.remove deletes the MACHINEID entry from filters
			// itself.
			if (!filters.isEmpty()) {
				Set<String> keys = filters.keySet();
				Iterator itr = keys.iterator();

				while (itr.hasNext()) {
					String key = (String) itr.next();
					if (key.equalsIgnoreCase("KEYALIAS1")) {
						// Leading and trailing '%' wildcards are stripped from the filter value
						// here; a value of "%SYS%" yields "SYS", which matches
						// inside SYSTEM_DEFAULT and so turns into a NULL-column filter.
						String filterVal = filters.get("KEYALIAS1");
						String newVal = filterVal.replaceAll("^%+|%+$", "");

						if (newVal.length() > 0 && (GUIDeviceResource.SYSTEM_DEFAULT.contains(newVal))) {
							filters.put("KEYALIAS1", "NULL");
						}

					} else if (key.equalsIgnoreCase("KEYALIAS2")) {
						String filterVal = filters.get("KEYALIAS2");
						String newVal = filterVal.replaceAll("^%+|%+$", "");
						if (newVal.length() > 0 && (GUIDeviceResource.PARTNER_DEFAULT
								.contains(newVal))) {
							filters.put("KEYALIAS2", "NULL");
						}

					} else if (key.equalsIgnoreCase("MACHINEID")) {
						// MACHINEID is moved out of the filters so the device query never receives
						// it. tempFilters later carries it to the machine affinity query for each
						// DS5K device.
						String filterVal = filters.get("MACHINEID");

						tempFilters.put("MACHINEID", filterVal);
						itr.remove();

					}

				}

			}
			
			
			// A null UUID makes deviceList skip the single-device lookup and page through the
			// service by type.
			devCol = deviceList(null, deviceType, offset, count, sortCol,
					filters, needCount, cntHolder);
			totalCount = cntHolder.getCount();
			// The type is looked up again by name to learn its family. Its base family is an int
			// compared with BaseDeviceFamily ordinals, so it depends on the enum's declaration
			// order.
			deviceFamilyId = deviceService.lookupDeviceType(session, deviceType)
					.getBaseDeviceFamily();
			if (KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == deviceFamilyId) {
				if (devCol != null && (devCol).size() > 0) {
					addJAGDevicesToList(devices, devCol);
				}
			} else if (KLMDeviceType.BaseDeviceFamily.LTO.ordinal() == deviceFamilyId) {
				if (devCol != null && (devCol).size() > 0) {
					addLTO4DevicesToList(devices, devCol);
				}
			} else if (KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() == deviceFamilyId) {
				if (devCol != null && (devCol).size() > 0) {
					addDS8KDevicesToList(devices, devCol);

				}
			} else if (KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() == deviceFamilyId) {
				// cntHolder was already read into totalCount above, so the affinity queries
				// writing into it cannot change the total reported here.
				if (devCol != null && (devCol).size() > 0) {
					addDS5KDevicesToList(deviceType, devices, devCol, offset,
							count, tempSortCol, tempFilters, needCount,
							cntHolder);
					// DS5K rows expand to one per machine affinity. For example, a page of 2
					// devices with 3 affinities each yields 6 rows, so a service total of 2 is
					// raised to 6.
					if (totalCount < devices.size()) {
						totalCount = devices.size();
					}
				}
			}
		} catch (Exception e) {
			return handleException(e, "GET", "error", "");
		}
		// The response header is the client's Range header value followed by "/" and the total.
		// For example, header value R and a total of 7 give "R/7".
		String headerValue = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);

		return Util.successGUIResponse(devices.toString(), locale, headerValue);

	}

	/**
	 * When a UUID is given, the result is that single device, or empty if the lookup throws or its
	 * type differs from deviceType. Otherwise the service pages by type, using the sort and
	 * filters, and fills cntHolder when needCount is set.
	 */
	private Collection<KLMDevice> deviceList(String deviceUuid,
			String deviceType, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount,
			CountHolder cntHolder) throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, "deviceList", new Object[] {
				deviceUuid, deviceType });
		debug.trace(
				"klmmbean",
				CLASS_NAME,
				"deviceList",
				"deviceUuid=" + deviceUuid + ", deviceType=" + deviceType);

		Collection<KLMDevice> result = null;

		// The UUID path never fills cntHolder, so a caller that reads the count gets whatever the
		// holder had before.
		if ((deviceUuid != null) && (deviceUuid.trim().length() != 0)) {
			result = new ArrayList();

			try {
				KLMDevice device = deviceService.getDeviceByUuid(session,
						deviceUuid);
				result.add(device);
			} catch (KLMException ex) {
				result.clear();
				return result;
			}
		}
		// An unknown type name makes lookupDeviceType fail. The KLMException then propagates to
		// the caller.
		if ((deviceType != null) && (deviceType.trim().length() != 0)) {
			KLMDeviceType devType = deviceService.lookupDeviceType(session,
					deviceType);
			int devTypeInt2 = devType.getInstanceId();

			// With a UUID result, only its first element is checked, and the UUID path adds
			// exactly one device.
			if (result != null) {
				Iterator it = result.iterator();

				if (it.hasNext()) {
					KLMDevice device = (KLMDevice) it.next();
					if (device.getDeviceType() != devTypeInt2) {
						result.clear();
						return result;
					}
				}
			} else {
				result = deviceService.listDevices(session, deviceType,
						offset, count, sortCol, filters, needCount, cntHolder);

			}

		}

		// Reached when neither a usable UUID nor a type was given; the service is then called with
		// the null or blank type as is.
		if (result == null) {
			result = deviceService.listDevices(session, deviceType, offset,
					count, sortCol, filters, needCount, cntHolder);

		}

		debug.trace("klmmbean", CLASS_NAME, "deviceList",
				"Returning " + result.size() + " matching entries");

		debug.exit("klmmbean", CLASS_NAME, "deviceList");

		return result;
	}

	/**
	 * Builds TS3592 rows from the two key aliases. Each device costs one lookupDeviceType call to
	 * turn its numeric type into a name.
	 */
	private void addJAGDevicesToList(JSONArray devices, Collection deviceCol)
			throws KLMException {
		

		Iterator devIter = deviceCol.iterator();

		while (devIter.hasNext()) {
			KLMDevice next = (KLMDevice) devIter.next();
			String serialNumber = next.getSerialNumber();
			
			String primaryCert = next.getKeyAlias1();
			String secondaryCert = next.getKeyAlias2();
			String uuid = next.getDeviceUuid();
			String devType = deviceService.lookupDeviceType(session,
					next.getDeviceType()).getName();

			// Blank aliases are shown as the default labels. This is why getDeviceList rewrites a
			// filter matching those labels to NULL.
			if (primaryCert == null || primaryCert.trim().length() == 0) {
				primaryCert = GUIDeviceResource.SYSTEM_DEFAULT;
			}
			if (secondaryCert == null || secondaryCert.trim().length() == 0) {
				secondaryCert = GUIDeviceResource.PARTNER_DEFAULT;
			}
			
			OrderedJSONObject device = new OrderedJSONObject();
			device.put("serialNumber", escapeHtmlCharacters(serialNumber));
			device.put("primaryCert", escapeHtmlCharacters(primaryCert));
			device.put("secondaryCert", escapeHtmlCharacters(secondaryCert));
			device.put("uuid", escapeHtmlCharacters(uuid));
			device.put("deviceType", escapeHtmlCharacters(devType));
			

			devices.add(device);
		}

	}

	/**
	 * Builds DS8K rows. Unlike the TS3592 rows, a missing image certificate is not given a default
	 * label.
	 */
	private void addDS8KDevicesToList(JSONArray devices, Collection deviceCol)
			throws KLMException {
		
		DeviceService deviceService = ServiceFactory.getDeviceService();

		Iterator devIter = deviceCol.iterator();

		while (devIter.hasNext()) {
			KLMDevice next = (KLMDevice) devIter.next();

			String serialNumber = next.getSerialNumber();
			String uuid = next.getDeviceUuid();
			String devType = deviceService.lookupDeviceType(session,
					next.getDeviceType()).getName();
			String imageCert = next.getKeyAlias1();
			String imageSecCert = next.getKeyAlias2();
			

			// Only the secondary alias is turned from null into an empty string; the primary alias
			// is passed to escapeHtmlCharacters as it is.
			if (imageSecCert == null) {
				imageSecCert = "";
			}
			
			
			OrderedJSONObject device = new OrderedJSONObject();
			device.put("serialNumber", escapeHtmlCharacters(serialNumber));
			device.put("imageCert", escapeHtmlCharacters(imageCert));
			device.put("imageSecCert", escapeHtmlCharacters(imageSecCert));
			device.put("uuid", escapeHtmlCharacters(uuid));
			device.put("deviceType", escapeHtmlCharacters(devType));
			

			devices.add(device);
		}

	}

	/**
	 * Builds LTO rows keyed by the device's symmetric alias, shown as keyGroup, and flags whether
	 * that name belongs to an existing key group.
	 */
	private void addLTO4DevicesToList(JSONArray devices, Collection deviceCol)
			throws KLMException {
		
		DeviceService deviceService = ServiceFactory.getDeviceService();
		

		Iterator devIter = deviceCol.iterator();

		while (devIter.hasNext()) {
			KLMDevice next = (KLMDevice) devIter.next();
			
			String serialNumber = next.getSerialNumber();
			// A null or blank alias is replaced with SYSTEM_DEFAULT before the group match, so the
			// match below and the isGroup choice both see the label.
			String keyGroup = next.getSymAlias();
			if (keyGroup == null || keyGroup.trim().length() == 0) {
				keyGroup = GUIDeviceResource.SYSTEM_DEFAULT;
			}
			String uuid = next.getDeviceUuid();
			String devType = deviceService.lookupDeviceType(session,
					next.getDeviceType()).getName();

			Boolean isGroup = false;
			try {
				// All key groups are fetched again for each device. The name match ignores letter
				// case and stops at the first hit.
				GroupService groupService = ServiceFactory.getGroupService();
				Collection<KLMGroup> keyGroupCol = groupService
						.getGroupsWithoutMembers(session,
								KLMGroup.GROUP_TYPE.KEY.getGroupType(),
								"keygroup");
				if (keyGroupCol != null && !keyGroupCol.isEmpty()) {
					Iterator keyGroupIter = keyGroupCol.iterator();
					while (keyGroupIter.hasNext()) {
						KLMGroup klmGroup = (KLMGroup) keyGroupIter.next();
						String keyGroupName = klmGroup.getGroupName();

						debug.trace("console", CLASS_NAME,
								"addLTO4DevicesToList()", "KeyGroupName: "
										+ keyGroup);
						debug.trace("console", CLASS_NAME,
								"addLTO4DevicesToList()", "KeyGroupNameInDB: "
										+ keyGroupName);
						if (keyGroupName.equalsIgnoreCase(keyGroup)) {
							isGroup = true;
							break;
						}
					}
				}

			} catch (Exception exc) {
				String exceptionTrace = exc.getMessage();
				debug.trace("console", CLASS_NAME, "addLTO4DevicesToList()",
						"ExceptionError: " + exceptionTrace);
				isGroup = false;
			}
			
					OrderedJSONObject device = new OrderedJSONObject();
					device.put("serialNumber", escapeHtmlCharacters(serialNumber));
					
					// isGroup is "..." for the system default, "1" when the alias names a key
					// group and "2" otherwise. The default check comes first, so a group literally
					// named SYSTEM_DEFAULT still yields "...".
					if(keyGroup.equalsIgnoreCase(GUIDeviceResource.SYSTEM_DEFAULT)){
						device.put("isGroup", "...");
					} else if (isGroup) {
						device.put("isGroup", "1");
					} else {
						device.put("isGroup", "2");
					}
					
					device.put("keyGroup", escapeHtmlCharacters(keyGroup));
					device.put("uuid", escapeHtmlCharacters(uuid));
					device.put("deviceType", escapeHtmlCharacters(devType));
					

					devices.add(device);
			
			

		}

	}

	/**
	 * One row per machine affinity of each DS5K device when affinity is enabled for the type and
	 * the device has affinities; otherwise one row per device with empty machine fields. The
	 * count, sort and filters given here go to the affinity query for each device, which starts at
	 * the device's first machine: the offset pages the devices.
	 */
	private void addDS5KDevicesToList(String deviceType, JSONArray devices,
			Collection deviceCol, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount,
			CountHolder cntHolder) throws KLMException {
		DeviceService deviceService = ServiceFactory.getDeviceService();
		// Checked once for the device type; the same answer applies to every device in the
		// collection.
		boolean isMachineAffinityEnabled = isMachineAffinityEnabled(deviceType);

		MachineIdentityService machineIdentityService = ServiceFactory.getMachineIdentityService();
		GroupService groupService=ServiceFactory.getGroupService();
		
		if (deviceCol != null) {
			Iterator devIter = deviceCol.iterator();
			while (devIter.hasNext()) {
				KLMDevice next = (KLMDevice) devIter.next();

				String serialNumber = next.getSerialNumber();
				serialNumber = serialNumber == null ? "" : serialNumber;
				String deviceText = next.getDeviceText();
				deviceText = deviceText == null ? "" : deviceText;

				String keyGroupName = next.getSymAlias();
				keyGroupName = keyGroupName == null ? "" : keyGroupName;
				String uuid = next.getDeviceUuid();

				Collection<KLMMachineIdentifier> klmMachineIdentifier = null;

				
				// The affinity query runs for every device even when affinity is off. Its result
				// is used only when the setting is on, and it writes its count into the caller's
				// shared cntHolder.
				klmMachineIdentifier=machineIdentityService.listMachinesAffinities(session, uuid, 0, count, sortCol, filters, needCount, cntHolder);
				
				// Maps each key alias to the timestamp of the latest audit that used it. If two
				// audits share an alias, the one iterated last wins.
				Map<String, Date> keyDateMap = new HashMap<String, Date>();
				Collection<KLMDeviceAudit> auditData = deviceService
						.searchLatestDeviceAuditMetaForDevice(session,
								serialNumber);
				Iterator ite = auditData.iterator();
				while (ite.hasNext()) {
					KLMDeviceAudit deviceAudit = (KLMDeviceAudit) ite.next();
					if (deviceAudit.getKeyAlias1() != null) {
						keyDateMap.put(deviceAudit.getKeyAlias1(),
								deviceAudit.getTimeStamp());
					}
				}
				String keyGroupId = "";
				String keyAlias = "";
				String usageDate = "";

				// The group is looked up by name through a template object. Its last active member
				// ID then leads to the current key's alias and, through the audit map, its usage
				// date.
				KLMKeyGroup groupTemplate = new KLMKeyGroup();
				groupTemplate.setGroupName(keyGroupName);
				KLMKeyGroup klmGroup = (KLMKeyGroup) groupService.getGroup(session, groupTemplate);
				if (klmGroup != null) {
					keyGroupId = klmGroup.getUuid();
					String keyId = klmGroup.getLastActiveMember();

					KeyOperationService keyCertManagement = ServiceFactory
							.getKeyOperationService();
					KLMKey klmKey = keyCertManagement.searchKey(session, keyId);
					if (klmKey != null) {
						keyAlias = klmKey.getAlias();
						Date usageDateObj = keyDateMap.get(klmKey.getAlias());

						if (usageDateObj != null) {

							// The date is formatted as, for example, 2020-01-02 03:04:05 in the
							// JVM's default time zone. usageDate stays empty when the key has no
							// audit entry.
							DateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							usageDate = dateFormat.format(usageDateObj)
									.toString();
						}

					}

				}
				String devType = deviceService.lookupDeviceType(session,
						next.getDeviceType()).getName();
				String description = next.getDescription();
				description = description == null ? "" : description;
				// Affinity rows get a machineDevId made of the device UUID, "#" and the machine
				// UUID, for example "d1#m7". The fallback row uses the device UUID alone.
				if (isMachineAffinityEnabled == true
						&& klmMachineIdentifier != null
						&& klmMachineIdentifier.size() > 0) {
					Iterator itr = klmMachineIdentifier.iterator();
					while (itr.hasNext()) {
						KLMMachineIdentifier identifier = (KLMMachineIdentifier) itr
								.next();
						String machineUuid = identifier.getUuid();
						String machineId = identifier.getMachineID();
						String machineText = identifier.getMachineText();
						
						OrderedJSONObject device_Machine = new OrderedJSONObject();
						device_Machine.put("serialNumber", escapeHtmlCharacters(serialNumber));
						device_Machine.put("machineId", escapeHtmlCharacters(machineId));
						device_Machine.put("machineText", escapeHtmlCharacters(machineText));
						
						device_Machine.put("deviceText", escapeHtmlCharacters(deviceText));
						device_Machine.put("currentKey", escapeHtmlCharacters(keyAlias));
						device_Machine.put("description", escapeHtmlCharacters(description));
						device_Machine.put("key_group_uuid", escapeHtmlCharacters(keyGroupId));
						device_Machine.put("key_group_name", escapeHtmlCharacters(keyGroupName));
						device_Machine.put("uuid", escapeHtmlCharacters(uuid));
						device_Machine.put("deviceType", escapeHtmlCharacters(devType));
						device_Machine.put("machineUuid", escapeHtmlCharacters(machineUuid));
						device_Machine.put("usageDate", usageDate);
						device_Machine.put("machineDevId", escapeHtmlCharacters(uuid+"#"+machineUuid));
						
						
						devices.add(device_Machine);
					}

				} else {
					

					OrderedJSONObject device = new OrderedJSONObject();
					device.put("serialNumber", escapeHtmlCharacters(serialNumber));
					device.put("machineId", "");
					device.put("machineText", "");
					
					device.put("deviceText", escapeHtmlCharacters(deviceText));
					device.put("currentKey", escapeHtmlCharacters(keyAlias));
					device.put("description", escapeHtmlCharacters(description));
					device.put("key_group_uuid", escapeHtmlCharacters(keyGroupId));
					device.put("key_group_name", escapeHtmlCharacters(keyGroupName));
					device.put("uuid", escapeHtmlCharacters(uuid));
					device.put("deviceType", escapeHtmlCharacters(devType));
					device.put("machineUuid", "");
					device.put("usageDate", usageDate);
					// Without affinities, the machine fields are empty strings and the row ID is
					// just the device UUID, so it cannot collide with a "#"-joined affinity ID.
					device.put("machineDevId", escapeHtmlCharacters(uuid));
				
					devices.add(device);
				}
			}
		}

	}

	/**
	 * Reads the affinity attribute for one device type. An unknown type, a missing attribute or
	 * any other exception is traced and gives false.
	 */
	private boolean isMachineAffinityEnabled(String deviceType) {
		boolean setting = false;
		try {
			DeviceService deviceService = ServiceFactory.getDeviceService();
			int deviceTypeId = deviceService.lookupDeviceType(session,
					deviceType).getInstanceId();
			Properties prop = deviceService.getDeviceTypeAttributes(session,
					deviceTypeId);

			String machineAffinity = (String) prop
					.get(MACHINE_AFFINITY_PROPERTY);
			// When the attribute is absent, the value is null, so this call throws and the catch
			// below makes the method return false.
			return machineAffinity.equalsIgnoreCase("true");
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "isMachineAffinityEnabled",
					e.getMessage());

		}
		return setting;
	}

	/**
	 * Lists the names of the device types in one base family, optionally headed by the CONFLICTED
	 * and UNKNOWN pseudo-entries. It sorts by name and returns the total including those entries.
	 */
	public Response getDeviceTypeListForFamily(String deviceFamilyId,
			String incConflicted, String incUnknown, String sortCol,
			Map<String, String> filters) {

		int offset = 0;
		int count = 0;
		int totalCount = 0;

		debug.entry("console", CLASS_NAME, "getDeviceTypeListForFamily");

		JSONArray items = new JSONArray();

		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();

		boolean includeConflicted;
		boolean includeUnknown;

		// Both flags are parsed only when both parameters are present; otherwise both are false.
		// Boolean.valueOf ignores letter case, so "TRUE" counts as true.
		if (incConflicted != null && incUnknown != null) {
			includeConflicted = Boolean.valueOf(incConflicted);
			includeUnknown = Boolean.valueOf(incUnknown);
		} else {
			includeConflicted = false;
			includeUnknown = false;
		}

		debug.trace("console", CLASS_NAME, "getDeviceTypeListForFamily",
				"FamilyID: " + deviceFamilyId);

		try {
			OrderedJSONObject obj = getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");

			DeviceService deviceService = ServiceFactory.getDeviceService();
			int deviceFamilyIdInt = Integer.parseInt(deviceFamilyId);

			// Pseudo-entries are added only on the page where offset is 1. A non-numeric family ID
			// would already have thrown at parseInt above.
			if ((includeConflicted == true) && (offset == 1)) {
				if (filters.get("NAME") != null) {
					// With a NAME filter present, its leading and trailing '%' wildcards
					// are stripped.
					String filterVal = filters.get("NAME");
					String newVal = filterVal.replaceAll("^%+|%+$", "");
					if (("CONFLICTED".contains(newVal))) {
						JSONObject conflictedObj = new JSONObject();
						conflictedObj.put("name",
								"CONFLICTED");
						conflictedObj.put("label",
								"CONFLICTED");
						items.add(conflictedObj);
						// Each pseudo-entry takes one slot of the page and adds one to the total.
						// For example, count 25 with both entries asks the service for 23 types
						// and reports 2 plus the service's total.
						count--;
						totalCount++;

					}
				} else {
					JSONObject conflictedObj = new JSONObject();
					conflictedObj.put("name", "CONFLICTED");
					conflictedObj
							.put("label", "CONFLICTED");
					items.add(conflictedObj);
					count--;
					totalCount++;
				}
			}

			// Uses the same NAME filter test as CONFLICTED. A filter such as "%UNK%" strips to
			// "UNK", which is contained in "UNKNOWN", so the entry is added.
			if ((includeUnknown == true)) {
				if ((offset == 1)) {
					if (filters.get("NAME") != null) {
						String filterVal = filters.get("NAME");
						String newVal = filterVal.replaceAll("^%+|%+$", "");
						if (("UNKNOWN".contains(newVal))) {
							JSONObject conflictedObj = new JSONObject();
							conflictedObj.put("name",
									"UNKNOWN");
							conflictedObj.put("label",
									"UNKNOWN");
							items.add(conflictedObj);
							count--;
							totalCount++;

						}
					} else {
						JSONObject conflictedObj = new JSONObject();
						conflictedObj.put("name", "UNKNOWN");
						conflictedObj.put("label",
								"UNKNOWN");
						items.add(conflictedObj);
						count--;
						totalCount++;

					}
				}
			}

			ArrayList deviceTypes = new ArrayList();

			KLMDeviceType searchType = new KLMDeviceType();
			searchType.setBaseDeviceFamily(deviceFamilyIdInt);

			// The template fixes only the base family, so the service matches the types of that
			// family. The offset, count, sort and filters pass through unchanged.
			deviceTypes.addAll(deviceService.searchDeviceTypeByTemplate(session,
					searchType, offset, count, sortCol, filters, needCount,
					cntHolder));

			// The service total is added on top of the pseudo-entries already counted.
			totalCount += cntHolder.getCount();
			debug.trace("console", CLASS_NAME, "getDeviceTypeListForFamily",
					"returned " + deviceTypes.size() + " entries");

			Iterator itr = deviceTypes.iterator();

			while (itr.hasNext()) {
				KLMDeviceType type = (KLMDeviceType) itr.next();
				// The NAME filter is applied again here as a plain substring test that respects
				// letter case, after its outer % wildcards are stripped. An inner % or _ is
				// compared literally.
				if (filters.get("NAME") != null) {
					String filterVal = filters.get("NAME");
					String newVal = filterVal.replaceAll("^%+|%+$", "");
					if ((type.getName().contains(newVal)))

					{
						JSONObject deviceObj = new JSONObject();
						deviceObj.put("name", escapeHtmlCharacters(type.getName()));
						deviceObj.put("label", escapeHtmlCharacters(type.getName()));
						items.add(deviceObj);
					}
				} else {

					JSONObject deviceObj = new JSONObject();
					deviceObj.put("name", escapeHtmlCharacters(type.getName()));
					deviceObj.put("label", escapeHtmlCharacters(type.getName()));
					items.add(deviceObj);
				}

			}

			// The whole page is sorted by name, pseudo-entries included, so CONFLICTED and UNKNOWN
			// take their alphabetical places. A sort string with neither ASC nor DESC leaves the
			// order as built.
			if (sortCol == null) {
				Collections.sort(items, new JSONListComparator("name"));
			} else if (sortCol.contains("ASC")) {
				Collections.sort(items, new JSONListComparator("name"));
			} else if (sortCol.contains("DESC")) {
				Collections.sort(items, new JSONListComparator("name"));
				Collections.reverse(items);
			}

		} 
		catch (Exception e) {
			return Util.handleException("GET", "error", e, locale);
		}
		debug.exit("console", CLASS_NAME, "getDeviceTypeListForFamily");
		String headerValue = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);
		return Util.successGUIResponse(items.toString(), locale, headerValue);
	}

	/**
	 * Lists the keys of one key group, found by UUID, that are not DESTROYED. Each key carries the
	 * time its alias last appeared in the audit data for the given serial number.
	 */
	public Response getDS5KKeys(String keyGroupUuid, String serialNumber,
			String sortCol, Map<String, String> filters) {

		int totalCount = 0;

		JSONArray keys = new JSONArray();
		int offset = 0;
		int count = 0;
		boolean needcount = true;
		CountHolder cntHolder = new CountHolder();

		try {
			OrderedJSONObject obj = getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");

			Collection<KLMDeviceAudit> auditData = deviceService
					.searchLatestDeviceAuditMetaForDevice(session, serialNumber);
			// The holder has not been filled yet at this point; totalCount is assigned again after
			// the keys are fetched.
			totalCount = cntHolder.getCount();
			Map<String, Date> keyDateMap = new HashMap<String, Date>();
			Iterator ite = auditData.iterator();

			while (ite.hasNext()) {
				KLMDeviceAudit deviceAudit = (KLMDeviceAudit) ite.next();
				if (deviceAudit.getKeyAlias1() != null) {
					keyDateMap.put(deviceAudit.getKeyAlias1(),
							deviceAudit.getTimeStamp());
				}
			}

			GroupService groupService = ServiceFactory.getGroupService();
			KeyOperationService keyOpService = ServiceFactory
					.getKeyOperationService();

			// The group is looked up first, and keys are fetched only if it exists. An unknown
			// UUID therefore yields an empty array with a total of 0.
			KLMGroup klmGroup = new KLMKeyGroup();
			klmGroup.setUuid(keyGroupUuid);
			KLMKeyGroup klmKeyGroup = (KLMKeyGroup) groupService.getGroup(
					session, klmGroup);
			if (klmKeyGroup != null) {
				// Paging happens in the service, and DESTROYED keys are dropped afterwards. A page
				// can therefore hold fewer than count keys while the total still includes them.
				List keysList = keyOpService.getKeysInGroup(session,
						keyGroupUuid, null, offset, count, needcount,
						cntHolder);

				if (keysList != null) {
					Iterator ite1 = keysList.iterator();

					while (ite1.hasNext()) {

						KLMKey klmKey = (KLMKey) ite1.next();
						if (klmKey != null
								&& klmKey.getState() != KeyState.DESTROYED) {
							OrderedJSONObject key = new OrderedJSONObject();
							key.put("keyAlias", escapeHtmlCharacters(klmKey.getAlias()));

							Date usageDate = keyDateMap.get(klmKey.getAlias());
							if (usageDate != null) {
								DateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								key.put("usageDate",
										dateFormat.format(usageDate).toString());
							} else {
								key.put("usageDate","");
							}

							key.put("keyUid", escapeHtmlCharacters(klmKey.getUUID()));

							keys.add(key);
						}

					}

				}

			}

			totalCount = cntHolder.getCount();

			// Sorting is applied only to the keys of this page. The strings come from
			// getColumnForParamName: sort(-keyAlias) gives "KeyAlias DESC", and sort(usageDate)
			// gives "T1.TIME_STAMP ASC", which matches TIME_STAMP.
			if (sortCol == null) {
				Collections.sort(keys, new JSONListComparator("keyAlias"));
			} else if (sortCol.contains("KeyAlias")) {
				if (sortCol.contains("ASC")) {
					Collections.sort(keys, new JSONListComparator("keyAlias"));
				} else if (sortCol.contains("DESC")) {
					// Descending sorts by alias first, then reverses.
					Collections.sort(keys, new JSONListComparator("keyAlias"));
					Collections.reverse(keys);
				}
			} else if (sortCol.contains("TIME_STAMP")) {
				if (sortCol.contains("ASC")) {
					Collections.sort(keys, new JSONListComparator("usageDate"));
				} else if (sortCol.contains("DESC")) {
					Collections.sort(keys, new JSONListComparator("usageDate"));
					Collections.reverse(keys);
				}
			}

		} catch (Exception e) {
			// A KLMException supplies a message in the request locale; any other exception
			// supplies its plain message. Both produce a 500 response.
			String localizedMessage = "";
			if (e instanceof KLMException) {
				localizedMessage = ((KLMException) e).getMessage(locale);

			} else {
				localizedMessage = e.getMessage();
			}

			return Util.errorGUIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					localizedMessage.toString(), locale);

		}
		debug.exit("console", "KeyGroupServlet", "getDS5KKeys()");
		String headerValue = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);
		return Util.successGUIResponse(keys.toString(), locale, headerValue);

	}

	/**
	 * Lists the devices awaiting approval. Each device is joined in memory to its machine pairing,
	 * if any, and shaped into a row whose deviceSerialOrText falls back from the trimmed device
	 * text to the serial number.
	 */
	public Response getPendingDevices(String sortCol,
			Map<String, String> filters) {
		debug.entry("console", CLASS_NAME, "getPendingDevices()");
		JSONArray pendingDevices = new JSONArray();

		int offset = 0;
		int count = 0;
		boolean needcount = true;
		int totalCount = 0;
		CountHolder cntHolder = new CountHolder();

		// This stays null when loading the pairings fails, because the catch below swallows the
		// failure. Devices are then listed without machine fields and with their own pending
		// dates.
		Collection pendingMachineDeviceCollection = null;

		try {
			OrderedJSONObject obj = getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");

			pendingMachineDeviceCollection = pendingAutoService
					.listPendingMachineDevices(session);
		} catch (Exception e) {
		}

		try {

			// A failure here goes to the catch at the end, which passes a KLMException's message
			// ID to handleException.
			Collection<KLMDevice> pendingDeviceCollection = pendingAutoService
					.listPendingDevices(session, null, offset, count, sortCol,
							filters, needcount, cntHolder);

			Iterator<KLMDevice> iterator2 = pendingDeviceCollection.iterator();

			while (iterator2.hasNext()) {

				KLMDevice device = iterator2.next();

				String uuidDevice = device.getDeviceUuid();

				String uuidMachineIdentifier = "";
				String machineId = "";
				String machineText = "";
				KLMMachineIdentifier machineIdentifier = null;
				Date pendingDate = null;

				boolean found = false;

				// Every pairing is scanned for every device, so the work grows with pending
				// devices times pairings.
				if (pendingMachineDeviceCollection != null) {

					Iterator iterTemp = pendingMachineDeviceCollection
							.iterator();

					// The loop keeps running after a match, so pendingDate ends as the value from
					// the last matching entry.
					while (iterTemp.hasNext()) {

						KLMMachineDevice machineDev = (KLMMachineDevice) iterTemp
								.next();
						KLMDevice dev = machineDev.getDevice();
						
						machineIdentifier = machineDev.getMachineID();
						String devUuid = dev.getDeviceUuid();
						// A match on device UUID sets found even when the pairing has no machine,
						// in which case the machine fields stay empty.
						if ((devUuid != null) && (devUuid.equals(uuidDevice))) {
							if (machineIdentifier != null) {
								uuidMachineIdentifier = machineIdentifier
										.getUuid();
								machineId = machineIdentifier.getMachineID();
								machineText = machineIdentifier
										.getMachineText();
							}
							found = true;
							pendingDate = machineDev.getPendingDate();
						}
					}

				}

				// The total is read only inside the loop, so when there are no pending devices it
				// stays 0.
				totalCount = cntHolder.getCount();

				// When no matching machine entry supplied a date, the device's own pending date is
				// used instead.
				if (pendingDate == null) {
					pendingDate = device.getPendingDate();
				}

				String deviceSerialNumber = device.getSerialNumber();

				// The numeric type is resolved to its name, and the name is then looked up again
				// to get the base family reported as deviceFamilyId.
				String deviceType = deviceService.lookupDeviceType(session,
						device.getDeviceType()).getName();
				String deviceText = device.getDeviceText();
				int deviceFamilyId = deviceService.lookupDeviceType(session,
						deviceType).getBaseDeviceFamily();

				OrderedJSONObject jsonObject = new OrderedJSONObject();

				String pendingDateString = "";
				if (pendingDate != null) {
					DateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					pendingDateString = dateFormat.format(pendingDate)
							.toString();
				}
				jsonObject.put("pendingDate", pendingDateString);
				boolean hasDeviceText = false;
				if (deviceText != null) {
					deviceText = deviceText.trim();
					if (deviceText.length() > 0) {
						hasDeviceText = true;
					}
				}
				// Device text wins only when it is non-blank after trimming. For example, "  "
				// falls back to the serial number.
				if (hasDeviceText) {
					jsonObject.put(DEVICESERAILORTEXT, escapeHtmlCharacters(deviceText));
				} else {
					jsonObject.put(DEVICESERAILORTEXT, escapeHtmlCharacters(deviceSerialNumber));
				}

				jsonObject.put("deviceType", escapeHtmlCharacters(deviceType));

				boolean hasMachineText = false;
				if (machineText != null) {
					machineText = machineText.trim();
					if (machineText.length() > 0) {
						hasMachineText = true;
					}
				}
				if (hasMachineText) {
					jsonObject.put(MACHINEIDORTEXT, escapeHtmlCharacters(machineText));
				} else {
					jsonObject.put(MACHINEIDORTEXT, escapeHtmlCharacters(machineId));
				}
				
				jsonObject.put(MACHINEIDORTEXT, escapeHtmlCharacters(machineId));

				// A matched device gets an ID of the form "dev#mach", like the affinity IDs in the
				// DS5K listing; an unmatched device gets its UUID alone.
				if (found) {
					jsonObject.put("uuidMachineDevice", escapeHtmlCharacters(uuidDevice + "#"
							+ uuidMachineIdentifier));
				} else {
					jsonObject.put("uuidMachineDevice", escapeHtmlCharacters(uuidDevice));
				}

				jsonObject.put("uuidMachineIdentifier", escapeHtmlCharacters(uuidMachineIdentifier));
				jsonObject.put("machineId", escapeHtmlCharacters(machineId));
				jsonObject.put("machineText", escapeHtmlCharacters(machineText));
				jsonObject.put("uuidDevice", escapeHtmlCharacters(uuidDevice));
				jsonObject.put("deviceSerialNumber", escapeHtmlCharacters(deviceSerialNumber));
				jsonObject.put("deviceText", escapeHtmlCharacters(deviceText));
				jsonObject.put("deviceFamilyId", deviceFamilyId);

				pendingDevices.add(jsonObject);

			}
		} catch (Exception e) {
			String messageId = "";
			if (e instanceof KLMException) {
				messageId = ((KLMException) e).getMessageID();
			}
			return handleException(e, "GET", "error", messageId);
		}
		JSONObject result = new JSONObject();
		result.put("items", pendingDevices);
		debug.exit("console", CLASS_NAME, "getPendingDevices()");
		
		String headerValue = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);

		return Util.successGUIResponse(pendingDevices.toString(), locale, headerValue);

	}

	/**
	 * Keys the map by column name. Only parameters that are listed in FILTER_PARAMS, map to a
	 * column, and contain * or ? are kept; others, such as serialNumber=AB, add nothing.
	 */
	private Map<String, String> getFilterParameters(
			HttpServletRequest servletRequest, String[] FILTER_PARAMS) {

		Map<String, String> filters = new HashMap();

		Iterator<String> iter = servletRequest.getParameterMap().keySet()
				.iterator();

		while (iter.hasNext()) {
			String param = iter.next();

			if (!isFilterParam(param)) {
				continue;
			}

			String colName = getColumnForParamName(param);

			if (colName == null) {
				continue;
			}

			String value = getParameterString(servletRequest, param);

			// The value is converted only after the wildcard check, so every stored filter value
			// contains % or _.
			if ((value.contains("*")) || (value.contains("?"))) {
				String newValue = convertWildCards(value);
				filters.put(colName, newValue);
			}
		}

		return filters;
	}

	/**
	 * An exact, case-sensitive match against the FILTER_PARAMS field.
	 */
	private boolean isFilterParam(String param) {

		for (int i = 0; i < FILTER_PARAMS.length; i++) {
			if (FILTER_PARAMS[i].equals(param)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first usable sort(...) parameter as "COLUMN ORDER". For example,
	 * "sort(-serialNumber)" gives "SERIALNO DESC"; an unknown column gives null, as does any
	 * exception.
	 */
	protected String getSortColumn(HttpServletRequest request) {
		try {
			String queryStr = request.getQueryString();
			String[] paramNames = null;
			String colName;
			String order = "ASC";
			if (queryStr != null) {
				// With no query string, paramNames stays null, the loop below throws, and the
				// catch returns null.
				paramNames = queryStr.split("&");
			}

			for (int i = 0; i < paramNames.length; i++) {

				String paramName = paramNames[i];

				// A parameter without ")" uses the rest of the text as the column. A leading "+"
				// or no sign means ASC, and "-" means DESC.
				if (paramName.startsWith("sort(")) {
					int stIdx = paramName.indexOf('(') + 1;
					int endIdx = paramName.indexOf(')');
					colName = (endIdx != -1) ? paramName
							.substring(stIdx, endIdx) : paramName
							.substring(stIdx);
					if (colName.startsWith("-")) {
						order = "DESC";
						colName = getColumnForParamName(colName.substring(1));

					} else if (colName.startsWith("+")) {
						order = "ASC";
						colName = getColumnForParamName(colName.substring(1));

					} else {
						colName = getColumnForParamName(colName);
					}
					// A sort(...) whose column is unknown is skipped, and the scan continues with
					// later parameters.
					if (colName != null) {
						return colName + " " + order;
					}

				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Maps a GUI parameter name to the column or key name the services and listings expect. Null,
	 * blank and unknown names return null.
	 */
	private String getColumnForParamName(String param) {
		String colName = null;

		if ((param == null) || (param.trim().length() == 0)) {
			return null;
		}

		if ((param.equals("primaryCert")) || (param.equals("imageCert"))) {
			colName = "KEYALIAS1";
		} else if (param.equals("serialNumber")) {
			colName = "SERIALNO";
		} else if ((param.equals("secondaryCert"))
				|| (param.equals("imageSecCert"))) {
			colName = "KEYALIAS2";
		} else if (param.equals("uuid")) {
			colName = "UUID";
		} else if (param.equals("deviceType")) {
			colName = "DEVICETYPE";
		} else if (param.equals("keyGroup")) {
			colName = "SYMALIAS";
		} else if ((param.equals("label")) || (param.equals("name"))) {
			colName = "NAME";
		} else if (param.equals("deviceText")) {
			colName = "DEVICETEXT";
		} else if (param.equals("description")) {
			colName = "DESCRIPTION";
		} else if (param.equals("usageDate")) {
			// The sort string built from this column contains TIME_STAMP, which is the text
			// getDS5KKeys looks for.
			colName = "T1.TIME_STAMP";
		} else if (param.equals("keyAlias")) {
			colName = "KeyAlias";
		} else if (param.equals("machineId")) {
			colName = "MACHINEID";
		} else if (param.equals("pendingDate")) {
			colName = "DEVICEPENDINGDATE";
		} else if (param.equals("deviceSerialOrText")) {
			colName = DEVICESERAILORTEXT;
		} else if (param.equals("machineIdOrText")) {
			colName = MACHINEIDORTEXT;
		}

		return colName;
	}

	/**
	 * Turns every * into % and every ? into _; for example, "ab*c?" becomes "ab%c_". A null value
	 * is returned as null.
	 */
	private String convertWildCards(String value) {
		if (value != null) {
			if (value.contains("*")) {
				value = value.replace("*", "%");
			}
			if (value.contains("?")) {
				value = value.replace("?", "_");
			}
		}
		return value;

	}

}
