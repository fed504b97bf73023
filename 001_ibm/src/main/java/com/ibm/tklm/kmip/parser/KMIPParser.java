package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.Messages;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This is the main KMIP Parser.  The parseMessage() method turns a
 * KMIP message structure into a KMIPMessage, using the parsers from
 * the shared KMIPConfig instance.
 * 
 * The protocol version is read from the message header first and is
 * used to select the header parser.
 */
public class KMIPParser {
	/**
	 * This is the shared singleton from KMIPConfig, so all parsers obtained through it are shared
	 * by every KMIPParser instance.
	 */
	protected KMIPConfig config; 

	/**
	 * Constructor for the KMIPParser method
	 * 
	 * @throws KMIPException
	 */
	public KMIPParser() throws KMIPException {
		// Use the shared configuration.
		config = KMIPConfig.getInstance();
	}

	/**
	 * The init method is supported but takes no arguments at this time.
	 *
	 * @param prop
	 */
	public void init(Properties prop) {
		// nothing to initialize

	}

	/**
	 * This method is called to turn a KMIPDataStruct into a KMIPMessage.
	 * 
	 * @param messageObject - A KMIPDataStruct object
	 * @return A KMIPMessage 
	 * @throws KMIPException
	 */
	public KMIPMessage parseMessage(KMIPDataTypeObject messageObject) throws KMIPException {
		
		// check that there is not null object passed in
		if (messageObject == null) {
			// This null check and the structure check below repeat what KMIPVersionParser does.
			// Keeping them here means the cast below is never reached with a null or non-structure
			// object.
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, Messages.getString("KMIPMessage.6")); //$NON-NLS-1$
		}
		// make sure that the object type is a structure
		if (messageObject.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, 
					MessageFormat.format(Messages.getString("KMIPMessage.5"),  //$NON-NLS-1$
							messageObject.getType()));
		}
		
		/* get the message as an ArrayList of KMIPDataTypeObjects */
		ArrayList<KMIPDataTypeObject> messageItems = ((KMIPDataStruct)messageObject).getValue(); 
		// The version must be parsed before the header, because the header parser is chosen by
		// version. parseVersion also rejects an empty message, so the empty check below only
		// guards a parser supplied by config.
		KMIPProtocolVersion version = config.getVersionParser().parseVersion(messageObject);

		
		//Check that there is at least one item ( which should be header )
		if ((messageItems == null) || (messageItems.size() == 0)) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,
					KMIPText.getErrorStructureIsEmpty(Messages.getString("KMIPMessage.3"))); //$NON-NLS-1$
		}
		
	
		/* Parse Header */
		int messageItemsSize = messageItems.size();
		// The header is taken from index 0, and the index ends at 1, where the batch items start.
		int messageItemsIndex = 0;
		/* The header is always first */
		KMIPHeader header = config.getHeaderParser(version).parseHeader(messageItems.get(messageItemsIndex++));
		/* Validate the header has all the required fields */
		header.checkParsed();
		// The context is built from the header after checkParsed, so later parsing can rely on a
		// complete header.
		ParsingContext context = config.getParsingContext(header);

		ArrayList<KMIPBatchItem> batchItemList = null;
		
		/* Parse the batch items, if there are any */
		int batchCount = header.getBatchCount();
		// The batch item parser is fetched even when batchCount is 0, so a failure from config is
		// thrown for messages without batch items too.
		KMIPBatchItemParser batchItemParser = config.getBatchItemParser(context);
		// When batchCount is 0 or negative, any items after the header are ignored and the
		// message's batch list stays null rather than empty. When batchCount is positive, every
		// remaining item is parsed, even if there are more or fewer than batchCount.
		if (batchCount > 0) { /* Yes, we have batch items, ie: payloads */
			batchItemList = new ArrayList<KMIPBatchItem>();
			
			/* Parse items into batch items */
			for (; messageItemsIndex<messageItemsSize; ++messageItemsIndex) {
				/* Parse this batchItem and fill in payload */
				KMIPBatchItem batchItem = batchItemParser.parseBatchItem(context, batchCount > 1, messageItems.get(messageItemsIndex));
				/* Let subclasses check the item before it is stored */
				checkParsedBatchItem(context,batchItemList, batchItem);
				// checkParsedBatchItem sees only the earlier items, because the current one is
				// added only after the check passes.
				batchItemList.add(batchItem);
			}
		}
		
		/* We parsed a header and zero or more BatchItems. */
		return new KMIPMessage(header, batchItemList);
	}

	/**
	 * This method is called to check the parsed batchItem.  This allows
	 * adding additional parsing to the process.
	 * 
	 * @param context - is the ParsingContext that was used to parse the object
	 * @param batchItemList - Is the list of BatchItems that have already been parsed
	 * @param currentBatchItem - the current batch item that has been parsed
	 * 
	 * @throws KMIPException if anything needs to be thrown back
	 */
	protected void checkParsedBatchItem(ParsingContext context, ArrayList<KMIPBatchItem> batchItemList, 
			KMIPBatchItem currentBatchItem) throws KMIPException {
		// subclasses may override to check anything.

	}

}
