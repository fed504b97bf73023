/*
 * Stores a revocation reason, an int code plus an optional message, as a single-valued attribute
 * keyed by REVOCATION_REASON. The outer class accepts only a RevocationReasonValue. The value maps
 * its code onto ReasonCodeType by ordinal and falls back to UNUSED outside the known range.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;

import java.io.Serializable;

/**
 * The KMIP "Revocation Reason" attribute (single-valued).
 */
public class RevocationReason extends Attribute {

	private static final long serialVersionUID = 1L;

	public RevocationReason(RevocationReasonValue value) {
		super(Attribute.Types.REVOCATION_REASON.getName());
		setValue(value);
	}

	/**
	 * @param code the KMIP revocation reason code, null or -1 when unknown
	 */
	public RevocationReason(Integer code, String message) {
		// A null code becomes NOVALUE_CODE, so new RevocationReason(null, "m") stores -1 with
		// message "m".
		this(new RevocationReasonValue(code == null ? NOVALUE_CODE : code.intValue(), message));
	}

	private static final int NOVALUE_CODE = -1;

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null or any other value type fails instanceof and throws IllegalArgumentException.
		if (!(value instanceof RevocationReasonValue)) {
			throw new IllegalArgumentException("Invalid RevocationReason value.");
		}
		setSingleValue(value);
	}

	@Override
	public RevocationReasonValue getValue() {
		return (RevocationReasonValue) super.getValue();
	}

	public static class RevocationReasonValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int reasonCode;
		private String message;

		public RevocationReasonValue(int reasonCode, String message) {
			this.reasonCode = reasonCode;
			this.message = message;
		}

		public int getReasonCode() {
			return this.reasonCode;
		}

		public void setReasonCode(Integer reasonCode) {
			this.reasonCode = reasonCode == null ? NOVALUE : reasonCode.intValue();
		}

		/**
		 * The code as a ReasonCodeType (whose ordinal is the KMIP value); UNUSED when unknown.
		 */
		public ReasonCodeType getReasonCodeType() {
			// The lower bound excludes 0 and negatives, so -1 and 0 both yield UNUSED, as does any
			// code at or past the enum's length; only codes from 1 up to length minus one index
			// the array.
			if (this.reasonCode > 0 && this.reasonCode < ReasonCodeType.values().length) {
				return ReasonCodeType.values()[this.reasonCode];
			}
			return ReasonCodeType.UNUSED;
		}

		public String getRevocationMessage() {
			return this.message;
		}

		public void setRevocationMessage(String message) {
			this.message = message;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof RevocationReasonValue)) {
				return false;
			}
			RevocationReasonValue o = (RevocationReasonValue) obj;
			// The message comparison is null-safe, so two values with the same code and null
			// messages are equal.
			return this.reasonCode == o.reasonCode && java.util.Objects.equals(this.message, o.message);
		}

		public int hashCode() {
			return java.util.Objects.hash(this.reasonCode, this.message);
		}

		public String toString() {
			return "code=" + this.reasonCode + ";message=" + this.message;
		}
	}
}
