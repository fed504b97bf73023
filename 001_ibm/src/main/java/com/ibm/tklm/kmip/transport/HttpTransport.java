/*
 * Sends a request body as an HTTP POST to one configured endpoint and hands back the response
 * stream. Endpoint fields come from the constructors or from configure, with the overridable
 * getDefault methods filling gaps, so a subclass can change defaults without touching the rest.
 * invokeStream goes through getResponseConnection, which runs connect, setupConnection,
 * writeRequestBytes and checkResponseCode in that order. The connection is kept in con so the next
 * call can close its stream first. readResponseBytes is a separate helper whose size limit maxLen
 * is static and shared by every instance.
 */
package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HttpTransport implements Transport {
	private static Logger logger = Logger.getLogger(HttpTransport.class.getName());
	/**
	 * Defaults are read only through the getDefault methods, which subclasses override with their
	 * own values.
	 */
	private static int defaultPort = 8080;
	private static String defaultProtocol = "http";
	private static String defaultHost = "localhost";
	private static String defaultFile = "/WebUI/kmip.html";

	/**
	 * Default read limit of 1024 * 1024 bytes.
	 */
	public static final int DEFAULT_MAX_LEN = 1048576;

	protected int port;
	protected String protocol;
	protected String host;
	protected String file;

	/**
	 * Connection of the most recent invokeStream call; it is null until the first call, and each
	 * later call closes its input stream and replaces it.
	 */
	protected URLConnection con;

	/**
	 * Static, so setMaxLength changes the limit for every instance at once.
	 */
	private static int maxLen = DEFAULT_MAX_LEN;

	/**
	 * Goes through the getDefault methods rather than the static fields, so a subclass built this
	 * way gets its own defaults.
	 */
	public HttpTransport() {
		this.protocol = getDefaultProtocol();
		this.host = getDefaultHost();
		this.port = getDefaultPort();
		this.file = getDefaultFile();
	}

	public HttpTransport(String protocol, String host, int port, String file) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.file = file;
	}

	/**
	 * Sets the Maximum Length of messages that this transport will read from an input stream.
	 */
	public static void setMaxLength(int aMaxLen) {
		logger.debug(MessageFormat.format("Setting max length to: {0}", aMaxLen));
		maxLen = aMaxLen;
	}

	protected String getDefaultProtocol() {
		return defaultProtocol;
	}

	protected String getDefaultHost() {
		return defaultHost;
	}

	protected int getDefaultPort() {
		return defaultPort;
	}

	protected String getDefaultFile() {
		return defaultFile;
	}

	@Override
	public void configure(Properties props) {
		// Each key falls back to the overridable default when absent.
		protocol = props.getProperty("protocol", getDefaultProtocol());
		logger.info(MessageFormat.format(Messages.getString("HttpTransport.4"), protocol));

		host = props.getProperty("host", getDefaultHost());
		logger.info(MessageFormat.format(Messages.getString("HttpTransport.6"), host));

		// A missing port key makes parseInt throw NumberFormatException, as does a non-numeric
		// one, and the default port is used. For example, no port key gives 8080 here.
		try {
			port = Integer.parseInt(props.getProperty("port"));
		} catch (Exception e) {
			logger.info(Messages.getString("HttpTransport.8"), e);
			port = this.getDefaultPort();
		}
		logger.info(MessageFormat.format(Messages.getString("HttpTransport.9"), "" + port));

		file = props.getProperty("file", getDefaultFile());
		logger.info(MessageFormat.format(Messages.getString("HttpTransport.11"), file));
	}

	protected URLConnection connect(String protocol, String host, int port, String file)
			throws MalformedURLException, IOException {
		// Opening the URL connection does not contact the server yet; that happens when the output
		// stream or the response is first requested.
		URL url = new URL(protocol, host, port, file);
		logger.debug(MessageFormat.format(Messages.getString("HttpTransport.12"), protocol, host, "" + port, file));
		return url.openConnection();
	}

	/**
	 * Must run before writeRequestBytes, because doOutput and the request method cannot be changed
	 * once the connection is made. The cast assumes an http or https URL.
	 */
	protected void setupConnection(URLConnection con) throws ProtocolException {
		con.setDoOutput(true);
		con.setDoInput(true);
		((HttpURLConnection) con).setRequestMethod("POST");
		con.setUseCaches(false);
	}

	protected void checkResponseCode(URLConnection con) throws IOException {
		logger.debug(Messages.getString("HttpTransport.14"));
		HttpURLConnection hCon = (HttpURLConnection) con;
		// Calling getResponseCode makes the connection read the server's reply, so this step must
		// follow writeRequestBytes.
		if (hCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
			String contentType = con.getContentType();
			if (contentType == null) {
				logger.debug(Messages.getString("HttpTransport.24"));
			} else {
				logger.debug(MessageFormat.format(Messages.getString("HttpTransport.25"), contentType));
			}
		} else {
			// Any status other than 200 becomes an IOException whose message includes the server's
			// error body, or null when there is none.
			String err = MessageFormat.format(Messages.getString("HttpTransport.15"), hCon.getResponseCode(),
					readErrorResponse(hCon));
			logger.error(err);
			throw new IOException(err);
		}
	}

	/**
	 * Collects the error body line by line and appends the platform line separator after each
	 * line, so lines "a" and "b" give "a", separator, "b", separator. A read failure keeps
	 * whatever was collected so far.
	 */
	protected String readErrorResponse(HttpURLConnection hCon) {
		InputStream ins = hCon.getErrorStream();
		if (ins != null) {
			// Decodes with the platform default charset.
			BufferedReader r = new BufferedReader(new InputStreamReader(ins));
			StringBuilder sb = new StringBuilder();
			String s = null;
			String ls = System.getProperty("line.separator");
			try {
				while ((s = r.readLine()) != null) {
					sb.append(s);
					sb.append(ls);
				}
			} catch (IOException i) {
				logger.debug(Messages.getString("HttpTransport.2"), i);
			} finally {
				try {
					ins.close();
				} catch (IOException i) {
					logger.debug(Messages.getString("HttpTransport.1"), i);
				}
			}
			return sb.toString();
		} else {
			logger.debug(Messages.getString("HttpTransport.0"));
			return null;
		}
	}

	protected void writeRequestBytes(URLConnection con, byte[] out) throws IOException {
		String contentType = "application/octet-stream";
		logger.debug(MessageFormat.format(Messages.getString("HttpTransport.17"), contentType));
		con.setRequestProperty("Content-Type", contentType);
		// Content-Length is the exact array size; for example, a 40-byte request sends
		// Content-Length 40.
		con.setRequestProperty("Content-Length", "" + out.length);
		BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream());
		logger.debug(Messages.getString("HttpTransport.21"));
		bos.write(out);
		// Flushed so every byte reaches the connection before checkResponseCode asks for the
		// reply.
		bos.flush();
	}

	protected byte[] readResponseBytes(URLConnection con, int len) throws IOException {
		return readResponseBytes(con.getInputStream(), len);
	}

	protected byte[] readResponseBytes(InputStream is, int len) throws IOException {
		// The limit is checked before allocating, so len 2000000 against the default limit of
		// 1048576 throws at once. A negative len passes this check and then fails with
		// NegativeArraySizeException, while zero returns an empty array.
		if (len > maxLen) {
			throw new IOException(MessageFormat.format(Messages.getString("HttpTransport.36"), len, maxLen));
		} else {
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] in = new byte[len];
			// Reads are repeated until len bytes arrive; ending early at end of stream is
			// reported as an error.
			int read = 0;
			int n;
			while (read < len && (n = bis.read(in, read, len - read)) != -1) {
				read += n;
			}
			if (read != len) {
				String err = Messages.getString("HttpTransport.29");
				logger.error(err);
				throw new IOException(err);
			} else {
				logger.debug(MessageFormat.format(Messages.getString("HttpTransport.30"),
						Utilities.byteArrayToHexString(in)));
				return in;
			}
		}
	}

	/**
	 * Called by {@link #invokeStream(byte[])}
	 */
	protected URLConnection getResponseConnection(byte[] out) throws MalformedURLException, IOException,
			KMIPProxyException {
		// A null body is rejected before any connection is opened.
		if (out == null) {
			throw new NullPointerException(Messages.getString("HttpTransport.31"));
		}

		logger.debug(MessageFormat.format(Messages.getString("HttpTransport.32"), out.length,
				Utilities.byteArrayToHexString(out)));
		// A status failure is rewrapped as a KMIPProxyException with CONNECTION_ERROR, while
		// failures in connect, setup or writing leave as plain IOException.
		URLConnection con = connect(this.protocol, this.host, port, file);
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

	protected void disconnect(URLConnection con) {
		logger.debug(Messages.getString("HttpTransport.33"));
		((HttpURLConnection) con).disconnect();
	}

	@Override
	public InputStream invokeStream(byte[] out) throws MalformedURLException, IOException, KMIPProxyException {
		// The previous response stream is closed first, and a failure there is only logged. con is
		// cleared so that, if the new request throws, the field stays null.
		if (con != null) {
			try {
				logger.debug("Closing existing server connection...");
				con.getInputStream().close();
			} catch (IOException io) {
				logger.debug("Error closing existing connection (maybe it was already closed?)", io);
			}
			con = null;
		}
		con = getResponseConnection(out);
		// The caller reads the response from this stream, which stays tied to con until the next
		// invokeStream call closes it.
		return con.getInputStream();
	}

	/**
	 * Does nothing; within this class, response streams are closed only by invokeStream and
	 * finalize.
	 */
	@Override
	public void close() throws IOException {
	}

	@Override
	public String toString() {
		return protocol + "://" + host + ":" + port + file;
	}

	@Override
	protected void finalize() throws Throwable {
		logger.debug("Destroying HttpTransport instance...");
		// Closes the last response stream when the instance is collected, and close errors are
		// only logged.
		try {
			con.getInputStream().close();
		} catch (IOException io) {
			logger.debug("Error closing existing connection (maybe it was already closed?)", io);
		} finally {
			super.finalize();
		}
	}
}
