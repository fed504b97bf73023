/*
 * Extends the Query response payload with a list of extension-information entries. The value
 * constructor stores the given list as is. When parsing, the superclass constructor passes each
 * element it does not recognise to handleUnrecognized, which collects the elements tagged 4325540
 * into the list through the configured base object parser. getKMIPDataTypeObjects appends those
 * entries after the superclass's encoded objects, in list order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv11BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;

public class KMIPv11QueryResponse extends KMIPQueryResponse {

	// No initializer: the parsing constructor fills this through handleUnrecognized during super(...)
	protected ArrayList<KMIPv11ExtensionInformation> extensionInfo;

	public KMIPv11QueryResponse(int[] aOperations, int[] aObjectTypes,
			String aVendorIdentification, KMIPDataStruct aServerInformation,
			String[] aApplicationNamespaces,
			ArrayList<KMIPv11ExtensionInformation> aExtensionInfo) throws KMIPException {
		super(aOperations, aObjectTypes, aVendorIdentification, aServerInformation, aApplicationNamespaces);
		// Kept by reference; a null list leaves the extension entries out of the encoding.
		extensionInfo = aExtensionInfo;
	}

	public KMIPv11QueryResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dtoList, int listIndex, int size) throws KMIPException {
		super(context, dtoList, listIndex, size);
	}

	/**
	 * Null when no list was given and no matching element was parsed.
	 */
	public ArrayList<KMIPv11ExtensionInformation> getExtensionInformation() {
		return extensionInfo;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> dtoList = super.getKMIPDataTypeObjects();
		// Without entries the encoding is exactly the superclass's.
		if (extensionInfo != null) {
			for (int i=0; i < extensionInfo.size(); i++) {
				dtoList.add(extensionInfo.get(i).getKMIPDataTypeObject());
			}
		}
		return dtoList;
	}

	@Override
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject aKMIPDataTypeObject) throws KMIPException {
		int tag = aKMIPDataTypeObject.getTag();
		switch (tag) {
		case 4325540:
			// Created on the first matching element, so a response without any entry keeps null.
			if (extensionInfo == null) {
				extensionInfo = new ArrayList<KMIPv11ExtensionInformation>();
			}
			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
			// Only the v1.1 parser offers parseExtensionInformation. With any other parser, an
			// error is logged and the element falls back to the superclass handling, while the
			// list created above stays empty rather than null.
			if (baseObjectParser instanceof KMIPv11BaseObjectParser) {
				KMIPv11BaseObjectParser v11BaseObjectParser = (KMIPv11BaseObjectParser)baseObjectParser;
				extensionInfo.add(v11BaseObjectParser.parseExtensionInformation(
						context, aKMIPDataTypeObject.getDataStruct(tag)));
			} else {
				logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}",
								Integer.valueOf(1), Integer.valueOf(1)));
				super.handleUnrecognized(context,aKMIPDataTypeObject); 
			}
			break;
		// Every other tag goes to the superclass handler.
		default:
			super.handleUnrecognized(context, aKMIPDataTypeObject);
		} // switch
	} // handleUnrecognized
	
}
