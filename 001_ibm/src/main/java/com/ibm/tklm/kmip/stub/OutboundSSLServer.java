/*
 * Accepts TLS connections that must present a client certificate and hands each one to an
 * OutboundSSLRequestProcessor on a thread pool. init must run first: it reads the host, port and
 * store passwords, opens the server socket through openSocket and creates the executor. The
 * encoder, decoder and dispatcher must be set before run, since run passes those fields to every
 * processor. main builds all of this from the configuration file, and blocks in run.
 */
package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.kmipadapter.OutboundKMIPDispatcher;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class OutboundSSLServer implements KMIPSSLServer {
	
	private static final KMSDebug debug = KMSDebug.getDebug();

	public static final int DEFAULT_PORT = 9999;

	protected SSLServerSocket serverSocket;
	protected KMIPDispatcherInterface dispatcher;
	protected Class<?> encoderClass;
	protected Class<?> decoderClass;

	/**
	 * Created only at the end of init, after the socket has opened, so it stays null if init
	 * throws.
	 */
	protected ExecutorService executorService;

	/**
	 * Both names are the same file, so openSocket uses the key store as the trust store as well.
	 */
	public static final String TRUST_STORE_NAME = "defaultKeyStore";
	public static final String KEY_STORE_NAME = "defaultKeyStore";
	/** init reads them from the trustStorePassword and keyStorePassword settings, CHANGE_ME when unset. */
	protected String trustStorePw = "CHANGE_ME";
	protected String keyStorePw = "CHANGE_ME";
	public static final String TRUST_STORE_TYPE = "jceks";
	public static final String KEY_STORE_TYPE = "jceks";

	/**
	 * Empty constructor. init must be called next.
	 */
	public OutboundSSLServer() throws Exception { }

	/**
	 * init runs before the setters, so a socket failure throws before any codec class or
	 * dispatcher is stored.
	 */
	public OutboundSSLServer(Properties props, Class<?> aEncoderClass, Class<?> aDecoderClass, KMIPDispatcherInterface aDispatcher)
			throws Exception {
		init(props);
		setEncoderClass(aEncoderClass);
		setDecoderClass(aDecoderClass);
		setDispatcher(aDispatcher);
	}

	@Override
	public void init(Properties props) throws IOException {
		System.out.println("Starting...");
		try {
			System.out.println("Opening Server socket...");
			// A missing host or port falls back to localhost and 9999; a port that is not a number
			// makes parseInt throw, and the catch below rethrows that as an IOException.
			InetAddress addr = InetAddress.getByName(props.getProperty("host", "localhost"));
			String port = props.getProperty("port", "9999");
			keyStorePw = props.getProperty("keyStorePassword", keyStorePw);
			trustStorePw = props.getProperty("trustStorePassword", trustStorePw);
			// If opening fails, the error is printed and init throws an IOException.
			serverSocket = openSocket(Integer.parseInt(port), addr);
			if (serverSocket == null) {
				throw new IOException("Server socket could not be opened on " + addr + ":" + port);
			}
		} catch (Exception e) {
			System.out.println("Error ..." + e.getMessage());
			e.printStackTrace();
			throw new IOException("Error opening server socket: " + e.getMessage(), e);
		}

		// A cached pool starts a new thread whenever none is idle, so concurrent connections are
		// not capped here.
		executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Loads the key store from the working directory, builds a TLS context from it and binds a
	 * listening socket to the given address; any failure is only traced and turned into a null
	 * return.
	 */
	public SSLServerSocket openSocket(int port, InetAddress host)
	{
		debug.entry("klmapi", "TestPut", "openSocket()");
		SSLServerSocket ssl_server_sock = null;
		try {
			
			KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
			ks.load(new FileInputStream(KEY_STORE_NAME), keyStorePw.toCharArray());
			// The factories and the context all name the IBMJSSE2 provider, so getInstance throws
			// if it is not installed, which ends in the null return.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509", "IBMJSSE2");
			kmf.init(ks, keyStorePw.toCharArray());
			KeyStore ts = ks;

			if (!TRUST_STORE_NAME.equals(KEY_STORE_NAME)) {
				ts = KeyStore.getInstance(TRUST_STORE_TYPE);
				ts.load(new FileInputStream(TRUST_STORE_NAME), trustStorePw.toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "IBMJSSE2");
			tmf.init(ts);
			TrustManager tm[] = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("TLS", "IBMJSSE2");
			sslContext.init(kmf.getKeyManagers(), tm, null);
			SSLServerSocketFactory sslssf = sslContext.getServerSocketFactory();
			// Do not listen on this port for everyone, just a specific address
			int backlog = 50;

			ssl_server_sock = (SSLServerSocket) sslssf.createServerSocket(port, backlog, host);
			// A client that sends no certificate fails the handshake. The processor checks
			// getNeedClientAuth to decide whether a missing peer certificate is an error.
			ssl_server_sock.setNeedClientAuth(true);
			debug.trace("klmapi", "TestPut", "openSocket()", "Created a server socket.");
		} catch (Exception ex) {
			debug.trace("klmapi", "TestPut", "openSocket()", "Exception when creating a server socket. Failed on " + host + ":"
					+ port, ex);
			return null;
		}
		if (ssl_server_sock == null) {
			debug.trace("klmapi", "TestPut", "openSocket()", "Server socket is null. Failed on " + host + ":" + port);
			return null;
		}
		return ssl_server_sock;
	}

	@Override
	public void setDispatcher(KMIPDispatcherInterface aDispatcher) {
		this.dispatcher = aDispatcher;
	}

	@Override
	public KMIPDispatcherInterface getDispatcher() {
		return dispatcher;
	}

	@Override
	public void setEncoderClass(Class<?> aEncoderClass) {
		this.encoderClass = aEncoderClass;
	}

	@Override
	public Class<?> getEncoderClass() {
		return this.encoderClass;
	}

	@Override
	public void setDecoderClass(Class<?> aDecoderClass) {
		this.decoderClass = aDecoderClass;
	}

	@Override
	public Class<?> getDecoderClass() {
		return this.decoderClass;
	}

	@Override
	public void run() {
		System.out.println("run");
		// accept does not run the handshake, so handshake errors show up in the processor thread,
		// not here. A failure in the processor constructor, such as a null codec class, is printed
		// and retried after one second.
		while (true) {
			try {
				// wait for connections
				SSLSocket s = (SSLSocket) serverSocket.accept();
				// execute a worker
				executorService.execute(new OutboundSSLRequestProcessor(s, encoderClass, decoderClass, dispatcher));
			} catch (SSLException e) {
				// An SSLException from accept ends the loop, and no more connections are accepted.
				System.out.println("error:" + e.getMessage());
				break;
			} catch (Exception e) {
				System.out.println("error:" + e.getMessage());
				// wait a second before accepting again so that a repeating
				// error does not make the loop CPU bound
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					// ignored, the loop just continues
				}
			}
		}
	}

	@Override
	public void shutdown() throws Exception {

	}

	public static void main(String[] args) throws Exception {

		Properties props = new Properties();

		FileInputStream destFileStream = new FileInputStream(TKLMUtil.TKLM_ROOT + TKLMUtil.CONFIG_FILE);
		props.load(destFileStream);
		destFileStream.close();
		OutboundSSLServer server = new OutboundSSLServer();
		server.init(props);
		KMIPStub stub = null;
		KMIPDispatcherInterface kmipDispatcher = new OutboundKMIPDispatcher();
		kmipDispatcher.init(props);
		server.setDispatcher(kmipDispatcher);

		// Each class property defaults to the stock class. An empty stub name leaves stub null, so
		// the encoder and decoder steps then set only the server.
		String stubClassName = props.getProperty("KMIPStub", "com.ibm.tklm.kmip.stub.KMIPStub");
		if (!Utilities.isEmpty(stubClassName)) {
			System.out.println("stub");
			Class<?> c = Class.forName(stubClassName);
			// The named class must be KMIPStub or a subclass, or the cast throws and main ends.
			stub = (KMIPStub) c.newInstance();
			stub.setDispatcher(kmipDispatcher);
		} else {
			System.out.println("error stub empty");
		}

		String encoderClassName = props.getProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder");
		if (!Utilities.isEmpty(encoderClassName)) {
			System.out.println("encoder");
			Class<?> c = Class.forName(encoderClassName);
			if (stub != null) {
				stub.setEncoderClass(c);
			}
			// If a codec property is empty, the server's class stays null, and every connection
			// then fails in the processor constructor.
			server.setEncoderClass(c);
		}

		String decoderClassName = props.getProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder");
		if (!Utilities.isEmpty(decoderClassName)) {
			System.out.println("decoder");
			Class<?> c = Class.forName(decoderClassName);
			if (stub != null) {
				stub.setDecoderClass(c);
			}
			server.setDecoderClass(c);
		}
		// run keeps this thread in the accept loop, so main returns only after an SSLException.
		server.run();
	}
}
