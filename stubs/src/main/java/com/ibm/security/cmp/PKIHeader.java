// Stand-in for the vendor JDK's com.ibm.security.cmp.PKIHeader (CMP, RFC 4210); holds its fields only: its one
// caller is not used by the program.
package com.ibm.security.cmp;

import java.math.BigInteger;
import java.util.Date;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.KeyIdentifier;

public class PKIHeader {

	private final GeneralName sender;
	private final GeneralName recipient;
	private final byte[] transactionID;
	private final byte[] senderNonce;
	private final byte[] recipNonce;

	/**
	 * Seven of the twelve arguments, among them pvno, messageTime and the key IDs, are dropped
	 * here, so only sender, recipient, transaction ID and both nonces can be read back; the vendor
	 * class keeps them.
	 */
	public PKIHeader(BigInteger pvno, GeneralName sender, GeneralName recipient, Date messageTime, AlgorithmId protectionAlg,
			KeyIdentifier senderKID, KeyIdentifier recipKID, byte[] transactionID, byte[] senderNonce, byte[] recipNonce,
			Object freeText, Object generalInfo) {
		this.sender = sender;
		this.recipient = recipient;
		this.transactionID = transactionID;
		this.senderNonce = senderNonce;
		this.recipNonce = recipNonce;
	}

	public GeneralName getSender() {
		return sender;
	}

	public GeneralName getRecipient() {
		return recipient;
	}

	public byte[] getTransactionID() {
		return transactionID;
	}

	public byte[] getSenderNonce() {
		return senderNonce;
	}

	public byte[] getRecipNonce() {
		return recipNonce;
	}
}
