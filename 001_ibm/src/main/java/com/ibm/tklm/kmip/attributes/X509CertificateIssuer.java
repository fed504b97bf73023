/*
 * Holds an X.509 certificate issuer attribute value: one issuer distinguished name under tag
 * 4325554 and zero or more alternative names under tag 4325553, kept in arrival order. Objects are
 * built from raw byte arrays or parsed from a KMIPDataStruct, and checkAllFields requires only the
 * distinguished name. getKMIPData and toOnelineString write the name first and then each
 * alternative name in list order. The getter returns the alternative names in a new outer array.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class X509CertificateIssuer extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(X509CertificateIssuer.class.getName());
	
	protected KMIPDataOctetString issuerDN;
	/**
	 * Null when there are no alternative names; every constructor here creates it only together
	 * with its first element, so none leaves it empty.
	 */
	protected ArrayList<KMIPDataOctetString> issuerAltNames;
	
	/**
	 * Takes a single alternative name; a null value leaves the list null.
	 */
	public X509CertificateIssuer(byte[] aIssuerDN, byte[] aIssuerAltName)
		throws KMIPException
	{
		if (aIssuerDN != null)
			issuerDN = new KMIPDataOctetString(4325554, aIssuerDN);
		
		if (aIssuerAltName != null)
		{
			issuerAltNames = new ArrayList<KMIPDataOctetString>(1);
			issuerAltNames.add(new KMIPDataOctetString(4325553, aIssuerAltName));
		}
	}

	/**
	 * A null or zero-length array leaves the list null, so getIssuerAlternativeNames returns null
	 * either way; each element is wrapped as given.
	 */
	public X509CertificateIssuer(byte[] aIssuerDN, byte[][] aIssuerAltNames)
		throws KMIPException
	{
		if (aIssuerDN != null)
			issuerDN = new KMIPDataOctetString(4325554, aIssuerDN);
		
		if (aIssuerAltNames != null && aIssuerAltNames.length > 0)
		{
			issuerAltNames = new ArrayList<KMIPDataOctetString>(aIssuerAltNames.length);
			for (int i=0; i < aIssuerAltNames.length; i++)
			{
				issuerAltNames.add(new KMIPDataOctetString(4325553, aIssuerAltNames[i]));
			}
		}
	}

	public X509CertificateIssuer(ParsingContext context, KMIPDataStruct struct)
		throws KMIPException
	{
		logger.debug("Parsing X.509 Certificate Issuer attribute");
		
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
				
				int dataTag = currentData.getTag();
				switch(dataTag)
				{
					// Unlike the distinguished name, repeated alternative names are all kept and
					// appended in the order they appear, with no duplicate check.
					case 4325553:
						if (issuerAltNames == null)
							issuerAltNames = new ArrayList<KMIPDataOctetString>();
						KMIPDataOctetString altName = currentData.getDataOctetString(dataTag);
						issuerAltNames.add(altName);
						break;
						
					case 4325554:
						// Only the distinguished name goes through Utilities.writeValue with its
						// current value and the tag; unknown tags go to handleUnrecognized with
						// parent tag 4325557.
						if (Utilities.writeValue(issuerDN, dataTag))
							issuerDN = currentData.getDataOctetString(dataTag);
						break;
						
					default:
						handleUnrecognized(context, 4325557, currentData);
				}
			}
		}
	}
	
	@Override
	public void checkAllFields() throws KMIPException {
		
		if (issuerDN == null)
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("Issuer Distinguished Name")); //$NON-NLS-1$
		}

	}

	public byte[] getIssuerDistringuishedName()
	{
		if (issuerDN != null)
			return issuerDN.getValue();
		else return null;
	}

	public byte[][] getIssuerAlternativeNames()
	{
		// Null for both a missing and an empty list; otherwise a new outer array of the same
		// length holds each element's getValue in order, so two alternative names give a
		// two-element array.
		if (issuerAltNames != null && issuerAltNames.size() != 0)
		{
			byte[][] altNames = new byte[issuerAltNames.size()][];
			for (int i=0; i < issuerAltNames.size(); i++)
			{
				altNames[i] = issuerAltNames.get(i).getValue();
			}
			
			return altNames;
		}
		else return null;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() 
	{
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		
		struct.add(issuerDN);
		if (issuerAltNames != null && issuerAltNames.size() > 0)
		{
			for (int i=0; i < issuerAltNames.size(); i++)
			{
				struct.add(issuerAltNames.get(i));
			}
		}
		
		return struct;
	}
	
	@Override
	public int hashCode() 
	{
		int hash = 653981281;
		if (issuerDN != null)
			hash += issuerDN.hashCode();
		// ArrayList.hashCode depends on element order, so the same names in another order usually
		// hash differently.
		if (issuerAltNames != null)
			hash += issuerAltNames.hashCode();
		
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (o instanceof X509CertificateIssuer)
		{
			X509CertificateIssuer other = (X509CertificateIssuer) o;
			if (!Utilities.equals(issuerDN, other.issuerDN))
				return false;
			
			// The alternative-name lists are compared as whole lists through Utilities.equals,
			// after the distinguished names match.
			return Utilities.equals(issuerAltNames, other.issuerAltNames);
		}
		
		return false;
	}

	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(Utilities.getVariableValueAsString(4325554, issuerDN, ""));
		if (issuerAltNames != null)
		{
			for (int i=0; i < issuerAltNames.size(); i++)
			{
				sb.append(Utilities.getVariableValueAsString(4325553, issuerAltNames.get(i)));
			}
		}
		return sb.toString();
	}	
}
