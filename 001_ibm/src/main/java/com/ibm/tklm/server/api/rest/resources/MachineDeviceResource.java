/*
 * Serves the v1/machines/device REST path, which attaches a device to a machine identity, detaches
 * it, and pages through the devices of a machine, all through the machine identity service. Every
 * handler first verifies the caller's authentication and returns that failure's own response. It
 * then checks parameter names and values and maps any validation error to 400, and maps errors
 * thrown by the service to 500. Listing turns each device into an ordered JSON object through
 * buildResponseObject, whose keys are the localized label strings the constructor stores in the
 * labels map. The device service is used only to turn a numeric device type into its name.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/machines/device")
public class MachineDeviceResource extends APIResource {
    /**
     * Runtime class name, passed as the class tag to every debug entry, trace and exit call.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    private MachineIdentityService machineDeviceService;

    private DeviceService deviceService;

    /**
     * Body keys accepted by POST, filled once by the static initializer below and shared by all
     * instances.
     */
    private static final ArrayList<String> AddValidParamNames = new ArrayList<String>();

    /**
     * Assigned only in the static initializer, which is why these final lists have no initializer
     * here; getMachineDeviceList holds the query parameter names GET accepts.
     */
    private static final ArrayList<String> DeleteValidParamNames;
    private static final ArrayList<String> getMachineDeviceList;

    /**
     * Resolves a display label through getMessage for ten of the twelve Labels constants.
     * DEVICETEXT and CURRENTKEY get no entry, so labels.get returns null for them. It then fetches
     * both services from ServiceFactory; these are used by every handler.
     */
    public MachineDeviceResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, servletContext, request);
        labels.put(Labels.DESCRIPTION, getMessage("CTGKM0650I", null));
        labels.put(Labels.SERIALNUMBER, getMessage("CTGKM0651I", null));
        labels.put(Labels.DEVICEUUID, getMessage("CTGKM0652I", null));
        labels.put(Labels.DEVICETYPE, getMessage("CTGKM0653I", null));
        labels.put(Labels.WWN, getMessage("CTGKM0654I", null));
        labels.put(Labels.SYMALIAS, getMessage("CTGKM0655I", null));
        labels.put(Labels.IPADDRESS, getMessage("CTGKM0656I", null));
        labels.put(Labels.KEYALIAS1, getMessage("CTGKM0657I", null));
        labels.put(Labels.KEYALIAS2, getMessage("CTGKM0658I", null));
        labels.put(Labels.CERTLENGTH, getMessage("CTGKM0659I", null));

        machineDeviceService = ServiceFactory.getMachineIdentityService();
        deviceService = ServiceFactory.getDeviceService();

    }

    /**
     * The JSON body must carry a non-blank deviceUUID and at least one non-blank machineID or
     * machineText. On success the result has two entries: the CTGKM6008I key mapped to "0" and the
     * CTGKM6010I key mapped to the CTGKM6026I text.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addMachineDevice(OrderedJSONObject reqBody) {
        String METHOD_NAME = "addMachineDevice";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        String deviceUUID;
        String machineID;
        String machineText;

        try {
            // Runs before any value is read, so a body with an extra key fails with 400 before the
            // required-field checks.
            validateRequestParameterNames(reqBody, AddValidParamNames);

            // fetch param name
            deviceUUID = getParameterStringRequiredNonBlank(reqBody, "deviceUUID");

            machineID = getParameterStringNonBlank(reqBody, "machineID");

            machineText = getParameterStringNonBlank(reqBody, "machineText");

            // Both identifiers are optional on their own, but the service needs one of them to
            // find the machine. For example, the body {"deviceUUID":"d1"} ends here with
            // CTGKM1401E and a 400 response.
            if (machineID == null && machineText == null)
                throw new KLMException("CTGKM1401E", new Object[] { machineID, machineText });
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }

        // Input errors were already answered with 400, so any KLMException from this point on
        // comes from the service and becomes a 500.
        try {
            // add the device
            machineDeviceService.addDevice(this.userSession, deviceUUID, machineID, machineText, false);
            obj.put(this.resource.getString("CTGKM6008I"), "0");
            obj.put(this.resource.getString("CTGKM6010I"), this.resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
        }

        return Util.successResponse(obj, locale);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteMachineDevice(OrderedJSONObject reqBody) {
        String METHOD_NAME = "deleteMachineDevice";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        String deviceUUID;
        String machineID;
        String machineText;

        try {
            validateRequestParameterNames(reqBody, AddValidParamNames);

            // fetch param name
            deviceUUID = getParameterStringRequiredNonBlank(reqBody, "deviceUUID");

            machineID = getParameterStringNonBlank(reqBody, "machineID");

            machineText = getParameterStringNonBlank(reqBody, "machineText");

            if (machineText == null && machineID == null)
                throw new KLMException("CTGKM1401E", new Object[] { deviceUUID, machineText });

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }

        try {
            // remove the device
            machineDeviceService.removeDevice(this.userSession, deviceUUID, machineID, machineText);
            obj.put(this.resource.getString("CTGKM6008I"), "0");
            obj.put(this.resource.getString("CTGKM6010I"), this.resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
        }

        return Util.successResponse(obj, locale);
    }

    /**
     * Keys of the per-device output fields; the actual JSON key for each one is the localized text
     * held in labels.
     */
    private enum Labels {
        DESCRIPTION, SERIALNUMBER, DEVICEUUID, DEVICETYPE, WWN, SYMALIAS, IPADDRESS, KEYALIAS1, KEYALIAS2, CERTLENGTH, DEVICETEXT, CURRENTKEY
    }

    /**
     * Declared after the constructor, but instance field initializers run as soon as super
     * returns, so the map already exists when the constructor body fills it.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>(10);

    static {
        // Initialize the valid parameter names
        AddValidParamNames.add("deviceUUID");
        AddValidParamNames.add("machineID");
        AddValidParamNames.add("machineText");

        // Body keys accepted by DELETE.
        DeleteValidParamNames = new ArrayList<String>();
        DeleteValidParamNames.add("deviceUUID");
        DeleteValidParamNames.add("machineID");
        DeleteValidParamNames.add("machineText");

        // Query parameters accepted by GET: the two filters plus the paging pair offset and count.
        getMachineDeviceList = new ArrayList<String>();
        getMachineDeviceList.add("machineID");
        getMachineDeviceList.add("machineText");
        getMachineDeviceList.add("offset");
        getMachineDeviceList.add("count");
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMachineDeviceList() {
        String METHOD_NAME = "getMachineDeviceList";
        int offset;
        int count;
        String machineID;
        String machineText;
        // Call debug.entry()
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        try {

            validateRequestParameterNames(servletRequest, getMachineDeviceList);

            // Optional parameters
            machineID = getParameterString(servletRequest, "machineID");

            machineText = getParameterString(servletRequest, "machineText");

            // Validate offset and count parameters
            Integer offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
            Integer countInt = getParameterIntPositiveNonZero(servletRequest, "count");
            validatePaginationParameters(offsetInt, countInt);

            // If offset and count is not assigned assign a default and max
            // value.
            // The default will be 1 to 2000
            if (offsetInt == null && countInt == null) {
                offset = 1;
                count = 2000;
            } else {
                offset = offsetInt;
                count = countInt;
            }

            // Trimming and then nulling blanks means a query such as machineText=%20%20 counts as
            // absent. With no machineID either, the request fails with CTGKM1401E.
            if (machineText != null) {
                machineText = machineText.trim();
                if (machineText.equalsIgnoreCase(""))
                    machineText = null;
            }

            if (machineID != null) {
                machineID = machineID.trim();
                if (machineID.equalsIgnoreCase(""))
                    machineID = null;
            }

            if (machineText == null && machineID == null)
                throw new KLMException("CTGKM1401E", new Object[] { machineText, machineID });

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }

        try {
            Collection<KLMDevice> devices = machineDeviceService.listDevices(this.userSession, machineID, machineText, offset, count);
            OrderedJSONObject responseObject = new OrderedJSONObject();
            JSONArray responseArray;
            // A null or empty result is still a success, but the body is a message object carrying
            // the count "0" instead of an empty array. Clients must handle both shapes.
            if (devices == null || devices.size() == 0) {
                responseObject.put(this.resource.getString("CTGKM6010I"), getMessage("CTGKM1412I", new Object[] { "0" }));
                return Util.successResponse(responseObject, locale);
            }

            responseArray = new JSONArray();
            for (KLMDevice device : devices) {
                responseObject = buildResponseObject(device);
                responseArray.add(responseObject);
            }

            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.successResponse(responseArray, locale);
        } catch (KLMException e) {
            // Only CTGKM1408E from the service or from buildResponseObject is reported as a client
            // error with 400; every other service error becomes a 500.
            if (e.getMessageID().equals("CTGKM1408E")) {
                debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
            } else {
                debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                e.printStackTrace();
                return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
            }
        }
    }

    /**
     * Builds one output object per device in insertion order: description, serial number, UUID,
     * type, WWN, symbolic alias, IP address, both key aliases, then certificate length. Serial
     * number, UUID and type are always written, even when null. The others are written only when
     * they are non-empty.
     */
    private OrderedJSONObject buildResponseObject(KLMDevice device) throws KLMException {
        String METHOD_NAME = "buildResponseObject";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject outputObject = new OrderedJSONObject();

        String description = device.getDescription();
        String devTypeStr = null;
        String wwn, symAlias, keyAlias1, keyAlias2;

        // A device type of -1 skips the lookup and leaves devTypeStr null. A type id the service
        // does not know, where the lookup returns null, has the same result.
        int devtypeInt = device.getDeviceType();
        // get the device type string from id
        if (devtypeInt != -1) {
            KLMDeviceType devType;
            try {
                devType = this.deviceService.lookupDeviceType(this.userSession, devtypeInt);
                if (devType != null)
                    devTypeStr = devType.getName();
            } catch (KLMException e) {
                // Lets the lookup error propagate to getMachineDeviceList, which picks 400 or 500
                // from its message ID.
                throw e;
            }

        }

        wwn = device.getWwn();
        symAlias = device.getSymAlias();
        keyAlias1 = device.getKeyAlias1();
        keyAlias2 = device.getKeyAlias2();
        // Certificate length is the byte count of the stored certificate, for example "1024" for a
        // 1024-byte array. A missing certificate and an empty one both give "0".
        String certLengthVal = (device.getDeviceCertificate()) == null ? "0" : Integer.toString(device.getDeviceCertificate().length);

        // DESCRIPTION , SERIALNUMBER , DEVICEUUID , DEVICETYPE , WWN,
        // SYMALIAS , IPADDRESS , KEYALIAS1 , KEYALIAS2 , CERTLENGTH}

        if (description != null && description.length() > 0) {
            buildJSONObjectOutputField(outputObject, Labels.DESCRIPTION, description);
        }
        buildJSONObjectOutputField(outputObject, Labels.SERIALNUMBER, device.getSerialNumber());
        buildJSONObjectOutputField(outputObject, Labels.DEVICEUUID, device.getDeviceUuid());
        buildJSONObjectOutputField(outputObject, Labels.DEVICETYPE, devTypeStr);

        if (wwn == null || wwn.length() == 0) {
        } else {
            buildJSONObjectOutputField(outputObject, Labels.WWN, wwn);
        }

        // symalias
        if (symAlias == null || symAlias.length() == 0) {
        } else {
            buildJSONObjectOutputField(outputObject, Labels.SYMALIAS, symAlias);
        }

        // IPaddress
        String hostAddr = device.getIpAddress();
        if (hostAddr == null || hostAddr.length() == 0) {
        } else {
            buildJSONObjectOutputField(outputObject, Labels.IPADDRESS, hostAddr);
        }

        if (keyAlias1 == null || keyAlias1.length() == 0) {

        } else {
            buildJSONObjectOutputField(outputObject, Labels.KEYALIAS1, keyAlias1);
        }

        if (keyAlias2 == null || keyAlias2.length() == 0) {

        } else {
            buildJSONObjectOutputField(outputObject, Labels.KEYALIAS2, keyAlias2);
        }
        // A length of "0" means there is no certificate, so the field is left out instead of
        // reporting zero.
        if ("0".equals(certLengthVal)) {

        } else
            buildJSONObjectOutputField(outputObject, Labels.CERTLENGTH, certLengthVal);

        debug.exit("server", CLASS_NAME, METHOD_NAME);

        return outputObject;

    }

    /**
     * Writes value under the localized label for label. Every field in the output is keyed by
     * display text rather than by a fixed name.
     */
    private void buildJSONObjectOutputField(JSONObject outputObject, Labels label, String value) {
        String nlsLabel = labels.get(label);
        outputObject.put(nlsLabel, value);
    }
}
