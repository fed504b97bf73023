/*
 * Turns a length-delimited byte stream holding a JSON-encoded KMIP message into a tree of
 * KMIPDataTypeObject values. A caller first sets the content length. decode then reads exactly
 * that many bytes and keeps them for getReceivedBytes. It parses them into an ordered JSON object
 * and passes it to deduceThisObject, which recurses through nested structures and builds one typed
 * data object per JSON node. While converting each value, the decoder records in per-type format
 * fields which textual form the value arrived in (number, hex string, name, ISO 8601). After a
 * decode, getDialects therefore describes the dialect of the message just read. These fields and
 * the stored bytes are per-instance state changed by decode, which is synchronized.
 */
package com.ibm.tklm.kmip.decoder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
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
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject.TYPES;
import com.ibm.tklm.kmip.util.Dialects;
import com.ibm.tklm.kmip.util.JsonStrings;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements the Decoder contract for JSON input; clone gives a shallow copy that shares any
 * referenced objects with the original.
 */
public class JSONDecoder
        implements Decoder, Cloneable {

    /**
     * Used as the component name when the received bytes are traced in decode.
     */
    private final String CLASS_NAME = getClass().getCanonicalName();
    private static KMSDebug debug = APIUtil.getDebug();

    /**
     * Size of each read chunk in decode, and the cap on the initial capacity of the content
     * buffer.
     */
    public static final int DEFAULT_BUFFERSIZE = 8192;

    /**
     * A negative value means the length is unknown, and decode refuses to run until
     * setContentLength supplies a non-negative count.
     */
    private int contentLength = -1;

    /**
     * The eleven format fields record the form in which each data type was last seen. Decoding
     * writes nine of them (never nf or sf) and never reads any, so they report the input's dialect
     * rather than steer how values are parsed.
     */
    private Dialects.BigIntegerFormat bif;
    private Dialects.BooleanFormat bf;
    private Dialects.DateTimeFormat dtf;
    private Dialects.EnumerationFormat ef;
    private Dialects.IntegerFormat intgrf;
    private Dialects.IntegerMaskFormat imf;
    private Dialects.IntervalFormat ivlf;
    private Dialects.LongIntegerFormat lif;
    private Dialects.NameFormat nf;
    private Dialects.TagFormat tf;
    private Dialects.StructureFormat sf;

    /**
     * JSON key names are looked up once per instance; deduceThisObject compares incoming keys to
     * them case-insensitively.
     */
    private JsonStrings jsonStrings = JsonStrings.getInstance();
    private final String TAG = jsonStrings.getProperty("TAG");
    private final String NAME = jsonStrings.getProperty("NAME");
    private final String TYPE = jsonStrings.getProperty("TYPE");
    private final String VALUE = jsonStrings.getProperty("VALUE");

    /**
     * Holds the raw bytes of the last message decoded; stays null until the first successful read
     * in decode.
     */
    protected ByteArrayOutputStream receivedByteStream;

    /**
     * Consulted only by logBytes, where true forces byte logging regardless of the logger level.
     */
    private boolean logging;

    /**
     * Snapshot of the formats given at construction; set(...) and decoding change the individual
     * fields but never this object.
     */
    private Dialects startingDialects;

    private static final String CLASS = JSONDecoder.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * logBytes compares the logger's effective level against this threshold.
     */
    private static final Level BYTES_LOGGING_LEVEL = Level.INFO;

    /**
     * Starts from the library default formats, with logging off.
     */
    public JSONDecoder() {
        this(Dialects.getDefaults());
    }

    /**
     * Same defaults as the no-argument constructor, but sets the logging flag that logBytes
     * honours.
     */
    public JSONDecoder(boolean logging) {
        this();
        this.logging = logging;
    }

    /**
     * Takes each format separately; logging stays false, and startingDialects is built from the
     * same eleven values so it matches the fields at the start.
     */
    public JSONDecoder(Dialects.BigIntegerFormat bif, Dialects.BooleanFormat bf, Dialects.DateTimeFormat dtf,
            Dialects.EnumerationFormat ef, Dialects.IntegerFormat intgrf, Dialects.IntegerMaskFormat imf,
            Dialects.IntervalFormat ivlf, Dialects.LongIntegerFormat lif, Dialects.NameFormat nf,
            Dialects.TagFormat tf, Dialects.StructureFormat sf) {
        super();
        this.bif = bif;
        this.bf = bf;
        this.dtf = dtf;
        this.ef = ef;
        this.intgrf = intgrf;
        this.imf = imf;
        this.ivlf = ivlf;
        this.lif = lif;
        this.nf = nf;
        this.tf = tf;
        this.sf = sf;
        // A separate Dialects is built here, so getStartingDialects reflects construction-time
        // values even after the fields change.
        startingDialects = new Dialects(bif,
                bf,
                dtf,
                ef,
                intgrf,
                imf,
                ivlf,
                lif,
                nf,
                tf,
                sf
        );
    }

    /**
     * Delegates with logging off; a null argument fails in the two-argument constructor.
     */
    public JSONDecoder(Dialects dialex) {
        this(dialex, false);
    }

    public JSONDecoder(Dialects dialex, boolean logging) {
        super();
        // Rejects null before any field is read, because every field below is taken from this
        // object.
        if (dialex == null) {
            throw new NullPointerException();
        }
        this.logging = logging;
        // startingDialects is a new Dialects built from the getters, not the caller's instance
        // itself.
        startingDialects = new Dialects(dialex.getBigIntegerFormat(),
                dialex.getBooleanFormat(),
                dialex.getDateTimeFormat(),
                dialex.getEnumerationFormat(),
                dialex.getIntegerFormat(),
                dialex.getIntegerMaskFormat(),
                dialex.getIntervalFormat(),
                dialex.getLongIntegerFormat(),
                dialex.getNameFormat(),
                dialex.getTagFormat(),
                dialex.getStructureFormat());
        bif = dialex.getBigIntegerFormat();
        bf = dialex.getBooleanFormat();
        dtf = dialex.getDateTimeFormat();
        ef = dialex.getEnumerationFormat();
        intgrf = dialex.getIntegerFormat();
        imf = dialex.getIntegerMaskFormat();
        ivlf = dialex.getIntervalFormat();
        lif = dialex.getLongIntegerFormat();
        nf = dialex.getNameFormat();
        tf = dialex.getTagFormat();
        sf = dialex.getStructureFormat();
    }

    /**
     * Each set overload assigns one format field and returns this, so calls can be chained, for
     * example new JSONDecoder().set(bif).set(tf); a later decode may overwrite the value with the
     * form it observes.
     */
    public JSONDecoder set(Dialects.BigIntegerFormat bif) {
        this.bif = bif;
        return this;
    }

    public JSONDecoder set(Dialects.BooleanFormat bf) {
        this.bf = bf;
        return this;
    }

    public JSONDecoder set(Dialects.DateTimeFormat dtf) {
        this.dtf = dtf;
        return this;
    }

    public JSONDecoder set(Dialects.EnumerationFormat ef) {
        this.ef = ef;
        return this;
    }

    public JSONDecoder set(Dialects.IntegerFormat intgrf) {
        this.intgrf = intgrf;
        return this;
    }

    public JSONDecoder set(Dialects.IntegerMaskFormat imf) {
        this.imf = imf;
        return this;
    }

    public JSONDecoder set(Dialects.IntervalFormat ivlf) {
        this.ivlf = ivlf;
        return this;
    }

    public JSONDecoder set(Dialects.LongIntegerFormat lif) {
        this.lif = lif;
        return this;
    }

    public JSONDecoder set(Dialects.NameFormat nf) {
        this.nf = nf;
        return this;
    }

    public JSONDecoder set(Dialects.TagFormat tf) {
        this.tf = tf;
        return this;
    }

    public JSONDecoder set(Dialects.StructureFormat sf) {
        this.sf = sf;
        return this;
    }

    /**
     * Builds a new Dialects from the current fields, so after decode it reports the formats seen
     * in that message; for types absent from the message it keeps earlier or preset values.
     */
    public Dialects getDialects() {
        return new Dialects(bif,
                bf,
                dtf,
                ef,
                intgrf,
                imf,
                ivlf,
                lif,
                nf,
                tf,
                sf
        );
    }

    /**
     * Returns a fresh copy of the construction-time formats, so callers cannot replace the stored
     * snapshot through the result.
     */
    public Dialects getStartingDialects() {
        return new Dialects(startingDialects.getBigIntegerFormat(),
                startingDialects.getBooleanFormat(),
                startingDialects.getDateTimeFormat(),
                startingDialects.getEnumerationFormat(),
                startingDialects.getIntegerFormat(),
                startingDialects.getIntegerMaskFormat(),
                startingDialects.getIntervalFormat(),
                startingDialects.getLongIntegerFormat(),
                startingDialects.getNameFormat(),
                startingDialects.getTagFormat(),
                startingDialects.getStructureFormat());
    }

    /*
     * Reads exactly contentLength bytes from the stream and decodes them
     * as a JSON KMIP message.
     *
     * @see
     * com.ibm.tklm.kmip.decoder.Decoder#decode(java.io.InputStream)
     */
    @Override
    public synchronized KMIPDataTypeObject decode(InputStream in)
            throws IOException, DecoderException {

        final String METHOD_NAME = "decode";

        // Buffering lets the chunked read loop below issue fewer calls on the underlying stream.
        DataInputStream ds = new DataInputStream(new BufferedInputStream(in));

        // The content length must be known beforehand; decode reads exactly that many bytes rather
        // than looking for the end of the JSON text.
        if (contentLength < 0) {
            logger.debug("Content Length unknown. Cannot proceed with decoding...");
            throw new DecoderException("Cannot decode as content length is  unknown");
        }

        // Initial capacity avoids over-allocating for small messages: a length of 100 allocates
        // 100 bytes, while 1,000,000 starts at 8192 and grows as needed.
        ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(contentLength, DEFAULT_BUFFERSIZE));
        byte[] chunk = new byte[DEFAULT_BUFFERSIZE];
        int remaining = contentLength;

        // A single read may return fewer bytes than asked, so the loop repeats until the count is
        // met. For a length of 20000 it asks for 8192, 8192 and then 3616 bytes, with each request
        // capped at what remains.
        while (remaining > 0) {
            int read = ds.read(chunk, 0, Math.min(remaining, chunk.length));
            // The stream ended before contentLength bytes arrived, so the message is incomplete.
            if (read < 0) {
                throw new EOFException();
            }
            content.write(chunk, 0, read);
            remaining -= read;
        }

        byte[] contentBytes = content.toByteArray();
        // The full message is kept so getReceivedBytes can return it after decoding.
        receivedByteStream = content;

        // Received bytes may include secret material, so they are traced only when the property
        // check allows it.
        if (PropertyChecker.shouldDisplaySecretTags()) {
            debug.trace("kmipmessage", CLASS_NAME, "decode", "Received Bytes:" + " \n" + new String(contentBytes));
        }

        // The cast requires the top-level JSON value to be an object; OrderedJSONObject keeps key
        // order, which deduceThisObject relies on.
        OrderedJSONObject top
                = (OrderedJSONObject) OrderedJSONObject.parse(new ByteArrayInputStream(contentBytes));

        // The returned tree's root corresponds to the single top-level JSON object.
        return deduceThisObject(top);

    }

    /**
     * Converts one JSON object into a typed data object. Keys must appear in order: the tag, an
     * optional name, then either a type followed by a value, or a value alone, which means a
     * structure. Structures recurse into their array elements. Each branch also records in the
     * matching format field how the value was written, so nested nodes overwrite formats set by
     * earlier ones.
     */
    private KMIPDataTypeObject deduceThisObject(OrderedJSONObject jo)
            throws DecoderException {

        final String METHOD = "deduceThisObject";
        debug.entry("KMIP", CLASS, METHOD, new Object[]{jo});

        // getOrder yields keys in document order, which makes the positional checks below
        // meaningful.
        Iterator<String> iter = jo.getOrder();

        if (!iter.hasNext()) {
            throw new DecoderException(Messages.getString("JSONDecoder.4"));
        }

        String workString = iter.next();

        // The first key must be the tag key; any other leading key is rejected.
        if (!TAG.equalsIgnoreCase(workString)) {
            throw new DecoderException(Messages.getString("JSONDecoder.5"));
        }

        // The tag is cast to String, so a numeric JSON tag would fail here with ClassCastException
        // rather than a DecoderException.
        String tagValue = ((String) jo.get(workString));
        String nameValue = null;
        String typeValue = null;

        if (!iter.hasNext()) {
            throw new DecoderException(Messages.getString("JSONDecoder.6"));
        }

        Object itemValue = null;

        workString = iter.next();

        // The name key is optional; when present, the next key must still exist.
        if (NAME.equalsIgnoreCase(workString)) {
            nameValue = (String) jo.get(workString);
            if (!iter.hasNext()) {
                throw new DecoderException(Messages.getString("JSONDecoder.7"));
            }
            workString = iter.next();
        }

        // a VALUE without a TYPE means a structure
        boolean done = false;

        // Only the type or the value key may follow here; anything else is reported with its key
        // text.
        if (TYPE.equalsIgnoreCase(workString)) {
            typeValue = (String) jo.get(workString);
        } else if (VALUE.equalsIgnoreCase(workString)) {
            itemValue = jo.get(workString);
            typeValue = TYPES.Structure.name();
            done = true;
        }
        else {
            throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.8"), 
                workString));
        }

        // With an explicit type, the key that follows must be the value key.
        if (!done) {
            workString = iter.next();
            if (!VALUE.equalsIgnoreCase(workString))
                throw new DecoderException(Messages.getString("JSONDecoder.9"));
            itemValue = jo.get(workString);
        }

        KMIPDataTypeObject answer = null;

        //the tag
        Integer tagI = null;
        // Integer.decode accepts forms like "0x42000001". When it fails, the text is treated as a
        // tag name instead.
        try {
            tagI = Integer.decode(tagValue);
            // A second parse as bare hex rejects tags written as plain digits. For "10", decode
            // gives 10 but hex gives 16, so they differ; for "1" both give 1, but there is no 0x
            // prefix. A "0x..." string makes parseInt throw on the 'x', which is ignored, so
            // prefixed tags pass.
            try {
                Integer tempTagI = Integer.parseInt(tagValue, 16);
                if (!(tagI.equals(tempTagI)) || 
                    !(tagValue.trim().startsWith("0x"))) {
                    
                    throw new DecoderException(Messages.getString("JSONDecoder.10"));
                    
                }
            }
            catch (NumberFormatException nfe) { }
            // A numeric tag marks the tag format as hex string for getDialects.
            tf = Dialects.TagFormat.HEXSTRING;
        } catch (NumberFormatException nfe) {
            // Tag names are resolved through Utilities; an unknown name falls back to the fixed
            // numeric tag below.
            tagI = Utilities.sGetTagValueFromTagName(tagValue);
            if (tagI == null) {
                //if the tagValue is not found, it maybe custom so deal with
                tagI = 1107378754; // 0x42014242
                // For an unknown tag name, the raw tag text is kept as the name unless the object
                // already supplied one.
                if (nameValue == null) {
                    nameValue = tagValue;
                }
            }
            tf = Dialects.TagFormat.CAMELCASE;
        }

        //pull the data out as strongly typed as possible and create a java object

        if (typeValue.equalsIgnoreCase(TYPES.Structure.name())) {
            // A structure's value must be a JSON array.
            if (!(itemValue instanceof JSONArray)) {
                throw new DecoderException(Messages.getString("JSONDecoder.11"));
            }

            JSONArray structValue = (JSONArray) itemValue;
            ArrayList<KMIPDataTypeObject> kdtos = new ArrayList<KMIPDataTypeObject>();
            Iterator<Object> structIter = structValue.iterator();

            // Each array element must itself be an object; it is decoded depth-first and kept in
            // array order as a child.
            while (structIter.hasNext()) {
                Object element = structIter.next();
                if (element instanceof OrderedJSONObject) {
                    kdtos.add(deduceThisObject((OrderedJSONObject) element));
                } else {
                    throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.12"), element.getClass().getName()));
                }
            }

            answer = new KMIPDataStruct(tagI, kdtos);

        } else if (typeValue.equalsIgnoreCase(TYPES.Integer.name())) {

            // Integers may come as JSON numbers, which the parser yields as Long, or as strings.
            if ((!(itemValue instanceof Long)) && (!(itemValue instanceof String))) {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.Integer.name()));
            }

            // Only the low 32 bits of the Long are kept by intValue.
            if (itemValue instanceof Long) {
                answer = new KMIPDataInteger(tagI, ((Long) itemValue).intValue());
                intgrf = Dialects.IntegerFormat.NUMBER;
            } else {

                String valueS = (String) itemValue;
                Integer valueI = null;

                // An eight-digit hex value whose top digit is 8 to F does not fit in a signed int,
                // so Integer.decode would throw; it is read as a 32-bit two's-complement value
                // instead.
                if (valueS.startsWith("0x") || valueS.startsWith("0X")) {
                    String valueStrNum = valueS.substring(2).toUpperCase();
                    if (valueStrNum.length() == 8
                            && (valueStrNum.charAt(0) == '8'
                            || valueStrNum.charAt(0) == '9'
                            || valueStrNum.charAt(0) == 'A'
                            || valueStrNum.charAt(0) == 'B'
                            || valueStrNum.charAt(0) == 'C'
                            || valueStrNum.charAt(0) == 'D'
                            || valueStrNum.charAt(0) == 'E'
                            || valueStrNum.charAt(0) == 'F')) {
                        // This branch if we have a negative number in 
                        // two's complement form.
                        BigInteger bigValue = new BigInteger(valueStrNum, 16);
                        // Subtracting 2^32 maps the unsigned reading to its signed value:
                        // "0xFFFFFFFF" gives 4294967295 - 4294967296 = -1, and "0x80000000" gives
                        // -2147483648.
                        BigInteger subtrahend = BigInteger.ONE.shiftLeft(valueStrNum.length() * 4);
                        bigValue = bigValue.subtract(subtrahend);
                        valueI = bigValue.intValue();
                        intgrf = Dialects.IntegerFormat.HEXSTRING;
                        // Returns at once with the negative value, skipping the generic parsing
                        // below.
                        return new KMIPDataInteger(tagI, valueI);
                    }
                }

                try {
                    // Handles decimal, hex and other forms Integer.decode accepts; leading spaces
                    // make it throw and fall into the mask branch.
                    valueI = Integer.decode(valueS);

                    Dialects.IntegerFormat format = Dialects.IntegerFormat.NUMBER;

                    // The format is hex string only if the 0x-prefixed text re-parses to the same
                    // value, so "0x10" becomes 16 with HEXSTRING, and "42" stays NUMBER.
                    try {
                        valueS = valueS.trim();
                        if (valueS.startsWith("0x") || valueS.startsWith("0X")) {
                            Integer tempValueI = Integer.parseInt(valueS.substring("0x".length()), 16);
                            if (valueI.equals(tempValueI)) {
                                format = Dialects.IntegerFormat.HEXSTRING;
                            }
                        }

                    } catch (NumberFormatException nfe) {
                    }

                    intgrf = format;

                } // not a number: treat it as a "|"-separated mask of names or hex values
                catch (NumberFormatException nfe) {
                    // Non-numeric text is read as a mask of "|"-separated tokens, each either a
                    // known mask name or a 0x hex value, and the token values are added up. For
                    // example, "0x01|0x04" yields 1 + 4 = 5.
                    StringTokenizer st = new StringTokenizer(valueS, "|");
                    int valuei = 0;
                    Dialects.IntegerMaskFormat format = null;
                    while (st.hasMoreTokens()) {
                        String tempValueS = st.nextToken();

                        // Known mask names are resolved first; only unknown tokens fall through to
                        // the hex path.
                        valueI = Utilities.sGetMaskValueFromMaskName(tempValueS);

                        if (valueI == null) {

                            // An unknown token without a 0x prefix cannot be resolved, so the
                            // whole value is rejected.
                            if (!tempValueS.startsWith("0x") && !tempValueS.startsWith("0X")) {
                                throw new DecoderException(Messages.getString("JSONDecoder.3"), nfe);
                            }
                            try {
                                valueI = Integer.parseInt(tempValueS.substring("0x".length()), 16);
                                valuei += valueI;
                                format = Dialects.IntegerMaskFormat.HEXSTRING;
                            } catch (NumberFormatException nfe2) {
                                throw new DecoderException(Messages.getString("JSONDecoder.2"), nfe2);
                            }

                        } else {
                            valuei += valueI;
                            format = Dialects.IntegerMaskFormat.CAMELCASE;
                        }
                    }
                    // A total of zero is rejected; this also covers an empty string, which yields
                    // no tokens at all.
                    if (valuei == 0) {
                        throw new DecoderException(Messages.getString("JSONDecoder.3"), nfe);
                    }

                    valueI = new Integer(valuei);
                    // The mask format records the kind of the last token read; imf is left alone
                    // if no token set it.
                    if (format != null) {
                        imf = format;
                    }
                }

                answer = new KMIPDataInteger(tagI, valueI);
            }

        } else if (typeValue.equalsIgnoreCase(TYPES.LongInteger.name())) {

            // Long integers follow the same JSON-number-or-string rule as integers.
            if ((!(itemValue instanceof Long)) && (!(itemValue instanceof String))) {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.LongInteger.name()));
            }

            if (itemValue instanceof Long) {
                answer = new KMIPDataLongInteger(tagI, ((Long) itemValue).longValue());
                lif = Dialects.LongIntegerFormat.NUMBER;
            } else {
                String valueS = (String) itemValue;

                Long valueL = null;
                try {
                    // Long.decode handles decimal and 0x forms, and the hex re-parse below decides
                    // between NUMBER and HEXSTRING exactly as for integers.
                    valueL = Long.decode(valueS);

                    Dialects.LongIntegerFormat format = Dialects.LongIntegerFormat.NUMBER;

                    try {
                        valueS = valueS.trim();
                        if (valueS.startsWith("0x") || valueS.startsWith("0X")) {
                            Long tempValueL = Long.parseLong(valueS.substring("0x".length()), 16);
                            if (valueL.equals(tempValueL)) {
                                format = Dialects.LongIntegerFormat.HEXSTRING;
                            }
                        }

                    } catch (NumberFormatException nfe) {
                    }

                    lif = format;

                } catch (NumberFormatException nfe) {
                    // Unlike integers, long integers have no mask or two's-complement fallback, so
                    // any unparsable string is an error.
                    throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.14"), valueS), nfe);
                }

                answer = new KMIPDataLongInteger(tagI, valueL);

            }

        } else if (typeValue.equalsIgnoreCase(TYPES.BigInteger.name())) {

            // Big integers accept a JSON number or a string.
            if ((!(itemValue instanceof Long)) && (!(itemValue instanceof String))) {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.BigInteger.name()));
            }

            if (itemValue instanceof Long) {
                // A JSON number goes through Long, then into a byte array via Utilities.
                answer = new KMIPDataBigInteger(tagI, Utilities.longToByteArray(((Long) itemValue).longValue()));

                bif = Dialects.BigIntegerFormat.NUMBER;
            } else {

                String valueS = (String) itemValue;

                BigInteger bi = null;

                Dialects.BigIntegerFormat format = Dialects.BigIntegerFormat.NUMBER;

                try {
                    // Decimal is tried first, so a string like "10" is ten, not sixteen.
                    bi = new BigInteger(valueS);
                } catch (NumberFormatException nfe) {
                    try {
                        // Failing decimal, the text is lowercased so strip0x sees "0x", then read
                        // as hex with an optional sign: "-0x1F" becomes "-1f" and thus -31.
                        String tempS = strip0x(valueS.toLowerCase().trim());

                        //assume that it is hex
                        bi = new BigInteger(tempS, 16);
                        format = Dialects.BigIntegerFormat.HEXSTRING;
                    } catch (NumberFormatException nfe2) {
                        throw new DecoderException(Messages.getString("JSONDecoder.15"), nfe);
                    }
                }

                // BigInteger.toByteArray gives the minimal big-endian two's-complement bytes, for
                // example 255 becomes 0x00 0xFF.
                answer = new KMIPDataBigInteger(tagI, bi.toByteArray());

                bif = format;

            }

        } else if (typeValue.equalsIgnoreCase(TYPES.Enumeration.name())) {
            // Enumerations accept a JSON number or a string.
            if ((!(itemValue instanceof Long)) && (!(itemValue instanceof String))) {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.Enumeration.name()));
            }

            if (itemValue instanceof Long) {
                answer = new KMIPDataEnumeration(tagI, ((Long) itemValue).intValue());
                ef = Dialects.EnumerationFormat.NUMBER;
            } else {

                String valueS = (String) itemValue;
                Integer valueI = null;

                Dialects.EnumerationFormat format = Dialects.EnumerationFormat.NUMBER;

                // Only 0x-prefixed strings produce hex digits here; anything else gives an empty
                // string that fails the length test below.
                String valueStrNum = (valueS.startsWith("0x") || valueS.startsWith("0X")) ? valueS.substring(2).toUpperCase() : "";

                // Same two's-complement handling as for integers: eight hex digits with a top
                // digit of 8 to F become a negative int, and the format is hex string.
                if (valueStrNum.length() == 8
                        && (valueStrNum.charAt(0) == '8'
                        || valueStrNum.charAt(0) == '9'
                        || valueStrNum.charAt(0) == 'A'
                        || valueStrNum.charAt(0) == 'B'
                        || valueStrNum.charAt(0) == 'C'
                        || valueStrNum.charAt(0) == 'D'
                        || valueStrNum.charAt(0) == 'E'
                        || valueStrNum.charAt(0) == 'F')) {
                    // This branch if we have a negative number in 
                    // two's complement form.
                    BigInteger bigValue = new BigInteger(valueStrNum, 16);
                    BigInteger subtrahend = BigInteger.ONE.shiftLeft(valueStrNum.length() * 4);
                    bigValue = bigValue.subtract(subtrahend);
                    valueI = bigValue.intValue();
                    format = Dialects.EnumerationFormat.HEXSTRING;
                } else {
                    try {
                        // Numeric strings are decoded directly; if that throws, the text is looked
                        // up as an enumeration name.
                        valueI = Integer.decode(valueS);

                        try {
                            Integer tempValueI = Integer.parseInt(tagValue, 16);
                            if (valueI.equals(tempValueI)) {
                                format = Dialects.EnumerationFormat.HEXSTRING;
                            }

                        } catch (NumberFormatException nfe) {
                        }

                    } catch (NumberFormatException nfe) {
                        // Name lookup is given the tag text as well as the value, and a match
                        // marks the format as name form.
                        valueI = Utilities.sGetIntValueFromName(valueS, tagValue);

                        if (valueI != null) {
                            format = Dialects.EnumerationFormat.CAMELCASE;
                        } else {
                            throw new DecoderException(Messages.getString("JSONDecoder.16"), nfe);
                        }
                    }
                }

                answer = new KMIPDataEnumeration(tagI, valueI);

                ef = format;

            }

        } else if (typeValue.equalsIgnoreCase(TYPES.Boolean.name())) {
            // A JSON true or false is taken directly and recorded as the true/false format.
            if (itemValue instanceof Boolean) {
                answer = new KMIPDataBoolean(tagI, ((Boolean) itemValue).booleanValue());
                bf = Dialects.BooleanFormat.TF;
            } else if (itemValue instanceof String) {
                Long POSITIVE_LONG = 1L;
                Long ZERO = 0L;
                String FALSE = "false";

                Dialects.BooleanFormat format = Dialects.BooleanFormat.TF;

                String valueS = (String) itemValue;

                // Boolean.valueOf is true only for "true", ignoring case, so every other string
                // needs the checks below.
                Boolean valueB = Boolean.valueOf(valueS);

                if (!valueB.booleanValue()) {
                    Long valueL = null;

                    // Besides "true" and "false", only the hex strings "0x1" and "0x0" are
                    // accepted.
                    if (!FALSE.equalsIgnoreCase(valueS)) {
                        // only hexadecimal 0x0 / 0x1 are accepted besides true / false
                        try {
                            valueL = Long.decode(valueS);

                            Long decimalLong = null;
                            try {
                                // If the text also parses as plain decimal, it is rejected, so
                                // "1", "0" and even "01" fail while "0x1" passes.
                                decimalLong = Long.parseLong(valueS);
                            } catch (NumberFormatException nfe) {
                            }

                            if (decimalLong != null) {
                                throw new DecoderException("invalid decimal format for Boolean");
                            }

                            // This could check the actual string for a correct hex 
                            // representation, but none of the formats are really 
                            // defined, so let's stick w/ this. 
                            valueS = valueS.trim();
                            // The decoded value alone is not enough: the trimmed text must also
                            // carry the 0x prefix, which excludes forms like "#1".
                            if (POSITIVE_LONG.equals(valueL)
                                    && (valueS.startsWith("0x") || valueS.startsWith("0X"))) {

                                valueB = new Boolean(true);
                                format = Dialects.BooleanFormat.HEXSTRING;
                            } else if (ZERO.equals(valueL)
                                    && (valueS.startsWith("0x") || valueS.startsWith("0X"))) {
                                format = Dialects.BooleanFormat.HEXSTRING;
                            } else {
                                throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.17"), valueS));
                            }
                        } catch (NumberFormatException nfe) {
                            throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.17"), valueS));
                        }
                    }
                }

                answer = new KMIPDataBoolean(tagI, valueB.booleanValue());
                bf = format;

            } else {
                throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.Boolean.name()));
            }
        } else if (typeValue.equalsIgnoreCase("ByteString")) {
            // Byte strings must be JSON strings of hex text, converted to raw bytes by Utilities.
            if (itemValue instanceof String) {

                String valueS = (String) itemValue;

                byte[] hexBytes = Utilities.hexStringToByteArray(valueS);

                answer = new KMIPDataOctetString(tagI, hexBytes);

            } else {
                throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), "ByteString"));
            }
        } else if (typeValue.equalsIgnoreCase(TYPES.TextString.name())) {
            // Text strings are stored exactly as received.
            if (itemValue instanceof String) {
                answer = new KMIPDataTextString(tagI, (String) itemValue);
            } else {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.TextString.name()));
            }
        } else if (typeValue.equalsIgnoreCase(TYPES.DateTime.name())) {
            // Date-times must be JSON strings, either a number or an ISO 8601 timestamp.
            if (itemValue instanceof String) {

                String valueS = (String) itemValue;
                Long valueL = null;

                Dialects.DateTimeFormat format = Dialects.DateTimeFormat.HEXSTRING;

                try {
                    // A numeric string keeps the hex-string format chosen above.
                    valueL = Long.decode(valueS);
                    try {
                        // A bare digit string is cross-checked as hex: "5" reads the same both
                        // ways and passes, while "10" differs and is rejected; "0x..." makes the
                        // hex parse throw, and that throw is ignored.
                        Long tempValueL = Long.parseLong(valueS, 16);
                        if (!(valueL.equals(tempValueL))) {
                            throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.18"), valueS));
                        }
                    }
                    catch (NumberFormatException nfe) {
                    }
                } catch (NumberFormatException nfe) {
                    // not a number: expect an ISO 8601 date, stored as seconds
                    Calendar cal = null;
                    try {
                        // An ISO 8601 timestamp is converted to whole seconds since the epoch, so
                        // "1970-01-01T00:01:00Z" gives 60.
                        cal = DatatypeConverter.parseDateTime(valueS);
                        valueL = cal.getTime().getTime() / 1000L;
                        format = Dialects.DateTimeFormat.ISO8601;
                    } catch (IllegalArgumentException ie) {
                        throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.18"), valueS), ie);
                    }
                }

                // The stored value is a count of seconds in both the numeric and the ISO paths.
                answer = new KMIPDataDateTime(tagI, valueL);
                dtf = format;

            } else {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.DateTime.name()));
            }
        } else if (typeValue.equalsIgnoreCase(TYPES.Interval.name())) {
            // Intervals accept a JSON number or a string.
            if ((!(itemValue instanceof Long)) && (!(itemValue instanceof String))) {
                throw new DecoderException(
                        MessageFormat.format(Messages.getString("JSONDecoder.21"), itemValue.getClass().getName(), TYPES.Interval.name()));
            }

            Dialects.IntervalFormat format = Dialects.IntervalFormat.NUMBER;

            if (itemValue instanceof Long) {
                answer = new KMIPDataInterval(tagI, ((Long) itemValue).intValue());
                ivlf = Dialects.IntervalFormat.NUMBER;
            } else {
                String valueS = (String) itemValue;
                try {
                    // Strings are decoded like integers, and the hex re-parse picks NUMBER or
                    // HEXSTRING; there is no two's-complement or mask fallback.
                    Integer valueI = Integer.decode(valueS);
                    answer = new KMIPDataInterval(tagI, valueI);
                    try {
                        valueS = valueS.trim();
                        if (valueS.startsWith("0x") || valueS.startsWith("0X")) {
                            Integer tempValueI = Integer.parseInt(valueS.substring("0x".length()), 16);

                            if (valueI.equals(tempValueI)) {
                                format = Dialects.IntervalFormat.HEXSTRING;
                            }
                        }

                    } catch (NumberFormatException nfe) {
                    }

                    ivlf = format;

                } catch (NumberFormatException nfe) {
                    throw new DecoderException(MessageFormat.format(Messages.getString("JSONDecoder.19"), valueS), nfe);
                }
            }
        } else {

            // Any other type name ends decoding with an unchecked exception rather than a
            // DecoderException.
            throw new RuntimeException("Not yet implemented");

        }

        return answer;

    }

    /**
     * Expects a single-element list. An empty or null list is logged and gives null; extra
     * elements are logged but ignored, and the first is returned.
     */
    public KMIPDataTypeObject getFirstObject(ArrayList<KMIPDataTypeObject> objs) {
        if ((objs == null) || (objs.size() == 0)) {
            logger.error(Messages.getString("TTLVDecoder.2"));
            return null;
        }
        if (objs.size() > 1) {
            logger.error(Messages.getString("TTLVDecoder.3"));
        }
        return objs.get(0);
    }

    /**
     * Returns a copy of the bytes read by the last decode; called before any decode, the null
     * field causes a NullPointerException.
     */
    @Override
    public byte[] getReceivedBytes() {
        // decode keeps the bytes of the last message it read in receivedByteStream.
        return receivedByteStream.toByteArray();
    }

    /**
     * Bytes are logged when the logging flag is set, or when the logger's effective level is INFO
     * or finer.
     */
    private boolean logBytes() {
        if (logging) {
            return true;
        } else {
            return BYTES_LOGGING_LEVEL.isGreaterOrEqual(logger.getEffectiveLevel());
        }
    }

    /**
     * @return a shallow copy of this decoder
     */
    @Override
    public JSONDecoder clone() {

        // Object.clone copies every field, so the copy shares startingDialects and
        // receivedByteStream with the original; the catch never runs because the class implements
        // Cloneable.
        JSONDecoder response = null;

        try {
            response = (JSONDecoder) super.clone();
        }
        catch (CloneNotSupportedException cnse) {
        }

        return response;

    }

    /**
     * Removes a lowercase 0x prefix, keeping a leading sign: "0xff" becomes "ff", and "+0xff"
     * becomes "+ff"; other text is returned unchanged.
     */
    private static String strip0x(String inputS) {

        final String HEX_PREFIX = "0x";
        final char PLUS = '+';
        final char MINUS = '-';

        String answer = inputS;

        // Null input is returned as null.
        if (inputS != null) {

            int index = inputS.indexOf(HEX_PREFIX);

            // A prefix at position 0 is dropped outright; at position 1 it is dropped only after a
            // sign character.
            if (index == 0) {
                answer = inputS.substring(HEX_PREFIX.length());

            } else if ((index == 1)
                    && ((PLUS == inputS.charAt(0))
                    || (MINUS == inputS.charAt(0)))) {
                answer = (inputS.charAt(0)) + inputS.substring(HEX_PREFIX.length() + 1);
            }
        }

        return answer;

    }

    /**
     * @return the content length
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * @param contentLength the contentLength to set
     */
    public void setContentLength(int contentLength) {
        // Must be set to the exact byte count before a decode; the value persists between calls,
        // so the next decode reads this many bytes again unless it is changed.
        this.contentLength = contentLength;
    }
}
