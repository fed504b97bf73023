/*
 * Client for a KMIP key server: each public operation builds a request with a KMIPMessage factory,
 * passes it to process, and hands the reply to a matching protected handler that extracts the
 * single batch item payload. process fills header fields from proxy-wide settings, encodes with
 * the pluggable Encoder, sends through the Transport, decodes with the Decoder and parses via the
 * KMIPConfig parser. Between startBatch and processBatch, process queues requests in one aggregate
 * message and returns null, which each handler turns into a null result. Poll methods fetch
 * asynchronous results by ticket through the same handlers; wrap and unwrap run locally via
 * KMIPCrypto.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialUsernamePassword;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.decoder.JSONDecoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.decoder.XMLDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.JSONEncoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.encoder.XMLEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPActivateResponse;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPArchiveResponse;
import com.ibm.tklm.kmip.payloads.KMIPCancelResponse;
import com.ibm.tklm.kmip.payloads.KMIPCertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPDestroyResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationResponse;
import com.ibm.tklm.kmip.payloads.KMIPLocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseResponse;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecoverResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPRekeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.payloads.KMIPRevokeResponse;
import com.ibm.tklm.kmip.payloads.KMIPValidateResponse;
import com.ibm.tklm.kmip.transport.HttpTransport;
import com.ibm.tklm.kmip.transport.HttpsTransport;
import com.ibm.tklm.kmip.transport.SSLTransport;
import com.ibm.tklm.kmip.transport.Transport;
import com.ibm.tklm.kmip.util.KMIPCrypto;
import com.ibm.tklm.kmip.util.KMIPCryptoImpl;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPProxy {

    private static final Logger logger = Logger.getLogger(KMIPProxy.class
            .getName());

    /**
     * Codec pair used by process and processKMIPDataStruct; the constructor installs TTLV defaults
     * and the setters may swap them. process also tests their concrete types to choose how the
     * request is logged and which HTTP content type is announced.
     */
    protected Encoder encoder = null;
    protected Decoder decoder = null;
    /**
     * Carries encoded bytes to the server. process checks whether it is an SSLTransport or an
     * HttpsTransport to set the content type, collect peer certificates and read the reply length.
     */
    protected Transport transport = null;

    /**
     * IDs returned by addRequest for each queued batch item, in queue order. Created together with
     * batchMessage in process and handed to processBatch, which looks up one reply payload per ID
     * in the same order.
     */
    protected ArrayList<byte[]> messageIDs = null;
    /**
     * Proxy-wide header defaults that process applies to each outgoing request; the public setters
     * also push a new value into an open batch message.
     */
    protected Boolean asynchronous = false;
    protected Boolean batchOrder = false;
    protected Integer batchErrorContinuation = KMIP.BATCH_ERROR_CONTINUATION_STOP;
    /**
     * When null, process leaves a direct request's own maximum in place, while a newly created
     * batch message has its header value set to null.
     */
    protected Integer maximumResponseSize;
    /**
     * Credential written into the header of each direct request that has none; a new batch message
     * always receives it, replacing any value.
     */
    protected KMIPCredential credential = null;
    /**
     * True from startBatch until processBatch or resetBatch; while true, process queues instead of
     * sending. batchMessage is created lazily on the first queued request, so it stays null for a
     * batch with no calls.
     */
    protected boolean batching = false;
    protected KMIPMessage batchMessage = null;

    /**
     * When true, process closes the reply stream and the transport after every reply; when false
     * the connection stays open and the stream is kept in ins until the next request or
     * disconnect.
     */
    protected boolean autodisconnect = false;

    /**
     * Header timestamp of the most recent reply, as a long. process resets it to null on every
     * send, so it is null after a failed or unparsed reply.
     */
    protected Long latestTimestamp;

    /**
     * Default protocol version 1.0, major 1 and minor 0, installed by the constructor.
     */
    protected static final KMIPProtocolVersion version10 = new KMIPProtocolVersion(
            Integer.valueOf(1), Integer.valueOf(0));

    // Peer Certificates for connections using SSL
    protected Certificate[] peerCertificates;

    /**
     * Stream of the last server reply returned by write; kept in a field so disconnect and
     * finalize can close it when autodisconnect is off.
     */
    protected InputStream ins = null;

    /*
     * Constructor
     */
    public KMIPProxy() {
        // TTLV encoding over plain HTTP is the default; callers switch format or transport through
        // the setters before the first request.
        encoder = new TTLVEncoder();
        decoder = new TTLVDecoder();

        transport = new HttpTransport();
        // The AutoDisconnect system property sets the initial mode. Boolean.parseBoolean yields
        // true only for "true" in any case, so a missing property means true and any other text,
        // such as "yes", means false.
        String val = System.getProperty("AutoDisconnect", "true");
        autodisconnect = Boolean.parseBoolean(val);
        logger.info(MessageFormat.format("Setting autodisconnect to {0}",
                autodisconnect));
        // crypto and version are declared further down next to the wrap helpers; setting them here
        // means wrap, unwrap and process never find them null.
        crypto = new KMIPCryptoImpl();
        version = version10;
    }

    /**
     * Initializes the shared KMIPConfig singleton with props, so the settings reach everything
     * that uses that config, including the parser process uses, then takes autodisconnect from the
     * same props.
     */
    public void init(Properties props) throws Exception {

        KMIPConfig conf = KMIPConfig.getInstance();

        conf.init(props);

        // Non-null props without an AutoDisconnect entry reset the mode to true even if the system
        // property had turned it off; for example, the property set to false followed by init(new
        // Properties()) ends with true. Null props keep the current mode.
        if (props != null) {
            String val = props.getProperty("AutoDisconnect", "true");
            autodisconnect = Boolean.parseBoolean(val);
            logger.info(MessageFormat.format("Setting autodisconnect to {0}",
                    autodisconnect));
        }
    }

    /**
     * Closes only the last reply stream; the transport itself is closed only inside process, after
     * a reply when autodisconnect is on or before a resend.
     */
    public void disconnect() throws IOException {
        logger.debug("Closing any open connections to the server...");
        if (ins != null) {
            ins.close();
        }
    }

    public void setAutodisconnect(boolean aAutoDisconnect) {
        this.autodisconnect = aAutoDisconnect;
    }

    public boolean getAutodisconnect() {
        return autodisconnect;
    }

    public void setEncoder(Encoder aEncoder) {
        this.encoder = aEncoder;
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public void setDecoder(Decoder aDecoder) {
        this.decoder = aDecoder;
    }

    public Decoder getDecoder() {
        return decoder;
    }

    public void setTransport(Transport aTransport) {
        this.transport = aTransport;
    }

    public Transport getTransport() {
        return transport;
    }

    /**
     * Changes the version forced onto later direct requests; a queued batch picks it up when
     * processBatch sends it through process.
     */
    protected void setProtocolVersion(KMIPProtocolVersion aVersion) {
        version = aVersion;
    }

    protected KMIPProtocolVersion getProtocolVersion() {
        return version;
    }

    /**
     * Stores the default for later requests and, if a batch is open, offers it to the batch
     * header, where it only lands if that header has no indicator yet.
     */
    public void setAsynchronous(Boolean value) {
        asynchronous = value;
        if (batchMessage != null) {
            setAsynchronous(batchMessage, value);
        }
    }

    /**
     * Fills the asynchronous indicator only when the request has none, so an indicator already on
     * the request wins over the proxy default. The value written is the asynchronous field, which
     * the public setter updates before calling here.
     */
    protected void setAsynchronous(KMIPMessage req, Boolean value) {
        Boolean asynchIndicator = req.getHeader().getAsynchronousIndicator();
        if (asynchIndicator == null) {
            req.setAsynchronous(asynchronous);
        } else {
            logger.debug(MessageFormat.format(Messages
                    .getString("KMIPProxy.70"), asynchIndicator));
        }
    }

    public Boolean isAsynchronous() {
        return asynchronous;
    }

    /**
     * Stores the default batch order option and offers it to an open batch, where it is only
     * written if that header still has none.
     */
    public void setBatchOrder(Boolean value) {
        batchOrder = value;
        if (batchMessage != null) {
            setBatchOrder(batchMessage, value);
        }
    }

    /**
     * Like the asynchronous helper: a header that already carries an option keeps it, and the
     * value written is the batchOrder field.
     */
    protected void setBatchOrder(KMIPMessage req, Boolean value) {
        Boolean batchOrderOpt = req.getHeader().getBatchOrderOption();
        if (batchOrderOpt == null) {
            req.setBatchOrderOption(batchOrder);
        } else {
            logger.debug(MessageFormat.format(Messages
                    .getString("KMIPProxy.71"), batchOrderOpt));
        }
    }

    public Boolean getBatchOrder() {
        return batchOrder;
    }

    /**
     * Unlike asynchronous and batch order, the open batch's value is replaced unconditionally
     * because overWrite is passed as true.
     */
    public void setBatchErrorContinuation(Integer value) {
        batchErrorContinuation = value;
        if (batchMessage != null) {
            setBatchErrorContinuation(batchMessage, value, true);
        }
    }

    /**
     * overWrite true forces the batchErrorContinuation field into the header; false keeps a value
     * already on the request. process passes true for a new batch message and false for a direct
     * request.
     */
    protected void setBatchErrorContinuation(KMIPMessage req, Integer value,
            boolean overWrite) {
        Integer batchErrorContOpt = req.getHeader()
                .getBatchErrorContinuationOption();
        if (batchErrorContOpt == null || overWrite) {
            req.setBatchErrorContinuationOption(batchErrorContinuation);
        } else {
            logger.debug(MessageFormat.format(Messages
                    .getString("KMIPProxy.72"), batchErrorContOpt));
        }
    }

    public Integer getBatchErrorContinuation() {
        return batchErrorContinuation;
    }

    /**
     * Stores the default and replaces the value on an open batch unconditionally.
     */
    public void setMaximumResponseSize(Integer value) {
        maximumResponseSize = value;
        if (batchMessage != null) {
            setMaximumResponseSize(batchMessage, value, true);
        }
    }

    /**
     * Unlike the other helpers this writes the value parameter, so null with overWrite true clears
     * the header's maximum.
     */
    protected void setMaximumResponseSize(KMIPMessage req, Integer value,
            boolean overWrite) {
        Integer maxRespSize = req.getHeader().getMaxResponseSize();
        if (maxRespSize == null || overWrite) {
            req.getHeader().setMaxResponseSize(value);
        } else {
            logger.debug(MessageFormat.format(
                    "Maximum Response Size already set, not overwriting ({0})",
                    value));
        }
    }

    public Integer getMaximumResponseSize() {
        return maximumResponseSize;
    }

    /**
     * Replaces the stored credential and, if a batch is open, the batch header's credential as
     * well; null clears both.
     */
    public void setAuthenticationCredential(KMIPCredential credential) {
        this.credential = credential;
        if (batchMessage != null) {
            setAuthenticationCredential(batchMessage, credential, true);
        }
    }

    /**
     * overWrite true replaces any credential on the request; false keeps one the request already
     * carries and logs it instead.
     */
    protected void setAuthenticationCredential(KMIPMessage req,
            KMIPCredential credential, boolean overWrite) {
        KMIPCredential cred = req.getHeader().getAuthenticationCredential();
        if (cred == null || overWrite) {
            req.setAuthenticationCredential(credential);
        } else {
            logger.debug(MessageFormat.format(Messages
                    .getString("KMIPProxy.74"), cred.toString()));
        }
    }

    /**
     * A null value clears the credential. Otherwise the credential is built from the type code and
     * validated with checkInput; a KMIPException there only prints a stack trace, leaving the
     * previous credential in place with no failure reported to the caller.
     */
    public void setAuthenticationCredential(int type,
            KMIPCredentialValue value) {
        if (value == null) {
            setAuthenticationCredential((KMIPCredential) null);
        } else {
            try {
                KMIPCredential credential = new KMIPCredential(Integer.valueOf(
                        type), value);
                credential.checkInput();
                setAuthenticationCredential(credential);
            } catch (KMIPException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null clientName clears the credential; otherwise the username and password pair is
     * validated, wrapped as a CREDENTIAL_USERNAME_PASSWORD credential and validated again. As in
     * the overload above, a validation error is printed and the old credential stays.
     */
    public void setAuthenticationCredential(String clientName, String password) {
        if (clientName == null) {
            setAuthenticationCredential((KMIPCredential) null);
        } else {
            try {
                KMIPCredentialUsernamePassword cn = new KMIPCredentialUsernamePassword(
                        clientName, password);
                cn.checkInput();
                KMIPCredential credential = new KMIPCredential(Integer.valueOf(KMIP.CREDENTIAL_USERNAME_PASSWORD),
                        cn);
                credential.checkInput();
                setAuthenticationCredential(credential);
            } catch (KMIPException e) {
                e.printStackTrace();
            }
        }
    }

    public KMIPCredential getAuthenticationCredential() {
        return credential;
    }

    /**
     * Reflects only the last send through process or processKMIPDataStruct, not one per queued
     * batch item.
     */
    public Long getLatestTimestamp() {
        return latestTimestamp;
    }

    /*
     * Initializes the object for Batch Mode Requests: Calls to other methods
     * cause the objects to be put into a single aggregate message that will be
     * sent to the server once processBatch is called. After processBatch is
     * called Batch Mode shuts off until another call to startBatch is made.
     */
    public void startBatch() {
        // Only the flag is set; the aggregate message is created by process on the first queued
        // call, with the header defaults in force at that moment.
        batching = true;
    }

    /**
     * Sends the queued requests as one message and returns one payload per queued item, in queue
     * order. Returns null, after clearing the batch state, when batching is off or no call was
     * queued.
     */
    public KMIPResponsePayload[] processBatch() throws KMIPProxyException,
            KMIPPendingException {
        if (!batching || batchMessage == null) {
            batching = false;
            batchMessage = null;
            logger.debug(Messages.getString("KMIPProxy.0"));
            return null;
        }
        // batching must be cleared before calling process, or the aggregate message would be
        // queued into a new batch instead of sent.
        batching = false;

        // The batch state is cleared before sending, so a failed batch is not sent again with the
        // next one.
        KMIPMessage batch = batchMessage;
        // messageIDs is non-null here because process creates it together with batchMessage.
        ArrayList<byte[]> batchIDs = messageIDs;
        messageIDs = null;
        batchMessage = null;

        // Sent on process's direct path, which forces the protocol version but keeps the header
        // values fixed when the batch message was created, since those helpers do not overwrite
        // there.
        KMIPMessage response = process(batch);

        // Result item i is looked up by the i-th queued ID, so queuing create then get yields the
        // create payload then the get payload. A KMIPException from a lookup becomes a
        // KMIP_EXCEPTION that carries the whole reply.
        int numResponses = batchIDs.size();
        KMIPResponsePayload[] responses = new KMIPResponsePayload[numResponses];

        try {
            for (int i = 0; i < numResponses; i++) {
                responses[i] = Utilities.getResponse(response, batchIDs
                        .get(i));
            }
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e
                    .getMessage(), response, e);
        }

        return responses;
    }

    /**
     * Drops the queued requests without sending; messageIDs keeps its old list but is replaced
     * when process creates the next batch message.
     */
    public void resetBatch() {
        logger.debug(Messages.getString("KMIPProxy.47"));
        batching = false;
        batchMessage = null;
    }

    /**
     * Returns the new object's identifier, or null while batching; attributes the server reports
     * are appended to changedAttributes, or logged when that list is null.
     */
    public String create(int objectType, Name[] templates,
            KMIPAttribute[] attributes,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.create(objectType, templates, attributes);
        KMIPMessage res = process(req);
        return createResponse(res, changedAttributes);
    }

    /*
     * Sends create requests using the given values to the server and returns
     * the unique identifiers created.
     * 
     * Return: unique identifier for the keys
     */
    public String[] createKeyPair(Name[] commonTemplates,
            KMIPAttribute[] commonAttributes, Name[] privateTemplates,
            KMIPAttribute[] privateAttributes, Name[] publicTemplates,
            KMIPAttribute[] publicAttributes,
            ArrayList<KMIPAttribute> changedPrivateKeyAttributes,
            ArrayList<KMIPAttribute> changedPublicKeyAttributes)
            throws KMIPProxyException, KMIPPendingException {
        // Returns the private key identifier first and the public key identifier second, or null
        // while batching; each key's returned attributes go to its own list.
        KMIPMessage req = KMIPMessage.createKeyPair(commonTemplates,
                commonAttributes, privateTemplates, privateAttributes,
                publicTemplates, publicAttributes);
        KMIPMessage res = process(req);
        return createKeyPairResponse(res, changedPrivateKeyAttributes,
                changedPublicKeyAttributes);
    }

    /*
     * Register Sends register requests using the given values to the server and
     * returns the unique identifiers created.
     * 
     * Templates or attributes are required unless the object type is 6.
     */

    public String register(int objectType, Name[] templates,
            KMIPAttribute[] attributes, KMIPManagedObject co,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        // This check runs before any request is built, so it also fails in batch mode.
        if (templates == null
                && attributes == null
                && objectType != KMIP.OBJECT_TYPE_TEMPLATE) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.2"));
        }

        KMIPMessage req = KMIPMessage.registerCO(objectType, templates,
                attributes, co);
        KMIPMessage res = process(req);

        return registerResponse(res, changedAttributes);
    }

    /**
     * Returns the new identifier, or null while batching; rekeyResponse always logs the returned
     * attributes.
     */
    public String rekey(String uniqueIdentifier, Integer offset,
            Name[] templates, KMIPAttribute[] attributes,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.rekey(uniqueIdentifier, offset,
                templates, attributes);
        KMIPMessage res = process(req);
        String id = rekeyResponse(res);
        // id is null while batching, which skips this block; with a list given, the attributes are
        // appended to it as well as logged.
        if (id != null && changedAttributes != null) {
            try {
                // The payload is extracted again from the same reply because rekeyResponse hands
                // back only the identifier.
                getChangedAttributes(((KMIPRekeyResponse) Utilities
                        .getSingleBatchItemPayload(res, KMIP.OPERATION_RE_KEY)).getAttributes(),
                        changedAttributes);
            } catch (KMIPCheckException e) {
                throw new KMIPProxyException(
                        KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                                .getString("KMIPProxy.43"), res, e);
            } catch (KMIPException e) {
                throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                        Messages.getString("KMIPProxy.45"), res, e);
            }
        }
        return id;
    }

    /**
     * The source identifiers come last as varargs; the request builder receives them with the
     * derivation method and parameters, and the identifier in the reply is returned.
     */
    public String deriveKey(int objectType, int derivationMethod,
            KMIPDerivationParameters derivationParameters,
            Name[] templateNames, KMIPAttribute[] attributes,
            ArrayList<KMIPAttribute> changedAttributes,
            String... uniqueIdentifiers) throws KMIPProxyException,
            KMIPPendingException {

        KMIPMessage req = KMIPMessage.deriveKey(objectType, derivationMethod,
                derivationParameters, templateNames, attributes,
                uniqueIdentifiers);
        KMIPMessage res = process(req);
        return deriveKeyResponse(res, changedAttributes);
    }

    /**
     * Returns the identifier from the certify reply, or null while batching; changedAttributes is
     * handled as in create.
     */
    public String certify(String uniqueIdentifier, int certificateRequestType,
            byte[] certificateRequest, Name[] templateNames,
            KMIPAttribute[] attributes,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.certify(uniqueIdentifier,
                certificateRequestType, certificateRequest, templateNames,
                attributes);
        KMIPMessage res = process(req);
        return certifyResponse(res, changedAttributes);
    }

    /**
     * Same flow as certify with an added offset passed through to the request builder.
     */
    public String recertify(String uniqueIdentifier,
            int certificateRequestType, byte[] certificateRequest,
            Integer offset, Name[] templateNames, KMIPAttribute[] attributes,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.reCertify(uniqueIdentifier,
                certificateRequestType, certificateRequest, offset,
                templateNames, attributes);
        KMIPMessage res = process(req);
        return recertifyResponse(res, changedAttributes);
    }

    /*
     * Send Locate Request
     */
    public String[] locate(Integer maximumItems, Integer storageStatusMask,
            KMIPAttribute... attributes) throws KMIPProxyException,
            KMIPPendingException {
        // maximumItems and storageStatusMask may be null and go to the request builder as given;
        // the matched identifiers are returned as the reply holds them, or null while batching.
        KMIPMessage req = KMIPMessage.locate(maximumItems, storageStatusMask,
                attributes);
        KMIPMessage res = process(req);

        return locateResponse(res);
    }

    /*
     * Check
     * 
     * Sends a check message to the Server
     */
    public String check(String uniqueIdentifier, Long currentCount,
            Integer usageMask, Integer leaseTime)
            throws KMIPCheckException, KMIPException, KMIPPendingException,
            KMIPProxyException {
        // Unlike the other operations, a KMIPCheckException raised while extracting the payload is
        // not wrapped and reaches the caller directly.
        KMIPMessage req = KMIPMessage.check(uniqueIdentifier, currentCount,
                usageMask, leaseTime);
        KMIPMessage res = process(req);

        return checkResponse(res);
    }

    /*
     * Get
     * 
     * Sends a get for a managed object from the Server
     * 
     * id : unique identifier
     */
    public KMIPManagedObject get(String uniqueIdentifier)
            throws KMIPProxyException, KMIPPendingException {
        // A plain get with no format, compression or wrapping options; the reply must echo
        // uniqueIdentifier.
        return getWrapped(uniqueIdentifier, null, null, null, null, null, null,
                null);
    }

    /*
     * Get
     * 
     * Sends a get for a managed object from the Server
     * 
     * uniqueIdentifier : unique identifier format : format of returned Key
     * compressionType : type of key compression
     */
    public KMIPManagedObject get(String uniqueIdentifier, Integer format,
            Integer compressionType) throws KMIPProxyException,
            KMIPPendingException {
        // Adds only the key format and compression options; all wrapping options stay null.
        return getWrapped(uniqueIdentifier, format, compressionType, null,
                null, null, null, null);
    }

    /*
     * Get Wrapped
     * 
     * Sends a get for a managed object that will be wrapped from the Server
     * 
     * uniqueIdentifier : unique identifier id
     */
    public KMIPManagedObject getWrapped(String uniqueIdentifier,
            Integer keyFormatType, Integer keyCompressionType,
            Integer wrappingMethod, String encryptionKeyUniqueIdentifier,
            CryptographicParameters encryptionKeyCryptoParams,
            String macSignKeyUniqueIdentifier,
            CryptographicParameters macSignKeyCryptoParams,
            String... attributeNames) throws KMIPProxyException,
            KMIPPendingException {
        // All options go straight to the request builder. The managed object is returned as
        // received, with no local unwrapping, after getResponse checks that the reply echoes
        // uniqueIdentifier.
        KMIPMessage req = KMIPMessage.get(uniqueIdentifier, keyFormatType,
                keyCompressionType, wrappingMethod,
                encryptionKeyUniqueIdentifier, encryptionKeyCryptoParams,
                macSignKeyUniqueIdentifier, macSignKeyCryptoParams,
                attributeNames);
        KMIPMessage res = process(req);

        return getResponse(res, uniqueIdentifier, null);
    }

    /**
     * name lists the attribute names to request; returns the attribute list from the reply, or
     * null while batching.
     */
    public ArrayList<KMIPAttribute> getAttributes(String uuid, String... name)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.getAttributes(uuid, name);
        KMIPMessage res = process(req);
        return getAttributeResponse(res);
    }

    public String[] getAttributeList(String uuid) throws KMIPProxyException,
            KMIPPendingException {
        // Returns the attribute names the server reports for uuid; a reply without names raises
        // PARAMETERS_NULL.
        KMIPMessage req = KMIPMessage.getAttributesList(uuid);
        KMIPMessage res = process(req);
        return getAttributeListResponse(res);
    }

    public KMIPAttribute addAttribute(String uniqueIdentifier, String name,
            KMIPAttributeValue value) throws KMIPProxyException,
            KMIPPendingException {

        // Name and value are checked before anything is built, so a bad call fails even in batch
        // mode.
        if (name == null) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.8"));
        }
        if (value == null) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.9"));
        }

        KMIPMessage req = KMIPMessage.addAttribute(uniqueIdentifier, name,
                value);
        KMIPMessage res = process(req);

        return addAttributeResponse(res);
    }

    /**
     * Delegates with the attribute's name and value, so the null checks above apply to them too.
     */
    public KMIPAttribute addAttribute(String uniqueIdentifier,
            KMIPAttribute attribute) throws KMIPProxyException,
            KMIPPendingException {
        if (attribute == null) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.75"));
        }
        return addAttribute(uniqueIdentifier, attribute.getName(), attribute
                .getValue());
    }

    /**
     * index is passed to the request as given and may be null; name and value are required.
     */
    public KMIPAttribute modifyAttribute(String uniqueIdentifier, String name,
            Integer index, KMIPAttributeValue value)
            throws KMIPProxyException, KMIPPendingException {

        if (name == null) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.8"));
        }
        if (value == null) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.9"));
        }

        KMIPMessage req = KMIPMessage.modifyAttribute(uniqueIdentifier, name,
                index, value);
        KMIPMessage res = process(req);

        return modifyAttributeResponse(res);
    }

    /**
     * Only the name is required here; index may be null.
     */
    public KMIPAttribute deleteAttribute(String uniqueIdentifier, String name,
            Integer index) throws KMIPProxyException, KMIPPendingException {
        if (name == null) {
            throw new IllegalArgumentException(Messages.getString("KMIPProxy.8"));
        }

        KMIPMessage req = KMIPMessage.deleteAttribute(uniqueIdentifier, name,
                index);
        KMIPMessage res = process(req);

        return deleteAttributeResponse(res);
    }

    /**
     * Returns the lease time and last change date as a two-element array; see obtainLeaseResponse.
     */
    public long[] obtainLease(String uniqueIdentifier)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.obtainLease(uniqueIdentifier);
        KMIPMessage res = process(req);
        return obtainLeaseResponse(res);
    }

    /**
     * Returns the identifier the server echoes, or null while batching.
     */
    public String getUsageAllocation(String uuid, Long count)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.getUsageAllocation(uuid,
                count);
        KMIPMessage res = process(req);
        return getUsageAllocationResponse(res);
    }

    /**
     * The reply must echo uniqueIdentifier; that identifier is returned.
     */
    public String activate(String uniqueIdentifier) throws KMIPProxyException,
            KMIPPendingException {
        KMIPMessage req = KMIPMessage.activate(uniqueIdentifier);
        KMIPMessage res = process(req);
        return activateResponse(res, uniqueIdentifier);
    }

    /**
     * Converts the compromise date to epoch milliseconds for the Long overload; null means no
     * compromise date. Example: new Date(0) becomes 0L.
     */
    public String revoke(String uniqueIdentifier, int reason, String message,
            Date compromiseOccurence) throws KMIPProxyException,
            KMIPPendingException {

        Long compOcc = null;
        if (compromiseOccurence != null) {
            compOcc = compromiseOccurence.getTime();
        }
        return revoke(uniqueIdentifier, reason, message, compOcc);
    }

    public String revoke(String uniqueIdentifier, int reason, String message,
            Long compromiseOccurence) throws KMIPProxyException,
            KMIPPendingException {

        // revokeResponse checks that the reply names the same object.
        KMIPMessage req = KMIPMessage.revoke(uniqueIdentifier, reason, message,
                compromiseOccurence);
        KMIPMessage res = process(req);
        return revokeResponse(res, uniqueIdentifier);
    }

    /*
     * destroy
     * 
     * Request that a managed object be destroyed
     * 
     * id : unique identifier of the object to be destroyed
     */
    public Boolean destroy(String id) throws KMIPProxyException,
            KMIPPendingException {
        // destroyResponse compares the echoed identifier with id before reporting success.
        logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.13"),
                id));
        KMIPMessage req = KMIPMessage.delete(id);
        KMIPMessage res = process(req);
        return destroyResponse(res, id);
    }

    /*
     * archive
     * 
     * Request that a managed object be archived
     * 
     * uuid : unique identifier of the object to be archived
     */
    public Boolean archive(String uuid) throws KMIPProxyException,
            KMIPPendingException {
        // Returns true once the reply echoes uuid, or null while batching.
        KMIPMessage req = KMIPMessage.archive(uuid);
        KMIPMessage res = process(req);
        return archiveResponse(res, uuid);
    }

    public String recover(String uuid) throws KMIPProxyException,
            KMIPPendingException {
        // Returns the echoed identifier after checking it matches uuid.
        KMIPMessage req = KMIPMessage.recover(uuid);
        KMIPMessage res = process(req);
        return recoverResponse(res, uuid);
    }

    public Integer validate(X509Certificate[] certificates,
            String[] uniqueIdentifiers, Long validityDate)
            throws KMIPProxyException, KMIPPendingException {
        // validityDate is taken as seconds since the epoch and scaled to the milliseconds Date
        // expects: 1000 becomes 1,000,000 ms. Null means no validity date.
        Date valDate = null;
        if (validityDate != null) {
            valDate = new Date(validityDate * 1000);
        }
        return validate(certificates, uniqueIdentifiers, valDate);
    }

    public Integer validate(X509Certificate[] certificates,
            String[] uniqueIdentifiers, Date validityDate)
            throws KMIPProxyException, KMIPPendingException {
        // Returns the validity indicator from the reply, or null while batching.
        KMIPMessage req = KMIPMessage.validate(certificates, uniqueIdentifiers,
                validityDate);
        KMIPMessage res = process(req);
        return validateResponse(res);
    }

    public KMIPQueryResponse query(boolean operations, boolean objects,
            boolean serverInformation, boolean applicationNamespaces)
            throws KMIPProxyException, KMIPPendingException {
        // The four flags choose which kinds of capability the query asks for; the whole query
        // payload is returned.
        KMIPMessage req = KMIPMessage.queryCapabilities(operations, objects,
                serverInformation, applicationNamespaces);
        KMIPMessage res = process(req);
        return queryResponse(res);
    }

    public Integer cancel(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // ticket is the asynchronous correlation value of an earlier request; cancelResponse
        // checks that the server echoes the same bytes.
        KMIPMessage req = KMIPMessage.cancelRequest(ticket);
        KMIPMessage res = process(req);
        return cancelResponse(res, ticket);
    }

    /*
     * create Response
     * 
     * Process the server's create response
     */
    protected String createResponse(KMIPMessage res,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        // Every handler starts with this check: a null reply while batching means the request was
        // only queued and yields null, while a null reply outside batch mode throws.
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPCreateResponse cr = null;
        try {
            // getSingleBatchItemPayload takes the payload of the expected operation; a
            // KMIPCheckException from it becomes UNEXPECTED_RESPONSE with the reply attached, the
            // pattern repeated in each handler below.
            cr = (KMIPCreateResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_CREATE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String id = cr.getUniqueIdentifier();
        logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.14"),
                id));

        try {
            // getChangedAttributes either appends the returned attributes to the caller's list or
            // logs them.
            getChangedAttributes(cr.getAttributes(), changedAttributes);
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e
                    .getMessage(), res, e);
        }

        return id;
    }

    protected String[] createKeyPairResponse(KMIPMessage res,
            ArrayList<KMIPAttribute> changedPrivateKeyAttributes,
            ArrayList<KMIPAttribute> changedPublicKeyAttributes)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPCreateKeyPairResponse cr = null;
        try {
            cr = (KMIPCreateKeyPairResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_CREATE_KEY_PAIR);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String priKey = cr.getPrivateKeyUniqueIdentifier();
        String pubKey = cr.getPublicKeyUniqueIdentifier();

        try {
            // Private and public attribute lists are filled independently, so either list may be
            // null and its attributes are then logged instead.
            getChangedAttributes(cr.getPrivateKeyAttributes(),
                    changedPrivateKeyAttributes);
            getChangedAttributes(cr.getPublicKeyAttributes(),
                    changedPublicKeyAttributes);
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e
                    .getMessage(), res, e);

        }

        // The array order is fixed: private key identifier first, public key identifier second.
        return new String[] { priKey, pubKey };
    }

    /*
     * register Response
     * 
     * Process the server's register response
     */
    protected String registerResponse(KMIPMessage res,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPRegisterResponse cr = null;
        try {
            cr = (KMIPRegisterResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_REGISTER);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // Returns the identifier assigned to the registered object; changedAttributes is handled
        // as in createResponse.
        String id = cr.getUniqueIdentifier();
        logger.info(MessageFormat.format(Messages.getString("KMIPProxy.15"), id));

        try {
            getChangedAttributes(cr.getAttributes(), changedAttributes);
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e
                    .getMessage(), res, e);
        }

        return id;
    }

    /*
     * delete/destroy Response
     * 
     * @param res Response to process
     * 
     * Return: true is it was deleted
     */
    protected Boolean destroyResponse(KMIPMessage res, String id)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPDestroyResponse cr = null;
        try {
            cr = (KMIPDestroyResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_DESTROY);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String deleted = cr.getUniqueIdentifier();
        logger.info(MessageFormat.format(Messages.getString("KMIPProxy.16"),
                deleted));
        // With an expected id, the echoed identifier must match or INVALID_PARAMETERS is thrown;
        // pollDestroy passes null to skip the check. On success the result is true, never false.
        if (id != null && !id.equals(deleted)) {
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, Messages
                            .getString("KMIPProxy.21"), res);
        }

        return true;
    }

    /*
     * check Response
     * 
     * Process the server's check response
     * 
     * Return: unique identifier
     */
    protected String checkResponse(KMIPMessage res) throws KMIPProxyException,
            KMIPPendingException, KMIPCheckException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        // No try block here: a KMIPCheckException propagates as declared, which check and
        // pollCheck pass on.
        KMIPCheckResponse cr = (KMIPCheckResponse) Utilities
                .getSingleBatchItemPayload(res, KMIP.OPERATION_CHECK);

        return cr.getUniqueIdentifier();
    }

    /*
     * get Response
     * 
     * Process the server's get response
     * 
     * id : unique identifier
     */
    protected KMIPManagedObject getResponse(KMIPMessage res,
            String uniqueIdentifier, ArrayList<KMIPAttribute> keyBlockAttributes)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPGetResponse gr = null;
        try {
            gr = (KMIPGetResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_GET);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String uuid = gr.getUniqueIdentifier();
        // An expected identifier that differs from the echoed one is logged and raised as
        // INVALID_PARAMETERS; pollGet passes null and accepts any identifier.
        if (uniqueIdentifier != null && !uniqueIdentifier.equals(uuid)) {
            String err = Messages.getString("KMIPProxy.18");
            logger.error(err);
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, Messages
                            .getString("KMIPProxy.21"), res);
        }

        return gr.getManagedObject();
    }

    /*
     * locate Response
     * 
     * Process the server's locate response
     * 
     * id : unique identifier
     */
    protected String[] locateResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPLocateResponse resp = null;
        try {
            resp = (KMIPLocateResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_LOCATE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The identifier array is returned as the payload holds it, with no null check.
        return resp.getUniqueIdentifiers();
    }

    protected ArrayList<KMIPAttribute> getAttributeResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPGetAttributesResponse resp = null;
        try {
            resp = (KMIPGetAttributesResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_GET_ATTRIBUTES);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        try {
            // Attribute decoding errors become KMIP_EXCEPTION with the reply attached.
            return resp.getAttributes();
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }
    }

    protected String[] getAttributeListResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPGetAttributeListResponse resp = null;
        try {
            resp = (KMIPGetAttributeListResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_GET_ATTRIBUTE_LIST);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String[] attributeNames = resp.getAttributeNames();
        // A missing name array is treated as an error rather than returned as null.
        if (attributeNames == null) {
            throw new KMIPProxyException(
                    KMIPProxyException.PARAMETERS_NULL, Messages
                            .getString("KMIPProxy.20"), res);
        }

        return attributeNames;
    }

    protected KMIPAttribute addAttributeResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPAddAttributeResponse resp = null;
        try {
            resp = (KMIPAddAttributeResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_ADD_ATTRIBUTE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        try {
            // Returns the attribute as the server reports it after the addition.
            return resp.getAttribute();
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }
    }

    protected KMIPAttribute modifyAttributeResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPModifyAttributeResponse resp = null;
        try {
            resp = (KMIPModifyAttributeResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_MODIFY_ATTRIBUTE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        try {
            // Returns the attribute as the server reports it after the change.
            return resp.getAttribute();
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }

    }

    protected KMIPAttribute deleteAttributeResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPDeleteAttributeResponse resp = null;
        try {
            resp = (KMIPDeleteAttributeResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_DELETE_ATTRIBUTE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        try {
            // Returns the attribute the server reports as deleted.
            return resp.getAttribute();
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }

    }

    protected String activateResponse(KMIPMessage res, String uniqueIdentifier)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPActivateResponse resp = null;
        try {
            resp = (KMIPActivateResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_ACTIVATE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The echoed identifier must equal the requested one when a request identifier is known;
        // pollActivate passes null to skip this.
        if (uniqueIdentifier != null
                && !uniqueIdentifier.equals(resp.getUniqueIdentifier())) {
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, Messages
                            .getString("KMIPProxy.21"), res);
        }

        return resp.getUniqueIdentifier();
    }

    protected String revokeResponse(KMIPMessage res, String uniqueIdentifier)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPRevokeResponse resp = null;
        try {
            resp = (KMIPRevokeResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_REVOKE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // Same identifier match as activation; pollRevoke skips it by passing null.
        if (uniqueIdentifier != null
                && !uniqueIdentifier.equals(resp.getUniqueIdentifier())) {
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, Messages
                            .getString("KMIPProxy.21"), res);
        }

        return resp.getUniqueIdentifier();
    }

    protected String rekeyResponse(KMIPMessage res) throws KMIPProxyException,
            KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPRekeyResponse cr = null;
        try {
            cr = (KMIPRekeyResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_RE_KEY);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String id = cr.getUniqueIdentifier();
        logger.info(MessageFormat
                .format(Messages.getString("KMIPProxy.23"), id));

        try {
            // Attributes are only logged here; rekey copies them into a caller's list separately.
            logAttributes(cr.getAttributes());
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }

        return id;
    }

    protected String deriveKeyResponse(KMIPMessage res,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPDeriveKeyResponse dr = null;
        try {
            dr = (KMIPDeriveKeyResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_DERIVE_KEY);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String id = dr.getUniqueIdentifier();
        logger.info(MessageFormat.format(
                Messages.getString("KMIPProxy.40"), id));

        try {
            // changedAttributes follows the same append-or-log rule as create.
            getChangedAttributes(dr.getAttributes(), changedAttributes);
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }

        return id;
    }

    protected String certifyResponse(KMIPMessage res,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPCertifyResponse cr = null;
        try {
            cr = (KMIPCertifyResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_CERTIFY);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String id = cr.getUniqueIdentifier();
        logger.info(MessageFormat.format(
                Messages.getString("KMIPProxy.41"), id));

        try {
            // changedAttributes follows the same append-or-log rule as create.
            getChangedAttributes(cr.getAttributes(), changedAttributes);
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }

        return id;
    }

    protected String recertifyResponse(KMIPMessage res,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPRecertifyResponse cr = null;
        try {
            cr = (KMIPRecertifyResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_RE_CERTIFY);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        String id = cr.getUniqueIdentifier();
        logger.info(MessageFormat.format(
                Messages.getString("KMIPProxy.42"), id));

        try {
            // changedAttributes follows the same append-or-log rule as create.
            getChangedAttributes(cr.getAttributes(), changedAttributes);
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION,
                    Messages.getString("KMIPProxy.45"), res, e);
        }

        return id;
    }

    protected long[] obtainLeaseResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPObtainLeaseResponse resp = null;
        try {
            resp = (KMIPObtainLeaseResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_OBTAIN_LEASE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The lease time is read through intValue and widened to long, the last change date is
        // passed through; for example a lease of 3600 and a date of 1000 give {3600, 1000}.
        return new long[] { resp.getLeaseTime().intValue(), resp.getLastChangeDate() };
    }

    protected String getUsageAllocationResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPGetUsageAllocationResponse resp = null;
        try {
            resp = (KMIPGetUsageAllocationResponse) Utilities
                    .getSingleBatchItemPayload(res,
                            KMIP.OPERATION_GET_USAGE_ALLOCATION);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // Returns the identifier echoed in the usage allocation reply.
        return resp.getUniqueIdentifier();
    }

    protected Boolean archiveResponse(KMIPMessage res, String uuid)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPArchiveResponse resp = null;
        try {
            resp = (KMIPArchiveResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_ARCHIVE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The echoed identifier must match uuid when one is given; pollArchive passes null.
        if (uuid != null && !uuid.equals(resp.getUniqueIdentifier())) {
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, Messages
                            .getString("KMIPProxy.21"), res);
        }

        return true;
    }

    protected String recoverResponse(KMIPMessage res, String uuid)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPRecoverResponse resp = null;
        try {
            resp = (KMIPRecoverResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_RECOVER);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The echoed identifier must match uuid when one is given; pollRecover passes null.
        if (uuid != null && !uuid.equals(resp.getUniqueIdentifier())) {
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, Messages
                            .getString("KMIPProxy.21"), res);
        }

        return resp.getUniqueIdentifier();
    }

    protected Integer validateResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPValidateResponse resp = null;
        try {
            resp = (KMIPValidateResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_VALIDATE);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The indicator is returned as the payload holds it.
        return resp.getValidityIndicator();
    }

    protected KMIPQueryResponse queryResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPQueryResponse resp = null;
        try {
            resp = (KMIPQueryResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_QUERY);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The whole payload is returned so the caller can read every capability list.
        return resp;
    }

    protected Integer cancelResponse(KMIPMessage res, byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        if (responseEmptyAndBatching(res)) {
            return null;
        }

        KMIPCancelResponse resp = null;
        try {
            resp = (KMIPCancelResponse) Utilities.getSingleBatchItemPayload(
                    res, KMIP.OPERATION_CANCEL);
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNEXPECTED_RESPONSE, Messages
                            .getString("KMIPProxy.43"), res, e);
        }

        // The ticket and the echoed correlation value are compared with
        // Utilities.compareByteArray; on mismatch the cancellation result appears in hex in the
        // error message.
        int result = resp.getCancellationResult();
        if (!Utilities.compareByteArray(ticket, resp
                .getAsynchronousCorrelationValue())) {
            throw new KMIPProxyException(
                    KMIPProxyException.INVALID_PARAMETERS, MessageFormat
                            .format(Messages.getString("KMIPProxy.26"),
                                    Utilities.intToHex(result)), res);
        }

        return result;
    }

    /**
     * Poll requests go through process like any other request, so while batching they are queued
     * and the poll methods return null.
     */
    protected KMIPMessage processPoll(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage pollRequest = KMIPMessage.poll(ticket);
        return process(pollRequest);
    }

    /**
     * Fetches the result of an earlier asynchronous create by its ticket and unpacks it as a
     * create reply.
     */
    public String pollCreate(byte[] ticket,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage res = processPoll(ticket);
        return createResponse(res, changedAttributes);
    }

    /**
     * Unpacks the polled reply as a key pair creation, returning private then public identifier.
     */
    public String[] pollCreateKeyPair(byte[] ticket,
            ArrayList<KMIPAttribute> changedPrivateKeyAttributes,
            ArrayList<KMIPAttribute> changedPublicKeyAttributes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage res = processPoll(ticket);
        return createKeyPairResponse(res, changedPrivateKeyAttributes,
                changedPublicKeyAttributes);
    }

    public String pollRegister(byte[] ticket,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        return registerResponse(processPoll(ticket), changedAttributes);
    }

    /**
     * null skips the identifier check because the original id is not known at poll time.
     */
    public Boolean pollDestroy(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        return destroyResponse(processPoll(ticket), null);
    }

    public String pollCheck(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException, KMIPCheckException {
        return checkResponse(processPoll(ticket));
    }

    public KMIPManagedObject pollGet(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // null skips the identifier check; the attribute list argument is not needed for a poll.
        return getResponse(processPoll(ticket), null, null);
    }

    public String[] pollLocate(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // Same as processPoll, written inline.
        KMIPMessage req = KMIPMessage.poll(ticket);
        KMIPMessage res = process(req);
        return locateResponse(res);
    }

    public ArrayList<KMIPAttribute> pollGetAttribute(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        return getAttributeResponse(processPoll(ticket));
    }

    public String[] pollGetAttributeList(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        return getAttributeListResponse(processPoll(ticket));
    }

    public KMIPAttribute pollAddAttribute(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        return addAttributeResponse(processPoll(ticket));
    }

    public KMIPAttribute pollModifyAttribute(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        return modifyAttributeResponse(processPoll(ticket));
    }

    public KMIPAttribute pollDeleteAttribute(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        return deleteAttributeResponse(processPoll(ticket));
    }

    public String pollActivate(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // null skips the identifier match done by activate.
        return activateResponse(processPoll(ticket), null);
    }

    public String pollRevoke(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        return revokeResponse(processPoll(ticket), null);
    }

    public String pollRekey(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // Polled rekey replies only have their attributes logged; there is no list to collect
        // them.
        return rekeyResponse(processPoll(ticket));
    }

    public String pollDeriveKey(byte[] ticket,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        return deriveKeyResponse(processPoll(ticket), changedAttributes);
    }

    public String pollCertify(byte[] ticket,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        return certifyResponse(processPoll(ticket), changedAttributes);
    }

    public String pollRecertify(byte[] ticket,
            ArrayList<KMIPAttribute> changedAttributes)
            throws KMIPProxyException, KMIPPendingException {
        return recertifyResponse(processPoll(ticket), changedAttributes);
    }

    public long[] pollObtainLease(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        return obtainLeaseResponse(processPoll(ticket));
    }

    public String pollGetUsageAllocation(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        return getUsageAllocationResponse(processPoll(ticket));
    }

    public Boolean pollArchive(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // Same as processPoll, written inline; null skips the identifier check.
        KMIPMessage req = KMIPMessage.poll(ticket);
        KMIPMessage res = process(req);
        return archiveResponse(res, null);
    }

    public String pollRecover(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // Same as processPoll, written inline; null skips the identifier check.
        KMIPMessage req = KMIPMessage.poll(ticket);
        KMIPMessage res = process(req);
        return recoverResponse(res, null);
    }

    public Integer pollValidate(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        KMIPMessage req = KMIPMessage.poll(ticket);
        KMIPMessage res = process(req);
        return validateResponse(res);
    }

    public KMIPQueryResponse pollQuery(byte[] ticket)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = KMIPMessage.poll(ticket);
        KMIPMessage res = process(req);
        return queryResponse(res);
    }

    public Integer pollCancel(byte[] ticket) throws KMIPProxyException,
            KMIPPendingException {
        // The same ticket is used both to poll and to check the echoed correlation value.
        KMIPMessage req = KMIPMessage.poll(ticket);
        KMIPMessage res = process(req);
        return cancelResponse(res, ticket);
    }

    /*
     * Process Utility Methods
     */

    /*
     * write
     * 
     * Sends the request to the Key Server using the transport and returns the
     * server response. If there is an exception it is thrown and logged.
     */
    protected InputStream write(byte[] out) throws KMIPProxyException {
        // Maps transport failures to KMIPProxyException: unknown host and malformed URL become
        // INVALID_PARAMETERS, other I/O and unexpected exceptions become CONNECTION_ERROR, and a
        // KMIPProxyException from the transport is logged and rethrown unchanged.
        try {
            return transport.invokeStream(out);
        } catch (KMIPProxyException p) {
            logger.error(Messages.getString("KMIPProxy.49"));
            throw p;
        } catch (UnknownHostException u) {
            logger.error(Messages.getString("KMIPProxy.50"));
            throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS,
                    MessageFormat.format(Messages.getString("KMIPProxy.46"),
                            u.getLocalizedMessage()), u);
        } catch (MalformedURLException m) {
            logger.error(Messages.getString("KMIPProxy.51"));
            throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS,
                    MessageFormat.format(Messages.getString("KMIPProxy.46"),
                            m.getLocalizedMessage()), m);
        } catch (IOException i) {
            logger.error(Messages.getString("KMIPProxy.52"));
            throw new KMIPProxyException(KMIPProxyException.CONNECTION_ERROR,
                    MessageFormat.format(Messages.getString("KMIPProxy.46"),
                            i.getLocalizedMessage()), i);
        } catch (Exception e) {
            e.printStackTrace();
            throw new KMIPProxyException(KMIPProxyException.CONNECTION_ERROR,
                    MessageFormat.format(Messages.getString("KMIPProxy.46"),
                            e.getLocalizedMessage()), e);
        }
    }

    /*
     * read
     * 
     * Reads the response from the server and decodes it. For HTTP over SSL the
     * HTTP headers are consumed first.
     */
    protected KMIPDataTypeObject read(InputStream ins) throws IOException,
            DecoderException {
        // For an SSL transport carrying HTTP, the status line and headers are consumed up to the
        // blank line, so the decoder starts at the body.
        if (transport instanceof SSLTransport
                && ((SSLTransport) transport).isForHTTP()) {

            DataInputStream br = new DataInputStream(ins);
            String line = "'";
            String httpProtocolStr = "HTTP";
            String responseCode = "";

            // Each header line is logged. A line containing HTTP is taken as the status line and
            // everything after its first six characters is kept, so "HTTP/1.1 200 OK" yields ".1
            // 200 OK"; text without 200 aborts with an IOException.
            while (!(line = br.readLine()).equals("")) {
                logger.debug(line);
                if (line.contains(httpProtocolStr)) {
                    responseCode = line.substring(httpProtocolStr.length() + 2);

                    if (!responseCode.contains("200")) {
                        throw new IOException("HTTP Error: " + responseCode);
                    }
                } else if (line.contains("Content-Length")) {
                    // "Content-Length: 512" splits on the colon into " 512", trimmed to 512; a
                    // value that is not a number sets -1.
                    String[] parts = line.split(":");
                    String contentLengthStr = parts[1].trim();
                    try {
                        responseContentLength = Integer
                                .valueOf(contentLengthStr);
                    } catch (NumberFormatException nfe) {
                        responseContentLength = -1;
                    }

                }
            }
        }

        // Only the XML and JSON decoders receive the length, which is -1 when no header or
        // transport supplied one; the TTLV decoder reads from the stream alone.
        if (decoder instanceof XMLDecoder) {
            ((XMLDecoder) decoder).setContentLength(responseContentLength);
        } else if (decoder instanceof JSONDecoder) {
            ((JSONDecoder) decoder).setContentLength(responseContentLength);
        }
        return decoder.decode(ins);
    }

    /**
     * Reply body length shared by process, which reads it from an HttpsTransport, and read, which
     * parses it from HTTP headers; it keeps its value across requests until one of them sets it
     * again.
     */
    protected int responseContentLength = -1;

    protected String getMessageAsString(KMIPDataTypeObject msg) {
        // Formats the message starting at indent level 0, as process does when logging replies.
        return Utilities.formatKMIPDataTypeObjectOutput(msg, 0);
    }

    protected void setHeaderFields(KMIPMessage req) {
        // Fills only a missing credential from the proxy default; no other header field is
        // touched.
        KMIPCredential cred = req.getHeader().getAuthenticationCredential();
        if (cred == null) {
            req.setAuthenticationCredential(credential);
        } else {
            logger.debug(MessageFormat.format(Messages
                    .getString("KMIPProxy.76"), cred.toString()));
        }
    }

    /*
     * Send Request synchronized: so that only one can access send at a time
     * req: request to send
     * 
     * Return: message that was received, or null while batching. Throws:
     * KMIPProxyException if there was a problem encoding, sending or parsing
     */
    public synchronized KMIPMessage process(KMIPMessage req)
            throws KMIPProxyException, KMIPPendingException {
        // synchronized makes calls on one proxy take turns, since ins, peerCertificates,
        // responseContentLength and latestTimestamp are written here. In batch mode nothing is
        // sent: the request is appended and null returned.
        if (batching) {
            // The aggregate message is created on the first queued call and takes the header
            // defaults current at that moment; later changes reach it only through the public
            // setters.
            if (batchMessage == null) {
                batchMessage = KMIPMessage.emptyRequestMessage();
                messageIDs = new ArrayList<byte[]>();
                setMaximumResponseSize(batchMessage, maximumResponseSize, true);
                setAsynchronous(batchMessage, asynchronous);
                setAuthenticationCredential(batchMessage, credential, true);
                setBatchErrorContinuation(batchMessage,
                        batchErrorContinuation, true);
                setBatchOrder(batchMessage, batchOrder);
            }

            // addRequest returns the ID given to this item; storing it lets processBatch match
            // reply items to the queued calls in order.
            byte[] messageID = batchMessage.addRequest(req);
            logger.debug(MessageFormat.format(Messages
                    .getString("KMIPProxy.27"), Utilities
                    .byteArrayToHexString(messageID)));
            messageIDs.add(messageID);
            return null;
        }

        // set header values if batch mode is off from the proxy, values come
        // from setting them before sending a message
        req.getHeader().setProtocolVersion(getProtocolVersion());
        // The protocol version was just forced onto the header; these calls only fill fields the
        // request left empty, so values set on the request win over proxy defaults.
        setMaximumResponseSize(req, maximumResponseSize, false);
        setAsynchronous(req, asynchronous);
        setAuthenticationCredential(req, credential, false);
        setBatchErrorContinuation(req, batchErrorContinuation, false);
        setBatchOrder(req, batchOrder);

        // make sure req message is a request type
        try {
            // A message that is not a request is rejected before encoding; a KMIPException from
            // the check also becomes an IllegalArgumentException.
            if (!req.isRequest()) {
                throw new IllegalArgumentException(Messages
                        .getString("KMIPProxy.28"));
            }
        } catch (KMIPException e) {
            // internal error type of thing in the message
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        byte[] out = null;
        try {
            // The encoded bytes in out are reused unchanged if the request has to be resent.
            KMIPDataStruct msgStruct = req.getKMIPStruct();
            out = encoder.encode(msgStruct);

            // TTLV output is logged as hex, XML as a pretty-printed document, and JSON as the raw
            // bytes.
            if (encoder instanceof TTLVEncoder) {
                logger.info(MessageFormat.format(Messages
                        .getString("KMIPProxy.29"), req.toString(), Utilities
                        .byteArrayToHexString(out)));
            } else if (encoder instanceof XMLEncoder) {
                String prettyXMLStr = ((XMLEncoder) encoder)
                        .getEncodedXMLDocAsString(true);
                logger.info(MessageFormat.format(Messages
                        .getString("KMIPProxy.29"), req.toString(),
                        prettyXMLStr));
            } else if (encoder instanceof JSONEncoder) {
                logger.info(MessageFormat.format(Messages
                        .getString("KMIPProxy.29"), req.toString(), out));
            }

            // An SSLTransport only gets a content type when it carries HTTP; TTLV leaves the
            // content type unchanged on either transport.
            if (transport instanceof SSLTransport) {
                if (encoder instanceof XMLEncoder) {
                    // content type goes xml in the request for http
                    if (((SSLTransport) transport).isForHTTP()) {
                        ((SSLTransport) transport)
                                .setHttpContentType(SSLTransport.CONTENT_TYPE.XML);
                    }
                } else if (encoder instanceof JSONEncoder) {
                    // content type goes json in the request for http
                    if (((SSLTransport) transport).isForHTTP()) {
                        ((SSLTransport) transport)
                                .setHttpContentType(SSLTransport.CONTENT_TYPE.JSON);
                    }
                }
            }

            if (transport instanceof HttpsTransport) {
                if (encoder instanceof XMLEncoder) {
                    ((HttpsTransport) transport)
                            .setContentType(HttpsTransport.CONTENT_TYPE.XML);
                } else if (encoder instanceof JSONEncoder) {
                    ((HttpsTransport) transport)
                            .setContentType(HttpsTransport.CONTENT_TYPE.JSON);
                }
            }

        } catch (Exception e) {
            // Any failure while encoding or setting the content type becomes OTHER_EXCEPTION
            // naming the request; nothing has been sent yet.
            throw new KMIPProxyException(KMIPProxyException.OTHER_EXCEPTION,
                    MessageFormat.format(Messages.getString("KMIPProxy.30"),
                            req.toString()), e);
        }

        // Network input stream
        ins = write(out);

        // write has already sent the request, and a failure there propagated before this point;
        // from here on, msg stays null if reading or parsing fails.
        KMIPMessage msg = null;

        // for SSL: get the peer certificate info
        if (transport instanceof SSLTransport) {
            // Refreshed after every send over SSL; other transports leave the previous
            // certificates in place.
            peerCertificates = ((SSLTransport) transport)
                    .getPeerCertificates();
        }

        if (transport instanceof HttpsTransport) {
            // Read from the transport before decoding so read can pass it to an XML or JSON
            // decoder.
            responseContentLength = ((HttpsTransport) transport)
                    .getResponseContentLength();
        }

        try {
            /*
             * Reads the protocol objects returned by the server and parses
             * them into the response message.
             */
            KMIPDataTypeObject res = null;
            try {
                res = read(ins);

            } catch (EOFException eof) {
                // try to resend the request
                logger.debug("Connection to server closed (EOFException), retransmitting request...");
                logger
                        .debug(Messages.getString("KMIPProxy.77"));
                // On EOF the transport is closed and the same bytes are sent once more. A second
                // EOF is only logged, leaving res null, so the method ends up returning null.
                transport.close();
                ins = write(out);
                try {
                    res = read(ins);
                } catch (EOFException eof2) {
                    logger.debug("Retransmitting request to server didn't work...Connection to server closed (EOFException), ...");
                }
            } catch (SocketException se) {
                // try to resend the request
                logger.debug("Connection to server closed (SocketException), retransmitting request...");

                // A SocketException also gets exactly one resend; if that write or read fails, the
                // exception reaches the outer catch and msg stays null.
                transport.close();
                ins = write(out);
                res = read(ins);
            }

            // res may be null here after a failed resend; it is logged either way.
            logger.info("\n"
                    + Utilities.formatKMIPDataTypeObjectOutput(res, 0));

            // Both the reply stream and the transport are closed, so the next request opens a
            // fresh connection.
            if (autodisconnect) {
                logger.debug("Closing the connection...");
                ins.close();
                transport.close();
            } else {
                logger.debug("Leaving the connection open");
            }
            if (res != null) {
                // Parsing uses the parser from the shared KMIPConfig set up by init.
                msg = KMIPConfig.getInstance().getParser().parseMessage(res);
            }
        } catch (Exception e) {
            // erroneous parsing... msg = null
            e.printStackTrace();
            // Failures in reading, closing or parsing are printed and logged, not thrown; the
            // caller then sees null, which a handler treats as queued while batching or raises as
            // NO_BATCHING_NO_RESPONSE otherwise.
            logger.debug(Messages.getString("KMIPProxy.34"), e);
        }

        // check that the entire message was parsed properly
        try {
            if (msg != null) {
                // Confirms the whole reply was consumed by the parser; a leftover error becomes
                // KMIP_EXCEPTION with the message attached.
                msg.checkParsed();
            }
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e
                    .getMessage(), msg);
        }

        /*
         * Check the response header for the request/response flag. A
         * response flagged as a request is only logged.
         */
        try {
            // A reply flagged as a request is only logged; only a failure reading the flag raises
            // UNRECOGNIZED_RESPONSE.
            if (msg != null && msg.isRequest()) {
                logger.error(Messages.getString("KMIPProxy.35"));
            }
        } catch (KMIPException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNRECOGNIZED_RESPONSE,
                    Messages.getString("KMIPProxy.35"), msg);
        }

        try {
            // Reset first so a missing header or a failure reading it leaves null, not the
            // previous reply's timestamp; such failures are logged, not thrown.
            latestTimestamp = null;
            if (msg != null && msg.getHeader() != null) {
                latestTimestamp = msg.getHeader().getTimeStampLong();
            }
        } catch (Exception e) {
            logger.error(Messages.getString("KMIPProxy.81"), e);
        }

        return msg;
    }

    public Certificate[] getPeerCertificates() {

        // Certificates from the last send over an SSLTransport; null until one happens.
        return peerCertificates;
    }

    public Certificate[] getLocalCertificates() {
        // Only an SSLTransport has local certificates; any other transport gives null.
        if (transport instanceof SSLTransport) {
            SSLTransport ssl = (SSLTransport) transport;
            return ssl.getLocalCertificates();
        }
        return null;
    }

    /*
     * responseEmptyAndBatching
     * 
     * Checks if the response is empty or null and then looks to see if it is in
     * batching mode
     */
    protected boolean responseEmptyAndBatching(KMIPMessage res)
            throws KMIPProxyException {
        // Returns false for any reply, true for a missing reply while batching, and throws
        // NO_BATCHING_NO_RESPONSE for a missing reply otherwise; every response handler relies on
        // this to return null for queued calls.
        if (res != null) {
            return false;
        } else {
            if (!batching) {
                throw new KMIPProxyException(
                        KMIPProxyException.NO_BATCHING_NO_RESPONSE, Messages
                                .getString("KMIPProxy.36"));
            } else {
                logger.debug(Messages.getString("KMIPProxy.37"));
                return true;
            }
        }
    }

    /*
     * Asynch utilities
     */

    /*
     * getChangedAttributes
     * 
     * If the changedAttributes ArrayList is null, it logs the attributes that
     * have changed. If the array is not null, it adds the attributes to the
     * ArrayList.
     */
    protected void getChangedAttributes(KMIPAttribute[] returnedAttributes,
            ArrayList<KMIPAttribute> changedAttributes) {
        // Appends without clearing, so a reused list accumulates attributes from several calls,
        // duplicates included; a null returned array does nothing, not even logging.
        if (returnedAttributes != null) {
            if (changedAttributes != null) {
                for (int i = 0; i < returnedAttributes.length; i++) {
                    changedAttributes.add(returnedAttributes[i]);
                }
            } else {
                logAttributes(returnedAttributes);
            }
        }
    }

    /*
     * logAttributes
     * 
     * Sends to the logger the value of any attributes that have changed
     */
    protected void logAttributes(KMIPAttribute[] changedAttributes) {
        // A null array logs a separate message instead of the attribute list.
        if (changedAttributes != null) {
            logger.info(Messages.getString("KMIPProxy.38"));
            for (int i = 0; i < changedAttributes.length; i++) {
                logger.info(changedAttributes[i].toString());
            }
        } else {
            logger.info(Messages.getString("KMIPProxy.39"));
        }
    }

    /*
     * Crypto Utils
     */
    protected KMIPCrypto crypto;
    /**
     * Protocol version forced onto every direct request by process; starts as version10.
     */
    protected KMIPProtocolVersion version;

    /**
     * Wraps objectToWrap locally with crypto; any key named in keyWrappingData but not supplied is
     * fetched from the server first.
     */
    public KMIPManagedObject wrap(KMIPManagedObject objectToWrap,
            KMIPKey encryptionKey, KMIPKey macSignatureKey,
            KMIPKeyWrappingData keyWrappingData, KMIPAttribute... attributes)
            throws KMIPProxyException, KMIPPendingException {

        if (objectToWrap == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    Messages.getString("KMIPInvalidValue.1"),
                    "Managed Object to wrap", "null"));
        }
        if (keyWrappingData == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    Messages.getString("KMIPInvalidValue.1"),
                    "Key wrapping data", "null"));
        }

        if (encryptionKey == null) {// if wrapping encryption key is provided
                                    // don't make network call to get the keys
                                    // for wrapping

            String encUUID = keyWrappingData
                    .getEncryptionKeyUniqueIdentifier();
            // resetBatch and setAsynchronous(false) make the get go out at once and return the key
            // instead of null; as a result any open batch is discarded and the proxy stays
            // non-asynchronous afterwards.
            if (encUUID != null) {
                logger.debug(Messages.getString("KMIPProxy.55"));
                resetBatch();
                setAsynchronous(false);
                encryptionKey = (KMIPKey) this.get(encUUID);
            }
        }
        if (macSignatureKey == null) {
            String macSignUUID = keyWrappingData
                    .getMacSignatureKeyUniqueIdentifier();

            // The MAC or signature key is fetched the same way when only its identifier is given.
            if (macSignUUID != null) {
                logger.debug(Messages.getString("KMIPProxy.56"));
                resetBatch();
                setAsynchronous(false);
                macSignatureKey = (KMIPKey) this.get(macSignUUID);
            }
        }
        // A KMIPProxyException from crypto is rethrown as is, a KMIPException becomes
        // KMIP_EXCEPTION, and anything else OTHER_EXCEPTION with its message.
        try {
            return crypto.wrap(objectToWrap, encryptionKey, macSignatureKey,
                    keyWrappingData, attributes);
        } catch (Exception e) {
            if (e instanceof KMIPProxyException) {
                throw (KMIPProxyException) e;
            } else if (e instanceof KMIPException) {
                throw new KMIPProxyException(
                        KMIPProxyException.KMIP_EXCEPTION, e.getMessage(), e);
            } else {
                throw new KMIPProxyException(KMIPProxyException.OTHER_EXCEPTION,
                        MessageFormat.format(
                                Messages.getString("KMIPProxy.57"), e
                                        .getMessage()), e);
            }
        }
    }

    /**
     * Mirror of wrap: unwraps locally, fetching keys named in keyWrappingData when they are not
     * supplied.
     */
    public KMIPManagedObject unwrap(KMIPManagedObject wrappedObject,
            KMIPKey encryptionKey, KMIPKey macSignatureKey,
            KMIPKeyWrappingData keyWrappingData) throws KMIPProxyException,
            KMIPPendingException {
        if (wrappedObject == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    Messages.getString("KMIPInvalidValue.1"),
                    "Wrapped Managed Object", "null"));
        }
        if (keyWrappingData == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    Messages.getString("KMIPInvalidValue.1"),
                    "Key Wrapping Data", "null"));
        }

        if (encryptionKey == null) {// if wrapping encryption key is provided
                                    // don't make network call to get the keys
                                    // for wrapping

            String encUUID = keyWrappingData
                    .getEncryptionKeyUniqueIdentifier();
            // As in wrap, the fetch clears any open batch and turns asynchronous mode off before
            // calling get.
            if (encUUID != null) {
                logger.debug(Messages.getString("KMIPProxy.60"));
                resetBatch();
                setAsynchronous(false);
                encryptionKey = (KMIPKey) this.get(encUUID);
            }
        }
        if (macSignatureKey == null) {
            String macSignUUID = keyWrappingData
                    .getMacSignatureKeyUniqueIdentifier();

            // The MAC or signature key is fetched the same way when only its identifier is given.
            if (macSignUUID != null) {
                logger.debug(Messages.getString("KMIPProxy.61"));
                resetBatch();
                setAsynchronous(false);
                macSignatureKey = (KMIPKey) this.get(macSignUUID);
            }
        }
        // Exceptions are mapped exactly as in wrap.
        try {
            return crypto.unwrap(wrappedObject, encryptionKey, macSignatureKey,
                    keyWrappingData);
        } catch (Exception e) {
            if (e instanceof KMIPProxyException) {
                throw (KMIPProxyException) e;
            } else if (e instanceof KMIPException) {
                throw new KMIPProxyException(
                        KMIPProxyException.KMIP_EXCEPTION, e.getMessage(), e);
            } else {
                throw new KMIPProxyException(KMIPProxyException.OTHER_EXCEPTION,
                        MessageFormat.format(
                                Messages.getString("KMIPProxy.62"), e
                                        .getMessage()), e);
            }
        }
    }

    /*
     * finalize
     * 
     * Destroy the Object
     */
    @Override
    protected void finalize() throws Throwable {
        // Closes the last reply stream if the proxy is collected with it open; an IOException is
        // only logged so super.finalize still runs.
        try {
            disconnect(); // close open streams
        } catch (IOException io) {
            logger.debug("IOException caught when destroying KMIPProxy object instance");
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Sends a prebuilt structure as is: no batching, no header defaults and no request check. The
     * encode, send, one-resend read, parse and checks match process, and it holds the same lock.
     */
    public synchronized KMIPMessage processKMIPDataStruct(KMIPDataStruct kmipDataStruct) throws KMIPProxyException, KMIPPendingException {
        byte[] out = null;
        try {
            // The encoded bytes in out are kept for a possible resend.
            out = encoder.encode(kmipDataStruct);

            if (encoder instanceof TTLVEncoder) {
                logger.info(MessageFormat.format(Messages
                        .getString("KMIPProxy.29"), "TTLV Encoder", Utilities
                        .byteArrayToHexString(out)));
            } else if (encoder instanceof XMLEncoder) {
                String prettyXMLStr = ((XMLEncoder) encoder)
                        .getEncodedXMLDocAsString(true);
                logger.info(MessageFormat.format(Messages
                        .getString("KMIPProxy.29"), "XML Encoder",
                        prettyXMLStr));
            } else if (encoder instanceof JSONEncoder) {
                logger.info(MessageFormat.format(Messages
                        .getString("KMIPProxy.29"), "JSON Encoder", out));
            }

            // Content type is chosen exactly as in process.
            if (transport instanceof SSLTransport) {
                if (encoder instanceof XMLEncoder) {
                    // content type goes xml in the request for http
                    if (((SSLTransport) transport).isForHTTP()) {
                        ((SSLTransport) transport)
                                .setHttpContentType(SSLTransport.CONTENT_TYPE.XML);
                    }
                } else if (encoder instanceof JSONEncoder) {
                    // content type goes json in the request for http
                    if (((SSLTransport) transport).isForHTTP()) {
                        ((SSLTransport) transport)
                                .setHttpContentType(SSLTransport.CONTENT_TYPE.JSON);
                    }
                }
            }

            if (transport instanceof HttpsTransport) {
                if (encoder instanceof XMLEncoder) {
                    ((HttpsTransport) transport)
                            .setContentType(HttpsTransport.CONTENT_TYPE.XML);
                } else if (encoder instanceof JSONEncoder) {
                    ((HttpsTransport) transport)
                            .setContentType(HttpsTransport.CONTENT_TYPE.JSON);
                }
            }

        } catch (Exception e) {
            // The error names only "Encoder Exception" since there is no KMIPMessage to describe.
            throw new KMIPProxyException(KMIPProxyException.OTHER_EXCEPTION,
                    MessageFormat.format(Messages.getString("KMIPProxy.30"),
                            "Encoder Exception"), e);
        }

        // Network input stream
        ins = write(out);

        // write has already sent the structure; msg stays null if reading or parsing fails.
        KMIPMessage msg = null;

        // for SSL: get the peer certificate info
        if (transport instanceof SSLTransport) {
            // Refreshed after every send over SSL, as in process.
            peerCertificates = ((SSLTransport) transport)
                    .getPeerCertificates();
        }

        if (transport instanceof HttpsTransport) {
            responseContentLength = ((HttpsTransport) transport)
                    .getResponseContentLength();
        }

        try {
            /*
             * Reads the protocol objects returned by the server and parses
             * them into the response message.
             */
            KMIPDataTypeObject res = null;
            try {
                // EOF and socket failures get the same single resend as in process.
                res = read(ins);

            } catch (EOFException eof) {
                // try to resend the request
                logger.debug("Connection to server closed (EOFException), retransmitting request...");
                logger
                        .debug(Messages.getString("KMIPProxy.77"));
                // The transport is closed and the same bytes sent once more; a second EOF leaves
                // res null.
                transport.close();
                ins = write(out);
                try {
                    res = read(ins);
                } catch (EOFException eof2) {
                    logger.debug("Retransmitting request to server didn't work...Connection to server closed (EOFException), ...");
                }
            } catch (SocketException se) {
                // try to resend the request
                logger.debug("Connection to server closed (SocketException), retransmitting request...");
                // One resend; a further failure reaches the outer catch and leaves msg null.
                transport.close();
                ins = write(out);
                res = read(ins);
            }

            logger.info("\n"
                    + Utilities.formatKMIPDataTypeObjectOutput(res, 0));

            // Closes the stream and transport as in process when autodisconnect is on.
            if (autodisconnect) {
                logger.debug("Closing the connection...");
                ins.close();
                transport.close();
            } else {
                logger.debug("Leaving the connection open");
            }
            if (res != null) {
                msg = KMIPConfig.getInstance().getParser().parseMessage(res);
            }
        } catch (Exception e) {
            // erroneous parsing... msg = null
            e.printStackTrace();
            logger.debug(Messages.getString("KMIPProxy.34"), e);
        }

        // check that the entire message was parsed properly
        try {
            if (msg != null) {
                // Confirms the reply was fully consumed by the parser.
                msg.checkParsed();
            }
        } catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e
                    .getMessage(), msg);
        }

        /*
         * Check the response header for the request/response flag. A
         * response flagged as a request is only logged.
         */
        try {
            // As in process, a reply flagged as a request is only logged.
            if (msg != null && msg.isRequest()) {
                logger.error(Messages.getString("KMIPProxy.35"));
            }
        } catch (KMIPException e) {
            throw new KMIPProxyException(
                    KMIPProxyException.UNRECOGNIZED_RESPONSE,
                    Messages.getString("KMIPProxy.35"), msg);
        }

        try {
            // Reset first so a missing header leaves null rather than the previous timestamp.
            latestTimestamp = null;
            if (msg != null && msg.getHeader() != null) {
                latestTimestamp = msg.getHeader().getTimeStampLong();
            }
        } catch (Exception e) {
            logger.error(Messages.getString("KMIPProxy.81"), e);
        }

        // The parsed reply, or null when nothing could be read or parsed.
        return msg;        
    }    
}
