/*
 * Serves KMIP over HTTP and, at startup, assembles the components that also serve it over SSL.
 * init reads configuration and may start replication. It then loads the SSL server, dispatcher,
 * stub, encoder and decoder classes named in the properties by reflection, wires them together,
 * initialises KMIPConfig and starts the SSL server on its own thread. doPost passes the request
 * body, along with the caller's identity, to the stub and writes back the stub's bytes or an HTTP
 * error. doGet returns a fixed HTML page. All of these components sit in static fields, so init
 * must finish before requests arrive, and every instance shares them.
 */
package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.BaseTKLMUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.util.ContextProperties;
import com.ibm.tklm.kmip.util.SystemProperties;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class KMIPServlet extends HttpServlet {

	private static final long serialVersionUID = -7352608391765071516L;
	/**
	 * These components are static, so all servlet instances share one set and the most recent init
	 * overwrites them.
	 */
	private static Logger logger;
	private static KMSDebug debug;
	private static KMIPStub stub;
	private static ContextProperties props;
	/**
	 * Caps how many body bytes are buffered for debug hex logging: 0x80000 is 524288 bytes.
	 */
	private static int maxLen = 0x80000; // 0.5MB
	private static KMIPSSLServer sslServer;
	private static boolean enableHTTPS;
	private static Thread sslServerThread;
	private static KMIPDispatcherInterface kmipDispatcher;
	/**
	 * Substring looked for in the configured SSL server class name; doPost refuses HTTP requests
	 * when it is present.
	 */
	private final String TKLMSSLServer = "TKLMSSLServer";
	private String replicationConfigFile;
	/**
	 * Stays null when ReplicationStatus.getInstance throws, since that failure is only traced.
	 */
	public static ReplicationStatus rs = null;

	@Override
	public void init() throws ServletException {
		try {
			SystemProperties.init( this);
			debug = KMSDebug.getDebug();
			logger = Logger.getLogger(KMIPServlet.class.getName());
			logger.debug( Messages.getString("KMIPServlet.0"));

			try {
				rs = ReplicationStatus.getInstance();
			} catch (KLMException e) {
				debug.trace("replication", this.getClass().getName(), "init()", "Error getting instance of ReplicationStatus.");									}
			String tklmRoot = TKLMUtil.getConfigLocation();
			replicationConfigFile = tklmRoot + TKLMUtil.REPLICATION_CONFIG_FILE;
			File replicationFile = new File(replicationConfigFile);
			ReplicationConfigValidator rcv = new ReplicationConfigValidator();
			// Replication starts only when the config file exists and the validator accepts its
			// values; otherwise init carries on without it.
			if(replicationFile.exists() && rcv.validateConfigFileValues()) {
				debug.trace("replication", this.getClass().getName(), "init()", "EKM using replication configFile =" + replicationConfigFile);
				debug.trace("replication", this.getClass().getName(), "init()", "Starting replication config poller thread.");
				rs.startReplication();
				debug.trace("replication", this.getClass().getName(), "init()", "After starting replication config poller thread.");
			} else {
				debug.trace("replication", this.getClass().getName(), "init()", "Replication configuration file does not exist. Create one and restart TKLM. Attempted to open: " + replicationConfigFile);
			}

			try {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.46"), System.getProperty("java.library.path")));
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.48"), System.getProperty("java.version")));
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.50"), System.getProperty("java.home")));
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.52"), System.getProperty("java.class.path")));
			} catch (SecurityException s) {
				logger.error( Messages.getString("KMIPServlet.54"), s);
			}

			props = SystemProperties.getProperties();

			// Both switches default to true. Boolean.parseBoolean treats any value but "true" in
			// any case as false, so "yes" disables the transport.
			boolean enableSSL = true;
			String sslPref = props.getStringProperty("KMIPEnableSSL", null);
			if( sslPref != null) {
				enableSSL = Boolean.parseBoolean( sslPref);
			}

			logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.40"), enableSSL));

			enableHTTPS = true;
			String httpsPref = props.getStringProperty("KMIPEnableHTTPS", null);
			if( httpsPref != null) {
				enableHTTPS = Boolean.parseBoolean( httpsPref);
			}

			logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.42"), enableHTTPS));

			String sslServerClass = props.getStringProperty("KMIPSSLServer", null);
			// The SSL server is created only when a class is named and SSL is enabled. If SSL is
			// off, HTTPS is on and a class is named, only a debug message results.
			if (!Utilities.isEmpty(sslServerClass) && ( enableSSL)) {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.2"), sslServerClass));
				Class<?> c = Class.forName(sslServerClass);
				sslServer = (KMIPSSLServer) c.newInstance();
				sslServer.init( props);
			} else if( enableHTTPS && !Utilities.isEmpty(sslServerClass)){
				logger.debug( Messages.getString("KMIPServlet.3"));
			}

			// The SSL server is created above this, so it can receive the dispatcher here;
			// reordering these blocks would leave it without one.
			String dispatcherClassName = props.getStringProperty("KMIPDispatcher");
			if (!Utilities.isEmpty(dispatcherClassName)) {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.5"), dispatcherClassName));

				Class<?> c = Class.forName( dispatcherClassName);
				kmipDispatcher = (KMIPDispatcherInterface) c.newInstance();
				kmipDispatcher.init( props);

				if (sslServer != null) {
					sslServer.setDispatcher( kmipDispatcher);
				}

			} else {
				logger.debug( Messages.getString("KMIPServlet.6"));
			}

			String stubClassName = props.getStringProperty("KMIPStub");
			if (!Utilities.isEmpty(stubClassName)) {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.8"), stubClassName));
				Class<?> c;
				c = Class.forName(stubClassName);
				stub = (KMIPStub) c.newInstance();
				// The stub gets whatever dispatcher was loaded, which is null when no dispatcher
				// class is configured.
				stub.setDispatcher(kmipDispatcher);
			} else {
				logger.debug( Messages.getString("KMIPServlet.9"));
			}

			// The same encoder class, and below the same decoder class, goes to both the stub and
			// the SSL server, so HTTP and SSL clients see one wire format; TTLV is the default.
			String encoderClassName = props.getStringProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder");
			if (!Utilities.isEmpty(encoderClassName)) {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.12"), encoderClassName));

				Class<?> c;
				c = Class.forName(encoderClassName);
				stub.setEncoderClass(c);
				if (sslServer != null) {
					sslServer.setEncoderClass( c);
				}
			}

			String decoderClassName = props.getStringProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder");
			if (!Utilities.isEmpty(decoderClassName)) {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.15"), decoderClassName));

				Class<?> c;
				c = Class.forName(decoderClassName);
				stub.setDecoderClass(c);
				if (sslServer != null) {
					sslServer.setDecoderClass( c);
				}
			}

			KMIPConfig conf = KMIPConfig.getInstance();

			if (conf != null) {
				conf.init(props);
			} else {
				logger.error( Messages.getString("KMIPServlet.56"));
			}

			// Started last, so the server thread runs only after its dispatcher, encoder and
			// decoder are set.
			if (sslServer != null) {
				logger.debug( Messages.getString("KMIPServlet.16"));
				sslServerThread = new Thread( sslServer);
				sslServerThread.start();
			}
		} catch (Exception e) {
			logger.error( e);
			// Write exception to Audit
			try {
				BaseTKLMUtil.writeAuditRuntimeFailEvent( this, Messages.getString("KMIPServlet.100"), e);
			} catch (Exception ex) {
				// ignore
			}
			throw new ServletException( e);
		}
	}

	/**
	 * Ignores the request and always returns the same HTML page.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		logger.debug( Messages.getString("KMIPServlet.17"));
		res.setContentType( "text/html");
		PrintWriter out = res.getWriter(); 
		out.println( "<HTML>");
		out.println( "<HEAD><TITLE>Key Management Interoperability Protocol (KMIP)</TITLE></HEAD>");
		out.println( "<BODY>");
		out.println( Messages.getString("KMIPServlet.22"));
		out.println( "</BODY>");
		out.println( "</HTML>");
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		logger.debug( Messages.getString("KMIPServlet.26"));

		// Throws when the configured SSL server class name contains TKLMSSLServer, so KMIP over
		// HTTP POST is refused while that server is in use.
		String isTKLM = (String)props.get("KMIPSSLServer");
		if( isTKLM != null && isTKLM.contains(TKLMSSLServer)) {
			throw new ServletException(Messages.getString("KMIPServlet.101"));
		}
		
		try {
			if( enableHTTPS) {
				processKMIPRequest( req, res);
			} else {
				printHTTPSNotEnabled( req, res);
			}	
		} catch (Exception e) {
			try {
				res.getOutputStream().close();
			} catch (IOException x) {
				logger.debug( Messages.getString("KMIPServlet.37"));
			}
			throw new ServletException( e);
		}
	}

	/**
	 * Logs the caller and any client certificates, then answers 503 because HTTPS KMIP is
	 * disabled.
	 */
	protected void printHTTPSNotEnabled(HttpServletRequest req,
			HttpServletResponse res) throws Exception {

		// print request parameters
		String remoteHost = req.getRemoteHost();
		String remoteAddr = req.getRemoteAddr();

		logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.27"), remoteHost, remoteAddr));

		X509Certificate[] certs = (X509Certificate[]) req
				.getAttribute( "javax.servlet.request.X509Certificate");
		Utilities.debugCertificates(certs);

		logger.debug( Messages.getString("KMIPServlet.43"));
		sendErrorResponse( res, HttpURLConnection.HTTP_UNAVAILABLE, Messages.getString("KMIPServlet.44"));
	}

	protected void processKMIPRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {

		// get request parameters
		String remoteHost = req.getRemoteHost();
		String remoteAddr = req.getRemoteAddr();
		int serverPort = req.getServerPort();
		String serverName = req.getServerName();
		String serverPath = req.getServletPath();

		logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.27"), remoteHost, remoteAddr));

		X509Certificate[] certs = (X509Certificate[]) req
				.getAttribute( "javax.servlet.request.X509Certificate");
		Utilities.debugCertificates(certs);

		// Gathers the caller's host, address and certificates plus the local server name, path and
		// port, which go to the stub with the body.
		KMIPClientIdentification clientID = new KMIPClientIdentification();
		clientID.setHost( remoteHost);
		clientID.setAddress( remoteAddr);
		clientID.setCertificates( certs);
		clientID.setServerName( serverName);
		clientID.setServerPath( serverPath);
		clientID.setServerPort( serverPort);

		InputStream inputStream = req.getInputStream();

		// Only when logging is at DEBUG or finer is the body read into memory for hex logging. It
		// is then rewrapped as a ByteArrayInputStream so the stub reads the buffered bytes. A
		// Content-Length of 600000 is cut to 524288 here.
		if (Level.DEBUG.isGreaterOrEqual(logger.getEffectiveLevel())) {
			int len = req.getContentLength();
			if (len > maxLen) {
				logger.info( MessageFormat.format( Messages.getString("KMIPServlet.29"), len, maxLen));
				len = maxLen;
			}

			// getContentLength returns -1 when the length is unknown; the body is then not
			// buffered and the original stream goes to the stub.
			if( len < 0) {
				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.55"), len));
			} else {
				byte[] in = new byte[len];

				BufferedInputStream bis = new BufferedInputStream(inputStream);

				int read = 0;

				// read may return fewer bytes than asked, so the loop repeats until len bytes
				// arrive; -1 before that means the body ended early and raises an IOException.
				while (read != len) {
					int count = bis.read(in, read, len - read);
					if (count == -1) {
						String err = Messages.getString("KMIPServlet.30");
						logger.error(err);
						throw new IOException(err);
					}
					read += count;
				}

				if (read != len) {
					String err = Messages.getString("KMIPServlet.30");
					logger.error(err);
					throw new IOException(err);
				}

				logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.31"), Utilities.byteArrayToHexString( in)));
	
				// Create input stream from data buffer
				inputStream = new ByteArrayInputStream(in);
			}
		}

		byte[] out = null;
		String errorMsg = null;

		// A stub failure does not escape: its message is kept for the reply and the failure is
		// audited, with audit errors ignored.
		try {
			out = stub.process( inputStream, clientID);
		}
		catch (Exception e) {
			// Exception handling stub process failure
			errorMsg = e.getMessage();
			logger.error( Messages.getString("KMIPServlet.32"), e);

			// Audit the runtime exception
			try {
				BaseTKLMUtil.writeAuditRuntimeFailEvent( this, null, e);
			} catch (Exception ex) {
				// ignore exception
			}

		}

		// With output, the bytes are sent with a matching Content-Length. Without output, a 500
		// carries the exception's message, or a generic message when there was no exception or its
		// message was null.
		if( out != null) {
			res.setContentLength( out.length);

			logger.debug( MessageFormat.format( Messages.getString("KMIPServlet.35"), Utilities.byteArrayToHexString(out)));
		
			// Send output to response stream
			BufferedOutputStream bos = new BufferedOutputStream( res.getOutputStream());
			bos.write( out);
			bos.flush();
			logger.debug( Messages.getString("KMIPServlet.36"));
			bos.close();
		} else if( errorMsg != null) {
			sendErrorResponse( res, HttpURLConnection.HTTP_INTERNAL_ERROR, errorMsg);
		} else {
			sendErrorResponse( res, HttpURLConnection.HTTP_INTERNAL_ERROR, Messages.getString("KMIPServlet.45"));
		}
	}

	/**
	 * Sets the status and writes the message as UTF-8 when there is one. It flushes but does not
	 * close the stream, and a null message gives an empty body.
	 */
	protected void sendErrorResponse(HttpServletResponse res, int errorCode, String errorMessage) throws IOException {
		res.setStatus( errorCode);
		BufferedOutputStream bos = new BufferedOutputStream( res.getOutputStream());

		if( errorMessage != null) {
			bos.write( errorMessage.getBytes( "UTF-8"));
		}

		bos.flush();
	}


	/**
	 * Only the SSL server is stopped here, and a failure to stop it is logged rather than thrown.
	 */
	@Override
	public void destroy() {
		logger.debug( Messages.getString("KMIPServlet.38"));
		// Closes the listener socket that init opened; the next init opens it again.
		if (sslServer != null) {
			try {
				sslServer.shutdown();
			} catch (Exception e) {
				logger.error( e);
			}
		}
	}
}
