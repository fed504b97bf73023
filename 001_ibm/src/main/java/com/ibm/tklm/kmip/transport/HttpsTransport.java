/*
 * Runs the same POST request flow as HttpTransport over HTTPS, adding a per-instance socket
 * factory, hostname verifier and content type. The TLS protocol name is read from configuration
 * once at class load and feeds getSSLSocketFactory, whose trust manager hands every server check
 * to the platform default trust manager. connect applies the factory, if one is set, and the
 * verifier to each new connection. writeRequestBytes picks the Content-Type header from the type
 * given to setContentType. checkResponseCode records the response length that
 * getResponseContentLength later returns.
 */
package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class HttpsTransport extends HttpTransport implements Transport {

	/**
	 * Keys read by the static block: the KMIP key wins, the listener key is the fallback, and TLS
	 * is used when neither is set.
	 */
	public static final String ATTR_KMIP_PROTOCOLS = "KMIPListener.ssl.protocols";
	public static final String ATTR_LISTENER_PROTOCOLS = "TransportListener.ssl.protocols";
	public static final String DEFAULT_KMIP_PROTOCOLS = "TLS";
	private static Logger logger = Logger.getLogger(HttpsTransport.class.getName());
	private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages."); //$NON-NLS-1$
	private static int defaultPort = 8443;
	private static String defaultProtocol = "https";
	private static String defaultHost = "localhost";
	private static String defaultFile = "/WebUI/kmip.html";
	/**
	 * When null, connect sets no factory and the connection keeps the JVM default socket factory.
	 */
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;
	/**
	 * Stays -1 until checkResponseCode runs, then holds the last response's Content-Length, which
	 * is also -1 when the header is absent.
	 */
	private int responseContentLength = -1;
	/**
	 * When null, writeRequestBytes sends application/octet-stream.
	 */
	private CONTENT_TYPE contentType;

	/**
	 * Protocol name passed to SSLContext.getInstance; the static block sets it once at class load.
	 */
	protected static String kmip_protocols = DEFAULT_KMIP_PROTOCOLS;

	public enum CONTENT_TYPE {
		XML, JSON
	}

	static {

		// Any failure here, including a configuration value that is not a String, aborts class
		// initialization with a RuntimeException, which the JVM reports as
		// ExceptionInInitializerError.
		try {
			// Get configuration
			Config config = TKLMUtil.getConfig();

			// With no configuration object, the TLS default stays.
			if (config != null) {
				// Get supported SSL protocols
				String temp_kmip_protocols = (String) config.get(ATTR_KMIP_PROTOCOLS);

				if (temp_kmip_protocols == null) {
					temp_kmip_protocols = (String) config.get(ATTR_LISTENER_PROTOCOLS);
				}

				if (temp_kmip_protocols != null) {
					kmip_protocols = temp_kmip_protocols;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(tpr.getString("CTGKS0008E")); //$NON-NLS-1$
		}
	}

	/**
	 * Captured at class load, so this keeps the JVM's original verifier.
	 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public HttpsTransport() {
		super();
		// The default constructor sets no socket factory. Its connections use the captured
		// original verifier.
		this.setHostnameVerifier(null);
	}

	/**
	 * Builds its own socket factory; if that fails, getSSLSocketFactory returns null and
	 * connections use the default factory.
	 */
	public HttpsTransport(String protocol, String host, int port, String file, HostnameVerifier aHostnameVerifier) {
		super(protocol, host, port, file);
		this.setHostnameVerifier(aHostnameVerifier);
		this.sslSocketFactory = getSSLSocketFactory();
	}

	/**
	 * Uses the caller's factory as given, and null behaves like no factory.
	 */
	public HttpsTransport(SSLSocketFactory sslSocketFactory, String protocol, String host, int port, String file,
			HostnameVerifier aHostnameVerifier) {
		super(protocol, host, port, file);
		this.setHostnameVerifier(aHostnameVerifier);
		this.sslSocketFactory = sslSocketFactory;
	}

	@Override
	protected URLConnection connect(String protocol, String host, int port, String file) throws MalformedURLException,
			IOException {
		URL url = new URL(protocol, host, port, file);
		logger.debug("Https:Connect");
		logger.debug(MessageFormat.format(Messages.getString("HttpTransport.12"), protocol, host, "" + port, file));
		// The cast assumes the protocol is https; an http URL fails here with ClassCastException.
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		if (this.sslSocketFactory != null) {
			con.setSSLSocketFactory(this.sslSocketFactory);
		}
		// Each connection gets the verifier passed to the constructor, or the captured original
		// verifier when none was passed.
		con.setHostnameVerifier(this.hostnameVerifier != null ? this.hostnameVerifier : this.getDefaultHostnameVerifier());
		return con;
	}

	/**
	 * Sets the verifier for this instance's connections only. Null selects the verifier captured
	 * at class load.
	 */
	protected void setHostnameVerifier(HostnameVerifier aHostnameVerifier) {
		if (aHostnameVerifier != null) {
			this.hostnameVerifier = aHostnameVerifier;
		} else {
			this.hostnameVerifier = getDefaultHostnameVerifier();
		}
	}

	@Override
	protected String getDefaultProtocol() {
		return defaultProtocol;
	}

	@Override
	protected String getDefaultHost() {
		return defaultHost;
	}

	@Override
	protected int getDefaultPort() {
		return defaultPort;
	}

	@Override
	protected String getDefaultFile() {
		return defaultFile;
	}

	/**
	 * Subclasses can override this to change what a null verifier falls back to.
	 */
	protected HostnameVerifier getDefaultHostnameVerifier() {
		return DEFAULT_HOSTNAME_VERIFIER;
	}

	@Override
	protected void setupConnection(URLConnection con) throws ProtocolException {
		con.setDoOutput(true);
		con.setDoInput(true);
		((HttpsURLConnection) con).setRequestMethod("POST");
		con.setUseCaches(false);
	}

	/**
	 * Called by {@link #invokeStream(byte[])}
	 */
	@Override
	protected URLConnection getResponseConnection(byte[] out) throws MalformedURLException, IOException,
			KMIPProxyException {
		logger.debug("Https::getResponseConnection");
		if (out == null)
			throw new NullPointerException(Messages.getString("HttpTransport.31"));

		logger.debug(MessageFormat.format(Messages.getString("HttpTransport.32"), out.length,
				Utilities.byteArrayToHexString(out)));
		// Same order as the superclass: connect, setupConnection, writeRequestBytes,
		// checkResponseCode. Only a status failure becomes a KMIPProxyException.
		HttpsURLConnection con = (HttpsURLConnection) connect(this.protocol, this.host, this.port, this.file);
		setupConnection(con);
		writeRequestBytes(con, out);
		try {
			checkResponseCode(con);
		} catch (IOException e) {
			logger.error(Messages.getString("HttpTransport.34"));
			throw new KMIPProxyException(KMIPProxyException.CONNECTION_ERROR,
					MessageFormat.format(Messages.getString("HttpTransport.35"), e.getMessage()), e);
		}
		return con;
	}

	@Override
	protected void writeRequestBytes(URLConnection con, byte[] out) throws IOException {
		String contentTypeStr = "application/octet-stream";

		// For example, JSON sends application/json, XML sends text/xml, and an unset type sends
		// application/octet-stream.
		if (contentType == CONTENT_TYPE.XML) {
			contentTypeStr = "text/xml";
		} else if (contentType == CONTENT_TYPE.JSON) {
			contentTypeStr = "application/json";
		}

		logger.debug(MessageFormat.format(Messages.getString("HttpsTransport.5"), contentType));
		con.setRequestProperty("Content-Type", contentTypeStr);
		con.setRequestProperty("Content-Length", "" + out.length);
		BufferedOutputStream bos = null;
		try {
			// Getting the output stream connects and completes the TLS handshake, which
			// getServerCertificates below requires.
			bos = new BufferedOutputStream(con.getOutputStream());
		} catch (IOException ioe) {
			logger.debug("IOException -" + ioe.getLocalizedMessage());
			throw ioe;
		}

		Certificate[] certs = ((HttpsURLConnection) con).getServerCertificates();
		Utilities.debugCertificates(certs);

		logger.debug(Messages.getString("HttpsTransport.9"));
		bos.write(out);
		bos.flush();
	}

	@Override
	protected void checkResponseCode(URLConnection con) throws IOException {
		logger.debug(Messages.getString("HttpsTransport.10"));
		HttpsURLConnection hCon = (HttpsURLConnection) con;
		// Read before the status check, so the length is recorded even when the call then throws.
		responseContentLength = hCon.getContentLength();
		// Unlike the superclass, a 200 reply is not logged with its content type.
		if (hCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
			String err = MessageFormat.format(Messages.getString("HttpTransport.15"), hCon.getResponseCode(),
					readErrorResponse(hCon));
			logger.error(err);
			throw new IOException(err);
		}
	}

	@Override
	protected void disconnect(URLConnection con) {
		logger.debug(Messages.getString("HttpsTransport.12"));
		((HttpsURLConnection) con).disconnect();
	}

	@Override
	public HttpsTransport clone() {
		// Copies only the endpoint. The socket factory, content type and verifier are not carried
		// over.
		HttpsTransport clone = new HttpsTransport();
		clone.protocol = this.protocol;
		clone.host = this.host;
		clone.port = this.port;
		clone.file = this.file;
		return clone;
	}

	/**
	 * Builds a socket factory whose trust manager checks server certificates against the platform's default trust store.
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		SSLContext sslContext = null;
		try {
			TrustAllServersTrustManager trustMgr = new TrustAllServersTrustManager();
			// The protocol name comes from configuration, TLS by default. An unknown name or an
			// init failure prints the stack trace and returns null.
			sslContext = SSLContext.getInstance(kmip_protocols);
			// Null key managers and a null random source let the installed providers supply their
			// defaults.
			sslContext.init(null, new TrustManager[] { trustMgr }, null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the content length of the response
	 * 
	 * @return int
	 */
	public int getResponseContentLength() {
		return responseContentLength;
	}

	/**
	 * Sets content type to be used in Content-Type header
	 * 
	 * @param contentType
	 *            XML or JSON
	 */
	public void setContentType(CONTENT_TYPE contentType) {
		this.contentType = contentType;
	}

	/**
	 * Trust manager that checks server certificate chains with the platform's default trust manager.
	 */
	class TrustAllServersTrustManager implements X509TrustManager {
		/**
		 * Looks up the platform trust manager on each call. The default-algorithm factory,
		 * initialized with a null key store, uses the default trust store, and the first
		 * X509TrustManager it offers is returned. Setup failures and an empty result both surface
		 * as CertificateException.
		 */
		private X509TrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}
		/**
		 * {@inheritDoc} <p/>
		 * <p/>
		 * This implementation will always throw an <code>UnsupportedOperationException</code>
		 */
		@Override
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			throw new java.lang.UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc} <p/>
		 * <p/>
		 * This implementation will always throw an <code>UnsupportedOperationException</code>
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new java.lang.UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc} <p/>
		 * <p/>
		 * This implementation delegates to the platform's default trust manager.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// A rejection by the platform trust manager propagates as CertificateException and
			// stops the connection.
			platformTrustManager().checkServerTrusted(chain, authType);
		}

	}
}
