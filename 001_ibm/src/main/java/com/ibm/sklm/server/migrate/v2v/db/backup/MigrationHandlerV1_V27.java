/*
 * Adapts MigrationHandlerV1_V26 to the 27 layout by replacing three things: a longer list of
 * tables to skip, the restore order, and the master-table list. Everything else is inherited
 * unchanged.
 */
package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

public class MigrationHandlerV1_V27 extends MigrationHandlerV1_V26 
{
	KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Declaring this enum again hides the parent's SKIP_TABLES, so only the skipTable override
	 * below sees these names.
	 */
	protected enum SKIP_TABLES {
		KMT_BACKUP, KMT_CLIENT, KMT_KEYSTR, KMT_CLIENT_KEY_CERT_LIST,
		KMT_DEVAUDIT,
		KMT_TEMPL, KMT_METADATA, KMT_DEVICE_TYPE, 
		KMT_KMIP_ATTR_APPINFO, KMT_KMIP_ATTR_CERTISSUER, KMT_KMIP_ATTR_CERTSUBJECT,
		KMT_KMIP_ATTR_CRYPTOPARAMS, KMT_KMIP_ATTR_CUSTOM, KMT_KMIP_ATTR_DIGEST,
		KMT_KMIP_ATTR_LINK, KMT_KMIP_ATTR_NAME, KMT_KMIP_ATTR_ALTERNATIVE_NAME, KMT_KMIP_ATTR_OBJECTGROUP,
		KMT_KMIP_GLOBAL_NAMES, KMT_KMIP_OBJECT_OPAQUE, KMT_KMIP_OBJECT_SECRET_DATA,
		KMT_KMIP_OBJECT_TEMPLATE, KMT_KMIP_OBJECT_TEMPLATE_BODY,
		KMT_LICENSE, KMT_MACHINE, KMT_MACHINE_DEVICE, KMT_NOTIFICATIONS,
		KMT_NOTIFICATION_POLICY, KMT_OBJECT, KMT_OBJECT_CLIENT_RN,
		KMT_KMIP_CLIENT_ENCRYPT_DECRYPT,
		KMT_KEY_GROUPS, KMT_KEY_GROUP_MEMBERS, KMT_CFGT_INSTDETAILS, KMT_ALIAS_HANDLE,
		KMT_EXPORT_KEYGROUP_SUMMARY, KMT_CONFLICT_CHANGES
	};

	public MigrationHandlerV1_V27() throws KLMException {
		System.out.println("Constructor : MigrationHandlerV1_V27 is called");
	}

	@Override
	public boolean skipTable(String tableName) {
		// Names are matched exactly and case-sensitively, so "kmt_backup" is not skipped. A null
		// name returns false, since equals(null) is false.
		MigrationHandlerV1_V27.SKIP_TABLES[] tbls = SKIP_TABLES.values() ;
		for (int i = 0; i < tbls.length; i++) {
			if(tbls[i].name().equals(tableName)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String[] getVersionSpecificRestoreTablesOrder() {
		// sequenceOfRestorev27 is inherited rather than declared here, so the restore order is set
		// in the parent hierarchy.
		return sequenceOfRestorev27;
	}

	@Override
	public String[] getMasterTableDetails() {
		return Constants.masterDataTablesFor27;
	}

}
