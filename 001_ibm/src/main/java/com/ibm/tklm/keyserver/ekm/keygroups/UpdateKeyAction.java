/*
 * Writes a key object's fields to the stored key carrying that object's UUID. It is wrapped as a
 * PrivilegedExceptionAction whose run returns null once updateKey finishes.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KeyOperationService;

import java.security.PrivilegedExceptionAction;

/**
 * Writes the changes (the device type) to the key with the template's UUID.
 */
class UpdateKeyAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final KeyOperationService keyService;
	final KLMKey klmKey;

	UpdateKeyAction(KeyGroupManager _keyGroupManager, KeyOperationService _keyService, KLMKey _klmKey) {
		keyGroupManager = _keyGroupManager;
		keyService = _keyService;
		klmKey = _klmKey;
	}

	@Override
	public Object run() throws Exception {
		// The UUID is read from the template when run executes, not at construction, so it must
		// name an existing key by then.
		keyService.updateKey(null, klmKey.getUUID(), klmKey);
		return null;
	}
}
