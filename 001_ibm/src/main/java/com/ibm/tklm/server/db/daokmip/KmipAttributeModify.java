/*
 * Applies single-attribute delete, modify and add requests to the stored form of a managed KMIP
 * object. Single-valued attributes (dates, algorithm, length, usage mask, lease time, contact
 * info, policy name, revocation reason, usage limits) are columns of the object's own table. Each
 * method gathers those column changes in one NamedParameters set and ends with a single Update
 * filtered by the object's UUID that also stamps LAST_CHANGED_DATE. Multi-valued attributes are
 * handed, with the object UUID, to their own entity singletons. The KMIPObject passed in is only
 * read, to decide whether the change is allowed.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.AttributeInstanceNotFoundException;
import com.ibm.tklm.common.exception.db.dao.AttributeNotSuppliedException;
import com.ibm.tklm.common.exception.db.dao.PreexistingAttributeException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName.AlternativeNameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate.AttributeDateValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation.ContactInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.KeyValueLocationSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup.ObjectGroupValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName.OperationPolicyNameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm.AlgorithmValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime.LeaseTimeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length.LengthValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason.RevocationReasonValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask.UsageMaskValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface.ColumnMapper;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface.TableSchemaInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Stateless apart from the logger and constants. Every public method works only from its
 * arguments, using the object's UUID as the row key and its object type to pick the table and map
 * column names.
 */
public class KmipAttributeModify {


	/**
	 * Shared logger for entry, exit and trace calls, all tagged with the component string
	 * "klmstoreapi" and CLASS_NAME.
	 */
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Fully qualified class name, passed as the class tag in every debug call so trace output can
	 * be filtered by class.
	 */
	public static final String CLASS_NAME = KmipAttributeModify.class.getName();

	/**
	 * Created lazily by getInstance on its first call and returned unchanged afterwards.
	 */
	private static KmipAttributeModify theInstance = null;

	/**
	 * Message identifiers handed to the exception constructors. The preexisting-attribute helper
	 * uses this one, the invalid-new-value helper the next, and the not-supplied helper the last.
	 */
	private static final String CTGKM0918E = "CTGKM0918E";
	private static final String CTGKM0921E = "CTGKM0921E";
	private static final String CTGKM0925E = "CTGKM0925E";
	
	/**
	 * Private so that callers can only obtain the shared instance through getInstance.
	 */
	private KmipAttributeModify() {
	}

	/**
	 * Creates the single instance the first time it is asked for and hands back that same object
	 * on every later call.
	 */
	public static KmipAttributeModify getInstance() {
		if (theInstance == null) {
			theInstance = new KmipAttributeModify();
		}
		return theInstance;
	}



	
	/**
	 * Removes one attribute, or one value of a multi-valued attribute, and returns an Attribute
	 * describing what was removed. Single-valued types read the current value from the object,
	 * throw AttributeInstanceNotFoundException when it is absent, and queue the column reset.
	 * Multi-valued types pick the value at attributeValueIndex and pass a one-value copy to the
	 * entity's delete. A type not matched by any branch leaves both the result and the update
	 * empty, so null is returned with no write.
	 */
	public Attribute deleteAttribute(KMIPObject kmipObj, Types attrType, String customAttrName, int attributeValueIndex ) throws TklmDataStoreException {
		// The long form is used only in debug output. The short form becomes the operation
		// argument of each exception built in this method.
		final String methodName = "deleteAttribute(KMIPObject, attrType, customAttrName, attributeValueIndex)";
		final String shortMethodName = "deleteAttribute";
		debug.entry(
				"klmstoreapi",
				CLASS_NAME, 
				methodName,
				new Object[]{kmipObj, attrType, customAttrName, attributeValueIndex });

		// Stays null unless a branch recognises the type, so callers can see null for an
		// unsupported type or a rejected custom name.
		Attribute removedAttr = null;
		// The index must be non-negative even for single-valued types, which otherwise ignore it.
		// A null object, a null type or a negative index skips everything and returns null with no
		// store access.
		if (( kmipObj != null ) && (attrType != null ) && (attributeValueIndex >=0 ) ) {

			NamedParameters updateParams = null;

			// Only the multi-valued branches use this UUID, as the key passed to each entity's
			// delete.
			String objectUuid = kmipObj.getUUID();
			// Chooses the table written by the final column update.
			ObjectTypes objType = kmipObj.getObjectType().getObjectType();

			// Single-valued pattern, repeated for each column-backed type. The current attribute
			// object becomes the return value, a null one raises a not-found error with no index,
			// and the column is queued for reset. Nothing is written until the shared update at
			// the end of the method.
			if ( attrType.equals( Attribute.Types.ACTIVATION_DATE )) {
				removedAttr = kmipObj.getActivation();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				// Column names are resolved through ColumnMapper for this object's type rather
				// than used literally, so the same logical name is looked up for whichever table
				// the object lives in.
				updateParams.addNullParam(ColumnMapper.getColumnName( "ACTIVATIONDATE", kmipObj.getObjectType().getObjectType() ));
			}
			else if ( attrType.equals( Attribute.Types.ALTERNATIVE_NAME )) {
				// Multi-valued pattern, repeated for the other list-style types. The stored
				// attribute must exist and hold at least one value, otherwise a not-found error
				// carrying the requested index is thrown.
				AlternativeName value = kmipObj.getAlternativeNames();
				// Only emptiness is checked here. The index itself is passed straight to
				// getValueAt, so what an index beyond the last value yields depends on that class.
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AlternativeNameValue anv = value.getValueAt( attributeValueIndex ); 
				// A fresh AlternativeName holding just the chosen value at its original index is
				// built. The entity delete therefore receives exactly one value together with its
				// position, and the caller gets back the same one-value attribute.
				AlternativeName an = new AlternativeName();
				an.setValue(attributeValueIndex, anv);
				AlternativeNameEntity.getInstance().delete(objectUuid, an);
				removedAttr = an;
			}
			else if ( attrType.equals( Attribute.Types.APPLICATION_SPECIFIC_INFORMATION )) {
				ApplicationSpecificInformation value = kmipObj.getApplicationSpecificInformation();
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				ApplicationSpecificInformation.ApplicationSpecificInformationValue asiv = 
						value.getValueAt(attributeValueIndex);
				ApplicationSpecificInformation asi = new ApplicationSpecificInformation();
				asi.setValue(attributeValueIndex, asiv);
				ApplicationSpecificInformationEntity.getInstance().delete(objectUuid, asi);
				removedAttr = asi;
			}
			else if ( attrType.equals( Attribute.Types.ARCHIVE_DATE )) {
				removedAttr = kmipObj.getArchive();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "ARCHIVE_DATE", kmipObj.getObjectType().getObjectType()) );				
			}
			else if ( attrType.equals( Attribute.Types.COMPROMISE_DATE )) {
				removedAttr = kmipObj.getCompromise();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam(ColumnMapper.getColumnName( "COMPROMISEDATE", kmipObj.getObjectType().getObjectType()) );
			}
			else if ( attrType.equals( Attribute.Types.COMPROMISE_OCCURRENCE_DATE )) {
				removedAttr = kmipObj.getCompromiseOccurrence();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "COMPROMISE_OCCURRENCE_DATE", kmipObj.getObjectType().getObjectType()) );				
			}
			else if ( attrType.equals( Attribute.Types.CONTACT_INFORMATION )) {
				removedAttr = kmipObj.getContactInformation();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "CONTACT_INFO", kmipObj.getObjectType().getObjectType()) );
			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_ALGORITHM )) {
				removedAttr = kmipObj.getAlgorithm2();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "ALGORITHM", kmipObj.getObjectType().getObjectType()) );
			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_LENGTH )) {
				removedAttr = kmipObj.getLength2();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				// Length is cleared by writing -1 rather than NULL. modifyAttribute and
				// addAttribute both treat a length of -1 as absent, so after this delete an add is
				// accepted and a modify reports not found.
				updateParams.addParam( ColumnMapper.getColumnName( "CRYPTO_LENGTH", kmipObj.getObjectType().getObjectType()),
						-1);
			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_PARAMETERS )) {
				// Crypto parameters follow the multi-valued pattern and are removed through
				// CryptoParametersEntity, not by a column update.
				Parameters value = kmipObj.getParameters();
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				Parameters.ParametersValue pv = value.getValueAt(attributeValueIndex);
				Parameters p = new Parameters();
				p.setValue(attributeValueIndex, pv);
				CryptoParametersEntity.getInstance().delete(objectUuid, p);
				removedAttr = p;
			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK )) {
				removedAttr = kmipObj.getUsageMask();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "CRYPTO_USAGE", kmipObj.getObjectType().getObjectType()) );				
			}

			else if ( attrType.equals( Attribute.Types.CUSTOMSERVER ) || attrType.equals( Attribute.Types.CUSTOMCLIENT ) ) {
				// Custom attributes are keyed by name, which must have at least two characters
				// after trimming. For example, "x" or " a " returns null at once with nothing
				// deleted and no exception.
				if ( customAttrName == null || customAttrName.trim().length() < 2 ) return null;

				// If the object has no custom map at all, no branch below runs and null is
				// returned without an error. A map that lacks this name, or holds an empty
				// attribute under it, raises not-found instead.
				Map<String, Custom> values = kmipObj.getCustoms();
				if ( values != null ) {
					Custom value = values.get(customAttrName);
					if ( value == null || value.size() <= 0 ) {
						TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
								attrType.getName(), shortMethodName);
						debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
						throw exc;
					}

					Custom.CustomValue toDelete = value.getValueAt(attributeValueIndex);
					// The wrapper type follows the class of the stored value, not whether
					// CUSTOMSERVER or CUSTOMCLIENT was requested. A stored Custom that is neither
					// subclass leaves the result null and deletes nothing.
					if ( value instanceof CustomServer ) {
						CustomServer cs = new CustomServer(customAttrName);
						cs.setValue(attributeValueIndex, toDelete);
						CustomAttributeEntity.getInstance().delete(objectUuid, cs);
						removedAttr = cs;
					}
					else if ( value instanceof CustomClient ) {
						CustomClient cc = new CustomClient(customAttrName);
						cc.setValue(attributeValueIndex, toDelete);
						CustomAttributeEntity.getInstance().delete(objectUuid, cc);
						removedAttr = cc;
					}
				}
			}
			else if ( attrType.equals( Attribute.Types.KEY_VALUE_LOCATION )) {
				// The same two-character name check applies here, even though the lookup below
				// always uses the fixed attribute name rather than customAttrName.
				if ( customAttrName == null || customAttrName.trim().length() < 2 ) return null;
				
				// the key value location is stored as a server custom attribute
				Map<String, Custom> values = kmipObj.getCustoms();
				if ( values != null ) {
					Custom value = values.get( "y-KeyValueLocation" );
					if ( value == null || value.size() <= 0 ) {
						TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
								attrType.getName(), shortMethodName);
						debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
						throw exc;
					}
					// The stored value is turned into a string and rewrapped, so the entity delete
					// receives a plain CustomValue under a server-side custom attribute. The
					// caller is given a KeyValueLocationSimulation built from that same string
					// instead of the custom attribute.
					String newValue = value.getValueAt(attributeValueIndex).toString();
					Custom.CustomValue toDelete = new Custom.CustomValue( newValue );
					CustomServer cs = new CustomServer( "y-KeyValueLocation" );
					cs.setValue(attributeValueIndex, toDelete);
					CustomAttributeEntity.getInstance().delete(objectUuid, cs);
					KeyValueLocationSimulation ks = new KeyValueLocationSimulation(newValue);
					removedAttr = ks;
				}
			}

			else if ( attrType.equals( Attribute.Types.DEACTIVATION_DATE )) {

				removedAttr = kmipObj.getDeactivation();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "DEACTIVATION_DATE", kmipObj.getObjectType().getObjectType()) );				

			}
			else if ( attrType.equals( Attribute.Types.DESTROY_DATE )) {
				removedAttr = kmipObj.getDestroy();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "DESTROYDATE", kmipObj.getObjectType().getObjectType()) );				

			}
			else if ( attrType.equals( Attribute.Types.DIGEST )) {
				// Digests follow the multi-valued pattern, except that the entity delete is given
				// a Digest built from the value alone. The indexed copy is what goes back to the
				// caller.
				Digest value = kmipObj.getDigest();
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}

				Digest.DigestValue dv = value.getValueAt(attributeValueIndex);
				Digest d = new Digest();
				d.setValue(attributeValueIndex, dv);
				DigestEntity.getInstance().delete(objectUuid, new Digest(dv));
				removedAttr = d;
			}
			else if ( attrType.equals( Attribute.Types.LEASE_TIME )) {
				removedAttr = kmipObj.getLeaseTime();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "LEASE_TIME", kmipObj.getObjectType().getObjectType()) );				
			}
			else if ( attrType.equals( Attribute.Types.LINK )) {
				Link value = kmipObj.getLink();
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}

				Link.LinkValue lv = value.getValueAt( attributeValueIndex);
				Link l = new Link();
				l.setValue(attributeValueIndex, lv);
				LinkEntity.getInstance().delete(objectUuid, l);
				removedAttr = l;
			}
			else if ( attrType.equals( Attribute.Types.NAME )) {
				Name value = kmipObj.getNames();
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				Name.NameValue nv = value.getValueAt( attributeValueIndex);
				Name n = new Name();
				n.setValue(attributeValueIndex, nv);
				ObjectNameEntity.getInstance().delete(objectUuid, n);
				removedAttr = n;
			}
			else if ( attrType.equals( Attribute.Types.OBJECT_GROUP )) {
				ObjectGroup value = kmipObj.getObjectGroups();
				if ( value == null || value.size() <= 0 ) {
					TklmDataStoreException exc = createCannotFindInstanceException(attributeValueIndex, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				ObjectGroup.ObjectGroupValue ogv = value.getValueAt( attributeValueIndex);
				ObjectGroup og = new ObjectGroup();
				og.setValue(attributeValueIndex, ogv);
				ObjectGroupEntity.getInstance().delete(objectUuid, og);
				removedAttr = og;
			}
			else if ( attrType.equals( Attribute.Types.OPERATION_POLICY_NAME )) {
				removedAttr = kmipObj.getOperationPolicyName();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "OPERATIONAL_POLICY", kmipObj.getObjectType().getObjectType()) );				
			}
			else if ( attrType.equals( Attribute.Types.PROCESS_START_DATE )) {
				removedAttr = kmipObj.getProcessStart();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "PROCESS_START_DATE", kmipObj.getObjectType().getObjectType()) );				
			}
			else if ( attrType.equals( Attribute.Types.PROTECT_STOP_DATE )) {
				removedAttr = kmipObj.getProtectStop();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "PROTECT_STOP_DATE", kmipObj.getObjectType().getObjectType()) );				
			}
			else if ( attrType.equals( Attribute.Types.REVOCATION_REASON )) {
				// Revocation reason spans two columns. The code is reset to -1 and the message to
				// NULL; modify and add treat that pair as no reason present.
				removedAttr = kmipObj.getRevokeReason();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addParam( ColumnMapper.getColumnName( "REVOKE_REASON_CODE", kmipObj.getObjectType().getObjectType()),
						-1);
				updateParams.addNullParam(ColumnMapper.getColumnName( "REVOKE_REASON_MESSAGE", kmipObj.getObjectType().getObjectType()));
			}
			else if ( attrType.equals( Attribute.Types.USAGE_LIMITS )) {
				// Usage limits span three columns. Total and current usage become NULL and the
				// limit type -1; the other methods read -1 as no type set.
				removedAttr = kmipObj.getUsageLimits();
				if ( removedAttr == null ) {
					TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
							attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				updateParams = new NamedParameters();
				updateParams.addNullParam( ColumnMapper.getColumnName( "USAGE_TOTAL", kmipObj.getObjectType().getObjectType()) );				
				updateParams.addNullParam( ColumnMapper.getColumnName( "USAGE_VALUE", kmipObj.getObjectType().getObjectType()) );				
				updateParams.addParam( ColumnMapper.getColumnName( "USAGE_LIMIT_TYPE", kmipObj.getObjectType().getObjectType()),
						-1);				
			}

			// Only column-backed branches set updateParams. Multi-valued deletes were already
			// written by their entity, and an unknown type writes nothing, so neither reaches this
			// update.
			if ( updateParams != null ) {
				NamedParameters filterParams = new NamedParameters();
				// The WHERE clause matches the single row for this object's UUID, using the UUID
				// column name mapped for its type.
				filterParams.addParam( ColumnMapper.getColumnName( "UUID", kmipObj.getObjectType().getObjectType()),
						kmipObj.getUUID());
				// LAST_CHANGED_DATE is added under its literal name, not through ColumnMapper, and
				// only when a column update happens. Entity-backed deletes therefore do not stamp
				// it here.
				updateParams.addParam( "LAST_CHANGED_DATE", new Timestamp( (new Date()).getTime() ) );
				Update update = new Update();
				// Issues one UPDATE on the object's table with the collected SET columns and the
				// UUID filter. Any failure propagates as TklmDataStoreException before debug.exit
				// or the return.
				update.execute(TableSchemaInfo.getTableName( objType ), null, updateParams, filterParams);

			}
			// Exit is logged only on this path. The early null returns and thrown exceptions skip
			// it.
			debug.exit(
					"klmstoreapi",
					CLASS_NAME, 
					methodName);
			return removedAttr;
		}
		return removedAttr;
	}
	
	/**
	 * Replaces the value of an attribute that must already exist and returns the argument as
	 * given. A missing current value raises AttributeInstanceNotFoundException. A missing new
	 * value raises the invalid-new-value error for single-valued types and
	 * AttributeNotSuppliedException for multi-valued ones. Nothing is written when the new value
	 * equals the current one. A null object or attribute returns null.
	 */
	public Attribute modifyAttribute(KMIPObject kmipObj, Attribute attributeToModify ) throws TklmDataStoreException {
	    final String methodName = "modifyAttribute(KMIPObject, Attribute)";
	    final String shortMethodName = "modifyAttribute";
	    debug.entry(
		    "klmstoreapi",
		    CLASS_NAME,
		    methodName,
		    new Object[]{kmipObj, attributeToModify});
	    if ((kmipObj != null) && (attributeToModify != null) ){
		// Always the caller's attribute. Unlike addAttribute, no entity result replaces it, and an
		// unmatched type returns it with no write.
		Attribute returnAttr = attributeToModify;
		NamedParameters updateParams = null;
		String objectUuid = kmipObj.getUUID();
		ObjectTypes objType = kmipObj.getObjectType().getObjectType();

		// The attribute's own type selects the branch, so a mismatch between type and value class
		// surfaces as a ClassCastException in the casts below.
		Types attrType = attributeToModify.getType();
		// Index used when the supplied value carries none: a value with a null index modifies
		// position 0 of the stored list.
		int modifiedIdx = 0;
		Iterator<IndexedAttributeValue> iter = null;
		IndexedAttributeValue iav = null;
		Integer tempIdxInteger = null;

		// Single-valued pattern, repeated for each column-backed type: read the stored value,
		// require it, read the new value, require it, then queue the column only if they differ.
		if (attrType.equals(Attribute.Types.ACTIVATION_DATE)) {
		    Date currentValue = null;
		    Date newValue = null;

		    Activation currentAttribute = kmipObj.getActivation();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    // The stored value must exist before it can be modified. Use addAttribute to set a
		    // first value.
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    // Cast rather than checked, so an attribute whose value is not a date fails here with
		    // ClassCastException.
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    // Date.equals compares millisecond instants. An identical date leaves updateParams
		    // null, so neither this column nor LAST_CHANGED_DATE is touched.
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("ACTIVATIONDATE", kmipObj.getObjectType().getObjectType()), 
				new Timestamp(newValue.getTime()));
		    }

		} else if (attrType.equals(Attribute.Types.ALTERNATIVE_NAME)) {

		    AlternativeNameValue newAttributeValue = null;
		    AlternativeNameValue currentAttributeValue = null;

		    // Multi-valued pattern, repeated for each list-style type. Only the first indexed
		    // value from the iterator is examined; later ones are ignored by the checks here but
		    // remain inside the attribute passed to the entity.
		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (AlternativeNameValue) iav.getAVI();
		    }
		    // An empty iterator, or a first entry with a null value, counts as not supplied.
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AlternativeName currentAttribute = kmipObj.getAlternativeNames();
		    if (currentAttribute != null) {
			// The position is taken from the supplied value's index, and the stored value at that
			// position is the one compared.
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    // The whole supplied attribute goes to the entity update, not just the first value. An
		    // equal value skips the entity call, and no column update follows either way.
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			AlternativeNameEntity.getInstance().update(objectUuid, (AlternativeName) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION)) {

		    ApplicationSpecificInformationValue newAttributeValue = null;
		    ApplicationSpecificInformationValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (ApplicationSpecificInformationValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    ApplicationSpecificInformation currentAttribute = kmipObj.getApplicationSpecificInformation();
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(modifiedIdx, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			ApplicationSpecificInformationEntity.getInstance().update(objectUuid, (ApplicationSpecificInformation) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.ARCHIVE_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    Archive currentAttribute = kmipObj.getArchive();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("ARCHIVE_DATE", kmipObj.getObjectType().getObjectType()), 
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.COMPROMISE_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    Compromise currentAttribute = kmipObj.getCompromise();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("COMPROMISEDATE", kmipObj.getObjectType().getObjectType()), 
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.COMPROMISE_OCCURRENCE_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    CompromiseOccurrence currentAttribute = kmipObj.getCompromiseOccurrence();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", kmipObj.getObjectType().getObjectType()),
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.CONTACT_INFORMATION)) {

		    String currentValue = null;
		    String newValue = null;

		    ContactInformation currentAttribute = kmipObj.getContactInformation();
		    if (currentAttribute != null) {
			ContactInformationValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getInfo();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    // Contact info is compared as a plain string with String.equals, so a change in case
		    // or whitespace counts as a new value.
		    ContactInformationValue newAttributeValue = (ContactInformationValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getInfo();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("CONTACT_INFO", kmipObj.getObjectType().getObjectType()), newValue);
		    }
		} else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM)) {

		    String currentValue = null;
		    String newValue = null;

		    Algorithm currentAttribute = kmipObj.getAlgorithm2();
		    if (currentAttribute != null) {
			AlgorithmValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getValue();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AlgorithmValue newAttributeValue = (AlgorithmValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getValue();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("ALGORITHM", kmipObj.getObjectType().getObjectType()), newValue);
		    }
		} else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH)) {

		    // Length uses -1 as its absent marker, the same value deleteAttribute writes. For
		    // example, after a delete the stored length reads -1, this check throws not-found, and
		    // a caller must use addAttribute instead.
		    int currentValue = -1;
		    int newValue = -1;

		    Length currentAttribute = kmipObj.getLength2();
		    if (currentAttribute != null) {
			LengthValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getValue();
			}
		    }
		    if (currentValue == -1) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    LengthValue newAttributeValue = (LengthValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getValue();
		    }
		    // A supplied length of -1 is indistinguishable from no value and is rejected, so -1
		    // can never be set through this path.
		    if (newValue == -1) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    // Compared as ints. For example, a current length of 128 and a new length of 256
		    // queues CRYPTO_LENGTH = 256.
		    if (newValue != currentValue) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("CRYPTO_LENGTH", kmipObj.getObjectType().getObjectType()), newValue);
		    }
		} else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS)) {

		    ParametersValue newAttributeValue = null;
		    ParametersValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (ParametersValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    Parameters currentAttribute = kmipObj.getParameters();
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(modifiedIdx, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			CryptoParametersEntity.getInstance().update(objectUuid, (Parameters) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK)) {

		    UsageSet currentValue = null;
		    UsageSet newValue = null;

		    UsageMask currentAttribute = kmipObj.getUsageMask();
		    if (currentAttribute != null) {
			UsageMaskValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getValue();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    UsageMaskValue newAttributeValue = (UsageMaskValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getValue();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			// The usage mask is stored as the UsageSet's string form, and the comparison above
			// uses UsageSet.equals.
			updateParams.addParam(ColumnMapper.getColumnName("CRYPTO_USAGE", kmipObj.getObjectType().getObjectType()),
				newValue.toString());
		    }
		} else if (attrType.equals(Attribute.Types.CUSTOMSERVER) || attrType.equals(Attribute.Types.CUSTOMCLIENT)) {

		    com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue newAttributeValue = null;
		    com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    Map<String, Custom> currentAttributes = kmipObj.getCustoms();
		    Custom currentAttribute = null;
		    if (currentAttributes != null) {
			// The stored custom attribute is found by the supplied attribute's name, so this
			// cannot rename a custom attribute. An unknown name leaves the current value null and
			// raises not-found with the index.
			currentAttribute = currentAttributes.get(((Custom)attributeToModify).getAttributeName());
		    }
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(modifiedIdx, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    // Client and server custom attributes share CustomAttributeEntity, which receives the
		    // whole supplied Custom.
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			CustomAttributeEntity.getInstance().update(objectUuid, (Custom)attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.DEACTIVATION_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    Deactivation currentAttribute = kmipObj.getDeactivation();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("DEACTIVATION_DATE", kmipObj.getObjectType().getObjectType()),
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.DESTROY_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    Destroy currentAttribute = kmipObj.getDestroy();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("DESTROYDATE", kmipObj.getObjectType().getObjectType()), 
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.DIGEST)) {

		    Digest.DigestValue newAttributeValue = null;
		    Digest.DigestValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (Digest.DigestValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    Digest currentAttribute = kmipObj.getDigest();
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			DigestEntity.getInstance().update(objectUuid, (Digest) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.LEASE_TIME)) {

		    // Lease time follows the same -1 absent convention as length, both for the stored
		    // value and for the supplied one.
		    int currentValue = -1;
		    int newValue = -1;

		    LeaseTime currentAttribute = kmipObj.getLeaseTime();
		    if (currentAttribute != null) {
			LeaseTimeValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getValue();
			}
		    }
		    if ((currentValue == -1) || (currentValue == -1)) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    LeaseTimeValue newAttributeValue = (LeaseTimeValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getValue();
		    }
		    if (newValue == -1) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (newValue != currentValue) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("LEASE_TIME", kmipObj.getObjectType().getObjectType()), newValue);
		    }
		} else if (attrType.equals(Attribute.Types.LINK)) {

		    LinkValue newAttributeValue = null;
		    LinkValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (LinkValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    Link currentAttribute = kmipObj.getLink();
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			LinkEntity.getInstance().update(objectUuid, (Link) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.NAME)) {

		    NameValue newAttributeValue = null;
		    NameValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (NameValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    Name currentAttribute = kmipObj.getNames();
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			ObjectNameEntity.getInstance().update(objectUuid, (Name) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.OBJECT_GROUP)) {

		    ObjectGroupValue newAttributeValue = null;
		    ObjectGroupValue currentAttributeValue = null;

		    iter = attributeToModify.getIterator();
		    if (iter.hasNext()) {
			iav = iter.next();
			tempIdxInteger = iav.getIndex();
			if (tempIdxInteger != null) {
			    modifiedIdx = tempIdxInteger.intValue();
			}
			newAttributeValue = (ObjectGroupValue) iav.getAVI();
		    }
		    if (newAttributeValue == null) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    ObjectGroup currentAttribute = kmipObj.getObjectGroups();
		    if (currentAttribute != null) {
			currentAttributeValue = currentAttribute.getValueAt(modifiedIdx);
		    }
		    if (currentAttributeValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!currentAttributeValue.equals(newAttributeValue)) {
			ObjectGroupEntity.getInstance().update(objectUuid, (ObjectGroup) attributeToModify);
		    }
		} else if (attrType.equals(Attribute.Types.OPERATION_POLICY_NAME)) {

		    String currentValue = null;
		    String newValue = null;

		    OperationPolicyName currentAttribute = kmipObj.getOperationPolicyName();
		    if (currentAttribute != null) {
			OperationPolicyNameValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getValue();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    OperationPolicyNameValue newAttributeValue = (OperationPolicyNameValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getValue();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("OPERATIONAL_POLICY", kmipObj.getObjectType().getObjectType()), 
				newValue);
		    }
		} else if (attrType.equals(Attribute.Types.PROCESS_START_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    ProcessStart currentAttribute = kmipObj.getProcessStart();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("PROCESS_START_DATE", kmipObj.getObjectType().getObjectType()),
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.PROTECT_STOP_DATE)) {

		    Date currentValue = null;
		    Date newValue = null;

		    ProtectStop currentAttribute = kmipObj.getProtectStop();
		    if (currentAttribute != null) {
			AttributeDateValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentValue = currentAttributeValue.getDate();
			}
		    }
		    if (currentValue == null) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newValue = newAttributeValue.getDate();
		    }
		    if (newValue == null) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if (!newValue.equals(currentValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("PROTECT_STOP_DATE", kmipObj.getObjectType().getObjectType()),
				new Timestamp(newValue.getTime()));
		    }
		} else if (attrType.equals(Attribute.Types.REVOCATION_REASON)) {

		    // The code defaults to -1 and the message to null, matching what deleteAttribute
		    // writes when it clears the reason.
		    int currentCodeValue = -1;
		    String currentMsgValue = null;
		    int newCodeValue = -1;
		    String newMsgValue = null;

		    RevocationReason currentAttribute = kmipObj.getRevokeReason();
		    if (currentAttribute != null) {
			RevocationReasonValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentCodeValue = currentAttributeValue.getReasonCode();
			    currentMsgValue = currentAttributeValue.getRevocationMessage();
			}
		    }
		    // The reason counts as missing only when both parts are absent. A stored code with no
		    // message, or a message with code -1, is enough to allow a modify.
		    if ((currentMsgValue == null) && (currentCodeValue == -1 )) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    RevocationReasonValue newAttributeValue = (RevocationReasonValue) attributeToModify.getValue();
		    if (newAttributeValue != null) {
			newCodeValue = newAttributeValue.getReasonCode();
			newMsgValue = newAttributeValue.getRevocationMessage();
		    }
		    if ((newMsgValue == null) && (newCodeValue == -1 )) {
			TklmDataStoreException exc = createInvalidNewValueException(kmipObj, attrType.getName());
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }

		    // The two parts are compared independently. With current (1, "a"): new (1, null)
		    // queues nothing, new (2, "a") queues only the code, and new (2, "b") queues both. A
		    // null new message never clears the stored one.
		    if ((newMsgValue != null) && !newMsgValue.equals(currentMsgValue)) {
			updateParams = new NamedParameters();
			updateParams.addParam(ColumnMapper.getColumnName("REVOKE_REASON_MESSAGE", kmipObj.getObjectType().getObjectType()), 
				newMsgValue);
		    }
		    // A new code of -1 with a non-null message still differs from a stored code, so the
		    // code column can be set to -1 here.
		    if (newCodeValue != currentCodeValue) {
			if (updateParams == null) {
			    updateParams = new NamedParameters();
			}
			updateParams.addParam(ColumnMapper.getColumnName("REVOKE_REASON_CODE", kmipObj.getObjectType().getObjectType()), 
				newCodeValue);
		    }
		} else if (attrType.equals(Attribute.Types.USAGE_LIMITS)) {

		    Long currentCurrentUsageValue = null;
		    Long currentTotalUsageValue = null;
		    int currentUsageTypeValue = -1;

		    Long newCurrentUsageValue = null;
		    Long newTotalUsageValue = null;
		    int newUsageTypeValue = -1;

		    UsageLimits currentAttribute = kmipObj.getUsageLimits();
		    if (currentAttribute != null) {
			UsageLimitsValue currentAttributeValue = currentAttribute.getValue();
			if (currentAttributeValue != null) {
			    currentCurrentUsageValue = currentAttributeValue.getCurrent();
			    currentTotalUsageValue = currentAttributeValue.getTotal();
			    // The limit type is stored as the enum ordinal. Because ordinal() is never
			    // negative, currentUsageTypeValue stays -1 only when no current UsageLimitsValue
			    // was read.
			    currentUsageTypeValue = currentAttributeValue.getType().ordinal();
			}
		    }
		    // Given the ordinal rule, this throws only when the object holds no current
		    // usage-limits value at all.
		    if ((currentCurrentUsageValue == null) && (currentTotalUsageValue == null)&& (currentUsageTypeValue == -1)) {
			TklmDataStoreException exc = createCannotFindInstanceException(null, kmipObj, 
				attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    UsageLimitsValue newAttributeValue = (UsageLimitsValue) attributeToModify.getValue();

		    if (newAttributeValue != null) {
			newCurrentUsageValue = newAttributeValue.getCurrent();
			newTotalUsageValue = newAttributeValue.getTotal();
			// By the same ordinal rule, the not-supplied check below fires only when the supplied
			// attribute has no value object.
			newUsageTypeValue = newAttributeValue.getType().ordinal();
		    }
		    // Unlike the other single-valued types, a missing new usage-limits value is reported
		    // as not supplied rather than as an invalid new value.
		    if ((newCurrentUsageValue == null) && (newTotalUsageValue == null)&& (newUsageTypeValue == -1)) {
			TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
			throw exc;
		    }
		    if ((newCurrentUsageValue != null) && (! newCurrentUsageValue.equals(currentCurrentUsageValue))) {
			updateParams = new NamedParameters();
			// The Long is converted through double before becoming a BigDecimal, which is exact
			// for magnitudes up to 2^53. A null new count leaves the stored count as it is.
			updateParams.addParam(ColumnMapper.getColumnName("USAGE_VALUE", kmipObj.getObjectType().getObjectType()),
			    BigDecimal.valueOf(newCurrentUsageValue.doubleValue()));
		    }
		    if ((newTotalUsageValue != null) && (! newTotalUsageValue.equals(currentTotalUsageValue))) {
			if (updateParams == null) {
			    updateParams = new NamedParameters();
			}
			updateParams.addParam(ColumnMapper.getColumnName("USAGE_TOTAL", kmipObj.getObjectType().getObjectType()),
			    BigDecimal.valueOf(newTotalUsageValue.doubleValue()));
		    }
		    // The type is always compared when a new value exists, so a changed ordinal is written
		    // even when the counts match.
		    if (newUsageTypeValue != currentUsageTypeValue) {
			if (updateParams == null) {
			    updateParams = new NamedParameters();
			}
			updateParams.addParam(ColumnMapper.getColumnName("USAGE_LIMIT_TYPE", kmipObj.getObjectType().getObjectType()),
			    newUsageTypeValue);
		    }
		}
		
		// Shared tail: one UPDATE for this object's row with the changed columns plus
		// LAST_CHANGED_DATE. Entity-backed branches never set updateParams and so never reach it.
		if (updateParams != null) {
		    NamedParameters filterParams = new NamedParameters();
		    filterParams.addParam(ColumnMapper.getColumnName("UUID", kmipObj.getObjectType().getObjectType()),
			    kmipObj.getUUID());
		    updateParams.addParam("LAST_CHANGED_DATE", new Timestamp((new java.util.Date()).getTime()));
		    Update update = new Update();
		    update.execute(TableSchemaInfo.getTableName(objType), null, updateParams,filterParams);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		// Reached only when every check passed, whether or not anything was written.
		return returnAttr;
	    }
	    // Reached when the object or the attribute is null. Entry was logged but no exit is.
	    return null;
	}

	
	/**
	 * Sets an attribute the object does not yet have. Single-valued types throw
	 * PreexistingAttributeException when a current value exists and AttributeNotSuppliedException
	 * when the new value is missing, then queue the column. Multi-valued types go straight to
	 * their entity's create, whose return value becomes the result. An unmatched type returns the
	 * argument with no write. A null object or attribute returns null.
	 */
	public Attribute addAttribute(KMIPObject kmipObj, Attribute attributeToAdd ) throws TklmDataStoreException {

		final String methodName = "addAttribute(KMIPObject, Attribute)";
		final String shortMethodName = "addAttribute";
		debug.entry(
				"klmstoreapi",
				CLASS_NAME, 
				methodName, 
				new Object[]{kmipObj, attributeToAdd});

		if (( kmipObj != null ) && (attributeToAdd != null ) ) {
			// Replaced by the entity's result for multi-valued types. Otherwise the argument comes
			// back as given.
			Attribute returnAttr = attributeToAdd;

			NamedParameters updateParams = null;

			String objectUuid = kmipObj.getUUID();
			ObjectTypes objType = kmipObj.getObjectType().getObjectType();


			// No branch matches KEY_VALUE_LOCATION or the other types that deleteAttribute handles
			// only through custom storage, so those reach the end with nothing written.
			Types attrType = attributeToAdd.getType(); 

			if ( attrType.equals( Attribute.Types.ACTIVATION_DATE )) {
				Date currentValue =  null;
				Date newValue = null;

				Activation currentAttribute = kmipObj.getActivation();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				// The inverse of modifyAttribute's check: any stored value blocks an add, so
				// replacing a value requires modifyAttribute.
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				// The current value is null by this point, so equals never matches and the column
				// is always queued. The same holds in every single-valued add branch.
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "ACTIVATIONDATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()));
				}
			}
			else if ( attrType.equals( Attribute.Types.ALTERNATIVE_NAME )) {
				// Multi-valued adds do no presence or duplicate check here; what create does with
				// an existing equal value, and what it returns, is up to the entity.
				returnAttr = AlternativeNameEntity.getInstance().create(objectUuid, (AlternativeName) attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.APPLICATION_SPECIFIC_INFORMATION )) {
				returnAttr = ApplicationSpecificInformationEntity.getInstance().create(objectUuid, (ApplicationSpecificInformation) attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.ARCHIVE_DATE )) {
				Date currentValue =  null;
				Date newValue = null;

				Archive currentAttribute = kmipObj.getArchive();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "ARCHIVE_DATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()));
				}
			}
			else if ( attrType.equals( Attribute.Types.COMPROMISE_DATE )) {

				Date currentValue =  null;
				Date newValue = null;

				Compromise currentAttribute = kmipObj.getCompromise();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "COMPROMISEDATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()));
				}

			}
			else if ( attrType.equals( Attribute.Types.COMPROMISE_OCCURRENCE_DATE ) ) {
				Date currentValue =  null;
				Date newValue = null;

				CompromiseOccurrence currentAttribute = kmipObj.getCompromiseOccurrence();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "COMPROMISE_OCCURRENCE_DATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()));
				}
			}
			else if ( attrType.equals( Attribute.Types.CONTACT_INFORMATION )) {

				String currentValue =  null;
				String newValue = null;

				ContactInformation currentAttribute = kmipObj.getContactInformation();
				if ( currentAttribute != null ) {
					ContactInformationValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getInfo();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				ContactInformationValue newAttributeValue = (ContactInformationValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getInfo();
				}
				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "CONTACT_INFO", kmipObj.getObjectType().getObjectType()), newValue);
				}

			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_ALGORITHM )) {
				String currentValue =  null;
				String newValue = null;

				Algorithm currentAttribute = kmipObj.getAlgorithm2();
				if ( currentAttribute != null ) {
					AlgorithmValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getValue();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AlgorithmValue newAttributeValue = (AlgorithmValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getValue();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "ALGORITHM", kmipObj.getObjectType().getObjectType()), newValue);
				}
			}

			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_LENGTH )) {

				int currentValue =  -1;
				int newValue = -1;

				Length currentAttribute = kmipObj.getLength2();
				if ( currentAttribute != null ) {
					LengthValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getValue();
					}
				}
				// -1 is the absent marker, so a stored length of -1 (for example, after
				// deleteAttribute) allows the add.
				if ( currentValue != -1 ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				LengthValue newAttributeValue = (LengthValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getValue();
				}

				if ( newValue == -1 ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				// The current value is -1 here and the new one cannot be, so the update is always
				// queued.
				if (newValue != currentValue) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "CRYPTO_LENGTH", kmipObj.getObjectType().getObjectType()), newValue);
				}

			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_PARAMETERS )) {
				returnAttr = CryptoParametersEntity.getInstance().create(objectUuid, (Parameters)attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK )) {

				UsageSet currentValue =  null;
				UsageSet newValue = null;

				UsageMask currentAttribute = kmipObj.getUsageMask();
				if ( currentAttribute != null ) {
					UsageMaskValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getValue();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				UsageMaskValue newAttributeValue = (UsageMaskValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getValue();
				}
				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				// Stored as the UsageSet's string form, the same encoding modifyAttribute writes.
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "CRYPTO_USAGE", kmipObj.getObjectType().getObjectType()), (newValue.toString()));
				}


			}

			else if ( attrType.equals( Attribute.Types.CUSTOMSERVER ) || attrType.equals( Attribute.Types.CUSTOMCLIENT ) ) {

				// Client and server custom attributes are created through the same entity and
				// keyed by the object UUID.
				returnAttr = CustomAttributeEntity.getInstance().create(objectUuid, (Custom) attributeToAdd);
			}


			else if ( attrType.equals( Attribute.Types.DEACTIVATION_DATE )) {
				Date currentValue =  null;
				Date newValue = null;

				Deactivation currentAttribute = kmipObj.getDeactivation();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "DEACTIVATION_DATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()));
				}
			}
			else if ( attrType.equals( Attribute.Types.DESTROY_DATE )) {
				Date currentValue =  null;
				Date newValue = null;

				Destroy currentAttribute = kmipObj.getDestroy();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "DESTROYDATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()) );
				}
			}
			else if ( attrType.equals( Attribute.Types.DIGEST )) {
				returnAttr = DigestEntity.getInstance().create(objectUuid, (Digest)attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.LEASE_TIME )) {
				int currentValue =  -1;
				int newValue = -1;

				LeaseTime currentAttribute = kmipObj.getLeaseTime();
				if ( currentAttribute != null ) {
					LeaseTimeValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getValue();
					}
				}
				if ( currentValue != -1 ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				LeaseTimeValue newAttributeValue = (LeaseTimeValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getValue();
				}

				if ( newValue == -1 ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (newValue != currentValue) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "LEASE_TIME", kmipObj.getObjectType().getObjectType()), newValue);
				}
			}
			else if ( attrType.equals( Attribute.Types.LINK )) {
				returnAttr = LinkEntity.getInstance().create(objectUuid, (Link) attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.NAME )) {
				returnAttr = ObjectNameEntity.getInstance().create(objectUuid, (Name)attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.OBJECT_GROUP )) {
				returnAttr = ObjectGroupEntity.getInstance().create(objectUuid, (ObjectGroup)attributeToAdd);
			}
			else if ( attrType.equals( Attribute.Types.OPERATION_POLICY_NAME )) {
				String currentValue =  null;
				String newValue = null;

				OperationPolicyName currentAttribute = kmipObj.getOperationPolicyName();
				if ( currentAttribute != null ) {
					OperationPolicyNameValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getValue();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				OperationPolicyNameValue newAttributeValue = (OperationPolicyNameValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getValue();
				}
				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "OPERATIONAL_POLICY", kmipObj.getObjectType().getObjectType()), (newValue));
				}
			}
			else if ( attrType.equals( Attribute.Types.PROCESS_START_DATE )) {
				Date currentValue =  null;
				Date newValue = null;

				ProcessStart currentAttribute = kmipObj.getProcessStart();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "PROCESS_START_DATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()) );
				}

			}
			else if ( attrType.equals( Attribute.Types.PROTECT_STOP_DATE ) ) {
				Date currentValue =  null;
				Date newValue = null;

				ProtectStop currentAttribute = kmipObj.getProtectStop();
				if ( currentAttribute != null ) {
					AttributeDateValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentValue = currentAttributeValue.getDate();
					}
				}
				if ( currentValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				AttributeDateValue newAttributeValue = (AttributeDateValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newValue = newAttributeValue.getDate();
				}

				if ( newValue == null ) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				if (! newValue.equals(currentValue)) {
					updateParams = new NamedParameters();
					updateParams.addParam( ColumnMapper.getColumnName( "PROTECT_STOP_DATE", kmipObj.getObjectType().getObjectType()), new Timestamp(newValue.getTime()) );
				}

			}
			else if ( attrType.equals( Attribute.Types.REVOCATION_REASON )  ) {
				// Revocation reason is checked part by part rather than with one presence test, so
				// a partly set reason can be completed.
				int currentCodeValue =  -1;
				String currentMsgValue = null;

				int newCodeValue = -1;
				String newMsgValue = null;

				RevocationReason currentAttribute = kmipObj.getRevokeReason();
				if ( currentAttribute != null ) {
					RevocationReasonValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentCodeValue = currentAttributeValue.getReasonCode();
						currentMsgValue = currentAttributeValue.getRevocationMessage();
					}
				}
				// Unlike the other add branches, there is no up-front existence check; presence is
				// judged separately for the message and the code below.
				RevocationReasonValue newAttributeValue = (RevocationReasonValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newCodeValue = newAttributeValue.getReasonCode();
					newMsgValue = newAttributeValue.getRevocationMessage();
				}

				// Rejected only when neither a message nor a code other than -1 is supplied.
				if ( (newMsgValue == null && newCodeValue == -1)) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				// The message is queued only when none is stored. A stored message throws,
				// whatever is supplied, and both absent queues nothing.
				if (currentMsgValue == null && newMsgValue != null) {
					updateParams = new NamedParameters();
					updateParams.addParam(ColumnMapper.getColumnName( "REVOKE_REASON_MESSAGE", kmipObj.getObjectType().getObjectType()), newMsgValue);
				}
				else if ( currentMsgValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
				// A differing code is queued even when one is stored. For example, current (5,
				// null) with new (7, "m") sets both columns with no error, while new (5, "m")
				// queues the message and then throws here because code 5 is already present.
				if (currentCodeValue != newCodeValue) {
					if (updateParams == null) {
						updateParams = new NamedParameters();
					}
					updateParams.addParam(ColumnMapper.getColumnName( "REVOKE_REASON_CODE", kmipObj.getObjectType().getObjectType()), newCodeValue);
				}
				else if ( currentCodeValue != -1 ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}

			}
			else if ( attrType.equals( Attribute.Types.USAGE_LIMITS ) ) {
				// Each of the three usage-limit parts is added only into an empty slot, and any
				// part already stored throws.
				Long currentCurrentUsageValue = null;
				Long currentTotalUsageValue = null;
				int currentUsageTypeValue = -1;

				Long newCurrentUsageValue = null;
				Long newTotalUsageValue = null;
				int newUsageTypeValue = -1;

				UsageLimits currentAttribute = kmipObj.getUsageLimits();
				if ( currentAttribute != null ) {
					UsageLimitsValue currentAttributeValue = currentAttribute.getValue();
					if ( currentAttributeValue != null ) {
						currentCurrentUsageValue = currentAttributeValue.getCurrent();
						currentTotalUsageValue = currentAttributeValue.getTotal();
						// ordinal() is never negative, so a stored UsageLimitsValue always makes
						// this at least 0. The type check below therefore throws whenever any
						// current value object exists.
						currentUsageTypeValue = currentAttributeValue.getType().ordinal();
					}
				}
				UsageLimitsValue newAttributeValue = (UsageLimitsValue) attributeToAdd.getValue();
				if ( newAttributeValue != null ) {
					newCurrentUsageValue = newAttributeValue.getCurrent();
					newTotalUsageValue = newAttributeValue.getTotal();
					newUsageTypeValue = newAttributeValue.getType().ordinal();
				}

				// By the same ordinal rule, this fires only when the supplied attribute carries no
				// value object.
				if ( (newCurrentUsageValue == null && 
					newTotalUsageValue == null &&
					newUsageTypeValue == -1)) {
					TklmDataStoreException exc = createAttributeNotSuppliedException(kmipObj, attrType.getName(), shortMethodName);
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}

				// A null new current-usage with no stored one queues nothing. The Long goes
				// through double, exact up to 2^53.
				if (currentCurrentUsageValue == null && newCurrentUsageValue != null ) {
					updateParams = new NamedParameters();
					updateParams.addParam(ColumnMapper.getColumnName( "USAGE_VALUE", kmipObj.getObjectType().getObjectType()), BigDecimal.valueOf(newCurrentUsageValue.doubleValue()));
				}
				else if ( currentCurrentUsageValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}

				// Same rule for the total. The NamedParameters set is created lazily, because the
				// current-usage step may not have created it.
				if (currentTotalUsageValue == null && newTotalUsageValue != null ) {
					if (updateParams == null) {
						updateParams = new NamedParameters();
					}
					updateParams.addParam(ColumnMapper.getColumnName( "USAGE_TOTAL", kmipObj.getObjectType().getObjectType()), BigDecimal.valueOf(newTotalUsageValue.doubleValue()));
				}
				else if ( currentTotalUsageValue != null ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}

				// A new type is written only when none is stored. Given the ordinal rule, reaching
				// the else-branch means a current value exists, so the add fails.
				if (currentUsageTypeValue == -1 && newUsageTypeValue != -1 ) {
					if (updateParams == null) {
						updateParams = new NamedParameters();
					}
					updateParams.addParam(ColumnMapper.getColumnName( "USAGE_LIMIT_TYPE", kmipObj.getObjectType().getObjectType()), newUsageTypeValue);
				}
				else if ( currentUsageTypeValue != -1 ) {
					TklmDataStoreException exc = createCannotAddValueException(kmipObj, attrType.getName());
					debug.trace("klmstoreapi", CLASS_NAME, methodName, exc.getMessage());
					throw exc;
				}
			}

			// Shared tail: one UPDATE for this object's row with LAST_CHANGED_DATE, reached only
			// by column-backed branches.
			if (updateParams != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam(ColumnMapper.getColumnName("UUID", kmipObj.getObjectType().getObjectType()),
						kmipObj.getUUID());

				updateParams.addParam("LAST_CHANGED_DATE", new Timestamp((new java.util.Date()).getTime()));
				Update update = new Update();
				update.execute(TableSchemaInfo.getTableName(objType), null,updateParams,filterParams);

			}


			debug.exit(
					"klmstoreapi",
					CLASS_NAME, 
					methodName);
			// The entity's return value for multi-valued types, otherwise the caller's attribute.
			return returnAttr;
		}
		// Reached when the object or the attribute is null. Entry was logged but no exit is.
		return null;
	}


	/**
	 * Builds the error for adding an attribute that already has a value. It passes the UUID, a
	 * display name that may be null, and the attribute name, in that order, with the preexisting
	 * message id.
	 */
	private TklmDataStoreException createCannotAddValueException(KMIPObject kmipObj, String attrName) {
		TklmDataStoreException result = null;
		String name = tryRealHardToFindANameForThisObject( kmipObj );
		Object[] args = {kmipObj.getUUID(), name, attrName};
		result = new PreexistingAttributeException( CTGKM0918E, args);
		return result;
	}


	/**
	 * Single-valued callers pass a null index, and multi-valued callers pass the requested
	 * position so the message can name it. The operation is the short method name of the caller.
	 */
	private TklmDataStoreException createCannotFindInstanceException(Integer valueIndex, KMIPObject kmipObj, String attrName, String operation ) {
		return new AttributeInstanceNotFoundException(valueIndex, kmipObj.getUUID(), tryRealHardToFindANameForThisObject( kmipObj ), attrName, operation);
	}

	/**
	 * Argument order differs from the other helpers: the operation comes first, then UUID, display
	 * name and attribute name.
	 */
	private TklmDataStoreException createAttributeNotSuppliedException(KMIPObject kmipObj, String attrName, String operation ) {
		Object[] args = {operation, kmipObj.getUUID(), tryRealHardToFindANameForThisObject( kmipObj ), 
				attrName};
		return new AttributeNotSuppliedException( CTGKM0925E, args);
	}



	/**
	 * Raised by modifyAttribute when the new value is missing. It uses the base exception type
	 * rather than a dedicated subclass.
	 */
	private TklmDataStoreException createInvalidNewValueException(KMIPObject kmipObj, String attrName) {

		Object[] args = {kmipObj.getUUID(), tryRealHardToFindANameForThisObject( kmipObj ), attrName};
		return new TklmDataStoreException( CTGKM0921E, args);
	}
	
	/**
	 * Finds a name to show in error messages. It tries the object's first name, then the alias
	 * when the object is a KLMManagedCryptoObjectBase, and returns null when neither exists or the
	 * object is null.
	 */
	private String tryRealHardToFindANameForThisObject( KMIPObject kmipObj ) {
		String name = null;
		if ( kmipObj != null ) {
			name = kmipObj.getFirstName();
			// The alias is consulted only when the first name is null, and only for objects of the
			// managed crypto base type; other KMIP objects without a name yield null.
			if ( name == null && kmipObj instanceof KLMManagedCryptoObjectBase ) {
				name = ((KLMManagedCryptoObjectBase)kmipObj).getAlias();
			}
		}
		return name;
	}

}
