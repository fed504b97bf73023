/*
 * Serves JSON to a browser page that manages the certificate used for SPIKE devices. GET requests
 * are dispatched on the actionRequest parameter to one of three builders. One lists active SPIKE
 * certificates that still have a key. One lists template defaults plus the configured alias. One
 * reports the current configuration state. POST requests carry a form_data JSON object whose r2
 * radio value picks one of three paths: generate a self-signed certificate, generate a certificate
 * request, or choose an existing certificate. Every successful path ends by writing the alias to
 * the SPIKE_CERTALIAS config entry. Every body is wrapped in a block comment. Failures produce a
 * resultCode of failure with a localized message.
 */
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
 * Servlet implementation class SPIKECertConfigServlet
 */
public class SPIKECertConfigServlet extends HttpServlet implements Servlet {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 5265961952372016301L;
    private static final String CLASS_NAME = SPIKECertConfigServlet.class.getName();
    private static final KMSDebug debug = KMSDebug.getInstance();
    /**
     * Values of the actionRequest parameter that doGet compares case-insensitively; any other
     * value, or no parameter at all, leaves the response body empty.
     */
    private static final String ACTION_GET_SPIKE_CERTIFICATES = "getSPIKECertificates";
    private static final String ACTION_GET_SPIKE_CERTIFICATE_SETTINGS = "getSPIKECertificateSettings";
    private static final String ACTION_GET_CURRENT_SPIKE_CONFIGURATION = "getCurrentSPIKEConfig";
    /**
     * Config key holding the alias of the certificate in use; each successful doPost branch writes
     * it and the GET builders read it back.
     */
    private static final String SPIKE_CERTALIAS = "config.keystore.IKEV2SERVER.certalias";
    /**
     * JSON key and placeholder used by getCurrentSPIKEConfiguration; notConfigured stands in when
     * the alias is blank or cannot be read.
     */
    private static final String CURRENT_SPIKE = "currentSPIKE";
    private static final String SPIKE_CLIENTS_DEFINED = "spikeClientsDefined";
    private static final String NOT_CONFIGURED = "notConfigured";
    
    /**
     * This method handles an AJAX get call and return SPIKE certificates or SPIKE certificate settings
     * depending on the action
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Encoding and cache headers are set before getOutputStream is called so that they apply
        // to every branch, including the error paths.
        request.setCharacterEncoding("UTF-8");         
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control","no-store");  
        response.setDateHeader("Expires", 0); 
        ServletOutputStream out = response.getOutputStream();
        // The constant is the receiver of equalsIgnoreCase, so a null parameter just fails every
        // comparison instead of throwing.
        String actionRequest = request.getParameter("actionRequest");
        if (ACTION_GET_SPIKE_CERTIFICATES.equalsIgnoreCase(actionRequest)) {
            try {      
                out.print("/*" + getSPIKECertificates() + "*/");
            } catch (Exception ex) {
                // The localized text and the exception message are joined with an HTML line break.
                // writeException prints to and closes the stream itself, which is why this branch
                // returns before the shared flush and close.
                String messageId = "CTGKM0111E";
                String messageType = "error";
                PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0111E");
                writeException(messageId, messageType, message + "<br/>"+ ex.getMessage() ,request, response);
                return;
            }
        } else if(ACTION_GET_SPIKE_CERTIFICATE_SETTINGS.equalsIgnoreCase(actionRequest)){
            try {
                // getSPIKECertificateSettings rethrows any failure, so template or config errors
                // surface here as CTGKM0205E.
                out.print("/*" + getSPIKECertificateSettings() + "*/");
            } catch (Exception ex) {
                String messageId = "CTGKM0205E";
                String messageType = "error";
                PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0205E");
                writeException(messageId, messageType, message + "<br/>"+ ex.getMessage() ,request, response);
                return;
            }
        }else if(ACTION_GET_CURRENT_SPIKE_CONFIGURATION.equalsIgnoreCase(actionRequest)){
            // getCurrentSPIKEConfiguration catches its own failures and always returns an object,
            // so this branch needs no handler.
            out.print("/*" + getCurrentSPIKEConfiguration() + "*/");        
        }

        // Reached after a successful print or an unmatched action; in the second case the client
        // receives an empty body.
        out.flush();
        out.close();
    }

    /**
     * Get SPIKE certificates as a JSON objects
     * @return String representation of a JSON objects that contains SPIKE certificates information
     * @throws Exception
     */
    
    private String getSPIKECertificates() throws Exception {
        debug.entry("console", CLASS_NAME, "getSPIKECertificates()");
        JSONArray certificates = new JSONArray();
        // Stays null if the search throws, which the check below treats the same as an empty
        // result.
        Collection kcmCol = null;
        try{
            KLMCertificate klmCertTemp = new KLMCertificate();
            // The search template selects certificates in the ACTIVE state whose device type
            // equals the ordinal of the SPIKE device type.
            klmCertTemp.setState(KLMConstants.KeyState_ACTIVE);
            klmCertTemp.setDeviceType(KLMDeviceType.DefaultDeviceType.SPIKE.ordinal());
            debug.trace("console", CLASS_NAME, "getSPIKECertificates", "SPIKECert search request template for ACTIVE/SPIKE certs: " + klmCertTemp);
            KeyCertManagement kcm = KeyCertManagement.getInstance();
            kcmCol = kcm.searchCertificates(klmCertTemp);
           
        } 
         catch(Exception exc1){
            // A failed search is only logged, so the method still returns a valid result with an
            // empty items array.
            debug.trace("console", CLASS_NAME, "getSPIKECertificates", "empty cert list");
        }

        if(kcmCol != null && !kcmCol.isEmpty()){
            ConfigService configService = ConfigService.getInstance();
            // The keystore name scopes the per-certificate key lookup below to the configured
            // keystore.
            String keyStoreName = (String) configService.getConfigEntry("config.keystore.name");
            KeyCertManagement kcm = KeyCertManagement.getInstance();
            Iterator kcmIter = kcmCol.iterator();
    
            while(kcmIter.hasNext()){
                KLMCertificate next = (KLMCertificate) kcmIter.next();
                String nameVal = next.getAlias();
                // Find the keys associated with the certificate
                KLMKey attrTemplate = new KLMKey();
                // Looks up keys that share the certificate's alias in that keystore. A certificate
                // with no matching key is left out of the list.
                attrTemplate.setAlias(nameVal);
                attrTemplate.setKeyStoreName(keyStoreName);
                Collection<KLMKey> keys = kcm.searchKeys(attrTemplate);
                if(keys != null && !keys.isEmpty()){ // if the associated key  is NOT deleted, then add the cert Alias to the JSON object to be returned.
                    JSONObject v = new JSONObject();
                    // The alias fills both fields, so alias srv1 yields
                    // {"type":"srv1","label":"srv1"}. The type field must be unique because the
                    // result names it as the identifier.
                    v.put("type", nameVal);
                    v.put("label", nameVal);
                    certificates.add(v);
                }
            } 
        }
        else {
            debug.trace("console", CLASS_NAME, "getSPIKECertificates", "empty cert list");
        }
        
            JSONObject result = new JSONObject();
            // The result shape is {"identifier":"type","items":[...]}; with no certificates, items
            // is an empty array.
            result.put("identifier", "type");
            result.put("items", certificates);
            debug.trace("console", CLASS_NAME, "getSPIKECertficates", "Result: " + result.toString());
            debug.exit("console", CLASS_NAME, "getSPIKECertificates()");
            return result.toString();
        
    }

    /**
     * get the translation for SPIKE certificate settings from template list
     * @return String representation of SPIKE settings translation information
     * @throws Exception
     */
    private String getSPIKECertificateSettings() throws Exception {
        debug.entry("console", CLASS_NAME, "getSPIKECertificateSettings");
        try{
            JSONObject result = new JSONObject();
            result.put("identifier", "type");
            JSONArray array = new JSONArray();
            
            TemplateService templateService = TemplateService.getInstance();
            // The panel template's defaults map supplies the labels; the value is cast through
            // Object before being cast to KLMUITemplate.
            KLMUITemplate template = (KLMUITemplate) (Object) templateService.getTemplate("UI_CONFIG_CERIFICATE_PANEL");
            Map defaults = template.getDefaults();
            Iterator itr = defaults.keySet().iterator();
            while (itr.hasNext()) {
                // Each defaults entry becomes {"type": key, "name": value}, in the map's iteration
                // order.
                JSONObject prop = new JSONObject();
                String key = (String) itr.next();
                prop.put("type", key);
                prop.put("name", defaults.get(key));
                array.add(prop);
            }
    
            // Now query the config for the SPIKE certificate currently in use.
            debug.trace("console", CLASS_NAME, "getSPIKECertificateSettings", "SPIKECert Servlet: Calling config to get current SPIKE cert");
            ConfigService conf = ConfigService.getInstance();
            // May be null when no SPIKE certificate has been configured; the null is stored as
            // defval unchanged.
            String defaultSpikeCert = (String) conf.getConfigEntry(SPIKE_CERTALIAS);
    
            JSONObject v = new JSONObject();
            // A fixed DEFAULT_CONF_CERT entry is appended after all template entries so the client
            // can find the current alias by type.
            v.put("type", "DEFAULT_CONF_CERT");
            v.put("defval", defaultSpikeCert);
            array.add(v);
    
            result.put("items", array);
            debug.trace("console", CLASS_NAME, "getSPIKECertificateSettings", result.toString());      
            return result.toString();
        } catch(Exception exc){
            // The stack trace is printed and the exception rethrown so doGet can report it as
            // CTGKM0205E.
            exc.printStackTrace();
            throw exc;
        }
    }

    /**
     * This method handles an AJAX call to configure SPIKE certificates
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");         
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control","no-store");  
        response.setDateHeader("Expires", 0); 
        ServletOutputStream out = response.getOutputStream();
        debug.entry("console", CLASS_NAME, "doPost");
        // The raw form_data string is traced before parsing, so it appears in the log even when
        // parsing fails.
        debug.trace( "console", CLASS_NAME, "doPost","This is the request"+request.getParameter("form_data"));        
        try 
        {
        // Process the form data first         
        JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
        // r2 selects the path: 1 is self-signed, 2 is a third-party request, 3 is an existing
        // certificate. Any other value skips all three branches and still reports success.
        String radioSelection = ServletUtil.getPropertyFromJSONObject(formData, "r2");
        
        // Test radioSelection here. The first one is for a self-signed cert, the second one is for the 3rd party CA-signed cert and 
        // The third is for selecting an existing cert. 
        
        if(radioSelection.equals("1")) // This is test for redio button 1, self-signed cert
        {
            debug.trace( "console", CLASS_NAME, "doPost","Radio1, self-signed, selection");
            String ksa1Item = ServletUtil.getPropertyFromJSONObject(formData, "KSAlias");
            String fln1Item = ServletUtil.getPropertyFromJSONObject(formData, "FLName");
            
            // Alias and the FLName field are required. The thrown message is caught by the outer
            // handler, so the client sees CTGKM0113E text, a line break, then CTGKM0114E text.
            if(ksa1Item.equalsIgnoreCase("") || fln1Item.equalsIgnoreCase("")){
                // give error here
                PropertyResource pr = new PropertyResource (request.getLocale(),"com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0114E");
                throw new Exception(message);
            }
            // Generate the self-signed certificate
            try {
                
            ConfigService conf1 = ConfigService.getInstance();
            String keyStoreName = (String) conf1.getConfigEntry("config.keystore.name");
            debug.trace( "console", CLASS_NAME, "doPost","SPIKECert Servlet: config.keystore.name name ="+keyStoreName);
        
            KeyCertManagement kcm = KeyCertManagement.getInstance();
            // Validity and algorithm strings are passed through as entered, with no parsing here.
            String validTime1Item = ServletUtil.getPropertyFromJSONObject(formData, "ValidTime");
            String algo1Item = ServletUtil.getPropertyFromJSONObject(formData, "Algorithm");
            // Optional name fields that arrive empty are turned into null before generation; each
            // field is read twice, once for the test and once for the value.
            String ou1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "OUName").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "OUName");
            String org1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "ORGName").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "ORGName");
            String c1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "CITYName").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "CITYName");
            String s1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "StateName").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "StateName");
            String co1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "COName").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "COName");
            
            // Creates the certificate in the configured keystore under the SPIKE device type name;
            // the eighth argument is passed as null.
            kcm.generateSelfSignedCertificate(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(), ksa1Item, fln1Item, 
                                              ou1Item, org1Item, c1Item, s1Item, null, co1Item, validTime1Item, 
                                              keyStoreName, algo1Item);
            // Make the new certificate the default SPIKE certificate
            conf1.updateConfigEntry(SPIKE_CERTALIAS, ksa1Item.toLowerCase());
            }
            catch(Exception exc) { 
                // Rethrown to the outer handler, which reports CTGKM0113E with this exception's
                // message.
                exc.printStackTrace(); 
                throw exc; 
               }
  
        }
        else if (radioSelection.equalsIgnoreCase("2"))
        {
            debug.trace( "console", CLASS_NAME, "doPost","Radio2, third-party, selection");
            // The third-party form uses the same fields with a 2 suffix, and applies the same
            // required-field check and error message.
            String ksa1Item = ServletUtil.getPropertyFromJSONObject(formData, "KSAlias2");
            String fln1Item = ServletUtil.getPropertyFromJSONObject(formData, "FLName2");
            
            if(ksa1Item.equalsIgnoreCase("") || fln1Item.equalsIgnoreCase("")){
                // give error here
                PropertyResource pr = new PropertyResource (request.getLocale(),"com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0114E");
                throw new Exception(message);
            }
            // Generate the certificate request
            try {
                
            ConfigService conf1 = ConfigService.getInstance();
            String keyStoreName = (String) conf1.getConfigEntry("config.keystore.name");
            debug.trace( "console", CLASS_NAME, "doPost","SPIKECert Servlet: config.keystore.name name ="+keyStoreName);
        
            KeyCertManagement kcm = KeyCertManagement.getInstance();
            String validTime1Item = ServletUtil.getPropertyFromJSONObject(formData, "ValidTime2");
            String algo1Item = ServletUtil.getPropertyFromJSONObject(formData, "Algorithm2");
            String ou1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "OUName2").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "OUName2");
            String org1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "ORGName2").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "ORGName2");
            String c1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "CITYName2").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "CITYName2");
            String s1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "StateName2").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "StateName2");
            String co1Item =  (ServletUtil.getPropertyFromJSONObject(formData, "COName2").equals(""))? null : ServletUtil.getPropertyFromJSONObject(formData, "COName2");
            
            // Creates a certificate request instead of a certificate; it takes one more argument
            // than the self-signed call, also passed as null.
            kcm.generateCertRequest(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(), ksa1Item, fln1Item, 
                                              ou1Item, org1Item, c1Item, s1Item, null, co1Item, validTime1Item, 
                                              keyStoreName, null, algo1Item);
            // Make the requested certificate the default SPIKE certificate
            conf1.updateConfigEntry(SPIKE_CERTALIAS, ksa1Item);
            }
            catch(Exception exc) { 
                exc.printStackTrace(); 
                throw exc; 
               }
              
        }
        else if (radioSelection.equalsIgnoreCase("3"))
        {
            debug.trace( "console", CLASS_NAME, "doPost","Radio3, existing certificate, selection");
            // cert carries the alias of the existing certificate picked in the form; an empty
            // value fails with CTGKM0115E.
            String certSel = ServletUtil.getPropertyFromJSONObject(formData, "cert");
            if(certSel.equalsIgnoreCase("")){
                PropertyResource pr = new PropertyResource (request.getLocale(),"com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0115E");
                throw new Exception(message);
            }
            
            try {
            ConfigService conf1 = ConfigService.getInstance();
            String keyStoreName = (String) conf1.getConfigEntry("config.keystore.name");
            debug.trace( "console", CLASS_NAME, "doPost"," call config to update the SPIKE Default Cert");
           
            //if it is not null, then check out with key certManagement to see if it is a exist certificate
            KeyCertManagement kcm = KeyCertManagement.getInstance();
            // Confirms the alias exists in the configured keystore before it is written to config;
            // a null result fails with CTGKM0116E and leaves the config entry unchanged.
            KLMCertificate klmCert =  kcm.searchCertificate(certSel, keyStoreName);
            if(klmCert == null){
                PropertyResource pr = new PropertyResource (request.getLocale(),"com.ibm.tklm.messages.");
                String message = pr.getString("CTGKM0116E");
                throw new Exception(message);
            }
            // update the config with the selected cert.
            conf1.updateConfigEntry(SPIKE_CERTALIAS, certSel);
            } catch(Exception exc) { 
               exc.printStackTrace(); 
               throw exc; 
              }
        } 
 
 
        //report result back 
        debug.exit("console", CLASS_NAME, "doPost");
        // The success body is built after the config update, so its currentSettings already shows
        // the newly chosen alias.
        out.print("/*" + getResult() + "*/");
        out.flush();
        out.close();
        } catch (Exception ex) {
            // Catches validation and backend failures alike; the client message is CTGKM0113E
            // text, a line break, then the inner exception's message.
            debug.trace("console", CLASS_NAME, "doPost", ex);
            String messageId = "CTGKM0113E";
            String messageType = "error";
            
            PropertyResource pr = new PropertyResource (request.getLocale(),"com.ibm.tklm.messages.");
            String message = pr.getString("CTGKM0113E");
            // Failure responses also carry currentSettings, so the page can show the configuration
            // that remains in effect.
            out.print("/*" + getResult(messageId, messageType, message + "<br/>"+ ex.getMessage()) + "*/");
            out.flush();
            out.close();
            
        }
    }
    

    /**
     * Get the current SPIKE settings as a JSON object
     * @return JSON object that contains information of current SPIKE settings
     */
    private JSONObject getCurrentSPIKEConfiguration(){
        debug.entry("console", CLASS_NAME, "getCurrentSPIKEConfiguration");
        JSONObject current = new JSONObject();
        try {
            ConfigService configService = ConfigService.getInstance();
            String currentSPIKECert = (String) configService.getConfigEntry(SPIKE_CERTALIAS);
                // A null or whitespace-only alias is reported as notConfigured, the same as when
                // reading the config throws.
                if(currentSPIKECert != null && currentSPIKECert.trim().length() > 0){
                    current.put(CURRENT_SPIKE, currentSPIKECert);
                } else {
                    current.put(CURRENT_SPIKE, NOT_CONFIGURED);
                }
        }catch(Exception ex){
            current.put(CURRENT_SPIKE, NOT_CONFIGURED);
        }
        try{
            debug.trace("console", CLASS_NAME, "getCurrentSPIKEConfiguration", "Query for existing SPIKE Client Certificates");
            KLMCertificate searchParams = new KLMCertificate();
            // Trusted certificates of the SPIKEClient device type count as defined clients.
            searchParams.setDeviceType(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
            searchParams.setTrusted(KLMCertificate.TRUSTED);
            KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
            Collection klmCertList = keyCertManagement.searchCertificates(searchParams);
            // Any failure, including a null collection from the search, is caught below and
            // reported as "false".
            if(!klmCertList.isEmpty()){
                current.put(SPIKE_CLIENTS_DEFINED, "true");
            }else{
                current.put(SPIKE_CLIENTS_DEFINED, "false");
            }
        }catch(Exception ex){
            current.put(SPIKE_CLIENTS_DEFINED, "false");
        }
        debug.trace("console", CLASS_NAME, "getCurrentSPIKEConfiguration", current.toString());
        debug.exit("console", CLASS_NAME, "getCurrentSPIKEConfiguration()");
        // Always contains both keys, e.g.
        // {"currentSPIKE":"notConfigured","spikeClientsDefined":"false"} when nothing can be read.
        return current;
    }

    /**
     * Builds the failure envelope for doPost; it calls getCurrentSPIKEConfiguration, so every
     * error response also triggers a config read and a certificate search.
     */
    private String getResult(String messageId, String messageType, String message) {
        JSONObject result = new JSONObject();
        result.put("resultCode", "failure");
        result.put("messageId", messageId);
        result.put("messageType", messageType);
        result.put("message", message);
        JSONObject settings = getCurrentSPIKEConfiguration();
        result.put("currentSettings", settings);
        return result.toString();
    }

    /**
     * Builds the success envelope for doPost, made of resultCode success plus the current
     * settings.
     */
    private String getResult() {
        JSONObject result = new JSONObject();
        result.put("resultCode", "success");
        JSONObject settings = getCurrentSPIKEConfiguration();
        result.put("currentSettings", settings);
        return result.toString();
    }
    /**
     * Writes the GET failure envelope and closes the stream. Unlike getResult, it does not include
     * currentSettings, and the request argument is not read.
     */
    private void writeException(String messageId, String messageType,  String message,HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Cache-Control","no-store");  
        response.setDateHeader("Expires", 0); 
        ServletOutputStream out = response.getOutputStream();   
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
