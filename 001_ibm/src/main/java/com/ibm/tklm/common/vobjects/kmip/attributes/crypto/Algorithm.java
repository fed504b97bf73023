/*
 * Models the single-valued KMIP Cryptographic Algorithm attribute. AlgorithmValue keeps both a
 * name and a protocol number and fills in whichever it can from AlgorithmType: a known number
 * yields the constant's name, and a known name in any case yields the canonical name and the
 * ordinal. Equality and hashing use only the name, so values built either way for the same
 * algorithm compare equal.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;

import java.io.Serializable;

/**
 * The KMIP "Cryptographic Algorithm" attribute (single-valued).
 */
public class Algorithm extends Attribute {

	private static final long serialVersionUID = 1L;

	public Algorithm(AlgorithmValue value) {
		super(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		setValue(value);
	}

	public Algorithm(String algorithm) {
		this(new AlgorithmValue(algorithm));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		if (!(value instanceof AlgorithmValue)) {
			throw new IllegalArgumentException("Invalid Algorithm value.");
		}
		setSingleValue(value);
	}

	@Override
	public AlgorithmValue getValue() {
		return (AlgorithmValue) super.getValue();
	}

	public static class AlgorithmValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String alg;
		/**
		 * Stays NOVALUE when the String constructor finds no matching AlgorithmType.
		 */
		private int value = NOVALUE;

		/**
		 * From the KMIP protocol value (the ordinal of AlgorithmType).
		 */
		public AlgorithmValue(int algorithmValue) {
			this.value = algorithmValue;
			// 0 and out-of-range numbers keep the number but use its digits as the name, e.g. 999
			// gives the name "999".
			if (algorithmValue > 0 && algorithmValue < AlgorithmType.values().length) {
				this.alg = AlgorithmType.values()[algorithmValue].name();
			} else {
				this.alg = String.valueOf(algorithmValue);
			}
		}

		/**
		 * From the algorithm name as the server stores it (an AlgorithmType name, any case).
		 */
		public AlgorithmValue(String algorithmName) {
			// An unmatched or null name is kept exactly as given.
			this.alg = algorithmName;
			if (algorithmName != null) {
				for (AlgorithmType t : AlgorithmType.values()) {
					// Case-insensitive match, then the canonical name replaces the input, so
					// "aes"-style input ends up equal to a value built from the number.
					if (t.name().equalsIgnoreCase(algorithmName)) {
						this.alg = t.name();
						this.value = t.ordinal();
						break;
					}
				}
			}
		}

		public String getValue() {
			return this.alg;
		}

		public int getIntValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			// Name-only comparison: a value from number 999 (name "999") equals one from the
			// string "999", although their int values differ.
			return o instanceof AlgorithmValue && java.util.Objects.equals(this.alg, ((AlgorithmValue) o).alg);
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.alg);
		}

		public String toString() {
			return this.alg;
		}
	}
}
