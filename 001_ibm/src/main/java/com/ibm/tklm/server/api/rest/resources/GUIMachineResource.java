/*
 * Serves GET requests on v2/machines as a JSON page of machine identifiers for one device family.
 * listMachines reads the family id, wildcard filters and sort term from the request and passes
 * them to getMachineIdentifiers. That method resolves the family name, fetches one page from the
 * machine identity service and copies each machine ID into both name and label. The total match
 * count goes into the Range header. Failures become an internal-server-error response, with a
 * localized message where one is available.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("v2/machines")
public class GUIMachineResource extends GUIBaseResource {
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	private MachineIdentityService machineDeviceService;
	/**
	 * Both names map to the same MACHINEID column, so they filter and sort the same way.
	 */
	String[] FILTER_PARAMS = new String[] { "name", "label" };

	public GUIMachineResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(httpHeaders, servletContext, servletRequest);
		machineDeviceService = ServiceFactory.getMachineIdentityService();
	}

	@GET
	@QueryParam("deviceFamilyId")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response listMachines() {

		String deviceFamilyId = getParameterString(servletRequest,
				"deviceFamilyId");
		Map<String, String> filters = getFilterParameters(servletRequest,
				FILTER_PARAMS);
		String SortCol = getSortColumn(servletRequest);

		Response response = null;
		// A request without deviceFamilyId gets a null response.
		if (deviceFamilyId != null) {
			response = getMachineIdentifiers(deviceFamilyId, SortCol, filters);
		}
		return response;
	}

	public Response getMachineIdentifiers(String deviceFamilyId,
			String sortCol, Map<String, String> filters) {

		int totalCount = 0;
		int offset = 0;
		int count = 0;
		CountHolder cntHolder = new CountHolder();

		boolean needCount = true;

		// deviceFamilyId must parse as an integer; this runs before the try, so a
		// NumberFormatException is not turned into the error response below.
		String deviceFamily = KLMDeviceType.BaseDeviceFamily
				.getFamilyName(Integer.parseInt(deviceFamilyId));
		debug.trace("console", CLASS_NAME, "getMachineIdentifiers()",
				"for device family " + deviceFamily);

		JSONArray machineIds = new JSONArray();

		Collection<KLMMachineIdentifier> machineIdentifiers = null;

		try {
			OrderedJSONObject obj = getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");
			// needCount makes the service fill cntHolder with the total number of matches,
			// independent of offset and count.
			machineIdentifiers = machineDeviceService.listMachines(session,
					deviceFamily, offset, count, sortCol, filters, needCount,
					cntHolder);

			totalCount = cntHolder.getCount();

			// A null collection yields an empty JSON array, while the count is still reported.
			if (machineIdentifiers != null) {
				Iterator ite = machineIdentifiers.iterator();

				while (ite.hasNext()) {
					KLMMachineIdentifier machineIdentifier = (KLMMachineIdentifier) ite
							.next();

					OrderedJSONObject machineId = new OrderedJSONObject();
					// name and label carry the same value, the machine ID.
					machineId.put("name", machineIdentifier.getMachineID());
					machineId.put("label", machineIdentifier.getMachineID());
					machineIds.add(machineId);
				}
			}
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "getMachineIdentifiers()", e);
			String localizedMessage = "";
			// KLMException messages are localized for the request's locale; other exceptions use
			// their plain message.
			if (e instanceof KLMException) {
				localizedMessage = ((KLMException) e).getMessage(locale);
			} else {
				localizedMessage = e.getMessage();
			}

			return Util.errorGUIResponse(Status.INTERNAL_SERVER_ERROR
					.getStatusCode(), localizedMessage.toString(), locale);
		}

		// Example: a Range header of "items=0-9" with 25 matches gives "items=0-9/25".
		String headerValue = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);

		return Util
				.successGUIResponse(machineIds.toString(), locale, headerValue);

	}

	/**
	 * Keeps only name or label parameters whose value contains '*' or '?', converted to SQL LIKE
	 * form. Since both map to MACHINEID, when both are given one entry replaces the other in the
	 * map.
	 */
	private Map<String, String> getFilterParameters(
			HttpServletRequest servletRequest, String[] FILTER_PARAMS) {
		Map<String, String> filters = new HashMap<String, String>();
		Iterator<String> iter = servletRequest.getParameterMap().keySet()
				.iterator();
		while (iter.hasNext()) {
			String param = iter.next();
			if (!isFilterParam(param))
				continue;
			String colName = getColumnForParamName(param);
			if (colName == null)
				continue;

			String value = this.getParameterString(servletRequest, param);
			if (value.contains("*") || value.contains("?")) {
				String newValue = convertWildCards(value);
				filters.put(colName, newValue);
			}
		}
		return filters;
	}

	// Turns '*' and '?' wildcards into SQL LIKE wildcards
	private String convertWildCards(String value) {
		if (value != null) {
			if (value.contains("*"))
				value = value.replace("*", "%");
			if (value.contains("?"))
				value = value.replace("?", "_");
		}
		return value;
	}

	private boolean isFilterParam(String param) {
		for (int i = 0; i < FILTER_PARAMS.length; i++) {
			if (FILTER_PARAMS[i].equals(param)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first sort(...) term naming name or label gives "MACHINEID ASC" or "MACHINEID DESC",
	 * with '-' selecting DESC. No match, or any exception, including an absent query string, gives
	 * null.
	 */
	protected String getSortColumn(HttpServletRequest request) {
		try {
			String queryStr = request.getQueryString();
			String[] paramNames = null;
			String order = "ASC";

			if (queryStr != null) {
				paramNames = queryStr.split("&");
			}

			for (int i = 0; i < paramNames.length; i++) {
				String paramName = paramNames[i];
				if (paramName.startsWith("sort(")) {
					int stIdx = paramName.indexOf('(') + 1;
					int endIdx = paramName.indexOf(')');
					String colName = (endIdx != -1) ? paramName.substring(stIdx,
							endIdx) : paramName.substring(stIdx);

					if (colName.startsWith("-")) {
						order = "DESC";
						colName = getColumnForParamName(colName.substring(1));
					} else if (colName.startsWith("+")) {
						order = "ASC";
						colName = getColumnForParamName(colName.substring(1));
					} else {
						colName = getColumnForParamName(colName);
					}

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
	 * Blank or unknown names give null, so that filter or sort term is skipped.
	 */
	private String getColumnForParamName(String param) {
		if (param == null || param.trim().length() == 0)
			return null;
		if (param.equals("label") || param.equals("name")) {
			return "MACHINEID";
		}

		return null;
	}
}
