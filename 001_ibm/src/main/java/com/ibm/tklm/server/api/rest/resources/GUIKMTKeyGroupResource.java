/*
 * Exposes key-group operations as PUT endpoints under v2/kmtkeygroup. Each one reads a JSON body
 * with the base-class parameter helpers, calls KeyGroupService with the caller's userSession and
 * writes the outcome as JSON. Results carry a "code" of "0" for success or "1" for failure, plus a
 * "status" text. Most failures still go out through Util.successResponse, so clients must inspect
 * the code rather than the HTTP status. Only addKeyGroup sends unexpected exceptions through
 * handleError, which builds a Result from a message bundle entry; session, locale, tracer and
 * message resource are inherited from APIResource.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.api.KeyGroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.management.JMRuntimeException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v2/kmtkeygroup")
public class GUIKMTKeyGroupResource extends APIResource {
    /**
     * Canonical class name, passed as the component tag on every entry, exit and trace call in
     * this class.
     */
    private final String CLASS_NAME = getClass().getCanonicalName();
    private final String CODE = "code";
    private static final String STATUS = "status";

    /**
     * Obtained from ServiceFactory once per resource instance, when the instance is built; every
     * endpoint below delegates to it.
     */
    KeyGroupService keyGroupService = ServiceFactory.getKeyGroupService();

    /**
     * JAX-RS injects the headers, servlet context and request, and they go straight to the
     * APIResource constructor; nothing else is set up here.
     */
    public GUIKMTKeyGroupResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest servletRequest) throws KLMException {
        super(httpHeaders, servletContext, servletRequest);
    }
    
    @PUT
    @Path("addKeyGroup")
    @Produces("application/json")
    public Response addKeyGroup(OrderedJSONObject reqBody) throws JMRuntimeException, IOException {
        final String METHOD_NAME = "addKeyGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        String keyGroupName = "", strKeyGroupMembersUuid = "", description = "",refenceId="";
        OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
        JSONArray resultJSONArr = new JSONArray();
        try {
            keyGroupName = getParameterStringRequiredNonBlank(reqBody, "name");
            int keyGroupType = Integer.parseInt(getParameterStringRequiredNonBlank(reqBody, "type"));
            description = getParameterString(reqBody, "desc");
           refenceId = getParameterString(reqBody, "refId");
           // members is split on commas below, so "u1,u2" becomes [u1, u2], while an empty string
           // yields one empty entry rather than an empty list. The ArrayList wrapper hands the
           // service a resizable list.
           strKeyGroupMembersUuid = getParameterString(reqBody, "members");
            // Members are passed as a comma separated list of UUIDs
            List<String> listKeyGroupMembers = new ArrayList<String>(Arrays.asList(strKeyGroupMembersUuid.split(","))); 
            KMTKeyGroup kmtKeyGroup = keyGroupService.addKeyGroupWithMembers(userSession, keyGroupName, keyGroupType, description, refenceId, listKeyGroupMembers);

            // The status text is the CTGKM6026I entry of the inherited resource bundle, and the
            // uuid is read from the group object the service returned.
            resultOrderedJSON.put(CODE, "0");
            resultOrderedJSON.put(STATUS, resource.getString("CTGKM6026I"));
            resultOrderedJSON.put("uuid", kmtKeyGroup.getUuid());
            resultJSONArr.add(resultOrderedJSON);
            debug.exit("server", CLASS_NAME, METHOD_NAME, resultJSONArr.toString());
        } catch (KLMException e) {
        	  debug.trace("server", CLASS_NAME, METHOD_NAME, e);
              debug.exit("server", CLASS_NAME, METHOD_NAME);
        	 resultOrderedJSON.put(CODE, "1");
        	 resultOrderedJSON.put(STATUS, e.getMessage(locale));
             resultJSONArr.add(resultOrderedJSON);
             return Util.successResponse(resultJSONArr.toString(), locale);
        } catch (Exception e) {
        	 debug.trace("server", CLASS_NAME, METHOD_NAME, e);
              debug.exit("server", CLASS_NAME, METHOD_NAME);
            return handleError(e, "PUT", "error", "CTGKM0215E");
        }
        return Util.successResponse(resultJSONArr.toString(), locale);
    }

    @PUT
    @Path("deleteKeyGroup")
    @Produces("application/json")
    public Response deleteKeyGroup(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "deleteKeyGroup";
        String keyGroupUUID= "";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject result = new OrderedJSONObject();
        try {
            keyGroupUUID = getParameterStringRequiredNonBlank(reqBody, "uuid");
            KMTKeyGroup kmtKeyGroup = new KMTKeyGroup();
            kmtKeyGroup.setUuid(keyGroupUUID);
            keyGroupService.deleteKeyGroup(userSession, keyGroupUUID);
            result.put(CODE, "0");
            result.put(STATUS, "Succeeded");
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            result.put(CODE, "1");
            result.put(STATUS, "Failed to delete Key Group !");
            return Util.successResponse(result.toString(), locale);
        }
        return Util.successResponse(result.toString(), locale);
    }

    @PUT
    @Path("getKeyGroup")
    @Produces("application/json")
    public Response  getKeyGroup(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "getKeyGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject result = new OrderedJSONObject();
        JSONArray resultJSONArr = new JSONArray();
        try {
            String keyGroupUUID = getParameterStringRequiredNonBlank(reqBody, "uuid");
            KMTKeyGroup kmtKeyGroup = keyGroupService.searchKeyGroup(userSession, keyGroupUUID);
            // If the search returns null, getName throws here and the request ends in the failure
            // branch.
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Key Group Name = " + kmtKeyGroup.getName());
            
            result.put("uuid", kmtKeyGroup.getUuid());
            result.put("name", kmtKeyGroup.getName());
            result.put("type", kmtKeyGroup.getKeyGroupType());
            result.put("refId", kmtKeyGroup.getReferenceIdentifier());
            result.put("desc", kmtKeyGroup.getDescription());
            resultJSONArr.add(result);
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            result.put(CODE, "1");
            result.put(STATUS, "Failed to search for the Key Group !");
            return Util.successResponse(result.toString(), locale);
        }
        return Util.successResponse(resultJSONArr.toString(), locale);
    }

    @PUT
    @Path("getKeyGroupByName")
    @Produces("application/json")
    public Response getKeyGroupByName(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "getKeyGroupByName";
        String keyGroupName="";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject result = new OrderedJSONObject();
        JSONArray resultJSONArr = new JSONArray();
        try {
            keyGroupName =  getParameterStringRequiredNonBlank(reqBody, "name");
            KMTKeyGroup kmtKeyGroup = new KMTKeyGroup();
            kmtKeyGroup = keyGroupService.searchKeyGroupByName(userSession, keyGroupName);
            result.put("uuid", kmtKeyGroup.getUuid());
            result.put("name", kmtKeyGroup.getName());
            result.put("type", kmtKeyGroup.getKeyGroupType());
            result.put("refId", kmtKeyGroup.getReferenceIdentifier());
            result.put("desc", kmtKeyGroup.getDescription());
            resultJSONArr.add(result);
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            result.put(CODE, "1");
            result.put(STATUS, "Failed to search for the Key Group !");
            return Util.successResponse(result.toString(), locale);
        }
        return Util.successResponse(resultJSONArr.toString(), locale);
    }

    @PUT
    @Path("getKeyGroupMembersForAKeyGroup")
    @Produces("application/json")
    public Response getKeyGroupMembersForAKeyGroup(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "MembersForAKeyGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        String keyGroupUuid="";
        JSONArray resultJSONArr = new JSONArray();
        try {
           keyGroupUuid = getParameterStringRequiredNonBlank(reqBody, "uuid");
            List<KMTKeyGroupMember> kmtKeyGroupMembers = keyGroupService.getKeyGroupMembersForAKeyGroup(userSession, keyGroupUuid);
            for (Iterator<KMTKeyGroupMember> iter = kmtKeyGroupMembers.iterator();iter.hasNext();) {
                KMTKeyGroupMember keyGroupMember = iter.next();
                OrderedJSONObject result = new OrderedJSONObject();
                result.put("id", keyGroupMember.getMemberId());
                result.put("type", keyGroupMember.getMemberType());
                resultJSONArr.add(result);
            }
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            OrderedJSONObject result = new OrderedJSONObject();
            result.put(CODE, "1");
            result.put(STATUS, "Failed to search for the Key Group !");
            return Util.successResponse(result.toString(), locale);
        }
        return Util.successResponse(resultJSONArr.toString(), locale);
    }

    /**
     * Shared error builder: fetches the text for messageId from the com.ibm.tklm.messages. bundle
     * for the request locale. It wraps that text in a Result with code 1 and an empty second
     * field, and returns it through errorGUIResponse with HTTP 200, so these errors also arrive
     * with status OK. methodName serves only as the trace label.
     */
    private Response handleError(Exception e, String methodName, String messageType, String messageId) {
        debug.trace("console", CLASS_NAME, methodName, e);
        PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
        String message = pr.getString(messageId);
        String localizedMessage = "";
        if (e instanceof KLMException) {
            localizedMessage = ((KLMException) e).getMessage(locale);
        } else {
            localizedMessage = e.getMessage();
        }
        Result result = new Result(1, "", messageId, message);
        return Util.errorGUIResponse(HttpServletResponse.SC_OK, result.toString(), locale);
    }
}
