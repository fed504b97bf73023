/*
 * Re-encrypts the keydata field of key and certificate rows in the direction opposite to
 * KeyDataModifier: it is decrypted with the supplied Key, then encrypted with the
 * EncryptionManager instance. Rows of any other type pass through unchanged, and the same row
 * object is changed in place and returned.
 */
package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.EncryptionManager;

import java.security.Key;

public class KeyObjectDataModifier implements RowObjectModifier {

	private Key key;
	
	
	public KeyObjectDataModifier(Key key) {
		super();
		this.key = key;
	}


	@Override
	public Object modifyRow(Object row) throws KLMException {
		if(row instanceof SKLMDB.KMTKEY.Row || 
				row instanceof SKLMDB.KMTCERT.Row) {
			byte[] keydata = (byte[])JAXBHelper.getField(row, "keydata");
			byte[] decryptedData = EncryptionManager.decrypt(keydata, key);
			byte[] encryptedData = EncryptionManager.getInstance().encrypt(decryptedData);
			JAXBHelper.setField(row, "keydata", encryptedData);
		}
		return row;
	}


	public Key getKey() {
		return key;
	}

	
}
