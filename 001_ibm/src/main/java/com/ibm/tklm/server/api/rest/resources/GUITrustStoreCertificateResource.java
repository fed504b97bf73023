/*
 * Serves the GUI's trust-store certificate endpoints: it lists trusted certificates, optionally
 * filtered by alias, and adds or deletes one by alias through CertificateOperationService. Each
 * handler first checks authentication and returns the auth failure response unchanged, then checks
 * its input, then calls the service. Listing returns HTML-escaped certificate fields plus a range
 * header value for the GUI. Add and delete report their outcome in the body, with code 0 for
 * success, 1 for failure and, for add, 2 when the alias already exists, while still using a
 * success response.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/trustStoreCertificates")
public class GUITrustStoreCertificateResource extends TrustStoreCertificateResource {

    private final String CLASS_NAME = getClass().getCanonicalName();

    /**
     * Looked up from ServiceFactory when the instance is created and used by all three handlers.
     */
    private CertificateOperationService service = ServiceFactory.getCertOperationService();

    private static PropertyResource res = new PropertyResource("com.ibm.tklm.messages.");

    private static String CODE = "code";

    private static String STATUS = "status";

    private static String ALIAS = "alias";

    private static String ISSUER_NAME = "issuerName";

    private static String SUBJECT_NAME = "subjectName";

    private static String KEY_STATE = "keyState";

    private static String EXPIRATION_DATE = "expirationDate";

    /**
     * The allowed parameter names for validateRequestParameterNames in the list call. The static
     * block below makes alias the only accepted query parameter.
     */
    private static final ArrayList<String> getListValidParamNames = new ArrayList<String>();

    static {
        getListValidParamNames.add(ALIAS);
    }

    public GUITrustStoreCertificateResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, servletContext, request);
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTrustStoreCertList() {

        final String METHOD_NAME = "getTrustStoreCertList";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        OrderedJSONObject result = new OrderedJSONObject();
        String certAlias = null;
        JSONArray resultJSONArr = new JSONArray();
        String headerValue = "";
        int certCount = 0;

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e.getResponse();
        }

        try {

            // Unknown parameter names or a bad alias value raise KLMException, which maps to HTTP
            // 400 before the service is called.
            validateRequestParameterNames(servletRequest, getListValidParamNames);

            certAlias = getParameterStringNonBlank(servletRequest, ALIAS);

            debug.trace("server", CLASS_NAME, METHOD_NAME, "TrustStoreCertList: , alias = " + certAlias);

        } catch (KLMException e) {
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale),
                    locale);
        }

        try {

            Collection<KLMCertificate> certs = service.searchTrustedCertificates(userSession, certAlias);
            // No match returns one status object with the count message as a plain success
            // response, so no range header is sent in that case.
            if (certs.size() == 0){
                result.put(STATUS, res.getFormattedString("CTGKM0661I", new Object[] { certs.size() }));
                return Util.successResponse(result, locale);
            }else{
	            Iterator<KLMCertificate>it = certs.iterator();
	            while(it.hasNext()){
	                KLMCertificate cert = it.next();
	                OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
	
	                // Prepare the JSON objects for all the keys
	                resultOrderedJSON.put(ALIAS, escapeHtmlCharacters(cert.getAlias()));
	                resultOrderedJSON.put(ISSUER_NAME, escapeHtmlCharacters(cert.getIssuerName()));
	                resultOrderedJSON.put(SUBJECT_NAME, escapeHtmlCharacters(cert.getSubjectName()));
	                resultOrderedJSON.put(KEY_STATE, escapeHtmlCharacters(cert.getState2().getName()));
	                resultOrderedJSON.put(EXPIRATION_DATE, getDateValue(cert.getDeactivationDate()));

	                // Merge all the above objects in the JSONObject for ordered JSON Array.
	                resultJSONArr.add(resultOrderedJSON);

	                // Count to provide in the Range Header
	                certCount++;
	            }

                // Echoes the request's Range header with the total appended: for example,
                // "items=0-24" with 3 certificates gives "items=0-24/3". An absent header gives
                // "null/3" because getHeader returns null.
                headerValue = servletRequest.getHeader("Range")  + "/" + String.valueOf(certCount);

		    }
                
        } catch (KLMException e) {
            // Lookup failures become HTTP 500 with the localized message.
            debug.trace("server", CLASS_NAME, METHOD_NAME, e);
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e,
                    locale), locale);
        }

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successGUIResponse(resultJSONArr.toString(), locale, headerValue);
    }

    @Override
    protected String getDateValue(Date date) {
        // A missing date is sent as the string "null" rather than a JSON null.
        if (date == null) {
            return "null";
        }
        // Formats with the ICU pattern of year-month-day and 24-hour time, in the default time
        // zone. A fresh formatter is built on each call, so none is shared between requests.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date).toString();
    }

	@SuppressWarnings({ "unchecked"})
	@PUT
	@Path("deleteCertFromTrustStore")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteTrustStoreCert(OrderedJSONObject reqBody) {

	    final String METHOD_NAME = "deleteTrustStoreCert";
	    debug.entry("server", CLASS_NAME, METHOD_NAME);

	    OrderedJSONObject result = new OrderedJSONObject();

	    try {
	      verifyUserAuthentication();
	    } catch (AuthVerificationException e) {
	      debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
	      debug.exit("server", CLASS_NAME, METHOD_NAME);
	      return e.getResponse();
	    }

	    try {

	        // A missing or blank alias throws inside this try, so it is reported as code 1 in the
	        // body rather than as HTTP 400.
	        String alias = getParameterStringRequiredNonBlank(reqBody, "alias");
	        Collection<KLMCertificate> collectionKLMCert = service.searchTrustedCertificates(userSession, alias);
		// An alias with no match returns only the count message, with no code key, and nothing is
		// deleted.
		if (collectionKLMCert.size() <= 0){
	                result.put(STATUS, res.getFormattedString("CTGKM0661I", new Object[] { collectionKLMCert.size() }));
	                return Util.successResponse(result.toString(), locale);
	        }

	        service.deleteTrustedCertificate(userSession, alias);
		result.put(CODE, "0");
		result.put(STATUS, "Succeeded");

	    }  catch (KLMException e) {
	      debug.trace("server", CLASS_NAME, METHOD_NAME, e);
	      debug.exit("server", CLASS_NAME, METHOD_NAME);
	      // Failures are reported in the body with code 1 but still sent as a success response, so
	      // callers must check the code.
	      result.put(CODE, "1");
	      result.put(STATUS, "Failed to delete certificate !");
	      return Util.successResponse(result.toString(), locale);

	    }

	    debug.exit("server", CLASS_NAME, METHOD_NAME);
	    return Util.successResponse(result.toString(), locale);
     }

	@SuppressWarnings({ "unchecked"})
	@PUT
	@Path("addCertToTrustStore")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addTrustStoreCert(OrderedJSONObject reqBody) {

	    final String METHOD_NAME = "addTrustStoreCert";
	    debug.entry("server", CLASS_NAME, METHOD_NAME);

	    String certFile = "";
        String certFormat = "";
        String certAlias = "";
        KLMCertificate klmCert = new KLMCertificate();
        String certUUID = "";

	    OrderedJSONObject result = new OrderedJSONObject();

	    try {
	      verifyUserAuthentication();
	    } catch (AuthVerificationException e) {
	      debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
	      debug.exit("server", CLASS_NAME, METHOD_NAME);
	      return e.getResponse();
	    }

	    try {

            // All three fields are required. Any missing or blank one returns HTTP 400 before any
            // lookup.
            certFile = getParameterStringRequiredNonBlank(reqBody, "certFile");
            certFormat = getParameterStringRequiredNonBlank(reqBody, "certFormat");
            certAlias = getParameterStringRequiredNonBlank(reqBody, "certAlias");
	      
	    } catch (KLMException e) {
	        return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
	    }

        try {
		
            Collection<KLMCertificate> collectionKLMCert = service.searchTrustedCertificates(userSession, certAlias);
		    // An alias that already exists is rejected with code 2 and the number of matches, and
		    // the import is skipped.
		    if (collectionKLMCert.size() > 0){
			result.put(CODE, "2");
			result.put(STATUS, res.getFormattedString("CTGKM0661I", new Object[] { collectionKLMCert.size() }));
	                return Util.successResponse(result.toString(), locale);
	        }

                // Only the alias is set on the new certificate object. The service takes the file
                // and format strings and returns a UUID, which is sent back as the status with
                // code 0.
                klmCert.setAlias(certAlias);
		certUUID = service.importTrustedCertificate(userSession, certFile, certFormat, klmCert);
		result.put(CODE, "0");
		result.put(STATUS, certUUID);

	    }  catch (KLMException e) {
	      debug.trace("server", CLASS_NAME, METHOD_NAME, e);
	      debug.exit("server", CLASS_NAME, METHOD_NAME);
	      result.put(CODE, "1");
	      result.put(STATUS, "Failed to add the certificate !");
	      return Util.successResponse(result.toString(), locale);

	    }

	    debug.exit("server", CLASS_NAME, METHOD_NAME);
	    return Util.successResponse(result.toString(), locale);
    }

}
