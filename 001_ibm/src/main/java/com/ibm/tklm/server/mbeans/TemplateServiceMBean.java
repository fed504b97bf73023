/*
 * Declares read-only template lookups: one template by key, or by group and name, and all
 * templates in a group. Its ID follows the same name-plus-"Id" form as the other beans.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;

import java.util.Collection;

public interface TemplateServiceMBean {

	public abstract KLMTemplate getTemplate(String key) throws KLMException;

	/**
	 * Same lookup as getTemplate(key), restricted to the given template group.
	 */
	public abstract KLMTemplate getTemplate(String templateGroupName, String templateName)
			throws KLMException;

	public static final String ID = "TemplateServiceMBeanId";

	public abstract Collection<KLMTemplate> getTemplates(String templateGroupName)
			throws KLMException;

}
