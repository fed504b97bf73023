/*
 * A KMIPServiceSpi whose only constructor calls the superclass constructor; it declares no
 * methods, so all operations are inherited.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;

public class KMIPServiceImpl extends KMIPServiceSpi {
	
	private KLMUserSession user;
    private static final String CLASS_NAME = KMIPServiceImpl.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    public KMIPServiceImpl() throws KLMException {
    	super();
    }
}
