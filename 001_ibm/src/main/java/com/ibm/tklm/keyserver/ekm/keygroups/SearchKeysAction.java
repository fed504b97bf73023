/*
 * Wraps a key search by template in a PrivilegedExceptionAction: the KeyOperationService and the
 * template KLMKey are captured when built, and run forwards them to searchKeys.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KeyOperationService;

import java.security.PrivilegedExceptionAction;

/**
 * The keys matching the template.
 */
class SearchKeysAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final KeyOperationService keyService;
	final KLMKey klmKey;

	SearchKeysAction(KeyGroupManager _keyGroupManager, KeyOperationService _keyService, KLMKey _klmKey) {
		keyGroupManager = _keyGroupManager;
		keyService = _keyService;
		klmKey = _klmKey;
	}

	@Override
	public Object run() throws Exception {
		// The result is typed as Object, so callers cast it to searchKeys's return type.
		return keyService.searchKeys(null, klmKey);
	}
}
