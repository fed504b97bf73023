/*
 * Serializes a tree of typed data objects into TTLV bytes: each item is written as a 3-byte tag, a
 * 1-byte type, a 4-byte big-endian length and a value padded with extra bytes to a multiple of 8.
 * The public encode clears this instance's buffer and walks the tree recursively. Each non-empty
 * structure is encoded by a fresh sub-encoder into its own buffer so that its total length is
 * known before it is written. Nesting depth is capped by a static limit shared by all instances.
 */
package com.ibm.tklm.kmip.encoder;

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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Encoder for TTLV encoding
 */

public class TTLVEncoder implements Encoder {

	/**
	 * Shared by every instance; used only for debug messages about depth and limit changes.
	 */
	private static Logger logger = Logger.getLogger(TTLVEncoder.class.getName());
	
	/**
	 * Depth at which encoding fails; the top object is depth 0 and each structure adds one, so
	 * with 10 an object nested under ten structures is rejected.
	 */
	public static final int DEFAULT_MAX_LEVEL = 10;
	
	private static final long TRUE = 1L;
	private static final long FALSE = 0L;
	
	private static final int LEN_INT = 4;
	private static final int LEN_LONG_INT = 8;
	private static final int LEN_LONG_ENUM = 4;
	private static final int LEN_BOOLEAN = 8;
	private static final int LEN_DATE_TIME = 8;
	private static final int LEN_INTERVAL = 4;
	private static final int LEN_MULTIPLE = 8;
	
	private static final String CHARSET = "UTF-8";
	
	/**
	 * Big-endian writer over out; every write in the recursive encode lands in out, whose bytes
	 * encode returns.
	 */
	protected DataOutputStream dataOut;
	protected ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Static, so a call to setMaxLevel changes the limit for every encoder, including sub-encoders
	 * created mid-encode.
	 */
	private static int maxLevel = DEFAULT_MAX_LEVEL;
	
	/**
	 * Default constructor
	 */
	public TTLVEncoder() {
		dataOut = new DataOutputStream(out);
	}
	
	/**
	 * Encode KMIPDataTypeObject into TTLV format
	 * 
	 * @param v KMIPDataTypeObject to encode
	 * @return encoded data
	 * @throws IOException if an I/O error occurs
	 * @throws EncoderException if encoding error occurs
	 */
	@Override
	public synchronized byte[] encode(KMIPDataTypeObject v) throws IOException, EncoderException {
		if(v == null) {
			return null;
		}
		
		// Clears bytes left by an earlier call, including one that failed partway, so the result
		// holds only this object.
		out.reset();
		encode(v, 0);
		return out.toByteArray();
	}
	
	/**
	 * Encode ArrayList<KMIPDataTypeObject> into TTLV format
	 * 
	 * @param v ArrayList<KMIPDataTypeObject> to encode
	 * @param level current recursion level
	 * @return encoded data
	 * @throws IOException if an I/O error occurs
	 * @throws EncoderException if encoding error occurs
	 */
	private byte[] encode(ArrayList<KMIPDataTypeObject> v, int level) throws IOException, EncoderException {
	    // Clears the sub-encoder's buffer before the children are appended one after another at
	    // the same level.
	    out.reset();
		int size = v.size();
		for(int i=0; i<size; i++) {
		    encode(v.get(i), level);
		}
		return out.toByteArray();
	}
	
	/**
	 * Encode a single KMIPDataTypeObject into TTLV format
	 * 
	 * @param o KMIPDataTypeObject to encode
	 * @param level current recursion level
	 * @throws IOException if an I/O error occurs
	 * @throws EncoderException if encoding error occurs
	 */
	private void encode(KMIPDataTypeObject o, int level) throws IOException, EncoderException {
		logger.debug(MessageFormat.format(Messages.getString("TTLVEncoder.2"), level, maxLevel)); //$NON-NLS-1$
		// Checked before anything is written; the exception escapes to the caller, so one
		// over-deep child fails the whole encode.
		if(level == maxLevel) {
			throw new EncoderException(Messages.getString("TTLVDecoder.15")); //$NON-NLS-1$
		}
		
		if (o == null) {
			throw new NullPointerException(Messages.getString("TTLVEncoder.4")); //$NON-NLS-1$
		}
		
		int tag = o.getTag();
		
		// Emits the tag as 3 bytes: e.g. 0x420069 gives 0x42, then the low 16 bits 0x0069 from
		// writeShort.
		dataOut.writeByte(tag >> 16);
		dataOut.writeShort(tag);

		byte type = o.getType();
		dataOut.writeByte(type);
		
		switch (type) {
			case KMIPDataTypeObject.TYPE_STRUCTURE:
				ArrayList<KMIPDataTypeObject> v = ((KMIPDataStruct) o).getValue();
				if(v != null && v.size() != 0) {
					// A separate buffer lets the children's byte count be measured before the
					// length field is written.
					TTLVEncoder subEncoder =  new TTLVEncoder();
					level++;
					byte[] subBytes = subEncoder.encode(v, level);
					int length = subBytes.length;
				    // Every child is padded to 8, so the sum should be a multiple of 8; anything
				    // else is treated as an encoding error.
				    if(length % TTLVEncoder.LEN_MULTIPLE != 0) {
				    	throw new EncoderException(MessageFormat.format(Messages.getString("TTLVEncoder.1"), 
				        		TTLVEncoder.LEN_MULTIPLE, length)); //$NON-NLS-1$
				    }
					dataOut.writeInt(length);
					dataOut.write(subBytes);
					subEncoder = null;
					subBytes = null;
				} else {
					// A null or empty child list yields a structure with length 0 and no value
					// bytes.
					dataOut.writeInt(0);
				}
				break;
				
			case KMIPDataTypeObject.TYPE_INTEGER:
				dataOut.writeInt(LEN_INT);
				dataOut.writeInt(((KMIPDataInteger) o).getValue());
				// The 4-byte value is followed by 4 zero bytes so the item fills 8 bytes; the
				// length field still says 4.
				dataOut.writeInt(0);
				break;
				
			case KMIPDataTypeObject.TYPE_LONG_INTEGER:
				dataOut.writeInt(LEN_LONG_INT);
				dataOut.writeLong(((KMIPDataLongInteger) o).getValue());
				break;
				
			case KMIPDataTypeObject.TYPE_BIG_INTEGER:
				byte[] b = ((KMIPDataBigInteger) o).getValue();
				if(b != null && b.length != 0) {
					int length = b.length;
					// See if we need to pad
					int mod = length % TTLVEncoder.LEN_MULTIPLE;
					if(mod == 0) {
						dataOut.writeInt(length);
						dataOut.write(b);
					} else {
						// Unlike strings, the length field counts the padding: 5 bytes gives mod 5
						// and length 8.
						dataOut.writeInt(length + TTLVEncoder.LEN_MULTIPLE - mod);
						// Sign extend
						int prepend = 0;
						// Leading padding repeats the sign: if the top bit is set, 0xFF bytes keep
						// the two's-complement value negative, e.g. 3 bytes of 0xFF then the 5
						// value bytes.
						if((b[0] & 0x80) == 0x80) {
							prepend = 0xFF;
						}
						for(int i=0; i<TTLVEncoder.LEN_MULTIPLE - mod; i++) {
							dataOut.writeByte(prepend);
						}
						dataOut.write(b);
					}
				} else {
					// A null or empty value is written as an 8-byte zero.
					dataOut.writeInt(LEN_LONG_INT);
					dataOut.writeLong(0L);
				}
				break;
				
			case KMIPDataTypeObject.TYPE_ENUMERATION:
				dataOut.writeInt(LEN_LONG_ENUM);
				dataOut.writeInt(((KMIPDataEnumeration) o).getValue());
				dataOut.writeInt(0);
				break;
				
			case KMIPDataTypeObject.TYPE_BOOLEAN:
				dataOut.writeInt(LEN_BOOLEAN);
				if (((KMIPDataBoolean) o).getValue()) {
					dataOut.writeLong(TTLVEncoder.TRUE);
				} else {
					dataOut.writeLong(TTLVEncoder.FALSE);
				}
				break;
				
			case KMIPDataTypeObject.TYPE_TEXT_STRING:
				String s = ((KMIPDataTextString) o).getValue();
				if(s != null && s.length() != 0) {
					// The length counts UTF-8 bytes rather than chars, so "é" gives length 2.
					byte[] sBytes = s.getBytes(TTLVEncoder.CHARSET);
					int length = sBytes.length;
					// The length excludes padding: "abc" writes length 3, three bytes, then five
					// zero bytes.
					dataOut.writeInt(length);
					dataOut.write(sBytes);
					int mod = length % TTLVEncoder.LEN_MULTIPLE;
					// Pad with NULL's
					if(mod != 0) {
						for(int i=0; i<TTLVEncoder.LEN_MULTIPLE - mod; i++) {
							dataOut.writeByte(0);
						}
					}
				} else {
					dataOut.writeInt(0);
				}
				break;
				
			case KMIPDataTypeObject.TYPE_OCTET_STRING:
				byte[] oBytes = ((KMIPDataOctetString) o).getValue();
				if(oBytes != null && oBytes.length != 0) {
					int length = oBytes.length;
					// Same layout as text: the unpadded length, the raw bytes, then zero bytes up
					// to the next multiple of 8.
					dataOut.writeInt(length);
					dataOut.write(oBytes);
					int mod = length % TTLVEncoder.LEN_MULTIPLE;
					if(mod != 0) {
						for(int i=0; i<TTLVEncoder.LEN_MULTIPLE - mod; i++) {
							dataOut.writeByte(0);
						}
					}
				} else {
					dataOut.writeInt(0);
				}
				break;
			
			case KMIPDataTypeObject.TYPE_DATE_TIME:
				dataOut.writeInt(LEN_DATE_TIME);
				dataOut.writeLong(((KMIPDataDateTime) o).getValue());
				break;
				
			case KMIPDataTypeObject.TYPE_INTERVAL:
				dataOut.writeInt(LEN_INTERVAL);
				dataOut.writeInt(((KMIPDataInterval) o).getValue());
				dataOut.writeInt(0);
				break;

			default:
				// The tag and type bytes are already in the buffer when this is thrown; the next
				// public encode clears them.
				throw new EncoderException(MessageFormat.format(Messages.getString("TTLVEncoder.5"), type)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Static method that allows max recursion level to be set
	 * 
	 * @param aMaxLevel new max recursion level
	 */
	public static void setMaxLevel(int aMaxLevel) {
		logger.debug(MessageFormat.format("Setting max level to: {0}", aMaxLevel)); //$NON-NLS-1$
		maxLevel = aMaxLevel;
	}
}
