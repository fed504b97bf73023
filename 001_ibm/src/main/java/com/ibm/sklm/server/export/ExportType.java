/*
 * Defines the attribute-name strings and fixed literal values used to describe an export, plus two
 * enums that turn stored text back into item kinds and export kinds. The constants fall into four
 * groups: archive-wide attributes, per-item database attributes, key group attributes and per-file
 * attributes. Both enum lookups compare the input against each constant's name, case-sensitively,
 * and return UNKNOWN when nothing matches. A constant added to either enum is therefore only
 * recognised once its lookup chain is extended too.
 */
package com.ibm.sklm.server.export;

public interface ExportType {
    public static final String CONTENT = "SKLM EXPORT";
    public static final String EXPORT_VERSION = "1.0";
    /**
     * The string value, not the constant name, is the key. For example,
     * MANIFEST_ATTRIBUTE_EXPORT_TIMESTAMP is "EXPORT_TIMESTAMP" with an underscore, while most
     * neighbours such as "EXPORT-VERSION" use hyphens, so readers and writers must use these
     * constants rather than spell keys themselves.
     */
    public static final String MANIFEST_ATTRIBUTE_ITEM_TYPE = "ITEM-TYPE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_TYPE = "EXPORT-TYPE";
    public static final String MANIFEST_ATTRIBUTE_EXTRA_ATTR = "EXTRA_ATTR";
    public static final String MANIFEST_ATTRIBUTE_INTERNAL = "INTERNAL";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_UUID = "UUID";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_FILE_PATH = "FILE-PATH";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_SOURCE_OSTYPE = "SOURCE-OS-TYPE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_TIMESTAMP = "EXPORT_TIMESTAMP";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_SOURCE_OS_DESCRIPTION = "SOURCE-OS-DESCRIPTION";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_SOURCE_MACHINE_IP = "SOURCE-MACHINE-IP";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_VERSION = "EXPORT-VERSION";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_CRC32 = "EXPORT-CRC32";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_PRODUCT_VERSION = "PRODUCT-VERSION";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_DESCRIPTION = "DESCRIPTION";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_PRODUCT_HOME = "PRODUCT-HOME";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_CREATED_BY = "CREATED-BY";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_PBE_ALGORITHM = "PBE_ALGORITHM";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ALGORITHM = "ALGORITHM";
    public static final String MANIFEST_ATTRIBUTE_DB2INSTANCE = "DB2INSTANCE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_PROCESS_TYPE = "EXPORT-PROCESS-TYPE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_IDENTIFIER = "EXPORT-IDENTIFIER";

    public static final String AUTHOR = "Example Vendor";
    /**
     * These are literal version values rather than attribute names; nothing here derives or
     * compares them.
     */
    public static final String MANIFEST_VERSION = "1.0";
    public static final String BACKUP_VERSION = "1.0";

    /**
     * Per-item keys, whose names mark them as database attributes. "TIMESTAMP" here is a different
     * key from the archive-wide "EXPORT_TIMESTAMP".
     */
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_DBTYPE = "DBTYPE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_DBVERSION = "DBVERSION";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_TIMESTAMP = "TIMESTAMP";

    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_ROLLFORWARD_STOPTIME = "ROLLFORWARD_STOPTIME";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_BACKUP_DIRECTORY = "BACKUP_DIRECTORY";

    /**
     * Kinds of exported item. UNKNOWN is the fallback for text the lookup does not recognise.
     */
    public enum ITEM_TYPE {
        UNKNOWN, KEYSTORE, CONFIG, KEYGROUP, SUMMARY, META_DATA;
        /**
         * Exact, case-sensitive match on the enum name: "CONFIG" gives CONFIG, "config" gives
         * UNKNOWN. Because equals is called on the input, a null argument throws
         * NullPointerException.
         */
        public static ITEM_TYPE getITEM_TYPE(String s) {
            if (s.equals(KEYSTORE.name())) {
                return KEYSTORE;
            } else if (s.equals(CONFIG.name())) {
                return CONFIG;
            } else if (s.equals(META_DATA.name())) {
                return META_DATA;
            } else if (s.equals(KEYGROUP.name())) {
                return KEYGROUP;
            } else if (s.equals(SUMMARY.name())) {
                return SUMMARY;
            } else {
                return UNKNOWN;
            }
        }
    };

    /**
     * Kinds of export. UNKNOWN is only ever returned as a fallback and is never matched
     * explicitly.
     */
    public enum EXPORT_TYPE {
        UNKNOWN, DATABASE, DATABASE_DEPENDENT, FILE;

        /**
         * Same matching rules as the item lookup: exact case, "UNKNOWN" or any other unmatched
         * text falls through to UNKNOWN, and null input throws NullPointerException.
         */
        public static EXPORT_TYPE getEXPORT_TYPE(String s) {
            if (s.equals(DATABASE.name())) {
                return DATABASE;
            } else if (s.equals(DATABASE_DEPENDENT.name())) {
                return DATABASE_DEPENDENT;
            } else if (s.equals(FILE.name())) {
                return FILE;
            }
            return EXPORT_TYPE.UNKNOWN;
        }
    };

    /**
     * Key group attributes share the "KEYGROUP_" prefix and use underscores throughout.
     */
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_UUID = "KEYGROUP_UUID";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_NAME = "KEYGROUP_NAME";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_TYPE = "KEYGROUP_TYPE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_REF_ID = "KEYGROUP_REF_ID";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_BASEFAMILY_ID = "KEYGROUP_BASEFAMILY_ID";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_GROUP_MEMBERS = "KEYGROUP_GROUP_MEMBERS";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_DESCRIPTION = "KEYGROUP_DESCRIPTION";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_DEVICES_LIST = "KEYGROUP_DEVICES_LIST";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_KEYS_LIST = "KEYGROUP_KEYS_LIST";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_CERT_LIST = "KEYGROUP_CERT_LIST";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_KG_LTOKEYGROUP_LIST = "KEYGROUP_LTOKEYGROUP_LIST";

    /**
     * Per-file item keys use hyphens, unlike the key group block above.
     */
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_FILE_SIZE = "FILE-SIZE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_FILE_DATE = "FILE-DATE";
    public static final String MANIFEST_ATTRIBUTE_EXPORT_ITEM_ORIGINAL_FILE_PATH = "ORIGINAL-FILE-PATH";
}
