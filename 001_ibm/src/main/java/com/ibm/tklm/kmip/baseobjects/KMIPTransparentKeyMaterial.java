package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public abstract class KMIPTransparentKeyMaterial implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPTransparentKeyMaterial.class.getName());

	/**
	 * Picks the concrete class from keyFormatType alone; keyCompressionType is not used here, and
	 * the struct's tag only feeds the error message.
	 */
	protected static KMIPTransparentKeyMaterial parse(ParsingContext context, KMIPDataStruct s, int keyFormatType, Integer keyCompressionType)
			throws KMIPException {
		logger.debug(Messages.getString("KMIPTransparentKeyMaterial.0"));

		int tag = s.getTag();
		 // Each case must agree with the getTransparentKeyType value of the class it builds.
		 switch(keyFormatType) {
		 case 7:
			 return new KMIPTransparentSymmetricKey(context, s);
		 case 8:
			 return new KMIPTransparentDSAPrivateKey(context, s);
		 case 9:
			 return new KMIPTransparentDSAPublicKey(context, s);
		 case 10:
			 return new KMIPTransparentRSAPrivateKey(context, s);
		 case 11:
			 return new KMIPTransparentRSAPublicKey(context, s);
		 case 12:
			 return new KMIPTransparentDHPrivateKey(context, s);
		 case 13:
			 return new KMIPTransparentDHPublicKey(context, s);
		 case 14:
			 return new KMIPTransparentECDSAPrivateKey(context, s);
		 case 15:
			 return new KMIPTransparentECDSAPublicKey(context, s);
		 case 16:
			 return new KMIPTransparentECDHPrivateKey(context, s);
		 case 17:
			 return new KMIPTransparentECDHPublicKey(context, s);
		 case 18:
			 return new KMIPTransparentECMQVPrivateKey(context, s);
		 case 19:
			 return new KMIPTransparentECMQVPublicKey(context, s);
		 default:
			// unknown key format type: report whether the tag lies in the extension range
			if (Utilities.isExtension(tag, 5505024, 16711680)) {
				// Error code 8 is reported for tags in the extension range and 7 for any other
				// tag.
				throw new KMIPException(8,
						MessageFormat.format(Messages.getString("KMIPTransparentKeyMaterial.1"), Utilities.intToHex(tag)));
			} else {
				throw new KMIPException(7,
						MessageFormat.format(Messages.getString("KMIPTransparentKeyMaterial.2"), Utilities.intToHex(tag)));
			}
		 }
	}

	public abstract int getTransparentKeyType();
	public abstract Integer getCryptographicAlgorithm();

	public abstract KMIPDataTypeObject getKMIPDataTypeObject();

	/**
	 * Turns the checked parse error into an IllegalArgumentException so that input checks share
	 * the rules in checkParsed; only the message is kept.
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

}
