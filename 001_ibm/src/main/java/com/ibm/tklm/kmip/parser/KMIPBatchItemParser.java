/*
 * Builds a KMIPBatchItem from one decoded batch item object, and the item's constructor does the
 * parsing; init accepts properties but does nothing with them.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;

import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPBatchItemParser {

	private static Logger logger = Logger.getLogger(KMIPBatchItemParser.class.getName());
	
	protected KMIPPayloadParserInterface payloadParser;
	
	public void init(Properties props){
	}

	/**
	 * The moreThanOneBatchItem flag is passed through unchanged to the batch item.
	 */
	public KMIPBatchItem parseBatchItem(ParsingContext context, boolean moreThanOneBatchItem,KMIPDataTypeObject bi) throws KMIPException {
		
		logger.debug("Parsing new KMIPBatchItem"); //$NON-NLS-1$
		
		return new KMIPBatchItem(context, moreThanOneBatchItem, bi);
	}

}
