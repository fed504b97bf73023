package com.ibm.tklm.kmip.adapter;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class KMIPService implements KMIPv11ServiceInterface {

	private static String CLASS_NAME = KMIPService.class.getName();

	protected static KMSDebug debug = KMSDebug.getInstance();

	protected static boolean isSystemReadOnly;
	protected static final int[] READONLY_OPERATIONS;

	private static PropertyResource tpr;
	private static final int[] SUPPORTED_OBJECTS;
	private static final int[] SUPPORTED_OBJECTS_v11;

	private static final int[] SUPPORTED_OPERATIONS;

	private static final int[] SUPPORTED_OPERATIONS_v11;

	private static KMIPDataStruct serverInformation;

	private static final String[] SUPPORTED_APPLICATION_NAMESPACES;

	protected static SecureRandom kmipRandom;


	public void query(
			QueryResponsev11 res,
			boolean operations,
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			boolean extensionList,
			boolean extensionMap,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		int[] objs = null;
		int[] ops = null;
		String vendorID = null;
		String[] ans = null;


		if (operations) {
			// Read-only mode overrides the version-specific operation list. A v1.1 response then
			// advertises the same reduced set as a v1.0 one.
			if (isSystemReadOnly) {
				ops = READONLY_OPERATIONS;
			} else {
				// The response's runtime type picks the v1.1 or v1.0 operation list. A v1.1
				// response therefore must not be passed under its base type expecting v1.0
				// content.
				ops = res instanceof QueryResponsev11 ? SUPPORTED_OPERATIONS_v11 : SUPPORTED_OPERATIONS;
			}
			res.setOperation(ops);
		}
		if (objectTypes) {
			objs = res instanceof QueryResponsev11 ? SUPPORTED_OBJECTS_v11 : SUPPORTED_OBJECTS;
			res.setObjectType(objs);
		}
		if (serverInfo) {
			vendorID = getVendorId();
			res.setVendorIdentification(vendorID);
			// Only this overload adds server information to an existing response. The
			// QueryResponse overload below sets the vendor id alone.
			res.setServerInformation(getServerInfoDataStruct());
		}
		if (applicationNamespaces) {
			ans = SUPPORTED_APPLICATION_NAMESPACES;
			res.setApplicationNamespaces(ans);
		}

		// Extension information exists only on v1.1 responses and is requested only when one of
		// the two flags is set.
		if (res instanceof QueryResponsev11 && (extensionList || extensionMap)) {
			ArrayList<KMIPv11ExtensionInformation> extensionInformation = queryExtensionInformation(extensionList, extensionMap);
			res.setExtensionInformation(extensionInformation);
		}
	}

	@Override
	public QueryResponse query(
			boolean operations,
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			boolean extensionList,
			boolean extensionMap,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		int[] objs = null;
		int[] ops = null;
		String vendorID = null;
		String[] ans = null;
		ArrayList<KMIPv11ExtensionInformation> extensionInformation = null;


		if (operations) {
			if (isSystemReadOnly) {
				ops = READONLY_OPERATIONS;
			} else {
				ops = SUPPORTED_OPERATIONS;
			}
		}
		if (objectTypes) {
			objs = SUPPORTED_OBJECTS;
		}
		if (serverInfo) {
			vendorID = getVendorId();
		}
		if (applicationNamespaces) {
			ans = SUPPORTED_APPLICATION_NAMESPACES;
		}

		// This is always computed, unlike the v1.1 setter variants. When both flags are false the
		// method returns null, so the response carries null extension information.
		extensionInformation = queryExtensionInformation(extensionList, extensionMap);

		return new QueryResponsev11(ops, objs,
				vendorID, serverInformation,
				ans, extensionInformation);
	}

	@Override
	public QueryResponse query(
			boolean operations, 
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {

		// The v1.0 form delegates with both extension flags false, so its response never includes
		// extension information.
		return query(operations, objectTypes, serverInfo, applicationNamespaces, false, false, context, ext);
	}

	public void query(
			QueryResponse res,
			boolean operations,
			boolean objectTypes,
			boolean serverInfo,
			boolean applicationNamespaces,
			boolean extensionList,
			boolean extensionMap,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		rejectCriticalMessageExtension(context, ext);
		int[] objs = null;
		int[] ops = null;
		String vendorID = null;
		String[] ans = null;

		if (operations) {
			if (isSystemReadOnly) {
				ops = READONLY_OPERATIONS;
			} else {
				ops = res instanceof QueryResponsev11 ? SUPPORTED_OPERATIONS_v11 : SUPPORTED_OPERATIONS;
			}
			res.setOperation(ops);
		}
		if (objectTypes) {
			objs = res instanceof QueryResponsev11 ? SUPPORTED_OBJECTS_v11 : SUPPORTED_OBJECTS;
			res.setObjectType(objs);
		}
		if (serverInfo) {
			vendorID = getVendorId();
			res.setVendorIdentification(vendorID);
		}
		if (applicationNamespaces) {
			ans = SUPPORTED_APPLICATION_NAMESPACES;
			res.setApplicationNamespaces(ans);
		}
		// A plain QueryResponse silently ignores the extension flags.
		if (res instanceof QueryResponsev11 && (extensionList || extensionMap)) {
			ArrayList<KMIPv11ExtensionInformation> extInfo = queryExtensionInformation(extensionList, extensionMap);
			((QueryResponsev11)res).setExtensionInformation(extInfo);
		}
	}

	@Override
	public QueryResponse query(byte[] asyncCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		// No asynchronous operations are tracked here, so a query by correlation value always
		// fails after the extension check.
		throw noOutstandingOperationException();
	}



	@Override
	public void notify (String uniqueIdentifier,
			KMIPAttribute[] attributes,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException {
		rejectCriticalMessageExtension(context, ext);
		// Notify is always refused once the message extension has passed the check.
		throw new KMIPException(5, tpr.getString("CTGKM1515E"));
	}

	@Override
	public KMIPPutResponse put(
			String uniqueIdentifier,
			int putFunction,
			String replacedUniqueIdentifier,
			KMIPManagedObject co,
			KMIPAttribute[] attributes,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException {

		// Only the identifier is echoed back. The put function, object and attributes are not
		// acted on here.
		return new KMIPPutResponse(uniqueIdentifier);
	}




	/**
	 * The SecureRandom is static and shared, so access is serialized through this instance's lock.
	 * Each call yields 8 fresh bytes, 64 bits.
	 */
	private synchronized byte[] getRandomID() {
		byte[] b = new byte[8];
		kmipRandom.nextBytes(b); //generate 8 random bytes
		return b;
	}


	/**
	 * This returns null when there is no session or no header, so callers must handle a missing
	 * version.
	 */
	private static KMIPProtocolVersion getVersion(KMIPSessionContext session) {
		KMIPProtocolVersion answer = null;
		if (session != null) {
			KMIPHeader hdr = session.getHeader();
			if (hdr != null) {
				answer = hdr.getProtocolVersion();
			}
		}

		return answer;
	}



	/**
	 * This method is used to get preconfigured attributes from the template  
	 */
	private TreeSet<String> getTemplateAttributes(String templateName, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		TreeSet<String> a = new TreeSet<String>();
		String[] uuids = null; /* List of matched UUIDs */
		GetAttributeListResponse attrlist = null;
		KMIPAttribute attribute = null;

		if (templateName == null)  
			throw new KMIPException(256, "Template name is null");
		// The lookup matches on the Name attribute with the name type value 1 built here.
		attribute = new KMIPAttribute("Name", null, new Name(templateName, Integer.valueOf(1)));
		KMIPAttribute[] attributes = new KMIPAttribute[] {
				attribute,
		};
		uuids = locateSynchronous(null, null, null, attributes, context, ext);
		if (uuids == null || uuids.length == 0)
			throw new KMIPException(1, "No template with the given name could be found: " + templateName);
		// Duplicate template names are only traced, not rejected.
		if (uuids.length > 1)
			debug.trace("kmipserver", CLASS_NAME, "getTemplateAttributes", "Multiple Templates found with name '" + templateName + "'");

		for (int i=0; i < uuids.length; i++) { /* Get all matching templates */
			attrlist = getAttributeList(uuids[i], context, ext);
			a.addAll(attrlist.getAttributeNames());
		}
		return a;
	}


	/**
	 * Only non-null attributes are collected, in the fixed order below, followed by the custom
	 * attributes.
	 */
	private ArrayList<Attribute> getObjectAttributes(KMIPObject kobject) {
		int objectType = AdapterUtilities.getCryptographicObjectType(kobject.getObjectType());
		ArrayList<Attribute> attrlist = new ArrayList<Attribute>();

		// The template-only algorithm and length attributes are added only when both the type
		// check and the class check agree.
		if (objectType == 6 && kobject instanceof com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate) {
			com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate temp = (com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate) kobject;
			if (temp.getAlgorithm2() != null) attrlist.add(temp.getAlgorithm2());
			if (temp.getLength2() != null) attrlist.add(temp.getLength2());
		}

		if (kobject.getInitial() != null) attrlist.add(kobject.getInitial());

		if (kobject.getProcessStart() != null) attrlist.add(kobject.getProcessStart());
		if (kobject.getDeactivation() != null) attrlist.add(kobject.getDeactivation());
		if (kobject.getDestroy() != null) attrlist.add(kobject.getDestroy());
		if (kobject.getProtectStop() != null) attrlist.add(kobject.getProtectStop());
		if (kobject.getRevokeReason() != null) attrlist.add(kobject.getRevokeReason());
		if (kobject.getNames() != null) attrlist.add(kobject.getNames());
		if (kobject.getAlternativeNames() != null) attrlist.add(kobject.getAlternativeNames());
		if (kobject.getObjectGroups() != null) attrlist.add(kobject.getObjectGroups());
		if (kobject.getApplicationSpecificInformation() != null) attrlist.add(kobject.getApplicationSpecificInformation());
		if (kobject.getUsageMask() != null) attrlist.add(kobject.getUsageMask());
		if (kobject.getContactInformation() != null) attrlist.add(kobject.getContactInformation());

		// Custom attributes follow HashMap iteration order, so their position in the list is not
		// stable between runs.
		HashMap<String, Custom> cus = kobject.getCustoms();
		if (cus != null) {
			Iterator<String> iter = cus.keySet().iterator();
			while ( iter.hasNext() ) {
				attrlist.add( cus.get( iter.next() ) );
			}
		}
		return attrlist;
	}

	/**
	 * Each class test runs in order and the first match throws, so a subclass must be listed
	 * before its superclass or it will never be reached. If nothing matches, including a
	 * RuntimeException with no suitable cause, the method returns normally and the caller must
	 * deal with the exception.
	 */
	protected void handleException( Exception e )
			  throws KMIPException
	{ 
	   if ( e instanceof KMIPException ) throw (KMIPException)e;
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.AuthenticationException ) throw new KMIPException( 3, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.AuthorizationException ) throw new KMIPException( 12, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException ) throw new KMIPException( -2147483642, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.CryptoFailureException ) throw new KMIPException( 10, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.FeatureNotSupportedException) throw new KMIPException( 8, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.GeneralFailureException) throw new KMIPException( 256, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.IllegalCharacterException) throw new KMIPException( -2147483644, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.IllegalOperationException) throw new KMIPException( 11, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.IndexOutOfBoundsException) throw new KMIPException( 14, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidFieldException) throw new KMIPException( 7, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidMessageException) throw new KMIPException( 4, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.InvalidValueException) throw new KMIPException( 7, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ItemNotFoundException) throw new KMIPException( 1, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ItemTooLargeException) throw new KMIPException( -2147483645, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.MissingDataException) throw new KMIPException( 6, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ObjectArchivedException) throw new KMIPException( 13, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.OperationCanceledException) throw new KMIPException( 9, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.OperationNotSupportedException) throw new KMIPException( 5, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.TooManyValuesException) throw new KMIPException( -2147483641, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.ResponseTooLargeException) throw new KMIPException( 2, e.getMessage() );
	   if ( e instanceof com.ibm.tklm.common.exception.kmip.KeyNotBackedUpException) throw new KMIPException( -2147483640, e.getMessage() );
	   // A RuntimeException is only translated when its cause is the common-layer KMIPException.
	   // That cause's localized message is then reported under code 7.
	   if ( e instanceof RuntimeException ) {
			Throwable wrappedT = e.getCause();
			if (wrappedT != null && wrappedT instanceof com.ibm.tklm.common.exception.kmip.KMIPException) {
				com.ibm.tklm.common.exception.kmip.KMIPException wrappedKE = (com.ibm.tklm.common.exception.kmip.KMIPException)wrappedT;
				String thatMsg = wrappedKE.getLocalizedMessage();
				throw new KMIPException( 7, thatMsg);
			}
		}
	}
	

	
	/**
	 * The three arrays are parallel: index i of the names, tags and types describe one extension,
	 * so they must keep the same length and order. With both flags set the result holds 18
	 * entries: 9 name-only entries, then 9 entries with tag and type. With neither flag set it
	 * returns null.
	 */
	protected ArrayList<KMIPv11ExtensionInformation> queryExtensionInformation(boolean extensionList, boolean extensionMap) throws KMIPException {
		String[] extensionNames = {"TKLM_DEVICE_METADATA", "TKLM_DEVICE_METADATA_VERSION", "TKLM_DEVICE_METADATA_SERIAL_NUMBER", "TKLM_DEVICE_METADATA_DEVICE_GROUP", "TKLM_DEVICE_METADATA_DEVICE_TEXT", 
				"TKLM_DEVICE_METADATA_MACHINE_ID", "TKLM_DEVICE_METADATA_MEDIA_ID", "TKLM_DEVICE_METADATA_WORLDWIDE_NAME", "TKLM_DEVICE_METADATA_MACHINE_TEXT"};
		int[] extensionTags = {0x540001, 0x540002, 0x540003, 0x540004, 0x540005,
				0x540006, 0x540007, 0x540008, 0x540009};
		int[] extensionTypes = {2, 2, 2, 2, 2,
				2, 2, 2, 2};
		ArrayList<KMIPv11ExtensionInformation> extensionInformation = null;
		// List entries carry only the name. Tag and type stay null so a name-only listing is
		// distinct from the map form.
		if (extensionList) {
			extensionInformation = new ArrayList<KMIPv11ExtensionInformation>();
			for (int i=0; i<extensionNames.length; i++) {
				extensionInformation.add(new KMIPv11ExtensionInformation(extensionNames[i], null, null));
			}
		}

		// This reuses the list built above so the map entries are appended after the name-only
		// entries rather than replacing them.
		if (extensionMap) {
			if (extensionInformation == null) {
				extensionInformation = new ArrayList<KMIPv11ExtensionInformation>();
			}
			for (int i=0; i<extensionNames.length; i++) {
				extensionInformation.add(new KMIPv11ExtensionInformation(extensionNames[i], extensionTags[i], extensionTypes[i]));
			}
		}

		return extensionInformation;
	}

	@Override
	public int getOperation(
			byte[] asynchCorrelationValue,
			KMIPSessionContext context,
			KMIPMessageExtension ext)
	throws KMIPException, KMIPPendingException {
		// This always answers 0, whatever correlation value is given.
		return 0;
	}


	/**
	 * A null or empty input is returned as the same reference. Otherwise a new list is built and
	 * the input is left unchanged. The names tested below are dropped from what a v1.0 client
	 * sees.
	 */
	private ArrayList<Attribute> filterTo10Attributes(ArrayList<Attribute> attributes) {
		ArrayList<Attribute> filteredAttrs = attributes;

		if (attributes != null && attributes.size() > 0) {
			filteredAttrs = new ArrayList<Attribute>(attributes.size());
			for (int i=0; i<attributes.size(); i++) {
				if (attributes.get(i).getAttributeName().equals(Attribute.Types.FRESH_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.RNG_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_LENGTH.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_ISSUER.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
					continue;
				}
				filteredAttrs.add(attributes.get(i));
			}
		}
		return filteredAttrs;
	}


	/**
	 * As with the v1.0 filter, a null or empty input is returned as is. Each certificate
	 * identifier, issuer or subject attribute is kept only when its matching flag is true. The
	 * remaining listed names are always dropped.
	 */
	private ArrayList<Attribute> filterTo11Attributes(ArrayList<Attribute> attributes, boolean newCid, boolean newCis, boolean newCSub) {
		ArrayList<Attribute> filteredAttrs = attributes;

		if (attributes != null && attributes.size() > 0) {
			filteredAttrs = new ArrayList<Attribute>(attributes.size());
			for (int i=0; i<attributes.size(); i++) {
				if (attributes.get(i).getAttributeName().equals(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.RNG_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName()) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName()) ||
						(!newCid && attributes.get(i).getAttributeName().equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) ||
						(!newCis && attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) ||
						(!newCSub && attributes.get(i).getAttributeName().equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) ||
						attributes.get(i).getAttributeName().equals(Attribute.Types.ALTERNATIVE_NAME.getName())) {
					continue;
				}
				filteredAttrs.add(attributes.get(i));
			}
		}
		return filteredAttrs;
	}

}
