/*
 * Caches one proxy of TemplateServiceMBean, built through MBeanLookup on the first getInstance
 * call, and forwards template lookups by name to it.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.mbeans.TemplateServiceMBean;

/**
 * Client of the template MBean (TemplateServiceMBean).
 */
public class TemplateService {

	private static TemplateService instance;

	private final TemplateServiceMBean mbean;

	private TemplateService(TemplateServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized so concurrent first calls build only one instance.
	 */
	public static synchronized TemplateService getInstance() throws KLMException {
		if (instance == null) {
			instance = new TemplateService(MBeanLookup.getProxy(TemplateServiceMBean.class));
		}
		return instance;
	}

	public KLMTemplate getTemplate(String name) throws KLMException {
		return mbean.getTemplate(name);
	}
}
