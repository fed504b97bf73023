package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.server.LoginTracker;
import com.ibm.tklm.common.util.OEMVendorProperties;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.KeyServerService;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * DESCRIPTION:  SYSTEMS - IP ADDRESS AND STATUS - JavaScript Object Notation method support
 * 
 */
public class HomeServlet extends HttpServlet implements Servlet {

    private static final long serialVersionUID = 629599494153486864L;

    private static final String CLASS_NAME = HomeServlet.class.getName();
	/**
	 * One shared debug instance; every method here logs under the "console" component with
	 * CLASS_NAME, starting with an entry trace.
	 */
	private static final KMSDebug debug = KMSDebug.getInstance();
	
    /**
     * Keys looked up in vendor properties (OEM_ICON), ConfigService (the switches) or the
     * transport properties (SSL_CERT_ALIAS).
     */
    private static final String OEM_ICON = "oem_icon";
    private static final String STOP_ROUND_ROBIN_PROPERTY = "stopRoundRobinKeyGrps";
    private static final String CERT_VALIDATE_PROPERTY = "cert.valiDATE";
    private static final String SSL_CERT_ALIAS = "config.keystore.ssl.certalias";
    private static final String USER_INIT_CONFIG = "user.gui.init.config";
    private static final String KMIP_BROWSER = "KMIPBrowser";

    /**
     * The request parameter name and its accepted values; doGet matches the values ignoring case,
     * so "GETOEM" also selects the OEM branch.
     */
    public static final String ACTION_REQUEST = "actionRequest";
    public static final String ACTION_GET_OEM = "getOEM";
    public static final String ACTION_GET_SYSTEM_DETAILS = "getSystemDetails";
    public static final String ACTION_GET_HOME_PAGE_ACTIONS = "getHomePageActions";
    public static final String ACTION_LOGIN_ACTION = "login";
    public static final String ACTION_LOGOUT_ACTION = "logout";


	/**
	 * Called by the server (via the service method) to allow a servlet to handle a GET request. 
	 *      
	 * @param HttpServletRequest -  request for the GET operation
	 * @param HttpServletResponse - response to the GET operation
	 * @return void
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		final String METHOD_NAME = "doGet";

		// The request encoding has to be set before getParameter reads the parameters, or it does
		// not apply to them.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

        // no-store plus an Expires date of 0 keep the browser from reusing an earlier JSON answer;
        // writeException sets the same headers for error replies.
        response.setHeader("Cache-Control", "no-store");
        response.setDateHeader("Expires", 0);        
		ServletOutputStream out = response.getOutputStream();
		
		// Null when the parameter is absent; equalsIgnoreCase(null) is false, so no branch runs
		// and only flush and close happen.
		String actionRequest = request.getParameter(ACTION_REQUEST);

		if(ACTION_GET_OEM.equalsIgnoreCase(actionRequest)) {
            try {
                // The builder's string is computed before print runs, so when it throws, nothing
                // has been written and the error result can take the whole body.
                out.print("/*" + getOEMSpecified() + "*/");
            } catch (Exception e) {
                // The return skips the flush and close below, because writeException has already
                // closed the stream.
                handleException(e, METHOD_NAME, "error", "Error getting OEM icon from vendordata.properties", request, response);
                return;
            }
		}
		else if(ACTION_GET_SYSTEM_DETAILS.equalsIgnoreCase(actionRequest)) {
            try {
                out.print("/*" + getSystemDetails() + "*/");
            } catch (Exception e) {
                handleException(e, METHOD_NAME, "error", "Error getting system details for home page", request, response);
                return;
            }
		}
        else if(ACTION_GET_HOME_PAGE_ACTIONS.equalsIgnoreCase(actionRequest)) {
            out.print("/*" + getHomePageActions() + "*/");
        }
        else if(ACTION_LOGIN_ACTION.equalsIgnoreCase(actionRequest)) {
            out.print("/*" + loginAction(request) + "*/");
        }
        else if(ACTION_LOGOUT_ACTION.equalsIgnoreCase(actionRequest)) {
            out.print("/*" + logoutAction(request) + "*/");
        }

		out.flush();
		out.close();
		
	}

    /**
     * Takes the username stored in the session and removes its entry from the login registry,
     * auditing only when an entry was actually there; the status text says which case happened.
     */
    private String logoutAction(HttpServletRequest request) {        
        final String METHOD_NAME = "logoutAction()";
        debug.entry("console", CLASS_NAME, METHOD_NAME);        

        JSONObject data = new JSONObject();
        
        String username = (String) request.getSession().getAttribute("username");
        HttpSession storedsession = LoginTracker.usersLoggedIn.get(username);
        if (storedsession == null) {
            data.put("status", "user is already logged out " + username);
        } else {
            
            // Removal happens before the audit event, so the registry is updated even if the audit
            // write throws.
            LoginTracker.usersLoggedIn.remove(username);
            data.put("status", "user removed from registry " + username);
            TKLMUtil.writeAuditAuthnSuccessEvent(this, "UI logout initiated for user " +  username + " from host " + request.getServerName());
        }
        
        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, METHOD_NAME, result.toString());
        return result.toString();
    }

    /**
     * Puts the current session into the login registry under its username, but only when no
     * session is stored for that name yet. An existing entry keeps the older session object.
     */
    private String loginAction(HttpServletRequest request) {
        final String METHOD_NAME = "loginAction()";
        debug.entry("console", CLASS_NAME, METHOD_NAME);

        JSONObject data = new JSONObject();

        String username = (String) request.getSession().getAttribute("username");
        HttpSession storedsession = LoginTracker.usersLoggedIn.get(username);
        // Default status, replaced below when the user is newly added.
        data.put("status", "already logged in " + username);
        if (storedsession == null) {

            LoginTracker.usersLoggedIn.put(username, request.getSession());
            data.put("status", "added new user to login registry " + username);

        }

        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, METHOD_NAME, result.toString());
        return result.toString();
    }

    /**
     * Called by the server (via the service method) to allow a servlet to handle a POST request. 
     *      
     * @param HttpServletRequest -  request for the POST operation
     * @param HttpServletResponse - response to the POST operation
     * @return void
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            
    }
    
    /**
     * Returns the vendor's oem_icon value as "oemIcon", or "" when the key is missing, null or
     * blank.
     */
    private String getOEMSpecified() throws KLMException {
        final String METHOD_NAME = "getOEMSpecified()";
        debug.entry("console", CLASS_NAME, METHOD_NAME);

        JSONObject data = new JSONObject();

        String oem = "";
        try {
            oem = OEMVendorProperties.getPropertyValue(OEM_ICON);
        } catch (MissingResourceException me) {
            debug.trace("console", CLASS_NAME, METHOD_NAME, "oem_icon not specified in properties file");
        }

        debug.trace("console", CLASS_NAME, METHOD_NAME, "oem: " + oem + "**");

        // Trimming treats whitespace-only values as unset; for example, "  " has trimmed length 0
        // and gives "".
        if (oem != null && oem.trim().length() > 0) {
            data.put("oemIcon", oem);
        } else {
            data.put("oemIcon", "");
        }

        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, METHOD_NAME, result.toString());
        return result.toString();
    }

    /**
     * Builds the host address and key server readiness fields. Only the address lookup is guarded,
     * so an exception from the status calls below goes to doGet's error path.
     */
    private String getSystemDetails() throws KLMException {
        final String METHOD_NAME = "getSystemDetails()";
        debug.entry("console", CLASS_NAME, METHOD_NAME);

        JSONObject data = new JSONObject();

        // Stays "localhost" if the lookup fails or if every resolved address is loopback or
        // link-local.
        String hostname = "localhost";
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getLocalHost(): " + localHost);
            String hostName = localHost.getHostName();
            debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getHostName(): " + hostName);
            debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getAllByName(): ");
            // Resolves every address of the local host name; the order of the array decides which
            // address is shown.
            InetAddress[] ias = InetAddress.getAllByName(hostName);
            String hostAddr = "";
            InetAddress hostInetAddr = null;
            for (int i=0; i < ias.length; i++) {
                debug.trace("console", CLASS_NAME, METHOD_NAME, "    hostAddress: " + ias[i].getHostAddress());
                // The loopback and link-local checks here only add trace lines; the filtering
                // itself happens in the next condition.
                if (ias[i].isLoopbackAddress()) {
                    debug.trace("console", CLASS_NAME, METHOD_NAME, "         Loopback Address - don't display");
                }
                if (ias[i].isLinkLocalAddress()) {
                    debug.trace("console", CLASS_NAME, METHOD_NAME, "         Link Local Address - don't display");
                }
                if ((hostAddr.equals("")) && (!ias[i].isLoopbackAddress() && !ias[i].isLinkLocalAddress())) {
                    hostAddr = ias[i].getHostAddress();
                    hostInetAddr = ias[i];
                }
            }
            if (!hostAddr.equals("")) {
                hostname = hostAddr;
                debug.trace("console", CLASS_NAME, METHOD_NAME, "instanceOf  IPv4: " + (hostInetAddr instanceof Inet4Address));
                debug.trace("console", CLASS_NAME, METHOD_NAME, "instanceOf  IPv6: " + (hostInetAddr instanceof Inet6Address));
            }
        } catch (Exception exc) {
            debug.trace("console", CLASS_NAME, METHOD_NAME, "Unable to get IP Address");
            debug.trace("console", CLASS_NAME, METHOD_NAME, exc);
        }
        data.put("IPAddr", hostname);
        
        
        KeyServerService keyServerService = KeyServerService.getInstance();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatusForUI();
        debug.trace("console", CLASS_NAME, METHOD_NAME, keyServerStatus.toString());
        
        data.put("keyStoreInitialized", keyServerStatus.getKeyStoresInitializedState());
        data.put("TCPTransportsInitialized", keyServerStatus.getTCPTransportsInitializedState());
        data.put("SSLTransportsInitialized", keyServerStatus.getSSLTransportsInitializedState());
        
        Properties transportProperties = keyServerStatus.getTransportProperties();

        // The port values are copied as strings; a missing key gives "" instead of omitting the
        // field.
        if (transportProperties.containsKey("TransportListener.tcp.port")) {
            data.put("TCPport", (String) transportProperties.get("TransportListener.tcp.port"));
        } else {
            data.put("TCPport", "");
        }
        
        // SSLConfigured only needs both keys to be present; their values are not checked, so an
        // empty alias still counts.
        if (transportProperties.containsKey("TransportListener.ssl.port") 
                && transportProperties.containsKey(SSL_CERT_ALIAS)) {
            data.put("SSLConfigured", true);                
        } else {
            data.put("SSLConfigured", false);
        }

        if (transportProperties.containsKey("TransportListener.ssl.port")) {
            data.put("SSLport", (String) transportProperties.get("TransportListener.ssl.port"));
        } else {
            data.put("SSLport", "");
        }
        
        Properties kmipProperties = keyServerStatus.getKMIPProperties();
        // KMIPConfigured is stricter: the keys must exist and both values must be non-empty. For
        // example, an alias of "" with port 5696 gives false.
        if (transportProperties.containsKey(SSL_CERT_ALIAS)
                && kmipProperties.containsKey("KMIPListener.ssl.port")) {
            String sslCert = transportProperties.getProperty(SSL_CERT_ALIAS);
            String kmipSSLPort = kmipProperties.getProperty("KMIPListener.ssl.port");
            if (!sslCert.equals("") && !kmipSSLPort.equals("")) {
                data.put("KMIPConfigured",true);
            } else {
                data.put("KMIPConfigured",false);
            }            
        } else {
            data.put("KMIPConfigured",false);
        }
        
        if (kmipProperties.containsKey("KMIPListener.ssl.port")) {
            data.put("KMIPSSLport", (String) kmipProperties.get("KMIPListener.ssl.port"));
        } else {
            data.put("KMIPSSLport", "");
        }
        
        data.put("KMIPStatus", keyServerStatus.getKMIPStatus());
        
        
        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, METHOD_NAME, result.toString());
        return result.toString();
    }

    /**
     * Reports four ConfigService switches as booleans. Each one is true only for the value "true"
     * in any case; absent or other values give false.
     */
    private String getHomePageActions() {
        final String METHOD_NAME = "getHomePageActions()";
        debug.entry("console", CLASS_NAME, METHOD_NAME);

        boolean certValidate = false;
        boolean stopRoundRobinKeyGrps = false;
        boolean isSSLCertAliasPresent = false;
        boolean isUserInitConfig = false;
        boolean KMIPBrowser = false;

        // One try covers all lookups, so if a later lookup throws, the switches set before it keep
        // true and the rest stay false.
        try {
            ConfigService configService = ConfigService.getInstance();

            String certValidateProp = (String) configService.getConfigEntry(CERT_VALIDATE_PROPERTY);
            if (certValidateProp != null && certValidateProp.equalsIgnoreCase("true")) {
                certValidate = true;
            }

            String stopRoundRobinKeyGrpsProp = (String) configService
                    .getConfigEntry(STOP_ROUND_ROBIN_PROPERTY);
            if (stopRoundRobinKeyGrpsProp != null && stopRoundRobinKeyGrpsProp.equalsIgnoreCase("true")) {
                stopRoundRobinKeyGrps = true;
            }

            String userInitConfig = (String) configService.getConfigEntry(USER_INIT_CONFIG);
            // Any non-null value that passes the equalsIgnoreCase test is already non-empty, so
            // only the "true" comparison decides the result.
            if (userInitConfig != null && userInitConfig.length() > 0 && !userInitConfig.isEmpty()
                    && userInitConfig.equalsIgnoreCase("true")) {
                isUserInitConfig = true;
            }

            String KMIPBrowserProp = (String) configService.getConfigEntry(KMIP_BROWSER);
            if (KMIPBrowserProp != null && KMIPBrowserProp.equalsIgnoreCase("true")) {
                KMIPBrowser = true;
            }
        } catch (Exception e) {
            // if for some reason we encounter an exception of any kind, use local default
            // values
        }

        JSONObject data = new JSONObject();
        data.put("certValidate", certValidate);
        data.put("stopRoundRobinKeyGrps", stopRoundRobinKeyGrps);
        data.put("userInitConfig", isUserInitConfig);
        data.put("KMIPBrowser", KMIPBrowser);

        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, METHOD_NAME, result.toString());
        return result.toString();
    }

    /*
     *  Write error messages 
     */
    private void handleException(Exception e, String methodName, String messageType, String messageId,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Looks up messageId in the message bundle for the request's locale and uses the raw id
        // text if the lookup fails. It then adds the exception's own message.
        Locale locale = request.getLocale();
        debug.trace("console", CLASS_NAME, methodName, e);

        PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
        String message = "";
        try {
            message = pr.getString(messageId);
        } catch (Exception exc) {
            message = messageId; // if no property string exist in propertyresource then
                                 // initialize message with messageId
        }
        String localizedMessage = "";
        // A KLMException is asked for its message in the request locale; if that call throws, the
        // detail stays "".
        if (e instanceof KLMException) {

            try {
                localizedMessage = ((KLMException) e).getMessage(locale);
            } catch (Exception excp) {
            }
        } else {
            localizedMessage = e.getMessage();
        }

        // The bundle text and the detail are joined with an HTML line break, for example "Error
        // text<br/>detail"; a null message from a plain exception shows up as "null".
        writeException(messageId, messageType, message + "<br/>" + localizedMessage, request, response);
    }


    private void writeException(
            String messageId, String messageType, String message,
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        response.setHeader("Cache-Control", "no-store");
        response.setDateHeader("Expires", 0);
        ServletOutputStream out = response.getOutputStream();

        JSONResult result = new JSONResult(1, "", messageId, message);
        out.print("/*" + result.toString() + "*/");

        out.flush();
        out.close();
    }    

}
