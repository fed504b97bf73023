/*
 * Manages devices and device types: most public operations first check the caller's permission
 * through the authorization service, using the device type as the resource, then validate the
 * input, call the data store and record a success or failure audit event. Device attributes arrive
 * as parallel name/value arrays. They are folded into a map with lower-cased keys, and that map
 * becomes a KLMDevice template, which the add, update and list paths all use. Device writes take
 * KLMLock locks in a fixed order and release them in reverse order in a finally block. A DS5K
 * device also gets a generated key group and an optional machine association when it is added. Its
 * key group is removed on delete once no other device of its type references it.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.misc.BASE64Decoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KeyGroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps no per-call state. The only instance fields are the authorization and key-group services,
 * taken from ServiceFactory when the object is built, so concurrent calls share just those
 * services and the static locks.
 */
public class DeviceServiceImpl extends DeviceServiceSpi {

	/**
	 * Message identifiers passed to KLMException. The error text is looked up from the identifier,
	 * and the argument arrays given with it fill in the details.
	 */
	private static final String EXCPT_INVALID_PARAMETER =
			"CTGKM0525E"; // Invalid Parameter.
	private static final String EXCPT_INVALID_PARAMETER_VALUE =
			"CTGKM0630E"; // Invalid Parameter Value.
	private static final String EXCPT_INVALID_SERIAL_NUMBER =
			"CTGKM0222E"; // Serial number can only have letters, digits, blanks, dots, semicolons, underscore, or dashes
	
	private static final String EXCPT_INVALID_LTO_SERIAL_NUMBER =
			"CTGKM0253E"; // Serial number can only have valid LTO format: it should be 10, 12, or 24 characters long.
	private static final String EXCPT_INVALID_WWN =
			"CTGKM0224E"; // Device WWN is not valid.
	private static final String EXCPT_DEVICE_ALREADY_EXISTS =
			"CTGKM0223E"; // Device already exist.
	private static final String EXCPT_METHOD_NOT_IMPLEMENTED =
			"CTGKM0600E"; // Method not supported.
	private static final String EXCPT_INVALID_DEVICE_KEY =
			"CTGKM0225E";
	/**
	 * Thrown by validateExistingMachineIdProvided when a machineID or machineText was supplied but
	 * the data store found no matching machine.
	 */
	private static final String EXCPT_INVALID_MACHINEAFFINITY_ADD =
			"CTGKM1416E";
	/**
	 * Thrown by deleteDevice for a DS5K device that still has attached machines while its type has
	 * machine affinity enabled.
	 */
	private static final String EXCPT_INVALID_MACHINEAFFINITY_DELETE =
			"CTGKM1409E";
	
	private static final String CLASS_NAME = DeviceServiceImpl.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Allowed worldwide-name characters. The WWN is upper-cased before each character is checked
	 * against this set, so lower-case hex input is accepted.
	 */
	private static final String WWN_SET = "ABCDEF1234567890";
	
	/**
	 * Used for every permission check in this class. Most methods check before touching the data
	 * store, but getDeviceEntry, deleteDevice and updateDevice load the device first so that its
	 * type can be checked.
	 */
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
	
	/**
	 * Used only by createDeviceType, to register the key-group entry that matches each new device
	 * type.
	 */
	private KeyGroupService keyGroupService = ServiceFactory.getKeyGroupService();
	
	/**
	 * Config key for certificate date validation. validateUpdateDevicePrerequisites treats "true"
	 * or "on" (any case) as enabled, while validateProperties accepts only "true".
	 */
	private static final String CERTVALIDATE = "cert.valiDATE"; 
	
	public DeviceServiceImpl() throws KLMException {
		super();
	}

	/**
	 * Create a new device entry.
	 * 
	 * @param user represents the user performing the operation.
	 * @param deviceSerialNumber is a string that represents the serial number of
	 * the device.
	 * @param deviceType is a string that represents the device type.
	 * @param attributeTypes the names of the device properties, parallel to attributeValues.
	 * Possible values are:
	 * 
	 *     hostAddress, symAlias, aliasOne, aliasTwo, worldwideName, description, 
	 *     driveCert, deviceText, autoPending (true, false),
	 *     and for DS5K devices machineID, machineText, keyPrefix, numberOfKeys.
	 * @param attributeValues the values of the device properties, parallel to attributeTypes.
	 *     The driveCert value is of type byte[] or a Base64 encoded String and worldwideName is of type String.
	 * @return true if the device has been successfully added. 
	 * @throws KLMException
	 */
	@Override
	public boolean addDevice( KLMUserSession user,
							  String deviceSerialNumber,
                              String deviceType,
                              String [] attributeTypes,
                              Object [] attributeValues ) throws KLMException {

		// deviceSerialNumber must be non-null because it is dereferenced in the trace on the next
		// line, before any validation runs.
		debug.entry("klmapi", CLASS_NAME, "addDevice", new Object[] { deviceSerialNumber, deviceType });

		debug.trace( "klmapi", CLASS_NAME,  "addDevice", "get device serial num, length=" + deviceSerialNumber.length()  + ", serialnum=" + deviceSerialNumber);
		KLMException excpt =  null; 
		KLMDevice device =  null; 
		KLMDeviceType devType =  null;
		// Fetched once here to resolve the type name. It is fetched again before the create, and
		// the later reference is the one passed to checkSqlDuplicateKey.
		DataStoreLocal dataStore = APIUtil.getDataStore();
	
		// Resolves the type name to a stored type. An unknown name fails with CTGKM1703E before
		// the permission check and before any lock is taken.
		if (deviceType != null) {
			devType = dataStore.lookupDeviceType(deviceType);
			if (devType==null) {
				debug.trace( "klmapi", CLASS_NAME, "findDeviceType", "device type is null");
				 throw new KLMException ("CTGKM1703E",  new Object[] {deviceType});
			}
		} 
		
		// Look up the device type instance id.
		int devTypeInt = devType.getInstanceId();

	    //Check permission first...
		KLMResource res = new KLMDeviceTypeObject(devType);
		// The permission is scoped to the device type, so a user may be allowed to add devices of
		// some types and refused for others.
		authService.checkPermission(user, KLMOperation.Device_Add, res);

		// Convert the attribute type/value parallel arrays to a map
		Map<String, Object> attributesMap = createAttributesMap(attributeTypes, attributeValues);

		// The base family ordinal decides which locks are taken, which attributes are allowed and
		// whether the DS5K key-group and machine steps run.
		int baseFamilyType = devType.getBaseDeviceFamily();
		// Create a device entry template.
		KLMKeyGroup ds5kKeyGrp = null;
		// The template is built from the attributes before locking. Any type it picks up from a
		// deviceType attribute is overwritten below by the resolved type.
		device = createDeviceTemplate(attributesMap);

		// Runs before locking, so attribute combinations the family cannot hold fail without
		// touching locks: key aliases on DS5K or LTO, symAlias on DS8K or TS3592, and deviceText
		// on any non-DS5K family.
		checkAttrAndDeviceType(device, baseFamilyType);

		// Set only after tryLocks succeeds, so the finally block never unlocks locks this call
		// does not hold.
		boolean locksacquired = false;
		try {
			// If it is LTO tape device and 10 char is entered append 2 zeroes before adding
			deviceSerialNumber = padLTODeviceSerialNumber(deviceSerialNumber,devTypeInt);
			device.setSerialNumber(deviceSerialNumber);
			device.setDeviceType(devTypeInt);
			// The origin type starts equal to the type. updateDevice later rewrites it only when a
			// device leaves the UNKNOWN type.
			device.setOrigDeviceType(devTypeInt);
			debug.trace( "KLMLOCKS", CLASS_NAME,  "addDevice", "acquire locks");
			try {
			// DS5K adds take the machine read lock because they may create a machine association.
			// Other families take the group and key/certificate read locks because validation
			// reads groups, keys and certificates. The finally block releases each set in reverse
			// order.
			if (baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.machineReadLock, KLMLock.deviceWriteLock});
			} else {
				KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock, KLMLock.groupReadLock, KLMLock.keyCertReadLock});
			}
			} catch (Exception e) {
				// Any failure to acquire the locks is reported as CTGKM3101E. locksacquired stays
				// false, so the finally block skips unlocking.
				debug.trace( "klmapi", CLASS_NAME,  "addDevice",e);
				throw new KLMException("CTGKM3101E");
			}
			locksacquired = true;
			// Validation runs while the locks are held, so the duplicate-serial and alias checks
			// read the same state that the create then writes to.
			validateAddDevicePrerequisites(device, devType);
			// DS5K path: check the deviceText length and uniqueness, then generate the device's
			// own key group. Every other family must not carry the four DS5K-only attributes.
			if (baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				validateDeviceTextForDS5k(device, devType);
				// A null UUID tells checkDeviceText this is an add, so any existing device with
				// the same deviceText is a conflict.
				checkDeviceText(null, device, baseFamilyType);
				// The generated group's name becomes the device's symAlias. A caller-supplied
				// symAlias was already rejected for DS5K adds by
				// validateUpdateDevicePrerequisites, so this value is the only one the device can
				// have.
				ds5kKeyGrp = createDS5KDeviceKeyGroup(user, device, deviceType, attributesMap);
				if (ds5kKeyGrp != null) {
					device.setSymAlias(ds5kKeyGrp.getGroupName());
				}
			} 
			else {
				// Each of the four DS5K-only keys raises CTGKM1423E naming the key if it is
				// present at all. getStringAttribute returns an empty string, not null, for an
				// empty value, so even machineID="" is rejected.
				String tStr = null;
				tStr = getStringAttribute("machineID", attributesMap);
				if (tStr != null) {
					throw new KLMException("CTGKM1423E", new Object[] {"machineID"});			
				}
				tStr = getStringAttribute("machineText", attributesMap);
				if (tStr != null) {
					throw new KLMException("CTGKM1423E", new Object[] {"machineText"});			
				}
				tStr = getStringAttribute("keyPrefix", attributesMap);
				if (tStr != null) {
					throw new KLMException("CTGKM1423E", new Object[] {"keyPrefix"});			
				}
				tStr = getStringAttribute("numberOfKeys", attributesMap);
				if (tStr != null) {
					throw new KLMException("CTGKM1423E", new Object[] {"numberOfKeys"});			
				}
			}
			// Perform the DB add operation.
			dataStore = APIUtil.getDataStore();
			debug.trace( "klmapi", CLASS_NAME,  "addDevice", device.toString());
			// createDeviceMeta returns the UUID assigned to the new device. It is used below to
			// reload the stored record before the machine association.
			String devUUID = dataStore.createDeviceMeta(device);
			ConfigServiceImpl configSvc = new ConfigServiceImpl();
			String keyStoreName = (String) configSvc.getConfigEntry("config.keystore.name");
			
			// A certificate named by the first alias that is still typed UNKNOWN is retyped to
			// this device's type, so later alias checks and moves treat it as belonging to this
			// type.
			String key1Alias = device.getKeyAlias1();
			if (key1Alias != null && key1Alias.length() > 0) {
				KLMCertificate key1Cert = dataStore.lookupCertificateByAlias(key1Alias, keyStoreName);
				if (key1Cert != null && key1Cert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
					String uuid = key1Cert.getUUID();		
					key1Cert.setDeviceType(device.getDeviceType());
					APIUtil.updateCertificate(uuid, key1Cert);
				}
			}

			// Applies the same UNKNOWN-to-device-type retyping to the certificate named by the
			// second alias.
			String key2Alias = device.getKeyAlias2();
			if (key2Alias != null && key2Alias.length() > 0) {
				KLMCertificate key2Cert = dataStore.lookupCertificateByAlias(key2Alias, keyStoreName);
				if (key2Cert != null && key2Cert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
					String uuid = key2Cert.getUUID();		
					key2Cert.setDeviceType(device.getDeviceType());
					APIUtil.updateCertificate(uuid, key2Cert);
				}
			}

			// Reloads the stored device so the machine association uses the UUID held by the
			// store, not the template, whose UUID was cleared during validation.
			KLMDevice devReturn = dataStore.lookupDevice(devUUID, true);
			
			if (baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				// Runs only after the device row exists. If neither machineID nor machineText was
				// supplied, createDS5KDeviceMachineAssociation returns without associating
				// anything.
				createDS5KDeviceMachineAssociation(devReturn, attributesMap);
			}
			
			// audit success
			APIUtil.auditResourceMgmtEventSuccess(this, "create", device.toString());
		}
		  // Check for a duplicate database key and throw
		  // appropriate error.
		catch (KLMException e) {
			// The failure is remembered for the audit in finally. A DuplicateKeyException from the
			// store is replaced by an already-exists error naming the serial, the conflicting
			// device's type and its WWN. Any other KLMException is rethrown unchanged.
			excpt =  e;
			throw checkSqlDuplicateKey( e, device, dataStore);
		} 
		finally {
			// Unlocks in the reverse of the acquisition order for the family's lock set, matching
			// the branch used when locking.
			if (locksacquired) {
				debug.trace( "KLMLOCKS", CLASS_NAME,  "addDevice", "release locks");
				if (baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
					KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock, KLMLock.machineReadLock, KLMLock.backupRestoreReadLock});
				} else {
					KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupReadLock, KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock});
				}
			}

			//Audit Failure if exception occurred...
			if (excpt != null ) {
				// The failure audit names the serial number as it stands at the time of the
				// failure. Once padLTODeviceSerialNumber has run, that is the padded value.
				debug.trace( "klmapi", CLASS_NAME,  "addDevice", "Exception: " + excpt.getMessage());
				// audit failure
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceSerialNumber, excpt);
			}
			debug.exit("klmapi", CLASS_NAME, "addDevice");
		}

		// Every failure path throws, so reaching this line means the device was created. The
		// method never returns false.
		return true;
	}

	
	/**
	 * Returns null when machineID and machineText are both null or empty, which tells the caller
	 * to skip the association. Otherwise the store is searched by both values and at least one
	 * machine must match, or CTGKM1416E is thrown.
	 */
	private Collection<KLMMachineIdentifier>  validateExistingMachineIdProvided( String machineIdentifierID,  String machineText) 
		throws KLMException {
	    //no machine was provided; the creation is not stopped, we just return.
	    DataStoreLocal dataStore = APIUtil.getDataStore();
		if (( machineIdentifierID == null ||   "".equals(machineIdentifierID)) 
			&& ( machineText == null || "".equals(machineText))) {
			return null;
	    }
	   
	    Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineIdentifierID, machineText, -1 );
	    if ( machines == null || machines.size() == 0) {
	    	debug.trace( "klmapi", CLASS_NAME,  "validateMachineID", "did not find  a machine to associate with :");
	   	    throw new KLMException(EXCPT_INVALID_MACHINEAFFINITY_ADD);
	 		
		}
	    return machines;
	}
		    

	/**
	 * Add-only checks run before the shared add/update validation. The serial must be non-null and
	 * valid for the family, and LTO devices get their own length message.
	 */
	private void validateAddDevicePrerequisites(KLMDevice device, KLMDeviceType devType) throws KLMException {
		String deviceSerialNumber = device.getSerialNumber();		
		int baseDevType = devType.getBaseDeviceFamily();
		if ((deviceSerialNumber == null) || validateSerialNumber(deviceSerialNumber, baseDevType)==false)
		{
			if (baseDevType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
				throw new KLMException(EXCPT_INVALID_LTO_SERIAL_NUMBER, new Object[] {deviceSerialNumber} );
			}
			throw new KLMException(EXCPT_INVALID_SERIAL_NUMBER, new Object[] {deviceSerialNumber} );
		}
		// Clearing the UUID makes the shared duplicate-serial check treat any device with this
		// serial as a conflict, since an add can never match itself.
		device.setDeviceUuid(null);
		validateUpdateDevicePrerequisites( device,true, devType);
	}
	

	
	/**
	 * Shared validation for add (addDevice true) and update. It normalises the template in place:
	 * it trims the description, upper-cases the WWN, lower-cases the key aliases and lower-cases a
	 * symAlias that names a key. Each check is skipped when its field is null or empty, so an
	 * update template only validates what it carries.
	 */
	private void validateUpdateDevicePrerequisites(KLMDevice device,boolean addDevice, KLMDeviceType KLMdevType) throws KLMException {
		String symAlias = device.getSymAlias();
		String key1Alias = device.getKeyAlias1();
		String key2Alias= device.getKeyAlias2();
		// The type compared against certificates, keys and groups comes from the template, which
		// on update is the target type after any move.
		int devType = device.getDeviceType();
		String wwn = device.getWwn();
		String serialNumber = device.getSerialNumber();
		String description = device.getDescription();
		DataStoreLocal dataStore = APIUtil.getDataStore();
		String deviceTypeName = KLMdevType.getName();
		int baseDevType = KLMdevType.getBaseDeviceFamily();
		// The stored description is trimmed, but the 255-character limit on the next check is
		// applied to the value as supplied.
		if (description != null) {
			 device.setDescription(description.trim());
		}
		if ( description != null &&  description.length() > 255)
			throw new KLMException("CTGKM1704E");
		// A WWN must be exactly 16 characters, otherwise CTGKM0634E is thrown. After upper-casing,
		// every character must be a hex digit, otherwise CTGKM0630E. For example,
		// "0123456789abcdef" becomes "0123456789ABCDEF" and passes, while "0123456789ABCDEG" fails
		// at the G.
		if ((wwn != null)  )
		{
			if (wwn.length() !=16) {
				throw new KLMException("CTGKM0634E", new Object[] { "worldwideName", wwn} );
			}
			wwn = wwn.toUpperCase();
			device.setWwn(wwn);
			for (int i=0; i< wwn.length();i++) {
				char[] temp = new char[1];
				temp[0] = wwn.charAt(i);
				if  (WWN_SET.indexOf(new String(temp)) <0) {
					debug.trace( "klmapi", CLASS_NAME,  "validateUpdateDevicePrerequites", "character is not valid " + new String(temp));
					throw new KLMException(EXCPT_INVALID_PARAMETER_VALUE, new Object[] { "worldwideName", wwn} );
				}
			}
				
		}
		
		// The keystore name is used for every alias lookup below. The certificate-validation flag
		// is read once and applies to both aliases.
		ConfigServiceImpl configSvc = new ConfigServiceImpl();
		String keyStoreName = (String) configSvc.getConfigEntry("config.keystore.name");
		String certValid = (String) configSvc.getConfigEntry(CERTVALIDATE);
		// First-alias checks, in order: the certificate exists in the configured keystore, it has
		// a private key, its type matches unless it is UNKNOWN or CONFLICTED, it is not
		// compromised, and when validation is on it is within its dates. The first check that
		// fails throws.
		if (key1Alias != null && key1Alias.length() > 0) {
			key1Alias = key1Alias.toLowerCase();
			KLMCertificate temp = dataStore.lookupCertificateByAlias(key1Alias, keyStoreName);
			if (temp == null) {
				throw new KLMException("CTGKM0587E" , new Object[] { key1Alias, keyStoreName }  ); //alias was not  found.
			}
			//the certificate might not have  a private key, so here we check that the certificate
			//has a private alias. 
			Collection<KLMCertificate> checkPrivCerts = dataStore.searchCertificatesMetaWithPrivateKey(temp);
			if (checkPrivCerts.isEmpty() ){
				throw new KLMException("CTGKM0587E" , new Object[] { key1Alias, keyStoreName }  ); // the certificate was not found or does not have a private key.
			}
			debug.trace( "klmapi", CLASS_NAME,  "validateUpdateDevicePrerequites", "devType of cert alias1: " + temp.getDeviceType() + " devType of the Device:" + devType);
			// UNKNOWN and CONFLICTED certificates may be attached to a device of any type. Add and
			// update then retype the UNKNOWN ones to the device's type.
			if (temp.getDeviceType() != devType && temp.getDeviceType()!= KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && temp.getDeviceType()!= KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
				// Uses the private lookup, which throws CTGKM3088E instead of returning null, so
				// the conflicting type's name can be read directly.
				KLMDeviceType devTemp = lookupDeviceType(temp.getDeviceType());
				String devTempStr = devTemp.getName();
				throw new KLMException("CTGKM0831E", new Object[] {devTempStr, deviceTypeName});
			}
			if (temp.getState() == KeyState.COMPROMISED || temp.getState() == KeyState.DESTROYED_COMPROMISED) {
				throw new KLMException("CTGKM0933E", new Object[] {key1Alias});
			}
			
			if (certValid!=null && (certValid.equalsIgnoreCase("true") || certValid.equalsIgnoreCase("on") ) && !validateCert(temp) ) {
				throw new KLMException("CTGKM0930E");
			}
			// Writes the lower-cased alias back so the stored device refers to the certificate in
			// the same case the lookup used.
			device.setKeyAlias1(key1Alias);	
		}
		
		// The second alias goes through the same five checks. Here the conflicting type's name is
		// read straight from the data store rather than through the private lookup.
		if (key2Alias != null && key2Alias.length() > 0) {
			key2Alias = key2Alias.toLowerCase();
			KLMCertificate temp = dataStore.lookupCertificateByAlias(key2Alias, keyStoreName);
			if (temp == null) {
				throw new KLMException("CTGKM0587E" , new Object[] { key2Alias, keyStoreName }  ); //alias was not  found.
			}
			
			//the certificate might not have  a private key, so here we check that the certificate
			//has a private alias. 
			Collection<KLMCertificate> checkPrivCerts = dataStore.searchCertificatesMetaWithPrivateKey(temp);
			if (checkPrivCerts.isEmpty() ){
				throw new KLMException("CTGKM0587E" , new Object[] { key2Alias, keyStoreName }  ); // the certificate was not found or does not have a private key.
			}
			
			if (temp.getDeviceType() != devType && temp.getDeviceType()!= KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && temp.getDeviceType()!= KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
				KLMDeviceType devTemp = dataStore.lookupDeviceType(temp.getDeviceType());
				String devTempStr = devTemp.getName();
				throw new KLMException("CTGKM0831E", new Object[] {devTempStr, deviceTypeName});
			}
			if (temp.getState() == KeyState.COMPROMISED || temp.getState() == KeyState.DESTROYED_COMPROMISED) {
				throw new KLMException("CTGKM0933E", new Object[] {key2Alias});
			}
			
			if (certValid!=null && (certValid.equalsIgnoreCase("true") || certValid.equalsIgnoreCase("on")) && !validateCert(temp) ) {
				throw new KLMException("CTGKM0930E");
			}
			
			device.setKeyAlias2(key2Alias);
		}
		
		// symAlias names either a key group or a single key. A null result from searchGroups sends
		// it down the single-key path, lower-cased. Otherwise only the first group returned is
		// checked.
		if (symAlias != null && symAlias.length() > 0) {
			//if sym alias is set, and we are add, and this is a ds5k, then break.
			if (addDevice && KLMdevType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				throw new KLMException("CTGKM1153E"); //the drive type does not support sym aliases
			}
			KLMKeyGroup keyGroup = new KLMKeyGroup();
			keyGroup.setGroupName(symAlias);
			Collection<KLMGroup> groups = dataStore.searchGroups(keyGroup, false);
			if (groups==null) {
				symAlias = symAlias.toLowerCase();
				KLMKey[] key = dataStore.lookupKeyByAlias(symAlias, keyStoreName);
				if (key == null || key.length ==0) {
					throw new KLMException("CTGKM0587E" , new Object[] { symAlias, keyStoreName }  ); //alias was not  found.
				}
				// A single key must have exactly the device's type. Unlike certificates, keys
				// typed UNKNOWN get no exemption here.
				if (key[0].getDeviceType() != devType) {
					 KLMDeviceType devTemp = dataStore.lookupDeviceType(key[0].getDeviceType());
					 String devTempStr = devTemp.getName();
					 KLMDeviceType devTemp2 = dataStore.lookupDeviceType(devType);
					 String devTempStr2 = devTemp2.getName();
					 throw new KLMException("CTGKM0848E", new Object[] { devTempStr, devTempStr2 } );// device/key type mismatch
				}
				if (key[0].getState() == KeyState.COMPROMISED || key[0].getState() == KeyState.DESTROYED_COMPROMISED) {
					throw new KLMException("CTGKM0934E", new Object[] {symAlias});
				}
			}
			else {
				// Only the first group from the search is validated. Its type must match the
				// device's type before its contents are counted.
				Iterator tempGrpIter = groups.iterator();
				if (tempGrpIter.hasNext()) {
					KLMGroup tempGrp = (KLMGroup)tempGrpIter.next();
					if (tempGrp.getDeviceType() != devType) {
						 KLMDeviceType devTemp = dataStore.lookupDeviceType(tempGrp.getDeviceType());
						 String devTempStr = devTemp.getName();
						 KLMDeviceType devTemp2 = dataStore.lookupDeviceType(devType);
						 String devTempStr2 = devTemp2.getName();
						 throw new KLMException("CTGKM0848E", new Object[] { devTempStr, devTempStr2 } );// device/key type mismatch
					}
					int keyNumber =0;
					// The group must hold at least one key. The count is then passed on, and the
					// store confirms that at least one of that many keys is not compromised.
					if ((keyNumber=dataStore.getKeyCountInGroup(tempGrp.getUuid(), null)) <=0 ) {
						throw new KLMException("CTGKM1154E"); //key group empty. The key group must contain at least one key.
					}
					Boolean isOneKeyInNonCompromisedSate = dataStore.isOneKeyInNonCompromisedState(tempGrp.getUuid(), keyNumber);
					if (!isOneKeyInNonCompromisedSate)
						 throw new KLMException("CTGKM1301E", new Object[] {symAlias});
				}
			}
			// Stores the symAlias back; it is lower-cased only when it was resolved as a key
			// alias.
			device.setSymAlias(symAlias);
		}
		
		
		// Duplicate-serial detection first looks for exactly one device with this serial, then for
		// a pending device with it. Every lookup error, including zero or several matches in
		// getDeviceEntry, counts as no match.
		if (serialNumber != null)
		{
			if (validateSerialNumber(serialNumber, baseDevType) == false) {
				if (baseDevType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
					throw new KLMException(EXCPT_INVALID_LTO_SERIAL_NUMBER, new Object[] {serialNumber} );
				}
				throw new KLMException(EXCPT_INVALID_SERIAL_NUMBER, new Object[] {serialNumber} );
			}
			KLMDevice matchingDevice = null;
			try {
				matchingDevice =  getDeviceEntry(serialNumber);
			} catch(Exception exc) {
				matchingDevice =  null;
			}
			
			if (matchingDevice ==  null) {
				try {
					dataStore = APIUtil.getDataStore(); 
					KLMDevice deviceTest = new KLMDevice();
					deviceTest.setPending(true);
					deviceTest.setSerialNumber(serialNumber);

					//need to see if a pending device has the same serial number
					Collection<KLMDevice> result =  dataStore.searchDevicesMeta( deviceTest, null);
					matchingDevice =  result.iterator().next();
				} catch(Exception exc) {
					matchingDevice =  null;
				}
			}
			//if the device is matching we do not want to fail unless...
			//...we a have a matching device and we are not updating the matching device.
			if (matchingDevice != null && device.getDeviceUuid() != null  && 
					!device.getDeviceUuid().equalsIgnoreCase(matchingDevice.getDeviceUuid())) {
				// Reached on an update when the serial belongs to a different device. An update
				// that keeps the device's own serial matches its own UUID and passes.
				throw new KLMException("CTGKM0648I", new Object[] { serialNumber }  );
			}
			
			//a device with same serial number exists in the system but we are not updating it...
			if (matchingDevice != null && device.getDeviceUuid() == null) {
				// Reached on an add, whose UUID was cleared, whenever any device or pending device
				// already has this serial.
				throw new KLMException("CTGKM0648I", new Object[] { serialNumber }  );
			}
		}
		
		// On update, only DS5K devices may carry a serial number in the template. Every other
		// family gets CTGKM1422E for any non-empty serial, even one equal to its current serial.
		if (!addDevice && baseDevType != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() &&
				serialNumber !=null && serialNumber.length()>0 ) {
			throw new KLMException("CTGKM1422E");
		}
		
	}

	/**
	 * Accepts a serial only when it has no leading or trailing whitespace, has an allowed length
	 * for its family and contains only letters, digits, whitespace, '.', ';', '_' or '-'. Allowed
	 * lengths are exactly 12 for non-DS5K families, 1 to 48 for DS5K, and 10 or 24 as well for
	 * LTO.
	 */
	private boolean validateSerialNumber(String serialNum, int deviceType) {
		//special characters alphanum. 1-48 character
		//test serial length so no whitespace on each side
		if (!serialNum.equals(serialNum.trim())) {
			return false;
		}
		
		debug.entry("klmapi", CLASS_NAME, "validateSerialNumber");
		// Worked cases: an LTO serial "AB12345678" (10 characters) passes through
		// validLTOSerialNumLength, the same 10 characters for a DS8K device fails, and a DS5K
		// serial of 49 characters fails.
		if  ((serialNum.length() == 12 && (deviceType != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) ) 
				|| (deviceType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() && (serialNum.length()>=1 && serialNum.length() <= 48))
				|| ((deviceType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() && validLTOSerialNumLength(serialNum)))) {
			
			debug.trace( "klmapi", CLASS_NAME,  "validateSerialNumber", "is 12 char long or 1,48 char long"); 
			for (int i=0; i < serialNum.length(); i++) {
				char c = serialNum.charAt(i);
				if (!((Character.isLetter(c)) || Character.isDigit(c) || Character.isWhitespace(c) || c=='.' || c==';'|| c=='_'|| c=='-')) {
					debug.trace( "klmapi", CLASS_NAME,  "validateSerialNumber", "serial number has invalid char:" + new Character(c).toString()); 
					return false;
				}

			}
			return true;

		} else {
			debug.trace( "klmapi", CLASS_NAME,  "validateSerialNumber", "is 12 char long(non-DS5K) or 1,48 char long(DS5K):[" + serialNum + ", " + deviceType + "]"); 
			return false;
		}
	}

	
	/**
	 * Check for a duplicate database key and return the
	 * appropriate error.
	 */
	private KLMException checkSqlDuplicateKey( KLMException e, KLMDevice device, DataStoreLocal dataStore ) {
		// Errors that are not duplicate keys are returned unchanged, so addDevice rethrows the
		// original exception.
		if ( e instanceof DuplicateKeyException ) {
			Collection<KLMDevice> result = null;

			try {
				KLMDevice searchedDevice = new KLMDevice();
				searchedDevice.setSerialNumber( device.getSerialNumber() );

				// Finds the device that already holds this serial so the error can name its type
				// and WWN. If any step fails, the error falls back to the new device's own type
				// and WWN, and to the numeric type id when even the type name cannot be read.
				result =  dataStore.searchDevicesMeta( searchedDevice );
				KLMDevice dupDevice =  result.iterator().next();

				int devTypeInt = dupDevice.getDeviceType();
				KLMDeviceType devType = dataStore.lookupDeviceType(devTypeInt);
				String devTypeString = devType.getName();

				return new KLMException(	EXCPT_DEVICE_ALREADY_EXISTS,
										new Object[] { device.getSerialNumber(), devTypeString, dupDevice.getWwn() } );
			} catch(Exception ex ) {
				debug.trace( "klmapi", CLASS_NAME,  "checkSqlDuplicateKey", ex);
				int devTypeInt = device.getDeviceType();
				String devTypeString = null;
				try {
					KLMDeviceType devType = dataStore.lookupDeviceType(devTypeInt);
					devTypeString = devType.getName();
				} catch (Exception ex1) {
					devTypeString = Integer.toString(device.getDeviceType());
					
				}

				return new KLMException(	EXCPT_DEVICE_ALREADY_EXISTS,
						new Object[] { device.getSerialNumber(), devTypeString, device.getWwn() } );
			}
		}

		return e;
	}

	/**
	 * Create a device entry template
	 * from the attributes/attr-values map.
	 */
	private KLMDevice createDeviceTemplate( Map<String, Object> attributes ) throws KLMException {
		// Each absent string attribute becomes null on the template. Key aliases and symAlias are
		// only set when present, so they keep KLMDevice's defaults otherwise.
		KLMDevice device = new KLMDevice();

		// A null map yields a template holding only KLMDevice's defaults. The trace below reports
		// its size as 0.
		if ( attributes != null ) {
			device.setIpAddress(getStringAttribute("hostAddress", attributes));
			String symAlias = getStringAttribute("symAlias", attributes);
			if (symAlias != null) {
				device.setSymAlias(symAlias);
			}
			String aliasOne = getStringAttribute("aliasOne", attributes);
			// Key aliases are lower-cased here and again in validation, matching the case used to
			// look up certificates by alias.
			if (aliasOne!=null) {
				aliasOne = aliasOne.toLowerCase();
				device.setKeyAlias1(aliasOne);
			}

			String aliasTwo = getStringAttribute("aliasTwo", attributes);
			if (aliasTwo != null ) {
				aliasTwo = aliasTwo.toLowerCase();
				device.setKeyAlias2(aliasTwo);
			}
			
			device.setSerialNumber(getStringAttribute("serialNumber", attributes));
			device.setWwn(getStringAttribute("worldwideName", attributes));
			device.setDescription(getStringAttribute("description", attributes));
			// driveCert may be a byte array or a Base64 string. A value of any other type leaves
			// the certificate null.
			device.setDeviceCertificate(getByteArrayAttribute("driveCert", attributes));
			
			device.setDeviceText(getStringAttribute("deviceText", attributes));
			
			// "true" in any case marks the device pending and stamps the current date. "false",
			// any other value or no value at all leaves it not pending.
			String pendingStr = getStringAttribute("autoPending", attributes);
			if (pendingStr != null && pendingStr.equalsIgnoreCase("false")) {
			    device.setPending(false);
			} else if (pendingStr != null && pendingStr.equalsIgnoreCase("true")) {
			    device.setPending(true);
			    device.setPendingDate(new Date());
			} else {
			    device.setPending(false);
			}
			device.setDeviceUuid(getStringAttribute("deviceUuid", attributes));
			
			// A deviceType attribute naming an unknown type is ignored, and the template keeps its
			// default type. updateDevice treats a type of -1 as "unchanged".
			String devTypeStr = getStringAttribute("deviceType", attributes);
			if (devTypeStr != null && !devTypeStr.equalsIgnoreCase("")  ) {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				KLMDeviceType devType = dataStore.lookupDeviceType(devTypeStr);
				if (devType!=null) {
					int devTypeInt = devType.getInstanceId();
					device.setDeviceType (devTypeInt);
					}
				}
		}

		debug.trace( "klmapi", CLASS_NAME,  
					 "createDeviceTemplate", 
			  	     "attributes size=" + ( attributes == null ? 0 : attributes.size() ) + ": " +
			  	     " template:\n" + device.toString()
                   );

		return device;
	}

	/**
	 * Convert parallel attributes arrays to a Map.
	 */
	private Map<String, Object> createAttributesMap( String[] attributeTypes, Object[] attributeValues ) throws KLMException {
		
		//Case should have no effect for attribute types
		Map<String, Object> attrs =  new HashMap<String, Object>();

		// Both arrays null gives an empty map. One null array, or arrays of different lengths,
		// throws CTGKM0525E.
		if ( ( attributeTypes != null ) || ( attributeValues != null ) ) {
			if ( attributeTypes == null || attributeValues == null || attributeTypes.length != attributeValues.length ) {
				debug.trace("klmapi", CLASS_NAME,  "createAttributesMap",
							"Null or differing lengths for attributeTypes and attributeValues parameters");
				throw new KLMException( EXCPT_INVALID_PARAMETER );
			}

			// Keys are lower-cased, so "hostAddress" and "HOSTADDRESS" land on the same entry and
			// the later pair wins.
			for ( int idx = 0; idx < attributeTypes.length; idx++ ) {
				//convert attribute types to lowercase... so they can be compared correctly
				attrs.put( attributeTypes[idx].toLowerCase(), attributeValues[idx] );
			}
		}

		return attrs;
	}

	/**
	 * Get the attribute of type string associated with the provided attribute name (key)
	 * from the provided map.
	 */
	private String getStringAttribute( String attrName, Map<String, Object> attributes ) {

		// Lower-cases the name to match the keys stored by createAttributesMap. Any non-null value
		// is returned through toString, so a Boolean true becomes "true".
		Object val = attributes.get( attrName.toLowerCase() );
		return ( val == null ) ? null : val.toString();
	}

	/**
	 * Get the attribute of type byte[] associated with the provided attribute name (key)
	 * from the provided map.
	 */
	private byte[] getByteArrayAttribute( String attrName, Map<String, Object> attributes ) throws KLMException {
        	Object val = attributes.get( attrName.toLowerCase() );
        
        	
        	// Raw byte arrays are returned as given. Strings are Base64 decoded, and a decoding
        	// IOException becomes CTGKM0630E naming the attribute and its value.
        	if ( val instanceof byte[] ) {
                	return (byte[])val;
        	}else if ( val instanceof String ) {
        		BASE64Decoder decoder = new BASE64Decoder();
        		try {
        			return decoder.decodeBuffer( ( String )val );
        			
        			
        		} catch ( IOException e ) {
        			debug.trace("klmapi", CLASS_NAME,  "getByteArrayAttribute",
        					"Unable to decode value using Base64 decoder: " + e.getMessage());
        			throw new KLMException( EXCPT_INVALID_PARAMETER_VALUE,
        									new Object[] { attrName, val } );
        		}
        	}
        	return null;
	}
 

	/*
	 * Generates a key group for a DS5K device. Based on the key prefix and number of keys,
	 * the keys of the group are generated.
	 */
	private KLMKeyGroup createDS5KDeviceKeyGroup(KLMUserSession user, KLMDevice ds5kDevice, 
			String deviceType, Map<String, Object> attributesMap) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,  "createDS5KDeviceKeyGroup", new Object [] {ds5kDevice, deviceType});

		// Both values are read from the caller's attributes. Only the key count can be overridden
		// by configuration.
		String keyPrefix = getStringAttribute("keyPrefix", attributesMap);
		String keyNumberStr = getStringAttribute("numberOfKeys", attributesMap);
		
		debug.entry("klmapi", CLASS_NAME,  "createDS5KDeviceKeyGroup");
		ConfigServiceImpl configSvc = new ConfigServiceImpl();
		int numOfKeys = 0;
		// A missing or empty prefix falls back to "DSK", which is passed on to generateKeyGroup.
		if (keyPrefix == null || "".equals(keyPrefix)) {
			keyPrefix = "DSK";
			debug.trace( "klmapi", CLASS_NAME,  "createDS5KDeviceKeyGroup", "Use default keyPrefix " + keyPrefix);
		}

		//the configured numberOfKeys value takes precedence
		try {
			String configNumKeysValue = (String)configSvc.getConfigEntry("numberOfKeys");
			if (configNumKeysValue != null) {
				Integer configNumKeys = Integer.parseInt(configNumKeysValue);
				if (configNumKeys != null && configNumKeys.intValue() >0) {
					numOfKeys = configNumKeys;
				}
			}			
		} catch(KLMException e) {
			// KLMExceptions from the config service pass through as they are. Only parse and other
			// runtime failures are mapped to CTGKM1431E.
			throw e;
		}
		catch(Exception e) {
			//if the config numberOfKeys is corrupted, send default error.
			throw new KLMException("CTGKM1431E");
		}
		
		//otherwise we use the attribute
		if (numOfKeys ==0 && keyNumberStr != null && !"".equals(keyNumberStr)) {
			// The inner KLMException for a non-positive count is caught and rethrown unchanged. A
			// NumberFormatException becomes the same CTGKM1431E.
			try {
				numOfKeys = Integer.parseInt(keyNumberStr);
				if (numOfKeys <= 0) {
					throw new KLMException("CTGKM1431E");
				}
			} catch (KLMException e) {
			throw e;
			} catch ( Exception e) {
				throw new KLMException("CTGKM1431E");
			}
		}
		
		// More than 100 keys is rejected with CTGKM1429E, whether the count came from config or
		// from the attribute. For example, a config value of "150" throws here.
		if (numOfKeys>100) {
			throw new KLMException("CTGKM1429E", new Object[] {numOfKeys});
		}
		// A zero count means neither source gave a value, so the default of 12 keys applies.
		if (numOfKeys ==0) {
			numOfKeys = 12;
		}

		String keyStoreName = (String) configSvc.getConfigEntry("config.keystore.name");

		// The group name is "DS5K-" plus the serial, made unique by findKeyGroupName. For serial
		// SN1 the candidates are "DS5K-SN1", then "DS5K-SN1_0", then "DS5K-SN1_1" and so on.
		StringBuffer grpName = new StringBuffer("DS5K-");
		grpName.append(ds5kDevice.getSerialNumber());
		String groupName = findKeyGroupName(grpName.toString());

		//generate key group
		KeyOperationService keyOpService = ServiceFactory.getKeyOperationService();

		debug.trace( "klmapi", CLASS_NAME,  "createDS5KDeviceKeyGroup", "createGroup, name " + groupName);
		// Creates the group and its keys under the device type name in the configured keystore.
		// The returned status carries the group whose name becomes the device's symAlias.
		KeyGroupGenStatus kgStatus = keyOpService.generateKeyGroup(user, deviceType, groupName, keyPrefix, numOfKeys, keyStoreName);
		debug.trace( "klmapi", CLASS_NAME,  "createDS5KDeviceKeyGroup", "get the generated ds5k device key group: " + kgStatus + "with numberOfKeys: " + numOfKeys);
		return kgStatus.getKeyGroup();
	}

	/**
	 * Returns the base name when no group holds it. Otherwise it probes base_0, base_1 and so on,
	 * one store search per candidate, until a free name is found. The loop has no upper bound and
	 * ends only on a free name.
	 */
	private String findKeyGroupName(String groupName) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,  "findKeyGroupName", new Object[] {groupName});
		DataStoreLocal dataStore = APIUtil.getDataStore();
		
		KLMKeyGroup keyGroup = new KLMKeyGroup();
		keyGroup.setGroupName(groupName);
		Collection<KLMGroup> groups = dataStore.searchGroups(keyGroup, false);
		if (groups == null || groups.isEmpty()) {
			debug.trace( "klmapi", CLASS_NAME,  "findKeyGroupName", "key group: " + keyGroup.getGroupName() + " is unused.");
			return keyGroup.getGroupName();
		}

		int i=0;
		while (true) {
			StringBuffer strBuf = new StringBuffer(groupName);
			strBuf.append("_").append(i);
			keyGroup = new KLMKeyGroup();
			keyGroup.setGroupName(strBuf.toString());
			groups = dataStore.searchGroups(keyGroup, false);
			if (groups == null || groups.isEmpty()) {
				break;
			}else {
				i++;
			}
		}
		debug.trace( "klmapi", CLASS_NAME,  "findKeyGroupName", "key group: " + keyGroup.getGroupName() + " is unused.");
		return keyGroup.getGroupName();
	}

	private void createDS5KDeviceMachineAssociation(KLMDevice ds5kDevice, Map<String, Object> attributesMap) throws KLMException {
		// The same two attributes were already checked on non-DS5K adds; here they choose the
		// machine to associate.
		String machineIdentifierID = getStringAttribute("machineID", attributesMap);
		String machineText = getStringAttribute("machineText", attributesMap);
		Collection<KLMMachineIdentifier> machines  = validateExistingMachineIdProvided( machineIdentifierID, machineText  );
		if ( null == machines ) {
			//no machine identifier was provided.
			return;
		} 
		DataStoreLocal dataStore = APIUtil.getDataStore();
		// Only the first matching machine is associated, even when the lookup returned several.
		KLMMachineIdentifier mach = machines.iterator().next();
		dataStore.addDevice( ds5kDevice.getDeviceUuid(), mach.getMachineID() ,  mach.getMachineText() , false );
		
		debug.trace( "klmapi", CLASS_NAME,  "createDS5KDeviceMachineAssociation","created association with device :" + ds5kDevice.getDeviceUuid() +  " machine  identifier/text "  + ( machineIdentifierID != null  ? machineIdentifierID : "") + (machineText != null  ? machineText : "") );	
	}
	/*
	 * This is the inner method for delete device. We delete the symm group that was created
	 * in createDS5KDeviceKeyGroup method, if no other device references it.
	 */
	private void deleteDS5KDeviceKeysNKeyGroup(KLMUserSession user, KLMDevice device) throws KLMException {
		// Runs after the device row is deleted. It uses the device object loaded before deletion
		// for its symAlias and type.
		DataStoreLocal dataStore = APIUtil.getDataStore();
		debug.entry("klmapi", CLASS_NAME,  "deleteDS5KDeviceKeysNKeyGroup");

		// A device without a symAlias has no generated group, so there is nothing to clean up.
		if (device.getSymAlias() == null || "".equals(device.getSymAlias())) {
			return;
		}

		GroupService groupService = ServiceFactory.getGroupService();
		KLMGroup search = new KLMGroup();
		// The search is restricted to KEY groups of the device's own type, so a group with the
		// same name under another type is never touched.
		search.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		search.setGroupName(device.getSymAlias());
		//Group search is based on device type as well
		search.setDeviceType(device.getDeviceType());
		KLMGroup foundGroup = groupService.getGroup(user, search);
		if (foundGroup == null) {
			debug.trace( "klmapi", CLASS_NAME,  "deleteDS5KDeviceKeysNKeyGroup", "found no key group: "  + search.getGroupName() + " group type : "  + search.getType() + " device type: " + search.getDeviceType()); 
			return;
		}

		// The UUID is used for the delete and for the audit message, while the reference count is
		// taken by group name and type.
		String grpUuid = foundGroup.getUuid();
		
		// This count runs after the device row has been deleted, so a count of 1 means another
		// device still uses the group. Only a count of 0 leads to deletion.
		int grpInUse = dataStore.countDevicesReferencingKeyGroup( foundGroup.getGroupName(), device.getDeviceType());
		
		//there is at least 1 other device using this group, so we don't delete the group.
		if (grpInUse >0) {
			debug.trace( "klmapi", CLASS_NAME,  "deleteDS5KDeviceKeysNKeyGroup", "key group UUID :" + grpUuid + " has number of reference :" + grpInUse + " the key group is not deleted.");
			return;
		}
		
		//no other device uses this group, so we automatically delete the group
		groupService.deleteGroup( user, grpUuid);
		debug.trace( "klmapi", CLASS_NAME,  "deleteDS5KDeviceKeysNKeyGroup", "deleted the key group UUID :" + grpUuid);
		// audit success
		APIUtil.auditResourceMgmtEventSuccess(this, "delete", "deleted the key group UUID :" + grpUuid);
	}

	

	/**
	 * Delete a device entry.
	 * audit delete device.
	 * @param deviceUuid is the UUID of the device.
	 */
	@Override
	public boolean deleteDevice( KLMUserSession user, String deviceUuid ) throws KLMException {

		// deviceUuid is used both for the store lookup and for the group-membership removal below.
		debug.entry("klmapi", CLASS_NAME, "deleteDevice", new Object[] { deviceUuid });
		KLMDevice device =  null; 
		DataStoreLocal dataStore = null;
		boolean locksacquired = false;
		// Loads the device first because the permission check needs its type. CTGKM0914W passes
		// through unchanged. Any other lookup error triggers getAccessibleResources for
		// Device_Delete and then becomes CTGKM0569E naming the UUID.
		try {
			//Get the device so we can validate the correct permission
			dataStore = APIUtil.getDataStore();
			device = dataStore.lookupDevice(deviceUuid, false);
		} catch (KLMException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw ex;
			}
			authService.getAccessibleResources(user, KLMOperation.Device_Delete);
			throw new KLMException("CTGKM0569E", new Object[] {deviceUuid});
		}
		// Only the instance id is needed for authorization, so a KLMDeviceType carrying just that
		// id is wrapped as the resource.
		KLMDeviceType dType = new KLMDeviceType();
		dType.setInstanceId(device.getDeviceType());
		KLMResource res = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.Device_Delete, res);
		
		// Resolves the family before the try, so an unknown type id throws CTGKM1703E without a
		// failure audit and without any lock held.
		int baseFamilyType = checkDeviceBaseType(device.getDeviceType());
		try {
		if ( baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			debug.trace( "KLMLOCKS", CLASS_NAME,  "deleteDevice", "acquire locks");
			// DS5K deletion also holds the machine read lock because it reads and removes machine
			// associations. locksacquired is set right after, so the finally block releases this
			// set.
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.machineReadLock, KLMLock.deviceWriteLock});
			locksacquired = true;
			KLMDeviceType devType = findDeviceType(device.getDeviceType());
			ConfigService configSvc = ServiceFactory.getConfigService();
			debug.trace( "klmapi", CLASS_NAME,  "deleteDevice", "Machine Affinity Attrib:" + "device.enableMachineAffinity" );
			// Machine affinity is a per-device-type config entry. Only the exact string "true"
			// enables it, and any other value or null counts as off.
			String machineaffinity = (String)configSvc.getConfigEntry(user,  "device.enableMachineAffinity", devType.getName());
			debug.trace( "klmapi", CLASS_NAME,  "deleteDevice", "Machine Affinity:" + machineaffinity);
			boolean machineAffinity = ( null != machineaffinity && machineaffinity.equals("true"));
			
			Collection<KLMMachineIdentifier> attachedMachines = dataStore.listMachinesAffinities( device.getDeviceUuid());
			Collection<KLMMachineDevice> mechDevList = dataStore.listPendingMachineDevices();
			// With affinity on, deletion is refused while the device has attached machines
			// (CTGKM1409E) or any pending machine-device entry for it (CTGKM1430E). The
			// associations must be removed first.
			if (machineAffinity) {
				//Error out if any machines are found
				debug.trace( "klmapi", CLASS_NAME,  "deleteDevice", "Machine Affinity True, Attached Machines:" + attachedMachines.size());
				if (attachedMachines.size() > 0) {
					//user needs to remove the associations first
					throw new KLMException(EXCPT_INVALID_MACHINEAFFINITY_DELETE);
				}

				// Pending entries are matched to this device by UUID, ignoring case. Entries whose
				// pending flag is off are skipped.
				if( !( null == mechDevList || mechDevList.isEmpty() )  ) {
					//Loop through pending data
					String deviceUUID = device.getDeviceUuid();
					Iterator mechDevIter = mechDevList.iterator();
					while( mechDevIter.hasNext() ) {
						KLMMachineDevice mechDevIn = ( KLMMachineDevice )mechDevIter.next();
						if( mechDevIn.isPending() ) {
							KLMDevice dev = mechDevIn.getDevice();
							String devUUID = dev.getDeviceUuid();
							if( deviceUUID.equalsIgnoreCase( devUUID )) {
								throw new KLMException("CTGKM1430E",new Object[] { deviceUUID});
							}
						}
					}
				}
			} else {
				// With affinity off, every attached machine association is removed and audited one
				// by one. Pending machine-device entries for this device are then removed by
				// machine ID alone.
				debug.trace( "klmapi", CLASS_NAME,  "deleteDevice", "Machine Affinity False, Attached Machines:" + attachedMachines.size());
				Iterator<KLMMachineIdentifier> it = attachedMachines.iterator();
				while (it.hasNext()) {
					KLMMachineIdentifier machine = it.next();
					dataStore.removeDevice(device.getDeviceUuid(), machine.getMachineID(), machine.getMachineText());
					APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceUuid, machine.getMachineID());
				}
				
				if( !( null == mechDevList || mechDevList.isEmpty() )  ) {
					//Loop through pending data
					String deviceUUID = device.getDeviceUuid();
					Iterator mechDevIter = mechDevList.iterator();
					while( mechDevIter.hasNext() ) {
						KLMMachineDevice mechDevIn = ( KLMMachineDevice )mechDevIter.next();
						if( mechDevIn.isPending() ) {
							KLMDevice dev = mechDevIn.getDevice();
							String devUUID = dev.getDeviceUuid();
							if( deviceUUID.equalsIgnoreCase( devUUID )) {
								String machID = mechDevIn.getMachineID().getMachineID();
								dataStore.removeDevice( deviceUUID, machID, null );
							}
						}
					}
				}

			}
		} else {
			debug.trace( "KLMLOCKS", CLASS_NAME,  "deleteDevice", "acquire locks");
			// Other families need only the backup/restore and device write locks, because no
			// machine data is touched.
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock});
			locksacquired = true;
		}

		//Also remove device references from any groups
		Collection<String> groupIds = device.getGroupIDs();
                if (groupIds != null)
                {
                    Collection<String> deviceUuidList = Arrays.asList(new String[] { deviceUuid });  
                    for (String groupId : groupIds)
                    {
                        debug.trace( "klmapi", CLASS_NAME,  "deleteDevice", "Removing device " + deviceUuid + " from groupId " + groupId);
                        dataStore.removeGroupMembers(deviceUuidList, groupId, KLMGroup.MEMBER_TYPE.DEVICE.getMemberType());
                    }
                }

		//Finally, delete the device from DB
			// The DS5K key group cleanup runs after the device row is gone, so the reference count
			// no longer includes this device.
			dataStore.deleteDevice(deviceUuid);
			
			// The DS5K group cleanup runs only after the device row is gone, so the reference
			// count it relies on no longer includes this device.
			if (baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				deleteDS5KDeviceKeysNKeyGroup(user, device);
			}
			
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", device.toString());
		} 
		catch(KLMException e) {
			// Every KLMException is audited as a delete failure and rethrown. The trace text
			// mentions a missing UUID whatever the actual cause.
			debug.exit("klmapi", CLASS_NAME, "deleteDevice", "Cannot find deviceUuid \"" + deviceUuid + "\": " + e.getMessage());
			APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUuid, e);
			throw e;
		}
		finally {
			// Chooses the unlock set by family again, matching the set that was locked, and
			// releases it in reverse order.
			if (locksacquired && baseFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				debug.trace( "KLMLOCKS", CLASS_NAME,  "deleteDevice", "release locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock, KLMLock.machineReadLock, KLMLock.backupRestoreReadLock});
			} else if (locksacquired) {
				debug.trace( "KLMLOCKS", CLASS_NAME,  "deleteDevice", "release locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock});
			}
			debug.exit("klmapi", CLASS_NAME, "deleteDevice");
		}


		return true;
		
	}

	/**
	 * Builds a template from the attribute arrays and delegates. Attributes the caller left out
	 * stay at their template defaults. The method always returns true, and failures surface as
	 * exceptions.
	 */
	@Override
	public boolean updateDevice(KLMUserSession user, String deviceUuid, String[] attributeTypes, Object[] attributeValues ) throws KLMException  {
      //Convert Attributes array into a device template
      updateDevice(user, deviceUuid, createDeviceTemplate(createAttributesMap(attributeTypes, attributeValues)));
      return true;
	}
	

	/**
	 * Updates the device entry with specified device-uuid with specified template attribute values.
	 * 
	 * @param user represents the user performing the operation.
	 * @param deviceUuid is the UUID for the device
	 * @param deviceAttrs is a template of attributes to update device with.
	 * @throws KLMException
	 */
	@Override
	public void updateDevice( KLMUserSession user, String deviceUuid, KLMDevice deviceAttrs ) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "updateDevice");
		KLMException excpt =  null;
		boolean locksacquired = false;
		
		try {
			
			// A null UUID is rejected at once with CTGKM0560E. The rejection is still audited as a
			// modify failure through the catch below.
			if ( deviceUuid == null ) {
				throw new KLMException( "CTGKM0560E", new Object[] { "device uuid" } );
			}

			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device =  null;
			// The same lookup-error mapping as deleteDevice, but resources are requested for
			// Device_Update.
			try {
				device = dataStore.lookupDevice( deviceUuid, false );
			} catch (KLMException ex) {
				if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
					throw ex;
				}
				authService.getAccessibleResources(user, KLMOperation.Device_Update);
				throw new KLMException("CTGKM0569E", new Object[] {deviceUuid});
			}
			KLMDeviceType dType = new KLMDeviceType();
			dType.setInstanceId(device.getDeviceType());
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_Update, res);

			//Do the extra check for move
			if (deviceAttrs != null ) {
				// A type other than -1 that differs from the current type is a move, so update
				// permission is also checked on the target type. Both types must allow the update.
				int newType = deviceAttrs.getDeviceType();
				debug.trace( "klmapi", CLASS_NAME,  "updateDevice", "device type in deviceAttrs is " + newType);
				if (newType != -1 && newType != device.getDeviceType()) {
					dType = new KLMDeviceType();
					dType.setInstanceId(newType);
					res = new KLMDeviceTypeObject(dType);
					authService.checkPermission(user, KLMOperation.Device_Update, res);
				}
			}
			// Copies the current type into a template that has none, so the validation and the
			// stored record keep the device's type.
			if (deviceAttrs.getDeviceType() == -1) {
				debug.trace( "klmapi", CLASS_NAME,  "updateDevice", "device type is not updated" );
				deviceAttrs.setDeviceType(device.getDeviceType());
			}
			else {
				debug.trace( "klmapi", CLASS_NAME,  "updateDevice", "device type will be updated " + KLMDevice.getDeviceType(deviceAttrs.getDeviceType()));
			}
			
			

			// Setting the UUID before validation lets the duplicate-serial check recognise the
			// device's own record as itself.
			deviceAttrs.setDeviceUuid( deviceUuid );
			// Resolves the target type through the private lookup, which throws CTGKM3088E for an
			// unknown id.
			KLMDeviceType KLMdevType = lookupDeviceType(deviceAttrs.getDeviceType());
			validateUpdateDevicePrerequisites( deviceAttrs,false, KLMdevType);

			int devTypeSrc = device.getDeviceType();
			int devTypeDst = deviceAttrs.getDeviceType();

			// Attribute/family compatibility and deviceText uniqueness are checked against the
			// source type's family. The deviceText length check uses the target type.
			KLMDeviceType devType = dataStore.lookupDeviceType(devTypeSrc);

			int baseDevType = devType.getBaseDeviceFamily();
			checkAttrAndDeviceType(deviceAttrs, baseDevType);
			validateDeviceTextForDS5k(deviceAttrs, KLMdevType);
			//validate device text
			checkDeviceText(deviceUuid, deviceAttrs, baseDevType);
			
			// A type change runs validateDeviceMove. Depending on the family, it can retype the
			// referenced key group, keys or certificates before the device itself is written.
			if (devTypeDst !=-1 && devTypeSrc != devTypeDst) {
				validateDeviceMove(user, device, devTypeDst);
			}
			
			//When the device type was changed from UnknownStorage to new device type, we should also update the orig_device_type to be the the new device type
			if (devTypeSrc == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && devTypeDst != -1) {
				// Leaving the UNKNOWN type also sets the origin type to the new type. Other moves
				// keep the origin type that is already stored.
				debug.trace( "klmapi", CLASS_NAME, "updateDevice", "Set the original device type to be the target device type");
				deviceAttrs.setOrigDeviceType(devTypeDst);
			}
			
			// Carries the version read at lookup into the update, so the store receives the
			// version this call validated against.
			deviceAttrs.setVersion(device.getVersion());

			
			// The locks are acquired, the DB updates are done and the locks are then released.
			debug.trace( "KLMLOCKS", CLASS_NAME,  "updateDevice", "acquire locks");
			try {
				// The same lock set as a non-DS5K add, held only around the store update and the
				// certificate retyping.
				KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock, KLMLock.groupReadLock, KLMLock.keyCertReadLock});
			} catch (Exception e) {
				debug.trace("klmapi", CLASS_NAME, "updateDevice",e);
				throw new KLMException("CTGKM3101E");
			}
			locksacquired = true;
			dataStore.updateDeviceMeta( deviceUuid, deviceAttrs );
			ConfigServiceImpl configSvc = new ConfigServiceImpl();
			String keyStoreName = (String) configSvc.getConfigEntry("config.keystore.name");
			
			
			// After the update, UNKNOWN-typed certificates named by the aliases take the device's
			// type, unless the device itself is still UNKNOWN.
			String key1Alias = deviceAttrs.getKeyAlias1();
			if (key1Alias != null && key1Alias.length() > 0) {
				KLMCertificate key1Cert = dataStore.lookupCertificateByAlias(key1Alias, keyStoreName);
				if (key1Cert != null && key1Cert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && deviceAttrs.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
					String uuid = key1Cert.getUUID();		
					key1Cert.setDeviceType(deviceAttrs.getDeviceType());
					APIUtil.updateCertificate(uuid, key1Cert);
				}
			}

			String key2Alias = deviceAttrs.getKeyAlias2();
			if (key2Alias != null && key2Alias.length() > 0) {
				KLMCertificate key2Cert = dataStore.lookupCertificateByAlias(key2Alias, keyStoreName);
				if (key2Cert!=null && key2Cert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && deviceAttrs.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
					String uuid = key2Cert.getUUID();		
					key2Cert.setDeviceType(deviceAttrs.getDeviceType());
					APIUtil.updateCertificate(uuid, key2Cert);
				}
			}
			
			APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUuid );
		} 
		catch(KLMException e) {
			excpt =  e;
			throw e;
		}
		finally {
			if (locksacquired) {
				debug.trace( "KLMLOCKS", CLASS_NAME,  "updateDevice", "release locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupReadLock, KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock});
			}
			if (excpt != null) 
			{
				debug.trace( "klmapi", CLASS_NAME,  "updateDevice", excpt);
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUuid, excpt);
			}
			debug.exit("klmapi", CLASS_NAME, "updateDevice");
		}
	}
		
	/**
	 * Only DS5K devices are checked: a non-empty deviceText must not belong to another device.
	 * With a null UUID (add), any match fails. On update, only the first match is compared, and it
	 * fails when its UUID differs.
	 */
	private void checkDeviceText(String deviceUUID, KLMDevice update, int baseType) throws KLMException {
		if (baseType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice searchDevice = new KLMDevice();
			
			if (update.getDeviceText() != null && !"".equals(update.getDeviceText())) {
				searchDevice.setDeviceText(update.getDeviceText());
				Collection<KLMDevice> results = dataStore.searchDevicesMeta( searchDevice);
				if (results != null && !results.isEmpty()) {
					if (deviceUUID == null) {
						//there is a results match and we are adding a device
						throw new KLMException("CTGKM1420E");
					}
					//this test is to see if there is already a device with this text 
					KLMDevice found = results.iterator().next();
					if (!deviceUUID.equals(found.getDeviceUuid())) {
						//the device with the text is not ourself
						throw new KLMException("CTGKM1420E");
					}
				}
			}
		}
	}
	
	/**
	 * For example, an LTO device with aliasOne set fails with CTGKM1141E, and a TS3592 device with
	 * symAlias set fails with CTGKM1142E. Any non-DS5K device carrying deviceText fails with
	 * CTGKM1423E naming "deviceText".
	 */
	private void checkAttrAndDeviceType(KLMDevice device, int baseDevType) throws KLMException {
		if ((baseDevType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() || baseDevType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() ) 
				&& (device.getKeyAlias1()!=null || device.getKeyAlias2() != null)) {
			throw new KLMException("CTGKM1141E");
		}

		if ((baseDevType == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() || baseDevType == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) && device.getSymAlias() !=null) {
			throw new KLMException("CTGKM1142E");
		}
		
		if ((baseDevType !=KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) && device.getDeviceText()!=null) {
			throw new KLMException("CTGKM1423E", new Object[] {"deviceText"});
		}
	}

	/**
	 * Validates a type change and, where it is allowed, moves dependent objects to the target
	 * type. Both types must exist. A device of the UNKNOWN type may only move to an LTO or TS3592
	 * family type. DS8K needs nothing more, LTO and DS5K retype the key or key group named by
	 * symAlias, and TS3592 retypes the certificates named by its aliases.
	 */
	private void validateDeviceMove(KLMUserSession user, KLMDevice device, int deviceTypeTarget ) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "validateDeviceMove");
		int deviceType = device.getDeviceType();
		DataStoreLocal dataStore = APIUtil.getDataStore();
		// A missing source or target type gives CTGKM1703E, naming whichever id was not found; the
		// source id is named when both are missing.
		KLMDeviceType devTypeSrc= dataStore.lookupDeviceType(deviceType);
		KLMDeviceType devTypeTarg = dataStore.lookupDeviceType(deviceTypeTarget);
		int baseFamily = -1;
		int devTypeInt = -1;
		//the source and destination device types must exist.
		if (devTypeSrc==null || devTypeTarg==null) {
	    	throw new KLMException("CTGKM1703E", new Object[] {devTypeSrc==null ? deviceType : deviceTypeTarget});
	    }

		//derive the base device type of the src.
		if (devTypeSrc != null){
			baseFamily = devTypeSrc.getBaseDeviceFamily();
			//get the id of the original device type
			devTypeInt = devTypeSrc.getInstanceId();
		}
		 
		if (devTypeSrc.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
			    && devTypeTarg.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.LTO.ordinal() &&
			    devTypeTarg.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			//Can only move devices of type UNKNOWNSTORAGE to  3592 or LTO.
			throw new KLMException ("CTGKM1160E", new Object[] {KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()});
		}
		
		if ((devTypeSrc.getBaseDeviceFamily() != devTypeTarg.getBaseDeviceFamily()) && devTypeSrc.getBaseDeviceFamily() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) { 
			//can only move devices of same device family
			throw new KLMException("CTGKM1129E");
		}
		

		// deviceText is accepted only when the source family is DS5K. Blank text made only of
		// spaces is allowed for any family.
		if (baseFamily != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() && device.getDeviceText()!=null && !"".equals(device.getDeviceText().trim())) {
			throw new KLMException(EXCPT_INVALID_PARAMETER_VALUE, new Object[] {"deviceText", device.getDeviceText()} );
			
		}
		
		//move is valid for DS8K, nothing else to do.
		if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "DS8000 device valid");
			return;
		}
		

		// LTO and DS5K devices link to keys through symAlias. With no symAlias there is nothing to
		// retype, and the device alone moves.
		if (((baseFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal())) || (baseFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())) {
			// The source type's extended properties may hold a symmetricKeySet default, compared
			// below with the device's symAlias.
			Properties devTypeProps = devTypeSrc.getExtendedProperties();
			if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				validateSerialNumber(device.getSerialNumber(), baseFamily);
				debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "DS5000 device valid");
			}
			String symalias = device.getSymAlias();
			//If symalias is null, nothing from symgroup table will change. Only device and keys should be moved.
			if (symalias == null) {
				debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "no symalias detected in the device");
				return;
			}

			//an LTO device with a symalias cannot be moved
			if (baseFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
				throw new KLMException ("CTGKM1115E");
			}
			String devTypeSymAlias = null;

			if (devTypeProps != null) {
				devTypeSymAlias = devTypeProps.getProperty("symmetricKeySet");
			}
			if (symalias.equalsIgnoreCase(devTypeSymAlias)) {
				//cannot move a device whose symalias is the default symalias of its device type.
				debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "device Symalias is the default symalias");
				throw new KLMException("CTGKM1116E");
			}
			//check for group or key
			//test for group
			KLMGroup groupTemplate = new KLMGroup();
			groupTemplate.setGroupName(symalias);
			groupTemplate.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
			// Searches KEY groups by name. No match means the symAlias is a single-key alias.
			Collection<KLMGroup> temp = APIUtil.getDataStore().searchGroups(groupTemplate, true);
			if (temp==null || temp.isEmpty()) {
				//if we got here, the sym alias is not a group so it must be a key alias
				debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "symalias is a key ID");
				KLMKey keyMeta = new KLMKey();
				keyMeta.setAlias(symalias);
				// Every key with that alias is checked before any is retyped. A key referenced by
				// more than one device of the source type stops the move (CTGKM1122E) before any
				// change. For example, two devices referencing alias "k1" give a count of 2.
				Collection<KLMKey> LTOKeys = dataStore.searchKeysMeta(keyMeta);
				if (LTOKeys.isEmpty()==false) {
					debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "LTO Keys found");
					Iterator keyIter = LTOKeys.iterator();
					while (keyIter.hasNext()) {
						KLMKey LTOKey = (KLMKey)keyIter.next();
						LTOKey.getUUID();
						//counting the count of devices using the key alias
						int aliasOneUse = dataStore.countDevicesReferencingKey(LTOKey.getAlias(), devTypeInt);						
						if (aliasOneUse>1) {
							throw new KLMException ("CTGKM1122E");
						}
					}
					// Second pass: each matching key takes the target type and is written back in
					// full.
					Iterator keyIter2 = LTOKeys.iterator();
					while (keyIter2.hasNext()) {
						KLMKey LTOKey = (KLMKey)keyIter2.next();
						String uuid1 = LTOKey.getUUID();
						LTOKey.setDeviceType(deviceTypeTarget);
						dataStore.updateKeyMeta(uuid1, LTOKey);
					}
				}
			}
			else {
			    KLMGroup isGroup = temp.iterator().next();
			    // If srcDevType == dstDevType, then we need not continue as both are same type
			    // If they differ, then we need to update the group's deviceType and its associated symmetric elements
				int srcDevType = isGroup.getDeviceType();
			    	if (srcDevType == deviceTypeTarget) {
					// Both device types are same, Source is same as Target, return
					debug.trace("klmapi", CLASS_NAME,  "validateDeviceMove", "source and target group device type are the same");
					return;
			    	} else {
					// Device types differ, Update the group's device type
						debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "source and target group device type differ");
						String uuid = isGroup.getUuid();
						// Set the group's device type to the device type being moved to 
						// if and only if only one device uses the group.
						int grpInUse = dataStore.countDevicesReferencingKeyGroup( isGroup.getGroupName(), devTypeInt);
						// A group referenced by more than one device of the source type cannot be
						// moved. With a single referencing device, its keys are retyped first and
						// the group last.
						if (grpInUse >1){
							debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "Numenumber of Devices used" + grpInUse); 
							throw new KLMException("CTGKM1121E"); 
						}
						isGroup.setDeviceType(deviceTypeTarget);
						isGroup.setVersion(isGroup.getVersion());
						//for each symmetric key in that group, we need to set the device type.
						Collection<KLMKey> keys = dataStore.searchKeysInGroup(uuid, null, -1);
						try {
							debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "update these group attributes: " + isGroup);
							Iterator<KLMKey> keyIter = keys.iterator();
							while ( keyIter.hasNext()) {
								KLMKey srcKey = keyIter.next();
								String keyUuid = srcKey.getUUID();
								// Each key update uses a fresh KLMKey holding only the stored
								// version and the new type, not the full key read from the group.
								KLMKey keyValue = new KLMKey();
								keyValue.setVersion(srcKey.getVersion());
								keyValue.setDeviceType(deviceTypeTarget);
								dataStore.updateKeyMeta(keyUuid, keyValue);
							}
							//update the Group after updating the keys in it first!
							dataStore.updateGroup(uuid, isGroup);
						} catch (TklmDataStoreException ex) {
							debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", ex);
							throw ex;
						}
					}
				}
		} else if (baseFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			//move the certificates referenced by the device aliases to the target device type
			debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "3592 detected");
			// TS3592 devices reference certificates through their two aliases. Each certificate
			// found by alias is checked for use by more than one device of the source type
			// (CTGKM1118E) and then retyped, one at a time.
			String alias1 = device.getKeyAlias1();
			String alias2 = device.getKeyAlias2();
			if (alias1 != null) {
				KLMCertificate certMeta = new KLMCertificate();
				certMeta.setAlias(alias1);
				Collection<KLMCertificate> ds8kCerts = dataStore.searchCertificatesMeta(certMeta);
				if (!ds8kCerts.isEmpty()) {
					debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "DS8000 certs found for alias1");
					Iterator certIter = ds8kCerts.iterator();
					while (certIter.hasNext()) {
						KLMCertificate ds8kcert = (KLMCertificate)certIter.next();
						String uuid1 = ds8kcert.getUUID();
						int aliasOneUse = dataStore.countDevicesReferencingCertificate(ds8kcert.getAlias(), devTypeInt);
						debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "number of certs referencing alias1 cert:" + uuid1 + "is:" + aliasOneUse);
						if (aliasOneUse>1) {
							throw new KLMException ("CTGKM1118E");
						}
						ds8kcert.setDeviceType(deviceTypeTarget);
						APIUtil.updateCertificate(uuid1, ds8kcert);
					}
				}
			}
			if (alias2 != null) {
				KLMCertificate certMeta = new KLMCertificate();
				certMeta.setAlias(alias2);
				Collection<KLMCertificate> ds8kCerts = dataStore.searchCertificatesMeta(certMeta);
				if (!ds8kCerts.isEmpty()) {
					debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "DS8000 certs found for alias2");
					Iterator certIter = ds8kCerts.iterator();
					while (certIter.hasNext()) {
						KLMCertificate ds8kcert = (KLMCertificate)certIter.next();
						String uuid1 = ds8kcert.getUUID();
						int aliasOneUse = dataStore.countDevicesReferencingCertificate(ds8kcert.getAlias(), devTypeInt);
						debug.trace( "klmapi", CLASS_NAME,  "validateDeviceMove", "nuber of certs referencing alias2 cert:" + uuid1 + "is:" + aliasOneUse);
						if (aliasOneUse>1) {
							throw new KLMException ("CTGKM1118E");
						}
						ds8kcert.setDeviceType(deviceTypeTarget);
						APIUtil.updateCertificate(uuid1, ds8kcert);
					}
				}
			}
		}
		
		
			return;
		}



	/**
	 * This is not implemented.
	 */
	@Override
	public boolean renameDevice( KLMUserSession user, String oldName, String newName ) throws KLMException {
		throw new KLMException( EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "renameDevice" } );
	}

	/**
	 * Loads the device first, then checks list permission on its type. Lookup errors other than
	 * CTGKM0914W become CTGKM0569E after the accessible-resources call for Device_List.
	 */
	@Override
	public KLMDevice getDeviceByUuid(KLMUserSession user, String deviceUuid) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getDeviceByUuid", new Object[] { deviceUuid });
		KLMDevice device = null;
		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			device = dataStore.lookupDevice( deviceUuid, false );
		} catch (KLMException ex) {
			if (ex.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw ex;
			}
			authService.getAccessibleResources(user, KLMOperation.Device_List);
			throw new KLMException("CTGKM0569E", new Object[] {deviceUuid});
		}
		KLMDeviceType dType = new KLMDeviceType();
		dType.setInstanceId(device.getDeviceType());
		KLMResource res = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.Device_List, res);
		debug.exit("klmapi", CLASS_NAME, "getDeviceByUuid");
		return device;

	}

	/**
	 * Internal lookup by serial, with no permission check. Exactly one match is required, and zero
	 * or several throw DeviceNotFoundException. The duplicate-serial check in validation treats
	 * any failure here as no match.
	 */
	private KLMDevice getDeviceEntry(String deviceSerialNumber)throws KLMException  {

		debug.entry("klmapi", CLASS_NAME, "getDeviceEntry", new Object[] { deviceSerialNumber });

			try {
				KLMDevice searchTemplate = new KLMDevice();
				searchTemplate.setSerialNumber( deviceSerialNumber );

				DataStoreLocal dataStore = APIUtil.getDataStore();
				Collection<KLMDevice> result = dataStore.searchDevicesMeta( searchTemplate );

				if ( result == null || result.size() != 1 ) {
					debug.trace( "klmapi", CLASS_NAME, "getDeviceEntry", 
								"Found " + ( result == null ? 0 : result.size() ) + " matches for deviceSerialNumber=" + deviceSerialNumber );
					throw new DeviceNotFoundException( new Object[] { deviceSerialNumber } );
				}

				return result.iterator().next();
			
			} catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "getDeviceEntry", "Cannot find deviceSerialNumber \"" + deviceSerialNumber + "\"");
				throw e;
			} finally {
				debug.exit("klmapi", CLASS_NAME, "getDeviceEntry");
			}
	}

	/**
	 * The same single-match rule as the private overload, plus list permission on the matched
	 * device's type. A failed search, or a count other than one, calls getAccessibleResources for
	 * Device_List before the error is thrown.
	 */
	@Override
	public KLMDevice getDeviceEntry(KLMUserSession user, String deviceSerialNumber)throws KLMException  {

		debug.entry("klmapi", CLASS_NAME, "getDeviceEntry", new Object[] { deviceSerialNumber });
		Collection<KLMDevice> result = null;
			try {
				KLMDevice searchTemplate = new KLMDevice();
				searchTemplate.setSerialNumber(deviceSerialNumber);
				DataStoreLocal dataStore = APIUtil.getDataStore();
				result = dataStore.searchDevicesMeta( searchTemplate );

			} catch(KLMException e) {
				authService.getAccessibleResources(user, KLMOperation.Device_List);
				debug.exit("klmapi", CLASS_NAME, "getDeviceEntry", "Cannot find deviceSerialNumber \"" + deviceSerialNumber + "\"");
				throw e;
			} 
			try {
				if ( result == null || result.size() != 1 ) {
					debug.trace( "klmapi", CLASS_NAME, "getDeviceEntry", 
								"Found " + ( result == null ? 0 : result.size() ) + " matches for deviceSerialNumber=" + deviceSerialNumber );
					authService.getAccessibleResources(user, KLMOperation.Device_List);
					throw new DeviceNotFoundException( new Object[] { deviceSerialNumber } );
				}
				// The permission check uses the type of the device actually found, since the
				// search itself is not limited to any type.
				KLMDevice resDevice = result.iterator().next();
				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(resDevice.getDeviceType());
				KLMResource res = new KLMDeviceTypeObject(dType);
				authService.checkPermission(user, KLMOperation.Device_List, res);
				return resDevice;
			
			} catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "getDeviceEntry", "Cannot find deviceSerialNumber \"" + deviceSerialNumber + "\"");
				throw e;
			} finally {
				debug.exit("klmapi", CLASS_NAME, "getDeviceEntry");
			}
	}
	

	/**
	 * This is not implemented.	
	 */
	public boolean mergeTable(byte[] tableData) throws KLMException  {

		throw new KLMException( EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "mergeTable" } );
	}

	/**
	 * This is not implemented.	
	 */
	public boolean overrideTable(byte[] tableData) throws KLMException  {

		throw new KLMException( EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "overrideTable" } );
	}

	/**
	 * Performs no permission check, unlike the session overloads. It passes 2000 as the output
	 * count and turns a null result into an empty list.
	 */
	public Collection<KLMDeviceAudit> searchDeviceAudit( KLMDeviceAudit searchTemplate ) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "searchDeviceAudit", new Object[] { searchTemplate });
		try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				Collection<KLMDeviceAudit> result = dataStore.searchDeviceAuditMeta( searchTemplate, Integer.valueOf(2000));

				if ( result == null ) {
					result =  new ArrayList<KLMDeviceAudit>(0);
				}

				return result;
			
		} catch(KLMException e) {
			debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit", "Cannot find matching device audit entry for search template:\n " + searchTemplate.toString());
			throw e;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit");
		}
	}
	
	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit( KLMUserSession user, KLMDeviceAudit searchTemplate, Integer outputCount) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "searchDeviceAudit", new Object[] { searchTemplate });
		// DeviceAudit_Query is checked without a resource, so audit access does not depend on the
		// device type.
		authService.checkPermission(user, KLMOperation.DeviceAudit_Query, null);
		try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				Collection<KLMDeviceAudit> result = dataStore.searchDeviceAuditMeta( searchTemplate, outputCount);

				if ( result == null ) {
					result =  new ArrayList<KLMDeviceAudit>(0);
				}

				return result;
			
		} catch(KLMException e) {
			debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit", "Cannot find matching device audit entry for search template:\n " + searchTemplate.toString());
			throw e;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit");
		}

	}

	/**
	 * Passes 2000 as the output count to the overload above.
	 */
	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit( KLMUserSession user, KLMDeviceAudit searchTemplate) throws KLMException {

		return searchDeviceAudit(user, searchTemplate, Integer.valueOf(2000));

	}

	/**
	 * Delegates to searchDeviceAuditList, which reads the page from offset for count entries.
	 */
	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit( KLMUserSession user, KLMDeviceAudit searchTemplate, int offset, int count) throws KLMException {

		return searchDeviceAuditList(user, searchTemplate, offset, count);

	}

	public Collection<KLMDeviceAudit> searchDeviceAuditList( KLMUserSession user, KLMDeviceAudit searchTemplate, int offset, int count) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "searchDeviceAudit", new Object[] { searchTemplate });
		authService.checkPermission(user, KLMOperation.DeviceAudit_Query, null);
		try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// Offset and count go straight to the store. A null result is returned as an empty
				// list.
				Collection<KLMDeviceAudit> result = dataStore.searchDeviceAuditMeta( searchTemplate, offset, count);

				if ( result == null ) {
					result =  new ArrayList<KLMDeviceAudit>(0);
				}

				return result;
			
		} catch(KLMException e) {
			debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit", "Cannot find matching device audit entry for search template:\n " + searchTemplate.toString());
			throw e;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit");
		}

	}

	@Override
	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice (KLMUserSession user, String deviceSerialNumber) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice", new Object[] { deviceSerialNumber });
		authService.checkPermission(user, KLMOperation.DeviceAudit_Query, null);
		try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// Only the serial number is passed. Which entries count as latest is decided by
				// the data store.
				Collection<KLMDeviceAudit> result = dataStore.searchLatestDeviceAuditMetaForDevice(deviceSerialNumber);

				if ( result == null ) {
					result =  new ArrayList<KLMDeviceAudit>(0);
				}

				return result;
			
		} catch(KLMException e) {
			debug.exit("klmapi", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice", "Cannot find matching device audit entry for search template:\n " + deviceSerialNumber);
			throw e;
		}
		finally {
			debug.exit("klmapi", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice");
		}
	}

	private int checkDeviceType (String type)  throws KLMException {
		KLMDeviceType kDeviceType = findDeviceType(type);
		return kDeviceType.getInstanceId();
	}
	
	//this method is not currently used.
	private int checkDeviceBaseType (String type)  throws KLMException {
		KLMDeviceType kDeviceType = findDeviceType(type);
		return kDeviceType.getBaseDeviceFamily();
	}

	/**
	 * Returns the base family ordinal of a type id. Because findDeviceType throws on an unknown
	 * id, callers never need to check for null.
	 */
	private int checkDeviceBaseType (int type)  throws KLMException {
		KLMDeviceType kDeviceType = findDeviceType(type);
		return kDeviceType.getBaseDeviceFamily();
	}

	/**
	 * Resolves a type name and throws CTGKM1703E when the name is null or unknown, so callers can
	 * use the result without a null check.
	 */
	private KLMDeviceType findDeviceType(String type) throws KLMException {
		if (type != null ) {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDeviceType devType = dataStore.lookupDeviceType(type);
			if (devType==null) {
				debug.trace( "klmapi", CLASS_NAME, "findDeviceType", "device type is null");
				 throw new KLMException ("CTGKM1703E",  new Object[] {type});
			}
			return devType;
		} else {
			throw new KLMException ("CTGKM1703E",  new Object[] {type});
		}
	}
	
	/**
	 * Id-based form of the lookup above, with the same CTGKM1703E error for an unknown id.
	 */
	private KLMDeviceType findDeviceType(int typeInt) throws KLMException {

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType devType = dataStore.lookupDeviceType(typeInt);
		if (devType==null) {
			debug.trace( "klmapi", CLASS_NAME, "findDeviceType", "device type is null");
			 throw new KLMException ("CTGKM1703E",  new Object[] {typeInt});
		}
		return devType;
	}

	/**
	 * Converts the arrays to a map with lower-cased keys and delegates. Mismatched arrays throw
	 * CTGKM0525E before any permission check.
	 */
	@Override
	public Collection <KLMDevice> listDevices( KLMUserSession  user, String[] attributeTypes, Object[] attributeValues, String deviceType) throws KLMException  {
		
		return listDevices( user, createAttributesMap( attributeTypes, attributeValues), deviceType);
	}

	/**
	 * Builds the list of type names to search. It is either the single named type, after a
	 * permission check, or every type the user may list. With no accessible types it returns null
	 * instead of throwing, unlike the other listDevices overloads.
	 */
	@Override
	public Collection <KLMDevice> listDevices( KLMUserSession  user, Map<String, Object> attributes, String deviceType) throws KLMException  {

		debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)");

		String [] deviceTypes = null;

		if (deviceType != null) {
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_List, res);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;
		} else {
			
			Collection <KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Device_List);
			
			if (resources == null || resources.isEmpty()) {
				return null;
			}
			
			deviceTypes = new String[resources.size()];
			int i = 0;
			// Each accessible resource is cast to KLMDeviceTypeObject. The search is then
			// restricted to these type names.
			for (Iterator it = resources.iterator(); it.hasNext(); i++) {
				String deviceTypeStr = ((KLMDeviceTypeObject)it.next()).getDeviceType().getName();
				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)",
							 "accessible device type name is " + deviceTypeStr );
				deviceTypes[i] = deviceTypeStr;
			}
		}

			try { 
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// A "deviceUuid" key switches to a direct lookup, optionally for a pending device.
				// It returns a list of zero or one device and ignores the other attributes.
				if (attributes.containsKey("deviceUuid")) {
					String deviceUuid = (String)attributes.get("deviceUuid");
					Boolean pending = false;
					if (attributes.containsKey("devicePending")) {
						pending = (Boolean)attributes.get("devicePending");
					}
					KLMDevice device = dataStore.lookupDevice( deviceUuid, pending );
					return (device==null) ? new ArrayList<KLMDevice>(0) : Arrays.asList(new KLMDevice[] {device});
				}

				// Otherwise the remaining attributes form the search template. A named type is
				// also set on the template as its instance id.
				KLMDevice searchTemplate = createDeviceTemplate( attributes );
				//also set device type as a validation step
				if (deviceType!=null) {
					KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
					int devIntType = devType.getInstanceId();
					searchTemplate.setDeviceType(devIntType);
				}
				
				// The store searches by template within the given type names. A null result
				// becomes an empty list.
				Collection <KLMDevice> result = dataStore.searchDevicesMeta( searchTemplate, deviceTypes );
				if ( result == null ) {
					result =  new ArrayList<KLMDevice>(0);
				}

				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)",
						"Found " + result.size() + " matches for searchTemplate:\n" + searchTemplate );

				return result;
			} catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)", "Error listing devices: " + e.getMessage());
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)");
			}

	}
	  


	/**
	 * Lists the devices of the device types that the user can access
	 * through the permission.
	 */
	@Override
	public Collection <KLMDevice> listDevices( KLMUserSession user, String deviceType ) throws KLMException {

		// Lists non-pending devices of the named type, or of all types the user may list. With no
		// accessible type it throws CTGKM3033E.
		debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");

		String [] deviceTypes = null;

		if (deviceType != null) {
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_List, res);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;
		} else {
			
			Collection <KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Device_List);
			
			if (resources == null || resources.isEmpty()) {
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			
			deviceTypes = new String[resources.size()];
			int i = 0;
			for (Iterator it = resources.iterator(); it.hasNext(); i++) {
				String deviceTypeStr = ((KLMDeviceTypeObject)it.next()).getDeviceType().getName();
				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)",
							 "accessible device type name is " + deviceTypeStr );
				deviceTypes[i] = deviceTypeStr;
			}
		}

			try { 
				DataStoreLocal dataStore = APIUtil.getDataStore();

				// The template carries only pending=false, so every non-pending device of the
				// allowed types matches.
				KLMDevice device = new KLMDevice();
				device.setPending(false);
				Collection <KLMDevice> result = dataStore.searchDevicesMeta( device, deviceTypes );
				if ( result == null ) {
					result =  new ArrayList<KLMDevice>(0);
				}

				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)",
						"searchAllDevices found " + result.size() + " devices" );

				return result;
			} catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "Error listing all devices: " + e.getMessage());
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");
			}
	}

	/**
	 * Paged, sorted and filtered variant. Offset, count, sort column, filters, needCount and the
	 * count holder all go straight to the data store with the allowed type names.
	 */
	@Override
	public Collection <KLMDevice> listDevices( KLMUserSession user, String deviceType, int offset, int count,
			   String sortCol,
			   java.util.Map<String, String> filters,
			   boolean needCount,
			   CountHolder cntHolder
	) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");

		String [] deviceTypes = null;

		if (deviceType != null) {
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_List, res);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;
		} else {
			
			Collection <KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Device_List);
			
			if (resources == null || resources.isEmpty()) {
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			
			deviceTypes = new String[resources.size()];
			int i = 0;
			for (Iterator it = resources.iterator(); it.hasNext(); i++) {
				String deviceTypeStr = ((KLMDeviceTypeObject)it.next()).getDeviceType().getName();
				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)",
							 "accessible device type name is " + deviceTypeStr );
				deviceTypes[i] = deviceTypeStr;
			}
		}

			try { 
				DataStoreLocal dataStore = APIUtil.getDataStore();

				KLMDevice device = new KLMDevice();
				device.setPending(false);
				Collection <KLMDevice> result = dataStore.searchDevicesMeta( device, deviceTypes, offset, count, sortCol, filters, needCount, cntHolder );
				if ( result == null ) {
					result =  new ArrayList<KLMDevice>(0);
				}

				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)",
						"searchAllDevices found " + result.size() + " devices" );

				return result;
			} catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "Error listing all devices: " + e.getMessage());
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");
			}
	}

	private int getIntVal(String intStr, int defVal) {
		int val = defVal;
		try {
			val = Integer.parseInt(intStr);
		} catch (NumberFormatException e) {
			//keep the default value
		}
		return val;
	}

	private String getWildCardPattern(String value) {
		if ( value == null || value.trim().length() == 0 ) {
			return "";
		}

		if (value.indexOf('*') != -1) {
			value = value.replace('*', '%');
		}
		return value;
	}

	
	/**
	 * Paged variant without sorting or filters. Permission handling is the same as in the other
	 * list overloads.
	 */
	@Override
	public Collection<KLMDevice> listDevices ( KLMUserSession user, String deviceType, int offset, int count)throws KLMException     {
		
		debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");

		String [] deviceTypes = null;

		if (deviceType != null) {
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);
			KLMResource res = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Device_List, res);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;
		} else {
			
			Collection <KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Device_List);
			
			if (resources == null || resources.isEmpty()) {
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			
			deviceTypes = new String[resources.size()];
			int i = 0;
			for (Iterator it = resources.iterator(); it.hasNext(); i++) {
				String deviceTypeStr = ((KLMDeviceTypeObject)it.next()).getDeviceType().getName();
				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)",
							 "accessible device type name is " + deviceTypeStr );
				deviceTypes[i] = deviceTypeStr;
			}
		}

			try { 
				DataStoreLocal dataStore = APIUtil.getDataStore();

				KLMDevice device = new KLMDevice();
				device.setPending(false);
				Collection <KLMDevice> result = dataStore.searchDevicesMeta( device, deviceTypes, offset, count );
				if ( result == null ) {
					result =  new ArrayList<KLMDevice>(0);
				}

				debug.trace( "klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)",
						"searchAllDevices found " + result.size() + " devices" );

				return result;
			} catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "Error listing all devices: " + e.getMessage());
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");
			}
	}
	

	/**
	 * Creates a device type. It normalises the name, refuses a name already in use, fills default
	 * extended properties, stores the type, audits it and registers a device key-group entry keyed
	 * by the new instance id.
	 */
	@Override
	public KLMDeviceType createDeviceType( KLMUserSession user, KLMDeviceType deviceType ) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "createDeviceType() deviceType is " + deviceType);
		authService.checkPermission(user, KLMOperation.DeviceType_Admin, null);

			try {
				// do a DB create operation and return the new device Type.
				String devTypeName = deviceType.getName();
				// Default type names of the built-in families are replaced by their family names.
				// The role name is set to the same value.
				String formattedName = validateDeviceGroupName( devTypeName );
				
				deviceType.setName( formattedName );
				deviceType.setRoleName( formattedName );
				KLMDeviceType devType = null;
				debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "after validating, deviceType is " + deviceType);
				
				// Lookup errors are only traced and count as "not found", so creation goes ahead.
				try{
					DataStoreLocal dataStore = APIUtil.getDataStore();
					devType = dataStore.lookupDeviceType(formattedName);
				} catch (Exception exc)
				{
					debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "Error from device lookup: " + exc.getMessage() );
				}
				
				// if the device type already exists it can't be created...
				if (devType != null) 
				{
					throw new KLMException("CTGKM1134E"); //A device group with this name already exists on the server.
				}
				DataStoreLocal dataStore = APIUtil.getDataStore();
				Properties attributes = deviceType.getExtendedProperties();
				// Defaults for unset properties: enableKMIPDelete becomes "false". For DS5K-family
				// types, device.enableMachineAffinity becomes "false".
				// device.AutoPendingAutoDiscovery copies the family's value when the family has
				// one. A null property set gets the same defaults in a new Properties object.
				if (attributes != null) {
					if(attributes.get("enableKMIPDelete") == null) {
						attributes.setProperty("enableKMIPDelete", "false");
						deviceType.setExtendedProperties(attributes);
						debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "kmipDelete is not set, set to false" );
					} else {
						debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "attributes kmipDelete is set" );
					}
					
					// The family comparison uses the family name, so every type in the DS5K family
					// gets the machine-affinity default, not only the built-in type.
					if (deviceType.getBaseDeviceFamilyName().equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())) {
						if(attributes.get("device.enableMachineAffinity") == null) {
							attributes.setProperty("device.enableMachineAffinity", "false");
							deviceType.setExtendedProperties(attributes);
							debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "machineAffinity is not set, set to false" );
						} else {
							debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "attributes machineAffinity is set" );
						}
					}

					if(attributes.getProperty("device.AutoPendingAutoDiscovery") == null) {
						ConfigServiceImpl config = new ConfigServiceImpl();
						//use the value of the device family
						Object value = config.getAttributeValue(user, "device.AutoPendingAutoDiscovery", deviceType.getBaseDeviceFamilyName());
						if(value != null) {
							attributes.setProperty("device.AutoPendingAutoDiscovery", value+"");
							debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "device.AutoPendingAutoDiscovery is not set, set it to same as Device Family" );
						}
						
					} else {
						debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "device.AutoPendingAutoDiscovery is set" );
					}
				} else {	
					debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "attributes is null, set kmipDelete to be false" );
					attributes = new Properties();
					attributes.setProperty("enableKMIPDelete", "false");
					if (deviceType.getBaseDeviceFamilyName().equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())) {
						debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "set machineAffinity to be false" );
						attributes.setProperty("device.enableMachineAffinity", "false");
					}
					ConfigServiceImpl config = new ConfigServiceImpl();
					//use the value of the device family
					Object value = config.getAttributeValue(user, "device.AutoPendingAutoDiscovery", deviceType.getBaseDeviceFamilyName());
					if(value != null) {
						attributes.setProperty("device.AutoPendingAutoDiscovery", value+"");
						debug.trace( "klmapi", "DeviceServiceImpl", "createDeviceType", "device.AutoPendingAutoDiscovery is not set, set it to same as Device Family" );
					}
					
					deviceType.setExtendedProperties(attributes);
				}

				// The type returned by the store carries the assigned instance id, which the
				// key-group entry below is built from.
				KLMDeviceType result = dataStore.createDeviceType(deviceType);
				// audit success
				APIUtil.auditResourceMgmtEventSuccess(this, "create", deviceType.toString());
				
				//Adding the device type to the key group table...
				KMTKeyGroup kmtKeyGroup = new KMTKeyGroup();
				// Both the key group's uuid and its reference identifier are the instance id as a
				// string. deleteDeviceType removes the group by that same string.
				kmtKeyGroup.setUuid(String.valueOf(result.getInstanceId()));
				kmtKeyGroup.setKeyGroupType(KMTKeyGroup.GROUP_TYPE_DEVICE);
				kmtKeyGroup.setName(result.getName());
				kmtKeyGroup.setReferenceIdentifier(String.valueOf(result.getInstanceId()));
				
				kmtKeyGroup = keyGroupService.addKeyGroup(user, kmtKeyGroup);
				
				debug.trace( "server", CLASS_NAME, "addDevice(user, deviceSerialNumber, deviceType, attributeTypes, attributeValues)",
				"kmtKeyGroup = " + kmtKeyGroup.toString());
				return result;		
			}
			catch(KLMException e) {

				debug.exit("klmapi", CLASS_NAME, "createDeviceType", "Error creating new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceType.toString(), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "createDeviceType()");
			}
		}
	
	
	/**
	 * Maps the default type names of the built-in families to their family names, ignoring case. A
	 * null name returns null, and any other name is returned unchanged.
	 */
	protected String validateDeviceGroupName( String deviceTypeName ) throws KLMException{
		if(deviceTypeName== null)
			return null;
		if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))	{
			return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		}
		else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		} 
		
//TODO This check for DS8K needs to be revisited
		else if (((deviceTypeName.equalsIgnoreCase("DS8K")) || (deviceTypeName.equalsIgnoreCase("DS8000")))
				&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")){
				return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
		}  else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		} else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		}
		return deviceTypeName;
	}
	

	private int validateFamily( String deviceTypeFamily ) {
		if (deviceTypeFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
		} else if (deviceTypeFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
		} 
		

		
//TODO This check for DS8K needs to be revisited
		else if (((deviceTypeFamily.equalsIgnoreCase("DS8K")) || (deviceTypeFamily.equalsIgnoreCase("DS8000")))
				&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")){
				return KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
		}  else if (deviceTypeFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
		} else if (deviceTypeFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
		} else if (deviceTypeFamily.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
		}
		return -1;
	}
	
	/**
	 * Refuses deletion with CTGKM1130E while any device, key, certificate or group still has this
	 * type. Otherwise it deletes the type and then its key-group entry.
	 */
	@Override
	public void deleteDeviceType( KLMUserSession user, int deviceTypeId ) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "deleteDeviceType()");
		authService.checkPermission(user, KLMOperation.DeviceType_Admin, null);

			try {

				DataStoreLocal dataStore = APIUtil.getDataStore();

				//First check for entities that may reference this deviceType object like device, key, certs and groups.
				//if there are any, we need to throw out an error saying don't delete the deviceType.
				KLMDevice device = new KLMDevice();
				// Four template searches, each filtered only by the type id. Any non-empty result
				// blocks the delete.
				device.setDeviceType(deviceTypeId);
				Collection<KLMDevice> result = dataStore.searchDevicesMeta( device );
				
				KLMKey key = new KLMKey();
				key.setDeviceType(deviceTypeId);
				Collection<KLMKey> keyResult = dataStore.searchKeysMeta(key);
				
				KLMCertificate cert = new KLMCertificate();
				cert.setDeviceType(deviceTypeId);
				Collection<KLMCertificate> certResult = dataStore.searchCertificatesMeta(cert);
				
				KLMGroup group = new KLMGroup();
				group.setDeviceType(deviceTypeId);
				Collection<KLMGroup> grpResult = dataStore.searchGroups(group, true);
				
				if ((result != null && !result.isEmpty())
						|| (keyResult != null && !keyResult.isEmpty())
						|| (certResult != null && !certResult.isEmpty())
						|| (grpResult !=null && !grpResult.isEmpty())) {
					throw new KLMException("CTGKM1130E");
				}
				
				// Deletes the key group that createDeviceType registered under the stringified
				// type id.
				dataStore.deleteDeviceType( deviceTypeId );
					// delete device group by deviceTypeId
				dataStore.deleteKeyGroup( String.valueOf( deviceTypeId ) );
				authService.checkPermission(user, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(new KLMDeviceType()));
				// audit success
				APIUtil.auditResourceMgmtEventSuccess(this, "delete", String.valueOf( deviceTypeId ));
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "deleteDeviceType", "Error deleting device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "delete", String.valueOf( deviceTypeId ), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "deleteDeviceType()");
			}
	}
	
	/**
	 * Checks the internal-lookup permission on the id before reading. A missing type returns null
	 * and is not audited as a success.
	 */
	@Override
	public KLMDeviceType lookupDeviceType( KLMUserSession user, int deviceTypeId ) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "lookupDeviceType()");
		KLMDeviceType dtype = new KLMDeviceType();
		dtype.setInstanceId(deviceTypeId);
		KLMResource res = new KLMDeviceTypeObject(dtype);
		authService.checkPermission(user, KLMOperation.DeviceType__InternalLookup, res);

			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				KLMDeviceType result = dataStore.lookupDeviceType(deviceTypeId);
				if (result != null)
					APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				return result;		
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "lookupDeviceType", "Error looking up new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", String.valueOf(deviceTypeId), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "lookupDeviceType()");
			}
	}
	
	@Override
	public KLMDeviceType lookupDeviceType( KLMUserSession user, String deviceType ) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "lookupDeviceType()");
		// A null name is rejected with CTGKM3027E before the permission check.
		if (deviceType == null ) {
			throw new KLMException("CTGKM3027E" );
		}
		KLMDeviceType dtype = new KLMDeviceType();
		dtype.setName(deviceType);
		KLMResource res = new KLMDeviceTypeObject(dtype);
		authService.checkPermission(user, KLMOperation.DeviceType__InternalLookup, res);
		
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				KLMDeviceType result = dataStore.lookupDeviceType(deviceType);
				if (result != null)
					APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				return result;		
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "lookupDeviceType", "Error looking up new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType, e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "lookupDeviceType()");
			}
	}
	
	/**
	 * Searches every matching type, then keeps only those the user may list. Refusals on single
	 * types are skipped. The last refusal is thrown only when none passed and at least one was
	 * refused, so an empty store returns an empty list.
	 */
	@Override
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate( KLMUserSession user, KLMDeviceType searchTemplate ) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
		Collection<KLMDeviceType> temp = null;
			
			try {
				if ( searchTemplate == null ) {
					searchTemplate = new KLMDeviceType();
				}
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// A null template is replaced by an empty one, which matches every type.
				temp = dataStore.searchDeviceTypeByTemplate( searchTemplate );
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				authService.getAccessibleResources(user, KLMOperation.DeviceType_List);
				throw e;
			}
			try {
				
				Collection <KLMDeviceType> result = new ArrayList<KLMDeviceType>();
				KLMAuthorizationException aex =  null;
				for (Iterator it = temp.iterator(); it.hasNext(); ) {
					try {
						KLMDeviceType dType = (KLMDeviceType)it.next();
						authService.checkPermission(user, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(dType));
						result.add(dType);
					} catch (KLMAuthorizationException ex) {
						debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ex);
						aex = ex;
					}
				}
				
				if (result.isEmpty() && aex!= null)
					throw aex;
				
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				return result;
			
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", searchTemplate.toString(), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			}
	}
	
	/**
	 * Same filtering as searchDeviceTypeByTemplate, but by DeviceType_Update permission, so the
	 * result holds only the types the user may modify.
	 */
	@Override
	public Collection<KLMDeviceType> searchModifiableDeviceTypes( KLMUserSession user, KLMDeviceType searchTemplate ) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchModifiableDeviceTypes()");
		Collection<KLMDeviceType> temp = null;
			
			try {
				if ( searchTemplate == null ) {
					searchTemplate = new KLMDeviceType();
				}
				DataStoreLocal dataStore = APIUtil.getDataStore();
				temp = dataStore.searchDeviceTypeByTemplate( searchTemplate );
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				authService.getAccessibleResources(user, KLMOperation.Device_List);
				throw e;
			}
			try {
				
				Collection <KLMDeviceType> result = new ArrayList<KLMDeviceType>();
				KLMAuthorizationException aex =  null;
				for (Iterator it = temp.iterator(); it.hasNext(); ) {
					try {
						KLMDeviceType dType = (KLMDeviceType)it.next();
						authService.checkPermission(user, KLMOperation.DeviceType_Update, new KLMDeviceTypeObject(dType));
						result.add(dType);
					} catch (KLMAuthorizationException ex) {
						debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ex);
						aex = ex;
					}
				}
				
				if (result.isEmpty() && aex!= null)
					throw aex;
				
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				return result;
			
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", searchTemplate.toString(), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			}
	}
	
	@Override
	public int addDeviceTypeAttribute( KLMUserSession user, int deviceTypeId, 
							   String attributeName,
							   String attributeValue ) throws KLMException {
		
		debug.entry("klmapi", CLASS_NAME, "addDeviceTypeAttribute()");
		KLMDeviceType dType = new KLMDeviceType();
		dType.setInstanceId(deviceTypeId);
		KLMResource res = new KLMDeviceTypeObject(dType);
		// The attribute update permission is checked on this type alone before any lock is taken.
		authService.checkPermission(user, KLMOperation.DeviceType_AttributeUpdate, res);
		//lock so that no other user session or batch process interferes with this change
		debug.trace( "KLMLOCKS", CLASS_NAME,  "addDeviceTypeAttribute", "acquire locks");
		// Locks are taken after the permission check and before the try. Once they are held, the
		// finally block always releases them in reverse order.
		KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.groupReadLock, KLMLock.keyCertReadLock});
			try {	
				//validation for the device type attributes symmetricKeySet and the default drive aliases
				validateProperties( deviceTypeId, attributeName, attributeValue);
				
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// The stored result count is returned as given by the store.
				int result = dataStore.addDeviceTypeAttribute(deviceTypeId, attributeName, attributeValue);
				
				APIUtil.auditResourceMgmtEventSuccess(this, "modify", "[DeviceType: " +  deviceTypeId + " Attribute: " + attributeName +"]");
				return result;
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "addDeviceTypeAttribute", "Error adding a device type attribute: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "modify", "[DeviceType: " +  deviceTypeId + " Attribute: " + attributeName +"]", e);
				throw e;
			}
			finally {
				debug.trace( "KLMLOCKS", CLASS_NAME,  "addDeviceTypeAttribute", "release locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupReadLock, 
						KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});
				debug.exit("klmapi", CLASS_NAME, "addDeviceTypeAttribute()");
			}
	}

	@Override
	public int removeDeviceTypeAttribute( KLMUserSession user, int deviceTypeId,
											String attributeName ) throws KLMException {
			
		debug.entry("klmapi", CLASS_NAME, "removeDeviceTypeAttribute()");
		KLMDeviceType dType = new KLMDeviceType();
		dType.setInstanceId(deviceTypeId);
		KLMResource res = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.DeviceType_AttributeDelete, res);
		
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// Removes the attribute directly, with no validation and no lock, unlike
				// addDeviceTypeAttribute.
				int result = dataStore.removeDeviceTypeAttribute(deviceTypeId, attributeName);
				APIUtil.auditResourceMgmtEventSuccess(this, "modify", "[DeviceType: " +  deviceTypeId + " Attribute: " + attributeName +"]");
				return result;
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "removeDeviceTypeAttribute", "Error deleting a device type attribute: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "modify", "[DeviceType: " +  deviceTypeId + " Attribute: " + attributeName +"]", e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "removeDeviceTypeAttribute()");
			}
	}
	
	@Override
	public Properties getDeviceTypeAttributes( KLMUserSession user, int deviceTypeId ) throws KLMException {
		
		debug.entry("klmapi", CLASS_NAME, "getDeviceTypeAttributes()");
		KLMDeviceType dType = new KLMDeviceType();
		dType.setInstanceId(deviceTypeId);
		KLMResource res = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.DeviceType_AttributeList, res);
		
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// A null result is returned as null and is not audited as a success.
				Properties result = dataStore.getDeviceTypeAttributes(deviceTypeId);
				if (result != null)
					APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", "[DeviceTypeAttributes: " +  deviceTypeId + "]");
				return result;
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "getDeviceTypeAttributes", "Error getting device type attributes: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", "[DeviceTypeAttributes: " +  deviceTypeId + "]", e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "getDeviceTypeAttributes()");
			}
	}
	

	
	/**
	 * Validates a device-type attribute before it is stored. symmetricKeySet must name a group or
	 * key of this type, and DS5K types cannot have one. drive.default.alias1 and alias2 must name
	 * a usable certificate, and an UNKNOWN one is retyped to this type. Any other attribute name
	 * passes without checks.
	 */
	private void validateProperties(int devType,
			String attrName,
			String attrValue
			 		) throws KLMException {
		
		//check that a key or key group exists with this alias
		if (attrName.equalsIgnoreCase("symmetricKeySet")) {
			// DS5K types get their symAlias from the generated per-device group, so setting
			// symmetricKeySet on them is refused with CTGKM1432E.
			KLMDeviceType devTypeCheck = APIUtil.getDataStore().lookupDeviceType(devType);
			if(devTypeCheck!=null && devTypeCheck.getBaseDeviceFamily()== com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				throw new KLMException("CTGKM1432E", new Object[] {"symmetricKeySet"});
			} 
			
			KLMGroup testGroup = new KLMGroup();
			testGroup.setGroupName(attrValue);
			KLMGroup outGroup = null;
			Collection<KLMGroup> tempGroup = APIUtil.getDataStore().searchGroups(testGroup, true);
			if (tempGroup!=null) {
				Iterator devIter = tempGroup.iterator();
				outGroup = (KLMGroup)devIter.next();
			} 

			// Keys are searched by alias and this type, so a key of another type does not satisfy
			// the check.
			KLMKey testKey = new KLMKey();
			testKey.setAlias(attrValue);
			testKey.setDeviceType(devType);
			Collection<KLMKey> testOutKey = APIUtil.getDataStore().searchKeysMeta(testKey);
			
			// Neither a group nor a key of this type carries the name, so CTGKM1107E is thrown. A
			// group of another type fails separately with CTGKM1108E.
			if (outGroup==null && testOutKey.isEmpty()) {
				throw new KLMException ("CTGKM1107E", new Object[] {attrName, attrValue});
			}
			
			if (outGroup!=null && outGroup.getDeviceType()!=devType) {
				throw new KLMException ("CTGKM1108E", new Object[] {attrName, attrValue});
			}
			
			if (outGroup!=null) {
				String grpUUID = outGroup.getUuid();
				debug.trace( "klmapi", "DeviceServiceImpl", "validateProperties", "group uuid is " + grpUUID); 
				
				int keyNumber =0;
				// A group needs at least one key. Its keys are then fetched, up to the counted
				// number, for the compromise check.
				if ((keyNumber=APIUtil.getDataStore().getKeyCountInGroup(grpUUID, null)) <1 ) {
					debug.trace( "klmapi", "DeviceServiceImpl", "validateProperties", "no keys in key group, error:CTGKM1137E"); 
					throw new KLMException("CTGKM1137E"); //the key group is empty
				}
				Collection<KLMKey> klmKeys = APIUtil.getDataStore().searchKeysInGroup(grpUUID, null, keyNumber);
				// Stops at the first usable key. CTGKM1301E is thrown only when every key is
				// compromised or destroyed-compromised. For example, one compromised key plus one
				// key in any other state passes.
				boolean allKeysCompromised = true;
				for (KLMKey key : klmKeys) {
					if (key.getState() != KeyState.COMPROMISED && key.getState() != KeyState.DESTROYED_COMPROMISED) {
						allKeysCompromised = false;
						break;
					}
				}
				if (allKeysCompromised) {
					throw new KLMException("CTGKM1301E", new Object[] {attrValue});
				}
			}
		}
		else if (attrName.equalsIgnoreCase("drive.default.alias1") || attrName.equalsIgnoreCase("drive.default.alias2") ) {
			//check the alias against the certificates
			KLMCertificate testCert = new KLMCertificate();
			debug.trace( "klmapi", CLASS_NAME,  "validateProperties", "Alias name: "+ attrValue);
			testCert.setAlias(attrValue);
			
			debug.trace( "klmapi", CLASS_NAME,  "validateProperties", "Device Type name: "+ devType);
			testCert.setDeviceType(devType);
			

			List<Integer> deviceInputTypeList = testCert.getDeviceTypes();
			if(deviceInputTypeList != null) {
				deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
				testCert.setDeviceTypes(deviceInputTypeList);
			} 
			
			// Certificates are searched by alias and this type. No match throws CTGKM1110E naming
			// the alias.
			Collection<KLMCertificate> testOutCert = APIUtil.getDataStore().searchCertificatesMeta(testCert);
			if (testOutCert.isEmpty()) 
				throw new KLMException ("CTGKM1110E", new Object[] {attrValue});
 
			if (!testOutCert.isEmpty()) {
					Iterator keyIter = testOutCert.iterator();
					KLMCertificate firstCert = (KLMCertificate)keyIter.next();
					// Only the first certificate found is checked. UNKNOWN and CONFLICTED types
					// are accepted alongside this type.
					if (firstCert.getDeviceType()!= KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() && firstCert.getDeviceType()!= KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal() && firstCert.getDeviceType()!=devType) {
						throw new KLMException ("CTGKM1111E", new Object[] {attrName, attrValue});
					}
				
					if (firstCert.getState() == KeyState.COMPROMISED || firstCert.getState() == KeyState.DESTROYED_COMPROMISED) {
						throw new KLMException ("CTGKM0933E", new Object[] {attrValue});
					}
					
					ConfigServiceImpl configSvc = new ConfigServiceImpl();
					String certValidateStr =  (String) configSvc.getConfigEntry(CERTVALIDATE);
					// Only "true" enables the date check here. Unlike
					// validateUpdateDevicePrerequisites, "on" does not.
					boolean validate = "true".equalsIgnoreCase(certValidateStr);
					if  (validate && (new Date().after(firstCert.getDeactivationDate()) || new Date().before(firstCert.getActivationDate())))   {
						throw new KLMException("CTGKM1145E"); //the certificate is deactivated or the activation date is not yet reached
					}
					
					
					// a certificate of unknown device type is automatically
					// changed to the device type being associated with.
					if (firstCert.getDeviceType()== KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
						 KLMDeviceType klmDeviceType = APIUtil.getDataStore().lookupDeviceType(devType);
						 firstCert.setDeviceType(klmDeviceType.getInstanceId());
						 APIUtil.updateCertificate(firstCert.getUUID(), firstCert);
					}
			}
		} 
	}

	/**
	 * Prefixes "00" to a 10-character serial when devTypeInt equals the LTO family ordinal, giving
	 * 12 characters. For example, "ABC1234567" becomes "00ABC1234567". Any other length, type or a
	 * null serial is returned unchanged.
	 */
	private String padLTODeviceSerialNumber(String deviceSerialNumber,int devTypeInt)
	{

		debug.entry("klmapi", CLASS_NAME, "padLTODeviceSerialNumber",
				new Object[] { deviceSerialNumber,devTypeInt });
		String modifiedSerialNumber=null;

		if(devTypeInt == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() &&
				deviceSerialNumber != null &&
				deviceSerialNumber.length() == 10){
			modifiedSerialNumber = "00"+deviceSerialNumber;
		}
		else{
			modifiedSerialNumber = deviceSerialNumber;
		}

		debug.exit("klmapi", CLASS_NAME, "Modified Device Serial Number="+modifiedSerialNumber);
		return modifiedSerialNumber;
	}
	
	/**
	 * Accepts the LTO lengths 10, 12 and 24. For example, 11 or 13 characters fail.
	 */
	private boolean validLTOSerialNumLength(String serialNum)
	{
			int length = serialNum.length();
		
			if (length != 10 && length != 12 && length != 24) {
				return false;
			}
			return true;
	}

	
	/*
	 *  This method will return the Device Family List
	 * @param user KLMUserSession
	 * @param deviceFamilyType
	 * @return the list of the Base Device families supported  
	 * 
	 */
	@Override
	public List<KLMDeviceType> getDeviceFamilyList( KLMUserSession user, Integer deviceFamilyType ) throws KLMException {
		
		// Checks the family-list permission, reads the families and traces each one. Success is
		// audited even when the store returns null, with a null detail string.
		debug.entry("klmapi", CLASS_NAME, "getDeviceFamilyList");
		List<KLMDeviceType> result = null;
		authService.checkPermission(user, KLMOperation.DeviceType_ListDeviceFamily, null);
		
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				result = dataStore.getDeviceFamilyList(deviceFamilyType);
				if (result != null) {
					Iterator it = result.iterator();
					while (it.hasNext()) {
						KLMDeviceType devType = (KLMDeviceType)it.next();
						debug.trace("klmapi", CLASS_NAME, "getDeviceFamilyList", devType.toString());
					}
					APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				}
				else {
					APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", (String) null);
				}
				
				return result;
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "getDeviceFamilyList", "Error getting the list of base device families: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", "", e);
				throw e;
			}
	}
	
	//paged and filtered variant; the retrieval is done in the dao layer
	@Override
	public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession user, Integer deviceFamilyType, int offset, int count, 
            String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder, String type,Collection excludedFamilies, Collection permissions) throws KLMException {
		
		// The paged variant applies paging, sorting, filtering, type, excluded families and
		// permissions all in the data store. Audit and trace behave as in the unpaged form.
		debug.entry("klmapi", CLASS_NAME, "getDeviceFamilyList");
		List<KLMDeviceType> result = null;
		authService.checkPermission(user, KLMOperation.DeviceType_ListDeviceFamily, null);
		
		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			result = dataStore.getDeviceFamilyList(deviceFamilyType, offset, count, sortCol, filters, needCount, cntHolder, type, excludedFamilies, permissions);
			if (result != null) {
				Iterator it = result.iterator();
				while (it.hasNext()) {
					KLMDeviceType devType = (KLMDeviceType)it.next();
					debug.trace("klmapi", CLASS_NAME, "getDeviceFamilyList", devType.toString());
				}
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
			}
			else {
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", (String) null);
			}
			
			return result;
		}
		catch(KLMException e) {
			debug.exit("klmapi", CLASS_NAME, "getDeviceFamilyList", "Error getting the list of base device families: " + e.getMessage());
			APIUtil.auditResourceMgmtEventFailure(this, "retrieve", "", e);
			throw e;
		}
}
	/**
	 * Needs no permission and never returns null: a missing id throws CTGKM3088E. updateDevice and
	 * the alias checks use it to fail early.
	 */
	private KLMDeviceType lookupDeviceType(int deviceType) throws KLMException {
		//here we need to make sure the device type instance ID exist...
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType klmDeviceType =  dataStore.lookupDeviceType(deviceType);
		if(klmDeviceType ==null) {
			throw new KLMException( "CTGKM3088E", new Object[] {deviceType});
		}
		return klmDeviceType;
	}
	
	/**
	 * This method, validates only in case of DS5K device types.
	 * @param device
	 * @param oDevType
	 * @throws KLMException
	 */
	private void validateDeviceTextForDS5k(KLMDevice device, KLMDeviceType oDevType) throws KLMException {
		//dev text validation should only happen for ds5K.
		if (device != null && oDevType != null && 
				(oDevType.getBaseDeviceFamily()==KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())){
	    	// deviceText up to 96 characters passes, and 97 throws CTGKM1701E. Non-DS5K types and
	    	// null arguments skip the check.
	    	String deviceText = device.getDeviceText();
	    	if  (deviceText != null && deviceText.length()  > 96 ) 
	    	{
	    		throw new KLMException ("CTGKM1701E");
	    	}
		}
	}
	
	
	
	/**
	 * Returns false for a null certificate, an activation date after now or a deactivation date
	 * before now. A missing date on either side is not checked. For example, an activation date of
	 * yesterday with no deactivation date gives true.
	 */
	private boolean validateCert ( KLMCertificate cert_to_valiDATE) {
		String METHOD = "validateCert";
		boolean result = true;
		if(null==cert_to_valiDATE) {
			debug.trace("all", CLASS_NAME, METHOD, "Null cert");
			return false;
		}
		
		Date now_date = new Date();
		Date getNotBeforeDate = cert_to_valiDATE.getActivationDate();
		Date getNotAfterDate = cert_to_valiDATE.getDeactivationDate();
		debug.trace("all", CLASS_NAME, METHOD,  "getNotAfterDate=" + getNotAfterDate + "getNotBeforeDate=" + getNotBeforeDate);
		
		if ( null != getNotBeforeDate  && getNotBeforeDate.compareTo(now_date) > 0) {
			return false;
	    }
		
		if (null != getNotAfterDate && getNotAfterDate.compareTo(now_date) < 0) { 
			  return false; 
		} 
		
		return result;
	}
	 
	
	/**
	 * Paged variant with the same per-type permission filter. The filter runs after the store
	 * returns the page, so a page can hold fewer than count entries.
	 */
	@Override
	public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession user, KLMDeviceType searchTemplate, int offset, int count) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
		Collection<KLMDeviceType> temp = null;
			
			try {
				if ( searchTemplate == null ) {
					searchTemplate = new KLMDeviceType();
				}
				DataStoreLocal dataStore = APIUtil.getDataStore();
				temp = dataStore.searchDeviceTypeByTemplate( searchTemplate, offset, count);
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				authService.getAccessibleResources(user, KLMOperation.DeviceType_List);
				throw e;
			}
			try {
				
				Collection <KLMDeviceType> result = new ArrayList<KLMDeviceType>();
				KLMAuthorizationException aex =  null;
				for (Iterator it = temp.iterator(); it.hasNext(); ) {
					try {
						KLMDeviceType dType = (KLMDeviceType)it.next();
						authService.checkPermission(user, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(dType));
						result.add(dType);
					} catch (KLMAuthorizationException ex) {
						debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ex);
						aex = ex;
					}
				}
				
				if (result.isEmpty() && aex!= null)
					throw aex;
				
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				return result;
			
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", searchTemplate.toString(), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			}
	}

	/**
	 * Method used by the UI or the REST interface
	 */
	@Override
    public Collection<KLMDeviceType> searchDeviceTypeByTemplate( KLMUserSession user, KLMDeviceType searchTemplate, 
    		int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder
    		) throws KLMException {
    	
		debug.entry("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
		Collection<KLMDeviceType> temp = null;
			
			try {
				if ( searchTemplate == null ) {
					searchTemplate = new KLMDeviceType();
				}
				
				DataStoreLocal dataStore = APIUtil.getDataStore();

                // Sorting, filtering and counting are done by the store on the template. The
                // permission filter below applies only to the entries returned.
                temp = dataStore.searchDeviceTypeByTemplate( searchTemplate, offset, count, sortCol, filters, needCount, cntHolder  );
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				authService.getAccessibleResources(user, KLMOperation.DeviceType_List);
				throw e;
			}
			try {
				Collection <KLMDeviceType> result = new ArrayList<KLMDeviceType>();
				KLMAuthorizationException aex =  null;
				for (Iterator it = temp.iterator(); it.hasNext(); ) {
					try {
						KLMDeviceType dType = (KLMDeviceType)it.next();
						authService.checkPermission(user, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(dType));
						result.add(dType); 
					} catch (KLMAuthorizationException ex) {
						debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ex);
						aex = ex;
					}
				}
				
				if (result.isEmpty() && aex!= null)
					throw aex;
				
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", result.toString());
				return result;
			
			}
			catch(KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", searchTemplate.toString(), e);
				throw e;
			}
			finally {
				debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			}
	}
	
}
