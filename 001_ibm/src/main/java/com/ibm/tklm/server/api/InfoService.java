/*
 * Forwards version queries for a session to an InfoServiceSpi and returns its Versions result
 * unchanged; the constructor is package-private.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.Versions;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;

public class InfoService
implements KLMService
	{
		private InfoServiceSpi spi;
		
		InfoService(InfoServiceSpi spi)
		{
			this.spi = spi;
		}
		
		public Versions getVersions(KLMUserSession user) throws KLMException {
			return spi.getVersions(user);
		}
	}
