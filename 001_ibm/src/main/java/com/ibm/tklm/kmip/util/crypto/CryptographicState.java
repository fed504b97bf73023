/*
 * Holds a MessageDigest that callers set; it stays null until setMessageDigest is called.
 */
package com.ibm.tklm.kmip.util.crypto;

import java.security.MessageDigest;

public class CryptographicState {
	
	protected MessageDigest md = null;

	
	public void setMessageDigest(MessageDigest messageDigest) {
		this.md = messageDigest;		
	}
	
	
	public MessageDigest getMessageDigest() {
		return md;
	}

}
