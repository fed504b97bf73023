package com.ibm.tklm.kmip;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.payloads.KMIPActivateRequest;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPArchiveRequest;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCancelRequest;
import com.ibm.tklm.kmip.payloads.KMIPCertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPCheckRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPDecryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDestroyRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationRequest;
import com.ibm.tklm.kmip.payloads.KMIPLocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPMACRequest;
import com.ibm.tklm.kmip.payloads.KMIPMACVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPNotifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseRequest;
import com.ibm.tklm.kmip.payloads.KMIPPollRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPRNGRetrieveRequest;
import com.ibm.tklm.kmip.payloads.KMIPRNGSeedRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecoverRequest;
import com.ibm.tklm.kmip.payloads.KMIPRegisterRequest;
import com.ibm.tklm.kmip.payloads.KMIPRekeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRequestPayload;
import com.ibm.tklm.kmip.payloads.KMIPRevokeRequest;
import com.ibm.tklm.kmip.payloads.KMIPSignRequest;
import com.ibm.tklm.kmip.payloads.KMIPSignatureVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPValidateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12EncryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12HashRequest;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A KMIP message. This class is the root of the KMIP protocol request,
 * consisting of a KMIP header and a batch of commands.
 * <p>
 * Use the static methods to create KMIP messages of various types.
 * 
 */
public class KMIPMessage implements KMIPProtocolObject {

    // Get a logger for this class.
    private static Logger logger = Logger.getLogger(KMIPMessage.class.getName());

    /*
     * ************************************* Static data *************************************
     */

    // The default number of bytes in a randomly generated request batch item
    // identifier.
    private static final int DEFAULT_UNIQUE_ID_DEFAULT_LENGTH = 8;

    // The default value of the forgiving parse mode.
    private static final boolean DEFAULT_FORGIVING_PARSE = true;

    // The default value indicating if new members (attributes, extensions,
    // etc.) in objects should replace the existing ones.
    private static final boolean DEFAULT_OVERWRITE_OLD_VALUE = false;

    // The default value indicating if unknown objects are to be ignored in
    // parsing.
    private static final boolean DEFAULT_IGNORE_UNKNOWN_OBJECTS = true;
    
    // Protocol versions
    private static final KMIPProtocolVersion v10 = new KMIPProtocolVersion(1, 0);
    private static final KMIPProtocolVersion v11 = new KMIPProtocolVersion(1, 1);
    private static final KMIPProtocolVersion v12 = new KMIPProtocolVersion(1, 2);

    // Current settings, configurable through init()
    private static int uniqueIDLength = DEFAULT_UNIQUE_ID_DEFAULT_LENGTH;
    private static boolean forgivingParse = DEFAULT_FORGIVING_PARSE;
    private static boolean overwriteOldValue = DEFAULT_OVERWRITE_OLD_VALUE;
    private static boolean ignoreUnknownObjects = DEFAULT_IGNORE_UNKNOWN_OBJECTS;
    
    /*
     * *************************************
     * Instance data
     * *************************************
     */

    // A header for the message.
    protected KMIPHeader header;

    // The batch of individual commands.
    protected ArrayList<KMIPBatchItem> batchItems;

    /**
     * By default a null constructor. This is protected and only have access to it from within the library.
     * 
     */
    protected KMIPMessage() {

    }

    /**
     * A new and complete KMIP message from an exception and the original message. Used whenever an error response is
     * to be produced.
     * 
     * @param e
     *            The exception.
     * @param req
     *            The original request.
     * @throws KMIPException
     *             On error.
     */
    public KMIPMessage(Exception e, KMIPMessage req) throws KMIPException {
        // The response header is created first, so its default protocol version applies when
        // neither the exception nor the request supplies one.
        header = KMIPHeader.createResponseHeader();
        boolean protVersionSet = false;
        // This reason code is used for any exception that is not a KMIPException. A KMIPException
        // supplies its own reason and message instead.
        int reason = KMIP.REASON_INVALID_MESSAGE;
        String msg = e.getMessage();
        if (e instanceof KMIPException) {
            KMIPException ke = (KMIPException) e;
            reason = ke.getResultReason();
            msg = ke.getResultMessage();
            if (ke.getProtocolVersion() != null) {
                header.setProtocolVersion(ke.getProtocolVersion());
                protVersionSet = true;
            }
        }
        // Falls back to a fixed text when neither the exception nor the KMIPException result
        // message supplies one.
        if (msg == null)
            msg = Messages.getString("KMIPMessage.7");
        // The error item carries a null operation and a null unique message ID, since no request
        // item is consulted here.
        KMIPBatchItem errorBatchItem = new KMIPBatchItem(null, null, reason, msg);
        batchItems = new ArrayList<KMIPBatchItem>(1);
        batchItems.add(errorBatchItem);
        // A version from the request always wins, and it overrides one taken from the exception.
        if (req != null) {
            header.setProtocolVersion(req.getHeader().getProtocolVersion());
        } else {
            // No protocol version is known from the request or the exception.
            if (protVersionSet == false) {
                // Keep the major version and reset the minor version to 0.
                int majorVer = header.getProtocolVersion().getMajor();
                int minorVer = 0;
                logger.debug(MessageFormat.format(Messages.getString("KMIPMessage.22"), majorVer, minorVer));
                header.setProtocolVersion(majorVer, minorVer);
            }
        }

    }

    /**
     * Constructs a KMIP message from its two major constituents: the header and the batch items. The batch count of
     * the header is set from the number of batch items.
     * 
     * @param aHeader
     *            The header.
     * @param aPayload
     *            The batch items.
     */
    public KMIPMessage(KMIPHeader aHeader, ArrayList<KMIPBatchItem> aPayload) {
        this.header = aHeader;
        this.batchItems = aPayload;
        if (aPayload == null) {
            this.header.setBatchCount(0);
        } else {
            this.header.setBatchCount(aPayload.size());
        }
    }

    /**
     * Parses the KMIP specific options and sets them.
     * 
     * @param props
     *            The properties.
     */
    public static void init(Properties props) {
        logger.debug( Messages.getString("KMIPMessage.2"));
        String value = props.getProperty("KMIPMessageIDLength");
        if (value != null) {
            // A non-numeric value throws NumberFormatException and leaves the remaining options
            // unchanged, because they are set later in this method.
            uniqueIDLength = Integer.parseInt(value);
        }
        logger.debug(MessageFormat.format("Set Unique Batch Item ID length to: {0}", uniqueIDLength));

        value = props.getProperty("KMIPMessageForgivingParse");
        if (value != null) {
            // Boolean.parseBoolean treats any value other than "true", ignoring case, as false.
            forgivingParse = Boolean.parseBoolean(value);
        }
        logger.debug(MessageFormat.format("Setting forgiving parse to: {0}", forgivingParse));

        value = props.getProperty("KMIPMessageOverwriteOldValue");
        if (value != null) {
            overwriteOldValue = Boolean.parseBoolean(value);
        }
        logger.debug(MessageFormat.format("Setting Overwrite of old value to: {0}", overwriteOldValue));

        value = props.getProperty("KMIPMessageIgnoreUnknownObjects");
        if (value != null) {
            ignoreUnknownObjects = Boolean.parseBoolean(value);
        }
        logger.debug(MessageFormat.format("Setting ignore of unknown objects in parsing to: {0}", ignoreUnknownObjects));
    }

    /**
     * Check if the current parse mode is forgiving.
     * 
     * @return True if forgiven, false if not.
     */
    public static boolean isForgivingParse() {
        return forgivingParse;
    }

    /**
     * Check the value of overwriteOldValue.
     * 
     * @return True if old values should be overwritten with the new ones, false, if not.
     */
    public static boolean isOverwriteOldValue() {
        return overwriteOldValue;
    }

    /**
     * Check the value of the ignoreUnknownObjects option.
     * 
     * @return True if unknown objects should be ignored, False if not.
     */
    public static boolean isIgnoreUnknownObjects() {
        return ignoreUnknownObjects;
    }

    /**
     * A getter for the header.
     * 
     * @return The header.
     */
    public KMIPHeader getHeader() {
        return header;
    }

    /**
     * A getter for the batch items.
     * 
     * @return The batch items.
     */
    public ArrayList<KMIPBatchItem> getBatchItems() {
        return batchItems;
    }

    public KMIPDataStruct getKMIPStruct() throws KMIPException {
        if (header == null)
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
        ArrayList<KMIPDataTypeObject> dataTypeObjects = new ArrayList<KMIPDataTypeObject>();
        // The count stays -1 only when there are no batch items. In that case the header keeps
        // whatever batch count it already had.
        int count = -1;
        if (batchItems != null) {
            count = batchItems.size();
            // Rewrites the batch count from the real list size on every encoding, so items changed
            // after construction are still counted correctly.
            header.setBatchCount(count);
        }
        // The header must be the first child of the message structure, with the batch items
        // following in list order.
        dataTypeObjects.add(header.getKMIPDataTypeObject());
        if (batchItems != null) {
            for (int i = 0; i < count; i++) {
                dataTypeObjects.add(batchItems.get(i).getKMIPDataTypeObject());
            }
        }
        // Request Message (0x420078) or Response Message (0x42007B) tag
        int msgTag = 0;
        if (header.isRequest())
            msgTag = KMIP.TAG_REQUEST_MESSAGE;
        else
            msgTag = KMIP.TAG_RESPONSE_MESSAGE;
        return new KMIPDataStruct(msgTag, dataTypeObjects);
    }

    /**
     * Returns a tidy printout of the message.
     * 
     * @return The printout.
     */
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("KMIPMessage").append(": ");
            // Any failure in full encoding, including a missing header, falls through to the catch
            // block below so that toString never throws.
            KMIPDataStruct dataStruct = getKMIPStruct();
            if (dataStruct == null) {
                throw new Exception(Messages.getString("KMIPMessage.8"));
            }
            sb.append(Utilities.formatKMIPDataTypeObjectOutput(dataStruct, 0));
            return sb.toString();
        } catch (Exception e) {
            logger.error(Messages.getString("KMIPMessage.1") , e);
            StringBuilder sb = new StringBuilder();
            // isRequest() throws when the header is null, which is handled by the inner catch so
            // that the printout still continues.
            try {
                if (isRequest()) {
                    sb.append(Utilities.toStringKMIPDataTypeObjectFormat(KMIP.TAG_REQUEST_MESSAGE, KMIPDataTypeObject.TYPE_STRUCTURE));
                } else {
                    sb.append(Utilities.toStringKMIPDataTypeObjectFormat(KMIP.TAG_RESPONSE_MESSAGE, KMIPDataTypeObject.TYPE_STRUCTURE));
                }
            } catch (Exception x) {
                logger.error(Messages.getString("KMIPMessage.0") , x);
                sb.append(Messages.getString("KMIPMessage.9"));
            }
            // Prints each part separately at indent level 1, because the full structure could not
            // be built.
            if (header != null)
                sb.append(header.toString(1));
            else
                sb.append(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
            if (batchItems != null) {
                for (int i = 0; i < batchItems.size(); i++) {
                    sb.append(batchItems.get(i).toString(1));
                }
            }
            return sb.toString();
        }
    }

    public boolean isRequest() throws KMIPException {
        if (header == null)
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
        return header.isRequest();
    }

    /**
     * For internal use only. Generates a random byte array used as the unique message ID of a batch item, with the
     * configured length.
     * 
     * @return The byte array.
     */
    public static byte[] getRandomID() {
        return getRandomID(uniqueIDLength);
    }

    /**
     * For internal use only. Generates a random byte array used as the unique message ID of a batch item.
     * 
     * @param length
     *            The length of the unique ID in bytes.
     * 
     * @return The byte array.
     */
    public static byte[] getRandomID(int length) {
        // A length of 0 returns an empty array. A negative length makes the array allocation throw
        // NegativeArraySizeException.
        byte[] randomBytes = new byte[length];
        try {
            // Registers the FIPS provider on first use, when it is not yet installed.
            // Security.addProvider adds it at the end of the provider list.
            Provider fipsProvider = Security.getProvider("IBMJCEFIPS");
            if (fipsProvider == null) {
                Security.addProvider(new IBMJCEFIPS());
            }
            // Gets a new SecureRandom instance on every call. A missing algorithm or provider
            // becomes an unchecked RuntimeException, so callers are not forced to handle checked
            // exceptions.
            SecureRandom random = SecureRandom.getInstance("HASHDRBG", "IBMJCEFIPS");
            synchronized (random) {
                random.nextBytes(randomBytes);
            }
            return randomBytes;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(PkNLSConstants.INVALID_PROVIDER + e.getMessage());
        }

    }

    /**
     * Facory creator for a CREATE message.
     * 
     * @param objectType
     *            The object type to create.
     * @param templates
     *            The templates, can be null.
     * @param attributes
     *            The attributes, can be null.
     * @return The message.
     */
    public static KMIPMessage create(int objectType, Name[] templates, KMIPAttribute[] attributes) {
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPCreateRequest(objectType, templates, attributes)));
    }

    /**
     * Factory creator for a CREATE KEY PAIR message.
     * 
     * @param commonTemplates
     *            The common templates.
     * @param commonAttributes
     *            The common attributes.
     * @param privateTemplates
     *            The private templates.
     * @param privateAttributes
     *            The private attributes.
     * @param publicTemplates
     *            The public templates.
     * @param publicAttributes
     *            The public attributes.
     * @return The message.
     */
    public static KMIPMessage createKeyPair(Name[] commonTemplates, KMIPAttribute[] commonAttributes, Name[] privateTemplates, KMIPAttribute[] privateAttributes,
            Name[] publicTemplates, KMIPAttribute[] publicAttributes) {
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPCreateKeyPairRequest(commonTemplates, commonAttributes,
                privateTemplates, privateAttributes, publicTemplates, publicAttributes)));
    }

    /**
     * Factory creator for a REGISTER message.
     * 
     * @param objectType
     *            The object type.
     * @param templates
     *            The templates.
     * @param attributes
     *            The attributes.
     * @param cryptoObject
     *            The crypto object.
     * @return The message.
     */
    public static KMIPMessage registerCO(int objectType, Name[] templates, KMIPAttribute[] attributes, KMIPManagedObject cryptoObject) {
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPRegisterRequest(objectType, templates, attributes,
                cryptoObject)));
    }

    public static KMIPMessage locate(Integer maximumItems, Integer storageStatusMask, KMIPAttribute[] attributes) {
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPLocateRequest(maximumItems, storageStatusMask, attributes)));
    }

    /**
     * Creates a CHECK operation
     * 
     * @param uniqueID
     *            The UUIC.
     * @param currentCount
     *            The current count.
     * @param usageMask
     *            The usage mask.
     * @param leaseTime
     *            The lease time.
     * @return The check message to send.
     */
    public static KMIPMessage check(String uniqueID, Long currentCount, Integer usageMask, Integer leaseTime) {

        // A null unique identifier is only logged and the request is still built, which leaves the
        // field empty in the request.
        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPCheckRequest(uniqueID, currentCount, usageMask, leaseTime)));
    }

    /**
     * Create a GET operation
     * 
     * @param uniqueIdentifier
     *            The UUID
     * @param keyFormatType
     *            The key format type.
     * @param keyCompressionType
     *            The key compression type.
     * @param wrappingMethod
     *            Wrapping method.
     * @param encryptionKeyUniqueIdentifier
     *            Encryption key ID.
     * @param encryptionKeyCryptoParams
     *            Encryption key cryptographic parameters.
     * @param macSignKeyUniqueIdentifier
     *            MAC key ID.
     * @param macSignKeyCryptoParams
     *            MAC key cryptographic parameters.
     * @param attributeNames
     *            Attribute names.
     * @return The KMIP message.
     */
    public static KMIPMessage get(String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType, Integer wrappingMethod,
            String encryptionKeyUniqueIdentifier, CryptographicParameters encryptionKeyCryptoParams, String macSignKeyUniqueIdentifier,
            CryptographicParameters macSignKeyCryptoParams, String... attributeNames) {

        if (uniqueIdentifier == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        KMIPKeyWrappingSpecification keyWrappingSpecification = null;
        if (wrappingMethod != null)
            keyWrappingSpecification = new KMIPKeyWrappingSpecification(wrappingMethod, encryptionKeyUniqueIdentifier, encryptionKeyCryptoParams,
                    macSignKeyUniqueIdentifier, macSignKeyCryptoParams, attributeNames);

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPGetRequest(uniqueIdentifier, keyFormatType, keyCompressionType,
                keyWrappingSpecification)));
    }

    /**
     * Create a GET operation
     * 
     * @param protocolVersion
     *            The protocol version, 1.0 if null.
     * @param uniqueIdentifier
     *            The UUID
     * @param keyFormatType
     *            The key format type.
     * @param keyCompressionType
     *            The key compression type.
     * @param wrappingMethod
     *            Wrapping method.
     * @param encryptionKeyUniqueIdentifier
     *            Encryption key ID.
     * @param encryptionKeyCryptoParams
     *            Encryption key cryptographic parameters.
     * @param macSignKeyUniqueIdentifier
     *            MAC key ID.
     * @param macSignKeyCryptoParams
     *            MAC key cryptographic parameters.
     * @param encodingOption
     *            Encoding option.
     * @param attributeNames
     *            Attribute names.
     * @return The KMIP message.
     */
    public static KMIPMessage get(KMIPProtocolVersion protocolVersion, String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType,
    		Integer wrappingMethod, String encryptionKeyUniqueIdentifier, CryptographicParameters encryptionKeyCryptoParams, String macSignKeyUniqueIdentifier,
            CryptographicParameters macSignKeyCryptoParams, Integer encodingOption, String... attributeNames) throws KMIPException {
    	// A null version falls back to 1.0, which also selects the 1.0 wrapping specification
    	// below.
    	if (protocolVersion == null)
    		protocolVersion = v10;
    	
        if (uniqueIdentifier == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        KMIPKeyWrappingSpecification keyWrappingSpecification = null;
        if (wrappingMethod != null) {
        	// Any version above 1.0 uses the 1.1 wrapping specification, which can carry the
        	// encoding option. For 1.0 the encoding option is dropped.
        	if(protocolVersion.compareTo(v10) > 0)	
            keyWrappingSpecification = new KMIPv11KeyWrappingSpecification(wrappingMethod, encryptionKeyUniqueIdentifier, encryptionKeyCryptoParams,
                    macSignKeyUniqueIdentifier, macSignKeyCryptoParams, encodingOption, attributeNames);
        	else
        		keyWrappingSpecification = new KMIPKeyWrappingSpecification(wrappingMethod, encryptionKeyUniqueIdentifier, encryptionKeyCryptoParams,
                                macSignKeyUniqueIdentifier, macSignKeyCryptoParams, attributeNames);
    	}

        // The header carries the chosen version. The other get() overload always uses the default
        // request header version.
        return new KMIPMessage(KMIPHeader.createRequestHeader(protocolVersion), KMIPBatchItem.createBody(new KMIPGetRequest(uniqueIdentifier, keyFormatType, keyCompressionType,
                keyWrappingSpecification)));
    }
    
    /**
     * Create a VALIDATE operation
     * 
     * @param certificates Certificates to validate
     * @param uniqueIDs UUIDs of the certs to validate
     * @param validityDate Date at which to validate
     * @return The message.
     */
    public static KMIPMessage validate(X509Certificate[] certificates, String[] uniqueIDs, Date validityDate) {
    	// Throws only when both certificates and IDs are missing or empty; either one on its own
    	// is enough.
    	if ((certificates == null || certificates.length == 0) && (uniqueIDs == null || uniqueIDs.length == 0)) {
    		throw new IllegalArgumentException(Messages.getString("KMIPMessage.10"));
    	}
    	
    	return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPValidateRequest(certificates, uniqueIDs, validityDate)));
    }

    /**
     * Creates a GET ATTRIBUTES operation.
     * 
     * @param uniqueID
     *            The UUID.
     * @param attributeNames
     *            The attribute names.
     * @return The messages.
     */
    public static KMIPMessage getAttributes(String uniqueID, String... attributeNames) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPGetAttributesRequest(uniqueID, attributeNames)));
    }

    /**
     * Creates a GET ATTRIBUTES LIST operation.
     * 
     * @param uniqueID
     *            The UUID
     * @return The message
     */
    public static KMIPMessage getAttributesList(String uniqueID) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPGetAttributeListRequest(uniqueID)));
    }

    /**
     * Creates a MODIFY ATTRIBUTE operation.
     * 
     * @param uniqueID
     *            The UUID.
     * @param attributeName
     *            The attribute name.
     * @param attributeIndex
     *            The attribute index.
     * @param attributeValue
     *            The attribute value.
     * @return The message.
     */
    public static KMIPMessage modifyAttribute(String uniqueID, String attributeName, Integer attributeIndex, KMIPAttributeValue attributeValue) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        if (attributeName == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
        if (attributeValue == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE"));

        // A KMIPException from building the attribute is rethrown unchecked, so that this factory
        // keeps a signature with no checked exceptions.
        try {
            return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPModifyAttributeRequest(uniqueID, new KMIPAttribute(attributeName,
                    attributeIndex, attributeValue))));
        } catch (KMIPException e) {
            throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPMessage.21"), e.getMessage()), e);
        }
    }

    /**
     * Creates an ADD ATTRIBUTE operation.
     * 
     * @param uniqueID
     *            The UUID.
     * @param attributeName
     *            The attribute name.
     * @param attributeValue
     *            The attribute value.
     * @return The message.
     */
    public static KMIPMessage addAttribute(String uniqueID, String attributeName, KMIPAttributeValue attributeValue) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        if (attributeName == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
        if (attributeValue == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE"));

        try {
            return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPAddAttributeRequest(uniqueID, new KMIPAttribute(attributeName,
                    null, attributeValue))));
        } catch (KMIPException e) {
            throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPMessage.20"), e.getMessage()), e);
        }
    }

    /**
     * Creates a DELETE ATTRIBUTE operation
     * 
     * @param uniqueID
     *            The UUID.
     * @param attributeName
     *            The attribute name.
     * @param attributeIndex
     *            The attribute index.
     * @return The message.
     */
    public static KMIPMessage deleteAttribute(String uniqueID, String attributeName, Integer attributeIndex) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        if (attributeName == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPDeleteAttributeRequest(uniqueID, attributeName, attributeIndex)));
    }

    /**
     * Creates an ACTIVATE operation.
     * 
     * @param uniqueID
     *            The UUID.
     * @return The message.
     */
    public static KMIPMessage activate(String uniqueID) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPActivateRequest(uniqueID)));
    }

    /**
     * Creates a REVOKE operation
     * 
     * @param uniqueID
     *            The UUID
     * @param reason
     *            The reason.
     * @param message
     *            The message.
     * @param compromiseOccurenceTime
     *            The compromise time.
     * @return The message
     */
    public static KMIPMessage revoke(String uniqueID, int reason, String message, Date compromiseOccurenceTime) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPRevokeRequest(uniqueID, reason, message,
                compromiseOccurenceTime)));
    }

    /**
     * Creates a REVOKE operation
     * 
     * @param uniqueID
     *            The UUID
     * @param reason
     *            The reason.
     * @param message
     *            The message.
     * @param compromiseOccurenceTime
     *            The compromise time.
     * @return The message
     */
    public static KMIPMessage revoke(String uniqueID, int reason, String message, Long compromiseOccurenceTime) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPRevokeRequest(uniqueID, reason, message,
                compromiseOccurenceTime)));
    }

    /**
     * Create a DESTROY operation
     * 
     * @param uniqueID
     *            The UUID
     * @return The message
     */
    public static KMIPMessage delete(String uniqueID) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPDestroyRequest(uniqueID)));
    }

    /**
     * Creates an ARCHIVE operation
     * 
     * @param uniqueID
     *            The UUID
     * @return The message
     */
    public static KMIPMessage archive(String uniqueID) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPArchiveRequest(uniqueID)));
    }

    /**
     * Creates a RECOVER operation.
     * 
     * @param uniqueIdentifier
     *            The UUID
     * @return The message
     */
    public static KMIPMessage recover(String uniqueIdentifier) {

        if (uniqueIdentifier == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        KMIPMessage req = new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPRecoverRequest(uniqueIdentifier)));
        // RECOVER requests are always built with the asynchronous indicator set in the header.
        req.setAsynchronous(true);
        return req;
    }

    /**
     * Creates a CERTIFY operation
     * 
     * @param uniqueID
     *            The UUID
     * @param certificateRequestType
     *            The certificate request type.
     * @param certificateRequest
     *            The certificate request data.
     * @param templates
     *            The templates.
     * @param attributes
     *            The attributes.
     * @return The message.
     */
    public static KMIPMessage certify(String uniqueID, int certificateRequestType, byte[] certificateRequest, Name[] templates, KMIPAttribute[] attributes) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        if (certificateRequest == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPCertifyRequest(uniqueID, certificateRequestType,
                certificateRequest, templates, attributes)));
    }

    /**
     * Create a RECERTIFY operation
     * 
     * @param uniqueID
     *            The UUID
     * @param certificateRequestType
     *            The certificate request type.
     * @param certificateRequest
     *            The certificate request data.
     * @param offset
     *            The offset.
     * @param templates
     *            The templates
     * @param attributes
     *            The attributes.
     * @return The message.
     */
    public static KMIPMessage reCertify(String uniqueID, int certificateRequestType, byte[] certificateRequest, Integer offset, Name[] templates,
            KMIPAttribute[] attributes) {

        if (uniqueID == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPRecertifyRequest(uniqueID, certificateRequestType,
                certificateRequest, offset, templates, attributes)));
    }

    /**
     * Creates a REKEY operation
     * 
     * @param uniqueIdentifier
     *            The UUID
     * @param offset
     *            The offset
     * @param templates
     *            The templates
     * @param attributes
     *            The attributes.
     * @return the message to send to the server
     */
    public static KMIPMessage rekey(String uniqueIdentifier, Integer offset, Name[] templates, KMIPAttribute[] attributes) {

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPRekeyRequest(uniqueIdentifier, offset, templates, attributes)));
    }

    /**
     * Creates a DERIVE_KEY operation
     * 
     * @param objectType
     *            The object type.
     * @param derivationMethod
     *            The derivation method
     * @param derivationParameters
     *            The derivation parameters.
     * @param templateNames
     *            The template names
     * @param attributes
     *            The attributes
     * @param uniqueIdentifiers
     *            The UUID
     * 
     * @return the message to send to the server
     */
    public static KMIPMessage deriveKey(int objectType, int derivationMethod, KMIPDerivationParameters derivationParameters, Name[] templateNames,
            KMIPAttribute[] attributes, String... uniqueIdentifiers) {

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPDeriveKeyRequest(objectType, derivationMethod,
                derivationParameters, templateNames, attributes, uniqueIdentifiers)));
    }

    /**
     * Creates an OBTAIN LEASE operation
     * 
     * @param uniqueIdentifier
     *            The unique UUID
     * @return The message to send to the server
     */
    public static KMIPMessage obtainLease(String uniqueIdentifier) {

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPObtainLeaseRequest(uniqueIdentifier)));
    }

    /**
     * Creates a GET USAGE ALLOCATION operation
     * 
     * @param uniqueIdentifier
     *            The unique UUID
     * @param currentCount
     *            The current count.
     * @return The message to send to the server
     */
    public static KMIPMessage getUsageAllocation(String uniqueIdentifier, Long currentCount) {

        if (uniqueIdentifier == null)
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPGetUsageAllocationRequest(uniqueIdentifier, currentCount)));
    }

    /**
     * Creates a QUERY operation with all the parameters.
     * 
     * @return The message to send to the server.
     */
    public static KMIPMessage queryCapabilities() {

        return queryCapabilities(true, true, true, true);
    }

    /**
     * Creates a QUERY operation
     * 
     * @param operations
     *            If the 'operations' option is wanted.
     * @param objects
     *            If 'object type' is wanted.
     * @param serverInformation
     *            If 'server information' is wanted.
     * @param applicationNamespaces
     *            If 'application namespace' is wanted.
     * @return The message to send to the server.
     */
    public static KMIPMessage queryCapabilities(boolean operations, boolean objects, boolean serverInformation, boolean applicationNamespaces) {

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem
                .createBody(new KMIPQueryRequest(operations, objects, serverInformation, applicationNamespaces)));
    }

    /**
     * Creates a CANCEL REQUEST operation
     * 
     * @param asynchCorrValue
     *            The value.
     * @return The message to send to the server.
     */
    public static KMIPMessage cancelRequest(byte[] asynchCorrValue) {

        if (asynchCorrValue == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPCancelRequest(asynchCorrValue)));
    }

    /**
     * Creates a NOTIFY operation
     * 
     * @param uniqueIdentifier
     *            The unique UUID
     * @param attributes
     *            The attributes.
     * @return The message to send to the server
     */
    public static KMIPMessage notify(String uniqueIdentifier, KMIPAttribute... attributes) {

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPNotifyRequest(uniqueIdentifier, attributes)));
    }

    /**
     * Creates a PUT operation
     * 
     * @param uniqueIdentifier
     *            The unique UUID
     * @param putFunction
     *            The put function
     * @param replacedUniqueIdentifier
     *            The replaced UUID.
     * @param co
     *            The crypto object.
     * @param attributes
     *            The attributes
     * @return The message to send to the server.
     */

    public static KMIPMessage put(String uniqueIdentifier, int putFunction, String replacedUniqueIdentifier, KMIPManagedObject co, KMIPAttribute... attributes) {

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPPutRequest(uniqueIdentifier, putFunction, replacedUniqueIdentifier,
                co, attributes)));
    }

    /**
     * Creates a DECRYPT operation
     * 
     * @param uniqueIdentifier
     *            The unique UUID
     * @param cParams
     *            The parameters
     * @param dataToBeDecrypted
     *            The data
     * @param ivCounterNonce
     *            The iv
     * @return The message to send to the server.
     * @throws KMIPException
     *             On error.
     */

    public static KMIPMessage decrypt(String uniqueIdentifier, CryptographicParameters cParams, byte[] dataToBeDecrypted, byte[] ivCounterNonce) throws KMIPException {

        // Cryptographic operations from here on always use a version 1.2 header, which is why
        // these factories declare KMIPException.
        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPDecryptRequest(uniqueIdentifier, cParams, dataToBeDecrypted, ivCounterNonce)));
    }

    /**
     * Creates an ENCRYPT operation
     * 
     * @param uniqueIdentifier
     *            The unique UUID
     * @param cParams
     *            the crypto parameters
     * @param dataToBeEncrypted
     *            The data.
     * @param ivCounterNonce
     *            The iv
     * @return The messaget to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage encrypt(String uniqueIdentifier, CryptographicParametersv12 cParams, byte[] dataToBeEncrypted, byte[] ivCounterNonce) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPv12EncryptRequest(uniqueIdentifier, cParams, dataToBeEncrypted, ivCounterNonce)));
    }

    /**
     * Create an RNG RETIEVE operation
     * 
     * @param length
     *            The length of the RNG in bytes.
     * @return The message to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage rngRetrieve(int length) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPRNGRetrieveRequest(length)));
    }

    /**
     * Creates an RNG SEED operation
     * 
     * @param data
     *            The seed
     * @return The message to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage rngSeed(byte[] data) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPRNGSeedRequest(data)));
    }

    /**
     * Creates a SIGN operation
     * 
     * @param uuidPrivKey
     *            The UUID
     * @param cParams
     *            The crypto parametes
     * @param dataToBeSigned
     *            The data
     * @return The mesage to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage sign(String uuidPrivKey, CryptographicParametersv12 cParams, byte[] dataToBeSigned) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPSignRequest(uuidPrivKey, cParams, dataToBeSigned)));
    }

    /**
     * Creates a VERIFY operation
     * 
     * @param uuidPubKey
     *            The UUID
     * @param cParams
     *            The crypto parameters.
     * @param data
     *            The data
     * @param signature
     *            The signature.
     * @return The message to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage verify(String uuidPubKey, CryptographicParametersv12 cParams, byte[] data, byte[] signature) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPSignatureVerifyRequest(uuidPubKey, cParams, data, signature)));
    }

    /**
     * Creates a MAC GENERATE operation
     * 
     * @param uuidKey
     *            The UUID
     * @param cParams
     *            the crypto parameters.
     * @param dataToBeMaced
     *            The data
     * @return The message to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage generateMAC(String uuidKey, CryptographicParametersv12 cParams, byte[] dataToBeMaced) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPMACRequest(uuidKey, cParams, dataToBeMaced)));
    }

    /**
     * Creates a MAC VERIFY operation
     * 
     * @param uuidKey
     *            The UUID
     * @param cParams
     *            The crypto parameters
     * @param data
     *            The data
     * @param macData
     *            The MAC data encountered
     * @return The messge to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage verifyMAC(String uuidKey, CryptographicParametersv12 cParams, byte[] data, byte[] macData) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPMACVerifyRequest(uuidKey, cParams, data, macData)));
    }

    /**
     * Creates a HASH operation
     * 
     * @param cParams
     *            the crypto parameters
     * @param data
     *            The data.
     * @return The message to send to the server.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage hash(CryptographicParametersv12 cParams, byte[] data) throws KMIPException {

        return new KMIPMessage(KMIPHeader.createRequestHeader(v12), KMIPBatchItem.createBody(new KMIPv12HashRequest(cParams, data)));
    }

    /**
     * Creates a POLL operation
     * 
     * @param asynchCorrValue
     *            The correlation value.
     * @return The message to send to the server.
     */
    public static KMIPMessage poll(byte[] asynchCorrValue) {

        if (asynchCorrValue == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));

        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(new KMIPPollRequest(asynchCorrValue)));
    }

    /**
     * Creates an error response message for a batch item of the given message.
     * 
     * @param in
     *            The message with the batch item to which this error. is targeted.
     * @param reason
     *            The reason code.
     * @param message
     *            The explanation.
     * @return The error response message.
     */
    public static KMIPMessage errorResponse(KMIPMessage in, int reason, String message) {
        // Builds the header from the incoming message before the null check further down, so a
        // null message fails here; the null guard only protects the batch item lookup.
        KMIPMessage msg = new KMIPMessage();
        msg.header = KMIPHeader.createResponseHeader(in.getHeader());
        // The header is forced to response mode here even though it was built from a response
        // factory.
        msg.header.setIsRequest(false);
        Integer origOperation = null;
        byte[] uniqueMessageID = null;
        // Only the first batch item supplies the operation and unique message ID. An empty or
        // missing batch yields an error item with both left null.
        if (in != null && in.batchItems != null && in.batchItems.size() > 0) {
            KMIPBatchItem inItem = in.batchItems.get(0);
            if (inItem != null) {
                origOperation = inItem.getOperation();
                uniqueMessageID = inItem.getUniqueMessageID();
            }
        }
        // The returned message always holds exactly one batch item. Its batch count is not set
        // here and is filled in later when getKMIPStruct() runs.
        KMIPBatchItem errorBatchItem = new KMIPBatchItem(origOperation, uniqueMessageID, reason, message);
        msg.batchItems = new ArrayList<KMIPBatchItem>(1);
        msg.batchItems.add(errorBatchItem);
        return msg;
    }

    /**
     * Sets the asynchronous indicator in the header. This applies to the overall message and not to individual
     * batch items.
     * 
     * @param asynchronousIndicator
     *            The indicator.
     */
    public void setAsynchronous(Boolean asynchronousIndicator) {
        // Throws NullPointerException when the message has no header, as the other header setters
        // below also do.
        header.setAsynchronousIndicator(asynchronousIndicator);
    }

    /**
     * Sets the authentication credential in the header.
     * 
     * @param credential
     *            The credential.
     */
    public void setAuthenticationCredential(KMIPCredential credential) {
        header.setAuthenticationCredential(credential);
    }

    /**
     * Getter for the authentication credential of the header.
     * 
     * @return The credential.
     */
    public KMIPCredential getAuthenticationCredential() {
        return header.getAuthenticationCredential();
    }

    /**
     * Adds a vendor extension to all batch items.
     * 
     * @param ext
     *            The extension, cannot be null.
     */
    public void addMessageExtension(KMIPMessageExtension ext) {
        // Throws on an empty batch instead of silently doing nothing.
        if (batchItems == null || batchItems.size() == 0)
            throw new IllegalArgumentException(KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_BATCH_ITEM"));
        for (int i = 0; i < batchItems.size(); i++) {
            batchItems.get(i).addMessageExtension(ext);
        }
    }

    /**
     * Adds a message extension to the specified batch items by index. If no indices are given, the extension is
     * added to all batch items.
     * 
     * @param ext
     *            The extension.
     * @param index
     *            The indices.
     */
    public void addMessageExtension(KMIPMessageExtension ext, int... index) {
        // With no indices, this behaves like the single-argument form, including its error on an
        // empty batch.
        if (index == null || index.length == 0) {
            addMessageExtension(ext);
        } else {
            if (batchItems == null || batchItems.size() == 0)
                throw new IllegalArgumentException(KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_BATCH_ITEM"));
            for (int i = 0; i < index.length; i++) {
                // Each index must lie within the batch. An index out of range throws
                // IndexOutOfBoundsException after the earlier indices have already received the
                // extension, and a repeated index adds the extension again.
                batchItems.get(index[i]).addMessageExtension(ext);
            }
        }
    }

    /**
     * Sets the batch error continuation option in the header.
     * 
     * @param opt
     *            The error continuation option.
     */
    public void setBatchErrorContinuationOption(int opt) {
        header.setBatchErrorContinuationOption(opt);
    }

    /**
     * Sets the batch order option in the header.
     * 
     * @param orderOption
     *            The order option.
     */
    public void setBatchOrderOption(boolean orderOption) {
        header.setBatchOrderOption(orderOption);
    }

    /**
     * Sets multiple commands in a KMIP batch. The order will be the same as in the payloads.
     * 
     * @param payloads
     *            The payloads
     * @return The message.
     */
    public static KMIPMessage batchCommands(KMIPRequestPayload... payloads) {
        // Only a null array is rejected. An empty varargs call still builds a message, using
        // whatever createBody returns.
        if (payloads == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REQUEST_PAYLOAD"));
        return new KMIPMessage(KMIPHeader.createRequestHeader(), KMIPBatchItem.createBody(payloads));
    }

    /**
     * Sets multiple commands in a KMIP batch. The order will be the same as in the payloads.
     * 
     * @param version
     *            The protocol version.
     * @param payloads
     *            The payloads
     * @return The message.
     * @throws KMIPException
     *             On error.
     */
    public static KMIPMessage batchCommands(KMIPProtocolVersion version, KMIPRequestPayload... payloads) throws KMIPException {
        if (payloads == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REQUEST_PAYLOAD"));
        return new KMIPMessage(KMIPHeader.createRequestHeader(version), KMIPBatchItem.createBody(payloads));
    }

    /**
     * Creates an empty message, with a request header, to be filled with new calls iteratively.
     * 
     * @return The empty message.
     */
    public static KMIPMessage emptyRequestMessage() {
        KMIPMessage msg = new KMIPMessage();
        msg.header = KMIPHeader.createRequestHeader();
        // Batch order is switched on so that requests added one at a time keep their order.
        msg.header.setBatchOrderOption(true);
        return msg;
    }

    /**
     * Adds a request from another single call message. If the message is null or it is not a request message or it
     * does not have exactly one call, then this will throw an exception.
     * 
     * @param msg
     *            The message from which the request is extracted, it cannot be null.
     * @return The assigned unique message ID.
     */
    public byte[] addRequest(KMIPMessage msg) {
        if (msg == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REQUEST_MESSAGE"));
        try {
            // A message with no header fails in isRequest(), and that KMIPException is rewrapped
            // as IllegalArgumentException.
            if (msg.isRequest() == false)
                throw new IllegalArgumentException(Messages.getString("KMIPMessage.11"));
        } catch (KMIPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Only a message with exactly one batch item is accepted. That item object itself is moved
        // into this message and is not copied.
        if (msg.batchItems == null || msg.batchItems.size() != 1)
            throw new IllegalArgumentException(Messages.getString("KMIPMessage.12"));
        return addRequest(msg.batchItems.get(0));
    }

    /**
     * Adds a single request with parameters to the current KMIP request. If the unique ID given is null, a new unique
     * one will be generated for the request batch item by the method.
     * 
     * @param payload
     *            The actual request or the payload.
     * @param msgID
     *            The unique message ID, or null to generate one.
     * @param asynchCorrelationValue
     *            The correlation value for the asynchronous call.
     * @return The assigned unique message ID.
     */
    public byte[] addRequest(KMIPRequestPayload payload, byte[] msgID, byte[] asynchCorrelationValue) {
        if (payload == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REQUEST_PAYLOAD"));
        // The ID is generated here before the batch item is built, so the item is never created
        // without one.
        if (msgID == null)
            msgID = getRandomID();
        KMIPBatchItem bi = null;
        try {
            bi = new KMIPBatchItem(payload, msgID, asynchCorrelationValue);
        } catch (KMIPException e) {
            throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPMessage.19"), e.getMessage()), e);
        }
        return addRequest(bi);
    }

    /**
     * Adds a single call to the current KMIP request. A unique batch item ID will be created for the request batch item
     * if one is not set. If the batch item to add is null or this message is not a request, then this will throw an
     * exception.
     * 
     * @param batchItem
     *            The batch item to be added.
     * @return The assigned unique message ID.
     */
    public byte[] addRequest(KMIPBatchItem batchItem) {
        if (batchItem == null)
            throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM"));
        try {
            if (isRequest() == false)
                throw new IllegalArgumentException(Messages.getString("KMIPMessage.13"));
        } catch (KMIPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // An ID supplied by the caller is kept as given. A random one of the configured length is
        // generated only when none is set.
        byte[] msgID = batchItem.getUniqueMessageID();
        if (msgID == null) {
            msgID = getRandomID();
            batchItem.setUniqueMessageID(msgID);
        }
        // A message made by emptyRequestMessage() has no list yet, so the first added item creates
        // it.
        if (batchItems == null) {
            batchItems = new ArrayList<KMIPBatchItem>();
        } else if (!batchItems.isEmpty()) {
            // The first batch item needs an ID once the batch holds several items.
            KMIPBatchItem origBatchItem = batchItems.get(0);
            byte[] origMsgID = origBatchItem.getUniqueMessageID();
            if (origMsgID == null)
                origBatchItem.setUniqueMessageID(getRandomID());
        }
        batchItems.add(batchItem);
        // Keeps the header batch count equal to the list size after every addition.
        header.setBatchCount(batchItems.size());
        return msgID;
    }

    /*
     * ************************************* Interface methods *************************************
     */

    public void checkInput() throws IllegalArgumentException {
        try {
            checkParsed();
        } catch (KMIPException e) {
            // Converts the checked error into an unchecked one. The original exception is not
            // attached as the cause.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void checkParsed() throws KMIPException {
        // Throws NullPointerException when there is no header. A null batch list is accepted.
        header.checkParsed();
        if (batchItems != null) {
            for (int i = 0; i < batchItems.size(); i++) {
                batchItems.get(i).checkParsed();
            }
        }
    }

    public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
        // Configuration object to be used for handling of unrecognized information
        KMIPConfig config = KMIPConfig.getInstance();
        // What happens to unknown fields, ignoring or rejecting them, is decided by the shared
        // configuration object.
        config.ignoreUnknownFields(context, unknown, object);
    }


}
