package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

/**
 * This class is an exception to be thrown by the KMIP engine 
 *
 */
public class KMIPException extends Exception {

	private static final long serialVersionUID = 2318221023727210329L;
	
	/* This stores the error status of the response. Like PERMISSION_DENIED */
	private int reason;
	
	/* Detailed error message. Usually this detailed reason is sent to the user */
	private String message;	
	
	/**
	 * Null until setProtocolVersion is called; kept so a failure can be answered using the version
	 * the peer sent.
	 */
	private KMIPProtocolVersion version;
	/**
	 * Constructor
	 * @param resultReason KMIP Result reason mandatory parameter
	 * @param resultMessage Detailed message. As an example this message can be sent to the user
	 */
	public KMIPException(int resultReason, String resultMessage) {
		// The raw message goes to the superclass while getMessage below is overridden, so
		// getResultMessage and getMessage return different text.
		super(resultMessage);
		reason = resultReason;
		message = resultMessage;
	}
	
	/**
	 * Constructor
	 * @param resultReason KMIP Result reason mandatory parameter
	 * @param resultMessage Detailed message. As an example this message can be sent to the user
	 * @param e Original Exception thrown by the KMIP Engine
	 */
	public KMIPException(int resultReason, String resultMessage, Throwable e) {
		super(resultMessage, e);
		reason = resultReason;
		message = resultMessage;
	}
	
	/**
	 * Set the protocol version. KMIP engine should set the protocol version to help in protocol handling
	 * @param aVersion
	 */
	public void setProtocolVersion(KMIPProtocolVersion aVersion) {
		this.version = aVersion;
	}
	
	/**
	 * Get the protocol version. Generally can be used to send the version in the reponse header
	 * @return KMIPProtocolVersion
	 */
	public KMIPProtocolVersion getProtocolVersion() {
		return version;
	}
	
	/**
	 * Return the KMIP Result Reason
	 * @return int Result Reason
	 */
	public int getResultReason() {
		return reason;
	}
	
	/**
	 * Return the detailed Result message
	 * @return String
	 */
	public String getResultMessage() {
		return message;
	}
	
	@Override
	public String getMessage() {
		// result reason enumeration name
		String msg = Utilities.getEnumerationAsString(KMIP.TAG_RESULT_REASON, reason);
		if( message != null ) {
			msg += ": "+message;
		}
		return msg;
	}
	@Override
	public String toString() {

		// Always empty, so only the response header label is appended after the message.
		String responseHeaderString = "";
			
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPException");
		sb.append(":");
		sb.append(" { ");
			sb.append(Messages.getString("KMIPException.0"));
			sb.append(": ");
			sb.append(this.message);
			sb.append(", ");
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESPONSE_HEADER"));
			sb.append(responseHeaderString);
		sb.append(" } ");
		return sb.toString();
	}
}
