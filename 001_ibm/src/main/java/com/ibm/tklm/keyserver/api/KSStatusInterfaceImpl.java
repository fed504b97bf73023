/*
 * Reports key-server status to callers in three ways: per-device-family status sets built from
 * device-type attributes and the device list, start-up checks read from the EKMServer singleton,
 * and configuration values copied into Properties. The statics debug, config and devService are
 * shared by every instance and are assigned only in init, which the constructor runs, so the
 * status methods rely on an instance having been built first. Property keys come from a string
 * table filled once when the class loads. Each family report reads the family's attribute set,
 * derives flags from it, then scans the device list for a matching base family.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSStatusInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.keyserver.ekm.EKMServer;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

public class KSStatusInterfaceImpl extends KSStatusInterface {
	
	/**
	 * Shared by all instances; each new instance reassigns these three through init.
	 */
	static KMSDebug debug;
	static Config config;
	static DeviceService devService;

	/**
	 * Passed as the class-name argument when getKMIPStatus traces a failure.
	 */
	final static String CLASSNAME;

	// Property keys and names, stored encoded and decoded once at class load
	private static final String[] strings = new String[21];

	static {
		// Runs at class initialization, so the table and CLASSNAME are filled before any
		// constructor or method can read them.
		CLASSNAME = decode("");
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
	}

	// Reverses the XOR encoding applied to the string table
	private static String decode(String encoded) {
		// Each character is XORed with a key picked by its position mod 5 from a fixed five-key
		// cycle; XOR undoes itself, so the same cycle reverses the encoding. For example, position
		// 7 gives 7 % 5 = 2 and key 71, and position 9 gives 4 and falls to the default key 122.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 69;
				break;
			case 1:
				key = 22;
				break;
			case 2:
				key = 71;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 122;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal decoded keys share one String instance.
		return new String(chars).intern();
	}

	
	/**
	 * Every construction reruns init, replacing the shared config and device service for all
	 * instances.
	 */
	public KSStatusInterfaceImpl() throws KLMException {
		init(); 
	}

	/**
	 * The config object named by strings[20] is loaded from the server config file before the
	 * device service is fetched. Any failure is rethrown as KLMException carrying only the
	 * localized message.
	 */
	private void init() throws KLMException {
		try {

			debug = KMSDebug.getInstance();
			config = Config.getInstance(strings[20]);
			
			config.init(TKLMUtil.getConfigFile());
			devService = ServiceFactory.getDeviceService();

		} catch (Exception e) {
			throw new KLMException(e.getLocalizedMessage());
		}
	}

	/**
	 * Builds five Boolean flags for the TS3592 family. A and B are set when their attribute keys
	 * are present, and the backup-mode attribute picks the compatible or dual flag. The last flag
	 * is set by scanning the device list. The no-argument overload passes a null session.
	 */
	public Properties getJagStatus(KLMUserSession useSession) throws KLMException {

		Properties properties;

		boolean aDeviceCreated = false;
		boolean bDeviceCreated = false;
		boolean compBackupMode = false;
		boolean dualBackupMode = false;
		boolean tsDeviceCreated = false;
		
		int backupMode = 0;
		
		Properties jagProps = devService.getDeviceTypeAttributes(useSession, KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
		
		String aDev = jagProps.getProperty(strings[14]);
		String bDev = jagProps.getProperty(strings[12]);

		// check if A jag and B jag are created
		aDeviceCreated = (aDev != null) ? true:false;
		bDeviceCreated = (bDev != null) ? true:false;
		
		String mode = jagProps.getProperty(strings[3]);
		// A missing mode counts as 0, so both mode flags stay false. Example: "2" gives dual true
		// and compatible false. A non-numeric value makes parseInt throw NumberFormatException,
		// which is not caught here.
		backupMode = (mode != null) ? Integer.parseInt(mode) :0;
		
		// check if jag backup mode is set to "Compatible"
		compBackupMode = (backupMode == 1 ) ? true : false;
		
		// check if jag backup mode is set to "Dual"
		dualBackupMode =  (backupMode == 2 )? true : false;

		
		Hashtable<String, String> tempMap = new Hashtable<String, String>();
		tempMap.put(strings[16], KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName() );
		
		// Each returned device's type is looked up one at a time; the loop does not stop at the
		// first match.
		Collection<KLMDevice> result = devService.listDevices(useSession, (String) null );
		
		// check if any device of the TS3592 family exists
		if(result != null && !result.isEmpty() ){
			
			for(KLMDevice entry : result){
				
				int deviceType = entry.getDeviceType();
				
				KLMDeviceType devType = devService.lookupDeviceType(useSession, deviceType);
				
				if(devType != null ) {
					// Compares the type's base-family ordinal, so derived types in the TS3592
					// family also count.
					if( devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
						tsDeviceCreated = true;
					}
				}
			}
		}

		// Values are Boolean objects, not Strings, so callers must read them with get; getProperty
		// returns null for non-String values.
		properties = new Properties();
		properties.put(strings[15], aDeviceCreated);
		properties.put(strings[13], bDeviceCreated);
		properties.put(strings[4], compBackupMode);
		properties.put(strings[2], dualBackupMode);
		properties.put(strings[1], tsDeviceCreated);

		return properties;
	}

	/**
	 * Same steps as getJagStatus, but for the DS8K type and family. It writes to the same output
	 * keys, so the result can only be told apart by which method was called.
	 */
	public Properties getDs8kStatus(KLMUserSession useSession ) throws KLMException {

		Properties properties;

		boolean aDeviceCreated = false;
		boolean bDeviceCreated = false;
		boolean compBackupMode = false;
		boolean dualBackupMode = false;
		boolean ds8kDeviceCreated = false;
		
		int backupMode = 0;
		
		Properties ds8kProps = devService.getDeviceTypeAttributes(useSession, KLMDeviceType.DefaultDeviceType.DS8K.ordinal());
		
		String aDev = ds8kProps.getProperty(strings[14]);
		String bDev = ds8kProps.getProperty(strings[12]);

		// check if A and B devices are created
		aDeviceCreated = (aDev != null) ? true:false;
		bDeviceCreated = (bDev != null) ? true:false;
		
		String mode = ds8kProps.getProperty(strings[3]);
		backupMode = (mode != null) ? Integer.parseInt(mode) :0;
		
		// check if backup mode is set to "Compatible"
		compBackupMode = (backupMode == 1 ) ? true : false;
		
		// check if backup mode is set to "Dual"
		dualBackupMode =  (backupMode == 2 )? true : false;

		
		Hashtable<String, String> tempMap = new Hashtable<String, String>();
		tempMap.put(strings[16], KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName() );
		
		Collection<KLMDevice> result = devService.listDevices(useSession, (String) null );
		
		// check if any device of the DS8K family exists
		if(result != null && !result.isEmpty() ){
			
			for(KLMDevice entry : result){
				
				int deviceType = entry.getDeviceType();
				
				KLMDeviceType devType = devService.lookupDeviceType(useSession, deviceType);
				
				if(devType != null ) {
					if( devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
						ds8kDeviceCreated = true;
					}
				}
			}
		}

		properties = new Properties();
		properties.put(strings[15], aDeviceCreated);
		properties.put(strings[13], bDeviceCreated);
		properties.put(strings[4], compBackupMode);
		properties.put(strings[2], dualBackupMode);
		properties.put(strings[1], ds8kDeviceCreated);

		return properties;
	}

	/**
	 * The no-argument overloads all delegate with a null session.
	 */
	public Properties getJagStatus() throws KLMException {
		return getJagStatus(null);
	}
	
	public Properties getLTOStatus() throws KLMException {
		return 	getLTOStatus(null);
	}

	public Properties getDS5KStatus () throws KLMException {
		return 	getDS5KStatus(null);
	}

	public Properties getDs8kStatus () throws KLMException {
		return 	getDs8kStatus(null);
	}

	/**
	 * Four flags instead of five: one storage-device flag replaces the A/B pair, and the family
	 * flag comes from a scan for LTO devices.
	 */
	public Properties getLTOStatus(KLMUserSession useSession) throws KLMException {

		Properties properties;

		boolean storageDeviceCreated = false;
		boolean compBackupMode = false;
		boolean dualBackupMode = false;
		boolean ltoDeviceCreated = false;
		int backupMode = 0;

		Properties propertiesValue = devService.getDeviceTypeAttributes(useSession,KLMDeviceType.DefaultDeviceType.LTO.ordinal());
		
		String storageDeviceAlias = propertiesValue.getProperty(strings[0]);
		
		// Unlike the A/B checks, an empty alias here counts as not created; the alias must be
		// present and non-empty.
		storageDeviceCreated = (storageDeviceAlias != null && storageDeviceAlias.toString().length() > 0 ) ? true : false;

		String modeInProperties = propertiesValue.getProperty(strings[3]);

		backupMode = (modeInProperties != null) ? Integer.parseInt(modeInProperties) : 0;
		
		// check if backup mode is set to "Compatible"
		compBackupMode = (backupMode == 1 ) ? true : false;
		
		// check if backup mode is set to "Dual"
		dualBackupMode =  (backupMode == 2 )? true : false;

		// check if any device of the LTO family exists
		Collection<KLMDevice> result = devService.listDevices(useSession, (String) null );
		
		if(result != null && !result.isEmpty() ){
			
			for(KLMDevice entry : result){
				
				int deviceType = entry.getDeviceType();
				
				KLMDeviceType devType = devService.lookupDeviceType(useSession, deviceType);
				
				if(devType != null ) {
					if( devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
						ltoDeviceCreated = true;
					}
				}
			}
		}

		properties = new Properties();
		properties.put(strings[5], storageDeviceCreated);
		properties.put(strings[4], compBackupMode);
		properties.put(strings[2], dualBackupMode);
		properties.put(strings[1], ltoDeviceCreated);

		return properties;
	}

	/**
	 * Same steps as getLTOStatus, applied to the DS5K type and family.
	 */
	public Properties getDS5KStatus(KLMUserSession useSession ) throws KLMException {

		Properties properties;

		boolean storageDeviceCreated = false;
		boolean compBackupMode = false;
		boolean dualBackupMode = false;
		boolean ds5kDeviceCreated = false;
		int backupMode = 0;

		Properties propertiesValue = devService.getDeviceTypeAttributes(useSession,KLMDeviceType.DefaultDeviceType.DS5K.ordinal());
		
		String storageDeviceAlias = propertiesValue.getProperty(strings[0]);
		
		storageDeviceCreated = (storageDeviceAlias != null && storageDeviceAlias.toString().length() > 0 ) ? true : false;

		String modeInProperties = propertiesValue.getProperty(strings[3]);

		backupMode = (modeInProperties != null) ? Integer.parseInt(modeInProperties) : 0;
		
		// check if backup mode is set to "Compatible"
		compBackupMode = (backupMode == 1 ) ? true : false;
		
		// check if backup mode is set to "Dual"
		dualBackupMode =  (backupMode == 2 )? true : false;

		// check if any device of the DS5K family exists
		Collection<KLMDevice> result = devService.listDevices(useSession, (String) null );
		
		if(result != null && !result.isEmpty() ){
			
			for(KLMDevice entry : result){
				
				int deviceType = entry.getDeviceType();
				
				KLMDeviceType devType = devService.lookupDeviceType(useSession, deviceType);
				
				if(devType != null ) {
					if( devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
						ds5kDeviceCreated = true;
					}
				}
			}
		}

		properties = new Properties();
		properties.put(strings[5], storageDeviceCreated);
		properties.put(strings[4], compBackupMode);
		properties.put(strings[2], dualBackupMode);
		properties.put(strings[1], ds5kDeviceCreated);

		return properties;
	}
	
	/**
	 * True only when the state equals EKMServer.STARTED; any other state value gives false.
	 */
	public boolean getKeyStoresInitializedState() throws KLMException {
		 
		int state = EKMServer.getInstance().getEKMKeyStoresInitd();
		
		if(state == EKMServer.STARTED){
			return true;
		} 
		return false;
	}

	/**
	 * Same STARTED check, applied to the SSL transport state.
	 */
	public boolean getSSLTransportsInitializedState() throws KLMException {
		
		int state = EKMServer.getInstance().getSslTransportStarted();
		
		if(state == EKMServer.STARTED){
			return true;
		} 
		return false;
	}

	/**
	 * Same STARTED check, applied to the TCP transport state.
	 */
	public boolean getTCPTransportsInitializedState() throws KLMException {
		
		int state = EKMServer.getInstance().getTcpTransportStarted();
		
		if(state == EKMServer.STARTED){
			return true;
		} 
		return false;
	}

	/**
	 * Copies three configuration entries out under the same keys they are read with.
	 */
	public Properties getTransportProperties() throws KLMException {

		String plainPortValue = (String)config.get(strings[19]);

		String sslPortValue = (String)config.get(strings[18]);

		String autoStartValue = (String)config.get(strings[17]);

		Properties properties = new Properties();

		// Each value is added only when present because Properties, a Hashtable, throws
		// NullPointerException on a null value; missing entries are simply absent from the result.
		if( plainPortValue != null )
			properties.put(strings[19], plainPortValue);

		if( sslPortValue != null )
			properties.put(strings[18], sslPortValue);

		if( autoStartValue != null )
			properties.put(strings[17], autoStartValue);

		return properties;
	}

	/**
	 * Returns the configured value under its own key, or an empty set if it is not configured.
	 */
	public Properties getSPIKEStatus() throws KLMException {
		
		String spike_props_file = (String)config.get(strings[10]);
		
		Properties properties = new Properties();

		if( spike_props_file != null )
			properties.put(strings[10], spike_props_file);
		
		return properties;
	}

	/**
	 * Builds the same result as getSPIKEStatus from the same configuration key.
	 */
	public Properties getSPIKEProperties() throws KLMException {
		
		String spike_props_file = (String)config.get(strings[10]);
		
		Properties properties = new Properties();

		if( spike_props_file != null )
			properties.put(strings[10], spike_props_file);

		return properties;

	}
	
	/**
	 * Loads the class named in strings[8] and invokes its public no-argument method from
	 * strings[7] with a null target, which works only for a static method. The result is cast to
	 * Boolean.
	 */
	public boolean getKMIPStatus() throws KLMException {
		boolean result = false;
		
		try {
			Object obj = null;
			
			// resolved by reflection so no compile-time dependency on the KMIP classes is needed
			Class<?> clazz = Class.forName(strings[8]);
			
			Method method = clazz.getMethod(strings[7]);
			
			obj = method.invoke(null);
			
			Boolean resObj = (Boolean)obj;
			
			// If the method returns null, unboxing throws NullPointerException, which is caught
			// below like any other failure.
			result = resObj.booleanValue();
			
		} catch (Exception e ) {
			// Every failure is traced and then rethrown, so this method returns false only when
			// the invoked method itself reports false.
			debug.trace(strings[6], CLASSNAME, strings[9], e);
			throw new KLMException(e.getMessage());
		}
		return result;
	}

	/**
	 * Copies the single configured KMIP entry under its own key, omitting it when it is absent.
	 */
	public Properties getKMIPProperties() throws KLMException {

		String KMIPPropertyFileName = (String)config.get(strings[11]);

		Properties properties = new Properties();

		if( KMIPPropertyFileName != null )
			properties.put(strings[11], KMIPPropertyFileName);
		
		return properties;
	}
}
