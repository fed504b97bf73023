/*
 * Holds a revocation reason attribute value: a reason code enumeration and an optional text
 * message, each wrapped in a tagged KMIP data object. Values come in from plain Java values
 * through the constructors or from a parsed KMIPDataStruct. They go out through the getters,
 * through getKMIPData, which rebuilds a struct under the remembered tag, and through
 * toOnelineString. A missing reason code is rejected only by checkAllFields, not during
 * construction.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RevocationReason extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(RevocationReason.class.getName());
	
	/**
	 * The tag that getKMIPData emits the struct under; it is either passed in or copied from the
	 * parsed struct, so a round trip keeps the incoming tag.
	 */
	private int tag;
	private KMIPDataTextString message;
	private KMIPDataEnumeration reasonCode;
	
	public RevocationReason(Integer aReasonCode, String aMessage)
		throws KMIPException
	{
		this(KMIP.TAG_ATTRIBUTE_VALUE, aReasonCode, aMessage);
	}
	
	/**
	 * Either argument may be null and then leaves its field unset; nothing is checked here, so a
	 * null reason code fails only later in checkAllFields.
	 */
	public RevocationReason(int aTag, Integer aReasonCode, String aMessage)
		throws KMIPException
	{
		if (aReasonCode != null)
			reasonCode = new KMIPDataEnumeration(KMIP.TAG_REVOCATION_REASON_CODE, aReasonCode.intValue());
		if (aMessage != null)
			message = new KMIPDataTextString(KMIP.TAG_REVOCATION_MESSAGE, aMessage);
		
		tag = aTag;
	}
	
	/**
	 * Walks the children in order and skips null entries; a repeated message or reason code simply
	 * overwrites the earlier value, and any other tag goes to handleUnrecognized with the
	 * revocation reason tag as parent.
	 */
	public RevocationReason(ParsingContext context, KMIPDataStruct struct)
		throws KMIPException
	{
		logger.debug(Messages.getString("RevocationReason.0")); //$NON-NLS-1$
		
		tag = struct.getTag();
		
		ArrayList<KMIPDataTypeObject> inputData = struct.getValue();
		KMIPDataTypeObject currentData = null;
		int inputDataSize = 0;
		if (inputData != null && (inputDataSize = inputData.size()) > 0)
		{
			int index = 0;
			while (index < inputDataSize)
			{
				currentData = inputData.get(index++);
				if (currentData == null)
				{
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				switch(currentData.getTag())
				{
					case KMIP.TAG_REVOCATION_MESSAGE:
						message = currentData.getDataTextString(tag);
						break;

					case KMIP.TAG_REVOCATION_REASON_CODE:
						reasonCode = currentData.getDataEnum(tag);
						break;
						
					default:
						handleUnrecognized(context, KMIP.TAG_REVOCATION_REASON, currentData);
				}
			}
		}
	}
	
	@Override
	public void checkAllFields() throws KMIPException {
		
		// Only the reason code is mandatory; a missing message passes.
		if (reasonCode == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REVOCATION_REASON_CODE")); //$NON-NLS-1$
	}

	public String getMessage()
	{
		if (message != null)
			return message.getValue();
		else return null;
	}
	
	public Integer getReasonCode()
	{
		// Boxed so that an absent code is reported as null rather than as a default number.
		if (reasonCode != null)
			return Integer.valueOf(reasonCode.getValue());
		else return null;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() 
	{
		return new KMIPDataStruct(tag, reasonCode, message);
	}
	
	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" - ");
		sb.append(Messages.getString("RevocationReason.2")); //$NON-NLS-1$
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_REVOCATION_REASON_CODE, reasonCode, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_REVOCATION_MESSAGE, message));
		sb.append(" } ");
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() 
	{
		// The seed plus the hashes of the present fields; int overflow wraps, and the tag takes no
		// part, as in equals.
		int hash = 328791;
		if (reasonCode != null)
			hash += reasonCode.hashCode();
		
		if (message != null)
			hash += message.hashCode();
		
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (o instanceof RevocationReason)
		{
			RevocationReason other = (RevocationReason) o;
			// The tag is ignored, so the same code and message under different tags compare equal.
			if (!Utilities.equals(reasonCode, other.reasonCode))
				return false;
			
			return Utilities.equals(message, other.message);
		}
		
		return false;
	}
}
