package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key element served to a drive: the key material with its certificate and chain, its alias,
 * the date the key was created, the key ID it was looked up by and its 12-byte identifier in hex.
 * The three flags are carried for the drive protocol code; the key group manager passes
 * (false, false, true) for every key it serves.
 */
public class KLMKeyElement {

	private final Object owner;
	private final X509Certificate certificate;
	/**
	 * The chain array is kept and returned as given, so a caller changing its entries changes this
	 * element too.
	 */
	private final Certificate[] certificateChain;
	private final String alias;
	/**
	 * The three flags are only stored; no getter exposes them.
	 */
	private final boolean flag1;
	private final Key key;
	private final boolean flag2;
	private final boolean flag3;
	/**
	 * The Date is kept and returned as the same object, so changing it through either side changes
	 * the element's creation date.
	 */
	private final Date creationDate;
	private final String keyID;
	private final String hexID;

	public KLMKeyElement(Object owner, X509Certificate certificate, Certificate[] certificateChain, String alias,
			boolean flag1, Key key, boolean flag2, boolean flag3,
			Date creationDate, String keyID, String hexID) {
		this.owner = owner;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
		this.alias = alias;
		this.flag1 = flag1;
		this.key = key;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.creationDate = creationDate;
		this.keyID = keyID;
		this.hexID = hexID;
	}

	public Object getOwner() {
		return owner;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public String getAlias() {
		return alias;
	}

	public Key getKey() {
		return key;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getKeyID() {
		return keyID;
	}

	public String getHexID() {
		return hexID;
	}
}
