package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.IOException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * KMIP listener built on the default JSSE server socket factory; the constructor with arguments is
 * ready to run, the no-argument one needs init(Properties) first.
 */
public class SSLServer implements KMIPSSLServer {

	/**
	 * Static logger shared by all instances of this server class.
	 */
	private static Logger logger = Logger.getLogger(SSLServer.class.getName());

	// Default port to listen on
	public static final int DEFAULT_PORT = 9696;

	// True if SSL needs client-auth
	public static final boolean DEFAULT_NEED_CLIENT_AUTH = true;

	// True if connections are closed after each request
	public static final boolean DEFAULT_CLOSE_CONNECTION = false;

	/**
	 * Created by init(int, boolean) and read by run(), so run() before init fails on a null
	 * socket.
	 */
	protected SSLServerSocket serverSocket;
	
	protected KMIPDispatcherInterface dispatcher;
	
	protected Class<?> encoderClass;
	
	protected Class<?> decoderClass;
	
	/**
	 * Created after the socket opens, so a failed socket leaves it null.
	 */
	protected ExecutorService executorService;

	/**
	 * Constructs a new server object. In order to be functional, it is necessary to call the <code>init</code> method on
	 * this object.
	 */
	public SSLServer() throws Exception {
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
	public SSLServer(Properties props, Class<?> aEncoderClass, Class<?> aDecoderClass, KMIPDispatcherInterface aDispatcher) throws Exception {
		// Init runs before the setters; if opening the socket throws, the encoder, decoder and
		// dispatcher are never set.
		init(props);
		setEncoderClass(aEncoderClass);
		setDecoderClass(aDecoderClass);
		setDispatcher(aDispatcher);		
	}
	
	/**
	 * Reads the port, client auth and close-connection settings from the properties and opens the server socket.
	 * 
	 * @param props
	 *            Properties holding the server settings, may be <code>null</code>
	 * @throws IOException
	 *             If creating the socket failed
	 */
	public void init(Properties props) throws IOException {
		
		String trustStore;
		String keyStore;

		// The store paths are only logged and checked; a missing file is reported but does not
		// stop startup.
		try {
			trustStore = System.getProperty("javax.net.ssl.trustStore");
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.21"), trustStore)); //$NON-NLS-1$
			if (!Utilities.fileExists(trustStore)) {
				logger.error(MessageFormat.format(Messages.getString("SSLServer.22"), trustStore)); //$NON-NLS-1$
			}

			keyStore = System.getProperty("javax.net.ssl.keyStore");
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.24"), keyStore)); //$NON-NLS-1$
			if (!Utilities.fileExists(keyStore)) {
				logger.error(MessageFormat.format(Messages.getString("SSLServer.25"), keyStore)); //$NON-NLS-1$
			}

		} catch (SecurityException e) {
			// Without permission to read system properties the store check is skipped and startup
			// continues.
			logger.debug(Messages.getString("SSLServer.26")); //$NON-NLS-1$
		}



		// Read port to listen on
		int port = getDefaultPort();
		// Read parameter to check if client auth is needed
		boolean clientAuth = getDefaultClientAuth();

		// With no properties the defaults are kept and the close-connection flag is not touched.
		if (props == null) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.0"), port)); //$NON-NLS-1$
		} else {
			// Read port to listen on
			try {
				String portString = props.getProperty("KMIPSSLServerPort");//$NON-NLS-1$
				if (portString != null) {
					// A non-numeric port throws NumberFormatException, which is caught below and
					// leaves the default port.
					port = Integer.parseInt(portString);
				}
			} catch (Exception e) {
				logger.info(MessageFormat.format(Messages.getString("SSLServer.2"), port), e); //$NON-NLS-1$
			}

			// Read parameter to check if client auth is needed
			try {
				String authString = props.getProperty("KMIPSSLNeedClientAuth"); //$NON-NLS-1$
				if (authString != null) {
					// Boolean.parseBoolean never throws; any text other than "true" in any case
					// gives false.
					clientAuth = Boolean.parseBoolean(authString);
				}
			} catch (Exception e) {
				logger.info(MessageFormat.format(Messages.getString("SSLServer.4"), clientAuth), e); //$NON-NLS-1$
			}
			
			// The property key itself comes from the message bundle, not a literal.
			String val = props.getProperty(Messages.getString("SSLServer.29")); //$NON-NLS-1$
			if (val == null) {
				// The close-connection flag is static on SSLRequestProcessor and so applies to
				// every connection.
				SSLRequestProcessor.setCloseConnection(DEFAULT_CLOSE_CONNECTION);
			} else {
				SSLRequestProcessor.setCloseConnection(Boolean.parseBoolean(val));
			}
		}

		// Opening the socket comes before the pool, so the pool exists only once the port is
		// bound.
		init(port, clientAuth);
		
		// A cached pool has no thread limit; each accepted connection may get a new thread.
		executorService = Executors.newCachedThreadPool();

	}

	/**
	 * Creates the SSL server socket on the given port from the default SSL server socket factory.
	 * 
	 * @throws IOException
	 *             If creating the socket failed
	 */
	protected void init(int port, boolean clientAuth) throws IOException {

		try {
			logger.debug("ssl.SocketFactory.provider=" + Security.getProperty("ssl.SocketFactory.provider"));
			logger.debug("ssl.ServerSocketFactory.provider=" + Security.getProperty("ssl.ServerSocketFactory.provider"));
		} catch (SecurityException e) {
			logger.debug(Messages.getString("SSLServer.27")); //$NON-NLS-1$
		}

		// Uses the JVM-wide default SSL context, so keys and trust come from the javax.net.ssl
		// system properties.
		ServerSocketFactory ssf = SSLServerSocketFactory.getDefault();
		serverSocket = (SSLServerSocket) ssf.createServerSocket(port);

		// Needing client auth makes the handshake fail for clients without a certificate.
		serverSocket.setNeedClientAuth(clientAuth);
	}

	/**
	 * Returns the default port number for the server.
	 * 
	 * @return <code>DEFAULT_PORT</code>.
	 */
	protected int getDefaultPort() {
		return DEFAULT_PORT;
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
		this.dispatcher = aDispatcher;
	}

	/**
	 * @return Returns the KMIPDispatcherInterface.
	 */
	public KMIPDispatcherInterface getDispatcher() {
		return this.dispatcher;
	}
	
	/**
	 * @param aEncoderClass The encoderClass to set.
	 */
	public void setEncoderClass(Class<?> aEncoderClass) {
		this.encoderClass = aEncoderClass;
	}

	/**
	 * @return Returns the Encoder Class.
	 */
	public Class<?> getEncoderClass() {
		return this.encoderClass;
	}
	
	/**
	 * @param aDecoderClass The decoderClass to set.
	 */
	public void setDecoderClass(Class<?> aDecoderClass) {
		this.decoderClass = aDecoderClass;
	}

	/**
	 * @return Returns the Decoder Class.
	 */
	public Class<?> getDecoderClass() {
		return this.decoderClass;
	}

	public void run() {
		logger.debug(Messages.getString("SSLServer.28")); //$NON-NLS-1$

		// Loops until an SSLException; other errors are logged and retried after one second so a
		// persistent fault does not spin.
		while (true) {
			try {
				SSLSocket s = (SSLSocket) serverSocket.accept();
				// Each connection is handled on the pool and the accept loop returns at once.
				executorService.execute(new SSLRequestProcessor(s, encoderClass, decoderClass, dispatcher));
			} catch (SSLException e) {
				logger.error(Messages.getString("SSLServer.5"), e); //$NON-NLS-1$
				//Should terminate at this point
				break;
			} catch (Exception e) {
				logger.error(Messages.getString("SSLServer.6"), e); //$NON-NLS-1$
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					// do nothing
				}
			}
		}
	}

	public void shutdown() throws Exception {
	}

	/**
	 * The main method of the KMIP SSL Server.
	 */
	public static void main(String[] args) throws Exception {

		// Prepare the logger
		BasicConfigurator.configure();
		// Debug level on the root logger applies to every logger in the JVM.
		Logger.getRootLogger().setLevel(Level.DEBUG);

		// Collect all the arguments into one properties object
		Properties props = new Properties();

		// Later files override keys set by earlier ones.
		for (int i = 0; i < args.length; i++) {
			Utilities.loadProperties(props, args[i]);
		}

		// Start listening for connections
		SSLServer server = new SSLServer();

		// The socket is bound before the dispatcher and codecs are loaded.
		server.init(props);

		// Stays null when the stub class name is empty, in which case the encoder and decoder
		// steps below only configure the server.
		KMIPStub stub = null;
		KMIPDispatcherInterface kmipDispatcher = null;
		
		String dispatcherClassName = props.getProperty("KMIPDispatcher");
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
		String stubClassName = props.getProperty("KMIPStub", "com.ibm.tklm.kmip.stub.KMIPStub"); //$NON-NLS-1$//$NON-NLS-2$

		if (!Utilities.isEmpty(stubClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.12"), stubClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(stubClassName);
			stub = (KMIPStub) c.newInstance();
			// The stub gets a null dispatcher when none is configured.
			stub.setDispatcher(kmipDispatcher);
		} else {
			logger.debug(Messages.getString("SSLServer.13")); //$NON-NLS-1$
		}

		// Set the TTLV Encoder if one has been specified
		String encoderClassName = props.getProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder"); //$NON-NLS-1$//$NON-NLS-2$

		if (!Utilities.isEmpty(encoderClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.16"), encoderClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(encoderClassName);
			if (stub != null)
				stub.setEncoderClass(c);
			server.setEncoderClass(c);
		}
		
		// Set the TTLV Decoder if one has been specified
		String decoderClassName = props.getProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder"); //$NON-NLS-1$//$NON-NLS-2$

		if (!Utilities.isEmpty(decoderClassName)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.19"), decoderClassName)); //$NON-NLS-1$
			Class<?> c = Class.forName(decoderClassName);
			if (stub != null)
				stub.setDecoderClass(c);
			server.setDecoderClass(c);
		}

		KMIPConfig conf = KMIPConfig.getInstance();
		if (conf != null)
			conf.init(props);
		else
			logger.error(Messages.getString("SSLServer.30")); //$NON-NLS-1$

		// Blocks the main thread in the accept loop.
		server.run();
	}
}
