package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.KLMConstants;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.mbeanclient.TemplateService;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state; each handler fetches ConfigService, KeyCertManagement and
 * TemplateService through getInstance on every call.
 */
public class SSLCertConfigServlet extends HttpServlet implements Servlet {

    private static final long serialVersionUID = 4027812245383978074L;
    private static final String CLASS_NAME = SSLCertConfigServlet.class
            .getName();
    /**
     * Shared tracing facility; every entry, trace and exit call passes the "console" component and
     * CLASS_NAME.
     */
    private static final KMSDebug debug = KMSDebug.getInstance();

    // servlet actions
    private static final String ACTION_GET_SSL_CERTIFICATES = "getSSLCertificates";
    /**
     * Value of actionRequest that selects getSSLCertificateSettings; matched ignoring case, like
     * the other action values.
     */
    private static final String ACTION_GET_SSL_CERTIFICATE_SETTINGS = "getSSLCertificateSettings";
    /**
     * Value of actionRequest that selects getCurrentSSLConfiguration, the only GET action whose
     * failures never reach writeException.
     */
    private static final String ACTION_GET_CURRENT_SSL_CONFIGURATION = "getCurrentSSLConfig";

    // servlet parameters
    private static final String SSL_CERTALIAS = "config.keystore.ssl.certalias";
    /**
     * JSON key under which getCurrentSSLConfiguration reports the configured SSL alias, or
     * NOT_CONFIGURED.
     */
    private static final String CURRENT_SSL = "currentSSL";
    /**
     * JSON key holding the string "true" or "false", depending on whether any trusted SSL client
     * certificate was found.
     */
    private static final String SSL_CLIENTS_DEFINED = "sslClientsDefined";
    /**
     * Placeholder reported in place of an alias when the config entry is null, blank or
     * unreadable.
     */
    private static final String NOT_CONFIGURED = "notConfigured";

    /**
     * Dispatches on actionRequest. A missing or unknown value matches no branch, so the client
     * gets an empty body that is still flushed and closed.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // set request encoding to utf-8
        request.setCharacterEncoding("UTF-8");

        // set response encoding to utf-8
        response.setCharacterEncoding("UTF-8");
        // disable caching
        response.setHeader("Cache-Control", "no-store");
        // An Expires date of 0 marks the reply as already stale, which adds to the no-store header
        // so that repeated GETs always reach the server.
        response.setDateHeader("Expires", 0);

        // The stream is opened before the action runs. On failure, writeException reuses the same
        // response stream and closes it itself, which is why the error branches return without
        // reaching the flush and close below.
        ServletOutputStream out = response.getOutputStream();

        // equalsIgnoreCase on a constant receiver returns false for a null parameter, so an absent
        // actionRequest is handled without a null check.
        String actionRequest = request.getParameter("actionRequest");
        if (ACTION_GET_SSL_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
            try {
                out.print("/*" + getSSLCertificates() + "*/");
            } catch (Exception ex) {
                // The message id
                String messageId = "CTGKM0110E";
                // The message type
                String messageType = "error";
                // Resolves the localized text with the request's locale against the
                // com.ibm.tklm.messages. resource prefix. The exception's own message is appended
                // after a <br/> so the client can show both.
                PropertyResource pr = new PropertyResource(request.getLocale(),
                        "com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0110E");
                // writeException builds a failure object without currentSettings, unlike the
                // failure replies of doPost.
                writeException(messageId, messageType, message + "<br/>" + ex.getMessage(), request,
                        response);
                return;
            }
        } else if (ACTION_GET_SSL_CERTIFICATE_SETTINGS
                .equalsIgnoreCase(actionRequest)) {
            try {
                out.print("/*" + getSSLCertificateSettings() + "*/");
            } catch (Exception ex) {
                // The message id
                String messageId = "CTGKM0110E";
                // The message type
                String messageType = "error";
                PropertyResource pr = new PropertyResource(request.getLocale(),
                        "com.ibm.tklm.messages.");
                // This branch sends message id CTGKM0110E but takes its text from key CTGKM0205E.
                String message = pr.getString("CTGKM0205E");
                writeException(messageId, messageType, message + "<br/>" + ex.getMessage(), request,
                        response);
                return;
            }
        } else if (ACTION_GET_CURRENT_SSL_CONFIGURATION
                .equalsIgnoreCase(actionRequest)) {
            // Needs no try block because getCurrentSSLConfiguration catches its own failures and
            // falls back to default values.
            out.print("/*" + getCurrentSSLConfiguration() + "*/");
        }
        // Reached only on the success paths; the error paths have already closed the stream inside
        // writeException.
        out.flush();
        out.close();
    }

    /**
     * Lists the active SSL certificates whose alias has at least one key in the configured
     * keystore. Failures in the first search are swallowed; failures while checking keys propagate
     * to doGet.
     */
    private String getSSLCertificates() throws Exception {
        debug.entry("console", CLASS_NAME, "getSSLCertificates()");
        Collection kcmCol = null;

        // return empty array if there are no certificates
        JSONArray certificates = new JSONArray();

        // If building or running the search throws, kcmCol stays null and the method returns an
        // empty items array rather than failing.
        try {
            KLMCertificate klmCertTemp = new KLMCertificate();
            // The template works as a filter: only the fields set here (ACTIVE state and the SSL
            // device type ordinal) restrict the search.
            klmCertTemp.setState(KLMConstants.KeyState_ACTIVE);
            klmCertTemp
                    .setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
            debug.trace("console", CLASS_NAME, "getSSLCertificates",
                    "SSlCert search request template for ACTIVE/SSL certs: "
                            + klmCertTemp);
            KeyCertManagement kcm = KeyCertManagement.getInstance();
            kcmCol = kcm.searchCertificates(klmCertTemp);
        } catch (Exception exc1) {
            debug.trace("console", CLASS_NAME, "getSSLCertificates",
                    "empty cert list");

        }
        // Covers both a failed search (null) and a search that ran but found nothing.
        if (kcmCol != null && !kcmCol.isEmpty()) {
            ConfigService configService = ConfigService.getInstance();
            // The keystore name is read once for the whole loop. Each key lookup below is scoped
            // to this keystore, so keys held in other keystores do not count.
            String keyStoreName = (String) configService
                    .getConfigEntry("config.keystore.name");

            KeyCertManagement kcm = KeyCertManagement.getInstance();

            Iterator kcmIter = kcmCol.iterator();
            while (kcmIter.hasNext()) {
                // only list aliases that have at least one key in the key store

                KLMCertificate next = (KLMCertificate) kcmIter.next();
                String nameVal = next.getAlias();

                KLMKey attrTemplate = new KLMKey();
                attrTemplate.setAlias(nameVal);
                attrTemplate.setKeyStoreName(keyStoreName);

                // A KLMKey carrying only an alias and a keystore name serves as the search
                // template. Any exception here leaves the method and is reported by doGet as
                // CTGKM0110E.
                Collection<KLMKey> keys = kcm.searchKeys(attrTemplate);

                // Certificates without a matching key are skipped. For example, if aliases a and b
                // are active but only a has a key, only a is listed.
                if (keys == null || keys.isEmpty()) {

                    continue;
                }
                // The alias fills both type and label. type is the item identifier declared below,
                // and ks_uuid carries the certificate's UUID for the client.
                JSONObject v = new JSONObject();
                v.put("type", nameVal);
                v.put("label", nameVal);
                v.put("ks_uuid", next.getUUID());
                certificates.add(v);
            }

        } else {
            debug.trace("console", CLASS_NAME, "getJASONString",
                    "empty cert list");
        }

        // Produces a store-style object, for example
        // {"identifier":"type","items":[{"type":"a","label":"a","ks_uuid":"..."}]}. With no
        // matches, items is an empty array.
        JSONObject result = new JSONObject();
        // set identifier attribute
        result.put("identifier", "type");
        result.put("items", certificates);
        debug.trace("console", CLASS_NAME, "getSSLCertficates", "Result: " + result.toString());
        debug.exit("console", CLASS_NAME, "getSSLCertificates()");
        return result.toString();
    }

    /**
     * Builds the initial values for the certificate panel. Each default from the UI template
     * becomes an item, and the currently configured SSL alias is appended last as
     * DEFAULT_CONF_CERT.
     */
    private String getSSLCertificateSettings() throws Exception {
        debug.entry("console", CLASS_NAME, "getSSLCertificateSettings");

        try {
            JSONObject result = new JSONObject();
            // set identifier attribute
            result.put("identifier", "type");
            JSONArray array1 = new JSONArray();
            // defaults of the certificate configuration panel
            TemplateService templateService = TemplateService.getInstance();
            // The template key must match the name registered with TemplateService. If getTemplate
            // returns null, the next line throws and the caller reports CTGKM0205E text.
            KLMUITemplate template = (KLMUITemplate) templateService
                    .getTemplate("UI_CONFIG_CERIFICATE_PANEL");
            // Each map entry becomes {"type": key, "name": value}. The order follows the map's own
            // key iteration order.
            Map defaults = template.getDefaults();
            Iterator itr = defaults.keySet().iterator();
            while (itr.hasNext()) {
                JSONObject prop = new JSONObject();
                String key = (String) itr.next();
                prop.put("type", key);
                prop.put("name", defaults.get(key));
                array1.add(prop);

            }

            debug.trace("console", CLASS_NAME, "getSSLCertificateSettings",
                    "SSLCert Servlet: Calling config to get current SLL cert");

            ConfigService conf1 = ConfigService.getInstance();

            // get the default SSL Cert
            String defaultSSLCert = (String) conf1
                    .getConfigEntry(SSL_CERTALIAS);
            // defval may be null when the alias is not configured; the item is added either way,
            // so the client always finds DEFAULT_CONF_CERT.
            JSONObject v = new JSONObject();
            v.put("type", "DEFAULT_CONF_CERT");
            v.put("defval", defaultSSLCert);
            array1.add(v);

            result.put("items", array1);
            debug.trace("console", CLASS_NAME, "getSSLCertificateSettings",
                    result.toString());
            
            return result.toString();
        } catch (Exception exc) {
            // The stack trace is printed before rethrowing so the cause reaches the server log;
            // doGet then turns it into a failure reply.
            exc.printStackTrace();
        	throw exc;
        }
    }

    /**
     * Applies the panel's radio choice. Every exception, including the validation errors thrown on
     * purpose, ends in the outer catch, which replies with a CTGKM0112E failure object. Any r1
     * value other than 1, 2 or 3 changes nothing, yet still returns a success reply.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // set request encoding to utf-8
        request.setCharacterEncoding("UTF-8");
        // set response encoding to utf-8
        response.setCharacterEncoding("UTF-8");
        // disable caching
        response.setHeader("Cache-Control", "no-store");
        response.setDateHeader("Expires", 0);

        ServletOutputStream out = response.getOutputStream();

        debug.entry("console", CLASS_NAME, "doPost");

        debug.trace("console", CLASS_NAME, "doPost", "This is the request"
                + request.getParameter("form_data"));

        try {
            // The form is sent as one JSON string in the form_data parameter, and each field is
            // read from it by name.
            JSONObject formData = JSONObject.parse(request
                    .getParameter("form_data"));
                        
            // get the radio button selection
            String radioSelection = ServletUtil
                    .getPropertyFromJSONObject(formData, "r1");

            // Radio value "1" is compared case-sensitively, while "2" and "3" use
            // equalsIgnoreCase. For digit strings this gives the same result.
            if (radioSelection.equals("1")) {
                // Radio 1, self-signed certificates, call KMS methods
                debug.trace("console", CLASS_NAME, "doPost", "Radio1, self-signed, selection");
                String ksa1Item = ServletUtil.getPropertyFromJSONObject(
                        formData, "KSAlias");
                String fln1Item = ServletUtil.getPropertyFromJSONObject(
                        formData, "FLName");
                // An empty alias or common name aborts before any keystore work. The localized
                // CTGKM0114E text becomes the detail in the outer failure reply.
                if (ksa1Item.equalsIgnoreCase("")
                        || fln1Item.equalsIgnoreCase("")) {
                    
                    PropertyResource pr = new PropertyResource(request.getLocale(),
                            "com.ibm.tklm.messages.");
                    String message = pr.getString("CTGKM0114E");
                    throw new Exception(message);
                }

                try {

                    ConfigService conf1 = ConfigService.getInstance();

                    String keyStoreName = (String) conf1
                            .getConfigEntry("config.keystore.name");
                    debug.trace("console", CLASS_NAME, "doPost",
                                    "SSLCert Servlet: config.keystore.name name ="
                                            + keyStoreName);
                    KeyCertManagement kcm = KeyCertManagement.getInstance();
                    
                    // get ValidTime
                    String validTime1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "ValidTime");
                    
                    // May not be initialized -- convert to null value if empty
                    String ou1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "OUName").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "OUName");
                    // Optional subject fields come back as empty strings when left blank and are
                    // turned into null before the call. Each ternary reads the field twice.
                    String org1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "ORGName").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "ORGName");
                    String c1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "CITYName").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "CITYName");
                    String s1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "StateName").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "StateName");
                    String co1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "COName").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "COName");                    
                    String alogrithm1Item = ServletUtil
                            .getPropertyFromJSONObject(formData, "Algorithm");

                    // Arguments are passed by position: device type name, alias, common name, OU,
                    // organization, city, state, a null slot, country, validity, keystore name and
                    // algorithm. Reordering any of them would shift the values into the wrong
                    // fields.
                    kcm.generateSelfSignedCertificate(
                            KLMDeviceType.DefaultDeviceType.SSL
                                    .getDeviceTypeName(),
                            ksa1Item, fln1Item,
                            ou1Item,
                            org1Item,
                            c1Item,
                            s1Item,
                            null,
                            co1Item,
                            validTime1Item, keyStoreName, alogrithm1Item);
                    // Updated only after generation succeeds, so a failed generation leaves the
                    // previous SSL alias in place. The alias is stored exactly as entered.
                    conf1.updateConfigEntry(SSL_CERTALIAS, ksa1Item);
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    throw exc;
                }
                
           } else if (radioSelection.equalsIgnoreCase("2")) {

                // Radio 2, third-party certificates, call KMS methods
                debug.trace("console", CLASS_NAME, "doPost", "Radio2, third-party, selection");
               // Radio 2 reads the same fields as radio 1, but each field name ends in 2, because
               // the form keeps a separate set of inputs for each option.
               String ksa1Item = ServletUtil.getPropertyFromJSONObject(
                        formData, "KSAlias2");
                String fln1Item = ServletUtil.getPropertyFromJSONObject(
                        formData, "FLName2");
                if (ksa1Item.equalsIgnoreCase("")
                        || fln1Item.equalsIgnoreCase("")) {
                    
                    PropertyResource pr = new PropertyResource(request.getLocale(),
                            "com.ibm.tklm.messages.");
                    String message = pr.getString("CTGKM0114E");
                    throw new Exception(message);
                }

                try {

                    ConfigService conf1 = ConfigService.getInstance();

                    String keyStoreName = (String) conf1
                            .getConfigEntry("config.keystore.name");
                    debug.trace("console", CLASS_NAME, "doPost",
                                    "SSLCert Servlet: config.keystore.name name ="
                                            + keyStoreName);
                    KeyCertManagement kcm = KeyCertManagement.getInstance();
                    
                    // get ValidTime
                    String validTime1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "ValidTime2");
                    
                    // May not be initialized -- convert to null value if empty
                    String ou1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "OUName2").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "OUName2");
                    String org1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "ORGName2").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "ORGName2");
                    String c1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "CITYName2").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "CITYName2");
                    String s1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "StateName2").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "StateName2");
                    String co1Item = ServletUtil.getPropertyFromJSONObject(
                            formData, "COName2").equals("") ? null
                            : ServletUtil.getPropertyFromJSONObject(
                                    formData, "COName2");                    
                    String alogrithm1Item = ServletUtil
                            .getPropertyFromJSONObject(formData, "Algorithm2");

                    // Same argument order as the self-signed call, with one extra null slot before
                    // the algorithm.
                    kcm.generateCertRequest(
                            KLMDeviceType.DefaultDeviceType.SSL
                                    .getDeviceTypeName(),
                            ksa1Item, fln1Item,
                            ou1Item,
                            org1Item,
                            c1Item,
                            s1Item,
                            null,
                            co1Item,
                            validTime1Item, keyStoreName, null, alogrithm1Item);
                    // Unlike radio 1 and radio 3, this branch stores the alias lowercased. For
                    // example, "MySSL" is saved as "mysssl" would be wrong; it is saved as
                    // "myssl".
                    conf1.updateConfigEntry(SSL_CERTALIAS, ksa1Item.toLowerCase());
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    throw exc;
                }
           } else if (radioSelection.equalsIgnoreCase("3")) {
                // existing certificates
                debug.trace("console", CLASS_NAME, "doPost", "Radio3, existing certificate, selection");
                // alias of the selected certificate
                String certSel = ServletUtil.getPropertyFromJSONObject(
                        formData, "cert");

                // Radio 3 requires a selected alias. An empty value gives the CTGKM0115E text.
                if (certSel.equalsIgnoreCase("")) {
                    PropertyResource pr = new PropertyResource(request.getLocale(),
                            "com.ibm.tklm.messages.");
                    String message = pr.getString("CTGKM0115E");
                    throw new Exception(message);
                }

                try {

                    ConfigService conf1 = ConfigService.getInstance();

                    // get the key store - from the config
                    String keyStoreName = (String) conf1
                            .getConfigEntry("config.keystore.name");

                    debug.trace("console", CLASS_NAME, "doPost",
                                    " call config to update the SSL Default Cert");

                    KeyCertManagement kcm = KeyCertManagement.getInstance();
                    // The certificate is looked up by alias within the configured keystore only.
                    KLMCertificate klmCert = kcm.searchCertificate(certSel, keyStoreName);

                    // A missing certificate raises CTGKM0116E before the config is touched, so the
                    // current alias stays unchanged.
                    if (klmCert == null) {
                        PropertyResource pr = new PropertyResource(request.getLocale(),
                                "com.ibm.tklm.messages.");
                        String message = pr.getString("CTGKM0116E");
                        throw new Exception(message);
                    }

                    // update the cert device type if not set
                    if (klmCert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN
                            .ordinal()) {
                        // A certificate whose device type is UNKNOWN is tagged as SSL. The update
                        // is keyed by UUID, and a fresh object carrying only the device type is
                        // used as the update template.
                        String uuid = klmCert.getUUID();
                        klmCert = new KLMCertificate();
                        klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL
                                .ordinal());
                        kcm.updateCertificate(uuid, klmCert);

                    }

                    // update the config
                    conf1.updateConfigEntry(SSL_CERTALIAS, certSel);

                }catch (Exception exc) {
                    exc.printStackTrace();
                    throw exc;
                }
           }
            // Exit is traced only on the success path; the failure path ends with the catch's
            // trace instead.
            debug.exit("console", CLASS_NAME, "doPost");
            // The success reply carries resultCode "success" plus currentSettings, read after the
            // config update, so the client sees the newly chosen alias.
            out.print("/*" + getResult() + "*/");
            out.flush();
            out.close();
            
        } catch (Exception ex) {
            // Catches the validation exceptions thrown above as well as failures from generation,
            // lookup and config updates. All of them become one failure reply with id CTGKM0112E.
            debug.trace("console", CLASS_NAME, "doPost", ex);
            // The message id
            String messageId = "CTGKM0112E";
            // The message type
            String messageType = "error";
            PropertyResource pr = new PropertyResource(request.getLocale(),
                    "com.ibm.tklm.messages.");
            String message = pr.getString("CTGKM0112E");
            // The reply combines the fixed CTGKM0112E text, a <br/>, and the specific cause, for
            // example the CTGKM0114E text when the alias was left empty.
            out.print("/*"
                    + getResult(messageId, messageType, message + "<br/>"
                            + ex.getMessage()) + "*/");
            out.flush();
            out.close();
        }
    }

    /**
     * Each of the two probes has its own try block, so a failure in one still leaves a value for
     * the other. The result always holds both keys.
     */
    private JSONObject getCurrentSSLConfiguration() {
        debug.entry("console", CLASS_NAME, "getCurrentSSLConfiguration");
        JSONObject current = new JSONObject();

        // Get current Classic SSL settings
        try {
            ConfigService configService = ConfigService.getInstance();
            String currentSSLCert = (String) configService
                    .getConfigEntry(SSL_CERTALIAS);
            // Whitespace-only values count as unset. For example, "  " trims to length 0 and is
            // reported as notConfigured.
            if (currentSSLCert != null && currentSSLCert.trim().length() > 0) {
                current.put(CURRENT_SSL, currentSSLCert);
            } else {
                current.put(CURRENT_SSL, NOT_CONFIGURED);
            }
        } catch (Exception ex) {
            current.put(CURRENT_SSL, NOT_CONFIGURED);
        }

        // Check to see if any SSL client certificates exists and are trusted
        try {
            debug.trace("console", CLASS_NAME,
                            "getCurrentSSLConfiguration",
                                    "Query for existing SSL Client Certificates");
            // Searches only for SSL client certificates marked trusted; untrusted ones do not set
            // sslClientsDefined.
            KLMCertificate searchParams = new KLMCertificate();
            searchParams
                    .setDeviceType(KLMDeviceType.DefaultDeviceType.SSLClient
                            .ordinal());
            searchParams.setTrusted(KLMCertificate.TRUSTED);
            KeyCertManagement keyCertManagement;
            keyCertManagement = KeyCertManagement.getInstance();

            Collection klmCertList = keyCertManagement
                    .searchCertificates(searchParams);
            // If the search returns null, isEmpty throws. The catch below then reports "false",
            // the same as an empty result.
            if (!klmCertList.isEmpty()) {
                current.put(SSL_CLIENTS_DEFINED, "true");
            } else {
                current.put(SSL_CLIENTS_DEFINED, "false");
            }
        } catch (Exception ex) {
            current.put(SSL_CLIENTS_DEFINED, "false");
        }
        debug.trace("console", CLASS_NAME, "getCurrentSSLConfiguration",
                current.toString());
        debug.exit("console", CLASS_NAME, "getCurrentSSLConfiguration()");
        return current;
    }

    /**
     * Failure reply for doPost. It includes currentSettings, so the client can redraw the panel
     * after an error.
     */
    private String getResult(String messageId, String messageType,
            String message) {
        JSONObject result = new JSONObject();
        result.put("resultCode", "failure");
        result.put("messageId", messageId);
        result.put("messageType", messageType);
        result.put("message", message);
        JSONObject settings = getCurrentSSLConfiguration();
        result.put("currentSettings", settings);
        return result.toString();
    }

    /**
     * Success reply for doPost, with the freshly read SSL configuration.
     */
    private String getResult() {
        JSONObject result = new JSONObject();
        result.put("resultCode", "success");
        JSONObject settings = getCurrentSSLConfiguration();
        result.put("currentSettings", settings);
        return result.toString();
    }    

    /**
     * Failure writer for the GET actions. It adds no currentSettings and closes the response
     * stream, so the caller must not write after it.
     */
    private void writeException(String messageId, String messageType,
            String message, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // disable caching
        response.setHeader("Cache-Control", "no-store");
        response.setDateHeader("Expires", 0);
        ServletOutputStream out = response.getOutputStream();
        // write exception to output stream
        JSONObject result = new JSONObject();
        result.put("resultCode", "failure");
        result.put("messageId", messageId);
        result.put("messageType", messageType);
        result.put("message", message);
        out.print("/*" + result.toString() + "*/");
        out.flush();
        out.close();
    }
}
