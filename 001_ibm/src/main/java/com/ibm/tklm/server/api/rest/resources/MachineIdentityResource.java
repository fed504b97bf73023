/*
 * Serves the v1/machines REST path, which creates, deletes and pages through machine identities,
 * always using a fixed default device type name from KLMDeviceType.DefaultDeviceType. Each handler
 * first verifies authentication. It then validates parameter names and values, mapping problems to
 * 400, and calls the machine identity service, mapping its errors to 500. Listing converts each
 * machine into an ordered JSON object whose keys are localized labels built by the constructor.
 * The device service is used only to resolve a machine's family type into a device type name.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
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

@Path("v1/machines")
public class MachineIdentityResource extends APIResource {
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    private MachineIdentityService machineIdentityService;

    private DeviceService deviceService;

    /**
     * Inclusive bounds on machineID length, enforced by validateMachineID: 1 to 48 characters.
     */
    protected static final int MACHINE_ID_MAX_LENGTH = 48;

    protected static final int MACHINE_ID_MIN_LENGTH = 1;

    /**
     * Upper bound on machineText length, enforced by validateMachineText; there is no lower bound.
     */
    protected static final int MACHINE_TEXT_MAX_LENGTH = 96;

    /**
     * Body keys accepted by POST, filled by the static initializer below.
     */
    private static final ArrayList<String> AddValidParamNames = new ArrayList<String>();

    private static final ArrayList<String> DeleteValidParamNames;

    private static final ArrayList<String> getMachineIdentityList;

    /**
     * Stores localized labels for the four output fields and fetches the two services used by the
     * handlers.
     */
    public MachineIdentityResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, servletContext, request);

        labels.put(Labels.MACHINEID, getMessage("CTGKM1413I", null));
        labels.put(Labels.MACHINEUUID, getMessage("CTGKM1414I", null));
        labels.put(Labels.MACHINETEXT, getMessage("CTGKM1415I", null));
        labels.put(Labels.DEVICETYPE, getMessage("CTGKM0653I", null));

        machineIdentityService = ServiceFactory.getMachineIdentityService();
        deviceService = ServiceFactory.getDeviceService();

    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addMachineIdentity(OrderedJSONObject reqBody) {
        String METHOD_NAME = "addMachineIdentity";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        String machineID;
        String machineText;

        try {
            validateRequestParameterNames(reqBody, AddValidParamNames);

            // fetch param name
            machineID = getParameterStringRequiredNonBlank(reqBody, "machineID");
            machineText = getParameterString(reqBody, "machineText");
            validateMachineID(machineID);
            validateMachineText(machineText);
        } catch (KLMException ex) {
        	debug.trace("server", CLASS_NAME, METHOD_NAME, ex.getLocalizedMessage());
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(ex, locale), locale);
        }

        try {
            // add the machine
            machineIdentityService.addMachine(this.userSession, machineID, machineText, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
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
    public Response deleteMachineIdentity(OrderedJSONObject reqBody) {
        String METHOD_NAME = "deleteMachineIdentity";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        String machineUUID;
        String machineID;
        String machineText;

        try {
            validateRequestParameterNames(reqBody, DeleteValidParamNames);

            // fetch param name
            machineUUID = getParameterString(reqBody, "machineUUID");
            machineID = getParameterString(reqBody, "machineID");
            machineText = getParameterString(reqBody, "machineText");

            if (isEmptyOrNull(machineUUID) && isEmptyOrNull(machineID) && isEmptyOrNull(machineText))
                throw new KLMException("CTGKM1410E", new Object[] {});
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }

        try {
            // delete the machine
            machineIdentityService.deleteMachine(this.userSession, machineUUID, machineID, machineText);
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
     * A null machineText is allowed; otherwise more than 96 characters throws CTGKM1434E. The
     * method returns true or throws, never false.
     */
    private boolean validateMachineText(String machineText) throws KLMException {
        if (machineText != null) {
            if (machineText.length() <= MACHINE_TEXT_MAX_LENGTH)
                return true;
            else
                throw new KLMException("CTGKM1434E");
        } else
            return true;
    }

    /**
     * Expects a non-null machineID, which addMachineIdentity ensures by reading it as required and
     * non-blank. A length outside 1 to 48 throws CTGKM1411E.
     */
    private boolean validateMachineID(String machineID) throws KLMException {
        if (machineID.length() >= MACHINE_ID_MIN_LENGTH && machineID.length() <= MACHINE_ID_MAX_LENGTH)
            return true;
        else
            throw new KLMException("CTGKM1411E");
    }

    private enum Labels {
        MACHINEID, MACHINEUUID, MACHINETEXT, DEVICETYPE
    }

    /**
     * Instance field initializers run before the constructor body, so this map exists when the
     * constructor adds the labels.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>(10);

    static {
        // Initialize the valid parameter names
        AddValidParamNames.add("machineID");
        AddValidParamNames.add("machineText");

        DeleteValidParamNames = new ArrayList<String>();
        DeleteValidParamNames.add("machineUUID");
        DeleteValidParamNames.add("machineID");
        DeleteValidParamNames.add("machineText");

        // GET accepts only the paging pair, because listing is not filtered by any machine field.
        getMachineIdentityList = new ArrayList<String>();
        getMachineIdentityList.add("offset");
        getMachineIdentityList.add("count");
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMachineIdentityList() {
        String METHOD_NAME = "getMachineIdentityList";
        int offset;
        int count;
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

            validateRequestParameterNames(servletRequest, getMachineIdentityList);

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
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
        }

        Collection<KLMMachineIdentifier> machines;
        try {
            machines = machineIdentityService.listMachines(this.userSession, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName(), offset,
                    count);

            OrderedJSONObject responseObject = new OrderedJSONObject();
            JSONArray responseArray;
            if (machines == null || machines.size() == 0) {
                responseObject.put(this.resource.getString("CTGKM6010I"), getMessage("CTGKM1428I", new Object[] { "0" }));
                return Util.successResponse(responseObject, locale);
            }

            responseArray = new JSONArray();
            for (KLMMachineIdentifier machine : machines) {
                responseObject = buildResponseObject(machine);
                responseArray.add(responseObject);
            }

            return Util.successResponse(responseArray, locale);
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
        }

    }

    /**
     * Writes machine ID and UUID first. Machine text follows only when non-empty, and the device
     * type comes last even when it is null. Because the object keeps insertion order, this is the
     * field order clients see.
     */
    private OrderedJSONObject buildResponseObject(KLMMachineIdentifier machine) throws KLMException {
        String METHOD_NAME = "buildResponseObject";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject outputObject = new OrderedJSONObject();

        String devTypeStr = null;

        // A family type of -1 skips the lookup, and an unknown id makes the lookup return null. In
        // both cases DEVICETYPE is written with a null value.
        int devtypeInt = machine.getFamilyType();
        // get the device type string from id
        if (devtypeInt != -1) {
            KLMDeviceType devType;
            try {
                devType = this.deviceService.lookupDeviceType(this.userSession, devtypeInt);
                if (devType != null)
                    devTypeStr = devType.getName();
            } catch (KLMException e) {
                throw e;
            }

        }

        String machineID = machine.getMachineID();
        String machineUUID = machine.getUuid();
        String machineText = machine.getMachineText();

        buildJSONObjectOutputField(outputObject, Labels.MACHINEID, machineID);
        buildJSONObjectOutputField(outputObject, Labels.MACHINEUUID, machineUUID);

        if (machineText == null || machineText.length() == 0) {
        } else {
            buildJSONObjectOutputField(outputObject, Labels.MACHINETEXT, machineText);
        }
        buildJSONObjectOutputField(outputObject, Labels.DEVICETYPE, devTypeStr);

        return outputObject;

    }

    /**
     * Keys the value by the localized label text resolved in the constructor, not by a fixed field
     * name.
     */
    private void buildJSONObjectOutputField(JSONObject outputObject, Labels label, String value) {
        String nlsLabel = labels.get(label);
        outputObject.put(nlsLabel, value);
    }

}
