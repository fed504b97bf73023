/*
 * Opens an SSL server socket for replication listening on a port. openSocket loads key and trust
 * managers from the keystore named "TapeKS" and passes them with the port to SocketConfigHelper,
 * which creates the socket. Any failure ends in a trace entry, and the caller gets null instead of
 * an exception. The constructor fetches the shared Config instance, which initProp reads for keys
 * with a prefix fallback.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.server.helper.SocketConfigHelper;

import java.net.InetAddress;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;

public class CreateServerSocket {

	private KMSDebug debug = null;
	private Config config = null;
	
	public final static String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
	public final static String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
	public final static String ATTR_CLIENTAUTHN = "TransportListener.ssl.clientauthentication";
	public final static String CREATESERVERSOCKET = "com.ibm.tklm.server.replication.transport.CreateServerSocket";
	
	/**
	 * Constructor, creates a KMSDebug and Config object
	 */
	public CreateServerSocket() {
		debug = KMSDebug.getDebug();
		debug.entry("replication", CREATESERVERSOCKET, "CreateServerSocket()");

		try {
			config = Config.getInstance();

			if (config == null) {
				config.init();
			}
		}

		catch (KLMException e) {
			debug.trace("replication", CREATESERVERSOCKET, "CreateServerSocket()", "Error getting instance of config file", e);
		}

		debug.exit("replication", CREATESERVERSOCKET, "CreateServerSocket()");
	}
	
	
	/**
	 * Sets up an SSL ServerSocket on the given port
	 * @param port Port on which to create the ServerSocket
	 * @param host Host, used only in log messages
	 * @return SSLServerSocket New server socket object, or null on failure
	 */
	public SSLServerSocket openSocket(int port, InetAddress host) {

		debug.entry("replication", CREATESERVERSOCKET, "openSocket()");
		
		// Both manager loads are only traced when they fail, so kms or tms can stay null and the
		// helper is still called with them.
		ReplicationKeystore ksloader = new ReplicationKeystore();		
		KeyManager[] kms = null;
		
		try {
			kms = ksloader.loadKeyManagers("TapeKS", null);
		} catch (KLMException keyEx) {
			debug.trace("replication", CREATESERVERSOCKET, "openSocket()",
					"Error loading key manager for SSL connection.", keyEx);
		}

		TrustManager[] tms = null;
		try {
			tms = ksloader.loadTrustManagers("TapeKS");
		} catch (KLMException trustEx) {
			debug.trace("replication", CREATESERVERSOCKET, "openSocket()",
					"Error loading trust manager for SSL connection.", trustEx);
		}

		SocketConfigHelper helper = null;
		SSLServerSocket ssl_server_sock = null;
		try {
			helper = new SocketConfigHelper();
			// Only the port and the managers reach the helper. host appears only in the trace
			// messages below, so the bind address is left to the helper.
			ssl_server_sock = helper.openSSLServerSocket(port,  kms, tms);
		} catch (KLMException kex) {
			debug.trace("replication", CREATESERVERSOCKET, "openSocket()",
					"Exception when creating a server socket. Failed on " + host
							+ ":" + port, kex);
			return null;

		}

		// A null from the helper is handled like an exception: it is traced and reported to the
		// caller as null.
		if (ssl_server_sock == null) {
			debug.trace("replication", CREATESERVERSOCKET, "openSocket()",
					"Server socket is null. Failed on " + host + ":" + port);
			return null;
		} else {
			return ssl_server_sock;
		}

	}



	
	/**
	 * Looks up key in config and, when that value is null, retries with everything after the first
	 * dot. For example, "TransportListener.ssl.protocols" falls back to "ssl.protocols". A key
	 * without a dot gives indexOf -1, so substring(0) repeats the same lookup. Returns null when
	 * neither key is found, and a KLMException from config passes to the caller.
	 */
	private Object initProp(Config config, String key) throws KLMException {
		
		debug.entry("replication", CREATESERVERSOCKET, "initProp()");

		Object value = config.get(key);
		if (value == null) {
			// fall back to the key without its first dotted prefix
			value = config.get(key.substring(key.indexOf(".") + 1));
			
			if (value == null) {
				debug.trace("transport", this.getClass().getName(),
						"initProp", key
								+ " value can not be found in config");
			} else {
				debug.trace("transport", this.getClass().getName(),
						"initProp", key + "=" + value);
			}
		} 
		
		debug.exit("replication", CREATESERVERSOCKET, "initProp()");

		return value;
	}

}
