package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;

import org.apache.log4j.Logger;

/**
 * Exception for communication-specific errors, such as a timeout
 * after too many polling attempts.
 */
public class KMIPProxyException extends Exception 
{
	/* Logger */
	private static Logger logger = Logger.getLogger(KMIPProxyException.class.getName());
	/**
	 * Codes are plain ints used by reasonToString; CONNECTION_ERROR has no case there and falls to
	 * the default text.
	 */
	public static final int PARAMETERS_NULL = 1;
	public static final int OTHER_EXCEPTION = 2;
	public static final int TOO_MUCH_POLLING = 3;
	public static final int KMIP_EXCEPTION = 4;
	public static final int INVALID_PARAMETERS = 5;
	public static final int CANNOT_BE_BATCHED = 6;
	public static final int NO_BATCHING_NO_RESPONSE = 7;
	public static final int UNRECOGNIZED_RESPONSE = 8;
	public static final int ASYNCHRONOUS_RESPONSE = 9;
	public static final int INTERRUPTED_EXCEPTION = 10;
	public static final int UNEXPECTED_RESPONSE = 11;
	public static final int CONNECTION_ERROR = 12;
	
	/**
	 * Fixed so serialized forms stay compatible while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 4510219685918020507L;
	
	/* Properties */
	protected int code;
	/**
	 * Kept separately from Throwable's detail message because getMessage is overridden to return
	 * this field.
	 */
	protected String message;
	/**
	 * Carried only for diagnostics; toString appends it when present.
	 */
	protected KMIPMessage response;
	
	/**
	 * Empty constructor
	 */
	public KMIPProxyException() 
	{
	
	}
	
	/**
	 * Constructor for code parameter.
	 * @param aCode
	 * 			the error code
	 */
	public KMIPProxyException(int aCode)
	{
		super();
		// Without a message, getMessage returns null and toString prints only the reason text.
		this.code = aCode;
	}
	

	/**
	 * Constructor for message.
	 * @param aMessage
	 * 			the message for the user
	 */
	public KMIPProxyException(String aMessage)
	{
		super(aMessage);
		// The code stays 0, which matches no constant, so reasonToString gives the default text.
		this.message = aMessage;
	}
	
	/**
	 * Constructor for code and message.
	 * @param aCode
	 * 			error code
	 * @param aMessage
	 * 			message for user
	 */
	public KMIPProxyException(int aCode, String aMessage) 
	{
		super(aMessage);
		this.code = aCode;
		this.message = aMessage;
	}
	
	
	/**
	 * Constructor for code, message and KMIP response.
	 * @param aCode
	 * 			error code
	 * @param aMessage
	 * 			message for user
	 * @param aResponse
	 * 			KMIP Response that accompanied the exception
	 */
	public KMIPProxyException(int aCode, String aMessage, KMIPMessage aResponse)
	{
		super(aMessage);
		this.code = aCode;
		this.message = aMessage;
		this.response = aResponse;
	}
	
	/**
	 * Constructor for code, message, other exception and KMIP response.
	 * @param aCode
	 * 			error code
	 * @param aMessage
	 * 			message for user
	 * @param aResponse
	 * 			KMIP Response that accompanied the exception
	 * @param e
	 * 			other exception that caused this exception
	 */
	public KMIPProxyException(int aCode, String aMessage, KMIPMessage aResponse, Exception e) {
		// The cause is set through the superclass, so setException cannot be called later on this
		// instance.
		super(aMessage, e);
		this.code = aCode;
		this.message = aMessage;
		this.response = aResponse;
	}
	
	/**
	 * Constructor for code, message, and other exception.
	 * @param aCode
	 * 			Error code
	 * @param aMessage
	 * 			Message for user
	 * @param e
	 * 			Other exception that caused this exception (if known to the user)
	 */
	public KMIPProxyException(int aCode, String aMessage, Exception e) {
		super(aMessage, e);
		this.code = aCode;
		this.message = aMessage;
	}
	
	/**
	 * Constructor from another exception.
	 * @param e
	 * 		Exception that caused this exception
	 */
	public KMIPProxyException(Exception e) 
	{
		// Only a KMIPException cause is classified specially; every other exception becomes
		// OTHER_EXCEPTION, and message stays null even though Throwable builds one from the cause.
		super(e);
		if (e instanceof KMIPException)
			this.code = KMIPProxyException.KMIP_EXCEPTION;
		else
			this.code = KMIPProxyException.OTHER_EXCEPTION;
	}
	
	/**
	 * @param e the exception to initialize cause into.
	 */
	public void setException(Exception e) {
		// initCause works only once and only when no cause was given to the constructor; otherwise
		// it throws IllegalStateException.
		this.initCause(e);
	}

	/**
	 * @param aResponse the response to set
	 */
	public void setResponse(KMIPMessage aResponse) {
		this.response = aResponse;
	}

	/**
	 * Getter for code value.
	 * @return the code value.
	 */
	public int getCode() {
		return code;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() 
	{	
		// Returns the stored field, not Throwable's message, so the cause-only constructor yields
		// null here.
		return message;
	}
	
	/**
	 * Getter for KMIP response
	 * @return the KMIP response message
	 */
	public KMIPMessage getResponse()
	{
		return response;
	}
	
	/**
	 * Returns the wrapped KMIPException.
	 * @return The wrapped KMIPException.
	 */
	public KMIPException getKMIPException() {
		/* We do the nice casting for them */
		Throwable exception = this.getCause();
		// Returns the cause only when it is a KMIPException, such as one built from a
		// KMIP_EXCEPTION cause; any other cause gives null after a debug log.
		if (exception != null && exception instanceof KMIPException)
			return (KMIPException) exception;
		logger.debug(Messages.getString("KMIPProxyException.0")); //$NON-NLS-1$
		return null;
	}
	
	/**
	 * Returns a string that describes the specific 
	 * reason this exception was thrown.
	 * @param reason
	 * 			The integer code of the reason for this exception.
	 * @return A string description of the reason.
	 */
	public static String reasonToString(int reason) {
		String reasonString;
		
		// A new code constant needs its own case here, or it reports the generic default text.
		switch (reason) {
		case KMIPProxyException.PARAMETERS_NULL:
			reasonString = Messages.getString("KMIPProxyException.1"); //$NON-NLS-1$
			break;
		case KMIPProxyException.OTHER_EXCEPTION:
			reasonString = Messages.getString("KMIPProxyException.2"); //$NON-NLS-1$
			break;
		case KMIPProxyException.TOO_MUCH_POLLING:
			reasonString = Messages.getString("KMIPProxyException.3"); //$NON-NLS-1$
			break;
		case KMIPProxyException.KMIP_EXCEPTION:
			reasonString = Messages.getString("KMIPProxyException.4"); //$NON-NLS-1$
			break;
		case KMIPProxyException.INVALID_PARAMETERS:
			reasonString = Messages.getString("KMIPProxyException.5"); //$NON-NLS-1$
			break;
		case KMIPProxyException.CANNOT_BE_BATCHED:
			reasonString = Messages.getString("KMIPProxyException.6"); //$NON-NLS-1$
			break;
		case KMIPProxyException.NO_BATCHING_NO_RESPONSE:
			reasonString = Messages.getString("KMIPProxyException.7"); //$NON-NLS-1$
			break;
		case KMIPProxyException.UNRECOGNIZED_RESPONSE:
			reasonString = Messages.getString("KMIPProxyException.8"); //$NON-NLS-1$
			break;
		case KMIPProxyException.ASYNCHRONOUS_RESPONSE:
			reasonString = Messages.getString("KMIPProxyException.9"); //$NON-NLS-1$
			break;
		case KMIPProxyException.INTERRUPTED_EXCEPTION:
			reasonString = Messages.getString("KMIPProxyException.10"); //$NON-NLS-1$
			break;
		case KMIPProxyException.UNEXPECTED_RESPONSE:
			reasonString = Messages.getString("KMIPProxyException.11"); //$NON-NLS-1$
			break;
		default:
			reasonString = Messages.getString("KMIPProxyException.12"); //$NON-NLS-1$
		}
		
		return reasonString;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString()
	{
		// The platform line separator is used so the multi-line text matches the host's log
		// format.
		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		
		sb.append(Messages.getString("KMIPProxyException.14")); //$NON-NLS-1$
		sb.append(newLine);
		// The reason text always appears, even for the default code 0.
		sb.append(reasonToString(this.code));
		sb.append(newLine);
		if (this.message != null) {
			sb.append(this.message);
			sb.append(newLine);
		}
		Throwable t = this.getCause();
		if (t != null) {
			sb.append(Messages.getString("KMIPProxyException.15")); //$NON-NLS-1$
			sb.append(t.toString());
			sb.append(newLine);
		}
		if (this.response != null) {
			// The response goes last with no trailing separator.
			sb.append(this.response.toString());
		}

		
		return sb.toString();
	}
}
