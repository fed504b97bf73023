/*
 * Each public writer builds an event of one kind (runtime, authentication or authorization) with a
 * fixed action name and passes it to write. write takes the shared audit log from getAudit, and
 * records the event only when the log is switched on for that type and outcome. The single static
 * Audit is created lazily, and the synchronized getter guards it.
 */
package com.ibm.tklm.common.util;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuditEvent;
import com.ibm.tklm.common.audit.Authn_Event;
import com.ibm.tklm.common.audit.Authz_Event;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;

/**
 * Writes audit records for the server's own events (listeners, UI logins). An audit failure is only
 * traced.
 */
public class BaseTKLMUtil {

	private static final String CLASS_NAME = BaseTKLMUtil.class.getName();

	private static Audit audit = null;

	protected BaseTKLMUtil() {
	}

	/**
	 * The audit log, initialized from the server configuration on first use.
	 */
	protected static synchronized Audit getAudit() {
		if (audit == null) {
			Audit a = Audit.getInstance();
			try {
				a.init(Config.getInstance());
			} catch (Exception e) {
				KMSDebug.getInstance().trace(KMSDebug.AUDIT, CLASS_NAME, "getAudit", e);
			}
			// The instance is kept even when init threw, so later calls reuse it and never call
			// init again.
			audit = a;
		}
		return audit;
	}

	private static void write(String type, boolean outcome, AuditEvent event, String msg, Throwable t) {
		try {
			Audit a = getAudit();
			// Returning here skips building the message, so a disabled type or outcome records
			// nothing.
			if (!a.isOn(type, outcome ? Audit.SUCCESS : Audit.FAILURE)) {
				return;
			}
			if (t != null) {
				// The cause is appended as its toString; for example, msg "load failed" with an
				// IOException("x") gives "load failed: java.io.IOException: x", and a null msg
				// gives just the cause text.
				msg = (msg == null ? "" : msg + ": ") + t;
			}
			// With no message and no cause, the event keeps whatever message its constructor gave
			// it.
			if (msg != null) {
				event.setAuditMsg(msg);
			}
			a.record(event);
		} catch (Exception e) {
			KMSDebug.getInstance().trace(KMSDebug.AUDIT, CLASS_NAME, "write", e);
		}
	}

	public static void writeAuditRuntimeFailEvent(Object source, String msg, Throwable t) {
		write(Audit.RUNTIME, false, new Runtime_Event(source, "execute", null, false), msg, t);
	}

	public static void writeAuditRuntimeSuccessEvent(Object source, String msg) {
		write(Audit.RUNTIME, true, new Runtime_Event(source, "execute", null, true), msg, null);
	}

	public static void writeAuditAuthnSuccessEvent(Object source, String msg) {
		write(Audit.AUTHENTICATION, true, new Authn_Event(source, "authenticate", null, true), msg, null);
	}

	public static void writeAuditAuthnFailEvent(Object source, String msg, Throwable t) {
		write(Audit.AUTHENTICATION, false, new Authn_Event(source, "authenticate", null, false), msg, t);
	}

	public static void writeAuditAuthzFailEvent(Object source, String msg, Throwable t) {
		write(Audit.AUTHORIZATION, false, new Authz_Event(source, "authorize", null, null, null, false), msg, t);
	}
}
