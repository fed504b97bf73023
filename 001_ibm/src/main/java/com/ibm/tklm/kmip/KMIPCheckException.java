/*
 * Carries the usage limits that a check reports: a count, a usage mask and a lease time, plus a
 * result message. The constructor refuses to build one with all three limits null and throws a
 * KMIPException instead, so any instance holds at least one limit. getMessage builds a localized
 * one-line summary of the limits, which toString also returns.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

/**
 * Exception carrying usage limit details: count, usage mask and lease time.
 */
public class KMIPCheckException extends Exception {

	private static final long serialVersionUID = -1826608886133334055L;
	
	private Long count;
	private Integer usageMask;
	private Integer leaseTime;
	private String resultMessage;

	/*
	 * At least one of count, usage mask and lease time must be set.
	 */
	public KMIPCheckException(Long aCount, Integer aUsageMask, Integer aLeaseTime, String aResultMessage) throws KMIPException {
		// Only the three limits are tested; the result message may be null on its own.
		if (aCount == null && aUsageMask == null && aLeaseTime == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPCheckException.0")); //$NON-NLS-1$
		}
		count = aCount;
		usageMask = aUsageMask;
		leaseTime = aLeaseTime;
		resultMessage = aResultMessage;
	}
	
	public Long getCount() {
		return count;
	}

	public Integer getUsageMask() {
		return usageMask;
	}
	
	public Integer getLeaseTime() {
		return leaseTime;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
	
	/*
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// A null count or lease time prints as "null" through StringBuilder.append(Object); the
		// mask needs its own null branch because intValue() would fail on null. The mask is shown
		// in hex followed by the usage names from Utilities.getUsage. The result message is not
		// part of this text and is read through getResultMessage.
		StringBuilder sb = new StringBuilder();

		sb.append(Messages.getString("KMIPCheckException.1"));		
		sb.append(" { ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_USAGE_LIMITS_COUNT"));
		sb.append(": ");
		sb.append(count);
		sb.append(", ");		
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_USAGE_MASK"));
		sb.append(": ");
		if (usageMask != null) {
			sb.append(Utilities.intToHex(usageMask.intValue()));
			sb.append(" (");
			sb.append(Utilities.getUsage(usageMask.intValue()));
			sb.append(") ");
		} else {
			sb.append("null");
		}
		sb.append(", ");		
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_LEASE_TIME"));
		sb.append(": ");
		sb.append(leaseTime);
		sb.append(" }");

		return sb.toString();
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
