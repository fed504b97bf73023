/*
 * KMIPrngSpi subclass whose only member is a constructor with no body.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.KMIPrngSpi;

public class KMIPrngImpl extends KMIPrngSpi {

	public KMIPrngImpl() throws KLMException {
	}

}
