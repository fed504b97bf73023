/*
 * Builds key server status reports. Each public status method first checks the caller's permission
 * for KLMOperation.KeyServerStatus. It then runs a privileged action under a JAAS Subject through
 * ContextManagerFactory.runAsSpecified. That action reads keystore and transport state, per-device
 * status, transport, SPIKE and KMIP properties from the KSStatusInterface singleton and packs them
 * into a TklmKeyServerStatus. The subject field starts as the server subject from the constructor.
 * The session variant can replace it with the subject stored in an HTTP session, and the other
 * methods then run under the field's current value. getSubject is separate: it performs a JAAS
 * login for a user ID and password and returns the authenticated Subject.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSStatusInterface;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class KeyServerServiceImpl extends KeyServerServiceSpi {

  private KMSDebug debug = APIUtil.getDebug();
  private static String CLASS_NAME = KeyServerServiceImpl.class.getName();
  /**
   * Status source shared by all three status methods; only read inside the privileged actions.
   */
  private KSStatusInterface ksStat = KSStatusInterface.getInstance();

  private AuthorizationService authService;

  /**
   * Subject that every privileged status action runs under; the status methods read it when they
   * run, not when the object is built.
   */
  private Subject subject;

  /**
   * Construction fails with a KLMException if the server subject cannot be obtained, so a built
   * instance always starts with one.
   */
  public KeyServerServiceImpl() throws KLMException {
    authService = ServiceFactory.getAuthorizationService();
    try {
      subject = ContextManagerFactory.getInstance().getServerSubject();
    } catch (WSSecurityException e) {
      debug.trace("klmapi", "KeyServerServiceImpl", "constructor", e.getMessage());
      throw new KLMException(e);
    }
  }

  @Override
  public TklmKeyServerStatus getKeyServerStatus() throws KLMException {
    // A null session is passed, so the permission check gets no user session to judge by.
    authService.checkPermission(null, KLMOperation.KeyServerStatus, null);
    TklmKeyServerStatus stat = null;
    try {
      // The anonymous action's result is cast back to TklmKeyServerStatus; any exception it throws
      // arrives wrapped in a PrivilegedActionException.
      stat = (TklmKeyServerStatus) ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {

        @Override
        public Object run() throws Exception {
          boolean keyStoresInitedStatus = ksStat.getKeyStoresInitializedState();
          boolean tcpTransportsInitedStatus = ksStat.getTCPTransportsInitializedState();
          boolean sslTransportsInitedStatus = ksStat.getSSLTransportsInitializedState();
          Map<Integer, Properties> deviceTypesStatus = new HashMap<Integer, Properties>(3);
          // A device type is added only when its default type name is non-null and non-empty. If
          // the LTO name is "", the map has no LTO key at all rather than a null entry. The map
          // can reach four entries even though its initial capacity is 3; HashMap grows as needed.
          if ((DefaultDeviceType.TS3592.getDeviceTypeName() != null) &&
              !DefaultDeviceType.TS3592.getDeviceTypeName().equals("")) {
            deviceTypesStatus.put(KLMDevice.DeviceType_JAG, ksStat.getJagStatus());
          }
          if ((DefaultDeviceType.LTO.getDeviceTypeName() != null) &&
              !DefaultDeviceType.LTO.getDeviceTypeName().equals("")) {
            deviceTypesStatus.put(KLMDevice.DeviceType_LTO, ksStat.getLTOStatus());
          }
          if ((DefaultDeviceType.DS5K.getDeviceTypeName() != null) &&
              !DefaultDeviceType.DS5K.getDeviceTypeName().equals("")) {
            deviceTypesStatus.put(KLMDevice.DeviceType_DS5K, ksStat.getDS5KStatus());
          }
          if ((DefaultDeviceType.DS8K.getDeviceTypeName() != null) &&
              !DefaultDeviceType.DS8K.getDeviceTypeName().equals("")) {
            // DS8K status is stored under the DeviceType_DISK key, not a DS8K-named key.
            deviceTypesStatus.put(KLMDevice.DeviceType_DISK, ksStat.getDs8kStatus());
          }
          Properties transportProps = ksStat.getTransportProperties();
          Properties spikeProperties = ksStat.getSPIKEStatus();
          Properties kmipProperties = ksStat.getKMIPProperties();
          return new TklmKeyServerStatus(keyStoresInitedStatus, tcpTransportsInitedStatus,
              sslTransportsInitedStatus, deviceTypesStatus, transportProps, spikeProperties, kmipProperties, ksStat.getKMIPStatus());
        }
      });
    } catch (PrivilegedActionException ex) {
      // A KLMException thrown inside the action is rethrown unchanged, so callers see its own
      // message. Any other exception is wrapped, together with the PrivilegedActionException
      // around it, in a new KLMException.
      debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", ex);
      Exception e = ex.getException();
      if (e instanceof KLMException) {
        throw ((KLMException) e);
      } else {
        throw new KLMException(ex);
      }
    }
    // The status string is built only when klmapi tracing is on, so toString costs nothing
    // otherwise.
    if (debug.isOn("klmapi")) {
      debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", "Returning Key Server status:\n " + (stat == null ? "status is null" : stat.toString()));
    }
    return stat;
  }
  
  @Override
  public TklmKeyServerStatus getKeyServerStatus(final KLMUserSession userSession, HttpSession session) throws KLMException {
	  authService.checkPermission(userSession, KLMOperation.KeyServerStatus, null);
	    TklmKeyServerStatus stat = null;
	    // With a session, the subject stored under the standard JAAS attribute name becomes the
	    // subject field used below. Without one, the field keeps its current value.
	    if (session != null) {
	    	subject = (Subject) session.getAttribute("javax.security.auth.subject");
	    }
	    try {
	      stat = (TklmKeyServerStatus) ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {

	        @Override
	        public Object run() throws Exception {
	          boolean keyStoresInitedStatus = ksStat.getKeyStoresInitializedState();
	          boolean tcpTransportsInitedStatus = ksStat.getTCPTransportsInitializedState();
	          boolean sslTransportsInitedStatus = ksStat.getSSLTransportsInitializedState();
	          Map<Integer, Properties> deviceTypesStatus = new HashMap<Integer, Properties>(3);
	          if ((DefaultDeviceType.TS3592.getDeviceTypeName() != null) &&
	              !DefaultDeviceType.TS3592.getDeviceTypeName().equals("")) {
	            deviceTypesStatus.put(KLMDevice.DeviceType_JAG, ksStat.getJagStatus(userSession));
	          }
	          if ((DefaultDeviceType.LTO.getDeviceTypeName() != null) &&
	              !DefaultDeviceType.LTO.getDeviceTypeName().equals("")) {
	            deviceTypesStatus.put(KLMDevice.DeviceType_LTO, ksStat.getLTOStatus(userSession));
	          }
	          if ((DefaultDeviceType.DS5K.getDeviceTypeName() != null) &&
	              !DefaultDeviceType.DS5K.getDeviceTypeName().equals("")) {
	            deviceTypesStatus.put(KLMDevice.DeviceType_DS5K, ksStat.getDS5KStatus(userSession));
	          }
	          if ((DefaultDeviceType.DS8K.getDeviceTypeName() != null) &&
	              !DefaultDeviceType.DS8K.getDeviceTypeName().equals("")) {
	            deviceTypesStatus.put(KLMDevice.DeviceType_DISK, ksStat.getDs8kStatus(userSession));
	          }
	          Properties transportProps = ksStat.getTransportProperties();
	          Properties spikeProperties = ksStat.getSPIKEStatus();
	          Properties kmipProperties = ksStat.getKMIPProperties();
	          return new TklmKeyServerStatus(keyStoresInitedStatus, tcpTransportsInitedStatus,
	              sslTransportsInitedStatus, deviceTypesStatus, transportProps, spikeProperties, kmipProperties, ksStat.getKMIPStatus());
	        }
	      });
	    } catch (PrivilegedActionException ex) {
	      debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", ex);
	      Exception e = ex.getException();
	      if (e instanceof KLMException) {
	        throw ((KLMException) e);
	      } else {
	        throw new KLMException(ex);
	      }
	    }
	    if (debug.isOn("klmapi")) {
	      debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", "Returning Key Server status:\n " + (stat == null ? "status is null" : stat.toString()));
	    }
	    return stat;
  }

	  /**
	   * Logs in through the "WSLogin" login configuration. The WebSphere callback handler supplies
	   * the user ID, the realm string and the password. A failed login becomes a KLMException
	   * carrying the LoginException message and cause.
	   */
	  public Subject getSubject(String userId, String password) throws KLMException {
		Subject subject = null;
		try {
			LoginContext ctx = new LoginContext("WSLogin", new WSCallbackHandlerImpl(userId, "target_realm_name", password));
			ctx.login();
			subject = ctx.getSubject();
			return subject;
		} catch (LoginException e) {
			throw new KLMException(e.getMessage(), e);
		}
	}

  @Override
  public TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException {
	  authService.checkPermission(null, KLMOperation.KeyServerStatus, null);
	  TklmKeyServerStatus stat = null;
	  try {
	      stat = (TklmKeyServerStatus) ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {

	        @Override
	        public Object run() throws Exception {
	          boolean keyStoresInitedStatus = ksStat.getKeyStoresInitializedState();
	          boolean tcpTransportsInitedStatus = ksStat.getTCPTransportsInitializedState();
	          boolean sslTransportsInitedStatus = ksStat.getSSLTransportsInitializedState();
	          // Left empty on purpose for this variant, so UI callers get an empty device map
	          // rather than null.
	          Map<Integer, Properties> deviceTypesStatus = new HashMap<Integer, Properties>();
	          Properties transportProps = ksStat.getTransportProperties();
	          Properties kmipProperties = ksStat.getKMIPProperties();
	          // Null is passed where the other variants pass SPIKE properties, so users of this
	          // result must handle a null there.
	          return new TklmKeyServerStatus(keyStoresInitedStatus, tcpTransportsInitedStatus,
	              sslTransportsInitedStatus, deviceTypesStatus, transportProps, null, kmipProperties, ksStat.getKMIPStatus());
	        }
	      });
	    } catch (PrivilegedActionException ex) {
	      debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", ex);
	      Exception e = ex.getException();
	      if (e instanceof KLMException) {
	        throw ((KLMException) e);
	      } else {
	        throw new KLMException(ex);
	      }
	    }
	    if (debug.isOn("klmapi")) {
	      debug.trace("klmapi", CLASS_NAME, "getKeyServerStatus", "Returning Key Server status:\n " + (stat == null ? "status is null" : stat.toString()));
	    }
	    return stat;
  }
}
