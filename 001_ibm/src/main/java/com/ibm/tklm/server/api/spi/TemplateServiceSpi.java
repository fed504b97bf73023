package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

/**
 * Template storage; criteria and targets are passed as strings.
 */
public abstract class TemplateServiceSpi implements KLMService {

	/*
	 * ------------------------------------------------------------
	 * generateTemplate
	 * ------------------------------------------------------------
	 */
	public abstract KLMTemplate generateTemplate(Collection<String> columns)
			throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * updateTemplate ------------------------------------------------------------
	 */
	public abstract boolean updateTemplate(String setValue,
			KLMTemplate setObj) throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * deleteTemplate ------------------------------------------------------------
	 */
	public abstract boolean deleteTemplate(String klmTargetData)
			throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * searchTemplates ------------------------------------------------------------
	 */
	public abstract Collection<KLMTemplate> searchTemplates(
			String whereKVPairs) throws KLMException;

	/*
	 * ------------------------------------------------------------
	 * findTemplates ------------------------------------------------------------
	 */
	public abstract KLMTemplate getTemplate(String baseName)
			throws KLMException;

	/**
	 * Returns every template under the base name, whereas getTemplate returns a single one.
	 */
	public abstract Collection<KLMTemplate> getTemplates(String baseName)
			throws KLMException;

	/**
	 * The orderBy string decides which match comes back.
	 */
	public abstract KLMTemplate getTemplate(String baseName,
			String orderBy) throws KLMException;

}
