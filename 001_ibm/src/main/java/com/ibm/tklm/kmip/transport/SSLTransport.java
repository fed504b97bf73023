/*
 * Sends request bytes to a configured host and port over a TLS socket and returns that socket's
 * input stream so the caller can read the reply. invokeStream opens the socket on first use and
 * reuses it for later calls until close drops it. If a write fails, it opens a new socket and
 * sends the request once more. Opening the socket records the local and peer certificate chains
 * that the getters return. When forHTTP is set, each request is prefixed with an HTTP POST header
 * whose Content-Type follows contentType.
 */
package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.server.helper.SocketConfigHelper;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Properties;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class SSLTransport implements Transport {
	private static Logger logger = Logger.getLogger(SSLTransport.class.getName());

	protected static final String DEFAULT_HOST = "localhost";

	protected static final int DEFAULT_PORT = 8443;

	protected String host;

	protected int port;

	protected SSLSocketFactory sf;

	protected SSLSocket sslSocket;

	protected boolean verified = false;

	protected Certificate[] certs = null;

	protected Certificate[] localCerts = null;

	protected boolean forHTTP = false;
	
	public enum CONTENT_TYPE {XML, JSON};
	protected CONTENT_TYPE contentType;

	public SSLTransport(SSLSocketFactory socketFactory, String aHost, int aPort) {
		// A null host or a port of zero or less falls back to the overridable default getters, so
		// new SSLTransport(null, 0) targets localhost:8443 unless a subclass overrides them.
		host = (aHost == null ? getDefaultHost(): aHost);
		port = (aPort <= 0 ? getDefaultPort() : aPort);
		// A null factory uses the JVM-wide default SSLSocketFactory.
		sf = (socketFactory == null) ? (SSLSocketFactory) SSLSocketFactory.getDefault()
				: socketFactory;
	}

	public SSLTransport() {
		this((SSLSocketFactory) null, (String) null, -1);
	}

	public SSLTransport(SSLSocketFactory socketFactory) {
		this(socketFactory, (String) null, -1);
	}

	public SSLTransport(String aHost, int aPort) {
		this((SSLSocketFactory) null, aHost, aPort);
	}

	public void configure(Properties props) {
		// configure overwrites any host and port given to a constructor. A missing or non-numeric
		// "port" makes parseInt throw, and the catch uses the default port, so "port=abc" gives
		// 8443.
		host = props.getProperty("host", this.getDefaultHost());
		logger.info(MessageFormat.format(Messages.getString("SSLTransport.2"), host));
		try {
			port = Integer.parseInt(props.getProperty("port"));
		} catch (Exception e) {
			logger.info(Messages.getString("SSLTransport.4"), e);
			port = getDefaultPort();
		}
		logger.info(MessageFormat.format(Messages.getString("SSLTransport.5"), "" +
				port));
	}

	protected String getDefaultHost() {
		return DEFAULT_HOST;
	}

	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	protected void openSocket() throws UnknownHostException, IOException {
		sslSocket = (SSLSocket) sf.createSocket(host, port);
		// Disabling Nagle's algorithm sends each small request write at once instead of holding it
		// for coalescing.
		sslSocket.setTcpNoDelay(true);
		SocketConfigHelper helper = null;
		try {
			helper = new SocketConfigHelper();
		} catch (KLMException ex) {
			// The KLMException is wrapped so that openSocket only ever throws IOException.
			throw new IOException(ex);
		}
		helper.configureSocket(sslSocket);

		String[] enCiphers = sslSocket.getEnabledCipherSuites();
		StringBuffer sb1 = new StringBuffer();
		for (int i = 0; i < enCiphers.length; i++) {
			sb1.append(enCiphers[i] + ", \n");
		}
		logger.debug("Enabled Cipher Suites:" + sb1.toString());
		
		// getSession runs the TLS handshake if it has not already happened, so the principal and
		// certificate reads below see the negotiated session.
		SSLSession session = sslSocket.getSession();
		
		Principal localPrincipal = session.getLocalPrincipal();
		localCerts = session.getLocalCertificates();

		String localPrincipalString = null;
		if (localPrincipal != null) {
			localPrincipalString = localPrincipal.toString();
		}
		logger.debug(MessageFormat.format(Messages.getString("SSLTransport.7"),
				localPrincipalString));

		// getPeerPrincipal and getPeerCertificates throw SSLPeerUnverifiedException, an
		// IOException, when the peer was not authenticated, so openSocket fails rather than
		// leaving certs unset.
		Principal remotePrincipal = session.getPeerPrincipal();

		String remotePrincipalString = null;
		if (remotePrincipal != null) {
			remotePrincipalString = remotePrincipal.toString();
		}
		logger.debug(MessageFormat.format(Messages.getString("SSLTransport.8"),
				remotePrincipalString));
		certs = session.getPeerCertificates();
		Utilities.debugCertificates(certs);
	}

	protected InputStream writeData(byte[] out) throws IOException {
		OutputStream bos = new DataOutputStream(sslSocket.getOutputStream());

		logger.debug(Messages.getString("SSLTransport.9"));

		bos.write(out);
		// Flushing pushes every request byte onto the wire before the caller blocks reading the
		// reply from the returned stream.
		bos.flush ();

		logger.debug(Messages.getString("SSLTransport.10"));
		return sslSocket.getInputStream();
	}

	public InputStream invokeStream(byte[] out) throws UnknownHostException,
			IOException {
		// The socket is opened only when none is held, so consecutive requests share one
		// connection and one handshake.
		if (sslSocket == null) {
			this.openSocket();
		}

		byte[] httpOut = null;
		
		try {
			if (this.forHTTP == true) {
				httpOut = getHttpOutMessage(out);
				return writeData(httpOut);
			} else {
				return writeData(out);
			}
		} catch (IOException e) {
			this.openSocket();
			if (this.forHTTP == true) {
				httpOut = getHttpOutMessage(out);
				return writeData(httpOut);
			} else {
				return writeData(out);
			}
		}
	}

	public void close() throws IOException {
		logger.debug("Closing SSL socket...");
		if (sslSocket != null) {
			sslSocket.close();
			sslSocket = null;
		}
	}

	public SSLTransport clone() {
		// The clone copies only host and port. It gets the default factory, no socket, forHTTP
		// false and a null contentType, so its first request opens its own connection.
		SSLTransport clone = new SSLTransport();
		clone.host = host;
		clone.port = port;
		clone.sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		return clone;
	}

	// server cert chain
	public Certificate[] getPeerCertificates() {
		return certs;
	}
	
	// client cert
	public Certificate[] getLocalCertificates() {
		return localCerts;
	}

	public boolean isForHTTP() {
		return forHTTP;
	}

	public void setForHTTP(boolean forHTTP) {
		this.forHTTP = forHTTP;
	}

	public void setHttpContentType(CONTENT_TYPE contentType) {
		this.contentType = contentType;
	}
	

	/**
	 * Builds the HTTP POST request header for a body of the given length.
	 * @param contentLength length of the request body in bytes
	 * @return the header lines, terminated by an empty line
	 */
    private String createHttpHeader(int contentLength) {
        StringBuffer sb = new StringBuffer();

        // Every request posts to this fixed servlet path.
        String httpRespInitLine = "POST /ibm/sklm/KMIPServlet HTTP/1.1";
        String contentTypeStr = "Content-Type: application/octet-stream";
        // A null contentType keeps the application/octet-stream header.
        if (contentType == CONTENT_TYPE.XML) {
        	contentTypeStr = "Content-Type: text/xml";
        } else if (contentType == CONTENT_TYPE.JSON) {
        	contentTypeStr = "Content-Type: application/json";
        }
        
        String hostStr = "Host: " + host + ":" + port;
        String contentLengthStr = "Content-Length: " + contentLength;
        String pragma = "Pragma: no-cache";
        String cacheControl = "Cache-Control: no-cache";
        String CRLF = "\r\n";
        sb.append(httpRespInitLine).append(CRLF);
        sb.append(hostStr).append(CRLF);
        sb.append(contentTypeStr).append(CRLF);
        sb.append(contentLengthStr).append(CRLF);
        sb.append(pragma).append(CRLF);
        sb.append(cacheControl).append(CRLF);
        // The blank line ends the header block, and the body bytes follow directly after it.
        sb.append(CRLF);
        return sb.toString();
    }
    
    private byte[] getHttpOutMessage(byte[] dataOut) {
        byte[] httpHeader = null;
        byte[] httpOut = null;
        
        // The method returns null when HTTP mode is off or dataOut is null.
        if (forHTTP == true && dataOut != null) {
            // Content-Length counts only the body, so a 100-byte request produces "Content-Length:
            // 100" and a buffer of header length plus 100.
            httpHeader = createHttpHeader(dataOut.length).getBytes();
            //prepare to write the output to the stream
            httpOut = new byte[httpHeader.length + dataOut.length];

            int i = 0;
            for(; i < httpHeader.length; i++) {
                httpOut[i] = httpHeader[i];
            }
            
            int j = httpHeader.length;
            //copy data and append it to the out byte stream
            for(i=0; i<dataOut.length; i++) {
                httpOut[j++] = dataOut[i];
            }
        }
        return httpOut;
    }
}
