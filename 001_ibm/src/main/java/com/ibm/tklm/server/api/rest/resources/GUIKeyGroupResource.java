/*
 * Serves GET requests on v2/keygroups by turning key groups held by the group service into a JSON
 * array for the GUI. listKeygroups reads the device type, type and allowEmptyGroups parameters,
 * builds a column filter map and a sort string, and hands them to one of three builders. Each
 * builder reads offset and count from getGUIPaginatedParameters and asks GroupService for a page
 * and a total through a CountHolder. It then maps each group to an OrderedJSONObject and returns a
 * success response whose header value joins the request's Range header with that total. session,
 * locale, servletRequest, debug and deviceService come from GUIBaseResource.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.JSONListIntComparator;
import com.ibm.tklm.server.api.rest.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMRuntimeException;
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

@Path("v2/keygroups")
public class GUIKeyGroupResource extends GUIBaseResource {
    /**
     * Runtime class name, passed to the debug entry, trace and exit calls in this class.
     */
    private final String CLASS_NAME = getClass().getCanonicalName();

    public static final String KEY_GROUP = "key_group";
    private static final String DEFAULT_ALIAS = "default_alias";
    private static final String NUMBER_KEYS = "number_keys";
    private static final String UNUSED_KEYS = "unused_keys";
    private static final String NUMBER_OF_KEYS = "number_of_keys";
    /**
     * Config entry name whose value, scoped by device type, is the name of that type's default key
     * group; getDefaultAlias reads it.
     */
    private static final String DEFAULT_ALIAS_PROPERTY = "symmetricKeySet";
    /**
     * Value put under default_alias for the group whose name matches the default group name; every
     * other group gets an empty string.
     */
    private static final String CHECKED = "on";
    private static final String KEY_GROUP_UUID = "key_group_uuid";
    private final String GroupType_KeyGroup = "keygroup";
    /**
     * Passed as the first argument of GroupService.getKeyGroups when the low key listing is built.
     */
    private static final int LOW_KEY_PERCENT = 10;
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_FAMILY_ID = "deviceFamilyId";
    public static final String DEVICETYPE = "deviceType";

    /**
     * Request parameter names accepted as filters for the normal key group listings;
     * getColumnForParamName maps key_group and name both to GROUPNAME.
     */
    private static final String[] FILTER_PARAMS = { KEY_GROUP,
            KEY_GROUP_UUID, "name", NUMBER_KEYS };

    /**
     * Filter parameter names for the low key listing; unlike FILTER_PARAMS it accepts deviceType
     * and unused_keys and leaves out key_group_uuid and name.
     */
    private static final String[] FILTER_PARAMS_LOWKEY = { KEY_GROUP,
            NUMBER_KEYS, DEVICETYPE, UNUSED_KEYS };

    /**
     * Each resource instance fetches its services from ServiceFactory when it is constructed.
     */
    CertificateOperationService service = ServiceFactory.getCertOperationService();
    GroupService groupService = ServiceFactory.getGroupService();
    KeyOperationService keyOpService = ServiceFactory.getKeyOperationService();

    /**
     * @param headers
     * @param servletContext
     * @param servletRequest
     * @throws KLMException
     */
    public GUIKeyGroupResource(@Context HttpHeaders headers,
            @Context ServletContext servletContext,
            @Context HttpServletRequest servletRequest) throws KLMException {
        super(headers, servletContext, servletRequest);
    }


    /**
     * Entry point for the endpoint. A type of "lowkeygroup" wins over every other parameter, and
     * the device type is then ignored. Otherwise a device type is needed, and the presence of
     * allowEmptyGroups, whatever its value, chooses getGroups over getKeyGroups.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listKeygroups() {
        String deviceType = getParameterString(servletRequest, DEVICETYPE);
        String allowEmpty = getParameterString(servletRequest, "allowEmptyGroups");
        String type = getParameterString(servletRequest, "type");
        Map<String, String> filters = getFilterParameters(servletRequest, FILTER_PARAMS);
        String sortCol = getSortColumn(servletRequest);

        if (type != null && type.equals("lowkeygroup")) {
            // The filter map is rebuilt because the low key listing accepts a different set of
            // filter parameter names.
            filters = getFilterParameters(servletRequest, FILTER_PARAMS_LOWKEY);
            return getLowKeyKeyGroups(sortCol, filters);
        }

        if (deviceType != null) {
            if (allowEmpty != null) {
                return getGroups(deviceType, allowEmpty, sortCol, filters);
            } else {
                return getKeyGroups(deviceType, sortCol, filters);
            }
        }

        // With no low key type and no device type, null is returned and no response is built.
        return null;
    }

    /**
     * Get the key group information, such as number of keys in group and
     * whether or not it is the default group
     *
     * @param deviceType
     *            The device type of the key groups
     * @param sortCol
     *            The sort column and order, or null
     * @param filters
     *            The column filters to apply
     * @return The http Response that should be returned when the listKeyGroups
     *         task is completed
     */
    public Response getKeyGroups(String deviceType, String sortCol,
            Map<String, String> filters) {

        String groupName = null;
        int offset = 0;
        int cnt = 0;
        String groupType = "keygroup";

        String defaultAlias;
        int totalCount = 0;

        JSONArray keyGroups = new JSONArray();
		Collection<KLMGroup> keyGroupList = null;
        boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		String tempSort = "";

        try {
            // Offset and count come from the base class's paginated parameters and are cast
            // straight to Integer.
            OrderedJSONObject obj  = getGUIPaginatedParameters();
    		offset = (Integer) obj.get("offset");
    		cnt = (Integer) obj.get("count");


            // The value returned by validateKeyDeviceGroupName, not the raw device type, scopes
            // the group lookup below.
            String usageSet = validateKeyDeviceGroupName(deviceType);

            KLMGroup groupTemplate = createGroupTemplate(groupType);
            // key count sorting is done here after the lookup of all groups, and the page is cut
            // after it
            if (sortCol != null && !sortCol.isEmpty()&& sortCol.contains("KEYCOUNT")) {
                // sortCol is cleared so the service receives no sort, while tempSort keeps a value
                // such as "KEYCOUNT DESC" for the in-memory sort further down.
                tempSort = sortCol;
                sortCol = null;            	
            }
            
            if (groupName != null) {
                groupTemplate.setGroupName(groupName);
                if (usageSet != null) {
                    int devTypeInt = devGroupNameToInt(usageSet);
                    groupTemplate.setDeviceType(devTypeInt);
                }

                KLMGroup group = groupService.getGroup(session, groupTemplate);

                // getting a single group when offset is 1 and count is not 0
                // make a collection of 1 group
                if (offset == 1 && cnt > 0 && group != null) {
                    keyGroupList = Arrays.asList(new KLMGroup[] { group });
                }

            } else {
                // get all groups using user parameters
                if (!groupType.equalsIgnoreCase(GroupType_KeyGroup)) {
                    throw new KLMException("CTGKM0561E",
                            new Object[] { groupType });
                }

                int groupIntType = KLMGroup.GROUP_TYPE.KEY.getGroupType();

                // When a key count sort is pending, the service is asked for every matching group
                // from offset 0 with Integer.MAX_VALUE as the count, because the page can only be
                // cut after sorting. Otherwise the service pages with the client's offset and
                // count.
                keyGroupList = groupService.getGroups(session, groupIntType,
                        usageSet, tempSort.isEmpty() ? offset : 0, tempSort.isEmpty() ? cnt : Integer.MAX_VALUE,
                        sortCol, filters, needCount,
						cntHolder);
                
            }

    		// The holder was handed to the service with needCount set, and its count becomes the
    		// total in the response header.
    		totalCount = cntHolder.getCount();
            // loop through and convert all key group information to jsonString
            if (keyGroupList != null && keyGroupList.size() > 0) {
                // lookup the default key group for device type
                String defaultAliasStr = getDefaultAlias(deviceType);

                // The default group name was looked up once for the whole list, since every group
                // here shares the requested device type.
                defaultAlias = "";

                Iterator keyGroupIte = keyGroupList.iterator();
                while (keyGroupIte.hasNext()) {
                    // convert group information into jsonArray

                    KLMGroup klmGroup = (KLMGroup) keyGroupIte.next();

                    // Each group's UUID drives one key count call, whose result fills number_keys
                    // and so feeds the key count sort.
                    String keyGroupUuid = klmGroup.getUuid();

                    // get the key count information in group
                    Integer count = keyOpService.getKeyCountInGroup(session,
                            keyGroupUuid, null);

                    String keyGroupName = klmGroup.getGroupName();

                    // determine if this key group is the default group
                    if (keyGroupName.equals(defaultAliasStr)) {
                        defaultAlias = CHECKED;
                    } else {
                        defaultAlias = "";
                    }

                    // build the jsonObject and add it to the jsonArray
                    OrderedJSONObject keyGroup = new OrderedJSONObject();
                    keyGroup.put(KEY_GROUP, keyGroupName);
                    keyGroup.put(DEFAULT_ALIAS, defaultAlias);
                    keyGroup.put(NUMBER_KEYS, count);
                    keyGroup.put(KEY_GROUP_UUID, keyGroupUuid);
                    // Echoes the requested device type rather than a value read from the group.
                    keyGroup.put(DEVICETYPE, deviceType);

                    keyGroups.add(keyGroup);
                }
            }

            
            // tempSort is non-empty only when the requested sort contained KEYCOUNT, so this block
            // runs only for the in-memory sort.
            if (tempSort != null && !tempSort.isEmpty()
					&& tempSort.contains("KEYCOUNT")) {
				// "KEYCOUNT ASC" contains ASC, and "KEYCOUNT DESC" contains DESC but not ASC, so
				// these checks pick the order; descending is an ascending sort that is then
				// reversed.
				if (tempSort.contains("ASC")) {
					Collections.sort(keyGroups, new JSONListIntComparator(
							"number_keys"));
				} else if (tempSort.contains("DESC")) {
					Collections.sort(keyGroups, new JSONListIntComparator(
							"number_keys"));
					Collections.reverse(keyGroups);
				}
				// Trims the sorted list to a page: entries from index cnt onward are removed
				// first, then the first offset entries. With 25 groups, cnt 10 and offset 3, the
				// first clear leaves indices 0 to 9 and the second drops 0 to 2, leaving the 7
				// groups that sorted at positions 3 to 9.
				keyGroups.subList(Math.min(cnt, keyGroups.size()), keyGroups.size()).clear();
				keyGroups.subList(0, Math.min(offset, keyGroups.size())).clear();
			}           
            
            
        } catch (Exception e) {
            // KLMException messages are resolved in the request locale, other exceptions use their
            // plain message, and both become a 500 error response.
            String localizedMessage = "";
            if (e instanceof KLMException) {
                localizedMessage = ((KLMException) e).getMessage(locale);
            } else {
                localizedMessage = e.getMessage();
            }
            return Util.errorGUIResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    localizedMessage.toString(), locale);
        }

		// The header value is the request's raw Range header, a slash and the total from the count
		// holder, so a total of 25 gives that header followed by "/25".
		String headerValue=servletRequest.getHeader("Range")+"/"+String.valueOf(totalCount);

        return Util.successGUIResponse(keyGroups.toString(),locale,headerValue);
    }

    /**
    *
    * @param deviceType the device type of the keygroup
    *
    * get the default key group of device type
    *
    * @return The default key group name, or an empty string if none is set
    */
   private String getDefaultAlias(String deviceType)
           throws JMRuntimeException, KLMException, IOException {

       // Reads the symmetricKeySet entry for the given device type. A missing or whitespace-only
       // value becomes an empty string, so callers compare group names with equals and need no
       // null check.
       ConfigService configService = ServiceFactory.getConfigService();

       String defaultAlias = (String) configService.getConfigEntry(session,
               DEFAULT_ALIAS_PROPERTY, deviceType);

       if (defaultAlias != null && defaultAlias.trim().length() > 0) {

           return defaultAlias;
       } else {
           return "";
       }
   }
     

   /**
    * Lists the KLMKeyGroup entries that GroupService.getKeyGroups returns for LOW_KEY_PERCENT,
    * with null in the next argument. Unlike getKeyGroups, the key and unused key counts come from
    * each group itself, and the device type is looked up for each group.
    */
   private Response getLowKeyKeyGroups(String sortCol, Map<String, String> filters) {
       String METHOD = "getLowKeyKeyGroups(String, Map<String, String>)";

       debug.entry("server", CLASS_NAME, METHOD);
       JSONArray keyGroups = new JSONArray();

       int totCount = 0;
       int offset=0;
       int count=0;
       boolean needCount = true;
       CountHolder cntHolder = new CountHolder();

       try {
           OrderedJSONObject obj  = getGUIPaginatedParameters();
    		offset = (Integer) obj.get("offset");
    		count = (Integer) obj.get("count");

           
           // The service pages with the client's offset and count and sorts by the column from
           // getSortColumn. sortCol is not intercepted here, so a KEYCOUNT sort is passed on to
           // the service unchanged.
           List<KLMKeyGroup> keyGroupList = groupService.getKeyGroups(session,
                   LOW_KEY_PERCENT, null, offset,count,sortCol,filters, needCount,
                   cntHolder);

           // loop through and convert all key group information to jsonString
           if (keyGroupList != null && keyGroupList.size() > 0) {

               System.out.println("GUI PRCESS 1");

               String defaultAlias = "";

               Iterator keyGroupIte = keyGroupList.iterator();
               while (keyGroupIte.hasNext()) {
                   System.out.println("GUI PRCESS 2");
                   KLMKeyGroup klmGroup = (KLMKeyGroup) keyGroupIte.next();
                   String keyGroupName = klmGroup.getGroupName();
                   String keyGroupUuid = klmGroup.getUuid();

                   // Each group's numeric device type is resolved through deviceService to get its
                   // name and base device family id.
                   KLMDeviceType devGroup = deviceService.lookupDeviceType(
                           session, klmGroup.getDeviceType());
                   // This name also keys the default group lookup below, which runs once per group
                   // because groups in this list can belong to different device types.
                   String deviceType = devGroup.getName();
                   int deviceFamilyId = devGroup.getBaseDeviceFamily();

                   int keyCount = klmGroup.getKeyCount();
                   int unusedKeyCount = klmGroup.getUnusedKeyCount();

                   // lookup the default key group for the device type so we
                   // can determine if current group is default group
                   String defaultAliasStr = getDefaultAlias(deviceType);

                   // determine if this key group is the default group
                   if (keyGroupName.equals(defaultAliasStr)) {
                       defaultAlias = CHECKED;
                   } else {
                       defaultAlias = "";
                   }

                   // build the jsonObject and add it to the jsonArray
                   OrderedJSONObject keyGroup = new OrderedJSONObject();
                   keyGroup.put(KEY_GROUP, keyGroupName);
                   keyGroup.put(DEVICETYPE, deviceType);
                   keyGroup.put(NUMBER_KEYS, keyCount);
                   keyGroup.put(UNUSED_KEYS, unusedKeyCount);
                   keyGroup.put(KEY_GROUP_UUID, keyGroupUuid);
                   keyGroup.put(DEFAULT_ALIAS, defaultAlias);
                   // Only this listing adds deviceFamilyId and unused_keys to each entry.
                   keyGroup.put(DEVICE_FAMILY_ID, deviceFamilyId);
                   keyGroups.add(keyGroup);

               }
           }

           totCount = cntHolder.getCount();
    		String headerValue=servletRequest.getHeader("Range")+"/"+String.valueOf(totCount);

           debug.exit("console", CLASS_NAME, METHOD);
           // Unlike the other builders, this one passes the JSONArray itself rather than its
           // string form.
           return Util.successGUIResponse(keyGroups,locale,headerValue);

       } catch (KLMException e) {
           debug.trace("server", CLASS_NAME, METHOD, e);
           debug.exit("server", CLASS_NAME, METHOD);
           // Both catch blocks log the exception and pass it to handleException with message
           // CTGKM1214E.
           return handleException(e, METHOD, "error", "CTGKM1214E");
       } catch (Exception e) {
           debug.trace("server", CLASS_NAME, METHOD, e);
           debug.exit("server", CLASS_NAME, METHOD);
           return handleException(e, METHOD, "error", "CTGKM1214E");
       }
   }


    /**
     * Only "keygroup", in any letter case, yields a template, which is a new KLMKeyGroup; any
     * other type raises CTGKM0561E with the type as its argument.
     */
    private KLMGroup createGroupTemplate(String groupType)
            throws KLMException {
        if (GroupType_KeyGroup.equalsIgnoreCase(groupType)) {
            return new KLMKeyGroup();
        } else {
            throw new KLMException("CTGKM0561E",
                    new Object[] { groupType });
        }
    }

    /**
     * Scans the raw query string for the first sort(...) parameter whose name maps to a known
     * column and returns "COLUMN ORDER". A leading "-" gives DESC, and a leading "+" or no sign
     * gives ASC. For example, "sort(-number_keys)" yields "KEYCOUNT DESC" and "sort(key_group)"
     * yields "GROUPNAME ASC". Without a closing parenthesis, the rest of the parameter is taken as
     * the name.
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
                    String colName = endIdx != -1 ? paramName.substring(stIdx,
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
                    // An unknown name leaves colName null, and the scan moves on to the next sort
                    // parameter.
                    if (colName != null) {
                        return colName + " " + order;
                    }
                }
            }
        } catch (Exception e) {
            // missing or malformed query string: no sort column
        }

        return null;
    }

    /**
     * Builds the filter map from request parameters whose names are in filterParams and that map
     * to a column. Only values containing * or ? are kept, with the wildcards converted. So
     * key_group=Grp* becomes GROUPNAME mapped to "Grp%", while key_group=Grp adds no entry.
     */
    private Map<String, String> getFilterParameters(
            HttpServletRequest servletRequest, String[] filterParams) {
        Map<String, String> filters = new HashMap<String, String>();

        Iterator<String> iter = servletRequest.getParameterMap().keySet()
                .iterator();
        while (iter.hasNext()) {
            String param = iter.next();
            if (!isFilterParam(param, filterParams)) {
                continue;
            }
            String colName = getColumnForParamName(param);
            if (colName == null) {
                continue;
            }
            String value = getParameterString(servletRequest, param);
            if (value.contains("*") || value.contains("?")) {
                String newValue = convertWildCards(value);
                filters.put(colName, newValue);
            }
        }
        return filters;
    }

    /**
     * Exact, case-sensitive match against the allowed names.
     */
    private boolean isFilterParam(String param, String[] filterParams) {
        for (int i = 0; i < filterParams.length; i++) {
            if (filterParams[i].equals(param)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a request parameter or sort name to the column name passed to the group service. Null,
     * blank or unknown names give null, and both callers skip the name when that happens.
     */
    private String getColumnForParamName(String param) {
        String colName = null;
        if (param == null || param.trim().length() == 0) {
            return colName;
        }
        if (param.equals(KEY_GROUP) || param.equals("name")) {
            colName = "GROUPNAME";
        } else if (param.equals(KEY_GROUP_UUID)) {
            colName = "UUID";
        } else if (param.equals(NUMBER_KEYS)) {
            colName = "KEYCOUNT";
        } else if (param.equals(UNUSED_KEYS)) {
            colName = "KEYUNUSED";
        } else if (param.equals(DEVICETYPE)) {
            colName = "deviceType";
        }
        return colName;
    }
    

    /**
     * Get the specified groups using user parameters, such as device type and
     * whether all groups or only non-empty groups are returned
     *
     * @param deviceType
     *          The device type of the key groups
     * @param allowEmptyGroups
     *          "false" to leave out groups without keys
     * @param sortCol
     *          The sort column and order, or null
     * @param filter
     *          The column filters to apply
     * @return The http Response that should be returned when getGroups task is
     *         completed
     */
    public Response getGroups(String deviceType, String allowEmptyGroups, String sortCol, Map<String, String> filter) {
        // Returns only key_group and name for each group, both HTML-escaped. groupType is fixed to
        // "keygroup", so the type check below never throws here.
        debug.entry("console", CLASS_NAME, "getKeyGroups()");

        String groupType = "keygroup";
        int totalCount = 0;
        int offset=0;
        int cnt=0;
        JSONArray keyGroups = new JSONArray();
        boolean needCount = true;
        CountHolder cntHolder = new CountHolder();

        try {
            OrderedJSONObject obj  = getGUIPaginatedParameters();
    		offset = (Integer) obj.get("offset");
    		cnt = (Integer) obj.get("count");

            // Only "false", trimmed and in any letter case, turns empty groups off; null, "true"
            // or any other text keeps them.
            boolean allowEmptyKeyGroups = (allowEmptyGroups != null && allowEmptyGroups.trim().equalsIgnoreCase("false")) ? false
                            : true;
            Collection<KLMGroup> keyGroupCol = null;

            if (!groupType.equalsIgnoreCase(GroupType_KeyGroup)) {
                throw new KLMException("CTGKM0561E", new Object[] { groupType });
            }

            int groupIntType = KLMGroup.GROUP_TYPE.KEY.getGroupType();

            // Unlike getKeyGroups, this passes the raw device type to the service and passes the
            // sort through unchanged.
            keyGroupCol = groupService.getGroups(session, groupIntType, deviceType, offset,cnt, sortCol, filter,needCount, cntHolder);
            totalCount = cntHolder.getCount();

            if (keyGroupCol != null && !keyGroupCol.isEmpty()) {
                Iterator keyGroupIter = keyGroupCol.iterator();
                while (keyGroupIter.hasNext()) {
                    // convert group information into jsonArray

                    KLMGroup klmGroup = (KLMGroup) keyGroupIter.next();

                    // Empty groups are dropped after the service has paged and counted them. A
                    // page can therefore hold fewer entries than requested, and totalCount still
                    // includes the skipped groups.
                    if (!allowEmptyKeyGroups) {
                        // determine if need to return empty key groups
                        int keysInGroup = keyOpService.getKeyCountInGroup(session, klmGroup.getUuid(), null);
                        if (keysInGroup == 0) {
                            continue;
                        }
                    }

                    String keyGroupName = klmGroup.getGroupName();

                    OrderedJSONObject keyGroup = new OrderedJSONObject();
                    // Names are HTML-escaped here, while getKeyGroups and getLowKeyKeyGroups put
                    // them in unescaped.
                    keyGroup.put(KEY_GROUP, escapeHtmlCharacters(keyGroupName));

                    keyGroup.put("name", escapeHtmlCharacters(keyGroupName));

                    keyGroups.add(keyGroup);
                }
            }
        } catch (Exception e) {
            // handleException gets "GET" as the method label and CTGKM0214E as the message.
            return handleException(e, "GET", "error", "CTGKM0214E");

        }
        debug.trace("console", CLASS_NAME, "getKeyGroups()", keyGroups.toString());

		String headerValue=servletRequest.getHeader("Range")+"/"+String.valueOf(totalCount);

        return Util.successGUIResponse(keyGroups.toString(),locale,headerValue);

    }
    /**
     * Turns GUI wildcards into SQL LIKE wildcards, * to % and ? to _, so "a?c*" becomes "a_c%";
     * null is returned as it is.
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
