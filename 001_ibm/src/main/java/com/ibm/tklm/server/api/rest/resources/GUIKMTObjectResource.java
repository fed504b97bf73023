/*
 * Serves the KMIP console under v2/kmipconsole. Three POST endpoints create batches of symmetric
 * keys, certificates or key pairs for a named client, and a GET endpoint counts stored objects by
 * key type. The POST methods read every parameter as a required non-blank string, convert only
 * numberOfObjects to an int, and pass the rest unchanged to KMTObjectOperationService, which does
 * the work. Failures are shaped by the private handleError into a Result carrying message bundle
 * text and returned with HTTP 200. The listing joins KMTObjectOperationService, which enumerates
 * objects, with KeyOperationService, which supplies each object's key type.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.KMTObjectOperationService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v2/kmipconsole")
public class GUIKMTObjectResource extends GUIBaseResource {
    private final String CLASS_NAME = getClass().getCanonicalName();
    /**
     * JSON body keys shared by the POST endpoints; apart from numberOfObjects, each value reaches
     * the service as the exact string the client sent.
     */
    private static final String CLIENT_NAME = "clientName";
    private static final String NUMBER_OF_OBJECTS = "numberOfObjects";
    private static final String CRYPTO_ALGORITHM_TYPE = "algoType";
    private static final String CRYPTO_KEY_LENGTH = "keyLength";
    private static final String PREFIX_NAME = "prefixName";
    private static final String CRYPTO_USAGE_VAL = "cryptoUsageVal";
    private static final String STATUS = "status";
    private static final String CODE = "code";

    ConfigService configService = ServiceFactory.getConfigService();
    ClientService clientService = new ClientService();
    /**
     * Performs object creation and enumeration, while keyService supplies the key records used for
     * counting; both come from ServiceFactory when the resource is built.
     */
    KMTObjectOperationService kmtService = ServiceFactory.getKMTObjectService();
    KeyOperationService keyService = ServiceFactory.getKeyOperationService();

    public GUIKMTObjectResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest servletRequest) throws KLMException {
        super(httpHeaders, servletContext, servletRequest);
    }

    @POST
    @Path("addsymmetrickey")
    @Produces("application/json")
    public Response addSymmetricKeyObject(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "addSymmetricKeyObject";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject result = new OrderedJSONObject();
        String clientName = null,numberOfObjects = null, algoType = null, keyLength = null, prefixName = null, cryptoUsageMask = null;
        try {
            clientName = getParameterStringRequiredNonBlank(reqBody, CLIENT_NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "clientName : "+clientName);
            numberOfObjects = getParameterStringRequiredNonBlank(reqBody, NUMBER_OF_OBJECTS);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "numberOfObjects : "+numberOfObjects);
            int numbOfObjects = Integer.parseInt(numberOfObjects);
            algoType = getParameterStringRequiredNonBlank(reqBody, CRYPTO_ALGORITHM_TYPE);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "AlgoType : "+algoType);
            keyLength = getParameterStringRequiredNonBlank(reqBody, CRYPTO_KEY_LENGTH);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Key Length : "+keyLength);
            prefixName = getParameterStringRequiredNonBlank(reqBody, PREFIX_NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "PrefixName : "+prefixName);
            cryptoUsageMask = getParameterStringRequiredNonBlank(reqBody, CRYPTO_USAGE_VAL);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "CryptoUsageMask : "+cryptoUsageMask);
            kmtService.addSymmetricKeyKMTObject(clientName, numbOfObjects, algoType, keyLength, prefixName, cryptoUsageMask);
            result.put(CODE, "0");
            result.put(STATUS, resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
      	  debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return handleError(e, "POST", "error", e.getMessageID());
        }
        return Util.successResponse(result, locale);
    }

    @POST
    @Produces("application/json")
    public Response addCertificateObject(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "addCertificateObject";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject result = new OrderedJSONObject();
        String clientName = null,numberOfObjects = null, algoType = null, prefixName = null, cryptoUsageMask = null;
        try {
            clientName = getParameterStringRequiredNonBlank(reqBody, CLIENT_NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "clientName : "+clientName);
            numberOfObjects = getParameterStringRequiredNonBlank(reqBody, NUMBER_OF_OBJECTS);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "numberOfObjects : "+numberOfObjects);
            int numbOfObjects = Integer.parseInt(numberOfObjects);
            algoType = getParameterStringRequiredNonBlank(reqBody, CRYPTO_ALGORITHM_TYPE);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "AlgoType : "+algoType);
            prefixName = getParameterStringRequiredNonBlank(reqBody, PREFIX_NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "PrefixName : "+prefixName);
            cryptoUsageMask = getParameterStringRequiredNonBlank(reqBody, CRYPTO_USAGE_VAL);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "CryptoUsageMask : "+cryptoUsageMask);
            kmtService.addCertificateKMTObject(userSession, clientName, numbOfObjects, algoType,
                    prefixName, cryptoUsageMask);
            result.put(CODE, "0");
            result.put(STATUS, "Succeeded");
        } catch (KLMException e) {
      	  debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return handleError(e, "POST", "error", e.getMessageID());
        }
        return Util.successResponse(result, locale);
    }

    @POST
    @Path("addkeypair")
    @Produces("application/json")
    public Response addKeyPairObject(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "addKeyPairObject";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject result = new OrderedJSONObject();
        String clientName = null,numberOfObjects = null, algoType = null, prefixName = null, cryptoUsageMask = null;
        try {
            clientName = getParameterStringRequiredNonBlank(reqBody, CLIENT_NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "clientName : "+clientName);
            numberOfObjects = getParameterStringRequiredNonBlank(reqBody, NUMBER_OF_OBJECTS);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "numberOfObjects : "+numberOfObjects);
            int numbOfObjects = Integer.parseInt(numberOfObjects);
            algoType = getParameterStringRequiredNonBlank(reqBody, CRYPTO_ALGORITHM_TYPE);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "AlgoType : "+algoType);
            prefixName = getParameterStringRequiredNonBlank(reqBody, PREFIX_NAME);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "PrefixName : "+prefixName);
            cryptoUsageMask = getParameterStringRequiredNonBlank(reqBody, CRYPTO_USAGE_VAL);
            debug.trace("server", CLASS_NAME, METHOD_NAME, "CryptoUsageMask : "+cryptoUsageMask);
            kmtService.addKeyPairKMTObject(userSession, clientName, numbOfObjects, algoType, prefixName, cryptoUsageMask);
            result.put(CODE, "0");
            result.put(STATUS, resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
      	  debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            if (e.getCause() instanceof SQLException) {
            	KLMException insertLengthKLM = new KLMException(e.getLocalizedMessage());
                return handleError(insertLengthKLM, "addKeyPairObject", "error", "CTGKM2928E");
            } else {
                return handleError(e, "POST", "error", e.getMessageID());
            }
              } catch (Exception e) {
            	  debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            	  debug.exit("server", CLASS_NAME, METHOD_NAME);
            	  return handleError(e, "POST", "error", e.getLocalizedMessage());
              }
        return Util.successResponse(result, locale);
    }

    @GET
    @Path("listAllKMIPObjects")
    @Produces("application/json")
    public Response listAllKMIPObjects() {
        final String METHOD_NAME = "listAllKMIPObjects";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        String headerValue = "";
        JSONArray resultJSONArr =  new JSONArray();
        try {
            KMTObject kmtObj = new KMTObject();
            KLMKey klmKey = new KLMKey();
            int symmetricObjCount = 0;
            int asymmetricObjCount = 0;
            int totalObjCount = 0;
            String objectType = "No Key";
            // These are built only so that their toString can be compared with the type string
            // returned by KLMKey.getType().
            ObjectType symmetricObjType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY));
            ObjectType asymmetricObjType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY));

            ArrayList<KMTObject> objects = (ArrayList<KMTObject>) kmtService.getAllObjects();
            Iterator<KMTObject> itrObjects = objects.iterator();
            OrderedJSONObject symmetricOrderedJSON = new OrderedJSONObject();
            OrderedJSONObject publicOrderedJSON = new OrderedJSONObject();
            // Count the stored objects by the type of their key
            while(itrObjects.hasNext()){
            	kmtObj = itrObjects.next();
            	String keyUUID = kmtObj.getUuid();
            	// This makes one key lookup per stored object, so the cost grows with the number
            	// of objects. An object that is no key (a certificate) has none and is not counted.
            	klmKey = keyService.searchKey(userSession, keyUUID);
            	if (klmKey == null) continue;
            	objectType=klmKey.getType();
            	// Both comparisons ignore case, so a stored type that differs from the ObjectType
            	// string only in letter case still counts.
            	if (objectType.equalsIgnoreCase(symmetricObjType.toString())) {
            		symmetricObjCount++;
            	}
            	else if (objectType.equalsIgnoreCase(asymmetricObjType.toString())){
            		asymmetricObjCount++;      		
            	}
            }

           // Both entries are always filled, but each is added to the array only when its count is
           // above zero, so a store with no matching keys yields "[]".
           symmetricOrderedJSON.put("objectType", "Symmetric Key");
           symmetricOrderedJSON.put("noOfObjects", symmetricObjCount);
      	   
      	   publicOrderedJSON.put("objectType", "Key Pair");
      	   publicOrderedJSON.put("noOfObjects", asymmetricObjCount);
      	   
      	   // totalObjCount counts array entries, not objects: with 5 symmetric keys and 3 key
      	   // pairs it ends at 2, not 8.
      	   if(symmetricObjCount > 0) {
      	  	 totalObjCount++;
      	  	 resultJSONArr.add(symmetricOrderedJSON);
      	   }
      	   if(asymmetricObjCount>0)
      	   {
      	       totalObjCount++;
      	       resultJSONArr.add(publicOrderedJSON);
      	   }
      	   // With a request Range of "items=0-24" and both counts non-zero, this becomes
      	   // "items=0-24/2". If the request has no Range header, getHeader returns null and the
      	   // value starts with "null".
      	   headerValue = servletRequest.getHeader("Range") +"/" + String.valueOf(totalObjCount);
        } catch (KLMException e) {
      	  debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, resultJSONArr.toString(), locale);
        }
        return Util.successGUIResponse(resultJSONArr.toString(), locale,headerValue);
    }

    /**
     * Fetches the text for messageId from the com.ibm.tklm.messages. bundle for the request
     * locale. It returns a Result with code 1, that ID and its text through errorGUIResponse with
     * HTTP 200, so callers see errors only in the body. methodName labels the trace entry, and the
     * exception itself is traced before the lookup.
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
