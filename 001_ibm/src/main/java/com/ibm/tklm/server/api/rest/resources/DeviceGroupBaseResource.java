/*
 * Serves GET v1/deviceGroups/base. It first checks the caller's authentication and, on failure,
 * returns the exception's own response. Otherwise it asks the device service for the device family
 * list and turns each family into a one-field JSON object keyed by a localized label. The
 * constructor loads that label into the labels map, which displayAttribute reads, so the map is
 * filled before any response is built. Service errors become a 500 reply.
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

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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

@Path("v1/deviceGroups/base")
public class DeviceGroupBaseResource extends APIResource {
    @SuppressWarnings("unused")
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    DeviceService deviceService;

    /**
     * Held per instance; the constructor fills the entry with the label text for this request's
     * locale.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>(1);

    public DeviceGroupBaseResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, servletContext, request);

        // Only FAMILY is filled here. displayAttribute skips any label that has no entry, so a new
        // Labels constant adds nothing to the output until it gets a line here too.
        labels.put(Labels.FAMILY, resource.getFormattedString("CTGKM1105I", null));

        deviceService = ServiceFactory.getDeviceService();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBaseDeviceGrouplist() {
        final String METHOD_NAME = "getBaseDeviceGroupList";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject responseObj;
        JSONArray responseArray = new JSONArray();

        try {
            verifyUserAuthentication();
        }
        catch (AuthVerificationException ave) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ave.getResponse();
        }

        try {
            // The Integer 0 argument goes to the service unchanged. A null collection is handled
            // like an empty one, so the reply is an empty array.
            Collection<KLMDeviceType> deviceTypes = deviceService.getDeviceFamilyList(userSession, new Integer(0));
            if (deviceTypes != null) {
                for (KLMDeviceType deviceType : deviceTypes) {
                    responseObj = new OrderedJSONObject();
                    responseObj = displayDeviceType(deviceType);
                    responseArray.add(responseObj);
                }
            }
        }
        catch (KLMException ke) {
            // Service errors map to 500, with the exception's message localized for the request
            // locale.
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(ke, locale),
                    locale);
        }

        return Util.successResponse(responseArray, locale);
    }

    private OrderedJSONObject displayDeviceType(KLMDeviceType deviceType) {

        OrderedJSONObject outputObj = new OrderedJSONObject();
        displayAttribute(outputObj, Labels.FAMILY, deviceType.getName());

        return outputObj;
    }

    /**
     * Keys for the labels map; each constant appears in output only once the constructor gives it
     * a text.
     */
    private enum Labels {
        FAMILY
    }

    /**
     * Writes the value under the localized label. If the label has no entry, the attribute is left
     * out without error, so the object stays {} when FAMILY is missing.
     */
    private void displayAttribute(OrderedJSONObject obj, Labels label, String value) {

        String nlsLabel = labels.get(label);

        if (nlsLabel != null)
            obj.put(nlsLabel, value);
    }

}
