/*
 * Re-encrypts the keydata entry of a field map. The entry is decrypted with the EncryptionManager
 * instance and encrypted again with the Key given to the constructor; the same map is updated and
 * returned.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;

import java.security.Key;
import java.util.Map;

public class KeyDataModifier implements RowModifier {

	private Key key;
	
	
	public KeyDataModifier(Key key) {
		super();
		this.key = key;
	}
	

	@Override
	public Map<String,Object> modifyRow(Map<String,Object> fieldsMap) throws KLMException {
		byte[] keydata = (byte[])fieldsMap.get("keydata");
		byte[] decryptedData = EncryptionManager.getInstance().decrypt(keydata);
		byte[] encryptedData =  EncryptionManager.encrypt(decryptedData, key);
		fieldsMap.put("keydata", encryptedData);
		return fieldsMap;
	}

}
