// Stand-in for the host's com.ibm.websphere.management.cmdframework.CommandMgr: knows the one admin
// command the project runs, changeMyPassword, which changes the connected user's password in the
// users file (com.ibm.ws.security.registry.FileRegistry).
package com.ibm.websphere.management.cmdframework;

import java.util.HashMap;
import java.util.Map;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.wim.exception.PasswordCheckFailedException;
import com.ibm.websphere.wim.exception.WIMApplicationException;
import com.ibm.ws.management.LocalAdminClient;
import com.ibm.ws.security.registry.FileRegistry;

public abstract class CommandMgr {

	public static CommandMgr getCommandMgr(AdminClient client) throws CommandMgrInitException {
		if (!(client instanceof LocalAdminClient)) {
			throw new CommandMgrInitException("The admin client is not connected.");
		}
		final String user = ((LocalAdminClient) client).getUser();
		return new CommandMgr() {
			public AdminCommand createCommand(String name) throws CommandNotFoundException {
				// This stub knows only changeMyPassword; the host's command manager creates any
				// registered admin command by name and throws CommandNotFoundException only for
				// names it does not know.
				if (!"changeMyPassword".equals(name)) {
					throw new CommandNotFoundException("Admin command " + name + " is not found.");
				}
				return new ChangeMyPassword(user);
			}
		};
	}

	public abstract AdminCommand createCommand(String name) throws CommandNotFoundException;

	private static final class ChangeMyPassword implements AdminCommand, CommandResult {

		private final String user;
		private final Map<String, Object> params = new HashMap<String, Object>();
		private Throwable failure;
		private boolean done;

		ChangeMyPassword(String user) {
			this.user = user;
		}

		public void setParameter(String name, Object value) throws CommandException {
			if (!"oldPassword".equals(name) && !"newPassword".equals(name) && !"confirmNewPassword".equals(name)) {
				throw new CommandException("Parameter " + name + " is not valid for changeMyPassword.");
			}
			params.put(name, value);
		}

		public void execute() throws CommandException {
			String oldPw = (String) params.get("oldPassword");
			String newPw = (String) params.get("newPassword");
			String confirmPw = (String) params.get("confirmNewPassword");
			if (!FileRegistry.checkPassword(user, oldPw)) {
				failure = new PasswordCheckFailedException("CWWIM4513E  The password match failed for the {0} principal name.",
						new Object[] { "'" + user + "'" });
			} else if (newPw == null || !newPw.equals(confirmPw)) {
				failure = new WIMApplicationException("CWWIM5500E  The values for {0} and {1} do not match.",
						new Object[] { "newPassword", "confirmNewPassword" });
			} else {
				try {
					FileRegistry.changePassword(user, newPw);
				} catch (Exception e) {
					throw new CommandException("changeMyPassword failed", e);
				}
			}
			done = true;
		}

		public CommandResult getCommandResult() {
			return this;
		}

		public boolean isSuccessful() {
			return done && failure == null;
		}

		public Throwable getException() {
			return failure;
		}
	}
}
