package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;

import javax.servlet.http.HttpSession;

/*
 * A service class to represent the lifecycle services provided by TKLM KeyServer
 */
public class KeyServerService implements KLMService {
	/**
	 * Package-private construction means instances come from within this package; every method is
	 * a straight delegation to this provider.
	 */
	private KeyServerServiceSpi spi;

	KeyServerService(KeyServerServiceSpi spi) {
		this.spi = spi;
	}

	/*
	 * Get the server status
	 * 
	 * @param pUser
	 *            The KLMUserSession instance of the user performing the
	 *            operation.
	 * 
	 * @param pSession The HttpSession object from the request.
	 * 
	 * @return The object representing the server status
	 * 
	 * @throws KLMException
	 */
	public TklmKeyServerStatus getKeyServerStatus(KLMUserSession pUser,
            HttpSession pSession) throws KLMException 
    {
		// The HTTP session is handed to the provider untouched, so the status may depend on
		// request state as well as on the user.
		return spi.getKeyServerStatus(pUser, pSession);
	}

    /*
     * Get the server status in key server from ui
     */
    public TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException 
    {
        // Unlike the method above, this variant takes no user session, so no per-user check
        // happens at this layer.
        return spi.getKeyServerStatusForUI();
    }
}
