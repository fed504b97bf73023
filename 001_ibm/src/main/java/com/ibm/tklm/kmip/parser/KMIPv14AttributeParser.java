/*
 * Hooks attribute-value parsing for KMIP 1.4 onto the v1.3 attribute parser. For every input,
 * including a 1.4 message whose value is a structure, the result is what the v1.3 parser returns
 * for the same name and object.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPv14Config;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPv14AttributeParser extends KMIPv13AttributeParser
{
	public KMIPAttributeValue parseAttributeValue(ParsingContext context, String name, KMIPDataTypeObject o) throws KMIPException
	{
		if (KMIPConfig.getInstance().useThisParserVersion(context, KMIPv14Config.PROTOCOL_VERSION_V14)) {
			if (o != null)
			{
				switch (o.getType())
				{
					case KMIPDataTypeObject.TYPE_STRUCTURE:
						break;
				}
			}
		}		
		return super.parseAttributeValue(context, name, o);
	}	
}
