/*
 * Builds audit events for KMIP operations and hands them to the shared Audit instance from
 * APIUtil. The public wrappers fix the outcome to success or failure and fill a ResourceInfo keyed
 * by the object's type and "KMIP". They add the action and UUID, then either the attribute name
 * and value indexes, or the error, alias and device serial. They then delegate to auditThis, which
 * records a resource management event for template objects and a runtime event otherwise, or to
 * auditThisAsRuntime, which records a runtime event and can attach a message. Both return at once
 * when no Audit is available, and they trace a KLMException rather than rethrow it.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuditOutcomeType;
import com.ibm.tklm.common.audit.ResourceInfo;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.audit.UserInfo;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Iterator;

public class AuditHelper {
	
	private static KMSDebug debug = APIUtil.getDebug();
	
	/**
	 * Read once at class load; when null, every audit call becomes a no-op.
	 */
	private static Audit audit = APIUtil.getAudit();
	
	private static final String CLASS_NAME = AuditHelper.class.getSimpleName();
	
	/**
	 * Each object's type string is compared with this to decide between a resource management
	 * event and a runtime event.
	 */
	private static final String TEMPLATE_NAME = KMIPObject.ATTRIBUTE_OBJECT_TYPE_TEMPLATE.getTypeAsString();
	
	/**
	 * Stands in for a value whose index is null when indexes are written to the ResourceInfo.
	 */
	private static Integer zeroInt = new Integer(0);
	
	private AuditHelper() {}
	
	/**
	 * Convenience method to properly send AuditEvent.
	 * 
	 * @param source
	 * @param obj
	 * @param action
	 * @param outcome
	 * @param ri
	 * @param user
	 */
	public static void auditThis(Object source, KMIPObject obj, String action,
			AuditOutcomeType outcome, 
			ResourceInfo ri, KLMUserSession user) {
		
		// This string is the category key passed to audit.isOn. It starts as "success" and
		// switches to "failure" when the outcome is false or the object or its type is missing.
		String outcomeS = "success";
		
		if ( audit == null )
			return;
		
		try {
			String username;
			// With no session, the caller id from APIUtil is used. Otherwise the credentials are
			// used when they are a String, and the session's username when they are not.
			if (user == null)
				username = APIUtil.getCallerId();
			else {
				Object creds = user.getCreds();
				if (creds instanceof String)
					username = (String) creds;
				else
					username = user.getUsername();
			}
			
			// A null outcome counts as success and is replaced, so the recorded event always
			// carries an outcome object.
			if ( outcome == null ) 
				outcome = new AuditOutcomeType(true);
			else if ( ! outcome.getResult())
				outcomeS = "failure";
			
			// A missing object or type forces the "failure" key but leaves the outcome object as
			// it is. For example, obj null with outcome true asks isOn about "failure" yet records
			// a successful outcome.
			if ( obj == null || obj.getObjectType() == null )
				outcomeS = "failure";
			
			// The two event constructors take ResourceInfo and UserInfo in opposite orders:
			// ResourceMgmt_Event takes ri before the user, and Runtime_Event takes the user before
			// ri.
			if ( obj != null && obj.getObjectType() != null && TEMPLATE_NAME.equals( obj.getObjectType().getTypeAsString())) {
				// The event is built and recorded only when audit is enabled for this category and
				// outcome string.
				if ( audit.isOn("resource_management", outcomeS)) {
					ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, ri, new UserInfo(username), outcome);
					audit.record(event);
				}
			} else {
				if ( audit.isOn("runtime", outcomeS )) {
					Runtime_Event event = new Runtime_Event(source, action, new UserInfo(username), ri, outcome);
					audit.record(event);
				}
			}
		} catch (KLMException e) {
			// Audit errors are traced here so the caller's KMIP operation carries on.
			debug.trace("klmapi", CLASS_NAME, "auditFailure",
					"Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}
	
	/**
	 * See auditThis, this method sends a Runtime event regardless of the object type
	 * @param source
	 * @param obj
	 * @param action
	 * @param outcome
	 * @param message
	 * @param ri
	 * @param user
	 */
	public static void auditThisAsRuntime(Object source, KMIPObject obj, String action,
			AuditOutcomeType outcome, 
			String message, 
			ResourceInfo ri, KLMUserSession user) {
		
		String outcomeS = "success";
		
		if ( audit == null )
			return;
		
		try {
			String username;
			if (user == null)
				username = APIUtil.getCallerId();
			else if ( user instanceof KMIPUserSession ) {
				DeviceMetadata dm = null;
				KMIPUserSession kus = (KMIPUserSession) user;
				dm = kus.getDeviceMetadata();
				// For a KMIP session, the device group from its metadata becomes the audit user
				// name. When there is no metadata, the credentials' toString is used.
				username = (dm == null) ? kus.getCreds().toString() : dm.getDeviceGroup();
			}
			else {
				Object creds = user.getCreds();
				if (creds instanceof String)
					username = (String) creds;
				else
					username = user.getUsername();
			}
			
			if ( outcome == null ) 
				outcome = new AuditOutcomeType(true);
			else if ( ! outcome.getResult())
				outcomeS = "failure";
			
			if ( obj == null || obj.getObjectType() == null )
				outcomeS = "failure";
			
			// A runtime event is recorded whatever the object type, so template objects do not get
			// a resource management event here.
			if ( audit.isOn("runtime", outcomeS )) {
				Runtime_Event event = new Runtime_Event(source, action, new UserInfo(username), ri, outcome);
				// An audit message is attached only when the caller supplied one.
				if ( message != null )
					event.setAuditMsg(message);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure",
					"Error logging Audit Event: \n" + e.getMessage(), e);
		}
	}
	
	/**
	 * Each attribute value adds an entry "Index0", "Index1", and so on, in iteration order. The
	 * entry holds the value's own index, or 0 when it has none. For example, values with indexes 2
	 * and null give Index0=2 and Index1=0.
	 */
	public static void auditThisAttrChange(Object source, KMIPObject kobj, AuditOutcomeType outcome, String action, String uuidS, Attribute attr, KLMUserSession context) {
		String objType = "UNKNOWN";
		if ( kobj != null && kobj.getObjectType() != null )
			objType = kobj.getObjectType().getTypeAsString();
		
		ResourceInfo ri = new ResourceInfo( objType, "KMIP" );
		if ( action != null )
			ri.setAttribute("Action", action );
		if ( uuidS != null )
			ri.setAttribute("UUID", uuidS );
		if ( attr != null ) {
			ri.setAttribute( "Attribute name", attr.getAttributeName());
			
			Iterator<IndexedAttributeValue> iter = attr.getIterator();
			// indexCount numbers the values in order. It is unrelated to each value's own index.
			for ( int indexCount = 0; iter.hasNext(); ) {
				IndexedAttributeValue value = iter.next();
				Integer index = value.getIndex();
				if ( index == null ) {
					index = zeroInt;
				}
				ri.setAttribute( "Index" + indexCount++, index.toString() );
			}
		}
		
		auditThis(source, kobj, action, outcome, ri, context);
	}
	
	/**
	 * Records at most one value index, under the single key "Index".
	 */
	private static void auditThisAttrChange(Object source, KMIPObject kobj, AuditOutcomeType outcome, String action, String uuidS, String attrName, Integer valueIndex, KLMUserSession context) {
		String objType = "UNKNOWN";
		if ( kobj != null && kobj.getObjectType() != null )
			objType = kobj.getObjectType().getTypeAsString();
		
		ResourceInfo ri = new ResourceInfo( objType, "KMIP" );
		if ( action != null )
			ri.setAttribute("Action", action );
		if ( uuidS != null )
			ri.setAttribute("UUID", uuidS );
		if ( attrName != null )
			ri.setAttribute( "Attribute name", attrName );
		if ( valueIndex != null )
			ri.setAttribute("Index", valueIndex.toString());
		
		auditThis(source, kobj, action, outcome, ri, context);
	}
	
	public static void auditThisFailedAttrChange(Object source, KMIPObject kobj, String action, String uuidS, Attribute attr, KLMUserSession context) {
		auditThisAttrChange(source, kobj, new AuditOutcomeType(false), action, uuidS, attr, context);
	}
	
	public static void auditThisOkAttrChange(Object source, KMIPObject kobj, String action, String uuidS, Attribute attr, KLMUserSession context) {
		auditThisAttrChange(source, kobj, new AuditOutcomeType(true), action, uuidS, attr, context);
	}
	
	public static void auditThisFailedAttrChange(Object source, KMIPObject kobj, String action, String uuidS, String attrName, Integer valueIndex, KLMUserSession context) {
		auditThisAttrChange(source, kobj, new AuditOutcomeType(false), action, uuidS, attrName, valueIndex, context);
	}
	
	public static void auditThisOkAttrChange(Object source, KMIPObject kobj, String action, String uuidS, String attrName, Integer valueIndex, KLMUserSession context) {
		auditThisAttrChange(source, kobj, new AuditOutcomeType(true), action, uuidS, attrName, valueIndex, context);
	}
	
	public static void auditThisOkObjectChange(Object source, KMIPObject kobj, String action, String uuidS, KLMUserSession context) {
		auditThisObjectChange(source, kobj, new AuditOutcomeType(true), action, uuidS, context);
	}
	
	public static void auditThisFailedObjectChange(Object source, KMIPObject kobj, String action, String uuidS, KLMUserSession context) {
		auditThisObjectChange(source, kobj, new AuditOutcomeType(false), action, uuidS, context);
	}
	
	/**
	 * Object-level changes always go through the runtime path with no message.
	 */
	private static void auditThisObjectChange(Object source, KMIPObject kobj, AuditOutcomeType outcome, String action, String uuidS, KLMUserSession context) {
		String objType = "UNKNOWN";
		if ( kobj != null && kobj.getObjectType() != null )
			objType = kobj.getObjectType().getTypeAsString();
		
		ResourceInfo ri = new ResourceInfo( objType, "KMIP" );
		if ( action != null )
			ri.setAttribute("Action", action );
		if ( uuidS != null )
			ri.setAttribute("UUID", uuidS );
		
		auditThisAsRuntime(source, kobj, action, outcome, null, ri, context);
	}
	
	/**
	 * Subclasses supply two strings; the message defaults to null unless overridden.
	 */
	public static abstract class AuditParms {
		public abstract String getFirst();
		public abstract String getSecond();
		public String getMsg() { return null; }
	}	
	
	public static void auditThisOkObjectGet(Object source, KMIPObject kobj, String action, String uuidS, String alias, String deviceSerial, KLMUserSession context) {
		auditThisObjectGet(source, kobj, null, null, new AuditOutcomeType(true), action, uuidS, alias, deviceSerial,  context);
	}
	
	public static void auditThisFailedObjectGet(Object source, KMIPObject kobj, String error, String message, String action, String uuidS, String alias, String deviceSerial, KLMUserSession context) {
		auditThisObjectGet( source, kobj, error, message, new AuditOutcomeType(false), action, uuidS, alias, deviceSerial, context);
	}
	
	/**
	 * The error is stored as a ResourceInfo attribute, while the message becomes the runtime
	 * event's audit message.
	 */
	private static void auditThisObjectGet(Object source, KMIPObject kobj, String error, String message, AuditOutcomeType outcome, String action, String uuidS, String alias, String deviceSerial, KLMUserSession context) {
		String objType = "UNKNOWN";
		if ( kobj != null && kobj.getObjectType() != null )
			objType = kobj.getObjectType().getTypeAsString();
		
		ResourceInfo ri = new ResourceInfo( objType, "KMIP" );
		if ( uuidS != null )
			ri.setAttribute("UUID", uuidS );
		if ( error != null )
			ri.setAttribute("Error", error );
		if ( alias != null )
			ri.setAttribute("Alias", alias );
		if ( deviceSerial != null )
			ri.setAttribute("deviceSerial", deviceSerial );
		
		auditThisAsRuntime(source, kobj, action, outcome, message, ri, context);
	}
	
	public static class SuccessParms extends AuditParms {
		private String firstS;
		private String secondS;
		
		public SuccessParms( String first, String second ) {
			firstS = first;
			secondS = second;
		}
		
		public String getFirst() {
			return firstS;
		}
		public String getSecond() {
			return secondS;
		}
	}
	
	public static class FailureParms extends AuditParms {
		private String firstS;
		private String secondS;
		private String msgId;
		private String msg;
		private Exception exception;
		
		public FailureParms( String first, String second ) {
			firstS = first;
			secondS = second;
		}
		
		public String getFirst() {
			return firstS;
		}
		public String getSecond() {
			return secondS;
		}
		public String getMsgId() {
			return msgId;
		}
		public String getMsg() {
			return msg;
		}
		public void setMsgId(String msgId) {
			this.msgId = msgId;
		}
		/**
		 * Setting a message clears any earlier message id. setMsgId, by contrast, leaves msg
		 * untouched.
		 */
		public void setMsg(String msg) {
			this.msgId = null;
			this.msg = msg;
		}
		public Exception getException() {
			return exception;
		}
		public void setException(Exception e) {
			exception = e;
		}
		
	}
}
