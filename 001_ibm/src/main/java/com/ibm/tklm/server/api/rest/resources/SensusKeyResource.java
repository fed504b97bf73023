/*
 * Serves a JSON GET endpoint that lists key material for the device group named by the required
 * usage query parameter, one page at a time, using the required offset and count. Each request
 * runs in this order: authenticate, check parameter names against the static allow list, normalize
 * usage through validateDeviceProtocolName, check Key_List permission on a resource built from
 * that name, then query the data store. Each key becomes an ordered JSON object keyed by localized
 * label text from the per-instance map. Failures while reading parameters become 400 responses,
 * and failures during the permission check or query become 500 responses.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

@Path("v1/sensus/key")
 public class SensusKeyResource extends APIResource {

	/**
	 * Passed to the debug trace and exit calls so log lines name the concrete class.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	
	// response is returned as an ordered list of labels and attributes
	private enum Labels {UUID, ALGORITHM, KEY_LENGTH, KEY_DATA};
	/**
	 * Allowed query parameter names for validateRequestParameterNames. The static block fills it
	 * once, and every instance shares it.
	 */
	private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
	/**
	 * Held per instance; each constructor fills it with localized label
	 * text from getMessage.
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String>();

	/**
	 * Set in the constructor and used only in getKeys, where the permission check comes before any
	 * key data is read.
	 */
	AuthorizationService authService;
	
	static {
		ListValidParamNames.add("usage");
		ListValidParamNames.add("offset");
		ListValidParamNames.add("count");
	}
		
	/**
	 * The JAX-RS context objects go to the parent constructor before getMessage is called here to
	 * resolve the label text.
	 */
	public SensusKeyResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request);
		labels.put(Labels.UUID, getMessage("CTGKM0711I", null));
		labels.put(Labels.ALGORITHM, getMessage("CTGKM0712I", null));
		labels.put(Labels.KEY_LENGTH, getMessage("CTGKM0718I", null));
		authService = ServiceFactory.getAuthorizationService();
	}
	
	@GET
	@Produces("application/json")
	public Response getKeys() {
		final String METHOD_NAME = "getKeys";

		// Declared outside the first try block so the second try block can still read the
		// validated values.
		String usage = null;
		String usageSet = null;

		Integer offsetInt = null;
		Integer countInt = null;
		/*
		 * Verify user authentication
		 */
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			// On failure the exception's own response is returned, and no parameter is examined.
			return e.getResponse();
		}
		try {
			// Unknown parameter names are rejected before any value is read, so a misspelled name
			// fails instead of being silently ignored.
			validateRequestParameterNames(servletRequest,ListValidParamNames);
			
			// Validate required parameter:"usage"
			//
			usage = this.getParameterStringRequiredNonBlank(servletRequest, "usage");
		
			// Replaces the raw usage with its canonical group name, for example "ssl server"
			// becomes the SSL default device type name.
			usageSet = this.validateDeviceProtocolName(usage);
			
			// Both values are required here. A missing one stays null, and the checks below turn
			// it into CTGKM0631E naming that parameter.
			offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
			countInt = getParameterIntPositiveNonZero(servletRequest, "count");
			
	        if (offsetInt == null) {
	            throw new KLMException("CTGKM0631E", new Object[] {"offset"});
	        }

	        if (countInt == null) {
	            throw new KLMException("CTGKM0631E", new Object[] {"count"});
	        }
		} catch (KLMException e) {
			// Every KLMException from the validation stage, including an unknown group name, is
			// reported as 400.
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}
		
		try {

			// Wraps the group name in a device-type resource so the authorization check applies to
			// that group and not to keys in general.
			KLMDeviceType dtype = new KLMDeviceType();
			dtype.setName(usageSet);
			KLMResource res = new KLMDeviceTypeObject(dtype);

			authService.checkPermission(userSession, KLMOperation.Key_List,res);
			// Fetches the page of keys for the normalized group name, using the validated offset
			// and count.
			List<KLMKey> klmKeyList  = APIUtil.getDataStore().getKeyMaterial(usageSet, offsetInt, countInt);
			JSONArray responseArray = new JSONArray();
			// Keys are converted in list order, and JSONArray keeps that order in the response.
			if ( !klmKeyList.isEmpty() ) {
				for ( KLMKey key : klmKeyList ) {
					OrderedJSONObject responseObject = buildResponseObject(key);
					responseArray.add(responseObject);
				}
			}
			// When no keys are found, the response is a single object carrying a message with the
			// count, which is 0 here, instead of an empty array.
			if (klmKeyList == null || klmKeyList.size() == 0 || klmKeyList.isEmpty()) {
				OrderedJSONObject result = new OrderedJSONObject();
				int numOfKeys = ((klmKeyList == null) ? 0 : klmKeyList.size());
				result.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0710I", new Object[] {	numOfKeys }));	
				return Util.successResponse(result, locale);
			}
			debug.exit("server", CLASS_NAME, "getKeys");
			return Util.successResponse(responseArray, locale);
			
		} catch (KLMException e) {
			// A KLMException from the permission check or the data store is reported as 500,
			// unlike the 400 used for parameter errors.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
	}

	/**
	 * OrderedJSONObject keeps insertion order, so the fields always appear as UUID, algorithm,
	 * then key length. The length is written as a decimal string, for example 256 becomes "256".
	 */
	private OrderedJSONObject buildResponseObject(KLMKey key) {
		OrderedJSONObject outputObject = new OrderedJSONObject();	
			displayAttribute(outputObject, Labels.UUID, key.getUUID());
			displayAttribute(outputObject, Labels.ALGORITHM, key.getAlgorithm());
			displayAttribute(outputObject, Labels.KEY_LENGTH, Integer.toString(key.getLength()));
		return outputObject;
	}
	
	/**
	 * Renders any attribute as a string under its localized label: null becomes "", a HashMap
	 * becomes the toString of each Custom value joined with no separator in map iteration order,
	 * and anything else uses toString.
	 */
	private void displayAttribute(OrderedJSONObject outputObject, Labels label, Object attr) {
		String labelString = labels.get(label);
		String value;
		if (attr == null) {
			value = "";
		} else {
			if ( attr instanceof HashMap ) {
				StringBuffer sb = new StringBuffer();
				for (Custom custom : (Collection<Custom>) ((HashMap) attr).values()) {
					sb.append(custom.toString());
				}
				value = sb.toString();
			} else {
				value = attr.toString();
			}
		}
		outputObject.put(labelString, value);
	}
	
    /**
     * A null input returns null. A built-in name is matched case-insensitively and returns its
     * canonical spelling, except that TS3592 and DS8K device names map to their family names. Any
     * other name must exist in the device service (otherwise CTGKM0830E) and belong to one of five
     * families (otherwise CTGKM1162E), and is then returned exactly as given.
     */
    protected String validateDeviceProtocolName(String deviceType) throws KLMException {
        if (deviceType== null) {
            return null;
        }

        // compare with list of default values; if match is found (case insensitive), return default name
        //
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()) || deviceType.equalsIgnoreCase("SSL SERVER")){
        	return KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())){
            return KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())){
            return KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
            return KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())){
            return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
        } else if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()) ){
            return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
        } else if ( (deviceType.equalsIgnoreCase("DS8K") || deviceType.equalsIgnoreCase("DS8000"))  && (KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")) ) {
            return KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
        } else  if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())){
        	return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
        } else  if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())){
        	return KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
        } else  if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())){
        	return KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        } else {
            DeviceService  clientDev = ServiceFactory.getDeviceService();
            KLMDeviceType devType= clientDev.lookupDeviceType(this.userSession, deviceType);
            if (devType == null) {
                throw new KLMException("CTGKM0830E", new Object[] { deviceType });
            }
            // The family is stored as an int and compared with enum ordinals, so reordering
            // BaseDeviceFamily would change which groups match.
            int devFamilyType = devType.getBaseDeviceFamily();
            if (devFamilyType == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() ||
                devFamilyType == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()||
            	devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()  ||
            	devFamilyType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()  ||
            	devFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()  ) {	
            	return deviceType;
            } else {
                throw new KLMException("CTGKM1162E", new Object[] { deviceType });
            }
        }
    }		
}
