package com.ibm.tklm.kmip.stub;

import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMSSLInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.server.helper.SocketConfigHelper;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;

import java.io.IOException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * KMIP listener that builds its SSL context from the key server's own key and trust stores; its
 * state is static, so all instances share one socket, pool and codec setup.
 */
public class TKLMSSLServer implements KMIPSSLServer, TKLMSSLInterface {

	private static Logger logger = Logger.getLogger(TKLMSSLServer.class.getName());
	private static KMSDebug debug = APIUtil.getDebug();

	// Default port to listen on
	public static final int DEFAULT_PORT = 5696;

	// True if SSL needs client-auth
	public static final boolean DEFAULT_NEED_CLIENT_AUTH = false;
	
	public static final String ATTR_TIMEOUT = "TransportListener.ssl.timeout"; //$NON-NLS-1$
	public static final String ATTR_KMIP_SSL_TIMEOUT = "KMIPListener.ssl.timeout"; //$NON-NLS-1$
	public static final String ATTR_LISTENER_CIPHERSUITES = "TransportListener.ssl.ciphersuites"; //$NON-NLS-1$
	public static final String ATTR_KMIP_PROTOCOLS = "KMIPListener.ssl.protocols";
	public static final String ATTR_LISTENER_PROTOCOLS = "TransportListener.ssl.protocols";
	
	public static final String DEFAULT_KMIP_PROTOCOLS = "TLS";
	
	//Default session timeout in minutes
	public static final int DEFAULT_TIMEOUT = 5;

	// True if connections are closed after each request
	public static final boolean DEFAULT_CLOSE_CONNECTION = false;

	/**
	 * Static, so shutdown() or a failed accept on any instance clears the socket for all.
	 */
	protected static SSLServerSocket serverSocket;
	
	protected static KMIPDispatcherInterface dispatcher;
	
	protected static Class<?> encoderClass;
	
	protected static Class<?> decoderClass;
	
	protected static ExecutorService executorService;
	
	    /**
	     * Kept only while a context was built; set back to null if building fails.
	     */
	    private static SSLContext context;

	
    private static final String CLASS_NAME = TKLMSSLServer.class.getName();
    
    public static final String CONFIG_KS_NAME = "config.keystore.name";
    public static final String KMIP_SSL_PORT = "KMIPListener.ssl.port";
    
 private static Config config = null;
 private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
 /**
  * The first instance made with the no-argument constructor; refreshAll() only acts once it is
  * set.
  */
 private static TKLMSSLServer theInst = null;
 /**
  * Starts as "TLS" and is replaced by the KMIP listener setting or else the general listener
  * setting.
  */
 private static String kmip_protocols = DEFAULT_KMIP_PROTOCOLS; // from config
 
    static {
    	// Any failure reading the configuration aborts class loading with a RuntimeException.
    	try {
	    	config = TKLMUtil.getConfig();
	    	if (config != null) {
				String temp_kmip_protocols = (String) config.get(ATTR_KMIP_PROTOCOLS);
				if (temp_kmip_protocols == null) {
					temp_kmip_protocols = (String) config.get(ATTR_LISTENER_PROTOCOLS);
				}
				if (temp_kmip_protocols != null) {
					kmip_protocols = temp_kmip_protocols;
				}
	    	}
    	} catch (Exception e) {
        	logger.debug("Could not get a TKLMConfig instance", e);
            throw new RuntimeException(tpr.getString("CTGKS0008E"));
        }
    }
	
	/**
	 * Constructs a new server object. In order to be functional, it is necessary to call the <code>init</code> method on
	 * this object.
	 */
	public TKLMSSLServer() {
		if (theInst == null)
			theInst = this;
	}

	/**
	 * Constructor
	 * 
	 * @param props
	 *            Properties
	 * @param aEncoderClass
	 *            Encoder Class
	 * @param aDecoderClass
	 *            Decoder Class
	 * @param aDispatcher
	 *            Dispatcher
	 * @throws Exception
	 */
	public TKLMSSLServer(Properties props, Class<?> aEncoderClass, Class<?> aDecoderClass, KMIPDispatcherInterface aDispatcher) throws Exception {
		// The constructor with arguments does not set theInst, so refreshAll() on such an object
		// returns early.
		init(props);
		setEncoderClass(aEncoderClass);
		setDecoderClass(aDecoderClass);
		setDispatcher(aDispatcher);		
	}
	
	/**
	 * Static flags shared by all instances; props keeps the last properties so refreshAll() can
	 * retry init.
	 */
	static boolean initd = false;
	static Properties props = null;
	/**
	 * Loads the key and trust managers and, if both are available, opens the KMIP SSL listener.
	 * 
	 * @param props
	 *            Properties holding the server settings
	 * @throws IOException
	 *             If the key store could not be loaded or creating the socket failed
	 */
	public void init(Properties props) throws IOException {
		String METHOD = "init";
		debug.entry("kmipserver", CLASS_NAME,METHOD);

		// Once the listener is up, later calls do nothing, so changed properties take effect only
		// after shutdown().
		if (initd) {
            debug.trace("kmipserver", CLASS_NAME, "init", 
            		"KMIP SSL listener is alreay up, returning.");
			return;
		}
		
		// Null properties stop the setup before any keystore is read.
		if (props == null) {
            debug.trace("kmipserver", CLASS_NAME, "init", 
            		"No properties specified. Can not init");
			return;
		}

		try {
			if (props != null)
				TKLMSSLServer.props = props;
        Class<?> c = Class
            .forName("com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader");
			KeyStoreLoaderInterface ksloader = (KeyStoreLoaderInterface) c.newInstance();
        KeyStoreServiceImpl ksService = new KeyStoreServiceImpl();

			KLMKeyStore tklmks = null;
			try {
				String ksname = (String) config.get(CONFIG_KS_NAME);
				if (ksname != null) {					
					tklmks = ksService.getKeyStoreByName(ksname);
					// A named key store that is missing or has no password is a hard error.
					if (tklmks == null || tklmks.getKeyStorePwd() == null) {
						debug.trace("admin", "EKMServer", 
              METHOD,
							"ERROR: config KS password null");
						throw new IOException(tpr.getString("TKLMSSLServer.0"));
					}
				}
			} catch (Exception ex) {
            debug.trace("admin", CLASS_NAME, METHOD, ex);
				throw new IOException(tpr.getString("TKLMSSLServer.0"));
			}
			// With no key store name configured the method returns quietly and initd stays false.
			if (tklmks == null) {
            debug.trace("admin", CLASS_NAME, METHOD, "No keystore defined");
				return;
					
			}
			kms = ksloader.loadKeyManagers("TapeKS", tklmks.getKeyStorePwd());
			if (kms == null) {
            debug.trace("kmipserver", CLASS_NAME, "init", 
            		"key managers are not loaded");
				return;
			}
			else
            debug.trace("kmipserver", CLASS_NAME, "init", 
            		"found key managers");

        // A missing trust store is only traced here; the check below then stops startup.
        tms = ksloader.loadTrustManagers("KMIP");
			if (tms != null) {
            debug.trace("kmipserver", CLASS_NAME, "init", 
            		"found trust managers");
			} else {
				// we require a truststore; so this is an error. 
            debug.trace("kmipserver", CLASS_NAME, "init", 
            		"trust managers are not loaded");
			}
		} catch (Exception e) {
			logger.debug(e);
			TKLMUtil.writeAuditRuntimeFailEvent(this, "KMIP SSL Listener is not up", e);
            throw new IOException(tpr.getString("TKLMSSLServer.1"));
        }

		// if either the trust managers or the key managers are missing, the listener is not started
		if (kms == null || tms == null) {
			initd = false;
			logger.debug("TrustManagers or KeyManagers not initialized:returning");
			return;
		}

		// Read port to listen on
        int port = getPort();
		// Read parameter to check if client auth is needed
        boolean clientAuth = getDefaultClientAuth();


		try {
			// Registers the IBMJSSE2 provider that getInstance asks for by name next.
			Security.addProvider(new IBMJSSEProvider2());

			// The protocol string from the configuration must name a protocol IBMJSSE2 accepts or
			// getInstance throws.
			context = SSLContext.getInstance(kmip_protocols, "IBMJSSE2");
			logger.debug("SSLContext set with " + kmip_protocols + " protocol(s)");
        context.init(kms, tms, null);
		} catch (Exception ex) {
			context = null;
        logger.debug(ex);
			TKLMUtil.writeAuditRuntimeFailEvent(this, tpr.getString("TKLMSSLServer.2"), ex);
        throw new IOException(tpr.getString("TKLMSSLServer.2"));
		}

		if (props != null) {

			// The flag is static on SSLRequestProcessor and shared by all connections.
			String val = props.getProperty(Messages.getString("SSLServer.29")); //$NON-NLS-1$
			if (val == null) {
				SSLRequestProcessor.setCloseConnection(DEFAULT_CLOSE_CONNECTION);
			} else {
				SSLRequestProcessor.setCloseConnection(Boolean.parseBoolean(val));
			}
        }

		init(port, clientAuth);
		
		executorService = Executors.newCachedThreadPool();
		// Set only after the socket and pool exist, so getStatus() is true only for a fully
		// started listener.
		initd = true;
        TKLMUtil.writeAuditRuntimeSuccessEvent(this, tpr
            .getString("TKLMSSLServerInfo.1"));
		debug.entry("kmipserver", CLASS_NAME,"KMIP SSL listener is up.");

	}

	private KeyManager[] kms = null;
	private TrustManager[] tms = null;
	

	/**
	 * Opens the SSL server socket on the given port with the loaded key and trust managers and sets the client auth
	 * mode.
	 * 
	 * @throws IOException
	 *             If creating the socket failed
	 */
	protected void init(int port, boolean clientAuthReqd) throws IOException {
		logger.debug("TKLMSSLSERVER init port:clientAuth:" + clientAuthReqd);
		

		try {
			logger.debug("ssl.SocketFactory.provider=" + Security.getProperty("ssl.SocketFactory.provider"));
			logger.debug("ssl.ServerSocketFactory.provider=" + Security.getProperty("ssl.ServerSocketFactory.provider"));
		} catch (SecurityException e) {
			logger.debug("SecurityException thrown when trying to read ssl.SocketFactory.provider and/or ssl.ServerSocketFactory.provider system property values, cannot log them");
		}
		
		SocketConfigHelper helper = null;
		try {
			helper = new SocketConfigHelper();
			// Opening the socket with the loaded key and trust managers, not the JVM default
			// context.
			serverSocket=helper.openSSLServerSocket(port, kms, tms);
		} catch (KLMException kex) {
			logger.debug("Unable to create SSL server socket on port : "+port);
			throw new IOException(kex);
		}
	
		/* print all the enabled suites */
		String [] enCiphers= serverSocket.getEnabledCipherSuites();
		StringBuffer sb1 = new StringBuffer();
		for (int i=0 ; i< enCiphers.length; i++) {
			sb1.append(enCiphers[i]+", \n");
		}
		logger.debug("Enabled Cipher Suites:" + sb1.toString());

		// With client auth not required, a certificate is still asked for but its absence does not
		// fail the handshake.
		if( clientAuthReqd )
		{
			serverSocket.setNeedClientAuth(clientAuthReqd);
		}

		else
		{
			serverSocket.setWantClientAuth(true);
			logger.debug("setting wantclientauth to true");
		}
	}
	
	/**
	 * Session timeout in minutes; missing, negative or non-numeric values give DEFAULT_TIMEOUT,
	 * and zero is kept.
	 */
	private int getTimeout () {
		//method to figure out the session timeout if specified
		int timeout = DEFAULT_TIMEOUT;
		try {
			Object value = config.get(ATTR_KMIP_SSL_TIMEOUT);
			if (value != null) {
				Integer val = new Integer(((String)value).trim());
				if (val < 0) {
					logger.debug("Time out value less than zero, default time used.");
					timeout = DEFAULT_TIMEOUT;
				} else {
					timeout = val;
				}
			} else {
				logger.debug("No value specified for timeout, using default");
				timeout = DEFAULT_TIMEOUT;
			}
		} catch (Exception e ) {
			logger.debug(e);
			logger.debug("Invalid value for timeout, using default");
			timeout = DEFAULT_TIMEOUT;
		}
		return timeout;	
		
	}

	/**
	 * Returns the port number configured for the server, or the default port if none or an invalid one is set.
	 * 
	 * @return the configured port or <code>DEFAULT_PORT</code>.
	 */
	protected int getPort() {
		try {
			String value = (String) config.get(KMIP_SSL_PORT);
			if (value == null) {
				return DEFAULT_PORT;
			}
			// Values outside 1 to 65535 fall back to DEFAULT_PORT, and a non-numeric value is
			// caught below.
			int port = new Integer(value).intValue();
			if(port <= 0 || port > 65535) {
				port = DEFAULT_PORT;
			}
		
			return port;
		} catch (Exception e) {
			logger.debug(e.getMessage());
			logger.debug("No valid kmip ssl port found in config file, assuming default");
			return DEFAULT_PORT;
		}
	}
	
	/**
	 * Returns <code>true</code> if the server requires client auth.
	 * 
	 * @return <code>DEFAULT_NEED_CLIENT_AUTH</code>.
	 */
	protected boolean getDefaultClientAuth() {
		return DEFAULT_NEED_CLIENT_AUTH;
	}
	
	/**
	 * @param aDispatcher The dispatcher to set.
	 */
	public void setDispatcher(KMIPDispatcherInterface aDispatcher) {
		dispatcher = aDispatcher;
	}

	/**
	 * @return Returns the KMIPDispatcherInterface.
	 */
	public KMIPDispatcherInterface getDispatcher() {
		return dispatcher;
	}
	
	/**
	 * @param aEncoderClass The encoderClass to set.
	 */
	public void setEncoderClass(Class<?> aEncoderClass) {
		encoderClass = aEncoderClass;
	}

	/**
	 * @return Returns the Encoder Class.
	 */
	public Class<?> getEncoderClass() {
		return encoderClass;
	}
	
	/**
	 * @param aDecoderClass The decoderClass to set.
	 */
	public void setDecoderClass(Class<?> aDecoderClass) {
		decoderClass = aDecoderClass;
	}

	/**
	 * @return Returns the Decoder Class.
	 */
	public Class<?> getDecoderClass() {
		return decoderClass;
	}

	public void run() {
		logger.debug("SSLServer.run()");
		while (true) {
			try {
				// A null socket, after shutdown() or before a successful init, makes the loop poll
				// every ten seconds instead of exiting.
				if (serverSocket != null) {
					SSLSocket s = (SSLSocket) serverSocket.accept();
					if (s != null) {
						// The timeout is re-read per connection, so a config change applies to new
						// connections; 5 minutes gives 5*60*1000 = 300000 ms.
						s.setSoTimeout(getTimeout()*60*1000);
						logger.debug(" port " + s.getPort());
					}
				executorService.execute(new SSLRequestProcessor(s, encoderClass, decoderClass, dispatcher));
				} else {
					try {
						Thread.sleep(10000);
 					} catch (Exception ex) {
						// do nothing
					}
				}
			} catch (SSLException e) {
				logger.error(Messages.getString("SSLServer.5"), e); //$NON-NLS-1$
				// Clearing the flag and socket lets refreshAll() start the listener again.
				initd = false;
				try {
					if (serverSocket != null)
						serverSocket.close();
				} catch (IOException ex) {
					logger.debug(ex);
				}
				serverSocket = null;
				//Should terminate at this point
				logger.debug("SSL exits");
				break;
			} catch (Exception e) {
				logger.error(Messages.getString("SSLServer.6"), e); //$NON-NLS-1$
				try {
					Thread.sleep(10000);
				} catch (Exception ex) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Clears the reference and flag and closes the socket.
	 */
	public void shutdown() throws Exception {
		initd = false;
		SSLServerSocket s = serverSocket;
		serverSocket = null;
		if (s != null)
			s.close();
	}
	
	public static boolean getStatus() {
		return initd;
	}
	/**
	 * Restarts the listener from the stored properties when it is down; does nothing if no first
	 * instance exists.
	 */
	public void refreshAll() throws Exception {
		logger.debug("entry:refreshAll");
		if (theInst == null)
			return;
		if (!initd)  {
			init(props);
		}
	}

	/**
	 * The main method of the KMIP SSL Server.
	 */
	public static void main(String[] args) throws Exception {

		// Prepare the logger
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);

		// Collect all the arguments into one properties object
		Properties props = new Properties();

		for (int i = 0; i < args.length; i++) {
			Utilities.loadProperties(props, args[i]);
		}

		// Start listening for connections
		TKLMSSLServer server = new TKLMSSLServer();

		server.init(props);

		KMIPStub stub = null;
		KMIPDispatcherInterface kmipDispatcher = null;
    
		String dispatcherClassName = props.getProperty("KMIPDispatcher"); //$NON-NLS-1$
		if (!Utilities.isEmpty(dispatcherClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.8"), dispatcherClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(dispatcherClassName);
			kmipDispatcher = (KMIPDispatcherInterface) c.newInstance();
			kmipDispatcher.init(props);
			server.setDispatcher(kmipDispatcher);
		} else {
			logger.debug(Messages.getString("SSLServer.9")); //$NON-NLS-1$
		}
		
		// Create the KMIP Stub
		String stubClassName = props.getProperty("KMIPStub", "com.ibm.tklm.kmip.stub.KMIPStub"); //$NON-NLS-2$

		if (!Utilities.isEmpty(stubClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.12"), stubClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(stubClassName);
			stub = (KMIPStub) c.newInstance();
			stub.setDispatcher(kmipDispatcher);
		} else {
			logger.debug(Messages.getString("SSLServer.13")); //$NON-NLS-1$
		}

		

		// Set the TTLV Encoder if one has been specified
		String encoderClassName = props.getProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder"); //$NON-NLS-2$

		if (!Utilities.isEmpty(encoderClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.16"), encoderClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(encoderClassName);
			if (stub != null)
				stub.setEncoderClass(c);
			server.setEncoderClass(c);
		}
		
		// Set the TTLV Decoder if one has been specified
		String decoderClassName = props.getProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder"); //$NON-NLS-2$

		if (!Utilities.isEmpty(decoderClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.19"), decoderClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(decoderClassName);
			if (stub != null)
				stub.setDecoderClass(c);
			server.setDecoderClass(c);
		}

		// Message setup runs after the dispatcher and codecs are set and before accepting begins.
		KMIPMessage.init(props); 

		server.run();
	}

}
