/*
 * Stores and retrieves device types and their named extended attributes, with DeviceTypeCache in
 * front of the DeviceTypeSearch database reads. Writes go through DeviceTypeFactory, Delete or
 * DeviceTypeUpdate first, and only after the write succeeds is the cache told through onAdd,
 * onDelete or onUpdate, so the cache follows the table. Names and role names are trimmed and
 * upper-cased before they are stored or matched, so lookups ignore case. The attribute helpers
 * read the current attributes, then send a single-property change through update with
 * replaceAllAttributes false. A backup check runs raw SQL against the backup table.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.AttributeNotFoundException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DeviceTypeEntity extends TklmEntity {

    /**
     * Table and column names that are also passed to AttributeNotFoundException, so a failed
     * create reports which required column was missing.
     */
    public static final String TABLE_NAME = "KMT_DEVICE_TYPE"; //$NON-NLS-1$
    public static final String COLUMN_BASE_FAMILY_ID = "BASE_FAMILY_ID"; //$NON-NLS-1$
    public static final String COLUMN_NAME = "NAME"; //$NON-NLS-1$
    public static final String COLUMN_ROLENAME = "ROLE_NAME"; //$NON-NLS-1$
   
    public static final String TABLE_ALIAS = "T4"; //$NON-NLS-1$
    
    private static final String CLASS_NAME = DeviceTypeEntity.class.getName();
    private static final KMSDebug debug = KMSDebug.getDebug();
    
    private static DeviceTypeEntity theInstance = null;  
    /**
     * Private and never reassigned in this class, so every branch below that tests it takes the
     * cache path.
     */
    private static boolean isCacheOn = true;
    /**
     * FETCH FIRST ROW ONLY caps the result at one row, so the caller only needs one next() call to
     * know whether any row matched.
     */
    private final static String EXIST_DEVICE_TYPE_WITH_NO_BACKUP = "SELECT KMT_DEVICE_TYPE.UUID FROM KMT_DEVICE_TYPE, KMT_BACKUP " +
    		"WHERE ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_DEVICE_TYPE.LAST_UPDATE_TIMESTAMP > KMT_BACKUP.LASTBACKUPDATE)) " +
    		"FETCH FIRST ROW ONLY"; //$NON-NLS-1$// $NON-NLS-1$

	private DeviceTypeEntity() {
	    
	}
	
	/**
	 * Builds the single instance lazily on first call; the private constructor blocks other
	 * instances.
	 */
	public static DeviceTypeEntity getInstance() {
        if (theInstance == null) {
            theInstance = new DeviceTypeEntity();
        }
        return theInstance;
    }
	
	/**
	 * Returns null for a null argument and throws AttributeNotFoundException if the base family is
	 * negative or the name or role name is null or blank after trimming. For example, a name of "
	 * tape " passes and is stored as "TAPE".
	 */
	public KLMDeviceType create(KLMDeviceType deviceType) throws TklmDataStoreException {
		String methodName = "create(KLMDeviceType)"; //$NON-NLS-1$
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {(deviceType != null) ? deviceType.toString(): null}); //$NON-NLS-1$
        KLMDeviceType createdDeviceType = null;

        if (deviceType == null) {
            // if deviceType is null, just return without throwing an exception.
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "deviceType == null"); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }

        // required
        int baseFamily = deviceType.getBaseDeviceFamily();
        if (baseFamily < 0) {
            throw new AttributeNotFoundException(TABLE_NAME, COLUMN_BASE_FAMILY_ID, "create"); //$NON-NLS-1$
        }
        // These folded copies are only used to check for blanks; the values actually stored are
        // written back onto the caller's object below.
        String deviceTypeName = (deviceType.getName() != null) ? deviceType.getName().trim().toUpperCase() : null;
        if(deviceTypeName == null || deviceTypeName.length() < 1) {
        	throw new AttributeNotFoundException(TABLE_NAME, COLUMN_NAME, "create"); //$NON-NLS-1$
        }
        String roleName = (deviceType.getRoleName() != null) ? deviceType.getRoleName().trim().toUpperCase() : null;
        if(roleName == null || roleName.length() < 1) {
        	throw new AttributeNotFoundException(TABLE_NAME, COLUMN_ROLENAME, "create"); //$NON-NLS-1$
        }
        
        // fold attributes to upper case
        String foldedName = deviceType.getName();
        if (foldedName != null) {
            deviceType.setName(foldedName.trim().toUpperCase());
        }
        foldedName = deviceType.getRoleName();
        if (foldedName != null) {
            deviceType.setRoleName(foldedName.trim().toUpperCase());
        }
        
        createdDeviceType = DeviceTypeFactory.getInstance().create(deviceType);
        // Extended properties are written only after the device type row exists, because each
        // attribute row needs the new instance id from createdDeviceType.
        Properties extendedProperties = deviceType.getExtendedProperties();
        if (extendedProperties != null && extendedProperties.size() > 0) {
	        DeviceTypeAttribute dta = DeviceTypeAttribute.getInstance();
	        Enumeration<?> iter = extendedProperties.propertyNames();
	        TklmDeviceTypeAttribute tklmDeviceTypeAttribute = null;
	        String propName;
	        String propValue;
	        int deviceTypeId = createdDeviceType.getInstanceId();
	        while (iter.hasMoreElements()) {
	            propName = (String)iter.nextElement();
	            propValue =  extendedProperties.getProperty(propName);
	            tklmDeviceTypeAttribute = new TklmDeviceTypeAttribute();
	            tklmDeviceTypeAttribute.setDeviceTypeId(deviceTypeId);
	            tklmDeviceTypeAttribute.setAttributeName(propName);
	            tklmDeviceTypeAttribute.setAttributeValue(propValue);
	            dta.create(tklmDeviceTypeAttribute);
	        }
        }
        // The cache is updated last, so a failure while writing the row or any attribute leaves
        // the cache unchanged.
        if (isCacheOn) DeviceTypeCache.getInstance().onAdd(createdDeviceType);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, createdDeviceType.toString()); //$NON-NLS-1$
        return createdDeviceType;
	}

	/**
	 * Any negative id returns false at once. An id with no matching row throws
	 * ObjectDoesNotExistException instead of returning false, so true is the only other result.
	 */
	public boolean delete(int deviceTypeId) throws TklmDataStoreException {
		String methodName = "delete(deviceTypeId)"; //$NON-NLS-1$
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId}); //$NON-NLS-1$

        if (deviceTypeId < 0) {
            // nothing to delete, so just return false
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "false"); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        Delete delete = new Delete();
        String strId = String.valueOf(deviceTypeId);
        // Deletes the rows whose UUID column equals the id given as text; the returned row count
        // decides between not-found and success.
        int count = delete.delete(DeviceTypeEntity.TABLE_NAME, "", "UUID", strId); //$NON-NLS-1$ //$NON-NLS-2$

        if (count == 0) { // if count == 0, DeviceType not found
            ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
            odnee.setObjectUUID(strId);
            odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
            throw odnee;
        }
        // The cache entry is dropped only after a row was actually deleted.
        if (isCacheOn) DeviceTypeCache.getInstance().onDelete(deviceTypeId);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "true"); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
	}

	/**
	 * Only -1 yields null. Every other id, negative ones included, goes to the cache or the
	 * database and throws ObjectDoesNotExistException when nothing is found. The other public
	 * methods use this to check that a type exists.
	 */
	public KLMDeviceType lookup(int deviceTypeId) throws TklmDataStoreException {
		String methodName = "lookup(deviceTypeId)"; //$NON-NLS-1$
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId}); //$NON-NLS-1$

        if (deviceTypeId == -1) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, null); //$NON-NLS-1$
            return null;
        }
        KLMDeviceType deviceType = null;
        if (isCacheOn) {
        	deviceType = DeviceTypeCache.getInstance().lookupById(deviceTypeId);
        } else {
            DeviceTypeSearch search = DeviceTypeSearch.getInstance();
            deviceType = search.lookup(deviceTypeId);
        }

        if (deviceType == null) {
            ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
            odnee.setObjectUUID(String.valueOf(deviceTypeId));
            odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
            throw odnee;
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceType); //$NON-NLS-1$
        return deviceType;
	}

	/**
	 * Unlike the id lookup, a missing name returns null instead of throwing. The name is trimmed
	 * and upper-cased first, so " disk " and "DISK" find the same entry.
	 */
	public KLMDeviceType lookup(String deviceTypeName) throws TklmDataStoreException {
		String methodName = "lookup(deviceTypeName)"; //$NON-NLS-1$
	    debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{deviceTypeName}); //$NON-NLS-1$
	    if(deviceTypeName == null) {
	        debug.exit("klmstoreapi", CLASS_NAME, methodName, null); //$NON-NLS-1$
            return null;
        }
        KLMDeviceType deviceType = null;
        String foldedName = deviceTypeName.trim().toUpperCase();
        if (isCacheOn) {
        	deviceType = DeviceTypeCache.getInstance().lookupByName(foldedName);
        } else {
        	DeviceTypeSearch search = DeviceTypeSearch.getInstance();
            deviceType = search.lookup(foldedName);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, deviceType); //$NON-NLS-1$
        return deviceType;
	}

	/**
	 * With the cache on, the cached collection is returned right away and the database search is
	 * skipped.
	 */
	public Collection<KLMDeviceType> searchAll() throws TklmDataStoreException {
		 String methodName = "searchAll()"; //$NON-NLS-1$
	     debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$

	     Collection<KLMDeviceType> deviceTypes = null;
	     if (isCacheOn) {
	    	 deviceTypes = DeviceTypeCache.getInstance().searchAll();
	    	 return deviceTypes;
	     } 
	     DeviceTypeSearch search = DeviceTypeSearch.getInstance();
	     deviceTypes = search.searchAll();
	     debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
	     return deviceTypes;
	}
	
	/**
	 * When needCount is true, the database search handles the paging, sorting, filters and count.
	 * Otherwise the cache returns every type, ignoring offset, count, sortCol, filters, type,
	 * excludedFamilies and permissions. If needCount is false and the cache is off, the result
	 * stays null.
	 */
	public Collection<KLMDeviceType> searchAll(int offset, int count, 
			String sortCol, Map<String, String> filters, 
			boolean needCount, CountHolder cntHolder, String type,Collection excludedFamilies, Collection permissions) throws TklmDataStoreException {
		 String methodName = "searchAllForGUIREST"; //$NON-NLS-1$
	     debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$

	     Collection<KLMDeviceType> deviceTypes = null;
	     if (needCount) {
	    	 // can't use cache in this case. go to db repo.
	    	 DeviceTypeSearch search = DeviceTypeSearch.getInstance();
		     deviceTypes = search.searchAll(offset, count, sortCol, filters, needCount, cntHolder, type, excludedFamilies, permissions);
	     } else if (isCacheOn) {
	    	 deviceTypes = DeviceTypeCache.getInstance().searchAll();
	    	 if (needCount) {
	    		 cntHolder.setCount(deviceTypes.size());
	    	 }
	     }
	     debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
	     return deviceTypes;
	}

	/**
	 * Folds the template's name and role name in place, asks the cache, and falls back to the
	 * database only when the cache returns a non-null empty collection. A null result is turned
	 * into an empty set, so callers get null only for a null template.
	 */
	public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate) throws TklmDataStoreException {
		String methodName = "searchByTemplate()"; //$NON-NLS-1$
        debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
        
        if (searchTemplate == null) {
            // on null search template, return client null
            debug.exit("klmstoreapi", CLASS_NAME, methodName, null); //$NON-NLS-1$
            return null;
        }
        
        Collection<KLMDeviceType> deviceTypes = null;

        // fold search template attributes to upper case
        String foldedName = searchTemplate.getName();
        if (foldedName != null) {
            searchTemplate.setName(foldedName.trim().toUpperCase());
        }
        foldedName = searchTemplate.getRoleName();
        if (foldedName != null) {
            searchTemplate.setRoleName(foldedName.trim().toUpperCase());
        }

        if (isCacheOn) {
            deviceTypes = DeviceTypeCache.getInstance().searchByTemplate(searchTemplate);
         }

        // nothing found in the cache, go to db repo.
        if (deviceTypes != null && deviceTypes.size() == 0) {
            DeviceTypeSearch search = DeviceTypeSearch.getInstance();
            deviceTypes = search.searchByTemplate(searchTemplate);
        }
        // return empty set if no result
        if (deviceTypes == null) {
            deviceTypes = new HashSet<KLMDeviceType>(0);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$

        return deviceTypes;
	}
	
	/*
	 * Update individual device type parameters or extended properties.
	 * replaceAllAttributes: indicates whether or not to replace all of the attributes or just update the ones passed in.
	 * Returns null when no extended properties are given.
	 */
	public KLMDeviceType update(int deviceTypeId, KLMDeviceType changes, boolean replaceAllAttributes) throws TklmDataStoreException {
		String methodName = "update (deviceTypeId, changes)"; //$NON-NLS-1$
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, changes}); //$NON-NLS-1$
        // Only extended-property changes are handled here; a missing id, null changes, or empty
        // properties all return null without touching the database.
        if (deviceTypeId < 0 || changes == null) {
        	debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null device type id was provided"); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        
        // Properties can be null when there are no props to update
        Properties props = changes.getExtendedProperties();
        if (props == null || props.size() < 1) {
        	debug.exit("klmstoreapi", CLASS_NAME, methodName, "No properties to update were provided"); //$NON-NLS-1$ //$NON-NLS-2$
        	return null;
        }
        DeviceTypeUpdate update = DeviceTypeUpdate.getInstance();
        update.update(deviceTypeId, changes, replaceAllAttributes);
        // re-read the updated device type from the table
        KLMDeviceType updatedDeviceType = DeviceTypeSearch.getInstance().lookup(deviceTypeId);
        if (isCacheOn) DeviceTypeCache.getInstance().onUpdate(deviceTypeId, updatedDeviceType);
        debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
        return updatedDeviceType;
	}
	
	/**
	 * Reads straight from the attribute store and skips the cache; an unknown id is not checked
	 * here.
	 */
	public Properties getDeviceTypeAttributes(int deviceTypeId) throws TklmDataStoreException {
		return DeviceTypeAttribute.getInstance().searchByInstanceId(deviceTypeId);
	}
	
	//-- to add an attribute or modify the value of an existing one
	public int addDeviceTypeAttribute(int deviceTypeId, String attributeName, String attributeValue) throws TklmDataStoreException {
		String methodName = "addDeviceTypeAttribute (deviceTypeId, attributeName)"; //$NON-NLS-1$
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, attributeName}); //$NON-NLS-1$
		lookup(deviceTypeId); //Make sure it exists

		Properties attrs = DeviceTypeAttribute.getInstance().searchByInstanceId(deviceTypeId);
		String existingValue = attrs.getProperty(attributeName);
		// Same value already stored: no update is issued, but the result below is still computed,
		// so this case returns 0.
		if (existingValue != null && existingValue.equals(attributeValue)) {
		} else {
			Properties extendedAttributeChanges = new Properties();
			extendedAttributeChanges.setProperty(attributeName, attributeValue);
			KLMDeviceType changes = new KLMDeviceType();
			changes.setInstanceId(deviceTypeId);
			changes.setExtendedProperties(extendedAttributeChanges);
			update(deviceTypeId, changes, false);
		}
		int result = attrs.containsKey(attributeName) ? 0 : 1;
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result); //$NON-NLS-1$
		return result;
	}
	
	
	//-- to add an attribute or modify the value of an existing one, also setting the version
	public int addDeviceTypeAttribute (int deviceTypeId, int version, String attributeName, String attributeValue) throws TklmDataStoreException {
		String methodName = "addDeviceTypeAttribute (deviceTypeId, version, attributeName, attributeValue)";	//$NON-NLS-1$
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, version, attributeName, attributeValue}); //$NON-NLS-1$
		lookup(deviceTypeId); //Make sure it exists

		Properties attrs = DeviceTypeAttribute.getInstance().searchByInstanceId(deviceTypeId);
		String existingValue = attrs.getProperty(attributeName);
		if (existingValue != null && existingValue.equals(attributeValue)) {
		} else {
			Properties extendedAttributeChanges = new Properties();
			extendedAttributeChanges.setProperty(attributeName, attributeValue);
			KLMDeviceType changes = new KLMDeviceType();
			changes.setInstanceId(deviceTypeId);
			changes.setVersion(version);
			changes.setExtendedProperties(extendedAttributeChanges);
			update(deviceTypeId, changes, false);
		}
		int result = attrs.containsKey(attributeName) ? 0 : 1;
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result); //$NON-NLS-1$
		return result;
	}

	//-- to modify the value of an existing attribute	
	public void updateDeviceTypeAttribute(int deviceTypeId, String attributeName, String newAttributeValue) throws TklmDataStoreException {
		String methodName = "addDeviceTypeAttribute (deviceTypeId, attributeName)"; //$NON-NLS-1$
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, attributeName}); //$NON-NLS-1$
		lookup(deviceTypeId); //Make sure it exists
		Properties attrs = DeviceTypeAttribute.getInstance().searchByInstanceId(deviceTypeId);
		if (!attrs.containsKey(attributeName)) {
			return;
		}
		Properties extendedAttributeChanges = new Properties();
		extendedAttributeChanges.setProperty(attributeName, newAttributeValue);
		KLMDeviceType changes = new KLMDeviceType();
		changes.setInstanceId(deviceTypeId);
		changes.setExtendedProperties(extendedAttributeChanges);
		update(deviceTypeId, changes, false);
		debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
	}

	//-- delete the attribute from the device type
	public int removeDeviceTypeAttribute(int deviceTypeId, String attributeName) throws TklmDataStoreException {
		String methodName = "removeDeviceTypeAttribute (deviceTypeId, attributeName)"; //$NON-NLS-1$
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, attributeName}); //$NON-NLS-1$
		
		KLMDeviceType changes = new KLMDeviceType();
		changes.setInstanceId(deviceTypeId);
		
		Properties attrs = DeviceTypeAttribute.getInstance().searchByInstanceId(deviceTypeId);
		if (!attrs.containsKey(attributeName)) {
			return 0;
		}
		
		// the attribute is cleared by setting its value to an empty string
		Properties extendedAttributeChanges = new Properties();
		extendedAttributeChanges.setProperty(attributeName, "");
		
		changes.setExtendedProperties(extendedAttributeChanges);
		update(deviceTypeId, changes, false);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, 1); //$NON-NLS-1$
		return 1;
   
	}

	//-- delete the attribute from the device type, also setting the version
	public int removeDeviceTypeAttribute(int deviceTypeId, int version, String attributeName) throws TklmDataStoreException {
		String methodName = "removeDeviceTypeAttribute (deviceTypeId, version, attributeName)"; //$NON-NLS-1$
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceTypeId, version, attributeName}); //$NON-NLS-1$
		KLMDeviceType changes = new KLMDeviceType();
		changes.setInstanceId(deviceTypeId);
		changes.setVersion(version);
		
		Properties attrs = DeviceTypeAttribute.getInstance().searchByInstanceId(deviceTypeId);
		if (!attrs.containsKey(attributeName)) {
			return 0;
		}
		Properties extendedAttributeChanges = new Properties();
		extendedAttributeChanges.setProperty(attributeName, "");
		changes.setExtendedProperties(extendedAttributeChanges);
		update(deviceTypeId, changes, false);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, 1); //$NON-NLS-1$
		return 1;
   
	}

	/**
	 * The existence check runs first, so an unknown device type id throws
	 * ObjectDoesNotExistException before any count query runs.
	 */
	public int countDevicesReferencingCertificate(String certAlias, int deviceTypeId) throws TklmDataStoreException {
		//-- Look up the DeviceType to be sure it exists
		lookup(deviceTypeId);
		return DeviceTypeSearch.getInstance().countDevicesReferencingCertificate(certAlias, deviceTypeId);
	}

	public int countDevicesReferencingKey(String keyAlias, int deviceTypeId) throws TklmDataStoreException {
		//-- Look up the DeviceType to be sure it exists
		lookup(deviceTypeId);
		return DeviceTypeSearch.getInstance().countDevicesReferencingKey(keyAlias, deviceTypeId);
	}

	/**
	 * Looks up the key group first and then the device type, so the count query runs only if both
	 * lookups complete.
	 */
	public int countDevicesReferencingKeyGroup(String keyGroupName, int deviceTypeId) throws TklmDataStoreException {
		GroupEntity.getInstance().lookup(keyGroupName);
		lookup(deviceTypeId);
		return DeviceTypeSearch.getInstance().countDevicesReferencingKeyGroup(keyGroupName, deviceTypeId);
	}

	/**
	 * Maps ids to names by position and always reads from the database, bypassing the cache. A
	 * negative id leaves a null slot. For example, [3, -1, 5] gives [name of 3, null, name of 5].
	 * A null list returns null.
	 */
	static String[] getDeviceTypeNames(List<Integer> deviceTypeIds) throws TklmDataStoreException {
		String[] deviceTypeNames = null;
		if (deviceTypeIds != null) {
			deviceTypeNames = new String[deviceTypeIds.size()];
			Iterator<Integer> iter = deviceTypeIds.iterator();
			int i = 0;
			while (iter.hasNext()) {
				Integer deviceTypeId = iter.next();
				if (deviceTypeId.intValue() >= 0) {
					String deviceTypeName = DeviceTypeSearch.getInstance().lookup(deviceTypeId.intValue()).getName();
					deviceTypeNames[i] = deviceTypeName;
				}
				i++;
			}
		}

		return deviceTypeNames;
	}

	/**
	 * Maps names to ids by position through the database search. Names are upper-cased but not
	 * trimmed, unlike lookup(String). A null name leaves the int default 0. For example, ["disk",
	 * null] gives [id of DISK, 0]. A null array returns null.
	 */
	static int[] getDeviceTypeIds(String [] deviceTypeNames) throws TklmDataStoreException {
		int[] deviceTypeIds = null;
		if (deviceTypeNames != null) {
			deviceTypeIds = new int[deviceTypeNames.length];
			for (int i = 0; i < deviceTypeNames.length; i++) {
				String deviceTypeName = deviceTypeNames[i];
				if (deviceTypeName != null) {
					int deviceTypeId = DeviceTypeSearch.getInstance().lookup(deviceTypeName.toUpperCase()).getInstanceId();
					deviceTypeIds[i] = deviceTypeId;
				}
			}
		}
		return deviceTypeIds;
	}

	/**
	 * Filters the full set from searchAll by family kind. A type is a base family when its base
	 * family id equals its own instance id, and a derived family otherwise. Types whose base
	 * family id is 0 are always left out, and a selector other than 0, 1 or 2 gives an empty list.
	 */
	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType)
			throws TklmDataStoreException {
		 String methodName = "getDeviceFamilyList()"; //$NON-NLS-1$
	     debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
	     int deviceFamily = deviceFamilyType.intValue();
	     Collection<KLMDeviceType> allDeviceTypes = searchAll();
		
		List<KLMDeviceType> result = new ArrayList<KLMDeviceType>();
		// 0: base families, 1: derived families, 2: both
		Iterator<KLMDeviceType> it = allDeviceTypes.iterator();
		while (it.hasNext()) {
			KLMDeviceType devType = it.next();
			// Example: a type with id 7 and base 7 matches selector 0, one with id 9 and base 7
			// matches selector 1, and both match selector 2.
			if( devType.getBaseDeviceFamily() == devType.getInstanceId() && deviceFamily == 0 && devType.getBaseDeviceFamily() != 0) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "Base Device Family " + devType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				result.add(devType);
			}
			else if( devType.getBaseDeviceFamily() != devType.getInstanceId() && deviceFamily == 1 && devType.getBaseDeviceFamily() != 0) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "Derived Device Family " + devType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				result.add(devType);
			} 
			else if (deviceFamily == 2 && devType.getBaseDeviceFamily() != 0) {				
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "Base or Derived Device Family " + devType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				result.add(devType);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
		return result;
	}

	/**
	 * Uses the same base, derived and both rules, but on the page returned by the paged searchAll.
	 * Because filtering happens after paging, the list can be shorter than count. With needCount
	 * false, that searchAll serves the full cached set instead of a page.
	 */
	public List<KLMDeviceType> getDeviceFamilyList(Integer deviceFamilyType, 
				int offset, int count, String sortCol, Map<String, String> filters, 
				boolean needCount, CountHolder cntHolder, String type, 
				Collection excludedFamilies, Collection permissions) 
				throws TklmDataStoreException {
		 String methodName = "getDeviceFamilyList()"; //$NON-NLS-1$
	     debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
	     
	     int deviceFamily = deviceFamilyType.intValue();
	     Collection<KLMDeviceType> allDeviceTypes = searchAll(offset, count, sortCol, filters, needCount, cntHolder, type,
	    		 		excludedFamilies, permissions);
		
		List<KLMDeviceType> result = new ArrayList<KLMDeviceType>();
		
		
		// 0: base families, 1: derived families, 2: both
		Iterator<KLMDeviceType> it = allDeviceTypes.iterator();
		while (it.hasNext()) {
			KLMDeviceType devType = it.next();
			if( devType.getBaseDeviceFamily() == devType.getInstanceId() && deviceFamily == 0 && devType.getBaseDeviceFamily() != 0) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "Base Device Family " + devType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				result.add(devType);
			}
			else if( devType.getBaseDeviceFamily() != devType.getInstanceId() && deviceFamily == 1 && devType.getBaseDeviceFamily() != 0) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "Derived Device Family " + devType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				result.add(devType);
			} 
			else if (deviceFamily == 2 && devType.getBaseDeviceFamily() != 0) {				
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "Base or Derived Device Family " + devType.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				result.add(devType);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
		return result;
	}

	/**
	 * Always queries the database with the paging arguments and never uses the cache. The template
	 * is folded in place first, and a null result becomes an empty set.
	 */
	public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate, int offset, int count) 
			throws TklmDataStoreException {
		String methodName = "searchByTemplate()"; //$NON-NLS-1$
        debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
        
        if (searchTemplate == null) {
            // on null search template, return client null
            debug.exit("klmstoreapi", CLASS_NAME, methodName, null); //$NON-NLS-1$
            return null;
        }
        
        Collection<KLMDeviceType> deviceTypes = null;

        // fold search template attributes to upper case
        String foldedName = searchTemplate.getName();
        if (foldedName != null) {
            searchTemplate.setName(foldedName.trim().toUpperCase());
        }
        foldedName = searchTemplate.getRoleName();
        if (foldedName != null) {
            searchTemplate.setRoleName(foldedName.trim().toUpperCase());
        }
        DeviceTypeSearch search = DeviceTypeSearch.getInstance();
        deviceTypes = search.searchByTemplate(searchTemplate, offset, count);
        // return empty set if no result
        if (deviceTypes == null) {
            deviceTypes = new HashSet<KLMDeviceType>(0);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$

        return deviceTypes;
	}
	
	/**
	 * Queries the database only when needCount is true. With needCount false, no search runs and
	 * an empty set is returned for any non-null template.
	 */
	public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate, int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) 
		throws TklmDataStoreException {
	
		String methodName = "searchByTemplate(searchTemplate, offset, count, sortCol,  filters)"; //$NON-NLS-1$
	    debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {searchTemplate, offset, count, sortCol, filters}); //$NON-NLS-1$
       
        if (searchTemplate == null) {
            // on null search template, return client null
            debug.exit("klmstoreapi", CLASS_NAME, methodName, null); //$NON-NLS-1$
            return null;
        }
        
        Collection<KLMDeviceType> deviceTypes = null;

        // fold search template attributes to upper case
        String foldedName = searchTemplate.getName();
        if (foldedName != null) {
            searchTemplate.setName(foldedName.trim().toUpperCase());
        }
        foldedName = searchTemplate.getRoleName();
        if (foldedName != null) {
            searchTemplate.setRoleName(foldedName.trim().toUpperCase());
        }
        
        if( needCount) {
        	DeviceTypeSearch search = DeviceTypeSearch.getInstance();
        	// go to db repo.
        	deviceTypes = search.searchByTemplate(searchTemplate, offset, count, sortCol, filters, needCount, cntHolder);
        }        
        
        // return empty set if no result
        if (deviceTypes == null) {
            deviceTypes = new HashSet<KLMDeviceType>(0);
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$

        return deviceTypes;
	}

	/** Method checks for a Device Type(s) that has not been backed up
	 * 
	 * It runs a select statement joining the KMT_DEVICE_TYPE and KMT_BACKUP tables,
	 * and returns true if any matching rows are returned, and false if the result set is empty.
	 * 
	 * Clause "((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_DEVICE_TYPE.LAST_UPDATE_TIMESTAMP > KMT_BACKUP.LASTBACKUPDATE))"
	 * found in the query, accounts for two cases:
	 * 
	 * (1.) No backup has been recorded yet, so LASTBACKUPDATE is null.
	 *  
	 * (2.) A device type has been updated after LASTBACKUPDATE.
	 */
	public boolean existsDeviceTypeWithNoBackup() throws TklmDataStoreException {
		// The query takes no parameters, so an empty NamedParameters is passed.
		String methodName = "existsDeviceTypeWithNoBackup ()"; //$NON-NLS-1$
	    debug.entry("klmstoreapi", CLASS_NAME, methodName); //$NON-NLS-1$
		Search search = new Search();
		String sql = EXIST_DEVICE_TYPE_WITH_NO_BACKUP;
		NamedParameters filterParams = new NamedParameters();
	    ResultSet rs = search.executeSQL(sql, filterParams);
	    // A null result set counts as "no device type needs a backup".
	    if(rs == null) {
	    	//The query failed
	    	return false;
	    }
	    
	    try {
	    	// True when the single fetched row exists, that is, when at least one device type
	    	// meets the backup clause.
	    	return rs.next();
	    } catch (SQLException sqlException) {
		    // If the handler returns instead of throwing, an unreadable result counts as false.
		    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		    return false;
	    } finally {
	    	// The finally block runs on both the return path and the error path, closing the
	    	// statement first and then the result set.
	    	try {
	    		if (rs != null ) {
	    			rs.getStatement().close();
	    			rs.close();
	    			rs = null;
	    		}
	    	} catch (SQLException sqlException) {
	    		Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
	    	}
	    }
	}

}
