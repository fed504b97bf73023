/*
 * Turns a tree of KMIP data objects into JSON, each object becoming an ordered JSON object with a
 * tag, an optional name, an optional type and a value whose text form is chosen by the format
 * fields inherited from Dialects. encode calls render, keeps the result in encodedJsonObject and
 * serializes it to UTF-8 bytes. render switches on the object's type byte and, for a structure,
 * recurses over the children through a cloned encoder and the list overload of render. The format
 * fields are read on every render, so a set call changes all later output from this instance.
 */
package com.ibm.tklm.kmip.encoder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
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
import com.ibm.tklm.kmip.util.Dialects;
import com.ibm.tklm.kmip.util.JsonStrings;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * JSONEncoder
 * 
 * 
 * JSONEncoder
 * 
 * 
 *
 */
public class JSONEncoder extends Dialects implements Encoder, Cloneable {

    private static final long serialVersionUID = 6053658061157055374L;
    private static Logger logger = Logger.getLogger(JSONEncoder.class.getName());
    /**
     * Target width in hex characters for enumeration values, e.g. 1 becomes "0x00000001"; the
     * big-integer branch also uses it.
     */
    private static final int LEN_MULTIPLE = 8; // make sure integers are a
                                               // multiple of 8 characters
    private JsonStrings jsonStrings = JsonStrings.getInstance();
    /**
     * JSON member keys come from the JsonStrings properties, so the key names in the output are
     * set by that resource, not by literals here.
     */
    private final String TAG = jsonStrings.getProperty("TAG");
    private final String NAME = jsonStrings.getProperty("NAME");
    private final String TYPE = jsonStrings.getProperty("TYPE");
    private final String VALUE = jsonStrings.getProperty("VALUE");
    /**
     * Joiner placed between the parts of a mask integer rendered in camel-case form.
     */
    private final char CONCATENATE = '|';
    /**
     * Holds the latest render result for getEncodedJSONObjectAsString; each encode call replaces
     * it.
     */
    private JSONObject encodedJsonObject;
    protected ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Passed to the Dialects setters to say which side, decoder or encoder, a format is being set
     * for.
     */
    protected static boolean IS_DECODER = false;
    protected static boolean IS_ENCODER = true;

    public JSONEncoder() {
        // Starts from the encoder defaults supplied by Dialects.
        this(getDefaults(IS_ENCODER));
    }

    public JSONEncoder(BigIntegerFormat bif, BooleanFormat bf,
	    DateTimeFormat dtf, EnumerationFormat ef, IntegerFormat intgrf,
	    IntegerMaskFormat imf, IntervalFormat ivlf,
	    LongIntegerFormat lif, NameFormat nf, TagFormat tf,
	    StructureFormat sf, ByteStreamFormat bsf) {
	// Hands the formats straight to Dialects, without the ALL-to-default substitution done by the
	// Dialects constructor below.
	super(bif, bf, dtf, ef, intgrf, imf, ivlf, lif, nf, tf, sf);
    }

    public JSONEncoder(Dialects jf) {
	// A null dialect means every format is taken from the encoder defaults.
	if (jf == null) {
	    jf = encoderDefaults;
	}
	set((jf.getBigIntegerFormat() != BigIntegerFormat.ALL) ? jf
		.getBigIntegerFormat() : encoderDefaults.getBigIntegerFormat());
	set((jf.getBooleanFormat() != BooleanFormat.ALL) ? jf
		.getBooleanFormat() : encoderDefaults.getBooleanFormat());
	set((jf.getDateTimeFormat() != DateTimeFormat.ALL) ? jf
		.getDateTimeFormat() : encoderDefaults.getDateTimeFormat());
	set((jf.getEnumerationFormat() != EnumerationFormat.ALL) ? jf
		.getEnumerationFormat() : encoderDefaults
		.getEnumerationFormat());
	set((jf.getIntegerFormat() != IntegerFormat.ALL) ? jf
		.getIntegerFormat() : encoderDefaults.getIntegerFormat());
	set((jf.getIntegerMaskFormat() != IntegerMaskFormat.ALL) ? jf
		.getIntegerMaskFormat() : encoderDefaults
		.getIntegerMaskFormat());
	set((jf.getIntervalFormat() != IntervalFormat.ALL) ? jf
		.getIntervalFormat() : encoderDefaults.getIntervalFormat());
	set((jf.getLongIntegerFormat() != LongIntegerFormat.ALL) ? jf
		.getLongIntegerFormat() : encoderDefaults
		.getLongIntegerFormat());
	set((jf.getNameFormat() != NameFormat.ALL) ? jf.getNameFormat()
		: encoderDefaults.getNameFormat());
	set((jf.getTagFormat() != TagFormat.ALL) ? jf.getTagFormat()
		: encoderDefaults.getTagFormat());
	set((jf.getStructureFormat() != StructureFormat.ALL) ? jf
		.getStructureFormat() : encoderDefaults.getStructureFormat());
	set((jf.getByteStreamFormat() != ByteStreamFormat.ALL) ? jf
		.getByteStreamFormat() : encoderDefaults.getByteStreamFormat());
    }

    @Override
    public JSONEncoder set(BigIntegerFormat bif) {
	// Each setter records the format for the encoder side and returns this, so calls can be
	// chained.
	super.set(bif, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(BooleanFormat bf) {
	super.set(bf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(DateTimeFormat dtf) {
	super.set(dtf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(EnumerationFormat ef) {
	super.set(ef, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(IntegerFormat intgrf) {
	super.set(intgrf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(IntegerMaskFormat imf) {
	super.set(imf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(IntervalFormat ivlf) {
	super.set(ivlf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(LongIntegerFormat lif) {
	super.set(lif, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(NameFormat nf) {
	super.set(nf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(TagFormat tf) {
	super.set(tf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(StructureFormat sf) {
	super.set(sf, IS_ENCODER);
	return this;
    }

    @Override
    public JSONEncoder set(ByteStreamFormat bsf) {
	super.set(bsf, IS_ENCODER);
	return this;
    }

    public Dialects getDialects() {
	// Creates a new Dialects holding the current twelve formats.
	return new Dialects(bif, bf, dtf, ef, intgrf, imf, ivlf, lif, nf, tf,
		sf, bsf);
    }

    /**
     * @param v
     *            Input KMIPDataTypeObject class
     * @return A byte array of the input KMIPDtataTypeObject class
     * @throws IOException
     * @throws EncoderException
     */
    @Override
    public byte[] encode(KMIPDataTypeObject v) throws IOException,
	    EncoderException {
	// Rendering must come first, because the returned bytes are the serialized encodedJsonObject,
	// compact since lookPretty is false.
	encodedJsonObject = render(v);
	logger.debug("Encoded String - " + new String(out.toByteArray(), "UTF-8"));
	return getEncodedJSONObjectAsString(false).getBytes("UTF-8");
    }

    /**
     * Render a KMIP data type object into a standard JSON Object Notation
     * 
     * @param v
     * @return JSONObject
     * @throws EncoderException
     */
    public JSONObject render(KMIPDataTypeObject v) throws EncoderException {
	byte type;
	boolean isMaskType;
	String nameS = null, tagS = null;
	Integer val;
	OrderedJSONObject object = new OrderedJSONObject();

	int tag = v.getTag();

	// The tag name is looked up only when needed, for the name member or as the camel-case tag.
	if (nf == NameFormat.INCLUDE || tf == TagFormat.CAMELCASE) {
	    try {
		String tempS = Utilities.parseSteps1Through6(
			Utilities.getTagAsString(tag)).toString();
		if (nf == NameFormat.INCLUDE) {
		    nameS = tempS;
		}
		// An unknown tag has no usable name, so the camel-case tag falls back to the hex form of
		// the number, while the name member keeps "UnknownTag".
		if ("UnknownTag".equals(tempS)) {
		    tempS = Utilities.numberToHex(v.getTag(), 3, true, false);
		}
		if (tf == TagFormat.CAMELCASE) {
		    tagS = tempS;
		}
	    } catch (Exception e) {
		// Leave the name and tag unset
	    }
	}
	// Every non-camel-case tag format gives a hex tag, lower case only for LOWERHEXSTRING; if the
	// name lookup threw under CAMELCASE, tagS stays null and TAG is put with null.
	if (tf != TagFormat.CAMELCASE) {
	    tagS = Utilities.numberToHex(v.getTag(), 3, true,
		    (tf == TagFormat.LOWERHEXSTRING));
	}

	object.put(TAG, tagS);
	// The name member is left out when the lookup failed.
	if (nf == NameFormat.INCLUDE && nameS != null) {
	    object.put(NAME, nameS);
	}
	type = v.getType();
	String typeS = TYPE + Byte.toString(type);
	// A structure gets a type member only under StructureFormat.INCLUDE, while every other type
	// always gets one; its label is read from JsonStrings under the TYPE key plus the type byte.
	if ((type != KMIPDataStruct.TYPE)
		|| (sf == StructureFormat.INCLUDE)) {
	    object.put(TYPE, jsonStrings.get(typeS));
	}
	switch (type) {
	case KMIPDataInteger.TYPE:
	    val = ((KMIPDataInteger) v).getValue();
	    Object valO = val;
	    // The two mask tags have their own format; other integers follow intgrf, and when that is
	    // neither hex form the Integer is put as a number.
	    isMaskType = (tag == KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK) | (tag == KMIP.TAG_STORAGE_STATUS_MASK);
	    if (isMaskType) {
		if (imf == IntegerMaskFormat.CAMELCASE) {
		    if (tag == KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK) {
			// Camel-case masks are converted by computeCUMask or computeStorageMask, with '|' as
			// the joiner.
			valO = computeCUMask(val, CONCATENATE);
		    } else if (tag == KMIP.TAG_STORAGE_STATUS_MASK) {
			valO = computeStorageMask(val, CONCATENATE);
		    } else {
			throw new EncoderException(MessageFormat.format(
				com.ibm.tklm.kmip.decoder.Messages
					.getString("JSONEncoder.1"),
				Integer.toString(tag, 16)));
		    }
		} else {
		    valO = Utilities.numberToHex(val.intValue(), 4, true);
		}
	    } else if (intgrf == IntegerFormat.HEXSTRING) {
		valO = Utilities.numberToHex(val.intValue(), 4, true);
	    } else if (intgrf == IntegerFormat.LOWERHEXSTRING) {
		valO = Utilities
			.numberToHex(val.intValue(), 4, true, true);
	    }
	    object.put(VALUE, valO);
	    break;
	case KMIPDataLongInteger.TYPE:
	    long val64 = ((KMIPDataLongInteger) v).getValue();
	    // When none of the three long formats matches, no VALUE member is written.
	    if (lif == LongIntegerFormat.HEXSTRING) {
		object.put(VALUE, Utilities.longToHex(val64));
	    } else if (lif == LongIntegerFormat.LOWERHEXSTRING) {
		object.put(VALUE, Utilities.longToLowerHex(val64));
	    } else if (lif == LongIntegerFormat.NUMBER) {
		object.put(VALUE, val64);
	    }
	    break;
	case KMIPDataBigInteger.TYPE:
	    byte[] rawBytes = ((KMIPDataBigInteger) v).getValue();

	    // The NUMBER branch also takes a null value, which bytesToLong turns into 0.
	    if (bif == BigIntegerFormat.NUMBER && (rawBytes == null || rawBytes.length <= 8)) {
		// Only up to 8 bytes fit in a long; a longer value goes out as a hex string below, so
		// it keeps its value.
		object.put(VALUE, bytesToLong(rawBytes));
	    } else {
		// Otherwise the bytes become hex, lower case only for LOWERHEXSTRING, are left-padded with
		// "00" pairs and get a "0x" prefix.
		String startingVal = Utilities.byteArrayToHexString(rawBytes, 0,
			rawBytes.length, (bif == BigIntegerFormat.LOWERHEXSTRING));
		int length = startingVal.length();
		int moreChars = LEN_MULTIPLE - (length % LEN_MULTIPLE);
		if (moreChars > 0) {
		    StringBuffer sb = new StringBuffer();
		    for (int i = 0; i <= moreChars; i++) {
			sb.append("00");
		    }
		    startingVal = sb.toString() + startingVal;
		}
		object.put(VALUE, "0x" + startingVal);
	    }
	    break;
	case KMIPDataEnumeration.TYPE:
	    int intVal = ((KMIPDataEnumeration) v).getValue();
	    // Under NUMBER the enumeration is a plain number, otherwise a "0x" string of at least
	    // eight hex digits, e.g. 3 becomes "0x00000003".
	    if (ef == EnumerationFormat.NUMBER) {
		object.put(VALUE, intVal);
	    } else {
		object.put(VALUE, get8HexCharsMultiple(intVal));
	    }

	    break;
	case KMIPDataBoolean.TYPE:
	    // TF writes the string "true" or "false"; any other boolean format writes a 16-digit hex
	    // string ending in 1 or 0.
	    if (bf == BooleanFormat.TF) {
		object.put(VALUE, Boolean
			.toString(((KMIPDataBoolean) v).getValue()));
	    } else {
		if (((KMIPDataBoolean) v).getValue()) {
		    object.put(VALUE, "0x0000000000000001");
		} else {
		    object.put(VALUE, "0x0000000000000000");
		}
	    }
	    break;
	case KMIPDataTextString.TYPE:
	    object.put(VALUE, ((KMIPDataTextString) v).getValue());
	    break;
	case KMIPDataOctetString.TYPE:
	    byte[] bytes = ((KMIPDataOctetString) v).getValue();
	    // Octet strings become hex, lower case only for LOWERCASESTRING.
	    object.put(VALUE,
		    Utilities.byteArrayToHexString(bytes, 0, bytes.length,
			    (bsf == ByteStreamFormat.LOWERCASESTRING)));
	    break;
	case KMIPDataDateTime.TYPE:
	    val64 = ((KMIPDataDateTime) v).getValue();
	    // Hex forms follow the long-integer scheme; ISO8601 converts through a GregorianCalendar
	    // in the default time zone, and any other format writes no VALUE.
	    if (dtf == DateTimeFormat.HEXSTRING) {
		object.put(VALUE, Utilities.longToHex(val64));
	    } else if (dtf == DateTimeFormat.LOWERHEXSTRING) {
		object.put(VALUE, Utilities.longToLowerHex(val64));
	    } else if (dtf == DateTimeFormat.ISO8601) {
		// Value is in seconds since the epoch
		Date dtDate = new Date(val64 * 1000);
		GregorianCalendar gCalendar = new GregorianCalendar();
		gCalendar.setTime(dtDate);
		try {
		    XMLGregorianCalendar xmlCal = DatatypeFactory.newInstance()
			    .newXMLGregorianCalendar(gCalendar);
		    // E.g. 60 seconds in a UTC default zone gives "1970-01-01T00:01:00.000Z", trimmed
		    // below to "1970-01-01T00:01:00Z".
		    String tempAnswer = xmlCal.toXMLFormat();
		    // Slice off the .000 milliseconds
		    String MILLIS = ".000";
		    int i = tempAnswer.lastIndexOf(MILLIS);
		    if (i >= 0) {
			tempAnswer = tempAnswer.substring(0, i)
				+ tempAnswer.substring(i + MILLIS.length());
		    }
		    object.put(VALUE, tempAnswer);
		} catch (DatatypeConfigurationException e) {
		    // A failure to create the XML datatype factory is reported as an EncoderException.
		    throw new EncoderException(e.getMessage());
		}
	    }
	    break;
	case KMIPDataInterval.TYPE:
	    val = ((KMIPDataInterval) v).getValue();
	    // NUMBER writes the Integer; other interval formats give hex, lower case only for
	    // LOWERHEXSTRING.
	    if (ivlf == IntervalFormat.NUMBER) {
		object.put(VALUE, val);

	    } else {
		object.put(
			VALUE,
			Utilities.numberToHex(val, 4, true,
				(ivlf == IntervalFormat.LOWERHEXSTRING)));
	    }
	    break;
	case KMIPDataStruct.TYPE:
	    ArrayList<KMIPDataTypeObject> children = ((KMIPDataStruct) v)
		    .getValue();
	    if (children != null && children.size() != 0) {
		// Children are rendered by a clone so they get the same formats; a null or empty child
		// list still yields a VALUE member holding an empty array.
		JSONEncoder subEncoder = this.clone();

		object.put(VALUE, subEncoder.render(children, 0));
	    }
	    else {
		// Create en empty array for structures
		object.put(VALUE, new JSONArray());
	    }
	    break;
	default:
	    // An unrecognised type byte ends the whole render with an EncoderException, so a bad child
	    // also fails its parent.
	    throw new EncoderException(MessageFormat.format(
		    com.ibm.tklm.kmip.decoder.Messages.getString("TTLVEncoder.5"),
		    type)); //$NON-NLS-1$
	}

	return object;
    }

    /**
     * Encodes each element on its own and concatenates the bytes, so the result is several JSON
     * texts back to back rather than one array, and encodedJsonObject ends up holding the last
     * element.
     */
    public byte[] encode(ArrayList<KMIPDataTypeObject> v, int level)
	    throws IOException, EncoderException {
	int size;

	size = v.size();
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	for (int i = 0; i < size; i++) {
	    baos.write(encode(v.get(i)));
	}

	return baos.toByteArray();
    }

    /**
     * Builds one JSONArray in list order; a null list gives an empty array.
     */
    public JSONArray render(ArrayList<KMIPDataTypeObject> kdtos, int level) throws EncoderException {
	
	JSONArray ja = new JSONArray();
	if(kdtos != null) {
            for(KMIPDataTypeObject kdto: kdtos) {
        	ja.add(render(kdto));
            }
	}
        return ja;
    }

    /**
     * Make sure that the input string contains no extra spaces.
     * 
     * @param input
     * @return
     */

    public static String squeeze(String input) {
	// Removes every space character but not tabs or other whitespace; null, or a string with no
	// space, comes back as is, e.g. "a b c" gives "abc".
	String answer = input;
	if (input != null) {
	    if (input.indexOf(' ') != -1) {
		StringBuffer in = new StringBuffer(input);
		StringBuffer out = new StringBuffer(input.length());
		char cC;
		for (int i = 0; i < in.length(); i++) {
		    cC = in.charAt(i);
		    if (cC != ' ') {
			out.append(cC);
		    }
		}
		answer = out.toString();
	    }
	}
	return answer;
    }

    @Override
    public JSONEncoder clone() {
	// If cloning throws, the exception is swallowed and null is returned.
	JSONEncoder response = null;
	try {
	    response = (JSONEncoder) super.clone();
	} catch (CloneNotSupportedException cnse) {
	    // Ignore this exception
	}

	return response;
    }

    /**
     * Return a 0x hex string with at least 8 hex digits
     * 
     * @param intVal
     * @return
     */
    private String get8HexCharsMultiple(int intVal) {
	// Integer.toHexString gives lower-case two's-complement digits, so a negative value already
	// has eight, e.g. -1 gives "0xffffffff".
	String startingVal = Integer.toHexString(intVal);
	int length = startingVal.length();
	int moreChars = LEN_MULTIPLE - length;
	if (moreChars > 0) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < moreChars; i++) {
		sb.append("0");
	    }
	    startingVal = sb.toString() + startingVal;
	}
	return "0x" + startingVal;
    }

    /**
     * Convert a byte array into a long value
     * 
     * @param inputBytes
     * @return
     */
    private long bytesToLong(byte[] inputBytes) {
	long answer = 0;

	if (inputBytes != null) {
	    // Left-pads the input with zero bytes up to eight so getLong reads it big-endian, e.g.
	    // {0x01, 0x00} gives 256; more than eight bytes overflows the buffer and gives -1.
	    ByteBuffer bb = ByteBuffer.allocate(8);
	    try {
		for (int i = 0; i < (8 - inputBytes.length); i++) {
		    bb.put((byte) 0);
		}
		bb.put(inputBytes);
		bb.flip();
		answer = bb.getLong();
	    } catch (BufferOverflowException boe) {
		answer = -1;
	    }
	}
	return answer;
    }

    public String getEncodedJSONObjectAsString(boolean lookPretty)
	    throws IOException {
	// Before any encode call the result is the empty string.
	if (encodedJsonObject != null) {
	    return encodedJsonObject.serialize(lookPretty);
	} else {
	    return "";
	}
    }
}
