/*
 * At web application start, reads two context parameters and asks the instance service for the
 * server instance built from them, then traces the instance ID. The shutdown callback does
 * nothing.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.api.InstanceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SKLMInstanceInitializer implements ServletContextListener {
	
	private static String CLASS_NAME = SKLMInstanceInitializer.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		
	}

	@Override
	public void contextInitialized(ServletContextEvent _event) {
		String methodName="contextInitialized";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, null);
		try {
		    ServletContext context = _event.getServletContext();
		    String inputSeedType = context.getInitParameter("InputSeedType");
		    String instanceIdLengthStr = context.getInitParameter("InstanceIdLength");
		    // InstanceIdLength must be a decimal integer. Otherwise the NumberFormatException from
		    // Integer.valueOf propagates out of this method, since only KLMException is caught
		    // here.
		    int instanceIdLength = Integer.valueOf(instanceIdLengthStr).intValue();

		    debug.trace("kmipserver", CLASS_NAME, "inputSeedType Parameter is:",inputSeedType);
		    debug.trace("kmipserver", CLASS_NAME, "InstanceIdLength Parameter is:",instanceIdLengthStr);
			System.out.println("inputSeedType Parameter is:"+inputSeedType);
			System.out.println("InstanceIdLength Parameter is:"+instanceIdLengthStr);

		    InstanceService instanceService = ServiceFactory.getInstanceService();
	        // The returned instance is used only to trace its ID and is not kept here.
	        SKLMInstance sklmInstance = instanceService.getSKLMInstance(inputSeedType, instanceIdLength);
			debug.trace("kmipserver", CLASS_NAME, "InstanceID is:",sklmInstance.getInstanceId());
	    }
		catch (KLMException klme) {
			debug.trace("kmipserver", CLASS_NAME, "InstanceID Generation Failed:",klme.getMessage());
			System.out.println("InstanceID Generation Failed:"+klme.getMessage());
		    // Rethrows as an unchecked RuntimeException carrying only the message ID, because
		    // contextInitialized cannot declare KLMException.
		    throw new RuntimeException(klme.getMessageID());
		}
		
	}

}
