// Stand-in for the host's com.ibm.websphere.wim.client.LocalServiceProvider: login() checks the
// principalName and password of the request's PersonAccount against the users file (FileRegistry).
package com.ibm.websphere.wim.client;

import java.nio.charset.StandardCharsets;

import com.ibm.websphere.wim.exception.PasswordCheckFailedException;
import com.ibm.websphere.wim.exception.WIMException;
import com.ibm.ws.security.registry.FileRegistry;

import commonj.sdo.DataObject;

public class LocalServiceProvider {

	/**
	 * This stub ignores the context argument.
	 */
	public LocalServiceProvider(Object ctx) {
	}

	public DataObject login(DataObject request) throws WIMException {
		for (Object o : request.getList("entities")) {
			DataObject entity = (DataObject) o;
			if (!"PersonAccount".equals(entity.get("_type"))) {
				continue;
			}
			String user = (String) entity.get("principalName");
			byte[] pw = (byte[]) entity.get("password");
			if (!FileRegistry.checkPassword(user, pw == null ? null : new String(pw, StandardCharsets.UTF_8))) {
				throw new PasswordCheckFailedException("The password for {0} does not match.", new Object[] { user });
			}
			return request;
		}
		throw new WIMException("The login request holds no PersonAccount.");
	}
}
