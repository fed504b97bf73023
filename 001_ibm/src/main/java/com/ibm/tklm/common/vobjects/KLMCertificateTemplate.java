/*
 * Holds default day counts and policy ids for new certificates. The values arrive only through the
 * six-argument constructor and are read back through getters; there are no setters for them. The
 * no-argument constructor leaves every day count at 0 and policyIds null.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * Defaults for new certificates: days until activation, expiration, compromise and retirement
 * (retirement counted from activation), and the policies that apply.
 */
public class KLMCertificateTemplate extends KLMTemplate {

	private static final long serialVersionUID = -4606452383567360474L;

	private int activationDays = 0;
	private int expirationDays = 0;
	private int compromiseDays = 0;
	private int retirementDays = 0;
	private Collection<String> policyIds = null;

	public KLMCertificateTemplate() {
	}

	public KLMCertificateTemplate(int activationDays, int expirationDays, int compromiseDays, int retirementDays,
			Collection<String> policyIds, String applicationName) {
		this.activationDays = activationDays;
		this.expirationDays = expirationDays;
		this.compromiseDays = compromiseDays;
		this.retirementDays = retirementDays;
		// The collection is stored as passed, so later changes made through the caller's reference
		// show through getPolicyIds.
		this.policyIds = policyIds;
		// The application name lives in KLMTemplate, so it goes through the inherited setter.
		setApplicationName(applicationName);
	}

	public int getActivationDays() {
		return activationDays;
	}

	public int getExpirationDays() {
		return expirationDays;
	}

	public int getCompromiseDays() {
		return compromiseDays;
	}

	public int getRetirementDays() {
		return retirementDays;
	}

	public Collection<String> getPolicyIds() {
		return policyIds;
	}
}
