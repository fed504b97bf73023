/*
 * Stores a certificate's alias as the partner rollover alias attribute of a device group when a
 * scheduled task runs. process parses "uuid&deviceTypeName", finds the certificate by UUID and
 * rejects missing, destroyed or inactive ones. It refuses the write when the certificate has moved
 * to another concrete group, then audits success or failure. isActive is package-visible and is
 * shared with the default rollover handler.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Collection;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

class JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler implements IDelegatedTaskHandler 
{
	
	/**
	 * Key for the partner alias, distinct from drive.default.alias1 written by the default
	 * rollover handler.
	 */
	public static final String PROPERTY_NAME_JAG_SYSTEM_PARTNER_ROLLOVER_ALIAS = "drive.default.alias2";
	
	private static final String CLASS_NAME = JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	
	public JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler() {
	}
	
	/**
	 * Sets the partner rollover alias of the scheduled device group to the
	 * certificate named in the task details ("uuid&deviceTypeName").
	 */
	public void process(String taskID, String taskType, String handlerID, String details) throws KLMException
	{
		// Same flow as the default rollover handler, but writes drive.default.alias2. Details must
		// be "uuid&deviceTypeName", e.g. "abc&LTO"; all failures are audited, not thrown.
		debug.entry("scheduler", CLASS_NAME, "process", new Object[]{taskID, taskType, handlerID, details});
		
		String strTaskDetails = "Task details: " + taskID + "|" + taskType + "|" + handlerID + "|" + details;
		
		DataStoreLocal dataStore = null;
		try {
			if (dataStore == null) {			
				dataStore = APIUtil.getDataStore();
			}
			
			// A details string without '&' makes substring throw; the Throwable catch then records
			// an audit failure instead of propagating.
			String uuid = details.substring(0, details.indexOf('&'));
			KLMCertificate templ = new KLMCertificate();
			templ.setUUID(uuid);
			Collection<KLMCertificate> res = dataStore.searchCertificatesMeta(templ);
			
			KLMCertificate cert = null;
			if (res != null && res.size() > 0) {
				cert = res.iterator().next();
			}
			
			if (cert == null || cert.getState() == KeyState.DESTROYED || cert.getState() == KeyState.DESTROYED_COMPROMISED) {
				debug.trace("scheduler", CLASS_NAME, "process", "Active certificate with uuid " + uuid + " does not exist - new rollover value will not be set, " + strTaskDetails);
				
				APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
					"Rollover scheduler task id: " + taskID, 
					"Active certificate with uuid " + uuid + " does not exist - new rollover value is not set");
				
				return;
			}
			
			// Runs only after the null and destroyed checks above, so cert is non-null here.
			if (!isActive(cert)) {
				debug.trace("scheduler", CLASS_NAME, "process", "Certificate with alias " + cert.getAlias() + " is not active - new rollover value is not set. " + strTaskDetails);
				
				APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
					"Rollover scheduler task id: " + taskID, 
					"Certificate with alias " + cert.getAlias() + " is not active - new rollover value is not set");
				
				return;				
			}
			
			String alias = cert.getAlias();
			String deviceTypeName = details.substring(details.indexOf('&')+1);
			
			KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeName);
			int currentDeviceGroup = cert.getDeviceType();
			int scheduledDeviceGroup = deviceType.getInstanceId();
			
			// A certificate in UNKNOWN or CONFLICTED, or already in the scheduled group, passes.
			// Any other group differing from the scheduled one, e.g. current 2 versus scheduled 4,
			// is audited as a failure and nothing is written.
			if (currentDeviceGroup != scheduledDeviceGroup && 
				currentDeviceGroup != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() &&
				currentDeviceGroup != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) 
			{
				debug.trace("scheduler", CLASS_NAME, "process", "Certificate with alias " + cert.getAlias() + "currently belongs to device group (" + currentDeviceGroup + "), " +
							"which is not equal to the device group at the time this rollover task was scheduled (" + scheduledDeviceGroup + ") - rollover value is not set. " + strTaskDetails);

				APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
					"Rollover scheduler task id: " + taskID, 
					"Certificate with alias " + cert.getAlias() + "currently belongs to device group (" + currentDeviceGroup + "), " +
							"which is not equal to the device group (" + scheduledDeviceGroup + ") at the time" +
							" this rollover task was scheduled - rollover value is not set. ");
			}
			else
			{
				// The attribute goes on the group resolved from the device type name in the
				// details, not on cert.getDeviceType().
				dataStore.addDeviceTypeAttribute(scheduledDeviceGroup, PROPERTY_NAME_JAG_SYSTEM_PARTNER_ROLLOVER_ALIAS, alias);
				debug.trace("scheduler", CLASS_NAME, "process", "Executed task: " + strTaskDetails);

				APIUtil.auditResourceMgmtEventSuccess(this, "execute", 
						"Rollover scheduler task id: " + taskID +
						", Certificate alias: " + alias+
						", Device type: " + deviceTypeName);
			}
			
		} catch (Throwable th) {
			debug.trace("scheduler", CLASS_NAME, "process", "Exception: " + th.getMessage(), th);
			APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
					"Rollover scheduler task id: " + taskID, th);
				
		} finally {
			try {
				if (dataStore != null) {
					// Frees the bean whether the task succeeded, returned early or threw; remove
					// errors are printed, not rethrown.
					dataStore.remove();
				}
			} catch (EJBException e) {
				e.printStackTrace();
			} catch (RemoveException e) {
				e.printStackTrace();
			}
		}
		
		// Skipped by the early returns above, which leave through the finally block without this
		// exit trace.
		debug.exit("scheduler", CLASS_NAME, "process");
	}
	
	/*
	 * Check if certificate is active 
	 */
	static boolean isActive(KLMCertificate cert) throws KLMException {
		// Expiry, activation and state are checked in that order against one captured instant; the
		// first failing check returns false.
		Date now = new Date();
		
		Date expDate = cert.getDeactivationDate();
		// Treated as expired when the deactivation time is at or before now, so a deactivation
		// time equal to now already counts as expired.
		if (expDate.getTime() <= now.getTime()) {
			// Certificate has expired
			debug.trace("scheduler", CLASS_NAME, "isActive", "Certificate is expired");
			return false;
		}

		Date actDate = cert.getActivationDate();
		// An activation time equal to now passes this check; only a future activation date fails.
		if (actDate.getTime() > now.getTime()) {
			debug.trace("scheduler", CLASS_NAME, "isActive", "Certificate is not activated yet");
			return false;
		}		

		int state = cert.getState();
		// Dates alone do not decide it: a certificate inside its validity window still fails
		// unless its state is KeyState.ACTIVE.
		if (state == KeyState.ACTIVE) {
			return true;
		}

		return false;
	}
}
