// Stand-in for the host's com.ibm.websphere.management.cmdframework.AdminCommand.
package com.ibm.websphere.management.cmdframework;

public interface AdminCommand {

	void setParameter(String name, Object value) throws CommandException;

	void execute() throws CommandException;

	CommandResult getCommandResult();
}
