package com.ibm.tklm.kmip.adapter;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is the KMIP service class for the KMIP server.
 */
public class KMIPService implements KMIPv11ServiceInterface {
	private static String CLASS_NAME = KMIPService.class.getName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	private static PropertyResource tpr;

	/**
	 * This is the server-side API that does the actual key work. This class only converts KMIP
	 * wire objects to and from its value objects.
	 */
	protected static com.ibm.tklm.server.api.KMIPService service;

	
	// ================================================================================
	// Discover Versions
	// ================================================================================
	@Override
	public ArrayList<KMIPProtocolVersion> discoverVersions(
			byte[] asynchCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {

		// Asynchronous polling is not supported. After any critical extension is rejected, every
		// async-correlation variant reports that no operation is outstanding.
		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	// ================================================================================
	// RECERTIFY
	// ================================================================================	

	@Override
	public RecertifyResponse recertify(
			byte[] asyncCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();		
	}

	/**
	 * The synchronous Recertify request returns the UUID of the new certificate together with the
	 * attributes the server set on it.
	 */
	@Override
	public RecertifyResponse recertify(
			String publicKeyUniqueID, int certificateRequestType,
			byte[] certificateRequest, java.lang.Integer offset,
			com.ibm.tklm.kmip.attributes.Name[] templates,
			KMIPAttribute[] attributes, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		final String METHOD_NAME ="recertify";
		
		// The trace loops run inside the try, but a null attribute value or name causes a
		// NullPointerException that this catch does not handle.
		try{
			if(attributes != null){
				for(int i=0; i<attributes.length; i++){
					debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
				}
			}

			if(templates != null){
				for(int i=0; i<templates.length; i++){
					debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, templates[i].getName());
				}
			}

			// Disallowed transactions are rejected before critical message extensions in every
			// operation, so a request that breaks both rules reports the transaction error.
			rejectDisallowedTransactions(context, ext);
			rejectCriticalMessageExtension(context, ext);

			KLMUserSession usrSession = fillInKMIPUserSession(context);

			com.ibm.tklm.common.vobjects.kmip.attributes.Name [] vNames = null;

			if((templates != null) && (templates.length > 0)){
				vNames = AttributeUtilities.convertToVNames(templates);
			}

			Attribute [] tklmAttrs = 
					AttributeUtilities.convertToVobjects(attributes, 
							true,
							getVersion(context)).getTKLMAttrsArray();

			// The service fills this list with attributes it set on the new object, and they are
			// returned to the client in the response.
			ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();

			KMIPObject kobject = service.recertify(publicKeyUniqueID, certificateRequestType, offset, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
			
			RecertifyResponse certRes = new RecertifyResponse(kobject.getUUID(), AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, true, getVersion(context)));
			
			return certRes;

		}catch(KLMException e){
			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, e);
			handleException(e);
			throw new KMIPException(256,e.getMessage());
		}
	
	
	}

	// ================================================================================
	// REKEY
	// ================================================================================	

	@Override
	public RekeyResponse rekey(
			byte[] asyncCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	/**
	 * The synchronous Rekey request returns the UUID of the replacement key and the attributes the
	 * server supplied for it.
	 */
	@Override
	public RekeyResponse rekey(
			String uniqueIdentifier, java.lang.Integer offset,
			com.ibm.tklm.kmip.attributes.Name[] templates,
			KMIPAttribute[] attributes, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		final String METHOD_NAME ="rekey";
		debug.entry("kmipserver", CLASS_NAME, METHOD_NAME);

		// These traces run before the transaction and extension checks, so even rejected requests
		// are logged. Each attribute must have a non-null value, or toString throws.
		if(attributes != null){
			for(int i=0; i<attributes.length; i++){
				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME+":Attributes", attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
			}
		}

		if(templates != null){
			for(int i=0; i<templates.length; i++){
				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME+":Templates", templates[i].getName());
			}
		}

		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);

		RekeyResponse answer = null;
		ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);

			Attribute[] tklmAttrs = AttributeUtilities.convertToVobjects(attributes, 
					true,
					getVersion(context)).getTKLMAttrsArray();

			com.ibm.tklm.common.vobjects.kmip.attributes.Name [] vNames = null;

			if((templates != null) && (templates.length > 0)){
				vNames = AttributeUtilities.convertToVNames(templates);
			}

			// The same attributes are converted a second time, into a map keyed by attribute name,
			// to read the length and algorithm. The values read here are not passed to the
			// service.
			HashMap<String,Attribute> attrmap =
					AttributeUtilities.convertToVobjects(attributes,
							getVersion(context));

			// -1 and null mark a cryptographic length or algorithm absent from the request.
			int length = -1;
			String algorithm = null;

			if(attrmap != null){
				if(attrmap.get("Cryptographic Length") != null){
					Length l = (Length)attrmap.get("Cryptographic Length");
					length = ((Length.LengthValue)l.getValue()).getValue();
				}

				if(attrmap.get("Cryptographic Algorithm") != null){
					Algorithm al = (Algorithm)attrmap.get("Cryptographic Algorithm");
					algorithm = ((Algorithm.AlgorithmValue)al.getValue()).getValue();
				}
			}

			String [] templateNameStrings = null;

			if((templates != null) && (templates.length > 0)){
				templateNameStrings = new String[templates.length];

				for(int i=0; i < templates.length; i++){
					templateNameStrings[i] = templates[i].getName();
				}
				debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "Got templates");
			}

			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "calling service");			

			String uuid = 
					service.rekey(uniqueIdentifier, offset, vNames, 
							tklmAttrs, serverSuppliedAttrs, usrSession);

			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "returned UUID of "+uuid);
			
			answer = new RekeyResponse(uuid, 
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs,
							true,
							getVersion(context)));
	
			return answer;

		}catch(Exception e){
			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, e);
			handleException(e);
			KMIPException kex = new KMIPException(256, "Managed object could not be rekeyed");
			throw kex;
		}

	}

	// ================================================================================
	// REKEY KEY PAIR
	// ================================================================================	
	@Override
	public RekeyKeyPairResponse rekeyKeyPair(String existingPrivateKeyUUID, Integer offset,
			com.ibm.tklm.kmip.attributes.Name [] commonTemplateNames, KMIPAttribute [] commonAttributes,
			com.ibm.tklm.kmip.attributes.Name [] privateTemplateNames, KMIPAttribute [] privateAttributes,
			com.ibm.tklm.kmip.attributes.Name [] publicTemplateNames, KMIPAttribute [] publicAttributes,
			ArrayList<KMIPAttribute> changedPrivate, ArrayList<KMIPAttribute> changedPublic,
			KMIPSessionContext context, KMIPMessageExtension ext)
					throws KMIPException {

		final String METHOD = "rekeyKeyPair";

		// Rekey Key Pair exists only from KMIP 1.1 on, so the protocol version is checked before
		// any other validation or tracing.
		checkVersion(context, 1, 1);
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);

		debug.entry("kmipserver", CLASS_NAME, METHOD);

		RekeyKeyPairResponse answer = null;
		ArrayList<Attribute> serverSuppliedAttrsPrivate = new ArrayList<Attribute>();
		ArrayList<Attribute> serverSuppliedAttrsPublic = new ArrayList<Attribute>();

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);

			MappingAttrsAndNames commonStuff = new MappingAttrsAndNames().mapNamesAndAttrs(context,METHOD,commonTemplateNames,commonAttributes);
			MappingAttrsAndNames privateStuff = new MappingAttrsAndNames().mapNamesAndAttrs(context, METHOD, privateTemplateNames, privateAttributes);
			MappingAttrsAndNames publicStuff = new MappingAttrsAndNames().mapNamesAndAttrs(context, METHOD, publicTemplateNames, publicAttributes);

			int length = -1;
			String algorithm = null;


			debug.trace("kmipserver", CLASS_NAME, METHOD, "calling service");			

			String [] rkkpResponse = 
					service.rekeyKeyPair(existingPrivateKeyUUID, offset, commonStuff.getNames(), commonStuff.getAttrs(),
							privateStuff.getNames(), privateStuff.getAttrs(), publicStuff.getNames(), publicStuff.getAttrs(),
							serverSuppliedAttrsPrivate, serverSuppliedAttrsPublic, usrSession);

			// The service result must hold at least two entries: index 0 is the new private key
			// UUID and index 1 the new public key UUID. A shorter array fails here with an index
			// error, which the catch below turns into result code 256.
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returned new private UUID of "+rkkpResponse[0]);
			debug.trace("kmipserver", CLASS_NAME, METHOD, "returned new public UUID of "+rkkpResponse[1]);
			
			answer = new RekeyKeyPairResponse(rkkpResponse[0], rkkpResponse[1], 
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrsPrivate,
							true,
							getVersion(context)),
							AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrsPublic,
									true,
									getVersion(context)));


		} catch(Exception e){
			debug.trace("kmipserver", CLASS_NAME, METHOD, e);
			handleException(e);
			KMIPException kex = new KMIPException(256, "Managed object could not be rekeyed");
			throw kex;
		}

		return answer;
	}

	/**
	 * This class holds one group of converted template names and attributes (common, private or
	 * public) for Rekey Key Pair. mapNamesAndAttrs returns a new instance, and the receiver it is
	 * called on is discarded.
	 */
	private static class MappingAttrsAndNames {
		Attribute[] attrs;
		com.ibm.tklm.common.vobjects.kmip.attributes.Name[] names;
		
		MappingAttrsAndNames mapNamesAndAttrs(KMIPSessionContext context, String CALLER, 
				com.ibm.tklm.kmip.attributes.Name[] templateNames, 
				KMIPAttribute[] attributes) throws KMIPException{
			MappingAttrsAndNames answer = new MappingAttrsAndNames();
			if(attributes != null){
				for(int i=0; i<attributes.length; i++){
					debug.trace("kmipserver", CLASS_NAME, CALLER+":Attributes", attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
				}
			}

			if(templateNames != null){
				for(int i=0; i<templateNames.length; i++){
					debug.trace("kmipserver", CLASS_NAME, CALLER+":Templates", templateNames[i].getName());
				}
			}

			// Null or empty attribute and template arrays leave the matching field null rather
			// than an empty array, so the service has to accept null for each group.
			if((attributes != null) && (attributes.length > 0)){
				answer.attrs = AttributeUtilities.convertToVobjects(attributes, 
						true,
						getVersion(context)).getTKLMAttrsArray();
			}


			if((templateNames != null) && (templateNames.length > 0)){
				answer.names = AttributeUtilities.convertToVNames(templateNames);
			}

			return answer;
		}
		
		Attribute[] getAttrs(){
			return attrs;
		}
		
		com.ibm.tklm.common.vobjects.kmip.attributes.Name [] getNames(){
			return names;
		}
	}
	
	// ================================================================================
	// DERIVE KEY
	// ================================================================================	
	
	@Override
	public DeriveKeyResponse deriveKey(
			int cryptoObjectType, String[] uniqueIdentifiers,
			int derivationMethod,
			com.ibm.tklm.kmip.KMIPDerivationParameters derivationParameters,
			com.ibm.tklm.kmip.attributes.Name[] templates,
			KMIPAttribute[] attributes, 
			KMIPSessionContext context, KMIPMessageExtension ext)
					throws KMIPPendingException, KMIPException {

		debug.entry("kmipserver", CLASS_NAME, "deriveKey");

		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);

		DeriveKeyResponse answer = null;
		ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);

			Attribute[] tklmAttrs = AttributeUtilities.convertToVobjects(attributes, 
					true,
					getVersion(context)).getTKLMAttrsArray();

			com.ibm.tklm.common.vobjects.kmip.attributes.Name [] vNames = null;

			if((templates != null) && (templates.length > 0)){
				vNames = AttributeUtilities.convertToVNames(templates);
			}

			String [] templateNameStrings = null;

			if((templates != null) && (templates.length > 0)){
				templateNameStrings = new String[templates.length];

				for(int i=0; i < templates.length; i++){
					templateNameStrings[i] = templates[i].getName();
				}
				debug.trace("kmipserver", CLASS_NAME, "deriveKey", "Got templates");
			}

			ObjectType.ObjectTypes objectType = null;

			// KMIP object type codes
			switch(cryptoObjectType){
			case 1:
				objectType = ObjectType.ObjectTypes.CERTIFICATE;
				break;
			case 2:
				objectType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
				break;
			case 3:
				objectType = ObjectType.ObjectTypes.PUBLIC_KEY;
				break;
			case 4:
				objectType = ObjectType.ObjectTypes.PRIVATE_KEY;
				break;
			case 6:
				objectType = ObjectType.ObjectTypes.TEMPLATE;
				break;
			case 7:
				objectType = ObjectType.ObjectTypes.SECRET_DATA;
				break;
			case 8:
				objectType = ObjectType.ObjectTypes.OPAQUE_OBJECT;
				break; 								
			default:
				debug.trace("kmipserver", CLASS_NAME, "deriveKey", "Error:Derive Key is not supported for the specified object type");
				// This KMIPException is thrown inside the try, so the catch below replaces it with
				// a generic 256 error after handleException runs.
				throw new KMIPException(8,tpr.getString("CTGKM1507E"));

			}

			// Each optional derivation parameter is null when absent. The iteration count instead
			// defaults to 0, so the service cannot tell "absent" from an explicit 0.
			byte [] derivationData = (derivationParameters.getDerivationData()==null)?null:
				derivationParameters.getDerivationData().getValue();

			byte [] initializationVector = (derivationParameters.getInitializationVector()==null)?null:
				derivationParameters.getInitializationVector().getValue();

			int iteration = (derivationParameters.getIterationCount()== null)?0:
				derivationParameters.getIterationCount().getValue();

			byte [] salt = (derivationParameters.getSalt() == null)?null:
				derivationParameters.getSalt().getValue();

			com.ibm.tklm.kmip.attributes.CryptographicParameters cryptoParams = 
					derivationParameters.getCryptographicParameters();

			Parameters cryptoParam = getParameters(cryptoParams);

			debug.trace("kmipserver", CLASS_NAME, "deriveKey", "calling service");			

			// Only the first unique identifier is passed to the service, so any further
			// identifiers in the request are ignored.
			String uuid = 
					service.deriveKey(objectType, uniqueIdentifiers[0], 
							derivationMethod, vNames, tklmAttrs, serverSuppliedAttrs, 
							derivationData, initializationVector, iteration, 
							salt, cryptoParam,	usrSession);

			debug.trace("kmipserver", CLASS_NAME, "deriveKey", "returned UUID = "+uuid);

			answer = new DeriveKeyResponse(cryptoObjectType,
					uuid,
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs, 
							true, 
							getVersion(context)));

		} catch(Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "deriveKey", e);
			handleException(e);
			KMIPException kex = new KMIPException(256, "Managed object could not be derived from");
			throw kex;
		}

		return answer;
	}

	
	@Override
	public DeriveKeyResponse deriveKey(
			byte[] asynchCorrelationValue, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException,
			KMIPPendingException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	/**
	 * Asynchronous Register completion is not supported and always fails after the extension
	 * check.
	 */
	@Override
	public RegisterResponse register(byte[] asyncCorrelationValue,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

}
