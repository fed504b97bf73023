/*
 * Builds a JSON summary of the key server for a console view. The summary holds the host's first
 * routable IP address, initialization flags for key stores and TCP/SSL transports, listener ports,
 * and whether SSL, SPIKE and KMIP are configured. getSystemDetails calls each public getter in
 * turn and stores its result under a fixed key. Every getter except getIPAddr asks
 * KeyServerService for its own TklmKeyServerStatus, so a full summary makes eleven separate status
 * requests. Missing property keys yield "" or false, while a KLMException from the status lookup
 * propagates to the caller.
 */
package com.ibm.tklm.server.api;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.http.HttpSession;

public class SystemDetailsService
{
  /**
   * Class name passed to every debug call so trace lines can be attributed to this service.
   */
  private static final String CLASS_NAME = SystemDetailsService.class.getName();

  /**
   * Static audit and debug handles, obtained once when the class loads; only debug is used by the
   * methods in this class.
   */
  protected static Audit audit = APIUtil.getAudit();
  protected static KMSDebug debug = APIUtil.getDebug();


  /**
   * Assembles the summary in a fixed order, forwarding the session arguments untouched to each
   * getter. A KLMException from any getter aborts the whole call, so no partial object is
   * returned.
   */
  public JSONObject getSystemDetails(KLMUserSession userSession, HttpSession session)
            throws KLMException
  {
    debug.entry("console", CLASS_NAME, "getSystemDetails()");

    JSONObject data = new JSONObject();

    // getIPAddr never throws; on failure it contributes "localhost", so the IPAddr entry is always
    // present.
    data.put("IPAddr", getIPAddr());
    data.put("keyStoreInitialized", getKeyStoreInitialized(userSession, session));
    data.put("TCPTransportsInitialized", getTCPTransportsInitialized(userSession, session));
    data.put("SSLTransportsInitialized", getSSLTransportsInitialized(userSession, session));
    data.put("SSLPort", getSSLport(userSession, session));
    data.put("TCPPort", getTCPport(userSession, session));
    data.put("SSLConfigured", getSSLConfigured(userSession, session));
    data.put("SPIKEConfigured", getSPIKEConfigured(userSession, session));
    data.put("SPIKECert", getSPIKECert(userSession, session));
    data.put("KMIPConfigured", getKMIPConfigured(userSession, session));
    data.put("KMIPSSLport", getKMIPSSLport(userSession, session));
    data.put("KMIPStatus", getKMIPStatus(userSession, session));


    // The finished object is traced before it is returned, giving one trace line with every value.
    debug.trace("server", CLASS_NAME, "getSystemDetails()", data.toString());
    
    return data;
  }

  /**
   * Reports the KMIP status flag exactly as the status object holds it; the false initializer is
   * always overwritten.
   */
  public Boolean getKMIPStatus(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        Boolean kmipStatus = false; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        // Every getter in this class traces the full status object under the method label
        // getSystemDetails(), so a trace line does not show which getter produced it.
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

        kmipStatus = keyServerStatus.getKMIPStatus();

  	return kmipStatus;
  }
  
  /**
   * Returns the KMIP SSL listener port as text, or "" when the KMIP properties lack that key.
   */
  public String getKMIPSSLport(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        String kmipSSLport = "";
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

        Properties kmipProperties = keyServerStatus.getKMIPProperties(); 
        // The containsKey guard makes an absent key give "" instead of the null that get would
        // return.
        if ( kmipProperties.containsKey("KMIPListener.ssl.port") ) {
                kmipSSLport = (String) kmipProperties.get("KMIPListener.ssl.port");
        }
        
  	return kmipSSLport;
  }
  
  /**
   * KMIP counts as configured only when the SSL certificate alias in the transport properties and
   * the KMIP SSL port are both present and non-empty. For example, alias "srvcert" with port
   * "9000" gives true, while the same alias with port "" gives false, and so does a missing alias.
   */
  public Boolean getKMIPConfigured(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        boolean kmipConfigured = false; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());
        
	Properties transportProperties = keyServerStatus.getTransportProperties(); 
	Properties kmipProperties = keyServerStatus.getKMIPProperties(); 
        if ( transportProperties.containsKey("config.keystore.ssl.certalias") && 
        	kmipProperties.containsKey("KMIPListener.ssl.port")	) { 
              String sslCert = transportProperties.getProperty("config.keystore.ssl.certalias"); 
              String kmipSSLPort = kmipProperties.getProperty("KMIPListener.ssl.port"); 
              // Unlike getSSLConfigured, presence alone is not enough here: an empty value left in
              // the properties still reads as not configured.
              if ( ! sslCert.equals("") && ! kmipSSLPort.equals("") ) {
        	      kmipConfigured = true; 
              }
        }

  	return kmipConfigured;
  }
  
  /**
   * Returns the SPIKE certificate alias stored under the IKEV2SERVER key, or "" when that key is
   * absent.
   */
  public String getSPIKECert(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
	String spikeCert = ""; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

	Properties spikeProperties = keyServerStatus.getSpikeProperties(); 
	if ( spikeProperties.containsKey("config.keystore.IKEV2SERVER.certalias") ) { 
	      spikeCert = (String) spikeProperties.get("config.keystore.IKEV2SERVER.certalias");
        }

  	return spikeCert;
  }

  /**
   * SPIKE counts as configured when the alias that getSPIKECert reads is present and non-empty; an
   * empty alias gives false even though the key exists.
   */
  public Boolean getSPIKEConfigured(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        Boolean spikeConfigured = false; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

	Properties spikeProperties = keyServerStatus.getSpikeProperties(); 
	if ( spikeProperties.containsKey("config.keystore.IKEV2SERVER.certalias") ) { 
	      String spikeCert = (String) spikeProperties.get("config.keystore.IKEV2SERVER.certalias");
	      if ( ! spikeCert.equals("") ) {
	    	      spikeConfigured = true; 
	      }
        }

  	return spikeConfigured;
  }

  /**
   * Returns the SSL transport listener port as text, or "" when the key is absent.
   */
  public String getSSLport(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
	String sslPort = ""; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

	Properties transportProperties = keyServerStatus.getTransportProperties(); 
	if ( transportProperties.containsKey("TransportListener.ssl.port") ) { 
	      sslPort = (String) transportProperties.get("TransportListener.ssl.port");
        }

  	return sslPort;
  }

  /**
   * Checks only that both the SSL port key and the SSL certificate alias key exist. Their values
   * are not inspected, so empty strings still give true.
   */
  public Boolean getSSLConfigured(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        boolean sslConfigured = false; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

	Properties transportProperties = keyServerStatus.getTransportProperties(); 
	if ( transportProperties.containsKey("TransportListener.ssl.port") &&
			transportProperties.containsKey("config.keystore.ssl.certalias") ) { 
	      sslConfigured = true; 
        }

  	return sslConfigured;
  }

  /**
   * Returns the TCP transport listener port as text, or "" when the key is absent.
   */
  public String getTCPport(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
	String tcpPort = ""; 
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

	Properties transportProperties = keyServerStatus.getTransportProperties(); 
	if ( transportProperties.containsKey("TransportListener.tcp.port") ) { 
	      tcpPort = (String) transportProperties.get("TransportListener.tcp.port");
        }

  	return tcpPort;
  }


  /**
   * Passes through the SSL transports flag from its own status request without interpreting it.
   */
  public Boolean getSSLTransportsInitialized(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

  	return keyServerStatus.getSSLTransportsInitializedState();
  }

  /**
   * Same as the SSL variant, but for the TCP transports flag.
   */
  public Boolean getTCPTransportsInitialized(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

  	return keyServerStatus.getTCPTransportsInitializedState();
  }

  /**
   * Passes through the key stores initialized flag from its own status request.
   */
  public Boolean getKeyStoreInitialized(KLMUserSession userSession, HttpSession session)
          throws KLMException
  {
        KeyServerService keyServerService = ServiceFactory.getKeyServerService();
        TklmKeyServerStatus keyServerStatus = keyServerService.getKeyServerStatus(userSession, session);
        debug.trace("console", CLASS_NAME, "getSystemDetails()", keyServerStatus.toString());

  	return keyServerStatus.getKeyStoresInitializedState();
  }

  public String getIPAddr()
  {
	// The trace label matches the other getters, so this method's output also appears under
	// getSystemDetails().
	String METHOD_NAME = "getSystemDetails()";
        String hostname = "localhost";     // fallback to localhost if no suitable address is found

        try {
                InetAddress localhost = InetAddress.getLocalHost();
                debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getLocalHost(): " + localhost);

                String name = localhost.getHostName();
                debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getHostName(): " + name);

                debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getAllByName(): " );
                // Resolves the host name to all of its addresses, so that a non-loopback one can
                // be chosen even when getLocalHost returned a loopback address.
                InetAddress[] ias = InetAddress.getAllByName(name);
        	String hostAddr = ""; 
        	InetAddress hostInetAddr = null; 
                // The loopback and link-local checks that open the loop only write traces; the
                // actual filtering is done by the selection test after them.
                for (int i = 0; i < ias.length; i++)
                {
			debug.trace("console", CLASS_NAME, METHOD_NAME, "    hostAddress: " + ias[i].getHostAddress() );
			if ( ias[i].isLoopbackAddress() ) {
				debug.trace("console", CLASS_NAME, METHOD_NAME, "         Loopback Address - don't display" );
			}
			if ( ias[i].isLinkLocalAddress() ) {
				debug.trace("console", CLASS_NAME, METHOD_NAME, "         Link Local Address - don't display" );
			}

			// pick first address that is not loopback and not link local address
			if ( hostAddr.equals("") && ! ias[i].isLoopbackAddress() && ! ias[i].isLinkLocalAddress() ) {
				// hostAddr doubles as a found flag: once set it is non-empty, so later candidates
				// fail the equals("") test and the first match wins.
				hostAddr = ias[i].getHostAddress();
				hostInetAddr = ias[i];
			}
                }
        	// An empty hostAddr means every address was loopback or link-local, or the list was
        	// empty, so the localhost fallback stays.
        	if ( ! hostAddr.equals("") ) {
			hostname = hostAddr; 
  			// The IPv4 and IPv6 checks only feed the trace; either address family can be returned.
  			debug.trace("console", CLASS_NAME, METHOD_NAME, "instanceOf  IPv4: " + (hostInetAddr instanceof Inet4Address) );
  			debug.trace("console", CLASS_NAME, METHOD_NAME, "instanceOf  IPv6: " + (hostInetAddr instanceof Inet6Address) );
        	}

        }
        catch(Exception exc)
        {
                // Any exception, such as an unresolvable host name, is traced and swallowed, so
                // the caller still gets the fallback value.
                debug.trace("console", CLASS_NAME, METHOD_NAME, "Unable to get IP Address");
                debug.trace("console", CLASS_NAME, METHOD_NAME, exc);
        }

	// Whenever a candidate was found, the result is an address string, not a host name.
	return hostname; 
  }
}
