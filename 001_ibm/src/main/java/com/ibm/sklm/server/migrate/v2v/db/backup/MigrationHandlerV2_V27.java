/*
 * Extends MigrationHandlerV2_V26 to the 27 layout. Handlers and keystore settings are inherited,
 * while the skip list, restore order and master-table list are replaced.
 */
package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.tklm.common.exception.KLMException;

public class MigrationHandlerV2_V27 extends MigrationHandlerV2_V26 
{
	/**
	 * Holds the same twelve names as MigrationHandlerV2_V26's list plus seven more, so every table
	 * that class skips is skipped here too.
	 */
	protected enum SKIP_TABLES {
		KMT_BACKUP, KMT_METADATA, KMT_TEMPL, KMT_KEYSTR, KMT_CLIENT,
		KMT_CLIENT_KEY_CERT_LIST, KMT_KMIP_ATTR_ALTERNATIVE_NAME,
		KMT_KMIP_OBJECT_TEMPLATE_BODY, KMT_NOTIFICATIONS,
		KMT_NOTIFICATION_POLICY, KMT_OBJECT, KMT_OBJECT_CLIENT_RN,
		KMT_KMIP_CLIENT_ENCRYPT_DECRYPT,
		KMT_KEY_GROUPS, KMT_KEY_GROUP_MEMBERS, KMT_CFGT_INSTDETAILS, KMT_ALIAS_HANDLE,
		KMT_EXPORT_KEYGROUP_SUMMARY, KMT_CONFLICT_CHANGES
	};
	
	public MigrationHandlerV2_V27() throws KLMException {
		System.out.println("MigrationHandlerV2_V27 Constructor invoked");
	}
	

	@Override
	public boolean skipTable(String tableName) {
		// This must refer to this class's own enum; the inherited skipTable would only see the
		// parent's shorter list.
		MigrationHandlerV2_V27.SKIP_TABLES[] tbls = SKIP_TABLES.values() ;
		for (int i = 0; i < tbls.length; i++) {
			if(tbls[i].name().equals(tableName)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String[] getVersionSpecificRestoreTablesOrder() {
		return sequenceOfRestorev27;
	}

	@Override
	public String[] getMasterTableDetails() {
		return Constants.masterDataTablesFor27;
	}

}
