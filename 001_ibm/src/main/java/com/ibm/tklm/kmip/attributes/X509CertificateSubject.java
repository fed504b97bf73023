/*
 * Holds an X.509 certificate subject attribute value: one subject distinguished name under tag
 * 4325556 and zero or more alternative names under tag 4325555, kept in arrival order. Objects are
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

public class X509CertificateSubject extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(X509CertificateSubject.class.getName());
	
	protected KMIPDataOctetString subjectDN;
	/**
	 * Null when there are no alternative names; every constructor here creates it only together
	 * with its first element, so none leaves it empty.
	 */
	protected ArrayList<KMIPDataOctetString> subjectAltNames;
	
	/**
	 * Despite the plural parameter name this form takes a single alternative name; a null value
	 * leaves the list null.
	 */
	public X509CertificateSubject(byte[] aSubjectDN, byte[] aSubjectAltNames)
		throws KMIPException
	{
		if (aSubjectDN != null)
			subjectDN = new KMIPDataOctetString(4325556, aSubjectDN);
		
		if (aSubjectAltNames != null)
		{
			subjectAltNames = new ArrayList<KMIPDataOctetString>(1);
			subjectAltNames.add(new KMIPDataOctetString(4325555, aSubjectAltNames));
		}
	}

	/**
	 * A null or zero-length array leaves the list null, so getSubjectAlternativeNames returns null
	 * either way; each element is wrapped as given.
	 */
	public X509CertificateSubject(byte[] aSubjectDN, byte[][] aSubjectAltNames)
		throws KMIPException
	{
		if (aSubjectDN != null)
			subjectDN = new KMIPDataOctetString(4325556, aSubjectDN);
		
		if (aSubjectAltNames != null && aSubjectAltNames.length > 0)
		{
			subjectAltNames = new ArrayList<KMIPDataOctetString>(aSubjectAltNames.length);
			for (int i=0; i < aSubjectAltNames.length; i++)
			{
				subjectAltNames.add(new KMIPDataOctetString(4325555, aSubjectAltNames[i]));
			}
		}
	}

	public X509CertificateSubject(ParsingContext context, KMIPDataStruct struct)
		throws KMIPException
	{
		logger.debug("Parsing X.509 Certificate Subject attribute");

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
					// Every alternative name is kept and appended in the order it appears, with no
					// duplicate check, unlike the distinguished name.
					case 4325555:
						if (subjectAltNames == null)
							subjectAltNames = new ArrayList<KMIPDataOctetString>();
						KMIPDataOctetString altName = currentData.getDataOctetString(dataTag);
						subjectAltNames.add(altName);
						break;
					
					case 4325556:
						// Only the distinguished name goes through Utilities.writeValue with its
						// current value and the tag; unknown tags go to handleUnrecognized with
						// parent tag 4325557.
						if (Utilities.writeValue(subjectDN, dataTag))
							subjectDN = currentData.getDataOctetString(dataTag);
						break;
						
					default:
						handleUnrecognized(context, 4325557, currentData);
				}
			}
		}
	}
	
	@Override
	public void checkAllFields() throws KMIPException {
		
		// A subject with alternative names but no distinguished name still fails here.
		if (subjectDN == null)
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					KMIPText.getErrorFieldIsNull("Subject Distinguished Name")); //$NON-NLS-1$
		}
	}

	public byte[] getSubjectDistringuishedName()
	{
		if (subjectDN != null)
			return subjectDN.getValue();
		else return null;
	}

	public byte[][] getSubjectAlternativeNames()
	{
		// Null for both a missing and an empty list; otherwise each element's getValue is placed
		// in order into a new outer array, so three alternative names give three entries.
		if (subjectAltNames != null && subjectAltNames.size() != 0)
		{
			byte[][] altNames = new byte[subjectAltNames.size()][];
			for (int i=0; i < subjectAltNames.size(); i++)
			{
				altNames[i] = subjectAltNames.get(i).getValue();
			}
			
			return altNames;
		}
		else return null;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() 
	{
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		
		struct.add(subjectDN);
		if (subjectAltNames != null && subjectAltNames.size() > 0)
		{
			for (int i=0; i < subjectAltNames.size(); i++)
			{
				struct.add(subjectAltNames.get(i));
			}
		}
		
		return struct;
	}

	@Override
	public int hashCode() 
	{
		int hash = 654424561;
		if (subjectDN != null)
			hash += subjectDN.hashCode();
		// ArrayList.hashCode depends on element order, so reordered alternative names usually
		// change the hash.
		if (subjectAltNames != null)
			hash += subjectAltNames.hashCode();
		
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (o instanceof X509CertificateSubject)
		{
			X509CertificateSubject other = (X509CertificateSubject) o;
			if (!Utilities.equals(subjectDN, other.subjectDN))
				return false;
			
			// The alternative-name lists are compared as whole lists through Utilities.equals once
			// the distinguished names match.
			return Utilities.equals(subjectAltNames, other.subjectAltNames);
		}
		
		return false;
	}

	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		
		// The three-argument form is used for the distinguished name and the two-argument form for
		// each alternative name after it.
		sb.append(Utilities.getVariableValueAsString(4325556, subjectDN, ""));
		if (subjectAltNames != null)
		{
			for (int i=0; i < subjectAltNames.size(); i++)
			{
				sb.append(Utilities.getVariableValueAsString(4325555, subjectAltNames.get(i)));
			}
		}
		
		return sb.toString();
	}	
}
