/*
 * Models cryptographic parameters as a multi-valued attribute whose entries are ParametersValue
 * objects. Each ParametersValue bundles up to six optional parts: four numeric codes (mode, hash,
 * padding, role), a boolean IV flag and an algorithm code. Each part is wrapped in a small
 * immutable class that compares and hashes by its value. A value can be built from the wrapper
 * objects directly, or from enum constant names that are turned into ordinals. getValueAt narrows
 * the inherited lookup to ParametersValue.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.ParameterTypes;

import java.io.Serializable;

/**
 * The KMIP "Cryptographic Parameters" attribute (multi-valued, one instance per index).
 */
public class Parameters extends MultiValuedAttribute {

	private static final long serialVersionUID = 1L;

	public Parameters() {
		super(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
	}

	/**
	 * The no-arg constructor runs first so the attribute name is set before the value is handed to
	 * the inherited setValue.
	 */
	public Parameters(ParametersValue value) {
		this();
		setValue(value);
	}

	@Override
	public ParametersValue getValueAt(int index) {
		return (ParametersValue) super.getValueAt(index);
	}

	/**
	 * The KMIP block cipher mode value.
	 */
	public static class Mode implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * The field is final and set once, so each wrapper is immutable; Hash, Padding, Role and
		 * Crypto below follow the same pattern of an int compared with == and used directly as the
		 * hash code.
		 */
		private final int value;

		public Mode(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			return o instanceof Mode && this.value == ((Mode) o).value;
		}

		public int hashCode() {
			return this.value;
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}

	/**
	 * The KMIP hashing algorithm value.
	 */
	public static class Hash implements Serializable {

		private static final long serialVersionUID = 1L;
		private final int value;

		public Hash(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			return o instanceof Hash && this.value == ((Hash) o).value;
		}

		public int hashCode() {
			return this.value;
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}

	/**
	 * The KMIP padding method value.
	 */
	public static class Padding implements Serializable {

		private static final long serialVersionUID = 1L;
		private final int value;

		public Padding(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			return o instanceof Padding && this.value == ((Padding) o).value;
		}

		public int hashCode() {
			return this.value;
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}

	/**
	 * The KMIP key role type value.
	 */
	public static class Role implements Serializable {

		private static final long serialVersionUID = 1L;
		private final int value;

		public Role(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			return o instanceof Role && this.value == ((Role) o).value;
		}

		public int hashCode() {
			return this.value;
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}

	/**
	 * The random IV flag.
	 */
	public static class IVFlag implements Serializable {

		private static final long serialVersionUID = 1L;
		private final boolean value;

		public IVFlag(boolean value) {
			this.value = value;
		}

		public boolean getValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			return o instanceof IVFlag && this.value == ((IVFlag) o).value;
		}

		public int hashCode() {
			// Maps true to 1 and false to 0 so equal flags hash alike.
			return this.value ? 1 : 0;
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}

	/**
	 * The KMIP cryptographic algorithm value.
	 */
	public static class Crypto implements Serializable {

		private static final long serialVersionUID = 1L;
		private final int value;

		public Crypto(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public boolean equals(Object o) {
			return o instanceof Crypto && this.value == ((Crypto) o).value;
		}

		public int hashCode() {
			return this.value;
		}

		public String toString() {
			return String.valueOf(this.value);
		}
	}

	public static class ParametersValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		/**
		 * Each of the six parts may be null, meaning not set; equals, hashCode and toString all
		 * tolerate nulls.
		 */
		private Mode mode;
		private Hash hash;
		private Padding padding;
		private Role role;
		private IVFlag ivFlag;
		private Crypto crypto;

		public ParametersValue(Mode mode, Hash hash, Padding padding, Role role) {
			// The four-part form leaves the IV flag and the algorithm code null.
			this(mode, hash, padding, role, null, null);
		}

		public ParametersValue(Mode mode, Hash hash, Padding padding, Role role, IVFlag ivFlag, Crypto crypto) {
			this.mode = mode;
			this.hash = hash;
			this.padding = padding;
			this.role = role;
			this.ivFlag = ivFlag;
			this.crypto = crypto;
		}

		/**
		 * From the ParameterTypes names; a null name leaves that field unset.
		 */
		public ParametersValue(String mode, String hash, String padding, String role) {
			// Enum.valueOf needs the exact constant name, case included, and throws
			// IllegalArgumentException for an unknown name; the stored code is the constant's
			// ordinal, so the third constant of BlockCipherModeType gives Mode(2).
			this(mode == null ? null : new Mode(ParameterTypes.BlockCipherModeType.valueOf(mode).ordinal()),
					hash == null ? null : new Hash(ParameterTypes.HashAlgorithmType.valueOf(hash).ordinal()),
					padding == null ? null : new Padding(ParameterTypes.PaddingType.valueOf(padding).ordinal()),
					role == null ? null : new Role(ParameterTypes.RoleType.valueOf(role).ordinal()));
		}

		public Mode getMode() {
			return this.mode;
		}

		public Hash getHash() {
			return this.hash;
		}

		public Padding getPadding() {
			return this.padding;
		}

		public Role getRole() {
			return this.role;
		}

		public IVFlag getIvFlag() {
			return this.ivFlag;
		}

		public Crypto getCrypto() {
			return this.crypto;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ParametersValue)) {
				return false;
			}
			ParametersValue o = (ParametersValue) obj;
			// Objects.equals makes two unset parts match, so two values with all six parts null
			// are equal.
			return java.util.Objects.equals(this.mode, o.mode) && java.util.Objects.equals(this.hash, o.hash)
					&& java.util.Objects.equals(this.padding, o.padding) && java.util.Objects.equals(this.role, o.role)
					&& java.util.Objects.equals(this.ivFlag, o.ivFlag) && java.util.Objects.equals(this.crypto, o.crypto);
		}

		public int hashCode() {
			// Objects.hash combines the same six fields that equals compares, null parts included,
			// so equal values hash alike.
			return java.util.Objects.hash(this.mode, this.hash, this.padding, this.role, this.ivFlag, this.crypto);
		}

		public String toString() {
			// Unset parts print as "null", for example
			// "mode=1;hash=null;padding=null;role=null;ivFlag=null;crypto=null".
			return "mode=" + this.mode + ";hash=" + this.hash + ";padding=" + this.padding + ";role=" + this.role
					+ ";ivFlag=" + this.ivFlag + ";crypto=" + this.crypto;
		}
	}
}
