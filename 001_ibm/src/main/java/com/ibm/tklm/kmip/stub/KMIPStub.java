package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.Messages;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Turns one KMIP request stream into encoded response bytes: decode, parse, dispatch, encode, then
 * enforce the request's maximum response size.
 */
public class KMIPStub implements Stub {

	private static Logger logger = Logger.getLogger(KMIPStub.class.getName());

	protected KMIPDispatcherInterface dispatcher;
	/**
	 * Encoder and decoder are held as classes, and a new instance is made for each use, so no
	 * coder state is shared between calls. The class must have a public no-argument constructor.
	 */
	protected Class<?> encoder = TTLVEncoder.class;
	protected Class<?> decoder = TTLVDecoder.class;

	public void setEncoderClass(Class<?> aEncoder) {
		this.encoder = aEncoder;
	}

	public Class<?> getEncoderClass() {
		return encoder;
	}

	public void setDecoderClass(Class<?> aDecoder) {
		this.decoder = aDecoder;
	}

	public Class<?> getDecoder() {
		return decoder;
	}

	public void setDispatcher(KMIPDispatcherInterface aDispatcher) {
		this.dispatcher = aDispatcher;
	}

	public KMIPDispatcherInterface getDispatcher() {
		return dispatcher;
	}

	public void init() {
		logger.debug(Messages.getString("KMIPStub.0")); //$NON-NLS-1$
	}

	@Override
	public byte[] process(InputStream in, KMIPClientIdentification clientIdentification) throws Exception {

		String errorMsg = null;
		KMIPMessage resMsg = null;
		KMIPMessage msg = null;

		try {
			KMIPDataTypeObject msgObj;
			logger.info(MessageFormat.format(Messages.getString("KMIPStub.1"), new Date().toString())); //$NON-NLS-1$
			// decode into internal KMIP data type
			Decoder dec = (Decoder) decoder.newInstance();
			// A decode or parse failure is caught below and becomes an error response built with a
			// null request message.
			msgObj = dec.decode(in);
			dec = null;

			// log the decoded message in human readable format
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("KMIPMessage"); //$NON-NLS-1$
				sb.append(": "); //$NON-NLS-1$
				sb.append(Utilities.formatKMIPDataTypeObjectOutput(msgObj, 0));
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.2"), sb.toString())); //$NON-NLS-1$
			} catch (Exception e) {
				// only print the object here if the format function fails
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.3"), msgObj.toString())); //$NON-NLS-1$
			}

			// parse into an object of the proper version
			msg = KMIPConfig.getInstance().getParser().parseMessage(msgObj);

			// only process this request if indeed it is a request
			if (msg.isRequest()) {
				resMsg = dispatcher.process(msg, clientIdentification);
				// if for any reason the dispatcher is not configured to
				// process the message
				if (resMsg == null) {
					// With errorMsg set and resMsg still null, the error response is built after
					// the try block.
					errorMsg = Messages.getString("KMIPStub.4"); //$NON-NLS-1$
					logger.error(errorMsg);
				}
			} else {
				// A message that is not a request can not be processed by this
				// server
				errorMsg = Messages.getString("KMIPStub.5"); //$NON-NLS-1$
				logger.error(errorMsg);
				logger.error(msg.toString());
			}
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPStub.6"), e); //$NON-NLS-1$
			// Any exception from decoding, parsing or dispatching becomes a response built from
			// the exception. msg may still be null here.
			resMsg = new KMIPMessage(e, msg);
		}
		// Reached when the dispatcher returned null or the message was not a request. Result
		// reason 4 is used with the logged text.
		if (resMsg == null) {
			resMsg = KMIPMessage.errorResponse(msg, KMIP.REASON_INVALID_MESSAGE, errorMsg);
		}

		logger.debug(MessageFormat.format(Messages.getString("KMIPStub.7"), resMsg.toString())); //$NON-NLS-1$
		// encode the response
		Encoder enc = (Encoder) encoder.newInstance();
		byte[] out = enc.encode(resMsg.getKMIPStruct());
		enc = null;
		// check for maximum response size in the request, if set and the response is longer than that, return a different
		// response with an error
		if (msg != null && msg.getHeader() != null) {
			Integer maxResponseSize = msg.getHeader().getMaxResponseSize();
			if (maxResponseSize != null && maxResponseSize < out.length) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.9"), maxResponseSize, out.length)); //$NON-NLS-1$
				// The response is replaced in up to two steps: first an error response with reason
				// 2 and a size message, then the same error without the message. If even that
				// exceeds the limit, null is returned.
				resMsg = KMIPMessage.errorResponse(msg, KMIP.REASON_RESPONSE_TOO_LARGE, MessageFormat.format(Messages
						.getString("KMIPStub.10"), out.length, maxResponseSize)); //$NON-NLS-1$

				enc = (Encoder) encoder.newInstance();
				out = enc.encode(resMsg.getKMIPStruct());

				if (maxResponseSize < out.length) {
					logger.debug(MessageFormat.format(Messages.getString("KMIPStub.11"), out.length)); //$NON-NLS-1$
					resMsg = KMIPMessage.errorResponse(msg, KMIP.REASON_RESPONSE_TOO_LARGE, null);

					enc = (Encoder) encoder.newInstance();
					out = enc.encode(resMsg.getKMIPStruct());

					if (maxResponseSize < out.length) {
						logger.error(MessageFormat.format(Messages.getString("KMIPStub.12"), out.length)); //$NON-NLS-1$
						// Callers must handle a null return, which means no response fits within
						// the requested size.
						out = null;
					}
				}
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.13"), resMsg.toString())); //$NON-NLS-1$

				enc = null;
			}
		}
		if (out != null) {
			logger.debug(MessageFormat.format(Messages.getString("KMIPStub.8"), Utilities.byteArrayToHexString(out))); //$NON-NLS-1$
		}
		// sending response
		return out;
	}
}
