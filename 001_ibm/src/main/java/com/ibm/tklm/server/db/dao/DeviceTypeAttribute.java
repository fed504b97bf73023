package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.AttributeNotFoundException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Manages the name/value attributes of a device type, where each name occurs at most once per
 * device type.
 */
public class DeviceTypeAttribute {

	// Description of class used to instantiate tracing.
	private static final String CLASS_NAME = DeviceTypeAttribute.class
			.getName();

	// The debug tracing structure.
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/*
	 * Constants used to promote sharing of information between the factory and the search class.
	 */
	public static final String TABLE_NAME = "KMT_DEVICE_TYPE_ATTRIBUTES";
	public static final String COLUMN_DEVICE_TYPE_ID = "DEVICE_TYPE_ID";
	public static final String COLUMN_ATTRNAME = "ATTR_NAME";
	public static final String COLUMN_ATTRVALUE = "ATTR_VALUE";
	public static final String COLUMN_UUID = "UUID";
	
	private static DeviceTypeAttribute theInstance = null;

	/*
	 * Only allow a single instance of this class to be created.
	 */
	private DeviceTypeAttribute() {
		
	}
	
	/**
	 * Get singleton instance.
	 */
	public static DeviceTypeAttribute getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceTypeAttribute();
		}
		return theInstance;
	}
	
	/**
	 * Creates the named attribute, or overwrites its value if the device type already has an
	 * attribute with that name. Either way it returns the stored attribute.
	 */
	public TklmDeviceTypeAttribute create(TklmDeviceTypeAttribute tklmDeviceTypeAttribute) throws TklmDataStoreException {

		// Description of method used to instantiate tracing.
		String methodName = "create(tklmDeviceTypeAttribute)";
	
		// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME,
			"create(tklmDeviceTypeAttribute)", new Object[] {tklmDeviceTypeAttribute});		

		String attrName = tklmDeviceTypeAttribute.getAttributeName();
		// The name must be non-empty, the value non-null (an empty value is allowed) and the
		// device type id zero or more.
		if (attrName == null || (attrName.length() < 1)) {
			throw new AttributeNotFoundException("KMT_DEVICE_TYPE_ATTRIBUTES:ATTR_NAME",
					attrName,"create");
		}
		String attrValue = tklmDeviceTypeAttribute.getAttributeValue();
		if (attrValue == null) {
			throw new AttributeNotFoundException("KMT_DEVICE_TYPE_ATTRIBUTES:ATTR_VALUE",
					attrName,"create");
		}
		
		int deviceTypeId = tklmDeviceTypeAttribute.getDeviceTypeId();
		if (deviceTypeId < 0) {
			throw new AttributeNotFoundException("KMT_DEVICE_TYPE_ATTRIBUTES:DEVICE_TYPE_ID",
					attrName,"create");
		}
		
		DeviceTypeAttributeSearch search = DeviceTypeAttributeSearch
				.getInstance();
		Map<String, TklmDeviceTypeAttribute> attrs = search.searchByDeviceTypeId(deviceTypeId);
		
		TklmDeviceTypeAttribute existingAttr = null;
		String existingAttrValue = null;
		if (attrs != null && attrs.size() > 0) {
			existingAttr = attrs.get(attrName);
		}		
		
		// In the overwrite case the returned object is the existing attribute, and its value field
		// is not refreshed to the new value.
		if (existingAttr != null) {
			// we found an existing attribute with the same name. Override the value in this case.
			existingAttrValue = existingAttr.getAttributeValue();
			debug.trace("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeAttribute)",
					"Found existing attribute value: " + existingAttrValue + ". Will update to new value: " + attrValue);
			String attrUuid = existingAttr.getUuid();
			DeviceTypeAttributeUpdate.getInstance().update(attrUuid, attrValue);
		} else {
			debug.trace("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeAttribute)",
					"Adding new attribute with value: " + attrValue);
			existingAttr = DeviceTypeAttributeFactory.getInstance().create(tklmDeviceTypeAttribute);
		}
		
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME,
				"create(tklmDeviceTypeAttribute)", existingAttr);
		
		return existingAttr;
	}
	
	/**
	 * Deletes the named attribute of a device type.
	 * 
	 * @param deviceTypeId the device type id
	 * @param attrName the attribute name
	 * @return the number of rows deleted
	 * @throws TklmDataStoreException
	 */
	public int delete(int deviceTypeId, String attrName) throws TklmDataStoreException {

		// Description of method used to instantiate tracing.
		String methodName = "delete(deviceTypeId, attrName)";

		// Issue a heartbeat trace.
		debug
				.entry("klmstoreapi", CLASS_NAME, methodName,
						new Object[] { deviceTypeId, attrName == null ? (String) null
								: attrName });

		if (attrName == null) {
			debug.exit("klmstoreapi", CLASS_NAME,
					methodName, "Null attrName parameter");
			return 0;
		}
		
		// Only -1 is treated as "not set"; other negative ids go on to the search.
		if (deviceTypeId == -1) {
			debug.exit("klmstoreapi", CLASS_NAME,
					methodName, "deviceTypeId not set");
			return 0;
		}

		DeviceTypeAttributeSearch search = DeviceTypeAttributeSearch
				.getInstance();
		
		Map<String, TklmDeviceTypeAttribute> attrs = search.searchByDeviceTypeId(deviceTypeId);
		Properties props = convertAttrbutesToProperties(attrs);
		
		// A name the device type does not have returns 0 without running a delete.
		String attr = props.getProperty(attrName);
		if (attr == null) {
			// not found. Just return
			debug.exit("klmstoreapi", CLASS_NAME,
					methodName, "attribute " + attrName + " not found");
			return 0;
		}

		NamedParameters namedParams = new NamedParameters();
		namedParams.addParam(COLUMN_DEVICE_TYPE_ID, deviceTypeId);
		namedParams.addParam(COLUMN_ATTRNAME, attrName);
		Delete delete = new Delete();
		// Both the device type id and the name go into the filter, so the same name under another
		// device type is untouched.
		int count =	delete.deleteByANDFilter(TABLE_NAME, "", namedParams);

		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME,
				methodName, "count=" + count );
		
		return count;
	}


	/**
	 * Returns the attributes of a device type as properties.
	 * 
	 * @param deviceTypeId the device type id
	 * @return the attributes, or null if the device type id is not set
	 * @throws TklmDataStoreException
	 */
	public Properties searchByInstanceId(int deviceTypeId) throws TklmDataStoreException {

		// Description of method used to instantiate tracing.
		String methodName = "searchByInstanceId(deviceTypeId)";

		// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME, "searchByInstanceId(deviceTypeId)",
				new Object[] { deviceTypeId });		

		// Returns null for an unset id but an empty Properties when the id has no attributes.
		if (deviceTypeId == -1) {
			debug.exit("klmstoreapi", CLASS_NAME,
					methodName, "deviceTypeId not set");
			return null;
		}

		DeviceTypeAttributeSearch search = DeviceTypeAttributeSearch
				.getInstance();
		Map<String, TklmDeviceTypeAttribute> attrs = search.searchByDeviceTypeId(deviceTypeId);
		Properties props = convertAttrbutesToProperties(attrs);
		
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME,
				methodName, props);
		
		return props;
	}
	
	/**
	 * Applies attribute changes to a device type: updates, removes and adds attributes.
	 * 
	 * @param deviceTypeId the device type id
	 * @param extendedAttributeChanges the attribute changes
	 * @param replaceAllAttributes whether attributes with a null value are removed
	 * @throws TklmDataStoreException
	 */
	public void update(int deviceTypeId, Properties extendedAttributeChanges, boolean replaceAllAttributes) 
		throws TklmDataStoreException {

		// Description of method used to instantiate tracing.
		String methodName = "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)";

		// Issue a heartbeat trace.
		debug.entry("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)",
				new Object[] { deviceTypeId, extendedAttributeChanges, replaceAllAttributes });		

		if (deviceTypeId == -1) {
			debug.exit("klmstoreapi", CLASS_NAME,
					"update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)", "deviceTypeId not set");
			return;
		}

		DeviceTypeAttributeSearch search = DeviceTypeAttributeSearch
				.getInstance();
		Map<String, TklmDeviceTypeAttribute> attributes = search.searchByDeviceTypeId(deviceTypeId);
		
		HashSet<Object> extendedAttributeNamesToAdd = new HashSet<Object>(extendedAttributeChanges.keySet());
		
		// Updates for existing attributes
		DeviceTypeAttributeUpdate update = DeviceTypeAttributeUpdate.getInstance();
		// Properties.keySet also holds defaults-free entries only, and the loop over it reads each
		// value with getProperty.
		for (Object attributeName : extendedAttributeChanges.keySet()) {
			String newValue = extendedAttributeChanges.getProperty((String)attributeName);
			
			TklmDeviceTypeAttribute attr = attributes == null ? null : attributes.get(attributeName);
			if(attr == null) {
				//New Attribute
				continue;
			}

			String attrUuid = attr.getUuid();
			String existingValue = attr.getAttributeValue();
			
			// The comparison ignores case, so a change in letter case only is neither stored nor
			// added.
			if (existingValue.equalsIgnoreCase(newValue)) {
				extendedAttributeNamesToAdd.remove(attributeName);
				continue;
			}

			debug.trace("klmstoreapi", CLASS_NAME,
					"update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)", "Existing attribute found: (" + existingValue);
			debug.trace("klmstoreapi", CLASS_NAME,
					"update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)", "adding new attribute");

			// Properties cannot hold null values, so this branch is reached only when the key maps
			// to a non-String entry. The name stays queued and is passed to create below.
			if (newValue == null) {
				if (replaceAllAttributes) {
					debug.trace("klmstoreapi", CLASS_NAME,
							"update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)", "Removing attribute, replaceAllAttributes=" + replaceAllAttributes);				
					delete(deviceTypeId, (String) attributeName );
				}
				continue;
			} 
			
			// An empty value deletes the attribute, whatever replaceAllAttributes says.
			if (newValue.length() == 0) {
				debug.trace("klmstoreapi", CLASS_NAME,
						"update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)", "Removing attribute, newValue=\"\"");
				delete(deviceTypeId, (String) attributeName );
				extendedAttributeNamesToAdd.remove(attributeName);
				continue;
			}
			
			debug.trace("klmstoreapi", CLASS_NAME,
					"update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)", "Updating attribute value to " + newValue);									
			update.update(attrUuid, newValue);
			
			extendedAttributeNamesToAdd.remove((String) attributeName);
		}
		
		// New attributes
		for (Object key : extendedAttributeNamesToAdd) {
			
			String attributeName = (String) key;
			String attributeValue = extendedAttributeChanges.getProperty(attributeName);
						
			TklmDeviceTypeAttribute attr = new TklmDeviceTypeAttribute();
			attr.setAttributeName(attributeName);
			attr.setAttributeValue(attributeValue);
			attr.setDeviceTypeId(deviceTypeId);
			
			// create looks the attributes up again and overwrites a matching name, so a repeated
			// name does not make a duplicate row.
			create(attr);
		}
			
		// Issue a heartbeat trace.
		debug.exit("klmstoreapi", CLASS_NAME, "update(deviceTypeId, extendedAttributeChanges, replaceAllAttributes)");
	}

	/**
	 * Converts the attributes to properties keyed by attribute name.
	 * 
	 * @param attrs the attributes, may be null
	 * @return the properties
	 */
	private Properties convertAttrbutesToProperties(Map<String, TklmDeviceTypeAttribute> attrs) {
		Properties props = new Properties();
		if (attrs != null) {
			// A later attribute with the same name overwrites an earlier one. setProperty throws
			// on a null name or value.
			for (TklmDeviceTypeAttribute attr : attrs.values()) {
				String key = attr.getAttributeName();
				String value = attr.getAttributeValue();
				props.setProperty(key, value);
			}
		}
		return props;
	}
}
