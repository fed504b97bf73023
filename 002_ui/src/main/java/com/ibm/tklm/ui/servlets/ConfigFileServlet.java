package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.TemplateService;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <h1> Servlet implementation class ConfigFileServlet </h1>
 * This class implements a doGet method and a doPost method. If an action is passed via GET, a JSON string will be
 * written to the output stream with the requested information about the configuration. If a request is passed via POST
 * the requested configuration changes will be made. A JSON string will be written to the output stream in both cases
 * with the results of the request.
 * <br><br>
 * <u>doGet Method Request Parameters</u>
 * <br><br>
 * <u>actionRequest</u> - indicates the type of request (getConfigFile, getCurrentConfig, userInitConfig,
 * getAutoRestartConfig)
 * <br>
 * <br>
 * <u>doPost Method Request Parameters</u>
 * <br><br>
 * <u>form_data</u> - A JSON string containing the key-value pair arguments for the requested changes:<br>
 *            Audit Level, Audit Server, Audit Port, Audit syslog, SSL enabled for syslog<br>
 *            TCP, SSL, and KMIP port number settings<br>
 * <br><br>
 * <u>form_type</u> - indicates the type of update being made (audit, keyServingPorts, keyServingParams) <br>
 *        Request parameters are expected to containing the key-value pairs for the requested changes.
 * The doPost method will write a JSON string to the output stream. 
 */
public class ConfigFileServlet extends HttpServlet implements Servlet {
  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 6498704216715620777L;

  /**
   * Class name passed to the debug entry, exit and trace calls so that log lines identify this
   * servlet.
   */
  private static final String CLASS_NAME = ConfigFileServlet.class.getName();

  /**
   * Shared debug logger obtained once. Every field of the servlet is static and final, so
   * concurrent requests share only this logger and the constants.
   */
  private static final KMSDebug debug = KMSDebug.getDebug();

  // Constants

  private static final String ACTION_GET_CONFIG_FILE = "getConfigFile";

  /**
   * The actionRequest values are matched with equalsIgnoreCase, so "getcurrentconfig" also selects
   * this action.
   */
  private static final String ACTION_GET_CURRENT_CONFIG = "getCurrentConfig";
  
  private static final String ACTION_USER_INIT_CONFIG = "userInitConfig";

  private static final String ACTION_AUTO_RESTART_CONFIG = "getAutoRestartConfig";

  /**
   * Stored event-type value; when the types contain it and the outcomes hold both success and
   * failure, the read side reports audit level 2.
   */
  private static final String AUDIT_TYPES_ALL = "all";

  /**
   * Six event types written for audit levels 0 and 1. The read side splits this list on commas and
   * reports level 1 when the stored types contain all six and the outcomes contain both entries.
   */
  private static final String AUDIT_TYPES_OTHER = "runtime,authorization,authentication,authorization_terminate,resource_management,key_management";

  private static final String AUDIT_OUTCOME_SUCCESS_FAILURE = "success,failure";

  /**
   * Outcome written for audit level 0, and for any submitted level other than "1" or "2".
   */
  private static final String AUDIT_OUTCOME_FAILURE = "failure";

  /**
   * Audit levels travel as the strings "0", "1" and "2" in the AUDIT_LEVEL field and are never
   * stored; they are derived from the event-type and outcome entries.
   */
  private static final String AUDIT_LEVEL_LOW = "0";

  private static final String AUDIT_LEVEL_MEDIUM = "1";

  private static final String AUDIT_LEVEL_HIGH = "2";

  private static final String FORM_DATA_PARAM = "form_data";

  private static final String FORM_TYPE_PARAM = "form_type";

  private static final String FORM_TYPE_AUDIT = "audit";

  private static final String FORM_TYPE_KEYSERVING_PORTS = "keyServingPorts";

  private static final String FORM_TYPE_KEYSERVING_PARAMS = "keyServingParams";

  /**
   * Not posted by any panel; getCurrentConfigSettings treats it as selecting all three sections,
   * and doGet passes it for getCurrentConfig.
   */
  private static final String FORM_TYPE_ALL_PARMS = "allParms";

  private static final String MESSAGE_TYPE_ERROR = "error";

  private static final String RESULT_CODE = "resultCode";

  private static final String RESULT_CODE_FAILURE = "failure";

  private static final String RESULT_CODE_SUCCESS = "success";

  private static final String SERVER_RESTART = "serverRestart";

  private static final String MESSAGE_ID = "messageId";

  private static final String MESSAGE_TYPE = "messageType";

  private static final String MESSAGE = "message";

  /**
   * A checkbox counts as checked when its submitted value contains "on". The "true"/"false"
   * constants are the stored form, so each group converts between "on" and a true/false flag.
   */
  private static final String CERT_VALIDATE_ENABLED = "on";

  private static final String CERT_VALIDATE = "true";

  private static final String CERT_VALIDATE_OFF = "false";

  private static final String JAGSKI_DEF_LABELS_ENABLED = "on";

  private static final String JAGSKI_DEF_LABELS = "true";

  private static final String JAGSKI_DEF_LABELS_OFF = "false";

  private static final String CLIENT_CERT_PUSH_ENABLED = "on";

  private static final String CLIENT_CERT_PUSH = "true";

  private static final String CLIENT_CERT_PUSH_OFF = "false";

  /**
   * Value getCurrentConfigSettings reports for an audit or port field whose entry is empty, or
   * whose read was cut short by an exception.
   */
  private static final String NOT_CONFIGURED = "notConfigured";

  private static final String SYSLOG_ENABLED = "on";

  private static final String SYSLOG_TRUE = "true";

  private static final String SYSLOG_OFF = "false";

  private static final String SYSLOG_SSL_ENABLED = "on";

  private static final String SYSLOG_SSL_TRUE = "true";

  private static final String SYSLOG_SSL_OFF = "false";

  /**
   * Template names passed to TemplateService; getConfigFile takes defaults from these templates
   * when an entry is unset.
   */
  private static final String UI_CONFIG_KEYSERVING_PARAMS_PANEL = "UI_CONFIG_KEYSERVING_PARAMS_PANEL";

  private static final String UI_CONFIG_AUDIT_DEBUG_PANEL = "UI_CONFIG_AUDIT_DEBUG_PANEL";

  /**
   * Keys of entries in the server configuration, read with getConfigEntry and written with
   * updateConfigEntry.
   */
  private static final String AUDIT_EVENT_TYPES_ATTR = "Audit.event.types";

  private static final String AUDIT_EVENT_OUTCOME_ATTR = "Audit.event.outcome";

  private static final String TCP_PORT_ATTR = "TransportListener.tcp.port";

  private static final String TCP_TIMEOUT_ATTR = "TransportListener.tcp.timeout";

  private static final String SSL_PORT_ATTR = "TransportListener.ssl.port";

  private static final String SSL_TIMEOUT_ATTR = "TransportListener.ssl.timeout";

  private static final String KMIP_SSL_PORT_ATTR = "KMIPListener.ssl.port";

  private static final String AUDIT_IS_SYSLOG_ATTR = "Audit.isSyslog";

  private static final String AUDIT_SYSLOG_SERVER_HOST_ATTR = "Audit.syslog.server.host";

  private static final String AUDIT_SYSLOG_SERVER_PORT_ATTR = "Audit.syslog.server.port";

  private static final String AUDIT_SYSLOG_IS_SSL_ATTR = "Audit.syslog.isSSL";

  /**
   * Only a stored value equal to "true", ignoring case, counts as enabled on the read side.
   */
  private static final String CERT_VALIDATE_ATTR = "cert.valiDATE";

  /**
   * Stored flag with an inverted checkbox: the ENABLE_JAGSKI_DEF_LABELS box shows checked when
   * this entry is not "true", and posting it checked stores false.
   */
  private static final String JAGSKI_DEF_LABELS_ATTR = "useSKIDefaultLabels";

  private static final String CLIENT_CERT_PUSH_ATTR = "enableClientCertPush";

  /**
   * Set to "true" by the userInitConfig action; this servlet never reads it back.
   */
  private static final String USER_INIT_CONFIG_ATTR = "user.gui.init.config";

  /**
   * Read by getAutoRestartConfig, where only the value "false" turns the reported flag off.
   */
  private static final String AUTO_RESTART_CONFIG = "autoRestartAfterRestore";


  /**
   * Field names used in the form_data JSON and in response objects; each pairs with one of the
   * entry keys above.
   */
  private static final String AUDIT_LEVEL_UI_ATTR = "AUDIT_LEVEL";

  private static final String TCP_PORT_UI_ATTR = "TCP_PORT";

  private static final String TCP_TIMEOUT_UI_ATTR = "TCP_TIMEOUT";

  private static final String SSL_PORT_UI_ATTR = "SSL_PORT";
  
  private static final String SSL_TIMEOUT_UI_ATTR = "SSL_TIMEOUT";

  private static final String KMIP_SSL_PORT_UI_ATTR = "KMIP_SSL_PORT";
  
  /**
   * Syslog checkbox field: getConfigFile sends "on" or "", while getCurrentConfigSettings sends
   * "on", "" or notConfigured.
   */
  private static final String AUDIT_IS_SYSLOG_UI_ATTR = "ENABLE_SYSLOG";

  private static final String AUDIT_SYSLOG_SERVER_HOST_UI_ATTR = "SYSLOG_IP";

  private static final String AUDIT_SYSLOG_SERVER_PORT_UI_ATTR = "SYSLOG_PORT";

  private static final String AUDIT_SYSLOG_IS_SSL_UI_ATTR = "ENABLE_SYSLOG_SSL";

  private static final String ENABLE_CERT_VALIDATE_UI_ATTR = "ENABLE_CERT_VALIDATE";

  private static final String ENABLE_JAGSKI_DEF_LABELS_UI_ATTR = "ENABLE_JAGSKI_DEF_LABELS";

  private static final String ENABLE_CLIENT_CERT_UI_ATTR = "ENABLE_CLIENT_CERT";
  
  private static final String USER_INIT_CONFIG_STATUS_ATTR = "USER_INIT_CONFIG_STATUS";
  
  /**
   * Debug checkbox field in form_data and in getConfigFile output; getCurrentConfigSettings
   * reports the same setting under the DEBUG key instead.
   */
  private static final String ENABLE_DEBUG = "ENABLE_DEBUG";

  private static final String ENABLE_DEBUG_ON = "on";

  private static final String ENABLE_DEBUG_OFF = "off";

  /**
   * Stored debug value meaning off; on the read side, any other non-empty stored value counts as
   * on. Posting the checkbox stores either "all" or this value.
   */
  private static final String DEBUG_NONE = "none";

  private static final String DEBUG = "debug";

  private static final String DEBUG_ALL = "all";
  
  /**
   * A doGet method. If an action is passed via GET, a JSON string will be written to the output stream with the
   * requested information about the configuration.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // Headers are set before anything is printed because they cannot change once the response is
    // committed. no-store and an Expires of 0 keep browsers from reusing an old configuration
    // snapshot.
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    response.setHeader("Cache-Control", "no-store");
    response.setDateHeader("Expires", 0);

    ServletOutputStream out = response.getOutputStream();

    // A missing or unknown actionRequest matches no branch, so the response is an empty body that
    // is still flushed and closed.
    String actionRequest = request.getParameter("actionRequest");

    if (ACTION_GET_CONFIG_FILE.equalsIgnoreCase(actionRequest)) {

      try {
        // The string is built before print runs, so if getConfigFile throws, nothing has been
        // written and writeException produces the whole body. getConfigFile throws on inconsistent
        // syslog entries, such as a port stored without a host.
        out.print("/*" + getConfigFile() + "*/");
      }
      catch (Exception ex) {
        String messageId = "CTGKM0100E";
        String messageType = MESSAGE_TYPE_ERROR;

        // The message text is looked up in the request's locale. The exception text is appended
        // after a <br/> so that the panel shows both.
        PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
        String message = pr.getString("CTGKM0100E");

        writeException(messageId, messageType, message + "<br/>" + ex.getMessage(), request, response);
        // Returning skips the flush and close at the end of the method, because writeException has
        // already closed the stream.
        return;
      }
    }
    else if (ACTION_GET_CURRENT_CONFIG.equalsIgnoreCase(actionRequest)) {

      try {
        // Reads every section by passing allParms. Each section of getCurrentConfigSettings
        // catches its own read failures and falls back to its starting values.
        out.print("/*" + getCurrentConfigSettings(FORM_TYPE_ALL_PARMS) + "*/");
      }
      catch (Exception ex) {
        String messageId = "CTGKM0100E";
        String messageType = MESSAGE_TYPE_ERROR;

        PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
        String message = pr.getString("CTGKM0100E");

        writeException(messageId, messageType, message + "<br/>" + ex.getMessage(), request, response);
        return;
      }
    }
    else if (ACTION_USER_INIT_CONFIG.equalsIgnoreCase(actionRequest)) {
      try {
        // This GET action writes a configuration entry rather than reading one; the JSON reports
        // Success or Fail.
        out.print("/*" + userInitConfig() + "*/");
      } 
      catch (Exception ex) {
        String messageId = "CTGKM0100E";
        String messageType = MESSAGE_TYPE_ERROR;

        PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
        String message = pr.getString("CTGKM0100E");

          writeException(messageId, messageType, message + "<br/>" + ex.getMessage(), request, response);
          return;
      }
    }
    else if (ACTION_AUTO_RESTART_CONFIG.equalsIgnoreCase(actionRequest)) {

      try {
        // The reply is a JSONResult string that wraps an autoRestartConfig boolean.
        out.print("/*" + getAutoRestartConfig() + "*/");
      }
      catch (Exception ex) {
        String messageId = "CTGKM0100E";
        String messageType = MESSAGE_TYPE_ERROR;

        PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
        String message = pr.getString("CTGKM0100E");

        writeException(messageId, messageType, message + "<br/>" + ex.getMessage(), request, response);
        return;
      }
    }

    // Reached only after a successful action or an unmatched one; the error paths have already
    // returned.
    out.flush();
    out.close();
  }

  
  /**
   * A doPost method. If a request is passed via POST the requested configuration changes will be made.
   * A JSON string will be written to the output stream with the results of the request.
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    response.setHeader("Cache-Control", "no-store");
    response.setDateHeader("Expires", 0);

    ServletOutputStream out = response.getOutputStream();

    // Read here only for building the response; updateConfigFile reads the parameter again itself.
    // It must be present, because both updateConfigFile and getCurrentConfigSettings call equals
    // on it.
    String formType = request.getParameter(FORM_TYPE_PARAM);

    boolean serverRestart = false;
    try {
      // True only when a keyServingPorts post changes a stored port number.
      serverRestart = updateConfigFile(request);
    }
    catch (KLMException e) {
      // Only KLMException is handled here; an IOException from updateConfigFile propagates out of
      // doPost to the container.
      debug.trace("console", CLASS_NAME, "doPost", e);

      String messageId = "CTGKM0102E";
      String messageType = MESSAGE_TYPE_ERROR;

      PropertyResource pr = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
      String message = pr.getString("CTGKM0102E");

      // Audit form failures are reported with their own message instead of 'CTGKM0102E'.
      if (FORM_TYPE_AUDIT.equals(request.getParameter(FORM_TYPE_PARAM))) {
        messageId = "CTGKM0101E";
        message = pr.getString("CTGKM0101E");
      }

      // Even on failure, the response carries the current settings for the same form so the panel
      // can reset its fields to what is stored. Entries written before the failure show up there.
      out.print("/*" + getResult(formType, messageId, messageType, message + "<br/>" + e.getMessage()) + "*/");
      out.flush();
      out.close();
      return;
    }
    // Success response. The settings are read after the writes, so they show what ConfigService
    // now holds.
    out.print("/*" + getResult(formType, serverRestart) + "*/");
    out.flush();
    out.close();
  }

  
  /**
   * Gets the current configuration settings as a JSON string comprising of the audit level and the keyserving port
   * settings.
   *
   * @return A JSON string with the current configuration settings.
   */
  private String getConfigFile() throws KLMException {
    // Builds the full panel snapshot, using template defaults for unset entries. Unlike
    // getCurrentConfigSettings, it validates the syslog entries and throws KLMException instead of
    // reporting notConfigured.
    debug.entry("console", CLASS_NAME, "getConfigFile()");

    TemplateService templateService = TemplateService.getInstance();
    // Template that supplies the audit-level default when either audit entry is empty.
    KLMUITemplate auditDebugTemplate = (KLMUITemplate) templateService.getTemplate(UI_CONFIG_AUDIT_DEBUG_PANEL);
    ConfigService configService = ConfigService.getInstance();

    Object auditTypeObj = configService.getConfigEntry(AUDIT_EVENT_TYPES_ATTR);
    Object auditOutcomeObj = configService.getConfigEntry(AUDIT_EVENT_OUTCOME_ATTR);
    // The level starts at 0 and stays there when both entries are set but match neither pattern
    // below.
    String auditLevel = AUDIT_LEVEL_LOW;

    if (auditTypeObj != null && auditTypeObj.toString().length() > 0 && auditOutcomeObj != null
        && auditOutcomeObj.toString().length() > 0) {
      // Stored lists are split on commas without trimming, so "runtime, authorization" yields "
      // authorization", which does not match the reference list.
      Collection<String> auditTypes = Arrays.asList(auditTypeObj.toString().split(","));
      Collection<String> auditOutcomes = Arrays.asList(auditOutcomeObj.toString().split(","));
      Collection<String> auditTypesCol = Arrays.asList(AUDIT_TYPES_OTHER.split(","));
      Collection<String> auditOutcomesCol = Arrays.asList(AUDIT_OUTCOME_SUCCESS_FAILURE.split(","));

      // Medium is tested first, so types that list "all" and all six named types give level 1. For
      // example, types "all" with outcomes "success,failure" fail this test and reach level 2,
      // while the six named types with outcome "failure" alone stay at 0.
      if (auditTypes.containsAll(auditTypesCol) && auditOutcomes.containsAll(auditOutcomesCol)) {
        auditLevel = AUDIT_LEVEL_MEDIUM;
      }
      else if (auditTypes.contains(AUDIT_TYPES_ALL) && auditOutcomes.containsAll(auditOutcomesCol)) {
        auditLevel = AUDIT_LEVEL_HIGH;
      }
    }
    else {
      // Reached only when the event types or the outcome entry is null or empty.
      auditLevel = auditDebugTemplate.getDefault(AUDIT_LEVEL_UI_ATTR);
    }

    String syslogServerPort = "";
    Object syslogServerPortObj = configService.getConfigEntry(AUDIT_SYSLOG_SERVER_PORT_ATTR);

    String syslogServerIP = "";
    Object syslogServerIPObj = configService.getConfigEntry(AUDIT_SYSLOG_SERVER_HOST_ATTR);

    String isSyslog = "";
    Object isSyslogObj = configService.getConfigEntry(AUDIT_IS_SYSLOG_ATTR);

    String isSSLSyslog = "";
    Object isSSLSyslogObj = configService.getConfigEntry(AUDIT_SYSLOG_IS_SSL_ATTR);

    // Host and port must both be set or both be empty; either one alone throws CTGKM7000E.
    if (syslogServerPortObj != null && syslogServerPortObj.toString().length() > 0) {
      if (syslogServerIPObj == null || syslogServerIPObj.toString().length() == 0) {
        throw new KLMException("CTGKM7000E");
      }
    }
    else if (syslogServerIPObj != null && syslogServerIPObj.toString().length() > 0) {
      throw new KLMException("CTGKM7000E");
    }

    if (syslogServerPortObj != null && syslogServerPortObj.toString().length() > 0) {
      syslogServerPort = syslogServerPortObj.toString();

      try {
        // The port must parse as an int from 1 to 65535. "0", "70000" and "abc" all end as
        // CTGKM7001E, because the range throw inside the try is caught and rethrown with the same
        // code.
        int port = Integer.parseInt(syslogServerPort);
        if (port <= 0 || port > 65535)
          throw new KLMException("CTGKM7001E");
      }
      catch (Exception e) {
        throw new KLMException("CTGKM7001E");
      }
    }

    if (syslogServerIPObj != null && syslogServerIPObj.toString().length() > 0) {
      // The host is trimmed before the 255-character limit is checked.
      syslogServerIP = syslogServerIPObj.toString().trim();

      if (syslogServerIP.length() > 255) {
        throw new KLMException("CTGKM7002E");
      }
    }

    if (isSyslogObj != null && isSyslogObj.toString().length() > 0) {
      String isSyslogValue = isSyslogObj.toString();

      // Only "true" or "false" are accepted, in any case. "true" shows the box checked ("on") and
      // "false" leaves it as "".
      if (!isSyslogValue.equalsIgnoreCase(SYSLOG_TRUE) && !isSyslogValue.equalsIgnoreCase(SYSLOG_OFF)) {
        throw new KLMException("CTGKM7003E");
      }

      if (isSyslogValue.equalsIgnoreCase(SYSLOG_TRUE)) {
        isSyslog = SYSLOG_ENABLED;
      }
    }

    if (isSSLSyslogObj != null && isSSLSyslogObj.toString().length() > 0) {
      String isSSLSyslogValue = isSSLSyslogObj.toString();

      if (!isSSLSyslogValue.equalsIgnoreCase(SYSLOG_SSL_TRUE) && !isSSLSyslogValue.equalsIgnoreCase(SYSLOG_SSL_OFF)) {
        throw new KLMException("CTGKM7005E");
      }

      if (isSSLSyslogValue.equalsIgnoreCase(SYSLOG_SSL_TRUE)) {
        isSSLSyslog = SYSLOG_SSL_ENABLED;
      }
    }

    // Debug box: an unset entry or "none" gives "", and any other value gives "on".
    String isDebugEnabled = "";
    Object isDebugEnabledObj = configService.getConfigEntry(DEBUG);

    if (isDebugEnabledObj != null && isDebugEnabledObj.toString().length() > 0) {
      String isDebugEnabledValue = isDebugEnabledObj.toString();

      // Debug Print
      System.out.println("isDebugEnabledValue="+isDebugEnabledValue);
      if (isDebugEnabledValue.equalsIgnoreCase(DEBUG_NONE)) {
        isDebugEnabled = "";
      } else {
        isDebugEnabled = ENABLE_DEBUG_ON;
      }
    }

    // Port and timeout fields fall back to this template's defaults when their entries are empty.
    // No range check is applied to these fields.
    KLMUITemplate keyServingTemplate = (KLMUITemplate) templateService.getTemplate(UI_CONFIG_KEYSERVING_PARAMS_PANEL);

    String tcpPort = "";
    Object tcpPortObj = configService.getConfigEntry(TCP_PORT_ATTR);

    if (tcpPortObj != null && tcpPortObj.toString().length() > 0) {
      tcpPort = tcpPortObj.toString();
    }
    else {
      tcpPort = keyServingTemplate.getDefault(TCP_PORT_UI_ATTR);
    }

    String tcpTimeout = "";
    Object tcpTimeoutObj = configService.getConfigEntry(TCP_TIMEOUT_ATTR);

    if (tcpTimeoutObj != null && tcpTimeoutObj.toString().length() > 0) {
      tcpTimeout = tcpTimeoutObj.toString();
    }
    else {
      tcpTimeout = keyServingTemplate.getDefault(TCP_TIMEOUT_UI_ATTR);
    }

    String sslPort = "";
    Object sslPortObj = configService.getConfigEntry(SSL_PORT_ATTR);

    if (sslPortObj != null && sslPortObj.toString().length() > 0) {
      sslPort = sslPortObj.toString();
    }
    else {
      sslPort = keyServingTemplate.getDefault(SSL_PORT_UI_ATTR);
    }

    String sslTimeout = "";
    Object sslTimeoutObj = configService.getConfigEntry(SSL_TIMEOUT_ATTR);

    if (sslTimeoutObj != null && sslTimeoutObj.toString().length() > 0) {
      sslTimeout = sslTimeoutObj.toString();
    }
    else {
      sslTimeout = keyServingTemplate.getDefault(SSL_TIMEOUT_UI_ATTR);
    }

    String kmipSSLPort = "";
    Object kmipSSLPortObj = configService.getConfigEntry(KMIP_SSL_PORT_ATTR);

    if (kmipSSLPortObj != null && kmipSSLPortObj.toString().length() > 0) {
      kmipSSLPort = kmipSSLPortObj.toString();
    }
    else {
      kmipSSLPort = keyServingTemplate.getDefault(KMIP_SSL_PORT_UI_ATTR);
    }

    // Certificate validation: a stored "true" gives "on" and any other stored value gives "". When
    // the entry is unset, the template default is tested the same way.
    Object certValidateObj = configService.getConfigEntry(CERT_VALIDATE_ATTR);

    String certValidateEnabled = "";
    if (certValidateObj != null && certValidateObj.toString().length() > 0) {
      String certValidate = certValidateObj.toString();
      if (certValidate.equalsIgnoreCase(CERT_VALIDATE)) {
        certValidateEnabled = CERT_VALIDATE_ENABLED;
      }
    }
    else if (CERT_VALIDATE.equalsIgnoreCase(keyServingTemplate.getDefault(ENABLE_CERT_VALIDATE_UI_ATTR))) {
      certValidateEnabled = CERT_VALIDATE_ENABLED;
    }

    Object jagSKIObj = configService.getConfigEntry(JAGSKI_DEF_LABELS_ATTR);

    // The SKI labels box starts checked and is cleared when the stored or default flag is "true",
    // the inverse of the other boxes. For example, a stored "false" gives "on" and a stored "true"
    // gives "".
    String jagSKIEnabled = JAGSKI_DEF_LABELS_ENABLED;
    if (jagSKIObj != null && jagSKIObj.toString().length() > 0) {
      String jagSKI = jagSKIObj.toString();
      if (jagSKI.equalsIgnoreCase(JAGSKI_DEF_LABELS)) {
        jagSKIEnabled = "";
      }
    }
    else if (JAGSKI_DEF_LABELS.equalsIgnoreCase(keyServingTemplate.getDefault(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR))) {
      jagSKIEnabled = "";
    }

    Object clientCertObj = configService.getConfigEntry(CLIENT_CERT_PUSH_ATTR);

    // Client certificate push has no template default, so an unset entry reads as unchecked.
    String clientCertEnabled = "";
    if (clientCertObj != null && clientCertObj.toString().length() > 0) {
      String clientCert = clientCertObj.toString();
      if (clientCert.equalsIgnoreCase(CLIENT_CERT_PUSH)) {
        clientCertEnabled = CLIENT_CERT_PUSH_ENABLED;
      }
    }

    // Values are collected in a HashMap and then copied into the JSON object, so the output key
    // order follows HashMap iteration, not insertion order.
    Map<String, String> hashMap = new HashMap<String, String>();
    hashMap.put(AUDIT_LEVEL_UI_ATTR, auditLevel);
    hashMap.put(TCP_PORT_UI_ATTR, tcpPort);
    hashMap.put(TCP_TIMEOUT_UI_ATTR, tcpTimeout);
    hashMap.put(SSL_PORT_UI_ATTR, sslPort);
    hashMap.put(SSL_TIMEOUT_UI_ATTR, sslTimeout);
    hashMap.put(KMIP_SSL_PORT_UI_ATTR, kmipSSLPort);
    hashMap.put(AUDIT_IS_SYSLOG_UI_ATTR, isSyslog);
    // Only the syslog host is HTML-escaped in this snapshot; the port and timeout strings go out
    // as read.
    hashMap.put(AUDIT_SYSLOG_SERVER_HOST_UI_ATTR, ServletUtil.escapeHtmlCharacters(syslogServerIP));
    hashMap.put(AUDIT_SYSLOG_SERVER_PORT_UI_ATTR, syslogServerPort);
    hashMap.put(AUDIT_SYSLOG_IS_SSL_UI_ATTR, isSSLSyslog);
    hashMap.put(ENABLE_CERT_VALIDATE_UI_ATTR, certValidateEnabled);
    hashMap.put(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR, jagSKIEnabled);
    hashMap.put(ENABLE_CLIENT_CERT_UI_ATTR, clientCertEnabled);
    hashMap.put(ENABLE_DEBUG, isDebugEnabled);

    JSONObject result = new JSONObject();

    Iterator keyIterator = hashMap.keySet().iterator();
    while (keyIterator.hasNext()) {
      String name = (String) keyIterator.next();
      result.put(name, hashMap.get(name));
    }

    debug.trace("console", CLASS_NAME, "getConfigFile", result.toString());
    debug.exit("console", CLASS_NAME, "getConfigFile()");

    return result.toString();
  }

  
  /**
   * Updates the configuration file with the settings of the requested form type.
   *
   * @return A boolean indicating whether server restart is required
   * @throws KLMException
   *             A KLMException occurred while updating config parameters.
   * @throws IOException
   *             An IOException occurred while updating config parameters.
   */
  private boolean updateConfigFile(HttpServletRequest request) throws KLMException, IOException {
    // Writes the entries of one form; an unknown form_type writes nothing and returns false. Each
    // entry is written by its own updateConfigEntry call, so a failure part-way through leaves the
    // earlier entries written.
    debug.entry("console", CLASS_NAME, "updateConfigFile()");

    boolean updateRequiresServerRestart = false;
   
    // form_data must be a JSON object. The syslog fields and ENABLE_DEBUG are null-checked below,
    // but the other fields are read with toString and no check.
    JSONObject formData = JSONObject.parse(request.getParameter(FORM_DATA_PARAM));
    
    String formType = request.getParameter(FORM_TYPE_PARAM);
    
    ConfigService configService = ConfigService.getInstance();

    if (formType.equals(FORM_TYPE_AUDIT)) {
      // AUDIT_LEVEL is read without the null check that the optional syslog fields get.
      String auditLevel = formData.get(AUDIT_LEVEL_UI_ATTR).toString();
      // The defaults are level 0's values; any level string other than "1" or "2" keeps them.
      String auditEventTypes = AUDIT_TYPES_OTHER;
      String auditOutcome = AUDIT_OUTCOME_FAILURE;
      String auditServer;
      String auditPort;

      // Optional checkbox fields default to "false", which does not contain "on" and therefore
      // reads as unchecked.
      String auditIsSyslog = SYSLOG_OFF;
      if (formData.get(AUDIT_IS_SYSLOG_UI_ATTR) != null) {
        auditIsSyslog = formData.get(AUDIT_IS_SYSLOG_UI_ATTR).toString();
      }

      String auditIsSSLSyslog = SYSLOG_OFF;
      if (formData.get(AUDIT_SYSLOG_IS_SSL_UI_ATTR) != null) {
        auditIsSSLSyslog = formData.get(AUDIT_SYSLOG_IS_SSL_UI_ATTR).toString();
      }

      auditServer = "";
      if (formData.get(AUDIT_SYSLOG_SERVER_HOST_UI_ATTR) != null) {
        // Host and port are trimmed and written even when empty, which clears a stored syslog
        // target. No range or length check happens here, so a bad value surfaces only as a
        // KLMException on the next getConfigFile read.
        auditServer = formData.get(AUDIT_SYSLOG_SERVER_HOST_UI_ATTR).toString().trim();
      }

      auditPort = "";
      if (formData.get(AUDIT_SYSLOG_SERVER_PORT_UI_ATTR) != null) {
        auditPort = formData.get(AUDIT_SYSLOG_SERVER_PORT_UI_ATTR).toString().trim();
      }

      // For example, "2" stores types "all" and outcome "success,failure", which getConfigFile
      // reads back as 2. "0" stores the six named types with "failure", which matches neither read
      // pattern and reads back as 0.
      if (auditLevel.equals(AUDIT_LEVEL_MEDIUM)) {
        auditEventTypes = AUDIT_TYPES_OTHER;
        auditOutcome = AUDIT_OUTCOME_SUCCESS_FAILURE;
      }
      else if (auditLevel.equals(AUDIT_LEVEL_HIGH)) {
        auditEventTypes = AUDIT_TYPES_ALL;
        auditOutcome = AUDIT_OUTCOME_SUCCESS_FAILURE;
      }

      // Starts false because "false".equalsIgnoreCase("true") is false, and becomes true when the
      // field contains "on". The value is a Boolean, not a string.
      Boolean syslogEnabled = SYSLOG_OFF.equalsIgnoreCase(SYSLOG_TRUE) ? true : false;
      if (auditIsSyslog.contains(SYSLOG_ENABLED)) {
        syslogEnabled = SYSLOG_TRUE.equalsIgnoreCase(SYSLOG_TRUE) ? true : false;
      }

      // Same rule for SSL: Boolean.valueOf("false") differs from Boolean.valueOf("true"), so the
      // flag starts false and turns true on "on".
      Boolean syslogSSLEnabled = Boolean.valueOf(SYSLOG_SSL_OFF).equals(Boolean.valueOf(SYSLOG_SSL_TRUE)) ? true : false;
      if (auditIsSSLSyslog.contains(SYSLOG_SSL_ENABLED)) {
        syslogSSLEnabled = Boolean.valueOf(SYSLOG_SSL_TRUE).equals(Boolean.valueOf(SYSLOG_SSL_TRUE)) ? true
            : false;
      }

    // Debug box: a missing or empty field stores "none", a value containing "on" stores "all", and
    // anything else stores "none".
    String isDebugEnabled = DEBUG_NONE; 
    if(formData.get(ENABLE_DEBUG) != null && formData.get(ENABLE_DEBUG).toString().length()>0) {
        String debugString = formData.get(ENABLE_DEBUG).toString()    ;

        // Debug Print
        System.out.println("debugString="+debugString);
        if (debugString.contains(ENABLE_DEBUG_ON)) {
          isDebugEnabled = DEBUG_ALL;
        } else {
          isDebugEnabled = DEBUG_NONE;
        }
    }

      // Seven entries are written in this order; the two syslog flags go as Boolean objects and
      // the rest as strings.
      configService.updateConfigEntry(AUDIT_EVENT_TYPES_ATTR, auditEventTypes);
      configService.updateConfigEntry(AUDIT_EVENT_OUTCOME_ATTR, auditOutcome);
      configService.updateConfigEntry(AUDIT_IS_SYSLOG_ATTR, syslogEnabled);
      configService.updateConfigEntry(AUDIT_SYSLOG_SERVER_HOST_ATTR, auditServer);
      configService.updateConfigEntry(AUDIT_SYSLOG_SERVER_PORT_ATTR, auditPort);
      configService.updateConfigEntry(AUDIT_SYSLOG_IS_SSL_ATTR, syslogSSLEnabled);
      configService.updateConfigEntry(DEBUG, isDebugEnabled);
    }
    else if (formType.equals(FORM_TYPE_KEYSERVING_PORTS)) {

      // Before we save keyserving ports check if port number is changed from the current port number.
      // if so return server restart message
      String currentTCPPort = "";
      // The current port values are read before any write so that each submitted port can be
      // compared with what is stored.
      Object currentTCPPortObj = configService.getConfigEntry(TCP_PORT_ATTR);
      if (currentTCPPortObj != null && currentTCPPortObj.toString().length() > 0) {
        currentTCPPort = currentTCPPortObj.toString();
      }

      String currentSSLPort = "";
      Object currentSSLPortObj = configService.getConfigEntry(SSL_PORT_ATTR);
      if (currentSSLPortObj != null && currentSSLPortObj.toString().length() > 0) {
        currentSSLPort = currentSSLPortObj.toString();
      }

      String currentKMIPSSLPort = "";
      Object currentKMIPSSLPortObj = configService.getConfigEntry(KMIP_SSL_PORT_ATTR);
      if (currentKMIPSSLPortObj != null && currentKMIPSSLPortObj.toString().length() > 0) {
        currentKMIPSSLPort = currentKMIPSSLPortObj.toString();
      }

      // String comparison: a stored "3801" against a submitted "3801" skips the write, while
      // "3802" writes it and flags a restart. An unset entry compares as "", so any submitted
      // value counts as a change. The submitted value object itself is stored, not its string.
      if (!currentTCPPort.equals(formData.get(TCP_PORT_UI_ATTR).toString())) {
        configService.updateConfigEntry(TCP_PORT_ATTR, formData.get(TCP_PORT_UI_ATTR));
        updateRequiresServerRestart = true;
      }

      // Timeouts are written every time and never set the restart flag.
      configService.updateConfigEntry(TCP_TIMEOUT_ATTR, formData.get(TCP_TIMEOUT_UI_ATTR));

      if (!currentSSLPort.equals(formData.get(SSL_PORT_UI_ATTR).toString())) {
        configService.updateConfigEntry(SSL_PORT_ATTR, formData.get(SSL_PORT_UI_ATTR));
        updateRequiresServerRestart = true;
      }

      configService.updateConfigEntry(SSL_TIMEOUT_ATTR, formData.get(SSL_TIMEOUT_UI_ATTR));

      if (!currentKMIPSSLPort.equals(formData.get(KMIP_SSL_PORT_UI_ATTR).toString())) {
        configService.updateConfigEntry(KMIP_SSL_PORT_ATTR, formData.get(KMIP_SSL_PORT_UI_ATTR));
        updateRequiresServerRestart = true;
      }
    }
    else if (formType.equals(FORM_TYPE_KEYSERVING_PARAMS)) {
      // All three checkbox fields are read here without a null check.
      String certValidKey = formData.get(ENABLE_CERT_VALIDATE_UI_ATTR).toString();
      String skiDefKey = formData.get(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR).toString();
      String clientCertKey = formData.get(ENABLE_CLIENT_CERT_UI_ATTR).toString();

      // Certificate validation starts false (false does not equal true) and turns true when the
      // field contains "on".
      Boolean cerValidKeyEnabled = Boolean.valueOf(CERT_VALIDATE_OFF).equals(Boolean.valueOf(CERT_VALIDATE)) ? true
          : false;
      if (certValidKey.contains(CERT_VALIDATE_ENABLED)) {
        cerValidKeyEnabled = Boolean.valueOf(CERT_VALIDATE).equals(Boolean.valueOf(CERT_VALIDATE)) ? true : false;
      }

      // SKI labels is inverted: the flag starts true (true equals true), and a checked box stores
      // false. An unchecked box therefore stores true, which matches the read side showing "" for
      // a stored "true".
      Boolean skiDefKeyEnabled = Boolean.valueOf(JAGSKI_DEF_LABELS).equals(Boolean.valueOf(JAGSKI_DEF_LABELS)) ? true
          : false;
      if (skiDefKey.contains(JAGSKI_DEF_LABELS_ENABLED)) {
        skiDefKeyEnabled = Boolean.valueOf(JAGSKI_DEF_LABELS_OFF).equals(Boolean.valueOf(JAGSKI_DEF_LABELS)) ? true
            : false;
      }

      // Client certificate push starts false and turns true on "on".
      Boolean clientCertEnabled = Boolean.valueOf(CLIENT_CERT_PUSH_OFF).equals(Boolean.valueOf(CLIENT_CERT_PUSH)) ? true
          : false;
      if (clientCertKey.contains(CLIENT_CERT_PUSH_ENABLED)) {
        clientCertEnabled = Boolean.valueOf(CLIENT_CERT_PUSH).equals(Boolean.valueOf(CLIENT_CERT_PUSH)) ? true
            : false;
      }

      // Booleans are written here; the read paths accept any stored value whose string form equals
      // "true", ignoring case.
      configService.updateConfigEntry(CERT_VALIDATE_ATTR, cerValidKeyEnabled);
      configService.updateConfigEntry(JAGSKI_DEF_LABELS_ATTR, skiDefKeyEnabled);
      configService.updateConfigEntry(CLIENT_CERT_PUSH_ATTR, clientCertEnabled);
    }

    debug.exit("console", CLASS_NAME, "updateConfigFile()");
    return updateRequiresServerRestart;
  }

  
  /**
   * Creates a JSON object of the current settings for the specified form type.
   *
   * @param formType
   *            If FORM_TYPE_AUDIT or FORM_TYPE_ALL_PARMS is indicated, the current audit level will be included in the
   *            JSON object that is returned. If FORM_TYPE_KEYSERVING_PORTS or FORM_TYPE_ALL_PARMS is indicated, the
   *            current keyserving port settings will be included in the JSON object that is returned. If
   *            FORM_TYPE_KEYSERVING_PARAMS or FORM_TYPE_ALL_PARMS is indicated, the current keyserving parameter
   *            settings will be included in the JSON object that is returned.
   * @return A JSON object of the current settings.
   */
  private JSONObject getCurrentConfigSettings(String formType) {
    // Never throws: each section reads inside its own try, and a failure leaves that section's
    // unread fields at their starting values. An unknown formType returns an empty object.
    debug.entry("console", CLASS_NAME, "getCurrentConfigSettings");

    JSONObject current = new JSONObject();

    if (formType.equals(FORM_TYPE_AUDIT) || formType.equals(FORM_TYPE_ALL_PARMS)) {
      // Starting values shown when the service cannot be reached or an entry is unset.
      String auditLevel = NOT_CONFIGURED;
      String auditServer = NOT_CONFIGURED;
      String auditPort = NOT_CONFIGURED;
      String auditIsSyslog = NOT_CONFIGURED;
      String auditIsSSLSyslog = NOT_CONFIGURED;
      
      String isDebugEnabled = DEBUG_NONE; 

      try {
        ConfigService configService = ConfigService.getInstance();

        Object auditTypeObj = configService.getConfigEntry(AUDIT_EVENT_TYPES_ATTR);
        Object auditOutcomeObj = configService.getConfigEntry(AUDIT_EVENT_OUTCOME_ATTR);
        // The level is reset to 0 once the service is reached, and becomes notConfigured only when
        // an audit entry is empty.
        auditLevel = AUDIT_LEVEL_LOW;

        if (auditTypeObj != null && auditTypeObj.toString().length() > 0 && auditOutcomeObj != null
            && auditOutcomeObj.toString().length() > 0) {
          Collection<String> auditTypes = Arrays.asList(auditTypeObj.toString().split(","));
          Collection<String> auditOutcomes = Arrays.asList(auditOutcomeObj.toString().split(","));
          Collection<String> auditTypesCol = Arrays.asList(AUDIT_TYPES_OTHER.split(","));
          Collection<String> auditOutcomesCol = Arrays.asList(AUDIT_OUTCOME_SUCCESS_FAILURE.split(","));

          // Same pattern test as in getConfigFile, with medium checked before high.
          if (auditTypes.containsAll(auditTypesCol) && auditOutcomes.containsAll(auditOutcomesCol)) {
            auditLevel = AUDIT_LEVEL_MEDIUM;
          }
          else if (auditTypes.contains(AUDIT_TYPES_ALL) && auditOutcomes.containsAll(auditOutcomesCol)) {
            auditLevel = AUDIT_LEVEL_HIGH;
          }
        }
        else {
          auditLevel = NOT_CONFIGURED;
        }

        Object auditServerObj = configService.getConfigEntry(AUDIT_SYSLOG_SERVER_HOST_ATTR);
        Object auditPortObj = configService.getConfigEntry(AUDIT_SYSLOG_SERVER_PORT_ATTR);

        // Same both-or-neither rule, but the KLMException thrown here is swallowed by the catch
        // below. Reading then stops, so the server, port, syslog and debug fields keep their
        // starting values while the already-computed level is still reported.
        if (auditPortObj != null && auditPortObj.toString().length() > 0) {
          if (auditServerObj == null || auditServerObj.toString().length() == 0) {
            throw new KLMException("CTGKM7000E");
          }
        }
        else if (auditServerObj != null && auditServerObj.toString().length() > 0) {
          throw new KLMException("CTGKM7000E");
        }

        // The host length is checked before the port here, the reverse of getConfigFile. A host
        // over 255 characters is already assigned to auditServer when the throw stops reading, so
        // it is still reported.
        if (auditServerObj != null && auditServerObj.toString().length() > 0) {
          auditServer = auditServerObj.toString().trim();

          if (auditServer.length() > 255) {
            throw new KLMException("CTGKM7002E");
          }
        }

        if (auditPortObj != null && auditPortObj.toString().length() > 0) {
          auditPort = auditPortObj.toString().trim();

          // The port must lie from 1 to 65535. A bad value stops reading, but the invalid port
          // string has already been assigned and is reported.
          try {
            int port = Integer.parseInt(auditPort);
            if (port <= 0 || port > 65535)
              throw new KLMException("CTGKM7001E");
          }
          catch (Exception e) {
            throw new KLMException("CTGKM7001E");
          }
        }

        Object auditIsSyslogObj = configService.getConfigEntry(AUDIT_IS_SYSLOG_ATTR);
        if (auditIsSyslogObj != null && auditIsSyslogObj.toString().length() > 0) {
          String isSyslogValue = auditIsSyslogObj.toString();

          if (!isSyslogValue.equalsIgnoreCase(SYSLOG_TRUE) && !isSyslogValue.equalsIgnoreCase(SYSLOG_OFF)) {
            throw new KLMException("CTGKM7003E");
          }

          // "true" gives "on" and "false" gives ""; an unset entry stays notConfigured.
          if (isSyslogValue.equalsIgnoreCase(SYSLOG_TRUE)) {
            auditIsSyslog = SYSLOG_ENABLED;
          }
          else {
            auditIsSyslog = "";
          }
        }

        Object auditIsSSLSyslogObj = configService.getConfigEntry(AUDIT_SYSLOG_IS_SSL_ATTR);
        if (auditIsSSLSyslogObj != null && auditIsSSLSyslogObj.toString().length() > 0) {
          String isSSLSyslogValue = auditIsSSLSyslogObj.toString();

          if (!isSSLSyslogValue.equalsIgnoreCase(SYSLOG_SSL_TRUE)
              && !isSSLSyslogValue.equalsIgnoreCase(SYSLOG_SSL_OFF)) {
            throw new KLMException("CTGKM7005E");
          }

          if (isSSLSyslogValue.equalsIgnoreCase(SYSLOG_SSL_TRUE)) {
            auditIsSSLSyslog = SYSLOG_SSL_ENABLED;
          }
          else {
            auditIsSSLSyslog = "";
          }
        }

        Object debugIsEnabledObj = configService.getConfigEntry(DEBUG);
        if (debugIsEnabledObj != null && debugIsEnabledObj.toString().length() > 0 ) {
          String isDebugEnabledValue = debugIsEnabledObj.toString();

          // Reported under the DEBUG key as "none" or "all", unlike getConfigFile's "on" or ""
          // under ENABLE_DEBUG.
          if (isDebugEnabledValue.equalsIgnoreCase(DEBUG_NONE)) {
            isDebugEnabled = DEBUG_NONE;
          } else {
            isDebugEnabled = DEBUG_ALL;
          }
        }

      } catch (Exception e) {}

      // Every audit value is HTML-escaped, including the fixed ones.
      current.put(AUDIT_LEVEL_UI_ATTR, ServletUtil.escapeHtmlCharacters(auditLevel));
      current.put(AUDIT_SYSLOG_SERVER_HOST_UI_ATTR, ServletUtil.escapeHtmlCharacters(auditServer));
      current.put(AUDIT_SYSLOG_SERVER_PORT_UI_ATTR, ServletUtil.escapeHtmlCharacters(auditPort));
      current.put(AUDIT_IS_SYSLOG_UI_ATTR, ServletUtil.escapeHtmlCharacters(auditIsSyslog));
      current.put(AUDIT_SYSLOG_IS_SSL_UI_ATTR, ServletUtil.escapeHtmlCharacters(auditIsSSLSyslog));
      current.put(DEBUG, ServletUtil.escapeHtmlCharacters(isDebugEnabled));
    }

    if (formType.equals(FORM_TYPE_KEYSERVING_PORTS) || formType.equals(FORM_TYPE_ALL_PARMS)) {
      String tcpPort = NOT_CONFIGURED;
      String tcpTimeout = NOT_CONFIGURED;
      String sslPort = NOT_CONFIGURED;
      String sslTimeout = NOT_CONFIGURED;
      String kmipSSLPort = NOT_CONFIGURED;

      try {
        ConfigService configService = ConfigService.getInstance();

        // Ports and timeouts are reported as stored, without template defaults; empty entries show
        // notConfigured.
        Object tcpPortObj = configService.getConfigEntry(TCP_PORT_ATTR);
        if (tcpPortObj != null && tcpPortObj.toString().length() > 0) {
          tcpPort = tcpPortObj.toString();
        }

        Object tcpTimeoutObj = configService.getConfigEntry(TCP_TIMEOUT_ATTR);
        if (tcpTimeoutObj != null && tcpTimeoutObj.toString().length() > 0) {
          tcpTimeout = tcpTimeoutObj.toString();
        }

        Object sslPortObj = configService.getConfigEntry(SSL_PORT_ATTR);
        if (sslPortObj != null && sslPortObj.toString().length() > 0) {
          sslPort = sslPortObj.toString();
        }

        Object sslTimeoutObj = configService.getConfigEntry(SSL_TIMEOUT_ATTR);
        if (sslTimeoutObj != null && sslTimeoutObj.toString().length() > 0) {
          sslTimeout = sslTimeoutObj.toString();
        }

        Object kmipSSLPortObj = configService.getConfigEntry(KMIP_SSL_PORT_ATTR);
        if (kmipSSLPortObj != null && kmipSSLPortObj.toString().length() > 0) {
          kmipSSLPort = kmipSSLPortObj.toString();
        }
      }
      catch (Exception e) {}

      current.put(TCP_PORT_UI_ATTR, ServletUtil.escapeHtmlCharacters(tcpPort));
      current.put(TCP_TIMEOUT_UI_ATTR, ServletUtil.escapeHtmlCharacters(tcpTimeout));
      current.put(SSL_PORT_UI_ATTR, ServletUtil.escapeHtmlCharacters(sslPort));
      current.put(SSL_TIMEOUT_UI_ATTR, ServletUtil.escapeHtmlCharacters(sslTimeout));
      current.put(KMIP_SSL_PORT_UI_ATTR, ServletUtil.escapeHtmlCharacters(kmipSSLPort));
    }

    if (formType.equals(FORM_TYPE_KEYSERVING_PARAMS) || formType.equals(FORM_TYPE_ALL_PARMS)) {
      // Parameter flags are reported as "true" or "false" strings, not the "on" or "" that
      // getConfigFile sends, and they are not HTML-escaped.
      String certValidateEnabled = CERT_VALIDATE_OFF;
      // Reports the checkbox state, which is the inverse of the stored flag: it starts "true" and
      // becomes "false" when the stored flag is "true".
      String jagSKIEnabled = JAGSKI_DEF_LABELS;
      String clientCertEnabled = CLIENT_CERT_PUSH_OFF;

      try {
        ConfigService configService = ConfigService.getInstance();

        Object certValidateObj = configService.getConfigEntry(CERT_VALIDATE_ATTR);
        if (certValidateObj != null && certValidateObj.toString().length() > 0) {
          String certValidate = certValidateObj.toString();

          if (certValidate.equalsIgnoreCase(CERT_VALIDATE)) {
            certValidateEnabled = CERT_VALIDATE;
          }
        }

        Object jagSKIObj = configService.getConfigEntry(JAGSKI_DEF_LABELS_ATTR);
        if (jagSKIObj != null && jagSKIObj.toString().length() > 0) {
          String jagSKI = jagSKIObj.toString();
          if (jagSKI.equalsIgnoreCase(JAGSKI_DEF_LABELS)) {
            jagSKIEnabled = JAGSKI_DEF_LABELS_OFF;
          }
        }

        Object clientCertObj = configService.getConfigEntry(CLIENT_CERT_PUSH_ATTR);
        if (clientCertObj != null && clientCertObj.toString().length() > 0) {
          String clientCert = clientCertObj.toString();
          if (clientCert.equalsIgnoreCase(CLIENT_CERT_PUSH)) {
            clientCertEnabled = CLIENT_CERT_PUSH;
          }
        }
      }
      catch (Exception e) {}

      current.put(ENABLE_CERT_VALIDATE_UI_ATTR, certValidateEnabled);
      current.put(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR, jagSKIEnabled);
      current.put(ENABLE_CLIENT_CERT_UI_ATTR, clientCertEnabled);
    }

    // Ignore other form types

    debug.trace("console", CLASS_NAME, "getCurrentConfigSettings", current.toString());
    debug.exit("console", CLASS_NAME, "getCurrentConfigSettings()");
    return current;
  }
  
  /**
   * Sets the user init config flag in the configuration.
   * 
   * @return - userInitConfig status
   */
  private JSONObject userInitConfig() {
    // Any exception from ConfigService leaves the status at Fail, and the exception itself is
    // discarded.
    debug.entry("console", CLASS_NAME, "userInitConfig");
    
    JSONObject ret = new JSONObject();
    String userInitConfigStatus = "Fail";
    
    try {
      ConfigService configService = ConfigService.getInstance();
      // Writes the string "true", not a Boolean.
      configService.updateConfigEntry(USER_INIT_CONFIG_ATTR, "true");
      userInitConfigStatus = "Success";
    }
    catch (Exception e) {}
    
    ret.put(USER_INIT_CONFIG_STATUS_ATTR, userInitConfigStatus);
    return ret;
  }

  /**
   * Gets the auto restart server config.
   *
   * @return A string with the JSON object with the auto restart config settings.
   */
  private String getAutoRestartConfig() {
    debug.entry("console", CLASS_NAME, "getAutoRestartConfig");

    // Passed as the first argument to JSONResult.
    int CONFIG_AUTO_RESTART = 0;

    // Defaults to true. It also stays true if getConfigEntry throws or the entry is not a String,
    // because the failed cast lands in the empty catch.
    boolean isAutoRestartConfig = true;
    try {
      ConfigService configService = ConfigService.getInstance();

      String autoRestartConfig = (String) configService.getConfigEntry(AUTO_RESTART_CONFIG);
      if (autoRestartConfig == null || autoRestartConfig.length() <= 0 || autoRestartConfig.isEmpty()) {
        isAutoRestartConfig = true;
      } else {
          // Only "false" in any case disables the flag; "no", "0" or any other text reads as true.
          if (autoRestartConfig.equalsIgnoreCase("false")) {
            isAutoRestartConfig = false;
          } else {
            isAutoRestartConfig = true;
          }
        }
    } catch(Exception ex) { }

    JSONObject data = new JSONObject();
    data.put("autoRestartConfig", isAutoRestartConfig);

    // The data object is passed to JSONResult already serialized to a string.
    JSONResult result = new JSONResult(CONFIG_AUTO_RESTART, data.toString(), "", "");
    debug.trace("console", CLASS_NAME, "getAutoRestartConfig()", result.toString());
    return result.toString();
  }

  /**
   * Creates a JSON string that includes the current settings for the specified form type and the error information for
   * a failed operation.
   *
   * @param formType
   *            The current settings for this form type will be written to the JSON string.
   * @param messageId
   *            The message Id of the exception.
   * @param messageType
   *            The message type.
   * @param message
   *            The message text.
   * @return A JSON string with the requested error information and current settings.
   */
  private String getResult(String formType, String messageId, String messageType, String message) {
    // Failure object: the caller's message fields plus currentSettings for formType, which must
    // not be null because getCurrentConfigSettings calls equals on it.
    JSONObject result = new JSONObject();
    result.put(RESULT_CODE, RESULT_CODE_FAILURE);
    result.put(MESSAGE_ID, messageId);
    result.put(MESSAGE_TYPE, messageType);
    result.put(MESSAGE, message);

    // Read after the failed update, so it reflects any entries written before the exception.
    JSONObject settings = getCurrentConfigSettings(formType);
    result.put("currentSettings", settings);

    return result.toString();
  }

  
  /**
   * Creates a JSON string that includes the success result and the current settings for a successful operation.
   *
   * @param formType
   *            The current settings for this form type will be written to the JSON string.
   * @param serverRestart
   *            A boolean indicating whether the server needs to be restarted for the changes to take effect.
   * @return A JSON string with the success and the current settings.
   */
  private String getResult(String formType, boolean serverRestart) {
    JSONObject result = new JSONObject();
    result.put(RESULT_CODE, RESULT_CODE_SUCCESS);
    // Carries the restart flag from updateConfigFile, which is set only when a keyServingPorts
    // post changes a port.
    result.put(SERVER_RESTART, serverRestart);

    JSONObject settings = getCurrentConfigSettings(formType);
    result.put("currentSettings", settings);

    return result.toString();
  }

  
  /**
   * Writes an exception JSON string to the output stream.
   *
   * @param messageId
   *            - the message id of the exception
   * @param messageType
   *            - the message type
   * @param message
   *            - the message text
   */
  private void writeException(String messageId, String messageType, String message, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    // Headers are repeated so this method stands alone; doGet has printed nothing before calling
    // it, so the response is not yet committed.
    response.setHeader("Cache-Control", "no-store");
    response.setDateHeader("Expires", 0);

    ServletOutputStream out = response.getOutputStream();

    // Unlike getResult, this object carries no currentSettings.
    JSONObject result = new JSONObject();

    result.put(RESULT_CODE, RESULT_CODE_FAILURE);
    result.put(MESSAGE_ID, messageId);
    result.put(MESSAGE_TYPE, messageType);
    result.put(MESSAGE, message);

    out.print("/*" + result.toString() + "*/");

    out.flush();
    // The stream is closed here, which is why doGet returns immediately after calling this method.
    out.close();
  }
}
