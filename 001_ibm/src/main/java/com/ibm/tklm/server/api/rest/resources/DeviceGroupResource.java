/*
 * Exposes create, list and delete operations on custom device groups under v1/deviceGroups. Each
 * handler first checks authentication and returns the exception's response on failure. Create
 * turns the JSON body into a Properties set attached to a new KLMDeviceType, sending validation
 * errors to 400 and service errors to 500. List builds a search template from query parameters and
 * pages through matches, rendering each one through buildResponseObject and displayAttribute with
 * labels the constructor loads into a per-instance map. Delete looks the group up by name, removes
 * it by instance id, and reports every failure after authentication as 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * DeviceGroupResource
 *
 * Device group management. Support list, create, delete operations for device group.
 *
 */

@Path("v1/deviceGroups")
public class DeviceGroupResource extends APIResource {

    private final String CLASS_NAME = this.getClass().getCanonicalName();
    OrderedJSONObject error;

    DeviceService deviceService;

    /**
     * Body field names that createDeviceGroup passes to validateRequestParameterNames; any new
     * field the handler reads belongs in this list too.
     */
    private final static ArrayList<String> CreateValidParamNames = new ArrayList<String>();
    static {
        CreateValidParamNames.add("name");
        CreateValidParamNames.add("deviceFamily");
        CreateValidParamNames.add("enableKMIPDelete");
        CreateValidParamNames.add("shortName");
        CreateValidParamNames.add("longName");
        CreateValidParamNames.add("device.enableMachineAffinity");
    };
    /**
     * Query parameter names that listDeviceGroups passes to validateRequestParameterNames.
     */
    private final static ArrayList<String> ListValidParamNames =
            new ArrayList<String>();
    static {
        ListValidParamNames.add("name");
        ListValidParamNames.add("deviceFamily");
        ListValidParamNames.add("offset");
        ListValidParamNames.add("count");
    }

    /**
     * Held per instance; the constructor fills the entries with strings for the current request.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>(14);

    public DeviceGroupResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, servletContext, request);

        // Fills one entry for each of the twelve Labels constants. displayAttribute in this class
        // does no null check on the label, so a constant added to Labels needs a matching line
        // here.
        labels.put(Labels.DEVICEGROUPUUID, getMessage("CTGKM1100I", null));
        labels.put(Labels.DEVICETYPE, getMessage("CTGKM1112I", null));
        labels.put(Labels.FAMILY, getMessage("CTGKM1105I", null));
        labels.put(Labels.SYMALIAS, getMessage("CTGKM1113I", null));
        labels.put(Labels.KEYALIAS1, getMessage("CTGKM1114I", null));
        labels.put(Labels.KEYALIAS2, getMessage("CTGKM1115I", null));
        labels.put(Labels.SHORTNAME, getMessage("CTGKM1101I", null));
        labels.put(Labels.LONGNAME, getMessage("CTGKM1102I", null));
        labels.put(Labels.ROLENAME, getMessage("CTGKM1103I", null));
        labels.put(Labels.AUTOPEND, getMessage("CTGKM1104I", null));
        labels.put(Labels.KMIPDELETE, getMessage("CTGKM1107I", null));
        labels.put(Labels.ADDNEWCERTSTOPENDING, getMessage("CTGKM1708I", null));

        deviceService = ServiceFactory.getDeviceService();
    }

    @POST
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDeviceGroup(@PathParam("name") String name, OrderedJSONObject reqBody) {
        final String METHOD_NAME = "createDeviceGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject obj = new OrderedJSONObject();
        Properties attrProps = new Properties();

        try {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException ave) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ave.getResponse();
        }

        String deviceGroupFamily = null;
        try {
            // Field names are checked before any value is read; after that, deviceFamily must be
            // present and non-blank.
            validateRequestParameterNames(reqBody, CreateValidParamNames);
            deviceGroupFamily = getParameterStringRequiredNonBlank(reqBody, "deviceFamily");

            // validateName returns -1 for a rejected name, such as "1grp" or a 17-character name,
            // and the request ends as 400.
            if (DeviceGroupResource.this.validateName(name) == -1) {
                throw new KLMException("CTGKM1139E", new Object[] {
                    name
                });
            }

            // Later comparisons use the family name resolved by validateFamilyDeviceGroupName, not
            // the raw deviceFamily text. Groups in the DS8K family cannot be created through this
            // call.
            String validatedGroupName = validateFamilyDeviceGroupName(deviceGroupFamily);
            if (validatedGroupName.equals(KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName())) {
                throw new KLMException("CTGKM1140E", new Object[] {
                    deviceGroupFamily
                });
            }

            // Optional property: contains "true" or "false" string
            String mAffinity = getParameterString(reqBody, "device.enableMachineAffinity");
            // Machine affinity is accepted only for the DS5K family. Sending it for any other
            // family, even as "false", gives a 400.
            if (mAffinity != null && !validatedGroupName.equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())) {
                throw new KLMException("CTGKS0073E", new Object[] {
                        "device.enableMachineAffinity", validatedGroupName });
            }
            if (mAffinity != null) {
                // Trimmed and lowercased, so " TRUE " is stored as "true"; any other text fails
                // with CTGKM1148E.
                mAffinity = mAffinity.trim();
                if (mAffinity.equalsIgnoreCase("true") || mAffinity.equalsIgnoreCase("false"))
                    attrProps.setProperty("device.enableMachineAffinity", mAffinity.toLowerCase());
                else
                    throw new KLMException("CTGKM1148E");
            }
            else {
                // A DS5K group created without the field still gets an explicit "false", so every
                // DS5K group created here carries the property.
                if (validatedGroupName.equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())) {
                    mAffinity = "false";
                    attrProps.setProperty("device.enableMachineAffinity", mAffinity.toLowerCase());
                }
            }

            // Optional property: contains "true" or "false" string
            String propValue = getParameterString(reqBody, "enableKMIPDelete");
            if (propValue != null) {
                propValue = propValue.trim();
                if (propValue.equalsIgnoreCase("true") || propValue.equalsIgnoreCase("false"))
                    attrProps.setProperty("enableKMIPDelete", propValue.toLowerCase());
                else
                    throw new KLMException("CTGKM1144E");
            }
            else {
                // A missing value means "false" for every family, so each group created here has
                // this property set.
                attrProps.setProperty("enableKMIPDelete", "false");
            }

            // Optional property:
            String shortName = getParameterString(reqBody, "shortName");
            // shortName and longName are stored exactly as given, with no trimming or validation.
            if (shortName != null) {
                attrProps.setProperty("shortName", shortName);
            }

            // Optional property:
            String longName = getParameterString(reqBody, "longName");
            if (longName != null) {
                attrProps.setProperty("longName", longName);
            }

        }
        catch (KLMException ke) {
            // Every validation failure above ends here as 400, before the device service is
            // called.
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(ke, locale), locale);
        }

        try {

            debug.trace("server", CLASS_NAME, "DeviceGroupCreate", "device Group Name = " + name
                    + ", device group family = " + deviceGroupFamily + ", attributes = {" + attrProps + "}");

            // The path name is used as both the group name and its role name.
            KLMDeviceType newType = new KLMDeviceType();
            newType.setExtendedProperties(attrProps);
            newType.setName(name);
            newType.setRoleName(name);
            newType.setBaseDeviceFamily(getBaseFamily(deviceGroupFamily));

            KLMDeviceType newTypeReturn = deviceService.createDeviceType(userSession, newType);

            String grName = newTypeReturn.getName();
            // The success reply holds a "0" status and a fixed message under localized keys. The
            // returned group's name is only logged.
            obj.put(resource.getString("CTGKM6008I"), "0");
            obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
            debug.trace("server", CLASS_NAME, METHOD_NAME, "device group name = " + grName);
        }
        catch (KLMException ke) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, ke.getLocalizedMessage());
            ke.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(ke, locale),
                    locale);
        }

        return Util.successResponse(obj, locale);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listDeviceGroups() {
        final String METHOD_NAME = "listDeviceGroups";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject deviceGroupList = new OrderedJSONObject();
        OrderedJSONObject responseJsonObject;
        JSONArray responseArray = new JSONArray();

        try {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException ave) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ave.getResponse();
        }

        Collection<KLMDeviceType> deviceGroups = null;
        KLMDeviceType deviceTypeTemplate = new KLMDeviceType();
        String deviceGroupName;
        int offset;
        int count;
        try {
            // Checked against the query parameters of the servlet request, since a GET has no
            // body.
            validateRequestParameterNames(servletRequest, ListValidParamNames);

            deviceGroupName = getParameterString(servletRequest, "name");
            // It is a string name for base group name, a base family (DS8K, DS5K or GENERIC)
            // or MANY
            String deviceGroupFamily = getParameterString(servletRequest, "deviceFamily");
            // pageArgs validation. The offset and count, if given, must be greater than zero.
            Integer offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
            Integer countInt = getParameterIntPositiveNonZero(servletRequest, "count");

            // deviceFamily must name a base family type. The looked-up type must exist, and its
            // instance id must equal its positive base family id. For example, a type with id 3
            // and base family 3 passes and narrows the template to family 3. A custom group with
            // id 40 and base family 3 is rejected with CTGKM1135E.
            if (deviceGroupFamily != null) {

                DeviceService clientDev = ServiceFactory.getDeviceService();
                KLMDeviceType devType = clientDev.lookupDeviceType(userSession, deviceGroupFamily);
                if (devType == null) {
                    throw new KLMException("CTGKM1135E", new Object[] {
                        deviceGroupFamily
                    });
                }
                int deviceTypeId = devType.getInstanceId();
                // DeviceType and family should never be empty.
                int deviceTypeFamilyId = devType.getBaseDeviceFamily();
                if (deviceTypeFamilyId <= 0 || deviceTypeId != deviceTypeFamilyId) {
                    throw new KLMException("CTGKM1135E", new Object[] {
                        deviceGroupFamily
                    });
                }
                deviceTypeTemplate.setBaseDeviceFamily(deviceTypeFamilyId);
            }
            validatePaginationParameters(offsetInt, countInt);
            // Defaults apply only when both are absent: offset 1 and count 2000. Otherwise both
            // values are unboxed as given.
            if (offsetInt == null && countInt == null) {
                offset = 1;
                count = 2000;
            }
            else {
                offset = offsetInt; // will not be null
                count = countInt; // will not be null
            }
        }
        catch (KLMException ke) {
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(ke, locale), locale);
        }

        try {
            // A name search calls the service without offset or count, and its results are kept
            // only for offset 1. For example, name=x&offset=2 falls through to the zero-groups
            // message.
            if (deviceGroupName != null) {
                deviceTypeTemplate.setName(deviceGroupName);
                Collection<KLMDeviceType> deviceTypes = deviceService.searchDeviceTypeByTemplate(userSession,
                        deviceTypeTemplate);
                // search by name is not paginated; results are only returned for the first page
                if (offset == 1 && count > 0 && deviceTypes != null)
                    deviceGroups = deviceTypes;
            }
            else {
                deviceGroups = deviceService.searchDeviceTypeByTemplate(userSession, deviceTypeTemplate, offset, count);
            }

            int numGroups = (deviceGroups == null ? 0 : deviceGroups.size());
            // With no matches, the reply is an object holding a count message instead of an array,
            // so clients see two different shapes.
            if (numGroups == 0) {
                deviceGroupList.put(resource.getString("CTGKM6010I"), getMessage("CTGKM1128I", new Object[] {
                        numGroups
                }));
                return Util.successResponse(deviceGroupList, locale);
            }

            if (deviceGroups != null) {
                for (KLMDeviceType group : deviceGroups) {
                    // Filter out base device types. The base types must not be displayed.
                    if (group.getBaseDeviceFamily() != 0) {
                        responseJsonObject = new OrderedJSONObject();
                        responseJsonObject = buildResponseObject(group);
                        // buildResponseObject returns null for an unrecognized family, and that
                        // group is skipped. If every group is filtered out, the reply is an empty
                        // array, not the zero-groups message.
                        if (responseJsonObject != null)
                            responseArray.add(responseJsonObject);
                    }
                }
            }
        }
        catch (KLMException ke) {
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(ke, locale),
                    locale);
        }

        return Util.successResponse(responseArray, locale);
    }

    @DELETE
    @Path("{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDeviceGroup(@PathParam("name") String name) {
        final String METHOD_NAME = "deleteDeviceGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException ave) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ave.getResponse();
        }

        try {

            debug.trace("server", CLASS_NAME, "deleteDeviceGroup", "device group name = " + name);

            // Get device group
            KLMDeviceType devType = deviceService.lookupDeviceType(userSession, name);

            // Do not delete base family groups
            if (!notFamilyGroup(name)) {
                throw new KLMException("CTGKM1133E");
            }
            // A reserved name fails with CTGKM1133E before this check, even if it was found. A
            // name that passes that check but matches no group fails with CTGKM3020E.
            if (devType == null)
                throw new KLMException("CTGKM3020E", new Object[] {
                    name
                });

            // Deletion uses the instance id from the lookup, not the name from the path.
            deviceService.deleteDeviceType(userSession, devType.getInstanceId());

            obj.put(resource.getString("CTGKM6008I"), "0");
            obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
        }
        catch (KLMException ke) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, ke.getLocalizedMessage());
            ke.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(ke, locale),
                    locale);
        }

        return Util.successResponse(obj, locale);
    }

    /**
     * Returns false when the name equals any of the twelve default device type names, ignoring
     * case, so those groups cannot be deleted. Any other name returns true.
     */
    private boolean notFamilyGroup(String deviceGroupFamily) {

        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.CONFLICTED.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName())) {
            return false;
        }
        if (deviceGroupFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNSET.getDeviceTypeName())) {
            return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 16 characters: a letter or underscore, then up to 15 letters, digits or
     * underscores. For example, "grp_1" returns 1, while "1grp", "my-grp" or a 17-character name
     * return -1. A lone underscore matches the pattern, so it is rejected separately.
     */
    private int validateName(String deviceGroupName) {

        if (!deviceGroupName.matches("[a-zA-Z_]([a-zA-Z_0-9]{0,15})"))
            return -1;
        if (deviceGroupName.equals("_"))
            return -1;

        return 1;
    }

    /**
     * Keys for the labels map. Attribute order in the output follows the displayAttribute calls in
     * buildResponseObject, not this declaration.
     */
    private enum Labels {
        DEVICEGROUPUUID,
        DEVICETYPE,
        SYMALIAS,
        KEYALIAS1,
        KEYALIAS2,
        SHORTNAME,
        LONGNAME,
        ROLENAME,
        AUTOPEND,
        FAMILY,
        KMIPDELETE,
        ADDNEWCERTSTOPENDING;
    }

    // Property names
    private final static String symAlias_prop = "symmetricKeySet";
    private final static String keyAlias1_prop = "drive.default.alias1";
    private final static String keyAlias2_prop = "drive.default.alias2";
    /**
     * shortName_prop, longName_prop and kmipDelete_prop are the same keys createDeviceGroup
     * writes, so values set at creation are read back here.
     */
    private final static String shortName_prop = "shortName";
    private final static String longName_prop = "longName";
    private final static String roleName_prop = "roleName";
    /**
     * Stored as text; buildResponseObject maps it to "0", "1" or "2".
     */
    private final static String autoPend_prop = "device.AutoPendingAutoDiscovery";
    private final static String kmipDelete_prop = "enableKMIPDelete";
    private final static String addNewCertsToPending_prop = "AddNewCertsToPending";

    /**
     * Builds one listed group's JSON object, or returns null when the base family has no display
     * name.
     */
    private OrderedJSONObject buildResponseObject(KLMDeviceType deviceType) throws KLMException {
        OrderedJSONObject outputObject = new OrderedJSONObject();
        // The instance id as decimal text, so 42 becomes "42".
        String UUID = new Integer(deviceType.getInstanceId()).toString();
        String devTypeName = deviceType.getName();
        int devFamily = deviceType.getBaseDeviceFamily();
        String devFamilyStr = getFamilyString(devFamily);

        // unrecognized family: do not include in user display
        if (devFamilyStr == null) {
            return null;
        }

        Properties devProps = deviceType.getExtendedProperties();
        // The role name is written into the group's own Properties object (a new one for a group
        // without extended properties, as an imported group), so it sits alongside the extended
        // properties and is read back as roleName below.
        if (devProps == null) {
            devProps = new Properties();
        }
        devProps.put("roleName", deviceType.getRoleName());
        String symAlias = null;
        String keyAlias1 = null;
        String keyAlias2 = null;
        String shortName = null;
        String longName = null;
        String roleName = null;
        String autoPend = null;
        String kmipDelete = null;
        String addNewCerts = null;

        if (devProps != null) {
            symAlias = devProps.getProperty(symAlias_prop);
            keyAlias1 = devProps.getProperty(keyAlias1_prop);
            keyAlias2 = devProps.getProperty(keyAlias2_prop);
            shortName = devProps.getProperty(shortName_prop);
            longName = devProps.getProperty(longName_prop);
            roleName = devProps.getProperty(roleName_prop);
            autoPend = devProps.getProperty(autoPend_prop);
            kmipDelete = devProps.getProperty(kmipDelete_prop);
            addNewCerts = devProps.getProperty(addNewCertsToPending_prop);
        }

        // Attributes missing from the properties are still passed to displayAttribute, as null
        // values, instead of being skipped.
        displayAttribute(outputObject, Labels.DEVICEGROUPUUID, UUID);
        displayAttribute(outputObject, Labels.DEVICETYPE, devTypeName);
        displayAttribute(outputObject, Labels.FAMILY, devFamilyStr);
        displayAttribute(outputObject, Labels.SYMALIAS, symAlias);
        displayAttribute(outputObject, Labels.KEYALIAS1, keyAlias1);
        displayAttribute(outputObject, Labels.KEYALIAS2, keyAlias2);
        displayAttribute(outputObject, Labels.SHORTNAME, shortName);
        displayAttribute(outputObject, Labels.LONGNAME, longName);
        displayAttribute(outputObject, Labels.ROLENAME, roleName);

        String type = null;

        // Only "1" and "2" pass through. Null, "0" or any other text, such as "3", is shown as
        // "0".
        if (autoPend != null && !autoPend.equalsIgnoreCase("0")) {
            if (autoPend.equalsIgnoreCase("1"))
                type = "1";
            else if (autoPend.equalsIgnoreCase("2"))
                type = "2";
            else
                // default
                type = "0";
        }
        else
            type = "0";

        displayAttribute(outputObject, Labels.AUTOPEND, type);
        displayAttribute(outputObject, Labels.KMIPDELETE, kmipDelete);
        // Unlike the attributes above, this one is left out entirely when it is missing or empty.
        if (addNewCerts != null && addNewCerts.length() > 0)
            displayAttribute(outputObject, Labels.ADDNEWCERTSTOPENDING, addNewCerts);

        return outputObject;
    }

    /**
     * Compares the stored int with each BaseDeviceFamily constant's ordinal, so stored values
     * depend on that enum's declaration order. For example, a value equal to DS5K.ordinal() yields
     * the DS5K default type name.
     */
    private String getFamilyString(int deviceGroupFamily) {
        if (deviceGroupFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal())
            return KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
        else if (deviceGroupFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal())
            return KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
        else if (deviceGroupFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal())
            return KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
        else if (deviceGroupFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
            return KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        else if (deviceGroupFamily == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
            return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
        else if (deviceGroupFamily == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())
            return KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName();
        // Any value matching none of the six constants gives null, and listDeviceGroups then drops
        // the group.
        return null;
    }

    /**
     * No null check on the label, because the constructor fills every Labels constant.
     */
    private void displayAttribute(OrderedJSONObject outputObject, Labels label, String value) {

        String nlsLabel = labels.get(label);
        outputObject.put(nlsLabel, value);
    }

}
