package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.KLMConstants;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.mbeanclient.TemplateService;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMRuntimeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web component supporting communication between the certificate UI pages
 * and the back end KLM business logic methods
 */
public class CertificateServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = -1086129086623030525L;
	private static final String CLASS_NAME = CertificateServlet.class.getName();

	/**
	 * Shared tracer used for entry, exit and trace records under the "console" component; it is
	 * static, so all requests handled by this servlet write through the same instance.
	 */
	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Values of the actionRequest parameter, compared with equalsIgnoreCase, so "GETCERTIFICATES"
	 * selects the same branch as "getCertificates". The read actions are matched in doGet and the
	 * modifying actions in doPost; a name sent to the other method matches no branch there.
	 */
	private static final String ACTION_GET_CERTIFICATES = "getCertificates";
	private static final String ACTION_GET_DS8K_CERTIFICATES = "getDS8KCertificates";
	private static final String ACTION_GET_EXPIRING_CERTIFICATES = "getExpiringCertificates";
	private static final String ACTION_GET_COUNT_EXPIRING_CERTIFICATES = "getExpiringCertificatesCount";
	private static final String ACTION_GET_PENDING_CERTIFICATES = "getPendingCertificates";
	private static final String ACTION_GET_COUNT_PENDING_CERTIFICATES = "getPendingCertificatesCount";
	private static final String ACTION_GET_COUNT_PENDING_CLIENT_CERTS = "getPendingClientCertCount";
	private static final String ACTION_GET_PENDING_CLIENT_CERTS = "getPendingClientCerts";
	private static final String ACTION_ACCEPT_PENDING_CLIENT_CERT = "acceptPendingClientCert";
	private static final String ACTION_ACCEPT_PENDING_CLIENT_CERT_DVC_TYPE = "acceptPendingClientCertWithDeviceType";
	private static final String ACTION_REJECT_PENDING_CLIENT_CERT = "rejectPendingClientCert";
	private static final String ACTION_GET_X509_CERT = "getX509ClientCertificate";
	private static final String ACTION_GET_COMMUNICATION_CERTIFICATES = "getCommunicationCertificates";
	private static final String ACTION_GET_CLIENT_CERTIFICATES = "getClientCertificates";
	private static final String ACTION_GET_CERT_NOTIFY_DAYS = "getCertNotifyDays";
	private static final String ACTION_GET_DEFAULT_TEMPLATE = "getDefaultTemplate";
	private static final String ACTION_GET_DEVICES_REF_CERT = "getDevicesRefCert";
	private static final String ACTION_GET_CERT_VALIDATE_PROPERTY = "getCertValidateProperty";
	private static final String ACTION_CREATE_CERTIFICATE = "createCertificate";
	private static final String ACTION_CREATE_COMMUNICATION_CERTIFICATE = "createCommunicationCertificate";
	private static final String ACTION_MODIFY_CERTIFICATE = "modifyCertificate";
	private static final String ACTION_MODIFY_CLIENT_CERTIFICATE = "modifyClientCert";
	private static final String ACTION_CERT_EXPIRE_NO_NOTIFY = "markCertificateNoNotify";
	private static final String ACTION_DELETE_CERTIFICATES = "deleteCertificates";
	private static final String ACTION_IMPORT_CERTIFICATE = "importCertificate";
	private static final String ACTION_IMPORT_CLIENT_CERT = "importClientCert";

	// Request Parameters related Constants
	private static final String PARAM_TEMPLATE = "template";

	/**
	 * Key under which every list-building handler places its JSONArray, so the UI reads results as
	 * {"items":[...]}.
	 */
	private static final String ITEMS = "items";

	/**
	 * Suffix removed from template default keys in getDefaultTemplate, so a key such as
	 * "cn_DEFAULT" reaches the UI as "cn".
	 */
	private static final String _DEFAULT = "_DEFAULT";
	/**
	 * Value an HTML checkbox posts when ticked; the code tests form values with contains(CHECKED)
	 * rather than equality, so any value holding "on" counts as ticked.
	 */
	private static final String CHECKED = "on";

	/**
	 * Form field holding the certificate creation choice, compared against SELF_SIGNED and
	 * REQUEST_CERT below.
	 */
	private static final String CERT_RADIO = "cert_radio";

	/**
	 * Keys used both as JSON fields sent to the UI and as keys of the map built by
	 * getDefaultAliases; IN_USE is the matching checkbox for communication certificates.
	 */
	private static final String DEFAULT_ALIAS1 = "default_alias1";
	private static final String DEFAULT_ALIAS2 = "default_alias2";
	private static final String IN_USE = "in_use";

	/**
	 * Codes written to the "defaults" column by getCertificates: "1" when the certificate is the
	 * first default alias, "2" when it is the second, "3" when it is both.
	 */
	private static final String DEFAULT = "1";
	private static final String PARTNER = "2";
	private static final String DEFAULT_AND_PARTNER = "3";

	/**
	 * JSON keys for the certificate alias, the certificate UUID in the communication list, and
	 * whether a private key is present.
	 */
	private static final String KS_ALIAS = "ks_alias";
	private static final String KS_UUID = "ks_uuid";
	private static final String PRIVATE_KEY = "private_key";

	/**
	 * Column and form keys shared between the JSON this servlet writes and the form_data it reads
	 * back, so renaming one side breaks round trips from the UI.
	 */
	private static final String DEFAULTS = "defaults";
	private static final String EXPIRES = "expires";
	private static final String STATUS = "status";
	private static final String UUID = "uuid";
	private static final String VERSION = "version";
	private static final String VALIDITY = "validity";
	private static final String CN = "cn";
	private static final String OU = "ou";
	private static final String ORG = "org";
	private static final String C_ALIAS = "c_alias";
	private static final String S_ALIAS = "s_alias";
	private static final String CO_ALIAS = "co_alias";
	/**
	 * Keys for the formatted subject and issuer names built by formSubjectDistinguishedName and
	 * formatIssuerDistinguishedName.
	 */
	private static final String SUBJECT_DISTINGUISHED_NAME = "subjectDN";
	private static final String ISSUER_DISTINGUISHED_NAME = "issuerDN";
	
	/**
	 * Strings getTrustedStatus writes for the trust column; TRUSTED is also the form checkbox key
	 * read on import and modify.
	 */
	private static final String TRUSTED = "trusted";
        private static final String NOT_TRUSTED = "notTrusted";

	/**
	 * Values of the cert_radio form field: "1" generates a self-signed certificate and "2"
	 * generates a certificate request; any other value generates nothing.
	 */
	private static final String SELF_SIGNED = "1";
	private static final String REQUEST_CERT = "2";

	/**
	 * Keys for the rows array posted by deleteCertificates and for the alias and keystore fields
	 * read by getPendingCertificates and importCertificate.
	 */
	private static final String ROWS_DATA = "rows";
	private static final String CERT_ALIAS = "cert";
	private static final String KEYSTORE = "keystoreName";
	private static final String ALGORITHM = "algorithm";

	// Configuration Properties
	private static final String CERT_VALIDATE_PROPERTY = "cert.valiDATE";
	/**
	 * Configuration property names for the two default aliases; they are read and written per
	 * device type by passing the type name as the last argument to ConfigService.
	 */
	private static final String DEFAULT_ALIAS1_PROPERTY = "drive.default.alias1";
	private static final String DEFAULT_ALIAS2_PROPERTY = "drive.default.alias2";
	private static final String CERT_NOTIFY_EXPIRE_IN_DAYS = "certNotifyExpireInDays";
	
	/**
	 * Configuration property names for the in-use communication certificate aliases and the
	 * keystore; the first two also serve as keys of the map from getInUseCommunicationAliases.
	 */
	private static final String SSL_CERTALIAS = "config.keystore.ssl.certalias";
	private static final String SPIKE_CERTALIAS = "config.keystore.IKEV2SERVER.certalias";
	private static final String KEYSTORE_NAME = "config.keystore.name";	

	// Subject name component keys
	private static final String CN_PARAM = "cn"; //$NON-NLS-1$
	/**
	 * Subject name component keys used to read KLMCertificate.getSubjectNameComponents(); CN_PARAM
	 * and OU_PARAM are also read as form field names, while organisation, locality, state and
	 * country are read from the form under ORG, C_ALIAS, S_ALIAS and CO_ALIAS.
	 */
	private static final String OU_PARAM = "ou"; //$NON-NLS-1$
	private static final String ORG_PARAM = "o"; //$NON-NLS-1$
	private static final String LOCALITY_PARAM = "l"; //$NON-NLS-1$
	private static final String STATE_PARAM = "st"; //$NON-NLS-1$
	private static final String COUNTRY_PARAM = "c"; //$NON-NLS-1$
	
	/**
	 * Milliseconds in a day, 24*60*60*1000 = 86,400,000, held as float so getStatus gets
	 * fractional days; a certificate expiring in 36 hours gives 1.5.
	 */
	private static final float DAY = (float) (24 * 60 * 60 * 1000);

	// certificate status values returned to the UI
	private static final String NORMAL_STATUS = "1";
	/**
	 * Status codes getStatus returns; the UI receives them either as a separate "status" field or
	 * after a "$" in the "expires" field.
	 */
	private static final String WARNING_STATUS = "2";
	private static final String EXPIRED_STATUS = "3";
	private static final String INACTIVE_STATUS = "4";
	private static final String PENDING_STATUS = "5";
	private static final String COMPROMISED_STATUS = "6";

	/**
	 * Warning window in days used when the certNotifyExpireInDays configuration entry is missing,
	 * blank or not a number.
	 */
	private static final int NOTIFICATION_DAYS_DEFAULT = 30;
	/**
	 * Display names the UI uses for the communication device types; SSLUNKNOWN and SSLCONFLICTED
	 * are what getCommunicationDeviceType emits for certificates in the UNKNOWN or CONFLICTED
	 * type, and modifyCertificate treats them like SSL.
	 */
	private static final String SSL = "SSL/KMIP";
	private static final String SPIKE = "IKEv2-SCSI";
	private static final String SSLCLIENT = "SSL/KMIPClient";
	private static final String SPIKECLIENT = "IKEv2-SCSIClient";
	private static final String SSLUNKNOWN = "SSLUNKNOWN";
	private static final String SSLCONFLICTED = "SSLCONFLICTED";

	// form data key
	private static final String ORIGINAL_DEVICE_TYPE = "originalDeviceType";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		String actionRequest = "";
		String templateName = "";
		Locale locale = request.getLocale();
		// no-store plus an Expires date of 0 keep browsers and proxies from caching certificate
		// data between page loads.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
		final ServletOutputStream out = response.getOutputStream();
		// The raw query string is used because getDevicesRefCert arguments are parsed by position
		// below; this path is taken whenever the query text contains the action name anywhere.
		final String requestURL = request.getQueryString();
		String[] parameters = new String[requestURL.length()];
		if(requestURL.contains(ACTION_GET_DEVICES_REF_CERT)) {
			// Positional parsing assumes the order actionRequest, deviceType, alias: for
			// "actionRequest=getDevicesRefCert&deviceType=X&alias=Y", parameters[0] yields
			// "getDevicesRefCert" by taking the text after its first "=".
			parameters = requestURL.split("&");
			if (parameters.length > 0) {
				actionRequest = parameters[0].substring(parameters[0].indexOf("=") + 1);
			}
		} else {
			// For every other action the container decodes parameters by name, so their order does
			// not matter; templateName is only used by the default template branch.
			actionRequest = request.getParameter("actionRequest");
			templateName = request.getParameter(PARAM_TEMPLATE);
		}

		// The return result is wrapped in a comment block
		if(ACTION_GET_DEFAULT_TEMPLATE.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getDefaultTemplate(request, templateName) + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0205E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0205E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0205E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0205E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}
		} else if(ACTION_GET_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				// getCertificates reads the deviceType parameter itself; a type the DeviceService
				// cannot resolve ends in the error branches with the message id given here.
				out.print("/*" + getCertificates(request) + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}
		} else if(ACTION_GET_DS8K_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				// Same flow and error id as the plain certificate list; the handler differs only
				// in leaving out the defaults column.
				out.print("/*" + getDS8KCertificates(request) + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}
		} else if(ACTION_GET_EXPIRING_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				// The expiring list and its count both depend on queryExpiredCertificates, so they
				// always apply the same filter and notification window.
				out.print("/*" + getExpiringCertificates() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}
		} else if(ACTION_GET_COUNT_EXPIRING_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getExpiringCertificatesCount() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}	
		} else if(ACTION_GET_PENDING_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getPendingCertificates() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
		} else if(ACTION_GET_COUNT_PENDING_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getPendingCertificatesCount() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}				
		} else if(ACTION_GET_PENDING_CLIENT_CERTS.equalsIgnoreCase(actionRequest)) {
			try {
				// Pending client certificates come from ConfigService, unlike the pending keystore
				// certificates above, which come from KeyCertManagement.
				out.print("/*" + getPendingClientCerts() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
		} else if(ACTION_GET_COUNT_PENDING_CLIENT_CERTS.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getPendingClientCertCount() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}			
		} else if(ACTION_GET_X509_CERT.equalsIgnoreCase(actionRequest)) {
			try {
				// The uuid parameter selects the certificate; a lookup failure is reported under
				// its own message id rather than the list error id.
				out.print("/*" + getX509ClientCertificate(request) + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0259E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0259E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0259E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0259E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
		} else if(ACTION_GET_COMMUNICATION_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getCommunicationCertificates() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}						
		} else if(ACTION_GET_CLIENT_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getClientCertificates() + "*/");
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0206E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0206E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}						
		} else if(ACTION_GET_CERT_NOTIFY_DAYS.equalsIgnoreCase(actionRequest)) {
			// No try block is needed because getCertNotifyDays swallows configuration errors and
			// falls back to the 30-day default.
			out.print("/*" + getCertNotifyDays() + "*/");
		} else if(ACTION_GET_DEVICES_REF_CERT.equalsIgnoreCase(actionRequest)) {
			try {
				// parameters[1] and parameters[2] hold deviceType and alias; their values are
				// URL-decoded as UTF-8 because the raw query string still carries percent escapes,
				// so "a%20b" becomes "a b".
				String deviceType = URLDecoder.decode(parameters[1].substring(parameters[1].indexOf("=") + 1), "UTF-8");
				String alias = URLDecoder.decode(parameters[2].substring(parameters[2].indexOf("=") + 1), "UTF-8");
				out.print("/*" + getDevicesRefCert(deviceType, alias) + "*/");
			}
			catch (KLMException e) {
				// This branch reports errors through ServletUtil.handleException instead of
				// writeException; an exception of any other kind is first wrapped in a
				// KLMException so the same handler can format it.
				ServletUtil.handleException(CLASS_NAME, "doGet", e, request, response);
				return;
			}
			catch (Exception e) {
				// if an unexpected exception is unknown, convert it to a KLMException
				KLMException ex = new KLMException("CTGKM1208E", e);
				ServletUtil.handleException(CLASS_NAME, "doGet", ex, request, response);
				return;
			}
		} else if(ACTION_GET_CERT_VALIDATE_PROPERTY.equalsIgnoreCase(actionRequest)) {
                        // certValidateProperty never throws, so this branch needs no error
                        // handling and always answers with code 0 and a true or false flag.
                        JSONObject data = new JSONObject();
                        data.put("certValidate", certValidateProperty());
                        JSONResult result = new JSONResult(0, data.toString(), "", "");
                        out.print("/*" + result.toString() + "*/");
		} 

		// Reached after successful GET branches and after an unmatched action; the error branches
		// returned earlier.
		out.flush();
		out.close();
	}

	/**
	 * Handles modifying actions. Actions that return JSON print it wrapped and return early; void
	 * actions fall through to the shared success result at the end, as does any actionRequest that
	 * matches no branch.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Locale locale = request.getLocale();
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
		ServletOutputStream out = response.getOutputStream();
		// Only the named parameter is read here; each handler reads its own form_data, deviceType
		// or uuid parameters.
		String actionRequest = request.getParameter("actionRequest");

		if(ACTION_CREATE_CERTIFICATE.equalsIgnoreCase(actionRequest)) {
			// adding try-catch to catch JMRuntime exception
			try {
				// A false return means createCertificate already wrote an error response through
				// ServletUtil while setting a default alias, so nothing more may be written; the
				// certificate itself may already exist at that point.
				if(!createCertificate(request, response)) // successful returns true
				{
					return;
				}
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0207E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0207E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0207E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0207E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}

		} else if(ACTION_CREATE_COMMUNICATION_CERTIFICATE.equalsIgnoreCase(actionRequest)) {
			try {
				// createCommunicationCertificate returns nothing, so on success control falls
				// through to the unwrapped success result below.
				createCommunicationCertificate(request);
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doGet", e);
				String messageId = "CTGKM0207E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0207E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0207E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0207E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}

		} else if(ACTION_MODIFY_CERTIFICATE.equalsIgnoreCase(actionRequest)) {
			try {
				modifyCertificate(request);
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0208E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0208E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0208E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0208E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}
		} else if(ACTION_MODIFY_CLIENT_CERTIFICATE.equalsIgnoreCase(actionRequest)) {
			try {
				// Handlers with a JSON result print it wrapped, flush, close and return so the
				// generic success body is not written after it.
				out.print("/*" + modifyClientCertificate(request).toString() + "*/");
				out.flush();
				out.close();
				return;
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0208E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0208E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0208E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0208E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
		} else if(ACTION_DELETE_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
			try {
				deleteCertificates(request);
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0209E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0209E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0209E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0209E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}
		} else if(ACTION_CERT_EXPIRE_NO_NOTIFY.equalsIgnoreCase(actionRequest)) {
			try {
				// Only a general catch is present, so a KLMException here is reported with its
				// plain message rather than the locale-specific one.
				certExpireNoNotify(request);
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0208E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0208E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
                } else if(ACTION_IMPORT_CERTIFICATE.equalsIgnoreCase(actionRequest)) {
                        // Both import actions share one message id for their failures, whatever
                        // the underlying cause.
                        String errorId = "CTGKM0106E";
			try {
				out.print("/*" + importCertificate(request).toString() + "*/");
				out.flush();
				out.close();
				return;
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = errorId;
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString(errorId);
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = errorId;
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString(errorId);
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
                }
                else if(ACTION_IMPORT_CLIENT_CERT.equalsIgnoreCase(actionRequest)) {
                        String errorId = "CTGKM0106E";
			try {
				out.print("/*" + importClientCertificate(request).toString() + "*/");
				out.flush();
				out.close();
				return;
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = errorId;
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString(errorId);
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = errorId;
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString(errorId);
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
                } else if(ACTION_ACCEPT_PENDING_CLIENT_CERT.equalsIgnoreCase(actionRequest)) {
			try {
				// Accept, accept-with-type and reject all act on the uuid request parameter;
				// accept also reads the new alias from form_data.
				out.print("/*" + acceptPendingClientCert(request).toString() + "*/");
				out.flush();
				out.close();
				return;
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0257E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0257E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0257E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0257E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
                } else if(ACTION_ACCEPT_PENDING_CLIENT_CERT_DVC_TYPE.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + acceptPendingClientCertWithDeviceType(request).toString() + "*/");
				out.flush();
				out.close();
				return;
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0257E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0257E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0257E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0257E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
                } else if(ACTION_REJECT_PENDING_CLIENT_CERT.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + rejectPendingClientCert(request).toString() + "*/");
				out.flush();
				out.close();
				return;
			} catch(KLMException e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0258E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0258E");
				writeException(messageId, messageType, message, e.getMessage(locale), request, response);
				return;
			} catch(Exception e) {
				debug.trace("console", CLASS_NAME, "doPost", e);
				String messageId = "CTGKM0258E";
				String messageType = "error";
				PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
				String message = pr.getString("CTGKM0258E");
				writeException(messageId, messageType, message, e.getMessage(), request, response);
				return;
			}		
                }

		JSONResult result = new JSONResult(0, "", "", "");
		out.print(result.toString());
		out.flush();
		out.close();
	}

	/**
	 * Method to get list of certificates
	 */
	private String getCertificates(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{	
		// The deviceType parameter is the device type name; it selects which certificates are
		// searched and which default alias properties are consulted.
		String deviceType = request.getParameter("deviceType");
	
		JSONArray certificates = new JSONArray();
		KLMCertificate searchParams = new KLMCertificate();
		// The name is resolved to a KLMDeviceType because the search template filters by numeric
		// instance id rather than by name.
		KLMDeviceType klmDeviceType = DeviceService.getInstance().lookupDeviceType(deviceType);
		searchParams.setDeviceType(klmDeviceType.getInstanceId());

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		// get collection of certificates or return error  
		Collection klmCertList = keyCertManagement.searchCertificatesWithPrivateKey(searchParams);

		// The notification window, the current time and the default aliases are read once before
		// the loop so every row is judged against the same values.
		int notificationDays = getNotificationDays();
		Date currentDate = Calendar.getInstance().getTime();
		Map defaultAliases = getDefaultAliases(deviceType);

		Iterator klmCertIte = klmCertList.iterator();
		while (klmCertIte.hasNext())
		{
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
			String certAlias = klmCertificate.getAlias();
			// Only the first element of the hasPrivateKey collection is read; an empty collection
			// would make next() throw NoSuchElementException.
			Iterator hasPrivateKeyIte = klmCertificate.getHasPrivateKey().iterator();
			Integer hasPrivateKey = (Integer) hasPrivateKeyIte.next();
			String defaultAlias1 = "";
			String defaultAlias2 = "";
			String defaultType = "";
			// Alias matching is case-insensitive because default aliases are stored lowercased;
			// for example, alias "MyCert" matched by both properties gives defaultType "3" and
			// both default checkboxes set to "on".
			if(certAlias.equalsIgnoreCase((String) defaultAliases.get(DEFAULT_ALIAS1)))
			{
				defaultAlias1 = CHECKED;
				defaultType = DEFAULT;
			}
			if(certAlias.equalsIgnoreCase((String) defaultAliases.get(DEFAULT_ALIAS2)))
			{
				defaultAlias2 = CHECKED;
				if(defaultType.length() > 0)
				{
					defaultType = DEFAULT_AND_PARTNER;
				} else {
					defaultType = PARTNER;
				}
			}
			OrderedJSONObject certificate = new OrderedJSONObject();
			certificate.put(KS_ALIAS, certAlias);
			certificate.put(DEFAULTS, defaultType);

			String status = getStatus(notificationDays, currentDate, klmCertificate);

			// The expiry date and status travel in one field as "date$status", for example "Mon
			// Jan 01 00:00:00 GMT 2024$2"; the UI has to split on "$".
			certificate.put(EXPIRES, klmCertificate.getDeactivationDate().toString() + "$"+ status);
			certificate.put(PRIVATE_KEY, hasPrivateKey == KLMCertificate.HAS_PRIVATE_KEY ? Boolean.TRUE : Boolean.FALSE);
			certificate.put(VALIDITY, Integer.toString(klmCertificate.getValidityDays()));

			// Missing subject components come back as null from the map and are put into the JSON
			// as they are.
			Map optionalParams = klmCertificate.getSubjectNameComponents();

			certificate.put(CN, (String) optionalParams.get(CN_PARAM));
			certificate.put(OU, (String) optionalParams.get(OU_PARAM));
			certificate.put(ORG, (String) optionalParams.get(ORG_PARAM));
			certificate.put(C_ALIAS, (String) optionalParams.get(LOCALITY_PARAM));
			certificate.put(S_ALIAS, (String) optionalParams.get(STATE_PARAM));
			certificate.put(CO_ALIAS, (String) optionalParams.get(COUNTRY_PARAM));
			certificate.put(DEFAULT_ALIAS1, defaultAlias1);
			certificate.put(DEFAULT_ALIAS2, defaultAlias2);
			certificate.put(ALGORITHM, klmCertificate.getDigitalSignatureAlgorithm());
			// The row shows the certificate's own device type name, but when that type is UNKNOWN
			// or CONFLICTED the requested type is used instead to report deviceTypeVersion, which
			// the UI sends back for concurrent update checks.
			KLMDeviceType devType = DeviceService.getInstance().lookupDeviceType(klmCertificate.getDeviceType());
			certificate.put("deviceType", devType.getName());
			if (devType.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
					|| devType.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
				devType = DeviceService.getInstance().lookupDeviceType(deviceType);
			}
			certificate.put("deviceTypeVersion", devType.getVersion());
			certificate.put("version", klmCertificate.getVersion());
			certificate.put("uuid", klmCertificate.getUUID());
			certificates.add(certificate);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);
		return result.toString();
	}

	/**
	 * Method to get list of DS8K certificates
	 */
	private String getDS8KCertificates(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{	
		// Follows the same search and row format as getCertificates but leaves out the "defaults"
		// column, reporting the default aliases only through the two checkbox fields.
		String deviceType = request.getParameter("deviceType");
	
		JSONArray certificates = new JSONArray();
		KLMCertificate searchParams = new KLMCertificate();
		KLMDeviceType klmDeviceType = DeviceService.getInstance().lookupDeviceType(deviceType);
		searchParams.setDeviceType(klmDeviceType.getInstanceId());

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		// get collection of certificates or return error  
		Collection klmCertList = keyCertManagement.searchCertificatesWithPrivateKey(searchParams);

		int notificationDays = getNotificationDays();
		Date currentDate = Calendar.getInstance().getTime();
		Map defaultAliases = getDefaultAliases(deviceType);

		Iterator klmCertIte = klmCertList.iterator();
		while (klmCertIte.hasNext())
		{
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
			String certAlias = klmCertificate.getAlias();
			Iterator hasPrivateKeyIte = klmCertificate.getHasPrivateKey().iterator();
			Integer hasPrivateKey = (Integer) hasPrivateKeyIte.next();
			String defaultAlias1 = "";
			String defaultAlias2 = "";
			if(certAlias.equalsIgnoreCase((String) defaultAliases.get(DEFAULT_ALIAS1)))
			{
				defaultAlias1 = CHECKED;
			}
			if(certAlias.equalsIgnoreCase((String) defaultAliases.get(DEFAULT_ALIAS2)))
			{
				defaultAlias2 = CHECKED;
			}
			OrderedJSONObject certificate = new OrderedJSONObject();
			certificate.put(KS_ALIAS, certAlias);

			String status = getStatus(notificationDays, currentDate, klmCertificate);

			certificate.put(EXPIRES, klmCertificate.getDeactivationDate().toString() + "$"+ status);
			certificate.put(PRIVATE_KEY, hasPrivateKey == KLMCertificate.HAS_PRIVATE_KEY ? Boolean.TRUE : Boolean.FALSE);
			certificate.put(VALIDITY, Integer.toString(klmCertificate.getValidityDays()));

			Map optionalParams = klmCertificate.getSubjectNameComponents();

			certificate.put(CN, (String) optionalParams.get(CN_PARAM));
			certificate.put(OU, (String) optionalParams.get(OU_PARAM));
			certificate.put(ORG, (String) optionalParams.get(ORG_PARAM));
			certificate.put(C_ALIAS, (String) optionalParams.get(LOCALITY_PARAM));
			certificate.put(S_ALIAS, (String) optionalParams.get(STATE_PARAM));
			certificate.put(CO_ALIAS, (String) optionalParams.get(COUNTRY_PARAM));
			certificate.put(DEFAULT_ALIAS1, defaultAlias1);
			certificate.put(DEFAULT_ALIAS2, defaultAlias2);
			certificate.put(ALGORITHM, klmCertificate.getDigitalSignatureAlgorithm());
			KLMDeviceType devType = DeviceService.getInstance().lookupDeviceType(klmCertificate.getDeviceType());
			certificate.put("deviceType", devType.getName());
			if (devType.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
					|| devType.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
				devType = DeviceService.getInstance().lookupDeviceType(deviceType);
			}
			certificate.put("deviceTypeVersion", devType.getVersion());
			certificate.put("version", klmCertificate.getVersion());
			certificate.put("uuid", klmCertificate.getUUID());
			certificates.add(certificate);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);
		return result.toString();
	}

	/**
	 * Method to query for list of those certificates that are expiring in x number of days.  The
	 * number of days is configured, or defaulted to 30.  Return as JSON string.
	 */
	private String getExpiringCertificates() throws JMRuntimeException, KLMException, IOException
	{
		// Builds a row per certificate from queryExpiredCertificates with its device type name,
		// base family id, expiry, UUID and status; unlike the main list, status is a separate
		// field and "expires" has no "$" suffix.
		debug.entry("console", CLASS_NAME, "getExpiringCertificates()");
		int notificationDays = getNotificationDays();
		Date currentDate = java.util.Calendar.getInstance().getTime();
		DeviceService deviceService = DeviceService.getInstance();
		JSONArray certificates = new JSONArray();

		List expiredCertList = queryExpiredCertificates();
		Iterator klmCertIte = expiredCertList.iterator();
		while (klmCertIte.hasNext())
		{
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
			String certAlias = klmCertificate.getAlias();
			OrderedJSONObject certificate = new OrderedJSONObject();
			certificate.put(KS_ALIAS, certAlias);
			KLMDeviceType devGroup = deviceService.lookupDeviceType(klmCertificate.getDeviceType());
			String deviceType = devGroup.getName();
			certificate.put("deviceType", deviceType);
			// getDeactivationDate().toString() uses java.util.Date formatting in the server's
			// default time zone.
			certificate.put(EXPIRES, klmCertificate.getDeactivationDate().toString());
			certificate.put(STATUS, getStatus(notificationDays, currentDate, klmCertificate));
			certificate.put("deviceFamilyId", devGroup.getBaseDeviceFamily());
			certificate.put(UUID, klmCertificate.getUUID());
			certificates.add(certificate);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);

		debug.trace("console", CLASS_NAME, "getExpiringCertificates", result.toString());
		debug.exit("console", CLASS_NAME, "getExpiringCertificates");
		return result.toString();
	}
	
	/**
	 * Method to query count of certificates that are expiring in x number of days.  Value x is
	 * read from the configuration but has a default of 30.
	 */
	private String getExpiringCertificatesCount() throws JMRuntimeException, KLMException, IOException
	{
		// Returns only a flag and a count inside a JSONResult, so a dashboard can poll it without
		// receiving the full list.
		debug.entry("console", CLASS_NAME, "getExpiringCertificatesCount()");
		JSONObject data = new JSONObject();
		// Set default values
		boolean haveExpiringCerts = false;
		int countExpiringCerts = 0;

		List expiredCertList = queryExpiredCertificates();
		// A null list and an empty list both give haveExpiringCerts false and a count of 0.
		if (expiredCertList != null && expiredCertList.size() > 0) {
			haveExpiringCerts = true;
			countExpiringCerts = expiredCertList.size();
		}

		data.put("haveExpiringCerts", Boolean.valueOf(haveExpiringCerts));
		data.put("countExpiringCerts", Integer.valueOf(countExpiringCerts));
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getExpiringCertificatesCount", result.toString());
		debug.exit("console", CLASS_NAME, "getExpiringCertificatesCount");
		return result.toString();
	}
	
	/**
	 * Returns list of certificates that are expiring in x number of days. Value x 
	 * is read from the configuration but has a default of 30.
	 */
	private List queryExpiredCertificates() throws KLMException
	{
		// Uses the same notification window as the list builders, so the count matches the rows
		// that would show the warning status.
		debug.entry("console", CLASS_NAME, "queryExpiredCertificates()");
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		boolean expirationSet = certValidateProperty();
		int notificationDays = getNotificationDays();
		List klmExpiredCertList = null;
		// When cert.valiDATE is "true" the query covers all device types; otherwise it is
		// restricted to the four SSL and SPIKE server and client types named below.
		if (expirationSet) {
                        klmExpiredCertList = keyCertManagement.getToBeExpiredCertificates(notificationDays, null, KLMCertificate.ToNotify);
		} else {
			// expiration not set, query by device types
			String[] deviceTypes = {KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName(),
					KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()};
				// An authorization failure in the device-type query yields an empty list, so a
				// user without rights on these types sees zero expiring certificates instead of an
				// error; the unfiltered query above has no such fallback.
				try {
					klmExpiredCertList = keyCertManagement.getToBeExpiredCertificates(notificationDays, null, KLMCertificate.ToNotify, deviceTypes);
		      } catch(KLMAuthorizationException ae) {
		        // don't handle, default empty collection
		        klmExpiredCertList = new ArrayList();
		      }

		}

		debug.exit("console", CLASS_NAME, "queryExpiredCertificates()");
		return klmExpiredCertList;
	}

	/**
	 * Method to query for list of pending certificates.  Return as JSON string.
	 */
	private String getPendingCertificates() throws JMRuntimeException, KLMException, IOException
	{		
		// Lists certificates whose pending flag is set, using a KLMCertificate with only
		// setPending(true) as the search template.
		debug.entry("console", CLASS_NAME, "getPendingCertificates()");
		DeviceService deviceService = DeviceService.getInstance();
		JSONArray certificates = new JSONArray();
		KLMCertificate klmCertTemp = new KLMCertificate();
		// Only this field is set on the template; everything else is left at its default.
		klmCertTemp.setPending (true);
		
		KeyCertManagement kcm = KeyCertManagement.getInstance();
		Collection kcmCol = kcm.searchCertificates (klmCertTemp);
		
		Iterator klmCertIte = kcmCol.iterator();
		while (klmCertIte.hasNext())
		{
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
			String certAlias = klmCertificate.getAlias();
			debug.trace("console", CLASS_NAME, "getPendingCertificates", ("CERT Key Alias: " + certAlias));
			KLMDeviceType devGroup = deviceService.lookupDeviceType(klmCertificate.getDeviceType());
			String deviceType = devGroup.getName();
			OrderedJSONObject cert = new OrderedJSONObject();
			cert.put(CERT_ALIAS, certAlias);
			cert.put("deviceType", deviceType);
			// The keystore name is sent so the UI can send it back when importing the signed
			// certificate for this pending request.
			cert.put(KEYSTORE, klmCertificate.getKeyStoreName());
			certificates.add(cert);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);
		debug.trace("console", CLASS_NAME, "getPendingCertificates", result.toString());
		debug.exit("console", CLASS_NAME, "getPendingCertificates");
		return result.toString();
	}
	
	/**
	 * Method to query for count of pending certificates.
	 */
	private String getPendingCertificatesCount() throws JMRuntimeException, KLMException, IOException
	{
		// Counts pending certificates with the same template search as getPendingCertificates so
		// the badge and the list agree.
		debug.entry("console", CLASS_NAME, "getPendingCertificatesCount()");
		JSONObject data = new JSONObject();
		// Set default values
		boolean havePendingCerts = false;
		int countPendingCerts = 0;
		
		KLMCertificate klmCertTemp = new KLMCertificate();
		klmCertTemp.setPending (true);
		
		KeyCertManagement kcm = KeyCertManagement.getInstance();
		Collection<KLMCertificate> pendingCertList = kcm.searchCertificates (klmCertTemp);
		// The loop only counts elements; havePendingCerts turns true as soon as one element is
		// seen, so an empty collection leaves false and 0.
		if (pendingCertList != null) {
			Iterator klmCertIte = pendingCertList.iterator();
			while (klmCertIte.hasNext()) {
				KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
				havePendingCerts = true;
				countPendingCerts++;
			}
		}

		data.put("havePendingCerts", Boolean.valueOf(havePendingCerts));
		data.put("countPendingCerts", Integer.valueOf(countPendingCerts));
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getPendingCertificatesCount", result.toString());
		debug.exit("console", CLASS_NAME, "getPendingCertificatesCount");
		return result.toString();
	}
        
        /**
	 * Method to query for list of those pending client certificates.  Return as JSON string.
	 */
	private String getPendingClientCerts() throws JMRuntimeException, KLMException, IOException
	{		
		// Lists client certificates awaiting acceptance from ConfigService, passing null to
		// listPendingClientCertificates.
		debug.entry("console", CLASS_NAME, "getPendingClientCerts()");
		JSONArray certificates = new JSONArray();

                ConfigService configService = ConfigService.getInstance();
                Collection<KLMClientCertificate> ccCol = 
                        configService.listPendingClientCertificates(null);

		Iterator ccCertIte = ccCol.iterator();
		while (ccCertIte.hasNext())
		{
                        boolean expired = false;
			KLMClientCertificate ccCertificate = (KLMClientCertificate) ccCertIte.next();
			// A copy of the deactivation date is compared with the current time; expired is true
			// only when now is strictly after the expiry instant.
			Date certExpDate = new Date(ccCertificate.getDeactivationDate().getTime());
			Date currentDate = java.util.Calendar.getInstance().getTime();
                        if (currentDate.after(certExpDate)) {
                                expired = true;
                        }
			OrderedJSONObject certificate = new OrderedJSONObject();
                        // Dates are sent as epoch milliseconds here, unlike the Date.toString()
                        // text used in the keystore lists, so the UI formats them itself.
                        certificate.put("pendingDate", ccCertificate.getActivationDate().getTime());
			certificate.put(SUBJECT_DISTINGUISHED_NAME, formSubjectDistinguishedName(ccCertificate));
			certificate.put(ISSUER_DISTINGUISHED_NAME, formatIssuerDistinguishedName(ccCertificate.getIssuerName()));
			certificate.put(EXPIRES, ccCertificate.getDeactivationDate().getTime());
			certificate.put(UUID, ccCertificate.getUUID());
			certificate.put("expired", expired);
			certificate.put(VERSION, ccCertificate.getVersion());
			certificate.put(VALIDITY, Integer.toString(ccCertificate.getValidityDays()));
			certificates.add(certificate);
		}

                JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);
		debug.trace("console", CLASS_NAME, "getPendingClientCerts", result.toString());
		debug.exit("console", CLASS_NAME, "getPendingClientCerts");
		return result.toString();
	}
        
        /**
	 * Method to query for count of the pending client certificates.  
	 */
	private String getPendingClientCertCount() throws JMRuntimeException, KLMException, IOException
	{
		// Uses the same ConfigService call as getPendingClientCerts; null and empty results both
		// give false and 0.
		debug.entry("console", CLASS_NAME, "getPendingClientCertCount()");
		JSONObject data = new JSONObject();
		// Set default values
		boolean havePendingClientCerts = false;
		int countPendingClientCerts = 0;

                ConfigService configService = ConfigService.getInstance();
                Collection<KLMClientCertificate> clientCertList =
                        configService.listPendingClientCertificates(null);
                if (clientCertList != null && clientCertList.size() > 0) {
                        havePendingClientCerts = true;
                        countPendingClientCerts = clientCertList.size();
                }

		data.put("havePendingClientCerts", Boolean.valueOf(havePendingClientCerts));
		data.put("countPendingClientCerts", Integer.valueOf(countPendingClientCerts));
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getPendingClientCertCount", result.toString());
		debug.exit("console", CLASS_NAME, "getPendingClientCertCount");
		return result.toString();
	}
        
        /**
         * Method to query for a client certificates in X509 format.
         */ 
    private String getX509ClientCertificate(HttpServletRequest request) throws JMRuntimeException, KLMException,
            IOException {
        // Returns the textual dump from X509Certificate.toString() for the certificate named by
        // the uuid parameter, for display in the UI.
        debug.entry("console", CLASS_NAME, "getX509ClientCertificate()");
        String uuid = request.getParameter("uuid");
        debug.trace("console", CLASS_NAME, "getX509ClientCertificate",
                ("Request X509 Certificate for uuid: " + uuid));
        JSONObject data = new JSONObject();
        ConfigService configService = ConfigService.getInstance();
        // If the lookup returns null, the toString call below throws, and doGet reports it under
        // the X.509 error id.
        X509Certificate clientCert = configService.fetchClientX509Cert(uuid);
        String viewClient = clientCert.toString();
        data.put("cert", viewClient);
        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, "getX509ClientCertificate", result.toString());
        debug.exit("console", CLASS_NAME, "getX509ClientCertificate");
        return result.toString();
    }    

	/**
	 * Method to get list of certificates
	 */
	private String getCommunicationCertificates() throws JMRuntimeException, KLMException, IOException
	{	
		// Lists the server-side SSL and SPIKE certificates and marks the one configured as in use
		// for each protocol.
		debug.entry("console", CLASS_NAME, "getCommunicationCertificates()");
		JSONArray certificates = new JSONArray();
		KLMCertificate searchParams = new KLMCertificate();

		// Search by the SSL and SPIKE device types
		Vector<Integer> deviceTypes = new Vector<Integer>();
		// Device types are matched by enum ordinal, which is assumed to equal the stored instance
		// id; setDeviceTypes searches for any of the listed ids.
		deviceTypes.add(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
		deviceTypes.add(KLMDeviceType.DefaultDeviceType.SPIKE.ordinal());
		searchParams.setDeviceTypes(deviceTypes);
		debug.trace("console", CLASS_NAME, "getCommunicationCertificates()", ("Device types to search for: " + deviceTypes.toString()));

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		// get collection of certificates or return error  
		Collection klmCertList = keyCertManagement.searchCertificates(searchParams);

		int notificationDays = getNotificationDays();
		Date currentDate = Calendar.getInstance().getTime();
		// Map keyed by the two configuration property names; an unset property maps to "" so the
		// comparisons below never see null.
		Map inUseAliases = getInUseCommunicationAliases();

		Iterator klmCertIte = klmCertList.iterator();
		while (klmCertIte.hasNext())
		{
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
			String certAlias = klmCertificate.getAlias();
			Boolean inUse = false;
			// A certificate counts as in use when its alias equals either configured alias,
			// ignoring case; a certificate configured for both protocols is still a single true.
			if(certAlias.equalsIgnoreCase((String) inUseAliases.get(SSL_CERTALIAS)))
			{
				inUse = true;
			}
			if(certAlias.equalsIgnoreCase((String) inUseAliases.get(SPIKE_CERTALIAS)))
			{
				inUse = true;
			}

			OrderedJSONObject certificate = new OrderedJSONObject();
			certificate.put(KS_ALIAS, certAlias);
			// The numeric device type is turned into a display name such as "SSL/KMIP";
			// modifyCertificate relies on receiving these names back.
			certificate.put("deviceType", getCommunicationDeviceType(klmCertificate.getDeviceType()));
			certificate.put(IN_USE, inUse);			

			// Formatted with getDateValue as "yyyy-MM-dd HH:mm:ss" rather than Date.toString(), so
			// the communication table sorts as text.
			certificate.put(EXPIRES, getDateValue(klmCertificate.getDeactivationDate()));
			certificate.put(STATUS, getStatus(notificationDays, currentDate, klmCertificate));
			certificate.put(VALIDITY, Integer.toString(klmCertificate.getValidityDays()));
			certificate.put(ALGORITHM, klmCertificate.getDigitalSignatureAlgorithm());

			Map optionalParams = klmCertificate.getSubjectNameComponents();

			certificate.put(CN, (String) optionalParams.get(CN_PARAM));
			certificate.put(OU, (String) optionalParams.get(OU_PARAM));
			certificate.put(ORG, (String) optionalParams.get(ORG_PARAM));
			certificate.put(C_ALIAS, (String) optionalParams.get(LOCALITY_PARAM));
			certificate.put(S_ALIAS, (String) optionalParams.get(STATE_PARAM));
			certificate.put(CO_ALIAS, (String) optionalParams.get(COUNTRY_PARAM));
			certificate.put(KS_UUID, klmCertificate.getUUID());

			certificates.add(certificate);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);
		debug.trace("console", CLASS_NAME, "getCommunicationCertficates", ("Result: " + result.toString()));
		debug.exit("console", CLASS_NAME, "getCommunicationCertificates()");
		return result.toString();
	}

	/**
	 * Formats a date for the UI; a null date yields the four-letter string "null" rather than a
	 * JSON null. The pattern uses 24-hour time and the server's default time zone.
	 */
	protected String getDateValue (Date date)
	{
        	if(date == null) {
    			return "null";
		}
		// A new SimpleDateFormat is created per call; sharing one would not be thread-safe across
		// concurrent requests.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (dateFormat.format(date)).toString();
	}

	/**
	 * Method to get list of client certificates
	 */
	private String getClientCertificates() throws JMRuntimeException, KLMException, IOException
	{	
		// Lists SSL and SPIKE client certificates with their subject name, trust state and status;
		// no in-use check applies to client certificates.
		debug.entry("console", CLASS_NAME, "getClientCertificates()");
		JSONArray certificates = new JSONArray();
		KLMCertificate searchParams = new KLMCertificate();

		// Search by the SSL and SPIKE client device types
		Vector<Integer> deviceTypes = new Vector<Integer>();
		// Client certificate types are matched by enum ordinal, the same way the communication
		// list matches server types.
		deviceTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
		deviceTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
		
		searchParams.setDeviceTypes(deviceTypes);
		debug.trace("console", CLASS_NAME, "getClientCertificates()", ("Device types to search for: " + deviceTypes.toString()));

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		// get collection of certificates or return error  
		Collection klmCertList = keyCertManagement.searchCertificates(searchParams);

		int notificationDays = getNotificationDays();
		Date currentDate = Calendar.getInstance().getTime();

		Iterator klmCertIte = klmCertList.iterator();
		while (klmCertIte.hasNext())
		{
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
			String certAlias = klmCertificate.getAlias();

			OrderedJSONObject certificate = new OrderedJSONObject();
			certificate.put(KS_ALIAS, certAlias);
			certificate.put("deviceType", getCommunicationDeviceType(klmCertificate.getDeviceType()));
			certificate.put(SUBJECT_DISTINGUISHED_NAME, formSubjectDistinguishedName(klmCertificate));

			String status = getStatus(notificationDays, currentDate, klmCertificate);
			// Status is sent both after "$" in "expires" and again as its own "status" field.
			certificate.put(EXPIRES, (klmCertificate.getDeactivationDate().toString()) + "$" + status);

			// The stored trust value is mapped to "trusted" or "notTrusted"; any value other than
			// the two known ones reads as "notTrusted".
			certificate.put(TRUSTED, getTrustedStatus(klmCertificate.getTrusted()) );
			certificate.put(VERSION, klmCertificate.getVersion());
			certificate.put(VALIDITY, Integer.toString(klmCertificate.getValidityDays()));
			certificate.put(STATUS, status);

			certificates.add(certificate);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, certificates);
		debug.trace("console", CLASS_NAME, "getClientCertficates", ("Result: " + result.toString()));
		debug.exit("console", CLASS_NAME, "getClientCertificates()");
		return result.toString();
	}	

	/**
	 * Method to get the configurable certNotifyExpireInDays, representing number of days
	 * until a cert is considered to be in warning state
	 * 
	 */
	private String getCertNotifyDays()
	{
		// Answers with the notification window in a JSONResult; no debug exit record is written on
		// this path.
		debug.entry("console", CLASS_NAME, "getCertNotifyDays()");
		int notificationDays = NOTIFICATION_DAYS_DEFAULT;
		// A failed configuration read keeps the default of 30 instead of failing the request.
		try {
			notificationDays = getNotificationDays();
		} catch (Exception e) {
			//don't throw exception - just accept default
		}
		JSONObject data = new JSONObject();
		data.put("notificationDays", Integer.valueOf(notificationDays));
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getCertNotifyDays()", result.toString());
		return result.toString();
	}

	/**
	 * Method to get default generation template for a given Certificate profile
	 * type. 
	 */
	private String getDefaultTemplate(HttpServletRequest request, String templateName) throws KLMException, IOException
	{
		// Returns the template's default field values with the "_DEFAULT" suffix removed, and
		// pre-ticks each default alias checkbox when no alias is yet set for the device type.
		debug.entry("console", "CertificateServlet", "getDefaultTemplate()");
		String deviceType = request.getParameter("deviceType");
		JSONObject prop = new JSONObject();
		TemplateService templateService = TemplateService.getInstance();
		// The template name comes from the "template" parameter read in doGet; the result is cast
		// to KLMUITemplate through Object.
		KLMUITemplate template = (KLMUITemplate) (Object) templateService.getTemplate(templateName);
		Map defaults = template.getDefaults();
		Iterator itr = defaults.keySet().iterator();
		while(itr.hasNext())
		{
			String key = (String) itr.next();
			// The suffix is cut at its first occurrence; "validity_DEFAULT" becomes "validity",
			// while a key without the suffix is copied unchanged.
			String attr = key.endsWith(_DEFAULT) ? key.substring(0, key.indexOf(_DEFAULT)) : key;
			prop.put(attr, defaults.get(key));
		}

		// check the default alias boxes when no default alias is set for the device type
		Map defaultAliases = getDefaultAliases(deviceType);
		// Pre-ticking only when empty means the first certificate made for a device type becomes
		// its default unless the user clears the box; an existing default leaves the box unset.
		String defaultAlias1 = (String) defaultAliases.get(DEFAULT_ALIAS1);
		if(defaultAlias1 == null || defaultAlias1.trim().length() == 0)
		{
			prop.put(DEFAULT_ALIAS1, CHECKED);
		}
		String defaultAlias2 = (String) defaultAliases.get(DEFAULT_ALIAS2);
		if(defaultAlias2 == null || defaultAlias2.trim().length() == 0)
		{
			prop.put(DEFAULT_ALIAS2, CHECKED);
		}

		JSONResult result = new JSONResult(0, prop.toString(), "", "");
		return result.toString();
	}

	/**
	 * Counts devices that reference the certificate with the given alias and device type name, for
	 * the UI to show before deletion or change.
	 */
	private String getDevicesRefCert(String deviceType, String alias) throws KLMException, IOException {

		debug.entry("console", "CertificateServlet", "getDevicesRefCert()");
		DeviceService deviceService = DeviceService.getInstance();
		// An unknown device type name surfaces as an exception from lookupDeviceType or
		// getInstanceId, which doGet turns into a KLMException response.
		int deviceTypeId = deviceService.lookupDeviceType(deviceType).getInstanceId();
		JSONObject prop = new JSONObject();
		KLMCertificate certTemplate = new KLMCertificate();

		certTemplate.setDeviceType(deviceTypeId);
		certTemplate.setAlias(alias);
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		// The template carries only device type id and alias, so the back end matches on those two
		// fields.
		int count = keyCertManagement.countDevicesReferencingCert (certTemplate);
		prop.put("count", Integer.valueOf(count));
		JSONResult result = new JSONResult(0, prop.toString(), "", "");
		return result.toString();
	}

	/*
	 * Assist method to get value or object of given string key.  If key not found, just return empty
	 * string.
	 * 
	 *  @param	JSONObject jsonObj
	 *  		object representing form data
	 *  @param	String propertyName
	 *  		key elem of pair in jsonObj
	 *  @return String
	 *  		String representation of the value for given property name
	 */
	private String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName) {
		// Returns "" for a missing key, so callers can call equals and contains on the result
		// without null checks; non-string values are returned through toString, so a number 5
		// gives "5".
		Object propObj = jsonObj.get(propertyName);
		if(propObj != null) {
			return propObj.toString();
		}
		return "";
	}

	/*
	 * Method to create certificate.  First creates the said certificate.  Second updates the default
	 * aliases of the device type if specified.
	 * 
	 */
	private boolean createCertificate(HttpServletRequest request, HttpServletResponse response) throws JMRuntimeException, KLMException, IOException
	{
		// Generates a self-signed certificate or a certificate request in the configured keystore,
		// then, outside excluded families and the SSL and SPIKE types, stores the new alias as
		// default alias 1 or 2 when the form asks for it.
		debug.entry("console", "CertificateServlet", "createCertificate()");
		// form_data must be a JSON object string; a missing or malformed value throws from parse
		// and doPost reports it under the create error id.
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		String deviceType = request.getParameter("deviceType");
		ConfigService configService = ConfigService.getInstance();
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);

		String certType = getPropertyFromJSONObject(formData, CERT_RADIO); 
		String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
		String commonName = getPropertyFromJSONObject(formData, CN_PARAM);
		String validity = getPropertyFromJSONObject(formData, VALIDITY);
		String algorithm = getPropertyFromJSONObject(formData, ALGORITHM);
		// Each optional subject component is read twice and turned into null when empty, so blank
		// form fields are passed to the back end as absent rather than as "".
		String ou = getPropertyFromJSONObject(formData, OU_PARAM).equals("") ? null : getPropertyFromJSONObject(formData, OU_PARAM);
		String org = getPropertyFromJSONObject(formData, ORG).equals("") ? null : getPropertyFromJSONObject(formData, ORG);
		String city = getPropertyFromJSONObject(formData, C_ALIAS).equals("") ? null : getPropertyFromJSONObject(formData, C_ALIAS);
		String state = getPropertyFromJSONObject(formData, S_ALIAS).equals("") ? null : getPropertyFromJSONObject(formData, S_ALIAS);
		String country = getPropertyFromJSONObject(formData, CO_ALIAS).equals("") ? null : getPropertyFromJSONObject(formData, CO_ALIAS);

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		// Unrecognised cert_radio values create nothing but still continue to the default alias
		// updates below.
		if(certType.equals(SELF_SIGNED)) {
			keyCertManagement.generateSelfSignedCertificate(deviceType, certAlias, commonName, ou, org, city, state, null, country, validity, keyStoreName, algorithm);
		} else if(certType.equals(REQUEST_CERT)) {
			keyCertManagement.generateCertRequest(deviceType, certAlias, commonName, ou, org, city, state, null, country, validity, keyStoreName, null, algorithm);
		}
		
		// update drive.default.alias1 or drive.default.alias2
		DeviceService deviceService = DeviceService.getInstance();
		// The base device family id is compared against the excluded family's ordinal, so
		// certificates for that family, SSL and SPIKE never change the default alias properties
		// here.
		int deviceFamilyId = deviceService.lookupDeviceType(deviceType).getBaseDeviceFamily();
		// unless DS8K, SSL or SPIKE, allow user to specify default alias1 or alias2
		if(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() != deviceFamilyId && !SSL.equals(deviceType) && !SPIKE.equals(deviceType))
		{
			// The alias is stored lowercased, matching the case-insensitive comparisons in
			// getCertificates and updateConfigProperties.
			String defaultAlias1 = getPropertyFromJSONObject(formData, DEFAULT_ALIAS1);
			if(defaultAlias1.contains(CHECKED))
			{
				try {
					configService.updateConfigEntry(DEFAULT_ALIAS1_PROPERTY, certAlias.toLowerCase(), deviceType);
				} catch(KLMException e) {
					// The error is written here with its own message id and false is returned so
					// doPost stops; the certificate created above is not removed.
					ServletUtil.handleException(CLASS_NAME, "createCertificate()", new KLMException("CTGKM1213E", e), request, response);
					return false;
				}
			}
			String defaultAlias2 = getPropertyFromJSONObject(formData, DEFAULT_ALIAS2);
			if(defaultAlias2.contains(CHECKED))
			{
				try {
					configService.updateConfigEntry(DEFAULT_ALIAS2_PROPERTY, certAlias.toLowerCase(), deviceType);
				} catch(KLMException e) {
					ServletUtil.handleException(CLASS_NAME, "createCertificate()", new KLMException("CTGKM1214E", e), request, response);
					return false;
				}
			}
		}
		debug.exit("console", CLASS_NAME, "createCertificate()");
		return true;
	}
	
	/**
	 * Method to create a Communication (SSL or SPIKE) Certificate.  Updates the Config Property for the
	 * certificate.
	 */
	private void createCommunicationCertificate(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{
		// Generates an SSL or SPIKE server certificate and immediately makes it the in-use
		// certificate for that protocol by updating the configuration.
		debug.entry("console", CLASS_NAME, "createCommunicationCertificate()");
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		String deviceType = request.getParameter("deviceType");
		// map the displayed SSL or SPIKE name to the device type name
		if(deviceType.equalsIgnoreCase(SSL)) {
			// The UI sends display names like "SSL/KMIP"; they are translated to the enum's device
			// type names before calling KeyCertManagement. Other values pass through unchanged.
			deviceType = KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName();
		} else if(deviceType.equalsIgnoreCase(SPIKE)) {
			deviceType = KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName();
		}
		debug.trace("console", CLASS_NAME, "createCommunicationCertificate()", ("Create a " + deviceType + " certificate"));
		
		ConfigService configService = ConfigService.getInstance();
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);

		String certType = getPropertyFromJSONObject(formData, CERT_RADIO); 
		String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
		String commonName = getPropertyFromJSONObject(formData, CN_PARAM);
		String ou = getPropertyFromJSONObject(formData, OU_PARAM).equals("") ? null : getPropertyFromJSONObject(formData, OU_PARAM);
		String org = getPropertyFromJSONObject(formData, ORG).equals("") ? null : getPropertyFromJSONObject(formData, ORG);
		String city = getPropertyFromJSONObject(formData, C_ALIAS).equals("") ? null : getPropertyFromJSONObject(formData, C_ALIAS);
		String state = getPropertyFromJSONObject(formData, S_ALIAS).equals("") ? null : getPropertyFromJSONObject(formData, S_ALIAS);
		String country = getPropertyFromJSONObject(formData, CO_ALIAS).equals("") ? null : getPropertyFromJSONObject(formData, CO_ALIAS);
		String validity = getPropertyFromJSONObject(formData, VALIDITY);
		String algorithm = getPropertyFromJSONObject(formData, ALGORITHM);

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		if(certType.equals(SELF_SIGNED)) {
			keyCertManagement.generateSelfSignedCertificate(deviceType, certAlias, commonName, ou, org, city, state, null, country, validity, keyStoreName, algorithm);
		} else if(certType.equals(REQUEST_CERT)) {
			keyCertManagement.generateCertRequest(deviceType, certAlias, commonName, ou, org, city, state, null, country, validity, keyStoreName, null, algorithm);
		}

		// update config.keystore.ssl.certalias or config.keystore.IKEV2SERVER.certalias
		if(deviceType.equals(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName())) {
			// The alias is stored exactly as entered; the property is global, so null is passed
			// where a device type would scope it.
			configService.updateConfigEntry(SSL_CERTALIAS, certAlias, null);
		} else if(deviceType.equals(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())) {
			configService.updateConfigEntry(SPIKE_CERTALIAS, certAlias, null);
		}

		debug.exit("console", CLASS_NAME, "createCommunicationCertificate()");
	}
	
	/**
	 * Method to import certificate.
	 */
        private String importCertificate(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
        {
		// Imports a certificate file into the keystore named in the form, under the alias and
		// device type also taken from the form.
		debug.entry("console", CLASS_NAME, "importCertificate()");
                JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
                // These fields are cast to String directly, so a missing key gives null rather
                // than ""; only the file path goes through getPropertyFromJSONObject.
                String certAlias = (String) formData.get(CERT_ALIAS);
                String certFile = getPropertyFromJSONObject(formData, "import_path_id_browsetext");
                String keystore = (String) formData.get(KEYSTORE);
                String deviceGroup = (String) formData.get("deviceType");
		debug.trace("console", CLASS_NAME, "importCertificate", ("Import for " + certAlias + "; File: " + certFile));
	
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
                // The file path comes from the form's browse text field and is handed to
                // KeyCertManagement as given; the null argument is passed as is.
                keyCertManagement.importCertificate(certFile, null, certAlias, keystore, deviceGroup);

		JSONResult result = new JSONResult(0, "", "", "");
		debug.exit("console", CLASS_NAME, "importCertificate()");
                return result.toString();
        }

	/**
	 * Method to import or replace a client certificate
	 */
        private String importClientCertificate(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
        {
		// Imports a client certificate into the configured keystore, then looks it up by alias to
		// set its trust flag from the form.
		debug.entry("console", CLASS_NAME, "importClientCertificate()");
                JSONObject formData = JSONObject.parse(request.getParameter("form_data"));

                String deviceType = request.getParameter("deviceType");
                // map the displayed SSL or SPIKE client name to the device type name
                if(deviceType.equalsIgnoreCase(SSLCLIENT)) {
                        // Display names for the client types are mapped to device type names, as
                        // createCommunicationCertificate does for server types.
                        deviceType = KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
                } else if(deviceType.equalsIgnoreCase(SPIKECLIENT)) {
                        deviceType = KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName();
                }
                String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
                String certFile = getPropertyFromJSONObject(formData, "import_path_id_browsetext");
		debug.trace("console", CLASS_NAME, "importClientCertificate", ("Import Client Certificate, " + certAlias + ", of type: " + deviceType));

                ConfigService configService = ConfigService.getInstance();
                String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
	
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		debug.trace("console", CLASS_NAME, "importClientCertificate", ("Import for " + certAlias + "; File: " + certFile + "; Device TYpe: " + deviceType));
                // The keystore comes from configuration here, not from the form as in
                // importCertificate.
                keyCertManagement.importCertificate(certFile, null, certAlias, keyStoreName, deviceType);

		JSONResult result = new JSONResult(0, "", "", "");

		// Set value of trusted on the client cert
		KLMCertificate cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
		// The certificate is found again by alias and keystore because importCertificate does not
		// return it; the UUID is needed by updateCertificate.
		String uuid = cert.getUUID();
		debug.trace("console", CLASS_NAME, "importClientCertificate", ("Client import created cert, " + certAlias + ", with UUID: " + uuid));
		// Trust is 1 when the trusted checkbox holds "on" and 0 otherwise, then compared with
		// KLMCertificate.TRUSTED to choose the template value.
		int trust = getPropertyFromJSONObject(formData, TRUSTED).contains(CHECKED) ? 1 : 0;
		try {
			debug.trace("console", CLASS_NAME, "importClientCertificate", ("Set trust for " + certAlias + ": " + trust));
			KLMCertificate certTemplate = new KLMCertificate();
			if(trust == KLMCertificate.TRUSTED.intValue())
			{
                                certTemplate.setTrusted(KLMCertificate.TRUSTED);
                        }
                        else
                        {
                                certTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);
                        }
			keyCertManagement.updateCertificate(uuid, certTemplate);
		} catch(Exception e) {
			debug.trace("console", CLASS_NAME, "importClientCertificate", ("Setting Trust failed with" + e));
			// A trust failure returns code 2 with "trustSetError" instead of throwing, so the UI
			// can report that the import succeeded but trust was not set; the imported certificate
			// stays in place.
			result = new JSONResult(2, "", "trustSetError", e.getMessage());
			debug.exit("console", CLASS_NAME, "importClientCertificate()");
			return result.toString();
		}
		
		debug.exit("console", CLASS_NAME, "importClientCertificate()");
                return result.toString();
        }
	
	/**
	 * Method to modify certificate.  Updates the device type of the certificate
	 * from the form, and then updates whether it is default 
	 */
	private void modifyCertificate(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{
		// Updates a certificate from the form; SSL and SPIKE display types only change the in-use
		// configuration, while other types update the device type and the default alias
		// properties.
		debug.entry("console", "CertificateServlet", "modifyCertificate()");
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		String deviceType = request.getParameter("deviceType");
		debug.trace("console", "CertificateServlet", "modifyCertificate()", ("formData: " + formData));
		debug.trace("console", "CertificateServlet", "modifyCertificate()", ("current DeviceType: " + deviceType));
		// if the device type is either the SSL or Spike, process differently as is
		// not really a device type, but proffered up for formatting the table
		if(deviceType.equalsIgnoreCase(SSL) || deviceType.equalsIgnoreCase(SSLUNKNOWN) || deviceType.equalsIgnoreCase(SSLCONFLICTED) ||
				deviceType.equalsIgnoreCase(SPIKE))
		{
                        // For SSLUNKNOWN with in-use ticked, the certificate is first moved to the
                        // SSL device type, so the in-use property set afterwards points at an SSL
                        // certificate.
                        String inUse = getPropertyFromJSONObject(formData, IN_USE);
                        // if type is "in use" and it was an "unknown" device, then change
                        // it back to SSL, which should be a communication cert
                        if (deviceType.equalsIgnoreCase(SSLUNKNOWN) && inUse.contains(CHECKED)) {
                                // The certificate is found by alias in the configured keystore
                                // because the form for this branch is not read for a UUID.
                                KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
                        	ConfigService configService = ConfigService.getInstance();
				String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
				String keyStoreName = configService.getConfigEntry(KEYSTORE_NAME).toString();
				KLMCertificate klmCertificate = keyCertManagement.searchCertificate(certAlias, keyStoreName); 
				if (klmCertificate != null) {
                                   String uuid = klmCertificate.getUUID();
				   // A fresh template with only the device type set is sent, so the update changes
				   // that field by UUID.
				   klmCertificate = new KLMCertificate();	
                                   klmCertificate.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
		                   debug.trace("console", "CertificateServlet", "modifyCertificate()", ("Set cert " + certAlias + " to deviceType SSLSERVER"));
		                   keyCertManagement.updateCertificate(uuid, klmCertificate);
                                }
			}
			// Runs for all four display types, whether or not the device type changed above.
			updateCommunicationCertProperty(deviceType, formData);	
		} else {
			KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
			// if there is data in the form's deviceType entry, use it as new device type instead of current
			String newDeviceType = getPropertyFromJSONObject(formData, "deviceType");
			// The form's deviceType, when present, replaces the request's, so moving a certificate
			// to another type uses the new type both for the update and for the config lookup.
			if(newDeviceType != null && !"".equals(newDeviceType)){
				deviceType = newDeviceType;
			}
			String uuid = getPropertyFromJSONObject(formData, UUID);
			String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
			// The version must be present and numeric; a missing value makes Integer.valueOf("")
			// throw NumberFormatException, which doPost reports under the modify error id.
			int version = Integer.valueOf(getPropertyFromJSONObject(formData, VERSION));

			KLMDeviceType devType = DeviceService.getInstance().lookupDeviceType(deviceType);
			// UNKNOWN and CONFLICTED are not valid targets, so no certificate update is sent for
			// them.
			if (devType.getInstanceId() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
					&& devType.getInstanceId() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
		       		// The template carries alias, version and new device type id; the version lets
		       		// the back end compare it with the stored one.
		       		KLMCertificate klmCertificate = new KLMCertificate();
		       		klmCertificate.setAlias(certAlias);
				klmCertificate.setVersion(version);
				klmCertificate.setDeviceType(devType.getInstanceId());
				debug.trace("console", "CertificateServlet", "modifyCertificate()",
						("Set cert " + certAlias + " to deviceType " + newDeviceType));
				keyCertManagement.updateCertificate(uuid, klmCertificate);
			}

                	// if get conflicted or unknown for the deviceTypeName, get the
                	// original deviceType so that the config properties can be
                	// accessed correctly.
                	if (devType.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
                	        || devType.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
                        	// For UNKNOWN or CONFLICTED the original type from the form is used,
                        	// so the default alias properties are read and written under a real
                        	// device type.
                        	String origDeviceType = getPropertyFromJSONObject(formData, ORIGINAL_DEVICE_TYPE);
                        	devType = DeviceService.getInstance().lookupDeviceType(origDeviceType);
                	}
                	// update the default alias properties for TS3592 device types
                		if (devType.getBaseDeviceFamilyName().equals(KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName())) {
                        		// Default alias properties are only touched when the resolved
                        		// type's base family name matches the one family tested above;
                        		// other families skip this step.
                        		updateConfigProperties(devType.getName(), formData);
                		}	
		}
		debug.exit("console", CLASS_NAME, "modifyCertificate()");		
	}
	
	/**
	 * Method to modify Client Certificate attributes on the cert, but not deal with keys
	 * Here, we may modify the client cert's trusted flag
	 */
	private String modifyClientCertificate(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{
		// Sets only the trust flag of an SSL or SPIKE client certificate; other device type values
		// leave the certificate unchanged but still return success.
		debug.entry("console", "CertificateServlet", "modifyClientCertificate()");
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		String deviceType = request.getParameter("deviceType");
		// Only the client display names are accepted, matched ignoring case.
		if(deviceType.equalsIgnoreCase(SSLCLIENT)
				|| deviceType.equalsIgnoreCase(SPIKECLIENT)) {
			String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
			ConfigService configService = ConfigService.getInstance();
			String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
	
			KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
			KLMCertificate cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
			String uuid = cert.getUUID();
			// Same checkbox rule as importClientCertificate: "on" gives 1 and the TRUSTED value,
			// otherwise NOT_TRUSTED.
			int trust = getPropertyFromJSONObject(formData, TRUSTED).contains(CHECKED) ? 1 : 0;
			debug.trace("console", CLASS_NAME, "modifyClientCertificate", ("Set trust for " + certAlias + ": " + trust));
			KLMCertificate certTemplate = new KLMCertificate();
			if(trust == KLMCertificate.TRUSTED.intValue())
			{
				certTemplate.setTrusted(KLMCertificate.TRUSTED);
			}
			else
			{
				certTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);
			}

			// A null result from searchCertificate would already have thrown at getUUID above, so
			// this update only runs for a found certificate.
			keyCertManagement.updateCertificate(uuid, certTemplate);
		}

		JSONResult result = new JSONResult(0, "", "", "");
		debug.exit("console", CLASS_NAME, "modifyClientCertificate()");			
		return result.toString();
	}

        /**
        * Method to accept a pending client certificate under the alias given by the caller.
        */
        private String acceptPendingClientCert(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
        {
		// Accepts the pending client certificate with the uuid from the request and gives it the
		// alias typed in the form.
		debug.entry("console", CLASS_NAME, "acceptPendingClientCert()");
                String uuid = request.getParameter("uuid");
                JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
                String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
                debug.trace("console", CLASS_NAME, "acceptPendingClientCert", ("Accept Pending Client Certificate, giving it the name of " + certAlias));
                ConfigService configService = ConfigService.getInstance();
                // ConfigService does the acceptance; this servlet only supplies the identifiers
                // and reports success.
                configService.acceptPendingClientCert(uuid, certAlias);

		JSONResult result = new JSONResult(0, "", "", "");
		debug.exit("console", CLASS_NAME, "acceptPendingClientCert()");			
		return result.toString();
	}

        /**
        * Method to accept a pending client certificate under the alias and device type
        * given by the caller.
        */
        private String acceptPendingClientCertWithDeviceType(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
        {
		// Same as acceptPendingClientCert but also passes the deviceType parameter; its debug
		// entry and exit names reuse the shorter method name.
		debug.entry("console", CLASS_NAME, "acceptPendingClientCert()");
                String uuid = request.getParameter("uuid");
        	String deviceType = request.getParameter("deviceType");
                JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
                String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
                debug.trace("console", CLASS_NAME, "acceptPendingClientCertWithDeviceType", ("Accept Pending Client Certificate, giving it the name of " + certAlias));
                ConfigService configService = ConfigService.getInstance();
                // The device type is passed as the raw parameter value, with no display-name
                // translation.
                configService.acceptPendingClientCertWithDeviceType(uuid, certAlias, deviceType);

		JSONResult result = new JSONResult(0, "", "", "");
		debug.exit("console", CLASS_NAME, "acceptPendingClientCert()");			
		return result.toString();
	}

        /**
        * Method to reject pending client certificate for a client certificate.
        */
        private String rejectPendingClientCert(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
        {
		// Rejects the pending client certificate named by the uuid parameter.
		debug.entry("console", CLASS_NAME, "rejectPendingClientCert()");
                String uuid = request.getParameter("uuid");
                debug.trace("console", CLASS_NAME, "rejectPendingClientCert", ("Reject Pending Client Certificate for " + uuid));
                ConfigService configService = ConfigService.getInstance();
                // No form data is needed; the UUID alone identifies the pending certificate.
                configService.rejectPendingClientCert(uuid);

		JSONResult result = new JSONResult(0, "", "", "");
		debug.exit("console", CLASS_NAME, "rejectPendingClientCert()");			
		return result.toString();
	}


	/**
	 * Method to delete the certificates listed in the form rows.
	 */
	private void deleteCertificates(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{
		// Destroys each certificate listed in the posted rows, matching by alias in the configured
		// keystore.
		debug.entry("console", CLASS_NAME, "deleteCertificates()");
		ConfigService configService = ConfigService.getInstance();
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);

		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		// form_data must hold a "rows" array of objects; if it is missing, iterator() below throws
		// and doPost reports the delete error.
		JSONArray tableRows = (JSONArray) formData.get(ROWS_DATA);

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		Iterator tableRowsIte = tableRows.iterator();
		while (tableRowsIte.hasNext())
		{
			JSONObject rowData = (JSONObject) tableRowsIte.next();
			String certAlias = getPropertyFromJSONObject(rowData, KS_ALIAS);
			debug.trace("console", CLASS_NAME, "deleteCertificates", ("Cert Alias: " + certAlias));
			KLMCertificate klmCert = new KLMCertificate();
			klmCert.setAlias(certAlias);
			klmCert.setKeyStoreName(keyStoreName);
			// Deletion runs one row at a time; if a row fails, earlier rows stay deleted and later
			// rows are not attempted.
			keyCertManagement.destroyCertificate(klmCert);
		}
		debug.exit("console", CLASS_NAME, "deleteCertificates()");
	}
	
	/**
	 * Method to tell notification layer to turn off future notices on this cert.
	 * Pass in uuid of certificate so it can be found and updated
	 */
	private void certExpireNoNotify(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException
	{
		// Turns off expiry notices for the certificate whose UUID is given, so it drops out of the
		// ToNotify queries in queryExpiredCertificates.
		debug.entry("console", CLASS_NAME, "certExpireNoNotify()");
		String uuid = request.getParameter("uuid");
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		KLMCertificate klmCert = new KLMCertificate();
		// Only the notify field is set on the template passed to updateCertificate.
		klmCert.setNotify(KLMCertificate.NotToNotify);
		keyCertManagement.updateCertificate(uuid, klmCert);
		debug.exit("console", CLASS_NAME, "certExpireNoNotify()");
	}
    
	/**
	 * Method to update the two configuration properties that keep track of which certificates are used
	 * as default on a particular drive.
	 *    
	 * drive.default.alias1 holds the system default certificate
	 * drive.default.alias2 holds the system partner certificate
	 */
	private void updateConfigProperties(String deviceType, JSONObject formData) throws JMRuntimeException, KLMException, IOException
	{
		// Sets or clears default alias 1 and 2 for the device type from the form checkboxes,
		// passing the device type version so concurrent edits are caught.
		debug.entry("console", CLASS_NAME, "updateConfigProperties()");
		ConfigService configService = ConfigService.getInstance();

		String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);

		String defaultAlias1 = getPropertyFromJSONObject(formData, DEFAULT_ALIAS1);
		// The version comes from the form; a missing or non-numeric value throws
		// NumberFormatException before any change.
		int deviceTypeVersion = Integer.parseInt(getPropertyFromJSONObject(formData, "deviceTypeVersion"));
		try
		{
		   if(defaultAlias1.contains(CHECKED))
		   {
			debug.trace("console", CLASS_NAME, "updateConfigProperties()", 
				("Set " + certAlias + " as system default cert for deviceGroup " + deviceType));
			// When an update returns true the stored version has advanced, so the local copy is
			// incremented to stay in step; for example, version 4 becomes 5 before the alias2
			// call.
			if(configService.updateConfigEntry(deviceTypeVersion, DEFAULT_ALIAS1_PROPERTY, certAlias.toLowerCase(), deviceType))
			{
				deviceTypeVersion++;
			}

		   } else {
			// get current entry on alias1 if there is one, or do nothing if not found
		 	String existingDefaultAlias1 = (String) configService.getConfigEntry(DEFAULT_ALIAS1_PROPERTY, deviceType);
			// Unticking only clears the property when it currently names this certificate;
			// unticking a certificate that is not the default changes nothing.
			if(existingDefaultAlias1 != null && existingDefaultAlias1.equalsIgnoreCase(certAlias))
			{
				debug.trace("console", CLASS_NAME, "updateConfigProperties()", 
					("Set " + certAlias + " to no longer be system default cert for deviceGroup " + deviceType));
				// A successful delete also advances the version, keeping the following alias2 call
				// current.
				if(configService.deleteConfigEntry(deviceTypeVersion, DEFAULT_ALIAS1_PROPERTY, deviceType))
				{
					deviceTypeVersion++;
				}
			}
		   }

		   // The second alias follows the same set-or-clear rule as the first, using the version
		   // left by the alias1 step.
		   String defaultAlias2 = getPropertyFromJSONObject(formData, DEFAULT_ALIAS2);
		   if(defaultAlias2.contains(CHECKED))
		   {
			debug.trace("console", CLASS_NAME, "updateConfigProperties()", 
				("Set " + certAlias + " as system partner cert for deviceGroup " + deviceType));
			if(configService.updateConfigEntry(deviceTypeVersion, DEFAULT_ALIAS2_PROPERTY, certAlias.toLowerCase(), deviceType))
			{
				deviceTypeVersion++;
			}
		   } else {
			// get current entry on alias2 if there is one
			String existingDefaultAlias2 = (String) configService.getConfigEntry(DEFAULT_ALIAS2_PROPERTY, deviceType);
			if(existingDefaultAlias2 != null && existingDefaultAlias2.equalsIgnoreCase(certAlias))
			{
				debug.trace("console", CLASS_NAME, "updateConfigProperties()", 
					("Set " + certAlias + " to no longer be system partner cert for deviceGroup " + deviceType));
				// The version is not advanced after this last call, as no further update follows
				// it.
				configService.deleteConfigEntry(deviceTypeVersion, DEFAULT_ALIAS2_PROPERTY, deviceType);
			}
		  }

		} catch (ConcurrentUpdateException ce) {
			// concurrent update of the device type
			throw new KLMException("CTGKM1209E", ce);
		}

		debug.exit("console", CLASS_NAME, "updateConfigProperties()");

		return;
	}
	
	/**
	 * Method to update the config properties for the two Communication Certs - SSL and SPIKE
	 */
	private void updateCommunicationCertProperty(String type, JSONObject formData) throws JMRuntimeException, KLMException, IOException{
	
		// Only a ticked in-use box changes configuration; unticking leaves the current in-use
		// alias as it was.
		String inUse = getPropertyFromJSONObject(formData, IN_USE);

		// Check if this TYPE should be the default (SPIKE or SSL). If so, update config entry
		if(inUse.contains(CHECKED))
		{	
			ConfigService configService = ConfigService.getInstance();
			String certAlias = getPropertyFromJSONObject(formData, KS_ALIAS);
			// SSL, SSLUNKNOWN and SSLCONFLICTED all write the SSL property; the alias is stored
			// lowercased.
			if(type.equalsIgnoreCase(SSL) || type.equalsIgnoreCase(SSLUNKNOWN) || type.equalsIgnoreCase(SSLCONFLICTED))
			{
				configService.updateConfigEntry(SSL_CERTALIAS, certAlias.toLowerCase(), null);
			} else if(type.equalsIgnoreCase(SPIKE)) {
				configService.updateConfigEntry(SPIKE_CERTALIAS, certAlias.toLowerCase(), null);
			}
		}
	}
	
	/**
	 * Method to get current value for the two configuration properties that keep track of which certificates are used
	 * as default on a particular drive.  If the property not defined, it just returns empty string.
	 * 
	 * drive.default.alias1 holds the system default certificate
	 * drive.default.alias2 holds the system partner certificate
	 * 
	 * Note: if the deviceType is SPIKE or SSL, the default alias properties do not apply.
	 */
	private Map getDefaultAliases(String deviceType) throws JMRuntimeException, KLMException, IOException{
		// Both keys start as "" so callers comparing with equalsIgnoreCase never receive null from
		// the map.
		Map<String, String> prop = new HashMap<String, String>();
		prop.put(DEFAULT_ALIAS1, "");
		prop.put(DEFAULT_ALIAS2, "");
		
		// SSL and SPIKE have no default alias properties, so their map stays empty-valued without
		// any lookup.
		if(SSL.equals(deviceType) || SPIKE.equals(deviceType)) {
			return prop;
		}
		
		DeviceService deviceService = DeviceService.getInstance();
		KLMDeviceType deviceTypeObj = deviceService.lookupDeviceType(deviceType);
		// A null device type raises a KLMException with a message id instead of continuing with no
		// type.
		if(deviceTypeObj == null)
		{
			throw new KLMException("CTGKM1209E");
		}	
		ConfigService configService = ConfigService.getInstance();
		// Both properties are read scoped to the device type name; blank or whitespace-only values
		// are treated as unset.
		String defaultAlias1 = (String) configService.getConfigEntry(DEFAULT_ALIAS1_PROPERTY, deviceType);
		String defaultAlias2 = (String) configService.getConfigEntry(DEFAULT_ALIAS2_PROPERTY, deviceType);
		if(defaultAlias1 != null && defaultAlias1.trim().length() > 0)
		{
			prop.put(DEFAULT_ALIAS1, defaultAlias1);
		} 
		if(defaultAlias2 != null && defaultAlias2.trim().length() > 0)
		{
			prop.put(DEFAULT_ALIAS2, defaultAlias2);
		}
		return prop;
	}
	
	/**
	 * Method to get current value for the Configuration Properties that keep track 
	 * of which certificates are used as the SSL and SPIKE certificate, respectively.
	 */
	private Map getInUseCommunicationAliases() throws JMRuntimeException, KLMException, IOException{
		// Mirrors getDefaultAliases for the two global in-use properties; unset or blank values
		// stay "".
		Map<String, String> prop = new HashMap<String, String>();
		prop.put(SSL_CERTALIAS, "");
		prop.put(SPIKE_CERTALIAS, "");
	
		ConfigService configService = ConfigService.getInstance();
		// These reads take no device type, because the in-use properties are global.
		String sslCertAlias = (String) configService.getConfigEntry(SSL_CERTALIAS);
		String spikeCertAlias = (String) configService.getConfigEntry(SPIKE_CERTALIAS);
		if(sslCertAlias != null && sslCertAlias.trim().length() > 0)
		{
			prop.put(SSL_CERTALIAS, sslCertAlias);
		} 
		if(spikeCertAlias != null && spikeCertAlias.trim().length() > 0)
		{
			prop.put(SPIKE_CERTALIAS, spikeCertAlias);
		}
		return prop;
	}
	
	/** Method will accept an integer representing the device type and 
	 * 	convert the value to a string representation
	 *  
	 *  @param int type
	 *  @return String 
	 */	
	private String getCommunicationDeviceType(int type){
		// Maps a stored device type id to its display name by comparing against enum ordinals; ids
		// outside the six listed give "".
		String certType = "";
		if(type == KLMDeviceType.DefaultDeviceType.SSL.ordinal()){
			certType = SSL;
		} else if(type == KLMDeviceType.DefaultDeviceType.SPIKE.ordinal()) {
			certType = SPIKE;
		} else if(type == KLMDeviceType.DefaultDeviceType.SSLClient.ordinal()) {
			certType = SSLCLIENT;
		} else if(type == KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal()) {
			certType = SPIKECLIENT;
                } else if(type == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
                        certType = SSLCONFLICTED;
                } else if(type == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			certType = SSLUNKNOWN;
		}
		return certType;
	}
	
	/** Method will return the trusted certificate status
	 * based on an integer value of the trusted field on the KLMCertificate.
	 *  
	 *  @param int state
	 *  @return String
	 */
	private String getTrustedStatus(int state){
		// Starts from "notTrusted" so values other than the two known states still produce a
		// defined string.
		String trusted = NOT_TRUSTED;
		if(state == KLMCertificate.TRUSTED.intValue()){
			trusted = TRUSTED;
		} else if(state == KLMCertificate.NOT_TRUSTED.intValue()){
			trusted = NOT_TRUSTED;
		}
		return trusted;
	}
	
	
	/**
	 * Works out a certificate's status code. Checks run in a fixed order, so a pending certificate
	 * reports "5" even when it has expired, and a pre-active or compromised one reports "4" or "6"
	 * before any date test.
	 */
	private String getStatus(int notificationDays, Date currentDate, KLMCertificate klmCertificate)
	{
		Date certExpDate = klmCertificate.getDeactivationDate();
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(certExpDate);
		Date expirationDate = calendarDate.getTime();
		
		// Pending is tested as the integer 1.
		if (klmCertificate.getPending() == 1) {
			return PENDING_STATUS;
		}
		if (klmCertificate.getState() == KLMConstants.KeyState_PREACTIVE) {
                        return INACTIVE_STATUS;
                }
		if (klmCertificate.getState() == KLMConstants.KeyState_COMPROMISED) {
                        return COMPROMISED_STATUS;
                }
		
                // Expiry is strict: at the exact expiry instant after() is false and the day count
                // is 0, which gives warning rather than expired.
                if (currentDate.after(expirationDate)) {
				return EXPIRED_STATUS;
		}
		// With a 30-day window, a certificate expiring in 10 days gives 10 * 86,400,000 /
		// 86,400,000 = 10.0, which is at most 30, so "2"; one expiring in 45 days gives 45.0 and
		// "1".
		float expirationDays = (expirationDate.getTime() - currentDate.getTime()) / DAY;
		if (expirationDays <= notificationDays) {
				return WARNING_STATUS;
		}
		return NORMAL_STATUS;
		
	}

	/**
	 * Reads certNotifyExpireInDays from configuration; a KLMException from the read propagates to
	 * the caller.
	 */
	private int getNotificationDays() throws KLMException
	{
		int numDays = NOTIFICATION_DAYS_DEFAULT;

		// read certNotifyExpireInDays
		ConfigService configService = ConfigService.getInstance();
		String notificationDays = (String) configService.getConfigEntry(CERT_NOTIFY_EXPIRE_IN_DAYS);
		// Missing, blank or non-numeric values all give 30; for example "abc" falls back to the
		// default, while " 14 " fails parseInt because of its spaces and also gives 30.
		if(notificationDays != null && notificationDays.trim().length() > 0)
		{
			try {
				numDays = Integer.parseInt(notificationDays);
			} catch(NumberFormatException e) {
				// fall back to the default
				numDays = NOTIFICATION_DAYS_DEFAULT;
			}
		}	
		return numDays;
	}
	
	/** 
	 * Simple helper method to formulate the subject Distinguished Name
	 * from a given certificate. Return value has the form:
	 * CN=aaa, OU=bbb, O=ccc, L=ddd, ST=eee, C=fff
	 */
	
	private String formSubjectDistinguishedName (KLMCertificate cert) {
		
		// Components are appended in CN, OU, O, L, ST, C order and empty or missing ones are
		// skipped, so CN "a" with only O "b" gives "CN=a, O=b".
		String dn = "";
		
		// Obtain the subject name.
		Map dnParts = cert.getSubjectNameComponents();
				
		// Get the individual components of the DN.

		String CN = (String) dnParts.get(CN_PARAM);
		if(CN != null && CN.length() > 0) {
			dn = "CN=" + CN;
		}
		String OU = (String) dnParts.get(OU_PARAM);
		if(OU != null && OU.length() > 0) {
			// A separator is added only when something is already written, so the result never
			// starts with ", ".
			if(dn.length() > 0) { dn += ", "; }
			dn += "OU=" + OU;			
		}
		String O = (String) dnParts.get(ORG_PARAM);
		if(O != null && O.length() > 0) {
			if(dn.length() > 0) { dn += ", "; }
			dn += "O=" + O;			
		}
		String L = (String) dnParts.get(LOCALITY_PARAM);
		if(L != null && L.length() > 0) {
			if(dn.length() > 0) { dn += ", "; }
			dn += "L=" + L;			
		}
		String ST = (String) dnParts.get(STATE_PARAM);
		if(ST != null && ST.length() > 0) {
			if(dn.length() > 0) { dn += ", "; }
			dn += "ST=" + ST;			
		}
		String C = (String) dnParts.get(COUNTRY_PARAM);
		if(C != null && C.length() > 0) {
			if(dn.length() > 0) { dn += ", "; }
			dn += "C=" + C;			
		}		
		
		return dn;		
	}
	
	
	/**
	 * Method to make sure issuer distinguished name displays in expected format
	 */
	private String formatIssuerDistinguishedName (String issuerName) {

		// Every comma in the issuer name is replaced with ", ", so "CN=x,O=y" becomes "CN=x, O=y"
		// to match the subject name format.
		String patternStr = ",";
	    String replaceStr = ", ";
	    Pattern pattern = Pattern.compile(patternStr);
	    Matcher matcher = pattern.matcher(issuerName);
	    return matcher.replaceAll(replaceStr);
	}
	
	/** Method for determining if the cert.valiDATE property is true.
	 */
	private boolean certValidateProperty(){
		// Returns true only when cert.valiDATE reads "true" in any case; a missing entry or a read
		// failure gives false.
		String certValidate = null;
		try{
			ConfigService configService = ConfigService.getInstance();
			certValidate = (String) configService.getConfigEntry(CERT_VALIDATE_PROPERTY);
		} catch(KLMException e) {
			debug.trace("console", CLASS_NAME, "validateCert", "Unable to read cert.valiDATE property");
		}
		// The null check comes first so equalsIgnoreCase is never called on null.
		return certValidate != null &&certValidate.equalsIgnoreCase("true") ? true : false;
	}

	private void writeException(String messageId, String messageType, String message, String detailledMessage, HttpServletRequest request, 
		HttpServletResponse response) throws ServletException, IOException {

		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();
		// The detail message is HTML-escaped before it is joined to the localized message with
		// "<br/>", because the UI shows this text as HTML.
		JSONResult result = new JSONResult(1, "", messageId, message + "<br/>" + ServletUtil.escapeHtmlCharacters(detailledMessage));
		out.print("/*" + result.toString() + "*/");
		out.flush();
		out.close();
	}
}
