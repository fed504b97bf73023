/*
 * Represents a KMIP key block: a key format type, an optional compression type, the key as either
 * a plaintext KMIPKeyValue or wrapped octets, an optional algorithm and length, and optional
 * wrapping data. Instances come from the byte or transparent-material constructors, from the wrap
 * and unwrap constructors that copy metadata from another block, or from parsing a KMIP structure.
 * The parser collects fields in any order and builds the key value only after the loop, because
 * that step needs the format type. checkParsed and check(objectType) validate the result, and
 * getKMIPDataTypeObject serializes it back; toString uses that serialization and falls back to
 * toOnelineString.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class Key Block.
 * 
 */
public class KMIPKeyBlock implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPKeyBlock.class
			.getName());

	private KMIPDataEnumeration keyFormatType;

	private KMIPDataEnumeration keyCompressionType;

	/**
	 * Set only for wrapped blocks, either by the wrap constructor or by a parsed octet-string key
	 * value. For any one block, this field or keyValue is filled.
	 */
	private KMIPDataOctetString wrappedKeyValue;

	/**
	 * Plaintext key value, which is null for a wrapped block. Serialization and toOnelineString
	 * prefer it over wrappedKeyValue when both are present.
	 */
	private KMIPKeyValue keyValue;

	private KMIPDataEnumeration cryptographicAlgorithm;

	private KMIPDataInteger cryptographicLength;

	/**
	 * Whether this is null is the only thing isWrapped tests.
	 */
	private KMIPKeyWrappingData keyWrappingData;

	// constructor for plain key material given as bytes
	public KMIPKeyBlock(int aKeyFormatType, Integer aKeyCompressionType,
			byte[] keyMaterial, Integer aCryptographicAlgorithm,
			Integer aCryptographicLength, KMIPAttribute... aAttributes)
			throws KMIPException {
		// A null keyMaterial leaves both value fields null, so checkParsed on this block will
		// later throw.
		if (keyMaterial != null) {
			this.setPlaintextKeyValue(
					new KMIPDataOctetString(KMIP.TAG_KEY_MATERIAL,
							keyMaterial), aAttributes);
		}
		this.setCommonFields(aKeyFormatType, aKeyCompressionType,
				aCryptographicAlgorithm, aCryptographicLength);
	}

	// constructor for plain transparent key material
	public KMIPKeyBlock(Integer aKeyCompressionType,
			KMIPTransparentKeyMaterial keyMaterial,
			Integer aCryptographicAlgorithm, Integer aCryptographicLength,
			KMIPAttribute... aAttributes) throws KMIPException {
		// Checked first because the next lines dereference the material.
		if (keyMaterial == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}

		this.setPlaintextKeyValue(keyMaterial.getKMIPDataTypeObject(),
				aAttributes);

		// An explicit algorithm wins over the material's own. If neither exists this throws, so
		// the block is never built without an algorithm.
		int algorithm = this.checkCryptographicAlgorithm(
				aCryptographicAlgorithm, keyMaterial);

		// The key format type is taken from the material's transparent key type, not from a caller
		// argument.
		this.setCommonFields(keyMaterial.getTransparentKeyType(),
				aKeyCompressionType, algorithm, aCryptographicLength);
	}

	// constructor for plain key material given as bytes
	public KMIPKeyBlock(int aKeyFormatType, byte[] keyMaterial,
			Integer aCryptographicAlgorithm, Integer aCryptographicLength,
			KMIPAttribute... aAttributes) throws KMIPException {
		this(aKeyFormatType, (Integer) null, keyMaterial, aCryptographicAlgorithm,
				aCryptographicLength, aAttributes);
	}

	// constructor for plain transparent key material
	public KMIPKeyBlock(KMIPTransparentKeyMaterial keyMaterial,
			Integer aCryptographicAlgorithm, Integer aCryptographicLength,
			KMIPAttribute... aAttributes) throws KMIPException {
		// Same as the constructor above, with no compression type.
		this((Integer) null, keyMaterial, aCryptographicAlgorithm,
				aCryptographicLength, aAttributes);
		
	}

	/**
	 * Resolves the algorithm: it returns algorithmField when given, otherwise the transparent
	 * material's algorithm, and throws when both are null. When both are present and differ, it
	 * only logs a warning and still returns the explicit field.
	 */
	private int checkCryptographicAlgorithm(Integer algorithmField,
			KMIPTransparentKeyMaterial transparentKeyMaterial)
			throws KMIPException {
		Integer algorithm = algorithmField;
		if (algorithmField == null) {
			algorithm = transparentKeyMaterial != null
					? transparentKeyMaterial.getCryptographicAlgorithm() : null;
			if (algorithm == null) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						Messages.getString("KMIPKeyBlock.2")); //$NON-NLS-1$
			}
		} else {
			Integer keyValueAlgorithm = null;
			if (transparentKeyMaterial != null) {
				keyValueAlgorithm = transparentKeyMaterial
						.getCryptographicAlgorithm();
			}

			if (keyValueAlgorithm != null
					&& !Utilities.equals(keyValueAlgorithm, algorithmField)) {

				logger.warn(MessageFormat.format(
						Messages.getString("KMIPKeyBlock.3"),
						Utilities.getCryptoAlgorithm(algorithmField.intValue()),
						Utilities.getCryptoAlgorithm(keyValueAlgorithm.intValue())));

			}
		}
		return algorithm;
	}

	// constructor used for un-wrapping
	public KMIPKeyBlock(KMIPKeyBlock wrappedKeyBlock,
			KMIPKeyValue unwrappedKeyValue) throws KMIPException {
		// Unwrap path: wrappedKeyValue stays null and the plaintext value is used instead.
		if (unwrappedKeyValue == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE"));
		}

		this.keyValue = unwrappedKeyValue;
		// The wrapping data is copied over, so isWrapped still returns true on the unwrapped
		// block. The metadata objects below are shared by reference with the source block.
		this.keyWrappingData = wrappedKeyBlock.keyWrappingData;
		this.keyFormatType = wrappedKeyBlock.keyFormatType;
		this.keyCompressionType = wrappedKeyBlock.keyCompressionType;
		this.cryptographicAlgorithm = wrappedKeyBlock.cryptographicAlgorithm;
		this.cryptographicLength = wrappedKeyBlock.cryptographicLength;
	}

	// constructor used for wrapping
	public KMIPKeyBlock(KMIPKeyBlock unwrappedKeyBlock,
			byte[] wrappedKeyMaterial, KMIPKeyWrappingData aKeyWrappingData)
			throws KMIPException {
		// Wrap path: keyValue stays null, so serialization emits the wrapped octets in place of a
		// key value structure.
		if (wrappedKeyMaterial == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}

		if (aKeyWrappingData == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}

		// Tagged as the key value so the octets sit where a Key Value structure would otherwise
		// be.
		this.wrappedKeyValue = new KMIPDataOctetString(
				KMIP.TAG_KEY_VALUE, wrappedKeyMaterial);
		this.keyWrappingData = aKeyWrappingData;
		this.keyFormatType = unwrappedKeyBlock.keyFormatType;
		this.keyCompressionType = unwrappedKeyBlock.keyCompressionType;
		this.cryptographicAlgorithm = unwrappedKeyBlock.cryptographicAlgorithm;
		this.cryptographicLength = unwrappedKeyBlock.cryptographicLength;
	}

	/**
	 * KMIPKeyValue retags the material to the key material tag when needed.
	 */
	private void setPlaintextKeyValue(KMIPDataTypeObject keyMaterialObject,
			KMIPAttribute... aAttributes) throws KMIPException {

		this.keyValue = new KMIPKeyValue(keyMaterialObject, aAttributes);
	}

	/**
	 * Only the format type is mandatory. Each null optional argument leaves its field null.
	 */
	private void setCommonFields(int aKeyFormatType,
			Integer aKeyCompressionType, Integer aCryptographicAlgorithm,
			Integer aCryptographicLength) {

		this.keyFormatType = new KMIPDataEnumeration(
				KMIP.TAG_KEY_FORMAT_TYPE, aKeyFormatType);

		if (aKeyCompressionType != null) {
			this.keyCompressionType = new KMIPDataEnumeration(
					KMIP.TAG_KEY_COMPRESSION_TYPE, aKeyCompressionType);
		}
		if (aCryptographicAlgorithm != null) {
			this.cryptographicAlgorithm = new KMIPDataEnumeration(
					KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM,
					aCryptographicAlgorithm);
		}
		if (aCryptographicLength != null) {
			// A negative length is only logged at debug level and is still stored.
			if (aCryptographicLength.intValue() < 0) {
				logger.debug(Messages.getString("KMIPKeyBlock.6")); //$NON-NLS-1$
			}
			this.cryptographicLength = new KMIPDataInteger(
					KMIP.TAG_CRYPTOGRAPHIC_LENGTH, aCryptographicLength);
		}
	}

	/**
	 * Throws only when both lengths are missing. When both are present, each is rounded up to
	 * 16-bit units before comparing; a mismatch only logs a warning. For example, 120 and 128 give
	 * 135/16=8 and 143/16=8, which match, while 100 gives 115/16=7 against 8 and warns.
	 */
	private void checkCryptographicLength(Integer lengthField,
			Integer keyValueLength) throws KMIPException {
		if (lengthField == null && keyValueLength == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					Messages.getString("KMIPKeyBlock.7")); //$NON-NLS-1$
		}
		if (lengthField != null && keyValueLength != null) {
			// both lengths are compared rounded up to units of 16 bits
			int field = (lengthField.intValue() + 15) / 16;
			int value = (keyValueLength.intValue() + 15) / 16;
			if (field != value) {
				logger.warn(MessageFormat.format(
						Messages.getString("KMIPKeyBlock.8"), lengthField, //$NON-NLS-1$
						keyValueLength));
			}
		}
	}

	public KMIPKeyBlock(ParsingContext context, KMIPDataStruct struct)
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> items = struct.getValue();
		// An absent or empty item list is rejected before any field is read.
		if (items == null || items.size() == 0) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_BLOCK"));
		}

		int index = 0;

		int size = items.size();

		// Stays null until the first key value is seen. Passing the same flag in both the
		// octet-string and structure branches makes the two forms count as one field for
		// Utilities.writeValue.
		Boolean keyValueSet = null;

		// Held back until after the loop, because the format type that KMIPKeyValue parsing needs
		// may appear after the key value in the input.
		KMIPDataStruct valueStruct = null;

		while (index < size) {
			KMIPDataTypeObject item = items.get(index++);

			// Null items are skipped, not rejected.
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();

			switch (tag) {
			case KMIP.TAG_KEY_FORMAT_TYPE:
				if (Utilities.writeValue(this.keyFormatType, tag)) {
					this.keyFormatType = item.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_KEY_COMPRESSION_TYPE:
				if (Utilities.writeValue(this.keyCompressionType, tag)) {
					this.keyCompressionType = item.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_KEY_VALUE:
				// key value is either a plain structure or wrapped octets
				switch (item.getType()) {
				// An octet string is taken as wrapped key bytes and stored as is.
				case KMIPDataTypeObject.TYPE_OCTET_STRING:
					if (Utilities.writeValue(keyValueSet, tag)) {
						this.wrappedKeyValue = item.getDataOctetString(tag);
						keyValueSet = Boolean.TRUE;
					}
					break;
				case KMIPDataTypeObject.TYPE_STRUCTURE:
					if (Utilities.writeValue(keyValueSet, tag)) {
						valueStruct = item.getDataStruct(tag);
						keyValueSet = Boolean.TRUE;
					}
					break;
				// Any other data type for the key value tag throws, and the message reports the
				// type in hex.
				default:
					throw new KMIPException(
							KMIP.REASON_INVALID_FIELD,
							MessageFormat.format(
									Messages.getString("KMIPKeyBlock.12"), //$NON-NLS-1$
									Utilities.intToHex(item.getType())));
				}
				break;
			case KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM:
				if (Utilities.writeValue(this.cryptographicAlgorithm, tag)) {
					this.cryptographicAlgorithm = item.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_CRYPTOGRAPHIC_LENGTH:
				if (Utilities.writeValue(this.cryptographicLength, tag)) {
					this.cryptographicLength = item.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_KEY_WRAPPING_DATA:
				if (Utilities.writeValue(this.keyWrappingData, tag)) {
					// The wrapping data parser is obtained from the shared KMIPConfig for this
					// parsing context.
					KMIPBaseObjectParser baseObjectParser = KMIPConfig
							.getInstance().getBaseObjectParser(context);
					this.keyWrappingData = baseObjectParser
							.parseKeyWrappingData(context,
									item.getDataStruct(tag));
				}
				break;
			default:
				// Unknown tags are passed to KMIPConfig.ignoreUnknownFields through
				// handleUnrecognized.
				this.handleUnrecognized(context, item,
						KMIPText.getFieldName("KMIPText.FIELD_KEY_BLOCK"));
				break;
			}
		}

		// the key value structure is parsed only once the key format type is known
		if (this.keyFormatType != null && valueStruct != null) {

			// If the format type never arrived, valueStruct is dropped and keyValue stays null;
			// checkParsed then reports the missing format type.
			ArrayList<KMIPDataTypeObject> valueStructItems = valueStruct
					.getValue();
			// An empty key value structure throws here, not inside KMIPKeyValue.
			if (valueStructItems == null || valueStructItems.size() == 0) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_VALUE"));
			}

			// The compression type is optional and reaches KMIPKeyValue as null when absent.
			Integer keyCompressionTypeValue = null;

			if (this.keyCompressionType != null) {
				keyCompressionTypeValue = this.keyCompressionType.getValue();
			}
			// Passes the whole item list as the range 0 to size.
			this.keyValue = new KMIPKeyValue(context, valueStructItems, 0,
					valueStructItems.size(), this.keyFormatType.getValue(),
					keyCompressionTypeValue);
		}
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}

	}

	/**
	 * Secret data skips both checks. For every other object type, an algorithm must come from the
	 * field or the transparent material, and a length from the field or the key bytes.
	 * getKeyLength returns null for structured material and for a wrapped block with no keyValue,
	 * so those cases need an explicit length field or this throws.
	 */
	public void check(int objectType) throws KMIPException {

		KMIPTransparentKeyMaterial transparentKeyMaterial = null;
		Integer cryptographicAlgorithmField = null;
		Integer lengthField = null;
		Integer keyValueFieldLength = null;

		switch (objectType) {
		case KMIP.OBJECT_TYPE_SECRET_DATA:
			break;
		default:
			if (this.keyValue != null) {
				transparentKeyMaterial = this.keyValue
						.getTransparentKeyMaterial();
			}
			if (this.cryptographicAlgorithm != null) {
				cryptographicAlgorithmField = this.cryptographicAlgorithm
						.getValue();
			}
			this.checkCryptographicAlgorithm(cryptographicAlgorithmField,
					transparentKeyMaterial);
			if (this.cryptographicLength != null) {
				lengthField = this.cryptographicLength.getValue();
			}
			if (this.keyValue != null) {
				keyValueFieldLength = this.keyValue.getKeyLength();
			}
			this.checkCryptographicLength(lengthField, keyValueFieldLength);
			break;
		}

	}

	@Override
	public void checkParsed() throws KMIPException {
		if (this.keyFormatType == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_TYPE"));
		}

		if (this.keyValue == null && this.wrappedKeyValue == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE"));
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();

		config.ignoreUnknownFields(context, unknown, object);

	}

	public int getKeyFormatType() {
		// Assumes a format type is present, as checkParsed requires.
		return this.keyFormatType.getValue();
	}

	public Integer getKeyCompressionType() {
		if (this.keyCompressionType == null) {
			return null;
		}
		return this.keyCompressionType.getValue();
	}

	public boolean isWrapped() {
		// Tests the wrapping data only, not which value field is filled.
		return this.keyWrappingData != null;
	}

	public byte[] getWrappedKeyValue() {
		if (this.wrappedKeyValue == null) {
			return null;
		}
		return this.wrappedKeyValue.getValue();
	}

	public KMIPKeyValue getKeyValue() {
		return this.keyValue;
	}

	// falls back to the algorithm of the transparent key material
	public int getCryptographicAlgorithm() throws KMIPException {
		if (this.cryptographicAlgorithm != null) {
			return this.cryptographicAlgorithm.getValue();
		}

		KMIPTransparentKeyMaterial transparentKey = null;

		if (this.keyValue != null) {
			transparentKey = this.keyValue.getTransparentKeyMaterial();
		}

		// Passing null forces the fallback to the transparent material, and throws when that gives
		// no algorithm either.
		return this.checkCryptographicAlgorithm(null, transparentKey);
	}

	// falls back to the length of the key material
	public int getCryptographicLength() {
		// Call only when a length field exists or keyValue holds octet-string material. Otherwise
		// a null keyValue, or a null length unboxed to int, raises a NullPointerException.
		if (this.cryptographicLength != null) {
			return this.cryptographicLength.getValue();
		}
		return this.keyValue.getKeyLength();
	}

	public KMIPKeyWrappingData getKeyWrappingData() {
		return this.keyWrappingData;
	}

	/**
	 * Emits fields in a fixed order: format type, compression type, plaintext value or wrapped
	 * octets, algorithm, length, and wrapping data.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_KEY_BLOCK);
		struct.add(this.keyFormatType);
		struct.add(this.keyCompressionType);

		if (this.keyValue != null) {
			struct.add(this.keyValue.getKMIPDataTypeObject());
		} else {
			struct.add(this.wrappedKeyValue);
		}

		struct.add(this.cryptographicAlgorithm);
		struct.add(this.cryptographicLength);

		if (this.keyWrappingData != null) {
			struct.add(this.keyWrappingData.getKMIPDataTypeObject());
		}

		return struct;
	}

	/**
	 * Builds text from the fields directly, without serializing, so it serves as the fallback in
	 * toString(int).
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPKeyBlock"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_FORMAT_TYPE,
				this.keyFormatType, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_KEY_COMPRESSION_TYPE, this.keyCompressionType));
		if (this.keyValue != null) {
			sb.append(" - ");
			sb.append(this.keyValue.toString());
		} else {
			sb.append(Utilities.getVariableValueAsString(
					Messages.getString("KMIPKeyBlock.20"),
					this.wrappedKeyValue));
		}

		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, this.cryptographicAlgorithm));
		if (this.cryptographicLength != null) {
			sb.append(Utilities.getVariableValueAsString(
					KMIP.TAG_CRYPTOGRAPHIC_LENGTH, this.cryptographicLength));
		}
		if (this.keyWrappingData != null) {
			sb.append(" - " + this.keyWrappingData.toString()); //$NON-NLS-1$
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	/**
	 * On any exception while serializing or formatting, logs the error and returns the one-line
	 * form instead.
	 */
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(
					getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPKeyBlock.23"), e); //$NON-NLS-1$
			return this.toOnelineString();
		}
	}
}
