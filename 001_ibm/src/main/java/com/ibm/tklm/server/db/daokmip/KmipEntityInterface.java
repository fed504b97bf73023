package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

/**
 * Common ground of the KMIP managed-object entities: how an object is looked up, which table
 * holds each object type, and the column that holds a single-valued attribute in that table.
 */
public interface KmipEntityInterface {

	/**
	 * How the identifier passed to lookup(String, String) is read.
	 */
	public enum LOOKUP_TYPE {
		/**
		 * NAME reads the identifier as an object name, and UUID reads it as the object's UUID.
		 */
		NAME, UUID
	}

	/**
	 * The main table of each managed-object type.
	 */
	public enum TableSchemaInfo {
		KEY("KMT_KEY"),
		CERTIFICATE("KMT_CERT"),
		SECRET_DATA("KMT_KMIP_OBJECT_SECRET_DATA"),
		OPAQUE_OBJECT("KMT_KMIP_OBJECT_OPAQUE"),
		TEMPLATE("KMT_KMIP_OBJECT_TEMPLATE");

		private final String tableName;

		private TableSchemaInfo(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}

		/**
		 * The three key types share KMT_KEY; a type with no table of its own gives null.
		 */
		public static TableSchemaInfo forObjectType(ObjectTypes objectType) {
			// A null type gives null, the same as a type with no table.
			if (objectType == null) {
				return null;
			}
			switch (objectType) {
			case SYMMETRIC_KEY:
			case PUBLIC_KEY:
			case PRIVATE_KEY:
				return KEY;
			case CERTIFICATE:
				return CERTIFICATE;
			case SECRET_DATA:
				return SECRET_DATA;
			case OPAQUE_OBJECT:
				return OPAQUE_OBJECT;
			case TEMPLATE:
				return TEMPLATE;
			default:
				return null;
			}
		}

		public static String getTableName(ObjectTypes objectType) {
			TableSchemaInfo info = forObjectType(objectType);
			return info == null ? null : info.getTableName();
		}
	}

	/**
	 * Maps the generic name of a single-valued KMIP attribute column to the column of the table
	 * that holds the object type. The KMIP object tables use the generic names; KMT_KEY and
	 * KMT_CERT keep the names they had before KMIP (LENGTH, CREATIONDATE, EXPIRATIONDATE,
	 * ARCHIVETIME, and PENDING_TRUST for certificates). A null type is a key or certificate read
	 * through the metadata tables.
	 */
	public static final class ColumnMapper {

		private ColumnMapper() {
		}

		public static String getColumnName(String genericName, ObjectTypes objectType) {
			TableSchemaInfo table = TableSchemaInfo.forObjectType(objectType);
			// A non-null type outside KMT_KEY and KMT_CERT keeps the generic name, including a
			// type with no table. A null type falls through to the key and certificate renames.
			if (objectType != null && table != TableSchemaInfo.KEY && table != TableSchemaInfo.CERTIFICATE) {
				return genericName;
			}
			// ("INITIAL_DATE", SYMMETRIC_KEY) gives "CREATIONDATE", and ("INITIAL_DATE",
			// SECRET_DATA) stays "INITIAL_DATE".
			if ("CRYPTO_LENGTH".equals(genericName)) {
				return "LENGTH";
			} else if ("INITIAL_DATE".equals(genericName)) {
				return "CREATIONDATE";
			} else if ("DEACTIVATION_DATE".equals(genericName)) {
				return "EXPIRATIONDATE";
			} else if ("ARCHIVE_DATE".equals(genericName)) {
				return "ARCHIVETIME";
			} else if ("PENDING".equals(genericName) && table == TableSchemaInfo.CERTIFICATE) {
				return "PENDING_TRUST";
			}
			return genericName;
		}
	}
}
