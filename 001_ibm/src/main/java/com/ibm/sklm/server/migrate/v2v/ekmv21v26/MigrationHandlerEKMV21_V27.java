/*
 * Adapts the inherited V26 migration handler to a version-27 target by returning the v27 restore
 * order and the v27 master data table list, and by treating every table named in SKIP_TABLES as
 * skipped. The other handler behaviour comes from the parent class unchanged.
 */
package com.ibm.sklm.server.migrate.v2v.ekmv21v26;

import com.ibm.sklm.server.migrate.v2v.common.Constants;

public class MigrationHandlerEKMV21_V27 extends MigrationHandlerEKMV21_V26{
	// Tables reported as skipped by skipTable(String)
	protected static enum SKIP_TABLES
	{		
		KMT_BACKUP,
		KMT_CLIENT,
		KMT_KEYSTR,
		KMT_CLIENT_KEY_CERT_LIST,
		KMT_DEVAUDIT,
		KMT_TEMPL,
		KMT_METADATA,
		KMT_DEVICE_TYPE,
		KMT_KMIP_ATTR_APPINFO,
		KMT_KMIP_ATTR_CERTISSUER,
		KMT_KMIP_ATTR_CERTSUBJECT,
		KMT_KMIP_ATTR_CRYPTOPARAMS,
		KMT_KMIP_ATTR_CUSTOM,
		KMT_KMIP_ATTR_DIGEST,
		KMT_KMIP_ATTR_LINK,
		KMT_KMIP_ATTR_NAME,
		KMT_KMIP_ATTR_ALTERNATIVE_NAME,
		KMT_KMIP_ATTR_OBJECTGROUP,
		KMT_KMIP_GLOBAL_NAMES,
		KMT_KMIP_OBJECT_OPAQUE,
		KMT_KMIP_OBJECT_SECRET_DATA,
		KMT_KMIP_OBJECT_TEMPLATE,
		KMT_KMIP_OBJECT_TEMPLATE_BODY,
		KMT_LICENSE,
		KMT_MACHINE,
		KMT_MACHINE_DEVICE,
		KMT_NOTIFICATIONS,
		KMT_NOTIFICATION_POLICY,
		 
		KMT_SCH_LMGR,
		KMT_SCH_LMPR,
		KMT_SCH_TASK,
		KMT_SCH_TREG,
		KMT_POLICY,
		KMT_KEYPOLICY_RN,
		 
		KMT_CERPOLICY_RN,
		KMT_OBJECT,
		KMT_OBJECT_CLIENT_RN,
		KMT_KMIP_CLIENT_ENCRYPT_DECRYPT,
		KMT_KEY_GROUPS,
		KMT_KEY_GROUP_MEMBERS,
		
		KMT_CFGT_INSTDETAILS,
		KMT_ALIAS_HANDLE,
		KMT_EXPORT_KEYGROUP_SUMMARY,
		KMT_CONFLICT_CHANGES,
		
	}
	public MigrationHandlerEKMV21_V27(){
		System.out.println("Constructing MigrationHandlerEKMV21_V27()");
	}
	
	@Override
	public String[] getVersionSpecificRestoreTablesOrder(){
		// Returns the inherited array itself, not a copy, so a caller that changes it changes the
		// order seen by later callers.
		return sequenceOfRestorev27;
	}

	@Override
	public boolean skipTable(String tableName) {

		SKIP_TABLES[] tbls = SKIP_TABLES.values();

		// The match is exact and case-sensitive, so "kmt_backup" returns false; a null name
		// matches nothing and also returns false.
		for (int i = 0; i < tbls.length; i++) {
			if (tbls[i].name().equals(tableName)) 
				return true;
		}

		return false;
	}
	
	@Override
	public String[] getMasterTableDetails() {
		return Constants.masterDataTablesFor27;
	}
}
