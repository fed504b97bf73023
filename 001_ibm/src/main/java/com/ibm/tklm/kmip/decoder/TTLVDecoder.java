/*
 * Decodes a KMIP TTLV byte stream into a tree of KMIPDataTypeObject values. decode wraps the
 * stream and asks the recursive reader for one top-level item, signalled by a length of -1. Each
 * item is read as a 3-byte tag, a 1-byte type, a 4-byte length and then the value with its
 * padding. Structures are decoded by a fresh decoder, with the structure length as its byte budget
 * and the nesting level raised by one. When byte logging is on, the bytes read are mirrored into a
 * side buffer that decode keeps as receivedBytes. The maxLevel and maxSize limits are static, so
 * every instance shares them.
 */
package com.ibm.tklm.kmip.decoder;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.PropertyChecker;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TTLVDecoder implements Decoder {

	private static String CLASS_NAME = TTLVDecoder.class.getName();
	private static Logger logger = Logger.getLogger(TTLVDecoder.class.getName());
	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * parseKMIPDataTypeObject throws when level equals this value; top-level items are level 0, so
	 * with 10, items at levels 0 to 9 decode.
	 */
	public static final int DEFAULT_MAX_LEVEL = 10;
	/**
	 * 1048576 bytes is the largest array a declared length may make the decoder allocate for one
	 * value, padding or skipped span.
	 */
	public static final int DEFAULT_MAX_SIZE = 1048576;

	/**
	 * Only 0 decodes as false; 1 decodes as true, and any other value also decodes as true but
	 * logs a warning.
	 */
	private final static long TRUE = 1;
	private final static long FALSE = 0;

	private final static int LEN_INT = 4;
	private final static int LEN_LONG_INT = 8;
	private final static int LEN_LONG_ENUM = 4;
	private final static int LEN_BOOLEAN = 8;
	private final static int LEN_DATE_TIME = 8;
	private final static int LEN_INTERVAL = 4;
	/**
	 * Eight bytes is both the size of an item header (tag 3 + type 1 + length 4) and the alignment
	 * unit for padded values.
	 */
	private final static int LEN_MULTIPLE = 8;

	private final static String CHARSET = "UTF-8";
	private final static Level BYTES_LOGGING_LEVEL = Level.INFO;
	/**
	 * Remaining byte budget of the current read loop; negative means read exactly one item, and 0
	 * ends the loop.
	 */
	private int decodeLength;

	/**
	 * Static, so setMaxLevel and setMaxSize change the limits for all instances, including those
	 * already decoding.
	 */
	private static int maxLevel = DEFAULT_MAX_LEVEL;
	private static int maxSize = DEFAULT_MAX_SIZE;

	// bytes received during decoding
	private byte[] receivedBytes;

	/**
	 * When true, bytes are captured whatever the logger level is.
	 */
	private boolean logging = false;

	public TTLVDecoder() {

	}

	public TTLVDecoder(boolean pocLogging) {
		logging = pocLogging;
	}

	/**
	 * Synchronized because decodeLength and receivedBytes are per-instance state that one decode
	 * mutates throughout.
	 */
	synchronized public KMIPDataTypeObject decode(InputStream in)
			throws DecoderException, IOException {

		final String METHOD_NAME = "decode";

		ByteArrayOutputStream debugOut = null;
		DataOutputStream debugDataOut = null;
		if (logBytes()) {
			debugOut = new ByteArrayOutputStream();
			debugDataOut = new DataOutputStream(debugOut);
		}

		// The -1 budget makes the loop stop after a single item, so the list normally holds one
		// object.
		KMIPDataTypeObject object = getFirstObject(this
				.decodeKMIPDataTypeObjectsFromStream(new DataInputStream(in),
						-1, debugDataOut));

		if (debugOut != null) {
			// receivedBytes is replaced only when capture was on; otherwise it keeps the value
			// from an earlier call, or null.
			receivedBytes = debugOut.toByteArray();
			if (PropertyChecker.shouldDisplaySecretTags())
				debug.trace("kmipmessage", CLASS_NAME, METHOD_NAME,
						MessageFormat.format(Messages
								.getString("TTLVDecoder.1"), //$NON-NLS-1$
								System.getProperty("line.separator"), //$NON-NLS-1$
								Utilities.byteArrayToHexString(receivedBytes)));
			// Clears the capture buffer after its contents have been copied out by toByteArray.
			debugOut.reset();
		}

		return object;

	}

	/**
	 * Returns the raw bytes captured by the last decode that had byte logging on.
	 */
	public byte[] getReceivedBytes() {
		return receivedBytes;
	}

	/**
	 * Fills out with exactly length bytes, looping because a single read may return fewer.
	 * Example: length 10, first read returns 6, so offset becomes 6 and length 4, and the next
	 * read of 4 returns. A read of -1 before the array is full raises EOFException.
	 */
	protected void readBytes(byte[] out, int length, DataInputStream dataIn)
			throws IOException, DecoderException {
		int bytesRead = 0;
		int offset = 0;

		do {
			try {
				bytesRead = dataIn.read(out, offset, length);

				if (bytesRead == -1) {
					throw new EOFException(Messages
							.getString("TTLVDecoder.48")); //$NON-NLS-1$
				}
				if (length == bytesRead) {
					return;
				}
			} catch (IndexOutOfBoundsException oob) {
				// Logs the array size, offset and requested length before rethrowing the same
				// exception.
				logger.error(MessageFormat.format(Messages
						.getString("TTLVDecoder.52"), //$NON-NLS-1$
						out.length, offset, length), oob);
				throw oob;
			}

			offset += bytesRead;
			length -= bytesRead;
		} while (bytesRead != -1);

		throw new DecoderException(MessageFormat.format(Messages
				.getString("TTLVDecoder.49"), length)); //$NON-NLS-1$
	}

	/**
	 * Returns null for a null or empty list; when more than one object is present it logs an error
	 * and keeps only the first.
	 */
	private KMIPDataTypeObject getFirstObject(ArrayList<KMIPDataTypeObject> objs) {

		if ((objs == null) || (objs.size() == 0)) {
			logger.error(Messages.getString("TTLVDecoder.2")); //$NON-NLS-1$
			return null;
		}

		if (objs.size() > 1) {
			logger.error(Messages.getString("TTLVDecoder.3")); //$NON-NLS-1$
		}

		return objs.get(0);

	}

	/**
	 * Consumes decodeLength bytes that cannot be decoded, so the stream ends up past the current
	 * container's budget. Lengths below 1 or above maxSize are rejected before anything is
	 * allocated.
	 */
	private void skipData(DataInputStream dataIn, int decodeLength,
			DataOutputStream debugDataOut) throws IOException, DecoderException {
		if (decodeLength < 1) {
			throw new DecoderException(MessageFormat.format(Messages
					.getString("TTLVDecoder.16"), "Decode length", //$NON-NLS-1$ //$NON-NLS-2$
					decodeLength));
		}
		if (decodeLength > maxSize) {
			throw new DecoderException(MessageFormat.format(Messages
					.getString("TTLVDecoder.40"), decodeLength, maxSize)); //$NON-NLS-1$
		}
		byte[] skipped = new byte[decodeLength];
		readBytes(skipped, decodeLength, dataIn);

		logger.error(MessageFormat.format(Messages.getString("TTLVDecoder.5"), //$NON-NLS-1$
				Utilities.byteArrayToHexString(skipped)));

		if (logBytes()) {
			debugDataOut.write(skipped);
		}
	}

	/**
	 * True when logging was requested, or when the logger's effective level is INFO or more
	 * verbose (for example DEBUG), since INFO must be at least that level.
	 */
	private boolean logBytes() {
		if (logging)
			return true;
		else
			return (BYTES_LOGGING_LEVEL.isGreaterOrEqual(logger
					.getEffectiveLevel()));
	}

	/**
	 * Entry point for top-level decoding, starting at nesting level 0.
	 */
	private ArrayList<KMIPDataTypeObject> decodeKMIPDataTypeObjectsFromStream(
			DataInputStream dataIn, int initialLength,
			DataOutputStream debugDataOut) throws DecoderException, IOException {
		return decodeKMIPDataTypeObjectsFromStream(dataIn, initialLength, 0,
				debugDataOut);
	}

	/**
	 * Reads items until the byte budget is used up, subtracting each item's header and padded
	 * value size from decodeLength.
	 */
	private ArrayList<KMIPDataTypeObject> decodeKMIPDataTypeObjectsFromStream(
			DataInputStream dataIn, int initialLength, int level,
			DataOutputStream debugDataOut) throws DecoderException, IOException {

		decodeLength = initialLength;

		logger.debug(MessageFormat.format(
				Messages.getString("TTLVDecoder.6"), dataIn.available())); //$NON-NLS-1$

		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();

		while (decodeLength != 0) {

			// Fewer than 8 bytes left cannot hold another header, so the leftover 1 to 7 bytes are
			// skipped and the loop ends.
			if ((decodeLength >= 0) && (decodeLength < LEN_MULTIPLE)) {
				if (decodeLength > 0) {
					logger.error(MessageFormat.format(Messages
							.getString("TTLVDecoder.7"), decodeLength)); //$NON-NLS-1$
					skipData(dataIn, decodeLength, debugDataOut);
				} else {
					logger.error(MessageFormat.format(Messages
							.getString("TTLVDecoder.8"), decodeLength)); //$NON-NLS-1$
				}
				break;
			}

			// 3-byte tag: high byte followed by an unsigned 16-bit value
			int tag = dataIn.readByte() << 16;
			// readUnsignedShort supplies the low two tag bytes without sign extension. Example:
			// bytes 0x42 0x00 0x7B give tag 0x42007B.
			tag += dataIn.readUnsignedShort();
			byte type = dataIn.readByte();
			int length = dataIn.readInt();

			if (logBytes()) {
				// writeByte and writeShort keep only the low 8 and 16 bits, so these two calls
				// re-emit the three tag bytes as they were read.
				debugDataOut.writeByte((tag >> 16));
				debugDataOut.writeShort((tag));
				debugDataOut.writeByte(type);
				debugDataOut.writeInt(length);
			}

			logger.debug(MessageFormat.format(
					Messages.getString("TTLVDecoder.10"), //$NON-NLS-1$
					Utilities.intToHex(tag), Utilities.byteToHex(type), length));

			// An item declaring more bytes than the budget allows is not parsed; the rest of the
			// budget is skipped and the loop ends. The comparison uses the unpadded length.
			if ((decodeLength >= 0) && (decodeLength < length)) {
				logger.debug(MessageFormat.format(Messages
						.getString("TTLVDecoder.11"), decodeLength)); //$NON-NLS-1$
				logger.debug(MessageFormat.format(Messages
						.getString("TTLVDecoder.12"), //$NON-NLS-1$
						Utilities.getTagAsStringAndHex(tag),
						Utilities.byteToHex(type), length));
				skipData(dataIn, decodeLength, debugDataOut);
				break;
			} else if (decodeLength < 0) {
				// For the top-level call, setting the budget to 0 ends the loop right after this
				// one item is parsed.
				decodeLength = 0;
			} else {
				// Example: budget 32 and a text string of length 5 give 32 - 8 - 8 = 16 bytes
				// left.
				decodeLength = decodeLength - LEN_MULTIPLE
						- getPaddedLength(type, length);
			}

			objects.add(parseKMIPDataTypeObject(tag, type, length, dataIn,
					level, debugDataOut));
		}

		logger.debug(MessageFormat.format(
				Messages.getString("TTLVDecoder.13"), dataIn.available())); //$NON-NLS-1$

		return objects;
	}

	/**
	 * Converts a declared value length to the bytes it occupies on the stream. Integer,
	 * enumeration and interval take 8 (4 value + 4 padding); strings round up to a multiple of 8,
	 * so 13 gives 16; other types keep their declared length.
	 */
	private static int getPaddedLength(int type, int length) {
		switch (type) {
		case KMIPDataTypeObject.TYPE_INTEGER:
		case KMIPDataTypeObject.TYPE_ENUMERATION:
		case KMIPDataTypeObject.TYPE_INTERVAL:
			length = LEN_MULTIPLE;
			break;
		case KMIPDataTypeObject.TYPE_TEXT_STRING:
		case KMIPDataTypeObject.TYPE_OCTET_STRING:
			int mod = length % LEN_MULTIPLE;
			if (mod != 0) {
				length += LEN_MULTIPLE - mod;
			}
			break;
		default:
			break;
		}
		return length;
	}

	/**
	 * Reads one value of the given type from the stream, checking the declared length for that
	 * type first, and returns it wrapped in the matching KMIPDataTypeObject subclass. It consumes
	 * the value and its padding, and recurses for structures.
	 */
	private KMIPDataTypeObject parseKMIPDataTypeObject(int tag, byte type,
			int length, DataInputStream dataIn, int level,
			DataOutputStream debugDataOut) throws DecoderException, IOException {
		KMIPDataTypeObject object;

		logger.debug(MessageFormat.format(
				Messages.getString("TTLVDecoder.14"), level, maxLevel)); //$NON-NLS-1$

		// Equality is enough because level only grows by one per structure.
		if (level == maxLevel) {
			throw new DecoderException(MessageFormat.format(Messages
					.getString("TTLVDecoder.15"), maxLevel)); //$NON-NLS-1$
		}

		switch (type) {
		case KMIPDataTypeObject.TYPE_INTEGER:
			if (length != LEN_INT) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Integer", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// checking the value
			int integerVal = dataIn.readInt();
			// The second four bytes are padding; a nonzero value is logged but does not stop
			// decoding.
			int integerPadding = dataIn.readInt();

			if (logBytes()) {
				debugDataOut.writeInt(integerVal);
				debugDataOut.writeInt(integerPadding);
			}

			if (integerPadding != 0) {
				logger.error(MessageFormat.format(Messages
						.getString("TTLVDecoder.0"), Utilities.intToHex(integerPadding))); //$NON-NLS-1$
			}
			object = new KMIPDataInteger(tag, integerVal);
			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_LONG_INTEGER:
			if (length != LEN_LONG_INT) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Long integer", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			long longVal = dataIn.readLong();

			if (logBytes()) {
				debugDataOut.writeLong(longVal);
			}

			object = new KMIPDataLongInteger(tag, longVal);
			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_BIG_INTEGER:

			if (length < 0) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Big integer", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// A zero length yields a big integer holding null bytes rather than an empty array.
			if (length > 0) {

				// Checked before allocation so a declared length cannot force an array larger than
				// maxSize.
				if (length > maxSize) {
					throw new DecoderException(
							MessageFormat.format(Messages
									.getString("TTLVDecoder.45"), //$NON-NLS-1$
									"Big integer", length, maxSize)); //$NON-NLS-1$
				}

				byte[] bigIntBytes = new byte[length];
				this.readBytes(bigIntBytes, length, dataIn);

				if (logBytes()) {
					debugDataOut.write(bigIntBytes);
				}

				object = new KMIPDataBigInteger(tag, bigIntBytes);

			} else {
				object = new KMIPDataBigInteger(tag, (byte[]) null);
			}

			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_ENUMERATION:
			if (length != LEN_LONG_ENUM) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Long ENUM", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			int enumVal = dataIn.readInt();
			int enumPadding = dataIn.readInt();

			if (logBytes()) {
				debugDataOut.writeInt(enumVal);
				debugDataOut.writeInt(enumPadding);
			}

			if (enumPadding != 0) {
				logger.error(MessageFormat.format(
						Messages.getString("TTLVDecoder.34"), Utilities.intToHex(enumPadding))); //$NON-NLS-1$
			}

			object = new KMIPDataEnumeration(tag, enumVal);
			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_BOOLEAN:
			if (length != LEN_BOOLEAN) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Boolean", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// checking the value.
			long boolVal = dataIn.readLong();
			Boolean bool;
			if (FALSE == boolVal) {
				bool = Boolean.FALSE;
			} else {
				if (TRUE != boolVal) {
					logger.warn(MessageFormat.format(
							Messages.getString("TTLVDecoder.22"), boolVal)); //$NON-NLS-1$
				}
				bool = Boolean.TRUE;
			}

			if (logBytes()) {
				debugDataOut.writeLong(boolVal);
			}

			object = new KMIPDataBoolean(tag, bool);
			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_TEXT_STRING:
			if (length < 0) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Text string", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (length > 0) {

				if (length > maxSize) {
					throw new DecoderException(
							MessageFormat.format(Messages
									.getString("TTLVDecoder.45"), //$NON-NLS-1$
									"Text string", length, maxSize)); //$NON-NLS-1$
				}

				byte[] textBytes = new byte[length];
				this.readBytes(textBytes, length, dataIn);

				if (logBytes()) {
					debugDataOut.write(textBytes);
				}

				// reading the padding
				int mod = length % LEN_MULTIPLE;
				if (mod != 0) {
					int paddingLength = LEN_MULTIPLE - mod;

					if (paddingLength < 1) {
						throw new DecoderException(MessageFormat.format(Messages
								.getString("TTLVDecoder.16"), //$NON-NLS-1$
								"Padding length", paddingLength)); //$NON-NLS-1$
					}
					if (paddingLength > maxSize) {
						throw new DecoderException(MessageFormat.format(Messages
								.getString("TTLVDecoder.47"), paddingLength, //$NON-NLS-1$
								maxSize));
					}

					byte[] sPad = new byte[paddingLength];
					this.readBytes(sPad, paddingLength, dataIn);

					if (logBytes()) {
						debugDataOut.write(sPad);
					}

					for (int i = 0; i < paddingLength; i++) {
						// The error is logged once for each nonzero padding byte, so one bad pad
						// can log several times.
						if (sPad[i] != 0) {
							logger.error(MessageFormat
									.format(Messages
											.getString("TTLVDecoder.35"), Utilities.byteArrayToHexString(sPad))); //$NON-NLS-1$
						}
					}

				} // else - perfect alignment and no padding information.

				// Text bytes are decoded as UTF-8; a zero-length string is stored as a null value.
				object = new KMIPDataTextString(tag, new String(textBytes,
						CHARSET));
			} else {
				object = new KMIPDataTextString(tag, null);
			}

			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_OCTET_STRING:

			if (length < 0) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Octet string", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (length > 0) {

				if (length > maxSize) {
					throw new DecoderException(
							MessageFormat.format(Messages
									.getString("TTLVDecoder.45"), //$NON-NLS-1$
									"Octet string", length, maxSize)); //$NON-NLS-1$
				}

				// Same size, padding and zero-length handling as text strings, but the bytes are
				// kept raw.
				byte[] octets = new byte[length];
				this.readBytes(octets, length, dataIn);

				if (logBytes()) {
					debugDataOut.write(octets);
				}

				// reading the padding
				int mod = length % LEN_MULTIPLE;
				if (mod != 0) {
					int paddingLength = LEN_MULTIPLE - mod;

					if (paddingLength < 1) {
						throw new DecoderException(MessageFormat.format(Messages
								.getString("TTLVDecoder.16"), //$NON-NLS-1$
								"Padding length", paddingLength)); //$NON-NLS-1$
					}
					if (paddingLength > maxSize) {
						throw new DecoderException(MessageFormat.format(Messages
								.getString("TTLVDecoder.47"), paddingLength, //$NON-NLS-1$
								maxSize));
					}

					byte[] sPad = new byte[paddingLength];
					this.readBytes(sPad, paddingLength, dataIn);

					if (logBytes()) {
						debugDataOut.write(sPad);
					}

					for (int i = 0; i < paddingLength; i++) {
						if (sPad[i] != 0) {
							logger.error(MessageFormat
									.format(Messages
											.getString("TTLVDecoder.36"), Utilities.byteArrayToHexString(sPad))); //$NON-NLS-1$
						}
					}

				} // else - perfect alignment and no padding information.

				object = new KMIPDataOctetString(tag, octets);
			} else {
				object = new KMIPDataOctetString(tag, null);
			}

			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_DATE_TIME:
			if (length != LEN_DATE_TIME) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Date-time", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The 64-bit value is passed to KMIPDataDateTime unchanged.
			long dateVal = dataIn.readLong();

			if (logBytes()) {
				debugDataOut.writeLong(dateVal);
			}

			object = new KMIPDataDateTime(tag, dateVal);
			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_INTERVAL:
			if (length != LEN_INTERVAL) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.16"), "Interval", length)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// checking the value
			int intervalVal = dataIn.readInt();
			int intervalPadding = dataIn.readInt();

			if (logBytes()) {
				debugDataOut.writeInt(intervalVal);
				debugDataOut.writeInt(intervalPadding);
			}
			if (intervalPadding != 0) {
				logger.error(MessageFormat.format(
						Messages.getString("TTLVDecoder.37"), //$NON-NLS-1$
						Utilities.intToHex(intervalPadding)));
			}
			// Interval shares the integer layout: a 4-byte value then 4 padding bytes, with
			// nonzero padding only logged.
			object = new KMIPDataInterval(tag, intervalVal);
			logger.debug(getParsedString(object));
			break;
		case KMIPDataTypeObject.TYPE_STRUCTURE:
			if (length < 0) {
				throw new DecoderException(MessageFormat.format(Messages
						.getString("TTLVDecoder.29"), length)); //$NON-NLS-1$
			}
			if (length > 0) {
				// A structure body is a sequence of whole 8-byte-aligned items, so its length must
				// be a multiple of 8.
				if ((length % LEN_MULTIPLE) != 0) {
					throw new DecoderException(MessageFormat.format(Messages
							.getString("TTLVDecoder.38"), length)); //$NON-NLS-1$
				}
				// A separate decoder is needed because decodeLength is instance state; reusing
				// this instance would let the inner loop leave the outer budget at 0 and end the
				// outer loop early.
				TTLVDecoder subDecoder = new TTLVDecoder();
				level++;
				ArrayList<KMIPDataTypeObject> subObjects = subDecoder
						.decodeKMIPDataTypeObjectsFromStream(dataIn, length,
								level, debugDataOut);
				subDecoder = null;
				object = new KMIPDataStruct(tag, subObjects);
			} else {
				// An empty structure holds an array with one null element rather than an empty
				// list.
				object = new KMIPDataStruct(tag,
						new KMIPDataTypeObject[] { null });
			}
			logger.debug(getParsedString(object));
			break;
		default:
			// Any type code not handled above aborts the decode.
			throw new DecoderException(MessageFormat.format(Messages
					.getString("TTLVDecoder.30"), type)); //$NON-NLS-1$

		}

		return object;
	}

	/**
	 * Formats an object through its toString for the debug log.
	 */
	private static String getParsedString(KMIPDataTypeObject object) {
		return MessageFormat.format(
				Messages.getString("TTLVDecoder.31"), object.toString()); //$NON-NLS-1$

	}

	/**
	 * Applies to every decoder instance, including one in the middle of a decode.
	 */
	public static void setMaxLevel(int maxLevelValue) {
		logger.debug(MessageFormat.format(
				Messages.getString("TTLVDecoder.50"), maxLevelValue)); //$NON-NLS-1$
		maxLevel = maxLevelValue;
	}

	/**
	 * Applies to every decoder instance and bounds each later allocation made from a declared
	 * length.
	 */
	public static void setMaxSize(int maxSizeValue) {
		logger.debug(MessageFormat.format(
				Messages.getString("TTLVDecoder.51"), maxSizeValue)); //$NON-NLS-1$
		maxSize = maxSizeValue;
	}

}
