package com.ibm.tklm.kmip.adapter;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.Fresh;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPv11Attribute;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class KMIPService implements KMIPv11ServiceInterface { 
	private static String CLASS_NAME = KMIPService.class.getName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	private static ArrayList<KMIPProtocolVersion> preferredResponseVersions = new ArrayList<KMIPProtocolVersion>();
	protected static boolean isSystemReadOnly = false;
	private static PropertyResource tpr;
	protected static com.ibm.tklm.server.api.KMIPService service = null;

	/**
	 * Looks up the key named by the wrapping data's encryption key identifier and returns it in
	 * KMIP form. Returns null only when no identifier is supplied. A missing object or a non-key
	 * object raises result code 1, and a lookup failure raises result code 10.
	 */
	protected KMIPKey getEncryptionKey(KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String encKeyUUID = keyWrappingData.getEncryptionKeyUniqueIdentifier();
		if (encKeyUUID == null) 
			return null;
		KMIPObject encObj = null;
		try {
			encObj = service.get(encKeyUUID, this.fillInKMIPUserSession(context));
		} catch (KLMException e) {
			throw new KMIPException(10, "Error wrapping object: "+e.getMessage(), e);
		}
		if (encObj != null) {
			if ( encObj!=null && (encObj instanceof KLMKey) ) {
				return (KMIPKey)this.getKMIPRepresentation(encObj, encKeyUUID, null, context, ext);
			}
			throw new KMIPException(1,
					"Encryption Key Unique Identifier is not the Unique Identifier of a Key");
		} 
		throw new KMIPException(1,
				"No Key found with the Encryption Key Unique Identifier");
	}
	
	/**
	 * Resolves the key that undoes a wrap made with the encryption key. For object type 2 it is
	 * the encryption key itself. For types 3 and 4 it is the counterpart found through the key's
	 * Link attributes. Any other type is rejected with result code 10.
	 */
	protected KMIPKey getDecryptionKey(KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		// getEncryptionKey returns null when no encryption key identifier is given, so
		// decKey.getObjectType() below would then fail with a NullPointerException.
		KMIPKey encKey = this.getEncryptionKey(keyWrappingData, context, ext);
		KMIPKey decKey = encKey;
		int objType = decKey.getObjectType();
		switch (objType) {
		case 2:
			break;
		case 3:
		case 4:
			ArrayList<String> linkAttr = new ArrayList<String>();
			linkAttr.add("Link");
			GetAttributesResponse resp = this.getAttributes(decKey.getUniqueIdentifier(), linkAttr, context, ext);
			@SuppressWarnings("unchecked")
			ArrayList<KMIPAttribute> attrs = resp.getAttributes();
			Iterator<KMIPAttribute> iter = attrs.iterator();
			// Cleared so that, if no link of the wanted type is found, the null check after the
			// loop reports that no decryption key exists instead of returning the encryption key.
			decKey = null;
			while (iter.hasNext()) {
				KMIPAttribute attr = iter.next();
				// Every attribute in the response is cast to Link. This relies on getAttributes
				// returning only the attribute names requested, here just "Link".
				Link link = (Link)attr.getValue();
				String decUuid = link.getLinkedObjectIdentifier();
				// a private key is paired through link type 258, a public key through link type 259
				if ( (objType == 4) ? (link.getLinkType().intValue() == 258) :
					(link.getLinkType().intValue() == 259) ) {
					KMIPObject temp = null;
					try {
						temp = service.get(decUuid, this.fillInKMIPUserSession(context));
					} catch (KLMException e) {
						throw new KMIPException(10, "Error unwrapping object: "+e.getMessage(), e);
					}
					if (temp == null)
						throw new KMIPException(1,
								"No Key found with the Decryption Key Unique Identifier");
					if (!(temp instanceof KLMKey)) 
						throw new KMIPException(1,
								"Decryption Key Unique Identifier is not the Unique Identifier of a Key");
					decKey = (KMIPKey)this.getKMIPRepresentation(temp, decUuid, null, context, ext);
					// The first link of the matching type wins; any further links of that type are
					// ignored.
					break;
				}
			}
			if (decKey == null) {
				throw new KMIPException(1, "No Decryption Key found to go with the Encryption Key Unique Identifier");
			}
			break;
		default:
			throw new KMIPException(10, "Error unwrapping object: don't know how to unwrap with OBJECT_TYPE "+decKey.getObjectType());
		}
		return decKey;
	}

	/**
	 * Same lookup as getEncryptionKey, but for the MAC/signature key identifier. Returns null when
	 * no identifier is supplied. Here a missing object is reported with result code 10 rather than
	 * 1.
	 */
	protected KMIPKey getMACSignatureKey(KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String signKeyUUID = keyWrappingData.getMacSignatureKeyUniqueIdentifier();
		if (signKeyUUID == null) 
			return null;
		KMIPObject signObj = null;
		try {
			signObj = service.get(signKeyUUID, this.fillInKMIPUserSession(context));
		} catch (KLMException e) {
			throw new KMIPException(10, "Error wrapping object: "+e.getMessage(), e);
		}
		if (signObj != null) {
			if ( signObj!=null && (signObj instanceof KLMKey) ) {
				return (KMIPKey)this.getKMIPRepresentation(signObj, signKeyUUID, null, context, ext);
			}
			throw new KMIPException(1,
					"MAC/Signature Key Unique Identifier is not the Unique Identifier of a Key");
		} 
		throw new KMIPException(10,
				"No Key found with the MAC/Signature Key Unique Identifier");
	}

	/**
	 * Within this class the set is only read, so isArchived returns false unless some other code
	 * adds identifiers.
	 */
	private TreeSet<String> archived = new TreeSet<String>();
	
	protected boolean isArchived(String uniqueIdentifier) {
		return this.archived.contains(uniqueIdentifier);
	}

	
	/**
	 * Plain locate with no object group filter. Any failure during conversion or lookup is passed
	 * to handleException first. If that returns normally, a generic result code 256 is thrown with
	 * the CTGKM1520E message.
	 */
	@Override
	public String[] locate(Integer maxItems, Integer storageStatusMask,
            KMIPAttribute[] attributes, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String METHOD = "locate";
		String[] response = null;
		rejectCriticalMessageExtension(context, ext);
		try{
            
            AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes, false, true, getVersion(context));
            KLMUserSession usrSession = fillInKMIPUserSession(context);
            response = service.locate(maxItems, storageStatusMask, tklmattr.getTKLMAttrsArray(), usrSession);
        } catch (Exception ke){
            debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
            handleException(ke);
            throw new KMIPException(256, 
                    tpr.getString("CTGKM1520E"));
		}
		return response;
	}

	@Override
	public String[] locate(Integer maxItems, Integer storageStatusMask,
			Integer objectGroupMember, KMIPAttribute[] attributes,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {
		// The object group variant always runs synchronously, so no pending exception is raised
		// here.
		return this.locateSynchronous(maxItems, storageStatusMask, objectGroupMember, attributes, context, ext);
	}

	protected String[] locateSynchronous(Integer maxItems, Integer storageStatusMask,
			Integer objectGroupMember, KMIPAttribute[] attributes,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {
		String METHOD = "locate maxItems,storageStatusMask,objectGroupMember,attributes,KMIPSessionContext,KMIPMessageExtension";
		debug.entry("kmipserver", CLASS_NAME, METHOD);
		String[] response = null;
		rejectCriticalMessageExtension(context, ext);
		// A maximum of zero returns null without searching, not an empty array. Null means no
		// limit.
		if (maxItems != null && maxItems == 0)
			return null;

		try{
			// an object group member of 1 limits the search to fresh objects
			if (objectGroupMember != null && objectGroupMember == 1) {
				int oldAttrCount = 0;
				KMIPAttribute[] newAttrs = null;
				if (attributes != null && attributes.length > 0) {
					oldAttrCount = attributes.length;
				}
				// The new array is one element longer so the Fresh criterion can be appended. For
				// example, 2 client attributes give an array of 3, with Fresh(true) at index 2. A
				// null or empty input gives a one-element array holding only Fresh.
				int newAttrCount = oldAttrCount + 1;
				newAttrs = new KMIPAttribute[newAttrCount];
				if (attributes != null && attributes.length > 0) {
					System.arraycopy(attributes, 0, newAttrs, 0, oldAttrCount);
				}
				newAttrs[oldAttrCount] = new KMIPv11Attribute("Fresh", null, new Fresh(true));
				attributes = newAttrs;
			}
			
			
            AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes, false, true, getVersion(context));
            KLMUserSession usrSession = fillInKMIPUserSession(context);
            response = service.locate(maxItems, storageStatusMask, tklmattr.getTKLMAttrsArray(), usrSession);
        } catch (Exception ke){
            debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
            handleException(ke);
            throw new KMIPException(256, 
                    tpr.getString("CTGKM1520E"));
		}
		return response;
	}

	/**
	 * check if the system is readonly
	 * @param context
	 * @param ext
	 * @throws KMIPException - when the system is readonly. 
	 */
	protected void rejectDisallowedTransactions(KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		if (isSystemReadOnly) {
			throw new KMIPException(5 , "Requested operation not supported on this System");
		}
	}

	/**
	 * No asynchronous operations are ever left pending by this class, so every correlation-value
	 * overload reports no outstanding operation.
	 */
	@Override
	public String[] locate(byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}
	
	/**
	 * Recover and archive are not supported. They always fail with result code 5 and the
	 * CTGKM1515E message.
	 */
	@Override
	public String recover(String uniqueIdentifier, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		throw new KMIPException(5, tpr.getString("CTGKM1515E"));
	}

	@Override
	public String recover(byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		// Unlike the other overloads, this one does not check for critical message extensions
		// before failing.
		throw new KMIPException(5, tpr.getString("CTGKM1515E"));
	}

	@Override
	public String archive(String uniqueIdentifier, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException  {
		rejectCriticalMessageExtension(context, ext);
		throw new KMIPException(5, tpr.getString("CTGKM1515E"));
	}

	@Override
	public String archive(byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw new KMIPException(5, tpr.getString("CTGKM1515E"));
	}

	@Override
	public int cancel(byte[] asynchronousCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}

	@Override
	public CertifyResponse certify(byte[] asyncCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}

	@Override
	public CertifyResponse certify(String publicKeyUniqueID, int certificateRequestType, byte[] certificateRequest, Name[] templates, KMIPAttribute[] attributes,
			KMIPSessionContext context, KMIPMessageExtension ext)
	throws KMIPException {
		// Attribute tracing calls getValue().toString() on every attribute. A null attribute entry
		// or null value would therefore throw before the read-only check runs.
		String METHOD = "certify";
		if (attributes != null)
			for (int i=0; i < attributes.length; i++)
				debug.trace("kmipserver",CLASS_NAME, "certify:attributes", 
						attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
		if (templates != null)
			for (int i=0; i <templates.length; i++)
				debug.trace("kmipserver",CLASS_NAME, "certify:Templates", 
					templates[i].getName());
		// The read-only check comes first, so a read-only system reports result code 5 even when a
		// critical extension is present.
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			// clients can provide template names and attributes.
			com.ibm.tklm.common.vobjects.kmip.attributes.Name[] vNames = null;
			if (templates != null && templates.length > 0) {
				vNames = AttributeUtilities.convertToVNames(templates);
			}
			Attribute[] tklmAttrs = AttributeUtilities.convertToVobjects(attributes, true, getVersion(context)).getTKLMAttrsArray();
			// collects the attributes supplied by the server
			ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();
			KMIPObject kobject = service.certify(publicKeyUniqueID, certificateRequestType, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
			CertifyResponse certRes = new CertifyResponse(kobject.getUUID(), AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, true, getVersion(context)));
			return certRes;
		} catch (KLMException ke) {
			debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
			handleException(ke);
			throw new KMIPException(256, ke.getMessage());
		}
	}

	@Override
	public CreateResponse create(
			byte[] asyncCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
			rejectCriticalMessageExtension(context, ext);
			throw this.noOutstandingOperationException();
	}
	
	/**
	 * Creates a new object from optional template names and attributes. Attribute conversion, name
	 * conversion and getTKLMObjectType all run before the object type check, so they must accept
	 * any requested type without failing first.
	 */
	@Override
	public CreateResponse create(int cryptoObjectType,
			Name[] templates,
			KMIPAttribute[] attributes,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPPendingException, KMIPException {
		
		String METHOD = "create";
		CreateResponse response = null;
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] vNames = null;
		if (templates != null && templates.length > 0) {
			vNames = AttributeUtilities.convertToVNames(templates);
		}
		KLMUserSession userSession = fillInKMIPUserSession(context);
		ObjectType.ObjectTypes ot = AdapterUtilities.getTKLMObjectType(cryptoObjectType); 
		String otstring = ot.name();
		// only symmetric keys can be created
		if (cryptoObjectType != 2 ) {
			throw this.noOutstandingOperationException();
		}
		
		try {
			ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();
			KMIPObject obj = service.create(vNames, tklmattr.getTKLMAttrsArray(), serverSuppliedAttrs, userSession);
			debug.trace("kmipserver", CLASS_NAME, METHOD, "objectype string="+otstring);
			response = new CreateResponse(cryptoObjectType, obj.getUUID(), 
						AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, true, getVersion(context)));
		} catch (KLMException ke){
			debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
			handleException(ke);
			throw new KMIPException(256, ke.getMessage());
		}
		return response;
	}

	@Override
	public CreateKeyPairResponse createKeyPair(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}
	
	@Override
	public CreateKeyPairResponse createKeyPair(
			Name[] commonTemplateNames, KMIPAttribute[] commonAttributes, 
			Name[] privateTemplateNames, KMIPAttribute[] privateAttributes, 
			Name[] publicTemplateNames, KMIPAttribute[] publicAttributes, 
			KMIPKeyWrappingData keyWrapperData, ArrayList<KMIPAttribute> changedPrivate, ArrayList<KMIPAttribute> changedPublic, 
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		String METHOD = "createKeyPair";
		CreateKeyPairResponse response = null;
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		AttributeUtilities.TKLMVObjsArray commontklmattr = AttributeUtilities.convertToVobjects(commonAttributes, true, getVersion(context));
		// Unlike create, template names are converted even when the arrays are null or empty. This
		// relies on convertToVNames accepting such input.
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] commonvNames = AttributeUtilities.convertToVNames(commonTemplateNames);
		AttributeUtilities.TKLMVObjsArray privatetklmattr = AttributeUtilities.convertToVobjects(privateAttributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] privatevNames = AttributeUtilities.convertToVNames(privateTemplateNames);
		AttributeUtilities.TKLMVObjsArray publictklmattr = AttributeUtilities.convertToVobjects(publicAttributes, true, getVersion(context));
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] publicvNames = AttributeUtilities.convertToVNames(publicTemplateNames);
		KLMUserSession userSession = fillInKMIPUserSession(context);
		try {
			ArrayList<Attribute> serverSuppliedPrivateAttrs = new ArrayList<Attribute>();
			ArrayList<Attribute> serverSuppliedPublicAttrs = new ArrayList<Attribute>();
			KMIPObject[] objs = service.createKeyPair(commonvNames, commontklmattr.getTKLMAttrsArray(),
					privatevNames, privatetklmattr.getTKLMAttrsArray(), 
					publicvNames, publictklmattr.getTKLMAttrsArray(), 
					serverSuppliedPrivateAttrs, serverSuppliedPublicAttrs,
					userSession);
			// The service returns two objects. The first identifier is passed as the first
			// identifier of CreateKeyPairResponse, alongside the private attributes, and the
			// second alongside the public attributes.
			String uuid0 = objs[0].getUUID();
			String uuid1 = objs[1].getUUID();
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returns "+uuid0+", "+uuid1);
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returns "+serverSuppliedPrivateAttrs.size()+" private attributes");
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returns "+serverSuppliedPublicAttrs.size()+" public attributes");
			response = new CreateKeyPairResponse(uuid0, uuid1, 
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedPrivateAttrs, true, getVersion(context)),
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedPublicAttrs, true, getVersion(context)));
		} catch (KLMException ke){
			debug.trace("kmipserver", CLASS_NAME, METHOD, ke);
			handleException(ke);
			throw new KMIPException(256, ke.getMessage());
		}
		debug.exit("kmipserver", CLASS_NAME, METHOD);
		return response;
	}

	@Override
	public String destroy(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		throw this.noOutstandingOperationException();
	}

	/**
	 * Returns the identifier as given once the service call completes. Any failure becomes result
	 * code 256 with the CTGKM1520E message after handleException.
	 */
	@Override
	public String destroy(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			service.destroy(uniqueIdentifier, usrSession);
		} catch (Exception e) {
			debug.trace("keystore", CLASS_NAME, "destroy", e);
			handleException(e);
			throw new KMIPException(256, tpr.getString("CTGKM1520E"));
		}
		return uniqueIdentifier;
	}

	/**
	 * With no client versions, every preferred version is returned. Otherwise only the preferred
	 * versions the client also listed are returned, in the server's preference order, as new
	 * copies. For example, with preferred versions [1.1, 1.0] and a client list of [1.0], the
	 * result is [1.0].
	 */
	@Override
	public ArrayList<KMIPProtocolVersion> discoverVersions(
			ArrayList<KMIPProtocolVersion> versions, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException,
			KMIPPendingException {
		ArrayList<KMIPProtocolVersion> responseVersions = new ArrayList<KMIPProtocolVersion>();
		if (versions == null || versions.size() == 0) {
			responseVersions.addAll(preferredResponseVersions);
		} else {
			KMIPProtocolVersion[] supported = preferredResponseVersions.toArray(new KMIPProtocolVersion[0]);
			for (int i=0; i<supported.length; i++) {
				// The loop bound comes from a snapshot array but elements are read from the live
				// list. The two must stay the same length while the loop runs.
				KMIPProtocolVersion thisV = preferredResponseVersions.get(i);
				if (contains(versions, thisV)) {
					responseVersions.add(new KMIPProtocolVersion(thisV.getMajor(), thisV.getMinor()));
				}
			}
		}
		return responseVersions;
	}
	
}
