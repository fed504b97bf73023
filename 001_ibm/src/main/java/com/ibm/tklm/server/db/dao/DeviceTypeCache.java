package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * This class contains a simple thread safe cache of the device types 
 *
 */
public class DeviceTypeCache implements IDeviceTypeCacheUpdateEventListener{
	/**
	 * Four indexes over the same KLMDeviceType objects; a change to one object is seen through
	 * every map that holds it.
	 */
	private Map<String, Set<KLMDeviceType>> roleNameCache = new HashMap<String, Set<KLMDeviceType>>(100);
	private Map<Integer, Set<KLMDeviceType>> familyIdCache = new HashMap<Integer, Set<KLMDeviceType>>(100);
	private Map<String, KLMDeviceType> nameLookupCache = new HashMap<String, KLMDeviceType>(100);
	private Map<Integer, KLMDeviceType> idLookupCache = new HashMap<Integer, KLMDeviceType>(100);

	private static final String CLASS_NAME = DeviceTypeCache.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private DeviceTypeCache() {

	}

	/**
	 * Returns the shared cache. If no cache exists yet, or the family id
	 * cache is empty, a new cache is created and filled with all of the
	 * device types found in the database.
	 */
	private static DeviceTypeCache theInstance = null ;
	public static synchronized DeviceTypeCache getInstance() throws TklmDataStoreException {
		// A cache whose family id index is empty is treated as never loaded and is rebuilt from
		// the database on each call, so an empty table causes a full search every time.
		if(theInstance == null || theInstance.familyIdCache.size() == 0){
			// The new instance is filled before it is published.
			DeviceTypeCache newInstance = new DeviceTypeCache() ;
			synchronized(newInstance) {
				Collection<KLMDeviceType> allDeviceTypes = DeviceTypeSearch.getInstance().searchAll();
				for(KLMDeviceType deviceType : allDeviceTypes){
					newInstance.addToCache(deviceType);
				}
				newInstance.debug.trace("klmstoreapi", CLASS_NAME,
						"getInstance", newInstance.listCacheContents());
			}
			theInstance = newInstance;
		}
		return theInstance;
	}


	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.db.dao.IDeviceTypeCacheUpdateEventListener#onDelete(int)
	 */
	@Override
	public synchronized void onDelete(int deviceTypeId) {
		// Assumes the id is cached; an unknown id makes deviceType null and the next line throws
		// NullPointerException.
		final KLMDeviceType deviceType = lookupById(deviceTypeId);
		final String roleName = deviceType.getRoleName();
		final int familyId = deviceType.getBaseDeviceFamily();
		final String deviceName = deviceType.getName();

		idLookupCache.remove(deviceTypeId);
		nameLookupCache.remove(deviceName);

		Set<KLMDeviceType> devicesInRoleNameCache = roleNameCache.get(roleName);
		if(devicesInRoleNameCache != null) {
			// Removal depends on KLMDeviceType equality matching the instance stored in the set;
			// an empty set is left under its key.
			devicesInRoleNameCache.remove(deviceType);
		}

		Set<KLMDeviceType> devicesInFamilyIdCache = familyIdCache.get(familyId); 
		if(devicesInFamilyIdCache != null) {
			devicesInFamilyIdCache.remove(deviceType);
		}
		theInstance.debug.trace("klmstoreapi", CLASS_NAME,
				"onDelete", "Deleted device type from cache: " + deviceTypeId);
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.db.dao.IDeviceTypeCacheUpdateEventListener#onAdd(com.ibm.tklm.common.vobjects.KLMDeviceType)
	 */
	@Override
	public synchronized void onAdd(KLMDeviceType deviceType) {
		this.addToCache(deviceType);
		theInstance.debug.trace("klmstoreapi", CLASS_NAME,
				"onAdd", "Added device type from cache: " + deviceType);
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.server.db.dao.IDeviceTypeCacheUpdateEventListener#onUpdate(int, com.ibm.tklm.common.vobjects.KLMDeviceType)
	 */
	@Override
	public synchronized void onUpdate(int deviceTypeId, KLMDeviceType changes) {
		final String roleName = changes.getRoleName();
		final int familyId = changes.getBaseDeviceFamily();
		final Properties extendedProperties = changes.getExtendedProperties();
		final String deviceName = changes.getName();
		final int version = changes.getVersion();

		// Removes the cached object from every index, updates it in place and adds it back
		// under its new keys.
		KLMDeviceType deviceTypeInCache = lookupById(deviceTypeId);
		onDelete(deviceTypeId);
		deviceTypeInCache.setRoleName(roleName);
		deviceTypeInCache.setBaseDeviceFamily(familyId);
		deviceTypeInCache.setExtendedProperties(extendedProperties);
		deviceTypeInCache.setName(deviceName);
		deviceTypeInCache.setVersion(version);		
		addToCache(deviceTypeInCache);

		theInstance.debug.trace("klmstoreapi", CLASS_NAME,
				"onUpdate", "Updated device type (" + deviceTypeId + ") from cache: " + changes);
	}


	/*
	 * Searches the cache for a device type with the given id
	 * and returns that object.  If no object exists in the cache
	 * null will be returned. 
	 */
	public synchronized KLMDeviceType lookupById(int deviceTypeId) {
		return idLookupCache.get(deviceTypeId);
	}

	/*
	 * Searches the cache for a device type with the given name
	 * and returns that object.  If no object exists in the cache
	 * null will be returned. 
	 */
	public synchronized KLMDeviceType lookupByName(String deviceTypeName) {
		return nameLookupCache.get(deviceTypeName);
	}

	/*
	 * Returns all of the device type objects that are 
	 * present in the cache that have the provided roleName.
	 */
	public synchronized Collection<KLMDeviceType> searchByRoleName(String roleName) {
		// Returns the live internal set, or null for an unknown role; callers see later changes
		// and read it without the lock.
		return roleNameCache.get(roleName);
	}

	/*
	 * Returns all of the device type objects that are 
	 * present in the cache that have the provided baseFamilyId.
	 */
	public synchronized Collection<KLMDeviceType> searchByBaseFamilyId(int baseFamilyId) {
		return familyIdCache.get(baseFamilyId); 
	}	



	/*
	 * Returns all of the device type objects that are 
	 * present in the cache.
	 */
	public synchronized Collection<KLMDeviceType> searchAll() {
		// Returns the live values view of the id map, not a copy.
		return idLookupCache.values();
	}


	/*
	 * Returns the device type objects in the cache that match
	 * the provided template.
	 * 
	 * This method will only support searching by roleName and
	 * baseFamilyId as these are the only fields that have their
	 * own separate cache. Any other template yields an empty set.
	 */
	public synchronized Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate) {
		Collection<KLMDeviceType> deviceTypes = null;
		boolean isCachedSearch = false;
		
		// Role name wins when both checks could apply, although the two tests cannot both hold at
		// once.
		if(isSearchByRoleName(searchTemplate)) {
			String roleName = searchTemplate.getRoleName();
			deviceTypes = searchByRoleName(roleName);
			isCachedSearch=true;
		}
		else if(isSearchByBaseFamilyId(searchTemplate)) {
			int baseFamilyName = searchTemplate.getBaseDeviceFamily();
			deviceTypes = searchByBaseFamilyId(baseFamilyName);
			isCachedSearch=true;
		}
		
		if(!isCachedSearch) {
			// Any other template yields a new empty set, never null; a cached search can still
			// return null for an unknown key.
			deviceTypes = new HashSet<KLMDeviceType>(0);
		}

		return deviceTypes;

	}

	/*
	 * This method will add the KLMDeviceType object to 
	 * all the maps of the DeviceTypeCache.
	 * An entry already in the id lookup cache is not replaced.
	 * 
	 * This method assumes that the object is valid and will not
	 * be validating that all fields are not null.
	 */
        
	private synchronized void addToCache(KLMDeviceType deviceType) {
		//Add object to the name lookup table
		nameLookupCache.put(deviceType.getName(), deviceType);

		final String roleName = deviceType.getRoleName();
		final int familyId = deviceType.getBaseDeviceFamily();
		final String deviceName = deviceType.getName();
		final int deviceId = deviceType.getInstanceId();

		//Add object to the cache of all devices roleNameCache
		Set<KLMDeviceType> devicesInRoleCache;
		
		
		devicesInRoleCache = roleNameCache.get(roleName);
		if(devicesInRoleCache == null) {
			devicesInRoleCache = new HashSet<KLMDeviceType>();
			roleNameCache.put(roleName, devicesInRoleCache);
		}
		devicesInRoleCache.add(deviceType);
		

		//Add object to the cache of all devices familyIdCache
		Set<KLMDeviceType> devicesInFamilyCache;
		
		devicesInFamilyCache = familyIdCache.get(familyId); 
		if(devicesInFamilyCache == null) {
			devicesInFamilyCache = new HashSet<KLMDeviceType>();
			familyIdCache.put(familyId, devicesInFamilyCache);
		}
		devicesInFamilyCache.add(deviceType);
		

		//Add object to the device name lookup table
		KLMDeviceType deviceInNameLookupCache;
		
		deviceInNameLookupCache = nameLookupCache.get(deviceName);
		if(deviceInNameLookupCache == null) {
			nameLookupCache.put(deviceName, deviceType);
		}

		//Add object to the device id lookup table
		KLMDeviceType deviceInIdLookupCache;
		
		deviceInIdLookupCache = idLookupCache.get(deviceId);
		// The first object stored for an id is kept; adding a second object with the same id
		// leaves the older one in the id map.
		if(deviceInIdLookupCache == null) {
			idLookupCache.put(deviceId, deviceType);
		}
	}
	
	/*
	 * Determines if this search template will search the family id cache.
	 * 
	 * True only if the family id is the only field set in the template.
	 */
	private boolean isSearchByBaseFamilyId(KLMDeviceType searchTemplate) {
		final String roleName = searchTemplate.getRoleName();
		final int familyId = searchTemplate.getBaseDeviceFamily();
		final Properties extendedProperties = searchTemplate.getExtendedProperties();
		final String deviceName = searchTemplate.getName();
		final int version = searchTemplate.getVersion();
		// A value of -1 for the int fields and null for the object fields mean "not set" in a
		// template.
		if(familyId != -1 && roleName == null && extendedProperties == null &&
				deviceName == null && version == -1) {
			return true;
		}
		return false;
	}	
	
	/*
	 * Determines if this search template will search the role name cache.
	 * 
	 * True only if the role name is the only field set in the template.
	 */
	private boolean isSearchByRoleName(KLMDeviceType searchTemplate) {
		final String roleName = searchTemplate.getRoleName();
		final int familyId = searchTemplate.getBaseDeviceFamily();
		final Properties extendedProperties = searchTemplate.getExtendedProperties();
		final String deviceName = searchTemplate.getName();
		final int version = searchTemplate.getVersion();
		if(roleName != null && familyId == -1 && extendedProperties == null &&
				deviceName == null && version == -1) {
			return true;
		}
		return false;
	}
	
	

	/*
	 * This method will show the contents of each of the 
	 * four maps that make up the DeviceTypeCache.
	 */

	public synchronized String listCacheContents() {
		// Diagnostic dump used in trace output; it walks every set, so its cost grows with the
		// cache size.
		StringBuffer buff = new StringBuffer();

		Set<String> keysInRoleNameCache = roleNameCache.keySet();
		buff.append("\n");
		buff.append("\nRole name cache (" + roleNameCache.size() + " keys):\n");
		for(String testRoleName : keysInRoleNameCache){
			Set<KLMDeviceType> testDeviceTypes = roleNameCache.get(testRoleName);
			buff.append("Set of device types in role name cache: " + testRoleName + "\n");
			for(KLMDeviceType testDeviceType : testDeviceTypes){
				buff.append("\tDevice type id: " + testDeviceType.getInstanceId() + " (" + testDeviceType.getName() + ")\n");
			}
		}

		Set<Integer> keysInFamilyIdCache = familyIdCache.keySet();
		buff.append("\nFamily id cache (" + familyIdCache.size() + " keys):\n"); 
		for(Integer testFamilyId : keysInFamilyIdCache){
			Set<KLMDeviceType> testDeviceTypes = familyIdCache.get(testFamilyId);
			buff.append("Set of device types in  family id cache: " + testFamilyId + "\n");
			for(KLMDeviceType testDeviceType : testDeviceTypes){
				buff.append("\tDevice type id:\n" + testDeviceType.getInstanceId() + " (" + testDeviceType.getName() + ")\n");
			}
		}

		Set<String> keysInnameLookupCache = nameLookupCache.keySet();
		buff.append("\nDevice type name lookup cache (" + nameLookupCache.size() + " objects):\n");
		for(String testDeviceTypeName : keysInnameLookupCache){
			KLMDeviceType testDeviceType = nameLookupCache.get(testDeviceTypeName);
			buff.append("\tDevice type id: (" + testDeviceType.getName() + ") " + testDeviceType.getInstanceId() + "\n");
		}

		Set<Integer> keysInidLookupCache = idLookupCache.keySet();
		buff.append("\nDevice type id lookup cache (" + idLookupCache.size() + " objects):\n");
		for(Integer testDeviceTypeId : keysInidLookupCache){
			KLMDeviceType testDeviceType = idLookupCache.get(testDeviceTypeId);
			buff.append("\tDevice type id: " +  testDeviceType.getInstanceId() + " (" + testDeviceType.getName() + ")\n");
		}	

		return buff.toString();
	}

}
