package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.util.BaseTKLMUtil;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.kmipadapter.OutboundKMIPDispatcher;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * Standard SSLRequestProcessor process a KMIPRequest and generates a KMIPResponse.
 * 
 */
public class OutboundSSLRequestProcessor implements Runnable {

	private static Logger logger = Logger.getLogger(OutboundSSLRequestProcessor.class.getName());

	/**
	 * This is static, so setting it changes every processor, including connections already being
	 * served.
	 */
	protected static boolean closeConnection;

	protected KMIPDispatcherInterface dispatcher;
	protected SSLSocket socket;
	protected Class<?> encoderClass;
	protected Class<?> decoderClass;

	/**
	 * Create a request processor
	 * 
	 * @param aSocket
	 *            socket to read request and write response
	 * @param aEncoderClass
	 *            platform managed object serialization class
	 * @param aDecoderClass
	 *            platform managed object de-serialization class
	 * @param aDispatcher
	 *            dispatcher for the requests
	 */
	public OutboundSSLRequestProcessor(SSLSocket aSocket, Class<?> aEncoderClass, Class<?> aDecoderClass, KMIPDispatcherInterface aDispatcher)
			throws Exception {

		if (aSocket == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), "Socket")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Turned on before the argument checks, so the socket is changed even if a later check
		// throws.
		aSocket.setTcpNoDelay(true);
		if (aEncoderClass == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), "Encoder")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (aDecoderClass == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), "Decoder")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (aDispatcher == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), "Dispatcher")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.socket = aSocket;
		this.encoderClass = aEncoderClass;
		this.decoderClass = aDecoderClass;
		this.dispatcher = aDispatcher;
	}

	public static void setCloseConnection(boolean aCloseConnection) {
		logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.13"), aCloseConnection)); //$NON-NLS-1$
		closeConnection = aCloseConnection;
	}

	public static boolean getCloseConnection() {
		return closeConnection;
	}

	@Override
	public void run() {
		Certificate clientCerts[] = null;
		try {
			// display the used cipher suite information
			SSLSession session = socket.getSession();

			// With client authentication required, getPeerCertificates throws if the peer sent
			// none. That failure is handled by the outer catch and ends the connection.
			if (socket.getNeedClientAuth()) {

				// we need client authentication, then the client must have an identity
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.4"), session.getCipherSuite())); //$NON-NLS-1$

				// display identity
				Principal localPrincipal = session.getLocalPrincipal();
				String localPrincipalString = null;
				if (localPrincipal != null) {
					localPrincipalString = localPrincipal.toString();
				}
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.5"), localPrincipalString)); //$NON-NLS-1$

				// display authentication information
				Principal remotePrincipal = session.getPeerPrincipal();

				String remotePrincipalString = null;
				if (remotePrincipal != null) {
					remotePrincipalString = remotePrincipal.toString();
				}
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.6"), remotePrincipalString)); //$NON-NLS-1$

				// check if the client has a valid certificate
				clientCerts = session.getPeerCertificates();
				Utilities.debugCertificates(clientCerts);
			} else {
				logger.debug(Messages.getString("SSLRequestProcessor.7")); //$NON-NLS-1$

				// the client may not have sent a certificate, so a failure here is only noted
				try {
					clientCerts = session.getPeerCertificates();
					Utilities.debugCertificates(clientCerts);
				} catch (Exception e) {
					// clientCerts stays null, and later checks get a client identity with no
					// certificates.
					logger.debug("Can not get peer cert. It is an error if it is not Query.Noting this and continuing.. ");
				}
			}
			logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.4"), session.getCipherSuite())); //$NON-NLS-1$

			KMIPClientIdentification clientID = new KMIPClientIdentification();

			InetAddress addr = socket.getInetAddress();
			// getHostName may do a reverse DNS lookup for each connection.
			clientID.setHost(addr.getHostName());
			clientID.setAddress(addr.getHostAddress());
			clientID.setCertificates(clientCerts);

			// decode into internal KMIP data type
			Decoder dec = (Decoder) decoderClass.newInstance();
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

			// one request is decoded from the client's stream and answered per iteration
			while (true) {
				KMIPMessage res = null;
				KMIPMessage req = null;
				try {
					// One buffer wraps the socket stream for the whole connection. Bytes it read
					// ahead but did not decode stay available to the next iteration.
					KMIPDataTypeObject inObj = dec.decode(in);
					// parse into an object of the proper version
					req = KMIPConfig.getInstance().getParser().parseMessage(inObj);

					System.out.println("Received object...");
					logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.12"), req.toString()));

					// A fresh dispatcher, initialised with empty properties, serves each request.
					// The dispatcher field passed to the constructor is not used here.
					OutboundKMIPDispatcher dispatcher = new OutboundKMIPDispatcher();
					dispatcher.init(new Properties());
					res = dispatcher.process(req, clientID);
					
				} catch (EOFException eof) {
					// it is totally normal if the end of file is reached.
					logger.debug(Messages.getString("SSLRequestProcessor.14"), eof);
					// Reaching end of stream is how a client ends a session normally. The loop
					// stops without sending a response.
					break;
				} catch (SocketException se) {
					// the connection was closed by the client
					logger.debug("SocketException when trying to read request - Connection closed by client", se);
					break;
				} catch (Exception e) {
					logger.error(Messages.getString("SSLRequestProcessor.8"), e); //$NON-NLS-1$
					try {
						// audit the failure and check for SSLHandshakeException to display message in log
						BaseTKLMUtil.writeAuditRuntimeFailEvent(this, null, e);
						if ((e instanceof SSLException) && (e.getCause() instanceof SSLHandshakeException)) {
							logger.debug("Server does not trust the client certificate. This may also occur "
									+ "if the database is unavailable or password is incorrect.");
						}
					} catch (Exception ex) {
						// ignored, the error response is still returned
					}
					// req is null if the failure happened during decode or parse. In that case the
					// size limit below is skipped.
					res = new KMIPMessage(e, req);
				}
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.9"), res.toString())); //$NON-NLS-1$
				// encode the response
				Encoder enc = (Encoder) encoderClass.newInstance();
				byte[] out = enc.encode(res.getKMIPStruct());
				// check for maximum response size in the request, if set and the response is longer than that, return a
				// different
				// response with an error
				if (req != null && req.getHeader() != null) {
					Integer maxResponseSize = req.getHeader().getMaxResponseSize();
					if (maxResponseSize != null && maxResponseSize < out.length) {
						logger.debug(MessageFormat.format(
								"Encoded response message is longer than Maximum Response Size value set in request header, "
										+ "creating error response to return (max size: {0}, response size: {1}", maxResponseSize,
								out.length));
						res = KMIPMessage.errorResponse(req, KMIP.REASON_RESPONSE_TOO_LARGE, MessageFormat.format(
								"Response size: {0}, Maximum Response Size indicated in request: {1}", out.length, maxResponseSize));

						enc = (Encoder) encoderClass.newInstance();
						out = enc.encode(res.getKMIPStruct());

						if (maxResponseSize < out.length) {
							logger.debug(MessageFormat.format("Response too big with Result Message ({0}), trying without",
									out.length));
							res = KMIPMessage.errorResponse(req, KMIP.REASON_RESPONSE_TOO_LARGE, null);

							enc = (Encoder) encoderClass.newInstance();
							out = enc.encode(res.getKMIPStruct());

							if (maxResponseSize < out.length) {
								logger.error(MessageFormat.format("Response too big without Result Message ({0}), cannot return response",
										out.length));
								out = null;
							}
						}
						if (out != null) {
							logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.9"), res.toString()));
						}
						enc = null;
					}
				}
				if (out != null) {
					logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.10"), out.length, Utilities
							.byteArrayToHexString(out)));
				}
				// request the output stream
				OutputStream output = socket.getOutputStream();
				// A new buffered stream is created for every response. Its contents are only
				// written out when flush is called.
				BufferedOutputStream bos = new BufferedOutputStream(output);
				// sending response
				if (out != null) {
					bos.write(out);
					bos.flush();
				} else {
					logger.error("No response to write, closing connection");
				}

				// if closeConnection is true or no response was sent, clean up and return
				System.out.println("Push Response sent...");
				// A response that could not fit the size limit also ends the connection, because
				// the client gets no reply to wait for.
				if (closeConnection || out == null) {
					// done
					logger.debug(Messages.getString("SSLRequestProcessor.15"));
					// close the input stream
					socket.getInputStream().close();

					// close the output stream
					output.close();
					// now it can be closed
					if (!socket.isClosed()) {
						socket.close();
					}
					// Clearing socket here skips the second close in the cleanup after the loop.
					socket = null;
					// done
					break;
				}
			}
		} catch (EOFException eof) {
			// it is totally normal if the end of file is reached.
			logger.debug(Messages.getString("SSLRequestProcessor.16"), eof);
		} catch (SocketException se) {
			// the connection was closed
			logger.debug(Messages.getString("SSLRequestProcessor.17"), se);
		} catch (Throwable e) {
			// this catch the whole thing including the error situations.
			logger.error(Messages.getString("SSLRequestProcessor.11"), e); //$NON-NLS-1$
		}
		// clean up
		if (socket != null) {
			// clean up
			try {
				// This cleanup runs after every exit path except the explicit close in the loop,
				// which clears socket first.
				socket.getOutputStream().flush();
				// stops accepting from the client
				socket.getOutputStream().close();
			} catch (IOException io) {
				// socket was closed so we can ignored this exception.
				logger.debug("Could not flush output stream, maybe it was already closed");
			}
			try {
				socket.close();
			} catch (IOException io) {
				// socket was closed so we can ignored this exception.
				logger.debug("Could not close socket, maybe it was already closed");
			}
		}
	}
}
