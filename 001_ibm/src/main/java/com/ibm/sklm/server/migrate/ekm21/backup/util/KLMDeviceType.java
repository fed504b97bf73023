/*
 * Holds one device type record (instance id, name, role, version, base family id and extra
 * properties) and two enums that give each built-in device type and base device family a numeric
 * id. The LTO, 3592, DS8K, DS5K and generic names come from a resource bundle read when the class
 * loads; the enums and the name-to-id maps read those same strings. Every id is an enum ordinal,
 * so the map lookups and the index lookups agree only while the declaration order stays fixed.
 * KLMDeviceType stores its family as a plain int and resolves it by indexing
 * BaseDeviceFamily.values().
 */
package com.ibm.sklm.server.migrate.ekm21.backup.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class KLMDeviceType implements Serializable {

	private static final long serialVersionUID = 9017743368012751979L;
	
	public static final int DEVICE_TYPE_BASE = 0;
	public static final int DEVICE_TYPE_DERIVED = 1;
    public static final int DEVICE_TYPE_BASE_AND_DERIVED = 2;

	/**
	 * The bundle is loaded once during class initialization, and getString throws
	 * MissingResourceException for an absent key. Either failure stops the class from
	 * initializing, so every device name below would be unavailable.
	 */
	public static final ResourceBundle properties = ResourceBundle.getBundle( "com.ibm.sklm.server.migrate.ekm21.common.vendordata" );
	public static final String device_generic = properties.getString( "device_generic" );
	public static final String device_lto = properties.getString( "device_lto" );
	public static final String device_jag = properties.getString( "device_jag" );
	public static final String device_ds8k = properties.getString( "device_ds8k" );
	public static final String device_ds5k = properties.getString( "device_ds5k" );
	/**
	 * Unlike the bundle-backed names, this one is fixed in code, so its value does not depend on
	 * the installed resource file.
	 */
	public static final String device_many_devices_to_many_keys = "GPFS";

	// Below is used for internal devices.
	public static final String device_internal = "INTERNAL";

	/**
	 * A value of -1 marks an id that has not been set yet. derivedFrom holds a BaseDeviceFamily
	 * ordinal, and instanceId also serves as the hash code.
	 */
	private int instanceId = -1;
	private int derivedFrom = -1;

	private String name = null;
	private String roleName = null;
	private int version = -1;
	private Properties extendedProperties = null;

	public int getBaseDeviceFamily() {
		return derivedFrom;
	}

	/**
	 * Indexes values() directly, so the default -1 or any id outside 0 to 12 throws
	 * ArrayIndexOutOfBoundsException. BaseDeviceFamily.getFamilyName(int) returns null for the
	 * same ids instead.
	 */
	public String getBaseDeviceFamilyName() {
		return (BaseDeviceFamily.values()[derivedFrom].getFamilyName());
	}

	public void setBaseDeviceFamily(int id) {
		derivedFrom = id;
	}

	public String getName(){
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public int getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}
	public Properties getExtendedProperties() {
		return extendedProperties;
	}
	public void setExtendedProperties(Properties extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * First rejects any pair where one side of name, roleName or extendedProperties is null and
	 * the other is not; two nulls count as a match. Then compares the non-null values and finally
	 * the three ints. For example, two records that both have a null name, the same role and the
	 * same ids are equal.
	 */
	public boolean equals( Object oTarget ) {
		if( oTarget == null || !( oTarget instanceof KLMDeviceType ) ) {
			return false;
		}
		KLMDeviceType target = (KLMDeviceType)oTarget;
		boolean checkFurther = true;
		if( name == null && target.name != null ) return false;
		if( name != null && target.name == null ) return false;
		if( roleName == null && target.roleName != null ) return false;
		if( roleName != null && target.roleName == null ) return false;
		if( extendedProperties == null && target.extendedProperties != null ) return false;
		if( extendedProperties != null && target.extendedProperties == null ) return false;

		if( name != null && target.name != null ) checkFurther = name.equals( target.name );
		if( checkFurther == false ) return( false );
		if( roleName != null && target.roleName != null ) checkFurther = roleName.equals( target.roleName );
		if( checkFurther == false ) return( false );
		if( extendedProperties != null && target.extendedProperties != null ) {
			checkFurther = extendedProperties.equals( target.extendedProperties );
		}
		if( checkFurther == false ) return( false );

		return( instanceId == target.instanceId ) && ( derivedFrom == target.derivedFrom ) && ( version == target.version );
	}

	/**
	 * Agrees with equals because equal records must share instanceId. Records that differ in every
	 * other field but share an id all land in the same hash bucket.
	 */
	public int hashCode() {
		return instanceId;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "KLMDeviceType [" );
        sb.append( "\n  uuid = " + instanceId );
		sb.append( "\n  name = " + name );
		sb.append( "\n  derivedFrom = " + derivedFrom );
		sb.append( "\n  roleName = " + roleName );
		// Properties is a Hashtable, so keys print in hash order rather than insertion order.
		sb.append( "\n\t  extendedProperties:" );
		if( extendedProperties != null ) {
			for( Object key: extendedProperties.keySet() ) {
				Object value = extendedProperties.get( key );
				sb.append( "\n\t\t  " + key + "(" + value + ")" );
			}
		}
		sb.append( "\n  version = " + version );
		sb.append( "\n]" );

        return( sb.toString() );
	}

    /**
     * Each constant's ordinal is its device type id, for example UNKNOWN is 0 and SYSLOG is 13.
     * Inserting or reordering constants changes the ids that getDefaultDeviceTypeId and
     * getDefaultDeviceTypeName hand out.
     */
    public enum DefaultDeviceType {

		UNKNOWN( 		"UNKNOWN",       BaseDeviceFamily.INTERNAL,      null ),
		TS3592( 		device_jag,      BaseDeviceFamily.TS3592,        device_jag ),
		LTO(			device_lto,      BaseDeviceFamily.LTO,           device_lto ),
		DS8K(		    device_ds8k,     BaseDeviceFamily.DS8K,          device_ds8k ),
		DS5K( 			device_ds5k,     BaseDeviceFamily.DS5K,          device_ds5k ),
		GENERIC( 		device_generic,  BaseDeviceFamily.GENERIC,       device_generic ),
		UNSET(			"UNSET",  	     BaseDeviceFamily.INTERNAL,      null ),
		SSL(			"SSLSERVER",     BaseDeviceFamily.INTERNAL,      "CONFIG" ),
		SSLClient(		"SSLCLIENT",     BaseDeviceFamily.INTERNAL,      "CONFIG" ),
		SPIKE(			"IKEV2SERVER",   BaseDeviceFamily.INTERNAL,      "CONFIG" ),
		SPIKEClient(	"IKEV2CLIENT",   BaseDeviceFamily.INTERNAL,      "CONFIG" ),
		CONFLICTED(		"CONFLICTED",    BaseDeviceFamily.INTERNAL,	     null ),
		ManyDevicesToManyKeys( device_many_devices_to_many_keys, BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS, device_many_devices_to_many_keys ),
		SYSLOG(			"SYSLOG",        BaseDeviceFamily.INTERNAL,      "CONFIG" );

		private String deviceTypeName = null;
		private BaseDeviceFamily baseDeviceFamily = null;
		private String roleName = null;
    	/**
    	 * Maps deviceTypeName to ordinal. If two constants resolve to the same name, the later put
    	 * in the static block wins.
    	 */
    	private static Map<String, Integer> basicFamilyNamesMap = new HashMap<String, Integer>(12);
        public static final int INVALID_DEVICE_TYPE_ID = -1;

		// Do not forget to add items in basicFamilyNamesMap when adding new enum
    	static {
    		basicFamilyNamesMap.put( DefaultDeviceType.UNKNOWN.deviceTypeName, DefaultDeviceType.UNKNOWN.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.TS3592.deviceTypeName, DefaultDeviceType.TS3592.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.LTO.deviceTypeName, DefaultDeviceType.LTO.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.DS8K.deviceTypeName, DefaultDeviceType.DS8K.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.DS5K.deviceTypeName, DefaultDeviceType.DS5K.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.GENERIC.deviceTypeName, DefaultDeviceType.GENERIC.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.UNSET.deviceTypeName, DefaultDeviceType.UNSET.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.SSL.deviceTypeName, DefaultDeviceType.SSL.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.SSLClient.deviceTypeName, DefaultDeviceType.SSLClient.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.SYSLOG.deviceTypeName, DefaultDeviceType.SYSLOG.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.SPIKE.deviceTypeName, DefaultDeviceType.SPIKE.ordinal() ); 
    		basicFamilyNamesMap.put( DefaultDeviceType.SPIKEClient.deviceTypeName, DefaultDeviceType.SPIKEClient.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.CONFLICTED.deviceTypeName, DefaultDeviceType.CONFLICTED.ordinal() );
    		basicFamilyNamesMap.put( DefaultDeviceType.ManyDevicesToManyKeys.deviceTypeName, DefaultDeviceType.ManyDevicesToManyKeys.ordinal() );
    	}

    	DefaultDeviceType( String deviceTypeName, BaseDeviceFamily baseDeviceFamily, String roleName) {
    		this.deviceTypeName = deviceTypeName;
    		this.baseDeviceFamily = baseDeviceFamily;
    		this.roleName = roleName;
    	}

		public String getDeviceTypeName() {
			return deviceTypeName;
		}

		public BaseDeviceFamily getBaseDeviceFamily() {
			return baseDeviceFamily;
		}

		public String getRoleName() {
			return roleName;
		}

		/**
		 * Returns the ordinal stored for the name, or -1 when the name is absent, including for
		 * null. For example, "SYSLOG" gives 13.
		 */
		public static int getDefaultDeviceTypeId( String deviceTypeName ) {
			Integer id = basicFamilyNamesMap.get( deviceTypeName );

			return( (id != null)? id : INVALID_DEVICE_TYPE_ID );
		}

		public static String getDefaultDeviceTypeName( int deviceTypeId ) {
			String deviceTypeName = null;

			// The bounds check turns ids outside 0 to 13 into null instead of an exception. For
			// example, 13 gives "SYSLOG" and 14 gives null.
			if( deviceTypeId >= 0 && deviceTypeId < DefaultDeviceType.values().length ) {
				deviceTypeName = DefaultDeviceType.values()[deviceTypeId].deviceTypeName;
			}

			return( deviceTypeName );
		}
    }

    /**
     * FILLER6 to FILLER11 occupy ordinals 6 to 11, which gives MANY_DEVICES_TO_MANY_KEYS the
     * ordinal 12. Because the id is the ordinal, removing the fillers would change that id.
     */
    public enum BaseDeviceFamily {

        INTERNAL( 	"INTERNAL" ),
        TS3592( 	device_jag ),
        LTO(		device_lto ),
        DS8K(		device_ds8k ),
        DS5K( 		device_ds5k ),
        GENERIC( 	device_generic ),
        FILLER6(	"filler6" ),
        FILLER7(	"filler7" ),
        FILLER8(	"filler8" ),
        FILLER9(	"filler9" ),
        FILLER10(	"filler10" ),
        FILLER11(	"filler11" ),
        MANY_DEVICES_TO_MANY_KEYS( device_many_devices_to_many_keys );

    	private String familyName = null;
    	// Do not forget to add items in familyNamesMap when adding new enum
    	private static Map<String, Integer> familyNamesMap = new HashMap<String, Integer>(6);
        public static final int INVALID_FAMILY_ID = -1;

        static {
        	familyNamesMap.put( BaseDeviceFamily.INTERNAL.familyName, BaseDeviceFamily.INTERNAL.ordinal() );
        	familyNamesMap.put( TS3592.familyName, TS3592.ordinal() );
        	familyNamesMap.put( LTO.familyName, LTO.ordinal() );
        	familyNamesMap.put( DS8K.familyName, DS8K.ordinal() );
        	familyNamesMap.put( DS5K.familyName, DS5K.ordinal() );
        	familyNamesMap.put( GENERIC.familyName, GENERIC.ordinal() );
        	familyNamesMap.put( MANY_DEVICES_TO_MANY_KEYS.familyName, MANY_DEVICES_TO_MANY_KEYS.ordinal() );
        }

        BaseDeviceFamily( String familyName ) {
            this.familyName = familyName;
        }

        public String getFamilyName() {
            return familyName;
        }

		/**
		 * Looks up the name and returns its ordinal, or -1 when the name is unknown. For example,
		 * "INTERNAL" gives 0.
		 */
		public static int getFamilyId( String familyName ) {
			if( familyNamesMap.containsKey( familyName ) ) {
				return( familyNamesMap.get( familyName ).intValue() );
	 		} else return INVALID_FAMILY_ID;
		}

		public static String getFamilyName( int familyId ) {

	 		// Accepts ids from 0 to values().length - 1, currently 0 to 12. Any other id returns
	 		// null rather than throwing.
	 		if( familyId >= 0 && familyId <= BaseDeviceFamily.values().length - 1 ) {
	 			return( BaseDeviceFamily.values()[familyId].familyName );
	 		}

	 		return( null );
		}
    }

}
