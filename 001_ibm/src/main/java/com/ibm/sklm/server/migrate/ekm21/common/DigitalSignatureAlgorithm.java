/*
 * Single-valued attribute holding a digital signature algorithm, plus the value class that turns
 * either a number or an algorithm name into a DigitalSignatureAlgorithmType constant. Construction
 * from a string wraps it in a value object, which the attribute's setValue stores as the one entry
 * at position 0 with a null index. Equality runs from the attribute's value list, through
 * IndexedAttributeValue, down to the value's constant name, so two attributes are equal when their
 * constant names match. toString returns that constant name.
 */
package com.ibm.sklm.server.migrate.ekm21.common;

import com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.Serializable;

public class DigitalSignatureAlgorithm extends Attribute {

	private static final long serialVersionUID = -3983131311253854433L;
	private final EKM21Debug debug = EKM21Debug.getInstance();

	public DigitalSignatureAlgorithm(DigitalSignatureAlgorithmValue alvalue) {
		super(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName());
		// Calling setValue here fixes the single value; passing null fails the instanceof check
		// and throws.
		setValue(alvalue);
	}

	public DigitalSignatureAlgorithm(String alValue) {
		this(new DigitalSignatureAlgorithmValue(alValue));
	}

	@Override
	public void setValue(AttributeValueInterface avi) {
		// Only the nested value class is accepted; any other implementation, including null,
		// throws RuntimeException.
		if (!(avi instanceof DigitalSignatureAlgorithmValue)) {
			throw new RuntimeException("Invalid algorithm value.");
		}

		// Enforce single value.
		if (this.values.size() == 0) {
			// The first call appends and later calls replace element 0, so setValue never grows
			// the list past one entry.
			this.values.add(new IndexedAttributeValue(null, avi));

		} else {
			this.values.set(0, new IndexedAttributeValue(null, avi));
		}
	}

	/**
	 * Test object equality
	 * 
	 * @param o
	 *            object to test
	 * @return true if equal, otherwise false;
	 */
	public boolean equals(Object o) {
		boolean value = false;
		if (o != null && o instanceof DigitalSignatureAlgorithm) {
			// Compares the value lists element by element; IndexedAttributeValue.equals ignores
			// the index and compares the value objects, which in turn compare constant names.
			value = this.values.equals(((DigitalSignatureAlgorithm) o).values);
		}
		return value;
	}

	public int hashCode() {
		// The list hash depends on each value's hashCode, so equal attributes get equal hashes.
		int value = 301004;

		value += (this.values == null ? 0 : this.values.hashCode());
		return value;
	}

	public int compareTo(Attribute o) {
		return 0;
	}

	/**
	 * Helper method for producing a useful object string
	 * 
	 * @return object string
	 */
	public String toString() {
		// Casts the first value back to the nested class, which setValue guarantees, and returns
		// its constant name, e.g. SHA256_WITH_RSA_ENCRYPTION.
		return ((DigitalSignatureAlgorithmValue) getValue()).getValue();
	}

	public static class DigitalSignatureAlgorithmValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 7467897718873149649L;
		private String alg;
		/**
		 * Both constructors set the three fields together: value is the ordinal of type, and alg
		 * is its name.
		 */
		private int value;
		private com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType type;
		private final EKM21Debug debug = EKM21Debug.getInstance();

		public DigitalSignatureAlgorithmValue(int digitalSignatureAlgorithmValue) {

			value = digitalSignatureAlgorithmValue;
			// Accepts ordinals from 1 up to, but not including, the ordinal of EXTENDED, then
			// indexes values() with the same number, so the stored value equals type.ordinal(); 0
			// or any negative number throws.
			if (value < 1 || value >= com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.EXTENDED.ordinal()) {
				throw new RuntimeException(new IllegalArgumentException("Invalid Algorithm value supplied."));
			}

			type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.values()[value];
			alg = type.name();
		}

		public DigitalSignatureAlgorithmValue(String algorithmValue) throws IllegalArgumentException {

			if (algorithmValue == null) {
				throw new IllegalArgumentException("need non-null typeName");
			}

			// Matching is by substring on the upper-cased name, so separators and word order don't
			// matter: sha256WithRSAEncryption becomes SHA256WITHRSAENCRYPTION and hits the
			// SHA256-and-RSA branch.
			algorithmValue = algorithmValue.toUpperCase();
			debug.trace("all", "DigitalSignatureAlgorithmValue", "DigitalSignatureAlgorithmValue", algorithmValue);
			if (algorithmValue.contains("MD2") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.MD2_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("MD5") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.MD5_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("SHA1") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.SHA1_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("SHA224") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.SHA224_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("SHA256") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.SHA256_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("SHA384") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.SHA384_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("SHA512") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.SHA512_WITH_RSA_ENCRYPTION;
			} else if (algorithmValue.contains("DSA") && !algorithmValue.contains("EC") && algorithmValue.contains("SHA1")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.DSA_WITH_SHA1;
			} else if (algorithmValue.contains("DSA") && !algorithmValue.contains("EC") && algorithmValue.contains("SHA224")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.DSA_WITH_SHA224;
			} else if (algorithmValue.contains("DSA") && !algorithmValue.contains("EC") && algorithmValue.contains("SHA256")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.DSA_WITH_SHA256;
			} else if (algorithmValue.contains("EC") && algorithmValue.contains("SHA1")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.ECDSA_WITH_SHA1;
			} else if (algorithmValue.contains("EC") && algorithmValue.contains("SHA224")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.ECDSA_WITH_SHA224;
			} else if (algorithmValue.contains("EC") && algorithmValue.contains("SHA256")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.ECDSA_WITH_SHA256;
			} else if (algorithmValue.contains("EC") && algorithmValue.contains("SHA384")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.ECDSA_WITH_SHA384;
			} else if (algorithmValue.contains("EC") && algorithmValue.contains("SHA512")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.ECDSA_WITH_SHA512;
			} else if (algorithmValue.contains("PSS") && algorithmValue.contains("RSA")) {
				type = com.ibm.sklm.server.migrate.ekm21.backup.enums.DigitalSignatureAlgorithmType.RSASSA_PSS;
			} else {
				throw new RuntimeException(new IllegalArgumentException().getMessage());
			}

			value = type.ordinal();
			alg = type.name();
			debug.trace("all", "DigitalSignatureAlgorithmValue", "DigitalSignatureAlgorithmValue", type + " " + value);
		}

		public String getValue() {
			return alg;
		}

		public int getIntValue() {
			return value;
		}

		/**
		 * Test object equality
		 * 
		 * @param o
		 *            object to test
		 * @return true if equal, otherwise false;
		 */
		public boolean equals(Object o) {
			boolean tf = false;

			if (o != null && o instanceof DigitalSignatureAlgorithmValue) {
				// Equality uses only the constant name, so values built from different spellings
				// of the same algorithm are equal.
				tf = ((DigitalSignatureAlgorithmValue) o).alg.equals(alg);
			}
			return tf;
		}

		public int hashCode() {
			int hash = 531568;

			if (alg != null) {
				// Derived from alg alone, in step with equals.
				hash += 31 * alg.hashCode();
			}
			return hash;
		}

	}
}
