/*
 * Shared names for backup manifest attributes, plus two enums that classify each item: ITEM_TYPE
 * for what the item holds and BACKUP_TYPE for how it is stored. Manifest sections carry these enum
 * names as plain strings, and the static lookups map such strings back to constants.
 */
package com.ibm.sklm.server.migrate.backup;

public interface BackupType {

    /**
     * Interface fields are implicitly public, static and final, so lines without those modifiers
     * behave exactly like the ones that have them.
     */
    static final String MANIFEST_ATTRIBUTE_TKLM_ITEM_TYPE  = "ITEM-TYPE";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_TYPE  = "BACKUP-TYPE";
    
    /**
     * ExportHandler writes EXTRA_ATTR=INTERNAL into the section of any item whose entry name
     * contains "!INTERNAL".
     */
    public static final String MANIFEST_ATTRIBUTE_EXTRA_ATTR = "EXTRA_ATTR";
    public static final String MANIFEST_ATTRIBUTE_INTERNAL = "INTERNAL";
    
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_FILE_PATH = "FILE-PATH";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_SOURCE_OSTYPE   = "SOURCE-OS-TYPE";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_TIMESTAMP       = "BACKUP_TIMESTAMP";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_SOURCE_OS_DESCRIPTION = "SOURCE-OS-DESCRIPTION";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_VERSION         = "BACKUP-VERSION";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_CRC32           = "BACKUP-CRC32";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_PRODUCT_VERSION = "PRODUCT-VERSION";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_DESCRIPTION     = "DESCRIPTION";
    static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_PRODUCT_HOME    = "PRODUCT-HOME";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_CREATED_BY    = "CREATED-BY";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_PBE_ALGORITHM = "PBE_ALGORITHM";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ALGORITHM     = "ALGORITHM";
    	
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_PROCESS_TYPE = "BACKUP-PROCESS-TYPE";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_IDENTIFIER   = "BACKUP-IDENTIFIER";
    public static final String BACKUP_PROCESS_TYPE_HSM = "HSM";

    static final String MANIFEST_ATTRIBUTE_TKLM_DB2INSTANCE = "DB2INSTANCE";
    
    static final String CONTENT = "SKLM BACKUP";
    static final String AUTHOR = "Example Vendor";
    static final String MANIFEST_VERSION = "1.0";
    
    public static final String BACKUP_VERSION = "1.0";
    
    /**
     * Per-item section attributes; ExportHandler fills them from the file's length, its
     * last-modified time in GMT, and its path.
     */
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_FILE_SIZE = "FILE-SIZE";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_FILE_DATE = "FILE-DATE";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_ORIGINAL_FILE_PATH = "ORIGINAL-FILE-PATH";

    // attributes of a database item
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_DBTYPE = "DBTYPE";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_DBVERSION = "DBVERSION";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_TIMESTAMP = "TIMESTAMP";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_ROLLFORWARD_STOPTIME = "ROLLFORWARD_STOPTIME";
    public static final String MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_BACKUP_DIRECTORY = "BACKUP_DIRECTORY";

    // constants for attribute MANIFEST_ATTRIBUTE_TKLM_ITEM_TYPE
    public static enum ITEM_TYPE 
    {
		UNKNOWN, 
		KEYSTORE, 
		CONFIG, 
		META_DATA;
		
		/**
		 * The match is exact and case-sensitive, so "keystore" gives UNKNOWN. A null argument
		 * throws NullPointerException from equals.
		 */
		public static ITEM_TYPE getITEM_TYPE(String itemType) {
			if (itemType.equals(KEYSTORE.name())) return KEYSTORE;
			if (itemType.equals(CONFIG.name())) return CONFIG;
			if (itemType.equals(META_DATA.name())) return META_DATA;
			return UNKNOWN;
		}
    };
    
    // constants for attribute MANIFEST_ATTRIBUTE_TKLM_BACKUP_TYPE
    public static enum BACKUP_TYPE 
    {
		UNKNOWN, 
		DATABASE, 
		DATABASE_DEPENDENT, 
		FILE;

		/**
		 * Despite its parameter name, this compares against BACKUP_TYPE names. Note that
		 * JarFileUtils treats any backup type starting with DATABASE, including
		 * DATABASE_DEPENDENT, as a database item.
		 */
		public static BACKUP_TYPE getBACKUP_TYPE(String itemType) 
		{
			if (itemType.equals(DATABASE.name())) return DATABASE;
			if (itemType.equals(DATABASE_DEPENDENT.name())) return DATABASE_DEPENDENT;
			if (itemType.equals(FILE.name())) return FILE;
			return UNKNOWN;
		}
    };
}
