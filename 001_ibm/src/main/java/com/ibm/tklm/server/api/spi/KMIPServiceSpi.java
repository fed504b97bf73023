package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.AttributeInstanceNotFoundException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.PreexistingAttributeException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidMessageException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.exception.kmip.KeyNotBackedUpException;
import com.ibm.tklm.common.exception.kmip.MissingDataException;
import com.ibm.tklm.common.exception.kmip.ObjectArchivedException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.Locatev13Response;
import com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate.AttributeDateValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason.RevocationReasonValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State.StateValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask.UsageMaskValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer.IssuerValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPTemplateService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.KeyPairOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.OpaqueObjectOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.AuditHelper;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.kmip.KmipApiUtil.Ranges;
import com.ibm.tklm.server.api.kmip.StateHelper;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.tklm.server.db.vobjects.KMTObjectToClientRelation;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.Key;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.Subject;

/**
 * This is the KMIP Service
 * 
 * 
 */
public abstract class KMIPServiceSpi {

	protected KeyOperationService keyService;
	protected CertificateOperationService certService;
	protected OpaqueObjectOperationService opaqueObjectService;
	protected KMIPTemplateService templService;
	protected KSKeyStoreInterface ks;
	protected KeyStoreService ksService;
	protected KLMKeyStore keyStore = null;
	protected AuthorizationService authzService = null;
	protected Config config;

	protected KMIPDataStoreLocal kmipStore = null;
	protected DataStoreLocal store = null;

	// service for key pairs
	private KeyPairOperationService keyPairService;
	
	// debug handler
	private static KMSDebug debug = KMSDebug.getInstance();
	private static String CLASS_NAME = KMIPServiceSpi.class.getName();
	private static Subject serverSubject = null;
	
	private ClientService clientSvc;

	/** The name of the default group applied when one is not set */
	private static final String DEFAULT_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

	/**
	 * Constructor. Initializes security and any domain-specific configuration.
	 * 
	 * @throws KLMException
	 */
	public KMIPServiceSpi() throws KLMException {

		// initialize
		init();

	}

	/**
	 * Get a specific KMIP object by UUID.
	 * @param uuidS The UUID of the desired item.
	 * @param context The user session information.
	 * @return The KMIP object.
	 * @throws KLMException
	 */
	public KMIPObject get(final String uuidS, KLMUserSession context)
			throws KLMException {
		String methodName = "get(String, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;
		KLMOperation op = null;
		boolean kmipCaller = false;
		boolean hasDeviceMetadata = false;
		
		// save the alias in case we can't get the object, and thus can't get the alias
		String alias = null;

		try {
			try {

				// determine whether caller is a KMIP client.
				if ((context != null) && (context instanceof KMIPUserSession)) {
					if (((KMIPUserSession) context).getDeviceMetadata() != null) {
						hasDeviceMetadata = true;
					}
					op = KLMOperation.KMIP_Get;
					kmipCaller = true;
				}

				// get object String as a key if it matches designated key stem.
				if (uuidS.startsWith("KEY")) {
					if (op == null)
						op = KLMOperation.Key_List;

					kmipObject = (KLMKey) ContextManagerFactory.getInstance()
							.runAsSpecified(this.serverSubject,
									new PrivilegedExceptionAction<KMIPObject>() {
										public KMIPObject run() throws Exception {
											try {
												return keyService.getKeyWithKeyMaterial(null, uuidS);
											} catch (Exception e) {
												debug.trace("klmapi", CLASS_NAME, "get(String, KLMUserSession)", e);
												throw e;
											}
										}
									});

					if (kmipObject != null) {
						KLMKey tempKey = (KLMKey) kmipObject;
						tempKey.getType();
						if (tempKey.getKeyMaterial() == null) {
							tempKey.getState();
						}
						alias = tempKey.getAlias();
						

						// only allow to send the key back to KMIP client, if the key is backed up already.
						if (hasDeviceMetadata
								&& !validateBackupStatus(tempKey)) {
							throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { uuidS });
						}
						// only allow to send the key back to KMIP client, if the key is released already.
						if (hasDeviceMetadata
								&& !validateReleaseStatus(tempKey)) {
							throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { uuidS });
						}

						// Check if the affinity matches for DS5K device
						if (hasDeviceMetadata) {
								
							DeviceMetadata deviceMetadata = ((KMIPUserSession) context).getDeviceMetadata();
							checkDS5KKeyAccess(deviceMetadata, uuidS);
						}
					}

				} else if (uuidS.startsWith("K_SEC_DATA")) {
					if (op == null)
						op = KLMOperation.KMIP_Get;
					SecretData secretData = kmipStore.getSecretData(uuidS,
							KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					if (secretData == null)
						throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
					alias = secretData.getAlias();
					if ((alias == null) || ("NOT_AN_ALIAS".equals(alias))) {
						throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
					} else {
						authzService.checkPermission(context, op, new KMIPResourceObject(secretData));
					}
					kmipObject = secretData;

				} else if (uuidS.startsWith("CERTIFICATE")) {
					
					if (op == null)
						op = KLMOperation.Certificate_List;

					kmipObject = (KLMCertificate) ContextManagerFactory.getInstance()
							.runAsSpecified(this.serverSubject,
									new PrivilegedExceptionAction<KLMCertificate>() {
										public KLMCertificate run() throws Exception {
											try {
												return certService.searchCertificate(null, uuidS);
											} catch (Exception e) {
												debug.trace("klmapi", CLASS_NAME,
														"get(String, KLMUserSession)", e);
												throw e;
											}
										}
									});

					if (kmipObject != null) {
						alias = ((KLMCertificate) kmipObject).getAlias();

						// only allow to send the certificate back to KMIP client, if it is backed up already.
						if (hasDeviceMetadata
								&& !validateBackupStatus((KLMCertificate) kmipObject)) {
							throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { uuidS });
						}

						// only allow to send the certificate back to KMIP client, if it is released already.
						if (hasDeviceMetadata
								&& !validateReleaseStatus((KLMCertificate) kmipObject)) {
							throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { uuidS });
						}

					}
					
				} else if (uuidS.startsWith("K_TEMPLATE")) {
						if (op == null)
						op = KLMOperation.KMIP_Get;
					kmipObject = kmipStore.getTemplate(uuidS,
							KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				} else if (uuidS.startsWith("K_OPQ_OBJ")) {
					if (op == null)
						op = KLMOperation.KMIP_Get;
					OpaqueObject opaqueObj = kmipStore.getOpaqueObject(uuidS,
							KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					if (opaqueObj == null)
						throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
					else {
						authzService.checkPermission(context, op, new KMIPResourceObject(opaqueObj));
					}
					kmipObject = opaqueObj;
				} else {
					throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
				}

				// check permissions for caller to do a get
				authzService.checkPermission(context, op, new KMIPResourceObject(kmipObject));
				
			} catch (PrivilegedActionException pae) {
				Exception e = pae.getException();
				if (e instanceof ObjectDoesNotExistException) {
					throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
				} else if (e instanceof KLMAuthorizationException) {
					KLMAuthorizationException kae = ((KLMAuthorizationException) e);
					throw new AuthorizationException(kae.getMessageID(),
							kae.getTokens());
				} else if (e instanceof KMIPException) {
					throw (KMIPException) e;
				} else if (e instanceof KLMException) {
					KLMException klme = ((KLMException) e);
					throw new GeneralFailureException(klme.getMessageID(),
							klme.getTokens());
				} else {
					throw new GeneralFailureException(e);
				}
			} catch (final ObjectDoesNotExistException odne) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			} catch (final KLMAuthorizationException kae) {
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} catch (final KMIPException ke) {
				throw ke;
			} catch (final KLMException e) {
				debug.trace("klmapi", CLASS_NAME, methodName, e);
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
			}

			/**
			 * Update the "fresh == true" simulation
			 */
			String deviceSerial = null;
			if (hasDeviceMetadata) {
				deviceSerial = ((KMIPUserSession) context).getDeviceMetadata().getDeviceSerialNumber();
			}
			if (kmipObject instanceof KLMManagedCryptoObjectBase) {
				KLMManagedCryptoObjectBase kmcob = (KLMManagedCryptoObjectBase) kmipObject;
				if (kmcob.getFreshYesNo()) {
					Attribute fresh = new CustomServer(Attribute.Types.FRESH_SIMULATION.getName(), "false");
					kmipStore.modifyAttribute(kmipObject.getObjectType().getObjectType(), uuidS, fresh);
				}
			}

			AuditHelper.auditThisOkObjectGet(
					this,
					kmipObject,
					methodName,
					uuidS,
					alias,
					deviceSerial,
					context);

			debug.exit("klmapi", CLASS_NAME, methodName);

			return kmipObject;
		} catch (final KMIPException e) {
			// audit the failure using the exception name without its "Exception" suffix
			String exceptionName = e.getClass().getSimpleName();
			final String EXCEPTION = "Exception";
			String error = exceptionName;
			if (error.endsWith(EXCEPTION)) {
				error = exceptionName.substring(0, exceptionName.lastIndexOf(EXCEPTION));
			}
			String deviceSerial = null;
			if (hasDeviceMetadata) {
				deviceSerial = ((KMIPUserSession) context).getDeviceMetadata().getDeviceSerialNumber();
			}
			AuditHelper.auditThisFailedObjectGet(
					this,
					kmipObject,
					error,
					e.getMessage(),
					methodName,
					uuidS,
					alias,
					deviceSerial,
					context);
			throw e;
		}
	}

	/**
	 * Get a set of attributes
	 * @param uuidS The UUID of the desired key.
	 * @param context The user session information.
	 * @return The set of attributes.
	 * @throws KMIPException
	 */
	public String[] getAttributeList(String uuidS, KLMUserSession context)
			throws KMIPException {
		String methodName = "getAttributeList(String, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;

		try {
			kmipObject = getInternalObject(uuidS, context,
					KLMOperation.KMIP_GetAttributeList);
		} catch (final KLMException e) {

			debug.trace("klmapi", CLASS_NAME, methodName, e);
			if (e instanceof ObjectDoesNotExistException)
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e instanceof KMIPException)
				throw (KMIPException) e;
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}

		if (kmipObject != null) {
			String[] tempNames = kmipObject.getAttributeNames();

			// see if Lease Time is there ... if not, need to add it
			boolean foundLease = false;
			for (int i = 0; i < tempNames.length; i++) {
				if (tempNames[i].equals("Lease Time")) {
					foundLease = true;
				}
			}

			if (!foundLease) {
				tempNames = addLeaseName(tempNames);
			}
			
			// add Original Creation Date
			tempNames = addOriginalCreationDate(tempNames);

			if (uuidS.startsWith("CERTIFICATE")) {
				if (kmipObject.getIssuer() != null) {
					tempNames = addOldCertificateIssuer(tempNames);
					tempNames = addOldCertificateIdentifier(tempNames);
				}
				
				if (kmipObject.getSubject() != null) {
					tempNames = addOldCertificateSubject(tempNames);
				}
			}
			
			debug.exit("klmapi", CLASS_NAME, methodName);
			return tempNames;
		}

		debug.exit("klmapi", CLASS_NAME, methodName);
		return null;
	}

	/**
	 * Add a new attribute to the designated object.
	 * @param uuidS The UUID of the desired item.
	 * @param attribute The attribute.
	 * @param context The user session information.
	 * @return The attribute.
	 * @throws KMIPException
	 */
	public Attribute addAttribute(String uuidS, Attribute attribute,
			KLMUserSession context) throws KMIPException {
		String shortName = "addAttribute";
		String methodName = "addAttribute(String, Attribute, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);
		
		KMIPObject kmipObject = null;
		KLMOperation op = KLMOperation.KMIP_AddAttribute;
		Attribute response = null;

		try {

			KmipApiUtil.validateReservedChars(attribute);
			
			// get object String as a key if it matches designated
			// key stem.

			kmipObject = getInternalObject(uuidS, context, op);
			ObjectTypes objectType = kmipObject.getObjectType()
					.getObjectType();

			/**
			 * Now check for allowed behavior
			 */
			TreeSet<String> givenAttr = new TreeSet<String>();
			givenAttr.add(attribute.getAttributeName());

			// Build the list of allowed ops given the type of user this
			// is.
			TreeSet<String> allowedAttrs = AttributeChecker
					.getAllowedAttributesList(
							OperationType.ADD_ATTRIBUTE.ordinal(),
							objectType.ordinal());

			KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttr,
					OperationType.ADD_ATTRIBUTE.ordinal(), context);

			// Note that we don't have to check authority here as it is already done in the getInternalObject() above

			//check for preexisting linked objects
			validateLinkedObjects(attribute);

			response = kmipStore.addAttribute(objectType, uuidS, attribute);
			
			AuditHelper.auditThisOkAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					response,
					context);
			
			debug.exit("klmapi", CLASS_NAME, methodName);

			return response;

		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);

			AuditHelper.auditThisFailedAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					attribute,
					context);
			
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if ((e instanceof DuplicateNameException)
					|| (e instanceof PreexistingAttributeException))
				throw new IllegalOperationException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(
						e.getMessageID(), e.getTokens());
			else if (e instanceof TklmDataStoreException)
				throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}
	}

	/**
	 * Remove an attribute from the designated object.
	 * @param uuidS The UUID of the desired object.
	 * @param attrName The name of the desired attribute.
	 * @param index The index of the desired attribute. 
	 * @param context The user session information.
	 * @return The removed attribute.
	 * @throws KMIPException
	 */
	public Attribute deleteAttribute(String uuidS, String attrName,
			Integer index, KLMUserSession context) throws KMIPException {

		String shortName = "deleteAttribute";
		String methodName = "deleteAttribute(String, String, Integer, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;
		KLMOperation op = KLMOperation.KMIP_DeleteAttribute;
		Attribute response = null;

		try {

			// get object String as a key if it matches designated
			// key stem.

			kmipObject = getInternalObject(uuidS, context, op);
			ObjectTypes objectType = kmipObject.getObjectType()
					.getObjectType();

			/**
			 * Now check for allowed behavior
			 */
			TreeSet<String> givenAttr = new TreeSet<String>();
			givenAttr.add(attrName);

			// Build the list of allowed ops given the type of user this
			// is.
			TreeSet<String> allowedAttrs = AttributeChecker
					.getAllowedAttributesList(
							OperationType.DELETE_ATTRIBUTE.ordinal(),
							objectType.ordinal());

			KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttr,
					OperationType.DELETE_ATTRIBUTE.ordinal(), context);

			Attribute.Types attrType = Attribute.Types.getType(attrName);

			// index can be null or 0 ...
			int idx = 0;
			if (index != null) {
				idx = (int) index;
			}

			int intIdx = idx;

			response = kmipStore.deleteAttribute(objectType, uuidS, attrType, attrName, intIdx);

			AuditHelper.auditThisOkAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					attrName,
					index,
					context);

		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);

			AuditHelper.auditThisFailedAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					attrName,
					index,
					context);

			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof AttributeInstanceNotFoundException)
				throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			else if (e instanceof TklmDataStoreException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}

		debug.exit("klmapi", CLASS_NAME, methodName);
		return response;
	}

	/**
	 * Get specific attributes of the designated key ...
	 * 
	 * @param uuidS
	 * @param attrNames
	 * @param context
	 * @return
	 * @throws KLMException
	 */
	public ArrayList<Attribute> getAttributes(String uuidS,
			ArrayList<String> attrNames, KLMUserSession context)
			throws KLMException {

		String methodName = "getAttributes(String, ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		ArrayList<Attribute> attrs = new ArrayList<Attribute>();

		try {
			// get object String as a key if it matches designated
			// key stem.
			KMIPObject kmipObject = getInternalObject(uuidS, context,
					KLMOperation.KMIP_GetAttributes);
			
			/**
			 * get all attributes on this key. if attrNames is empty, then get all, else get only 
			 * attributes that are on the list. Items not found are ignored.
			 */

			Map<String, Attribute> attrMap = kmipObject.getAttributeMap();
			
			//Add the Cryptographic Algorithm if object type is SecretData
			if(kmipObject.getObjectType().getObjectType() == ObjectTypes.SECRET_DATA)
			{
				new Algorithm(new Algorithm.AlgorithmValue(AlgorithmType.ONE_TIME_PAD.ordinal()));
				String cryptoAlgo = getCryptographicAlgorithmForSecretData(kmipObject);
				if(cryptoAlgo.equalsIgnoreCase("OneTimePad"))
				{
					Algorithm cryptoAlgoAttr = new Algorithm(AlgorithmType.ONE_TIME_PAD.name());
					attrMap.put("Cryptographic Algorithm", cryptoAlgoAttr);
				}
			}
			
			if ((attrNames == null) || (0 == attrNames.size())) {
				Iterator<Entry<String, Attribute>> iter = attrMap.entrySet()
						.iterator();

				// see if Lease Time is there... if not, must add it
				boolean foundLease = false;

				while (iter.hasNext()) {
					Entry<String, Attribute> entry = iter.next();
					attrs.add(entry.getValue());
					debug.trace("klmapi", CLASS_NAME, methodName, "adding "
							+ entry.getValue().getAttributeName());
					
					if (entry.getValue().getAttributeName().equals(
							Attribute.Types.LEASE_TIME.toString())) {
						foundLease = true;
					}
				}
				if (!foundLease) {
					attrs.add(new LeaseTime(KMIPObject.defaultLeaseTime));
				}
			} else {

				/**
				 * Collect the requested attributes. A name requested twice is
				 * an error. The "simulation" attributes are mapped to their
				 * internal names first, and the old certificate attributes are
				 * skipped.
				 */
				Map<String, String> mapAttrNames = new HashMap<String, String>(attrNames.size());

				Iterator<String> iter = attrNames.iterator();

				while (iter.hasNext()) {
					String entry = iter.next();

					// some 1st class attributes we must insert by hand
					if (entry.equals("Fresh")) {
						entry = Attribute.Types.FRESH_SIMULATION.getName();
					} else if (entry.equals("Key Value Present")) {
						entry = Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName();
					} else if (entry.equals("Key Value Location")) {
						entry = Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName();
					} else if (entry.equals("Random Number Generator")) {
						entry = Attribute.Types.RNG_SIMULATION.getName();
					}

					// grab attribute after screening out funky "simulation" attributes.
					debug.trace("klmapi", CLASS_NAME, methodName, "asking for " + entry);
					if (null == mapAttrNames.get(entry)) {
						mapAttrNames.put(entry, entry);
						if ((!entry.equals(Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName())) && 
								(!entry.equals(Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName())) &&
								(!entry.equals(Attribute.Types.OLD_CERTIFICATE_ISSUER.getName()))) {
							Attribute attr = attrMap.get(entry);
							if ((attr == null) && (entry.equals(Attribute.Types.LEASE_TIME.toString()))) {
								attr = new LeaseTime(KMIPObject.defaultLeaseTime);
							}
							if (attr != null) {
								debug.trace("klmapi", CLASS_NAME, methodName, "adding "
										+ attr.getAttributeName());
								attrs.add(attr);
							}
						}
					} else {
						// duplicate attribute name
						throw new InvalidMessageException();
					}
				}
			}
		} catch (final KMIPException ke) {
			debug.exit("klmapi", CLASS_NAME, methodName);
			throw ke;
		}

		debug.exit("klmapi", CLASS_NAME, methodName);
		return attrs;
	}

	/**
	 * Modify the value of an attribute belonging to the designated object.
	 * @param uuidS The UUID of the desired object.
	 * @param attribute The attribute.
	 * @param context The user session information.
	 * @return The attribute.
	 * @throws KMIPException
	 */
	public Attribute modifyAttribute(String uuidS, Attribute attribute,
			KLMUserSession context) throws KMIPException {
		String shortName = "modifyAttribute";
		String methodName = "modifyAttribute(String, Attribute, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;
		KLMOperation op = KLMOperation.KMIP_Modify;
		Attribute response = null;

		try {

			KmipApiUtil.validateReservedChars(attribute);

			// get object String as a key if it matches designated
			// key stem.

			kmipObject = getInternalObject(uuidS, context, op);

			/**
			 * The current date
			 */
			Date now = Calendar.getInstance().getTime();
			/**
			 * Determine the state of the object
			 */
			StateType stateType = StateHelper.getState(kmipObject, now);

			/**
			 * If the state is not PRE_ACTIVE, the Activation Date cannot be modified.
			 */
			if (!StateType.PRE_ACTIVE.equals(stateType)
					&& attribute.getAttributeName().equals("Activation Date"))
				throw new AuthorizationException();

			ObjectTypes objectType = kmipObject.getObjectType()
					.getObjectType();

			/**
			 * Now check for allowed behavior
			 */
			TreeSet<String> givenAttr = new TreeSet<String>();
			givenAttr.add(attribute.getAttributeName());

			// Build the list of allowed ops given the type of user this
			// is.
			TreeSet<String> allowedAttrs = AttributeChecker
					.getAllowedAttributesList(
							OperationType.MODIFY_ATTRIBUTE.ordinal(),
							objectType.ordinal());

			KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttr,
					OperationType.MODIFY_ATTRIBUTE.ordinal(), context);

			//check for preexisting linked objects
			validateLinkedObjects(attribute);

			response = kmipStore.modifyAttribute(objectType, uuidS, attribute);

			AuditHelper.auditThisOkAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					response,
					context);

		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			
			AuditHelper.auditThisFailedAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					attribute,
					context);

			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new IllegalOperationException(e.getMessageID(),
						e.getTokens());
			else if (e instanceof AttributeInstanceNotFoundException)
				throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			else if (e instanceof TklmDataStoreException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}

		debug.exit("klmapi", CLASS_NAME, methodName);
		return response;
	}

	/**
	 * Set the value of the Activation Date attribute of the designated object.
	 * @param uuidS The UUID of the designed object.
	 * @param context The user session information.
	 * @throws KMIPException
	 */
	public void activate(String uuidS, KLMUserSession context)
			throws KMIPException {

		String shortName = "activate";
		String methodName = "activate(String, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kobj = null;
		Date now = Calendar.getInstance().getTime();
		Activation activation = new Activation(now);
		try {
			// get object String as a key if it matches designated key stem.
			if (uuidS.startsWith("K_TEMPLATE")) {
				//Activate not valid operation for Templates, throw exception
				throw new IllegalOperationException("CTGKM1551E", new Object[] {OperationType.ACTIVATE.name(), ObjectTypes.TEMPLATE.name()});
			} 
			kobj = getInternalObject(uuidS, context, KLMOperation.KMIP_Activate);
			ObjectTypes objectType = kobj.getObjectType().getObjectType();

			/**
			 * If the object specified is archived ...
			 */
			if (StateHelper.isArchived(kobj))
				throw new ObjectArchivedException();

			/**
			 * Determine the state of the object
			 */
			StateType stateType = StateHelper.getState(kobj, now);

			/**
			 * If the object is not in PreActive state ...
			 */
			if (!StateType.PRE_ACTIVE.equals(stateType))
				throw new AuthorizationException();

			kmipStore.addAttribute(objectType, uuidS, activation);
			
			AuditHelper.auditThisOkAttrChange(
					this,
					kobj,
					shortName,
					uuidS,
					activation,
					context);

		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);

			AuditHelper.auditThisFailedAttrChange(
					this,
					kobj,
					shortName,
					uuidS,
					activation,
					context);
			
			if (e instanceof ObjectDoesNotExistException)
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e instanceof KMIPException)
				throw (KMIPException) e;
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/**
	 * Revoke the designated object.
	 * @param uuidS The UUID of the desired object.
	 * @param reason The reason code.
	 * @param message The message causing the revocation.
	 * @param compromiseOcc The compromise date.
	 * @param context The user session information.
	 * @throws KMIPException
	 */
	public void revoke(String uuidS, Integer reason, String message,
			java.util.Date compromiseOcc, KLMUserSession context)
			throws KMIPException {
		//
		// A change is made in two cases only:
		//
		// 1) reason code is KEY_COMPROMISE and a compromise occurrence date
		// is given.
		// 2) reason code is NOT KEY_COMPROMISE and the DeactivateDate must be set

		String shortName = "revoke";
		String methodName = "revoke(String, Integer, String, Date, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		/**
		 * Any further change to the state must not be applied to Templates, return error
		 */
		if (uuidS.startsWith("K_TEMPLATE")) {
			throw new IllegalOperationException("CTGKM1551E", new Object[] {OperationType.REVOKE.name(), ObjectTypes.TEMPLATE.name()});
		} 
		
		KMIPObject kmipObject = getInternalObject(uuidS, context, KLMOperation.KMIP_Revoke);

		/**
		 * If the object is archived ...
		 */
		if (StateHelper.isArchived(kmipObject))
			throw new ObjectArchivedException();

		/**
		 * If the RevocationReason is already set, the request is rejected.
		 */
		RevocationReason prevRevocation = kmipObject.getRevokeReason();
		if (prevRevocation != null)
			throw new IllegalOperationException();
		
		ObjectTypes objectType = kmipObject.getObjectType().getObjectType();

		Attribute revocationReason = new RevocationReason(reason, message);
		
		ReasonCodeType reasonCodeType 
			= ((RevocationReasonValue)revocationReason.getValue()).getReasonCodeType();

		/**
		 * The current date and time.
		 */
		Date now = Calendar.getInstance().getTime();

		Attribute dateAttr = null; 
		
		if (ReasonCodeType.KEY_COMPROMISE.equals(reasonCodeType)
				&& (compromiseOcc != null)) {
			dateAttr = new CompromiseOccurrence(compromiseOcc);
		} else {
			dateAttr = new Deactivation(now);
		}
		
		Attribute auditThisOnFail = null;

		try {
			if (ReasonCodeType.KEY_COMPROMISE.equals(reasonCodeType)) {

				if (compromiseOcc == null)
					throw new MissingDataException();

				kmipStore.addAttribute(objectType, uuidS, revocationReason);
				
				AuditHelper.auditThisOkAttrChange(
						this,
						kmipObject,
						shortName,
						uuidS,
						revocationReason,
						context);

				Attribute fCompromiseDate 
					= new Compromise(now);
				
				kmipStore
						.addAttribute(objectType, uuidS, fCompromiseDate);
				
				AuditHelper.auditThisOkAttrChange(
						this,
						kmipObject,
						shortName,
						uuidS,
						fCompromiseDate,
						context);
				
				kmipStore.addAttribute(objectType, uuidS, dateAttr);

				AuditHelper.auditThisOkAttrChange(
						this,
						kmipObject,
						shortName,
						uuidS,
						dateAttr,
						context);
				
			} else {
				/**
				 * Deactivation date not already set.
				 */
				Deactivation prevDeactivation = kmipObject.getDeactivation();
				if (prevDeactivation == null) {
					
					kmipStore.addAttribute(objectType, uuidS, revocationReason);

					AuditHelper.auditThisOkAttrChange(
							this,
							kmipObject,
							shortName,
							uuidS,
							revocationReason,
							context);
					
					kmipStore.addAttribute(objectType, uuidS, dateAttr);

					AuditHelper.auditThisOkAttrChange(
							this,
							kmipObject,
							shortName,
							uuidS,
							dateAttr,
							context);
					
				} else if (prevDeactivation.getValue()
						.getDate().getTime() > now.getTime()) {

					kmipStore.addAttribute(objectType, uuidS, revocationReason);
					
					AuditHelper.auditThisOkAttrChange(
							this,
							kmipObject,
							shortName,
							uuidS,
							revocationReason,
							context);

					kmipStore.modifyAttribute(objectType, uuidS, dateAttr);
					
					AuditHelper.auditThisOkAttrChange(
							this,
							kmipObject,
							shortName,
							uuidS,
							dateAttr,
							context);
				}
			}
		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			
			AuditHelper.auditThisFailedAttrChange(
					this,
					kmipObject,
					shortName,
					uuidS,
					dateAttr,
					context);
			
			if (e instanceof ObjectDoesNotExistException)
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e instanceof KMIPException)
				throw (KMIPException) e;
			else
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}

	}

	/**
	 * Set the state of the designated object to destroyed. 
	 * @param uuidS
	 * @param context
	 * @throws KMIPException
	 */
	public void destroy(String uuidS, KLMUserSession context)
			throws KMIPException {

		String methodName = "destroy(String, KLMUserSession)";

		debug.entry("klmapi", CLASS_NAME, methodName);

		KLMOperation op = KLMOperation.KMIPObj_Delete;

		KMIPObject destroyedObject = null;

		try {
			if (uuidS.startsWith("KEY")) {

				KLMKey key = null;

				if ((context != null) && (context instanceof KMIPUserSession)) {
					key = (KLMKey) ContextManagerFactory.getInstance()
							.runAsSpecified(serverSubject,
									new PrivilegedExceptionAction<KLMKey>() {
										public KLMKey run()
												throws Exception {
											return keyService.searchKey(null,
													uuidS);
										}
									});
				} else
					key = keyService.searchKey(context, uuidS);

				if (key == null)
					throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});

				destroyedObject = key;
				
				final KLMKey fKey = key;

				if (StateHelper.isArchived(key))
					throw new ObjectArchivedException();
		
				Date now = Calendar.getInstance().getTime();
				StateType stateType = StateHelper.getState(key, now);

				/**
				 * Pre-Active, Deactivated, Compromised
				 */
				if (!(StateType.PRE_ACTIVE.equals(stateType)
						|| StateType.DEACTIVATED.equals(stateType) || StateType.COMPROMISED
						.equals(stateType)))
					throw new AuthorizationException();

				op = KLMOperation.KMIP_Destroy;
				authzService.checkPermission(context,op, new KMIPResourceObject(key));

				// aka lookup and delete

				ContextManagerFactory.getInstance().runAsSpecified(
						serverSubject, new PrivilegedExceptionAction<Object>() {
							public Object run()
									throws Exception {
								keyService.destroyKey(null, fKey);
								return null;
							}
						});

			} else if (uuidS.startsWith("K_SEC_DATA")) {
				boolean kmipCaller = (context != null)
						&& (context instanceof KMIPUserSession);

				if (!kmipCaller) {
					authzService.checkPermission(context, op,
							new KMIPResourceObject(new SecretData()));
				}

				SecretData secretData = kmipStore.getSecretData(uuidS,
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				if (secretData == null)
					throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
				destroyedObject = secretData;
				
				if (kmipCaller) {
					// Check if Authorized for this kind of Object or not ...
					if (StateHelper.isArchived(secretData))
						throw new ObjectArchivedException();
	
					Date now = Calendar.getInstance().getTime();
					StateType stateType = StateHelper.getState(secretData, now);
					/**
					 * Only Pre-Active or Deactivated objects can be destroyed.
					 */
					if (StateType.DESTROYED.equals(stateType)
							|| ((!StateType.DEACTIVATED.equals(stateType)
							&& (!StateType.PRE_ACTIVE.equals(stateType)))))
						throw new AuthorizationException();
	
					op = KLMOperation.KMIP_Destroy;
					// Check for operation authorization permission
					authzService.checkPermission(context, op,
							new KMIPResourceObject(secretData));

				}

				// finally ... get rid of it
				kmipStore.delete(ObjectType.ObjectTypes.SECRET_DATA,
						secretData.getUUID());
				if (secretData.getKeyStoreId() != null)
					APIUtil.getDataStore().removeKeyMaterial(
							secretData.getUUID());
			
				AuditHelper.auditThisOkObjectChange(
						this,
						destroyedObject,
						op.getName(),
						uuidS,
						context);
				
			} else if (uuidS.startsWith("CERTIFICATE")) {

				KLMCertificate cert = null;

				if ((context != null) && (context instanceof KMIPUserSession)) {
					cert = (KLMCertificate) ContextManagerFactory.getInstance()
							.runAsSpecified(
									serverSubject,
									new PrivilegedExceptionAction<KLMCertificate>() {
										public KLMCertificate run()
												throws KLMException {
											return certService
													.searchCertificate(null,
															uuidS);
										}
									});

				} else {
					cert = certService.searchCertificate(context, uuidS);
				}

				if (cert == null)
					throw new ItemNotFoundException();

				if ((context != null) && (context instanceof KMIPUserSession)) {
					// Check if Authorized for this kind of Object or not ...
					if (StateHelper.isArchived(cert))
						throw new ObjectArchivedException();

					Calendar.getInstance().getTime();

					final KLMCertificate certToDestroy = cert;
					// Check for operation authorization permission
					authzService.checkPermission(
							context,
							KLMOperation.KMIP_Destroy,
							new KMIPResourceObject(cert));
					ContextManagerFactory.getInstance().runAsSpecified(
							serverSubject,
							new PrivilegedExceptionAction<Object>() {
								public Object run() throws KLMException {
									certService.destroyCertificate(null,
											certToDestroy);
									return null;
								}
							});
				} else {
					certService.destroyCertificate(context, cert);
				}
				
				
				
			} else if (uuidS.startsWith("K_TEMPLATE")) {
				KMIPTemplateService kts = ServiceFactory
						.getKMIPTemplateService();
				kts.setContextInfo(context);
				kts.deleteByUuid(uuidS);
			} else if (uuidS.startsWith("K_OPQ_OBJ")) {
				
				final OpaqueObject opaqueObj = opaqueObjectService.getOpaqueObject(uuidS, 
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				
				if(opaqueObj == null)
					throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
				else {
					op = KLMOperation.KMIP_Destroy;
					authzService.checkPermission(context, op, new KMIPResourceObject(opaqueObj));
				}
				
				//Destroy the OpaqueObject
				
				ContextManagerFactory.getInstance().runAsSpecified(
						serverSubject, new PrivilegedExceptionAction<Object>() {
							public Object run() throws Exception {
								opaqueObjectService.destroyOpaqueObject(opaqueObj);
								return null;
							}
						});
				
			}else {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			}
		} catch (final Exception e0) {
			Exception e2 = e0;

			debug.trace("klmapi", CLASS_NAME, methodName, e2);

			if (e2 instanceof PrivilegedActionException) {
				Throwable t = ((PrivilegedActionException) e2).getCause();
				if (t instanceof Exception) {
					e2 = (Exception) t;
				}
			}
			
			if (!uuidS.startsWith("KEY")) {
				AuditHelper.auditThisFailedObjectChange(
						this,
						destroyedObject,
						op.getName(),
						uuidS,
						context);
			}

			if (e2 instanceof ObjectDoesNotExistException)
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e2 instanceof KMIPException)
				throw (KMIPException) e2;
			else if (e2 instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = ((KLMAuthorizationException) e2);
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} else if (e2 instanceof KLMException) {
				KLMException klme = ((KLMException) e2);
				throw new GeneralFailureException(klme.getMessageID(),
						klme.getTokens());
			} else {
				throw new GeneralFailureException(e2);
			}
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/**
	 * Find keys that match the specified arguments.
	 * @param maxItems The maximum number of items to return.
	 * @param storageStatusMask An integer specifying the storage location(s) to search.
	 * @param attributes The attribute criteria that must be satisfied.
	 * @param offset The offset of the first item to return.
	 * @param context
	 * @return The UUIDs of the matching objects.
	 * @throws KLMException
	 */
	public Locatev13Response locate(Integer maxItems, Integer storageStatusMask,
			Attribute[] attributes, Integer offset, KLMUserSession context)
			throws KLMException {
		String methodName = "locate(Integer, Integer, Attribute[], Integer, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);
		

		/**
		 * The device metadata for all locate() operations is obtained from the
		 * context.
		 */
		CountHolder cntHolder = new CountHolder();
		Collection<KMIPObject> objs = locate(maxItems, storageStatusMask, attributes, context, false,
				(offset == null ? 0 : offset.intValue()),
				(maxItems == null ? Integer.MAX_VALUE : maxItems.intValue()), null, null, true, cntHolder);

		// Getting Device Metadata from User session
		DeviceMetadata deviceMetaData = null;
		if ((context != null) && (context instanceof KMIPUserSession)) {
			deviceMetaData = ((KMIPUserSession) context).getDeviceMetadata();
		}

		Collection<String> uuidList = new Vector<String>();
		for (KMIPObject obj : objs) {
			/**
			 * Only return objects the user is authorized on
			 */
			try {
				authzService.checkPermission(context, KLMOperation.KMIP_Locate,
						new KMIPResourceObject(obj));
			} catch (KLMAuthorizationException kae) {
				continue;
			}
			if ((deviceMetaData != null) && obj.getUUID().startsWith("KEY")) {
				try {
					checkDS5KKeyAccess(deviceMetaData, obj.getUUID());
				} catch (KLMException e) {
					continue;
				}
			}
			uuidList.add(obj.getUUID());
		}
		String[] uuids = uuidList.toArray(new String[0]);
		debug.exit("klmapi", CLASS_NAME, methodName);
		return new Locatev13Response(cntHolder.getCount(), uuids);
	}

	/**
	 * The Locate operation is used to obtain the IDs of managed objects that
	 * match the specified attribute values.
	 * @param maxItems
	 * @param storageStatusMask
	 * @param attributes
	 * @param context
	 * @return String[]
	 * @throws KLMException
	 */

	public String[] locate(Integer maxItems, Integer storageStatusMask,
			Attribute[] attributes, KLMUserSession context)
			throws KLMException {
		String methodName = "locate(Integer, Integer, Attribute[], KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		Collection<KMIPObject> kmipObjects = locate(maxItems, storageStatusMask,
				attributes, context, false);

		Collection<String> uuids = new Vector<String>();
		Iterator<KMIPObject> kmipIter = kmipObjects.iterator();
		while (kmipIter.hasNext()) {
			KMIPObject kmipObject = kmipIter.next();
			debug.trace("klmapi", CLASS_NAME, methodName, kmipObject.toString());
			
			/**
			 * Only return objects the user is authorized on
			 */
			try {
				authzService.checkPermission(context, KLMOperation.KMIP_Locate,
						new KMIPResourceObject(kmipObject));
			} catch (KLMAuthorizationException kae) {
				continue;
			}

			// Getting Device Metadata from User session
			DeviceMetadata deviceMetaData = null;
			if ((context != null) && (context instanceof KMIPUserSession)) {
				deviceMetaData = ((KMIPUserSession) context).getDeviceMetadata();
			}
			if(deviceMetaData != null)
			{
				//Check for userSession if the client is a DS5000 device
				String uuid = kmipObject.getUUID();
				if (uuid.startsWith("KEY")) {
					try {
						checkDS5KKeyAccess(deviceMetaData, uuid);
					} catch(KLMException e) {
						continue;
					}
				}
			}

			uuids.add(kmipObject.getUUID());
		}
		
		debug.exit("klmapi", CLASS_NAME, methodName);
		return uuids.toArray(new String[0]);
	}


	/**
	 * Create a symmetric key.
	 * @param templates The template names to be applied to the new key.
	 * @param attributes The attributes to be applied to the new key.
	 * @param serverSuppliedAttrs Any attributes to be made server-supplied.
	 * @param context The user session information.
	 * @return The new key.
	 * @throws KMIPException
	 */
	public KLMKey create(Name[] templates, Attribute[] attributes,
			ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession context)
			throws KMIPException {
		String methodName = "create(Name[], Attribute[], Object, ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KLMKey key = null;
		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;
			String certUUID = null;
			// Getting Device Metadata from User session
			
			if (context instanceof KMIPUserSession) {
				dm = ((KMIPUserSession) context).getDeviceMetadata();
				certUUID = ((KMIPUserSession) context).getCertUUID();
				
			}

			if (dm != null) {
				aName = dm.getDeviceGroup();
			}
			String applicationName = aName;
			
			key = keyService.create(context, attributes, templates, this.getKeyStore(),
					applicationName, serverSuppliedAttrs);

			// relate the new key to the client owning the session certificate
			if (certUUID != null) {

				KLMClientKeyCertRelation kmtClientKeyCertRelation = getClientForCertificate(certUUID);
				if (kmtClientKeyCertRelation != null) {
					KMTObject kmtObject = createSymmetricKeyKMTObjectInstance(key);
					store.addKMTObject(kmtObject);
					KMTObjectToClientRelation relObj = createObjectToClientRelationObject(kmtClientKeyCertRelation.getClientUUID(),kmtObject.getUuid());
					store.addKMTObjectToClientRelation(relObj);
					debug.trace("klmapi", CLASS_NAME, methodName, "Added Object " + kmtObject.getUuid() + " to Client "
							+ kmtClientKeyCertRelation.getClientUUID());
				}
				else {
					debug.trace("klmapi", CLASS_NAME, methodName, "Unable to find Client for CertUUID=" + certUUID);
				}
			}

		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);

			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(e.getMessageID(),e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return key;
	}

	/**
	 * Creates the kmt object to client relation object.
	 *
	 * @param clientUUID the client UUID
	 * @param UUID the uuid
	 * @return the KMT object to client relation
	 * @throws KLMException the KLM exception
	 */
	private KMTObjectToClientRelation createObjectToClientRelationObject(String clientUUID, String UUID) throws KLMException
	{
		KMTObjectToClientRelation relObj = new KMTObjectToClientRelation();
		relObj.setClientUUID(clientUUID);
		relObj.setKmtObjectUUID(UUID);
		return relObj;
	}
	
	/**
	 * Gets the client for certificate.
	 *
	 * @param certUUID the cert UUID
	 * @return the client for certificate
	 * @throws KLMException the KLM exception
	 */
	private KLMClientKeyCertRelation getClientForCertificate(String certUUID)
			throws KLMException {

		KLMClientKeyCertRelation thisClientKeyCertRelation = new KLMClientKeyCertRelation();
		thisClientKeyCertRelation.setKeyCertUUID(certUUID);
		ArrayList<KLMClientKeyCertRelation> clientKeyCerts = (ArrayList<KLMClientKeyCertRelation>) clientSvc
				.searchClientKeyCertRelation(thisClientKeyCertRelation);

		if (clientKeyCerts.size() > 0) {
			return clientKeyCerts.get(0);
		}
		
		return null;
	}

	/**
	 * Create symmetric key kmt object instance.
	 *
	 * @param kmipObject the kmip object
	 * @return the KMT object
	 */
	private KMTObject createSymmetricKeyKMTObjectInstance(KMIPObject kmipObject) {
		KMTObject object = new KMTObject();
		object.setUuid(kmipObject.getUUID());
		object.setType(KMTObjectTypeEnum.SYMMETRICKEY.getType());
		object.setTypeTable("KMT_KEY");
		return object;
	}

	/**
	 * Create a key pair.
	 * @param commonTemplateNames The template names for both keys.
	 * @param commonAttributes The attributes for both keys.
	 * @param privateKeyTemplateNames The template names for the private key.
	 * @param privateKeyAttributes The attributes for the private key.
	 * @param publicKeyTemplateNames The template names for the public key.
	 * @param publicKeyAttributes The attributes for the public key.
	 * @param serverSuppliedAttrsPrivate Any attributes to be made server-supplied on the private key.
	 * @param serverSuppliedAttrsPublic Any attributes to be made server-supplied on the public key.
	 * @param context The user session information.
	 * @return The new private and public keys.
	 * @throws KMIPException
	 */
	public KLMKey[] createKeyPair(Name[] commonTemplateNames, Attribute[] commonAttributes,
		Name[] privateKeyTemplateNames, Attribute[] privateKeyAttributes,
		Name[] publicKeyTemplateNames, Attribute[] publicKeyAttributes,
		ArrayList<Attribute> serverSuppliedAttrsPrivate, ArrayList<Attribute> serverSuppliedAttrsPublic,
		KLMUserSession context) throws KMIPException {
	
		String methodName = "createKeyPair(Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList,  ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

 
		String certUUID = null;
		KLMKey[] answer = null;
		KLMKeyPair kp = null;
		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;

			if (context instanceof KMIPUserSession) {
				dm = ((KMIPUserSession) context).getDeviceMetadata();
				certUUID = ((KMIPUserSession) context).getCertUUID();
			}

			if (dm != null) {
				aName = dm.getDeviceGroup();
			}
			String applicationName = aName;

			kp = keyPairService.createKeyPair(context, applicationName,
					this.getKeyStore(), commonTemplateNames, commonAttributes,
					privateKeyTemplateNames, privateKeyAttributes,
					publicKeyTemplateNames, publicKeyAttributes,
					serverSuppliedAttrsPrivate, serverSuppliedAttrsPublic);
			
		if (certUUID != null) {

			KLMClientKeyCertRelation kmtClientKeyCertRelation = getClientForCertificate(certUUID);
			if (kmtClientKeyCertRelation != null) {
				KMTObject kmtObjectPrivateKey = createKeyKMTObjectInstance(kp.getPrivateKLMKey(),null, KMTObjectTypeEnum.PRIVATEKEY.getType());
				store.addKMTObject(kmtObjectPrivateKey);
				KMTObjectToClientRelation relObj = createObjectToClientRelationObject(kmtClientKeyCertRelation.getClientUUID(),kmtObjectPrivateKey.getUuid());
				store.addKMTObjectToClientRelation(relObj);
				debug.trace("klmapi", CLASS_NAME, methodName, "Added Object " + kmtObjectPrivateKey.getUuid() + " to Client "
						+ kmtClientKeyCertRelation.getClientUUID());
				
				KMTObject kmtObjectPublicKey = createKeyKMTObjectInstance(kp.getPublicKLMKey(),null,KMTObjectTypeEnum.PUBLICKEY.getType());
				store.addKMTObject(kmtObjectPublicKey);
				KMTObjectToClientRelation relObj2 = createObjectToClientRelationObject(kmtClientKeyCertRelation.getClientUUID(),kmtObjectPublicKey.getUuid());
				store.addKMTObjectToClientRelation(relObj2);
				debug.trace("klmapi", CLASS_NAME, methodName, "Added Object " + kmtObjectPublicKey.getUuid() + " to Client "
						+ kmtClientKeyCertRelation.getClientUUID());
			}
			else {
				debug.trace("klmapi", CLASS_NAME, methodName, "Unable to find Client for CertUUID=" + certUUID);
			}
		}
			

		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);

			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(e.getMessageID(),e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		answer = new KLMKey[2];
		answer[0] = kp.getPrivateKLMKey();
		answer[1] = kp.getPublicKLMKey();
		return answer;
	}

	/**
	 * Store a known object in KMIP.
	 * @param objectType The ObjectType
	 * @param templates The template names to be applied to the new object.
	 * @param attributes The attributes to be applied to the new object.
	 * @param payload The payload of the new object.
	 * @param keyFormat The key format.
	 * @param serverSuppliedAttrs Any attributes to be made server-supplied.
	 * @param digestableBytes
	 * @param context The user session information.
	 * @return The new object.
	 * @throws KMIPException
	 */
	public KMIPObject register(ObjectType.ObjectTypes objectType,
			Name[] templates, Attribute[] attributes, Object payload,
			int keyFormat, ArrayList<Attribute> serverSuppliedAttrs,
			byte[] digestableBytes, KLMUserSession context)
			throws KMIPException {
		String methodName = "register(ObjectType, Name[], Attribute[], Object, ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;

		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;
			String certUUID = null;
			// Getting Device Metadata from User session
			if (context instanceof KMIPUserSession) {
				dm = ((KMIPUserSession) context).getDeviceMetadata();
				certUUID = ((KMIPUserSession) context).getCertUUID();
			}

			if (dm != null) {
				aName = dm.getDeviceGroup();
			}
			String applicationName = aName;

			if (objectType == ObjectTypes.SYMMETRIC_KEY
					|| objectType == ObjectTypes.PRIVATE_KEY
					|| objectType == ObjectTypes.PUBLIC_KEY) {
				kmipObject = keyService.register(context, objectType,
						(Key) payload, keyFormat, attributes, templates,
						this.getKeyStore(), applicationName,
						serverSuppliedAttrs, digestableBytes);

				// relate the new key to the client owning the session certificate
				if (certUUID != null) {
					KLMClientKeyCertRelation kmtClientKeyCertRelation = getClientForCertificate(certUUID);
					KMTObject kmtObject = null;
					if (kmtClientKeyCertRelation != null) {
						
						if(objectType == ObjectTypes.SYMMETRIC_KEY){
							kmtObject = createKeyKMTObjectInstance(kmipObject,null,KMTObjectTypeEnum.SYMMETRICKEY.getType());
						}
						else if(objectType == ObjectTypes.PRIVATE_KEY){
							kmtObject = createKeyKMTObjectInstance(kmipObject,null,KMTObjectTypeEnum.PRIVATEKEY.getType());
						}
						else if(objectType == ObjectTypes.PUBLIC_KEY){
							kmtObject = createKeyKMTObjectInstance(kmipObject,null,KMTObjectTypeEnum.PUBLICKEY.getType());
						}
								
						store.addKMTObject(kmtObject);
						KMTObjectToClientRelation relObj = createObjectToClientRelationObject(kmtClientKeyCertRelation.getClientUUID(),kmtObject.getUuid());
						store.addKMTObjectToClientRelation(relObj);
						debug.trace("klmapi", CLASS_NAME, methodName, "Added Object " + kmtObject.getUuid() + " to Client "
								+ kmtClientKeyCertRelation.getClientUUID());
					}
					else {
						debug.trace("klmapi", CLASS_NAME, methodName, "Unable to find Client for CertUUID=" + certUUID);
					}
					
				}
								
			} else if (objectType == ObjectTypes.TEMPLATE) {
				if ((payload != null) && !(payload instanceof KMIPTemplate))
					throw new InvalidFieldException();

				KMIPTemplateService kts = ServiceFactory
						.getKMIPTemplateService();

				kts.setContextInfo(context);

				kmipObject = kts.create(templates, attributes,
						(KMIPTemplate) payload, serverSuppliedAttrs);
			} else if (objectType == ObjectTypes.CERTIFICATE) {
				kmipObject = certService.registerCert(context,
						(X509Certificate) payload, attributes, templates,
						this.getKeyStore(), applicationName, serverSuppliedAttrs);
			} else {

				String otype = "NULL";
				if (objectType != null)
					otype = objectType.name();
				throw new InvalidFieldException("CTGKM1548E",
						new Object[] { otype });
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			
			if (objectType == ObjectTypes.TEMPLATE) {
				AuditHelper.auditThisFailedObjectChange(this, kmipObject, "register", null, context);
			}

			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(
						e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObject;
	}



	/**
	 * Store a known Certificate as a KMT object.
	 * @param objectType The ObjectType
	 * @param templates The template names to be applied to the new object.
	 * @param attributes The attributes to be applied to the new object.
	 * @param payload The payload of the new object.
	 * @param keyFormat The key format.
	 * @param serverSuppliedAttrs Any attributes to be made server-supplied.
	 * @param digestableBytes
	 * @param context The user session information.
	 * @return The new object.
	 * @throws KMIPException
	 */
	public KMIPObject registerCertificateAsKMTObject(ObjectType.ObjectTypes objectType, Name[] templates, 
			Attribute[] attributes, Object payload, int keyFormat,
			ArrayList<Attribute> serverSuppliedAttrs, byte[] digestableBytes,
			KLMUserSession context) throws KMIPException {
		String methodName = "registerCertificateAsKMTObject(ObjectType, Name[], Attribute[], Object, ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);
		
		KMIPObject kmipObject = null;
		
		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;
			// Getting Device Metadata from User session
			if (context instanceof KMIPUserSession) {
				dm = ((KMIPUserSession) context).getDeviceMetadata();
			}
			
			if (dm != null) {
				aName = dm.getDeviceGroup();
			}
			String applicationName = aName;
			
			if (objectType == ObjectTypes.CERTIFICATE) {
				kmipObject = certService.registerCertAsKMTObject(context,
						(X509Certificate) payload, attributes, templates,
						this.getKeyStore(), applicationName, serverSuppliedAttrs);
			} else {
				
				String otype = "NULL";
				if (objectType != null)
					otype = objectType.name();
				throw new InvalidFieldException("CTGKM1548E",
						new Object[] { otype });
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			
			if (objectType == ObjectTypes.TEMPLATE) {
				AuditHelper.auditThisFailedObjectChange(this, kmipObject, "register", null, context);
			}
			
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(
						e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObject;
	}
	
	/**
	 * Register SecretData object in KMS
	 * 
	 * @param secretDataType
	 * @param templates
	 * @param attributes
	 * @param payload
	 * @param serverSuppliedAttrs
	 * @param context
	 * @return
	 * @throws KMIPException
	 */
	public KMIPObject registerSecretData(Integer secretDataType,
			Name[] templates, Attribute[] attributes, Object payload,
			ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession context)
			throws KMIPException {
		String methodName = "registerSecretData(Integer, Name[], Attribute[], Object, ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;

		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;
			// Getting Device Metadata from User session
			if (context instanceof KMIPUserSession)
				dm = ((KMIPUserSession) context).getDeviceMetadata();

			if (dm != null)
				aName = dm.getDeviceGroup();

			String applicationName = aName;

			kmipObject = keyService.registerSecretData(context,
					((byte[]) payload), attributes, templates,
					this.getKeyStore(), applicationName, secretDataType,
					serverSuppliedAttrs);
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(
						e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObject;
	}
	
	/**
	 * Register OpaqueObject in KMS
	 * 
	 * @param opaqueDatatype
	 * @param templates
	 * @param attributes
	 * @param payload
	 * @param serverSuppliedAttrs
	 * @param context
	 * @return
	 * @throws KMIPException
	 */
	public  KMIPObject registerOpaqueObject (Integer opaqueDatatype, Name[] templates, Attribute[] attributes,
			Object payload, ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession context) throws KMIPException {
		String methodName = "registerOpaqueObject (Integer, Name[], Attribute[], Object, ArrayList, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;

		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;
			// Getting Device Metadata from User session
			if (context instanceof KMIPUserSession)
				dm = ((KMIPUserSession) context).getDeviceMetadata();

			if (dm != null)
				aName = dm.getDeviceGroup();

			String applicationName = aName;

			kmipObject = opaqueObjectService.registerOpaqueObject(context, ((byte[]) payload), attributes, templates,
					this.getKeyStore(), applicationName, opaqueDatatype, serverSuppliedAttrs);

		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof DuplicateNameException)
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			else if (e instanceof TooManyValuesException)
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObject;
	}
	
	/**
	 * Rekey a symmetric key through the key service.
	 * 
	 * @param originalUuid
	 * @param offset
	 * @param templates
	 * @param attributes
	 * @param serverSuppliedAttrs
	 * @param context
	 * @return String Unique Identifier
	 * @throws KMIPException
	 */
	public String rekey(final String originalUuid, Integer offset, Name[] templates,
			Attribute[] attributes,	ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession context) throws KMIPException {
		String methodName = "rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KLMKey[] rekeyResponse = null;
		
		/**
		 * Determine characteristics of the caller.
		 */
		boolean hasDeviceMetadata = false;
		boolean isKmipCaller = false;
		KLMOperation op = KLMOperation.KMIP_Rekey;
		
		if (context != null && context instanceof KMIPUserSession) {
			if (((KMIPUserSession) context).getDeviceMetadata() != null) {
				hasDeviceMetadata = true;
			}
			isKmipCaller = true;
		}

		KLMKey originalKey = null;
		
		/**
		 * get the original key first ...
		 */
		try {
			KMIPObject kmipObject = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(this.serverSubject,
					new PrivilegedExceptionAction<KMIPObject>() {
						public KMIPObject run() throws Exception {
							try {
								return keyService.getKeyWithKeyMaterial(null, originalUuid);
							} catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME, 
											"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)", e);  
								throw e;
							}
						}
					});
			ObjectTypes objectType = kmipObject.getObjectType().getObjectType();
			/**
			 * Is the original key of the correct type to be created?
			 */
			if (objectType != ObjectTypes.SYMMETRIC_KEY) {
				debug.trace("klmapi", CLASS_NAME, 
							"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)", 
							"bad input to rekey...object isn't a SYMMETRIC_KEY");
				throw new AuthorizationException();
			}
			
			authzService.checkPermission(context, op, new KMIPResourceObject(kmipObject));
			originalKey = (KLMKey) kmipObject;

		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {originalUuid});
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = ((KLMAuthorizationException) e);
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMException) {
				KLMException klme = ((KLMException) e);
				throw new GeneralFailureException(klme.getMessageID(),
						klme.getTokens());
			} else {
				throw new GeneralFailureException(e);
			}
		} catch (final KLMAuthorizationException kae) {
			throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
		}
		
		try {
			final KLMKey f_originalKey = originalKey;
			rekeyResponse = (KLMKey[]) ContextManagerFactory.getInstance().runAsSpecified(this.serverSubject,
					new PrivilegedExceptionAction<KLMKey[]>() {
						public KLMKey[] run() throws Exception {
							try {
								return keyService.rekey(context, f_originalKey, offset, templates, attributes, serverSuppliedAttrs, false);
							} catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME, 
											"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)", e); 
								throw e;
							}
						}
					});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {originalUuid});
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = ((KLMAuthorizationException) e);
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMException) {
				KLMException klme = ((KLMException) e);
				throw new GeneralFailureException(klme.getMessageID(),
						klme.getTokens());
			} else {
				throw new GeneralFailureException(e);
			}
		}
		
		// get the UUID of the new key
		String newUuid = rekeyResponse[1].getUUID();
		
		debug.exit("klmapi", CLASS_NAME, methodName, newUuid);
		
		return newUuid;
	}
	
	/**
	 * Rekey a key pair through the key pair service.
	 * 
	 * @param existingPrivateKeyUUID
	 * @param offset
	 * @param commonTemplateNames
	 * @param commonAttrs
	 * @param privateKeyTemplateNames
	 * @param privateKeyAttrs
	 * @param publicKeyTemplateNames
	 * @param publicKeyAttrs
	 * @param serverSuppliedAttrsPrivate
	 * @param serverSuppliedAttrsPublic
	 * @param context
	 * @return String[] Unique Identifiers of the new private and public keys
	 * @throws KMIPException
	 */
	public String[] rekeyKeyPair(String existingPrivateKeyUUID, Integer offset, 
			Name[] commonTemplateNames, Attribute[] commonAttrs,
			Name[] privateKeyTemplateNames, Attribute[] privateKeyAttrs,
			Name[] publicKeyTemplateNames, Attribute[] publicKeyAttrs,
			ArrayList<Attribute> serverSuppliedAttrsPrivate,
			ArrayList<Attribute> serverSuppliedAttrsPublic,
			KLMUserSession context) throws KMIPException {

		String methodName = "rekeyKeyPair";
		String fullMethodName = "rekeyKeyPair(String, Integer, Name[], Attribute[], "
				+ "Name[], Attribute[],"
				+ "Name[], Attribute[], "
				+ "ArrayList<Attribute>,"
				+ "ArrayList<Attribute>, "
				+ "KLMUserSession)";

		debug.entry("klmapi", CLASS_NAME, fullMethodName);

		String[] response = null;
		KLMKey originalPrivateKey = new KLMKey();
		KLMKey originalPublicKey = null;
		
		originalPrivateKey.setUUID(existingPrivateKeyUUID);
		
		try {
			String aName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata dm = null;

			if (context instanceof KMIPUserSession) {
				dm = ((KMIPUserSession) context).getDeviceMetadata();
			}

			if (dm != null) {
				aName = dm.getDeviceGroup();
			}

			final String applicationName = aName;

			/**
			 * Check permissions on the original private key ...
			 */
			KMIPObject existingPrivateKey = (KMIPObject) ContextManagerFactory.getInstance().runAsSpecified(this.serverSubject,
					new PrivilegedExceptionAction<KMIPObject>() {
						public KMIPObject run() throws Exception {
							return kmipStore.getKey(existingPrivateKeyUUID,
									KmipEntityInterface.LOOKUP_TYPE.UUID.name());
						}
					});
			if (existingPrivateKey == null) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {existingPrivateKeyUUID});
			}
			authzService.checkPermission(context, KLMOperation.KMIP_Rekey, new KMIPResourceObject(existingPrivateKey));
			
			final KLMKey f_originalPrivateKey = originalPrivateKey;
			final KLMKey f_originalPublicKey = originalPublicKey;
			
			KLMKeyPair kpResponse = (KLMKeyPair) ContextManagerFactory.getInstance().runAsSpecified(this.serverSubject,
					new PrivilegedExceptionAction<KLMKeyPair>() {
						public KLMKeyPair run() throws Exception {
							try {
								return keyPairService.rekey(context, applicationName, f_originalPrivateKey, f_originalPublicKey, offset,
										commonTemplateNames, commonAttrs,
										privateKeyTemplateNames, privateKeyAttrs,
										publicKeyTemplateNames, publicKeyAttrs,
										serverSuppliedAttrsPrivate, serverSuppliedAttrsPublic, false);
							} catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME, methodName, e); 
								throw e;
							}
						}
					});
			response = new String[2];
			response[0] = kpResponse.getPrivateKLMKey().getUUID();
			response[1] = kpResponse.getPublicKLMKey().getUUID();
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {existingPrivateKeyUUID});
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = ((KLMAuthorizationException) e);
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMException) {
				KLMException klme = ((KLMException) e);
				throw new GeneralFailureException(klme.getMessageID(),
						klme.getTokens());
			} else {
				throw new GeneralFailureException(e);
			}
		} catch (final KLMAuthorizationException kae) {
			throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);

		return response;
	}

	/**
	 * Obtain a lease time for the designated object.
	 * @param uuidS The UUID of the designated object.
	 * @param context The user session information.
	 * @return The lease time.
	 * @throws KMIPException
	 */
	public ObtainLeaseResponse obtainLease(String uuidS, KLMUserSession context)
			throws KMIPException {

		String shortName = "obtainLease";
		String methodName = "obtainLease(String, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kobj = null;
		ObtainLeaseResponse resp = null;
		try {

			// get object String as a key if it matches designated key stem.
			kobj = getInternalObject(uuidS, context, KLMOperation.KMIP_ObtainLease);

			/**
			 * If the key is archived ...
			 */
			if (StateHelper.isArchived(kobj))
				throw new ObjectArchivedException();

			/**
			 * If the object is not of the appropriate type to be "leased".
			 */
			if (!isLeaseAppropriate(kobj))
				throw new AuthorizationException();

			// figure out if Last Change Date is set ... if so, must return it (in seconds)
			// otherwise, return current date (in seconds).

			LastChanged lc = kobj.getLastChanged();
			long lcSecs = (lc == null ? // not set ... get current date and return as secs
			(System.currentTimeMillis() / 1000)
			// set, return as secs
					: lc.getValue().getDate().getTime() / 1000);

			int leaseTime = 0;
			LeaseTime lt = kobj.getLeaseTime();
			// use the default lease time if it's not set at all
			if (lt == null) {
				leaseTime = KMIPObject.defaultLeaseTime;
				lt = new LeaseTime(leaseTime);

			}
			leaseTime = lt.getValue().getValue();
			// and this is where we set resp
			resp = new ObtainLeaseResponse(leaseTime, lcSecs);

		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			if (e instanceof ObjectDoesNotExistException)
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e instanceof KMIPException)
				throw (KMIPException) e;
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);

		return resp;
	}

	/**
	 * 
	 * @throws KLMException
	 */
	protected void init() throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "init");

		this.keyService = ServiceFactory.getKeyOperationService();
		this.opaqueObjectService  = ServiceFactory.getOpaqueObjectOperationService(); 
		this.keyPairService = ServiceFactory.getKeyPairOperationService();

		this.ks = KSKeyStoreInterface.getInstance();
		this.ksService = ServiceFactory.getKeyStoreService();
		this.certService = ServiceFactory.getCertOperationService();

		this.templService = ServiceFactory.getKMIPTemplateService();
		this.authzService = ServiceFactory.getAuthorizationService();

		this.kmipStore = APIUtil.getKMIPDataStore();
		this.clientSvc = new ClientService();
		this.store = APIUtil.getDataStore();
		this.config = Config.getInstance();

		try {
			this.serverSubject = ContextManagerFactory.getInstance()
					.getServerSubject();
		} catch (final Exception e) {
			debug.trace("klmapi", CLASS_NAME, "init", e);

			throw new KLMException(e);
		} 

	}

	/**
	 * 
	 * @return
	 * @throws KLMException
	 */
	protected KLMKeyStore getKeyStore() throws KLMException {

		Collection<KLMKeyStore> stores;
		
		if (this.keyStore != null)
			return this.keyStore;

		synchronized (this) {

			if (this.keyStore == null) {

				stores = new KeyStoreServiceImpl().listKeyStores();
				if (stores != null) {
					Iterator<KLMKeyStore> iter = stores.iterator();
					if (iter.hasNext())
						this.keyStore = iter.next();
				}
			}

			if (this.keyStore != null) {
				return this.keyStore;
			}

			throw new KLMException("CTGKM0501I");
		}
	}

	/**
	 * Get a specific KMIP object.
	 * 
	 * @param uuidS
	 * @param context
	 * @param op
	 * @return
	 * @throws KMIPException
	 */
	public KMIPObject getInternalObject(String uuidS, KLMUserSession context, KLMOperation op)
			throws KMIPException {

		String methodName = "getObject(String, KLMUserSession, KLMOperation)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;
		KLMResource klmResource = null;
		boolean kmipCaller;

		try {

			kmipCaller = ((context != null) && (context instanceof KMIPUserSession));
			if (uuidS.startsWith("KEY")) {
				KLMKey tempKey = kmipStore.getKey(uuidS,
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				kmipObject = tempKey;
				if (!kmipCaller) {
					op = KLMOperation.Key_Update; // check for update for now.
					KLMDeviceType dType = new KLMDeviceType();
					dType.setInstanceId(tempKey.getDeviceType());
					klmResource = new KLMDeviceTypeObject(dType);
				}
			} else if (uuidS.startsWith("CERTIFICATE")) {
				kmipObject = kmipStore.getCertificate(uuidS,
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				final KLMCertificate certificate = (KLMCertificate) kmipObject;
				
				// set the X509 certificate ID from the issuer and serial number
				Issuer issuer = kmipObject.getIssuer();
				IssuerValue issuerValue = issuer.getValue();
				X509CertificateIdentifier xid 
					= new X509CertificateIdentifier(issuerValue.getIssuer()
											, 		issuerValue.getSerialNumber());
				kmipObject.setX509CertificateIdentifier(xid);

				if (!kmipCaller) {
					op = KLMOperation.Certificate_Update; // check for update
															// for now.
					KLMDeviceType dType = new KLMDeviceType();
					dType.setInstanceId(certificate.getDeviceType());
					klmResource = new KLMDeviceTypeObject(dType);
				}
			} else if (uuidS.startsWith("K_SEC_DATA")) {
				kmipObject = kmipStore.getSecretData(uuidS,
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			} else if (uuidS.startsWith("K_TEMPLATE")) {
				kmipObject = kmipStore.getTemplate(uuidS,
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			} else if (uuidS.startsWith("K_OPQ_OBJ")) {
				kmipObject = kmipStore.getOpaqueObject(uuidS,
						KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			} else {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			}

			if (klmResource == null)
				klmResource = new KMIPResourceObject(kmipObject);

			authzService.checkPermission(context, op, klmResource);
		} catch (final KLMException e) {
			if (e instanceof ObjectDoesNotExistException)
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			debug.trace("klmapi", CLASS_NAME, methodName, e);

			if (e instanceof KLMAuthorizationException)
				throw new AuthorizationException(e.getMessageID(),
						e.getTokens());
			else if (e instanceof KMIPException)
				throw (KMIPException) e;
			else
				throw new GeneralFailureException(e.getMessageID(),
						e.getTokens());
		}

		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObject;
	}

	
	public void getUsageAllocation(String uuidS, Long requestedAmount,
			KLMUserSession context) throws KMIPException {
		String methodName = "getUsageAllocation(String, Long, Long, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);
		
		KMIPObject kmipObject = getInternalObject(uuidS, context, KLMOperation.KMIP_Get);
		
		if (StateHelper.isArchived(kmipObject))
			throw new ObjectArchivedException();

		UsageLimits usageLimits = kmipObject.getUsageLimits();
		
		if ((usageLimits != null) && (usageLimits.getValue().getTotal().intValue() > 0)) {

			if (requestedAmount == null) 
				throw new InvalidMessageException();

			Activation activation = kmipObject.getActivation();

			Date activationDate = null;

			if (activation != null) {
				activationDate = activation.getValue().getDate();
			}

			ProtectStop protectStop = kmipObject.getProtectStop();
			Date protectStopDate = null;

			if (protectStop != null) {
				protectStopDate = protectStop.getValue().getDate();
			}

			Date currentDate = Calendar.getInstance().getTime();

			if ((activationDate != null)
					&& !currentDate.before(activationDate)
					&& (protectStopDate == null || !currentDate.after(protectStopDate))) {
				
				final UsageLimitsValue usageLimitsValue = usageLimits.getValue();
				Long currentValue = usageLimitsValue.getCurrent();
				final Long updatedValue = currentValue - requestedAmount;
				if (updatedValue < 0)
					throw new AuthorizationException();

				ObjectTypes objectType = kmipObject.getObjectType().getObjectType();

				Attribute attribute 
					= new UsageLimits(
							new UsageLimitsValue(usageLimitsValue.getType(), null, updatedValue));
				
				/**
				 * Now check for allowed behavior
				 */
				TreeSet<String> givenAttr = new TreeSet<String>();
				givenAttr.add(attribute.getAttributeName());

				// Build the list of allowed ops given the type of user this
				// is.
				TreeSet<String> allowedAttrs = AttributeChecker
						.getAllowedAttributesList(
								OperationType.MODIFY_ATTRIBUTE.ordinal(),
								objectType.ordinal());

				KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttr,
						OperationType.MODIFY_ATTRIBUTE.ordinal(), context);

				try {
					kmipStore.modifyAttribute(objectType, uuidS, attribute);
				} catch (final KLMException e) {
					debug.trace("klmapi", CLASS_NAME, methodName, e);

					if (e instanceof ObjectDoesNotExistException)
						throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
					else if (e instanceof KMIPException)
						throw (KMIPException) e;
					else
						throw new GeneralFailureException(e.getMessageID(), e.getTokens());
				}
				debug.exit("klmapi", CLASS_NAME, methodName);
				return;

			} else {
				throw new IllegalOperationException();
			}

		} 

		throw new IllegalOperationException();
	}
	
	



	/**
	 * 
	 * @param maxItems
	 * @param storageStatusMask
	 * @param attributes
	 * @param context
	 * @return
	 * @throws KLMException
	 */
	public Collection<KMIPObject> locateKMIPObjects(
			Integer maxItems, Integer storageStatusMask,
			Attribute[] attributes, KLMUserSession context) throws KLMException {
		String methodName = "locateKMIPObjects(Integer, Integer, Attribute[], KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		SecretData secretData = new SecretData();
		authzService.checkPermission(context, KLMOperation.KMIPObj_List,
				new KMIPResourceObject(secretData));

		Collection<KMIPObject> kmipObjects = locate(maxItems, storageStatusMask, attributes, context, true);

		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObjects;
	}

	
	
	
	/**
	 * 
	 * @param maxItems
	 * @param storageStatusMask
	 * @param attributes
	 * @param context
	 * @param offsetParam
	 * @param countParam
	 * @param sortCol
	 * @param filters
	 * @param needCount
	 * @param cntHolder
	 * @return
	 * @throws KLMException
	 */
	public Collection<KMIPObject> locateKMIPObjects(
			Integer maxItems, Integer storageStatusMask,
			Attribute[] attributes, KLMUserSession context, int offsetParam, int countParam, String sortCol, 
			Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		String methodName = "locateKMIPObjects(Integer, Integer, Attribute[], KLMUserSession, int, int, String, Map, boolean, CountHolder)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		SecretData secretData = new SecretData();
		authzService.checkPermission(context, KLMOperation.KMIPObj_List,
				new KMIPResourceObject(secretData));

		Collection<KMIPObject> kmipObjects = locate(maxItems, storageStatusMask, attributes, context, true,
				offsetParam, countParam, sortCol, filters, needCount, cntHolder);

		debug.exit("klmapi", CLASS_NAME, methodName);
		return kmipObjects;
	}

	
	
	
	
	/**
	 * 
	 * @param maxItems
	 * @param storageStatusMask
	 * @param attributes
	 * @param context
	 * @param cliClient
	 * @return
	 * @throws KLMException
	 */
	private Collection<KMIPObject> locate(Integer maxItems,
			Integer storageStatusMask, Attribute[] attributes,
			KLMUserSession context, boolean cliClient) throws KLMException {
		String methodName = "locate(Integer, Integer, Attribute[], KLMUserSession, boolean)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		boolean kmipCaller = false;
		DeviceMetadata dm = null;
		if ((context != null) && (context instanceof KMIPUserSession)) {
			dm = ((KMIPUserSession) context).getDeviceMetadata();
			kmipCaller = true;
		}

		if (cliClient)
			kmipCaller = false;

		boolean online = true;
		boolean offline = true;

		/**
		 * Parses the storage status mask
		 */
		if (storageStatusMask == null) {
			debug.trace("klmapi", CLASS_NAME, methodName, "no storage status");
			offline = false;
		} else {
			int statusMask = (int) storageStatusMask;
			if ((statusMask & KMIP.STORAGE_STATUS_ONLINE_STORAGE) == 0)
				online = false;
			
			if ((statusMask & KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE) == 0)
				offline = false;
			
			if (!(online || offline)) {
				debug.trace("klmapi", CLASS_NAME, methodName, "invalid storageStatusMask " + Integer.toHexString(statusMask));
				throw new InvalidFieldException("CTGKM1549E", new Object[] {Integer.toHexString(statusMask)});
			}
		}

		if (offline && !online) {
			return new Vector<KMIPObject>();
		}

		/**
		 * Attributes are required
		 */
		if (attributes == null) {
			debug.trace("klmapi", CLASS_NAME, methodName, "no attributes on Locate");
			throw new InvalidFieldException("CTGKM1550E");
		}

		String aName = DEFAULT_DEVICE_GROUP;
		

		/**
		 * The application name should be non-null
		 */
		if (dm != null)
			aName = dm.getDeviceGroup();

		String applicationName = aName;
		
		if (applicationName == null) {
			KLMException ex = new KLMException("CTGKM0514E");
			throw new InvalidFieldException(ex);
		}

		// make sure the given attributes can be part of the
		// specified operation.
		
		TreeSet<String> givenAttrs = new TreeSet<String>();
		for (int i = 0; i < attributes.length; i++) {
			givenAttrs.add(attributes[i].getAttributeName());
		}

		// Build the list of allowed ops given the type of user this is.
		TreeSet<String> allowedAttrs = AttributeChecker
				.getAllowedAttributesList(OperationType.LOCATE.ordinal(), -1);

		KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttrs, OperationType.LOCATE.ordinal(), context);

		// Determine the maximum number of items to return
		int maxitems2;
		if (maxItems == null) {
			maxitems2 = Integer.MAX_VALUE;
		} else {
			maxitems2 = (int) maxItems;
		}

		final Integer maxItemsF = (Integer) maxitems2;

		// key group lookups are skipped for CLI clients

		if (!cliClient) {
			String keyGroupName = KmipApiUtil.getKeyGroupName(attributes,
					context);
			if (keyGroupName != null) {
				KLMKey key = KmipApiUtil.getNextKeyFromTheGroup(keyGroupName, context);
				if (key != null) 
				{
					// only allow to send the key back to KMIP client, if the key is
					// backed up already.
					if (dm != null && !validateBackupStatus(key)) {
						throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { key.getUUID() });
					}
					// only allow to send the key back to KMIP client, if the key is
					// released already.
					if (dm != null && !validateReleaseStatus(key)) {
						throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { key.getUUID() });
					}
	
					// update position of key group even when user is not authorized on
					// specific object.
					KLMKeyGroup group = new KLMKeyGroup();
					group.setGroupName(keyGroupName);
					group.setLastActiveMember(key.getUUID());
					ServiceFactory.getGroupService().updateGroupEntry(context, null, group);
	
					Collection<KMIPObject> keys = new Vector<KMIPObject>();
					keys.add(key);
					debug.exit("klmapi", CLASS_NAME, methodName, key.getUUID());
					return keys;
				}
				debug.exit("klmapi", CLASS_NAME, methodName, null);
				return new Vector<KMIPObject>();
			}
		}

		// Otherwise, it's a request to find objects with given attr values ...

		KmipApiUtil.ValuesAndRanges vars = KmipApiUtil
				.parseAttrs(attributes);
		Map<String, Attribute> values = vars.getValues();
		Set<Entry<String, Attribute>> valueSet = values.entrySet();
		ArrayList<Attribute> valueSearchCriteria 
			= new ArrayList<Attribute>();
		for (Entry<String, Attribute> entry : valueSet) {
			Attribute value = entry.getValue();
			valueSearchCriteria.add(value);
		}

		final ArrayList<Attribute> valueSearchCriteriaF = valueSearchCriteria;

		// Ranges are easy: they get added to the attribute name,pair vector

		Ranges ranges = vars.getRanges();
		Map<String, Attribute[]> attrRanges = ranges.getAttrPairs();
		Set<Entry<String, Attribute[]>> rangeSet = attrRanges.entrySet();
		Collection<Attribute[]> rangeSearchCriteria = new Vector<Attribute[]>();
		for (Entry<String, Attribute[]> entry : rangeSet) {
			Attribute[] value = entry.getValue();
			rangeSearchCriteria.add(value);
		}

		final Collection<Attribute[]> rangeSearchCriteriaF = rangeSearchCriteria;

		Collection<KMIPObject> locateKmipObjects = null;

		try {
			/**
			 * Queries the data store
			 */
			locateKmipObjects = kmipStore.locate(valueSearchCriteriaF
					.toArray(new Attribute[0]), rangeSearchCriteriaF, maxItemsF);
			int objectCount = 0; 
			if (locateKmipObjects != null) {
				objectCount = locateKmipObjects.size();	
			}
			debug.trace("klmapi", CLASS_NAME, methodName, "found " + objectCount + " objects");
		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof ObjectDoesNotExistException)
						throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}

		Collection<KMIPObject> kmipObjects = new Vector<KMIPObject>();
		KMIPObject kmipObject = null;

		if (locateKmipObjects != null) {
			Iterator<KMIPObject> iter = locateKmipObjects.iterator();

			/**
			 * now, examine each collection member
			 */
			while (iter.hasNext()) {
				KMIPObject locateKmipObject = iter.next();
				debug.trace("klmapi", CLASS_NAME, methodName, "KMIP object = " + locateKmipObject);

				/**
				 * based on the UUID, ask for the corresponding collection
				 */
				try {
					String uuidS = locateKmipObject.getUUID();

					if (uuidS.startsWith("KEY")) {
						kmipObject = kmipStore.getKey(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("CERTIFICATE")) {
						kmipObject = kmipStore.getCertificate(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_SEC_DATA")) {
						kmipObject = kmipStore.getSecretData(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_TEMPLATE")) {
						kmipObject = kmipStore.getTemplate(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_OPQ_OBJ")) {
						kmipObject = kmipStore.getOpaqueObject(uuidS, 
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else {
						continue;
					}
				} catch (Exception ex) {
					continue;
				}

				if (kmipObject != null) {
					boolean reportCurrent = false;
					/**
					 * If Object is a TEMPLATE, return it unconditionally.
					 */
					if (ObjectTypes.TEMPLATE.equals(kmipObject.getObjectType().getObjectType())) {
						reportCurrent = true;
					} else {
						/**
						 * Check if the stateType is less than or equal to COMPROMISED
						 */
						State state = kmipObject.getState2();
						if (state != null) {
							final StateValue sv = state.getValue();

							if (sv.getIntValue() <= StateType.COMPROMISED.ordinal()) {
								reportCurrent = true;
							}
						}
					}
					
					if (reportCurrent) {
						kmipObjects.add(kmipObject);
					}
				}
			}
		}
		
		int count = 0; 
		if (kmipObjects != null) {
			count = kmipObjects.size();	
		}

		debug.exit("klmapi", CLASS_NAME, methodName, "KMIP object count = " + count);

		return kmipObjects;
	}


	
	/**
	 * 
	 * @param maxItems
	 * @param storageStatusMask
	 * @param attributes
	 * @param context
	 * @param cliClient
	 * @param offsetParam
	 * @param countParam
	 * @param sortCol
	 * @param filters
	 * @param needCount
	 * @param cntHolder
	 * @return
	 * @throws KLMException
	 */
	private Collection<KMIPObject> locate(Integer maxItems,
			Integer storageStatusMask, Attribute[] attributes,
			KLMUserSession context, boolean cliClient, int offsetParam, int countParam, 
			String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		String methodName = "locate for GUI with pagination";
		debug.entry("klmapi", CLASS_NAME, methodName);

		boolean kmipCaller = false;
		DeviceMetadata dm = null;
		if ((context != null) && (context instanceof KMIPUserSession)) {
			dm = ((KMIPUserSession) context).getDeviceMetadata();
			kmipCaller = true;
		}

		if (cliClient)
			kmipCaller = false;

		boolean online = true;
		boolean offline = true;

		/**
		 * Parses the storage status mask
		 */
		if (storageStatusMask == null) {
			debug.trace("klmapi", CLASS_NAME, methodName, "no storage status");
			offline = false;
		} else {
			int statusMask = (int) storageStatusMask;
			if ((statusMask & KMIP.STORAGE_STATUS_ONLINE_STORAGE) == 0)
				online = false;
			
			if ((statusMask & KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE) == 0)
				offline = false;
			
			if (!(online || offline)) {
				debug.trace("klmapi", CLASS_NAME, methodName, "invalid storageStatusMask " + Integer.toHexString(statusMask));
				throw new InvalidFieldException("CTGKM1549E", new Object[] {Integer.toHexString(statusMask)});
			}
		}

		if (offline && !online) {
			return new Vector<KMIPObject>();
		}

		String aName = DEFAULT_DEVICE_GROUP;
		
		/**
		 * The application name should be non-null
		 */
		if (dm != null) {
			aName = dm.getDeviceGroup();
		}

		String applicationName = aName;
		
		if (applicationName == null) {
			KLMException ex = new KLMException("CTGKM0514E");
			throw new InvalidFieldException(ex);
		}

		// Determine the maximum number of items to return
		int maxitems2;
		if (maxItems == null)
			maxitems2 = Integer.MAX_VALUE;
		else
			maxitems2 = (int) maxItems;

		final Integer maxItemsF = (Integer) maxitems2;

		// key group lookups are skipped for CLI clients

		if (!cliClient) {
			String keyGroupName = KmipApiUtil.getKeyGroupName(attributes, context);

			if (keyGroupName != null) {
				KLMKey key = KmipApiUtil.getNextKeyFromTheGroup(keyGroupName, context);
				if (key != null) {
					// only allow to send the key back to KMIP client, if the key is
					// backed up already.
					if (dm != null && !validateBackupStatus(key)) {
						throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { key.getUUID() });
					}
					// only allow to send the key back to KMIP client, if the key is
					// released already.
					if (dm != null && !validateReleaseStatus(key)) {
						throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { key.getUUID() });
					}
	
					// update position of key group even when user is not authorized on
					// specific object.
					KLMKeyGroup group = new KLMKeyGroup();
					group.setGroupName(keyGroupName);
					group.setLastActiveMember(key.getUUID());
					ServiceFactory.getGroupService().updateGroupEntry(context, null, group);
	
					Collection<KMIPObject> keys = new Vector<KMIPObject>();
					keys.add(key);
					debug.exit("klmapi", CLASS_NAME, methodName, key.getUUID());
					return keys;
				}
				debug.exit("klmapi", CLASS_NAME, methodName, null);
				return new Vector<KMIPObject>();	
			}
		}

		// Otherwise, it's a request to find objects with given attr values ...

		KmipApiUtil.ValuesAndRanges vars = KmipApiUtil
				.parseAttrs(attributes);
		Map<String, Attribute> values = vars.getValues();
		Set<Entry<String, Attribute>> valueSet = values.entrySet();
		ArrayList<Attribute> valueSearchCriteria 
			= new ArrayList<Attribute>();
		for (Entry<String, Attribute> entry : valueSet) {
			Attribute value = entry.getValue();
			valueSearchCriteria.add(value);
		}

		final ArrayList<Attribute> valueSearchCriteriaF = valueSearchCriteria;

		// Ranges are easy: they get added to the attribute name,pair vector
		Ranges ranges = vars.getRanges();
		Map<String, Attribute[]> attrRanges = ranges.getAttrPairs();
		Set<Entry<String, Attribute[]>> rangeSet = attrRanges.entrySet();
		Collection<Attribute[]> rangeSearchCriteria = new Vector<Attribute[]>();
		for (Entry<String, Attribute[]> entry : rangeSet) {
			Attribute[] value = entry.getValue();
			rangeSearchCriteria.add(value);
		}

		final Collection<Attribute[]> rangeSearchCriteriaF = rangeSearchCriteria;

		Collection<KMIPObject> locateKmipObjects = null;

		try {
			/**
			 * Queries the data store
			 */
			locateKmipObjects = kmipStore.locate(valueSearchCriteriaF
					.toArray(new Attribute[0]), rangeSearchCriteriaF, maxItemsF, offsetParam, 
					countParam, sortCol, filters, needCount, cntHolder);
			
			int objectCount = 0; 
			if (locateKmipObjects != null) {
				objectCount = locateKmipObjects.size();	
			}
			debug.trace("klmapi", CLASS_NAME, methodName, "found " + objectCount + " objects");
		} catch (final KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			else if (e instanceof ObjectDoesNotExistException)
						throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			else
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}

		Collection<KMIPObject> kmipObjects = new Vector<KMIPObject>();
		KMIPObject kmipObject = null;

		if (locateKmipObjects != null) {
			Iterator<KMIPObject> iter = locateKmipObjects.iterator();

			/**
			 * now, examine each collection member
			 */
			while (iter.hasNext()) {
				
				KMIPObject locateKmipObject = iter.next();
				try {
					String uuidS = locateKmipObject.getUUID();

					if (uuidS.startsWith("KEY")) {
						kmipObject = kmipStore.getKey(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("CERTIFICATE")) {
						kmipObject = kmipStore.getCertificate(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_SEC_DATA")) {
						kmipObject = kmipStore.getSecretData(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_TEMPLATE")) {
						kmipObject = kmipStore.getTemplate(uuidS,
								KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else {
						continue;
					}
				} catch (Exception ex) {
					continue;
				}

				if (kmipObject != null) {
					kmipObjects.add(kmipObject);
				}
			}
		}
		
		return kmipObjects;
	}


	
	
	
	/**
	 * 
	 * @param attribute
	 * @throws KLMException
	 */
	private void validateLinkedObjects(Attribute attribute) throws KLMException {

		if (attribute instanceof Link) {
			Link link = (Link) attribute;
			Iterator<IndexedAttributeValue> it = link.getIterator();
			String uuid = null;
			String type = null;
			while (it.hasNext()) {
				LinkValue lv = (LinkValue) (it.next()).getAVI();
				uuid = lv.getUuidString();
				type = lv.getLinkType().name();

				Attribute[] attributes = { new UniqueIdentifier(uuid) };
				Collection<Attribute[]> blank = new ArrayList<Attribute[]>();
				Collection<KMIPObject> linkObjs = kmipStore.locate(attributes, blank, 0);

				if (linkObjs.isEmpty()) { 
					throw new ItemNotFoundException("CTGKM1560E", new Object[] {uuid, type});
				}
			}
		}

	}
	
	// only allow to send the key back to KMIP client, if the key is released already.
	private boolean validateReleaseStatus(KLMManagedCryptoObjectBase kmipObject) throws KLMException {

		String methodName = "releaseCheck";
		final String Timestamp_Format = "yyyy-MM-dd hh:mm:ss.SSS";
		boolean checkReleaseDate = false;

		String backupKeycert = (String) config.get("backup.keycert.before.serving");
		if (backupKeycert != null) {
			if (backupKeycert.equalsIgnoreCase("false")) {
				checkReleaseDate = false;
				return true;
			}
		} 

		String enableKeyRelease = (String) (config.get("enableKeyRelease"));
		if (enableKeyRelease != null) {
			if (enableKeyRelease.equalsIgnoreCase("true")) {
				checkReleaseDate = true;
			}
		} 

		if (checkReleaseDate) {
			String releaseDateS = (String) config.get("release.date");

			if (releaseDateS == null) {
				debug.trace("logic", CLASS_NAME, methodName, "release.date property missing from config");

				return false;
			}

			SimpleDateFormat sdf = new SimpleDateFormat(Timestamp_Format);
			java.util.Date releaseDate = null;

			try {
				releaseDate = sdf.parse(releaseDateS);
			} catch (ParseException e) {
				debug.trace("logic", CLASS_NAME, methodName, "unable to parse release.date property");

				return false;
			}

			if ((releaseDate == null) || kmipObject.getInitialDate().after(releaseDate)) {
				return false;
			}
		}

		return true;
	}

	// only allow to send the key back to KMIP client, if the key is backed up already.
	private boolean validateBackupStatus(KLMManagedCryptoObjectBase kmipObject) throws KLMException {

		String backupKeycert = (String) config.get("backup.keycert.before.serving");
		// Check for "false" (not existence).
		if (backupKeycert != null) {
			if (backupKeycert.equalsIgnoreCase("false")) {	
				return true;
			}
		} 

		java.util.Date lastBackupDate = APIUtil.getDataStore().getLastBackupDate();

		if ((lastBackupDate == null) || kmipObject.getInitialDate().after(lastBackupDate)) {
			return false;
		}

		return true;
	}
	
	
	/** 
	 * Create a Certificate
	 * 
	 * @param publicKeyUniqueID
	 * @param certificateRequestType
	 * @param vNames
	 * @param tklmAttrs
	 * @param certificateRequest
	 * @param serverSuppliedAttrs
	 * @param usrSession
	 * @return
	 * @throws KLMException
	 */
	public KMIPObject certify(
			String publicKeyUniqueID,
			int certificateRequestType, 
			Name[] vNames,
			Attribute[] tklmAttrs,
			byte[] certificateRequest, ArrayList<Attribute> serverSuppliedAttrs,
			KLMUserSession  usrSession) throws KLMException {
		String methodName = "certify";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KMIPObject kmipObject = null;
		
		kmipObject = certService.certify(publicKeyUniqueID, certificateRequestType, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
		
		debug.exit("klmapi", CLASS_NAME, methodName);		
		return kmipObject;
	}
	
	/** 
	 * Recertify a Certificate
	 * 
	 * @param publicKeyUniqueID
	 * @param certificateRequestType
	 * @param offset
	 * @param vNames
	 * @param attributes
	 * @param certificateRequest
	 * @param serverSuppliedAttrs
	 * @param usrSession
	 * @return
	 * @throws KLMException
	 */
	public KMIPObject recertify(
			String publicKeyUniqueID,
			int certificateRequestType, 
			Integer offset,
			Name[] vNames,
			Attribute[] attributes,
			byte[] certificateRequest, ArrayList<Attribute> serverSuppliedAttrs,
			KLMUserSession  usrSession) throws KLMException {
		
		return certService.recertify(publicKeyUniqueID, certificateRequestType, offset, vNames, attributes, certificateRequest, serverSuppliedAttrs, usrSession);
	}
	
	/**
	 * 
	 * @param deviceMetadata
	 * @param keyUUID
	 * @throws KLMException
	 */
	private void checkDS5KKeyAccess(final DeviceMetadata deviceMetadata, final String keyUUID) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "checkDS5KKeyAccess");
		String deviceGroup = deviceMetadata.getDeviceGroup();
		KLMDeviceType deviceType = null;
		if(deviceGroup != null) {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			deviceType = dataStore.lookupDeviceType(deviceGroup);
		
		}
		if(deviceType == null || deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			if(deviceGroup != null && deviceType != null) {
				try {
					final DeviceService devService = ServiceFactory.getDeviceService();
					final String dsn = deviceMetadata.getDeviceSerialNumber();
					KLMDevice dvc = (KLMDevice) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
						new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								return devService.getDeviceEntry(null, dsn);
							}
						});
				
					final int devType = dvc.getDeviceType();
					Properties devProps = (Properties) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction() {
								public Object run() throws Exception {
									return devService.getDeviceTypeAttributes(null, devType);
								}
							});
					String tightDS5KKeyAccess = null;
					String tightenDSKKeyAccess = "device.tightenDS5KKeyAccess";
					
					if(devProps != null) {
						tightDS5KKeyAccess = devProps.getProperty(tightenDSKKeyAccess);
					}
					debug.trace("klmapi", CLASS_NAME, "checkDS5KKeyAccess", "tightenDSKKeyAccess = " + tightDS5KKeyAccess);
					if(tightDS5KKeyAccess != null && "false".equals(tightDS5KKeyAccess)) {
						return;
					}
					String dvcSymAlias = dvc.getSymAlias();
					GroupServiceImpl grpSvcImpl = new GroupServiceImpl();
					KLMGroup thisGroup = new KLMGroup();
					thisGroup.setGroupName(dvcSymAlias);
					thisGroup.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
					thisGroup = grpSvcImpl.getGroup(thisGroup);
					if (thisGroup == null)
					{
						debug.trace("klmapi", CLASS_NAME, "checkDS5KKeyAccess", "Cannot find Group - " + dvcSymAlias + " in the database");
						throw new KLMAuthorizationException("CTGKM3096E");
					}
					
					String thisGroupUUID = thisGroup.getUuid();
					boolean memExists =  grpSvcImpl.memberExists(keyUUID, thisGroupUUID);
					if(!memExists) {
						debug.trace("klmapi", CLASS_NAME, "checkDS5KKeyAccess", "Device with DSN - " + dsn + " cannot access key with UUID = " + keyUUID);
						throw new KLMAuthorizationException("CTGKM3097E");
					}
					
					String machAffinity = null;
					String enableAffinity = "device.enableMachineAffinity";
					if(devProps != null) {
						machAffinity = devProps.getProperty(enableAffinity);
					}
					debug.trace("klmapi", CLASS_NAME, "checkDS5KKeyAccess", "machAffinity = " + machAffinity);
					boolean isMachAffinity = "true".equalsIgnoreCase(machAffinity);
					if(isMachAffinity) {
						final MachineIdentityService machService = ServiceFactory.getMachineIdentityService();
						final String machineID = deviceMetadata.getMachineID();
						final String machineText = deviceMetadata.getMachineText();
			
						Boolean ok = (Boolean) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction() {
								public Object run() throws Exception {
									return machService.isMachineAffinity(null, dvc.getDeviceUuid(), machineID, machineText);
								}
							});
						if(ok == false) {
							debug.trace("klmapi", CLASS_NAME, "checkDS5KKeyAccess", "Device with DSN - " + dsn + " has machineAffinity turned on, but is not associated "
									+ " with the machine with ID - " + machineID);
							throw new KLMAuthorizationException("CTGKM3097E");
						}
					}
				} catch(PrivilegedActionException e) {
					Exception ke = e.getException();	
					debug.trace("klmapi", CLASS_NAME, "checkDS5KKeyAccess", ke);
					if(!(ke instanceof KLMAuthorizationException)) {
						ke = new KLMAuthorizationException(ke);
					}
					throw (KLMAuthorizationException) ke;
				}
			}
		}
	}
	
	/**
	 * Check that KMIP Object is not compromised, destroyed, or destroyed compromised,
	 * and that it has an allowable type.
	 * @param kobj
	 * @return
	 */
	private boolean isLeaseAppropriate(KMIPObject kobj) {
		boolean answer = false;
		if (kobj != null) {
			ObjectTypes type = kobj.getObjectType().getObjectType();
			if (type.equals(ObjectTypes.SYMMETRIC_KEY)
			||  type.equals(ObjectTypes.PUBLIC_KEY)
			||  type.equals(ObjectTypes.PRIVATE_KEY)
			||  type.equals(ObjectTypes.CERTIFICATE)
			||  type.equals(ObjectTypes.SECRET_DATA)
			||  type.equals(ObjectTypes.SPLIT_KEY)) {
				
				/**
				 * Obtain the state
				 */
				State state = kobj.getState2();
				if (state != null) {
					StateValue sv = state.getValue();
					
					/**
					 * The state must not be
					 *		COMPROMISED,
					 *		DESTROYED,
					 *		DESTROYED_COMPROMISED.
					 */
					if ((sv.getIntValue() != StateType.COMPROMISED.ordinal())
					&&  (sv.getIntValue() != StateType.DESTROYED.ordinal())
					&&  (sv.getIntValue() != StateType.DESTROYED_COMPROMISED.ordinal())) {
						answer = true;
					} else {
						answer = false;
					}
				}
			}
		}
		return answer;
	}
	
	private String[] addLeaseName(String[] inputAttrNames) {
		int size = 0;
		if (inputAttrNames != null) {
			size = inputAttrNames.length;
		}
		String[]	answer = new String[size + 1];
		System.arraycopy(inputAttrNames, 0, answer, 0, size);
		answer[size] = Attribute.Types.LEASE_TIME.getName();
		return answer;
	}
	
	private String[] addOriginalCreationDate(String[] inputAttrNames) {
		int size = 0;
		if (inputAttrNames != null) {
			size = inputAttrNames.length;
		}
		String[]	answer = new String[size + 1];
		System.arraycopy(inputAttrNames, 0, answer, 0, size);
		answer[size] = Attribute.Types.ORIGINAL_CREATION_DATE.getName();
		return answer;
	}
	
	private String[] addOldCertificateIssuer(String[] inputAttrNames) {
		int size = 0;
		if (inputAttrNames != null) {
			size = inputAttrNames.length;
		}
		String[]	answer = new String[size + 1];
		System.arraycopy(inputAttrNames, 0, answer, 0, size);
		answer[size] = Attribute.Types.OLD_CERTIFICATE_ISSUER.getName();
		return answer;
	}
	
	private String[] addOldCertificateSubject(String[] inputAttrNames) {
		int size = 0;
		if (inputAttrNames != null) {
			size = inputAttrNames.length;
		}
		String[]	answer = new String[size + 1];
		System.arraycopy(inputAttrNames, 0, answer, 0, size);
		answer[size] = Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName();
		return answer;
	}

	private String[] addOldCertificateIdentifier(String[] inputAttrNames) {
		int size = 0;
		if (inputAttrNames != null) {
			size = inputAttrNames.length;
		}
		String[]	answer = new String[size + 1];
		System.arraycopy(inputAttrNames, 0, answer, 0, size);
		answer[size] = Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName();
		return answer;
	}
	
	
	/**
	 * Create key kmt object instance.
	 *
	 * @param kmipObject the kmip object
	 * @param keyName the key name
	 * @param type the type
	 * @return the KMT object
	 */
	private KMTObject createKeyKMTObjectInstance(KMIPObject kmipObject, String keyName, int type) {
		KMTObject object = new KMTObject();
		object.setUuid(kmipObject.getUUID());
		object.setType(type);
		object.setTypeTable("KMT_KEY");
		object.setName(keyName);
		return object;
	}

	/**
	 * Derive key.
	 *
	 * @param cryptoObjectType
	 * @param originalUuid the original uuid
	 * @param derivationMethod the derivation method
	 * @param vNames the v names
	 * @param tklmAttrs the tklm attrs
	 * @param serverSuppliedAttrs the server supplied attrs
	 * @param derivationData the derivation data
	 * @param initializationVector the initialization vector
	 * @param iteration the iteration
	 * @param salt the salt
	 * @param cryptoParam the cryptographic parameters
	 * @param usrSession the user session
	 * @return the UUID of the derived key
	 * @throws KMIPException the KMIP exception
	 */
	public String derivekey(final ObjectTypes cryptoObjectType,final String originalUuid, 
			   int derivationMethod,
			   final Name[]	vNames,
			   final Attribute[] tklmAttrs, 
			   final ArrayList<Attribute> serverSuppliedAttrs,
			   byte[] derivationData, 
			   byte[] initializationVector, 
			   int iteration, 
			   byte[] salt,
			   Parameters cryptoParam,
			   final KLMUserSession usrSession)
	throws KMIPException {
		
		String methodName = "derivekey(String, Integer, KMIPDerivationParameters, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)";
		debug.entry("klmapi", CLASS_NAME, methodName);

		KLMKey deriveKeyResponse = null;
		
		KLMOperation op = KLMOperation.KMIP_Check;
		
		String aName = DEFAULT_DEVICE_GROUP;
		DeviceMetadata dm = null;

		String certUUID = null;
		KMIPObject originalKey = null;
		
		if (usrSession instanceof KMIPUserSession) {
			dm = ((KMIPUserSession) usrSession).getDeviceMetadata();
			certUUID = ((KMIPUserSession) usrSession).getCertUUID();
		}

		if (dm != null) {
			aName = dm.getDeviceGroup();
		}
		final String applicationName = aName;
		
		/**
		 * Is the original key of the correct type ... either a Symmetric Key or
		 * Secret Data.
		 */
		if (cryptoObjectType != ObjectTypes.SYMMETRIC_KEY && cryptoObjectType != ObjectTypes.SECRET_DATA) {
			debug.trace("klmapi", CLASS_NAME, methodName, 
						"bad input to derive key...object isn't a SYMMETRIC_KEY or a SECRET_DATA");
			throw new InvalidFieldException("One or more of the objects specified are not of the correct type");
		}
		
		/**
		 * get the original key first ...
		 */
		try {
			if (originalUuid.startsWith("KEY")) {

				originalKey = (KLMKey) ContextManagerFactory.getInstance()
						.runAsSpecified(serverSubject,
								new PrivilegedExceptionAction<KMIPObject>() {
									public KMIPObject run() throws Exception {
										try {
											return (KMIPObject) keyService.getKeyWithKeyMaterial(null, originalUuid);
										} catch (Exception e) {
											debug.trace("klmapi", CLASS_NAME, methodName, e);
											throw e;
										}
									}
								});
			} else if (originalUuid.startsWith("K_SEC_DATA")) {

				originalKey = (KMIPObject) ContextManagerFactory.getInstance()
						.runAsSpecified(serverSubject,
								new PrivilegedExceptionAction<KMIPObject>() {
									public KMIPObject run() throws Exception {
										try {
											return kmipStore.getSecretData(originalUuid,
													KmipEntityInterface.LOOKUP_TYPE.UUID.name());
										} catch (Exception e) {
											debug.trace("klmapi", CLASS_NAME, methodName, e);
											throw e;
										}
									}
								});
			} else {
				debug.trace("klmapi", CLASS_NAME, methodName, 
						"bad input to derive key...key can't be derived from the original object type");
				throw new InvalidFieldException("One or more of the objects specified are not of the correct type");
			}
			if(originalKey == null) {	
				debug.trace("klmapi", CLASS_NAME, methodName, 
						"bad input to derive key...object not found");
				throw new ItemNotFoundException("Item with the specified UUID ("+originalUuid+") is not found");
			} else {
				if(originalKey.getObjectType().getObjectType() != ObjectTypes.SYMMETRIC_KEY && originalKey.getObjectType().getObjectType() != ObjectTypes.SECRET_DATA) {
					debug.trace("klmapi", CLASS_NAME, methodName, 
							"bad input to derive key...object isn't a SYMMETRIC_KEY or a SECRET_DATA");
					throw new InvalidFieldException("One or more of the objects specified are not of the correct type");
				}
			}

			/**
			 * If the original key is already in a state in which a new key cannot be derived ...
			 */
			State state = originalKey.getState2();
			if (state != null) {
				final StateValue sv = state.getValue();
				if (sv.getIntValue() == StateType.COMPROMISED.ordinal()
				||  sv.getIntValue() == StateType.DESTROYED.ordinal()
				||  sv.getIntValue() == StateType.DESTROYED_COMPROMISED.ordinal()) {
					debug.trace("klmapi", CLASS_NAME, methodName, 
							"bad input to derive key...original key is archived");
					throw new InvalidFieldException("One or more of the objects is archived");
				}
			}
			
			/**
		 	 * Check permissions on original key ...
		 	 */
			authzService.checkPermission(usrSession, op, new KMIPResourceObject(originalKey));
			
			/**
			 * The usage mask is read but not enforced.
			 */
			UsageMask usageMask = originalKey.getUsageMask();
			usageMask.getValue().getValue();
			
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {originalUuid});
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = ((KLMAuthorizationException) e);
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMException) {
				KLMException klme = ((KLMException) e);
				throw new GeneralFailureException(klme.getMessageID(),
						klme.getTokens());
			} else {
				throw new GeneralFailureException(e);
			}
		} catch (final KLMAuthorizationException kae) {
			throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
		}
		
		try {
			final KMIPObject f_originalKey = originalKey;
			
			deriveKeyResponse = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
					new PrivilegedExceptionAction<KLMKey>() {
						public KLMKey run() throws Exception {
							try {
								return keyService.derivekey(usrSession, cryptoObjectType, f_originalKey, derivationMethod, vNames,										
										tklmAttrs, serverSuppliedAttrs, false, derivationData, initializationVector, iteration, salt, cryptoParam,
										applicationName, getKeyStore());
							} catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME, methodName, e); 
								throw e;
							}
						}
					});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {originalUuid});
			} else if(e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = ((KLMAuthorizationException) e);
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			} else if(e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if(e instanceof KLMException) {
				KLMException klme = ((KLMException) e);
				throw new GeneralFailureException(klme.getMessageID(),
						klme.getTokens());
			} else {
				throw new GeneralFailureException(e);
			}
		}
		// get the UUID of the new key
		String newUuid = deriveKeyResponse.getUUID();

		debug.exit("klmapi", CLASS_NAME, methodName, newUuid);

		return newUuid;
	}
	
	private String getCryptographicAlgorithmForSecretData(KMIPObject key) throws KLMException{
		String methodName = "getCryptographicAlgorithmForSecretData(KMIPObject)";
		String retVal= "";
		//Get the secretData_cryptographic_algorithm from custom Attributes
		Custom custAttr = null;
		try
		{
			custAttr = (Custom) key.getAttribute("y-secretData_cryptographic_algorithm", 0);
		}
		catch(Exception e)
		{
			debug.trace("klmapi", CLASS_NAME, methodName, "y-secretData_cryptographic_algorithm is not set");
		}
		
		if(custAttr != null)
		{
			CustomValue custAttrValue = custAttr.getValueAt(0);
			retVal = custAttrValue.getValue(); 
		}
		return retVal;
	}
}
