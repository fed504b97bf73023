/*
 * Records replication-related audit events through two sinks: the general Audit from APIUtil and a
 * ReplicationAudit singleton that is initialised from a ReplicationConfig during class loading.
 * Each audit method builds one success or failure event and checks that its sink is present and
 * that the sink's switch for the category and outcome is on. It then sets a message from the
 * method, detail and exception text, and records the event. KLMException errors from auditing are
 * traced and swallowed, so a failed audit does not stop the caller. The static getters load the
 * config before the replication audit, and each tries again on a later call while its field is
 * still null.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ConfigMgmt_Event;
import com.ibm.tklm.common.audit.ReplicationAudit;
import com.ibm.tklm.common.audit.ReplicationConfigMgmt_Event;
import com.ibm.tklm.common.audit.Replication_ResourceMgmt_Event;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

public class ReplicationAuditCollector {
    /**
     * Declared first because the static initialiser of replicationaudit calls getReplicationAudit,
     * which traces through debug.
     */
    private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Must stay declared before replicationaudit: static initialisers run in textual order, so a
	 * later "= null" would wipe the config that getReplicationAudit loaded during class loading.
	 */
	private static ReplicationConfig config = null;
	/**
	 * Filled during class loading by getReplicationAudit, which reads this field while it is still
	 * null, so the first load always goes through the creation and init path.
	 */
	private static ReplicationAudit replicationaudit = getReplicationAudit();
	/**
	 * Loaded after the replication audit; when it is null, every general-audit method below
	 * returns without recording.
	 */
	private static Audit audit = APIUtil.getAudit();
	
	/**
	 * Returns the cached ReplicationAudit, creating and initialising it only when the field is
	 * null. The config is loaded first so init receives it; if that load failed, init gets a null
	 * config. An init exception is traced but the instance is still kept and returned, so later
	 * calls do not repeat init.
	 */
	public static ReplicationAudit getReplicationAudit() {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "ReplicationAudit()");
		if (replicationaudit == null) {
			// Must run before init below, since init reads the static config field that this call
			// sets.
			getReplicationConfig();
			replicationaudit = ReplicationAudit.getInstance();
			if (replicationaudit != null) {
				debug.trace("replicationaudit", "ReplicationAuditCollector", "ReplicationAudit", "replicationaudit is not null, the replication config will be initialised");
				try
				{
					replicationaudit.init(config);
				}
				catch(Exception ex)
				{
					debug.trace("replicationaudit", "ReplicationAuditCollector", "ReplicationAudit", "Exception when running replicationaudit.init()");
					debug.trace("replicationaudit", "ReplicationAuditCollector", "ReplicationAudit", ex.getMessage());
				}
			}
			else
				System.out.println("UpdateReplicationConfigEntry.getReplicationAudit, replicationaudit null");
			debug.trace("replicationaudit", "ReplicationAuditCollector", "ReplicationAudit", "replicationaudit is null");
		}

		debug.exit("replicationaudit", "ReplicationAuditCollector", "getReplicationConfig()");
		return replicationaudit;
	}
	
	/**
	 * Despite the name it returns nothing; callers read the static config field afterwards. Only
	 * when no config is cached does it load ReplicationConfigImpl, and an exception from
	 * getInstance or init is traced and leaves config null.
	 */
	public static void getReplicationConfig() {		
		debug.entry("replicationaudit", "ReplicationAuditCollector", "getReplicationConfig()");
		
		if (config == null) {
			try {
				ReplicationConfig loaded = ReplicationConfig.getInstance("com.ibm.tklm.common.config.ReplicationConfigImpl");
				// config is only set once init has succeeded, so a failed init leaves it null
				// and a later call tries again.
				loaded.init();
				config = loaded;
			} catch (Exception ex) {
				// Configuration failures are traced here
				debug.trace("replicationaudit", "ReplicationAuditCollector", "getReplicationConfig()", "Exception when loading the replication config");
				debug.trace("replicationaudit", "ReplicationAuditCollector", "getReplicationConfig()", ex.getMessage());
			}
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector", "getReplicationConfig()");

	}

	/**
	 * Writes a configuration-management success event to the general audit, gated on its
	 * "replication"/"success" switch. The message is method followed directly by detail with no
	 * separator, so "update" and "X" give "updateX".
	 */
	public void auditSuccess_ConfigMng(
			Object source,
			String action,
			String method,
			String detail){
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditSuccess_ConfigMng()");
		
		// Null when APIUtil.getAudit returned nothing at class load; the call then does nothing.
		if(audit == null) return;
		
		try {	
			if (audit.isOn("replication", "success")) {

				// The caller identity comes from APIUtil.getCallerId when the event is built, not
				// from a parameter; true marks the outcome as success.
				ConfigMgmt_Event event = new ConfigMgmt_Event(source,action,
															  APIUtil.getCallerId(), true);


				event.setAuditMsg(method+detail);
				audit.record(event);
			}
		} 
		catch (KLMException e) {
			// Only KLMException is caught, so an audit failure is traced and the caller carries
			// on; runtime exceptions still propagate.
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditSuccess_ConfigMng()", "Error logging Audit Event: \n" +
		      			e.getMessage(), e);
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditSuccess_ConfigMng()");
	}
	
	/**
	 * Same as auditSuccess_ConfigMng but on the replication audit, gated on its
	 * "configuration_management"/"success" switch and using a ReplicationConfigMgmt_Event.
	 */
	public void auditSuccess_Replication_ConfigMng(
			Object source,
			String action,
			String method,
			String detail){
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditSuccess_Replication_ConfigMng()");
		
		// Null only if ReplicationAudit.getInstance returned null during class loading; nothing is
		// recorded then.
		if(replicationaudit == null) return;
		
		try {	
			if (replicationaudit.isOn("configuration_management", "success")) {

				ReplicationConfigMgmt_Event event = new ReplicationConfigMgmt_Event(source,action,
															  APIUtil.getCallerId(), true);


				event.setAuditMsg(method+detail);
				replicationaudit.record(event);
			}
		} 
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditSuccess_Replication_ConfigMng()", "Error logging Audit Event: \n" +
		      			e.getMessage(), e);
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditSuccess_Replication_ConfigMng()");
	}
	
	/**
	 * Failure variant for the general audit, gated on "replication"/"failure". Its message is
	 * detail followed by the exception message; method is not included.
	 */
	public void auditFailure_ConfigMng(
			Object source,
			String action,
			String method,
			String detail,
			Exception excpt) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_ConfigMng()");
		
		if(audit == null) return;

		try {
			if (audit.isOn("replication", "failure")) {
				ConfigMgmt_Event event = new ConfigMgmt_Event(source,action,
						  						APIUtil.getCallerId(), false);

				String msg = null;
				// With a null exception, msg stays null and string concatenation appends the text
				// "null", so detail "save failed " gives "save failed null".
				if(excpt != null ) msg = excpt.getMessage();
				event.setAuditMsg(detail + msg);
				audit.record(event);
			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_ConfigMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_ConfigMng()");
	}
	
	/**
	 * Replication-audit failure variant gated on "configuration_management"/"failure"; it builds
	 * its message like auditFailure_ConfigMng, as detail plus exception message without method.
	 */
	public void auditFailure_Replication_ConfigMng(
			Object source,
			String action,
			String method,
			String detail,
			Exception excpt) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ConfigMng()");
		
		if(replicationaudit == null) return;

		try {
			if (replicationaudit.isOn("configuration_management", "failure")) {
				ReplicationConfigMgmt_Event event = new ReplicationConfigMgmt_Event(source,action,
						  						APIUtil.getCallerId(), false);

				String msg = null;
				if(excpt != null ) msg = excpt.getMessage();
				event.setAuditMsg(detail + msg);
				replicationaudit.record(event);
			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ConfigMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ConfigMng()");
	}
	
	/**
	 * Resource-management success event on the general audit, gated on "replication"/"success";
	 * the resource kind is fixed to "application".
	 */
	public void auditSuccess_ResourceMng(
			Object source,
			String action,
			String method,
			String detail){
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditSuccess_ResourceMng()");
		
		if(audit == null) return;
		
		try {	
			if (audit.isOn("replication", "success")) {

				ResourceMgmt_Event event = new ResourceMgmt_Event
				(source,action,"application",
				 APIUtil.getCallerId(), true);
				event.setAuditMsg(method+detail);
				audit.record(event);
			}
		} 
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditSuccess_ResourceMng()", "Error logging Audit Event: \n" +
		      			e.getMessage(), e);
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditSuccess_ResourceMng()");
	}

	/**
	 * Resource-management success on the replication audit, gated on its "replication"/"success"
	 * switch rather than "configuration_management"; the event takes no resource kind.
	 */
	public void auditSuccess_Replication_ResourceMng(
			Object source,
			String action,
			String method,
			String detail){
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditSuccess_Replication_ResourceMng()");
		
		if(replicationaudit == null) return;
		
		try {	
			if (replicationaudit.isOn("replication", "success")) {

				Replication_ResourceMgmt_Event event = new Replication_ResourceMgmt_Event
				(source,action,
				 APIUtil.getCallerId(), true);
				event.setAuditMsg(method+detail);
				replicationaudit.record(event);
			}
		} 
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditSuccess_Replication_ResourceMng()", "Error logging Audit Event: \n" +
		      			e.getMessage(), e);
		}
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditSuccess_Replication_ResourceMng()");
	}
	
	/**
	 * Message is method, detail and exception message run together: "sync", ": " and "timeout"
	 * give "sync: timeout", or "sync: null" when excpt is null.
	 */
	public void auditFailure_ResourceMng(
			Object source,
			String action,
			String method,
			String detail,
			Exception excpt) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_ResourceMng()");
		
		if(audit == null) return;

		try {
			if (audit.isOn("replication", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event
				(source,action,
						"application",
						APIUtil.getCallerId(), false);
				String msg = null;
				if(excpt != null ) msg = excpt.getMessage();
				event.setAuditMsg(method+detail+msg);
				audit.record(event);
			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_ResourceMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_ResourceMng()");
	}
	
	/**
	 * Replication-audit counterpart of the method above, gated on "replication"/"failure", with
	 * the message built the same way.
	 */
	public void auditFailure_Replication_ResourceMng(
			Object source,
			String action,
			String method,
			String detail,
			Exception excpt) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ResourceMng()");
		
		if(replicationaudit == null) return;

		try {
			if (replicationaudit.isOn("replication", "failure")) {
				Replication_ResourceMgmt_Event event = new Replication_ResourceMgmt_Event
				(source,action,
				 APIUtil.getCallerId(), false);
				String msg = null;
				if(excpt != null ) msg = excpt.getMessage();
				event.setAuditMsg(method+detail+msg);
				replicationaudit.record(event);
			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ResourceMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ResourceMng()");
	}
	
	/**
	 * Overload without an exception: the message is just method plus detail, so no "null" suffix
	 * appears.
	 */
	public void auditFailure_ResourceMng(
			Object source,
			String action,
			String method,
			String detail) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_ResourceMng()");
		
		if(audit == null) return;

		try {
			if (audit.isOn("replication", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event
				(source,action,
						"application",
						APIUtil.getCallerId(), false);
				event.setAuditMsg(method+detail);
				audit.record(event);
			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_ResourceMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_ResourceMng()");
	}

	/**
	 * Replication-audit overload without an exception, gated on "replication"/"failure".
	 */
	public void auditFailure_Replication_ResourceMng(
			Object source,
			String action,
			String method,
			String detail) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ResourceMng()");
		
		if(replicationaudit == null) return;

		try {
			if (replicationaudit.isOn("replication", "failure")) {
				Replication_ResourceMgmt_Event event = new Replication_ResourceMgmt_Event
				(source,action,
				 APIUtil.getCallerId(), false);
				event.setAuditMsg(method+detail);
				replicationaudit.record(event);
			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ResourceMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ResourceMng()");
	}
	
	/**
	 * Config-management failure overload without an exception; unlike the version that takes one,
	 * this message starts with method.
	 */
	public void auditFailure_ConfigMng(
			Object source,
			String action,
			String method,
			String detail) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_ConfigMng()");
		
		if(audit == null) return;

		try {
			if (audit.isOn("replication", "failure")) {
				ConfigMgmt_Event event = new ConfigMgmt_Event(source,action,
															  APIUtil.getCallerId(), false);

				event.setAuditMsg(method+detail);
				audit.record(event);

			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_ConfigMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_ConfigMng()");
	}

	/**
	 * Replication-audit config failure overload without an exception, gated on
	 * "configuration_management"/"failure", with method plus detail as the message.
	 */
	public void auditFailure_Replication_ConfigMng(
			Object source,
			String action,
			String method,
			String detail) {
		debug.entry("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ConfigMng()");
		
		if(replicationaudit == null) return;

		try {
			if (replicationaudit.isOn("configuration_management", "failure")) {
				ReplicationConfigMgmt_Event event = new ReplicationConfigMgmt_Event(source,action,
															  APIUtil.getCallerId(), false);

				event.setAuditMsg(method+detail);
				replicationaudit.record(event);

			}
		}
		catch (KLMException e) {
			debug.trace("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ConfigMng()", "Error logging Audit Event: \n" +
			      		e.getMessage(), e);
		}		
		debug.exit("replicationaudit", "ReplicationAuditCollector", "auditFailure_Replication_ConfigMng()");
	}


}
