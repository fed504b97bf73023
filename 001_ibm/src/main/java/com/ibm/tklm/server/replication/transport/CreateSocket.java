/*
 * Opens an outgoing SSL client socket for replication. openSocket loads key and trust managers
 * from "TapeKS" and builds an SSLContext from the IBMJSSE2 provider for the configured protocol,
 * which defaults to "SSL_TLS". It then connects through that context's socket factory and hands
 * the socket to configSocket to set its protocol, cipher suites and read timeout. Each failure is
 * traced, closes the debug entry and returns null. The protocol field links the two methods:
 * openSocket writes it and configSocket reads it, so configSocket must only run after openSocket
 * has chosen a protocol.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CreateSocket {

	private KMSDebug debug = null;
	private Config config = null;
	/**
	 * Chosen protocol name, written by openSocket and read by configSocket to restrict the socket.
	 * It persists between calls on the same instance.
	 */
	private String protocol = null;
	
	public final static String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
	public final static String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
	public final static String ATTR_CLIENTAUTHN = "TransportListener.ssl.clientauthentication";
	public final static String CREATESOCKET = "com.ibm.tklm.server.replication.transport.CreateSocket";
	
	/**
	 * Constructor, creates a KMSDebug and Config object
	 */
	public CreateSocket() {
		debug = KMSDebug.getDebug();
		debug.entry("replication", CREATESOCKET, "CreateSocket()");

		try {
			config = Config.getInstance();

			if (config == null) {
				config.init();
			}
		}

		catch (KLMException e) {
			debug.trace("replication", CREATESOCKET, "CreateSocket()", "Error getting instance of config file", e);
		}

		debug.exit("replication", CREATESOCKET, "CreateSocket()");
	}
	
	
	/**
	 * Opens an SSL socket to the given host and port.
	 * 
	 * @param port Port to connect to
	 * @param host Host to connect to
	 * @return SSLSocket New socket object, or null on failure
	 */
	public SSLSocket openSocket(int port, InetAddress host) {

		debug.entry("replication", CREATESOCKET, "openSocket()");

		ReplicationKeystore ksloader = new ReplicationKeystore();
		KeyManager[] kms = null;
		try {
			// Unlike the server-side class, a failure to load either manager aborts here with null
			// rather than continuing with null managers.
			kms = ksloader.loadKeyManagers("TapeKS", null);
		} catch (KLMException keyEx) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Error loading key manager for SSL connection.", keyEx);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		}

		TrustManager[] tms = null;
		try {
			tms = ksloader.loadTrustManagers("TapeKS");
		} catch (KLMException trustEx) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Error loading trust manager for SSL connection.", trustEx);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		}

		SSLSocketFactory sf = null;
		SSLContext context = null;
		try {

			
			try {
				// If this read throws, protocol keeps any value from an earlier openSocket call on
				// this instance. Only a first call or a null config value falls through to the
				// "SSL_TLS" default below.
				protocol = (String) config.get(ATTR_PROTOCOLS);
			} catch (KLMException e) {
				debug.trace("replication", CREATESOCKET, "openSocket()", "Error reading TransportListener.protocols from config file. Will defualt to SSL_TLS protocol",
						e);
			}
			
			if(protocol==null){
				protocol="SSL_TLS";
				
			}
			
			context = SSLContext.getInstance(protocol, "IBMJSSE2");
		} catch (NoSuchAlgorithmException algEx) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"No such algorithm when creating SSL context for SSL connection.",
					algEx);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		} catch (NoSuchProviderException providerEx) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"No such provider when creating SSL context for SSL connection.",
					providerEx);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		}

		try {
			// Passing null as the SecureRandom lets JSSE use its default randomness source. kms
			// and tms are non-null here because failed loads returned earlier.
			context.init(kms, tms, null);
		} catch (KeyManagementException initEx) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Error init context for SSL connection.", initEx);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		}

		try {
			sf = context.getSocketFactory();
		} catch (Exception e) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Could not get Socketfactory for SSL connection.", e);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		}

		SSLSocket ssl_sock = null;

		try {
			// createSocket(host, port) connects immediately, so the socket options are applied
			// after the TCP connection exists. Any exception from connecting or from configSocket
			// ends as a traced null result.
			ssl_sock = (SSLSocket) sf.createSocket(host, port);
			
			configSocket(ssl_sock);

			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Created a socket.");
		} catch (Exception ex) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Exception when creating a socket. Failed on " + host
							+ ":" + port, ex);

			debug.exit("replication", CREATESOCKET, "openSocket()");
			return null;
		}

		if (ssl_sock == null) {
			debug.trace("replication", CREATESOCKET, "openSocket()",
					"Socket is null. Failed on " + host + ":" + port);

			debug.exit("replication", CREATESOCKET, "openSocket()");

			return null;
		} else {
			debug.exit("replication", CREATESOCKET, "openSocket()");

			return ssl_sock;
		}

	}



	/**
	 * Reads the timeout setting first. If reading that config fails, it returns before touching
	 * protocols, so the socket keeps its factory defaults for protocols, suites and timeout.
	 */
	private void configSocket(SSLSocket sock) throws IOException, KLMException {
		debug.entry("replication", CREATESOCKET, "configSocket()");

		String strTimeOut = null;

		try {
			strTimeOut = (String) config
					.get("TransportListener.ssl.timeout");
		} catch (KLMException e) {
			debug.trace("replication", CREATESOCKET, "configSocket()",
					"Error reading TransportListener.ssl.timeout from config file",
					e);
			debug.exit("replication", CREATESOCKET, "configSocket()");
			return;
		}
		
		// Restricts the socket to exactly the one protocol chosen in openSocket.
		sock.setEnabledProtocols( new String[] { protocol } );
		
		// Only the exact name "SSL_TLSv2" adds the six listed ECDSA suites.
		if( protocol.equals( "SSL_TLSv2" ) ) {
			// Add the ECC cipher suites to the enabled ones.
			String[] ecCipherSuites = {
					"SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"
					,"SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256"
					,"SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256"
					,"SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256"
					,"SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA"
					,"SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA"
				};  
			String[] defEnCiphers = sock.getEnabledCipherSuites();
			// The new array holds the socket's currently enabled suites first, with the ECC suites
			// appended. For example, with 20 enabled suites it has 26 entries, and the ECC names
			// fill indexes 20 to 25.
			String[] defEnPlusECCiphers = new String[
					ecCipherSuites.length + defEnCiphers.length]; 
			// Default suites first, ECC suites at the back.
			for( int i = 0; i < defEnCiphers.length; i++ )
				defEnPlusECCiphers[ i ] = defEnCiphers[ i ]; 									
			for( int i = 0; i < ecCipherSuites.length; i++ )
				defEnPlusECCiphers[ i + defEnCiphers.length ] = ecCipherSuites[ i ];
			sock.setEnabledCipherSuites( 
					defEnPlusECCiphers
					);
		}

		// Read timeout in milliseconds, used when the config key has no value.
		int timeOut = 10000;

		if (strTimeOut != null) {
			try {
				// A value that is not an integer returns early without calling setSoTimeout, so
				// the socket keeps its existing read timeout instead of this default.
				timeOut = Integer.parseInt(strTimeOut);
			} catch (NumberFormatException e) {
				debug.trace("replication", CREATESOCKET, "configSocket()",
						"Error parsing TransportListener.ssl.timeout: "
								+ strTimeOut);

				debug.exit("replication", CREATESOCKET, "configSocket()");

				return;
			}
		}

		// A blocking read on this socket waits at most timeOut milliseconds and then throws
		// SocketTimeoutException. A value of 0 would mean wait without limit.
		sock.setSoTimeout(timeOut);

		debug.exit("replication", CREATESOCKET, "configSocket()");

		return;
	}

}
