/*
 * Exposes version information as an MBean by delegating to an InfoService obtained from
 * ServiceFactory when the instance is built. The constructor traces its entry and its exit,
 * logging the instance's toString on exit. getVersions forwards the call with null as the first
 * argument and is not traced.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.Versions;
import com.ibm.tklm.server.api.InfoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.InfoServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

public class InfoServiceMBeanImpl extends RuntimeCollaborator implements
		InfoServiceMBean {

	private static final String CLASS_NAME = InfoServiceMBeanImpl.class.getName();
    private static KMSDebug debug = KMSDebug.getDebug();

	private InfoService infoService;

	public InfoServiceMBeanImpl() throws KLMException {
		debug.entry("klmmbean", CLASS_NAME, CLASS_NAME + " constructor");
		infoService = ServiceFactory.getInfoService();
		debug.exit("klmmbean", CLASS_NAME, CLASS_NAME + " constructor this is " + this.toString());
	}

    @Override
	public Versions getVersions() throws Exception
   	{
           return infoService.getVersions(null);
   	}

}
