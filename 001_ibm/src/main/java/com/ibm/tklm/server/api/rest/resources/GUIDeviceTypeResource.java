/*
 * Serves JSON lists of device types to the GUI at v2/devicetype. listDevices reads the type,
 * filter and sort request parameters and dispatches to one of four list builders. The admin,
 * rollover and step variants pass the device service a set of base families to exclude and the
 * caller's permissions, while the derived variant passes neither and uses a different list kind.
 * Each builder takes offset and count from the inherited Range parsing, turns the returned types
 * into JSON items and answers with a header of the form '<Range header>/<total count>'. Filter
 * parameters are limited to four names, mapped to column names and kept only when they contain
 * wildcards.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v2/devicetype")
public class GUIDeviceTypeResource extends GUIBaseResource {
	
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Hides the package-visible deviceService inherited from GUIBaseResource; every list builder
	 * below calls this instance.
	 */
	private DeviceService deviceService = ServiceFactory.getDeviceService();

	/**
	 * JSON keys for the derived-table items; DEVICE_TYPE and DEVICE_FAMILY also serve as filter
	 * parameter names and column names in getColumnForParamName.
	 */
	public final static String DEVICE_TYPE = "device_type";
	public final static String DEVICE_TYPE_ID = "device_type_id";
	public final static String DEVICE_FAMILY = "device_family";
	
    /**
     * Request parameter names accepted as filters; the match is exact and case-sensitive.
     */
    private  static final String[] FILTER_PARAMS = { "name", "label", "device_type", "device_family"};


	public GUIDeviceTypeResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest servletRequest) throws KLMException {
        super(httpHeaders, servletContext, servletRequest);
    }
	
	/**
     * Lists device types for the requested type (admin, rollover, step or derived).
     * @return Response 
     */
    @GET
    @Produces({"application/json" })
    public Response listDevices() {

    	// type selects the list builder below: 'admin', 'rollover', 'step' or 'derived'. Any other
    	// value makes this method return null.
    	String type = getParameterString(servletRequest, "type");
    	Map<String, String> filters = getFilterParameters(servletRequest, FILTER_PARAMS);
    	// Both the 'name' and 'label' filters map to the NAME column, and only wildcard values are
    	// stored, so labelValue is the converted pattern: for example, name=ab* gives 'ab%'. It is
    	// the only filter value checked by validateInputForSQLInjection.
    	String labelValue = filters.get("NAME");    	
    	 
    	if (labelValue != null && validateInputForSQLInjection(labelValue)) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, labelValue + " is not a valid input", locale);
    	}
    	
        // Null when no sort(...) entry maps to a known column.
        String sortCol = getSortColumn(servletRequest);
        
        if (type.equals("admin")) {
        	return getAdminDeviceTypeList(sortCol, filters);
        } else if (type.equals("rollover")) {
        	return getRolloverDeviceTypeList(sortCol, filters);
        } else if (type.equals("step")) {
            return getStepDeviceTypeList(sortCol, filters);
        } else if (type.equals("derived")) {
        	return getDeviceTypeTable(sortCol, filters, type); 
        }
        return null;
    }
    
    /**
     * Builds the list through getUpdateDeviceTypeList, passing 'step' as the list kind to the
     * device service.
     */
    public Response getStepDeviceTypeList(String sortCol, Map<String, String> filters) {
        Collection<Integer> excludedFamilies = new ArrayList<Integer>();
        // exclude internal, generic and many-devices-to-many-keys device families from types list
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()));
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()));
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()));
        String type = "step";
        return getUpdateDeviceTypeList(excludedFamilies, sortCol, filters, type);
    }

	/**
	 * Only internal and generic families are excluded, so DS5K, DS8K and many-devices-to-many-keys
	 * types stay in the admin list, which uses list kind 'admin'.
	 */
	public Response getAdminDeviceTypeList(String sortCol, Map<String, String> filters) {		
		Collection<Integer> excludedFamilies = new ArrayList<Integer>();
		// exclude internal and generic device families from device types wizard
		excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()));
		excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()));
		return getDeviceTypeList(excludedFamilies, sortCol, filters, "admin");
	}
	
	/**
	 * The narrowest of the three lists: five families are left out before getDeviceTypeList is
	 * called with list kind 'rollover'.
	 */
	public Response getRolloverDeviceTypeList(String sortCol, Map<String, String> filters) {
		Collection<Integer> excludedFamilies = new ArrayList<Integer>();
        // exclude internal, generic, DS5K, DS8K and many-devices-to-many-keys device families from types list
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()));
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()));
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()));
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()));
        excludedFamilies.add(Integer.valueOf(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()));
        String type = "rollover";
		return getDeviceTypeList(excludedFamilies, sortCol, filters, type);
	}

	/**
	 * Fetches one page of device types from the device service and returns them as items with name
	 * and label both set to the type name. The service gets the session, offset and count, sort
	 * and filters, the list kind, the excluded families and the caller's permissions. It fills
	 * cntHolder with the total because needCount is true. Any exception, including a missing Range
	 * header reported by getGUIPaginatedParameters, becomes a 500 response with message
	 * CTGKM1202E.
	 */
	private Response getDeviceTypeList(Collection excludedFamilies, String sortCol, Map<String, String> filters, String typ) {
		JSONArray items = new JSONArray();
        boolean needCount = true;
        CountHolder cntHolder = new CountHolder();
        int totalCount = 0;
        ArrayList<KLMDeviceType> deviceTypes = new ArrayList<KLMDeviceType>();
		
		try {
			// For 'items=0-24' this yields offset 0 and count 25; without a Range header it
			// throws, and control goes to the catch below.
			OrderedJSONObject obj = getGUIPaginatedParameters();
			int offset = (Integer)obj.get("offset");
	        int count = (Integer)obj.get("count");
	        
	        AuthorizationService authService = ServiceFactory.getAuthorizationService();
	        Collection permissions = authService.getPermissions(session);

	        List<KLMDeviceType> devTypeList = deviceService.getDeviceFamilyList(
	                        session,
	                        Integer.valueOf(2),
	                        offset,
	                        count,
	                        sortCol,
	                        filters,
	                        needCount,
	                        cntHolder, 
		                    typ, 
		                    excludedFamilies,
	                        permissions);

	        // cntHolder holds the total number of matches, not the page size; that total feeds the
	        // header built after the try block.
	        totalCount = cntHolder.getCount();
	        
			Iterator devTypeIter = devTypeList.iterator();
			while (devTypeIter.hasNext()) {
			    KLMDeviceType devType = (KLMDeviceType) devTypeIter.next();
			    // Excluded families are filtered again on the returned page. excludedFamilies
			    // holds Integers, so the family from getBaseDeviceFamily is compared by Integer
			    // value through equals. Items removed here are still counted in totalCount.
			    if (!excludedFamilies.contains(devType.getBaseDeviceFamily())) {
			        deviceTypes.add(devType);
			    }
			}
			
			Iterator itr = deviceTypes.iterator();
			while(itr.hasNext()) {
			    KLMDeviceType type = (KLMDeviceType)itr.next();
			    JSONObject deviceObj = new JSONObject();
			    deviceObj.put("name", type.getName());
			    deviceObj.put("label", type.getName());
			    items.add(deviceObj);		    			    		    
			}			
		} catch (Exception e) {
			return handleException(e, "getDeviceTypeList(Collection, String, Map<String, String>, String)", "error", "CTGKM1202E");
		}		
		// Example: Range 'items=0-24' with 120 matches gives 'items=0-24/120'.
		// servletRequest.getHeader reads the same header that getRange read through httpHeaders.
		String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);		
		return Util.successGUIResponse(items, locale, headerValue);		
	}

	/**
	 * Uses the same query, re-filtering and JSON item shape as getDeviceTypeList; it serves the
	 * step list, and its failures are reported under this method's name.
	 */
	private Response getUpdateDeviceTypeList(Collection excludedFamilies, String sortCol, Map<String, String> filters, String typ) {
        JSONArray items = new JSONArray();
        ArrayList<KLMDeviceType> deviceTypes = new ArrayList<KLMDeviceType>();
        KLMDeviceType type = new KLMDeviceType();
        boolean needCount = true;
        CountHolder cntHolder = new CountHolder();
        int totalCount = 0;
        
        try {
            OrderedJSONObject obj = getGUIPaginatedParameters();
            int offset = (Integer)obj.get("offset");
            int count = (Integer)obj.get("count");
            
            AuthorizationService authService = ServiceFactory.getAuthorizationService();
            Collection permissions = authService.getPermissions(session);

            List<KLMDeviceType> devTypeList = deviceService.getDeviceFamilyList(
                            session,
                            Integer.valueOf(2),
                            offset,
                            count,
                            sortCol,
                            filters,
                            needCount,
                            cntHolder, 
                            typ, 
                            excludedFamilies,
                            permissions);

            totalCount = cntHolder.getCount();
            
            Iterator devTypeIter = devTypeList.iterator();
            while (devTypeIter.hasNext()) {
                KLMDeviceType devType = (KLMDeviceType) devTypeIter.next();
                if (!excludedFamilies.contains(devType.getBaseDeviceFamily())) {
                    deviceTypes.add(devType);
                }
            }
            
            Iterator itr = deviceTypes.iterator();
            while(itr.hasNext()) {
                type = (KLMDeviceType)itr.next();
                JSONObject deviceObj = new JSONObject();
                deviceObj.put("name", type.getName());
                deviceObj.put("label", type.getName());
                items.add(deviceObj);                                           
            }           
        } catch (Exception e) {
            return handleException(e, "getUpdateDeviceTypeList(Collection, String, Map<String, String>, String)", "error", "CTGKM1202E");
        }       
        String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);     
        return Util.successGUIResponse(items, locale, headerValue);     
    }
	
	
	 /**
	  * Builds the derived table. The device service gets list kind 'derived' with null excluded
	  * families and null permissions. Each returned family becomes an item holding its name under
	  * device_type and the name of its base family under device_family. The success response
	  * carries the Range header followed by '/' and the total count.
	  */
	 public Response getDeviceTypeTable(String sortCol, Map<String, String> filters, String type) {
	        JSONArray deviceTypeItems = new JSONArray();
	        
	        final String METHOD = "getDeviceTypeTable(String, Map<String, String>, String)";
	        debug.entry("server", CLASS_NAME, METHOD);
	        
	        int totalCount = 0;
	        int offset = 0;
	        int count = 0;
	        boolean needCount = true;
	        CountHolder cntHolder = new CountHolder();
	        try {
	            OrderedJSONObject obj = getGUIPaginatedParameters();
	            offset = (Integer)obj.get("offset");
	            count = (Integer)obj.get("count");
	            // The second argument is 1 here, where the other builders pass 2; it goes to the
	            // service unchanged.
	            List<KLMDeviceType> derivedFamilies = deviceService.getDeviceFamilyList(
	                            session,
	                            Integer.valueOf(1),
	                            offset,
	                            count,
	                            sortCol,
	                            filters,
	                            needCount,
	                            cntHolder, 
	                            type, 
	                            null,
	                            null);

	            totalCount = cntHolder.getCount();
	            
	            Iterator familyIter = derivedFamilies.iterator();
	            while (familyIter.hasNext()) {
	                KLMDeviceType family = (KLMDeviceType) familyIter.next();
	                JSONObject deviceTypeObj = new JSONObject();
	                deviceTypeObj.put(DEVICE_TYPE, family.getName());
	                // getFamilyName is given the int base family and returns the matching family
	                // name for display.
	                deviceTypeObj.put(DEVICE_FAMILY, KLMDeviceType.BaseDeviceFamily.getFamilyName(family.getBaseDeviceFamily()));
	                deviceTypeItems.add(deviceTypeObj);
	            }
	            String  headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
	            return Util.successGUIResponse(deviceTypeItems, locale, headerValue);
	        } catch (KLMException e) {
	            debug.trace("server", CLASS_NAME, METHOD, e);
	            debug.exit("server", CLASS_NAME, METHOD);
	            return handleException(e, "getDeviceTypeTable(String, Map<String, String>, String)", "error", "CTGKM1202E");                       
	        }catch (Exception e) {
	            debug.trace("server", CLASS_NAME, METHOD, e);
	            debug.exit("server", CLASS_NAME, METHOD);
	            return handleException(e, "getDeviceTypeTable(String, Map<String, String>, String)", "error", "CTGKM1202E");    
	        }               
	    }
	 
	 
	 /**
	     * parses the servlet request parameters to find filter parameters, extracts
	     * the names and values and puts them in a map. Only values containing '*' or '?'
	     * are kept, with the wildcards converted to SQL LIKE form.
	     * @return Map<String, String> that has (filter, filterValue) as (key, value) pairs 
	     */
	    private Map<String, String> getFilterParameters(HttpServletRequest servletRequest, String[] FILTER_PARAMS) {
	        // Example: '?name=ab*&label=x&device_family=l?o' gives {NAME: 'ab%', device_family:
	        // 'l_o'}, and label=x is dropped because it has no wildcard. name and label share the
	        // NAME key, so when both carry patterns, the one iterated last wins.
	        Map<String, String> filters = new HashMap<String, String>();

	        // filter parameters must come in  format filter1=filterValue1 [&filter2=filterValue2, ...]
	        for (Iterator<String> iter = servletRequest.getParameterMap().keySet().iterator(); iter.hasNext();) {
	              String param = iter.next();

	            // skip if parameter is not a filter
	            if (!isFilterParam(param)) {
	                continue;
	            }

	            // get the filter column name, skip if there's no mapping
	            String colName = getColumnForParamName(param);
	            if (colName == null) {
	                continue;
	            }
	            
	            String value = getParameterString(servletRequest, param);

	            // if value is a pattern, add to the filters
	            if (value.contains("*") || value.contains("?")) {
	                String newValue = convertWildCards(value);
                    filters.put(colName, newValue);
	            }
	        }
	        return filters;
	    }

	    /**
	     * Checks the class-level FILTER_PARAMS by exact, case-sensitive match, so 'Name' or 'NAME'
	     * is not a filter.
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
	     * Reads sorting from the raw query string in the form sort(+col), sort(-col) or sort(col)
	     * and returns '<column> <order>' for the first entry that maps to a column. Example:
	     * 'type=admin&sort(-label)' gives 'NAME DESC', and 'sort(name)' gives 'NAME ASC'. An entry
	     * whose column has no mapping is skipped, and later entries are tried.
	     */
	    protected String getSortColumn(HttpServletRequest request) {
	        try {

	            int stIdx, endIdx;
	            String paramName;
	            String queryStr = request.getQueryString();
	            String[] paramNames = null;
	            
	            String order = "ASC";
	            
                if(queryStr != null) {
                    paramNames = queryStr.split("&");
                }          

                // With no query string, paramNames stays null, so this loop throws
                // NullPointerException and the catch returns null, the same result as finding no
                // sort entry.
                for(int i=0; i<paramNames.length; i++) {
                    paramName = paramNames[i];
                    if(paramName.startsWith("sort(")) {
                        stIdx = paramName.indexOf('(')+1;
                        endIdx = paramName.indexOf(')');
                        // Without a closing ')', everything after '(' is taken as the column.
                        String colName = (endIdx != -1) ? paramName.substring(stIdx, endIdx) : paramName.substring(stIdx);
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
	     * Maps a request parameter name to its filter/sort column name.
	     * @param param
	     * @return the column name, or null if there is no mapping
	     */
	    private String getColumnForParamName(String param) {
	        
	        // Null, empty or whitespace-only names have no column.
	        if (param == null || param.trim().length() == 0) {
	            return null;
	        }
	        
	        // 'label' and 'name' share the NAME column, so they filter and sort the same data;
	        // device_type and device_family map to columns of their own names.
	        if (param.equals("label") || param.equals("name")) {
	            return "NAME";
	        } else if (param.equals(DEVICE_TYPE)) {
                return "device_type";
            } else if (param.equals(DEVICE_FAMILY)) {
                return "device_family";
            }
	  
	        return null;
	    }
	    
	    // Converts '*' and '?' wildcards to the SQL LIKE wildcards '%' and '_'.
	    private String convertWildCards(String value) {
	        // Null is returned unchanged. Example: 'a*b?' becomes 'a%b_'; every occurrence is
	        // replaced, not just the first.
	        if (value != null) {
	            if (value.contains("*")){
	                value = value.replace("*","%");
	            }
	            if (value.contains("?")){
	                value = value.replace("?","_");
	            }
	        } 
	        
	        return value;
	    }
	    
}
