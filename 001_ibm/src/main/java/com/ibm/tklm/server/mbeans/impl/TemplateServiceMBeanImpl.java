/*
 * Exposes read-only template lookups as a WebSphere runtime MBean, forwarding each call to the
 * TemplateService that ServiceFactory supplies in the constructor. A template can be fetched by
 * name alone or by group and name, and a whole group can be listed.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.mbeans.TemplateServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.Collection;

public class TemplateServiceMBeanImpl extends RuntimeCollaborator implements TemplateServiceMBean {

	private TemplateService templateService = null;

	public TemplateServiceMBeanImpl() throws KLMException {
		templateService = ServiceFactory.getTemplateService();
	}

	public KLMTemplate getTemplate(String name) throws KLMException {
		// Takes only a template name, with no group.
		return templateService.getTemplate(name);
	}

	public KLMTemplate getTemplate(String templateGroupName, String templateName) throws KLMException {
		// Pairs a group name with a template name, while the overload above takes the name alone.
		return templateService.getTemplate(templateGroupName, templateName);
	}

	public Collection<KLMTemplate> getTemplates(String templateGroupName) throws KLMException {
		// Returns every template the service lists for the named group.
		return templateService.getTemplates(templateGroupName);
	}
}
