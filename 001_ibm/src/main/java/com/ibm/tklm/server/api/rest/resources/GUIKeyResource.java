/*
 * Serves GET requests on v2/keys as a JSON page of keys for one device type. listKeys reads the
 * query parameters and passes them to getAliasKeys. getAliasKeys normalizes the key type and turns
 * the alias filter into SQL LIKE form. It then asks the key operation service twice for keys in
 * the default store, once for active and once for limited-active keys. Each key becomes an object
 * with its alias, group membership names and UUID, and the two counts are summed into the Range
 * response header.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/keys")
public class GUIKeyResource extends GUIBaseResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();
	ConfigService configService = ServiceFactory.getConfigService();
	private KeyOperationService keyOpService = ServiceFactory
			.getKeyOperationService();

	/**
	 * Config entry name read for each device type in getAliasKeys.
	 */
	public static final String ZOS_COMPATIBILITY = "zOSCompatibility";

	private static final String KEYSTORE_NAME = "config.keystore.name";

	/**
	 * Query parameters getFilterParameters looks at; only keyAlias and keyUid map to a column, so
	 * keyMembership is always skipped there.
	 */
	private static final String[] FILTER_PARAMS = new String[] { "keyAlias",
			"keyUid", "keyMembership" };

	public GUIKeyResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(httpHeaders, servletContext, servletRequest);
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response listKeys() {
		String deviceType = getParameterString(servletRequest, "deviceType");
		String keyAlias = getParameterString(servletRequest, "keyAlias");
		String keyType = getParameterString(servletRequest, "keyType");
		String sortCol = getSortColumn(servletRequest);
		Map<String, String> filters = this.getFilterParameters(servletRequest,
				FILTER_PARAMS);
		Response response = null;
		// Without deviceType no lookup happens and the method returns a null response.
		if (deviceType != null) {
			response = getAliasKeys(deviceType, keyAlias, sortCol, keyType);
		}
		return response;
	}

	public Response getAliasKeys(String deviceType, String filter,
			String sortCol, String keyType) {
		final String METHOD_NAME = "getAliasKeys";

		int totalCount = 0;

		NamedParameters keyFilterParams = new NamedParameters();

		JSONArray keyEntries = new JSONArray();

		CountHolder cntHolder = new CountHolder();

		boolean needCount = true;

		try {
			// Only a value containing "private" gives privatekey; the symmetric test runs first,
			// so a value containing both, such as "asymmetric-private", becomes secretkey.
			if (keyType == null) {
				keyType = "secretkey";
			} else if (keyType.contains("symmetric")) {
				keyType = "secretkey";
			} else if (keyType.contains("private")) {
				keyType = "privatekey";
			} else {
				keyType = "secretkey";
			}

			// offset and count apply to each of the two queries separately, so one response can
			// hold up to twice count keys.
			OrderedJSONObject obj = getGUIPaginatedParameters();

			int offset = (Integer) obj.get("offset");
			int count = (Integer) obj.get("count");

			// Only a value equal to "true", ignoring case, sets the flag.
			Object zosCompatibleObj = configService.getConfigEntry(session,
					ZOS_COMPATIBILITY, deviceType);

			boolean isZOSCompatible = false;
			if (zosCompatibleObj != null
					&& zosCompatibleObj.toString().trim().length() > 0) {
				String compatible = zosCompatibleObj.toString();
				debug.trace("server", CLASS_NAME, METHOD_NAME,
						"zosCompatibility is " + compatible);
				if (compatible.equalsIgnoreCase("true")) {
					isZOSCompatible = true;
				}
			}

			KLMKey key = null;

			String passFilter = null;

			// Drop the first and last character of the filter value
			if (filter == null || filter.equalsIgnoreCase("")) {
				passFilter = null;
			} else {
				if (filter.length() < 1) {
					passFilter = null;
				} else {
					// Example: "*abc*" becomes "abc"; a one- or two-character value such as "x"
					// becomes the empty string, since Math.max keeps the end index from falling
					// below the start index of 1.
					passFilter = filter.substring(1, Math.max(1, filter.length() - 1));
				}
			}

			// A null filter stays null; otherwise "ab*c?" becomes "ab%c_".
			String newPassFilter = convertWildCards(passFilter);

			// needCount makes the service store the total number of matching active keys in
			// cntHolder, which is read at once because the next call reuses the same holder.
			List activeCol = keyOpService.getKeysInStore(session,
					"defaultKeyStore", keyType, KeyState.ACTIVE,
					newPassFilter, offset, count, deviceType, sortCol,
					needCount, cntHolder);

			totalCount = cntHolder.getCount();

			List limitedCol = keyOpService.getKeysInStore(session,
					"defaultKeyStore", keyType, KeyState.LIMITED_ACTIVE,
					newPassFilter, offset, count, deviceType, sortCol,
					needCount, cntHolder);

			// The total is the sum of both states' counts; for example, 40 active plus 3
			// limited-active gives 43.
			totalCount += cntHolder.getCount();

			// Active keys come before limited-active ones whatever sortCol is; the sort applies
			// only within each query.
			Iterator activeitr = activeCol.iterator();

			while (activeitr.hasNext()) {
				key = (KLMKey) activeitr.next();

				OrderedJSONObject keyEntry = new OrderedJSONObject();

				String keyAlias = key.getAlias();
				if (keyAlias != null) {
					keyEntry.put("keyAlias", keyAlias);
				} else {
					keyEntry.put("keyAlias", "");
				}

				Collection groupNames = getKeyGroupNames(key.getKeyGroupIDs());
				String groupNameStr = groupNames.toString();
				// The list's toString gives "[g1, g2]"; dropping the brackets yields "g1, g2", and
				// an empty list yields an empty string.
				keyEntry.put("keyMembership",
						groupNameStr.substring(1, groupNameStr.length() - 1));

				keyEntry.put("keyUid", key.getUUID());

				keyEntries.add(keyEntry);
			}

			// Limited-active keys get the same JSON shape as the active ones.
			Iterator inactiveitr = limitedCol.iterator();

			while (inactiveitr.hasNext()) {
				key = (KLMKey) inactiveitr.next();

				OrderedJSONObject keyEntry = new OrderedJSONObject();

				String keyAlias = key.getAlias();
				if (keyAlias != null) {
					keyEntry.put("keyAlias", keyAlias);
				} else {
					keyEntry.put("keyAlias", "");
				}

				Collection groupNames = getKeyGroupNames(key.getKeyGroupIDs());
				String groupNameStr = groupNames.toString();
				keyEntry.put("keyMembership",
						groupNameStr.substring(1, groupNameStr.length() - 1));

				keyEntry.put("keyUid", key.getUUID());

				keyEntries.add(keyEntry);
			}

		} catch (Exception e) {
			// Any failure, including a bad pagination value, returns the response built by
			// handleException instead of a partial list.
			return handleException(e, "GET", "error", "CTGKM0229E");
		}

		// Appends the total to the client's Range header value; for example, "items=0-24" becomes
		// "items=0-24/43".
		String headerValue = servletRequest.getHeader("Range") + "/"
				+ String.valueOf(totalCount);

		return Util.successGUIResponse(keyEntries.toString(), locale,
				headerValue);
	}

	/**
	 * Resolves each group id to its name with one GroupService lookup per id, keeping the order in
	 * which the ids are iterated.
	 */
	private Collection getKeyGroupNames(Collection keyGroupIds)
			throws KLMException {
		GroupService groupService = ServiceFactory.getGroupService();
		Vector<String> names = new Vector<String>();
		Iterator itr = keyGroupIds.iterator();
		while (itr.hasNext()) {
			String groupId = (String) itr.next();
			KLMKeyGroup template = new KLMKeyGroup(groupId);
			KLMGroup group = groupService.getGroup(session, template);
			names.add(group.getGroupName());
		}
		return names;
	}

	/**
	 * Returns the first sort(...) term in the raw query string that maps to a known column, as
	 * "column ASC" or "column DESC". A leading '-' gives DESC, and '+' or no prefix gives ASC; for
	 * example, sort(-keyAlias) gives "T3.ALIAS DESC". With no matching term, or any exception
	 * while parsing, including an absent query string, the result is null.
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
					// Without a closing parenthesis, the rest of the parameter is taken as the
					// name.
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
	 * Builds a map from column to pattern only for listed parameters whose value holds '*' or '?'.
	 * A plain value such as keyAlias=abc is left out, while keyAlias=ab* maps T3.ALIAS to ab%.
	 */
	private Map<String, String> getFilterParameters(
			HttpServletRequest servletRequest, String[] FILTER_PARAMS) {
		Map<String, String> filters = new HashMap<String, String>();
		Iterator<String> iter = servletRequest.getParameterMap().keySet()
				.iterator();
		while (iter.hasNext()) {
			String param = iter.next();
			if (!isFilterParam(param, FILTER_PARAMS))
				continue;
			String colName = getColumnForParamName(param);
			if (colName == null)
				continue;

			String value = getParameterString(servletRequest, param);
			if (value.contains("*") || value.contains("?")) {
				String newValue = convertWildCards(value);
				filters.put(colName, newValue);
			}
		}
		return filters;

	}

	private boolean isFilterParam(String param, String[] FILTER_PARAMS) {
		for (int i = 0; i < FILTER_PARAMS.length; i++) {
			if (FILTER_PARAMS[i].equals(param)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps keyAlias and keyUid to their T3 columns; blank or other names give null, which callers
	 * treat as not sortable or not filterable.
	 */
	private String getColumnForParamName(String param) {
		if (param == null || param.trim().length() == 0)
			return null;
		if (param.equals("keyAlias")) {
			return "T3.ALIAS";
		} else if (param.equals("keyUid")) {
			return "T3.UUID";
		}
		return null;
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

}
