/*
 * Serves the v1/certificates REST endpoints. Clients can list, create, delete, import, export and
 * update certificates, and the actual work is handed to a certificate operation service. Every
 * public endpoint checks authentication first, then checks parameter names against a whitelist,
 * then reads and validates values; bad input usually yields 400 and service failures usually 500,
 * each as a JSON body built through Util. Listing fills a KLMCertificate template from the uuid,
 * alias, usage and attribute filters, searches, narrows the results in memory with
 * matchesAttributes, and renders each certificate through buildResponseObject, whose output keys
 * come from the static labels map filled in the constructor. Every operation uses the fixed key
 * store name "defaultKeyStore".
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeSyntax;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Binds this resource under v1/certificates; sub-paths export and import and the {alias} path for
 * deletion are declared on the methods below.
 */
@Path("v1/certificates")
public class CertificateResource extends APIResource {
	/**
	 * Resolved at run time and used only as the class tag in debug entry, exit and trace calls.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();
	/**
	 * Holds the body of the last createCertificate request; it is written there and not read
	 * anywhere else in this class.
	 */
	OrderedJSONObject certObject;
	OrderedJSONObject error;

	/**
	 * Set once in the constructor from ServiceFactory; every search, create, delete, import,
	 * export and update call goes through it.
	 */
	private CertificateOperationService service;

	/**
	 * checkAliasLength compares the trimmed alias against this, so a 256-character alias passes
	 * and a 257-character one is rejected.
	 */
	private static final int MAX_ALIAS_LENGTH = 256;

	/**
	 * Static, so one map is shared by every instance; the constructor puts every entry again on
	 * each construction, so the map holds the strings from the most recent one.
	 * buildJSONOutputObjectField reads its JSON keys from here, so a Labels constant that is never
	 * put yields a null key.
	 */
	private static final Map<Labels, String> labels = new HashMap<Labels, String>();

	/**
	 * The only keys allowed inside the "attributes" parameter of the list request, checked by
	 * validatePropertyNames before any value is read.
	 */
	private static final Map<String, Boolean> getListValidAttributes = new HashMap<String, Boolean>();

	/**
	 * Message IDs used by updateCertificates: a bad compromised value, the "updated" reply and the
	 * "nothing updated" reply.
	 */
	private static final String EXCPT_INVALID_COMPROMISE_VALUE = "CTGKM0750E";
	private static final String MSG_UPDATED = "CTGKM0508I";
	private static final String MSG_NO_UPDATE = "CTGKM0509I";

	/**
	 * Message IDs thrown by createOutputFile when the target exists and by both file helpers when
	 * an IOException occurs.
	 */
	private static final String EXCPT_FILE_ALREADY_EXISTS = "CTGKM0640E";
	private static final String EXCPT_FILE_WRITE_ERROR = "CTGKM0641E";

	/**
	 * Parameter-name whitelists, one per operation, each passed to validateRequestParameterNames
	 * before any value is read so that unknown names are rejected with 400.
	 */
	private static final ArrayList<String> getListValidParamNames;
	private static final ArrayList<String> createCertValidParamNames;
	/**
	 * Matches the create list but adds fileName and drops zipcode; because certreq requests branch
	 * off before the create whitelist is checked, only this list applies to them.
	 */
	private static final ArrayList<String> CertGenReqValidParamNames;
	private static final ArrayList<String> ExportValidParamNames;
	private static final ArrayList<String> ImportValidParamNames;
	private static final ArrayList<String> UpdateValidParamNames;

	/**
	 * Keys allowed inside the "attributes" object of an update request.
	 */
	private static final Map<String, Boolean> validUpdateAttributes;

	static {
		// Fills the static whitelists once, when the class loads and before any request is
		// handled.
		getListValidAttributes.put("state", false);
		getListValidAttributes.put("trusted", false);

		getListValidParamNames = new ArrayList<String>();
		getListValidParamNames.add("alias");
		getListValidParamNames.add("uuid");
		getListValidParamNames.add("usage");
		getListValidParamNames.add("attributes");
		getListValidParamNames.add("offset");
		getListValidParamNames.add("count");

		createCertValidParamNames = new ArrayList<String>();
		createCertValidParamNames.add("type");
		createCertValidParamNames.add("alias");
		createCertValidParamNames.add("cn");
		createCertValidParamNames.add("usage");
		createCertValidParamNames.add("validity");
		createCertValidParamNames.add("ou");
		createCertValidParamNames.add("o");
		createCertValidParamNames.add("locality");
		createCertValidParamNames.add("state");
		createCertValidParamNames.add("zipcode");
		createCertValidParamNames.add("country");
		createCertValidParamNames.add("algorithm");

		CertGenReqValidParamNames = new ArrayList<String>();
		CertGenReqValidParamNames.add("type");
		CertGenReqValidParamNames.add("alias");
		CertGenReqValidParamNames.add("cn");
		CertGenReqValidParamNames.add("usage");
		CertGenReqValidParamNames.add("validity");
		CertGenReqValidParamNames.add("ou");
		CertGenReqValidParamNames.add("o");
		CertGenReqValidParamNames.add("locality");
		CertGenReqValidParamNames.add("state");
		CertGenReqValidParamNames.add("country");
		CertGenReqValidParamNames.add("algorithm");
		CertGenReqValidParamNames.add("fileName");

		ExportValidParamNames = new ArrayList<String>();
		ExportValidParamNames.add("uuid");
		ExportValidParamNames.add("fileName");
		ExportValidParamNames.add("format");

		ImportValidParamNames = new ArrayList<String>();
		ImportValidParamNames.add("alias");
		ImportValidParamNames.add("fileName");
		ImportValidParamNames.add("format");
		ImportValidParamNames.add("usage");

		UpdateValidParamNames = new ArrayList<String>();
		UpdateValidParamNames.add("attributes");
		UpdateValidParamNames.add("usage");
		UpdateValidParamNames.add("uuid");

		// Capacity 4 leaves room for the three keys put below.
		validUpdateAttributes = new HashMap<String, Boolean>(4);
		validUpdateAttributes.put("compromised", false);
		validUpdateAttributes.put("information", false);
		validUpdateAttributes.put("trusted", false);
	}

	/**
	 * JAX-RS builds the resource from the request's headers, servlet context and request. The
	 * superclass must run first because getMessage and the later endpoint code depend on what it
	 * sets up.
	 */
	public CertificateResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(httpHeaders, servletContext, servletRequest);

		// Each label is the localized text of a message ID, and that text becomes a JSON key in
		// the list output.
		labels.put(Labels.UUID, getMessage("CTGKM0662I", null));
		labels.put(Labels.ALIASES, getMessage("CTGKM0733I", null));
		labels.put(Labels.DESCRIPTION, getMessage("CTGKM0665I", null));
		labels.put(Labels.ISSUERNAME, getMessage("CTGKM0666I", null));
		labels.put(Labels.KEYSTORE_NAME, getMessage("CTGKM0734I", null));
		labels.put(Labels.KEYSTORE_UUID, getMessage("CTGKM0735I", null));
		labels.put(Labels.OWNER, getMessage("CTGKM0669I", null));
		labels.put(Labels.STATE, getMessage("CTGKM0670I", null));
		labels.put(Labels.SUBJECT_NAME, getMessage("CTGKM0671I", null));
		labels.put(Labels.TARGET_UUID, getMessage("CTGKM0672I", null));
		labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM0673I", null));
		labels.put(Labels.ARCHIVE_TIME, getMessage("CTGKM0674I", null));
		labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM0675I", null));
		labels.put(Labels.CREATION_DATE, getMessage("CTGKM0676I", null));
		labels.put(Labels.DESTROY_DATE, getMessage("CTGKM0677I", null));
		labels.put(Labels.EXPIRATION_DATE, getMessage("CTGKM0678I", null));
		labels.put(Labels.SERIAL_NUMBER, getMessage("CTGKM0680I", null));
		labels.put(Labels.KEY_GROUP_IDS, getMessage("CTGKM0681I", null));
		labels.put(Labels.HASH_VALUE, getMessage("CTGKM0682I", null));
		labels.put(Labels.TRUSTED, getMessage("CTGKM0683I", null));
		labels.put(Labels.HASPRIVATEKEY, getMessage("CTGKM0684I", null));
		labels.put(Labels.USAGE, getMessage("CTGKM0927I", null));
		labels.put(Labels.CERTIFICATE_TYPE, getMessage("CTGKM1629I", null));
		labels.put(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, getMessage("CTGKM1630I", null));
		labels.put(Labels.CRYPTOGRAPHIC_ALGORITHM, getMessage("CTGKM1624I", null));
		labels.put(Labels.CRYPTOGRAPHIC_LENGTH, getMessage("CTGKM1601I", null));
		labels.put(Labels.CRYPTOGRAPHIC_USAGE_MASK, getMessage("CTGKM1625I", null));
		labels.put(Labels.OPERATION_POLICY_NAME, getMessage("CTGKM1602I", null));
		labels.put(Labels.CONTACT_INFORMATION, getMessage("CTGKM1605I", null));
		labels.put(Labels.REVOCATION_REASON, getMessage("CTGKM1606I", null));
		labels.put(Labels.NAME, getMessage("CTGKM1607I", null));
		labels.put(Labels.CRYPTOGRAPHIC_PARAMS, getMessage("CTGKM1608I", null));
		labels.put(Labels.OBJECT_GROUP, getMessage("CTGKM1609I", null));
		labels.put(Labels.LINK, getMessage("CTGKM1610I", null));
		labels.put(Labels.DIGEST, getMessage("CTGKM1611I", null));
		labels.put(Labels.APP_SPECIFIC_INFO, getMessage("CTGKM1612I", null));
		labels.put(Labels.CUSTOM_ATTRIBUTES, getMessage("CTGKM1613I", null));
		labels.put(Labels.TYPE, getMessage("CTGKM1614I", null));
		labels.put(Labels.LAST_CHANGED_DATE, getMessage("CTGKM1617I", null));
		labels.put(Labels.COMPROMISE_OCCURRENCE_DATE, getMessage("CTGKM1619I", null));
		labels.put(Labels.LEASE_TIME, getMessage("CTGKM1621I", null));
		labels.put(Labels.DIGITAL_SIGNATURE_ALGORITHM, getMessage("CTGKM1152I", null));
		labels.put(Labels.CERTIFICATE_LENGTH, getMessage("CTGKM1153I", null));

		// Fetched last, after the labels are in place; a KLMException from here or from getMessage
		// fails construction.
		service = ServiceFactory.getCertOperationService();
	}

	/**
	 * Answers GET v1/certificates. It authenticates, parses and validates the filters, resolves
	 * usage to a device type, picks one search strategy (by uuid, by alias, by attributes, or
	 * everything), and returns either a JSON array of certificates or a single message object when
	 * nothing matched.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCertList() {
		final String METHOD_NAME = "getCertList";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		try {
			// Authentication failure returns the exception's own prepared response and skips all
			// parameter handling.
			verifyUserAuthentication();
		} catch (AuthVerificationException exception) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return exception.getResponse();
		}

		// Get/verify the input parameters
		String alias;
		String uuid;
		String usage;
		String usageSet;
		String keyStoreAlias;
		Properties attributes;
		Integer offsetInt;
		Integer countInt;
		int offset;
		int count;

		try {
			// Unknown parameter names are rejected before any value is read; every KLMException in
			// this block becomes a 400 below.
			validateRequestParameterNames(servletRequest, getListValidParamNames);
			alias = getOrigParameterString(servletRequest, "alias");
			uuid = getParameterString(servletRequest, "uuid");
			usage = getParameterString(servletRequest, "usage");
			// The value returned by validateCertDeviceName, not the raw usage string, is what gets
			// looked up as a device type.
			usageSet = validateCertDeviceName(usage);
			// Listing is always limited to the default key store, and the alias search below puts
			// this name into its template.
			keyStoreAlias = "defaultKeyStore";

			attributes = getParameterProperties(servletRequest, "attributes");
			// Only "state" and "trusted" may appear inside the attributes parameter.
			validatePropertyNames(attributes, getListValidAttributes, "attributes");

			// Both values must be positive and non-zero when given, and
			// validatePaginationParameters then checks the two together.
			offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
			countInt = getParameterIntPositiveNonZero(servletRequest, "count");
			validatePaginationParameters(offsetInt, countInt);

			// When neither offset nor count is sent, the search starts at offset 1 and returns at
			// most 2000 certificates.
			if (offsetInt == null && countInt == null) {
				offset = 1;
				count = 2000;
			} else {
				offset = offsetInt;
				count = countInt;
			}
		} catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		// A value of -1 means no usage filter; it is replaced by the device type's instance id
		// only when usage was given.
		int devTypeInt = -1;
		KLMDeviceType devType = null;
		boolean usageSpecified = !(isEmptyOrNull(usageSet));
		boolean aliasSpecified = !(isEmptyOrNull(alias));

		// usage specified, lookup. If it doesn't exist, it's an error
		if (usageSpecified) {
			try {
				DeviceService clientDev = ServiceFactory.getDeviceService();
				devType = clientDev.lookupDeviceType(userSession, usageSet);
				devTypeInt = devType.getInstanceId();
			} catch (KLMException e) {
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale),
						locale);
			}
		}

		// Parse "attributes" request parameter
		int state, trusted = -1, stateInt = -1;
		boolean trustedSpecified = false;
		boolean stateSpecified = false;
		boolean isPending = false;
		boolean isCompromised = false;
		boolean isDeactivated = false;

		// Values are checked here, before any search, so an invalid trusted or state value gets a
		// 400 and no search runs.
		if (attributes != null && attributes.size() != 0) {
			String stateVal = attributes.getProperty("state");
			String trustedVal = attributes.getProperty("trusted");

			if (!isEmptyOrNull(trustedVal)) {
				trustedSpecified = true;
				if (trustedVal.equalsIgnoreCase("y")) {
					trusted = 1;
				} else if (trustedVal.equalsIgnoreCase("n")) {
					trusted = 0;
				} else {
					// invalid trusted value
					return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
							Util.errorMessage(
									new KLMException("CTGKM0630E", new Object[] { "attributes",
											("trusted=" + trustedVal) }),
									locale),
							locale);
				}

			}

			// Compromised, pending and deactivated become flags because none of them is a single
			// state number: compromised matches two states, pending is a separate certificate
			// field, and deactivated is matched as LIMITED_ACTIVE.
			if (!isEmptyOrNull(stateVal)) {
				stateSpecified = true;
				debug.trace("klmcli", CLASS_NAME, "doCmdExecute", "state specified..." + stateVal);

				if (stateVal.equalsIgnoreCase("compromised")) {
					isCompromised = true;
				} else if (stateVal.equalsIgnoreCase("pending")) {
					isPending = true;
				} else if (stateVal.equalsIgnoreCase("deactivated")) {
					isDeactivated = true;
				} else {
					// Any other state name must be known to KLMCertificate.getState; -1 means
					// unknown and yields 400 with "state=<value>".
					stateInt = KLMCertificate.getState(stateVal);
					if (stateInt == -1) {
						// invalid description of key state value
						return Util.errorResponse(
								HttpServletResponse.SC_BAD_REQUEST, Util
										.errorMessage(
												new KLMException("CTGKM0630E",
														new Object[] { "attributes", ("state=" + stateVal) }),
												locale),
								locale);
					}
				}
			}
		}

		// certs receives the raw search result; resultCerts collects what is finally returned and
		// starts empty, so any branch that finds nothing ends in the "0" message response.
		Collection<KLMCertificate> certs = null;
		Collection<KLMCertificate> resultCerts = new ArrayList<KLMCertificate>();
		// search by uuid, alias, attributes or usage
		try {
			// A uuid outranks an alias. When both are given, the search is by uuid and the alias
			// is then applied only as a case-insensitive filter on the results.
			if (!isEmptyOrNull(uuid)) {
				KLMCertificate cert = new KLMCertificate();
				// uuid specified, if usage specified, ensure it matches,
				// and it matches attributes specified, if specified
				if (usageSpecified) {
					// The uuid and the device type go into the template, so the service enforces
					// the usage match itself.
					cert.setUUID(uuid);
					cert.setDeviceType(devTypeInt);

					// Offset and count go to the service, so the in-memory filtering below happens
					// after paging and a page can hold fewer than count certificates.
					certs = service.searchCertificatesWithPrivateKey(userSession, cert, offset, count);

					// no cert with that uuid and usage exists
					if (certs == null || certs.size() == 0) {
						// Empty collection, return it below
					} else {
						// uuid and usage exist, ensure it matches attributes
						for (KLMCertificate ce : certs) {
							// Skips certificates whose alias differs from the requested one,
							// ignoring case.
							if (aliasSpecified && !ce.getAlias().equalsIgnoreCase(alias)) {
								continue;
							}

							// State and trusted filters are applied here in memory, not through
							// the template.
							if (matchesAttributes(ce, stateSpecified, stateInt, isPending, isCompromised, isDeactivated,
									trustedSpecified, trusted)) {
								// All attributes match
								resultCerts.add(ce);
							}
						}
					}
				} else {
					// usage not specified. uuid specified, verify matches
					// attributes
					// if that's specified
					KLMCertificate certTemplate = new KLMCertificate();

					certTemplate.setUUID(uuid);
					// Same as the usage case except that no device type is set, so certificates of
					// any usage with this uuid come back.
					certs = service.searchCertificatesWithPrivateKey(userSession, certTemplate, offset, count);

					// no cert with that uuid exists
					if (certs == null || certs.size() == 0) {
						// Empty collection, return it below
					} else {
						// if attributes specified, make sure the status matches
						for (KLMCertificate ce : certs) {
							if (aliasSpecified && !ce.getAlias().equalsIgnoreCase(alias)) {
								continue;
							}

							if (matchesAttributes(ce, stateSpecified, stateInt, isPending, isCompromised, isDeactivated,
									trustedSpecified, trusted)) {
								// All attributes match
								resultCerts.add(ce);
							}
						}
					}
				}
			} else if (!isEmptyOrNull(alias)) {
				// alias is specified, uuid is not specified.

				KLMCertificate certTemplate = new KLMCertificate();
				// In the alias-only search the alias and key store narrow the search in the
				// service, and state and trusted are filtered afterwards in memory.
				certTemplate.setAlias(alias);
				certTemplate.setKeyStoreName(keyStoreAlias);
				if (usageSpecified) {
					certTemplate.setDeviceType(devTypeInt);
				}
				// The device type was added to the template only when usage was given, so usage
				// narrows the search here too.
				certs = service.searchCertificatesWithPrivateKey(userSession, certTemplate, offset, count);

				// no cert with that alias exists, or no cert with that alias
				// and usage exists
				if (certs == null || certs.size() == 0) {
					// Empty collection, return it below
				} else {
					// if attributes specified, make sure the status matches
					for (KLMCertificate ce : certs) {
						// No alias check is needed here because the alias was already part of the
						// search template.
						if (matchesAttributes(ce, stateSpecified, stateInt, isPending, isCompromised, isDeactivated,
								trustedSpecified, trusted)) {
							// All attributes match
							resultCerts.add(ce);
						}
					}
				}

			} else {
				// neither alias or uuid specified. If attributes or usage is
				// specified, perform search, otherwise return all
				if (attributes != null && attributes.size() != 0) {
					// With no uuid or alias, the attribute filters go into the template itself
					// instead of being filtered afterwards.
					KLMCertificate attrTemplate = new KLMCertificate();

					if (usageSpecified) {
						attrTemplate.setDeviceType(devTypeInt);
					}

					// trusted is unset unless specified
					attrTemplate.setTrusted(-1);

					// Values are read again here because the earlier parsing only set local flags.
					String stateVal = attributes.getProperty("state");
					String trustedVal = attributes.getProperty("trusted");
					// Both state and trusted blank is rejected. The exception is thrown inside the
					// search try block, so it is answered with 500 rather than 400.
					if ((stateVal == null || stateVal.trim().length() == 0)
							&& (trustedVal == null || trustedVal.trim().length() == 0)) {
						throw new KLMException("CTGKM0630E",
								new Object[] { "attributes", attributes.toString() });
					} else {
						// Invalid trusted values were already rejected earlier, so only "y" or "n"
						// can arrive here.
						if (trustedVal != null && trustedVal.trim().length() != 0) {
							if (trustedVal.equalsIgnoreCase("y")) {
								attrTemplate.setTrusted(1);
							} else if (trustedVal.equalsIgnoreCase("n")) {
								attrTemplate.setTrusted(0);
							}
						}
					}

					// When only trusted was given, one search with the trusted value in the
					// template is enough.
					if (stateVal == null || stateVal.trim().length() == 0) {
						resultCerts = service.searchCertificatesWithPrivateKey(userSession, attrTemplate, offset, count);
					} else {
						// Compromised runs two searches, one for COMPROMISED and one for
						// DESTROYED_COMPROMISED, each with the same offset and count. With count
						// 10 the combined result can hold up to 20 certificates.
						if (stateVal.equalsIgnoreCase("compromised")) {
							// compromised also covers DESTROYED_COMPROMISED
							attrTemplate.setState(KeyState.COMPROMISED);
							resultCerts = service.searchCertificatesWithPrivateKey(userSession, attrTemplate, offset,
									count);
							// now search for destroyed compromised
							attrTemplate.setState(KeyState.DESTROYED_COMPROMISED);
							resultCerts.addAll(service.searchCertificatesWithPrivateKey(userSession, attrTemplate,
									offset, count));
						} else if (stateVal.equalsIgnoreCase("pending")) {
							// Pending is searched through the pending flag on the template, not
							// through a state value.
							attrTemplate.setPending(true);
							resultCerts = service.searchCertificatesWithPrivateKey(userSession, attrTemplate, offset,
									count);
						} else if (stateVal.equalsIgnoreCase("deactivated")) {
							// Deactivated searches for LIMITED_ACTIVE through searchCertificates,
							// the only branch that uses that method instead of
							// searchCertificatesWithPrivateKey.
							attrTemplate.setState(KeyState.LIMITED_ACTIVE);
							resultCerts = service.searchCertificates(userSession, attrTemplate, offset, count);
						} else {
							// Any other name goes through KLMCertificate.getState. A result of
							// UNKNOWN skips the search, so resultCerts stays empty and the caller
							// receives the "0" message.
							state = KLMCertificate.getState(stateVal);
							if (state == -1) {
								// invalid description of key state value
								throw new KLMException("CTGKM0630E",
										new Object[] { "attributes", ("state=" + stateVal) });
							} else {
								if (state != KeyState.UNKNOWN) {
									attrTemplate.setState(state);
									resultCerts = service.searchCertificatesWithPrivateKey(userSession, attrTemplate,
											offset, count);
								}
							}
						}
					}
				} else {
					// alias nor uuid nor attributes specified.
					// Might be usage, if not, no search params, get all certs
					debug.trace("server", CLASS_NAME, METHOD_NAME, "===empty params===");
					// With no filters, the template carries only the usage (when given) and
					// trusted -1, so every certificate in the requested page is returned.
					KLMCertificate c = new KLMCertificate();

					if (usageSpecified) {
						c.setDeviceType(devTypeInt);
					}
					c.setTrusted(-1);

					resultCerts = service.searchCertificatesWithPrivateKey(userSession, c, offset, count);
				}
			}
		} catch (KLMException e) {
			// search failed
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale),
					locale);
		}

		// The array is built only when results exist; an empty result returns early with a single
		// message object instead.
		JSONArray responseArray = new JSONArray();
		// Nothing matched: the reply is a success holding a localized message formatted with "0",
		// not an empty array.
		if (resultCerts.size() == 0) {

			OrderedJSONObject responseObject = new OrderedJSONObject();
			responseObject.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0661I", new Object[] { "0" }));

			return Util.successResponse(responseObject, locale);

		} else {

			// Each certificate is turned into its own ordered JSON object; buildResponseObject may
			// call the device service once per certificate.
			for (KLMCertificate cert : resultCerts) {
				OrderedJSONObject responseObject = buildResponseObject(cert);
				responseArray.add(responseObject);
			}
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);

		// The success response wraps the array with the request locale.
		return Util.successResponse(responseArray, locale);
	}

	/**
	 * Answers POST v1/certificates. After authentication the type is checked first: "certreq" goes
	 * to generateCertificateRequest, and the self-signed spellings go on to full validation and
	 * generateSelfSignedCertificate in the default key store.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createCertificate(final OrderedJSONObject certObject) {
		final String METHOD_NAME = "createCertificate";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		// Stores the request body on the instance; nothing else in this class reads the field
		// back.
		this.certObject = certObject;
		OrderedJSONObject status = new OrderedJSONObject();
		String type = null, alias, cn, usage, ou, o, locality, state2, country;
		int validity = 0;
		// The key store name is fixed and is not taken from the request.
		String algorithm = null, keyStoreName = "defaultKeyStore";

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException exception) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return exception.getResponse();
		}

		try {
			// A missing or blank type is answered with 400 before the whitelist check, so it has
			// to be read first.
			type = getParameterStringRequiredNonBlank(certObject, "type");
			OrderedJSONObject er = validateType(type);
			// Any non-null error object from validateType is returned with 400; null means one of
			// the accepted spellings was given.
			if (er != null && (!er.equals("") || !er.isEmpty() || er != null)) {
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, er, locale);
			}
			// The routing match is case-sensitive while validateType ignores case. "CertReq"
			// therefore passes validateType, stays on the create path, and is later rejected by
			// validateCertCreateParameters as a type that is not self-signed.
			if (type.equals("certreq")) { // call generateCertRequest
				return generateCertificateRequest(certObject);
			}
		} catch (KLMException klme) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
		}

		try {
			// Create-path requests are checked against the create whitelist, so a fileName
			// parameter is rejected here.
			validateRequestParameterNames(certObject, createCertValidParamNames);

			alias = getParameterStringRequiredNonBlank(certObject, "alias");
			cn = getParameterStringRequiredNonBlank(certObject, "cn");
			usage = getParameterStringRequiredNonBlank(certObject, "usage");
			algorithm = getParameterStringRequiredNonBlank(certObject,
					"algorithm");

			// Unless usage is exactly SSLSERVER, the algorithm must be exactly "RSA",
			// case-sensitive. For example, a non-SSLSERVER usage with "ECDSA" or "rsa" gets 400
			// with ", algorithm=<value>" appended to the CTGKM0525E text.
			if (!usage.equals("SSLSERVER") && !algorithm.equals("RSA")) {
				// The generic error's "message" entry is removed and its text, plus the detail, is
				// stored under the localized key CTGKM6009I. Every hand-built error in this class
				// follows the same pattern.
				OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
				String msg = ", algorithm=" + algorithm;
				String errMsg = (String) error.get("message");
				error.remove("message");
				error.put(resource.getString("CTGKM6009I"), errMsg + msg);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}
			// With usage SSLSERVER, RSA and ECDSA are both accepted here, case-insensitively.
			validateAlgorithm(algorithm);
			// Called only for its checks; its return value is discarded, and the raw usage string
			// is what gets passed to the service.
			validateCertDeviceName(usage);
			
			// Validity is required; the null check only guards the unboxing, and the range 1 to
			// 9000 is checked in validateCertCreateParameters.
			Integer validityInt = getParameterIntRequired(certObject, "validity");
			if (validityInt != null) {
				validity = validityInt;
			}
			// The optional name parts stay null when absent. checkIssuerName renders a null part
			// as the text "null" when measuring the DN length.
			ou = getParameterString(certObject, "ou");
			o = getParameterString(certObject, "o");
			locality = getParameterString(certObject, "locality");
			state2 = getParameterString(certObject, "state");
			country = getParameterString(certObject, "country");

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"Parameters: type=" + type + ", " + "alias=" + alias + ", " + "cn=" + cn
							+ ", " + "o=" + o + ", "
							+ "ou=" + ou + ", " + "locality="
							+ locality + ", " + "state=" + state2 + ", " + "country=" + country + ", "
							+ "validity=" + validity + ", " + "keyStoreName=" + keyStoreName + ", "
							+ "usage=" + usage);

			checkBlankInput(alias, "alias");
			checkAliasLength(alias);
			// Country may be null; when present it must be exactly two letters.
			checkCountryCode(country);
	
		// The checks run in order: type, validity, cn present, cn length, cn characters, usage.
		// The first failure is returned.
		OrderedJSONObject err = validateCertCreateParameters(alias, type, validity, usage, cn);
			if (err != null && (!err.equals("") || !err.isEmpty() || err != null)) {
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, err, locale);
			}
			// Runs after the cn length limit has been checked, so a DN can only go over 512
			// characters here when ou or o is long.
			checkIssuerName(cn, ou, o, country);
		} catch (KLMException klme) {
			// Outside this message ID, every validation failure is logged and answered with 400.
			if (klme.getMessageID().equals("CTGKM3023E")) { // Unknown application usage
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(klme, locale), locale);
			}
			debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
			klme.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
		}

		try {
			// The key store is passed as a template that carries only its name.
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName(keyStoreName);
			service.generateSelfSignedCertificate(userSession, usage, alias, cn, ou, o, locality, state2, null, country, validity, keyStore,
					algorithm);
			// The success message is formatted with the alias of the new certificate.
			status.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0503I", new Object[]{alias}));
		} catch (KLMException klme) {
			// CTGKM0525E from the service gets a hand-built body with its own code and message and
			// status 500. CTGKM0928E is treated as bad input (400), and everything else is 500.
			if (klme.getMessageID().contains("CTGKM0525E")) {
				String msg = klme.getMessage();
				OrderedJSONObject error = new OrderedJSONObject();
				error.put(resource.getString("CTGKM6008I"), "CTGKM0525E");
				error.put(resource.getString("CTGKM6009I"), msg);
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, locale);
			} else if (klme.getMessageID().equals("CTGKM0928E")) {
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
						Util.errorMessage(klme, locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
				klme.printStackTrace();
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(klme, locale), locale);
			}
		}


		return Util.successResponse(status, locale);
	}

	/**
	 * Builds the subject string "CN=…, OU=…, O=…, C=…" and rejects it when it is longer than 512
	 * characters. The fixed text adds 16 characters, so a 256-character cn and ou, a null o
	 * (rendered "null", 4 characters) and country "US" give 534, which is rejected.
	 */
	private void checkIssuerName(String cn, String ou, String o, String country) throws KLMException {
		String msg = "", paramName = "";
		String issuerName = "CN=" + cn + ", " + "OU=" + ou + ", " + "O=" + o + ", " + "C=" + country;
		if (issuerName.length() > 512) {
			paramName = "DN(cn,c,o,ou)";

			msg = "Cannot form Distinguished Name(DN) with the specified parameters as it exceeds 512 characters.  " + "Must not exceed 512 characters ";

			throw new KLMException("CTGKM0630E", new Object[] { paramName, msg });
		}
	}

	/**
	 * Accepts "self-signed", "selfsigned", "self signed" or "certreq", ignoring case. It returns
	 * null on success or a 400-ready error object whose message ends with ", type=<value>".
	 */
	private OrderedJSONObject validateType(String type) {
		String msg = "", errMsg = "";

		if (!(type.equalsIgnoreCase("self-signed")) && !(type.equalsIgnoreCase("selfsigned"))
				&& !(type.equalsIgnoreCase("self signed")) && !(type.equalsIgnoreCase("certreq"))) {
			OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
			errMsg = (String) error.get("message");
			msg = ", type=" + type;
			error.remove("message");
			error.put(resource.getString("CTGKM6009I"), errMsg + msg);
			return error;
		} else {
			return null;
		}
	}

	/**
	 * Reached from createCertificate when type is "certreq", after that method has already
	 * authenticated the caller. It validates the request, creates the output file, has the service
	 * generate the request bytes, and writes them as Base64 text.
	 */
	public Response generateCertificateRequest(final OrderedJSONObject certObject) {
		final String METHOD_NAME = "generateCertificateRequest";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject status = new OrderedJSONObject();
		String algorithm, appUsage, usageSet, alias, cn, ou, organization, locality, state2,
				country, keyStoreAlias, fileName;
		int validity;
		File csrFile;

		try {
			// Certreq requests may carry fileName but not zipcode.
			validateRequestParameterNames(certObject, CertGenReqValidParamNames);

			appUsage = getParameterStringRequiredNonBlank(certObject, "usage");
			algorithm = getParameterStringRequiredNonBlank(certObject, "algorithm");

			// Same rule as in createCertificate: unless usage is exactly SSLSERVER, only the exact
			// string "RSA" is accepted.
			if (!appUsage.equals("SSLSERVER") && !algorithm.equals("RSA")) {
				OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
				String msg = ", algorithm=" + algorithm;
				String errMsg = (String) error.get("message");
				error.remove("message");
				error.put(resource.getString("CTGKM6009I"), errMsg + msg);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}
			validateAlgorithm(algorithm);
			// Unlike the create path, the value returned here is what gets validated and passed on
			// to the service.
			usageSet = validateCertDeviceName(appUsage);
			alias = getParameterStringRequiredNonBlank(certObject, "alias");
			cn = getParameterStringRequiredNonBlank(certObject, "cn");
			ou = getParameterString(certObject, "ou");
			organization = getParameterString(certObject, "o");
			locality = getParameterString(certObject, "locality");
			state2 = getParameterString(certObject, "state");
			country = getParameterString(certObject, "country");
			validity = getParameterIntRequired(certObject, "validity");
			keyStoreAlias = "defaultKeyStore";

			// fileName is required and non-blank here, so the timestamped default name in
			// createOutputFile is never used on this path.
			fileName = getParameterStringRequiredNonBlank(certObject, "fileName");

			checkBlankInput(alias, "alias");
			checkAliasLength(alias);
			checkBlankInput(cn, "cn");
			checkCountryCode(country);

			// Checks the validity range, cn presence and length, and usage. Unlike the create path
			// it does not check cn for forbidden characters.
			OrderedJSONObject err = validateCertGenparameters(validity, usageSet, cn);
			if (err != null && (!err.equals("") || !err.isEmpty() || err != null)) {
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, err, locale);
			}

			checkIssuerName(cn, ou, organization, country);

			// Starts as null so that the failure handler below deletes a file only when
			// createOutputFile actually created one.
			csrFile = null;
		} catch (KLMException klme) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
			klme.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
		}

		try {
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName(keyStoreAlias);
			// The file is created before the service call, so an existing file fails fast with
			// CTGKM0640E and no request is generated. If a later step fails, the empty file is
			// deleted.
			csrFile = createOutputFile(fileName, alias);
			final byte[] certRequest = service.generateCertRequest(userSession, usageSet, alias, keyStoreAlias, cn,
					ou, organization, locality, state2, null, country, validity, keyStore,
					algorithm);
			// Writes the request bytes as Base64 between BEGIN and END CERTIFICATE REQUEST lines.
			String csrPathName = writeBase64File(csrFile, certRequest, "CERTIFICATE REQUEST");
			// Status code "0" together with a generic success message; the file path is only
			// traced, not returned.
			status.put(resource.getString("CTGKM6008I"), "0");
			status.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));

			debug.trace("server", CLASS_NAME, METHOD_NAME, "Certficate request file: " + csrPathName);
		} catch (KLMException klme) {
			// Removes the file created above, so a failed request leaves nothing behind.
			if (csrFile != null) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, "An error occurred, deleting created output file " + csrFile.getPath());
				csrFile.delete();
			}
			if (klme.getMessageID().equals("CTGKM0928E")) {
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
						Util.errorMessage(klme, locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
				klme.printStackTrace();
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(klme, locale), locale);
			}
		}

		return Util.successResponse(status, locale);
	}

	/**
	 * Accepts only RSA or ECDSA, ignoring case; any other value throws CTGKM1539E with that value.
	 */
	private void validateAlgorithm(String algorithm) throws KLMException {
		if (!algorithm.equalsIgnoreCase("RSA") && !algorithm.equalsIgnoreCase("ECDSA")) {
			throw new KLMException("CTGKM1539E", new Object[] { algorithm });
		}
	}

	/**
	 * Resolves the output path and creates an empty file there, failing if the file already exists
	 * or cannot be written. A relative name such as "req.csr" is placed under TKLMUtil.TKLM_ROOT;
	 * an absolute path is used as given.
	 */
	private File createOutputFile(String fileName, String alias)
			throws KLMException {
		final String METHOD_NAME = "createOutputFile";
		String outputPath = fileName;

		// With no name given, the default is a twelve-digit yyMMddHHmmss timestamp, a hyphen, the
		// alias and ".csr".
		if (outputPath == null || outputPath.trim().length() == 0) {
			// no path specified, use default path
			DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String timestamp = df.format(new Date());
			outputPath = timestamp + '-' + alias + ".csr";
		}

		File file = new File(outputPath);
		boolean isAbsolute = file.isAbsolute();
		String tklmHome = TKLMUtil.TKLM_ROOT;
		
		if (!isAbsolute) {
			// If a file path is not an absolute path, resolve it
			// relative to the TKLM root.
			file = new File(tklmHome, outputPath);
		}

		outputPath = file.getPath();
		debug.trace("server", CLASS_NAME, METHOD_NAME, "fileName \"" + fileName + "\", TKLM_HOME \""
				+ tklmHome + "\" to output path \"" + outputPath);

		// An existing file is never overwritten; the exception carries the resolved path.
		if (file.exists()) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Output filename \"" + outputPath + "\" already exists");
			throw new KLMException(EXCPT_FILE_ALREADY_EXISTS, new Object[] { outputPath }, null);
		}

		try {
			// Opening and closing a FileWriter creates the empty file, which shows early that the
			// location can be written to.
			FileWriter wtr = new FileWriter(file);
			wtr.close();
		} catch (IOException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Error creating output filename \"" + outputPath + "\"", e);
			throw new KLMException(EXCPT_FILE_WRITE_ERROR, new Object[] { outputPath, e.getLocalizedMessage() }, e);
		}

		return file;
	}

	/**
	 * Writes data in PEM-style form: a BEGIN line, the Base64 text, and an END line, each ending
	 * with the platform line separator. It returns the path that was written.
	 */
	private String writeBase64File(File file, byte[] data, String headerType)
			throws KLMException {
		final String METHOD_NAME = "writeBase64File";

		String outputPath = file.getPath();
		String newline = System.getProperty("line.separator");

		try {
			// A new FileWriter truncates the file, replacing the empty placeholder made by
			// createOutputFile.
			FileWriter wtr = new FileWriter(file);
			BASE64Encoder base64enc = new BASE64Encoder();
			wtr.write("-----BEGIN " + headerType + "-----");
			wtr.write(newline);
			String base64CSR = base64enc.encode(data);
			// Splits the encoder output on runs of CR and LF, so its own line breaks are replaced
			// by the platform separator with no empty lines in between.
			String[] base64Lines = base64CSR.split("[\\r\\n]+");
			for (String base64Line : base64Lines) {
				wtr.write(base64Line);
				wtr.write(newline);
			}
			wtr.write("-----END " + headerType + "-----");
			wtr.write(newline);
			wtr.close();
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Wrote " + base64Lines.length + " lines of data to " + outputPath);
		} catch (IOException e) {
			throw new KLMException(EXCPT_FILE_WRITE_ERROR, new Object[] { outputPath, e.getLocalizedMessage() }, e);
		}

		return outputPath;
	}

	/**
	 * Returns null when validity is between 1 and 9000 inclusive, cn is non-blank and at most 256
	 * characters, and validateCertUsage accepts the usage. Otherwise it returns the first failure
	 * as an error object. For example, validity 0 gives a message ending ", validity=0".
	 */
	private OrderedJSONObject validateCertGenparameters(int validity, String usage, String commonName)
			throws KLMException {
		StringBuffer sb2 = new StringBuffer();
		String errMsg = null, msg = null;
		if ((validity >= 1) && validity <= 9000) {
			if (commonName == null || commonName.trim().length() == 0) {
				OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
				errMsg = (String) error.get("message");
				msg = ", cnNotSpecified";
				error.remove("message");
				error.put(resource.getString("CTGKM6009I"), errMsg + msg);
				return error;
			} else if (commonName.length() > 256) {
				OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
						locale);
				errMsg = (String) error.get("message");
				msg = ", " + resource.getString("CTGKM0941I");
				error.remove("message");
				error.put(resource.getString("CTGKM6009I"), errMsg + msg);
				return error;
			} else if (!validateCertUsage(usage)) {
				OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
						locale);
				errMsg = (String) error.get("message");
				msg = ", appUsage=" + usage;
				error.remove("message");
				error.put(resource.getString("CTGKM6009I"), errMsg + msg);
				return error;
			}
		} else {
			OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"), locale);
			errMsg = (String) error.get("message");
			msg = ", validity=" + validity;
			error.remove("message");
			error.put(resource.getString("CTGKM6009I"), errMsg + msg);
			return error;
		}
		return null;
	}

	/**
	 * Answers DELETE v1/certificates/{alias}. It destroys the certificate with that alias in the
	 * default key store, and any service failure is answered with 500.
	 */
	@DELETE
	@Produces("application/json")
	@Path("{alias}")
	public Response deleteCertificate(@PathParam("alias") final String alias) {
		final String METHOD_NAME = "deleteCertificate";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject status = new OrderedJSONObject();

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException exception) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return exception.getResponse();
		}

		try {
			KLMCertificate cert = new KLMCertificate();
			// The certificate is identified only by alias and key store name.
			cert.setAlias(alias);
			cert.setKeyStoreName("defaultKeyStore");
			service.destroyCertificate(userSession, cert);
			status.put(resource.getString("CTGKM6008I"), "0");
			status.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
		} catch (KLMException klme) {
			// log then return error
			debug.trace("server", CLASS_NAME, METHOD_NAME, klme.getLocalizedMessage());
			klme.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(klme, locale),
					locale);
		}
		return Util.successResponse(status, locale);
	}

	/**
	 * Applies the state and trusted filters that the uuid and alias searches leave to memory. A
	 * null certificate never matches, and a filter that was not given is skipped.
	 */
	private boolean matchesAttributes(KLMCertificate cert, boolean stateSpecified, int stateInt, boolean isPending,
			boolean isCompromised, boolean isDeactivated, boolean trustedSpecified, int trusted) {
		final String METHOD_NAME = "matchesAttributes";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		if (cert == null) {
			return false;
		}

		if (stateSpecified) {
			// pending, compromised and deactivated are checked on their own;
			// any other state must match stateInt

			// pending
			if (isPending) {
				// Pending is stored as an int, and only the value 1 counts as pending.
				if (cert.getPending() != 1) {
					return false;
				}
			} else if (isCompromised) {
				// Compromised accepts both COMPROMISED and DESTROYED_COMPROMISED, the same pair
				// the attribute search runs separately.
				if (cert.getState() != KeyState.COMPROMISED && cert.getState() != KeyState.DESTROYED_COMPROMISED) {
					return false;
				}
			} else if (isDeactivated) {
				if (cert.getState() != KeyState.LIMITED_ACTIVE) {
					return false;
				}
			} else {
				// A certificate in state UNKNOWN passes any named state filter; otherwise its
				// state must equal stateInt.
				if (cert.getState() != KeyState.UNKNOWN && cert.getState() != stateInt) {
					return false;
				}
			}
		}

		if (trustedSpecified) {
			// Compares against the 1 or 0 decoded from "y" or "n".
			if (cert.getTrusted() != trusted) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Turns one certificate into an ordered JSON object. Each field is added under its localized
	 * label in a fixed order, and a missing value is stored as null.
	 */
	private OrderedJSONObject buildResponseObject(final KLMCertificate cert) {
		final String METHOD_NAME = "buildResponseObject";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject outputObject = new OrderedJSONObject();

		String aliasesStr = getListAsString(cert.getAliases());
		String ksNamesStr = getListAsString(cert.getKeyStoreNames());
		int devtypeInt;
		String devTypeStr = null;
		devtypeInt = cert.getDeviceType();

		// look up the usage name; left empty if the lookup fails
		if (devtypeInt != -1) {
			// The usage name comes from the device service. If the lookup fails, the USAGE field
			// stays null and the rest of the object is still built.
			try {
				DeviceService clientDev = ServiceFactory.getDeviceService();
				KLMDeviceType devType = clientDev.lookupDeviceType(userSession, devtypeInt);
				devTypeStr = devType.getName();
			} catch (KLMException e) { 
			}
		}

		// A certificate without a serial number is shown as "Pending".
		String serialNumStr = (cert.getSerialNumber() == null) ? "Pending" : cert.getSerialNumber().toString();

		buildJSONOutputObjectField(outputObject, Labels.UUID, cert.getUUID());
		buildJSONOutputObjectField(outputObject, Labels.ALIASES, aliasesStr);
		buildJSONOutputObjectField(outputObject, Labels.DESCRIPTION, cert.getDescription());
		buildJSONOutputObjectField(outputObject, Labels.KEYSTORE_NAME, ksNamesStr);

		String ksUuidsStr = getListAsString(cert.getKeyStoreUuids());

		buildJSONOutputObjectField(outputObject, Labels.KEYSTORE_UUID, ksUuidsStr);
		buildJSONOutputObjectField(outputObject, Labels.OWNER, cert.getOwner());
		buildJSONOutputObjectField(outputObject, Labels.STATE, cert.getStateName());
		buildJSONOutputObjectField(outputObject, Labels.ISSUERNAME, cert.getIssuerName());
		buildJSONOutputObjectField(outputObject, Labels.SUBJECT_NAME, cert.getSubjectName());
		
		buildJSONOutputObjectField(outputObject, Labels.ACTIVATION_DATE, getDateValue(cert.getActivationDate()));
		buildJSONOutputObjectField(outputObject, Labels.ARCHIVE_TIME, getDateValue(cert.getArchiveDate()));
		buildJSONOutputObjectField(outputObject, Labels.COMPROMISE_DATE, getDateValue(cert.getCompromiseDate()));
		buildJSONOutputObjectField(outputObject, Labels.CREATION_DATE, getDateValue(cert.getInitialDate()));
		buildJSONOutputObjectField(outputObject, Labels.EXPIRATION_DATE, getDateValue(cert.getDeactivationDate()));
		buildJSONOutputObjectField(outputObject, Labels.DESTROY_DATE, getDateValue(cert.getDestroyDate()));
		
		// Trusted is written as its number, for example "1", not as y or n.
		buildJSONOutputObjectField(outputObject, Labels.TRUSTED, String.valueOf(cert.getTrusted()));

		StringBuffer displayHasPrivKey = new StringBuffer();
		List<Integer> hasPrivKey = cert.getHasPrivateKey();
		// Each entry is turned into text by the certificate and followed by a space, so a
		// non-empty result ends with a space.
		if (hasPrivKey != null) {
			for (int i = 0; i < hasPrivKey.size(); i++) {
				displayHasPrivKey.append(cert.getHasPrivateKeyString(hasPrivKey.get(i))).append(" ");
			}
		
			buildJSONOutputObjectField(outputObject, Labels.HASPRIVATEKEY, displayHasPrivKey.toString());
		} else {
			buildJSONOutputObjectField(outputObject, Labels.HASPRIVATEKEY, null);
		}
		buildJSONOutputObjectField(outputObject, Labels.SERIAL_NUMBER, serialNumStr);

		String certGrpIds = getListAsString(cert.getCertGroupIDs());
		// getListAsString returns an empty string for a null or empty list, so the group IDs field
		// is left out entirely in that case.
		if (certGrpIds.length() != 0) {
			buildJSONOutputObjectField(outputObject, Labels.KEY_GROUP_IDS, certGrpIds);
		}

		String hashValue = "";
		// The hash is written as a hex dump and, like the group IDs, is left out when there is no
		// hash.
		if (cert.getHashValue() != null) {
			hashValue = new HexDumpEncoder().encode(cert.getHashValue());
		}
		if (hashValue.length() != 0) {
			buildJSONOutputObjectField(outputObject, Labels.HASH_VALUE, hashValue);
		}
		
		
		// USAGE is added late, after the hash value.
		buildJSONOutputObjectField(outputObject, Labels.USAGE, devTypeStr);
		
		buildJSONOutputObjectField(outputObject, Labels.CERTIFICATE_TYPE, cert.getCertificateType());
		buildJSONOutputObjectField(outputObject, Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, cert.getSubject());
		
		buildJSONOutputObjectField(outputObject, Labels.CRYPTOGRAPHIC_ALGORITHM, cert.getAlgorithm2());
		buildJSONOutputObjectField(outputObject, Labels.CRYPTOGRAPHIC_LENGTH, cert.getLength2());
		buildJSONOutputObjectField(outputObject, Labels.CRYPTOGRAPHIC_USAGE_MASK, cert.getUsageMask());
		buildJSONOutputObjectField(outputObject, Labels.OPERATION_POLICY_NAME, cert.getOperationPolicyName());
		buildJSONOutputObjectField(outputObject, Labels.CONTACT_INFORMATION, cert.getContactInformation());
		buildJSONOutputObjectField(outputObject, Labels.REVOCATION_REASON, cert.getRevokeReason());
		buildJSONOutputObjectField(outputObject, Labels.NAME, cert.getNames());
		buildJSONOutputObjectField(outputObject, Labels.CRYPTOGRAPHIC_PARAMS, cert.getParameters());
		buildJSONOutputObjectField(outputObject, Labels.OBJECT_GROUP, cert.getObjectGroups());
		buildJSONOutputObjectField(outputObject, Labels.LINK, cert.getLink());
		buildJSONOutputObjectField(outputObject, Labels.DIGEST, cert.getDigest());
		buildJSONOutputObjectField(outputObject, Labels.APP_SPECIFIC_INFO, cert.getApplicationSpecificInformation());
		buildJSONOutputObjectField(outputObject, Labels.CUSTOM_ATTRIBUTES, cert.getCustoms());
		buildJSONOutputObjectField(outputObject, Labels.TYPE, cert.getObjectType());
		buildJSONOutputObjectField(outputObject, Labels.LAST_CHANGED_DATE, cert.getLastChanged());
		buildJSONOutputObjectField(outputObject, Labels.COMPROMISE_OCCURRENCE_DATE, cert.getCompromiseOccurrence());
		buildJSONOutputObjectField(outputObject, Labels.LEASE_TIME, cert.getLeaseTime());
		buildJSONOutputObjectField(outputObject, Labels.DIGITAL_SIGNATURE_ALGORITHM, cert.getDigitalSignatureAlgorithm2());
		buildJSONOutputObjectField(outputObject, Labels.CERTIFICATE_LENGTH, cert.getCertificateLength2());

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return outputObject;
	}

	/**
	 * Keys of the labels map; buildResponseObject passes one of them for every field it writes.
	 */
	private enum Labels {
		UUID, ALIASES, KEYSTORE_NAME, KEYSTORE_UUID, TARGET_UUID, SERIAL_NUMBER, DESCRIPTION, KEY_GROUP_IDS, HASH_VALUE, 
		TRUSTED, HASPRIVATEKEY, USAGE, CREATION_DATE, SUBJECT_NAME, EXPIRATION_DATE, OWNER, STATE, COMPROMISE_DATE, 
		DESTROY_DATE, ARCHIVE_TIME, ACTIVATION_DATE, ISSUERNAME, CRYPTOGRAPHIC_ALGORITHM, CRYPTOGRAPHIC_LENGTH, 
		OPERATION_POLICY_NAME, CRYPTOGRAPHIC_USAGE_MASK, USAGE_LIMITS, PROCESS_START_DATE, PROTECT_STOP_DATE, 
		CONTACT_INFORMATION, NAME, CRYPTOGRAPHIC_PARAMS, OBJECT_GROUP, APP_SPECIFIC_INFO, CUSTOM_ATTRIBUTES, 
		LAST_CHANGED_DATE, CERTIFICATE_TYPE, CERTIFICATE_SUBJECT_ALTERNATE_NAME, REVOCATION_REASON, LINK, DIGEST, TYPE, COMPROMISE_OCCURRENCE_DATE, LEASE_TIME, DIGITAL_SIGNATURE_ALGORITHM, CERTIFICATE_LENGTH
	}

	/**
	 * Turns attr into a string and stores it under the localized label. A String is used as is, a
	 * HashMap of Custom values is joined with comma and space only for CUSTOM_ATTRIBUTES, a
	 * Subject's alternative names are joined with commas only for that label, anything else
	 * non-null uses toString, and null stays null.
	 */
	protected void buildJSONOutputObjectField(JSONObject outputObject, Labels label, Object attr) {
		final String METHOD_NAME = "buildJSONOutputObjectField";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		String value = null;

		if (attr instanceof String) {
			value = (String) attr;
		} else if (attr instanceof HashMap && label == Labels.CUSTOM_ATTRIBUTES) {
			StringBuffer sb = new StringBuffer();
			// The map is used raw and its values are treated as Custom; only their toString output
			// is used.
			Iterator<Custom> iter = ((HashMap) attr).values().iterator();
			while (iter.hasNext()) {
				sb.append(iter.next().toString());
				if (iter.hasNext()) {
					sb.append(KMIPAttributeSyntax.COMMA.value() + KMIPAttributeSyntax.SPACE.value());
				}
			}
			value = sb.toString();
		} else if (attr instanceof Subject && label == Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME) {
			Subject.SubjectValue sv = ((Subject) attr).getValue();
			// With no subject value or no name list, value stays null. Names are joined with the
			// comma value and no space, so ["a","b"] becomes "a,b".
			if(sv != null && sv.getSubjectANs() != null) {
				boolean tb = false;
				for (String na : sv.getSubjectANs()) {
					if(tb) {
						value = value + KMIPAttributeSyntax.COMMA.value() + na;
					}else {
						value = na;
						tb = true;
					}
				}
			}
		} else if (attr != null) {
			value = attr.toString();
		}

		// The key comes from the static labels map, so it follows the localized text the
		// constructor stored.
		String nlsLabel = labels.get(label);
		outputObject.put(nlsLabel, value);

		debug.exit("server", CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Joins the strings with each one followed by a space, so ["a","b"] gives "a b ". A null or
	 * empty collection gives "".
	 */
	private String getListAsString(Collection<String> list) {
		final String METHOD_NAME = "getListAsString";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		StringBuffer result = new StringBuffer(80);

		if (list != null) {
			for (String str : list) {
				result.append(str).append(' ');
			}
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return result.toString();
	}

	/**
	 * Checks the alias length
	 * 
	 * @throws KLMException
	 */
	public void checkAliasLength(String alias) throws KLMException {
		// Trimming happens before measuring, so surrounding spaces do not count toward the limit.
		if (alias.trim().length() > MAX_ALIAS_LENGTH) {
			throw new KLMException("CTGKS0072E", new Object[] { alias });
		}
	}

	/**
	 * Used only on the create path. It checks, in order, that the type is a self-signed spelling,
	 * that validity is between 1 and 9000, that cn is non-blank, at most 256 characters and free
	 * of forbidden characters, and that the usage is accepted. It returns the first failure as an
	 * error object, or null.
	 */
	private OrderedJSONObject validateCertCreateParameters(String alias,
			String type, int validity, String usage, String commonName) {
		String msg = null, errMsg = null;

		if ((type.equalsIgnoreCase("self-signed")) || (type.equalsIgnoreCase("selfsigned"))
				|| (type.equalsIgnoreCase("self signed"))) {
			if ((validity >= 1) && validity <= 9000) {

				if (commonName == null || commonName.trim().length() == 0) {
					OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
							locale);
					msg = ", cn Notspecified=" + commonName;
					errMsg = (String) error.get("message");
					error.remove("message");
					error.put(resource.getString("CTGKM6009I"), errMsg + msg);
					return error;
				} else if (commonName.length() > 256) {
					OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
							locale);
					errMsg = (String) error.get("message");
					msg = ", " + resource.getString("CTGKM0941I");
					error.remove("message");
					error.put(resource.getString("CTGKM6009I"), errMsg + msg);
					return error;
				} else if (!isValidCommonName(commonName)) {
					OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
							locale);
					errMsg = (String) error.get("message");
					msg = ", " + resource.getString("CTGKM0943i");
					error.remove("message");
					error.put(resource.getString("CTGKM6009I"), errMsg + msg);
					return error;
				} else if (!validateCertUsage(usage)) {
					OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
							locale);
					errMsg = (String) error.get("message");
					msg = ", usage=" + usage;
					error.remove("message");
					error.put(resource.getString("CTGKM6009I"), errMsg + msg);
					return error;
				}
			} else {
				OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
						locale);
				msg = ", validity=" + validity;
				errMsg = (String) error.get("message");
				error.remove("message");
				error.put(resource.getString("CTGKM6009I"), errMsg + msg);
				return error;
			}
		} else {
			OrderedJSONObject error = Util.errorMessage(new KLMException("CTGKM0525E"),
					locale);
			errMsg = (String) error.get("message");
			msg = ", type=" + type;
			error.remove("message");
			error.put(resource.getString("CTGKM6009I"), errMsg + msg);
			return error;
		}
		return null;
	}

	/**
	 * Rejects a cn that starts with '#' or contains any of , + " \ < > ;. The only caller has
	 * already checked that cn is not blank, so charAt(0) always finds a character.
	 */
	private static boolean isValidCommonName(String commonName) {
		if (commonName == null) {
			return false;
		}
		if (commonName.charAt(0) == '#') {
			return false;
		}

		if (commonName.indexOf(',') >= 0) {
			return false;
		}

		if (commonName.indexOf('+') >= 0) {
			return false;
		}

		if (commonName.indexOf('"') >= 0) {
			return false;
		}

		if (commonName.indexOf('\\') >= 0) {
			return false;
		}

		if (commonName.indexOf('<') >= 0) {
			return false;
		}

		if (commonName.indexOf('>') >= 0) {
			return false;
		}

		if (commonName.indexOf(';') >= 0) {
			return false;
		}

		return true;
	}

	/*
	 * Checks the country code
	 * 
	 * @throws KLMException
	 */
	private void checkCountryCode(String country) throws KLMException {
		// An absent country is accepted. A present one must be exactly two characters, both
		// letters by Character.isLetter, so "US" passes while "USA" and "U1" throw CTGKM0433E.
		if (country != null) {
			if (country.length() != 2) {
				throw new KLMException("CTGKM0433E", new Object[] { country });
			} else if (!Character.isLetter(country.charAt(0)) || !Character.isLetter(country.charAt(1))) {
				throw new KLMException("CTGKM0433E", new Object[] { country });
			}
		}
	}

	/**
	 * Accepts a usage only if its device type exists and its base family is one of the five
	 * listed. The lookup failure CTGKM3023E is treated as acceptable, and any other lookup failure
	 * rejects the usage.
	 */
	private boolean validateCertUsage(String appName) {
		// use DeviceService
		try {
			DeviceService client = ServiceFactory.getDeviceService();
			KLMDeviceType result = client.lookupDeviceType(userSession, appName);
			if (result == null) { // Cert usage may be invalid
				return false;
			}
			// Families are compared by enum ordinal, because getBaseDeviceFamily returns a number.
			if (result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()
					&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
					&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()
					&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()
					&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
				return false;
			}
		} catch (KLMException klme) {
			if (klme.getMessageID().equals("CTGKM3023E")) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Answers PUT v1/certificates/export. It needs uuid and fileName, takes an optional format,
	 * and leaves the writing to the service.
	 */
	@PUT
	@Path("export")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportCertificates(final OrderedJSONObject reqBody) {
		final String METHOD_NAME = "exportCertificate";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject result = new OrderedJSONObject();

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException exception) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return exception.getResponse();
		}

		String certUuid, exportFileName, exportCertFormat;
		// Get/verify the input parameters
		try {
			validateRequestParameterNames(reqBody, ExportValidParamNames);

			certUuid = getParameterStringRequiredNonBlank(reqBody, "uuid");
			exportFileName = getParameterStringRequiredNonBlank(reqBody, "fileName");
			exportCertFormat = getParameterString(reqBody, "format");

			debug.trace("server", CLASS_NAME, METHOD_NAME,
					"CertificateExport: " + "UUID=" + certUuid + ", fileName=" + exportFileName + ", format="
							+ exportCertFormat);
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		try {
			// The format may be null when it was not sent.
			service.exportCertificate(userSession, exportFileName, exportCertFormat, certUuid);
			result.put(resource.getString("CTGKM6008I"), "0");
			result.put(resource.getString("CTGKM6010I"), "Succeeded");
		} catch (KLMException klmex) {
			// CTGKM0521E is treated as bad input (400). A message ID containing CTGKM0545E gets a
			// hand-built 500 body whose text puts the localized CTGKM0545E before the exception's
			// own message. Everything else is 500.
			if (klmex.getMessageID().equals("CTGKM0521E")) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klmex);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klmex, locale), locale);
			} else if (klmex.getMessageID().contains("CTGKM0545E")) {
				String msg = resource.getString("CTGKM0545E") + klmex.getLocalizedMessage();
				OrderedJSONObject error = new OrderedJSONObject();
				error.put(resource.getString("CTGKM6008I"), "CTGKM0545E");
				error.put(resource.getString("CTGKM6009I"), msg);
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klmex);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(klmex, locale), locale);
			}
		}

		return Util.successResponse(result, locale);
	}
	
	/**
	 * Answers POST v1/certificates/import. It reads the named file into the default key store
	 * under the given alias and usage.
	 */
	@POST
	@Path("import")
	@Produces(MediaType.APPLICATION_JSON)
	public Response importCertificates(final OrderedJSONObject reqBody) {
		final String METHOD_NAME = "importCertificate";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject result = new OrderedJSONObject();

		// Authenticate the user
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException exception) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return exception.getResponse();
		}

		// Get/verify the input parameters
		String certFileName, keyStoreName, fileFormat, certAlias, usageSet;
		try {
			validateRequestParameterNames(reqBody, ImportValidParamNames);
			certFileName = getParameterStringRequiredNonBlank(reqBody, "fileName");
			certAlias = getParameterStringRequiredNonBlank(reqBody, "alias");
			keyStoreName = "defaultKeyStore";
			String usage = getParameterStringRequiredNonBlank(reqBody, "usage");
			usageSet = validateCertDeviceName(usage);
			// A missing format defaults to "Base64".
			fileFormat = getParameterStringNonBlank(reqBody, "format");
			if (fileFormat == null) {
				fileFormat = "Base64";
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		try {
			KLMCertificate cert = new KLMCertificate();
			cert.setAlias(certAlias);

			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName(keyStoreName);
			service.importCertificate(userSession, certFileName, fileFormat, cert, keyStore, usageSet);
			result.put(resource.getString("CTGKM6008I"), "0");
			result.put(resource.getString("CTGKM6010I"), "Succeeded");
		} catch (KLMException klmex) {
			// These two message IDs count as client errors (400); every other service failure is
			// 500.
			if (klmex.getMessageID().equals("CTGKM0521E") || klmex.getMessageID().equals("CTGKM0928E")) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klmex);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klmex, locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klmex);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(klmex, locale), locale);
			}

		}

		return Util.successResponse(result, locale);
	}
	
	/**
	 * Answers PUT v1/certificates. It updates the certificate identified by uuid with the
	 * compromise date, description, usage and trusted flag taken from the attributes object, and
	 * can also update usage alone.
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateCertificates(final OrderedJSONObject reqBody) {
		final String METHOD_NAME = "updateCertificate";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject result = new OrderedJSONObject();
		String uuid = null, usageSet = null;
		boolean updated = false, isProps = false;
		KLMCertificate certAttrs = new KLMCertificate();

		// Authenticate the user
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException exception) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return exception.getResponse();
		}

		// Get/verify the input parameters
		try {
			validateRequestParameterNames(reqBody, UpdateValidParamNames);
			uuid = getParameterStringRequiredNonBlank(reqBody, "uuid");
			Properties properties = getParameterProperties(reqBody, "attributes");
			String usage = getParameterString(reqBody, "usage");
			usageSet = validateCertDeviceName(usage);

			validUpdateAttributes.put("trusted", false);
			validatePropertyNames(properties, validUpdateAttributes, "attributes");

			// Everything from here on applies only when an attributes object was sent; a request
			// with only a usage is handled in the second block below.
			if (properties != null) {
				
				String compromised = properties.getProperty("compromised");
				String description = properties.getProperty("information");
				String trusted = properties.getProperty("trusted");
				if (compromised != null) {
					// Marking a certificate compromised and trusted at the same time is rejected.
					// "y" sets the compromise date to the current time, and any other compromised
					// value throws CTGKM0750E.
					if ((compromised.equalsIgnoreCase("y")) && (trusted != null && trusted.equalsIgnoreCase("y"))) {
						throw new KLMException("CTGKM0751E");
					} else if (compromised.equalsIgnoreCase("y")) { 
						certAttrs.setCompromiseDate(new Date());
						updated = true;
						debug.trace("server", CLASS_NAME, METHOD_NAME, "compromised date is set");
					} else {
						throw new KLMException(EXCPT_INVALID_COMPROMISE_VALUE, new Object[] { compromised });
					}
				}

				if (description != null) {
					certAttrs.setDescription(description);
					updated = true;
					debug.trace("server", CLASS_NAME, METHOD_NAME, "description is set to: " + description);
				}

				// When attributes are present, the usage is folded into the same update.
				if (usageSet != null) {
					DeviceService clientDev = ServiceFactory.getDeviceService();
					KLMDeviceType devType = clientDev.lookupDeviceType(userSession, usageSet);
					int devTypeInt = devType.getInstanceId();
					certAttrs.setDeviceType(devTypeInt);
					updated = true;
					debug.trace("server", CLASS_NAME, METHOD_NAME, "usage is set to: " + usage);
				}

				// Only "y" or "n" is accepted; any other value throws CTGKM0752E, which is
				// answered with 400.
				if (trusted != null) {
					if (trusted.equalsIgnoreCase("y")) {
						certAttrs.setTrusted(KLMCertificate.TRUSTED);
					} else if (trusted.equalsIgnoreCase("n")) {
						certAttrs.setTrusted(KLMCertificate.NOT_TRUSTED);
					} else {
						throw new KLMException("CTGKM0752E", new Object[] { trusted });
					}
					updated = true;
					debug.trace("server", CLASS_NAME, METHOD_NAME, "trusted is set to: " + trusted);
				}
				// This is set even when no known key was present, so an empty attributes object
				// still leads to an update call with nothing set.
				isProps = true;
			}

		} catch (KLMException klme) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, klme);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klme, locale), locale);
		}

		try {
			// With attributes present the update is always sent. If nothing was set, the "no
			// update" block below overwrites the success message with code "1".
			if (isProps) {
				service.updateCertificate(userSession, uuid, certAttrs);
				result.put(resource.getString("CTGKM6008I"), "0");
				result.put(resource.getString("CTGKM6010I"), getMessage(MSG_UPDATED, null));
			} else if (usageSet != null) {
				KLMCertificate certAttr = new KLMCertificate();
				DeviceService clientDev = ServiceFactory.getDeviceService();
				KLMDeviceType devType = clientDev.lookupDeviceType(userSession, usageSet);
				int devTypeInt = devType.getInstanceId();
				certAttr.setDeviceType(devTypeInt);
				updated = true;
				service.updateCertificate(userSession, uuid, certAttr);
				result.put(resource.getString("CTGKM6008I"), "0");
				result.put(resource.getString("CTGKM6010I"), getMessage(MSG_UPDATED, null));
			}

			// A request with neither attributes nor usage never calls the service and returns
			// success with code "1" and the "not updated" message.
			if (!updated) {
				result.put(resource.getString("CTGKM6008I"), "1");
				result.put(resource.getString("CTGKM6010I"), getMessage(MSG_NO_UPDATE, null));
				return Util.successResponse(result, locale);
			}

		} catch (KLMException ex) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, ex);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			String message = ex.getMessage();
			// For this message the first 10 characters of the text are taken as the message ID,
			// the length of an ID such as CTGKM0530E, and the full text is returned with status
			// 500.
			if (message.contains("CTGKM0530E")) {
				String messageId = message.substring(0, 10);
				OrderedJSONObject error = new OrderedJSONObject();
				error.put(resource.getString("CTGKM6008I"), messageId);
				error.put(resource.getString("CTGKM6009I"), ex.getMessage());
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, locale);
			} else {
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						Util.errorMessage(ex, locale), locale);
			}
		}

		return Util.successResponse(result, locale);
	}
}
