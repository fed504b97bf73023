/*
 * Serves one accepted TLS socket that carries KMIP requests. run() loops over requests: it detects
 * each request's encoding (raw TTLV, or TTLV, XML or JSON inside an HTTP POST), then decodes and
 * parses it, checks the peer certificate against the trust manager and the certificate store,
 * passes it to the dispatcher and writes the reply in the same encoding. getDecoder sets
 * per-request flags that run() and createHttpHeader read later to pick the encoder and build the
 * HTTP header, so getDecoder must run first. performDeviceGroupSpecificProcessing applies
 * device-group rules taken from the request credential and registers unknown certificates as
 * pending through privileged system actions. A static closeConnection flag, shared by every
 * instance, makes each processor close its socket after one response.
 */
package com.ibm.tklm.kmip.stub;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.BaseTKLMUtil;
import com.ibm.tklm.common.util.PropertyChecker;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.adapter.TKLMDeviceMediaInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.JSONDecoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.decoder.XMLDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.JSONEncoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.encoder.XMLEncoder;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.CertificateOperationServiceImpl;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/*
 * This Java class is used to process client requests and generate response back.
 */

public class SSLRequestProcessor
  implements Runnable
{

  /**
   * Used as the class tag in every debug trace this class writes.
   */
  private static String CLASS_NAME = SSLRequestProcessor.class.getName();

  private static KMSDebug debug = APIUtil.getDebug();

  private static Logger logger = Logger.getLogger(SSLRequestProcessor.class
      .getName());

  private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");

  /**
   * Static, so one value governs every processor, including ones already running, because run()
   * checks it after writing each response; when true the connection is closed after one reply.
   */
  protected static boolean closeConnection = false;

  /**
   * Receives each parsed request together with the client identification and returns the response
   * message that run() encodes.
   */
  protected KMIPDispatcherInterface dispatcher;
  
  /**
   * Used by run() to look up stored certificates by hash, so the matching certificate UUID can be
   * attached to the client identification.
   */
  protected CertificateOperationServiceImpl certService = new CertificateOperationServiceImpl();

  protected SSLSocket socket;

  protected Class<?> encoderClass;

  /**
   * Instantiated once when run() starts; every request then replaces that decoder with the one
   * getDecoder selects.
   */
  protected Class<?> decoderClass;

  /**
   * Fetched once per processor in the constructor; run() reads the host name lookup setting from
   * it.
   */
  private Config config;

  /**
   * The four format flags are cleared at the top of each request loop and set by getDecoder; after
   * dispatch they choose the encoder, the trace format and whether HTTP framing is added.
   */
  private boolean isTTLV = false;
  private boolean isXML = false;
  private boolean isJSON = false;
  private boolean isHttp = false;
  /**
   * Filled from the request line of an HTTP request and echoed in the reply status line; stays
   * "1.0" when no header line contains "HTTP".
   */
  private String requestHttpVersion = "1.0";
  /**
   * Set in getDecoder when the XML body, after leading spaces, starts with "<?xml"; the XML
   * encoder omits the declaration when this is false.
   */
  private boolean requestXMLHasDecl = false;
  
  /**
   * Peer principal name, or empty when it cannot be read; it only appears in trace output.
   */
  private String certDN = "";

/**
 * Checks each argument for null and throws a plain Exception whose formatted message names the
 * missing part. The socket check and setTcpNoDelay come first, so a null encoder, decoder or
 * dispatcher is reported only after the socket option has already been changed.
 */
public SSLRequestProcessor(
      SSLSocket aSocket,
      Class<?> aEncoderClass,
      Class<?> aDecoderClass,
      KMIPDispatcherInterface aDispatcher
      )
    throws Exception
  {
    if (aSocket == null) {
      throw new Exception(MessageFormat.format(
          Messages.getString("SSLRequestProcessor.0"), "Socket"));
    }
    // Turns off Nagle's algorithm so that small KMIP replies are sent at once instead of waiting
    // to be combined with later data.
    aSocket.setTcpNoDelay(true);
    if (aEncoderClass == null) {
      throw new Exception(MessageFormat.format(
          Messages.getString("SSLRequestProcessor.0"), "Encoder"));
    }
    if (aDecoderClass == null) {
      throw new Exception(MessageFormat.format(
          Messages.getString("SSLRequestProcessor.0"), "Decoder"));
    }
    if (aDispatcher == null) {
      throw new Exception(MessageFormat.format(
          Messages.getString("SSLRequestProcessor.0"), "Dispatcher"));
    }
    this.socket = aSocket;
    this.encoderClass = aEncoderClass;
    this.decoderClass = aDecoderClass;
    this.dispatcher = aDispatcher;
    config = TKLMUtil.getConfig();
  }

  /**
   * Static setter: the new value reaches every processor at its next post-response check, not just
   * new connections.
   */
  public static void setCloseConnection(boolean aCloseConnection)
  {
    logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.13"),
        aCloseConnection));
    closeConnection = aCloseConnection;
  }

  public static boolean getCloseConnection()
  {
    return closeConnection;
  }

  /**
   * Runs until the peer ends the stream, a socket error occurs, a request cannot be classified, no
   * response can be produced, or closeConnection is set. Unexpected exceptions in the loop become
   * KMIP error responses; exceptions outside it end the connection.
   */
  @SuppressWarnings("rawtypes")
public void run()
  {
    final String METHOD_NAME = "run()";
    Certificate [] clientCerts = null;
    try {
      // getSession starts the handshake if it has not happened yet. When the handshake fails it
      // returns an invalid session rather than throwing.
      SSLSession session = socket.getSession();

      // When client authentication is required, failing to read the peer certificates is not
      // caught here, so it reaches the outer Throwable handler and the socket is closed without
      // any reply.
      if (socket.getNeedClientAuth()) {
        logger.debug(MessageFormat.format(
            Messages.getString("SSLRequestProcessor.4"),
            session.getCipherSuite()));
        Principal localPrincipal = session.getLocalPrincipal();
        String localPrincipalString = null;
        if (localPrincipal != null) {
          localPrincipalString = localPrincipal.toString();
        }
        logger.debug(MessageFormat.format(
            Messages.getString("SSLRequestProcessor.5"),
            localPrincipalString));

        certDN = this.getCertDN(session);
        String message = MessageFormat.format(
            Messages.getString("SSLRequestProcessor.6"), certDN);
        debug.trace("kmipmessage", CLASS_NAME, "run", message);
        logger.debug(message);
        
        clientCerts = session.getPeerCertificates();       
        
        Utilities.debugCertificates(clientCerts);
        
        
      }
      else {
        // With optional client authentication, the certificate lookup is wrapped so a client
        // without a certificate can still send requests; clientCerts then stays null and later
        // certificate checks are skipped.
        logger.debug(Messages.getString("SSLRequestProcessor.7"));
        try
        {
          certDN = this.getCertDN(session);
          String message = MessageFormat.format(
              Messages.getString("SSLRequestProcessor.6"), certDN);
          debug.trace("kmipmessage", CLASS_NAME, "run", message);
          
          clientCerts = session.getPeerCertificates();
          if(clientCerts!=null) logger.debug("SSLRequestProcessor.run - ClientCerts # -"+ clientCerts.length);
      
          Utilities.debugCertificates(clientCerts);
        }
        catch(Exception e)
        {
          logger.debug("Can not get peer cert. It is an error if it is not Query or DiscoverVersions."+
        "Noting this and continuing.. ");
          
        }

      }
      logger.debug(MessageFormat.format(
          Messages.getString("SSLRequestProcessor.4"), session.getCipherSuite()));

      KMIPClientIdentification clientID = new KMIPClientIdentification();
      InetAddress addr = socket.getInetAddress();
      int remotePort = socket.getPort();
      
      // A reverse name lookup is done only when the setting is exactly "true"; otherwise only the
      // numeric address is recorded.
      String needHostNameLookup = 
    		  (String)config.get("kmip.request.processing.hostNameLookup");
      
      if (needHostNameLookup != null && "true".equals(needHostNameLookup)){
    	  clientID.setHost(addr.getHostName());
      } 
      clientID.setAddress(addr.getHostAddress());
    
      
      clientID.setCertificates(clientCerts);
      clientID.setClientPort(remotePort);

      // Placeholder instance; it is overwritten by getDecoder before each decode and is still
      // needed after dispatch for the XML and JSON dialects.
      Decoder dec = (Decoder) decoderClass.newInstance();
      boolean shouldDisplaySecretTags = PropertyChecker.shouldDisplaySecretTags();
      // one buffer for the whole connection, so bytes read ahead stay for the next request
      DataInputStream ds =new DataInputStream(new BufferedInputStream(socket.getInputStream()));

      // Each pass handles one request and one response on the same connection.
      while (true)
      {
        KMIPMessage res = null;
        KMIPMessage req = null;
        KMIPCredential credential = null;
        // Cleared so that the previous request's format cannot choose the encoder for this one.
        isXML = false;
        isTTLV = false;
        isJSON = false;
        isHttp = false;

        try
        {
          // The mark covers the 8192-byte look-ahead below, so reset can rewind the stream for
          // decoding. A single read may return fewer bytes than the whole request; for example, a
          // 20000-byte request shows at most 8192 bytes in the trace, yet decoding still starts
          // from the first byte after reset.
          ds.mark(8192);
          
          byte[] requestContentBytes = new byte[8192];
          int requestContentLength = -1;
          try{
        	  // Blocks until at least one byte arrives and returns -1 at end of stream; an
        	  // IOException is treated the same as end of stream.
        	  requestContentLength = ds.read(requestContentBytes);
          }catch(IOException ex){
        	  requestContentLength = -1;
          }
          // A closed or failed stream ends the loop without a reply, and cleanup at the end of
          // run() closes the socket.
          if(requestContentLength < 0){
        	  logger.debug("Invalid request message. Empty request message/reached end of input stream... Message not processed...");
              break;
          }
          // Trimmed copy holding only the bytes actually read, used only for the hex dump.
          byte[] actualRequestContentBytes = new byte[requestContentLength];
          System.arraycopy(requestContentBytes, 0, actualRequestContentBytes, 0, requestContentLength);
          // The raw bytes are shown only when secret tags may be displayed; otherwise a fixed mask
          // is traced.
          if(shouldDisplaySecretTags)
        	  debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME,
                "Raw Request Message From Stream: \n"+ new HexDumpEncoder()
                .encodeBuffer(actualRequestContentBytes));
          else
        	  debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME,
                  "Raw Request Message From Stream: \n ***************************************************");
          requestContentBytes=null;
          actualRequestContentBytes = null;
          // Rewinds to the mark so that getDecoder and the decoder see the request from its first
          // byte.
          ds.reset();
          
          // getDecoder also sets the format flags and, for HTTP, consumes the header lines. A null
          // result means the format was not recognized, and the connection ends with no reply.
          dec = getDecoder(ds);
          if(dec == null){
        	  logger.debug("Invalid request message. Unable to determine decoder(TTLV/XML/JSON) from the request message content. Message not processed...");
              break;
          }
          // Decodes from the shared buffered stream, so any bytes after this request stay buffered
          // for the next pass.
          KMIPDataTypeObject inObj = dec.decode(ds);
          // Converts the decoded tree into a KMIPMessage; a failure here leaves req null, and the
          // error response below is then built without a request.
          req = KMIPConfig.getInstance().getParser().parseMessage(inObj);

          debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, "Request From: "
              + addr + ":" + remotePort);
          debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, MessageFormat.format(
              Messages.getString("SSLRequestProcessor.12"), req.toString()));

          logger.debug("SSLRequestProcessor.run -Getting credential from KMIP message header..");
          KMIPHeader header = req.getHeader();
          // May be null; performDeviceGroupSpecificProcessing handles a missing credential on its
          // own path.
          credential = header.getAuthenticationCredential();
          
          //Always validate client certificate, irrespective if request header has credentials or not
          clientCerts = socket.getSession().getPeerCertificates();
          // A new trust manager is created and set up for every request.
          TKLMTrustManager trustMgr = new TKLMTrustManager();
          trustMgr.setupTrustedCerts();          
          trustMgr.getAcceptedIssuers(); 
           // Only the first certificate is checked. It comes from the chain captured when the
           // connection began (clientID), wrapped in a one-element array, and is checked with an
           // empty auth type.
           if(clientCerts!=null && clientCerts.length>0){
               logger.debug("SSLRequestProcessor.run -Client Certs obtained");
               X509Certificate clientCert = (X509Certificate)clientID.getCertificates()[0];
               X509Certificate[] clientCertis = { clientCert };
               try
               {
                logger.debug("SSLRequestProcessor.run - Checking if client certificate(SSLCLIENT type) is trusted or exists in SKLM trust store.");
                trustMgr.checkClientTrusted(clientCertis, "");                 
                
                KLMCertificate klmCert = new KLMCertificate();
                
                // The lookup key is the SHA-256 of the certificate's signature bytes, not of the
                // whole encoded certificate. performDeviceGroupSpecificProcessing derives its hash
                // the same way, so stored hash values must be computed like this to match.
                byte[] certHash = new Crypto().calculateHashValue(clientCert.getSignature(), "SHA256");
                
                klmCert.setHashValue(certHash);
                Collection<KLMCertificate> certificates = certService.searchCertificates(klmCert);
                logger.debug("Certificates Size : " + certificates.size());
                KLMCertificate cert = null;
                
                // When several stored certificates match, the last one's UUID is kept; when none
                // match, no UUID is set.
                for ( Iterator iter = certificates.iterator(); iter.hasNext();) {
                	cert = (KLMCertificate)iter.next();
                	String certUUID = cert.getUUID();
                	logger.debug("CertUUID is : " + certUUID);
                	clientID.setCertUUID(certUUID);
                }
                
               }
               catch(CertificateException e)
               {
                logger.debug("SSLRequestProcessor.run - Client certificate(SSLCLIENT type)  is not  trusted... or does not exist in SKLM trust store");
                // Rethrown so the generic catch below can try device-group processing with the
                // certificate treated as untrusted.
                throw e;
               }
          }
          else{
            logger.debug("SSLRequestProcessor.run -Could not obtain Client Certificate");
          }
           
           // Runs only when both the captured chain and the freshly read chain are present. A
           // KMIPException thrown from here is turned into an error response by the catch below.
           if(clientID.getCertificates()!=null && clientCerts!=null){             
              logger.debug("SSLRequestProcessor.run - Client certificate(SSLCLIENT type)  is  trusted... or exists in SKLM trust store...");
              performDeviceGroupSpecificProcessing(clientID,credential, true);
           }
          
          // Reached only after decoding, parsing and all certificate checks have succeeded.
          res = dispatcher.process(req, clientID);
        }
        catch (EOFException eof) {
          // End of stream while decoding means the client closed the connection, so the loop ends
          // without a reply.
          logger.debug(Messages.getString("SSLRequestProcessor.14"), eof);
          break;
        }
        catch (SocketException se) {
          logger.debug("SocketException when trying to read request - Connection closed by client", se);
          break;
        }
        catch (Exception e)
        {
          debug.trace("kmipmessage", CLASS_NAME, "run", certDN, e );
          // Any other failure is turned into a KMIP error response instead of ending the
          // connection.
          logger.error(Messages.getString("SSLRequestProcessor.8"), e);
          KMIPException ke = null;
          int rc = 0;
          try {
        	  // Everything in this block, including the audit write, is guarded; an exception here
        	  // leaves rc at 0 and ke null, so the error response falls back to the original
        	  // exception.
        	  BaseTKLMUtil.writeAuditRuntimeFailEvent(this, null , e);
        	  // an untrusted client certificate may still be accepted through device group processing
        	  if ( e instanceof SSLException && e.getCause() instanceof SSLHandshakeException 
        			  || e instanceof CertificateException  ){
        		  logger.debug("Server does not trust the client certificate. This may also occur if "+
        				  "the database is unavailable or password is incorrect.");
        		  // Device-group processing needs a client certificate; without one, rc stays 0.
        		  if(clientID.getCertificates()!=null && clientCerts!=null){
    	        	  logger.debug("SSLRequestProcessor.run - client certificate(SSLCLIENT deviceType)  is not trusted or does not exist in SKLM trust store...");  
    	              try{
    	                rc = performDeviceGroupSpecificProcessing(clientID,credential, false);
    	              }catch(KMIPException kme){
    	                ke = kme;
    	              }          	          	                    	           	  
    	           }    	  
        		  
        	  }
          } catch (Exception ex) {
              // skip
          }

          // Precedence: rc 1 (the untrusted certificate was found as a trusted device-type
          // certificate in the database) processes the request normally; otherwise a device-group
          // rejection, then a KMIPException's own reason, and finally an invalid-message error
          // carrying the exception text.
          if (rc == 1) {
              // If the dispatcher throws here, the exception escapes the loop to the outer
              // Throwable handler and the connection is closed.
              res = dispatcher.process(req, clientID);
          } else if (ke != null) {
            res = KMIPMessage.errorResponse(req,
                    ke.getResultReason(),
                    ke.getResultMessage());
          } else if (e instanceof KMIPException) {
            KMIPException kme = (KMIPException)e;
            res = KMIPMessage.errorResponse(req,
                    kme.getResultReason(),
                    kme.getResultMessage());
          } else {
            res = KMIPMessage.errorResponse(req,
                    KMIP.REASON_INVALID_MESSAGE,
                    e.getLocalizedMessage());
          }
        }

        String resp = MessageFormat.format(
        		Messages.getString("SSLRequestProcessor.9"), res.toString());
        debug.trace("kmipmessage", CLASS_NAME, "run", "Responding to " + certDN + "\n" + resp);
        logger.debug(resp);

        // The encoder matches the request's format. The XML and JSON encoders reuse the dialects
        // of the decoder that read the request, and the XML reply carries a declaration only when
        // the request had one.
        Encoder enc = null;
        if (isTTLV) {
            enc = new TTLVEncoder();
        } else if (isXML) {
            XMLEncoder xmlEnc = new XMLEncoder(((XMLDecoder) dec).getDialects());
            xmlEnc.setOmitXMLDeclaration(!requestXMLHasDecl);
            enc = xmlEnc;
        } else if (isJSON) {
            enc = new JSONEncoder(((JSONDecoder) dec).getDialects());
        }
        byte [] out = enc.encode(res.getKMIPStruct());
        
        // check that maximum response size is not exceeded
        if (req != null && req.getHeader() != null) {
          Integer maxResponseSize = req.getHeader().getMaxResponseSize();
          if (maxResponseSize != null) {
            Encoder ttlvEnc = new TTLVEncoder();
            byte[] ttlvOut = ttlvEnc.encode(res.getKMIPStruct());
            if (maxResponseSize < ttlvOut.length) {
              // we need to tweak the response
              logger.debug(MessageFormat.format(
                  "TTLV-encoded response message is longer than Maximum Response Size value set in request header, "
                  + "creating error response to return (max size: {0}, response size: {1}",
                  maxResponseSize, out.length));
              res = KMIPMessage.errorResponse(req, KMIP.REASON_RESPONSE_TOO_LARGE,
                  MessageFormat.format("Response size: {0}, Maximum Response Size indicated in request: {1}",
                      ttlvOut.length, maxResponseSize));
              ttlvOut = ttlvEnc.encode(res.getKMIPStruct());
              if (maxResponseSize < ttlvOut.length) {
                logger.debug(MessageFormat.format(
                    "Response too big with Result Message ({0}), trying without", ttlvOut.length));
                res = KMIPMessage.errorResponse(req, KMIP.REASON_RESPONSE_TOO_LARGE, null);
                ttlvOut = ttlvEnc.encode(res.getKMIPStruct());
                if (maxResponseSize < ttlvOut.length) {
                  logger.error(MessageFormat.format(
                      "Response too big without Result Message ({0}), cannot return response", ttlvOut.length));
                  // With no output, nothing is written and the connection is closed below.
                  out = null;
                } else {
                  out = enc.encode(res.getKMIPStruct());
                }
              } else {
                out = enc.encode(res.getKMIPStruct());
              }
              if (out != null) {
                logger.debug(MessageFormat.format(
                    Messages.getString("SSLRequestProcessor.9"), res.toString()));
              }
              ttlvEnc = null;
            }
          }
        }

        byte[] httpHeader = null;
        byte[] httpOut = null;
        // The HTTP reply is the header bytes followed by the body. For a 120-byte body the header
        // ends with "Content-Length: 120" and a blank line, and httpOut is header length plus 120
        // bytes.
        if (isHttp) {
        	if (out!=null) {
        		httpHeader = createHttpHeader(out.length).getBytes();
        		httpOut = new byte[httpHeader.length + out.length];
        		for (int i=0; i<httpHeader.length; i++) {
        			httpOut[i] = httpHeader[i];
        		}
        		int j = httpHeader.length;
        		for (int i=0; i<out.length; i++) {
        			httpOut[j++] = out[i];
        		}
        	}
        }

        debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, "Response To: "
            + addr + ":" + remotePort);
        // Raw replies are traced as hex or as a mask. HTTP replies are traced as the header text
        // plus TTLV hex or the pretty-printed XML or JSON.
        if (out != null && !isHttp) {
	        if ((shouldDisplaySecretTags)) {
	          debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, MessageFormat.format(Messages
	                  .getString("SSLRequestProcessor.10"), out.length, Utilities
	                  .byteArrayToHexString(out)));
	        }
	        else {
	          debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, MessageFormat.format(Messages
	                  .getString("SSLRequestProcessor.10"), out.length,
	                  "********************************************************"));
	        }
        }
        else if (out != null && isHttp) {
        	// The traced length counts the header and body bytes actually sent, not the length of
        	// the pretty-printed text.
        	int length = httpHeader.length + out.length;
        	StringBuffer message = new StringBuffer(new String(httpHeader));
        	if (isTTLV) {
        		message.append(Utilities.byteArrayToHexString(out));
        	}
        	else if (isXML) {
        		// The pretty string comes from the encoder's last encode call, which is always the
        		// final response because any replacement error response was re-encoded with this
        		// same encoder.
        		String prettyXMLStr = ((XMLEncoder) enc).getEncodedXMLDocAsString(true);
        		debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, "KMIP XML Response:");
        		debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, prettyXMLStr);
        		message.append(prettyXMLStr);
        	}
        	else if (isJSON) {
        		String prettyJSONStr = ((JSONEncoder) enc).getEncodedJSONObjectAsString(true);
        		debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, "KMIP JSON Response:");
        		debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, prettyJSONStr);
        		message.append(prettyJSONStr);
        	}
        	debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME, MessageFormat.format(
                    Messages.getString("SSLRequestProcessor.10"), length, message.toString()));

        }

        enc = null;
        // A new buffered wrapper is made for each response over the same socket stream. It is
        // flushed but not closed, so the socket stays open for the next request.
        OutputStream output = socket.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(output);
        if (out != null) {
        	if (httpOut != null) {
        		bos.write(httpOut);
        	}
        	else {
                    bos.write(out);
        	}
            bos.flush();
        }
        else {
            logger.error("No response to write, closing connection");
        }

        // A request that produced nothing to send also ends the connection, because the client
        // would otherwise wait for a reply that never comes.
        if (closeConnection || out == null) {
          logger.debug(Messages.getString("SSLRequestProcessor.15"));
          
          // close the connection streams before the socket
          socket.getInputStream().close();
          output.close();
          if (!socket.isClosed())
            socket.close();
          // Cleared so that the cleanup after the loop skips the socket already closed here.
          socket = null;
          break;
        }

      }
    }
    catch (EOFException eof) {
      // These outer handlers cover failures outside the per-request try, such as session setup,
      // response encoding and writing to the socket.
      logger.debug(Messages.getString("SSLRequestProcessor.16"), eof);
    }
    catch (SocketException se)
    {
      logger.debug(Messages.getString("SSLRequestProcessor.17"), se);
    }
    catch (Throwable e) {
      logger.error(Messages.getString("SSLRequestProcessor.11"), e);
    }
    // Final cleanup for every exit except the explicit close above; flush or close failures are
    // only logged.
    if (socket != null) {
      try {
        socket.getOutputStream().flush();
        socket.getOutputStream().close();
      }
      catch (IOException io) {
        logger.debug("Could not flush output stream, maybe it was already closed");
      }
      try {
        socket.close();
      }
      catch (IOException io) {
        logger.debug("Could not close socket, maybe it was already closed");
      }
    }

  }

  /**
   * Classifies the request by peeking at the stream with mark and reset. Raw TTLV is checked
   * first, then an HTTP POST whose Content-Type selects TTLV, XML or JSON. For HTTP the header
   * lines are consumed, so the stream is left at the body; in every other case it is left where it
   * started. Returns null for any other input.
   */
  private Decoder getDecoder(DataInputStream ds) throws IOException{
	  logger.debug(CLASS_NAME + ":getDecoder");
      // If fewer than two bytes are available, the missing array entries stay zero, and reset
      // leaves the stream unchanged.
      ds.mark(2);
      byte[] inTTLVIdentifierBytes = new byte[2];
      ds.read(inTTLVIdentifierBytes , 0, inTTLVIdentifierBytes.length);
      ds.reset();
      // The bytes are compared as literals: first byte 'B', second byte zero means raw TTLV with
      // no HTTP framing.
      if(inTTLVIdentifierBytes[0]==(byte)'B' && inTTLVIdentifierBytes[1]==(byte)0x00){
    	  logger.debug("KMIP Request is TTLV over non-https protocol...");
    	  isTTLV = true;
    	  logger.debug("returning TTLVDecoder...");
    	  return new TTLVDecoder();
      }
      // Any start other than the four bytes "POST" falls through to the null result.
      String httpsIdentifier = "POST";
      byte[] httpsIdentifierBytes = httpsIdentifier.getBytes();
      byte[] inHttpsIdentifierBytes = new byte[httpsIdentifierBytes.length];
      ds.mark(httpsIdentifier.length());
      ds.read(inHttpsIdentifierBytes, 0, httpsIdentifierBytes.length);
      ds.reset();
      if(new String(inHttpsIdentifierBytes).equals(httpsIdentifier)){
    	  logger.debug("KMIP Request is over https protocol...");
    	  isHttp = true;
    	  // read the HTTP header lines up to the empty line
	      byte inByte;
	      // contentLength stays -1 when the header is missing or not a number, and is passed to
	      // the XML and JSON decoders as is. The content type defaults to octet-stream when no
	      // Content-Type line is seen.
	      int contentLength = -1;
	      String contentType = "application/octet-stream";
	      String line = "'";
	      String httpProtocolStr = "HTTP";
	      // The loop stops at the blank line that ends the headers. At end of stream readLine
	      // returns null and the equals call throws, which run() turns into an error response.
	      while(!(line = ds.readLine()).equals("")){
	    	  logger.debug(line);
	    	  if(line.contains(httpProtocolStr)){
	    		  // Takes the text after "HTTP" and one more character, then trims it; "POST /kmip
	    		  // HTTP/1.1" gives "1.1". Any line containing "HTTP" matches, and it is tested
	    		  // before Content-Length.
	    		  requestHttpVersion = line.substring(line.indexOf(httpProtocolStr) + httpProtocolStr.length() +1).trim();
	    	  }
	    	  else if(line.contains("Content-Length")){
	    		  // Uses the part after the first colon; "Content-Length: 345" gives 345, and a
	    		  // value that does not parse becomes -1.
	    		  String[] parts = line.split(":");
	    		  String contentLengthStr = parts[1].trim();
	    		  try{
	    			      contentLength = Integer.valueOf(contentLengthStr);
	    		  }catch(NumberFormatException nfe){
	    			      contentLength=-1;
	    		  }
	    	  }
	    	  else if(line.contains("Content-Type")){
	    		  String[] parts = line.split(":");
	    		  // Only the part between the first and second colon is kept, so "text/xml;
	    		  // charset=utf-8" is kept whole and still passes the contains checks below.
	    		  contentType = parts[1].trim();
	    	  }
	      }
	      // An octet-stream body must begin with the same two bytes as raw TTLV; otherwise nothing
	      // is returned.
	      if(contentType.contains("application/octet-stream")){
	          inTTLVIdentifierBytes = new byte[2];
	          ds.mark(2);
	          ds.read(inTTLVIdentifierBytes , 0, inTTLVIdentifierBytes.length);
	          ds.reset();
	          if(inTTLVIdentifierBytes[0]==(byte)'B' && inTTLVIdentifierBytes[1]==(byte)0x00){
	        	  logger.debug("KMIP request is TTLV over https...");
	        	  isTTLV = true;
	        	  logger.debug("returning TTLVDecoder...");
	        	  return new TTLVDecoder();
	          }
	      }
	      else if(contentType.contains("text/xml")){
	    	  // Skips only space characters (not tabs or line breaks), then reads four bytes to
	    	  // compare with "?xml", and finally rewinds to the body start. For "  <?xml ...",
	    	  // inByte is '<' and the next four bytes are "?xml", so the declaration flag is set.
	    	  ds.mark(256);
	    	  while((inByte = ds.readByte())==' '){}
	    	  String xmlIdentifier = "?xml";
	          byte[] xmlIdentifierBytes = xmlIdentifier.getBytes();
	          byte[] inXmlIdentifierBytes = new byte[xmlIdentifierBytes.length];
	          ds.read(inXmlIdentifierBytes, 0, xmlIdentifierBytes.length) ;
	          ds.reset();
	          if(new String(inXmlIdentifierBytes).equals(xmlIdentifier)){
	        	  requestXMLHasDecl = true;
	          }
	    	  if(requestXMLHasDecl)
	    	     logger.debug("Request XML has XML Declaration/Prolog");
	    	  else
	    		 logger.debug("Request XML has no XML Declaration/Prolog");
	          // The body must start, after spaces, with '<'; anything else falls through to null.
	          if(inByte=='<'){
	        	  logger.debug("KMIP request is XML over https...");
	        	  isXML = true;
	        	  XMLDecoder decoder = new XMLDecoder();
	        	  decoder.setContentLength(contentLength);
	        	  logger.debug("Returning XMLDecoder...");
	        	  return decoder;
	          }
	      }
	      else if(contentType.contains("application/json")){
	    	  // The spaces are skipped and then rewound without checking the first character, so
	    	  // any JSON content type yields a decoder.
	    	  ds.mark(256);
	    	  while((inByte = ds.readByte())==' '){}
	    	  ds.reset();
	          logger.debug("KMIP request is JSON over https...");
	          isJSON = true;
	          logger.debug("Returning JSONDecoder...");
	          JSONDecoder decoder = new JSONDecoder();
              decoder.setContentLength(contentLength);
              return decoder;
	      }
      }
      logger.debug("Returning NULL Decoder...");
      return null;
  }

  /**
   * The status line is always 200 OK, even when the body is a KMIP error response. Content-Type
   * follows the request's format flags, and the header ends with an empty line.
   */
  private String createHttpHeader(int contentLength) {
	  StringBuffer sb = new StringBuffer();
	  String httpRespInitLine = "HTTP/" + requestHttpVersion + " 200 OK";
	  String contentType = "Content-Type: application/octet-stream";
	  if(isXML)
	     contentType = "Content-Type: text/xml";
	  else if(isJSON)
	     contentType = "Content-Type: application/json";
	  String contentLengthStr = "Content-Length: " + contentLength;
	  String pragma = "Pragma: no-cache";
	  String cacheControl = "Cache-Control: no-cache";
	  String CRLF = "\r\n";
	  sb.append(httpRespInitLine).append(CRLF);
	  sb.append(contentType).append(CRLF);
	  sb.append(contentLengthStr).append(CRLF);
	  sb.append(pragma).append(CRLF);
	  sb.append(cacheControl).append(CRLF);
	  sb.append(CRLF);
	  return sb.toString();
  }
  
  /**
   * Returns 1 only when an untrusted certificate matches a trusted device-type certificate in the
   * database for a many-devices-to-many-keys group; otherwise it returns 0. It throws a
   * KMIPException to reject the client. The caller must make sure clientID holds at least one
   * certificate.
   */
  private int performDeviceGroupSpecificProcessing(KMIPClientIdentification clientID,
    KMIPCredential kmipCredential, boolean trustedClientCert ) throws Exception{
    
   int rc = 0;
   logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing; trustedClientCert ="+ trustedClientCert);
   final String DEV_GROUP_ATTR_ADD_NEW_CERTS_TO_PENDING = "AddNewCertsToPending";
   X509Certificate clientCert = (X509Certificate)clientID.getCertificates()[0];   
    // With no credential there is no device group: an untrusted certificate is pushed as pending
    // without a device type, a trusted one is left alone, and 0 is returned.
    if(kmipCredential==null){
      logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing; KMIPCredential = null");
      if(!trustedClientCert){
        KLMClientCertificate klmClientCert = new KLMClientCertificate();
        klmClientCert.setCertificateMaterial(clientCert);
        PrivilegedCertPushAction certPushAction = new PrivilegedCertPushAction(klmClientCert);
        String certUUID = (String)ContextManagerFactory.getInstance().runAsSystem(certPushAction);        
        logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Client Certificate pushed to the server as pending cert "+
                      " with uuid = "+certUUID);
      }
      
      return rc;
    }
            
    TKLMDeviceMediaInformation dmi = null;
    try
    {
    	// The device group comes from the credential's metadata and stays null when there is no
    	// metadata or no group.
    	dmi = new TKLMDeviceMediaInformation(kmipCredential);
    	DeviceMetadata deviceMeta = dmi.getDeviceMetadata();
	    String deviceGroup = null;
	    if (deviceMeta != null) {
	    	deviceGroup = deviceMeta.getDeviceGroup();
	    }
	    logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;"+
	                     "deviceGroup = "+deviceGroup);
	    KLMDeviceType deviceType = null;
	    // A null result for a named group means the group is unknown and leads to the rejection at
	    // the end.
	    if(deviceGroup != null){
	      DataStoreLocal dataStore = APIUtil.getDataStore();
	      deviceType = dataStore.lookupDeviceType(deviceGroup);
	    }
	    
	    boolean trustedClientCertExistsInDB = false;//only relevent for device type
	    boolean isAddedToPendingCertList = false;
	    
	    if(deviceType!=null){
	        // The stored family value is compared with the enum constant's ordinal.
	        if( deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal() ){
	          logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing; deviceGroup - "+deviceGroup+
	                  " belongs to ManyDvcToManyKey family");
		      String certUUID = null;
		      byte[] clientCertHash = new Crypto().calculateHashValue(clientCert.getSignature(), "SHA256");
	          if(!trustedClientCert){
	        	logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing -Device Type Client Cert Not Trusted in SKLM trust store"+
                  " ... Checking if trusted device type cert exists in DB...");
	            // The query matches on serial number, device type id, signature hash and the
	            // trusted flag, and runs with system identity.
	            PrivilegedCertQueryAction certAction = 
	            		new PrivilegedCertQueryAction(clientCert.getSerialNumber(), deviceType.getInstanceId(), clientCertHash);
	            ArrayList<KLMCertificate> certs = (ArrayList<KLMCertificate>)ContextManagerFactory.getInstance().runAsSystem(certAction);
	            trustedClientCertExistsInDB = certs!=null && certs.size()!=0 ? true:false;
	            if(trustedClientCertExistsInDB){
	                certUUID = certs.get(0).getUUID();
	            	logger.debug("SSLRequestProcessor.run -Device Type Client Cert Not Trusted in SKLM trust store"+
                  " ... but trusted device type cert exists in DB...");	        	  
                    // Tells the caller to dispatch the request even though the trust manager
                    // rejected the certificate.
                    rc=1;
	            }
	          }
	          if(trustedClientCert){
	        	logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing"+ 
                  " -Client Cert exists in trust store...Checking if device type client cert exists in DB...");
	           PrivilegedCertQueryAction certAction = 
		           new PrivilegedCertQueryAction(clientCert.getSerialNumber(), deviceType.getInstanceId(), clientCertHash);
	           ArrayList<KLMCertificate>  certs = (ArrayList<KLMCertificate> )ContextManagerFactory.getInstance().runAsSystem(certAction);
	           trustedClientCertExistsInDB = certs!=null && certs.size()!=0 ? true:false;
               if(trustedClientCertExistsInDB){
            	 certUUID = certs.get(0).getUUID();
                 logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing"+
                   " -Device type Client Cert with UUID - "+certUUID+" exists in DB..");
               }
	        	  
	          }
	          // an absent AddNewCertsToPending attribute, or one other than "true", rejects an unknown trusted cert;
	          // otherwise the cert is registered as pending and linked to the client
	          Properties deviceGrpAttributes = APIUtil.getDataStore().getDeviceTypeAttributes(deviceType.getInstanceId());
	          // When adding new certificates to pending is off, only a trusted certificate missing
	          // from the database is rejected; an untrusted one not in the database returns 0
	          // without being pushed.
	          if( 
		        (!deviceGrpAttributes.containsKey(DEV_GROUP_ATTR_ADD_NEW_CERTS_TO_PENDING) || 
		            !"true".equals(deviceGrpAttributes.getProperty(DEV_GROUP_ATTR_ADD_NEW_CERTS_TO_PENDING)))){
	            
	            if(trustedClientCert && !trustedClientCertExistsInDB){
	        	  String msg = tpr.getString("CTGKM1533E");
	              throw new KMIPException(KMIP.REASON_EXTENSIONS_CAN_NOT_ACCEPT_DEVICE, msg);	
	            }
	          }
	          else{
		        logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Attr - "+
		        	DEV_GROUP_ATTR_ADD_NEW_CERTS_TO_PENDING+" "+ " for device group - "+deviceGroup+" is true...");	            
		        // A certificate not yet in the database is pushed as pending with this device
		        // type, which also supplies certUUID for the relation below.
		        if(!trustedClientCertExistsInDB){
		          KLMClientCertificate klmClientCert = new KLMClientCertificate();
		          klmClientCert.setCertificateMaterial(clientCert);
		          klmClientCert.setDeviceType(deviceType.getInstanceId());
		          PrivilegedCertPushAction certPushAction = new PrivilegedCertPushAction(klmClientCert);
		          certUUID = (String)ContextManagerFactory.getInstance().runAsSystem(certPushAction);          
		          logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;GPFS Device Group Client "+
		            "Certificate pushed to the server as pending cert " + 
		            " with uuid="+certUUID);
		          isAddedToPendingCertList = true;
		        }
		        // add the client entry if it does not exist yet
		        ClientService clientSvc = new ClientService();
		        // The client record is keyed by a reverse lookup of the socket's address, whatever
		        // the host name lookup setting is.
		        String clientHostName = socket.getInetAddress().getHostName();
		        KLMClient client = new KLMClient();
		        client.setHost(clientHostName);
		        ArrayList<KLMClient> clients = (ArrayList<KLMClient>) clientSvc.searchClient(client);
		        // Creates the client when no record has this host; otherwise the first match is
		        // used.
		        if(clients.size() == 0) {
		          logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Adding Client"
		        		  +"  with host - "+clientHostName+", deviceType - "+deviceType.getInstanceId());
		          client = new KLMClient();
		          client.setHost(clientHostName);
		          client.setType(KLMClient.TYPE_CLIENT);	          
		          client.setDeviceTypeUUID(deviceType.getInstanceId()); 	        
		          client = clientSvc.addClient(client);	            
		        }
		        else{
		          client = clients.get(0);
		        }
		        //check if Client-Key Cert Relationship is already established, if not established add it here
		        KLMClientKeyCertRelation thisClientKeyCertRelation = new KLMClientKeyCertRelation();
		        thisClientKeyCertRelation.setClientUUID(client.getUuid());
		        // certUUID is always set here, either by the database lookup or by the pending
		        // push above.
		        thisClientKeyCertRelation.setKeyCertUUID(certUUID);	        
		        ArrayList<KLMClientKeyCertRelation> clientKeyCerts = 
		          (ArrayList<KLMClientKeyCertRelation>)clientSvc.searchClientKeyCertRelation(thisClientKeyCertRelation);
		        if(clientKeyCerts.size()==0){
		          logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Adding "+
		                           "Client Cert Relation...");
		          KLMClientKeyCertRelation clientKeyCertRelation = new KLMClientKeyCertRelation();
		          clientKeyCertRelation.setClientUUID(client.getUuid());
		          clientKeyCertRelation.setKeyCertUUID(certUUID);
		          byte[] certHash = new Crypto().calculateHashValue(clientCert.getSignature(), "SHA256");	          
		          clientKeyCertRelation.setKeyCertHash(certHash);
		          clientSvc.addClientKeyCertRelation(clientKeyCertRelation);
			      logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Added "+
		                         " ClientKeyCertRelation " +
		                         " with Client UUID - "+client.getUuid()+", Certificate UUID "+
		                         " - "+certUUID );
		        }
	            // A trusted certificate that was only just added to pending is rejected. An
	            // untrusted one that was just pushed returns 0, so the caller reports the original
	            // trust error.
	            if(trustedClientCert && (isAddedToPendingCertList)){
		            String msg = tpr.getString("CTGKM1534E");
	              throw new KMIPException(KMIP.REASON_EXTENSIONS_CAN_NOT_PROCESS_DEVICE, msg);	          
	            }
	            // Reached only when no rejection was thrown, so the client identification carries
	            // the certificate UUID for dispatch.
	            clientID.setCertUUID(certUUID);
	          }
	        }
	        else{//add the client cert to the pending list
	          // Other families: an untrusted certificate is pushed as pending without a device
	          // type and its UUID recorded; a trusted one needs no action.
	          if(!trustedClientCert){
		          KLMClientCertificate klmClientCert = new KLMClientCertificate();
		          klmClientCert.setCertificateMaterial(clientCert);
		          PrivilegedCertPushAction certPushAction = new PrivilegedCertPushAction(klmClientCert);
		          String certUUID = (String)ContextManagerFactory.getInstance().runAsSystem(certPushAction);        
		          logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Client Certificate pushed to the server as pending cert "+
		                              " with uuid = "+certUUID);
		          clientID.setCertUUID(certUUID);
	          }
	        }
	    }
	    else if (deviceGroup != null) {
	          // A named group with no matching device type rejects the request.
	          throw new KMIPException(KMIP.REASON_EXTENSIONS_INVALID_DEVICE_TYPE,
			    		(new KLMException("CTGKM3020E",new Object[]{deviceGroup}).getMessage()));
	    } 
    }
    catch(KMIPException ke){
      // These handlers log and rethrow unchanged; other exception types propagate without being
      // logged here.
      logger.debug(ke);
      throw ke;
    }
    catch(TklmDataStoreException te){
      logger.debug(te);
      throw te;
    }
    catch(KLMException klme){
      logger.debug(klme);
      throw klme;
    }
    return rc;
  }
  
  /**
   * Searches trusted certificates by serial number, device type and, when given, signature hash.
   * It is run through runAsSystem so the search uses system identity.
   */
  @SuppressWarnings("rawtypes")
class PrivilegedCertQueryAction implements PrivilegedExceptionAction{
    
    private BigInteger certSerialNum;
    private int deviceType;
    private byte[] certHash;
    /**
     * This constructor leaves the hash null, so the search does not filter on hash.
     */
    public PrivilegedCertQueryAction(BigInteger certSerialNumber, int aDeviceType){
      this.certSerialNum= certSerialNumber;
      deviceType = aDeviceType;
    }

    public PrivilegedCertQueryAction(BigInteger certSerialNumber, int aDeviceType, byte[] aCertHash){
      this(certSerialNumber, aDeviceType);
      certHash = aCertHash;
    }
    
    public Object run() throws Exception{
      try{
        KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();      
        KLMCertificate clientCert = new KLMCertificate();
        clientCert.setSerialNumber(certSerialNum);
        clientCert.setDeviceType(deviceType);
        clientCert.setTrusted(KLMCertificate.TRUSTED);
        if (certHash != null) {
          clientCert.setHashValue(certHash);
        }
        return keyCertManagement.searchCertificates(clientCert);
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }
    }
  }
  
  /**
   * Registers a client certificate as pending and returns what addPendingClientCert returns, which
   * callers cast to the certificate UUID string.
   */
  class PrivilegedCertPushAction implements PrivilegedExceptionAction {
    KLMClientCertificate clientCert;
    
    public PrivilegedCertPushAction(KLMClientCertificate cert) {
      clientCert = cert;
    }

    public Object run() throws Exception {
      try {
    	  // A null certificate is reported as a KLMException instead of being passed on.
    	  if(clientCert == null)
    	  {
    		  throw new KLMException("CTGKM0522E");
    	  }
        KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
        return keyCertManagement.addPendingClientCert(clientCert);
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }
    }
  }
  
  /**
   * Returns the peer principal's name, or an empty string when there is no session, no principal
   * or an unverified peer; the unverified exception is logged and never passed to the caller.
   */
  protected String getCertDN(SSLSession session) {
    String answer = "";
    if (session != null) {
      Principal p = null;
            
      
      try {
        p = session.getPeerPrincipal();
        if (p != null) {
          answer = p.getName();
        }
      }
      catch (SSLPeerUnverifiedException spue) {
        logger.debug("SSLRequestProcessor : getCertDN", spue);
        spue.printStackTrace(System.out);
      }
    }

    return (answer);
  }
  
}
