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
import com.ibm.tklm.kmip.util.Dialects;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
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
import org.w3c.dom.NodeList;

/**
 * An object of this type provides the encoding of a KMIP structure/attributes into XML format.
 *
 */
public class XMLEncoder extends Dialects implements Encoder {

    private static final long serialVersionUID = 5410314972496607094L;

    /**
     * This flag tells whether this object is of type Encoder or Decoder.
     */
    protected static boolean IS_ENCODER = true;

    /**
     * The logger for this module.
     */
    private static Logger logger = Logger.getLogger(XMLEncoder.class.getName());
    
    private Document encodedXMLDoc = null;
    
    private boolean omitXMLDeclaration = false;
    
    /**
     *  Separator used when building the mask names
     */
    private final char CONCATENATE = ' ';

    /**
     * Attribute tag
     */
    final String XML_ATTR_TAG = "tag";
    
    /**
     * Attribute name 
     */
    final String XML_ATTR_NAME = "name";
    
    /**
     * Attribute type 
     */
    final String XML_ATTR_TYPE = "type";
    
    /**
     * Attribute value 
     */
    final String XML_ATTR_VALUE = "value";
    
    /**
     * Attribute element 
     */
    final String XML_ELEM_ATTR = "Attribute";
    
    /**
     * Attribute Name element 
     */
    final String XML_ELEM_ATTRNAME = "AttributeName";
    
    /**
     * Attribute Value element 
     */
    final String XML_ELEM_ATTRVALUE = "AttributeValue";
    
    /**
     * TTLV element 
     */
    final String XML_ELEM_TTLV = "TTLV";


    @Override
	public XMLEncoder set(BigIntegerFormat bif) {
    	super.set(bif, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(BooleanFormat bf) {
    	super.set(bf, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(DateTimeFormat dtf) {
		// Only ISO8601 is accepted unless malformed dialects are allowed, so the ISO branch of
		// createXML is the normal path for DateTime.
		if (dtf != DateTimeFormat.ISO8601 && !isMalformedAllowed())
			throw new IllegalArgumentException("only ISO representation allowed");
    	super.set(dtf, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(EnumerationFormat ef) {
    	super.set(ef, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(IntegerFormat intgrf) {
    	super.set(intgrf, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(IntegerMaskFormat imf) {
    	super.set(imf, IS_ENCODER);
		return this;
	}

    @Override
    public XMLEncoder set(IntervalFormat ivlf) {
    	// Intervals must be decimal unless malformed dialects are allowed.
    	if(ivlf != IntervalFormat.NUMBER && !isMalformedAllowed())
    		throw new IllegalArgumentException("only decimal representation allowed");
    	super.set(ivlf, IS_ENCODER);
    	return this;
    }

    @Override
	public XMLEncoder set(LongIntegerFormat lif) {
    	super.set(lif, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(NameFormat nf) {
    	super.set(nf, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(TagFormat tf) {
    	super.set(tf, IS_ENCODER);
		return this;
	}

    @Override
	public XMLEncoder set(StructureFormat sf) {
    	super.set(sf, IS_ENCODER);
		return this;
	}
    
    @Override
    public XMLEncoder set(ByteStreamFormat bsf) {
	super.set(bsf, IS_ENCODER);
	return this;
    }


    /**
     * Constructor for XMLEncoder object. Uses the defaults for the encoder objects, see
     * {@link Dialects#getDefaults(boolean)}.
     *
     */
    public XMLEncoder() {
    	this(Dialects.getDefaults(IS_ENCODER));
    }

    /**
     * This constructor allows to pass in a Dialects object of type Encoder to specify the dialects
     * for the data items.
     *
     * @param jf
     *            a Dialects object of type <code>Encoder</code>
     */
    public XMLEncoder(Dialects jf) {

    	// A null Dialects falls back to the encoder defaults.
    	if(jf == null)
    		jf = Dialects.encoderDefaults;

    	set(jf.getBigIntegerFormat() != BigIntegerFormat.ALL ? jf.getBigIntegerFormat() : encoderDefaults.getBigIntegerFormat());
    	set(jf.getBooleanFormat() != BooleanFormat.ALL ? jf.getBooleanFormat() : encoderDefaults.getBooleanFormat());
    	set(jf.getDateTimeFormat() != DateTimeFormat.ALL ? jf.getDateTimeFormat() : encoderDefaults.getDateTimeFormat());
    	set(jf.getEnumerationFormat() != EnumerationFormat.ALL ? jf.getEnumerationFormat() : encoderDefaults.getEnumerationFormat());
    	set(jf.getIntegerFormat() != IntegerFormat.ALL ? jf.getIntegerFormat() : encoderDefaults.getIntegerFormat());
    	set(jf.getIntegerMaskFormat() != IntegerMaskFormat.ALL ? jf.getIntegerMaskFormat() : encoderDefaults.getIntegerMaskFormat());
    	set(jf.getIntervalFormat() != IntervalFormat.ALL ? jf.getIntervalFormat() : encoderDefaults.getIntervalFormat());
    	set(jf.getLongIntegerFormat() != LongIntegerFormat.ALL ? jf.getLongIntegerFormat() : encoderDefaults.getLongIntegerFormat());
    	set(jf.getNameFormat() != NameFormat.ALL ? jf.getNameFormat() : encoderDefaults.getNameFormat());
    	set(jf.getTagFormat() != TagFormat.ALL ? jf.getTagFormat() : encoderDefaults.getTagFormat());
    	set(jf.getStructureFormat() != StructureFormat.ALL ? jf.getStructureFormat() : encoderDefaults.getStructureFormat());
    	set(jf.getByteStreamFormat() != ByteStreamFormat.ALL ? jf.getByteStreamFormat() : encoderDefaults.getByteStreamFormat());
    	
    }


	/**
	 * This method takes a {@link KMIPDataTypeObject} object and encode it accordingly.
	 *
	 * @param dataTypeObject
	 *            a KMIP structure/attributes to be encoded.
	 * @return a byte array of the encoded KMIP structure/attributes.
	 * @throws IOException
	 */
	@Override
	public byte[] encode(KMIPDataTypeObject dataTypeObject) throws IOException, EncoderException {
		/*
		 * Create an empty XML Document
		 */
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			throw new EncoderException(e1.getMessage());
		}

		// A new document is created per call and kept in encodedXMLDoc, so
		// getEncodedXMLDocAsString reflects only the most recent encode.
		encodedXMLDoc = dBuilder.newDocument();	
		Element rootElement = createXML(encodedXMLDoc, dataTypeObject); 
 
		logger.debug("Proceesing attribute value for attributes that have an Enumeration type...");
		// This pass runs after the whole tree is built because an attribute's enumeration text can
		// only be resolved with its AttributeName, which createXML does not see when visiting the
		// value alone.
		ArrayList<Element> attributeElems = getElementsByTag(rootElement, XML_ELEM_ATTR, KMIP.TAG_ATTRIBUTE);	
		for(int i=0; i < attributeElems.size(); i++) {
			Element attribElem = attributeElems.get(i);
			// Assumes every Attribute element holds an AttributeName and an AttributeValue child;
			// a missing one makes the lookup throw.
			Element attribNameElem = getElementsByTag(attribElem, XML_ELEM_ATTRNAME, KMIP.TAG_ATTRIBUTE_NAME).get(0);
			String attribName = attribNameElem.getAttribute(XML_ATTR_VALUE);
			Element attribValueElem = getElementsByTag(attribElem, XML_ELEM_ATTRVALUE, KMIP.TAG_ATTRIBUTE_VALUE).get(0);
			String attribValueStr = attribValueElem.getAttribute(XML_ATTR_VALUE);
			String attribValueType = attribValueElem.getAttribute(XML_ATTR_TYPE);
			if(attribValueType.equals("Enumeration")) {
				// Integer.valueOf expects the decimal string written by createXML; if the value
				// was already rewritten to hex or a name, this throws NumberFormatException.
				String attribValue = Utilities.getAttributeEnumerationAsString(Integer.valueOf(attribValueStr), attribName);
				if(attribValue.contains("enumeration value unknown") ||
					ef == EnumerationFormat.HEXSTRING){
					// Unknown values fall back to hex even under CAMELCASE, so output is always
					// parseable; the value is left-padded to 8 digits, e.g. 5 becomes
					// "0x00000005".
					String startingVal = Integer.toHexString(Integer.valueOf(attribValueStr));
					int length = startingVal.length();
					// Negative ints give 8 hex digits from toHexString, so moreChars is never
					// above 7 and never pads them.
					int moreChars = 8 - length;
					if(moreChars > 0) {
				        StringBuffer sb = new StringBuffer();
				        for (int k=0; k<moreChars; k++){
				            sb.append("0");
				        }
				        startingVal = sb.toString() + startingVal;					
					}					
					attribValueElem.setAttribute(XML_ATTR_VALUE, "0x" + startingVal);
				} else if (ef == EnumerationFormat.CAMELCASE) {
					attribValueElem.setAttribute(XML_ATTR_VALUE, attribValue.replace(" ", ""));
				} 
			}
		}
		/*
		 * Add element to XML document
		 */
		encodedXMLDoc.appendChild(rootElement);
		/*
		 * Write the content into a string
		 */
		String xmlStr = getXMLDocAsString(encodedXMLDoc, false);
		// getBytes uses the platform default charset, which may differ from the encoding named in
		// the XML declaration.
		return xmlStr.getBytes();
	}

	/**
	 * Finds descendant elements named either by the given name or as TTLV with the given tag.
	 */
	private ArrayList<Element> getElementsByTag(Element parent, String name, int tag) {
		ArrayList<Element> found = new ArrayList<Element>();
		String hexTag = Utilities.numberToHex(tag, 3, true);
		NodeList elems = parent.getElementsByTagName("*");
		for(int i=0; i < elems.getLength(); i++) {
			Element e = (Element)elems.item(i);
			if(e.getTagName().equals(name) || (e.getTagName().equals(XML_ELEM_TTLV)
					&& hexTag.equalsIgnoreCase(e.getAttribute(XML_ATTR_TAG)))) {
				found.add(e);
			}
		}
		return found;
	}

	/**
	 * Builds the XML element for a KMIP data item, including its children for structures.
	 * 
	 * @param doc the document that creates the elements
	 * @param dtObj the KMIP data item to convert
	 * @return the element representing the data item
	 */
	private Element createXML(Document doc, KMIPDataTypeObject dtObj) throws EncoderException {
		Element element = null;

		/* 
		 * Extract the tag from dtObj and insert as 'tag' attribute
		 */
		int tag = dtObj.getTag();
		// In CAMELCASE, tags with no known name fall back to a TTLV element carrying the hex tag,
		// because there is no name to use as the element name.
		if(tf == TagFormat.CAMELCASE) {
			String tagName = Utilities.getTagAsString(tag);
			if("Unknown tag".equals(tagName)) { 
				element = doc.createElement(XML_ELEM_TTLV);
				element.setAttribute(XML_ATTR_TAG, Utilities.numberToHex(tag, 3, true));
			} else {
				tagName = Utilities.parseSteps1Through6(tagName).toString();
				element = doc.createElement(tagName);
			}
		} else if (tf == TagFormat.HEXSTRING) {
				element = doc.createElement(XML_ELEM_TTLV);
				element.setAttribute(XML_ATTR_TAG, Utilities.numberToHex(tag, 3, true));
		} else {
			element = doc.createElement(XML_ELEM_TTLV);
			// The extra argument selects lower-case hex, used for every tag format other than
			// CAMELCASE and HEXSTRING.
			element.setAttribute(XML_ATTR_TAG, Utilities.numberToHex(tag, 3, true, true));
		}

		if(nf == NameFormat.INCLUDE) {
			// The name attribute is added even when the element is a generic TTLV.
			String nameName = Utilities.parseSteps1Through6(Utilities.getTagAsString(tag)).toString();
			element.setAttribute(XML_ATTR_NAME, nameName);
		}

		/* 
		 * Add an attribute named 'type' that describes the type of nodes child and whether the node is a structure.
		 * Process children as necessary.
		 */
		byte type = dtObj.getType();
		String typeStr = Utilities.getTypeAsString(type);
			
		// Eliminate the trailing stuff, for example: Enumeration (5) becomes Enumeration
		typeStr = typeStr.substring(0, typeStr.indexOf("(")).trim();
		// Eliminate all spaces, for example: Long Integer (3) becomes LongInteger
		typeStr = typeStr.replace(" ", "");
		// Eliminate -, for example: Byte-String (8) becomes ByteString
		typeStr = typeStr.replace("-", "");
		element.setAttribute(XML_ATTR_TYPE, typeStr);

		// Type codes follow KMIP item types: 1 Structure, 2 Integer, 3 Long Integer, 4 Big
		// Integer, 5 Enumeration, 6 Boolean, 7 Text String, 8 Byte String, 9 Date-Time, 10
		// Interval.
		if(type == KMIPDataTypeObject.TYPE_STRUCTURE) {
			if(sf == StructureFormat.OMIT) {
				// With OMIT, structures carry no type attribute; children still carry theirs.
				element.removeAttribute(XML_ATTR_TYPE);
			}
			// Create a child element for each member of the structure
			ArrayList<KMIPDataTypeObject> structItems = ((KMIPDataStruct) dtObj).getValue();
			// A structure with a null member list is written as an empty element.
			if(structItems != null) {
				for(int i=0; i < structItems.size(); i++) {
					Element thisElement = createXML(doc, structItems.get(i));
					element.appendChild(thisElement);
				}
			}
		} else if ( type == KMIPDataTypeObject.TYPE_ENUMERATION) {
			int value =  ((KMIPDataEnumeration) dtObj).getValue();
			// Attribute values are kept numeric here and resolved later against the attribute name
			if(dtObj.getTag() == KMIP.TAG_ATTRIBUTE_VALUE) {
				element.setAttribute(XML_ATTR_VALUE, String.valueOf(value));
			} else {
				String enumAsString = Utilities.getEnumerationAsString(dtObj.getTag(), value);
				// Unknown enumeration values are always hex, whatever the format, padded to 8
				// digits as in encode().
				if(enumAsString.contains("enumeration value unknown") ||
					ef == EnumerationFormat.HEXSTRING) {
					String startingVal = Integer.toHexString(value);
					int length = startingVal.length();
					int moreChars = 8 - length;
					if(moreChars > 0) {
				        StringBuffer sb = new StringBuffer();
				        for (int i=0; i<moreChars; i++){
				            sb.append("0");
				        }
				        startingVal = sb.toString() + startingVal;					
					}					
					element.setAttribute(XML_ATTR_VALUE, "0x" + startingVal);
				} else if (ef == EnumerationFormat.CAMELCASE) {
					element.setAttribute(XML_ATTR_VALUE, enumAsString.replace(" ", ""));
				} else if (ef == EnumerationFormat.NUMBER) {
					element.setAttribute(XML_ATTR_VALUE, Long.toString(value));
				}
			}
		} else if (type == KMIPDataTypeObject.TYPE_INTEGER) {
			int value = ((KMIPDataInteger) dtObj).getValue();
			String valueStr = String.valueOf(value);
			// These two tags are bit masks; under CAMELCASE they become space-joined flag names,
			// otherwise 4-byte hex.
			if(tag == KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK || tag == KMIP.TAG_STORAGE_STATUS_MASK) {
				if(imf == IntegerMaskFormat.CAMELCASE) {
					if(tag == KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK) {
						valueStr = computeCUMask(value, CONCATENATE);
					} else if (tag == KMIP.TAG_STORAGE_STATUS_MASK){
						valueStr = computeStorageMask(value, CONCATENATE);
					} else {
						// Unreachable, since the outer condition admits only the two tags tested
						// above.
						throw new EncoderException(MessageFormat.format(com.ibm.tklm.kmip.decoder.Messages.getString("JSONEncoder.1"), Integer.toString(tag, 16)));
					}
				} else {
					valueStr = imf == IntegerMaskFormat.LOWERHEXSTRING ?
							Utilities.numberToHex(value, 4, true, true) : Utilities.numberToHex(value, 4, true) ;
				}
				element.setAttribute(XML_ATTR_VALUE, valueStr);
			} else {
				if(intgrf == IntegerFormat.HEXSTRING) {
					valueStr = Utilities.numberToHex(value, 4, true);
				} else if(intgrf == IntegerFormat.LOWERHEXSTRING){ 
					valueStr = Utilities.numberToHex(value, 4, true, true);
				} else {
					valueStr = Integer.toString(value);
				}
				element.setAttribute(XML_ATTR_VALUE, valueStr);
			}
		} else if (type == KMIPDataTypeObject.TYPE_LONG_INTEGER) {
			long value = ((KMIPDataLongInteger) dtObj).getValue();
			// A long-integer format outside these three leaves the element without a value
			// attribute.
			if(lif == LongIntegerFormat.NUMBER) {
				element.setAttribute(XML_ATTR_VALUE, String.valueOf(value));
			} else if(lif == LongIntegerFormat.HEXSTRING) {
				element.setAttribute(XML_ATTR_VALUE, Utilities.longToHex(value));
			} else if(lif == LongIntegerFormat.LOWERHEXSTRING) {
				element.setAttribute(XML_ATTR_VALUE, Utilities.longToLowerHex(value));
			}
		} else if (type == KMIPDataTypeObject.TYPE_BIG_INTEGER) {
			byte[] value = ((KMIPDataBigInteger) dtObj).getValue();
			String resultS = bif == BigIntegerFormat.LOWERHEXSTRING ? Utilities.byteArrayToLowerHexString(value) : Utilities.byteArrayToHexString(value);
			element.setAttribute(XML_ATTR_VALUE, resultS);
		} else if ( type == KMIPDataTypeObject.TYPE_BOOLEAN) {
			boolean value = ((KMIPDataBoolean) dtObj).getValue();
			String valueStr = (value ? "true" : "false");
			if(bf == BooleanFormat.TF) {
				element.setAttribute(XML_ATTR_VALUE, valueStr);
			} else if(bf == BooleanFormat.NUMBER) {
				element.setAttribute(XML_ATTR_VALUE, (value ? "1" : "0"));
			} else {
				// Any boolean format other than TF and NUMBER writes hex, "0x1" or "0x0".
				element.setAttribute(XML_ATTR_VALUE, (value ? "0x1" : "0x0"));
			}
		} else if (type == KMIPDataTypeObject.TYPE_INTERVAL) {
			int value = ((KMIPDataInterval) dtObj).getValue();
			if(ivlf == IntervalFormat.NUMBER) {
				element.setAttribute(XML_ATTR_VALUE, String.valueOf(value));
			} else if(ivlf == IntervalFormat.HEXSTRING) {
				element.setAttribute(XML_ATTR_VALUE, Utilities.numberToHex(value, 4, true));
			} else if(ivlf == IntervalFormat.LOWERHEXSTRING) {
				element.setAttribute(XML_ATTR_VALUE, Utilities.numberToHex(value, 4, true, true));
			}
		} else if (type == KMIPDataTypeObject.TYPE_TEXT_STRING) {
			element.setAttribute(XML_ATTR_VALUE, ((KMIPDataTextString) dtObj).getValue());
		} else if (type == KMIPDataTypeObject.TYPE_OCTET_STRING) {
			// The type is set to `ByteString`
			element.setAttribute(XML_ATTR_TYPE, "ByteString");
			byte[] value = ((KMIPDataOctetString) dtObj).getValue();	
			String resultS = bsf == ByteStreamFormat.LOWERCASESTRING ? Utilities.byteArrayToLowerHexString(value) : Utilities.byteArrayToHexString(value);
			element.setAttribute(XML_ATTR_VALUE, resultS);
		} else if (type == KMIPDataTypeObject.TYPE_DATE_TIME) {
			long dateTime = ((KMIPDataDateTime) dtObj).getValue();
			// If dtf matches none of the three branches, the element gets no value attribute.
			if(dtf == DateTimeFormat.HEXSTRING) {
				element.setAttribute(XML_ATTR_VALUE, Utilities.longToHex(dateTime));
			} else if(dtf == DateTimeFormat.LOWERHEXSTRING) {
				element.setAttribute(XML_ATTR_VALUE, Utilities.longToLowerHex(dateTime));
			} else if(dtf == DateTimeFormat.ISO8601) {
				Date date = ((KMIPDataDateTime) dtObj).getDate();
				GregorianCalendar gCalendar = new GregorianCalendar();
				gCalendar.setTime(date);
				try {
					XMLGregorianCalendar xmlCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCalendar);
					String tempAnswer = xmlCal.toXMLFormat();
					// The conversion creates 3 zeros at the end. We need to remove
					// them to conform with the KMIP spec
					// 2014-11-26T15:17:30.000-05:00
					String MILLIS = ".000";
					// Only a literal ".000" fraction is stripped, so a Date with non-zero
					// milliseconds keeps them, e.g. "15:17:30.250-05:00" is left unchanged.
					int i = tempAnswer.lastIndexOf(MILLIS);
					if(i >= 0) {
						tempAnswer = tempAnswer.substring(0,i) + tempAnswer.substring(i + MILLIS.length());
					}
					
					element.setAttribute(XML_ATTR_VALUE, tempAnswer);
					
				} catch (DatatypeConfigurationException e) {
					throw new EncoderException(e.getMessage());
				}
			}
		}
		return element;
	}


	/**
	 * Convert an XML document to a String. The parameter <i>lookPretty</i> controls how the document is structured.  
	 * If set to true, each element starts on a new line and lines are indented to expose structure.  If set to false, 
	 * the string is constructed from concatenating each element to the next with no additional formatting.
	 *  
	 * @param doc the document to convert
	 * @param lookPretty whether to indent the output
	 * @return the document as a string, or an empty string on failure
	 */
	private String getXMLDocAsString(Document doc, boolean lookPretty) {
		// Transformer setup or output failures are only logged at debug level and yield an empty
		// string, so encode() can return an empty byte array rather than throw.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = null;
		try {
			t = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			logger.debug(e.getMessage());
			return "";
		}
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXMLDeclaration ? "yes" : "no");
		
		if(lookPretty) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// This output key is honoured only by the Apache-derived transformer bundled with the
			// JDK; other implementations may ignore it.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		
		DOMSource domSrc = new DOMSource(doc);
		StringWriter strw = new StringWriter();
		StreamResult result = new StreamResult(strw);
		
		try {
			t.transform(domSrc, result);
		} catch (TransformerException e) {
			logger.debug(e.getMessage());
			return "";
		}
		
		StringBuffer sb = strw.getBuffer();
		return sb.toString();
	}
	
	/**
	 * Returns an empty string before the first encode(); the declaration setting in force at call
	 * time applies, not the one used during encode.
	 */
	public String getEncodedXMLDocAsString(boolean lookPretty) {
		if(encodedXMLDoc != null)
			return getXMLDocAsString(encodedXMLDoc, lookPretty);
		else
			return "";
	}

	public boolean isOmitXMLDeclaration() {
		return omitXMLDeclaration;
	}

	public XMLEncoder setOmitXMLDeclaration(boolean omitXMLDeclaration) {
		this.omitXMLDeclaration = omitXMLDeclaration;
		return this;
	}
}
