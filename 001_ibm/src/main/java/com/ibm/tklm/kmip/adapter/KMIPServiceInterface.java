/*
 * Declares the operations a KMIP key management service must provide, from object creation and
 * lookup through lifecycle changes, attribute edits, leases, key derivation, notify and put. Most
 * operations come in two overloads: one takes the request fields as typed arguments, the other
 * takes the request as a byte array, so an implementation can be called with fields already
 * decoded or with the encoded request. Almost every operation receives a KMIPSessionContext and a
 * KMIPMessageExtension. startTransaction and endTransaction share that context with the
 * operations, and init receives configuration as Properties. Most methods declare
 * KMIPPendingException as a checked type separate from KMIPException, so callers must handle both.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Implemented by the service classes; KMIPv11ServiceInterface extends it with KMIP 1.1 operations
 * rather than changing these signatures.
 */
public interface KMIPServiceInterface {
	
	/**
	 * startTransaction takes only the session context, while endTransaction also receives the
	 * KMIPMessage; apart from init, these are the only methods without a message extension
	 * parameter.
	 */
	public void startTransaction(KMIPSessionContext context) throws KMIPException;
	public void endTransaction(KMIPSessionContext context, KMIPMessage msg) throws KMIPException;
	

	/******************************************************************************
	 * The following are services that must be implemented by each of the
	 * derived types.
	 ******************************************************************************/

	// Create: 
	public CreateResponse create(int objectType, Name[] names, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPPendingException, KMIPException;
	
	/**
	 * Byte-array form of create, so the object type, names and attributes that the typed overload
	 * receives as arguments must be obtained from the buffer by the implementation.
	 */
	public CreateResponse create(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
	// CreateKeyPair: 
	public CreateKeyPairResponse createKeyPair(Name[] publicKeyNames, KMIPAttribute[] publicKeyAttributes,
			Name[] privateKeyNames, KMIPAttribute[] privateKeyAttributes,
			Name[] commonNames, KMIPAttribute[] commonAttributes,
			KMIPKeyWrappingData wrappingData,
			ArrayList<KMIPAttribute> additionalAttributes, 
			ArrayList<KMIPAttribute> deleteAttributes, 
			KMIPSessionContext context, KMIPMessageExtension kmipExtension) 
					throws KMIPException, KMIPPendingException;
	
	/**
	 * The typed createKeyPair takes three name and attribute pairs (public key, private key and
	 * shared) plus key wrapping data and separate lists of attributes to add and to delete.
	 */
	public CreateKeyPairResponse createKeyPair(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException;
	
	// Register: 
	public RegisterResponse register(int objectType, Name[] names, KMIPAttribute[] attributes, KMIPManagedObject mo, KMIPSessionContext context, 
									 KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException;
	
	/**
	 * Unlike create, register also receives a KMIPManagedObject, so the object's content comes
	 * from the caller instead of being produced by the service.
	 */
	public RegisterResponse register(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;

	// Locate: 
	public String[] locate(Integer maximumItems, Integer storageStatusMask, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPPendingException, KMIPException; 

	/**
	 * Returns a plain String array rather than a response object; maximumItems and
	 * storageStatusMask are boxed, so null stays distinct from zero (KMIPv11Service, for example,
	 * returns null when maximumItems is 0).
	 */
	public String[] locate(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Check:
	public CheckResponse check(String uniqueIdentifier, Long usageLimitsCount, Integer cryptographicUsageMask, Integer leaseTime, KMIPSessionContext context, KMIPMessageExtension kmipExtension) 
			throws KMIPPendingException, KMIPCheckException, KMIPException; 
	
	/**
	 * Check is the only operation that declares KMIPCheckException, and it does so in both
	 * overloads.
	 */
	public CheckResponse check(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPPendingException, KMIPCheckException, KMIPException;
	
	// Get
	public KMIPManagedObject get(String uniqueIdentifier,
								 Integer keyFormatType,
								 Integer keyCompressionType,
								 KMIPKeyWrappingSpecification keyWrappingSpecification,
								 KMIPSessionContext context, 
								 KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException;
	
	/**
	 * Returns the KMIPManagedObject itself; in the typed form the format type, compression type
	 * and wrapping specification are boxed or object types and may be null.
	 */
	public KMIPManagedObject get(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Validate
	public int validate(ArrayList<KMIPCertificate> certificates, ArrayList<String> certificateChain, Long validityDate, KMIPSessionContext context , KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException;
	
	/**
	 * Validate returns an int; the typed form takes the certificates as a list, the chain as a
	 * list of strings and an optional Long validity date.
	 */
	public int validate(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Query: 
	public QueryResponse query(boolean queryFunctions, boolean queryObjectTypes, boolean queryVendorID, boolean queryServerInfo,
									   KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * The typed query here takes four boolean flags; KMIPv11ServiceInterface adds an overload with
	 * two more flags instead of changing this one.
	 */
	public QueryResponse query(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Cancel: 
	public int cancel(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException;
	
	// poll
	public int getOperation(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;

	// Revoke
	public String revoke(String uniqueIdentifier, int revocationReasonCode, String comment, Long issueTime, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * The typed revoke takes an int reason code, a free-text comment and a boxed issue time, and
	 * returns a String.
	 */
	public String revoke(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Destroy
	public String destroy(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * Destroy, archive, recover and activate share one shape: the typed form takes only an
	 * identifier plus context and extension, and both forms return a String.
	 */
	public String destroy(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Certify
	public CertifyResponse certify(String uniqueIdentifier, int requestType, byte[] certificateRequest, Name[] names, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException;
	
	/**
	 * The typed certify takes an int request type together with the raw certificate request bytes,
	 * names and attributes.
	 */
	public CertifyResponse certify(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	//ReCertify
	public RecertifyResponse recertify(String uniqueIdentifier, int requestType, byte[] certificateRequest, Integer offset, Name[] names, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * Recertify has the same arguments as certify plus a boxed offset that may be null.
	 */
	public RecertifyResponse recertify(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// ReKey
	public RekeyResponse rekey(String uniqueIdentifier, Integer offset, Name[] names, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * The typed rekey takes an identifier, a boxed offset and new names and attributes.
	 */
	public RekeyResponse rekey(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// GetAttributes: 
	public GetAttributesResponse getAttributes(String uniqueIdentifier, ArrayList<String> attributeNames,
													  KMIPSessionContext context,
													  KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException;
	
	/**
	 * The typed getAttributes takes a list of attribute names to fetch for one identifier.
	 */
	public GetAttributesResponse getAttributes(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// GetAttributeList: 
	public GetAttributeListResponse getAttributeList(String uniqueIdentifier,
															KMIPSessionContext context,
															KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException;
	
	/**
	 * The typed getAttributeList needs only the identifier, since no attribute names are chosen.
	 */
	public GetAttributeListResponse getAttributeList(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// AddAttributes: 
	public AddAttributeResponse addAttribute(String uniqueIdentifier, String attributeName, KMIPAttributeValue attributeValue,
													KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 

	/**
	 * The typed addAttribute handles a single attribute name and value per call.
	 */
	public AddAttributeResponse addAttribute(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// DeleteAttributes: 
	public DeleteAttributeResponse deleteAttribute(String uniqueIdentifier, String attributeName, Integer attributeIndex, 
			KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * attributeIndex is boxed, so a null index can be told apart from index 0 when choosing which
	 * instance of the attribute to delete.
	 */
	public DeleteAttributeResponse deleteAttribute(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;

	// ModifyAttributes: 
	public ModifyAttributeResponse modifyAttribute(String uniqueIdentifier, String attributeName, Integer attributeIndex, KMIPAttributeValue attributeValue,
			KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * Modify takes the same name and boxed index as delete, plus the new value.
	 */
	public ModifyAttributeResponse modifyAttribute(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Archive
	public String archive(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 
	
	/**
	 * Archive and recover mirror each other: one identifier in, a String out.
	 */
	public String archive(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;

	// Recover
	public String recover(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 

	/**
	 * Like archive, recover declares both KMIPException and KMIPPendingException in each form.
	 */
	public String recover(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;

	// Activate
	public String activate(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException, KMIPPendingException; 

	/**
	 * Activate has the same identifier-only shape as archive and recover.
	 */
	public String activate(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Obtain Lease: 
	public ObtainLeaseResponse obtainLease(String uniqueIdentifier,
			KMIPSessionContext context, KMIPMessageExtension kmipExtension)  throws KMIPException, KMIPPendingException;
	
	/**
	 * The typed obtainLease takes only the identifier.
	 */
	public ObtainLeaseResponse obtainLease(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Get Usage Allocation: 
	public GetUsageAllocationResponse getUsageAllocation(String uniqueIdentifier, Long usageLimitsCount, KMIPSessionContext context, KMIPMessageExtension kmipExtension)  throws KMIPException, KMIPPendingException;
	
	/**
	 * The typed getUsageAllocation takes a boxed Long usage count, which may be null.
	 */
	public GetUsageAllocationResponse getUsageAllocation(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;
	
	// Derive Key: 
	public DeriveKeyResponse deriveKey(int objectType, String[] sourceKeys, int derivationMethod, KMIPDerivationParameters kmipDerivationParameters, Name[] names, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPPendingException, KMIPException; 
	
	/**
	 * The typed deriveKey takes several source key identifiers as a String array, an int
	 * derivation method, derivation parameters and names and attributes for the derived object.
	 */
	public DeriveKeyResponse deriveKey(byte[] reqbuffer, KMIPSessionContext context, KMIPMessageExtension ext)  throws KMIPException, KMIPPendingException;

	// Notify
	public void notify(String uniqueIdentifier, KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension kmipExtension) throws KMIPException;
	
	// Put
	public KMIPPutResponse put(String uniqueIdentifier, int objectType, 
																 String name, 
																 KMIPManagedObject managedObject,
																 KMIPAttribute[] attributes,
																 KMIPSessionContext context,
																 KMIPMessageExtension kmipExtension) throws KMIPException; 

	/**
	 * The only method that declares plain Exception; notify and put above have no byte-array form
	 * and declare only KMIPException, and cancel and getOperation exist only in byte-array form.
	 */
	public void init(Properties props) throws Exception;

}
