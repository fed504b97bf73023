/*
 * Serves a REST resource under v1/deviceGroupAttributes that reads, sets and removes the extended
 * properties of one device group, looked up by its name. GET builds a JSON object from the group's
 * properties, PUT checks and stores name/value pairs, and DELETE removes a comma separated list of
 * property names. Each handler first verifies the user, then validates request parameters
 * (failures mostly map to HTTP 400), then calls DeviceService (failures mostly map to HTTP 500).
 * Which property names a group accepts is decided twice: once against the static name maps, then
 * against validDeviceAttributes, which adds names by the group's base device family.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/deviceGroupAttributes")
public class DeviceGroupAttributeResource extends APIResource {

    /**
     * Taken from the runtime class, so a subclass traces under its own name rather than this one.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    OrderedJSONObject error;
    /**
     * Obtained once per resource instance when it is constructed; every handler below goes through
     * it with the inherited userSession.
     */
    DeviceService deviceService = ServiceFactory.getDeviceService();
    /**
     * Static, so the label texts below are resolved once, when the class loads, not per request or
     * per locale.
     */
    private static PropertyResource res = new PropertyResource("com.ibm.tklm.messages.");

    /**
     * Keys for the labels map; each constant stands for one field the GET response may carry.
     */
    private static enum Labels {
        DEVICEGROUPUUID,
        DEVICEGROUPNAME,
        SYMMETRICKEYSET,
        DEFAULTALIAS1,
        DEFAULTALIAS2,
        SHORTNAME,
        LONGNAME,
        ROLENAME,
        AUTOPEND,
        FAMILY,
        KMIPDELETE,
        MACHINEAFFINITY,
        ADDNEWCERTSTOPENDING,
        TIGHTENDS5KKEYACCESS
    };

    /**
     * Maps each label to the text used as the JSON key in GET responses; the static block fills an
     * entry for every Labels constant.
     */
    private static final Map<Labels, String> labels = new HashMap<Labels, String>(Labels.values().length);
    static {
        labels.put(Labels.DEVICEGROUPUUID, res.getFormattedString("CTGKM1100I", (Object[]) null));
        labels.put(Labels.DEVICEGROUPNAME, res.getFormattedString("CTGKM1112I", (Object[]) null));
        labels.put(Labels.SYMMETRICKEYSET, res.getFormattedString("CTGKM1113I", (Object[]) null));
        labels.put(Labels.DEFAULTALIAS1, res.getFormattedString("CTGKM1114I", (Object[]) null));
        labels.put(Labels.DEFAULTALIAS2, res.getFormattedString("CTGKM1115I", (Object[]) null));
        labels.put(Labels.SHORTNAME, res.getFormattedString("CTGKM1101I", (Object[]) null));
        labels.put(Labels.LONGNAME, res.getFormattedString("CTGKM1102I", (Object[]) null));
        labels.put(Labels.ROLENAME, res.getFormattedString("CTGKM1103I", (Object[]) null));
        labels.put(Labels.AUTOPEND, res.getFormattedString("CTGKM1104I", (Object[]) null));
        labels.put(Labels.FAMILY, res.getFormattedString("CTGKM1105I", (Object[]) null));
        labels.put(Labels.KMIPDELETE, res.getFormattedString("CTGKM1107I", (Object[]) null));
        labels.put(Labels.MACHINEAFFINITY, res.getFormattedString("CTGKM1705I", (Object[]) null));
        labels.put(Labels.ADDNEWCERTSTOPENDING, res.getFormattedString("CTGKM1708I", (Object[]) null));
        // This entry is a literal string rather than a text looked up through res.
        labels.put(Labels.TIGHTENDS5KKEYACCESS, "device.tightenDSKKeyAccess");
    }

    /**
     * Property names a PUT may carry in "attributes"; only the keys are consulted, the Boolean
     * values are never read here.
     */
    protected static final Map<String, Boolean> validAttributes;
    static {
        validAttributes = new HashMap<String, Boolean>();
        validAttributes.put("symmetricKeySet", false);
        validAttributes.put("drive.default.alias1", false);
        validAttributes.put("drive.default.alias2", false);
        validAttributes.put("shortName", false);
        validAttributes.put("longName", false);
        validAttributes.put("device.AutoPendingAutoDiscovery", false);
        validAttributes.put("device.enableMachineAffinity", false);
        validAttributes.put("enableKMIPDelete", false);
        validAttributes.put("AddNewCertsToPending", false);
        validAttributes.put("device.tightenDS5KKeyAccess", false);
    }
    /**
     * Property names a DELETE may name; enableKMIPDelete, device.AutoPendingAutoDiscovery and
     * device.enableMachineAffinity are absent, so asking to delete them fails name validation with
     * HTTP 400.
     */
    protected static final Map<String, Boolean> validDeleteAttributes;
    static {
        validDeleteAttributes = new HashMap<String, Boolean>();
        validDeleteAttributes.put("symmetricKeySet", false);
        validDeleteAttributes.put("drive.default.alias1", false);
        validDeleteAttributes.put("drive.default.alias2", false);
        validDeleteAttributes.put("shortName", false);
        validDeleteAttributes.put("longName", false);
        validDeleteAttributes.put("AddNewCertsToPending", false);
        validDeleteAttributes.put("device.tightenDS5KKeyAccess", false);
    }

    /**
     * Request parameter holding the device group name, required by all three handlers.
     */
    protected static final String NAME = "name";
    protected static final String ATTRIB = "attributes";

    /**
     * The only parameter name a GET accepts; validateRequestParameterNames checks incoming names
     * against this list.
     */
    private static final ArrayList<String> getListValidParamNames;
    static {
        getListValidParamNames = new ArrayList<String>();
        getListValidParamNames.add(NAME);
    }

    /**
     * Parameter names a PUT body may hold: the group name and the attributes object.
     */
    private static final ArrayList<String> updateValidParamNames;
    static {
        updateValidParamNames = new ArrayList<String>();
        updateValidParamNames.add(NAME);
        updateValidParamNames.add(ATTRIB);
    }

    /**
     * Parameter names a DELETE body may hold; note the singular "attribute", which carries a comma
     * separated list.
     */
    private static final ArrayList<String> deleteValidParamNames;
    static {
        deleteValidParamNames = new ArrayList<String>();
        deleteValidParamNames.add(NAME);
        deleteValidParamNames.add("attribute");
    }

    /**
     * Hands the JAX-RS injected headers, servlet context and request to APIResource, which the
     * handlers rely on for servletRequest, userSession, locale and resource.
     */
    public DeviceGroupAttributeResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest req)
            throws KLMException {
        super(httpHeaders, servletContext, req);
    }

    /**
     * Returns the attributes of the device group named by the "name" request
     * parameter. Method: GET URL: /deviceGroupAttributes/
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDeviceGroupAttributeslist() {
        // The trace name differs in case from the Java method name; traces are found under this
        // string.
        String METHOD_NAME = "getDeviceGroupAttributeList";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        JSONArray responseArray = new JSONArray();
        KLMDeviceType deviceType = null;
        String deviceGroupName = null;

        // An empty template; the group name is set on it below and it is passed to
        // searchDeviceTypeByTemplate.
        KLMDeviceType deviceTypeTemplate = new KLMDeviceType();

        OrderedJSONObject result = new OrderedJSONObject();
        Collection<KLMDeviceType> deviceTypes;

        try {
            // Authentication comes first; on failure the response carried by the exception is
            // returned unchanged.
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }

        // Parameter problems here are all reported as HTTP 400 through the catch below.
        try {
            // validate parameter names
            validateRequestParameterNames(servletRequest, getListValidParamNames);

            // first get the request parameters and validate
            deviceGroupName = getParameterStringRequiredNonBlank(servletRequest, NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "device group Name = " + deviceGroupName);

            // validate that the device type exists
            if (null != deviceGroupName) {
                // The name is replaced by the value validateDeviceGroupName returns, and that
                // value is what the template searches on.
                deviceGroupName = validateDeviceGroupName(deviceGroupName);
                deviceTypeTemplate.setName(deviceGroupName);
            }

        } catch (KLMException ve) {
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(ve, locale), locale);
        }

        try {

            // Only the first device type from the returned collection is used; a null or empty
            // result leaves deviceType null.
            deviceTypes = deviceService.searchDeviceTypeByTemplate(userSession, deviceTypeTemplate);
            if (deviceTypes != null) {
                Iterator<KLMDeviceType> devIter = deviceTypes.iterator();
                if (devIter.hasNext()) {
                    deviceType = devIter.next();
                }
            }
            // No match raises CTGKM0830E, so a missing group is reported as a client error below.
            if (deviceType == null) {
                throw new KLMException("CTGKM0830E", new Object[] { deviceGroupName });
            }
            result = buildResponseObject(deviceType);
            responseArray.add(result);
        } catch (KLMException klme) {
            // Compares the exception message text to the code; an exception whose message is
            // exactly CTGKM0830E gives HTTP 400, any other gives HTTP 500.
            if (klme.getMessage().equals("CTGKM0830E")) {
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
            }
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(klme, locale), locale);
        }
        // The response body is an array holding one object for the matched group.
        return Util.successResponse(responseArray, locale);
    }

    /**
     * Builds the GET object keyed by label texts; longName, shortName and enableKMIPDelete are
     * always written (null when the property is absent), the others only when the group's family
     * allows them.
     */
    private OrderedJSONObject buildResponseObject(KLMDeviceType deviceType) {

        OrderedJSONObject outputObject = new OrderedJSONObject();
        String value = null;

        // Get all the extended properties for the device group
        Properties devProps = deviceType.getExtendedProperties();

        // A group without extended properties is treated as having none, so the common fields
        // below are still emitted with null values.
        if (devProps == null) {
            devProps = new Properties();
        }

        // Get all the valid attributes for this device group
        Map<String, Boolean> attributes = validDeviceAttributes(deviceType);

        // Attributes common to all device groups
        buildJSONOutputObjectField(Labels.LONGNAME, devProps.getProperty("longName"), outputObject);
        // The three common fields are placed first, before any family-specific field.
        buildJSONOutputObjectField(Labels.SHORTNAME, devProps.getProperty("shortName"), outputObject);
        buildJSONOutputObjectField(Labels.KMIPDELETE, devProps.getProperty("enableKMIPDelete"), outputObject);

        // Now add the family specific attributes
        // symmetric key set is only returned for LTO device groups
        if (attributes.containsKey("symmetricKeySet")) {
            // Present for LTO groups only, because validDeviceAttributes adds this key only for
            // that family.
            buildJSONOutputObjectField(Labels.SYMMETRICKEYSET, devProps.getProperty("symmetricKeySet"), outputObject);
        }

        // default aliases are only returned for TS3592 device groups
        if (attributes.containsKey("drive.default.alias1")) {
            buildJSONOutputObjectField(Labels.DEFAULTALIAS1, devProps.getProperty("drive.default.alias1"), outputObject);
        }

        if (attributes.containsKey("drive.default.alias2")) {
            buildJSONOutputObjectField(Labels.DEFAULTALIAS2, devProps.getProperty("drive.default.alias2"), outputObject);
        }

        if (attributes.containsKey("device.AutoPendingAutoDiscovery")) {
            // only "1" and "2" are passed through, anything else is reported as "0"
            String autopend = devProps.getProperty("device.AutoPendingAutoDiscovery");
            // Normalizes the stored value for output: null → "0", "1" → "1", "2" → "2", and
            // anything else, e.g. "3" or "yes", → "0".
            if (autopend == null || autopend.equals("0")) {
                value = "0";
            } else if (autopend.equals("1")) {
                value = autopend;
            } else if (autopend.equals("2")) {
                value = autopend;
            } else {
                value = "0";
            }

            buildJSONOutputObjectField(Labels.AUTOPEND, value, outputObject);
        }

        // Machine affinity for DS5K
        if (attributes.containsKey("device.enableMachineAffinity")) {
            buildJSONOutputObjectField(Labels.MACHINEAFFINITY, devProps.getProperty("device.enableMachineAffinity"),
                    outputObject);
        }

        // Add New Certs To Pending for Many Devices To Many Keys
        value = devProps.getProperty("AddNewCertsToPending");
        // Unlike the fields above, this one is left out entirely when the property is missing or
        // empty, and also when the family is not MANY_DEVICES_TO_MANY_KEYS.
        if (value != null && value.length() > 0) {
            if (attributes.containsKey("AddNewCertsToPending")) {
                buildJSONOutputObjectField(Labels.ADDNEWCERTSTOPENDING, value, outputObject);
            }
        }

        // Tighten DS5K Key Access for DS5K
        String tightDS5K = devProps.getProperty("device.tightenDS5KKeyAccess");
        // Left out when unset or empty, and also for groups outside the DS5K family.
        if (tightDS5K != null && tightDS5K.length() > 0) {
            if (attributes.containsKey("device.tightenDS5KKeyAccess")) {
                buildJSONOutputObjectField(Labels.TIGHTENDS5KKEYACCESS, devProps.getProperty("device.tightenDS5KKeyAccess"),
                        outputObject);
            }
        }
        return outputObject;
    }

    /**
     * Writes value under the label's text; a label with no text is traced and its field is not
     * written at all.
     */
    private void buildJSONOutputObjectField(Labels label, String value, OrderedJSONObject outputObject) {
        String METHOD_NAME = "buildJSONOutputObjectField";
        if (labels.containsKey(label)) {
            outputObject.put(labels.get(label), value);
        } else {
            debug.trace("server", METHOD_NAME, CLASS_NAME, "Label text not found for " + label);
        }
    }

    /**
     * Returns the property names a given group may carry: five common names plus the ones its base
     * family adds, e.g. an LTO group gets 6 keys and a DS5K group 7; null in gives null out.
     */
    protected Map<String, Boolean> validDeviceAttributes(KLMDeviceType deviceType) {
        if (deviceType == null) {
            return null;
        }
        // roleName is allowed here but is absent from validAttributes and validDeleteAttributes,
        // so PUT and DELETE reject it earlier at name validation.
        Map<String, Boolean> attributes = new HashMap<String, Boolean>(validAttributes.size());
        attributes.put("longName", false);
        attributes.put("shortName", false);
        attributes.put("roleName", false);
        attributes.put("enableKMIPDelete", false);
        attributes.put("device.AutoPendingAutoDiscovery", false);
        /*
         * The remaining valid attributes depend on the base device family:
         * symmetricKeySet for LTO only
         * device.enableMachineAffinity and device.tightenDS5KKeyAccess for DS5K only
         * drive.default.alias1 and drive.default.alias2 for TS3592 only
         * AddNewCertsToPending for many devices to many keys only
         */
        deviceType.getInstanceId();
        // The family arrives as an int and is compared with enum ordinals, so reordering
        // BaseDeviceFamily constants would change which names each group gets.
        int devBaseInt = deviceType.getBaseDeviceFamily();
        // Each check is independent; a family matching none of the four gets only the five common
        // names.
        if (devBaseInt == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
            attributes.put("symmetricKeySet", false);
        }
        if (devBaseInt == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
            attributes.put("device.enableMachineAffinity", false);
            attributes.put("device.tightenDS5KKeyAccess", false);
        }
        if (devBaseInt == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
            attributes.put("drive.default.alias1", false);
            attributes.put("drive.default.alias2", false);
        }
        if (devBaseInt == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
            attributes.put("AddNewCertsToPending", false);
        }

        return attributes;
    }

    /**
     * Updates the attributes of a given device group. Method: PUT URL:
     * /deviceGroupAttributes/ with a body holding "name" and "attributes".
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatetDeviceGroupAttributes(OrderedJSONObject reqBody) {
        // PUT runs in two phases: every name and value is checked before any write, so a rejected
        // value leaves the stored properties untouched.
        String METHOD_NAME = "updatetDeviceGroupAttributes";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject responseArray = new OrderedJSONObject();
        KLMDeviceType devType = null;
        int devTypeInt = -1;
        String name = null;
        String validName = null;
        Properties properties = null;

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }

        try {
            // validate parameter names
            validateRequestParameterNames(reqBody, updateValidParamNames);

            name = getParameterStringRequiredNonBlank(reqBody, NAME);
            properties = getParameterProperties(reqBody, ATTRIB);
            validatePropertyNames(properties, validAttributes, ATTRIB);

            // An absent or empty attributes object is rejected with CTGKM1138E, giving HTTP 400.
            if (properties == null || (properties != null && properties.isEmpty())) {
                throw new KLMException("CTGKM1138E");
            }

            // The lookup uses the validated name, but error messages quote the name exactly as
            // sent.
            validName = validateDeviceGroupName(name);
            devType = deviceService.lookupDeviceType(userSession, validName);
            if (devType == null) {
                throw new KLMException("CTGKM3020E", new Object[] { name });
            }
            // The instance id, not the name, is what addDeviceTypeAttribute keys on in the second
            // phase.
            devTypeInt = devType.getInstanceId();

            // Second name check: a name valid for some family but not this group's, e.g.
            // symmetricKeySet on a DS5K group, fails with CTGKS0073E.
            Map<String, Boolean> validDevAttributes = validDeviceAttributes(devType);
            Enumeration<?> propKeys = properties.keys();
            while (propKeys.hasMoreElements()) {
                String propKey = (String) propKeys.nextElement();
                if (!validDevAttributes.containsKey(propKey)) {

                    throw new KLMException("CTGKS0073E", new Object[] { propKey, name });
                }
            }
        } catch (KLMAuthorizationException ae) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, ae.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            ae.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ae, locale), locale);
        } catch (KLMException ve) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, ve.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(ve, locale), locale);
        }

        // Values are normalized into checkedValues first; stores happen only after the whole loop
        // finishes without throwing.
        try {
            // when reached here, no exception then do update
            Map<String, String> checkedValues = new HashMap<String, String>();
            Enumeration<?> propKeys = properties.keys();
            while (propKeys.hasMoreElements()) {
                String propKey = (String) propKeys.nextElement();
                // Surrounding whitespace is removed from every value
                String propValue = properties.getProperty(propKey);
                // Trimming comes before the checks, so " TRUE " passes as "true".
                if (propValue != null) {
                    propValue = propValue.trim();
                }
                // We only allow "true" and "false" so we need to make sure that is the only thing
                // that was input. Any other payload we will not allow
                if (propKey.equals("enableKMIPDelete")) {
                    // Comparison ignores case and the stored form is lower case, e.g. "False" is
                    // saved as "false".
                    if ((propValue.equalsIgnoreCase("true")) || (propValue.equalsIgnoreCase("false"))) {
                        // Since we allow either we will just convert that to lower case for return
                        propValue = propValue.toLowerCase();
                    } else {
                        throw new KLMException("CTGKM1144E");
                    }
                }

                // We only allow "true" and "false" so we need to make sure that is the only thing
                // that was input. Any other payload we will not allow
                if (propKey.equals("device.enableMachineAffinity")) {
                    if ((propValue.equalsIgnoreCase("true")) || (propValue.equalsIgnoreCase("false"))) {
                        // Since we allow either we will just convert that to lower case for return
                        propValue = propValue.toLowerCase();
                    } else {
                        throw new KLMException("CTGKM1148E");
                    }
                }

                // We only allow "0" "1" and "2" so we need to make sure that is the only thing
                // that was input. Any other payload we will not allow
                if (propKey.equals("device.AutoPendingAutoDiscovery")) {
                    if ((propValue.equalsIgnoreCase("0")) || (propValue.equalsIgnoreCase("1"))
                            || (propValue.equalsIgnoreCase("2")) ) {
                        // The allowed values are digits, so lowering case leaves them unchanged;
                        // only "0", "1" and "2" get this far.
                        propValue = propValue.toLowerCase();
                    } else {
                        throw new KLMException("CTGKM1149E");
                    }
                }
                // We only allow "true" and "false" so we need to make sure that is the only thing
                // that was input. Any other payload we will not allow
                if (propKey.equals("AddNewCertsToPending")) {
                    if ((propValue.equalsIgnoreCase("true")) || (propValue.equalsIgnoreCase("false"))) {
                        // Since we allow either we will just convert that to lower case for return
                        propValue = propValue.toLowerCase();
                    } else {
                        throw new KLMException("CTGKM0630E", new Object[] { "AddNewCertsToPending",
                                "Invalid value for " });
                    }
                }
                // We only allow "true" and "false" so we need to make sure that is the only thing
                // that was input. Any other payload we will not allow
                if (propKey.equals("device.tightenDS5KKeyAccess")) {
                    if ((propValue.equalsIgnoreCase("true")) || (propValue.equalsIgnoreCase("false"))) {
                        // Since we allow either we will just convert that to lower case for return
                        propValue = propValue.toLowerCase();
                    } else {
                        throw new KLMException("CTGKM0630E", new Object[] { "device.tightenDS5KKeyAccess",
                                "Invalid value for " });
                    }
                }
                // Properties keys are unique, so each name is stored once with its normalized
                // value.
                checkedValues.put(propKey, propValue);
            }
            // Each pair is stored by its own service call, in HashMap iteration order rather than
            // request order.
            for (Map.Entry<String, String> entry : checkedValues.entrySet()) {
                deviceService.addDeviceTypeAttribute(userSession, devTypeInt, entry.getKey(), entry.getValue());
            }
            // The success body holds two entries keyed by localized texts: a status of "0" and a
            // message text.
            responseArray.put(resource.getString("CTGKM6008I"), "0");
            responseArray.put(resource.getString("CTGKM6010I"),
                    resource.getString("CTGKM6026I"));

        } catch (KLMException klme) {
            // Only these three value errors give HTTP 400; any other message id, including
            // CTGKM0630E raised for the last two boolean checks, falls through to HTTP 500.
            if ( (klme.getMessageID().equals("CTGKM1144E")) ||
                    (klme.getMessageID().equals("CTGKM1148E")) ||
                            (klme.getMessageID().equals("CTGKM1149E"))) {
                debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
            }
            // any other error is reported as a server error
            debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            klme.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(klme, locale), locale);
        }

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(responseArray, locale);
    }

    /**
     * Deletes device group attributes. Method: DELETE URL:
     * /deviceGroupAttributes/ with a body holding "name" and "attribute",
     * where "attribute" is a comma separated list of attribute names.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteDeviceGroupAttributes(OrderedJSONObject reqBody) {
        // DELETE also validates in stages: required parameters, group lookup, names against
        // validDeleteAttributes, then a per-family check inside the removal loop.
        String METHOD_NAME = "deleteDeviceGroupAttributes";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject obj = new OrderedJSONObject();
        Map<String, Boolean> validDevAttr = null;
        KLMDeviceType devType = null;
        String name = null;
        String validName = null;
        String property;
        String attribute = null;
        String[] validatedAttributes;

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }

        try {
            // validate parameter names
            validateRequestParameterNames(reqBody, deleteValidParamNames);

            name = getParameterStringRequiredNonBlank(reqBody, NAME);
            // The "attribute" value is a comma separated list, split and checked by
            // validatePropertyNames below.
            property = getParameterStringRequiredNonBlank(reqBody, "attribute");
            validName = validateDeviceGroupName(name);
            devType = deviceService.lookupDeviceType(userSession, validName);

            if (devType == null) {
                throw new KLMException("CTGKM3020E", new Object[] { name });
            }

            // Returns unique trimmed names; an unknown name raises CTGKM0633E and ends the request
            // with HTTP 400.
            validatedAttributes = validatePropertyNames(property, validDeleteAttributes, "attribute");
            validDevAttr = validDeviceAttributes(devType);
        } catch (KLMException klme) {
            // CTGKM3023E is the one id in this phase reported as HTTP 500; every other failure
            // here is HTTP 400.
            if (klme.getMessageID().equals("CTGKM3023E")) {
                return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(klme, locale), locale);
            }
            debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
        }

        try {
            // Names come in HashMap key order, not the order given in the request.
            for(String a:validatedAttributes){
                attribute = a;
            if(attribute != null){
            // Logs the whole raw list, not only the current name.
            debug.trace("server", CLASS_NAME, METHOD_NAME, "property is " + property);
            	// Because this family check sits inside the loop, names visited before a rejected
            	// one have already been removed when the HTTP 400 is returned.
            	if (!validDevAttr.containsKey(attribute)) {
                    throw new KLMException("CTGKS0073E", new Object[] { attribute, name });
            	}

            	// Removal goes by the group's instance id, matching how PUT stores values.
            	deviceService.removeDeviceTypeAttribute(userSession, devType.getInstanceId(), attribute);

            }
            }
            obj.put(resource.getString("CTGKM6008I"), "0");
            obj.put(resource.getString("CTGKM6010I"),
                    resource.getString("CTGKM6026I"));

        } catch (KLMException klme) {
            // A family mismatch gives HTTP 400; a failure from removeDeviceTypeAttribute or any
            // other id gives HTTP 500.
            if (klme.getMessageID().equals("CTGKS0073E")) {
                debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
            }
            debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            klme.printStackTrace();
            return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(klme, locale), locale);
        }

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successResponse(obj, locale);
    }

    /**
     * Splits a comma separated list, trims each piece and checks it against validAttributeNames;
     * e.g. "shortName, longName,shortName" yields the two names shortName and longName.
     */
    protected String[] validatePropertyNames(String attr, Map<String, Boolean> validAttributeNames, String attrName)
            throws KLMException {
        String delimiter = ",";
        Map<String,String> prop = new HashMap<String,String>();
        // String.split drops trailing empty pieces, so "shortName," yields one name, but an inner
        // gap such as "a,,b" leaves an empty name that fails the check below.
        String [] arrValues = attr.split(delimiter);

        for (String attribute : arrValues) {
            // Trimming before the lookup lets "shortName , longName" match both names.
            attribute = attribute.trim();

            if (!validAttributeNames.containsKey(attribute)) {
                // Attribute name not in the list of valid names
                throw new KLMException("CTGKM0633E", new Object[] { attrName, attribute, validAttributeNames.keySet() });
            }
            // The map only collects keys; duplicates in the list collapse to one entry.
            prop.put(attribute, null);
        }
        // The array length equals the number of distinct valid names, and its order follows the
        // HashMap, not the input.
        int size = prop.size();
        return prop.keySet().toArray(new String[size]);
    }

}
