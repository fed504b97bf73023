/*
 * Base type for KMIP transparent key material. parse picks the concrete key class from the key
 * format type and hands the struct to that class's parsing constructor; each subclass then
 * supplies its format type, algorithm, encoding and checkParsed rule. checkInput and
 * handleUnrecognized are shared, so every subclass validates and treats unknown fields the same
 * way.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public abstract class KMIPTransparentKeyMaterial implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPTransparentKeyMaterial.class.getName());

	/**
	 * The concrete class comes from keyFormatType alone, not from the struct's tag; s is assumed
	 * non-null, since its tag is read before any dispatch.
	 */
	protected static KMIPTransparentKeyMaterial parse(ParsingContext context, KMIPDataStruct s, int keyFormatType, Integer keyCompressionType)
			throws KMIPException {
		logger.debug(Messages.getString("KMIPTransparentKeyMaterial.0"));

		// The struct's tag is only used to build the error message when the key format type has no
		// matching class.
		int tag = s.getTag();
		 switch(keyFormatType) {
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY:
			 return new KMIPTransparentSymmetricKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DSA_PRIVATE_KEY:
			 return new KMIPTransparentDSAPrivateKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DSA_PUBLIC_KEY:
			 return new KMIPTransparentDSAPublicKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY:
			 return new KMIPTransparentRSAPrivateKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY:
			 return new KMIPTransparentRSAPublicKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DH_PRIVATE_KEY:
			 return new KMIPTransparentDHPrivateKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DH_PUBLIC_KEY:
			 return new KMIPTransparentDHPublicKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PRIVATE_KEY:
			 return new KMIPTransparentECDSAPrivateKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PUBLIC_KEY:
			 return new KMIPTransparentECDSAPublicKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PRIVATE_KEY:
			 return new KMIPTransparentECDHPrivateKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PUBLIC_KEY:
			 return new KMIPTransparentECDHPublicKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PRIVATE_KEY:
			 return new KMIPTransparentECMQVPrivateKey(context, s);
		 case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PUBLIC_KEY:
			 return new KMIPTransparentECMQVPublicKey(context, s);
		 default:
			// unknown key format type: report whether the tag lies in the extension range
			if (Utilities.isExtension(tag, KMIP.TAG_EXTENSIONS, KMIP.TAG_EXTENSION_MASK)) {
				throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,
						MessageFormat.format(Messages.getString("KMIPTransparentKeyMaterial.1"), Utilities.intToHex(tag)));
			} else {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						MessageFormat.format(Messages.getString("KMIPTransparentKeyMaterial.2"), Utilities.intToHex(tag)));
			}
		 }
	}

	/**
	 * Each subclass returns the KMIP key format type it encodes, which parse maps back to that
	 * same class.
	 */
	public abstract int getTransparentKeyType();
	public abstract Integer getCryptographicAlgorithm();

	public abstract KMIPDataTypeObject getKMIPDataTypeObject();

	/**
	 * Runs the subclass's checkParsed and turns a KMIPException into an IllegalArgumentException
	 * that carries only the message text, not the reason code.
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
