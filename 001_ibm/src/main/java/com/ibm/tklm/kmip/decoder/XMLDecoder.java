package com.ibm.tklm.kmip.decoder;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.PropertyChecker;
import com.ibm.tklm.kmip.KMIPException;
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
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A KMIP {@link Decoder Decoder} that decodes {@link KMIPDataTypeObject
 * KMIPDataTypeObjects} from KMIP XML streams.
 * <p>
 * Elements can be written either as generic TTLV elements carrying a
 * <code>tag</code> attribute, or with the tag name as the element name.
 * <pre>
 * &lt;TTLV tag="0x42000f" type="Structure"&gt;
 *     &lt;TTLV tag="0x420069" type="TextString" value="JDBCJournal" /&gt;
 *     &lt;TTLV tag="0x42006a" type="TextString" value="JDBCJournal" /&gt;
 *     &lt;TTLV tag="0x42006c" type="Interval" value="0x5261a9dd" /&gt;
 * &lt;/TTLV&gt;
 * </pre>
 * <pre>
 * &lt;AttributeName type="TextString" value="x-Tivoli-KMS-Connection" /&gt;
 * </pre>
 * For Enumeration types, the enumeration name can be given instead of
 * the numeric value. For example:
 * <pre>
 * &lt;CertificateType type="Enumeration" value="PGP" /&gt;
 * </pre>
 * While decoding, the formats found in the input are recorded and can be
 * read back through {@link #getDialects()}.
 */
public class XMLDecoder implements Decoder {

    private final String CLASS_NAME = this.getClass().getCanonicalName();
    private static KMSDebug debug = APIUtil.getDebug();
    private static Logger logger = Logger.getLogger(XMLDecoder.class.getName());

    private byte[] receivedBytes;

    private int contentLength = -1; // content length of the incoming message

    /**
     * Set the KMIP Dialect for {@link KMIPDataBigInteger Big Integer}.
     * 
     * @param bif
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.BigIntegerFormat bif) {
        this.bif = bif;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataBoolean Boolean}.
     * 
     * @param bf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.BooleanFormat bf) {
        this.bf = bf;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataDateTime Date Time}.
     * 
     * @param dtf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.DateTimeFormat dtf) {
        this.dtf = dtf;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataEnumeration Enumerations}.
     * 
     * @param ef
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.EnumerationFormat ef) {
        this.ef = ef;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataInteger Integer}.
     * 
     * @param intgrf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.IntegerFormat intgrf) {
        this.intgrf = intgrf;
        return this;
    }

    /**
     * Set the KMIP Dialect for Integer Masks.
     * 
     * @param imf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.IntegerMaskFormat imf) {
        this.imf = imf;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataInterval Intervals}.
     * 
     * @param ivlf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.IntervalFormat ivlf) {
        this.ivlf = ivlf;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataLongInteger Long Integer}.
     * 
     * @param lif
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.LongIntegerFormat lif) {
        this.lif = lif;
        return this;
    }

    /**
     * Set the KMIP Dialect for Names.
     * 
     * @param nf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.NameFormat nf) {
        this.nf = nf;
        return this;
    }

    /**
     * Set the KMIP Dialect for Tags.
     * 
     * @param tf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.TagFormat tf) {
        this.tf = tf;
        return this;
    }

    /**
     * Set the KMIP Dialect for {@link KMIPDataStruct Structures}.
     * 
     * @param sf
     *            the Dialect
     * @return this Decoder instance
     */
    public XMLDecoder set(Dialects.StructureFormat sf) {
        this.sf = sf;
        return this;
    }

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

    final String XML_TYPE_STRUCT = "Structure";
    final String XML_TYPE_INT = "Integer";
    final String XML_TYPE_LONGINT = "LongInteger";
    final String XML_TYPE_BIGINT = "BigInteger";
    final String XML_TYPE_BOOLEAN = "Boolean";
    final String XML_TYPE_TEXTSTR = "TextString";
    final String XML_TYPE_BYTESTR = "ByteString";
    final String XML_TYPE_DATETIME = "DateTime";
    final String XML_TYPE_INTERVAL = "Interval";
    final String XML_TYPE_ENUM = "Enumeration";

    final String XML_ATTR_NAME = "name";
    final String XML_ATTR_TAG = "tag";
    final String XML_ATTR_TYPE = "type";
    final String XML_ATTR_VALUE = "value";

    final String XML_ELEM_TTLV = "TTLV";

    /**
     * Create a new XMLDecoder with the default Dialects.
     * 
     * @see Dialects#getDefaults()
     */
    public XMLDecoder() {
        // The starting dialects are only defaults. Decoding replaces each one as matching input is
        // seen.
        this(Dialects.getDefaults());
    }

    /**
     * Create a new XMLDecoder for a specific Dialect.
     * 
     * @param jf
     *            the Dialect
     */
    public XMLDecoder(Dialects jf) {
        // Every dialect is copied from the given Dialects, so a null argument is rejected before
        // any field is set.
        if (jf == null) {
            throw new NullPointerException();
        }
        this.bif = jf.getBigIntegerFormat();
        this.bf = jf.getBooleanFormat();
        this.dtf = jf.getDateTimeFormat();
        this.ef = jf.getEnumerationFormat();
        this.intgrf = jf.getIntegerFormat();
        this.imf = jf.getIntegerMaskFormat();
        this.ivlf = jf.getIntervalFormat();
        this.lif = jf.getLongIntegerFormat();
        this.nf = jf.getNameFormat();
        this.tf = jf.getTagFormat();
        this.sf = jf.getStructureFormat();
    }

    /**
     * The method is synchronized because decoding writes the shared dialect fields. A later
     * getDialects call therefore reflects the last value of each kind that was seen.
     */
    @Override
    public synchronized KMIPDataTypeObject decode(InputStream in) throws IOException, DecoderException {
        final String METHOD_NAME = "decode()";

        logger.debug("XMLDecoder : decode()");

        // Get Document Builder
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            // The parser is set not to load DTD grammars or external DTDs and not to resolve
            // external general or parameter entities. These features must be set before
            // newDocumentBuilder, because a builder takes the factory settings it was created
            // with.
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new DecoderException("XML Parsing Exception:" + e.getMessage());
        }
        Document doc;
        try {
            logger.debug("Parsing input stream...");
            DataInputStream ds = new DataInputStream(new BufferedInputStream(in));

            // The length must be set through setContentLength before each decode. The field starts
            // at -1, and any negative value ends decoding here before a byte is read.
            if (this.contentLength < 0) {
                logger.debug("Content Length unknown. Cannot proceed with decoding...");
                throw new DecoderException("Cannot decode as content length is  unknown");
            }

            // read up to the announced content length, growing the buffer
            // only as data actually arrives
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The buffer is capped at 8192 bytes, so an announced length never allocates more than
            // that up front. With a length of 0 the array is empty, the loop is skipped, and an
            // empty byte array goes to the parser.
            byte chunk[] = new byte[Math.min(this.contentLength, 8192)];
            int remaining = this.contentLength;
            while (remaining > 0) {
                // Each read asks for no more than what is still announced, so bytes after the
                // announced length stay unread in the stream.
                int n = ds.read(chunk, 0, Math.min(chunk.length, remaining));
                // If the stream ends before the announced length, only the bytes that arrived are
                // parsed.
                if (n < 0) {
                    break;
                }
                content.write(chunk, 0, n);
                remaining -= n;
            }

            byte contentBytes[] = content.toByteArray();

            doc = dBuilder.parse(new ByteArrayInputStream(contentBytes));

            logger.debug("Parsing Complete..getting XML as bytes");

            // This fills receivedBytes from the parsed document, re-serialized with indentation,
            // so it is not a copy of the raw bytes read above.
            getXMLAsBytes(doc);
            // The message text is traced only when the property check allows it.
            if (PropertyChecker.shouldDisplaySecretTags()) {
                debug.trace("kmipmessage", this.CLASS_NAME, METHOD_NAME, ("Received Bytes: \n" + new String(this.receivedBytes)));
            }

        } catch (SAXException e) {
            throw new DecoderException("XML Parsing Exception:" + e.getMessage());
        }

        logger.debug("Decoding...");

        // Decoding starts at the root element and recurses into nested structures. Every element
        // visited can overwrite the dialect fields.
        KMIPDataTypeObject thisObj = getKMIPObject(doc.getDocumentElement());

        if (thisObj != null) {
            return thisObj;
        } else {
            return null;
        }
    }

    /**
     * Returns the KMIPObject at the current node in the XML structure.
     * 
     * @param node
     *            the Object
     * @return the KMIPObjectType at the current position in the XML
     */
    public KMIPDataTypeObject getKMIPObject(Node node) throws DecoderException, IOException {

        // Normalizing merges adjacent text nodes beneath this node before its children are walked.
        node.normalize();
        // The cast holds because decode passes the document element and the structure loop passes
        // only ELEMENT_NODE children.
        Element element = (Element) node;

        String tag = "";
        String nodeName = element.getNodeName();
        if (nodeName.equals(XML_ELEM_TTLV)) {
            // nodeName can be either "TTLV" or <tagName>
            if (!element.hasAttribute(XML_ATTR_TAG))
                throw new DecoderException("MUST have '" + XML_ATTR_TAG + "' attribute");
            tag = element.getAttribute(XML_ATTR_TAG);
        } else {
            tag = nodeName;
        }

        int tagInt;

        // the tag is either a number (decimal, 0x or # hex) or a tag name
        try {
            // Integer.decode accepts decimal, "0x", "0X", "#", and a leading 0 as octal. For
            // example, "0x42000f" becomes 4325391, which is then turned back into a tag string.
            tagInt = Integer.decode(tag);
            tag = Utilities.getTagAsString(tagInt);
        } catch (NumberFormatException nfe) {
            Integer tagIntgr = Utilities.sGetTagValueFromTagName(tag);
            if (tagIntgr != null) {
                tagInt = tagIntgr;
                // A tag given by name records the camel case tag dialect. Numeric tags leave the
                // tag dialect unchanged.
                this.tf = Dialects.TagFormat.CAMELCASE;
            } else {
                // Any name that is neither numeric nor known ends up with this same fixed value,
                // so unknown names cannot be told apart afterwards.
                tagInt = 0x42014242; // unknown tag name, fall back to a fixed tag value
            }
        }

        String name = element.getAttribute(XML_ATTR_NAME);

        // An empty or missing name attribute records OMIT. A present name does not change the name
        // dialect.
        if (name.equals(""))
            this.nf = Dialects.NameFormat.OMIT;

        String type = "";
        type = element.getAttribute(XML_ATTR_TYPE);

        // A missing type attribute is decoded as a Structure and records that the structure type
        // was omitted.
        if (type.equals("") || (type.equals(XML_TYPE_STRUCT))) {
            if (type.equals("")) {
                this.sf = Dialects.StructureFormat.OMIT;
            }

            NodeList children = element.getChildNodes();
            ArrayList<KMIPDataTypeObject> structMembers = new ArrayList<KMIPDataTypeObject>();

            for (int i = 0; i < children.getLength(); i++) {
                // Only direct element children of this element become members, and they keep their
                // document order. Text and comment nodes are skipped.
                Node parentNode = children.item(i).getParentNode();
                if ((parentNode != null) && (parentNode.isSameNode(element))) {
                    if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        KMIPDataTypeObject structMember = getKMIPObject(children.item(i));
                        structMembers.add(structMember);
                    }
                }
            }

            return new KMIPDataStruct(tagInt, structMembers);

        } else if (type.equals(XML_TYPE_INT)) {

            String valueStr = element.getAttribute(XML_ATTR_VALUE);
            int valueInt;

            // first case: 8-digit hex value with the high bit set is read as a
            // negative 32-bit value
            if (valueStr.startsWith("0x") || valueStr.startsWith("0X")) {
                String valueStrNum = valueStr.substring(2);
                // Integer.decode rejects 8 hex digits with the high bit set, because they exceed
                // Integer.MAX_VALUE. This branch reads such values as two's complement instead.
                if (valueStrNum.length() == 8
                        && (((valueStrNum.charAt(0) == '8')) || ((valueStrNum.charAt(0) == '9')) || ((valueStrNum.charAt(0) == 'A')) || (valueStrNum
                                .charAt(0) == 'a') || ((valueStrNum.charAt(0) == 'B')) || (valueStrNum.charAt(0) == 'b') || ((valueStrNum.charAt(0) == 'C')) || (valueStrNum
                                .charAt(0) == 'c') || ((valueStrNum.charAt(0) == 'D')) || (valueStrNum.charAt(0) == 'd') || ((valueStrNum.charAt(0) == 'E')) || (valueStrNum
                                .charAt(0) == 'e') || ((valueStrNum.charAt(0) == 'F')) || (valueStrNum.charAt(0) == 'f'))) {

                    BigInteger bigValue = new BigInteger(valueStrNum, 16);

                    // Subtracting 2^32 gives the signed value. For example, 0xFFFFFFFF is
                    // 4294967295 - 4294967296 = -1, and 0x80000000 becomes -2147483648.
                    BigInteger subtrahend = BigInteger.ONE.shiftLeft(valueStrNum.length() * 4);
                    bigValue = bigValue.subtract(subtrahend);
                    valueInt = bigValue.intValue();
                    this.intgrf = Dialects.IntegerFormat.HEXSTRING;
                    return new KMIPDataInteger(tagInt, valueInt);

                }
            }

            // second case handle both integers and Integer Mask Names
            try {
                // NUMBER is recorded before parsing. If parsing fails and the value is decoded as
                // a mask instead, the mask path sets the mask dialect but leaves this one as
                // NUMBER.
                this.intgrf = Dialects.IntegerFormat.NUMBER;
                valueInt = Integer.decode(valueStr);

                if (valueStr.startsWith("0x") || valueStr.startsWith("0X")) {
                    this.intgrf = Dialects.IntegerFormat.HEXSTRING;
                }
            } catch (NumberFormatException nfe) {// handle integer mask
                // A mask is split on single spaces. Each part's value is added, so a repeated name
                // counts twice, and doubled spaces yield empty parts that do not parse.
                String[] maskParts = valueStr.split(" ");
                valueInt = 0;

                // look for each part of maskValue
                for (int i = 0; i < maskParts.length; i++) {
                    Integer thisMaskPartValueInt = Utilities.sGetMaskValueFromMaskName(maskParts[i]);
                    // The mask dialect is recorded per part, so the last part decides between
                    // camel case and hex string.
                    this.imf = Dialects.IntegerMaskFormat.CAMELCASE;

                    if (thisMaskPartValueInt == null) {
                        try {
                            thisMaskPartValueInt = Integer.decode(maskParts[i]);
                            this.imf = Dialects.IntegerMaskFormat.HEXSTRING;
                        } catch (NumberFormatException nfe2) {
                            // The message comes from the first failed parse of the whole value,
                            // not from the part that failed.
                            throw new DecoderException(nfe.getMessage());
                        }

                    }

                    // Parts are summed, not OR-ed. For example, 0x4 + 0x4 gives 0x8.
                    valueInt += thisMaskPartValueInt;
                }
            }

            return new KMIPDataInteger(tagInt, valueInt);

        } else if (type.equals(XML_TYPE_ENUM)) {

            String valueStr = element.getAttribute(XML_ATTR_VALUE);
            String valueStrNum = "";
            String prefix = "";
            String hexPrefix = "0X";

            // split off a possible hex prefix; the prefix is compared case
            // insensitively
            if (valueStr.length() >= hexPrefix.length()) {
                prefix = valueStr.substring(0, hexPrefix.length()).toUpperCase();
                valueStrNum = valueStr.substring(hexPrefix.length());
            }
            // first case: 8-digit hex value with the high bit set is read as a
            // negative 32-bit value
            int valueInt;

            // The prefix was upper-cased, so "0x" and "0X" both match here.
            if ((prefix.equals(hexPrefix)) && (valueStrNum.length() == 8)
                    && (((valueStrNum.charAt(0) == '8')) || ((valueStrNum.charAt(0) == '9')) || ((valueStrNum.charAt(0) == 'A')) || ((valueStrNum.charAt(0) == 'a')) || ((valueStrNum
                            .charAt(0) == 'B')) || ((valueStrNum.charAt(0) == 'b')) || ((valueStrNum.charAt(0) == 'C')) || ((valueStrNum.charAt(0) == 'c')) || ((valueStrNum
                            .charAt(0) == 'D')) || ((valueStrNum.charAt(0) == 'd')) || ((valueStrNum.charAt(0) == 'E')) || ((valueStrNum.charAt(0) == 'e')) || ((valueStrNum
                            .charAt(0) == 'F')) || ((valueStrNum.charAt(0) == 'f')))) {

                BigInteger bigValue = new BigInteger(valueStrNum, 16);

                BigInteger subtrahend = BigInteger.ONE.shiftLeft(valueStrNum.length() * 4);
                bigValue = bigValue.subtract(subtrahend);
                valueInt = Integer.valueOf(bigValue.intValue());
                this.ef = Dialects.EnumerationFormat.HEXSTRING;

            } else { // handle both integers and name Enumeration Names
                try {
                    valueInt = Integer.decode(valueStr);
                    // A plain decimal enumeration value is recorded as HEXSTRING too, because this
                    // path does not separate decimal from hex.
                    this.ef = Dialects.EnumerationFormat.HEXSTRING;

                } catch (NumberFormatException nfe) {
                    // check if Names are Enumerations

                    String trimmedValueStr = valueStr.replace(" ", "");

                    // Spaces are removed from both the value and the tag before the lookup, so
                    // "Certificate Type" and "CertificateType" look up the same way.
                    String trimmedTag = tag.replace(" ", "");

                    Integer valueInteger = Utilities.sGetIntValueFromName(trimmedValueStr, trimmedTag);

                    // An unknown name is rejected, unlike an unknown tag name, which falls back to
                    // a fixed value.
                    if (valueInteger == null) {
                        // if reach here it's not found
                        throw new DecoderException("Invalid " + type + " value - " + valueStr + " for tag/element - " + trimmedTag);
                    }
                    valueInt = valueInteger;
                    this.ef = Dialects.EnumerationFormat.CAMELCASE;
                }
            }
            return new KMIPDataEnumeration(tagInt, valueInt);

        } else if (type.equals(XML_TYPE_BOOLEAN)) {
            String valueStr = element.getAttribute(XML_ATTR_VALUE);
            boolean valueBoolean = false;

            // The match is case-sensitive: only "true", "false", "1" and "0" are accepted.
            if (valueStr.equals("true")) {
                valueBoolean = true;
                this.bf = Dialects.BooleanFormat.TF;

            } else if (valueStr.equals("false")) {
                valueBoolean = false;
                this.bf = Dialects.BooleanFormat.TF;

            } else if (valueStr.equals("1")) {
                valueBoolean = true;
                this.bf = Dialects.BooleanFormat.NUMBER;

            } else if (valueStr.equals("0")) {
                valueBoolean = false;
                this.bf = Dialects.BooleanFormat.NUMBER;

            } else {
                throw new DecoderException("Invalid " + type + " value - " + valueStr + " for tag/element - " + tag);
            }

            return new KMIPDataBoolean(tagInt, valueBoolean);

        } else if (type.equals(XML_TYPE_LONGINT)) {
            String value = element.getAttribute(XML_ATTR_VALUE);
            long valueLong;

            try {
                this.lif = Dialects.LongIntegerFormat.NUMBER;
                // Long.decode takes the same prefixes as Integer.decode, and a value above
                // Long.MAX_VALUE fails here.
                valueLong = Long.decode(value);

                // record hex format only if the hex digits give the same value
                try {
                    value = value.trim();

                    if (value.startsWith("0x") || value.startsWith("0X")) {
                        // The hex digits are parsed a second time and must give the same value
                        // before HEXSTRING is recorded. A negative hex form such as "-0x10" does
                        // not start with "0x" after trimming, so it stays NUMBER.
                        Long tempValueL = Long.parseLong(value.substring("0x".length()), 16);
                        if (valueLong == tempValueL)
                            this.lif = Dialects.LongIntegerFormat.HEXSTRING;

                    }

                } catch (NumberFormatException nfe) {
                }

            } catch (NumberFormatException nfe) {
                throw new DecoderException("Invalid " + type + " value - " + value + " for tag/element - " + tag);
            }

            return new KMIPDataLongInteger(tagInt, valueLong);

        } else if (type.equals(XML_TYPE_BIGINT)) {
            String value = element.getAttribute(XML_ATTR_VALUE);
            BigInteger valueBigInt;

            try {
                // The value is read as bare hex digits with an optional minus sign. A "0x" prefix
                // fails to parse and is reported as invalid.
                valueBigInt = new BigInteger(value, 16);
            } catch (NumberFormatException nfe) {
                throw new DecoderException("Invalid " + type + " value - " + value + " for tag/element - " + tag);
            }

            return new KMIPDataBigInteger(tagInt, valueBigInt);

        } else if (type.equals(XML_TYPE_TEXTSTR)) {
            String value = element.getAttribute(XML_ATTR_VALUE);
            return new KMIPDataTextString(tagInt, value);

        } else if (type.equals(XML_TYPE_BYTESTR)) {
            String value = element.getAttribute(XML_ATTR_VALUE);
            return new KMIPDataOctetString(tagInt, Utilities.hexStringToByteArray(value));

        } else if (type.equals(XML_TYPE_DATETIME)) {
            String value = element.getAttribute(XML_ATTR_VALUE);
            Calendar cal;
            try {
                // The value must be in XML Schema dateTime form. A time zone offset, if given, is
                // applied when converting to a Date.
                cal = DatatypeConverter.parseDateTime(value);
                return new KMIPDataDateTime(tagInt, cal.getTime());
            } catch (IllegalArgumentException ie) {
                throw new DecoderException(ie.getMessage());
            } catch (KMIPException e) {
                throw new DecoderException(e.getMessage());
            }

        } else if (type.equals(XML_TYPE_INTERVAL)) {
            String valueStr = element.getAttribute(XML_ATTR_VALUE);
            int valueInt;

            try {
                // The value must fit a signed int, so "0x80000000" and above are rejected here.
                // Integer values get special handling for that range; interval values do not.
                valueInt = Integer.decode(valueStr);
                this.ivlf = Dialects.IntervalFormat.NUMBER;

                // record hex format only if the hex digits give the same value
                try {
                    valueStr = valueStr.trim();

                    if (valueStr.startsWith("0x") || valueStr.startsWith("0X")) {
                        // As with long integers, HEXSTRING is recorded only when re-parsing the
                        // digits as hex gives the same number.
                        Integer tempValueI = Integer.parseInt(valueStr.substring("0x".length()), 16);
                        if (valueInt == tempValueI)
                            this.ivlf = Dialects.IntervalFormat.HEXSTRING;

                    }
                } catch (NumberFormatException nfe) {
                }
            } catch (NumberFormatException nfe) {
                throw new DecoderException("Invalid " + type + " value - " + valueStr + " for tag/element - " + tag);
            }
            return new KMIPDataInterval(tagInt, valueInt);

        } else {
            // Types are matched case-sensitively, so any spelling other than the constants above
            // ends here.
            throw new DecoderException("Unknown type while decoding - " + type);
        }

    }

    /**
     * Get the XML as an array of bytes.
     * 
     * @param doc
     *            the XML Document
     * 
     */
    public void getXMLAsBytes(Document doc) {

        // convert to bytes
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = null;

        try {
            t = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }

        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource domSrc = new DOMSource(doc);
        StringWriter strw = new StringWriter();
        StreamResult result = new StreamResult(strw);

        try {
            t.transform(domSrc, result);
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        StringBuffer sb = strw.getBuffer();

        // This overwrites the previous message on every decode.
        this.receivedBytes = sb.toString().getBytes();

    }

    @Override
    public byte[] getReceivedBytes() {
        // This returns the re-serialized form of the last decoded document, or null before the
        // first decode.
        return this.receivedBytes;
    }

    /**
     * Get the content length of the incoming message for this decoder.
     * 
     * @return content length
     */
    public int getContentLength() {
        return this.contentLength;
    }

    /**
     * Set the content length of the incoming message for this decoder.
     * 
     * @param contentLength
     *            content length
     */
    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Get Dialects for this decoder.
     * 
     * @return Dialects
     */
    public Dialects getDialects() {
        // The returned Dialects is built from the current field values, so later decodes do not
        // change an object already returned.
        return new Dialects(this.bif, this.bf, this.dtf, this.ef, this.intgrf, this.imf, this.ivlf, this.lif, this.nf, this.tf, this.sf);
    }
}
