package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;

import java.util.Collection;

/**
 * The ID constant below must match the ID MBeanDef derives, "TemplateServiceMBeanId".
 */
public interface TemplateServiceMBean {

	public abstract KLMTemplate getTemplate(String key) throws KLMException;

	/**
	 * Same lookup as getTemplate(key), restricted to the given instance.
	 */
	public abstract KLMTemplate getTemplate(String key, String instance)
			throws KLMException;

	public static final String ID = "TemplateServiceMBeanId";

	public abstract Collection<KLMTemplate> getTemplates(String objectClass)
			throws KLMException;

}
