// Stand-in for the host's JAAS login module behind the "WSLogin" configuration: checks the name and
// password against the users file (FileRegistry) and fills the Subject with a WSPrincipalImpl and an
// AuthenticationTokenImpl.
package com.ibm.ws.security.common.auth;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.ibm.ws.security.registry.FileRegistry;

public class WSLoginModule implements LoginModule {

	private Subject subject;
	private CallbackHandler handler;
	private String user;
	private Subject loggedIn;

	public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
		this.subject = subject;
		this.handler = handler;
	}

	/**
	 * Only a name and password obtained through the callback handler are accepted, and they are
	 * checked against the users file. The real WSLogin module also accepts other credentials, such
	 * as tokens.
	 */
	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user: ");
		PasswordCallback password = new PasswordCallback("password: ", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
		char[] pw = password.getPassword();
		if (!FileRegistry.checkPassword(name.getName(), pw == null ? null : new String(pw))) {
			throw new FailedLoginException("Invalid user name or password: " + name.getName());
		}
		user = name.getName();
		return true;
	}

	public boolean commit() {
		if (user == null) {
			return false;
		}
		loggedIn = FileRegistry.createSubject(user);
		subject.getPrincipals().addAll(loggedIn.getPrincipals());
		subject.getPrivateCredentials().addAll(loggedIn.getPrivateCredentials());
		return true;
	}

	public boolean abort() {
		user = null;
		return true;
	}

	public boolean logout() {
		if (loggedIn != null) {
			subject.getPrincipals().removeAll(loggedIn.getPrincipals());
			subject.getPrivateCredentials().removeAll(loggedIn.getPrivateCredentials());
		}
		return true;
	}
}
