/*
 * Gives callers one shared object for reading and changing the certificate records kept in the
 * KMT_CERT table, and hands the actual insert, search and update work to the
 * CertificateMetaDataFactory, CertificateMetaDataSearch and CertificateMetaDataUpdate singletons.
 * Many public methods first turn away null arguments by logging and returning null or doing
 * nothing, and the alias-based lookups lowercase the alias before it reaches the search layer.
 * Deleting by alias and keystore looks the certificate up, refuses while any device names that
 * alias, then removes its cert-store relation and, once no relation is left, writes a destroy date
 * through update. The private-key search variants run a template search, gather every alias of the
 * hits, ask the search layer which of those aliases hold a private key, and mark each certificate
 * with the answer.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Singleton that provides access to the data store entries for certificates.
 * 
 */

public class CertificateMetaDataEntity extends TklmEntity{

	/**
	 * Passed as the class argument to every debug entry, exit and trace call, so log records from
	 * this class carry its fully qualified name.
	 */
	private static final String className = CertificateMetaDataEntity.class
			.getName();
	/**
	 * Logger shared by all methods of the instance; each call also passes the "klmstoreapi"
	 * component string and the method name set at the top of the method.
	 */
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Table targeted by the row delete in delete(String), where rows are matched on their UUID
	 * column.
	 */
	public static final String TABLE_NAME = "KMT_CERT"; 
	/**
	 * Column names of the KMT_CERT table; this class reads none of them itself and uses only
	 * TABLE_NAME.
	 */
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_ISSUERNAME = "ISSUERNAME";
	public static final String COLUMN_SERIALNUMBER = "SERIALNUMBER";
	public static final String COLUMN_SUBJECTNAME = "SUBJECTNAME";
	public static final String COLUMN_TARGETUUID = "TARGETUUID";
	public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
	public static final String COLUMN_ACTIVATIONDATE = "ACTIVATIONDATE";
	public static final String COLUMN_EXPIRATIONDATE = "EXPIRATIONDATE";
	public static final String COLUMN_DESTROYDATE = "DESTROYDATE";
	public static final String COLUMN_COMPROMISEDATE = "COMPROMISEDATE";
	public static final String COLUMN_RETIREDATE = "RETIREDATE";
	public static final String COLUMN_AUTOSTATCHANGE = "AUTOSTATECHANGE";
	public static final String COLUMN_STATE = "STATE";
	public static final String COLUMN_PREVSTATE = "PREVSTATE";
	public static final String COLUMN_OWNER = "OWNER";
	public static final String COLUMN_ARCHIVETIME = "ARCHIVETIME";
	public static final String COLUMN_HASHVALUE = "HASHVALUE";
	public static final String COLUMN_NOTIFY = "NOTIFY";
	public static final String COLUMN_TRUSTED = "TRUSTED";
	public static final String COLUMN_PENDING = "PENDING_TRUST";
	public static final String COLUMN_PENDING_DATE = "PENDING_TRUST_DATE";
	public static final String COLUMN_CERT_BLOB = "KEY_DATA";
	public static final String COLUMN_DIGITAL_SIGNATURE_ALGORITHM = "DIGITAL_SIGNATURE_ALGORITHM"; 
	public static final String COLUMN_CERTIFICATE_LENGTH = "CERTIFICATE_LENGTH";
	public static final String COLUMN_X509EXT_SKI = "X509EXT_SKI";
	public static final String COLUMN_SHA1PUBKEY_SKI = "SHA1PUBKEY_SKI";
	
	/**
	 * Stays null until the first getInstance call creates the shared object.
	 */
	private static CertificateMetaDataEntity theInstance = null;
	
	/**
	 * Private so that other classes reach the object through getInstance rather than building
	 * their own.
	 */
	private CertificateMetaDataEntity() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CertificateMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CertificateMetaDataEntity();
		}
		return theInstance;
	}
	
	/**
	 * This method creates an entry for a certificate in the data store with the attributes available in
	 * the parameter certificate object.
	 * 
	 * @param certificate the representation for creating a certificate entry in data store.
	 * @return the KLMCertificate object after inserting it in the data store.
	 * @throws TklmDataStoreException on error.
	 */
	public KLMCertificate create( KLMCertificate certificate) throws TklmDataStoreException {
		final String methodName = "create(KLMCertificate)";
		// A null certificate is logged as the string "null", so the logged argument array is never
		// empty; the null is still passed on to the factory.
		debug.entry("klmstoreapi", className, methodName, certificate != null ? new Object[]{certificate} : new Object[]{"null"} );
		// The factory does the insert and returns the certificate as stored, which is what the
		// caller gets back instead of the object passed in.
		KLMCertificate klmCertificate = CertificateMetaDataFactory.getInstance().create(certificate);
		debug.entry("klmstoreapi", className, methodName, new Object[]{klmCertificate} );
		return klmCertificate;
	}
	
	/**
	 * Same logging and delegation as create, but the factory's createCertAsKMTObject does the
	 * work, so any difference in what gets stored lives in the factory.
	 */
	public KLMCertificate createCertInKMTObject( KLMCertificate certificate) throws TklmDataStoreException {
		final String methodName = "createCertInKMTObject(KLMCertificate)";
		debug.entry("klmstoreapi", className, methodName, certificate != null ? new Object[]{certificate} : new Object[]{"null"} );
		KLMCertificate klmCertificate = CertificateMetaDataFactory.getInstance().createCertAsKMTObject(certificate);
		debug.entry("klmstoreapi", className, methodName, new Object[]{klmCertificate} );
		return klmCertificate;
	}
	
	/**
	 * This method deletes the certificate entry with the given uuid from the KMT_CERT table,
	 * together with its multi-valued attributes.
	 * 
	 * @param certId The uuid that identifies the certificate.
	 * @throws TklmDataStoreException thrown by the callee.
	 */
	public void delete(String certId) throws TklmDataStoreException {
		final String methodName = "delete(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{certId} );
		
		// A null uuid is logged and the method returns without touching the store or throwing.
		if( certId == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return;
		}
		
		// Stays null when lookup throws ObjectDoesNotExistException, and the null then skips the
		// row delete below, so deleting an unknown uuid ends quietly with a count of 0.
		KLMCertificate cert = null;
		// The record is read first so that its multi-valued attributes can be removed before its
		// own row; the exception catch covers both calls.
		try {
			//Get a certificate if it exists in KMT_CERT table.
			cert = this.lookup(certId);
			
			//Delete multi-valued attributes.
			KmipEntityUtils.deleteMultivaluedAttributes(cert);
			
		} catch (ObjectDoesNotExistException odne) {
			/*
			 * Ignore this exception - as objects may not exists in KMT_CERT table.
			 */
		}
		
		//Delete entry in KMT_CERT
		int count = 0;
		// The row delete is only attempted for a certificate the lookup actually found.
		if (cert != null) {
			Delete delete = new Delete();
			// Removes the KMT_CERT rows whose UUID column equals certId and returns how many rows
			// went.
			count = delete.delete(CertificateMetaDataEntity.TABLE_NAME, "", "UUID", certId );
			debug.trace("klmstoreapi", className, methodName, "Number of certificates deleted = " + count );
		
			// Zero rows removed even though the lookup found the certificate is reported as
			// ObjectDoesNotExistException carrying the uuid and the CERTIFICATE object type.
			if (count == 0) {
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(certId);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
				throw odnee;
			}
		}
		debug.exit("klmstoreapi", className, methodName, "Certficiates deleted=" + count );
		return;
	}
	
	
	/**
	 * This method removes the keystore relation of the certificate. If no other keystore relation
	 * remains, the destroy date of the certificate is set to the current time.
	 * 
	 * @param cert The certificate to be deleted.
	 * @throws TklmDataStoreException thrown by the callee, or when the certificate is attached to devices.
	 */
	public void delete(KLMCertificate cert) throws TklmDataStoreException {
		// Deletion is refused while the certificate is in use by a device; otherwise its keystore
		// relation is removed and, when it was the last one, the record is marked destroyed
		// instead of being removed.
		final String methodName = "delete(String, String)";
		debug.trace("klmstoreapi", className, methodName, cert != null ? cert.toString() : "null" );
		
		
		// A null certificate skips both the device check here and the relation cleanup below, so
		// the call returns without doing anything.
		if (cert != null) {
			/*
			 * Search for the devices for which the certificate is a device cert or client cert.
			 */
			KLMDevice deviceSearch = new KLMDevice();
			// First search: devices whose key alias 1 equals this certificate's alias.
			deviceSearch.setKeyAlias1( cert.getAlias() );
			Collection<KLMDevice> allDevicesAttachedtoCert = new HashSet<KLMDevice>();
			
			DeviceMetaDataSearch dds = new DeviceMetaDataSearch();
			// Both searches feed one set; a null result from either search is simply not added.
			Collection<KLMDevice> devicesAttachedToCert = dds.searchByTemplate(deviceSearch, null);
			if (devicesAttachedToCert != null) {
				allDevicesAttachedtoCert.addAll(devicesAttachedToCert);
			}
			
			// A fresh template is built so the key alias 1 criterion from the first search is not
			// carried into the key alias 2 search.
			deviceSearch = new KLMDevice();
			deviceSearch.setKeyAlias2(cert.getAlias());
			devicesAttachedToCert = dds.searchByTemplate( deviceSearch, null );
			if (devicesAttachedToCert != null) {
				allDevicesAttachedtoCert.addAll(devicesAttachedToCert);
			}
			
			// Holds the serial numbers already put in the message string, so each serial is named
			// once; devices with serials A, B, A give "A,B".
			Collection<String> serialNumbers = new HashSet<String >(allDevicesAttachedtoCert.size());
			// Any attached device ends the call with an exception before the relation is touched,
			// so a refused delete leaves the store unchanged.
			if (allDevicesAttachedtoCert != null && allDevicesAttachedtoCert.size() > 0) {
				/*
				 * exists at least one device to which this certificate is attached. 
				 * Raise an exception indicating that this certificate can not be deleted, as it is attached to devices.
				 * 
				 */
				String deviceSerialNos = null;
				Iterator<KLMDevice> it = allDevicesAttachedtoCert.iterator();
				boolean first = true;
				while (it.hasNext()) {
					KLMDevice device = it.next();
					String serialNumber = device.getSerialNumber();				
					if (first) {
						deviceSerialNos = serialNumber;
						first = false;
					} else {
						if (!serialNumbers.contains(serialNumber)) {
							deviceSerialNos = deviceSerialNos.concat("," + serialNumber);
						}
					}
					serialNumbers.add(serialNumber);
				}

				// Message key CTGKM0853E receives the uuid, the alias and the comma-joined serial
				// list; the full set of attached devices is also stored on the exception for
				// callers.
				CertificateAttachedToDeviceException cade = new CertificateAttachedToDeviceException("CTGKM0853E", new Object[]{cert.getUUID(), cert.getAlias(), deviceSerialNos});
				cade.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE );
				cade.setObjectUUID(cert.getUUID());
				cade.setDevicesAttached(allDevicesAttachedtoCert);
				throw cade;
			}	
		}

		if (cert != null) {
			/* Delete the entry in cert_store table for this certificate */
			CertStoreRelation csr = new CertStoreRelation();
			// Removes the relation that ties this alias to the given keystore; the certificate
			// record itself stays in KMT_CERT.
			csr.delete(cert.getAlias(),cert.getKeyStoreName());
			
			// Asks for the relations still linked to this certificate's uuid after the removal
			// above.
			TklmCertStoreRelation[] otherCertRelation = csr.lookupByCertId(cert.getUUID());
			// A null answer means no keystore still holds the certificate, and only then is the
			// destroy date written; the multi-valued attributes below are removed in either case.
			if (otherCertRelation == null) {
				
				// The change object carries just the current time as destroy date and the version
				// read from the stored certificate, so no other attribute values are included.
				KLMCertificate certChanges = new KLMCertificate();
				//Set destroy date
				Date currentDate = Calendar.getInstance().getTime();
				certChanges.setDestroyDate(currentDate);
				certChanges.setVersion( cert.getVersion() );

				CertificateMetaDataEntity cmde = new CertificateMetaDataEntity();
				cmde.update(cert.getUUID(), certChanges);
			}
			/*
			 * Delete the multi valued attributes entries from the respective tables
			 */
			KmipEntityUtils.deleteMultivaluedAttributes( cert );
			
		}

		return;
	}
	
	/**
	 * Looks up the certificate by alias and keystore name and deletes it.
	 * 
	 * @param certAlias The alias of the certificate.
	 * @param keyStoreName The keystore name under which the certificate is stored.
	 * @throws TklmDataStoreException thrown by the callee.
	 */
	public void delete(String certAlias, String keyStoreName) throws TklmDataStoreException {
		// lookupCertificateByAlias lowercases the alias; a null alias or keystore name makes it
		// return null, and delete(KLMCertificate) then does nothing.
		KLMCertificate cert = lookupCertificateByAlias(certAlias, keyStoreName);
		this.delete(cert);
		return;
	}
	
	
	/**
	 * This method returns the matching certificate entry available in the data store. The certId
	 * parameter is the uuid of the certificate.
	 * 
	 * @param certId The uuid of the certificate.
	 * @return the object as matched from the data store.
	 * @throws TklmDataStoreException thrown by the callee.
	 * @throws ObjectDoesNotExistException if no certificate matches.
	 */
	public KLMCertificate lookup(String certId) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{certId} );
		
		// A null uuid returns null rather than throwing, unlike an unknown uuid, which throws
		// below.
		if( certId == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
			
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		// The search returns null when no record has this uuid, and that is turned into
		// ObjectDoesNotExistException with the uuid and CERTIFICATE type.
		KLMCertificate klmCertificate = search.lookup(certId);
		if( klmCertificate == null ) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(certId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			throw odnee;
		}
		
		try {
			// Adds the certificate material, fetched separately by alias; any failure is
			// swallowed, including a null result from that fetch, which fails on the getter, so
			// the record comes back without material.
			KLMCertificate certWithBlob = this.getCertificateMaterialByAlias(klmCertificate.getAlias());
			klmCertificate.setCertificateMaterial(certWithBlob.getCertificateMaterial());
		} catch (Exception e) {
			// certificate material is optional here
		}
		
		debug.exit("klmstoreapi", className, methodName, new Object[]{klmCertificate} );
		return klmCertificate;
	}
	
	/**
	 * This method returns the matching certificate entry available in the data store. The certAlias, keyStoreName
	 * are the attributes that will identify the certificate in the data store.
	 * 
	 * @param certAlias The alias of certificate to be searched
	 * @param keyStoreName the keyStore name under which the certificate is stored.
	 * @return the object as matched from the data store for the passed in search criteria.
	 * @throws TklmDataStoreException thrown by the callee.
	 */
	public KLMCertificate lookupCertificateByAlias(String certAlias, String keyStoreName) throws TklmDataStoreException {
		final String methodName = "lookupCertificateByAlias(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{certAlias, keyStoreName} );
		
		
		// Both the alias and the keystore name are needed; either being null returns null without
		// a search.
		if( certAlias == null || keyStoreName == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
			
		//Convert certalias to lower case.
		certAlias = certAlias.toLowerCase();
		// The alias was lowercased just above, so "MyCert" and "mycert" find the same record.
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		KLMCertificate klmCertificate = search.lookupCertificateByAlias(certAlias, keyStoreName);
		
		debug.exit("klmstoreapi", className, methodName, new Object[]{klmCertificate} );
		return klmCertificate;
	}
	
	/**
	 * This method changes the attributes of the certificate with the given uuid in the data store.
	 * Nothing is done if either parameter is null.
	 */
	public void update(String uuid, KLMCertificate changes ) throws TklmDataStoreException{
		final String methodName = "update (String, KLMCertificate)";
		debug.entry("klmstoreapi", className, methodName, new Object[] {uuid, changes} );
		

		// Either argument being null makes the method return without writing anything.
		if( uuid == null || changes == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return;
		}
		
		 // The update singleton applies the change object to the record with this uuid.
		 CertificateMetaDataUpdate update = CertificateMetaDataUpdate.getInstance();
		 update.update( uuid,  changes );

		 debug.exit("klmstoreapi", className, methodName );
		
		 return;
	}
	
	/**
	 * Filter search with no added rules of its own: a null parameter object returns null, and the
	 * search result is returned as is.
	 */
	public Collection<KLMCertificate> searchByFilter( TklmSearchParameters searchParams ) throws TklmDataStoreException{
		final String methodName = "searchByFilter(searchParams)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{searchParams} );
		
		if( searchParams == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		Collection<KLMCertificate>  collection = search.searchByFilter( searchParams );
		// The returned certificates are traced only when there are some; a null result is logged
		// as 0 matches and still returned as null.
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certificates that matched search = " + size );
		return collection;
		
	}
	
	
	/**
	 * Convenience form that searches without any device type names.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate( KLMCertificate certTemplate ) throws TklmDataStoreException{
		return this.searchCertificateByTemplate(certTemplate, null);
	}
	
	/**
	 * A null template returns null; otherwise the template and device type names go to the search
	 * singleton together with a false flag, and the result is logged and returned unchanged.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate( KLMCertificate certTemplate, String[] deviceTypeNames ) throws TklmDataStoreException{
		final String methodName = "searchCertificateByTemplate(KLMCertificate)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMCertificate>  collection = search.searchCertificateByTemplate( certTemplate, false, deviceTypeNames );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certificates that matched search = " + size );
		return collection;
	}
	
	/**
	 * Client-certificate counterpart of the template search, with the same null handling and
	 * logging.
	 */
	public Collection<KLMClientCertificate> searchClientCertificateByTemplate( KLMClientCertificate certTemplate, String[] deviceTypeNames ) throws TklmDataStoreException{
		final String methodName = "searchClientCertificateByTemplate(KLMCertificate)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMClientCertificate>  collection = search.searchClientCertificateByTemplate( certTemplate, false, deviceTypeNames );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certificates that matched search = " + size );
		return collection;
	}

	/**
	 * Paged form: offset, count, sort column, filters, needCount and the count holder are all
	 * forwarded unchanged to the search singleton.
	 */
	public Collection<KLMClientCertificate> searchClientCertificateByTemplate( KLMClientCertificate certTemplate, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException{
		final String methodName = "searchClientCertificateByTemplate(KLMCertificate,deviceTypeNames, offset, count, sortCol, filters)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames, Integer.valueOf(offset), Integer.valueOf(count), sortCol, filters} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMClientCertificate>  collection = search.searchClientCertificateByTemplate( certTemplate, false, deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certificates that matched search = " + size );
		return collection;
	}
	
	/**
	 * Template search whose hits are marked with whether each of their aliases has a private key.
	 */
	public Collection<KLMCertificate> searchCertificateWithPrivateKeyByTemplate( KLMCertificate certTemplate, String[] deviceTypeNames ) throws TklmDataStoreException{
		final String methodName = "searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMCertificate>  collection = search.searchCertificateByTemplate( certTemplate, false, deviceTypeNames );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
			// All aliases of all hits are gathered into one list so a single query answers for
			// every certificate.
			Collection<String> searchedCertsAliases = new ArrayList<String>();
			Iterator itr1 = collection.iterator();
			while (itr1.hasNext()) {
				KLMCertificate cert = (KLMCertificate) itr1.next();
				searchedCertsAliases.addAll(cert.getAliases());
			}
			// The search layer returns the aliases from that list that have a private key; the
			// checks below test membership in it.
			Collection<String> aliases = search.searchCertificatesWithPrivateKey(searchedCertsAliases);
			debug.trace("klmstoreapi", className, methodName, "cert aliases that have private key " + aliases);
			Collection<KLMCertificate> result = new ArrayList<KLMCertificate>();
			Iterator itr = collection.iterator();
			while (itr.hasNext()) {
				KLMCertificate cert = (KLMCertificate) itr.next();
				List<String> certAliases = cert.getAliases();
				// One alias gives one flag; several aliases give a list of flags in alias order,
				// so aliases [a, b] with a key only for b give [NO_PRIVATE_KEY, HAS_PRIVATE_KEY];
				// with no aliases the certificate is added unmarked.
				if (certAliases.size() == 1) {
					if (aliases.contains(certAliases.get(0))) {
						cert.setHasPrivateKey(KLMCertificate.HAS_PRIVATE_KEY);
					} else {
						cert.setHasPrivateKey(KLMCertificate.NO_PRIVATE_KEY);
					}
					result.add(cert);
				} else if (certAliases.size() > 1) {
					ArrayList<Integer> hasPKey = new ArrayList<Integer>();
					for (String alias : certAliases) {
						if (aliases.contains(alias)) {
							hasPKey.add(KLMCertificate.HAS_PRIVATE_KEY);
						} else {
							hasPKey.add(KLMCertificate.NO_PRIVATE_KEY);
						}
					}
					cert.setHasPrivateKey(hasPKey);
					result.add(cert);
				} else {
					result.add(cert);
				}	
			}
			debug.exit("klmstoreapi", className, methodName, "Return certificates that have private keys" );

			// The result list keeps the search order and holds the same certificate objects, which
			// were marked in place.
			return result;
		}

		debug.exit("klmstoreapi", className, methodName );
		// A null or empty search result is returned unchanged, with no private-key query made.
		return collection;
	}
	
	/**
	 * Same private-key marking as the two-argument form, but the template search is limited by
	 * offset and numRecords; only the template and device types are logged.
	 */
	public Collection<KLMCertificate> searchCertificateWithPrivateKeyByTemplate( KLMCertificate certTemplate, String[] deviceTypeNames, int offSet, int numRecords ) throws TklmDataStoreException{
		final String methodName = "searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMCertificate>  collection = search.searchCertificateByTemplate( certTemplate, false, deviceTypeNames, offSet, numRecords );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
			Collection<String> searchedCertsAliases = new ArrayList<String>();
			Iterator itr1 = collection.iterator();
			while (itr1.hasNext()) {
				KLMCertificate cert = (KLMCertificate) itr1.next();
				searchedCertsAliases.addAll(cert.getAliases());
			}
			Collection<String> aliases = search.searchCertificatesWithPrivateKey(searchedCertsAliases);
			debug.trace("klmstoreapi", className, methodName, "cert aliases that have private key " + aliases);
			Collection<KLMCertificate> result = new ArrayList<KLMCertificate>();
			Iterator itr = collection.iterator();
			while (itr.hasNext()) {
				KLMCertificate cert = (KLMCertificate) itr.next();
				List<String> certAliases = cert.getAliases();
				if (certAliases.size() == 1) {
					if (aliases.contains(certAliases.get(0))) {
						cert.setHasPrivateKey(KLMCertificate.HAS_PRIVATE_KEY);
					} else {
						cert.setHasPrivateKey(KLMCertificate.NO_PRIVATE_KEY);
					}
					result.add(cert);
				} else if (certAliases.size() > 1) {
					ArrayList<Integer> hasPKey = new ArrayList<Integer>();
					for (String alias : certAliases) {
						if (aliases.contains(alias)) {
							hasPKey.add(KLMCertificate.HAS_PRIVATE_KEY);
						} else {
							hasPKey.add(KLMCertificate.NO_PRIVATE_KEY);
						}
					}
					cert.setHasPrivateKey(hasPKey);
					result.add(cert);
				} else {
					result.add(cert);
				}	
			}
			debug.exit("klmstoreapi", className, methodName, "Return certificates that have private keys" );

			return result;
		}

		debug.exit("klmstoreapi", className, methodName );
		return collection;
	}
	
	/**
	 * Private-key marking on a template search that also takes sorting, filters and a count
	 * request, all forwarded unchanged to the search singleton.
	 */
	public Collection<KLMCertificate> searchCertificateWithPrivateKeyByTemplate( KLMCertificate certTemplate, String[] deviceTypeNames, int offSet, int numRecords, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException{
		final String methodName = "searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames, Integer.valueOf(offSet), Integer.valueOf(numRecords), sortCol, filters} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMCertificate>  collection = search.searchCertificateByTemplate( certTemplate, false, deviceTypeNames, offSet, numRecords, sortCol, filters, needCount, cntHolder );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
			Collection<String> searchedCertsAliases = new ArrayList<String>();
			Iterator itr1 = collection.iterator();
			while (itr1.hasNext()) {
				KLMCertificate cert = (KLMCertificate) itr1.next();
				searchedCertsAliases.addAll(cert.getAliases());
			}
			Collection<String> aliases = search.searchCertificatesWithPrivateKey(searchedCertsAliases);
			debug.trace("klmstoreapi", className, methodName, "cert aliases that have private key " + aliases);
			Collection<KLMCertificate> result = new ArrayList<KLMCertificate>();
			Iterator itr = collection.iterator();
			while (itr.hasNext()) {
				KLMCertificate cert = (KLMCertificate) itr.next();
				List<String> certAliases = cert.getAliases();
				if (certAliases.size() == 1) {
					if (aliases.contains(certAliases.get(0))) {
						cert.setHasPrivateKey(KLMCertificate.HAS_PRIVATE_KEY);
					} else {
						cert.setHasPrivateKey(KLMCertificate.NO_PRIVATE_KEY);
					}
					result.add(cert);
				} else if (certAliases.size() > 1) {
					ArrayList<Integer> hasPKey = new ArrayList<Integer>();
					for (String alias : certAliases) {
						if (aliases.contains(alias)) {
							hasPKey.add(KLMCertificate.HAS_PRIVATE_KEY);
						} else {
							hasPKey.add(KLMCertificate.NO_PRIVATE_KEY);
						}
					}
					cert.setHasPrivateKey(hasPKey);
					result.add(cert);
				} else {
					result.add(cert);
				}	
			}

			debug.exit("klmstoreapi", className, methodName, "Return certificates that have private keys" );
			return result;
		}

		debug.exit("klmstoreapi", className, methodName );
		return collection;
	}
	
	/**
	 * Convenience form that searches without any device type names.
	 */
	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int certState) throws TklmDataStoreException {
		return searchCertsInKeyStore(keyStoreName, certAlias, certState, null );
	}
	
	/**
	 * The keystore name is required and a null one returns null; the alias is optional and
	 * lowercased only when given, and the state value is passed through unchanged.
	 */
	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int certState, String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "searchKeyByKeyStoreNameAndCertAlias(keyStoreName, certAlias, certState)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{ keyStoreName, certAlias, Integer.valueOf(certState) } );
		if( keyStoreName == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null keystore name" );
			return null;
		}
		
		if( certAlias != null ) {
			certAlias = certAlias.toLowerCase();
		}
			
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		Collection<KLMCertificate>  collection = search.searchCertsInKeyStore( keyStoreName, certAlias, certState, deviceTypeNames);
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certs returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certs that matched search = " + size );
		return collection;
	}
	
	/**
	 * Pure delegation to the search singleton with no null check or logging; the single device
	 * type name form.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String deviceTypeName)
			throws TklmDataStoreException {
		CertificateMetaDataSearch search = CertificateMetaDataSearch
				.getInstance();
		return search.searchToBeExpiredCertificate(startDate, endDate, owner, notify, numOfCerts, deviceTypeName);
	}

	/**
	 * Same as above with an array of device type names.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String[] deviceTypeNames)
			throws TklmDataStoreException {
		CertificateMetaDataSearch search = CertificateMetaDataSearch
				.getInstance();
		return search.searchToBeExpiredCertificate(startDate, endDate, owner, notify, numOfCerts, deviceTypeNames);
	}
	
	/**
	 * Paged, sorted and filtered form; offset, sort column, filters, needCount and the count
	 * holder are forwarded unchanged.
	 */
	public List<KLMCertificate> searchToBeExpiredCertificate(Date startDate, Date endDate, String owner, Integer notify, int numOfCerts, String[] deviceTypeNames, int offset, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws TklmDataStoreException {
		CertificateMetaDataSearch search = CertificateMetaDataSearch
				.getInstance();
		return search.searchToBeExpiredCertificate(startDate, endDate, owner, notify, numOfCerts, deviceTypeNames, offset, sortCol, filters, needCount, cntHolder);
	}
	
	/**
	 * Delegates the check straight to the search singleton.
	 */
	public boolean existCertificatesWithNoBackup() throws TklmDataStoreException {
		CertificateMetaDataSearch search = CertificateMetaDataSearch
				.getInstance();
		return search.existCertificatesWithNoBackup();
	}
	
	/**
	 * Fetches the certificate whose alias matches, after lowercasing it; lookup uses this to
	 * attach the material to a record found by uuid.
	 */
	public KLMCertificate getCertificateMaterialByAlias(String certAlias) throws TklmDataStoreException {
		final String methodName = "getCertificateMaterialByAlias(String)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certAlias} );
		
		// A null alias returns null, which makes the material step in lookup fail and be skipped.
		if( certAlias == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		//Convert certalias to lower case.
		certAlias = certAlias.toLowerCase();
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		KLMCertificate certificate = search.searchCertificateByAlias(certAlias);
		
		debug.exit("klmstoreapi", className, methodName);
		return certificate;
	}
	
	/**
	 * certWithSki must not be null, since it is read before any check; only the SHA-1 public key
	 * SKI, or failing that the X.509 extension SKI, is logged, and the whole object goes to the
	 * search singleton.
	 */
	public KLMCertificate getCertificateMaterialBySKI(KLMCertificate certWithSki) throws TklmDataStoreException {
		final String methodName = "getCertificateMaterialBySKI(KLMCertificate certWithSk)";
		debug.entry( "klmstoreapi", className, methodName );
		
		if (certWithSki.getSha1PubKeySKI() != null) {
			debug.trace( "klmstoreapi", className, methodName, "SKI - SHA1PUBKEY = " + certWithSki.getSha1PubKeySKI());
		} else if (certWithSki.getX509ExtSKI() != null) {
			debug.trace( "klmstoreapi", className, methodName, "SKI -X509EXT = " + certWithSki.getX509ExtSKI());		
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		return search.searchCertificateMaterialBySKI(certWithSki);
		
	}
	
	/**
	 * Paged template search that forwards offset and count, with the same null handling and
	 * logging as the unpaged form.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate( KLMCertificate certTemplate, String[] deviceTypeNames, int offset, int count ) throws TklmDataStoreException{
		final String methodName = "searchCertificateByTemplate(KLMCertificate)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMCertificate>  collection = search.searchCertificateByTemplate( certTemplate, false, deviceTypeNames, offset, count );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certificates that matched search = " + size );
		return collection;
	}
	
	/**
	 * Template search with paging, sorting, filters and a count request, all forwarded unchanged
	 * to the search singleton.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate( KLMCertificate certTemplate, String[] deviceTypeNames, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder ) throws TklmDataStoreException{
		final String methodName = "searchCertificateByTemplate(KLMCertificate)";
		debug.entry( "klmstoreapi", className, methodName, new Object[]{certTemplate, deviceTypeNames} );
		
		if( certTemplate == null ) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		
		CertificateMetaDataSearch search = CertificateMetaDataSearch.getInstance();
		
		Collection<KLMCertificate>  collection = search.searchCertificateByTemplate( certTemplate, false, deviceTypeNames, offset, count, sortCol, filters, needCount, cntHolder );
		if( collection != null && collection.size() > 0 ) {
			debug.trace("klmstoreapi", className, methodName, "Certifcates returned", collection.toArray() );
		}
		int size = collection != null ? collection.size() : 0;
		debug.exit("klmstoreapi", className, methodName, "Number of certificates that matched search = " + size );
		return collection;
	}
	
	/**
	 * Returns the map produced by the search singleton as is, with no logging or checks.
	 */
	public Map<String, byte[]> getAllWithCertificateMaterial() throws TklmDataStoreException {
		
		return CertificateMetaDataSearch.getInstance().getAllWithCertificateMaterial();
		
	}
	
	/**
	 * Passes the uuid, the new material and the version straight to the update singleton.
	 */
	public void updateCertificateMaterial(String uuid, byte[] certMaterial, int version) throws TklmDataStoreException{
		
		CertificateMetaDataUpdate.getInstance().updateCertificateMaterial(uuid, certMaterial, version);
		
	}
	
}
