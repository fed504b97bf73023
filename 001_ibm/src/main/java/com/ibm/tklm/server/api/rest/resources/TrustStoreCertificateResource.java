/*
 * Lists the certificates returned by searchTrustedCertificates as JSON over GET
 * v1/trustStoreCertificates, optionally filtered by an alias query parameter. After authentication
 * and parameter-name validation, the handler asks CertificateOperationService for matching
 * certificates and converts each one with buildResponseObject. Field names in each object are
 * localized labels, resolved once at class load into a static map keyed by the Labels enum and
 * shared by all instances. An empty search returns a single message object instead of an array.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/trustStoreCertificates")
public class TrustStoreCertificateResource extends APIResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();

	/**
	 * Obtained from ServiceFactory when each resource instance is created.
	 */
	private CertificateOperationService service =  ServiceFactory.getCertOperationService();

	/**
	 * Message bundle shared by all instances; supplies both the field labels and the empty-result
	 * text.
	 */
	private static PropertyResource res = new PropertyResource("com.ibm.tklm.messages.");

	/**
	 * Certificate fields exposed in the response, each mapped to its
	 * localized label.
	 */
	private enum Labels {
		ALIASES, ISSUERNAME, STATE, SUBJECT_NAME, ACTIVATION_DATE, CREATION_DATE, EXPIRATION_DATE, SERIAL_NUMBER, KEY_GROUP_IDS, HASH_VALUE, TRUSTED;
	}

	/**
	 * Sized to the enum count, filled once by the static block below, and only read afterward.
	 */
	private static final Map<Labels, String> labels = new HashMap<Labels, String>(
			Labels.values().length);

	static {
		labels.put(Labels.ALIASES, res.getFormattedString("CTGKM0733I", null));
		labels.put(Labels.ISSUERNAME, res.getFormattedString("CTGKM0666I", null));
		labels.put(Labels.STATE,  res.getFormattedString("CTGKM0670I", null));
		labels.put(Labels.SUBJECT_NAME, res.getFormattedString("CTGKM0671I", null));
		labels.put(Labels.ACTIVATION_DATE, res.getFormattedString("CTGKM0673I", null));
		labels.put(Labels.CREATION_DATE, res.getFormattedString("CTGKM0676I", null));
		labels.put(Labels.EXPIRATION_DATE,  res.getFormattedString("CTGKM0678I", null));
		labels.put(Labels.SERIAL_NUMBER, res.getFormattedString("CTGKM0680I", null));
		labels.put(Labels.KEY_GROUP_IDS, res.getFormattedString("CTGKM0681I", null));
		labels.put(Labels.HASH_VALUE,  res.getFormattedString("CTGKM0682I", null));
		labels.put(Labels.TRUSTED,  res.getFormattedString("CTGKM0683I", null));
	}


	/**
	 * Sole query parameter name the list GET accepts.
	 */
	private static final ArrayList<String> getListValidParamNames = new ArrayList<String>();
	static {
		getListValidParamNames.add("alias");
	}

	public TrustStoreCertificateResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(httpHeaders, servletContext, servletRequest);
	}

	@GET
	@Produces("application/json")
	public Response getTrustStoreCertList() {
		final String METHOD_NAME = "getTrustStoreCertList";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject result = new OrderedJSONObject();

		// set the default null certAlias
		String certAlias = null;
		JSONArray responseArray = new JSONArray();

		try {
			this.verifyUserAuthentication();
		} catch (AuthVerificationException e) {

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Authentication Failed");

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return e.getResponse();
		}

		try {
			validateRequestParameterNames(servletRequest,
					getListValidParamNames);
			// read the optional alias filter
			certAlias = getParameterStringNonBlank(servletRequest,
					"alias");
			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"TrustStoreCertList: , alias="
							+ certAlias);
		} catch (KLMException e) {
			// Any KLMException from validation or from reading alias becomes a 400 carrying that
			// exception's message.
			return Util.errorResponse(
					Response.Status.BAD_REQUEST.getStatusCode(),
					Util.errorMessage(e, locale), locale);
		}

		Collection<KLMCertificate> certs;

		try {
			certs = service.searchTrustedCertificates(this.userSession, certAlias);

			 // With no matches the body is an object such as {<CTGKM6010I text>: <CTGKM0661I text
			 // formatted with 0>} rather than an empty array, so clients must handle both shapes.
			 if (certs.size() == 0) {
				 result.put(res.getString("CTGKM6010I"),
	                        res.getFormattedString("CTGKM0661I",
	                                new Object[]{certs.size()}));
					return Util.successResponse(result, locale);
			}

			// result serves only as a temporary here; each certificate gets its own object from
			// buildResponseObject before it is added to the array.
			for (KLMCertificate cert : certs) {			
				result = buildResponseObject(cert);
				responseArray.add(result);
			}

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);

			debug.exit("server", CLASS_NAME, METHOD_NAME);

			return Util.errorResponse(
					Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					Util.errorMessage(e, this.locale), locale);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);

		return Util.successResponse(responseArray, locale);
	}

	/**
	 * Fields are written in call order, which OrderedJSONObject keeps, so each entry lists alias,
	 * state, issuer, subject, the three dates, trusted flag and serial number, followed by the
	 * optional key groups and hash. A missing serial number is shown as Pending, and key group IDs
	 * and the hash value are left out when empty.
	 */
	private OrderedJSONObject buildResponseObject(KLMCertificate cert) {
		OrderedJSONObject outputObject = new OrderedJSONObject();

		String aliasesStr = cert.getAlias();
		String serialNumStr = (cert.getSerialNumber() == null) ? "Pending"
				: cert.getSerialNumber().toString();

		buildJSONOutputObjectField(outputObject, Labels.ALIASES, aliasesStr);
		buildJSONOutputObjectField(outputObject, Labels.STATE, cert.getState2().getName());
		buildJSONOutputObjectField(outputObject, Labels.ISSUERNAME, cert.getIssuerName());
		buildJSONOutputObjectField(outputObject, Labels.SUBJECT_NAME, cert.getSubjectName());
		buildJSONOutputObjectField(outputObject, Labels.ACTIVATION_DATE, getDateValue(cert.getActivationDate()));
		buildJSONOutputObjectField(outputObject, Labels.CREATION_DATE, getDateValue(cert.getInitialDate()));
		buildJSONOutputObjectField(outputObject, Labels.EXPIRATION_DATE, getDateValue(cert.getDeactivationDate()));
		buildJSONOutputObjectField(outputObject, Labels.TRUSTED, String.valueOf(cert.getTrusted()));
		buildJSONOutputObjectField(outputObject, Labels.SERIAL_NUMBER, serialNumStr);

		// For groups [g1, g2] this yields "g1 g2 " with a trailing space; a null or empty list
		// gives an empty string, and the field is then omitted.
		String certGrpIds = getListAsString(cert.getCertGroupIDs());
		if (certGrpIds.length() != 0) {
			buildJSONOutputObjectField(outputObject, Labels.KEY_GROUP_IDS, certGrpIds);
		}

		String hashValue = "";
		if (cert.getHashValue() != null) {
			// HexDumpEncoder renders the raw hash bytes as hex dump text.
			hashValue = new HexDumpEncoder().encode(cert.getHashValue());
		}
		if (hashValue.length() != 0) {
			buildJSONOutputObjectField(outputObject , Labels.HASH_VALUE, hashValue);
		}

		return outputObject;
	}

	/**
	 * Writes the value under the localized label. If the label lookup returned null, the field is
	 * skipped with only a trace, so a missing message key drops that field from the response.
	 */
	private void buildJSONOutputObjectField(OrderedJSONObject outputObject,
			Labels label, String value) {
		final String METHOD_NAME = "buildJSONOutputObjectField";

		String nlsLabel = labels.get(label);
		if (nlsLabel != null) {
			outputObject.put(nlsLabel, value);
		} else {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Label text not found for " + label);
		}

	}

	private String getListAsString(Collection<String> list) {
		// 80 is only the starting capacity; the buffer grows as items are appended.
		StringBuffer result = new StringBuffer(80);
		if (list != null) {
			for (String item : list) {
				result.append(item).append(' ');
			}
		}
		return result.toString();
	}

}
