package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * Defaults for new keys: size, algorithm and type, and the same day counts as a certificate
 * template.
 */
public class KLMKeyTemplate extends KLMCertificateTemplate {

	/**
	 * keysize 0 and null algorithm or type mean not given.
	 */
	private static final long serialVersionUID = 4020409316711011946L;

	private int keysize = 0;
	private String keyAlg = null;
	private String keyType = null;

	public KLMKeyTemplate() {
	}

	/**
	 * Sets size and algorithm only; keyType stays null until setKeyType is called.
	 */
	public KLMKeyTemplate(int keysize, String keyAlg, int activationDays, int expirationDays, int compromiseDays,
			int retirementDays, Collection<String> policyIds, String applicationName) {
		super(activationDays, expirationDays, compromiseDays, retirementDays, policyIds, applicationName);
		this.keysize = keysize;
		this.keyAlg = keyAlg;
	}

	public int getKeysize() {
		return keysize;
	}

	public void setKeysize(int keysize) {
		this.keysize = keysize;
	}

	public String getKeyAlg() {
		return keyAlg;
	}

	/**
	 * The algorithm name to ask the given provider for; the template's names are provider
	 * neutral, so this is the template's algorithm.
	 */
	public String getKeyAlg(String provider) {
		return keyAlg;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
