package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Messages exchanged between requester and responder consist of a message header, followed by one or more batch items.
 * The message header contains fields common to the entire message, while each batch item contains fields specific to
 * the operation to be performed or the results of that operation.
 */
public class KMIPHeader implements KMIPProtocolObject
{
	
	public static final int DEFAULT_BATCH_ERROR_CONTINUATION = KMIP.BATCH_ERROR_CONTINUATION_STOP;
	/**
	 * Option values equal to these defaults are left out when the header is written.
	 */
	public static final boolean DEFAULT_BATCH_ORDER = false;
	public static final boolean DEFAULT_ASYNCHRONOUS_INDICATOR = false;
	
	// *******************************************************
	// * PROTOCOL VERSION INFO
	// *******************************************************
	
	/**
	* KMIP Current supported Major Version
	*/
	protected static int protocolMajorVersion = 1;
	
	/**
	* KMIP Current supported Minor Version
	*/
	protected static int protocolMinorVersion = 0;
	
	/**
	* KMIP Current supported Protocol Version
	*/
	protected static KMIPProtocolVersion protocolVer = new KMIPProtocolVersion(Integer.valueOf(protocolMajorVersion), Integer.valueOf(protocolMinorVersion));
	
	// *******************************************************
	// * MEMBER VARIABLES
	// *******************************************************
		
	private static Logger logger = Logger.getLogger(KMIPHeader.class.getName());
	protected KMIPProtocolVersion protocolVersion;
	protected KMIPDataInteger maxResponseSize;
	protected KMIPDataDateTime timeStamp;
	protected KMIPCredential authentication;
	protected KMIPDataBoolean asynchronousIndicator;
	protected KMIPDataBoolean batchOrderOption;	
	protected KMIPDataEnumeration batchErrorContinuationOption;
	protected KMIPDataInteger batchCount;
	
	protected boolean isRequest;
	/**
	 * Created lazily by the parsing constructor the first time an Authentication element appears.
	 */
	protected KMIPBaseObjectParser baseObjectParser;
	
	// *******************************************************
	// * START CONSTRUCTORS
	// *******************************************************
		
	/**
	 * KMIPHeader Constructor
	 */

	public KMIPHeader() {
	}
	
	/**
	 * KMIPHeader Constructor
	 * @param aProtocolVersion KMIPProtocolVersion
	 */
	public KMIPHeader(KMIPProtocolVersion aProtocolVersion) throws KMIPException {
		this.protocolVersion = aProtocolVersion;
	}
	
	/**
	 * Constructor that takes the structure of the request or response header directly from the message.
	 * @throws KMIPException
	 */
	public KMIPHeader(KMIPDataTypeObject headerObject) throws KMIPException
	{
		if(headerObject == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
		}
		int tag = headerObject.getTag();
		// The outer tag alone decides whether this is a request or a response header; any other
		// tag is rejected.
		if( tag == KMIP.TAG_REQUEST_HEADER ) {
			this.isRequest = true;
		}
		else if ( tag == KMIP.TAG_RESPONSE_HEADER ) {
			this.isRequest = false;
		}
		else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPHeader.0"), Utilities.intToHex(tag)));
		}
		
		KMIPDataStruct headerStruct = headerObject.getDataStruct(tag);
		ArrayList<KMIPDataTypeObject> v = headerStruct.getValue();
		// Only a null list is rejected here; an empty list gives a header with no fields, which
		// checkParsed later rejects for its missing batch count.
		if(v == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_HEADER"));
		}
		
		// collect information into the header			
		KMIPDataTypeObject o;
		
		// Fields read before Protocol Version are parsed with a null context; only elements after
		// it see the version.
		ParsingContext context = null; // no parsing context until the protocol version has been read

		int size = v.size();
		for (int index = 0; index < size; index++) {
			o = v.get(index);
			tag = o.getTag();
			
			switch (tag) {
			case KMIP.TAG_PROTOCOL_VERSION: // Protocol Version
				if (Utilities.writeValue(this.protocolVersion, tag)) {
					this.protocolVersion = new KMIPProtocolVersion(context,
							o.getDataStruct(tag));
					// A fresh context is created once the version is known, so later nested
					// structures are parsed against it.
					context = new ParsingContext();
					context.setVersion(this.protocolVersion);
				}
				break;
			case KMIP.TAG_MAXIMUM_RESPONSE_SIZE: // Maximum Response Size
				if (Utilities.writeValue(this.maxResponseSize, tag)) {
					this.maxResponseSize = o.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_TIME_STAMP: // Time Stamp
				if (Utilities.writeValue(this.timeStamp, tag)) {
					this.timeStamp = o.getDataDateTime(tag);
				}
				break;
			case KMIP.TAG_AUTHENTICATION: // Authentication
				if (Utilities.writeValue(this.authentication, tag)) {
					// The parser is chosen from the current context, so it reflects the protocol
					// version only if that came earlier in the header.
					if (this.baseObjectParser == null) {
						this.baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
					}
					this.authentication = this.baseObjectParser.parseAuthentication(context,
							o.getDataStruct(tag));
				}
				break;
			case KMIP.TAG_ASYNCHRONOUS_INDICATOR: // Asynchronous Indicator
				if (Utilities.writeValue(this.asynchronousIndicator, tag)) {
					this.asynchronousIndicator = o.getDataBoolean(tag);
				}
				break;
			case KMIP.TAG_BATCH_ORDER_OPTION: // Batch Order Option
				if (Utilities.writeValue(this.batchOrderOption, tag)) {
					this.batchOrderOption = o.getDataBoolean(tag);
				}
				break;
			case KMIP.TAG_BATCH_ERROR_CONTINUATION_OPTION: // Batch Error Continuation Option
				if (Utilities.writeValue(this.batchErrorContinuationOption, tag)) {
					this.batchErrorContinuationOption = o.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_BATCH_COUNT: // Batch Count
				if (Utilities.writeValue(this.batchCount, tag)) {
					this.batchCount = o.getDataInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, o, KMIPText.getFieldName("KMIPText.FIELD_HEADER"));
				break;
			}		
		}
	}
	
	// *******************************************************
	// * END CONSTRUCTORS
	// *******************************************************


	// *******************************************************
	// * STATIC METHODS
	// *******************************************************
	
	
	/**
	 * Construct a request KMIPHeader object with the current protocol version
	 */
	public static KMIPHeader createRequestHeader() {
		KMIPHeader h = new KMIPHeader();
		h.protocolVersion = protocolVer;
		// Request headers start with a batch count of 0, so getBatchCount and
		// getKMIPDataTypeObject never meet a null count; callers raise it as items are added.
		h.setBatchCount(0);
		h.isRequest = true;
		return h;
	}

	/**
	 * Construct a request KMIPHeader object
	 * @param protocolVersion KMIPProtocolVersion
	 */
	public static KMIPHeader createRequestHeader(KMIPProtocolVersion protocolVersion) throws KMIPException {
		KMIPHeader h = new KMIPHeader(protocolVersion);
		h.setBatchCount(0);
		h.isRequest = true;
		return h;
	}
	
	/**
	 * Construct KMIPHeader object: Create a Message Header for the response
	 * @return Response Header
	 */
	public static KMIPHeader createResponseHeader() {
		KMIPHeader response = new KMIPHeader();
		response.protocolVersion = protocolVer;
		response.isRequest = false;
		
		// we always put one and only one batch item for a response
		response.batchCount = new KMIPDataInteger(KMIP.TAG_BATCH_COUNT, 1);
		
		try
		{
			// A failed timestamp is only logged, leaving the header without a time stamp, which
			// checkParsed rejects for a response.
			response.timeStamp = new KMIPDataDateTime(KMIP.TAG_TIME_STAMP, new Date());
		}
		catch (Exception e)
		{
			logger.error(Messages.getString("KMIPHeader.1"), e);//$NON-NLS-1$
		}
		return response;
	}
	/**
	 * Construct KMIPHeader object: Create a Message Header for the response
	 * @return Response Header
	 * @param requestHeader 
	 */
	public static KMIPHeader createResponseHeader(KMIPHeader requestHeader) {
	  	return createResponseHeader(requestHeader, false);
	}
	
	/**
	 * Construct KMIPHeader object: Create a Message Header for the response
	 * or a batch item within a response
	 * @return Response Header
	 * @param requestHeader
	 * @param omitTimestamp
	 */
	public static KMIPHeader createResponseHeader(KMIPHeader requestHeader, boolean omitTimestamp) {
		KMIPHeader response = new KMIPHeader();
		
		// choose response protocol version based on protocol version of request
		if (requestHeader != null) {
			// The response echoes the request's version; if that header has no version the debug
			// log below dereferences null.
			response.protocolVersion = requestHeader.protocolVersion;
			logger.debug(MessageFormat.format("Setting response protocol version to v{0}.{1}",//$NON-NLS-1$
					response.protocolVersion.getMajor(), response.protocolVersion.getMinor()));
		}
		// no request header found, use protocol version specified by this object
		else 
			response.protocolVersion = protocolVer;
		response.isRequest = false;
					
		// we always put one and only one batch item for a response
		response.batchCount = new KMIPDataInteger(KMIP.TAG_BATCH_COUNT, 1);
		
		// With omitTimestamp the response has no time stamp and fails checkParsed, so this form
		// suits batch items within a response rather than a full message header.
		if (!omitTimestamp) {
			try
			{
				response.timeStamp = new KMIPDataDateTime(KMIP.TAG_TIME_STAMP, new Date());
			}
			catch (Exception e)
			{
				logger.error(Messages.getString("KMIPHeader.1"), e);//$NON-NLS-1$
			}
		}
		
		return response;
	}

	// *******************************************************
	// * START SETTERS/GETTERS
	// *******************************************************

	public void setIsRequest(boolean value) {
		this.isRequest = value;
	}

	public boolean isRequest() {
		return isRequest;
	}
	
	/**
	 * @return boolean This information is used only for Request messages. Information about Response messages show immediate results to every batch request
	 */
	public boolean isAsynchronous() {

		// Only requests can be asynchronous; a missing indicator counts as false.
		if (this.isRequest()) {
			// check asynchronousIndicator in request header
			return (this.asynchronousIndicator != null && asynchronousIndicator.getValue());
		}
		else {
			// response batch items are always immediate
			return false;
		}
	}
	
	
	/**
	 * Get the protocol version used in this header. This is the protocol version with which the client and the server
	 * plan to communicate.
	 * 
	 * @return KMIPProtocolVersion This is the accepted KMIP protocol version with which the client and the server plan to communicate.
	 */
	public KMIPProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}
	
	/**
	 * Set the protocol version for this header. 
	 * @param protocolVersion This is the accepted KMIP protocol version with which the client and the server plan to communicate.
	 */
	public void setProtocolVersion(KMIPProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	/**
	 * Set the protocol version for this header. 
	 * @param major Major protocol version
	 * @param minor Minor protocol version
	 */
	public void setProtocolVersion(int major, int minor) {
		setProtocolVersion( new KMIPProtocolVersion(Integer.valueOf(major), Integer.valueOf(minor)));
	}
	
	/**
	 * Maximum size (in bytes) of a response message that the requester can handle. This field is used if the requester
	 * wishes to restrict the size of responses returned by the responder.
	 * @return Integer null this value is not available
	 */
	public Integer getMaxResponseSize() {
		if (this.maxResponseSize == null) return null;
		else return this.maxResponseSize.getValue();
	}
	

	/**
	 * Maximum size (in bytes) of a response message that the requester can handle. This field is used if the requester
	 * wishes to restrict the size of responses returned by the responder. Null removes the value.
	 */
	public void setMaxResponseSize(Integer maxResponseSize) {
		if (maxResponseSize != null) {
			this.maxResponseSize = new KMIPDataInteger(KMIP.TAG_MAXIMUM_RESPONSE_SIZE, maxResponseSize);
		}
		else {
			this.maxResponseSize = null;
		}
	}
	
	
	/**
	 * Time at which the message is sent. Optionally included in response message.
	 * @return Date null this value is optional
	 */
	public Date getTimeStampDate() {
		if (this.timeStamp == null) return null;
		else return this.timeStamp.getDate();
	}	
	
	/**
	 * @return long Time at which the message is sent. Optionally included in response message.
	 */
	public Long getTimeStampLong() {
		if (this.timeStamp == null) return null;
		else return this.timeStamp.getValue();
	}	
	
	/**
	 * Time at which the message is sent. Null removes the value.
	 */
	public void setTimeStamp(Date aTimeStamp) {		
		if (aTimeStamp != null) {
			// A failed conversion is swallowed and the previous time stamp is kept.
			try {
				this.timeStamp = new KMIPDataDateTime(KMIP.TAG_TIME_STAMP, aTimeStamp);
			} catch (KMIPException e) {
			}
		}
		else {
			this.timeStamp = null;
		}
	}	
	
	/**
	 * Time at which the message is sent. Optionally included in response message.
	 */
	public void setTimeStamp(long aTimeStamp) {
		timeStamp = new KMIPDataDateTime(KMIP.TAG_TIME_STAMP, aTimeStamp);
	}

	/**
	 * Gets the authentication element of the message header 
	 * @return KMIPCredential null if not set
	 */
	public KMIPCredential getAuthenticationCredential() {
		return authentication;
	}
	
	/**
     * Set the authentication element of the Message Header as a KMIPCredential
     * 
     * @param authentication
     *            A KMIPCredential
     */
    public void setAuthenticationCredential(KMIPCredential authentication) {
            this.authentication = authentication;
    }
    
	
	/**
	 * Specifies whether the client can accept an Asynchronous response.
	 * Optional, can only be included in a request.
	 * If set to true, the client and server may perform asynchronous processing of the batch items.
	 * If set to false, or not specified, the server shall not perform asynchronous processing of the batch items.
	 */
	public Boolean getAsynchronousIndicator() {
		if (this.asynchronousIndicator != null) {
			return this.asynchronousIndicator.getValue();
		}
		else {
			return null;
		}		
	}
	
	/**
	 * Specifies whether the client can accept an Asynchronous response.
	 * Optional, can only be included in a request.
	 * If set to true, the client and server may perform asynchronous processing of the batch items.
	 * If set to false, or not specified, the server shall not perform asynchronous processing of the batch items.
	 */
	public void setAsynchronousIndicator(Boolean asynchronousIndicator) {
		if (asynchronousIndicator != null) {
			this.asynchronousIndicator = new KMIPDataBoolean(KMIP.TAG_ASYNCHRONOUS_INDICATOR, asynchronousIndicator);
		}
		else {
			this.asynchronousIndicator = null;
		}
	}
		

	/**
	 * Indicates whether the Responses for Batch Items shall be returned in the same order as the Requests in the Request Message. 
	 * 
	 * This information is used only for Request messages. Information about Response messages show immediate results to every batch request.
	 * 
	 * Optional, can only be included in a request.
	 * If set to true, the server shall perform all operations in the same order that they are listed in the request.
	 * If set to false, the server may perform concurrent execution of the operations.
	 **/
	public Boolean getBatchOrderOption() {
		if (this.batchOrderOption == null) return null;
		else return this.batchOrderOption.getValue();
	}
	
	/**
	 *  If set to true, the server shall perform all operations in the same order that they are listed in the request. 
	 *  If set to false, the server may perform concurrent execution of the operations.
	 *  Optional, can only be included in a request.
	 */
	public void setBatchOrderOption(Boolean batchOrderOption) {
		if (batchOrderOption != null) {
			this.batchOrderOption = new KMIPDataBoolean(KMIP.TAG_BATCH_ORDER_OPTION, batchOrderOption);
		}
		else {
			this.batchOrderOption = null;
		}
	}	
	
	/**
	 *  Defines how the server handles Batch Items in a batch that result in errors, thereby determining whether a server may continue 
	 *  to process requests despite receiving a separate erroneous request in a batch.
	 *  This information is used only for Request messages. Information about Response messages show immediate results to every batch request
	 *  Optional, can only be included in a request.
	 *  1 =  Continue
	 *  2 =  Stop (default)
	 *  3 =  Undo
	 */
	public Integer getBatchErrorContinuationOption() {
		if (this.batchErrorContinuationOption == null) return null;
		else return this.batchErrorContinuationOption.getValue();
	}

	/**
	 *  Defines how the server handles Batch Items in a batch that result in errors, thereby determining whether a server may continue 
	 *  to process requests despite receiving a separate erroneous request in a batch.
	 *  Optional, can only be included in a request.
	 */
	public void setBatchErrorContinuationOption(Integer batchErrorContinuationOption) {
		if (batchErrorContinuationOption != null) {
			this.batchErrorContinuationOption = new KMIPDataEnumeration(KMIP.TAG_BATCH_ERROR_CONTINUATION_OPTION, batchErrorContinuationOption);
		}
		else {
			this.batchErrorContinuationOption = null;
		}
		
	}
		
	
	/**
	 * Number of Batch Items in the message.
	 * @return int
	 */
	public int getBatchCount() {
		// Throws NullPointerException when no batch count is set; the create methods always set
		// one, but the public no-argument and version constructors do not.
		return this.batchCount.getValue();
	}
	
	
	/**
	 * Number of Batch Items in a request. Always set.
	 */
	public void setBatchCount(int batchCount) {
		this.batchCount = new KMIPDataInteger(KMIP.TAG_BATCH_COUNT, batchCount);
	}

	// *******************************************************
	// * END SETTERS/GETTERS
	// *******************************************************

	
	public int getDefaultBatchErrorContinuationOption() {

		return DEFAULT_BATCH_ERROR_CONTINUATION;
	}

	public boolean getDefaultBatchOrderOption() {

		return DEFAULT_BATCH_ORDER;

	}
	
	/**
	 * Get this Message Header element as a KMIP structure. This method is used by the KMIP engine to get the
	 * binary representation of this element. Only non-null parameters will be inserted into the returned KMIP structure.
	 * @throws KMIPException
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() throws KMIPException {
		KMIPDataStruct s;
		
		// The tag written out matches the one the parsing constructor accepts for the same
		// isRequest value.
		if( isRequest ) {
			s = new KMIPDataStruct(KMIP.TAG_REQUEST_HEADER);
		}
		else {
			s = new KMIPDataStruct(KMIP.TAG_RESPONSE_HEADER);
		}
		if (protocolVersion != null) s.add(protocolVersion.getKMIPDataTypeObject());
		s.add(maxResponseSize);
		s.add(timeStamp);
		if (authentication != null) s.add(authentication.getKMIPDataTypeObject());
		// the asynchronous indicator is only written when true
		if (asynchronousIndicator != null && asynchronousIndicator.getValue() == true) s.add(asynchronousIndicator);
		
		// batch error continuation and batch order options are only written for more than one batch item
		if (batchCount.getValue() > 1) {
			// An option equal to its default is omitted too; for example, 2 (Stop) is never
			// written.
			if (batchErrorContinuationOption != null && batchErrorContinuationOption.getValue() != this.getDefaultBatchErrorContinuationOption()) {
				s.add(batchErrorContinuationOption);
			}
			if (batchOrderOption != null && batchOrderOption.getValue() != this.getDefaultBatchOrderOption()) {
				s.add(batchOrderOption);
			}		
		}
			
		// Batch count is always written last and must not be null here, or this line throws.
		s.add(batchCount);
		
		return s;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		if( isRequest ) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_REQUEST_HEADER")+" { "); 
		}
		else {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESPONSE_HEADER")+" { "); 
		}
		// No null check on protocolVersion, unlike the fields below; a header without a version
		// throws here.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PROTOCOL_VERSION, protocolVersion.getKMIPDataTypeObject(),""));
		if (maxResponseSize != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAXIMUM_RESPONSE_SIZE,maxResponseSize));
		}
		if (asynchronousIndicator != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ASYNCHRONOUS_INDICATOR, asynchronousIndicator));
		}
		if (authentication != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_AUTHENTICATION, authentication.getKMIPDataTypeObject()));
		}
		if(batchErrorContinuationOption != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_BATCH_ERROR_CONTINUATION_OPTION, batchErrorContinuationOption));
		}
		if(batchOrderOption != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_BATCH_ORDER_OPTION, batchOrderOption));
		}
		if(timeStamp != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_TIME_STAMP, timeStamp));
		}
		if(batchCount != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_BATCH_COUNT, batchCount));
		}

		
		sb.append(" } ");
		return sb.toString();
	}

	// *******************************************************
	// * OVERRIDDEN OBJECT METHODS
	// *******************************************************
	
	@Override
	public String toString() {

		return toString(0);
	}

	public String toString(int level) {

		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		}
		catch (Exception e) {
			logger.error(Messages.getString("KMIPHeader.3"), e); //$NON-NLS-1$
			return this.toOnelineString();
		}
		
	}


	// *******************************************************
	// * START KMIPPROTOCOLOBJECT IMPLEMENTATION
	// *******************************************************

	protected void handleUnrecognized(KMIPDataTypeObject o) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		// Reuses the shared parsing context and overwrites its version with this header's, so
		// other users of that context see this version.
		ParsingContext context = config.getParsingContext();
		context.setVersion(this.protocolVersion);
		String fieldName = null;
		if( this.isRequest() ) {
			// The field name is derived from the header tag so diagnostics say whether a request
			// or a response held the unknown element.
			fieldName = Utilities.getTagAsString(KMIP.TAG_REQUEST_HEADER);
		}
		else {
			fieldName = Utilities.getTagAsString(KMIP.TAG_RESPONSE_HEADER);
		}
		config.ignoreUnknownFields(context, o, fieldName);
	}
	
	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		}
		catch (KMIPException e) {
			// Turns the parse-time check into the unchecked exception that checkInput declares,
			// keeping only the message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void checkParsed() throws KMIPException
	{
		logger.debug("Checking message header..."); //$NON-NLS-1$
		// Only a received major version above the local one is compared in detail; any lower or
		// equal major version is accepted, and a null protocolVersion throws here.
		if( ( protocolVer.getMajor() < this.protocolVersion.getMajor() ) ) {
			int verComp = Utilities.compareVersion( protocolVer.getMajor(), protocolVer.getMinor(),
					this.protocolVersion.getMajor(), this.protocolVersion.getMinor());
			// Here -1 means the received version is newer than the local one, which is rejected
			// with reason 4.
			if( -1 == verComp ) {
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, MessageFormat.format("Protocol Version received not supported: v{0}.{1}", //$NON-NLS-1$
						this.protocolVersion.getMajor(), this.protocolVersion.getMinor()));
			} else if( 1 == verComp ) {
				logger.debug(MessageFormat.format("Received protocol version is lower than local version (received: v{0}.{1})",
						protocolVersion.getMajor(), protocolVersion.getMinor()));
			}
		}

		// Batch count is required in both directions.
		if( batchCount == null ) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_BATCH_COUNT"));
		}
		// The time stamp is required only in responses; requests may leave it out.
		if( !isRequest() && timeStamp == null ) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TIME_STAMP"));
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

	// *******************************************************
	// * END KMIPPROTOCOLOBJECT IMPLEMENTATION
	// *******************************************************
}
