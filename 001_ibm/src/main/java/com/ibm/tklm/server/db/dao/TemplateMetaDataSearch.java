/*
 * Looks up template rows in the KMT_TEMPL table by name and turns each row into a TklmTemplate.
 * getInstance hands out one shared instance. searchByName asks Search for a result set filtered on
 * the TEMPLNAME column and passes it to processResultSet. processResultSet copies at most
 * MAX_TEMPLATE_COUNT rows into a fixed array, then closes the statement and the result set.
 * searchByName returns only the first slot of that array.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Searches template metadata in the data store.
 * Templates are searched by name; at most MAX_TEMPLATE_COUNT rows are read.
 */
class TemplateMetaDataSearch {

    private static final String CLASS_NAME = TemplateMetaDataSearch.class.getName();
    private final  KMSDebug debug = KMSDebug.getDebug();
	private static final int MAX_TEMPLATE_COUNT = 50;
	
	/**
	 * Created on the first getInstance call and reused afterwards; no lock is taken around the
	 * null check.
	 */
	private static TemplateMetaDataSearch theInstance = null;
	
	private TemplateMetaDataSearch(){
		
	}
	
	public static TemplateMetaDataSearch getInstance(){
		if( theInstance == null ){
			theInstance = new TemplateMetaDataSearch();
		}
		return theInstance;
	}

	/**
	 * Search a template in the data store by name.
	 * @param templateName -- the name of the template to search 
	 * @return returns the first matching template, or null if the name is null or nothing matched.  
	 * @throws TklmDataStoreException 
	 */
	public TklmTemplate searchByName(String templateName) throws TklmDataStoreException {
		final String methodName = "searchByName(templateName)";	
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{templateName});
		// A null name returns null at once, without touching the data store.
		if( templateName == null ){
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		Search search = new Search();
		ResultSet rs = search.searchByName("KMT_TEMPL", "", "TEMPLNAME", templateName);
		
		TklmTemplate[] klmTemplates = processResultSet( rs );
        debug.exit("klmstoreapi", CLASS_NAME, methodName, klmTemplates[0]);
		// Slot 0 is null when no row matched. When several rows share the name, only the first one
		// read is returned.
		return klmTemplates[0];
	}
	
	
	public TklmTemplate[] searchByType(String templateType) {
		
		return null;
	}
	
	public TklmTemplate[] searchByApplication(String application) {
		return null;
	}
	
	public TklmTemplate[] searchByApplicationAndType(String application,
			                                                      String type) {
		return null;
	}
	
	public TklmTemplate[] searchAll()  {
		return null;
	}
	
	/*
     * Process result sets returned from various search queries 
     */
    private TklmTemplate[] processResultSet(ResultSet rs) throws TklmStoreSqlException {
        final String methodName = "processResultSet(rs)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName);

        // Slots after the last row read stay null. A caller can find the end of the results at the
        // first null slot.
        TklmTemplate klmTemplate[] = new TklmTemplate[MAX_TEMPLATE_COUNT];
        for (int i = 0; i < klmTemplate.length; i++) {
        	klmTemplate[i] = null;
        }
        try {
            int i = 0;
            while (rs.next()) {
                klmTemplate[i] = new TklmTemplate();
                klmTemplate[i].setTemplateId(rs.getString("UUID"));
                klmTemplate[i].setTemplateName(rs.getString("TEMPLNAME"));
                klmTemplate[i].setTemplateType(rs.getString("TYPE"));
                klmTemplate[i].setApplicationName(rs.getString("APPNAME"));
                klmTemplate[i].setTemplate(rs.getString("TEMPL"));
                klmTemplate[i].setVersion(rs.getInt("VERSION"));
                i++;
                // Stops reading once the array is full. For example, with 60 matching rows only
                // the first 50 are copied and the rest are never fetched.
                if (i == MAX_TEMPLATE_COUNT) {
                    break;
                }
            }
        } catch (SQLException sqlException) {
            // If the handler returns instead of throwing, the partly filled array is still
            // returned after cleanup.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // The statement behind the result set is closed here as well as the result set
                    // itself. Only the ResultSet was handed to this method, so this is where that
                    // statement gets released.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, klmTemplate);
        return klmTemplate;
    }

	public KLMTemplate lookup(String uuid) throws TklmStoreSqlException {
		return null;
	}
}
