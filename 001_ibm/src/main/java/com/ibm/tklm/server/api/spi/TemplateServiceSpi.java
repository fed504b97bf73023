/*
 * Declares the abstract template service: building a KLMTemplate from a collection of policy IDs,
 * then updating it by UUID, deleting it by name, searching by a criteria string and reading it by
 * name or by application. Each call can throw KLMException, and the boolean results of update and
 * delete report their outcome.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

/**
 * generateTemplate is the only call here that builds a template; the others find or change stored
 * ones by UUID, name, criteria or application.
 */
public abstract class TemplateServiceSpi implements KLMService {

	/*
	 * ------------------------------------------------------------
	 * generateTemplate
	 * ------------------------------------------------------------
	 */
	public abstract KLMTemplate generateTemplate(Collection<String> policyIds)
			throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * updateTemplate ------------------------------------------------------------
	 */
	public abstract boolean updateTemplate(String templateUuid,
			KLMTemplate newTemplate) throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * deleteTemplate ------------------------------------------------------------
	 */
	public abstract boolean deleteTemplate(String templateName)
			throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * searchTemplates ------------------------------------------------------------
	 */
	public abstract Collection<KLMTemplate> searchTemplates(
			String criteria) throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * findTemplates ------------------------------------------------------------
	 */
	public abstract KLMTemplate getTemplate(String templateName)
			throws KLMException;

	/**
	 * Returns every template of the application, whereas getTemplate returns a single one.
	 */
	public abstract Collection<KLMTemplate> getTemplates(String applicationName)
			throws KLMException;

	/**
	 * Returns the named template only when it belongs to the application.
	 */
	public abstract KLMTemplate getTemplate(String applicationName,
			String templateName) throws KLMException;

}
