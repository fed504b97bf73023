package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.managedobjects.KMIPOpaqueObject;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.managedobjects.KMIPSplitKey;
import com.ibm.tklm.kmip.managedobjects.KMIPTemplate;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.Properties;

/**
 * Picks the managed object class from a type value. If no type is given, the type is taken from
 * the structure's tag.
 */
public class KMIPManagedObjectParser {
	public void init(Properties props) {
		// nothing to initialize
	}
	/**
	 * Parses a managed object structure into the matching managed object.
	 * 
	 * @param context - A parsingContext (may be null)
	 * @param managedObjectType - A ENUM value for managed object (may be null,
	 * then it is taken from the structure's tag)
	 * @param managedObjectID - A UUID for the object  (may be null)
	 * @param dataStruct - A KMIP structure to parse
	 * 
	 * @return A KMIPManagedObject will be returned
	 * 
	 * @throws KMIPException
	 */
	public KMIPManagedObject parseManagedObject(ParsingContext context,
			Integer managedObjectType, String managedObjectID,
			KMIPDataStruct dataStruct) throws KMIPException {
		if (dataStruct == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_MANAGED_OBJECT"));
		}
		
		if (managedObjectType == null) {
			// The explicit type takes priority over the tag. Deriving it from the tag happens only
			// when the caller passes null.
			managedObjectType = Utilities.getObjectTypeFromTag(dataStruct.getTag());
		}
		
		switch(managedObjectType.intValue()) {
		/* certificate */
		case KMIP.OBJECT_TYPE_CERTIFICATE:	return new KMIPCertificate(managedObjectID, context, dataStruct);
		/* key types */
		case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
		// Types 2, 3 and 4 all become KMIPKey, so the key class has to tell these kinds apart
		// itself.
		case KMIP.OBJECT_TYPE_PUBLIC_KEY:
		case KMIP.OBJECT_TYPE_PRIVATE_KEY:	
										return new KMIPKey(managedObjectID, context, dataStruct);
		/* split key */						
		case KMIP.OBJECT_TYPE_SPLIT_KEY:	return new KMIPSplitKey(managedObjectID, context, dataStruct);
		/* template */
		case KMIP.OBJECT_TYPE_TEMPLATE:	return new KMIPTemplate(managedObjectID, context, dataStruct);
		/* secret data */
		case KMIP.OBJECT_TYPE_SECRET_DATA:	return new KMIPSecretData(managedObjectID, context, dataStruct);
		/* opaque object */
		case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:return new KMIPOpaqueObject(managedObjectID, context, dataStruct);
		// parseUnrecognized is static, so a subclass can only hide it, not override it. This call
		// always reaches the version shown here, which throws.
		default:							return parseUnrecognized(managedObjectType, managedObjectID, context, dataStruct);
		}

	}
	/**
	 * Called for managed object types that are not handled above; always throws.
	 * 
	 * @param managedObjectType - A ENUM value for managed object
	 * @param managedObjectID - A UUID for the object  (may be null)
	 * @param context - A parsingContext (may be null)
	 * @param dataStruct - A KMIP structure to parse
	 * 
	 * @return never returns normally
	 * 
	 * @throws KMIPException
	 */
	protected static KMIPManagedObject parseUnrecognized(Integer managedObjectType, String managedObjectID,
			ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
		// Status 256 here is unlike the status 4 and 7 codes used elsewhere in these parsers.
		throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Could not create object");
	}

}
