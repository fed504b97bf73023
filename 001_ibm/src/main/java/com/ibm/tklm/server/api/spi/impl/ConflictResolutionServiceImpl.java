/*
 * Every change method runs the same sequence: an entry trace, blank-argument checks, the
 * permission check, a detail string for the audit, the handler call inside the lock with the
 * unlock in finally, then a success or failure audit and an exit trace. Validation and permission
 * failures are thrown before the lock is taken and produce no audit event; only a failure of the
 * handler call is audited. The history read takes no lock and records no audit.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.sklm.server.export.ConflictResolutionHandler;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.vobjects.ConflictChange;
import com.ibm.tklm.server.api.spi.ConflictResolutionServiceSpi;

import java.util.List;

/**
 * Resolves the alias, UUID and name conflicts that an import of another server's data reports.
 * Every change needs the Restore permission, runs under the export/import lock and is done by the
 * ConflictResolutionHandler, whose data store records each change in the conflict history.
 */
public class ConflictResolutionServiceImpl extends ConflictResolutionServiceSpi {

	/**
	 * Class tag used in every debug trace.
	 */
	private static final String CLASS_NAME = ConflictResolutionServiceImpl.class.getName();

	/**
	 * Shared audit instance; the two audit helpers return without recording when it is null.
	 */
	private static Audit audit = APIUtil.getAudit();

	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Resolved once in the constructor and used for every permission check.
	 */
	private AuthorizationService authService;

	/**
	 * A failure to obtain the authorization service is traced and rethrown unchanged, so no
	 * instance exists without it.
	 */
	public ConflictResolutionServiceImpl() throws KLMException {
		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME, "ConflictResolutionServiceImpl()", ex);
			throw ex;
		}
	}

	/**
	 * Records a resource-management "modify" success event carrying the method name, only when
	 * that category and outcome are switched on; an error while recording is traced, not thrown,
	 * so auditing never fails the operation.
	 */
	private void auditSuccess(String method, String detail) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, "modify", detail, APIUtil.getCallerId(), true);
				event.setAuditMsg(method);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}

	/**
	 * Failure counterpart of auditSuccess: the message is the method name, then ": ", then the
	 * exception's message, or "null" when no exception is given.
	 */
	private void auditFailure(String method, String detail, Exception excpt) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, "modify", detail, APIUtil.getCallerId(), false);
				event.setAuditMsg(method + ": " + ((excpt != null) ? excpt.getMessage() : null));
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}

	/**
	 * Null, empty and whitespace-only values all fail with CTGKM0550E, naming the parameter; for
	 * example "  " is rejected.
	 */
	private static void checkNotBlank(String name, String value) throws KLMException {
		if (value == null || value.trim().length() == 0) {
			throw new KLMException("CTGKM0550E", new Object[] { name });
		}
	}

	/**
	 * Both aliases are checked before the permission check, so a blank alias fails even for a
	 * caller without the Restore permission.
	 */
	@Override
	public int changeCertificateAlias(KLMUserSession userSession, String oldAlias, String newAlias) throws KLMException {
		final String METHOD_NAME = "changeCertificateAlias";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, new Object[] { oldAlias, newAlias });
		checkNotBlank("oldAlias", oldAlias);
		checkNotBlank("newAlias", newAlias);
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		// The detail is built before the lock, so the same text goes to the success or the failure
		// audit.
		String detail = "certificate alias " + oldAlias + " -> " + newAlias;
		KLMLock.exportImportWriteLock.tryLock();
		try {
			// Aliases are passed lowercased; "MyCert" and "mycert" name the same alias.
			ConflictResolutionHandler.getInstance().changeCertificateAlias(oldAlias.toLowerCase(), newAlias.toLowerCase());
		} catch (KLMException e) {
			auditFailure(METHOD_NAME, detail, e);
			// Only a KLMException from the handler is audited before being rethrown; the finally
			// block still releases the lock.
			throw e;
		} finally {
			KLMLock.exportImportWriteLock.unlock();
		}
		// The success audit runs after the lock has been released.
		auditSuccess(METHOD_NAME, detail);
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		// Returns 1 whenever the handler call returns without throwing.
		return 1;
	}

	@Override
	public int renewKeyAlias(KLMUserSession userSession, String oldAlias, String newAliasPrefix) throws KLMException {
		final String METHOD_NAME = "renewKeyAlias";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, new Object[] { oldAlias, newAliasPrefix });
		checkNotBlank("oldAlias", oldAlias);
		checkNotBlank("newAliasPrefix", newAliasPrefix);
		// Beyond the blank check, the new prefix must pass the key alias prefix rules of APIUtil.
		APIUtil.validateKeyAliasPrefix(newAliasPrefix);
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		String detail = "key alias " + oldAlias + " -> prefix " + newAliasPrefix;
		KLMLock.exportImportWriteLock.tryLock();
		try {
			// Both the old alias and the prefix are lowercased; the resource type and UUID in
			// renewUUID below are passed as given.
			ConflictResolutionHandler.getInstance().renewKeyAlias(oldAlias.toLowerCase(), newAliasPrefix.toLowerCase());
		} catch (KLMException e) {
			auditFailure(METHOD_NAME, detail, e);
			throw e;
		} finally {
			KLMLock.exportImportWriteLock.unlock();
		}
		auditSuccess(METHOD_NAME, detail);
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return 1;
	}

	@Override
	public int renewUUID(KLMUserSession userSession, String resourceType, String oldUUID) throws KLMException {
		final String METHOD_NAME = "renewUUID";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, new Object[] { resourceType, oldUUID });
		checkNotBlank("resourceType", resourceType);
		checkNotBlank("oldUUID", oldUUID);
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		String detail = resourceType + " UUID " + oldUUID;
		KLMLock.exportImportWriteLock.tryLock();
		try {
			ConflictResolutionHandler.getInstance().renewUUID(resourceType, oldUUID);
		} catch (KLMException e) {
			auditFailure(METHOD_NAME, detail, e);
			throw e;
		} finally {
			KLMLock.exportImportWriteLock.unlock();
		}
		auditSuccess(METHOD_NAME, detail);
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return 1;
	}

	/**
	 * Only devices are renamed (by serial number); for any other resource type nothing changes
	 * and 0 is returned.
	 */
	@Override
	public int changeName(KLMUserSession userSession, String resourceType, String oldName, String newName) throws KLMException {
		final String METHOD_NAME = "changeName";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, new Object[] { resourceType, oldName, newName });
		checkNotBlank("resourceType", resourceType);
		checkNotBlank("oldName", oldName);
		checkNotBlank("newName", newName);
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		// The resource type is compared without regard to case, so "Device" is renamed while "key"
		// returns 0, with no lock taken and no audit.
		if (!"device".equalsIgnoreCase(resourceType)) {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME, "resource type not renamed: " + resourceType);
			return 0;
		}
		String detail = resourceType + " name " + oldName + " -> " + newName;
		KLMLock.exportImportWriteLock.tryLock();
		try {
			ConflictResolutionHandler.getInstance().changeName(resourceType, oldName, newName);
		} catch (KLMException e) {
			auditFailure(METHOD_NAME, detail, e);
			throw e;
		} finally {
			KLMLock.exportImportWriteLock.unlock();
		}
		auditSuccess(METHOD_NAME, detail);
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return 1;
	}

	/**
	 * Needs the Restore permission like the changes; the exit trace logs 0 when the handler
	 * returns null, and the null is returned as is.
	 */
	@Override
	public List<ConflictChange> getChangeHistory(KLMUserSession userSession) throws KLMException {
		final String METHOD_NAME = "getChangeHistory";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		List<ConflictChange> history = ConflictResolutionHandler.getInstance().getChangeHistory();
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME, history == null ? 0 : history.size());
		return history;
	}
}
