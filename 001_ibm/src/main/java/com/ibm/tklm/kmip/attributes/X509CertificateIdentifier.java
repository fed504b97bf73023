/*
 * Holds an X.509 certificate identifier attribute value made of two byte strings: an issuer
 * distinguished name under tag 4325554 and a certificate serial number under tag 4325551. Objects
 * are built from raw byte arrays or parsed from a KMIPDataStruct. checkAllFields requires both
 * fields, and getKMIPData writes them under the attribute value tag with the issuer name first.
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

public class X509CertificateIdentifier extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(X509CertificateIdentifier.class.getName());
	
	protected KMIPDataOctetString issuerDN;
	protected KMIPDataOctetString certSerialNumber;
	
	/**
	 * A null array leaves that field unset; presence is checked only by checkAllFields.
	 */
	public X509CertificateIdentifier(byte[] aIssuerDN, byte[] aCertSerialNumber)
		throws KMIPException
	{
		if (aIssuerDN != null)
			issuerDN = new KMIPDataOctetString(4325554, aIssuerDN);
		if (aCertSerialNumber != null)
			certSerialNumber = new KMIPDataOctetString(4325551, aCertSerialNumber);
	}

	/**
	 * Children may come in any order and null entries are skipped. A known tag is stored only when
	 * Utilities.writeValue, given the current field and the tag, returns true. Other tags go to
	 * handleUnrecognized with parent tag 4325557.
	 */
	public X509CertificateIdentifier(ParsingContext context, KMIPDataStruct struct)
		throws KMIPException
	{
		logger.debug("Parsing X.509 Certificate Identifier attribute");
		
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
					case 4325551:
						if (Utilities.writeValue(certSerialNumber, dataTag))
							certSerialNumber = currentData.getDataOctetString(dataTag);
						break;
						
					case 4325554:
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
		
		// The issuer name is checked first, so when both fields are missing the error names the
		// issuer.
		if (issuerDN == null)
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					KMIPText.getErrorFieldIsNull("Issuer Distinguished Name")); //$NON-NLS-1$
		}
		
		if (certSerialNumber == null)
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					KMIPText.getErrorFieldIsNull("Certificate Serial Number")); //$NON-NLS-1$
		}

	}

	/**
	 * Returns null when unset, otherwise whatever the data object's getValue gives.
	 */
	public byte[] getIssuerDistringuishedName()
	{
		if (issuerDN != null)
			return issuerDN.getValue();
		else return null;
	}
	
	public byte[] getCertificateSerialNumber()
	{
		if (certSerialNumber != null)
			return certSerialNumber.getValue();
		else return null;
	}	
	
	@Override
	public KMIPDataTypeObject getKMIPData() 
	{
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		
		struct.add(issuerDN);
		struct.add(certSerialNumber);
		
		return struct;
	}
	
	@Override
	public int hashCode() 
	{
		// The seed plus the hashes of the present fields, covering the same two fields that equals
		// compares.
		int hash = 5432851;
		if (issuerDN != null)
			hash += issuerDN.hashCode();
		
		if (certSerialNumber != null)
			hash += certSerialNumber.hashCode();
		
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (o instanceof X509CertificateIdentifier)
		{
			X509CertificateIdentifier other = (X509CertificateIdentifier) o;
			// Returns early on a differing issuer name before the serial numbers are compared.
			if (!Utilities.equals(issuerDN, other.issuerDN))
				return false;
			
			return Utilities.equals(certSerialNumber, other.certSerialNumber);
		}
		
		return false;
	}

	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();

		// Prints only the two fields, with no label or braces, unlike RevocationReason and
		// UsageLimits.
		sb.append(Utilities.getVariableValueAsString(4325554, issuerDN, ""));
		sb.append(Utilities.getVariableValueAsString(4325551, certSerialNumber));
		
		return sb.toString();
	}	
	
}
