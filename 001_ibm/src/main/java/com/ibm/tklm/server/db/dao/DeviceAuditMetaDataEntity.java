package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * External interface for creating, looking up, searching and deleting Device Audit metadata objects.
 */
public class DeviceAuditMetaDataEntity 
	extends TklmEntity {

	public static final String TABLE_NAME = "KMT_DEVAUDIT" ; 
	public static final String COLUMN_SERIALNO  = "SERIALNO";  
	public static final String COLUMN_VOLSERIALNO  = "VOLSERIALNO";  
	public static final String COLUMN_WWN  = "WWN";  
	public static final String COLUMN_KEYALIAS1  = "KEYALIAS1";  
	public static final String COLUMN_KEYALIAS2  = "KEYALIAS2";  
	public static final String COLUMN_TIME_STAMP  = "TIME_STAMP";  
	public static final String COLUMN_DKI  = "DKI";  
	public static final String COLUMN_EXTATTR  = "EXTATTR";
	public static final String COLUMN_DEVICE_TYPE_NAME  = "DEVICE_TYPE_NAME";
	public static final String COLUMN_KMIP_CLIENT_CERT_UUID = "KMIP_CLIENT_CERT_UUID";
	
	private static final String CLASS_NAME = DeviceAuditMetaDataEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Callers share one instance through getInstance.
	 */
	private static DeviceAuditMetaDataEntity theInstance = null;

	private DeviceAuditMetaDataEntity() {
	}
	
	public static DeviceAuditMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceAuditMetaDataEntity(); 
		}
		return theInstance ;
	}
	
	/**
	 * Creates a device audit record.
	 */
	public KLMDeviceAudit create(KLMDeviceAudit deviceAudit) 
			throws TklmDataStoreException {
		final String methodName = "create(KLMDeviceAudit)";
		// A null audit returns null without inserting anything. Otherwise the factory returns the
		// same object with its generated UUID set.
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{(deviceAudit != null) ? deviceAudit.toString() : null});
		if (deviceAudit == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		KLMDeviceAudit klmDeviceAudit = DeviceAuditMetaDataFactory.getInstance().create(deviceAudit);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, (deviceAudit != null) ? deviceAudit.toString() : null);	
		return klmDeviceAudit;
	}
	
	/**
	 * Deletes a device audit record.
	 * 
	 * @param deviceAuditId UUID for a device audit object
	 */
	public void delete (String deviceAuditId) throws TklmDataStoreException {		
		final String methodName = "delete(deviceAuditId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{deviceAuditId});
		// A null id is ignored without a query or an exception, unlike an unknown id.
		if (deviceAuditId == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);	
			return;
		}
		Delete delete = new Delete();
		// The record is matched on the UUID column. Zero rows deleted means no such record, which
		// is reported as ObjectDoesNotExistException carrying the id and the DEVICEAUDIT type.
		int count = delete.delete(DeviceAuditMetaDataEntity.TABLE_NAME, "", "UUID", deviceAuditId);
		if (count == 0) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(deviceAuditId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICEAUDIT);
			throw odnee;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
	}
	
	/**
	 * Finder by deviceAuditId
	 * 
	 * @param deviceAuditId UUID for a deviceAudit object
	 * @return DeviceAudit object matching deviceAuditId parameter
	 */
	public KLMDeviceAudit lookup(String deviceAuditId) throws TklmDataStoreException {
		final String methodName = "lookup(deviceAuditId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{deviceAuditId});
		// A null id returns null without querying.
		if (deviceAuditId == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		DeviceAuditMetaDataSearch search = DeviceAuditMetaDataSearch.getInstance();
		KLMDeviceAudit deviceAudit = search.lookup(deviceAuditId);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceAudit);	
		return deviceAudit;
	}

	/**
	 * Finder by search template
	 * 
	 * @param deviceAuditSearchTemplate A DeviceAudit with non-null properties set
	 * @param outputCount The max number of matching records to return 
	 * @return Matching DeviceAudit objects, or null if the template is null
	 */
	public Collection<KLMDeviceAudit> searchByTemplate(KLMDeviceAudit deviceAuditSearchTemplate, int outputCount) 
			throws TklmDataStoreException {
		final String methodName = "searchByTemplate()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		// A null template returns null, not an empty collection. outputCount is passed through to
		// the search unchanged.
		if (deviceAuditSearchTemplate == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		DeviceAuditMetaDataSearch search = DeviceAuditMetaDataSearch.getInstance();
		Collection<KLMDeviceAudit> deviceAudits = search.searchByTemplate(deviceAuditSearchTemplate, outputCount);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
		return deviceAudits;
	}
	
	/**
	 * Finder by search template
	 * 
	 * @param deviceAuditSearchTemplate A DeviceAudit with non-null properties set
	 * @param offset used for paging through results
	 * @param count used for paging through results
	 * 
	 * @return Matching DeviceAudit objects, or null if the template is null
	 */
	public Collection<KLMDeviceAudit> searchByTemplate(KLMDeviceAudit deviceAuditSearchTemplate,int offset,int count) 
			throws TklmDataStoreException {
		final String methodName = "searchByTemplate()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		// Same null handling as the other overload. offset and count are passed through unchanged
		// for paging.
		if (deviceAuditSearchTemplate == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		DeviceAuditMetaDataSearch search = DeviceAuditMetaDataSearch.getInstance();
		Collection<KLMDeviceAudit> deviceAudits = search.searchByTemplate(deviceAuditSearchTemplate,offset,count);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
		return deviceAudits;
	}

	/**
	 * Finder by Serial Number
	 * 
	 * @param deviceSerialNumber serial number of the device
	 * 
	 * @return Matching DeviceAudit objects, or null if the serial number is null or empty
	 */
	public Collection<KLMDeviceAudit> getLatestKeyForDevice(String deviceSerialNumber) 
			throws TklmDataStoreException {
		final String methodName = "getLatestKeyForDevice()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		// An empty serial number is treated like null and returns null without querying.
		if (deviceSerialNumber == null || "".equals(deviceSerialNumber)) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		DeviceAuditMetaDataSearch search = DeviceAuditMetaDataSearch.getInstance();
		Collection<KLMDeviceAudit> deviceAudits = search.getLatestKeyForDevice(deviceSerialNumber);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
		return deviceAudits;
	}
	
	/**
	 * Finder for the last used date of a key
	 * 
	 * @param alias key alias
	 * @param uuid key uuid
	 * 
	 * @return last used date
	 */
	public Timestamp getLastUsedDate(String alias, String uuid) throws TklmDataStoreException{
		// No null checks are done here; alias and uuid go to the search as given.
		DeviceAuditMetaDataSearch search = DeviceAuditMetaDataSearch.getInstance();
		return search.getLastUsedDate(alias, uuid);
	}
	
}
