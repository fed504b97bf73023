// Stand-in for the host's com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl: answers
// the name and password callbacks. Loading it also makes sure the JAAS configuration has the
// "WSLogin" entry (com.ibm.ws.security.common.auth.WSLoginModule), as the host's has.
package com.ibm.websphere.security.auth.callback;

import java.io.IOException;
import java.util.Collections;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class WSCallbackHandlerImpl implements CallbackHandler {

	static final String LOGIN_CONFIG = "WSLogin";

	static {
		Configuration previous = null;
		try {
			previous = Configuration.getConfiguration();
		} catch (SecurityException e) {
			// no JAAS configuration file: WSLogin is the only entry
		}
		final Configuration others = previous;
		if (others == null || others.getAppConfigurationEntry(LOGIN_CONFIG) == null) {
			final AppConfigurationEntry[] ws = { new AppConfigurationEntry(
					"com.ibm.ws.security.common.auth.WSLoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
			Configuration.setConfiguration(new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					if (LOGIN_CONFIG.equals(name)) {
						return ws;
					}
					return others == null ? null : others.getAppConfigurationEntry(name);
				}
			});
		}
	}

	private final String user;
	private final String password;

	/**
	 * This stub drops the realm; the host handler answers realm-name callbacks with it.
	 */
	public WSCallbackHandlerImpl(String user, String realm, String password) {
		this.user = user;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback cb : callbacks) {
			if (cb instanceof NameCallback) {
				((NameCallback) cb).setName(user);
			} else if (cb instanceof PasswordCallback) {
				((PasswordCallback) cb).setPassword(password == null ? null : password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(cb);
			}
		}
	}
}
