/*
 * Sends KMIP 1.1 operations to a remote server and decodes the replies. Static builders wrap a
 * version-specific request payload in a KMIPMessage with a fresh request header; instance methods
 * pass that message to the inherited process call, then hand the reply to a matching decoder. The
 * three decoders defined here first return null when responseEmptyAndBatching reports true.
 * Otherwise they extract the single batch-item payload for the expected operation and turn check
 * failures into KMIPProxyException carrying the response. Configuration goes to the KMIPConfig
 * instance from getInstance, fed by both the constructor and init after setVersion fills in any
 * missing version keys.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11AddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11CertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class delegates KMIP requests to a remote server as defined in KMIP Version 1.1.
 * This class provides structured input and output to perform KMIP operations as defined in the KMIP specification.
 * Clients of this class can configure it with properties.
 * 
 */
public class KMIPv11Proxy extends KMIPProxy {

	/**
	 * Shared by all instances and by the static builders, which log null unique identifiers
	 * through it.
	 */
	private static final Logger logger = Logger.getLogger(KMIPv11Proxy.class.getName());

	/**
	 * Protocol version 1.1, assigned to the inherited version field at the end of the constructor.
	 */
	protected static final KMIPProtocolVersion version11 = new KMIPProtocolVersion(1,1);


	/**
	 * Configures from the JVM's system properties. System.getProperties returns the live set, so
	 * the parser-class and version defaults added here become visible JVM-wide. Any failure, from
	 * reading properties through conf.init, is only logged, and version is still set to 1.1
	 * afterwards.
	 */
	public KMIPv11Proxy() {
		super();

		try {
			KMIPConfig conf = KMIPConfig.getInstance();
			Properties props = null;

			try {
				props = System.getProperties();
			} catch (Exception x) {
				logger.error("Error reading system properties, ignoring", x);
				// Falls back to an empty set so the defaults below are still applied and init
				// still runs.
				props = new Properties();
			}
			
			//Default KMIP version 2 default message parser
			if ( !props.containsKey("KMIPPayloadParsingClass") ) {
	        	// Added only when absent, so a parser class already set as a system property is
	        	// kept.
	        	props.put("KMIPPayloadParsingClass", "com.ibm.kmip.payloads.KMIPv2DefaultPayloadParser");
			}
			
			// Logs the major version as found; this is null when unset, and the matching line
			// after setVersion then shows the default.
			logger.debug(props.getProperty("KMIPVersionMajor"));
			
			
			//check that the Version number is present in system propeties
			props = setVersion(props);
	        
			logger.debug(props.getProperty("KMIPVersionMajor"));

	        // The constructor has already caught any exception from here, so a failed init leaves
	        // the proxy constructed anyway.
	        conf.init(props);

		} catch (Exception e) {
			logger.error("Error configurating KMIP", e);
		}

		// Set default KMIP Version to 1.1
		version = version11;
	}

	/**
	 * Unlike the constructor, exceptions from conf.init reach the caller. A null props becomes an
	 * empty set, which setVersion fills with major and minor both "1". A non-null props is
	 * modified in place.
	 */
	@Override
	public void init(Properties props) throws ClassNotFoundException, IllegalAccessException, InstantiationException, KMIPException {

		KMIPConfig conf = KMIPConfig.getInstance();

		if (props == null)
		{
			props = new Properties();
		}
		
		props = setVersion(props);

        conf.init(props);
	}
	
    /**
     * Keeps any existing value and defaults each missing key to "1", returning the same object it
     * received. Example: props holding only KMIPVersionMajor=2 comes back with major "2" and minor
     * "1".
     */
    protected Properties setVersion(Properties props) {
    	//check that the version number is present in system properties
		if ( props.containsKey("KMIPVersionMajor") ) {
            String ver = props.getProperty("KMIPVersionMajor"); 
            logger.debug(MessageFormat.format("System properties defined KMIP Version Major to {0}", ver));
		} else {
            logger.debug(MessageFormat.format("KMIP Version Major not defined in system properties, setting it to {0}", 1));
            props.setProperty("KMIPVersionMajor", "1");
		}
		
		if ( props.containsKey("KMIPVersionMinor") ) {
            String ver = props.getProperty("KMIPVersionMinor"); 
            logger.debug(MessageFormat.format("System properties defined KMIP Version Minor to {0}", ver));
		} else {
            logger.debug(MessageFormat.format("KMIP Version Minor not defined in system properties, setting it to {0}", 1));
			props.setProperty("KMIPVersionMinor", "1");
		}
		return props;
    }

	/**
	 * Create {@link KMIPMessage} for AddAttribute based on KMIP Specification Version 1.1.
	 * The headers protocol version will be what is defined in the configuration.
	 * 
	 * @param uniqueID Unique identifier of the Managed Object
	 * @param attributeName the name of the attribute
	 * @param attributeValue the value of the attribute
	 * @return the KMIPMessage created
	 */
	public static KMIPMessage createAddAttributeRequest(String uniqueID, String attributeName, 
			KMIPAttributeValue attributeValue) {
		
		// Check Unique Identifier
		if (uniqueID == null)
		{
			// A null identifier is only logged; the request is still built with it.
			logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		
		// Check Attribute (Name) it is not null
		if (attributeName == null)
		{
			throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
		}
		
		// Check Attribute (Value) it is not null
		if (attributeValue == null)
		{
			throw new IllegalArgumentException(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE"));
		}
		
		// KMIPException from any of these constructors is rethrown as IllegalArgumentException
		// with the original as cause, so the builder declares no checked exception.
		try{
			return new KMIPMessage(
			        KMIPHeader.createRequestHeader(),
			        KMIPBatchItem.createBody(
			                new KMIPv11AddAttributeRequest(
			                		uniqueID, 
									new KMIPAttribute(attributeName, -1, attributeValue)
									)
			                )
			        );
		} catch(KMIPException e) {
			throw new IllegalArgumentException(MessageFormat.format("Error constructing KMIP Attribute object: {0}", e.getMessage()), e);
		}
		
	}
	
	/**
	 * Create {@link KMIPMessage} for Certify based on KMIP Specification Version 1.1.
	 * The headers protocol version will be what is defined in the configuration.
	 * 
	 * @param uniqueIdentifier the uniqueIdentifier of the existing object
	 * @param certificateRequestType the type of request (0x00000001 CRMF, 0x00000002 PKCS# 10, 0x00000003 Self-signed certificate)
	 * @param certificateRequest the request in byte format
	 * @param templateNames the name of template to apply
	 * @param attributes the attributes to set
	 * @return the KMIPMessage created
	 */
	public static KMIPMessage createCertifyRequestMessage(String uniqueIdentifier, 
			int certificateRequestType, byte[] certificateRequest, 
			Name[] templateNames,
			KMIPAttribute[] attributes) {
		
		// As in the other builders, a null identifier is logged and then passed on as it is.
		if (uniqueIdentifier == null)
		{
			logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		
		// Both may not be null at once, but either alone is enough. Example: certificateRequest
		// null with attributes non-null passes; both null throws before any message is built.
		// templateNames is not checked.
		if (certificateRequest == null && attributes == null) {
			throw new IllegalArgumentException(MessageFormat.format("At least one of the following must be specified: {0}, {1}",
					KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE_REQUEST"),
					KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE")));
		}
		
		return new KMIPMessage(
		        KMIPHeader.createRequestHeader(),
		        KMIPBatchItem.createBody(
		                new KMIPv11CertifyRequest(
		                		uniqueIdentifier,
		                		certificateRequestType,
		        				certificateRequest,
		        				templateNames,
		        				attributes
		                		)
		                )
		        );		
	}
	
	/**
	 * Create the Locate Request {@link KMIPMessage} for KMIP v1.1
	 */
	public static KMIPMessage createLocateRequestMessage(Integer maximumItems,
			Integer storageStatusMask,
			Integer objectGroupMember,
			KMIPAttribute[] attributes){
		
		// No argument is validated here; nulls and the attribute array go to the payload as given.
		return new KMIPMessage(
		        KMIPHeader.createRequestHeader(),
		        KMIPBatchItem.createBody(
		                new KMIPv11LocateRequest(
		                		maximumItems,
		                		storageStatusMask,
		                		objectGroupMember,
		                		attributes
		                		)
		                )
		        );
	}
	
	/**
	 * Create the ReKey Key Pair Request {@link KMIPMessage} for KMIP v1.1
	 */
	public static KMIPMessage createRekeyKeyPairMessage(String existingPrivateKeyUUID,
			Integer offset,
			Name[] commonTemplates, 
			KMIPAttribute[] commonAttributes,
			Name[] privateTemplates,
			KMIPAttribute[] privateAttributes,
			Name[] publicTemplates,
			KMIPAttribute[] publicAttributes){
		
		// Takes the eight arguments in the same order as rekeyKeyPair and forwards them unchanged.
		return new KMIPMessage(
		        KMIPHeader.createRequestHeader(),
		        KMIPBatchItem.createBody(
		                new KMIPv11RekeyKeyPairRequest(
		                		existingPrivateKeyUUID,
		                		offset,
		                		commonTemplates, 
		                		commonAttributes,
		                		privateTemplates,
		                		privateAttributes,
		                		publicTemplates,
		                		publicAttributes
		                		)
		                )
		        );
	}
	
	/**
	 * Each flag goes to KMIPv11QueryRequest in the same order it is received.
	 */
	public static KMIPMessage createQueryMessage(boolean operations,
			boolean objects, boolean serverInformation,
			boolean applicationNamespaces, boolean extensionList,
			boolean extensionMap) {
		return new KMIPMessage(
		        KMIPHeader.createRequestHeader(),
		        KMIPBatchItem.createBody(
		                new KMIPv11QueryRequest(
		                		operations, objects, serverInformation,
		                		applicationNamespaces, extensionList,
		                		extensionMap
		                		)
		                )
		        );
	}
	
	/**
	 * Called with no arguments, protocolVersions is an empty array, not null.
	 */
	public static KMIPMessage createDiscoverVersionsMessage(KMIPProtocolVersion... protocolVersions) {
		return new KMIPMessage(
		        KMIPHeader.createRequestHeader(),
		        KMIPBatchItem.createBody(
		                new KMIPv11DiscoverVersionsRequest(protocolVersions
		                		)
		                )
		        );
	}

	/**
	 * Request remote server create a KMIP v.11 {@link KMIPMessage} message with the request.
	 * Waits for a response to be returned.
	 * 
	 * @return UUID of new asymmetric keys
	 */
	public String[] rekeyKeyPair(String existingPrivateKeyUUID,
			Integer offset,
			Name[] commonTemplates, 
			KMIPAttribute[] commonAttributes,
			Name[] privateTemplates,
			KMIPAttribute[] privateAttributes,
			Name[] publicTemplates,
			KMIPAttribute[] publicAttributes,
			ArrayList<KMIPAttribute> changedPrivateKeyAttributes,
			ArrayList<KMIPAttribute> changedPublicKeyAttributes) throws KMIPProxyException, KMIPPendingException {
		
		// Builds the request, sends it, and decodes the reply in sequence. The two
		// changed-attribute lists are used only while decoding.
		KMIPMessage req = createRekeyKeyPairMessage(existingPrivateKeyUUID, offset,
				commonTemplates, commonAttributes, privateTemplates, privateAttributes,
				publicTemplates, publicAttributes);
		
		KMIPMessage res = process(req);

		return rekeyKeyPairResponse(res, changedPrivateKeyAttributes, changedPublicKeyAttributes);
	}

	/**
	 * Builds with the static certify builder, so the same argument checks and
	 * IllegalArgumentException apply before anything is sent.
	 */
	@Override
	public String certify(String uniqueIdentifier, int certificateRequestType,
			byte[] certificateRequest, Name[] templateNames, KMIPAttribute[] attributes, 
			ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException {
		
		KMIPMessage req = createCertifyRequestMessage(uniqueIdentifier, certificateRequestType, 
				certificateRequest, templateNames, attributes);
		
		KMIPMessage res = process(req);

		return certifyResponse(res, changedAttributes);
	}

	/**
	 * When no attributes are given, the varargs array reaching the builder is empty rather than
	 * null.
	 */
	public String[] locate(Integer maximumItems, Integer storageStatusMask,
			Integer objectGroupMember, KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException {

		KMIPMessage req = createLocateRequestMessage(maximumItems, storageStatusMask, 
				objectGroupMember, attributes);
				
		KMIPMessage res = process(req);

		return locateResponse(res);
	}
	
	/**
	 * Returns the raw response payload rather than extracted fields, so callers read the requested
	 * sections from it.
	 */
	public KMIPv11QueryResponse query(boolean operations,
			boolean objects, boolean serverInformation,
			boolean applicationNamespaces, boolean extensionList,
			boolean extensionMap) throws KMIPProxyException, KMIPPendingException {

		KMIPMessage req = createQueryMessage(operations, objects, serverInformation, applicationNamespaces, extensionList,
				extensionMap);
				
		KMIPMessage res = process(req);

		return queryResponse(res);
	}
	
	/**
	 * Null from here can mean an empty batching response or a reply listing no versions.
	 */
	public KMIPProtocolVersion[] discoverVersions(KMIPProtocolVersion... protocolVersions) throws KMIPProxyException, KMIPPendingException {

		KMIPMessage req = createDiscoverVersionsMessage(protocolVersions);
				
		KMIPMessage res = process(req);

		return discoverVersionsResponse(res);
	}
	
	/**
	 * Returns the private key identifier first and the public key identifier second.
	 */
	protected String[] rekeyKeyPairResponse(KMIPMessage res, 
			ArrayList<KMIPAttribute> changedPrivateKeyAttributes,
			ArrayList<KMIPAttribute> changedPublicKeyAttributes) throws KMIPProxyException, KMIPPendingException {

		// Null here means no identifiers, and getChangedAttributes is not called, so the caller's
		// lists are left untouched.
		if ( responseEmptyAndBatching(res) ) {
			return null;
		}
		
		KMIPv11RekeyKeyPairResponse cr = null;
		
		try {
			// 29: ReKey Key Pair operation
			cr = (KMIPv11RekeyKeyPairResponse)Utilities.getSingleBatchItemPayload(res, 
					29);
	    } catch (KMIPCheckException e) {
			// Raised when the reply holds no single payload for the expected operation; the
			// response is attached for diagnosis.
			throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, Messages.getString("KMIPProxy.43"), res, e);
		} 

		String priKey = cr.getPrivateKeyUniqueIdentifier();
		String pubKey = cr.getPublicKeyUniqueIdentifier();
		
		try {
			// Each side's attributes from the reply are handed with the caller's matching list to
			// getChangedAttributes; a KMIPException there becomes KMIPProxyException with code
			// KMIP_EXCEPTION.
			getChangedAttributes(cr.getPrivateKeyAttributes(), changedPrivateKeyAttributes);
			getChangedAttributes(cr.getPublicKeyAttributes(), changedPublicKeyAttributes);
		} catch (KMIPException e) {
			throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e.getMessage(), res, e);
		}
		
		return new String[]{priKey, pubKey};
	}
	
	/**
	 * Follows the same empty-batching and single-payload steps as the other decoders, but names
	 * the operation with the KMIP.OPERATION_QUERY constant.
	 */
	@Override
	protected KMIPv11QueryResponse queryResponse(KMIPMessage res) throws KMIPProxyException, KMIPPendingException {

		if ( responseEmptyAndBatching(res) ) {
			return null;
		}
		
		KMIPv11QueryResponse resp = null;
		
		try {
			// 24: Query operation
			resp = (KMIPv11QueryResponse)Utilities.getSingleBatchItemPayload(res, KMIP.OPERATION_QUERY);
			return resp;
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, "Unexpected Query response", res, e);
		}
	}
	
	/**
	 * Converts the reply's version list into an array, keeping server order.
	 */
	protected KMIPProtocolVersion[] discoverVersionsResponse(KMIPMessage res) throws KMIPProxyException, KMIPPendingException {

		if ( responseEmptyAndBatching(res) ) {
			return null;
		}
		
		KMIPv11DiscoverVersionsResponse resp = null;
		
		try {
			// 30: Discover Versions operation
			resp = (KMIPv11DiscoverVersionsResponse)Utilities.getSingleBatchItemPayload(res, 30);
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, "Unexpected Discover Versions response", res, e);
		}

		ArrayList<KMIPProtocolVersion> versionList = resp.getProtocolVersions();
		
		// A missing or empty list gives null, not an empty array. Example: a reply listing two
		// versions yields an array of length two; one listing none yields null.
		if ( versionList == null || versionList.size() == 0 ) {
			return null;
		}

		// Copied element by element into an array sized to the list, so indexes match.
		KMIPProtocolVersion[] versions = new KMIPProtocolVersion[versionList.size()];
		
		for (int i = 0; i < versionList.size(); i++) {
			versions[i] = versionList.get(i);
		}
		
		return versions;
	}
	
	/**
	 * Adds an encoding option to the inherited wrapped Get. The request always goes out with a
	 * fresh header, and its reply is decoded by getResponse with null as the third argument.
	 */
	public KMIPManagedObject getWrapped(String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType, 
			Integer wrappingMethod, String encryptionKeyUniqueIdentifier, CryptographicParameters encryptionKeyCryptoParams,
		    String macSignKeyUniqueIdentifier, CryptographicParameters macSignKeyCryptoParams, 
		    Integer encodingOption, String... attributeNames) throws KMIPProxyException, KMIPPendingException {

		// Without an encoding option the inherited overload handles the whole request, and the
		// version-1.1 wrapping specification is never built.
		if(encodingOption==null)
			return super.getWrapped(uniqueIdentifier, keyFormatType, keyCompressionType, 
					wrappingMethod, encryptionKeyUniqueIdentifier, encryptionKeyCryptoParams,
				    macSignKeyUniqueIdentifier, macSignKeyCryptoParams, attributeNames);
		
		// Logged only; the Get request is still sent with a null identifier.
		if (uniqueIdentifier == null)
		{
			logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}

		KMIPv11KeyWrappingSpecification keyWrappingSpecification = null;

		// With no wrapping method the Get carries a null specification, so the other wrapping
		// arguments and attributeNames are ignored.
		if (wrappingMethod != null) {
			keyWrappingSpecification = new KMIPv11KeyWrappingSpecification(wrappingMethod, encryptionKeyUniqueIdentifier,
					encryptionKeyCryptoParams, macSignKeyUniqueIdentifier, macSignKeyCryptoParams, encodingOption,
					attributeNames);
		}

		KMIPMessage req = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPGetRequest(uniqueIdentifier,
						keyFormatType,
						keyCompressionType,
						keyWrappingSpecification)));

		KMIPMessage res = process(req);

		return getResponse(res, uniqueIdentifier, null);
	}
	
	/**
	 * Builds a poll message from the ticket and sends it through the same process path as any
	 * other request. The response is returned undecoded for the caller to interpret.
	 */
	@Override
	protected KMIPMessage processPoll(byte[] ticket) throws KMIPProxyException, KMIPPendingException {
		KMIPMessage pollRequest = KMIPMessage.poll(ticket);

		return process(pollRequest); // returns the response
	}
}
