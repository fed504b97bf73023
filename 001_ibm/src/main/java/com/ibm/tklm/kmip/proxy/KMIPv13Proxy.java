/*
 * Extends the 1.2 proxy for KMIP 1.3: it supplies 1.3 version defaults and adds a twelve-flag
 * query and a locate that takes an offset. Requests go through the inherited process. The query
 * reply is unwrapped by the inherited 1.2 queryResponse, and locate replies by locateResponseV13.
 * The implicit super() runs the KMIPv12Proxy constructor first, so configuration is applied twice,
 * and the parent's virtual setVersion call already runs the 1.3 override.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPv13Header;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13LocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13QueryRequest;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv13Proxy extends KMIPv12Proxy {
    
    private final static Logger logger = Logger.getLogger(KMIPv13Proxy.class.getName());
    /**
     * Version 1.3, stamped on query headers and assigned to the inherited version field.
     */
    protected final static KMIPProtocolVersion version13 = new KMIPProtocolVersion(1, 3);
    
    /**
     * Repeats the parent constructor's steps with 1.3 values. It runs after the parent's body, so
     * any key that body already put into the system properties is found present here and kept.
     */
    public KMIPv13Proxy() {
        try {
            KMIPConfig conf = KMIPConfig.getInstance();
            
            Properties props = null;
            try {
                props = System.getProperties();
            } catch (Exception x) {
                logger.error("Error reading system properties, ignoring", x);
                props = new Properties();
            }
            // Setting the v1.3 default parsing class if not defined yet
            if (!props.containsKey("KMIPPayloadParsingClass")) {
                props.put("KMIPPayloadParsingClass", "com.ibm.kmip.payloads.KMIPv13DefaultPayloadParser");
                
            }
            logger.debug(props.getProperty("KMIPVersionMajor"));
            props = this.setVersion(props);
            logger.debug(props.getProperty("KMIPVersionMajor"));
            conf.init(props);
        } catch (Exception e) {
            logger.error("Error configurating KMIP", e);
        }
        
        // the version of the protocol
        this.version = version13;
    }
    
    /**
     * Works like the parent's init, except that setVersion resolves to the 1.3 override. A null
     * argument becomes an empty set that ends with major 1 and minor 3.
     */
    @Override
    public void init(Properties props) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            KMIPException {
        KMIPConfig conf = KMIPConfig.getInstance();
        
        if (props == null) {
            props = new Properties();
        }
        props = this.setVersion(props);
        
        conf.init(props);
    }
    
    @Override
    protected Properties setVersion(Properties props) {
        if (props.containsKey("KMIPVersionMajor")) {
            String ver = props.getProperty("KMIPVersionMajor");
            logger.debug(MessageFormat.format("System properties defined KMIP Version Major to {0}", ver));
        } else {
            logger.debug(MessageFormat.format("KMIP Version Major not defined in system properties, setting it to {0}",
                    Integer.valueOf(1)));
            props.setProperty("KMIPVersionMajor", "1");
        }
        if (props.containsKey("KMIPVersionMinor")) {
            String ver = props.getProperty("KMIPVersionMinor");
            logger.debug(MessageFormat.format("System properties defined KMIP Version Minor to {0}", ver));
        } else {
            logger.debug(MessageFormat.format("KMIP Version Minor not defined in system properties, setting it to {0}",
                    Integer.valueOf(3)));
            props.setProperty("KMIPVersionMinor", "3");
        }
        
        return props;
    }
    
    /**
     * A static builder with five flags beyond the 1.2 query, and an overload of the inherited
     * seven-flag method, which stays callable. Here the header is stamped with version13
     * explicitly.
     */
    public static KMIPMessage createQueryMessage(boolean aQueryOperations, boolean aQueryObjects,
                                                 boolean aQueryServerInformation, boolean aQueryApplicationNamespaces,
                                                 boolean aExtensionList, boolean aExtensionMap,
                                                 boolean aAttestationType,
                                                 boolean aRngs, boolean aValidations, boolean aQueryProfiles,
                                                 boolean aCapabilities, boolean aClientRegistrationMethods)
            throws KMIPException {
        return (new KMIPMessage(
                KMIPHeader.createRequestHeader(version13),
                KMIPBatchItem.createBody(new KMIPv13QueryRequest(aQueryOperations, aQueryObjects,
                        aQueryServerInformation, aQueryApplicationNamespaces, aExtensionList, aExtensionMap, aAttestationType,
                        aRngs, aValidations, aQueryProfiles, aCapabilities, aClientRegistrationMethods))));
    }
    
    /**
     * Builds the same message as createQueryMessage inline, sends it, and unwraps it with the
     * inherited queryResponse. That method casts the payload to KMIPv12QueryResponse, which is
     * returned under the wider KMIPQueryResponse type. The result may be null.
     */
    public KMIPQueryResponse query(boolean aQueryOperations, boolean aQueryObjects, boolean aQueryServerInformation,
                                   boolean aQueryApplicationNamespaces,
                                   boolean aExtensionList, boolean aExtensionMap, boolean aAttestationType, boolean aRngs,
                                   boolean aValidations,
                                   boolean aQueryProfiles, boolean aCapabilities, boolean aClientRegistrationMethods)
            throws KMIPProxyException, KMIPPendingException, KMIPException {
        KMIPMessage req = new KMIPMessage(
                KMIPHeader.createRequestHeader(version13),
                KMIPBatchItem.createBody(new KMIPv13QueryRequest(aQueryOperations, aQueryObjects,
                        aQueryServerInformation, aQueryApplicationNamespaces, aExtensionList, aExtensionMap, aAttestationType,
                        aRngs, aValidations,
                        aQueryProfiles, aCapabilities, aClientRegistrationMethods)));
        KMIPMessage res = this.process(req);
        return this.queryResponse(res);
    }
    
    /**
     * Takes the attributes as varargs, so a call with none passes an empty array. It returns null
     * in the empty-and-batching case.
     */
    public KMIPv13LocateResponse locate(Integer maximumItems, Integer storageStatusMask,
                                      Integer objectGroupMember, Integer offset, KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException {
        KMIPMessage req = createLocateRequestMessage(maximumItems, storageStatusMask, objectGroupMember, offset, attributes);
        KMIPMessage res = this.process(req);
        return this.locateResponseV13(res);
    }
    
    /**
     * Looks up the payload with KMIP.OPERATION_LOCATE and casts it to KMIPv13LocateResponse. Check
     * failures become UNEXPECTED_RESPONSE with message key KMIPProxy.43, and the raw reply is
     * attached.
     */
    protected KMIPv13LocateResponse locateResponseV13(KMIPMessage res) throws KMIPProxyException, KMIPPendingException {
        if (this.responseEmptyAndBatching(res)) {
            return null;
        }
        KMIPv13LocateResponse resp = null;
        try {
            resp = (KMIPv13LocateResponse) Utilities.getSingleBatchItemPayload(res,
                    KMIP.OPERATION_LOCATE);
            return resp;
        } catch (KMIPCheckException e) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, Messages.getString("KMIPProxy.43"),
                    res, e);
        }
    }
    
    /**
     * The header comes from KMIPv13Header.createRequestHeader(), not from KMIPHeader with
     * version13 as in the query. The request constructor takes the attributes before the offset,
     * the reverse of this method's parameter order, so keep that mapping when editing.
     */
    public static KMIPMessage createLocateRequestMessage(Integer maximumItems, Integer storageStatusMask,
                                                         Integer objectGroupMember, Integer offset, KMIPAttribute[] attributes) {
        return (new KMIPMessage(KMIPv13Header.createRequestHeader(),
                KMIPBatchItem.createBody(new KMIPv13LocateRequest(maximumItems, storageStatusMask,
                        objectGroupMember, attributes, offset))));
    }
    
}
