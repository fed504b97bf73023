/*
 * Stores a certificate's alias as the default rollover alias attribute of a device group when a
 * scheduled task runs. process splits the details string, looks up the certificate by UUID through
 * a DataStoreLocal from APIUtil, and rejects missing, destroyed or inactive certificates. It then
 * compares device groups, writes the attribute and audits the outcome. A data store obtained at
 * the start is released in the finally block.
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

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

class JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler implements IDelegatedTaskHandler 
{
	
	/**
	 * Attribute key written on the scheduled device group; the partner handler writes the separate
	 * key drive.default.alias2.
	 */
	public static final String PROPERTY_NAME_JAG_SYSTEM_DEFAULT_ROLLOVER_ALIAS = "drive.default.alias1";
	
	private static final String CLASS_NAME = JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	
	public JAG_SYSTEM_DEFAULT_ROLLOVERTaskHandler() {
	}
	
	/**
	 * Sets the default rollover alias of the scheduled device group to the
	 * certificate named in the task details ("uuid&deviceTypeName").
	 */
	public void process(String taskID, String taskType, String handlerID, String details) throws KLMException
	{
		// Expects details as "uuid&deviceTypeName", e.g. "abc&LTO" gives uuid "abc" and device
		// type "LTO". Every failure is audited and logged rather than thrown.
		debug.entry("scheduler", CLASS_NAME, "process", new Object[]{taskID, taskType, handlerID, details});
		
		String strTaskDetails = "Task details: " + taskID + "|" + taskType + "|" + handlerID + "|" + details;
		
		DataStoreLocal dataStore = null;
		try {
			dataStore = APIUtil.getDataStore();
			
			// Text before the first '&' is the UUID; if details has no '&', indexOf gives -1,
			// substring throws, and the catch below audits the exception.
			String uuid = details.substring(0, details.indexOf('&'));
			KLMCertificate templ = new KLMCertificate();
			templ.setUUID(uuid);
			// Searches with a template whose UUID is set; when several certificates come back,
			// only the first is used.
			Collection<KLMCertificate> res = dataStore.searchCertificatesMeta(templ);
			
			KLMCertificate cert = null;
			if (res != null && res.size() > 0) {
				cert = res.iterator().next();
			}
			
			if (cert == null || cert.getState() == KeyState.DESTROYED || cert.getState() == KeyState.DESTROYED_COMPROMISED) {
				debug.trace("scheduler", CLASS_NAME, "process", "Active certificate with uuid " + uuid + " does not exist - new rollover value will not be set. " + strTaskDetails);
				
				APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
					"Rollover scheduler task id: " + taskID, 
					"Active certificate with uuid " + uuid + " does not exist - new rollover value is not set");

				return;
			}
			
			// Reuses the partner handler's isActive, so both handlers apply the same expiry,
			// activation and ACTIVE-state checks.
			if (!JAG_SYSTEM_PARTNER_ROLLOVERTaskHandler.isActive(cert)) {
				debug.trace("scheduler", CLASS_NAME, "process", "Certificate with alias " + cert.getAlias() + " is not active - new rollover value is not set" + strTaskDetails);
				
				APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
					"Rollover scheduler task id: " + taskID, 
					"Certificate with alias " + cert.getAlias() + " is not active - new rollover value is not set");
				
				return;
			}
			
			String alias = cert.getAlias();
			// Text after the first '&' is the device type name, so later '&' characters stay in
			// the name, e.g. "abc&A&B" gives "A&B".
			String deviceTypeName = details.substring(details.indexOf('&')+1);
						
			KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeName);
			int currentDeviceGroup = cert.getDeviceType();
			int scheduledDeviceGroup = deviceType.getInstanceId();
			
			// The write is refused only when the certificate now sits in a different concrete
			// group. UNKNOWN, CONFLICTED or the scheduled group all proceed, e.g. current 3 and
			// scheduled 5 is refused, while current 5 and scheduled 5 is written.
			if (currentDeviceGroup != scheduledDeviceGroup && 
				currentDeviceGroup != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() &&
				currentDeviceGroup != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal() 
				)
			{
				debug.trace("scheduler", CLASS_NAME, "process", "Certificate with alias " + cert.getAlias() + "currently belongs to device group (" + currentDeviceGroup + "), " +
							"which is not equal to the device group (" + scheduledDeviceGroup + ") at the time this rollover task was scheduled - rollover value is not set. " + strTaskDetails);
				
				APIUtil.auditResourceMgmtEventFailure(this, "execute", 	
						"Rollover scheduler task id: " + taskID, 
						"Certificate with alias " + cert.getAlias() + "currently belongs to device group (" + currentDeviceGroup + "), " +
						"which is not equal to the device group at the time this rollover task was scheduled (" + scheduledDeviceGroup + ") - rollover value is not set. ");
			}
			else
			{
				// Writes under the scheduled group's instance id, not the certificate's current
				// group, which may be UNKNOWN or CONFLICTED here.
				dataStore.addDeviceTypeAttribute(scheduledDeviceGroup, PROPERTY_NAME_JAG_SYSTEM_DEFAULT_ROLLOVER_ALIAS, alias);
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
					// Releases the data store bean obtained earlier; remove failures are only
					// printed, so they do not replace the task's own audited result.
					dataStore.remove();
				}
			} catch (EJBException e) {
				e.printStackTrace();
			} catch (RemoveException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only on paths that do not return early; the two early returns end without this
		// exit trace.
		debug.exit("scheduler", CLASS_NAME, "process");
	}
}
