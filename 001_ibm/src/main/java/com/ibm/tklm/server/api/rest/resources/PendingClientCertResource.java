/*
 * Serves a REST endpoint at v1/pendingClientCertificates that lists, accepts and rejects client
 * certificates still waiting for approval. Each handler first checks authentication and returns
 * the response carried by the failure, then validates input, calls the ConfigService with the user
 * session and wraps the outcome with Util success or error responses. The list path turns each
 * certificate into an ordered JSON object whose keys are localized labels, resolved once at class
 * load into a static map. Accept reads uuid and alias from a JSON body, and reject reads uuid from
 * the URL path. Input errors become 400 responses, and service errors are mostly 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/pendingClientCertificates")
public class PendingClientCertResource extends APIResource {
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	OrderedJSONObject error;

	/**
	 * Each resource instance fetches the config service once when it is constructed, and all three
	 * handlers then use that same instance.
	 */
	private	ConfigService	service = ServiceFactory.getConfigService();

	/**
	 * The list path takes its labels and messages from this static bundle. Accept and reject take
	 * their status keys from the inherited resource field.
	 */
	private	static	PropertyResource	res = new PropertyResource("com.ibm.tklm.messages.");

	private	final static int	MAX_ALIAS_LENGTH = 256;

	/**
	 * Only constants that have an entry in the labels map produce a JSON field. KEY_GROUP_IDS is
	 * given no entry, so passing it to buildJSONOutputObjectField would only write a trace line.
	 */
	private enum	Labels {
		UUID,
		SERIAL_NUMBER,
		KEY_GROUP_IDS,
		CREATION_DATE,
		SUBJECT_NAME,
		EXPIRATION_DATE,
		STATE,
		ISSUERNAME,
		CRYPTOGRAPHIC_ALGORITHM,
		CRYPTOGRAPHIC_LENGTH,
		PENDING_DATE,
		X509_OUTPUT
	};

	//	Internationalized labels
	private	final	static	Map<Labels, String> 	labels = new HashMap<Labels, String>(Labels.values().length);
	static {
		labels.put(Labels.UUID,				res.getFormattedString("CTGKM0662I", (Object[]) null));
		labels.put(Labels.SUBJECT_NAME,		res.getFormattedString("CTGKM0671I", (Object[]) null));
		labels.put(Labels.SERIAL_NUMBER,		res.getFormattedString("CTGKM0680I", (Object[]) null));
		labels.put(Labels.PENDING_DATE,		res.getFormattedString("CTGKM2309I", (Object[]) null));
		labels.put(Labels.ISSUERNAME,		res.getFormattedString("CTGKM0666I", (Object[]) null));
		labels.put(Labels.X509_OUTPUT,		res.getFormattedString("CTGKM2310I", (Object[]) null));
		labels.put(Labels.CREATION_DATE,		res.getFormattedString("CTGKM0676I", (Object[]) null));
		labels.put(Labels.EXPIRATION_DATE,	res.getFormattedString("CTGKM0678I", (Object[]) null));
		labels.put(Labels.STATE,				res.getFormattedString("CTGKM0670I", (Object[]) null));
		labels.put(Labels.CRYPTOGRAPHIC_ALGORITHM, res.getFormattedString("CTGKM1624I", (Object[]) null));
		labels.put(Labels.CRYPTOGRAPHIC_LENGTH, res.getFormattedString("CTGKM1601I", (Object[]) null));
	}

	//	Valid parameter lists
	private static final ArrayList<String> getListValidParamNames = new ArrayList<String>();
	static {
		getListValidParamNames.add("devicetype");
	}
	/**
	 * The accept body may contain only these names. validateRequestParameterNames checks this
	 * before any value is read.
	 */
	private static final ArrayList<String> validParamNames = new ArrayList<String>();
	static {
		validParamNames.add("uuid");
		validParamNames.add("alias");
	}

	public PendingClientCertResource(@Context HttpHeaders httpheaders, @Context ServletContext context,
			@Context HttpServletRequest request) throws KLMException {
		super(httpheaders, context, request);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public	Response	getPendingClientCertList() {
		final	String	METHOD_NAME = "getPendingClientCertList";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject result = new OrderedJSONObject();
		String	devType = null;


		JSONArray	responseArray = new JSONArray();

		// Check user authentication
		try {
			verifyUserAuthentication();
		}
		catch(AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}

		// The device type is always the SSL client default, so the list holds only pending
		// certificates of that type.
		devType = KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();

		debug.trace("server", CLASS_NAME, METHOD_NAME, "PendingClientCertList: , devicetype=" + devType);

		try {
			Collection<KLMClientCertificate>	certs = service.listPendingClientCertificates(userSession, devType);
			OrderedJSONObject 					responseObject;
			// An empty result still counts as success. The caller gets an object with a message
			// formatted with the count 0, not an empty array.
			if (certs.size() == 0) {
				result.put(res.getString("CTGKM6010I"), res.getFormattedString("CTGKM0661I", new Object[] { certs.size() }));
				return Util.successResponse(result, locale);
			}
			for (KLMClientCertificate cert : certs) {
				responseObject = buildResponseObject(cert);
				responseArray.add(responseObject);
			}

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);

		// The array holds one object per certificate, in the order the service collection
		// iterates.
		return Util.successResponse(responseArray, locale);
	}

	private OrderedJSONObject buildResponseObject(KLMClientCertificate cert) {
		OrderedJSONObject	outputObject = new OrderedJSONObject();
		// When there is no serial number, the field holds the literal text Pending rather than the
		// string null.
		String	serialNumStr = cert.getSerialNumber() == null ? "Pending" : cert.getSerialNumber().toString();
		buildJSONOutputObjectField(outputObject, Labels.UUID, cert.getUUID());
		buildJSONOutputObjectField(outputObject, Labels.SUBJECT_NAME, cert.getSubjectName());
		buildJSONOutputObjectField(outputObject, Labels.ISSUERNAME, cert.getIssuerName());
		buildJSONOutputObjectField(outputObject, Labels.SERIAL_NUMBER, serialNumStr);
		buildJSONOutputObjectField(outputObject, Labels.PENDING_DATE, getDateValue(cert.getPendingDate()));

		// The certificate is fetched here but added only at the end, and only when present. Its
		// full toString text goes under X509_OUTPUT, so a certificate with no X509 object simply
		// lacks that key.
		X509Certificate			theCert = cert.getCertificate();

		buildJSONOutputObjectField(outputObject, Labels.STATE, cert.getStateName());
		buildJSONOutputObjectField(outputObject, Labels.CREATION_DATE, getDateValue(cert.getInitialDate()));
		buildJSONOutputObjectField(outputObject, Labels.EXPIRATION_DATE, getDateValue(cert.getDeactivationDate()));
		buildJSONOutputObjectField(outputObject, Labels.CRYPTOGRAPHIC_ALGORITHM, cert.getAlgorithm2());
		buildJSONOutputObjectField(outputObject, Labels.CRYPTOGRAPHIC_LENGTH, cert.getLength2());

		if (theCert != null)
			buildJSONOutputObjectField(outputObject, Labels.X509_OUTPUT, theCert.toString());

		return	outputObject;
	}

	/**
	 * A String attribute is copied as is. Any other non-null value uses toString, so a length of
	 * 2048 becomes "2048". A null attribute is written as the four-character string "null". If the
	 * label has no localized text, the field is left out and only traced.
	 */
	private	void	buildJSONOutputObjectField(OrderedJSONObject	outputObject, Labels label, Object attr) {
		final	String	METHOD_NAME = "buildJSONOutputObjectField";
		debug.exit("server", CLASS_NAME, METHOD_NAME);

		String	nlsLabel = labels.get(label);
		String	value = "null";
		if (attr instanceof String)
			value = (String) attr;
		else {
			if (attr != null)
				value = attr.toString();
		}
		if (nlsLabel != null)
			outputObject.put(nlsLabel, value);
		else {
			debug.trace("server", METHOD_NAME, CLASS_NAME, "Label text not found for " + label);
		}
	}

	/**
	 * Each element is followed by one space, so ["a","b"] gives "a b " with a trailing space. A
	 * null list gives an empty string.
	 */
	private String getListAsString(Collection<String> list) {
		StringBuffer result = new StringBuffer(80);
		if (list != null) {
			for (String str : list) {
				result.append(str).append(' ');
			}
		}
		return result.toString();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public	Response	acceptPendingClientCertificate(OrderedJSONObject certObject) {
		final	String	METHOD_NAME = "acceptPendingClientCertificate";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject status = new OrderedJSONObject();

		// Check user authentication
		try {
			verifyUserAuthentication();
		}
		catch(AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}

		String		UUID;
		String		alias;

		try {
			//	Check for parameters missing or not recognized
			validateRequestParameterNames(certObject, validParamNames);

			// The checks run in this order: parameter names, required non-blank uuid and alias,
			// alias length, then uuid length. The first KLMException ends validation and the
			// caller gets 400.
			UUID = getParameterStringRequiredNonBlank(certObject, "uuid");
			alias = getParameterStringRequiredNonBlank(certObject, "alias");
			checkBlankInput(alias, "alias");
			// The alias is trimmed before it is measured. A 256-character alias passes, and 257
			// characters fail even with padding removed.
			checkAliasLength(alias);

			validateUuid(UUID);
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		try {
			debug.trace("klmcli", CLASS_NAME, METHOD_NAME, "UUID = " + UUID + ", alias = " + alias);
			debug.trace("klmcli", CLASS_NAME, METHOD_NAME, "ready to accept device");
			service.acceptPendingClientCert(userSession, UUID, alias);
			debug.trace("klmcli", CLASS_NAME, METHOD_NAME, "finished accepting client cert");
			// The success body holds a status code of "0" plus a message under localized keys.
			// Reject returns a body of the same shape.
			status.put(resource.getString("CTGKM6008I"), "0");
			status.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			// A message ID containing CTGKM0525E gets a hand-built body holding that code and the
			// exception message, with status 500. An exact CTGKM0928E match is reported as 400.
			// Every other service error is traced, printed and returned as 500.
			if (e.getMessageID().contains("CTGKM0525E")) {
				String msg = e.getMessage();
				OrderedJSONObject error = new OrderedJSONObject();
				error.put(resource.getString("CTGKM6008I"), "CTGKM0525E");
				error.put(resource.getString("CTGKM6009I"), msg);

				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, locale);
			}else if (e.getMessageID().equals("CTGKM0928E")) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
			}

			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		return Util.successResponse(status, locale);
	}

   /**
    * The uuid comes from the final path segment, so a DELETE on
    * v1/pendingClientCertificates/{uuid} rejects that single certificate.
    */
   @DELETE@Path("{uuid}")
   @Produces(MediaType.APPLICATION_JSON)
   public		Response	rejectPendingClientCertificate(@PathParam("uuid") String uuid) {
	   final	String	METHOD_NAME = "rejectPendingClientCertificate";
	   debug.entry("server", CLASS_NAME, METHOD_NAME);

	   OrderedJSONObject	status = new OrderedJSONObject();

	   // Check user authentication
	   try {
		   verifyUserAuthentication();
	   }
	   catch(AuthVerificationException e) {
		   debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
		   debug.exit("server", CLASS_NAME, METHOD_NAME);
		   return e.getResponse();
	   }

	   try {
		   // This is the only input check for reject, and it covers length alone.
		   validateUuid(uuid);
	   } catch (KLMException e) {
		   debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
		   debug.exit("server", CLASS_NAME, METHOD_NAME);
		   return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
	   }

	   try {
		   // A service failure here is always reported as 500, whatever its message ID.
		   service.rejectPendingClientCert(userSession, uuid);
		   status.put(resource.getString("CTGKM6008I"), "0");
		   status.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
	   } catch (KLMException e) {
		   debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
		   debug.exit("server", CLASS_NAME, METHOD_NAME);
		   e.printStackTrace();
		   return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
	   }
	   debug.exit("server", CLASS_NAME, METHOD_NAME);
	   return Util.successResponse(status, locale);
   }

   /**
    * Throws CTGKS0072E with the untrimmed alias as its argument, so the error message shows the
    * value as the client sent it.
    */
   public void	checkAliasLength(String alias) throws KLMException {
		if (alias.trim().length() > MAX_ALIAS_LENGTH)
			throw new KLMException("CTGKS0072E", new Object[] { alias });
	}

	/**
	 * A null uuid passes without error. A non-null uuid must be between 1 and 64 characters long.
	 * An empty string (length 0) or a 65-character value throws CTGKM0746E, which the callers turn
	 * into a 400 response.
	 */
	private void validateUuid(String uuid) throws KLMException {
		final String METHOD_NAME = "validateUuid";
		debug.entry("server", CLASS_NAME, METHOD_NAME, new Object[] {"uuid = " + uuid});

		if (uuid != null) {
			int	length = uuid.length();
			if (length > 64 || length < 1) {
				throw new KLMException("CTGKM0746E", new Object[] { uuid });
			}
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);
	}

   /**
    * A null value passes here, so callers must catch a missing parameter themselves. Only a
    * non-null value that isEmptyOrNull treats as blank throws CTGKM0550E, naming the parameter.
    */
   @Override
	protected void checkBlankInput(String paramValue, String paramName) throws KLMException {
		if (paramValue != null && isEmptyOrNull(paramValue))
			throw new KLMException("CTGKM0550E", new Object[] { paramName });
	}

}
