/*
 * Serves KMIP template objects: it creates them from referenced templates plus caller attributes,
 * reads and deletes them by UUID or name, merges several by name, and forwards attribute edits to
 * the KMIP service. Every operation goes through the data store and checks the caller with the
 * authorization service, using the session stored by setContextInfo, which stays null until that
 * call. Creation resolves the named templates, strips attributes a template must not inherit,
 * checks caller attribute names against the register list, merges all inputs, validates reserved
 * characters, then screens, stores and audits each attribute. Store and authorization failures are
 * translated into KMIP exceptions, and several paths report a denied permission as item not found.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.AuditHelper;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class KMIPTemplateServiceImpl extends KMIPTemplateServiceSpi {

	/**
	 * Fetched once in the constructor; every create, read and delete in this class goes through
	 * it.
	 */
	private KMIPDataStoreLocal store;
	private AuthorizationService as;
	/**
	 * Caller session shared by all methods of this instance; passed to permission checks, audit
	 * records and the KMIP service calls.
	 */
	private KLMUserSession user;
	
	private final static String className = KMIPTemplateServiceImpl.class
			.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Both lookups run here, so a failure to obtain either service surfaces as a KLMException from
	 * construction.
	 */
	public KMIPTemplateServiceImpl() throws KLMException {
		store = APIUtil.getKMIPDataStore();
		as = ServiceFactory.getAuthorizationService();
	}

	/**
	 * Layers the result in order: the referenced templates in array order, then inAttrs, then
	 * inboundPayload with its names kept. The assembled attributes are then handed to
	 * create(Attribute[], ArrayList), which screens, stores and audits them. changedAttrs is not
	 * read here.
	 */
	@Override
	public KMIPTemplate create(Name[] templates, Attribute[] inAttrs,
			KMIPTemplate inboundPayload, ArrayList<Attribute> changedAttrs)
			throws KMIPException {
		String methodName = "create(Name[], Attribute[], KMIPTemplate, ArrayList<Attribute>)";
		
		KMIPTemplate ans = null;
		KMIPTemplate kmipObject = null;

		debug.entry("klmstoreapi", className, methodName);
		try {
			// With no referenced templates kmipObject stays null, and getTransitiveTemplate then
			// builds from an empty attribute set.
			if (templates == null) {
				// Nothing to do.
			} else {
				for (int i = 0; i < templates.length; i++) {
					try {
						// A missing template, a non-template object and a denied Get all end in
						// the same CTGKM1503E, so the caller gets one answer for each of these
						// cases.
						KMIPObject tempKmipObject = store
								.getTemplate(templates[i]);

						if (tempKmipObject == null)
							throw new ItemNotFoundException("CTGKM1503E",
									new Object[] { templates[i] });
						try {
							as
									.checkPermission(
											user,
											KLMOperation.KMIP_Get,
											new KMIPResourceObject(
													tempKmipObject));
							
							// The type test comes after the permission check, so the cast below
							// only ever sees a KMIPTemplate.
							if (tempKmipObject instanceof KMIPTemplate) {
								// We're cool.
							} else {
								throw new ItemNotFoundException("CTGKM1503E",
										new Object[] { templates[i] });
							}
						} catch (KLMAuthorizationException kae) {
							throw new ItemNotFoundException("CTGKM1503E",
									new Object[] { templates[i] });
						}

						// The first template found becomes the base; each later one is merged into
						// it. For templates {A, B}, A is the base and B is merged onto A.
						if (kmipObject != null) {
							kmipObject.merge(tempKmipObject);
						} else {
							kmipObject = (KMIPTemplate) tempKmipObject;
						}
					} catch (ObjectDoesNotExistException odnee) {
						throw new ItemNotFoundException("CTGKM1503E",
								new Object[] { templates[i] });
					}
				}
			}

			// Strips the identifier, object type, state, system dates and names, so the new
			// template does not inherit them from the referenced ones.
			KMIPTemplate kmipTemplate = getTransitiveTemplate(kmipObject);

			// Must validate the inbound attribute names against the
			// allowable list in the spec.
			TreeSet<String> givenAttrs = new TreeSet<String>();

			// Only names are collected for validation; the TreeSet collapses repeated names such
			// as two Name attributes into one entry.
			if (inAttrs != null) {
				for (int i = 0; i < inAttrs.length; i++) {
					givenAttrs.add(inAttrs[i].getAttributeName());
				}
			}

			
			TreeSet<String> allowedAttrs = AttributeChecker
				.getAllowedAttributesList(OperationType.REGISTER
						.ordinal(), ObjectType.ObjectTypes.TEMPLATE
						.ordinal());
            // Names are checked against the register list for templates before anything from
            // inAttrs is merged.
            KmipApiUtil.checkAllowedAttributes(allowedAttrs,
					givenAttrs, OperationType.REGISTER
							.ordinal(),user);

			/*
			 * Now flow over the attributes specified by the caller (this
			 * should include things like the object type and what not).
			 */
			if (inAttrs != null) {
				// Caller attributes are applied after the inherited ones.
				kmipTemplate.merge(inAttrs);
			}

			if (inboundPayload != null) {
				// The payload goes through the same stripping with namesStay true, so its names
				// survive while its identifier, type, state and system dates are dropped.
				kmipTemplate.merge(getTransitiveTemplate(inboundPayload, true));
			}

			// Validate reserved characters in the names and object groups.
			Name name = kmipTemplate.getNames();
			// Checked on the fully merged template, so names from every source pass through the
			// same validation.
			KmipApiUtil.validateReservedChars(name);
			
			Attribute objectGroup = kmipTemplate.getObjectGroups();
			KmipApiUtil.validateReservedChars(objectGroup);

			// All done. Go ahead and create the template.
			ans = create(kmipTemplate.getAttributeMap().values()
					.toArray(new Attribute[0]), null);

		} catch (Exception e) {
			// Only KMIPException and TklmDataStoreException are rethrown; any other exception
			// falls through, and the method then returns ans, which is null if create was not
			// reached.
			debug.trace("klmstoreapi", className, methodName, e);
			
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if ((e instanceof TklmDataStoreException)) {
				throw new GeneralFailureException(((TklmDataStoreException) e)
						.getMessageID(), ((TklmDataStoreException) e).getTokens());
			}
		}

		debug.exit("klmstoreapi", className, methodName);
		return ans;
	}

	/**
	 * Screens every attribute, stores the template and records a "register" audit entry with the
	 * new UUID.
	 */
	@Override
	public KMIPTemplate create(Attribute[] inAttrs,
			ArrayList<Attribute> changedAttrs) throws KMIPException {
		// Compose the audit string saying that we created this bad boy.

		String methodName = "create(Attribute[],ArrayList<Attribute>)";
		KMIPTemplate ans = null;

		// A null array is rejected with CTGKM1500E before tracing; an empty array passes screening
		// and goes to the store.
		if (inAttrs == null)
			throw new InvalidFieldException("CTGKM1500E");

		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < inAttrs.length; i++) {
			list.add((inAttrs == null) ? "null" : inAttrs[i].toString());
		}
		debug.entry("klmstoreapi", className, methodName, list.toArray());
		// Each attribute must pass the Attribute overload of screenAttrName; the first disallowed
		// one throws CTGKM1501E and nothing is stored. The template it returns is discarded.
		for (int i = 0; i < inAttrs.length; i++) {
			screenAttrName(inAttrs[i]);
		}

		try {
			ans = store.createTemplate(inAttrs);

			String uuidS = ans.getUUID();
			// Audit happens only after the store call returns, so a failed create leaves no audit
			// record.
			AuditHelper.auditThisOkObjectChange(this, ans,
					"register", uuidS, user);
		} catch (TklmDataStoreException e) {
			debug.trace("klmstoreapi", className, methodName, e);
			
			// Duplicate names become InvalidFieldException, too many values become the KMIP
			// TooManyValuesException, and every other store error becomes GeneralFailureException.
			if (e instanceof DuplicateNameException) {
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			} else if (e instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(
						e.getMessageID(), e.getTokens());
			} else {
				throw new GeneralFailureException(e.getMessageID(), e
						.getTokens());
			}
		}
		debug.exit("klmapi", className, methodName);
		return ans;
	}

	@Override
	public void deleteByUuid(String uuidS) throws KMIPException {
		String methodName = "delete(String uuidS)";
		
		debug.entry("klmstoreapi", className, methodName, new Object[] { uuidS });
		KMIPTemplate template = null;
		try {
			// Internal callers need delete permission on templates; KMIP
			// callers need destroy permission on this template.
			boolean kmipCaller = (user != null)
					&& (user instanceof KMIPUserSession);
			KLMOperation op = KLMOperation.KMIPObj_Delete;

			// Non-KMIP callers are checked against a blank template before the lookup, so a denial
			// is reported as AuthorizationException even for an unknown UUID.
			if (!kmipCaller) {
				as.checkPermission(user, op, new KMIPResourceObject(
						new KMIPTemplate()));
			}

			template = store.getTemplate(uuidS, "UUID");

			if (template == null)
				throw new ItemNotFoundException("CTGKM3040E",
						new Object[] { uuidS });

			// KMIP callers are checked only once the template is found, against that template,
			// with the destroy operation.
			if (kmipCaller) {
				op = KLMOperation.KMIP_Destroy;
				as.checkPermission(user, op, new KMIPResourceObject(
						template));
			}

			// Deletion happens only after the permission check; the audit entry records the
			// operation that was actually checked.
			store.delete(ObjectType.ObjectTypes.TEMPLATE, uuidS);

			// Put something in the audit log saying we deleted that bad boy.
			AuditHelper.auditThisOkObjectChange(this, template, op.getName(),
					uuidS, user);
		} catch (KLMException e) {
			debug.trace("klmstoreapi", className, methodName, e);
			// Unlike deleteByName, a denied permission here surfaces as AuthorizationException
			// rather than not found.
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = (KLMAuthorizationException) e;
				throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E",
						new Object[] { uuidS });
			} else {
				throw new GeneralFailureException(e.getMessageID(), e
						.getTokens());
			}
		}

		debug.exit("klmapi", className, methodName);
	}

	/**
	 * Unlike deleteByUuid, a denied permission is reported as not found. Exceptions that are
	 * neither KMIP, authorization nor missing-object are reported as general failures or
	 * rethrown.
	 */
	@Override
	public void deleteByName(String nameS) throws KMIPException {
		String methodName = "delete(String nameS)";
		
		debug.entry("klmstoreapi", className, methodName, new Object[] { nameS });
		KMIPTemplate template = null;
		try {
			template = store.getTemplate(nameS, "NAME");

			// A null result for an unknown name is reported as not found.
			if (template == null)
				throw new ItemNotFoundException("CTGKM1503E",
						new Object[] { nameS });
			// The store is asked to delete by UUID, so the name is resolved to its UUID first.
			String uuidS = template.getUUID();
			KLMOperation op = KLMOperation.KMIPObj_Delete;
			
			// KMIP clients need destroy permission instead.
			if (user != null && user instanceof KMIPUserSession)
				op = KLMOperation.KMIP_Destroy;
			
			// The check runs after the lookup, so an unknown name gives not found before any
			// permission is checked.
			as.checkPermission(user, op, new KMIPResourceObject(template));

			store.delete(ObjectType.ObjectTypes.TEMPLATE, uuidS);

			AuditHelper.auditThisOkObjectChange(this, template, op.getName(),
					uuidS, user);
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, methodName, e);
			
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMAuthorizationException) {
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {
						nameS });
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {
						nameS });
			} else if (e instanceof KLMException) {
				throw new GeneralFailureException(((KLMException) e)
						.getMessageID(), ((KLMException) e).getTokens());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
		debug.exit("klmapi", className, methodName);
	}

	@Override
	public void setContextInfo(KLMUserSession user) {
		// Must be called before the other methods for their permission checks and audits to carry
		// a caller; the value persists for later calls.
		this.user = user;
	}

	/**
	 * A denied Get is reported as not found. An unmapped exception is reported as a general
	 * failure or rethrown.
	 */
	@Override
	public KMIPTemplate readByName(String nameS) throws KMIPException {
		String methodName = "readByName(String)";
		
		debug.entry("klmstoreapi", className, methodName, new Object[] { nameS });
		KMIPTemplate answer = null;

		try {
			answer = store.getTemplate(nameS, "NAME");

			// Permission is checked against the fetched template; a denial is mapped below to the
			// same not-found error as a missing name.
			as.checkPermission(user, KLMOperation.KMIP_Get,
					new KMIPResourceObject(answer));
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, methodName, e);
			
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMAuthorizationException) {
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {
						nameS });
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {
						nameS });
			} else if (e instanceof KLMException) {
				throw new GeneralFailureException(((KLMException) e)
						.getMessageID(), ((KLMException) e).getTokens());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
		debug.exit("klmapi", className, methodName);
		return answer;
	}

	/**
	 * Same flow as readByName, but keyed by UUID and reporting CTGKM3040E for a missing or
	 * unreadable template.
	 */
	@Override
	public KMIPTemplate readByUuid(String uuidS) throws KMIPException {
		String methodName = "readByUuid(String)";
		
		debug.entry("klmstoreapi", className, methodName, new Object[] { uuidS });
		KMIPTemplate answer = null;

		try {
			answer = store.getTemplate(uuidS, "UUID");

			as.checkPermission(user, KLMOperation.KMIP_Get,
					new KMIPResourceObject(answer));
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, methodName, e);
			
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof KLMAuthorizationException) {
				throw new ItemNotFoundException("CTGKM3040E",
						new Object[] { uuidS });
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E",
						new Object[] { uuidS });
			} else if (e instanceof KLMException) {
				throw new GeneralFailureException(((KLMException) e)
						.getMessageID(), ((KLMException) e).getTokens());
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
		debug.exit("klmapi", className, methodName);
		return answer;
	}

	@Override
	public KMIPTemplate mergeByName(String[] names) throws KMIPException {
		String methodName = "mergeByName(String[])";
		
		// A null array is rejected with CTGKM1502E; an empty array returns a new empty template.
		if (names == null) {
			throw new InvalidFieldException("CTGKM1502E");
		}

		debug.entry("klmstoreapi", className, methodName, names);
		KMIPTemplate answer = new KMIPTemplate();

		// Each name goes through readByName, so each one needs Get permission, and the first
		// missing, unreadable or null result stops the merge. For names {"a", "b"}, "a" is merged
		// into the empty template first, then "b".
		for (int i = 0; i < names.length; i++) {
			KMIPTemplate thisOne = readByName(names[i]);
			if (thisOne != null) {
				answer.merge(thisOne);
			} else {
				throw new ItemNotFoundException("CTGKM1503E",
						new Object[] { names[i] });
			}
		}
		debug.exit("klmapi", className, methodName);
		return answer;
	}

	@Override
	public Attribute addAttribute(KMIPTemplate template, Attribute attr)
			throws KLMException {
		Attribute ans = null;
		
		// Only the name is screened, with the String overload; the attribute is then sent to the
		// KMIP service under the template's UUID with the current user. The returned value is
		// always null.
		screenAttrName(attr.getAttributeName());

		ServiceFactory.getKMIPService().addAttribute(template.getUUID(), attr, user);

		return ans;
	}

	@Override
	public Attribute deleteAttribute(KMIPTemplate template, String attrName,
			Integer instance) throws KLMException {
		// Returns whatever the KMIP service returns for removing that instance of the attribute.
		screenAttrName(attrName);

		return ServiceFactory.getKMIPService().deleteAttribute(
				template.getUUID(), attrName, instance, user);
	}

	@Override
	public Attribute modifyAttribute(KMIPTemplate template, Attribute attr)
			throws KLMException {
		Attribute ans = null;
		// Screens the name, then forwards the change by UUID; the returned value is always null.
		screenAttrName(attr.getAttributeName());

		ServiceFactory.getKMIPService().modifyAttribute(template.getUUID(), attr, user);

		return ans;
	}

	/**
	 * Public form that drops names as well as the other non-transferable attributes.
	 */
	public KMIPTemplate getTransitiveTemplate(KMIPTemplate inboundTemplate) {
		return getTransitiveTemplate(inboundTemplate, false);
	}

	private KMIPTemplate getTransitiveTemplate(KMIPTemplate inboundTemplate,
			boolean namesStay) {
		// A null template yields an empty set, so the result is a template built from no
		// attributes.
		Set<Entry<String, Attribute>> set = (inboundTemplate == null) ? new HashSet<Entry<String, Attribute>>()
				: inboundTemplate.getAttributeMap().entrySet();

		// No identifier, object type, state or system dates; names only if namesStay.
		ArrayList<Attribute> templateAttrL = new ArrayList<Attribute>(set
				.size());

		// flow over everything, scrubbing everything that ain't part of the definition..
		for (Entry<String, Attribute> entry : set) {
			Attribute attr = entry.getValue();
			String attrN = attr.getAttributeName();

			// Identifier, object type, state and system dates never carry over; names carry over
			// only when namesStay is true.
			if (attrN.equals(Types.UNIQUE_IDENTIFIER.getName())
					|| attrN.equals(Types.OBJECT_TYPE.getName())
					|| attrN.equals(Types.STATE.getName())
					|| attrN.equals(Types.INITIAL_DATE.getName())
					|| attrN.equals(Types.ARCHIVE_DATE.getName())
					|| attrN.equals(Types.LAST_CHANGED_DATE.getName())
					|| ((!namesStay) && attrN.equals(Types.NAME.getName()))) {
				// Non-transferable attribute; skip it.
			} else {
				templateAttrL.add(attr);
			}
		}

		/*
		 * Now, create the template from the attributes in this list.
		 */
		return (KMIPTemplate) KmipApiUtil.processKmipObject(
				ObjectType.ObjectTypes.TEMPLATE.ordinal(), templateAttrL
						.toArray(new Attribute[0]));
	}

	/**
	 * Places the attribute into a new template through the setter for its name. A multi-valued
	 * attribute is accepted only under a name that allows several values or a custom prefix; a
	 * single-valued one only under a single-valued name. The casts assume the attribute's class
	 * matches its name.
	 */
	private KMIPTemplate screenAttrName(Attribute thisOne)
			throws KMIPException {

		KMIPTemplate answer = new KMIPTemplate();
		String attrName = thisOne.getAttributeName();

		// Only attributes a template may carry are accepted.
		if (thisOne instanceof MultiValuedAttribute) {
			if (attrName.equals(Types.NAME.getName())) {
				answer.addName((Name) thisOne);
			} else if (attrName.equals(Types.OBJECT_GROUP
					.getName())) {
				answer.addObjectGroup((ObjectGroup) thisOne);
			} else if (attrName
					.equals(Types.APPLICATION_SPECIFIC_INFORMATION
							.getName())) {
				answer
						.addApplicationSpecificInformation((ApplicationSpecificInformation) thisOne);
			} else if (attrName.equals(Types.CRYPTOGRAPHIC_PARAMETERS
					.getName())) {
				answer.addParameters((Parameters) thisOne);
			} else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
				answer.addCustom((Custom) thisOne);
			} else {
				throw new InvalidFieldException("CTGKM1501E",
						new Object[] { attrName });
			}
		} else if (attrName.equals(Types.CRYPTOGRAPHIC_ALGORITHM
				.getName())) {
			answer.setAlgorithm((Algorithm) thisOne);
		} else if (attrName.equals(Types.CRYPTOGRAPHIC_LENGTH.getName())) {
			answer.setLength((Length) thisOne);
		} else if (attrName.equals(Types.CONTACT_INFORMATION.getName())) {
			answer.setContactInformation((ContactInformation) thisOne);
		} else if (attrName
				.equals(Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
			answer.setUsageMask((UsageMask) thisOne);
		} else if (attrName.equals(Types.USAGE_LIMITS
				.getName())) {
			answer.setUsageLimits((UsageLimits) thisOne);
		} else if (attrName.equals(Types.ACTIVATION_DATE
				.getName())) {
			answer.setActivation((Activation) thisOne);
		} else if (attrName.equals(Types.PROCESS_START_DATE
				.getName())) {
			answer.setProcessStart((ProcessStart) thisOne);
		} else if (attrName.equals(Types.PROTECT_STOP_DATE
				.getName())) {
			answer.setProtectStop((ProtectStop) thisOne);
		} else if (attrName.equals(Types.DEACTIVATION_DATE
				.getName())) {
			answer.setDeactivation((Deactivation) thisOne);
		} else if (attrName.equals(Types.OBJECT_TYPE.getName())) {
			// An object type attribute passes only when its value is the TEMPLATE type; any other
			// type is rejected with CTGKM1501E.
			ObjectType ot = (ObjectType) thisOne;
			if (ObjectType.ObjectTypes.TEMPLATE.name().equals(
					ot.getTypeAsString())) {
				answer.setObjectType((ObjectType) thisOne);
			} else {
				throw new InvalidFieldException("CTGKM1501E",
						new Object[] { attrName });
			}
		} else {
			throw new InvalidFieldException("CTGKM1501E",
					new Object[] { attrName });
		}

		return answer;
	}

	/**
	 * Name-only counterpart of the Attribute overload. It accepts the same names except the usage
	 * limits name, and it does not look at the object type value. Any other name throws
	 * CTGKM1501E.
	 */
	private void screenAttrName(String attrName) throws KMIPException {
		// Only attribute names a template may carry are accepted.
		KMIPTemplate answer = new KMIPTemplate();
		
		if (attrName.equals(Types.NAME.getName())
				|| attrName.equals(Types.OBJECT_GROUP
						.getName())
				|| attrName
						.equals(Types.APPLICATION_SPECIFIC_INFORMATION
								.getName())
				|| attrName
						.equals(Types.CRYPTOGRAPHIC_PARAMETERS
								.getName())) {
			// opaque
		} else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
			// pass it along as opaque custom attribute.
		} else if (attrName
				.equals(Types.CRYPTOGRAPHIC_ALGORITHM.getName())
				|| attrName
						.equals(Types.CRYPTOGRAPHIC_LENGTH.getName())
				|| attrName
						.equals(Types.CONTACT_INFORMATION.getName())
				|| attrName
						.equals(Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
			// opaque
		} else if (attrName.equals(Types.ACTIVATION_DATE
				.getName())
				|| attrName
						.equals(Types.PROCESS_START_DATE
								.getName())
				|| attrName
						.equals(Types.PROTECT_STOP_DATE
								.getName())
				|| attrName
						.equals(Types.DEACTIVATION_DATE
								.getName())) {

			// opaque
		}
		else if (attrName.equals(Types.OBJECT_TYPE
				.getName())) {
			// opaque
		} else {
			throw new InvalidFieldException("CTGKM1501E",
					new Object[] { attrName });
		}

	}
	
    /**
     * Clears the field named by a single-valued attribute in the given template. Multi-valued
     * attributes return without change or error. A single-valued name outside the listed ones,
     * object type included, throws CTGKM1501E.
     */
    private void deleteThisOne(KMIPTemplate answer, Attribute thisOne)
            throws KLMException {
        String attrName = thisOne.getAttributeName();

        // Clears single-valued attributes; multi-valued ones are left alone.
        if (!(thisOne instanceof MultiValuedAttribute)) {
            if (attrName.equals(Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
                answer.setAlgorithm(null);
            } else if (attrName.equals(Types.CRYPTOGRAPHIC_LENGTH.getName())) {
                answer.setLength(null);
            } else if (attrName.equals(Types.CONTACT_INFORMATION.getName())) {
                answer.setContactInformation(null);
            } else if (attrName.equals(Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
                answer.setUsageMask(null);
            } else if (attrName.equals(Types.USAGE_LIMITS.getName())) {
                answer.setUsageLimits(null);
            } else if (attrName.equals(Types.ACTIVATION_DATE.getName())) {
                answer.setActivation(null);
            } else if (attrName.equals(Types.PROCESS_START_DATE.getName())) {
                answer.setProcessStart(null);
            } else if (attrName.equals(Types.PROTECT_STOP_DATE.getName())) {
                answer.setProtectStop(null);
            } else if (attrName.equals(Types.DEACTIVATION_DATE.getName())) {
                answer.setDeactivation(null);
            } else {
                throw new InvalidFieldException("CTGKM1501E",
                        new Object[] { attrName });
            }
        }
    }
}
