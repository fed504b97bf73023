package com.ibm.sklm.server.migrate.v2v.common;

/**
 * Table names of the version-to-version migration: the tables of the target (2.7) schema, the
 * tables that have a custom data handler when migrating from version 1.x and 2.x, and the tables
 * whose rows come from the shipped master data (/masterData/<TABLE>.xml) instead of the backup.
 */
public interface Constants {

	public static enum TGT_DB_TABLES {
		KMT_TEMPL, KMT_SCH_LMGR, KMT_SCH_LMPR, KMT_SCH_TASK, KMT_SCH_TREG, KMT_METADATA,
		KMT_NOTIFICATION_POLICY, KMT_POLICY, KMT_LICENSE, KMT_BACKUP, KMT_DEVAUDIT, KMT_MACHINE,
		KMT_DEVICE, KMT_KEYPOLICY_RN, KMT_CERPOLICY_RN, KMT_KMIP_OBJECT_OPAQUE,
		KMT_KMIP_ATTR_OBJECTGROUP, KMT_KMIP_ATTR_CRYPTOPARAMS, KMT_KMIP_ATTR_CUSTOM,
		KMT_KMIP_ATTR_DIGEST, KMT_KMIP_ATTR_LINK, KMT_KMIP_ATTR_ALTERNATIVE_NAME,
		KMT_KMIP_ATTR_APPINFO, KMT_KMIP_OBJECT_TEMPLATE, KMT_KMIP_GLOBAL_NAMES, KMT_CERT, KMT_KEY,
		KMT_DEVICE_TYPE, KMT_KEY_GROUPS, KMT_KEYSTR, KMT_MACHINE_DEVICE,
		KMT_KMIP_OBJECT_TEMPLATE_BODY, KMT_KMIP_ATTR_NAME, KMT_KMIP_ATTR_CERTISSUER,
		KMT_KMIP_ATTR_CERTSUBJECT, KMT_KEYSTR_RN, KMT_CLIENT, KMT_DEVICE_TYPE_ATTRIBUTES,
		KMT_KEY_GROUP_MEMBERS, KMT_CERTSTR_RN, KMT_GROUP, KMT_KMIP_OBJECT_SECRET_DATA, KMT_OBJECT,
		KMT_OBJECT_CLIENT_RN, KMT_NOTIFICATIONS, KMT_CLIENT_KEY_CERT_LIST, KMT_GROUP_MEMBERS,
		KMT_KMIP_CLIENT_ENCRYPT_DECRYPT, KMT_ALIAS_HANDLE, KMT_CFGT_INSTDETAILS
	};

	/**
	 * Tables that need a custom data handler when the source is version 1.x.
	 */
	public static enum V10TOV25_CUSTOM_DATA_TABLES {
		KMT_KEY, KMT_CERT, KMT_DEVICE, KMT_KMIP_OBJECT_TEMPLATE, KMT_GROUP, KMT_GROUP_MEMBERS,
		KMT_KEYSTR_RN, KMT_CERTSTR_RN, KMT_SCH_TASK, KMT_DEVICE_TYPE_ATTRIBUTES
	};

	/**
	 * Tables that need a custom data handler when the source is version 2.x.
	 */
	public static enum V20TOV25_CUSTOM_DATA_TABLES {
		KMT_KEY, KMT_CERT, KMT_KMIP_OBJECT_TEMPLATE, KMT_GROUP_MEMBERS, KMT_DEVICE_TYPE,
		KMT_DEVICE_TYPE_ATTRIBUTES, KMT_KMIP_ATTR_DIGEST, KMT_KEYSTR_RN, KMT_CERTSTR_RN,
		KMT_KMIP_OBJECT_SECRET_DATA, KMT_SCH_TASK, KMT_DEVAUDIT
	};

	/**
	 * Tables loaded from the master data before the backup's rows: the built-in device groups
	 * and the backup bookkeeping row.
	 */
	public static final String[] masterDataTablesFor26 = { "KMT_DEVICE_TYPE", "KMT_BACKUP" };

	public static final String[] masterDataTablesFor27 = { "KMT_DEVICE_TYPE", "KMT_BACKUP" };

	public static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	public static final String ERR_CANT_GET_KEYSTORE_LOCATION = "ERR_CANT_GET_KEYSTORE_LOCATION";
}
