/*
 * Stores, finds and removes template records in KMT_KMIP_OBJECT_TEMPLATE, and reports whether any
 * live template is newer than the last backup. A single lazily created instance hands inserts to
 * KmipTemplateFactory and row loading to KmipTemplateSearch. Name lookups first turn the name into
 * a UUID through ObjectNameSearch, keep it only if it carries the template prefix, and then load
 * by that UUID. Deletes clear the attribute tables keyed by the template UUID before removing the
 * template row itself.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class KmipTemplateEntity implements KmipEntityInterface {

	public static final String TABLE_NAME = "KMT_KMIP_OBJECT_TEMPLATE";
	public static final String COLUMN_UUID = "UUID";
	public static final String COLUMN_OWNER = "OWNER";
	public static final String COLUMN_VERSION = "VERSION";

	/**
	 * Used by existTemplateWithNoBackup. It pairs every template row with every KMT_BACKUP row,
	 * since there is no join condition. It keeps a template that is not destroyed and either has
	 * no recorded backup date or has an INITIAL_DATE later than LASTBACKUPDATE. FETCH FIRST ROW
	 * ONLY is enough because only existence matters. When KMT_BACKUP has no rows, the pairing
	 * produces no rows at all.
	 */
	private final static String EXIST_TEMPLATE_WITH_NO_BACKUP_SQL_QUERY = "SELECT " +
            "KMT_KMIP_OBJECT_TEMPLATE." + COLUMN_UUID +
            " FROM KMT_KMIP_OBJECT_TEMPLATE, KMT_BACKUP " +
            "WHERE KMT_KMIP_OBJECT_TEMPLATE.DESTROYDATE" +
            " IS NULL AND ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (" +
            "KMT_KMIP_OBJECT_TEMPLATE.INITIAL_DATE" +
            " > KMT_BACKUP.LASTBACKUPDATE)) FETCH FIRST ROW ONLY ";
	
	private static final String CLASS_NAME = KmipTemplateEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static KmipTemplateEntity theInstance = null;
	
	private KmipTemplateEntity () {
		super();
	}
	
	/**
	 * The first call creates the shared instance and later calls return that same object; the
	 * factory, search and link classes here use the same pattern.
	 */
	public static final KmipTemplateEntity getInstance() {
		if( theInstance == null) {
			theInstance = new KmipTemplateEntity();
		}
		return theInstance;
	}
	
	/**
	 * Both create overloads pass the work to KmipTemplateFactory. It assigns a UUID when none is
	 * set, inserts the row and its multivalued attributes, and returns the same template object
	 * with its UUID and version filled in.
	 */
	public KMIPTemplate create(Attribute[] attrs) throws TklmDataStoreException {
		return KmipTemplateFactory.getInstance().create(attrs);
	}

	public KMIPTemplate create( KMIPTemplate template ) throws TklmDataStoreException {
		return KmipTemplateFactory.getInstance().create(template);
	}
	
	/**
	 * A template with a null UUID is left alone. Otherwise an attribute table is cleared only when
	 * the passed object holds that attribute. The test runs against the object, not against the
	 * stored rows.
	 */
	public void delete(KMIPTemplate thisTemplate) throws TklmDataStoreException {
		String myUuid = thisTemplate.getUUID();
		if (myUuid != null) {
			ApplicationSpecificInformation asiObj = thisTemplate.getApplicationSpecificInformation();		
			if (asiObj != null) ApplicationSpecificInformationEntity.getInstance().deleteByUuid(myUuid);
			ObjectGroup og = thisTemplate.getObjectGroups();
			if (og != null) ObjectGroupEntity.getInstance().deleteByUuid(myUuid);
			Parameters cryptoP = thisTemplate.getParameters();
			if (cryptoP != null) CryptoParametersEntity.getInstance().deleteByUuid(myUuid);
			HashMap<String, Custom> customs = thisTemplate.getCustoms();
			if (customs != null) CustomAttributeEntity.getInstance().deleteByUuid(myUuid);
			Name names = thisTemplate.getNames();
			if (names != null)  ObjectNameEntity.getInstance().deleteByUuid(myUuid);
			AlternativeName altNames = thisTemplate.getAlternativeNames();
			if (altNames != null) AlternativeNameEntity.getInstance().deleteByUuid(myUuid);
			// The template row is removed last, after its attribute rows, and is matched on UUID
			// only.
			Delete delete = new Delete();
			delete.delete(TABLE_NAME, null, COLUMN_UUID, myUuid);
		}		
	}

	/**
	 * valueOf throws for a null or unknown lookupType. The empty catch keeps the NAME default, so
	 * a value such as "foo" runs a name lookup. Any other constant that parses selects the UUID
	 * lookup.
	 */
	public KMIPTemplate lookup(String key, String lookupType) throws TklmDataStoreException {
		KMIPTemplate template;
		LOOKUP_TYPE type = LOOKUP_TYPE.NAME;
		try {
			type = LOOKUP_TYPE.valueOf(lookupType);
		} catch (Exception e) {
		}

		if (type == LOOKUP_TYPE.NAME) {
			template = lookupByName (key);
		} else {
			template = lookupByUuid (key);
		}
		return template;
	}
	
	/**
	 * Returns null when no object has this name, or when the name belongs to an object whose UUID
	 * lacks the template prefix. If the UUID resolves but no template row exists,
	 * KmipTemplateSearch throws ObjectDoesNotExistException.
	 */
	public KMIPTemplate lookupByName(String templateName) throws TklmDataStoreException {		
		String methodName = "lookupByName(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { templateName });
		KMIPTemplate template = null;
		String uuidS = lookupUuid (templateName);
		if (uuidS != null) {
			KmipTemplateSearch search = KmipTemplateSearch.getInstance();
			template = search.lookupByUuid (uuidS);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, template);
		return template;
	}

	/**
	 * Same two-step path as the String overload, but the name is matched as a Name attribute
	 * through ObjectNameSearch.lookupByName instead of by its text.
	 */
	public KMIPTemplate lookupByName(Name templateName) throws TklmDataStoreException {		
		String methodName = "lookupByName(Name)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { templateName });
		KMIPTemplate template = null;
		String uuidS = lookupUuid (templateName);
		if (uuidS != null) {
			KmipTemplateSearch search = KmipTemplateSearch.getInstance();
			template = search.lookupByUuid (uuidS);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, template);
		return template;
	}
	
	public KMIPTemplate lookupByUuid(String objectUuid) throws TklmDataStoreException {
		String methodName = "lookupByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid });
		KmipTemplateSearch search = KmipTemplateSearch.getInstance();
		KMIPTemplate template = search.lookupByUuid(objectUuid);		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, template);
		return template;
	}

	/**
	 * Resolves a text name to a UUID and returns null unless that UUID belongs to a template.
	 */
	public String lookupUuid(String templateName) throws TklmDataStoreException {
		String methodName = "lookupUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { templateName });
		String uuidS = null;
		ObjectNameSearch oSearch = ObjectNameSearch.getInstance();			
		uuidS = oSearch.lookupByTextName (templateName);
		// The prefix test uses the same string the factory passes to UUIDFactory when it generates
		// a template UUID. A template stored under a caller-supplied UUID without that prefix
		// therefore cannot be found by name.
		if (uuidS != null && !(uuidS.startsWith ("K_TEMPLATE"))) {
			uuidS = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuidS);
		return uuidS;
	}

	public String lookupUuid(Name templateName) throws TklmDataStoreException {
		String methodName = "lookupUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { templateName });
		String uuidS = null;
		ObjectNameSearch oSearch = ObjectNameSearch.getInstance();			
		uuidS = oSearch.lookupByName (templateName);
		if (uuidS != null && !(uuidS.startsWith ("K_TEMPLATE"))) {
			uuidS = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuidS);
		return uuidS;
	}

	/**
	 * Returns true as soon as the query yields one row. A null result set from Search yields
	 * false.
	 */
	public boolean existTemplateWithNoBackup() throws TklmDataStoreException {
        String methodName = "existTemplateWithNoBackup ()";
        debug.entry(
                "klmstoreapi"
                , CLASS_NAME
                , methodName
                );
        
        boolean result = false;
        Search search = new Search();
        String sql = EXIST_TEMPLATE_WITH_NO_BACKUP_SQL_QUERY;
        // The query has no placeholders, so an empty parameter set is passed.
        NamedParameters filterParams = new NamedParameters();
        ResultSet rs = search.executeSQL(sql, filterParams);
        if (rs == null) {
        	return result;
        }
        try{        		
			result = rs.next();
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
            // The statement is closed before the result set, and only when a result set exists.
            // Close failures go to the same SQL handler as the read.
            try {
		        if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}        		
        return result;
	}
}
