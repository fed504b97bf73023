/*
 * Reads, searches, updates and deletes stored templates through the data store, and turns a stored
 * row into a key, certificate or UI template object. A name lookup goes through getTemplate, which
 * fetches the row and converts it with toKLMTemplate; that method parses the stored text as Java
 * properties and then builds the object for the resolved kind, using typeFromName, intValue and
 * policyIds as helpers. searchTemplates hands back the store's objects directly, and getTemplates
 * and the two-argument getTemplate build on these two lookups. The only shared state is the static
 * debug logger.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;
import com.ibm.tklm.server.db.dao.TemplateMetaDataEntity;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Serves the stored templates (table KMT_TEMPL): key and certificate metadata defaults and the
 * console's panel defaults. The TYPE column says which kind a row is (KEY, CERTIFICATE or UI, or
 * 3, 1 and 2; without it the name decides: KLM_*KEY_METADATA*, KLM_CERTIFICATE_METADATA*, UI_*),
 * and the TEMPL text holds its values as properties:
 * <ul>
 * <li>certificate: activationDays, expirationDays, compromiseDays, retirementDays, policyIds
 * (comma separated);</li>
 * <li>key: the certificate values plus keysize, keyAlg, keyType;</li>
 * <li>UI: one line per attribute, name=default, with name.enabled=false and name.visible=false to
 * disable or hide it.</li>
 * </ul>
 */
public class TemplateServiceImpl extends TemplateServiceSpi {

	private static final String CLASS_NAME = TemplateServiceImpl.class.getName();

	/**
	 * Shared by all instances; each public method that uses it brackets its work with entry and
	 * exit calls.
	 */
	private static KMSDebug debug = APIUtil.getDebug();

	public static final String TYPE_KEY = "KEY";

	public static final String TYPE_CERTIFICATE = "CERTIFICATE";

	public static final String TYPE_UI = "UI";

	/**
	 * Property-name endings that mark the per-attribute flags of a UI template; entries ending
	 * this way are flags, not attributes.
	 */
	private static final String ENABLED_SUFFIX = ".enabled";

	private static final String VISIBLE_SUFFIX = ".visible";

	public TemplateServiceImpl() throws KLMException {
	}

	/**
	 * Called on every access, so no data store reference is kept in a field.
	 */
	private static DataStoreLocal getDataStore() throws KLMException {
		return APIUtil.getDataStore();
	}

	/**
	 * A key template for the given policies, with no day counts set.
	 */
	@Override
	public KLMTemplate generateTemplate(Collection<String> policyIds) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "generateTemplate", new Object[] { policyIds });
		// Arguments follow the key-template constructor used in toKLMTemplate: keysize 0,
		// algorithm null, four day counts 0, the policies, no application; the policies are copied
		// into a new list, and null gives an empty list.
		KLMKeyTemplate template = new KLMKeyTemplate(0, null, 0, 0, 0, 0,
				policyIds == null ? new ArrayList<String>() : new ArrayList<String>(policyIds), null);
		debug.exit("klmapi", CLASS_NAME, "generateTemplate");
		return template;
	}

	@Override
	public boolean updateTemplate(String templateUuid, KLMTemplate newTemplate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "updateTemplate", new Object[] { templateUuid });
		// The uuid is only checked for null; the update itself uses newTemplate alone.
		if (templateUuid == null || newTemplate == null) {
			throw new KLMException("CTGKM0525E");
		}
		try {
			getDataStore().updateTemplateMeta(newTemplate);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "updateTemplate", e);
			throw e;
		}
		debug.exit("klmapi", CLASS_NAME, "updateTemplate");
		return true;
	}

	/**
	 * False when no template has the name.
	 */
	@Override
	public boolean deleteTemplate(String templateName) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "deleteTemplate", new Object[] { templateName });
		if (templateName == null) {
			throw new KLMException("CTGKM0525E");
		}
		// Checking first lets a missing name return false; the delete itself goes through
		// TemplateMetaDataEntity, not the data store.
		if (getDataStore().searchTemplateMetaByName(templateName) == null) {
			debug.exit("klmapi", CLASS_NAME, "deleteTemplate", false);
			return false;
		}
		TemplateMetaDataEntity.getInstance().deletebyName(templateName);
		debug.exit("klmapi", CLASS_NAME, "deleteTemplate", true);
		return true;
	}

	/**
	 * The criteria are "column=value" (TEMPLNAME, TYPE or APPNAME); a bare value is a template
	 * type.
	 */
	@Override
	public Collection<KLMTemplate> searchTemplates(String criteria) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchTemplates", new Object[] { criteria });
		String column = TemplateMetaDataEntity.COLUMN_TYPE;
		String value = criteria;
		// Requiring '=' past position 0 means "=KEY" is searched whole as a type; only the first
		// '=' splits, so " templname = a=b " gives column TEMPLNAME and value "a=b"; null criteria
		// search the type column for null.
		if (criteria != null && criteria.indexOf('=') > 0) {
			column = criteria.substring(0, criteria.indexOf('=')).trim().toUpperCase();
			value = criteria.substring(criteria.indexOf('=') + 1).trim();
		}
		KLMTemplate[] found = getDataStore().searchTemplateMeta(column, value);
		List<KLMTemplate> result = new ArrayList<KLMTemplate>();
		// A null array and null entries are dropped, so callers get a list that may be empty but
		// is not null.
		if (found != null) {
			for (KLMTemplate t : found) {
				if (t != null) {
					result.add(t);
				}
			}
		}
		debug.exit("klmapi", CLASS_NAME, "searchTemplates");
		return result;
	}

	@Override
	public KLMTemplate getTemplate(String templateName) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getTemplate", new Object[] { templateName });
		if (templateName == null) {
			throw new KLMException("CTGKM0525E");
		}
		TklmTemplate stored = getDataStore().searchTemplateMetaByName(templateName);
		// A missing row gives null rather than an exception.
		KLMTemplate template = stored == null ? null : toKLMTemplate(stored);
		if (template == null) {
			debug.trace("klmapi", CLASS_NAME, "getTemplate", "no template named " + templateName);
		}
		debug.exit("klmapi", CLASS_NAME, "getTemplate");
		return template;
	}

	/**
	 * The named template, provided it belongs to the application.
	 */
	@Override
	public KLMTemplate getTemplate(String applicationName, String templateName) throws KLMException {
		KLMTemplate template = getTemplate(templateName);
		// Rejects only when both application names are present and differ ignoring case; a
		// template with no application name is returned for any application.
		if (template != null && applicationName != null && template.getApplicationName() != null
				&& !applicationName.equalsIgnoreCase(template.getApplicationName())) {
			return null;
		}
		return template;
	}

	@Override
	public Collection<KLMTemplate> getTemplates(String applicationName) throws KLMException {
		if (applicationName == null) {
			throw new KLMException("CTGKM0525E");
		}
		// Builds an application-column criterion so searchTemplates splits it back into column and
		// value.
		return searchTemplates(TemplateMetaDataEntity.COLUMN_APPNAME + "=" + applicationName);
	}

	/**
	 * Builds the template object of a stored row from its type and text.
	 */
	static KLMTemplate toKLMTemplate(TklmTemplate stored) throws KLMException {
		String name = stored.getTemplateName();
		String type = stored.getTemplateType();
		// A blank type is derived from the name, e.g. "UI_PANEL" becomes UI; a name matching no
		// pattern yields "" and fails below.
		if (type == null || type.trim().length() == 0) {
			type = typeFromName(name);
		}
		Properties values = new Properties();
		if (stored.getTemplate() != null) {
			try {
				values.load(new StringReader(stored.getTemplate()));
			} catch (IOException e) {
				throw new KLMTemplateException(e);
			} catch (IllegalArgumentException e) {
				throw new KLMTemplateException(e);
			}
		}
		KLMTemplate result;
		// Normalising makes "key" or " Key " match KEY; "3" maps to KEY just below.
		type = type.trim().toUpperCase();
		// the numbered types: 1 certificate, 2 user interface, 3 key
		if ("1".equals(type)) {
			type = TYPE_CERTIFICATE;
		} else if ("2".equals(type)) {
			type = TYPE_UI;
		} else if ("3".equals(type)) {
			type = TYPE_KEY;
		}
		if (TYPE_UI.equals(type)) {
			KLMUITemplate ui = new KLMUITemplate();
			// Properties iterate in hash order, so the names are sorted to add attributes in a
			// fixed order.
			List<String> names = new ArrayList<String>(values.stringPropertyNames());
			Collections.sort(names);
			for (String attr : names) {
				// A flag whose base attribute is absent is never read.
				if (attr.endsWith(ENABLED_SUFFIX) || attr.endsWith(VISIBLE_SUFFIX)) {
					continue;
				}
				KLMUITemplate.AttributeDefinition def = new KLMUITemplate.AttributeDefinition();
				def.setName(attr);
				def.setDefault(values.getProperty(attr));
				// A missing flag means true; Boolean.valueOf is true only for "true" ignoring
				// case, so a value such as "no" or "1" counts as false.
				def.setIsEnabled(Boolean.valueOf(values.getProperty(attr + ENABLED_SUFFIX, "true")));
				def.setIsVisible(Boolean.valueOf(values.getProperty(attr + VISIBLE_SUFFIX, "true")));
				ui.setAttributeDefinition(def);
			}
			result = ui;
		} else if (TYPE_KEY.equals(type)) {
			KLMKeyTemplate key = new KLMKeyTemplate(intValue(values, "keysize"), values.getProperty("keyAlg"),
					intValue(values, "activationDays"), intValue(values, "expirationDays"), intValue(values, "compromiseDays"),
					intValue(values, "retirementDays"), policyIds(values), stored.getApplicationName());
			// Key type is not a constructor argument, so it is set afterwards.
			key.setKeyType(values.getProperty("keyType"));
			result = key;
		} else if (TYPE_CERTIFICATE.equals(type)) {
			result = new KLMCertificateTemplate(intValue(values, "activationDays"), intValue(values, "expirationDays"),
					intValue(values, "compromiseDays"), intValue(values, "retirementDays"), policyIds(values),
					stored.getApplicationName());
		} else {
			throw new KLMTemplateException("CTGKM0525E");
		}
		// Set for every kind, including UI, whose constructor takes neither.
		result.setName(name);
		result.setApplicationName(stored.getApplicationName());
		return result;
	}

	private static String typeFromName(String name) {
		if (name == null) {
			return "";
		}
		// Checked in this order, so a name containing both CERTIFICATE_METADATA and KEY_METADATA
		// counts as a certificate template.
		if (name.startsWith("UI_")) {
			return TYPE_UI;
		}
		if (name.contains("CERTIFICATE_METADATA")) {
			return TYPE_CERTIFICATE;
		}
		if (name.contains("KEY_METADATA")) {
			return TYPE_KEY;
		}
		return "";
	}

	private static int intValue(Properties values, String name) throws KLMTemplateException {
		String v = values.getProperty(name);
		// Missing or blank values read as 0; " 30 " gives 30, while "thirty" raises a template
		// exception.
		if (v == null || v.trim().length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new KLMTemplateException(e);
		}
	}

	private static Collection<String> policyIds(Properties values) {
		String v = values.getProperty("policyIds");
		if (v == null || v.trim().length() == 0) {
			return new ArrayList<String>();
		}
		List<String> ids = new ArrayList<String>();
		// Entries are trimmed and blanks dropped: "P1, ,P2," gives [P1, P2].
		for (String id : Arrays.asList(v.split(","))) {
			if (id.trim().length() > 0) {
				ids.add(id.trim());
			}
		}
		return ids;
	}
}
