package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;

import java.util.TreeSet;

/**
 * This class checks attribute is allowed to be used for this KMIP operation
 */
public class AttributeChecker {

	/**
	 * Looks up the attribute names a client may supply for one operation on one object type. Both
	 * arguments are compared against enum ordinals, so callers must pass OperationType and
	 * ObjectType.ObjectTypes ordinals, and reordering either enum changes which set is returned.
	 * The shared static set itself is returned, so callers must treat it as read-only; any change
	 * they make shows up in every later lookup. Operations not listed here throw
	 * AuthorizationException. For REGISTER, ADD_ATTRIBUTE, MODIFY_ATTRIBUTE and DELETE_ATTRIBUTE,
	 * an object type not listed also throws.
	 */
	public static TreeSet<String> getAllowedAttributesList(int operation,
			int objectType) throws KMIPException {
		// CREATE, CREATE_KEY_PAIR, RE_KEY, RE_KEY_KEYPAIR and LOCATE ignore objectType, so any
		// value is accepted for them.
		if (operation == OperationType.CREATE.ordinal())
			// creating symmetric key
			return attributesCreateSymmetric;
		else if (operation == OperationType.CREATE_KEY_PAIR.ordinal())
			// creating asymmetric key
			return attributesCreateKeyPair;
		else if (operation == OperationType.REGISTER.ordinal()) {
			// creating object by registering
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesRegisterCertificate;
			else if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesRegisterSymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal()
					|| objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal())
				return attributesRegisterKeyPair;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal())
				return attributesRegisterSecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesRegisterTemplate;
			else if (objectType == ObjectType.ObjectTypes.OPAQUE_OBJECT.ordinal())
				return attributesRegisterOpaqueObject;
			else
				throw new AuthorizationException();
		} else if (operation == OperationType.RE_KEY.ordinal())
			// re-keying symmetric
			return attributesRekeyWithoutOffset;
		 else if (operation == OperationType.RE_KEY_KEYPAIR.ordinal())
			// re-keying asymmetric
			return attributesRekeyKeyPairWithoutOffset;
		 else if (operation == OperationType.ADD_ATTRIBUTE.ordinal())
			// adding attribute
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesAddCertificate;
			else if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesAddSymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal()
					|| objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal())
				return attributesAddAsymmetric;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal())
				return attributesAddSecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesAddTemplate;
			else if (objectType == ObjectType.ObjectTypes.OPAQUE_OBJECT.ordinal())
				return attributesAddOpaqueObject;
			else
				throw new AuthorizationException();
		 else if (operation == OperationType.MODIFY_ATTRIBUTE.ordinal())
			// modifying attribute
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesModifyCertificate;
			else if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesModifySymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal()
					|| objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal())
				return attributesModifyAsymmetric;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal())
				return attributesModifySecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesModifyTemplate;
			else if (objectType == ObjectType.ObjectTypes.OPAQUE_OBJECT.ordinal())
				return attributesModifyOpaqueObject;
			else
				throw new AuthorizationException();
		 else if (operation == OperationType.DELETE_ATTRIBUTE.ordinal()) {
			// deleting attribute
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesDeleteCertificate;
			else if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesDeleteSymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal()
					|| objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal())
				return attributesDeleteAsymmetric;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal())
				return attributesDeleteSecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesDeleteTemplate;
			else if (objectType == ObjectType.ObjectTypes.OPAQUE_OBJECT.ordinal())
				return attributesDeleteOpaqueObject;
			else
				throw new AuthorizationException();
		} else if (operation == OperationType.LOCATE.ordinal()) {
			// locate
			return attributesLocate;
		} else {// other than above operations not allowed
			// Operations reach this branch when none of the comparisons above match, including any
			// out-of-range ordinal.
			throw new AuthorizationException();
		}
	}

	// -----------create operation------------------------------------------
	// -----------also for symmetric key create operation -----
	private static TreeSet<String> attributesCreateSymmetric = new TreeSet<String>();
	static {
		// Each set holds getName() strings, and lookups match on exact string equality. TreeSet
		// keeps the names sorted and drops duplicate adds, so the order of the add calls has no
		// effect. Each static block runs during class initialization, before any call to
		// getAllowedAttributesList. A block must stay after its own field declaration so that the
		// set already exists when the block fills it.
		attributesCreateSymmetric.add(Attribute.Types.NAME.getName());
		attributesCreateSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM
				.getName());
		attributesCreateSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH
				.getName());
		attributesCreateSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesCreateSymmetric
				.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesCreateSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesCreateSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesCreateSymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesCreateSymmetric.add(Attribute.Types.PROCESS_START_DATE
				.getName());
		attributesCreateSymmetric
				.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesCreateSymmetric.add(Attribute.Types.DEACTIVATION_DATE
				.getName());
		attributesCreateSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesCreateSymmetric.add(Attribute.Types.LINK.getName());
		attributesCreateSymmetric
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesCreateSymmetric.add(Attribute.Types.CONTACT_INFORMATION
				.getName());
		// simulator attributes
		attributesCreateSymmetric.add(Attribute.Types.FRESH_SIMULATION
				.getName());
		attributesCreateSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesCreateSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesCreateSymmetric.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesCreateSymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// -----------also for symmetric key register operation -----
	private static TreeSet<String> attributesRegisterSymmetric = new TreeSet<String>();
	static {
		// Holds the same names as the symmetric create set plus ORIGINAL_CREATION_DATE, so only a
		// registered key may carry its own creation date.
		attributesRegisterSymmetric.add(Attribute.Types.NAME.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterSymmetric.add(Attribute.Types.PROCESS_START_DATE
				.getName());
		attributesRegisterSymmetric.add(Attribute.Types.PROTECT_STOP_DATE
				.getName());
		attributesRegisterSymmetric.add(Attribute.Types.DEACTIVATION_DATE
				.getName());
		attributesRegisterSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterSymmetric.add(Attribute.Types.LINK.getName());
		attributesRegisterSymmetric
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION
						.getName());
		attributesRegisterSymmetric.add(Attribute.Types.CONTACT_INFORMATION
				.getName());
		// simulator attributes
		attributesRegisterSymmetric.add(Attribute.Types.FRESH_SIMULATION
				.getName());
		attributesRegisterSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesRegisterSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesRegisterSymmetric.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesRegisterSymmetric.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesRegisterSymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for asymmetric key pair create operation ---
	private static TreeSet<String> attributesCreateKeyPair = new TreeSet<String>();
	static {
		// Differs from the symmetric create set only by OBJECT_TYPE. Public and private key
		// requests are checked against this single set.
		attributesCreateKeyPair.add(Attribute.Types.NAME.getName());
		attributesCreateKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM
				.getName());
		attributesCreateKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH
				.getName());
		attributesCreateKeyPair
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesCreateKeyPair
				.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesCreateKeyPair
				.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		/*
		 * private key attributes
		 */
		attributesCreateKeyPair.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesCreateKeyPair.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesCreateKeyPair.add(Attribute.Types.PROCESS_START_DATE
				.getName());
		attributesCreateKeyPair
				.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesCreateKeyPair.add(Attribute.Types.DEACTIVATION_DATE.getName());
		/*
		 * common attributes
		 */
		attributesCreateKeyPair.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesCreateKeyPair.add(Attribute.Types.OBJECT_TYPE.getName());
		/*
		 * private key attributes
		 */
		attributesCreateKeyPair.add(Attribute.Types.LINK.getName());
		attributesCreateKeyPair
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesCreateKeyPair
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// simulator attributes
		/*
		 * common attributes
		 */
		attributesCreateKeyPair.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesCreateKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesCreateKeyPair.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for asymmetric key register operation ---
	private static TreeSet<String> attributesRegisterKeyPair = new TreeSet<String>();
	static {
		// Holds the key pair create set plus ORIGINAL_CREATION_DATE, the same difference that
		// separates symmetric register from symmetric create.
		attributesRegisterKeyPair.add(Attribute.Types.NAME.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		/*
		 * private key attributes
		 */
		attributesRegisterKeyPair.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesRegisterKeyPair.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterKeyPair.add(Attribute.Types.PROCESS_START_DATE
				.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesRegisterKeyPair.add(Attribute.Types.DEACTIVATION_DATE
				.getName());
		/*
		 * common attributes
		 */
		attributesRegisterKeyPair.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterKeyPair.add(Attribute.Types.OBJECT_TYPE.getName());
		/*
		 * private key attributes
		 */
		attributesRegisterKeyPair.add(Attribute.Types.LINK.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterKeyPair
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// simulator attributes
		/*
		 * common attributes
		 */
		attributesRegisterKeyPair.add(Attribute.Types.FRESH_SIMULATION
				.getName());
		attributesRegisterKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesRegisterKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesRegisterKeyPair.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesRegisterKeyPair.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// -----------Register certificate operation------------------------------------------
	private static TreeSet<String> attributesRegisterCertificate = new TreeSet<String>();
	static {
		// Certificates carry no algorithm, length, parameters, usage limits or process and protect
		// dates. Only name, policy, mask, group, link, contact, the creation, activation and
		// deactivation dates and the simulator flag are accepted.
		attributesRegisterCertificate.add(Attribute.Types.NAME.getName());
		attributesRegisterCertificate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterCertificate
				.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterCertificate.add(Attribute.Types.LINK.getName());
		attributesRegisterCertificate.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// simulator attributes
		attributesRegisterCertificate.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesRegisterCertificate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesRegisterCertificate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterCertificate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterCertificate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// -----------Register secret data operation------------------------------------------
	private static TreeSet<String> attributesRegisterSecretData = new TreeSet<String>();
	static {
		// Secret data takes algorithm and length but no cryptographic parameters, usage limits or
		// process and protect dates.
		attributesRegisterSecretData.add(Attribute.Types.NAME.getName());
        attributesRegisterSecretData.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
        attributesRegisterSecretData.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterSecretData.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterSecretData.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterSecretData.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterSecretData.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterSecretData.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterSecretData.add(Attribute.Types.LINK.getName());
		attributesRegisterSecretData
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterSecretData
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// simulator attributes
		attributesRegisterSecretData.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		
		attributesRegisterSecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesRegisterSecretData.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesRegisterSecretData.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ----------------Re key attributes ----------------------------
	// ----------------also for single symmetric key rekey ------
	private static TreeSet<String> attributesRekeyWithoutOffset = new TreeSet<String>();
	static {
		// Only the four lifecycle dates may be supplied on a symmetric rekey. Any other attribute
		// in the request is outside the allowed set.
		attributesRekeyWithoutOffset.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRekeyWithoutOffset.add(Attribute.Types.PROCESS_START_DATE
				.getName());
		attributesRekeyWithoutOffset.add(Attribute.Types.PROTECT_STOP_DATE
				.getName());
		attributesRekeyWithoutOffset.add(Attribute.Types.DEACTIVATION_DATE
				.getName());

	}
	/**
	 * Public and not filled in by this class; getAllowedAttributesList never returns it.
	 */
	public static TreeSet<String> attributesRekeyWithOffset = new TreeSet<String>();
	// ----------------also for key pair rekey key operation ------
	public static TreeSet<String> attributesRekeyKeyPairWithOffset = new TreeSet<String>();
	/**
	 * Holds the same four dates as the symmetric rekey set, but as a separate set. Changing one
	 * does not change the other.
	 */
	private static TreeSet<String> attributesRekeyKeyPairWithoutOffset = new TreeSet<String>();
	static {
		// private key attributes
		attributesRekeyKeyPairWithoutOffset.add(Attribute.Types.ACTIVATION_DATE
				.getName());
		attributesRekeyKeyPairWithoutOffset
				.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesRekeyKeyPairWithoutOffset
				.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesRekeyKeyPairWithoutOffset
				.add(Attribute.Types.DEACTIVATION_DATE.getName());
	}

	// ----------------- add attribute operation------------
	// ---------also for symmetric key add attr
	// operation---------------------------------------
	private static TreeSet<String> attributesAddSymmetric = new TreeSet<String>();
	static {
		// Unlike the create and register sets, this set leaves out the policy name, usage mask,
		// algorithm, length, object type and the fresh and present simulation flags. Those
		// attributes can only be set when the object is first made.
		attributesAddSymmetric.add(Attribute.Types.NAME.getName());
		// no operation policy name
		attributesAddSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		attributesAddSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesAddSymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddSymmetric
				.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesAddSymmetric
				.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesAddSymmetric.add(Attribute.Types.LINK.getName());
		attributesAddSymmetric
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddSymmetric
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		attributesAddSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesAddSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no digest
		attributesAddSymmetric.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no state
	}

	// ---------also for symmetric key modify attr
	// operation------------------------------------
	private static TreeSet<String> attributesModifySymmetric = new TreeSet<String>();
	static {
		// Matches the symmetric add set minus ORIGINAL_CREATION_DATE. The creation date can be
		// added once but not changed afterwards.
		attributesModifySymmetric.add(Attribute.Types.NAME.getName());
		// no operation policy name
		attributesModifySymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		attributesModifySymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesModifySymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifySymmetric.add(Attribute.Types.PROCESS_START_DATE
				.getName());
		attributesModifySymmetric.add(Attribute.Types.PROTECT_STOP_DATE
				.getName());
		attributesModifySymmetric.add(Attribute.Types.DEACTIVATION_DATE
				.getName());
		attributesModifySymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesModifySymmetric.add(Attribute.Types.LINK.getName());
		attributesModifySymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifySymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		attributesModifySymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesModifySymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesModifySymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for asymmetric key (both public and private) add attr
	// operation -----------------------------------
	private static TreeSet<String> attributesAddAsymmetric = new TreeSet<String>();
	static {
		// Unlike the symmetric add set, this set has no PROCESS_START_DATE and no
		// PROTECT_STOP_DATE, so those dates cannot be added to either half of a key pair.
		attributesAddAsymmetric.add(Attribute.Types.NAME.getName());
		// no operation policy name
		attributesAddAsymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		attributesAddAsymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesAddAsymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddAsymmetric
				.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddAsymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesAddAsymmetric.add(Attribute.Types.LINK.getName());
		attributesAddAsymmetric
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddAsymmetric
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		attributesAddAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesAddAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no key present simulation attribute
		// no digest
		attributesAddAsymmetric.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesAddAsymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no state
	}

	// ---------also for asymmetric key (both public and private) modify attr
	// operation -----------------------------------
	private static TreeSet<String> attributesModifyAsymmetric = new TreeSet<String>();
	static {
		// Matches the asymmetric add set minus ORIGINAL_CREATION_DATE.
		attributesModifyAsymmetric.add(Attribute.Types.NAME.getName());
		// no operation policy name
		attributesModifyAsymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		attributesModifyAsymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesModifyAsymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifyAsymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifyAsymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesModifyAsymmetric.add(Attribute.Types.LINK.getName());
		attributesModifyAsymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifyAsymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		attributesModifyAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesModifyAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no key present simulation attribute
		// no digest
		attributesModifyAsymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no state
	}

	// ---------also for secret data add attr
	// operation--------------------------------------
	private static TreeSet<String> attributesAddSecretData = new TreeSet<String>();
	static {
		// Only naming, activation and deactivation dates, grouping, link, application and contact
		// information, the key value location attributes, the creation date and the alternative
		// name may be added to secret data.
		attributesAddSecretData.add(Attribute.Types.NAME.getName());
		// no cryptographic algorithm
		// no cryptographic length (key value)
		// no cryptographic parameters
		// no operation policy name
		// no usage mask
		attributesAddSecretData.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddSecretData
				.add(Attribute.Types.DEACTIVATION_DATE.getName());
		// no state
		// no custom attributes
		attributesAddSecretData.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesAddSecretData.add(Attribute.Types.LINK.getName());
		attributesAddSecretData
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddSecretData
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		// no digest value
		attributesAddSecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesAddSecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no key present simulation
		attributesAddSecretData.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesAddSecretData.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ----- also for secret data modify attr
	// operation--------------------------------------
	private static TreeSet<String> attributesModifySecretData = new TreeSet<String>();
	static {
		// Matches the secret data add set minus ORIGINAL_CREATION_DATE.
		attributesModifySecretData.add(Attribute.Types.NAME.getName());
		// no cryptographic algorithm
		// no cryptographic length (key value)
		// no cryptographic parameters
		// no operation policy name
		// no usage mask
		attributesModifySecretData.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifySecretData.add(Attribute.Types.DEACTIVATION_DATE.getName());
		// no state
		// no custom attributes
		attributesModifySecretData.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesModifySecretData.add(Attribute.Types.LINK.getName());
		attributesModifySecretData.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifySecretData.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		// no digest value
		attributesModifySecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesModifySecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no key present simulation
		attributesModifySecretData.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for certificate add attr
	// operation--------------------------------------
	private static TreeSet<String> attributesAddCertificate = new TreeSet<String>();
	static {
		// Accepts CRYPTOGRAPHIC_PARAMETERS even though certificate register does not, so a
		// certificate can gain parameters only through this operation.
		attributesAddCertificate.add(Attribute.Types.NAME.getName());
		// no certificate type
		// no certificate value
		// no certificate length
		// no operation policy name
		attributesAddCertificate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS
				.getName());
		// no usage mask
		// no key format type
		// no lease time
		attributesAddCertificate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddCertificate
				.add(Attribute.Types.DEACTIVATION_DATE.getName());
		// no revocation reason
		// no archive date
		// no last change date
		// no state
		// no custom attributes
		attributesAddCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesAddCertificate.add(Attribute.Types.LINK.getName());
		// no digest
		attributesAddCertificate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION
						.getName());
		// no key material
		// no key wrapping
		attributesAddCertificate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no algorithm
		// no length
		// no digest value
		// no key value locations
		// no processing start date
		// no protection stop date
		// no storage status

		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		// no key value location
		// no key present simulation attribute
		attributesAddCertificate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesAddCertificate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for certificate modify attr
	// operation--------------------------------------
	// ---note only certain attributes can be added--
	private static TreeSet<String> attributesModifyCertificate = new TreeSet<String>();
	static {
		// Matches the certificate add set minus ORIGINAL_CREATION_DATE.
		attributesModifyCertificate.add(Attribute.Types.NAME.getName());
		// no certificate value
		// no X509_CERTIFICATE_IDENTIFIER
		// no X509_CERTIFICATE_SUBJECT
		// no X509_CERTIFICATE_ISSUER
		// no operation policy name
		attributesModifyCertificate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		// no key format type
		// no lease time
		attributesModifyCertificate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifyCertificate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		// no revocation reason
		// no archive date
		// no last change date
		// no state
		// no custom attributes
		attributesModifyCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesModifyCertificate.add(Attribute.Types.LINK.getName());
		// no digest
		attributesModifyCertificate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		// no key material
		// no key wrapping
		attributesModifyCertificate.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no algorithm
		// no length
		// no digest value
		// no key value locations
		// no processing start date
		// no protection stop date
		// no storage status
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		// no key present attribute
		// no key value locations
		// no certificate download location
		// no certificate data
		attributesModifyCertificate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for symmetric del attr
	// operation--------------------------------------
	private static TreeSet<String> attributesDeleteSymmetric = new TreeSet<String>();
	static {
		// The lifecycle dates and key-defining attributes are absent, so a symmetric key always
		// keeps them once they are set.
		attributesDeleteSymmetric.add(Attribute.Types.NAME.getName());
		// no algorithm
		// no length
		attributesDeleteSymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		attributesDeleteSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		// no activation date
		// no de-activation date
		// no protection stop date
		// no process start date
		attributesDeleteSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesDeleteSymmetric.add(Attribute.Types.LINK.getName());
		attributesDeleteSymmetric
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteSymmetric
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		attributesDeleteSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesDeleteSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no digest
		// no key material
		// no key wrapping info
		// no state
		attributesDeleteSymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for asymmetric del attr
	// operation---- both public and private key
	private static TreeSet<String> attributesDeleteAsymmetric = new TreeSet<String>();
	static {
		// Holds the same names as the symmetric delete set. Public and private keys share it.
		attributesDeleteAsymmetric.add(Attribute.Types.NAME.getName());
		// no algorithm
		// no length
		attributesDeleteAsymmetric
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		attributesDeleteAsymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		// no activation date
		// no de-activation date
		// no protection stop date
		// no process start date
		attributesDeleteAsymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesDeleteAsymmetric.add(Attribute.Types.LINK.getName());
		attributesDeleteAsymmetric
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteAsymmetric
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * simulator attributes
		 */
		// no fresh simulator attribute
		attributesDeleteAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesDeleteAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		// no digest
		// no key material
		// no key wrapping info
		// no state
		attributesDeleteAsymmetric.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for secret data del attr
	// operation--------------------------------------
	private static TreeSet<String> attributesDeleteSecretData = new TreeSet<String>();
	static {
		// Compared with the symmetric delete set, this set drops cryptographic parameters and
		// usage limits.
		attributesDeleteSecretData.add(Attribute.Types.NAME.getName());
		// no algorithm
		// no length
		// no cryptographic parameters
		// no usage mask
		// no activation date
		// no de-activation date
		// no protection stop date
		// no process start date
		// no state
		// no custom attributes
		attributesDeleteSecretData.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesDeleteSecretData.add(Attribute.Types.LINK.getName());
		// no key format type
		// no digest
		// no digest value
		// no storage status masks
		// no initial date
		// no key material
		// no key wrapping
		// no partial object attributes
		// no key compression type
		// no key format specific type
		// no secret data type
		// no key block digest
		// no revoked object digest values
		// no template status
		// no locatable boolean
		// no managed cryptographic object boolean
		// no key management system
		// no cryptographic domain parameters
		attributesDeleteSecretData
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteSecretData
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// simulator attributes
		attributesDeleteSecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesDeleteSecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesDeleteSecretData.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for certificate del attr
	// operation--------------------------------------
	private static TreeSet<String> attributesDeleteCertificate = new TreeSet<String>();
	static {
		// Holds the symmetric delete set minus USAGE_LIMITS and the key value location attributes.
		attributesDeleteCertificate.add(Attribute.Types.NAME.getName());
		// no algorithm
		// no length
		attributesDeleteCertificate
				.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		// no usage mask
		// no activation date
		// no de-activation date
		// no protection stop date
		// no process start date
		// no state
		// no custom attributes
		attributesDeleteCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesDeleteCertificate.add(Attribute.Types.LINK.getName());
		// no key format type
		attributesDeleteCertificate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION
						.getName());
		attributesDeleteCertificate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no digest value
		// no digest
		// no key material
		// no key wrapping
		// no storage status masks
		// no key value locations (symmetric key version)
		// no lease time
		// no Unicode String extension name
		// no Byte String extension value
		// no reuse boolean
		attributesDeleteCertificate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for template register attr
	// operation--------------------------------------
	private static TreeSet<String> attributesRegisterTemplate = new TreeSet<String>();
	static {
		// Unlike every key and certificate register set, this set accepts UNIQUE_IDENTIFIER, but
		// it has no link or simulator attributes.
		attributesRegisterTemplate.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesRegisterTemplate.add(Attribute.Types.NAME.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesRegisterTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesRegisterTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterTemplate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterTemplate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesRegisterTemplate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for template add attr
	// operation--------------------------------------
	private static TreeSet<String> attributesAddTemplate = new TreeSet<String>();
	static {
		// Holds the template register set minus UNIQUE_IDENTIFIER. Every defining attribute,
		// including algorithm, length, policy and mask, can still be added to a template.
		attributesAddTemplate.add(Attribute.Types.NAME.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesAddTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesAddTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesAddTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesAddTemplate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddTemplate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesAddTemplate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for template modify attr
	// operation--------------------------------------
	private static TreeSet<String> attributesModifyTemplate = new TreeSet<String>();
	static {
		// Matches the template add set minus ORIGINAL_CREATION_DATE.
		attributesModifyTemplate.add(Attribute.Types.NAME.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesModifyTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesModifyTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesModifyTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesModifyTemplate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifyTemplate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesModifyTemplate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}

	// ---------also for template del attr
	// operation--------------------------------------
	private static TreeSet<String> attributesDeleteTemplate = new TreeSet<String>();
	static {
		// Unlike the key delete sets, this set lets every lifecycle date and every defining
		// attribute be removed from a template. Only the creation date and object type are
		// excluded.
		attributesDeleteTemplate.add(Attribute.Types.NAME.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesDeleteTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesDeleteTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		// no object type
		attributesDeleteTemplate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteTemplate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesDeleteTemplate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		attributesDeleteTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesDeleteTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		
		// no digest
		// no digest value
		// no storage status mask
		// no Unicode string extension name
		// no Byte string extension value
	}

	// ---------also for opaque object register attr
	// operation--------------------------------------
	private static TreeSet<String> attributesRegisterOpaqueObject = new TreeSet<String>();
	static {

		// Opaque objects get a different list from the other object types. It includes
		// UNIQUE_IDENTIFIER, OBJECT_TYPE, LEASE_TIME, the destroy, compromise and archive dates,
		// revocation reason, last changed date and custom attributes, but no link and no
		// cryptographic attributes.
		attributesRegisterOpaqueObject.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.NAME.getName());
		// no opaque data type
		// no opaque data value
		attributesRegisterOpaqueObject.add(Attribute.Types.OBJECT_TYPE.getName());
		// no digest value
		attributesRegisterOpaqueObject.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		// no key format type
		attributesRegisterOpaqueObject.add(Attribute.Types.LEASE_TIME.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.INITIAL_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.DESTROY_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.COMPROMISE_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.REVOCATION_REASON.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.ARCHIVE_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.OBJECT_GROUP.getName());
		// no digest entry
		// no link
		// no state
		attributesRegisterOpaqueObject.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no cryptographic algorithm
		// no cryptographic length
		// no digest
		// no justification
		// no certificate identifier
		// no certificate subject
		// no certificate issuer
		// no certificate subject alternative name
		// no certificate issuer alternative name
		// no key usage
		attributesRegisterOpaqueObject.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.CUSTOM_ATTRIBUTES.getName());
		attributesRegisterOpaqueObject.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no key value locations
		// no service policy name
		attributesRegisterOpaqueObject.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
	}

	// ---------also for opaque object add attr
	// operation--------------------------------------
	private static TreeSet<String> attributesAddOpaqueObject = new TreeSet<String>();
	static {

		// Holds the same names as the opaque register set.
		attributesAddOpaqueObject.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesAddOpaqueObject.add(Attribute.Types.NAME.getName());
		// no opaque data type
		// no opaque data value
		attributesAddOpaqueObject.add(Attribute.Types.OBJECT_TYPE.getName());
		// no digest value
		attributesAddOpaqueObject.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		// no key format type
		attributesAddOpaqueObject.add(Attribute.Types.LEASE_TIME.getName());
		attributesAddOpaqueObject.add(Attribute.Types.INITIAL_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.DESTROY_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.COMPROMISE_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.REVOCATION_REASON.getName());
		attributesAddOpaqueObject.add(Attribute.Types.ARCHIVE_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.OBJECT_GROUP.getName());
		// no digest entry
		// no link
		// no state
		attributesAddOpaqueObject.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddOpaqueObject.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no cryptographic algorithm
		// no cryptographic length
		// no digest
		// no justification
		// no certificate identifier
		// no certificate subject
		// no certificate issuer
		// no certificate subject alternative name
		// no certificate issuer alternative name
		// no key usage
		attributesAddOpaqueObject.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		attributesAddOpaqueObject.add(Attribute.Types.CUSTOM_ATTRIBUTES.getName());
		attributesAddOpaqueObject.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no key value locations
		// no service policy name
		attributesAddOpaqueObject.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
	}

	// ---------also for opaque object modify attr
	// operation--------------------------------------
	private static TreeSet<String> attributesModifyOpaqueObject = new TreeSet<String>();
	static {

		// Holds the same names as the opaque register set. Unlike the other modify sets, it keeps
		// ORIGINAL_CREATION_DATE.
		attributesModifyOpaqueObject.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.NAME.getName());
		// no opaque data type
		// no opaque data value
		attributesModifyOpaqueObject.add(Attribute.Types.OBJECT_TYPE.getName());
		// no digest value
		attributesModifyOpaqueObject.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		// no key format type
		attributesModifyOpaqueObject.add(Attribute.Types.LEASE_TIME.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.INITIAL_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.DESTROY_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.COMPROMISE_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.REVOCATION_REASON.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.ARCHIVE_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.OBJECT_GROUP.getName());
		// no digest entry
		// no link
		// no state
		attributesModifyOpaqueObject.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no cryptographic algorithm
		// no cryptographic length
		// no digest
		// no justification
		// no certificate identifier
		// no certificate subject
		// no certificate issuer
		// no certificate subject alternative name
		// no certificate issuer alternative name
		// no key usage
		attributesModifyOpaqueObject.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.CUSTOM_ATTRIBUTES.getName());
		attributesModifyOpaqueObject.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no key value locations
		// no service policy name
		attributesModifyOpaqueObject.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
	}

	// ---------also for opaque object delete attr
	// operation--------------------------------------
	private static TreeSet<String> attributesDeleteOpaqueObject = new TreeSet<String>();
	static {

		// Holds the same names as the opaque register set, so every attribute that can be
		// registered on an opaque object can also be deleted from it.
		attributesDeleteOpaqueObject.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.NAME.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.OBJECT_TYPE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.LEASE_TIME.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.INITIAL_DATE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.DESTROY_DATE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.COMPROMISE_DATE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.REVOCATION_REASON.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.ARCHIVE_DATE.getName());

		attributesDeleteOpaqueObject.add(Attribute.Types.OBJECT_GROUP.getName());
		// no digest entry
		// no link
		// no state
		attributesDeleteOpaqueObject.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// no cryptographic algorithm
		// no cryptographic length
		// no cryptographic parameters
		// no cryptographic domain parameters
		// no digest
		// no certificate extension
		// no justification
		// no certificate identifier
		// no certificate subject
		// no certificate issuer
		// no certificate subject alternative name
		// no certificate issuer alternative name
		// no key usage
		attributesDeleteOpaqueObject.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.CUSTOM_ATTRIBUTES.getName());
		attributesDeleteOpaqueObject.add(Attribute.Types.ALTERNATIVE_NAME.getName());
		// no key value locations
		// no service policy name
		attributesDeleteOpaqueObject.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
	}

	// ---------also for locate object attr
	// operation--------------------------------------
	private static TreeSet<String> attributesLocate = new TreeSet<String>();
	static {
		// Locate is the only set holding STATE, DIGEST and the certificate type, issuer and
		// subject, because these names are used as search criteria rather than values to store.
		attributesLocate.add(Attribute.Types.STATE.getName());
		attributesLocate.add(Attribute.Types.INITIAL_DATE.getName());
		attributesLocate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesLocate.add(Attribute.Types.DESTROY_DATE.getName());
		// no certificate identifier
		attributesLocate.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE
				.getName());
		attributesLocate.add(Attribute.Types.COMPROMISE_DATE.getName());
		attributesLocate.add(Attribute.Types.REVOCATION_REASON.getName());
		// no public key identifier
		// no private key identifier
		// no extension name
		// no extension value
		attributesLocate.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesLocate.add(Attribute.Types.OBJECT_TYPE.getName());
		// no error reason
		attributesLocate.add(Attribute.Types.ARCHIVE_DATE.getName());
		attributesLocate.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		attributesLocate.add(Attribute.Types.LEASE_TIME.getName());
		// no custom attribute

		/*
		 * applying the same attribute for search criteria here as in add,get
		 * attribute methods
		 */
		attributesLocate.add(Attribute.Types.DIGEST.getName());

		// These entries repeat the attributes accepted by the add and get operations, so any
		// attribute a client can set can also be searched on.
		attributesLocate.add(Attribute.Types.NAME.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS
				.getName());
		attributesLocate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesLocate
				.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesLocate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesLocate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesLocate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesLocate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesLocate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesLocate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesLocate.add(Attribute.Types.LINK.getName());
		attributesLocate
				.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesLocate
				.add(Attribute.Types.CONTACT_INFORMATION.getName());
		/*
		 * default certificate is included
		 */
		attributesLocate.add(Attribute.Types.CERTIFICATE_TYPE.getName());
		attributesLocate.add(Attribute.Types.CERTIFICATE_ISSUER.getName());
		attributesLocate.add(Attribute.Types.CERTIFICATE_SUBJECT.getName());
		/*
		 * simulator attributes
		 */
		attributesLocate.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesLocate
				.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesLocate.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());

		attributesLocate.add(Attribute.Types.KEY_VALUE_LOCATION.getName());

		attributesLocate.add(Attribute.Types.ALTERNATIVE_NAME.getName());
	}
}
