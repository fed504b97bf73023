/*
 * Extends the v1.1 client proxy with KMIP 1.2 defaults and the 1.2 operations: an extended query,
 * encrypt, decrypt, sign, signature verify, MAC, MAC verify, hash, RNG retrieve and RNG seed. The
 * constructor and init write version numbers (1 and 2 unless already set) into the shared
 * KMIPConfig singleton. The constructor also writes a default payload parser class there. Each
 * public operation follows one path: a KMIPMessage factory builds a single-item request, the
 * inherited process sends it and returns the reply, and a matching response helper unwraps the
 * single batch-item payload and casts it to the expected class. Every helper returns null when the
 * inherited responseEmptyAndBatching check holds, and rethrows KMIPCheckException as an
 * UNEXPECTED_RESPONSE KMIPProxyException.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPMACResponse;
import com.ibm.tklm.kmip.payloads.KMIPMACVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRNGRetrieveResponse;
import com.ibm.tklm.kmip.payloads.KMIPRNGSeedResponse;
import com.ibm.tklm.kmip.payloads.KMIPSignResponse;
import com.ibm.tklm.kmip.payloads.KMIPSignatureVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12DecryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12EncryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12HashResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryResponse;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv12Proxy extends KMIPv11Proxy {

    private final static Logger logger = Logger.getLogger(KMIPv12Proxy.class
            .getName());
    /**
     * Protocol version 1.2, assigned by the constructor to the inherited version field; it is
     * protected and static, so subclasses can read it.
     */
    protected final static KMIPProtocolVersion version12 = new KMIPProtocolVersion(
            Integer.valueOf(1), Integer.valueOf(2));

    /**
     * The implicit super() runs the KMIPv11Proxy constructor before this body. Any exception
     * raised while reading properties or configuring is logged and swallowed, so this body never
     * throws, and the version field is still set to 1.2 at the end.
     */
    public KMIPv12Proxy() {
        try {
            KMIPConfig conf = KMIPConfig.getInstance();

            Properties props = null;
            try {
                // System.getProperties returns the JVM's live property set, so keys added below
                // become visible to the whole process, not only to this proxy.
                props = System.getProperties();
            } catch (Exception x) {
                logger.error("Error reading system properties, ignoring", x);
                // If reading fails, an empty set is used so the version defaults can still be
                // applied and passed to the configuration.
                props = new Properties();
            }
            // Setting the v1.2 default parsing class if not defined yet
            if (!props.containsKey("KMIPPayloadParsingClass")) {
                props.put("KMIPPayloadParsingClass",
                        "com.ibm.kmip.payloads.KMIPv12DefaultPayloadParser");

            }
            // This log line and the one after setVersion show the major version before and after
            // defaulting, so the log reveals whether it was supplied.
            logger.debug(props.getProperty("KMIPVersionMajor"));
            // setVersion is virtual, so on a subclass instance this call runs the subclass
            // override rather than the one in this class.
            props = this.setVersion(props);
            logger.debug(props.getProperty("KMIPVersionMajor"));
            // Pushes the merged properties into the process-wide KMIPConfig singleton.
            conf.init(props);
        } catch (Exception e) {
            logger.error("Error configurating KMIP", e);
        }

        // the version of the protocol
        this.version = version12;
    }

    /**
     * Unlike the constructor, this uses only the caller's properties: it adds no system properties
     * and no parser class, and configuration exceptions propagate. A null argument becomes an
     * empty set that setVersion fills to 1.2. A non-null Properties object is modified in place.
     */
    @Override
    public void init(Properties props) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, KMIPException {
        KMIPConfig conf = KMIPConfig.getInstance();

        if (props == null) {
            props = new Properties();
        }
        props = this.setVersion(props);
        conf.init(props);
    }

    /**
     * Builds a 1.2 query from the seven flags, sends it through the inherited process and unwraps
     * the reply. The result can be null; see queryResponse.
     */
    public KMIPv12QueryResponse query(boolean operations, boolean objects,
            boolean serverInformation, boolean applicationNamespaces,
            boolean extensionList, boolean extensionMap, boolean attestationType)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = createQueryMessage(operations, objects,
                serverInformation, applicationNamespaces, extensionList,
                extensionMap, attestationType);
        KMIPMessage res = process(req);
        return queryResponse(res);
    }

    /**
     * Static, so no proxy instance is needed. The header comes from
     * KMIPHeader.createRequestHeader() with no version argument.
     */
    public static KMIPMessage createQueryMessage(boolean operations,
            boolean objects, boolean serverInformation,
            boolean applicationNamespaces, boolean extensionList,
            boolean extensionMap, boolean attestationType) {
        return (new KMIPMessage(KMIPHeader.createRequestHeader(),
                KMIPBatchItem.createBody(new KMIPv12QueryRequest(operations,
                        objects, serverInformation, applicationNamespaces,
                        extensionList, extensionMap, attestationType))));
    }

    /**
     * Overrides the parent with a narrower return type. The payload looked up with
     * KMIP.OPERATION_QUERY is cast to KMIPv12QueryResponse. A KMIPCheckException becomes
     * UNEXPECTED_RESPONSE and carries the raw reply, while a payload of another class raises an
     * uncaught ClassCastException.
     */
    @Override
    protected KMIPv12QueryResponse queryResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(res)) {
            return null;
        }
        KMIPv12QueryResponse resp = null;
        try {
            resp = (KMIPv12QueryResponse) Utilities
                    .getSingleBatchItemPayload(res, KMIP.OPERATION_QUERY);
            return resp;
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    "Unexpected Query response", res, e);
        }
    }

    /**
     * Fills only missing keys: an absent KMIPVersionMajor becomes "1" and an absent
     * KMIPVersionMinor becomes "2". Present values are logged and kept, even if they name another
     * version. Example: {KMIPVersionMinor=1} comes back as {KMIPVersionMajor=1,
     * KMIPVersionMinor=1}. The same object is mutated and returned.
     */
    @Override
    protected Properties setVersion(Properties props) {
        if (props.containsKey("KMIPVersionMajor")) {
            String ver = props.getProperty("KMIPVersionMajor");
            logger.debug(MessageFormat.format(
                    "System properties defined KMIP Version Major to {0}", ver));
        } else {
            logger.debug(MessageFormat
                    .format("KMIP Version Major not defined in system properties, setting it to {0}",
                            1));
            props.setProperty("KMIPVersionMajor", "1");
        }
        if (props.containsKey("KMIPVersionMinor")) {
            String ver = props.getProperty("KMIPVersionMinor");
            logger.debug(MessageFormat.format(
                    "System properties defined KMIP Version Minor to {0}", ver));
        } else {
            logger.debug(MessageFormat
                    .format("KMIP Version Minor not defined in system properties, setting it to {0}",
                            2));
            props.setProperty("KMIPVersionMinor", "2");
        }
        return props;
    }

    /**
     * Builds an encrypt request from the identifier, parameters, data and IV/counter/nonce, sends
     * it, and unwraps the reply through createEncryptionResponse.
     */
    public KMIPv12EncryptResponse encryptData(String uniqueIdentifier,
            CryptographicParametersv12 cParams, byte[] dataToBeEncrypted,
            byte[] ivCounterNonce) throws KMIPProxyException,
            KMIPPendingException {
        KMIPMessage req = null;
        try {
            req = KMIPMessage.encrypt(uniqueIdentifier, cParams,
                dataToBeEncrypted, ivCounterNonce);
        } catch (KMIPException e) {
            e.printStackTrace();
        }
        KMIPMessage res = process(req);
        return createEncryptionResponse(res);
    }

    /**
     * Builds a request from the requested length with KMIPMessage.rngRetrieve, sends it, and
     * unwraps the reply through createRNGRetrieveResponse.
     */
    public KMIPRNGRetrieveResponse retrieveRNG(int length)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage request = null;
        try {
            request = KMIPMessage.rngRetrieve(length);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createRNGRetrieveResponse(response);
    }

    /**
     * Sends the data and parameters with the private-key identifier through KMIPMessage.sign, then
     * unwraps the reply through createSignResponse.
     */
    public KMIPSignResponse sign(String uuidPrivKey,
            CryptographicParametersv12 cParams, byte[] dataToBeSgined)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage request = null;
        try {
            request = KMIPMessage.sign(uuidPrivKey, cParams, dataToBeSgined);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createSignResponse(response);
    }

    /**
     * Passes both the data and the signature to KMIPMessage.verify with the public-key identifier;
     * the reply goes through createSignVerifyResponse.
     */
    public KMIPSignatureVerifyResponse verify(String uuidPubKey,
            CryptographicParametersv12 cParams, byte[] data, byte[] signature)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage request = null;
        try {
            request = KMIPMessage
                    .verify(uuidPubKey, cParams, data, signature);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createSignVerifyResponse(response);
    }

    /**
     * Builds a MAC request for the key, sends it, and unwraps the reply through createMacResponse.
     */
    public KMIPMACResponse generateMAC(String uuidKey,
            CryptographicParametersv12 cParams, byte[] dataToBeMaced)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage request = null;
        try {
            request = KMIPMessage.generateMAC(uuidKey, cParams, dataToBeMaced);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createMacResponse(response);
    }

    /**
     * Sends the data and the MAC value together with the key identifier; the reply goes through
     * createMacVerifyResponse.
     */
    public KMIPMACVerifyResponse verifyMAC(String uuidKey,
            CryptographicParametersv12 cParams, byte[] data, byte[] macData)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage request = null;
        try {
            request = KMIPMessage.verifyMAC(uuidKey, cParams, data, macData);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createMacVerifyResponse(response);
    }

    /**
     * KMIPMessage.hash takes the parameters first and the data second, the reverse of this
     * method's own argument order.
     */
    public KMIPv12HashResponse hash(byte[] dataToBeHashed,
            CryptographicParametersv12 cParams) throws KMIPProxyException,
            KMIPPendingException {
        KMIPMessage request = null;
        try {
            // The arguments are swapped on purpose to match the factory's order.
            request = KMIPMessage.hash(cParams, dataToBeHashed);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createHashResponse(response);
    }

    /**
     * Follows the same unwrapping pattern as queryResponse but passes the literal code 31. The
     * nine helpers in this class use the distinct literals 31 through 39, each paired with one
     * response class, so a new helper must keep its code and cast in step.
     */
    protected KMIPv12EncryptResponse createEncryptionResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(res)) {
            return null;
        }
        KMIPv12EncryptResponse cr = null;
        try {
            cr = (KMIPv12EncryptResponse) Utilities.getSingleBatchItemPayload(
                    res, 31);
            return cr;
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), res, e);
        }
    }

    /**
     * Unwraps the reply using code 37 and casts the payload to KMIPRNGRetrieveResponse. It returns
     * null in the empty-and-batching case.
     */
    protected KMIPRNGRetrieveResponse createRNGRetrieveResponse(
            KMIPMessage response) throws KMIPProxyException,
            KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPRNGRetrieveResponse rngRetriveResp = null;
        try {
            rngRetriveResp = (KMIPRNGRetrieveResponse) Utilities
                    .getSingleBatchItemPayload(response,
                            37);
            return rngRetriveResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }

    /**
     * Uses code 33 and casts to KMIPSignResponse. Check failures are wrapped with the shared
     * message key KMIPProxy.43.
     */
    protected KMIPSignResponse createSignResponse(KMIPMessage response)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPSignResponse signResp = null;
        try {
            signResp = (KMIPSignResponse) Utilities.getSingleBatchItemPayload(
                    response, 33);
            return signResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }

    /**
     * Uses code 34 and casts to KMIPSignatureVerifyResponse. A payload of another class raises an
     * uncaught ClassCastException.
     */
    protected KMIPSignatureVerifyResponse createSignVerifyResponse(
            KMIPMessage response) throws KMIPProxyException,
            KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPSignatureVerifyResponse verifyResp = null;
        try {
            verifyResp = (KMIPSignatureVerifyResponse) Utilities
                    .getSingleBatchItemPayload(response,
                            34);
            return verifyResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }

    /**
     * Uses code 35 and casts to KMIPMACResponse. It returns null when responseEmptyAndBatching
     * holds.
     */
    protected KMIPMACResponse createMacResponse(KMIPMessage response)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPMACResponse macResp = null;
        try {
            macResp = (KMIPMACResponse) Utilities.getSingleBatchItemPayload(
                    response, 35);
            return macResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }

    /**
     * Uses code 36 and casts to KMIPMACVerifyResponse. A KMIPCheckException becomes
     * UNEXPECTED_RESPONSE and carries the raw reply.
     */
    protected KMIPMACVerifyResponse createMacVerifyResponse(KMIPMessage response)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPMACVerifyResponse macVerifyResp = null;
        try {
            macVerifyResp = (KMIPMACVerifyResponse) Utilities
                    .getSingleBatchItemPayload(response,
                            36);
            return macVerifyResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }

    /**
     * Uses code 39 and casts to KMIPv12HashResponse.
     */
    protected KMIPv12HashResponse createHashResponse(KMIPMessage response)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPv12HashResponse hashResp = null;
        try {
            hashResp = (KMIPv12HashResponse) Utilities
                    .getSingleBatchItemPayload(response,
                            39);
            return hashResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }

    /**
     * Mirrors encryptData: it builds the request with KMIPMessage.decrypt and unwraps the reply
     * through createDecryptionResponse.
     */
    public KMIPv12DecryptResponse decryptData(String uniqueIdentifier,
            CryptographicParametersv12 cParams, byte[] dataToBeEncrypted,
            byte[] ivCounterNonce) throws KMIPProxyException,
            KMIPPendingException {
        KMIPMessage req = null;
        try {
            req = KMIPMessage.decrypt(uniqueIdentifier, cParams,
                dataToBeEncrypted, ivCounterNonce);
        } catch (KMIPException e) {
            e.printStackTrace();
        }
        KMIPMessage res = process(req);
        return createDecryptionResponse(res);
    }

    /**
     * Uses code 32 and casts to KMIPv12DecryptResponse, in the same null and exception pattern as
     * the other helpers.
     */
    protected KMIPv12DecryptResponse createDecryptionResponse(KMIPMessage res)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(res)) {
            return null;
        }
        KMIPv12DecryptResponse cr = null;
        try {
            cr = (KMIPv12DecryptResponse) Utilities.getSingleBatchItemPayload(
                    res, 32);
            return cr;
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), res, e);
        }
    }

    /**
     * Sends dataBytes in a request built by KMIPMessage.rngSeed and unwraps the reply through
     * createRNGSeedResponse.
     */
    public KMIPRNGSeedResponse retrieveSeed(byte[] dataBytes)
            throws KMIPProxyException, KMIPPendingException {
        KMIPMessage request = null;
        try {
            request = KMIPMessage.rngSeed(dataBytes);
        } catch (KMIPException ex) {
            ex.printStackTrace();
        }
        KMIPMessage response = process(request);
        return createRNGSeedResponse(response);
    }

    /**
     * Private, unlike the other helpers, so subclasses cannot override it. It uses code 38 and
     * casts to KMIPRNGSeedResponse.
     */
    private KMIPRNGSeedResponse createRNGSeedResponse(KMIPMessage response)
            throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(response)) {
            return null;
        }
        KMIPRNGSeedResponse rngRetriveResp = null;
        try {
            rngRetriveResp = (KMIPRNGSeedResponse) Utilities
                    .getSingleBatchItemPayload(response,
                            38);
            return rngRetriveResp;
        } catch (KMIPCheckException ex) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE,
                    Messages.getString("KMIPProxy.43"), response, ex);
        }
    }
}
