package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.common.util.PropertyChecker;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.HashSet;

/**
 * Base of every KMIP value. Equality and hash rest on the tag, and subclasses add their value on
 * top of that.
 */
public abstract class KMIPDataTypeObject implements Cloneable {

	/**
	 * The ordinals follow the TYPE_ byte codes, so TextString.ordinal() is 7, matching
	 * TYPE_TEXT_STRING. Reordering the constants breaks that link.
	 */
	public static enum TYPES {
		UNUSED, Structure, Integer, LongInteger, BigInteger, Enumeration, Boolean, TextString, OctetString, DateTime, Interval
	}

	public static final byte TYPE_STRUCTURE = 0x01;
	public static final byte TYPE_INTEGER = 0x02;
	public static final byte TYPE_LONG_INTEGER = 0x03;
	public static final byte TYPE_BIG_INTEGER = 0x04;
	public static final byte TYPE_ENUMERATION = 0x05;
	public static final byte TYPE_BOOLEAN = 0x06;
	public static final byte TYPE_TEXT_STRING = 0x07;
	public static final byte TYPE_OCTET_STRING = 0x08;
	public static final byte TYPE_DATE_TIME = 0x09;
	public static final byte TYPE_INTERVAL = 0x0a;

	protected int tag;

	// tags whose values are masked in toString unless secret display is enabled
	private static HashSet<Integer> secretTags = new HashSet<Integer>();
	static {
		secretTags.add(KMIP.TAG_KEY_MATERIAL);
		secretTags.add(KMIP.TAG_CERTIFICATE_VALUE);
		secretTags.add(KMIP.TAG_OPAQUE_DATA_VALUE);
		secretTags.add(KMIP.TAG_CREDENTIAL_VALUE);
		secretTags.add(KMIP.TAG_DIGEST_VALUE);
		secretTags.add(KMIP.TAG_PASSWORD);
		secretTags.add(KMIP.TAG_UNIQUE_IDENTIFIER);
		secretTags.add(KMIP.TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER);
		secretTags.add(KMIP.TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER);

	}

	public KMIPDataTypeObject(int tag) {
		this.tag = tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public abstract byte getType();

	@Override
	public int hashCode() {
		final int prime = 21487;
		// Hash depends only on the tag, so it stays consistent with equals, which also compares
		// only tags. Overflow just wraps.
		return tag * prime;

	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof KMIPDataTypeObject)) {
			return false;
		}
		KMIPDataTypeObject t = (KMIPDataTypeObject) o;
		// Only the tag is compared here. Subclasses must call super.equals and then compare their
		// own value.
		if (tag != t.getTag()) {
			return false;
		}
		return true;
	}

	/**
	 * Tag variants turn the tag into a readable name for the error message and delegate to the
	 * String overload.
	 */
	public KMIPDataInteger getDataInteger(int tag) throws KMIPException {
		return getDataInteger(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            integer field name used in error messages
	 * @return the KMIP data type if this object is a integer data type
	 * @throws KMIPException
	 *             if this object is not a integer data type
	 */
	public KMIPDataInteger getDataInteger(String fieldName) throws KMIPException {
		// Checked downcasts. Each returns this object cast to the requested type, or throws error
		// code 7 naming the field and the expected type.
		if (this instanceof KMIPDataInteger)
			return (KMIPDataInteger) this;
		throw getException(fieldName, "Integer");
	}

	public KMIPDataBigInteger getDataBigInteger(int tag) throws KMIPException {
		return getDataBigInteger(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            big integer field name used in error messages
	 * @return the KMIP data type if this object is a big integer data type
	 * @throws KMIPException
	 *             if this object is not a big integer data type
	 */
	public KMIPDataBigInteger getDataBigInteger(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataBigInteger)
			return (KMIPDataBigInteger) this;
		throw getException(fieldName, "Big Integer");
	}

	public KMIPDataBoolean getDataBoolean(int tag) throws KMIPException {
		return getDataBoolean(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            boolean field name used in error messages
	 * @return the KMIP data type if this object is a boolean data type
	 * @throws KMIPException
	 *             if this object is not a boolean data type
	 */
	public KMIPDataBoolean getDataBoolean(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataBoolean)
			return (KMIPDataBoolean) this;
		throw getException(fieldName, "Boolean");
	}

	public KMIPDataDateTime getDataDateTime(int tag) throws KMIPException {
		return getDataDateTime(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP date/time field name used in error messages
	 * @return the KMIP data type if this object is a date/time data type
	 * @throws KMIPException
	 *             if this object is not a date/time data type
	 */
	public KMIPDataDateTime getDataDateTime(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataDateTime)
			return (KMIPDataDateTime) this;
		throw getException(fieldName, "Date/Time");
	}

	public KMIPDataInterval getDataInterval(int tag) throws KMIPException {
		return getDataInterval(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP interval field name used in error messages
	 * @return the KMIP data type if this object is a interval data type
	 * @throws KMIPException
	 *             if this object is not a interval data type
	 */
	public KMIPDataInterval getDataInterval(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataInterval)
			return (KMIPDataInterval) this;
		throw getException(fieldName, "Interval");
	}

	public KMIPDataEnumeration getDataEnum(int tag) throws KMIPException {
		return getDataEnum(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP enumeration field name used in error messages
	 * @return the KMIP data type if this object is a enumeration data type
	 * @throws KMIPException
	 *             if this object is not a enumeration data type
	 */
	public KMIPDataEnumeration getDataEnum(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataEnumeration)
			return (KMIPDataEnumeration) this;
		throw getException(fieldName, "Enumeration");
	}

	public KMIPDataLongInteger getDataLongInteger(int tag) throws KMIPException {
		return getDataLongInteger(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP long integer field name used in error messages
	 * @return the KMIP data type if this object is a long integer data type
	 * @throws KMIPException
	 *             if this object is not a long integer data type
	 */
	public KMIPDataLongInteger getDataLongInteger(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataLongInteger)
			return (KMIPDataLongInteger) this;
		throw getException(fieldName, "Long Integer");
	}

	public KMIPDataOctetString getDataOctetString(int tag) throws KMIPException {
		return getDataOctetString(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP octet string field name used in error messages
	 * @return the KMIP data type if this object is a octet string data type
	 * @throws KMIPException
	 *             if this object is not a octet string data type
	 */
	public KMIPDataOctetString getDataOctetString(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataOctetString)
			return (KMIPDataOctetString) this;
		throw getException(fieldName, "Octet String");
	}

	public KMIPDataStruct getDataStruct(int tag) throws KMIPException {
		return getDataStruct(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP structure field name used in error messages
	 * @return the KMIP data type if this object is a structure data type
	 * @throws KMIPException
	 *             if this object is not a structure data type
	 */
	public KMIPDataStruct getDataStruct(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataStruct) {
			return (KMIPDataStruct) this;
		}
		throw getException(fieldName, "Structure");
	}

	public KMIPDataTextString getDataTextString(int tag) throws KMIPException {
		return getDataTextString(Utilities.getTagAsString(tag));
	}

	/**
	 * @param fieldName
	 *            KMIP text string field name used in error messages
	 * @return the KMIP data type if this object is a text string data type
	 * @throws KMIPException
	 *             if this object is not a text string data type
	 */
	public KMIPDataTextString getDataTextString(String fieldName) throws KMIPException {
		if (this instanceof KMIPDataTextString)
			return (KMIPDataTextString) this;
		throw getException(fieldName, "Text String");
	}

	/*
	 * Internal method called to create and return an exception
	 */
	private KMIPException getException(String fieldName, String type) throws KMIPException {

		if (fieldName == null) {
			if (type != null) {
				return new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPDataTypeObject.10"), type)); //$NON-NLS-1$
			} else {
				return new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPDataTypeObject.11")); //$NON-NLS-1$
			}
		} else {
			if (type != null) {
				return new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPDataTypeObject.12"), fieldName, type)); //$NON-NLS-1$
			} else {
				return new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPDataTypeObject.14"), fieldName)); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("KMIPDataTypeObject.15")); //$NON-NLS-1$
		sb.append(": "); //$NON-NLS-1$
		sb.append(Utilities.getTagAsStringAndHex(tag));
		sb.append(", "); //$NON-NLS-1$
		sb.append(Messages.getString("KMIPDataTypeObject.18")); //$NON-NLS-1$
		sb.append(": "); //$NON-NLS-1$
		sb.append(Utilities.getTypeAsString(getType()));
		sb.append(", "); //$NON-NLS-1$
		sb.append(Messages.getString("KMIPDataTypeObject.21")); //$NON-NLS-1$
		sb.append(": ");
		// Values under secret tags are masked unless the display property allows them. Tag and
		// type are printed either way.
		if (secretTags.contains(tag)) {
			if (PropertyChecker.shouldDisplaySecretTags()) {
				sb.append(Utilities.getFormattedValue(this));
			} else {
				sb.append("*****************");
			}
		} else {
			sb.append(Utilities.getFormattedValue(this));
		}
		return sb.toString();
	}

	/**
	 * Subclasses decide how a value is shown, including when it is null.
	 */
	public abstract String getValueAsString();

	/**
	 * Narrowed to public and to the base return type, so callers need no cast and never catch
	 * CloneNotSupportedException.
	 */
	@Override
	public abstract KMIPDataTypeObject clone();
}
