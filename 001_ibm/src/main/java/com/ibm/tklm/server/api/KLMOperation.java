/*
 * Defines a fixed set of named operation constants, compared by name, plus two static helpers that
 * split an operation name at underscores. Many constants use a Target_Action name such as
 * Key_List. getKMIPOperationTargetType returns its first word, and getKMIPOperationName returns
 * its upper-cased second word, rewritten through kmipMap where an entry exists. Some fields are
 * aliases of existing instances, and the KMIP_ constants carry bare upper-case names. The name is
 * the only state, so equals, hashCode and toString all depend on that string alone.
 */
package com.ibm.tklm.server.api;

import java.util.HashMap;
import java.util.StringTokenizer;

public class KLMOperation {
	
    /**
     * The only state: set once by the constructor, never changed afterwards, and the sole input to
     * equals, hashCode and toString.
     */
    private String name;

	/**
	 * Each constant is built once, at class load. Because the constructor is public, other code
	 * can build equal instances; these match the constants through equals and hashCode but not
	 * through ==.
	 */
	public static final KLMOperation Backup = new KLMOperation("Backup");
	
	public static final KLMOperation Backup_IsRunning = new KLMOperation("Backup_IsRunning");
	
	public static final KLMOperation Backup_IsNeeded = new KLMOperation("Backup_IsNeeded");
	
	public static final KLMOperation Backup_List = new KLMOperation("Backup_List");
	
	public static final KLMOperation Backup_ListLastBackup = new KLMOperation("Backup_ListLastBackup");
	
	public static final KLMOperation Restore = new KLMOperation("Restore");
	
	public static final KLMOperation Restore_IsRunning = new KLMOperation("Restore_IsRunning");
	
	public static final KLMOperation CertRequest_Create = new KLMOperation("CertRequest_Create");
	
	public static final KLMOperation Certificate_Create = new KLMOperation("Certificate_Create");
	
	public static final KLMOperation Certificate_Delete = new KLMOperation("Certificate_Delete");	
	
	public static final KLMOperation Certificate_List = new KLMOperation("Certificate_List");
	
	public static final KLMOperation Certificate_Update = new KLMOperation("Certificate_Update");
	
	public static final KLMOperation Certificate_Import = new KLMOperation("Certificate_Import");
	
	public static final KLMOperation Certificate_Export = new KLMOperation("Certificate_Export");
	
	public static final KLMOperation Config = new KLMOperation("Config");
	
	public static final KLMOperation Config_List = new KLMOperation("Config_List");
	
	public static final KLMOperation RollOver_List = new KLMOperation("RollOver_List");
	
	public static final KLMOperation RollOver_Delete = new KLMOperation("RollOver_Delete");
	
	public static final KLMOperation RollOver_Add = new KLMOperation("RollOver_Add");
	
	public static final KLMOperation DeviceType_AttributeUpdate = new KLMOperation("DeviceType_AttributeUpdate");
	
	public static final KLMOperation DeviceType_AttributeList = new KLMOperation("DeviceType_AttributeList");
	
	public static final KLMOperation DeviceType_AttributeDelete = new KLMOperation("DeviceType_AttributeDelete");
		
	public static final KLMOperation Device_Add = new KLMOperation("Device_Add");
	
	public static final KLMOperation Device_Delete = new KLMOperation("Device_Delete");
	
	public static final KLMOperation Device_List = new KLMOperation("Device_List");	
	
	public static final KLMOperation Device_Update = new KLMOperation("Device_Update");
	
	public static final KLMOperation DeviceAudit_Query = new KLMOperation("DeviceAudit_Query");
	
	public static final KLMOperation Group_Create = new KLMOperation("Group_Create");
	
	public static final KLMOperation Group_List = new KLMOperation("Group_List");	
	
	public static final KLMOperation Group_AddEntry = new KLMOperation("Group_AddEntry");
	
	public static final KLMOperation Group_Delete = new KLMOperation("Group_Delete");
	
	public static final KLMOperation Group_DeleteEntry = new KLMOperation("Group_DeleteEntry");
	
	public static final KLMOperation Group_GetNextKey = new KLMOperation("Group_GetNextKey");
	
	public static final KLMOperation Group_UpdateEntry = new KLMOperation("Group_UpdateEntry");
	
	public static final KLMOperation Key_Delete = new KLMOperation("Key_Delete");
	
	public static final KLMOperation Key_Export = new KLMOperation("Key_Export");	

	public static final KLMOperation Key_Import = new KLMOperation("Key_Import");
	
	/**
	 * The field name differs from its string. getName gives Certificate_AsymImport, so the target
	 * helper returns Certificate and the action helper returns ASYMIMPORT.
	 */
	public static final KLMOperation AsymKey_ImportExport = new KLMOperation("Certificate_AsymImport");

	public static final KLMOperation Key_Create = new KLMOperation("Key_Create");
	
	public static final KLMOperation Key_List = new KLMOperation("Key_List");
	
	public static final KLMOperation Key_Update = new KLMOperation("Key_Update");
	
	public static final KLMOperation Key_Release = new KLMOperation("Key_Release");
	
	public static final KLMOperation Keystore = new KLMOperation("Keystore");
	
	public static final KLMOperation Keystore_List = new KLMOperation("Keystore_List");
	
	public static final KLMOperation KeyServerStatus = new KLMOperation("KeyServerStatus");
		
	/**
	 * The string has no underscore, so getKMIPOperationTargetType returns the whole of
	 * AdminDeviceType and getKMIPOperationName returns null.
	 */
	public static final KLMOperation DeviceType_Admin = new KLMOperation("AdminDeviceType");
	
	public static final KLMOperation DeviceType_ListDeviceFamily = new KLMOperation("DeviceType_ListDeviceFamily");

	public static final KLMOperation DeviceType_Update = new KLMOperation("DeviceType_Update");

	public static final KLMOperation DeviceType_List = new KLMOperation("DeviceType_List");	
	
    public static final KLMOperation RollOverLTO_Add = new KLMOperation("RollOverLTO_Add");
	
	public static final KLMOperation RollOverLTO_Delete = new KLMOperation("RollOverLTO_Delete");
	
	public static final KLMOperation RollOverLTO_List = new KLMOperation("RollOverLTO_List");	
	
	public static final KLMOperation RollOverTS3592_Add = new KLMOperation("RollOverTS3592_Add");
	
	public static final KLMOperation RollOverTS3592_Delete = new KLMOperation("RollOverTS3592_Delete");
	
	public static final KLMOperation RollOverTS3592_List = new KLMOperation("RollOverTS3592_List");
	
	/**
	 * The field name has a double underscore but its string has one, so the name splits into
	 * DeviceType and InternalLookup.
	 */
	public static final KLMOperation DeviceType__InternalLookup = new KLMOperation("DeviceType_InternalLookup");

    public static final KLMOperation Permission_Get = new KLMOperation("Permission_Get");
    
    public static final KLMOperation CountReference = new KLMOperation("CountReference");
    
    public static final KLMOperation DestroyedObj_List = new KLMOperation("DestroyedObj_List");
    
	public static final KLMOperation Machine_Add = new KLMOperation("Machine_Add");
	
	public static final KLMOperation Machine_Delete = new KLMOperation("Machine_Delete");
	
	public static final KLMOperation Machine_Update = new KLMOperation("Machine_Update");
	
	public static final KLMOperation Machine_List = new KLMOperation("Machine_List");	
	
	public static final KLMOperation Version_Info = new KLMOperation("Version_Info");	

	/**
	 * These aliases hold the very Machine_Add and Machine_Delete instances, so they are == to them
	 * and getName reports Machine_Add or Machine_Delete.
	 */
	public static final KLMOperation DeviceMachine_Add = Machine_Add;

	public static final KLMOperation DeviceMachine_Delete = Machine_Delete;

	/**
	 * IsMachineAffinity, IsRelationshipPending, DeviceMachine_List and MachineAffinity_List all
	 * share the Machine_List instance. A check against any one of them therefore matches the other
	 * three and Machine_List as well.
	 */
	public static final KLMOperation IsMachineAffinity = Machine_List;
	
	public static final KLMOperation IsRelationshipPending = Machine_List;

	public static final KLMOperation DeviceMachine_List = Machine_List;

	public static final KLMOperation MachineAffinity_List = Machine_List;	
	
	/**
	 * These names are bare upper-case words, not Target_Action, but the helpers still cut them at
	 * underscores. CREATE gives target CREATE and action null, while GET_ATTRIBUTES gives target
	 * GET and action ATTRIBUTES.
	 */
	public static final KLMOperation KMIP_Create = new KLMOperation("CREATE");	
	public static final KLMOperation KMIP_CreateKeyPair = new KLMOperation("CREATE_KEY_PAIR");	
	public static final KLMOperation KMIP_Register = new KLMOperation("REGISTER");	
	public static final KLMOperation KMIP_Locate = new KLMOperation("LOCATE");	
	public static final KLMOperation KMIP_Get = new KLMOperation("GET");	
	public static final KLMOperation KMIP_Check = new KLMOperation("CHECK");	
	public static final KLMOperation KMIP_GetAttributes = new KLMOperation("GET_ATTRIBUTES");	
	public static final KLMOperation KMIP_GetAttributeList = new KLMOperation("GET_ATTRIBUTE_LIST");
	public static final KLMOperation KMIP_Modify = new KLMOperation("MODIFY_ATTRIBUTE");	
	public static final KLMOperation KMIP_AddAttribute = new KLMOperation("ADD_ATTRIBUTE");	
	public static final KLMOperation KMIP_DeleteAttribute = new KLMOperation("DELETE_ATTRIBUTE");	
	public static final KLMOperation KMIP_Destroy = new KLMOperation("DESTROY");
	public static final KLMOperation KMIP_Archive = new KLMOperation("ARCHIVE");	
	public static final KLMOperation KMIP_Certify = new KLMOperation("CERTIFY");	
	public static final KLMOperation KMIP_Recertify = new KLMOperation("RE_CERTIFY");	
	public static final KLMOperation KMIP_ObtainLease = new KLMOperation("OBTAIN_LEASE");	
	public static final KLMOperation KMIP_Query = new KLMOperation("QUERY");
	public static final KLMOperation KMIP_Put = new KLMOperation("PUT");
	public static final KLMOperation KMIP_Cancel = new KLMOperation("CANCEL");
	public static final KLMOperation KMIP_Poll = new KLMOperation("POLL");
	public static final KLMOperation KMIP_Rekey = new KLMOperation("RE_KEY");
	public static final KLMOperation KMIP_RekeyKeyPair = new KLMOperation("RE_KEY_KEY_PAIR");
	public static final KLMOperation KMIP_Revoke = new KLMOperation("REVOKE");
	public static final KLMOperation KMIP_Activate = new KLMOperation("ACTIVATE");
	public static final KLMOperation KMIP_Validate = new KLMOperation("VALIDATE");
	
	public static final KLMOperation KMIPObj_Delete = new KLMOperation("KMIPObj_Delete");
	public static final KLMOperation KMIPObj_List = new KLMOperation("KMIPObj_List");
	public static final KLMOperation License_Import = new KLMOperation("License_Import");
	public static final KLMOperation License_Count = new KLMOperation("License_Count");
	
	public static final KLMOperation TrustStore = new KLMOperation("TrustStore");

	/**
	 * Stores the name as given. A null name is accepted here, but hashCode then throws
	 * NullPointerException.
	 */
	public KLMOperation(String klmOperationName) {
		this.name = klmOperationName;
	}
	
	public String getName() {
		return this.name;
	}
	
    /**
     * Equal when the other object is a KLMOperation, or a subclass, with the same name string. The
     * comparison is case-sensitive, so Key_List and KEY_LIST differ.
     */
    public boolean equals(Object obj) {
    	if (this == obj)
            return true;
    	if (obj instanceof KLMOperation) {
    		KLMOperation thatOp = (KLMOperation) obj;
    		// If the other instance was built with a null name, this call throws
    		// NullPointerException. If only this name is null, the result is false.
    		if (thatOp.getName().equals(this.name)) {
    			return true;
    		} else {
    			return false;
    		}  		
    	}
    	return false;

    }
	
    /**
     * Adds the name's hash to a fixed offset, and int overflow just wraps. Only the name feeds in,
     * so equal names give equal hashes, as equals requires.
     */
    public int hashCode() {
            int hash = 428567;
            hash += this.name.hashCode();
            return hash;
    }
    
    public String toString() {
    	return name;
    }
	
	/**
	 * Maps an upper-cased action word to the KMIP operation name reported for it. The map uses raw
	 * types, so values are cast to String on read.
	 */
	private static HashMap kmipMap = new HashMap();
	
	static {
		// LIST, reported as GET, is the only entry; any other action passes through as its
		// upper-cased self.
		kmipMap.put("LIST", "GET");
	}
    
    /**
     * Example: Key_List splits into Key and List; List becomes LIST, the map turns it into GET,
     * and GET is returned. A third or later token is ignored.
     */
    public static String getKMIPOperationName(String klmOperationName) {
    	
		
		// StringTokenizer yields no empty tokens, so _Key_List and Key__List split the same way as
		// Key_List. A null name throws NullPointerException here, and an empty name yields no
		// tokens.
		StringTokenizer st = new StringTokenizer(klmOperationName, "_");
		// Despite its name, opTarget here ends up holding the second token, the action part.
		String opTarget = null;
		//skip the first token
		if (st.hasMoreTokens()) {
			st.nextToken();
		}
		if (st.hasMoreTokens()) {
			opTarget = st.nextToken();
		}
		String name = null;
		if (opTarget != null) {
			// Upper-casing makes the lookup ignore input case: Key_list and Key_List both give
			// GET.
			opTarget = opTarget.toUpperCase();
			name = (String) kmipMap.get(opTarget);
		}

		// With no map entry the upper-cased action itself is returned, e.g. Key_Create gives
		// CREATE. With no second token, e.g. Backup, opTarget is null and so is the result.
		if (name==null) {
			name = opTarget;
		}
		//return the KMIP operation name
    	return name;
    }
    
    /**
     * Returns the first underscore-separated token with its case kept. Key_List gives Key,
     * KeyServerStatus gives all of KeyServerStatus, and an empty name gives null.
     */
    public static String getKMIPOperationTargetType(String klmOperationName) {
		StringTokenizer st = new StringTokenizer(klmOperationName, "_");
		String opTarget = null;
		
		//the target type is the first token
		if (st.hasMoreTokens()) {
			opTarget = st.nextToken();
		}

		return opTarget;
    	
    }
	

}
