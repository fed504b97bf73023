package com.ibm.tklm.common.server.helper;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Opens and configures the server's TLS sockets (KMIP listener, replication, KMIP client
 * transports) with the protocol (TransportListener.ssl.protocols) and cipher suites
 * (TransportListener.ssl.ciphersuites, "JSSE_ALL" or a list) of the server configuration.
 */
public class SocketConfigHelper {

	public static final String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
	public static final String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
	public static final String ALL_CIPHERSUITES = "JSSE_ALL";

	private static final String CLASS_NAME = SocketConfigHelper.class.getName();

	private final KMSDebug debug = KMSDebug.getInstance();
	/**
	 * Both are read once in the constructor, so a configuration change applies only to helpers
	 * created afterwards.
	 */
	private final String protocol;
	private final String cipherSuites;

	public SocketConfigHelper() throws KLMException {
		Config config = Config.getInstance();
		protocol = (String) config.get(ATTR_PROTOCOLS);
		cipherSuites = (String) config.get(ATTR_CIPHERSUITES);
	}

	/**
	 * A server socket on the port, over a TLS context made from the key and trust managers (null:
	 * the JDK's defaults), configured as configureSocket says.
	 */
	public SSLServerSocket openSSLServerSocket(int port, KeyManager[] kms, TrustManager[] tms) throws KLMException {
		debug.entry(KMSDebug.TRANSPORT, CLASS_NAME, "openSSLServerSocket", Integer.valueOf(port));
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key or trust managers make the context use the JDK defaults; a null random uses
			// the default SecureRandom.
			context.init(kms, tms, null);
			SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
			// Set before any accept, so the first handshake already uses the configured protocols
			// and suites.
			String[] protocols = select(getSocketProtocols(), socket.getSupportedProtocols());
			if (protocols != null) {
				socket.setEnabledProtocols(protocols);
			}
			String[] suites = select(getCipherSuites(), socket.getSupportedCipherSuites());
			if (suites != null) {
				socket.setEnabledCipherSuites(suites);
			}
			debug.exit(KMSDebug.TRANSPORT, CLASS_NAME, "openSSLServerSocket", socket);
			return socket;
		} catch (Exception e) {
			debug.trace(KMSDebug.TRANSPORT, CLASS_NAME, "openSSLServerSocket", e);
			throw new KLMException(e);
		}
	}

	/**
	 * Limits the socket to the configured protocol and cipher suites, where the socket supports them.
	 */
	public void configureSocket(SSLSocket socket) {
		String[] protocols = select(getSocketProtocols(), socket.getSupportedProtocols());
		if (protocols != null) {
			socket.setEnabledProtocols(protocols);
		}
		String[] suites = select(getCipherSuites(), socket.getSupportedCipherSuites());
		if (suites != null) {
			socket.setEnabledCipherSuites(suites);
		}
	}

	/**
	 * The protocol versions to enable, or null for the context's defaults ("SSL", "TLS" and
	 * "SSL_TLS" mean those).
	 */
	private List<String> getSocketProtocols() {
		if (protocol == null) {
			return null;
		}
		String p = protocol.trim();
		// These generic names and a blank value keep the context's defaults. Anything else is a
		// list of versions, e.g. "TLSv1.2,TLSv1.3".
		if (p.equalsIgnoreCase("SSL") || p.equalsIgnoreCase("TLS") || p.equalsIgnoreCase("SSL_TLS")
				|| p.length() == 0) {
			return null;
		}
		return split(p);
	}

	/** The cipher suites to enable, or null for the context's defaults. */
	private List<String> getCipherSuites() {
		if (cipherSuites == null || cipherSuites.trim().length() == 0
				|| cipherSuites.trim().equalsIgnoreCase(ALL_CIPHERSUITES)) {
			return null;
		}
		return split(cipherSuites);
	}

	private static List<String> split(String list) {
		List<String> l = new ArrayList<String>();
		// Commas, semicolons and spaces all separate, so "A, B;C" gives [A, B, C] and no token is
		// ever empty.
		StringTokenizer st = new StringTokenizer(list, ",; ");
		while (st.hasMoreTokens()) {
			l.add(st.nextToken());
		}
		return l;
	}

	/**
	 * The wanted names that are supported (an "SSL_" or "TLS_" prefix matches either), or null
	 * when nothing is wanted or nothing matches.
	 */
	private String[] select(List<String> wanted, String[] supported) {
		if (wanted == null) {
			return null;
		}
		List<String> chosen = new ArrayList<String>();
		for (String w : wanted) {
			// Only the first four characters may differ: wanted "SSL_RSA_WITH_AES_128_CBC_SHA"
			// also picks supported "TLS_RSA_WITH_AES_128_CBC_SHA".
			String tail = (w.startsWith("SSL_") || w.startsWith("TLS_")) ? w.substring(4) : null;
			for (String s : supported) {
				boolean match = s.equalsIgnoreCase(w)
						|| (tail != null && (s.startsWith("SSL_") || s.startsWith("TLS_")) && s.substring(4).equalsIgnoreCase(tail));
				// The order follows the wanted list, and a supported name that matches twice is
				// added only once.
				if (match && !chosen.contains(s)) {
					chosen.add(s);
				}
			}
		}
		if (chosen.isEmpty()) {
			debug.trace(KMSDebug.TRANSPORT, CLASS_NAME, "select", "none of " + wanted + " is supported: " + Arrays.toString(supported));
			// Returns null rather than an empty array, so the socket keeps its defaults instead of
			// enabling nothing.
			return null;
		}
		return chosen.toArray(new String[chosen.size()]);
	}
}
