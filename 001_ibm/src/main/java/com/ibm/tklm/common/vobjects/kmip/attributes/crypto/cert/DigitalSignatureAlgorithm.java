/*
 * Represents a certificate's signature algorithm as a single-valued attribute keyed by
 * DIGITAL_SIGNATURE_ALGORITHM. Its value resolves either a protocol number or an algorithm name
 * string to one DigitalSignatureAlgorithmType constant. It keeps three views of that constant: the
 * constant itself, its ordinal and its name. Equality and hashing use only the name.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.DigitalSignatureAlgorithmType;

import java.io.Serializable;

/**
 * The KMIP "Digital Signature Algorithm" attribute (single-valued).
 */
public class DigitalSignatureAlgorithm extends Attribute {

	private static final long serialVersionUID = 1L;

	public DigitalSignatureAlgorithm(DigitalSignatureAlgorithmValue value) {
		super(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName());
		setValue(value);
	}

	public DigitalSignatureAlgorithm(String algorithm) {
		this(new DigitalSignatureAlgorithmValue(algorithm));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null fails instanceof, so both constructors throw IllegalArgumentException for null as
		// well as for a foreign value type.
		if (!(value instanceof DigitalSignatureAlgorithmValue)) {
			throw new IllegalArgumentException("Invalid DigitalSignatureAlgorithm value.");
		}
		setSingleValue(value);
	}

	@Override
	public DigitalSignatureAlgorithmValue getValue() {
		return (DigitalSignatureAlgorithmValue) super.getValue();
	}

	public static class DigitalSignatureAlgorithmValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private String alg;
		private int value;
		private DigitalSignatureAlgorithmType type;

		/**
		 * From the KMIP protocol value (the ordinal of DigitalSignatureAlgorithmType).
		 */
		public DigitalSignatureAlgorithmValue(int digitalSignatureAlgorithmValue) {
			this.value = digitalSignatureAlgorithmValue;
			// Only values from 1 up to one below EXTENDED's ordinal are accepted, so 0, negatives,
			// EXTENDED itself and anything after it throw before the array is indexed.
			if (value < 1 || value >= DigitalSignatureAlgorithmType.EXTENDED.ordinal()) {
				throw new IllegalArgumentException("Invalid Algorithm value supplied.");
			}
			this.type = DigitalSignatureAlgorithmType.values()[value];
			this.alg = type.name();
		}

		/**
		 * From a JCA signature algorithm name such as "SHA256withRSA"; matched by the digest and
		 * key algorithm it names.
		 */
		public DigitalSignatureAlgorithmValue(String algorithmValue) {
			if (algorithmValue == null) {
				throw new IllegalArgumentException("need non-null typeName");
			}
			// Upper-casing and dropping hyphens turns "SHA-256withRSA" into "SHA256WITHRSA" before
			// matching.
			String a = algorithmValue.toUpperCase().replace("-", "");
			// An exact match against a constant name is tried first; constant names are unique, so
			// at most one matches.
			for (DigitalSignatureAlgorithmType t : DigitalSignatureAlgorithmType.values()) {
				if (t.name().equals(a)) {
					this.type = t;
				}
			}
			// The substring tests run in order and the first hit wins. PSS comes before the SHA
			// checks, so an RSA PSS name is not taken as plain SHA with RSA. EC comes before DSA
			// because "ECDSA" also contains "DSA", so "SHA256WITHECDSA" resolves to
			// ECDSA_WITH_SHA256.
			if (this.type == null) {
				if (a.contains("MD2") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.MD2_WITH_RSA_ENCRYPTION;
				} else if (a.contains("MD5") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.MD5_WITH_RSA_ENCRYPTION;
				} else if (a.contains("PSS") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.RSASSA_PSS;
				} else if (a.contains("SHA1") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.SHA1_WITH_RSA_ENCRYPTION;
				} else if (a.contains("SHA224") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.SHA224_WITH_RSA_ENCRYPTION;
				} else if (a.contains("SHA256") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.SHA256_WITH_RSA_ENCRYPTION;
				} else if (a.contains("SHA384") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.SHA384_WITH_RSA_ENCRYPTION;
				} else if (a.contains("SHA512") && a.contains("RSA")) {
					type = DigitalSignatureAlgorithmType.SHA512_WITH_RSA_ENCRYPTION;
				} else if (a.contains("EC") && a.contains("SHA1")) {
					type = DigitalSignatureAlgorithmType.ECDSA_WITH_SHA1;
				} else if (a.contains("EC") && a.contains("SHA224")) {
					type = DigitalSignatureAlgorithmType.ECDSA_WITH_SHA224;
				} else if (a.contains("EC") && a.contains("SHA256")) {
					type = DigitalSignatureAlgorithmType.ECDSA_WITH_SHA256;
				} else if (a.contains("EC") && a.contains("SHA384")) {
					type = DigitalSignatureAlgorithmType.ECDSA_WITH_SHA384;
				} else if (a.contains("EC") && a.contains("SHA512")) {
					type = DigitalSignatureAlgorithmType.ECDSA_WITH_SHA512;
				} else if (a.contains("DSA") && a.contains("SHA1")) {
					type = DigitalSignatureAlgorithmType.DSA_WITH_SHA1;
				} else if (a.contains("DSA") && a.contains("SHA224")) {
					type = DigitalSignatureAlgorithmType.DSA_WITH_SHA224;
				} else if (a.contains("DSA") && a.contains("SHA256")) {
					type = DigitalSignatureAlgorithmType.DSA_WITH_SHA256;
				} else {
					// Names that match none of the pairs are rejected here, for example
					// "SHA384WITHDSA", since DSA is only paired with SHA1, SHA224 and SHA256.
					throw new IllegalArgumentException("Unsupported signature algorithm: " + algorithmValue);
				}
			}
			// Both fields are derived from the resolved constant, so here the number and the name
			// always describe the same constant.
			this.value = type.ordinal();
			this.alg = type.name();
		}

		public String getValue() {
			return this.alg;
		}

		public int getIntValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			// Only the name is compared, so values built from a number and from a string match
			// when they resolve to the same constant.
			return o instanceof DigitalSignatureAlgorithmValue && ((DigitalSignatureAlgorithmValue) o).alg.equals(alg);
		}

		public int hashCode() {
			return 531568 + (alg == null ? 0 : 31 * alg.hashCode());
		}

		public String toString() {
			return this.alg;
		}
	}
}
