/*
 * Provides template access over KMT_TEMPL. create passes a KLMTemplate to TemplateMetaDataFactory.
 * The search methods forward a name, type or application to TemplateMetaDataSearch and return what
 * it finds. create and the three search-by methods return null on a null argument without calling
 * the factory or the search, and they trace entry and exit around each call. The column constants
 * name the table's fields.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

public class TemplateMetaDataEntity extends TklmEntity {
	public static final String TABLE_NAME = "KMT_TEMPL";
	public static final String COLUMN_TEMPLNAME = "TEMPLNAME";
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_APPNAME = "APPNAME";
	public static final String COLUMN_TEMPL = "TEMPL";

	/**
	 * Holds the same column name as COLUMN_TEMPLNAME.
	 */
	public static final String NAME_COLUMN = "TEMPLNAME";

	private static final String CLASS_NAME = TemplateMetaDataEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static TemplateMetaDataEntity theInstance = null;

	private TemplateMetaDataEntity() {
	}

	public static TemplateMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new TemplateMetaDataEntity();
		}
		return theInstance;
	}

	public TklmTemplate create(KLMTemplate template) throws TklmDataStoreException {
		final String methodName = "create(template)";
		// Entry is traced before the null check, so a null call still logs an entry and a matching
		// exit with a null result.
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{template});
		if (template == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		TklmTemplate templ = TemplateMetaDataFactory.getInstance().create(template);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, templ);
		return templ;
	}

	public void delete(String templateId) throws TklmDataStoreException {

	}

	public void deletebyName(String templateName) throws TklmDataStoreException {

	}

	public TklmTemplate update(Object obj) throws TklmDataStoreException {
		return new TklmTemplate();
	}

	public String lookup(String templateId) throws TklmDataStoreException {
		return new String();
	}

	public TklmTemplate searchByName(String templateName) throws TklmDataStoreException {
		final String methodName = "searchByName(templateName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{templateName});
		// A null name returns null without any search being made.
		if (templateName == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		TemplateMetaDataSearch search = TemplateMetaDataSearch.getInstance();
		TklmTemplate templ = search.searchByName(templateName);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, templ);
		return templ;
	}

	public TklmTemplate[] searchByType(String templateType) throws TklmDataStoreException {
		final String methodName = "searchByType(templateType)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{templateType});
		// Returns null, not an empty array, for a null type, so callers that loop over the result
		// need a null check.
		if (templateType == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		TemplateMetaDataSearch search = TemplateMetaDataSearch.getInstance();
		TklmTemplate[] templs = search.searchByType(templateType);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, templs);
		return templs;
	}

	/**
	 * This method is package-private, like searchAll, so only classes in this package can list
	 * templates by application.
	 */
	TklmTemplate[] searchByApplication(String application) throws TklmDataStoreException {
		final String methodName = "searchByApplication(application)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{application});
		if (application == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, null);
			return null;
		}
		TemplateMetaDataSearch search = TemplateMetaDataSearch.getInstance();
		TklmTemplate[] templs = search.searchByApplication(application);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, templs);
		return templs;
	}

	/**
	 * Takes no argument to check, so it always forwards to TemplateMetaDataSearch.searchAll.
	 */
	TklmTemplate[] searchAll() throws TklmDataStoreException {
		final String methodName = "searchAll()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		TemplateMetaDataSearch search = TemplateMetaDataSearch.getInstance();
		TklmTemplate[] templs = search.searchAll();
		debug.exit("klmstoreapi", CLASS_NAME, methodName, templs);
		return templs;
	}
}
